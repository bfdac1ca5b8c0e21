package com.zenriza.xsl.saxon.extension.impl;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.extension.IExtensionSupport;
import net.sf.saxon.type.Type;

/**
 * Implementation of the {@link IExtensionSupport.IValueResolver} extension point. Attribute and text values are replaced by
 * the result of delegating their evaluation to an {@link IDelegateExpressionEvaluator}.
 */
public class AttributeReader implements IExtensionSupport.IValueResolver {
	private IDelegateExpressionEvaluator evaluator;
	StorageKeyProvider keyProvider;

	public AttributeReader(StorageKeyProvider keyProvider) {
		this.keyProvider = keyProvider;
	}

	public void setEvaluator(IDelegateExpressionEvaluator e) {
		evaluator = e;
	}

	public IDelegateExpressionEvaluator getEvaluator() {
		return evaluator;
	}

	@Override
	public CharSequence readTextNode(TinyTree tree, int nodeNr) {

		CharSequence r = text(tree, nodeNr);
		if (resolveValue(r)) {
			// The id is taken from the owning element. The key becomes "<id>.text.<element name>",
			// none without id, nor when another text of the element holds an expression (each is
			// then evaluated on its own).
			NodeInfo node = tree.getNode(nodeNr).getParent();
			String id = node.getAttributeValue(tree.getNamePool().allocate("", "", "id") & NamePool.FP_MASK);
			
			String storageKey = id == null || hasOtherExpressionText(tree, ((TinyNodeImpl) node).getNodeNumber(), nodeNr) ? null
					: id + ".text." + node.getLocalPart();
			r = evaluator.evaluateExpression(storageKey, node, r.toString());

		}
		return r;
	}

	private static CharSequence text(TinyTree tree, int nodeNr) {
		// The alpha and beta arrays give the start offset and length of the text in the shared
		// character buffer. For example, 10 and 5 read chars 10 to 14.
		int start = tree.getAlphaArray()[nodeNr];
		int len = tree.getBetaArray()[nodeNr];
		return tree.getCharacterBuffer().subSequence(start, start + len);
	}

	/**
	 * @return true when a text child of element parentNr other than nodeNr holds an expression
	 */
	private boolean hasOtherExpressionText(TinyTree tree, int parentNr, int nodeNr) {
		// the first child follows its parent; a next pointer going backwards ends the children
		for (int c = parentNr + 1; c > parentNr; c = tree.getNextPointerArray()[c]) {
			if (c != nodeNr && tree.getNodeKindArray()[c] == Type.TEXT && resolveValue(text(tree, c))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves the attribute value; a delegated value is evaluated through the evaluator and the result is stored back.
	 */
	public CharSequence readAttribute(NodeInfo node, int currentAttributeNodeNr) {
		TinyTree tree = ((IExtensionSupport.ITinyTreeAdapter) node).getTinyTree();

		CharSequence s = tree.getAttributeValueArray()[currentAttributeNodeNr];
		// Only delegated values are evaluated. The result replaces the delegated entry, so later
		// reads return it without evaluating again, unless the evaluator returns another
		// DelegatedCharSequence.
		if (evaluator != null && s instanceof TinyTree.DelegatedCharSequence) {
			CharSequence r = evaluator.evaluateExpression(keyProvider.getStorageKey(node, currentAttributeNodeNr), node,
					((TinyTree.DelegatedCharSequence) s).getWrapped());
			tree.getAttributeValueArray()[currentAttributeNodeNr] = r;
			return r;
		} else {
			return tree.getAttributeValueArray()[currentAttributeNodeNr];
		}
	}

	@Override
	public boolean resolveValue(CharSequence value) {
		// This is true when the value holds the "%{" or "%x{" block openings.
		if (!value.toString().contains("%{") && !value.toString().contains("%x{")) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Implemented by a user of {@link AttributeReader}
	 */
	public static interface IDelegateExpressionEvaluator 
	{
		/**
		 * evaluator delegation contract
		 * 
		 * @param key
		 *            storage key of the value
		 * @param node
		 *            the node holding the value
		 * @param expression
		 *            the expression to evaluate
		 * @return the evaluated result
		 */
		public CharSequence evaluateExpression(String key, NodeInfo node, CharSequence expression);
		
		
	}

	
}
