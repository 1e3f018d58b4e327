package com.calvavik.plistparser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.Stack;

/**
 * Builds a PList from the SAX events of a plist document. <dict> and <array> nest; <string>,
 * <integer> and <date> become MyString, Integer and Date; each value goes under the last <key>
 * of its dict, or at the end of its array. The plist is published only when </plist> is reached,
 * so getPlist returns null until a whole document has been read.
 */
public class PListXMLHandler extends DefaultHandler {
	private PList					plist;

	private PList					building;

	// The open dicts and arrays, innermost on top.
	private Stack<PListObject>	containers;

	private String					key;

	private StringBuilder			text;

	public PList getPlist() {
		return plist;
	}

	/**
	 * The plist DOCTYPE names Apple's DTD on the web; it is not needed, so nothing is fetched.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() {
		plist = null;
		building = null;
		containers = new Stack<PListObject>();
		key = null;
		text = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Only the text inside the element that ends next is kept.
		text = new StringBuilder();

		if (qName.equals("plist")) {
			building = new PList();
		} else if (qName.equals("dict")) {
			Dict dict = new Dict();
			attach(dict);
			containers.push(dict);
		} else if (qName.equals("array")) {
			Array array = new Array();
			attach(array);
			containers.push(array);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("key")) {
			key = text.toString();
		} else if (qName.equals("string")) {
			MyString string = new MyString();
			string.setValue(text.toString());
			attach(string);
		} else if (qName.equals("integer")) {
			Integer integer = new Integer();
			integer.setValue(text.toString());
			attach(integer);
		} else if (qName.equals("date")) {
			Date date = new Date();
			date.setValue(text.toString());
			attach(date);
		} else if (qName.equals("dict") || qName.equals("array")) {
			containers.pop();
		} else if (qName.equals("plist")) {
			plist = building;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	/**
	 * The first value becomes the root element; later ones go into the innermost open container.
	 */
	private void attach(PListObject value) {
		if (containers.isEmpty()) {
			building.setRootElement(value);
		} else if (containers.peek() instanceof Dict) {
			((Dict) containers.peek()).putConfig(key, value);
		} else {
			((Array) containers.peek()).add(value);
		}
	}
}
