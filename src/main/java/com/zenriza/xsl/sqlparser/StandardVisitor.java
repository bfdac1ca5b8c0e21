package com.zenriza.xsl.sqlparser;

import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * Base visitor of the outer-join rewriting: visit(PlainSelect) sends the WHERE clause to this
 * visitor, and the expression walk (AND/OR, comparisons, functions, IN, BETWEEN, CAST, CASE, IS
 * NULL...) is the adapter's, every binary operator going through visitBinaryExpression. Columns do
 * nothing by default. Subqueries are not entered, so their columns are never marked.
 */
public class StandardVisitor extends ExpressionVisitorAdapter implements SelectVisitor {

	@Override
	public void visit(PlainSelect plainSelect) {
		if (plainSelect.getWhere() != null) {
			plainSelect.getWhere().accept(this);
		}
	}

	@Override
	public void visit(SetOperationList setOpList) {
	}

	@Override
	public void visit(WithItem withItem) {
	}

	/**
	 * A CASE may have no operand and no ELSE.
	 */
	@Override
	public void visit(CaseExpression expr) {
		if (expr.getSwitchExpression() != null) {
			expr.getSwitchExpression().accept(this);
		}
		for (Expression when : expr.getWhenClauses()) {
			when.accept(this);
		}
		if (expr.getElseExpression() != null) {
			expr.getElseExpression().accept(this);
		}
	}
}
