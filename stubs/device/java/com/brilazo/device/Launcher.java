// Stand-in for Android running the app: starts it under Robolectric as the phone does (with the kiosk stand-in on
// the Wi-Fi gateway) and carries out a person's actions read from standard input, one a line. Run by stubs/run-app.
package com.brilazo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.kioskstub.KioskServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	static final String ACTIONS = "screen | tap ID [N] | tap positive|negative|neutral | type ID TEXT | back | qr TEXT"
			+ " | wait SECONDS | kiosk confirm|refuse|stop|start|status | quit";
	private static final String END = new String("end");

	/** Runs the one test below without JUnit's own report; its system properties are the options (see stubs/run-app). */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// One activity on the back stack.
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Screen caller;
		Intent intent;
		int requestCode;
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private final PrintStream out = System.out;
	private Application app;
	private KioskServer kiosk;
	private boolean kioskOn;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (System.getProperty("app.log") != null) ShadowLog.stream = System.err;
		Phone.grantPermissions();
		String share = System.getProperty("app.share");
		String[] shared = share == null ? new String[0] : share.split(File.pathSeparator);
		File folder = System.getProperty("app.media") != null ? new File(System.getProperty("app.media"))
				: shared.length > 0 ? new File(shared[0]).getAbsoluteFile().getParentFile() : sampleMedia();
		MediaStoreStub media = MediaStoreStub.install(folder.getCanonicalFile());
		say("media store: the photos and videos under " + folder.getCanonicalPath());
		String location = System.getProperty("app.location");
		if (location != null) {
			String[] ll = location.split(",");
			Phone.location(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
			say("last known location " + location);
		}
		String options = System.getProperty("app.kiosk", "").trim();
		if (!options.equals("none")) kiosk = new KioskServer(KioskServer.parse(options.isEmpty() ? new String[0] : options.split("\\s+")));
		if ("none".equals(System.getProperty("app.wifi"))) {
			say("no Wi-Fi network");
			Phone.noWifi(ssid -> {
				startKiosk();
				say("joined Wi-Fi network " + ssid + ", gateway 127.0.0.1");
			});
		} else {
			startKiosk();
			Phone.wifi();
			say("on the kiosk's Wi-Fi network, gateway 127.0.0.1");
		}

		Intent start = new Intent(Intent.ACTION_MAIN);
		if (shared.length > 0) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String f : shared) {
				Uri uri = media.uriOf(new File(f).getCanonicalFile());
				if (uri == null) throw new IllegalArgumentException(f + " is no photo or video under " + folder);
				uris.add(uri);
			}
			start = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			start.setClassName(app, app.getPackageName() + ".ShareActivity");
		} else {
			String name = System.getProperty("app.start", "MainActivity");
			start.setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
			if (name.equals("MainActivity")) start.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		open(start, null, -1);
		follow();

		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null; ) lines.add(line);
			} catch (IOException e) {
				System.err.println(e);
			}
			lines.add(END);
		}, "phone-input");
		reader.setDaemon(true);
		reader.start();
		boolean echo = System.console() == null;
		say("ready; actions: " + ACTIONS);
		out.flush();
		try {
			while (!stack.isEmpty()) {
				// While nobody acts, the phone goes on: its looper, timers and background work run in real time.
				String line = lines.poll(50, TimeUnit.MILLISECONDS);
				if (line == null) {
					tick(50);
					continue;
				}
				if (line == END) break;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				if (echo) out.println("> " + line);
				if (!act(line.split("\\s+", 3))) break;
				out.flush();
			}
			if (stack.isEmpty()) say("the app has closed");
		} catch (RuntimeException | Error e) {
			say("the app stopped: " + e);
			throw e;
		} finally {
			out.flush();
			if (kiosk != null) kiosk.stop();
		}
	}

	// ---- actions

	private boolean act(String[] w) throws Exception {
		switch (w[0]) {
		case "screen":
			shadowOf(Looper.getMainLooper()).idle();
			screen();
			return true;
		case "tap":
			if (w.length < 2) break;
			tap(w[1], w.length > 2 ? w[2] : null);
			tick(100);
			return true;
		case "type":
			if (w.length < 3) break;
			View v = find(w[1]);
			// The whole text is set in one step, with no key events or focus change such as typing
			// on the phone's keyboard would give.
			if (v instanceof EditText) ((EditText) v).setText(w[2]);
			else say(v == null ? "nothing called " + w[1] + " on screen" : w[1] + " takes no text");
			tick(100);
			return true;
		case "back":
			back();
			tick(100);
			return true;
		case "qr":
			if (w.length < 2) break;
			if (!Phone.qr(top().activity, w.length > 2 ? w[1] + " " + w[2] : w[1])) say("no camera is open on this screen");
			tick(100);
			return true;
		case "wait":
			if (w.length < 2) break;
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
			for (long now; !stack.isEmpty() && (now = System.currentTimeMillis()) < end; ) tick(Math.min(50, end - now));
			return true;
		case "kiosk":
			if (w.length < 2) break;
			kiosk(w[1]);
			return true;
		case "quit":
			return false;
		}
		say("actions: " + ACTIONS);
		return true;
	}

	private void tap(String name, String n) {
		if (name.matches("positive|negative|neutral")) {
			Dialog d = topDialog();
			View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(name.equals("positive") ? AlertDialog.BUTTON_POSITIVE
					: name.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL) : null;
			if (b == null || !b.isShown()) say("no " + name + " button on screen");
			else b.performClick();
			return;
		}
		List<View> found = new ArrayList<View>();
		collect(root(), id(name), found);
		if (found.isEmpty()) {
			say("nothing called " + name + " on screen" + (dialogs().isEmpty() ? "" : " (a dialog is open)"));
			return;
		}
		View v = found.get(0);
		if (n == null) {
			// performClick runs the listener even on a disabled view, where a finger on a phone
			// would do nothing; the view only has to be shown, as collect checks.
			v.performClick();
			return;
		}
		int i = Integer.parseInt(n.trim());
		if (v instanceof ViewPager) {
			((ViewPager) v).setCurrentItem(i);
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter adapter = list.getAdapter();
			if (adapter == null || i < 0 || i >= adapter.getCount()) {
				say(name + " has no item " + i);
				return;
			}
			int child = i - list.getFirstVisiblePosition();
			// An item that is out of sight is not scrolled to, as a person would have to do; a
			// fresh view that is not attached to the list is made for it from the adapter and
			// tapped.
			View item = child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : adapter.getView(i, null, list);
			View clickable = firstClickable(item);
			if (list.getOnItemClickListener() != null) list.performItemClick(item, i, adapter.getItemId(i));
			else if (clickable != null) clickable.performClick();
			else say("item " + i + " of " + name + " does nothing when tapped");
		} else if (i >= 0 && i < found.size()) {
			found.get(i).performClick();
		} else {
			say("there are " + found.size() + " views called " + name);
		}
	}

	private void back() {
		Dialog open = topDialog();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (open != null) open.dispatchKeyEvent(key);
			else top().activity.dispatchKeyEvent(key);
		}
	}

	private void kiosk(String what) throws IOException {
		if (kiosk == null) {
			say("no kiosk stand-in in this run");
		} else if (what.equals("confirm")) {
			if (!kiosk.confirm()) say("no session waits for confirmation at the kiosk");
		} else if (what.equals("refuse")) {
			if (!kiosk.refuse()) say("no session waits for confirmation at the kiosk");
		} else if (what.equals("stop")) {
			kiosk.stop();
			kioskOn = false;
			say("the kiosk stopped answering");
		} else if (what.equals("start")) {
			startKiosk();
		} else if (what.equals("status")) {
			say("kiosk: session " + kiosk.currentSessionId() + (kiosk.pendingSessionId() != null ? " (waiting for confirmation)" : "")
					+ ", last order " + kiosk.lastOrderNumber()
					+ (kiosk.lastOrderNumber() != null ? " " + kiosk.orderStatus(kiosk.lastOrderNumber()) : "")
					+ ", files in " + kiosk.settings().out);
		} else {
			say("kiosk confirm|refuse|stop|start|status");
		}
	}

	private synchronized void startKiosk() {
		if (kiosk == null || kioskOn) return;
		try {
			kiosk.start();
			kioskOn = true;
			say("kiosk stand-in: files received go to " + kiosk.settings().out.getAbsolutePath()
					+ (kiosk.settings().mustConfirm ? "; sessions need confirmation (kiosk confirm)" : ""));
		} catch (IOException e) {
			say("the kiosk stand-in could not start: " + e);
		}
	}

	// ---- the back stack

	private Screen top() {
		return stack.get(stack.size() - 1);
	}

	// Sleeps ms and runs the main looper as far, then follows what the app started or finished.
	private void tick(long ms) {
		Phone.elapse(ms);
		follow();
	}

	private void follow() {
		for (boolean busy = true; busy && !stack.isEmpty(); ) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(app).getNextStartedActivity();
				open(next.intent, top(), next.requestCode);
				busy = true;
				continue;
			}
			for (Screen s : new ArrayList<Screen>(stack)) {
				if (s.activity.isFinishing()) {
					close(s);
					busy = true;
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Screen caller, int requestCode) {
		// An intent counts as the app's own only when it names a component in the app's package;
		// on Android an implicit intent could resolve through the manifest's intent filters to one
		// of the app's activities, but here it takes the other-app path.
		boolean ours = intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
		if (caller != null) caller.controller.pause();
		if (!ours) {
			// Another app (the system's Wi-Fi settings, a map): the person comes straight back.
			say("opened " + (intent.getAction() != null ? intent.getAction() : intent) + (intent.getData() != null ? " " + intent.getData() : "")
					+ " in another app, and came back");
			if (caller == null) return;
			caller.controller.stop();
			caller.controller.restart();
			if (requestCode >= 0) shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
			caller.controller.resume();
			return;
		}
		Screen s = new Screen();
		s.caller = caller;
		s.intent = intent;
		s.requestCode = requestCode;
		try {
			// Every start of one of the app's activities builds and pushes a new instance: launch
			// modes and intent flags such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP,
			// which on Android can reuse or clear activities, are not looked at.
			s.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new ActivityNotFoundException(intent.toString());
		}
		s.activity = s.controller.get();
		stack.add(s);
		s.controller.setup();
		say("opened " + name(s.activity));
		if (caller != null) {
			caller.controller.stop();
			if (caller.activity.isFinishing()) {
				caller.controller.destroy();
				stack.remove(caller);
			}
		}
	}

	private void close(Screen s) {
		boolean wasTop = s == top();
		if (wasTop) s.controller.pause();
		stack.remove(s);
		Screen back = wasTop && !stack.isEmpty() ? top() : null;
		if (back != null) back.controller.restart();
		if (s.requestCode >= 0 && s.caller != null && stack.contains(s.caller)) {
			shadowOf(s.caller.activity).receiveResult(s.intent, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
		}
		if (back != null) {
			back.controller.resume();
			say("back to " + name(back.activity));
		}
		s.controller.stop();
		s.controller.destroy();
	}

	// ---- what is on screen

	private void screen() {
		out.println("== " + name(top().activity));
		print(content(top().activity), "");
		for (Dialog d : dialogs()) {
			out.println("== dialog");
			print(d.getWindow().getDecorView(), "");
		}
	}

	private void print(View v, String indent) {
		if (!v.isShown()) return;
		String line = describe(v);
		if (line != null) {
			out.println(indent + line);
			indent += "  ";
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				out.println(indent + "[" + (list.getFirstVisiblePosition() + i) + "]");
				print(list.getChildAt(i), indent + "  ");
			}
		} else {
			for (View child : children(v)) print(child, indent);
		}
	}

	private String describe(View v) {
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ').trim() : "";
		boolean group = v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof ViewPager);
		boolean named = id != null && !group || v.hasOnClickListeners() || v instanceof CompoundButton;
		if (!named && text.isEmpty()) return null;
		StringBuilder b = new StringBuilder(id != null ? id : "-");
		if (!v.getClass().equals(TextView.class)) b.append(' ').append(v.getClass().getSimpleName());
		if (v instanceof CompoundButton) b.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		if (v instanceof ImageView && ((ImageView) v).getDrawable() == null) b.append(" (empty)");
		if (v instanceof AdapterView) b.append(" (").append(((AdapterView<?>) v).getCount()).append(" items)");
		if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
			b.append(" (page ").append(((ViewPager) v).getCurrentItem()).append(" of 0-").append(((ViewPager) v).getAdapter().getCount() - 1).append(')');
		}
		if (!text.isEmpty()) b.append(" \"").append(text).append('"');
		if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) b.append(" (hint \"").append(((EditText) v).getHint()).append("\")");
		if (v.hasOnClickListeners()) b.append(" *");
		return b.toString();
	}

	// The children a person sees: of a ViewPager, the current page only.
	private static List<View> children(View v) {
		List<View> list = new ArrayList<View>();
		if (!(v instanceof ViewGroup)) return list;
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (!(v instanceof ViewPager) || ((ViewPager.LayoutParams) c.getLayoutParams()).isDecor || page(c) == ((ViewPager) v).getCurrentItem()) list.add(c);
		}
		return list;
	}

	private static int page(View pageView) {
		try {
			Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
			position.setAccessible(true);
			return position.getInt(pageView.getLayoutParams());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private String idName(View v) {
		int id = v.getId();
		if (id == android.R.id.button1) return "positive";
		if (id == android.R.id.button2) return "negative";
		if (id == android.R.id.button3) return "neutral";
		if (id == View.NO_ID || id >>> 24 == 0) return null;
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	// Where a person can tap: the newest dialog when one is open, else the activity.
	private View root() {
		Dialog open = topDialog();
		return open == null ? content(top().activity) : open.getWindow().getDecorView();
	}

	private View find(String name) {
		List<View> found = new ArrayList<View>();
		collect(root(), id(name), found);
		return found.isEmpty() ? null : found.get(0);
	}

	private static void collect(View v, int id, List<View> found) {
		if (id == 0 || !v.isShown()) return;
		if (v.getId() == id) found.add(v);
		for (View c : children(v)) collect(c, id, found);
	}

	private static View firstClickable(View v) {
		if (v.hasOnClickListeners()) return v;
		for (View c : children(v)) {
			View found = firstClickable(c);
			if (found != null) return found;
		}
		return null;
	}

	private static View content(Activity a) {
		return a.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	// The dialogs showing over the current activity, oldest first.
	private List<Dialog> dialogs() {
		List<Dialog> open = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && (c == top().activity || !(c instanceof Activity))) open.add(d);
		}
		return open;
	}

	// The newest of them, or null.
	private Dialog topDialog() {
		List<Dialog> open = dialogs();
		return open.isEmpty() ? null : open.get(open.size() - 1);
	}

	private String name(Activity a) {
		String n = a.getClass().getName();
		return n.startsWith(app.getPackageName() + ".") ? n.substring(app.getPackageName().length() + 1) : n;
	}

	private void say(String message) {
		synchronized (out) {
			out.println("[phone] " + message);
			out.flush();
		}
	}

	// Two photos of an album "Camera" in target/phone-media, for a run started without --media.
	private static File sampleMedia() throws IOException {
		File folder = new File("target/phone-media/DCIM/Camera").getAbsoluteFile();
		folder.mkdirs();
		Color[][] colours = { { Color.ORANGE, Color.BLUE }, { Color.GREEN, Color.MAGENTA } };
		for (int i = 0; i < colours.length; i++) {
			File f = new File(folder, "IMG_000" + (i + 1) + ".jpg");
			if (f.exists()) continue;
			BufferedImage img = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setPaint(new GradientPaint(0, 0, colours[i][0], 1024, 768, colours[i][1]));
			g.fillRect(0, 0, 1024, 768);
			g.dispose();
			ImageIO.write(img, "jpg", f);
		}
		return folder.getParentFile().getParentFile();
	}
}
