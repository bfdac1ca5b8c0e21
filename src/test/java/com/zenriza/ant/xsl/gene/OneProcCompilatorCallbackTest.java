/*
 * Exercises the proc target of runtime/build.xml, which turns a one-process model into
 * out/__finalProc.proc and an __evaluation.xsl, and inspects the result with Saxon XPath. compile
 * lays out wrk1/demo with the process and a raw data.md, plus wrk2/demo with the compiled data.md
 * the process must read, then runs the target with rhino as the default scripting engine. The
 * tests cover evaluated code, generation and execution conditions, repetitions, disabled steps,
 * messages naming the failing step, certified steps, and the task's ErrorListener called directly.
 */
package com.zenriza.ant.xsl.gene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.io.TempDirFactory;
import org.w3c.dom.Document;

class OneProcCompilatorCallbackTest {

	/**
	 * Holds two columns, so JOB's generation condition count($tbl/column) = 2 holds only when this
	 * compiled copy is read.
	 */
	private static final String MD = "<md><table id=\"T1\" name=\"CUSTOMER\"><column name=\"ID\"/><column name=\"NAME\"/></table></md>";

	/** The raw copy that the md target leaves in wrk1: the process must not read it. */
	private static final String RAW_MD = "<md><table id=\"T1\" name=\"RAW\"><column name=\"ID\"/></table></md>";

	/**
	 * Its variables and code read the linked table: v is the step id A1 and t the table name,
	 * giving select * from CUSTOMER -- A1 CUSTOMER.
	 */
	private static final String JOB = "<proc:process xmlns:proc=\"http://www.example.org/proc\" id=\"P\" name=\"Main\">"
			+ "<altId value=\"PROC-1\" origin=\"compilation\"/>"
			+ "<metaDataLink name=\"tbl\" target=\"data.md#T1\"/>"
			+ "<actionCode id=\"A1\" name=\"First\"><generationCondition>count($tbl/column) = 2</generationCondition>"
			+ "<xslVariable name=\"v\">$this/@id</xslVariable><xslVariable name=\"t\">string($tbl/@name)</xslVariable>"
			+ "<code><![CDATA[select * from %x{$tbl/@name}x% -- %x{$v}x% %x{$t}x%]]></code></actionCode>"
			+ "</proc:process>";

	/**
	 * Each step tests one rule: A4 fails its generation condition, D3 is disabled, R1 and R2
	 * repeat over the two columns, and the links show which conditions get wrapped.
	 */
	private static final String PROC = "<proc:process xmlns:proc=\"http://www.example.org/proc\" id=\"P\" name=\"Main\">"
			+ "<parameter name=\"ROOT_P\" value=\"plain\"/>"
			+ "<metaDataLink name=\"tbl\" target=\"data.md#T1\"/>"
			+ "<actionCode id=\"A1\" name=\"First\" isBeginAction=\"true\">"
			+ "<parameter name=\"P1\" value=\"%x{$this/@name}x%\"/><code>x</code>"
			+ "<link id=\"L1\" targetId=\"S1\"><executionCondition>%x{$this/@name}x% == 'First'</executionCondition></link>"
			+ "</actionCode>"
			+ "<subProcess id=\"S1\" name=\"Sub\">"
			+ "<actionCode id=\"A2\" name=\"Inner\"><code>echo %x{$this/@name}x%</code>"
			+ "<bindLink id=\"L2\" targetId=\"A3\"><executionCondition>%x{$this/@id}x%</executionCondition></bindLink></actionCode>"
			+ "<actionCode id=\"A3\" name=\"Inner2\"><code><![CDATA[a < b && %e(rhino){ %x{$this/@name}x% }e%]]></code></actionCode>"
			+ "</subProcess>"
			+ "<actionCode id=\"A4\" name=\"Never\"><generationCondition>$this/@id = 'B4'</generationCondition><code>x</code></actionCode>"
			+ "<actionCode id=\"R1\" name=\"Seq\" repetitionQuery=\"$tbl/column\" repetitionQueryVar=\"col\" repetitionType=\"Sequential\"><code>col %x{$col/@name}x%</code></actionCode>"
			+ "<actionCode id=\"R2\" name=\"Par\" repetitionQuery=\"$tbl/column\" repetitionQueryVar=\"c\" repetitionType=\"Parallelize\"><code>x</code></actionCode>"
			// two links into a disabled step become two merged links sharing its link's condition
			+ "<actionCode id=\"D1\" name=\"D1\"><code>x</code><link id=\"L3\" targetId=\"D3\"/></actionCode>"
			+ "<actionCode id=\"D2\" name=\"D2\"><code>x</code><link id=\"L4\" targetId=\"D3\"/></actionCode>"
			+ "<actionCode id=\"D3\" name=\"Off\" enabled=\"false\"><code>x</code>"
			+ "<link id=\"L5\" targetId=\"D4\"><executionCondition>%x{$this/@name}x%</executionCondition></link></actionCode>"
			+ "<actionCode id=\"D4\" name=\"End\"><code>x</code></actionCode>"
			+ "</proc:process>";

	/** Compiles the process, placed in wrk1 with the metadata it links in wrk2, with runtime/build.xml. */
	private static RuntimeBuild compile(Path dir, String proc) throws Exception {
		Path model = Files.createDirectories(dir.resolve("wrk1/demo")).resolve("demo.oneProc.proc");
		Files.write(model, proc.getBytes("UTF-8"));
		Files.write(dir.resolve("wrk1/demo/data.md"), RAW_MD.getBytes("UTF-8"));
		Files.write(Files.createDirectories(dir.resolve("wrk2/demo")).resolve("data.md"), MD.getBytes("UTF-8"));
		// default.scripting names the engine that wraps execution conditions, seen as
		// %e(rhino){...}e(rhino)% in the expected output.
		RuntimeBuild build = new RuntimeBuild("modelURI", model.toString(), "outputFolder", dir.resolve("out").toString(), "default.scripting", "rhino");
		build.project.executeTarget("proc");
		return build;
	}

	private static Exception compileFailing(Path dir, String step) {
		// Inserts the step just before JOB's closing tag and expects the proc target to fail.
		return assertThrows(BuildException.class, () -> compile(dir, JOB.replace("</proc:process>", step + "</proc:process>")));
	}

	@Test
	void procTargetWritesTheFinalProcessAndPublishesItsId(@TempDir Path dir) throws Exception {
		RuntimeBuild build = compile(dir, JOB);

		// The published id is the altId value PROC-1, not the id attribute P.
		assertEquals("PROC-1", build.project.getProperty("compileOneProcJava.processId"));
		assertTrue(Files.exists(dir.resolve("out/__evaluation.xsl")));
		// the generation condition and the variables read the compiled metadata in wrk2
		assertEquals("select * from CUSTOMER -- A1 CUSTOMER", new XPathFactoryImpl().newXPath().evaluate("/*/actionCode[@name='First']/resultCode", finalProc(dir)));
	}

	@Test
	void evaluationFollowsConditionsRepetitionsLinksAndContexts(@TempDir Path dir) throws Exception {
		compile(dir, PROC);

		XPath x = new XPathFactoryImpl().newXPath();
		Document proc = finalProc(dir);
		// generation condition false, disabled step: no step
		assertEquals("First,Sub,Inner,Inner2,Seq - ID,Seq - NAME,Par - ID,Par - NAME,D1,D2,End", x.evaluate("string-join((//actionCode | //subProcess)/@name, ',')", proc));
		// parameters, metadata link, evaluated code
		assertEquals("plain", x.evaluate("/*/parameter[@name='ROOT_P']/@value", proc));
		assertEquals("First", x.evaluate("//actionCode[@name='First']/parameter[@name='P1']/@value", proc));
		assertEquals("data.md#T1", x.evaluate("/*/metaDataLink[@name='tbl']/@target", proc));
		// Only the %x{...}x% part is evaluated, while the %e(rhino){...}e% block and the
		// characters < and && come through as text.
		assertEquals("a < b && %e(rhino){ Inner2 }e%", x.evaluate("//actionCode[@name='Inner2']/resultCode", proc));
		// execution conditions: wrapped in the default scripting engine, except on a bind link
		assertEquals("%e(rhino){First == 'First'}e(rhino)%", x.evaluate("//actionCode[@name='First']/link[@targetId=//subProcess[@name='Sub']/@id]/@executionCondition", proc));
		// A bindLink condition is evaluated but not wrapped: $this/@id gives A2.
		assertEquals("A2", x.evaluate("//actionCode[@name='Inner']/bindLink[@targetId=//actionCode[@name='Inner2']/@id]/@executionCondition", proc));
		// both links merged around Off take its link's condition
		assertEquals("%e(rhino){Off}e(rhino)%|%e(rhino){Off}e(rhino)%", x.evaluate("string-join(//actionCode[starts-with(@name, 'D')]/link/@executionCondition, '|')", proc));
		// sequential repetition: the first begins; parallel: all begin
		assertEquals("col ID|col NAME", x.evaluate("concat(//actionCode[@name='Seq - ID']/resultCode, '|', //actionCode[@name='Seq - NAME']/resultCode)", proc));
		// In a sequential repetition only the first iteration begins, so the result is true|false,
		// and altId with origin iterationMode records the mode.
		assertEquals("true|false", x.evaluate("concat(//actionCode[@name='Seq - ID']/@isBeginAction, '|', //actionCode[@name='Seq - NAME']/@isBeginAction)", proc));
		assertEquals("Sequential", x.evaluate("//actionCode[@name='Seq - NAME']/altId[@origin='iterationMode']/@value", proc));
		// In a parallel repetition every iteration begins.
		assertEquals("true|true", x.evaluate("concat(//actionCode[@name='Par - ID']/@isBeginAction, '|', //actionCode[@name='Par - NAME']/@isBeginAction)", proc));
	}

	@Test
	void failingExpressionNamesItsStep(@TempDir Path dir) throws Exception {
		// the code does not parse: the parse stylesheet fails in the template of the step
		String parse = compileFailing(dir.resolve("parse"), "<actionCode id=\"B1\" name=\"Bad\"><code>%x{1}y%</code></actionCode>").getMessage();
		assertTrue(parse.contains("Step Code /Main/Bad"), parse);
		// the generated template does not compile: the variable is unknown
		String compile = compileFailing(dir.resolve("compile"), "<actionCode id=\"B2\" name=\"Bad\"><code>%x{$nope}x%</code></actionCode>").getMessage();
		// A failing generated template is reported with the wording code, where a parse failure
		// says Step Code.
		assertTrue(compile.contains("code /Main/Bad"), compile);
	}

	@Test
	void certifiedStepStopsTheBuild(@TempDir Path dir) throws Exception {
		// the checksum parameter comes after the code: the check still applies
		String withCode = compileFailing(dir.resolve("code"), "<actionCode id=\"C1\" name=\"Certified\"><code>echo</code><parameter name=\"CERTIFICATION_CHECKSUM\" value=\"0A1B\"/></actionCode>").getMessage();
		// The failure names the step path, and out/__finalProc.proc is not written.
		assertTrue(withCode.contains("/Main/Certified"), withCode);
		assertFalse(Files.exists(dir.resolve("code/out/__finalProc.proc")));
	}

	@Test
	void errorInAnUnnamedTemplateIsRethrownAsItCame() {
		// The task serves here only as an ErrorListener, outside any build.
		OneProcCompilatorCallback task = new OneProcCompilatorCallback();
		List<Throwable> reported = new ArrayList<>(), rethrown = new ArrayList<>();
		TransformerFactory factory = new net.sf.saxon.TransformerFactoryImpl();
		// Each fatal error Saxon reports is recorded and then handed to the task, and whatever the
		// task throws is recorded as well.
		factory.setErrorListener(new ErrorListener() {
			public void warning(TransformerException e) {}
			public void error(TransformerException e) {}
			public void fatalError(TransformerException e) {
				reported.add(e);
				try {
					task.fatalError(e);
				} catch (Throwable t) {
					rethrown.add(t);
				}
			}
		});
		// The only template has a match but no name and reads an undeclared variable, so compiling
		// the stylesheet raises a fatal error.
		String xsl = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"$nope\"/></xsl:template></xsl:stylesheet>";

		assertThrows(TransformerConfigurationException.class, () -> factory.newTemplates(new StreamSource(new StringReader(xsl))));
		assertFalse(reported.isEmpty());
		// Lists compare element by element with equals, which for these exceptions holds only when
		// the task rethrew the very objects it received, in order.
		assertEquals(reported, rethrown);
	}

	/** A folder of its own below the generation folder build/tmp, removed after the test. */
	static class InGenerationFolder implements TempDirFactory {
		@Override
		public Path createTempDirectory(AnnotatedElementContext element, ExtensionContext context) throws IOException {
			// The path is relative to the working directory, so the folder, and the process
			// compiled in it, sit beneath runtime/build/tmp.
			return Files.createTempDirectory(Files.createDirectories(Paths.get("runtime/build/tmp")).toAbsolutePath(), "proc");
		}
	}

	@Test
	void procBelowTheGenerationFolderReadsTheMetadataBesideIt(@TempDir(factory = InGenerationFolder.class) Path dir) throws Exception {
		// build/tmp/wrk2/demo holds no data.md: the lookup falls back to the wrk2 beside the process
		compile(dir, JOB);
		assertEquals("select * from CUSTOMER -- A1 CUSTOMER", new XPathFactoryImpl().newXPath().evaluate("/*/actionCode[@name='First']/resultCode", finalProc(dir)));
	}

	@Test
	void variableNamedThisIsDeclaredOnce(@TempDir Path dir) throws Exception {
		// Adds a process-level variable named this, the name step code also reads, and the
		// expected result is unchanged, so the compile did not fail on a second declaration.
		compile(dir, JOB.replace("<metaDataLink", "<xslVariable id=\"v_this\" name=\"this\">.</xslVariable><metaDataLink"));
		assertEquals("select * from CUSTOMER -- A1 CUSTOMER", new XPathFactoryImpl().newXPath().evaluate("/*/actionCode[@name='First']/resultCode", finalProc(dir)));
	}

	@Test
	void plainLinkBesideABindLinkStaysALink(@TempDir Path dir) throws Exception {
		// First gets both a bindLink and a plain link to the new step A2.
		compile(dir, JOB.replace("</actionCode>", "<bindLink id=\"LB\" targetId=\"A2\"/><link id=\"L1\" targetId=\"A2\"/></actionCode>"
				+ "<actionCode id=\"A2\" name=\"Second\"><code>y</code></actionCode>"));
		// Each kind must survive on its own, so one bindLink and one link.
		assertEquals("1|1", new XPathFactoryImpl().newXPath().evaluate("concat(count(//actionCode[@name='First']/bindLink), '|', count(//actionCode[@name='First']/link))", finalProc(dir)));
	}

	private static Document finalProc(Path dir) throws Exception {
		// Parsed without namespace awareness, so the XPath queries reach the root's children by
		// unprefixed names.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out/__finalProc.proc").toFile());
	}
}
