package com.seldedor.android.colony;

import android.graphics.Paint;

import com.seldedor.android.is.C2DDraw;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI {
    public static C2DDraw       g_Base2D = null;
    public static CGPServices   g_GPServices = null;
    public static ArrayList<SHold2DDraw>  g_2Ds = new ArrayList<SHold2DDraw>();

    public static int  g_iLastAction;

    // Materials
    public static CMaterial matRestart,matResume, matBtnMenu,matBuy,matPlay,matUse,matLater,matOK,matSkip,matArrow,matBack,matClose,matSupport,matContactUs,matCredits,matRateUs,matMoreGames,matMultiplayer,matQuit;
    public static CMaterial matReproTabOn, matUpgTabOn, matInfoTabOn, matAbilityTabOn;
    public static CMaterial matReproTabOff, matUpgTabOff, matInfoTabOff, matAbilityTabOff;
    public static CMaterial matPause;

    // Images
    public static CBitmap bmpEnergy,bmpCoinImage;

    public static CBitmap bmpMenuBGImg, bmpDefeatBGImg;

    public static CBitmap bmpButtonGreen128, bmpButtonOrange128, bmpButtonBlue128, bmpButton;

    // Character UI Images
    public static CBitmap bmpBGUICharsImg, bmpBGUICharsImg2, bmpBGUIItem;

    public static CBitmap bmpBGUIChars, bmpBGUIChars2, bmpReproButton;
    public static CTexture texBGUIChars, texBGUIChars2,  texReproButton;
    public static CMaterial matBGUIChars, matBGUIChars2, matReproButton,  matCharUIUpg, matCharUIRepro;

    private static void InitCharUI() {
        bmpMenuBGImg = new CBitmap(); bmpMenuBGImg.CreateFromResource(ISGlobal.context,R.raw.img_bgmenu);
        bmpDefeatBGImg = new CBitmap(); bmpDefeatBGImg.CreateFromResource(ISGlobal.context,R.raw.img_bgdefeat);

        bmpBGUICharsImg = new CBitmap(); bmpBGUICharsImg.CreateFromResource(ISGlobal.context, R.raw.img_bgcharui);
        // This is a blank 512x512 canvas. Its texture and material are created from it now, even
        // though nothing has been drawn on it yet.
        bmpBGUIChars = new CBitmap(); bmpBGUIChars.Create(512,512);

        texBGUIChars = CDataManager.CreateTextureFromBitmap(bmpBGUIChars.bitmap);
        matBGUIChars = G.CreateMaterial2D(texBGUIChars,true);
        // G.g_useMat is a shared array. Slot 0 is overwritten for each SetMaterials call, so each
        // assignment must directly precede its call.
        G.g_useMat[0] = matBGUIChars;
        G.charUI.SetMaterials(G.g_useMat);

        bmpBGUICharsImg2 = new CBitmap(); bmpBGUICharsImg2.CreateFromResource(ISGlobal.context, R.raw.img_bgcharui3);
        bmpBGUIChars2 = new CBitmap(); bmpBGUIChars2.Create(512,256);

        texBGUIChars2 = CDataManager.CreateTextureFromBitmap(bmpBGUIChars2.bitmap);
        matBGUIChars2 = G.CreateMaterial2D(texBGUIChars2, true);
        G.g_useMat[0] = matBGUIChars2;
        G.charUI3.SetMaterials(G.g_useMat);

        // Create Item Background Image
        bmpBGUIItem = new CBitmap(); bmpBGUIItem.CreateFromResource(ISGlobal.context, R.raw.img_bgitem);

        bmpReproButton = new CBitmap(); bmpReproButton.Create(256,64);
        texReproButton = CDataManager.CreateTextureFromBitmap(bmpReproButton.bitmap);
        matReproButton = G.CreateMaterial2D(texReproButton, true);

        CBitmap bmpImg = new CBitmap(); CBitmap bmp = new CBitmap();
        bmpImg.CreateFromResource(ISGlobal.context,R.raw.img_bgcharui2);
        bmp.Create(512,256);
        bmp.Clear();
        bmp.DrawImage(bmpImg.bitmap, 0, 0, 512, 256);
        bmp.SetColor(255,255,255,255);
        bmp.SetTextProperties(24.0f, true, 0, Paint.Align.CENTER);
        // The text x of 255 is close to the 256 centre of the 512-wide canvas.
        bmp.DrawText(ISGlobal.context.getString(R.string.reproducing), 255.0f, 45.0f);
        matCharUIRepro = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmp.bitmap), true);
        CBitmap bmpC = new CBitmap();
        bmpC.Create(512,256);
        bmpC.Clear();
        bmpC.DrawImage(bmpImg.bitmap, 0, 0, 512, 256);
        bmpC.SetColor(255,255,255,255);
        bmpC.SetTextProperties(24.0f, true, 0, Paint.Align.CENTER);
        bmpC.DrawText(ISGlobal.context.getString(R.string.upgrading), 255.0f, 45.0f);
        matCharUIUpg = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmpC.bitmap), true);

        // Only the shared source image is cleaned up here. The bmp and bmpC canvases are kept.
        bmpImg.Cleanup();
    }

    public static SHold2DDraw Create2D(float          fWidth,
                                       float          fHeight,
                                       float          x,
                                       float          y,
                                       float          z,
                                       int            iAtt1,
                                       int      iAtt2,
                                       int             iNext,
                                       CMaterial pMaterial,
                                       boolean        bManaged) {
        final SHold2DDraw ph2d = new SHold2DDraw();

        ph2d.p2DDraw = g_Base2D;
        // Bit 4 of iAtt1 marks an animated entry: it plays the button sound and lets SetLive set
        // the size instead of assigning fWidth and fHeight directly.
        if((iAtt1&4) > 0) {
            CSP.PlaySound(CSP.ESoundID.SID_BUTTON_LIVE);
            ph2d.SetLive(fWidth, fHeight);
        } else {
            ph2d.fWidth = fWidth;
            ph2d.fHeight = fHeight;
        }
        // A small random tilt in the range -3.0 to 3.0, since RandomNumber(-30, 30) is scaled by
        // 0.1. Two buttons built with the same arguments will still differ slightly in angle.
        ph2d.fTheta = G.RandomNumber(-30, 30) * 0.1f;
        ph2d.vPosition.X = x;
        ph2d.vPosition.Y = y;
        ph2d.vPosition.Z = z;
        ph2d.bVisible = true;
        // BuildTransform runs before the material and attributes are set, so it can only draw on
        // the size, angle and position assigned above.
        ph2d.BuildTransform();
        ph2d.pMaterial = pMaterial;
        ph2d.dwAttribute1 = iAtt1;
        ph2d.dwAttribute2 = iAtt2;
        ph2d.iNext = iNext;
        // Only managed entries go into g_2Ds, which is the list ControlInGameUI scans for touches.
        // An unmanaged entry is never hit-tested there.
        if(bManaged) { g_2Ds.add(ph2d); }

        return ph2d;
    }


    public static CMaterial CreateButton(CBitmap bmpBG, String str, int iSize, int iHeight) {
        CBitmap bmp = new CBitmap(); bmp.Create(256,iHeight);
        bmp.Clear();
        bmp.DrawImage(bmpBG.bitmap, 0,0,256,iHeight);
        bmp.SetColor(255,255,255,255);
        bmp.SetTextProperties(iSize, true, -0.2f, Paint.Align.CENTER);
        float fW = bmp.GetTextWidth(str);
        // This shrinks the font in steps as the text widens, to fit the 256-pixel canvas. For
        // example, a 45 pt label measuring 240 px is redrawn at 37 pt. The widest band is tested
        // first, so each label takes exactly one shrink.
        if(fW>250.0f) bmp.SetTextProperties(iSize - 11, true, -0.2f, Paint.Align.CENTER);
        else if(fW>230.0f) bmp.SetTextProperties(iSize-8, true, -0.2f, Paint.Align.CENTER);
        else if(fW>200.0f) bmp.SetTextProperties(iSize-3, true, -0.2f, Paint.Align.CENTER);
        // The x value 128 is the centre of the 256-wide canvas, which matches Align.CENTER. The
        // baseline sits at 60% of the height, so it is 76.8 for a height of 128.
        bmp.DrawText(str, 128.0f, (float)iHeight*0.6f);
        CMaterial mat = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmp.bitmap),true);

        return mat;
    }

    public static CMaterial CreateTab(CBitmap bmpBG, String str, int iColor) {
        CBitmap bmp = new CBitmap(); bmp.Create(128,32);
        bmp.Clear();
        bmp.DrawImage(bmpBG.bitmap, 0,0,128,32);
        // A colour of 1 gives white text, and any other value gives black. Tabs that are on use 0
        // and tabs that are off use 1.
        if(iColor==1) bmp.SetColor(255,255,255,255);
        else bmp.SetColor(255,0,0,0);
        bmp.SetTextProperties(18, true, 0f, Paint.Align.CENTER);
        float w = bmp.GetTextWidth(str);
        // Text wider than 125 px on the 128-px tab drops to 14 pt, and text wider than 105 px
        // drops to 16 pt.
        if(w > 125) bmp.SetTextProperties(14, true, 0f, Paint.Align.CENTER);
        else if(w > 105) bmp.SetTextProperties(16, true, 0f, Paint.Align.CENTER);
        bmp.DrawText(str, 64f, 20.0f);
        CMaterial mat = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmp.bitmap),true);
        return mat;
    }

    /**
     * This must run after bmpButtonGreen128, bmpButtonOrange128, bmpButtonBlue128 and bmpButton
     * have been loaded, because CreateButton draws from their bitmaps.
     */
    public static void CreateButtonMaterials() {
        int iFontSize = 45;
        VideoBtnMaterial();
        matPause = G.CreateMaterial2D(CDataManager.CreateTextureFromResource(R.raw.tex_pausebutton,"tex_pausebutton"),true);
        matSkip = G.CreateMaterial2D(CDataManager.CreateTextureFromResource(R.raw.tex_skip,"tex_skip"),true);
        matArrow = G.CreateMaterial2D(CDataManager.CreateTextureFromResource(R.raw.tex_arrow,"tex_arrow"),true);
        CreateMultiplayerButton();
        matOK = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(android.R.string.ok),iFontSize, 128);
        matLater = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.later),iFontSize, 128);
        matResume = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.resume),iFontSize, 128);
        matRestart = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.restart),iFontSize, 128);
        matQuit = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.quit),iFontSize, 128);
        matPlay = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.play),iFontSize, 128);
        matBtnMenu = CreateButton(bmpButtonBlue128,ISGlobal.context.getString(R.string.menu),iFontSize, 128);
        // A few labels use their own font size instead of iFontSize so that their text fits the
        // button.
        matMoreGames = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.more_games),40, 128);
        matRateUs = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.rate_us),iFontSize, 128);
        matSupport = CreateButton(bmpButtonBlue128, ISGlobal.context.getString(R.string.support),iFontSize, 128);
        matContactUs = CreateButton(bmpButtonBlue128, ISGlobal.context.getString(R.string.contact_us),39, 128);
        matCredits = CreateButton(bmpButtonBlue128, ISGlobal.context.getString(R.string.credits),iFontSize, 128);
        matUse = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.use),47, 128);
        matBuy = CreateButton(bmpButtonGreen128,ISGlobal.context.getString(R.string.buy),50, 128);
        matBack = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.back),iFontSize, 128);

        // The close button is drawn on a canvas half the height (64), so it uses a smaller font.
        iFontSize = 33;
        matClose = CreateButton(bmpButton, ISGlobal.context.getString(R.string.close),iFontSize, 64);

        CBitmap bmp = new CBitmap();
        bmp.CreateFromResource(ISGlobal.context,R.raw.img_tabon);
        matReproTabOn = CreateTab(bmp,ISGlobal.context.getString(R.string.reproduce),0);
        matUpgTabOn = CreateTab(bmp,ISGlobal.context.getString(R.string.upgrade),0);
        matInfoTabOn=CreateTab(bmp,ISGlobal.context.getString(R.string.info),0);
        matAbilityTabOn=CreateTab(bmp,ISGlobal.context.getString(R.string.abilities),0);
        // The same CBitmap is reused. Cleanup releases the on-tab image before the off-tab image
        // is loaded into it.
        bmp.Cleanup();
        bmp.CreateFromResource(ISGlobal.context,R.raw.img_taboff);
        matReproTabOff = CreateTab(bmp,ISGlobal.context.getString(R.string.reproduce),1);
        matUpgTabOff = CreateTab(bmp,ISGlobal.context.getString(R.string.upgrade),1);
        matInfoTabOff=CreateTab(bmp,ISGlobal.context.getString(R.string.info),1);
        matAbilityTabOff=CreateTab(bmp,ISGlobal.context.getString(R.string.abilities),1);
        bmp.Cleanup();
    }

    public static void CreateGameUI() {
        SHold2DDraw pH2D;
        // Attribute2 is the action code that ControlInGameUI switches on: 1000 opens the pause
        // menu and 1001 skips.
        pH2D = Create2D(0.1f, 0.1f, -0.45f * Main.fScreenCoef, 0.43f, 0.0f, 2, 1000, -1, matPause, true);

        // The pause button is still created and registered below level 20, but it stays hidden.
        // Hidden entries are ignored when touches are checked.
        if(CLevel.g_iLevel<20) { pH2D.bVisible = false; }

        Create2D(0.1f, 0.1f, -0.45f * Main.fScreenCoef+0.13f, 0.43f, 0.0f, 2, 1001, -1, matSkip, true);
    }

    /**
     * This returns true once the first visible, touched entry with a positive action code has been
     * handled, so one touch triggers at most one action. Entries are checked in the order they
     * were added.
     */
    public static boolean ControlInGameUI() {
        CalcTouchCoord();
        int i, num = g_2Ds.size();
        SHold2DDraw pH2D;
        for(i=0;i<num;i++) {
            pH2D = g_2Ds.get(i);
            if(pH2D.bVisible) {
                if(pH2D.dwAttribute2>0 && TouchPointOverUI(pH2D)) {
                    switch(pH2D.dwAttribute2) {
                        case 215:
                            // The state is set to the pause menu before the online game is left
                            // and multiplayer is turned off.
                            Main.PS = Main.EProgramState.PS_PAUSE_MENU;
                            pH2D.SetDead();
                            UI.g_GPServices.LeaveGame();
                            CMPGP.TurnOff();
                            g_iLastAction = 20;
                            return true;
                        case 207:
                            pH2D.SetDead();
                            g_iLastAction = 22;
                            return true;
                        case 1001:
                            pH2D.bVisible = false;
                            G.g_bMoveCamera = false;
                            // Skipping moves the camera show to the second-to-last position and
                            // hides the skip button. Hiding it stops further skips from being
                            // registered.
                            G.iCurCameraShowPos=G.iNumCameraShowPos-2;
                            return true;
                        case 1000:
                            ShowPauseMenu();
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * It uses x = 140 rather than the centre, 128, so the centred text sits slightly to the right
     * on the 256-wide background.
     */
    public static void CreateMultiplayerButton() {
        CBitmap bmpBG = new CBitmap(); bmpBG.CreateFromResource(ISGlobal.context, R.raw.img_mpbg);
        CBitmap bmp = new CBitmap(); bmp.Create(256,64);
        bmp.Clear();
        bmp.DrawImage(bmpBG.bitmap,0,0,256,64);
        bmp.SetColor(255,255,255,255);
        bmp.SetTextProperties(28f, true, -0.2f, Paint.Align.CENTER);
        bmp.DrawText(ISGlobal.context.getString(R.string.multiplayer), 140.0f, 40.0f);
        matMultiplayer = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmp.bitmap),true);
        bmpBG.Cleanup();
    }

    /**
     * This redraws the shared 256x64 bitmap and pushes it into texReproButton, so every material
     * that uses that texture changes. An iType other than 1 or 2 leaves only the background.
     */
    public static void UpdateReproButton(int iType, int iPrice, int iEnergy) {
        bmpReproButton.Clear();
        bmpReproButton.DrawImage(bmpButton.bitmap, 0,0,256,64);
        float w;
        switch (iType) {
            case 2: // FINISH NOW
                bmpReproButton.SetColor(255,255,255,255);
                bmpReproButton.SetTextProperties(25, true, 0f, Paint.Align.LEFT);
                w = bmpReproButton.GetTextWidth(ISGlobal.context.getString(R.string.reproduce_finishnow));
                // In this case only one shrink step is taken, to 22 pt, when the label is wider
                // than 100 px.
                if(w > 100) bmpReproButton.SetTextProperties(22, true, 0f, Paint.Align.LEFT);
                bmpReproButton.DrawText(ISGlobal.context.getString(R.string.reproduce_finishnow), 20, 43);
                // The font is reset to 27 pt after the label so the price is always drawn at the
                // same size, whatever size the label needed.
                bmpReproButton.SetTextProperties(27, true, 0f, Paint.Align.LEFT);
                bmpReproButton.DrawImage(bmpCoinImage.bitmap, 155,16,35,33);
                bmpReproButton.GoldColor();
                // The price starts at x = 190, just past the coin icon, which spans x = 155 to
                // 190.
                bmpReproButton.DrawText(String.valueOf(iPrice), 190, 43);
                break;
            case 1: // BUTTON OK
                bmpReproButton.SetColor(255,255,255,255);
                bmpReproButton.SetTextProperties(30, true, 0f, Paint.Align.LEFT);
                w = bmpReproButton.GetTextWidth(ISGlobal.context.getString(android.R.string.ok));
                if(w > 100) bmpReproButton.SetTextProperties(20, true, 0f, Paint.Align.LEFT);
                else if(w > 70) bmpReproButton.SetTextProperties(25,true,0,Paint.Align.LEFT);
                bmpReproButton.DrawText(ISGlobal.context.getString(android.R.string.ok), 20,43);
                bmpReproButton.SetTextProperties(27, true, 0f, Paint.Align.LEFT);
                bmpReproButton.DrawImage(bmpEnergy.bitmap, 70,16,30,33);
                bmpReproButton.SetColor(255,255,184,18);
                bmpReproButton.DrawText(String.valueOf(iEnergy), 100, 43);
                bmpReproButton.DrawImage(bmpCoinImage.bitmap, 155,16,35,33);
                bmpReproButton.GoldColor();
                // The price here starts at x = 195, 5 px further right than in the finish-now
                // layout.
                bmpReproButton.DrawText(String.valueOf(iPrice), 195, 43);
                break;
        }
        // Drawing into bmpReproButton only takes effect on screen after this upload.
        texReproButton.UpdateFromBitmap();
    }

}
