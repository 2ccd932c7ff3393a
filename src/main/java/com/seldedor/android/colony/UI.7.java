package com.seldedor.android.colony;

import android.graphics.Paint;

import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI
{
    public static CBitmap bmpMenuBGImg = null;
    public static CBitmap bmpDefeatBGImg = null;
    public static CBitmap bmpGemImage = null;
    public static CBitmap bmpCoinImage = null;
    public static CBitmap bmpInfo512 = null;
    public static CTexture texInfo512 = null;

    public static float g_fTimeForObjectiveMenu = 0;

    public static int g_iCharUIMode;
    public static int g_iCharUIMsg;
    public static float g_fCharUIUp = 2.75f;
    public static float g_fCharUIDown = -2.5f;

    public static CGPServices g_GPServices = null;

    public static ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem> ();
    private static float[] m_fTmpDist = new float[1];

    //Handle Capabilities----------------------------------------------------------------------------------------------------
    public static SHoldUIItem DetectCapItem(CVector3 vRayPos, CVector3 vRayDir)
    {
        int iNum = UIItems.size();
        for (int i = 0; i < iNum; i++)
        {
            SHoldUIItem hc = UIItems.get(i);
            // Items scrolled beyond the visible band, with half a unit of slack on each side, are
            // skipped so that off-screen buttons cannot be hit.
            if (hc.fY > g_fCharUIUp + 0.5f || hc.fY < g_fCharUIDown - 0.5f) //We do not want to click on hidden buttons
                continue;
            // One shared mesh is reused for every item, so its matrices must be reloaded with this
            // item's world matrix before each ray test.
            G.charUIItem.UpdateMatrices(hc.mWorld);

            // The distance goes into the shared one-element buffer and is not used here. The first
            // item hit in list order wins, even if a later item is nearer.
            if (G.charUIItem.NearestIntersectPos(vRayPos, vRayDir, m_fTmpDist, null, false))
            {
                // The click sound plays only when an item is actually hit. A miss returns null
                // without any sound.
                CSP.PlaySound(CSP.ESoundID.SID_CLICK2);
                return hc;
            }
        }

        return null;
    }

    /**
     * Finds the first visible item with the given capability and writes a point on it, in world
     * space, to vOut. Returns false and leaves vOut unchanged if no visible item matches.
     */
    public static boolean GetCapItemPos(int iCap, CVector3 vOut)
    {
        int iNum = UIItems.size();
        for (int i = 0; i < iNum; i++)
        {
            SHoldUIItem hc = UIItems.get(i);
            if (hc.fY > g_fCharUIUp + 0.5f || hc.fY < g_fCharUIDown - 0.5f) //Skip hidden buttons
                continue;
            if (hc.iCap == iCap)
            {
                // This is a fixed local offset on the item mesh, transformed by the item's world
                // matrix with w = 1 so that translation applies.
                CVector3 v = new CVector3(0.0f, 7.5f, 2.15f);
                hc.mWorld.MultiplyV3(v, vOut, 1.0f);
                return true;
            }
        }

        return false;
    }

    public static void GetButtonPos(CMatrix m, CVector3 vOut)
    {
        // This is a local offset on the button, transformed with w = 1 so that the matrix
        // translation is included.
        CVector3 v = new CVector3(0.0f, 3.2f, 2.3f);
        m.MultiplyV3(v, vOut, 1.0f);
    }

    /**
     * Builds a bit mask by ORing the capability values of all checked items, whether visible or
     * not. For example, checked caps 8 and 32 give 8 | 0x10 = 24.
     */
    public static int GetCaps()
    {
        int iRet = 0;
        int iNum = UIItems.size();
        for (int i = 0; i < iNum; i++)
        {
            SHoldUIItem hc = UIItems.get(i);
            if (hc.bChecked == true)
            {
                if (hc.iCap == 32) //Capability 32 is reported as 16
                    iRet |= 0x10;
                else
                    iRet |= hc.iCap;
            }
        }
        return iRet;
    }

    /**
     * With bFull set, message 5 always wins. Otherwise only caps 8, 16 and 64 set a message, and
     * any other cap leaves g_iCharUIMsg unchanged.
     */
    public static void HandleCapSelect(int iCap, boolean bFull)
    {
        if (bFull)
            g_iCharUIMsg = 5;
        else
        {
            switch (iCap)
            {
                case 8:
                    g_iCharUIMsg = 3;
                    break;
                case 16:
                    g_iCharUIMsg = 1;
                    break;
                case 64:
                    g_iCharUIMsg = 3;
                    break;
            }
        }
    }

    /**
     * Scrolls all items together. While touched, the list follows the finger; after release, it
     * springs back inside the g_fCharUIUp to g_fCharUIDown band.
     */
    public static void ControlCharUIScroll(boolean bTouched)
    {
        float fDy = 0;
        int iNum = UIItems.size();
        // With fewer than four items the list fits on screen and never scrolls.
        if (iNum < 4)
            return;
        if (bTouched)
        {
            // Scrolling needs a touch in the previous frame to form a delta, and it is suppressed
            // during a zoom gesture.
            if (G.g_bPrevTouched == false || G.g_bZoom)
                return;
            // The drag is normalised by screen height, so a positive value means the finger moved
            // up. Tiny moves below TOUCH_EPSILON are treated as jitter.
            fDy = (G.g_fPrevTouchY[0] - G.g_fTouchY[0]) / G.g_fHeight;
            if (fDy < G.TOUCH_EPSILON && fDy > -G.TOUCH_EPSILON)
                fDy = 0;
            // Scales the normalised drag to world units. A full-screen drag moves the list 40
            // units.
            fDy *= 40;
            //Check top and bottom
            SHoldUIItem hc = UIItems.get(0);
            // Once the first item has dropped below the top rest position, motion is damped by its
            // ratio to that limit. For example, fY = 1.375 against 2.75 halves the speed.
            if (hc.fY < g_fCharUIUp) //Slow
                fDy *= hc.fY / g_fCharUIUp;
            if (fDy > 0)
            {
                hc = UIItems.get(iNum - 1);
                // When dragging up, the last item is damped the same way as it nears the bottom
                // limit. For example, fY = -1.25 against -2.5 gives 0.5.
                if (hc.fY > g_fCharUIDown)
                    fDy *= hc.fY / g_fCharUIDown;
            }
            for (int i = 0; i < iNum; i++)
            {
                hc = UIItems.get(i);
                hc.fY += fDy;
                // fY is the scroll state, and the item's matrix must be rebuilt from it every time
                // it changes.
                hc.mMat.Translation(0, hc.fY, 0);
            }
        }
        else
        {
            boolean bUpdate = false;
            SHoldUIItem hc = UIItems.get(0);
            // After release, a list pulled below the top is raised at 30 units per second. The
            // step is clamped so it stops exactly at g_fCharUIUp. For example, a 0.016 s frame
            // moves it 0.48.
            if (hc.fY < g_fCharUIUp)
            {
                fDy = ISGlobal.fdTime * 30;
                if (hc.fY + fDy > g_fCharUIUp)
                    fDy = g_fCharUIUp - hc.fY;
                bUpdate = true;
            }
            else
            {
                SHoldUIItem hcLast = UIItems.get(iNum - 1);
                // Otherwise, if the last item is left above the bottom limit while the first is
                // above the top, the list moves down, clamped to land on g_fCharUIDown.
                if (hcLast.fY > g_fCharUIDown && hc.fY > g_fCharUIUp)
                {
                    fDy = -ISGlobal.fdTime * 30;
                    if (hcLast.fY + fDy < g_fCharUIDown)
                        fDy = g_fCharUIDown - hcLast.fY;
                    bUpdate = true;
                }
            }
            if (bUpdate)
            {
                for (int i = 0; i < iNum; i++)
                {
                    hc = UIItems.get(i);
                    hc.fY += fDy;
                    hc.mMat.Translation(0, hc.fY, 0);
                }
            }
        }
    }

    //Pause menu
    public static boolean ShowPauseMenu()
    {
        // The pause menu does not open when the 2D element with id 1000 is hidden and the level is
        // above 19. In that case it returns false and nothing changes.
        SHold2DDraw pH2D = Get2D (1000);
        if (pH2D.bVisible == false && CLevel.g_iLevel > 19)
            return false;
        // The item list is torn down and the 2D element hidden before the menu texture is redrawn
        // and the menu UI is built.
        DestroyCharsUI();
        g_iCharUIMode = 0;
        pH2D.bVisible = false;
        if (CMPGP.MPState > 0)
        {
            UpdateMPMenu();
            CreateUI(213);
            // During a multiplayer session the objective timer is set to -1 when the leave-game
            // menu opens.
            g_fTimeForObjectiveMenu = -1;
        }
        else
        {
            Main.mainActivity.ShowAd();
            UpdatePauseMenu();
            CreateUI(206);
        }
        return true;
    }

    public static void ShowObjectiveMenu()
    {
        int[] iR = new int[2];
        // iR receives the level's win reward as gem count, then gold count.
        CLevel.LevelWinReward(CLevel.g_iLevel, iR);
        UpdateObjectiveMenu(CLevel.LevelObjectiveStr(CLevel.g_iLevel), CLevel.MoreObjectiveStr(CLevel.g_iLevel), iR[0], iR[1]);
        CreateUI(210);
    }

    /**
     * The Update*Menu methods all redraw the shared 512x512 bitmap from scratch. Each must end
     * with UpdateFromBitmap, or the texture keeps the previous menu.
     */
    public static void UpdateVictoryMenu (int iGem, int iGold)
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(60, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.victory), 255, 180);

        // The reward block is drawn only when at least one amount is positive. If both are zero or
        // negative, only the title shows.
        if (iGem > 0 || iGold > 0)
        {
            bmpInfo512.SetTextProperties(32, true, 0f, Paint.Align.CENTER);
            bmpInfo512.DrawText(ISGlobal.context.getString(R.string.reward), 255, 250);

            bmpInfo512.SetTextProperties(32, true, 0f, Paint.Align.LEFT);
            bmpInfo512.GemColor();
            bmpInfo512.DrawImage(bmpGemImage.bitmap, 180, 275, 36, 34);
            bmpInfo512.DrawText(String.valueOf(iGem), 225, 305);

            bmpInfo512.GoldColor();
            bmpInfo512.DrawImage(bmpCoinImage.bitmap, 180, 325, 36, 34);
            bmpInfo512.DrawText(String.valueOf(iGold), 225, 355);
        }

        texInfo512.UpdateFromBitmap();
    }

    public static void UpdateDefeatMenu (String sL1, String sL2)
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpDefeatBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(55, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.defeat), 255, 180);

        bmpInfo512.SetTextProperties(36, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(sL1, 255, 270);
        bmpInfo512.DrawText(sL2, 255, 320);

        texInfo512.UpdateFromBitmap();
    }

    public static void UpdatePauseMenu ()
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(42, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.pause_menu), 255, 170);

        texInfo512.UpdateFromBitmap();
    }

    //Ask For Video
    public static void UpdateAskForVideo ()
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        // If either line is wider than 440 px at size 28, both lines drop to size 25 so they share
        // one size.
        if (bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.video1)) > 440 ||
            bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.video2)) > 440)
            bmpInfo512.SetTextProperties(25, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.video1), 255, 260);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.video2), 255, 310);

        texInfo512.UpdateFromBitmap();
    }

    //ShowCredits
    public static void UpdateCreditsBG ()
    {
        // Each header is followed by its name 28 px below. The next group starts 42 px after the
        // last line. For example, ty runs 103, 131, 173, 201.
        int tx, ty, iSmallY = 28, iLargeY = 42;
        bmpInfo512.Clear();

        tx = 255;
        ty = 103;

        bmpInfo512.SetTextProperties(22, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.babak_header), tx, ty);
        ty += iSmallY;
        bmpInfo512.SetTextProperties(24, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.babak), tx, ty);

        ty += iLargeY;
        bmpInfo512.SetTextProperties(22, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.hadi_header), tx, ty);
        ty += iSmallY;
        bmpInfo512.SetTextProperties(24, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.hadi), tx, ty);

        ty += iLargeY;
        bmpInfo512.SetTextProperties(22, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.additional), tx, ty);
        ty += iSmallY;
        bmpInfo512.SetTextProperties(24, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.mehdi), tx, ty);
        ty += iSmallY;
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.amir), tx, ty);

        ty += iLargeY;
        bmpInfo512.SetTextProperties(22, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        // From here on, text is centred at x = 215 instead of 255, leaving room for the logo drawn
        // at x = 355.
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.localization), 215, ty);
        ty += iSmallY;
        bmpInfo512.SetTextProperties(24, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.navid), 215, ty);
        ty += iSmallY;
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.sepideh), 215, ty);

        ty += iLargeY;
        bmpInfo512.SetTextProperties(22, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.credits_legal1), 215, ty);
        ty += iSmallY;
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.credits_legal2), 215, ty);

        CBitmap bmp = new CBitmap();
        bmp.CreateFromResource(ISGlobal.context, R.raw.img_englogo);
        bmpInfo512.DrawImage(bmp.bitmap, 355, 320, 120, 160);
        // The logo bitmap is needed only until it is drawn onto bmpInfo512, so it is released
        // right away.
        bmp.Cleanup();

        texInfo512.UpdateFromBitmap();
    }

    //Show Save menu
    public static void UpdateShowSaveMenu ()
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available1), 255, 180);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available2), 255, 225);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available3), 255, 270);

        float fW = bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.save_available3));
        // Places the level number to the right of the centred line. Its right edge is at 255 +
        // fW/2, and the number starts 10 px past that.
        bmpInfo512.DrawText(String.valueOf(g_GPServices.g_SavedProfile.iHeroLevel), 265+ 0.5f*fW, 270);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available4), 255, 315);

        texInfo512.UpdateFromBitmap();
    }

    //Show Ask for rate
    public static void UpdateAskRateMenu ()
    {
        CBitmap bmp5Stars = new CBitmap();
        bmp5Stars.CreateFromResource(ISGlobal.context, R.raw.img_5stars);

        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.DrawImage(bmp5Stars.bitmap, 128, 130, 256, 50);

        bmpInfo512.SetTextProperties(26, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        if (bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.ask_ratel1)) > 450 ||
            bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.ask_ratel2)) > 450)
            bmpInfo512.SetTextProperties(24, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.ask_ratel1), 255, 260);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.ask_ratel2), 255, 310);

        texInfo512.UpdateFromBitmap();
        // The star bitmap is released only after it has been composited and the texture uploaded.
        bmp5Stars.Cleanup();
    }

    //Special offer
    public static void UpdateDiscountMenu ()
    {
        CBitmap bmp = new CBitmap();
        bmp.CreateFromResource(ISGlobal.context, R.raw.img_off);

        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.DrawImage(bmp.bitmap, 128, 260, 256, 128);

        bmpInfo512.SetTextProperties(40, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 30, 255, 30);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.fiftypercent), 255, 135); // 50% OFF

        bmpInfo512.SetTextProperties(32, false, 0f, Paint.Align.CENTER);
        // The price is drawn in the green set above, because the white colour is applied only
        // after it. When no discount price is known, the line is left out.
        if (CBilling.discountPrice != null)
            bmpInfo512.DrawText(CBilling.discountPrice, 255, 208); //Actual Price

        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.special_offer1), 255, 178); // Special Offer

        bmpInfo512.SetColor(255, 255, 255, 0);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.limited_time), 255, 242); //Limited Time Offer

        bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 0, 255, 0);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.remove_ads), 255, 385); //Remove ads

        texInfo512.UpdateFromBitmap();
        bmp.Cleanup();
    }

    //Not Enough Gems
    public static void UpdateNotEnoughGem ()
    {
        CBitmap bmp = new CBitmap();
        bmp.CreateFromResource(ISGlobal.context, R.raw.img_offer_gem);

        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.DrawImage(bmp.bitmap, 165, 240, 160, 160);

        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.SetTextProperties(33, true, 0f, Paint.Align.CENTER);
        // Each line is measured and shrunk on its own. The size is reset to 33 before the second
        // line, so one long line does not shrink the other.
        if (bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.msg_more_gems1)) > 400)
            bmpInfo512.SetTextProperties(26, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.msg_more_gems1), 255, 160);

        bmpInfo512.SetTextProperties(33, true, 0f, Paint.Align.CENTER);
        if (bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.msg_more_gems2)) > 400)
            bmpInfo512.SetTextProperties(26, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.msg_more_gems2), 255, 210);

        texInfo512.UpdateFromBitmap();
        bmp.Cleanup();
    }

    //Show Leave MP menu
    public static void UpdateMPMenu()
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(32, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 50, 50);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.game_inprogress), 255, 170); //Game In Progress

        bmpInfo512.SetTextProperties(24, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.confirm_leavemp), 255, 220); //Confirm leaving

        texInfo512.UpdateFromBitmap();
    }

    //Show Objective menu
    public static void UpdateObjectiveMenu (String sL1, String sL2, int iGem, int iGold)
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(42, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.objective), 255, 170); // Objective:

        bmpInfo512.SetTextProperties(23, true, 0f, Paint.Align.CENTER);
        // The size is set twice on purpose. Measuring needs size 23, and the else branch restores
        // it after any earlier shrink.
        if (bmpInfo512.GetTextWidth(sL1) > 450)
            bmpInfo512.SetTextProperties(20, true, 0f, Paint.Align.CENTER);
        else
            bmpInfo512.SetTextProperties(23, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(sL1, 255, 225);

        // The second objective line is optional and is skipped when null.
        if (sL2 != null)
        {
            bmpInfo512.SetTextProperties(23, true, 0f, Paint.Align.CENTER);
            if (bmpInfo512.GetTextWidth(sL2) > 450)
                bmpInfo512.SetTextProperties(20, true, 0f, Paint.Align.CENTER);
            else
                bmpInfo512.SetTextProperties(23, true, 0f, Paint.Align.CENTER);
            bmpInfo512.DrawText(sL2, 255, 260);
        }

        if (iGem > 0 || iGold > 0)
        {
            bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.CENTER);
            bmpInfo512.DrawText(ISGlobal.context.getString(R.string.reward), 255, 310);

            bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.LEFT);
            bmpInfo512.GemColor();
            bmpInfo512.DrawImage(bmpGemImage.bitmap, 170, 325, 36, 34);
            bmpInfo512.DrawText(String.valueOf(iGem), 210, 355);

            bmpInfo512.GoldColor();
            // Gem and gold are placed side by side here, unlike the stacked layout of the victory
            // menu.
            bmpInfo512.DrawImage(bmpCoinImage.bitmap, 270, 325, 36, 34);
            bmpInfo512.DrawText(String.valueOf(iGold), 310, 355);
        }

        texInfo512.UpdateFromBitmap();
    }
}
