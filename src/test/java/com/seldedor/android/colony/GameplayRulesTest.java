/*
 * Checks the game's rules by calling its static logic directly, with no device booted and no level
 * loaded. Each test fills the shared static state in G and CLevel by hand: characters built by
 * chr, the level number, the key owners and the defense time. It then reads the results from
 * CCharController, SCharProperties, SQueenProp and CLevel. Because that state is static and shared
 * by every test, the @Before method resets it first.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.*;

import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules gameplay rests on: damage and death, prices and payment, keys, victory and defeat. */
@RunWith(RobolectricTestRunner.class)
public class GameplayRulesTest
{
	/**
	 * Gives each test the same start. No characters, user clan 1, a fresh initialised profile and
	 * the tutorial off. For level 33 a negative defense time counts as held out, so -1 here would
	 * already pass that rule. Zero keys keeps the key rules out of Victory and Defeat.
	 */
	@Before
	public void clean()
	{
		G.g_Chars.clear();
		G.g_iUserClan = 1;
		G.g_Profile = new SProfile();
		G.g_Profile.Init();
		CTutorial.bEnable = false;
		CLevel.g_fDefenseTime = -1;
		CLevel.g_iNumKeys = 0;
	}

	/**
	 * Builds a character without loading a level. The controller holds the caps, and the AI ties
	 * it to the clan. The pMyHC back-link and props taken from the caps complete it. Adding it to
	 * G.g_Chars is what lets G.GetChar, Victory and Defeat see it.
	 */
	static SHoldChar chr(int caps, int clan)
	{
		SHoldChar c = new SHoldChar();
		c.control = new CCharController(caps, 0, 100);
		c.ai = new CCharAI(null, c.control, clan);
		c.control.pMyHC = c;
		c.control.prop.Init(caps);
		G.g_Chars.add(c);
		return c;
	}

	@Test
	public void hitsTakeHitPointsPerSecondAndTheDeadDropBelowZero()
	{
		// A one-second frame, so ApplyHit takes a whole second's damage.
		ISGlobal.fdTime = 1;
		SCharProperties warrior = new SCharProperties(), defender = new SCharProperties(), globule = new SCharProperties();
		warrior.Init(CCharController.CAP_WARRIOR);
		defender.Init(CCharController.CAP_DEFENDER);
		globule.Init(CCharController.CAP_GLOBULE);
		// (attack + strength) * agility / 3 - armor: (0 + 11) * 5 / 3 - 3
		defender.ApplyHit(warrior);
		// Worked example: 11 * 5 / 3 = 18.33, less 3 armor leaves 15.33, so the defender keeps
		// 184.67 of its 200.
		assertEquals(200 - (11 * 5 / 3f - 3), defender.fHitpoint, 0.01f);
		// a blow under the armor takes nothing: (0 + 6) * 5 / 3 - 10
		SCharProperties civil = new SCharProperties();
		civil.Init(0);
		globule.ApplyHit(civil);
		assertEquals(320, globule.fHitpoint, 0.01f);
		// A hit larger than the 5 points left sets exactly -100, not a small negative remainder.
		defender.fHitpoint = 5;
		defender.ApplyHit(warrior);
		assertEquals(-100, defender.fHitpoint, 0);
	}

	@Test
	public void childrenAndUpgradesCostGoldAndEnergy()
	{
		assertEquals(20, CCharController.PriceForChar(CCharController.CAP_WARRIOR));
		assertEquals(17, CCharController.PriceForChar(CCharController.CAP_DEFENDER));
		assertEquals(25, CCharController.PriceForChar(CCharController.CAP_WARRIOR | CCharController.CAP_LONGRANGE));
		assertEquals(100, SQueenProp.ReproductionEnergy(CCharController.CAP_WARRIOR));
		assertEquals(90, SQueenProp.ReproductionEnergy(CCharController.CAP_DEFENDER));
		assertEquals(120, SQueenProp.ReproductionEnergy(CCharController.CAP_WARRIOR | CCharController.CAP_LONGRANGE | CCharController.CAP_HEALINTIME));
		// an add-on needs a warrior or a defender, which exclude each other; they count as one cap
		assertFalse(CCharController.CapsMatch(CCharController.CAP_LONGRANGE, 0));
		assertTrue(CCharController.CapsMatch(CCharController.CAP_LONGRANGE, CCharController.CAP_DEFENDER));
		assertFalse(CCharController.CapsMatch(CCharController.CAP_DEFENDER, CCharController.CAP_WARRIOR));
		assertEquals(2, CCharController.NumCaps(CCharController.CAP_WARRIOR | CCharController.CAP_LONGRANGE));
		// the queen refuses a child without the energy, or with more caps than she has; nothing is taken
		CCharController queen = chr(CCharController.CAP_QUEEN, 1).control;
		queen.queenProp.fEnergy = 99;
		// Reproduce returns 0 when 99 energy is short of the 100 a warrior needs. It returns -1
		// when the child has more caps than the queen allows. The checks after show that neither
		// refusal touches her energy or iUpgrade.
		assertEquals(0, queen.Reproduce(CCharController.CAP_WARRIOR, 0, 20));
		queen.queenProp.fEnergy = 300;
		assertEquals(-1, queen.Reproduce(CCharController.CAP_WARRIOR | CCharController.CAP_LONGRANGE, 0, 25));
		assertEquals(300, queen.queenProp.fEnergy, 0);
		assertEquals(0, queen.iUpgrade);
		// upgrade prices by level: power doubles past level 3; the queen's in gems
		int[] price = new int[1];
		// Level 1 power gives factor 1.1 for 10 gold; at level 4 the price is 416.
		assertEquals(1.1f, CCharController.GetNextUpgrade(CCharController.UT_POWER, 1, 1, price), 0.001f);
		assertEquals(10, price[0]);
		CCharController.GetNextUpgrade(CCharController.UT_POWER, 1, 4, price);
		assertEquals(2 * 4 * 4 * 13, price[0]);
		CCharController.GetNextUpgrade(CCharController.UT_Q_NUM_CAPS, 1, 1, price);
		assertEquals(50, price[0]);
		// Upgrade time grows with price: 500 gives 1.5, 5000 gives 7.
		assertEquals(1.5f, CCharController.CalcUpgradeTime(500), 0.001f);
		assertEquals(7, CCharController.CalcUpgradeTime(5000), 0);
	}

	@Test
	public void keysGoToTheNearestAndAllToOneClan()
	{
		CLevel.g_iNumKeys = 3;
		CLevel.keyOwners = new int[3];
		CLevel.keyPoses = new CVector3[] {new CVector3(0, 0, 0), new CVector3(50, 0, 0), new CVector3(0, 50, 0)};
		// (45, 3) is nearest the key at (50, 0), so index 1 goes to clan 2.
		CLevel.ActivateKey(new CVector3(45, 3, 0), 2);
		assertArrayEquals(new int[] {0, 2, 0}, CLevel.keyOwners);
		assertEquals(1, CLevel.NumActivatedKeys(2));
		// the nearest key a clan does not own yet
		assertSame(CLevel.keyPoses[2], CLevel.GetNearestKeyPos(new CVector3(40, 40, 0), 2));
		CLevel.ActivateKey(new CVector3(1, 1, 0), 2);
		assertFalse(CLevel.AllKeysActive());
		CLevel.ActivateKey(new CVector3(1, 49, 0), 2);
		assertTrue(CLevel.AllKeysActive());
		// Once clan 2 holds every key, no key position is offered to clan 1 either.
		assertNull(CLevel.GetNearestKeyPos(new CVector3(40, 40, 0), 1));
	}

	@Test
	public void victoryAndDefeatByEachLevelsRule()
	{
		SHoldChar hero = chr(CCharController.CAP_HERO | CCharController.CAP_CONTROLABLE, 1), globule = chr(CCharController.CAP_GLOBULE, 1024);
		G.g_pUserHero = hero;
		chr(CCharController.CAP_QUEEN, 1);
		SHoldChar[] queens = {chr(CCharController.CAP_QUEEN, 2), chr(CCharController.CAP_QUEEN, 4), chr(CCharController.CAP_QUEEN, 8)};
		// 11, 12: every enemy down
		CLevel.g_iLevel = 12;
		G.g_Chars.remove(globule);
		// The no-attack flag on every computer queen leaves the globule as the only enemy, so its
		// removal alone decides level 12.
		for(SHoldChar q : queens) q.control.iPretendedClan |= hero.ai.iNoAttackFlag;
		assertTrue(CLevel.Victory());
		G.g_Chars.add(globule);
		assertFalse(CLevel.Victory());
		// capture one queen (21), both (31), two of three (41), all three (42)
		int[] levels = {21, 31, 41, 42};
		int[] needed = {1, 2, 2, 3};
		for(int i = 0; i < levels.length; ++i)
		{
			CLevel.g_iLevel = levels[i];
			// Queens before the needed one belong to clan 1, the rest keep clans 2, 4, 8. Example
			// for level 41: queen 0 is clan 1, queen 1 is clan 4, so there is no victory until
			// queen 1 joins clan 1.
			for(int j = 0; j < 3; ++j) queens[j].control.iClan = j < needed[i] - 1 ? 1 : 2 << j;
			assertFalse("level " + levels[i], CLevel.Victory());
			queens[needed[i] - 1].control.iClan = 1;
			assertTrue("level " + levels[i], CLevel.Victory());
		}
		// hold out (33) while the time lasts
		CLevel.g_iLevel = 33;
		CLevel.g_fDefenseTime = 0.5f;
		assertFalse(CLevel.Victory());
		CLevel.g_fDefenseTime = -0.1f;
		assertTrue(CLevel.Victory());
		// infect every key (24), three of four (43); all keys to one computer clan lose
		CLevel.g_iNumKeys = 4;
		// Clan 1 holds three of the four keys, enough for level 43 but not for level 24.
		CLevel.keyOwners = new int[] {1, 1, 1, 2};
		CLevel.g_iLevel = 24;
		assertFalse(CLevel.Victory());
		assertEquals(0, CLevel.Defeat());
		CLevel.g_iLevel = 43;
		assertTrue(CLevel.Victory());
		CLevel.keyOwners = new int[] {2, 2, 2, 2};
		assertEquals(2, CLevel.Defeat());
		CLevel.g_iNumKeys = 0;
		// the user's queen captured loses where the level defends her (22), not elsewhere (21)
		for(SHoldChar c : G.g_Chars) if((c.control.iCaps & CCharController.CAP_QUEEN) > 0) c.control.iClan = 2;
		CLevel.g_iLevel = 21;
		assertEquals(0, CLevel.Defeat());
		CLevel.g_iLevel = 22;
		assertEquals(3, CLevel.Defeat());
		G.g_pUserHero = null;
		assertEquals(1, CLevel.Defeat());
	}

	@Test
	public void rewardsAreFullForTheNextLevelOnly()
	{
		int[] r = new int[2];
		// With iChapter 2, level 21 is the next to play and pays {50, 50}. With iChapter 3 it is a
		// replay and pays {5, 0}.
		G.g_Profile.iChapter = 2;
		CLevel.LevelWinReward(21, r);
		assertArrayEquals(new int[] {50, 50}, r);
		G.g_Profile.iChapter = 3;
		CLevel.LevelWinReward(21, r);
		assertArrayEquals(new int[] {5, 0}, r);
		CLevel.LevelWinReward(55, r);
		assertArrayEquals(new int[] {150, 150}, r);
		// The 0x40 bit of iUserActions lowers level 55's reward from {150, 150} to {50, 30}.
		G.g_Profile.iUserActions |= 0x40;
		CLevel.LevelWinReward(55, r);
		assertArrayEquals(new int[] {50, 30}, r);
	}
}
