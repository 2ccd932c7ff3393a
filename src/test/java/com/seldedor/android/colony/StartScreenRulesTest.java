/*
 * Checks the rules the start-screen tests lean on, by calling the game's code directly without
 * booting a Device. It covers the hero level-up price and its bounds, and a profile saved and read
 * back along with the sound and music flags. It also covers the sequence of queen upgrades
 * recommended as upgrades are made, and Back closing a lone page item and leaving its parent's
 * action.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start-screen jobs rest on: the level-up price, the saved profile, the queen's upgrade and Back. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenRulesTest
{
	@Test
	public void heroLevelUpPriceKeptWithinItsBounds()
	{
		// missing experience times level*(level-1), kept within 1..15; nothing at the top
		assertEquals(30, SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(1), 1));
		// At level 5 the factor 5*4 = 20 is held at 15, and the price is 1500, so the 100.9 counts
		// as 100.
		assertEquals(15 * 100, SHeroProp.PriceForNextLevel(100.9f, 5));
		// At MAX_LEVEL nothing is left to buy, so the price is 0.
		assertEquals(0, SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(10), SHeroProp.MAX_LEVEL));
	}

	@Test
	public void profileSavedAndLoadedWithSoundAndMusic()
	{
		ISGlobal.context = RuntimeEnvironment.getApplication();
		SProfile p = new SProfile();
		// The fresh application has no profile file yet, so Load reports false.
		assertFalse("no file yet", p.Load());
		p.Init();
		p.iGems = 1234; p.iChapter = 3; p.iEpisode = 4; p.iHeroUnlockeds |= SHeroProp.HERO_CROWN3; p.iNumWins = 7;
		CSP.bPlaySound = false; CSP.bPlayMusic = true;
		assertTrue(p.Save());
		// Both flags are cleared after saving so that their values after Load can only come from
		// the file.
		CSP.bPlaySound = CSP.bPlayMusic = false;
		SProfile q = new SProfile();
		assertTrue(q.Load());
		assertArrayEquals(p.GetBinary(null, 0), q.GetBinary(null, 0));
		// Equal binaries prove a full round trip, and the 116 bytes pin the format's size.
		assertEquals(116, p.GetBinary(null, 0).length);
		assertTrue(CSP.bPlayMusic);
		assertFalse(CSP.bPlaySound);
	}

	@Test
	public void queenRecommendedUpgradeAndItsLevel()
	{
		G.g_Profile = new SProfile();
		G.g_Profile.Init();
		// Each upgrade changes the next recommendation: 32, then 34, then 31; with the repro-time
		// level forced to 3 it becomes 35.
		assertEquals(32, SQueenProp.GetRecommendedUpgrade());
		G.g_Profile.UpgradeQueen(32);
		assertEquals(2, G.g_Profile.iQMaxEnergyLevel);
		assertEquals(34, SQueenProp.GetRecommendedUpgrade());
		G.g_Profile.UpgradeQueen(34);
		assertEquals("more repro time wants more caps", 31, SQueenProp.GetRecommendedUpgrade());
		G.g_Profile.UpgradeQueen(31);
		G.g_Profile.iQReproTimeLevel = 3;
		assertEquals(35, SQueenProp.GetRecommendedUpgrade());
	}

	@Test
	public void backClosesTheOpenPageToItsParent()
	{
		CSP.bPlaySound = false;
		// Each pair is a page item's id and the action Back must leave in g_iLastAction.
		int[][] idAction = {{20, 1}, {21, 5}, {22, 1}, {26, 5}, {27, 9}};
		for(int[] ia : idAction)
		{
			// Only one item is in the list at a time, and the last action is zeroed, so each check
			// sees only what this Back did.
			UI.g_2Ds.clear();
			SHold2DDraw h = new SHold2DDraw();
			h.dwAttribute2 = ia[0];
			UI.g_2Ds.add(h);
			UI.g_iLastAction = 0;
			UI.OnBackButton();
			assertFalse(ia[0] + " closed", h.bLive);
			assertEquals("action after " + ia[0], ia[1], UI.g_iLastAction);
		}
	}
}
