// Stand-in for Google Play Games' RoomConfig: the listeners a room is created with. Auto-match
// criteria are accepted and unused: the room service pairs any two games.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

/**
 * Made through builder(), which takes the room update listener; the message and status listeners
 * are optional and may stay null, and RealTimeMultiplayer checks both for null before calling them
 * but calls the room update listener unchecked. build() copies the three listeners into the final
 * config.
 */
public final class RoomConfig {
	public static final class Builder {
		private final RoomUpdateListener roomUpdateListener;
		private RealTimeMessageReceivedListener messageReceivedListener;
		private RoomStatusUpdateListener roomStatusUpdateListener;

		private Builder(RoomUpdateListener roomUpdateListener) {
			this.roomUpdateListener = roomUpdateListener;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			roomStatusUpdateListener = listener;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}

	private final RoomUpdateListener roomUpdateListener;
	private final RealTimeMessageReceivedListener messageReceivedListener;
	private final RoomStatusUpdateListener roomStatusUpdateListener;

	private RoomConfig(Builder b) {
		roomUpdateListener = b.roomUpdateListener;
		messageReceivedListener = b.messageReceivedListener;
		roomStatusUpdateListener = b.roomStatusUpdateListener;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minPlayers, int maxPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("minAutoMatchPlayers", minPlayers);
		criteria.putInt("maxAutoMatchPlayers", maxPlayers);
		criteria.putLong("exclusiveBitMask", exclusiveBitMask);
		return criteria;
	}

	public RoomUpdateListener getRoomUpdateListener() {
		return roomUpdateListener;
	}

	public RealTimeMessageReceivedListener getMessageReceivedListener() {
		return messageReceivedListener;
	}

	public RoomStatusUpdateListener getRoomStatusUpdateListener() {
		return roomStatusUpdateListener;
	}
}
