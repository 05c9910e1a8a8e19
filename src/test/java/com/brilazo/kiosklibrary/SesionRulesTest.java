/*
 * Tests Sesion's per-type rules and its Parcelable form. The static helpers type and sesion build
 * FileType objects and a session holding them, and SenderFilesTest reuses them. The tests cover
 * when a session may end, which types are enabled and what limits an unknown type gets. They also
 * check that writing to a Parcel and reading back through CREATOR keeps the fields, the types and
 * the sent counts.
 */
package com.brilazo.kiosklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sesion's per-type rules: what may be sent, and when the session may end. */
@RunWith(RobolectricTestRunner.class)
public class SesionRulesTest {

	/**
	 * Arguments in order: type id, max files per transfer, min files per session, max file size.
	 */
	static FileType type(String id, long maxPerTransfer, long min, long maxSize) {
		FileType t = new FileType();
		t.setId(id);
		t.setMaxFilesPerTransfer(maxPerTransfer);
		t.setMinFilesPerSession(min);
		t.setMaxFileSize(maxSize);
		return t;
	}

	static Sesion sesion(FileType... types) {
		Sesion s = new Sesion();
		// The types end up keyed by their ids, as getFileTypeHash().get("Images") reads them
		// later.
		s.setFileTypeHash(new HashMap<String, FileType>());
		for (FileType t : types) s.addFileTypeHash(t);
		return s;
	}

	/** The session as another component gets it: written to a parcel and created from it. */
	private static Sesion parcelled(Sesion s) {
		Parcel p = Parcel.obtain();
		s.writeToParcel(p, 0);
		// Rewinds to the start before reading; otherwise createFromParcel would begin at the end
		// of the written data.
		p.setDataPosition(0);
		Sesion r = (Sesion) Sesion.CREATOR.createFromParcel(p);
		p.recycle();
		return r;
	}

	@Test
	public void sessionEndsOnlyWhenEveryMinimumIsMet() {
		// A session with no types has no minimum to meet, so it may end.
		assertTrue(new Sesion().canEndSesion());

		Sesion s = sesion(type("Images", 10, 2, 1000), type("Videos", 3, 0, 5000));
		assertFalse(s.canEndSesion());
		assertFalse(s.checkMinFilesSendedByType("Images"));
		assertTrue(s.checkMinFilesSendedByType("Videos"));
		// A type the session lacks fails the minimum check, though canEndSesion does not look at
		// it.
		assertFalse(s.checkMinFilesSendedByType("Tars"));

		s.incrementFilesSend("Images");
		// One of two required images, plus a count for an unknown type, still leaves the session
		// unable to end.
		s.incrementFilesSend("Tars");
		assertFalse(s.canEndSesion());
		s.incrementFilesSend("Images");
		assertEquals(2, s.getQttFilesSendForFileType("Images"));
		assertTrue(s.checkMinFilesSendedByType("Images"));
		// Images now has 2 of its 2 and Videos needs 0, so every minimum is met.
		assertTrue(s.canEndSesion());
	}

	@Test
	public void onlyTheSessionsTypesAreEnabledAndUnknownTypesHaveNoRoom() {
		assertFalse(new Sesion().checkTypeFileEnabled("Images"));

		Sesion s = sesion(type("Images", 10, 2, 1000));
		assertTrue(s.checkTypeFileEnabled("Images"));
		assertFalse(s.checkTypeFileEnabled("Videos"));
		assertEquals(10, s.getQttMaxFilesForTransferByType("Images"));
		assertEquals(1000, s.getMaxFileSizeByType("Images"));
		// A type not in the session gets 0 for both limits rather than an error.
		assertEquals(0, s.getQttMaxFilesForTransferByType("Videos"));
		assertEquals(0, s.getMaxFileSizeByType("Videos"));
	}

	@Test
	public void parcelRoundTripKeepsTheFieldsAndTheTypes() {
		Sesion s = sesion(type("Images", 12, 1, 3000000), type("Tars", 1, 0, 40000000));
		s.setId("00421234");
		s.setConfirmed(true);
		s.setStatus("sessioninitiated");
		s.setGateway("127.0.0.1");
		s.setOrderNumber("1001");
		s.setSystemId("SP-77");
		s.setTypeOfMachine("SmartPrinter");
		s.setSystemStatus(1);
		s.addPrint(2);
		s.addPrint(5);
		// One image counted before the round trip; the sent count is checked after it.
		s.incrementFilesSend("Images");

		Sesion r = parcelled(s);

		assertEquals("00421234", r.getId());
		assertTrue(r.needConfirmed());
		assertEquals("sessioninitiated", r.getStatus());
		assertEquals("127.0.0.1", r.getGateway());
		assertEquals("1001", r.getOrderNumber());
		assertEquals("SP-77", r.getSystemId());
		assertEquals("SmartPrinter", r.getTypeOfMachine());
		assertEquals(1, r.getSystemStatus());
		assertEquals(Arrays.asList(2, 5), r.getListPrintIds());
		assertEquals(2, r.getFileTypeHash().size());
		FileType images = r.getFileTypeHash().get("Images");
		assertEquals(12, images.getMaxFilesPerTransfer());
		assertEquals(1, images.getMinFilesPerSession());
		assertEquals(3000000, images.getMaxFileSize());
		assertEquals(1, images.getQttFilesSend());
		assertEquals(40000000, r.getMaxFileSizeByType("Tars"));
	}

	@Test
	public void aSessionWithoutTypesCrossesAParcelWithItsConfirmationCode() {
		Sesion s = new Sesion();
		s.setId("00425678");
		Sesion r = parcelled(s);
		// The code is the id's last four characters, so "00425678" gives "5678", even with no
		// types to parcel.
		assertEquals("5678", r.getIdConfirmation());
		assertTrue(r.canEndSesion());
	}
}
