/*
 * Keeps the player's persistent settings and progress: flags, currency, hero and queen upgrade
 * levels, and game counts. It stores them as a fixed 116-byte big-endian record in the private
 * file "profile.mwp". GetBinary and LoadBinary write and read the record in the same field order,
 * and ProfileDataSize gives its length. Save and Load wrap them with file I/O and copy the music,
 * sound and service flags between the profile and CSP/CGPServices. SetHero/GetHero and
 * SetQueen/GetQueen move levels between the profile and in-game character properties.
 */
package com.seldedor.android.colony;

import android.content.Context;

import com.seldedor.android.is.ISGlobal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SProfile
{
	/**
	 * Each flag is a distinct power of two, so several combine into one int by OR and are tested
	 * by AND.
	 */
	final static public int APP_RATED = 1;
	final static public int ASKED_RATE1 = 2;
	final static public int ASKED_RATE2 = 4;
	final static public int DISCOUNT = 8;
	final static public int HERO_EDITED = 16;
	final static public int QUEEN_UPGRADED = 32;
	final static public int FINISHED = 64;
	final static public int ACOUNT_CHECKED_FOR_SAVE = 128;
	
	public boolean bShowAds;
	public boolean bSound;
	public boolean bMusic;
	public boolean bUseGPService;
	
	public int iUserActions;					//bitwise actions to suggest ratung or things like that
	
	public int iGems;
	public int iInitialGold;
	public int iChapter;
	public int iEpisode;
	
	public int iHeroLevel; 
	public float fHExperience;
	public int iHAbilities;
	public int iHInvulnerabilityLevel;
	public int iHBoostArmorLevel;
	public int iHSkin;
	public int iHCrown;
	public int iHArmor;
	public int iHeroUnlockeds;		//Crown, Skin, Armor, ...
	
	public int iQSkin;
	public int iQCaps;
	public int iQChildrenBasePowerLevel;
	public int iQNumCapsLevel;
	public int iQMaxEnergyLevel;
	public int iQEngProRateLevel;
	public int iQReproTimeLevel;
	
	public int iNumWins;
	public int iNumGames;

	/**
	 * Sums the serialized length: 2 header ints plus 27 int or float fields, 4 bytes each, so
	 * 8+20+4+16+32+28+8 = 116 bytes. It must change whenever GetBinary and LoadBinary gain or lose
	 * a field, because Save writes exactly this many bytes.
	 */
	public static int ProfileDataSize()
	{
		int iLen = 0;
		iLen += 4 * 2;	//For type and length
		//Here all lenth of the LoadData()
		iLen += 4 * 5;	//bShowAds, bGPService, bMusic, bSound, iUserActions
		iLen += 4; //fHexperience
		iLen += 4 * 4; //Chapter, episode, gems, gold
		iLen += 4 * 8; //Hero level, unlockeds, skin, crown, armor and props
		iLen += 4 * 7; //Queen skin, caps and levels
		iLen += 4 * 2; //wins and games
		return iLen;
	}

	public void ForTest()
	{
		iChapter = 5;
		iEpisode = 5;
		iGems = 20000;
		iInitialGold = 10000;
		
		iHeroLevel = 1;
		fHExperience = 0.0f;
		
		iHAbilities = 1;
		iHBoostArmorLevel = 1;
		iHInvulnerabilityLevel = 1;
		
		iQChildrenBasePowerLevel = 1;
		iQNumCapsLevel = 1;
		iQMaxEnergyLevel = 1;
		iQEngProRateLevel = 1;
		iQReproTimeLevel = 1;
	}
	
	public void Init()
	{
		bShowAds = true;
		bSound = bMusic = true;
		bUseGPService = true;
		iUserActions = 0;
		
		iChapter = 1;
		iEpisode = 1;
		iGems = 200;
		iInitialGold = 200;
		
		iHeroLevel = 1;
		fHExperience = 0.0f;
		
		iHAbilities = 1;			//Special: Default
		iHInvulnerabilityLevel = 1;
		iHBoostArmorLevel = 0;
		iHSkin = 1;
		iHCrown = 1 << 12 ;
		iHArmor = 1 << 20;
		// The default crown (bit 12) and armor (bit 20) are also set in the unlocked mask,
		// together with the low seven bits (127), which include skin value 1.
		iHeroUnlockeds = (1 << 20) | (1 << 12) | 127 ;
		
		iQSkin = 1;
		iQCaps = CCharController.CAP_QUEEN | CCharController.CAP_WARRIOR | CCharController.CAP_DEFENDER;
		iQChildrenBasePowerLevel = 1;
		iQNumCapsLevel = 1;
		iQMaxEnergyLevel = 1;
		iQEngProRateLevel = 1;
		iQReproTimeLevel = 1;
		
		iNumWins = 0;
		iNumGames = 0;
	}
	
	/**
	 * Copies every field from p except bSound, bMusic and bUseGPService, which keep this profile's
	 * values.
	 */
	public void SetTo(SProfile p)
	{
		bShowAds = p.bShowAds;
		iUserActions = p.iUserActions;
		
		iChapter = p.iChapter;
		iEpisode = p.iEpisode;
		iGems = p.iGems;
		iInitialGold = p.iInitialGold;
		
		iHeroLevel = p.iHeroLevel;
		fHExperience = p.fHExperience;
		iHAbilities = p.iHAbilities;
		iHInvulnerabilityLevel = p.iHInvulnerabilityLevel;
		iHBoostArmorLevel = p.iHBoostArmorLevel;
		iHSkin = p.iHSkin;
		iHCrown = p.iHCrown;
		iHArmor = p.iHArmor;
		iHeroUnlockeds = p.iHeroUnlockeds;
		
		iQSkin = p.iQSkin;
		iQCaps = p.iQCaps;
		iQChildrenBasePowerLevel = p.iQChildrenBasePowerLevel;
		iQNumCapsLevel = p.iQNumCapsLevel;
		iQMaxEnergyLevel = p.iQMaxEnergyLevel;
		iQEngProRateLevel = p.iQEngProRateLevel;
		iQReproTimeLevel = p.iQReproTimeLevel;
		
		iNumGames = p.iNumGames;
		iNumWins = p.iNumWins;
	}
	

	/**
	 * Pushes the stored hero levels into prop and derives fArmorBoostVal from the boost-armor
	 * level, so the two always match; hero level, skin, crown and armor are not applied here.
	 */
	public void SetHero(SHeroProp prop)
	{
		prop.fExperience = fHExperience;
		prop.iAbilities = iHAbilities;
		prop.iBoostArmorLevel = iHBoostArmorLevel;
		prop.iInvulnerabilityLevel = iHInvulnerabilityLevel;
		
		prop.fArmorBoostVal = SHeroProp.ArmorBoostVal(iHBoostArmorLevel);
	}
	
	/**
	 * The reverse of SetHero: it reads the level from hero.prop.iPowerLevel and the rest from
	 * hero.heroProp.
	 */
	public void GetHero(CCharController hero)
	{
		iHeroLevel = hero.prop.iPowerLevel;
		
		fHExperience = hero.heroProp.fExperience;
		
		iHAbilities = hero.heroProp.iAbilities;
		iHBoostArmorLevel = hero.heroProp.iBoostArmorLevel;
		iHInvulnerabilityLevel = hero.heroProp.iInvulnerabilityLevel;

	}
	
	/**
	 * The level setters recompute the derived energy, rate, time and cap count from each level.
	 * SQueenProp holds no caps, so they are returned for the caller to apply.
	 */
	public int SetQueen(SQueenProp prop)
	{
		prop.iChildrenBasePowerLevel = iQChildrenBasePowerLevel;
		
		prop.SetNumCapsProperty(iQNumCapsLevel);
		prop.SetMaxEnergyProperty(iQMaxEnergyLevel);
		prop.SetEPRProperty(iQEngProRateLevel);
		prop.SetReproTimeProperty(iQReproTimeLevel);
		
		return iQCaps;
	}
	
	// Only the player's own queen, the one in the profile's skin, goes into the profile: a captured
	// queen keeps her own skin.
	public void GetQueen(CCharController queen)
	{
		if(queen.pMaterial != G.MaterialForQueen(iQSkin)) return;
		iQCaps = queen.iCaps;
		iQChildrenBasePowerLevel = queen.queenProp.iChildrenBasePowerLevel;
		
		iQNumCapsLevel = queen.queenProp.iNumCapsLevel;
		iQMaxEnergyLevel = queen.queenProp.iMaxEnergyLevel;
		iQEngProRateLevel = queen.queenProp.iEngProRateLevel;
		iQReproTimeLevel = queen.queenProp.iReproTimeLevel;
	}
	
	/**
	 * Raises exactly one queen level by one for the given upgrade type; any other value changes
	 * nothing.
	 */
	public void UpgradeQueen(int iUpgrade)
	{
		switch(iUpgrade)
		{
		case CCharController.UT_Q_NUM_CAPS:	//Number of caps
			iQNumCapsLevel ++;
			break;
		case CCharController.UT_Q_MAX_ENERGY:	//Max energy
			iQMaxEnergyLevel ++;
			break;
		case CCharController.UT_Q_EPR:	//Energy production rate
			iQEngProRateLevel ++;
			break;
		case CCharController.UT_Q_REPRO_TIME:	//Reproduction time
			iQReproTimeLevel ++;
			break;
		case CCharController.UT_Q_CHILD_POWER:	//Base power of children
			iQChildrenBasePowerLevel ++;
			break;
		}
	}
	
	//Composite profile
	//    Type: To mark file type
	//    Length: length of the data after type and length
	//Specific actions
	//	  bShowAds, bUseGPService, bMusic, bSound, iUserActions
	//    Experience, iChapter, iEpisode
	//	  Gem, Gold
	//    HeroLevel, Unlockeds, Skin, Crown, Armor, HeroAbilities, Levels
	//    QueenSkin, Caps, QLevels
	//    iNumGames, iNumWins
	
	public boolean Save()
	{
		try
		{
			// Pulls the current audio and service switches into the profile first, so the written
			// record reflects them.
			bMusic = CSP.bPlayMusic;
			bSound = CSP.bPlaySound;
			bUseGPService = CGPServices.bUseService;
			byte bData[] = GetBinary(null, 0);
			
			// Closed even when the write fails.
			try(FileOutputStream fos = ISGlobal.context.openFileOutput("profile.mwp", Context.MODE_PRIVATE))
			{
				fos.write(bData, 0, ProfileDataSize());
			}
		}
		catch(Exception e)
		{
			// Any failure, whether in serializing or in opening or writing the file, is reported
			// only as false.
			return false;
		}
		return true;
	}
	
	public boolean Load()
	{
		try(FileInputStream fis = ISGlobal.context.openFileInput("profile.mwp"))	// closed on any failure too
		{
			// The header is two ints: a type, which is read and ignored, and the length of the
			// data that follows.
			int iNumHeader = 8;
			
			byte bData[] = new byte[iNumHeader];
			fis.read(bData, 0, iNumHeader);
			ByteBuffer bb = ByteBuffer.wrap(bData);
			bb.getInt();
			int iLen = bb.getInt();
			
			// Rebuilds one buffer holding header plus body, so LoadBinary can parse from offset 0
			// with the layout GetBinary produced; for a 116-byte file iLen is 108.
			bData = new byte[iLen + iNumHeader];
			for (int i = 0; i < iNumHeader; i++) bData[i] = bb.get(i);
			fis.read(bData, iNumHeader, iLen);
			
			// A missing file, a negative length or a body shorter than LoadBinary expects throws,
			// and Load returns false. In the short-body case, fields read before the throw keep
			// their new values.
			LoadBinary(bData, 0);
			
			// The loaded flags are pushed back to the global switches only after a complete parse.
			CSP.bPlayMusic = bMusic;
			CSP.bPlaySound = bSound;
			CGPServices.bUseService = bUseGPService;
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes the record into bInput starting at iStart, or into a new 116-byte array when bInput
	 * is null, and returns the array written to. A supplied array needs 116 bytes free from
	 * iStart, or a ByteBuffer exception is thrown.
	 */
	public byte[] GetBinary(byte [] bInput, int iStart)
	{
		int iNumData = ProfileDataSize();
		
		byte [] bData;
		if (bInput != null) bData = bInput;
		else bData = new byte[iNumData];
		ByteBuffer bb = ByteBuffer.wrap(bData);
		
		((Buffer) bb).position(iStart);
		
		bb.putInt(1);			//0: Type
		// The stored length excludes the two header ints: 116 - 8 = 108.
		iNumData -= 4 * 2;		//4: Length
		bb.putInt(iNumData);
		bb.putInt(bShowAds == true ? 1 : 0);		//8: Show ads
		bb.putInt(bUseGPService == true ? 1 : 0);		//12: Use GP service
		bb.putInt(bMusic == true ? 1 : 0);			//16: Music on
		bb.putInt(bSound == true ? 1 : 0);		//20: Sound on
		bb.putInt(iUserActions);			//24: user defined actions
		bb.putFloat(fHExperience);		//28: hero experience
		
		bb.putInt(iChapter);			//32
		bb.putInt(iEpisode);
		bb.putInt(iGems);
		bb.putInt(iInitialGold);		//44
		
		bb.putInt(iHeroLevel);			//48
		bb.putInt(iHeroUnlockeds);		//52
		bb.putInt(iHSkin);				//56
		bb.putInt(iHCrown);				//60
		bb.putInt(iHArmor);				//64
		bb.putInt(iHAbilities);			//68: Hero pro
		bb.putInt(iHInvulnerabilityLevel);			//72
		bb.putInt(iHBoostArmorLevel);		//76
		
		bb.putInt(iQSkin);		//80
		bb.putInt(iQCaps);		//84
		bb.putInt(iQChildrenBasePowerLevel);
		
		bb.putInt(iQNumCapsLevel);			//92: Queen pro
		bb.putInt(iQMaxEnergyLevel);
		bb.putInt(iQEngProRateLevel);
		bb.putInt(iQReproTimeLevel);		//104
		
		bb.putInt(iNumGames);		//108
		bb.putInt(iNumWins);		//112
		
		return bData;
	}
	
	/**
	 * Must read the fields in exactly GetBinary's order, since nothing in the record names them;
	 * the type and length are skipped without checks.
	 */
	public void LoadBinary(byte [] bData, int iStart)
	{

		ByteBuffer bb = ByteBuffer.wrap(bData);
		((Buffer) bb).position(iStart);
		
		bb.getInt();		//0: Type
		bb.getInt();			//4: Length
		
		// iUserActions serves as scratch for the four flag ints and gets its real value at offset
		// 24 below. A flag is true only when the stored int is exactly 1.
		iUserActions = bb.getInt();
		bShowAds = (iUserActions == 1) ? true : false;
		iUserActions = bb.getInt();
		bUseGPService = (iUserActions == 1) ? true : false;
		iUserActions = bb.getInt();
		bMusic = (iUserActions == 1) ? true : false;
		iUserActions = bb.getInt();
		bSound = (iUserActions == 1) ? true : false;
		
		iUserActions = bb.getInt();			//24: user defined actions
		fHExperience = bb.getFloat();		//28: hero experience
		
		iChapter = bb.getInt();			//32
		iEpisode = bb.getInt();
		iGems = bb.getInt();		//40
		iInitialGold = bb.getInt();		//44
		
		iHeroLevel = bb.getInt();			//48
		iHeroUnlockeds = bb.getInt();		//52
		iHSkin = bb.getInt();				//56
		iHCrown = bb.getInt();				//60
		iHArmor = bb.getInt();				//64
		iHAbilities = bb.getInt();			//68: Hero pro
		iHInvulnerabilityLevel = bb.getInt();			//72
		iHBoostArmorLevel = bb.getInt();		//76
		
		iQSkin = bb.getInt();	//80
		iQCaps = bb.getInt();			//84
		iQChildrenBasePowerLevel = bb.getInt();			//88
		
		iQNumCapsLevel = bb.getInt();			//92: Queen pro
		iQMaxEnergyLevel = bb.getInt();
		iQEngProRateLevel = bb.getInt();
		iQReproTimeLevel = bb.getInt();		//104
		
		iNumGames = bb.getInt();		//108
		iNumWins = bb.getInt();		//112
	}

}
