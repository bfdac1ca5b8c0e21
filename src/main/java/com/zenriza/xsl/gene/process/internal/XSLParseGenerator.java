/*
 * Writes an XSLT stylesheet that itself outputs XSL templates. Its main template matches the
 * document root and emits a root element holding one call to the parseExpression template for each
 * distinct expression in the graph that needs parsing. It then runs the recursive substitute
 * template over the node elements. parseExpression turns each call into a named xsl:template in
 * the result, through the xslo alias, with either the parsed or the unchanged code as its body.
 * writeParseTemplate decides which calls exist and writeCallTpl writes each one. generateXSLStuff
 * writes everything in one pass and closes the writer, so an instance is good for a single
 * stylesheet.
 */
package com.zenriza.xsl.gene.process.internal;

import com.zenriza.xsl.gene.process.Graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Each instance writes to one writer and is used once, because generateXSLStuff closes it.
 */
public class XSLParseGenerator {

	private XMLStreamWriter writer;

	public XSLParseGenerator(XMLStreamWriter writer) {
		this.writer = writer;
	}

	protected void generateXSLStuff(Graph graph) throws XMLStreamException {

		List<String> templatesName = new ArrayList<>();
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("xsl:stylesheet");
		writer.writeNamespace("mdj", "java:com.zenriza.xsl.global.Functions");
		writer.writeNamespace("mdv", "java:com.zenriza.xsl.global.Variables");
		writer.writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
		writer.writeNamespace("ref", "http://www.stambia.com/ref");
		writer.writeNamespace("saxon", "http://saxon.sf.net/");
		writer.writeNamespace("tech", "http://www.stambia.com/tech");
		writer.writeNamespace("indyParse", "http://www.stambia.com/indyParse");
		writer.writeNamespace("ecore", "http://www.eclipse.org/emf/2002/Ecore");
		writer.writeNamespace("proc", "http://www.example.org/proc");
		writer.writeNamespace("func", "http://www.stambia.com/func");
		writer.writeNamespace("rdbms", "http://www.stambia.com/rdbms");
		writer.writeNamespace("md", "http://www.stambia.com/md");
		writer.writeNamespace("user", "http://www.stambia.com/user");
		writer.writeNamespace("UUID", "java.util.UUID");
		writer.writeNamespace("mds", "java:com.zenriza.xsl.global.Strings");
		writer.writeNamespace("map", "http://www.stambia.com/map");
		writer.writeNamespace("saxono", "http://www.example.org/saxono");
		writer.writeNamespace("xslo", "http://www.example.org/xslo");
		writer.writeNamespace("gen", "java:com.zenriza.xsl.gene.GenerationMap");
		writer.writeAttribute("version", "2.0");
		// exclude-result-prefixes keeps these namespace declarations off the literal result
		// elements, such as root, in the output.
		writer.writeAttribute("extension-element-prefixes", "saxon ref indyParse tech");
		writer.writeAttribute("exclude-result-prefixes",
				"ecore tech UUID proc func md rdbms mds user mdj mdv tech map saxon gen");

		writer.writeStartElement("xsl:output");
		writer.writeAttribute("method", "xml");
		writer.writeAttribute("encoding", "UTF-8");
		writer.writeAttribute("cdata-section-elements",
				"generationCondition executionCondition code step resultCode metaData");
		writer.writeEndElement();

		writer.writeStartElement("xsl:preserve-space");
		writer.writeAttribute("elements", "code CData resultCode");
		writer.writeEndElement();

		writer.writeStartElement("xsl:namespace-alias");
		writer.writeAttribute("stylesheet-prefix", "xslo");
		writer.writeAttribute("result-prefix", "xsl");
		writer.writeEndElement();

		writer.writeStartElement("xsl:namespace-alias");
		writer.writeAttribute("stylesheet-prefix", "saxono");
		writer.writeAttribute("result-prefix", "saxon");
		writer.writeEndElement();

		writer.writeStartElement("xsl:include");
		writer.writeAttribute("href", "global.xsl");
		writer.writeEndElement();

		writer.writeStartElement("xsl:include");
		writer.writeAttribute("href", "parse.xsl");
		writer.writeEndElement();

		writer.writeStartElement("xsl:param");
		writer.writeAttribute("name", "substitutionMap");
		writer.writeEndElement();

		// The two named templates become top-level siblings of main, and main refers to both of
		// them by name.
		writeGenTpl();
		writeSubsitutionTpl();

		writer.writeStartElement("xsl:template");
		writer.writeAttribute("name", "main");
		writer.writeAttribute("match", "/");

		// Every call written by writeParseTemplate runs with the document node as its context. The
		// following for-each selects the document element only when it is named node.
		writer.writeStartElement("root");
		templatesName.addAll(writeParseTemplate(graph));

		writer.writeStartElement("xsl:for-each");
		writer.writeAttribute("select", "node");
		writer.writeStartElement("xsl:call-template");
		writer.writeAttribute("name", "substitute");
		writer.writeEndElement();
		writer.writeEndElement();
		// /root
		writer.writeEndElement();
		// /template
		writer.writeEndElement();
		// /stylesheet
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();

	}

	private void writeSubsitutionTpl() throws XMLStreamException {

		writer.writeStartElement("xsl:template");
		writer.writeAttribute("name", "substitute");

		writer.writeStartElement("xsl:if");
		writer.writeAttribute("test",
				"gen:getCode($substitutionMap, concat(@id, '.condition'))='' and matches(@condition, '\\$\\{[a-zA-Z\\d_ ]*\\}\\$')");
		writer.writeStartElement("xsl:value-of");
		writer.writeAttribute("select",
				"gen:store($substitutionMap, concat(@id, '.condition'), mdj:resolveExpressionValue(@condition))");
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("xsl:if");
		writer.writeAttribute("test",
				"gen:getCode($substitutionMap, concat(@id, '.repetitionQuery'))='' and matches(@repetitionQuery, '\\$\\{[a-zA-Z\\d_ ]*\\}\\$')");
		writer.writeStartElement("xsl:value-of");
		writer.writeAttribute("select",
				"gen:store($substitutionMap, concat(@id, '.repetitionQuery'), mdj:resolveExpressionValue(@repetitionQuery))");
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("xsl:for-each");
		writer.writeAttribute("select", "./node");
		writer.writeStartElement("xsl:call-template");
		writer.writeAttribute("name", "substitute");
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeEndElement();

	}

	/**
	 * Writes the parseExpression template with the parameters __srcCode and __templateId. Code
	 * containing % or { goes through mds:prepareToParse1 and saxon:parse and is then processed in
	 * parse mode, and that result becomes the body. Any other code is copied as it is. Either way
	 * the result is a template named after __templateId.
	 */
	private void writeGenTpl() throws XMLStreamException {
		writer.writeStartElement("xsl:template");
		writer.writeAttribute("name", "parseExpression");

		writer.writeStartElement("xsl:param");
		writer.writeAttribute("name", "__srcCode");
		writer.writeEndElement();

		writer.writeStartElement("xsl:param");
		writer.writeAttribute("name", "__templateId");
		writer.writeEndElement();

		writer.writeStartElement("xsl:choose");
		{
			writer.writeStartElement("xsl:when");
			// The character class matches a single % or {, so "abc" takes the otherwise branch and
			// "%x" takes this one.
			writer.writeAttribute("test", "matches($__srcCode, '[%\\{]')");

			writer.writeStartElement("xsl:variable");
			writer.writeAttribute("name", "current");
			writer.writeAttribute("select", "mds:prepareToParse1($__srcCode,1)");
			writer.writeEndElement();

			writer.writeStartElement("xsl:variable");
			writer.writeAttribute("name", "parse");
			writer.writeAttribute("select", "saxon:parse($current)");
			writer.writeEndElement();

			writer.writeStartElement("xsl:variable");
			writer.writeAttribute("name", "__parseVar");
			{
				writer.writeStartElement("xsl:apply-templates");
				writer.writeAttribute("mode", "parse");
				writer.writeAttribute("select", "$parse");

				writer.writeEndElement();
			}
			writer.writeEndElement();// </xsl:variable>

			// Because of the xslo alias, this comes out as an xsl:template in the result and is
			// not executed here.
			writer.writeStartElement("xslo:template");

			{
				// Sets the generated template's name attribute from __templateId.
				writer.writeStartElement("xsl:attribute");
				writer.writeAttribute("name", "name");

				writer.writeStartElement("xsl:value-of");
				writer.writeAttribute("select", "$__templateId");

				writer.writeEndElement();// </xsl:value-of>
				writer.writeEndElement();
			}
			writer.writeStartElement("xsl:copy-of");
			writer.writeAttribute("select", "$__parseVar");

			writer.writeEndElement();// </xsl:copy-of>
			writer.writeEndElement();// </xslo:template>

			writer.writeEndElement();// </xsl:when>
		}
		writer.writeStartElement("xsl:otherwise");
		{
			writer.writeStartElement("xslo:template");

			writer.writeStartElement("xsl:attribute");
			writer.writeAttribute("name", "name");

			writer.writeStartElement("xsl:value-of");
			writer.writeAttribute("select", "$__templateId");

			writer.writeEndElement();// </xsl:value-of>
			writer.writeEndElement();// </xsl:attribute>

			writer.writeStartElement("xsl:copy-of");
			writer.writeAttribute("select", "$__srcCode");

			writer.writeEndElement();// </xsl:copy-of>
			writer.writeEndElement();// </xslo:template>
		}
		writer.writeEndElement();// </xsl:otherwise>
		writer.writeEndElement();// </xsl:choose>

		writer.writeEndElement(); // </xsl:template>

	}

	/**
	 * Gathers each node's metadata link variables, then writes one parseExpression call for each
	 * parameter, action code, module name, semaphore name, dynamic name, variable and link
	 * condition that needs parsing. Call ids are prefixed by kind, and the set res keeps only the
	 * first occurrence of an id. Nodes that share an id therefore get one call, which carries the
	 * link variables of the first node seen. Returns the ids recorded.
	 */
	private Collection<String> writeParseTemplate(Graph graph) throws XMLStreamException {
		Set<String> res = new HashSet<>();
		for (Graph.Node n : graph.getNodes()) {
			// Link variables a and b become "a,b". With none, the string is empty, and tokenize on
			// an empty string gives an empty sequence.
			StringBuffer sb = new StringBuffer();
			for (String mdLinkVariable : n.getContext().getMdLinkVariables()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(mdLinkVariable);
			}

			for (Graph.Parameter p : n.getContext().getParameters()) {
				if (p.needParse()) {
					if (res.add("initParameter_" + p.md5Id)) {

						writeCallTpl("initParameter_" + p.md5Id, p.value, sb.toString());
					}
				}
			}

			if (n instanceof Graph.Action) {

				if (((Graph.Action) n).getActionCode() != null) {
					if (((Graph.Action) n).needParse()) {

						if (res.add("initAction_" + n.getSrcId())) {
							writeCallTpl("initAction_" + n.getSrcId(), ((Graph.Action) n).getActionCode(),
									sb.toString());
						}
					}
				}

				if (((Graph.Action) n).getModuleName() != null) {
					if (((Graph.Action) n).needParseModuleName()) {

						if (res.add("initActionModuleName_" + n.getSrcId())) {
							writeCallTpl("initActionModuleName_" + n.getSrcId(),
									((Graph.Action) n).getModuleName(), sb.toString());
						}
					}
				}
			}

			// Keyed by base id, so nodes that share a base id share one semaphore-name template;
			// the dynamic name below follows the same rule.
			if (n.getModelInfo().needParse4SemaphoreName()) {
				String baseId = n.getBaseId();
				if (res.add("initStepSemaphoreName_" + baseId)) {
					writeCallTpl("initStepSemaphoreName_" + baseId, n.getModelInfo().semaphoreName, sb.toString());
				}
			}
			if (n.getModelInfo().needParse4DynamicName()) {
				String baseId = n.getBaseId();
				if (res.add("initStepDynamicName_" + baseId)) {
					writeCallTpl("initStepDynamicName_" + baseId, n.getModelInfo().dynamicName, sb.toString());
				}
			}
			for (Graph.XslVariable v : n.getContext().variables) {
				if (v.needParse()) {
					if (res.add("initVar_" + v.md5Id)) {
						// The id has already gone into res at this point, so a variable ending in
						// _this gets no call, and neither does a later variable with the same
						// md5Id.
						if (!v.id.endsWith("_this")) {

							writeCallTpl("initVar_" + v.md5Id, v.code, sb.toString());
						}
					}
				}
			}
			// Merged links share the srcId of the link they take their condition from, so the
			// call is written once per srcId.
			if (n.getType() == Graph.Type.LINK) {

				if (n.getModelInfo().needParse() && res.add("initExecutionConditionLink_" + n.getSrcId())) {
					writeCallTpl("initExecutionConditionLink_" + n.getSrcId(), n.getModelInfo().executionCondition,
							sb.toString());
				}
			}

		}

		return res;
	}

	/**
	 * Writes one call to parseExpression. tplId and code go in as element text, so the writer
	 * escapes them and each parameter holds them as a text value. The link list is spliced into a
	 * tokenize literal: "a,b" gives tokenize('a,b', ','), which yields ('a','b'). With
	 * tunnel="yes", that list reaches templates applied in parse mode without each one passing it
	 * on.
	 */
	private void writeCallTpl(String tplId, final String code, String mdLinkVariabels) throws XMLStreamException {

		writer.writeStartElement("xsl:call-template");
		writer.writeAttribute("name", "parseExpression");
		writer.writeStartElement("xsl:with-param");
		writer.writeAttribute("name", "__templateId");
		writer.writeCharacters(tplId);
		writer.writeEndElement();
		writer.writeStartElement("xsl:with-param");
		writer.writeAttribute("name", "__mdLinkNamesSet");
		writer.writeAttribute("tunnel", "yes");
		writer.writeAttribute("select", "tokenize('" + mdLinkVariabels + "', ',')");
		writer.writeEndElement();
		writer.writeStartElement("xsl:with-param");
		writer.writeAttribute("name", "__srcCode");
		writer.writeCharacters(code);
		writer.writeEndElement();
		writer.writeEndElement();
	}
}
