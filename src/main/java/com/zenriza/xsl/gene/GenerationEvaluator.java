package com.zenriza.xsl.gene;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tinytree.extension.IExtensionSupport;
import net.sf.saxon.trans.XPathException;

/**
 * Evaluates the "%x{xpath}x%" blocks of the metadata values. The expressions registered for a
 * document are evaluated by {@link #evaluate(XPathContext, NodeInfo)} (called from the
 * configuration evalgraph.xsl) and their results stored in the generation map under their keys.
 */
public class GenerationEvaluator {

	private static final Pattern EXPRESSION = Pattern.compile("%x\\{(.*?)\\}x%", Pattern.DOTALL);

	/** Keys of externalized values start with this prefix; they are evaluated with placeholder support on. */
	private static final String EXTERNALIZED_KEY_PREFIX = "ext.";

	private GenerationMap generationMap;

	/** {nodeId, nodePath, key, expression} in registering order */
	private List<String[]> expressions = new ArrayList<String[]>();

	public GenerationEvaluator(GenerationMap generationMap) {
		this.generationMap = generationMap;
	}

	/**
	 * Registers the expression of the node at nodePath (an XPath from the document node), to be
	 * stored under key. A node without id (nodeId null) has no key anyone reads: it is skipped.
	 */
	public void addEvaluationExpression(String nodeId, String nodePath, String key, String expression) {
		if (nodeId != null) {
			this.expressions.add(new String[] { nodeId, nodePath, key, expression });
		}
	}

	/**
	 * Evaluates every registered expression against its node of document and stores the result
	 * under its key: first the plain keys, then the "ext." keys with placeholder support on (the
	 * externalized attributes read as their values), which is off again at the end.
	 * 
	 * @return an empty string
	 */
	public String evaluate(XPathContext ctx, NodeInfo document) throws XPathException {
		Configuration config = document.getConfiguration();
		IExtensionSupport extension = config instanceof IExtensionSupport ? (IExtensionSupport) config : null;
		boolean externalized = false;
		for (String[] e : this.expressions) {
			if (!e[2].startsWith(EXTERNALIZED_KEY_PREFIX)) {
				this.generationMap.store(e[2], evaluateX(ctx, findNode(document, e[1]), e[3]));
			} else {
				externalized = true;
			}
		}
		if (!externalized) {
			return "";
		}
		try {
			if (extension != null) {
				extension.enablePlaceHolderSupport(true);
			}
			for (String[] e : this.expressions) {
				if (e[2].startsWith(EXTERNALIZED_KEY_PREFIX)) {
					this.generationMap.store(e[2], evaluateX(ctx, findNode(document, e[1]), e[3]));
				}
			}
		} finally {
			if (extension != null) {
				extension.enablePlaceHolderSupport(false);
			}
		}
		return "";
	}

	/**
	 * Replaces each "%x{xpath}x%" of expression by the string value of the XPath evaluated with
	 * node as context item (the items of a sequence joined by a space); other text is kept.
	 */
	public String evaluateX(XPathContext ctx, NodeInfo node, String expression) throws XPathException {
		Matcher m = EXPRESSION.matcher(expression);
		StringBuilder b = new StringBuilder();
		int cur = 0;
		while (m.find()) {
			b.append(expression, cur, m.start());
			XPathExpression x = createExpression(ctx, node, m.group(1));
			SequenceIterator it = x.iterate(x.createDynamicContext(node));
			boolean first = true;
			for (Item i = it.next(); i != null; i = it.next()) {
				if (!first) {
					b.append(' ');
				}
				b.append(i.getStringValue());
				first = false;
			}
			cur = m.end();
		}
		b.append(expression, cur, expression.length());
		return b.toString();
	}

	private NodeInfo findNode(NodeInfo document, String nodePath) throws XPathException {
		XPathExpression x = createExpression(null, document, nodePath);
		return (NodeInfo) x.evaluateSingle(x.createDynamicContext(document));
	}

	/**
	 * The expression is compiled with the in-scope namespaces of node.
	 */
	private XPathExpression createExpression(XPathContext ctx, NodeInfo node, String xpath) throws XPathException {
		XPathEvaluator evaluator = new XPathEvaluator(ctx != null ? ctx.getConfiguration() : node.getConfiguration());
		((IndependentContext) evaluator.getStaticContext()).setNamespaces(node);
		return evaluator.createExpression(xpath);
	}
}
