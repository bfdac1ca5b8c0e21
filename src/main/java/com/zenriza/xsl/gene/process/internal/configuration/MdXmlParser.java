package com.zenriza.xsl.gene.process.internal.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Copies a .md file from reader to writer with its configuration applied, and collects the values
 * that the compilation must evaluate.
 * <ul>
 * <li>With a configuration name conf, an attribute "name.conf" gives the value of attribute "name"
 * and is not written itself.</li>
 * <li>A property "id/name=value" sets attribute "name" of the element whose id is "id".</li>
 * <li>An attribute listed as externalized ("id.name") is written as prefix + number + suffix; an
 * inherited attribute of a node takes the reference of its nearest ancestor's externalized
 * attribute of the same name.</li>
 * </ul>
 * Nothing outside the root element is written, and no CDATA section.
 */
public class MdXmlParser {

	/**
	 * A value to evaluate: an attribute, or the text of an element.
	 */
	public static class Info {
		private String nodeId;
		private String nodePath;
		private String xmlEntityType;
		private String attributeName;

		Info(String nodeId, String nodePath, String xmlEntityType, String attributeName) {
			this.nodeId = nodeId;
			this.nodePath = nodePath;
			this.xmlEntityType = xmlEntityType;
			this.attributeName = attributeName;
		}

		/**
		 * @return the id of the element of an attribute or a text. Null when it has none, or for
		 *         a text run of an element with several text runs to evaluate.
		 */
		public String getNodeId() {
			return nodeId;
		}

		/**
		 * @return the XPath of the element in the written document, e.g. "/*[1]/*[3]"
		 */
		public String getNodePath() {
			return nodePath;
		}

		/**
		 * @return "attribute" or "text"
		 */
		public String getXMLEntityType() {
			return xmlEntityType;
		}

		/**
		 * @return the attribute name; for a text, the local name of its element
		 */
		public String getAttributeName() {
			return attributeName;
		}
	}

	/**
	 * An open element: its path, local name, own id, child count, the numbers of its externalized
	 * attributes by name, and its first text run to evaluate.
	 */
	private static class Frame {
		String path;
		String name;
		String id;
		int children;
		Map<String, Integer> externalized = new HashMap<String, Integer>();
		Info text;
	}

	private static final QName ATT_ID = new QName("id");

	private XMLEventReader reader;
	private XMLStreamWriter writer;
	private String confName;
	private Properties values;
	private HashMap<String, Collection<String>> inheritedAttributes;
	private Set<String> externalizedAttributesId;
	private HashMap<String, Integer> externalizedAttributesIndexes;
	private String prefix;
	private String suffix;
	private int number;
	private HashMap<String, Integer> result = null;

	public MdXmlParser(XMLEventReader reader, XMLStreamWriter writer, String confName, Properties values) {
		this.reader = reader;
		this.writer = writer;
		this.confName = confName;
		this.values = values;
	}

	public MdXmlParser(XMLEventReader reader, XMLStreamWriter writer, String confName, Properties values,
			HashMap<String, Collection<String>> inheritedAttributes, Set<String> externalizedAttributesId,
			HashMap<String, Integer> externalizedAttributesIndexes, String prefix, String suffix, int number) {
		this(reader, writer, confName, values);
		this.inheritedAttributes = inheritedAttributes;
		this.externalizedAttributesId = externalizedAttributesId;
		this.externalizedAttributesIndexes = externalizedAttributesIndexes;
		this.prefix = prefix;
		this.suffix = suffix;
		this.number = number;
		this.result = new HashMap<String, Integer>();
	}

	/**
	 * @return the externalized attributes of the document ("nodeId.attrName") with their number,
	 *         or null when nothing is externalized
	 */
	public HashMap<String, Integer> getResult() {
		return result;
	}

	/**
	 * Writes the document.
	 * 
	 * @return every value holding "%x{" or "%{", and every externalized attribute, with its text
	 */
	public Map<Info, String> parse() throws Exception {
		Map<Info, String> res = new LinkedHashMap<Info, String>();
		// the open elements, innermost first, below them the document
		LinkedList<Frame> open = new LinkedList<Frame>();
		Frame document = new Frame();
		document.path = "";
		StringBuilder text = new StringBuilder();

		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			Frame top = open.peek();
			if (top != null && !event.isCharacters() && text.length() > 0) {
				String s = text.toString();
				if (needsEvaluation(s)) {
					// several runs of one element would share one key: each is then evaluated on its own
					if (top.text != null) {
						top.text.nodeId = null;
					}
					Info info = new Info(top.text == null ? top.id : null, top.path, "text", top.name);
					res.put(info, s);
					top.text = info;
				}
				writer.writeCharacters(s);
				text.setLength(0);
			}
			switch (event.getEventType()) {
			case XMLEvent.START_DOCUMENT:
				writer.writeStartDocument("UTF-8", "1.0");
				break;
			case XMLEvent.END_DOCUMENT:
				writer.writeEndDocument();
				break;
			case XMLEvent.START_ELEMENT: {
				StartElement e = event.asStartElement();
				Frame parent = top == null ? document : top;
				Frame element = new Frame();
				element.path = parent.path + "/*[" + (++parent.children) + "]";
				element.name = e.getName().getLocalPart();
				Attribute idAtt = e.getAttributeByName(ATT_ID);
				element.id = idAtt == null ? null : idAtt.getValue();
				String id = element.id;
				open.push(element);

				writer.writeStartElement(e.getName().getPrefix(), e.getName().getLocalPart(), e.getName().getNamespaceURI());
				for (Iterator<?> it = e.getNamespaces(); it.hasNext();) {
					Namespace ns = (Namespace) it.next();
					if (ns.isDefaultNamespaceDeclaration()) {
						writer.writeDefaultNamespace(ns.getNamespaceURI());
					} else {
						writer.writeNamespace(ns.getPrefix(), ns.getNamespaceURI());
					}
				}

				for (Map.Entry<QName, String> a : attributes(e, id).entrySet()) {
					QName name = a.getKey();
					String value = a.getValue();
					String attName = name.getLocalPart();
					Integer index = null;
					if (id != null && this.result != null) {
						String key = id + "." + attName;
						if (this.externalizedAttributesId.contains(key)) {
							index = this.externalizedAttributesIndexes.get(key);
							if (index == null) {
								index = this.result.get(key);
							}
							if (index == null) {
								index = this.number + this.result.size();
								this.result.put(key, index);
							}
							res.put(new Info(id, element.path, "attribute", attName), value);
						} else if (this.inheritedAttributes.containsKey(id) && this.inheritedAttributes.get(id).contains(attName)) {
							index = inheritedIndex(open, attName);
						}
					}
					if (index != null) {
						element.externalized.put(attName, index);
						value = this.prefix + index + this.suffix;
					} else if (needsEvaluation(value)) {
						res.put(new Info(id, element.path, "attribute", attName), value);
					}
					if (name.getPrefix().isEmpty()) {
						writer.writeAttribute(attName, value);
					} else {
						writer.writeAttribute(name.getPrefix(), name.getNamespaceURI(), attName, value);
					}
				}
				break;
			}
			case XMLEvent.END_ELEMENT:
				writer.writeEndElement();
				open.pop();
				break;
			case XMLEvent.CHARACTERS:
			case XMLEvent.CDATA:
			case XMLEvent.SPACE:
				if (top != null) {
					text.append(event.asCharacters().getData());
				}
				break;
			case XMLEvent.COMMENT:
				if (top != null) {
					writer.writeComment(((javax.xml.stream.events.Comment) event).getText());
				}
				break;
			case XMLEvent.PROCESSING_INSTRUCTION:
				if (top != null) {
					javax.xml.stream.events.ProcessingInstruction pi = (javax.xml.stream.events.ProcessingInstruction) event;
					writer.writeProcessingInstruction(pi.getTarget(), pi.getData());
				}
				break;
			}
		}
		return res;
	}

	/**
	 * The attributes of e in document order, with the configuration applied: "name.conf" gives
	 * name its value, then the property "id/name" sets it.
	 */
	private Map<QName, String> attributes(StartElement e, String id) {
		Map<QName, String> res = new LinkedHashMap<QName, String>();
		String confSuffix = this.confName == null || this.confName.isEmpty() ? null : "." + this.confName;
		List<Attribute> variants = new ArrayList<Attribute>();
		for (Iterator<?> it = e.getAttributes(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (confSuffix != null && a.getName().getLocalPart().endsWith(confSuffix)
					&& a.getName().getLocalPart().length() > confSuffix.length()) {
				variants.add(a);
			} else {
				res.put(a.getName(), a.getValue());
			}
		}
		for (Attribute a : variants) {
			String local = a.getName().getLocalPart();
			res.put(new QName(a.getName().getNamespaceURI(), local.substring(0, local.length() - confSuffix.length()),
					a.getName().getPrefix()), a.getValue());
		}
		if (this.values != null && id != null) {
			String start = id + "/";
			for (String key : this.values.stringPropertyNames()) {
				if (key.startsWith(start)) {
					res.put(new QName(key.substring(start.length())), this.values.getProperty(key));
				}
			}
		}
		return res;
	}

	/**
	 * @return the number of the nearest ancestor's externalized attribute attName, or null
	 */
	private Integer inheritedIndex(LinkedList<Frame> open, String attName) {
		for (Frame ancestor : open.subList(1, open.size())) {
			Integer index = ancestor.externalized.get(attName);
			if (index != null) {
				return index;
			}
		}
		return null;
	}

	private static boolean needsEvaluation(String value) {
		return value.contains("%x{") || value.contains("%{");
	}
}
