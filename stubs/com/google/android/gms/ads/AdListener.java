// Stand-in for Google Mobile Ads' AdListener: told when an interstitial fails to load or is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
