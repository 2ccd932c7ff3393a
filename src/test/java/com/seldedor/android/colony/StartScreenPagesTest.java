/*
 * Drives the start screen's pages on a fresh profile through button ids and the Back key, checking
 * the page number reached after each step. The pages are 16 main, 32 chapters, 64 episodes and
 * 4096 store. Button 1 leads from main to the chapters and 31 to the episodes. Back from the store
 * returns to the chapters. Links such as More games and the menu's entries are checked by the
 * intent they start on the shadow activity. Back on the credits returns to the menu. Back from the
 * main page finishes the app and the sound and music settings are saved.
 */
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

/** Jobs 1, 5 and 8 on a fresh profile: the page chain, "+" and More games, the menu, and Back. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenPagesTest
{
	private static Device boot() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		return d;
	}

	@Test
	public void chaptersThenEpisodesAndBack() throws Exception
	{
		Device d = boot();
		d.tapButton(1); d.waitSeconds(2);
		assertEquals(32, UI.g_iCurPage);
		d.tapButton(31); d.waitSeconds(2);
		assertEquals(64, UI.g_iCurPage);
		assertNotNull(Device.button(43));
		// A fresh profile has only the first episode open, so 43 exists and 44 does not.
		assertNull("chapter 1 episode 1 offers only episode 1", Device.button(44));
		d.tapButton(21); d.waitSeconds(2);
		assertEquals(32, UI.g_iCurPage);
		// 21 already brought the chapters back, so Back from them reaches the main page.
		d.back(); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
	}

	@Test
	public void plusOpensTheStoreWhoseBackLeadsToTheChapters() throws Exception
	{
		Device d = boot();
		d.tapButton(501); d.waitSeconds(2);
		assertEquals(4096, UI.g_iCurPage);
		// Back from the store returns to the chapters page, not to the main page it was opened
		// from.
		d.back(); d.waitSeconds(2);
		assertEquals(32, UI.g_iCurPage);
	}

	@Test
	public void plusWhileAPageClosesOpensTheStore() throws Exception
	{
		Device d = boot();
		d.tapButton(1); d.waitSeconds(2);
		// 20 starts closing the chapters page; only two frames pass, so 501 is tapped while the
		// page is still closing.
		d.tapButton(20); d.frames(2);
		d.tapButton(501); d.waitSeconds(2);
		assertEquals(4096, UI.g_iCurPage);
	}

	@Test
	public void moreGamesStartsItsIntent() throws Exception
	{
		Device d = boot();
		d.tapButton(3);
		assertEquals("market://search?q=pub:seldedor", shadowOf(d.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuLinksStartTheirIntents() throws Exception
	{
		Device d = boot();
		d.tapButton(2); d.waitSeconds(3);
		// 53 is left out because it opens the credits instead of an intent; each tap's intent is
		// taken off the queue by getNextStartedActivity.
		for(int id : new int[] {50, 51, 52, 54})
		{
			d.tapButton(id);
			assertNotNull("intent of " + id, shadowOf(d.activity).getNextStartedActivity());
		}
	}

	@Test
	public void backOnTheCreditsLeadsToTheMenu() throws Exception
	{
		Device d = boot();
		d.tapButton(2); d.waitSeconds(3);
		d.tapButton(53); d.waitSeconds(3);
		assertNotNull(Device.button(27));
		d.back(); d.waitSeconds(3);
		// The credits are marked by button 27, and after Back the menu is marked by 25.
		assertFalse("Back on the credits closes them, not the app", d.activity.isFinishing());
		assertNotNull(Device.button(25));
	}

	@Test
	public void soundAndMusicOffAreSavedWhenBackClosesTheApp() throws Exception
	{
		Device d = boot();
		d.tapButton(2); d.waitSeconds(3);
		d.tapButton(56); d.tapButton(57);
		assertFalse(CSP.bPlaySound || CSP.bPlayMusic);
		d.back(); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
		// The first Back closes the menu to the main page; the second, on the main page, finishes
		// the activity, and the file read next must already hold sound and music off.
		d.back();
		assertTrue(d.activity.isFinishing());
		SProfile saved = new SProfile();
		assertTrue(saved.Load());
		assertFalse(saved.bSound || saved.bMusic);
	}
}
