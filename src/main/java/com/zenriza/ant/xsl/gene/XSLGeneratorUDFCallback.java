/*
 * An Ant task that reads a properties file, parses the XML model file named by each key starting
 * with "udfModelId.", and passes every function found to UDFXslGenerator, which writes the XSL
 * stylesheet to outputFile. readUDFMd gives each model file to a fresh UDFMdContentHandler. The
 * handler's fields carry state from start events to end events, and its res list is returned as
 * the result. Ant calls the setters before it calls execute.
 */
package com.zenriza.ant.xsl.gene;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Generate the XSL Stylesheet to declare the UDFs.
 *
 */
public class XSLGeneratorUDFCallback extends Task {

	private static final String IMPLEMENTATION_TAG = "implementation";
	private static final String ATT_DEF_TYPE = "defType";
	private static final String ATT_ID = "id";
	private static final String ATT_EXPRESSION = "expression";

	private static final String IMPLEMENTATION_DEF_TYPE = "com.stambia.function.implementation";


	private String outputFile;

	private String inputPropertiesFile;

	/**
	 * Key for the default implementation (when non product specific)
	 */
	public static final String DEFAUL_IMPLEMENTATION = "__default__";

	private boolean append = false;

	/**
	 * One function read from a model: libId is the id from the properties key, and prefix comes
	 * from the enclosing udf element. implPerCode maps each product code, or
	 * DEFAUL_IMPLEMENTATION, to an expression, and parameters keeps the names in document order.
	 */
	public class LightUDF {
		public String libId;
		public String prefix;
		public String name;
		public HashMap<String, String> implPerCode = new HashMap<String, String> ();
		public List<String> parameters = new ArrayList<String> ();
	}

	public void setInputPropertiesFile(String inputPropertiesFile) {
		this.inputPropertiesFile = inputPropertiesFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, so null or any other text
	 * gives false.
	 */
	public void setAppend(String append) {
		this.append = Boolean.valueOf(append);
	}

	@Override
	public void execute() throws BuildException {
		// A missing properties file, or a path that names a directory, only logs a message and
		// ends the task without failing the build.
		File propFile = new File(inputPropertiesFile);
		if (!propFile.exists() || !propFile.isFile()) {
			log(Messages.XSLGeneratorUDFCallback_0);
			return;
		}
		FileReader fr = null;
		Properties props = new Properties();
		try {
			try {
				fr = new FileReader(propFile);
				props.load(fr);
			} finally {
				if (fr != null) {
					fr.close();
				}
			}

			// Properties returns its keys in hash order, so functions from several models are not
			// collected in the file's order.
			Enumeration<Object> keys = props.keys();
			List<LightUDF> functions = new ArrayList<LightUDF>();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (key.startsWith("udfModelId.")) {
					// The model id is everything after the first dot, so "udfModelId.lib.a" gives
					// "lib.a".
					String modelID = key.substring(key.indexOf(".") + 1);
					functions.addAll(readUDFMd(modelID, props.getProperty(key)));
				}
			}
			new UDFXslGenerator().generateXsl(functions, new File(outputFile), append);

		} catch (Throwable ex) {
			// Any Throwable from loading, parsing or generation is printed, logged and rethrown as
			// a BuildException, so the build fails.
			ex.printStackTrace();
			log(Messages.XSLGeneratorUDFCallback_1, ex, Project.MSG_ERR);
			throw new BuildException(ex.getMessage(), ex);
		}
	}



	private class UDFMdContentHandler implements ContentHandler {

		String prefix = null;
		String libId;
		StringBuffer poductCode = null;
		String implementationCode = null;
		boolean defaultImpl = false;
		List<LightUDF> res = new ArrayList<LightUDF> ();
		LightUDF current = null;

		UDFMdContentHandler (String libId) {
			this.libId = libId;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
		}

		@Override
		public void startDocument() throws SAXException {
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException {
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
		}

		/**
		 * Matching on localName depends on the namespace-aware parser set up in readUDFMd.
		 * parameter and productCode elements must sit inside a function, because handling them
		 * dereferences current.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			if (localName.equals("udf")) {
				prefix = atts.getValue("prefix");
			} else if (localName.equals("function")) {
				current = new LightUDF ();
				current.libId = libId;
				current.prefix = prefix;
				current.name = atts.getValue("name");
			} else if (localName.equals("parameter")) {
				current.parameters.add(atts.getValue("name"));
			}
			else if (localName.equals(IMPLEMENTATION_TAG)) {
				implementationCode = atts.getValue(ATT_EXPRESSION);
				defaultImpl = true;
			}
			else if (localName.equals("productCode")) {
				// A productCode child makes the implementation product specific, so no default
				// entry is stored for it when it ends.
				poductCode = new StringBuffer();
				defaultImpl = false;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("function")) {
				res.add(current);
				current = null;
				defaultImpl = false;
			} else if (localName.equals(IMPLEMENTATION_TAG)) {
				// Example: an implementation with expression "X" and productCode children A and B
				// yields A→X and B→X. With no productCode child it yields DEFAUL_IMPLEMENTATION→X.
				// A repeated code replaces the earlier entry.
				if (defaultImpl) {
					current.implPerCode.put(DEFAUL_IMPLEMENTATION, implementationCode);
					defaultImpl = false;
				}
				implementationCode = null;
				poductCode = null;
			}
			else if (localName.equals("productCode")) {
				// The key is the collected text as it stands, untrimmed, so surrounding whitespace
				// becomes part of the code.
				current.implPerCode.put(poductCode.toString(), implementationCode);
				poductCode = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is kept only while a productCode element is open, and SAX may deliver it over
			// several calls.
			if (poductCode != null) {
				poductCode.append(ch, start, length);
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {

		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
		}
	}

	private List<LightUDF> readUDFMd (String udfModelId, String modelFilePath) throws Exception {
		UDFMdContentHandler h = new UDFMdContentHandler(udfModelId);
		InputStream is = null;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Both kinds of external entity are turned off, so the parser does not fetch external
			// content that a model file refers to.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(h);
			// is is assigned inside the call, so the finally block closes the stream once it has
			// been opened; if opening fails, is stays null.
			reader.parse(new InputSource (is = new BufferedInputStream(new FileInputStream(modelFilePath))));
			return h.res;
		} catch (Exception ex) {
			// Any setup or parse failure is rethrown with the model file path in its message and
			// the original exception as its cause.
			throw new Exception(String.format(Messages.XSLGeneratorUDFCallback_2, modelFilePath), ex);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}



}
