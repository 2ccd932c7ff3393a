// Stand-in for Google Play Games' Players: tells the id of the player signed in on a client.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
	/** Null when the client is signed out. */
	public String getCurrentPlayerId(GoogleApiClient client) {
		return client.getPlayerId();
	}
}
