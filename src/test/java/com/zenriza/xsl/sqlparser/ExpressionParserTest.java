package com.zenriza.xsl.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExpressionParserTest {

	private static String format(String code) {
		ExpressionParser parser = new ExpressionParser();
		ExpressionParser.ExpressionTree tree = parser.createExpressionTree(code);
		return parser.new UDFVisitor(parser.containsUDF(), null).accept(tree);
	}

	@Test
	void textOutsideCallsKeepsItsCommasAndSurvivesAStrayParenthesis() {
		assertEquals("'a, b'", format("a, b"));
		assertEquals("'a b'", format("a) b"));
	}

	@Test
	void textAfterANestedUDFCallIsANewConcatArgument() {
		assertEquals("concat(p:f(./ref:container(),concat(p:g(./ref:container(),concat('x', '')),' y')), '')",
				format("p::f(p::g(x) y)"));
		assertEquals("concat(p:f(./ref:container(),concat('(',p:g(./ref:container(),concat('x', '')),', y)', '')), '')",
				format("p::f((p::g(x), y))"));
		assertEquals("concat(p:f(./ref:container(),concat(p:g(./ref:container(),concat('x', '')),p:h(./ref:container(),concat('y', '')))), '')",
				format("p::f(p::g(x)p::h(y))"));
	}
}
