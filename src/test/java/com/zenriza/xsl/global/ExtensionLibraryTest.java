/*
 * Runs XPath extension functions through stylesheets compiled by the project's
 * TransformerFactoryImpl on small metadata models written to a temporary folder. It checks both
 * the strings those functions return and how faulty stylesheets fail to compile. The transform
 * helper writes other.md beside the model and sets variable v and metadata link lnk for each node
 * element. It then joins the given calls with "|" into text output, so each expected string lists
 * one result per call, in order. Other tests reach the evaluator, the expression class and the
 * factory's configuration directly.
 */
package com.zenriza.xsl.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.xsl.TransformerFactoryImpl;
import com.zenriza.xsl.XPathEvaluatorFactory;
import com.zenriza.xsl.sqlparser.LightParser;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.tree.DocumentImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ExtensionLibraryTest {

	/** XPath definitions of level TABLE, a node of that level with a metadata link and a column referring to other.md. */
	private static final String MODEL = "<md xmlns:md=\"" + XPathEvaluatorI.NAMESPACES.get("md") + "\"><definitions><level code=\"TABLE\">"
			+ "<xPathExpression expression=\"concat(@name, '-', $p1)\"><code>TECH_NAME</code><xPathParameter name=\"p1\"/></xPathExpression>"
			+ "<xPathExpression expression=\"@name\"><code>TECH_NAME_REF</code></xPathExpression>"
			+ "<xPathExpression expression=\"concat('$p1', $p10)\"><code>many</code>"
			+ "<xPathParameter name=\"p1\" substitution=\"true\"/><xPathParameter name=\"p10\"/></xPathExpression>"
			+ "<xPathExpression expression=\"$lnk/@name\"><code>linked</code></xPathExpression>"
			+ "</level></definitions>"
			+ "<node id=\"n1\" defType=\"TABLE\" name=\"T1\"><parameter name=\"work\" value=\"W\"/><dir>${work}$/x</dir>"
			+ "<metaDataLink name=\"src\" target=\"other.md#x1\"/><column id=\"c1\" md:ref=\"other.md#a1\"/></node></md>";

	/** Two elements of id x1 under different parents: references go to the first. */
	private static final String OTHER = "<md><model id=\"x1\" name=\"X\"><attr id=\"a1\" name=\"A1\"/></model><p><model id=\"x1\" name=\"Y\"/></p></md>";

	@Test
	void stylesheetCallsTheLibrary(@TempDir Path dir) throws Exception {
		File model = write(dir, "m.md", MODEL);
		// The column's md:ref leads to a1 in other.md, whose model ancestor is the first x1, named
		// X.
		assertEquals("T1-A|X", transform(dir, model, "string(tech:techName('A')), string(mdj:getAncestorOrSelf(column, 'model')/@name)"));

		Configuration config = new XPathEvaluatorFactory().createConfiguration();
		XPathEvaluatorI evaluator = new XPathEvaluatorI(config);
		// initNamespaces is called before evaluation so that the tech prefix also resolves outside
		// a stylesheet.
		evaluator.initNamespaces();
		NodeInfo node = (NodeInfo) evaluator.evaluate("//node", config.buildDocument(new StreamSource(model)), XPathConstants.NODE);
		assertEquals("T1-B", evaluator.evaluate("string(tech:techName('B'))", node));
	}

	@Test
	void parametersReferencesVariablesAndCachedQueries(@TempDir Path dir) throws Exception {
		String calls = "string(ref:techName()), string(tech:many('a','b','c','d','e','f','g','h','i','j')), string(tech:linked()),"
				+ " string(mdj:evaluate(., '$p1 * $p2 + $p3', 20, 2, 2)), string(mdj:evaluate(., '$v')), mdj:resolveExpressionValue(dir),"
				+ " string(mdj:getMdRef(., 'src')/@name), mds:replaceAll3('x ${v}$', '\\$\\{', '[', '[^}]*', '$0', '\\}\\$', ']'),"
				+ " string(mdj:xpathCache('metaDataLink/@name'))";
		// many gets ten arguments: 'a' replaces '$p1' in its literal and p10 is 'j', giving "aj".
		// evaluate binds 20, 2 and 2 to p1, p2 and p3, and 20*2+2 gives 42. resolveExpressionValue
		// replaces ${work}$ with the parameter value W, giving "W/x", and replaceAll3 turns ${v}$
		// into [v].
		assertEquals("T1|aj|X|42|x|W/x|X|x [v]|src", transform(dir, write(dir, "m.md", MODEL), calls));
	}

	@Test
	void templateTextKeepsSpacesBackslashesAndBracketedFields(@TempDir Path dir) throws Exception {
		assertEquals("ns:f(./ref:container(),concat('a ',ns:g(./ref:container(),'b')))|concat('a ',$x,' ''c:\\d'' b')",
				transform(dir, write(dir, "m.md", MODEL), "mdj:parseSubstitionFunction('ns::f(a ns::g(b))'), mdj:concatVariable('a $x ''c:\\d'' b')"));
		// A bracketed field name containing a space comes out quoted inside #{...}#, and the rest
		// of the text is kept.
		LightParser parser = new LightParser("T.[A B] + 1");
		parser.parse();
		assertEquals("#{T.\"A B\"}# + 1", parser.tagAllFields());
	}

	@Test
	void stylesheetsWithErrorsFailToPrepare() throws Exception {
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		// newTemplates2 with null returns a stylesheet whose private prepare1 loads a module and
		// whose prepare2 attaches it; the test reaches both through reflection.
		Templates stylesheet = factory.newTemplates2(null);
		StyleNodeFactory nodes = new StyleNodeFactory(factory.getConfiguration(), factory.getErrorListener());
		String ns = " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";
		Object module = prepare(stylesheet, 1, new StreamSource(new StringReader("<xsl:stylesheet version=\"2.0\"" + ns
				+ "><xsl:template match=\"/\"><xsl:value-of select=\"$undeclared\"/></xsl:template></xsl:stylesheet>")), nodes);
		// The undeclared variable fails only at the attach step, not at load.
		assertThrows(TransformerConfigurationException.class, () -> prepare(stylesheet, 2, module, nodes));
		// with that error counted, a module that is no stylesheet and one that is no XML still fail
		Object template = prepare(stylesheet, 1, new StreamSource(new StringReader("<xsl:template" + ns + "/>")), nodes);
		assertThrows(TransformerConfigurationException.class, () -> prepare(stylesheet, 2, template, nodes));
		assertThrows(TransformerConfigurationException.class,
				() -> prepare(stylesheet, 1, new StreamSource(new StringReader("<xsl:stylesheet")), nodes));
	}

	/** Calls prepare1 (load) or prepare2 (attach) of a stylesheet from TransformerFactoryImpl.newTemplates2. */
	private static Object prepare(Templates stylesheet, int step, Object module, StyleNodeFactory nodes) throws Exception {
		// Step 1 takes a Source, and step 2 takes the DocumentImpl returned by step 1.
		Method m = stylesheet.getClass().getDeclaredMethod("prepare" + step, step == 1 ? Source.class : DocumentImpl.class, StyleNodeFactory.class);
		m.setAccessible(true);
		try {
			return m.invoke(stylesheet, module, nodes);
		} catch (InvocationTargetException e) {
			// The cause is rethrown so that assertThrows sees the exception the method raised
			// rather than the reflection wrapper.
			throw (Exception) e.getCause();
		}
	}

	@Test
	void expressionOnAnExecutableEvaluates() throws Exception {
		XPathEvaluatorI evaluator = new XPathEvaluatorI(new Configuration());
		XPathExpressionImplI compiled = evaluator.compile2("1 + 1", true);
		// The new expression is built from the compiled one's internal expression and the
		// evaluator's executable, and it gets the compiled one's stack frame map before
		// evaluation.
		XPathExpressionImplI exp = new XPathExpressionImplI(compiled.getInternalExpression(), evaluator.getExecutable(), true);
		exp.setStackFrameMap(compiled.getStackFrameMap());
		assertEquals("2", exp.evaluate(null, XPathConstants.STRING));
	}

	@Test
	void repeatedCompilationsReleaseEarlierBinders(@TempDir Path dir) throws Exception {
		TransformerFactoryImpl factory = new TransformerFactoryImpl();
		String xsl = write(dir, "s.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>").toURI().toString();
		factory.newTemplates(new SAXSource(new InputSource(xsl)));
		// A weak reference lets the first compilation's java extension binder be collected once a
		// second compilation replaces it.
		WeakReference<FunctionLibrary> first = new WeakReference<>(factory.getConfiguration().getExtensionBinder("java"));
		factory.newTemplates(new SAXSource(new InputSource(xsl)));
		// Collection is requested up to ten times, stopping as soon as the reference is cleared.
		for (int i = 0; i < 10 && first.get() != null; i++) {
			System.gc();
		}
		assertNull(first.get());
	}

	@Test
	void textHelpersKeepTheRestOfTheirInput(@TempDir Path dir) throws Exception {
		String calls = "mdj:evaluateXPathVariableExpression('a $v b $zz c $v d'), mdj:variableToMetaDataLink(., '$src/@name'),"
				+ " mdj:resolveExpressionPath('a.b', 'x ${p} ${q')";
		// $v becomes x but the unknown $zz is left as it is; ${p} gets the a.b prefix while the
		// unterminated ${q is kept unchanged.
		assertEquals("a x b $zz c x d|indyF:findMetaDataRef(//,'src')/@name|x ${a.b.p} ${q", transform(dir, write(dir, "m.md", MODEL), calls));
	}

	@Test
	void referencesThatResolveToNothingOrFailToLoad(@TempDir Path dir) throws Exception {
		File model = write(dir, "m.md", MODEL);
		// The model itself holds no element with id x1, so the count is 0.
		assertEquals("0", transform(dir, model, "string(count(mdj:getMultiRef(., 'x1')))"));
		// A reference to a file that does not exist fails the transformation, and the error
		// message names that file.
		TransformerException e = assertThrows(TransformerException.class, () -> transform(dir, model, "string(count(mdj:getRef(., 'missing.md#x1')))"));
		assertTrue(e.getMessage().contains("missing.md"), e.getMessage());
	}

	/** A provider definition of level TABLE passing its argument to the column's level, and two definitions declaring variable w. */
	private static final String PROVIDER_MODEL = "<md><definitions><level code=\"TABLE\">"
			+ "<xPathExpression expression=\"column\" isProvider=\"true\"><code>PROV</code><xPathParameter name=\"p1\"/></xPathExpression>"
			+ "<xPathExpression expression=\"$w\"><code>VA</code><xPathVariable name=\"w\" expression=\"'one'\"/></xPathExpression>"
			+ "<xPathExpression expression=\"$w\"><code>VB</code><xPathVariable name=\"w\" expression=\"'two'\"/></xPathExpression>"
			+ "</level><level code=\"COL\"><xPathExpression expression=\"concat('[', $p1, ']')\"><code>PROV</code>"
			+ "<xPathParameter name=\"p1\"/></xPathExpression></level></definitions>"
			+ "<node defType=\"TABLE\" name=\"T1\"><column defType=\"COL\"/></node></md>";

	@Test
	void providerArgumentsAndSameNamedVariables(@TempDir Path dir) throws Exception {
		// An empty argument gives "[]", a doubled quote inside the XPath literal gives "it's", and
		// va and vb each read their own w.
		assertEquals("[]|[it's]|one-two", transform(dir, write(dir, "m.md", PROVIDER_MODEL),
				"string(tech:prov('')), string(tech:prov('it''s')), string(mdj:xpath(., '[va]-[vb]'))"));
	}

	/** Runs the calls, joined by "|", on the node of the model, after setting variable v and metadata link lnk. */
	private static String transform(Path dir, File model, String calls) throws Exception {
		// other.md is rewritten beside each model so that references to it resolve.
		write(dir, "other.md", OTHER);
		File xsl = write(dir, "s.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:mdj=\"java:com.zenriza.xsl.global.Functions\" xmlns:mds=\"java:com.zenriza.xsl.global.Strings\""
				+ " xmlns:mdv=\"java:com.zenriza.xsl.global.Variables\" xmlns:tech=\"urn:t\" xmlns:ref=\"urn:r\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:for-each select=\"//node\">"
				+ "<xsl:value-of select=\"mdv:setVariable('v', 'x'), mdv:setMetaDataLink('lnk', 'other.md#x1')\"/>"
				+ "<xsl:value-of select=\"string-join((" + calls + "), '|')\"/>"
				+ "</xsl:for-each></xsl:template></xsl:stylesheet>");
		StringWriter out = new StringWriter();
		// The model is the source document, so //node selects its node elements.
		new TransformerFactoryImpl().newTemplates(new SAXSource(new InputSource(xsl.toURI().toString())))
				.newTransformer().transform(new StreamSource(model), new StreamResult(out));
		return out.toString();
	}

	static File write(Path dir, String name, String content) throws Exception {
		// The content is written as UTF-8, replacing any earlier file with the same name.
		return Files.write(dir.resolve(name), content.getBytes("UTF-8")).toFile();
	}
}
