package com.seldedor.android.colony;

import android.graphics.Paint.Align;

import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI
{
	/**
	 * Both values are used as bit masks tested against G.g_Profile.iHeroUnlockeds, so each must
	 * hold the single bit of the crown or armor being shown.
	 */
	private static int m_iCurCrown, m_iCurArmor;

	public static int g_iCharUIMode = 0;
	public static float g_fCharUIUp = 2.75f;
	public static float g_fCharUIDown = -2.5f;
	public static CMatrix mReproduction = new CMatrix();
	public static CMatrix mClose = new CMatrix();
	public static CMatrix mUpgBarLocal = new CMatrix();
	public static CMatrix mReproTab = new CMatrix();
	public static CMatrix mUpgTab = new CMatrix();
	public static CMatrix mInfoTab = new CMatrix();
	public static CMatrix mAblTab = new CMatrix();
	public static CMaterial matReproButton;
	public static CMaterial matReproTabOff;
	public static CMaterial matReproTabOn;
	public static CMaterial matUpgTabOff;
	public static CMaterial matUpgTabOn;
	public static CMaterial matInfoTabOff;
	public static CMaterial matInfoTabOn;
	public static CMaterial matAbilityTabOff;
	public static CMaterial matAbilityTabOn;
	public static CMaterial matCharUIUpg;
	public static CMaterial matCharUIRepro;
	public static CMaterial matClose;
	
	public static CBitmap bmpTimerImage;
	public static CBitmap bmpCoinImage;
	public static CBitmap bmpGemImage;
	public static CBitmap bmpLineImage;
	public static CBitmap bmpInfo512;
	public static CTexture texInfo512;
	public static CBitmap bmpGUILeftText;
	public static CTexture texGUILeftText;
	public static ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem>();
	public static ArrayList<SHold2DDraw> g_2Ds = new ArrayList<SHold2DDraw>();


	/**
	 * Clears and redraws the whole shared bitmap, then uploads it to texInfo512. Only pages 512,
	 * 128, 64 and 4096 draw anything; any other value uploads an empty bitmap. iLevelGroup and
	 * iCount are used only by page 64.
	 */
	public static void UpdateInfo512( int iPage, int iLevelGroup, int iCount )
	{
		bmpInfo512.Clear();
		if( iPage == 512 ) {
			bmpInfo512.SetTextProperties( 23, true, 0, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.num_games ), 5, 50 );
			// The count is placed 10 pixels after the label's measured width, so it follows the
			// label's length in any language.
			float fX = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.num_games ) ) + 10;
			bmpInfo512.SetColor( 255, 255, 255, 0 );
			bmpInfo512.DrawText( String.valueOf(G.g_Profile.iNumGames), fX, 50 );
			bmpInfo512.SetColor( 255, 255, 255, 255 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.num_wins ), 40 + fX, 50 );
			fX += bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.num_wins ) );
			bmpInfo512.SetColor( 255, 0, 255, 0 );
			bmpInfo512.DrawText( String.valueOf( G.g_Profile.iNumWins ), 45 + fX, 50 );

			bmpInfo512.SetTextProperties( 23, true, 0, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );
			// Shrinks the font in steps so a long mpl2 string fits the 512-wide bitmap: over 500
			// gives 17, over 450 gives 19, over 400 gives 21. Otherwise the 23 set just above
			// stays.
			float fX2 = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.mpl2 ) );
			if( fX2 > 500 )
				bmpInfo512.SetTextProperties( 17, true, 0, Align.LEFT );
			else if( fX2 > 450 )
				bmpInfo512.SetTextProperties( 19, true, 0, Align.LEFT );
			else if( fX2 > 400 )
				bmpInfo512.SetTextProperties( 21, true, 0, Align.LEFT );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.mpl2 ), 5, 150 );
			// This is measured after the font change, so the gem icon and price sit right after
			// the text as it was drawn.
			fX = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.mpl2 ) );
			bmpInfo512.SetTextProperties( 26, true, 0, Align.LEFT );
			bmpInfo512.GemColor();
			bmpInfo512.DrawImage( bmpGemImage.bitmap, (int) fX + 15, 127, 30, 28 );
			bmpInfo512.DrawText( String.valueOf( 30 ), (int) fX + 50, 150 );
			bmpInfo512.SetTextProperties( 28, true, 0, Align.CENTER );
			bmpInfo512.SetColor( 255, 0, 255, 0 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.mpl4 ), 255, 250 );
			bmpInfo512.SetTextProperties( 24, true, 0, Align.CENTER );
			bmpInfo512.SetColor( 255, 255, 50, 50 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.mpl3 ), 255, 300 );

		} else if( iPage == 128 ) {
			int iTxtId;
				iTxtId = SHeroProp.CrownHelp( m_iCurCrown );
				if( iTxtId != -1 ) {
					bmpInfo512.SetTextProperties( 27, true, -0.3f, Align.CENTER );
					bmpInfo512.SetColor( 255, 5, 255, 5 );
					bmpInfo512.DrawText( ISGlobal.context.getString( iTxtId ), 85, 147 );
				}
					// The price is shown only while the crown's bit is not yet set in the unlocked
					// mask.
					if( (G.g_Profile.iHeroUnlockeds & m_iCurCrown) == 0 ) {
						bmpInfo512.SetTextProperties( 35, true, 0, Align.CENTER );
						bmpInfo512.GemColor();
						bmpInfo512.DrawImage( bmpGemImage.bitmap, 350, 37, 36, 34 );
						bmpInfo512.DrawText( String.valueOf( SHeroProp.CrownPrice( m_iCurCrown ) ), 425, 70 );
					}
				iTxtId = SHeroProp.ArmorHelp( m_iCurArmor );
				if( iTxtId != -1 ) {
					bmpInfo512.SetTextProperties( 27, true, -0.3f, Align.CENTER );
					bmpInfo512.SetColor( 255, 5, 255, 5 );
					bmpInfo512.DrawText( ISGlobal.context.getString( iTxtId ), 85, 320 );
				}
					if( (G.g_Profile.iHeroUnlockeds & m_iCurArmor) == 0 ) {
						bmpInfo512.SetTextProperties( 35, true, 0, Align.CENTER );
						bmpInfo512.GemColor();
						bmpInfo512.DrawImage( bmpGemImage.bitmap, 350, 377, 36, 34 );
						bmpInfo512.DrawText( String.valueOf( SHeroProp.ArmorPrice( m_iCurArmor ) ), 425, 410 );
					}
		} else if( iPage == 64 ) {
			int iObjId;
			int reward[] = new int[2];
			String sObjective = ISGlobal.context.getString( R.string.objective );
			String sReward = ISGlobal.context.getString( R.string.reward );

			bmpInfo512.SetTextProperties( 22, true, -0.3f, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );

			for( int i = 0; i < iCount; i++ ) {
				// Objective ids are iLevelGroup * 10 + i + 1. Group 2 gives 21, 22 and so on, so
				// ids stay inside their group only while iCount is at most 10.
				iObjId = iLevelGroup * 10 + i + 1;
				String sObj = sObjective + "  " + CLevel.LevelObjectiveStr( iObjId );
				CLevel.LevelWinReward( iObjId, reward );
				float fY;
				// Rows are 105 pixels apart, counted up from the count, so objective 0 is drawn
				// lowest. With iCount 3, row 0 lands at y 270 with no reward or 250 with one. The
				// 20 pixel lift leaves room for the reward line beneath it.
				if( reward[0] <= 0 && reward[1] <= 0 )
					fY = (iCount - i) * 105 - 45;
				else
					fY = (iCount - i) * 105 - 65;

				// The smaller font is not reset inside this loop, so once one objective is too
				// wide, every later objective also uses 19.
				if( bmpInfo512.GetTextWidth( sObj ) > 400 )
					bmpInfo512.SetTextProperties( 19, true, -0.3f, Align.LEFT );
				bmpInfo512.DrawText( sObj, 10, fY );
			}

			// This is a second pass so reward lines and icons are drawn after all objective text.
			// It resets the font on each row because the first pass may have shrunk it.
			for( int i = 0; i < iCount; i++ ) {
				iObjId = iLevelGroup * 10 + i + 1;
				CLevel.LevelWinReward( iObjId, reward );
				if( reward[0] <= 0 && reward[1] <= 0 )
					continue;
				// Sits 39 pixels below the objective's lifted row, e.g. 289 when iCount is 3 and i
				// is 0. The separator line goes 32 pixels above that.
				float fY = (iCount - i) * 105 - 26;
				bmpInfo512.DrawImage( bmpLineImage.bitmap, 0, (int) fY - 32, 370, 4 );
				bmpInfo512.SetTextProperties( 22, true, -0.3f, Align.LEFT );
				bmpInfo512.SetColor( 255, 255, 255, 255 );
				bmpInfo512.DrawText( sReward, 10, fY );
				float fX = (int) bmpInfo512.GetTextWidth( sReward ) + 15;

				bmpInfo512.SetTextProperties( 25, true, 0, Align.LEFT );
				bmpInfo512.GemColor();
				bmpInfo512.DrawImage( bmpGemImage.bitmap, (int) fX + 10, (int) fY - 25, 32, 30 );
				bmpInfo512.DrawText( String.valueOf( reward[0] ), 40 + 10 + fX, fY );
				bmpInfo512.GoldColor();
				bmpInfo512.DrawImage( bmpCoinImage.bitmap, 100 + (int) fX + 10, (int) fY - 25, 32, 30 );
				bmpInfo512.DrawText( String.valueOf( reward[1] ), 100 + 50 + fX, fY );

			}

		} else if( iPage == 4096 ) {
			bmpInfo512.SetTextProperties( 23, true, 0, Align.CENTER );
			bmpInfo512.SetColor( 255, 0, 255, 0 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.remove_ads1 ), 360, 435 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.remove_ads2 ), 360, 460 );
			bmpInfo512.SetTextProperties( 26, true, 0, Align.LEFT );
			// The font size for the whole gem column is chosen from the 12000-gem label alone,
			// treating it as the widest entry.
			float fX = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.purchase_12000gem ) );
			if( fX > 240 )
				bmpInfo512.SetTextProperties( 21, true, 0, Align.LEFT );
			else if( fX > 200 )
				bmpInfo512.SetTextProperties( 23, true, 0, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );

			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_1000gem ), 30, 40 );
			// A price line is drawn only once CBilling has a non-null price string; until then
			// only the label shows.
			if( CBilling.gem1Price != null )
				bmpInfo512.DrawText( CBilling.gem1Price, 30, 85 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 25, 50, 175, 4 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_3000gem ), 30, 150 );
			if( CBilling.gem2Price != null )
				bmpInfo512.DrawText( CBilling.gem2Price, 30, 195 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 25, 160, 175, 4 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_6000gem ), 30, 300 );
			if( CBilling.gem3Price != null )
				bmpInfo512.DrawText( CBilling.gem3Price, 30, 345 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 25, 310, 175, 4 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_12000gem ), 35, 420 );
			if( CBilling.gem4Price != null )
				bmpInfo512.DrawText( CBilling.gem4Price, 35, 465 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 30, 430, 175, 4 );

			// The coin column is right-aligned at x 480. Its font is again sized by the 12000-gem
			// label so both columns match.
			bmpInfo512.SetTextProperties( 26, true, 0, Align.RIGHT );
			fX = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.purchase_12000gem ) );
			if( fX > 240 )
				bmpInfo512.SetTextProperties( 21, true, 0, Align.RIGHT );
			else if( fX > 200 )
				bmpInfo512.SetTextProperties( 23, true, 0, Align.RIGHT );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_coins1 ), 480, 40 );
			if( CBilling.coin1Price != null )
				bmpInfo512.DrawText( CBilling.coin1Price, 480, 85 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 267, 50, 215, 4 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_coins2 ), 480, 150 );
			if( CBilling.coin2Price != null )
				bmpInfo512.DrawText( CBilling.coin2Price, 480, 195 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 267, 160, 215, 4 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_coins3 ), 480, 300 );
			if( CBilling.coin3Price != null )
				bmpInfo512.DrawText( CBilling.coin3Price, 480, 345 );
			bmpInfo512.DrawImage( bmpLineImage.bitmap, 267, 310, 215, 4 );
		}
		texInfo512.UpdateFromBitmap();
	}

	public static void UpdateGUITexts()
	{
		int iX;
		String str;

		bmpGUILeftText.Clear();
		bmpGUILeftText.SetTextProperties( 26, true, 0, Align.LEFT );
		bmpGUILeftText.GoldColor();
		bmpGUILeftText.DrawImage( bmpCoinImage.bitmap, 90, 3, 32, 30 );
		if( Main.PS == Main.EProgramState.PS_GAMEPLAY )
			str = String.valueOf( G.g_iGold );
		else
			str = String.valueOf( G.g_Profile.iInitialGold );
		// Right-aligns the number by hand so it ends at x 85, just left of the icon at x 90,
		// however many digits it has.
		iX = 85 - (int) bmpGUILeftText.GetTextWidth( str );
		bmpGUILeftText.DrawText( str, iX, 28 );

		bmpGUILeftText.GemColor();
		bmpGUILeftText.DrawImage( bmpGemImage.bitmap, 90, 44, 32, 30 );
		str = String.valueOf( G.g_Profile.iGems );
		iX = 85 - (int) bmpGUILeftText.GetTextWidth( str );
		bmpGUILeftText.DrawText( str, iX, 68 );
		bmpGUILeftText.SetTextProperties( 25, true, 0, Align.CENTER );
		if( CLevel.g_fDefenseTime > 0 ) {
			bmpGUILeftText.DrawImage( bmpTimerImage.bitmap, 90, 85, 32, 32 );
			// Seconds are not zero-padded; 65 seconds prints "1 : 5".
			int	iMinute = (int) (CLevel.g_fDefenseTime / 60);
			int	iSecond = (int) (CLevel.g_fDefenseTime % 60);
			bmpGUILeftText.SetColor( 255, 255, 255, 255 );
			bmpGUILeftText.DrawText( String.valueOf(iMinute) + " : " + String.valueOf(iSecond), 50, 110 );
		}

		texGUILeftText.UpdateFromBitmap();
	}

	public static void DrawCharsUI()
	{
		// The panel scale follows the camera distance: 1.1 at distance 25 and about 1.18 at 26.5.
		// This keeps it readable when zoomed out.
		float fS = 1.1f + (G.g_fCameraDist - 25.0f) * (0.08f / 1.5f);
		// Lifts the panel above stronger, larger characters and makes up for the growth from fS.
		float fY = 1.25f * (G.g_pSelectedChar.control.ScaleFromStrength() - 1.0f) + (1.0f - fS);
		int iNum = UIItems.size();

		CVector3 v = G.g_pSelectedChar.control.vPosition;
		ISGlobal.mT.Translation( v.X, v.Y + fY, 1 );
		ISGlobal.mS.Scaling( fS, fS, 1 );
		// mWorld is scale then translation, so the panel scales about its own origin before it is
		// moved to the character.
		ISGlobal.mS.Multiply( ISGlobal.mT, ISGlobal.mWorld );

		// Upgrade states 1 and 2 show a progress panel only for the user's own clan. Other clans
		// fall through to the plain panels.
		if( G.g_pSelectedChar.control.iUpgrade == 1 && G.g_pSelectedChar.control.iClan == G.g_iUserClan ) {
			G.g_useMat[0] = matCharUIUpg;
			G.charUI2.SetMaterials( G.g_useMat );
			G.charUI2.DrawMe( ISGlobal.mWorld );
			mUpgBarLocal.Multiply( ISGlobal.mWorld, ISGlobal.mTmp );
			G.charUIUpgradeBar.DrawMe( ISGlobal.mTmp );
		} else if( G.g_pSelectedChar.control.iUpgrade == 2 && G.g_pSelectedChar.control.iClan == G.g_iUserClan ) {
			G.g_useMat[0] = matCharUIRepro;
			G.charUI2.SetMaterials( G.g_useMat );
			G.charUI2.DrawMe( ISGlobal.mWorld );
			mUpgBarLocal.Multiply( ISGlobal.mWorld, ISGlobal.mTmp );
			G.charUIUpgradeBar.DrawMe( ISGlobal.mTmp );
		} else if( iNum < 3 ) {
			G.charUI3.DrawMe( ISGlobal.mWorld );
		} else
			G.charUI.DrawMe( ISGlobal.mWorld );

		// The mode values match the tabs: 1 reproduction, 2 upgrade, 4 info, 8 ability. mClose and
		// mReproduction keep the transforms of what was drawn this frame.
		switch( g_iCharUIMode ) {
			case 1:
				if( !CTutorial.bEnable || G.g_pSelectedChar.control.state != CCharController.ECharState.CS_BORE ) {
					ISGlobal.mT.Translation( -2.3f, 0, 0 );
					ISGlobal.mT.Multiply( ISGlobal.mWorld, mReproduction );
					G.g_useMat[0] = matReproButton;
					G.charUIButton.SetMaterials( G.g_useMat );
					G.charUIButton.DrawMe( mReproduction );
				}
				ISGlobal.mT.Translation( 2.3f, 0, 0 );
				ISGlobal.mT.Multiply( ISGlobal.mWorld, mClose );
				G.g_useMat[0] = matClose;
				G.charUIButton.SetMaterials( G.g_useMat );
				G.charUIButton.DrawMe( mClose );
				break;

			case 2:
			case 4:
			case 8:
				// With no upgrade running and fewer than 3 items, the close button is drawn
				// smaller and 0.45 higher to fit the small panel.
				if( G.g_pSelectedChar.control.iUpgrade == 0 && iNum < 3 ) {
					ISGlobal.mS.Scaling( 0.85f, 0.85f, 1 );
					ISGlobal.mT.Translation( 0, 0.45f, 0 );
					ISGlobal.mS.Multiply( ISGlobal.mT, ISGlobal.mTmp );
					ISGlobal.mTmp.Multiply( ISGlobal.mWorld, mClose );
				} else {
					mClose.SetTo( ISGlobal.mWorld );
				}
				G.g_useMat[0] = matClose;
				G.charUIButton.SetMaterials( G.g_useMat );
				G.charUIButton.DrawMe( mClose );
				break;
		}
		// The small panel puts its tab row lower, at -4.35.
		if( iNum < 3 )
			fY = -4.35f;
		else
			fY = 0;

		// Tabs are laid out left to right from -3, 3 units apart, and the info tab always comes
		// last. No tabs are drawn while the user's own character is upgrading.
		float x = -3;
		if( G.g_pSelectedChar.control.iUpgrade != 0 && G.g_pSelectedChar.control.iClan == G.g_iUserClan )
			;
		else {
			if( G.g_pSelectedChar.control.iClan == G.g_iUserClan ) {
				if( (G.g_pSelectedChar.control.iCaps & 2) > 0 ) {
					ISGlobal.mT.Translation( x, fY, 0 );
					x += 3;
					ISGlobal.mT.Multiply( ISGlobal.mWorld, mReproTab );
					if( g_iCharUIMode == 1 )
						G.g_useMat[0] = matReproTabOn;
					else
						G.g_useMat[0] = matReproTabOff;
					G.charUITab.SetMaterials( G.g_useMat );
					G.charUITab.DrawMe( mReproTab );
				}
				if( (G.g_pSelectedChar.control.iCaps & 1) == 0 ) {
					// In multiplayer, a character that can reproduce gets no upgrade tab.
					if( CMPGP.MPState != 0 && (G.g_pSelectedChar.control.iCaps & 2) > 0 )
						;
					else {
							ISGlobal.mT.Translation( x, fY, 0 );
							ISGlobal.mT.Multiply( ISGlobal.mWorld, mUpgTab );
							if( g_iCharUIMode == 2 )
								G.g_useMat[0] = matUpgTabOn;
							else
								G.g_useMat[0] = matUpgTabOff;
							G.charUITab.SetMaterials( G.g_useMat );
							G.charUITab.DrawMe( mUpgTab );
							x += 3;
					}
				} else {
					if( CMPGP.MPState == 0 ) {
						ISGlobal.mT.Translation( x, fY, 0 );
						ISGlobal.mT.Multiply( ISGlobal.mWorld, mAblTab );
						if( g_iCharUIMode == 8 )
							G.g_useMat[0] = matAbilityTabOn;
						else
							G.g_useMat[0] = matAbilityTabOff;
						G.charUITab.SetMaterials( G.g_useMat );
						G.charUITab.DrawMe( mAblTab );
						x += 3;
					}
				}
			}
			ISGlobal.mT.Translation( x, fY, 0 );
			ISGlobal.mT.Multiply( ISGlobal.mWorld, mInfoTab );
			if( g_iCharUIMode == 4 )
				G.g_useMat[0] = matInfoTabOn;
			else
				G.g_useMat[0] = matInfoTabOff;
			G.charUITab.SetMaterials( G.g_useMat );
			G.charUITab.DrawMe( mInfoTab );
		}

		for( int i = 0; i < iNum; i++ ) {
			SHoldUIItem hc = UIItems.get( i );
			// Skips items scrolled more than 1.5 above the top limit or 1.1 below the bottom one,
			// that is above 4.25 or below -3.6 with the defaults.
			if( hc.fY > g_fCharUIUp + 1.5f )
				continue;
			if( hc.fY < g_fCharUIDown - 1.1f )
				continue;
			G.g_useMat[0] = hc.material;
			G.charUIItem.SetMaterials( G.g_useMat );
			if( iNum < 3 ) {
				// fewer items: shift the item down into the smaller panel
				ISGlobal.mTmp.SetTo( hc.mMat );
				ISGlobal.mTmp.m[7] -= 3.7f;
				ISGlobal.mTmp.Multiply( ISGlobal.mWorld, hc.mWorld );
			} else
				hc.mMat.Multiply( ISGlobal.mWorld, hc.mWorld );
			G.charUIItem.DrawMe( hc.mWorld );
		}
	}

	/**
	 * Entries may share one p2DDraw, so material and world are assigned just before each draw.
	 * Entries are drawn in list order, and later ones appear on top.
	 */
	public static void RenderLogo()
	{
		SHold2DDraw pH2D;
		int iNum = g_2Ds.size();
		for( int i = 0; i < iNum; i++ ) {
			pH2D = g_2Ds.get( i );
			if( pH2D.bVisible ) {
				pH2D.p2DDraw.pMaterial = pH2D.pMaterial;
				pH2D.p2DDraw.pmWorld = pH2D.mWorld;
				pH2D.p2DDraw.DrawMe();
			}
		}
	}


}
