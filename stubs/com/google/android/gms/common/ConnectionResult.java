// Stand-in for Google Play services' ConnectionResult: the outcome of an availability check or a
// failed connection. This stand-in's connections never fail, so no result is ever made.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}

	public int getErrorCode() {
		return SUCCESS;
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException();
	}
}
