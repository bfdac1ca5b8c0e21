/*
 * Parses template text in which %name{ ... }name% markers delimit nested blocks into a tree: a
 * MainBloc root whose children are Bloc nodes and StringBloc text runs. parse() scans with
 * xslRegexp and hands text and markers to detectCharacterSequence, blocStart and blocEnd, which
 * share the pile list as a stack whose top receives new children. printXml() then renders the tree
 * as indyParse: elements and doubleQuoteResult() rebuilds the template; both need parse() first.
 */
package com.zenriza.xsl.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XslParser {

	String textToParse;
	String textTaged;
	String fieldsRegexp;
	String stringRegexp;
	private Set<String> fields;
	private ArrayList<Bloc> blocs;
	private HashSet<String> unMatched;
	private String startRegexp;

	

	public XslParser(String source) {
		this.textToParse = source;
		startRegexp = xslRegexp;
	}
	public class XSLParseException extends Exception {
		int position = -1;

		public int getPosition() {
			return position;
		}

		public XSLParseException(String s) {
			super(s);
		}

		public XSLParseException(String s, int att) {
			super(s);
			position = att;
		}
	}

	/**
	 * Start alternative: group 2 is the optional name, group 4 the language in parentheses, group
	 * 5 the attributes after a space, group 1 all of these together; for "%(java) foo{" group 1 is
	 * "(java) foo", group 4 "java", group 5 " foo", group 2 absent. End alternative: groups 6 and
	 * 7 hold the name, where no space is allowed. parse() relies on these group numbers.
	 */
	public static String xslRegexp = "%((\\w+)?(\\((\\w+)\\))?( [^%^\\{]*)?)\\{|\\}(([\\w\\(\\)]*))%";

	MainBloc mainBloc;

	public void parse() throws XSLParseException {
		mainBloc = new MainBloc();
		// The root stays at the bottom of the pile for the whole parse, since blocEnd only pops
		// while more than one entry remains.
		pile.add(mainBloc);

		Pattern pDeb = Pattern.compile(startRegexp);
		String texte = this.textToParse;

		Matcher mDeb = pDeb.matcher(texte);

		int deb = 0;

		blocs = new ArrayList<Bloc>();
		while (mDeb.find()) {
			int iDeb = mDeb.start();
			int iFin = mDeb.end();

			if (deb < iDeb) {
				detectCharacterSequence(texte.substring(deb, iDeb));
			}

			String start = mDeb.group(1);
			String startName = mDeb.group(2);
			startName =( startName == null ? "var" : startName);
			String language = mDeb.group(4);
			String attributes = mDeb.group(5);
			String end = mDeb.group(6);
			String endName = mDeb.group(7);

			// Group 1 is non-null, possibly empty, whenever the start alternative matched, so it
			// tells the two marker kinds apart.
			if (start != null) {
				blocStart(startName, attributes, language, start);
				deb = iFin;
			} else if (end != null) {
				blocEnd(endName, iDeb, end);
				deb = iFin;
			} else {
				detectCharacterSequence(texte.substring(iDeb, iFin));
			}

		}

		if (texte.length() > deb) {
			detectCharacterSequence(texte.substring(deb));
		}

		fields = new HashSet<String>();

	}
	public String doubleQuoteResult() {
		DoubleTextQuoteVisitor v = new DoubleTextQuoteVisitor();
		v.accept();
		return v.b.toString();
	}

	/**
	 * Rebuilds the template like Bloc.print, but doubles single quotes in text lying directly
	 * under the root, so "it's" becomes "it''s"; text inside blocks is copied as is. Markers come
	 * out normalized, e.g. "%(java){" as %var language="java"{ and every end as }name%.
	 */
	public class DoubleTextQuoteVisitor {
		StringBuffer b = new StringBuffer();

		public void accept() {
			for (BlocI c : mainBloc.children) {
				if (c instanceof Bloc)
					visit((Bloc) c);
				else if (c instanceof StringBloc) {
					visit((StringBloc) c);
				}
			}
		}

		void visit(StringBloc bloc) {
			if (bloc.parentIsMain)
			    b.append(bloc.text.replace("'", "''"));
			else
			    b.append(bloc.text);
		}

		void visit(Bloc bloc) {
			String start = "%"
					+ bloc.name
					+ (bloc.language != null ? " language=\"" + bloc.language
							+ "\"" : "") + bloc.attributes + "{";
			b.append(start);
			for (BlocI c : bloc.children) {
				if (c instanceof Bloc)
					visit((Bloc) c);
				else if (c instanceof StringBloc) {
					visit((StringBloc) c);
				}
			}
			b.append(bloc.printEnd());
		}
	}

	public String printXml() {
		return mainBloc.printXml();
	}

	
	List<MainBloc> pile = new ArrayList<MainBloc>();

	
	
	/**
	 * Adds the block as the current top's last child and pushes it, so what follows nests inside
	 * it until its end marker.
	 */
	void blocStart(String name, String attributes, String language,
			String fullGroup) throws XSLParseException {

		if (pile.size() > 0) {
			MainBloc parent = pile.get(pile.size() - 1);

			Bloc bloc = new Bloc(name, attributes, language, fullGroup, parent);

			parent.children.add(bloc);

			pile.add(bloc);
		} else {
			throw new XSLParseException(Messages.XslParser_0);
		}

	}

	

	/**
	 * Text goes to the top of the pile; parentIsMain is true only when that top is the root (pile
	 * size 1).
	 */
	void detectCharacterSequence(String sequence) {
		if (pile.size() == 1) {
			MainBloc parent = pile.get(pile.size() - 1);
			parent.children.add(new StringBloc(sequence, true, parent));
		} else if (pile.size() > 1) {
			MainBloc parent = pile.get(pile.size() - 1);
			pile.get(pile.size() - 1).children.add(new StringBloc(sequence, false, parent));
		}
	}

	MainBloc getCurrentBloc() {
		if (pile.size() > 0)
			return pile.get(pile.size() - 1);
		else
			return null;
	}

	void depile() {
		pile.remove(pile.size() - 1);
	}

	/**
	 * A named end must equal the current block's name or its whole start group: after "%(java){",
	 * both "}var%" and "}(java)%" close it, while "}x%" throws with its offset; "}%" closes any
	 * block. With only the root on the pile it throws too.
	 */
	void blocEnd(String name, int start, String fullGroup) throws XSLParseException {
		if (pile.size() > 1) {
			Bloc currentBloc = (Bloc) getCurrentBloc();
			// Recorded before the name is checked, so it is set even when the exception follows.
			currentBloc.originalEnd = fullGroup;
			
			if (name != null && !name.isEmpty()) {

				if (name.equals(currentBloc.name)) {
					depile();

				} else if (name.equals(currentBloc.originalStart)) {
					depile();

				} else {
					throw new XSLParseException(String.format(Messages.XslParser_1,
							start, currentBloc.originalStart, currentBloc.printEnd()), start);
				}
			} else {
				depile();
			}
		} else {
			throw new XSLParseException(String.format(Messages.XslParser_2,
					fullGroup));
		}
	}
	
	class StringBloc  implements BlocI {
		String text;
		boolean parentIsMain = false;
		MainBloc parent;
		
		public StringBloc(String text, boolean parentMain, MainBloc parent) {
			super();
			this.text = text;
			this.parentIsMain = parentMain;
			this.parent = parent;
			
		}

		@Override
		public String print() {
			String result = text;
			
			
			if (result != null) {
				// Inside an x or xsl block, the text stays XML. "&amp;" is swapped out first, and
				// the xsl: and saxon: tags are renamed so they are not taken as live instructions.
				if  (parent.hasXslOrXpath()) {
				    result = result.replaceAll("&amp;", "§§¤§§");
					result = result.replaceAll("<(/)?xsl:", "<$1xslo:");
					result = result.replaceAll("<(/)?saxon:", "<$1saxono:");
				} else  {
					// Outside x or xsl blocks the text is wrapped in an indyParse:text element;
					// "<" is swapped for a marker before wrapping so the wrapper's own tags
					// survive, and every "&" is swapped after.
					result = result.replaceAll("<", "¤¤£¤¤");
					result = "<indyParse:text>"+result+"</indyParse:text>";
					result = result.replaceAll("&", "§§¤§§");
				}
			}
			
			return result;
		}

		@Override
		public String printXml() {
			return print();
		}
	}
	
	

	
	public interface BlocI {
		public String print();
		public String printXml();
	}
	
	class MainBloc implements BlocI {
	    /**
	     * True when this block or any enclosing block is named x or xsl; the walk ends at the
	     * root, which is not a Bloc and yields false.
	     */
	    public boolean hasXslOrXpath() {
			if (!(this instanceof Bloc)) {
				return false;
			} else if (((Bloc)this).name != null && (((Bloc)this).name.equals("x") || ((Bloc)this).name.equals("xsl"))) {
				return true;
			} else if (((Bloc) this).parent != null) {
				return ((Bloc) this).parent.hasXslOrXpath();
			} else {
		    return false;
			}
			
		}
		
	List<BlocI> children = new ArrayList<BlocI>();

		public String print() {
			String result = "";
			for (BlocI bloc : children) {
				result += bloc.print();
			}
			return result;
		}

		public String printXml() {
			String result = "";
			for (BlocI bloc : children) {
				result += bloc.printXml();
			}
			return result;
		}
	}
	
	class Bloc extends MainBloc {

		private String originalStart;

		private String originalEnd;

		private String attributes;

		private String language;

		MainBloc parent;
		String code;
		String name;

		public Bloc(String name, String attributes, String language,
				String originalStart, MainBloc parent) {
			super();
			this.name = name;
			this.attributes = (attributes != null ? attributes : "");
			this.language = language;
			this.originalStart = originalStart;
			this.parent = parent;
		}

		public Bloc() {
			super();
		}

		public String printOriginalStart() {
			return originalStart;
		}

		public String printOriginalEndt() {
			return originalEnd;
		}

		public String printEnd() {
			return "}" + name + "%";

		}

		public String print() {
			String start = "%"
					+ name
					+ (language != null ? " language=\"" + language + "\""
							: "") + attributes + "{";

			for (BlocI bloc : children) {
				start += bloc.print();
			}
			start += printEnd();

			return start;
		}

		public String printXml() {
			String start = "<indyParse:"
					+ name
					+ (language != null ? " language=\"" + language + "\""
							: "") + attributes + ">";

			for (BlocI bloc : children) {
				start += bloc.printXml();
			}
			start += "</indyParse:" + name + ">";

			return start;
		}

	}
}
