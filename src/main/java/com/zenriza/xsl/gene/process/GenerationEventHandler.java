/*
 * Builds a tree of NodeInfo instances from a stream of generation events and turns the children of
 * each process node into a flow graph taken from the Graph model. START creates a NodeInfo under
 * whatever is on top of stackNode. GENERATE, NO_GENERATE and ITERATION mark that node, and PUSH
 * and POP move the stack. BUILD_CONTENT wires the children of a PROCESS node. buildGraph links
 * children through the model's inputs and outputs, expanding repeated nodes side by side or as a
 * chain. LinkTypeVisitor then prunes by link mode and generation flags, OutputWalker collapses
 * link chains into direct step outputs, and start nodes are flagged. The query methods look nodes
 * up by the random ids kept in infos.
 */
package com.zenriza.xsl.gene.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import com.zenriza.xsl.gene.process.Graph.Action;
import com.zenriza.xsl.gene.process.Graph.GenerationMode;
import com.zenriza.xsl.gene.process.Graph.ModelInfo;
import com.zenriza.xsl.gene.process.Graph.Node;
import com.zenriza.xsl.gene.process.Graph.NodeLink;
import com.zenriza.xsl.gene.process.Graph.Step;
import com.zenriza.xsl.gene.process.Graph.Type;

public class GenerationEventHandler {
	private Graph oneProcGraph;
	/**
	 * NodeInfos whose children are being collected; the top becomes the parent of each node
	 * created by START, and getCurrentPath reads it bottom to top.
	 */
	private Stack<NodeInfo> stackNode = new Stack<NodeInfo>();
	/**
	 * Every NodeInfo keyed by its random UUID id, which is the id the events and query methods
	 * pass around.
	 */
	private HashMap<String, NodeInfo> infos = new HashMap<String, GenerationEventHandler.NodeInfo>();
	/**
	 * Model node id mapped to all NodeInfos created for it, in creation order; a repeated node has
	 * several.
	 */
	private HashMap<String, List<NodeInfo>> infosByNodeId = new HashMap<String, List<GenerationEventHandler.NodeInfo>>();
	private NodeInfo currentNode;
	private List<NodeInfo> orphans = new ArrayList<GenerationEventHandler.NodeInfo>();
	private NodeInfo root;
	/**
	 * The position of a model node id in this list is its iteration group number.
	 */
	List<String> iterationGroupIdNodeId = new ArrayList<String>();

	public static enum GenerationEventType {
		GENERATE, NO_GENERATE, ITERATION, START, END, BUILD_CONTENT, SET_PARENT, PUSH, POP
	}

	public static class GenerationEvent {
		String nodeId;
		GenerationEventType type;
		String additional;

		public GenerationEvent(String nodeId, GenerationEventType type,
				String additional) {
			super();
			this.nodeId = nodeId;
			this.type = type;
			this.additional = additional;
		}

		public GenerationEvent(String nodeId, GenerationEventType type) {
			super();
			this.nodeId = nodeId;
			this.type = type;
		}
	}

	public GenerationEventHandler(Graph oneProcGraph) {
		super();
		this.oneProcGraph = oneProcGraph;
	}

	/**
	 * GENERATE, NO_GENERATE and ITERATION act on currentNode, so they must come after a START and
	 * before its END. Only ITERATION and BUILD_CONTENT return an id; every other event returns
	 * null.
	 */
	public String handleEvent(GenerationEvent event) {
		switch (event.type) {
		case GENERATE:
			currentNode.generated = true;
			currentNode.name = getName(event.nodeId);
			break;
		case NO_GENERATE:
			currentNode.generated = false;
			currentNode.name = getName(event.nodeId);
			break;
		case ITERATION:
			currentNode.generated = true;
			// The display name gets the event's extra text appended after " - ", so iterations of
			// one step get distinct names.
			currentNode.name = getName(event.nodeId) + " - " + event.additional;
			currentNode.isIteration = true;
			currentNode.iterationGroup = generateIterationGroupId(event.nodeId);
			return currentNode.id;
		case START:
			// The new node's parent is the node on top of the stack; the very first START has no
			// parent.
			currentNode = new NodeInfo(event.nodeId,
					stackNode.isEmpty() ? null : stackNode.peek().getId());
			List<NodeInfo> sameIdInfos = infosByNodeId.get(event.nodeId);
			if (sameIdInfos == null) {
				infosByNodeId.put(event.nodeId,
						sameIdInfos = new ArrayList<GenerationEventHandler.NodeInfo>());
			}
			sameIdInfos.add(currentNode);
			// The first node created becomes the root and is pushed, so following STARTs attach
			// under it until a PUSH changes the top.
			if (root == null) {
				root = currentNode;
				stackNode.push(root);
			} else {
				orphans.add(currentNode);
			}
			break;
		case END:
			currentNode = null;
			break;
		case BUILD_CONTENT:
			// top is null only when a PUSH used an id missing from infos; an empty stack makes
			// peek throw.
			NodeInfo top = stackNode.peek();
			if (top != null
					&& top.getNode().getType() == Graph.Type.PROCESS)
				buildGraph(top);
			return top == null ? null : top.id;
		case PUSH:
			// The event's nodeId here is a NodeInfo id from infos, not a model node id.
			stackNode.push(infos.get(event.nodeId));
			break;
		case POP:
			stackNode.pop();
			break;
		}
		return null;
	}

	/**
	 * Gives each distinct model node a stable group: the first node seen gets "iter_0-group", the
	 * second "iter_1-group", and repeats reuse their index.
	 */
	private String generateIterationGroupId(String nodeId) {
		int i = iterationGroupIdNodeId.indexOf(nodeId);
		if (i == -1) {
			i = iterationGroupIdNodeId.size();
			iterationGroupIdNodeId.add(nodeId);
		}
		return "iter_" + i + "-group";

	}

	/**
	 * Returns null for model nodes that are neither a Step nor an Action.
	 */
	private String getName(String nodeId) {
		Node n = oneProcGraph.getNodeById(nodeId);
		if (n instanceof Step) {
			return ((Step) n).getName();
		} else if (n instanceof Action) {
			return ((Action) n).getName();
		}
		return null;

	}

	private void buildGraph(final NodeInfo info) {

		// Model nodes whose instances were already wired as repeated nodes; the second pass skips
		// them as neighbours.
		Set<Graph.Node> withRepetition = new HashSet<Graph.Node>();
		List<NodeInfo> nodesWithoutRepetition = new ArrayList<GenerationEventHandler.NodeInfo>();
		// Records the first instance of each sequentially repeated model node so only that one can
		// be flagged as a start.
		HashMap<Graph.Node, List<NodeInfo>> iterationSequential = new HashMap<Node, List<NodeInfo>>();

		for (NodeInfo i : info.children) {
			Graph.Node n = i.getNode();
			// All instances of a repeated model node are wired together the first time one of its
			// generated instances is met; withRepetition.add blocks a second pass.
			if (i.generated && n.getRepetitionQuery() != null) {
				if (withRepetition.add(n)) {
					List<NodeInfo> l = getNodeInfos(n, info.children);
					if (l != null) {
						List<Graph.Node> inputsNode = oneProcGraph.getInput(n);
						List<Graph.Node> outputsNode = oneProcGraph.getOutput(n);
						// Parallel instances each get every instance of the model inputs as
						// sources and every instance of the model outputs as targets, so they run
						// side by side.
						if ("Parallelize".equals(n.getRepetitionType())) {
							for (NodeInfo k : l) {
								for (Graph.Node nI : inputsNode) {
									for (NodeInfo in : getNodeInfos(nI,
											info.children)) {
										in.outputs.add(k);
										k.inputs.add(in);
									}
								}
								for (Graph.Node nI : outputsNode) {
									for (NodeInfo out : getNodeInfos(nI,
											info.children)) {
										k.outputs.add(out);
										out.inputs.add(k);
									}
								}
							}

						} else {

							// sequential iterations are chained one after another
							NodeInfo last = i;

							List<NodeInfo> sequential = iterationSequential
									.get(n);
							if (sequential == null)
								iterationSequential.put(n,
										sequential = new ArrayList<GenerationEventHandler.NodeInfo>());
							// This instance i opens the chain; the start flagging later compares
							// against it.
							sequential.add(i);
							// When i comes first in l, instances A1, A2, A3 become A1 -> A2 -> A3;
							// the k != last test stops i from linking to itself.
							for (NodeInfo k : l) {
								if (k != last) {
									last.outputs.add(k);
									k.inputs.add(last);

								}
								last = k;
							}
							// Only the first instance takes the model inputs.
							for (Graph.Node nI : inputsNode) {
								for (NodeInfo in : getNodeInfos(nI,
										info.children)) {
									in.outputs.add(i);
									i.inputs.add(in);
								}
							}
							for (Graph.Node nI : outputsNode) {
								for (NodeInfo out : getNodeInfos(nI,
										info.children)) {
									// Any direct edge from the first instance to a successor is
									// moved to the last one, so the chain exits only at its end;
									// with a single instance last is i and the edge stays.
									i.outputs.remove(out);
									out.inputs.remove(i);

									last.outputs.add(out);
									out.inputs.add(last);
								}
							}
						}
					}
				}
			} else
				nodesWithoutRepetition.add(i);
		}

		// Plain nodes are linked to instances of their model neighbours, skipping repeated
		// neighbours so the entry and exit wiring of chains is not undone.
		for (NodeInfo i : nodesWithoutRepetition) {
			for (Graph.Node srcNode : oneProcGraph.getInput(i.getNode())) {
				if (!withRepetition.contains(srcNode))
					for (NodeInfo src : getNodeInfos(srcNode, info.children)) {
						NodeInfo trg = i;
						src.outputs.add(trg);
						trg.inputs.add(src);
					}
			}
			for (Graph.Node trgNode : oneProcGraph.getOutput(i.getNode())) {
				if (!withRepetition.contains(trgNode)) {
					NodeInfo src = i;
					for (NodeInfo trg : getNodeInfos(trgNode, info.children)) {
						src.outputs.add(trg);
						trg.inputs.add(src);
					}
				}
			}

		}

		// Prunes and bypasses children by generation flags and link modes before direct step
		// outputs are computed.
		LinkTypeVisitor visitor = new LinkTypeVisitor();
		visitor.accept(info);

		// Starts as all children; each node reached as a real output is removed, and so is every
		// link node.
		Set<NodeInfo> beginCandidates = new HashSet<GenerationEventHandler.NodeInfo>(
				info.children);

		for (NodeInfo i : info.children) {

			Graph.Node n = i.getNode();
			if (n.getType() != Type.LINK) {
				HashMap<NodeInfo, Collection<NodeLink>> realOutputMap = getRealOutput(i);
				for (NodeInfo o : realOutputMap.keySet()) {
					for (NodeLink lk : realOutputMap.get(o)) {
						// A null link means a direct step-to-step edge, recorded with no model
						// info and not bound.
						i.addOutput(o, lk == null ? null : lk.getModelInfo(),
								lk == null ? false : lk.isBind(), lk);
					}
					beginCandidates.remove(o);
				}
			} else {
				beginCandidates.remove(i);
			}
		}

		// A non-link node is a start if nothing reaches it, or if its model node is starting. A
		// sequential iteration qualifies only for the first instance recorded for its model node.
		for (NodeInfo i : info.children) {

			Graph.Node n = i.getNode();
			if (n.getType() != Type.LINK)
				if (beginCandidates.contains(i)) {
					i.isBegin = true;
				} else if (n.isStarting()) {
					if (!i.isIteration) {
						i.isBegin = true;
					} else {
						if ("Parallelize".equals(n.getRepetitionType()))
							i.isBegin = true;
						else {
							List<NodeInfo> l = iterationSequential.get(n);
							if (l != null && !l.isEmpty() && l.get(0) == i)
								i.isBegin = true;
						}
					}
				}
		}

	}

	/**
	 * Prints Graphviz DOT lines to standard output: one edge line per output, then a line marking
	 * each generated node blue, boxed when its model node needs generation. No graph header is
	 * printed.
	 */
	private void dumpForWebgraphiz(final NodeInfo info) {

		for (NodeInfo i : info.children) {
			for (NodeInfo o : i.outputs) {
				System.out.println("\"" + i.name + "(" + i.id + ")" + "\" -> "
						+ "\"" + o.name + "(" + o.id + ")" + "\";");
			}

		}

		for (NodeInfo i : info.children) {
			if (i.generated)
				System.out.println("\"" + i.name + "(" + i.id + ")"
						+ "\" [color=blue"
						+ (i.getNode().needGeneration() ? ", shape=box" : "")
						+ "]" + ";");
		}

	}

	private HashMap<NodeInfo, Collection<NodeLink>> getRealOutput(NodeInfo i) {
		return new OutputWalker().getRealOutputs(i);
	}

	/**
	 * Returns, in creation order, the instances of model node t found among children. The list is
	 * empty when there are none and is a fresh copy callers may change.
	 */
	private List<NodeInfo> getNodeInfos(Graph.Node t,
			Collection<NodeInfo> children) {
		Collection<NodeInfo> sourceInfos = infosByNodeId.get(t.getBaseId());
		if (sourceInfos == null)
			return new ArrayList<GenerationEventHandler.NodeInfo>();
		List<NodeInfo> c = new ArrayList<GenerationEventHandler.NodeInfo>(
				sourceInfos);
		c.retainAll(children);

		return c;
	}

	/**
	 * Holds paths and visited across calls, so each instance serves one starting node;
	 * getRealOutput makes a new one each time.
	 */
	class OutputWalker {
		private HashMap<NodeInfo, List<List<NodeInfo>>> paths = new HashMap<NodeInfo, List<List<NodeInfo>>>();
		private Stack<NodeInfo> currentPath = new Stack<GenerationEventHandler.NodeInfo>();

		private Set<NodeInfo> visited = new HashSet<NodeInfo>();

		// maps each non-link target reached through link nodes to the links to use
		public HashMap<NodeInfo, Collection<NodeLink>> getRealOutputs(
				NodeInfo startingNode) {
			assert startingNode.getNode().getType() != Type.LINK;
			for (NodeInfo output : startingNode.outputs) {
				visit(output);
			}
			HashMap<NodeInfo, Collection<NodeLink>> res = new HashMap<NodeInfo, Collection<NodeLink>>();
			// Each path to a target is reduced to one link: the first link if any link on it
			// binds, otherwise the last. For S -> L1 -> L2 -> T, L1 is used when L2 binds and L2
			// when neither binds; an empty path, meaning a direct edge, gives null.
			for (NodeInfo trg : paths.keySet()) {
				res.put(trg, new HashSet<Graph.NodeLink>());
				for (List<NodeInfo> path : paths.get(trg)) {
					boolean hasBind = false;
					for (NodeInfo i : path) {
						if (((NodeLink) i.getNode()).isBind()) {
							hasBind = true;
							break;
						}
					}
					if (!path.isEmpty()) {
						if (hasBind)
							res.get(trg).add(
									(NodeLink) path.get(0).getNode());
						else
							res.get(trg).add(
									(NodeLink) path.get(path.size() - 1)
											.getNode());
					} else
						res.get(trg).add(null);

				}
			}
			return res;
		}

		/**
		 * Copies the stack so later pops do not change the recorded path.
		 */
		private void createPath(NodeInfo terminalNodeInfo) {
			if (paths.get(terminalNodeInfo) == null)
				paths.put(terminalNodeInfo, new ArrayList<List<NodeInfo>>());
			List<NodeInfo> path = new ArrayList<GenerationEventHandler.NodeInfo>(
					currentPath);
			paths.get(terminalNodeInfo).add(path);
		}

		private void visit(NodeInfo node) {
			if (node.getNode().getType() != Type.LINK) {
				createPath(node);
				return;
			}
			// Each link is walked once per walker, which ends cycles; a second route through an
			// already visited link is not recorded.
			if (!visited.add(node))
				return;
			currentPath.push(node);
			for (NodeInfo output : node.outputs) {
				visit(output);
			}
			currentPath.pop();
		}
	}

	/**
	 * Sorts the children of one process node into kept, bypassed and deleted sets, then rewires or
	 * detaches them in accept.
	 */
	private class LinkTypeVisitor {

		Collection<NodeInfo> visited = new HashSet<NodeInfo>();
		Set<NodeInfo> toKeep = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<NodeInfo> toByPass = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<NodeInfo> toDelete = new HashSet<GenerationEventHandler.NodeInfo>();
		NodeInfo root;

		/**
		 * Walks from children with no inputs or with a starting model node. Steps that were never
		 * kept are then bypassed. Every remaining child that is not kept is a delete candidate.
		 */
		public void accept(NodeInfo rootInfo) {
			List<NodeInfo> curChild = new ArrayList<GenerationEventHandler.NodeInfo>(
					rootInfo.children);

			root = rootInfo;
			for (NodeInfo n : curChild) {
				if (n.inputs.isEmpty()
						|| oneProcGraph.isStarting(n.getNode()))
					visit(n);
			}
			for (NodeInfo i : toByPass) {
				if (!toKeep.contains(i))
					byPassChild(i);
			}
			toDelete.addAll(root.getChildren());
			toDelete.removeAll(toKeep);

			// unlink and drop the nodes that are not reachable from kept ones
			for (NodeInfo i : toDelete) {
				// A candidate is detached only if it has exactly one input, or if all its inputs
				// are candidates and none is kept; a node that also has a kept input is left in
				// place.
				if (i.inputs.size() == 1
						|| (toDelete.containsAll(i.inputs) && (Collections
								.disjoint(i.inputs, toKeep)))) {
					for (NodeInfo ii : i.outputs) {
						ii.inputs.remove(i);
					}
					i.parent.children.remove(i);
					for (NodeInfo ii : i.inputs) {
						ii.outputs.remove(i);
					}
				}
			}

		}

		/**
		 * Connects every input of c to every output, then detaches c; for A -> c -> B and D -> c,
		 * this leaves A -> B and D -> B. Both loops add to sets, so no edge is added twice.
		 */
		void byPassChild(NodeInfo c) {

			List<NodeInfo> inputs = new ArrayList<GenerationEventHandler.NodeInfo>(
					c.inputs);
			List<NodeInfo> outputs = new ArrayList<>(
					c.outputs);

			for (NodeInfo o : outputs) {
				for (NodeInfo i : inputs) {
					o.inputs.add(i);
					i.outputs.add(o);
				}
				o.inputs.remove(c);
				c.outputs.remove(o);
			}
			for (NodeInfo i : inputs) {
				i.outputs.remove(c);
				for (NodeInfo o : outputs) {
					i.outputs.add(o);
					o.inputs.add(i);
				}
				c.inputs.remove(i);
			}

			c.parent.children.remove(c);
		}

		/**
		 * A step is kept when generated and bypassed otherwise, and its outputs are always
		 * followed.
		 */
		private void visit(NodeInfo n) {
			if (!visited.add(n)) {
				return;
			}

			List<NodeInfo> l = new ArrayList<GenerationEventHandler.NodeInfo>(
					n.outputs);

			if (n.getNode().getType() != Type.LINK) {
				if (n.generated) {
					toKeep.add(n);
				} else
					toByPass.add(n);

				for (NodeInfo o : l) {
					visit(o);
				}
				return;
			} else {
				NodeLink lk = (NodeLink) n.getNode();
				GenerationMode m = lk.getMode();

				// Only one input is consulted; for a link with several inputs, which one depends
				// on HashSet iteration order.
				NodeInfo linkInput = n.getInputs().isEmpty() ? null : n
						.getInputs().iterator().next();
				if (n.generated) {
					// A generated link is kept when it binds with no mode, when its mode is OK_KO,
					// when it is OK and its source step was generated or kept, or when it is KO
					// and its source was not generated or was deleted and not kept.
					if ((m == null && lk.isBind())
							|| m == GenerationMode.OK_KO
							|| (m == GenerationMode.OK && linkInput != null && (linkInput.generated || toKeep
									.contains(linkInput)))
							|| ((m == GenerationMode.KO
									&& linkInput != null && (!linkInput.generated || (!toKeep
									.contains(linkInput) && toDelete
									.contains(linkInput)))))) {

						toKeep.add(n);

						// Past a kept link, steps and non-KO links are visited, while KO links are
						// deleted without cascading through later KO links.
						for (NodeInfo o : l) {
							if (o.getNode().getType() != Type.LINK)
								visit(o);
							else if (((NodeLink) o.getNode()).getMode() != GenerationMode.KO) {
								visit(o);
							} else {
								toDelete(o, false);
							}
						}

					} else
						for (NodeInfo o : l) {
							// A rejected link deletes its successors except KO links, which are
							// still visited. The deletion cascades through everything when the
							// source was generated or is missing.
							if (o.getNode().getType() != Type.LINK)
								toDelete(o,
										linkInput == null ? true : linkInput.generated);
							else if (((NodeLink) o.getNode()).getMode() != GenerationMode.KO)
								toDelete(o,
										linkInput == null ? true : linkInput.generated);
							else
								visit(o);
						}

				} else
					for (NodeInfo o : l) {

						if (o.getNode().getType() != Type.LINK)
							toDelete(o,
									linkInput == null ? true : linkInput.generated);
						else if (((NodeLink) o.getNode()).getMode() != GenerationMode.KO)
							toDelete(o,
									linkInput == null ? true : linkInput.generated);
						else
							visit(o);
					}
			}

		}

		/**
		 * Marks o and everything downstream. Without interuptAll the cascade stops at KO-mode
		 * links, so failure branches survive. The set add stops repeats and cycles.
		 */
		private void toDelete(NodeInfo o, boolean interuptAll) {

			if (toDelete.add(o)) {
				for (NodeInfo k : o.outputs) {
					if (interuptAll) {
						toDelete(k, interuptAll);
					} else {
						if (k.getNode().getType() == Type.LINK) {
							if (((NodeLink) k.getNode()).getMode() != GenerationMode.KO)
								toDelete(k, interuptAll);
						} else
							toDelete(k, interuptAll);
					}
				}
			}

		}

	}

	/**
	 * One occurrence of a model node, created per START and identified by a random UUID.
	 */
	public class NodeInfo {
		NodeInfo parent;
		List<NodeInfo> children = new ArrayList<GenerationEventHandler.NodeInfo>();
		String nodeId;
		boolean generated;
		Set<NodeInfo> outputs = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<NodeInfo> inputs = new HashSet<GenerationEventHandler.NodeInfo>();
		/**
		 * Real step targets after link chains are collapsed, filled only through addOutput.
		 */
		Set<NodeInfo> outputSteps = new HashSet<GenerationEventHandler.NodeInfo>();
		Set<String> bindedOutputIds = new HashSet<String>();
		HashMap<NodeInfo, Set<ModelInfo>> outputInfos = new HashMap<NodeInfo, Set<ModelInfo>>();
		/**
		 * Target NodeInfo id, then model source id, mapped to the id of the link instance that
		 * leads to that target.
		 */
		HashMap<String, HashMap<String, String>> linkIdByRealOutputId = new HashMap<String, HashMap<String, String>>();
		String id;
		String normalizedId;
		String path;
		String name;
		boolean isIteration = false;
		boolean isBegin = false;
		String iterationGroup;
		transient Node node;

		/**
		 * When a collapsed link is given, finds the instance of that model link among the target's
		 * upstream links and records its id under m.srcId for isOutputBind.
		 */
		void addOutput(NodeInfo info, ModelInfo m, boolean isBind,
				NodeLink shortCuttedNodeLink) {
			outputSteps.add(info);
			Set<ModelInfo> s = outputInfos.get(info);
			if (s == null)
				outputInfos.put(info, s = new HashSet<Graph.ModelInfo>());
			s.add(m);
			if (isBind) {
				bindedOutputIds.add(info.id);
			}
			if (shortCuttedNodeLink != null) {
				for (NodeInfo in : info.getInput4NodeLinks(new ArrayList<GenerationEventHandler.NodeInfo>())) {
					Graph.Node n = in.getNode();
					if (n == shortCuttedNodeLink) {
						HashMap<String, String> c = linkIdByRealOutputId
								.get(info.getId());
						if (c == null)
							linkIdByRealOutputId.put(
									info.getId(),
									c = new HashMap<String, String>());
						c.put(m.srcId, in.id);
						break;
					}
				}
			}
		}

		/**
		 * Collects link inputs into l recursively, depth first, stopping at the first non-link on
		 * each branch; a link already in l is not walked again, which ends cycles.
		 */
		private List<NodeInfo> getInput4NodeLinks(List<NodeInfo> l) {
			for (NodeInfo i : inputs) {
				if (i.getNode().getType() == Type.LINK && !l.contains(i)) {
					l.add(i);
					i.getInput4NodeLinks(l);
				}
			}
			return l;
		}

		/**
		 * Builds and caches a slash-separated chain of names from the root, such as "/Proc/Step
		 * A". A name set after the first call is not reflected.
		 */
		private String getPath() {
			if (path == null) {
				String prefix = "";
				if (parent != null) {
					prefix = parent.getPath();
				}
				prefix = prefix + "/" + getName();
				path = prefix;
			}

			return path;
		}

		/**
		 * The root keeps its random id, while every other node gets Graph.MD5 of its name path, so
		 * nodes with the same path share a normalized id.
		 */
		public String getNormalizedId() {
			if (parent == null)
				return getId();
			else {
				if (normalizedId == null) {
					normalizedId = Graph.MD5(getPath());
				}
				return normalizedId;
			}
		}

		/**
		 * Looks the model node up lazily by nodeId and caches it.
		 */
		public Node getNode() {

			if (node == null) {
				node = oneProcGraph.getNodeById(nodeId);
			}
			return node;
		}

		/**
		 * The parent is found through infos, so the parent must be created first; the node
		 * registers itself under a new UUID.
		 */
		public NodeInfo(String nodeId, String parentId) {
			super();
			this.nodeId = nodeId;
			parent = parentId == null ? null : infos.get(parentId);
			infos.put(this.id = UUID.randomUUID().toString(), this);
			if (parent != null) {
				parent.children.add(this);
			}
		}

		public Collection<NodeInfo> getChildren() {
			return children;
		}

		public Collection<NodeInfo> getOutputSteps() {
			return outputSteps;
		}

		public Collection<NodeInfo> getInputs() {
			return inputs;
		}

		public Collection<ModelInfo> getOutputInfo(NodeInfo output) {
			return outputInfos.get(output);
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Only the node itself and its direct parent are checked, not higher ancestors.
		 */
		public boolean isInIteration() {
			if (isIteration)
				return true;
			if (parent != null)
				return parent.isIteration;
			return false;

		}

		/**
		 * Returns the flag as the text "true" or "false".
		 */
		public String isBegin() {
			return isBegin + "";
		}

		/**
		 * An unbound target gives false, and a bound target with no model info gives true.
		 * Otherwise the decision rests on the link recorded by addOutput for that source id: false
		 * if that link feeds another link, else that link's bind flag.
		 */
		public boolean isOutputBind(NodeInfo o, ModelInfo i) {
			if (bindedOutputIds.contains(o.getId())) {
				if (i != null) {
					String linkNodeId = getLinkNodeIdFromOutputId(o.getId(),
							i.srcId);
					NodeInfo linkNode = Graph.getNodeInfo(linkNodeId);
					for (NodeInfo n : linkNode.outputs) {
						if (n.getNode().getType() == Type.LINK) {
							return false;
						}
					}
					// another route to o may bind; this one binds only if its link does
					return ((NodeLink) linkNode.getNode()).isBind();
				}
				return true;
			}
			return false;
		}

		public String getLinkNodeIdFromOutputId(String realStepOutputId,
				String srcLinkObjectId) {
			// Expects addOutput to have recorded a map for this target.
			return linkIdByRealOutputId.get(realStepOutputId).get(srcLinkObjectId);
		}

		/**
		 * Like isInIteration, this checks only the node and its direct parent.
		 */
		public String getIterationGroup() {

			if (isIteration)
				return iterationGroup;
			else if (parent != null && parent.isIteration)
				return parent.iterationGroup;
			return null;
		}
	}

	/**
	 * Expects exactly one instance of the model root and throws otherwise.
	 */
	public NodeInfo getDeliveryGraph() throws Exception {

		List<NodeInfo> c = new ArrayList<GenerationEventHandler.NodeInfo>(
				infosByNodeId.get(oneProcGraph.getRoot().getBaseId()));
		if (c.size() != 1)
			throw new Exception(Messages.GenerationEventHandler_0);

		return c.get(0);
	}

	public boolean isEvaluated(String nodeInfoId) {
		return infos.get(nodeInfoId).generated;
	}

	/**
	 * Returns child ids in creation order, or an empty list for an unknown id.
	 */
	public List<String> getChildrenSteps(String nodeInfoId) {
		NodeInfo i = infos.get(nodeInfoId);
		List<String> res = new ArrayList<String>();
		if (i != null) {
			for (NodeInfo c : i.children) {
				res.add(c.id);
			}
			return res;
		}
		return res;
	}

	public boolean needGeneration(String nodeInfoId) {
		NodeInfo i = infos.get(nodeInfoId);
		return i.getNode().needGeneration();
	}

	public NodeInfo getNodeInfo(String nodeInfoId) {

		return infos.get(nodeInfoId);
	}

	public String getCurrentPath() {

		StringBuffer buffer = new StringBuffer();
		for (NodeInfo i : stackNode) {
			buffer.append("/node[@id='");
			buffer.append(i.getNode().getBaseId());
			buffer.append("']");
		}
		return buffer.toString();

	}

	/**
	 * Throws EmptyStackException when nothing is on the stack.
	 */
	public NodeInfo getCurrentNodeInfo() {
		return stackNode.peek();
	}

	/**
	 * Walks from the node up through its parents and returns the first with a repetition query,
	 * which may be the node itself. Returns null when none has one or the id is unknown.
	 */
	public String getFirstNodeInfoIdWithRepetition(String fromNodeInfoId) {
		NodeInfo curInfo = infos.get(fromNodeInfoId);
		while (curInfo != null && curInfo.getNode().getRepetitionQuery() == null)
			curInfo = curInfo.parent;
		if (curInfo != null)
			return curInfo.id;
		return null;
	}

}
