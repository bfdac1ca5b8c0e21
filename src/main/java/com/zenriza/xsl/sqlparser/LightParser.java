/*
 * Splits an SQL-like text into blocs: single-quoted strings, ${...}$ and %{...}% variables,
 * %name{...}% runtime blocks, and the plain text between them. It then finds table.column
 * references in the plain text. parse must run first, since it builds the bloc list that remove,
 * restore, tagAllFields and iterate read. remove and restore swap non-plain blocs out and back by
 * bloc index, while tagAllFields and iterate mark each field as #{field}#.
 */
package com.zenriza.xsl.sqlparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LightParser {
	String textToParse;
	String textTaged;
	String fieldsRegexp;
	String excludeRegexp;
	private List<String> fields;
	private ArrayList<Bloc> blocs;
    
	/**
	 * Delimiters of the numbered placeholders built by remove and of the UNIQUE_ID markers built
	 * by tagAll2.
	 */
	static final String pre = "§£€";
	static final String post = "€£§";

	public String getTextTaged() {
		return textTaged;
	}
	public HashSet<String> getUnMatched() {
		return unMatched;
	}
	public LightParser(String textToParse) {
		fieldsRegexp = "[A-Za-z_][0-9A-Za-z_]*\\.(([A-Za-z_][0-9A-Za-z_/@]*)|(\"[^\"]*\")|(\\[[^\\]]*\\]))";//Ceci met les fields à part.
		String charGroup = "('[^']*')";
		String varGroup = "(\\$\\{[^{^}]*\\}\\$)";//Doit matcher les param de premier niveau.
		String xslGroup = "(\\%\\{[^{^}]*\\}\\%)";
		String runtimeGroup = "(\\%([^\\{]+)\\{[^{^}]*\\}[^\\%]*\\%)";
		// parse reads these groups by number: 2 is a quoted string, 3 is ${...}$, 4 is %{...}%, 5
		// is %name{...}% and 6 is that name.
		excludeRegexp = "(" + charGroup + "|" + varGroup + "|"+ xslGroup +"|" + runtimeGroup + ")";
		this.textToParse = textToParse;
	}
	/**
	 * Bloc type codes, compared with ==. Only IS_OTHER blocs are kept by remove and rewritten by
	 * tagging.
	 */
	public static int IS_CHAR = 0;
	public static int IS_VAR = IS_CHAR+1; //Tagged as ${...}$ or %{...}%
	public static int IS_OTHER = IS_VAR + 1;
	public static int IS_XSL = IS_OTHER + 2;
	public static int IS_RUNTIME = IS_XSL + 1;
	/**
	 * Placeholder numbers count plain blocs too, so they match bloc positions: blocs "a.b || " and
	 * "'x'" give "a.b || §£€1€£§". Before parse has run, the input comes back unchanged.
	 */
	public String remove(){
		if (textToParse!= null
				&& blocs != null ) {
			String ret = "";
			int i =0;
			for (Bloc bloc : blocs) {
				if (bloc.type==IS_OTHER) {
					ret +=bloc.txt;
				} else {
					ret +=pre+i+post;
				}
				i++;
			}
			return ret;
		} else {
			return textToParse;
		}
	}
	/**
	 * str must come from remove on this same parser, since placeholder i is replaced by the text
	 * of bloc i. With doubleChar, quoted and runtime blocs get their quotes doubled, so 'x'
	 * returns as ''x''.
	 */
	public String restore(String str, boolean doubleChar){
		if (textToParse!= null
				&& str != null
				&& blocs != null ) {
			String ret = str;
			int i =0;
			for (Bloc bloc : blocs) {
				if (bloc.type==IS_OTHER) {
					// Plain text stays where it is
				} else {
					if ( (doubleChar) && ((bloc.type==IS_CHAR) || (bloc.type==IS_RUNTIME)) ) {
						// The text is quoted because replaceAll reads "$" and "\\" in the replacement.
						ret =ret.replaceAll(pre+i+post,Matcher.quoteReplacement(bloc.txt.replaceAll("'","''")));
					} else {
						ret =ret.replaceAll(pre+i+post,Matcher.quoteReplacement(bloc.txt));
					}
				}
				i++;
			}
			return ret;
		} else {
			return str;
		}
	}
	/**
	 * The text before each match becomes a plain bloc even when it is empty. A doubled quote
	 * splits the string: 'hey '' ho ' gives three quoted blocs, 'hey ', '' and ' ho ', with empty
	 * plain blocs between them.
	 */
	public void parse(){
		Pattern pDeb2 = Pattern.compile(excludeRegexp);
		Matcher mDeb2 = pDeb2.matcher(textToParse);
		int iFin,iDeb,deb=0;
		blocs=new ArrayList<Bloc>();
		while (mDeb2.find()) {
		   iDeb=mDeb2.start();
		   blocs.add(new Bloc(textToParse.substring(deb,iDeb)));
		   iFin=mDeb2.end();
		   if (mDeb2.group(2) != null) {
			   blocs.add(new Bloc(textToParse.substring(iDeb,iFin),IS_CHAR));
		   } else if (mDeb2.group(3) != null) {
			   blocs.add(new Bloc(textToParse.substring(iDeb,iFin),IS_VAR));
		   } else if (mDeb2.group(4) != null) {
			   blocs.add(new Bloc(textToParse.substring(iDeb,iFin),IS_VAR));
		   } else if (mDeb2.group(5) != null) {//Runtime named
			   String type = mDeb2.group(6);
			   // %x{a}% and %xsl{a}% become IS_XSL blocs, while %sql{a}% becomes IS_RUNTIME.
			   if ((type != null) && ((type.equals("x") || type.equals("xsl")))) {
				   blocs.add(new Bloc(textToParse.substring(iDeb,iFin),IS_XSL));
			   } else {
				   blocs.add(new Bloc(textToParse.substring(iDeb,iFin),IS_RUNTIME));
			   }
		   }
		   deb=iFin;
		}
		if (textToParse.length()>deb) {
			blocs.add(new Bloc(textToParse.substring(deb)));
		}
		//Collect the fields of every bloc
		Set<String> _fields = new HashSet<String>();
		for (Bloc bloc : blocs) {
			_fields.addAll(bloc.detectColonne(fieldsRegexp));
		}
		fields = new ArrayList<String>();
		for (String field : _fields) {
			fields.add(field);
		}
		//Sort them by length, longest first
		Collections.sort(fields,new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return Integer.valueOf(arg1.length()).compareTo(Integer.valueOf(arg0.length()));
			}});
	}
	private HashSet<String> unMatched;
	/**
	 * Non-plain blocs pass through unchanged. parse must run first, because it sets each bloc's
	 * fields.
	 */
	public String tagAllFields(){
		unMatched = new HashSet<String>();
		String result = "";
		for (Bloc bloc : blocs) {
			result += bloc.tagAll();
		}
		textTaged = result;
		return textTaged ;
	}

	class Bloc {
		private List<String> fields; 
		String txt;
		int type;
		private String txtTagged;
		public Bloc(String text){
			txt=text;
			type=LightParser.IS_OTHER;
		}
		public Bloc(String text,int type){
			txt=text;
			this.type=type;
		}
		public String print() {
			if ( (type==LightParser.IS_CHAR) || (type==LightParser.IS_RUNTIME) || (type==LightParser.IS_XSL)) {
				return txt;
			} else {
				return txt;
			}
		}
		public String tagAll() {
			return tagAll2();
		}
		/**
		 * Fields come sorted longest first and are all swapped for indexed markers before any is
		 * written back. So with T.AB and T.A, T.AB is marked before T.A could split it. Both loops
		 * walk the same list, so marker i returns as field i.
		 */
		private String tagAll2(){
			if ( (type==LightParser.IS_CHAR) || (type==LightParser.IS_RUNTIME) || (type==LightParser.IS_XSL)) {
				return txt;
			} else 	if (
					(type==LightParser.IS_VAR)
					) 
			{
				return txt;
			} else {
				int i=0;
				txtTagged = txt;
				//First replace by UNIQUE_ID
				for (String str : fields) {
					txtTagged =txtTagged.replace(str, pre+"UNIQUE_ID_"+i+post);
					i++;
				}
				i=0;
				//Then put each field back as #{field}#.
				//Escape actually existing $ signs with a tag
				txtTagged = txtTagged.replace("$", dollarReplace);
				for (String str : fields) {
					String fieldName = str;
					//Try to normalize by replacing 
					ENQUOTED_MACTHER.reset(str);
					StringBuffer buffer = new StringBuffer();
					int cur = 0;
					while (ENQUOTED_MACTHER.find()) {
						String s = str.substring(cur,ENQUOTED_MACTHER.start()); 
						if (s.contains(".[")) {
							s = s.replace(".[",".\"").replace("]","\"");
						}
						buffer.append(s);
						buffer.append(str.substring(ENQUOTED_MACTHER.start(),cur=ENQUOTED_MACTHER.end()));
					}
					String s = str.substring(cur);
					if (s.contains(".[")) {
						s = s.replace(".[",".\"").replace("]","\"");
					}
					buffer.append(s);
					fieldName = buffer.toString();
					// "T.A + 1" becomes "#{T.A}# + 1", and "T.[A B]" becomes "#{T."A B"}#".
					txtTagged =txtTagged.replace(pre+"UNIQUE_ID_"+i+post, "#"+"{"+fieldName+"}"+"#");
					i++;
				}
				return txtTagged;
			}
		}
		/**
		 * Quoted, runtime and XSL blocs report no fields, a variable bloc reports its whole text,
		 * and plain text reports each distinct match, longest first. The list is kept in this
		 * bloc's fields for tagAll2 and iterate.
		 */
		public List<String>  detectColonne(String regexp){
			if ( (type==LightParser.IS_CHAR) || (type==LightParser.IS_RUNTIME) || (type==LightParser.IS_XSL)) {
				fields =Collections.EMPTY_LIST;
				return fields;
			} else 	if (
					(type==LightParser.IS_VAR)
					) 
			{
				fields = new ArrayList<String>();
				fields.add(txt);
				return fields;
			} else {
				Pattern pDeb2 = Pattern.compile(regexp);
				Matcher mDeb2 = pDeb2.matcher(txt);
				List<String> result = null;
				while (mDeb2.find()) {
					if (result == null) {
						result = new ArrayList<String>();
					}
					if (!result.contains(mDeb2.group())) {
						result.add(mDeb2.group());
					}
				}
				if (result == null) {
					this.fields = Collections.EMPTY_LIST;
				} else {
					this.fields = result;
					
				}
				Collections.sort(this.fields,new Comparator<String>() {
					@Override
					public int compare(String arg0, String arg1) {
						return Integer.valueOf(arg1.length()).compareTo(Integer.valueOf(arg0.length()));
					}});
				return this.fields;
			}
		}
	}
	static LightParser INSTANCE = new LightParser();
	
	public static String dollarReplace = "¤¤dollar¤¤";

	public static void main( String[] args ){
		String str = "substring(TOTO.TITI) || 'ma_chaine' || 'ta_chaine' || detect(detecte('hey '' ho ',${MA.VAR}$))";
		LightParser lp = new LightParser(str);
		lp.parse();
		List<Object> result = lp.iterate();
		String _str = lp.remove();
		String __str = lp.restore(_str, true);
		Set<String> test = new HashSet<String>();
		test.add("MA.VAR");
	}
	public class Field {
		String tableName;
		String fieldName;

		public String getFieldName() {
			return fieldName;
		}

		public String getTableName() {
			return tableName;
		}
		
		@Override
		public String toString() {
			return tableName+"."+fieldName;
		}
		
		/**
		 * Splits at the first dot. With no dot, or a leading dot, tableName is null and all the
		 * text becomes the field name. T."A B" gives T and "A B".
		 */
		public void setValue(String substring) {
			int i = substring.indexOf(".");
			if (i>0) {
				tableName = substring.substring(0,i);
				fieldName = substring.substring(i+1);
			} else {
				tableName = null;
				fieldName = substring;
			}
		}
	}
	private static Pattern ENQUOTED_PATTERN = Pattern.compile("(\\\"[^\\\"]*\\\")");
	/**
	 * Shared by all instances; tagAll2 resets it with each field before use.
	 */
	private static Matcher ENQUOTED_MACTHER = ENQUOTED_PATTERN.matcher("");
	/**
	 * Blocs with fields are re-tagged and split around #{...}# markers into String pieces and
	 * Field objects, and the other blocs are added as raw text. Plain "substring(T.A)" yields
	 * "substring(", Field T.A, ")".
	 */
	public List<Object> iterate() {
		List<Object> list = new ArrayList<Object>();
		for (Bloc bloc : blocs) {
			// A variable bloc has one field, its own text, but tagAll2 leaves it unmarked, so it
			// comes out as one String.
			if (bloc.fields.size()>0) {
					String str = bloc.tagAll2();//The String to parse
					Pattern pDeb = Pattern.compile("#\\{[^{^}]*\\}#");
					Matcher mDeb = pDeb.matcher(str);
					int iFin=0,iDeb;
					while (mDeb.find()) {
					   iDeb=mDeb.start();
					   if (iFin!=iDeb) {
						   list.add(str.substring(iFin,iDeb));//Add a string const or a var ($ prefixed...
					   }
					   iFin=mDeb.end();

					    Field field = new Field();
					    
					    // Drops the #{ and }# around the name.
					    field.setValue(str.substring(iDeb+2,iFin-2));
					    list.add(field);
				} 	
					if (iFin<str.length()) {
						list.add(str.substring(iFin,str.length()));
					} 
			}else {
				list.add(bloc.txt);
			}
		}
		return list;
	}
	public LightParser() {
		
	}
}
