package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.seldedor.android.is.ISGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play Games, the free video and the interstitial, played through the game's own pages. */
@RunWith(RobolectricTestRunner.class)
public class ServicesPlayGamesTest
{
	@Test
	public void signInVideoCloudSaveOfferAndAchievements() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		GoogleApiClient c = UI.g_GPServices.g_GoogleApiClient;

		// Menu, 55: sign in, out and in again; the button shows the state.
		d.tapButton(2); d.waitSeconds(1);
		d.tapButton(55); d.waitSeconds(1);
		assertTrue(c.isConnected());
		assertSame(UI.matGPSignOut, UI.g_h2dGPSign.pMaterial);
		d.tapButton(55);
		assertFalse(c.isConnected());
		assertSame(UI.matGPSignIn, UI.g_h2dGPSign.pMaterial);
		d.tapButton(55); d.waitSeconds(1);
		assertSame(UI.matGPSignOut, UI.g_h2dGPSign.pMaterial);
		d.tapButton(25); d.waitSeconds(1);

		// Free video: 100, then 103 plays it to its end for 20 gems.
		d.tapButton(100); d.waitSeconds(1);
		d.tapButton(103); d.waitSeconds(1);
		assertEquals(220, G.g_Profile.iGems);

		// Level 11: the pause menu shows an interstitial, quitting shows the preloaded next one
		// and saves the profile to the cloud.
		d.tapButton(1); d.waitSeconds(1);
		d.tapButton(31); d.waitSeconds(1);
		d.tapButton(43); d.waitSeconds(8);
		int ads = InterstitialAd.shown;
		d.back(); d.waitSeconds(1);
		assertEquals(ads + 1, InterstitialAd.shown);
		d.tapButton(205); d.waitSeconds(3);
		assertEquals(ads + 2, InterstitialAd.shown);
		assertEquals(16, UI.g_iCurPage);

		// A fresh profile is offered the cloud save (its hero level is not lower); 98 loads it.
		G.g_Profile.Init(); d.waitSeconds(1);
		assertEquals(2048, UI.g_iCurPage);
		d.tapButton(98); d.waitSeconds(1);
		assertEquals(220, G.g_Profile.iGems);
		// Not offered when the local hero level is higher.
		G.g_Profile.iUserActions &= ~SProfile.ACOUNT_CHECKED_FOR_SAVE; G.g_Profile.iHeroLevel = 2; d.waitSeconds(2);
		assertEquals(SProfile.ACOUNT_CHECKED_FOR_SAVE, G.g_Profile.iUserActions & SProfile.ACOUNT_CHECKED_FOR_SAVE);
		assertEquals(16, UI.g_iCurPage);
		assertNull(Device.button(98));

		// A victory that opens chapter 5 unlocks the chapter achievements.
		G.g_Profile.iChapter = 4; G.g_Profile.iEpisode = 5;
		d.tapButton(1); d.waitSeconds(1);
		d.tapButton(34); d.waitSeconds(2);
		d.tapButton(47); d.waitSeconds(8);
		assertEquals(ads + 3, InterstitialAd.shown);	// episode start past chapter 1
		assertEquals(45, CLevel.g_iLevel);
		d.tapButton(207); d.waitSeconds(1);			// the objective menu
		CLevel.g_fDefenseTime = 0.01f;			// the defense time runs out
		d.waitSeconds(2);
		assertNotNull(Device.button(202));			// the victory menu
		assertEquals(5, G.g_Profile.iChapter);
		for(int id : new int[] {R.string.achievement_newcomer, R.string.achievement_discoverer, R.string.achievement_veteran})
			assertTrue(Games.Achievements.unlockedIds().contains(ISGlobal.context.getString(id)));
	}
}
