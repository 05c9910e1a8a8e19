/*
 * Feeds XML replies to the app's SAX handlers. Most tests start a KioskServer in a chosen mode
 * with chosen limits, fetch its StartSession reply, and check what HandlerSessionParser or
 * HandlerSessionParser2 reads from it. The rest parse fixed strings with HandlerStartSessionParser
 * and HandlerOrderStatusParser. The kiosk field holds the running server so stopKiosk can stop it
 * after each test. The static parse helper sets a handler on a fresh XMLReader and returns that
 * same handler for reading.
 */
package com.brilazo.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilazo.kioskstub.KioskServer;
import com.brilazo.kiosklibrary.FileType;
import com.brilazo.kiosklibrary.Sesion;
import com.brilazo.pack.Session;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The replies the kiosk and the printer send, read by the app's SAX handlers as the app sets them up. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsersTest {

	private KioskServer kiosk;

	@After
	public void stopKiosk() {
		// Still null in tests that parse only fixed strings.
		if (kiosk != null) kiosk.stop();
	}

	/** The stand-in's own StartSession reply. */
	private String startSession(KioskServer.Settings s) throws Exception {
		s.orderPort = 0;
		kiosk = new KioskServer(s);
		kiosk.start();
		// Each test calls this at most once, so the field holds the one server that stopKiosk must
		// stop.
		try (InputStream in = new URL("http://127.0.0.1:8733" + KioskServer.SERVICE + "StartSession").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the handler it was given, so a caller can chain getSession or getResult onto the
	 * call.
	 */
	static <H extends DefaultHandler> H parse(String xml, H handler) throws Exception {
		XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	@Test
	public void olderKioskReplyGivesTheLimitsOfImagesAndVideos() throws Exception {
		KioskServer.Settings s = new KioskServer.Settings();
		s.maxImages = 30; s.minImages = 2; s.maxImageSize = 5000000;
		s.maxVideos = 3; s.minVideos = 1; s.maxVideoSize = 90000000;
		HandlerSessionParser h = parse(startSession(s), new HandlerSessionParser());
		Session k = h.getSession();

		assertEquals(kiosk.currentSessionId(), k.getId());
		assertEquals("sessioninitiated", k.getStatus());
		assertFalse(k.needConfirmed());
		assertEquals("Kiosk", k.getTypeOfMachine());
		// In the older kiosk mode neither the parser nor the session reports the last version.
		assertFalse(h.isLastVersion());
		assertFalse(k.isLastVersion());
		assertTrue(k.isImageEnabled());
		assertTrue(k.isVideosEnabled());
		assertEquals(30, k.getMaxImages());
		assertEquals(2, k.getMinImages());
		assertEquals(5000000, k.getMaxSizeImages());
		assertEquals(3, k.getMaxVideos());
		assertEquals(1, k.getMinVideos());
		assertEquals(90000000, k.getMaxSizeVideos());
	}

	@Test
	public void newerKioskReplyIsTheLastVersionAndEnablesImagesOnceApplied() throws Exception {
		KioskServer.Settings s = new KioskServer.Settings();
		s.mode = KioskServer.Mode.KIOSK_NEW;
		s.minImages = 4;
		HandlerSessionParser h = parse(startSession(s), new HandlerSessionParser());
		Session k = h.getSession();

		assertEquals(kiosk.currentSessionId(), k.getId());
		// In KIOSK_NEW mode the minimum of 4 images is read back through getNumImg.
		assertEquals(4, k.getNumImg());
		assertTrue(h.isLastVersion());
		// Images stay disabled until setLastVersion is applied below.
		assertFalse(k.isImageEnabled());
		assertFalse(k.isVideosEnabled());

		// as MainActivity does after the parse; the videos owed count as sent
		k.setMinVideos(2);
		// Minimum videos is set first, then the version flag; after that images are enabled and
		// the 2 videos owed count as sent.
		k.setLastVersion(h.isLastVersion());
		assertTrue(k.isImageEnabled());
		assertEquals(2, k.getVideosEnviats());
	}

	@Test
	public void printerReplyGivesSizesStatusAndFileTypes() throws Exception {
		KioskServer.Settings s = new KioskServer.Settings();
		s.mode = KioskServer.Mode.PRINTER;
		s.mustConfirm = true;
		s.printSizes = Arrays.asList(2, 5);
		s.systemStatus = 1;
		s.systemId = "SP-77";
		s.maxImages = 12; s.minImages = 1; s.maxImageSize = 3000000;
		s.maxTarSize = 40000000;
		Sesion k = parse(startSession(s), new HandlerSessionParser2()).getSession();

		// In printer mode the id is checked against the pending session id, not the current one as
		// in the kiosk modes.
		String id = kiosk.pendingSessionId();
		assertEquals(id, k.getId());
		// The confirmation code is the id's last four characters.
		assertEquals(id.substring(id.length() - 4), k.getIdConfirmation());
		assertTrue(k.needConfirmed());
		assertEquals("sessioninitiated", k.getStatus());
		assertEquals("SmartPrinter", k.getTypeOfMachine());
		assertEquals(Arrays.asList(2, 5), k.getListPrintIds());
		assertEquals(1, k.getSystemStatus());
		assertEquals("SP-77", k.getSystemId());

		HashMap<String, FileType> types = k.getFileTypeHash();
		assertEquals(2, types.size());
		// For Tars only the size is set, so its limits of 1 per transfer and 0 per session come
		// from the server's reply as built, not from these settings.
		FileType images = types.get("Images"), tars = types.get("Tars");
		assertEquals(12, images.getMaxFilesPerTransfer());
		assertEquals(1, images.getMinFilesPerSession());
		assertEquals(3000000, images.getMaxFileSize());
		assertEquals(1, tars.getMaxFilesPerTransfer());
		assertEquals(0, tars.getMinFilesPerSession());
		assertEquals(40000000, tars.getMaxFileSize());
	}

	@Test
	public void startTransferReplyGivesTheOrderNumberWhenThereIsOne() throws Exception {
		String printer = "<StartTransfer><Status>transferstarted</Status><OrderNumber> 1001 </OrderNumber></StartTransfer>";
		// The spaces around 1001 are trimmed away.
		assertEquals("1001", parse(printer, new HandlerStartSessionParser()).getOrderNumber());
		String kiosk = "<StartTransfer><Status>transferstarted</Status></StartTransfer>";
		// A reply without OrderNumber gives an empty string, not null.
		assertEquals("", parse(kiosk, new HandlerStartSessionParser()).getOrderNumber());
	}

	@Test
	public void orderStatusIsTheNameInsideOrderStatusOnly() throws Exception {
		String reply = "<Order><Name>Photo order</Name><OrderNumber>1001</OrderNumber><OrderStatus><Name>Printing</Name></OrderStatus>"
				+ "<Product><Name>10x15</Name></Product><Copies>2</Copies><PrintedCopies>0</PrintedCopies></Order>";
		// Of three Name elements only the one inside OrderStatus counts; the order's and the
		// product's names are skipped.
		assertEquals("Printing", parse(reply, new HandlerOrderStatusParser()).getResult());
		String noStatus = "<Order><OrderNumber>1001</OrderNumber><Name>Printed</Name></Order>";
		// A Name outside OrderStatus is not taken even with no OrderStatus present, leaving an
		// empty result.
		assertEquals("", parse(noStatus, new HandlerOrderStatusParser()).getResult());
	}
}
