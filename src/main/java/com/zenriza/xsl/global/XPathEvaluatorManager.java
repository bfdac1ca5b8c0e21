package com.zenriza.xsl.global;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Keeps one evaluator per configuration. Its variable resolver delegates to the resolver pushed by
 * the current caller, so callers share the evaluator and still see their own variables.
 */
public class XPathEvaluatorManager {

	private final Map<Configuration, XPathEvaluatorI> evaluators = new HashMap<Configuration, XPathEvaluatorI>();

	public void clear() {
		evaluators.clear();
	}

	/**
	 * A given controller replaces the one bound earlier; without one the evaluator keeps its own.
	 */
	public XPathEvaluatorI getXPathEvaluator(NodeInfo context, Controller controller) throws XPathException {
		XPathEvaluatorI evaluator = evaluators.get(context.getConfiguration());
		if (evaluator == null) {
			evaluator = new XPathEvaluatorI(context);
			evaluator.initNamespaces();
			evaluator.setXPathVariableResolver(new DelegatingXPathVariableResolver());
			evaluators.put(context.getConfiguration(), evaluator);
		}
		if (controller != null && evaluator.controller != controller) {
			evaluator.initControler(controller);
		}
		return evaluator;
	}

	/**
	 * Resolves through the delegate pushed last; with none, or a null one, no variable is bound.
	 */
	public static class DelegatingXPathVariableResolver implements XPathVariableResolver {
		private final Stack<XPathVariableResolver> delegates = new Stack<XPathVariableResolver>();

		public void pushDelegate(XPathVariableResolver delegate) {
			delegates.push(delegate);
		}

		public void popDelegate() {
			delegates.pop();
		}

		@Override
		public Object resolveVariable(QName variableName) {
			if (delegates.isEmpty() || delegates.peek() == null) {
				return null;
			}
			return delegates.peek().resolveVariable(variableName);
		}
	}
}
