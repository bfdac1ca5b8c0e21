/*
 * Column visitor built from an outer expression, a list of aliases and a side. It hands each
 * matching column to OuterJoinVisitorModificator.putOuterWordOnTheRight, and the alias entries are
 * converted to text again on every visit.
 */
package com.zenriza.xsl.sqlparser;

import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.saxon.value.TextFragmentValue;

public class OuterFilterVisitorModificator extends StandardVisitor {
	private String outerExpression;
	private List<String> alias;
	private int side;

	/**
	 * side is compared with OuterJoinVisitorModificator.RIGHT_OUTER_SIDE. A null or empty alias
	 * list makes every visit do nothing.
	 */
	public OuterFilterVisitorModificator(String outerExpression,
			List<String> alias, int side) {
		super();
		this.outerExpression = outerExpression;
		this.alias = alias;
		this.side = side;
	}

	@Override
	public void visit(Column tableColumn) {
		// Acts only when side is RIGHT_OUTER_SIDE and there is at least one alias. A column whose
		// table name equals an alias gets the outer word put on its right.
		if ((side == OuterJoinVisitorModificator.RIGHT_OUTER_SIDE) && (alias != null)
				&& (alias.size() > 0)) {
			if (tableColumn instanceof Column) {
				if (tableColumn.getTable() != null) {
					if (tableColumn.getTable().getName() != null) {
						for (Object aliasEntry : alias) {
							String alias = null;
							String aliasText = null;
							// Entries may be Saxon TextFragmentValue objects, which are read
							// through their string value; any other entry is cast to String.
							if (aliasEntry instanceof TextFragmentValue) {
								aliasText = ((TextFragmentValue) aliasEntry)
										.getStringValue();
							} else {
								aliasText = (String) aliasEntry;
							}
							if (aliasText != null) {
								alias = aliasText.toString();
								// Keeps the part after the first comma, so "ORDERS,O" gives "O".
								if (alias.contains(",")) {
									alias = alias.substring(alias.indexOf(',') + 1);
								}
							}
							if (alias != null) {
								if (tableColumn.getTable().getName()
										.equals(alias)) {
									OuterJoinVisitorModificator
											.putOuterWordOnTheRight(tableColumn,
													this.outerExpression);
								}
							}
						}

					}

				}

			}

		}

	}
}
