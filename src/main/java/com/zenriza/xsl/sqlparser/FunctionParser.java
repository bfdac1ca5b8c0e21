/*
 * Rewrites an expression string so that each call written as prefix::name( becomes an XPath-style
 * call with ./ref:container() as its first argument and its literal text quoted. parse scans the
 * text with one combined regex and keeps a stack of open calls. It builds a tree in which
 * Expressions lists hold Other text runs and Function nodes, and each node points back to its
 * parent. Calls without a double colon, bare parentheses, quoted strings and $-variables stay as
 * literal text. Rendering through toString joins several parts of one list with concat(...).
 */
package com.zenriza.xsl.sqlparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionParser {
	
	/**
	 * The node classes are inner classes, so every node is created through this shared instance.
	 */
	public static FunctionParser INSTANCE = new FunctionParser();
	
	/**
	 * An ordered list of parts, Other text runs and Function calls, forming one argument, or the
	 * whole top-level text when parent is null.
	 */
	class Expressions extends ArrayList
	{		
		Function parent;
		/**
		 * For example the text a user::f(b) c gives the parts 'a ', a call and ' c', rendered as
		 * concat('a ',user:f(./ref:container(),'b'),' c').
		 */
		@Override
		public String toString() {
			if ( size() == 0 ) return "";
			if ( size() == 1 ) return get(0).toString();
			String tmp = "concat(";
			
			for ( int i=0; i<size(); i++ )
			{
				if ( i>0 )
					tmp += ",";
				tmp += get(i).toString();
			}
			tmp += ")";
			return tmp;
		}
		
		/**
		 * The back-reference set here lets rendering and the parser's closing steps walk up from
		 * the part.
		 */
		public boolean add(Object o)
		{
			if ( o instanceof FunctionParser.Other )
				((Other)o).parent = this;
			else if ( o instanceof Function )
				((Function)o).parent = this;
			return super.add(o);
		}
		
		/**
		 * Text that follows an Other is appended to it, so neighbouring plain text always forms
		 * one Other; returns true in every case.
		 */
		public boolean addOther(String text)
		{
			if ( !text.isEmpty() )
			{
				if ( size() > 0 && get(size()-1) instanceof Other )
				{
					Other other = (Other)get(size()-1);
					other.name += text; 
					return true;
				}
				else
					return add(INSTANCE.new Other(text));
			}
			return true;
		}
		
		/**
		 * Joins each pair of neighbouring Other parts into the later one, flags the earlier one as
		 * unvailable, and recurses into nested Expressions lists.
		 */
		public void rebuild()
		{
			for ( int i=0; i<size(); i++ )
			{
				if ( i > 0 && get(i) instanceof Other && get(i-1) instanceof Other )
				{
					((Other)get(i)).name = ((Other)get(i-1)).name + ((Other)get(i)).name;
					((Other)get(i-1)).unvailable = true;;
				}
				else if ( get(i) instanceof Expressions )
					((Expressions)get(i)).rebuild();
			}
		}
	}
	
	class Variable
	{
		private String name;

		public Variable(String name)
		{
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	class Other
	{
		public boolean unvailable = false;
		Expressions parent;
		
		private String name;

		public Other(String name)
		{
			this.name = name;
		}
		
		/**
		 * Doubles single quotes outside %x{ ... }x% sections and copies those sections unchanged,
		 * then wraps the result in quotes unless the owning call is the internal concat; for
		 * example a'b%x{'c'}x% becomes 'a''b%x{'c'}x%'.
		 */
		public String toStringOther()
		{
			int mode = 0;
			String tmp = "";
			String ret = "";
			for ( char c : name.toCharArray() )
			{
				tmp += c;
				if ( mode == 0 && tmp.endsWith("%x{") )
				{
					ret += tmp.replace("'", "''");
					tmp="";
					mode = 1;
				}
				else if ( mode == 1 && tmp.endsWith("}x%") )
				{
					ret += tmp;
					tmp="";
					mode = 0;
				}
			}
			if ( tmp.length()>0 )
				ret += tmp.replace("'", "''");

			if ( parent.parent != null && parent.parent.name.equals(INTERNAL_CONCAT_FOR_EVAL_V3) )
			{
				return ret;
			}
			else
				return "'"+ret+"'";
		}

		/**
		 * Puts the first token between quotes and keeps the leading whitespace and the rest around
		 * it; an unquoted token ends at whitespace. For example "  abc def" gives "  'abc' def".
		 */
		public String toStringParam()
		{
			String before = "";
			String middle = "";
			String end = "";
			int mode = 0;
			boolean isString = false;
			char previous = ' ';
			
			for ( char c : name.toCharArray() )
			{
				if ( mode == 0 )
				{
					if ( c != ' ' && c != '\n' && c != '\r' && c != '\t' )
					{
						mode = 1;
						if ( c == '\'' )
							isString = true;
						else
							middle += c;
						before += '\'';
						previous = 164;
					}
					else
					{
						before += c;
					}
				}
				else if ( mode == 1 )
				{
					if ( isString )
					{
						if ( c == '\'' )
						{
							if ( previous == '\'' )
							{
								middle += end + c;
								end = "";
							}
							else
							{
								mode = 2;
								end += c;
							}
						}
						else
							middle += c;
					}
					else if ( c == ' ' || c == '\n' || c == '\r' || c == '\t' )
					{
						end += "'" + c;
						mode = 2;
					}
					else
						middle += c;
				}
				else if ( mode == 2 )
				{
					end += c;
				}
				previous = c;
			}
			// before is empty only for an empty name, and end is empty when the token runs to the
			// end, so the missing quotes are added here; an empty name gives ''.
			if ( before.length()==0 )
				before = "'";
			if ( end.length()==0 )
				end = "'";
			
			return before + middle + end;
		}

		@Override
		public String toString() {
			// Arguments are trimmed at their own ends only, so spaces next to a nested call stay, and
			// the trimmed name is kept; top-level text keeps its spacing.
			if ( parent != null && parent.parent instanceof Function )
			{
				if ( parent.get(0) == this )
					name = name.replaceAll("^\\s+", "");
				if ( parent.get(parent.size()-1) == this )
					name = name.replaceAll("\\s+$", "");
			}
			return toStringOther();
		}
	}
	/**
	 * name keeps the matched opening token including its parenthesis, and currentExpression is the
	 * argument being filled.
	 */
	class Function
	{
		Expressions parent;
		String name;
		List<Expressions> params = new ArrayList<Expressions>();
		Expressions currentExpression;

		Map<String, String> prefixReplacement = null;
		/**
		 * For example user::f( with the argument b gives user:f(./ref:container(),'b'). Empty
		 * arguments are skipped, and the internal concat call renders as concat( with no comma
		 * before its first argument.
		 */
		public String toString()
		{
			String tmp = null;
			if ( prefixReplacement != null )
			for ( String k : prefixReplacement.keySet() )
			{
				String r = prefixReplacement.get(k);
				if ( r != null && name.trim().startsWith(k+"::"))
				{
					tmp = name.replace(k+"::", r) + "./ref:container()";
					break;
				}
			}
			boolean b = true;
			if ( tmp == null )
			{
				if ( name.equals(INTERNAL_CONCAT_FOR_EVAL_V3) )
				{
					tmp = "concat(";
					b = false;
				}
				else
					tmp = name.replace("::", ":") + "./ref:container()";
			}
			for ( int i=0; i<params.size(); i++ )
			{
				String param = params.get(i).toString();
				if ( !param.isEmpty() )
				{
					if ( b )
						tmp += ",";
					b = true;
					tmp += param;
				}
			}
			tmp += ")";
			return tmp;
		}
		
		/**
		 * The first argument list exists at once, so the parser can move current into it right
		 * after adding the call.
		 */
		public Function( String name, Map<String, String> prefixReplacement )
		{
			this.prefixReplacement = prefixReplacement;
			newParam();
			this.name = name;
		}
		
		public Expressions newParam()
		{
			currentExpression = INSTANCE.new Expressions();
			params.add(currentExpression);
			currentExpression.parent = this;
			return currentExpression;
		}
	}

	/**
	 * Holds the full opening token, parenthesis included, because Function.name is compared
	 * against the token as matched.
	 */
	public static final String INTERNAL_CONCAT_FOR_EVAL_V3 = "__internal__::CONCAT_FOR_EVAL_V3(";
	public String parse(String text)
	{
		return parse( text, null );
	}
	
	public String parse(String text, Map<String, String> prefixReplacement)
	{
		
		String startFunc = "([_A-Za-z][_A-Za-z0-9]*::[_A-Za-z][_A-Za-z0-9]*\\()"; 
		String stringPattern = "('[^']*')";
		String endFunc = "(\\))";
		String startNormalFunc = "([_:A-Za-z][-._:A-Za-z0-9]*\\()";
		String endNormalFunc = "(\\))";		
		String endParam = "(,)";
		String variable = "(\\$[_:A-Za-z][-._:A-Za-z0-9]*)";
		String startParenthesis = "(\\()";
		String endParenthesis = "(\\))";
		// Groups: 2 string, 3 prefix::name(, 4, 6 and 10 closing parenthesis, 5 name(, 7 comma, 8
		// variable, 9 bare parenthesis. Strings come first, so commas and parentheses inside them
		// stay literal.
		String pattern = "(";
		pattern += stringPattern;
		pattern += "|" + startFunc;
		pattern += "|" + endFunc;
		pattern += "|" + startNormalFunc;
		pattern += "|" + endNormalFunc;
		pattern += "|" + endParam;
		pattern += "|" + variable;
		pattern += "|" + startParenthesis;
		pattern += "|" + endParenthesis;
		pattern += ")";
		
		Pattern pDeb2 = Pattern.compile(pattern);
		Matcher mDeb2 = pDeb2.matcher(text);
		// deb marks the end of the last handled token; the text between it and the next token is
		// added to current first.
		int deb = 0;
		// stack of the kinds of the currently open calls
		List<String> pile = new ArrayList<String>();
		Expressions expressions = INSTANCE.new Expressions();
		Expressions current = expressions;  
		while ( mDeb2.find() )
		{
			int iDebFunc = mDeb2.start(3);
			int iEndFunc = mDeb2.start(4);
			int iEndParam = mDeb2.start(7);
			
			int iStartNormalFunc = mDeb2.start(5);
			int iEndNormalFunc = mDeb2.start(6);
			int iVariable = mDeb2.start(8);
			
			int iDeb = mDeb2.start();
			int iFin = mDeb2.end();
			int iStartParenthesis = mDeb2.start(9);
			int iEndParenthesis = mDeb2.start(10);
			
			if ( iVariable > -1 )
			{
				current.addOther(text.substring(deb, iDeb));
				current.addOther(text.substring(iDeb, iFin));
			}
			else if ( iDebFunc > -1 || iStartNormalFunc > -1 || iStartParenthesis > -1)
			{
				current.addOther(text.substring(deb, iDeb));
				// name( and bare ( stay as text but are pushed, so their matching ) and inner
				// commas stay literal too.
				if ( iStartNormalFunc > -1 || iStartParenthesis > -1 )
				{
					current.addOther(text.substring(iDeb, iFin));
					pile.add("normalFunction");
				}
				else
				{
					pile.add("function");
					Function currentFunction = INSTANCE.new Function( text.substring(iDeb, iFin), prefixReplacement );
					current.add( currentFunction );
					current = currentFunction.currentExpression;
				}
			}
			else if ( iEndFunc > -1 || iEndNormalFunc > -1 || iEndParenthesis > -1 ) 
			{
				// A ) always fills group 4, the first of the identical alternatives, so iEndFunc
				// holds its position; with nothing open it stays literal.
				if ( pile.size() > 0 )
				{
					if ( pile.get(pile.size()-1).equals("normalFunction") )
					{
						current.addOther(text.substring(deb, iFin));
					}
					else
					{
						current.addOther(text.substring(deb, iEndFunc));
						// Climbs from the argument list to its Function and then to the list
						// holding that call.
						current = current.parent.parent;
					}
					pile.remove(pile.size()-1);
				}
				else
					current.addOther(text.substring(deb, iFin));
			}
			else if ( iEndParam > -1 )
			{
				if ( pile.size() > 0 )
				{
					if ( pile.get(pile.size()-1).equals("normalFunction") )
					{
						current.addOther(text.substring(deb, iFin));
					}
					else
					{
						current.addOther(text.substring(deb, iEndParam));
						// A comma directly inside a prefix::name( call ends the argument.
						current = current.parent.newParam();
					}
				}
				else
					current.addOther(text.substring(deb, iFin));

			}
			else
			{
				// Quoted strings land here and are copied whole.
				current.addOther(text.substring(deb, iFin));
			}
			text.substring(deb, iDeb);
			deb = iFin;
		}
		// Trailing text goes to the current list, even if a call is still open.
		if ( text.length() > deb )
			current.addOther(text.substring(deb));

		// Each occurrence of LightParser.dollarReplace is turned back into a dollar sign.
		return expressions.toString().replace(LightParser.dollarReplace, "$");
	}
	
	public static void main(String[] args) {
		String str1 = "  substring(SRC_CUSTOMER.ID,1,10) || {user:test(SRC_CUSTOMER.ID || 'toto' || $TOTO,substring({user:test('ooo')},1))}";
		String str2 = "{test(SRC_CUSTOMER.$CUST_ID)}";
		String str3 = " user::test(  'case1'''\n\r\t , '%x{'case2'}x%' , %{case3}% ) %x{'case4'}x% %e(rhino){ }e(rhino)%";
		String text = str3;
		text = "  f('ff(r)' )   + user::test(''()kkk\'',   ('5' + 3), f('jj',5), user::test2('pp')  )";
		String result = INSTANCE.parse(text);
		System.out.println( text );
		System.out.println( result );
		text = "%x{'hello'}x% 'hello' &< >&";
		result = INSTANCE.parse(text);
		System.out.println( text );
		System.out.println( result );
		text = "${T_PAYMENT_TYPE.PMT_CODE}$";
		result = INSTANCE.parse(text);
		System.out.println( text );
		System.out.println( result );
	}	
}
