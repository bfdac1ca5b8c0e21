/*
 * Saxon Configuration that plugs value resolution and attribute placeholders into the tiny tree
 * through IExtensionSupport. One StorageKeyProvider is shared by the AttributeReader and by every
 * ExternalizationPlaceHolder created here, so both derive the same keys. Externalization mode, the
 * value regex and the generated-value map are kept here for the placeholders to read; mode changes
 * are announced to registered listeners.
 */
package com.zenriza.xsl.saxon.extension.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.tinytree.extension.IExtensionSupport;

public class Configuration4Generation extends Configuration implements IExtensionSupport {
	private static final long serialVersionUID = -7218524648609839201L;
	
	/**
	 * All externalized values are moved in the map prefixed by this key.
	 */
	public final static String EXTERNALIZED_MAP_KEY_PREFIX = "ext.";
	
	private StorageKeyProvider keyProvider = new StorageKeyProvider();
	private Map<String, String> genValues = null;
	private List<IPlaceHolderListener> listeners = new ArrayList<IPlaceHolderListener>();
	private boolean externalizationMode = false;
	private Matcher matcher = null;
	private AttributeReader attributeReader = new AttributeReader(keyProvider);
	@Override
	public IValueResolver getValueResolver() {
		
		return attributeReader;
	}

	@Override
	public IAttributePlaceHolder createAttributePlaceHolder() {
	       return new ExternalizationPlaceHolder(this, keyProvider);
	}

	public void setExternalizedExpressionsRegex(String externalizationRegex) {
		matcher = Pattern.compile(externalizationRegex).matcher("");
	}
	
	public boolean isExternalizedValue(CharSequence s) {
		boolean res = false;
		// Until a regex is set every value counts as not externalized; once one is set, the whole
		// value must match, not just a part.
		if (matcher != null) {
			matcher.reset(s);
			res = matcher.matches();
		}
		return res;
	}
	public void setGenerationMap4ExternalizedAttributes(Map<String, String> generatedValues) {
		genValues = generatedValues;
	}

	public void addListener(IPlaceHolderListener l) {
		listeners.add(l);
		
	}

	public void removeListener(IPlaceHolderListener l) {
		listeners.remove(l);
		
	}

	
	@Override
	public void enablePlaceHolderSupport(boolean isExternalizationMode) {
		// Listeners are told only when the mode actually changes; passing the current value again
		// does nothing.
		if (isExternalizationMode != externalizationMode ) {
			this.externalizationMode = isExternalizationMode;
			for (IPlaceHolderListener l : this.listeners) {
				l.handlePlaceHolderSupportEnabled(isExternalizationMode);
			}
		}
	}

	public boolean isExternalizationMode() {
		return this.externalizationMode;
	}
	
	/**
	 * Requires the map from setGenerationMap4ExternalizedAttributes to be set first.
	 */
	public String getGeneratedValueForKey(String key) {
		return genValues.get(key);
	}
}
