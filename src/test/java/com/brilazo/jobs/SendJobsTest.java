/*
 * Tests sending photos and videos to a KioskServer from the gallery, the FinishEnviament screen
 * shown afterwards, and the checks Imprime_Enviar makes before it sends anything. Before each test
 * the media folder gets Camera/a.jpg, Camera/b.jpg and a 150000-byte Clips/v.mp4, and
 * MediaStoreStub.install is called on it. send follows gallery, Imprime_Enviar and FinishEnviament
 * in that order; sending builds Imprime_Enviar's intent directly, so its checks can be driven
 * without the gallery. Received files are compared byte for byte with their sources in the
 * session's folder at the server.
 */
package com.brilazo.jobs;

import static com.brilazo.jobs.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brilazo.device.MediaStoreStub;
import com.brilazo.device.Phone;
import com.brilazo.kioskstub.KioskServer;
import com.brilazo.mitsubishi.FinishEnviament;
import com.brilazo.mitsubishi.Galeria_View;
import com.brilazo.mitsubishi.Imprime_Enviar;
import com.brilazo.mitsubishi.ListFolders;
import com.brilazo.mitsubishi.MainActivity;
import com.brilazo.mitsubishi.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sending from the gallery, the after-send screen, and Imprime_Enviar's checks before a transfer. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File media, a, b, video;

	@Before
	public void phone() throws IOException {
		Phone.wifi();
		tutorial(false);
		media = tmp.newFolder("media");
		a = photo(new File(media, "Camera/a.jpg"));
		b = photo(new File(media, "Camera/b.jpg"));
		// bytes seeds its Random with the length, so this file has the same content on every run.
		video = bytes(new File(media, "Clips/v.mp4"), 150000);
		MediaStoreStub.install(media);
	}

	@After
	public void close() {
		end();
	}

	/** Selects these items of the album's gallery and sends them; returns the after-send screen. */
	private static FinishEnviament send(ListFolders folders, String album, int... items) {
		// album waits until the grid shows every item, so the taps below find their views.
		Galeria_View gallery = album(folders, album);
		tap(gallery, items);
		click(gallery, R.id.enviar);
		// Imprime_Enviar does the transfer; next then waits up to 30 s for FinishEnviament.
		next(Imprime_Enviar.class);
		return next(FinishEnviament.class);
	}

	private static void assertArrived(File f, File folder) throws IOException {
		// Compares the source file with the file of the same name in folder; the name is the
		// failure message.
		assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(folder, f.getName()).toPath()));
	}

	@Test
	public void photosAndAVideoArriveWhole() throws IOException {
		KioskServer kiosk = kiosk(settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk")));
		FinishEnviament done = send(folders(), "Camera", 0, 1);
		File received = kiosk.sessionFolder(kiosk.currentSessionId());
		assertArrived(a, received);
		assertArrived(b, received);

		// "Send more" returns to the folder list in the same session, so the video lands in the
		// same received folder.
		click(done, R.id.btnenviarmas);
		send(listed(next(ListFolders.class)), "Clips", 0);
		assertArrived(video, received);
		// Pins the requests the three files produced: two starting with TransferImageStream/ and
		// three plain TransferImage.
		assertEquals(2, kiosk.requests().stream().filter(r -> r.startsWith("TransferImageStream/")).count());
		assertEquals(3, kiosk.requests().stream().filter(r -> r.equals("TransferImage")).count());
	}

	@Test
	public void afterSendingShowsWhatIsOwedThenClosesTheSession() throws IOException {
		KioskServer.Settings s = settings(KioskServer.Mode.KIOSK_NEW, tmp.newFolder("kiosk"));
		// With minImages 2 the session cannot be closed after a single photo.
		s.minImages = 2;
		KioskServer kiosk = kiosk(s);
		FinishEnviament done = send(folders(), "Camera", 0);
		String id = kiosk.currentSessionId();
		// After one photo the extra text is the continue message, a blank line, then the photos
		// label followed by " 1".
		assertEquals(string(R.string.kioskupdate_imagenesenviadascontinue) + "\n\n" + string(R.string.fotosconcat) + " 1",
				((TextView) done.findViewById(R.id.textoextra)).getText().toString());
		// The close button stays hidden until the minimum is reached.
		assertEquals(View.INVISIBLE, done.findViewById(R.id.btncerrar).getVisibility());

		click(done, R.id.btnenviarmas);
		// The second photo reaches minImages, so the close message and button appear.
		done = send(listed(next(ListFolders.class)), "Camera", 1);
		assertEquals(string(R.string.kioskupdate_imagenesenviadasclose), ((TextView) done.findViewById(R.id.textoextra)).getText().toString());
		assertEquals(View.VISIBLE, done.findViewById(R.id.btncerrar).getVisibility());
		click(done, R.id.btncerrar);
		// Closing starts MainActivity and ends the session at the server, which then holds no
		// session.
		assertEquals(MainActivity.class.getName(), started(10).getComponent().getClassName());
		assertTrue(kiosk.requests().contains("EndSession?sessionId=" + id));
		assertEquals(null, kiosk.currentSessionId());
	}

	/** Imprime_Enviar's intent as the gallery makes it, for these files. */
	private static Intent sending(boolean videos, File... files) {
		// Paths and names are parallel lists in the order of files.
		ArrayList<String> paths = new ArrayList<>(), names = new ArrayList<>();
		for (File f : files) {
			paths.add(f.getPath());
			names.add(f.getName());
		}
		return new Intent(RuntimeEnvironment.getApplication(), Imprime_Enviar.class).putStringArrayListExtra("lista", paths)
				.putStringArrayListExtra("noms", names).putExtra("videos", videos).putExtra("isSmartPrinter", false);
	}

	/** Opens Imprime_Enviar as the gallery does, for these files; returns the message it shows, after accepting it. */
	private static String refused(boolean videos, File... files) {
		Imprime_Enviar send = open(Imprime_Enviar.class, sending(videos, files));
		// The message is read first; button() needs the dialog still showing and closes it.
		String shown = message();
		button(AlertDialog.BUTTON_POSITIVE);
		// Each refusal must lead back to MainActivity and finish the send screen.
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(send.isFinishing());
		return shown;
	}

	@Test
	public void sendingChecksTypeCountAndSizeFirst() throws IOException {
		KioskServer.Settings s = settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk"));
		s.videos = false;
		s.maxImages = 2;
		// Videos are refused, at most 2 images, at most 100000 bytes each.
		s.maxImageSize = 100000;
		KioskServer kiosk = kiosk(s);
		// A session is opened first; the refusals below follow this server's settings.
		click(main(), R.id.relempezar);
		assertEquals(ListFolders.class.getName(), started(20).getComponent().getClassName());

		assertEquals(string(R.string.videosdisabled), refused(true, video));
		// Three files exceed maxImages 2; repeating a still counts it twice.
		assertEquals(string(R.string.moreimages), refused(false, a, b, a));
		// 100001 bytes is one over maxImageSize.
		assertEquals(string(R.string.bigimage), refused(false, a, bytes(new File(media, "Camera/big.jpg"), 100001)));
		// No refused send may reach the server's StartTransfer.
		assertFalse(kiosk.requests().stream().anyMatch(r -> r.startsWith("StartTransfer")));
	}

	@Test
	public void anEmptyVideoStillEndsTheSend() throws IOException {
		kiosk(settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk")));
		click(main(), R.id.relempezar);
		assertEquals(ListFolders.class.getName(), started(20).getComponent().getClassName());
		// A 0-byte video; the test passes only if FinishEnviament still starts.
		open(Imprime_Enviar.class, sending(true, bytes(new File(media, "Clips/empty.mp4"), 0)));
		next(FinishEnviament.class);
	}

	@Test
	public void leavingTheSendScreenStopsTheUpload() throws IOException {
		KioskServer kiosk = kiosk(settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk")));
		click(main(), R.id.relempezar);
		assertEquals(ListFolders.class.getName(), started(20).getComponent().getClassName());
		// 20,000,000 bytes keep the upload running long enough to leave it midway.
		File clip = bytes(new File(media, "Clips/long.mp4"), 20000000);
		// Built here instead of with open() so the test holds the controller and can destroy the
		// activity itself.
		ActivityController<Imprime_Enviar> send = Robolectric.buildActivity(Imprime_Enviar.class, sending(true, clip)).setup();
		waitUntil("upload under way", 20, () -> kiosk.requests().contains("TransferImage"));
		send.pause().stop().destroy();
		long chunks = kiosk.requests().stream().filter(r -> r.equals("TransferImage")).count();
		// Two chunks past the count at destroy are allowed for requests already under way; more
		// would mean the upload kept going.
		run(2000);
		assertTrue(kiosk.requests().stream().filter(r -> r.equals("TransferImage")).count() <= chunks + 2);
	}
}
