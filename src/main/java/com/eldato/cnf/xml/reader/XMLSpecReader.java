/*
 * Parses an XML source with SAX and builds a tree of spec objects through SpecFactory. Each start
 * tag saves the parent's entry vector on entityStack and begins a fresh one. Text and finished
 * child entities collect in the current vector, and at the end tag that vector is turned into an
 * entity and added to the parent. A parallel stateStack marks Design and everything under it
 * inactive, so those elements produce no entity. After parsing, currentEntries holds the
 * document-level entries.
 */
package com.eldato.cnf.xml.reader;

import com.eldato.cnf.spec.NativeFormsException;
import com.eldato.cnf.spec.SpecFactory;
import com.eldato.cnf.util.Assoc;
import com.eldato.cnf.util.AssocList;
import com.eldato.cnf.util.Cons;
import com.eldato.cnf.util.Option;
import com.eldato.cnf.util.StreamTools;
import com.eldato.cnf.util.Vector;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSpecReader extends DefaultHandler {

	private Cons<Vector<Assoc<String, Object>>> entityStack;
	private Cons<String> stateStack;
	private Vector<Assoc<String, Object>> currentEntries;

	protected Vector<Assoc<String, Object>> getCurrentEntries() {
		return currentEntries;
	}

	/**
	 * Does nothing here; the handler methods pass their step names to it.
	 */
	public void trace(String string) {
	}

	public Vector<Assoc<String, Object>> read(String aSource) throws IOException, ParserConfigurationException,
	SAXException {

		return read(aSource, null);
	}

	public Vector<Assoc<String, Object>> read(String aSource, XMLParseProgressListener listener)
			throws IOException, ParserConfigurationException, SAXException {

		// The progress wrapper is closed in finally, which records this source's read count for
		// the next parse and notifies the listener even when parsing fails.
		InputStream is = StreamTools.open(aSource);
		FilterInputStream inToParse = new ProgressFilterInputStream(is, listener, aSource);
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// localName is only filled in by a namespace aware parser
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(inToParse, this);
		}finally{
			inToParse.close();
		}

		return currentEntries;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external entities and DTDs are never loaded
		return new InputSource(new StringReader(""));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String chars = new String(ch, start, length);
		// Text may arrive in several calls and from between child tags, so each chunk is appended
		// to the text already stored under (STRING_LITERAL) for this element.
		Option maybeEntry = AssocList.get("(STRING_LITERAL)", currentEntries);
		if (maybeEntry.isSome()) {
			currentEntries = AssocList.put("(STRING_LITERAL)", ((String) maybeEntry.value()) + chars,
					currentEntries);
		} else {
			currentEntries = AssocList.put("(STRING_LITERAL)", chars, currentEntries);
		}
	}

	@Override
	public void endDocument() {

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		trace("endElement: " + localName);
		Object entity = null;
		// The state is read before the stacks are popped. Inactive elements still pop both stacks,
		// so the parent's entries are restored.
		if (stateStack.head().equals("ACTIVE")) {
			entity = makeEntity(localName, currentEntries);
		}
		currentEntries = entityStack.head();
		entityStack = entityStack.tail();
		stateStack = stateStack.tail();
		if (entity != null) {
			// A repeated name takes the parent's current entry count as a suffix. If the parent
			// already holds Field and two other entries, the second Field is stored as Field-3.
			Option maybeEntry = AssocList.get(localName, currentEntries);
			if (maybeEntry.isSome()) {
				currentEntries = AssocList.put(localName + "-" + currentEntries.size(), entity,
						currentEntries);
			} else {
				currentEntries = AssocList.put(localName, entity, currentEntries);
			}
		}
	}

	@Override
	public void startDocument() {
		trace("startDocument");
		// The stacks are reset here, so each parse begins with empty state.
		currentEntries = new Vector<Assoc<String, Object>>();
		entityStack = Cons.nil();
		stateStack = Cons.nil();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		trace("startElement: " + localName);
		entityStack = entityStack.prepended(currentEntries);
		currentEntries = new Vector<Assoc<String, Object>>();
		// elements inside a Design element are not turned into entities
		if (localName.equals("Design")) {
			stateStack = stateStack.prepended("INACTIVE");
		} else if (stateStack.isNotEmpty() && stateStack.head().equals("INACTIVE")) {
			stateStack = stateStack.prepended("INACTIVE");
		} else {
			stateStack = stateStack.prepended("ACTIVE");
		}
	}

	private Object makeEntity(String localName, Vector<Assoc<String, Object>> entries) {
		try {
			return SpecFactory.make(localName, entries);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in SpecFactory is printed and rethrown unchecked with the element name,
			// which stops the SAX parse.
			throw new NativeFormsException("Cannot parse Entity at name: " + localName, e);
		}
	}
}
