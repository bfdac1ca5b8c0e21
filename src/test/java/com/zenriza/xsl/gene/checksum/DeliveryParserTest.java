/*
 * Builds a DeliveryChecksumNode tree from a delivery XML string and a properties-style
 * configuration, sorts it and compares its dump with an expected string. Each test therefore shows
 * which text, elements and attributes survive the parse and in which order the children come out.
 */
package com.zenriza.xsl.gene.checksum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class DeliveryParserTest {

	private static String parse(String delivery, String configuration) throws Exception {
		// The configuration text is encoded as ISO-8859-1, while the delivery is encoded as UTF-8.
		DeliveryParser.ParserConfiguration conf = new DeliveryParser.ParserConfiguration(new ByteArrayInputStream(configuration.getBytes("ISO-8859-1")));
		DeliveryChecksumNode node = new DeliveryParser().parse(new ByteArrayInputStream(delivery.getBytes("UTF-8")), conf);
		// Sorting before the dump fixes the child order that the expected strings depend on.
		node.sort();
		return node.dump();
	}

	@Test
	void textBelongsToItsOwnElement() throws Exception {
		// The whitespace-only text between a and b is dropped, while x stays in d ahead of d's
		// children.
		assertEquals("<d>x<a>1</a><b>2</b></d>", parse("<d>x<a>1</a>\n <b>2</b></d>", ""));
	}

	@Test
	void ignoredElementsGoWithTheirContentAndIgnoredAttributesPerElement() throws Exception {
		String conf = "ignoredElements=stamp\nignoredAttributes.step=date,user\n";
		assertEquals("<d><step id=1></step></d>",
				parse("<d><stamp at=\"1\"><step id=\"9\">t</step></stamp><step id=\"1\" date=\"x\" user=\"u\"/></d>", conf));
	}

	@Test
	void elementKeyOrdersTheChildren() throws Exception {
		String delivery = "<d><s id=\"2\" n=\"a\"/><s id=\"1\" n=\"b\"/></d>";
		assertEquals("<d><s id=1 n=b></s><s id=2 n=a></s></d>", parse(delivery, ""));
		// With elementKey.d=n, the children of d are ordered by n, so n=a puts the id=2 element
		// first.
		assertEquals("<d><s id=2 n=a></s><s id=1 n=b></s></d>", parse(delivery, "elementKey.d=n\n"));
	}
}
