package com.zenriza.xsl.gene.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEvent;
import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEventType;
import com.zenriza.xsl.gene.process.GenerationEventHandler.NodeInfo;
import com.zenriza.xsl.gene.process.internal.OneProceParserTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GenerationEventHandlerTest {

	static final String PROC = "<proc:process xmlns:proc='http://www.example.org/proc' id='P' name='Proc'>"
			+ "<actionCode id='A' name='First' isBeginAction='true'><link id='L1' targetId='B'/><link id='L2' targetId='C' linkType='KO'/></actionCode>"
			+ "<actionCode id='B' name='Then'><link id='L3' targetId='R'/></actionCode>"
			+ "<actionCode id='C' name='Else'/>"
			+ "<actionCode id='R' name='Rep' repetitionQuery='$x/item' repetitionQueryVar='it' repetitionType='Sequential'><link id='L4' targetId='E'/></actionCode>"
			+ "<actionCode id='E' name='End'/>"
			+ "<subProcess id='S' name='Sub'><actionCode id='X' name='Inner'/></subProcess>"
			+ "</proc:process>";

	private GenerationEventHandler handler;
	/** The delivery node of each graph node started, the last one for repeated nodes. */
	private Map<String, NodeInfo> started = new HashMap<>();

	private String send(String nodeId, GenerationEventType type, String additional) {
		String r = handler.handleEvent(new GenerationEvent(nodeId, type, additional));
		if (type == GenerationEventType.START) {
			String parent = handler.getCurrentNodeInfo().getId();
			if (started.isEmpty()) {
				started.put(nodeId, handler.getCurrentNodeInfo());
			} else {
				java.util.List<String> c = handler.getChildrenSteps(parent);
				started.put(nodeId, handler.getNodeInfo(c.get(c.size() - 1)));
			}
		}
		return r;
	}

	/** Starts, marks and ends one node, as the evaluation does for each child. */
	private void step(String nodeId, GenerationEventType mark, String additional) {
		send(nodeId, GenerationEventType.START, null);
		send(nodeId, mark, additional);
		send(nodeId, GenerationEventType.END, null);
	}

	private NodeInfo evaluate(boolean firstGenerated) throws Exception {
		Graph g = OneProceParserTest.read(PROC);
		handler = new GenerationEventHandler(g);
		send("P", GenerationEventType.START, null);
		send("P", GenerationEventType.GENERATE, null);
		step("A", firstGenerated ? GenerationEventType.GENERATE : GenerationEventType.NO_GENERATE, null);
		for (String id : new String[] { "L1", "L2", "B", "C", "L3" }) {
			step(id, GenerationEventType.GENERATE, null);
		}
		step("R", GenerationEventType.ITERATION, "v1");
		NodeInfo r1 = started.get("R");
		step("R", GenerationEventType.ITERATION, "v2");
		started.put("R1", r1);
		step("L4", GenerationEventType.GENERATE, null);
		step("E", GenerationEventType.GENERATE, null);
		step("S", GenerationEventType.GENERATE, null);
		send(started.get("S").getId(), GenerationEventType.PUSH, null);
		step("X", GenerationEventType.GENERATE, null);
		assertEquals(started.get("S").getId(), send(null, GenerationEventType.BUILD_CONTENT, null));
		send(null, GenerationEventType.POP, null);
		send(null, GenerationEventType.BUILD_CONTENT, null);
		send("P", GenerationEventType.END, null);
		return handler.getDeliveryGraph();
	}

	@Test
	void buildsDeliveryTree() throws Exception {
		NodeInfo root = evaluate(true);
		assertEquals(started.get("P"), root);
		// the KO branch and its link are dropped when A is generated
		assertEquals(new HashSet<>(Arrays.asList("A", "L1", "B", "L3", "R", "L4", "E", "S")), nodeIds(root.getChildren()));
		NodeInfo a = started.get("A"), b = started.get("B"), r1 = started.get("R1"), r2 = started.get("R"), e = started.get("E");
		assertEquals(set(b), set(a.getOutputSteps()));
		assertEquals(set(r1), set(b.getOutputSteps()));
		// sequential iterations are chained and the successor hangs on the last one
		assertEquals(set(r2), set(r1.getOutputSteps()));
		assertEquals(set(e), set(r2.getOutputSteps()));
		assertEquals("Rep - v1", r1.getName());
		assertEquals("iter_0-group", r2.getIterationGroup());
		assertEquals("true", a.isBegin());
		assertEquals("true", started.get("S").isBegin());
		assertEquals("false", r1.isBegin());
		assertEquals(set(started.get("X")), set(started.get("S").getChildren()));
		assertEquals("true", started.get("X").isBegin());
	}

	@Test
	void notGeneratedStepLeavesItsKoBranch() throws Exception {
		NodeInfo root = evaluate(false);
		assertEquals(new HashSet<>(Arrays.asList("L2", "C", "S")), nodeIds(root.getChildren()));
		assertEquals("true", started.get("C").isBegin());
		assertTrue(started.get("C").getOutputSteps().isEmpty());
	}

	@Test
	void deliveryNeedsOneRootInstance() throws Exception {
		handler = new GenerationEventHandler(OneProceParserTest.read(PROC));
		assertNull(handler.handleEvent(new GenerationEvent("P", GenerationEventType.START)));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.START));
		assertEquals(Messages.GenerationEventHandler_0, assertThrows(Exception.class, () -> handler.getDeliveryGraph()).getMessage());
	}

	private static Set<String> nodeIds(Iterable<NodeInfo> infos) {
		Set<String> s = new HashSet<>();
		for (NodeInfo i : infos) {
			s.add(i.getNode().getBaseId());
		}
		return s;
	}

	private static Set<NodeInfo> set(Iterable<NodeInfo> infos) {
		Set<NodeInfo> s = new HashSet<>();
		for (NodeInfo i : infos) {
			s.add(i);
		}
		return s;
	}

	private static Set<NodeInfo> set(NodeInfo... infos) {
		return new HashSet<>(Arrays.asList(infos));
	}
}
