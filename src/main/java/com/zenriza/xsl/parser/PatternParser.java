/*
 * Splits an expression string into alternating plain-text and delimited segments, using braces
 * when kind is 1 and square brackets otherwise. parse walks the string once, appending each
 * character to the current Segment, and starts a Block on an opening delimiter or an Other on a
 * closing one. Block.toString puts the delimiters back, so joining the segments' strings rebuilds
 * the input when every block is closed.
 */
package com.zenriza.xsl.parser;

import java.util.ArrayList;
import java.util.List;

public class PatternParser {
	/**
	 * s and e are the delimiters dropped while parsing and restored by toString.
	 */
	public static class Block extends Segment{
		private char s;
		private char e;

		public Block(char s, char e) {
			this.s = s;
			this.e = e;
		}
		@Override
		public String toString()
		{
			return s+super.toString()+e;
		}
	}

	public static class Other extends Segment{
		boolean isBloc;
	}
	enum STATUS{
		BLOCK,STRING_IN_BLOCK,OTHER
	}

	public static void main(String[] args) {
		List<Object> list = parse2("d{ddds",1);
		System.out.println(list.size());
		for (Object str : list) {
			System.out.println(str);
		}
	}

	public static List<Object> parse2(String expression, int kind) {
		List<Object> list = new ArrayList<Object>();

		char s = kind==1 ? '{':'[';
		char e = kind==1 ? '}':']';

		String current = "";
		int mode = 0;
		int precMode =-1;
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);
			switch(mode){
			case 0:
				if (c == s ) {
					mode = 2;
					break;
				}
			case 2:
				if (c == s ) {
					mode=0;
				} else {
					mode = 3;
				}
				break;
			case 4:
				if (c == e ) {
					mode = 3;
					break;
				} else {
					mode = 5;
				}
				break;
			default:
				break;
			}

			if (mode==2 && c==s) {
				mode = 0;
			} else if (mode==4 && c == e) {
				mode =3;
			} else if (mode==6 && c=='\'') {
				mode = 1;
			}
			if (mode==0 && c==s) {
				mode=2;
			} else if (mode==3 && c==e) {
				mode = 4;
			} else if (mode==2) {
				mode = 3;
			} else if (mode == 4 ) {
				mode = 5;
			}

			if (c == s ) {
				if (mode==2) {
					mode = 0;
				} else if (mode == 0 ) {
					mode = 2;
				}
			} else if (c=='\'' ) {
				if (mode==3 || mode ==2 ) {
					mode  = 1;
				} else if (mode == 1 ) {
					mode = 3;
				} else if (mode == 4) {
					mode = 0;
				} else if (mode==0) {
					mode = 0;	
				}
			} else if (c==e) {
				if (mode ==4 ) {
					mode = 3;
				} else if (mode==3) {
					mode = 4;
				}
			} else if (mode==0) {
				mode = 0;
			} else if (mode ==1 ) {
				mode = 1;
			} else if (mode == 2 || mode==3) {
				mode = 3;
			}else if (mode==4) {
				mode = 5;
			}

			

			if(precMode ==3) {
				Other other = new Other();
				list.add(other);
				other.str = current.substring(0,current.length()-1);
				current = s+"";
			} else if (precMode ==5) {
				Block block = new Block(s,e);
				list.add(block);
				block.str = current.substring(1);
				current = "";
			}
			if (precMode != 5) {
				current+=c;
			}
		}
		
		if (precMode==0 && current.length() > 0) {
			Other other = new Other();
			list.add(other);
			other.str = current;
		}
		return list;
	}

	/**
	 * With kind 1, "a{b}c" gives Other "a", Block "b", Other "c", and "{'}'}" gives Other "",
	 * Block "'}'", Other "" because the first apostrophe sets skipMode and keeps the quoted brace
	 * as text. The list always starts with an Other, which is empty when the input opens with a
	 * delimiter.
	 */
	public static List<Object> parse(String expression, int kind) {
		List<Object> list = new ArrayList<Object>();

		char s = kind==1 ? '{':'[';
		char e = kind==1 ? '}':']';

		Segment current = new Other();
		list.add(current);

		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);

			if (c == s ) {
				if (current instanceof Other) {
					current = new Block(s,e);
					list.add(current);
				} else {
					// Blocks do not nest: an opening delimiter inside a block is kept as text.
					current.str+=c;
				}
			} else if (c=='\'' ) {
				// Apostrophes toggle quoting only inside blocks; in plain text they are just
				// copied.
				if (current instanceof Block) {
					current.skipMode = ! current.skipMode;
				}
				current.str+=c;
			} else if (c==e) {
				// A closing delimiter ends a block only outside quotes; in plain text it is kept
				// as a literal character.
				if (current instanceof Block && current.skipMode == false) {
					current = new Other();
					list.add(current);
				} else {
					current.str+=c;
				}
			}  else {
				current.str+=c;
			}
		}
		return list;
	}

	/**
	 * str collects the segment's characters; skipMode is true inside a Block after an odd number
	 * of apostrophes.
	 */
	static abstract class Segment {
		String str = "";
		public String getStr() {
			return this.str;
		}
		boolean skipMode = false;
		@Override
		public String toString()
		{
			return str;
		}
	}
}
