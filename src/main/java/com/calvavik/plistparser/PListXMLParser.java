package com.calvavik.plistparser;

import com.calvavik.utils.LogService;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Runs a plist text through its handler. A document that cannot be read is logged, and the
 * handler keeps what it had (a PListXMLHandler then has no plist).
 */
public class PListXMLParser {
	private static final String	TAG	= PListXMLParser.class.getSimpleName();

	private DefaultHandler		handler;

	public void setHandler(DefaultHandler handler) {
		this.handler = handler;
	}

	public DefaultHandler getHandler() {
		return handler;
	}

	public void parse(String xml) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception e) {
			LogService.log(TAG, "parse error: " + e);
		}
	}
}
