package com.seldedor.android.colony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RoomsCheckTest
{
	static class Rec implements RoomUpdateListener, RoomStatusUpdateListener, RealTimeMessageReceivedListener {
		final List<String> ev = Collections.synchronizedList(new ArrayList<>());
		Room last; String name;
		Rec(String n) { name = n; }
		void e(String s, Room r) { ev.add(s); if (r != null) last = r; System.out.println(name + ": " + s + " on " + Thread.currentThread().getName()); assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread()); }
		public void onRoomCreated(int c, Room r) { e("created " + c, r); }
		public void onJoinedRoom(int c, Room r) { e("joined " + c, r); }
		public void onRoomConnected(int c, Room r) { e("roomConnected " + c, r); }
		public void onLeftRoom(int c, String id) { e("left " + c + " " + id, null); }
		public void onRoomConnecting(Room r) { e("connecting", r); }
		public void onRoomAutoMatching(Room r) { e("automatching", r); }
		public void onConnectedToRoom(Room r) { e("connectedToRoom " + r.getRoomId() + " " + r.getParticipants().size(), r); }
		public void onDisconnectedFromRoom(Room r) { e("disconnectedFromRoom", r); }
		public void onPeerInvitedToRoom(Room r, List<String> p) { e("invited " + p, r); }
		public void onPeerDeclined(Room r, List<String> p) { e("declined " + p, r); }
		public void onPeerJoined(Room r, List<String> p) { e("peerJoined " + p, r); }
		public void onPeerLeft(Room r, List<String> p) { e("peerLeft " + p, r); }
		public void onPeersConnected(Room r, List<String> p) { e("peersConnected " + p, r); }
		public void onPeersDisconnected(Room r, List<String> p) { e("peersDisconnected " + p, r); }
		public void onP2PConnected(String p) { e("p2p " + p, null); }
		public void onP2PDisconnected(String p) { e("p2pdis " + p, null); }
		public void onRealTimeMessageReceived(RealTimeMessage m) { e("msg " + m.getSenderParticipantId() + " " + new String(m.getMessageData()), null); }
		RoomConfig config() { return RoomConfig.builder(this).setMessageReceivedListener(this).setRoomStatusUpdateListener(this).setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).build(); }
	}

	static void until(java.util.function.BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!c.getAsBoolean()) { assertTrue("timeout", System.currentTimeMillis() < end); Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); }
	}

	static GoogleApiClient client(String dir) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Context c = new ContextWrapper(app) { @Override public File getFilesDir() { return new File(dir); } };
		GoogleApiClient g = new GoogleApiClient.Builder(c).build();
		g.connect();
		shadowOf(Looper.getMainLooper()).idle();
		return g;
	}

	@Test
	public void check() throws Exception
	{
		System.setProperty("colony.rooms.port", "47491");
		System.out.println("filesDir " + RuntimeEnvironment.getApplication().getFilesDir());
		GoogleApiClient ga = client("/tmp/a"), gb = client("/tmp/b");
		System.out.println("players " + ga.getPlayerId() + " " + gb.getPlayerId());
		RealTimeMultiplayer ra = new RealTimeMultiplayer(), rb = new RealTimeMultiplayer();
		Rec a = new Rec("A"), b = new Rec("B");
		ra.create(ga, a.config());
		Thread.sleep(300);
		rb.create(gb, b.config());
		until(() -> a.ev.size() >= 5 && b.ev.size() >= 5);
		System.out.println(a.ev + "\n" + b.ev);
		String rid = a.last.getRoomId();
		assertEquals(rid, b.last.getRoomId());
		String ia = a.last.getParticipantId(ga.getPlayerId()), ib = b.last.getParticipantId(gb.getPlayerId());
		assertNotEquals(ia, ib);
		assertEquals(ia, b.last.getParticipantId(ga.getPlayerId()));
		for (int i = 0; i < 5; i++) ra.sendReliableMessage(ga, null, ("r" + i).getBytes(), rid, ib);
		ra.sendUnreliableMessage(ga, "u".getBytes(), rid, ib);
		ra.sendReliableMessage(ga, null, "self".getBytes(), rid, ia);
		rb.sendReliableMessage(gb, null, "fromB".getBytes(), rid, ia);
		until(() -> b.ev.size() >= 11 && a.ev.size() >= 6);
		Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle();
		System.out.println(a.ev + "\n" + b.ev);
		rb.leave(gb, b, rid);
		until(() -> a.ev.size() >= 8 && b.ev.size() >= 12);
		Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle();
		System.out.println(a.ev + "\n" + b.ev);
		for (Participant p : a.last.getParticipants()) System.out.println(p.getParticipantId() + " " + p.isConnectedToRoom());
		// a raw client: a second room; then the raw one drops
		ra.create(ga, a.config());
		RoomService.Link l = RoomService.Link.open();
		l.send(new RoomService.Frame(RoomService.JOIN, "", "raw", new byte[0]));
		RoomService.Frame f = l.read();
		System.out.println("raw got " + f.type + " " + f.roomId + " " + f.id + " " + new String(f.data));
		until(() -> a.ev.size() >= 13);
		ra.sendReliableMessage(ga, null, "hi raw".getBytes(), f.roomId, f.id);
		f = l.read();
		System.out.println("raw got " + f.type + " " + f.roomId + " " + f.id + " " + new String(f.data));
		l.close();
		until(() -> a.ev.size() >= 15);
		System.out.println(a.ev);
	}
}
