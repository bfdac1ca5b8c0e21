/*
 * Stand-in for the tinytree extension point of the patched Saxon 9.1 the project was written
 * against; it is not served anywhere. A Saxon Configuration that implements it is called back by
 * the tinytree classes the build patches from the served saxon sources (src/build/saxon-tinytree.xml):
 * attribute and text values are read through the value resolver, and attributes the placeholder
 * accepts are registered on it while a tree is built.
 */
package net.sf.saxon.tinytree.extension;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyTree;

public interface IExtensionSupport {

	/**
	 * Reads the values of a tree built under the configuration.
	 */
	public static interface IValueResolver {

		/** @return the value of text node nodeNr of tree */
		public CharSequence readTextNode(TinyTree tree, int nodeNr);

		/** @return true when an attribute value must be read through {@link #readAttribute} */
		public boolean resolveValue(CharSequence value);

		/** @return the value of attribute attributeNr of the element node */
		public CharSequence readAttribute(NodeInfo node, int attributeNr);
	}

	/**
	 * Holds the attributes of one tree whose value can be switched while placeholder support is on.
	 */
	public static interface IAttributePlaceHolder {

		/** @return true when the attribute value is to be registered */
		public boolean handleValue(CharSequence value);

		public void registerAttribute(int parentNodeNr, int attributeNr, CharSequence value);

		/** switches every registered attribute on or off */
		public void apply(boolean enabled);

		public void setTinyTree(TinyTree tree);
	}

	/**
	 * Told when placeholder support is switched.
	 */
	public static interface IPlaceHolderListener {

		public void handlePlaceHolderSupportEnabled(boolean enabled);
	}

	/**
	 * A node that gives access to its tree.
	 */
	public static interface ITinyTreeAdapter {

		public TinyTree getTinyTree();
	}

	public IValueResolver getValueResolver();

	public IAttributePlaceHolder createAttributePlaceHolder();

	public void enablePlaceHolderSupport(boolean enabled);

	public void addListener(IPlaceHolderListener listener);
}
