package com.zenriza.xsl.global;

import com.zenriza.xsl.parser.XslParser;
import com.zenriza.xsl.parser.XslParser.XSLParseException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the stylesheets (mds:, and mdj: through Functions). Regular expressions and
 * replacements follow java.util.regex, except in replace, which is literal.
 */
public class Strings {

	public static String[] split(String str, String regex) {
		return str.split(regex);
	}

	/**
	 * Number of non-overlapping occurrences of the literal exp in str.
	 */
	public static int countOf(String str, String exp) {
		if (str == null || exp == null || exp.isEmpty()) {
			return 0;
		}
		int count = 0;
		for (int i = str.indexOf(exp); i > -1; i = str.indexOf(exp, i + exp.length())) {
			count++;
		}
		return count;
	}

	public static String replace(String str, String target, String replacement) {
		return str.replace(target, replacement);
	}

	public static String replaceAll(String str, String regex, String replacement) {
		return str.replaceAll(regex, replacement);
	}

	/**
	 * Applies each regexp[i] -> replacement[i] in turn.
	 */
	public static String replaceAll(String src, String[] regexp, String[] replacement) {
		String retour = src;
		for (int i = 0; i < regexp.length; i++) {
			retour = retour.replaceAll(regexp[i], replacement[i]);
		}
		return retour;
	}

	/**
	 * Inside each match of regex1, regex2 is replaced by replacement; text outside the matches is
	 * kept. Example: ("a {x y} b", "\\{[^}]*\\}", " ", "_") gives "a {x_y} b".
	 */
	public static String replaceAll2(String src, String regex1, String regex2, String replacement) {
		Matcher m = Pattern.compile(regex1).matcher(src);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll(regex2, replacement)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Rewrites each occurrence of start, middle and end in a row: each part is replaced by its new
	 * form, which may refer to the part as $0. Example: ("a ${x}$", "\\$\\{", "[", "[^}]*",
	 * "$0", "\\}\\$", "]") gives "a [x]".
	 */
	public static String replaceAll3(String src, String start, String newStart, String middle, String newMiddle,
			String end, String newEnd) {
		Matcher m = Pattern.compile("(?<s>" + start + ")(?<m>" + middle + ")(?<e>" + end + ")").matcher(src);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replaced = m.group("s").replaceFirst(start, newStart) + m.group("m").replaceFirst(middle, newMiddle)
					+ m.group("e").replaceFirst(end, newEnd);
			m.appendReplacement(sb, Matcher.quoteReplacement(replaced));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Turns template code into the document that saxon:parse reads in the parse stylesheet: a root
	 * element declaring the prefixes of the generated stylesheets, holding the XslParser output.
	 * The generated stylesheets pass mode 1, the only one. A parse error is thrown as it is.
	 */
	public static String prepareToParse1(String code, int mode) throws XSLParseException {
		XslParser parser = new XslParser(code);
		parser.parse();
		StringBuilder root = new StringBuilder("<indyParse:xsl");
		for (Map.Entry<String, String> ns : XPathEvaluatorI.NAMESPACES.entrySet()) {
			root.append(" xmlns:").append(ns.getKey()).append("=\"").append(ns.getValue()).append('"');
		}
		return root.append('>').append(parser.printXml()).append("</indyParse:xsl>").toString();
	}
}
