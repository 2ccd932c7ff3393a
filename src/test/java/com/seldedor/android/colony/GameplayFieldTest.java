package com.seldedor.android.colony;

import static com.seldedor.android.colony.GameplayHands.*;
import static org.junit.Assert.*;

import com.seldedor.android.colony.Main.EProgramState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 11 from the episodes page: camera, moving the hero, a fight, its tutorial and victory. */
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
		SHoldChar hero = G.g_pUserHero, globule = G.GetChar(CCharController.CAP_GLOBULE, 1024, 0);

		// the hero walks where the ground is tapped (the tutorial asks for x past -12)
		tapGround(d, -5, 62);
		d.waitSeconds(6);
		assertEquals(-5, hero.control.vPosition.X, 1);
		// a drag pans the camera (the tutorial asks for the look past x = 25); two fingers zoom
		d.drag(300, 360, 1200, 360, false);
		assertTrue(G.vLookatPos.X > 25);
		float dist = G.g_fCameraDist;
		d.drag(500, 300, 300, 200, true);
		assertTrue(G.g_fCameraDist < dist);

		// tap the globule: the fight takes hit points, the dead are removed, gold and experience
		tapChar(d, globule);
		assertTrue(until(d, 30, () -> !G.g_Chars.contains(globule)));
		assertTrue(hero.control.prop.fHitpoint < hero.control.prop.fMaxHitpoint);
		assertEquals(200 + 100, G.g_iGold);
		assertTrue(hero.control.heroProp.fExperience > 0);

		// the tutorial ends, then the victory menu with its rewards, progress saved
		assertTrue(until(d, 15, () -> Device.button(202) != null));
		assertTrue(CTutorial.IsDone());
		SProfile saved = new SProfile();
		assertTrue(saved.Load());
		assertEquals(2, saved.iEpisode);
		assertEquals(200 + 20, saved.iGems);
		assertEquals(200 + 20, saved.iInitialGold);
		d.tapButton(202);
		d.waitSeconds(2);
		assertEquals(12, CLevel.g_iLevel);
		assertEquals(EProgramState.PS_GAMEPLAY, Main.PS);
		assertEquals(220, G.g_iGold);
	}
}
