package com.seldedor.android.colony;

import static org.junit.Assert.*;

import com.seldedor.android.is.CDirectedGraph;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.ISGlobal;
import com.seldedor.android.is.SDGNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TmpGraphsTest
{
	@Test
	public void graphsLoad() throws Exception
	{
		ISGlobal.context = RuntimeEnvironment.getApplication();
		int[] ids = {R.raw.dg_01_1, R.raw.dg_01_2, R.raw.dg_01_3, R.raw.dg_02fight, R.raw.dg_02_3, R.raw.dg_02, R.raw.dg_03fight, R.raw.dg_03, R.raw.dg_04fight, R.raw.dg_04};
		String[] names = {"dg_01_1", "dg_01_2", "dg_01_3", "dg_02fight", "dg_02_3", "dg_02", "dg_03fight", "dg_03", "dg_04fight", "dg_04"};
		for(int f = 0; f < ids.length; f++)
		{
			CDirectedGraph g = new CDirectedGraph();
			assertEquals(names[f], 1, g.LoadFromSceneFile(ISGlobal.GetInputStreamFromResource(ids[f])));
			int n = g.GetNumOfNodes();
			int heroes = 0, queens = 0, keypos = 0, keys = 0, globs = 0, links = 0;
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < n; i++)
			{
				SDGNode d = g.GetNode(i);
				assertTrue(names[f] + " node " + d.iIdentifier + " has links", d.connections.size() > 0);
				assertTrue(d.connections.size() <= 10);
				assertFalse(d.connections.contains(d));
				for(SDGNode t : d.connections) { assertNotNull(t); assertTrue("back link", t.connections.contains(d)); }
				assertTrue(Float.isFinite(d.vPosition.X) && Float.isFinite(d.vPosition.Y) && d.vPosition.Z == 0);
				links += d.connections.size();
				if(d.dwAttribute1 != 0)
					sb.append(String.format(" [%#x %.0f,%.0f]", d.dwAttribute1, d.vPosition.X, d.vPosition.Y));
				if((d.dwAttribute1 & 1) > 0) heroes++;
				else if((d.dwAttribute1 & 2) > 0) queens++;
				else if((d.dwAttribute1 & 0xC0) > 0) globs++;
				else if((d.dwAttribute1 & 0x10) > 0) keypos++;
				if((d.dwAttribute1 & 0x20) > 0) keys++;
			}
			System.out.println("GRAPH " + names[f] + ": nodes " + n + " links " + links + " hero " + heroes + " queens " + queens + " globules " + globs + " keypos " + keypos + " keys " + keys + sb);
		}
	}

	// ------------------------------------------------------------------ levels in the running game
	static final int[] LEVELS = {11, 12, 13, 21, 22, 23, 24, 31, 32, 33, 34, 35, 41, 42, 43, 44, 45, 51, 52, 53, 54, 55};
	Device d;
	int taps, directOrders;

	@Test
	public void levels() throws Exception
	{
		d = new Device(null).boot();
		d.waitSeconds(4);
		assertEquals(Main.EProgramState.PS_START_UI, Main.PS);
		String only = System.getProperty("levels");
		StringBuilder summary = new StringBuilder();
		for(int L : LEVELS)
		{
			if(only != null && !(" " + only + " ").contains(" " + L + " ")) continue;
			for(int pass = 0; pass < 2; pass++)
			{
				start(L);
				String counts = counts(L);
				long t0 = System.nanoTime();
				String r = pass == 0 ? win(L) : lose(L);
				String line = "LEVEL " + L + (pass == 0 ? " victory: " : " defeat: ") + r + "  [" + counts + "] "
					+ String.format("%.0fs wall", (System.nanoTime() - t0) / 1e9);
				System.out.println(line);
				summary.append(line).append('\n');
			}
		}
		System.out.println("SUMMARY\n" + summary + "taps on screen " + taps + ", direct orders " + directOrders);
	}

	void start(int L)
	{
		if(Main.PS != Main.EProgramState.PS_START_UI) UI.DoUIAction(20);
		d.frames(3);
		UI.g_iSelectedChapter = L / 10;
		UI.g_iSelectedEpisode = L % 10;
		UI.StartEpisode(L);
		d.frames(3);
		for(int i = 0; i < 600 && (G.g_bShowPoses || Main.PS != Main.EProgramState.PS_GAMEPLAY); i++)
		{
			d.frame();
			if(i % 30 == 29 && Device.button(207) != null) d.tapButton(207);
			if(i % 30 == 29 && Device.button(1001) != null) d.tapButton(1001);
		}
		assertEquals(Main.EProgramState.PS_GAMEPLAY, Main.PS);
		assertEquals(L, CLevel.g_iLevel);
	}

	static int comp(int L)
	{
		switch(L) { case 11: case 12: case 23: return 0; case 13: case 21: case 22: case 24: case 51: return 1;
			case 31: case 32: case 33: case 34: case 35: case 52: case 53: return 2; default: return 3; }
	}

	String counts(int L)
	{
		assertNotNull(G.g_pUserHero);
		assertEquals(G.g_iUserClan, G.g_pUserHero.control.iClan);
		int userQ = G.GetNumOfChars(G.g_iUserClan, 2);
		int glob = 0;
		for(SHoldChar c : G.g_Chars) if(c.control.iClan == 1024) glob++;
		assertEquals("computer clans", comp(L), G.g_ClanAIs.size());
		for(CClanAI c : G.g_ClanAIs) { assertEquals(1, c.queens.size()); assertNotNull(c.hero); }
		assertEquals(L == 11 ? 0 : 1, userQ);
		if(CLevel.g_iNumKeys > 0) for(CVector3 k : CLevel.keyPoses) assertNotNull(CCharAI.GetNearestKey(k));
		return "userQueens " + userQ + " clans " + G.g_ClanAIs.size() + " keys " + CLevel.g_iNumKeys + " clan1024 chars " + glob;
	}

	// ---- helpers
	SHoldChar hero() { return G.g_pUserHero; }
	boolean victory() { return Device.button(202) != null; }
	boolean defeat() { return Device.button(204) != null && Device.button(207) == null; }

	boolean run(float seconds, Runnable each, BooleanSupplier until)
	{
		int n = Math.round(seconds * 1000 / Device.FRAME_MS);
		for(int i = 0; i < n; i++)
		{
			d.frame();
			if(each != null) each.run();
			if(until.getAsBoolean()) return true;
		}
		return false;
	}

	/** Tap-to-move: the camera looks at the spot, and the spot is tapped on screen. */
	void moveTo(float x, float y)
	{
		SHoldChar h = hero();
		if(h == null) return;
		CVector3 p = new CVector3(x, y, 0);
		G.vLookatPos.Set(x, y, 0);
		d.frame();
		int[] s = Device.screen(p);
		UI.g_iCharUIMode = 0;
		G.g_pSelectedChar = G.g_pControlChar = h;
		if(s[0] > 40 && s[0] < Device.WIDTH - 40 && s[1] > 120 && s[1] < Device.HEIGHT - 120 && UI.g_iCharUIMode == 0)
		{
			d.tap(s[0], s[1]);
			taps++;
			if(hero() != null && G.g_pSelectedChar != hero()) { UI.g_iCharUIMode = 0; G.g_pSelectedChar = G.g_pControlChar = hero(); }
		}
		else
		{
			assertTrue(CLevel.IsPosValid(p));
			h.ai.ChangeState(CCharAI.EAIState.AI_MOVE_TOPOS, p);
			directOrders++;
		}
	}

	SHoldChar nearestEnemy(boolean queensOnly)
	{
		SHoldChar h = hero(), best = null;
		float bd = 1e9f;
		for(SHoldChar c : G.g_Chars)
		{
			if(c == h || c.control.iClan == G.g_iUserClan) continue;
			if(queensOnly != ((c.control.iCaps & 2) > 0)) continue;
			float dd = dist(c.control.vPosition, h.control.vPosition);
			if(dd < bd) { bd = dd; best = c; }
		}
		return best;
	}

	static float dist(CVector3 a, CVector3 b) { return (float)Math.hypot(a.X - b.X, a.Y - b.Y); }

	boolean busy()
	{
		int s = hero().ai.GetCommonState();
		return s == 4 || hero().ai.IsActivating();
	}

	// ---- victory
	String win(int L)
	{
		Runnable heal = () -> { if(hero() != null) hero().control.prop.fHitpoint = hero().control.prop.fMaxHitpoint; };
		final int[] tick = {0};
		if(L == 11)
		{
			moveTo(-5, 62);
			run(6, heal, () -> hero().control.vPosition.X > -12);
			G.vLookatPos.X = 40;  // the camera dragged to the right
			d.frames(3);
		}
		if(L == 33 || L == 45)
		{
			boolean ok = run(200, heal, this::victory);
			return ok ? "won after defending (time left " + CLevel.g_fDefenseTime + ")" : "NOT WON, defeat=" + CLevel.Defeat();
		}
		boolean keys = CLevel.g_iNumKeys > 0;
		Runnable act = () -> {
			heal.run();
			if(tick[0] % 1800 == 0 && System.getProperty("levels") != null) diag(tick[0]);
			if(++tick[0] % 60 != 0 || hero() == null || busy()) return;
			if(keys)
			{
				// the nearest key we don't own
				int best = -1; float bd = 1e9f;
				for(int i = 0; i < CLevel.g_iNumKeys; i++)
					if(CLevel.keyOwners[i] != G.g_iUserClan)
					{
						float dd = dist(CLevel.keyPoses[i], hero().control.vPosition);
						if(dd < bd) { bd = dd; best = i; }
					}
				if(best < 0) return;
				SDGNode k = CCharAI.GetNearestKey(CLevel.keyPoses[best]);
				// kill the key's guard first (it stands on the key position)
				SHoldChar g = null;
				for(SHoldChar c : G.g_Chars) if(c.control.iClan == 1024 && dist(c.control.vPosition, CLevel.keyPoses[best]) < 20) g = c;
				if(g != null) { moveTo(g.control.vPosition.X, g.control.vPosition.Y); return; }
				if(dist(hero().control.vPosition, k.vPosition) > 15) { moveTo(k.vPosition.X, k.vPosition.Y); return; }
				tapNoron(best, k);
				return;
			}
			SHoldChar q = (L == 11 || L == 12) ? nearestEnemy(false) : nearestEnemy(true);
			if(q == null) return;
			moveTo(q.control.vPosition.X + 2, q.control.vPosition.Y);
		};
		boolean ok = run(1200, act, this::victory);
		String extra = keys ? " keys owned " + CLevel.NumActivatedKeys(G.g_iUserClan) + "/" + CLevel.g_iNumKeys : " user queens " + G.GetNumOfChars(G.g_iUserClan, 2);
		return (ok ? "WON" : "NOT WON") + " after " + String.format("%.0f", tick[0] * Device.FRAME_MS / 1000f) + "s game time," + extra
			+ (L < 14 || L == 23 ? " tutorial done " + CTutorial.IsDone() : "");
	}

	void diag(int t)
	{
		StringBuilder sb = new StringBuilder("  t=" + (t * Device.FRAME_MS / 1000) + "s");
		SHoldChar h = hero();
		if(h != null) sb.append(String.format(" hero (%.0f,%.0f) cs %d act %b", h.control.vPosition.X, h.control.vPosition.Y, h.ai.GetCommonState(), h.ai.IsActivating()));
		if(CLevel.g_iNumKeys > 0) { sb.append(" keys"); for(int o : CLevel.keyOwners) sb.append(' ').append(o); }
		for(SHoldChar c : G.g_Chars) if((c.control.iCaps & 2) > 0) sb.append(String.format(" Q%d(%.0f,%.0f)", c.control.iClan, c.control.vPosition.X, c.control.vPosition.Y));
		int[] n = new int[2000];
		for(SHoldChar c : G.g_Chars) if(c.control.iClan < 2000) n[c.control.iClan]++;
		sb.append(" chars/clan:");
		for(int i = 0; i < 2000; i++) if(n[i] > 0) sb.append(' ').append(i).append('=').append(n[i]);
		for(CClanAI c : G.g_ClanAIs) if(c.hero != null) sb.append(String.format(" H%d(%.0f,%.0f)%s", c.iClan, c.hero.control.vPosition.X, c.hero.control.vPosition.Y, G.g_Chars.contains(c.hero) ? "" : "dead"));
		System.out.println(sb);
	}

	int noronTaps, noronDirect;
	void tapNoron(int i, SDGNode k)
	{
		CVector3 c = new CVector3(CLevel.norons[i].mWorld.m[3], CLevel.norons[i].mWorld.m[7], CLevel.norons[i].mWorld.m[11]);
		G.vLookatPos.Set(c.X, c.Y, 0);
		d.frame();
		int[] s = Device.screen(c);
		UI.g_iCharUIMode = 0;
		G.g_pSelectedChar = G.g_pControlChar = hero();
		d.tap(s[0], s[1]);
		if(hero() != null && !hero().ai.IsActivating())
		{
			hero().ai.ChangeState(CCharAI.EAIState.AI_USERHERO_ACTIVATE_KEY, k.vPosition);
			noronDirect++;
			directOrders++;
		}
		else { noronTaps++; taps++; }
	}

	// ---- defeat
	String lose(int L)
	{
		// Phase 1: the rule's own defeat where the level has one (queen captured or all keys
		// infected by a computer clan): the hero walks to the corner farthest from the user's queen
		// and idles there.
		boolean queenRule = L == 13 || L == 22 || L == 33 || L == 42 || L == 45 || L == 51;
		boolean keyRule = CLevel.g_iNumKeys > 0 && G.g_ClanAIs.size() > 0;
		if(queenRule || keyRule)
		{
			SHoldChar uq = G.GetChar(2, G.g_iUserClan, 0);
			// CTutorial.java:633 dereferences the user's queen in TS_REPRODUCE_DEFENDER (NPE once
			// she is captured); end the tutorial so the level-13 capture rule itself is tested.
			if(L == 13) CTutorial.End();
			float[][] corners = {{CLevel.g_fLeftXCam, CLevel.g_fBottomYCam}, {CLevel.g_fRightXCam, CLevel.g_fBottomYCam}, {CLevel.g_fLeftXCam, CLevel.g_fTopYCam}, {CLevel.g_fRightXCam, CLevel.g_fTopYCam}};
			float[] far = corners[0];
			for(float[] c : corners) if(dist(new CVector3(c[0], c[1], 0), uq.control.vPosition) > dist(new CVector3(far[0], far[1], 0), uq.control.vPosition)) far = c;
			final float[] fc = far;
			final int[] tick = {0};
			Runnable idle = () -> { if(hero() != null && ++tick[0] % 150 == 0 && !busy() && dist(hero().control.vPosition, new CVector3(fc[0], fc[1], 0)) > 10) moveTo(fc[0], fc[1]); };
			moveTo(far[0], far[1]);
			boolean lost = run(600, idle, this::defeat);
			if(lost) return "LOST by rule, Defeat()=" + CLevel.Defeat() + " after " + String.format("%.0f", tick[0] * Device.FRAME_MS / 1000f) + "s game time";
			if(hero() == null) return "hero died while idling";
		}
		// Phase 2: the hero, worn down to 20% hit points, walks into the enemy until it falls.
		Runnable weak = () -> {
			SHoldChar h = hero();
			if(h == null) return;
			h.control.prop.fHitpoint = Math.min(h.control.prop.fHitpoint, 0.2f * h.control.prop.fMaxHitpoint);
		};
		final int[] tick = {0};
		Runnable charge = () -> {
			weak.run();
			if(hero() == null || ++tick[0] % 60 != 0 || busy()) return;
			SHoldChar e = nearestEnemy(false);
			if(e == null) e = nearestEnemy(true);
			if(e != null) moveTo(e.control.vPosition.X, e.control.vPosition.Y);
		};
		boolean lost = run(600, charge, this::defeat);
		return (lost ? "LOST, hero killed, Defeat()=" + CLevel.Defeat() : "NOT LOST") + " after " + String.format("%.0f", tick[0] * Device.FRAME_MS / 1000f) + "s game time";
	}
}
