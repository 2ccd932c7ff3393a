package com.seldedor.android.colony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CVector3;
import com.seldedor.android.is.SHold2DDraw;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The device's part for the game under Robolectric: the GL surface that calls the renderer frame
 * after frame, the touchscreen and keys, and a text view of what the screen shows.
 */
public class Device
{
	public static final int WIDTH = 1280, HEIGHT = 720, FRAME_MS = 33;

	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	private Main renderer;
	private final File saved;
	private int ads, achievements;
	/** Set, frames keep pace with the wall clock, as on a phone; else they run as fast as they can. */
	public boolean realTime;
	private long nextFrame;
	/** The store the device has, or null for a device without the store app. */
	public StandInBillingService store = new StandInBillingService();

	/** saved: the folder the app's files are kept in between runs, or null to keep none. */
	public Device(File saved)
	{
		this.saved = saved;
	}

	/** Builds MainActivity through create, start and resume, and creates its GL surface. */
	public Device boot() throws Exception
	{
		// A second test in one JVM starts as a new process would: the game's statics outlive a test.
		if(G.g_bAppInited) { G.CleanupScene(); CMPGP.TurnOff(); }
		// Clears the previous test's buttons so that button() and show() see only this boot's.
		G.g_bAppInited = false; UI.g_2Ds.clear();
		// Every media source reports 1000 ms long with no preparing delay, so the game's sound and
		// music can be prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		// The saved files are in place before the activity is created, so it reads them at
		// start-up.
		copy(saved, app.getFilesDir());
		if(store != null)
		{
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = "com.android.vending";
			info.serviceInfo.name = "InAppBillingService";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
		}
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		activity = controller.get();
		surface();
		return this;
	}

	/** The GL view's side: a new surface for the renderer the activity made last. */
	private void surface() throws Exception
	{
		Field f = MainActivity.class.getDeclaredField("m_Renderer");
		f.setAccessible(true);
		renderer = (Main) f.get(activity);
		// The renderer gets null for the GL object and config on every call, so it must not use
		// them.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	/** One frame: the clock and the main thread move on, then the renderer draws. */
	public void frame()
	{
		if(realTime)
		{
			long now = System.currentTimeMillis();
			try { if(nextFrame > now) Thread.sleep(nextFrame - now); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }
			// Counting from the later of the plan and now keeps a late frame from making the
			// frames after it rush. Example: at 1000 ms with 990 planned, there is no sleep and
			// the next frame is planned for 1033.
			nextFrame = Math.max(nextFrame, now) + FRAME_MS;
		}
		// Advances the main looper's clock by 33 ms and runs the tasks due in that time, such as
		// posted touches, before the frame is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		renderer.onDrawFrame(null);
	}

	public void frames(int n)
	{
		for(int i=0;i<n;++i) frame();
	}

	public void waitSeconds(float s)
	{
		// At least one frame; 1 s is round(30.3) = 30 frames, and 0.01 s is still 1.
		frames(Math.max(1, Math.round(s * 1000 / FRAME_MS)));
	}

	private void touch(int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		MainActivity.glSurfaceView.dispatchTouchEvent(e);
		// The event goes back to the pool and must not be used after this.
		e.recycle();
	}

	public void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A frame between down and up lets the game see the press by itself.
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frames(3);
	}

	/** A drag of one finger, or of two fingers side by side when zoom is set. */
	public void drag(float x1, float y1, float x2, float y2, boolean zoom)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frame();
		for(int i=1;i<=10;++i)
		{
			// Step i of ten along the line; step 10 lands exactly on the end point.
			float x = x1 + (x2 - x1) * i / 10, y = y1 + (y2 - y1) * i / 10;
			long t = SystemClock.uptimeMillis();
			MotionEvent e;
			if(zoom)
			{
				MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
				pp[0].id = 0; pp[1].id = 1;
				MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
				// The second finger is the first mirrored through the screen centre. Example:
				// 100,100 gives 1180,620.
				pc[0].x = x; pc[0].y = y; pc[1].x = WIDTH - x; pc[1].y = HEIGHT - y;
				e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			}
			else e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0);
			MainActivity.glSurfaceView.dispatchTouchEvent(e);
			e.recycle();
			frame();
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(3);
	}

	public void back()
	{
		activity.onBackPressed();
		frames(3);
	}

	public void pause()
	{
		controller.pause();
		// Runs the tasks already due without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity resumes with a new GL view, whose new surface the device creates. */
	public void resume() throws Exception
	{
		controller.resume();
		surface();
		frames(3);
	}

	/** Keeps the app's files in the saved folder. */
	public void save() throws IOException
	{
		copy(RuntimeEnvironment.getApplication().getFilesDir(), saved);
	}

	/** A new saved folder holding this profile as the app's file. */
	public static File savedProfile(SProfile p) throws IOException
	{
		File dir = Files.createTempDirectory("colony").toFile();
		Files.write(new File(dir, "profile.mwp").toPath(), p.GetBinary(null, 0));
		return dir;
	}

	private static void copy(File from, File to) throws IOException
	{
		// Does nothing when either folder is null or the source is no folder. Only top-level files
		// are copied, and existing ones are overwritten.
		if(from == null || to == null || !from.isDirectory()) return;
		to.mkdirs();
		for(File f : from.listFiles())
			if(f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A live visible 2D button with this id, or null. */
	public static SHold2DDraw button(int id)
	{
		for(SHold2DDraw h : UI.g_2Ds)
			if(h.dwAttribute2 == id && h.bVisible && h.bLive) return h;
		return null;
	}

	/** The button's rectangle in screen pixels: left, top, right, bottom. */
	public static int[] rect(SHold2DDraw h)
	{
		// Both sizes scale with the screen height; abs keeps left below right and top below bottom
		// even for a negative size.
		float w = Math.abs(h.fWidth) * HEIGHT, hh = Math.abs(h.fHeight) * HEIGHT;
		// X is divided by Main.fScreenCoef and taken from -0.5..0.5 to 0..WIDTH; Y grows upward.
		// Example: a position of 0, 0.25 is at 640,180.
		float cx = (h.vPosition.X / Main.fScreenCoef + 0.5f) * WIDTH, cy = (0.5f - h.vPosition.Y) * HEIGHT;
		return new int[] {Math.round(cx - w / 2), Math.round(cy - hh / 2), Math.round(cx + w / 2), Math.round(cy + hh / 2)};
	}

	public void tapButton(int id)
	{
		// The button must be live and visible, or button() gives null and rect throws.
		int[] r = rect(button(id));
		tap((r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f);
	}

	/** A tap where a world point shows on screen. */
	public void tapWorld(CVector3 p)
	{
		int[] s = screen(p);
		tap(s[0], s[1]);
	}

	/** A world point's position on screen, the inverse of the game's own pick ray. */
	public static int[] screen(CVector3 p)
	{
		CMatrix v = G.camera.GetViewMatrix(), pr = G.camera.GetProjectionMatrix();
		// The view matrix is applied by rows, with the translation in m[3], m[7] and m[11].
		float x = v.m[0]*p.X + v.m[1]*p.Y + v.m[2]*p.Z + v.m[3];
		float y = v.m[4]*p.X + v.m[5]*p.Y + v.m[6]*p.Z + v.m[7];
		float z = v.m[8]*p.X + v.m[9]*p.Y + v.m[10]*p.Z + v.m[11];
		// Divides by depth, scales by the projection's m[0] and m[5], and maps -1..1 to pixels
		// with y flipped. A point at depth zero has no position.
		return new int[] {Math.round((x / z * pr.m[0] + 1) / 2 * WIDTH), Math.round((1 - y / z * pr.m[5]) / 2 * HEIGHT)};
	}

	/** A field CTutorial keeps to itself: its step (state) or its bubble (iShowText). */
	public static Object tutorial(String field) throws ReflectiveOperationException
	{
		Field f = CTutorial.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** What the screen shows, as text. */
	public String show()
	{
		StringBuilder sb = new StringBuilder();
		SProfile p = G.g_Profile;
		// The level, gold and character lines are written only in gameplay or the pause menu.
		boolean inLevel = Main.PS == Main.EProgramState.PS_GAMEPLAY || Main.PS == Main.EProgramState.PS_PAUSE_MENU;
		sb.append("state ").append(Main.PS).append("  page ").append(UI.g_iCurPage)
		  .append("  gems ").append(p.iGems).append("  chapter ").append(p.iChapter).append("  episode ").append(p.iEpisode);
		if(inLevel)
			sb.append("  level ").append(CLevel.g_iLevel).append("  gold ").append(G.g_iGold);
		sb.append('\n');
		for(SHold2DDraw h : UI.g_2Ds)
			if(h.bVisible && h.bLive && h.dwAttribute2 != 0)
			{
				int[] r = rect(h);
				sb.append("  button ").append(h.dwAttribute2).append(" [").append(r[0]).append(',').append(r[1])
				  .append(" - ").append(r[2]).append(',').append(r[3]).append(']')
				  .append(h.pMaterial == UI.matGPSignOut ? " (sign out)" : h.pMaterial == UI.matGPSignIn ? " (sign in)" : "").append('\n');
			}
		if(UI.g_iCurPage == UI.ATT1_STORE)
			sb.append("  prices: gems ").append(CBilling.gem1Price).append(' ').append(CBilling.gem2Price).append(' ').append(CBilling.gem3Price)
			  .append(' ').append(CBilling.gem4Price).append(", coins ").append(CBilling.coin1Price).append(' ').append(CBilling.coin2Price)
			  .append(' ').append(CBilling.coin3Price).append('\n');
		for(int i=0;i<UI.g_iNumMessages;++i)
			if(UI.g_Messages[i] != null) sb.append("  message: ").append(UI.g_Messages[i].sMessage).append('\n');
		if(CTutorial.bEnable)
			try { sb.append("  tutorial step: ").append(tutorial("state")).append('\n'); }
			catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
		if(inLevel)
			for(SHoldChar hc : G.g_Chars)
			{
				CCharController c = hc.control;
				int[] s = screen(c.vPosition);
				sb.append("  char ").append(hc.id).append(" clan ").append(c.iClan).append(" caps ").append(c.iCaps)
				  .append(" hp ").append(Math.round(c.prop.fHitpoint)).append('/').append(Math.round(c.prop.fMaxHitpoint))
				  .append(" at ").append(s[0]).append(',').append(s[1])
				  .append(hc == G.g_pSelectedChar ? " selected" : "").append(hc == G.g_pControlChar ? " controlled" : "").append('\n');
			}
		// Each call lists only the interstitials shown since the last call, so ads counts those
		// already reported.
		for(; ads < InterstitialAd.shown; ++ads) sb.append("  interstitial ad shown and closed\n");
		// Skips the ids already reported and lists only the ones after them, so new unlocks must
		// come at the end of the list. Example: two reported before and three now, so only the
		// third is listed and the count becomes 3.
		for(String id : Games.Achievements.unlockedIds())
			if(achievements-- <= 0) sb.append("  achievement unlocked: ").append(id).append('\n');
		achievements = Games.Achievements.unlockedIds().size();
		Intent in;
		// Each started intent is taken off the queue, so it is reported once.
		while((in = shadowOf(activity).getNextStartedActivity()) != null)
			sb.append("  intent: ").append(in).append('\n');
		return sb.toString();
	}
}
