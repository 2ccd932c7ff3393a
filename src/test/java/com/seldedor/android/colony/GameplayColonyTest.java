package com.seldedor.android.colony;

import static com.seldedor.android.colony.GameplayHands.*;
import static org.junit.Assert.*;

import com.google.android.gms.games.Games;
import com.seldedor.android.colony.Main.EProgramState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 21: reproducing at the queen, upgrades, the hero's level and abilities, the pause menu; level 31: a captured queen. */
@RunWith(RobolectricTestRunner.class)
public class GameplayColonyTest
{
	@Test
	public void queenUnitsAndHeroAreBoughtAndThePauseMenuWorks() throws Exception
	{
		Device d = new Device(null).boot();
		d.waitSeconds(4);
		SProfile p = G.g_Profile;
		p.iChapter = 2;
		p.iGems = 5000;
		p.iHeroLevel = 2;
		startEpisode(d, 2, 1);
		closeObjectiveAndTour(d);
		assertFalse(G.g_bShowPoses);
		SHoldChar queen = G.GetChar(CCharController.CAP_QUEEN, G.g_iUserClan, 0), hero = G.g_pUserHero;

		// unlock the long-range add-on for gems: the first tap asks, the second buys
		selectChar(d, queen);
		assertEquals(1, UI.g_iCharUIMode);
		tapItem(d, 256);
		tapItem(d, 256);
		assertEquals(4500, p.iGems);
		assertEquals(0x100, p.iQCaps & 0x100);
		// the queen's upgrades cost gems and are kept in the profile; past its top level the
		// children's power is offered no more
		tapTab(d, UI.mUpgTab);
		tapItem(d, CCharController.UT_Q_NUM_CAPS);
		assertEquals(4450, p.iGems);
		assertTrue(until(d, 3, () -> queen.control.iUpgrade == 0));
		assertEquals(2, queen.control.queenProp.iNumCaps);
		SProfile saved = new SProfile();
		assertTrue(saved.Load());
		assertEquals(2, saved.iQNumCapsLevel);
		queen.control.queenProp.iChildrenBasePowerLevel = SQueenProp.MAX_BASECHILDPOWER_LEVEL;
		tapTab(d, UI.mReproTab);
		tapTab(d, UI.mUpgTab);
		SHoldUIItem top = null;
		for(SHoldUIItem item : UI.UIItems) if(item.iCap == CCharController.UT_Q_CHILD_POWER) top = item;
		assertFalse(top.bEnable);
		queen.control.queenProp.iChildrenBasePowerLevel = 1;

		// a warrior with long range: gold and energy paid, then finished now for gold
		tapTab(d, UI.mReproTab);
		tapItem(d, 8);
		tapItem(d, 256);
		tapButton(d, UI.mReproduction);
		assertEquals(200 - 25, G.g_iGold);
		assertEquals(300 - 110, queen.control.queenProp.fEnergy, 1);
		assertEquals(CCharController.ECharState.CS_BORE, queen.control.state);
		int finish = SQueenProp.FinishReproPrice(queen);
		tapButton(d, UI.mReproduction);
		assertEquals(finish, 175 - G.g_iGold, 10);
		SHoldChar warrior = G.g_Chars.get(G.g_Chars.size() - 1);
		assertEquals(0x108, warrior.control.iCaps);
		// a defender is born at 0.9 of the queen's reproduction time
		tapItem(d, CCharController.CAP_DEFENDER);
		tapButton(d, UI.mReproduction);
		float repro = queen.control.queenProp.fReproTime;
		assertFalse(until(d, 0.85f * repro, () -> G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_DEFENDER) == 2));
		assertTrue(until(d, 0.1f * repro, () -> G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_DEFENDER) == 2));

		// a unit's upgrade costs level gold
		int gold = G.g_iGold;
		selectChar(d, warrior);
		assertEquals(2, UI.g_iCharUIMode);
		tapItem(d, CCharController.UT_POWER);
		assertEquals(gold - 10, G.g_iGold);
		assertTrue(until(d, 2, () -> warrior.control.prop.iPowerLevel == 2));

		// the hero's level for gems (asked, then bought), saved, its achievement unlocked; its info
		// rows buy nothing and say nothing; then its abilities
		selectChar(d, hero);
		assertEquals(4, UI.g_iCharUIMode);
		tapItem(d, 0);
		for(int i = 0; i < UI.g_iNumMessages; ++i) assertNotEquals(d.activity.getString(R.string.msg_more_gems1), UI.g_Messages[i].sMessage);
		int price = SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(2) - hero.control.heroProp.fExperience, 2);
		tapItem(d, 1);
		tapItem(d, 2);
		assertEquals(4450 - price, p.iGems);
		assertEquals(3, hero.control.prop.iPowerLevel);
		assertTrue(saved.Load());
		assertEquals(3, saved.iHeroLevel);
		assertTrue(Games.Achievements.unlockedIds().contains(d.activity.getString(R.string.achievement_aspiring_hero)));
		tapTab(d, UI.mAblTab);
		assertEquals(8, UI.g_iCharUIMode);
		tapItem(d, 1);
		assertEquals(2, hero.control.heroProp.iInvulnerabilityLevel);
		tapItem(d, 2);
		assertEquals(1, hero.control.heroProp.iBoostArmorLevel);
		d.frame();
		assertEquals(1, hero.control.prop.fAddArmor, 0.01f);
		// a computer hero's level-up leaves the player's profile and achievements alone
		SHoldChar other = G.g_ClanAIs.get(0).hero;
		other.control.heroProp.LevelUp(other, 0);
		other.control.heroProp.LevelUp(other, 0);
		assertEquals(4, other.control.prop.iPowerLevel);
		assertTrue(saved.Load());
		assertEquals(3, saved.iHeroLevel);
		assertEquals(3, p.iHeroLevel);
		assertFalse(Games.Achievements.unlockedIds().contains(d.activity.getString(R.string.achievement_powerful_hero)));

		// the pause button: sound, music, resume; Back opens it too: restart, then quit
		d.tapButton(1000);
		d.waitSeconds(1);
		assertEquals(EProgramState.PS_PAUSE_MENU, Main.PS);
		d.tapButton(220);
		assertFalse(CSP.bPlaySound);
		d.tapButton(221);
		assertFalse(CSP.bPlayMusic);
		d.tapButton(207);
		d.waitSeconds(1);
		assertEquals(EProgramState.PS_GAMEPLAY, Main.PS);
		assertNotNull(Device.button(1000));
		d.back();
		d.waitSeconds(1);
		d.tapButton(204);
		d.waitSeconds(2);
		assertEquals(21, CLevel.g_iLevel);
		assertNotNull("objective menu again", Device.button(207));
		assertEquals(p.iInitialGold, G.g_iGold);
		assertFalse(G.g_Chars.contains(warrior));
		d.tapButton(207);
		d.waitSeconds(1);
		d.back();
		d.waitSeconds(1);
		d.tapButton(205);
		d.waitSeconds(2);
		assertEquals(EProgramState.PS_START_UI, Main.PS);

		// level 31: the hero captures a queen, whose upgrade leaves the player's queen in the
		// profile alone
		p.iChapter = 3;
		startEpisode(d, 3, 1);
		closeObjectiveAndTour(d);
		SHoldChar captured = G.g_ClanAIs.get(0).queens.get(0);
		for(SHoldChar c : G.g_Chars)
			if(c.control.iClan == captured.control.iClan && c != captured) c.control.vPosition.SetTo(G.g_pUserHero.control.vPosition);
		G.g_pUserHero.control.vPosition.Set(captured.control.vPosition.X + 6, captured.control.vPosition.Y, 0);
		assertTrue(until(d, 10, () -> captured.control.iClan == G.g_iUserClan));
		int gems = p.iGems, caps = p.iQCaps;
		G.vLookatPos.SetTo(captured.control.vPosition);
		selectChar(d, captured);
		d.waitSeconds(1);
		tapTab(d, UI.mUpgTab);
		tapItem(d, CCharController.UT_Q_REPRO_TIME);
		assertTrue(until(d, 3, () -> captured.control.iUpgrade == 0));
		assertTrue(saved.Load());
		assertEquals(gems - 50, saved.iGems);
		assertEquals(caps, saved.iQCaps);
		assertEquals(1, saved.iQReproTimeLevel);
	}
}
