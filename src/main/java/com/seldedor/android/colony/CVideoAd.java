/*
 * Wraps the Chartboost rewarded-video SDK in static calls gated by bEnable. Configure starts the
 * SDK and installs a delegate, the On methods forward activity lifecycle events, and OnStart asks
 * for a video at the "Home Screen" location. The delegate keeps bVideoAvailable in step with
 * caching results and sets bAddGems when a video completes. Show checks availability on the UI
 * thread, stops game audio through CSP.StopAll and then shows the video.
 */
package com.seldedor.android.colony;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class CVideoAd
{
	private static final String m_strAppID = "YOUR_CHARTBOOST_APP_ID";
	private static final String m_strAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
	
	/**
	 * When false, every method here does nothing and OnBackPressed returns false.
	 */
	public static boolean bEnable = true;
	/**
	 * Written from SDK callbacks and read in Show; bAddGems is only ever set to true in this
	 * class, for other code to consume.
	 */
	public static boolean bVideoAvailable = false;
	public static boolean bAddGems = false;
	
	/**
	 * Must run before the lifecycle forwarders, which pass Main.mainActivity rather than this act.
	 */
	public static void Configure(MainActivity act)
	{
		if(bEnable)
		{
			Chartboost.startWithAppId(act, m_strAppID, m_strAppSignature);
			
			ChartboostDelegate delegate = new ChartboostDelegate()
			{
				@Override
				public void didCacheRewardedVideo(String location) 
				{
					// Only the location this class caches and shows affects availability.
					if(location.equals("Home Screen"))
						bVideoAvailable = true;
				}
				
				@Override
				public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) 
				{
					if(location.equals("Home Screen"))
						bVideoAvailable = false;
				}
				
				// Set for any location and for any reward value.
				@Override
				public void didCompleteRewardedVideo(String location, int reward) 
				{
					bAddGems = true;
				}
				
				@Override
				public void didCloseRewardedVideo(String location) 
				{
				}
				
				@Override
				public void didClickRewardedVideo(String location) 
				{
				}
				
				@Override
				public void didDismissRewardedVideo(String location)
				{
				}
				
			};
			
			Chartboost.setDelegate(delegate);
			Chartboost.setImpressionsUseActivities(true);
			Chartboost.onCreate(act);
		}
	}
	
	public static void OnStart()
	{
		if(bEnable)
		{
			Chartboost.onStart(Main.mainActivity);
			// Each start asks for a video to cache; didCacheRewardedVideo then marks it available.
			Chartboost.cacheRewardedVideo("Home Screen");
		}
	}
	
	public static void OnStop()
	{
		if(bEnable)
			Chartboost.onStop(Main.mainActivity);
	}

	public static void OnResume()
	{
		if(bEnable)
			Chartboost.onResume(Main.mainActivity);
	}
	
	public static void OnPause()
	{
		if(bEnable)
			Chartboost.onPause(Main.mainActivity);
	}
	
	public static void OnDestroy()
	{
		if(bEnable)
			Chartboost.onDestroy(Main.mainActivity);
	}
	
	/**
	 * Returns whether Chartboost consumed the back press, so the caller can skip its own handling.
	 */
	public static boolean OnBackPressed()
	{
		if(!bEnable)
			return false;
		else
			return Chartboost.onBackPressed();
	}
	
	public static void Show(MainActivity act)
	{
		if(bEnable)
		{
			// Availability is checked when the runnable runs on the UI thread, not when Show is
			// called.
			Runnable r = new Runnable()
			{
				@Override
				public void run() 
				{
					if(bVideoAvailable)
					{
						// Game audio stops before the video so the two do not overlap.
						CSP.StopAll();
						Chartboost.showRewardedVideo("Home Screen");
					}
				}
			};
			act.runOnUiThread(r);
		}
	}
}
