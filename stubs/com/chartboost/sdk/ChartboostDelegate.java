// Stand-in for Chartboost's ChartboostDelegate: rewarded-video events, each a no-op until overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Games subclass this and override just the rewarded-video events they need.
 */
public abstract class ChartboostDelegate {
	public void didCacheRewardedVideo(String location) {
	}

	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
	}

	public void didCompleteRewardedVideo(String location, int reward) {
	}

	public void didCloseRewardedVideo(String location) {
	}

	public void didClickRewardedVideo(String location) {
	}

	public void didDismissRewardedVideo(String location) {
	}
}
