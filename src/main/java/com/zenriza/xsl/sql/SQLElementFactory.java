/*
 * Maps the local names of SQL extension elements in a stylesheet to the classes Saxon creates for
 * them. Six names map to Saxon's own SQL element classes and four to classes of this package.
 * Matching is exact and case-sensitive, and any other name gives null.
 */
package com.zenriza.xsl.sql;

import net.sf.saxon.sql.SQLClose;
import net.sf.saxon.sql.SQLColumn;
import net.sf.saxon.sql.SQLConnect;
import net.sf.saxon.sql.SQLDelete;
import net.sf.saxon.sql.SQLInsert;
import net.sf.saxon.sql.SQLUpdate;
import net.sf.saxon.style.ExtensionElementFactory;

public class SQLElementFactory implements ExtensionElementFactory {

	/**
	 * Names are tested in order with equals, so local must not be null.
	 */
	public Class getExtensionClass(String local) {
		if (local.equals("connect")) {
			return SQLConnect.class;
		} else if (local.equals("insert")) {
			return SQLInsert.class;
		} else if (local.equals("update")) {
			return SQLUpdate.class;
		} else if (local.equals("delete")) {
			return SQLDelete.class;
		} else if (local.equals("column")) {
			return SQLColumn.class;
		} else if (local.equals("close")) {
			return SQLClose.class;
		} else if (local.equals("query")) {
			return SQLQuery.class;
		} else if (local.equals("resultSetManager")) {
			return SQLResultSetManager.class;
		} else if (local.equals("resultSet")) {
			return SQLResultSet.class;
		} else if (local.equals("resultSet2")) {
			return SQLResultSet2.class;
		}
		return null;
	}

}
