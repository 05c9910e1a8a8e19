package com.brilazo.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler to parse order status.
 */
public class HandlerOrderStatusParser extends DefaultHandler {
	
	/**
	 * Flag to know if is inside Order status tag.
	 */
	private boolean in_order_status = false;
	
	/**
	 * Flag to know if is inside name tag.
	 */
	private boolean in_name = false;

    /**
     * Parsed status
     */
    String result = "";

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

    /**
     * Stays "" when no Name inside OrderStatus carried text.
     */
    public String getResult() {
        return result;
    }
	
	/**
	 * Name only raises in_name while an OrderStatus element is open, so a Name anywhere else never
	 * reaches result.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Name only counts when it is inside OrderStatus
		if (localName.equals("OrderStatus")) {
			in_order_status = true;
		} else if (localName.equals("Name")){
            if (in_order_status) {
                in_name = true;
            }
        }
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("OrderStatus")) {
			in_order_status = false;
		} else if (localName.equals("Name")){
            // Closing a Name outside OrderStatus is ignored, matching the rule in startElement.
            if (in_order_status) {
                in_name = false;
            }
        }
	}

	@Override
	public void characters(char ch[], int start, int length) {

		String chars = (new String(ch, start, length));
		chars = chars.trim();

		if (in_name) {
			result = chars;
		}
	}

}
