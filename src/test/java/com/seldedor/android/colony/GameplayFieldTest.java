package com.seldedor.android.colony;

import static com.seldedor.android.colony.CCharController.*;
import static com.seldedor.android.colony.Device.tutorial;
import static com.seldedor.android.colony.GameplayHands.*;
import static org.junit.Assert.*;

import com.seldedor.android.colony.CTutorial.EState;
import com.seldedor.android.colony.Main.EProgramState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 11 from the episodes page: camera, moving the hero, a fight, its tutorial and victory; level 12's tutorial. */
@RunWith(RobolectricTestRunner.class)
public class GameplayFieldTest
{
	@Test
	public void firstEpisodeIsPlayedToVictoryAndTheNextLevel() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		startEpisode(d, 1, 1);
		assertEquals(EProgramState.PS_GAMEPLAY, Main.PS);
		assertEquals(11, CLevel.g_iLevel);
		assertNull("no objective menu below level 13", Device.button(207));
		// The globule is held before the fight, since its death is checked as this very object
		// leaving G.g_Chars.
		SHoldChar hero = G.g_pUserHero, globule = G.GetChar(CCharController.CAP_GLOBULE, 1024, 0);

		// the hero walks where the ground is tapped (the tutorial asks for x past -12)
		tapGround(d, -5, 62);
		d.waitSeconds(6);
		// The hero stops within one unit of the tapped x, and six seconds of game time are left
		// for the walk.
		assertEquals(-5, hero.control.vPosition.X, 1);
		// a drag pans the camera (the tutorial asks for the look past x = 25); two fingers zoom
		d.drag(300, 360, 1200, 360, false);
		assertTrue(G.vLookatPos.X > 25);
		// The distance is taken before the two-finger drag, which must bring the camera closer.
		float dist = G.g_fCameraDist;
		d.drag(500, 300, 300, 200, true);
		assertTrue(G.g_fCameraDist < dist);

		// tap the globule: the fight takes hit points, the dead are removed, gold and experience
		tapChar(d, globule);
		// until returns false after 30 seconds of game time instead of throwing, so assertTrue
		// reports the failure.
		assertTrue(until(d, 30, () -> !G.g_Chars.contains(globule)));
		assertTrue(hero.control.prop.fHitpoint < hero.control.prop.fMaxHitpoint);
		assertEquals(200 + 100, G.g_iGold);
		assertTrue(hero.control.heroProp.fExperience > 0);

		// the tutorial ends, then the victory menu with its rewards, progress saved
		assertTrue(until(d, 15, () -> Device.button(202) != null));
		assertTrue(CTutorial.IsDone());
		// A fresh profile is read back from storage, so this checks what was saved, not the live
		// G.g_Profile.
		SProfile saved = new SProfile();
		assertTrue(saved.Load());
		assertEquals(2, saved.iEpisode);
		assertEquals(200 + 20, saved.iGems);
		assertEquals(200 + 20, saved.iInitialGold);
		d.tapButton(202);
		d.waitSeconds(2);
		assertEquals(12, CLevel.g_iLevel);
		assertEquals(EProgramState.PS_GAMEPLAY, Main.PS);
		// Level 11 ended with 300 gold, yet level 12 starts with 220, the saved iInitialGold.
		assertEquals(220, G.g_iGold);
	}

	/** Level 12, its tutorial past the queen's greeting, on its step that asks for warriors. */
	private static Device level12() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// Episode 2 is marked as reached before the pages are opened, so its button can start
		// level 12.
		G.g_Profile.iEpisode = 2;
		startEpisode(d, 1, 2);
		d.waitSeconds(9);
		assertEquals(EState.TS_REPRODUCE_WARRIOR, tutorial("state"));
		return d;
	}

	/** The queen's two warriors, bred as the tutorial asks. */
	private static SHoldChar[] twoWarriors(Device d)
	{
		SHoldChar queen = G.GetChar(CAP_QUEEN, G.g_iUserClan, 0);
		SHoldChar[] born = new SHoldChar[2];
		for(int i = 0; i < 2; ++i)
		{
			// The newborn is taken as the character appended at index n, which is counted before
			// the birth.
			int n = G.g_Chars.size();
			selectChar(d, queen);
			d.waitSeconds(1);
			tapItem(d, CAP_WARRIOR);
			tapButton(d, UI.mReproduction);
			assertTrue(until(d, 15, () -> G.g_Chars.size() > n));
			born[i] = G.g_Chars.get(n);
		}
		d.waitSeconds(1);
		return born;
	}

	/** The last globules die: the tutorial ends, and its bubble with it. */
	private static void globulesKilled(Device d) throws Exception
	{
		// A hit leaves the dead at -100 (see GameplayRulesTest), and a second of frames lets the
		// game act on it.
		for(SHoldChar c : G.g_Chars) if(c.control.iClan == 1024) c.control.prop.fHitpoint = -100;
		d.waitSeconds(1);
		assertTrue(CTutorial.IsDone());
		assertEquals(0, tutorial("iShowText"));
	}

	@Test
	public void level12sTutorialEndsWithItsBubbleWhenTheGlobulesDieAtItsWarriorsStep() throws Exception
	{
		globulesKilled(level12());
	}

	@Test
	public void level12sTutorialEndsWithItsBubbleWhenTheGlobulesDieAtItsUpgradeStep() throws Exception
	{
		Device d = level12();
		twoWarriors(d);
		assertEquals(EState.TS_UPGRADE_WARRIOR, tutorial("state"));
		globulesKilled(d);
	}

	/** The warriors upgraded to level 3, as the tutorial asks, then its step that asks for a group attack. */
	@Test
	public void level12sTutorialEndsWithItsBubbleWhenTheGlobulesDieAtItsGroupAttackStep() throws Exception
	{
		Device d = level12();
		for(SHoldChar w : twoWarriors(d))
			for(int level = 2; level <= 3; ++level)
			{
				selectChar(d, w);
				d.waitSeconds(1);
				tapItem(d, UT_POWER);
				// This is a copy, because the lambda needs an effectively final value.
				int l = level;
				assertTrue(until(d, 5, () -> w.control.prop.iPowerLevel == l));
			}
		d.waitSeconds(1);
		assertEquals(EState.TS_ATTACK2, tutorial("state"));
		globulesKilled(d);
	}
}
