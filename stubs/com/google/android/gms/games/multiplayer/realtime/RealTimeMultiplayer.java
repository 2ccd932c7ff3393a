// Stand-in for Google Play Games' RealTimeMultiplayer: there is no room service here yet, so
// create() reports on the main thread that no room could be made, leave() reports the room left,
// and nothing is ever sent (the send calls answer -1, "not sent").
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;

public final class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	/**
	 * The failure is reported after a short delay, as a search would take: the game clears its
	 * error flag right after calling create(), so an answer that came sooner could be lost.
	 */
	private static final long CREATE_FAILURE_DELAY_MS = 500;

	public void create(GoogleApiClient client, RoomConfig config) {
		RoomUpdateListener listener = config.getRoomUpdateListener();
		new Handler(Looper.getMainLooper()).postDelayed(
				() -> listener.onRoomCreated(GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED, null),
				CREATE_FAILURE_DELAY_MS);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
	}

	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, String recipientParticipantId) {
		return -1;
	}

	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
			String recipientParticipantId) {
		return -1;
	}
}
