/*
 * Drives a GenerationEventHandler with the START, GENERATE or NO_GENERATE, END and BUILD_CONTENT
 * events for a process graph read by OneProceParserTest.read, then checks which steps reach the
 * delivery graph. The process node P is started and generated first. Each step is then started,
 * marked and ended in turn, and BUILD_CONTENT comes after all steps. The step helper records the
 * delivery node built for each id in started, which the link tests use to query routes between
 * nodes.
 */
package com.zenriza.xsl.gene.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEvent;
import com.zenriza.xsl.gene.process.GenerationEventHandler.GenerationEventType;
import com.zenriza.xsl.gene.process.GenerationEventHandler.NodeInfo;
import com.zenriza.xsl.gene.process.internal.OneProceParserTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GenerationEventHandlerTest {

	/**
	 * A is the begin step: its link L1 leads to B, and its link L2, of type KO, leads to C.
	 */
	static final String PROC = "<proc:process xmlns:proc='http://www.example.org/proc' id='P' name='Proc'>"
			+ "<actionCode id='A' name='First' isBeginAction='true'><link id='L1' targetId='B'/><link id='L2' targetId='C' linkType='KO'/></actionCode>"
			+ "<actionCode id='B' name='Then'/>"
			+ "<actionCode id='C' name='Else'/>"
			+ "</proc:process>";

	private GenerationEventHandler handler;
	/** The delivery node of each step. */
	private final Map<String, NodeInfo> started = new HashMap<>();

	/** Starts, marks and ends one step of the process, as the evaluation does for each child. */
	private void step(String nodeId, GenerationEventType mark) {
		handler.handleEvent(new GenerationEvent(nodeId, GenerationEventType.START));
		handler.handleEvent(new GenerationEvent(nodeId, mark));
		handler.handleEvent(new GenerationEvent(nodeId, GenerationEventType.END));
		// After a step's END, the last of the current node's children steps is taken as the
		// delivery node just created for nodeId.
		List<String> c = handler.getChildrenSteps(handler.getCurrentNodeInfo().getId());
		started.put(nodeId, handler.getNodeInfo(c.get(c.size() - 1)));
	}

	private NodeInfo evaluate(boolean firstGenerated) throws Exception {
		handler = new GenerationEventHandler(OneProceParserTest.read(PROC));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.START));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.GENERATE));
		step("A", firstGenerated ? GenerationEventType.GENERATE : GenerationEventType.NO_GENERATE);
		for (String id : new String[] { "L1", "L2", "B", "C" }) {
			step(id, GenerationEventType.GENERATE);
		}
		// BUILD_CONTENT carries no node id and is sent once every step is recorded, before P ends.
		handler.handleEvent(new GenerationEvent(null, GenerationEventType.BUILD_CONTENT));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.END));
		return handler.getDeliveryGraph();
	}

	@Test
	void generatedStepDropsItsKoBranch() throws Exception {
		NodeInfo root = evaluate(true);
		// With A generated, its KO branch through L2 to C is left out, so only A, L1 and B remain
		// under the root.
		assertEquals(new HashSet<>(Arrays.asList("A", "L1", "B")), nodeIds(root.getChildren()));
	}

	@Test
	void notGeneratedStepLeavesItsKoBranch() throws Exception {
		NodeInfo root = evaluate(false);
		// With A not generated, only the KO branch is kept, and C, reached through it, reports
		// isBegin as the string "true".
		assertEquals(new HashSet<>(Arrays.asList("L2", "C")), nodeIds(root.getChildren()));
		assertEquals("true", started.get("C").isBegin());
	}

	@Test
	void linkCycleUpstreamOfAStepIsWalkedOnce() throws Exception {
		// L2, nested in L1, leads back to L1
		generate("<link id='L1' targetId='B'><link id='L2' targetId='L1'/></link>", "A", "L1", "L2", "B");
		// The walk from A toward B through L1 ends at L1's own node id, despite the loop from L2
		// back to L1.
		assertEquals(started.get("L1").getId(), started.get("A").getLinkNodeIdFromOutputId(started.get("B").getId(), "L1"));
	}

	@Test
	void eachLinkRouteIsRepresentedByItsOwnLinks() throws Exception {
		// A reaches B through the bind link LB, and through L1 then L2
		generate("<bindLink id='LB' targetId='B'/><link id='L1' targetId='L2'><link id='L2' targetId='B'/></link>", "A", "LB", "L1", "L2", "B");
		// the bind route is walked first: it is represented by its first link, the other by its last
		NodeInfo a = started.get("A");
		// The outputs are replaced by an ordered set so that LB is walked before L1; the result
		// for B should then pair LB with L2.
		a.outputs = new LinkedHashSet<>(Arrays.asList(started.get("LB"), started.get("L1")));
		assertEquals(nodeIds(Arrays.asList(started.get("LB"), started.get("L2"))), ids(handler.new OutputWalker().getRealOutputs(a).get(started.get("B"))));
	}

	/** Generates steps A, then B, of a process whose step A holds the links given, and builds the content. */
	private void generate(String links, String... ids) throws Exception {
		handler = new GenerationEventHandler(OneProceParserTest.read("<proc:process xmlns:proc='http://www.example.org/proc' id='P' name='Proc'>"
				+ "<actionCode id='A' name='First' isBeginAction='true'>" + links + "</actionCode><actionCode id='B' name='Then'/></proc:process>"));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.START));
		handler.handleEvent(new GenerationEvent("P", GenerationEventType.GENERATE));
		for (String id : ids) {
			step(id, GenerationEventType.GENERATE);
		}
		handler.handleEvent(new GenerationEvent(null, GenerationEventType.BUILD_CONTENT));
	}

	/**
	 * Both helpers collect base ids into sets, so the assertions ignore order and duplicates.
	 */
	private static Set<String> ids(Iterable<Graph.NodeLink> links) {
		Set<String> s = new HashSet<>();
		for (Graph.NodeLink l : links) {
			s.add(l.getBaseId());
		}
		return s;
	}

	private static Set<String> nodeIds(Iterable<NodeInfo> infos) {
		Set<String> s = new HashSet<>();
		for (NodeInfo i : infos) {
			s.add(i.getNode().getBaseId());
		}
		return s;
	}
}
