package com.seldedor.android.colony;
import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;

import java.util.ArrayList;

public class UI {
    public static int g_iCharUIMode;
    public static int g_iCharUIMsg;
    public static float g_fCharUIUp = 2.75f;
    public static ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem>();
    /**
     * A one-element output buffer reused by every intersection test to avoid an allocation per
     * touch. Being static, it must not be used from two threads at once. The distance written into
     * it is never read here.
     */
    private static float[] m_fTmpDist = new float[1];
    /**
     * The type doubles as the item's capability id and as the tag passed to AddUIItem.
     */
    public static SHoldUIItem AddUpgradeUI(final int iType, final float fY, final int iPrice, final boolean bGem, final boolean bEnable, final String header, final float fCur, final float fNext)
    {
        final SHoldUIItem hc = new SHoldUIItem();
        hc.iCap = iType;
        hc.UpgradeUITexture(header, fCur, fNext, iPrice, bGem, bEnable);
        AddUIItem(hc, fY, iType);
        return hc;
    }
    /**
     * Info rows are added with tag 0.
     */
    public static SHoldUIItem AddInfoUI(final float fY, final String header, final String help, final float fValue, final int iValue, final boolean bUseFloat)
    {
        final SHoldUIItem hc = new SHoldUIItem();
        hc.InfoUITexture(header, help, fValue, iValue, bUseFloat);
        AddUIItem(hc, fY, 0);
        return hc;
    }
    public static SHoldUIItem AddCharInfoUI(final int iCap, final float fY, final String header, final String level, final float fValue, final int iValue, final boolean bUseFloat, final int iAdd, final int iLevel)
    {
        final SHoldUIItem hc = new SHoldUIItem();
        hc.iCap = iCap;
        hc.CharInfoUITexture(header, level, fValue, iValue, bUseFloat, iAdd, iLevel);
        AddUIItem(hc, fY, iCap);
        return hc;
    }
    public static void CreateCharsUI(final SHoldChar pHC, final int iMode)
    {
        // GetNextUpgrade writes the gold price for the next level into element 0 and returns the
        // next value. Each AddUpgradeUI call reads the price left by the call just before it.
        final int[] iGold = new int[1];
        // Rows stack downward from g_fCharUIUp, each placed fDist below the last. The first row
        // sits at 2.75, the second at 1.1, the third at -0.55.
        float fY = g_fCharUIUp;
        final float fDist = 1.65f;
        g_iCharUIMode = iMode;
        switch (g_iCharUIMode)
        {
            case 1:
                g_iCharUIMsg = 1;
                UpdateReproButton(1, 10, 50);
                AddCapUI(8, fY, 1, 10, 50, ISGlobal.context.getString(R.string.cap_warrior), ISGlobal.context.getString(R.string.hlp_warrior));
                fY -= fDist;
                AddCapUI(64, fY, 1, 7, 40, ISGlobal.context.getString(R.string.cap_defender), ISGlobal.context.getString(R.string.hlp_defender));
                fY -= fDist;
                // Capabilities the character already has (bit set) are offered with the cheap
                // arguments. A missing one is offered with the costly arguments (8, 500 here
                // instead of 1, 5).
                if ((pHC.control.iCaps & 0x100) > 0){AddCapUI(256, fY, 1, 5, 10, ISGlobal.context.getString(R.string.cap_longrange), ISGlobal.context.getString(R.string.hlp_longrange));}
                else{AddCapUI(256, fY, 8, 500, 10, ISGlobal.context.getString(R.string.cap_longrange), ISGlobal.context.getString(R.string.hlp_longrange));}
                fY -= fDist;
                if ((pHC.control.iCaps & 0x80) > 0){AddCapUI(128, fY, 1, 5, 10, ISGlobal.context.getString(R.string.cap_healintime), ISGlobal.context.getString(R.string.hlp_healintime));}
                else{AddCapUI(128, fY, 8, 400, 10, ISGlobal.context.getString(R.string.cap_healintime), ISGlobal.context.getString(R.string.hlp_healintime));}
                fY -= fDist;
                if ((pHC.control.iCaps & 0x200) > 0){AddCapUI(512, fY, 1, 10, 150, ISGlobal.context.getString(R.string.cap_gold), ISGlobal.context.getString(R.string.hlp_gold));}
                else{AddCapUI(512, fY, 8, 3000, 150, ISGlobal.context.getString(R.string.cap_gold), ISGlobal.context.getString(R.string.hlp_gold));}
                fY -= fDist;
                // Runs after every capability row exists, so all of them are in UIItems when
                // matched.
                ApplyCapsMatch(0);
                break;
            case 2:
                g_iCharUIMsg = 10;
                if ((pHC.control.iCaps & 2) > 0)
                {
                    if (pHC.control.queenProp.iNumCapsLevel < 4)
                    {
                        float fCur = pHC.control.queenProp.iNumCaps;
                        final float fNext = CCharController.GetNextUpgrade(31, fCur, pHC.control.queenProp.iNumCapsLevel, iGold);
                        AddUpgradeUI(31, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.num_caps), fCur, fNext);
                    }
                    else{AddUpgradeUI(31, fY, 0, true, false, ISGlobal.context.getString(R.string.num_caps), 0.0f, 0.0f);}
                    fY -= fDist;
                    if (pHC.control.queenProp.iReproTimeLevel < 7)
                    {
                        float fCur = pHC.control.queenProp.fReproTime;
                        final float fNext = CCharController.GetNextUpgrade(34, fCur, pHC.control.queenProp.iReproTimeLevel, iGold);
                        AddUpgradeUI(34, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.repro_time), fCur, fNext);
                    }
                    else{AddUpgradeUI(34, fY, 0, true, false, ISGlobal.context.getString(R.string.repro_time), 0.0f, 0.0f);}
                    fY -= fDist;
                    float fCur = pHC.control.queenProp.fMaxEnergy;
                    float fNext = CCharController.GetNextUpgrade(32, fCur, pHC.control.queenProp.iMaxEnergyLevel, iGold);
                    AddUpgradeUI(32, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.max_energy), fCur, fNext);
                    fY -= fDist;
                    if (pHC.control.queenProp.iEngProRateLevel < 9)
                    {
                        fCur = pHC.control.queenProp.fEngProRate;
                        fNext = CCharController.GetNextUpgrade(33, fCur, pHC.control.queenProp.iEngProRateLevel, iGold);
                        AddUpgradeUI(33, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.epr), fCur, fNext);
                    }
                    else{AddUpgradeUI(33, fY, 0, true, false, ISGlobal.context.getString(R.string.epr), 0.0f, 0.0f);}
                    fY -= fDist;
                    // This ceiling tests iNumCapsLevel, not iChildrenBasePowerLevel, while the
                    // current value and level passed come from iChildrenBasePowerLevel.
                    if (pHC.control.queenProp.iNumCapsLevel < 6)
                    {
                        fCur = pHC.control.queenProp.iChildrenBasePowerLevel;
                        fNext = CCharController.GetNextUpgrade(35, fCur, pHC.control.queenProp.iChildrenBasePowerLevel, iGold);
                        AddUpgradeUI(35, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.children_basepower), fCur, fNext);
                    }
                    else{AddUpgradeUI(35, fY, 0, true, false, ISGlobal.context.getString(R.string.children_basepower), 0.0f, 0.0f);}
                }
                else
                {
                    if ((pHC.control.iCaps & 0x200) > 0)
                    {
                        final float fCur = pHC.control.prop.fGoldTime;
                        // Only the price is taken from this call. The displayed values are the
                        // gold level times 4. For example, level 2 shows 8 now and 12 next.
                        CCharController.GetNextUpgrade(7, fCur, pHC.control.prop.iGoldLevel, iGold);
                        AddUpgradeUI(7, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.goldcap), pHC.control.prop.iGoldLevel * 4, (pHC.control.prop.iGoldLevel + 1) * 4);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 8) > 0 || (pHC.control.iCaps & 0x40) > 0)
                    {
                        final float fCur = pHC.control.prop.fPower;
                        final float fNext = CCharController.GetNextUpgrade(1, fCur, pHC.control.prop.iPowerLevel, iGold);
                        AddUpgradeUI(1, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.power), fCur, fNext);
                        fY -= fDist;
                    }
                    // A max mana above 1 counts as having mana. It adds two rows, max mana and
                    // regeneration, which share one level of indentation in the layout.
                    if (pHC.control.prop.fMaxMana > 1.0f)
                    {
                        float fCur = pHC.control.prop.fMaxMana;
                        float fNext = CCharController.GetNextUpgrade(6, fCur, pHC.control.prop.iMaxManaLevel, iGold);
                        AddUpgradeUI(6, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.maxmana), fCur, fNext);
                        fY -= fDist;
                        fCur = pHC.control.prop.fMRPS;
                        fNext = CCharController.GetNextUpgrade(8, fCur, pHC.control.prop.iMRPSLevel, iGold);
                        AddUpgradeUI(8, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.mrps), fCur, fNext);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 0x80) > 0)
                    {
                        final float fCur = pHC.control.prop.fHPS;
                        final float fNext = CCharController.GetNextUpgrade(4, fCur, pHC.control.prop.iHPSLevel, iGold);
                        AddUpgradeUI(4, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.hps), fCur, fNext);
                        fY -= fDist;
                    }
                    // A range of 0.5 or less counts as melee, so no range row appears. A range at
                    // level 4 or higher gets no row at all, unlike the queen stats, which show a
                    // disabled row.
                    if (pHC.control.prop.fRange > 0.5f)
                    {
                        if (pHC.control.prop.iRangeLevel < 4)
                        {
                            final float fCur = pHC.control.prop.fRange;
                            final float fNext = CCharController.GetNextUpgrade(5, fCur, pHC.control.prop.iRangeLevel, iGold);
                            AddUpgradeUI(5, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.attackrange), fCur, fNext);
                            fY -= fDist;
                        }
                    }
                }
                break;
            case 4:
                if ((pHC.control.iCaps & 2) > 0)
                {
                    g_iCharUIMsg = 21;
                    AddInfoUI(fY, ISGlobal.context.getString(R.string.num_caps), ISGlobal.context.getString(R.string.num_caps_help), 0.0f, pHC.control.queenProp.iNumCaps, false);
                    fY -= fDist;
                    AddInfoUI(fY, ISGlobal.context.getString(R.string.repro_time), ISGlobal.context.getString(R.string.repro_time_help), 0.0f, (int)pHC.control.queenProp.fReproTime, false);
                    fY -= fDist;
                    AddInfoUI(fY, ISGlobal.context.getString(R.string.max_energy), ISGlobal.context.getString(R.string.max_energy_help), 0.0f, (int)pHC.control.queenProp.fMaxEnergy, false);
                    fY -= fDist;
                    AddInfoUI(fY, ISGlobal.context.getString(R.string.epr), ISGlobal.context.getString(R.string.epr_help), 0.0f, (int)pHC.control.queenProp.fEngProRate, false);
                    fY -= fDist;
                    // Child base power is rebuilt from 1.0 by applying the power upgrade once per
                    // level above 1. Level 1 shows 1.0, and level 3 applies two steps.
                    float fCur = 1.0f;
                    if (pHC.control.queenProp.iChildrenBasePowerLevel > 1)
                    {
                        for (int i = 1; i < pHC.control.queenProp.iChildrenBasePowerLevel; i++)
                        {
                            fCur = CCharController.GetNextUpgrade(1, fCur, i, iGold);
                        }
                    }
                    AddInfoUI(fY, ISGlobal.context.getString(R.string.children_basepower), null, fCur, 0, true);
                }
                else
                {
                    String sL;
                    // Heroes (bit 1) get no "level" caption on their stat rows. Other characters
                    // do.
                    if ((pHC.control.iCaps & 1) > 0)
                    {
                        sL = null;
                    }
                    else
                    {
                        sL = ISGlobal.context.getString(R.string.level);
                    }
                    g_iCharUIMsg = 20;
                    if ((pHC.control.iCaps & 1) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        int iPrice = 0;
                        // The experience needed for the current power level is also the level-up
                        // target. A price is computed only for the user's own hero when MPState is
                        // 0. Otherwise the price stays 0, and the row is added with 0 instead of
                        // 1.
                        float fExp = SHeroProp.ExpForLevel(G.g_pSelectedChar.control.prop.iPowerLevel);
                        if ((G.g_pSelectedChar.control.iClan == G.g_iUserClan) && (CMPGP.MPState == 0))iPrice = SHeroProp.PriceForNextLevel(fExp - G.g_pSelectedChar.control.heroProp.fExperience, G.g_pSelectedChar.control.prop.iPowerLevel);
                        hc.HeroLevelTexture(ISGlobal.context.getString(R.string.hero_level), ISGlobal.context.getString(R.string.hero_exp), G.g_pSelectedChar.control.prop.iPowerLevel, (int)G.g_pSelectedChar.control.heroProp.fExperience, (int)fExp, iPrice);
                        if ((G.g_pSelectedChar.control.iClan == G.g_iUserClan) && (CMPGP.MPState == 0))AddUIItem(hc, fY, 1);
                        else {AddUIItem(hc, fY, 0);}
                        fY -= fDist;
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.num_followers), null, 0.0f, pHC.control.heroProp.GetNumFollowersPos(), false, 0, 0);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 0x200) > 0)
                    {
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.goldcap), sL, 0.0f, pHC.control.prop.iGoldLevel * 4, false, 0, pHC.control.prop.iGoldLevel);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 0x400) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        // Fixed mana costs for the spell rows are written directly here: 30 for
                        // heal, and 100 each for boost and freeze.
                        hc.CharInfoUITexture(ISGlobal.context.getString(R.string.hlp_heal1), ISGlobal.context.getString(R.string.hlp_heal2), String.valueOf(30) + " " + ISGlobal.context.getString(R.string.mana));
                        AddUIItem(hc, fY, 0);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 0x800) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        hc.CharInfoUITexture(ISGlobal.context.getString(R.string.hlp_boost1), ISGlobal.context.getString(R.string.hlp_boost2), String.valueOf(100) + " " + ISGlobal.context.getString(R.string.mana));
                        AddUIItem(hc, fY, 0);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 0x1000) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        hc.CharInfoUITexture(ISGlobal.context.getString(R.string.hlp_freeze1), ISGlobal.context.getString(R.string.hlp_freeze2), String.valueOf(100) + " " + ISGlobal.context.getString(R.string.mana));
                        AddUIItem(hc, fY, 0);
                        fY -= fDist;
                    }
                    if (((pHC.control.iCaps & 8) > 0) || (pHC.control.iCaps & 0x40) > 0  || (pHC.control.iCaps & 1) > 0)
                    {
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.power), sL, pHC.control.prop.fPower, 0, true, 0, pHC.control.prop.iPowerLevel);
                        fY -= fDist;
                    }
                    if (pHC.control.prop.fMaxMana > 1.0f)
                    {
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.maxmana), sL, 0.0f, (int)pHC.control.prop.fMaxMana, false, 0, pHC.control.prop.iMaxManaLevel);
                        fY -= fDist;
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.mrps), sL, pHC.control.prop.fMRPS, 0, true, 0, pHC.control.prop.iMRPSLevel);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & 0x80) > 0  || (pHC.control.iCaps & 1) > 0)
                    {
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.hps), sL, pHC.control.prop.fHPS, 0, true, 0, pHC.control.prop.iHPSLevel);
                        fY -= fDist;
                    }
                    if (pHC.control.prop.fRange > 0.5f){AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.attackrange), sL, pHC.control.prop.fRange, 0, true, 0, pHC.control.prop.iRangeLevel);fY -= fDist;}
                }
                break;
            case 8:
                g_iCharUIMsg = 30;
                // The ability panel is built only for characters without bit 0x100. Otherwise no
                // rows are added, so the compact panel is chosen.
                if ((pHC.control.iCaps & 0x100) == 0)
                {
                    int iStatus;
                    String sUpgrade;
                    SHoldUIItem ha = new SHoldUIItem();
                    ha.iFontSize = 20;
                    String sSec = ISGlobal.context.getString(R.string.second);
                    String sInvuln = String.valueOf(((int)SHeroProp.InvulnerabilityTime(pHC.control.heroProp.iInvulnerabilityLevel))) + " " + sSec;
                    String sPrice = String.valueOf(150) + " " + ISGlobal.context.getString(R.string.mana);
                    // An ability can be upgraded while the number of abilities is below the power
                    // level. Header and help then carry the current and next invulnerability
                    // times.
                    if (pHC.control.heroProp.GetNumAbilities() < pHC.control.prop.iPowerLevel)
                    {
                        iStatus = 1;
                        ha.m_Header = String.valueOf(((int)SHeroProp.InvulnerabilityTime(pHC.control.heroProp.iInvulnerabilityLevel))) + " " + sSec;
                        ha.m_Help = String.valueOf(((int)SHeroProp.InvulnerabilityTime(pHC.control.heroProp.iInvulnerabilityLevel + 1))) + " " + sSec;
                        sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_upgrade);
                    }
                    else
                    {
                        iStatus = 0;
                        sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_noupgrade) + " " + String.valueOf(pHC.control.prop.iPowerLevel + 1);
                    }
                    ha.AbilityTexture(iStatus, ISGlobal.context.getString(R.string.hlp_invulnerability), null, sInvuln, sUpgrade, sPrice, pHC.control.heroProp.iInvulnerabilityLevel);
                    AddUIItem(ha, fY, 1);
                    fY -= fDist;
                    // The armour-boost row shows no price, unlike invulnerability at 150 mana.
                    sPrice = null;
                    SHoldUIItem ha1 = new SHoldUIItem();
                    ha1.iFontSize = 20;
                    String sCur;
                    if ((pHC.control.heroProp.iAbilities & 2) > 0)
                    {
                        sCur = "+" + String.valueOf((int)pHC.control.heroProp.fArmorBoostVal);
                        if (pHC.control.heroProp.GetNumAbilities() < pHC.control.prop.iPowerLevel)
                        {
                            iStatus = 1;
                            ha1.m_Header = "+" + String.valueOf((int)SHeroProp.ArmorBoostVal(pHC.control.heroProp.iBoostArmorLevel));
                            ha1.m_Help = "+" + String.valueOf((int)SHeroProp.ArmorBoostVal(pHC.control.heroProp.iBoostArmorLevel + 1));
                            sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_upgrade);
                        }
                        else
                        {
                            iStatus = 0;
                            sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_noupgrade) + " " + String.valueOf(pHC.control.prop.iPowerLevel + 1);
                        }
                    }
                    else
                    {
                        sCur = null;
                        // Unlocking armour boost also needs power level 3 or more. Otherwise the
                        // shown requirement is the next power level, but never less than 3: for
                        // example, level 1 shows 3 and level 4 shows 5.
                        if (pHC.control.heroProp.GetNumAbilities() < pHC.control.prop.iPowerLevel && pHC.control.prop.iPowerLevel >= 3)
                        {
                            sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_unlock);
                            iStatus = 2;
                        }
                        else
                        {
                            int iLevel = pHC.control.prop.iPowerLevel + 1;
                            // Clamps the advertised unlock level to the minimum of 3 checked
                            // above.
                            if (iLevel < 3)iLevel = 3;
                            sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_nounlock) + " " + String.valueOf(iLevel);
                            iStatus = 3;
                        }
                    }
                    ha1.AbilityTexture(iStatus, ISGlobal.context.getString(R.string.hlp_armorboost1), ISGlobal.context.getString(R.string.hlp_armorboost2), sCur, sUpgrade, sPrice, pHC.control.heroProp.iBoostArmorLevel);
                    AddUIItem(ha1, fY, 2);
                    fY -= fDist;
                }
                break;
        }
        // Fewer than three rows switches to the compact panel via UpdateCharsUI2 and leaves the
        // camera where it is. Otherwise the camera is sent to the character, raised by a third of
        // the camera distance. TouchPosCollidesUIChar uses the same size test to choose between
        // charUI3 and charUI, so the two thresholds must stay equal.
        if (UIItems.size() < 3)UpdateCharsUI2(pHC);
        else{UpdateCharsUI(pHC);G.g_bMoveCamera = true;G.vTargetCameraPos.SetTo(pHC.control.vPosition);G.vTargetCameraPos.Y += G.g_fCameraDist * 0.33f;}
    }
    /**
     * Each item is released before the list is cleared, so no released item stays reachable.
     * Calling this on an empty list does nothing.
     */
    public static void DestroyCharsUI()
    {
        final int iNum = UIItems.size();
        for (int i = 0; i < iNum; i++)UIItems.get(i).Release();
        UIItems.clear();
    }
    public static boolean TouchPosCollidesUIChar(final float fX, final float fY)
    {
        boolean bColUIChar = false;
        final float[] fDist = m_fTmpDist;
        final CVector3 vRayPos = new CVector3();
        final CVector3 vRayDir = new CVector3();
        CMath.RayFromScreen(G.g_fWidth, G.g_fHeight, fX, fY, G.camera.GetProjectionMatrix(), G.camera.GetViewMatrix(), vRayPos, vRayDir);
        // This reads G.g_pSelectedChar rather than a passed character, so a character must be
        // selected before any touch test.
        if (G.g_pSelectedChar.control.iUpgrade > 0)
        {
            bColUIChar = G.charUI2.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
        }
        else
        {
            // Must match the row-count threshold in CreateCharsUI, or touches would be tested
            // against a panel that is not shown.
            if (UIItems.size() < 3)
            {
                bColUIChar = G.charUI3.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
            }
            else{bColUIChar = G.charUI.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);}
        }
        return bColUIChar;
    }
    public static boolean TouchPosCollidesUIChar(final CVector3 vRayPos, final CVector3 vRayDir)
    {
        boolean bColUIChar = false;
        final float[] fDist = m_fTmpDist;
        // Unlike the screen-coordinate overload, this one also requires the selected character to
        // belong to the user's clan before testing charUI2. For a foreign character with a pending
        // upgrade, it falls through to the size-based choice.
        if (G.g_pSelectedChar.control.iUpgrade > 0 && G.g_pSelectedChar.control.iClan == G.g_iUserClan)bColUIChar = G.charUI2.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
        else
        {
            if (UIItems.size() < 3)bColUIChar = G.charUI3.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
            else bColUIChar = G.charUI.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
        }
        return bColUIChar;
    }
}
