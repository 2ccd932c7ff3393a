package com.seldedor.android.colony;

import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

/**
 * Static UI controller for the game: every field and method is static, so there is one UI state
 * per process and callers report the outcome of a touch through g_iLastAction.
 */
public class UI
{	
	public static int 				g_iMaxEpisodes = 0;
	public static int 				g_iSelectedChapter = 0;
	public static int 				g_iSelectedEpisode = 0;
	
	public static int 				g_iCurPage = 0;
	public static int 				g_iLastAction = 0;
	
	private static float[] 			m_fTmpDist = new float[1];
	public static boolean 			g_bInfoLive =  false;
	public static SHold2DDraw		g_h2dGPSign = null; 
		
	public  static CGPServices		g_GPServices = null;

	public	static ArrayList<SHold2DDraw> g_2Ds = new ArrayList<SHold2DDraw>();
	
	public 	static SHoldUIItem 		suiHeroLevel;
	public 	static SHoldUIItem 		suiQueen;
	public 	static SHoldUIItem 		suiQueenInfo;
	public	static float			g_fTimeForObjectiveMenu = 0;
    
	public static CMaterial         matSoundOn = null;
	public static CMaterial         matSoundOff = null;
	public static CMaterial         matMusicOn = null;
	public static CMaterial         matMusicOff = null;
	public static CMaterial         matGPSignIn = null;	              
	
	public	static SHold2DDraw 		g_h2DPlusGold;
	public	static SHold2DDraw 		g_h2DPlusGem;
	private static int				m_iCurSkin;	
	private static int				m_iCurCrown;
	private static int				m_iCurArmor;
	private static int				m_iCurQSkin;
	
	public static enum EMessageType
	{	
		MSG_NOT_ENOUGH_GOLD, 
		MSG_QUEEN_UNDERATTACK, 
		MSG_QUEEN_CAPTURED, 
		MSG_OPPOQUEEN_CAPTURED, 
		MSG_KEY_ISBEING_INFECTED, 
		MSG_KEY_INFECTED, 
		MSG_WE_INFECTED_AKEY, 
		MSG_ERROR
	}
	
	/**
	 * Per-level setup that runs after the level is loaded and the camera is centred, so the camera
	 * offset for level 11 is applied on top of the selected character's position.
	 */
	private static void LevelLoadSpecific()
	{
		if (CLevel.g_iLevel == 11){G.vLookatPos.X += 5;}
		// Levels below 13, and level 23, go straight to gameplay without the objective menu. All
		// other levels show it and run G.Logic() only outside multiplayer.
		if (CLevel.g_iLevel < 13 || CLevel.g_iLevel == 23) { Main.PS = Main.EProgramState.PS_GAMEPLAY; G.g_bShowPoses = false;}
		else 
		{
			ShowObjectiveMenu();
			if (CMPGP.MPState > 0)
				G.g_bShowPoses = false;
			else G.Logic();
		}
		// Item 1001 is hidden whenever poses are off. Get2D(1001) must exist here, because its
		// result is used without a null check.
		if (G.g_bShowPoses == false) Get2D(1001).bVisible = false;
	}
	
	/**
	 * The order matters. Old UI items and level data are torn down before the new level loads, and
	 * the game UI is created before LevelLoadSpecific looks up item 1001.
	 */
	public static void StartEpisode(int iLevel)
	{ 
		g_iLastAction = 0;
		g_bInfoLive = false;
		g_h2DPlusGold.bVisible = false;
		g_h2DPlusGem.bVisible = false;
		DestroyUIs(1);
		CLevel.Cleanup();
		CLevel.Load(iLevel);         			
		CreateGameUI();
		
		g_fTimeForObjectiveMenu = 0;
		G.g_iGold = G.g_Profile.iInitialGold;   			
		// Uses G.g_pSelectedChar, so CLevel.Load must have set a selected character before this
		// line.
		G.vLookatPos.SetTo(G.g_pSelectedChar.control.vPosition);
		
		LevelLoadSpecific();
	}
	
	/**
	 * Returns the number of episodes in chapters 1 to 5 (3, 4, 5, 5, 5) and -1 for any other
	 * chapter. Callers storing the result in g_iMaxEpisodes get -1 for an unknown chapter.
	 */
	public static int GetMaxEpisode(int iChapter)
	{
		switch(iChapter)
		{
			case 1: return 3;
			case 2: return 4;
			case 3: return 5;
			case 4: return 5;
			case 5: return 5;
		}
		return -1;
	}
	
	/**
	 * Handles one touch during gameplay. Only visible, live items with a positive dwAttribute2
	 * react, and the first item under the touch point ends the scan.
	 */
	public static void ControlGameUI() 
	{		
		CalcTouchCoord();
		
		SHold2DDraw pH2D = null;
    	int iNum = g_2Ds.size();
    	
		for (int i=0; i<iNum; i++)
		{
			pH2D = g_2Ds.get(i);	
			if (pH2D.bVisible == false || pH2D.bLive == false) continue; 
			if (pH2D.dwAttribute2 <= 0) continue;
		
			if ( TouchPointOverUI(pH2D) )
			{
				switch (pH2D.dwAttribute2)
				{
					// Button 202 on levels below 13 sets action 23. Button 205, and 202 on later
					// levels, leaves any multiplayer game or otherwise saves the game, then shows
					// an ad and sets action 20.
					case 202: case 205:
						pH2D.SetDead(); 
						if (CLevel.g_iLevel < 13 && pH2D.dwAttribute2 == 202)
							g_iLastAction = 23;
						else 
						{
							if (CMPGP.MPState > 0)
							{
								g_GPServices.LeaveGame();
								CMPGP.TurnOff();
							}
							else if (g_GPServices != null) if ((G.g_Profile.iUserActions & (1<<7)) > 0) g_GPServices.SaveGame();
							g_iLastAction = 20;
							Main.mainActivity.ShowAd();  
						}
						return;	
					case 204: 
						pH2D.SetDead(); 
						g_iLastAction = 21;
						return;	
					case 207:
						pH2D.SetDead(); 
						g_iLastAction = 22; 
						return;	
					// Toggles sound, and the button material is switched to match the new state.
					// Music (221) also stops the current track when it is switched off.
					case 220:
						if (CSP.bPlaySound)
						{
							pH2D.pMaterial = matSoundOff;
							CSP.bPlaySound = false;
						}
						else 
						{
							pH2D.pMaterial = matSoundOn;
							CSP.bPlaySound = true;	    	
						}
						return;
					case 221:
						if (CSP.bPlayMusic)
						{
							CSP.StopMusic();
							pH2D.pMaterial = matMusicOff;
							CSP.bPlayMusic = false;
						}
						else 
						{
							pH2D.pMaterial = matMusicOn;
							CSP.bPlayMusic = true;
						}
						return;
				}
			}
		}
	}
	
	/**
	 * Handles one touch on the menu pages. Page 16 first tests a 3D ray against the selectable
	 * members and upgrade items, and a hit there returns before the 2D buttons are checked.
	 */
	public static void ControlStartUI()
	{
		int i;
	///////////////// select a new character///////////////////////////////////////////////////////////////////
		if (g_iCurPage == 16) 
    	{
    		CVector3 vRayPos = new CVector3();
    		CVector3 vRayDir = new CVector3(); 
    		
    		CMath.RayFromScreen(G.g_fWidth, G.g_fHeight, 
    						G.g_fTouchX[0], G.g_fTouchY[0], 
    						G.camera.GetProjectionMatrix(), G.camera.GetViewMatrix(),
    						vRayPos, vRayDir);
    		
			// A return of 1 or 2 means a member was picked and maps to action 2 or 3. Any other
			// positive value is swallowed without an action.
			i = SelectedMember(vRayPos, vRayDir);
			if (i > 0) 
			{
				switch (i)
				{
				case 1:	{ SHold2DDraw pH2D = GetFirstButton(false); 
						  if (pH2D != null) pH2D.SetDead(); 
						  g_iLastAction = 2; 
						  return; 
						}
				case 2:	{ SHold2DDraw pH2D = GetFirstButton(false); 
						  if (pH2D != null) pH2D.SetDead(); 
						  g_iLastAction = 3; 
						  return; 
						}
				}
				return;
			}
						
			// The hero-level upgrade can only be bought while iHeroLevel is below 10. The first
			// tap when iCap is 1 only refreshes the item. The next tap spends the gems, raises the
			// level, resets experience and saves the profile.
			if (G.g_Profile.iHeroLevel < 10)
			{
				G.charUIItem.UpdateMatrices(suiHeroLevel.mWorld); 
				if (G.charUIItem.NearestIntersectPos(vRayPos, vRayDir, m_fTmpDist, null, false) )
				{
					CSP.PlaySound(CSP.ESoundID.SID_CLICK);
					if (G.g_Profile.iGems >= suiHeroLevel.iPrice) 	
					{
						if (suiHeroLevel.iCap == 1) UpdateSUIHeroLevel();
						else
						{
							G.g_Profile.iGems -= suiHeroLevel.iPrice;
							G.g_Profile.iHeroLevel++;
							G.g_Profile.fHExperience = 0;
							G.g_Profile.Save();
							UpdateSUIHeroLevel();
							UpdateGUITexts();
							SHeroProp.UnlockAchievement(G.g_Profile.iHeroLevel);
						}
					}
					else	
					{
						SHold2DDraw pH2D = GetFirstButton(false); 
						if (pH2D != null) pH2D.SetDead(); 
						g_iLastAction = 15; 
					}
					return;
				}
			}
 
			G.charUIItem.UpdateMatrices(suiQueen.mWorld); 
			if (G.charUIItem.NearestIntersectPos(vRayPos, vRayDir, m_fTmpDist, null, false) )
			{    				
				CSP.PlaySound(CSP.ESoundID.SID_CLICK);
				if (G.g_Profile.iGems >= suiQueen.iPrice) 	
				{
					// This is a two-tap confirm. When iEnergy is 1 the tap switches the item to
					// its confirmation texture. The following tap, with iEnergy at 0, spends
					// suiQueen.iPrice and applies the upgrade kept in iCap.
					if (suiQueen.iEnergy == 1) UpdateSUIQueen(0);
					else
					{
						// Bit 5 of iUserActions records that a queen upgrade was bought.
						G.g_Profile.iUserActions |= 1 << 5;
						G.g_Profile.iGems -= suiQueen.iPrice;
						G.g_Profile.UpgradeQueen(suiQueen.iCap);
						G.g_Profile.Save();
						suiQueen.bEnable = false;
						suiQueenInfo.QueenInfoTexture(ISGlobal.context.getString(R.string.upgrade_done));
						UpdateGUITexts();
					}
				}
				else	
				{
					SHold2DDraw pH2D = GetFirstButton(false); 
					if (pH2D != null) pH2D.SetDead(); 
					g_iLastAction = 15; 
				}
				return;
			}	
    	}

		CalcTouchCoord();
		
		SHold2DDraw pH2D = null;
    	int iNum = g_2Ds.size();
		
		for (i=0; i<iNum; i++)
		{
			pH2D = g_2Ds.get(i);	
			if (pH2D.bVisible == false || pH2D.bLive == false) continue; 
			if (pH2D.dwAttribute2 <= 0) continue;
		
			if ( TouchPointOverUI(pH2D) )
			{
				switch (pH2D.dwAttribute2)
				{ 
					// Case 91 closes its button, sets action 1, and then deliberately falls into
					// case 50's store-page handling.
					case 91: pH2D.SetDead(); g_iLastAction = 1;	
					// falls through
					case 50: { G.g_Profile.iUserActions |= 1 << 0; G.g_Profile.Save(); ShowWebPage("market://details?id=com.seldedor.android.colony", "android.intent.action.VIEW", false);  return;	} 
					case 51: { ShowWebPage("http://www.gamestudio.example", "android.intent.action.VIEW", true); return;	} 
					case 52: { SendEmail();	 return;	} 
					case 53: { pH2D.SetDead(); g_iLastAction = 14; return;	} 
					case 54: { ShowWebPage("https://www.facebook.com/pages/Example-fanpage/000000000000000", "android.intent.action.VIEW", true); return;	} 
					case 55: 
						{ 
							// Taps made while the client is still connecting are ignored.
							// Otherwise the tap toggles between sign-out and connect.
							if (g_GPServices.g_GoogleApiClient.isConnecting() == false)
							{
								if (g_GPServices.g_GoogleApiClient.isConnected())
								{
									g_h2dGPSign.pMaterial = matGPSignIn;
									g_GPServices.SignOut(); CGPServices.bUseService = false;
								}
								else g_GPServices.Connect();
							}
							return;	
						} 
					case 56: 
						if (CSP.bPlaySound)
						{
							pH2D.pMaterial = matSoundOff;
							CSP.bPlaySound = false;
						}
						else 
						{
							pH2D.pMaterial = matSoundOn;
							CSP.bPlaySound = true;	    	
						}
						return;
					case 57: 
						if (CSP.bPlayMusic)
						{
							CSP.StopMusic();
							pH2D.pMaterial = matMusicOff;
							CSP.bPlayMusic = false;
						}
						else 
						{
							pH2D.pMaterial = matMusicOn;
							CSP.bPlayMusic = true;
						}
						
						return;
					case 1: 
						pH2D.SetDead(); g_iLastAction = 5;
						if (G.g_Profile.iChapter > 1 && g_GPServices != null && CGPServices.bUseService && !CGPServices.bAttemptFailed) g_GPServices.Connect();
						return;
					case 2: pH2D.SetDead(); g_iLastAction = 9; return;
					// Skin selectors walk a single set bit. Queen and hero skin run from 1 to
					// 1<<6, crown from 1<<12 to 1<<16, and armor from 1<<20 to 1<<25. Leaving an
					// end re-creates the opposite arrow, and reaching an end kills the arrow that
					// was tapped. For example, m_iCurSkin 1<<5 shifts to 1<<6 and the "next"
					// button disappears.
					case 67: 
						if (m_iCurQSkin == 1) CreateUI(68);
						m_iCurQSkin <<= 1; 
						if (m_iCurQSkin == 1 << 6) pH2D.SetDead();
						OnQSkinChanged(); return;
					case 68: 
						if (m_iCurQSkin == 1 << 6) CreateUI(67);
						m_iCurQSkin >>= 1; 
						if (m_iCurQSkin == 1) pH2D.SetDead();
						OnQSkinChanged(); return;
					case 61: 
						if (m_iCurSkin == 1) CreateUI(62);
						m_iCurSkin <<= 1; 
						if (m_iCurSkin == 1 << 6) pH2D.SetDead();
						OnSkinChanged(); return;
					case 62: 
						if (m_iCurSkin == 1 << 6) CreateUI(61);
						m_iCurSkin >>= 1; 
						if (m_iCurSkin == 1) pH2D.SetDead();    						
						OnSkinChanged(); return;
					case 63: 
						if (m_iCurCrown == 1<<12) CreateUI(64);
						m_iCurCrown <<= 1; 
						if (m_iCurCrown == 1<<16) pH2D.SetDead();    						
						OnCrownChanged(); return;
					case 64: 
						if (m_iCurCrown == 1<<16) CreateUI(63);
						m_iCurCrown >>= 1; 
						if (m_iCurCrown == 1<<12) pH2D.SetDead();    						
						OnCrownChanged(); return;
					case 65: 
						if (m_iCurArmor == 1<<20) CreateUI(66);
						m_iCurArmor <<= 1; 
						if (m_iCurArmor == 1<<25) pH2D.SetDead();    						
						OnArmorChanged(); return;
					case 66: 
						if (m_iCurArmor == 1<<25) CreateUI(65);
						m_iCurArmor >>= 1; 
						if (m_iCurArmor == 1<<20) pH2D.SetDead();    						
						OnArmorChanged(); return;
					case 3: ShowWebPage("market://search?q=pub:seldedor", "android.intent.action.VIEW", false); return;
					case 21: g_bInfoLive = false; pH2D.SetDead(); g_iLastAction = 5; return;	
					case 22: 
					case 23: g_bInfoLive = false; SetPageToDead(); pH2D.SetDead(); g_iLastAction = 1; return;
					case 24: CancelMultiplayer();	 return;	
					case 26: g_bInfoLive = false; pH2D.SetDead();	g_iLastAction = 5;	return;					
					case 27: g_bInfoLive = false; pH2D.SetDead();	g_iLastAction = 9;	return;
					case 95:
						CBilling.Purchase(Main.mainActivity, "mw_discount", 765);
						return;
					case 102:
					case 501:
					case 502:
					// Opening the shop needs product prices. Every entry button except 102 closes
					// the first button from GetFirstButton(true) instead of itself, and that
					// call's result is used without a null check.
					case 88: 
							if (CBilling.GetProductsPrice() == false)
								{AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_err_getprice), 4);}
							else
							{  
								g_h2DPlusGold.bVisible = false;
								g_h2DPlusGem.bVisible = false;
								if (pH2D.dwAttribute2 != 102) pH2D = GetFirstButton(true);
								pH2D.SetDead(); 
								g_iLastAction = 11; 
							}
							return; 
					case 100: pH2D.SetDead(); g_iLastAction = 16; return;
					case 43: case 44: case 45: case 46: case 47: 
							pH2D.SetDead(); 
							// Buttons 43 to 47 map to episodes 1 to 5, and buttons 31 to 35 map to
							// chapters 1 to 5.
							g_iSelectedEpisode = pH2D.dwAttribute2 - 42; 
							g_iLastAction = 7; return;	
					case 31: case 32: case 33: case 34: case 35: 
							pH2D.SetDead(); 
							CMPGP.MPState = 0; 
							g_iLastAction = 6; 
							g_iSelectedChapter = pH2D.dwAttribute2 - 30; 
							// For the player's current chapter, only episodes up to the profile's
							// episode are offered. Any other chapter offers all of its episodes.
							if (g_iSelectedChapter == G.g_Profile.iChapter) g_iMaxEpisodes = G.g_Profile.iEpisode;
							else g_iMaxEpisodes = GetMaxEpisode(g_iSelectedChapter);
							return;										
					// These buttons share the close-and-return-to-first-page code after the
					// switch. Case 98 also reaches that code once the profile is loaded.
					case 20: case 25: case 89: case 92: case 96: case 99: case 104:	break;
					case 101: 
								// Multiplayer costs at least 10 gems to enter, but no gems are
								// deducted here.
								if (G.g_Profile.iGems >= 10) 
								{
									if (g_GPServices.g_GoogleApiClient.isConnecting() || !g_GPServices.bCanJoinRoom) 
										{AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_connecting), 3);}
									else
									{
										if (g_GPServices.g_GoogleApiClient.isConnected()) 
										{ 
											pH2D.SetDead(); g_iLastAction = 8; 
										}
										else g_GPServices.Connect();
									}
								}
								else	{ pH2D.SetDead(); g_iLastAction = 15; return; }
								return;
					case 98: 	G.g_Profile.SetTo(g_GPServices.g_SavedProfile); 
								G.g_Profile.Save();
								AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_load_success), 4);
								break;
					case 93: pH2D.SetDead(); 
							 g_iLastAction = 12; return;
					case 103: pH2D.SetDead(); CVideoAd.Show(Main.mainActivity); g_iLastAction = 1; return;
					case 306: CBilling.Purchase(Main.mainActivity, "mw_coin1000", 763); return;
					case 307: CBilling.Purchase(Main.mainActivity, "mw_coin2500", 764); return;
					case 305: CBilling.Purchase(Main.mainActivity, "mw_coin300", 762); return;
					case 303: CBilling.Purchase(Main.mainActivity, "mw_gem6000", 760); return;
					case 302: CBilling.Purchase(Main.mainActivity, "mw_gem3000", 759); return;
					case 304: CBilling.Purchase(Main.mainActivity, "mw_gem12000", 761); return;
					case 301: CBilling.Purchase(Main.mainActivity, "mw_gem1000", 758); return;
					case 81: G.g_Profile.iHSkin = m_iCurSkin; pH2D.SetDead(); return;
					case 82: G.g_Profile.iHCrown = m_iCurCrown; pH2D.SetDead(); return;
					// The price is read twice, so SHeroProp.CrownPrice must return the same value
					// both times. A successful purchase unlocks the crown bit and equips it. Too
					// few gems closes the page with action 15. Armor (85) follows the same rules.
					case 83: if (G.g_Profile.iGems >= SHeroProp.CrownPrice(m_iCurCrown))
							 {
								G.g_Profile.iGems -= SHeroProp.CrownPrice(m_iCurCrown);
								G.g_Profile.iHeroUnlockeds |= m_iCurCrown;
								G.g_Profile.iHCrown = m_iCurCrown;
								pH2D.SetDead();
								UpdateInfo512(128,0,0);
								G.g_Profile.Save();
								UpdateGUITexts();
							 }
							 else { pH2D.SetDead(); g_iLastAction = 15; g_bInfoLive = false; SetPageToDead();}
							 return; 
					case 84: G.g_Profile.iHArmor = m_iCurArmor; pH2D.SetDead(); return;
					case 85: if (G.g_Profile.iGems >= SHeroProp.ArmorPrice(m_iCurArmor))
							 {
								G.g_Profile.iGems -= SHeroProp.ArmorPrice(m_iCurArmor);
								G.g_Profile.iHeroUnlockeds |= m_iCurArmor;
								G.g_Profile.iHArmor = m_iCurArmor;
								pH2D.SetDead();
								UpdateInfo512(128,0,0);
								G.g_Profile.Save();
								UpdateGUITexts();
							 }
							 else { pH2D.SetDead(); g_iLastAction = 15; g_bInfoLive = false; SetPageToDead();}
							 return; 
					case 86: G.g_Profile.iQSkin = m_iCurQSkin; pH2D.SetDead(); return; 
					// Buttons with unhandled codes don't consume the touch, so the scan moves on
					// to later items.
					default: continue;
				}
				// buttons that close the current page and return to the first page
				g_h2dGPSign = null; pH2D.SetDead(); g_iLastAction = 1;
				break;
			}
		}
	}
		
	/**
	 * These three helpers take queen upgrade ids 31 to 35. Unknown ids return 0 or an empty
	 * string.
	 */
	private static float GetCurValQUpgrade(int iUpgrade)
	{
		switch (iUpgrade)
		{
			case 31: return SQueenProp.NumChildCaps(G.g_Profile.iQNumCapsLevel);
			case 32: return SQueenProp.MaxEnergy(G.g_Profile.iQMaxEnergyLevel);
			case 33: return SQueenProp.EnergyProductionRate(G.g_Profile.iQEngProRateLevel);
			case 34: return SQueenProp.ReproTime(G.g_Profile.iQReproTimeLevel);
			case 35: return G.g_Profile.iQChildrenBasePowerLevel;
		}
		return 0;
	}
	
	private static int GetLevelQUpgrade(int iUpgrade)
	{
		switch (iUpgrade)
		{
			case 31: return G.g_Profile.iQNumCapsLevel;
			case 32: return G.g_Profile.iQMaxEnergyLevel;
			case 33: return G.g_Profile.iQEngProRateLevel;
			case 34: return G.g_Profile.iQReproTimeLevel;
			case 35: return G.g_Profile.iQChildrenBasePowerLevel;
		}
		return 0;
	}
	
	private static String GetStrQUpgrade(int iUpgrade)
	{
		switch (iUpgrade)
		{
			case 31: return ISGlobal.context.getString(R.string.num_caps);
			case 32: return ISGlobal.context.getString(R.string.max_energy);
			case 33: return ISGlobal.context.getString(R.string.epr);
			case 34: return ISGlobal.context.getString(R.string.repro_time);
			case 35: return ISGlobal.context.getString(R.string.children_basepower);
		}
		return "";
	}
	
	/**
	 * Alternates between two states. If iEnergy is 1 the item switches to the confirmation prompt.
	 * Otherwise it shows the current and next value of iUpgrade, stores that upgrade in iCap and
	 * sets iEnergy to 1. Materials are created only once and then reused.
	 */
	public static void UpdateSUIQueen(int iUpgrade)
	{
		if (suiQueen.iEnergy == 1)
		{
			suiQueen.ConfirmLevelupTexture(ISGlobal.context.getString(R.string.confirm_upgrade));
			suiQueen.iEnergy = 0;
		}
		else
		{
			int[] iGold = new int[1];
			float fCur = GetCurValQUpgrade(iUpgrade);
			float fNext = CCharController.GetNextUpgrade(iUpgrade, fCur, GetLevelQUpgrade(iUpgrade), iGold);
			suiQueen.iCap = iUpgrade;
			suiQueen.UpgradeUITexture(GetStrQUpgrade(iUpgrade),fCur,fNext,iGold[0],true,true);
			suiQueen.iEnergy = 1;
			
			suiQueenInfo.QueenInfoTexture(ISGlobal.context.getString(R.string.recommended_upgrade));
		}			
		if (suiQueen.material == null) suiQueen.material	= G.CreateMaterial2D(suiQueen.texture, false);
		if (suiQueenInfo.material == null) suiQueenInfo.material	= G.CreateMaterial2D(suiQueenInfo.texture, false);
	}	
}
