/*
 * Reads an XML stream with SAX and turns it into a DeliveryChecksumNode tree, pruned and keyed by
 * a ParserConfiguration. The configuration comes from a properties file naming elements to skip
 * entirely, attributes to skip per element, and the attribute order that builds each element's
 * sorting key. During parsing the handler keeps a stack of open kept nodes and a stack of skipped
 * element names, buffering text until the next tag. parse wires the handler into a namespace-aware
 * reader with external entities turned off and returns the root node.
 */
package com.zenriza.xsl.gene.checksum;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Deprecated
public class DeliveryParser {

	class DeliveryContentHandler implements ContentHandler {

		ParserConfiguration conf;
		
		/**
		 * Open kept elements; the top node receives new children and buffered text.
		 */
		Stack<DeliveryChecksumNode> stack = new Stack<DeliveryChecksumNode>();

		/**
		 * Names of elements opened at or below a skipped element; while it is non-empty, no nodes
		 * are created and text is dropped.
		 */
		Stack<String> ignoredStack = new Stack<String>();
		
		DeliveryChecksumNode root;
		
		/**
		 * Text collected since the last tag, or null when none is pending.
		 */
		StringBuffer buf = null;
		
		public DeliveryContentHandler(ParserConfiguration conf) {
			this.conf = conf;
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() throws SAXException {
		}

		public void endDocument() throws SAXException {
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		/**
		 * Buffered text is attached to the node open when the next element starts or the open one
		 * ends. Whitespace-only text is dropped, and the buffer is cleared either way.
		 */
		private void appendText() {
			if(this.buf != null && this.buf.length() > 0 && !this.stack.isEmpty()) {
				String s = buf.toString();
				this.buf = null;
				
				// see if it's just a bunch of whitespace...
				boolean empty = true;
				for(char c : s.toCharArray()) {
					if(!Character.isWhitespace(c)) {
						empty = false;
						break;
					}
				}
				
				// just make sure that it is really not empty...
				if(!empty) {
					this.stack.peek().appendToContent(s);
				}
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			appendText();
			// Elements are matched by qName, attributes by local name. Everything inside an
			// ignored element is ignored too.
			if(this.ignoredStack.isEmpty() && !this.conf.isIgnoredElement(qName)) {
				// The key order is null when the element has no elementKey entry, and the node
				// then keys on all its attribute names in sorted order.
				DeliveryChecksumNode current = new DeliveryChecksumNode(qName,this.conf.getAttributeKeyOrder(qName));
				
				for(int i = 0 ; i < atts.getLength() ; i++) {
					// Attributes are matched by local name, while the skip list is looked up by
					// the element's qName.
					String n = atts.getLocalName(i);
					if(!this.conf.getIgnoredAttribute(qName).contains(n)) {
						current.setAttribute(n, atts.getValue(i));
					}
				}
				
				if(!this.stack.isEmpty()) {
					this.stack.peek().addChildren(current);
				} else {
					// The first kept element becomes the root; if the document element is skipped,
					// root stays null and parse returns null.
					this.root = current;
				}
				this.stack.push(current);
			} else {
				this.ignoredStack.push(qName);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Pending text is flushed before popping so it goes to the element being closed.
			appendText();
			// A non-empty ignored stack means this end tag belongs to a skipped element, so only
			// that stack is popped.
			if(!this.ignoredStack.isEmpty()) {
				this.ignoredStack.pop();
			} else {
				this.stack.pop();
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if(this.ignoredStack.isEmpty()) {
				if(buf == null) {
					this.buf = new StringBuffer();
				}
				this.buf.append(ch,start,length);
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void skippedEntity(String name) throws SAXException {
		}
	}
	
	
	public static class ParserConfiguration {
		
		private Map<String,Set<String>> ignoredAttributesPerElementName = new HashMap<String,Set<String>>();
		private Map<String,List<String>> elementOrderKey = new HashMap<String,List<String>>();
		private Set<String> ignoredElements = new HashSet<String>();
		
		public ParserConfiguration() throws Exception {
			// Loads the default configuration from a properties resource in this class's package.
			this(new BufferedInputStream(DeliveryParser.class.getResourceAsStream("deliveries-checksum-configuration.properties")));
		}
		
		public ParserConfiguration(InputStream is) throws Exception {
			Properties p = new Properties();
			try {
				p.load(is);
			} finally {
				// The stream is closed even when loading fails.
				is.close();
			}
			
			// Recognized keys are "ignoredElements", "elementKey.<name>" and
			// "ignoredAttributes.<name>", each with a comma-separated value; other keys are
			// skipped. For example, elementKey.item=id,type maps item to [id, type]. Only the part
			// after the first dot is used as the name, a prefixed key without a dot throws
			// ArrayIndexOutOfBoundsException, and values are split without trimming spaces.
			for(Object o : p.keySet()) {
				if("ignoredElements".equals(o)) {
					this.ignoredElements.addAll(Arrays.asList(p.getProperty((String) o).split(",")));
					continue;
				} else {
					String[] k = ((String) o).split("\\.");
					if("elementKey".equals(k[0])) {
						List<String> l = this.elementOrderKey.get(k[1]);
						if(l == null) {
							this.elementOrderKey.put(k[1], l = new ArrayList<String>());
						}
						l.addAll(Arrays.asList(p.getProperty((String) o).split(",")));
						continue;
					} else if("ignoredAttributes".equals(k[0])) {
						Set<String> l = this.ignoredAttributesPerElementName.get(k[1]);
						if(l == null) {
							this.ignoredAttributesPerElementName.put(k[1], l = new HashSet<String>());
						}
						l.addAll(Arrays.asList(p.getProperty((String) o).split(",")));
						continue;
					} else {
						continue;
					}
				}
			}

		}

		boolean isIgnoredElement(String elementName) {
			return this.ignoredElements.contains(elementName);
		}

		public List<String> getAttributeKeyOrder(String elementName) {
			return this.elementOrderKey.get(elementName);
		}


		public Set<String> getIgnoredAttribute(String elementName) {
			Set<String> l = this.ignoredAttributesPerElementName.get(elementName);
			if(l == null) {
				// An empty set lets callers call contains without a null check.
				return Collections.emptySet();
			} else {
				return l;
			}
		}
	}

	public DeliveryChecksumNode parse(InputStream is, ParserConfiguration conf) throws Exception {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	    // External general and parameter entities are turned off, so the parser does not fetch
	    // outside content.
	    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();
		
		DeliveryContentHandler handler = new DeliveryContentHandler(conf);
		saxReader.setContentHandler(handler);
		
		// Bytes are decoded with the platform default charset, because the parser is handed a
		// Reader and not the raw stream.
		Reader reader = new BufferedReader(new InputStreamReader(is));
		InputSource source = new InputSource(reader);
		
		saxReader.parse(source);
		
		// Closing the reader also closes the caller's stream.
		reader.close();
		
		return handler.root;
	}
	
}
