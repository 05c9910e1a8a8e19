/*
 * Tests printing on a KioskServer in PRINTER mode, from another app's share into ShareActivity and
 * from the gallery into KioskMadre_ShareActivity. Before each test the phone folder gets a noise
 * JPEG over 4096 bytes and a plain photo under it, and the MediaStoreStub returned by install
 * supplies their URIs. printer starts the server with the given print size ids and order port 80
 * and stores it in kiosk, which ordered reads. order picks a size and one photo's copies and
 * sends; ordered then waits for the order number, checks it came from one transfer and returns the
 * order's folder, whose files and orderinfo.xml are checked. The tests show size id 1 offered as
 * "9x13 cm", 2 as "10x15 cm" and 3 as "13x18 cm".
 */
package com.brilazo.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilazo.device.MediaStoreStub;
import com.brilazo.device.Phone;
import com.brilazo.kioskstub.KioskServer;
import com.brilazo.mitsubishi.Galeria_View;
import com.brilazo.mitsubishi.KioskMadre_ShareActivity;
import com.brilazo.mitsubishi.R;
import com.brilazo.mitsubishi.ShareActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Printing on the smart printer, from another app's share and from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KioskServer kiosk;
	private File big, small;
	private MediaStoreStub media;

	@Before
	public void phone() throws Exception {
		Phone.wifi();
		File phone = tmp.newFolder("phone");
		big = noise(new File(phone, "DCIM/Camera/big.jpg"));
		small = Screens.photo(new File(phone, "DCIM/Camera/small.jpg"));
		// Guards the premise the tests rely on: one photo above 4096 bytes, one below.
		assertTrue(big.length() > 4096 && small.length() < 4096);
		media = MediaStoreStub.install(phone);
	}

	@After
	public void end() {
		Screens.end();
	}

	/** A JPEG photo of noise, larger than the 4096 bytes the app encrypts of each photo. */
	private static File noise(File f) throws Exception {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		// Each pixel gets a random colour from a seed of 1, so the file is the same on every run;
		// such noise keeps the JPEG large.
		for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) img.setRGB(x, y, r.nextInt(0xffffff));
		f.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", f);
		return f;
	}

	private KioskServer printer(boolean mustConfirm, Integer... sizes) throws Exception {
		KioskServer.Settings s = Screens.settings(KioskServer.Mode.PRINTER, tmp.newFolder("printer"));
		s.mustConfirm = mustConfirm;
		// Copied into an ArrayList so the settings hold a modifiable list.
		s.printSizes = new ArrayList<>(Arrays.asList(sizes));
		// Screens.settings sets orderPort to 0; the printer tests use 80.
		s.orderPort = 80;
		return kiosk = Screens.kiosk(s);
	}

	private static Intent share(Uri... uris) {
		// Shares the URIs as another app would, with ACTION_SEND_MULTIPLE and EXTRA_STREAM,
		// addressed to ShareActivity directly.
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
		return i.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
	}

	/** The print sizes the share screen's size list offers (metric description of each row). */
	private static List<String> sizes(Activity a) {
		LinearLayout list = a.findViewById(R.id.layoutinflatesizes);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			offered.add(((TextView) list.getChildAt(i).findViewById(R.id.textsize)).getText().toString().split("\n")[0]);
		return offered;
	}

	/** Picks the size from the size dropdown and the copies of one photo from its copies dropdown, then sends. */
	private static void order(Activity a, String size, int photo, int copies) {
		Screens.click(a, R.id.selectproducto);
		LinearLayout list = a.findViewById(R.id.layoutinflatesizes);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = list.getChildAt(i).findViewById(R.id.textsize);
			// Rows match by prefix, so "10x15 cm" selects the row whose text starts with it.
			if (row.getText().toString().startsWith(size)) row.performClick();
		}
		assertTrue(((TextView) a.findViewById(R.id.selectproducto)).getText().toString().startsWith(size));
		LinearLayout photos = a.findViewById(R.id.layoutinflate);
		// Opens the copies dropdown of that photo's row.
		photos.getChildAt(photo).findViewById(R.id.btn_copies).performClick();
		LinearLayout qtt = a.findViewById(R.id.layoutinflatecantidad);
		// Row copies - 1 holds that count: for 2 copies, row 1 is clicked.
		qtt.getChildAt(copies - 1).findViewById(R.id.textsize).performClick();
		assertEquals(String.valueOf(copies), ((TextView) photos.getChildAt(photo).findViewById(R.id.btn_copies)).getText().toString());
		Screens.click(a, R.id.btn_enviar);
	}

	/** Waits for the order number on screen; checks it is the printer's order, from one transfer, and returns the order's folder. */
	private File ordered(Activity a) {
		// The view may not exist yet, hence the null check before reading its text.
		Screens.waitUntil("order number shown", 30, () -> a.findViewById(R.id.resultordernumber) != null
				&& ((TextView) a.findViewById(R.id.resultordernumber)).getText().length() > 0);
		String number = kiosk.lastOrderNumber();
		assertEquals(number, ((TextView) a.findViewById(R.id.resultordernumber)).getText().toString());
		// Exactly one StartTransfer means the whole order went up in a single transfer.
		assertEquals(1, kiosk.requests().stream().filter(r -> r.startsWith("StartTransfer")).count());
		File folder = kiosk.orderFolder(number);
		assertNotNull(folder);
		return folder;
	}

	/**
	 * Base64 text lets file contents be compared inside sets, which byte arrays cannot do by
	 * value.
	 */
	private static String bytes(File f) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void shareToTheSmartPrinter() throws Exception {
		printer(true, 1, 2);
		ShareActivity a = Screens.open(ShareActivity.class, share(media.uriOf(big), media.uriOf(small)));
		Screens.waitUntil("confirmation code", 15, () -> kiosk.pendingSessionId() != null && Screens.dialog() != null);
		String id = kiosk.pendingSessionId();
		assertTrue(Screens.message(), Screens.message().contains(id.substring(4)));
		// Before confirmation four sizes are offered; after it only the printer's two.
		assertEquals(4, sizes(a).size());

		kiosk.confirm();
		Screens.waitUntil("confirmed", 15, () -> Screens.dialog() == null);
		assertEquals(Arrays.asList("9x13 cm", "10x15 cm"), sizes(a));

		// Photo 0 gets 2 copies; photo 1 keeps 1.
		order(a, "10x15 cm", 0, 2);
		File folder = ordered(a);
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(folder, "Image_0.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(folder, "Image_1.jpg").toPath()));
		String info = new String(Files.readAllBytes(new File(folder, "orderinfo.xml").toPath()), "UTF-8");
		assertTrue(info, info.contains("<PrintSizeID>2</PrintSizeID>"));
		// orderinfo.xml names each file with the .okg extension while the folder holds the .jpg
		// files.
		assertTrue(info, info.contains("<Copies>2</Copies><FileName>Image_0.okg</FileName>"));
		assertTrue(info, info.contains("<Copies>1</Copies><FileName>Image_1.okg</FileName>"));
		// The session's folder at the server holds exactly one .tar file.
		assertEquals(1, kiosk.sessionFolder(id).listFiles((d, n) -> n.endsWith(".tar")).length);

		TextView status = a.findViewById(R.id.resulttext);
		// Each 50 ms step also runs the looper's clock 500 ms ahead, so posted status polling runs
		// without its real wait.
		Screens.waitUntil("printed on screen", 30, 500, () -> KioskServer.PRINTED.equals(status.getText().toString()));
	}

	@Test
	public void aProviderStreamArrivesWholeAndAnOrderWithoutStatusReadsPrinted() throws Exception {
		KioskServer.Settings s = Screens.settings(KioskServer.Mode.PRINTER, tmp.newFolder("printer"));
		s.printSizes = new ArrayList<>(Arrays.asList(1, 2));
		kiosk = Screens.kiosk(s);
		// orderPort stays 0 here, so this server on port 80 answers every request with an order
		// number and no status.
		Screens.answer(80, "<Order><OrderNumber>1001</OrderNumber></Order>");
		// another app's provider streams the photo and, as a pipe does, reports nothing available
		Uri photo = Uri.parse("content://com.example.gallery/photos/big");
		byte[] whole = Files.readAllBytes(big.toPath());
		// The supplier builds a new stream each time the URI is opened.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo,
				() -> new FilterInputStream(new ByteArrayInputStream(whole)) {
					@Override
					public int available() {
						return 0;
					}
				});
		ShareActivity a = Screens.open(ShareActivity.class, share(photo));
		// Waits until two sizes are offered and no dialog shows.
		Screens.waitUntil("sizes filtered", 15, () -> sizes(a).size() == 2 && Screens.dialog() == null);
		order(a, "9x13 cm", 0, 1);
		assertArrayEquals(whole, Files.readAllBytes(new File(ordered(a), "Image_0.jpg").toPath()));
		TextView status = a.findViewById(R.id.resulttext);
		// With no status in the answer, the screen must still read the printed message.
		Screens.waitUntil("printed on screen", 30, 500, () -> Screens.string(R.string.kiosk_tarexpansion_pantallafinal_printed).equals(status.getText().toString()));
	}

	@Test
	public void aTransferThatKeepsFailingIsRetriedOnceThenShown() throws Exception {
		// maxTarSize is lowered to 100 on the running server's settings, after the session's sizes
		// are set.
		printer(false, 1, 2).settings().maxTarSize = 100;
		ShareActivity a = Screens.open(ShareActivity.class, share(media.uriOf(small)));
		Screens.waitUntil("sizes filtered", 15, () -> sizes(a).size() == 2 && Screens.dialog() == null);
		order(a, "9x13 cm", 0, 1);
		// the retry's new session either meets the failing transfer again or, ahead of the first session's end, a busy printer
		Screens.waitUntil("error shown", 30, () -> a.findViewById(R.id.textpopup) != null);
		// Gives a further attempt 3 s to show up; exactly two StartSession requests mean the first
		// try and one retry.
		Screens.run(3000);
		assertEquals(2, kiosk.requests().stream().filter(r -> r.equals("StartSession")).count());
	}

	@Test
	public void aKioskIsNoSmartPrinter() throws Exception {
		kiosk = Screens.kiosk(Screens.settings(KioskServer.Mode.KIOSK_OLD, tmp.newFolder("kiosk")));
		Activity a = Screens.open(ShareActivity.class, share(media.uriOf(big)));
		Screens.waitUntil("message", 15, () -> a.findViewById(R.id.textpopup) != null);
		assertEquals(Screens.string(R.string.kiosk_tarexpansion_nosmartprinterdetected), ((TextView) a.findViewById(R.id.textpopup)).getText().toString());
		// The app ends the session once the server turns out not to be a printer.
		Screens.waitUntil("session ended", 10, () -> kiosk.currentSessionId() == null);
		Screens.click(a, R.id.btn_iraajustes);
		assertTrue(a.isFinishing());
	}

	@Test
	public void printFromTheGallery() throws Exception {
		printer(false, 2, 3);
		// This test does not set the tutorial preference otherwise, and folders() builds
		// MainActivity.
		Screens.tutorial(false);
		Galeria_View gallery = Screens.album(Screens.folders(), "Camera");
		// In a printer session the gallery's send button carries the prints label.
		assertEquals(Screens.string(R.string.btnenviarkioskprints), ((TextView) gallery.findViewById(R.id.enviar)).getText().toString());
		Screens.tap(gallery, 0, 1);
		Screens.click(gallery, R.id.enviar);

		KioskMadre_ShareActivity print = Screens.next(KioskMadre_ShareActivity.class);
		assertEquals(Arrays.asList("10x15 cm", "13x18 cm"), sizes(print));
		// Photo 1 gets 3 copies of the 13x18 cm size, id 3.
		order(print, "13x18 cm", 1, 3);
		File folder = ordered(print);
		// Sets compare contents without relying on which Image_N holds which photo.
		Set<String> restored = new HashSet<>(), photos = new HashSet<>(Arrays.asList(bytes(big), bytes(small)));
		for (String n : new String[] { "Image_0.jpg", "Image_1.jpg" }) restored.add(bytes(new File(folder, n)));
		assertEquals(photos, restored);
		String info = new String(Files.readAllBytes(new File(folder, "orderinfo.xml").toPath()), "UTF-8");
		assertTrue(info, info.contains("<PrintSizeID>3</PrintSizeID>"));
		assertTrue(info, info.contains("<Copies>3</Copies><FileName>Image_1.okg</FileName>"));
		// The session is ended at the server after the order.
		Screens.waitUntil("session ended", 10, () -> kiosk.currentSessionId() == null);
	}
}
