package com.zenriza.xsl.gene.process.internal;

import com.zenriza.a.PasswordManagerI;
import com.zenriza.xsl.gene.process.Graph;
import com.zenriza.xsl.gene.process.Graph.Action;
import com.zenriza.xsl.gene.process.Graph.AltId;
import com.zenriza.xsl.gene.process.Graph.CodeEvent;
import com.zenriza.xsl.gene.process.Graph.Context;
import com.zenriza.xsl.gene.process.Graph.GenerationMode;
import com.zenriza.xsl.gene.process.Graph.MdLink;
import com.zenriza.xsl.gene.process.Graph.ModelInfo;
import com.zenriza.xsl.gene.process.Graph.Node;
import com.zenriza.xsl.gene.process.Graph.NodeLink;
import com.zenriza.xsl.gene.process.Graph.Parameter;
import com.zenriza.xsl.gene.process.Graph.Step;
import com.zenriza.xsl.gene.process.Graph.Type;
import com.zenriza.xsl.gene.process.Graph.XslVariable;
import com.zenriza.xsl.gene.process.internal.OneProceParser.EndEvent;
import com.zenriza.xsl.gene.process.internal.OneProceParser.Event;
import com.semarchy.xdi.engine.common.DeliveryChecksumCertifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

/**
 * Turns parser events into nodes, links and contexts, then builds a Graph. Every Event pushes a
 * node and every EndEvent pops one, so the node stack mirrors event nesting.
 */
public class EventHandler {

	Stack<Context> contexts = new Stack<Context>();
	HashMap<String, Node> nodes = new HashMap<String, Node>();
	List<Node> disabledNodes = new ArrayList<Node>();
	/**
	 * Maps each node to the ids of its targets. Ids are resolved through nodes only in
	 * createGraph, so a target may be declared after the link to it.
	 */
	HashMap<Node, Collection<String>> links = new HashMap<Node, Collection<String>>();
	Stack<Node> nodeStack = new Stack<Node>();
	Collection<Node> parallelizedRepetitionSteps = new HashSet<Node>();
	/**
	 * Per parallelized step, entries "stepId+linkId+targetId" for each link leaving it;
	 * createGraph splits them on '+', so ids must not contain '+'.
	 */
	HashMap<Node, Set<String>> candidates4JoinDummyNodes = new HashMap<Node, Set<String>>();
	Node root = null;
	Set<String> xslGlobalVariables = new HashSet<String>();

	/**
	 * Processes an event and dispatches it depending on the event type
	 *
	 * @param event
	 */
	public void handleEvent(Object event) {
		if (event instanceof EndEvent) {
			// The closing node takes the innermost context if it has none; for a LINK this is the
			// context of the enclosing action or process.
			if (this.nodeStack.peek().getContext() == null) {
				this.nodeStack.peek().setContext(this.contexts.peek());
			}
			switch (((EndEvent) event).type) {
				case ACTION:
				case PROCESS:
					// Only PROCESS and ACTION pushed a context, so only they pop one; a LINK
					// leaves the context stack as is.
					this.contexts.pop();
					break;
				case LINK:
				default:
					break;
			}
			this.nodeStack.pop();
		} else if (event instanceof CodeEvent) {
			((Action) this.nodes.get(this.contexts.peek().stepId)).setActionCode(((CodeEvent) event).code);
			Parameter p = this.contexts.peek().getParameter("CERTIFICATION_CHECKSUM"); //$NON-NLS-1$
			if (p != null) {
				// Line breaks are stripped before validation, so the checksum does not depend on
				// CR/LF conventions.
				String code = ((CodeEvent) event).code.replace("\r", "").replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				try {
					boolean isValid = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b).validateCertifiedCheckSum(p.value, code);
					if (!isValid) {
						throw new RuntimeException(((Action) this.nodes.get(this.contexts.peek().stepId)).getDiagnosticPath() + Messages.EventHandler_0);
					}
				} catch (Exception e) {
					// Any failure, including the invalid-checksum exception thrown just above,
					// leaves here as an EventHandler_1 exception with the original as cause.
					throw new RuntimeException(((Action) this.nodes.get(this.contexts.peek().stepId)).getDiagnosticPath() + Messages.EventHandler_1, e);
				}
			}
		}
		else if (event instanceof XslVariable) {
			// visibleInParent moves the variable one context up; in the outermost context it stays
			// local. Its name is recorded globally either way.
			if (((XslVariable) event).visibleInParent && this.contexts.peek().parent != null) {
				this.contexts.peek().parent.variables.add((XslVariable) event);
			}
			else {
				this.contexts.peek().variables.add((XslVariable) event);
			}
			this.xslGlobalVariables.add(((XslVariable) event).name);
		}
		else if (event instanceof Parameter) {
			this.contexts.peek().parameter.add((Parameter) event);
		}
		else if (event instanceof MdLink) {
			if (((MdLink) event).visibleInParent) {
				if (this.contexts.peek().parent != null) {
					this.contexts.peek().parent.mdLink.add((MdLink) event);
				}
				else {
					this.contexts.peek().mdLink.add((MdLink) event);
				}
			}
			else {
				this.contexts.peek().mdLink.add((MdLink) event);
			}
			this.xslGlobalVariables.add(((MdLink) event).name);
		}
		else if (event instanceof Event) {
			switch (((Event) event).type) {
				case PROCESS:
					this.createNode((Event) event);
					this.contexts.push(new Context(((Event) event).objectId, this.contexts.isEmpty() ? null : this.contexts.peek()));
					break;
				case ACTION:
					this.createNode((Event) event);
					this.contexts.push(new Context(((Event) event).objectId, this.contexts.isEmpty() ? null : this.contexts.peek()));
					break;
				case LINK:
					// The source is the stack top, read before createNode pushes the link itself.
					Node n = this.nodeStack.peek();
					this.createNode((Event) event);
					// Links are nodes, so one transition becomes two entries: source to link, then
					// link to target.
					this.createLink(this.nodes.get(n.getBaseId()), ((Event) event).objectId);
					this.createLink(this.nodes.get(((Event) event).objectId), ((Event) event).linkTrgId);
					// Links leaving a parallelized step become join candidates, unless the stack
					// top is itself a link.
					if (this.parallelizedRepetitionSteps.contains(n) && n.getType() != Type.LINK) {
						String couples = n.getBaseId() + "+" + ((Event) event).objectId + "+" + ((Event) event).linkTrgId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						Set<String> l = this.candidates4JoinDummyNodes.get(n);
						if (l == null) {
							this.candidates4JoinDummyNodes.put(n, l = new HashSet<String>());
						}
						l.add(couples);
					}
					break;
			}
			// The root is captured once, when the stack holds only a parentless node.
			if (this.root == null && this.nodeStack.size() == 1 && this.nodeStack.peek().getParent() == null) {
				this.root = this.nodeStack.peek();
			}
		}
		else if (event instanceof AltId) {
			this.nodeStack.peek().addAltId((AltId) event);
		}
	}

	/**
	 * Adds a link from the node to the given target id
	 *
	 * @param node
	 * @param trgId
	 */
	private void createLink(Node node, String trgId) {
		Collection<String> c = this.links.get(node);
		if (c == null) {
			this.links.put(node, c = new HashSet<String>());
		}
		c.add(trgId);
	}

	/**
	 * Creates a new node from the specified event, depending on its type
	 *
	 * @param event
	 */
	private void createNode(Event event) {
		Node parent = this.nodeStack.isEmpty() ? null : this.nodeStack.peek();
		Node n = null;
		switch (event.type) {
			case PROCESS:
				n = new Step(event.objectId, event.objectName, event.geneCondition, event.repetitionQuery, event.repetitionQueryVar, event.repetitionType, event.isBeginAction, event.modelInfo, event.generationOrder);
				break;
			case ACTION:
				n = new Action(event.objectId, event.objectName, event.geneCondition, event.repetitionQuery, event.repetitionQueryVar, event.repetitionType, event.isBeginAction, event.modelInfo, event.generationOrder, event.moduleName);
				break;
			case LINK:
				n = new NodeLink(event.objectId, event.geneCondition, event.linkType, event.isBind, event.modelInfo);
				// A link placed under a step or action is attached to that node's parent, making
				// it a sibling of its source; a link under a link stays nested.
				if (parent.getType() != Type.LINK) {
					parent = parent.getParent();
				}
				break;
		}
		// Disabled nodes are still registered and linked so createGraph can rewire around them
		// before dropping them.
		if (!event.enabled) {
			this.disabledNodes.add(n);
		}
		this.nodes.put(event.objectId, n);
		this.nodeStack.push(n);
		this.links.put(n, new HashSet<String>());
		if (parent != null) {
			parent.getChildren().add(n);
			n.setParent(parent);
		}
		if (n.getRepetitionQueryVar() != null) {
			this.xslGlobalVariables.add(n.getRepetitionQueryVar());
		}
		// Only repeated steps whose repetition type is "Parallelize" get join dummy nodes.
		if (n.getRepetitionQuery() != null && "Parallelize".equals(n.getRepetitionType())) { //$NON-NLS-1$
			this.parallelizedRepetitionSteps.add(n);
		}
	}

	/**
	 * Creates a {@link Graph} object from the information collected while handling the event
	 *
	 * @return the graph
	 */
	public Graph createGraph() {
		// all informations is collected, we are about to build the corresponding graph
		return new GraphBuilder().createGraph();
	}

	/**
	 * Utility class for building a {@link Graph} from the data collected in the handler
	 */
	class GraphBuilder {
		Graph g = new Graph();
		HashMap<String, Integer> dummyNodeIds = new HashMap<String, Integer>();

		/**
		 * Creates the graph
		 *
		 * @return the graph
		 */
		public Graph createGraph() {

			// Order matters: disabled nodes are removed before nodes enter the graph, and dummy
			// nodes are inserted before edges are built from links.
			this.g.setGlobalVariables(EventHandler.this.xslGlobalVariables);

			// 1. Remove the nodes that are generation disabled
			for (Node n : EventHandler.this.disabledNodes) {
				// A node nested in a disabled node went with it.
				if (!EventHandler.this.links.containsKey(n)) {
					continue;
				}
				try {
					this.removeNode(n);
				}
				catch (Exception ex) {
					throw new RuntimeException(String.format(Messages.EventHandler_2, n.getBaseId()), ex);
				}
			}

			// 2. Assign all the nodes to the graph, and list the links that will
			// need to be sequentialized
			List<NodeLink> toLinearize = new ArrayList<NodeLink>();
			for (Node n : EventHandler.this.nodes.values()) {
				this.g.addNode(n);

				if (n.getType() == Type.LINK && !n.getChildren().isEmpty()) {
					toLinearize.add((NodeLink) n);
				}
			}

			// 3. Look for sources of candidate join dummy nodes with direct parallelization
			List<Node> list = new ArrayList<Node>();
			list.addAll(EventHandler.this.parallelizedRepetitionSteps);
			// order candidates to avoid variance in order of processing
			Comparator<Node> comparator = new Comparator<Node>() {

				@Override
				public int compare(Node o1, Node o2) {
					if (o1 != null && o2 != null) {
						if (o1.getParent() == o2.getParent()) {
							return o1.getSrcId().compareTo(o2.getSrcId());

						}
						else {
							return this.compare(o1.getParent(), o2.getParent());
						}
					}
					else if (o1 != null && o2 == null) {
						return 1;
					}
					else if (o2 != null && o1 == null) {
						return -1;
					}
					else {
						return 0;
					}
				}
			};
			Collections.sort(list, comparator);
			for (Node src : list) {
				Set<String> l = EventHandler.this.candidates4JoinDummyNodes.get(src);
				if (l != null) {
					for (String s : l) {
						String[] p = s.split("\\+"); //$NON-NLS-1$
						// p[0] is the source step, p[1] the link, p[2] the target.
						Node trg = EventHandler.this.nodes.get(p[2]);
						// is target step still present in graph ?
						if (trg != null && trg.getType() != Type.LINK) {
							// has it a repetition parallelization settings ?
							if (EventHandler.this.parallelizedRepetitionSteps.contains(trg)) {
								// create a dummy node, i.e. an empty action
								String id = Graph.MD5(src.getSrcId() + "->" + trg.getSrcId()); //$NON-NLS-1$
								// Repeated source/target pairs get suffixes: the first keeps the
								// bare hash, later ones become hash_1, hash_2.
								if (this.dummyNodeIds.get(id) == null) {
									this.dummyNodeIds.put(id, 0);
								}
								else {
									this.dummyNodeIds.put(id, this.dummyNodeIds.get(id) + 1);
									id += "_" + this.dummyNodeIds.get(id); //$NON-NLS-1$
								}
								// The dummy is an empty Action with no condition or repetition,
								// carrying the source's generation order and an emptied copy of
								// its model info.
								Action dummy = new Action(id, id, null, null, null, null, false, src.getModelInfo().cloneAsEmpty(), src.getGenerationOrder(), null);
								dummy.setParent(src.getParent());
								dummy.setContext(new Context(id, src.getParent().getContext()));
								EventHandler.this.nodes.put(dummy.getBaseId(), dummy);
								this.g.addNode(dummy);
								EventHandler.this.links.put(dummy, new HashSet<String>());
								// create a dummy link node
								src.getParent().getChildren().add(dummy);
								NodeLink dummyLink = new NodeLink(UUID.randomUUID().toString(), null, GenerationMode.OK_KO, false, new ModelInfo());
								dummyLink.setParent(src.getParent());
								dummyLink.setContext(new Context(dummyLink.getBaseId(), src.getParent().getContext()));
								EventHandler.this.nodes.put(dummyLink.getBaseId(), dummyLink);
								EventHandler.this.links.put(dummyLink, new HashSet<String>());
								this.g.addNode(dummyLink);
								// attach it as a sibling of incoming node
								src.getParent().getChildren().add(dummyLink);
								// set appropriate links, remove unecessary ones
								Node lk = EventHandler.this.nodes.get(p[1]);
								// Rewires link→target into link→dummy→dummyLink→target.
								EventHandler.this.links.get(lk).remove(trg.getBaseId());
								EventHandler.this.links.get(lk).add(dummy.getBaseId());
								EventHandler.this.links.get(dummy).add(dummyLink.getBaseId());
								EventHandler.this.links.get(dummyLink).add(trg.getBaseId());
							}
						}
					}
				}
			}

			// 4. linearize "active" links
			for (NodeLink n : toLinearize) {
				this.simplify(n);
			}

			// 5. connecting nodes to associated children
			for (Node n : EventHandler.this.links.keySet()) {
				for (String s : EventHandler.this.links.get(n)) {
					this.g.addEdge(n, EventHandler.this.nodes.get(s));
				}
			}

			// step 6. set root
			this.g.setRoot(EventHandler.this.root);

			return this.g;

		}

		/**
		 * Creates a new link as a resulting merge from the 2 specified ones
		 *
		 * @param node first link resulting from merge
		 * @param node2 second link resulting from merge
		 * @return a new link that is the result of merge
		 */
		public NodeLink createMergeLink(NodeLink node, NodeLink node2) {
			// Both conditions apply when both links have one: "(a) and (b)". The mode comes from
			// the first link; bind and model info come from the second.
			String condition = null;
			if (node.hasCondition()) {
				if (node2.hasCondition()) {
					condition = "(" + node.getCondition() + ") and (" + node2.getCondition() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
				else {
					condition = node.getCondition();
				}
			}
			else if (node2.hasCondition()) {
				condition = node2.getCondition();
			}
			else {
				condition = null;
			}
			// chose a uuid not already taken for id
			String uuid = null;
			// Retries until the random id is not already used by a node.
			do {
				uuid = UUID.randomUUID().toString();
			} while (EventHandler.this.nodes.get(uuid) != null);
			NodeLink link = new NodeLink(uuid, condition, node.getMode(), node2.isBind(), node2.getModelInfo());
			link.setContext(node.getContext());
			link.setParent(node.getParent());
			node.getParent().getChildren().add(link);
			return link;
		}

		/**
		 * Removes the given node from the graph
		 *
		 * @param n the node to remove
		 */
		private void removeNode(Node n) {
			// 1. connect parent nodes of n to the child nodes of n
			List<NodeLink> outgoing = new ArrayList<NodeLink>();
			for (String s : EventHandler.this.links.get(n)) {
				Node o = EventHandler.this.nodes.get(s);
				if (o != null) {
					// The removed node's sources and targets are cast to NodeLink, so they must
					// all be links.
					outgoing.add((NodeLink) o);
				}
			}
			List<NodeLink> incoming = new ArrayList<NodeLink>();
			for (Node k : EventHandler.this.links.keySet()) {
				for (String id : EventHandler.this.links.get(k)) {
					if (id.equals(n.getBaseId())) {
						incoming.add((NodeLink) k);
						break;
					}
				}
			}
			// Every incoming link pairs with every outgoing one: two in and three out give six
			// merged links.
			List<NodeLink[]> pair = new ArrayList<NodeLink[]>(incoming.size() * outgoing.size());
			for (NodeLink i : incoming) {
				for (NodeLink o : outgoing) {
					pair.add(new NodeLink[] { i, o });
				}
			}
			Set<String> toDelete = new HashSet<String>();
			for (NodeLink[] p : pair) {
				// create a merged link
				NodeLink lk = this.createMergeLink(p[0], p[1]);
				EventHandler.this.nodes.put(lk.getBaseId(), lk);
				toDelete.add(p[0].getBaseId());
				toDelete.add(p[1].getBaseId());
				EventHandler.this.links.put(lk, new HashSet<String>());
				// redirect the nodes pointing to the first link to the new link
				for (Node k : EventHandler.this.links.keySet()) {
					for (String id : EventHandler.this.links.get(k)) {
						if (id.equals(p[0].getBaseId())) {
							EventHandler.this.createLink(k, lk.getBaseId());
							break;
						}
					}
				}
				Collection<String> c = EventHandler.this.links.get(p[1]);
				if (c != null && !c.isEmpty()) {
					// Only the first target of the outgoing link is carried over to the merged
					// link.
					EventHandler.this.createLink(lk, c.iterator().next());
				}
			}

			toDelete.add(n.getBaseId());
			// Everything nested in the removed node is deleted with it.
			for (Node k : n.getAllContent()) {
				toDelete.add(k.getBaseId());
			}
			// delete all elements that needs to be deleted
			for (String s : toDelete) {
				Node d = EventHandler.this.nodes.remove(s);
				if (d != null) {
					EventHandler.this.links.remove(d);
					EventHandler.this.parallelizedRepetitionSteps.remove(d);
					if (d.getParent() != null) {
						d.getParent().getChildren().remove(d);
						d.setParent(null);
					}
				}
				// Each deleted id is also purged from every remaining target set.
				for (Collection<String> c : EventHandler.this.links.values()) {
					c.remove(s);
				}
			}
		}

		/**
		 * Moves the children of the specified node up to its parent and connects
		 * them to the node, recursively
		 *
		 * @param n the node to simplify
		 */
		private void simplify(Node n) {
			// Copied first because each child is moved to n's parent and n's own list is cleared
			// afterwards; each move also adds an edge from n to the child.
			List<Node> l = new ArrayList<Node>(n.getChildren());
			for (Node k : l) {
				k.setParent(n.getParent());
				k.getParent().getChildren().add(k);
				this.g.addEdge(n, k);
			}
			n.getChildren().clear();
			for (Node c : l) {
				this.simplify(c);
			}
		}
	}
}
