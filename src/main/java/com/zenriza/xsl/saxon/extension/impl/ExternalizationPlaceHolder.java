/*
 * Keeps, per attribute number of one tiny tree, the original value of attributes the
 * configuration's regex marks as externalized, and swaps the value held in the tree's attribute
 * array. When enabled, the slot gets a DelegatedCharSequence wrapper, which
 * AttributeReader.readAttribute later evaluates, or a generated value found in the configuration's
 * map; when disabled, the original value is put back. setTinyTree must be called before any value
 * is applied.
 */
package com.zenriza.xsl.saxon.extension.impl;

import java.util.HashMap;

import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.tinytree.TinyTree;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

public class ExternalizationPlaceHolder  implements IExtensionSupport.IAttributePlaceHolder {

	class ExternalizedCharSequenceHolder {
		CharSequence externalizedAttributeValue;
		TinyTree.DelegatedCharSequence toEvaluteAttributeValue;
		int nodeNr;
		int attributeNr;

		/**
		 * The wrapper is built once here, so enabling again reuses the same instance.
		 */
		protected ExternalizedCharSequenceHolder(int nodeNr, int attributeNr, CharSequence externalizedAttributeValue) {
			this.nodeNr = nodeNr;
			this.attributeNr = attributeNr;
			this.externalizedAttributeValue = externalizedAttributeValue;
			this.toEvaluteAttributeValue = new TinyTree.DelegatedCharSequence(externalizedAttributeValue);

		}

		

		
	};

	// a map of holders on nodes (by attribute number) registered while parsing
	private HashMap<Integer, ExternalizedCharSequenceHolder> attValues_externalized = new HashMap<Integer, ExternalizedCharSequenceHolder>();
	//the tinyTree of this instance
	private TinyTree tinyTree;
	StorageKeyProvider keyProvider;
	Configuration4Generation conf;
	
	public ExternalizationPlaceHolder(Configuration4Generation conf, StorageKeyProvider keyProvider) {
		this.keyProvider = keyProvider;
		this.conf = conf;
	}
	
	public void registerAttribute(int parent, int attributeNumber, CharSequence value) {
		// A second registration for the same attribute number replaces the first holder.
		this.attValues_externalized.put(attributeNumber, new ExternalizedCharSequenceHolder(parent, attributeNumber, value));
		if (conf.isExternalizationMode()) {
			 applyOn(attributeNumber, true);
		}
	}

	private void applyOn(Integer attributeNumber, boolean enabled) {
		ExternalizedCharSequenceHolder h = this.attValues_externalized.get(attributeNumber);
		if (h != null) {
			CharSequence toEvaluteAttributeValue;
			if (enabled) {
				toEvaluteAttributeValue = h.toEvaluteAttributeValue;
				if (toEvaluteAttributeValue == null) 
					toEvaluteAttributeValue=  h.externalizedAttributeValue;
				
				TinyNodeImpl n = tinyTree.getNode(h.nodeNr);
					// A generated value wins over the wrapper: for id "title" and attribute
					// "label" the lookup key is "ext.title.attribute.label". The tree's
					// configuration must be a Configuration4Generation.
					String s = keyProvider.getStorageKey(n, attributeNumber);
					String generated = ((Configuration4Generation)tinyTree.getConfiguration()).getGeneratedValueForKey(Configuration4Generation.EXTERNALIZED_MAP_KEY_PREFIX+s);
					if (generated != null)  {
						 toEvaluteAttributeValue = generated; 
					}
			} else {
				toEvaluteAttributeValue = h.externalizedAttributeValue;
			}
			tinyTree.getAttributeValueArray()[attributeNumber] = toEvaluteAttributeValue;
		}
		
	}

	public void apply(boolean enabled) {
		for (Integer attributeNr : attValues_externalized.keySet()) {
			applyOn(attributeNr, enabled);
		}	
	}

	public boolean handleValue(CharSequence value) {
		return this.conf.isExternalizedValue(value);
	}

	public void setTinyTree(TinyTree tinyTree) {
		this.tinyTree = tinyTree;
	}

	
}
