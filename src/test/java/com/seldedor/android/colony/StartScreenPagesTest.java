package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 5 and 8 on a fresh profile: the page chain, the menu, and Back on each page. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenPagesTest
{
	@Test
	public void chaptersEpisodesStoreMenuCreditsAndBack() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		d.tapButton(1); d.waitSeconds(2);
		assertEquals(32, UI.g_iCurPage);
		d.tapButton(31); d.waitSeconds(2);
		assertEquals(64, UI.g_iCurPage);
		assertNotNull(Device.button(43));
		assertNull("chapter 1 episode 1 offers only episode 1", Device.button(44));
		d.tapButton(21); d.waitSeconds(2);
		assertEquals(32, UI.g_iCurPage);
		d.back(); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);

		d.tapButton(501); d.waitSeconds(2);
		assertEquals(4096, UI.g_iCurPage);
		d.back(); d.waitSeconds(2);
		assertEquals("the store's back leads to the chapters", 32, UI.g_iCurPage);
		d.tapButton(20); d.waitSeconds(2);

		d.tapButton(2); d.waitSeconds(3);
		assertEquals(1024, UI.g_iCurPage);
		d.tapButton(56); d.tapButton(57);
		assertFalse(CSP.bPlaySound || CSP.bPlayMusic);
		for(int id : new int[] {50, 51, 52, 54})
		{
			d.tapButton(id);
			assertNotNull("intent of " + id, shadowOf(d.activity).getNextStartedActivity());
		}
		d.tapButton(53); d.waitSeconds(3);
		assertNotNull(Device.button(27));
		d.back(); d.waitSeconds(3);
		assertFalse("Back on the credits closes them, not the app", d.activity.isFinishing());
		assertNotNull(Device.button(25));
		d.back(); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
		d.back();
		assertTrue(d.activity.isFinishing());
		SProfile saved = new SProfile();
		assertTrue(saved.Load());
		assertFalse(saved.bSound || saved.bMusic);
	}
}
