/*
 * Tests Plist.objectFromXml and PListExtractor. One test parses a plist holding each value kind,
 * behind a DOCTYPE whose DTD location does not exist. It checks that arrays come back as lists,
 * dicts as HashMaps, integers as Integer and true or false as Boolean. Another checks that
 * mismatched tags raise XmlParseException. The last two read the product list bundled with the app
 * and run convertIntegers on good and bad entries.
 */
package com.brilazo.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brilazo.pack.PListExtractor;
import com.brilazo.pack.Producto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The property list reader and the product list the printer screens offer. */
@RunWith(RobolectricTestRunner.class)
public class PlistTest {

	@Test
	public void readsEachValueKindWithoutFetchingTheDoctype() throws Exception {
		// a DTD that cannot be had: the parse fails if it is fetched
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"file:///nonexistent/PropertyList-1.0.dtd\">"
				+ "<plist version=\"1.0\"><array>"
				+ "<dict><key>Name</key><string>10x15 cm</string><key>Media</key><integer>2</integer>"
				+ "<key>On</key><true/><key>Off</key><false/><key>Sizes</key><array><integer>1</integer><string>b</string></array></dict>"
				+ "<string>last</string>"
				+ "</array></plist>";
		// A top-level array comes back as a List, here of a dict and a string.
		List<?> root = (List<?>) Plist.objectFromXml(xml);
		assertEquals(2, root.size());
		HashMap<?, ?> d = (HashMap<?, ?>) root.get(0);
		// Five keys; the nested array under Sizes counts as one value.
		assertEquals(5, d.size());
		assertEquals("10x15 cm", d.get("Name"));
		// The int literal boxes to Integer, so the parsed value must be an Integer, not a Long or
		// a String.
		assertEquals(2, d.get("Media"));
		assertEquals(Boolean.TRUE, d.get("On"));
		assertEquals(Boolean.FALSE, d.get("Off"));
		// A nested array keeps its mixed kinds and their order.
		assertEquals(new ArrayList<Object>(Arrays.asList(1, "b")), d.get("Sizes"));
		assertEquals("last", root.get(1));
	}

	@Test
	public void malformedXmlIsAnXmlParseException() {
		// The string element is closed by an array tag, so the tags do not match.
		assertThrows(XmlParseException.class, () -> Plist.objectFromXml("<plist><array><string>a</array></plist>"));
	}

	@Test
	public void bundledProductListHasTheFourPrintSizes() {
		// Reads the list bundled with the app through the application context.
		List<Producto> p = new PListExtractor().extractProducto(RuntimeEnvironment.getApplication());
		assertEquals(4, p.size());
		String[] ids = {"PRINT-9X13", "PRINT-10X15", "PRINT-13X18", "PRINT-15X20"};
		for (int i = 0; i < 4; i++) {
			assertEquals(ids[i], p.get(i).getProductId());
			// Media numbers 1 to 4 follow the list order.
			assertEquals(i + 1, p.get(i).getMedia());
			assertEquals("Prints", p.get(i).getFamily());
		}
		assertEquals("10x15 cm", p.get(1).getDescription());
		assertEquals("4x6\"", p.get(1).getDesciptionImperial());
	}

	@Test
	public void convertIntegersParsesEachEntry() {
		assertArrayEquals(new int[] {3, 12, -1}, PListExtractor.convertIntegers(Arrays.asList("3", "12", "-1")));
		// One entry that is not a whole number makes the whole call throw.
		assertThrows(NumberFormatException.class, () -> PListExtractor.convertIntegers(Arrays.asList("4x6")));
	}
}
