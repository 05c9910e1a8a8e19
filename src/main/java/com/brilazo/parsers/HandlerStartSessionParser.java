package com.brilazo.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for the reply to StartTransfer: keeps the text of its OrderNumber element.
 */
public class HandlerStartSessionParser extends DefaultHandler {

	/**
	 * Flag to know if is inside OrderNumber tag.
	 */
	private boolean in_order_number = false;

	/**
	 * Parsed order number, "" when the reply carries none.
	 */
	private StringBuilder orderNumber = new StringBuilder();

	public String getOrderNumber() {
		return orderNumber.toString().trim();
	}

	@Override
	public void startDocument() throws SAXException {
		orderNumber.setLength(0);
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("OrderNumber")) {
			in_order_number = true;
			orderNumber.setLength(0);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("OrderNumber")) {
			in_order_number = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// The text may come in several pieces.
		if (in_order_number) {
			orderNumber.append(ch, start, length);
		}
	}

}
