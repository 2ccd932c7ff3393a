package com.seldedor.android.colony;

import static com.seldedor.android.colony.GameplayHands.*;
import static org.junit.Assert.*;

import com.seldedor.android.colony.Main.EProgramState;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CVector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 23: its tutorial walks the player to the key, which the hero infects by standing on it. */
@RunWith(RobolectricTestRunner.class)
public class GameplayKeysTest
{
	@Test
	public void theHeroInfectsTheKeyAndWins() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// Chapter 2 and episode 3 are set on the profile before the main page is left, and the
		// pages then lead to level 23.
		G.g_Profile.iChapter = 2;
		G.g_Profile.iEpisode = 3;
		G.g_Profile.iHeroLevel = 3;
		startEpisode(d, 2, 3);
		assertEquals(23, CLevel.g_iLevel);
		assertNull("no objective menu on level 23", Device.button(207));
		SHoldChar hero = G.g_pUserHero, guard = G.GetChar(CCharController.CAP_GLOBULE, 1024, 0);

		// the tutorial's texts, then it asks to pan to the key and kill its guard
		d.waitSeconds(9);
		d.drag(300, 360, 1200, 360, false);
		tapChar(d, guard);
		assertTrue(until(d, 30, () -> !G.g_Chars.contains(guard)));
		assertFalse(CTutorial.IsDone());
		// a tap on the noron: the hero goes to stand on the key, which ends the tutorial
		CMatrix m = CLevel.norons[0].mWorld;
		// Elements 3, 7 and 11 of the world matrix hold the noron's position.
		d.tapWorld(new CVector3(m.m[3], m.m[7], m.m[11]));
		assertTrue(until(d, 5, () -> hero.ai.IsActivating()));
		assertTrue(CTutorial.IsDone());
		d.waitSeconds(9);
		// Nine seconds on the key are not enough to infect it, but the next two are.
		assertEquals(0, CLevel.keyOwners[0]);
		assertTrue(until(d, 2, () -> CLevel.keyOwners[0] == G.g_iUserClan));

		// every key infected: victory, its reward, progress; OK goes back to the start screen
		assertTrue(until(d, 2, () -> Device.button(202) != null));
		assertEquals(200 + 20, G.g_Profile.iGems);
		assertEquals(4, G.g_Profile.iEpisode);
		d.tapButton(202);
		d.waitSeconds(2);
		// Unlike level 11's victory, OK here leaves gameplay for the start screen.
		assertEquals(EProgramState.PS_START_UI, Main.PS);
	}
}
