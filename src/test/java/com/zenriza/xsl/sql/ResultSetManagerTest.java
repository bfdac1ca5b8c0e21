/*
 * Builds a ResultSetManager on an in-memory H2 table of two rows, with one query under the alias
 * rows. It checks that the root element writes one XML element per row into a Saxon output
 * destination, and how testFilter judges filter documents against that query.
 */
package com.zenriza.xsl.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Validation;
import net.sf.saxon.value.ObjectValue;

import org.junit.jupiter.api.Test;

class ResultSetManagerTest {

	private static ResultSetManager manager(Connection connection) throws Exception {
		// Table t gets the rows (1,'a') and (2,'b'), and the query orders them by id.
		connection.createStatement().execute("create table t(id int, name varchar(9)); insert into t values (1, 'a'), (2, 'b')");
		return new ResultSetManager(connection, Collections.singletonMap("rows", "select id, name from t order by id"),
				Collections.singletonMap("rows", "src"));
	}

	@Test
	void rootWritesOneElementPerRowAndClosesTheStatement() throws Exception {
		// The unnamed in-memory database is dropped when this connection closes, so each test
		// starts without table t.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			ResultSetManager rsm = manager(connection);
			Controller controller = (Controller) new TransformerFactoryImpl().newTransformer();
			XPathContextMajor context = controller.newXPathContext();
			StringWriter out = new StringWriter();
			Properties props = new Properties();
			props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// The XML declaration is omitted, so the output holds only the row elements.
			context.changeOutputDestination(props, new StreamResult(out), true, Configuration.XSLT, Validation.PRESERVE, null);
			ResultSetManager.IndyElement root = ResultSetManager.createRoot(context, rsm);
			// A row element keyed by column ID is added under the root for query rows, and its
			// attribute name is filled from column NAME.
			ResultSetManager.addAttribute(context, "name", "NAME", "a1", "rows",
					ResultSetManager.createElement(context, "row", "ID", "e1", false, "rows", root));
			SequenceReceiver receiver = context.getReceiver();
			// The receiver is opened before go and closed after it, so the written elements reach
			// out.
			receiver.open();
			root.go(context);
			receiver.close();
			assertEquals("<row name=\"a\"/><row name=\"b\"/>", out.toString());
			// Running the root closes the result set of the rows query.
			assertTrue(rsm.resultSets.get("rows").rs.isClosed());
		}
	}

	@Test
	void testFilterAppliesTheGivenFilters() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			ObjectValue rsm = new ObjectValue(manager(connection));
			Configuration config = new Configuration();
			// A filter on alias ID with value 2 fails and one with value 1 passes; the context
			// argument is null.
			assertFalse(ResultSetManager.testFilter(null, rsm, "rows",
					config.buildDocument(new StreamSource(new StringReader("<f alias='ID' value='2'/>")))));
			assertTrue(ResultSetManager.testFilter(null, rsm, "rows",
					config.buildDocument(new StreamSource(new StringReader("<f alias='ID' value='1'/>")))));
		}
	}
}
