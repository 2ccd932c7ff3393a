// Stand-in for Chartboost's Chartboost: cacheRewardedVideo() makes a video ready at once;
// showRewardedVideo() plays a ready video to its end (didCompleteRewardedVideo, then
// didCloseRewardedVideo), or reports NO_AD_FOUND when none is ready. Delegate calls come on the
// main thread. The lifecycle calls do nothing.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class Chartboost {
	private static final int REWARD = 1;

	private static final Set<String> cached = new HashSet<>();
	private static ChartboostDelegate delegate;

	private Chartboost() {
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
	}

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	public static void setImpressionsUseActivities(boolean useActivities) {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	/** No video is ever on screen for Back to close. */
	public static boolean onBackPressed() {
		return false;
	}

	public static synchronized void cacheRewardedVideo(String location) {
		cached.add(location);
		toDelegate(d -> d.didCacheRewardedVideo(location));
	}

	public static synchronized void showRewardedVideo(String location) {
		if (!cached.remove(location)) {
			toDelegate(d -> d.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND));
			return;
		}
		toDelegate(d -> {
			d.didCompleteRewardedVideo(location, REWARD);
			d.didCloseRewardedVideo(location);
		});
	}

	private static void toDelegate(Consumer<ChartboostDelegate> event) {
		ChartboostDelegate d = delegate;
		if (d != null) {
			new Handler(Looper.getMainLooper()).post(() -> event.accept(d));
		}
	}
}
