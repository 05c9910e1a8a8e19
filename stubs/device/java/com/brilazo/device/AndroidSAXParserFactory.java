// Stand-in for Android's default SAX parser factory: the JDK's parser, but processing namespaces as Android's
// does, so handlers get localName. Named in META-INF/services/javax.xml.parsers.SAXParserFactory.
package com.brilazo.device;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		jdk.setNamespaceAware(isNamespaceAware());
		// Validation is passed on to the JDK's parser, whereas Android's own factory throws
		// ParserConfigurationException when asked for a validating parser.
		jdk.setValidating(isValidating());
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
