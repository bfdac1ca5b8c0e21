/*
 * Extends Saxon's JAXP XPath evaluator so that expressions see a fixed prefix table and run under
 * a controller chosen by the caller. initNamespaces installs a namespace context backed by
 * NAMESPACES, and initControler binds the controller used by every later compile2 call. Both
 * compile and evaluate2 go through compile2, so they share the same static context, slot
 * allocation and controller choice.
 */
package com.zenriza.xsl.global;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.xpath.JAXPXPathStaticContext;
import net.sf.saxon.xpath.XPathEvaluator;

/**
 * XPath evaluator of the extension library. Expressions compile to XPathExpressionImplI, which runs
 * them with the bound controller (the running stylesheet's), or with a controller of this
 * evaluator's configuration when none is bound.
 */
public class XPathEvaluatorI extends XPathEvaluator {

	/**
	 * Prefixes known to the expressions: those of the generated stylesheet headers, plus indyF.
	 */
	public static final Map<String, String> NAMESPACES;
	static {
		// Insertion order matters: prepareToParse1 declares the prefixes in this order, and
		// getPrefix returns the first match, so for the Functions URI shared by mdj and indyF it
		// returns mdj.
		Map<String, String> ns = new LinkedHashMap<String, String>();
		ns.put("mdj", "java:com.zenriza.xsl.global.Functions");
		ns.put("mdv", "java:com.zenriza.xsl.global.Variables");
		ns.put("mds", "java:com.zenriza.xsl.global.Strings");
		ns.put("indyF", "java:com.zenriza.xsl.global.Functions");
		ns.put("xsl", NamespaceConstant.XSLT);
		ns.put("saxon", NamespaceConstant.SAXON);
		ns.put("fn", NamespaceConstant.FN);
		ns.put("xs", NamespaceConstant.SCHEMA);
		ns.put("ref", "http://www.stambia.com/ref");
		ns.put("tech", "http://www.stambia.com/tech");
		ns.put("indyParse", "http://www.stambia.com/indyParse");
		ns.put("ecore", "http://www.eclipse.org/emf/2002/Ecore");
		ns.put("proc", "http://www.example.org/proc");
		ns.put("func", "http://www.stambia.com/func");
		ns.put("rdbms", "http://www.stambia.com/rdbms");
		ns.put("md", "http://www.stambia.com/md");
		ns.put("user", "http://www.stambia.com/user");
		ns.put("UUID", "java.util.UUID");
		ns.put("map", "http://www.stambia.com/map");
		ns.put("saxono", "http://www.example.org/saxono");
		ns.put("xslo", "http://www.example.org/xslo");
		ns.put("gen", "java:com.zenriza.xsl.gene.GenerationMap");
		// Read-only because this one static map is shared by all evaluators and by Strings.
		NAMESPACES = Collections.unmodifiableMap(ns);
	}

	/**
	 * Package-visible so XPathEvaluatorManager can compare it before rebinding; while it is null,
	 * compile2 builds a new Controller on each call.
	 */
	Controller controller;

	public XPathEvaluatorI(Configuration config) {
		super(config);
	}

	public XPathEvaluatorI(NodeInfo source) throws XPathException {
		super(source);
	}

	public void initNamespaces() {
		setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				String uri = NAMESPACES.get(prefix);
				// An unbound prefix yields the empty namespace URI instead of null, as the
				// NamespaceContext contract asks.
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				// Linear scan of a small map; the first entry in insertion order wins.
				for (Map.Entry<String, String> e : NAMESPACES.entrySet()) {
					if (e.getValue().equals(namespaceURI)) {
						return e.getKey();
					}
				}
				return null;
			}

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				// Reports at most the single prefix that getPrefix finds, even when several
				// prefixes share the URI.
				return Collections.singletonList(getPrefix(namespaceURI)).iterator();
			}
		});
	}

	public void initControler(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Compiles as XPathEvaluator does. doJavaConversion false keeps the results as Saxon values.
	 */
	public XPathExpressionImplI compile2(String expression, boolean doJavaConversion) throws XPathExpressionException {
		try {
			JAXPXPathStaticContext staticContext = getStaticContext();
			Expression exp = ExpressionTool.make(expression, staticContext, 0, -1, 1, false);
			ExpressionVisitor visitor = ExpressionVisitor.make(staticContext);
			visitor.setExecutable(getExecutable());
			// Checks the expression against any item type, so its result type is not narrowed.
			exp = visitor.typeCheck(exp, Type.ITEM_TYPE);
			// Local range variables get slots in a fresh manager; setStackFrameMap below then
			// sizes the runtime stack frame from it.
			SlotManager map = getConfiguration().makeSlotManager();
			ExpressionTool.allocateSlots(exp, 0, map);
			exp.setContainer(staticContext);
			// A bound controller lets the expression see the running stylesheet's state.
			Controller c = controller != null ? controller : new Controller(getConfiguration(), getExecutable());
			XPathExpressionImplI xpe = new XPathExpressionImplI(exp, c, doJavaConversion);
			xpe.setStackFrameMap(map);
			return xpe;
		} catch (XPathException e) {
			// Saxon errors are wrapped so JAXP callers only have to handle
			// XPathExpressionException.
			throw new XPathExpressionException(e);
		}
	}

	@Override
	public XPathExpression compile(String expr) throws XPathExpressionException {
		// The JAXP entry point always converts results to Java objects.
		return compile2(expr, true);
	}

	public Object evaluate2(String expr, Object context, QName returnType, boolean doJavaConversion)
			throws XPathExpressionException {
		// Compiles again on every call; nothing is cached.
		return compile2(expr, doJavaConversion).evaluate(context, returnType);
	}
}
