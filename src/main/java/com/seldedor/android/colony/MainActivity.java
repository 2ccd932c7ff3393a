/*
 * Hosts the game in an OpenGL ES 2 view with Main as the renderer, and passes touch events and
 * back presses on to it. onCreate loads the saved profile, or starts a new one, and sets up
 * interstitial ads when the profile allows them and services are available. The lifecycle
 * callbacks pause and resume video ads, sound and the GL view. onStop records whether game
 * services were connected so that onStart reconnects only then. ShowAd and KeepScreenOn post their
 * work through runOnUiThread, so any thread may call them.
 */
package com.seldedor.android.colony;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity
{
	public static GLSurfaceView	glSurfaceView	= null;

	/**
	 * Set once onCreate or onResume has built the view and cleared in onPause, so that the next
	 * onResume builds a fresh GLSurfaceView and a fresh Main renderer.
	 */
	private boolean					bCreated			= false;
	/**
	 * Records whether the game services client was connected at onStop; onStart reconnects only if
	 * it was.
	 */
	private boolean					bConnected		= false;

	/**
	 * Guards glSurfaceView.onPause and onResume so they run only on a view that already has a
	 * renderer.
	 */
	private boolean					m_bRendererSet	= false;
	private Main						m_Renderer;

	private static final String	g_ADUnitID = "YOUR_AD_UNIT_ID";

	private InterstitialAd			g_ADManager 					= null;
	private AdRequest						g_AdRequest;
	private AdRequest.Builder			g_adRequestBuilder;

	/**
	 * Set by the ad listener when a load fails; ShowAd then retries the load instead of showing an
	 * ad.
	 */
	private boolean					bAdFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

//-- configure video ads
		CVideoAd.Configure(this);
			
		CreateGLSurfaceView();
		
//-- needed to make volume buttons work
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
//-- for saving purpose, we allocate our profile now
		G.g_Profile	= new SProfile();
			
//-- try to load local profile FIRST
		if(G.g_Profile.Load() == false)
		{
//-- we do not have local profile
			G.g_Profile.Init();
		}
		
		// Ads are set up only when the profile flag is on and the availability check passes;
		// otherwise g_ADManager stays null and ShowAd does nothing.
		if(	G.g_Profile.bShowAds 	&&
				CGPServices.Availability()	)
		{
//-- init ads
			InitAds();
		}

		bCreated	= true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		CVideoAd.OnPause();

//-- kill music
		CSP.StopAll();

		// Clearing the flag makes onResume replace the view and the renderer.
		bCreated	= false;

		if(m_bRendererSet)
		{
			glSurfaceView.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

//-- resume video ad manager
		CVideoAd.OnResume();
		
		// Right after onCreate the flag is already true, so no second view is built. After a pause
		// it is false, and the new renderer's onSurfaceCreated then takes its re-init branch
		// because G.g_bAppInited is set.
		if(bCreated == false)
		{
			CreateGLSurfaceView();
			
			bCreated	= true;
		}

		if(m_bRendererSet)
		{
			glSurfaceView.onResume();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		CVideoAd.OnStart();

		if(	UI.g_GPServices != null &&
			bConnected					)
		{
			UI.g_GPServices.Connect();
		}
	}

	@Override
	protected void onStop()
	{
		// The connection state must be read before the client is stopped, or onStart could never
		// tell whether to reconnect.
		if(	UI.g_GPServices != null &&
				UI.g_GPServices.g_GoogleApiClient.isConnected()	)
		{
			UI.g_GPServices.OnStop();

			bConnected	= true;
		}
		else
		{
			bConnected	= false;
		}
		super.onStop();

		CVideoAd.OnStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		CVideoAd.OnDestroy();

		CBilling.Dispose();
	}

	@Override
	protected void onActivityResult(	int requestCode,
													int resultCode,
													Intent data	)
	{
		// Request codes 758 to 765 inclusive are billing results. The purchase is ended only when
		// the result is OK, the response code in the intent is 0 and the signature verifies; a
		// failed check returns from the whole method.
		if(	requestCode >= 758	&&
			requestCode <= 765 	)
		{
			int iRequestCode	= CBilling.GetResponseCodeFromIntent(data);

			if(	resultCode == RESULT_OK	&&
				iRequestCode == 0	)
			{
				String sOriginalJSON		= data.getStringExtra("INAPP_PURCHASE_DATA");
				String sSignature			= data.getStringExtra("INAPP_DATA_SIGNATURE");

//-- verify the purchase signature ourselves
				if(!CBilling.VerifySignature(	sSignature,
														sOriginalJSON	))
				{
//-- signature doesn't match, we can't use it
					return;
				}

//-- mark the item as purchased
				CBilling.EndPurchase(sOriginalJSON);
			}
		}

//-- google play services resolution error
		if(requestCode == CGPServices.GPS_CONNECTION_FAILED)
		{
			if(UI.g_GPServices != null)
			{
				UI.g_GPServices.OnResolutionResult(resultCode);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The video ad gets the first chance to consume the back press; otherwise only a flag is
		// set, and Main acts on it during the next frame on the GL thread.
		if(CVideoAd.OnBackPressed() != true)
		{
//-- back press wasn't consumed by the video ad, 
//-- so the game handles it
			Main.OnBackButton();
		}
	}

	public void	InitAds()
	{
		bAdFailed = false;

		g_ADManager = new InterstitialAd(this);
		g_ADManager.setAdUnitId(g_ADUnitID);

		g_adRequestBuilder = new AdRequest.Builder();
		g_adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");

		// Reloading after each close keeps an ad ready for the next ShowAd call.
		g_ADManager.setAdListener(
					new AdListener()
					{
						@Override
						public void onAdFailedToLoad(int errorCode)
						{
							bAdFailed = true;
						}

						@Override
						public void onAdClosed()
						{
							g_ADManager.loadAd(g_AdRequest);
						}
					});

		// g_AdRequest is assigned after the listener is installed. The listener only reads it later,
		// when an ad closes.
		g_AdRequest = g_adRequestBuilder.build();
		g_ADManager.loadAd(g_AdRequest);
	}

	/************************************************
	 * shows ad
	 ***********************************************/
	public void ShowAd()
	{
		if(g_ADManager != null)
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					// After a failed load this call only starts a new load and shows nothing; a
					// later call shows the ad once isLoaded reports true.
					if(bAdFailed == true)
					{
						bAdFailed	= false;

						g_ADManager.loadAd(g_AdRequest);
					}
					else if(true == g_ADManager.isLoaded())
					{
						g_ADManager.show();
					}
				}
			};

			runOnUiThread(run);
		}
	}

	/************************************************
	 * keeps screen on or off
	 * 
	 * @param bOn
	 ***********************************************/
	public void KeepScreenOn(boolean bOn)
	{
		// A final copy of the parameter that the runnable can capture.
		final boolean		bOnTmp	= bOn;

		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				if(bOnTmp)
				{
					Main.mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					Main.mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		};

		runOnUiThread(run);
	}

	/************************************************
	 * Create openGL surface view
	 ***********************************************/
	private void CreateGLSurfaceView()
	{
//-- Create an OpenGL ES view
		glSurfaceView = new GLSurfaceView(this);

		glSurfaceView.setEGLContextClientVersion(2);

//-- Set the renderer to our game renderer
		m_Renderer	= new Main(this);
		glSurfaceView.setRenderer(m_Renderer);

		m_bRendererSet	= true;

		glSurfaceView.setOnTouchListener(
							new View.OnTouchListener()
							{
								@Override
								public boolean onTouch(	View v,
																MotionEvent event	)
								{
									boolean bRet	= true;

									if(event != null)
									{
										// Masking removes the pointer index bits, so pointer down
										// and up events fall through the switch below and are
										// consumed without any call.
										int iAction	= event.getActionMasked();

										if(iAction == MotionEvent.ACTION_MOVE)
										{
											int iIndex;
											// Each pointer is passed on by its id, not by its
											// position in the event; Main.OnTouchMove ignores ids
											// above 1. With two fingers iNum is 2, so g_bZoom
											// turns true and its old value moves to g_bPrevZoom.
											int iNum	= event.getPointerCount();
											for(int i=0;i<iNum;++i)
											{
												iIndex	= event.getPointerId(i);

												float	fXPos	= event.getX(i);
												float fYPos	= event.getY(i);

												m_Renderer.OnTouchMove(	iIndex,
																					fXPos,
																					fYPos	);
											}

											G.g_bPrevZoom	= G.g_bZoom;

											if(iNum > 1)
											{
												G.g_bZoom	= true;
											}
											else
											{
												G.g_bZoom	= false;
											}

											G.g_bPrevTouched	= G.g_bTouched;
											G.g_bTouched		= true;

											return bRet;
										}

										// The index-free getters report the first pointer.
										float	fXPos	= event.getX();
										float fYPos	= event.getY();

										switch(iAction)
										{
											case MotionEvent.ACTION_DOWN:
												m_Renderer.OnTouchDown(	fXPos,
																				fYPos	);
												break;

											case MotionEvent.ACTION_CANCEL:
												m_Renderer.OnTouchCancel();
												break;

											case MotionEvent.ACTION_UP:
											{
												// Calls performClick so the view's click handling
												// still runs for the touch.
												v.performClick();
												m_Renderer.OnTouchUp(	fXPos,
																			fYPos	);
												break;
											}
										}
									}
									else
									{
										// A null event is reported as not handled.
										bRet	= false;
									}
									return bRet;
								}
							});
		
		setContentView(glSurfaceView);
	}
	
}	// end of MainActivity.java
