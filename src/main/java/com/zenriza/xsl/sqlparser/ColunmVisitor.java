package com.zenriza.xsl.sqlparser;

import java.io.StringReader;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Marks the columns of a select part (mdj:markColunm).
 */
public class ColunmVisitor extends StandardVisitor {
	private static final String HEADER = "select ";
	private static final String FOOTER = " from table_qui_nexiste_pas";

	private int mode;

	public ColunmVisitor(int mode) {
		this.mode = mode;
	}

	/**
	 * The mode is a side of OuterJoinVisitorModificator: with RIGHT_OUTER_SIDE every column of
	 * the select items gets "(+)" on its right ("a.x, upper(b.y) y" gives "a.x(+), upper(b.y(+))
	 * y"); any other mode only parses and deparses the part. Template variables are kept as they
	 * are and never marked. An unparsable part throws JSQLParserException.
	 */
	public static String markColumn(String selectPart, int mode) throws JSQLParserException {
		RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(HEADER + selectPart + FOOTER);
		String statement = rarsc.remove();
		Select select = (Select) CCJSqlParserUtil.parse(new StringReader(statement));
		ColunmVisitor visitor = new ColunmVisitor(mode);
		for (SelectItem item : ((PlainSelect) select.getSelectBody()).getSelectItems()) {
			item.accept(visitor);
		}
		String retour = select.toString();
		retour = retour.substring(HEADER.length(), retour.length() - FOOTER.length());
		retour = retour.replace(OuterModificator.TEMP_OUTER, "(+)");
		return rarsc.restore(retour);
	}

	@Override
	public void visit(Column column) {
		if (mode == OuterJoinVisitorModificator.RIGHT_OUTER_SIDE && (column.getTable() == null
				|| !RemoveAndRestoreVarTags.VARIABLE_TAB_NAME.equals(column.getTable().getName()))) {
			OuterJoinVisitorModificator.putOuterWordOnTheRight(column, OuterModificator.TEMP_OUTER);
		}
	}
}
