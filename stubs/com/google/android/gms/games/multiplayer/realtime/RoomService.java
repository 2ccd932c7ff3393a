// Stand-in only, for Google Play Games' real-time room servers: a room service on loopback that
// pairs games into rooms of two and relays their messages. Its port is the system property
// colony.rooms.port (default 47470). The first game that finds none listening starts it in its own
// process, on a daemon thread; every game, that one too, is a client over a socket.
//
// Protocol: frames of DataOutputStream: byte type, UTF room id, UTF id, int length, bytes.
//   JOIN    game -> service: id = the game's player id. Asks for a room with one other game.
//   ROOM    service -> game: room id, id = the game's own participant id, bytes = one UTF-8 line
//           "participantId playerId" per participant, in join order. Sent at once to a game that
//           waits alone in a new room, and to both when the second game joins that room.
//   MESSAGE game -> service: id = the recipient participant; service -> game: id = the sender.
//   LEFT    service -> game: id = the participant who left.
// Leaving a room is closing the connection: one connection is one game in one room.
package com.google.android.gms.games.multiplayer.realtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class RoomService {
	public static final int JOIN = 1, ROOM = 2, MESSAGE = 3, LEFT = 4;
	public static final int DEFAULT_PORT = 47470;

	public static final class Frame {
		public final int type;
		public final String roomId;
		public final String id;
		public final byte[] data;

		public Frame(int type, String roomId, String id, byte[] data) {
			this.type = type;
			this.roomId = roomId;
			this.id = id;
			this.data = data;
		}
	}

	/** One end of a connection to the service, or the service's end of one game's connection. */
	public static final class Link {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** Connects to the service, after starting it in this process when none is listening. */
		public static Link open() throws IOException {
			try {
				return new Link(new Socket(InetAddress.getLoopbackAddress(), port()));
			} catch (ConnectException e) {
				// Retried once; if another process bound the port first, this reaches its service.
				startService();
				return new Link(new Socket(InetAddress.getLoopbackAddress(), port()));
			}
		}

		/**
		 * Synchronized: the service writes to one link from several members' threads.
		 */
		public synchronized void send(Frame f) throws IOException {
			out.writeByte(f.type);
			out.writeUTF(f.roomId);
			out.writeUTF(f.id);
			out.writeInt(f.data.length);
			out.write(f.data);
			out.flush();
		}

		/** Waits for the next frame; throws when the connection is closed. */
		public Frame read() throws IOException {
			int type = in.readUnsignedByte();
			String roomId = in.readUTF();
			String id = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new Frame(type, roomId, id, data);
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	public static int port() {
		return Integer.getInteger("colony.rooms.port", DEFAULT_PORT);
	}

	private RoomService() {
	}

	// ---- The service ----

	private static final class Member {
		final Link link;
		final String participantId;
		final String playerId;
		ServiceRoom room;

		Member(Link link, String participantId, String playerId) {
			this.link = link;
			this.participantId = participantId;
			this.playerId = playerId;
		}
	}

	private static final class ServiceRoom {
		final String id;
		final List<Member> members = new ArrayList<>();

		ServiceRoom(String id) {
			this.id = id;
		}
	}

	private static final Object lock = new Object();
	private static Member waiting;
	private static int lastId;

	/** Starts the service on a daemon thread, unless some process (this one too) listens already. */
	private static synchronized void startService() throws IOException {
		ServerSocket server;
		try {
			server = new ServerSocket(port(), 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			return; // another game started it meanwhile; connecting tells
		}
		daemon("rooms-service", () -> {
			while (true) {
				try {
					Link link = new Link(server.accept());
					daemon("rooms-member", () -> serve(link));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** One game's connection: a JOIN, then the messages it sends, until it closes. */
	private static void serve(Link link) {
		Member me = null;
		try {
			Frame join = link.read();
			if (join.type != JOIN) {
				return;
			}
			synchronized (lock) {
				// One counter for both: first game p1 in room-2, second game p3.
				me = new Member(link, "p" + (++lastId), join.id);
				if (waiting == null) {
					me.room = new ServiceRoom("room-" + (++lastId));
					waiting = me;
				} else {
					me.room = waiting.room;
					waiting = null;
				}
				me.room.members.add(me);
				StringBuilder list = new StringBuilder();
				for (Member m : me.room.members) {
					list.append(m.participantId).append(' ').append(m.playerId).append('\n');
				}
				byte[] bytes = list.toString().getBytes(StandardCharsets.UTF_8);
				for (Member m : me.room.members) {
					tell(m, new Frame(ROOM, me.room.id, m.participantId, bytes));
				}
			}
			while (true) {
				Frame f = link.read();
				if (f.type != MESSAGE) {
					continue;
				}
				synchronized (lock) {
					if (me.room != null && me.room.id.equals(f.roomId)) {
						for (Member m : me.room.members) {
							if (m != me && m.participantId.equals(f.id)) {
								tell(m, new Frame(MESSAGE, f.roomId, me.participantId, f.data));
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// the game left, or its connection dropped
		} finally {
			link.close();
			synchronized (lock) {
				if (me != null && waiting == me) {
					waiting = null;
				}
				if (me != null && me.room != null) {
					// The one left stays alone; it is never paired again.
					me.room.members.remove(me);
					for (Member m : me.room.members) {
						tell(m, new Frame(LEFT, me.room.id, me.participantId, new byte[0]));
					}
				}
			}
		}
	}

	/** Sends to a member; a member whose connection broke is dropped by its own serve(). */
	private static void tell(Member m, Frame f) {
		try {
			m.link.send(f);
		} catch (IOException e) {
			// Closing makes that member's own read fail, which runs its cleanup.
			m.link.close();
		}
	}
}
