package com.zenriza.xsl.gene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated values by key (e.g. "nodeId.code", "nodeId.parameter.NAME"). The generation
 * stylesheets store into it through the "gen" namespace, the writers read it afterwards.
 */
public class GenerationMap {

	private final Map<String, String> codes = new LinkedHashMap<String, String>();

	/** @return the value stored under key, or null */
	public String getCode(String key) {
		return codes.get(key);
	}

	public void store(String key, String code) {
		codes.put(key, code);
	}

	/** @return the live map of every stored value */
	public Map<String, String> getAll() {
		return codes;
	}

	/**
	 * @return the keys "id.parameter.NAME" stored for id, in storing order, less the excluded ones
	 */
	public List<String> getStoredParameterKeys(String id, Collection<?> excluded) {
		String prefix = id + ".parameter.";
		List<String> keys = new ArrayList<String>();
		for (String key : codes.keySet()) {
			if (key.startsWith(prefix) && !excluded.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}
}
