/*
 * Parses property-list XML text into nested Java objects. objectFromXml builds a DOM document and
 * passes the single value element inside plist (or the root itself when the root is not plist) to
 * parseElement, which recurses through arrays and dicts. nextElement skips the whitespace text
 * between elements. Any parser or value error comes out as XmlParseException.
 */
package com.brilazo.plist;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

// XML property list reader on the JDK's DOM parser: array -> ArrayList, dict -> HashMap,
// string -> String, integer -> Integer (Long when larger), real -> Double, true/false -> Boolean, data -> byte[], date -> Date.
public class Plist {

	public static Object objectFromXml(String xml) throws XmlParseException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			try {
				// The DOCTYPE names a DTD on the web: it is never fetched.
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Every external entity resolves to empty text, so parsing reads no network resource
			// or file.
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new XmlParseException("Not a readable plist: " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		if (root == null) throw new XmlParseException("Empty plist");
		// A bare root such as a dict is accepted. A plist element with no element child yields
		// null.
		if (!root.getTagName().equals("plist")) return parseElement(root);
		Element first = nextElement(root.getFirstChild());
		return first == null ? null : parseElement(first);
	}

	/**
	 * Returns node itself when it is an element, otherwise the next element sibling, or null at
	 * the end.
	 */
	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Object parseElement(Element element) throws XmlParseException {
		String tag = element.getTagName();
		try {
			if (tag.equals("array")) {
				ArrayList<Object> list = new ArrayList<Object>();
				for (Element e = nextElement(element.getFirstChild()); e != null; e = nextElement(e.getNextSibling())) {
					list.add(parseElement(e));
				}
				return list;
			} else if (tag.equals("dict")) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (Element e = nextElement(element.getFirstChild()); e != null; e = nextElement(e.getNextSibling())) {
					if (!e.getTagName().equals("key")) throw new XmlParseException("Expected key in dict, found " + e.getTagName());
					Element value = nextElement(e.getNextSibling());
					if (value == null) throw new XmlParseException("Key without value: " + e.getTextContent());
					// A repeated key keeps its last value, because HashMap.put overwrites the
					// earlier one.
					map.put(e.getTextContent(), parseElement(value));
					// Moves the cursor onto the value, so the loop's step lands on the next key.
					e = value;
				}
				return map;
			} else if (tag.equals("string") || tag.equals("key")) {
				// A key that appears outside a dict, such as inside an array, reads as a plain
				// string.
				return element.getTextContent();
			} else if (tag.equals("integer")) {
				long value = Long.parseLong(element.getTextContent().trim());
				// "42" gives Integer 42, while "3000000000" exceeds Integer.MAX_VALUE and gives a
				// Long.
				if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) return Integer.valueOf((int) value);
				return Long.valueOf(value);
			} else if (tag.equals("real")) {
				return Double.valueOf(element.getTextContent().trim());
			} else if (tag.equals("true")) {
				return Boolean.TRUE;
			} else if (tag.equals("false")) {
				return Boolean.FALSE;
			} else if (tag.equals("data")) {
				// The MIME decoder ignores the line breaks that plist data blocks usually carry.
				return Base64.getMimeDecoder().decode(element.getTextContent().trim());
			} else if (tag.equals("date")) {
				// Only UTC dates ending in Z are accepted; any other form fails with a "Bad date
				// value" message.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse(element.getTextContent().trim());
			}
		} catch (XmlParseException e) {
			// Rethrown unchanged, so an error deep in a nested dict keeps its own message instead
			// of being wrapped again at each level.
			throw e;
		} catch (Exception e) {
			throw new XmlParseException("Bad " + tag + " value: " + e.getMessage(), e);
		}
		throw new XmlParseException("Unknown plist element: " + tag);
	}
}
