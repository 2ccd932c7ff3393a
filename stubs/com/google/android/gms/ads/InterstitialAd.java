// Stand-in for Google Mobile Ads' InterstitialAd: loadAd() always loads; show() shows the loaded
// ad, which the user closes at once: onAdClosed is then called on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	/** Stand-in only: how many ads were shown in this process. */
	public static int shown;

	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored here; the real ad needs a unit id.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		++shown;
		AdListener closed = listener;
		if (closed != null) {
			new Handler(Looper.getMainLooper()).post(closed::onAdClosed);
		}
	}
}
