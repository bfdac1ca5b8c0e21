package com.zenriza.xsl.gene.process;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEvent;
import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEventType;
import com.zenriza.xsl.gene.process.GenerationEventHandler.NodeInfo;

/**
 * The process graph built by EventHandler from a .proc file: steps (processes and actions) and
 * links are all nodes, nested by parent/children and connected by edges. The graph owns the
 * GenerationEventHandler that builds the delivery (instance) tree while the evaluation stylesheet
 * runs.
 */
public class Graph {

	/** The graph being compiled; the evaluation stylesheet reaches it through static methods. */
	private static Graph currentGraph;

	private List<Node> nodes = new ArrayList<Node>();
	private HashMap<String, Node> nodesById = new HashMap<String, Node>();
	private HashMap<String, Node> nodesBySrcId = new HashMap<String, Node>();
	private HashMap<Node, List<Node>> outputs = new HashMap<Node, List<Node>>();
	private HashMap<Node, List<Node>> inputs = new HashMap<Node, List<Node>>();
	private Node root;
	private Set<String> globalVariables = new HashSet<String>();
	private GenerationEventHandler handler = new GenerationEventHandler(this);

	public static enum Type {
		PROCESS, ACTION, LINK
	}

	/**
	 * How a link behaves at generation time: OK is followed when its source is generated, KO when
	 * it is not, OK_KO in both cases.
	 */
	public static enum GenerationMode {
		OK, KO, OK_KO
	}

	/**
	 * @return the lower-case hex MD5 digest of the UTF-8 bytes of s
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			return String.format("%032x", new BigInteger(1, digest)); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The test parseExpression makes in XSLParseGenerator: the text holds a '%' or a '{'.
	 */
	static boolean needParse(String s) {
		return s != null && (s.indexOf('%') >= 0 || s.indexOf('{') >= 0);
	}

	public static Graph getCurrentGraph() {
		return currentGraph;
	}

	public static void setCurrentGraph(Graph graph) {
		currentGraph = graph;
	}

	/**
	 * @return the delivery node of the current graph with that id, or null
	 */
	public static NodeInfo getNodeInfo(String nodeInfoId) {
		return currentGraph == null ? null : currentGraph.handler.getNodeInfo(nodeInfoId);
	}

	public void setGlobalVariables(Set<String> globalVariables) {
		this.globalVariables = globalVariables;
	}

	public Set<String> getGlobalVariables() {
		return this.globalVariables;
	}

	public void addNode(Node n) {
		if (this.nodesById.containsKey(n.getBaseId())) {
			return;
		}
		this.nodes.add(n);
		this.nodesById.put(n.getBaseId(), n);
		// the first node built from a .proc element answers for its srcId
		if (!this.nodesBySrcId.containsKey(n.getSrcId())) {
			this.nodesBySrcId.put(n.getSrcId(), n);
		}
	}

	/**
	 * Connects src to trg; a link whose target is not in the graph gives a null trg, which adds
	 * nothing.
	 */
	public void addEdge(Node src, Node trg) {
		if (src == null || trg == null) {
			return;
		}
		add(this.outputs, src, trg);
		add(this.inputs, trg, src);
	}

	private static void add(HashMap<Node, List<Node>> map, Node key, Node value) {
		List<Node> l = map.get(key);
		if (l == null) {
			map.put(key, l = new ArrayList<Node>());
		}
		if (!l.contains(value)) {
			l.add(value);
		}
	}

	public void setRoot(Node root) {
		this.root = root;
	}

	public Node getRoot() {
		return this.root;
	}

	/**
	 * @return the nodes in the order they were added
	 */
	public List<Node> getNodes() {
		return this.nodes;
	}

	public Node getNodeById(String baseId) {
		return this.nodesById.get(baseId);
	}

	public Node getNodeBySrcId(String srcId) {
		return this.nodesBySrcId.get(srcId);
	}

	public List<Node> getInput(Node n) {
		List<Node> l = this.inputs.get(n);
		return l == null ? new ArrayList<Node>() : l;
	}

	public List<Node> getOutput(Node n) {
		List<Node> l = this.outputs.get(n);
		return l == null ? new ArrayList<Node>() : l;
	}

	public boolean isStarting(Node n) {
		return n.isStarting();
	}

	/**
	 * @return the diagnostic path of the parameter whose md5Id is given, e.g. /Proc/Action/NAME,
	 *         or null
	 */
	public String getParameterDiagnosticPath(String md5Id) {
		for (Node n : this.nodes) {
			if (n.getContext() != null) {
				for (Parameter p : n.getContext().parameter) {
					if (p.md5Id.equals(md5Id)) {
						return n.getDiagnosticPath() + "/" + p.name; //$NON-NLS-1$
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the diagnostic path of the variable whose md5Id is given, e.g. /Proc/Action/name, or
	 *         null
	 */
	public String getXslVariableDiagnosticPath(String md5Id) {
		for (Node n : this.nodes) {
			if (n.getContext() != null) {
				for (XslVariable v : n.getContext().variables) {
					if (v.md5Id.equals(md5Id)) {
						return n.getDiagnosticPath() + "/" + v.name; //$NON-NLS-1$
					}
				}
			}
		}
		return null;
	}

	public List<Node> findByRepetitionQueryHash(String hash) {
		List<Node> res = new ArrayList<Node>();
		for (Node n : this.nodes) {
			if (hash.equals(n.getRepetitionQueryHash())) {
				res.add(n);
			}
		}
		return res;
	}

	/**
	 * Applies resolved values, keyed "baseId.condition" or "baseId.repetitionQuery".
	 */
	public void applySubstitution(Map<String, String> substitutions) {
		for (Map.Entry<String, String> e : substitutions.entrySet()) {
			int i = e.getKey().lastIndexOf('.');
			Node n = this.getNodeById(e.getKey().substring(0, i));
			if (n == null) {
				continue;
			}
			String what = e.getKey().substring(i + 1);
			if (what.equals("condition")) { //$NON-NLS-1$
				n.condition = e.getValue();
			} else if (what.equals("repetitionQuery")) { //$NON-NLS-1$
				n.repetitionQuery = e.getValue();
			}
		}
	}

	public NodeInfo getDeliveryGraph() throws Exception {
		return this.handler.getDeliveryGraph();
	}

	// Entry points of the evaluation stylesheet (evalgraph.xsl, namespace graph): they drive the
	// GenerationEventHandler of the current graph.

	/**
	 * Sends an event to the handler of the current graph.
	 * @param type the name of a GenerationEventType
	 * @return for START the id of the delivery node it creates, else what handleEvent answers
	 */
	public static String handleGenerationEvent(String nodeId, String type, String additional) {
		GenerationEventHandler h = currentGraph.handler;
		GenerationEventType t = GenerationEventType.valueOf(type);
		String res = h.handleEvent(new GenerationEvent(nodeId, t, additional));
		if (t == GenerationEventType.START) {
			// the root is the top of the stack, any other new node the last child of the top
			String top = h.getCurrentNodeInfo().getId();
			List<String> children = h.getChildrenSteps(top);
			res = children.isEmpty() ? top : children.get(children.size() - 1);
		}
		return res;
	}

	public static List<String> getChildrenSteps(String nodeInfoId) {
		return currentGraph.handler.getChildrenSteps(nodeInfoId);
	}

	/**
	 * @return the id of the graph node the delivery node is built from, or null
	 */
	public static String getNodeId(String nodeInfoId) {
		NodeInfo i = getNodeInfo(nodeInfoId);
		return i == null ? null : i.nodeId;
	}

	/**
	 * @return the id of the first input of the delivery node, by which XSLProcGenerator looks up
	 *         the generated execution condition of a link, or null
	 */
	public static String getFirstInputId(String nodeInfoId) {
		NodeInfo i = getNodeInfo(nodeInfoId);
		return i == null || i.getInputs().isEmpty() ? null : i.getInputs().iterator().next().getId();
	}

	public static String getFirstNodeInfoIdWithRepetition(String nodeInfoId) {
		return currentGraph.handler.getFirstNodeInfoIdWithRepetition(nodeInfoId);
	}

	/**
	 * A node of the graph. Nodes are compared by identity: they are map keys while they change.
	 */
	public static abstract class Node {
		private String baseId;
		private String name;
		private Type type;
		private Node parent;
		private List<Node> children = new ArrayList<Node>();
		private Context context;
		private ModelInfo modelInfo;
		String condition;
		String repetitionQuery;
		private String repetitionQueryVar;
		private String repetitionType;
		private boolean isStarting;
		private Integer generationOrder;
		private List<AltId> altIds = new ArrayList<AltId>();

		Node(Type type, String id, String name, String geneCondition, String repetitionQuery, String repetitionQueryVar, String repetitionType, boolean isBeginAction, ModelInfo modelInfo, Integer generationOrder) {
			this.type = type;
			this.baseId = id;
			this.name = name;
			this.condition = geneCondition;
			this.repetitionQuery = repetitionQuery;
			this.repetitionQueryVar = repetitionQueryVar;
			this.repetitionType = repetitionType;
			this.isStarting = isBeginAction;
			this.modelInfo = modelInfo == null ? new ModelInfo() : modelInfo;
			this.generationOrder = generationOrder;
		}

		/** @return the id of the node, unique in the graph */
		public String getBaseId() {
			return this.baseId;
		}

		/** @return the id of the .proc element the node comes from; nodes built from one element share it */
		public String getSrcId() {
			return this.modelInfo.srcId != null ? this.modelInfo.srcId : this.baseId;
		}

		public Type getType() {
			return this.type;
		}

		public Node getParent() {
			return this.parent;
		}

		public void setParent(Node parent) {
			this.parent = parent;
		}

		public List<Node> getChildren() {
			return this.children;
		}

		/** @return all the descendants of the node */
		public List<Node> getAllContent() {
			List<Node> l = new ArrayList<Node>();
			for (Node c : this.children) {
				l.add(c);
				l.addAll(c.getAllContent());
			}
			return l;
		}

		public Context getContext() {
			return this.context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public ModelInfo getModelInfo() {
			return this.modelInfo;
		}

		public String getCondition() {
			return this.condition;
		}

		public String getRepetitionQuery() {
			return this.repetitionQuery;
		}

		public String getRepetitionQueryVar() {
			return this.repetitionQueryVar;
		}

		public String getRepetitionType() {
			return this.repetitionType;
		}

		/** @return the MD5 of the (substituted) repetition query, or null */
		public String getRepetitionQueryHash() {
			return this.repetitionQuery == null ? null : MD5(this.repetitionQuery);
		}

		public Integer getGenerationOrder() {
			return this.generationOrder;
		}

		/** A process is a mapping when it declares metadata links of its own. */
		public boolean isMapping() {
			return this.type == Type.PROCESS && this.context != null && !this.context.mdLink.isEmpty();
		}

		public boolean isStarting() {
			return this.isStarting;
		}

		/** @return the names from the root down to this node, e.g. /Proc/Sub/Action (a link shows its srcId) */
		public String getDiagnosticPath() {
			return (this.parent == null ? "" : this.parent.getDiagnosticPath()) + "/" + (this.name != null ? this.name : this.getSrcId()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public List<AltId> getAltId() {
			return this.altIds;
		}

		public void addAltId(AltId altId) {
			this.altIds.add(altId);
		}

		/** @return whether the evaluation has a template to run for the node */
		public boolean needGeneration() {
			if (this.modelInfo.needParse4DynamicName() || this.modelInfo.needParse4SemaphoreName()) {
				return true;
			}
			if (this.context != null) {
				for (Parameter p : this.context.parameter) {
					if (p.needGeneration()) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/** A process or sub-process. */
	public static class Step extends Node {
		public Step(String id, String name, String geneCondition, String repetitionQuery, String repetitionQueryVar, String repetitionType, boolean isBeginAction, ModelInfo modelInfo, Integer generationOrder) {
			super(Type.PROCESS, id, name, geneCondition, repetitionQuery, repetitionQueryVar, repetitionType, isBeginAction, modelInfo, generationOrder);
		}

		public String getName() {
			return super.name;
		}
	}

	/** An action: a step that holds code. */
	public static class Action extends Node {
		private String actionCode;
		private String moduleName;

		public Action(String id, String name, String geneCondition, String repetitionQuery, String repetitionQueryVar, String repetitionType, boolean isBeginAction, ModelInfo modelInfo, Integer generationOrder, String moduleName) {
			super(Type.ACTION, id, name, geneCondition, repetitionQuery, repetitionQueryVar, repetitionType, isBeginAction, modelInfo, generationOrder);
			this.moduleName = moduleName;
		}

		public String getName() {
			return super.name;
		}

		public String getActionCode() {
			return this.actionCode;
		}

		public void setActionCode(String actionCode) {
			this.actionCode = actionCode;
		}

		public String getModuleName() {
			return this.moduleName;
		}

		public boolean needParse() {
			return Graph.needParse(this.actionCode);
		}

		public boolean needParseModuleName() {
			return Graph.needParse(this.moduleName);
		}

		@Override
		public boolean needGeneration() {
			return this.needParse() || this.needParseModuleName() || super.needGeneration();
		}
	}

	/** A link between steps; it is a node of the graph too. */
	public static class NodeLink extends Node {
		private GenerationMode mode;
		private boolean isBind;

		public NodeLink(String id, String geneCondition, GenerationMode mode, boolean isBind, ModelInfo modelInfo) {
			super(Type.LINK, id, null, geneCondition, null, null, null, false, modelInfo, null);
			this.mode = mode;
			this.isBind = isBind;
		}

		/** @return the generation mode, null for a bind link that names none */
		public GenerationMode getMode() {
			return this.mode;
		}

		public boolean isBind() {
			return this.isBind;
		}

		public boolean hasCondition() {
			return this.getCondition() != null && !this.getCondition().trim().isEmpty();
		}

		@Override
		public boolean needGeneration() {
			return this.getModelInfo().needParse();
		}
	}

	/** The model attributes of a node that are written back into the final process. */
	public static class ModelInfo {
		public String srcId;
		public String executionCondition;
		public String executionTrigger;
		public String executionType;
		public String dynamicName;
		public String semaphoreName;
		public String encrypted;
		public String metaInf;
		public String nbCycles;
		public String restartPoint;
		public String stopBindOnError;
		public String toleratedErrors;
		public String technologie;
		public String repetitionPublishParameters;

		public boolean needParse() {
			return Graph.needParse(this.executionCondition);
		}

		public boolean needParse4DynamicName() {
			return Graph.needParse(this.dynamicName);
		}

		public boolean needParse4SemaphoreName() {
			return Graph.needParse(this.semaphoreName);
		}

		/** @return a model info with the same srcId and nothing else */
		public ModelInfo cloneAsEmpty() {
			ModelInfo m = new ModelInfo();
			m.srcId = this.srcId;
			return m;
		}
	}

	/**
	 * The parameters, variables and metadata links declared in a step; the context of the
	 * enclosing step is its parent.
	 */
	public static class Context {
		public String stepId;
		public Context parent;
		public List<Parameter> parameter = new ArrayList<Parameter>();
		public List<XslVariable> variables = new ArrayList<XslVariable>();
		public List<MdLink> mdLink = new ArrayList<MdLink>();

		public Context(String stepId, Context parent) {
			this.stepId = stepId;
			this.parent = parent;
		}

		public Parameter getParameter(String name) {
			for (Parameter p : this.parameter) {
				if (p.name.equals(name)) {
					return p;
				}
			}
			return null;
		}

		public List<Parameter> getParameters() {
			return this.parameter;
		}

		/** @return the names of the metadata links seen from this context, its parents' included */
		public Collection<String> getMdLinkVariables() {
			Set<String> names = new LinkedHashSet<String>();
			for (Context c = this; c != null; c = c.parent) {
				for (MdLink l : c.mdLink) {
					names.add(l.name);
				}
			}
			return names;
		}

		/** @return the variables, each one after those its code refers to ($name) */
		public List<XslVariable> getSortedVariables() {
			List<XslVariable> res = new ArrayList<XslVariable>();
			for (XslVariable v : this.variables) {
				this.sort(v, res, new HashSet<XslVariable>());
			}
			return res;
		}

		private void sort(XslVariable v, List<XslVariable> res, Set<XslVariable> visiting) {
			if (res.contains(v) || !visiting.add(v)) {
				return;
			}
			for (XslVariable w : this.variables) {
				if (w != v && v.code != null && v.code.matches("(?s).*\\$" + Pattern.quote(w.name) + "(?![\\w.-]).*")) { //$NON-NLS-1$ //$NON-NLS-2$
					this.sort(w, res, visiting);
				}
			}
			res.add(v);
		}

		public boolean isEmpty() {
			return this.parameter.isEmpty() && this.variables.isEmpty() && this.mdLink.isEmpty();
		}
	}

	/** A step parameter; md5Id names its template and differs when the value differs. */
	public static class Parameter {
		public String name;
		public String value;
		public String md5Id;
		public String type;
		public String input;
		public String output;
		public String fault;

		public Parameter(String stepId, String name, String value, String type, String input, String output, String fault) {
			this.name = name;
			this.value = value;
			this.type = type;
			this.input = input;
			this.output = output;
			this.fault = fault;
			this.md5Id = MD5(stepId + "/" + name + "=" + value); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public boolean needParse() {
			return Graph.needParse(this.value);
		}

		/** @return whether the value written is the one the evaluation generates */
		public boolean needGeneration() {
			return this.needParse();
		}
	}

	/** A variable of the evaluation stylesheet; md5Id names its template and differs when the code differs. */
	public static class XslVariable {
		public String id;
		public String name;
		public String md5Id;
		public String varType;
		public String code;
		public boolean visibleInParent;

		public XslVariable(String id, String name, String varType, String code, boolean visibleInParent) {
			this.id = id;
			this.name = name;
			this.varType = varType;
			this.code = code;
			this.visibleInParent = visibleInParent;
			this.md5Id = MD5(id + "|" + varType + "|" + code); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public boolean needParse() {
			return Graph.needParse(this.code);
		}
	}

	/** A metadata link: a variable bound to the metadata node target ("file.md#id"). */
	public static class MdLink {
		public String name;
		public String target;
		public boolean visibleInParent;

		public MdLink(String name, String target, boolean visibleInParent) {
			this.name = name;
			this.target = target;
			this.visibleInParent = visibleInParent;
		}
	}

	/** An alternative id of a node; origin "compilation" gives the process id. */
	public static class AltId {
		public String value;
		public String origin;

		public AltId(String value, String origin) {
			this.value = value;
			this.origin = origin;
		}
	}

	/** The code of the enclosing action. */
	public static class CodeEvent {
		public String code;

		public CodeEvent(String code) {
			this.code = code;
		}
	}
}
