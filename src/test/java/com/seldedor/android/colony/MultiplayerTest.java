package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.multiplayer.realtime.RoomService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A real-time match through the game's own classes: the game asks for a quick game, and the test
 * is the other game in the room, talking the room service's protocol over a socket of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest
{
	private static final int HERO = 1, QUEEN = 2;

	private Device d;
	private RoomService.Link link;
	private final LinkedBlockingQueue<RoomService.Frame> inbox = new LinkedBlockingQueue<>();
	private String room, game;

	@Test
	public void theGameHostsAndWinsWhenTheOtherLeaves() throws Exception
	{
		System.setProperty("colony.rooms.port", "47479");	// not the port a running game uses
		d = new Device(null).boot();
		d.waitSeconds(4);
		SProfile p = G.g_Profile;
		p.iChapter = 2; p.iEpisode = 2; p.iGems = 100;		// multiplayer is open, and the level is 22
		int wins = p.iNumWins, games = p.iNumGames;

		d.tapButton(1);				// Play: past chapter 1 it signs in to Play Games too
		d.waitSeconds(1);
		assertTrue(UI.g_GPServices.g_GoogleApiClient.isConnected());
		d.tapButton(101);			// multiplayer: a quick game with one auto-matched opponent
		d.waitSeconds(1);
		assertEquals("the quick-game page", 512, UI.g_iCurPage);
		join("test-opponent");

		ByteBuffer m = next(1);			// the game's random number
		assertEquals(1, m.get());		// its version
		int number = m.getInt();
		assertTrue(number >= 1 && number <= 10000);
		send(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(10001));	// the lower number hosts: the game
		next(2);				// the host tells it owns the room
		SProfile mine = new SProfile();
		mine.Init();
		mine.iHeroLevel = 3;
		send(ByteBuffer.wrap(mine.GetBinary(new byte[1 + SProfile.ProfileDataSize()], 1)).put(0, (byte) 3));
		assertEquals(2, next(4).getInt());	// our clan
		m = next(5);				// the level and every profile, each with its clan in iChapter
		assertEquals(22, m.get());
		SProfile host = new SProfile(), guest = new SProfile();
		host.LoadBinary(m.array(), 3);
		guest.LoadBinary(m.array(), 3 + SProfile.ProfileDataSize());
		assertEquals(1, host.iChapter);
		assertEquals(2, guest.iChapter);
		assertEquals(3, guest.iHeroLevel);

		for(int i = 0; i < 300 && Main.PS != Main.EProgramState.PS_GAMEPLAY; ++i) d.frame();
		assertEquals(Main.EProgramState.PS_GAMEPLAY, Main.PS);
		assertEquals(22, CLevel.g_iLevel);
		assertEquals(1, CMPGP.MPState);
		for(int clan : new int[] {1, 2})
		{
			assertEquals("heroes of clan " + clan, 1, G.GetNumOfChars(clan, HERO));
			assertEquals("queens of clan " + clan, 1, G.GetNumOfChars(clan, QUEEN));
		}
		assertEquals(1, G.g_pUserHero.control.iClan);
		assertEquals(games + 1, p.iNumGames);
		d.waitSeconds(2);

		link.close();				// the other game leaves the room
		for(int i = 0; i < 100 && p.iNumWins == wins; ++i) d.frame();
		assertTrue(CMPGP.g_bVictory);
		assertEquals(wins + 1, p.iNumWins);
		assertEquals(100 + CMPGP.MP_WIN_REWARD, p.iGems);
		for(int i=0;i<40;i++){ d.frame(); System.out.println("DBG " + i + " " + Main.PS + " gems " + p.iGems + " wins " + p.iNumWins + " v " + CMPGP.g_bVictory + " 202 " + (Device.button(202)!=null) + " 207 " + (Device.button(207)!=null)); }
		assertNotNull("the victory menu's OK", Device.button(202));

		// A second quick game from the menu: now the test hosts, and leaves before the start.
		d.tapButton(202);
		for(int i=0;i<60;i++){ d.frame(); System.out.println("DBG2 " + i + " " + Main.PS + " gems " + p.iGems + " wins " + p.iNumWins + " v " + CMPGP.g_bVictory + " 202 " + (Device.button(202)!=null) + " page " + UI.g_iCurPage + " act " + UI.g_iLastAction); }
		System.out.println(d.show());
		d.tapButton(1);
		d.waitSeconds(1);
		d.tapButton(101);
		d.waitSeconds(1);
		System.out.println(d.show());
		join("test-host");
		next(1);
		send(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(0));	// lower than any the game draws
		send(ByteBuffer.allocate(1).put((byte) 2));
		m = next(3);				// the game's profile, for the owner
		SProfile theirs = new SProfile();
		theirs.LoadBinary(m.array(), 1);
		assertEquals(wins + 1, theirs.iNumWins);
		assertEquals(2, CMPGP.MPState);
		send(ByteBuffer.allocate(5).put((byte) 4).putInt(2));
		for(int i = 0; i < 100 && G.g_iUserClan != 2; ++i) d.frame();
		assertEquals(2, G.g_iUserClan);
		link.close();				// the host leaves before the start data
		for(int i = 0; i < 100 && UI.g_iCurPage != 32; ++i) d.frame();
		System.out.println(d.show());
		assertEquals("back on the chapters page", 32, UI.g_iCurPage);
		assertEquals(Main.EProgramState.PS_START_UI, Main.PS);
		assertEquals(games + 1, p.iNumGames);
		assertEquals(100 + CMPGP.MP_WIN_REWARD, p.iGems);
		assertEquals("single play is clan 1 again", 1, G.g_iUserClan);
	}

	/** Joins the room service as another game and reads what it sends on a thread of its own. */
	private void join(String playerId) throws IOException
	{
		link = RoomService.Link.open();
		link.send(new RoomService.Frame(RoomService.JOIN, "", playerId, new byte[0]));
		RoomService.Frame f = link.read();
		assertEquals(RoomService.ROOM, f.type);
		room = f.roomId;
		for(String line : new String(f.data).split("\n"))
			if(!line.startsWith(f.id + " ")) game = line.split(" ")[0];
		assertNotNull(game);
		Thread t = new Thread(() -> {
			try { while(true) inbox.add(link.read()); } catch(IOException e) { /* left */ }
		});
		t.setDaemon(true);
		t.start();
	}

	private void send(ByteBuffer message) throws IOException
	{
		link.send(new RoomService.Frame(RoomService.MESSAGE, room, game, message.array()));
	}

	/** Frames go on until the game sends a message of this type; the rest of it is returned. */
	private ByteBuffer next(int type)
	{
		for(int i = 0; i < 300; ++i)
		{
			RoomService.Frame f;
			while((f = inbox.poll()) != null)
			{
				assertEquals(RoomService.MESSAGE, f.type);
				assertEquals(game, f.id);
				if(f.data[0] == type) return (ByteBuffer) ByteBuffer.wrap(f.data).position(1);
			}
			d.frame();
		}
		throw new AssertionError("no message " + type + " from the game");
	}
}
