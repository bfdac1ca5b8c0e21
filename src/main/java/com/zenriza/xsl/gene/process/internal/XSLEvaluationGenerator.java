/*
 * Writes an XSLT 2.0 stylesheet into the supplied XMLStreamWriter, in a fixed order. First come
 * the namespace declarations, output settings, includes and parameters. Then a variable loads the
 * process file as a document, followed by one assignable variable per global variable of the
 * graph. The optional base XSL comes next, then the func:repetitionValues function, which picks a
 * node's repetition query by its hash, then the optional injected XSL. injectXsl copies everything
 * under the root element of an XSL stream into the open stylesheet element through a SAX handler.
 * generateXSL ends the document and closes the writer.
 */
package com.zenriza.xsl.gene.process.internal;

import com.zenriza.xsl.gene.process.Graph;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * One instance produces one stylesheet, because generateXSL closes the shared writer when it
 * finishes.
 */
public class XSLEvaluationGenerator {

	private XMLStreamWriter writer;

	public XSLEvaluationGenerator(XMLStreamWriter writer) {
		this.writer = writer;
	}

	public void generateXSL(Graph graph, InputStream xslToInject,
			InputStream baseEvaluationStream, File oneProc) throws XMLStreamException {

		// Every element written below stays nested inside xsl:stylesheet until writeEndDocument
		// closes whatever is still open.
		writer.writeStartDocument();
		writer.writeStartElement("xsl:stylesheet");
		writer.writeNamespace("mdj", "java:com.zenriza.xsl.global.Functions");
		writer.writeNamespace("mdv", "java:com.zenriza.xsl.global.Variables");
		writer.writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
		writer.writeNamespace("ref", "http://www.stambia.com/ref");
		writer.writeNamespace("saxon", "http://saxon.sf.net/");
		writer.writeNamespace("tech", "http://www.stambia.com/tech");
		writer.writeNamespace("indyParse", "http://www.stambia.com/indyParse");
		writer.writeNamespace("ecore", "http://www.eclipse.org/emf/2002/Ecore");
		writer.writeNamespace("proc", "http://www.example.org/proc");
		writer.writeNamespace("func", "http://www.stambia.com/func");
		writer.writeNamespace("rdbms", "http://www.stambia.com/rdbms");
		writer.writeNamespace("md", "http://www.stambia.com/md");
		writer.writeNamespace("user", "http://www.stambia.com/user");
		writer.writeNamespace("UUID", "java.util.UUID");
		writer.writeNamespace("mds", "java:com.zenriza.xsl.global.Strings");
		writer.writeNamespace("map", "http://www.stambia.com/map");
		writer.writeNamespace("saxono", "http://www.example.org/saxono");
		writer.writeNamespace("xslo", "http://www.example.org/xslo");
		writer.writeNamespace("foo", "http://www.example.org/foo");
		writer.writeNamespace("gen", "java:com.zenriza.xsl.gene.GenerationMap");
		writer.writeNamespace("stack",
				"java:com.zenriza.xsl.gene.StackedVariableManager");
		writer.writeNamespace("jstack", "java:com.zenriza.xsl.gene.StackWrapper");
		writer.writeNamespace("procGen",
				"http://www.stambia.com/procGen/com.zenriza.xsl.gene.GenerationExtensionElementFactory");
		writer.writeNamespace("graph", "java:com.zenriza.xsl.gene.process.Graph");

		writer.writeAttribute("version", "2.0");
		// Elements in these prefixes, procGen among them, are run as extension instructions by the
		// processor instead of being copied to the output as literal result elements.
		writer.writeAttribute("extension-element-prefixes",
				"saxon ref indyParse tech procGen");

		writer.writeStartElement("xsl:output");
		writer.writeAttribute("method", "xml");
		writer.writeAttribute("encoding", "UTF-8");
		writer.writeAttribute("cdata-section-elements",
				"generationCondition executionCondition code step resultCode metaData");
		writer.writeEndElement();

		writer.writeStartElement("xsl:preserve-space");
		writer.writeAttribute("elements", "code CData resultCode");
		writer.writeEndElement();

		// Elements written with the xslo or saxono prefix in this stylesheet come out in the xsl
		// or saxon namespace in the result, so the stylesheet can itself output XSL.
		writer.writeStartElement("xsl:namespace-alias");
		writer.writeAttribute("stylesheet-prefix", "xslo");
		writer.writeAttribute("result-prefix", "xsl");
		writer.writeEndElement();

		writer.writeStartElement("xsl:namespace-alias");
		writer.writeAttribute("stylesheet-prefix", "saxono");
		writer.writeAttribute("result-prefix", "saxon");
		writer.writeEndElement();

		writer.writeStartElement("xsl:include");
		writer.writeAttribute("href", "global.xsl");
		writer.writeEndElement();
		writer.writeStartElement("xsl:include");
		writer.writeAttribute("href", "udf.xsl");
		writer.writeEndElement();

		// Both parameters are supplied by whoever runs the transformation; __jStack feeds
		// jstack:getPath in the error message of the global variables below.
		writer.writeStartElement("xsl:param");
		writer.writeAttribute("name", "graph");
		writer.writeEndElement();

		writer.writeStartElement("xsl:param");
		writer.writeAttribute("name", "__jStack");
		writer.writeEndElement();

		writer.writeStartElement("xsl:variable");
		writer.writeAttribute("name", "__oneProc");
		// The file URI sits inside a single-quoted XPath literal, and XPath 2.0 escapes a quote by
		// doubling it, so a path containing it's is written as it''s.
		writer.writeAttribute("select", "document('"
				+ oneProc.toURI().toString().replace("'", "''") + "')");
		writer.writeEndElement();

		// generate global variable
		for (String var : graph.getGlobalVariables()) {
			writer.writeStartElement("xsl:variable");
			writer.writeAttribute("name", var);
			if (var.equals("this")) {
				writer.writeAttribute("select", "$__oneProc");
			} else {
				writer.writeAttribute(
						"select",
						"error(QName('http://www.example.org/foo', 'variable'), "
								+ "concat('variable "
								+ var
								+ " not available in the Variable stack in ', jstack:getPath($__jStack)))");
			}

			// saxon:assignable lets these variables be given new values later through
			// saxon:assign.
			writer.writeAttribute("saxon:assignable", "yes");
			writer.writeEndElement();
		}

		// Declared here when no global variable named this was declared above, so $this always
		// resolves to the process document.
		if (!graph.getGlobalVariables().contains("this")) {
			writer.writeStartElement("xsl:variable");
			writer.writeAttribute("name", "this");
			writer.writeAttribute("select", "$__oneProc");
			writer.writeAttribute("saxon:assignable", "yes");
			writer.writeEndElement();
		}

		// The base XSL is copied before func:repetitionValues, among the top-level declarations.
		// If the copy fails, generation stops with the error.
		if (baseEvaluationStream != null) {
			try {
				injectXsl(baseEvaluationStream);
			} catch (Exception e) {
				throw new XMLStreamException(e);
			}
		}

		// Duplicate hashes are skipped, so each hash produces one xsl:when, and the first node
		// carrying that hash supplies the query.
		Set<String> queryHashes = new HashSet<>();
		writer.writeStartElement("xsl:function");
		writer.writeAttribute("name", "func:repetitionValues");
		writer.writeStartElement("xsl:param");
		writer.writeAttribute("name", "queryHash");
		writer.writeEndElement();

		// xsl:choose is opened only on the first query found, because a choose with no when branch
		// is invalid. With no repetition query at all, the function body is empty and returns an
		// empty sequence.
		boolean hasRepetition = false;
		for (Graph.Node n : graph.getNodes()) {

			if (n.getRepetitionQuery() != null) {

				if (queryHashes.add(n.getRepetitionQueryHash())) {

					if (!hasRepetition) {
						writer.writeStartElement("xsl:choose");
						hasRepetition = true;
					}

					// A node with hash h and query q yields xsl:when test="$queryHash='h'"
					// containing xsl:sequence select="q".
					writer.writeStartElement("xsl:when");
					writer.writeAttribute("test",
							"$queryHash='" + n.getRepetitionQueryHash() + "'");

					writer.writeStartElement("xsl:sequence");
					writer.writeAttribute("select", n.getRepetitionQuery());
					writer.writeEndElement();
					writer.writeEndElement();
				}

			}

		}
		// Closes the choose only if it was opened, which keeps the next end tag matched to
		// xsl:function.
		if (hasRepetition) {
			writer.writeEndElement();
		}
		writer.writeEndElement();

		// Injected after the function, so this content forms the last top-level declarations of
		// the stylesheet.
		if (xslToInject != null) {

			try {
				injectXsl(xslToInject);
			} catch (Exception e) {
				throw new XMLStreamException(e);
			}
		}

		writer.writeEndDocument();
		writer.close();

	}

	/**
	 * Parses the stream with SAX and echoes elements, attributes and text into the shared writer.
	 * The input's root element is dropped and its end tag is not written, so the output's
	 * xsl:stylesheet stays open for the caller to close.
	 */
	private void injectXsl(InputStream xslToInject) throws Exception {

		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// External general and parameter entities are turned off, so the parser does not load
		// outside resources named in the input.
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		parserFactory
				.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);

		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();

		saxReader.setContentHandler(new ContentHandler() {

			// count is the depth of copied elements. For <r><a><b/></a></r>: a makes 1, b makes 2,
			// b's end makes 1, a's end makes 0, and r's end finds 0 and writes nothing.
			boolean rootRead = false;
			int count = 0;

			@Override
			public void startPrefixMapping(String prefix, String uri)
					throws SAXException {
			}

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes atts) throws SAXException {
				// make sure we skip the root element
				if (!rootRead) {
					rootRead = true;
					return;
				}
				try {
					writer.writeStartElement(qName);

					for (int i = 0; i < atts.getLength(); i++) {

						writer.writeAttribute(atts.getLocalName(i),
								atts.getValue(i));
					}
					count++;
				} catch (Exception ex) {
					throw new SAXException(ex);
				}
			}

			@Override
			public void startDocument() throws SAXException {
			}

			@Override
			public void skippedEntity(String name) throws SAXException {
			}

			@Override
			public void setDocumentLocator(Locator locator) {
			}

			@Override
			public void processingInstruction(String target, String data)
					throws SAXException {
			}

			@Override
			public void ignorableWhitespace(char[] ch, int start, int length)
					throws SAXException {
			}

			@Override
			public void endPrefixMapping(String prefix) throws SAXException {
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {

				if (count >= 1) {
					try {
						writer.writeEndElement();
					} catch (Exception ex) {
						throw new SAXException(ex);
					}
					count--;
				}

			}

			@Override
			public void endDocument() throws SAXException {

			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// All character data is copied, including whitespace between elements and text
				// directly under the skipped root.
				try {
					writer.writeCharacters(ch, start, length);
				} catch (Exception ex) {
					throw new SAXException(ex);
				}
			}
		});

		// Handing SAX a Reader means the bytes are decoded as UTF-8 whatever encoding the XML
		// declaration names.
		Reader reader = new BufferedReader(new InputStreamReader(xslToInject,
				"UTF-8"));
		InputSource source = new InputSource(reader);
		try {
			saxReader.parse(source);
		} finally {
			reader.close();
			xslToInject.close();
		}

	}

}
