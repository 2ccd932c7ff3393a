package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.multiplayer.realtime.RoomService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Real-time matches through the game's own classes: the game asks for a quick game, and the test
 * is the other game in the room, talking the room service's protocol over a socket of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest
{
	private Device d;
	private SProfile p;
	private int wins, games;
	private RoomService.Link link;
	private final LinkedBlockingQueue<RoomService.Frame> inbox = new LinkedBlockingQueue<>();
	/**
	 * These are written by the reader thread in enter and read by the test thread, which is why
	 * they are volatile.
	 */
	private volatile String room, game;

	@Test
	public void hostsAMatch() throws Exception
	{
		host();
		assertEquals(22, CLevel.g_iLevel);
		assertEquals(1, CMPGP.MPState);
		for(int clan : new int[] {1, 2})
		{
			assertEquals("heroes of clan " + clan, 1, G.GetNumOfChars(clan, CCharController.CAP_HERO));
			assertEquals("queens of clan " + clan, 1, G.GetNumOfChars(clan, CCharController.CAP_QUEEN));
		}
		assertEquals(1, G.g_pUserHero.control.iClan);
		assertEquals(games + 1, p.iNumGames);
	}

	@Test
	public void seventyWarriorsSentAtOnceAllReachTheGuest() throws Exception
	{
		host();
		SHoldChar queen = G.GetChar(CCharController.CAP_QUEEN, 1, 0), theirs = G.GetChar(CCharController.CAP_QUEEN, 2, 0);
		Set<Byte> born = new HashSet<>();
		for(int i = 0; i < 70; i++)		// seventy warriors, all sent to the guest's queen
		{
			// Each birth gets full energy and finishes at once, so the newborn is the last of
			// G.g_Chars.
			queen.control.queenProp.fEnergy = queen.control.queenProp.fMaxEnergy;
			queen.control.Reproduce(CCharController.CAP_WARRIOR, 0, 100);
			queen.control.ReproduceNow();
			SHoldChar c = G.g_Chars.get(G.g_Chars.size() - 1);
			c.ai.ChangeState(CCharAI.EAIState.AI_MOVE_TOPOS, theirs.control.vPosition);
			born.add(c.id);
		}
		// Messages from before the seventy were sent are dropped.
		inbox.clear();
		for(int i = 0; i < 30 && !born.isEmpty(); i++)		// the updates (6) of a second
		{
			ByteBuffer m = next(6);
			while(m.hasRemaining())
			{
				// Each entry is id, flags, 4 bytes, then 2, 8, 5 or 4 more for flags 1, 2, 4 and
				// 8; flags 3 skips 4 + 2 + 8 = 14.
				born.remove(m.get());
				int flags = m.get();
				m.position(m.position() + 4 + ((flags & 1) > 0 ? 2 : 0) + ((flags & 2) > 0 ? 8 : 0)
					+ ((flags & 4) > 0 ? 5 : 0) + ((flags & 8) > 0 ? 4 : 0));
			}
		}
		assertTrue("no update of " + born, born.isEmpty());
	}

	@Test
	public void joinsAMatch() throws Exception
	{
		join();
		assertEquals(22, CLevel.g_iLevel);
		assertEquals(2, CMPGP.MPState);
		assertEquals(2, G.g_pUserHero.control.iClan);
		assertEquals(games + 1, p.iNumGames);
	}

	/** The host's queen upgraded while she gives birth: the birth is finished now, and the upgrade runs to its end. */
	@Test
	public void anUpgradeDuringABirthRunsToItsEnd() throws Exception
	{
		join();
		SHoldChar queen = G.GetChar(CCharController.CAP_QUEEN, 1, 0);
		SQueenProp q = queen.control.queenProp;
		int level = q.iEngProRateLevel;
		float next = q.fEngProRate + 1;
		// Message 10 is type, queen id, caps and an int 7: 1 + 1 + 4 + 4 = 10 bytes.
		send(ByteBuffer.allocate(10).put((byte) 10).put(queen.id).putInt(CCharController.CAP_DEFENDER).putInt(7));
		// Message 12 is type, id, upgrade, the rate from and to, 12 and an int 0: 1 + 1 + 4 * 5 =
		// 22 bytes.
		send(ByteBuffer.allocate(22).put((byte) 12).put(queen.id).putInt(CCharController.UT_Q_EPR)
			.putFloat(q.fEngProRate).putFloat(next).putFloat(12).putInt(0));
		until("the upgrade's end", () -> q.iEngProRateLevel == level + 1);
		assertEquals(next, q.fEngProRate, 0.02f);
	}

	@Test
	public void theClientLeavesTheMatch() throws Exception
	{
		join();
		d.waitSeconds(5);			// the objective menu closes
		// Back, then button 215, leaves the match with no win counted.
		d.back();
		d.waitSeconds(1);
		d.tapButton(215);
		mainPage();
		assertEquals(wins, p.iNumWins);
	}

	@Test
	public void aWinGivesItsGemsAndKeepsChapterAndEpisode() throws Exception
	{
		join();
		d.waitSeconds(2);
		link.close();				// the host leaves the room
		until("the victory menu", () -> Device.button(202) != null);
		assertEquals(wins + 1, p.iNumWins);
		// search gave 100 gems, and the reward is added only once.
		assertEquals(100 + CMPGP.MP_WIN_REWARD, p.iGems);
		assertEquals(2, p.iChapter);
		assertEquals(2, p.iEpisode);
		d.tapButton(202);
		mainPage();
	}

	@Test
	public void backOnTheVictoryMenuLeavesTheMatch() throws Exception
	{
		join();
		d.waitSeconds(2);
		link.close();
		until("the victory menu", () -> Device.button(202) != null);
		d.back();
		mainPage();
		assertFalse(CMPGP.g_bVictory);
		assertEquals("the win counts once", 100 + CMPGP.MP_WIN_REWARD, p.iGems);
	}

	@Test
	public void quitOnTheDefeatMenuLeavesTheMatch() throws Exception
	{
		join();
		send(ByteBuffer.allocate(1).put((byte) 8));	// the host won
		until("the defeat menu", () -> Device.button(205) != null);
		d.tapButton(205);
		mainPage();
		assertEquals(wins, p.iNumWins);
		assertEquals(100, p.iGems);
	}

	@Test
	public void aTieOfNumbersDrawsAgain() throws Exception
	{
		quickGame("test-twin");
		ByteBuffer m = next(1);
		m.get();
		// Sending the same number back makes a tie.
		send(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(m.getInt()));	// the game's own number
		next(1);				// the game draws again
		// 10001 is above any number the game draws, which range from 1 to 10000.
		send(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(10001));
		next(2);				// and, lower now, owns the room
		assertEquals(1, CMPGP.MPState);
	}

	@Test
	public void theHostLeavingBeforeTheStartEndsTheSearch() throws Exception
	{
		clan2();
		link.close();
		until("the chapters page", () -> UI.g_iCurPage == 32);
		assertEquals(games, p.iNumGames);
		assertEquals("single play is clan 1 again", 1, G.g_iUserClan);
		assertEquals(0, CMPGP.MPState);
	}

	@Test
	public void startDataInTheClanMessagesFrameStartsTheMatch() throws Exception
	{
		SProfile guest = profileForTheHost();
		send(ByteBuffer.allocate(5).put((byte) 4).putInt(2));
		start(guest);
		// This waits in real time, so the room service can deliver both messages.
		Thread.sleep(500);			// both reach the game before its next frame
		until("the match level", () -> Main.PS == Main.EProgramState.PS_GAMEPLAY);
		assertEquals(2, G.g_iUserClan);
	}

	@Test
	public void aCancelledSearchEndsAndTheNextOneWaitsAfresh() throws Exception
	{
		search();
		until("the search's room", () -> UI.g_GPServices.g_RoomId != null);
		d.tapButton(24);			// cancel before anyone joins
		d.waitSeconds(1);
		enter("test-next");			// the next game that searches
		// Two seconds of real time pass with frames, in which a pairing with the cancelled search
		// would arrive.
		for(long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(1))
			d.frame();
		assertNull("paired with a cancelled search", game);
		assertEquals(32, UI.g_iCurPage);
		d.tapButton(101);			// the game searches again
		next(1);
		assertEquals(512, UI.g_iCurPage);
	}

	@Test
	public void aSearchThatFailedLeavesTheNextOneFree() throws Exception
	{
		search();
		d.tapButton(24);			// cancel: the chapters page
		d.waitSeconds(1);
		String port = System.getProperty("colony.rooms.port");
		try(Socket taken = new Socket())	// a port no room service listens on, nor can start on
		{
			// The socket is bound but not listening, so connections to it are refused and no
			// server can bind it.
			taken.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			System.setProperty("colony.rooms.port", String.valueOf(taken.getLocalPort()));
			d.tapButton(101);
			until("the quick-game page", () -> UI.g_iCurPage == 512);
			until("the room's failure", () -> UI.g_iCurPage == 32);
		}
		// The room service's port is restored for the next search.
		System.setProperty("colony.rooms.port", port);
		d.waitSeconds(1);
		d.tapButton(101);
		until("the next search's room", () -> UI.g_GPServices.g_RoomId != null);
	}

	@After
	public void closeTheLink() throws IOException
	{
		// Closing the link ends the reader thread's loop through its IOException.
		if(link != null) link.close();
	}

	/** The game hosts: the test's game draws a number higher than any the game draws, and gets clan 2. */
	private void host() throws Exception
	{
		quickGame("test-opponent");
		ByteBuffer m = next(1);			// the game's random number
		// The message holds version 1, then a number from 1 to 10000.
		assertEquals(1, m.get());		// its version
		int number = m.getInt();
		assertTrue(number >= 1 && number <= 10000);
		// 10001 beats any number the game draws, and the lower number owns the room.
		send(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(10001));
		next(2);				// the host tells it owns the room
		SProfile mine = new SProfile();
		mine.Init();
		mine.iHeroLevel = 3;
		// Byte 0 holds type 3, and the profile follows from byte 1.
		send(ByteBuffer.wrap(mine.GetBinary(new byte[1 + SProfile.ProfileDataSize()], 1)).put(0, (byte) 3));
		assertEquals(2, next(4).getInt());	// our clan
		// next leaves the position at 1, while the profiles' offsets, 3 and 3 + size, count from
		// the array's start.
		m = next(5);				// the level, and each profile with its clan in iChapter
		assertEquals(22, m.get());
		SProfile host = new SProfile(), guest = new SProfile();
		host.LoadBinary(m.array(), 3);
		guest.LoadBinary(m.array(), 3 + SProfile.ProfileDataSize());
		assertEquals(1, host.iChapter);
		assertEquals(2, guest.iChapter);
		assertEquals(3, guest.iHeroLevel);
		until("the match level", () -> Main.PS == Main.EProgramState.PS_GAMEPLAY);
	}

	/** The test's game hosts, the game joins with clan 2 and plays level 22. */
	private void join() throws Exception
	{
		start(clan2());
		until("the match level", () -> Main.PS == Main.EProgramState.PS_GAMEPLAY);
	}

	/** The host's start data: level 22, the host's profile with clan 1 and the guest's with clan 2. */
	private void start(SProfile guest) throws IOException
	{
		SProfile host = new SProfile();
		host.Init();
		// iChapter carries the clan in the start data.
		guest.iChapter = 2;
		int size = SProfile.ProfileDataSize();
		// The layout is type 5, two bytes of level 22, then the host's profile at 3 and the
		// guest's at 3 + size.
		byte[] start = new byte[3 + 2 * size];
		start[0] = 5;
		start[1] = start[2] = 22;
		host.GetBinary(start, 3);
		guest.GetBinary(start, 3 + size);
		send(ByteBuffer.wrap(start));
	}

	/** The test's game takes the room with the lowest number and gives the game clan 2; returns the game's profile. */
	private SProfile clan2() throws Exception
	{
		SProfile theirs = profileForTheHost();
		send(ByteBuffer.allocate(5).put((byte) 4).putInt(2));
		until("the clan from the host", () -> G.g_iUserClan == 2);
		return theirs;
	}

	/** The test's game takes the room with the lowest number; returns the profile the game sends it. */
	private SProfile profileForTheHost() throws Exception
	{
		quickGame("test-host");
		next(1);
		// 0 is below the game's lowest draw of 1, so the test's game owns the room, and message 2
		// tells the game.
		send(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(0));	// lower than any the game draws
		send(ByteBuffer.allocate(1).put((byte) 2));
		SProfile theirs = new SProfile();
		theirs.LoadBinary(next(3).array(), 1);	// the game's profile, for the host
		assertEquals(2, CMPGP.MPState);
		return theirs;
	}

	/** Back on the main page, playing alone again. */
	private void mainPage() throws InterruptedException
	{
		until("the main page", () -> Main.PS == Main.EProgramState.PS_START_UI && UI.g_iCurPage == 16);
		assertEquals(0, CMPGP.MPState);
		assertEquals(1, G.g_iUserClan);
	}

	/** A game with multiplayer open, on the quick-game page; the test then joins the room service as the other game. */
	private void quickGame(String playerId) throws Exception
	{
		search();
		enter(playerId);
		until("a room with the game", () -> game != null);
	}

	/**
	 * A game with multiplayer open (level 22) and no rate prompt on the way back: Play, then
	 * multiplayer on the chapters page (past chapter 1, Play signs in to Play Games).
	 */
	private void search() throws Exception
	{
		// The port is free at this moment, and the socket closes before the room service takes it.
		try(ServerSocket free = new ServerSocket(0))		// a port of its own, not a running game's
		{
			System.setProperty("colony.rooms.port", String.valueOf(free.getLocalPort()));
		}
		d = new Device(null).boot();
		d.waitSeconds(4);
		p = G.g_Profile;
		p.iChapter = 2; p.iEpisode = 2; p.iGems = 100;
		p.iUserActions |= SProfile.APP_RATED;
		wins = p.iNumWins;
		games = p.iNumGames;
		d.tapButton(1);
		d.waitSeconds(1);
		d.tapButton(101);
		d.waitSeconds(1);
		assertEquals("the quick-game page", 512, UI.g_iCurPage);
		assertTrue(UI.g_GPServices.g_GoogleApiClient.isConnected());
	}

	/**
	 * The test's game joins the room service and reads what it sends on a thread of its own: a room
	 * with the game in it sets room and game, every other frame goes to the inbox.
	 */
	private void enter(String playerId) throws IOException
	{
		link = RoomService.Link.open();
		link.send(new RoomService.Frame(RoomService.JOIN, "", playerId, new byte[0]));
		RoomService.Link mine = link;
		Thread t = new Thread(() -> {
			try
			{
				while(true)
				{
					RoomService.Frame f = mine.read();
					// A ROOM frame lists one player per line, and the line not starting with the
					// frame's id names the game.
					if(f.type != RoomService.ROOM) inbox.add(f);
					else for(String line : new String(f.data).split("\n"))
						if(!line.startsWith(f.id + " ")) { room = f.roomId; game = line.split(" ")[0]; }
				}
			}
			catch(IOException e) { /* left */ }
		});
		t.setDaemon(true);
		t.start();
	}

	private void send(ByteBuffer message) throws IOException
	{
		link.send(new RoomService.Frame(RoomService.MESSAGE, room, game, message.array()));
	}

	/** The next message of this type from the game, past its type byte; others are skipped. */
	private ByteBuffer next(int type) throws InterruptedException
	{
		ByteBuffer[] got = {null};
		until("message " + type + " from the game", () -> {
			RoomService.Frame f;
			// The loop stops at the first match; frames of other types before it are dropped, and
			// each must come from the game.
			while(got[0] == null && (f = inbox.poll()) != null)
			{
				assertEquals(game, f.id);
				if(f.data[0] == type) got[0] = (ByteBuffer) ByteBuffer.wrap(f.data).position(1);
			}
			return got[0] != null;
		});
		return got[0];
	}

	/** Frames go on until done; the room service's threads get real time between them. */
	private void until(String what, BooleanSupplier done) throws InterruptedException
	{
		// This waits 20 seconds of real time, unlike GameplayHands.until, and the failure message
		// includes d.show().
		for(long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(1))
		{
			if(System.currentTimeMillis() > end) throw new AssertionError("no " + what + "\n" + d.show());
			d.frame();
		}
	}
}
