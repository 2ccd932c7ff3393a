// Stand-in for Google Play Games' Games: the API, scope and service entry points the game uses.
// Each entry point is its own small stand-in class; sign-in itself lives in GoogleApiClient.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();

	public static final Achievements Achievements = new Achievements();
	public static final Players Players = new Players();
	public static final Snapshots Snapshots = new Snapshots();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

	private Games() {
	}

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}
}
