package com.zenriza.xsl.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.xsl.TransformerFactoryImpl;
import com.zenriza.xsl.global.XSLException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class OuterJoinTest {

	private static final List<String> ALIAS = Arrays.asList("ville,region");

	@Test
	void outerWordsAreAddedToWhereFragments() throws Exception {
		String where = "ville.id = region.id and upper(ville.x) = region.x and region.c in (1, 2)"
				+ " and case when region.k = 1 then 'a' end = ville.k and ville.z = ${X}$ and region.w like '%{Y}%'";
		assertEquals("ville.id = region.id(+) AND upper(ville.x) = region.x(+) AND region.c(+) IN (1, 2)"
				+ " AND CASE WHEN region.k(+) = 1 THEN 'a' END = ville.k AND ville.z = ${X}$ AND region.w(+) LIKE '%{Y}%'",
				OuterModificator.addJoinOuterWord(where, "(+)", "ville", "region"));
		assertEquals("ville.id* = region.id AND upper(ville.x)*= region.x AND region.id = *ville.id",
				OuterModificator.addJoinOuterWord("ville.id = region.id and upper(ville.x) = region.x and region.id = ville.id",
						"*", "ville", "region"));
		assertEquals("ville.id* = region.id", OuterJoinVisitorModificator.addOuterWord("ville.id = region.id", "*", ALIAS, null,
				OuterJoinVisitorModificator.JOIN_MODE));

		String xsl = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:mdj=\"java:com.zenriza.xsl.global.Functions\"><xsl:output method=\"text\"/><xsl:template match=\"/\">"
				+ "<xsl:value-of select=\"mdj:addJoinOuterWord('ville.id = region.id', '*', 'ville', 'region'),"
				+ " mdj:addFilterOuterWord('region.x = 1', '(+)', ('ville,region')),"
				+ " mdj:markColunm('a.x, upper(b.y) y, ${V}$ z', " + OuterJoinVisitorModificator.RIGHT_OUTER_SIDE + ")\" separator=\"|\"/>"
				+ "</xsl:template></xsl:stylesheet>";
		StringWriter out = new StringWriter();
		new TransformerFactoryImpl().newTemplates(new SAXSource(new InputSource(new StringReader(xsl)))).newTransformer()
				.transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
		assertEquals("ville.id* = region.id|region.x(+) = 1|a.x(+), upper(b.y(+)) y, ${V}$ z", out.toString());
	}

	@Test
	void unparsableFragmentsAreNamed() {
		XSLException join = assertThrows(XSLException.class, () -> OuterModificator.addJoinOuterWord("ville.id = = region.id", "*", ALIAS));
		assertTrue(join.getMessage().contains("ville.id = = region.id"), join.getMessage());
		XSLException outer = assertThrows(XSLException.class,
				() -> OuterJoinVisitorModificator.addOuterWord("ville.id (", "(+)", ALIAS, null, OuterJoinVisitorModificator.JOIN_MODE));
		assertTrue(outer.getMessage().contains("ville.id ("), outer.getMessage());
	}

	@Test
	void unqualifiedColumnsBackslashesAndAllVariableFormsSurvive() throws Exception {
		assertEquals("ville.id* = region.id AND id > 3", OuterModificator.addJoinOuterWord("ville.id = region.id and id > 3", "*", "ville", "region"));
		assertEquals("ville.id = region.id(+) AND ville.a = #{A}# AND ville.b = ${c:\\d}$",
				OuterModificator.addJoinOuterWord("ville.id = region.id and ville.a = #{A}# and ville.b = ${c:\\d}$",
						"(+)", "ville", "region"));
	}
}
