/*
 * Boots a fresh profile and checks that it reaches the start UI with the main page's buttons 1, 2
 * and 3. Checks that pause then resume builds a new GL view. The game stays on the main page,
 * rebuilds the hero-level texture, and its buttons still answer.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void bootsFrameAfterFrameToTheMainPage() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		// Four seconds of frames are enough to reach PS_START_UI from a cold boot.
		assertEquals(Main.EProgramState.PS_START_UI, Main.PS);
		for(int id : new int[] {1, 2, 3}) assertNotNull("button " + id, Device.button(id));
	}

	@Test
	public void pauseAndResumeGoOnOnANewView() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		GLSurfaceView view = MainActivity.glSurfaceView;
		d.pause();
		d.resume();
		assertNotSame(view, MainActivity.glSurfaceView);
		// The new surface is a lost context: the main page stays, its hero-level texture made again.
		assertEquals(Main.EProgramState.PS_START_UI, Main.PS);
		// A single animation level on the hero-level texture shows it was built again for the new
		// surface.
		assertEquals(1, UI.suiHeroLevel.texture.GetNumOfAnimLevels());
		d.tapButton(1); d.waitSeconds(1);
		assertEquals(32, UI.g_iCurPage);
	}
}
