package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelsLoadTest
{
	@Test
	public void theMenuAndEveryLevelLoadWithTheirCharactersQueensAndKeys() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		assertEquals(1, CLevel.g_iLevel);
		assertNotNull(CLevel.pBG);
		for(int level : new int[] {11, 12, 13, 21, 22, 23, 24, 31, 32, 33, 34, 35, 41, 42, 43, 44, 45, 51, 52, 53, 54, 55})
		{
			UI.DoUIAction(UI.UIA_GOTO_STARTUI);
			d.frames(3);
			UI.StartEpisode(level);
			String at = "level " + level;
			assertEquals(at, level, CLevel.g_iLevel);
			assertNotNull(at, CLevel.pBG);
			assertEquals(at, G.g_iUserClan, G.g_pUserHero.control.iClan);
			assertEquals(at, level == 11 ? 0 : 1, G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN));
			assertEquals(at, level == 11 || level == 12 || level == 23 ? 0 : CLevel.hardnessParams.length, G.g_ClanAIs.size());
			for(CClanAI clan : G.g_ClanAIs)
			{
				assertEquals(at, 1, clan.queens.size());
				assertNotNull(at, clan.hero);
			}
			boolean keyLevel = "23 24 34 43 44 53 55".contains("" + level);
			assertEquals(at, keyLevel, CLevel.g_iNumKeys > 0);
			for(int i=0;i<CLevel.g_iNumKeys;++i)
				assertNotNull(at + " key " + i, CCharAI.GetNearestKey(CLevel.keyPoses[i]));
		}
	}
}
