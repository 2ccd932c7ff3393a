/*
 * Renders one 512x64 menu row into a shared static bitmap and uploads it as this item's texture.
 * Init must run first to create that bitmap. Each drawing method clears it, paints a background
 * and icons from UI plus text placed by measured widths, then creates the texture or cleans up the
 * existing one and rebuilds it from the bitmap. Because all items share one bitmap, each call
 * finishes its upload before returning. The drawing methods also record state such as bChecked,
 * bLocked, bEnable and iPrice for callers to read afterwards.
 */
package com.seldedor.android.colony;

import android.graphics.Paint;

import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.ISGlobal;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class SHoldUIItem
{
	/**
	 * Bit flags combined into the iStatus mask read by DrawTexture; UI_LOCK overrides the others,
	 * and UI_TICK only counts together with UI_CHECKBOX.
	 */
	public static final int			UI_CHECKBOX = 1;
	public static final int			UI_TICK = 2;
	public static final int			UI_CROSS = 4;
	public static final int			UI_LOCK = 8;
	
	/**
	 * Text baselines for the upper and lower line of a row, in pixels from the top of the
	 * 64-pixel-high bitmap.
	 */
	public static final float		LINE1 = 27;
	public static final float		LINE2 = 52;
	
	/**
	 * Set by the drawing methods from what they render, then read back by the caller.
	 */
	public boolean				bChecked;
	public boolean				bLocked;
	public boolean				bEnable;
	public boolean				bUseGem;

	/**
	 * Cost shown on the row; ConfirmLevelupTexture draws whatever value an earlier call left here.
	 */
	public int					iPrice;
	public int					iEnergy;
	public float				fCurUpg;
	public float				fNextUpg;

	/**
	 * Base text size; every size used below is an offset from it.
	 */
	public int					iFontSize = 24;
	public float				fY;
	public String				m_Header;
	public String				m_Help;

	/**
	 * When 1, UpgradeUITexture shows current and next values in float form; any other value shows
	 * them truncated to int.
	 */
	public int					iCap;

	public CTexture 			texture;
	public CMaterial			material;
	public CMatrix				mMat;
	public CMatrix				mWorld;

	/**
	 * Single staging bitmap shared by every item; created by Init, which must run before any
	 * drawing method.
	 */
	public static CBitmap		bmpUICaps;


	/**
	 * Allocates the shared 512x64 staging bitmap; calling it again replaces the bitmap for all
	 * items.
	 */
	public static void Init()
	{
		bmpUICaps = new CBitmap();
		bmpUICaps.Create(512, 64);
	}

	//-------------------------------------- 
    public SHoldUIItem()
	{
		// Items start unchecked, unlocked and enabled, with no texture until a drawing method
		// runs.
		bChecked = false;
		bLocked = false;
		bEnable = true;
		texture = null;
		material = null;
		mMat = new CMatrix();
		mWorld = new CMatrix();
	}

	//-------------------------------------- 
    public void Release()
	{
    	// Gives this item's texture to CDataManager for release.
    	CDataManager.ReleaseTexture(texture);
	}

	
	//-------------------------------------- 
	// draw cap UI
	public void CapUITexture(String pHeader, String pHelp, int iStatus, int price, int eng)
	{
		// Fills a cap row from the given header, help, price and energy, with icons chosen by the
		// iStatus flags in DrawTexture; bChecked and bEnable are reset first so DrawTexture sets
		// them from the flags alone.
		bChecked = false;
		bEnable = true;
		iPrice = price;
		iEnergy = eng;
		m_Header = pHeader;
		m_Help = pHelp;
		bmpUICaps.Clear();
		DrawTexture(iStatus);
		// Reuses the texture object when one exists, cleaning it up before rebuilding from the
		// bitmap; every drawing method ends this way.
		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}

	//-------------------------------------- 
	//upadte cap UI
	public void UpdateTexture(int iStatus)
	{
		// Redraws the cap row with new flags, reusing m_Header, m_Help, iPrice and iEnergy from
		// the last CapUITexture call; texture must already exist, since Cleanup is called on it
		// directly.
		bChecked = false;
		bEnable = true;
		bmpUICaps.Clear();
		DrawTexture(iStatus);
		texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}

	
	//-------------------------------------- 
	// draw upgrade UI
	public void UpgradeUITexture(String pHeader, float fCur, float fNext, int price, boolean bGem, boolean enable)
	{
		// Upgrade row: header on top and, when enabled, the current value, the "to" word and the
		// next value, with the price beside a gem or coin icon; when disabled a red cross and the
		// max label replace them.
		iPrice = price;
		fCurUpg = fCur;
		fNextUpg = fNext;
		m_Header = pHeader;
		bUseGem = bGem;
		bEnable = enable;
		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		float fLen;
		if (bEnable)
		{
			if (bGem)
				bmpUICaps.DrawImage(UI.bmpGemImage.bitmap, 380, 31, 32, 27);
			else
				bmpUICaps.DrawImage(UI.bmpCoinImage.bitmap, 380, 30, 32, 26);
			bmpUICaps.DrawImage(UI.bmpUpgrade.bitmap, 20, 7, 55, 50);		
		}
		else
		{
			bmpUICaps.DrawImage(UI.bmpRedCross.bitmap, 20, 4, 55, 55);		
		}

		bmpUICaps.SetColor(255,255,255,255);
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
		fLen = bmpUICaps.GetTextWidth(m_Header);
		// Long headers shrink to fit: measured at the default size 24, a header over 450 pixels is
		// drawn at 20 and one over 400 at 22.
		if (fLen > 450)
			bmpUICaps.SetTextProperties(iFontSize - 4, true, 0, Paint.Align.LEFT);
		else if (fLen > 400)
			bmpUICaps.SetTextProperties(iFontSize - 2, true, 0, Paint.Align.LEFT);
		bmpUICaps.DrawText(m_Header, 85, LINE1);

		if (bEnable)
		{
			bmpUICaps.SetTextProperties(iFontSize - 3, true, 0, Paint.Align.LEFT);
			String s;
			
			if (iCap== 1)
				s = String.valueOf(G.CorrectFloat(fCur, 10));
			else
				s = String.valueOf((int)fCur);
			fLen= bmpUICaps.GetTextWidth(s);
			bmpUICaps.SetColor(255, 0, 255, 0);
			bmpUICaps.DrawText(s, 85, LINE2);
			
			bmpUICaps.SetColor(255, 255, 255, 255);
			s = ISGlobal.context.getString(R.string.to);
			// The "to" word starts 10 pixels after the current value, which begins at x 85, and
			// the next value 10 pixels after the word; a 30-pixel value and a 20-pixel word put
			// the word at 125 and the next value at 155.
			bmpUICaps.DrawText(s, 95 + (int)fLen, LINE2);
			fLen += bmpUICaps.GetTextWidth(s);

			bmpUICaps.SetColor(255, 0, 255, 0);
			if (iCap == 1)
				bmpUICaps.DrawText(String.valueOf(G.CorrectFloat(fNext,10)), 105 + (int)fLen, LINE2);
			else
				bmpUICaps.DrawText(String.valueOf((int)fNext), 105 + (int)fLen, LINE2);

			bmpUICaps.SetTextProperties(iFontSize - 2, true, 0, Paint.Align.LEFT);
			if (bGem)
				bmpUICaps.GemColor();
			else
				bmpUICaps.GoldColor();
			bmpUICaps.DrawText(String.valueOf(iPrice), 415, LINE2);
		}
		else
		{
			bmpUICaps.SetColor(255, 255, 50, 50);
			bmpUICaps.SetTextProperties(iFontSize - 3, true, 0, Paint.Align.LEFT);
			bmpUICaps.DrawText(ISGlobal.context.getString(R.string.max), 85, LINE2);
		}
		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}

	//-------------------------------------- 
	// draw upgrade UI only info
	public void InfoUITexture(String pHeader, String pHelp, float fValue, int iValue, boolean bUseFloat)
	{
		// Info row: header and help on two lines, or the header alone centred vertically when
		// pHelp is null, with one green value centred at x 425 on the header's line.
		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		
		float fLen;
		float fY;
		
		bmpUICaps.SetColor(255,255,255,255);
		if (pHelp != null)
		{
			fY = LINE1;
			bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
			fLen = bmpUICaps.GetTextWidth(pHeader);
			if (fLen > 450)
			{
				iFontSize -= 2;
				bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
			}
			bmpUICaps.DrawText(pHeader, 30, fY);

			bmpUICaps.SetTextProperties(iFontSize - 4, false, 0, Paint.Align.LEFT);
			fLen = bmpUICaps.GetTextWidth(pHelp);
			if (fLen > 450)
			{
				iFontSize -= 2;
				bmpUICaps.SetTextProperties(iFontSize - 4, false, 0, Paint.Align.LEFT);
			}
			bmpUICaps.DrawText(pHelp, 30, LINE2);
		}
		else
		{
			// Midpoint of the two baselines, (27 + 52) / 2 = 39.5, so a single line sits in the
			// row's centre.
			fY = (LINE1 + LINE2) / 2;
			bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
			fLen = bmpUICaps.GetTextWidth(pHeader);
			if (fLen > 450)
			{
				iFontSize -= 2;
				bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
			}
			bmpUICaps.DrawText(pHeader, 30, fY);
		}


		// Both value forms are stored whichever one is displayed, so callers can read them back
		// from fCurUpg and iPrice.
		fCurUpg = fValue;
		iPrice = iValue;

		String s;
		bmpUICaps.SetColor(255, 50, 255, 50);
		if (bUseFloat)
			s = String.valueOf(G.CorrectFloat(fValue, 10));
		else
			s = String.valueOf(iValue);
		bmpUICaps.SetTextProperties(iFontSize + 1, true, 0, Paint.Align.CENTER);
		bmpUICaps.DrawText(s, 425, fY);

		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}

	//-------------------------------------- 
    public void CharInfoUITexture(String pHeader, String pLevel, float fValue, int iValue, boolean bUseFloat, int add, int iLevel)
	{
		// Character stat row: header, the value right after it, an optional "+ add" bonus, and an
		// optional level label with its number. All share baseline 43 unless the header is wider
		// than 250 pixels and a level is given; then the header stays on LINE1 and the level drops
		// to LINE2 at x 30.
		float fLen;
		int iLine1 = 43;
		int iLine2 = 43;
		int x2 = 330;
		
		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		
		bmpUICaps.SetColor(255,255,255,255);
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
		fLen = bmpUICaps.GetTextWidth(pHeader);
		if (fLen > 450)
		{
			iFontSize -= 2;
			bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
		}
		// Measured again after a possible shrink, so the value placed at 40 + fLen follows the
		// header as drawn.
		fLen = bmpUICaps.GetTextWidth(pHeader);
		if ((fLen > 250) && (pLevel != null))
		{
			iLine1 = (int)LINE1;
			iLine2 = (int)LINE2;
			x2 = 30;
		}
		bmpUICaps.DrawText(pHeader, 30, iLine1);
		if (pLevel != null)
			bmpUICaps.DrawText(pLevel, x2, iLine2);

		fCurUpg = fValue;
		iPrice = iValue;

		String s;
		bmpUICaps.SetColor(255, 50, 255, 50);
		if (bUseFloat)
			s = String.valueOf(G.CorrectFloat(fValue,10));
		else
			s = String.valueOf(iValue);
		bmpUICaps.DrawText(s, 40+fLen, iLine1 + 2);

		if (pLevel != null)
			bmpUICaps.DrawText(String.valueOf(iLevel), x2 + 90, iLine2 + 2);			

		if (add > 0)
		{
			bmpUICaps.SetColor(255, 255, 255, 0);
			// fLen becomes header width plus value width, so the bonus starts 5 pixels after the
			// value ends.
			fLen += bmpUICaps.GetTextWidth(s);			
			bmpUICaps.DrawText("+ "+String.valueOf(add), 45 + fLen, iLine1 + 2);
		}

		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}

	//-------------------------------------- 
	// CharInfoUITexture2(string1, string2, mana)
    public void CharInfoUITexture(String sL1, String sL2, String sMana)
	{
		// Two white lines at x 30 and a mana string at x 375 on the lower line, all drawn with one
		// shared font setting.
		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		
		bmpUICaps.SetColor(255,255,255,255);
		bmpUICaps.SetTextProperties(iFontSize - 1, true, -0.3f, Paint.Align.LEFT);
		bmpUICaps.DrawText(sL1, 30, LINE1);
		bmpUICaps.DrawText(sL2, 30, LINE2);
		bmpUICaps.DrawText(sMana, 375, LINE2);

		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}
	
	//-------------------------------------- 
	// draw hero level UI only info
    public void HeroLevelTexture(String pHeader, String pExp, 
    		int level, int exp, int maxExp, int price)
	{

		// Hero level row: header followed by the level in green, the experience label followed by
		// "exp / maxExp", and, only when price is positive, a level-up label and the gem price at
		// the right.
		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		
		float fWidth;
		float fLen;
		
		bmpUICaps.SetColor(255,255,255, 255);
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
		bmpUICaps.DrawText(pHeader, 30, LINE1);
		fWidth = bmpUICaps.GetTextWidth(pHeader);

		bmpUICaps.SetColor(255, 50, 255, 50);
		bmpUICaps.DrawText(String.valueOf(level), 40+fWidth, LINE1);
		
		bmpUICaps.SetColor(255,255,255,255);
		bmpUICaps.SetTextProperties(iFontSize - 3, true, 0, Paint.Align.LEFT);
		fLen = bmpUICaps.GetTextWidth(pExp);
		// With base 24 the experience label drops from 21 to 19 when wider than 230 pixels; the
		// exp figures start 10 pixels after its measured width.
		if (fLen > 230)
			bmpUICaps.SetTextProperties(iFontSize - 5, true, 0, Paint.Align.LEFT);
		bmpUICaps.DrawText(pExp, 30, LINE2);
		fWidth = bmpUICaps.GetTextWidth(pExp);
		bmpUICaps.SetColor(255, 50, 255, 50);
		String s;
		s = String.valueOf(exp);
		s += " / "+String.valueOf(maxExp);
		bmpUICaps.DrawText(s, 40+fWidth, LINE2);

		iPrice = price;
		if (price > 0)
		{
			// level can be upper
			bmpUICaps.SetTextProperties(iFontSize - 1, true, 0, Paint.Align.LEFT);
			fWidth = bmpUICaps.GetTextWidth(ISGlobal.context.getString(R.string.hero_levelup));
			// The label is measured at 23 and drops to 17 above 180 pixels or to 20 above 150.
			if (fWidth > 180)
				bmpUICaps.SetTextProperties(iFontSize - 7, true, 0, Paint.Align.LEFT);
			else if (fWidth > 150)
				bmpUICaps.SetTextProperties(iFontSize - 4, true, 0, Paint.Align.LEFT);
			bmpUICaps.DrawImage(UI.bmpGemImage.bitmap, 390, 33, 32, 26);

			// "Levelup" Text
			bmpUICaps.SetColor(255, 50, 255, 50);
			bmpUICaps.DrawText(ISGlobal.context.getString(R.string.hero_levelup), 330, LINE1);

			bmpUICaps.GemColor();
			bmpUICaps.SetTextProperties(iFontSize - 1, true, 0, Paint.Align.LEFT);
			bmpUICaps.DrawText(String.valueOf(iPrice), 428, LINE2 + 2);
		}


		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		

	}
	
	//-------------------------------------- 
    public void ConfirmLevelupTexture(String pHeader)
	{
		// Confirmation row with a header centred at x 255 and the gem cost below; the cost is read
		// from iPrice, so an earlier call such as HeroLevelTexture must set it.
		float fLen;

		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		
		bmpUICaps.SetColor(255,255,255,255);
		
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.CENTER);
		fLen = bmpUICaps.GetTextWidth(pHeader);
		if (fLen > 490)
			bmpUICaps.SetTextProperties(iFontSize - 4, true, 0, Paint.Align.CENTER);
		bmpUICaps.DrawText(pHeader, 255, LINE1);

		// level can be upper
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
		bmpUICaps.DrawImage(UI.bmpGemImage.bitmap, 230, 33, 32, 27);
		
		bmpUICaps.GemColor();
		bmpUICaps.DrawText(String.valueOf(iPrice), 268, LINE2 + 2);

		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}

	//--------------------------------------
    public void QueenInfoTexture(String pHeader)
	{
		// One centred line at y 39.5 on the cleared bitmap, without the background image the other
		// rows use.
		bmpUICaps.Clear();
		
		bmpUICaps.SetColor(255,255,255,255);
		bmpUICaps.SetTextProperties(iFontSize, true, -0.3f, Paint.Align.CENTER);			
		bmpUICaps.DrawText(pHeader,255, 39.5f);
		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}
	
	//--------------------------------------
	public void AbilityTexture(int iStatus, String header1, String header2, 
						String currentVal, String upgrade, String mana, int iLevel)
	{
		// Ability row for iStatus 0 to 3: header1 on top, optional header2 and mana below, and an
		// optional green current value. bEnable starts false; 0 shows the upgrade text and the
		// level, 1 enables the row and shows upgrade text, m_Header, the "to" word and m_Help, and
		// 2 and 3 draw a lock, with only 2 enabled. Other values keep just the common part.
		int iPos = 83;
		bmpUICaps.Clear();
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);			
		bmpUICaps.SetColor(255,255,255,255);
		
		float fLen;
		fLen = bmpUICaps.GetTextWidth(header1);
		if (fLen > 350)
			bmpUICaps.SetTextProperties(iFontSize - 2, true, 0, Paint.Align.LEFT);
		bmpUICaps.DrawText(header1, iPos, LINE1);		

		if (header2 != null)
		{
			bmpUICaps.DrawText(header2, iPos, LINE2);
			// move line 2 pos
			iPos += bmpUICaps.GetTextWidth(header2) + 10;
		}
		if (mana != null)
			bmpUICaps.DrawText(mana, 400, LINE2);

		// draw current value
		if (currentVal != null)
		{
			// The current value starts 10 pixels after header1, which begins at x 83.
			int x = 93 + (int)bmpUICaps.GetTextWidth(header1);
			bmpUICaps.SetColor(255, 0, 255, 0);
			bmpUICaps.DrawText(currentVal, x, LINE1);		
		}
		bEnable = false;
		
		switch(iStatus)
		{
		case 0:
			bmpUICaps.SetTextProperties(iFontSize, false, -0.3f, Paint.Align.LEFT);			
			fLen = bmpUICaps.GetTextWidth(upgrade);
			if (fLen > 350)
				bmpUICaps.SetTextProperties(iFontSize - 3, false, -0.3f, Paint.Align.LEFT);			
			bmpUICaps.SetColor(255,0,255,0);
			bmpUICaps.DrawText(upgrade, iPos, LINE2);		

			bmpUICaps.SetTextProperties(iFontSize + 2, true, 0, Paint.Align.CENTER);
			bmpUICaps.SetColor(255,255,210,10);
			bmpUICaps.DrawText(ISGlobal.context.getString(R.string.abl_level), 40, LINE1);
			bmpUICaps.SetTextProperties(iFontSize + 5, true, 0, Paint.Align.CENTER);
			bmpUICaps.DrawText(String.valueOf(iLevel), 40, LINE2);
			break;
		case 1:
			bEnable = true;
			bmpUICaps.DrawImage(UI.bmpUpgrade.bitmap, 20, 6, 55, 52);		
			
			bmpUICaps.SetTextProperties(iFontSize, false, -0.3f, Paint.Align.LEFT);			
			fLen = bmpUICaps.GetTextWidth(upgrade);
			if (fLen > 200)
				bmpUICaps.SetTextProperties(iFontSize - 2, false, -0.3f, Paint.Align.LEFT);			
			bmpUICaps.SetColor(255,255,255,255);
			bmpUICaps.DrawText(upgrade, iPos, LINE2);
			// draw current value
			fLen = bmpUICaps.GetTextWidth(upgrade);
			iPos += fLen + 5;
			bmpUICaps.SetColor(255, 0, 255, 0);
			// m_Header and m_Help must already hold the strings to show on either side of the "to"
			// word, since this method does not set them.
			bmpUICaps.DrawText(m_Header, iPos, LINE2);

			iPos += bmpUICaps.GetTextWidth(m_Header) + 5;
			bmpUICaps.SetColor(255, 255, 255, 255);
			bmpUICaps.DrawText(ISGlobal.context.getString(R.string.to), iPos, LINE2);

			iPos += bmpUICaps.GetTextWidth(ISGlobal.context.getString(R.string.to)) + 5;
			bmpUICaps.SetColor(255, 0, 255, 0);
			bmpUICaps.DrawText(m_Help, iPos, LINE2);
			break;
		case 2:
		case 3:
			bLocked = true;
			bmpUICaps.DrawImage(UI.bmpLock.bitmap, 12, 0, 64, 64);
			
			bmpUICaps.SetTextProperties(iFontSize, false, -0.3f, Paint.Align.LEFT);			
			fLen = bmpUICaps.GetTextWidth(upgrade);
			if (fLen > 350)
				bmpUICaps.SetTextProperties(iFontSize - 3, false, -0.3f, Paint.Align.LEFT);			
			bmpUICaps.SetColor(255,0,255,0);
			bmpUICaps.DrawText(upgrade, iPos, LINE2);
			// Statuses 2 and 3 draw the same locked row and differ only in the resulting bEnable.
			if (iStatus == 2)
				bEnable = true;
			else
				bEnable = false;
			break;
		default:
			break;
		}
		
		if (texture == null)
			texture = new CTexture();
		else
			texture.Cleanup();
		texture.CreateFromBitmap(bmpUICaps.bitmap);		
	}
			
	//-------------------------------------- 
	private void DrawTexture(int iStatus)
	{
		// Paints the cap row from the iStatus mask. With UI_LOCK, it shows a lock, the unlock
		// label and a gem price, ignoring other bits; otherwise coin and energy rewards plus a
		// checkbox, tick or cross. Example: 3 (CHECKBOX | TICK) draws a ticked box and sets
		// bChecked; 9 (LOCK | CHECKBOX) draws only the locked row; 2 alone draws nothing at the
		// left.
		bmpUICaps.DrawImage(UI.bmpBGUIItem.bitmap, 0, 0, 512, 64);

		if ((iStatus & UI_LOCK) >0)	//lock
		{
			bLocked = true;
			bmpUICaps.DrawImage(UI.bmpGemImage.bitmap, 400, 30, 32, 27);
			bmpUICaps.DrawImage(UI.bmpLock.bitmap, 12, 4, 62, 56);
		}
		else
		{
			bLocked = false;
			bmpUICaps.DrawImage(UI.bmpCoinImage.bitmap, 340, 6, 32, 27);
			bmpUICaps.DrawImage(UI.bmpEnergy.bitmap, 425, 6, 26, 28);
			
			if ((iStatus & UI_CHECKBOX) >0)
			{
				bmpUICaps.DrawImage(UI.bmpCheckbox.bitmap, 20, 9, 45, 45);
				if ((iStatus & UI_TICK) >0)
				{
					bmpUICaps.DrawImage(UI.bmpTick.bitmap, 20, 7, 48, 48);
					bChecked = true;	//iTick
				}
			}
			else if ((iStatus & UI_CROSS) >0)
			{
				// A cross is only considered when UI_CHECKBOX is clear, and it disables the row.
				bmpUICaps.DrawImage(UI.bmpRedCross.bitmap, 20, 9, 45, 45);
				bEnable = false;
			}
			
		}

		float fLen;
		
		bmpUICaps.SetColor(255,255,255,255);
		bmpUICaps.SetTextProperties(iFontSize, true, 0, Paint.Align.LEFT);
		bmpUICaps.DrawText(m_Header, 85, LINE1);
		
		bmpUICaps.SetTextProperties(iFontSize - 2, false, 0, Paint.Align.LEFT);
		fLen = bmpUICaps.GetTextWidth(m_Help);
		// Help text shrinks in steps, measured at 22 with base 24: above 350 pixels it uses 19,
		// above 320 it uses 20.
		if (fLen > 350)
			bmpUICaps.SetTextProperties(iFontSize - 5, false, 0, Paint.Align.LEFT);
		else if (fLen > 320)
			bmpUICaps.SetTextProperties(iFontSize - 4, false, 0, Paint.Align.LEFT);
		bmpUICaps.DrawText(m_Help, 85, LINE2);

		if ((iStatus & UI_LOCK) > 0)	// lock
		{
			bmpUICaps.SetTextProperties(iFontSize - 2, true, 0, Paint.Align.LEFT);
			
			fLen = bmpUICaps.GetTextWidth(ISGlobal.context.getString(R.string.unlock));
			if (fLen > 100)
				bmpUICaps.SetTextProperties(iFontSize - 6, true, 0, Paint.Align.LEFT);
			
			bmpUICaps.SetColor(255, 50, 255, 50);
			bmpUICaps.DrawText(ISGlobal.context.getString(R.string.unlock), 350, LINE1);

			bmpUICaps.GemColor();
			bmpUICaps.SetTextProperties(iFontSize - 2, true, 0, Paint.Align.LEFT);
			bmpUICaps.DrawText(String.valueOf(iPrice), 435, LINE2);
		}
		else
		{
			bmpUICaps.SetTextProperties(iFontSize - 5, true, 0, Paint.Align.LEFT);

			bmpUICaps.GoldColor();
			// Unlocked rows show iPrice and iEnergy as "+" gains beside the coin and energy icons,
			// so iPrice 50 prints "+50" at x 372.
			bmpUICaps.DrawText("+"+String.valueOf(iPrice), 372, LINE1);

			bmpUICaps.SetColor(255, 255, 184, 18);
			bmpUICaps.DrawText("+"+String.valueOf(iEnergy), 450, LINE1);
		}
		
	}
}
