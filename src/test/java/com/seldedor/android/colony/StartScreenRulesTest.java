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

/** The rules the start-screen jobs rest on: prices, unlock bits, the saved profile, the page chain and Back. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenRulesTest
{
	@Test
	public void heroPrices()
	{
		int[] crowns = new int[5], armors = new int[6];
		for(int i=0;i<5;++i) crowns[i] = SHeroProp.CrownPrice(SHeroProp.HERO_CROWN1 << i);
		for(int i=0;i<6;++i) armors[i] = SHeroProp.ArmorPrice(SHeroProp.HERO_NOARMOR << i);
		assertArrayEquals(new int[] {0, 300, 500, 800, 1500}, crowns);
		assertArrayEquals(new int[] {0, 200, 300, 500, 800, 1500}, armors);
		// level-up: missing experience times level*(level-1), kept within 1..15; nothing at the top
		assertEquals(30, SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(1), 1));
		assertEquals(200, SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(2), 2));
		assertEquals(15 * 100, SHeroProp.PriceForNextLevel(100.9f, 5));
		assertEquals(0, SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(10), SHeroProp.MAX_LEVEL));
	}

	@Test
	public void newProfileUnlocksSkinsAndFirstItemsOnly()
	{
		SProfile p = new SProfile();
		p.Init();
		for(int skin=1; skin<=1<<6; skin<<=1) assertTrue(skin + " unlocked", (p.iHeroUnlockeds & skin) != 0);
		int worn = p.iHCrown | p.iHArmor;
		assertEquals(worn, p.iHeroUnlockeds & worn);
		assertEquals(0, p.iHeroUnlockeds & (SHeroProp.HERO_CROWN2 | SHeroProp.HERO_ARMOR1 | SHeroProp.HERO_ARMOR5));
	}

	@Test
	public void profileSavedAndLoadedWithSoundAndMusic()
	{
		ISGlobal.context = RuntimeEnvironment.getApplication();
		SProfile p = new SProfile();
		assertFalse("no file yet", p.Load());
		p.Init();
		p.iGems = 1234; p.iChapter = 3; p.iEpisode = 4; p.iHeroUnlockeds |= SHeroProp.HERO_CROWN3; p.iNumWins = 7;
		CSP.bPlaySound = false; CSP.bPlayMusic = true;
		assertTrue(p.Save());
		CSP.bPlaySound = CSP.bPlayMusic = false;
		SProfile q = new SProfile();
		assertTrue(q.Load());
		assertArrayEquals(p.GetBinary(null, 0), q.GetBinary(null, 0));
		assertEquals(116, p.GetBinary(null, 0).length);
		assertTrue(CSP.bPlayMusic);
		assertFalse(CSP.bPlaySound);
	}

	@Test
	public void queenRecommendedUpgradeAndItsLevel()
	{
		G.g_Profile = new SProfile();
		G.g_Profile.Init();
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
	public void episodesPerChapter()
	{
		int[] n = new int[6];
		for(int c=0;c<6;++c) n[c] = UI.GetMaxEpisode(c + 1);
		assertArrayEquals(new int[] {3, 4, 5, 5, 5, -1}, n);
	}

	@Test
	public void backClosesTheOpenPageToItsParent()
	{
		CSP.bPlaySound = false;
		int[][] idAction = {{20, 1}, {25, 1}, {92, 1}, {96, 1}, {99, 1}, {89, 1}, {104, 1}, {21, 5}, {22, 1}, {23, 1}, {26, 5}, {27, 9}};
		for(int[] ia : idAction)
		{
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
