/*
 * Holds plain public settings fields with no behaviour. Callers fill them and read them directly.
 */
package com.seldedor.android.colony;

public class SHardnessSettings 
{
	public CClanAI.EAIType AIType;
	public int iCrown;
	public int iInitialGold;
	public int iHeroLevel;
	public int iArmor;
	public int iQueenPower;
}
