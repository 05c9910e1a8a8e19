/*
 * Tests SesionTasks directly against a KioskServer in KIOSK_OLD mode, without any activity.
 * openSession starts the server and a session, then waits until the session callback delivers a
 * Sesion whose id matches the server's current session, so every test starts with
 * tasks.getSession() set. Calls to the states callback are collected in states in arrival order
 * and read by index. After each test, status polling is ended before Screens.end() stops the
 * servers.
 */
package com.brilazo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilazo.device.Phone;
import com.brilazo.kiosklibrary.ErrorSesion;
import com.brilazo.kiosklibrary.SenderFiles;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.kiosklibrary.SesionTasks;
import com.brilazo.kioskstub.KioskServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kiosk library calls no screen makes, on a session SesionTasks opened at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class KioskLibraryJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each entry holds the states callback's three arguments in order: initialized, confirmed,
	 * error.
	 */
	private final List<Object[]> states = new ArrayList<>();
	private KioskServer kiosk;
	private SesionTasks tasks;

	@Before
	public void openSession() throws Exception {
		Phone.wifi();
		kiosk = Screens.kiosk(Screens.settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk")));
		tasks = new SesionTasks();
		// A one-element array lets the lambda store the session, because locals captured by a
		// lambda must be effectively final.
		final Sesion[] opened = new Sesion[1];
		tasks.initSesion(app, (initialized, confirmed, error) -> states.add(new Object[] { initialized, confirmed, error }),
				(sesion, connect, confirmed, error) -> opened[0] = sesion);
		// Polls the main looper in 50 ms steps and fails with this text after 10 seconds.
		Screens.waitUntil("session opened", 10, () -> opened[0] != null);
		assertEquals(kiosk.currentSessionId(), opened[0].getId());
	}

	@After
	public void end() {
		// tasks stays null if openSession failed before assigning it.
		if (tasks != null) tasks.endCheckingSesionStatus();
		Screens.end();
	}

	@Test
	public void cancelSessionEndsItAtTheKiosk() {
		// The id is read first because getSession() returns null once the session is cancelled.
		String id = tasks.getSession().getId();
		tasks.cancelSession(app);
		Screens.waitUntil("states callback", 10, () -> !states.isEmpty());
		// The cancel is reported as initialized true, confirmed false and no error.
		assertEquals(true, states.get(0)[0]);
		assertEquals(false, states.get(0)[1]);
		assertNull(states.get(0)[2]);
		assertTrue(kiosk.requests().contains("CancelSession?sessionId=" + id));
		assertNull("the session is no longer valid", kiosk.currentSessionId());
		assertNull(tasks.getSession());
	}

	@Test
	public void checkSesionStatusCallsBackWhenTheKioskStops() {
		String id = tasks.getSession().getId();
		tasks.endCheckingSesionStatus(); // an earlier check ended does not stop this one
		tasks.checkSesionStatus(app);
		// At least one status poll must reach the server before the test starts waiting for
		// silence.
		Screens.waitUntil("status polled", 10, () -> kiosk.requests().contains("GetSessionStatus?sessionId=" + id));
		// Lets 1.5 s of polling run while the server still answers; none of these polls may call
		// back.
		Screens.run(1500);
		assertTrue("no callback while the kiosk answers", states.isEmpty());
		// With the server stopped, the next poll fails and is reported through states.
		kiosk.stop();
		Screens.waitUntil("states callback", 15, () -> !states.isEmpty());
		assertEquals(false, states.get(0)[0]);
		assertEquals(false, states.get(0)[1]);
		ErrorSesion e = (ErrorSesion) states.get(0)[2];
		assertNotNull(e);
		// A failed status poll is expected to arrive as error type 7.
		assertEquals(7, e.getErrorType());
		assertFalse(e.getMessageError().isEmpty());
	}

	// setBufferTransferSize's chunk count is pinned by SenderFilesTest; here a small buffer only makes the transfer long enough to cancel.
	@Test
	public void cancelSendFilesStopsARunningTransfer() throws Exception {
		ArrayList<String> paths = new ArrayList<>();
		// Four files of 65536 bytes each; with the 512-byte buffer below that is 128 chunks per
		// file, 512 in all, the bound checked at the end.
		for (int i = 0; i < 4; i++) paths.add(Screens.bytes(new File(tmp.getRoot(), "photo" + i + ".jpg"), 64 * 1024).getPath());
		SenderFiles sender = tasks.initSenderFiles(app, paths, "Images", false);
		// The buffer size is set after initSenderFiles and before startTransferFiles.
		tasks.setBufferTransferSize(512);
		final ErrorSesion[] end = new ErrorSesion[1];
		// A separate flag tells "callback ran" apart from "callback ran with a null error".
		final boolean[] ended = new boolean[1];
		sender.setOnListenerEndTransfer((s, e) -> { ended[0] = true; end[0] = e; });
		tasks.startTransferFiles();
		Screens.waitUntil("first chunk at the kiosk", 10, () -> kiosk.requests().contains("TransferImage"));
		tasks.cancelSendFiles();
		Screens.waitUntil("end of transfer callback", 10, () -> ended[0]);
		assertNotNull("a cancelled transfer ends with an error", end[0]);
		assertEquals(4, end[0].getErrorType());
		long chunks = kiosk.requests().stream().filter(r -> r.equals("TransferImage")).count();
		// Fewer than 512 chunk requests means the cancel stopped the transfer before every chunk
		// was sent.
		assertTrue("stopped early: " + chunks + " chunks", chunks < 4 * 128);
		assertFalse("a cancelled transfer is not ended", kiosk.requests().stream().anyMatch(r -> r.startsWith("EndTransfer")));
	}

	@Test
	public void eachStartWhileTheKioskIsGoneEndsInAnError() {
		kiosk.stop();
		// openSession made the first start; each of these two further starts must end in error
		// type 0, and start only labels the wait.
		for (int start = 2; start <= 3; start++) {
			final ErrorSesion[] error = new ErrorSesion[1];
			// A null states callback is passed; only the session callback is checked.
			tasks.initSesion(app, null, (sesion, connect, confirmed, e) -> error[0] = e);
			Screens.waitUntil("start " + start + " reported", 15, () -> error[0] != null);
			assertEquals(0, error[0].getErrorType());
		}
	}
}
