// Stand-in for Google Play Games' GamesStatusCodes: the status codes this stand-in answers with.
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_INTERNAL_ERROR = 1;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_REAL_TIME_CONNECTION_FAILED = 7000;

	private GamesStatusCodes() {
	}
}
