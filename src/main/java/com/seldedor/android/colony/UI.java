/*
 * Drives every 2D menu and every in-world character panel of the game. Labels and panels are drawn
 * into bitmaps, turned into textures and materials, and shown as quads held in the shared g_2Ds
 * list. A page is built by CreateUI, and its buttons chain through iNext, so ControlButtons grows
 * them in one after another. Touch handlers such as ControlStartUI and ControlGameUI mark a button
 * dead and store the next step in g_iLastAction; once no buttons remain, ControlButtons destroys
 * the page's attribute group and runs DoUIAction to build the next page. All state is static, and
 * Init2Ds must run before PostInit2Ds, which fills the message slots Init2Ds allocates.
 */
package com.seldedor.android.colony;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.opengl.GLES20;

import com.seldedor.android.is.C2DDraw;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMath;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI {

	/**
	 * Bit flags kept in each item's dwAttribute1. START marks start-screen items, BUTTON marks
	 * items that ControlButtons animates, and the page flags from FIRSTPAGE to CREDITS tie an item
	 * to a page, so g_iCurPage can be passed to DestroyUIs. CreateUI writes these flags as literal
	 * sums. For example, 37 is 32+4+1, a single-player page button, and 8205 is 8192+8+4+1, a
	 * fast-growing discount-page button.
	 */
	public static final int ATT1_START		   = 1;
	public static final int ATT1_INGAME		   = 1 << 1;
	public static final int ATT1_BUTTON		   = 1 << 2;
	/**
	 * Doubles the grow and shrink rates in ControlButtons. Dialog panels and the in-game menu
	 * panels carry it.
	 */
	public static final int ATT1_FAST		   = 1 << 3;
	public static final int ATT1_FIRSTPAGE	   = 1 << 4;

	public static final int ATT1_SINGLEPLAYER  = 1 << 5;
	public static final int ATT1_EPISODES      = 1 << 6;
	public static final int ATT1_EDITHERO      = 1 << 7;
	public static final int ATT1_EDITQUEEN     = 1 << 8;
	public static final int ATT1_MULTIPLAYER   = 1 << 9;
	public static final int ATT1_MENU   	   = 1 << 10;
	public static final int ATT1_ASK_RATE	   = 1 << 11;
	public static final int ATT1_STORE		   = 1 << 12;
	public static final int ATT1_DISCOUNT	   = 1 << 13;
	public static final int ATT1_CREDITS	   = 1 << 14;
	/**
	 * StartUI skips RenderTeam while g_iCurPage has any of these bits, so the hero and queen
	 * models are not drawn behind these pages.
	 */
	public static final int ATT1_NOTEAM		   = ATT1_EPISODES | ATT1_MULTIPLAYER
												 | ATT1_DISCOUNT | ATT1_CREDITS | ATT1_ASK_RATE | ATT1_STORE;

	public static final float BUTTON_SCALE_SPEED = 2.0f;
	
	/**
	 * Codes held in g_iLastAction and run by DoUIAction once every button has gone. Codes 4 and 17
	 * to 19 are not defined. Codes 20 to 23 are queued by the in-game handlers.
	 */
	public static final int UIA_NOTHING				 = 0;
	public static final int UIA_CREATE_FIRST_PAGE	 = 1;
	public static final int UIA_CREATE_EDITHERO_PAGE = 2;
	public static final int UIA_CREATE_EDITQUEEN_PAGE= 3;
	public static final int UIA_CREATE_SINGLEPLAYER_PAGE=5;
	public static final int UIA_CREATE_EPISODES_PAGE =6;
	public static final int UIA_START_EPISODE		 =7;
	public static final int UIA_CREATE_MULTIPLAYER_PAGE=8;
	public static final int UIA_CREATE_MENU_PAGE	 =9;
	public static final int UIA_ASK_FOR_RATE		 =10;
	public static final int UIA_CREATE_STORE_PAGE	 =11;
	public static final int UIA_OFFER_DISCOUNT	 =12;
	public static final int UIA_SHOW_SAVED_GAME	 =13;
	public static final int UIA_CREATE_CREDITS	 =14;
	public static final int UIA_OFFER_BUYGEM	 =15;
	public static final int UIA_CREATE_ASK_FOR_VIDEO=16;
	public static final int UIA_GOTO_STARTUI	 	=20;
	public static final int UIA_RESTART_LEVEL 	=21;
	public static final int UIA_RESUME_GAME	=22;
	public static final int UIA_LOAD_NEXT_LEVEL	 =23;
	
	/**
	 * Number of episode buttons on the episode page. For the player's current chapter it comes
	 * from the profile's episode; for older chapters it comes from GetMaxEpisode.
	 */
	public static int g_iMaxEpisodes;
	/**
	 * Selected episode and chapter, both 1-based, taken from the tapped button id minus 42 and
	 * minus 30. UIA_START_EPISODE turns them into level chapter*10+episode.
	 */
	public static int g_iSelectedEpisode = 0;
	public static int g_iSelectedChapter = 0;
	public static int g_iLastSelectedLockedCap = 0;
	
	
	/**
	 * Kinds of on-screen message. AddMessage picks the colour and sound from the kind, and keeps
	 * at most one message of each kind except MSG_ERROR.
	 */
	public enum EMessageType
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
	 * One texture, material and quad per message slot, filled by InitMessages. bmpMsgs is a single
	 * 512x32 scratch bitmap; UpdateMessagesText draws each message into it and then copies it into
	 * that slot's texture.
	 */
	public static CMaterial[] matMsgs      = null;
	public static CTexture[] texMsgs       = null;
	public static SHold2DDraw[] h2dMsgs    = null;
	public static CBitmap bmpMsgs          = null;
	
	/**
	 * Shared unit-square drawer that every SHold2DDraw from Create2D points at. Each draw loop
	 * sets its material and world matrix just before DrawMe.
	 */
	public static C2DDraw g_Base2D       = null;
	/**
	 * One 512x512 bitmap backs both matInfo512 (the fading info panel g_h2DInfo) and matMenu
	 * (dialog panels). Every Update*Menu and UpdateInfo512 call therefore overwrites what both of
	 * them show.
	 */
	public static CBitmap bmpInfo512     = null;
	public static CTexture texInfo512    = null;
	public static CMaterial matInfo512   = null;
	public static SHold2DDraw g_h2DInfo  = null;
	/**
	 * The two small plus buttons beside the gold and gem counts, with ids 501 and 502. They open
	 * the store and are hidden during games and some dialogs.
	 */
	public static SHold2DDraw g_h2DPlusGold = null;
	public static SHold2DDraw g_h2DPlusGem  = null;
	public static CMaterial matMenu      = null;
	/**
	 * 128x128 HUD texture showing gold, gems and the defence timer, redrawn by UpdateGUITexts.
	 */
	public static CMaterial matGUILeftText=null;
	public static CBitmap   bmpGUILeftText=null;
	public static CTexture  texGUILeftText=null;
	/**
	 * Canvases for the in-world character panel. bmpBGUIChars (512x512) feeds the full panel mesh,
	 * and bmpBGUIChars2 (512x256) feeds the small one used when there are fewer than three rows.
	 */
	public static CBitmap bmpBGUIChars   = null;
	public static CMaterial matBGUIChars = null;
	public static CTexture texBGUIChars  = null;
	public static CBitmap bmpBGUIChars2  = null;
	public static CMaterial matBGUIChars2= null;
	public static CTexture texBGUIChars2 = null;
	public static CBitmap bmpBGUIItem    = null;
	public static CBitmap bmpButton      = null;
	/**
	 * Reproduction button canvas, redrawn in place by UpdateReproButton.
	 */
	public static CBitmap bmpReproButton = null;
	public static CTexture texReproButton= null;
	public static CMaterial matReproButton=null;
	public static CBitmap bmpCheckbox    = null;
	public static CBitmap bmpTick        = null;
	public static CBitmap bmpRedCross    = null;
	public static CBitmap bmpUpgrade     = null;
	public static CBitmap bmpButtonBlue128 = null;
	public static CBitmap bmpButtonGreen128 = null;
	public static CBitmap bmpButtonOrange128 = null;
	public static CBitmap bmpBGUICharsImg  = null;
	public static CBitmap bmpBGUICharsImg2 = null;
	public static CBitmap bmpCoinImage     = null;
	public static CBitmap bmpTimerImage     = null;
	public static CBitmap bmpLock          = null;
	public static CBitmap bmpGemImage      = null; 
	public static CBitmap bmpEnergy       = null;
	
	public static CBitmap bmpMenuBGImg  = null; 
	public static CBitmap bmpDefeatBGImg = null; 
	
	public static CMaterial matLogo     = null;
	public static CMaterial matGPSignIn = null;
	public static CMaterial matGPSignOut= null;
	public static CMaterial matFBLogo   = null;
	public static CMaterial matStore    = null;
	public static CMaterial matPlus     = null;
	public static CMaterial matBGNumbers= null;
	public static CMaterial matSoundOn  = null;
	public static CMaterial matSoundOff = null;
	public static CMaterial matMusicOn  = null;
	public static CMaterial matMusicOff = null;

	public static CMaterial matPause    = null;
	public static CMaterial matPlay     = null;
	public static CMaterial matArrow    = null;
	public static CMaterial matBuy      = null;
	public static CMaterial matMoreGames= null;
	public static CMaterial matInfoTabOn= null;
	public static CMaterial matInfoTabOff= null;
	public static CMaterial matReproTabOn= null;
	public static CMaterial matReproTabOff= null;
	public static CMaterial matUpgTabOn= null;
	public static CMaterial matUpgTabOff= null;
	public static CMaterial matAbilityTabOn= null;
	public static CMaterial matAbilityTabOff= null;
	public static CMaterial matCharUIRepro = null;
	/**
	 * World matrices of the in-world panel buttons and tabs, rewritten on every DrawCharsUI call.
	 * mUpgBarLocal is only read here, as the local offset of the upgrade bar.
	 */
	public static CMatrix mReproduction    = new CMatrix();
	public static CMatrix mClose           = new CMatrix();
	public static CMatrix mUpgBarLocal     = new CMatrix();
	public static CMatrix mReproTab        = new CMatrix();
	public static CMatrix mUpgTab          = new CMatrix();
	public static CMatrix mInfoTab         = new CMatrix();
	public static CMatrix mAblTab          = new CMatrix();
	public static CMaterial matCharUIUpg = null;
	public static CMaterial matBack    = null;
	public static CMaterial matClose    = null;
	public static CMaterial matQuit     = null;
	public static CMaterial matRestart  = null;
	public static CMaterial matLater    = null;
	public static CMaterial matOK       = null;
	public static CMaterial matCredits  = null;
	public static CMaterial matContactUs= null;
	public static CMaterial matVideo    = null;
	public static CMaterial matResume   = null;
	public static CMaterial matSkip   = null;
	public static CMaterial matUse   = null;
	public static CMaterial matMultiplayer= null;
	public static CMaterial matRateUs   = null;
	public static CMaterial matSupport  = null;
	public static CMaterial matBtnMenu  = null;

	/**
	 * Messages are stored newest first in slots 0 to 2. g_iNumMessages counts the used slots.
	 */
	public static final int MAX_MESSAGES =3;
	public static SMessage[] g_Messages = new SMessage[MAX_MESSAGES];
	public static int g_iNumMessages = 0;

	/**
	 * g_2Ds holds every managed 2D item in creation order, so GetFirstButton finds the oldest
	 * button and Get2D, which scans backwards, finds the newest item with an id. UIItems holds the
	 * rows of the character panel, topmost first.
	 */
	public static ArrayList<SHold2DDraw> g_2Ds      = new ArrayList<SHold2DDraw>();
	public static ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem>();
	
	/**
	 * Last touch position in UI units: x from -0.5 to 0.5 across the screen width, y from -0.5 at
	 * the bottom to 0.5 at the top.
	 */
	public static float g_fUITouchX, g_fUITouchY;
	// Maps the first touch point to UI coordinates with the screen centre at (0,0)
	public static void CalcTouchCoord()
	{
		// Example: a touch at pixel (750, 250) on a 1000x1000 screen gives (0.25, 0.25). Y is
		// flipped so that up is positive.
		g_fUITouchX = G.g_fTouchX[0]/G.g_fWidth - 0.5f;                                                   g_fUITouchY =  0.5f - G.g_fTouchY[0]/G.g_fHeight;
	}
	/**
	 * Tests the touch from CalcTouchCoord against the item's axis-aligned box around vPosition.
	 * Touch x is scaled by fScreenCoef because item x positions span ±0.5*fScreenCoef; y is not
	 * scaled. The width is taken as absolute, so mirrored arrows with a negative width can still
	 * be hit.
	 */
	public static boolean TouchPointOverUI(SHold2DDraw pUI)
	{
		float fW=pUI.fWidth; if(fW<0.0f) fW=-fW;
		// The comparisons are strict, so a touch exactly on an edge misses. Example: an item at x
		// 0.3 with width 0.2 and fScreenCoef 1.5 accepts touch x from about 0.133 to 0.267.
		if( (g_fUITouchX * Main.fScreenCoef) > (pUI.vPosition.X-fW*0.5f) && (g_fUITouchX * Main.fScreenCoef) < (pUI.vPosition.X+fW*0.5f)  
		  &&( g_fUITouchY ) > (pUI.vPosition.Y-pUI.fHeight*0.5f) && ( g_fUITouchY ) < (pUI.vPosition.Y+pUI.fHeight*0.5f) ) return true;
		return false;
	}
	
	/**
	 * Hero and queen models standing on the start screen. RenderTeam drives and draws them, and
	 * SelectedMember picks them by ray.
	 */
	private static CCharController ccUIHero    = null;
	private static CCharController ccUIQueen   = null;
    /**
     * In-world cards under the hero and queen. suiHeroLevel buys a hero level and suiQueen buys a
     * recommended queen upgrade; each takes two taps, one to show the offer and one to confirm.
     * suiQueenInfo is a caption drawn just under the queen.
     */
    public static SHoldUIItem suiHeroLevel    = null;
    public static SHoldUIItem suiQueen        = null;
    public static SHoldUIItem suiQueenInfo    = null;

    /**
     * Vertical limits of the character panel's scroll area. Rows beyond them, plus a margin, are
     * neither drawn nor clickable.
     */
    public static float g_fCharUIUp           = 2.75f;
    public static float g_fCharUIDown         =-2.5f;
    /**
     * g_bInfoLive says whether the info panel g_h2DInfo fades in (true) or out. g_fInfoAlpha is
     * its current alpha, and StartUI draws the panel only while the alpha is above 0.05.
     */
    public static boolean g_bInfoLive = false;
    public static float g_fInfoAlpha = 0.0f;
    public static SHold2DDraw g_h2dGPSign = null;
    /**
     * Reset to 0 when a level starts and set to -1 when the multiplayer leave menu opens.
     */
    public static float g_fTimeForObjectiveMenu = 0.0f;
    /**
     * Frame time summed by RenderTeam. The team plays the happy action while this is under 2
     * seconds.
     */
    private static float m_fTimeForMood = 0.0f;
    /**
     * Frame time summed by UpdateGUIs, which refreshes textures each time it passes 0.25 s.
     */
    private static float m_fUpdateTexTime = 0.0f;
    /**
     * One-element out parameter shared by the ray tests; the hit distance it receives is not read.
     */
    private static float[] m_fTmpDist   = new float[1];
    /**
     * Target and current start-screen camera distance. ControlCamera moves the current value
     * toward the target at 5 units per second.
     */
    private static float m_fCamDist     = 11.0f;
    private static float m_fCurCamDist  = 11.0f;
    /**
     * The hero's turn toward the queen, eased down to -0.2 by RenderTeam.
     */
    private static float m_fHeroOrient  = 0.0f;
    /**
     * Open tab of the character panel: 0 closed, 1 reproduction, 2 upgrades, 4 info, 8 abilities.
     * g_iCharUIMsg picks the caption that UpdateCharsUI draws.
     */
    public static int g_iCharUIMode         = 0;
    public static int g_iCharUIMsg          = 0;
    /**
     * Cosmetics previewed on the edit pages, each held as a single bit. The arrows shift the bit
     * left or right, and the use and buy buttons copy it into the profile.
     */
    private static int m_iCurSkin            = 0;
    private static int m_iCurQSkin           = 0;
    private static int m_iCurArmor           = 0;
    private static int m_iCurCrown           = 0;
    /**
     * Action queued for the next page change. DoUIAction clears it first, and some of its cases
     * then set it again.
     */
    public static int g_iLastAction         = 0;
    /**
     * Page flag of the start-screen page on display. ControlButtons passes it to DestroyUIs when
     * that page closes.
     */
    public static int g_iCurPage;
    
    /**
     * Play Games services wrapper, null when CGPServices.Availability returns false. The sign-in
     * and multiplayer buttons are only created when it is set.
     */
    public static CGPServices g_GPServices = null;

    public static CBitmap bmpLineImage    = null;

	/**
	 * Builds the shared quad drawer with a 1x1 projection; Create2D sizes and positions are in
	 * these units. Must run before any Create2D call.
	 */
	public static void InitBase2D()
	{
		g_Base2D = new C2DDraw();
		g_Base2D.ToUnitSquare();
		g_Base2D.SetupProjectionMat(1.0f, 1.0f);
	}

	public static void CreateLogo()
	{
		// Splash logo shown as a managed in-game item, 1.33 by 1.001, at depth 1.5. It has id 0,
		// so no touch handler reacts to it.
		CTexture pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_simiyalogo, "tex_simiyalogo");
		CMaterial mat = GameMaterial(pTexture);
		Create2D(1.33f, 1.001f, 0.0f, 0.0f, 1.5f, UI.ATT1_INGAME, 0, -1, mat, true);
	}

	/**
	 * Wraps a texture in a 2D material with the same true flag used for all shared 2D materials
	 * here.
	 */
	private static CMaterial GameMaterial(CTexture pTexture)
	{
		return G.CreateMaterial2D(pTexture, true);
	}
	
	/**
	 * Loads all start-screen art and builds the shared materials. Order matters: the button
	 * bitmaps must exist before CreateButtonMaterials and UpdateReproButton draw with them, and
	 * bmpInfo512 must exist before g_h2DInfo. The message arrays are only allocated here and are
	 * filled later by PostInit2Ds. This method also creates the two display characters and their
	 * cards, and sets up Play Games services when available.
	 */
	public static void Init2Ds()
	{
		// Backgrounds and icons that are later drawn into button, HUD, panel and message bitmaps.
		bmpButton = new CBitmap(); bmpButton.CreateFromResource(ISGlobal.context, R.raw.img_bgbutton);
		bmpButtonBlue128 = new CBitmap(); bmpButtonBlue128.CreateFromResource(ISGlobal.context, R.raw.img_btnblue);
		bmpButtonGreen128 = new CBitmap(); bmpButtonGreen128.CreateFromResource(ISGlobal.context, R.raw.img_btngreen);
		bmpButtonOrange128 = new CBitmap(); bmpButtonOrange128.CreateFromResource(ISGlobal.context, R.raw.img_btnorange);
		bmpCheckbox = new CBitmap(); bmpCheckbox.CreateFromResource(ISGlobal.context, R.raw.img_checkbox);
		bmpTick = new CBitmap(); bmpTick.CreateFromResource(ISGlobal.context, R.raw.img_tick );
		bmpRedCross = new CBitmap(); bmpRedCross.CreateFromResource(ISGlobal.context, R.raw.img_redcross );
		bmpUpgrade= new CBitmap(); bmpUpgrade.CreateFromResource(ISGlobal.context, R.raw.img_upgradebtn );
		bmpCoinImage= new CBitmap(); bmpCoinImage.CreateFromResource(ISGlobal.context, R.raw.img_coin );
		bmpTimerImage = new CBitmap(); bmpTimerImage.CreateFromResource(ISGlobal.context, R.raw.img_timer );
		bmpLock = new CBitmap(); bmpLock.CreateFromResource(ISGlobal.context, R.raw.img_lock );
		bmpGemImage = new CBitmap(); bmpGemImage.CreateFromResource(ISGlobal.context, R.raw.img_gem);
		bmpLineImage = new CBitmap(); bmpLineImage.CreateFromResource(ISGlobal.context, R.raw.img_line);
		bmpEnergy = new CBitmap(); bmpEnergy.CreateFromResource(ISGlobal.context, R.raw.img_energy);
		InitCharUI();
		
		matLogo      = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_mwlogo,"tex_mwlogo"), true );
		matGPSignIn  = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_gp_signin,"tex_gp_signin"), true );
		matGPSignOut = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_gp_signout,"tex_gp_signout"), true );
		matFBLogo    = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_fblogo,"tex_fblogo"), true );
		matStore     = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_store,"tex_store"), true );
		matPlus      = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_plus,"tex_plus"), true );
		matBGNumbers = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_bg_numbers,"tex_bg_numbers"), true );
		matSoundOn   = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_sound_on,"tex_sound_on"), true );
		matSoundOff  = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_sound_off,"tex_sound_off"), true );
		matMusicOn   = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_music_on,"tex_music_on"), true );
		matMusicOff  = G.CreateMaterial2D(  CDataManager.CreateTextureFromResource(R.raw.tex_music_off,"tex_music_off"), true );
		// One bitmap, one texture and two materials. matInfo512 uses the no-light colour program,
		// so StartUI can set its alpha through G.g_hNoLightColorPos; matMenu is a plain 2D
		// material for dialog panels.
		bmpInfo512   = new CBitmap(); bmpInfo512.Create(512,512);
		texInfo512   = CDataManager.CreateTextureFromBitmap( bmpInfo512.bitmap );
		matInfo512   = G.CreateMaterial(texInfo512, G.prgNoLightColor);
		// Unmanaged (false), so g_h2DInfo is not in g_2Ds. StartUI draws it itself and DestroyUIs
		// never removes it.
		g_h2DInfo    = Create2D(0.95f, 0.9f, 0.0f, 0.0f, 0.0f, UI.ATT1_START, 0, -1, matInfo512, false);
		matMenu      = G.CreateMaterial2D(texInfo512, true);
		bmpGUILeftText=new CBitmap(); bmpGUILeftText.Create(128,128);        texGUILeftText  = CDataManager.CreateTextureFromBitmap( bmpGUILeftText.bitmap );        matGUILeftText = G.CreateMaterial2D(  texGUILeftText, true );

		SHoldUIItem.Init();
		// Antialiasing is switched on before any button text is drawn by CreateButtonMaterials.
		CBitmap.SetAntiAlias(true);
		CreateButtonMaterials();
		
		// Message arrays sized MAX_MESSAGES. Their entries are created in InitMessages, so no
		// message can be drawn before PostInit2Ds.
		bmpMsgs      = new CBitmap(); bmpMsgs.Create(512,32);
		texMsgs      = new CTexture[MAX_MESSAGES];
		matMsgs      = new CMaterial[MAX_MESSAGES];
		h2dMsgs      = new  SHold2DDraw[MAX_MESSAGES];
		// The start-screen hero uses property set 8. While the queen is locked (chapter 1, episode
		// 2 or lower) the hero stands centred; otherwise it stands at x 2.5, leaving room for the
		// queen.
		ccUIHero = new CCharController(8, 0, 0);                                               ccUIHero.iClan=G.g_iUserClan;  ccUIHero.pModel=G.mWarrior;
		if(G.g_Profile.iChapter <= 1 && G.g_Profile.iEpisode <= 2) ccUIHero.vPosition.Set(0,0,0);
		else           ccUIHero.vPosition.Set(2.5f,0.1f,0.0f);
		
		// Animation and properties are set up before the local matrices are computed from the
		// position.
		ccUIHero.InitAnimation(G.amxWarrior);                                          ccUIHero.prop.Init(8);
		ccUIHero.CalcLocalMatrix();                                                            ccUIHero.CalcLocalModelMatrix();
		suiHeroLevel = new SHoldUIItem();
		// The card matrix is a 0.4 by 0.43 scale combined with a -0.3 rad tilt around X;
		// RenderTeam adds a translation under the model each frame. This uses the shared ISGlobal
		// scratch matrices, so their earlier contents are overwritten.
		ISGlobal.mR.RotationX(-0.3f);                                                           ISGlobal.mS.Scaling(0.4f,0.43f,1.0f);
		ISGlobal.mS.Multiply(ISGlobal.mR, suiHeroLevel.mMat);
		
		// The queen uses property set 2 with strength 60 and stands left of centre, slightly
		// lowered.
		ccUIQueen = new CCharController(2, 0, 0);                                              ccUIQueen.iClan=G.g_iUserClan; ccUIQueen.pModel=G.mQueen;
		ccUIQueen.vPosition.Set(-2.0f,-0.3f,0.0f);      
		ccUIQueen.InitAnimation(G.amxQueen);                                           ccUIQueen.prop.Init(2);   ccUIQueen.prop.fStrength=60;
		ccUIQueen.CalcLocalMatrix();                                                           ccUIQueen.CalcLocalModelMatrix();
		// suiQueenInfo uses a font 2 points above the default. RenderTeam draws it with suiQueen's
		// matrix.
		suiQueen = new SHoldUIItem();                                                          suiQueenInfo = new SHoldUIItem();suiQueenInfo.iFontSize += 2;
		ISGlobal.mR.RotationX(-0.3f);                                                          ISGlobal.mS.Scaling(0.4f,0.43f,1.0f);
		ISGlobal.mS.Multiply(ISGlobal.mR, suiQueen.mMat);
		
		// Services are created only when CGPServices reports them available; every later use of
		// g_GPServices depends on this.
		if(CGPServices.Availability() ) {g_GPServices = new CGPServices(); g_GPServices.Setup(); }
		else g_GPServices = null;
	}

	/**
	 * Adds the top-right HUD: gold and gem text, the numbers background and the two plus buttons,
	 * placed relative to the right edge at 0.5*fScreenCoef. Then it fills the message slots.
	 * Requires Init2Ds to have run.
	 */
	public static void PostInit2Ds()
	{
		Create2D(0.24f, 0.24f, 0.5f*Main.fScreenCoef-0.12f, 0.37f, 0.5f, 0, 0, -1, matGUILeftText, true);
		Create2D(0.30f, 0.16f, 0.5f*Main.fScreenCoef-0.15f, 0.415f, 0.0f, 0, 0, -1, matBGNumbers, true);
		// Ids 501 and 502 are handled in ControlStartUI like the store button. Their attribute 0
		// keeps them out of every DestroyUIs call made with a non-zero flag.
		g_h2DPlusGold = Create2D(0.05f, 0.05f, 0.5f*Main.fScreenCoef-0.29f, 0.455f, -0.5f, 0,501, -1, matPlus, true);
		g_h2DPlusGem = Create2D(0.05f, 0.05f, 0.5f*Main.fScreenCoef-0.29f, 0.38f, -0.5f, 0,502, -1, matPlus, true);
		InitMessages();
	}

	/**
	 * Creates a texture, a no-light material and a hidden, unmanaged quad for each slot, stacked
	 * 0.06 apart downward from y 0.46, so slot 0 is at the top. Example: slot 2 sits at y 0.34.
	 */
	public static void InitMessages(){
		for(int i=0;i<MAX_MESSAGES;i++)
		{
			texMsgs[i] = new CTexture();
			matMsgs[i] = G.CreateMaterial(texMsgs[i], G.prgNoLightColor);
			h2dMsgs[i] = Create2D(0.95f, 0.06f, -0.1f*Main.fScreenCoef, 0.46f-i*0.06f, 0.5f, 0, 0, -1, matMsgs[i], false);
			h2dMsgs[i].bVisible=false;
		}
	}

	/**
	 * Removes from g_2Ds every item whose dwAttribute1 contains all bits of iAtt1, walking
	 * backwards so removals do not shift indices still to be visited. Example: iAtt1 64 removes
	 * episode buttons (69) but not chapter buttons (37). A value of 0 matches every item.
	 * Materials are not released here.
	 */
	public static void DestroyUIs(int iAtt1)
	{
		int iNum = g_2Ds.size(), i; SHold2DDraw pH2D;
		for(i=iNum-1; i>=0; i--)
		{
			pH2D = g_2Ds.get(i); if((pH2D.dwAttribute1 & iAtt1)==iAtt1) { g_2Ds.remove(i); }
		}
	}

	public static SHold2DDraw Get2D(int iAtt2)
	{
		int iNum = g_2Ds.size(), i; SHold2DDraw pH2D;
		// Returns the newest item with this id, searching from the end, or null. Ids are the
		// dwAttribute2 values the touch handlers switch on; panels share id 0.
		for(i=iNum-1; i>=0; i--) {  pH2D = g_2Ds.get(i); if(pH2D.dwAttribute2 == iAtt2) return pH2D; }
		return null;
	}

	/**
	 * Starts an activity for the given action with the parsed URL as data. With bWeb the Uri goes
	 * into the Intent constructor, otherwise it is added with setData, which gives the same intent
	 * content. startActivity throws ActivityNotFoundException when no app handles the intent.
	 */
	public static void ShowWebPage(String strURL, String action, boolean bWeb)
	{
		if(bWeb) {
			Uri webpage = Uri.parse(strURL);
			Intent webIntent = new Intent(action, webpage);
			Main.mainActivity.startActivity(webIntent);
		}
	    else {
	    	Intent intent = new Intent(action);
	        intent.setData(Uri.parse(strURL));
	        Main.mainActivity.startActivity(intent);
	    }
	}
	
	/**
	 * Opens a chooser for a mail intent with a fixed recipient and subject. The message/rfc822
	 * type limits the offered targets to mail apps.
	 */
	public static void SendEmail()
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@game-studio.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Microbes War");
		Main.mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
	}
	

    /**
     * Builds the textures behind the in-world character panel. The full and small panels get
     * canvases that UpdateCharsUI and UpdateCharsUI2 redraw, and their meshes receive these
     * materials once, through slot 0 of G.g_useMat. The upgrading and reproducing headers are
     * drawn once into their own textures, from one background with the caption centred at x 255, y
     * 45.
     */
    private static void InitCharUI() {
        bmpMenuBGImg = new CBitmap(); bmpMenuBGImg.CreateFromResource(ISGlobal.context,R.raw.img_bgmenu);
        bmpDefeatBGImg = new CBitmap(); bmpDefeatBGImg.CreateFromResource(ISGlobal.context,R.raw.img_bgdefeat);

        bmpBGUICharsImg = new CBitmap(); bmpBGUICharsImg.CreateFromResource(ISGlobal.context, R.raw.img_bgcharui);
        bmpBGUIChars = new CBitmap(); bmpBGUIChars.Create(512,512);

        texBGUIChars = CDataManager.CreateTextureFromBitmap(bmpBGUIChars.bitmap);
        matBGUIChars = G.CreateMaterial2D(texBGUIChars,true);
        // g_useMat is a shared one-slot array that carries a material into SetMaterials. The same
        // array is reused for every mesh.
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

        // bmpImg is a temporary source, freed at the end. bmp and bmpC end up as textures and are
        // not freed here.
        CBitmap bmpImg = new CBitmap(); CBitmap bmp = new CBitmap();
        bmpImg.CreateFromResource(ISGlobal.context,R.raw.img_bgcharui2);
        bmp.Create(512,256);
        bmp.Clear();
        bmp.DrawImage(bmpImg.bitmap, 0, 0, 512, 256);
        bmp.SetColor(255,255,255,255);
        bmp.SetTextProperties(24.0f, true, 0, Paint.Align.CENTER);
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

        bmpImg.Cleanup();
    }

    /**
     * Builds one quad. Buttons (ATT1_BUTTON) play a sound and go through SetLive, so
     * ControlButtons can grow them to full size; other items get their size at once. fTheta is
     * G.RandomNumber(-30, 30) times 0.1, a wave phase that differs from button to button. With
     * bManaged the item joins g_2Ds, where it is drawn, touched and animated; otherwise the caller
     * keeps and draws it.
     */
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
        if((iAtt1&ATT1_BUTTON) > 0) {
            CSP.PlaySound(CSP.ESoundID.SID_BUTTON_LIVE);
            ph2d.SetLive(fWidth, fHeight);
        } else {
            ph2d.fWidth = fWidth;
            ph2d.fHeight = fHeight;
        }
        ph2d.fTheta = G.RandomNumber(-30, 30) * 0.1f;
        ph2d.vPosition.X = x;
        ph2d.vPosition.Y = y;
        ph2d.vPosition.Z = z;
        ph2d.bVisible = true;
        // BuildTransform runs before the material and attributes are set; the transform uses only
        // size, angle and position.
        ph2d.BuildTransform();
        ph2d.pMaterial = pMaterial;
        ph2d.dwAttribute1 = iAtt1;
        ph2d.dwAttribute2 = iAtt2;
        ph2d.iNext = iNext;
        if(bManaged) { g_2Ds.add(ph2d); }

        return ph2d;
    }


    /**
     * Draws a button 256 wide: the background stretched to 256 x iHeight, and white text centred
     * at x 128 with its baseline at 60% of the height. Every call makes a new texture, so pages
     * that create buttons per visit set bReleaseMaterial on them.
     */
    public static CMaterial CreateButton(CBitmap bmpBG, String str, int iSize, int iHeight) {
        CBitmap bmp = new CBitmap(); bmp.Create(256,iHeight);
        bmp.Clear();
        bmp.DrawImage(bmpBG.bitmap, 0,0,256,iHeight);
        bmp.SetColor(255,255,255,255);
        bmp.SetTextProperties(iSize, true, -0.2f, Paint.Align.CENTER);
        float fW = bmp.GetTextWidth(str);
        // Wide labels get a smaller font, measured at iSize: over 250 px it drops by 11, over 230
        // px by 8, over 200 px by 3. Example: size 45 text 240 px wide is drawn at 37.
        if(fW>250.0f) bmp.SetTextProperties(iSize - 11, true, -0.2f, Paint.Align.CENTER);
        else if(fW>230.0f) bmp.SetTextProperties(iSize-8, true, -0.2f, Paint.Align.CENTER);
        else if(fW>200.0f) bmp.SetTextProperties(iSize-3, true, -0.2f, Paint.Align.CENTER);
        bmp.DrawText(str, 128.0f, iHeight*0.6f);
        CMaterial mat = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmp.bitmap),true);

        return mat;
    }

    /**
     * Draws a 128x32 tab label. iColor 1 gives white text, used on the off background; any other
     * value gives black text, used on the on background.
     */
    public static CMaterial CreateTab(CBitmap bmpBG, String str, int iColor) {
        CBitmap bmp = new CBitmap(); bmp.Create(128,32);
        bmp.Clear();
        bmp.DrawImage(bmpBG.bitmap, 0,0,128,32);
        if(iColor==1) bmp.SetColor(255,255,255,255);
        else bmp.SetColor(255,0,0,0);
        bmp.SetTextProperties(18, true, 0f, Paint.Align.CENTER);
        float w = bmp.GetTextWidth(str);
        // At size 18, text wider than 125 px drops to 14 and text wider than 105 px drops to 16.
        if(w > 125) bmp.SetTextProperties(14, true, 0f, Paint.Align.CENTER);
        else if(w > 105) bmp.SetTextProperties(16, true, 0f, Paint.Align.CENTER);
        bmp.DrawText(str, 64f, 20.0f);
        CMaterial mat = G.CreateMaterial2D(CDataManager.CreateTextureFromBitmap(bmp.bitmap),true);
        return mat;
    }

    /**
     * Builds every shared button material once. CreateUI reuses these without bReleaseMaterial.
     * Most use the 128-high coloured backgrounds at size 45, with fixed sizes for a few labels;
     * Close uses the 64-high background at size 33.
     */
    public static void CreateButtonMaterials() {
        int iFontSize = 45;
        // VideoBtnMaterial fills matVideo, which is shared like the materials below.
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
        matMoreGames = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.more_games),40, 128);
        matRateUs = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.rate_us),iFontSize, 128);
        matSupport = CreateButton(bmpButtonBlue128, ISGlobal.context.getString(R.string.support),iFontSize, 128);
        matContactUs = CreateButton(bmpButtonBlue128, ISGlobal.context.getString(R.string.contact_us),39, 128);
        matCredits = CreateButton(bmpButtonBlue128, ISGlobal.context.getString(R.string.credits),iFontSize, 128);
        matUse = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.use),47, 128);
        matBuy = CreateButton(bmpButtonGreen128,ISGlobal.context.getString(R.string.buy),50, 128);
        matBack = CreateButton(bmpButtonOrange128, ISGlobal.context.getString(R.string.back),iFontSize, 128);

        iFontSize = 33;
        matClose = CreateButton(bmpButton, ISGlobal.context.getString(R.string.close),iFontSize, 64);

        CBitmap bmp = new CBitmap();
        // The tab bitmap serves four labels, is freed, and the same object is then reloaded with
        // the off image for the other four.
        bmp.CreateFromResource(ISGlobal.context,R.raw.img_tabon);
        matReproTabOn = CreateTab(bmp,ISGlobal.context.getString(R.string.reproduce),0);
        matUpgTabOn = CreateTab(bmp,ISGlobal.context.getString(R.string.upgrade),0);
        matInfoTabOn=CreateTab(bmp,ISGlobal.context.getString(R.string.info),0);
        matAbilityTabOn=CreateTab(bmp,ISGlobal.context.getString(R.string.abilities),0);
        bmp.Cleanup();
        bmp.CreateFromResource(ISGlobal.context,R.raw.img_taboff);
        matReproTabOff = CreateTab(bmp,ISGlobal.context.getString(R.string.reproduce),1);
        matUpgTabOff = CreateTab(bmp,ISGlobal.context.getString(R.string.upgrade),1);
        matInfoTabOff=CreateTab(bmp,ISGlobal.context.getString(R.string.info),1);
        matAbilityTabOff=CreateTab(bmp,ISGlobal.context.getString(R.string.abilities),1);
        bmp.Cleanup();
    }

    /**
     * Adds the in-game pause (1000) and skip (1001) buttons at the top left. They use attribute 2
     * (ATT1_INGAME) without the button flag, so they appear at full size without animation.
     */
    public static void CreateGameUI() {
        SHold2DDraw pH2D;
        pH2D = Create2D(0.1f, 0.1f, -0.45f * Main.fScreenCoef, 0.43f, 0.0f, 2, 1000, -1, matPause, true);

        // Levels are numbered chapter*10+episode, so the pause button stays hidden throughout
        // chapter 1.
        if(CLevel.g_iLevel<20) { pH2D.bVisible = false; }

        Create2D(0.1f, 0.1f, -0.45f * Main.fScreenCoef+0.13f, 0.43f, 0.0f, 2, 1001, -1, matSkip, true);
    }

    /**
     * Checks the touch against visible items in creation order and handles the first hit with a
     * known id. Returns true when the touch was consumed. Unlike ControlGameUI it does not test
     * bLive.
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
                        // Quit button of the multiplayer leave menu: leaves the room, turns
                        // multiplayer off and queues the return to the start screen.
                        case 215:
                            Main.PS = Main.EProgramState.PS_PAUSE_MENU;
                            pH2D.SetDead();
                            UI.g_GPServices.LeaveGame();
                            CMPGP.TurnOff();
                            g_iLastAction = UIA_GOTO_STARTUI;
                            return true;
                        case 207:
                            pH2D.SetDead();
                            g_iLastAction = UIA_RESUME_GAME;
                            return true;
                        // The skip button hides itself, stops camera movement and moves the camera
                        // index to its second-to-last position.
                        case 1001:
                            pH2D.bVisible = false;
                            G.g_bMoveCamera = false;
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
     * Draws the multiplayer label into a 256x64 texture, centred at x 140 rather than 128 on its
     * background.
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
     * Redraws the reproduction button in place and pushes it to its existing texture, so
     * matReproButton shows the change. iType 2 shows finish-now with a coin price, and 1 shows OK
     * with an energy cost and a coin price; any other type leaves only the background. iEnergy is
     * drawn only for type 1.
     */
    public static void UpdateReproButton(int iType, int iPrice, int iEnergy) {
        bmpReproButton.Clear();
        bmpReproButton.DrawImage(bmpButton.bitmap, 0,0,256,64);
        float w;
        switch (iType) {
            case 2: // FINISH NOW
                bmpReproButton.SetColor(255,255,255,255);
                bmpReproButton.SetTextProperties(25, true, 0f, Paint.Align.LEFT);
                // The finish-now label drops from 25 to 22 when it is wider than 100 px, keeping
                // it left of the coin icon at x 155.
                w = bmpReproButton.GetTextWidth(ISGlobal.context.getString(R.string.reproduce_finishnow));
                if(w > 100) bmpReproButton.SetTextProperties(22, true, 0f, Paint.Align.LEFT);
                bmpReproButton.DrawText(ISGlobal.context.getString(R.string.reproduce_finishnow), 20, 43);
                bmpReproButton.SetTextProperties(27, true, 0f, Paint.Align.LEFT);
                bmpReproButton.DrawImage(bmpCoinImage.bitmap, 155,16,35,33);
                bmpReproButton.GoldColor();
                bmpReproButton.DrawText(String.valueOf(iPrice), 190, 43);
                break;
            case 1: // BUTTON OK
                bmpReproButton.SetColor(255,255,255,255);
                bmpReproButton.SetTextProperties(30, true, 0f, Paint.Align.LEFT);
                // OK drops to 25 when wider than 70 px and to 20 when wider than 100 px, leaving
                // room for the energy icon at x 70.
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
                bmpReproButton.DrawText(String.valueOf(iPrice), 195, 43);
                break;
        }
        texReproButton.UpdateFromBitmap();
    }


    /**
     * Adds the items for one page id. Id ranges: under 30 first-page and back buttons; under 60
     * chapter, episode and menu buttons; under 80 edit arrows; under 101 use/buy buttons and
     * dialogs; under 120 single-player extras and the video dialog; under 300 in-game menus; 301
     * to 307 the store. The dwAttribute2 value is what the touch handlers switch on. iNext names
     * the page ControlButtons builds once this button is full size, so a page chains in one button
     * at a time.
     */
    public static void CreateUI(int iPage) {
        SHold2DDraw h2d;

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
                // Back buttons 20 to 27 share one position. Each carries a different page flag
                // (attribute minus 5), so it dies with its page: 37 single-player, 69 episodes,
                // 133 edit hero, 261 edit queen, 517 multiplayer, 1029 menu, 4101 store, 16389
                // credits. Back 20 chains to 101, the single-player extras.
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

            // Buttons stack down from y 0.53 in steps of 0.18. iNext defaults to a back button: 20
            // for chapter ids and 21 for ids from 43 up.
            fDist = 0.18f;
            fX = -0.33f * Main.fScreenCoef;
            fWS = 1f;

            int iNext = -1;
            if (iPage < 43) iNext = 20; else iNext = 21;
            CMaterial mtBtn = null;
            fY = 0.53f;
            fW = 0.34f;
            fH = 0.17f;

            switch (iPage) {
                // Chapter k sits at 0.53 - (iChapter - k + 1) * 0.18, so the current chapter is
                // highest and chapter 1 lowest. Example: with iChapter 3, chapter 1 is at -0.01,
                // chapter 2 at 0.17 and chapter 3 at 0.35. A finished chapter is blue with a slow
                // 0.2 wave and chains to the next chapter; the current one is green with wave 1
                // and ends the chain with back 20.
                case 31:
                    //chapter 1
                    fY -= G.g_Profile.iChapter * fDist;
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
                    // Chapter 5 has no next chapter and turns blue only once the profile has the
                    // FINISHED flag.
                    if ((G.g_Profile.iUserActions & SProfile.FINISHED) > 0) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.chapter5),
                                iBtnFontSize, 128);
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.chapter5), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 35, iNext, mtBtn, true);
                    break;
                // Episodes use the same layout with g_iMaxEpisodes in place of the chapter.
                // Episode k is blue when its chapter is already beaten or a later episode is
                // listed, and chains to episode k+1 only while k is below g_iMaxEpisodes;
                // otherwise the chain ends with back 21.
                case 43:
                    //episode 1
                    fY -= g_iMaxEpisodes * fDist;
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
                    // Episode 5 is always the last one, so it is blue only in a beaten chapter.
                    if (g_iSelectedChapter < G.g_Profile.iChapter) {
                        mtBtn = CreateButton(
                                bmpButtonBlue128,
                                ISGlobal.context.getString(R.string.episode5), iBtnFontSize, 128);
                        fWS = 0.2f;
                    } else
                        mtBtn = CreateButton(bmpButtonGreen128, ISGlobal.context.getString(R.string.episode5), iBtnFontSize, 128);
                    h2d = Create2D(fW, fH, fX, fY, 0, 69, 47, iNext, mtBtn, true);
                    break;

                // Menu page: four centred buttons 0.18 apart, chained 50 to 53 and then 54. They
                // return early, so bReleaseMaterial stays unset and ControlButtons keeps the
                // shared materials.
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
                    // Left column: a social page link (54) chaining to the menu's back 25, then
                    // sound (56) and music (57) toggles showing their current state, and the
                    // sign-in button (55) only when services exist.
                    fW = 0.13f;
                    fH = fW;
                    fX = -0.39f * Main.fScreenCoef;
                    fY = -0.26f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 1029, 54, 25, matFBLogo, true);
                    h2d.fWaveSpeed = 0.1f;

                    fW = 0.15f;
                    fH = 0.15f;
                    fY = -0.05f;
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
                    if (g_GPServices != null) {
                        // Shows sign-out while connected or connecting. OnConnectToGoogle swaps
                        // the material when the state changes.
                        if (g_GPServices.g_GoogleApiClient.isConnected() || g_GPServices.g_GoogleApiClient.isConnecting())
                            mSign = matGPSignOut;
                        else mSign = matGPSignIn;

                        g_h2dGPSign = Create2D(0.35f, 0.11f, -0.34f * Main.fScreenCoef, -0.41f, 1, 1029, 55, -1, mSign, true);
                        g_h2dGPSign.fWaveSpeed = 0f;
                    }

                    return;
                default:
                    return;
            }
            // Reached only by the chapter and episode cases, whose materials are made on each
            // call; ControlButtons releases them when the button is removed.
            h2d.bReleaseMaterial = true;
            h2d.fWaveSpeed = fWS;
        } else if (iPage < 80) {
            // Edit-page arrows. A positive width points right at x 0.37; a negative width mirrors
            // the arrow to x -0.37. Rows: y 0.05 for hero skin (61/62) or queen skin (67/68), 0.2
            // for crown (63/64), -0.1 for armour (65/66). Their x is not scaled by fScreenCoef.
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
            // bDestroyNext false: an arrow removed at the end of its range does not take other
            // buttons with it.
            h2d.bDestroyNext = false;
        } else if (iPage < 101) {
            // Use and buy buttons at x 0.56, on the same rows as the arrows. 81, 82, 84 and 86
            // equip an owned item; 83 and 85 buy one.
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

                // Buy-gems dialog. Panel 87 has id 0, so it is not touchable; it chains buy 88,
                // then later 89. The panel's 8205 adds ATT1_FAST to the buttons' 8197.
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
                // Rate dialog on the ATT1_ASK_RATE page: panel 90, rate button 91, then later 92.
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
                case 93:
                    // Discount badge on the first page, with attribute 21 like Play. Its material
                    // is made on each call and released with the button.
                    CMaterial mtDiscount = DiscountBtnMaterial();
                    //add discount button
                    h2d = Create2D(0.3f, 0.15f, 0f, 0.42f, -0.5f, 21, 93, -1, mtDiscount, true);
                    h2d.fWaveSpeed = 0.3f;
                    h2d.bReleaseMaterial = true;
                    return;
                // Discount dialog, laid out like 87 to 89, with ids 95 and 96.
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
                // Saved-game dialog. OK (98) restores the cloud profile and cancel (99) only
                // closes.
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
                    // The cancel label is made on each call and freed when its button is removed.
                    CMaterial mtCancel = CreateButton(
                            bmpButtonOrange128,
                            ISGlobal.context.getString(android.R.string.cancel), 45, 128);
                    //add cancel button
                    h2d = Create2D(0.3f, 0.15f, -0.16f, -0.26f, -0.5f, 2053, 99, -1, mtCancel, true);
                    h2d.fWaveSpeed = 0.3f;
                    h2d.bReleaseMaterial = true;
                    return;
                // Free-video button at the top left, created only when a video is available.
                case 100:
                    //add watch video
                    h2d = Create2D(0.3f, 0.15f, -0.38f * Main.fScreenCoef, 0.42f, -0.5f, 21, 100, -1, matVideo, true);
                    h2d.fWaveSpeed = 0.8f;
                    return;
                default:
                    return;
            }
            // Left false so that removing one of these does not cascade to other buttons.
            h2d.bDestroyNext = false;
        } else if (iPage < 120) {
            float fX, fY, fW, fH;
            // Single-player extras, reached through back 20's iNext. Item 101 is the logo with id
            // 0; the multiplayer button takes id 101 on the same page.
            fX = 0.1f * Main.fScreenCoef;
            switch (iPage) {
                case 101:
                    fW = 0.75f;
                    fH = 0.36f;
                    fY = 0.27f;
                    h2d = Create2D(fW, fH, fX, fY, 0, 37, 0, -1, matLogo, true);
                    h2d.fWaveSpeed = 0.1f;

                    // Multiplayer appears only with services and from chapter 2 episode 2, or from
                    // chapter 3 on.
                    if (g_GPServices != null && (G.g_Profile.iChapter > 2 || G.g_Profile.iChapter > 1 && G.g_Profile.iEpisode > 1)) {
                        fW = 0.43f;
                        fH = 0.13f;
                        fY = -0.05f;
                        h2d = Create2D(fW, fH, fX, fY, 0, 37, 101, -1, matMultiplayer, true);
                        h2d.fWaveSpeed = 0.25f;
                    }

                    // The store button (102) appears from chapter 2 on.
                    if (G.g_Profile.iChapter > 1) {
                        fW = 0.17f;
                        fH = fW;
                        fY = -0.28f;
                        h2d = Create2D(fW, fH, fX, fY, 0, 37, 102, -1, matStore, true);
                        h2d.fWaveSpeed = 0.3f;
                    }
                    break;
                // Video dialog: OK (103) plays the video and later (104) closes.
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
            // In-game menus. Every id here first sets the pause-menu state; the multiplayer
            // variants switch back to gameplay so the match keeps running. Panels use attribute 14
            // (INGAME, BUTTON, FAST) and buttons use 6 (INGAME, BUTTON).
            float fY = -0.28f, fW = 0.3f, fH = 0.15f;
            Main.PS = Main.EProgramState.PS_PAUSE_MENU;
            switch (iPage) {
                // Panel 201 with a single OK button (202).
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
                // Panel with restart and quit; in multiplayer the chain skips to 209, quit only.
                case 203:
                    fW = 0.75f;
                    fH = 0.75f;
                    int iNext = 204;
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
                // Pause menu: resume (207) plus sound (220) and music (221) toggles, then restart
                // and quit. 208 and 209 create buttons with ids 204 and 205, so ControlGameUI
                // treats them like that pair.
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
                // Objective panel. Its OK carries id 207, so tapping it resumes the game.
                case 210:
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
                    h2d = Create2D(fW, fH, 0, fY - 0.05f, -0.5f, 6, 207, -1, matOK, true);
                    h2d.fWaveSpeed = 0.8f;
                    break;

                // Multiplayer leave menu: resume (207) and quit (215).
                case 213:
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
            // Store. Gem packs sit on the left at -0.35*1.75 and coin packs on the right at
            // 0.27*1.75. The chain runs 301, 303, 305, 306, 307 and ends with store back 26; 301
            // and 303 each add two items. Each material is loaded here and released with its item.
            SHold2DDraw h2dProf;
            float fBase = 1.75f;
            switch (iPage) {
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
            h2dProf.bReleaseMaterial = true;
        }
    }
	
	/**
	 * Finishes a level start. Level 11 moves the look-at point 5 along X. Levels under 13 and
	 * level 23 go straight to gameplay with g_bShowPoses off. Other levels show the objective menu
	 * and then either switch g_bShowPoses off in multiplayer or call G.Logic. Hiding the skip
	 * button relies on CreateGameUI having already added it.
	 */
	private static void LevelLoadSpecific()
	{
		if (CLevel.g_iLevel == 11){G.vLookatPos.X += 5;}
		if (CLevel.g_iLevel < 13 || CLevel.g_iLevel == 23) { Main.PS = Main.EProgramState.PS_GAMEPLAY; G.g_bShowPoses = false;}
		else 
		{
			ShowObjectiveMenu();
			if (CMPGP.MPState > 0)
				G.g_bShowPoses = false;
			else G.Logic();
		}
		if (G.g_bShowPoses == false) Get2D(1001).bVisible = false;
	}
	
	/**
	 * Leaves the start screen and loads level iLevel. It hides the info panel and plus buttons,
	 * removes every START item, cleans up the old level, loads the new one and adds the pause and
	 * skip buttons. Only after that does it reset gold and aim the camera at the selected
	 * character, which must exist once Load returns. Example: chapter 2 episode 3 loads level 23.
	 */
	public static void StartEpisode(int iLevel)
	{ 
		g_iLastAction = UIA_NOTHING;
		g_bInfoLive = false;
		g_h2DPlusGold.bVisible = false;
		g_h2DPlusGem.bVisible = false;
		DestroyUIs(ATT1_START);
		CLevel.Cleanup();
		CLevel.Load(iLevel);         			
		CreateGameUI();
		
		g_fTimeForObjectiveMenu = 0;
		G.g_iGold = G.g_Profile.iInitialGold;   			
		G.vLookatPos.SetTo(G.g_pSelectedChar.control.vPosition);
		
		LevelLoadSpecific();
	}
	
	/**
	 * Episode count per chapter: 3 for chapter 1, 4 for chapter 2, 5 for chapters 3 to 5, and -1
	 * for any other value.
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
	 * Handles taps on the in-game menu buttons. Only visible, live items with a positive id count,
	 * and the first hit returns.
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
					case 202: case 205:
						pH2D.SetDead(); 
						// OK goes to the next level only below level 13. Every other 202 or 205
						// tap returns to the start screen, leaves a multiplayer match or, outside
						// one, saves to the cloud once the account was checked, and shows an ad.
						if (CLevel.g_iLevel < 13 && pH2D.dwAttribute2 == 202)
							g_iLastAction = UIA_LOAD_NEXT_LEVEL;
						else 
						{
							if (CMPGP.MPState > 0)
							{
								g_GPServices.LeaveGame();
								CMPGP.TurnOff();
							}
							else if (g_GPServices != null) if ((G.g_Profile.iUserActions & SProfile.ACOUNT_CHECKED_FOR_SAVE) > 0) g_GPServices.SaveGame();
							g_iLastAction = UIA_GOTO_STARTUI;
							Main.mainActivity.ShowAd();  
						}
						return;	
					case 204: 
						pH2D.SetDead(); 
						g_iLastAction = UIA_RESTART_LEVEL;
						return;	
					case 207:
						pH2D.SetDead(); 
						g_iLastAction = UIA_RESUME_GAME; 
						return;	
					// The sound toggle swaps the icon and the flag. The music toggle also stops
					// what is playing when switched off.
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
	 * Handles one start-screen tap. On the first page it first casts a ray from the touch into the
	 * 3D scene: hitting the hero or the queen opens their edit page, and hitting a card runs its
	 * two-tap purchase. Otherwise the touch is tested against the 2D items in creation order, and
	 * the first live, visible hit with a known id is handled. Ids for closing buttons break out of
	 * the switch to the shared code at the bottom, which kills the button and returns to the first
	 * page.
	 */
	public static void ControlStartUI()
	{
		int i;
	///////////////// select a new character///////////////////////////////////////////////////////////////////
		if (g_iCurPage == ATT1_FIRSTPAGE) 
    	{
    		CVector3 vRayPos = new CVector3();
    		CVector3 vRayDir = new CVector3(); 
    		
    		// The ray uses the raw pixel touch together with the camera's projection and view
    		// matrices.
    		CMath.RayFromScreen(G.g_fWidth, G.g_fHeight, 
    						G.g_fTouchX[0], G.g_fTouchY[0], 
    						G.camera.GetProjectionMatrix(), G.camera.GetViewMatrix(),
    						vRayPos, vRayDir);
    		
			// 1 is the hero and 2 the queen. The oldest button is killed so the page starts
			// closing; the edit page is built once no buttons remain.
			i = SelectedMember(vRayPos, vRayDir);
			if (i > 0) 
			{
				switch (i)
				{
				case 1:	{ SHold2DDraw pH2D = GetFirstButton(false); 
						  if (pH2D != null) pH2D.SetDead(); 
						  g_iLastAction = UIA_CREATE_EDITHERO_PAGE; 
						  return; 
						}
				case 2:	{ SHold2DDraw pH2D = GetFirstButton(false); 
						  if (pH2D != null) pH2D.SetDead(); 
						  g_iLastAction = UIA_CREATE_EDITQUEEN_PAGE; 
						  return; 
						}
				}
				return;
			}
						
			// Hero-level card, shown only below the maximum level. The first tap (iCap 1, price
			// showing) switches it to the confirm text; the second pays. Gems are checked on both
			// taps, and too few opens the buy-gems offer instead.
			if (G.g_Profile.iHeroLevel < SHeroProp.MAX_LEVEL)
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
							// Buying a level resets hero experience to 0, saves, redraws the card
							// and HUD, and unlocks the achievement for the new level.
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
						g_iLastAction = UIA_OFFER_BUYGEM; 
					}
					return;
				}
			}
 
			// Queen card. iEnergy plays the role iCap plays for the hero card (1 shows the
			// upgrade, 0 shows confirm), and iCap holds the upgrade type passed to UpgradeQueen.
			// After a purchase the card is disabled until QueenRecommendedUpgrade runs again.
			G.charUIItem.UpdateMatrices(suiQueen.mWorld); 
			if (suiQueen.bEnable && G.charUIItem.NearestIntersectPos(vRayPos, vRayDir, m_fTmpDist, null, false) )
			{    				
				CSP.PlaySound(CSP.ESoundID.SID_CLICK);
				if (G.g_Profile.iGems >= suiQueen.iPrice) 	
				{
					if (suiQueen.iEnergy == 1) UpdateSUIQueen(0);
					else
					{
						G.g_Profile.iUserActions |= SProfile.QUEEN_UPGRADED;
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
					g_iLastAction = UIA_OFFER_BUYGEM; 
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
					// The rate button in the rate dialog also closes the dialog, then falls
					// through to record the rating and open the store listing.
					case 91: pH2D.SetDead(); g_iLastAction = UIA_CREATE_FIRST_PAGE;	
					// falls through
					case 50: { G.g_Profile.iUserActions |= SProfile.APP_RATED; G.g_Profile.Save(); ShowWebPage("market://details?id=com.seldedor.android.colony", "android.intent.action.VIEW", false);  return;	} 
					case 51: { ShowWebPage("http://www.gamestudio.example", "android.intent.action.VIEW", true); return;	} 
					case 52: { SendEmail();	 return;	} 
					case 53: { pH2D.SetDead(); g_iLastAction = UIA_CREATE_CREDITS; return;	} 
					case 54: { ShowWebPage("https://www.facebook.com/pages/Example-fanpage/000000000000000", "android.intent.action.VIEW", true); return;	} 
					// The sign-in toggle is ignored while connecting. Signing out switches the
					// icon at once; a connect updates it later through OnConnectToGoogle.
					case 55: 
						{ 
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
					// Play opens the chapter list and, from chapter 2 on, tries to connect to
					// services when they are enabled and no earlier attempt failed.
					case 1: 
						pH2D.SetDead(); g_iLastAction = UIA_CREATE_SINGLEPLAYER_PAGE;
						if (G.g_Profile.iChapter > 1 && g_GPServices != null && CGPServices.bUseService && !CGPServices.bAttemptFailed) g_GPServices.Connect();
						return;
					case 2: pH2D.SetDead(); g_iLastAction = UIA_CREATE_MENU_PAGE; return;
					// Queen skins run from 1 to 64 as single bits. Next (67) creates the previous
					// arrow when leaving skin 1 and removes itself on reaching 64; previous (68)
					// mirrors this. Example: from skin 32, next gives 64 and arrow 67 dies.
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
					// Hero skin, crown and armour arrows follow the same pattern between the
					// SHeroProp start and end bits.
					case 61: 
						if (m_iCurSkin == SHeroProp.HERO_BODY_START) CreateUI(62);
						m_iCurSkin <<= 1; 
						if (m_iCurSkin == SHeroProp.HERO_BODY_END) pH2D.SetDead();
						OnSkinChanged(); return;
					case 62: 
						if (m_iCurSkin == SHeroProp.HERO_BODY_END) CreateUI(61);
						m_iCurSkin >>= 1; 
						if (m_iCurSkin == SHeroProp.HERO_BODY_START) pH2D.SetDead();    						
						OnSkinChanged(); return;
					case 63: 
						if (m_iCurCrown == SHeroProp.HERO_CROWN_START) CreateUI(64);
						m_iCurCrown <<= 1; 
						if (m_iCurCrown == SHeroProp.HERO_CROWN_END) pH2D.SetDead();    						
						OnCrownChanged(); return;
					case 64: 
						if (m_iCurCrown == SHeroProp.HERO_CROWN_END) CreateUI(63);
						m_iCurCrown >>= 1; 
						if (m_iCurCrown == SHeroProp.HERO_CROWN_START) pH2D.SetDead();    						
						OnCrownChanged(); return;
					case 65: 
						if (m_iCurArmor == SHeroProp.HERO_ARMOR_START) CreateUI(66);
						m_iCurArmor <<= 1; 
						if (m_iCurArmor == SHeroProp.HERO_ARMOR_END) pH2D.SetDead();    						
						OnArmorChanged(); return;
					case 66: 
						if (m_iCurArmor == SHeroProp.HERO_ARMOR_END) CreateUI(65);
						m_iCurArmor >>= 1; 
						if (m_iCurArmor == SHeroProp.HERO_ARMOR_START) pH2D.SetDead();    						
						OnArmorChanged(); return;
					case 3: ShowWebPage("market://search?q=pub:seldedor", "android.intent.action.VIEW", false); return;
					// Back buttons. 21 returns from episodes to chapters. 22 and 23 leave the edit
					// pages and kill all buttons through SetPageToDead, since arrows and use/buy
					// buttons do not cascade. 24 cancels matchmaking. 26 returns from the store to
					// the chapter list and 27 from credits to the menu.
					case 21: g_bInfoLive = false; pH2D.SetDead(); g_iLastAction = UIA_CREATE_SINGLEPLAYER_PAGE; return;	
					case 22: 
					case 23: g_bInfoLive = false; SetPageToDead(); pH2D.SetDead(); g_iLastAction = UIA_CREATE_FIRST_PAGE; return;
					case 24: CancelMultiplayer();	 return;	
					case 26: g_bInfoLive = false; pH2D.SetDead();	g_iLastAction = UIA_CREATE_SINGLEPLAYER_PAGE;	return;					
					case 27: g_bInfoLive = false; pH2D.SetDead();	g_iLastAction = UIA_CREATE_MENU_PAGE;	return;
					// Discount purchase with a fixed product id and request code.
					case 95:
						CBilling.Purchase(Main.mainActivity, "mw_discount", 765);
						return;
					case 102:
					case 501:
					case 502:
					// Opening the shop needs product prices. Every entry button except 102 closes
					// the whole page, from its first live button, instead of itself.
					case 88: 
							// Prices must be fetched first. If that fails, only an error message
							// shows and the page stays open.
							if (CBilling.GetProductsPrice() == false)
								{AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_err_getprice), 4);}
							else
							{  
								g_h2DPlusGold.bVisible = false;
								g_h2DPlusGem.bVisible = false;
								if (pH2D.dwAttribute2 != 102) pH2D = GetFirstButton(true);
								SetPageToDead(); if (pH2D != null) pH2D.SetDead(); 
								g_iLastAction = UIA_CREATE_STORE_PAGE; 
							}
							return; 
					case 100: pH2D.SetDead(); g_iLastAction = UIA_CREATE_ASK_FOR_VIDEO; return;
					// Episode buttons 43 to 47 map to episodes 1 to 5.
					case 43: case 44: case 45: case 46: case 47: 
							pH2D.SetDead(); 
							g_iSelectedEpisode = pH2D.dwAttribute2 - 42; 
							g_iLastAction = UIA_START_EPISODE; return;	
					// Chapter buttons 31 to 35 map to chapters 1 to 5.
					case 31: case 32: case 33: case 34: case 35: 
							pH2D.SetDead(); 
							CMPGP.MPState = 0; 
							g_iLastAction = UIA_CREATE_EPISODES_PAGE; 
							g_iSelectedChapter = pH2D.dwAttribute2 - 30; 
							// The current chapter lists only the episodes reached so far; older
							// chapters list all of theirs. Example: with profile chapter 2 episode
							// 3, tapping chapter 2 gives 3 episode buttons, and tapping chapter 1
							// gives 3 from GetMaxEpisode.
							if (g_iSelectedChapter == G.g_Profile.iChapter) g_iMaxEpisodes = G.g_Profile.iEpisode;
							else g_iMaxEpisodes = GetMaxEpisode(g_iSelectedChapter);
							return;										
					// These ids reach the shared close-to-first-page code after the switch.
					case 20: case 25: case 89: case 92: case 96: case 99: case 104:	break;
					// Multiplayer needs at least 10 gems; with fewer, the buy-gems offer opens.
					// While connecting, or while a room cannot be joined, only a message shows.
					// When disconnected, a connect starts and the player taps again.
					case 101: 
								if (G.g_Profile.iGems >= 10) 
								{
									if (g_GPServices.g_GoogleApiClient.isConnecting() || !g_GPServices.bCanJoinRoom) 
										{AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_connecting), 3);}
									else
									{
										if (g_GPServices.g_GoogleApiClient.isConnected()) 
										{ 
											pH2D.SetDead(); g_iLastAction = UIA_CREATE_MULTIPLAYER_PAGE; 
										}
										else g_GPServices.Connect();
									}
								}
								else	{ pH2D.SetDead(); g_iLastAction = UIA_OFFER_BUYGEM; return; }
								return;
					// Copies the cloud profile over the local one, saves it, then breaks to the
					// shared close-to-first-page code.
					case 98: 	G.g_Profile.SetTo(g_GPServices.g_SavedProfile); 
								G.g_Profile.Save();
								AddMessage(EMessageType.MSG_ERROR, ISGlobal.context.getString(R.string.msg_load_success), 4);
								break;
					case 93: pH2D.SetDead(); 
							 g_iLastAction = UIA_OFFER_DISCOUNT; return;
					// Plays the video ad. The gem reward is added later by StartUI once
					// CVideoAd.bAddGems is set.
					case 103: pH2D.SetDead(); CVideoAd.Show(Main.mainActivity); g_iLastAction = UIA_CREATE_FIRST_PAGE; return;
					// Pack purchases, each with a fixed product id and request code.
					case 306: CBilling.Purchase(Main.mainActivity, "mw_coin1000", 763); return;
					case 307: CBilling.Purchase(Main.mainActivity, "mw_coin2500", 764); return;
					case 305: CBilling.Purchase(Main.mainActivity, "mw_coin300", 762); return;
					case 303: CBilling.Purchase(Main.mainActivity, "mw_gem6000", 760); return;
					case 302: CBilling.Purchase(Main.mainActivity, "mw_gem3000", 759); return;
					case 304: CBilling.Purchase(Main.mainActivity, "mw_gem12000", 761); return;
					case 301: CBilling.Purchase(Main.mainActivity, "mw_gem1000", 758); return;
					// Use buttons copy the previewed item into the profile without saving it, then
					// close themselves.
					case 81: G.g_Profile.iHSkin = m_iCurSkin; pH2D.SetDead(); return;
					case 82: G.g_Profile.iHCrown = m_iCurCrown; pH2D.SetDead(); return;
					// Buying a crown spends the gems, sets its unlocked bit, equips it, redraws
					// the info panel without the price and saves. With too few gems, the whole
					// edit page closes and the buy-gems offer follows.
					case 83: if (G.g_Profile.iGems >= SHeroProp.CrownPrice(m_iCurCrown))
							 {
								G.g_Profile.iGems -= SHeroProp.CrownPrice(m_iCurCrown);
								G.g_Profile.iHeroUnlockeds |= m_iCurCrown;
								G.g_Profile.iHCrown = m_iCurCrown;
								pH2D.SetDead();
								UpdateInfo512(ATT1_EDITHERO,0,0);
								G.g_Profile.Save();
								UpdateGUITexts();
							 }
							 else { pH2D.SetDead(); g_iLastAction = UIA_OFFER_BUYGEM; g_bInfoLive = false; SetPageToDead();}
							 return; 
					case 84: G.g_Profile.iHArmor = m_iCurArmor; pH2D.SetDead(); return;
					case 85: if (G.g_Profile.iGems >= SHeroProp.ArmorPrice(m_iCurArmor))
							 {
								G.g_Profile.iGems -= SHeroProp.ArmorPrice(m_iCurArmor);
								G.g_Profile.iHeroUnlockeds |= m_iCurArmor;
								G.g_Profile.iHArmor = m_iCurArmor;
								pH2D.SetDead();
								UpdateInfo512(ATT1_EDITHERO,0,0);
								G.g_Profile.Save();
								UpdateGUITexts();
							 }
							 else { pH2D.SetDead(); g_iLastAction = UIA_OFFER_BUYGEM; g_bInfoLive = false; SetPageToDead();}
							 return; 
					case 86: G.g_Profile.iQSkin = m_iCurQSkin; pH2D.SetDead(); return; 
					// Ids not listed keep the scan going, so an item further on can still match.
					default: continue;
				}
				// buttons that close the current page and return to the first page
				g_h2dGPSign = null; pH2D.SetDead(); g_iLastAction = UIA_CREATE_FIRST_PAGE;
				break;
			}
		}
	}
		
	/**
	 * Current value of a queen upgrade, derived from the profile levels through SQueenProp. Child
	 * power returns the level itself. Unknown types give 0.
	 */
	private static float GetCurValQUpgrade(int iUpgrade)
	{
		switch (iUpgrade)
		{
			case CCharController.UT_Q_NUM_CAPS: return SQueenProp.NumChildCaps(G.g_Profile.iQNumCapsLevel);
			case CCharController.UT_Q_MAX_ENERGY: return SQueenProp.MaxEnergy(G.g_Profile.iQMaxEnergyLevel);
			case CCharController.UT_Q_EPR: return SQueenProp.EnergyProductionRate(G.g_Profile.iQEngProRateLevel);
			case CCharController.UT_Q_REPRO_TIME: return SQueenProp.ReproTime(G.g_Profile.iQReproTimeLevel);
			case CCharController.UT_Q_CHILD_POWER: return G.g_Profile.iQChildrenBasePowerLevel;
		}
		return 0;
	}
	
	/**
	 * Profile level of a queen upgrade type, or 0 for unknown types.
	 */
	private static int GetLevelQUpgrade(int iUpgrade)
	{
		switch (iUpgrade)
		{
			case CCharController.UT_Q_NUM_CAPS: return G.g_Profile.iQNumCapsLevel;
			case CCharController.UT_Q_MAX_ENERGY: return G.g_Profile.iQMaxEnergyLevel;
			case CCharController.UT_Q_EPR: return G.g_Profile.iQEngProRateLevel;
			case CCharController.UT_Q_REPRO_TIME: return G.g_Profile.iQReproTimeLevel;
			case CCharController.UT_Q_CHILD_POWER: return G.g_Profile.iQChildrenBasePowerLevel;
		}
		return 0;
	}
	
	/**
	 * Label of a queen upgrade type, or an empty string for unknown types.
	 */
	private static String GetStrQUpgrade(int iUpgrade)
	{
		switch (iUpgrade)
		{
			case CCharController.UT_Q_NUM_CAPS: return ISGlobal.context.getString(R.string.num_caps);
			case CCharController.UT_Q_MAX_ENERGY: return ISGlobal.context.getString(R.string.max_energy);
			case CCharController.UT_Q_EPR: return ISGlobal.context.getString(R.string.epr);
			case CCharController.UT_Q_REPRO_TIME: return ISGlobal.context.getString(R.string.repro_time);
			case CCharController.UT_Q_CHILD_POWER: return ISGlobal.context.getString(R.string.children_basepower);
		}
		return "";
	}
	
	/**
	 * Redraws the queen card. When it is showing an upgrade (iEnergy 1), it switches to the
	 * confirm text and iUpgrade is ignored. Otherwise it shows iUpgrade's current and next value
	 * with the gem price, stores the type in iCap and sets iEnergy to 1. The materials are created
	 * only on the first call.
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
			// GetNextUpgrade returns the next value and writes the price into iGold[0].
			float fNext = CCharController.GetNextUpgrade(iUpgrade, fCur, GetLevelQUpgrade(iUpgrade), iGold);
			suiQueen.iCap = iUpgrade;
			suiQueen.UpgradeUITexture(GetStrQUpgrade(iUpgrade),fCur,fNext,iGold[0],true,true);
			suiQueen.iEnergy = 1;
			
			suiQueenInfo.QueenInfoTexture(ISGlobal.context.getString(R.string.recommended_upgrade));
		}			
		if (suiQueen.material == null) suiQueen.material	= G.CreateMaterial2D(suiQueen.texture, false);
		if (suiQueenInfo.material == null) suiQueenInfo.material	= G.CreateMaterial2D(suiQueenInfo.texture, false);
	}	

	/**
	 * Toggles the hero-level card. With iCap 1 it shows the confirm text and sets iCap to 0.
	 * Otherwise it shows level, experience and price and sets iCap to 1. The price depends on the
	 * level and on the experience still missing, which is needed minus current.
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
	 * Shows the card for SQueenProp's recommended upgrade, or disables it when -1 signals none.
	 * iEnergy is reset first so UpdateSUIQueen takes the show-upgrade path rather than confirm.
	 */
	static public void QueenRecommendedUpgrade()
	{
		int iUpgrade = SQueenProp.GetRecommendedUpgrade();

		if(iUpgrade > -1)
		{
			suiQueen.iEnergy = 0;
			UI.UpdateSUIQueen(iUpgrade);
			suiQueen.bEnable = true;
		}
		else
		{
			suiQueen.bEnable = false;
		}
	}

	/**
	 * Builds the start-screen page for a queued action. ControlButtons calls it once no buttons
	 * remain, after DestroyUIs has removed the old page. It resets the camera target to 11 and
	 * clears g_iLastAction, so a case can queue a follow-up. The rate and discount checks only set
	 * g_iCurPage and g_iLastAction and build no buttons, so the next ControlButtons call runs the
	 * queued action.
	 */
	static public void DoUIAction(int iAction)
	{
		float fY				= -0.3f;
		CVector3 v = new CVector3();

		m_fCamDist = 11.0f;
		g_iLastAction = UIA_NOTHING;

		switch(iAction)
		{
			// Level 1 is reloaded as the start-screen backdrop before the first page is built.
			case UIA_GOTO_STARTUI:
				G.CleanupScene();
				CLevel.Load(1);
				Main.PS = Main.EProgramState.PS_START_UI;
				// falls through to build the main menu
			case UIA_CREATE_FIRST_PAGE:
			{
				// Asks for a rating at most twice unless already rated: once chapter and episode
				// both exceed 1, and again once both exceed 2. The flag is set before asking, so
				// each request happens only once.
				if((G.g_Profile.iUserActions & SProfile.APP_RATED) == 0)
				{
					if(((G.g_Profile.iUserActions & SProfile.ASKED_RATE1) == 0) && G.g_Profile.iChapter > 1 && G.g_Profile.iEpisode > 1)
					{
						G.g_Profile.iUserActions |= SProfile.ASKED_RATE1;
						g_iLastAction = UIA_ASK_FOR_RATE;
						g_iCurPage = ATT1_ASK_RATE;
						break;
					}
					else
					if(((G.g_Profile.iUserActions & SProfile.ASKED_RATE2) == 0) && G.g_Profile.iChapter > 2 && G.g_Profile.iEpisode > 2)
					{
						G.g_Profile.iUserActions |= SProfile.ASKED_RATE2;
						g_iLastAction = UIA_ASK_FOR_RATE;
						g_iCurPage = ATT1_ASK_RATE;
						break;
					}
				}

				// The discount dialog appears once, from chapter 3, to players who still see ads.
				if(G.g_Profile.bShowAds && ((G.g_Profile.iUserActions & SProfile.DISCOUNT) == 0) && G.g_Profile.iChapter > 2) 
				{
					G.g_Profile.iUserActions |= SProfile.DISCOUNT;
					g_iCurPage = ATT1_DISCOUNT;
					g_iLastAction = UIA_OFFER_DISCOUNT;
					break;
				}
				else
				{
					g_iCurPage = ATT1_FIRSTPAGE;

					// Tutorials: greetings on the very first start; hero selection from chapter 2
					// until the hero has been edited; queen upgrade once chapter and episode
					// exceed 1 until the queen has been upgraded; otherwise off.
					if(G.g_Profile.iChapter == 1 && G.g_Profile.iEpisode == 1)
					{
						CTutorial.LoadData();
						CTutorial.bEnable = true;
						CTutorial.SetState(CTutorial.EState.TS_HERO_GRRETINGS);
					}
					else
					if(G.g_Profile.iChapter > 1 && (G.g_Profile.iUserActions & SProfile.HERO_EDITED) == 0)
					{
						CTutorial.LoadData();
						CTutorial.bEnable = true;
						CTutorial.SetState(CTutorial.EState.TS_SELECT_HERO);
					}
					else
					if(G.g_Profile.iChapter > 1 && G.g_Profile.iEpisode > 1 && (G.g_Profile.iUserActions & SProfile.QUEEN_UPGRADED) == 0)
					{
						CTutorial.LoadData();
						CTutorial.bEnable = true;
						CTutorial.SetState(CTutorial.EState.TS_UPGRADE_QUEEN);
					}
					else
					{
						CTutorial.bEnable = false;
					}

					// Play starts the first-page chain. The discount badge shows in chapters 2 and
					// 3 for players who see ads, and the video button shows when a video is
					// available.
					UI.CreateUI(1);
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

					// With the queen unlocked, the hero walks right and the queen left; otherwise
					// the hero stays in the centre.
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
			// Edit hero: a closer camera (8), the current cosmetics copied for preview, and an
			// arrow only on sides where another item exists. Back 22 closes the page. The queen
			// walks off to the left.
			case UIA_CREATE_EDITHERO_PAGE:
				G.g_Profile.iUserActions |= SProfile.HERO_EDITED;
				m_fCamDist = 8.0f;
				m_iCurSkin = G.g_Profile.iHSkin;
				m_iCurCrown = G.g_Profile.iHCrown;
				m_iCurArmor = G.g_Profile.iHArmor;
				g_iCurPage	= ATT1_EDITHERO;

				if(m_iCurSkin != SHeroProp.HERO_BODY_END)
				{
					UI.CreateUI(61);
				}
				if(m_iCurSkin != SHeroProp.HERO_BODY_START)
				{
					UI.CreateUI(62);
				}

				if(m_iCurCrown != SHeroProp.HERO_CROWN_END)
				{
					UI.CreateUI(63);
				}
				if(m_iCurCrown != SHeroProp.HERO_CROWN_START)
				{
					UI.CreateUI(64);
				}

				if(m_iCurArmor != SHeroProp.HERO_ARMOR_END)
				{
					UI.CreateUI(65);
				}
				if(m_iCurArmor != SHeroProp.HERO_ARMOR_START)
				{
					UI.CreateUI(66);
				}

				UI.CreateUI(22);
				g_h2DInfo.vPosition.Set(-0.250f, 0.0f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				UpdateInfo512(ATT1_EDITHERO, 0, 0);
				v.Set(0.0f, 0.4f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(-11.0f, fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
			break;
			// Edit queen: skins run from 1 to 64. The hero walks off to the right and the queen
			// comes forward.
			case UIA_CREATE_EDITQUEEN_PAGE:
			{
				m_iCurQSkin = G.g_Profile.iQSkin;
				g_iCurPage	= ATT1_EDITQUEEN;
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
			// Chapter list: the chain starts at chapter 1 and ends with back 20 and the
			// single-player extras. Both characters walk off to the left.
			case UIA_CREATE_SINGLEPLAYER_PAGE:
			{
				g_iCurPage	= ATT1_SINGLEPLAYER;
				UI.CreateUI(31);
				g_h2DPlusGold.bVisible = true;
				g_h2DPlusGem.bVisible = true;

				v.Set(-9.0f, 0.1f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(-11.0f, fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
				break;
			}
			// Episode list, with the info panel listing objectives and rewards for each episode.
			case UIA_CREATE_EPISODES_PAGE:
			{
				g_iCurPage	= ATT1_EPISODES;
				UI.CreateUI(43);
				g_h2DInfo.vPosition.Set(0.080f * Main.fScreenCoef, 0.0f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				UpdateInfo512(ATT1_EPISODES, g_iSelectedChapter, g_iMaxEpisodes);
				break;
			}
			// Matchmaking starts at once; back 24 cancels it.
			case UIA_CREATE_MULTIPLAYER_PAGE:
			{
				g_iCurPage	= ATT1_MULTIPLAYER;
				UI.CreateUI(24);//quick game
				g_GPServices.StartQuickGame();
				g_h2DInfo.vPosition.Set(0.0f, 0.0f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				UpdateInfo512(ATT1_MULTIPLAYER, 0, 0);
				break;
			}
			case UIA_CREATE_MENU_PAGE:
			{
				g_iCurPage	= ATT1_MENU;
				UI.CreateUI(50);
				v.Set(-9.0f, 0.1f, 0.0f);
				ccUIHero.SetTargetPos(v);
				v.Set(-11.0f, fY, 0.0f);
				ccUIQueen.SetTargetPos(v);
				break;
			}
			// Each dialog first draws its text into bmpInfo512; the panel that CreateUI then adds
			// shows it through matMenu.
			case UIA_ASK_FOR_RATE:
			{
				g_iCurPage	= ATT1_ASK_RATE;
				UpdateAskRateMenu();
				UI.CreateUI(90);
				break;
			}
			case UIA_OFFER_BUYGEM:
			{
				g_iCurPage	= ATT1_DISCOUNT;
				UpdateNotEnoughGem();
				UI.CreateUI(87);
				break;
			}
			case UIA_CREATE_ASK_FOR_VIDEO:
			{
				g_iCurPage	= ATT1_ASK_RATE;
				UpdateAskForVideo();
				UI.CreateUI(102);
				break;
			}
			case UIA_OFFER_DISCOUNT:
			{
				// The price request runs before the menu is drawn. The menu prints
				// CBilling.discountPrice when it is not null.
				CBilling.GetProductsPrice();

				g_iCurPage	= ATT1_DISCOUNT;
				UpdateDiscountMenu();
				UI.CreateUI(94);

				g_h2DPlusGold.bVisible = false;
				g_h2DPlusGem.bVisible  = false;
				break;
			}
			case UIA_SHOW_SAVED_GAME:
			{
				g_iCurPage	= ATT1_ASK_RATE;
				g_bInfoLive = false;
				UpdateShowSaveMenu();
				UI.CreateUI(97);
				break;
			}
			// g_iCurPage is left unchanged here. The credits back button 27 leads to the menu
			// page.
			case UIA_CREATE_CREDITS:
			{
				UpdateCreditsBG();
				UI.CreateUI(27);
				g_h2DInfo.vPosition.Set(0.0f, 0.05f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				break;
			}
			case UIA_CREATE_STORE_PAGE:
			{
				g_iCurPage	= ATT1_STORE;
				UI.CreateUI(301);
				UpdateInfo512(ATT1_STORE, 0, 0);
				g_h2DInfo.vPosition.Set(-0.04f * Main.fScreenCoef, -0.01f, 0.5f);
				g_h2DInfo.BuildTransform();
				g_bInfoLive = true;
				g_fInfoAlpha = 0.07f;
				break;
			}
			// An ad is shown before levels from chapter 2 on.
			case UIA_START_EPISODE:
			{
				CMPGP.MPState = 0;
				if(g_iSelectedChapter > 1)
				{
					Main.mainActivity.ShowAd();
				}
				StartEpisode(g_iSelectedChapter * 10 + g_iSelectedEpisode);
				break;
			}
			// Restart reloads the same level number and resets gold to the profile's starting
			// gold.
			case UIA_RESTART_LEVEL:
			{
				G.CleanupScene();
				CLevel.Load(CLevel.g_iLevel);
				CreateGameUI();
				G.g_iGold = G.g_Profile.iInitialGold;

				G.vLookatPos.SetTo(G.g_pSelectedChar.control.vPosition);

				LevelLoadSpecific();
				break;
			}
			case UIA_RESUME_GAME:
			{
				// The pause button reappears only from level 20, matching CreateGameUI.
				if(CLevel.g_iLevel > 19)
				{
					SHold2DDraw h = Get2D(1000);
					h.bVisible = true;
				}

				Main.PS = Main.EProgramState.PS_GAMEPLAY;
				break;
			}
			// The next level is the current number plus 1; ControlGameUI queues this only below
			// level 13, for example 12 to 13.
			case UIA_LOAD_NEXT_LEVEL:
			{
				G.CleanupScene();
				CLevel.Load(CLevel.g_iLevel + 1);
				CreateGameUI();
				G.g_iGold = G.g_Profile.iInitialGold;

				G.vLookatPos.SetTo(G.g_pSelectedChar.control.vPosition);

				LevelLoadSpecific();
			}
		}
	}

	/**
	 * Removes the quick-game item (id 24) if it is still present, leaves the online game, turns
	 * multiplayer off, and queues action 5.
	 */
	static public void CancelMultiplayer()
	{
		SHold2DDraw pH2D = Get2D(24);

		if(pH2D != null)	pH2D.SetDead();

		g_bInfoLive = false;
		g_GPServices.LeaveGame();
		CMPGP.TurnOff();	// else a clan the host gave stays, and single play runs with it

		g_iLastAction = UIA_CREATE_SINGLEPLAYER_PAGE;
	}

	/**
	 * Drops the panel font to iSize when the text exceeds 450 px of the 512 px width. It runs
	 * before drawing, so the smaller size applies to that line.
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
	 * Redraws the full panel header: the background, then a caption chosen by g_iCharUIMsg (1 to 8
	 * reproduction hints, 10 upgrade caption, 20 hero hit points and mana, 21 queen energy, 30
	 * abilities). For values under 10 it adds the selected-caps count and energy line. The result
	 * goes into texBGUIChars, the texture of the material G.charUI received in InitCharUI.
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
			// With mana, mana takes the lower line and hit points the upper one. Without mana, hit
			// points sit midway: (43 + 71) / 2 = 57.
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

		// Reproduction captions add "N of max", counting checked rows through GetCaps against the
		// queen's cap limit, plus the queen's energy beside the icon.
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
		// Small-panel version for fewer than three rows. It draws only caption 10 or hero hit
		// points and mana (20); other messages leave just the background.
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

				// Same split as UpdateCharsUI: hit points at y 30 above mana at 50, or hit points
				// alone at 40.
				if(G.g_pSelectedChar.control.prop.fMaxMana > 1.0f)
				{
					UI.bmpBGUIChars2.SetColor(255, 255, 255, 255);
					UI.bmpBGUIChars2.DrawText(ISGlobal.context.getString(R.string.mana), 175, 50);
					fY = 30;
					UI.bmpBGUIChars2.DrawText(String.valueOf((int)G.g_pSelectedChar.control.prop.fMana) + " / " + String.valueOf((int)G.g_pSelectedChar.control.prop.fMaxMana), 335, 50);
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
	 * Adds a reproduction row for capability iCap with its checkbox or lock state, coin price and
	 * energy cost, placed at fY below the existing rows.
	 */
	static public SHoldUIItem AddCapUI(int iCap, float fY, int iUIFlags, int iPrice, int iEng, String header, String help)
	{
		SHoldUIItem hc = new SHoldUIItem();
		hc.CapUITexture(header, help, iUIFlags, iPrice, iEng);

		AddUIItem(hc, fY, iCap);

		return hc;
 	}

	/**
	 * Re-marks unlocked rows against the selection. A capability that CapsMatch rejects gets a
	 * cross, and a compatible one that is not enabled gets a plain checkbox again. Locked rows are
	 * left alone.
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
					h.UpdateTexture(SHoldUIItem.UI_CROSS);
				}
				else
				{
					if(!h.bEnable)
					{
						h.UpdateTexture(SHoldUIItem.UI_CHECKBOX); 
					}
				}
			}
		}
	}

    /**
     * Row with a current and next value and a price. bGem selects a gem or coin price. Callers
     * pass bEnable false with zero values once the level limit is reached.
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
     * Read-only row, with id 0.
     */
    public static SHoldUIItem AddInfoUI(final float fY, final String header, final String help, final float fValue, final int iValue, final boolean bUseFloat)
    {
        final SHoldUIItem hc = new SHoldUIItem();
        hc.InfoUITexture(header, help, fValue, iValue, bUseFloat);
        AddUIItem(hc, fY, 0);
        return hc;
    }
    /**
     * Character info row. AddUIItem sets iCap again to the same value.
     */
    public static SHoldUIItem AddCharInfoUI(final int iCap, final float fY, final String header, final String level, final float fValue, final int iValue, final boolean bUseFloat, final int iAdd, final int iLevel)
    {
        final SHoldUIItem hc = new SHoldUIItem();
        hc.iCap = iCap;
        hc.CharInfoUITexture(header, level, fValue, iValue, bUseFloat, iAdd, iLevel);
        AddUIItem(hc, fY, iCap);
        return hc;
    }
    /**
     * Appends rows to UIItems for one panel tab of a character: 1 reproduction choices, 2
     * upgrades, 4 info, 8 hero abilities. Rows start at g_fCharUIUp and step down 1.65, so a fifth
     * row sits at 2.75 - 4*1.65 = -3.85, past g_fCharUIDown and reachable only by scrolling. With
     * fewer than three rows the small panel is used; otherwise the full panel is drawn and the
     * camera moves to the character.
     */
    public static void CreateCharsUI(final SHoldChar pHC, final int iMode)
    {
        final int[] iGold = new int[1];
        float fY = g_fCharUIUp;
        final float fDist = 1.65f;
        g_iCharUIMode = iMode;
        switch (g_iCharUIMode)
        {
            case 1:
                g_iCharUIMsg = 1;
                // The reproduction button starts as OK with price 10 and energy 50, matching the
                // warrior row.
                UpdateReproButton(1, 10, 50);
                AddCapUI(CCharController.CAP_WARRIOR, fY, SHoldUIItem.UI_CHECKBOX, 10, 50, ISGlobal.context.getString(R.string.cap_warrior), ISGlobal.context.getString(R.string.hlp_warrior));
                fY -= fDist;
                AddCapUI(CCharController.CAP_DEFENDER, fY, SHoldUIItem.UI_CHECKBOX, 7, 40, ISGlobal.context.getString(R.string.cap_defender), ISGlobal.context.getString(R.string.hlp_defender));
                fY -= fDist;
                // Capabilities the character already has are selectable; the others show a lock
                // and a higher price.
                if ((pHC.control.iCaps & CCharController.CAP_LONGRANGE) > 0){AddCapUI(CCharController.CAP_LONGRANGE, fY, SHoldUIItem.UI_CHECKBOX, 5, 10, ISGlobal.context.getString(R.string.cap_longrange), ISGlobal.context.getString(R.string.hlp_longrange));}
                else{AddCapUI(CCharController.CAP_LONGRANGE, fY, SHoldUIItem.UI_LOCK, 500, 10, ISGlobal.context.getString(R.string.cap_longrange), ISGlobal.context.getString(R.string.hlp_longrange));}
                fY -= fDist;
                if ((pHC.control.iCaps & CCharController.CAP_HEALINTIME) > 0){AddCapUI(CCharController.CAP_HEALINTIME, fY, SHoldUIItem.UI_CHECKBOX, 5, 10, ISGlobal.context.getString(R.string.cap_healintime), ISGlobal.context.getString(R.string.hlp_healintime));}
                else{AddCapUI(CCharController.CAP_HEALINTIME, fY, SHoldUIItem.UI_LOCK, 400, 10, ISGlobal.context.getString(R.string.cap_healintime), ISGlobal.context.getString(R.string.hlp_healintime));}
                fY -= fDist;
                if ((pHC.control.iCaps & CCharController.CAP_GOLD) > 0){AddCapUI(CCharController.CAP_GOLD, fY, SHoldUIItem.UI_CHECKBOX, 10, 150, ISGlobal.context.getString(R.string.cap_gold), ISGlobal.context.getString(R.string.hlp_gold));}
                else{AddCapUI(CCharController.CAP_GOLD, fY, SHoldUIItem.UI_LOCK, 3000, 150, ISGlobal.context.getString(R.string.cap_gold), ISGlobal.context.getString(R.string.hlp_gold));}
                fY -= fDist;
                // Nothing is selected yet, so the selection mask is 0.
                ApplyCapsMatch(0);
                break;
            case 2:
                g_iCharUIMsg = 10;
                if ((pHC.control.iCaps & CCharController.CAP_QUEEN) > 0)
                {
                    // Queen rows have level limits: caps below 4, repro time below 7, energy rate
                    // below 9, child power below 6. Max energy has no limit. Rows at their limit
                    // are shown disabled with zero values.
                    if (pHC.control.queenProp.iNumCapsLevel < 4)
                    {
                        float fCur = pHC.control.queenProp.iNumCaps;
                        final float fNext = CCharController.GetNextUpgrade(CCharController.UT_Q_NUM_CAPS, fCur, pHC.control.queenProp.iNumCapsLevel, iGold);
                        AddUpgradeUI(CCharController.UT_Q_NUM_CAPS, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.num_caps), fCur, fNext);
                    }
                    else{AddUpgradeUI(CCharController.UT_Q_NUM_CAPS, fY, 0, true, false, ISGlobal.context.getString(R.string.num_caps), 0.0f, 0.0f);}
                    fY -= fDist;
                    if (pHC.control.queenProp.iReproTimeLevel < 7)
                    {
                        float fCur = pHC.control.queenProp.fReproTime;
                        final float fNext = CCharController.GetNextUpgrade(CCharController.UT_Q_REPRO_TIME, fCur, pHC.control.queenProp.iReproTimeLevel, iGold);
                        AddUpgradeUI(CCharController.UT_Q_REPRO_TIME, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.repro_time), fCur, fNext);
                    }
                    else{AddUpgradeUI(CCharController.UT_Q_REPRO_TIME, fY, 0, true, false, ISGlobal.context.getString(R.string.repro_time), 0.0f, 0.0f);}
                    fY -= fDist;
                    float fCur = pHC.control.queenProp.fMaxEnergy;
                    float fNext = CCharController.GetNextUpgrade(CCharController.UT_Q_MAX_ENERGY, fCur, pHC.control.queenProp.iMaxEnergyLevel, iGold);
                    AddUpgradeUI(CCharController.UT_Q_MAX_ENERGY, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.max_energy), fCur, fNext);
                    fY -= fDist;
                    if (pHC.control.queenProp.iEngProRateLevel < 9)
                    {
                        fCur = pHC.control.queenProp.fEngProRate;
                        fNext = CCharController.GetNextUpgrade(CCharController.UT_Q_EPR, fCur, pHC.control.queenProp.iEngProRateLevel, iGold);
                        AddUpgradeUI(CCharController.UT_Q_EPR, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.epr), fCur, fNext);
                    }
                    else{AddUpgradeUI(CCharController.UT_Q_EPR, fY, 0, true, false, ISGlobal.context.getString(R.string.epr), 0.0f, 0.0f);}
                    fY -= fDist;
                    if (pHC.control.queenProp.iChildrenBasePowerLevel < 6)
                    {
                        fCur = pHC.control.queenProp.iChildrenBasePowerLevel;
                        fNext = CCharController.GetNextUpgrade(CCharController.UT_Q_CHILD_POWER, fCur, pHC.control.queenProp.iChildrenBasePowerLevel, iGold);
                        AddUpgradeUI(CCharController.UT_Q_CHILD_POWER, fY, iGold[0], true, true, ISGlobal.context.getString(R.string.children_basepower), fCur, fNext);
                    }
                    else{AddUpgradeUI(CCharController.UT_Q_CHILD_POWER, fY, 0, true, false, ISGlobal.context.getString(R.string.children_basepower), 0.0f, 0.0f);}
                }
                else
                {
                    // Other units show rows only for abilities they have, priced in coins. Gold is
                    // shown as level*4 against (level+1)*4, and GetNextUpgrade is used only for
                    // the price.
                    if ((pHC.control.iCaps & CCharController.CAP_GOLD) > 0)
                    {
                        final float fCur = pHC.control.prop.fGoldTime;
                        CCharController.GetNextUpgrade(CCharController.UT_GOLD, fCur, pHC.control.prop.iGoldLevel, iGold);
                        AddUpgradeUI(CCharController.UT_GOLD, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.goldcap), pHC.control.prop.iGoldLevel * 4, (pHC.control.prop.iGoldLevel + 1) * 4);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & CCharController.CAP_WARRIOR) > 0 || (pHC.control.iCaps & CCharController.CAP_DEFENDER) > 0)
                    {
                        final float fCur = pHC.control.prop.fPower;
                        final float fNext = CCharController.GetNextUpgrade(CCharController.UT_POWER, fCur, pHC.control.prop.iPowerLevel, iGold);
                        AddUpgradeUI(CCharController.UT_POWER, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.power), fCur, fNext);
                        fY -= fDist;
                    }
                    if (pHC.control.prop.fMaxMana > 1.0f)
                    {
                        float fCur = pHC.control.prop.fMaxMana;
                        float fNext = CCharController.GetNextUpgrade(CCharController.UT_MAXMANA, fCur, pHC.control.prop.iMaxManaLevel, iGold);
                        AddUpgradeUI(CCharController.UT_MAXMANA, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.maxmana), fCur, fNext);
                        fY -= fDist;
                        fCur = pHC.control.prop.fMRPS;
                        fNext = CCharController.GetNextUpgrade(CCharController.UT_MANAPERSECOND, fCur, pHC.control.prop.iMRPSLevel, iGold);
                        AddUpgradeUI(CCharController.UT_MANAPERSECOND, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.mrps), fCur, fNext);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & CCharController.CAP_HEALINTIME) > 0)
                    {
                        final float fCur = pHC.control.prop.fHPS;
                        final float fNext = CCharController.GetNextUpgrade(CCharController.UT_HEALPERSECOND, fCur, pHC.control.prop.iHPSLevel, iGold);
                        AddUpgradeUI(CCharController.UT_HEALPERSECOND, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.hps), fCur, fNext);
                        fY -= fDist;
                    }
                    if (pHC.control.prop.fRange > 0.5f)
                    {
                        if (pHC.control.prop.iRangeLevel < 4)
                        {
                            final float fCur = pHC.control.prop.fRange;
                            final float fNext = CCharController.GetNextUpgrade(CCharController.UT_LONGRANGE, fCur, pHC.control.prop.iRangeLevel, iGold);
                            AddUpgradeUI(CCharController.UT_LONGRANGE, fY, iGold[0], false, true, ISGlobal.context.getString(R.string.attackrange), fCur, fNext);
                            fY -= fDist;
                        }
                    }
                }
                break;
            case 4:
                // Info tab for queens: plain values. Child power is recomputed by applying the
                // power upgrade once for each level above 1, starting from 1.0.
                if ((pHC.control.iCaps & CCharController.CAP_QUEEN) > 0)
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
                    float fCur = 1.0f;
                    if (pHC.control.queenProp.iChildrenBasePowerLevel > 1)
                    {
                        for (int i = 1; i < pHC.control.queenProp.iChildrenBasePowerLevel; i++)
                        {
                            fCur = CCharController.GetNextUpgrade(CCharController.UT_POWER, fCur, i, iGold);
                        }
                    }
                    AddInfoUI(fY, ISGlobal.context.getString(R.string.children_basepower), null, fCur, 0, true);
                }
                else
                {
                    // Heroes show no level label (sL null); other units show the level label.
                    String sL;
                    if ((pHC.control.iCaps & CCharController.CAP_HERO) > 0)
                    {
                        sL = null;
                    }
                    else
                    {
                        sL = ISGlobal.context.getString(R.string.level);
                    }
                    g_iCharUIMsg = 20;
                    if ((pHC.control.iCaps & CCharController.CAP_HERO) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        int iPrice = 0;
                        float fExp = SHeroProp.ExpForLevel(G.g_pSelectedChar.control.prop.iPowerLevel);
                        // The hero level row has a price and id 1, making it buyable, only for the
                        // player's own hero outside multiplayer; otherwise it has id 0.
                        if ((G.g_pSelectedChar.control.iClan == G.g_iUserClan) && (CMPGP.MPState == 0))iPrice = SHeroProp.PriceForNextLevel(fExp - G.g_pSelectedChar.control.heroProp.fExperience, G.g_pSelectedChar.control.prop.iPowerLevel);
                        hc.HeroLevelTexture(ISGlobal.context.getString(R.string.hero_level), ISGlobal.context.getString(R.string.hero_exp), G.g_pSelectedChar.control.prop.iPowerLevel, (int)G.g_pSelectedChar.control.heroProp.fExperience, (int)fExp, iPrice);
                        if ((G.g_pSelectedChar.control.iClan == G.g_iUserClan) && (CMPGP.MPState == 0))AddUIItem(hc, fY, 1);
                        else {AddUIItem(hc, fY, 0);}
                        fY -= fDist;
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.num_followers), null, 0.0f, pHC.control.heroProp.GetNumFollowersPos(), false, 0, 0);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & CCharController.CAP_GOLD) > 0)
                    {
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.goldcap), sL, 0.0f, pHC.control.prop.iGoldLevel * 4, false, 0, pHC.control.prop.iGoldLevel);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & CCharController.CAP_HEALER) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        hc.CharInfoUITexture(ISGlobal.context.getString(R.string.hlp_heal1), ISGlobal.context.getString(R.string.hlp_heal2), String.valueOf(30) + " " + ISGlobal.context.getString(R.string.mana));
                        AddUIItem(hc, fY, 0);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & CCharController.CAP_BOOSTER) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        hc.CharInfoUITexture(ISGlobal.context.getString(R.string.hlp_boost1), ISGlobal.context.getString(R.string.hlp_boost2), String.valueOf(100) + " " + ISGlobal.context.getString(R.string.mana));
                        AddUIItem(hc, fY, 0);
                        fY -= fDist;
                    }
                    if ((pHC.control.iCaps & CCharController.CAP_SLOWENEMY) > 0)
                    {
                        SHoldUIItem hc = new SHoldUIItem();
                        hc.CharInfoUITexture(ISGlobal.context.getString(R.string.hlp_freeze1), ISGlobal.context.getString(R.string.hlp_freeze2), String.valueOf(100) + " " + ISGlobal.context.getString(R.string.mana));
                        AddUIItem(hc, fY, 0);
                        fY -= fDist;
                    }
                    if (((pHC.control.iCaps & CCharController.CAP_WARRIOR) > 0) || (pHC.control.iCaps & CCharController.CAP_DEFENDER) > 0  || (pHC.control.iCaps & CCharController.CAP_HERO) > 0)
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
                    if ((pHC.control.iCaps & CCharController.CAP_HEALINTIME) > 0  || (pHC.control.iCaps & CCharController.CAP_HERO) > 0)
                    {
                        AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.hps), sL, pHC.control.prop.fHPS, 0, true, 0, pHC.control.prop.iHPSLevel);
                        fY -= fDist;
                    }
                    if (pHC.control.prop.fRange > 0.5f){AddCharInfoUI(0, fY, ISGlobal.context.getString(R.string.attackrange), sL, pHC.control.prop.fRange, 0, true, 0, pHC.control.prop.iRangeLevel);fY -= fDist;}
                }
                break;
            // Abilities tab, for characters without long range. Invulnerability is always listed.
            // Armour boost is listed as owned, unlockable from power level 3, or locked.
            case 8:
                g_iCharUIMsg = 30;
                if ((pHC.control.iCaps & CCharController.CAP_LONGRANGE) == 0)
                {
                    int iStatus;
                    String sUpgrade;
                    SHoldUIItem ha = new SHoldUIItem();
                    ha.iFontSize = 20;
                    String sSec = ISGlobal.context.getString(R.string.second);
                    String sInvuln = String.valueOf(((int)SHeroProp.InvulnerabilityTime(pHC.control.heroProp.iInvulnerabilityLevel))) + " " + sSec;
                    String sPrice = String.valueOf(150) + " " + ISGlobal.context.getString(R.string.mana);
                    // An upgrade is possible while the hero has fewer abilities than its power
                    // level. Status 1 means upgradable, 0 means not yet.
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
                    sPrice = null;
                    SHoldUIItem ha1 = new SHoldUIItem();
                    ha1.iFontSize = 20;
                    String sCur;
                    if ((pHC.control.heroProp.iAbilities & SHeroProp.ARMORBOOST) > 0)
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
                        // Example: at power level 2 with one ability the armour boost stays locked
                        // until level 3, because the unlock also needs level 3.
                        if (pHC.control.heroProp.GetNumAbilities() < pHC.control.prop.iPowerLevel && pHC.control.prop.iPowerLevel >= 3)
                        {
                            sUpgrade = ISGlobal.context.getString(R.string.hlp_ability_unlock);
                            iStatus = 2;
                        }
                        else
                        {
                            int iLevel = pHC.control.prop.iPowerLevel + 1;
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
        // The panel mesh follows the row count. The full panel also moves the camera to the
        // character, raised by a third of the camera distance.
        if (UIItems.size() < 3)UpdateCharsUI2(pHC);
        else{UpdateCharsUI(pHC);G.g_bMoveCamera = true;G.vTargetCameraPos.SetTo(pHC.control.vPosition);G.vTargetCameraPos.Y += G.g_fCameraDist * 0.33f;}
    }
    /**
     * Releases each row and empties the list. The panel stays open unless g_iCharUIMode is reset,
     * as ShowPauseMenu does.
     */
    public static void DestroyCharsUI()
    {
        final int iNum = UIItems.size();
        for (int i = 0; i < iNum; i++)UIItems.get(i).Release();
        UIItems.clear();
    }
    /**
     * Tests a screen touch against the panel mesh that is showing: charUI2 while the selected
     * character is upgrading, otherwise the small or full panel by row count.
     */
    public static boolean TouchPosCollidesUIChar(final float fX, final float fY)
    {
        boolean bColUIChar = false;
        final float[] fDist = m_fTmpDist;
        final CVector3 vRayPos = new CVector3();
        final CVector3 vRayDir = new CVector3();
        CMath.RayFromScreen(G.g_fWidth, G.g_fHeight, fX, fY, G.camera.GetProjectionMatrix(), G.camera.GetViewMatrix(), vRayPos, vRayDir);
        if (G.g_pSelectedChar.control.iUpgrade > 0)
        {
            bColUIChar = G.charUI2.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
        }
        else
        {
            if (UIItems.size() < 3)
            {
                bColUIChar = G.charUI3.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
            }
            else{bColUIChar = G.charUI.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);}
        }
        return bColUIChar;
    }
    /**
     * Ray version. It uses charUI2 only for the player's own upgrading character, matching
     * DrawCharsUI.
     */
    public static boolean TouchPosCollidesUIChar(final CVector3 vRayPos, final CVector3 vRayDir)
    {
        boolean bColUIChar = false;
        final float[] fDist = m_fTmpDist;
        if (G.g_pSelectedChar.control.iUpgrade > 0 && G.g_pSelectedChar.control.iClan == G.g_iUserClan)bColUIChar = G.charUI2.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
        else
        {
            if (UIItems.size() < 3)bColUIChar = G.charUI3.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
            else bColUIChar = G.charUI.NearestIntersectPos(vRayPos, vRayDir, fDist, null, false);
        }
        return bColUIChar;
    }

    //Handle Capabilities----------------------------------------------------------------------------------------------------
    public static SHoldUIItem DetectCapItem(CVector3 vRayPos, CVector3 vRayDir)
    {
        // Returns the first row hit by the ray, skipping rows more than 0.5 beyond the scroll
        // limits, and plays a click. Each row's collision mesh is placed with the world matrix
        // from the last DrawCharsUI call.
        int iNum = UIItems.size();
        for (int i = 0; i < iNum; i++)
        {
            SHoldUIItem hc = UIItems.get(i);
            if (hc.fY > g_fCharUIUp + 0.5f || hc.fY < g_fCharUIDown - 0.5f) //We do not want to click on hidden buttons
                continue;
            G.charUIItem.UpdateMatrices(hc.mWorld);

            if (G.charUIItem.NearestIntersectPos(vRayPos, vRayDir, m_fTmpDist, null, false))
            {
                CSP.PlaySound(CSP.ESoundID.SID_CLICK2);
                return hc;
            }
        }

        return null;
    }

    /**
     * Finds a visible row for capability iCap and writes the local point (0, 7.5, 2.15),
     * transformed by the row's world matrix, into vOut. The result is valid once the row has been
     * drawn. Returns false when no visible row matches.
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
                CVector3 v = new CVector3(0.0f, 7.5f, 2.15f);
                hc.mWorld.MultiplyV3(v, vOut, 1.0f);
                return true;
            }
        }

        return false;
    }

    /**
     * Transforms the local point (0, 3.2, 2.3) by m into vOut.
     */
    public static void GetButtonPos(CMatrix m, CVector3 vOut)
    {
        CVector3 v = new CVector3(0.0f, 3.2f, 2.3f);
        m.MultiplyV3(v, vOut, 1.0f);
    }

    /**
     * ORs the capabilities of all checked rows into one mask; 0 when nothing is checked.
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
     * Picks the caption after a capability tap: 5 when the selection is full, 3 for caps 8 and 64,
     * 1 for cap 16. Other caps keep the current message.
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
     * Scrolls the panel rows, only when there are four or more. While dragging, movement is
     * converted to panel units and damped near the ends. When released, the rows spring back at 30
     * units per second until the top row rests at g_fCharUIUp or the bottom row at g_fCharUIDown.
     */
    public static void ControlCharUIScroll(boolean bTouched)
    {
        float fDy = 0;
        int iNum = UIItems.size();
        if (iNum < 4)
            return;
        if (bTouched)
        {
            // Needs a previous touch sample; pinch zoom does not scroll.
            if (G.g_bPrevTouched == false || G.g_bZoom)
                return;
            fDy = (G.g_fPrevTouchY[0] - G.g_fTouchY[0]) / G.g_fHeight;
            if (fDy < G.TOUCH_EPSILON && fDy > -G.TOUCH_EPSILON)
                fDy = 0;
            // Example: a finger moving up 25 px on a 1000 px screen gives 0.025 * 40 = 1 unit
            // upward. Moves inside the TOUCH_EPSILON dead zone count as 0.
            fDy *= 40;
            //Check top and bottom
            SHoldUIItem hc = UIItems.get(0);
            // With the top row pulled below its rest position, movement scales by its fraction of
            // the top limit; for example, at fY 1.375 it moves at half speed.
            if (hc.fY < g_fCharUIUp) //Slow
                fDy *= hc.fY / g_fCharUIUp;
            // Scrolling up while the last row is above the bottom limit scales by fY /
            // g_fCharUIDown; for example, a last row at -1.25 gives half speed.
            if (fDy > 0)
            {
                hc = UIItems.get(iNum - 1);
                if (hc.fY > g_fCharUIDown)
                    fDy *= hc.fY / g_fCharUIDown;
            }
            for (int i = 0; i < iNum; i++)
            {
                hc = UIItems.get(i);
                hc.fY += fDy;
                hc.mMat.Translation(0, hc.fY, 0);
            }
        }
        else
        {
            boolean bUpdate = false;
            SHoldUIItem hc = UIItems.get(0);
            // The top gap is closed first. The bottom is corrected only when the top row is above
            // its limit, and the step is capped so the row lands exactly on the limit.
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
        // Opens the in-game menu. Returns false and does nothing when the pause button is hidden
        // at level 20 or above, meaning a menu is already open. Closes the character panel, hides
        // the pause button, and shows either the multiplayer leave menu, which keeps the game
        // running, or the pause menu after an ad.
        SHold2DDraw pH2D = Get2D (1000);
        if (pH2D.bVisible == false && CLevel.g_iLevel > 19)
            return false;
        DestroyCharsUI();
        g_iCharUIMode = 0;
        pH2D.bVisible = false;
        if (CMPGP.MPState > 0)
        {
            UpdateMPMenu();
            CreateUI(213);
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

    /**
     * Draws the level's objective lines and win reward into the shared panel bitmap, then opens
     * panel 210.
     */
    public static void ShowObjectiveMenu()
    {
        int[] iR = new int[2];
        CLevel.LevelWinReward(CLevel.g_iLevel, iR);
        UpdateObjectiveMenu(CLevel.LevelObjectiveStr(CLevel.g_iLevel), CLevel.MoreObjectiveStr(CLevel.g_iLevel), iR[0], iR[1]);
        CreateUI(210);
    }

    /**
     * Victory panel. The reward block appears only when gems or gold are positive. Drawn into
     * texInfo512, so any matMenu panel shows it.
     */
    public static void UpdateVictoryMenu (int iGem, int iGold)
    {
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(60, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.victory), 255, 180);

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

    /**
     * Defeat panel with the caller's two lines centred at y 270 and 320.
     */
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

    /**
     * Pause panel title drawn over the menu background.
     */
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
        // Both lines drop from 28 to 25 when either one exceeds 440 px, so the pair keeps one
        // size.
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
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
        // Credits are drawn on a cleared bitmap without the menu background. Headers are size 22
        // and names size 24, with 28 px from a header to its name and 42 px before the next block.
        // The later blocks are centred at x 215 to leave room for the logo at x 355.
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
        bmp.Cleanup();

        texInfo512.UpdateFromBitmap();
    }

    //Show Save menu
    public static void UpdateShowSaveMenu ()
    {
        // The cloud save's hero level is drawn after the third line, at x 265 plus half that
        // line's centred width.
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(28, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available1), 255, 180);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available2), 255, 225);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available3), 255, 270);

        float fW = bmpInfo512.GetTextWidth(ISGlobal.context.getString(R.string.save_available3));
        bmpInfo512.DrawText(String.valueOf(g_GPServices.g_SavedProfile.iHeroLevel), 265+ 0.5f*fW, 270);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.save_available4), 255, 315);

        texInfo512.UpdateFromBitmap();
    }

    //Show Ask for rate
    public static void UpdateAskRateMenu ()
    {
        // The five-star image is loaded for this draw and freed after the texture update.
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
        bmp5Stars.Cleanup();
    }

    //Special offer
    public static void UpdateDiscountMenu ()
    {
        // The layout uses fixed y positions. The price line is skipped while
        // CBilling.discountPrice is null.
        CBitmap bmp = new CBitmap();
        bmp.CreateFromResource(ISGlobal.context, R.raw.img_off);

        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.DrawImage(bmp.bitmap, 128, 260, 256, 128);

        bmpInfo512.SetTextProperties(40, true, -0.3f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 30, 255, 30);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.fiftypercent), 255, 135); // 50% OFF

        bmpInfo512.SetTextProperties(32, false, 0f, Paint.Align.CENTER);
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
        // Each line is measured at 33 and drops to 26 above 400 px, independently of the other.
        CBitmap bmp = new CBitmap();
        bmp.CreateFromResource(ISGlobal.context, R.raw.img_offer_gem);

        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.DrawImage(bmp.bitmap, 165, 240, 160, 160);

        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.SetTextProperties(33, true, 0f, Paint.Align.CENTER);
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
        // Leave-multiplayer confirmation with a red headline.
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
        // Each objective line is sized on its own: 23, or 20 above 450 px. The second line appears
        // only when given, and the reward row only when a reward is positive.
        bmpInfo512.Clear();
        bmpInfo512.DrawImage(bmpMenuBGImg.bitmap, 0, 0, 512, 512);

        bmpInfo512.SetTextProperties(42, true, 0f, Paint.Align.CENTER);
        bmpInfo512.SetColor(255, 255, 255, 255);
        bmpInfo512.DrawText(ISGlobal.context.getString(R.string.objective), 255, 170); // Objective:

        bmpInfo512.SetTextProperties(23, true, 0f, Paint.Align.CENTER);
        if (bmpInfo512.GetTextWidth(sL1) > 450)
            bmpInfo512.SetTextProperties(20, true, 0f, Paint.Align.CENTER);
        else
            bmpInfo512.SetTextProperties(23, true, 0f, Paint.Align.CENTER);
        bmpInfo512.DrawText(sL1, 255, 225);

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
            bmpInfo512.DrawImage(bmpCoinImage.bitmap, 270, 325, 36, 34);
            bmpInfo512.DrawText(String.valueOf(iGold), 310, 355);
        }

        texInfo512.UpdateFromBitmap();
    }


	/**
	 * Redraws the side info panel for a page: multiplayer statistics and reward; the previewed
	 * crown and armour help and prices on edit hero; objectives and rewards per episode on the
	 * episode page (iLevelGroup is the chapter, iCount the episode count); or store pack labels
	 * and prices. Any other page leaves the panel blank.
	 */
	public static void UpdateInfo512( int iPage, int iLevelGroup, int iCount )
	{
		bmpInfo512.Clear();
		if( iPage == ATT1_MULTIPLAYER ) {
			bmpInfo512.SetTextProperties( 23, true, 0, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.num_games ), 5, 50 );
			// Each value follows its label at the label width plus padding; for example, a 150 px
			// label puts the game count at x 160.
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
			float fX2 = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.mpl2 ) );
			// The long reward line shrinks in steps: over 500 px to 17, over 450 to 19, over 400
			// to 21.
			if( fX2 > 500 )
				bmpInfo512.SetTextProperties( 17, true, 0, Align.LEFT );
			else if( fX2 > 450 )
				bmpInfo512.SetTextProperties( 19, true, 0, Align.LEFT );
			else if( fX2 > 400 )
				bmpInfo512.SetTextProperties( 21, true, 0, Align.LEFT );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.mpl2 ), 5, 150 );
			fX = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.mpl2 ) );
			bmpInfo512.SetTextProperties( 26, true, 0, Align.LEFT );
			bmpInfo512.GemColor();
			bmpInfo512.DrawImage( bmpGemImage.bitmap, (int) fX + 15, 127, 30, 28 );
			bmpInfo512.DrawText( String.valueOf( CMPGP.MP_WIN_REWARD ), (int) fX + 50, 150 );
			bmpInfo512.SetTextProperties( 28, true, 0, Align.CENTER );
			bmpInfo512.SetColor( 255, 0, 255, 0 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.mpl4 ), 255, 250 );
			bmpInfo512.SetTextProperties( 24, true, 0, Align.CENTER );
			bmpInfo512.SetColor( 255, 255, 50, 50 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.mpl3 ), 255, 300 );

		} else if( iPage == ATT1_EDITHERO ) {
			int iTxtId;
				iTxtId = SHeroProp.CrownHelp( m_iCurCrown );
				if( iTxtId != -1 ) {
					bmpInfo512.SetTextProperties( 27, true, -0.3f, Align.CENTER );
					bmpInfo512.SetColor( 255, 5, 255, 5 );
					bmpInfo512.DrawText( ISGlobal.context.getString( iTxtId ), 85, 147 );
				}
					// The price shows only while the previewed crown is not unlocked.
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
		} else if( iPage == ATT1_EPISODES ) {
			int iObjId;
			int reward[] = new int[2];
			String sObjective = ISGlobal.context.getString( R.string.objective );
			String sReward = ISGlobal.context.getString( R.string.reward );

			bmpInfo512.SetTextProperties( 22, true, -0.3f, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );

			// Objective ids are chapter*10+episode, the same as level numbers. Episode 1 is drawn
			// lowest, matching the buttons. Example with iCount 3: episode 1 at y 270 (250 with a
			// reward) and episode 3 at 60 (40).
			for( int i = 0; i < iCount; i++ ) {
				iObjId = iLevelGroup * 10 + i + 1;
				String sObj = sObjective + "  " + CLevel.LevelObjectiveStr( iObjId );
				CLevel.LevelWinReward( iObjId, reward );
				float fY;
				if( reward[0] <= 0 && reward[1] <= 0 )
					fY = (iCount - i) * 105 - 45;
				else
					fY = (iCount - i) * 105 - 65;

				if( bmpInfo512.GetTextWidth( sObj ) > 400 )
					bmpInfo512.SetTextProperties( 19, true, -0.3f, Align.LEFT );
				bmpInfo512.DrawText( sObj, 10, fY );
			}

			// The second pass covers rewarded episodes only. It draws a divider 32 px above the
			// reward line and the gem and coin amounts 39 px below the objective, for example at
			// 289 under an objective at 250.
			for( int i = 0; i < iCount; i++ ) {
				iObjId = iLevelGroup * 10 + i + 1;
				CLevel.LevelWinReward( iObjId, reward );
				if( reward[0] <= 0 && reward[1] <= 0 )
					continue;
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

		} else if( iPage == ATT1_STORE ) {
			// Gem packs are in the left column and coin packs in the right, right-aligned at x
			// 480. Both columns take their font size from the width of the largest gem pack label.
			bmpInfo512.SetTextProperties( 23, true, 0, Align.CENTER );
			bmpInfo512.SetColor( 255, 0, 255, 0 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.remove_ads1 ), 360, 435 );
			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.remove_ads2 ), 360, 460 );
			bmpInfo512.SetTextProperties( 26, true, 0, Align.LEFT );
			float fX = bmpInfo512.GetTextWidth( ISGlobal.context.getString( R.string.purchase_12000gem ) );
			if( fX > 240 )
				bmpInfo512.SetTextProperties( 21, true, 0, Align.LEFT );
			else if( fX > 200 )
				bmpInfo512.SetTextProperties( 23, true, 0, Align.LEFT );
			bmpInfo512.SetColor( 255, 255, 255, 255 );

			bmpInfo512.DrawText( ISGlobal.context.getString( R.string.purchase_1000gem ), 30, 40 );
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

	/**
	 * Redraws the HUD. Gold shows current game gold during gameplay and starting gold otherwise;
	 * gold and gems are right-aligned to x 85 beside their icons. A minutes : seconds timer is
	 * added while defence time remains.
	 */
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
		// Right alignment: a 40 px wide number starts at x 45.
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
			// Example: 125.7 seconds draws "2 : 5", with seconds not zero-padded.
			int	iMinute = (int) (CLevel.g_fDefenseTime / 60);
			int	iSecond = (int) (CLevel.g_fDefenseTime % 60);
			bmpGUILeftText.SetColor( 255, 255, 255, 255 );
			bmpGUILeftText.DrawText( String.valueOf(iMinute) + " : " + String.valueOf(iSecond), 50, 110 );
		}

		texGUILeftText.UpdateFromBitmap();
	}

	/**
	 * Draws the in-world panel above the selected character every frame: panel body, buttons for
	 * the open tab, the tab strip, then the visible rows. Each drawn row's mWorld is updated here,
	 * and DetectCapItem and GetCapItemPos read it later.
	 */
	public static void DrawCharsUI()
	{
		// Scale grows with camera distance: fS = 1.1 + (dist - 25) * 0.08 / 1.5, for example 1.9
		// at distance 40. The panel is lifted by the model's strength scale and lowered by the
		// extra size.
		float fS = 1.1f + (G.g_fCameraDist - 25.0f) * (0.08f / 1.5f);
		float fY = 1.25f * (G.g_pSelectedChar.control.ScaleFromStrength() - 1.0f) + (1.0f - fS);
		int iNum = UIItems.size();

		CVector3 v = G.g_pSelectedChar.control.vPosition;
		ISGlobal.mT.Translation( v.X, v.Y + fY, 1 );
		ISGlobal.mS.Scaling( fS, fS, 1 );
		ISGlobal.mS.Multiply( ISGlobal.mT, ISGlobal.mWorld );

		// The player's own character that is upgrading (1) or reproducing (2) shows the progress
		// panel and bar, and the tab strip below is skipped.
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

		// The reproduction tab shows Repro on the left, hidden while the tutorial holds the
		// character in the bore state, and Close on the right. Other tabs show only Close, shrunk
		// and raised 0.45 on the small panel.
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
		// Tabs sit under the small panel at -4.35 and on the panel's own row for the full panel.
		if( iNum < 3 )
			fY = -4.35f;
		else
			fY = 0;

		// Tabs are laid out left to right from x -3 in steps of 3: reproduction for queens,
		// upgrades for non-heroes (not for queens in multiplayer), abilities for heroes outside
		// multiplayer, then info. Enemy characters get only the info tab.
		float x = -3;
		if( G.g_pSelectedChar.control.iUpgrade != 0 && G.g_pSelectedChar.control.iClan == G.g_iUserClan )
			;
		else {
			if( G.g_pSelectedChar.control.iClan == G.g_iUserClan ) {
				if( (G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0 ) {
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
				if( (G.g_pSelectedChar.control.iCaps & CCharController.CAP_HERO) == 0 ) {
					if( CMPGP.MPState != 0 && (G.g_pSelectedChar.control.iCaps & CCharController.CAP_QUEEN) > 0 )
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

		// Rows up to 1.5 above and 1.1 below the scroll limits are drawn, wider than the 0.5 click
		// margin, so rows slide in and out of view before they become clickable.
		for( int i = 0; i < iNum; i++ ) {
			SHoldUIItem hc = UIItems.get( i );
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
	 * Draws every visible managed item in creation order, like Render2Ds but without messages.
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
    
    /**
     * Moves the start-screen camera distance toward m_fCamDist at 5 units per second without
     * overshooting, so going from 11 to 8 takes 0.6 s. Then it places the camera at the look-at
     * point.
     */
    private static void ControlCamera(){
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
    
    /**
     * Draws visible managed items in creation order, later ones over earlier ones, then the
     * messages on top.
     */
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
     * Flags every button to take another one with it when it is removed, so killing one button
     * empties the page one button after another.
     */
    private static void SetPageToDead(){
        int iNum = g_2Ds.size();
        SHold2DDraw pH2D;
        for(int i = 0; i < iNum; ++i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & ATT1_BUTTON) > 0)
                pH2D.bDestroyNext = true;
        }        
    }
    
    /**
     * Shows the use button (86) only when the previewed skin differs from the equipped one, and
     * revives a dying use button instead of creating a second one. No unlock check is made for
     * queen skins.
     */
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
    
    /**
     * Hero skin: the use button appears only for unlocked skins. A locked skin leaves any existing
     * use button as it is.
     */
    private static void OnSkinChanged(){
        if(m_iCurSkin == G.g_Profile.iHSkin){
            //hide this button
            SHold2DDraw pHUse2D = Get2D(81);
            if(pHUse2D != null)
                pHUse2D.SetDead();
        }else{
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
    
    /**
     * Crown: when the previewed crown is equipped, both use and buy are hidden; when it is
     * unlocked, use (82) replaces buy; when it is locked, buy (83) replaces use. Then the info
     * panel is redrawn for the new crown.
     */
    private static void OnCrownChanged(){
        if(m_iCurCrown == G.g_Profile.iHCrown){
            SHold2DDraw pHUse2D = Get2D(82);
            if(pHUse2D != null) pHUse2D.SetDead();
            pHUse2D = Get2D(83);
            if(pHUse2D != null) pHUse2D.SetDead();            
        }else{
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
        UpdateInfo512(ATT1_EDITHERO, 0,0);
    }
    
    /**
     * Armour follows the crown logic with use 84 and buy 85.
     */
    private static void OnArmorChanged(){
        if(m_iCurArmor == G.g_Profile.iHArmor){
            SHold2DDraw pHUse2D = Get2D(84);
            if(pHUse2D != null) pHUse2D.SetDead();
            pHUse2D = Get2D(85);
            if(pHUse2D != null) pHUse2D.SetDead();            
        }else{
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
        UpdateInfo512(ATT1_EDITHERO, 0,0);
    }
    
    /**
     * Called with the connection result. Updates the sign-in icon while that button exists and
     * records whether services should be used.
     */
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
     * Maps the system back key to the open page's back action, checked in priority order: buttons
     * that return to the first page (back 20, menu back 25, and the dialogs' later and cancel
     * buttons); then episode back 21; the edit pages; matchmaking; store and credits. With none of
     * them open, the profile is saved and the activity finishes.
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
            g_iLastAction = UIA_CREATE_FIRST_PAGE;
        }else{
            pH2D = Get2D(21);
            if(pH2D != null){
                g_bInfoLive = false;
                pH2D.SetDead();
                g_iLastAction = UIA_CREATE_SINGLEPLAYER_PAGE;
            }else{//menu buttons
                pH2D = Get2D(22);
                if(pH2D == null) pH2D = Get2D(23);
                if(pH2D != null){
                    g_bInfoLive = false;
                    //set page and all buttons to die
                    SetPageToDead();
                    pH2D.SetDead();             
                    g_iLastAction = UIA_CREATE_FIRST_PAGE;
                }else{                          
                    pH2D = Get2D(24);
                    if(pH2D != null) CancelMultiplayer();
                    else{
                        pH2D = Get2D(26);
                        if(pH2D == null) pH2D = Get2D(27);
                        if(pH2D != null){
                            g_bInfoLive = false;
                            pH2D.SetDead();
                            g_iLastAction = pH2D.dwAttribute2 == 27 ? UIA_CREATE_MENU_PAGE : UIA_CREATE_SINGLEPLAYER_PAGE;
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
     * Oldest button in g_2Ds, or with bLive the oldest live one; null if there is none.
     */
    public static SHold2DDraw GetFirstButton(boolean bLive){
        int iNum = g_2Ds.size();
        SHold2DDraw pH2D;
        for(int i = 0; i < iNum; ++i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & ATT1_BUTTON) > 0){
                if(bLive){
                    if(pH2D.bLive)
                        return pH2D;
                }else
                    return pH2D;
            }
        }
        return null;        
    }
    
    /**
     * Counts buttons in g_2Ds, live or dying.
     */
    private static int NumButtons(){
        int iNum = g_2Ds.size();
        SHold2DDraw pH2D;
        int iNumButton = 0;
        for(int i = 0; i < iNum; ++i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & ATT1_BUTTON) > 0)
                iNumButton++;
        }   
        return iNumButton;
    }
    
    /**
     * Animates every button once per frame, newest first, so removing by index does not skip an
     * item still to be visited. Live buttons grow to full size, then wave, and the first time they
     * spawn their iNext page. Dead buttons shrink and are removed, freeing their material when
     * bReleaseMaterial is set and killing further buttons when bDestroyNext is set. With no
     * buttons left, the page's other items are destroyed and the queued action runs.
     */
    public static void ControlButtons(){
        SHold2DDraw pH2D; 
        int iNum = g_2Ds.size();
        int iNumButton = 0;
        for(int i = iNum-1; i > -1; --i){
            pH2D = g_2Ds.get(i);
            if((pH2D.dwAttribute1 & ATT1_BUTTON) > 0){
                iNumButton++;
                if(pH2D.bLive){
                    // Growth keeps the aspect ratio: height rises 2 per second (4 with ATT1_FAST)
                    // and width by the same amount times fBaseW/fBaseH. Example: a 0.3 x 0.15
                    // button in a 0.01 s frame gains 0.02 in height and 0.04 in width.
                    if(pH2D.fWidth < (pH2D.fBaseW - 0.01f)){
                        //scaling up
                        if((pH2D.dwAttribute1 & ATT1_FAST) > 0){
                            pH2D.fHeight += ISGlobal.fdTime * 4.f;
                        }else
                            pH2D.fHeight += ISGlobal.fdTime * 2.f;
                        
                        if(pH2D.fHeight > pH2D.fBaseH)
                            pH2D.fHeight = pH2D.fBaseH;
                        
                        if((pH2D.dwAttribute1 & ATT1_FAST) > 0){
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
                            // Cleared so each follow-up page is built once. New items are appended
                            // beyond this pass's iNum, so they start animating on the next frame.
                            pH2D.iNext = -1;
                        }
                        // The phase advances 7 rad/s and fWaveSpeed scales the frequency: 1 gives
                        // about 1.1 Hz, 0.2 about one cycle every 4.5 s, and 0 keeps the button
                        // still. Size swings 0.012 in height and 0.005 in width around the base.
                        pH2D.fTheta += 7.f * ISGlobal.fdTime;
                        //sine
                        float fST = (float)Math.sin(pH2D.fTheta * pH2D.fWaveSpeed);
                        pH2D.fHeight = pH2D.fBaseH + 0.012f * fST;
                        pH2D.fWidth =  pH2D.fBaseW + 0.005f * fST ;
                    }
                }else{
                    //scale down & remove
                    if((pH2D.dwAttribute1 & ATT1_FAST) > 0){
                        // Dying buttons shrink twice as fast with ATT1_FAST.
                        pH2D.fHeight -= ISGlobal.fdTime * 2.f * 2.f;
                        pH2D.fWidth -= ISGlobal.fdTime * 2.f * (pH2D.fBaseW/pH2D.fBaseH) * 2.f;
                    }else{
                        pH2D.fHeight -= ISGlobal.fdTime * 2.f;
                        pH2D.fWidth -= ISGlobal.fdTime * 2.f * (pH2D.fBaseW/pH2D.fBaseH);
                    }
                                        
                    if(pH2D.fWidth < pH2D.fBaseW){
                        // remove this button                        
                        if(pH2D.bReleaseMaterial){
                            // Frees the texture and then the material, only for items whose
                            // material was made for them.
                            CDataManager.ReleaseTexture(pH2D.pMaterial.GetTexture(0));
                            CDataManager.RemoveMaterial(pH2D.pMaterial);
                        }
                        // iNum is refreshed after the removal, and the loop continues downward
                        // over indices the removal did not shift.
                        pH2D = g_2Ds.remove(i);
                        iNum = g_2Ds.size();
                        // Cascade: the oldest remaining button dies, and with more than four
                        // buttons left the oldest live one dies too.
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
                // Rebuilds the transform from the new width and height.
                pH2D.BuildTransform();
            }
        }
        // No buttons left, so the page's remaining non-button items go and DoUIAction builds the
        // next page.
        if(iNumButton == 0){
            DestroyUIs(g_iCurPage);
            DoUIAction(g_iLastAction);
        }        
    }
    
    /**
     * Adds a message at the top with the colour and sound of its type: yellow for gold, red for
     * threats, green for good news, white otherwise. An existing message of the same type is
     * removed first, but errors may repeat. Older entries move down a slot, and past three the
     * oldest drops off. Returns the new entry.
     */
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
            // Slots 2 and 1 take the older entries; with three messages the previous slot 2 is
            // overwritten.
            g_Messages[i] = g_Messages[i-1];
        }
        
        //add as first message
        g_Messages[0] = new SMessage();
        g_Messages[0].fTime = 0;
        g_Messages[0].fTotalTime = fTime;
        g_Messages[0].type = type;
        g_Messages[0].sMessage = sMsg;
        g_Messages[0].iR = r; g_Messages[0].iG = g; g_Messages[0].iB = b;
        
        // The count is capped at MAX_MESSAGES, matching the dropped oldest entry.
        g_iNumMessages++;
        if(g_iNumMessages > MAX_MESSAGES) g_iNumMessages = MAX_MESSAGES;
        
        UpdateMessagesText();
        return g_Messages[0];
    }
    
    /**
     * Closes the gap at index by shifting later slots up. Slot 2 keeps its old reference but lies
     * beyond the count.
     */
    public static void RemoveMessage(int index){
        for(int i = index; i < 2; ++i){
            g_Messages[i] = g_Messages[i+1];
        }
        g_iNumMessages--;
    }
    
    /**
     * Redraws every active message through the shared bmpMsgs into its slot's texture, so slot
     * textures must be rebuilt whenever messages move. Text starts at size 20 and drops to 17 past
     * 505 px. The background is the text width plus 20, at most 512, centred. Example: 300 px text
     * gets a 320 px background starting at x 96.
     */
    public static void UpdateMessagesText(){
        for(int i = 0; i < g_iNumMessages; ++i){
            //set size
            bmpMsgs.SetTextProperties(20.f,true,0, Paint.Align.CENTER);
            int iTW = (int)bmpMsgs.GetTextWidth(g_Messages[i].sMessage);
            if(iTW > 505){
                bmpMsgs.SetTextProperties(17.f,true,0, Paint.Align.CENTER);
                iTW = (int)bmpMsgs.GetTextWidth(g_Messages[i].sMessage);
            }
            iTW += 20;
            if(iTW > 512) iTW = 512;
            int iLeft = (512 - iTW)/2;
            
            //clear all
            bmpMsgs.Clear();
            bmpMsgs.DrawImage(bmpBGUIItem.bitmap, iLeft, 0,iTW,32);
            bmpMsgs.SetColor(255, g_Messages[i].iR, g_Messages[i].iG, g_Messages[i].iB);
            bmpMsgs.DrawText(g_Messages[i].sMessage, 255.f, 24.f);
            
            // The slot texture is recreated from the bitmap each time rather than updated in
            // place.
            texMsgs[i].Cleanup();
            texMsgs[i].CreateFromBitmap(bmpMsgs.bitmap);
        }
    }
    
    /**
     * Runs every frame. It hides all slots, then goes from the oldest entry down: expired messages
     * are removed and redrawn, and the rest are shown and aged by the frame time. Walking downward
     * keeps a removal from shifting slots not yet visited.
     */
    public static void ControlMessages(){
        //controlling and positioning
        for(int i = 0; i < MAX_MESSAGES; ++i)
            h2dMsgs[i].bVisible = false;
            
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
                float f = g_Messages[i].fTime / g_Messages[i].fTotalTime;
                // Alpha stays 1 for the first 80% of a message's time and then falls linearly to
                // 0; at 90% it is 0.5.
                if(f < 0.8f)
                    matMsgs[i].Emissive[0] = 1.f;
                else
                    matMsgs[i].Emissive[0] = 1.f - (f-0.8f) * 5.f;
            }
        }
    }
    
    /**
     * Draws visible message slots with their fade alpha passed through the no-light colour
     * uniform. The program is bound first because glUniform4f applies to the program currently in
     * use.
     */
    public static void DrawMessages(){
        for(int i = 0; i < MAX_MESSAGES; ++i){
                if(h2dMsgs[i].bVisible){                
                    h2dMsgs[i].p2DDraw.pMaterial = h2dMsgs[i].pMaterial;
                    h2dMsgs[i].pMaterial.glProgram.SetProgram();
                    GLES20.glUniform4f(G.g_hNoLightColorPos, 1, 1, 1,h2dMsgs[i].pMaterial.Emissive[0]);
                    h2dMsgs[i].p2DDraw.pmWorld = h2dMsgs[i].mWorld;
                    h2dMsgs[i].p2DDraw.DrawMe();
                }
            }
    }
    
    /**
     * Updates and renders the start screen each frame, in this order: the one-time cloud check,
     * the video gem reward, camera, clear, backdrop level, blending on, team models unless the
     * page is in ATT1_NOTEAM, tutorial, and matchmaking on the multiplayer page (any room is left
     * on other pages). Then the fading info panel, button animation with page changes, 2D items
     * and messages, and blending off.
     */
    public static void StartUI(){
        // Runs once per profile, on the first frame with a connected client. It unlocks
        // achievements for the hero level and chapters reached and loads the cloud save; a save
        // with an equal or higher hero level offers a restore through UIA_SHOW_SAVED_GAME.
        if((G.g_Profile.iUserActions & SProfile.ACOUNT_CHECKED_FOR_SAVE) == 0){
            if(g_GPServices != null && g_GPServices.g_GoogleApiClient.isConnected()){
                G.g_Profile.iUserActions |= SProfile.ACOUNT_CHECKED_FOR_SAVE;
                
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
                    if(g_GPServices.g_SavedProfile.iHeroLevel >= G.g_Profile.iHeroLevel){//have we restored the cloud data?
                        SHold2DDraw pH2D = GetFirstButton(false);
                        if(pH2D != null) pH2D.SetDead();
                        g_iLastAction = UIA_SHOW_SAVED_GAME;
                    }
                }
            }
        }
           
        //has seen a video?
        if(CVideoAd.bAddGems){
            // Reward for a watched video: 20 gems, applied once because the flag is cleared first.
            CVideoAd.bAddGems = false;
            G.g_Profile.iGems += 20;
            UpdateGUITexts();
        }
        
        ControlCamera();
        
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
                
        CLevel.RenderStartUI();
        
        GLES20.glEnable( GLES20.GL_BLEND);
        if((g_iCurPage & ATT1_NOTEAM) == 0){
            RenderTeam();
        }
        
        //what about tutorial
        if(CTutorial.bEnable){
            CTutorial.Control();
            CTutorial.Render();
        }
        
        if(g_iCurPage == ATT1_MULTIPLAYER){
            CMPGP.ControlGP();
        }else{ //other screen, we can leave the room
            if(g_GPServices != null && g_GPServices.g_RoomId != null)
                g_GPServices.LeaveGame();
        }
                
        // render info
        if(g_fInfoAlpha > 0.05f){
            // Fades in or out at 6 per second. Opening sets 0.07, just above the 0.05 draw
            // threshold, so the panel shows from the first frame. A fade-out stops drawing at or
            // below 0.05, about 0.16 s from full.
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

        // Buttons are animated before drawing, so new and removed ones appear in their updated
        // state.
        ControlButtons();
        Render2Ds();
        
        GLES20.glDisable( GLES20.GL_BLEND);
    }
    
    /**
     * Draws the character panel while a tab is open, then the 2D items and messages over it.
     */
    public static void RenderInGameUIs(){
        if(g_iCharUIMode > 0)
            DrawCharsUI();
        Render2Ds();
    }
    
    /**
     * Refreshes the texture-based UI every 0.25 s. Any excess beyond 0.25 carries into the next
     * interval, so slow frames do not shift the schedule.
     */
    public static void UpdateGUIs(){
        m_fUpdateTexTime += ISGlobal.fdTime;
        if(m_fUpdateTexTime > 0.25f){
            m_fUpdateTexTime -= 0.25f;
            
            UpdateGUITexts();
                        
            if(g_iCharUIMode > 0){
                // The reproduction and info headers refresh only when the character is not
                // upgrading or is an enemy. The finish-now price refreshes while the character
                // reproduces.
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
     * Colours hit-point text by fraction. Example: 0.25 sets (255, 255, 127, 0) and 0.75 sets
     * (255, 128, 255, 0).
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
     * Gives a row its id and a material over its texture, and places it at fY. The row's mWorld is
     * filled in later, when it is drawn.
     */
    private static void AddUIItem(SHoldUIItem hc, float fY, int caps){
        hc.iCap = caps;
        hc.material = G.CreateMaterial2D(hc.texture, false);
        hc.fY = fY;
        hc.mMat.Translation(0, fY, 0);
        UIItems.add(hc);
    }

	// Returns 1 if the ray hits the hero, 2 if it hits the queen, 0 otherwise
	private static int SelectedMember(CVector3 vRayPos,CVector3 vRayDir)
	{
		int iRet=0;
		float fTmpDist[]=new float[1];
		
		// The collision mesh is scaled by half and moved to the hero's position before the model's
		// local matrix is applied, then tested. The queen is tested only when she is unlocked and
		// the hero was missed, with the same scale.
		ISGlobal.mS.Scaling(0.5f, 0.5f, 1.0f);
		ISGlobal.mT.Translation(ccUIHero.vPosition.X,ccUIHero.vPosition.Y,ccUIHero.vPosition.Z);
		ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mTmp);
		ccUIHero.mLocal.Multiply(ISGlobal.mTmp,ISGlobal.mWorld);
		G.charCD.UpdateMatrices(ISGlobal.mWorld);
		if(G.charCD.NearestIntersectPos(vRayPos,vRayDir,fTmpDist,null,false))
		{
			iRet=1;
		}
		else
		{
			if (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)//queen unlocked
			{
				ISGlobal.mT.Translation(ccUIQueen.vPosition.X,ccUIQueen.vPosition.Y,ccUIQueen.vPosition.Z);
				ISGlobal.mS.Multiply(ISGlobal.mT, ISGlobal.mTmp);
				ccUIQueen.mLocal.Multiply(ISGlobal.mTmp,ISGlobal.mWorld);
				G.charCD.UpdateMatrices(ISGlobal.mWorld);
				if(G.charCD.NearestIntersectPos(vRayPos,vRayDir,fTmpDist,null,false))
				{
					iRet=2;
				}
			}
		}	
		return iRet;
	}
	
	/**
	 * Updates and draws the two start-screen characters. For their first 2 seconds both get the
	 * happy action bit. The hero turns toward the queen once the queen's fPosDist is below 1.
	 * Cosmetics come from the preview values on the edit pages and from the profile elsewhere.
	 */
	private static void RenderTeam()
	{
		int iMove=0;
		m_fTimeForMood+=ISGlobal.fdTime;
		if(m_fTimeForMood<2.0f)
		{
			CSP.PlayHappy();
			iMove|=CCharAI.ACT_HAPPY;
		}
		ccUIHero.prop.fSpeed=18.0f;
		if(ccUIQueen.fPosDist<1.0f)
		{
			// The turn toward the queen is skipped on the edit-hero page and while the queen is
			// locked.
			if(g_iCurPage!=ATT1_EDITHERO && (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2))
			{
				m_fHeroOrient-=2.0f*ISGlobal.fdTime;
				if(m_fHeroOrient<-0.2f)
					m_fHeroOrient=-0.2f;
			}
			ccUIHero.Control(iMove|3);
			ccUIHero.fOrientation=m_fHeroOrient;
			ccUIHero.Update();
		}
		else
		{
			m_fHeroOrient=0.0f;
			ccUIHero.Control(iMove|3);
		}
		if (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)//queen unlocked
		{
			// The queen gets only the mood bits once within 0.1 of her target and faces 0.1.
			if(ccUIQueen.fPosDist<0.1f)
			{
				ccUIQueen.Control(iMove);
				ccUIQueen.fOrientation=0.1f;
				ccUIQueen.Update();
			}
			else
				ccUIQueen.Control(iMove|3);
		}
		ccUIHero.animController.Update(ISGlobal.fdTime);
		
		if(g_iCurPage==ATT1_EDITHERO)
			G.g_useMat[0]=G.MaterialForChar(m_iCurSkin);
		else
			G.g_useMat[0]=G.MaterialForChar(G.g_Profile.iHSkin);
		ccUIHero.pModel.SetMaterials(G.g_useMat);
		ccUIHero.pModel.DrawMe(ccUIHero.mWorld);
		
		if(g_iCurPage==ATT1_EDITHERO)
			G.RenderHeroAccessories(m_iCurCrown, m_iCurArmor);
		else
			G.RenderHeroAccessories(G.g_Profile.iHCrown, G.g_Profile.iHArmor);
		
		if (G.g_Profile.iChapter > 1 || G.g_Profile.iEpisode > 2)//queen unlocked
		{
			if(g_iCurPage!=ATT1_EDITHERO)
			{
				// The hero-level card hangs 1.2 below the hero, except on the edit-hero page.
				G.g_useMat[0]=suiHeroLevel.material;
				G.charUIItem.SetMaterials(G.g_useMat);
				ISGlobal.mT.Translation(ccUIHero.vPosition.X,ccUIHero.vPosition.Y-1.2f,ccUIHero.vPosition.Z);
				suiHeroLevel.mMat.Multiply(ISGlobal.mT, suiHeroLevel.mWorld);
				G.charUIItem.DrawMe(suiHeroLevel.mWorld);
			}

			ccUIQueen.animController.Update(ISGlobal.fdTime);
			if(g_iCurPage==ATT1_EDITQUEEN)
				G.g_useMat[0]=G.MaterialForQueen(m_iCurQSkin);
			else
				G.g_useMat[0]=G.MaterialForQueen(G.g_Profile.iQSkin);
			ccUIQueen.pModel.SetMaterials(G.g_useMat);
			ccUIQueen.pModel.DrawMe(ccUIQueen.mWorld);
			
			if(g_iCurPage!=ATT1_EDITQUEEN)
			{
				// The upgrade card sits 0.81 below the queen and only while enabled. The caption
				// at 0.27 below is drawn even when the card is disabled, using the card's matrix.
				if(suiQueen.bEnable)
				{
					G.g_useMat[0]=suiQueen.material;
					G.charUIItem.SetMaterials(G.g_useMat);
					ISGlobal.mT.Translation(ccUIQueen.vPosition.X,ccUIQueen.vPosition.Y-0.81f,ccUIQueen.vPosition.Z);
					suiQueen.mMat.Multiply(ISGlobal.mT, suiQueen.mWorld);
					G.charUIItem.DrawMe(suiQueen.mWorld);
				}
				
				G.g_useMat[0]=suiQueenInfo.material;
				G.charUIItem.SetMaterials(G.g_useMat);
				ISGlobal.mT.Translation(ccUIQueen.vPosition.X,ccUIQueen.vPosition.Y-0.27f,ccUIQueen.vPosition.Z);
				suiQueen.mMat.Multiply(ISGlobal.mT, suiQueenInfo.mWorld);
				G.charUIItem.DrawMe(suiQueenInfo.mWorld);
			}
		}
	}
	
	/**
	 * Draws the discount label on the offer background. The source bitmap is freed once the
	 * texture exists; the caller releases the material together with its button.
	 */
	private static CMaterial DiscountBtnMaterial()
	{
		CBitmap bmp=new CBitmap();
		bmp.CreateFromResource(ISGlobal.context,R.raw.img_offbtn);
		CMaterial mt=CreateButton(bmp, ISGlobal.context.getString(R.string.fiftypercent),43,128);
		bmp.Cleanup();
		return mt;
	}
	
	/**
	 * Same background with the free label. matVideo is shared, so the video button does not
	 * release it.
	 */
	private static void VideoBtnMaterial()
	{
	    CBitmap bmp=new CBitmap();
		bmp.CreateFromResource(ISGlobal.context,R.raw.img_offbtn);
		matVideo=CreateButton(bmp, ISGlobal.context.getString(R.string.free),43,128);
		bmp.Cleanup();
	}
}
