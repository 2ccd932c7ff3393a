package com.seldedor.android.colony;
import android.graphics.Paint;
import android.opengl.GLES20;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI
{
    public enum EMessageType {
        MSG_NOT_ENOUGH_GOLD, //0
        MSG_QUEEN_UNDERATTACK,
        MSG_QUEEN_CAPTURED,      
        MSG_OPPOQUEEN_CAPTURED,      
        MSG_KEY_ISBEING_INFECTED,        //4
        MSG_KEY_INFECTED,
        MSG_WE_INFECTED_AKEY,
        MSG_ERROR
    }
    
    public static float     g_fInfoAlpha = 0.0f;
    public static boolean   g_bInfoLive = false;
    public static int       g_iCurPage;
    public static int       g_iLastAction;
    public static int       g_iCharUIMode;
    public static SHold2DDraw g_h2dGPSign = null;
    public static SHold2DDraw g_h2DInfo;
    public static CMaterial matGPSignIn, matGPSignOut;
    public static CGPServices g_GPServices = null;
    public static SMessage[] g_Messages = new SMessage[3];
    public static int        g_iNumMessages = 0;
    
    public static CBitmap bmpBGUIItem;
    public static CBitmap bmpMsgs;
    public static SHold2DDraw[] h2dMsgs;
    public static CMaterial[] matMsgs;
    public static CTexture[] texMsgs;
    
    public static ArrayList<SHold2DDraw> g_2Ds = new ArrayList<SHold2DDraw>();
    
    public static ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem>();
    
    private static void ControlCamera(){
        // The camera moves toward the target distance at 5 units/s and is clamped so it never
        // overshoots.
        if(m_fCurCamDist < m_fCamDist){
            m_fCurCamDist += ISGlobal.fdTime * 5.f;
            if(m_fCurCamDist > m_fCamDist)
                m_fCurCamDist = m_fCamDist;
        }else{
            m_fCurCamDist -= ISGlobal.fdTime * 5.f;
            if(m_fCurCamDist < m_fCamDist)
                m_fCurCamDist = m_fCamDist;
        }
        G.camera.SetCamera(G.vLookatPos, 0, -0.3f, m_fCurCamDist);
        G.camera.SetCameraToDevice();
    }
    
    public static void Render2Ds(){
        int iNum = g_2Ds.size();
        for(int i = 0; i < iNum; ++i){
            SHold2DDraw pH2D = g_2Ds.get(i);
            if(pH2D.bVisible){ 
                pH2D.p2DDraw.pMaterial = pH2D.pMaterial;
                pH2D.p2DDraw.pmWorld = pH2D.mWorld;
                pH2D.p2DDraw.DrawMe();
            }
        }
        DrawMessages();
    }
    
    /**
     * Flags every button so that ControlButtons' removal of the trigger also closes the rest of
     * the page.
     */
    private static void SetPageToDead(){
        int iNum = g_2Ds.size();
        SHold2DDraw pH2D;
        for(int i = 0; i < iNum; ++i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & 4) > 0)
                pH2D.bDestroyNext = true;
        }        
    }
    
    private static float m_fUpdateTexTime = 0.f;
    private static float m_fCamDist = 11.f;
    private static float m_fCurCamDist = 11.f;
    private static int  m_iCurSkin = 0;
    private static int  m_iCurQSkin = 0;
    private static int  m_iCurCrown = 0;
    private static int  m_iCurArmor = 0;
    
    private static void OnQSkinChanged(){
        if(m_iCurQSkin == G.g_Profile.iQSkin){
            //hide this button
            SHold2DDraw pHUse2D = Get2D(86);
            if(pHUse2D != null)
                pHUse2D.SetDead();
        }else{
            //show this button
            SHold2DDraw pHUse2D = Get2D(86);
            if(pHUse2D == null)
                CreateUI(86);
            else{
                if(!pHUse2D.bLive){
                    pHUse2D.SetLive(0.22f, 0.13f);
                }
            }
        }
    }
    
    private static void OnSkinChanged(){
        if(m_iCurSkin == G.g_Profile.iHSkin){
            //hide this button
            SHold2DDraw pHUse2D = Get2D(81);
            if(pHUse2D != null)
                pHUse2D.SetDead();
        }else{
            // The Use button is offered only if the previewed skin's bit is set in iHeroUnlockeds.
            if((m_iCurSkin & G.g_Profile.iHeroUnlockeds) > 0){
                //show this button
                SHold2DDraw pHUse2D = Get2D(81);
                if(pHUse2D == null)
                    CreateUI(81);
                else{
                    if(!pHUse2D.bLive){
                        pHUse2D.SetLive(0.22f, 0.13f);
                    }
                }
            }
        }
    }
    
    private static void OnCrownChanged(){
        if(m_iCurCrown == G.g_Profile.iHCrown){
            SHold2DDraw pHUse2D = Get2D(82);
            if(pHUse2D != null) pHUse2D.SetDead();
            pHUse2D = Get2D(83);
            if(pHUse2D != null) pHUse2D.SetDead();            
        }else{
            // Entries 82 and 83 are exclusive: 82 when the crown is unlocked, 83 otherwise, and
            // the other one is always set dead.
            if((m_iCurCrown & G.g_Profile.iHeroUnlockeds) > 0){
                SHold2DDraw pHUse2D = Get2D(83);
                if(pHUse2D != null) pHUse2D.SetDead();
                pHUse2D = Get2D(82);
                if(pHUse2D == null)
                    CreateUI(82);
                else{
                    if(!pHUse2D.bLive){
                        pHUse2D.SetLive(0.22f, 0.13f);
                    }
                }
            }else{//none
                SHold2DDraw pHUse2D = Get2D(82);
                if(pHUse2D != null) pHUse2D.SetDead();
                pHUse2D = Get2D(83);
                if(pHUse2D == null)
                    CreateUI(83);
                else{
                    if(!pHUse2D.bLive){
                        pHUse2D.SetLive(0.22f, 0.13f);
                    }
                }
            }
        }
        UpdateInfo512(128, 0,0);
    }
    
    private static void OnArmorChanged(){
        if(m_iCurArmor == G.g_Profile.iHArmor){
            SHold2DDraw pHUse2D = Get2D(84);
            if(pHUse2D != null) pHUse2D.SetDead();
            pHUse2D = Get2D(85);
            if(pHUse2D != null) pHUse2D.SetDead();            
        }else{
            // Same rule as crowns: 84 when the armor is unlocked, 85 otherwise.
            if((m_iCurArmor & G.g_Profile.iHeroUnlockeds) > 0){
                SHold2DDraw pHUse2D = Get2D(85);
                if(pHUse2D != null) pHUse2D.SetDead();
                pHUse2D = Get2D(84);
                if(pHUse2D == null)
                    CreateUI(84);
                else{
                    if(!pHUse2D.bLive){
                        pHUse2D.SetLive(0.22f, 0.13f);
                    }
                }
            }else{//none
                SHold2DDraw pHUse2D = Get2D(84);
                if(pHUse2D != null) pHUse2D.SetDead();
                pHUse2D = Get2D(85);
                if(pHUse2D == null)
                    CreateUI(85);
                else{
                    if(!pHUse2D.bLive){
                        pHUse2D.SetLive(0.22f, 0.13f);
                    }
                }
            }
        }
        UpdateInfo512(128, 0,0);
    }
    
    public static void OnConnectToGoogle(boolean bConnect){
        if(g_h2dGPSign != null){
            if(bConnect)
                g_h2dGPSign.pMaterial = matGPSignOut;
            else
                g_h2dGPSign.pMaterial = matGPSignIn;           
        }
        CGPServices.bUseService = bConnect;
    }

    /**
     * Open menus are checked from the most deeply nested outward, and only the first one found is
     * closed. With nothing open, the profile is saved and the activity finishes.
     */
    public static void OnBackButton(){
        //check the lowest menus first
        SHold2DDraw pH2D; 
        
        pH2D = Get2D(20);
        if(pH2D == null) pH2D = Get2D(25);
        if(pH2D == null) pH2D = Get2D(92);
        if(pH2D == null) pH2D = Get2D(96);
        if(pH2D == null) pH2D = Get2D(99);
        if(pH2D == null) pH2D = Get2D(89);
        if(pH2D == null) pH2D = Get2D(104);
        if(pH2D != null){
            pH2D.SetDead();
            g_iLastAction = 1;
        }else{
            pH2D = Get2D(21);
            if(pH2D != null){
                g_bInfoLive = false;
                pH2D.SetDead();
                g_iLastAction = 5;
            }else{//menu buttons
                pH2D = Get2D(22);
                if(pH2D == null) pH2D = Get2D(23);
                if(pH2D != null){
                    g_bInfoLive = false;
                    //set page and all buttons to die
                    SetPageToDead();
                    pH2D.SetDead();             
                    g_iLastAction = 1;
                }else{                          
                    pH2D = Get2D(24);
                    if(pH2D != null) CancelMultiplayer();
                    else{
                        pH2D = Get2D(26);
                        if(pH2D != null){
                            g_bInfoLive = false;
                            pH2D.SetDead();
                            g_iLastAction = 5;
                        }else{
                            //no menu open: save and quit
                            G.g_Profile.Save();
                            Main.mainActivity.finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * With bLive false this returns the first button whatever its state; with bLive true it
     * returns the first one still alive. It returns null if none is found.
     */
    public static SHold2DDraw GetFirstButton(boolean bLive){
        int iNum = g_2Ds.size();
        SHold2DDraw pH2D;
        for(int i = 0; i < iNum; ++i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & 4) > 0){
                if(bLive){
                    if(pH2D.bLive)
                        return pH2D;
                }else
                    return pH2D;
            }
        }
        return null;        
    }
    
    private static int NumButtons(){
        int iNum = g_2Ds.size();
        SHold2DDraw pH2D;
        int iNumButton = 0;
        for(int i = 0; i < iNum; ++i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & 4) > 0)
                iNumButton++;
        }   
        return iNumButton;
    }
    
    public static void ControlButtons(){
        SHold2DDraw pH2D; 
        int iNum = g_2Ds.size();
        int iNumButton = 0;
        for(int i = iNum-1; i > -1; --i){
            // Walk the list backwards so that removing entry i below does not shift an unvisited
            // entry into slot i and skip it.
            pH2D = g_2Ds.get(i);
            // Bit 4 of dwAttribute1 marks an entry as an animated button; every other entry is
            // left alone here.
            if((pH2D.dwAttribute1 & 4) > 0){
                iNumButton++;
                if(pH2D.bLive){
                    // Grow height at 2 units/s (4 with bit 8) and width at that rate times
                    // fBaseW/fBaseH, so both reach full size together. For a 0.22 x 0.13 button,
                    // width grows about 3.38/s against 2/s for height.
                    if(pH2D.fWidth < (pH2D.fBaseW - 0.01f)){
                        //scaling up
                        if((pH2D.dwAttribute1 & 8) > 0){
                            pH2D.fHeight += ISGlobal.fdTime * 4.f;
                        }else
                            pH2D.fHeight += ISGlobal.fdTime * 2.f;
                        
                        if(pH2D.fHeight > pH2D.fBaseH)
                            pH2D.fHeight = pH2D.fBaseH;
                        
                        if((pH2D.dwAttribute1 & 8) > 0){
                            pH2D.fWidth += ISGlobal.fdTime * 4.f * (pH2D.fBaseW/pH2D.fBaseH);
                        }else
                            pH2D.fWidth += ISGlobal.fdTime * 2.f * (pH2D.fBaseW/pH2D.fBaseH);
                        
                        if(pH2D.fWidth > pH2D.fBaseW)
                            pH2D.fWidth = pH2D.fBaseW;
                    }else{
                        //wave
                        if(pH2D.iNext > -1){
                            //create next
                            CreateUI(pH2D.iNext);
                            pH2D.iNext = -1;
                        }
                        // Once at full size the button breathes around its base size: height by
                        // ±0.012 and width by ±0.005.
                        pH2D.fTheta += 7.f * ISGlobal.fdTime;
                        //sine
                        float fST = (float)Math.sin(pH2D.fTheta * pH2D.fWaveSpeed);
                        pH2D.fHeight = pH2D.fBaseH + 0.012f * fST;
                        pH2D.fWidth =  pH2D.fBaseW + 0.005f * fST ;
                    }
                }else{
                    //scale down & remove
                    if((pH2D.dwAttribute1 & 8) > 0){
                        pH2D.fHeight -= ISGlobal.fdTime * 2.f * 2.f;
                        pH2D.fWidth -= ISGlobal.fdTime * 2.f * (pH2D.fBaseW/pH2D.fBaseH) * 2.f;
                    }else{
                        pH2D.fHeight -= ISGlobal.fdTime * 2.f;
                        pH2D.fWidth -= ISGlobal.fdTime * 2.f * (pH2D.fBaseW/pH2D.fBaseH);
                    }
                                        
                    // The button is removed as soon as its width drops below the base width; its
                    // material and texture are released first only if it owns them.
                    if(pH2D.fWidth < pH2D.fBaseW){
                        // remove this button                        
                        if(pH2D.bReleaseMaterial){
                            CDataManager.ReleaseTexture(pH2D.pMaterial.GetTexture(0));
                            CDataManager.RemoveMaterial(pH2D.pMaterial);
                        }
                        pH2D = g_2Ds.remove(i);
                        // Refresh the count after removal; the loop counter keeps going down, so
                        // the remaining lower entries are still visited.
                        iNum = g_2Ds.size();
                        // A button flagged bDestroyNext takes the first button with it, and also
                        // the first live one when more than four buttons remain.
                        if(pH2D.bDestroyNext){
                            //set the other buttons dead
                            pH2D = GetFirstButton(false);
                            if(pH2D != null) pH2D.SetDead();
                            if(NumButtons() > 4){
                                pH2D = GetFirstButton(true);
                                pH2D.SetDead();
                            }
                        }
                        continue;
                    }
                }
                pH2D.BuildTransform();
            }
        }
        // Only when no buttons are left at all is the current page torn down and the pending
        // g_iLastAction run, so the action waits for every closing animation.
        if(iNumButton == 0){
            DestroyUIs(g_iCurPage);
            DoUIAction(g_iLastAction);
        }        
    }
    
    public static SMessage AddMessage(EMessageType type, String sMsg, float fTime){
        //set message color
        int r,g,b;
        switch(type){
            case MSG_NOT_ENOUGH_GOLD:
                CSP.PlaySound(CSP.ESoundID.SID_BAD_MESSAGE);
                r = 255;g = 240;b = 16;
                break;
            case MSG_QUEEN_UNDERATTACK:
            case MSG_QUEEN_CAPTURED:
            case MSG_KEY_ISBEING_INFECTED:
            case MSG_KEY_INFECTED:
                CSP.PlaySound(CSP.ESoundID.SID_BAD_MESSAGE);
                r = 255;g = b = 10;
                break;
                
            case MSG_OPPOQUEEN_CAPTURED:
            case MSG_WE_INFECTED_AKEY:
                CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
                r = b = 10;g = 255;
                break;
            default:
                CSP.PlaySound(CSP.ESoundID.SID_GOOD_MESSAGE);
                r = g = b = 255;
                break;
        }
        
        //find if type message exists
        if(type != EMessageType.MSG_ERROR){
            for(int i = 0; i < g_iNumMessages; ++i){
                if(g_Messages[i].type == type){
                    //remove this message
                    RemoveMessage(i);
                    break;
                }
            }
        }
        
        //shift older messages down
        for(int i = 2; i > 0; --i){
            g_Messages[i] = g_Messages[i-1];
        }
        
        //add as first message
        g_Messages[0] = new SMessage();
        g_Messages[0].fTime = 0;
        g_Messages[0].fTotalTime = fTime;
        g_Messages[0].type = type;
        g_Messages[0].sMessage = sMsg;
        g_Messages[0].iR = r; g_Messages[0].iG = g; g_Messages[0].iB = b;
        
        // The count is capped at 3 to match the slot array. If a same-type message was removed
        // above, the count went down first, so it ends up unchanged.
        g_iNumMessages++;
        if(g_iNumMessages > 3) g_iNumMessages = 3;
        
        UpdateMessagesText();
        return g_Messages[0];
    }
    
    public static void RemoveMessage(int index){
        // Later entries close the gap left at index. Slot 2 keeps its old reference, but the
        // decremented count keeps it out of use.
        for(int i = index; i < 2; ++i){
            g_Messages[i] = g_Messages[i+1];
        }
        g_iNumMessages--;
    }
    
    public static void UpdateMessagesText(){
        for(int i = 0; i < g_iNumMessages; ++i){
            //set size
            bmpMsgs.SetTextProperties(20.f,true,0, Paint.Align.CENTER);
            // Each message is drawn into a 512-wide bitmap. Text wider than 505 px at size 20 is
            // redrawn at size 17.
            int iTW = (int)bmpMsgs.GetTextWidth(g_Messages[i].sMessage);
            if(iTW > 505){
                bmpMsgs.SetTextProperties(17.f,true,0, Paint.Align.CENTER);
                iTW = (int)bmpMsgs.GetTextWidth(g_Messages[i].sMessage);
            }
            // Add 20 px of padding, clamp to the bitmap width and centre the background. A 300 px
            // text gives a width of 320 and a left edge of 96.
            iTW += 20;
            if(iTW > 512) iTW = 512;
            int iLeft = (512 - iTW)/2;
            
            //clear all
            bmpMsgs.Clear();
            bmpMsgs.DrawImage(bmpBGUIItem.bitmap, iLeft, 0,iTW,32);
            bmpMsgs.SetColor(255, g_Messages[i].iR, g_Messages[i].iG, g_Messages[i].iB);
            bmpMsgs.DrawText(g_Messages[i].sMessage, 255.f, 24.f);
            
            // Each slot's texture is rebuilt from the shared bitmap, so the slot order must
            // already match g_Messages when this runs.
            texMsgs[i].Cleanup();
            texMsgs[i].CreateFromBitmap(bmpMsgs.bitmap);
        }
    }
    
    public static void ControlMessages(){
        //controlling and positioning
        for(int i = 0; i < 3; ++i)
            h2dMsgs[i].bVisible = false;
            
        // Walk backwards so that RemoveMessage shifting later entries down cannot skip one this
        // pass.
        for(int i = g_iNumMessages - 1; i >= 0; --i){
            if(g_Messages[i].fTime > g_Messages[i].fTotalTime){
                //remove this message
                RemoveMessage(i);
                UpdateMessagesText();
            }else{
                //show in position
                h2dMsgs[i].bVisible = true;
                
                //fade alpha
                g_Messages[i].fTime += ISGlobal.fdTime;
                // The message stays fully opaque for the first 80% of its time, then fades
                // linearly over the last 20%. At f = 0.9 the alpha is 1 - 0.1*5 = 0.5.
                float f = g_Messages[i].fTime / g_Messages[i].fTotalTime;
                if(f < 0.8f)
                    matMsgs[i].Emissive[0] = 1.f;
                else
                    matMsgs[i].Emissive[0] = 1.f - (f-0.8f) * 5.f;
            }
        }
    }
    
    public static void DrawMessages(){
        for(int i = 0; i < 3; ++i){
                if(h2dMsgs[i].bVisible){                
                    h2dMsgs[i].p2DDraw.pMaterial = h2dMsgs[i].pMaterial;
                    h2dMsgs[i].pMaterial.glProgram.SetProgram();
                    // The message alpha comes from Emissive[0], which ControlMessages sets, and is
                    // passed through the no-light colour uniform.
                    GLES20.glUniform4f(G.g_hNoLightColorPos, 1, 1, 1,h2dMsgs[i].pMaterial.Emissive[0]);
                    h2dMsgs[i].p2DDraw.pmWorld = h2dMsgs[i].mWorld;
                    h2dMsgs[i].p2DDraw.DrawMe();
                }
            }
    }
    
    public static void StartUI(){
        // Bit 0x80 of iUserActions makes this sign-in sync run only once, on the first frame that
        // finds the client connected.
        if((G.g_Profile.iUserActions & 0x80) == 0){
            if(g_GPServices != null && g_GPServices.g_GoogleApiClient.isConnected()){
                G.g_Profile.iUserActions |= 0x80;
                
                SHeroProp.UnlockAchievement(G.g_Profile.iHeroLevel);
                if(G.g_Profile.iChapter > 1)
                    g_GPServices.UnlockAchievement(4);
                if(G.g_Profile.iChapter > 3)
                    g_GPServices.UnlockAchievement(5);
                if(G.g_Profile.iChapter > 4)
                    g_GPServices.UnlockAchievement(6);
                
                //request other stuff
                g_GPServices.LoadGame();
                if(g_GPServices.g_SavedProfile != null){
                    // If the cloud profile is at least as far along as the local one, the menu is
                    // closed and action 13 runs once the buttons finish closing.
                    if(g_GPServices.g_SavedProfile.iHeroLevel >= G.g_Profile.iHeroLevel){//have we restored the cloud data?
                        SHold2DDraw pH2D = GetFirstButton(false);
                        if(pH2D != null) pH2D.SetDead();
                        g_iLastAction = 13;
                    }
                }
            }
        }
           
        //has seen a video?
        if(CVideoAd.bAddGems){
            CVideoAd.bAddGems = false;
            G.g_Profile.iGems += 20;
            UpdateGUITexts();
        }
        
        ControlCamera();
        
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
                
        CLevel.RenderStartUI();
        
        GLES20.glEnable( GLES20.GL_BLEND);
        // The team is drawn only on pages whose bits do not overlap the 0x7a40 mask.
        if((g_iCurPage & 0x7a40) == 0){
            RenderTeam();
        }
        
        //what about tutorial
        if(CTutorial.bEnable){
            CTutorial.Control();
            CTutorial.Render();
        }
        
        if(g_iCurPage == 512){
            CMPGP.ControlGP();
        }else{ //other screen, we can leave the room
            // The multiplayer room is left as soon as any page other than 512 is shown.
            if(g_GPServices != null && g_GPServices.g_RoomId != null)
                g_GPServices.LeaveGame();
        }
                
        // render info
        if(g_fInfoAlpha > 0.05f){
            if(g_bInfoLive){
                g_fInfoAlpha += ISGlobal.fdTime * 6.f;
                if(g_fInfoAlpha > 1.f) g_fInfoAlpha = 1.f;
            }
            else
                g_fInfoAlpha -= ISGlobal.fdTime * 6.f;
            g_h2DInfo.p2DDraw.pMaterial = g_h2DInfo.pMaterial;
            g_h2DInfo.pMaterial.glProgram.SetProgram();
            GLES20.glUniform4f(G.g_hNoLightColorPos, 1, 1, 1, g_fInfoAlpha);
            g_h2DInfo.p2DDraw.pmWorld = g_h2DInfo.mWorld;
            g_h2DInfo.p2DDraw.DrawMe();
        }

        // Buttons are animated before they are drawn, so a button removed this frame is not drawn.
        ControlButtons();
        Render2Ds();
        
        GLES20.glDisable( GLES20.GL_BLEND);
    }
    
    public static void RenderInGameUIs(){
        if(g_iCharUIMode > 0)
            DrawCharsUI();
        Render2Ds();
    }
    
    public static void UpdateGUIs(){
        m_fUpdateTexTime += ISGlobal.fdTime;
        // Texts refresh every 0.25 s. Subtracting, rather than zeroing, keeps the leftover time so
        // the rate does not drift.
        if(m_fUpdateTexTime > 0.25f){
            m_fUpdateTexTime -= 0.25f;
            
            UpdateGUITexts();
                        
            if(g_iCharUIMode > 0){
                if((G.g_pSelectedChar.control.iUpgrade == 0 || G.g_pSelectedChar.control.iClan != G.g_iUserClan) 
                    && (g_iCharUIMode == 1 || g_iCharUIMode == 4)){
                    if(UIItems.size() < 3)
                        UpdateCharsUI2(G.g_pSelectedChar);
                    else //as normal
                        UpdateCharsUI(G.g_pSelectedChar);
                }
                
                if(G.g_pSelectedChar.control.iUpgrade == 2){
                    UpdateReproButton(2, SQueenProp.FinishReproPrice(G.g_pSelectedChar), 0);
                }
                    
            }
        }
    }
    
    /**
     * Goes from red through yellow to green. A ratio of 0.25 gives green 127 (orange); 0.75 gives
     * red 128 (yellow-green).
     */
    public static void HPColor(CBitmap bmp, float fRatio){
        if(fRatio < 0.5f){
            //red inc
            bmp.SetColor(255, 255, (int)(fRatio * 510),0);
        }else{//green dec
            bmp.SetColor(255, 255 - (int)((fRatio-0.5f) * 510),255,0);
        }        
    }
    
    /**
     * The item's material is created here from its texture, so the texture must be set before this
     * call.
     */
    private static void AddUIItem(SHoldUIItem hc, float fY, int caps){
        hc.iCap = caps;
        hc.material = G.CreateMaterial2D(hc.texture, false);
        hc.fY = fY;
        hc.mMat.Translation(0, fY, 0);
        UIItems.add(hc);
    }
}
