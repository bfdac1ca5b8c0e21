/*
 * Copies an XML event stream from the reader to the stream writer, rewriting each element whose id
 * attribute has stored keys in the generation map. Their generated values, or externalized
 * references, become attributes or element text, and when generated text is written the element's
 * own text is dropped. write drives one loop over the events. The fields depth, generatedText,
 * inTech and inCode carry state from one event to the next and are never reset, so each instance
 * serves one pass. Code elements inside a tech:tech element, and CDATA sections of the source, are
 * written as CDATA.
 */
package com.zenriza.xsl.gene.process.internal.configuration;

import com.zenriza.xsl.gene.GenerationMap;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class MdXmlWriter {

	/**
	 * The unqualified "id" attribute supplies the key under which the generation map is asked for
	 * stored parameter keys.
	 */
	private static final QName ATT_ID = new QName("id");
	private static final QName ATT_SUB_PARENT_ID = new QName("http://www.stambia.com/md", "refId", "md");
	private XMLEventReader reader;
	private XMLStreamWriter writer;
	private GenerationMap genMap;
	private Boolean isRoot = null;
	private boolean inTech = false;
	private boolean inCode = false;
	/** Depth of the open elements; a set bit marks a depth whose element got generated text. */
	private int depth = 0;
	private BitSet generatedText = new BitSet();
	/**
	 * Keyed by element id, a dot and an attribute name; a hit means the attribute is written as
	 * prefix + index + suffix instead of its generated code.
	 */
	private HashMap<String, Integer> externalizedAttributesIndexes;
	private String externalizationPrefix;
	private String externalizationSuffix;

	public MdXmlWriter(XMLEventReader reader, XMLStreamWriter writer, GenerationMap genMap, HashMap<String, Integer> externalizedAttributesIndexes, String externalizationPrefix, String externalizationSuffix) {
		this.reader = reader;
		this.writer = writer;
		this.genMap = genMap;
		this.externalizedAttributesIndexes = externalizedAttributesIndexes;
		this.externalizationPrefix = externalizationPrefix;
		this.externalizationSuffix = externalizationSuffix;
	}

	/**
	 * Writes text as CDATA. "]]>" would end the section: the text is split there, "]]" closing one
	 * section and ">" opening the next.
	 */
	static void writeCData(XMLStreamWriter writer, String text) throws XMLStreamException {
		// The lookbehind and lookahead split only between "]]" and ">", so "a]]>b" becomes "a]]"
		// and ">b", written as two adjacent sections; text without "]]>" stays one part, and empty
		// text still yields one empty section.
		for (String part : text.split("(?<=\\]\\])(?=>)")) {
			writer.writeCData(part);
		}
	}

	public void write() throws Exception {
		XMLEvent event;
		while (reader.hasNext()) {
			event = reader.nextEvent();
			// Event types with no case here, such as a DTD or an entity reference, are not written
			// at all.
			switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					// Incremented before anything is written, so generatedText.set(depth) below
					// marks this element's own level.
					depth++;
					if (isRoot == null) {
						// the first start element is the root element
						isRoot = true;
					} else {
						isRoot = false;
					}
					// start element
					StartElement startElement = event.asStartElement();
					// Tech mode is recognised by the prefix as written in the source, not by the
					// namespace URI.
					if (startElement.getName().getPrefix().equals("tech") && startElement.getName().getLocalPart().equals("tech")) {
						inTech = true;
					} else if (inTech && startElement.getName().getLocalPart().equals("code")) {
						inCode = true;
					}
					// With no prefix only the local name is written, so a default namespace
					// reaches the output only through the declarations copied below.
					if (!startElement.getName().getPrefix().isEmpty()) {
						writer.writeStartElement(startElement.getName().getPrefix(), startElement.getName().getLocalPart(), startElement.getName().getNamespaceURI());
					} else {
						writer.writeStartElement(startElement.getName().getLocalPart());
					}
					// write namespaces while the start tag is open: generated text below closes it
					Iterator<Namespace> namespaces = startElement.getNamespaces();
					while (namespaces.hasNext()) {
						Namespace namespace = namespaces.next();
						writer.writeNamespace(namespace.getPrefix(), namespace.getNamespaceURI());
					}
					// create all attributes
					Iterator<Attribute> attributes = startElement.getAttributes();
					Attribute attId = startElement.getAttributeByName(ATT_ID);
					String id = attId == null ? null : attId.getValue();

					Attribute subParentId = startElement.getAttributeByName(ATT_SUB_PARENT_ID);
					String subMdId = subParentId == null ? null : subParentId.getValue();
					if (id != null) {
						// Each key names its target after its last dot: "a.b.label" targets
						// attribute "label", a key ending in a dot targets the element text, and a
						// key with no dot is used whole as the attribute name.
						List<String> storedKeys = genMap.getStoredParameterKeys(id, Collections.EMPTY_LIST);
						if (!storedKeys.isEmpty()) {
							Set<String> generated = new HashSet<String>();
							String nodeText = null;
							for (String key : storedKeys) {
								String attName = key.substring(key.lastIndexOf(".") + 1);
								if (!attName.isEmpty()) {
									// For id "42" and attribute "label", this looks up "42.label".
									Integer index = externalizedAttributesIndexes == null ? null : externalizedAttributesIndexes.get(id + "." + attName);
									try {
										if (index != null) {
											// externalized, write reference
											writer.writeAttribute(attName, externalizationPrefix + index + externalizationSuffix);
										} else {
											// write attribute
											writer.writeAttribute(attName, genMap.getCode(key));
										}
									} catch (Exception ex) {
										// A failure on one attribute is printed and the loop goes
										// on with the next key, so the element is still written.
										ex.printStackTrace();
									}
								} else {
									nodeText = genMap.getCode(key);
								}
								// Recording the name lets the copy loop below skip source
								// attributes that were already generated.
								generated.add(attName);
							}
							// write remaining attribute
							while (attributes.hasNext()) {
								Attribute attribute = attributes.next();
								// add returns false for a local name already written, so generated
								// values win; a second source attribute with the same local name
								// under another prefix is dropped too.
								if (generated.add(attribute.getName().getLocalPart())) {
									try {
										if (attribute.getName().getPrefix().isEmpty()) {
											writer.writeAttribute(attribute.getName().getLocalPart(), attribute.getValue());
										} else {
											writer.writeAttribute(attribute.getName().getPrefix(), attribute.getName().getNamespaceURI(), attribute.getName().getLocalPart(), attribute.getValue());
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							// write nodeText if any; it replaces the element's own text
							if (nodeText != null && !nodeText.isEmpty()) {
								// Writing characters closes the start tag, which is why this comes
								// after every attribute.
								writer.writeCharacters(nodeText);
								// Marks this depth so the text events of this element are skipped;
								// text inside child elements sits at a deeper depth and is still
								// copied.
								generatedText.set(depth);
							}
						} else {
							// An id with no stored keys is copied through unchanged.
							while (attributes.hasNext()) {
								try {
									Attribute attribute = attributes.next();
									if (attribute.getName().getPrefix().isEmpty()) {
										writer.writeAttribute(attribute.getName().getLocalPart(), attribute.getValue());
									} else {
										writer.writeAttribute(attribute.getName().getPrefix(), attribute.getName().getNamespaceURI(), attribute.getName().getLocalPart(), attribute.getValue());
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					} else {
						while (attributes.hasNext()) {
							Attribute attribute = attributes.next();
							try {
								if (attribute.getName().getPrefix().isEmpty()) {
									writer.writeAttribute(attribute.getName().getLocalPart(), attribute.getValue());
								} else {
									writer.writeAttribute(attribute.getName().getPrefix(), attribute.getName().getNamespaceURI(), attribute.getName().getLocalPart(), attribute.getValue());
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					break;
				case XMLEvent.END_ELEMENT:
					writer.writeEndElement();
					// The bit of the closing depth is cleared before the decrement, so a later
					// sibling at the same depth does not inherit the skip.
					generatedText.clear(depth--);
					if (inTech && inCode) {
						inCode = false;
					}
					// the end of tech ends tech mode, so a later code element is plain text again
					if (event.asEndElement().getName().getPrefix().equals("tech") && event.asEndElement().getName().getLocalPart().equals("tech")) {
						inTech = false;
					}
					break;
				case XMLEvent.CHARACTERS:
				case XMLEvent.CDATA:
				case XMLEvent.SPACE:
					// Only text directly inside an element that received generated text is
					// dropped.
					if (generatedText.get(depth)) {
						break;
					}
					// CDATA keeps code text, and a CDATA section of the source, as written instead of
					// escaping markup characters.
					if (inCode || event.asCharacters().isCData()) {
						writeCData(writer, event.asCharacters().getData());
					} else {
						writer.writeCharacters(event.asCharacters().getData());
					}
					break;
				case XMLEvent.COMMENT:
					writer.writeComment(((Comment) event).getText());
					break;
				case XMLEvent.PROCESSING_INSTRUCTION:
					writer.writeProcessingInstruction(((ProcessingInstruction) event).getTarget(), ((ProcessingInstruction) event).getData());
					break;
				case XMLEvent.START_DOCUMENT:
					// start document
					writer.writeStartDocument("UTF-8", "1.0");
					break;
				case XMLEvent.END_DOCUMENT:
					writer.writeEndDocument();
					break;
			}
		}
	}
}
