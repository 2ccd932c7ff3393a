/*
 * Runs one game character each frame and prices its capabilities. Control drives the character
 * from a local action bitmask, and NetControl drives it from received SNetCharData. Each one picks
 * an animation routine from the iCaps bits, moves the character, applies fight, heal or magic to
 * pTargetAttack, and then calls Update to rebuild mWorld and the bounding sphere. Stat upgrades go
 * through Upgrade, then DoUpgrade interpolates each frame, then FinishUpgrade and OnEndOfUpgrade.
 * A queen's birth is started by Reproduce(caps, ...) with iUpgrade 2 and completed in
 * QueenMovement or ReproduceNow. Many methods overwrite the shared ISGlobal scratch matrices and
 * vectors, so their contents are only valid right after the call that fills them.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.C3DModel;
import com.seldedor.android.is.CAnimationController;
import com.seldedor.android.is.CAnimationMixer;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISConstants;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SAnimationTrack;
import com.seldedor.android.is.SBoundingSphere;

/**
 * InitAnimation must run, and pModel and pMyHC must be assigned, before Control or NetControl is
 * called, because the movement routines use animController, Update uses pModel, and the fight and
 * upgrade paths use pMyHC.
 */
public class CCharController
{
	public final static int MAX_RANGE_LEVEL = 4;

	// Create/Upgrade Units
	// Caps
	public final static int CAP_HERO = 1;
	/**
	 * Caps are bit flags tested with (iCaps & X) > 0, so a composite mask such as CAP_MARTIAL
	 * means "has any of these bits".
	 */
	public final static int CAP_QUEEN = 2;
	/**
	 * Equals 3, the hero bit plus the queen bit, so as a mask it matches either one.
	 */
	public final static int CAP_HAVEHALO = CAP_HERO + 2;
	public final static int CAP_GLOBULE = 4;		
	public final static int CAP_CONTROLABLE = 16;
	public final static int CAP_WARRIOR = 8;
	public final static int CAP_DEFENDER = 64;				// Good for defending
	/**
	 * 8 + 1 + 64 + 4 = 77; in Control a target keeps an attacker that has any of these bits
	 * instead of switching to a new one.
	 */
	public final static int CAP_MARTIAL = CAP_WARRIOR + CAP_HERO + CAP_DEFENDER + CAP_GLOBULE;
	public final static int CAP_ATTACKER = CAP_WARRIOR + CAP_HERO;
	public final static int CAP_SOLDIER = CAP_DEFENDER + CAP_WARRIOR;
	public final static int CAP_HEALINTIME = 128;
	public final static int CAP_LONGRANGE = 256;			// Shooter
	public final static int CAP_GOLD = 512; 
	public final static int CAP_HEALER = 1024;
	public final static int CAP_BOOSTER = 2048;
	public final static int CAP_SLOWENEMY = 4096;
	public final static int CAP_HEROHUNTER = 8192;
	public final static int CAP_MAGICIANHUNTER = 16384;
	/**
	 * 1024 + 2048 + 4096 = 7168; Reproduce sends a child with any spell bit to
	 * AI_LOOKFOR_FOLLOWER.
	 */
	public final static int CAP_MAGICIAN = CAP_HEALER + CAP_BOOSTER + CAP_SLOWENEMY;
	/**
	 * Shares bit 4 with CAP_GLOBULE, so any character with that bit gets the 0.08 scale in
	 * CalcLocalModelMatrix.
	 */
	public final static int CAP_NOCHANGE_MATERIAL = 4; 

	/**
	 * Control and hits OR these bits into bChangeFlags when state changes; NetControl reads the
	 * same bit layout from SNetCharData.flags.
	 */
	public final static byte CF_CONTROL		= 0x1;
	public final static byte CF_POSITION	= 0x2;
	public final static byte CF_HP			= 0x4;
	public final static byte CF_MANA		= 0x8;
	/**
	 * Only the X of the direction is carried; this bit gives the sign of Y, which is rebuilt as
	 * sqrt(1 - X*X).
	 */
	public final static byte CF_NEGATIVE_DIR= 0x10;


	public static final int CLAN_GLOBULE	= 1024;

	/**
	 * Paid once each time m_fGoldTime passes prop.fGoldTime.
	 */
	public static final int GOLD_ADD = 4;

	/**
	 * The strength at which ScaleFromStrength returns exactly 1.0 (0.85 + 0.15).
	 */
	public static final float NORMAL_STRENGTH = 20;

	/**
	 * Local forward is +Y; ControlDirection rotates it by fVectorOrient about Z to get vFrontDir.
	 */
	public static final CVector3 vLocalFrontDir = new CVector3(0,1,0);

	/**
	 * CS_BORE marks a queen's birth in progress; Control never overwrites it with CS_MOVE or
	 * CS_STAND.
	 */
	public static enum ECharState
	{
		CS_STAND, CS_MOVE, CS_BORE
	};

	// PriceForChar/Upgrade prices
	public final static int PRICE_CREATECHAR		= 10;								// Base price
	public final static int PRICE_CONTROLABLE		= 10;
	public final static int PRICE_WARRIOR			= 10;
	public final static int PRICE_DEFENDER			= 7;
	public final static int PRICE_HEALINTIME		= 5;
	public final static int PRICE_LONGRANGE			= 5;
	public final static int PRICE_GOLD				= 10;
	public final static int PRICE_HEALER			= 15;
	public final static int PRICE_BOOSTER			= 15;
	public final static int PRICE_SLOWENEMY			= 15;
	public final static int PRICE_HEROHUNTER		= 10;
	public final static int PRICE_MAGICIANHUNTER	= 10;

	// Unlock prices
	public final static int UNLOCK_CONTROLABLE		= 400;
	public final static int UNLOCK_HEALINTIME		= 400;
	public final static int UNLOCK_LONGRANGE		= 500;
	public final static int UNLOCK_GOLD				= 3000;
	public final static int UNLOCK_HEALER			= 600;
	public final static int UNLOCK_BOOSTER			= 700;
	public final static int UNLOCK_SLOWENEMY		= 800;
	public final static int UNLOCK_HEROHUNTER		= 500;
	public final static int UNLOCK_MAGICIANHUNTER	= 500;

	/**
	 * Holder whose ai is read in Control's fight branch and in OnEndOfUpgrade, and whose id goes
	 * into the reproduce message.
	 */
	public SHoldChar pMyHC;

	// Character properties
	public SCharProperties prop = new SCharProperties();

	// Common props
	public CMatrix mLocal = new CMatrix();
	/**
	 * Filled by CalcLocalModelMatrix and combined with mLocal and the world transform in Update.
	 */
	public CMatrix mLocalModel;
	/**
	 * Rebuilt by Update; bullet and spell spawn points are taken through it, so during Control
	 * they use the previous frame's pose.
	 */
	public CMatrix mWorld;
	public CVector3 vPosition;
	public CVector3 vFrontDir;
	public CVector3 vTargetPos;
	/**
	 * Unit XY direction written by CalcTarget, toward vTargetPos or toward pTargetAttack,
	 * whichever was computed last.
	 */
	private CVector3 m_vTargetDir;
	/**
	 * Recomputed each Update from pModel and mWorld, with the radius enlarged 1.5 times.
	 */
	public SBoundingSphere BS; 
	public C3DModel pModel;
	public CCharController pTargetAttack;
	/**
	 * vPosition.Z moves toward this height by fdTime per frame whenever it is more than 0.1 away.
	 */
	private float m_fZ;				// Character initial z position

	/**
	 * Reset to 1 at each Control call, then halved by turning or ACT_SLOW, scaled down by GoToPos
	 * near the goal, and set to 0 during a birth.
	 */
	private float fSpeedCoef;		// This is to change speed for special cases PosDist < LooseDist in tasks
	/**
	 * Shared rate per unit of ISGlobal.fdTime for heading, fRotateZ and fOrientation changes.
	 */
	public float fRotationSpeed;
	/**
	 * Heading angle about Z; only ControlDirection reads it to rebuild vFrontDir.
	 */
	public float fVectorOrient;
	/**
	 * Visual tilt about Y, kept within plus or minus ISConstants.PI_3 by ControlOrientation.
	 */
	public float fOrientation;
	/**
	 * Visual rotation about Z that ControlOrientation steers toward atan(Y/X) of vFrontDir, or
	 * back to 0.
	 */
	public float fRotateZ;
	public float fRadius;

	/**
	 * Distance to vTargetPos from CalcTarget(true); set to 100 while steering manually so the 0.6
	 * arrival tests read it as far away.
	 */
	public float fPosDist;
	/**
	 * Set to 1000 by SetTargetAttack(null) so that range checks treat "no target" as out of reach.
	 */
	public float fTargetDist;
	public int iCaps;
	public int iIntendedCaps;
	public int iClan;
	public int iPretendedClan;
	/**
	 * Worth of the unit: the creation price, raised by each upgrade price, and read by
	 * RewardToKill.
	 */
	private int m_iValue;
	public int iLastAttackerClan;
	/**
	 * Set by an attacker's Control; a non-queen clears it on any frame in which it has no
	 * pTargetAttack.
	 */
	public boolean bUnderAttack;

	public byte bChangeFlags;
	public ECharState state;

	// Animations
	public CAnimationController animController;
	public CAnimationMixer pAnimMixer;
	public CMaterial pMaterial;

	/********** Upgrades **************/
	public int iUpgrade;
	/**
	 * During a birth, m_iUse1 and m_iUse2 hold the child's caps and intended caps, and m_iValue
	 * holds its price; Reproduce() reads all three.
	 */
	private int m_iUse1;
	private int m_iUse2;
	/**
	 * Queen idle choice: 0 is the plain stand animation, and 1 to 3 select one of the figure
	 * animations.
	 */
	private int m_iStateVariant;
	private float m_fFigureControlTime;
	/**
	 * Progress state of a stat upgrade: DoUpgrade interpolates from m_fPrevUpgrade to
	 * m_fNextUpgrade as m_fUseTime grows toward m_fUpgradeTime.
	 */
	private float m_fUpgradeTime;
	private float m_fUseTime;
	private float m_fPrevUpgrade;
	private float m_fNextUpgrade;
	private int m_iUpgradeType;
	private float m_fGoldTime;

	/**
	 * Each Time field counts down; ControlBars fades the matching Alpha in while the Time field is
	 * above 0.1 and out otherwise.
	 */
	public float fUIHPAlpha; 
	public float fUIHPTime;
	public float fUIManaAlpha;
	public float fUIManaTime;

	public float ScaleFromStrength()
	{
		// Strength 20 gives 1.0, strength 40 gives 1.15, and strength 0 gives 0.85.
		float fRet = 0.85f + prop.fStrength / NORMAL_STRENGTH * 0.15f;
		// Only non-queens are capped at 1.2, so a strength of 60 (1.3) becomes 1.2 unless the
		// character is a queen.
		if((iCaps & CAP_QUEEN) == 0 && fRet > 1.2f)
			fRet = 1.2f;
		return fRet;
	}

	public void CalcLocalMatrix()
	{
		// Scale
		float fS = ScaleFromStrength();
		// The collision radius scales with the model; 1.53 matches the constructor's default at
		// scale 1.
		fRadius = 1.53f * fS;
		mLocal.Scaling(fS, fS, fS);
	}

	public void CalcLocalModelMatrix()
	{
		// Tests bit 4, so globules take this smaller scale and the higher offset.
		if(((iCaps & CAP_NOCHANGE_MATERIAL) > 0)) 
		{
			ISGlobal.mS.Scaling(0.08f, 0.08f, 0.08f);
			ISGlobal.mT.Translation(0f, -1f, 0f);
		}
		else
		{
			ISGlobal.mS.Scaling(0.09f, 0.09f, 0.09f);
			ISGlobal.mT.Translation(0f, -1.05f, 0f);
		}
		// The product goes to mLocalModel; ISGlobal.mS and ISGlobal.mT are scratch and are
		// overwritten later by other methods.
		ISGlobal.mS.Multiply(ISGlobal.mT, mLocalModel);
	}

	public void InitAnimation(CAnimationMixer pAM)
	{
		// Track 0 starts as animation set 0; the movement routines later fade it to other sets.
		pAnimMixer = pAM;
		animController = new CAnimationController(pAnimMixer);
		animController.AddTrack(pAnimMixer.GetAnimationSet(0));
	}

	public static int PriceForChar(int iCaps)
	{		
		// Warrior and defender are priced as one choice, with warrior winning if both are set. For
		// example, warrior + long range + heal in time costs 10 + 10 + 5 + 5 = 30. Hero, queen and
		// globule bits add nothing.
		int iRet = PRICE_CREATECHAR;
		if((iCaps & CAP_WARRIOR) > 0)
			iRet += PRICE_WARRIOR;
		else if((iCaps & CAP_DEFENDER) > 0)
			iRet += PRICE_DEFENDER;
		if((iCaps & CAP_HEALINTIME) > 0)
			iRet += PRICE_HEALINTIME;
		if((iCaps & CAP_CONTROLABLE) > 0)
			iRet += PRICE_CONTROLABLE;
		if((iCaps & CAP_LONGRANGE) > 0) // Shooter
			iRet += PRICE_LONGRANGE;
		if((iCaps & CAP_GOLD) > 0)
			iRet += PRICE_GOLD;
		if((iCaps & CAP_HEALER) > 0)
			iRet += PRICE_HEALER;
		if((iCaps & CAP_BOOSTER) > 0)
			iRet += PRICE_BOOSTER;
		if((iCaps & CAP_SLOWENEMY) > 0)
			iRet += PRICE_SLOWENEMY;
		if((iCaps & CAP_HEROHUNTER) > 0)
			iRet += PRICE_HEROHUNTER;
		if((iCaps & CAP_MAGICIANHUNTER) > 0)
			iRet += PRICE_MAGICIANHUNTER;
		return iRet;
	}

	public static int NumCaps(int iCaps)
	{
		// Warrior and defender together count once, so warrior + defender + gold gives 2.
		// Reproduce compares this count against queenProp.iNumCaps.
		int ret = 0;
		if(((iCaps & CAP_WARRIOR) > 0) || ((iCaps & CAP_DEFENDER) > 0))
			ret++;
		if((iCaps & CAP_CONTROLABLE) > 0)
			ret++;
		if((iCaps & CAP_HEALINTIME) > 0)
			ret++;
		if((iCaps & CAP_LONGRANGE) > 0) // Shooter
			ret++;
		if((iCaps & CAP_GOLD) > 0)
			ret++;
		if((iCaps & CAP_HEALER) > 0)
			ret++;
		if((iCaps & CAP_BOOSTER) > 0)
			ret++;
		if((iCaps & CAP_SLOWENEMY) > 0)
			ret++;
		if((iCaps & CAP_HEROHUNTER) > 0)
			ret++;
		if((iCaps & CAP_MAGICIANHUNTER) > 0)
			ret++;

		return ret;
	}
	
	public static boolean CapsMatch(int iCap, int iSelected)
	{
		// Tells whether iCap may be added to the selection iSelected. Warrior and defender exclude
		// each other, slow and boost exclude each other, and hunters, heal in time, controllable
		// and long range need warrior or defender already selected. Any other cap always matches,
		// so CapsMatch(CAP_LONGRANGE, CAP_HEALER) is false and CapsMatch(CAP_GOLD, 0) is true.
		switch(iCap)
		{
			case CAP_WARRIOR: if((iSelected & CAP_DEFENDER) > 0) return false; break;
			case CAP_DEFENDER: if((iSelected & CAP_WARRIOR) > 0) return false; break;
			case CAP_HEROHUNTER:
			case CAP_MAGICIANHUNTER:
			case CAP_HEALINTIME:
			case CAP_CONTROLABLE:
			case CAP_LONGRANGE: if((((iSelected & CAP_DEFENDER) == 0) && ((iSelected & CAP_WARRIOR) == 0))) return false; break;
			case CAP_SLOWENEMY: if((iSelected & CAP_BOOSTER) > 0) return false; break;
			case CAP_BOOSTER: if((iSelected & CAP_SLOWENEMY) > 0) return false; break;
		}
		return true;
	}

	public static float CalcUpgradeTime(float fGold)
	{
		// 1000 gold gives 2.5, and any price of 3250 or more hits the cap of 7.
		float fT = fGold * 0.002f + 0.5f;
		if(fT > 7)
			fT = 7;
		return fT;
	}


	public static final int UT_POWER = 1;
	public static final int UT_HEALPERSECOND = 4;
	public static final int UT_LONGRANGE = 5;
	public static final int UT_MAXMANA = 6;
	public static final int UT_GOLD = 7;
	public static final int UT_MANAPERSECOND = 8;

	// Queen upgrades
	public static final int UT_Q_NUM_CAPS = 31;
	public static final int UT_Q_MAX_ENERGY = 32;
	public static final int UT_Q_EPR = 33;// Eng pro rate
	public static final int UT_Q_REPRO_TIME = 34;
	public static final int UT_Q_CHILD_POWER = 35;

	/**
	 * Returns the next value and writes its gold cost to piGold[0]. Only UT_GOLD accepts a null
	 * piGold, and an unlisted ut returns 0 and leaves piGold unchanged.
	 */
	public static float GetNextUpgrade(int ut, float fCurrent, int iLevel, int[] piGold)
	{
		float fNext = 0f;
		switch(ut)
		{
		case UT_POWER: 
			// Level 2 costs 4 * 11 = 44 and adds 0.2; level 4 costs 16 * 13 = 208, doubled to 416,
			// and adds 0.4.
			piGold[0] = iLevel * iLevel * (iLevel + 9); 
			if(iLevel > 3)
				piGold[0] *= 2;
			fNext = fCurrent + iLevel *0.1f; break;
		case UT_HEALPERSECOND: piGold[0] = iLevel * iLevel * iLevel * 15; fNext = fCurrent + 1.0f;	break;
		case UT_MAXMANA: piGold[0] = iLevel * iLevel * iLevel * 8; fNext = fCurrent + 10f * iLevel; break;
		case UT_MANAPERSECOND: piGold[0] = iLevel * iLevel * 30; fNext = fCurrent + 1.0f; break;
		case UT_LONGRANGE: piGold[0] = iLevel * iLevel * 20; fNext = fCurrent + 1.0f; break;
		case UT_GOLD: 
			if(piGold != null)
				piGold[0] = iLevel * iLevel * iLevel * 20; 
			// The value ignores fCurrent: level 1 gives 0.5 and level 2 gives 0.333. As
			// prop.fGoldTime this is the payout interval, so higher levels pay more often.
			fNext = 1f / (iLevel + 1);  break;
		// Queen upgrades
		case UT_Q_CHILD_POWER: piGold[0] = iLevel * iLevel * iLevel * 100; fNext = fCurrent + 1f; break;
		case UT_Q_MAX_ENERGY: piGold[0] = iLevel * iLevel * 70; fNext = fCurrent + 40.0f + 20.0f * iLevel; break;
		// Level 2 costs (20 + 70) * 4 = 360.
		case UT_Q_EPR: piGold[0] = (iLevel * 10 + 70) * (iLevel * iLevel); fNext = fCurrent + 1.0f; break;
		// The only upgrade that lowers its value, by 1 per level.
		case UT_Q_REPRO_TIME: piGold[0] = iLevel * iLevel * 50; fNext = fCurrent - 1f; break;
		case UT_Q_NUM_CAPS: piGold[0] = iLevel * iLevel * iLevel * 50; fNext = fCurrent + 1.0f; break;
		}

		return fNext;
	}


	public CCharController(int caps, int intendedCaps, int value)
	{
		mLocal.Identity();
		mLocalModel = new CMatrix();
		mWorld = new CMatrix();
		vPosition = new CVector3();
		vFrontDir = new CVector3(0, 1, 0);
		vTargetPos = new CVector3();
		m_vTargetDir = new CVector3();
		BS = new SBoundingSphere();

		pTargetAttack = null;

		fSpeedCoef = 1;
		fRotationSpeed = 10f;
		fVectorOrient = 0.0f;
		fOrientation = 0.0f;
		fRotateZ = 0.0f;
		fRadius = 1.53f;
		iCaps = caps;
		iIntendedCaps = intendedCaps;
		m_iValue = value;
		iLastAttackerClan = 0;
		bUnderAttack = false;
		state = ECharState.CS_STAND;
		animController = null;
		iUpgrade = 0;

		// A queen's -1.0 is assigned after a hero's -0.4, so it wins if both bits are set.
		// heroProp and queenProp exist only when their bit is set, and every path that uses them
		// checks that bit first.
		m_fZ = G.RandomNumber(-7, 11) * 0.05f;
		if((caps & CAP_HERO) > 0)
		{
			heroProp = new SHeroProp();
			m_fZ = -0.4f;
		}
		else heroProp = null;
		if((caps & CAP_QUEEN) > 0)
		{
			queenProp = new SQueenProp();
			m_fZ = -1.0f;
		}
		else queenProp = null;

		m_iStateVariant = 0;
		m_fFigureControlTime = 0;
		m_fGoldTime = 0;

		// No animation, model, holder or clan is set here; InitAnimation and the caller must
		// supply them.
		m_fTrackTime = 0;

		fUIHPAlpha = 0;
		fUIManaAlpha = 0;
		fUIHPTime = 0;
		fUIManaTime = 0;

		bInView = false;

		// Starts "far" so the 0.6 arrival checks do not fire before any target position is set.
		fPosDist = 100f;

		// A random starting value staggers each character's first ambient sound.
		m_fSFXTime = G.RandomNumber(1, 11);
	}

	public void Control(int iControl)
	{
		// Must run before iLastControl is overwritten, because ControlSoundfx detects the start of
		// an attack by comparing against the previous frame's bits.
		ControlSoundfx(iControl);

		if(iControl > 0)
			bChangeFlags |= CF_CONTROL;

		// Stored as a short, so only the low 16 bits of the control mask are kept.
		iLastControl = (short)iControl;

		DoUpgrade();
		// Reset after DoUpgrade so that this frame's modifiers (turning, ACT_SLOW, GoToPos, birth)
		// never stack across frames.
		fSpeedCoef = 1;

		// The first matching branch decides the animation routine, so hero beats queen, long range
		// beats warrior, and warrior beats defender. A hero's base armor comes from the user's
		// profile, the multiplayer profile or its clan AI, in that order.
		if((iCaps & CAP_HERO) > 0)
		{
			if(iClan == G.g_iUserClan)
				OthersEffect(SHeroProp.ArmorEffect(G.g_Profile.iHArmor));
			else if(CMPGP.MPState > 0)
				OthersEffect(SHeroProp.ArmorEffect(heroProp.mpProfile.iHArmor));
			else OthersEffect(SHeroProp.ArmorEffect(heroProp.pCAI.iHArmor));
			HeroSpecific();
			WarriorMovement(iControl);
		}
		else if((iCaps & CAP_QUEEN) > 0)
			QueenMovement(iControl);
		else if((iCaps & CAP_LONGRANGE) > 0)
		{
			OthersEffect(0f);
			ShooterMovement(iControl);
		}
		else if((iCaps & CAP_WARRIOR) > 0)
		{
			OthersEffect(0f);
			WarriorMovement(iControl);
		}
		else if((iCaps & CAP_DEFENDER) > 0)
		{
			OthersEffect(0f);
			DefenderMovement(iControl);
		}
		else if((iCaps & CAP_GLOBULE) > 0)
			GlobuleMovement(iControl);
		else NormalMovement(iControl);

		// Subtracting instead of zeroing keeps the overshoot, so with fGoldTime 0.5 and 0.6
		// elapsed the unit pays once and keeps 0.1; at most one payout happens per frame. When the
		// clan AI is null the gold is dropped.
		if(((iCaps & CAP_QUEEN) == 0) && ((iCaps & CAP_GOLD) > 0))
		{
			m_fGoldTime += ISGlobal.fdTime;
			if(m_fGoldTime > prop.fGoldTime)
			{
				m_fGoldTime -= prop.fGoldTime;
				if(iClan == G.g_iUserClan)
					G.g_iGold += GOLD_ADD;
				else
				{
					CClanAI cai = G.GetClanAI(iClan);
					if(cai != null)
						cai.iGold += GOLD_ADD;
				}
				if(bInView)
					G.CreateGoldOverHead(vPosition);
			}
		}

		// The direction to the attack target is recomputed every frame, so m_vTargetDir and fTargetDist
		// stay current. With flag 1024 the character also turns to face the target.
		if(pTargetAttack != null)
		{
			CalcTarget(false);
			if((iControl & CCharAI.ACT_ATTACK) > 0)
				vFrontDir.SetTo(m_vTargetDir);
		}
		else if((iCaps & CAP_QUEEN) == 0)
			bUnderAttack = false;

		// Movement
		if((iControl & CCharAI.ACT_MOVE) > 0)
		{
			// Animation to Move
			if(state != ECharState.CS_BORE)
				state = ECharState.CS_MOVE;

			// Orientation
			if((iControl & CCharAI.ACT_USE_POS) > 0)
				GoToPos();
			else if(!((iControl & CCharAI.ACT_ATTACK) > 0))
			{
				ControlDirection(iControl);
				fPosDist = 100f;
			}

			// Vector movement
			if((iControl & CCharAI.ACT_SLOW) > 0)
				fSpeedCoef *= 0.5f;
			vPosition.X += vFrontDir.X * prop.fSpeed * fSpeedCoef * ISGlobal.fdTime;
			vPosition.Y += vFrontDir.Y * prop.fSpeed * fSpeedCoef * ISGlobal.fdTime;
			vPosition.Z += vFrontDir.Z * prop.fSpeed * fSpeedCoef * ISGlobal.fdTime;

			if(vPosition.Z < m_fZ - 0.1f)
				vPosition.Z += ISGlobal.fdTime;
			else if(vPosition.Z > m_fZ + 0.1f)
				vPosition.Z -= ISGlobal.fdTime;

			// Collision is resolved after the move so the pushed-out position is what Update uses.
			if(!((iControl & CCharAI.ACT_NOCD) > 0))
				CDChar();

			// CF_POSITION is flagged only while still travelling. On arrival, within 0.6 and not
			// attacking, the move bit is removed from iLastControl, so sound edge checks and
			// NetControl replays see no move.
			if((fPosDist > 0.6f) || ((iControl & CCharAI.ACT_ATTACK) > 0))
				bChangeFlags |= CF_POSITION;
			else iLastControl &= ~CCharAI.ACT_MOVE;

		}
		else 
		{
			if(state != ECharState.CS_BORE)
				state = ECharState.CS_STAND;
		}
		ControlOrientation(iControl);

		// Requires pTargetAttack to be non-null. An invulnerable hero still deals the hit but does
		// not register itself as the target's attacker or as its leader's intruder.
		if((iControl & CCharAI.ACT_FIGHT) > 0) // Attack
		{
			if(!((iCaps & CAP_HERO) > 0) || !heroProp.IsInvulnerable())
			{
				// Set attacker
				if(pTargetAttack.pTargetAttack == null)
					pTargetAttack.pTargetAttack = this;
				else if((pTargetAttack.pTargetAttack.iCaps & CAP_MARTIAL) == 0)
					pTargetAttack.pTargetAttack = this;

				pTargetAttack.bUnderAttack = true;

				// Set Intruder
				if(pMyHC.ai.pCharToFollow != null && ((pMyHC.ai.pCharToFollow.control.iCaps & CAP_HERO) > 0) &&
						!pMyHC.ai.pCharToFollow.ai.HeroEscapes())
					pMyHC.ai.pCharToFollow.control.heroProp.pIntruder = this;
			}
			// Applied on every frame that carries ACT_FIGHT, not once per animation cycle.
			pTargetAttack.prop.ApplyHit(prop);
			pTargetAttack.iLastAttackerClan = iClan;
			pTargetAttack.fUIHPTime = 5f;
			pTargetAttack.bChangeFlags |= CF_HP;
		}
		else if((iControl & CCharAI.ACT_HEAL) > 0)
		{
			pTargetAttack.prop.ApplyHeal(prop);
			pTargetAttack.bChangeFlags |= CF_HP;
			pTargetAttack.fUIHPTime = 3f;
			fUIManaTime = 3f;
			bChangeFlags |= CF_MANA;
		}
		else if((iControl & CCharAI.ACT_MAGIC) > 0)
		{
			// Spawn point (0, 12, 15) in model space, taken through the previous frame's mWorld.
			// Effect type 2 is boost and type 3 is freeze, and the target is dropped after the
			// single cast.
			ISGlobal.v3.Set(0, 12, 15);
			mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
			if((iControl & CCharAI.ACT_BOOST) > 0)
			{
				pTargetAttack.prop.ApplyBoost(prop);
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 2);
			}
			else 
			{
				pTargetAttack.prop.ApplyFreeze(prop);
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 3);
			}
			fUIManaTime = 3f;
			bChangeFlags |= CF_MANA;
			pTargetAttack = null;
		}

		// Runs after all movement so that mWorld and BS reflect this frame's position before
		// prop.Control and the UI bars update.
		Update();
		prop.Control();
		ControlBars();

		CreateTrack(iControl);
	}


	public void NetControl(SNetCharData ncd)
	{
		// Replays a character from network data: direction, position, HP and mana come from ncd.
		// No movement, collision, damage or heal is computed here, and only the spell visuals are
		// created. With a null ncd the last control repeats unless CMPGP.g_bUpdated is set, in
		// which case the character idles.
		int iControl;
		if(ncd != null)
		{
			iControl = ncd.control;
			vFrontDir.X = ncd.xDir;
			// xDir must lie within [-1, 1]. For example, 0.6 gives Y = 0.8, or -0.8 with
			// CF_NEGATIVE_DIR set. Z is left unchanged.
			if((ncd.flags & CF_NEGATIVE_DIR) > 0)
				vFrontDir.Y = -(float)Math.sqrt(1f - vFrontDir.X * vFrontDir.X);
			else vFrontDir.Y = (float)Math.sqrt(1f - vFrontDir.X * vFrontDir.X);

			if((ncd.flags & CF_POSITION) > 0)
			{
				vPosition.X = ncd.x;
				vPosition.Y = ncd.y;
			}
			if((ncd.flags & CF_HP) > 0)
			{
				fUIHPTime = 5f;
				prop.fHitpoint = ncd.hp;
				iLastAttackerClan = ncd.lastAttackerClan;
			}
			if((ncd.flags & CF_MANA) > 0)
			{
				prop.fMana = ncd.mana;
				fUIManaTime = 3f;
			}
		}
		else
		{
			if(CMPGP.g_bUpdated)
				iControl = 0;
			else iControl = iLastControl;
		}

		ControlSoundfx(iControl);

		iLastControl = (short)iControl;

		DoUpgrade();

		if((iCaps & CAP_HERO) > 0)
		{
			if(iClan == G.g_iUserClan)
				OthersEffect(SHeroProp.ArmorEffect(G.g_Profile.iHArmor));
			else if(CMPGP.MPState > 0)
				OthersEffect(SHeroProp.ArmorEffect(heroProp.mpProfile.iHArmor));
			else OthersEffect(SHeroProp.ArmorEffect(heroProp.pCAI.iHArmor));
			HeroSpecific();
			WarriorMovement(iControl);
		}
		else if((iCaps & CAP_QUEEN) > 0)
			QueenMovement(iControl);
		else if((iCaps & CAP_LONGRANGE) > 0)
		{
			OthersEffect(0f);
			ShooterMovement(iControl);
		}
		else if((iCaps & CAP_WARRIOR) > 0)
		{
			OthersEffect(0f);
			WarriorMovement(iControl);
		}
		else if((iCaps & CAP_DEFENDER) > 0)
		{
			OthersEffect(0f);
			DefenderMovement(iControl);
		}
		else if((iCaps & CAP_GLOBULE) > 0)
			GlobuleMovement(iControl);
		else NormalMovement(iControl);

		// Unlike Control, gold is credited here only to the user's clan.
		if(((iCaps & CAP_QUEEN) == 0) && ((iCaps & CAP_GOLD) > 0))
		{
			m_fGoldTime += ISGlobal.fdTime;
			if(m_fGoldTime > prop.fGoldTime)
			{
				m_fGoldTime -= prop.fGoldTime;
				if(iClan == G.g_iUserClan)
					G.g_iGold += GOLD_ADD;
				if(bInView)
					G.CreateGoldOverHead(vPosition);
			}
		}

		if(vPosition.Z < m_fZ - 0.1f)
			vPosition.Z += ISGlobal.fdTime;
		else if(vPosition.Z > m_fZ + 0.1f)
			vPosition.Z -= ISGlobal.fdTime;

		ControlOrientation(iControl);

		if((iControl & CCharAI.ACT_MAGIC) > 0)
		{
			ISGlobal.v3.Set(0, 12, 15);
			mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
			if((iControl & CCharAI.ACT_BOOST) > 0)
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 2);
			else G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 3);
		}

		Update();
		prop.Control();
		ControlBars();

		CreateTrack(iControl);
	}

	public void ControlBars()
	{
		// An HP timer of 5 fades the bar in over about 0.5 s at 2 per second, holds it, and fades
		// it out once the timer drops to 0.1. The alpha is not clamped, so it can pass 1 or 0 by
		// one frame's step.
		if(fUIHPTime > 0)
			fUIHPTime -= ISGlobal.fdTime;
		if(fUIHPTime > 0.1f)
			{
				if(fUIHPAlpha < 1f)
					fUIHPAlpha += ISGlobal.fdTime * 2f;
			}
		else 
		{
			if(fUIHPAlpha > 0)
				fUIHPAlpha -= ISGlobal.fdTime * 2f;
		}

		if(fUIManaTime > 0)
			fUIManaTime -= ISGlobal.fdTime;
		if(fUIManaTime > 0.1f)
		{
			if(fUIManaAlpha < 1f)
				fUIManaAlpha += ISGlobal.fdTime * 2f;
		}
		else 
		{
			if(fUIManaAlpha > 0)
				fUIManaAlpha -= ISGlobal.fdTime * 2f;
		}
	}
	public void ControlDirection(int dwDir)
	{
		// Any turn halves the speed coefficient. vFrontDir is rebuilt from fVectorOrient even when
		// no turn bit is set.
		if((dwDir & CCharAI.ACT_TURNRIGHT) > 0)
		{
			fVectorOrient += fRotationSpeed * ISGlobal.fdTime;
			fSpeedCoef = 0.5f;
		}
		else if((dwDir & CCharAI.ACT_TURNLEFT) > 0)
		{
			fVectorOrient -= fRotationSpeed * ISGlobal.fdTime;
			fSpeedCoef = 0.5f;
		}

		ISGlobal.mR.RotationZ(fVectorOrient);
		ISGlobal.mR.MultiplyV3(vLocalFrontDir, vFrontDir, 0f);
	}

	public void ControlOrientation(int iControl)
	{
		final float fMaxRotate = ISConstants.PI_3;

		// ACT_Z_ORIENT is 4|64|128|256|512: attacking, healing, casting or the 512 fight flag all allow
		// free rotation toward the front direction.
		if((iControl & CCharAI.ACT_Z_ORIENT) > 0)
		{ // Free rotation
			// atan gives an angle within plus or minus pi/2; X = 0 with Y > 0 divides to infinity
			// and yields pi/2. fRotateZ approaches f without overshooting.
			float f = (float)Math.atan(vFrontDir.Y / vFrontDir.X);
			if(fRotateZ > f)
			{
				fRotateZ -= fRotationSpeed * ISGlobal.fdTime;
				if(fRotateZ < f)
					fRotateZ = f;
			}
			else
			{
				fRotateZ += fRotationSpeed * ISGlobal.fdTime;
				if(fRotateZ > f)
					fRotateZ = f;
			}

			// In free mode the tilt only follows the sign of X and stays at the clamp while X
			// keeps its sign.
			if(vFrontDir.X > 0)
			{
				fOrientation += fRotationSpeed * ISGlobal.fdTime;
				if(fOrientation > fMaxRotate)
					fOrientation = fMaxRotate;
			}
			else 
			{
				fOrientation -= fRotationSpeed * ISGlobal.fdTime;
				if(fOrientation < -fMaxRotate)
					fOrientation = -fMaxRotate;
			}
		}
		else // Turn to one side only
		{
			boolean bSideways = false;
			if(fRotateZ > 0)
			{
				fRotateZ -= fRotationSpeed * ISGlobal.fdTime;
				if(fRotateZ < 0)
					fRotateZ = 0;
			}
			else
			{
				fRotateZ += fRotationSpeed * ISGlobal.fdTime;
				if(fRotateZ > 0)
					fRotateZ = 0;
			}
			// A tilt is built only while moving, more than 0.6 from the goal, and heading mostly
			// sideways (|X| > 0.7). Otherwise bSideways or the test below relaxes fOrientation
			// back to 0 at the same rate.
			if(((iControl & CCharAI.ACT_MOVE) > 0) && (fPosDist > 0.6f))
			{
				if(vFrontDir.X > 0.7f)
				{
					fOrientation += fRotationSpeed * ISGlobal.fdTime;
					if(fOrientation > fMaxRotate)
						fOrientation = fMaxRotate;
				}
				else if(vFrontDir.X < -0.7f)
				{
					fOrientation -= fRotationSpeed * ISGlobal.fdTime;
					if(fOrientation < -fMaxRotate)
						fOrientation = -fMaxRotate;
				}
				else bSideways = true;
			}

			if(!((iControl & CCharAI.ACT_MOVE) > 0) || (fPosDist < 0.6f) || bSideways)
			{
				if(fOrientation > 0)
				{
					fOrientation -= fRotationSpeed * ISGlobal.fdTime;
					if(fOrientation < 0)
						fOrientation = 0;
				}
				else
				{
					fOrientation += fRotationSpeed * ISGlobal.fdTime;
					if(fOrientation > 0)
						fOrientation = 0;
				}
			}
		}
	}

	public void GoToPos()
	{
		CalcTarget(true);
		vFrontDir.SetTo(m_vTargetDir);
		// Within LOOSE_DIST (3) the speed falls linearly, so 1.5 away gives 0.5 and the character
		// eases to a stop.
		if(fPosDist < LOOSE_DIST)
			fSpeedCoef = fPosDist / LOOSE_DIST;
	}


	public void Update()
	{
		// While boosted the scale is recomputed every frame, because the boost can change
		// strength.
		if(prop.bBoostEnable)
			CalcLocalMatrix();

		// A Z rotation under 0.01 is skipped and only the Y tilt is used.
		if((fRotateZ > 0.01f) || (fRotateZ < -0.01f))
		{
			ISGlobal.mTmp.RotationZ(fRotateZ);
			ISGlobal.mS.RotationY(fOrientation);
			ISGlobal.mS.Multiply(ISGlobal.mTmp, ISGlobal.mR);
		}
		else ISGlobal.mR.RotationY(fOrientation);
		ISGlobal.mT.Translation(vPosition.X, vPosition.Y, vPosition.Z);
		ISGlobal.mR.Multiply(ISGlobal.mT, ISGlobal.mWorld);


		// The world matrix is the model-fit matrix times the scale times the rotation and
		// translation. pModel must be set before this runs.
		mLocalModel.Multiply(mLocal, ISGlobal.mTmp);
		ISGlobal.mTmp.Multiply(ISGlobal.mWorld, mWorld);
		pModel.GetBoundingSphere(BS, mWorld);
		BS.fRadius *= 1.5f;

	}

	public void CDChar() // Assume only X, Y coordinate
	{
		// Checks each character in G.g_Chars. A cheap XY box of both radii plus LOOSE_DIST filters
		// before the exact distance test. Only this character moves, pushed out by the overlap
		// along the separation vector, which includes the Z difference. For example, radii 1.53
		// and 1.53 at distance 2.5 push it out by 0.56.
		int iNum = G.g_Chars.size();
		for(int i = 0; i < iNum; i++)
		{
			CCharController pCC = G.g_Chars.get(i).control;
			if((pCC != this))
			{
				float fRange = fRadius + pCC.fRadius + LOOSE_DIST;
				if((vPosition.X > pCC.vPosition.X - fRange) && (vPosition.X < pCC.vPosition.X + fRange) &&
						(vPosition.Y > pCC.vPosition.Y - fRange) && (vPosition.Y < pCC.vPosition.Y + fRange))
				{
					ISGlobal.v3.X = vPosition.X - pCC.vPosition.X;
					ISGlobal.v3.Y = vPosition.Y - pCC.vPosition.Y;
					ISGlobal.v3.Z = vPosition.Z - pCC.vPosition.Z;
					float fD = ISGlobal.v3.Normalize();
					if(fD < fRadius + pCC.fRadius)
					{
						fD = fRadius + pCC.fRadius - fD;
						vPosition.X += ISGlobal.v3.X * fD;
						vPosition.Y += ISGlobal.v3.Y * fD;
						vPosition.Z += ISGlobal.v3.Z * fD;
					}
				}
			}
		}
	}

	public int Reproduce(int iChildCaps, int intendedCaps, int price)
	{
		// Returns 0 when energy is short, -1 when the child has more caps than queenProp.iNumCaps
		// allows, and 1 otherwise. Energy is checked first and charged up front. Caps 0 means
		// "give birth now" using the stored m_iUse1, m_iUse2 and m_iValue, except when
		// CMPGP.MPState is 2.
		if(iChildCaps == 0)
		{
			if(CMPGP.MPState != 2)
				Reproduce();
		}
		else
		{



			float fEnergyCost = SQueenProp.ReproductionEnergy(iChildCaps);
			if(fEnergyCost > queenProp.fEnergy)
				return 0;
			else if(NumCaps(iChildCaps) > queenProp.iNumCaps) // Not possible
				return -1;				
			queenProp.fEnergy -= fEnergyCost;
			iUpgrade = 2;
			m_iUse1 = iChildCaps;
			m_iUse2 = intendedCaps;
			// The child's price replaces the queen's m_iValue.
			m_iValue = price;
			m_bOncePerAnim = false;
			state = ECharState.CS_BORE;


			animController.ResetTracks();
			animController.AddTrack(G.asQueenBore);
			animController.SetStopPosition(0, G.asQueenBore.GetMaxTime());
			SAnimationTrack track = animController.GetTrack(0);
			// The speed makes one full play of the birth animation last queenProp.fReproTime; for
			// example, a track of length 2 with fReproTime 10 gets speed 0.2.
			animController.SetSpeed(0, (track.fMaxTime - track.fMinTime) / queenProp.fReproTime);		}

		return 1;
	}

	public void Reproduce()
	{
		CSP.PlayChars(CSP.ESoundID.SID_BIRTH, vPosition);

		// The child is placed at the queen's position shifted by -fRadius in Y, then initialised
		// from the stored caps.
		SHoldChar pHC = G.CreateChar(null, iClan, m_iUse1, m_iUse2, m_iValue, queenProp.iChildSkin);

		// Send Multiplayer MSG
		if(CMPGP.MPState == 1)
		{
			// Three bytes: the message type, the parent's id and the child's id.
			byte[] msg = new byte[3];
			msg[0] = SNetworkMessage.NMSG_REPRODUCE;
			msg[1] = pMyHC.id;
			msg[2] = pHC.id;
			UI.g_GPServices.SendMessage(msg);
		}

		pHC.control.vPosition.SetTo(vPosition);
		pHC.control.vPosition.Y -= fRadius;



		pHC.control.prop.Init(m_iUse1);

		pHC.control.CalcLocalMatrix();
		pHC.ai.iNoAttackFlag = pMyHC.ai.iNoAttackFlag;

		// Applies iChildrenBasePowerLevel - 1 UT_POWER steps from the child's current level. From
		// level 1 with base level 3 this adds 0.1, then 0.2, and ends at level 3. The gold cost
		// written to iGold is discarded.
		if(queenProp.iChildrenBasePowerLevel > 1)
		{
			int[] iGold = new int[1];
			for(int i = 1; i < queenProp.iChildrenBasePowerLevel; i++)
			{
				pHC.control.prop.fPower = GetNextUpgrade(CCharController.UT_POWER, pHC.control.prop.fPower, pHC.control.prop.iPowerLevel, iGold);
				pHC.control.prop.iPowerLevel++;
			}
			pHC.control.prop.CalcFightProps(pHC.control.iCaps);
			pHC.control.prop.CalcHitPoint();
			pHC.control.CalcLocalMatrix();
		}


		// A spell bit wins over warrior, and warrior wins over defender; a child with none of
		// these stays around the queen.
		if((m_iUse1 & CCharController.CAP_MAGICIAN) > 0)
			pHC.ai.ChangeState(CCharAI.EAIState.AI_LOOKFOR_FOLLOWER, pMyHC);
		else if((m_iUse1 & CCharController.CAP_WARRIOR) > 0)
		{
			pHC.ai.ChangeState(CCharAI.EAIState.AI_LOOKFOR_HERO, null);
			pHC.ai.SetCheckNow();
		}
		else if((m_iUse1 & CCharController.CAP_DEFENDER) > 0)
			pHC.ai.ChangeState(CCharAI.EAIState.AI_DEFEND_PATROL, pMyHC);
		else pHC.ai.ChangeState(CCharAI.EAIState.AI_AROUND_QUEEN, pMyHC);
	}
	
	public float GetRemainedReproTime()
	{
		SAnimationTrack track = animController.GetTrack(0);
		// The remaining track fraction times fReproTime; a track 0..2 at time 1.5 with fReproTime
		// 10 gives 0.5 * 5 = 2.5.
		return (track.fMaxTime - track.fTime) * (queenProp.fReproTime / (track.fMaxTime - track.fMinTime));
	}

	public int GetFetusCaps()
	{
		// The intended caps of the child being born, valid only while iUpgrade is 2.
		return m_iUse2;
	}

	public SHeroProp heroProp;
	public SQueenProp queenProp;

	/**
	 * Radius for slowing in GoToPos and the collision broad-phase margin; the stand animation
	 * replaces the move animation below half of it (1.5).
	 */
	public static final float LOOSE_DIST = 3.0f;

	/**
	 * One accumulator shared by every sound branch, so time carries over when the branch changes.
	 */
	private float m_fSFXTime;

	/**
	 * Latch that lets a one-shot event (bullet, heal spell, birth) fire once per animation cycle;
	 * the routines reset it when track time is below 35%.
	 */
	private boolean m_bOncePerAnim;
	public short iLastControl;

	public boolean bInView; // Only in view

	// Tracks
	private float m_fTrackTime;

	public void ReproduceNow()
	{
		// Completes a birth immediately. The child is spawned only if the 90% point in
		// QueenMovement has not already spawned it.
		if(state == ECharState.CS_BORE)
		{
			if(!m_bOncePerAnim)
			{
				m_bOncePerAnim = true;
				Reproduce(0, 0, 0);
			}
			iUpgrade = 0;
			state = ECharState.CS_STAND;

			if((G.g_pSelectedChar != null) && (G.g_pSelectedChar.control == this) && (UI.g_iCharUIMode > 0) && (iClan == G.g_iUserClan))
				UI.CreateCharsUI(G.g_pSelectedChar, 1);
		}
	}

	private void QueenMovement(int iControl)
	{
		// queenProp.Control runs every frame before the animation is chosen.
		queenProp.Control();
		switch(state)
		{
		case CS_STAND:
		{
			if((iControl & CCharAI.ACT_HAPPY) > 0)
			{
				animController.FadeToAnimSet(G.asQueenHappy, 0.3f);
				// This break leaves the whole state switch, so the happy animation keeps its own
				// speed instead of getting the 3 set below.
				break;
			}
			// Below 20% energy the queen sleeps instead of cycling idle figures.
			if(queenProp.fEnergy < queenProp.fMaxEnergy * 0.2f)
				animController.FadeToAnimSet(G.asQueenSleep, 0.3f);
			else
			{
				m_fFigureControlTime += ISGlobal.fdTime;
				switch(m_iStateVariant)
				{
				case 0:
					animController.FadeToAnimSet(G.asQueenStand01, 0.5f);
					// After 7 s of plain standing a random figure variant plays; afterwards the
					// timer restarts at a random non-positive value, so the next stand lasts 7 s
					// or longer.
					if(m_fFigureControlTime > 7.0f)
					{
						m_fFigureControlTime = 0;
						m_iStateVariant = G.RandomNumber(1, 3);
					} break;
				case 1:
					animController.FadeToAnimSet(G.asQueenFigure01, 0.5f);
					if(m_fFigureControlTime > 1.5f)
					{
						m_fFigureControlTime = G.RandomNumber(-30, 0) / 10f;
						m_iStateVariant = 0;
					}  break;
				case 2:
					animController.FadeToAnimSet(G.asQueenFigure02, 0.5f);
					if(m_fFigureControlTime > 2.35f)
					{
						m_fFigureControlTime = G.RandomNumber(-30, 0) / 10f;
						m_iStateVariant = 0;
					}  break;
				case 3:
					animController.FadeToAnimSet(G.asQueenFigure03, 0.5f);
					if(m_fFigureControlTime > 2.1f)
					{
						m_fFigureControlTime = G.RandomNumber(-30, 0) / 10f;
						m_iStateVariant = 0;
					} break;
				}
			}

			animController.SetSpeed(0, 3f);
		}
		break;
		case CS_MOVE:
			animController.FadeToAnimSet(G.asQueenMove, 0.3f);
			break;
		case CS_BORE:
		{
			// Zero speed stops movement for the rest of the frame, because Control multiplies
			// position by this coefficient after the routine.
			fSpeedCoef = 0f;
			SAnimationTrack track = animController.GetTrack(0);

			// The child spawns once after 90% of the track, and the birth ends on a later frame
			// past 98%; both cannot happen on the same frame.
			if((track.fTime > track.fMaxTime * 0.9f) && !m_bOncePerAnim)
			{
				m_bOncePerAnim = true;
				Reproduce(0, 0, 0);
			}
			else if(track.fTime > track.fMaxTime * 0.98f)
			{
				iUpgrade = 0;
				state = ECharState.CS_STAND;
				if((G.g_pSelectedChar != null) && (G.g_pSelectedChar.control == this) && (UI.g_iCharUIMode > 0) && (iClan == G.g_iUserClan))
					UI.CreateCharsUI(G.g_pSelectedChar, 1);
			}
		}
		break;
		}
	}

	public void ShooterMovement(int iControl)
	{
		if((iControl & CCharAI.ACT_MOVE) > 0)
		{
			if(((iControl & CCharAI.ACT_USE_POS) > 0) && (fPosDist < LOOSE_DIST / 2))
				animController.FadeToAnimSet(G.asSStand01, 0.3f);
			else animController.FadeToAnimSet(G.asSMove01, 0.3f);
		}
		else if((iControl & CCharAI.ACT_FIGHT) > 0) // Attack
		{
			animController.FadeToAnimSet(G.asSFight01, 0.3f);
			animController.SetSpeed(0, 1f);
			SAnimationTrack track = animController.GetTrack(0);

			// The 35% to 38% band leaves the latch unchanged. With fMaxTime 1, one bullet fires
			// once time passes 0.38 and the next cycle re-arms the latch below 0.35.
			if(track.fTime < track.fMaxTime * 0.35f)
				m_bOncePerAnim = false;
			else if((track.fTime > track.fMaxTime * 0.38f) && !m_bOncePerAnim)
			{
				// The muzzle point (0, 24.75, 5) in model space is taken through mWorld; the
				// bullet is created with 18.0 as its last argument.
				ISGlobal.v3.Set(0, 24.75f, 5f);
				mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
				G.CreateBullet(ISGlobal.v2, vFrontDir, pTargetAttack, 18.0f);
				CSP.PlayChars(CSP.ESoundID.SID_SHOT, vPosition);
				m_bOncePerAnim = true;
			}
		}
		else if((iControl & CCharAI.ACT_HEAL) > 0)
		{
			animController.FadeToAnimSet(G.asNMagic01, 0.3f);
			animController.SetSpeed(0, 0.5f);
			SAnimationTrack track = animController.GetTrack(0);

			if(track.fTime < track.fMaxTime * 0.35f)
				m_bOncePerAnim = false;
			else if((track.fTime > track.fMaxTime * 0.38f) && !m_bOncePerAnim)
			{
				ISGlobal.v3.Set(0, 24.75f, 5f);
				mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 1);
				m_bOncePerAnim = true;
			}
		}
		else animController.FadeToAnimSet(G.asSStand01, 0.3f);

	}

	public void WarriorMovement(int iControl)
	{
		// Unlike the other routines, fighting or ACT_ACTIVATE takes priority over moving here.
		if((iControl & (CCharAI.ACT_FIGHT + CCharAI.ACT_ACTIVATE)) > 0)
		{
			animController.FadeToAnimSet(G.asWFight01, 0.3f);
			animController.SetSpeed(0, 1f);
		}
		else if((iControl & CCharAI.ACT_MOVE) > 0)
		{
			if(((iControl & CCharAI.ACT_USE_POS) > 0) && (fPosDist < LOOSE_DIST / 2))
			{
				// On arrival with ACT_HAPPY the hero plays the happy animation at 1.5 speed
				// instead of standing.
				if(((iControl & CCharAI.ACT_HAPPY) > 0))
				{
					animController.FadeToAnimSet(G.asHappy01, 0.3f);
					animController.SetSpeed(0, 1.5f); 
				}
				else
					animController.FadeToAnimSet(G.asWStand01, 0.3f);
			}
			else animController.FadeToAnimSet(G.asWMove01, 0.3f);
		}
		else if((iControl & CCharAI.ACT_HEAL) > 0)
		{
			animController.FadeToAnimSet(G.asNMagic01, 0.3f);
			animController.SetSpeed(0, 0.5f);
			SAnimationTrack track = animController.GetTrack(0);

			if(track.fTime < track.fMaxTime * 0.35f)
				m_bOncePerAnim = false;
			else if((track.fTime > track.fMaxTime * 0.38f) && !m_bOncePerAnim)
			{
				ISGlobal.v3.Set(0, 24.75f, 5f);
				mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 1);
				m_bOncePerAnim = true;
			}
		}
		else animController.FadeToAnimSet(G.asWStand01, 0.3f);
	}

	public void DefenderMovement(int iControl)
	{
		if((iControl & CCharAI.ACT_MOVE) > 0)
		{
			if(((iControl & CCharAI.ACT_USE_POS) > 0) && (fPosDist < LOOSE_DIST / 2))
				animController.FadeToAnimSet(G.asDStand01, 0.3f);
			else animController.FadeToAnimSet(G.asDMove01, 0.3f);
		}
		else if((iControl & CCharAI.ACT_FIGHT) > 0)
		{
			animController.FadeToAnimSet(G.asDFight01, 0.3f);
			animController.SetSpeed(0, 1f);
		}
		else if((iControl & CCharAI.ACT_HEAL) > 0)
		{
			animController.FadeToAnimSet(G.asNMagic01, 0.3f);
			animController.SetSpeed(0, 0.5f);
			SAnimationTrack track = animController.GetTrack(0);

			if(track.fTime < track.fMaxTime * 0.35f)
				m_bOncePerAnim = false;
			else if((track.fTime > track.fMaxTime * 0.38f) && !m_bOncePerAnim)
			{
				ISGlobal.v3.Set(0, 24.75f, 5f);
				mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 1);
				m_bOncePerAnim = true;
			}
		}
		else animController.FadeToAnimSet(G.asDStand01, 0.3f);
	}


	public void NormalMovement(int iControl)
	{
		if((iControl & CCharAI.ACT_MOVE) > 0)
		{
			if(((iControl & CCharAI.ACT_USE_POS) > 0) && (fPosDist < LOOSE_DIST / 2))
				animController.FadeToAnimSet(G.asNStand01, 0.3f);
			else animController.FadeToAnimSet(G.asNMove01, 0.3f);
		}
		else if((iControl & CCharAI.ACT_HEAL) > 0)
		{
			animController.FadeToAnimSet(G.asNMagic01, 0.3f);
			animController.SetSpeed(0, 0.5f);
			SAnimationTrack track = animController.GetTrack(0);

			if(track.fTime < track.fMaxTime * 0.35f)
				m_bOncePerAnim = false;
			else if((track.fTime > track.fMaxTime * 0.38f) && !m_bOncePerAnim)
			{
				ISGlobal.v3.Set(0, 24.75f, 5);
				mWorld.MultiplyV3(ISGlobal.v3, ISGlobal.v2, 1f);
				G.CreateMagic(ISGlobal.v2, vFrontDir, pTargetAttack, 1);
				m_bOncePerAnim = true;
			}
		}
		else animController.FadeToAnimSet(G.asNStand01, 0.3f);
	}

	public void GlobuleMovement(int iControl)
	{
		if((iControl & CCharAI.ACT_MOVE) > 0)
		{
			animController.FadeToAnimSet(G.asGMove01, 0.3f);
		}
		else if((iControl & CCharAI.ACT_FIGHT) > 0) // Attack
		{
			animController.FadeToAnimSet(G.asGFight01, 0.3f);
			animController.SetSpeed(0, 1f);
		}
		else animController.FadeToAnimSet(G.asGStand01, 0.3f);
	}

	public int RewardToKill()
	{
		// A value above 100 is halved, so 150 gives 75 while 80 gives 80.
		return (m_iValue > 100) ? (m_iValue / 2) : m_iValue; 
	}


	/**
	 * Writes the unit direction into m_vTargetDir and the distance into fPosDist (bPos true, toward
	 * vTargetPos) or fTargetDist (bPos false, toward pTargetAttack). Z is zeroed, so both
	 * distances are measured in the XY plane only. With bPos false pTargetAttack must not be null.
	 */
	public void CalcTarget(boolean bPos)
	{
		if(bPos)
		{
			m_vTargetDir.X = vTargetPos.X - vPosition.X;
			m_vTargetDir.Y = vTargetPos.Y - vPosition.Y;
			m_vTargetDir.Z = 0;
			fPosDist = m_vTargetDir.Normalize();
		}
		else
		{
			m_vTargetDir.X = pTargetAttack.vPosition.X - vPosition.X;
			m_vTargetDir.Y = pTargetAttack.vPosition.Y - vPosition.Y;
			m_vTargetDir.Z = 0;
			fTargetDist = m_vTargetDir.Normalize();
		}
	}

	public void SetTargetPos(CVector3 vPos)
	{
		// Refreshes fPosDist at once, so checks made this frame see the new goal distance.
		vTargetPos.SetTo(vPos);
		CalcTarget(true);
	}

	public void SetTargetAttack(CCharController pTarget)
	{
		pTargetAttack = pTarget;
		if(pTargetAttack == null)
			fTargetDist = 1000;
		else CalcTarget(false);
	}

	// Should be called with Hero control
	public void HeroSpecific()
	{
		// Requires heroProp. The state timer counts down and stops once it is within 0.1.
		// Followers are repositioned only when ORDER_KEEP_POSITION is clear and Track returns
		// true.
		if(heroProp.fTimeToChangeState > 0.1f)
			heroProp.fTimeToChangeState -= ISGlobal.fdTime;
		heroProp.ControlAbilities(pMyHC);
		if(((heroProp.iOrders & SHeroProp.ORDER_KEEP_POSITION) == 0) && heroProp.Track(this))
			heroProp.UpdateFollowersPos();
	}

	// Upgrade types
	// POWER, GOLD, MAXMANA, MANAPERSECOND, HEALPERSECOND, LONGRANGE


	public boolean Upgrade(int ut, float fPrev, float fNext, float fTime, int iPrice)
	{
		// Only one upgrade runs at a time. In multiplayer a pending upgrade is finished instantly
		// instead of being rejected, and a birth (iUpgrade 2) is finished now.
		if(iUpgrade != 0) 
		{
			if(CMPGP.MPState > 0) // Finish previous upgrade
			{
				if(iUpgrade == 2) ReproduceNow();
				else FinishUpgrade();
			}
			else return false;
		}
		// fTime must be above zero, because DoUpgrade divides by it. The price is added to
		// m_iValue, which raises RewardToKill.
		m_fUpgradeTime = fTime;
		m_fUseTime = 0;
		m_fPrevUpgrade = fPrev;
		m_fNextUpgrade = fNext;

		m_iUpgradeType = ut;
		iUpgrade = 1;
		m_iValue += iPrice;
		return true;
	}

	public void OthersEffect(float fMore)
	{
		// The base armor is applied first, then the first same-clan hero in range with ARMORBOOST
		// adds its value. The break stops boosts from stacking, and a hero counts itself.
		prop.fAddArmor = fMore;
		int num = G.g_Heroes.size();
		for(int i = 0; i < num; i++)
		{
			CCharController pCC = G.g_Heroes.get(i).control;

			if((CMath.DistXYPow2(pCC.vPosition, vPosition) < SHeroProp.ABILITY_EFFECT_DIST_POW2) && (pCC.iClan == iClan) && ((pCC.heroProp.iAbilities & SHeroProp.ARMORBOOST) > 0))
			{
				prop.fAddArmor += pCC.heroProp.fArmorBoostVal;
				break;
			}
		}

	}

	// Heroes	
	public void CalcHeroPrice()
	{
		m_iValue = heroProp.HeroValue(prop.iPowerLevel);
	}

	public void ApplyZ()
	{
		// Snaps to the resting height instead of easing toward it.
		vPosition.Z = m_fZ;
	}
// Upgrades
	private void ApplyUpgrade(int ut, float fVal)
	{
		// Keeps progress past 1 from overshooting. With the 0.01 added, a target of 3 becomes 3.01
		// and the int cast for UT_Q_NUM_CAPS gives 3.
		if(fVal > m_fNextUpgrade + 0.01f)
			fVal = m_fNextUpgrade + 0.01f;
		switch(ut)
		{
		case UT_POWER: 
			// Fight props, hit points and scale are recomputed at every interpolation step, so the
			// unit grows smoothly.
			prop.fPower = fVal;
			prop.CalcFightProps(iCaps);
			prop.CalcHitPoint();
			CalcLocalMatrix(); break;
		case UT_HEALPERSECOND: prop.fHPS = fVal; break;
		case UT_MAXMANA:  
			float fOldMaxMana = prop.fMaxMana;
			prop.fMaxMana = fVal;
			// Current mana rises by the same amount as the maximum; for example, max 50 to 60
			// takes mana 20 to 30.
			prop.fMana += prop.fMaxMana - fOldMaxMana;
			break;
		case UT_GOLD: 			
			prop.fGoldTime = fVal;
			break;
		case UT_MANAPERSECOND: prop.fMRPS = fVal; break;
		case UT_LONGRANGE: 
			prop.fRange = fVal; break;
		case UT_Q_NUM_CAPS: 
			queenProp.iNumCaps = (int)fVal;
			break;
		case UT_Q_MAX_ENERGY: 
			queenProp.fMaxEnergy = fVal;
			break;
		case UT_Q_EPR: 
			queenProp.fEngProRate = fVal;
			break;
		case UT_Q_REPRO_TIME: 
			queenProp.fReproTime = fVal;
			break;
		}
	}

	private void OnEndOfUpgrade(int ut)
	{
		// Level counters rise only here. UT_Q_CHILD_POWER has no ApplyUpgrade case; its effect is
		// this counter, which Reproduce uses to pre-level children. Each queen upgrade stores the
		// queen in the profile and saves it.
		switch(ut)
		{
		case UT_POWER: 
			prop.iPowerLevel++;
			if((pMyHC.ai.pCharToFollow != null) && ((pMyHC.ai.pCharToFollow.control.iCaps & CCharController.CAP_HERO) > 0))
				pMyHC.ai.pCharToFollow.control.heroProp.SortFollowers();
			break;
		case UT_HEALPERSECOND: prop.iHPSLevel++; break;
		case UT_MAXMANA: prop.iMaxManaLevel++; break;
		case UT_GOLD: prop.iGoldLevel++; break;
		case UT_MANAPERSECOND: prop.iMRPSLevel++; 	break;
		case UT_LONGRANGE: prop.iRangeLevel++; 		break;
		case UT_Q_NUM_CAPS: 
			queenProp.iNumCapsLevel++; 	
			G.g_Profile.GetQueen(this);
			G.g_Profile.Save();
			break;
		case UT_Q_MAX_ENERGY: 
			queenProp.iMaxEnergyLevel++; 	
			G.g_Profile.GetQueen(this);
			G.g_Profile.Save();
			break;
		case UT_Q_EPR: 
			queenProp.iEngProRateLevel++; 	
			G.g_Profile.GetQueen(this);
			G.g_Profile.Save();
			break;
		case UT_Q_REPRO_TIME: 
			queenProp.iReproTimeLevel++; 	
			G.g_Profile.GetQueen(this);
			G.g_Profile.Save();
			break;
		case UT_Q_CHILD_POWER:
			queenProp.iChildrenBasePowerLevel++;
			G.g_Profile.GetQueen(this);
			G.g_Profile.Save();
			break;
		}
		iUpgrade = 0;

		if((G.g_pSelectedChar != null) && (G.g_pSelectedChar.control == this) && (UI.g_iCharUIMode > 0) && (iClan == G.g_iUserClan))
			UI.CreateCharsUI(G.g_pSelectedChar, 2);
	}

	private void DoUpgrade()
	{
		// A 2 s upgrade 0.5 s in has progress 0.25 and value prev + 0.25 * (next - prev). It
		// finishes on the frame where the used time exceeds the total. iUpgrade 2 only updates the
		// progress bar from the birth track.
		if(iUpgrade == 1)
		{
			m_fUseTime += ISGlobal.fdTime;
			float fProgress = m_fUseTime / m_fUpgradeTime;

			if((G.g_pSelectedChar != null) && (G.g_pSelectedChar.control == this))
				HandleUpgradeUI(fProgress);
			float fValue = m_fPrevUpgrade + (m_fNextUpgrade - m_fPrevUpgrade) * fProgress;
			if(m_fUseTime > m_fUpgradeTime)
				FinishUpgrade();
			else ApplyUpgrade(m_iUpgradeType, fValue);			
		}
		else if((G.g_pSelectedChar != null) && (iUpgrade == 2))
		{
			SAnimationTrack track = animController.GetTrack(0);
			float fProgress = track.fTime / track.fMaxTime;
			if(G.g_pSelectedChar.control == this)
				HandleUpgradeUI(fProgress);
		}
	}

	private void HandleUpgradeUI(float fProgress)
	{
		// The bar's X scale is 9 times progress; progress 0.5 gives scale 4.5 and an X offset of
		// 2.25.
		float fSX = fProgress * 9f;
		ISGlobal.mS.Scaling(fSX, 0.8f, 1);
		ISGlobal.mT.Translation(4.5f - 0.5f * fSX, 1f, 0);
		ISGlobal.mS.Multiply(ISGlobal.mT, UI.mUpgBarLocal);
	}

	private void FinishUpgrade()
	{
		// Applies the final value with the same 0.01 margin, then bumps levels and clears
		// iUpgrade.
		ApplyUpgrade(m_iUpgradeType, m_fNextUpgrade + 0.01f);
		OnEndOfUpgrade(m_iUpgradeType);
	}

	private void ControlSoundfx(int iControl)
	{
		// Intervals: the queen every 25 s while not giving birth, a globule every 1.5 s when
		// fighting and every 16 s otherwise, other melee fighters every 1.5 s, and everyone else
		// every 20 s when idle.
		if((iCaps & CAP_QUEEN) > 0)
		{
			if(state != ECharState.CS_BORE)
			{
				m_fSFXTime += ISGlobal.fdTime;
				if(m_fSFXTime > 25f)
				{
					m_fSFXTime -= 25f;
					CSP.PlayChars(CSP.ESoundID.SID_STAND_Q, vPosition);
				}
			}
		}
		else if((iCaps & CAP_GLOBULE) > 0)
		{
			if((iControl & CCharAI.ACT_FIGHT) > 0)
			{
				m_fSFXTime += ISGlobal.fdTime;
				if(m_fSFXTime > 1.5f)
				{
					m_fSFXTime -= 1.5f;
					CSP.PlayChars(CSP.ESoundID.SID_FIGHT_G, vPosition);
				}			
			}
			else
			{
				m_fSFXTime += ISGlobal.fdTime;
				if(m_fSFXTime > 16f)
				{
					m_fSFXTime -= 16f;
					CSP.PlayChars(CSP.ESoundID.SID_STAND_G, vPosition);
				}
			}
		}
		else if(((iControl & CCharAI.ACT_FIGHT) > 0) && ((iCaps & CAP_LONGRANGE) == 0)) // The archer has his own sound
		{
			m_fSFXTime += ISGlobal.fdTime;
			if(m_fSFXTime > 1.5f)
			{
				m_fSFXTime -= 1.5f;
				CSP.PlayChars(CSP.ESoundID.SID_FIGHT, vPosition);
			}
		}
		else if((iControl & CCharAI.ACT_ATTACK) > 0)
		{
			// ACT_ATTACK plays its sound only on the frame the bit first appears, which relies on
			// iLastControl still holding the previous frame's mask.
			if((iLastControl & CCharAI.ACT_ATTACK) == 0) // Play only when the flag was not set before
				CSP.PlayChars(CSP.ESoundID.SID_ATTACK, vPosition);
		}
		else 
		{
			m_fSFXTime += ISGlobal.fdTime;
			if(m_fSFXTime > 20)
			{
				m_fSFXTime -= 20f;
				CSP.PlayChars(CSP.ESoundID.SID_STAND, vPosition);
			}
		}
	}

	private void CreateTrack(int iControl)
	{
		if(bInView)
		{
			float fInterval;
			// Marks are dropped every 0.2 s while moving with a coefficient above 0.1, and every 1
			// s otherwise; subtracting the interval keeps the remainder.
			if(((iControl & CCharAI.ACT_MOVE) > 0) && (fSpeedCoef > 0.1f))
				fInterval = 0.2f;
			else fInterval = 1f;
			m_fTrackTime += ISGlobal.fdTime;
			if(m_fTrackTime > fInterval)
			{
				float[] data = new float[4];
				data[0] = vPosition.X;
				data[1] = vPosition.Y;
				data[2] = 80f;
				data[3] = 0.3f;

				// Keep at most 50 tracks
				if(G.g_Tracks.size() >= 50)
					G.g_Tracks.remove(0);
				G.g_Tracks.add(data);

				m_fTrackTime -= fInterval;
			}
		}
	}

}
