package com.zenriza.xsl.global;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.ValueRepresentation;

/**
 * Variables shared by the expressions evaluated through Functions and Xpath (mdv:). Values set
 * here are seen by every evaluation until reset; TransformerFactoryImpl resets them before each
 * compilation.
 */
public class Variables {

	/** Values of the variables, read by the evaluation resolver of Functions. */
	public static Map<QName, ValueRepresentation> valueRepresentationMap = new HashMap<QName, ValueRepresentation>();

	/** Metadata link variables: name to "file#id". */
	private static Map<String, String> metaDataLinkSet = new HashMap<String, String>();

	/** Names of the variables set through setVariable. */
	private static Set<String> variableSet = new HashSet<String>();

	/**
	 * Binds $name for the expressions evaluated afterwards.
	 */
	public static void setVariable(String name, ValueRepresentation value) {
		valueRepresentationMap.put(new QName(name), value);
		variableSet.add(name);
	}

	/**
	 * Declares $name as a metadata link to path ("file#id"): the expressions run by Xpath resolve it
	 * to the referenced nodes.
	 */
	public static void setMetaDataLink(String name, String path) {
		metaDataLinkSet.put(name, path);
	}

	/**
	 * "file#id" of the metadata link variable name, or null.
	 */
	public static String getMetaDataLinkPath(String name) {
		return metaDataLinkSet.get(name);
	}

	public static void resetMap() {
		valueRepresentationMap.clear();
	}

	public static void resetMetaDataLinkSet() {
		metaDataLinkSet.clear();
	}

	public static void resetVariableSet() {
		for (String name : variableSet) {
			valueRepresentationMap.remove(new QName(name));
		}
		variableSet.clear();
	}

	public static void resetAllMap() {
		resetMap();
		resetMetaDataLinkSet();
		resetVariableSet();
	}
}
