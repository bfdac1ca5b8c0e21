/*
 * Builds an in-memory element tree of names, attributes, text and children, then reorders it so
 * its text form does not depend on the order of sibling elements. sort() orders each node's
 * children by element name and then by a key built from attribute values, recursing to the leaves,
 * and dump() writes the tree as tag-like text. Each node gets its attribute key order at
 * construction and keeps it in its comparator. Only children, attributes and content are
 * serialized, because the name, comparator and cached key are transient.
 */
package com.zenriza.xsl.gene.checksum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

@Deprecated
public class DeliveryChecksumNode implements Serializable {
	
	static final Object value = new Object();
	
	private class DeliveryChecksumNodeComparator implements Comparator<DeliveryChecksumNode> {

		List<String> orderedAttributeNames;
		
		DeliveryChecksumNodeComparator(List<String> orderedAttributeNames) {
			this.orderedAttributeNames = orderedAttributeNames;
		}

		public int compare(DeliveryChecksumNode o1, DeliveryChecksumNode o2) {
			// Element names are compared first; the attribute key is compared only for equal
			// names, as plain strings, so ids "10" and "2" sort with "10" first.
			Integer k = o1.elementName.compareTo(o2.elementName);
			if(k == 0) {
                return o1.computeKey(this.orderedAttributeNames).compareTo(
						o2.computeKey(this.orderedAttributeNames));
			} else {
				return k;
			}
		}
		
	}

	private List<DeliveryChecksumNode> children = new ArrayList<>();
	
	// the "attributeNames", ie. attributes that will be used to sort this.
	private TreeMap<String,String> attributes = new TreeMap<>();

	private String content = null;

	private transient DeliveryChecksumNodeComparator comparator;
	
	private transient String elementName;
	
	private transient String sortingKey;
	
	public DeliveryChecksumNode(String elementName, List<String> attributeKeyOrder) {
		this.elementName = elementName;
		this.comparator = new DeliveryChecksumNodeComparator(attributeKeyOrder);
	}

	/**
	 * The key is computed once and cached, so attributes set after the first comparison do not
	 * change it. With order [id, type] and attributes {id=5}, the key is "5;" because a missing
	 * attribute adds an empty value. Without an order, all attribute names are used in sorted
	 * order.
	 */
	private String computeKey(List<String> attributesOrder) {
		if(this.sortingKey == null) {
			StringBuffer buf = new StringBuffer();
			
			List<String> keys = new ArrayList<String>();
			if(attributesOrder != null) {
				keys.addAll(attributesOrder);
			} else {
				keys.addAll(this.attributes.keySet());
				Collections.sort(keys);
			}
			for(String s : keys) {
				if(buf.length() > 0) {
					buf.append(";");
				}
				String val = this.attributes.get(s);
				if(val == null) {
					val = "";
				}
				buf.append(val);  // concat values...
			}			
			this.sortingKey = buf.toString();
		}
		return this.sortingKey;
	}

	public void addChildren(DeliveryChecksumNode child) {
		this.children.add(child);
	}
	
	public void setAttribute(String name, String value) {
		this.attributes.put(name, value);
	}
	
	public void appendToContent(String string) {
		// Text pieces are concatenated in call order; content stays null until the first append.
		if(this.content == null) {
			this.content = string;
		} else {
			this.content = this.content + string;
		}
	}

	public void sort() {
		// Siblings are sorted before recursing, using the key order given when this node was
		// constructed.
		Collections.sort(this.children,this.comparator);
		for(DeliveryChecksumNode n : this.children) {
			n.sort();
		}
	}

	public String dump() {
		StringBuffer buf = new StringBuffer();
		buf.append("<" + this.elementName);
		// Attributes come out in name order because they are held in a TreeMap, written as
		// name=value without quotes. A node "a" with x=1, text "t" and one empty child "b" gives
		// <a x=1>t<b></b></a>.
		for(String s : this.attributes.keySet()) {
			buf.append(" " + s + "=" + this.attributes.get(s));
		}
		buf.append(">");
		if(this.content != null) {
			buf.append(this.content);
		}
		for(DeliveryChecksumNode n : this.children) {
			buf.append(n.dump());
		}
		buf.append("</" + this.elementName + ">");
		
		return buf.toString();
	}
	
}
