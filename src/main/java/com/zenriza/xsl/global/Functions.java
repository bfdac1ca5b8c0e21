/*
 * Supplies static helper functions for XSLT stylesheets. They evaluate XPath with layered variable
 * lookup, resolve "file#id" references across documents, find levels and ancestors by following
 * reference attributes, convert paths and URIs, and expand {xpath} and [xpath] blocks inside text
 * patterns. Most node lookups run on evaluators from getXPathEvaluator; document loads go through
 * getDocumentKey and document, and id lookups go through getLocalRef. Static state is shared by
 * all callers: evaluator maps, per-document id results, levels, getRef results and several string
 * maps. refCache stays null, and getRef caches nothing, until resetRefCache runs; setMemoryCache2
 * or setMemoryCache3 must run before findURIByFileId.
 */
package com.zenriza.xsl.global;

import com.zenriza.xsl.DiagnosticException;
import com.zenriza.xsl.gene.StackedVariableManager;
import com.zenriza.xsl.gene.process.Graph;
import com.zenriza.xsl.gene.process.internal.OneProcCompilation;
import com.zenriza.xsl.parser.PatternParser;
import com.zenriza.xsl.saxon.extension.impl.Configuration4Generation;
import com.zenriza.xsl.sqlparser.ColunmVisitor;
import com.zenriza.xsl.sqlparser.FunctionParser;
import com.zenriza.xsl.sqlparser.LightParser;
import com.zenriza.xsl.sqlparser.OuterModificator;
import com.zenriza.xsl.sqlparser.RemoveAndRestoreVarTags;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Orphan;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.xpath.XPathEvaluator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Functions {

	/**
	 * Shared instance; every member declared below is static, so it carries no state of its own.
	 */
	public static final Functions INSTANCE = new Functions();
	
	/**
	 * Lookup table for findURIByMemoryCache, keyed by the fileId part of a reference; while it is
	 * null, references pass through unchanged.
	 */
	private static Map<String, String> memoryCache;
	public static NodeInfo mapper;
	/**
	 * Stores the node in the public static mapper field, replacing any earlier one for all
	 * callers.
	 */
	public static void setMapper(NodeInfo _mapper){
		mapper=_mapper;
	}

	/**
	 * Delegates the rewriting of the value to the shared FunctionParser.
	 */
	public static String parseSubstitionFunction(String value) {
		return FunctionParser.INSTANCE.parse(value);
	}

	/**
	 * Only checks an expression: it is compiled against a fresh Configuration and the compiled
	 * result is discarded, so the call's whole effect is whether it throws.
	 */
	public static void parseXpathExpression(String expression) throws XPathExpressionException {
		XPathEvaluatorI xei = new XPathEvaluatorI(new Configuration());
		xei.initNamespaces();
		// Every variable resolves to null, so expressions that use variables can still be compiled
		// here.
		xei.setXPathVariableResolver(v -> {
			return null;
		});
		xei.compile2(expression, true);
	}

	/**
	 * Anything other than a StringValue or an Orphan counts as a node, so an atomic value of
	 * another type also yields true.
	 */
	public static boolean isNode(ValueRepresentation value) {
		return !(value instanceof StringValue) && !(value instanceof Orphan);
	}

	/**
	 * Parses an XSL fragment into a Saxon tree and returns the root that the builder produced; the
	 * fragment must be well-formed element content once wrapped.
	 */
	public static NodeInfo parseXslExpression(String expression) throws XPathException {
		// The wrapper element declares the xsl, saxon and project prefixes, including mdj for this
		// class, so the fragment may use them without its own declarations.
		expression = "<root xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:proc=\"http://www.example.org/proc\" xmlns:deliv=\"http://www.vendor.example/deliv\" xmlns:jStr=\"java:com.zenriza.xsl.StringI\" xmlns:rdbms=\"http://www.example.org/rdbms\" xmlns:mdj=\"java:com.zenriza.xsl.global.Functions\" xmlns:mdv=\"java:com.zenriza.xsl.global.Variables\" xmlns:tech=\"http://www.vendor.example/tech\" xmlns:saxon=\"http://saxon.sf.net/\" >" + expression;
		expression = expression + "</root>";
		Configuration c = new Configuration();
		Controller controller =  new Controller(c);
		StringReader sr = new StringReader(expression);
		InputSource is = new InputSource(sr);
		// A fixed system id is set on both the InputSource and the SAXSource; the parsed tree's
		// base URI comes from it.
		is.setSystemId("jiiji");
		Source source = new SAXSource(is);
		source.setSystemId("jiiji");
		Builder builder = controller.makeBuilder();
		Receiver receiver = builder;
		AugmentedSource augmented = AugmentedSource.makeAugmentedSource(source);
		// Whitespace-only text nodes are stripped the way XSLT strips stylesheet whitespace.
		augmented.setStripSpace(Whitespace.XSLT);
		// An annotation stripper goes into the pipeline only when the controller's executable asks
		// for type annotations to be stripped.
		if (controller.getExecutable().stripsInputTypeAnnotations()) {
			receiver = controller.getConfiguration().getAnnotationStripper(receiver);
		}
		try {
			Sender sender = new Sender(controller.makePipelineConfiguration());
			sender.send(augmented, receiver);
			NodeInfo node = builder.getCurrentRoot();
			// The root is read before reset, because reset clears the builder's state for its next
			// use.
			builder.reset();
			return node;
		} catch (XPathException err) {
			// Parse errors are rewrapped in a new XPathException with the original as cause.
			throw new XPathException(err);
		}
	}

	public static void setMemoryCache(Map<String, String> map) {
		memoryCache = map;
	}

	/**
	 * Map from fileId to absolute path, read by findURIByFileId.
	 */
	private static Map<String,String> memoryCache2;
	/**
	 * Map from fileId to relative path, read by findURIByFileId when absoluth is false.
	 */
	private static Map<String,String> memoryCache3;
	public static void setMemoryCache2(Map<String,String> map) {
		memoryCache2 = map;
	}
	public static void setMemoryCache3(Map<String, String> map) {
		memoryCache3 = map;
	}
	/**
	 * Any failure of OuterModificator is rethrown as XSLException naming the expression; the
	 * unchanged expression is never returned on failure.
	 */
	public static String addFilterOuterWord(String expression, String outerWOrd, List<String> aliasList) throws XSLException, ParseException {
		String result = expression;
		try {
			result = OuterModificator.addFilterOuterWord(expression, outerWOrd, aliasList);
		} catch (Exception e) {
			throw new XSLException(String.format("Failed to add outer word on filter expression %s.", expression), e);
		}
		return result;
	}

	/**
	 * Same wrapping as addFilterOuterWord, for a join expression between the inner and outer
	 * aliases.
	 */
	public static String addJoinOuterWord(String expression, String outerWOrd, String innerAlias, String outerAlias) throws JSQLParserException, ParseException, XSLException {
		String result = expression;
		try {
			result = OuterModificator.addJoinOuterWord(expression, outerWOrd, innerAlias, outerAlias);
		} catch (Exception e) {
			throw new XSLException(String.format("Failed to add outer word on join expression %s.", expression), e);
		}
		return result;
	}

	/**
	 * Calls the three-argument form with a null code; all xpath overloads delegate to Xpath.call.
	 */
	public static List xpath(XPathContext c, ValueRepresentation context) throws XPathExpressionException, XPathException, TransformerException, XSLException, URISyntaxException {
		return xpath(c, context, null);
	}

	public static List xpath(XPathContext c, ValueRepresentation context, String code)
			throws XPathExpressionException, XPathException, TransformerException, XSLException, URISyntaxException {
		return Xpath.call(c, context, code);
	}

	public static List xpath(XPathContext c, ValueRepresentation context, String motif, ValueRepresentation param1)
			throws XPathExpressionException, TransformerException, XSLException, URISyntaxException {
		return Xpath.call(c, context, motif, param1);
	}

	public static List xpath(XPathContext c, ValueRepresentation context, String motif, ValueRepresentation param1,
			ValueRepresentation param2)
			throws XPathExpressionException, TransformerException, XSLException, URISyntaxException {
		return Xpath.call(c, context, motif, param1, param2);
	}

	/**
	 * Returns a new String with the same characters; a null argument makes the String constructor
	 * throw NullPointerException.
	 */
	public static String processJavaTransform(String string) {
		return new String(string);
	}

	/**
	 * Find the nearest metaDataLink named name (ancestor-or-self of context)
	 * and return the nodes referenced by its target.
	 */
	public static List findMetaDataRef(NodeInfo context, String name) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		// Uses an evaluator without a controller, so only the global document pool serves later
		// document loads.
		XPathEvaluator e = getXPathEvaluator(context, null);
		return findMetaDataRef(context, name, e);
		
	}

	public static List getMdRef(XPathContext context, NodeInfo node, String mdLinkName) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		// A controller is passed only when an XPath context exists; a null context falls back to
		// the controller-less evaluator.
		XPathEvaluator e=getXPathEvaluator(node, context != null ? context.getController() : null);
		return findMetaDataRef(context, node, mdLinkName, e);
	}
	
	/**
	 * Kept for callers without an XPathContext; it forwards a null context, so document() cannot
	 * consult a controller's document pool.
	 */
	@Deprecated
	public static List findMetaDataRef(NodeInfo context, String name, XPathEvaluator e) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		return findMetaDataRef(null,context,name,e);
	}

	public static List findMetaDataRef(XPathContext ctx, NodeInfo context, String name, XPathEvaluator e) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		// Every '$' is removed, so "$src" and "src" find the same link; the name is inserted
		// between single quotes, so it must not contain an apostrophe.
		String localName = name.replaceAll("\\$", "");
		// Takes the nearest ancestor-or-self element that owns a metaDataLink with this name, then
		// the first such link under it.
		NodeInfo metaDataLink = (NodeInfo) e.evaluate( //
				"ancestor-or-self::*[exists(metaDataLink[@name='" + localName + "'])][1]/metaDataLink[@name='"
						+ localName + "'][1]",
				context, XPathConstants.NODE);
		// No matching link anywhere up the tree yields null rather than an empty list.
		if (metaDataLink != null)
		{
			return getMetaDataRef(ctx, metaDataLink);
		}
		return null;
	}

	public static List getMetaDataRef(XPathContext ctx, NodeInfo metaDataLink) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		XPathEvaluator e=getXPathEvaluator(metaDataLink, ctx == null ? null : ctx.getController());
		// A @target of "a.md#n1" gives file "a.md" and id "n1"; without '#', both parts are empty
		// strings.
		String file = e.evaluate("substring-before(@target,'#')", metaDataLink);
		String id = e.evaluate("substring-after(@target,'#')", metaDataLink);
		return getRef(ctx, metaDataLink, file, id, e);
	}
	
	public static List getMdRef(XPathContext c,NodeInfo metaDataLink) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		return getMetaDataRef(c,metaDataLink);
	}
	
	/**
	 * Evaluated as a single NODE, the node set yields its first member in document order, so a
	 * link under the outermost ancestor beats one on the context itself.
	 */
	public static List first(XPathContext c) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		XPathEvaluator e = getXPathEvaluator((NodeInfo) c.getContextItem(), c.getController());
		NodeInfo metaDataLink = (NodeInfo) e.evaluate( //
				"ancestor-or-self::*/metaDataLink[1]", c.getContextItem(), XPathConstants.NODE);
		if (metaDataLink != null)
		{
			return getMetaDataRef(c, metaDataLink);
		}
		return null;
	}

	/**
	 * Same lookup as first(c), but from an explicit node, with an evaluator that has no
	 * controller.
	 */
	public static List first(XPathContext c, NodeInfo context) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		XPathEvaluator e = getXPathEvaluator(context, null);
		NodeInfo metaDataLink = (NodeInfo) e.evaluate("ancestor-or-self::*/metaDataLink[1]", context,
				XPathConstants.NODE);
		if (metaDataLink != null)
		{
			return getMetaDataRef(c, metaDataLink);
		}
		return null;
	}
	
	/**
	 * Only paths containing '#' are resolved; any other path yields null.
	 */
	public static List getRef(XPathContext cts, NodeInfo context, String path) throws XPathExpressionException, XPathException, TransformerException, URISyntaxException
	{
		if (path.indexOf("#") > -1)
		{
			// The memory cache may replace the whole path with a mapped URI, and the file part is
			// then cut from that URI; the mapped value must itself contain '#', or substring(0,
			// -1) throws.
			String file = findURIByMemoryCache(path);

			file = file.substring(0, file.indexOf("#"));
			// The id always comes from the original path, so "f#n1?x" gives id "n1?x", which
			// getLocalRef later trims to "n1".
			String id = path.substring(path.indexOf("#") + 1, path.length());
			return getRef(cts, context, file, id,getXPathEvaluator(context, cts == null ? null : cts.getController()));
		}
		return null;
	}
	
	/**
	 * The NODESET forms cast the result to List, which matches what the evaluator returns for node
	 * sets.
	 */
	public static List evaluate(XPathContext c, NodeInfo context, String expr, XPathVariableResolver xPathVariableResolver) throws XPathException, XPathExpressionException, XSLException {
		return (List) evaluate(c, context, expr, XPathConstants.NODESET, xPathVariableResolver);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr) throws XPathException, XPathExpressionException, XSLException {
		return (List) evaluate(c, context, expr, XPathConstants.NODESET);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1)
			throws XPathException, XPathExpressionException, XSLException {
		// Each short overload pads the missing parameters with null and reaches the nine-parameter
		// form.
		return evaluate(c, context, expr, param1, null, null, null, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, null, null, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, param3, null, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3, ValueRepresentation param4)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, param3, param4, null, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3, ValueRepresentation param4,
			ValueRepresentation param5) throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, param3, param4, param5, null, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3, ValueRepresentation param4,
			ValueRepresentation param5, ValueRepresentation param6)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, param3, param4, param5, param6, null, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3, ValueRepresentation param4,
			ValueRepresentation param5, ValueRepresentation param6, ValueRepresentation param7)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, param3, param4, param5, param6, param7, null, null);
	}

	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3, ValueRepresentation param4,
			ValueRepresentation param5, ValueRepresentation param6, ValueRepresentation param7,
			ValueRepresentation param8)
			throws XPathException, XPathExpressionException, XSLException {
		return evaluate(c, context, expr, param1, param2, param3, param4, param5, param6, param7, param8, null);
	}

	/**
	 * Evaluate expr as a node set; the variables $p1..$p9 are bound to the given parameters.
	 */
	public static List evaluate(XPathContext c, NodeInfo context, String expr, ValueRepresentation param1,
			ValueRepresentation param2, ValueRepresentation param3, ValueRepresentation param4,
			ValueRepresentation param5, ValueRepresentation param6, ValueRepresentation param7,
			ValueRepresentation param8, ValueRepresentation param9)
			throws XPathException, XPathExpressionException, XSLException {
		// The anonymous resolver is pushed on the evaluation stack in _evaluate; a null it returns
		// lets EvaluationVariableResolver carry on with its own lookup steps.
		return (List) evaluate(c, context, expr, XPathConstants.NODESET, new XPathVariableResolver() {
			@Override
			public Object resolveVariable(QName variableName) {
				// Only the local part is compared, so $p1 in any namespace maps to param1.
				String v = variableName.getLocalPart();

				if (v.equals("p1"))
					return param1;
				if (v.equals("p2"))
					return param2;
				if (v.equals("p3"))
					return param3;
				if (v.equals("p4"))
					return param4;
				if (v.equals("p5"))
					return param5;
				if (v.equals("p6"))
					return param6;
				if (v.equals("p7"))
					return param7;
				if (v.equals("p8"))
					return param8;
				if (v.equals("p9"))
					return param9;

				return null;

			}
		});
	}

	/**
	 * Matches '$' followed by word characters; a lone '$' also matches, with an empty name.
	 */
	static final Pattern PATTERN_XPATH_VARIABLE = Pattern.compile("\\$[a-zA-Z0-9_]*");

	public static String evaluateXPathVariableExpression(XPathContext ctx, String expression) {
		String s = new String(expression);
		StringBuilder buf = new StringBuilder();
		Matcher m = PATTERN_XPATH_VARIABLE.matcher(s);
		int lastIndex = 0;
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			buf.append(s.substring(lastIndex, start));
			lastIndex = end;

			String varName = s.substring(start, end);
			StringBuilder b = new StringBuilder(varName);
			// The token is extended past the match, so "$x/@n" is evaluated whole rather than just
			// "$x".
			int i = end;
			Character c = null;
			// The post-increment leaves i one past the whitespace character that stopped the loop;
			// c keeps that character so it can be re-emitted.
			while (i < s.length() && !Character.isWhitespace(c = s.charAt(i++)))
				b.append(c);

			// A non-node context item throws ClassCastException inside this try, so the original
			// text is kept.
			try {
				List l = evaluate(ctx, (NodeInfo) ctx.getContextItem(), b.toString());
				// An empty or null result keeps the source text, including the whitespace that
				// ended the token.
				if (l == null || l.isEmpty())
					buf.append(s.substring(start, i));
				else {
					for (Object o : l) {
						if (o instanceof NodeInfo)
							buf.append(((NodeInfo) o).getStringValue());
						else
							buf.append(o.toString());
					}
					// The whitespace consumed above is put back only when the scan did not hit the
					// end of the string; at the end, c is the token's last character and is
					// already in b.
					if (c != null && i < s.length())
						buf.append(c);
				}

			} catch (Exception ex) {
				buf.append(s.substring(start, i));
			}

			// Matching restarts on the rest of the string, which is why lastIndex goes back to 0
			// here.
			s = s.substring(i);
			m.reset(s);
			lastIndex = 0;
		}

		return buf.append(s).toString();
	}
	
	/**
	 * Evaluates in the given return mode with no extra variable resolver; Java conversion of the
	 * result is on.
	 */
	public static Object evaluate(XPathContext c, NodeInfo context, String expr, QName mode)
			throws XPathException, XPathExpressionException, XSLException
	{
		return evaluate(c, context, expr, mode, null);
	}

	/**
	 * 
	 * @return evaluate expression as boolean
	 * @throws XPathException
	 */
	public static boolean evaluateCondition(XPathContext c, NodeInfo oneProcNode, Object expr) throws XPathException, XSLException
	{
		// Any throwable, including a ClassCastException when expr is not a String, goes to the
		// diagnostic handler below.
		try
		{
			// Evaluated as BOOLEAN without Java conversion, so an atomic result gives its
			// effective boolean value, any other non-null result counts as true, and null counts
			// as false.
			Object o = _evaluate(c, oneProcNode, (String)expr, XPathConstants.BOOLEAN, null,false);
			if (o instanceof AtomicValue)
			{
				// as boolean;
				return ((AtomicValue) o).effectiveBooleanValue();
			}
			if (o != null)
				return true;
			return false;
		}
		catch (Throwable ex)
		{

			Graph.Node n = null;
			try
			{
				// @srcId is read from the XPath context item, not from oneProcNode, to find the
				// graph node to report.
				String nodeId = (String) _evaluate(c, (NodeInfo) c.getContextItem(), "@srcId", XPathConstants.STRING,
						null,true);
				n = Graph.getCurrentGraph().getNodeBySrcId(nodeId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (n != null)
			{
				// When the graph node is known, the error message carries its diagnostic path,
				// with the original throwable as cause.
				throw new DiagnosticException(String.format(Messages.Functions_0, n.getDiagnosticPath()), ex);

			}

			// Otherwise XPathException and XSLException pass through unchanged, and any other
			// throwable is wrapped in an XPathException.
			if (ex instanceof XPathException)
				throw (XPathException) ex;
			if (ex instanceof XSLException)
				throw (XSLException) ex;
			else
				throw new XPathException(ex);
		}
	}

	/**
	 * Resolves variables for evaluators created by getXPathEvaluator. Each evaluation pushes its
	 * own context, so nested evaluations on the same evaluator see their own frame.
	 */
	private static class EvaluationVariableResolver implements XPathVariableResolver
	{
		/**
		 * Holds what one evaluation needs for lookup: the XPath context, the caller's extra
		 * resolver, Saxon's stack frame and the context node.
		 */
		private class Ctx
		{
			private XPathVariableResolver wrappedResolver = null;
			private StackFrame stackFrame = null;
			private NodeInfo context = null;
			private XPathContext ctx = null;

			Ctx(XPathContext ctx, XPathVariableResolver wrappedResolver, StackFrame stackFrame, NodeInfo context)
			{
				this.ctx = ctx;
				this.wrappedResolver = wrappedResolver;
				this.stackFrame = stackFrame;
				this.context = context;
			}
		}

		/**
		 * resolveVariable reads the top entry, so it may run only between pushContext and
		 * popContext; on an empty stack, peek throws EmptyStackException.
		 */
		Stack<Ctx> stackCtx = new Stack<Ctx>();

		/**
		 * Called by _evaluate before each evaluation; the matching popContext runs in its finally
		 * block.
		 */
		void pushContext(XPathContext ctx, NodeInfo context, StackFrame stackFrame, XPathVariableResolver r)
		{
			stackCtx.push(new Ctx(ctx, r, stackFrame, context));
		}

		void popContext()
		{
			stackCtx.pop();
		}

		@Override
		public Object resolveVariable(QName variableName)
		{
			// Lookup order: caller's resolver, global Variables map, Saxon stack frame, metadata
			// link, then stacked variables; the first non-null hit wins.
			XPathContext xPathCtx = stackCtx.peek().ctx;
			NodeInfo context = stackCtx.peek().context;
			StackFrame stackFrame = stackCtx.peek().stackFrame;
			XPathVariableResolver wrappedResolver = stackCtx.peek().wrappedResolver;
			
			// 1. search in the wrappedResolver if one is defined
			if (wrappedResolver != null)
			{
				// A null from the wrapped resolver means "unknown", so lookup falls through; a
				// variable bound to null there cannot hide later sources.
				Object result = wrappedResolver.resolveVariable(variableName);
				if (result != null)
					return result;
			}

			// 2. search in the Variable Manager
			for (QName name : Variables.valueRepresentationMap.keySet())
			{
				// QName equality compares namespace URI and local part, so a prefixed variable
				// matches only an entry with the same namespace.
				if (name.equals(variableName))
				{
					return Variables.valueRepresentationMap.get(variableName);
				}
			}
			// 3. search in local stack frame (ie: saxon function params)
			int i = -1;
			// Slot names and values are parallel arrays, so the index of the matching name selects
			// the value; names are compared through toString, in QName's "{namespace}local" form.
			for (Object candidate : stackFrame.getStackFrameMap().getVariableMap())
			{
				i++;
				if (candidate.toString().equals(variableName.toString()))
				{
					return stackFrame.getStackFrameValues()[i];
				}
			}

			// 4. try to find metadata Ref
			try
			{
				// For a variable without a namespace, QName.toString is the bare local name, which
				// findMetaDataRef uses as the metaDataLink name.
				Object result = getMdRef(xPathCtx, context, variableName.toString());
				if (result != null)
					return result;

			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}
			catch (TransformerException e)
			{
				e.printStackTrace();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}

			// 5. search in the stacked variables
			StackedVariableManager.StackedVariable vs = StackedVariableManager.INSTANCE.getVariable(variableName.getLocalPart());
			// Stacked variables are found by local part only; peekValue(false) reads the current
			// value.
			if (vs != null)
			{
				return vs.peekValue(false);
			}

			return null;
		}
	}

	/**
	 * One evaluator per Configuration is kept while a controller is in use; clear() empties both
	 * maps.
	 */
	private static final HashMap<Configuration, XPathEvaluatorI> evaluatorWithControllerMap = new HashMap();
	private static final HashMap<Configuration, XPathEvaluatorI> evaluatorWithoutControllerMap = new HashMap();

	/**
	 * Get an XPathEvaluatorI for the NodeInfo configuration, with a new
	 * EvaluationVariableResolver. Evaluators bound to a controller are reused per
	 * configuration; without controller a new evaluator is built on each call.
	 */
	public static XPathEvaluatorI getXPathEvaluator(NodeInfo context, Controller controller) throws XPathException
	{
		// With a controller, the cached evaluator for the configuration is reused and rebound to
		// whichever controller asks last, so every later user of that configuration shares that
		// binding.
		XPathEvaluatorI evaluatorWithController = null;
		if (controller != null) {
			evaluatorWithController = evaluatorWithControllerMap.get(context.getConfiguration());
			if (evaluatorWithController == null)
			{
				evaluatorWithController = new XPathEvaluatorI(context);
				evaluatorWithController.initNamespaces();
				evaluatorWithController.setXPathVariableResolver(new EvaluationVariableResolver());
				evaluatorWithController.initControler(controller);
				evaluatorWithControllerMap.put(context.getConfiguration(), evaluatorWithController);
			}
			// The identity comparison rebinds only when a different controller arrives, avoiding
			// repeated initialisation for the same transformation.
			if (evaluatorWithController.controller != controller)
				evaluatorWithController.initControler(controller);
			return evaluatorWithController;
		} else {
			XPathEvaluatorI evaluatorWithoutController = evaluatorWithoutControllerMap
					.get(context.getConfiguration());
			evaluatorWithoutController = null;
			if (evaluatorWithoutController == null)
			{
				evaluatorWithoutController = new XPathEvaluatorI(context);
				evaluatorWithoutController.initNamespaces();
				evaluatorWithoutController.setXPathVariableResolver(new EvaluationVariableResolver());
				evaluatorWithoutControllerMap.put(context.getConfiguration(), evaluatorWithoutController);
			}
			return evaluatorWithoutController;
		}
	}

	public static Object _evaluate(XPathContext c, NodeInfo context, String expr, QName mode,
			XPathVariableResolver xPathVariableResolver, boolean doJavaConversion)
			throws XPathException, XSLException
	{

		try
		{
			// c must be non-null, because its controller picks the evaluator.
			XPathEvaluatorI e = getXPathEvaluator(context, c.getController());
			try
			{
				((EvaluationVariableResolver) e.getXPathVariableResolver()).pushContext(c, context,
						c.getStackFrame(),
						xPathVariableResolver);
				// The resolver cast holds because getXPathEvaluator installs an
				// EvaluationVariableResolver on every evaluator it builds.
				return e.evaluate2(expr, context, mode, doJavaConversion);
			}
			finally
			{
				((EvaluationVariableResolver) e.getXPathVariableResolver()).popContext();
			}
		}
		catch (XPathExpressionException e1)
		{
			// An expression error becomes XSLException, with the expression, its cause, the
			// context's base URI and its @id in the message.
			String id=Navigator.getAttributeValue(context,null,"id");
			throw new XSLException(String.format(Messages.Functions_4,expr,e1.getCause(),context.getBaseURI(),id),e1);
		}
	}

	/**
	 * Same as _evaluate with Java conversion of the result turned on.
	 */
	public static Object evaluate(XPathContext c, NodeInfo context, String expr, QName mode,
			XPathVariableResolver xPathVariableResolver) throws XPathException, XPathExpressionException, XSLException {
		return _evaluate(c, context, expr, mode, xPathVariableResolver,true);
	}

	private static String findURIByMemoryCache(String uri) throws XPathExpressionException {
		String retour;
		String tmp = uri;
		// Lookup applies only to references containing '#' and only while memoryCache is set; in
		// every other case the input is returned as it is.
		if (tmp != null && tmp.contains("#") && memoryCache != null) {
			
			// The key starts after "fileId=" when present, e.g. "proj?fileId=abc$v#n1" becomes
			// "abc$v#n1".
			if (tmp.contains("fileId=")) {
				tmp = tmp.substring(tmp.indexOf("fileId=") + "fileId=".length());
			}

			// The key is cut at the first '$', or else at the first '?'; "abc$v#n1" gives "abc",
			// while "abc#n1" stays whole, fragment included.
			if (tmp.contains("$")) {
				tmp = tmp.substring(0, tmp.indexOf("$"));
			}
			else if (tmp.contains("?")) {
				tmp = tmp.substring(0, tmp.indexOf("?"));
			}
			// On a cache miss, the original uri, not the trimmed key, is returned.
			retour = memoryCache.get(tmp);
			if (retour != null) {
				return retour;
			}
		}
		return uri;
	}
	
	/** will resolve path by fileId model
	 * 
	 */
	public static String findURIByFileId(String id) {
		// memoryCache2 must have been set, or get throws NullPointerException.
		return memoryCache2.get(id);
	}
	
	/** will resolve absolute or relative path by fileId model
	 * 
	 */
	public static String findURIByFileId(String id, boolean absoluth) {
		// absoluth picks the absolute-path map memoryCache2; false picks the relative-path map
		// memoryCache3.
		if(absoluth)return memoryCache2.get(id);
		else return memoryCache3.get(id);
	}
	
	public static List getMultiRef(XPathContext cts, NodeInfo context, String path)
			throws XPathExpressionException, XPathException, TransformerException, URISyntaxException {
		ArrayList<NodeInfo> list = new ArrayList<NodeInfo>();
		List<NodeInfo> list2 = getRef(cts, context, path);
		// A path that getRef resolves to null (no "#", or no id after it) gives an empty list.
		if (list2 == null)
			return list;
		list.addAll(list2);
		// Only a single referenced node is followed one step further; a result with several nodes
		// is returned as it is.
		if (list2.size() == 1) {
			NodeInfo tmp = list2.get(0);
			XPathEvaluator e = getXPathEvaluator(tmp, null);
			
			String sourceId = e.evaluate("@sourceId", tmp);
			String targetId = e.evaluate("@targetId", tmp);

			List<NodeInfo> next = null;
			// @sourceId wins over @targetId; an id without '#' makes getRef return null, and
			// nothing is added.
			if (sourceId != null && !sourceId.isEmpty()) {
				next = getRef(cts, tmp, sourceId);
			} else if (targetId != null && !targetId.isEmpty()) {
				next = getRef(cts, tmp, targetId);
			}
			if (next != null)
				list.addAll(next);
		}

		return list;
	}

	public static List getRef(XPathContext c, NodeInfo context)
			throws XPathExpressionException, XPathException, TransformerException, URISyntaxException {
		// An empty string value yields null, with no lookup at all.
		if (context.getStringValue() != null && !context.getStringValue().isEmpty()) {
			String str=context.getStringValue();
			// "f.md#n1" goes through the file-based getRef, while "#n1" and a plain "n1" are
			// looked up by id in the context's own document.
			if (context.getStringValue().indexOf("#") > -1) {
				if (context.getStringValue().indexOf("#") > 0) {

					return getRef(c, context, context.getStringValue());
				} else {

					return getLocalRef(c, context, str.substring(1));
				}
			} else {
				
				return getLocalRef(c, context, context.getStringValue());
			}
		} else {
			return null;
		}

	}

	public static List getNodeByExp(XPathContext ctx,NodeInfo context, String expressions)
			throws XPathExpressionException, TransformerException, URISyntaxException {
		// Expressions are tried in order; the first whose string value contains '#' decides the
		// result, even when getRef then returns null.
		StringTokenizer st = new StringTokenizer(expressions, ";");
		while (st.hasMoreTokens()) {
			String expr = st.nextToken();
			XPathEvaluator e = getXPathEvaluator(context, null);
			String value = e.evaluate(expr, context);
			if (value != null && value.indexOf("#") > -1)
				return getRef(ctx, context, value);
		}
		// When no expression yields a reference, the context node itself is returned as a
		// one-element list.
		List<NodeInfo> list2 = new ArrayList<NodeInfo>();
		list2.add(context);
		return list2;
	}

	/**
	 * Shared level cache: getLevel keys it by "defType/baseURI", getLevelByRef by defType alone.
	 */
	static Map<String,NodeInfo> mapLevel=new TreeMap();


	/**
	 * 
	 * get Level : use defType attribute of context object and find the associated level
	 * 
	 */
	public static List getLevel(XPathContext ctx,NodeInfo context) throws XPathExpressionException, TransformerException
	{
		// A missing @defType gives null, which the three-argument form reads again through XPath.
		String defType = Navigator.getAttributeValue(context, null, "defType");
		return getLevel(ctx,context, defType);
	}

	/**
	 * 
	 * @param defType level code, read from @defType when null
	 */
	public static List getLevel(XPathContext ctx,NodeInfo context, String defType) throws XPathExpressionException, TransformerException
	{
		XPathEvaluator e = getXPathEvaluator(context, ctx == null ? null : ctx.getController());
		if (defType == null)
			defType = e.evaluate("@defType", context);
		
		// The key ties the level to the context's document, e.g. "T1/file:/p/a.md".
		String key=defType+"/"+context.getBaseURI();
		NodeInfo level=mapLevel.get(key);
		// A cached level is reused only if its configuration is compatible with the context's
		// configuration; otherwise the query runs again.
		if (level != null && level.getConfiguration().isCompatible(context.getConfiguration())) {
			List list=new ArrayList();
			list.add(level);
			return list;
		}
		
		try
		{
			// [1] applies per parent element, so several children of md can each contribute a
			// match; only a single result is cached.
			List result= (List) e.evaluate("/md/*/level" + "[@code='" + defType + "'][1]", context,
					XPathConstants.NODESET);
			if (result.size() == 1) {

				mapLevel.put(key, ((NodeInfo) result.get(0)));
			}
			return result;
		}
		catch (XPathExpressionException ex) {
			throw ex;
		}
	}

	public static List getLevelByRef(XPathContext ctx,NodeInfo context, String defType) throws XPathExpressionException, TransformerException, URISyntaxException {
		XPathEvaluatorI e = getXPathEvaluator(context, ctx == null ? null : ctx.getController());
		if (defType == null || defType.equals(""))
			defType = e.evaluate("@defType", context);

		// Keyed by defType alone, so a level found from one document also serves other documents
		// with the same code.
		NodeInfo level = mapLevel.get(defType);
		
		if(level != null && level.getConfiguration().isCompatible(context.getConfiguration())){
			List list=new ArrayList();
			list.add(level);
			return list;
		}
		
		// Searches levels directly under the document element, unlike getLevel, which goes one
		// step deeper under md.
		List result= (List) e.evaluate("/*/level" + "[@code='" + defType + "'][1]", context,
				XPathConstants.NODESET);

		if (result != null && result.isEmpty()) {
			// With no level found, the search follows the first md:ref among the ancestors;
			// evaluate returns "" when there is none, and getRef then yields null, ending the
			// search.
			String str = e.evaluate("ancestor-or-self::*/@md:ref[1]", context);

			if (str != null) {
				result = getRef(null, context, str);
				if (result != null && !result.isEmpty()) {
					// Recursion restarts from the referenced node with the same defType, so chains
					// of references are followed until a level is found.
					return getLevelByRef(ctx,(NodeInfo) result.get(0), defType);
				}
			}
		}
		if (result != null && result.size() == 1) {

			mapLevel.put(defType, ((NodeInfo) result.get(0)));
		}
		return result;

	}

	/**
	 * try to find ancestor-or-self of the given expression
	 * 
	 * context : NodeInfo context
	 *
	 * expression : ancestor-or-self::%expression%
	 * 
	 * 1. compute ancestor-or-self on the context
	 * 2. if empty, follow the @md:ref (or @ref) attribute of an ancestor-or-self
	 *    and search again from the referenced node
	 */
	public static List getAncestorOrSelf(XPathContext ctx,NodeInfo context, String expression) throws XPathExpressionException, TransformerException, URISyntaxException
	{
		XPathEvaluatorI e = getXPathEvaluator(context, ctx == null ? null : ctx.getController());
		// The expression is appended after the axis, so it must be a step such as "proc[@x]".
		List result = (List) e.evaluate("ancestor-or-self::" + expression, context, XPathConstants.NODESET);	 

		if (result.size() == 0) {

			String str = e.evaluate("ancestor-or-self::*/@md:ref[1]", context);
			// @ref is consulted only when no md:ref value was found.
			if (str == null || str.equals(""))
				str = e.evaluate("ancestor-or-self::*/@ref[1]", context);
				
			if (str != null) {

				result = getRef(ctx,context, str);

				if (result != null && result.size() > 0) {
					// The search restarts on the first referenced node, so reference chains are
					// followed until something matches.
					return getAncestorOrSelf(ctx,(NodeInfo) result.get(0), expression);
				}
			}
		}
		return result;
	}

	/**
	 * get Reference of the file
	 * 
	 * @param  context
	 * @param  file path 
	 * @param  id    id to search
	 * @return List of NodeInfo with the given id in the file
	 */
	public static List getRef(XPathContext ctx, NodeInfo context, String file, String id, XPathEvaluator e)
			throws XPathExpressionException, TransformerException, URISyntaxException
	{
		// Spaces become "%20" so the path can be parsed as a URI, e.g. "my file.md" becomes
		// "my%20file.md".
		file = file.replace(" ", "%20");
		
		// Key shared by the cache and the document pools; the cache key adds the id, e.g.
		// "n1#file:/p/a.md".
		String documentKey=getDocumentKey(context, file);

	    // first : see in cache
		if (refCache != null)
		{
			// While refCache is null, caching is skipped entirely.
			List tmp = refCache.get(id + "#" + documentKey);

			// An entry built under an incompatible configuration is dropped and rebuilt rather
			// than returned.
			if (tmp != null && !tmp.isEmpty())
				if (!((NodeInfo) tmp.get(0)).getConfiguration().isCompatible(context.getConfiguration()))
				{
					tmp = null;
					refCache.remove(id + "#" + documentKey);
				}

			// A cached empty list is still returned, so a missing id is not searched again.
			if (tmp != null)
			{
				return tmp;
			}
		}

		// file Object  document info
		DocumentInfo doc = null;
		// error
		TransformerException te=null;

		try
		{
			doc = document(ctx, context, file);

		}
		catch (TransformerException transformerEx) {
			// A load failure is kept and rethrown below, so the caller sees its cause.
			te=transformerEx;
		}
		// Load failures propagate; nothing is cached for them.
		if (te != null)
			throw te;

		if (doc != null)
		{
			List result = getLocalRef(ctx, doc, id);
			
			// getLocalRef returns null only for an empty id, and such results are not cached.
			if (result == null) {
				return null;
			}
			else {
			if (refCache != null)
				refCache.put(id + "#" + documentKey, result);
			return result;
			}
		}
		return null;
	}

	public static void clear()
	{
		// Drops the evaluators and the per-document id results; refCache, mapLevel and the memory
		// maps are kept.
		cachedObjectsByIds.clear();
		evaluatorWithControllerMap.clear();
		evaluatorWithoutControllerMap.clear();
		cachedObjectsByIds.clear();	
	}
	
	/**
	 * Per-document id lookups, keyed by document root and then by id; empty results are stored
	 * too.
	 */
	static Map<DocumentInfo,Map<String, List>> cachedObjectsByIds = new HashMap<DocumentInfo,Map<String, List>>();
	
	/**
	 * get element by id which its attribute 'id' = id
	 *  returns a List of NodeInfo
	 */
	public static List getLocalRef(XPathContext ctx, NodeInfo context, String id)
			throws XPathExpressionException, TransformerException
	{
		// A null or empty id yields null rather than an empty list.
		if (id == null ||  id.isEmpty()) {
				return null;
		}	
		else {
			
			// One map per document root, created on first use, so ids from different documents
			// never collide.
			Map<String, List> m = cachedObjectsByIds.get(context.getDocumentRoot());
			if (m == null) {
				m = new HashMap<String, List>();
				cachedObjectsByIds.put(context.getDocumentRoot(), m);
			}
			
			List o = m.get(id);
			if (o == null) {
				XPathEvaluator e = getXPathEvaluator(context, ctx == null ? null : ctx.getController());
				// A query suffix is removed before searching, so "n1?v=2" looks up "n1"; the
				// trimmed id is also the key under which the result is stored.
				if (id.contains("?")) {
				   id = id.substring(0, id.indexOf("?"));
				}
	
				// Only the first element in document order with this @id is returned, as a list of
				// zero or one node.
				List result = (List) e.evaluate("(//*" + "[@id='" + id + "'])[1]", context, XPathConstants.NODESET);
				o = result;
				m.put(id, result);
			}
			return o;
		}
	}

	/*
	 * Transform each $name/ prefix to indyF:findMetaDataRef(//,'name')/
	 */
	public static String variableToMetaDataLink(NodeInfo context, String string) throws XPathException, XPathExpressionException
	{
		StringBuilder retour = new StringBuilder();
		try
		{
			// Each "$name/" becomes "indyF:findMetaDataRef(//,'name')/": "$a/b" gives
			// "indyF:findMetaDataRef(//,'a')/b".
			Pattern pDeb = Pattern.compile("\\$[^\\$/]*/");
			// A name cannot contain '$' or '/', and a "$name" with no slash after it is left as it
			// is.
			Matcher mDeb = pDeb.matcher(string);
			int lastFin = 0;
			while (mDeb.find())
			{
				int iDeb = mDeb.start();
				int iFin = mDeb.end();
				retour.append(string.substring(lastFin, iDeb));
				String temp = string.substring(iDeb + 1, iFin - 1);
				retour.append("indyF:findMetaDataRef(//,'")
						.append( temp) //

						.append("')/");
				lastFin = iFin;
			}
			// Text after the last match is copied unchanged.
			retour.append(string.substring(lastFin));
		}
		catch (PatternSyntaxException e)
		{

		}
		return retour.toString();

	}

	public static String formatNowDate(String format) {
		// Formats the current time with a SimpleDateFormat pattern, in the default locale and time
		// zone; an invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String translateExpToXsl(String string) {
		// Rewrites keyword conditions into XSL tests. Example: "INS AND !UPD" gives " [INS]  and
		// not([UPD])", and quoted 'INS' or bracketed [INS] are left as they were. The HashSet
		// visits the keywords in no fixed order.
		String result = string;
		Set<String> ht = new HashSet<>();
		ht.add("INS");
		ht.add("UPD");
		ht.add("TRG");
		ht.add("WRK");
		ht.add("SRC");
		ht.add("UK");
		ht.add("PK");
		ht.add("REW");
		ht.add("MAP");

		Iterator<String> it = ht.iterator();
		while (it.hasNext()) {
			String elt = it.next();
			String elt2 = "%" + elt + "%";
			// The two marker strings hide 'KW' and [KW] during the rewrites and are turned back at
			// the end of each pass.
			String elt3 = "\u00a43\u00a4";
			result = result.replaceAll("'" + elt + "'", elt3);
			String elt4 = "\u00a44\u00a4";
			result = result.replaceAll("\\[" + elt + "\\]", elt4);
			// Every bare occurrence is first tagged "%KW%", so the negation forms below can be
			// recognised in one shape.
			result = result.replaceAll(elt, elt2);
			// "!KW", "!(KW)" and "NOT KW" all become "not([KW])".
			result = result.replaceAll("!" + elt2, "not([" + elt + "])");
			result = result.replaceAll("!\\(" + elt2 + "\\)", "not([" + elt + "])");

			result = result.replaceAll("NOT " + elt2, "not([" + elt + "])");

			// Remaining tags become " [KW] ", padded with spaces.
			result = result.replaceAll(elt2, " [" + elt + "] ");

			result = result.replaceAll(elt3, "'" + elt + "'");
			result = result.replaceAll(elt4, "[" + elt + "]");
		}

		// Only space-delimited AND and OR are lowercased, so keywords inside words are untouched.
		result = result.replaceAll(" AND ", " and ");
		result = result.replaceAll(" OR ", " or ");
		return result;
	}

	public static String addFileScheme(String path) throws URISyntaxException {
		// for *nix test
		String path2 = path.replace('\\', '/');
		// A drive letter such as "C:/x" gives "file:/C:/x" without any encoding.
		if (path2.indexOf(":") == 1) {
			// for windows test
			return "file:/" + path2;
		}
		// Paths already in file:/ form are returned as they are, apart from the slash conversion.
		if (path2.startsWith("file:/"))
			return path2;
		// Existing "%20" are first turned back into spaces so they are not encoded twice; "/a b/c"
		// gives "file:/a%20b/c", with '/' restored and '+' turned into "%20".
		if (path2.startsWith("/"))
			return "file:" + URLEncoder.encode(path2.replace("%20", " ")).replace("%2F", "/").replace("+", "%20");
		// A relative path such as "a/b" becomes "file:/a/b", i.e. it is anchored at the root.
		return "file:/" + URLEncoder.encode(path2.replace("%20", " ")).replace("%2F", "/").replace("+", "%20");
	}

	public static URI pathToURI(String path) throws URISyntaxException {
		// Builds the URI from the file-scheme form after OneProcCompilation.formatURI.
		return new URI(OneProcCompilation.formatURI(addFileScheme(path)));
	}

	public static String relativize2(String src, String trg) {
		// Example: src "a/b/c.md" and trg "a/d/e.md" share "a", so the result is "../d/e.md".
		String part1[] = src.split("/");
		String part2[] = trg.split("/");
		int srcPartCount = part1.length;
		int trgPartCount = part2.length;

		int start = 0;
		// The file name of src is never compared, only its directories.
		for (int i = 0; i < srcPartCount - 1; i++) {
			if (part2.length > i)
				if (part2[i].equals(part1[i])) {
					start++;
				} else
					break;
		}
		String retour = "";

		// One "../" per src directory below the shared prefix.
		for (int i = start; i < srcPartCount - 1; i++) {
			retour += "../";
		}

		// trg must have a segment beyond the shared prefix, or this index throws
		// ArrayIndexOutOfBoundsException.
		String retour2 = part2[start];

		for (int i = start + 1; i < trgPartCount; i++) {
			retour2 += "/" + part2[i];
		}

		return retour + retour2;
	}

	public static String relativizeURI(String srcRef, String trgRef) throws URISyntaxException {
		// Both references are formatted and normalised so that "." and ".." segments do not
		// disturb the segment comparison.
		URI srcURI = new URI(OneProcCompilation.formatURI(srcRef)).normalize();
		URI trgURI = new URI(OneProcCompilation.formatURI(trgRef)).normalize();
		String src = srcURI.toASCIIString();
		String trg = trgURI.toASCIIString();
		// Both strings are assumed to begin with "file:", which is cut blindly.
		src = src.substring("file:".length());
		trg = trg.substring("file:".length());

		String part1[] = src.split("/");
		String part2[] = trg.split("/");
		// The last segment of the shorter path is excluded from the comparison, so a file name is
		// never treated as a shared directory.
		int min = part1.length > part2.length ? part2.length : part1.length;

		String common = "/";

		// "/p/a/x.md" against "/p/b/y.md" gives common "/p/"; the empty segment before the leading
		// slash is skipped.
		for (int i = 0; i < min - 1; i++) {
			if (part1[i].equals(part2[i])) {
				if (!part1[i].equals(""))
					common += part1[i] + "/";
			} else
				break;
		}

		src = src.substring(common.length());
		// Only src's directory part is kept, e.g. "a/".
		src = src.substring(0, src.lastIndexOf("/") + 1);
		trg = trg.substring(common.length());

		// Each remaining src directory becomes "../", so "a/" plus "b/y.md" gives "../b/y.md".
		src = src.replaceAll("[^/]+/", "../");

		// getPath returns the decoded path, so "%20" in the result comes back as a space.
		return new URI(src + trg).normalize().getPath();
	}

	public static String relativize(String path1, String path2) throws URISyntaxException {
		URI uri = pathToURI(path1);
		URI uri2 = pathToURI(path2);
		// path2 is the base: URI.relativize gives path1 relative to path2, and returns path1's URI
		// unchanged when path2 is not a prefix of it.
		return uri2.relativize(uri).toString();
	}

	public static String normalizeURI(String path1) throws URISyntaxException {
		// Spaces are encoded first so the URI parses; normalize then removes "." and ".."
		// segments.
		URI uri = pathToURI(path1.replaceAll(" ", "%20")).normalize();
		return uri.toString();
	}
	
	public static String resolveURI(String uri) {
		return OneProcCompilation.unformatURI(uri);
	}

	public static Document pathToDocument(String path)
			throws ParserConfigurationException, SAXException, IOException {
		// try-with-resources closes the stream even when parsing fails.
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so the parser does not
			// fetch outside content named in the document.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			return docBuilder.parse(in);
		}
	}

	public static List getFileLines(String path) throws IOException, URISyntaxException {
		// Lines are read with the platform default charset and returned without line terminators.
		URI uri = pathToURI(path.replace(" ", "%20"));
		File file = new File(uri);
		// Both readers are closed when the method leaves, whether by return or by exception.
		try (FileReader freader = new FileReader(file); LineNumberReader lnreader = new LineNumberReader(freader)) {
			String line = "";
			List retour = new ArrayList();
			while ((line = lnreader.readLine()) != null) {
				retour.add(line);
			}
			return retour;
		}
	}

	public static String getFileInfo(String path, String infoName) throws URISyntaxException {
		// Before the URI is built, "//" and pairs of backslashes collapse to one '/'.
		URI uri = pathToURI(path.replace(" ", "%20").replace("//", "/").replace("\\\\", "/"));
		if (infoName.equals("name"))
			return new File(uri).getName();
		if (infoName.equals("exists")) {
			return (new File(uri).exists()) ? "true" : "false";
		}

		if (infoName.equals("parent")) {
			return (new File(uri).getParent());
		}
		// "a/b.tar.gz" gives "gz"; a name without a dot gives ""; an unknown infoName returns
		// null.
		if (infoName.equals("extension")) {
			String str = new File(uri).getName();
			return (str.lastIndexOf(".") > -1) ? str.substring(str.lastIndexOf(".") + 1) : "";
		}
		return null;

	}

	public static String resolveExpressionPath(String refPath, String vExpression) {
		// Rewrites each "${name}" relative to refPath. With refPath "a.b.c", "${../x}" gives
		// "${a.b.x}" and "${y}" gives "${a.b.c.y}".
		String ret = "";
		int j = 0;
		int nextJ = 0;
		// Each pass starts after the previous closing brace, so text between variables is copied
		// once.
		while ((j = vExpression.indexOf("${", nextJ)) != -1) {
			String currentRef = refPath;
			if (j != -1) {
				ret += vExpression.substring(nextJ, j);
				nextJ = vExpression.indexOf("}", j);
				if (nextJ != -1) {
					String paramName = vExpression.substring(j + 2, nextJ);
					// Each "../" removes one dotted segment of refPath; the name must start with
					// the "../" sequences, since three characters are cut from its front each
					// time.
					while (paramName.indexOf("../") != -1) {
						if (currentRef.indexOf(".") != -1)
							currentRef = currentRef.substring(0, currentRef.lastIndexOf("."));
						else
							currentRef = "";

						paramName = paramName.substring(3);
					}

					// With an empty refPath, no dot is added, so "${x}" stays "${x}".
					if (!currentRef.equals(""))
						currentRef += ".";
					ret += "${" + currentRef + paramName + "}";
					// nextJ moves past the closing brace for the next search and for the tail
					// copy.
					nextJ++;
				} else {
					// an unclosed "${" is kept as it is, with the rest of the input
					nextJ = j;
					break;
				}
			}
		}
		// An empty ret means no variable was rewritten, so the input is returned unchanged.
		if (ret.equals(""))
			ret = vExpression;
		else
			ret += vExpression.substring(nextJ, vExpression.length());

		return ret;
	}

	public static String[] variableList$(String vExpression) {
		// "${a}$ and ${b}$" gives ["a", "b"]; two characters are cut from each end.
		return variableList(vExpression, "\\$\\{", 2, "[^{^}]*", "\\}\\$", 2);
	}

	public static String[] variableListAll(String vExpression) {
		// Markers are kept, so "%{a}%" is returned whole; the start and end markers may differ, as
		// in "${a}%".
		return variableList(vExpression, "(\\$|%|#)\\{", 0, "[^{^}]*", "\\}(\\$|%|#)", 0);
	}

	/*
	 * Donne la liste des variables (start + middle + end) a l'interieur d'une
	 * chaine donnee, sans les marques de debut et de fin.
	 */
	public static String[] variableList(String vExpression, String start, int startTrimLength, String middle, String end, int endTrimLength) {
		// The three parts are joined into one regex; the trim lengths are character counts removed
		// from each end of a match.
		Pattern pDeb = Pattern.compile(start + middle + end);
		Matcher mDeb = pDeb.matcher(vExpression);
		ArrayList<String> vars = new ArrayList<String>();
		
		while (mDeb.find()) {
			int iDeb = mDeb.start();
			int iFin = mDeb.end();
			// Names may not contain '{', '}' or '^', as the middle class excludes them.
			String var = vExpression.substring(iDeb + startTrimLength, iFin - endTrimLength);
			vars.add(var);
		}
		
		String[] retour = new String[vars.size()];
		vars.toArray(retour);
		return retour;
	}

	public static String[] distinctVariableList(String vExpression) {
		// Duplicate names collapse into one entry; HashMap gives no guaranteed order for the
		// result.
		Pattern pDeb = Pattern.compile("\\$\\{[^}]*\\}\\$");
		Matcher mDeb = pDeb.matcher(vExpression);
		Map<String, String> hashMap = new HashMap<String, String>();

		while (mDeb.find()) {
			int iDeb = mDeb.start();
			int iFin = mDeb.end();
			hashMap.put(vExpression.substring(iDeb + 2, iFin - 2), "true");
		}
		String[] retour = new String[hashMap.size()];
		hashMap.keySet().toArray(retour);
		return retour;
	}

	/**
	 * transform a string holding $variables into an XPath expression:
	 * a concat('...',$var,'...') when variables are found, a quoted string otherwise
	 */

	public static String concatVariable(String vExp) {
		// Uses '$' as the start mark and no end mark.
		return concatVariable(vExp, "\\$", "");
	}

	public static String concatVariable(String vExp, String startMark, String endMark) {
		// LightParser masks parts of the input before the variable scan, and restore puts them
		// back before the concat is built.
		LightParser lp = new LightParser(vExp);
		lp.parse();
		String str = lp.remove();
		String ret = str;
		// A variable name starts with a letter, '_' or ':' and continues with letters, digits,
		// '-', '.', '_' or ':'.
		Pattern pDeb = Pattern.compile(startMark + "[_:A-Za-z][-._:A-Za-z0-9]*" + endMark);
		Matcher mDeb = pDeb.matcher(str);
		Map<String, String> map = new HashMap<>();
		int i = 0;

		while (mDeb.find()) {
			int iDeb = mDeb.start();
			int iFin = mDeb.end();
			// Backslashes are dropped from the marks so their literal lengths are trimmed, e.g.
			// "\\$" counts as one character.
			String match = str.substring(iDeb + startMark.replace("\\", "").length(),
					iFin - endMark.replace("\\", "").length());
			if (map.get(match) == null) {
				String tmp = "\u00a4\u00a4\u00a4VAR" + i++ + "\u00a4\u00a4\u00a4";
				map.put(tmp, match);
				// replaceFirst turns the first remaining occurrence into a placeholder, so
				// repeated occurrences of a variable each get their own placeholder in turn.
				ret = ret.replaceFirst(startMark + match + endMark, tmp);
			}
		}
		ret = lp.restore(ret, true);
		Iterator<?> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Example: "a $x b" becomes "a ',$x,' b", and after wrapping "concat('a ',$x,' b')";
			// the escaped "\\$" puts a literal '$' into the replacement.
			String replacement = "',\\$" + value + ",'";
			ret = ret.replaceAll(key, replacement);
		}

		// Without variables the text is only quoted: "abc" becomes "'abc'".
		if (map.size() > 0)
			ret = "concat('" + ret + "')";
		else
			ret = "'" + ret + "'";

		// Occurrences of LightParser.dollarReplace are turned back into '$' in the final
		// expression.
		ret = ret.replaceAll(LightParser.dollarReplace, "\\$");

		return ret;
	}

	/*
	 * Donne la liste des motifs trouves par pattern, sans leur premier et
	 * dernier caractere.
	 */
	public static String[] motifList(String vExpression, String pattern) {
		// A null input gives an empty array; each match must be at least two characters long,
		// since one character is cut from each end, so "{a}" gives "a".
		if (vExpression != null) {
			Pattern pDeb = Pattern.compile(pattern);
			Matcher mDeb = pDeb.matcher(vExpression);
			ArrayList<String> vars = new ArrayList<String>();
			while (mDeb.find()) {
				int iDeb = mDeb.start();
				int iFin = mDeb.end();
				String var = vExpression.substring(iDeb + 1, iFin - 1);
				vars.add(var);
			}

			String[] retour = new String[vars.size()];
			vars.toArray(retour);
			return retour;
		} else
			return new String[0];
	}

	// ${work}$ ${rep}$ du context value
	public static String resolveExpressionValue(NodeInfo node) throws XPathException, XPathExpressionException
	{
		// Replaces each "${name}$" with the @value of a parameter named name on an ancestor.
		XPathEvaluator e = getXPathEvaluator(node, null);
		String vExpression = node.getStringValue();
		String ret = vExpression;

		String list[] = variableList$(vExpression);

		for (String paramName : list)
		{
			// The string of the node set comes from its first member in document order, i.e. from
			// the outermost ancestor that has such a parameter; no match gives "".
			String value = e.evaluate("ancestor::*/parameter" + "[@name='" + paramName + "'][1]/@value", node);
			if (value != null && value.equals("")) {
				value = "";
			}
			if (value != null) {
				// '$' in the value is masked before replaceAll, where '$' would be read as a group
				// reference, and restored afterwards.
				value = value.replaceAll("\\$", "\u00b5\u00a4\u00b5\u00a4");
				ret = ret.replaceAll("\\$\\{" + paramName + "\\}\\$", value);

				ret = ret.replaceAll("\u00b5\u00a4\u00b5\u00a4", "\\$");
			}
		}
		return ret;
	}

	// ${work} ${rep} du context value
	public static String resolveExpressionValueBack(NodeInfo node)
	{
		// Resolves each "${name}" or "${path/name}" to an ancestor parameter's @value, or to
		// "None" when that value is empty. A null string, or any XPath setup or compilation error,
		// also gives "None".
		String vExpression = node.getStringValue();
		if (vExpression != null)
		{
			try
			{
				// A new XPathFactory for Saxon's object model is created on every call, and the
				// chosen provider is printed to standard error each time.
				XPathFactory xpf = XPathFactory.newInstance("http://saxon.sf.net/jaxp/xpath/om");
				XPath xpe = xpf.newXPath();
				System.err.println("Loaded XPath Provider " + xpe.getClass().getName());

				NodeInfo doc = node;

				String ret = "";
				int j = 0;
				int nextJ = 0;
				while ((j = vExpression.indexOf("${", nextJ)) != -1)
				{
					if (j != -1)
					{
						ret += vExpression.substring(nextJ, j);
						nextJ = vExpression.indexOf("}", j);

						if (nextJ != -1)
						{
							String paramName = vExpression.substring(j + 2, nextJ);

							String path = "";

							// "${dir/name}" splits at the last '/', so the parameter is searched
							// from the nodes that "dir/" selects.
							if (paramName.indexOf("/") != -1)
							{
								path = paramName.substring(0, paramName.lastIndexOf("/") + 1);
								paramName = paramName.substring(paramName.lastIndexOf("/") + 1);
							}

							path += "ancestor::*/parameter" + "[@name='" + paramName + "'][1]/@value";

							XPathExpression findParam = xpe.compile(path);
							String temp = findParam.evaluate(doc);

							// An empty value becomes "None", so a missing parameter is visible in
							// the output.
							if (temp.equals(""))
								temp = "None";
							ret += temp;
							nextJ++;
						}
					}
				}
				if (ret.equals(""))
					ret = vExpression;
				else
					ret += vExpression.substring(nextJ, vExpression.length());

				return ret;

			}
			catch (XPathFactoryConfigurationException | XPathExpressionException e)
			{
				e.printStackTrace();
			}
		}

		return "None";
	}

	public static String includeFile(String relativePath, String currentPath) throws URISyntaxException, IOException {
		// The paths are joined by plain concatenation, so currentPath must end with '/' for
		// relativePath to land inside it.
		String path = currentPath + relativePath;
		// Formatted, parsed and normalised, so ".." segments in relativePath are resolved before
		// the file is opened.
		path = OneProcCompilation.formatURI(path);

		URI uri = new URI(path);

		uri = uri.normalize();
		File file = new File(uri);

		try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(
				fis)) {
			StringBuilder sb = new StringBuilder();
			// Decodes with the charset named by the file.encoding system property, in 8 KiB
			// chunks, and returns the whole content.
			try (InputStreamReader isr = new InputStreamReader(bis, System.getProperty("file.encoding"))) {
				int count;
				char[] chars = new char[8 * 1024];
				while ((count = isr.read(chars)) != -1) {
					sb.append(chars, 0, count);
				}
			}
			return sb.toString();
		}

	}

	/*
	 * @Param : fileName such as MyGraph.proc.tech.md
	 * 
	 * @return resultat : tech.tech
	 * 
	 */

	public static String getTechFileName(String fileName) {
		// The dots in the regex match any character; for "MyGraph.proc.tech.md" the leftmost match
		// is ".tech.md".
		Pattern pDeb = Pattern.compile(".[^.]*.md");
		Matcher mDeb = pDeb.matcher(fileName);
		String mdBasedFile = null;
		if (mDeb.find()) {
			// The leading character is cut and the first "md" becomes "tech", giving "tech.tech";
			// with no match, the result is null.
			mdBasedFile = fileName.substring(mDeb.start() + 1, mDeb.end());
			mdBasedFile = mdBasedFile.replaceFirst("md", "tech");
		}
		return mdBasedFile;
	}

	/*
	 * @Param : fileName such as MyGraph.proc.tech.md
	 * 
	 * @return resultat : [proc.tech.md, MyGraph.proc.tech.md]
	 */

	public static List getPrecFiles(String fileName) {
		ArrayList<String> array = new ArrayList<String>();

		// For "MyGraph.proc.tech.md" the matches start at "MyGraph.", "proc.", "tech." and "md",
		// so the list is [md, tech.md, proc.tech.md, MyGraph.proc.tech.md].
		Pattern pDeb = Pattern.compile(".[^.]*.");
		Matcher mDeb = pDeb.matcher(fileName);
		while (mDeb.find()) {
			String file = fileName.substring(mDeb.start());
			array.add(0, file);
		}

		// After "md" is dropped, "tech.md" becomes "tech.tech" and is then dropped too; a name
		// that yields fewer than three matches makes one of these calls throw
		// IndexOutOfBoundsException.
		array.remove(0);
		array.set(0, array.get(0).replaceFirst("md", "tech"));
		array.remove(0);
		return array;
	}

	public static String[] split(String str, String regex) {
		// The string helpers below delegate to Strings unchanged.
		return Strings.split(str, regex);

	}

	public static int countOf(String str, String exp) {
		return Strings.countOf(str, exp);
	}

	public static String replace(String str, String target, String replacement) {
		return Strings.replace(str, target, replacement);
	}

	public static String replaceAll(String str, String target, String replacement) {
		return Strings.replaceAll(str, target, replacement);
	}

	public static String replaceAll3(String src, String start, String newStart, String middle, String newMiddle,
			String end, String newEnd) {
		return Strings.replaceAll3(src, start, newStart, middle, newMiddle, end, newEnd);
	}

	public static String replaceAll(String src, String[] regexp, String[] replacement) {
		return Strings.replaceAll(src, regexp, replacement);
	}

	public static String replaceAll2(String src, String regex1, String regex2, String replacement) {
		return Strings.replaceAll2(src, regex1, regex2, replacement);
	}

	/*
	 *
	 * GESTION DE XPATH PERFORMANT
	 *
	 */

	/**
	 * create a NodeInfo Cache 
	 * 
	 * @param  c      XPath context
	 * @param  convertFile
	 * @param  query  query to perform
	 * @return NodeInfo		
	 */

	public static NodeInfo xpathCache(XPathContext c, NodeInfo convertFile, String query) throws XPathExpressionException
	{
		// The cache helpers below delegate to XpathCache.
		return XpathCache.xpathCache(c, convertFile, query);
	}

	/**
	 * 
	 * @param c
	 *            XPath context
	 * @param query
	 *            Query
	 * @return NodeInfo node cached
	 * @throws XPathExpressionException 
	 */
	public static NodeInfo xpathCache(XPathContext c, String query) throws XPathExpressionException
	{
		return XpathCache.xpathCache(c, query);
	}

	/**
	 * 
	 * 
	 * @param c
	 * @param name
	 * @return NodeInfo node cached
	 */
	public static NodeInfo getNode(XPathContext c, String name) throws XPathExpressionException
	{
		return XpathCache.getNode(c, name);
	}

	public static NodeInfo putNode(XPathContext c, String name, NodeInfo nodeInfo) throws XPathExpressionException
	{
		return XpathCache.putNode(c, name, nodeInfo);
	}

	/**
	 * 
	 * reset the Xpath cache
	 * 
	 */
	public static void resetXpathCache()
	{
		XpathCache.resetXpathCache();
	}

	private static String getDocumentKey(NodeInfo	context, String file) throws URISyntaxException {
		// The file is resolved against the context's base URI, then "[", "]" and "%" are
		// unescaped, so keys keep those characters literally.
		URI baseUri = pathToURI(context.getBaseURI());	
		URI resolved = baseUri.resolve(OneProcCompilation.formatURI(file));
		return resolved.toString()
			.replace("%5B", "[")
			.replace("%5D", "]")
			.replace("%25", "%"); 
	}
	public static DocumentInfo document(XPathContext ctx, NodeInfo context, String file)
			throws URISyntaxException, TransformerException {

		// The same key names the document in both pools and is the source of the File that is
		// checked for existence.
		String documentKey=getDocumentKey(context, file);
		
		URI uri = new URI(OneProcCompilation.formatURI(documentKey));
		// The key must be an absolute file: URI, as the File constructor requires.
		File fileToRead = new File(uri);
	
		DocumentInfo doc = null;
		
		// Only under Configuration4Generation, a missing file is replaced by its ".tmp" sibling;
		// the key is recomputed for the new name.
		if (!fileToRead.exists() && context.getConfiguration() instanceof Configuration4Generation) {
			fileToRead = new File(new URI(uri.toString() + ".tmp"));
			file=file+".tmp";
			documentKey=getDocumentKey(context, file);
		}

		// The global pool is checked first, then the controller's pool, and only then is the
		// document built.
		doc = context.getConfiguration().getGlobalDocumentPool().find(documentKey);
		if (doc == null && ctx != null) {
			doc = ctx.getController().getDocumentPool().find(documentKey);
		}
		if (doc == null) {
			// The configuration's URI resolver receives the relative file and the base URI, not
			// the computed key.
			Source source = context.getConfiguration().getURIResolver().resolve(file,context.getBaseURI());

			try {

				doc = context.getConfiguration().buildDocument(source);

			} catch (Exception ex) {
			
				throw new TransformerException(ex);
			}
		}
		// Whatever document was found is registered again in the global pool under the key, so
		// later calls from other controllers find it there.
		if (doc != null) {
			context.getConfiguration().getGlobalDocumentPool().add(doc, documentKey);
		}
		return doc;
	}

	/**
	 * 
	 * mark the columns of a select part through ColunmVisitor
	 * 
	 * @param  selectPart
	 * @param  mode
	 * @return modified column
	 */
	

	public static String markColunm(String selectPart, int mode) throws Exception {
		// Delegates column marking of the select part to ColunmVisitor with the given mode.
		return ColunmVisitor.markColumn(selectPart, mode);
	}
	/**
	 * 
	 * reset the xpath pattern mapper
	 * 
	 */

	public static void resetXpathPatternMapper()
	{
		// Only sets the field to null; a caller must assign a new map before using it again.
		xpathPatternMapper = null;
	}

	/**
	 * Public static mapper between XPath pattern strings, null after resetXpathPatternMapper.
	 */
	public static TreeMap<String, String> xpathPatternMapper;

	/**
	 * Public static cache of nodes keyed by string; it stays null until resetXpathExpressionCache
	 * runs.
	 */
	public static TreeMap<String, NodeInfo> xpathExpressionCache=null;
	
	public static void resetXpathExpressionCache()
	{
		// Replaces the map, which discards every cached entry.
		xpathExpressionCache = new TreeMap<String, NodeInfo>();

	}
	
	// cache of getRef results
	private static TreeMap<String, List> refCache=null;
	public static void resetRefCache()
	{
		// Installing a new map both clears old results and switches caching on in getRef.
		refCache = new TreeMap<String, List>();
		
	}
	
	// cache of the levels found by getLevel
	public static void resetMapLevel()
	{
		// Entries from both getLevel and getLevelByRef are discarded, as they share this map.
		mapLevel = new TreeMap<String, NodeInfo>();
		
	}
	
	
	public static String pattern(XPathContext c, String p)
	{
		// The cast selects the pattern overload that builds a p1..p9 resolver.
		return pattern(c, p, (ValueRepresentation) null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1)
	{
		return pattern(c, p, param1, null, null, null, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2)
	{
		return pattern(c, p, param1, param2, null, null, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3)
	{
		return pattern(c, p, param1, param2, param3, null, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3, ValueRepresentation param4)
	{
		return pattern(c, p, param1, param2, param3, param4, null, null, null, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3, ValueRepresentation param4, ValueRepresentation param5)
	{
		return pattern(c, p, param1, param2, param3, param4, param5, null, null, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3, ValueRepresentation param4, ValueRepresentation param5,
			ValueRepresentation param6)
	{
		return pattern(c, p, param1, param2, param3, param4, param5, param6, null, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3, ValueRepresentation param4, ValueRepresentation param5, ValueRepresentation param6,
			ValueRepresentation param7)
	{
		return pattern(c, p, param1, param2, param3, param4, param5, param6, param7, null, null);
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3, ValueRepresentation param4, ValueRepresentation param5, ValueRepresentation param6,
			ValueRepresentation param7, ValueRepresentation param8)
	{
		return pattern(c, p, param1, param2, param3, param4, param5, param6, param7, param8, null);
	}

	public static String pattern(XPathContext c, String p, XPathVariableResolver xPathVariableResolver)
	{
		// A null or empty pattern is returned as it is.
		if (p != null && !p.equals(""))
		{
			// Expands each {xpath} block with the evaluated string values, then each [xpath] block
			// with the first result of mdj:xpath. Example: "id={@id}" on an element with id "7"
			// gives "id=7", and "{{" and "}}" stay as literal braces.
			RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(p);
			p = rarsc.remove();
			String startAcc = "\u00a4\u20ac\u20ac\u00a4";
			String endAcc = "\u00a4\u00a3\u00a3\u00a4";
			String startCroch = "\u00a4\u20ac\u00a3\u00a4";
			String endCroch = "\u00a4\u00a3\u20ac\u00a4";
			// Doubled braces are masked first so the block scan does not treat them as
			// expressions.
			p = p.replaceAll("\\{\\{", startAcc);
			p = p.replaceAll("\\}\\}", endAcc);
			// Blocks cannot nest, because a block ends at its first '}'.
			String list[] = motifList(p, "\\{[^}]*\\}");

			for (String code : list)
			{
				Object evaluated = null;
				// A context item that is not a node leaves evaluated null, so the block is
				// replaced by "".
				if (c.getContextItem() instanceof NodeInfo)
				{
					try
					{
						evaluated = evaluate(c, (NodeInfo) c.getContextItem(), code,
								xPathVariableResolver);
					}
					catch (XPathException | XPathExpressionException | XSLException e)
					{
						e.printStackTrace();
					}
				}
				
				String value = "";
				// Node-set results are concatenated as string values, with no separator.
				if (evaluated instanceof List)
				{

					for (Object elt :((List)evaluated))
					{
						if (elt instanceof ValueRepresentation)
						{
							try
							{
								value += ((ValueRepresentation) elt).getStringValue();
							}
							catch (XPathException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							value += elt.toString();
						}

					}
				}
				else if (evaluated instanceof String)
				{
					value = ((String) evaluated);
				}
				else if (evaluated != null)
				{
					value = evaluated.toString();
				}
				// Brackets in the value are masked so the later [..] pass does not evaluate text
				// produced here.
				value = value.replaceAll("\\[", startCroch);
				value = value.replaceAll("\\]", endCroch);
				// The code is regex-escaped because the block text is used as the search pattern.
				p = replaceAll(p, "\\{" + replaceRegexpString(code) + "\\}", value);
			}

			// Doubled brackets are masked, like doubled braces, before the bracket blocks are
			// scanned.
			p = p.replaceAll("\\[\\[", startCroch);
			p = p.replaceAll("\\]\\]", endCroch);
			list = motifList(p, "\\[[^]]*\\]");

			for (String code : list)
			{
				List<String> evaluatedList = null;
				if (c.getContextItem() instanceof NodeInfo)
				{
					try
					{
						// Each [code] is passed back through this class's xpath function as the
						// motif "[code]", so code must not contain an apostrophe.
						evaluatedList = ((List<String>) evaluate(c, (NodeInfo) c.getContextItem(),
								"mdj:xpath(.,'[" + code + "]')"));
					}
					catch (XPathException | XPathExpressionException | XSLException e)
					{
						e.printStackTrace();
					}
				}
				Object value = "";
				// Only the first item is used; an error or an empty result gives "".
				if (evaluatedList != null && evaluatedList.size() > 0)
					value = evaluatedList.get(0);
				p = replaceAll(p, "\\[" + replaceRegexpString(code) + "\\]", value.toString());
			}

			// Masked variable tags are restored first, then the literal brace and bracket markers.
			p = rarsc.restore(p);
			p = p.replaceAll(startAcc, "{");
			p = p.replaceAll(endAcc, "}");
			p = p.replaceAll(startCroch, "[");
			p = p.replaceAll(endCroch, "]");

			return p;

		}
		else
		{
			return p;
		}
	}

	public static String pattern(XPathContext c, String p, ValueRepresentation param1, ValueRepresentation param2,
			ValueRepresentation param3, ValueRepresentation param4, ValueRepresentation param5, ValueRepresentation param6,
			ValueRepresentation param7, ValueRepresentation param8, ValueRepresentation param9)
	{
		// A resolver is built only when one of the first four parameters is non-null; otherwise
		// $p5..$p9 are left to EvaluationVariableResolver's other lookup steps.
		return pattern(c, p,
				param1 == null && param2 == null && param3 == null && param4 == null ? null
						: new XPathVariableResolver()
						{
							@Override
							public Object resolveVariable(QName variableName)
							{
								String v = variableName.getLocalPart();

								if (v.equals("p1"))
									return param1;
								if (v.equals("p2"))
									return param2;
								if (v.equals("p3"))
									return param3;
								if (v.equals("p4"))
									return param4;
								if (v.equals("p5"))
									return param5;
								if (v.equals("p6"))
									return param6;
								if (v.equals("p7"))
									return param7;
								if (v.equals("p8"))
									return param8;
								if (v.equals("p9"))
									return param9;

								return null;

							}
						});
	}

	/**
	 * 
	 * patternTest() works as pattern(c,p), but splits the {...} blocks with
	 * PatternParser and replaces each block by the value of its evaluation.
	 *  
	 */
	public static String patternTest(XPathContext c, String p)
	{
		
		// A null or empty pattern is returned as it is.
		if (p != null && !p.equals(""))
		{
			
			RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(p);
			p = rarsc.remove();
			String startAcc = "\u00a4\u20ac\u20ac\u00a4";
			String endAcc = "\u00a4\u00a3\u00a3\u00a4";
			String startCroch = "\u00a4\u20ac\u00a3\u00a4";
			String endCroch = "\u00a4\u00a3\u20ac\u00a4";
			p = p.replaceAll("\\{\\{", startAcc);
			p = p.replaceAll("\\}\\}", endAcc);	
			String value = "";		

			// PatternParser splits the text into Other parts, copied as they are, and Block parts,
			// each evaluated once with no extra resolver.
			for(Object o : PatternParser.parse(p, 1) ){
				
				if(o instanceof PatternParser.Other){
					
					value +=((PatternParser.Other) o).getStr();
				}
				else{

					Object evaluated = null;
					if (c.getContextItem() instanceof NodeInfo)
					{
						try
						{
							// A context item that is not a node, or an evaluation error, makes the
							// block contribute "".
							evaluated = evaluate(c, (NodeInfo) c.getContextItem(), ((PatternParser.Block)o).getStr());
						}
						catch (XPathException e)
						{
							e.printStackTrace();
						} catch (XPathExpressionException e) {
							e.printStackTrace();
						} catch (XSLException e) {
							e.printStackTrace();
						}
					}
	
					String tmp="";
					if (evaluated instanceof List)
					{
	
						for (Object elt :((List)evaluated))
						{
							if (elt instanceof ValueRepresentation)
							{
								try
								{
									tmp+= ((ValueRepresentation) elt).getStringValue();
								}
								catch (XPathException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								tmp+= elt.toString();
							}
						}
					}
					else if (evaluated instanceof String)
					{
						tmp = ((String) evaluated);
					}
					else if (evaluated != null)
					{
						tmp = evaluated.toString();
					}
					// Brackets in evaluated text are masked so the bracket pass below leaves them
					// alone.
					tmp = tmp.replaceAll("\\[", startCroch);
					tmp = tmp.replaceAll("\\]", endCroch);
					value+=tmp;				
				}
			}

			// The rebuilt text replaces p before the same bracket pass that pattern() uses.
			p =value;
			p = p.replaceAll("\\[\\[", startCroch);
			p = p.replaceAll("\\]\\]", endCroch);
			
			String list[] = motifList(p, "\\[[^]]*\\]");

			for (String code : list)
			{
				List<String> evaluatedList = null;
				if (c.getContextItem() instanceof NodeInfo)
				{
					try
					{
						// Same bracket handling as in pattern: the first result of mdj:xpath
						// replaces each [code].
						evaluatedList = ((List<String>) evaluate(c, (NodeInfo) c.getContextItem(),
								"mdj:xpath(.,'[" + code + "]')"));
					}
					catch (XPathException | XPathExpressionException | XSLException e)
					{
						e.printStackTrace();
					}
				}
				Object evaluated = "";
				if (evaluatedList != null && evaluatedList.size() > 0)
					evaluated = evaluatedList.get(0);
				p = replaceAll(p, "\\[" + replaceRegexpString(code) + "\\]", evaluated.toString());
			}

			p = rarsc.restore(p);
			p = p.replaceAll(startAcc, "{");
			p = p.replaceAll(endAcc, "}");
			p = p.replaceAll(startCroch, "[");
			p = p.replaceAll(endCroch, "]");

			return p;

		}
		else
		{
			return p;
		}
	}
	
	/**
	 * replace regexp string ( return same string seen as non regexp)
	 * 
	 * @param path
	 * @return path after replace
	 * 
	 */
	public static String replaceRegexpString(String path){
		
		// Example: "a.b(c)" gives "a\.b\(c\)"; null gives null.
		if(path !=null){
			
			String result = "" ;		
			for(int i = 0;i<path.length();i++){
				
			    char c = path.charAt(i);
				String tmp ="";
				tmp+=c;
				// Only [ ] { } ( ) + * . ^ $ ? are escaped; other characters, including '|' and
				// '\', are copied unchanged.
				if (tmp.matches("\\[|\\]|\\}|\\{|\\(|\\)|\\+|\\*|\\.|\\^|\\$|\\?"))
					result+="\\";
				result+=c;			 			    
			}
			return result;
		}
		else return null;		
	}

	
	public static String reduceUUID(String uuid)
	{
		// The first eight bytes of the string, in the platform default encoding, are read as a
		// big-endian long and written in base 36. Strings that share those bytes give the same
		// result, a negative long gives a leading '-', and fewer than eight bytes throws
		// BufferUnderflowException.
		long l = ByteBuffer.wrap(uuid.getBytes()).getLong();
		return Long.toString(l, 36);
	}

	public static String toJavaProperties(NodeInfo context) throws Exception {
		// Builds a properties text from the attributes of context and from its children that carry
		// a non-empty @position.
		Properties prop = new Properties();

		XPathEvaluatorI e = getXPathEvaluator(context, null);
		{
			// Each attribute becomes a property named by its display name, prefix included.
			for(Object oe:((Collection)e.evaluate("@*", context, XPathConstants.NODESET)))
			{
				String s=((NodeInfo)oe).getDisplayName();
				String v=((NodeInfo)oe).getStringValue();
				prop.put(s, v);
			}
		}
		
		// Children without @position are skipped, since comparing an empty node set with '' is
		// false.
		for(Object o:((Collection)e.evaluate("*[@position!='']", context, XPathConstants.NODESET)))
		{
			// Fields are joined with '|', so a key or text containing '|' would shift the fields
			// split below.
			String s=((String)e.evaluate("concat(./name(), '|', @position, '|', @key , '|', ./text())", o, XPathConstants.STRING));				
			// keep trailing empty fields (empty key or text)
			String p[]=s.split("\\|", -1);
			// Example: <col position="2" key="k">abc</col> gives "col.2=abc" and "col.2.key=k";
			// the key line is written only for a non-empty @key.
			prop.put(p[0]+"."+p[1],p[3]);
			
			if(!p[2].isEmpty()) {
				prop.put(p[0]+"."+p[1]+".key",p[2]);
			}
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		prop.store(bos,null);
		// Properties.store writes a comment line with the current date and escapes other
		// characters, and the bytes are decoded as UTF-8.
		return new String(bos.toByteArray(), "UTF-8");
	}

	public static String formatUriPreservingFragment(String path) {
		// String.split drops trailing empty parts, so "a#b#" splits into two parts and is returned
		// unchanged.
		String[] p = path.split("#");
		// With two or more '#', all but the last become "%23": "a#b#c" gives "a%23b#c", keeping
		// only the last '#' as the fragment separator.
		if (p.length > 2) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < p.length; i++) {
				if (i == p.length - 1) {
					b.append("#");
				}
				else if (i > 0) {
					b.append("%23");
				}
				b.append(p[i]);
			}
			return b.toString();
		}
		return path;
	}
}
