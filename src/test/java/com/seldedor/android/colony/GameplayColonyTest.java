/*
 * Starts a booted Device on chapter 2 or 3, episode 1, drives the game with taps from
 * GameplayHands and with frames, and checks the game's statics and the player's profile. Every
 * test calls start first, which sets the profile, queen and hero fields the other helpers use. The
 * separate saved profile is reloaded with Load to check what was written to storage, as opposed to
 * the live G.g_Profile.
 */
package com.seldedor.android.colony;

import static com.seldedor.android.colony.CCharController.*;
import static com.seldedor.android.colony.GameplayHands.*;
import static org.junit.Assert.*;

import com.google.android.gms.games.Games;
import com.seldedor.android.colony.Main.EProgramState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Level 21: the queen, units, the hero, the pause menu; level 31: a captured queen. */
@RunWith(RobolectricTestRunner.class)
public class GameplayColonyTest
{
	private Device d;
	/**
	 * saved is never handed to the game; its Load reads the stored profile, so checks on it show
	 * what was persisted.
	 */
	private SProfile p, saved = new SProfile();
	private SHoldChar queen, hero;

	/** Level 21 or 31 with 5000 gems and a level-2 hero. */
	private void start(int chapter) throws Exception
	{
		d = new Device(null).boot();
		d.waitSeconds(4);
		p = G.g_Profile;
		// These values are set after boot but before startEpisode, so the level begins with them.
		p.iGems = 5000;
		p.iHeroLevel = 2;
		p.iChapter = chapter;
		startEpisode(d, chapter, 1);
		closeObjectiveAndTour(d);
		queen = G.GetChar(CAP_QUEEN, G.g_iUserClan, 0);
		hero = G.g_pUserHero;
	}

	/** The queen's children with these caps. */
	private void reproduce(int... caps)
	{
		selectChar(d, queen);
		for(int cap : caps) tapItem(d, cap);
		tapButton(d, UI.mReproduction);
	}

	/** A warrior finished at once for gold. */
	private SHoldChar warrior()
	{
		reproduce(CAP_WARRIOR);
		// The newest character is taken from the end of g_Chars, which holds only if the finishing
		// tap adds the child at once.
		tapButton(d, UI.mReproduction);
		return G.g_Chars.get(G.g_Chars.size() - 1);
	}

	@Test
	public void theQueensAddOnIsUnlockedForGems() throws Exception
	{
		start(2);
		assertFalse(G.g_bShowPoses);
		selectChar(d, queen);
		assertEquals(1, UI.g_iCharUIMode);
		tapItem(d, CAP_LONGRANGE);
		// The first tap leaves the gems at 5000; the second pays 500, leaving 4500, and sets bit
		// 0x100 of iQCaps.
		assertEquals("the first tap asks", 5000, p.iGems);
		tapItem(d, CAP_LONGRANGE);
		assertEquals(4500, p.iGems);
		assertEquals(0x100, p.iQCaps & 0x100);
	}

	/** Upgrades cost gems and are kept in the profile; past its top level the children's power is offered no more. */
	@Test
	public void theQueensUpgradeIsSavedAndTheChildrensPowerStopsAtItsTop() throws Exception
	{
		start(2);
		selectChar(d, queen);
		tapTab(d, UI.mUpgTab);
		// The upgrade costs 50 gems, 5000 down to 4950, and the test then waits up to 3 seconds
		// for iUpgrade to return to 0.
		tapItem(d, UT_Q_NUM_CAPS);
		assertEquals(4950, p.iGems);
		assertTrue(until(d, 3, () -> queen.control.iUpgrade == 0));
		assertEquals(2, queen.control.queenProp.iNumCaps);
		assertTrue(saved.Load());
		assertEquals(2, saved.iQNumCapsLevel);
		queen.control.queenProp.iChildrenBasePowerLevel = SQueenProp.MAX_BASECHILDPOWER_LEVEL;
		// Switching to the reproduction tab and back lists the upgrades again, so the forced level
		// shows in bEnable.
		tapTab(d, UI.mReproTab);
		tapTab(d, UI.mUpgTab);
		SHoldUIItem top = null;
		// The last matching item is kept; if none matches, top stays null and the assert throws.
		for(SHoldUIItem item : UI.UIItems) if(item.iCap == UT_Q_CHILD_POWER) top = item;
		assertFalse(top.bEnable);
	}

	/** Gold and energy are paid, then the child is finished now for gold. */
	@Test
	public void aLongRangeWarriorIsReproducedAndFinishedForGold() throws Exception
	{
		start(2);
		queen.control.iCaps |= CAP_LONGRANGE;	// the add-on and a second cap, as bought
		queen.control.queenProp.SetNumCapsProperty(2);
		reproduce(CAP_WARRIOR, CAP_LONGRANGE);
		// Gold goes from 200 down by 25, and energy from 300 down by 110 within 1.
		assertEquals(200 - 25, G.g_iGold);
		assertEquals(300 - 110, queen.control.queenProp.fEnergy, 1);
		assertEquals(ECharState.CS_BORE, queen.control.state);
		int finish = SQueenProp.FinishReproPrice(queen);
		tapButton(d, UI.mReproduction);
		// The finish price is read before the tap; the gold spent is compared with it to within
		// 10.
		assertEquals(finish, 175 - G.g_iGold, 10);
		assertEquals(0x108, G.g_Chars.get(G.g_Chars.size() - 1).control.iCaps);
	}

	@Test
	public void aDefenderIsBornAtNineTenthsOfTheReproductionTime() throws Exception
	{
		start(2);
		int n = G.GetNumOfChars(G.g_iUserClan, CAP_DEFENDER) + 1;
		// n is the defender count expected once one more is born.
		BooleanSupplier born = () -> G.GetNumOfChars(G.g_iUserClan, CAP_DEFENDER) == n;
		reproduce(CAP_DEFENDER);
		float repro = queen.control.queenProp.fReproTime;
		// Together the two waits place the birth between 85% and 95% of fReproTime; with a
		// 10-second time, not by 8.5 seconds but by 9.5.
		assertFalse(until(d, 0.85f * repro, born));
		assertTrue(until(d, 0.1f * repro, born));
	}

	@Test
	public void aUnitsUpgradeCostsLevelGold() throws Exception
	{
		start(2);
		SHoldChar warrior = warrior();
		// Gold is read after the warrior is finished, so the 10 measured is the upgrade alone.
		int gold = G.g_iGold;
		selectChar(d, warrior);
		assertEquals(2, UI.g_iCharUIMode);
		tapItem(d, UT_POWER);
		assertEquals(gold - 10, G.g_iGold);
		assertTrue(until(d, 2, () -> warrior.control.prop.iPowerLevel == 2));
	}

	/** Asked, then bought for gems, saved, its achievement unlocked; the info rows buy nothing and say nothing. */
	@Test
	public void theHerosLevelIsBoughtForGems() throws Exception
	{
		start(2);
		selectChar(d, hero);
		assertEquals(4, UI.g_iCharUIMode);
		tapItem(d, 0);
		for(int i = 0; i < UI.g_iNumMessages; ++i) assertNotEquals(d.activity.getString(R.string.msg_more_gems1), UI.g_Messages[i].sMessage);
		// The price covers the experience still missing to reach level 2, at level 2, and is read
		// before buying changes it.
		int price = SHeroProp.PriceForNextLevel(SHeroProp.ExpForLevel(2) - hero.control.heroProp.fExperience, 2);
		tapItem(d, 1);
		tapItem(d, 2);
		assertEquals(5000 - price, p.iGems);
		assertEquals(3, hero.control.prop.iPowerLevel);
		assertTrue(saved.Load());
		assertEquals(3, saved.iHeroLevel);
		assertTrue(Games.Achievements.unlockedIds().contains(d.activity.getString(R.string.achievement_aspiring_hero)));
	}

	@Test
	public void theHerosAbilitiesAreBought() throws Exception
	{
		start(2);
		hero.control.prop.iPowerLevel = 3;	// a point for each ability; no level-up, whose achievement another test awaits
		selectChar(d, hero);
		tapTab(d, UI.mAblTab);
		assertEquals(8, UI.g_iCharUIMode);
		tapItem(d, 1);
		assertEquals(2, hero.control.heroProp.iInvulnerabilityLevel);
		tapItem(d, 2);
		assertEquals(1, hero.control.heroProp.iBoostArmorLevel);
		// A frame has to pass before the boost shows in fAddArmor.
		d.frame();
		assertEquals(1, hero.control.prop.fAddArmor, 0.01f);
	}

	@Test
	public void aComputerHerosLevelUpLeavesThePlayersProfileAndAchievementsAlone() throws Exception
	{
		start(2);
		SHoldChar other = G.g_ClanAIs.get(0).hero;
		// Two level-ups take the computer hero from 2 to 4, while the profile's hero level stays
		// at 2.
		other.control.heroProp.LevelUp(other, 0);
		other.control.heroProp.LevelUp(other, 0);
		assertEquals(4, other.control.prop.iPowerLevel);
		assertEquals(2, p.iHeroLevel);
		assertFalse(Games.Achievements.unlockedIds().contains(d.activity.getString(R.string.achievement_powerful_hero)));
	}

	/** The pause button: sound, music, resume; Back opens it too: restart, then quit. */
	@Test
	public void thePauseMenuSetsSoundAndMusicResumesRestartsAndQuits() throws Exception
	{
		start(2);
		SHoldChar warrior = warrior();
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
		// After a restart the objective menu shows again, so it is closed before Back opens the
		// pause menu to quit.
		d.tapButton(207);
		d.waitSeconds(1);
		d.back();
		d.waitSeconds(1);
		d.tapButton(205);
		d.waitSeconds(2);
		assertEquals(EProgramState.PS_START_UI, Main.PS);
	}

	/** Level 31: the hero captures a queen, whose upgrade leaves the player's queen in the profile alone. */
	@Test
	public void aCapturedQueensUpgradeLeavesThePlayersQueenInTheProfile() throws Exception
	{
		start(3);
		SHoldChar captured = G.g_ClanAIs.get(0).queens.get(0);
		for(SHoldChar c : G.g_Chars)
			if(c.control.iClan == captured.control.iClan && c != captured) c.control.vPosition.SetTo(hero.control.vPosition);
		hero.control.vPosition.Set(captured.control.vPosition.X + 6, captured.control.vPosition.Y, 0);
		assertTrue(until(d, 10, () -> captured.control.iClan == G.g_iUserClan));
		// Gems and caps are read after the capture and before the upgrade, so the checks measure
		// the upgrade alone.
		int gems = p.iGems, caps = p.iQCaps;
		// The look-at point is moved onto the captured queen so she is on screen to be selected.
		G.vLookatPos.SetTo(captured.control.vPosition);
		selectChar(d, captured);
		d.waitSeconds(1);
		tapTab(d, UI.mUpgTab);
		tapItem(d, UT_Q_REPRO_TIME);
		assertTrue(until(d, 3, () -> captured.control.iUpgrade == 0));
		assertTrue(saved.Load());
		// The upgrade costs 50 gems and sets the repro-time level to 1, while the stored iQCaps
		// stays as it was.
		assertEquals(gems - 50, saved.iGems);
		assertEquals(caps, saved.iQCaps);
		assertEquals(1, saved.iQReproTimeLevel);
	}
}
