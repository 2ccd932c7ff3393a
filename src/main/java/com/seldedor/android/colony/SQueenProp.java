/*
 * Holds a queen's energy economy and upgrade levels: Control builds up energy each tick at the
 * production rate up to a maximum, and reproducing a child costs energy according to the child's
 * caps. The static helpers turn a level into a value by applying CCharController.GetNextUpgrade
 * once per level above 1, starting from the INITIAL_* value. The Set*Property methods store a
 * level together with its value, and SetProps applies a fixed set of levels for each game level.
 * GetRecommendedUpgrade picks the next upgrade from the levels stored in G.g_Profile.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.ISGlobal;

public class SQueenProp
{
	final static public float INITIAL_ENERGY = 300.0f;
	final static public float INITIAL_EPR = 1.0f;
	final static public float INITIAL_REPRO_TIME = 10.1f;
	final static public float INITIAL_CHILD_CAPS = 1.0f;
	
	/**
	 * Bit values 1 through 0x40; Q_BODY_START and Q_BODY_END equal the first and last of them.
	 */
	final static public int Q_BODY_START = 1;
	final static public int Q_BODY_END = 64;
	
	final static public int Q_BODY1 = 1;
	final static public int Q_BODY2 = 2;
	final static public int Q_BODY3 = 4;
	final static public int Q_BODY4 = 8;
	final static public int Q_BODY5 = 0x10;
	final static public int Q_BODY6 = 0x20;
	final static public int Q_BODY7 = 0x40;
	
	/**
	 * Energy costs added by ReproductionEnergy: ENG_CREATECHAR for every child, plus one amount
	 * for each matching cap.
	 */
	final static public int ENG_WARRIOR = 50;
	final static public int ENG_BOOSTER = 40;
	final static public int ENG_HEROHUNTER = 20;
	final static public int ENG_HEALER = 30;
	final static public int ENG_HEALINTIME = 10;
	final static public int ENG_DEFENDER = 40;
	final static public int ENG_CONTROLABLE = 20;
	final static public int ENG_SLOWENEMY = 40;
	final static public int ENG_LONGRANGE = 10;
	final static public int ENG_MAGICIANHUNTER= 10;
	final static public int ENG_GOLD = 150;
	final static public int ENG_CREATECHAR = 50;
	
	//***** VARIABLES	
	public int iChildSkin;
	public float fEnergy;
	public float fMaxEnergy;
	public float fEngProRate;
	public float fReproTime;
	public int iNumCaps;
	
	/**
	 * Upgrade levels start at 1, and level 1 means the INITIAL_* value with no upgrade applied.
	 */
	public int iChildrenBasePowerLevel;
	public int iNumCapsLevel;
	public int iMaxEnergyLevel;
	public int iEngProRateLevel;
	public int iReproTimeLevel;
	
	//***** CONSTANTS
	final static public int MAX_NUMCAPS_LEVEL = 4;
	final static public int MAX_EPR_LEVEL = 9;
	final static public int MAX_REPROTIME_LEVEL = 7;
	public final static int MAX_BASECHILDPOWER_LEVEL = 6;
	
	//***** FUNCTIONS
	
	public SQueenProp()
	{
		fMaxEnergy = INITIAL_ENERGY;
		fEnergy = fMaxEnergy;
		fEngProRate = INITIAL_EPR;
		fReproTime = INITIAL_REPRO_TIME;
		// These equal what the level helpers return for level 1, matching the level fields set
		// below.
		iNumCaps = (int)INITIAL_CHILD_CAPS;

		iChildrenBasePowerLevel = 1;
		iNumCapsLevel = 1;
		iMaxEnergyLevel = 1;
		iEngProRateLevel = 1;
		iReproTimeLevel = 1;
	}
	
	//Energy needed to reproduce a child with the given caps
	public static int ReproductionEnergy(int iCaps)
	{
		// Warrior and defender are exclusive in the cost: with both bits set, only ENG_WARRIOR
		// counts. For example, warrior, heal-in-time and gold give 50 + 50 + 10 + 150 = 260; bits
		// not tested here add nothing.
		int iRet = ENG_CREATECHAR;
		if ((iCaps & CCharController.CAP_WARRIOR) > 0) iRet += ENG_WARRIOR;
		else if ((iCaps & CCharController.CAP_DEFENDER) > 0) iRet += ENG_DEFENDER;
		if ((iCaps & CCharController.CAP_HEALINTIME) > 0) iRet += ENG_HEALINTIME;
		if ((iCaps & CCharController.CAP_CONTROLABLE) > 0) iRet += ENG_CONTROLABLE;
		if ((iCaps & CCharController.CAP_LONGRANGE) > 0) iRet += ENG_LONGRANGE;
		if ((iCaps & CCharController.CAP_GOLD) > 0) iRet += ENG_GOLD;
		if ((iCaps & CCharController.CAP_HEALER) > 0) iRet += ENG_HEALER;
		if ((iCaps & CCharController.CAP_BOOSTER) > 0) iRet += ENG_BOOSTER;
		if ((iCaps & CCharController.CAP_SLOWENEMY) > 0) iRet += ENG_SLOWENEMY;
		if ((iCaps & CCharController.CAP_HEROHUNTER) > 0) iRet += ENG_HEROHUNTER;
		if ((iCaps & CCharController.CAP_MAGICIANHUNTER) > 0) iRet += ENG_MAGICIANHUNTER;
		return iRet;
	}
	
	//Price to finish the reproduction right away
	public static int FinishReproPrice(SHoldChar hc)
	{
		float fTime = hc.control.GetRemainedReproTime();
		// Charges ten per started unit of remaining time: 3.4 gives 10 * (int)4.4 = 40, and 0
		// still costs 10.
		return 10 * ((int)(fTime + 1));
	}
	
	/**
	 * Levels of 1 or below return INITIAL_REPRO_TIME, while level 3 applies two upgrade steps, at
	 * current levels 1 and 2. The one-element array is passed to each step and not read
	 * afterwards. The next three helpers follow the same pattern for their own property.
	 */
	public static float ReproTime(int iLevel)
	{
		float fVal = INITIAL_REPRO_TIME;
		int iCurLevel = 1;
		int [] iGold = new int [1];
		for (int i = 1; i < iLevel; i++)
		{
			fVal = CCharController.GetNextUpgrade(CCharController.UT_Q_REPRO_TIME, fVal, iCurLevel, iGold);
			iCurLevel++;
		}
		return fVal;
	}
	
	public static float EnergyProductionRate(int iLevel)
	{
		float fVal = INITIAL_EPR;
		int iCurLevel = 1;
		int [] iGold = new int [1];
		for (int i = 1; i < iLevel; i++)
		{
			fVal = CCharController.GetNextUpgrade(CCharController.UT_Q_EPR, fVal, iCurLevel, iGold);
			iCurLevel++;
		}
		return fVal;
	}

	public static float MaxEnergy(int iLevel)
	{
		float fVal = INITIAL_ENERGY;
		int iCurLevel = 1;
		int [] iGold = new int [1];
		for (int i = 1; i < iLevel; i++)
		{
			fVal = CCharController.GetNextUpgrade(CCharController.UT_Q_MAX_ENERGY, fVal, iCurLevel, iGold);
			iCurLevel++;
		}
		return fVal;
	}

	public static float NumChildCaps(int iLevel)
	{
		float fVal = INITIAL_CHILD_CAPS;
		int iCurLevel = 1;
		int [] iGold = new int [1];
		for (int i = 1; i < iLevel; i++)
		{
			fVal = CCharController.GetNextUpgrade(CCharController.UT_Q_NUM_CAPS, fVal, iCurLevel, iGold);
			iCurLevel++;
		}
		return fVal;
	}
	
	/**
	 * Returns the first rule that matches: caps lagging behind reproduction time, child power
	 * lagging two or more levels behind reproduction time, then max energy, reproduction time and
	 * energy rate, lowest level first; it returns -1 when none fits. For example, with all levels
	 * at 1 the first two rules fail and UT_Q_MAX_ENERGY is returned.
	 */
	public static int GetRecommendedUpgrade()
	{		
		if (
				((G.g_Profile.iQReproTimeLevel > 1) && (G.g_Profile.iQNumCapsLevel == 1)) || 
				((G.g_Profile.iQReproTimeLevel > 3) && (G.g_Profile.iQNumCapsLevel < 3))
			) 
			return CCharController.UT_Q_NUM_CAPS;
		// For example, reproduction level 4 with child power 2 gives 2 < 3, so child power is
		// recommended.
		if (G.g_Profile.iQChildrenBasePowerLevel < G.g_Profile.iQReproTimeLevel - 1)
			return CCharController.UT_Q_CHILD_POWER;
		
		if ((G.g_Profile.iQMaxEnergyLevel <= G.g_Profile.iQEngProRateLevel) && 
			(G.g_Profile.iQMaxEnergyLevel <= G.g_Profile.iQReproTimeLevel))
			return CCharController.UT_Q_MAX_ENERGY;
		if ((G.g_Profile.iQReproTimeLevel <= G.g_Profile.iQEngProRateLevel) &&
			(G.g_Profile.iQReproTimeLevel < MAX_REPROTIME_LEVEL))
			return CCharController.UT_Q_REPRO_TIME;
		if (G.g_Profile.iQEngProRateLevel < MAX_EPR_LEVEL) return CCharController.UT_Q_EPR;
		// The last caps step is offered only from level 3, and only once the energy rate has
		// reached MAX_EPR_LEVEL.
		if (G.g_Profile.iQNumCapsLevel == 3) return CCharController.UT_Q_NUM_CAPS;
		
		return -1;	//No recommended item for upgrade
	}
	
	//Set all properties according to the level
	//Returns integer caps
	public int SetProps(int iLevel)
	{
		// Every level starts from queen, warrior and defender caps; level 1, and any level outside
		// 2 to 11, adds nothing and changes no property. Only the listed properties are set, so
		// the others keep the values the object already had, and each SetMaxEnergyProperty call
		// also refills energy. Level 11 matches level 7 except that it lacks CAP_GOLD.
		int iCap = CCharController.CAP_QUEEN | CCharController.CAP_WARRIOR | CCharController.CAP_DEFENDER;
		switch (iLevel)
		{
		case 2:
			SetMaxEnergyProperty(2);
			iCap |= CCharController.CAP_HEALINTIME;
			break;
		case 11:
			SetNumCapsProperty(4);
			SetMaxEnergyProperty(5);
			SetEPRProperty(4);
			SetReproTimeProperty(4);
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE;
			iChildrenBasePowerLevel = 2;
			break;
		case 3:
			SetNumCapsProperty(2);
			SetMaxEnergyProperty(2);
			SetEPRProperty(2);
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE;
			break;
		case 4:
			SetNumCapsProperty(2);
			SetMaxEnergyProperty(3);
			SetEPRProperty(2);
			SetReproTimeProperty(2);
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE;
			break;
		case 5:
			SetNumCapsProperty(3);
			SetMaxEnergyProperty(4);
			SetEPRProperty(3);
			SetReproTimeProperty(3);
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE | CCharController.CAP_GOLD;
			break;
		case 6:
			SetNumCapsProperty(3);
			SetMaxEnergyProperty(4);
			SetEPRProperty(3);
			SetReproTimeProperty(3);
			iChildrenBasePowerLevel = 2;
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE | CCharController.CAP_GOLD;
			break;
		case 7:
			SetNumCapsProperty(4);
			SetMaxEnergyProperty(5);
			SetEPRProperty(4);
			SetReproTimeProperty(4);
			iChildrenBasePowerLevel = 2;
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE | CCharController.CAP_GOLD;
			break;
		case 8:
			SetNumCapsProperty(4);
			SetMaxEnergyProperty(6);
			SetEPRProperty(4);
			SetReproTimeProperty(5);
			iChildrenBasePowerLevel = 3;
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE | CCharController.CAP_GOLD;
			break;
		case 9:
			SetNumCapsProperty(4);
			SetMaxEnergyProperty(7);
			SetEPRProperty(5);
			SetReproTimeProperty(6);
			iChildrenBasePowerLevel = 4;
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE | CCharController.CAP_GOLD;
			break;
		case 10:
			SetNumCapsProperty(5);
			SetMaxEnergyProperty(8);
			SetEPRProperty(6);
			SetReproTimeProperty(7);
			iChildrenBasePowerLevel = 5;
			iCap |= CCharController.CAP_HEALINTIME | CCharController.CAP_LONGRANGE | CCharController.CAP_GOLD;
			break;
		}
		return iCap;
	}
	
	//Production of Energy... Call on every Tick
	public void Control()
	{
		// Adds rate times the frame time, then clamps: a rate of 1 and a step of 0.5 add 0.5, and
		// energy already at the maximum stays there.
		fEnergy += fEngProRate * ISGlobal.fdTime;
		if (fEnergy > fMaxEnergy) fEnergy = fMaxEnergy;
	}
	
	public void SetNumCapsProperty(int iLevel)
	{
		// The float cap count is truncated to an int.
		iNumCaps = (int) NumChildCaps(iLevel);
		iNumCapsLevel = iLevel;
	}

	public void SetMaxEnergyProperty(int iLevel)
	{
		// Raising the maximum also refills energy to the new maximum.
		fEnergy = fMaxEnergy = MaxEnergy(iLevel);
		iMaxEnergyLevel = iLevel;
	}
	
	public void SetEPRProperty(int iLevel)
	{
		iEngProRateLevel = iLevel;
		fEngProRate = EnergyProductionRate(iLevel);
	}
	
	public void SetReproTimeProperty(int iLevel)
	{
		iReproTimeLevel = iLevel;
		fReproTime = ReproTime(iLevel);
	}

}
