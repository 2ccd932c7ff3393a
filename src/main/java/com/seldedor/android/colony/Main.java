package com.seldedor.android.colony;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.seldedor.android.is.CDataManager;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SHold2DDraw;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer for the game. Touch and back-button callbacks run on the UI thread and only set
 * flags or touch coordinates, which onDrawFrame consumes on the GL thread.
 */
public class Main implements GLSurfaceView.Renderer
{
	public static enum EProgramState
	{
		PS_NONE,
		PS_FIRST_RENDER,
		PS_LOADING,
		PS_WAIT_FOR_LOGO,
		PS_GAMEPLAY,
		PS_START_UI,
		PS_PAUSE_MENU,
	}

	/**
	 * Current program state. It is advanced only by onSurfaceCreated and onDrawFrame:
	 * FIRST_RENDER, then LOADING, then WAIT_FOR_LOGO, then START_UI.
	 */
	public static EProgramState	PS = EProgramState.PS_NONE;

	public static MainActivity		mainActivity;

	/**
	 * Width divided by height, used as the aspect for both the 2D and the perspective projection.
	 * For example, 1920x1080 gives about 1.78.
	 */
	public static float					fScreenCoef;
	public static float					fScreenCoefHP;

	private static float				fDownX;
	private static float				fDownY;

	/**
	 * Set by OnTouchUp only when the finger moved less than the tap threshold. It is consumed once
	 * per frame in onDrawFrame.
	 */
	public static boolean				g_bUserInput	= false;
	public static boolean				g_bPurchase		= false;

	private static volatile boolean		m_bBackButton	= false;	// set on the UI thread, read on the GL thread

	/**
	 * Elapsed-realtime stamp taken when the logo starts. PS_WAIT_FOR_LOGO measures its 3000 ms
	 * from here, so loading time counts toward the wait.
	 */
	private static long					lTimeForLogo;

	/************************************************
	 * constructor
	 ***********************************************/
	public Main(MainActivity activity)
	{
//-- set the global context (used to get resources etc.)
		ISGlobal.context = activity;
		mainActivity = activity;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
//-- clearing and setting clear color
		GLES20.glClearColor(0.0f,0.0f,0.0f,0.0f);
		
//-- clear Z buffer to far
		GLES20.glClearDepthf(1.f);

//-- initalize global objects
		ISGlobal.Init(G.g_bAppInited);
			
//-- billing service
		CBilling.Setup();
		
		G.InitPrograms();
		
		// G.g_bAppInited becomes true only at the end of PS_LOADING. A surface created after that
		// is a GL context loss, not a first start.
		if(G.g_bAppInited)
		{
//-- surface was recreated, all GL objects are invalid, so reset them
//-- manually in order to avoid using of invalid objects
			ISGlobal.programState.Reset();
			
//-- we need to recreate all textures
			CDataManager.RecreateTextures();
			
//-- reset UI
			UI.g_iCharUIMode	= 0;
			
			// Exactly three message textures are invalidated here. This loop assumes UI.texMsgs
			// holds at least three entries.
			for(	int i=0;
					i<UI.MAX_MESSAGES;
					++i	)
			{
				UI.texMsgs[i].Invalidate();
			}
	
//-- re-update texts
			UI.UpdateMessagesText();
	
//-- hero status texture
			if(UI.suiHeroLevel.texture != null)
			{
				UI.suiHeroLevel.texture.Invalidate();
			}
			
//-- queen IMG
			if(UI.suiQueen.texture != null)
			{
				UI.suiQueen.texture.Invalidate();
			}
			
//-- queen recommend button
			if(UI.suiQueenInfo.texture != null)
			{
				UI.suiQueenInfo.texture.Invalidate();
			}
	
			// Returns early while in START_UI, after rebuilding the hero-level, queen and
			// video-button UI. Other states just keep their current PS.
			if(PS == EProgramState.PS_START_UI)
			{
				// Zeroing iCap before UpdateSUIHeroLevel makes the hero-level texture get rebuilt
				// after it was invalidated above.
				UI.suiHeroLevel.iCap	= 0;
				UI.UpdateSUIHeroLevel();
				UI.QueenRecommendedUpgrade();
				
//-- if no video is available, hide the video button
				SHold2DDraw pH2D	= UI.Get2D(100);
				
				if(	pH2D != null	&&
						CVideoAd.bVideoAvailable == false	)
				{
					pH2D.bVisible	= false;
				}  
				return;
			}
		}
		else
		{
			// First start only. The logo time is stamped here and PS is set to FIRST_RENDER, so
			// the first frame draws the logo before any heavy loading.
			CSP.PlayLogo();

			lTimeForLogo	= SystemClock.elapsedRealtime();
			
			UI.InitBase2D();
			
//-- initialize camera
			G.InitCamera();		
			
			PS	= EProgramState.PS_FIRST_RENDER;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		// These are stored as floats so the ratios below are float divisions. A height or width of
		// 0 would make them infinite.
		G.g_fHeight	= height;
		G.g_fWidth	= width;
	
		float fMaxDim	= G.g_fWidth;
		if(fMaxDim < G.g_fHeight)
		{
			fMaxDim	= G.g_fHeight;
		}
		
		fScreenCoef		= G.g_fWidth / G.g_fHeight;
		fScreenCoefHP	= G.g_fHeight / G.g_fWidth;

		UI.g_Base2D.SetupProjectionMat(fScreenCoef,1.0f);
		
//-- setup viewport
		ISGlobal.SetViewport(	0,
									0,
									width,
									height	);
		
//-- setup perspective matrix
		G.camera.SetPerspectiveProjection(	0.7f,
														fScreenCoef,
														1.f,
														100.f	);
		
		// The logo must exist before the first onDrawFrame renders it in PS_FIRST_RENDER. After
		// init it is not recreated.
		if(!G.g_bAppInited)
		{
//-- create logo as soon as possible
		  UI.CreateLogo();
		}
	}

	/************************************************
	 * This function is called for every frame
	 * 
	 * @param unused
	 ***********************************************/
	@Override
	public void onDrawFrame(GL10 unused)
	{
		// A pending back press is handled instead of, not together with, touch input in the same
		// frame. The flag is cleared whatever PS is.
		if(m_bBackButton)
		{
			m_bBackButton	= false;	// first, so a press that comes meanwhile is the next frame's
			switch(PS)
			{
				case PS_START_UI:
				{
					UI.OnBackButton();
					break;
				}
					
				case PS_GAMEPLAY:
				{
					// When ShowPauseMenu returns true the press is consumed. Otherwise the 2D
					// element with id 207, if present, is closed as action 22.
					if(UI.ShowPauseMenu())
					{
						break;
					}
					
					SHold2DDraw pH2D	= UI.Get2D(207);
					if(pH2D != null)
					{
						pH2D.SetDead();
						
						UI.g_iLastAction = UI.UIA_RESUME_GAME;
					}		
					break;
				}
					
				// In the pause menu, the element with id 207 is closed first (action 22). Only
				// when it is absent is element 202 closed as action 20.
				case PS_PAUSE_MENU:
				{
					SHold2DDraw pH2D	= UI.Get2D(207);
					if(pH2D != null)
					{
						pH2D.SetDead();
						
						UI.g_iLastAction = UI.UIA_RESUME_GAME;
   
						break;
					}		
					pH2D	= UI.Get2D(202);
					if(pH2D != null)
					{
						pH2D.SetDead();
						
						// A multiplayer match is left as its OK button leaves it.
						if(CMPGP.MPState > 0)
						{
							UI.g_GPServices.LeaveGame();
							CMPGP.TurnOff();
						}
						UI.g_iLastAction = UI.UIA_GOTO_STARTUI;
					}
					break;		
				}
			}
		}
		
//-- checks for new events
		else if(g_bUserInput)
		{
			g_bUserInput = false;
			
			// A completed purchase takes this frame's input slot. If element 96 is open it is
			// closed and the frame returns without rendering.
			if(g_bPurchase)
			{
				g_bPurchase = false;
				
//-- show message to user
				UI.AddMessage(	UI.EMessageType.MSG_ERROR,
									ISGlobal.context.getString(R.string.msg_purchase_success),
									5f );
				
				UI.UpdateGUITexts();
				
//-- kill the purchase UI (because purchase is complete)				
				SHold2DDraw pH2D	= UI.Get2D(96);
				if(pH2D != null)
				{
					pH2D.SetDead();
					UI.g_iLastAction = UI.UIA_CREATE_FIRST_PAGE;
					
					return;
				}
			}
			else
			{
//-- game level loaded and played
				switch(PS)
				{
					case PS_START_UI:
					{
						UI.ControlStartUI();
						break;
					}
						
					case PS_GAMEPLAY:
					{
//-- in-game menu/ads buttons
						if(UI.ControlInGameUI())
						{
							break;
						}
						G.UserInput();	
						break;
					}
						
					case PS_PAUSE_MENU:
					{
						UI.ControlGameUI();
						break;
					}
				}
			}
		}
		
		switch(PS)
		{
			// The logo is drawn once and PS moves straight to LOADING. The blocking load then runs
			// on the next frame, after the logo has been presented.
			case PS_FIRST_RENDER:
			{
				GLES20.glClear(	GLES20.GL_COLOR_BUFFER_BIT|
										GLES20.GL_DEPTH_BUFFER_BIT	 );
				UI.RenderLogo();
				PS	= EProgramState.PS_LOADING;
				break;
			}
			
			case PS_LOADING:
			{
				CSP.InitSounds();

//-- initialize game graphics
				G.Init();
			
//-- initialize UI elements
				UI.Init2Ds();
				UI.PostInit2Ds();
				
//-- load the first level
				CLevel.Load(1);
				
//-- display the main menu
				UI.DoUIAction(UI.UIA_CREATE_FIRST_PAGE);
					
				CBilling.ConfirmPurchase();
	
				// g_bAppInited is set only after every load step finishes. A surface recreated
				// earlier still takes the first-start path.
				PS	= EProgramState.PS_WAIT_FOR_LOGO;
				
				G.g_bAppInited	= true;
				break;
			}
			
			case PS_WAIT_FOR_LOGO:
			{
//-- wait until 3 seconds elapse counting from when the logo was started
				if(	(SystemClock.elapsedRealtime() - lTimeForLogo) > 3000	)
				{
					PS	= EProgramState.PS_START_UI;
					UI.DestroyUIs(2);
				}					
				break;
			}
			
			case PS_GAMEPLAY:
			{
				CSP.PlayAmbient();
				
//-- do some calculations of the game assets 
				G.Logic();
				
//-- render the game assets
				G.Render();
				
//-- draw control buttons
				UI.ControlButtons();
				
//-- calculate delta time for this frame
				ISGlobal.CalcDTime();
				
				G.CheckResult();
				break;
			}
				
			case PS_START_UI:
			{
				CSP.PlayAmbient();
			
//-- draw non-permanent UI messages
				UI.ControlMessages();
				
//-- render and control start ui
				UI.StartUI();
				
//-- calculate delta time for this frame
				ISGlobal.CalcDTime();
				
				break;		
			}
				
			case PS_PAUSE_MENU:
			{
				// fdTime is saved and zeroed so G.Render draws the scene without advancing it,
				// then restored before CalcDTime.
				float fTmp = ISGlobal.fdTime;
			
//-- draw non-permanent UI messages
				UI.ControlMessages();
	
//-- render the game assets (make fdTime 0, so that game doesn't update)
				ISGlobal.fdTime	= 0.f;
				G.Render();
				ISGlobal.fdTime	= fTmp;
								
//-- draw control buttons
				UI.ControlButtons();
				
//-- calculate delta time for this frame
				ISGlobal.CalcDTime();
				
				break;			
			}
		}
	}	// end of onDrawFrame()
	
	/************************************************
	 * touch event handler
	 * 
	 * @param x
	 * @param y
	 ***********************************************/
	public void OnTouchDown(float x, float y)
	{
		// A new press must not be compared with the previous gesture's coordinates, so the
		// previous-touch flag is cleared.
		G.g_bPrevTouched = false;
		
		G.g_fPrevTouchX[0]	= G.g_fTouchX[0];
		G.g_fPrevTouchY[0]	= G.g_fTouchY[0];
		G.g_fTouchX[0]			= x;
		G.g_fTouchY[0]			= y;
		
		fDownX	= x;
		fDownY	= y;
		
//-- check if we could start scrolling char UI on the User Interface
//-- (char ui is ignored if no chars/towers are around; UI.g_iCharUIMode != 0)
		if(	UI.g_iCharUIMode > 0	&&
				UI.UIItems.size() > 3	&&
				UI.TouchPosCollidesUIChar(x,y)	)
		{
			G.g_bCharUIScroll	= true;
		}
		
		G.g_bTouched = true;
	}
		
	public void OnTouchMove(	int index,
										float x,
										float y	)
	{
		// Pointer ids above 1 are ignored because the touch arrays are only read at index 0 and 1.
		if(index > 1)
		{
//-- we support only up to 2 fingers
			return;
		}
		
		G.g_fPrevTouchX[index]	= G.g_fTouchX[index];
		G.g_fPrevTouchY[index]	= G.g_fTouchY[index];
		
		G.g_fTouchX[index]	= x;
		G.g_fTouchY[index]	= y;
	}
	
	public void OnTouchUp(	float x,
									float y	)
	{
		float fXDist	= x - fDownX;
		float fYDist	= y - fDownY;
		
		// The drag is normalized by screen size. Only a move smaller than 6*TOUCH_EPSILON of width
		// and height on both axes counts as a tap.
		fXDist	/= G.g_fWidth;
		fYDist	/= G.g_fHeight;
		
		G.g_fPrevTouchX[0]	= G.g_fTouchX[0];
		G.g_fPrevTouchY[0]	= G.g_fTouchY[0];
		
		G.g_fTouchX[0]		= x;
		G.g_fTouchY[0]		= y;
		
		if(	fXDist < (G.TOUCH_EPSILON *6.f) &&
				fXDist > (-G.TOUCH_EPSILON * 6.f)	)
		{
			if(	fYDist < (G.TOUCH_EPSILON * 6.f) &&
					fYDist > (-G.TOUCH_EPSILON * 6.f)	 )
			{
				g_bUserInput = true;
			}
		}
		
		G.g_bCharUIScroll	= false;
		G.g_bTouched			= false;
		
		G.g_bZoom				= false;
		G.g_bPrevZoom			= false;
	}
	
	public void OnTouchCancel()
	{		
		G.g_bCharUIScroll	= false;
		G.g_bTouched			= false;
		
		G.g_bZoom				= false;
		G.g_bPrevZoom			= false;
	}
	
	public static void OnBackButton()
	{
		m_bBackButton	= true;
	}
	
	
}	// end of Main.java
