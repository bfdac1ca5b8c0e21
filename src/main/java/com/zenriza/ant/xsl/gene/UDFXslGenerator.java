/*
 * Builds an XSLT stylesheet that defines one xsl:function per user-defined function that has at
 * least one implementation, choosing the implementation body by the product code found above the
 * context node. Each implementation expression is tokenized by Lexer, arranged into a Node tree by
 * formatCode and printed by Visitor as an XPath concat(...) string expression in which only
 * prefixed calls stay real function calls. generateXsl either writes a new stylesheet with a StAX
 * writer or streams an existing one through XslAggregatorFilter, which adds the functions not yet
 * defined just before the root element closes. Both paths write through an
 * EscapingBufferedOutputStream whose escape flag is raised only around the value-of select built
 * from user code.
 */
package com.zenriza.ant.xsl.gene;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import com.zenriza.ant.xsl.gene.XSLGeneratorUDFCallback.LightUDF;

public class UDFXslGenerator {

	/**
	 * Token kinds: START_FUNCTION is any "name(" whose name has no known prefix, UDF is
	 * "prefix::name(", END_FUNCTION is ")", and DATA is unquoted text between delimiters.
	 */
	private static enum Event {
		START_FUNCTION, END_FUNCTION, STRING, PARAMETER, DATA, SEPARATOR, UDF, WHITESPACE;
	}

	/**
	 * The three character references that EscapingBufferedOutputStream writes for carriage return,
	 * line feed and tab.
	 */
	String[] avoidEscape = new String[] { //
			"&#xD;", //
			"&#xA;", //
			"&#x9;" //
	};

	/**
	 * Rewrites carriage return, line feed and tab bytes as character references while escape is
	 * true, so this whitespace inside a select attribute survives XML attribute-value
	 * normalization when the stylesheet is parsed again.
	 */
	private class EscapingBufferedOutputStream extends BufferedOutputStream {

		/**
		 * Off by default; the generator raises it only while writing a select attribute and clears
		 * it in a finally block.
		 */
		boolean escape = false;

		public EscapingBufferedOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public synchronized void write(int b) throws IOException {

			if (!escape) {
				super.write(b);
			} else {
				// Works byte by byte: bytes of multi-byte UTF-8 sequences map to chars of 128 or
				// more, never match the three cases, and pass through unchanged.
				char c  = (char) b;

				String specWhiteChar = null;
				switch (c) {
				case '\r':
					specWhiteChar = "&#xD;";
					break;
				case '\n':
					specWhiteChar = "&#xA;";
					break;
				case '\t':
					specWhiteChar = "&#x9;";
					break;
				}

				if (specWhiteChar != null) {
					// Each char of the reference is ASCII, so writing it as a single byte is
					// exact.
					for (char ch: specWhiteChar.toCharArray()) {
						super.write(ch);
					}
				} else {
					super.write(b);
				}

			}

		}

	}

	/**
	 * val is null for END_FUNCTION and SEPARATOR tokens; STRING values keep their surrounding
	 * quotes.
	 */
	private static class Token {
		String val;
		Event event;

		Token(String val, Event event) {
			this.val = val;
			this.event = event;
		}

	}

	/**
	 * One node of the parsed expression; the root has a null token and its children become the
	 * arguments of the outer concat.
	 */
	private static class Node {

		Node parent = null;
		Token token;
		List<Node> children = new ArrayList<UDFXslGenerator.Node>();

		Node(Token token) {
			this.token = token;
		}

		void addChildren(Node child) {
			if (token != null) {
				if(token.event == Event.UDF) {
					// Under a UDF node, separators, whitespace and empty DATA tokens are dropped,
					// so its children are only its arguments and its closing parenthesis, and
					// Visitor inserts the commas itself.
					if (child.token.event == Event.WHITESPACE || child.token.event == Event.SEPARATOR) {
						return;
					}
					if (child.token.event == Event.DATA && child.token.val.isEmpty()) {
						return;
					}
				}
			}
			child.parent = this;
			children.add(child);
		}

	}

	/**
	 * Prints a Node tree as XPath: text, whitespace and non-prefixed calls become quoted literals,
	 * parameters become variable references, and only UDF calls are emitted as real calls.
	 */
	private static class Visitor {

		Map<String, String> prefix;

		StringBuffer buf = new StringBuffer();

		Visitor(Map<String, String> prefix) {
			this.prefix = prefix;
		}

		void accept(Node root) {
			if (root.children.size() == 0) {
				return;
			}
			buf.append("concat(");
			// XPath concat needs at least two arguments, so a lone child is paired with an empty
			// string.
			if (root.children.size() == 1) {
				buf.append("'', ");
			}
			for (Node n : root.children) {
				visit(n);
			}
			buf.append(")");
		}

		void visit(Node n) {

			boolean needComa = false;

			// Comma rule: none before the closing parenthesis of a UDF; one before any later
			// sibling and before the first child of a START_FUNCTION, whose literal name is
			// already written; none before a first child elsewhere.
			if (n.parent.token != null && n.parent.token.event == Event.UDF && n.parent.children.indexOf(n) == n.parent.children.size() - 1) {
				needComa = false;
			} else if (n.parent.children.indexOf(n) > 0 || (n.parent.token != null && n.parent.token.event == Event.START_FUNCTION)) {
				needComa = true;
			} else { needComa = false; }

			if (needComa) {
				buf.append(", ");
			}

			switch (n.token.event) {
			case END_FUNCTION:
				// A parenthesis closing a non-prefixed call, or one with no open function at the
				// root, is only text and becomes the literal ')'; one closing a UDF call ends the
				// real call.
				if (n.parent.token == null || n.parent.token.event == Event.START_FUNCTION) {
					buf.append("')'");
				} else {
					buf.append(")");
				}
				break;
			case START_FUNCTION:
				// The value already ends in "(", so "upper-case($a)" prints as 'upper-case(', $a,
				// ')' inside the concat.
				buf.append("'" + n.token.val + "'");
				break;
			case PARAMETER:
				buf.append("$" + n.token.val);
				break;
			case WHITESPACE:
				String result = "";
				for(char currentChar: n.token.val.toCharArray()){
					result += currentChar;
				}
				buf.append("'" + result + "'");
				break;
			case DATA:
				buf.append("'" + n.token.val + "'");
				break;
			case SEPARATOR:
				buf.append("','");
				break;
			case STRING:
				// Doubling an apostrophe is the XPath way to embed it in an apostrophe-delimited
				// literal, including the quotes the STRING value keeps.
				buf.append("'" + n.token.val.replace("'", "''") + "'");
				break;
			case UDF:
				// The lexer was built on the same key set, so a key matches every UDF token;
				// "p::f(" with p mapped to "lib_" becomes "udf:lib_f($context", passing the
				// context node first.
				for (String s : prefix.keySet()) {
					if (n.token.val.startsWith(s + "::")) {
						buf.append(n.token.val.replace(s + "::", ("udf:" + prefix.get(s))) + "$context");
						break;
					}
				}
				// Children beyond the closing parenthesis are arguments, so the comma after
				// $context is written only when at least one argument exists.
				if (n.children.size() > 1) {
					buf.append(",");
				}
				break;
			}

			for (Node c : n.children) {
				visit(c);
			}

		}

		String getResult() {
			return buf.toString();
		}

	}

	/**
	 * SAX filter over an existing stylesheet that forwards every event to the serializer and, when
	 * the root element closes, first emits the functions whose names were not seen during the
	 * parse.
	 */
	private static class XslAggregatorFilter extends XMLFilterImpl {


		List<LightUDF> implementedUDF;
		HashMap<LightUDF, String> udfPRefix;
		HashMap<String, String> udfPrefixReplacements;
		/**
		 * Local names of the open elements; a size of one in endElement means the root element is
		 * closing.
		 */
		Stack<String> elementStack = new Stack<String>();
		EscapingBufferedOutputStream os;

		/**
		 * Name attributes of every element whose local name is "function", compared against
		 * generated names like "udf:lib_f".
		 */
		Set<String> functionNames = new HashSet<String>();

		public XslAggregatorFilter(
				EscapingBufferedOutputStream os, //
				List<LightUDF> implementedUDF, //
				HashMap<LightUDF, String> udfPRefix,  //
				HashMap<String, String> udfPrefixReplacements) //
		{
			super();
			this.implementedUDF = implementedUDF;
			this.udfPRefix = udfPRefix;
			this.udfPrefixReplacements = udfPrefixReplacements;
			this.os = os;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			// All other elements have been read by now, so functionNames is complete and the new
			// functions land as the last children of the root.
			if (elementStack.size() == 1) {

				for (LightUDF u : implementedUDF) {

					if (functionNames.contains(udfPRefix.get(u) + u.name)) {
						continue; //this function is already defined in the existing file
					}

					AttributesImpl attrs;

					// Function name
					attrs = new AttributesImpl();
					attrs.addAttribute("", "name", "name", "CDATA", udfPRefix.get(u) + u.name);
					// Generated elements take the namespace URI of the root's end event and the
					// literal "xsl:" qualified names.
					super.startElement(uri, "function", "xsl:function", attrs);

					// Always add the context parameter
					attrs = new AttributesImpl();
					attrs.addAttribute("", "name", "name", "CDATA", "context");
					super.startElement(uri, "param", "xsl:param", attrs);
					super.endElement(uri, "param", "xsl:param");

					// Parameters
					for (String p : u.parameters) {
						attrs = new AttributesImpl();
						attrs.addAttribute("", "name", "name", "CDATA", p);
						super.startElement(uri, "param", "xsl:param", attrs);
						super.endElement(uri, "param", "xsl:param");
					}

					// Variable
					attrs = new AttributesImpl();
					attrs.addAttribute("", "name", "name", "CDATA", "var");
					super.startElement(uri, "variable", "xsl:variable", attrs);

					// Choose
					attrs = new AttributesImpl();
					super.startElement(uri, "choose", "xsl:choose", attrs);
					// Every entry with non-blank code becomes an xsl:when here; the "__default__" one
					// comes last, with an always-true test.
					List<String> productCodes = new ArrayList<String>(u.implPerCode.keySet());
					// remove returns true only if the default entry exists, so it is moved to the
					// end without being added otherwise.
					if (productCodes.remove(XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION)) {
						productCodes.add(XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION);
					}
					for (String productCode : productCodes) {
						String code = u.implPerCode.get(productCode);
						if (code != null && !code.trim().isEmpty()) {

							// When
							attrs = new AttributesImpl();
							// The default branch tests "1=1" so it always matches; being last, it
							// is reached only when no product-specific test matched.
							attrs.addAttribute("", "test", "test", "CDATA", XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION.equals(productCode) ? "1=1"
									: "$context/ancestor-or-self::product/@code='" + productCode + "'");
							super.startElement(uri, "when", "xsl:when", attrs);

							// Value of 
							attrs = new AttributesImpl();
							try {
								attrs.addAttribute("", "select", "select", "CDATA", formatCode(udfPrefixReplacements, code));
								// The flag is cleared in finally, so later output is written
								// unchanged even when building the select fails.
								os.escape = true;
								super.startElement(uri, "value-of", "xsl:value-of", attrs);
							} catch (Exception ex) {
								throw new SAXException(
										String.format(Messages.UDFXslGenerator_0, productCode, u.libId),
										ex);
							}  finally {
								os.escape = false;
							}
							super.endElement(uri, "value-of", "xsl:value-of");
							super.endElement(uri, "when", "xsl:when");

						}
					}
					super.endElement(uri, "choose", "xsl:choose");
					super.endElement(uri, "variable", "xsl:variable");

					// Return the value 
					attrs = new AttributesImpl();
					attrs.addAttribute("", "select", "select", "CDATA", "string($var)");
					super.startElement(uri, "value-of", "xsl:value-of", attrs);
					super.endElement(uri, "value-of", "xsl:value-of");

					super.endElement(uri, "function", "xsl:function");

				}

			}

			super.endElement(uri, localName, qName);
			elementStack.pop();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			elementStack.push(localName);
			// Relies on the namespace-aware parser filling localName.
			if (localName.equals("function")) {				
				functionNames.add(atts.getValue("name"));
			}
			super.startElement(uri, localName, qName, atts);
		}
		
	}

	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();

	/**
	 * Splits an implementation expression into tokens on demand; one scan may queue several
	 * tokens, such as the pending DATA and then the delimiter, and later calls drain the queue
	 * before scanning on from curIndex.
	 */
	private static class Lexer {

		private Queue<Token> readTokens = new LinkedList<UDFXslGenerator.Token>();
		private String data;
		private int curIndex;
		private Collection<String> prefixes;
		private char previousChar;

		public Lexer(Collection<String> prefixes, String data) {
			this.data = data;
			this.prefixes = prefixes;
		}

		public Token read() throws Exception {
			if (!readTokens.isEmpty()) {
				return readTokens.poll();
			}

			StringBuffer buf = new StringBuffer();
			char currentChar;

			while (curIndex < data.length() && readTokens.isEmpty()) {

				// The loop stops as soon as a token is queued, so each call scans only up to the
				// next delimiter.
				currentChar = data.charAt(curIndex++);

				if (currentChar == '\'') { // Quoted string

					if (buf.length() > 0) {
						readTokens.add(new Token(buf.toString(), Event.DATA));
					}

					buf = new StringBuffer();
					buf.append(currentChar);

					while (true) {

						if (curIndex >= data.length()) {
							break;
						}

						previousChar = currentChar;
						currentChar = data.charAt(curIndex++);

						// An apostrophe preceded by a backslash does not close the string;
						// reaching the end inside a string throws.
						if (previousChar != '\\' && currentChar == '\'') {

							buf.append(currentChar);
							readTokens.add(new Token(buf.toString(), Event.STRING));

							buf = new StringBuffer();
							break;

						}

						buf.append(currentChar);

						if (curIndex == data.length()) {
							throw new Exception(String.format(Messages.UDFXslGenerator_1, buf.toString()));
						}

					}

				} else if (currentChar == ')') {

					if (buf != null && buf.length() > 0) {
						readTokens.add(new Token(buf.toString(), Event.DATA));
					}

					buf = new StringBuffer();
					readTokens.add(new Token(null, Event.END_FUNCTION));

				} else if (currentChar == '$' && curIndex < data.length()) { // New Parameter (ex. $param); a final '$' is data

					if (data.charAt(curIndex) == '{') {
						// Escaped
						int i = data.indexOf("}$", curIndex - 1);
						buf.append(data.substring(curIndex - 1, i + 2));
						curIndex = i+2;
						readTokens.add(new Token(buf.toString(), Event.DATA));
						buf = new StringBuffer();
						continue;
					}

					if (buf != null && buf.length() > 0) {
						readTokens.add(new Token(buf.toString(), Event.DATA));
					}

					buf = new StringBuffer();
					while (curIndex < data.length()) {

						currentChar = data.charAt(curIndex++);

						// The name runs over Java identifier characters, so "$a.b" gives parameter
						// "a" followed by data ".b".
						if (Character.isJavaIdentifierPart(currentChar)) {
							buf.append(currentChar);
						} else {
							curIndex--;
							break;
						}

					}

					readTokens.add(new Token(buf.toString(), Event.PARAMETER));
					buf = new StringBuffer();

				} else if (currentChar == ',') { // Separator

					if (buf != null && buf.length() > 0) {
						readTokens.add(new Token(buf.toString(), Event.DATA));
					}

					readTokens.add(new Token(null, Event.SEPARATOR));

					buf = new StringBuffer();

				} else if (currentChar == '(') { // Function

					buf.append(currentChar);

					String text = buf.toString();
					// Whitespace and delimiters flush buf, so it holds only the text since the
					// last delimiter, and the last word is the called name.
					String[] p = text.split("\\s+");

					String fName = p[p.length - 1];

					boolean prefixed = false;
					for (String s : prefixes) {
						if (fName.startsWith(s + "::")) {
							prefixed = true;
							break;
						}
					}

					if (prefixed) {
						readTokens.add(new Token(buf.toString(), Event.UDF));
					} else {
						readTokens.add(new Token(buf.toString(), Event.START_FUNCTION));
					}

				} else if (Character.isWhitespace(currentChar)) {

					// Emits a DATA token even when buf is empty; UDF nodes discard it and
					// elsewhere it prints as ''.
					readTokens.add(new Token(buf.toString(), Event.DATA));
					readTokens.add(new Token(currentChar + "", Event.WHITESPACE));

					buf = new StringBuffer();
				} else { // Other character (data)

					buf.append(currentChar);
				}

				previousChar = currentChar;

			}

			// Text left at the end of the input becomes a final DATA token.
			if (curIndex >= data.length() && buf.length() > 0) {
				readTokens.add(new Token(buf.toString(), Event.DATA));
			}

			return readTokens.isEmpty() ? null : readTokens.poll();

		}

	}

	private static String formatCode(Map<String, String> prefix, String udfCode) throws Exception {

		// The keys are the source prefixes written before "::", and the values are the libId-based
		// replacements.
		Lexer lexer = new Lexer(prefix.keySet(), udfCode);

		Token token = null;
		Node root = new Node(token);
		Stack<Node> stack = new Stack<Node>();
		stack.push(root);

		while ((token = lexer.read()) != null) {

			Node n = new Node(token);
			stack.peek().addChildren(n);

			// The stack holds the open function nodes. A closing parenthesis is stored as the last
			// child of its function before that function is closed; one with no open function stays
			// in the root as text.
			if (token.event == Event.END_FUNCTION) {
				if (stack.size() > 1) stack.pop();
			} else if (token.event == Event.START_FUNCTION || token.event == Event.UDF) {
				stack.push(n);
			}

		}

		// Example: "p::f($a, $b)" with p mapped to "lib_" gives concat('', udf:lib_f($context,$a,
		// $b)).
		Visitor v = new Visitor(prefix);
		v.accept(root);
		return v.getResult();

	}

	/**
	 * Maps each source prefix to a sanitized library id, then either merges the functions into an
	 * existing file or writes a new stylesheet.
	 */
	public void generateXsl(List<LightUDF> udfs, File userXslFile, boolean append) throws Exception {

		HashMap<String, String> udfPrefixReplacements = new HashMap<String, String>();
		HashMap<LightUDF, String> udfPRefix = new HashMap<LightUDF, String>();
		List<LightUDF> implementedUDF = new ArrayList<LightUDF>();

		for (LightUDF u : udfs) {

			// UDFs without implementations get neither a function nor a prefix mapping.
			if (u.implPerCode.isEmpty()) {
				continue;
			}

			implementedUDF.add(u);

			String prefix = u.prefix;

			if (prefix == null || prefix.trim().isEmpty()) {
				prefix = "udf";
			}

			String libId = u.libId;

			// "my-lib" becomes "my_lib_", so functions are named "udf:my_lib_" plus the UDF name
			// and "p::" calls are rewritten to the same form; when UDFs share a prefix, the last
			// one's libId is kept.
			libId = libId.replace("-", "_");
			libId += "_";

			udfPrefixReplacements.put(prefix, libId);
			udfPRefix.put(u, "udf:" + libId);

		}

		if (append && userXslFile.exists()) {

			// With nothing to add, the existing file is left untouched.
			if (implementedUDF.isEmpty()) {
				return;
			}

			// Append to current xml using a transformer

			TransformerFactory transformerFactory = TransformerFactory.newInstance();

			try {
				// An empty value denies all external access; factories that do not support the
				// attribute throw IllegalArgumentException, which is ignored.
				transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException e) { }

			try {
				transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			} catch (IllegalArgumentException e) { }

			TransformerHandler serializer = ((SAXTransformerFactory) transformerFactory).newTransformerHandler();

			// Output goes to a sibling ".agg" file, so the target is never read and written at the
			// same time.
			File tmpFile = new File(userXslFile.getAbsolutePath() + ".agg");
			EscapingBufferedOutputStream os = new EscapingBufferedOutputStream(new FileOutputStream(tmpFile));

			serializer.setResult(new StreamResult(os));

			// The filter gets the same stream as the serializer so it can toggle escaping.
			XMLFilterImpl filter = new XslAggregatorFilter(os, implementedUDF, udfPRefix, udfPrefixReplacements);
			filter.setContentHandler(serializer);

			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);		  
			// Namespace awareness makes the parser report local names, which the filter compares
			// with "function".
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(filter);

			BufferedInputStream inputStream = null;

			try {
				inputStream = new BufferedInputStream(new FileInputStream(userXslFile));
				reader.parse(new InputSource(inputStream));
			}
			finally {
				// The input and output are closed even if parsing fails; the move below runs only
				// after a successful parse.
				if (inputStream != null) inputStream.close();
				if (os != null) {
					os.flush();
					os.close();
				}
			}

			// The merged file replaces the target; a failed move throws and leaves the target as it was.
			Files.move(tmpFile.toPath(), userXslFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			return;

		}

		// Create new file

		EscapingBufferedOutputStream os = null;
		XMLStreamWriter xmlWriter = null;

		try {

			userXslFile.getParentFile().mkdirs();
			os = new EscapingBufferedOutputStream(new FileOutputStream(userXslFile));

			// The writer is built on the escaping stream so select attributes can be written with
			// escape raised.
			xmlWriter = outputFactory.createXMLStreamWriter(os, "UTF-8");
			xmlWriter.writeStartDocument("UTF-8", "1.0");

			// The udf namespace declared here is the one used by every generated function name.
			xmlWriter.writeStartElement("xsl", "stylesheet", "http://www.w3.org/1999/XSL/Transform");
			xmlWriter.writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
			xmlWriter.writeNamespace("fn", "http://www.w3.org/2005/02/xpath-functions");
			xmlWriter.writeNamespace("md", "http://www.vendor.example/md");
			xmlWriter.writeNamespace("mdj", "java:com.zenriza.xsl.global.Functions");
			xmlWriter.writeNamespace("mds", "java:com.zenriza.xsl.global.Strings");
			xmlWriter.writeNamespace("mdv", "java:com.zenriza.xsl.global.Variables");
			xmlWriter.writeNamespace("proc", "http://www.example.org/proc");
			xmlWriter.writeNamespace("saxon", "http://saxon.sf.net/");
			xmlWriter.writeNamespace("sql", "java://com.zenriza.xsl.sql.SQLElementFactory");
			xmlWriter.writeNamespace("tech", "http://www.vendor.example/tech");
			xmlWriter.writeNamespace("udf", "http://www.vendor.example/udf");
			xmlWriter.writeNamespace("user", "http://www.vendor.example/user");
			xmlWriter.writeAttribute("extension-element-prefixes", "saxon sql");

			for (LightUDF u : implementedUDF) {

				xmlWriter.writeStartElement("xsl:function");
				xmlWriter.writeAttribute("name", udfPRefix.get(u) + u.name);

				xmlWriter.writeStartElement("xsl:param");
				xmlWriter.writeAttribute("name", "context");
				xmlWriter.writeEndElement();

				for (String p : u.parameters) {
					xmlWriter.writeStartElement("xsl:param");
					xmlWriter.writeAttribute("name", p);
					xmlWriter.writeEndElement();
				}

				xmlWriter.writeStartElement("xsl:variable");
				xmlWriter.writeAttribute("name", "var");

				xmlWriter.writeStartElement("xsl:choose");
				String defaultCode = null;
				boolean hasImpl = false;

				for (String productCode : u.implPerCode.keySet()) {
					String code = u.implPerCode.get(productCode);

					// The default body is set aside so it can close the choose after all
					// product-specific branches.
					if (XSLGeneratorUDFCallback.DEFAUL_IMPLEMENTATION.equals(productCode)) {
						if (defaultCode == null) {
							defaultCode = code;
						}
						continue;
					}

					if (code != null && !code.trim().isEmpty()) {
						hasImpl = true;
						xmlWriter.writeStartElement("xsl:when");
						xmlWriter.writeAttribute("test", "$context/ancestor-or-self::product/@code='" + productCode + "'");

						xmlWriter.writeStartElement("xsl:value-of");
						try {
							os.escape = true;
							xmlWriter.writeAttribute("select", formatCode(udfPrefixReplacements, code));
						} catch (Exception ex) {
							throw new Exception(String.format(Messages.UDFXslGenerator_0, productCode, u.libId),
									ex);
						} finally {
							os.escape = false;
						}

						xmlWriter.writeEndElement();
						xmlWriter.writeEndElement();
					}

				}

				if (defaultCode != null && !defaultCode.isEmpty()) {

					// XSLT requires at least one xsl:when in a choose, so a lone default becomes a
					// when with an always-true test instead of an otherwise.
					if (hasImpl) {
						xmlWriter.writeStartElement("xsl:otherwise");
					} else { //only default implementation exists
						xmlWriter.writeStartElement("xsl:when");
						xmlWriter.writeAttribute("test", "1=1");
					}

					xmlWriter.writeStartElement("xsl:value-of");
					try {
						os.escape = true;
						xmlWriter.writeAttribute("select", formatCode(udfPrefixReplacements, defaultCode));
					} catch (Exception ex) {
						throw new Exception(String.format(Messages.UDFXslGenerator_3, u.libId),
								ex);
					} finally {
						os.escape = false;
					}

					xmlWriter.writeEndElement();
					xmlWriter.writeEndElement();

				}

				// Closes the choose, then the variable.
				xmlWriter.writeEndElement();
				xmlWriter.writeEndElement();

				xmlWriter.writeStartElement("xsl:value-of");
				// Each function returns the chosen branch's value as a string.
				xmlWriter.writeAttribute("select", "string($var)");
				xmlWriter.writeEndElement();

				xmlWriter.writeEndElement();

			}

			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();

		} finally {
			// Closing an XMLStreamWriter does not close its underlying stream, so the stream is
			// closed separately.
			if (xmlWriter != null) {
				xmlWriter.close();
			}
			if (os != null) {
				os.close();
			}
		}

	}

	/**
	 * Looks up the stored implementation body for one product code.
	 */
	protected String getImplementationCode(LightUDF udf, String productCode) {
		return udf.implPerCode.get(productCode);
	}

}
