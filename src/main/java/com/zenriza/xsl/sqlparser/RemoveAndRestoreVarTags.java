package com.zenriza.xsl.sqlparser;

import com.zenriza.xsl.global.Functions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes template text parsable by JSqlParser and undoes the changes after deparsing.
 */
public class RemoveAndRestoreVarTags
{
	public static final String VARIABLE_TAB_NAME = "TABLE_POUR_LES_VARIABLES";
	public static final String VARIABLE_COL_PREFIX = "VAR"; //$NON-NLS-1$
	public static final String START_UNPARSE = "/* UNPARSE";
	public static final String END_UNPARSE = "UNPARSE */";
	String[] list, list2;

	private String expression;

	public RemoveAndRestoreVarTags(String expression)
	{
		// restore relies on this list having the same order and count as the matches numbered in
		// remove.
		list = Functions.variableListAll(expression);
		this.expression = expression;
	}

	public String remove()
	{
		String str = "";

		// Unparse sections become a block comment so the parser does not read their content.
		String tmp = expression.replaceAll("\\%unparse\\{", START_UNPARSE);
		tmp = tmp.replaceAll("\\}unparse\\%", END_UNPARSE) ;
		// ex : decode(nvl(a,b), 'a', 'b', 'titi') =
		// TABLE_POUR_LES_VARIABLES.VAR0

		tmp = replaceAll4(tmp, "(%|\\$|#)\\{[^{^}]*\\}(%|\\$|#)", VARIABLE_TAB_NAME + "." + VARIABLE_COL_PREFIX);

		// "::" becomes an identifier-safe token before parsing and is turned back in restore.
		tmp = tmp.replaceAll("::", "_zZz_");
		return tmp;
	}

	public String restore(String expression)
	{
		String retour = expression;

		// highest index first so that VAR1 does not eat the prefix of VAR10
		for (int j = list.length - 1; j >= 0; j--)
		{
			String variable = list[j];

			// In a replacement string "$" and "\\" are special, so the variable is quoted to stay
			// literal.
			String escapedVar = Matcher.quoteReplacement(variable);

			retour = retour.replaceAll("TABLE_POUR_LES_VARIABLES\\.VAR" + j, escapedVar);
		}

		retour = retour.replaceAll(Pattern.quote(START_UNPARSE), "") ;
		retour = retour.replaceAll(Pattern.quote(END_UNPARSE), "") ;
		retour = retour.replaceAll("_zZz_", "::");

		return retour;
	}

	/**
	 * Remplace chaque occurrence de regexp par prefix suivi d'un compteur
	 */
	public static String replaceAll4(String vExpression, String regexp, String prefix)
	{
		// Example: "a = %{x}% and b = ${y}$" with prefix "T.VAR" gives "a = T.VAR0 and b =
		// T.VAR1". A null input returns null.
		if (vExpression != null)
		{
			String retour = "";
			Pattern pDeb = Pattern.compile(regexp);
			Matcher mDeb = pDeb.matcher(vExpression);
			int iLastFin = 0;
			int count = 0;
			while (mDeb.find())
			{
				int iDeb = mDeb.start();
				int iFin = mDeb.end();
				retour = retour + vExpression.substring(iLastFin, iDeb) + prefix + (count++);
				iLastFin = iFin;
			}
			retour = retour + vExpression.substring(iLastFin);
			return retour;
		}
		return null;
	}
}
