/*
 * Drives the md target of runtime/build.xml, which compiles every .md below folderPath into the
 * matching folder under wrk2, and checks the XML written there. The tests cover %x{...}x%
 * expressions, configuration values from a properties file and from attributes suffixed with the
 * conf name, and externalization. In externalization, attributes listed in a mod.conf.xml are
 * replaced by prefix-index-suffix references, and their values go to a conf.xml beside the output.
 * Helpers write inputs under a temp folder, run the target through RuntimeBuild and parse outputs
 * without namespace awareness, so element lookups use qualified names such as md:column.
 */
package com.zenriza.ant.xsl.gene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.zenriza.xsl.gene.process.internal.configuration.MdConfigurationCompilation;
import com.zenriza.xsl.gene.process.internal.configuration.Messages;

class MdConfigurationCallbackTest {

	/**
	 * Shared by two tests: label and desc read attributes through expressions, url.prod offers a
	 * value for the prod configuration, and md:description carries an expression both in an
	 * attribute and in its text.
	 */
	private static final String MODEL = "<md:node xmlns:md=\"urn:md\" id=\"n1\" name=\"Customer\" label=\"Label of %x{@name}x%\" url=\"jdbc:dev\" url.prod=\"jdbc:prod\">\n"
			+ "\t<md:column id=\"c1\" name=\"ID\" url=\"jdbc:dev\" desc=\"%x{../@name}x%.%x{@name}x%\"/>\n"
			// without id, desc must not be keyed by the attribute before it ("c1"); the last see keeps
			// the id lookup of md:description from running past the attributes
			+ "\t<md:see ref=\"c1\"/>\n"
			+ "\t<md:description desc=\"%x{local-name()}x%\">About %x{../@name}x%</md:description>\n"
			+ "\t<md:see ref=\"n1\"/>\n"
			+ "</md:node>";

	@Test
	void mdTargetCompilesEveryMdWithConfigurationValues(@TempDir Path dir) throws Exception {
		write(dir, "wrk1/m/a.md", MODEL);
		write(dir, "wrk1/m/sub/b.md", "<node id=\"n2\" name=\"plain\"/>");
		// The key c1/name gives the name attribute of the element with id c1 its value, and the
		// line starting with # is a properties comment.
		Path conf = write(dir, "prod.properties", "# values of prod\nc1/name=IDENT\n");

		// conf picks which suffixed attributes win and conf.file supplies keyed values, and the
		// test expects the output under wrk2/m for the input wrk1/m.
		run("folderPath", dir.resolve("wrk1/m").toString(), "modelName", "m", "conf", "prod", "conf.file", conf.toString());

		Document a = read(dir, "wrk2/m/a.md");
		Element n1 = a.getDocumentElement();
		assertEquals("Label of Customer", n1.getAttribute("label"));
		// With conf prod, url takes the value of url.prod and url.prod itself is dropped.
		assertEquals("jdbc:prod", n1.getAttribute("url"));
		assertFalse(n1.hasAttribute("url.prod"));
		Element c1 = (Element) n1.getElementsByTagName("md:column").item(0);
		assertEquals("IDENT", c1.getAttribute("name"));
		// desc is evaluated after the properties value is applied: ../@name gives Customer and
		// @name gives IDENT rather than the source ID.
		assertEquals("Customer.IDENT", c1.getAttribute("desc"));
		Element description = (Element) n1.getElementsByTagName("md:description").item(0);
		assertEquals("About Customer", description.getTextContent());
		// local-name() on md:description yields description, without the prefix.
		assertEquals("description", description.getAttribute("desc"));
		// b.md sits in a subfolder, so subfolders are compiled too, here with nothing to evaluate.
		assertEquals("plain", read(dir, "wrk2/m/sub/b.md").getDocumentElement().getAttribute("name"));
	}

	@Test
	void externalizedAttributesGetNumberedReferencesAndTheirValuesInConfXml(@TempDir Path dir) throws Exception {
		write(dir, "wrk1/m1/a.md", MODEL);
		// a text takes the key of its own element only, and text runs of one element are evaluated each on its own
		write(dir, "wrk1/m1/c.md", "<d id=\"t1\">%x{'A'}x%<d>%x{'B'}x%</d><d id=\"t2\">%x{'C'}x%<b/>%x{'D'}x%</d></d>");
		// Lists the externalized attributes per element id: label and url of n1, name and desc of
		// c1, and an inheritedAttribute entry that makes c1's url share n1's url reference.
		write(dir, "wrk1/m1/mod.conf.xml", "<ex:externalize xmlns:ex=\"urn:externalize\">"
				+ "<ex:node id=\"n1\" xmlName=\"node\" defType=\"server\" name=\"Customer\">"
				+ "<ex:attribute xmlName=\"label\" displayName=\"Label\" type=\"string\"><value/></ex:attribute>"
				+ "<ex:attribute xmlName=\"url\" displayName=\"URL\" type=\"string\"><value>jdbc:default</value></ex:attribute>"
				+ "<ex:node id=\"c1\" xmlName=\"column\" defType=\"column\">"
				+ "<ex:attribute xmlName=\"name\" displayName=\"Name\" type=\"string\"><value/></ex:attribute>"
				+ "<ex:attribute xmlName=\"desc\" displayName=\"Description\" type=\"string\"><value/></ex:attribute>"
				+ "</ex:node><ex:inheritedAttribute attributeId=\"c1.url\"/></ex:node></ex:externalize>");
		write(dir, "wrk1/m2/x.md", "<node id=\"n3\" label=\"Third\"/>");
		write(dir, "wrk1/m2/mod.conf.xml", "<ex:externalize xmlns:ex=\"urn:externalize\">"
				+ "<ex:node id=\"n3\" xmlName=\"node\" defType=\"server\">"
				+ "<ex:attribute xmlName=\"label\" displayName=\"Label\" type=\"string\"><value/></ex:attribute>"
				+ "</ex:node></ex:externalize>");

		// m1 runs with conf prod, so url's externalized value is jdbc:prod rather than the
		// jdbc:default its conf.xml lists.
		run("folderPath", dir.resolve("wrk1/m1").toString(), "modelName", "mod", "conf", "prod", "externalize", "true",
				"extPrefix", "EXT_", "extSuffix", "_");
		// The second run keeps counting from where the first one stopped instead of restarting.
		run("folderPath", dir.resolve("wrk1/m2").toString(), "modelName", "mod", "externalize", "true",
				"extPrefix", "EXT_", "extSuffix", "_", "preserveExternalizationOffset", "true");

		// Each entry pairs an element id and attribute name with the index of its reference and
		// the value written for it.
		Map<String, String[]> m1 = externalized(read(dir, "wrk2/m1/mod.conf.xml"));
		Element n1 = read(dir, "wrk2/m1/a.md").getDocumentElement();
		Element c1 = (Element) n1.getElementsByTagName("md:column").item(0);
		assertEquals("Label of Customer", reference(n1, "label", m1));
		assertEquals("jdbc:prod", reference(n1, "url", m1));
		// desc reads the externalized name: its reference in the .md, its value in conf.xml
		assertEquals("Customer.ID", reference(c1, "desc", m1));
		// c1 inherits url: it takes the reference of n1's url
		assertEquals(n1.getAttribute("url"), c1.getAttribute("url"));
		assertEquals("ABCD", read(dir, "wrk2/m1/c.md").getDocumentElement().getTextContent());

		Map<String, String[]> m2 = externalized(read(dir, "wrk2/m2/mod.conf.xml"));
		// Numbering starts at 0, as EXT_0_ in the next test shows, and m1 externalized label, url,
		// name and desc as 0 to 3, so the preserved offset gives n3.label index 4.
		assertEquals("4", m2.get("n3.label")[0]);
		assertEquals("Third", reference(read(dir, "wrk2/m2/x.md").getDocumentElement(), "label", m2));
	}

	@Test
	void confXmlValuesKeepReferencesItCannotResolveAndCdataEnds(@TempDir Path dir) throws Exception {
		// EXT_9_ has the shape of a reference, but this conf.xml has no index 9, and url holds the
		// CDATA end sequence ]]>, which must reach conf.xml unchanged.
		write(dir, "wrk1/m1/a.md", "<node id=\"n1\" name=\"First\" label=\"%x{@name}x% EXT_9_\" url=\"a]]>b\"/>");
		write(dir, "wrk1/m1/mod.conf.xml", "<ex:externalize xmlns:ex=\"urn:externalize\"><ex:node id=\"n1\" xmlName=\"node\" defType=\"server\">"
				+ "<ex:attribute xmlName=\"label\" displayName=\"Label\" type=\"string\"><value/></ex:attribute>"
				+ "<ex:attribute xmlName=\"url\" displayName=\"URL\" type=\"string\"><value/></ex:attribute></ex:node></ex:externalize>");
		// the second model reads the first one's externalized label: its conf.xml does not list n1
		write(dir, "wrk1/m2/x.md", "<node id=\"n3\" label=\"see %x{doc('" + dir.resolve("wrk2/m1/a.md").toUri() + "')/*/@label}x%\"/>");
		write(dir, "wrk1/m2/mod.conf.xml", "<ex:externalize xmlns:ex=\"urn:externalize\"><ex:node id=\"n3\" xmlName=\"node\" defType=\"server\">"
				+ "<ex:attribute xmlName=\"label\" displayName=\"Label\" type=\"string\"><value/></ex:attribute></ex:node></ex:externalize>");

		run("folderPath", dir.resolve("wrk1/m1").toString(), "modelName", "mod", "externalize", "true", "extPrefix", "EXT_", "extSuffix", "_");
		run("folderPath", dir.resolve("wrk1/m2").toString(), "modelName", "mod", "externalize", "true",
				"extPrefix", "EXT_", "extSuffix", "_", "preserveExternalizationOffset", "true");

		Map<String, String[]> m1 = externalized(read(dir, "wrk2/m1/mod.conf.xml"));
		// @name evaluates to First, and the unresolvable EXT_9_ stays as written.
		assertEquals("First EXT_9_", m1.get("n1.label")[1]);
		assertEquals("a]]>b", m1.get("n1.url")[1]);
		// n1's label in wrk2/m1/a.md is the reference EXT_0_, and m2's conf.xml cannot map it
		// back, so the value holds the reference itself.
		assertEquals("see EXT_0_", externalized(read(dir, "wrk2/m2/mod.conf.xml")).get("n3.label")[1]);
	}

	@Test
	void firstRunWithPreservedOffsetNumbersFromZero(@TempDir Path dir) throws Exception {
		// desc reads label, which is itself externalized, so desc's value must come from label's
		// original text, Third.
		write(dir, "wrk1/m/x.md", "<node id=\"n3\" label=\"Third\" desc=\"%x{@label}x%\"/>");
		write(dir, "wrk1/m/mod.conf.xml", "<ex:externalize xmlns:ex=\"urn:externalize\"><ex:node id=\"n3\" xmlName=\"node\" defType=\"server\">"
				+ "<ex:attribute xmlName=\"label\" displayName=\"Label\" type=\"string\"><value/></ex:attribute>"
				+ "<ex:attribute xmlName=\"desc\" displayName=\"Description\" type=\"string\"><value/></ex:attribute></ex:node></ex:externalize>");

		// a compiler of its own: the task's compiler is shared by every run of this JVM
		new MdConfigurationCompilation(dir.toString()).compileMd(true, dir.resolve("wrk2/m").toString(), dir.resolve("wrk1/m").toString(),
				"mod", null, "EXT_", "_", null, true);

		// desc reads label through its reference
		assertEquals("Third", reference(read(dir, "wrk2/m/x.md").getDocumentElement(), "desc", externalized(read(dir, "wrk2/m/mod.conf.xml"))));
	}

	@Test
	void missingConfFileIsOnlyLogged(@TempDir Path dir) throws Exception {
		write(dir, "wrk1/m/b.md", "<node id=\"n2\" name=\"%x{'plain'}x%\"/>");
		String missing = dir.resolve("none.properties").toString();

		// conf.file points at an absent file, yet the run must finish and compile b.md.
		RuntimeBuild build = run("folderPath", dir.resolve("wrk1/m").toString(), "modelName", "m", "conf.file", missing);

		// RuntimeBuild captures the log at info level, and the absent path must appear in it.
		assertTrue(build.log().contains(missing));
		assertEquals("plain", read(dir, "wrk2/m/b.md").getDocumentElement().getAttribute("name"));
	}

	@Test
	void externalizationWithoutConfXmlCompilesWithoutReferences(@TempDir Path dir) throws Exception {
		write(dir, "wrk1/m/b.md", "<node id=\"n2\" name=\"%x{'plain'}x%\"/>");

		// No mod.conf.xml exists, so no reference is made and no m.conf.xml is written under
		// wrk2/m.
		run("folderPath", dir.resolve("wrk1/m").toString(), "modelName", "m", "externalize", "true", "extPrefix", "EXT_", "extSuffix", "_");

		assertEquals("plain", read(dir, "wrk2/m/b.md").getDocumentElement().getAttribute("name"));
		assertFalse(dir.resolve("wrk2/m/m.conf.xml").toFile().exists());
	}

	@Test
	void malformedMdFailsWithTheCompilationMessage(@TempDir Path dir) throws Exception {
		// The open element is never closed, so the file cannot be parsed.
		Path bad = write(dir, "wrk1/m/bad.md", "<node id=\"n1\"><open></node>");

		BuildException ex = assertThrows(BuildException.class, () -> run("folderPath", dir.resolve("wrk1/m").toString(), "modelName", "m"));

		// The message is the Messages prefix followed by the absolute path of the source file in
		// wrk1.
		assertEquals(Messages.MdConfigurationCompilation_2 + bad.toFile().getAbsolutePath(), ex.getMessage());
	}

	@Test
	void failingExpressionFailsWithItsCause(@TempDir Path dir) throws Exception {
		// 1 div lacks its second operand, so evaluating the expression fails.
		write(dir, "wrk1/m/a.md", "<node><column name=\"%x{1 div}x%\"/></node>");

		BuildException ex = assertThrows(BuildException.class, () -> run("folderPath", dir.resolve("wrk1/m").toString(), "modelName", "m"));

		// This time the path named is the temporary output a.md.tmp under wrk2, not the source.
		assertEquals(Messages.MdConfigurationCompilation_3 + dir.resolve("wrk2/m/a.md.tmp").toFile().getAbsolutePath(), ex.getMessage());
		// The BuildException's cause must itself carry a cause, so the expression error is kept in
		// the chain.
		assertNotNull(ex.getCause().getCause());
	}

	/**
	 * Sets the pairs as user properties, executes the md target and returns the build so a test
	 * can read its log.
	 */
	private static RuntimeBuild run(String... properties) {
		RuntimeBuild build = new RuntimeBuild(properties);
		build.project.executeTarget("md");
		return build;
	}

	/** @return "id.attribute" of each ex:attribute with {index, value} */
	private static Map<String, String[]> externalized(Document conf) {
		Map<String, String[]> res = new HashMap<String, String[]>();
		// Nested ex:node elements make each ex:attribute's parent the node it belongs to, so c1's
		// entries key as c1.name and c1.desc, and ex:inheritedAttribute, being another tag, is not
		// collected.
		NodeList atts = conf.getElementsByTagName("ex:attribute");
		for (int i = 0; i < atts.getLength(); i++) {
			Element a = (Element) atts.item(i);
			String id = ((Element) a.getParentNode()).getAttribute("id");
			res.put(id + "." + a.getAttribute("xmlName"), new String[] { a.getAttribute("index"), a.getTextContent() });
		}
		return res;
	}

	/** @return the conf.xml value of the reference that attribute att of e holds */
	private static String reference(Element e, String att, Map<String, String[]> conf) {
		// The lookup result is indexed directly, so a key absent from conf.xml ends in a
		// NullPointerException.
		String[] indexAndValue = conf.get(e.getAttribute("id") + "." + att);
		// Every externalizing run here passes EXT_ and _ as prefix and suffix, so the attribute
		// must hold exactly EXT_ plus the index plus _.
		assertEquals("EXT_" + indexAndValue[0] + "_", e.getAttribute(att));
		return indexAndValue[1];
	}

	private static Path write(Path dir, String name, String content) throws Exception {
		Path p = dir.resolve(name);
		// Parent folders are created first so nested paths such as wrk1/m/sub/b.md can be written.
		Files.createDirectories(p.getParent());
		return Files.write(p, content.getBytes("UTF-8"));
	}

	private static Document read(Path dir, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		// A default factory is not namespace aware, which is why tests find elements by prefixed
		// names.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}
}
