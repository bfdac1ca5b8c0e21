/*
 * Inserts outer-join markers ((+) or *) into a SQL WHERE fragment by parsing it and editing the
 * parsed tree. The static addOuterWord entry points wrap the fragment in a dummy select, hide
 * template variable tags with RemoveAndRestoreVarTags, parse with JSqlParser and run this visitor
 * over the WHERE clause. The visitor calls add for each comparison and IS NULL it meets. add
 * matches column table names against each inner,outer alias pair and tags the chosen columns or
 * functions with a temporary marker. The tree is then printed, the marker rewritten to the real
 * outer text, the dummy header cut off and the tags restored.
 */
package com.zenriza.xsl.sqlparser;

import com.zenriza.xsl.global.XSLException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.saxon.value.TextFragmentValue;

public class OuterJoinVisitorModificator extends StandardVisitor {
	/**
	 * Chosen when the outer text is (+); the marker is appended after the columns of the outer
	 * alias.
	 */
	public static final int RIGHT_OUTER_SIDE = 1;
	/**
	 * Chosen when the outer text is *; the marker is put on the inner operand, next to the
	 * comparison operator.
	 */
	public static final int OPERATOR_INNER_SIDE = 2;

	public static final int JOIN_MODE = 1;

	/**
	 * Only FILTER_MODE is tested here: it drops the spaces around the marker, while any other mode
	 * replaces the marker and keeps the spaces.
	 */
	public static final int FILTER_MODE = 2;

	public static final int JOIN_MODE_BAK = 3;

	/**
	 * Text the visitor writes into the tree; the static entry points pass the temporary marker
	 * here, not the final outer text.
	 */
	protected String outerExpression;

	protected int side;

	/**
	 * Entries are inner,outer alias pairs, or a single alias used as both inner and outer.
	 */
	protected List<String> alias;

	public static String addOuterWord(String where, String outerExpression, List<String> alias,
			List<String> allInnerAlias, int mode) throws XSLException {
		// Any text other than (+) or * leaves side 0, for which add marks nothing, so the fragment
		// only comes back reprinted.
		int side = 0;
		if (outerExpression.equals("(+)")) {
			side = RIGHT_OUTER_SIDE;
		} else if (outerExpression.equals("*")) {
			side = OPERATOR_INNER_SIDE;
		}
		try {
			return addOuterWord(where, outerExpression, alias, side, mode);
		} catch (JSQLParserException e) {
			String message = String.format(Messages.OuterJoinVisitorModificator_0, outerExpression, where);
			throw new XSLException(message, e);
		}

	}

	public static void main(String[] args) {
	}

	public static String addOuterWord(String where, String outerExpression, List<String> alias, int side, int mode)
			throws JSQLParserException {
		// The fragment must fit after AND in a WHERE clause; the header makes it parse as a full
		// statement.
		String header = "select * from table_qui_nexiste_pas where (1=1) and ";
		String statement = header;
		statement += where;
		// Variable tags are swapped for parseable column names before parsing and put back at the
		// end.
		RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(statement);
		statement = rarsc.remove();

		Statement parsedStm = CCJSqlParserUtil.parse(new StringReader(statement));
		if (parsedStm instanceof Select) {
			Select select = (Select) parsedStm;
			String tmpOuter = OuterModificator.TEMP_OUTER;

			OuterJoinVisitorModificator ovm = new OuterJoinVisitorModificator(tmpOuter, alias, side);
			select.getSelectBody().accept(ovm);
			String retour = parsedStm.toString();
			// A marker passed as the last string argument of a function, printed as , 'marker'),
			// is moved to just after the closing parenthesis.
			retour = retour.replaceAll(", '" + tmpOuter + "'\\)[ ]*", ")" + tmpOuter);
			// In FILTER_MODE, b.y followed by the marker and then = 1 becomes b.y(+)= 1; otherwise
			// only the marker itself is replaced.
			if (mode == FILTER_MODE) {
				retour = retour.replaceAll("[ ]*" + tmpOuter + "[ ]*", outerExpression);
			} else {
				retour = retour.replaceAll(tmpOuter, outerExpression);
			}

			// The printer writes the header's (1=1) as (1 = 1), two characters longer, so the
			// fragment starts at header length plus 2.
			retour = retour.substring(header.length() + 2);
			retour = rarsc.restore(retour);
			return retour;
		}
		// A statement that does not parse as a select returns the input unchanged.
		return where;
	}

	public static String addOuterWord(String where, String outerExpression, String innerAlias, String outerAlias,
			int side, int mode) throws JSQLParserException, ParseException {
		List<String> alias = new ArrayList<String>();
		// Builds the single pair that add splits on its first comma.
		alias.add(innerAlias + "," + outerAlias);

		return addOuterWord(where, outerExpression, alias, side, mode);
	}

	public static String addOuterWord(String where, String outerExpression, String innerAlias, String outerAlias,
			List<String> allInnerAlias, int mode) throws JSQLParserException, ParseException, XSLException {
		List<String> alias = new ArrayList<String>();
		alias.add(innerAlias + "," + outerAlias);

		return addOuterWord(where, outerExpression, alias, allInnerAlias, mode);
	}

	public OuterJoinVisitorModificator(String outerExpression, List<String> alias, int side) {
		this.outerExpression = outerExpression;
		this.alias = alias;
		this.side = side;
	}

	/**
	 * Ajoute le mot clé si nécessaire
	 */
	private void add(Expression left, Expression right) {
		Column leftCol = null, rightCol = null;
		if (alias != null) {
			// Each alias pair is checked on its own, so several pairs can hit one comparison; the
			// contains checks in the putOuterWord methods keep a column from being marked twice.
			for (Object aliasEntry : alias) {
				List<Column> innerCol = new ArrayList<Column>();
				List<Column> outerCol = new ArrayList<Column>();
				String aliasText = null;
				String innerSide = "";

				// Entries may arrive as Saxon TextFragmentValue objects despite the declared type;
				// their string value is used.
				if (aliasEntry instanceof TextFragmentValue) {
					aliasText = ((TextFragmentValue) aliasEntry).getStringValue();
				} else {
					aliasText = (String) aliasEntry;
				}
				String innerAlias = null, outerAlias = null;
				// Text before the first comma is the inner alias and the rest is the outer alias,
				// e.g. region2,ville gives inner region2 and outer ville.
				if (aliasText.toString().contains(",")) {
					innerAlias = aliasText.substring(0, aliasText.indexOf(","));
					outerAlias = aliasText.substring(aliasText.indexOf(",") + 1);
				} else {
					innerAlias = aliasText.toString();
					outerAlias = aliasText.toString();
				}
				if (innerAlias != null && outerAlias != null) {

					// A bare column is matched by its table name, inner before outer. Other
					// expressions are searched for columns of either alias, and outer matches are
					// taken only if there are no inner ones.
					if (left instanceof Column) {
						leftCol = (Column) left;
						if (innerAlias.equals(leftCol.getTable().getName())) {
							innerCol.add(leftCol);
							innerSide = "left";
						} else if (outerAlias.equals(leftCol.getTable().getName())) {
							outerCol.add(leftCol);
						}
					} else {
						List<Column> innerMatches = findColumn(left, innerAlias);
						List<Column> outerMatches = findColumn(left, outerAlias);
						if (innerMatches.size() > 0) {
							innerCol.addAll(innerMatches);
							innerSide = "left";
						} else if (outerMatches.size() > 0) {
							outerCol.addAll(outerMatches);
						}
					}
					// The right operand is matched the same way; if both operands hold inner
					// columns, innerSide ends up as right.
					if (right instanceof Column) {
						rightCol = (Column) right;
						if (innerAlias.equals(rightCol.getTable().getName())) {
							innerCol.add(rightCol);
							innerSide = "right";
						} else if (outerAlias.equals(rightCol.getTable().getName())) {
							outerCol.add(rightCol);
						}
					} else {
						List<Column> innerMatches = findColumn(right, innerAlias);
						List<Column> outerMatches = findColumn(right, outerAlias);
						if (innerMatches.size() > 0) {
							innerCol.addAll(innerMatches);
							innerSide = "right";
						} else if (outerMatches.size() > 0) {
							outerCol.addAll(outerMatches);
						}
					}

					// Comparaison
					if (innerCol.size() > 0 && outerCol.size() > 0) {
						switch (side) {
						case RIGHT_OUTER_SIDE:
							// With pair a,b, a.x = b.y gets the marker after y and prints as a.x =
							// b.y(+).
							for (Column c : outerCol) {
								putOuterWordOnTheRight(c, this.outerExpression);
							}
							break;
						case OPERATOR_INNER_SIDE:
							// Only the first inner column, or the whole function holding it, is
							// marked, on the side that faces the operator: after the left operand
							// or before the right one.
							if (innerSide.equals("left")) {
								if (left instanceof Function) {
									putOuterWordOnTheRight((Function) left, outerExpression);
								} else {
									putOuterWordOnTheRight(innerCol.get(0), this.outerExpression);
								}
							} else {
								// On the right, the marker is prefixed to the function name or to
								// the column's table name, so it prints just before the operand.
								if (right instanceof Function) {
									putOuterWordOnTheLeft((Function) right, outerExpression);
								} else {
									putOuterWordOnTheLeft(innerCol.get(0), this.outerExpression);
								}
							}
							break;
						}
					} else if (side == RIGHT_OUTER_SIDE) {
						if (outerCol.size() > 0 && innerCol.size() == 0) {
							for (Column c : outerCol) {
								putOuterWordOnTheRight(c, outerExpression);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void visitBinaryExpression(BinaryExpression binaryExpression) {

		Expression left = binaryExpression.getLeftExpression();
		Expression right = binaryExpression.getRightExpression();

		// Only the six comparison operators are join candidates; AND, OR and other binary
		// operators are only walked through.
		if (binaryExpression instanceof EqualsTo || binaryExpression instanceof NotEqualsTo
				|| binaryExpression instanceof GreaterThan || binaryExpression instanceof GreaterThanEquals
				|| binaryExpression instanceof MinorThan || binaryExpression instanceof MinorThanEquals) {
			add(left, right);
		}

		// Both operands are visited afterwards, so comparisons nested under AND or OR are reached.
		left.accept(this);
		right.accept(this);
	}

	/**
	 * Collects the columns of alias among the function's arguments, going into nested function
	 * calls but into no other expressions; columns with no table are skipped.
	 */
	public static List<Column> findColumnIntoFunction(Function f, final String alias) {
		final ArrayList<Column> retour = new ArrayList<Column>();
		for (Object exp : f.getParameters().getExpressions()) {
			if (exp instanceof Column && ((Column) exp).getTable() != null
					&& ((Column) exp).getTable().getName().equals(alias)) {
				retour.add((Column) exp);
			} else if (exp instanceof Function) {
				retour.addAll(OuterJoinVisitorModificator.findColumnIntoFunction((Function) exp, alias));
			}
		}
		return retour;
	}

	/**
	 * Retourne les colonnes d'une expression correspondant à l'alias
	 */
	public static List<Column> findColumn(Expression expr, final String alias) {
		final ArrayList<Column> retour = new ArrayList<Column>();
		// A null expression, such as the right side add passes for IS NULL, yields an empty list.
		if (expr != null) {
			if (expr instanceof Column) {
				if (expr instanceof Column && ((Column) expr).getTable() != null
						&& ((Column) expr).getTable().getName().equals(alias)) {
					retour.add((Column) expr);
				}
			} else {
				// Other expressions are walked by a StandardVisitor that keeps each column it
				// reaches whose table name equals alias.
				expr.accept(new StandardVisitor() {
					@Override
					public void visit(Column tableColumn) {
						if (tableColumn instanceof Column && tableColumn.getTable() != null && tableColumn.getTable().getName() != null
								&& tableColumn.getTable().getName().equals(alias)) {
							retour.add(tableColumn);
						}
					}
				});
			}

		}
		return retour;
	}

	/**
	 * Prefixes the table name, so the column prints as the marker followed by table.column;
	 * skipped if the name already contains the marker.
	 */
	public static void putOuterWordOnTheLeft(Column c, String outer) {
		if (c.getTable().getName().indexOf(outer) == -1) {
			c.getTable().setName(outer + c.getTable().getName());
		}
	}

	/**
	 * Appends to the column name, so the column prints as table.column followed by the marker;
	 * skipped if the marker is already there.
	 */
	public static void putOuterWordOnTheRight(Column c, String outer) {
		if (c.getColumnName().indexOf(outer) == -1) {
			c.setColumnName(c.getColumnName() + outer);
		}
	}

	public static void putOuterWordOnTheRight(Function f, String outer) {
		// The marker is added as a last string argument with a space on each side; a call whose
		// last argument is already a string literal is left as it is.
		if (f.getParameters().getExpressions().size() > 0
				&& f.getParameters().getExpressions().get(f.getParameters().getExpressions().size() - 1) instanceof StringValue) {
			// do nothing : the outerword is already present
			// ex : col(a.a, '||')
			return;
		}
		f.getParameters().getExpressions().add(new StringValue(" " + outer + " "));
	}

	public static void putOuterWordOnTheLeft(Function f, String outer) {
		if (f.getName().indexOf(outer) == -1) {
			f.setName(outer + f.getName());
		}
	}

	/**
	 * Only WHERE is visited, and it holds the whole fragment placed after the dummy header.
	 */
	@Override
	public void visit(PlainSelect plainSelect) {
		if (plainSelect.getWhere() != null) {
			plainSelect.getWhere().accept(this);
		}
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		Expression left = isNullExpression.getLeftExpression();
		// IS NULL has a single operand, so add sees no right side and can only mark outer columns,
		// which happens in RIGHT_OUTER_SIDE.
		add(left, null);
		left.accept(this);
	}
}
