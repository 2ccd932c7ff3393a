/*
 * Checks the queen's page and the two world panels sold on the start screen, on a saved profile at
 * chapter 2 episode 3 with 100 gems. Panels are hit by turning a point in the item's own space
 * into world space. The first tap on a panel only asks and the second buys. Each test checks the
 * gems, the levels and the page reached.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seldedor.android.is.CVector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4 on a profile at chapter 2 episode 3 with 100 gems: edit queen, the two panels. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenQueenTest
{
	/**
	 * Shared with StartScreenDialogsTest: the item's world matrix turns its local point into the
	 * world point tapped.
	 */
	static void tapItem(Device d, SHoldUIItem item)
	{
		CVector3 p = new CVector3();
		item.mWorld.MultiplyV3(new CVector3(0, 7.5f, 2.15f), p, 1);	// the item's middle
		d.tapWorld(p);
	}

	@Test
	public void queenSkinHeroLevelQueenUpgradeTooFewGems() throws Exception
	{
		SProfile p = new SProfile();
		p.Init();
		p.iChapter = 2; p.iEpisode = 3; p.iGems = 100; p.iUserActions = 0x3f;
		Device d = new Device(Device.savedProfile(p)).boot();
		d.waitSeconds(4);
		d.tapWorld(new CVector3(-2f, -0.3f, 0)); d.waitSeconds(2);
		assertEquals(256, UI.g_iCurPage);
		d.tapButton(67); d.tapButton(86);
		assertEquals(2, G.g_Profile.iQSkin);
		d.tapButton(23); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);

		// The hero level costs 30 gems, 100 to 70, the same 30 that StartScreenRulesTest gets from
		// PriceForNextLevel at level 1.
		tapItem(d, UI.suiHeroLevel);
		assertEquals("the first tap asks", 100, G.g_Profile.iGems);
		tapItem(d, UI.suiHeroLevel);
		assertEquals(70, G.g_Profile.iGems);
		assertEquals(2, G.g_Profile.iHeroLevel);

		// The queen upgrade takes the remaining 70 gems, and the panel is then disabled.
		tapItem(d, UI.suiQueen);
		tapItem(d, UI.suiQueen);
		assertEquals(0, G.g_Profile.iGems);
		assertEquals(2, G.g_Profile.iQMaxEnergyLevel);
		assertFalse(UI.suiQueen.bEnable);
		// Gems are put back so that a refusal here comes from the disabled panel and not from too
		// few gems.
		G.g_Profile.iGems = 70;
		tapItem(d, UI.suiQueen);
		assertEquals("the hidden panel sells nothing", 70, G.g_Profile.iGems);

		// 70 gems are short of the 200 for level 3, so the too-few-gems page opens, and 88 there
		// leads to the store.
		tapItem(d, UI.suiHeroLevel); d.waitSeconds(2);
		assertEquals("level 3 costs 200", 8192, UI.g_iCurPage);
		d.tapButton(88); d.waitSeconds(2);
		assertEquals(4096, UI.g_iCurPage);
	}
}
