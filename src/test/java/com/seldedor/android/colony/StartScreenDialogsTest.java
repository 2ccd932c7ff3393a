package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the dialogs the start screen opens by itself, each closed by its buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenDialogsTest
{
	@Test
	public void askRateDiscountAskVideoCloudSave() throws Exception
	{
		SProfile p = new SProfile();
		p.Init();
		p.iChapter = 2; p.iEpisode = 2;
		Device d = new Device(Device.savedProfile(p)).boot();
		d.waitSeconds(4);
		assertNotNull("ask rate", Device.button(91));
		d.tapButton(92); d.waitSeconds(2);
		assertEquals(16, UI.g_iCurPage);

		G.g_Profile.iChapter = 3;
		d.tapButton(1); d.waitSeconds(2);
		d.tapButton(20); d.waitSeconds(2);
		assertNotNull("discount", Device.button(95));
		d.tapButton(96); d.waitSeconds(2);
		assertNotNull(Device.button(93));

		d.tapButton(100); d.waitSeconds(2);
		d.tapButton(104); d.waitSeconds(2);
		assertNotNull(Device.button(1));
		d.tapButton(100); d.waitSeconds(2);
		d.tapButton(103); d.waitSeconds(3);
		assertEquals(220, G.g_Profile.iGems);

		G.g_Profile.iGems = 999;
		UI.g_GPServices.SaveGame();
		G.g_Profile.iGems = 5;
		G.g_Profile.iUserActions &= ~SProfile.ACOUNT_CHECKED_FOR_SAVE;
		d.waitSeconds(3);
		assertEquals(2048, UI.g_iCurPage);
		d.tapButton(98); d.waitSeconds(2);
		assertEquals(999, G.g_Profile.iGems);
		assertEquals(16, UI.g_iCurPage);
	}
}
