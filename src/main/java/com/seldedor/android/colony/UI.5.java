package com.seldedor.android.colony;
import android.graphics.Paint;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI
{
	static public int g_iCurPage;
	static public int g_iSelectedChapter;
	static public int g_iSelectedEpisode;
	static public int g_iMaxEpisodes;
	static public boolean g_bInfoLive = false;
	static public float g_fInfoAlpha = 0;

	static public SHold2DDraw g_h2DInfo;
	static public SHold2DDraw g_h2DPlusGold;
	static public SHold2DDraw g_h2DPlusGem;


	static public int g_iLastAction;
	static public CGPServices g_GPServices = null;
	static public ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem>();

	public static CTexture texBGUIChars;
	public static CBitmap bmpBGUIChars;
	public static CBitmap bmpBGUICharsImg;
	public static CTexture texBGUIChars2;
	public static CBitmap bmpBGUIChars2;
	public static CBitmap bmpBGUICharsImg2;
	static public int g_iCharUIMsg;

	static private CCharController ccUIHero;
	static private CCharController ccUIQueen;

	static private int m_iCurSkin;
	static private int m_iCurCrown;
	static private int m_iCurQSkin;
	static private int m_iCurArmor;

	static public SHoldUIItem suiQueen;

	static public SHoldUIItem suiHeroLevel;
	static public CBitmap bmpEnergy;


	static private float m_fCamDist = 11.0f;

	/**
	 * Toggles suiHeroLevel between two faces on each call. With iCap 1 it shows the level-up
	 * confirmation and then resets to 0. Otherwise it shows level, experience and the price of the
	 * missing experience, then sets 1. The material is created once and then reused.
	 */
	static public void UpdateSUIHeroLevel()
	{
		if(suiHeroLevel.iCap == 1)
		{
			suiHeroLevel.ConfirmLevelupTexture(ISGlobal.context.getString(R.string.confirm_levelup));
			suiHeroLevel.iCap = 0;
		}
		else
		{
			float fExp = SHeroProp.ExpForLevel(G.g_Profile.iHeroLevel);
			// The price is based on the experience still missing, for example 500 needed minus 320
			// held gives 180.
			suiHeroLevel.iPrice = SHeroProp.PriceForNextLevel(fExp - G.g_Profile.fHExperience, G.g_Profile.iHeroLevel);
			suiHeroLevel.HeroLevelTexture(
				ISGlobal.context.getString(R.string.hero_level), 
				ISGlobal.context.getString(R.string.hero_exp),
				G.g_Profile.iHeroLevel,
				(int)G.g_Profile.fHExperience, (int)fExp, suiHeroLevel.iPrice);
			suiHeroLevel.iCap = 1;
		}
		if(suiHeroLevel.material == null)
		{
			suiHeroLevel.material = G.CreateMaterial2D(suiHeroLevel.texture, false);
		}
	}


	/**
	 * The queen item is enabled only when SQueenProp returns an upgrade index; -1 means there is
	 * none. Energy is cleared before UpdateSUIQueen rebuilds the item.
	 */
	static public void QueenRecommendedUpgrade()
	{
		int iTmp = SQueenProp.GetRecommendedUpgrade();

		if(iTmp > -1)
		{
			suiQueen.iEnergy = 0;
			UI.UpdateSUIQueen(iTmp);
			suiQueen.bEnable = true;
		}
		else
		{
			suiQueen.bEnable = false;
		}
	}

	/**
	 * Builds the UI for a page or performs a game transition. Camera distance and g_iLastAction
	 * are reset on every call, so only case 2 gets the closer 8.0 camera. Case 20 reloads level 1
	 * and then runs the main-menu code of case 1.
	 */
	static public void DoUIAction(int iAction)
	{
		float fY				= -0.3f;
		CVector3 v = new CVector3();

		m_fCamDist = 11.0f;
		g_iLastAction = 0;

		switch(iAction)
		{
			case 20:
				G.CleanupScene();
				CLevel.Load(1);
				Main.PS = Main.EProgramState.PS_START_UI;
				// falls through to build the main menu
			case 1:
			{
				// Bit 0x1 of iUserActions suppresses both rate prompts below; bits 0x2 and 0x4
				// each fire once, because the bit is set before the page switch to 2048 with
				// g_iLastAction = 10.
				if((G.g_Profile.iUserActions & 0x1) == 0)
				{
					// The rate prompt fires only once both chapter and episode exceed 1. For
					// example, chapter 3 episode 1 does not qualify.
					if(((G.g_Profile.iUserActions & 0x2) == 0) && G.g_Profile.iChapter > 1 && G.g_Profile.iEpisode > 1)
					{
						G.g_Profile.iUserActions |= 0x2;
						g_iLastAction = 10;
						g_iCurPage = 2048;
						// This break leaves the switch without building the main menu; the action
						// stored in g_iLastAction takes over instead.
						break;
					}
					else
					if(((G.g_Profile.iUserActions & 0x4) == 0) && G.g_Profile.iChapter > 2 && G.g_Profile.iEpisode > 2)
					{
						G.g_Profile.iUserActions |= 0x4;
						g_iLastAction = 10;
						g_iCurPage = 2048;
						break;
					}
				}

				// The offer page (8192, action 12) appears once per profile. Bit 0x8 is set first
				// so later returns to the menu skip it.
				if(G.g_Profile.bShowAds && ((G.g_Profile.iUserActions & 0x8) == 0) && G.g_Profile.iChapter > 2) 
				{
					G.g_Profile.iUserActions |= 0x8;
					g_iCurPage = 8192;
					g_iLastAction = 12;
					break;
				}
				else
				{
					g_iCurPage = 16;

					// Only one tutorial state is chosen per visit, in priority order. Each later
					// state needs its own iUserActions bit still clear. Bit 0x10 is set when the
					// hero page (action 2) is opened.
					if(G.g_Profile.iChapter == 1 && G.g_Profile.iEpisode == 1)
					{
						CTutorial.LoadData();
						CTutorial.bEnable = true;
						CTutorial.SetState(CTutorial.EState.TS_HERO_GRRETINGS);
					}
					else
					if(G.g_Profile.iChapter > 1 && (G.g_Profile.iUserActions & 0x10) == 0)
					{
						CTutorial.LoadData();
						CTutorial.bEnable = true;
						CTutorial.SetState(CTutorial.EState.TS_SELECT_HERO);
					}
					else
					if(G.g_Profile.iChapter > 1 && G.g_Profile.iEpisode > 1 && (G.g_Profile.iUserActions & 0x20) == 0)
					{
						CTutorial.LoadData();
						CTutorial.bEnable = true;
						CTutorial.SetState(CTutorial.EState.TS_UPGRADE_QUEEN);
					}
					else
					{
						CTutorial.bEnable = false;
					}

					UI.CreateUI(1);
					// The extra item 93 is shown only for chapters 2 and 3 while ads are on.
					if(G.g_Profile.bShowAds && G.g_Profile.iChapter > 1 && G.g_Profile.iChapter < 4)
					{
						UI.CreateUI(93);
					}

					if(CVideoAd.bVideoAvailable)
					{
						UI.CreateUI(100);
					}

					g_h2DPlusGold.bVisible = true;
					g_h2DPlusGem.bVisible = true;

					//upgrade screen
					suiHeroLevel.iCap = 0;		
					UpdateSUIHeroLevel();
					QueenRecommendedUpgrade();

					UI.UpdateGUITexts();

					// Early in the game (chapter 1, episodes 1 and 2) only the hero is centred.
					// The queen's target is left unchanged.
					if(G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)
					{
						v.Set(2.5f, 0.1f, 0.0f);
						ccUIHero.SetTargetPos(v);
						v.Set(-2.0f, fY, 0.0f);
						ccUIQueen.SetTargetPos(v);
					}
					else
					{
						v.Set(0.0f, 0.0f, 0.0f);
						ccUIHero.SetTargetPos(v);
					}
				}
				break;
			}
			case 2:
				G.g_Profile.iUserActions |= 0x10;
				m_fCamDist = 8.0f;
				m_iCurSkin = G.g_Profile.iHSkin;
				m_iCurCrown = G.g_Profile.iHCrown;
				m_iCurArmor = G.g_Profile.iHArmor;
				g_iCurPage	= 128;

				// Each pair of arrow items is created only when the current value is not at that
				// end of its range. The extremes are 64/1 for skins, 65536/4096 for crowns and
				// 33554432/1048576 for armor.
				if(m_iCurSkin != 64)
				{
					UI.CreateUI(61);
				}
				if(m_iCurSkin != 1)
				{
					UI.CreateUI(62);
				}

				if(m_iCurCrown != 65536)
				{
					UI.CreateUI(63);
				}
				if(m_iCurCrown != 4096)
				{
					UI.CreateUI(64);
				}

				if(m_iCurArmor != 33554432)
				{
					UI.CreateUI(65);
				}
				if(m_iCurArmor != 1048576)
				{
					UI.CreateUI(66);
				}

				UI.CreateUI(22);
				g_h2DInfo.vPosition.Set(-0.250f, 0.0f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				UpdateInfo512(128, 0, 0);
				v.Set(0.0f, 0.4f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(-11.0f, fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
			break;
			case 3:
			{
				m_iCurQSkin = G.g_Profile.iQSkin;
				g_iCurPage	= 256;
				UI.CreateUI(23);

				if(m_iCurQSkin != 64)
				{
					UI.CreateUI(67);
				}
				if(m_iCurQSkin != 1)
				{
					UI.CreateUI(68);
				}

				v.Set(10.0f, 0.0f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(0.0f, 0.2f + fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
				break;
			}
			case 5:
			{
				g_iCurPage	= 32;
				UI.CreateUI(31);
				g_h2DPlusGold.bVisible = true;
				g_h2DPlusGem.bVisible = true;

				v.Set(-9.0f, 0.1f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(-11.0f, fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
				break;
			}
			case 6:
			{
				g_iCurPage	= 64;
				UI.CreateUI(43);
				g_h2DInfo.vPosition.Set(0.080f * Main.fScreenCoef, 0.0f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				UpdateInfo512(64, g_iSelectedChapter, g_iMaxEpisodes);
				break;
			}
			case 8:
			{
				g_iCurPage	= 512;
				UI.CreateUI(24);//quick game
				g_GPServices.StartQuickGame();
				g_h2DInfo.vPosition.Set(0.0f, 0.0f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				UpdateInfo512(512, 0, 0);
				break;
			}
			case 9:
			{
				g_iCurPage	= 1024;
				UI.CreateUI(50);
				v.Set(-9.0f, 0.1f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(-11.0f, fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
				break;
			}
			case 10:
			{
				g_iCurPage	= 2048;
				UpdateAskRateMenu();
				UI.CreateUI(90);
				break;
			}
			case 15:
			{
				g_iCurPage	= 8192;
				UpdateNotEnoughGem();
				UI.CreateUI(87);
				break;
			}
			case 16:
			{
				UpdateAskForVideo();
				UI.CreateUI(102);
				break;
			}
			case 12:
			{
				CBilling.GetProductsPrice();

				g_iCurPage	= 8192;
				UpdateDiscountMenu();
				UI.CreateUI(94);

				g_h2DPlusGold.bVisible = false;
				g_h2DPlusGem.bVisible  = false;
				break;
			}
			case 13:
			{
				g_iCurPage	= 2048;
				g_bInfoLive = false;
				UpdateShowSaveMenu();
				UI.CreateUI(97);
				break;
			}
			case 14:
			{
				UpdateCreditsBG();
				UI.CreateUI(27);
				g_h2DInfo.vPosition.Set(0.0f, 0.05f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				break;
			}
			case 11:
			{
				g_iCurPage	= 4096;
				UI.CreateUI(301);
				UpdateInfo512(4096, 0, 0);
				g_h2DInfo.vPosition.Set(-0.04f * Main.fScreenCoef, -0.01f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				break;
			}
			case 7:
			{
				CMPGP.MPState = 0;
				if(g_iSelectedChapter > 1)
				{
					Main.mainActivity.ShowAd();
				}
				// The episode id packs chapter and episode as chapter*10 + episode; for example
				// chapter 2 episode 3 gives 23. This assumes the episode stays below 10.
				StartEpisode(g_iSelectedChapter * 10 + g_iSelectedEpisode);
				break;
			}
			case 21:
			{
				G.CleanupScene();
				CLevel.Load(CLevel.g_iLevel);
				CreateGameUI();
				G.g_iGold = G.g_Profile.iInitialGold;

				// This needs G.g_pSelectedChar to be set by CLevel.Load/CreateGameUI before it is
				// read here.
				G.vLookatPos.SetTo(G.g_pSelectedChar.control.vPosition);

				LevelLoadSpecific();
				break;
			}
			case 22:
			{
				// Levels above 19 show the 2D item with id 1000.
				if(CLevel.g_iLevel > 19)
				{
					SHold2DDraw h = Get2D(1000);
					h.bVisible = true;
				}

				Main.PS = Main.EProgramState.PS_GAMEPLAY;
				break;
			}
			case 23:
			{
				G.CleanupScene();
				// This loads the next level index without checking for an upper bound.
				CLevel.Load(CLevel.g_iLevel + 1);
				CreateGameUI();
				G.g_iGold = G.g_Profile.iInitialGold;

				G.vLookatPos.SetTo(G.g_pSelectedChar.control.vPosition);

				LevelLoadSpecific();
			}
		}
	}

	/**
	 * Removes the quick-game item (id 24) if it is still present, leaves the online game, and
	 * queues action 5.
	 */
	static public void CancelMultiplayer()
	{
		SHold2DDraw pH2D = Get2D(24);

		if(pH2D != null)	pH2D.SetDead();

		g_bInfoLive = false;
		g_GPServices.LeaveGame();

		g_iLastAction = 5;
	}

	/**
	 * Shrinks the font to iSize only when the text is wider than 450 px on the 512 px background.
	 * Later draws keep this smaller size until it is reset.
	 */
	private static void CheckTextWidthCUI(String str, int iSize)
	{
		float fWidth = UI.bmpBGUIChars.GetTextWidth(str);

		if( fWidth > 450)
		{
			UI.bmpBGUIChars.SetTextProperties(iSize, true, 0, Paint.Align.CENTER);
		}
	}

	/**
	 * Redraws the 512x512 character panel for g_iCharUIMsg and uploads it to the texture. Messages
	 * below 10 also draw the count of selected caps against the maximum, and the queen energy.
	 */
	static public void UpdateCharsUI(SHoldChar pChar)
	{
		float		fY;
		float fLineStart = 43.0f;
		float fLineEnd = 71.0f;
		UI.bmpBGUIChars.Clear();

		UI.bmpBGUIChars.DrawImage(UI.bmpBGUICharsImg.bitmap, 0, 0, 512, 512);

		UI.bmpBGUIChars.SetTextProperties(22, true, 0, Paint.Align.CENTER);

		switch(g_iCharUIMsg)
		{
			case 1:
				UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_caption1), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_caption1), 255, fLineStart);
				break;
			case 2:
				UI.bmpBGUIChars.SetColor(255, 255, 50, 50);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_selectmin), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_selectmin), 255, fLineStart);
				break;
			case 3:
				UI.bmpBGUIChars.SetColor(255, 255, 110, 36);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_3), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_3), 255, fLineStart);
				break;
			case 4:
				UI.bmpBGUIChars.SetColor(255, 255, 50, 50);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_4), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_4), 255, fLineStart);
				break;
			case 5:
				UI.bmpBGUIChars.SetColor(255, 255, 50, 50);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_5), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_5), 255, fLineStart);
				break;
			case 6:
				UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_6), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_6), 255, fLineStart);
				break;
			case 7:
				UI.bmpBGUIChars.SetColor(255, 50, 255, 50);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_7), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_7), 255, fLineStart);
				break;
			case 8:
				UI.bmpBGUIChars.SetColor(255, 255, 50, 50);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.repromenu_8), 19);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.repromenu_8), 255, fLineStart);
				break;
			case 10:
				UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.upgmenu_caption1), 255, fLineStart);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.upgmenu_caption2), 255, fLineEnd);
				break;
			case 21: //Queen upgrade
				UI.bmpBGUIChars.SetTextProperties(25, true, 0, Paint.Align.CENTER);
				UI.bmpBGUIChars.SetColor(255, 255, 184, 18);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.energy), 200, 60);
				UI.bmpBGUIChars.DrawText(String.valueOf((int)G.g_pSelectedChar.control.queenProp.fEnergy), 300, 60);
				break;
			case 20: //hero upgrade
			// With no mana (max 1 or less), the hitpoint line is centred between the two text
			// rows. For example, (43 + 71) / 2 = 57.
			if(G.g_pSelectedChar.control.prop.fMaxMana > 1.0f)
			{
				UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.mana), 175, fLineEnd);
				fY = fLineStart;
				UI.bmpBGUIChars.DrawText(String.valueOf((int)G.g_pSelectedChar.control.prop.fMana) + " / " + String.valueOf((int)G.g_pSelectedChar.control.prop.fMaxMana), 335, fLineEnd);
			}
			else
			fY = (fLineStart + fLineEnd) * 0.5f;

			UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
			UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.hitpoint), 175, fY);
			// The colour comes from the hitpoint fraction. A max of 0 would make the fraction NaN
			// or infinite.
			HPColor(UI.bmpBGUIChars, G.g_pSelectedChar.control.prop.fHitpoint / G.g_pSelectedChar.control.prop.fMaxHitpoint);
			UI.bmpBGUIChars.DrawText(String.valueOf((int)G.g_pSelectedChar.control.prop.fHitpoint) + " / " + String.valueOf((int)G.g_pSelectedChar.control.prop.fMaxHitpoint), 335, fY);
			break;
			case 30:
				UI.bmpBGUIChars.SetTextProperties(21, true, 0, Paint.Align.CENTER);
				UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
				UI.CheckTextWidthCUI(ISGlobal.context.getString(R.string.hero_ability1), 18);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.hero_ability1), 255, fLineStart);
				UI.bmpBGUIChars.DrawText(ISGlobal.context.getString(R.string.hero_ability2), 255, fLineEnd);
				break;

		}

		if(g_iCharUIMsg	< 10)
		{
			String strN = ISGlobal.context.getString(R.string.repromenu_numselected) + "  " + String.valueOf(CCharController.NumCaps(GetCaps())) + " " + ISGlobal.context.getString(R.string.ofmax) + " " + String.valueOf(pChar.control.queenProp.iNumCaps);

			UI.bmpBGUIChars.SetColor(255, 255, 255, 255);
			UI.bmpBGUIChars.SetTextProperties(20, true, 0, Paint.Align.LEFT);
			UI.bmpBGUIChars.DrawText(strN, 210, fLineEnd);

			UI.bmpBGUIChars.DrawImage(bmpEnergy.bitmap, 60, 51, 32 + 2, 32 + 2);
			UI.bmpBGUIChars.SetColor(255, 255, 184, 18);
			UI.bmpBGUIChars.SetTextProperties(25, true, 0, Paint.Align.LEFT);
			UI.bmpBGUIChars.DrawText(String.valueOf((int)pChar.control.queenProp.fEnergy), 92, fLineEnd);
		}

		UI.texBGUIChars.UpdateFromBitmap();
	}



	//hero upgrades
	static public void UpdateCharsUI2(SHoldChar pChar)
	{
		// This is the 512x256 variant used for hero upgrades; the row positions are fixed pixel
		// values.
		UI.bmpBGUIChars2.Clear();

		UI.bmpBGUIChars2.DrawImage(UI.bmpBGUICharsImg2.bitmap, 0, 0, 512, 256);

		switch(g_iCharUIMsg)
		{
			case 10:
				UI.bmpBGUIChars2.SetTextProperties(19, true, 0, Paint.Align.CENTER);
				UI.bmpBGUIChars2.SetColor(255, 255, 255, 255);
				UI.bmpBGUIChars2.DrawText(ISGlobal.context.getString(R.string.upgmenu_caption1), 255, 27);
				UI.bmpBGUIChars2.DrawText(ISGlobal.context.getString(R.string.upgmenu_caption2), 255, 45);
				break;
			case 20: //hero upgrade

				UI.bmpBGUIChars2.SetTextProperties(21, true, 0, Paint.Align.CENTER);

				float fY;

				if(G.g_pSelectedChar.control.prop.fMaxMana > 1.0f)
				{
					UI.bmpBGUIChars2.SetColor(255, 255, 255, 255);
					UI.bmpBGUIChars2.DrawText(ISGlobal.context.getString(R.string.mana), 175, 50);
					fY = 30;
					UI.bmpBGUIChars2.DrawText(String.valueOf((int)G.g_pSelectedChar.control.prop.fMana) + " / " + String.valueOf((int)G.g_pSelectedChar.control.prop.fMaxMana), 335, 75);
				}
				else
					fY = 40;

				UI.bmpBGUIChars2.SetColor(255, 255, 255, 255);
				UI.bmpBGUIChars2.DrawText(ISGlobal.context.getString(R.string.hitpoint), 175, fY);
				HPColor(UI.bmpBGUIChars2, G.g_pSelectedChar.control.prop.fHitpoint / G.g_pSelectedChar.control.prop.fMaxHitpoint);
				UI.bmpBGUIChars2.DrawText(String.valueOf((int)G.g_pSelectedChar.control.prop.fHitpoint) + " / " + String.valueOf((int)G.g_pSelectedChar.control.prop.fMaxHitpoint), 335, fY);
				break;
		}

		UI.texBGUIChars2.UpdateFromBitmap();
	}

	
	/**
	 * Creates a cap item with its texture already rendered and registers it at height fY.
	 */
	static public SHoldUIItem AddCapUI(int iCap, float fY, int iUIFlags, int iPrice, int iEng, String header, String help)
	{
		SHoldUIItem hc = new SHoldUIItem();
		hc.CapUITexture(header, help, iUIFlags, iPrice, iEng);

		AddUIItem(hc, fY, iCap);

		return hc;
 	}

	/**
	 * Unlocked items whose cap conflicts with the selection get texture 4. Items that match get
	 * texture 1 only if they are currently disabled, so enabled items keep their look. Locked
	 * items are never touched.
	 */
	static public void ApplyCapsMatch(int iSelected)
	{
		SHoldUIItem h;
		int iNum = UI.UIItems.size();

		for(int i = 0; i < iNum; ++i)
		{
			h = UI.UIItems.get(i);

			if(!h.bLocked)
			{
				if(!CCharController.CapsMatch(h.iCap, iSelected))
				{
					h.UpdateTexture(4);
				}
				else
				{
					if(!h.bEnable)
					{
						h.UpdateTexture(1); 
					}
				}
			}
		}
	}
}
