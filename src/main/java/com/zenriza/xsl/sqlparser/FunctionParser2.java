/*
 * Rewrites calls in an expression string with a regex scan and a stack of open calls, and the call
 * form decides the output. A prefix::name( call becomes prefix:name(../ref:container(),...) with
 * its text quoted and multi-part arguments joined by concat. A prefix:::name( call becomes
 * prefix:name(...) with its text copied verbatim. parse builds the tree of Expressions, Other and
 * Function nodes and returns its rendering.
 */
package com.zenriza.xsl.sqlparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionParser2 {
	
	public static FunctionParser2 INSTANCE = new FunctionParser2();
	
	class Expressions extends ArrayList
	{		
		Function parent;
		/**
		 * One part renders as itself; several are joined with commas and wrapped in concat(...)
		 * only inside a substituting call, so top-level parts are just comma-joined.
		 */
		@Override
		public String toString() {
			if ( size() == 1 ) return get(0).toString();
			String tmp = "";
			if ( parent != null && parent.substituate )
				tmp = "concat(";
			
			for ( int i=0; i<size(); i++ )
			{
				if ( i>0 )
					tmp += ",";
				tmp += get(i).toString();
			}
			if ( parent != null && parent.substituate )
				tmp += ")";
			return tmp;
		}
		
		/**
		 * The back-reference set here is what rendering and the parser's closing steps use.
		 */
		public boolean add(Object o)
		{
			if ( o instanceof FunctionParser2.Other )
				((Other)o).parent = this;
			else if ( o instanceof Function )
				((Function)o).parent = this;
			return super.add(o);
		}
		
		/**
		 * Text following an Other is merged into it so neighbouring text stays one part; empty
		 * text is ignored.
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
		 * Joins neighbouring Other parts into the later one, flags the earlier as unvailable, and
		 * recurses into nested lists.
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
		 * Inside a substituting call the text becomes a literal with doubled quotes, so it's gives
		 * 'it''s'; elsewhere, top level included, it is copied as is.
		 */
		@Override
		public String toString() {
			if ( parent.parent != null && parent.parent.substituate)
				return "'" + name.replace("'", "''") + "'";
			else
				return name;
		}
	}
	class Function
	{
		Expressions parent;
		String name;
		List<Expressions> params = new ArrayList<Expressions>();
		Expressions currentExpression;
		/**
		 * True for prefix::name( and false for prefix:::name(, set by parse from group 4.
		 */
		private boolean substituate;
		/**
		 * A substituting call puts a comma before every argument; otherwise arguments are
		 * comma-separated, so a:::b( with x and y gives a:b(x,y). Empty arguments are not skipped.
		 */
		public String toString()
		{
			String tmp = null;
			if ( substituate )
				tmp = name.replace("::", ":") + "../ref:container()";
			else
				tmp = name.replace(":::", ":");
			for ( int i=0; i<params.size(); i++ )
			{
				if ( substituate || i>0 )
					tmp += ",";
				tmp += params.get(i).toString();
			}
			tmp += ")";
			return tmp;
		}
		
		/**
		 * The first argument list exists before parse moves current into it.
		 */
		public Function( String name, boolean substituate )
		{
			newParam();
			this.name = name;
			this.substituate = substituate;
		}
		
		public Expressions newParam()
		{
			currentExpression = INSTANCE.new Expressions();
			params.add(currentExpression);
			currentExpression.parent = this;
			return currentExpression;
		}
	}

	public String parse(String text)
	{
		// Group 4 captures the optional third colon that selects the verbatim form; every ) fills
		// group 5, which comes before the identical group 7.
		String startFunc = "([_A-Za-z][_A-Za-z0-9]*::(:)?[_A-Za-z][_A-Za-z0-9]*\\()"; 
		String stringPattern = "('[^']*')";
		String endFunc = "(\\))";
		String startNormalFunc = "([_:A-Za-z][-._:A-Za-z0-9]*\\()";
		String endNormalFunc = "(\\))";		
		String endParam = "(,)";
		String variable = "(\\$[_:A-Za-z][-._:A-Za-z0-9]*)";
		String pattern = "(";
		pattern += stringPattern;
		pattern += "|" + startFunc;
		pattern += "|" + endFunc;
		pattern += "|" + startNormalFunc;
		pattern += "|" + endNormalFunc;
		pattern += "|" + endParam;
		pattern += "|" + variable;
		pattern += ")";
		
		Pattern pDeb2 = Pattern.compile(pattern);
		Matcher mDeb2 = pDeb2.matcher(text);
		int deb = 0;
		// stack of the kinds of the currently open calls
		List<String> pile = new ArrayList<String>();
		Expressions expressions = INSTANCE.new Expressions();
		Expressions current = expressions;  
		while ( mDeb2.find() )
		{
			int iDebFunc = mDeb2.start(3);
			int iTypeFunc = mDeb2.start(4);
			int iEndFunc = mDeb2.start(5);
			int iEndParam = mDeb2.start(8);
			
			int iStartNormalFunc = mDeb2.start(6);
			int iEndNormalFunc = mDeb2.start(7);
			int iVariable = mDeb2.start(9);
			
			int iDeb = mDeb2.start();
			int iFin = mDeb2.end();
			if ( iVariable > -1 )
			{
				current.addOther(text.substring(deb, iDeb));
				current.addOther(text.substring(iDeb, iFin));
			}
			else if ( iDebFunc > -1 || iStartNormalFunc > -1 )
			{
				current.addOther(text.substring(deb, iDeb));
				// Names without :: stay as text and are pushed so their ) and commas stay literal.
				if ( iStartNormalFunc > -1 )
				{
					current.addOther(text.substring(iDeb, iFin));
					pile.add("normalFunction");
				}
				else
				{
					pile.add("function");
					Function currentFunction = INSTANCE.new Function( text.substring(iDeb, iFin), iTypeFunc == -1 );
					current.add( currentFunction );
					current = currentFunction.currentExpression;
				}
			}
			else if ( iEndFunc > -1 || iEndNormalFunc > -1 )
			{
				if ( pile.size() > 0 )
				{
					if ( pile.get(pile.size()-1).equals("normalFunction") )
					{
						current.addOther(text.substring(deb, iFin));
					}
					else
					{
						current.addOther(text.substring(deb, iEndFunc));
						// Climbs back to the list holding the closed call.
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
						// Starts the next argument of the enclosing call.
						current = current.parent.newParam();
					}
				}
				else
					current.addOther(text.substring(deb, iFin));

			}
			else
			{
				current.addOther(text.substring(deb, iFin));
			}
			text.substring(deb, iDeb);
			deb = iFin;
		}
		if ( text.length() > deb )
			current.addOther(text.substring(deb));

		// No dollar-sign replacement is applied to the result.
		return expressions.toString();
	}
	
	/**
	 * Prints one sample input and its rewritten form.
	 */
	public static void main(String[] args) {
		String str1 = "  substring(SRC_CUSTOMER.ID,1,10) || user::test(SRC_CUSTOMER.ID || 'toto' || $TOTO,substring(user::test($TEST user::hello(hello)),1))";
		String str2 = "{test(SRC_CUSTOMER.$CUST_ID)}";
		String text = str1;
		System.out.println( text );
		System.out.println( INSTANCE.parse(text) );
	}	
}
