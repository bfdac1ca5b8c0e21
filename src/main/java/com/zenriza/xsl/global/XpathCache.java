/*
 * Keeps static caches shared by every caller: lists keyed by an id, nodes keyed by their XPath
 * query text, and a map of named catch variables. A cached list or node is returned only when its
 * Saxon configuration is compatible with the caller's context; otherwise the entry is evicted and
 * the lookup reports a miss with null. Entries stay until a reset method or such an eviction
 * removes them.
 */
package com.zenriza.xsl.global;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.xpath.XPathEvaluator;

public class XpathCache
{
	private XPathContext context;
	private List value;

	public XpathCache(XPathContext ctxt, List value)
	{
		context = ctxt;
		this.value = value;
	}
	private static TreeMap<String, XpathCache> cache = new TreeMap<String, XpathCache>();

	public static void resetCache()
	{
		if (cache != null) {
			cache.clear();
		}	
		cache = null;
		cache = new TreeMap<String, XpathCache>();
	}
	public static List getValue(XPathContext ctxt, String id)
	{
		if (cache != null) {
			XpathCache xc = cache.get(id);
			if (xc != null) {
				// The entry keeps the context it was stored with, so compatibility is checked
				// against that context's configuration.
				if (xc.context.getConfiguration().isCompatible(ctxt.getConfiguration())) {
					return xc.value;
				} else {
					cache.remove(id);
					return null;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public static void putValue(XPathContext ctxt, String id, List value)
	{
		if (cache != null) {
			cache.put(id,new XpathCache(ctxt,value));
		}
	}
	private static TreeMap<String, NodeInfo> queryCache = new TreeMap<String, NodeInfo>();

	/**
	 * The key is the query text alone, so a later call with the same query but a different node
	 * returns the node found first. A query that matches nothing stores null, which getNode treats
	 * as a miss, so that query is evaluated again on each call.
	 */
	public static NodeInfo xpathCache(XPathContext C, NodeInfo node, String query)
	throws XPathExpressionException {

		NodeInfo retour = getNode(C, query);
		if (retour == null) {
			XPathEvaluator xpe = new XPathEvaluator(C.getConfiguration());
			retour = (NodeInfo) xpe.evaluate(query, node, XPathConstants.NODE);
			putNode(C, query, retour);
		}
		return retour;

	}

	/**
	 * Same lookup, but it evaluates against the context's current item and writes straight into
	 * queryCache, as putNode does.
	 */
	public static NodeInfo xpathCache(XPathContext C, String query)
	throws XPathExpressionException {
		NodeInfo retour = getNode(C, query);
		if (retour == null) {
			XPathEvaluator xpe = new XPathEvaluator(C.getConfiguration());
			retour = (NodeInfo) xpe.evaluate(query, C.getContextItem(), XPathConstants.NODE);
			queryCache.put(query, retour);
		}
		return retour;
	}

	public static NodeInfo putNode(XPathContext C, String name, NodeInfo nodeInfo)
	throws XPathExpressionException {
		queryCache.put(name,nodeInfo);
		return nodeInfo;
	}

	public static NodeInfo getNode(XPathContext C, String name)
	throws XPathExpressionException
	{
		NodeInfo retour = queryCache.get(name);
		if (retour != null) {
			if (retour.getConfiguration().isCompatible(C.getConfiguration())) {
				return retour;
			} else {
				queryCache.remove(name);
			}
		}         
		return null;
	}



	/**
	 * A name registered by addCatchVariable maps to null, so isCatchedVariable is already true for
	 * it while getCatchVariable still returns an empty list until putCatchVariable stores a value.
	 */
	static public Map catchVariableMap = new HashMap();

	/**
	 * Replaces only the node cache; the id cache and the catch variables are kept.
	 */
	public static void resetXpathCache() {
		queryCache = new TreeMap<String, NodeInfo>();
	}

	public static void addCatchVariable(String name) {
		catchVariableMap.put(name, null);
		
	}

	public static void removeCatchVariable(String name) {
		catchVariableMap.remove(name);
		
	}

	public static boolean isCatchedVariable(String name) {
		return catchVariableMap.containsKey(name);
	}

	public static List getCatchVariable(String name) {
		Object result = catchVariableMap.get(name);
		return (List) ((result == null)?Collections.EMPTY_LIST:result);
	}

	public static void putCatchVariable(String key, Object result) {
		catchVariableMap.put(key, result);
	}

	public static void resetCatchVariable() {
		catchVariableMap.clear();
		
	}
	
	public static boolean catchVariableIsEmpty() {
		if (catchVariableMap.size() == 0) {
			return true;
		}
		return false;
	}
}
