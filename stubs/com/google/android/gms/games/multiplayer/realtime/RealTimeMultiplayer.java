// Stand-in for Google Play Games' RealTimeMultiplayer: auto-matched rooms of two through the
// loopback room service (RoomService). create() joins the service on a thread of its own, and every
// answer reaches the game's listeners on the main thread:
//   created:        onRoomCreated(OK) with the room's id, before a match, as the real service does, so
//                   that a game can leave a search nobody has joined yet
//   matched:        onPeerJoined, onConnectedToRoom, onPeersConnected, onRoomConnected(OK)
//   a message:      onRealTimeMessageReceived (sender's participant id and bytes)
//   the other left: onPeersDisconnected, onPeerLeft (the room then shows it not connected)
//   no service, or it dropped: onRoomCreated(STATUS_REAL_TIME_CONNECTION_FAILED) before a match,
//                   onDisconnectedFromRoom after one
//   leave():        onLeftRoom(OK); nothing else is called for that room afterwards.
// One room at a time: a new create() leaves the room before.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	private volatile Joined current;
	private int lastToken;

	public void create(GoogleApiClient client, RoomConfig config) {
		// The room before is closed without onLeftRoom.
		leave(current);
		Joined j = new Joined(client.getPlayerId(), config);
		current = j;
		RoomService.daemon("rooms-client", j::run);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		Joined j = current;
		if (j != null && j.roomId != null && j.roomId.equals(roomId)) {
			leave(j);
			current = null;
		}
		// Posted even when roomId is not this game's room.
		post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
	}

	/** A token for the message, or -1 when it could not be sent. */
	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, String recipientParticipantId) {
		if (!send(messageData, roomId, recipientParticipantId)) {
			return -1;
		}
		int token;
		synchronized (this) {
			token = ++lastToken;
		}
		if (callback != null) {
			post(() -> callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientParticipantId));
		}
		return token;
	}

	/** STATUS_OK, or -1 when it could not be sent. Over the service it is as sure as a reliable one. */
	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
			String recipientParticipantId) {
		return send(messageData, roomId, recipientParticipantId) ? GamesStatusCodes.STATUS_OK : -1;
	}

	private boolean send(byte[] data, String roomId, String recipient) {
		Joined j = current;
		if (j == null || j.left || roomId == null || !roomId.equals(j.roomId) || recipient == null) {
			return false;
		}
		try {
			j.link.send(new RoomService.Frame(RoomService.MESSAGE, roomId, recipient, data));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void leave(Joined j) {
		if (j != null) {
			j.left = true; // read on the main thread, where leave() runs
			RoomService.Link link = j.link;
			if (link != null) {
				link.close();
			}
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** This game in one room: its connection and what the service told it. */
	private static final class Joined {
		final String playerId;
		final RoomUpdateListener rooms;
		final RoomStatusUpdateListener status;
		final RealTimeMessageReceivedListener messages;
		volatile RoomService.Link link;
		volatile String roomId;
		volatile boolean left;
		final List<Participant> participants = new ArrayList<>();

		Joined(String playerId, RoomConfig config) {
			// Signed out, a game joins with an empty player id.
			this.playerId = playerId == null ? "" : playerId;
			rooms = config.getRoomUpdateListener();
			status = config.getRoomStatusUpdateListener();
			messages = config.getMessageReceivedListener();
		}

		/** Runs on the client thread: joins, then reads what the service sends until the link closes. */
		void run() {
			try {
				link = RoomService.Link.open();
				if (left) {
					link.close();
					return;
				}
				link.send(new RoomService.Frame(RoomService.JOIN, "", playerId, new byte[0]));
			} catch (IOException e) {
				tell(() -> rooms.onRoomCreated(GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED, null));
				return;
			}
			try {
				while (true) {
					RoomService.Frame f = link.read();
					if (f.type == RoomService.ROOM) {
						// The first ROOM frame reports creation; the second, on a match, does not.
						boolean created = roomId == null;
						roomId = f.roomId;
						participants.clear();
						List<String> others = new ArrayList<>();
						for (String line : new String(f.data, StandardCharsets.UTF_8).split("\n")) {
							String[] w = line.split(" ", 2);
							participants.add(new Participant(w[0], w[1], true));
							if (!w[0].equals(f.id)) {
								others.add(w[0]);
							}
						}
						Room room = room();
						tell(() -> {
							if (created) {
								rooms.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
							}
							// Alone in the room: no peer callbacks yet.
							if (others.isEmpty()) {
								return;
							}
							if (status != null) {
								status.onPeerJoined(room, others);
								status.onConnectedToRoom(room);
								status.onPeersConnected(room, others);
							}
							rooms.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
						});
					} else if (f.type == RoomService.MESSAGE && messages != null) {
						RealTimeMessage m = new RealTimeMessage(f.id, f.data);
						tell(() -> messages.onRealTimeMessageReceived(m));
					} else if (f.type == RoomService.LEFT) {
						for (int i = 0; i < participants.size(); ++i) {
							if (participants.get(i).getParticipantId().equals(f.id)) {
								participants.set(i, new Participant(f.id, participants.get(i).getPlayerId(), false));
							}
						}
						Room room = room();
						List<String> gone = List.of(f.id);
						if (status != null) {
							tell(() -> {
								status.onPeersDisconnected(room, gone);
								status.onPeerLeft(room, gone);
							});
						}
					}
				}
			} catch (IOException e) {
				// No ROOM frame yet: the room was never created.
				if (roomId == null) {
					tell(() -> rooms.onRoomCreated(GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED, null));
				} else if (status != null) {
					Room room = room();
					tell(() -> status.onDisconnectedFromRoom(room));
				}
			}
		}

		Room room() {
			return new Room(roomId, participants);
		}

		/** Calls the game on the main thread, unless it has left this room by then. */
		void tell(Runnable r) {
			post(() -> {
				if (!left) {
					r.run();
				}
			});
		}
	}
}
