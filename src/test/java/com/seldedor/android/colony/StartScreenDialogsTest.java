/*
 * Checks the start screen's dialogs and the pages their buttons lead to. Each test boots a saved
 * profile with 100 gems at a chosen chapter and episode and with chosen user-action bits, which
 * decide the dialog shown. It then taps the dialog's buttons and checks the page reached, 16 being
 * the main page.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.seldedor.android.is.CVector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the dialogs the start screen opens, each closed by its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenDialogsTest
{
	/**
	 * Saves the profile through Device.savedProfile so the booted game loads it, then waits four
	 * seconds for the start screen.
	 */
	private static Device boot(int chapter, int episode, int userActions) throws Exception
	{
		SProfile p = new SProfile();
		p.Init();
		p.iChapter = chapter; p.iEpisode = episode; p.iGems = 100; p.iUserActions = userActions;
		Device d = new Device(Device.savedProfile(p)).boot();
		d.waitSeconds(4);
		return d;
	}

	@Test
	public void askRateLaterLeadsToTheMainPage() throws Exception
	{
		// With no user-action bits at chapter 2 episode 2, the rate request (button 91) is up; 92
		// defers it.
		Device d = boot(2, 2, 0);
		assertNotNull("ask rate", Device.button(91));
		d.tapButton(92); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
	}

	@Test
	public void discountLaterLeadsToTheMainPageWithItsButton() throws Exception
	{
		// At chapter 3 episode 1 the discount offer shows; after 96 defers it, the main page keeps
		// button 93 to reopen it.
		Device d = boot(3, 1, 0);
		assertNotNull("discount", Device.button(95));
		d.tapButton(96); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
		assertNotNull(Device.button(93));
	}

	@Test
	public void askVideoLaterLeadsToTheMainPage() throws Exception
	{
		Device d = boot(1, 1, 0);
		d.tapButton(100); d.waitSeconds(2);
		assertNotNull(Device.button(103));
		d.tapButton(104); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);
		assertNotNull(Device.button(1));
	}

	@Test
	public void askVideoLetsNoTapThroughToTheMainPage() throws Exception
	{
		Device d = boot(2, 3, 0xB9);
		d.tapButton(100); d.waitSeconds(2);
		// Two taps would buy a hero level, as StartScreenQueenTest shows, so unchanged gems prove
		// neither tap reached the panel behind the dialog.
		StartScreenQueenTest.tapItem(d, UI.suiHeroLevel);
		StartScreenQueenTest.tapItem(d, UI.suiHeroLevel);
		// The world point that opens the queen's page (256) elsewhere; here the page must stay
		// 2048.
		d.tapWorld(new CVector3(-2f, -0.3f, 0)); d.waitSeconds(2);
		assertEquals("no hero level bought", 100, G.g_Profile.iGems);
		assertEquals("the queen's page not opened", 2048, UI.g_iCurPage);
	}
}
