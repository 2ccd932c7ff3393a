// Stand-in for Google Play Games' RoomUpdateListener: told how creating, joining, connecting and
// leaving a room ended.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener {
	void onRoomCreated(int statusCode, Room room);

	/**
	 * Never called here.
	 */
	void onJoinedRoom(int statusCode, Room room);

	void onRoomConnected(int statusCode, Room room);

	void onLeftRoom(int statusCode, String roomId);
}
