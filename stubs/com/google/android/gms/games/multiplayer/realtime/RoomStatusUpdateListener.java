// Stand-in for Google Play Games' RoomStatusUpdateListener: told of changes in a room and its peers.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

/**
 * RealTimeMultiplayer calls only the peer joined and left, peers connected and disconnected, and
 * connected to and disconnected from room methods.
 */
public interface RoomStatusUpdateListener {
	void onRoomConnecting(Room room);

	void onRoomAutoMatching(Room room);

	void onConnectedToRoom(Room room);

	void onDisconnectedFromRoom(Room room);

	void onPeerInvitedToRoom(Room room, List<String> participantIds);

	void onPeerDeclined(Room room, List<String> participantIds);

	void onPeerJoined(Room room, List<String> participantIds);

	void onPeerLeft(Room room, List<String> participantIds);

	void onPeersConnected(Room room, List<String> participantIds);

	void onPeersDisconnected(Room room, List<String> participantIds);

	void onP2PConnected(String participantId);

	void onP2PDisconnected(String participantId);
}
