/*
 * Keeps one character's combat numbers and changes them over time. Init or HeroProps sets the
 * levels and fPower, then CalcFightProps works out strength, agility and armor, and CalcHitPoint
 * works out maximum hitpoints from strength. ApplyHit, ApplyHeal, ApplyBoost and ApplyFreeze
 * change this object using another character's values. Control must run every frame to regenerate
 * hitpoints and mana and to play out boost and freeze from the values saved when they were
 * applied.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.ISGlobal;

public class SCharProperties 
{
	public float fHitpoint, fMaxHitpoint;
	public float fStrength, fAgility;
	public float fArmor, fAddArmor;
	public float fMaxMana = 0, fMana = 0;
	public float fAttack = 0;
	public float fHPS = 0, fMRPS = 0; 
	public float fGoldTime;

	public float fRange;
	public float fSpeed;
	public float fPower;
	
	public static final float BASE_AGILITY = 3; 
	public static final float HEAL_MANA  = 30.0f;
	public static final float HEAL_POWER = 25.0f;
	public static final float BOOST_MANA = 100.0f;
	public static final float BOOST_VALUE = 2.0f;
	public static final float BOOST_TIME= 8.0f;
	public static final float FREEZE_MANA = 100.0f;
	public static final float FREEZE_VALUE = 0.5f;
	public static final float FREEZE_TIME = 10.0f;
	public static final float WARRIORS_SPEED = 21;

	public boolean bUnderBoost = false;
	public boolean bBoostEnable = false;
	public boolean bUnderFreeze = false;
	public boolean bFreezeEnable = false;

	public int iPowerLevel;
	public int iHPSLevel;
	public int iMRPSLevel;
	public int iMaxManaLevel;
	public int iRangeLevel;	
	public int iGoldLevel;
	
	public void Init(int iCaps)
	{
		//- bit 1: hero
		if((iCaps & CCharController.CAP_HERO)>0)
		{
			HeroProps(1);
			return;
		}
		
		iPowerLevel = 1;
		iHPSLevel = 1;
		iMaxManaLevel = 1;
		iRangeLevel = 1;
		iGoldLevel = 1;
		iMRPSLevel = 1;	
		
		fPower = 1.0f;
		
		CalcFightProps(iCaps);
		
		// The first matching bit wins, so a unit with both the queen and warrior bits gets speed
		// 12.
		if((iCaps & CCharController.CAP_QUEEN)>0) fSpeed = 12;
		else if((iCaps & CCharController.CAP_DEFENDER)>0) fSpeed = 15;
		else if((iCaps & CCharController.CAP_WARRIOR)>0) fSpeed = WARRIORS_SPEED;
		else if((iCaps & CCharController.CAP_MAGICIAN)>0) fSpeed = 23;
		else if((iCaps & CCharController.CAP_GLOBULE)>0) fSpeed = 9;
		else fSpeed = 14;
		
		if((iCaps & CCharController.CAP_HEALINTIME)>0) fHPS = 1;
		else fHPS = 0;
		
		if((iCaps & CCharController.CAP_LONGRANGE)>0 || (iCaps & CCharController.CAP_MAGICIAN)>0) fRange = 4;
		else fRange = 0;
		
		if((iCaps & CCharController.CAP_GOLD)>0) fGoldTime = 1;
		else fGoldTime = 0;
		
		if((iCaps & CCharController.CAP_MAGICIAN)>0) {fMRPS = 2; fMaxMana = 120; fMana = 120; }
		
		CalcHitPoint();
	}

	public void CalcHitPoint() 
	{
		float fOldHP = fMaxHitpoint;

		// Raising the maximum also raises current hitpoints by the same amount, but lowering it
		// leaves them alone. With hitpoints starting at 0, strength 6 gives a maximum of 120 and
		// hitpoints of 120.
		fMaxHitpoint = fStrength * 20.0f;

		if(fMaxHitpoint > fOldHP) fHitpoint += fMaxHitpoint - fOldHP;
	}

	public void ApplyHit(SCharProperties pChar)
	{
		// Damage per second is (attack plus strength) times agility over BASE_AGILITY, minus this
		// unit's total armor, scaled by frame time. Strength 11, agility 5 and attack 0 against
		// armor 2 gives 11*5/3-2, about 16.3 per second. A result of zero or less does nothing.
		float fDamage = pChar.fAttack + pChar.fStrength; 

		fDamage *= pChar.fAgility;
		fDamage /= BASE_AGILITY;

		fDamage -= (fArmor + fAddArmor);
		fDamage *= ISGlobal.fdTime;

		if(fDamage > 0) fHitpoint -= fDamage;

		// Any value below 0.001 is pinned to -100.
		if(fHitpoint < 0.001f) fHitpoint = -100;  
	}	

	public void ApplyHeal(SCharProperties pChar)
	{
		// While the caster has more than 0.5 mana, it spends 30 mana per second to restore 25
		// hitpoints per second here.
		if(pChar.fMana > 0.5f)
		{
			pChar.fMana -= HEAL_MANA * ISGlobal.fdTime;
			fHitpoint += HEAL_POWER * ISGlobal.fdTime;
            if(fHitpoint > fMaxHitpoint) fHitpoint = fMaxHitpoint;
		}
	}

	public float GetPower() { return fStrength * fAgility; }

	public void ApplyBoost(SCharProperties pChar)
	{
		if(pChar.fMana > BOOST_MANA)
		{
			// Saves the values that Control restores later. Control runs the boost only while
			// bBoostEnable is set, and this method does not set it.
			bUnderBoost = true;
			pChar.fMana -= BOOST_MANA;
			m_fTmpStrength = fStrength;
			m_fTmpArmor = fArmor;
			m_fBoostTime = 0;
		}
	}  
	
	public void ApplyFreeze(SCharProperties pChar)
	{
		if(pChar.fMana > FREEZE_MANA)
		{
			bUnderFreeze = true;
			pChar.fMana -= FREEZE_MANA;
			// EndFreeze later puts these saved values back.
			m_fTmpSpeed = fSpeed;
			m_fTmpAgility = fAgility;
			m_fFreezeTime = 0;
		}
	}
	
	public void CalcFightProps(int iCaps)
	{
		if((iCaps & CCharController.CAP_QUEEN)>0) fStrength = 100;
		else if((iCaps & CCharController.CAP_WARRIOR)>0) fStrength = 11;
		else if((iCaps & CCharController.CAP_DEFENDER)>0) fStrength = 10;
		else if((iCaps & CCharController.CAP_GLOBULE)>0 || (iCaps & CCharController.CAP_HERO)>0) fStrength = 16;
		else fStrength = 6;
		
		// fPower scales strength, agility and armor alike. A hero at fPower 1.3 gets strength
		// 20.8, agility 7.8 and armor 7.8.
		fStrength *= fPower;

		if((iCaps & CCharController.CAP_HERO)>0) fAgility = 6.0f*fPower;
		else fAgility = 5.0f*fPower;

		if((iCaps & CCharController.CAP_HERO)>0) fArmor = 6.0f;
		else if((iCaps & CCharController.CAP_GLOBULE)>0) 
		{
			if(CLevel.g_iLevel == 12) fArmor = 6;
			else fArmor = 10;
		}
		else if((iCaps & CCharController.CAP_DEFENDER)>0) fArmor = 3; 
		else fArmor = 2.0f;

		fArmor *= fPower;
	}

	public void HeroProps(int iLevel)
	{
		fPower = 1.0f;

		iPowerLevel = iLevel;
		iHPSLevel = iLevel;
		iMRPSLevel = iLevel;
		iMaxManaLevel = iLevel;

		fSpeed = 21.5f;	
		fMaxMana = 150;
		fAddArmor = 0;

		// Each level above 1 adds 10+2i mana and 0.1i power, so level 3 gives mana 150+12+14=176
		// and power 1.3.
		for(int i=1; i < iLevel; i++) 
		{
			fMaxMana +=  10 + i*2;
			fPower += 0.1f*i;
		}

		fMana = fMaxMana;

		// Level 3 gives fHPS and fMRPS of 1.6 each.
		fHPS = 1.0f + iLevel/5.0f;  
		fMRPS = 1 + iLevel/5.0f;

		CalcFightProps(CCharController.CAP_HERO);
		CalcHitPoint();
	}

	public void Control()
	{
		fHitpoint += fHPS * ISGlobal.fdTime;
		
		if(fHitpoint > fMaxHitpoint) 
		{
            fHitpoint = fMaxHitpoint;

        }
		// Units without a mana pool skip mana regeneration.
		if(fMaxMana > 1)
		{
			fMana += fMRPS * ISGlobal.fdTime;
			if(fMana > fMaxMana) fMana = fMaxMana;
		}
		
		// Strength climbs 20 per second up to double for BOOST_TIME seconds, then falls back to
		// the saved value, and only then is the boost cleared and the saved armor put back.
		if(bBoostEnable)
		{
			// Armor is rebuilt from the saved value every frame, so it stays doubled through the
			// ramp down as well.
			fArmor = m_fTmpArmor*BOOST_VALUE;
			
			m_fBoostTime += ISGlobal.fdTime;
			if(m_fBoostTime < BOOST_TIME)
			{
				fStrength += ISGlobal.fdTime*20;
				if(fStrength > m_fTmpStrength*BOOST_VALUE) fStrength = m_fTmpStrength*BOOST_VALUE;
			}
			else 
			{
				fStrength -= ISGlobal.fdTime*20;
				if(fStrength < m_fTmpStrength) 
				{
					fStrength = m_fTmpStrength;
					fArmor = m_fTmpArmor;
					bBoostEnable = bUnderBoost = false;
				}
			} 

			// Maximum hitpoints follow the changing strength. When the maximum shrinks, the cap
			// above trims hitpoints on the next call.
			CalcHitPoint();
		}
		
		if(bFreezeEnable)
		{
			// Both values come from the saved ones every frame, so the halving never compounds.
			fAgility = m_fTmpAgility * FREEZE_VALUE;
			fSpeed = m_fTmpSpeed * FREEZE_VALUE;
			
			m_fFreezeTime += ISGlobal.fdTime;
			if(m_fFreezeTime > FREEZE_TIME)
			{
				EndFreeze();
			}
		}
	}

	/** Ends a freeze, giving back the speed and agility that ApplyFreeze saved. */
	public void EndFreeze()
	{
		// Returns early when no freeze is running, so old saved values never overwrite the current
		// speed and agility.
		if(!bFreezeEnable) return;
		bFreezeEnable = bUnderFreeze = false;
		fSpeed = m_fTmpSpeed;
		fAgility = m_fTmpAgility;
	}

	/**
	 * ApplyBoost and ApplyFreeze capture these, and Control and EndFreeze read them back. The
	 * timers count seconds since the effect was applied.
	 */
	private float m_fTmpStrength, m_fTmpArmor;
	private float m_fBoostTime;

	private float m_fTmpSpeed, m_fTmpAgility;
	private float m_fFreezeTime;

}
