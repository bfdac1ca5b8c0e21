/*
 * Builds a shared static graph of named nodes from parent-to-child relations and gives each node a
 * level: the length of its longest chain of ancestors, with roots at 0. addRelation fills the map.
 * The first level request computes every node at once and sets the computed flag, and resetGraph
 * empties the map and clears that flag. All relations should be added before the first level
 * request, since later ones are not computed until a reset. main builds two sample graphs and
 * prints each node's level.
 */
package com.zenriza.xsl.global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphUtil {
	
	public static void main(String[] args) {
		addRelation("A.1","B.1");
		addRelation("A.2","B.1");
		addRelation("A.3","B.1");

		addRelation("B.1","C.1");
		addRelation("B.1","C.2");
		addRelation("B.1","C.3");
		addRelation("B.1","C.6");
		addRelation("B.1","C.5");
		addRelation("C.3","D.3");
		addRelation("B.1","C.4");
		addRelation("C.1","D.1");
		addRelation("B.1","C.7");
		addRelation("C.7","D.7");
		addRelation("C.2","D.2");
		addRelation("C.4","D.4");
		addRelation("C.5","D.5");
		addRelation("C.6","D.6");

		addRelation("F.1","G.1");
		addRelation("E.1","F.1");
		addRelation("F.5","G.1");
		addRelation("D.1","E.1");
		addRelation("F.3","G.1");
		addRelation("F.2","G.1");
		addRelation("F.4","G.1");
		addRelation("F.7","G.1");
		addRelation("F.6","G.1");
		addRelation("G.1","I.1");
		
		// Traced on the first graph, the chain A.1, B.1, C.1, D.1, E.1, F.1, G.1, I.1 prints
		// levels 0 through 7; G.1 takes 6 from F.1, ignoring its root parents F.2 to F.7.
		for (Node node : graphNodes.values()) {
			(System.out).println(node.id+" : "+ node.proof());
		}
		
		// Resetting first keeps nodes and cached levels of the first graph out of the second.
		resetGraph();
				
		addRelation("U_DEFAULT_NUMBER","Empty");
		addRelation("U_DEFAULT_SHORT_CHAR","Empty");
		addRelation("Empty","L1-VENTES_HORS_JDE-Load");
		addRelation("Empty","S13-DS_CUSTOMER_CAT5_L-Staging");
		addRelation("Empty","S1-DS_SPE_SHIP_TO_CUST_SID_L-Staging");
		addRelation("Empty","S15-DS_MTRL_SID_L-Staging");
		addRelation("Empty","S14-DS_SALES_ORG_SID_L-Staging");
		addRelation("Empty","S3-DS_SPE_RESEAU_DISTRIBUTION_SID-Staging");
		addRelation("Empty","S2-DS_SHIPPING_PNT_SID_L-Staging");
		addRelation("U_SEPARATOR_CHAR","");
		addRelation("L1-VENTES_HORS_JDE-Load","S10-VENTES_HORS_JDE-Staging");
		addRelation("S1-DS_SPE_SHIP_TO_CUST_SID_L-Staging","S5-CUSTOMER_LIV_CD-Staging");
		addRelation("S2-DS_SHIPPING_PNT_SID_L-Staging","S8-SHIPPING_POINT_CD-Staging");
		addRelation("S3-DS_SPE_RESEAU_DISTRIBUTION_SID-Staging","S9-SPE_RESEAU_DISTRIBUTION_CD-Staging");
		addRelation("S13-DS_CUSTOMER_CAT5_L-Staging","S4-CUSTOMER_CAT5_CD-Staging");
		addRelation("S4-CUSTOMER_CAT5_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("S5-CUSTOMER_LIV_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("S15-DS_MTRL_SID_L-Staging","S6-MATERIAL_DIM_ID-Staging");
		addRelation("S6-MATERIAL_DIM_ID-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("S14-DS_SALES_ORG_SID_L-Staging","S7-ORGANIZATION_DIM_ID-Staging");
		addRelation("S7-ORGANIZATION_DIM_ID-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("S8-SHIPPING_POINT_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("S9-SPE_RESEAU_DISTRIBUTION_CD-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("S10-VENTES_HORS_JDE-Staging","S11-DATASTREAM-Staging");
		addRelation("S11-DATASTREAM-Staging","S12-TRANSFORMATION_MODEL-Staging");
		addRelation("S12-TRANSFORMATION_MODEL-Staging","I1-TRG_VENTES_HORS_JDE_WT-Integration");
		addRelation("I1-TRG_VENTES_HORS_JDE_WT-Integration","L1-VENTES_HORS_JDE-Cleanup");
		
		for (Node node : graphNodes.values()) {
			if (node.id.equals("_864800de-ea9c-4ebe-b8aa-eaf71a348f8b")) {
				(System.out).println();
			}
			(System.out).println(node.id+"\t"+ node.proof());
		}
	}
	
	static class Node {
		@Override
		public String toString() {
			return "Node [ id="+id+"parents=" + parents + "]";
		}
		String id;
		List<Node> parents = new ArrayList<Node>();
		void clear() {
			parents.clear();
		}
		/**
		 * -2 means not yet computed, -1 means computation is in progress on this node, and any
		 * other value is the finished level.
		 */
		int proof=-2;
		@Deprecated
		int getOrder() {
			return getOrder(new ArrayList<GraphUtil.Node>());
		}
		
		@Deprecated
		int getOrder(List<Node> already) {
			already.add(this);
			int max = 0;
			for (Node parent : parents) {
				if (already.contains(parent)) {
					if (max==0) {max = -1;}
					continue;
				}
				int tmp = parent.getOrder(already);
				if (tmp!=-1) {
					tmp++;
					if (tmp>max) {
						max = tmp;			
					}
				} 
			}
			return max;
		}
		
		int proof() {
			GraphUtil.computeProof();
			return proof;	
		}
		
		// returns true when the node is currently being computed (cycle)
		boolean compute() {
			// The node is marked -1 before its parents are visited, so a path that leads back to
			// it sees a cycle.
			if (proof==-2) {
				proof = -1;
				int max = 0;
				for (Node parent : this.parents) {
					// A parent still in progress closes a cycle and adds nothing. In a two-node
					// cycle the node the walk starts from ends at 1 and the other at 0, so the
					// result depends on the map's iteration order.
					if (parent.compute()) {
						
					} else {
						int p = parent.proof;
						p++;
						if (p>max) {
							max = p;
						}
					}
				}
				proof = max;
				return false;
			} else if (proof == -1) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	static boolean computed = false;
	/**
	 * A HashMap, so main prints nodes in no fixed order.
	 */
	static Map<String, Node> graphNodes = new HashMap<String, Node>();
	
	public static void resetGraph() {
		// Parent lists are emptied before the map is cleared, so nodes still referenced elsewhere
		// hold no stale links.
		for (Node node : graphNodes.values()) {
			node.clear();	
		}
		graphNodes.clear();
		
		computed = false;
	}
	
	public static void computeProof() {
		if (!computed) {
			for (Node node : graphNodes.values()) {
				node.compute();	
			}
			computed = true;
		}
	}
	
	/**
	 * Missing nodes are created on demand. A repeated relation adds the parent twice, which leaves
	 * the level unchanged because only the maximum is kept.
	 */
	public static void addRelation(String parent, String child) {
		Node parentNode = graphNodes.get(parent);
		if (parentNode==null) {
			parentNode = new Node();
			parentNode.id = parent;
			graphNodes.put(parent, parentNode);
		}
		Node childNode = graphNodes.get(child);
		if (childNode==null) {
			childNode = new Node();
			childNode.id = child;
			graphNodes.put(child, childNode);
		}
		// Only the child stores the link; a node does not know its children.
		childNode.parents.add(parentNode);		
	}
	
	public static int getOrder(String id) {
		Node node = graphNodes.get(id);
		if (node!=null) {
			return node.proof();
		} else {
			// An unknown id gives 0, the same as a root.
			return 0;
		}
	}
}
