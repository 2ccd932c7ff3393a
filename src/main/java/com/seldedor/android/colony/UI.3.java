package com.seldedor.android.colony;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

public class UI {

    public static CBitmap bmpButtonBlue128;
    public static CBitmap bmpButtonGreen128;
    public static CBitmap bmpButtonOrange128;
    public static int g_iMaxEpisodes;
    public static int g_iSelectedChapter;
    public static CMaterial matArrow;
    public static CMaterial matBack;
    public static CMaterial matBtnMenu;
    public static CMaterial matBuy;
    public static CMaterial matContactUs;
    public static CMaterial matCredits;
    public static CMaterial matFBLogo;
    public static CMaterial matGPSignIn;
    public static CMaterial matGPSignOut;
    public static CMaterial matLater;
    public static CMaterial matLogo;
    public static CMaterial matMenu;
    public static CMaterial matMoreGames;
    public static CMaterial matMultiplayer;
    public static CMaterial matMusicOff;
    public static CMaterial matMusicOn;
    public static CMaterial matOK;
    public static CMaterial matPlay;
    public static CMaterial matQuit;
    public static CMaterial matRateUs;
    public static CMaterial matRestart;
    public static CMaterial matResume;
    public static CMaterial matSoundOff;
    public static CMaterial matSoundOn;
    public static CMaterial matStore;
    public static CMaterial matSupport;
    public static CMaterial matUse;
    public static CMaterial matVideo;

    public static SHold2DDraw g_h2dGPSign = null;

    public static CGPServices g_GPServices = null;


    /**
     * Builds the UI element or elements for one page id. The id band picks the layout family:
     * below 30, 30–59, 60–79, 80–100, 101–119, 120–299, and 300 and above. Ids with no case create
     * nothing. Most cases create a single element, and the eighth argument of Create2D names
     * another page id, or -1. For example, page 1 passes 2, page 2 passes 3, and page 3 passes -1,
     * so these form a sequence. Horizontal offsets are multiplied by Main.fScreenCoef wherever a
     * button must follow the screen edge.
     */
    public static void CreateUI(int iPage) {
        SHold2DDraw h2d;

        // This band has no default case, and h2d is not read after the switch, so an unknown id
        // does nothing.
        if (iPage < 30) {
            float fY;
            float fW = 0.3f, fH = 0.15f;
            fY = -0.4f;
            switch (iPage) {
                case 1:
                    //play
                    h2d = Create2D(fW, fH, 0, fY, 0, 21, 1, 2, matPlay, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 2:
                    //menu
                    h2d = Create2D(fW, fH, 0.25f * Main.fScreenCoef, fY, 0, 21, 2, 3, matBtnMenu, true);
                    break;
                case 3:
                    //more games
                    h2d = Create2D(fW, fH, -0.25f * Main.fScreenCoef, fY, 0, 21, 3, -1, matMoreGames, true);
                    break;
                // Page 20 passes 101, so this band leads into the logo page in the 101–119 band.
                case 20:
                    //back ->menu
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 37, 20, 101, matBack, true);
                    break;
                case 21:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 69, 21, -1, matBack, true);
                    break;
                case 22:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 133, 22, -1, matBack, true);
                    break;
                case 23:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 261, 23, -1, matBack, true);
                    break;
                case 24:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 517, 24, -1, matBack, true);
                    break;
                case 25:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 1029, 25, -1, matBack, true);
                    break;
                // Page 26 is also reached from page 307, the last purchase element.
                case 26:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 4101, 26, -1, matBack, true);
                    break;
                case 27:
                    //back
                    h2d = Create2D(fW, fH, 0.37f * Main.fScreenCoef, fY, 0, 16389, 27, -1, matBack, true);
                    break;
            }
        } else if (iPage < 60) {
            float fX, fY, fW, fH, fDist, fWS;
            int iBtnFontSize = 35;

            fDist = 0.18f;
            fX = -0.33f * Main.fScreenCoef;
            fWS = 1f;

            // The fallback next id depends on the list: 20 for the chapter list (31–35) and 21 for
            // the episode list (43–47). The current, green button keeps this fallback, so the list
            // ends on a back button.
            int iNext = -1;
            if (iPage < 43) iNext = 20; else iNext = 21;
            CMaterial mtBtn = null;
            fY = 0.53f;
            fW = 0.34f;
            fH = 0.17f;

            // The cases that break out fall through to the shared tail, which sets
            // bReleaseMaterial and fWaveSpeed. Cases that use shared static materials return early
            // so that the tail never marks those materials for release.
            switch (iPage) {
                case 31:
                    //chapter 1
                    fY -= G.g_Profile.iChapter * fDist;
                    // Chapters below the profile's chapter get a blue button, a slower wave (0.2)
                    // and a link to the next chapter page. The current chapter gets a green button
                    // and keeps fWS = 1.
                    if (G.g_Profile.iChapter > 1) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.chapter1),
                                iBtnFontSize, 128);
                        iNext = 32;
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.chapter1), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 31, iNext, mtBtn, true);
                    break;
                case 32:
                    //chapter 2
                    fY -= (G.g_Profile.iChapter - 1) * fDist;
                    if (G.g_Profile.iChapter > 2) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.chapter2), iBtnFontSize, 128);
                        iNext = 33;
                        fWS = 0.2f;
                    } else mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.chapter2), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 32, iNext, mtBtn, true);
                    break;
                case 33:
                    //chapter 3
                    fY -= (G.g_Profile.iChapter - 2) * fDist;
                    if (G.g_Profile.iChapter > 3) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.chapter3),
                                iBtnFontSize, 128);
                        iNext = 34;
                        fWS = 0.2f;
                    } else mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.chapter3), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 33, iNext, mtBtn, true);
                    break;
                case 34:
                    //chapter 4
                    fY -= (G.g_Profile.iChapter - 3) * fDist;
                    if (G.g_Profile.iChapter > 4) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.chapter4),
                                iBtnFontSize, 128);
                        iNext = 35;
                        fWS = 0.2f;
                    } else mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.chapter4), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 34, iNext, mtBtn, true);
                    break;
                case 35:
                    //chapter 5
                    fY -= (G.g_Profile.iChapter - 4) * fDist;
                    // Chapter 5 is not tested against iChapter. It turns blue only when bit 0x40
                    // of iUserActions is set. iNext is never changed here, so the list ends at 20
                    // either way.
                    if ((G.g_Profile.iUserActions & 0x40) > 0) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.chapter5),
                                iBtnFontSize, 128);
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.chapter5), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 35, iNext, mtBtn, true);
                    break;
                // The episodes stack the same way, but they are counted from g_iMaxEpisodes.
                // Episode k sits at 0.53 - (g_iMaxEpisodes - (k - 1)) * 0.18.
                case 43:
                    //episode 1
                    fY -= g_iMaxEpisodes * fDist;
                    // An episode is blue either when the selected chapter is already past, or when
                    // later episodes exist in it. It links to the next episode page only when
                    // g_iMaxEpisodes allows one more.
                    if (g_iSelectedChapter < G.g_Profile.iChapter || g_iMaxEpisodes > 1) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.episode1), iBtnFontSize, 128);
                        if (g_iMaxEpisodes > 1) iNext = 44;
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.episode1), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 69, 43, iNext, mtBtn, true);
                    break;
                case 44:
                    //episode 2
                    fY -= (g_iMaxEpisodes - 1) * fDist;
                    if (g_iSelectedChapter < G.g_Profile.iChapter || g_iMaxEpisodes > 2) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.episode2), iBtnFontSize, 128);
                        if (g_iMaxEpisodes > 2) iNext = 45;
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.episode2), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 69, 44, iNext, mtBtn, true);
                    break;
                case 45:
                    //episode 3
                    fY -= (g_iMaxEpisodes - 2) * fDist;
                    if (g_iSelectedChapter < G.g_Profile.iChapter || g_iMaxEpisodes > 3) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.episode3), iBtnFontSize, 128);
                        if (g_iMaxEpisodes > 3) iNext = 46;
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.episode3), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 69, 45, iNext, mtBtn, true);
                    break;
                case 46:
                    //episode 4
                    fY -= (g_iMaxEpisodes - 3) * fDist;
                    if (g_iSelectedChapter < G.g_Profile.iChapter || g_iMaxEpisodes > 4) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.episode4), iBtnFontSize, 128);
                        if (g_iMaxEpisodes > 4) iNext = 47;
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.episode4), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 69, 46, iNext, mtBtn, true);
                    break;
                case 47:
                    //episode 5
                    fY -= (g_iMaxEpisodes - 4) * fDist;
                    // Episode 5 has no later episode to test, so only a finished chapter turns it
                    // blue.
                    if (g_iSelectedChapter < G.g_Profile.iChapter) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.episode5), iBtnFontSize, 128);
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.episode5), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 69, 47, iNext, mtBtn, true);
                    break;

                // Pages 50–53 form a vertical column that steps down by 0.18, from 0.3 to -0.24.
                // Each page links to the next one, and the column ends at 54.
                case 50:
                    //rate us
                    h2d = Create2D(fW, fH, 0, 0.3f, 0, 1029, 50, 51, matRateUs, true);
                    h2d.fWaveSpeed = 0.5f;
                    return;
                case 51:
                    //support
                    h2d = Create2D(fW, fH, 0, 0.12f, 0, 1029, 51, 52, matSupport, true);
                    h2d.fWaveSpeed = 0.5f;
                    return;
                case 52:
                    //contact us
                    h2d = Create2D(fW, fH, 0, -0.06f, 0, 1029, 52, 53, matContactUs, true);
                    h2d.fWaveSpeed = 0.5f;
                    return;
                case 53:
                    //credits
                    h2d = Create2D(fW, fH, 0, -0.24f, 0, 1029, 53, 54, matCredits, true);
                    h2d.fWaveSpeed = 0.5f;
                    return;

                //facebook, sound, music and sign-in buttons
                case 54:
                    fW = 0.13f;
                    fH = fW;
                    fX = -0.39f * Main.fScreenCoef;
                    fY = -0.26f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 1029, 54, 25, matFBLogo, true);
                    h2d.fWaveSpeed = 0.1f;

                    fW = 0.15f;
                    fH = 0.15f;
                    fY = -0.05f;
                    // The sound and music icons are chosen from the current CSP flags. Their state
                    // at creation time therefore decides which material is shown.
                    if (CSP.bPlaySound)
                        h2d = Create2D(fW, fH, fX, fY, -0.5f, 1029, 56, -1, matSoundOn, true);
                    else
                        h2d = Create2D(fW, fH, fX, fY, -0.5f, 1029, 56, -1, matSoundOff, true);
                    h2d.fWaveSpeed = 0.2f;

                    fW = 0.15f;
                    fH = 0.15f;
                    fY = 0.15f;
                    if (CSP.bPlayMusic)
                        h2d = Create2D(fW, fH, fX, fY, -0.5f, 1029, 57, -1, matMusicOn, true);
                    else
                        h2d = Create2D(fW, fH, fX, fY, -0.5f, 1029, 57, -1, matMusicOff, true);
                    h2d.fWaveSpeed = 0.2f;

                    CMaterial mSign;
                    // The sign button exists only when g_GPServices is present. A client that is
                    // still connecting already counts as signed in, and gets the sign-out
                    // material.
                    if (g_GPServices != null) {
                        if (g_GPServices.g_GoogleApiClient.isConnected() || g_GPServices.g_GoogleApiClient.isConnecting())
                            mSign = matGPSignOut;
                        else mSign = matGPSignIn;

                        // This element is kept in the static g_h2dGPSign, unlike the others, so
                        // that other code can reach it after creation.
                        g_h2dGPSign = Create2D(0.35f, 0.11f, -0.34f * Main.fScreenCoef, -0.41f, 1, 1029, 55, -1, mSign, true);
                        g_h2dGPSign.fWaveSpeed = 0f;
                    }

                    return;
                default:
                    return;
            }
            // Reached only by the chapter and episode cases. Their materials come from
            // CreateButton, and are marked for release with the element.
            h2d.bReleaseMaterial = true;
            h2d.fWaveSpeed = fWS;
        } else if (iPage < 80) {
            float fX, fY = 0, fW = 0.1f, fH = 0.12f;
            fX = 0.37f;
            switch (iPage) {
                case 61:
                    fY = 0.05f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 61, -1, matArrow, true);
                    break;
                case 62:
                    fY = 0.05f;
                    h2d = Create2D(-fW, fH, -fX, fY, 0, 133, 62, -1, matArrow, true);
                    break;
                case 63:
                    fY = 0.2f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 63, -1, matArrow, true);
                    break;
                case 64:
                    fY = 0.2f;
                    h2d = Create2D(-fW, fH, -fX, fY, 0, 133, 64, -1, matArrow, true);
                    break;
                case 65:
                    fY = -0.1f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 65, -1, matArrow, true);
                    break;
                case 66:
                    fY = -0.1f;
                    h2d = Create2D(-fW, fH, -fX, fY, 0, 133, 66, -1, matArrow, true);
                    break;
                case 67:
                    fY = 0.05f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 261, 67, -1, matArrow, true);
                    break;
                case 68:
                    fY = 0.05f;
                    h2d = Create2D(-fW, fH, -fX, fY, 0, 261, 68, -1, matArrow, true);
                    break;
                default:
                    return;
            }
            // Every arrow and use/buy element sets bDestroyNext to false after the switch. Cases
            // that return early skip this.
            h2d.bDestroyNext = false;
        } else if (iPage < 101) {
            float fX, fY = 0, fW = 0.22f, fH = 0.13f;

            fX = 0.56f;
            switch (iPage) {
                case 81:
                    fY = 0.05f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 81, -1, matUse, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 82:
                    fY = 0.2f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 82, -1, matUse, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 83:
                    fY = 0.2f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 83, -1, matBuy, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 84:
                    fY = -0.1f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 84, -1, matUse, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 85:
                    fY = -0.1f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 133, 85, -1, matBuy, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 86:
                    fY = 0.05f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 261, 86, -1, matUse, true);
                    h2d.fWaveSpeed = 1f;
                    break;

                // Each dialog triple is made of a panel with id 0, which links to a left button
                // and a right button. The right button then links to the left one. The 8205/8197
                // and 2061/2053 values are paired in the same way.
                case 87:
                    //add menu panel
                    h2d = Create2D(0.85f, 0.85f, 0f, 0f, 0, 8205, 0, 88, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 88:
                    //add buy button
                    h2d = Create2D(0.3f, 0.15f, 0.16f, -0.31f, -0.5f, 8197, 88, 89, matBuy, true);
                    h2d.fWaveSpeed = 1f;
                    return;
                case 89:
                    //add later button
                    h2d = Create2D(0.3f, 0.15f, -0.16f, -0.31f, -0.5f, 8197, 89, -1, matLater, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 90:
                    //add menu panel
                    h2d = Create2D(0.85f, 0.85f, 0f, 0f, 0, 2061, 0, 91, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 91:
                    //add rate us button
                    h2d = Create2D(0.3f, 0.15f, 0.16f, -0.26f, -0.5f, 2053, 91, 92, matRateUs, true);
                    h2d.fWaveSpeed = 1f;
                    return;
                case 92:
                    //add later button
                    h2d = Create2D(0.3f, 0.15f, -0.16f, -0.26f, -0.5f, 2053, 92, -1, matLater, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                // The discount material is built on demand rather than taken from a static field,
                // so it is marked for release.
                case 93:
                    CMaterial mtDiscount = DiscountBtnMaterial();
                    //add discount button
                    h2d = Create2D(0.3f, 0.15f, 0f, 0.42f, -0.5f, 21, 93, -1, mtDiscount, true);
                    h2d.fWaveSpeed = 0.3f;
                    h2d.bReleaseMaterial = true;
                    return;
                case 94:
                    //add menu panel
                    h2d = Create2D(0.85f, 0.85f, 0f, 0f, 0, 8205, 0, 95, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 95:
                    //add buy button
                    h2d = Create2D(0.3f, 0.15f, 0.16f, -0.31f, -0.5f, 8197, 95, 96, matBuy, true);
                    h2d.fWaveSpeed = 1f;
                    return;
                case 96:
                    //add later button
                    h2d = Create2D(0.3f, 0.15f, -0.16f, -0.31f, -0.5f, 8197, 96, -1, matLater, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 97:
                    //add menu panel
                    h2d = Create2D(0.85f, 0.85f, 0f, 0f, 0, 2061, 0, 98, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 98:
                    //add OK button
                    h2d = Create2D(0.3f, 0.15f, 0.16f, -0.26f, -0.5f, 2053, 98, 99, matOK, true);
                    h2d.fWaveSpeed = 0.7f;
                    return;
                case 99:
                    // The cancel label comes from the Android framework string. The button
                    // material is created here, so it is released with the element.
                    CMaterial mtCancel = CreateButton(
                            bmpButtonOrange128,
                            ISGlobal.context.getString(android.R.string.cancel), 45, 128);
                    //add cancel button
                    h2d = Create2D(0.3f, 0.15f, -0.16f, -0.26f, -0.5f, 2053, 99, -1, mtCancel, true);
                    h2d.fWaveSpeed = 0.3f;
                    h2d.bReleaseMaterial = true;
                    return;
                case 100:
                    //add watch video
                    h2d = Create2D(0.3f, 0.15f, -0.38f * Main.fScreenCoef, 0.42f, -0.5f, 21, 100, -1, matVideo, true);
                    h2d.fWaveSpeed = 0.8f;
                    return;
                default:
                    return;
            }
            h2d.bDestroyNext = false;
        } else if (iPage < 120) {
            float fX, fY, fW, fH;
            fX = 0.1f * Main.fScreenCoef;
            switch (iPage) {
                case 101:
                    fW = 0.75f;
                    fH = 0.36f;
                    fY = 0.27f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 0, -1, matLogo, true);
                    h2d.fWaveSpeed = 0.1f;

                    // && binds tighter than ||, so the multiplayer button needs chapter 3 or
                    // later, or chapter 2 with episode 2 or later.
                    if (g_GPServices != null && (G.g_Profile.iChapter > 2 || G.g_Profile.iChapter > 1 && G.g_Profile.iEpisode > 1)) {
                        fW = 0.43f;
                        fH = 0.13f;
                        fY = -0.05f;
                        h2d = Create2D(fW, fH, fX, fY, 0, 37, 101, -1, matMultiplayer, true);
                        h2d.fWaveSpeed = 0.25f;
                    }

                    // The store button appears once the profile has passed chapter 1.
                    if (G.g_Profile.iChapter > 1) {
                        fW = 0.17f;
                        fH = fW;
                        fY = -0.28f;
                        h2d = Create2D(fW, fH, fX, fY, 0, 37, 102, -1, matStore, true);
                        h2d.fWaveSpeed = 0.3f;
                    }
                    break;
                // Pages 102–104 repeat the panel, OK and later layout, with the buttons at y =
                // -0.3.
                case 102:
                    //add menu panel
                    h2d = Create2D(0.85f, 0.85f, 0f, 0f, 0, 2061, 0, 103, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    return;
                case 103:
                    //add OK button
                    h2d = Create2D(0.3f, 0.15f, 0.16f, -0.3f, -0.5f, 2053, 103, 104, matOK, true);
                    h2d.fWaveSpeed = 0.7f;
                    return;
                case 104:
                    //add later button
                    h2d = Create2D(0.3f, 0.15f, -0.16f, -0.3f, -0.5f, 2053, 104, -1, matLater, true);
                    h2d.fWaveSpeed = 0.2f;
                    return;
            }
        } else if (iPage < 300) {//game menu
            float fY = -0.28f, fW = 0.3f, fH = 0.15f;
            // Every id in this band first sets the pause-menu state. The cases below that switch
            // back to gameplay must run after this line, or they would be overwritten.
            Main.PS = Main.EProgramState.PS_PAUSE_MENU;
            switch (iPage) {
                case 201:
                    fW = 0.75f;
                    fH = 0.75f;
                    h2d = Create2D(fW, fH, 0, 0, 0, 14, 0, 202, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    break;
                case 202:
                    //button OK
                    h2d = Create2D(fW, fH, 0, fY, -0.5f, 6, 202, -1, matOK, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 203:
                    fW = 0.75f;
                    fH = 0.75f;
                    int iNext = 204;
                    // While MPState > 0, the panel links to page 209 and skips the restart page
                    // 204, so only quit is offered.
                    if (CMPGP.MPState > 0) iNext = 209;
                    h2d = Create2D(fW, fH, 0, 0, 0, 14, 0, iNext, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    break;
                case 204:
                    //restart button
                    fW = 0.3f;
                    fH = 0.15f;
                    h2d = Create2D(fW, fH, -0.16f, fY, -0.5f, 6, 204, 205, matRestart, true);
                    h2d.fWaveSpeed = 0.6f;
                    break;
                case 205:
                    //quit button
                    fW = 0.3f;
                    fH = 0.15f;
                    h2d = Create2D(fW, fH, 0.16f, fY, -0.5f, 6, 205, -1, matQuit, true);
                    h2d.fWaveSpeed = 0.6f;
                    break;
                case 206:
                    h2d = Create2D(0.8f, 0.8f, 0, 0, 0, 14, 0, 207, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    break;
                case 207:
                    //continue button
                    fW = 0.3f;
                    fH = 0.15f;
                    h2d = Create2D(fW, fH, 0, 0, -0.5f, 6, 207, 208, matResume, true);
                    h2d.fWaveSpeed = 1f;

                    // Pages 220 and 221 sit on either side of the resume button, at x = ±0.3.
                    if (CSP.bPlaySound)
                        h2d = Create2D(0.13f, 0.13f, 0.3f, 0.05f, -0.5f, 6, 220, -1, matSoundOn, true);
                    else
                        h2d = Create2D(0.13f, 0.13f, 0.3f, 0.05f, -0.5f, 6, 220, -1, matSoundOff, true);
                    h2d.fWaveSpeed = 0.2f;


                    if (CSP.bPlayMusic)
                        h2d = Create2D(0.13f, 0.13f, -0.3f, 0.05f, -0.5f, 6, 221, -1, matMusicOn, true);
                    else
                        h2d = Create2D(0.13f, 0.13f, -0.3f, 0.05f, -0.5f, 6, 221, -1, matMusicOff, true);
                    h2d.fWaveSpeed = 0.2f;


                    break;
                case 208:
                    //restart button
                    fW = 0.3f;
                    fH = 0.15f;
                    // Pages 208 and 209 reuse the ids 204 and 205 from the side-by-side layout.
                    // Only the position and the next id differ.
                    h2d = Create2D(fW, fH, 0, -0.15f, -0.5f, 6, 204, 209, matRestart, true);
                    h2d.fWaveSpeed = 0.6f;
                    break;
                case 209:
                    //quit button
                    fW = 0.3f;
                    fH = 0.15f;
                    h2d = Create2D(fW, fH, 0, -0.3f, -0.5f, 6, 205, -1, matQuit, true);
                    h2d.fWaveSpeed = 0.6f;
                    break;
                case 210:
                    // In multiplayer, this panel leaves the state at gameplay instead of pausing.
                    if (CMPGP.MPState > 0)
                        Main.PS = Main.EProgramState.PS_GAMEPLAY;
                    h2d = Create2D(0.85f, 0.85f, 0, 0, 0, 14, 0, 211, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    break;
                case 211:
                    if (CMPGP.MPState > 0)
                        Main.PS = Main.EProgramState.PS_GAMEPLAY;
                    //button OK
                    fW = 0.3f;
                    fH = 0.15f;
                    // Page 211 creates its OK button with id 207, the same id as the resume
                    // button.
                    h2d = Create2D(fW, fH, 0, fY - 0.05f, -0.5f, 6, 207, -1, matOK, true);
                    h2d.fWaveSpeed = 0.8f;
                    break;

                case 213:
                    // Pages 213–215 always keep the gameplay state, whatever MPState is.
                    Main.PS = Main.EProgramState.PS_GAMEPLAY;
                    h2d = Create2D(0.8f, 0.8f, 0, 0, 0, 14, 0, 214, matMenu, true);
                    h2d.fWaveSpeed = 0.3f;
                    break;
                case 214:
                    Main.PS = Main.EProgramState.PS_GAMEPLAY;
                    //continue button
                    fW = 0.3f;
                    fH = 0.15f;
                    h2d = Create2D(fW, fH, 0, -0.15f, -0.5f, 6, 207, 215, matResume, true);
                    h2d.fWaveSpeed = 1f;
                    break;
                case 215:
                    Main.PS = Main.EProgramState.PS_GAMEPLAY;
                    //quit button
                    fW = 0.3f;
                    fH = 0.15f;
                    h2d = Create2D(fW, fH, 0, -0.3f, -0.5f, 6, 215, -1, matQuit, true);
                    h2d.fWaveSpeed = 0.6f;
                    break;

            }

        } else {
            SHold2DDraw h2dProf;
            // The x offsets are scaled by fBase here instead of Main.fScreenCoef. For example,
            // -0.35 * 1.75 = -0.6125 for the gem column, and 0.27 * 1.75 = 0.4725 for the gold
            // column.
            float fBase = 1.75f;
            switch (iPage) {
                // Each purchase tile creates its own material from a raw texture resource. It is
                // therefore released with the element at the end.
                case 301:
                    h2dProf = Create2D(0.24f, 0.11f, -0.35f * fBase, 0.37f, 0, 4101, 301, 303,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gem1, "tex_pur_gem1"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.1f;
                    h2dProf = Create2D(0.24f, 0.24f, -0.35f * fBase, 0.14f, 0, 4101, 302, -1,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gem2, "tex_pur_gem2"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.2f;
                    break;
                case 303:
                    h2dProf = Create2D(0.22f, 0.18f, -0.35f * fBase, -0.12f, 0, 4101, 303, 305,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gem3, "tex_pur_gem3"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.3f;
                    h2dProf = Create2D(0.28f, 0.15f, -0.35f * fBase, -0.34f, 0, 4101, 304, -1,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gem4, "tex_pur_gem4"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.35f;
                    break;
                case 305:
                    h2dProf = Create2D(0.18f, 0.11f, 0.27f * fBase, 0.37f, 0, 4101, 305, 306,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gold1, "tex_pur_gold1"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.15f;
                    break;
                case 306:
                    h2dProf = Create2D(0.18f, 0.24f, 0.27f * fBase, 0.14f, 0, 4101, 306, 307,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gold2, "tex_pur_gold2"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.24f;
                    break;
                case 307:
                    h2dProf = Create2D(0.24f, 0.22f, 0.27f * fBase, -0.13f, 0, 4101, 307, 26,
                            G.CreateMaterial2D(
                                    CDataManager.CreateTextureFromResource(R.raw.tex_pur_gold3, "tex_pur_gold3"),
                                    true), true);
                    h2dProf.fWaveSpeed = 0.28f;
                    break;
                default:
                    return;
            }
            // Only the last element created in a case is released this way. In cases 301 and 303,
            // the first element's bReleaseMaterial is left unchanged.
            h2dProf.bReleaseMaterial = true;
        }
    }


}
