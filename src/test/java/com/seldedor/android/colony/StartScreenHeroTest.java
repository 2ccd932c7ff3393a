/*
 * Checks the hero page on a fresh profile with 200 gems. A hero item is bought and the profile is
 * saved at once. A crown costing more than the gems left leads to the too-few-gems page (8192) and
 * back to the main page. The "+" button leaves the hero page (128) for the store (4096).
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldedor.android.is.CVector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 9 on a fresh profile (200 gems): edit the hero, buy, too few gems, the saved file, "+" to the store. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenHeroTest
{
	@Test
	public void skinArmorBoughtAndKeptCrownTooDear() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// Tapping the world origin opens the hero page, 128.
		d.tapWorld(new CVector3(0, 0, 0)); d.waitSeconds(2);
		assertEquals(128, UI.g_iCurPage);
		d.tapButton(61); d.tapButton(81);
		assertEquals(2, G.g_Profile.iHSkin);
		// Buying armor 1 after the skin leaves the fresh 200 gems at 0.
		d.tapButton(65); d.waitSeconds(1);
		d.tapButton(85);
		assertEquals(0, G.g_Profile.iGems);
		assertEquals(SHeroProp.HERO_ARMOR1, G.g_Profile.iHArmor);
		// A second SProfile read from the file shows the purchase was written at once, with the
		// chapter still 1.
		SProfile saved = new SProfile();
		assertTrue(saved.Load());
		assertEquals(0, saved.iGems);
		assertEquals(SHeroProp.HERO_ARMOR1, saved.iHArmor);
		assertEquals(SHeroProp.HERO_ARMOR1, saved.iHeroUnlockeds & SHeroProp.HERO_ARMOR1);
		assertEquals(1, saved.iChapter);

		// With 0 gems left, 63 then 83 opens 8192 and unlocks nothing; 89 closes it to the main
		// page.
		d.tapButton(63); d.waitSeconds(1);
		d.tapButton(83); d.waitSeconds(2);
		assertEquals(8192, UI.g_iCurPage);
		assertEquals(0, G.g_Profile.iHeroUnlockeds & SHeroProp.HERO_CROWN2);
		d.tapButton(89); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
		assertNotNull(Device.button(1));
	}

	@Test
	public void plusClosesTheHeroPageAndOpensTheStore() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		d.tapWorld(new CVector3(0, 0, 0)); d.waitSeconds(2);
		d.tapButton(502); d.waitSeconds(2);
		assertEquals(4096, UI.g_iCurPage);
	}
}
