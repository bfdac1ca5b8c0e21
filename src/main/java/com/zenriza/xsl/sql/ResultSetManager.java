/*
 * Streams SQL query results into XSLT output through Saxon extension calls. A manager is built
 * from result-set names mapped to queries, and each result set is assigned a named source set.
 * Result sets that name the same source set share one filter map, so a filter added through one of
 * them also restricts the others. Stylesheet calls pass the manager wrapped in an ObjectValue and
 * pick a result set by name to advance, test, read and filter rows. Alternatively, createRoot,
 * createElement and addAttribute build an IndyElement tree whose go writes elements straight to
 * the receiver. Queries run lazily on first use and rows move forward only.
 */
package com.zenriza.xsl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.tinytree.TinyNodeImpl;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

public class ResultSetManager {

	/**
	 * A TreeMap, so result sets are kept in name order. The keys are those of the query map.
	 */
	Map<String, IndyResultSet> resultSets;
	/**
	 * Holds one entry per distinct source-set name. A null name is a valid key here too.
	 */
	Map<String, IndySourceSet> sourceSets;
	private Connection connection;
	public IndyElement root;
	/**
	 * Created with the no-arg constructor, so its maps stay null. The static factories use it only
	 * as the outer instance for inner objects.
	 */
	static ResultSetManager INSTANCE = new ResultSetManager();
	public ResultSetManager() {

	}

	/**
	 * Each query's result set is linked to the source set that sourceSetMap gives for the same
	 * key. For example, queries A and B both mapped to "s" share one IndySourceSet "s". No query
	 * runs here.
	 */
	public ResultSetManager(Connection connection, Map<String, String> querys,
			Map<String, String> sourceSetMap) {
		this.connection = connection;
		resultSets = new TreeMap<String, IndyResultSet>();
		sourceSets = new HashMap<String, IndySourceSet>();
		for (String resultSetName : querys.keySet()) {
			String query = querys.get(resultSetName);
			String sourceSetName = sourceSetMap.get(resultSetName);
			IndySourceSet sourceSet = sourceSets.get(sourceSetName);
			if (sourceSet == null) {
				sourceSet = new IndySourceSet(sourceSetName);
				sourceSets.put(sourceSetName, sourceSet);
			}
			resultSets.put(resultSetName, new IndyResultSet(query, sourceSet,
					connection));
		}
	}

	class IndySourceSet {
		String name;

		public IndySourceSet(String name) {
			this.name = name;
		}

		/**
		 * Maps a column alias to a value. A row passes only if each aliased column's string form
		 * equals the stored value.
		 */
		public Map<String, String> currentFilters = new HashMap<String, String>();

		/**
		 * A null name or value is ignored, so a key column whose current value is null adds no
		 * filter.
		 */
		public void addFilter(String keyName, String keyVal) {
			if (keyName != null && keyVal != null) {
				currentFilters.put(keyName, keyVal);
			}

		}

		public void removeFilter(String keyName) {
			currentFilters.remove(keyName);
		}

	}

	class IndyAttribute {
		String name;
		String id;
		String alias;

		/**
		 * Finds the result set through the manager of the parent's root. If the root has no
		 * manager, resultSet stays null.
		 */
		public IndyAttribute(String name, String alias, String id,
				IndyElement parent, String resultSet) {
			this.alias = alias;
			this.id = id;
			this.name = name;
			this.parent = parent;
			ResultSetManager rsm = parent.getResultSetManager();
			IndyResultSet irs = null;
			if (rsm != null) {
				irs = rsm.resultSets.get(resultSet);
			}
			this.resultSet = irs;
		}

		private IndyElement parent;

		private IndyResultSet resultSet;

		/**
		 * Writes the attribute in no namespace as untyped atomic. Nothing is written when the
		 * column is null or the result set is not on a row.
		 */
		public void go(Receiver stream, NamePool np) throws SQLException,
				XPathException {
			String val = resultSet.getValue(this.alias);
			if (val != null) {
				int code = np.allocate("", "", this.name);
				stream.attribute(code, StandardNames.XS_UNTYPED_ATOMIC, val, 0, 0);
			}
		}
	}
	class IndyElement {
		String name;
		IndyResultSet resultSet;
		boolean isKey = false;
		List<IndyAttribute> attributes = new ArrayList<IndyAttribute>();
		List<IndyElement> elements = new ArrayList<IndyElement>();

		private String id;

		private IndyElement parent;

		private ResultSetManager rsm;

		private String alias;

		/**
		 * Only the root gets rsm, through createRoot, so every other element walks up to it.
		 */
		public ResultSetManager getResultSetManager() {
			if (parent != null) {
				return parent.getResultSetManager();
			} else {
				return rsm;
			}
		}

		/**
		 * setParent runs before the lookup, so getResultSetManager can reach the root through the
		 * new parent link.
		 */
		public IndyElement(boolean isKey, String eltName, String Alias, String id,
				String resultSetName, IndyElement parent) {
			this.isKey = isKey;
			this.name = eltName;
			this.id = id;
			this.alias = Alias;
			setParent(parent);
			ResultSetManager rsm = getResultSetManager();
			IndyResultSet irs = null;
			if(rsm!=null){
				irs = rsm.resultSets.get(resultSetName);
			}
			this.resultSet = irs;
		}

		public IndyElement() {

		}

		/**
		 * Prints element names depth-first, in child order.
		 */
		public void print() {
			System.out.println(this.name);
			for (IndyElement el : elements) {
				el.print();
			}

		}

		/**
		 * Writes one element per row that passes the source set's filters. A key element adds its
		 * own value as a filter, so nested elements see only matching rows, and it drops that
		 * filter after the element ends. Leaf elements advance the rows; elements with children
		 * leave that to the children. The root writes only its children.
		 */
		public void go(XPathContext context) throws SQLException,
				XPathException {
			if (parent == null) {
				for (IndyElement elt : elements) {
					elt.go(context);
				}
				return;
			}
			NamePool np = context.getController().getNamePool();
			SequenceReceiver stream = context.getReceiver();
			int eltCode = np.allocate("", "", name);
			// Example with key rows 1, 1, 2. The key element filters on 1 and its leaf child
			// writes two rows, advancing each time. At row 2 the child's filter check fails, the
			// key filter is removed, and this loop sees row 2 pass.
			while (resultSet.filtersOk()) {
				if (isKey) {
					String keyVal = resultSet.getValue(alias);
					resultSet.sourceSet.addFilter(alias, keyVal);
				}

				stream.startElement(eltCode, StandardNames.XS_UNTYPED, 0, 0);
				for (IndyAttribute attribute : attributes) {
					attribute.go(stream, np);
				}
				if (this.elements.size() != 0) {
					for (IndyElement elt : elements) {
						elt.go(context);
					}
				} else {
					resultSet.next();
				}
				stream.endElement();
				if (isKey) {
					resultSet.sourceSet.removeFilter(alias);
				}
			}
		}

		/**
		 * A null parent leaves the element as a root. Otherwise it is appended to its parent's
		 * children, and that order sets the output order.
		 */
		public void setParent(IndyElement parent) {
			if (parent != null) {
				this.parent = parent;
				parent.elements.add(this);
			}
		}

		public void setResulSetManager(ResultSetManager rsm) {
			this.rsm = rsm;

		}

		public void addAttribute(IndyAttribute attr) {
			this.attributes.add(attr);
		}
	}

	class IndyResultSet {
		ResultSet rs;
		PreparedStatement statement;
		/**
		 * Bumped once on each call to next and again for each row found. The value is printed
		 * every tenth count.
		 */
		int position = 0;
		boolean ended = false;
		/**
		 * started turns true at the first row, and ended at the first call that finds none. Both
		 * gate getValue, hasCurrent and filtersOk.
		 */
		boolean started = false;
		boolean neverExecuted = true;
		String query;
		/**
		 * Set only by applyFilter and replaced on every call to it.
		 */
		private HashMap<String, String> filtersMap;
		private Connection connection;
		private IndySourceSet sourceSet;

		public IndyResultSet(String query, IndySourceSet sourceSet,
				Connection connection) {
			this.query = query;
			this.sourceSet = sourceSet;
			this.connection = connection;
		}

		void initResultSet() throws SQLException {
			// next closes the statement, and rs with it, once the rows run out
			statement = connection.prepareStatement(this.query);
			rs = statement.executeQuery();
			// A fetch-size hint of 1000 rows for the driver.
			rs.setFetchSize(1000);
			neverExecuted = false;
		}

		private boolean next() throws SQLException {
			if (neverExecuted) {
				initResultSet();
			}
			// a closed statement has no more rows
			boolean result = !statement.isClosed() && rs.next();
			this.position++;
			if (position % 10 == 0) {
				System.out.println(this.position);
			}
			if (result) {
				this.position++;
				this.started = true;
			} else {
				// After this, later calls see a closed statement and return false without touching
				// rs.
				this.ended = true;
				statement.close();
			}
			return result;
		}

		/**
		 * Returns false when the column's string form equals the given value. It returns true when
		 * they differ or when keyName is null.
		 */
		boolean keyOk(String keyName, String keyValye) throws SQLException {
			if (keyName != null) {
				Object valueToCompare = rs.getObject(keyName);
				boolean compare = ResultSetManager.equals(valueToCompare, keyValye);
				System.out.println("compare key : " + valueToCompare + " to "
						+ keyValye + " " + compare);
				if (compare) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}

		/**
		 * The first call runs the query and moves to the first row. The result is false before the
		 * first row or after the last, and true when no filters are set. The source set's filters
		 * and those last given to testFilter must all match.
		 */
		boolean filtersOk() throws SQLException {
			if (neverExecuted) {
				next();
			}
			if (!started || ended) {
				return false;
			}
			// Checks the source-set filters first, then this result set's own filters. A null map
			// is skipped, and column values are compared by their string form.
			for (Map<String, String> filtersMap : Arrays.asList(sourceSet.currentFilters, this.filtersMap)) {
				if (filtersMap != null) {
					for (String alias : filtersMap.keySet()) {
						Object value = rs.getObject(alias);
						if (!ResultSetManager.equals(value, filtersMap.get(alias))) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Builds a fresh map from the node's children, taking each child's alias and value
		 * attributes. For example, children f alias="ID" value="3" give {ID=3}. Anything other
		 * than a TinyNodeImpl leaves the map empty.
		 */
		public void applyFilter(XPathContext context, ValueRepresentation filters) {
			filtersMap = new HashMap<String, String>();
			if (filters != null) {
				if (filters instanceof TinyNodeImpl) {
					TinyNodeImpl node = (TinyNodeImpl) filters;
					// child axis
					AxisIterator ai = node.iterateAxis(Axis.CHILD);
					while (ai.next() != null) {
						Item item = ai.current();
						String alias = Navigator.getAttributeValue((NodeInfo) item, null, "alias");
						String value = Navigator.getAttributeValue((NodeInfo) item, null, "value");
						filtersMap.put(alias,
								value);
					}
				}
			}

		}

		/**
		 * With first true, it stays on the current row once started; otherwise it advances. It
		 * then skips rows until one passes the filters and returns whether such a row was found. A
		 * SQLException is rethrown as an XPathException prefixed "(SQL) ".
		 */
		public boolean next(XPathContext context, boolean first)
				throws SQLException, XPathException {
			XPathException err = null;
			IndyResultSet parameter = this;
			if (parameter != null) {
				if (parameter.neverExecuted) {
					parameter.initResultSet();
				}
			}

			try {
				if (parameter == null || parameter.ended) {
					return false;
				}
				boolean hasmore = false;
				if (!parameter.started && !parameter.ended) {
					hasmore = parameter.next();
				} else if (parameter.started && !parameter.ended) {
					if (first) {
						hasmore = true;
					} else {
						hasmore = parameter.next();
					}
				}
				boolean filtersOk = parameter.filtersOk();
				// Moves forward until a row passes or the rows run out. A failing row is never
				// revisited.
				while (hasmore && !filtersOk) {
					hasmore = parameter.next();
					if (hasmore) {
						filtersOk = parameter.filtersOk();
					}
				}
				if (!filtersOk) {
					return false;
				}
				return true;

			} catch (SQLException ex) {
				err = new XPathException("(SQL) " + ex.getMessage());
				err.setXPathContext(context);
				throw err;
			}
		}

		public boolean hasCurrent() {
			if (started && !ended) {
				return true;
			}
			return false;
		}

		/**
		 * Returns null outside a row. Otherwise it returns the JDBC string value of the named
		 * column.
		 */
		public String getValue(String name) throws SQLException {
			if (!started || ended) {
				return null;
			}
			return rs.getString(name);
		}
	}

	/**
	 * The first call runs the query and moves to the first row. The check then looks at the
	 * current row without advancing, using the filters last set by the four-argument overload.
	 */
	public static boolean testFilter(XPathContext context, ValueRepresentation v,
			String resultSetName) throws SQLException {
		long start = System.currentTimeMillis();
		ResultSetManager parameter = null;
		boolean result = false;
		if (v instanceof ObjectValue) {
			parameter = (ResultSetManager) ((ObjectValue) v).getObject();
		}
		if (parameter != null) {
			IndyResultSet irs = parameter.resultSets.get(resultSetName);
			if (!irs.started) {
				irs.initResultSet();
				irs.next();
			}
			result = irs.filtersOk();
		}
		// Adds the elapsed milliseconds to a running total shared by all calls, then prints the
		// total.
		if (timeStampMode) {
			testFilterMillis += System.currentTimeMillis() - start;
			System.out.println("TestFilter : " + testFilterMillis);
		}
		return result;
	}

	public static boolean testFilter(XPathContext context, ValueRepresentation v,
			String resultSetName, ValueRepresentation filters) throws SQLException {
		long start = System.currentTimeMillis();
		ResultSetManager parameter = null;
		boolean result = false;
		if (v instanceof ObjectValue) {
			parameter = (ResultSetManager) ((ObjectValue) v).getObject();
		}
		if (parameter != null) {
			IndyResultSet irs = parameter.resultSets.get(resultSetName);
			if (!irs.started) {
				irs.initResultSet();
				irs.next();
			}
			// Replaces any earlier call's filters before the check.
			irs.applyFilter(context, filters);
			result = irs.filtersOk();
		}
		if (timeStampMode) {
			testFilterMillis += System.currentTimeMillis() - start;
			System.out.println("TestFilter : " + testFilterMillis);
		}
		return result;
	}

	/**
	 * The new element adds itself to the parent's children in its constructor, so callers need not
	 * attach it.
	 */
	public static IndyElement createElement(XPathContext context, String eltName,
			String Alias, String id, boolean isKey, String resultSet,
			IndyElement parent) throws SQLException {
		return INSTANCE.new IndyElement(isKey, eltName, Alias, id, resultSet,
				parent);
	}

	public static void addAttribute(XPathContext context, String attrName,
			String Alias, String id, String resultSet, IndyElement parent)
			throws SQLException {
		parent.addAttribute(INSTANCE.new IndyAttribute(attrName, Alias, id, parent,
				resultSet));
	}

	/**
	 * The manager is stored on the root, and every descendant finds its result sets through that
	 * link.
	 */
	public static IndyElement createRoot(XPathContext context,
			ResultSetManager parameter) throws SQLException {
		IndyElement ie = INSTANCE.new IndyElement();
		parameter.setRoot(ie);
		ie.setResulSetManager(parameter);
		return ie;
	}

	public static void print(ResultSetManager parameter) {
		parameter.root.print();

	}

	private void setRoot(IndyElement ie) {
		this.root = ie;

	}

	/**
	 * Static, so the timing totals and the row count are shared across every manager.
	 */
	public static boolean timeStampMode = false;
	static long nextMillis = 0;
	static long testFilterMillis = 0;
	static long getFieldMillis = 0;
	static int lines = 0;

	/**
	 * Advances one row with no filter check, unlike the two-argument next on IndyResultSet. lines
	 * counts the rows found across all calls.
	 */
	public static boolean next(XPathContext context, ValueRepresentation parameter,
			String resultSetName) throws XPathException, SQLException {
		long start = System.currentTimeMillis();
		boolean result = false;
		ResultSetManager rsm = null;
		if (parameter instanceof ObjectValue) {
			rsm = (ResultSetManager) ((ObjectValue) parameter).getObject();
		}
		if (rsm != null) {
			IndyResultSet irs = rsm.resultSets.get(resultSetName);
			result = irs.next();
			if (result) {
				lines++;
			}
		}
		if (timeStampMode) {
			nextMillis += System.currentTimeMillis() - start;
			System.out.println("next : " + nextMillis);
		}
		if (lines % 1000 == 0)
			System.out.println("lines : " + lines);
		return result;
	}

	public static boolean hasCurrent(XPathContext context, ValueRepresentation v,
			String resultSetName) {
		ResultSetManager parameter = null;
		boolean result = false;
		if (v instanceof ObjectValue) {
			parameter = (ResultSetManager) ((ObjectValue) v).getObject();
		}
		if (parameter != null) {
			IndyResultSet irs = parameter.resultSets.get(resultSetName);
			result = irs.hasCurrent();
		}
		return result;
	}

	/**
	 * Reads the current value of column filterName and filters the whole source set on it. When no
	 * row is current the value is null, and addFilter ignores it.
	 */
	public static void addFilter(XPathContext context, ValueRepresentation v,
			String resultSetName, String filterName) throws SQLException {
		ResultSetManager parameter = null;
		if (v instanceof ObjectValue) {
			parameter = (ResultSetManager) ((ObjectValue) v).getObject();
		}
		if (parameter != null) {
			IndyResultSet irs = parameter.resultSets.get(resultSetName);
			String value = irs.getValue(filterName);
			irs.sourceSet.addFilter(filterName, value);
		}
	}

	public static void removeFilter(XPathContext context, ValueRepresentation v,
			String resultSetName, String filterName) {
		ResultSetManager parameter = null;
		if (v instanceof ObjectValue) {
			parameter = (ResultSetManager) ((ObjectValue) v).getObject();
		}
		if (parameter != null) {
			IndyResultSet irs = parameter.resultSets.get(resultSetName);
			irs.sourceSet.removeFilter(filterName);
		}
	}

	/**
	 * Returns the column's string value, or null when the result set is not on a row.
	 */
	public static Object getField(XPathContext context, ValueRepresentation v,
			String resultSetName, String name) throws SQLException {
		long start = System.currentTimeMillis();
		Object result = null;
		ResultSetManager parameter = null;
		if (v instanceof ObjectValue) {
			parameter = (ResultSetManager) ((ObjectValue) v).getObject();
		}
		if (parameter != null) {
			IndyResultSet irs = parameter.resultSets.get(resultSetName);
			result = irs.getValue(name);
		}
		if (timeStampMode) {
			getFieldMillis += System.currentTimeMillis() - start;
			System.out.println("GetField : " + getFieldMillis);
		}
		return result;
	}

	/**
	 * Compares by string form, so Integer 3 equals "3". If exactly one argument is null, the
	 * result is false.
	 */
	static boolean equals(Object value1, Object value2) {
		if (value1 == null && value2 != null) {
			return false;
		}
		if (value1 != null && value2 == null) {
			return false;
		}
		String str1 = value1.toString();
		String str2 = value2.toString();
		if (str1.equals(str2)) {
			return true;
		}
		return false;
	}

}
