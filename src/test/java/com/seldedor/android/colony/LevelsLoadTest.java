package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CVector3;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelsLoadTest
{
	/** Loads every level from the start screen, as the menu does, and runs check on each. */
	private static void eachLevel(IntConsumer check) throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		for(int level : new int[] {11, 12, 13, 21, 22, 23, 24, 31, 32, 33, 34, 35, 41, 42, 43, 44, 45, 51, 52, 53, 54, 55})
		{
			// Before each level it goes back to the start screen and waits three frames, as a
			// player would load it.
			UI.DoUIAction(UI.UIA_GOTO_STARTUI);
			d.frames(3);
			UI.StartEpisode(level);
			assertEquals(level, CLevel.g_iLevel);
			check.accept(level);
		}
	}

	/**
	 * Each node (queens, keys, guards, path) lies on ground a tap may send the hero to, and it and
	 * each noron can be brought on screen at the closest zoom, clear of the screen's edges.
	 */
	@Test
	public void everyLevelLoadsWithItsNodesAndKeysWhereTheCameraShowsThem() throws Exception
	{
		eachLevel(level -> {
			assertNotNull(CLevel.pBG);
			assertEquals(G.g_iUserClan, G.g_pUserHero.control.iClan);
			List<CVector3> points = new ArrayList<>();
			for(int i = 0; i < CLevel.g_SceneDG.GetNumOfNodes(); ++i)
			{
				points.add(CLevel.g_SceneDG.GetNode(i).vPosition);
				// Nodes go in first and in order, so index i in the message is node i.
				assertTrue("level " + level + " node " + i, CLevel.IsPosValid(points.get(i)));
			}
			for(int i = 0; i < CLevel.g_iNumKeys; ++i)
			{
				CMatrix m = CLevel.norons[i].mWorld;
				points.add(new CVector3(m.m[3], m.m[7], m.m[11]));
			}
			// The closest zoom covers the least ground, which is the hardest case for showing a
			// point.
			G.g_fCameraDist = G.g_fMinCamDist;
			for(CVector3 p : points)
			{
				G.vLookatPos.SetTo(p);
				// The bounds may move the look-at point, and the point must still show after that.
				G.ControlCameraBounds(G.vLookatPos);
				G.camera.SetCamera(G.vLookatPos, 0f, 0f, G.g_fCameraDist);
				// The camera is applied before Device.screen projects the point with it.
				G.camera.SetCameraToDevice();
				int[] s = Device.screen(p);
				String at = "level " + level + ": " + p.X + "," + p.Y + " shows at " + s[0] + "," + s[1];
				// The point must be 72 pixels clear of every edge.
				assertTrue(at, s[0] > 72 && s[0] < Device.WIDTH - 72 && s[1] > 72 && s[1] < Device.HEIGHT - 72);
			}
		});
	}

	/** Ground beyond the walls is refused, and they stop a straight path and the line of sight. */
	@Test
	public void groundBeyondTheWallsIsRefused() throws Exception
	{
		eachLevel(level -> {
			CVector3 p = G.g_pUserHero.control.vPosition;
			for(int[] dir : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
			{
				// 300 units from the hero in each direction must lie beyond the walls on every
				// level.
				CVector3 far = new CVector3(p.X + 300 * dir[0], p.Y + 300 * dir[1], 0);
				String at = "level " + level + ": " + far.X + "," + far.Y;
				assertFalse(at, CLevel.IsPosValid(far));
				assertFalse(at, G.g_pUserHero.ai.IsPosClear(far));
				assertFalse(at, G.g_pUserHero.ai.IsCharClear(far));
			}
		});
	}
}
