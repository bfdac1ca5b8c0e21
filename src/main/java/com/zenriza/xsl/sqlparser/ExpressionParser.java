/*
 * Parses expression text into a tree and rewrites it as one expression in which source text
 * becomes single-quoted literals and each `prefix::name(...)` call becomes a call joined in with
 * concat. The Lexer hands out Tokens one at a time. createExpressionTree passes each token to the
 * node on top of the shared stack, and addChildren(Token) pushes and pops nodes so the stack holds
 * the path from the Root to the node receiving input. UDFVisitor then walks the finished tree and
 * tracks whether a literal is open. The stack and hasReadUDF are instance fields reset by
 * createExpressionTree, and the visitor also pushes onto that stack, so one instance handles one
 * parse at a time.
 */
package com.zenriza.xsl.sqlparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ExpressionParser {

	public enum Event {
		FUNCTION_OPEN, CLOSE, STRING, DATA, SEPARATOR, WHITESPACE, OPEN_PARENTHESIS, OPEN_GEN_BLOCK,  CLOSE_GEN_BLOCK;
	}

	/**
	 * Result of isBufferFunction for the text buffered before '(': UDF for text ending in
	 * ident::ident, REGULAR for another name, NONE otherwise.
	 */
	enum FUNCTION_TYPE {
		NONE, REGULAR, UDF;
	}

	/**
	 * Root and Parameter nodes are built with an explicit type; the other types are mapped from a
	 * token's Event.
	 */
	public enum Type {
		String, Data, Block, Function, Udf, Parameter, Group, Root, Unknown;
	}

	public class Token{
		String val;
		Event event;
		int tokenStartPosition = -1;
		public boolean isUDF = false;
		Token(String val,Event event, int tokenStartPosition){
			this.val = val;
			this.event = event;
			this.tokenStartPosition = tokenStartPosition;
		}
		
		public String getValue() {
			return val;
		}
	}

	/**
	 * Node of the parsed tree; children keep source order, and parent is set only when a node is
	 * actually attached.
	 */
	public class ExpressionTree {
		List<ExpressionTree> children = new ArrayList<>();
		ExpressionTree parent;
		Token token;
		Type type;

		ExpressionTree(Token token, Type type) {
			this.token = token;
			this.type = type;
		}

		/**
		 * Any event without its own case, SEPARATOR included, maps to Unknown; OPEN_GEN_BLOCK and
		 * CLOSE never become nodes through addChildren(Token).
		 */
		public ExpressionTree(Token token) {
			this.token = token;
			switch (token.event) {
				case FUNCTION_OPEN:
					if(token.isUDF)
						type = Type.Udf;
					else
						type = Type.Function;
					break;
				case STRING:
					type = Type.String;
					break;
				case DATA:
					type = Type.Data;
					break;
				case SEPARATOR:
					type = Type.Parameter;
				default:
					type = Type.Unknown;
					break;
				case OPEN_PARENTHESIS:
					type = Type.Group;
					break;
				case CLOSE_GEN_BLOCK:
					type = Type.Block;
					break;
			}
		}

		/**
		 * A Data node next to a Data sibling is merged into that sibling's token and never
		 * attached, so "a" then " b" become one node "a b".
		 */
		private void addChildren(ExpressionTree c) {
			if (c.type == Type.Data) {
				if (!children.isEmpty()
						&& children.get(children.size() - 1).type == Type.Data) {
					Token token = children.get(children.size() - 1).token;
					token.val = token.val + c.token.val;
					return;
				}

			}
			c.parent = this;
			children.add(c);
		}

		/**
		 * Block and Data nodes are leaves, so they are never pushed on the stack.
		 */
		boolean supportChildren() {
			if (this.type == Type.Block || this.type == Type.Data) {
				return false;
			}
			return true;
		}
		
		/**
		 * Called on the node at the top of the parser stack (see createNode), so the stack decides
		 * where the token lands.
		 */
		public void addChildren(Token token) {

			// The opening marker carries nothing; the block body arrives with CLOSE_GEN_BLOCK and
			// becomes a Block leaf.
			if (token.event == Event.OPEN_GEN_BLOCK) {
				return;
			} else if (token.event == Event.STRING) {
				// A quote while a String node is on top closes it; otherwise the quote opens a
				// String node.
				if (!stack.isEmpty() && stack.peek().type == Type.String) {
					stack.pop();
				} else if (!stack.isEmpty()) {
					// Text directly inside a call goes into a Parameter, so the first argument is
					// wrapped like those after a separator; the recursive call, with paramChild
					// now on top, adds the String under it.
					if (stack.peek().type == Type.Function || stack.peek().type == Type.Udf) {
						ExpressionTree paramChild= new ExpressionTree(null,
								Type.Parameter);
						stack.peek().addChildren(paramChild);
						stack.push(paramChild);
						paramChild.addChildren(token);
					} else {
						ExpressionTree c = new ExpressionTree(token);
						stack.peek().addChildren(c);
						if(c.supportChildren())
							stack.push(c);
					}
				}
			} else if (token.event == Event.CLOSE) {
				if (!stack.isEmpty()) {
					// Pops back to the nearest function, UDF or group and then closes it too. The root
					// stays: an unmatched ')' is dropped.
					while (!stack.peek().isClosable() && stack.peek().type != Type.Root) {
						stack.pop();
						if(stack.isEmpty())
							break;
					}
					if (stack.peek().isClosable()) {
						stack.pop();
					}
				} else {
					return;
				}
			} else if (token.event == Event.SEPARATOR) {
				if (!stack.isEmpty()) {
					// A separator returns to the enclosing function, UDF or group, else to the root,
					// and opens a new Parameter under it.
					while (!(stack.peek().type == Type.Function || stack.peek().type == Type.Udf || stack
							.peek().type == Type.Group || stack.peek().type == Type.Root)) {
						stack.pop();
						if(stack.isEmpty())
							break;
					}
					ExpressionTree c = new ExpressionTree(null,
							Type.Parameter);
					if (!stack.isEmpty())
						stack.peek().addChildren(c);
					stack.push(c);
				} else {
					return;
				}
			} else {
				// Same wrapping for the first other token in a call; `type` equals the stack top's
				// type because this node is the top, so "ns::f(a" gives Udf > Parameter > Data
				// "a".
				if (type == Type.Function || type == Type.Udf) {
					ExpressionTree paramChild = new ExpressionTree(null,
							Type.Parameter);
					if (!stack.isEmpty())
						stack.peek().addChildren(paramChild);
					stack.push(paramChild);
					paramChild.addChildren(token);
				} else {
					// Containers are pushed so later tokens go inside them, e.g. '(' pushes a
					// Group that the matching ')' pops.
					ExpressionTree c = new ExpressionTree(token);
					if (!stack.isEmpty())
						stack.peek().addChildren(c);
					if(c.supportChildren())
						stack.push(c);
				}

			}
		}

		/**
		 * Only nodes opened by '(' are ended by ')'.
		 */
		private boolean isClosable() {
			if (this.type == Type.Function || this.type == Type.Udf || this.type == Type.Group)
				return true;
			
			return false;
		}
		
		
		/**
		 * Writes Graphviz DOT edge and node lines for this subtree, without an enclosing graph;
		 * node ids use the default Object.toString so each node stays distinct, and the label
		 * shows the type and token text.
		 */
		public String toGraph() {
			StringBuffer b = new StringBuffer();
			for (ExpressionTree t : this.children) {
				b.append("\"" + type + "(" + toString() + ")" + "\"->\""
						+ t.type + "(" + t.toString() + ")" + "\"\n");
			}
			for (ExpressionTree t : this.children) {
				b.append(t.toGraph());
			}
			String label = type.name(); 
			if(this.token != null)
				label = label + "-" + this.token.val;
			
			b.append("\"" + type + "(" + toString() + ")" + "\"[label=\""
					+ label + "\"]\n");
			return b.toString();
		}
		
		public Type getType() {
			return type;
		}
		
		public Token getToken() {
			return token;
		}
		
		public List<ExpressionTree> getChildren(){
			return children;
		}
	}

	/**
	 * read() scans until at least one token is queued, since one character can yield several, e.g.
	 * pending DATA and then CLOSE.
	 */
	private class Lexer {
		private LinkedList<Token> readTokens = new LinkedList<Token>();
		/**
		 * Used to spot a doubled quote and a backslash before a comma.
		 */
		private char previousChar;
		private String data;
		private int curIndex;
		/**
		 * Toggled by each lone quote; while set, '(' ')' and ',' stay text, but whitespace still
		 * splits DATA.
		 */
		private boolean inString = false;
		StringBuffer buf = new StringBuffer();

		public Lexer(String data) {
			this.data = data;
		}

		/**
		 * Flushes pending text as a DATA token; an empty buffer emits nothing.
		 */
		protected void handleBuffer() {
				if (buf.length() > 0) {
					readTokens.add(new Token(buf.toString(), Event.DATA, curIndex - 1));
					buf = new StringBuffer();
				}
			
		}

		public Token read() {
			if (!readTokens.isEmpty()) {
				return readTokens.poll();
			}

			while (curIndex < data.length() && readTokens.isEmpty()) {
				char currentChar = data.charAt(curIndex++);
				switch (currentChar) {
					case '%':
						// "%x{" opens a verbatim block only when at least one character follows
						// the "x{"; otherwise '%' is ordinary text.
						if(curIndex + 2 < data.length()) {
							String startBlock = data.substring(curIndex,curIndex+2);
							if(startBlock.endsWith("x{")) {
								handleBuffer();
								// Pending text is flushed first so it stays before the block.
								readTokens.add(new Token(buf.toString(), Event.OPEN_GEN_BLOCK, curIndex));
								curIndex = curIndex + 2;
								
								// the block body is taken verbatim up to the closing "}x%"
								while(curIndex<data.length()) {
									currentChar = data.charAt(curIndex++);
									if(currentChar == '}') {
										// A '}' not followed by "x%" stays in the body; if input
										// ends first, the body stays in buf and the final
										// handleBuffer emits it as DATA.
										if(curIndex+2<=data.length()) {
											String end = data.substring(curIndex,curIndex+2);
											if("x%".equals(end)) {
												readTokens.add(new Token(buf.toString(), Event.CLOSE_GEN_BLOCK, curIndex));
												buf = new StringBuffer();
												curIndex = curIndex + 2;
												break;
											} else {
												buf.append(currentChar);
											}
										}else {
											buf.append(currentChar);
										}
									}else {
										buf.append(currentChar);
									}
								}
							}else {
								buf.append(currentChar);
							}
						  } else {
							  buf.append(currentChar);
						  }
						break;
					case '\'':
						// A quote beside another quote is an escaped quote and both characters
						// stay in the text, so "it''s" lexes as DATA "it''s"; only a lone quote
						// flushes text and emits STRING.
						if(previousChar == '\'') {
							buf.append(currentChar);
						}else if(curIndex < data.length() 
							&& data.charAt(curIndex) == '\''){
						buf.append(currentChar);
						}else {
							handleBuffer();
							readTokens.add(new Token(buf.toString(),Event.STRING,curIndex));
							inString = !inString;
						}
						break;
					case '(':
						if(inString) {
							buf.append(currentChar);
						} else {
							FUNCTION_TYPE functionType = FUNCTION_TYPE.NONE;  
							// The name must still be in the buffer, and whitespace flushes it, so
							// "f (" is lexed as a plain group.
							if ((functionType = isBufferFunction()) != FUNCTION_TYPE.NONE) {
								StringBuffer spaces = new StringBuffer();
		
								String s = buf.toString();
		
								// walk back from the "::" to find where the prefix identifier starts
								int startIndex = s.lastIndexOf("::") - 1, lastFirstJIdentifier = -1;
								for (int i = startIndex; i >= 0; i--) {
									char c = s.charAt(i);
									if(c == '$')
										break;
									if (c == '¤')
										break;
									if (Character.isJavaIdentifierPart(c)
											|| Character.isJavaIdentifierStart(c)) {
										lastFirstJIdentifier = i;
									} else {
										break;
									}
								}
								// Example: buffer " a::b" gives DATA " " and FUNCTION_OPEN "a::b".
								// A name without "::" gets startIndex -2, so the loop never runs
								// and the name is emitted as DATA followed by OPEN_PARENTHESIS.
								if (lastFirstJIdentifier >= 0) {
									spaces.append(s.substring(0, lastFirstJIdentifier));
									s = s.substring(lastFirstJIdentifier);
									if (spaces.length() > 0) {
										readTokens.add(new Token(spaces.toString(),
												Event.DATA, curIndex - s.length()));
										readTokens.add(new Token(s, Event.FUNCTION_OPEN,
												curIndex));
									} else {
										readTokens.add(new Token(buf.toString(),
												Event.FUNCTION_OPEN, curIndex));
									}
									// Only the function token, the last one queued, carries the
									// UDF flag.
									readTokens.getLast().isUDF = functionType == FUNCTION_TYPE.UDF;
									
									if(functionType == FUNCTION_TYPE.UDF) {
										// Sets the parser's field, which later makes UDFVisitor
										// wrap its output in concat.
										hasReadUDF = true;
									}
									buf = new StringBuffer();
		
								} else {
									handleBuffer();
									readTokens.add(new Token(buf.toString(),
											Event.OPEN_PARENTHESIS, curIndex));
								}
							} else {
								handleBuffer();
								readTokens.add(new Token(buf.toString(),
										Event.OPEN_PARENTHESIS, curIndex));
							}
						}
						break;
					case ')':
						if(inString) {
							buf.append(currentChar);
						}else {
							handleBuffer();
							readTokens.add(new Token(buf.toString(), Event.CLOSE, curIndex));
						}
						break;
					case ',':
						if(inString) {
							buf.append(currentChar);
						}else if(previousChar == '\\') {
							buf.append(currentChar);
						} else {
							handleBuffer();
							readTokens.add(new Token(null, Event.SEPARATOR, curIndex));
						}
						break;
					default:
						// Whitespace starts a new DATA token, so "a b" lexes as "a" and " b"; the
						// tree re-merges adjacent Data nodes.
						if (Character.isWhitespace(currentChar)) {
							handleBuffer();
						}
						buf.append(currentChar);
						break;
				}
				previousChar = currentChar;
			}
			// At end of input pending text is flushed; null means no tokens remain.
			handleBuffer();
			return readTokens.isEmpty() ? null : readTokens.poll();
		}

		private FUNCTION_TYPE isBufferFunction() {
			// Checked in order: "ns::f" gives UDF, "count" gives REGULAR, "1" gives NONE.
			String startFunc = ".*[_A-Za-z][_A-Za-z0-9]*::[_A-Za-z][_A-Za-z0-9]*", startNormalFunc = "[_:A-Za-z][-._:A-Za-z0-9]*";
			String s = buf.toString().trim();
			if (!s.isEmpty()) {
				if (s.matches(startFunc))
					return FUNCTION_TYPE.UDF;
				else if (s.matches(startNormalFunc))
					return FUNCTION_TYPE.REGULAR;
			}
			return FUNCTION_TYPE.NONE;
		}

	}

	Stack<ExpressionTree> stack = new Stack<>();
	boolean hasReadUDF = false;
	
	/**
	 * Root goes first and stays at the bottom because CLOSE and SEPARATOR stop popping at it;
	 * nodes still open at the end are left as they are.
	 */
	public ExpressionTree createExpressionTree(String code) {
		hasReadUDF = false;
		Lexer lexer = new Lexer(code);
		Token token = null;
		ExpressionTree root = new ExpressionTree(token, Type.Root);
		stack = new Stack<>();
		
		stack.push(root);
		while ((token = lexer.read()) != null) {
			createNode(token);
		}
		return root;
	}

	private void createNode(Token token) {
		ExpressionTree current = stack.peek();
		current.addChildren(token);
	}
	
	/**
	 * Serializes a tree: text runs go into single-quoted literals and Udf nodes become calls;
	 * stringOpened records whether a literal is open in out, so each switch between text and a
	 * call closes or opens it.
	 */
	class UDFVisitor {
		boolean stringOpened = false;
		StringBuffer out = new StringBuffer();
		boolean hasUDF;
		Map<String,String> prefixReplacement;
		
		UDFVisitor(boolean hasUDF,Map<String,String> prefixReplacement) {
			this.hasUDF = hasUDF;
			this.prefixReplacement = prefixReplacement;
		}

		/**
		 * Example: the tree of "x ns::f(a, 'b')" yields concat('x
		 * ',ns:f(./ref:container(),concat('a', ''),concat(' ''b''', ''))).
		 */
		String accept(ExpressionTree tree) {
			if(hasUDF)
				out.append("concat(");
			for (ExpressionTree c : tree.children) {
				visit(c);
				if(hasUDF && tree.children.indexOf(c) < tree.children.size()-1) {
					if(stringOpened) {
						stringOpened = false;
						out.append("'");
					}
					out.append(",");
				}
			}
			if(stringOpened) {
				stringOpened = false;
				out.append("'");
			}

			// concat needs at least two arguments, so a single child is padded with an empty
			// literal.
			if(hasUDF && tree.children.size() == 1) {
				out.append(", ''");
			}
			if(hasUDF) {
				out.append(")");
			}
			return out.toString();
		}

		void visit(ExpressionTree tree) {

			// Every node except a Block or Udf needs an open literal, while a Udf's Parameter
			// needs it closed because it starts a call argument; a literal opened after output
			// ending in ')' gets a leading comma.
			if(tree.type != Type.Block && tree.type != Type.Udf) {
				if (tree.type == Type.Parameter) {
					if(tree.parent.type == Type.Udf) {
						if(stringOpened) {
							stringOpened = false;
							out.append("'");
						}
					} else {
						if(!stringOpened) {
							stringOpened = true;
							out.append(afterUDFCall() ? ",'" : "'");
						}
					}
				} else {
					if (!stringOpened) {
						stringOpened = true;
						out.append(afterUDFCall() ? ",'" : "'");
					}
				}
			}

			if (tree.type == Type.Block) {
				// Block bodies are copied back with their markers, inside whatever literal is
				// open.
				out.append("%x{" + tree.token.val + "}x%");
			} else if(tree.type == Type.Udf) {
				if(stringOpened) {
					stringOpened = false;
					out.append("',");
				} else if (afterUDFCall()) {
					out.append(",");
				}
				// The call's first argument is ./ref:container(); each Parameter child then adds
				// ",concat(...)".
				out.append(replaceUDFPrefix(tree.token.val) + "(./ref:container()");
				for (ExpressionTree c : tree.children) {
					visit(c);
				}
				out.append(")");
				return;
			} else if (tree.type == Type.Parameter) {
				Integer udfConcatParemeterNumber = null;
				if(tree.parent.type == Type.Udf) {
					stack.push(tree);
					if(stringOpened) {
						stringOpened = false;
						out.append("'");
					}
					
					// Counts the concat arguments this parameter produces: each Udf child is one,
					// and each run of other children is one literal; Blocks are skipped. Example:
					// flags [false, true, false] give 3, and a lone Data child gives 1.
					List<Boolean> flags = new ArrayList<>();
					udfConcatParemeterNumber = 0;
					for(ExpressionTree c : tree.children) {
						if(c.type == Type.Block) {
							continue;
						}

						flags.add(c.type == Type.Udf);
					}
					
					for(int i=0;i<flags.size();i++) {
						if(flags.get(i)) {
							udfConcatParemeterNumber++;
						} 
						else if(i==0) {
							udfConcatParemeterNumber++;
						} 
						else if(flags.get(i-1) != flags.get(i)) {
							udfConcatParemeterNumber++;
						}
					}
					
					out.append(",");
					out.append("concat(");
				}else if(tree.parent.children.indexOf(tree) != 0) {
					out.append(",");
				}
				for (ExpressionTree c : tree.children) {
					visit(c);
				}
				
				if(tree.parent.type == Type.Udf) {
					if(stringOpened) {
						stringOpened = false;
						out.append("'");
					}
					if(udfConcatParemeterNumber == 1) {
						out.append(", ''");
					}
					out.append(")");
					stack.pop();
				}
				
			} else if (tree.type == Type.String) {
				if (!stringOpened) {
					stringOpened = true;
					out.append("'");
				}
				out.append("''");
				for (ExpressionTree c : tree.children) {
					visit(c);
				}
				out.append("''");
			} else if(tree.type == Type.Group) {
				if (!stringOpened) {
					stringOpened = true;
					out.append("'");
				}
				out.append("(");
				for (ExpressionTree c : tree.children) {
					visit(c);
				} 
				
				// If a child Udf closed the literal, it is reopened so ')' stays text.
				if (!stringOpened) {
					stringOpened = true;
					out.append(",'");
				}

				out.append(")");
			} else if(tree.type == Type.Function) {
				// Regular call names are written as text into the literal opened above.
				out.append(tree.token.val + "(");
				for (ExpressionTree c : tree.children) {
					visit(c);
				} 
				if (!stringOpened) {
					stringOpened = true;
					out.append(",'");
				}
				out.append(")");
			} else if (tree.type == Type.Data) {
				if(stringOpened) {
					// Quotes in text are doubled, the escape for a quote inside a single-quoted
					// literal.
					out.append(tree.token.val.replace("'", "''"));
				}else {
					out.append(tree.token.val);
				}
			}
		}
		
		/**
		 * With the literal closed, output ending in ')' is a UDF call just written, which the next
		 * concat argument must follow after a comma.
		 */
		private boolean afterUDFCall() {
			// Once the literal is closed, output ending in ')' is a call just written, and the
			// next concat argument must follow it after a comma.
			return out.toString().endsWith(")");
		}

		/**
		 * The prefix is the text before the first "::"; a mapped replacement is joined directly to
		 * the local name with nothing added, so {ns -> "p:"} turns "ns::f" into "p:f", and with no
		 * mapping "ns::f" becomes "ns:f".
		 */
		private String replaceUDFPrefix(String val) {
			int i = val.indexOf("::");
			String prefix = val.substring(0,i);
			if(this.prefixReplacement != null) {
				String replacement = prefixReplacement.get(prefix);
				if(replacement != null)
				
					return replacement + val.substring(i+2);
			}
			return val.replace("::", ":");
		}
	}
	
	private String formatCode(String code, Map<String,String> prefixReplacement) {
		ExpressionTree expressionTree = createExpressionTree(code);
		// hasReadUDF is read only after createExpressionTree has lexed the whole input.
		return new UDFVisitor(hasReadUDF, prefixReplacement).accept(expressionTree);
	}
	
	/**
	 * Reflects the most recent createExpressionTree call.
	 */
	public boolean containsUDF() {
		return hasReadUDF;
	}
	
	/**
	 * Sends each line of a classpath test resource through FunctionParser.INSTANCE.parse with an
	 * empty map and prints the result; lines starting with '#' are skipped.
	 */
	public static void main(String[] args) {
		InputStream stream = ExpressionParser.class.getClassLoader().getResourceAsStream("sqlParserTestCases/udf_test.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = null;
		try {
			while((line = reader.readLine()) != null) {
				if(line.startsWith("#"))
					continue;
				HashMap<String, String> map = new HashMap<String,String>();
				System.out.println(FunctionParser.INSTANCE.parse(line,map));
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
