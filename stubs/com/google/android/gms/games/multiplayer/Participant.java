// Stand-in for Google Play Games' Participant: one player in a real-time room, as the room
// service (realtime.RoomService) last told of it.
package com.google.android.gms.games.multiplayer;

public final class Participant {
	private final String participantId;
	private final String playerId;
	private final boolean connected;

	public Participant(String participantId, String playerId, boolean connected) {
		this.participantId = participantId;
		this.playerId = playerId;
		this.connected = connected;
	}

	public String getParticipantId() {
		return participantId;
	}

	/** Stand-in only: the id of the player signed in on that participant's game. */
	public String getPlayerId() {
		return playerId;
	}

	public boolean isConnectedToRoom() {
		return connected;
	}
}
