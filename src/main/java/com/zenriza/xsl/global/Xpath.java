/*
 * Evaluates named XPath definitions ("motifs") against nodes of a Saxon transformation. Calls
 * enter through call and callParams, which build one Xpath per item of the context sequence and
 * join the lists each eval returns. The constructor reads the context node's defType and id, may
 * take a stored result from XpathCache, turns the arguments into quoted strings and obtains a
 * shared evaluator. eval then evaluates a literal expression or the context's own text, or finds
 * the definition level, turns each motif code into an expression from xPathExpression elements and
 * fills in parameters. Each evaluation pushes this instance's variable resolver onto the shared
 * evaluator and pops it afterwards.
 */
package com.zenriza.xsl.global;

import com.zenriza.xsl.sqlparser.RemoveAndRestoreVarTags;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SingletonNode;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TextFragmentValue;

public class Xpath {

	   /**
	    * Shared by every instance; evaluators come from here in initEvaluator and are reset only
	    * through clear.
	    */
	   private static final XPathEvaluatorManager EVALUATOR_MGR = new XPathEvaluatorManager();

    /**
     * Empties the shared manager; an instance that already holds an evaluator keeps its reference
     * in the evaluator field.
     */
    public static void clear(){
        Xpath.EVALUATOR_MGR.clear();
    }

    

	/**
	 * Transformation context used to iterate sequences, reach the controller and key XpathCache
	 * entries.
	 */
	XPathContext c;

	NodeInfo context;

	/**
	 * Set only when the first item of the context sequence is a string; eval then evaluates it
	 * directly.
	 */
	String expression;

	/**
	 * Stays null when the constructor returns early with a stored result.
	 */
	String motif;

	/**
	 * One entry per argument, null where the argument is null or its string value is empty.
	 */
	String[] stringParams;

	ValueRepresentation[] params;

	/**
	 * Definition node found by findLevel; it is searched for xPathExpression children.
	 */
	NodeInfo level;

	XPathEvaluatorI evaluator = null;

	/**
	 * Name to expression map taken from the xPathVariable children of the definition last handled
	 * by initVariableMap.
	 */
	public HashMap<String, String> variableMap; 

	/**
	 * Holds p1..pn arguments from searchParams and evaluated defaultValue results, read by the
	 * variable resolver.
	 */
	private HashMap<String, Object>	paramsMap;

	/**
	 * Used only to enrich the error message built in evaluate.
	 */
	private boolean					isGlobalExpression;

	private String					defType;

	/**
	 * Quoted argument suffix appended inside mdj:xpath(...) calls by initExpression.
	 */
	private String					stringParam;

	private String					id;

	/**
	 * When non-null, eval returns it without evaluating anything.
	 */
	private List					result;

	/**
	 * Cache key, e.g. motif "A[b]" and id "n7" give "XPATHA[b]|n7".
	 */
	private String					idCache;

	public Xpath(XPathContext c, ValueRepresentation context, String motif,
		ValueRepresentation[] params) throws XPathExpressionException, TransformerException {
		super();

		this.c = c;
		// For a sequence only the first item counts; a string item becomes the expression and the
		// XPath context item becomes the context node.
		if (context instanceof SequenceIterable) {
			SequenceIterator ite = ((SequenceIterable) context).iterate(c);
			Object obj = ite.next();
			if (obj instanceof StringValue) {
				this.expression = ((StringValue) obj).getStringValue();
				this.context = (NodeInfo) c.getContextItem();
			} else {
				this.context = (NodeInfo) obj;
			}
		} else {
			this.context = (NodeInfo) context;
		}
		this.result = null;
		// The instanceof test also skips a null context, leaving defType and id null.
		if (this.context instanceof NodeInfo) {
			this.defType = Navigator
						.getAttributeValue(this.context, null, "defType");
                this.id = Navigator
				.getAttributeValue(this.context, null, "id");
		}
		// The cache is used only for calls without arguments, with an id, and while no caught
		// variable is pending; a read also needs defType.
		if (params == null && this.id != null
					&& XpathCache.catchVariableIsEmpty()) {
			this.idCache = "XPATH" + motif + "|" + this.id;
			if (this.defType != null) {
				this.result = XpathCache
							.getValue(c, this.idCache);
				if (this.result != null) {
					// Returning here leaves motif, paramsMap and the evaluator unset, so eval can
					// only take its first branch.
					return;
				}
			}
		}

		this.motif = motif;

		this.paramsMap = new HashMap<String, Object>();

		if (params != null) {
			this.params = params;
			this.stringParams = new String[this.params.length];

			this.stringParam = "";
			for (int i = 0; i < this.params.length; i++) {
				ValueRepresentation p = this.params[i];

				if (p != null) {
					this.stringParams[i] = p.getStringValue() != null
								&& !p.getStringValue().isEmpty() ? p
								.getStringValue() : null;

					// stringParam starts as "", so each argument is appended with a leading comma.
					// For arguments "a", "" and "it's" this gives ",'a','','it''s'", which later
					// follows the code inside mdj:xpath(...). With no arguments stringParam stays
					// null and the two-argument form is built.
					String literal = this.stringParams[i] == null ? ""
								: this.stringParams[i].replace("'", "''");
					this.stringParam += this.stringParam == null ? "'"
								+ literal + "'" : ",'"
								+ literal + "'";
				}

			}
		}

		// Needs this.context; with a null context the evaluator stays null.
		initEvaluator();

	}

	/**
	 * Sets level from Functions.getLevel by defType, falling back to getLevelByRef when that finds
	 * nothing; level is set only when exactly one node comes back, else it stays null.
	 */
	protected void findLevel() throws XPathExpressionException,
			TransformerException, URISyntaxException, XSLException {
		if (this.context == null) {
			this.level = null;
			return;
		}
		if (this.level == null) {
				List levels = Functions
						.getLevel(this.c, this.context, this.defType);
            if (levels.size() == 0) {
                levels = Functions
                    .getLevelByRef(this.c, this.context, null);
            }

            if (levels != null && levels.size() == 1
						&& levels.get(0) instanceof NodeInfo) {
                this.level = (NodeInfo) levels.get(0);
			}
		} else {
			if (this.level instanceof NodeInfo) {
				this.level = (NodeInfo) this.level;
			}
		}
	}

	/**
	 * Returns a node list when the motif has no bracketed codes, or a one-string list with each
	 * [code] replaced by that code's evaluated string.
	 */
	protected List evaluateLevelAndExpression() throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		this.findLevel();

		// Codes are taken without brackets, since each is later matched as "[" + code + "]"; for
		// "//[mou]/x" the code is "mou".
		String[] motifs = Functions
				.motifList(this.motif, "\\[[^]]*\\]");
		String strResult = this.motif;

		Object result = null;
		List resultList = new ArrayList();
		String initedMotifExpression = null;

		// no level or no definition for the motif: an attribute context holds the expression itself
		if ((this.level == null
					|| (initedMotifExpression = this.initExpression(this.motif)) == null)
					&& this.context != null
					&& this.context.getNodeKind() == Type.ATTRIBUTE
					&& this.context.getStringValue() != null
					&& !this.context.getStringValue().equals("")) {
			String expression = this.context.getStringValue();
			result = this.evaluate(expression,
						XPathConstants.NODESET);
			if (result != null) {
				return (List) result;
			}
		}

		// Without a level no definition can be found, so an empty list is returned.
		if (this.level == null) {
			return resultList;
		}

		// if no dynamic parameters in the expression ex: [mou] in
		// ...//[mou]/otherPath
		if (motifs.length == 0) {
			String expression = initedMotifExpression == null ? this
						.initExpression(this.motif) : initedMotifExpression;
			result = this.evaluate(expression, XPathConstants.NODESET);
			if (result != null) {
				return (List) result;
			}
			// Reached only when initExpression yields null, since evaluate returns null only for a
			// null expression.
			return null;
		}
		// if there are dynamic parameters ex: [mou] in ...//[mou]/otherPath
		for (String code : motifs) {

			String expression = this.initExpression(code);

			result = this.evaluate(expression, XPathConstants.STRING);

			if (result != null) {
				String tmp = result.toString();
				// The value goes through remove before the replacement, and restore is applied to
				// the whole string afterwards.
				RemoveAndRestoreVarTags rarsc = new RemoveAndRestoreVarTags(tmp);
				tmp = rarsc.remove();
				strResult = Functions.replaceAll(strResult, "\\[" + code
						+ "\\]", tmp);
				strResult = rarsc.restore(strResult);
			} else {
				strResult = Functions.replaceAll(strResult, "\\[" + code
						+ "\\]", "");
			}
		}

		List res = new ArrayList();
		res.add(strResult);
		return res;

	}

	    private String mapper(String oldName) {
	        if (Functions.xpathPatternMapper == null) {
	            try {
	                List result = (List) this.delegateEvaluate(
	                    "md:xpathMapper()//xpath", this.context,
							XPathConstants.NODESET);

	                Functions.xpathPatternMapper = new TreeMap<String, String>();
	                for (Object node : result) {
	                    String name = this
								.delegateEvaluate("@name", node);
	                    String newname = this
								.delegateEvaluate("@map", node);
	                    Functions.xpathPatternMapper
								.put(name, newname);
	                }
	            } catch (XPathExpressionException e) {
	                // nothing to do
	            }
	        }
	        if (Functions.xpathPatternMapper != null) {
	            String newPart = Functions.xpathPatternMapper
	                    .get(oldName);
	            if (newPart != null && !newPart.isEmpty()) {
	                return newPart;
	            }
	        }
	        return oldName;
	    }

	/**
	 * Builds the XPath for one code from its xPathExpression definition, or returns null when the
	 * code holds a quote, no definition is found or its expression attribute is empty. Requires
	 * level to be set.
	 */
	protected String initExpression(String code)
				throws XPathExpressionException, XSLException {
            // Codes are spliced into quoted XPath literals below, so a quote would break the
            // query.
            if (code == null || code.contains("'")) {
			return null;
            }

            String mappedCode = this.mapper(code);
		String part1 = null;
		String part2 = null;
            // Only the first segment names the definition; the rest become nested mdj:xpath calls.
            if (mappedCode.indexOf("/") > -1) {// ex: EDAI/RELES
                part1 = mappedCode.substring(0, mappedCode.indexOf("/"));
                part2 = mappedCode.substring(mappedCode.indexOf("/") + 1);

		}else {
            part1 = mappedCode;
			}
            // camelCase to UPPER_SNAKE_CASE
            String tmp = "";
            String prec = "1";
			for (char c : part1.toCharArray()) {
				String s = "";
				s += c;
				if (prec.matches("[a-z]") && s.matches("[A-Z]")) {
					tmp += "_";
				}

				tmp += c;

				prec = s;

			}
			part1 = tmp;
			part1 = part1.toUpperCase();
            // The converted name is mapped a second time, so the mapper can hold entries for
            // either form.
            part1 = this.mapper(part1);

			
		String expr = null;
		NodeInfo exprNode = null;
            // Keyed by defType, converted code and the level's base URI, so the same code in
            // another definition file gets its own entry.
            String key = this.defType + ":" + part1 + "/" + this.level.getBaseURI();

            if (Functions.xpathExpressionCache != null) {
                exprNode = Functions.xpathExpressionCache.get(key);
			
				// A cached node from an incompatible Saxon configuration is dropped and looked up
				// again.
				if (exprNode != null
						&& !exprNode
								.getConfiguration().isCompatible(
                     this.context.getConfiguration())) {
					exprNode = null;
                    Functions.xpathExpressionCache.remove(key);
			}
		}

		if (exprNode == null) {

                // Looks first under the level itself, then under every child of the level's
                // grandparent.
                exprNode = (NodeInfo) this.delegateEvaluate(
                    "xPathExpression[code/upper-case(text())='" + part1 + "'][1]",
						this.level, XPathConstants.NODE);
                this.isGlobalExpression = false;
			if (exprNode == null) {// if no local exprNode for this level, seek a global xPathExpression
                exprNode = (NodeInfo) this.delegateEvaluate(
                    "../../*/xPathExpression[code/upper-case(text())='" + part1
                        + "'][1]",
							this.level, XPathConstants.NODE);
                isGlobalExpression = true;
			}
                if (exprNode != null && Functions.xpathExpressionCache != null) {
                    Functions.xpathExpressionCache.put(key, exprNode);
			}
		}

		String provider = null;

		// isProvider is read only from element nodes.
		if (exprNode != null) {
			expr = Navigator.getAttributeValue(exprNode, null, "expression");
			if ((exprNode.getNodeKind() == Type.ELEMENT)) {
				provider = Navigator.getAttributeValue(exprNode,
							null, "isProvider");
			}
		}

		if (expr == null || expr.equals("")) {
			return null;
		}
            // Runs before any wrapping so $variables in the definition resolve through this
            // definition's xPathVariable entries.
            this.initVariableMap(exprNode);


		// For a provider, expr "f()", code "EDAI" and arguments "a" give
		// "mdj:xpath(f(),'EDAI','a')".
		if (provider != null && provider.equals("true")) {

				if (this.stringParam != null) {
                    expr = "mdj:xpath(" + expr + ",'" + part1 + "'"
								+ this.stringParam + ")";
				} else {

                    expr = "mdj:xpath(" + expr + ",'" + part1 + "')";
				}

		}

            // Each later segment wraps once more: "EDAI/RELVES/RELNES" without arguments gives
            // mdj:xpath(mdj:xpath(E,'RELVES'),'RELNES'), E being the expression built so far.
            if (part2 != null) {// ex: EDAI/RELVES/RELNES --> we split
                for (String code2 : part2.split("/")) {
							if (this.stringParam != null) {
                        expr = "mdj:xpath(" + expr + ",'" + code2 + "'"
                            + this.stringParam + ")";
							} else {

                        expr = "mdj:xpath(" + expr + ",'" + code2 + "')";
							}
					}
		}


            List<NodeInfo> _params = (List) this.delegateEvaluate(
                "xPathParameter", exprNode, XPathConstants.NODESET);
            if (_params.size() > 0) {
                // Fills paramsMap with p1..pn before the parameters are read.
                this.searchParams();

                for (NodeInfo ni : _params) {
                    String name = Navigator.getAttributeValue(ni,
							null, "name");

                    // An unnamed parameter stands for the first argument.
                    name = name == null ? "p1" : name;
                    String substitution = Navigator.getAttributeValue(ni,
							null, "substitution");
            
                    // The value is taken from the argument, then the defaultValue attribute, then
                    // "".
                    if (substitution != null && substitution.equals("true") && name != null) {
                        Object val = this.paramsMap.get(name);
                        String value = null;
                        if (val != null) {
                            if (val instanceof StringValue) {
                                value = ((StringValue) val).getStringValue();
                            } else if (val instanceof TextFragmentValue) {
                                value = ((TextFragmentValue) val).getStringValue();
                            } else if (val instanceof NodeInfo) {
                                value = ((NodeInfo) val).getStringValue();
                            } else {
                                value = val.toString();
                            }
                        }
            
						if (value == null) {
                            value = Navigator.getAttributeValue(ni, null, "defaultValue");
						}
            
						if (value == null) {
							value = "";
						}
            
                        // The lookahead keeps "$p1" from matching inside "$p10" or "$p1.x".
                        expr = expr.replaceAll("\\$" + name + "(?![-.\\w])", value);
                    } else {
                        // Without an argument, defaultValue is evaluated as XPath on the context
                        // and stored so the resolver can return it for $pN names.
                        String defaultValue = Navigator.getAttributeValue(ni, null, "defaultValue");
                        if (this.paramsMap.get(name) == null && defaultValue != null) {
                            this.paramsMap.put(name, this.delegateEvaluate(defaultValue, this.context,
									XPathConstants.NODESET));

		}
					}
				}
				

            }

		return expr;
	}

	/**
	 * Returns the stored result, else evaluates a literal expression, else the context's text when
	 * there is no motif, else resolves the motif through the level and stores the list for later
	 * calls.
	 */
	public Object eval() throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {

		if (this.result != null) {
			return this.result;
		}
		if (this.expression != null) {
			return this.evaluate(this.expression,
						XPathConstants.NODESET);
		} else if (this.motif == null && this.context != null) {
			String exp = this.context.getStringValue();
			if (exp != null && !exp.equals("")) {
				return this.evaluate(exp,
							XPathConstants.NODESET);
			}
			return null;
		} else {
			List ret = this.evaluateLevelAndExpression();
			// Same conditions as the constructor's cache read, so stored entries are found again
			// under idCache.
			if (this.params == null && this.idCache != null
						&& this.defType != null
						&& XpathCache.catchVariableIsEmpty()) {
				XpathCache.putValue(this.c, this.idCache,
							ret);
			}
			return ret;
		}

	}

	/**
	 * Goes through the evaluator, so the name is resolved by this instance's resolver.
	 */
	private Object evaluateVariable(String variableName) throws XSLException {
				return this.evaluate("$" + variableName,
						XPathConstants.NODESET);

	}

	/**
	 * Maps argument i to "p" + i starting at 1, so the third argument becomes p3. Saxon values of
	 * the listed kinds are stored as they are, others by their string value, and one with neither
	 * is left out.
	 */
	protected void searchParams() {
		if (this.params != null) {
			for (int i = 1; i <= this.params.length; i++) {
				ValueRepresentation v = this.params[i - 1];
							if (v instanceof NodeInfo || v instanceof Closure
									|| v instanceof SingletonNode
									|| v instanceof SequenceExtent
									|| v instanceof StringValue
									|| v instanceof EmptySequence) {
								this.paramsMap.put("p" + i, v);
				} else if (this.stringParams[i - 1] != null) {

								this.paramsMap.put("p" + i,
											this.stringParams[i - 1]);
				}

			}
		}
	}

	/**
	 * Rebuilds variableMap from the definition's xPathVariable children; caught variables are
	 * evaluated at once.
	 */
	private void initVariableMap(NodeInfo xpathExpression) throws XPathExpressionException, XSLException {
                List<NodeInfo> variables = (List) this.delegateEvaluate(
                    "xPathVariable", xpathExpression, XPathConstants.NODESET);
		if (variables != null && variables.size() > 0) {
            this.variableMap = new HashMap<String, String>();
                }

                for (NodeInfo variable : variables) {
			String name = Navigator.getAttributeValue(variable,
						null, "name");
			String expression = Navigator.getAttributeValue(variable,
						null, "expression");
            this.variableMap.put(name, expression);

            // A variable marked for catching is evaluated right away and its value is stored in
            // XpathCache. A failing evaluation is thrown, and nothing is stored.
            if (XpathCache.isCatchedVariable(name)) {
                XpathCache.putCatchVariable(name, this.evaluateVariable(name));
                Object val = XpathCache.getCatchVariable(name);
			}

		}
	}

        /**
         * Returns null for a null expression; otherwise evaluates against the context with Java
         * conversion and wraps any failure in an XSLException whose message names the expression,
         * file, node id, level code and motif.
         */
        protected Object evaluate(String expr, QName mode) throws XSLException {

            if (expr != null) {
		try {
                return this.delegateEvaluate2(expr, this.context, mode,
                    true);
			} catch (XPathExpressionException e1) {
                String message = "ERROR evaluation of : " + expr;
                message += "\nCause: " + e1.getCause();
				try {
					String defType = this.delegateEvaluate(
                        "@code", this.level);
                    String id = this.delegateEvaluate(
                        "@id", this.context);
                    message += "\nFile: " + this.context.getBaseURI();
					message += "\nNode Id: " + id;
					message += "\nNode Code: " + defType;
					message += "\nNode Xpath Code: " + this.motif;
                    message += "\nIs Global Expression: "
                        + this.isGlobalExpression;

				} catch (XPathExpressionException e) {
					// A failure while collecting details still throws the message built up to that
					// point.
					e.printStackTrace();
				}
                throw new XSLException(message, e1);
			}
            }

		return null;
	}

	
	/**
	 * The resolver is pushed before and popped in finally, so the stack stays balanced on failure;
	 * evaluations started from inside the resolver push again and nest.
	 */
	protected String delegateEvaluate(String expr, Object context) throws XPathExpressionException {
	        try {
	        this.prepareEvaluation();
	            return this.evaluator.evaluate(expr, context);
	        } finally {
	        this.unprepareEvaluation();
	        }
	    }

	    protected Object delegateEvaluate(String expr, Object context, QName qName) throws XPathExpressionException {
	        try {
	        this.prepareEvaluation();
	            return this.evaluator.evaluate(expr, context, qName);
	        } finally {
	        this.unprepareEvaluation();
	        }

	    }
	    
        protected Object delegateEvaluate2(String expr, Object context, QName qName, boolean doJavaConversion) throws XPathExpressionException {
            try {
            this.prepareEvaluation();
                return this.evaluator.evaluate2(expr, context, qName, doJavaConversion);
            } finally {
            this.unprepareEvaluation();
            }
        
    }

	/**
	 * Pushed onto the shared evaluator for the length of each evaluation by prepareEvaluation.
	 */
	XPathVariableResolver varResolver = null;
	        /**
	         * Requires the manager's evaluator to carry a DelegatingXPathVariableResolver.
	         */
	        private void prepareEvaluation() {
	            ((XPathEvaluatorManager.DelegatingXPathVariableResolver) this.evaluator.getXPathVariableResolver())
	                    .pushDelegate(this.varResolver);
	        }
	    
	        private void unprepareEvaluation() {
	            ((XPathEvaluatorManager.DelegatingXPathVariableResolver) this.evaluator.getXPathVariableResolver())
	                    .popDelegate();

	        }

	/**
	 * Creates the evaluator and resolver once, only when a context exists. The resolver tries in
	 * turn the variableMap expression, a pN argument, a metadata link path through getRef and a
	 * getMdRef lookup, and returns null when all fail.
	 */
	protected void initEvaluator() throws XPathException {
		if (this.evaluator == null && this.context != null) {

			this.evaluator = Xpath.EVALUATOR_MGR.getXPathEvaluator(this.context,this.c.getController());

			final NodeInfo cont = this.context;
			final String _motif = this.motif;
			final XPathContext _c = this.c;

			this.varResolver = new XPathVariableResolver() {

					private HashMap<String, Object> resolvedVariables = new HashMap <String, Object>(); 

                    @Override
                    public Object resolveVariable(QName variableName) {
                	// Resolved values are memoized per name and declared xPathVariable expression,
                	// so a same-named variable of another definition is evaluated anew. A stored
                	// null reads as a miss, so unresolved names are looked up again on each call.
                	final String key = variableName + "=" + (Xpath.this.variableMap == null ? null
                			: Xpath.this.variableMap.get(variableName.toString()));
                	Object ret = resolvedVariables.get(key);
                	
                	if (ret != null)
                	    return ret;

						try {
							if (Xpath.this.variableMap != null) {
								if (Xpath.this.variableMap
										.containsKey(variableName.toString())) {

									// A failing variable expression falls through to the other
									// lookups instead of ending resolution.
									try {
                                    ret = Xpath.this.evaluate(
                                        Xpath.this.variableMap.get(variableName
                                            .toString()),
											XPathConstants.NODESET);
										return ret;
									} catch (XSLException e) {
										// continue with the other lookups
									}

								}
							}
							// Matches p1 to p99; p0 is not an argument name.
							if (variableName.toString().matches("p[1-9][0-9]?")) {

								int index = new Integer(variableName
										.toString().substring(1));

								ret = Xpath.this.paramsMap.get("p" + index);
								if (ret != null) {
									return ret;
								}
							}
							
							
                        String mdPath = Variables.getMetaDataLinkPath(variableName.getLocalPart());
							if(mdPath != null && mdPath instanceof String) {
								
								try {
                                ret = Functions.getRef(
                                    Xpath.this.c, cont,
                                    mdPath);
								return ret;
								} catch (XPathExpressionException | TransformerException | URISyntaxException e) {
									// continue
								}
									
								
							}

							List list = null;
							try {
                            list = Functions.getMdRef(_c, cont,
										variableName.getLocalPart());
								// With a motif, a single referenced node is evaluated again with
								// the same motif and arguments; without a motif the reference list
								// is returned as it is.
								if (Xpath.this.motif != null) {
									if (list != null
											&& list.size() == 1
											&& list.get(0) instanceof NodeInfo) {
										ret = Xpath.callParams(_c,
												(NodeInfo) list.get(0),
                                                _motif, Xpath.this.params);
										return ret;
									}
								} else {
									ret = list;
									return ret;
								}
							} catch (XPathExpressionException
                                | TransformerException
                                | URISyntaxException | XSLException e2) {
								// unresolved variable
							}

							return null;
						} finally {
							resolvedVariables.put(key, ret);
                    }
					}// end resolveVariable
				};// end new XPathVariableResolver()

		}
	}

	/**
	 * Evaluates each item of a non-empty sequence on its own and joins the non-null lists; any
	 * other context is handled by a single instance.
	 */
	private static List callParams(XPathContext c,
                ValueRepresentation context, String motif,
                ValueRepresentation... params) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
			if (context instanceof SequenceIterable
					&& !(context instanceof EmptySequence)) {
				SequenceIterator it = ((SequenceIterable) context).iterate(c);

				Object obj = it.next();

				List retour = new ArrayList();

				while (obj != null) {
                        Xpath cp = new Xpath(c,
                            (ValueRepresentation) obj, motif, params);
				List tmp = (List) cp
							.eval();

				if (tmp != null) {
					retour.addAll(tmp);
				}
				obj = it.next();
				}
				return retour;
			}

                Xpath cp = new Xpath(c,
					context, motif, params);
			List list = (List) cp
						.eval();
			return list;

	}

	/**
	 * The null array marks a call without arguments, which lets results be stored in XpathCache.
	 */
	public static List call(XPathContext c, ValueRepresentation context,
                String code) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return Xpath.callParams(c, context, code, (ValueRepresentation[]) null);
	}

	/**
	 * Each overload passes its arguments in order, so the first becomes p1 for the expression.
	 */
	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1)
			throws XPathExpressionException, TransformerException,
			XSLException, URISyntaxException {
		return Xpath.callParams(c, context, code, param1);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
		return Xpath.callParams(c, context, code, param1, param2);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3)
			throws XPathExpressionException, TransformerException,
            XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3, param4);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4, ValueRepresentation param5)
			throws XPathExpressionException, TransformerException,
            XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3,
            param4, param5);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4, ValueRepresentation param5,
                ValueRepresentation param6) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3,
            param4, param5, param6);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4, ValueRepresentation param5,
                ValueRepresentation param6, ValueRepresentation param7)
			throws XPathExpressionException, TransformerException,
            XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3,
            param4, param5, param6, param7);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4, ValueRepresentation param5,
                ValueRepresentation param6, ValueRepresentation param7,
                ValueRepresentation param8) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3,
            param4, param5, param6, param7, param8);
	}

	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4, ValueRepresentation param5,
                ValueRepresentation param6, ValueRepresentation param7,
                ValueRepresentation param8, ValueRepresentation param9)
			throws XPathExpressionException, TransformerException,
            XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3,
            param4, param5, param6, param7, param8, param9);
	}

	/**
	 * The widest overload, taking ten arguments, p1 to p10.
	 */
	public static List call(XPathContext c, ValueRepresentation context,
                String code, ValueRepresentation param1,
                ValueRepresentation param2, ValueRepresentation param3,
                ValueRepresentation param4, ValueRepresentation param5,
                ValueRepresentation param6, ValueRepresentation param7,
                ValueRepresentation param8, ValueRepresentation param9,
                ValueRepresentation param10) throws XPathExpressionException,
			TransformerException, XSLException, URISyntaxException {
        return Xpath.callParams(c, context, code, param1, param2, param3,
            param4, param5, param6, param7, param8, param9, param10);
	}
}
