/*
 * Reads .proc XML through OneProceParser and EventHandler into a Graph and checks the structure
 * that results. The checks cover which nodes sit under which parent, link outputs, variable
 * contexts, the join nodes added between parallelised steps, and the rewiring around disabled
 * steps. The static read method pulls parser events until none remain or a null arrives, then
 * creates the graph; the generation handler tests reuse it. Invalid processes and malformed
 * injected XSL are expected to fail with XMLStreamException.
 */
package com.zenriza.xsl.gene.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.xsl.gene.process.Graph;
import com.zenriza.xsl.gene.process.Graph.GenerationMode;
import com.zenriza.xsl.gene.process.Graph.Node;
import com.zenriza.xsl.gene.process.Graph.NodeLink;
import com.zenriza.xsl.gene.process.Graph.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

public class OneProceParserTest {

	/** Reads a .proc the way OneProcCompilation.generateXSL does. */
	public static Graph read(String proc) throws Exception {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD support is turned off on the factory before the reader is created.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XMLEventReader reader = factory.createXMLEventReader(new StringReader(proc));
		OneProceParser parser = new OneProceParser(reader);
		EventHandler handler = new EventHandler();
		while (parser.hasNext()) {
			Object event = parser.next();
			// A null event ends the loop, just as hasNext returning false does.
			if (event == null) {
				break;
			}
			handler.handleEvent(event);
		}
		// The graph is created only after every event has been handled.
		return handler.createGraph();
	}

	/**
	 * P holds the metadata link src, the variable tables, and subprocesses S and S2 joined by L7.
	 * In S, the parallelised repetitions A1 and A2 are joined by L1. A2 has a conditioned KO link
	 * L2 to the disabled A3 and a bind link L3 to A4. A3 reaches A4 through L4, of mode OK_KO,
	 * which carries its own conditions.
	 */
	static final String PROC = "<proc:process xmlns:proc='http://www.example.org/proc' id='P' name='Proc'>"
			+ "<metaDataLink name='src' target='model.md#T1'/>"
			+ "<xslVariable name='tables'>$src/table</xslVariable>"
			+ "<subProcess id='S' name='Sub'>"
			+ "  <xslVariable id='v2' name='cols' visibleInParent='true'>$tables/column</xslVariable>"
			+ "  <actionCode id='A1' name='Load' repetitionQuery='$src/column' repetitionQueryVar='col' repetitionType='Parallelize'>"
			+ "    <link id='L1' targetId='A2'/>"
			+ "  </actionCode>"
			+ "  <actionCode id='A2' name='Check' repetitionQuery='$src/key' repetitionQueryVar='k' repetitionType='Parallelize'>"
			+ "    <link id='L2' targetId='A3' linkType='KO'><generationCondition>1=1</generationCondition></link>"
			+ "    <bindLink id='L3' targetId='A4'/>"
			+ "  </actionCode>"
			+ "  <actionCode id='A3' name='Off' enabled='false'>"
			+ "    <link id='L4' targetId='A4' linkType='OK_KO' executionType='KO'>"
			+ "      <generationCondition>2=2</generationCondition><executionCondition>%e(js){ok}e(js)%</executionCondition></link>"
			+ "  </actionCode>"
			+ "  <actionCode id='A4' name='End'/>"
			+ "  <link id='L7' targetId='S2'/>"
			+ "</subProcess>"
			+ "<subProcess id='S2' name='Sub2'/>"
			+ "</proc:process>";

	@Test
	void readsNestedProcessIntoGraph() throws Exception {
		Graph g = read(PROC);
		Node p = g.getRoot();
		Node s = g.getNodeById("S"), s2 = g.getNodeById("S2"), a1 = g.getNodeById("A1");
		// a link is a sibling of its source: L7 leaves S and sits in P
		assertEquals(new HashSet<>(Arrays.asList("S", "L7", "S2")), ids(p.getChildren()));
		// S outputs to L7 and L7 outputs to S2, so a link node stands between its source and its
		// target.
		assertEquals(Arrays.asList(g.getNodeById("L7")), g.getOutput(s));
		assertEquals(Arrays.asList(s2), g.getOutput(g.getNodeById("L7")));
		// a bind link has no mode
		assertNull(((NodeLink) g.getNodeById("L3")).getMode());
		// contexts: a step's context hangs on its parent's, a link shares its source's
		assertSame(s.getContext(), a1.getContext().parent);
		assertSame(a1.getContext(), g.getNodeById("L1").getContext());
		// visibleInParent moves cols up to the process, after tables which it refers to
		assertTrue(s.getContext().variables.isEmpty());
		assertEquals(Arrays.asList("tables", "cols"), names(p.getContext().getSortedVariables()));
		// The global variables hold the metadata link, both xsl variables, and the repetition
		// variables col and k.
		assertEquals(new HashSet<>(Arrays.asList("src", "tables", "cols", "col", "k")), g.getGlobalVariables());
	}

	@Test
	void joinsParallelisedStepsThroughDummyNodes() throws Exception {
		Graph g = read(PROC);
		Node a1 = g.getNodeById("A1"), a2 = g.getNodeById("A2"), l1 = g.getNodeById("L1");
		// L1 -> A2 becomes L1 -> dummy action -> dummy link -> A2
		String dummyId = Graph.MD5("A1->A2");
		Node dummy = g.getNodeById(dummyId);
		assertEquals(Type.ACTION, dummy.getType());
		assertSame(a1.getParent(), dummy.getParent());
		assertEquals(Arrays.asList(dummy), g.getOutput(l1));
		// The dummy action has a single OK_KO link out, and that link becomes A2's only input.
		assertEquals(1, g.getOutput(dummy).size());
		NodeLink dummyLink = (NodeLink) g.getOutput(dummy).get(0);
		assertEquals(GenerationMode.OK_KO, dummyLink.getMode());
		assertEquals(Arrays.asList(a2), g.getOutput(dummyLink));
		assertEquals(Arrays.asList(dummyLink), g.getInput(a2));
		// the repetition query is found again by its hash, as the diagnostics do
		assertEquals(Arrays.asList(a1), g.findByRepetitionQueryHash(Graph.MD5("$src/column")));
	}

	@Test
	void rewiresAroundDisabledStep() throws Exception {
		Graph g = read(PROC);
		Node a2 = g.getNodeById("A2"), a4 = g.getNodeById("A4");
		// The disabled A3 and both links that touch it are gone from the graph.
		for (String removed : new String[] { "A3", "L2", "L4" }) {
			assertNull(g.getNodeById(removed), removed);
		}
		// A2 -KO-> A3 -OK_KO-> A4 becomes one merged link A2 -> A4: mode of the first, model of
		// the second, both generation conditions
		NodeLink merged = null;
		// The loop keeps the non-bind output of A2; the other of its two outputs is the bind link
		// L3.
		for (Node o : g.getOutput(a2)) {
			if (!((NodeLink) o).isBind()) {
				merged = (NodeLink) o;
			}
		}
		assertEquals(2, g.getOutput(a2).size());
		assertEquals(GenerationMode.KO, merged.getMode());
		// Each generation condition is bracketed, and they are joined with "and" in path order,
		// with L2's first.
		assertEquals("(1=1) and (2=2)", merged.getCondition());
		assertEquals("L4", merged.getSrcId());
		assertEquals("%e(js){ok}e(js)%", merged.getModelInfo().executionCondition);
		assertEquals(Arrays.asList(a4), g.getOutput(merged));
		// The merged link is found by L4's source id.
		assertSame(merged, g.getNodeBySrcId("L4"));
		// the merged link takes the place of the removed nodes among the children of S
		HashSet<String> children = ids(g.getNodeById("S").getChildren());
		assertTrue(children.contains(merged.getBaseId()));
		assertFalse(children.contains("A3") || children.contains("L2") || children.contains("L4"));
	}

	@Test
	void dropsDisabledStepsNestedOrParallelised() throws Exception {
		// S and its child are both disabled, and R is a disabled parallelised step whose link L
		// points at the parallelised B.
		Graph g = read("<proc:process xmlns:proc='http://www.example.org/proc' id='P' name='Proc'>"
				+ "<subProcess id='S' name='Sub' enabled='false'><actionCode id='A' name='Off' enabled='false'/></subProcess>"
				+ "<actionCode id='R' name='Rep' enabled='false' repetitionQuery='$x' repetitionQueryVar='r' repetitionType='Parallelize'><link id='L' targetId='B'/></actionCode>"
				+ "<actionCode id='B' name='On' repetitionQuery='$x' repetitionQueryVar='b' repetitionType='Parallelize'/></proc:process>");
		assertNull(g.getNodeById("S"));
		assertNull(g.getNodeById("A"));
		// no join node for the link of the dropped repetition
		assertEquals(new HashSet<>(Arrays.asList("L", "B")), ids(g.getRoot().getChildren()));
	}

	@Test
	void rejectsWhatIsNoProcess() {
		// The three inputs lack, in order, the process namespace, a step id and a link target.
		assertThrows(XMLStreamException.class, () -> read("<process id='P'/>"));
		assertThrows(XMLStreamException.class, () -> read("<proc:process xmlns:proc='http://www.example.org/proc' id='P'><actionCode name='A'/></proc:process>"));
		assertThrows(XMLStreamException.class, () -> read("<proc:process xmlns:proc='http://www.example.org/proc' id='P'><actionCode id='A'><link id='L'/></actionCode></proc:process>"));
	}

	@Test
	void malformedInjectedXslFailsTheEvaluationStylesheet() throws Exception {
		// The injected stylesheet's xsl:if is never closed, so generating the evaluation XSL for
		// PROC fails while reading it.
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(new ByteArrayOutputStream(), "UTF-8");
		InputStream xsl = new ByteArrayInputStream("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template name='t'><xsl:if test='1'></xsl:template>".getBytes("UTF-8"));
		assertThrows(XMLStreamException.class, () -> new XSLEvaluationGenerator(w).generateXSL(read(PROC), null, xsl, new File("p.proc")));
	}

	private static HashSet<String> ids(List<Node> nodes) {
		HashSet<String> s = new HashSet<>();
		for (Node n : nodes) {
			s.add(n.getBaseId());
		}
		return s;
	}

	/**
	 * The names keep list order, so the sorted variable order can be asserted.
	 */
	private static List<String> names(List<Graph.XslVariable> vars) {
		List<String> l = new ArrayList<>();
		for (Graph.XslVariable v : vars) {
			l.add(v.name);
		}
		return l;
	}
}
