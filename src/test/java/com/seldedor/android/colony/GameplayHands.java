package com.seldedor.android.colony;

import static org.junit.Assert.assertTrue;

import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CVector3;

import java.util.function.BooleanSupplier;

/** The gameplay tests' taps on what the game draws in 3D: the ground, characters and their panel. */
final class GameplayHands
{
	/** Main page -> chapter -> episode, as the player taps them. */
	static void startEpisode(Device d, int chapter, int episode)
	{
		d.tapButton(1);
		d.waitSeconds(1);
		// Chapter buttons are numbered from 31 and episode buttons from 43, so chapter 2, episode
		// 3 taps 32 and then 45.
		d.tapButton(30 + chapter);
		d.waitSeconds(1);
		d.tapButton(42 + episode);
		d.waitSeconds(2);
	}

	/** From level 13: the objective menu's OK, then the camera tour skipped. */
	static void closeObjectiveAndTour(Device d)
	{
		d.tapButton(207);
		d.waitSeconds(1);
		d.tapButton(1001);
		d.waitSeconds(3);
	}

	static void tapGround(Device d, float x, float y)
	{
		d.tapWorld(new CVector3(x, y, 0));
	}

	static void tapChar(Device d, SHoldChar c)
	{
		d.tapWorld(c.control.vPosition);
	}

	/** Selects the character: a follower standing over it may take a tap, so it taps again once they moved. */
	static void selectChar(Device d, SHoldChar c)
	{
		tapChar(d, c);
		// It tries at most four more times, a second apart, and returns without asserting, so a
		// missed selection shows in the caller's next step.
		for(int i = 0; i < 4 && G.g_pSelectedChar != c; ++i)
		{
			d.waitSeconds(1);
			tapChar(d, c);
		}
	}

	/** A row of the character panel, where the tutorial's hand points at it. */
	static void tapItem(Device d, int cap)
	{
		CVector3 v = new CVector3();
		assertTrue("panel row " + cap, UI.GetCapItemPos(cap, v));
		d.tapWorld(v);
	}

	/** A tab above the character panel (UI.mReproTab, mUpgTab, mInfoTab, mAblTab). */
	static void tapTab(Device d, CMatrix tab)
	{
		CVector3 v = new CVector3();
		// This is a fixed point in the tab's own space, carried into the world by its matrix.
		tab.MultiplyV3(new CVector3(0, 13.1f, 2), v, 1f);
		d.tapWorld(v);
	}

	/** A button of the character panel (UI.mReproduction, UI.mClose). */
	static void tapButton(Device d, CMatrix button)
	{
		CVector3 v = new CVector3();
		UI.GetButtonPos(button, v);
		d.tapWorld(v);
	}

	/** Runs frames until ok holds, for at most the given game time. */
	static boolean until(Device d, float seconds, BooleanSupplier ok)
	{
		// ok is checked before each frame, so no frame runs if it already holds; seconds become
		// frames through Device.FRAME_MS, rounded.
		for(int i = Math.round(seconds * 1000 / Device.FRAME_MS); i > 0 && !ok.getAsBoolean(); --i) d.frame();
		// It is checked again so that a condition met on the last frame still counts.
		return ok.getAsBoolean();
	}
}
