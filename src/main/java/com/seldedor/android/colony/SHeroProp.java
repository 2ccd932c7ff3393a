/*
 * Holds one hero's state: experience and level pricing, bit-flag tables for body, crown and armor
 * with their prices and effects, timed abilities, and a follower formation. The formation is built
 * from a trail of the hero's recent positions and facings. Track shifts that trail as the hero
 * moves, UpdateFollowersPos turns it into slot positions, and each occupied slot is linked both
 * ways to a CCharAI through pOwner and pFollowPos. CalcExperience adds experience and calls
 * LevelUp, which rebuilds the trail for the new level. Init must run before the follower methods,
 * because they index the tracks and followersPos arrays it creates.
 */
package com.seldedor.android.colony;

import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;

public class SHeroProp
{
	public CClanAI 				pCAI 			= null;
	public CCharController 		pIntruder		= null;

	public CVector3				pvUnderAttackKey	= null;

	public SNoron				pNoron;
	public int					iSkin;
	public int					iNoronColor;

	public SProfile 			mpProfile = null;

	//////////////////////////////////////////////////////////////////////////////////
	/// Abilities
	public static final float	HITPOINT_TOBE_INVULNERABLE = 40.0F;
	public static final float	ABILITY_EFFECT_DIST_POW2 = (170.0F);
	public static final int		ORDER_KEEP_POSITION = 1;
	public static final int		INVULNERABILITY = 1;
	public static final float	INVULNERABILITY_MANA = 150.0F;
	public static final int		ARMORBOOST = 2;

	public boolean				bStubborn = true;
	public boolean				bJustAttack = false;

	//////////////////////////////////////////////////////////////////////////////////
	/// Experience Related ///////////////////////////////////////////////////////////////////////
	public static final int		MAX_LEVEL = 10;
	public static final int		HERO_INITIAL_PRICE = 100;

	public float				fExperience = 0;
	/**
	 * Experience needed to pass a level, (10 + 20*level)*level; level 3 needs (10 + 60)*3 = 210.
	 */
	public static float   		ExpForLevel(int level) {return (10 + 20.0F*level)*level;}
	/**
	 * Returns 0 at or above MAX_LEVEL; otherwise the experience times level*(level-1), clamped to
	 * 1..15.
	 */
	public static int 			PriceForNextLevel(float fExp, int iLevel)
	{
		if(iLevel >= MAX_LEVEL)
			return 0;

		int factor;
		// Level 1 gives 0, raised to 1; level 3 gives 6; level 5 gives 20, clamped to 15.
		factor = iLevel * (iLevel-1);
		if(factor < 1)
			factor = 1;
		if(factor > 15)
			factor = 15;

		// The cast applies to fExp before the multiply, so 120.7 experience at level 3 gives 120*6
		// = 720.
		return (int)fExp * factor ;
	}

	//////////////////////////////////////////////////////////////////////////////////
	/// BEHAVIOUR ///////////////////////////////////////////////////////////////////////
	public static final float	ESCAPE_TIME = 2.1F;
	public static final float	ATTACK_TIME = 1.6F;

	//////////////////////////////////////////////////////////////////////////////////////////////
	public float				fTimeForAttack = 0.0F;
	public float				fTimeForEscape = 0.0F;
	public float				fAssessFightRatio = 1.0F;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Orders and Abilities ///////////////////////////////////////////////////////////////////////
	public int					iOrders			= 0;
	public int					iAbilities		= 0;

	//////////////////////////////////////////////////////////////////////////////////
	/// Invulnerability ability
	public float				fInvulSphereAlpha = 0;
	public float				fLevelupY		= 0;
	private float				m_fInvulnerabilityTime = 0;
	public float				fTimeToChangeState = 0;

	public static float			InvulnerabilityTime(int iLevel)			{return (iLevel*2.0F + 1.0F);}
	public int					iInvulnerabilityLevel = 0;

	//////////////////////////////////////////////////////////////////////////////////
	/// Armor Boost/////////////////////////////////////////////////////////////////////
	public static float			ArmorBoostVal(int iLevel)		{return (float)(iLevel);}
	public int					iBoostArmorLevel = 0;
	public float				fArmorBoostVal;

	//////////////////////////////////////////////////////////////////////////////////
	/// Follower Positions/////////////////////////////////////////////////////////////////////
	public static final float	TRACK_DIST_POW2 = (2.0F * 2.0F);
	/**
	 * Trail length for a level: levels below 3 get 3 tracks, levels 3 to 6 get 5, and higher
	 * levels get 7; all are odd, as CreateTracks requires.
	 */
	public static int 			NumTracks(int iLevel)
		{
			if(iLevel < 3)
				return 3;
			else
			if(iLevel < 7)
				return 5;

			return 7;
		}
	/**
	 * Odd count of entries in tracks, kept equal to its length by CreateTracks.
	 */
	private int					m_iNumTracks;

	/**
	 * Equals m_iNumTracks once CreateFollowersPos has run, one follower slot per track.
	 */
	private int					m_iNumFollowers = 0;


	public SFollowerPos[]		followersPos		= null;
	public STrackPos[]			tracks				= null;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Hero appereance //////////////////////////////////////////////////////////////////////////
	public static final int	HERO_BODY1 = 0x00001;
	public static final int	HERO_BODY2 = 0x00002;
	public static final int	HERO_BODY3 = 0x00004;
	public static final int	HERO_BODY4 = 0x00008;
	public static final int	HERO_BODY5 = 0x00010;
	public static final int	HERO_BODY6 = 0x00020;
	public static final int	HERO_BODY7 = 0x00040;

	public static final int	HERO_BODY_START = HERO_BODY1;
	public static final int	HERO_BODY_END = HERO_BODY7;

	public static final int	HERO_CROWN1 = 0x01000;
	public static final int	HERO_CROWN2 = 0x02000;
	public static final int	HERO_CROWN3 = 0x04000;
	public static final int	HERO_CROWN4 = 0x08000;
	public static final int	HERO_CROWN5 = 0x10000;

	public static final int	HERO_CROWN_START = HERO_CROWN1;
	public static final int	HERO_CROWN_END = HERO_CROWN5;

	public static final int	HERO_NOARMOR = 0x100000;
	public static final int	HERO_ARMOR1 = 0x200000;
	public static final int	HERO_ARMOR2 = 0x400000;
	public static final int	HERO_ARMOR3 = 0x800000;
	public static final int	HERO_ARMOR4 = 0x1000000;
	public static final int	HERO_ARMOR5 = 0x2000000;

	public static final int	HERO_ARMOR_START = HERO_NOARMOR;
	public static final int	HERO_ARMOR_END = HERO_ARMOR5;

	/**
	 * Unlocks achievement 1 above level 1, 2 above level 3 and 3 above level 5, so level 4 unlocks
	 * 1 and 2; nothing happens without the services object.
	 */
	public static void UnlockAchievement(int iLevel)
	{
		if(UI.g_GPServices == null)
			return;

		if(iLevel > 1)
			UI.g_GPServices.UnlockAchievement(1);
		if(iLevel > 3)
			UI.g_GPServices.UnlockAchievement(2);
		if(iLevel > 5)
			UI.g_GPServices.UnlockAchievement(3);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public static int CrownPrice(int iCrown)
	{
		// Unknown flags return -1 here and in the other price and help lookups, and 0 in the
		// attack and armor effect lookups; CROWN1 and NOARMOR also have no help text (-1).
		switch(iCrown)
		{
			case HERO_CROWN1:
				return 0;

			case HERO_CROWN2:
				return 300;

			case HERO_CROWN3:
				return 500;

			case HERO_CROWN4:
				return 800;

			case HERO_CROWN5:
				return 1500;
		}
		return -1;
	}
	public static int CrownHelp(int iCrown)
	{
		switch(iCrown)
		{
			case HERO_CROWN1:
				return -1;

			case HERO_CROWN2:
				return R.string.hlp_crown2;

			case HERO_CROWN3:
				return R.string.hlp_crown3;

			case HERO_CROWN4:
				return R.string.hlp_crown4;

			case HERO_CROWN5:
				return R.string.hlp_crown5;
		}
		return -1;
	}
	public static float CrownAttack(int iCrown)
	{
		switch(iCrown)
		{
			case HERO_CROWN1:
				return 0.0F;

			case HERO_CROWN2:
				return 2.0F;

			case HERO_CROWN3:
				return 3.0F;

			case HERO_CROWN4:
				return 4.0F;

			case HERO_CROWN5:
				return 6.0F;
		}
		return 0.0F;
	}



	/////////////////////////////////////////////////////////////////////////////////////////////
	public static int ArmorPrice(int iArmor)
	{
		switch(iArmor)
		{
			case HERO_NOARMOR:
				return 0;

			case HERO_ARMOR1:
				return 200;

			case HERO_ARMOR2:
				return 300;

			case HERO_ARMOR3:
				return 500;

			case HERO_ARMOR4:
				return 800;

			case HERO_ARMOR5:
				return 1500;
		}
		return -1;
	}
	public static int ArmorHelp(int iArmor)
	{
		switch(iArmor)
		{
			case HERO_NOARMOR:
				return -1;

			case HERO_ARMOR1:
				return R.string.hlp_armor1;

			case HERO_ARMOR2:
				return R.string.hlp_armor2;

			case HERO_ARMOR3:
				return R.string.hlp_armor3;

			case HERO_ARMOR4:
				return R.string.hlp_armor4;

			case HERO_ARMOR5:
				return R.string.hlp_armor5;
		}
		return -1;
	}

	public static float ArmorEffect(int iArmor)
	{
		switch(iArmor)
		{
		case HERO_NOARMOR:
			return 0.0F;

		case HERO_ARMOR1:
			return 2.0F;

		case HERO_ARMOR2:
			return 3.0F;

		case HERO_ARMOR3:
			return 4.0F;

		case HERO_ARMOR4:
			return 6.0F;

		case HERO_ARMOR5:
			return 9.0F;
		}
		return 0.0F;
	}

	/**
	 * CreateTracks must run first, since UpdateFollowersPos reads both arrays it allocates.
	 */
	public void Init(CCharController pCC, int iTracks)
	{
		CreateTracks(pCC, iTracks);
		UpdateFollowersPos();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void SetSkin(int skin)
	{
		// iSkin is stored even for a value outside the body flags; then iNoronColor keeps its
		// previous value. Known bodies map to colors 2 through 8.
		iSkin = skin;
		switch(skin)
		{
		case  HERO_BODY1:
			iNoronColor = 2;
			break;
		case  HERO_BODY2:
			iNoronColor = 3;
			break;
		case  HERO_BODY3:
			iNoronColor = 4;
			break;
		case  HERO_BODY4:
			iNoronColor = 5;
			break;
		case  HERO_BODY5:
			iNoronColor = 6;
			break;
		case  HERO_BODY6:
			iNoronColor = 7;
			break;
		case  HERO_BODY7:
			iNoronColor = 8;
			break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	/// Tracks ///////////////////////////////////////////////////////////////////////
	public void CreateTracks(CCharController pCC, int iTracks)
	{
		// An even request drops by one, so 4 tracks become 3 and the last follower slot can sit
		// alone on the last track.
		int iNewTracks = iTracks;
		if(iNewTracks % 2 == 0) // make it an odd number
			iNewTracks--;
		STrackPos[] pNewTracks = new STrackPos[iNewTracks];
		int i;
		// initialize new positions
		for(i = 0; i < iNewTracks; ++i)
		{
			pNewTracks[i] = new STrackPos();
			pNewTracks[i].vDir.SetTo(pCC.vFrontDir);
			// New tracks line up behind the character against its facing, 2, 4, 6... units back,
			// at its height.
			pNewTracks[i].vPos.Set(pCC.vPosition.X - pNewTracks[i].vDir.X*(2.0F + 2.0F*i), pCC.vPosition.Y - pNewTracks[i].vDir.Y*(2.0F + 2.0F*i), pCC.vPosition.Z);
		}

		// keep the values of the existing track
		if(tracks != null)
			for(i = 0; i < m_iNumTracks; ++i)
			{
				// Old entries overwrite the leading new ones, so the trail the hero already walked
				// survives a resize.
				pNewTracks[i].vDir.SetTo(tracks[i].vDir);
				pNewTracks[i].vPos.SetTo(tracks[i].vPos);
			}

		tracks = pNewTracks;
		m_iNumTracks = iNewTracks;
		// Follower slots are resized to the new track count after the count is stored.
		CreateFollowersPos();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void LevelUp(SHoldChar pMyHero, float fExp)
	{
		// Dispatch Player notification sound
		if(pMyHero.control.iClan == G.g_iUserClan)
			CSP.PlaySound(CSP.ESoundID.SID_LEVELUP);

		// Raises the power level first, so NumTracks and the profile see the new level.
		pMyHero.control.prop.HeroProps(pMyHero.control.prop.iPowerLevel + 1);
	pMyHero.control.heroProp.CreateTracks(pMyHero.control, NumTracks(pMyHero.control.prop.iPowerLevel));

	// Set on the hero's own heroProp, which may be a different object from this one.
	pMyHero.control.heroProp.fLevelupY = 0.3F;

		pMyHero.control.CalcLocalMatrix();
		// Leftover experience replaces the total rather than adding to it.
		fExperience = fExp;
		// The user's profile is refreshed and saved, for the user's hero only, after the new level
		// and leftover experience are set.
		if(pMyHero.control.iClan == G.g_iUserClan)
		{
			G.g_Profile.GetHero(pMyHero.control);
			G.g_Profile.Save();
			UnlockAchievement(pMyHero.control.prop.iPowerLevel);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public int HeroValue(int iLevel)
	{
		// 100 plus 20 per squared level; level 3 gives 280.
		return 100 + iLevel*iLevel*20;
	}

	//////////////////////////////////////////////////////////////////////////////////
	/// Experience ///////////////////////////////////////////////////////////////////////
	public void CalcExperience(SHoldChar pMyHero, float fEnemyPower)
	{
		float fExp = 0.0F;
		float fPower = 0.0F;
		SHoldChar pHC;
		int i;

		// Sums the power of martial characters on the hero's side within 18 units; the hero itself
		// counts if it matches.
		int num = G.g_Chars.size();
		for(i = 0; i < num; i++)
		{
			pHC = G.g_Chars.get(i);
			// A character counts as friendly when its pretended clan shares a bit with the hero's
			// no-attack flag.
			if((pHC.control.iPretendedClan & pMyHero.ai.iNoAttackFlag) > 0) // my clan
				if((pHC.control.iCaps & CCharController.CAP_MARTIAL) > 0)
					if(CMath.DistXYPow2(pMyHero.control.vPosition, pHC.control.vPosition) < 18.0F*18.0F)
						fPower += pHC.control.prop.GetPower();
		}

		// When the current level index divided by ten is below the profile's chapter (level 23
		// with chapter 3), the lower formula applies.
		if(((CLevel.g_iLevel/10) < G.g_Profile.iChapter))
		{
			// All formulas scale with enemy power over friendly power; a zero friendly power with
			// positive enemy power gives infinity, which the cap turns into 8.
			fExp = (4.0F*(fEnemyPower/fPower) + 0.5F);
		}
		else
		{
			if(pMyHero.control.prop.iPowerLevel == 3)
			{
				fExp = (6.0F*(fEnemyPower/fPower) + 1.5F);
			}
			else
			if(pMyHero.control.prop.iPowerLevel > 3)
			{
				fExp = (5.0F*(fEnemyPower/fPower) + 1.0F);
			}
			else
			{
				// Level 1 or 2 with enemy power 5 and friendly power 10 gives 0.5*8 + 2 = 6.
				fExp = ((fEnemyPower/fPower*8.0F) + 2.0F);
			}
		}
		if(fExp > 8.0F)
			fExp = 8.0F;
		fExperience += fExp;
		// The selected hero's character panel in mode 4 is rebuilt so it shows the new experience.
		if(pMyHero == G.g_pSelectedChar)
			if(UI.g_iCharUIMode == 4)
			{
				UI.DestroyCharsUI();
				UI.CreateCharsUI(G.g_pSelectedChar, 4);
			}

		float limit = ExpForLevel(pMyHero.control.prop.iPowerLevel);
		// At most one level is gained per call, even if the surplus exceeds the next level's
		// requirement.
		if(fExperience > limit)
		{
			if(MAX_LEVEL == pMyHero.control.prop.iPowerLevel)
			{
				// At MAX_LEVEL the experience is held at the limit instead of growing.
				fExperience = limit;
			}
			else
				LevelUp(pMyHero, fExperience - limit);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public  boolean Track(CCharController pCC)
	{
		// Make sure that we move enough
		float x = tracks[0].vPos.X - pCC.vPosition.X;
		float y = tracks[0].vPos.Y - pCC.vPosition.Y;
		float fDistPow2 =x*x + y*y;

		// The trail only advances after the hero has moved more than 2 units (squared distance
		// over 4), so standing still does not collapse it.
		if(fDistPow2 > TRACK_DIST_POW2)
		{
			// Shifting runs from the tail toward the head so each entry is copied before it is
			// overwritten; returns true only when a shift happened.
			for(int i = m_iNumTracks - 1; i > 0; --i)
			{
				tracks[i].vDir.SetTo(tracks[i-1].vDir);
				tracks[i].vPos.SetTo(tracks[i-1].vPos);
			}
			tracks[0].vDir.SetTo(pCC.vFrontDir);
			tracks[0].vPos.SetTo(pCC.vPosition);
			return true;
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	private void CreateFollowersPos()
	{
		int iNewNFs = m_iNumTracks;
		SFollowerPos[] pNewFP = new SFollowerPos[iNewNFs];
		int i;
		// initialize new positions
		for(i = 0; i < iNewNFs; ++i)
			pNewFP[i] = new SFollowerPos();

		// keep the values of the existing positions
		if(followersPos != null)
			for(i = 0; i < m_iNumFollowers; ++i)
			{
				// Existing owners are repointed at the new slot objects so no CCharAI keeps a
				// reference into the discarded array.
				pNewFP[i].SetTo(followersPos[i]);
				if(pNewFP[i].pOwner != null)
					pNewFP[i].pOwner.pFollowPos = pNewFP[i];
			}

		m_iNumFollowers = iNewNFs;
		followersPos = pNewFP;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void UpdateFollowersPos()
	{
		int i;
		float fMaxDis = 3.0F;
		float fMinDis = 1.5F;

		// The last track's position
		followersPos[m_iNumFollowers-1].vPreferedPos.SetTo(tracks[m_iNumTracks-1].vPos);
		followersPos[m_iNumFollowers-1].vAlternatePos.SetTo(tracks[m_iNumTracks-1].vPos);
		followersPos[m_iNumFollowers-1].bUpdate = true;

		// the other positions
		float fD = (fMaxDis - fMinDis)*2.0F / (m_iNumTracks - 3.0F);
		float fSum = fMaxDis;

		for(i = 0; i < m_iNumTracks - 1; i +=2)
		{
			// Slot i goes to the left of track i, along (-dirY, dirX), the facing turned 90
			// degrees counterclockwise; its fallback is the track point itself.
			followersPos[i].vPreferedPos.X = tracks[i].vPos.X - tracks[i].vDir.Y*fSum;
			followersPos[i].vPreferedPos.Y = tracks[i].vPos.Y + tracks[i].vDir.X*fSum;
			followersPos[i].vPreferedPos.Z = tracks[i].vPos.Z;
			followersPos[i].vAlternatePos.SetTo(tracks[i].vPos);
			followersPos[i].bUpdate = true;
			// Slot i+1 mirrors it to the right; its fallback is 2 units behind the track point.
			followersPos[i+1].vPreferedPos.X = tracks[i].vPos.X + tracks[i].vDir.Y*fSum;
			followersPos[i+1].vPreferedPos.Y = tracks[i].vPos.Y - tracks[i].vDir.X*fSum;
			followersPos[i+1].vPreferedPos.Z = tracks[i].vPos.Z;
			followersPos[i+1].vAlternatePos.Set(tracks[i].vPos.X - tracks[i].vDir.X*2.0F, tracks[i].vPos.Y - tracks[i].vDir.Y*2.0F,
					tracks[i].vPos.Z);
			followersPos[i+1].bUpdate = true;
			fSum -= fD;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public int GetNumFollowersPos() {return m_iNumFollowers;}
	/**
	 * Counts occupied slots, while GetNumFollowersPos counts all slots.
	 */
	public int GetNumFollowers()
	{
		int iCount = 0;
		for(int i =0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner != null)
				++iCount;
		return iCount;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public float FollowersPower()
	{
		float fPower = 0.0F;
		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner != null)
				fPower += followersPos[i].pOwner.pTargetChar.prop.GetPower();
		return fPower;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void ReleaseFollowers()
	{
		// Both sides of each link are cleared, and freed slots are flagged for update.
		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner != null)
			{
				followersPos[i].pOwner.pCharToFollow = null;
				followersPos[i].pOwner.pFollowPos = null;
				followersPos[i].bUpdate = true;
				followersPos[i].bMissAlert = false;
				followersPos[i].pOwner = null;
			}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void FollowersMustMove(boolean bEscape, float fSpeed)
	{
		// clear the followers' attack state; when escaping also set their speed

		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner != null)
			{
				followersPos[i].pOwner.pTargetChar.pTargetAttack = null;
				followersPos[i].pOwner.pTargetChar.bUnderAttack = false;
				if(bEscape)

					followersPos[i].pOwner.pTargetChar.prop.fSpeed = fSpeed;
			}
	}

	public void FollowersBeNormal()
	{
		// Restores every follower's speed to a fixed 21.
		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner != null)
				followersPos[i].pOwner.pTargetChar.prop.fSpeed = 21.0F;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public boolean GetFollowerPos(CCharAI pAI)
	{
		// Takes the first free slot, links it both ways and sends the follower to its preferred
		// spot; the sort may then move it to another slot. Returns false when every slot is taken.
		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner == null)
			{
				followersPos[i].pOwner = pAI;
				pAI.pFollowPos = followersPos[i];
				pAI.pTargetChar.SetTargetPos(pAI.pFollowPos.vPreferedPos);
				SortFollowers();
				return true;
			}

		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void SortFollowers()
	{
		/// Fill empty slots first; followers with caps flag 0x100 move behind the others,
		/// otherwise a clearly stronger follower moves forward

		for(int i = 0; i < m_iNumFollowers-1; ++i)
			for(int j = i+1; j < m_iNumFollowers; ++j)
				if(followersPos[j].pOwner != null)
				{
					// Compaction moves a later owner into an earlier empty slot and resets the
					// vacated slot's flags.
					if(followersPos[i].pOwner == null)
					{
						followersPos[i].pOwner = followersPos[j].pOwner;
						followersPos[j].pOwner.pFollowPos = followersPos[i];
						followersPos[j].pOwner = null;
						followersPos[j].bUpdate = true;
						followersPos[j].bMissAlert = false;
					}
					else
					if(
							(((followersPos[i].pOwner.pTargetChar.iCaps & CCharController.CAP_LONGRANGE) != 0) ||
							((followersPos[j].pOwner.pTargetChar.iCaps & CCharController.CAP_LONGRANGE) == 0)) &&
							((((followersPos[j].pOwner.pTargetChar.iCaps & CCharController.CAP_LONGRANGE) == 0) &&
							((followersPos[i].pOwner.pTargetChar.iCaps & CCharController.CAP_LONGRANGE) != 0)) ||
							(followersPos[j].pOwner.pTargetChar.prop.GetPower() > (followersPos[i].pOwner.pTargetChar.prop.GetPower() + 1.0F)))
						)
					{
						// Swapped owners have both pFollowPos links updated; the bUpdate flags are
						// left as they were.
						CCharAI pAI = followersPos[i].pOwner;
						pAI.pFollowPos = followersPos[j];
						followersPos[i].pOwner = followersPos[j].pOwner;
						followersPos[j].pOwner.pFollowPos = followersPos[i];
						followersPos[j].pOwner = pAI;
					}
				}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public void DisableFollowerPos(CCharAI pAI)
	{
		// Only the first slot owned by pAI is freed.
		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].pOwner == pAI)
			{
				followersPos[i].bUpdate = true;
				followersPos[i].bMissAlert = false;
				followersPos[i].pOwner = null;
				pAI.pFollowPos = null;
				// need to sort again afterwards
				SortFollowers();
				return;
			}
	}

	//////////////////////////////////////////////////////////////////////////////////
	/// Check whether any follower position raised a missing alert
	public boolean FollowerMissing()
	{
		for(int i = 0; i < m_iNumFollowers; ++i)
			if(followersPos[i].bMissAlert)
				return true;

		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////
	/// Abilities
	public void AssignAbility(int iLevel)
	{
		// Below level 3 there is only invulnerability at the full level, and iBoostArmorLevel is
		// not reset.
		if(iLevel < 3)
		{
			iAbilities = INVULNERABILITY;
			iInvulnerabilityLevel = iLevel;
		}
		else
		{
			iAbilities = INVULNERABILITY | ARMORBOOST;
			// The level is split between the two abilities, with an odd remainder going to
			// invulnerability at level 3 and to armor boost above it: level 3 gives 2 and 1, level
			// 4 gives 2 and 2, level 5 gives 2 and 3.
			iInvulnerabilityLevel = iLevel/2;
			iBoostArmorLevel = iLevel/2;
			if(iLevel % 2 != 0)
			{
				if(iLevel == 3)	iInvulnerabilityLevel++;
				else
				{iBoostArmorLevel++;}
			}
			fArmorBoostVal = ArmorBoostVal(iBoostArmorLevel);
		}
	}

	public int GetNumAbilities() {return iInvulnerabilityLevel + iBoostArmorLevel;}

	public void ControlAbilities(SHoldChar pMyChar)
	{
		// Called once per frame; the invulnerability timer counts down by the frame time while
		// above 0.1.
		if(m_fInvulnerabilityTime > 0.1F)
		{
			m_fInvulnerabilityTime -= ISGlobal.fdTime;
			// The sphere fades in at 0.5 per unit of time, capped at 0.5, and fades out during the
			// last 1.1 units.
			if(m_fInvulnerabilityTime < 1.1F)
				fInvulSphereAlpha -= ISGlobal.fdTime*0.5F;
			else
			{
				fInvulSphereAlpha += ISGlobal.fdTime*0.5F;
				if(fInvulSphereAlpha > 0.5F)
					fInvulSphereAlpha = 0.5F;
			}

			// Near zero the no-enemy bit is removed and the timer is zeroed, so the trigger branch
			// can run again.
			if(m_fInvulnerabilityTime < 0.11F)
			{
				pMyChar.control.iPretendedClan &= ~CCharAI.NOONE_ENEMY;
				m_fInvulnerabilityTime = 0;
			}
		}
		else
			if((iAbilities & INVULNERABILITY) > 0)
			{
				// Triggers only with at least about 150 mana and under 40 hitpoints.
				if((pMyChar.control.prop.fMana > (INVULNERABILITY_MANA - 0.1F)) &&
						(pMyChar.control.prop.fHitpoint < HITPOINT_TOBE_INVULNERABLE))
				{
					// Supernoron is about to die !!!
					pMyChar.control.iPretendedClan |= CCharAI.NOONE_ENEMY;
					// Duration is 2*level + 1, so invulnerability level 2 lasts 5 units of frame
					// time.
					m_fInvulnerabilityTime = InvulnerabilityTime(iInvulnerabilityLevel);
					fInvulSphereAlpha = 0.0F;
					// Removing the hero from attackers ends attacks already aimed at it, and the
					// no-enemy bit prevents new ones.
					G.RemoveCharFromAttackers(pMyChar);

					// Init mana blinker
					pMyChar.control.prop.fMana -= INVULNERABILITY_MANA;
					pMyChar.control.fUIManaTime = 3.0F;

					pMyChar.control.prop.EndFreeze();
				}
			}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public boolean IsInvulnerable()
	{
		// Uses the same 0.1 threshold as ControlAbilities, so the two agree on whether the effect
		// is active.
		return m_fInvulnerabilityTime > 0.1F;
	}

	public float GetInvulnerabilityTime() {return m_fInvulnerabilityTime;}
}
