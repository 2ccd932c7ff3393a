package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.seldedor.android.is.ISGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Play Games, the free video and the interstitials, played through the game's own pages. */
@RunWith(RobolectricTestRunner.class)
public class ServicesPlayGamesTest
{
	/** The main page, signed in to Play Games through the menu's 55. */
	private static Device signedIn() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// 2 opens the menu, and 55 toggles the Play Games sign-in.
		d.tapButton(2); d.waitSeconds(1);
		d.tapButton(55); d.waitSeconds(1);
		assertTrue(UI.g_GPServices.g_GoogleApiClient.isConnected());
		assertSame(UI.matGPSignOut, UI.g_h2dGPSign.pMaterial);
		return d;
	}

	@Test
	public void menuSignsInAndOut() throws Exception
	{
		Device d = signedIn();
		// A second tap on 55 signs out at once, with no wait.
		d.tapButton(55);
		assertFalse(UI.g_GPServices.g_GoogleApiClient.isConnected());
		assertSame(UI.matGPSignIn, UI.g_h2dGPSign.pMaterial);
	}

	@Test
	public void freeVideoGivesTwentyGems() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// 100 offers the video and 103 plays it: a fresh profile's 200 gems plus 20 gives 220.
		d.tapButton(100); d.waitSeconds(1);
		d.tapButton(103); d.waitSeconds(1);
		assertEquals(220, G.g_Profile.iGems);
	}

	@Test
	public void pauseMenuAndQuitShowInterstitials() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		GameplayHands.startEpisode(d, 1, 1); d.waitSeconds(6);
		// Count the interstitials shown before Back, since booting may already show some.
		int ads = InterstitialAd.shown;
		// Back during an episode opens the pause menu with one interstitial.
		d.back(); d.waitSeconds(1);
		assertEquals(ads + 1, InterstitialAd.shown);
		// 205 quits to the main page (16) with a second one.
		d.tapButton(205); d.waitSeconds(3);
		assertEquals(ads + 2, InterstitialAd.shown);
		assertEquals(16, UI.g_iCurPage);
	}

	@Test
	public void quitSavesToTheCloudAndAFreshProfileLoadsIt() throws Exception
	{
		Device d = signedIn();
		d.tapButton(25); d.waitSeconds(1);
		// Set after sign-in and before the quit, so the cloud save made on quitting holds 321.
		G.g_Profile.iGems = 321;
		GameplayHands.startEpisode(d, 1, 1); d.waitSeconds(6);
		d.back(); d.waitSeconds(1);
		d.tapButton(205); d.waitSeconds(3);
		// A fresh profile is offered the cloud save (its hero level is not lower); 98 loads it.
		G.g_Profile.Init(); d.waitSeconds(1);
		// 2048 is the page the dialogs open on, here the offer to load the cloud save.
		assertEquals(2048, UI.g_iCurPage);
		d.tapButton(98); d.waitSeconds(1);
		assertEquals(321, G.g_Profile.iGems);
		// Not offered when the local hero level is higher.
		G.g_Profile.iUserActions &= ~SProfile.ACOUNT_CHECKED_FOR_SAVE; G.g_Profile.iHeroLevel = 2; d.waitSeconds(2);
		// The check sets the flag again even when it offers nothing.
		assertEquals(SProfile.ACOUNT_CHECKED_FOR_SAVE, G.g_Profile.iUserActions & SProfile.ACOUNT_CHECKED_FOR_SAVE);
		assertEquals(16, UI.g_iCurPage);
		assertNull(Device.button(98));
	}

	@Test
	public void quitWithACloudSaveThatCannotOpenGoesToTheMainPage() throws Exception
	{
		Device d = signedIn();
		d.tapButton(25); d.waitSeconds(1);
		// With the save unreadable, quitting skips the offer and ends on the main page.
		new File(ISGlobal.context.getFilesDir(), "snapshot_" + CGPServices.strSaveName).mkdir();	// the save cannot be read
		GameplayHands.startEpisode(d, 1, 1); d.waitSeconds(6);
		d.back(); d.waitSeconds(1);
		d.tapButton(205); d.waitSeconds(3);
		assertEquals(16, UI.g_iCurPage);
	}

	@Test
	public void aVictoryOpeningChapterFiveUnlocksVeteran() throws Exception
	{
		SProfile p = new SProfile();
		p.Init();
		p.iChapter = 4; p.iEpisode = 5;
		p.iUserActions = 0x29;	// rated, offer seen, queen tutorial done: no dialog on the main page
		Device d = new Device(Device.savedProfile(p)).boot();
		d.waitSeconds(4);
		String veteran = ISGlobal.context.getString(R.string.achievement_veteran);
		d.tapButton(1); d.waitSeconds(1);			// Play signs in past chapter 1
		d.tapButton(34); d.waitSeconds(2);
		d.tapButton(47); d.waitSeconds(8);
		// Level 45 here is chapter 4, episode 5.
		assertEquals(45, CLevel.g_iLevel);
		// Discoverer is unlocked once the episode starts; veteran waits for the victory.
		assertTrue(Games.Achievements.unlockedIds().contains(ISGlobal.context.getString(R.string.achievement_discoverer)));
		assertFalse(Games.Achievements.unlockedIds().contains(veteran));
		d.tapButton(207); d.waitSeconds(1);			// the objective menu
		// Cutting the time left ends the defense within the next 2 seconds.
		CLevel.g_fDefenseTime = 0.01f;			// the defense time runs out
		d.waitSeconds(2);
		assertNotNull(Device.button(202));			// the victory menu
		// The victory moves the profile to chapter 5, which unlocks veteran.
		assertEquals(5, G.g_Profile.iChapter);
		assertTrue(Games.Achievements.unlockedIds().contains(veteran));
	}
}
