package com.zenriza.xsl.saxon.extension.impl;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyAttributeCollection;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

/**
 * After the parsing step, each TinyTree Node is characterized by nodeNr and attributNr. For delegation and further use as a key, the
 * method getStorageKey provides a life-time key using the id atrribute and the attribute name.
 */
public class StorageKeyProvider {
	/**
	 * Builds "<id>.attribute.<local name>", for example "btn1.attribute.label". Only the local
	 * name is used, so attributes that differ only in namespace share a key.
	 */
	public String getStorageKey(NodeInfo info, int attributeNodeNr) {

		try {
			TinyTree tree = ((IExtensionSupport.ITinyTreeAdapter) info).getTinyTree();
			TinyAttributeCollection c = new TinyAttributeCollection(tree, ((TinyNodeImpl) info).getNodeNumber());
			int idNr = c.getIndex("", "id");
			if (idNr == -1) {
				return null;
			}
			String id = c.getValue(idNr);
			String attName = tree.getNamePool().getLocalName(tree.getAttributeNameCodeArray()[attributeNodeNr]);
			return id + ".attribute." + attName;
		} catch (Exception ex) {
			return null;
		}

	}
}
