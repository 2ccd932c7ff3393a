/*
 * Runs a computer-controlled clan, spending its gold on new characters and upgrades and giving its
 * hero orders once nothing is left to buy. Control is the entry point. On each check interval it
 * asks each idle queen to reproduce; if no queen acts or is busy, Upgrade buys one upgrade, and
 * only when that finds nothing does the hero get an order. The hero, queens and chars lists are
 * filled by other game code and emptied through RemoveChar. Init must run before Control, since it
 * sets the interval and every target ratio.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;

import java.util.ArrayList;

public class CClanAI 
{
	public enum EAIType
	{
		AIT_LOGICAL,
		AIT_OFFENSIVE,
		AIT_DEFENSIVE,
		AIT_LOGICAL_AGGRESSOR,
		AIT_OFFENSIVE_AGGRESSOR,
		AIT_LOGICAL_DEFENDERS_FIRST
	};
	
	/**
	 * Picks an AI type from a random number between 1 and 6; any value outside 2 to 6 falls to
	 * AIT_LOGICAL.
	 */
	public static EAIType RandomAIType()
	{
		EAIType ret;
		
		switch(G.RandomNumber(1, 6)) {
		case 2: ret = EAIType.AIT_OFFENSIVE;break;
		case 3: ret = EAIType.AIT_DEFENSIVE;break;
		case 4: ret = EAIType.AIT_LOGICAL_AGGRESSOR;break;
		case 5: ret = EAIType.AIT_OFFENSIVE_AGGRESSOR;break;
		case 6: ret = EAIType.AIT_LOGICAL_DEFENDERS_FIRST;break;
		default: ret = EAIType.AIT_LOGICAL;
		}
		return ret;
	}
	
	
	/**
	 * Gold pool that Reproduce and Upgrade spend from; nothing here adds to it after construction.
	 */
	public int iGold;
	public int iClan;
	public int iHSkin; //Hero
	public int iHCrown;
	public int iHArmor;
	public SHoldChar hero;
	public ArrayList<SHoldChar> queens;
	public ArrayList<SHoldChar> chars;
	
	/**
	 * Seconds of game time between two decision passes in Control; Init sets it to 1.
	 */
	public float fCheckInterval;
	/**
	 * Starts at -5, so with the interval of 1 set by Init the first pass needs 6 time units of
	 * accumulated fdTime.
	 */
	private float fCheckTime;
	
	public EAIType AIType;
	
	private boolean bDefendQueen;
	private boolean bHeroStubborn;
	private boolean bWarriorsFirst;
	private boolean bAggressor;
	private int iMoreCaps; //Extra caps added to each created char
	private float fHeroFightRatio;
	private float fMinWarrior; /* Target shares of each character kind among all characters */
	private float fMaxWarrior;
	private float fWarriorShooter;
	private float fWarriorShooterBoost;
	private float fWarriorShooterMagic;
	private float fHealer;
	private float fGoldGenerator;
	private float fDefender;
	private float fDefenderShooter;
	private float fDefenderBooster;
	private float fDefenderHealer;
	
	private int iMaxHPSUpg; /* Maximum HPS upgrade level */
	
	public CClanAI(int clan, int iInitialGold)
	{
		iGold = iInitialGold;
		iClan = clan;
		iHSkin = 1;
		iHCrown = SHeroProp.HERO_CROWN1;
		iHArmor = 0;
		hero = null;
		queens = new ArrayList<SHoldChar>();
		chars = new ArrayList<SHoldChar>();
		// The negative start delays the first decision pass for a while after the clan is created.
		fCheckTime = -5.0f;
	}
	
		/**
		 * Sets the interval and the personality of the AI: which army to grow first, whether
		 * queens are defended, and the target share of each character kind.
		 */
		public void Init(EAIType AT)
	{
		AIType = AT;
		fCheckInterval = 1.0f;
		
		// The default label sits among the logical cases, so any other value gets the logical
		// settings.
		switch(AIType) {
		case AIT_OFFENSIVE: 
		case AIT_OFFENSIVE_AGGRESSOR:
			bDefendQueen = false;
			bHeroStubborn = true;
			bWarriorsFirst = true;
			if(AIType == EAIType.AIT_OFFENSIVE_AGGRESSOR)
				bAggressor = true;
			else
				bAggressor = false;
			// Offensive types spend nothing on gold generators or defenders, so Reproduction only
			// builds warriors and healers for them.
			iMoreCaps = 16512; //Caps for each created char
			fHeroFightRatio = 1.3f;
			fMinWarrior = 0.5f;
			fMaxWarrior = 0.6f;
			fWarriorShooter = 1.0f/4.0f;
			fWarriorShooterBoost = 1.0f/10.0f;
			fWarriorShooterMagic = 1.0f / 10.0f;
			fHealer = 1.0f/20.0f;
			fGoldGenerator = 0.0f;
			fDefender = 0.0f;
			fDefenderShooter = 0.0f;
			fDefenderBooster = 0.0f;
			fDefenderHealer = 0.0f;
			iMaxHPSUpg = 3;
			break;	
		case AIT_LOGICAL:
		default:
		case AIT_LOGICAL_AGGRESSOR:
		case AIT_LOGICAL_DEFENDERS_FIRST:
			bDefendQueen = true;
			bHeroStubborn = false;
			if(AIType == EAIType.AIT_LOGICAL_DEFENDERS_FIRST)
				bWarriorsFirst = false;
			else
				bWarriorsFirst = true;
			if(AIType == EAIType.AIT_LOGICAL_AGGRESSOR)
				bAggressor = true;
			else
				bAggressor = false;
			iMoreCaps = 0;
			fHeroFightRatio = 1.1f;
			fMinWarrior = 0.2f;
			fMaxWarrior = 0.3f;
			fWarriorShooter = 0.15f;
			fWarriorShooterBoost = 0.05f;
			fWarriorShooterMagic = 0.05f;
			fHealer = 0.05f;
			fGoldGenerator = 0.1f;
			fDefender = 0.2f;
			fDefenderShooter = 0.15f;
			fDefenderBooster = 0.0f;
			fDefenderHealer = 0.05f;
			iMaxHPSUpg = 1;
			break;
		case AIT_DEFENSIVE:
			bDefendQueen = true;
			bHeroStubborn = false;
			bWarriorsFirst = false;
			bAggressor = false;
			iMoreCaps = 128;
			fHeroFightRatio = 0.9f;
			fMinWarrior = 0.2f;
			fMaxWarrior = 0.3f;
			fWarriorShooter = 0.1f;
			fWarriorShooterBoost = 0.05f;
			fWarriorShooterMagic = 0.0f;
			fHealer = 0.0f;
			fGoldGenerator = 0.05f;
			fDefender = 0.3f;
			fDefenderShooter = 0.2f;
			fDefenderBooster = 0.1f;
			fDefenderHealer = 0.0f;
			iMaxHPSUpg = 3;
			break;	
		}
	}

	/**
	 * Called repeatedly; fdTime is added each call and a pass runs once the total passes the
	 * interval.
	 */
	public void Control()
	{
	  if(G.g_bShowPoses)
	    return;
		
		int num = queens.size();
		
		fCheckTime += ISGlobal.fdTime;
		// While hero is null time keeps piling up, so once a hero exists passes run on consecutive
		// calls until the surplus falls below one interval.
		if(fCheckTime > fCheckInterval && hero != null) {
			boolean bUpgrade = true;
			boolean bAttack = false;
			fCheckTime -= fCheckInterval;
			// A queen with iUpgrade other than 0 is busy and blocks upgrades this pass; a queen
			// that reproduces stops the loop, so at most one queen reproduces per pass.
			for(int i = 0; i < num; i++) {
				SHoldChar pQueen = queens.get(i);
				if(pQueen.control.iUpgrade == 0) {
					if(Reproduction(pQueen)) {
						bUpgrade = false;
						break;
						}					
					} else
					bUpgrade = false;
				}
			
			// Upgrade returns false only when no char is mid-upgrade and nothing could be bought,
			// which is the only way the hero is sent out.
			if(bUpgrade) { 
					//There is free gold and can't do anything
					//So go upgrade upgradable chars
			
				if(!Upgrade())
					bAttack = true;
				}
			
			
			if
				(
					bAttack 
					&& hero.control.heroProp.fTimeToChangeState < 0.11f //When last changing was long ago, don't try to do something now
					&& hero.ai.GetCommonState() == CCharAI.COMMON_FREE //Don't change hero, which is doing something now
				) {
				 
					// NumFreeFollowers also counts fetuses still in queens, but
					// GetNearestFreeFollower only searches chars, so pF can be null and control
					// then falls through to the attack choice.
					if(NumFreeFollowers() > 0 && hero.control.heroProp.GetNumFollowers() < hero.control.heroProp.GetNumFollowersPos())
						{ //If there is free follower and we have place for him
						SHoldChar pF = GetNearestFreeFollower(hero.control.vPosition);
						if(pF != null) {
							hero.ai.ChangeState(CCharAI.EAIState.AI_OPPOHERO_FIND_FOLLOWER, pF);
							hero.control.heroProp.bStubborn = false;
							return;
							}
						}
						
				SHoldChar pHOQ = null;
				// In key mode only an aggressor with fewer than two queens attacks; in every other
				// mode an opponent queen is always looked for.
				if(( (bAggressor && (queens.size() < 2)) ) || (G.g_iGameMode != G.MODE_ACTIVATE_KEYS))
					{
					pHOQ = RandomOpponentQueen(hero.ai.iNoAttackFlag);
					}
				if(pHOQ != null) 
					{
					hero.ai.ChangeState(CCharAI.EAIState.AI_OPPOHERO_AGGRESSION, pHOQ);
					// The value 5 holds the hero in this attack until fTimeToChangeState falls
					// back below 0.11.
					hero.control.heroProp.fTimeToChangeState = 5.0f; 
					}
					else if(G.g_iGameMode == G.MODE_ACTIVATE_KEYS
						&& !hero.control.heroProp.bJustAttack
					)
						{
						CVector3 v = CLevel.GetNearestKeyPos(hero.control.vPosition, iClan);
						if(v != null) {
							hero.ai.ChangeState(CCharAI.EAIState.AI_OPPOHERO_FIND_KEYPOS, v);
							hero.control.heroProp.bStubborn = bHeroStubborn;
							hero.control.heroProp.fAssessFightRatio = fHeroFightRatio;
							}
						}
			return; // No actions
			}
		}
	}
	
	/**
	 * Collects every character in G.g_Chars whose caps have bit 2 set and whose clan bits share
	 * nothing with iNoAttackFlag, then returns one at random, or null if none qualify.
	 */
	public SHoldChar RandomOpponentQueen(int iNoAttackFlag)
	{
		// Room for every character, so any number of candidate queens fits.
		SHoldChar [] tmpQs = new SHoldChar[G.g_Chars.size()];
		int iCount = 0;
		int iNum = G.g_Chars.size();
		for(int i = 0; i < iNum; i++) {
			SHoldChar pHC = G.g_Chars.get(i);
			if((pHC.control.iCaps & 2) > 0)
				if((pHC.control.iClan & iNoAttackFlag) == 0) {
					tmpQs[iCount] = pHC;
					iCount++;
				}
			}
		
		if(iCount == 0)
			return null;
		return tmpQs[G.RandomNumber(0, iCount - 1)];
	}
	
	/**
	 * Counts chars whose intended caps equal iCaps exactly, plus queens with iUpgrade 2 whose
	 * fetus has exactly those caps. A char built with extra bits, such as iMoreCaps, only counts
	 * under the full combined value.
	 */
	public int GetNumChars(int iCaps)
	{
		int nRet = 0;
		int iNum = chars.size();
		int i;
		for(i = 0; i < iNum; i++){
			SHoldChar pHC = chars.get(i);
			if(pHC.control.iIntendedCaps == iCaps) {
				nRet ++;
				}
			}
		int iQNum = queens.size();
		for(i = 0; i < iQNum; i++){
			SHoldChar pQueen = queens.get(i);
			if(pQueen.control.iUpgrade == 2)
				if(pQueen.control.GetFetusCaps() == iCaps)
					nRet ++;
			}
		return nRet;
	}
	
	/**
	 * Counts chars whose AI is looking for a hero, plus fetuses in queens with iUpgrade 2 whose
	 * caps share no bit with 576.
	 */
	public int NumFreeFollowers()
	{
		int nRet = 0;
	
		//Fetuses with these caps are not counted as followers
		int iExcludeCaps = 576;
		
		int iNum = chars.size();
		int i;
		for(i = 0; i < iNum; i++){
			SHoldChar pHC = chars.get(i);
			if(pHC.ai.LookForHero()) {
				nRet ++;
				}
			}
		int iQNum = queens.size();
		for(i = 0; i < iQNum; i++){
			SHoldChar pQueen = queens.get(i);
			if(pQueen.control.iUpgrade == 2)
				if((pQueen.control.GetFetusCaps() & iExcludeCaps) == 0)
					nRet ++;
			}
		return nRet;
	}
	
	/**
	 * Nearest char looking for a hero, measured by squared XY distance; only chars closer than 300
	 * units qualify, otherwise null.
	 */
	public SHoldChar GetNearestFreeFollower(CVector3 vPos)
	{
		SHoldChar pRet = null;
		float fDP2 = 300.0f*300.0f;
		
		int iNum = chars.size();
		int i;
		for(i = 0; i < iNum; i++){
			SHoldChar pHC = chars.get(i);
			if(pHC.ai.LookForHero())
				{
				float f = CMath.DistXYPow2(pHC.control.vPosition, vPos);
				if(f < fDP2) {
					fDP2 = f;
					pRet = pHC;
					}
				} 
			}
		return pRet;
	}
	/**
	 * Counts chars with bit 0x40 in their actual caps, plus fetuses with that bit; Reproduction
	 * stops making defenders once this reaches 9.
	 */
	public int NumDefenders()
	{
		int iIncludeCaps = 64;
		int nRet = 0;
		
		int iNum = chars.size();
		int i;
		for(i = 0; i < iNum; i++){
			SHoldChar pHC = chars.get(i);
			if((pHC.control.iCaps & iIncludeCaps) > 0)
				{
				nRet ++;
				}
			}
		int iQNum = queens.size();
		for(i = 0; i < iQNum; i++){
			SHoldChar pQueen = queens.get(i);
			if(pQueen.control.iUpgrade == 2)
				if((pQueen.control.GetFetusCaps() & iIncludeCaps) > 0)
					nRet ++;
			}
		return nRet;
	}
	
	/**
	 * Unlike NumFreeFollowers this sums only living chars, not fetuses.
	 */
	public float FreeFollowersPower()
	{
		float fRet = 0.0f;
		int iNum = chars.size();
		for(int i = 0; i < iNum; i++){
			SHoldChar pHC = chars.get(i);
			if(pHC.ai.LookForHero()) {
				fRet += pHC.control.prop.GetPower();
				}
			}
		return fRet;
	}
	
	/**
	 * Searches hero, then queens, then chars by reference and removes the first match; returns
	 * false when pHC is in none of them.
	 */
	public boolean RemoveChar(SHoldChar pHC)
	{
		boolean bRet = true;
		if(hero == pHC) {
			hero = null;
			return bRet;
			}
		int iNum = queens.size();
		int i;
		for(i = 0; i < iNum; i++)
			if(queens.get(i) == pHC) {
				queens.remove(i);
				return bRet;
				}
		iNum = chars.size();
		for(i = 0; i < iNum; i++)
			if(chars.get(i) == pHC) {
				chars.remove(i);
				return bRet;
			}
		return false;
	}
	
	/**
	 * A single queen is returned at any distance; with several, only queens within a squared XY
	 * distance of 50000 count, so null is possible.
	 */
	public SHoldChar GetNearestQueen(CVector3 vPos)
	{	
		SHoldChar pHCRet = null;
		int num = queens.size();
		if(num == 0)
			return null;
		if(num == 1)
			{
			pHCRet = queens.get(0);
			return pHCRet;
			}
		
		float fDist = 50000.0f;
		
		for(int i = 0; i < num; i++) {
			SHoldChar pQ = queens.get(i);
			
			float fD = CMath.DistXYPow2(vPos, pQ.control.vPosition);
			if(fD < fDist) {
				fDist = fD;
				pHCRet = pQ;
				}
			}
		return pHCRet;
	}
	
	/**
	 * Returns null for AI types that do not defend queens, and otherwise the nearest queen flagged
	 * under attack within a squared distance of 50000.
	 */
	public SHoldChar GetNearestUnderAttackQueen(CVector3 vPos)
	{
		SHoldChar pHCRet = null;
		if(!bDefendQueen)
			return null;
		
		int num = queens.size();
		if(num == 0)
			return null;
		
		float fDist = 50000.0f;
		
		for(int i = 0; i < num; i++) {
			SHoldChar pQ = queens.get(i);
			if(!pQ.control.bUnderAttack)
				continue;
			
			float fD = CMath.DistXYPow2(vPos, pQ.control.vPosition);
			if(fD < fDist) {
				fDist = fD;
				pHCRet = pQ;
				}
			}
		return pHCRet;
	}
	
	/**
	 * Tries character kinds in priority order and reproduces the first whose share of chars is
	 * below its target. Example: 10 chars, one gold generator and fGoldGenerator 0.1 gives 0.1 <
	 * 0.1, false, so the next kind is tried. Returns true once a reproduction is started.
	 */
	private boolean Reproduction(SHoldChar pQ)
	{
		boolean bRet = true;
	
		boolean bHeroFull = true;
		float fNumAll = chars.size();
		// With no chars the divisor becomes 1, so every ratio is 0 and the first kind with a
		// nonzero target is chosen.
		if(fNumAll < 0.1f)
			fNumAll = 1.0f;
		
		int iNumFollowers = hero.control.heroProp.GetNumFollowers();
		int iNumFollowerPos = hero.control.heroProp.GetNumFollowersPos();
		int iFreeFollowers = NumFreeFollowers();
		// The hero counts as full when current followers plus free ones fill all follower slots;
		// warriors are then not built.
		if(iNumFollowers + iFreeFollowers < iNumFollowerPos)
			bHeroFull = false;
		
		float fNum;
		
		fNum = GetNumChars(512);
		if(fNum / fNumAll < fGoldGenerator) {
			if(Reproduce(pQ, 512))
				return bRet; 
			}
		// Both branches try the same groups; bWarriorsFirst only swaps whether warriors or
		// defenders are tried first.
		if(bWarriorsFirst)
			{
			if(!bHeroFull) {
				int iCaps = 8 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fMinWarrior) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				iCaps =	0x108 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fWarriorShooter) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				}
			if(NumDefenders() < 9) {
				int iCaps = 0x40 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fDefender) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				iCaps = 0x140 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fDefenderShooter) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				}
			if((!bHeroFull && ReproduceWarriors(pQ, fNumAll)) ||
			   (NumDefenders() < 9 && ReproduceDefenders(pQ, fNumAll))
			  )
				return bRet; 								

			} else
			{
			if(NumDefenders() < 9) {
				int iCaps = 0x40 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fDefender) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				iCaps = 0x140 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fDefenderShooter) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				}
			if(!bHeroFull) {
				int iCaps =	8 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fMinWarrior) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				iCaps =	0x108 | iMoreCaps;
				fNum = GetNumChars(iCaps);
				if(fNum / fNumAll < fWarriorShooter) {
					if(Reproduce(pQ, iCaps))
						return bRet; 								
					}
				}			
			if((NumDefenders() < 9 && ReproduceDefenders(pQ, fNumAll)) ||
			   (!bHeroFull && ReproduceWarriors(pQ, fNumAll))
			   )
				return bRet;
			}
		
		if(!bHeroFull) {
			int iCaps =	8 | iMoreCaps;
			fNum = GetNumChars(iCaps);
			// Adds one to test the share after this birth. Example: 10 chars, 2 warriors and
			// fMaxWarrior 0.3 gives 3/10, not below 0.3, so nothing is built.
			if((fNum + 1.0f) / fNumAll < fMaxWarrior) {
				if(Reproduce(pQ, iCaps)) {
					return bRet; 
					}
				}
			}

		bRet = false;
		
		return bRet;
	}
	
	/**
	 * Second-tier warrior kinds: healers, then two shooter variants, each built when its share is
	 * under its target.
	 */
	private boolean ReproduceWarriors(SHoldChar pQ, float fNumAll)
	{
		boolean bRet = true;
		float fNum;
		int iCaps;		
		
		iCaps = 1024;
		fNum = GetNumChars(iCaps);
		if(fNum / fNumAll < fHealer) {
			if(Reproduce(pQ, iCaps))
				return bRet; 
			}
		
		iCaps = 0x908 | iMoreCaps;
		fNum = GetNumChars(iCaps);
		if(fNum / fNumAll < fWarriorShooterBoost) {
			if(Reproduce(pQ, iCaps))
				return bRet; 
			}
		
		iCaps = 0x1108 | iMoreCaps;
		fNum = GetNumChars(iCaps);
		if(fNum / fNumAll < fWarriorShooterMagic) {
			if(Reproduce(pQ, iCaps))
				return bRet; 
			}
		
		return false;
	}
	/**
	 * Second-tier defender kinds: healing defenders, then boosting defenders.
	 */
	private boolean ReproduceDefenders(SHoldChar pQ, float fNumAll)
	{
		boolean bRet = true;
		float fNum;
		int iCaps;		
		
		iCaps = 0x440 | iMoreCaps;
		fNum = GetNumChars(iCaps);
		if(fNum / fNumAll < fDefenderHealer) {
			if(Reproduce(pQ, iCaps))
				return bRet; 
			}
		
		iCaps = 0x840 | iMoreCaps;
		fNum = GetNumChars(iCaps);
		if(fNum / fNumAll < fDefenderBooster) {
			if(Reproduce(pQ, iCaps))
				return bRet; 
			}
		
		return false;
	}
	
	/**
	 * Turns the requested caps into caps this queen can actually give and pays for them. Bit 0x10
	 * is dropped unless the queen has 0x20, then caps the queen lacks are cleared and the rest is
	 * cut down to the queen's iNumCaps.
	 */
	private boolean Reproduce(SHoldChar pQueen, int iCap)
	{
		boolean bRet = true;
		
		int iEditedCaps = iCap;
		
		if((pQueen.control.iCaps & 0x20) == 0)
			if((iEditedCaps & 0x10) > 0)
		{
			iEditedCaps &= ~ 0x10;
		} 
		
		iEditedCaps &= pQueen.control.iCaps; //Queen can't create what she can't 
		
		iEditedCaps = RemoveExtraCaps(pQueen.control.queenProp.iNumCaps, iEditedCaps);
		
		//Nothing left: fall back to a simpler character
		if(iEditedCaps == 0) {
			// When 0x400 is requested it wins over 0x200, since its assignment comes second.
			if((iCap & 0x200) > 0)
				iEditedCaps = 64;
			if((iCap & 0x400) > 0)
				iEditedCaps = 8;
			}
		
		
		int iPrice = CCharController.PriceForChar(iEditedCaps);
		// Gold is only deducted when the queen's Reproduce returns a positive value; an
		// unaffordable price returns false without spending.
		if(iPrice <= iGold)
			if(pQueen.control.Reproduce(iEditedCaps, iCap, iPrice) > 0) {
				iGold -= iPrice;
			} else
			bRet = false;
		else
			bRet = false;
		
		
		return bRet;
	}
	/**
	 * Buys at most one upgrade per call, trying in order gold income, power, healing per second,
	 * mana, then range. Returns true if an upgrade was bought or any char was found already
	 * upgrading.
	 */
	private boolean Upgrade() 
	{
		// One-element array that GetNextUpgrade fills with the price of the next level.
		int goldOut[] = new int[1];
		boolean bRet = false;
		
		int iNum = chars.size();
		
		for(int i = 0; i < iNum; i++) { //Gold generator upgrades first
			SHoldChar pHC = chars.get(i);
			if(pHC.control.iUpgrade > 0) {
				bRet = true;
				continue;
				}
			if((pHC.control.iCaps & 0x200) > 0) {
				if(pHC.control.prop.iGoldLevel < 3)
					{
					float fCur = pHC.control.prop.fGoldTime;
					float fNext = CCharController.GetNextUpgrade(CCharController.UT_GOLD, fCur, pHC.control.prop.iGoldLevel, goldOut);
					// The price must be strictly below the gold held, so equal gold buys nothing.
					if(goldOut[0] < iGold) {
						iGold -= goldOut[0];
						float fT = CCharController.CalcUpgradeTime(goldOut[0]);
						pHC.control.Upgrade(CCharController.UT_GOLD, fCur, fNext, fT, goldOut[0]);
						return true;
						}
					}
				}
			}
		
		for(int i = 0; i < iNum; i++) { 
			SHoldChar pHC = chars.get(i);
			if((pHC.control.iCaps & 0x48) > 0) {
				if(IsUpgBalanced(CCharController.UT_POWER, pHC.control.prop))
					{
					float fCur = pHC.control.prop.fPower;
					float fNext = CCharController.GetNextUpgrade(CCharController.UT_POWER, fCur, pHC.control.prop.iPowerLevel, goldOut);
					if(goldOut[0] < iGold) {
						iGold -= goldOut[0];
						float fT = CCharController.CalcUpgradeTime(goldOut[0]);
						pHC.control.Upgrade(CCharController.UT_POWER, fCur, fNext, fT, goldOut[0]);
						return true;
						}
					}
				}
			}
		
		for(int i = 0; i < iNum; i++) { 
			SHoldChar pHC = chars.get(i);
			if((pHC.control.iCaps & 0x80) > 0) {
				// The cap on this level comes from Init: 3 for offensive and defensive types, 1
				// for logical ones.
				if(pHC.control.prop.iHPSLevel < iMaxHPSUpg)
					{
					float fCur = pHC.control.prop.fHPS;
					float fNext = CCharController.GetNextUpgrade(CCharController.UT_HEALPERSECOND, fCur, pHC.control.prop.iHPSLevel, goldOut);
					if(goldOut[0] < iGold) {
						iGold -= goldOut[0];
						float fT = CCharController.CalcUpgradeTime(goldOut[0]);
						pHC.control.Upgrade(CCharController.UT_HEALPERSECOND, fCur, fNext, fT, goldOut[0]);
						return true;
						}
					}
				}
			}

		for(int i = 0; i < iNum; i++) { 
			SHoldChar pHC = chars.get(i);
			if(pHC.control.prop.fMaxMana > 1.0f)
				{
				if(IsUpgBalanced(CCharController.UT_MAXMANA, pHC.control.prop))
					{
					float fCur = pHC.control.prop.fMaxMana;
					float fNext = CCharController.GetNextUpgrade(CCharController.UT_MAXMANA, fCur, pHC.control.prop.iMaxManaLevel, goldOut);
					if(goldOut[0] < iGold) {
						iGold -= goldOut[0];
						float fT = CCharController.CalcUpgradeTime(goldOut[0]);
						pHC.control.Upgrade(CCharController.UT_MAXMANA, fCur, fNext, fT, goldOut[0]);
						return true;
						}
					}
				if(IsUpgBalanced(CCharController.UT_MANAPERSECOND, pHC.control.prop))
					{
					float fCur = pHC.control.prop.fMRPS;
					float fNext = CCharController.GetNextUpgrade(CCharController.UT_MANAPERSECOND, fCur, pHC.control.prop.iMRPSLevel, goldOut);
					if(goldOut[0] < iGold) {
						iGold -= goldOut[0];
						float fT = CCharController.CalcUpgradeTime(goldOut[0]);
						pHC.control.Upgrade(CCharController.UT_MANAPERSECOND, fCur, fNext, fT, goldOut[0]);
						return true;
						}	
					}
				}
			}
		
		for(int i = 0; i < iNum; i++) {
			SHoldChar pHC = chars.get(i);
			if(pHC.control.prop.fRange > 0.5f)
				{
				if(pHC.control.prop.iRangeLevel < 2)
					{
					float fCur = pHC.control.prop.fRange;
					float fNext = CCharController.GetNextUpgrade(CCharController.UT_LONGRANGE, fCur, pHC.control.prop.iRangeLevel, goldOut);
					if(goldOut[0] < iGold) {
						iGold -= goldOut[0];
						float fT = CCharController.CalcUpgradeTime(goldOut[0]);
						pHC.control.Upgrade(CCharController.UT_LONGRANGE, fCur, fNext, fT, goldOut[0]);
						return true;
						}
					}
				}
			}
		
		return bRet;
	}
	
	/**
	 * Keeps levels even across the clan by refusing an upgrade while any comparable char sits at a
	 * lower level. Example: power levels 1, 1 and 2 refuse the level-2 char, so a level-1 char is
	 * upgraded first.
	 */
	private boolean IsUpgBalanced(int iUpgType, SCharProperties p)
	{
		boolean bRet = true;
		
		switch(iUpgType) {
		case CCharController.UT_POWER: 
			//Our chars with these caps have power upgrades balanced
			{
			int num = chars.size();
			for(int i = 0; i < num; i++) {
				SHoldChar pHC = chars.get(i);
				if((pHC.control.iCaps & 0x48) > 0)
				  {
					if(pHC.control.prop.iPowerLevel < p.iPowerLevel) {
						return false; 
						}
					}
				}			
			}
		return bRet;
		
		case CCharController.UT_MAXMANA:
			//Our chars must have max mana upgrades balanced
			if(p.iMaxManaLevel > p.iMRPSLevel)
				return false;
			{
			int num = chars.size();
			for(int i = 0; i < num; i++) { 
				SHoldChar pHC = chars.get(i);
				if(pHC.control.prop.fMaxMana > 1.0f)
					if(pHC.control.prop.iMaxManaLevel < p.iMaxManaLevel)
					{
					return false;
					}
				}
			}
		return bRet;
		
		case CCharController.UT_MANAPERSECOND:
			//Our chars must have mana regeneration upgrades balanced
			{
			int num = chars.size();
			for(int i = 0; i < num; i++) { 
				SHoldChar pHC = chars.get(i);
				if(pHC.control.prop.fMaxMana > 1.0f)
					if(pHC.control.prop.iMRPSLevel < p.iMRPSLevel)
					{
					return false;
					}
				}
			}
		return bRet;
		
		default: 
				bRet = true;
		}
		return bRet;
	}
		
	/**
	 * Removes caps bits in a fixed order, 0x2000, 0x4000, 0x80, 0x1000, 0x800, 0x400, and rechecks
	 * NumCaps after each removal. It stops at the first result within iMaxCaps.
	 */
	private int RemoveExtraCaps(int iMaxCaps, int iCaps)
		{
		int iNum = CCharController.NumCaps(iCaps);
		
		if(iNum <= iMaxCaps)
				return iCaps;

		iCaps &= ~ 0x2000;
		if(CCharController.NumCaps(iCaps) <= iMaxCaps)
			return iCaps;	

		iCaps &= ~ 0x4000;
		if(CCharController.NumCaps(iCaps) <= iMaxCaps)
			return iCaps;
		
		iCaps &= ~ 0x80;
		if(CCharController.NumCaps(iCaps) <= iMaxCaps)
			return iCaps;
		
		iCaps &= ~ 0x1000;
		if(CCharController.NumCaps(iCaps) <= iMaxCaps)
			return iCaps;

		iCaps &= ~ 0x800;
		if(CCharController.NumCaps(iCaps) <= iMaxCaps)
			return iCaps;
		
		iCaps &= ~ 0x400;
		if(CCharController.NumCaps(iCaps) <= iMaxCaps)
			return iCaps;

		// This last removal is returned without a count check.
		iCaps &= ~ 0x100;
		return iCaps;
	}
}
