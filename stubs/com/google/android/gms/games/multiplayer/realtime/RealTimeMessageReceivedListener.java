// Stand-in for Google Play Games' RealTimeMessageReceivedListener: told of each message received.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
	void onRealTimeMessageReceived(RealTimeMessage message);
}
