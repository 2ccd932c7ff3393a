// Stand-in for Google Play Games' Room: a real-time multiplayer room of the room service
// (RoomService) and its participants, as one game saw it at one moment.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public final class Room {
	private final String roomId;
	private final List<Participant> participants;

	public Room(String roomId, List<Participant> participants) {
		this.roomId = roomId;
		this.participants = List.copyOf(participants);
	}

	public String getRoomId() {
		return roomId;
	}

	/** A new list each call, in the order the players joined (the same order in every game). */
	public ArrayList<Participant> getParticipants() {
		return new ArrayList<>(participants);
	}

	/** The participant id the given player has in this room, or null when the player is not in it. */
	public String getParticipantId(String playerId) {
		for (Participant p : participants) {
			if (p.getPlayerId().equals(playerId)) {
				return p.getParticipantId();
			}
		}
		return null;
	}
}
