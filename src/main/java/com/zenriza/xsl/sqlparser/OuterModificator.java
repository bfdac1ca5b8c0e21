/*
 * Runs the same outer-marker pipeline as OuterJoinVisitorModificator, but as an instance whose
 * fields carry the parse results from one step to the next. prepareVisit parses the fragment
 * behind a dummy header. visit runs a visitor over the select body and prints it, and afterVisit
 * swaps the marker for the real outer text, trims the header and restores the variable tags. The
 * calls must come in that order, because visit casts parsedStm and afterVisit uses rarsc. Join
 * requests with (+) go through OuterFilterVisitorModificator and other sides through
 * OuterJoinVisitorModificator; filter requests support only (+).
 */
package com.zenriza.xsl.sqlparser;

import com.zenriza.xsl.global.XSLException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

/**
 * Encapsule la modification d'un mot clé outer sur une jointure ANSI ou non
 * ANSI
 *
 */
public class OuterModificator {
	/**
	 * Placeholder the visitors write into the tree and afterVisit replaces with the real outer
	 * text; any copy already in the input would be replaced too.
	 */
	public final static String TEMP_OUTER = "¤¤¤¤¤";
	/**
	 * After printing, the fragment starts HEADER.length() + 2 characters in, as used by
	 * afterVisit.
	 */
	public final static String HEADER = "select * from table_qui_nexiste_pas where (1=1) and ";
	String where;
	String outerExpression;
	/**
	 * Read only by afterVisit. The constructor leaves it at 0, so the non-filter replacement is
	 * used unless it is set first.
	 */
	int mode;

	private RemoveAndRestoreVarTags rarsc;

	private Statement parsedStm;

	public static void main(String[] args) {
		// Sample run that marks * joins with region2 as the inner alias and ville as the outer
		// one; the second assignment replaces the first string.
		String str = " and ville.toto      >region2.toto and tart(ville.taee)=coucou(region2.titi) and tart(region2.hey) = ville2.id and (select distinct  1 from region2 where 1=1) = 1 and ville.hey='2'";
		str = "ville.toto >region2.toto || region2.titi and ville.toto<concat(region2.toto,region2.toto) and exists (select ville.tata from ville v1 where v1.titi=region2.toto)";
		try {
			System.out.println(OuterModificator.addJoinOuterWord(str, "*", "region2", "ville"));
		} catch (XSLException e) {
			e.printStackTrace();
		} catch (JSQLParserException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * alias and side are not stored, since the static methods hand them straight to the visitor.
	 */
	public OuterModificator(List<String> alias, String outerExpression, int side, String where) {
		this.outerExpression = outerExpression;
		this.where = where;
	}

	private boolean prepareVisit() throws JSQLParserException {
		// A null or blank fragment gives false, so callers return it as given.
		if (this.where == null || this.where.trim().isEmpty())
			return false;
		String statement = HEADER;
		statement += this.where;
		rarsc = new RemoveAndRestoreVarTags(statement);
		statement = rarsc.remove();

		parsedStm = CCJSqlParserUtil.parse(new StringReader(statement));
		if (parsedStm instanceof Select) {
			return true;
		}
		return false;
	}

	private String visit(StandardVisitor sv) {
		((Select) parsedStm).getSelectBody().accept(sv);
		return parsedStm.toString();
	}

	private String afterVisit(String str) {
		// Moves a marker passed as the last string argument of a function to after its closing
		// parenthesis, then replaces the marker as OuterJoinVisitorModificator does.
		String retour = str.replaceAll(", '" + TEMP_OUTER + "'\\)[ ]*", ")" + TEMP_OUTER);
		if (mode == OuterJoinVisitorModificator.FILTER_MODE) {
			retour = retour.replaceAll("[ ]*" + TEMP_OUTER + "[ ]*", outerExpression);
		} else {
			retour = retour.replaceAll(TEMP_OUTER, outerExpression);
		}
		// The +2 is for (1=1) being printed as (1 = 1).
		retour = retour.substring(HEADER.length() + 2);
		retour = rarsc.restore(retour);
		return retour;
	}

	public static String addJoinOuterWord(String where, String outerExpression, List<String> alias)
			throws XSLException {
		// (+) selects RIGHT_OUTER_SIDE and * selects OPERATOR_INNER_SIDE; other text leaves 0,
		// which goes to the join visitor.
		int side = 0;
		if (outerExpression.equals("(+)")) {
			side = OuterJoinVisitorModificator.RIGHT_OUTER_SIDE;
		} else if (outerExpression.equals("*")) {
			side = OuterJoinVisitorModificator.OPERATOR_INNER_SIDE;
		}
		try {
			return OuterModificator.addJoinOuterWord(where, outerExpression, alias, side);
		} catch (JSQLParserException e) {
			String message = String.format(Messages.OuterModificator_0, outerExpression,
					where);
			throw new XSLException(message, e);
		}
	}

	public static String addJoinOuterWord(String where, String outerExpression, String innerAlias, String outerAlias,
			int side) throws JSQLParserException, ParseException {
		List<String> alias = new ArrayList<String>();
		alias.add(innerAlias + "," + outerAlias);

		return addJoinOuterWord(where, outerExpression, alias, side);
	}

	public static String addJoinOuterWord(String where, String outerExpression, List<String> alias, int side)
			throws JSQLParserException {
		OuterModificator om = new OuterModificator(alias, outerExpression, side, where);
		if (om.prepareVisit()) {
			String result = null;
			// For RIGHT_OUTER_SIDE the filter visitor does the marking, even for join conditions.
			if (side == OuterJoinVisitorModificator.RIGHT_OUTER_SIDE) {
				result = om.visit(new OuterFilterVisitorModificator(TEMP_OUTER, alias, side));
			} else {
				result = om.visit(new OuterJoinVisitorModificator(TEMP_OUTER, alias, side));
			}
			return om.afterVisit(result);
		}
		return where;
	}

	public static String addJoinOuterWord(String where, String outerExpression, String innerAlias, String outerAlias)
			throws JSQLParserException, ParseException, XSLException {
		List<String> alias = new ArrayList<String>();
		alias.add(innerAlias + "," + outerAlias);

		return addJoinOuterWord(where, outerExpression, alias);
	}

	public static String addFilterOuterWord(String where, String outerExpression, List<String> alias, int side)
			throws JSQLParserException {
		OuterModificator om = new OuterModificator(alias, outerExpression, side, where);
		if (om.prepareVisit()) {
			String result = om.visit(new OuterFilterVisitorModificator(TEMP_OUTER, alias, side));
			return om.afterVisit(result);
		}
		return where;
	}


	public static String addFilterOuterWord(String where, String outerExpression, List<String> alias)
			throws JSQLParserException {
		if (outerExpression.equals("(+)")) {
			return addFilterOuterWord(where, outerExpression, alias, OuterJoinVisitorModificator.RIGHT_OUTER_SIDE);
		} else {
			// Only (+) is supported; any other text gives null, not the original fragment.
			return null;
		}
	}
}
