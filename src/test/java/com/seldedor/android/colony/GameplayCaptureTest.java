package com.seldedor.android.colony;

import static com.seldedor.android.colony.CCharController.*;
import static com.seldedor.android.colony.Device.tutorial;
import static com.seldedor.android.colony.GameplayHands.*;
import static org.junit.Assert.*;

import com.seldedor.android.colony.CTutorial.EState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 13: the computer clan reproduces, upgrades and captures the queen left alone: defeat; the hero captures its queen: the tutorial's last text; spell-casting defenders. */
@RunWith(RobolectricTestRunner.class)
public class GameplayCaptureTest
{
	private Device d;
	private SHoldChar queen;

	private void start() throws Exception
	{
		d = new Device(null).boot();
		d.waitSeconds(4);
		G.g_Profile.iEpisode = 3;
		// Chapter 1, episode 3 is level 13.
		startEpisode(d, 1, 3);
		closeObjectiveAndTour(d);
		queen = G.GetChar(CAP_QUEEN, G.g_iUserClan, 0);
	}

	/** The queen's child with the defender cap and this add-on, bred as the game breeds it. */
	private SHoldChar breedDefender(int addOn)
	{
		queen.control.iCaps |= addOn;
		queen.control.queenProp.SetNumCapsProperty(2);
		// Full energy and two caps let the queen pay for and carry the defender cap with the
		// add-on.
		queen.control.queenProp.fEnergy = queen.control.queenProp.fMaxEnergy;
		// The new child is found as the character added after this count.
		int n = G.g_Chars.size();
		assertEquals(1, queen.control.Reproduce(CAP_DEFENDER | addOn, 0, 0));
		assertTrue(until(d, 30, () -> G.g_Chars.size() > n));
		return G.g_Chars.get(G.g_Chars.size() - 1);
	}

	@Test
	public void theComputerCapturesTheQueenThenRestart() throws Exception
	{
		start();
		CClanAI clan = G.g_ClanAIs.get(0);
		// Kept to show the computer spends gold.
		int gold = clan.iGold;

		// the tutorial waits on its "reproduce defenders" step while the hero walks far away
		d.waitSeconds(10);
		assertFalse(CTutorial.IsDone());
		G.vLookatPos.Set(-40, 80, 0);
		d.frame();
		// Taps the ground far off, sending the hero away from the queen.
		tapGround(d, -44, 88);
		// the computer clan reproduces and upgrades with its gold, and its hero takes the queen
		assertTrue(until(d, 150, () -> Device.button(204) != null));
		d.waitSeconds(1);
		assertTrue(clan.chars.size() > 0);
		assertTrue(clan.iGold < gold);
		assertEquals(0, G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN));
		assertEquals(2, clan.queens.size());
		assertEquals(3, CLevel.Defeat());
		assertNotNull(Device.button(205));

		// restart: the level as it began
		d.tapButton(204);
		d.waitSeconds(2);
		assertEquals(13, CLevel.g_iLevel);
		assertEquals(1, G.GetNumOfChars(G.g_iUserClan, CCharController.CAP_QUEEN));
		closeObjectiveAndTour(d);
		// a computer hero left by a queen that is not its clan's (as after a capture, or beside an
		// ally's queen) finds its own queen again
		SHoldChar other = G.g_ClanAIs.get(0).hero, queen = G.GetChar(CCharController.CAP_QUEEN, G.g_iUserClan, 0);
		// Clans combine by bitwise or into one alliance.
		G.MakeAlliance(G.g_iUserClan | other.control.iClan);
		other.control.vPosition.Set(queen.control.vPosition.X + 6, queen.control.vPosition.Y, 0);
		other.ai.ChangeState(CCharAI.EAIState.AI_OPPOHERO_PREPARE, queen);
		other.control.heroProp.fTimeToChangeState = 10;
		d.waitSeconds(10);
		assertEquals(G.g_ClanAIs.get(0).queens.get(0), other.ai.pCharToFollow);
	}

	/** The hero takes the computer's queen, her guards sent away; the tutorial's last text follows, not the step's own. */
	private void captureTheOtherQueen() throws Exception
	{
		SHoldChar other = G.g_ClanAIs.get(0).queens.get(0);
		for(SHoldChar c : G.g_Chars)
			if(c.control.iClan == other.control.iClan && c != other) c.control.vPosition.Set(other.control.vPosition.X + 40, other.control.vPosition.Y, 0);
		// The hero stands 6 units from the queen, near enough to take her within the 10 seconds
		// waited.
		G.g_pUserHero.control.vPosition.Set(other.control.vPosition.X + 6, other.control.vPosition.Y, 0);
		assertTrue(until(d, 10, () -> other.control.iClan == G.g_iUserClan));
		d.waitSeconds(1);
		assertEquals(EState.TS_END3, tutorial("state"));
		assertEquals("the last text, centred", 1, tutorial("iShowText"));
	}

	@Test
	public void aQueenCapturedAtTheDefendersStepEndsTheTutorialWithItsLastText() throws Exception
	{
		start();
		d.waitSeconds(10);
		assertEquals(EState.TS_REPRODUCE_DEFENDER, tutorial("state"));
		captureTheOtherQueen();
	}

	@Test
	public void aQueenCapturedAtTheDefendersUpgradeStepEndsTheTutorialWithItsLastText() throws Exception
	{
		start();
		d.waitSeconds(10);
		// a defender bred as the tutorial asks
		selectChar(d, queen);
		d.waitSeconds(1);
		tapItem(d, CAP_DEFENDER);
		tapButton(d, UI.mReproduction);
		assertTrue(until(d, 15, () -> G.GetNumOfChars(G.g_iUserClan, CAP_DEFENDER) > 1));
		d.frame();
		assertEquals(EState.TS_UPGRADE_DEFENDER, tutorial("state"));
		captureTheOtherQueen();
	}

	/** A healer heals the hero until its mana runs low, then patrols around its queen. */
	@Test
	public void aHealingDefenderOutOfManaPatrolsAroundItsQueen() throws Exception
	{
		start();
		SHoldChar hero = G.g_pUserHero;
		hero.control.vPosition.Set(queen.control.vPosition.X + 4, queen.control.vPosition.Y, 0);
		// The hero is set to a third of its hitpoints, so healing shows as more than half.
		hero.control.prop.fHitpoint = hero.control.prop.fMaxHitpoint / 3;
		SHoldChar healer = breedDefender(CAP_HEALER);
		assertTrue(until(d, 30, () -> healer.control.prop.fMana < 15));
		assertTrue(hero.control.prop.fHitpoint > hero.control.prop.fMaxHitpoint / 2);
		d.waitSeconds(5);
		assertSame(queen, healer.ai.pCharToFollow);
	}

	/** A freeze halves the enemy's speed and agility for its time, then gives them back; it can be frozen again. */
	@Test
	public void aFreezeWearsOff() throws Exception
	{
		start();
		SHoldChar other = G.g_ClanAIs.get(0).hero;
		SHoldChar freezer = breedDefender(CAP_SLOWENEMY);
		float speed = other.control.prop.fSpeed, agility = other.control.prop.fAgility;
		other.control.vPosition.Set(freezer.control.vPosition.X + 6, freezer.control.vPosition.Y, 0);
		assertTrue(until(d, 10, () -> other.control.prop.bFreezeEnable));
		// Speed and agility change a frame after the freeze flag is set.
		d.frame();
		assertEquals(speed / 2, other.control.prop.fSpeed, 0.01f);
		assertTrue(until(d, 12, () -> !other.control.prop.bFreezeEnable));
		d.frame();
		assertEquals(speed, other.control.prop.fSpeed, 0.01f);
		assertEquals(agility, other.control.prop.fAgility, 0.01f);
		assertFalse("a freezer may freeze it again", other.control.prop.bUnderFreeze);
	}

	/** A boost doubles the fighting hero's armor for its time, then gives back the armor it had; it can be boosted again. */
	@Test
	public void aBoostWearsOff() throws Exception
	{
		start();
		SHoldChar hero = G.g_pUserHero, other = G.g_ClanAIs.get(0).hero;
		SHoldChar booster = breedDefender(CAP_BOOSTER);
		float armor = hero.control.prop.fArmor;
		hero.control.vPosition.Set(booster.control.vPosition.X + 4, booster.control.vPosition.Y, 0);
		// The enemy next to the hero keeps it fighting, which the boost needs.
		other.control.vPosition.Set(hero.control.vPosition.X + 4, hero.control.vPosition.Y, 0);
		assertTrue(until(d, 10, () -> hero.control.prop.bBoostEnable));
		d.frame();
		assertEquals(2 * armor, hero.control.prop.fArmor, 0.01f);
		assertTrue(until(d, 12, () -> !hero.control.prop.bBoostEnable));
		assertEquals(armor, hero.control.prop.fArmor, 0.01f);
		assertFalse("a booster may boost it again", hero.control.prop.bUnderBoost);
	}
}
