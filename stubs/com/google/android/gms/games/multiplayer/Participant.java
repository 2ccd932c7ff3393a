// Stand-in for Google Play Games' Participant: one player in a real-time room.
package com.google.android.gms.games.multiplayer;

public interface Participant {
	String getParticipantId();

	boolean isConnectedToRoom();
}
