/*
 * Runs the DeliveryNormalizer command line, which transforms a delivery with a given stylesheet,
 * writes the result, and prints a checksum it also passes to the stylesheet as the checksum
 * parameter. The tests check that the stylesheet's ordering reaches the output, that the sum
 * changes with the content, and that elements named in a parser configuration no longer affect the
 * sum. They also check that an absent stylesheet is reported with its path as given.
 */
package com.zenriza.xsl.gene.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryNormalizerTest {

	private static final String ORDERING_XSL = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:param name=\"checksum\"/><xsl:output omit-xml-declaration=\"yes\"/>"
			+ "<xsl:template match=\"/*\"><d sum=\"{$checksum}\"><xsl:for-each select=\"*\"><xsl:sort select=\"@id\"/><xsl:copy-of select=\".\"/></xsl:for-each></d></xsl:template>"
			+ "</xsl:stylesheet>";

	@Test
	void normalizerOrdersTheDeliveryAndPrintsItsChecksum(@TempDir Path dir) throws Exception {
		Path xsl = Files.write(dir.resolve("order.xsl"), ORDERING_XSL.getBytes("UTF-8"));
		Path a = Files.write(dir.resolve("a.xml"), "<d><s id=\"2\">b</s><s id=\"1\">a</s><note>x</note></d>".getBytes("UTF-8"));
		Path b = Files.write(dir.resolve("b.xml"), "<d><s id=\"2\">b</s><s id=\"1\">a</s><note>y</note></d>".getBytes("UTF-8"));
		Path conf = Files.write(dir.resolve("conf.properties"), "ignoredElements=note\n".getBytes("UTF-8"));
		Path out = dir.resolve("out.xml");

		String sumA = normalize("-delivery", a.toString(), "-output", out.toString(), "-xslPath", xsl.toString());
		assertEquals("<d sum=\"" + sumA + "\"><note>x</note><s id=\"1\">a</s><s id=\"2\">b</s></d>", new String(Files.readAllBytes(out), "UTF-8").trim());
		// b differs from a only in the note text, so the two sums differ.
		assertNotEquals(sumA, normalize("-delivery", b.toString(), "-output", out.toString(), "-xslPath", xsl.toString()));

		// With note ignored the two deliveries give the same sum, and the flags may come in any
		// order.
		assertEquals(normalize("-output", out.toString(), "-xslPath", xsl.toString(), "-parserConf", conf.toString(), "-delivery", a.toString()),
				normalize("-output", out.toString(), "-xslPath", xsl.toString(), "-parserConf", conf.toString(), "-delivery", b.toString()));
	}

	@Test
	void missingStylesheetIsReportedWithItsPath(@TempDir Path dir) throws Exception {
		Path a = Files.write(dir.resolve("a.xml"), "<d><s id=\"1\">a</s></d>".getBytes("UTF-8"));
		// The space and % in the name check that the message carries the plain path rather than an
		// encoded URI.
		Path missing = dir.resolve("order 100%done.xsl");

		String message = assertThrows(FileNotFoundException.class,
				() -> normalize("-delivery", a.toString(), "-output", dir.resolve("out.xml").toString(), "-xslPath", missing.toString())).getMessage();
		assertTrue(message.endsWith(missing.toString()), message);
	}

	/** Runs the command line and returns the checksum it prints (the last word of its output). */
	private static String normalize(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured, and the finally block restores it even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			DeliveryNormalizer.main(args);
		} finally {
			System.setOut(stdout);
		}
		String[] words = printed.toString().trim().split("\\s+");
		// The checksum is the last whitespace-separated word printed.
		return words[words.length - 1];
	}
}
