package com.brilazo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.brilazo.device.Phone;
import com.brilazo.kioskstub.KioskServer;
import com.brilazo.mitsubishi.Galeria_View;
import com.brilazo.mitsubishi.ListFolders;
import com.brilazo.mitsubishi.MainActivity;
import com.brilazo.mitsubishi.R;
import com.brilazo.pack.Directori;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the job tests share: the kiosk stand-in, the launcher's start, following started screens, waiting, dialogs. */
public class Screens {

	/** The app's preferences file. */
	public static final String PREFS = "MisPreferenciasKiosk";

	/** Kiosk stand-in settings writing received files under out (port 8733; no order-status port). */
	public static KioskServer.Settings settings(KioskServer.Mode mode, File out) {
		KioskServer.Settings s = new KioskServer.Settings();
		s.mode = mode;
		s.orderPort = 0;
		s.out = out;
		return s;
	}

	private static final List<ActivityController<?>> built = new ArrayList<>();
	private static final List<KioskServer> kiosks = new CopyOnWriteArrayList<>();
	private static final List<HttpServer> answering = new CopyOnWriteArrayList<>();

	/** Starts a kiosk stand-in with these settings; end() stops it. */
	public static KioskServer kiosk(KioskServer.Settings s) throws IOException {
		KioskServer k = new KioskServer(s);
		k.start();
		kiosks.add(k);
		return k;
	}

	/** A server on 127.0.0.1:port answering every request 200 with this body; end() stops it. */
	public static void answer(int port, String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		answering.add(server);
	}

	/** Call in @After: destroys every activity built here (ending their polling tasks), then stops the kiosks and answering servers. */
	public static void end() {
		for (ActivityController<?> c : built) {
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		built.clear();
		for (KioskServer k : kiosks) k.stop();
		kiosks.clear();
		for (HttpServer s : answering) s.stop(0);
		answering.clear();
	}

	/** Sets the "Tutorial" preference (false: the tutorial is not shown at start). */
	public static void tutorial(boolean show) {
		prefs().edit().putBoolean("Tutorial", show).commit();
	}

	/** Starts MainActivity as the launcher does (ACTION_MAIN, CATEGORY_LAUNCHER), created, started and resumed. */
	public static MainActivity main() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		i.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return open(MainActivity.class, i);
	}

	/** Builds an activity from an intent (created, started, resumed); end() destroys it. */
	public static <T extends Activity> T open(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		built.add(c);
		return c.setup().get();
	}

	/** Waits (up to 30 s) for the app to start an activity, asserts it is of class cls and builds it (setup). */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent i = started(30);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	/** Waits up to seconds for the app to start an activity; returns its intent (consumed), not built. */
	public static Intent started(double seconds) {
		waitUntil("an activity started", seconds, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return started();
	}

	/** The next activity the app started (consumed), or null; not built. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity the caller started for a result (intent and request code; consumed), or null. */
	public static ShadowActivity.IntentForResult startedForResult(Activity caller) {
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		if (r != null) started();
		return r;
	}

	/** Runs the main looper for ms of real and looper time (AsyncTasks, postDelayed handlers, timers). */
	public static void run(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) Phone.elapse(50);
	}

	/** Sleeps 50 ms and runs the main looper as far, until cond holds; fails after seconds with what. */
	public static void waitUntil(String what, double seconds, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		shadowOf(Looper.getMainLooper()).idle();
		while (!cond.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Phone.elapse(50);
		}
	}

	/** The latest dialog shown, if it is still showing; else null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The message of the latest alert dialog shown (showing or not), or null. */
	public static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog)) return null;
		CharSequence m = shadowOf((AlertDialog) d).getMessage();
		return m == null ? null : m.toString();
	}

	/** Clicks the showing alert dialog's button (AlertDialog.BUTTON_POSITIVE / NEGATIVE / NEUTRAL). */
	public static void button(int which) {
		Dialog d = dialog();
		assertTrue("no alert dialog showing", d instanceof AlertDialog);
		((AlertDialog) d).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the activity's view with this id, then runs what is due on the main looper. */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id + " in " + a.getClass().getSimpleName(), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's string resource (R.string.*), to compare messages with. */
	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Writes a small JPEG photo (its colour from the name) to f, making its folder; returns f. */
	public static File photo(File f) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(f.getName().hashCode()));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		f.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** Writes n random bytes to f (a stand-in video, or a file too big), making its folder; returns f. */
	public static File bytes(File f, int n) throws IOException {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	/** The app's preferences. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Opens a session from a new MainActivity ("start") and follows to the folder list, waiting until it is listed. */
	public static ListFolders folders() {
		click(main(), R.id.relempezar);
		return listed(next(ListFolders.class));
	}

	/** Waits until the folder list shows its albums; returns it. */
	public static ListFolders listed(ListFolders folders) {
		ListView list = (ListView) folders.findViewById(R.id.Listafolders);
		waitUntil("folders listed", 20, () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return folders;
	}

	/** Taps the album of this name in the folder list and follows to its gallery, waiting until the grid shows every item. */
	public static Galeria_View album(ListFolders folders, String name) {
		ListView list = (ListView) folders.findViewById(R.id.Listafolders);
		int i = 0;
		while (!((Directori) list.getAdapter().getItem(i)).getNom().equals(name)) i++;
		list.performItemClick(list.getChildAt(i), i, i);
		Galeria_View gallery = next(Galeria_View.class);
		GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		waitUntil("gallery shown", 20, () -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
		return gallery;
	}

	/** The gallery's item i: its thumbnail (child 0) and check box (child 1). */
	public static ViewGroup item(Galeria_View gallery, int i) {
		return (ViewGroup) ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getChildAt(i);
	}

	/** Taps the thumbnails of these gallery items, in order. */
	public static void tap(Galeria_View gallery, int... items) {
		for (int i : items) {
			item(gallery, i).getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** As waitUntil, but each step also runs the main looper's clock looperMs ahead (postDelayed polling without its real wait). */
	public static void waitUntil(String what, double seconds, long looperMs, BooleanSupplier cond) {
		waitUntil(what, seconds, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(looperMs, TimeUnit.MILLISECONDS);
			return cond.getAsBoolean();
		});
	}
}
