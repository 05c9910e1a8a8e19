/*
 * Exercises SenderFiles through SesionTasks. Five tests build a session with a single Images type
 * using the SesionRulesTest helpers. Each starts a transfer that the checks refuse and reads the
 * ErrorSesion its end listener receives, with error types 0 to 4 and their messages. The last test
 * runs a KioskServer in printer mode and reads the session from its StartSession reply with
 * HandlerSessionParser2. It then sends two files in 1024-byte chunks and checks the stored bytes,
 * the logged chunk and end requests, the sent count and the order number.
 */
package com.brilazo.kiosklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilazo.jobs.Screens;
import com.brilazo.kioskstub.KioskServer;
import com.brilazo.parsers.HandlerSessionParser2;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** SenderFiles through SesionTasks: the checks before a transfer, then a transfer to the kiosk stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SenderFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();

	private String file(String name, int size) throws Exception {
		// The size tests rely on Screens.bytes giving the new temp file exactly size bytes.
		return Screens.bytes(tmp.newFile(name), size).getPath();
	}

	/** Starts a transfer that must fail its checks; the error arrives at once. */
	private ErrorSesion refused(SesionTasks tasks, ArrayList<String> paths, String type) {
		final ErrorSesion[] got = new ErrorSesion[1];
		// With null paths the tasks' current SenderFiles is used with no init, which is how the
		// no-session case reaches startTransferFiles.
		SenderFiles sender = paths == null ? tasks.getSenderFiles() : tasks.initSenderFiles(app, paths, type, false);
		sender.setOnListenerEndTransfer((s, e) -> got[0] = e);
		tasks.startTransferFiles();
		// The assert follows startTransferFiles with no waiting, so a refused transfer must call
		// the end listener before startTransferFiles returns.
		assertNotNull(got[0]);
		return got[0];
	}

	private static SesionTasks tasksWithImages(long maxPerTransfer, long maxSize) {
		// The minimum per session is 0; maxPerTransfer and maxSize are the two limits the refusal
		// tests probe.
		Sesion s = SesionRulesTest.sesion(SesionRulesTest.type("Images", maxPerTransfer, 0, maxSize));
		s.setId("00011234");
		s.setGateway("127.0.0.1");
		SesionTasks tasks = new SesionTasks();
		tasks.setSession(s);
		return tasks;
	}

	@Test
	public void noSessionIsError0() {
		ErrorSesion e = refused(new SesionTasks(), null, null);
		assertEquals(0, e.getErrorType());
		assertEquals(StringsClass.kiosk_library_checkfiles_error0, e.getMessageError());
	}

	@Test
	public void noFilesIsError1() {
		// With a session present, an empty path list gives 1 rather than 0, so the session check
		// comes first.
		ErrorSesion e = refused(tasksWithImages(2, 100), new ArrayList<String>(), "Images");
		assertEquals(1, e.getErrorType());
		assertEquals(StringsClass.kiosk_library_checkfiles_error1, e.getMessageError());
	}

	@Test
	public void aFileOverTheSizeLimitIsError2() throws Exception {
		// 100 bytes sits at the limit and 101 is one byte over it.
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(file("small.jpg", 100), file("big.jpg", 101)));
		ErrorSesion e = refused(tasksWithImages(2, 100), paths, "Images");
		assertEquals(2, e.getErrorType());
		assertEquals(StringsClass.kiosk_library_checkfiles_error2, e.getMessageError());
	}

	@Test
	public void moreFilesThanATransferTakesIsError3() throws Exception {
		// Three files against a limit of two per transfer, each under the size limit, so only the
		// count check can fail.
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(file("a.jpg", 10), file("b.jpg", 10), file("c.jpg", 10)));
		ErrorSesion e = refused(tasksWithImages(2, 100), paths, "Images");
		assertEquals(3, e.getErrorType());
		assertEquals(StringsClass.kiosk_library_checkfiles_error3, e.getMessageError());
	}

	@Test
	public void aTypeTheSessionLacksIsError4() throws Exception {
		ArrayList<String> paths = new ArrayList<>(Collections.singletonList(file("v.mp4", 10)));
		// One small file, within both limits, but of a type the session does not hold.
		ErrorSesion e = refused(tasksWithImages(2, 100), paths, "Videos");
		assertEquals(4, e.getErrorType());
		assertEquals(StringsClass.kiosk_library_checkfiles_error4, e.getMessageError());
	}

	@Test
	public void filesArriveWholeInSeveralChunks() throws Exception {
		KioskServer kiosk = new KioskServer(Screens.settings(KioskServer.Mode.PRINTER, tmp.newFolder("kiosk")));
		kiosk.start();
		try {
			// the session as SesionTasks opens it: the kiosk's StartSession reply read by HandlerSessionParser2
			String reply;
			try (InputStream in = new URL("http://127.0.0.1:8733" + KioskServer.SERVICE + "StartSession").openStream()) {
				reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			HandlerSessionParser2 parser = new HandlerSessionParser2();
			xr.setContentHandler(parser);
			xr.parse(new InputSource(new StringReader(reply)));
			Sesion sesion = parser.getSession();
			// Points the transfer at the server started above.
			sesion.setGateway("127.0.0.1");

			// With the 1024-byte buffer, 5000 bytes take 5 chunks (4 × 1024 = 4096, then 904) and
			// 3001 bytes take 3 (2048, then 953), the 5 + 3 asserted below; the ampersand in the
			// second name must survive the requests, since the stored copy is found by that name.
			ArrayList<String> paths = new ArrayList<>(Arrays.asList(file("one.jpg", 5000), file("two&three.jpg", 3001)));
			SesionTasks tasks = new SesionTasks();
			tasks.setSession(sesion);
			SenderFiles sender = tasks.initSenderFiles(app, paths, "Images", false);
			// Set after initSenderFiles but before startTransferFiles; the chunk count depends on
			// it.
			tasks.setBufferTransferSize(1024);
			final boolean[] ended = new boolean[1];
			final ErrorSesion[] error = new ErrorSesion[1];
			// Starts at -1 so a progress never reported differs from a reported 0.
			final int[] progress = {-1};
			sender.setOnListenerEndTransfer((s, e) -> { ended[0] = true; error[0] = e; });
			sender.setOnListenerProgress(p -> progress[0] = p);
			tasks.startTransferFiles();

			Screens.waitUntil("transfer ended", 30, () -> ended[0]);
			// The assertion message shows the type and text of any error.
			assertNull(error[0] == null ? null : error[0].getErrorType() + " " + error[0].getMessageError(), error[0]);
			assertEquals(100, progress[0]);

			File folder = kiosk.sessionFolder(sesion.getId());
			for (String p : paths)
				assertArrayEquals(Files.readAllBytes(new File(p).toPath()), Files.readAllBytes(new File(folder, new File(p).getName()).toPath()));
			long chunks = kiosk.requests().stream().filter(r -> r.startsWith("TransferImage")).count();
			assertEquals(5 + 3, chunks);
			assertTrue(kiosk.requests().contains("EndTransfer?sessionId=" + sesion.getId()));
			// The count is per file, not per chunk: two files, eight chunks.
			assertEquals(2, tasks.getSession().getQttFilesSendForFileType("Images"));
			// The order number SesionTasks stores in the session must be the last one the server
			// issued.
			assertEquals(kiosk.lastOrderNumber(), sesion.getOrderNumber());
		} finally {
			kiosk.stop();
		}
	}
}
