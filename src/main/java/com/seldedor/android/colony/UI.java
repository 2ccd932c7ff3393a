package com.seldedor.android.colony;

import android.content.Intent;
import android.net.Uri;

import com.seldedor.android.is.C2DDraw;
import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.CMaterial;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import java.util.ArrayList;

public class UI {

	public static final int ATT1_START		   = 1;
	public static final int ATT1_INGAME		   = 1 << 1;
	public static final int ATT1_BUTTON		   = 1 << 2;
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
	 * Pages with any of these bits are treated as needing no team. Adding a new page bit means
	 * deciding whether it belongs here too.
	 */
	public static final int ATT1_NOTEAM		   = ATT1_EPISODES | ATT1_MULTIPLAYER
												 | ATT1_DISCOUNT | ATT1_CREDITS | ATT1_ASK_RATE | ATT1_STORE;

	public static final float BUTTON_SCALE_SPEED = 2.0f;
	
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
	
	public static int g_iMaxEpisodes;
	public static int g_iSelectedEpisode = 0;
	public static int g_iSelectedChapter = 0;
	public static int g_iLastSelectedLockedCap = 0;
	
	
	public enum EMessageType
	{
		MSG_NOT_ENOUGH_GOLD,
		MSG_QUEEN_UNDERATTACK,
		MSG_QUEEN_CAPTURED,
		MSG_OPPOQUEEN_CAPTURED,
		MSG_KEY_ISBEING_INFECTED,
		MSG_KEY_INFECTED,
		MSG_WE_INFECTED_AKEY,

		/**
		 * MSG_ERROR stays last. New message kinds go before it.
		 */
		MSG_ERROR
	}

	public static CMaterial[] matMsgs      = null;
	public static CTexture[] texMsgs       = null;
	public static SHold2DDraw[] h2dMsgs    = null;
	public static CBitmap bmpMsgs          = null;
	
	public static C2DDraw g_Base2D       = null;
	public static CBitmap bmpInfo512     = null;
	public static CTexture texInfo512    = null;
	public static CMaterial matInfo512   = null;
	public static SHold2DDraw g_h2DInfo  = null;
	public static SHold2DDraw g_h2DPlusGold = null;
	public static SHold2DDraw g_h2DPlusGem  = null;
	public static CMaterial matMenu      = null;
	public static CMaterial matGUILeftText=null;
	public static CBitmap   bmpGUILeftText=null;
	public static CTexture  texGUILeftText=null;
	public static CBitmap bmpBGUIChars   = null;
	public static CMaterial matBGUIChars = null;
	public static CTexture texBGUIChars  = null;
	public static CBitmap bmpBGUIChars2  = null;
	public static CMaterial matBGUIChars2= null;
	public static CTexture texBGUIChars2 = null;
	public static CBitmap bmpBGUIItem    = null;
	public static CBitmap bmpButton      = null;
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
	 * g_Messages, texMsgs, matMsgs and h2dMsgs are all sized by this value, so changing it changes
	 * how many rows InitMessages stacks.
	 */
	public static final int MAX_MESSAGES =3;
	public static SMessage[] g_Messages = new SMessage[MAX_MESSAGES];
	public static int g_iNumMessages = 0;

	public static ArrayList<SHold2DDraw> g_2Ds      = new ArrayList<SHold2DDraw>();
	public static ArrayList<SHoldUIItem> UIItems = new ArrayList<SHoldUIItem>();
	
	public static float g_fUITouchX, g_fUITouchY;
	// Maps the first touch point to UI coordinates with the screen centre at (0,0)
	public static void CalcTouchCoord()
	{
		g_fUITouchX = G.g_fTouchX[0]/G.g_fWidth - 0.5f;                                                   g_fUITouchY =  0.5f - G.g_fTouchY[0]/G.g_fHeight;
	}
	/**
	 * Hit test in the coordinates from CalcTouchCoord. Only the X touch value is scaled by
	 * Main.fScreenCoef, so 2D X positions and widths are in aspect-scaled units while Y stays in
	 * screen-height units. The bounds are strict, so a touch exactly on an edge is a miss.
	 */
	public static boolean TouchPointOverUI(SHold2DDraw pUI)
	{
		// A negative width is allowed for a mirrored quad. Its absolute value is used so the box
		// is not inverted.
		float fW=pUI.fWidth; if(fW<0.0f) fW=-fW;
		if( (g_fUITouchX * Main.fScreenCoef) > (pUI.vPosition.X-fW*0.5f) && (g_fUITouchX * Main.fScreenCoef) < (pUI.vPosition.X+fW*0.5f)  
		  &&( g_fUITouchY ) > (pUI.vPosition.Y-pUI.fHeight*0.5f) && ( g_fUITouchY ) < (pUI.vPosition.Y+pUI.fHeight*0.5f) ) return true;
		return false;
	}
	
	private static CCharController ccUIHero    = null;
	private static CCharController ccUIQueen   = null;
    public static SHoldUIItem suiHeroLevel    = null;
    public static SHoldUIItem suiQueen        = null;
    public static SHoldUIItem suiQueenInfo    = null;

    public static float g_fCharUIUp           = 2.75f;
    public static float g_fCharUIDown         =-2.5f;
    public static boolean g_bInfoLive = false;
    public static float g_fInfoAlpha = 0.0f;
    public static SHold2DDraw g_h2dGPSign = null;
    public static float g_fTimeForObjectiveMenu = 0.0f;
    private static float m_fTimeForMood = 0.0f;
    private static float m_fUpdateTexTime = 0.0f;
    private static float[] m_fTmpDist   = new float[1];
    private static float m_fCamDist     = 11.0f;
    private static float m_fCurCamDist  = 11.0f;
    private static float m_fHeroOrient  = 0.0f;
    public static int g_iCharUIMode         = 0;
    public static int g_iCharUIMsg          = 0;
    private static int m_iCurSkin            = 0;
    private static int m_iCurQSkin           = 0;
    private static int m_iCurArmor           = 0;
    private static int m_iCurCrown           = 0;
    public static int g_iLastAction         = 0;
    public static int g_iCurPage;
    
    public static CGPServices g_GPServices = null;

    public static CBitmap bmpLineImage    = null;

	public static void InitBase2D()
	{
		g_Base2D = new C2DDraw();
		// The base quad is a unit square with a 1x1 projection. This matches the touch coordinates
		// running from -0.5 to 0.5.
		g_Base2D.ToUnitSquare();
		g_Base2D.SetupProjectionMat(1.0f, 1.0f);
	}

	public static void CreateLogo()
	{
		CTexture pTexture = CDataManager.CreateTextureFromResource(R.raw.tex_simiyalogo, "tex_simiyalogo");
		CMaterial mat = GameMaterial(pTexture);
		// The logo is tagged ATT1_INGAME, so DestroyUIs(ATT1_INGAME) removes it along with the
		// other in-game 2Ds.
		Create2D(1.33f, 1.001f, 0.0f, 0.0f, 1.5f, UI.ATT1_INGAME, 0, -1, mat, true);
	}

	private static CMaterial GameMaterial(CTexture pTexture)
	{
		return G.CreateMaterial2D(pTexture, true);
	}
	
	public static void Init2Ds()
	{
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
		bmpInfo512   = new CBitmap(); bmpInfo512.Create(512,512);
		texInfo512   = CDataManager.CreateTextureFromBitmap( bmpInfo512.bitmap );
		matInfo512   = G.CreateMaterial(texInfo512, G.prgNoLightColor);
		// The info panel is tagged ATT1_START and is created with its last flag false, unlike most
		// 2Ds here.
		g_h2DInfo    = Create2D(0.95f, 0.9f, 0.0f, 0.0f, 0.0f, UI.ATT1_START, 0, -1, matInfo512, false);
		// matMenu uses the same texture as matInfo512. Anything drawn into bmpInfo512 and uploaded
		// shows up in both.
		matMenu      = G.CreateMaterial2D(texInfo512, true);
		bmpGUILeftText=new CBitmap(); bmpGUILeftText.Create(128,128);        texGUILeftText  = CDataManager.CreateTextureFromBitmap( bmpGUILeftText.bitmap );        matGUILeftText = G.CreateMaterial2D(  texGUILeftText, true );

		SHoldUIItem.Init();
		// Anti-aliasing is switched on before CreateButtonMaterials so the button bitmaps it draws
		// use it.
		CBitmap.SetAntiAlias(true);
		CreateButtonMaterials();
		
		bmpMsgs      = new CBitmap(); bmpMsgs.Create(512,32);
		// These arrays are only allocated here. InitMessages fills them, so PostInit2Ds must run
		// after Init2Ds or it fails on null arrays.
		texMsgs      = new CTexture[MAX_MESSAGES];
		matMsgs      = new CMaterial[MAX_MESSAGES];
		h2dMsgs      = new  SHold2DDraw[MAX_MESSAGES];
		ccUIHero = new CCharController(8, 0, 0);                                               ccUIHero.iClan=G.g_iUserClan;  ccUIHero.pModel=G.mWarrior;
		// Early profiles (chapter 1 or lower, episode 2 or lower) place the hero at the centre.
		// Later profiles move it right, leaving room for the queen at x = -2.
		if(G.g_Profile.iChapter <= 1 && G.g_Profile.iEpisode <= 2) ccUIHero.vPosition.Set(0,0,0);
		else           ccUIHero.vPosition.Set(2.5f,0.1f,0.0f);
		
		ccUIHero.InitAnimation(G.amxWarrior);                                          ccUIHero.prop.Init(8);
		ccUIHero.CalcLocalMatrix();                                                            ccUIHero.CalcLocalModelMatrix();
		suiHeroLevel = new SHoldUIItem();
		// ISGlobal.mR and mS are shared scratch matrices. They are set again right before each
		// Multiply, so the hero and queen items each get their own tilt and scale result.
		ISGlobal.mR.RotationX(-0.3f);                                                           ISGlobal.mS.Scaling(0.4f,0.43f,1.0f);
		ISGlobal.mS.Multiply(ISGlobal.mR, suiHeroLevel.mMat);
		
		ccUIQueen = new CCharController(2, 0, 0);                                              ccUIQueen.iClan=G.g_iUserClan; ccUIQueen.pModel=G.mQueen;
		ccUIQueen.vPosition.Set(-2.0f,-0.3f,0.0f);      
		ccUIQueen.InitAnimation(G.amxQueen);                                           ccUIQueen.prop.Init(2);   ccUIQueen.prop.fStrength=60;
		ccUIQueen.CalcLocalMatrix();                                                           ccUIQueen.CalcLocalModelMatrix();
		// The queen info item uses a font two sizes larger than the default set by the SHoldUIItem
		// constructor.
		suiQueen = new SHoldUIItem();                                                          suiQueenInfo = new SHoldUIItem();suiQueenInfo.iFontSize += 2;
		ISGlobal.mR.RotationX(-0.3f);                                                          ISGlobal.mS.Scaling(0.4f,0.43f,1.0f);
		ISGlobal.mS.Multiply(ISGlobal.mR, suiQueen.mMat);
		
		// When the services are unavailable, g_GPServices stays null, and every user must check
		// for that.
		if(CGPServices.Availability() ) {g_GPServices = new CGPServices(); g_GPServices.Setup(); }
		else g_GPServices = null;
	}

	public static void PostInit2Ds()
	{
		// X positions are anchored to the right screen edge. 0.5*Main.fScreenCoef is the edge, and
		// half the width is subtracted; for example, the 0.24-wide panel sits 0.12 in from it.
		Create2D(0.24f, 0.24f, 0.5f*Main.fScreenCoef-0.12f, 0.37f, 0.5f, 0, 0, -1, matGUILeftText, true);
		Create2D(0.30f, 0.16f, 0.5f*Main.fScreenCoef-0.15f, 0.415f, 0.0f, 0, 0, -1, matBGNumbers, true);
		// dwAttribute2 values 501 and 502 let Get2D find the gold and gem plus buttons later. They
		// must stay unique among live 2Ds.
		g_h2DPlusGold = Create2D(0.05f, 0.05f, 0.5f*Main.fScreenCoef-0.29f, 0.455f, -0.5f, 0,501, -1, matPlus, true);
		g_h2DPlusGem = Create2D(0.05f, 0.05f, 0.5f*Main.fScreenCoef-0.29f, 0.38f, -0.5f, 0,502, -1, matPlus, true);
		InitMessages();
	}

	public static void InitMessages(){
		// One texture, material and 2D per message row. Rows sit 0.06 apart going down from y =
		// 0.46, giving 0.46, 0.40 and 0.34 for MAX_MESSAGES = 3.
		for(int i=0;i<MAX_MESSAGES;i++)
		{
			texMsgs[i] = new CTexture();
			matMsgs[i] = G.CreateMaterial(texMsgs[i], G.prgNoLightColor);
			h2dMsgs[i] = Create2D(0.95f, 0.06f, -0.1f*Main.fScreenCoef, 0.46f-i*0.06f, 0.5f, 0, 0, -1, matMsgs[i], false);
			// Rows start hidden and are shown only when a message is assigned to them.
			h2dMsgs[i].bVisible=false;
		}
	}

	/**
	 * Removes every 2D whose dwAttribute1 has all the bits of iAtt1 set, not just any one of them.
	 * It walks from the end so that removing an entry does not shift the ones still to be checked.
	 * Passing 0 matches every entry and clears the whole list.
	 */
	public static void DestroyUIs(int iAtt1)
	{
		int iNum = g_2Ds.size(), i; SHold2DDraw pH2D;
		for(i=iNum-1; i>=0; i--)
		{
			pH2D = g_2Ds.get(i); if((pH2D.dwAttribute1 & iAtt1)==iAtt1) { g_2Ds.remove(i); }
		}
	}

	/**
	 * Returns the most recently added 2D whose dwAttribute2 equals iAtt2, because the search runs
	 * from the end. It returns null when nothing matches, so callers must check the result.
	 */
	public static SHold2DDraw Get2D(int iAtt2)
	{
		int iNum = g_2Ds.size(), i; SHold2DDraw pH2D;
		for(i=iNum-1; i>=0; i--) {  pH2D = g_2Ds.get(i); if(pH2D.dwAttribute2 == iAtt2) return pH2D; }
		return null;
	}

	/**
	 * Both branches start an activity with the given action and the parsed URL as its data. bWeb
	 * only changes whether the URI goes through the constructor or setData. startActivity throws
	 * if no activity can handle the intent.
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
	
	public static void SendEmail()
	{
		// The message/rfc822 type limits the chooser to mail-capable apps. createChooser makes the
		// user pick one each time instead of using a default.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@game-studio.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Microbes War");
		Main.mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
	}
	
}
