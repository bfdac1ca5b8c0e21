/*
 * Checks that IndyResolver, set as the URI resolver on a plain Saxon factory, loads a stylesheet's
 * includes. It also checks that a stylesheet marked as protected is refused, whether reached
 * through an include or compiled directly with the project's TransformerFactoryImpl. Each case
 * writes main.xsl and inc.xsl into its own folder, so the relative include picks the right file.
 */
package com.zenriza.xsl.saxon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.xsl.TransformerFactoryImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.XMLCatalog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ProtectedStylesheetTest {

	private static final String INCLUDED = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template name=\"hello\">hello</xsl:template></xsl:stylesheet>";

	private static final String MAIN = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:include href=\"inc.xsl\"/><xsl:output method=\"text\"/>"
			+ "<xsl:template match=\"/\"><xsl:call-template name=\"hello\"/></xsl:template></xsl:stylesheet>";

	@Test
	void ordinaryStylesheetsPassAndProtectedOnesAreRefused(@TempDir Path dir) throws Exception {
		File main = write(dir.resolve("ok"), "main.xsl", MAIN.getBytes("UTF-8"));
		write(dir.resolve("ok"), "inc.xsl", INCLUDED.getBytes("UTF-8"));
		File protectedMain = write(dir.resolve("protected"), "main.xsl", MAIN.getBytes("UTF-8"));
		ByteArrayOutputStream hidden = new ByteArrayOutputStream();
		// The protected include is the ordinary included stylesheet prefixed by the text that
		// getStringAsciiInfo returns, and that prefix is what marks it.
		hidden.write(new SemaphoreManagerI().getStringAsciiInfo("").getBytes("UTF-8"));
		hidden.write(INCLUDED.getBytes("UTF-8"));
		File protectedInc = write(dir.resolve("protected"), "inc.xsl", hidden.toByteArray());

		// IndyResolver as a Saxon factory's URI resolver: the stylesheet's includes are resolved through the catalog
		XMLCatalog catalog = new XMLCatalog();
		// The catalog is given a Project before being handed to the resolver.
		catalog.setProject(new Project());
		TransformerFactory factory = new net.sf.saxon.TransformerFactoryImpl();
		factory.setURIResolver(new IndyResolver(catalog));
		assertEquals("hello", run(factory.newTemplates(new StreamSource(main))));
		// main.xsl in the protected folder is unchanged, so the refusal comes from its include.
		assertRefused(assertThrows(Exception.class, () -> factory.newTemplates(new StreamSource(protectedMain))));

		assertRefused(assertThrows(Exception.class,
				() -> new TransformerFactoryImpl().newTemplates(new SAXSource(new InputSource(protectedInc.toURI().toString())))));
	}

	private static void assertRefused(Throwable t) {
		// Causes are followed down to an UnsupportedOperationException or to the last cause, whose
		// message must carry the refusal text.
		while (t.getCause() != null && !(t instanceof UnsupportedOperationException)) {
			t = t.getCause();
		}
		assertTrue(t.getMessage().contains("Protected stylesheets cannot be read"), t.toString());
	}

	private static String run(Templates templates) throws Exception {
		StringWriter out = new StringWriter();
		// The input document only triggers the root template, which calls hello.
		templates.newTransformer().transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
		return out.toString();
	}

	private static File write(Path dir, String name, byte[] content) throws Exception {
		Files.createDirectories(dir);
		return Files.write(dir.resolve(name), content).toFile();
	}
}
