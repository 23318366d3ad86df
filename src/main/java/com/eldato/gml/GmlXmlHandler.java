/*
 * Parses GML XML with SAX into a tree of CascadingGML objects rooted at a TopGML. startElement
 * maps each tag to a class named after it, attaches the new element to the one on top of
 * elementStack and applies its attributes. characters gathers text per element, and endElement
 * feeds that text to alist and plist elements before popping the stack. skippedStack keeps one
 * flag per start tag, so an element that could not be created is not popped at its end tag.
 * parseGML runs the parse and checks that the result holds an element fitting the requested
 * ParseType.
 */
package com.eldato.gml;

import com.eldato.android.AppLog;
import com.eldato.cnf.util.StreamTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GmlXmlHandler extends DefaultHandler {
	
	private static AppLog.TaggedLog log = new AppLog.TaggedLog(GmlXmlHandler.class, false);

	private boolean                    skipElement;
	private ArrayList<Boolean>         skippedStack = new ArrayList<Boolean>();
	private ArrayList<CascadingGML>    topElements;
	/**
	 * Text is accumulated per element, since SAX may deliver one text node across several
	 * characters calls.
	 */
	private HashMap<CascadingGML, String> textByElement = new HashMap<CascadingGML, String>();

	/**
	 * Index of the current element in elementStack; -1 outside the root.
	 */
	private int                        depth;
	
	private ArrayList<CascadingGML>    elementStack;
	private TopGML                     topGml;
	
	private String                     sourceName;
	
	/**
	 * Data starting with "http", in any case, is fetched through StreamTools.open, and its stream
	 * is closed after parsing; any other value is parsed as XML text. For LIST or DETAILS, a
	 * RuntimeException is thrown when no non-ignored list or detail element exists; constants do
	 * not count as a match.
	 */
	public static TopGML parseGML(String data, String sourceName, GmlXmlHandler.ParseType ptype) throws IOException, ParserConfigurationException, SAXException {
		long start = System.currentTimeMillis();
		boolean foundQualifiedNode = true;
		SAXParserFactory  spf  = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // the handler reads localName, which is empty otherwise
	    SAXParser         sp   = spf.newSAXParser(); 
	    XMLReader         xr   = sp.getXMLReader();
	    // keep external entities out of the parsed document
	    try {
	    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException e) {
	    	// parser does not support these features
	    }
		GmlXmlHandler handler = new GmlXmlHandler(sourceName);
		xr.setContentHandler(handler);
	    if (data.toLowerCase().startsWith("http")) {
	    	InputSource source = new InputSource(StreamTools.open(data));
	    	try {
	    		xr.parse(source);
	    	} finally {
	    		if (source.getByteStream() != null) {
	    			source.getByteStream().close();
	    		} else if (source.getCharacterStream() != null) {
	    			source.getCharacterStream().close();
	    		}
	    	}
	    } else {
	    	xr.parse(new InputSource(new StringReader(data)));
	    }
	    // foundQualifiedNode starts true, so a root with the "ignore" qualifier passes the check.
	    if (!handler.getTopGml().hasQualifier("ignore")) {
	    	foundQualifiedNode = false;
		    ArrayList<CascadingGML> qualifiedElements = new ArrayList<CascadingGML>();
		    for (CascadingGML e : handler.getTopGml().getElements()) {    	
		    	if (!e.hasQualifier("ignore")) {
		    		if (e.isConstant()) {
		    			qualifiedElements.add(e);
		    		}
	    			if ((e.isListType() && ptype == GmlXmlHandler.ParseType.LIST) || (e.isDetail() && ptype == GmlXmlHandler.ParseType.DETAILS)) {
	    				qualifiedElements.add(e);
	    				foundQualifiedNode = true;
	    			}
		    	}
		    }
	    	
	    }
	    if (!foundQualifiedNode && ptype != GmlXmlHandler.ParseType.TOP) {
	    	throw new RuntimeException("No suitable GML found as a result of parsing input");
	    }
	    log.log("parseGML", (System.currentTimeMillis() - start) + "ms" + "-GML parse");
	    return handler.getTopGml();
	}
	
	private TopGML getTopGml() {
		return topGml;
	}
	
	public GmlXmlHandler(String sourceName) {
		this.sourceName = sourceName;
	}
	
	@Override
	public void characters(char[] buffer, int start, int len) {
		// Text outside the root element is dropped.
		if(depth > -1) { 
			String data = new String(buffer, start, len);
			CascadingGML element = elementStack.get(depth);
			String existing = this.textByElement.get(element);
			if (existing == null) {
				existing = data;
			} else {
				existing += data;
			}
			this.textByElement.put(element, existing);
			log.log("characters", data);
		}
	}
	
	@Override
	public void endDocument() {
		log.log("endDocument", "");
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		log.log("endElement", localName);
		try {
			// Pops the flag pushed by the matching startElement. A skipped element was never
			// pushed onto elementStack, so the stack is left alone for it.
			skipElement = skippedStack.remove(skippedStack.size() - 1);
			if (!skipElement) {
				CascadingGML element = elementStack.get(depth);
				String data = this.textByElement.get(element);
				// Whitespace-only text, such as indentation between child tags, is ignored.
				if (data != null && !data.trim().isEmpty()) {
					if (element.isAlist()) {
						AlistGML alist = (AlistGML) element;
						alist.importActionNames(data);
					} else if (element.isPlist()) {
						PlistGML plist = (PlistGML) element;
						plist.importPropertyNames(data);
					} else {
						log.log("endElement", "Unhandled GML data: " + data);
					}
				}		
				elementStack.remove(depth);
				depth--;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SAXException(e);
		}
		skipElement = false;
	}


	@Override
	public void startDocument() {
		log.log("startDocument", "");

		this.topElements  = new ArrayList<CascadingGML>();
		this.elementStack = new ArrayList<CascadingGML>();
		this.depth        = -1;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		log.log("startElement", localName);
		CascadingGML element;
		String qualifiers = null;
		for (int i = 0; i < attributes.getLength(); i++) {
			// The last styleNames attribute wins, and its value is passed as qualifiers when the
			// element is added to its parent.
			qualifiers = attributes.getLocalName(i).equals("styleNames") ? attributes.getValue(i) : qualifiers;
			log.log("startElement", attributes.getLocalName(i) + ":" + attributes.getValue(i));
		}
		// The root gml tag starts a new TopGML. It inherits the global GML's settings, styles and
		// constant elements, and this tag's styleNames serve as qualifiers for those constants.
		if (localName.equals("gml")) {
			topGml = new TopGML(sourceName);
			try {
				if (GlobalGML.getGlobalGml() != null) {
					topGml.importFrom(GlobalGML.getGlobalGml(), false);
					topGml.addStyles(GlobalGML.getGlobalGml().getStyles());
				}
				if (GlobalGML.getGlobalGml() != null) {
					for (CascadingGML e : GlobalGML.getGlobalGml().getElements()) {
						if (e.isConstant()) {
							topGml.addElement(e, qualifiers);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SAXException(e);
			}
			element = topGml;
		} else {
			// For example, the tag "plist" resolves to com.eldato.gml.PlistGML, built through its
			// TopGML constructor.
			String elementClassBase = this.getClass().getPackage().getName() + ".";
			elementClassBase += localName.substring(0,1).toUpperCase() + localName.substring(1);
			String elementClassName = elementClassBase + "GML";
			try {
				Class<?> elementClass = Class.forName(elementClassName);
				element = (CascadingGML) elementClass.getConstructor(TopGML.class).newInstance((Object)topGml);
			} catch (Exception e) {
				// An unknown tag is skipped unless there is no TopGML yet or strictMode is on.
				// Children of a skipped tag then attach to the nearest created ancestor, because
				// depth was not raised.
				element = null;
				skipElement = true;
				e.printStackTrace();
				if (topGml == null || topGml.strictMode) {
					throw new SAXException(e);
				}
			}
		}
		if (element != null) {
			if (depth > -1) {
				try {
					elementStack.get(depth).addElement(element, qualifiers);
				} catch (GMLException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
				// Direct children of the root are also kept in topElements.
				if (depth == 0) {
					topElements.add(element);
				}
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				// On a constant, each attribute other than "qualifiers", including styleNames, is
				// stored as a constant value; other elements import every attribute.
				if (element.isConstant() && !attributes.getLocalName(i).equals("qualifiers")) {
					// store the attribute on the constant
					ConstGML constant = (ConstGML) element;
					constant.addConstant(attributes.getLocalName(i), attributes.getValue(i));
				} else {
					try {
						element.importAttribute(attributes.getLocalName(i), attributes.getValue(i));
					} catch (GMLException e) {
						throw new SAXException(e);
					}
				}
			}

			elementStack.add(element);
			depth++;
		}
		// One flag per start tag, true when the element was skipped.
		skippedStack.add(element == null);
	}
	
	/**
	 * TOP applies no content check in parseGML.
	 */
	public static enum ParseType {TOP, DETAILS, LIST}

}
