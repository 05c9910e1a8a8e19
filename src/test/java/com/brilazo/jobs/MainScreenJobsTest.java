/*
 * Drives MainActivity and the screens it opens, using the Screens helpers and a KioskServer.
 * Before each test the phone is set up with Phone.wifi() and the "Tutorial" preference is set to
 * false; after each, Screens.end() destroys the activities built and stops the servers. Each
 * session test starts a server in some mode, taps "start" (R.id.relempezar), then follows the
 * started intents, the dialogs shown and the requests the server recorded. Started intents are
 * consumed as they are read, so a later started() sees only newer ones.
 */
package com.brilazo.jobs;

import static com.brilazo.jobs.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.brilazo.device.MediaStoreStub;
import com.brilazo.device.Phone;
import com.brilazo.kioskstub.KioskServer;
import com.brilazo.mitsubishi.ListFolders;
import com.brilazo.mitsubishi.MainActivity;
import com.brilazo.mitsubishi.R;
import com.brilazo.pack.Directori;
import com.brilazo.qr.CameraTestActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The main screen: tutorial, sessions with a kiosk, a smart printer, through the QR scanner, and refused / already open sessions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void phone() {
		Phone.wifi();
		// With the preference false, MainActivity opens without the tutorial; the tutorial test
		// sets it to true before building its activity.
		tutorial(false);
	}

	@After
	public void close() {
		end();
	}

	@Test
	public void tutorialShownFirstClosedOnLastPageReopenedByInfo() {
		tutorial(true);
		MainActivity main = main();
		View tutorial = main.findViewById(R.id.reltutorial);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager_principal);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		// Five pages, so index 4 below is the last one.
		assertEquals(5, pager.getAdapter().getCount());

		pager.setCurrentItem(4);
		// Runs the page-change work queued on the main looper; without it the visibility would not
		// have changed yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, tutorial.getVisibility());

		click(main, R.id.info);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		// The info button reopens the tutorial at its first page.
		assertEquals(0, pager.getCurrentItem());
		// A MainActivity built afterwards starts with the tutorial hidden, even though info
		// reopened it on the first one.
		assertEquals(View.GONE, main().findViewById(R.id.reltutorial).getVisibility());
	}

	@Test
	public void kioskSessionConfirmedAtTheKioskOpensTheFolderList() throws IOException {
		KioskServer.Settings s = settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder());
		// With mustConfirm the server holds the session pending until confirm() or refuse() is
		// called.
		s.mustConfirm = true;
		KioskServer kiosk = kiosk(s);
		MainActivity main = main();
		click(main, R.id.relempezar);
		// The dialog's message must contain the pending id from its fifth character on, framed by
		// a space and a newline.
		waitUntil("confirmation code shown", 20, () -> kiosk.pendingSessionId() != null && dialog() != null
				&& message().contains(" " + kiosk.pendingSessionId().substring(4) + "\n"));
		// Nothing may start while the session is still unconfirmed.
		assertNull(started());

		kiosk.confirm();
		Intent folders = started(10);
		assertEquals(ListFolders.class.getName(), folders.getComponent().getClassName());
		// The default of true makes this fail unless the extra is present and false.
		assertFalse(folders.getBooleanExtra("isSmartPrinter", true));
		assertTrue(main.isFinishing());
	}

	@Test
	public void smartPrinterSessionListsPhotosOnly() throws IOException {
		KioskServer.Settings s = settings(KioskServer.Mode.PRINTER, tmp.newFolder());
		kiosk(s);
		File media = tmp.newFolder("media");
		// Camera holds two photos and a video, Clips only a video; a smart printer session must
		// list only Camera, with its two photos and none of its videos.
		photo(new File(media, "Camera/a.jpg"));
		photo(new File(media, "Camera/b.jpg"));
		bytes(new File(media, "Camera/c.mp4"), 1000);
		bytes(new File(media, "Clips/d.mp4"), 1000);
		MediaStoreStub.install(media);

		click(main(), R.id.relempezar);
		ListFolders folders = next(ListFolders.class);
		// The default of false makes this fail unless the extra is present and true.
		assertTrue(folders.getIntent().getBooleanExtra("isSmartPrinter", false));
		ListView list = (ListView) folders.findViewById(R.id.Listafolders);
		waitUntil("folders listed", 10, () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		Directori camera = (Directori) list.getAdapter().getItem(0);
		assertEquals("Camera", camera.getNom());
		assertEquals(2, camera.getArrPath().size());
		assertEquals(0, camera.getArrPathVideos().size());
	}

	@Test
	public void noKioskAtTheGatewayTheQrScannerJoinsItsNetwork() throws IOException {
		KioskServer.Settings s = settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder());
		// The server is started only inside the callback passed to Phone.noWifi, so nothing
		// answers until that callback runs.
		Phone.noWifi(ssid -> {
			try {
				kiosk(s);
			} catch (IOException e) {
				// The lambda cannot throw the checked IOException, so it is wrapped.
				throw new UncheckedIOException(e);
			}
		});
		MainActivity main = main();
		click(main, R.id.relempezar);
		waitUntil("the QR scanner opened", 30, () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// startedForResult also consumes the same intent from the application's list, so started()
		// below does not return the scanner.
		ShadowActivity.IntentForResult scan = startedForResult(main);
		assertEquals(20, scan.requestCode);
		assertEquals(CameraTestActivity.class.getName(), scan.intent.getComponent().getClassName());

		CameraTestActivity camera = open(CameraTestActivity.class, scan.intent);
		// The text follows the common Wi-Fi QR format: network name, security type and password.
		assertTrue("the camera is open", Phone.qr(camera, "WIFI:S:Kiosk;T:WPA;P:secret;;"));
		waitUntil("the scanner returned", 20, camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Intent result = shadowOf(camera).getResultIntent();
		// The extra keys are read as the app spells them.
		assertTrue(result.getBooleanExtra("Conected", false));
		assertEquals("127.0.0.1", result.getStringExtra("Gateway"));

		// Hands the scanner's result back to MainActivity as the system would through
		// onActivityResult.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
		Intent folders = started(20);
		assertEquals(ListFolders.class.getName(), folders.getComponent().getClassName());
	}

	@Test
	public void refusedAndAlreadyOpenSessionsEndWithAMessage() throws IOException {
		KioskServer.Settings s = settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder());
		s.mustConfirm = true;
		KioskServer kiosk = kiosk(s);
		MainActivity main = main();

		// refused at the kiosk: message, then the session is cancelled
		click(main, R.id.relempezar);
		waitUntil("confirmation asked", 20, () -> kiosk.pendingSessionId() != null && dialog() != null);
		// The id is kept now, since the refusal below clears the pending session.
		String refused = kiosk.pendingSessionId();
		kiosk.refuse();
		waitUntil("refusal shown", 10, () -> string(R.string.sesioncancelinserver).equals(message()));
		// Accepting the refusal message makes the app cancel that session at the server.
		button(AlertDialog.BUTTON_POSITIVE);
		waitUntil("session cancelled", 10, () -> kiosk.requests().contains("CancelSession?sessionId=" + refused));
		// The default "x" makes this pass only when "Sessio" is stored and empty, not when it is
		// missing.
		waitUntil("session forgotten", 10, () -> prefs().getString("Sessio", "x").isEmpty());

		// another phone holds the kiosk: message, then EndSession
		s.mustConfirm = false;
		// A plain GET to StartSession opens a session as another client would, so the server now
		// holds a session this phone did not open.
		new URL("http://127.0.0.1:8733" + KioskServer.SERVICE + "StartSession").openStream().close();
		String other = kiosk.currentSessionId();
		click(main, R.id.relempezar);
		waitUntil("already open shown", 20, () -> string(R.string.sesioniniciada).equals(message()));
		// Choosing the negative button on the "already open" message makes the app send EndSession
		// for the other client's session.
		button(AlertDialog.BUTTON_NEGATIVE);
		waitUntil("session ended", 10, () -> kiosk.requests().contains("EndSession?sessionId=" + other));
		// No screen follows; the phone stays on MainActivity.
		assertNull(started());
	}
}
