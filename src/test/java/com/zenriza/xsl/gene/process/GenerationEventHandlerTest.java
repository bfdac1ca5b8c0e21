package com.zenriza.xsl.gene.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEvent;
import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEventType;
import com.zenriza.xsl.gene.process.GenerationEventHandler.NodeInfo;
import com.zenriza.xsl.gene.process.internal.OneProceParserTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
			+ "</proc:process>";

	private GenerationEventHandler handler;
	/** The delivery node of each step, the last one for repeated steps. */
	private final Map<String, NodeInfo> started = new HashMap<>();

	/** Starts, marks and ends one step of the process, as the evaluation does for each child. */
	private NodeInfo step(String nodeId, GenerationEventType mark, String additional) {
		handler.handleEvent(new GenerationEvent(nodeId, GenerationEventType.START));
		handler.handleEvent(new GenerationEvent(nodeId, mark, additional));
		handler.handleEvent(new GenerationEvent(nodeId, GenerationEventType.END));
		List<String> c = handler.getChildrenSteps(handler.getCurrentNodeInfo().getId());
		NodeInfo info = handler.getNodeInfo(c.get(c.size() - 1));
		started.put(nodeId, info);
		return info;
	}

	private NodeInfo evaluate(boolean firstGenerated) throws Exception {
		handler = new GenerationEventHandler(OneProceParserTest.read(PROC));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.START));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.GENERATE));
		step("A", firstGenerated ? GenerationEventType.GENERATE : GenerationEventType.NO_GENERATE, null);
		for (String id : new String[] { "L1", "L2", "B", "C", "L3" }) {
			step(id, GenerationEventType.GENERATE, null);
		}
		started.put("R1", step("R", GenerationEventType.ITERATION, "v1"));
		step("R", GenerationEventType.ITERATION, "v2");
		step("L4", GenerationEventType.GENERATE, null);
		step("E", GenerationEventType.GENERATE, null);
		handler.handleEvent(new GenerationEvent(null, GenerationEventType.BUILD_CONTENT));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.END));
		return handler.getDeliveryGraph();
	}

	@Test
	void generatedStepDropsItsKoBranch() throws Exception {
		NodeInfo root = evaluate(true);
		assertEquals(new HashSet<>(Arrays.asList("A", "L1", "B", "L3", "R", "L4", "E")), nodeIds(root.getChildren()));
		// sequential iterations are chained and the successor hangs on the last one
		NodeInfo r2 = started.get("R");
		assertEquals(set(r2), set(started.get("R1").getOutputSteps()));
		assertEquals(set(started.get("E")), set(r2.getOutputSteps()));
	}

	@Test
	void notGeneratedStepLeavesItsKoBranch() throws Exception {
		NodeInfo root = evaluate(false);
		assertEquals(new HashSet<>(Arrays.asList("L2", "C")), nodeIds(root.getChildren()));
		assertEquals("true", started.get("C").isBegin());
		assertTrue(started.get("C").getOutputSteps().isEmpty());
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
