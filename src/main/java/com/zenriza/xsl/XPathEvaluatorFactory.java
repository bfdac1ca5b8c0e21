/*
 * Builds a fresh Saxon Configuration whose java extension binder binds tech: and ref: calls to
 * Xpath.call, the same routing that TransformerFactoryImpl.newTemplates installs. All other calls
 * go to the configuration's original binder. Each call of createConfiguration makes its own
 * configuration, its own binder and its own evaluator, which is created on first use.
 */
package com.zenriza.xsl;

import com.zenriza.xsl.global.XPathEvaluatorI;
import com.zenriza.xsl.global.XPathExpressionImplI;
import com.zenriza.xsl.global.Xpath;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.JavaExtensionFunctionFactory;
import net.sf.saxon.functions.JavaExtensionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public class XPathEvaluatorFactory {
    public Configuration createConfiguration()
    {
        Configuration config = new Configuration();
        // Keyed by parameter count. When overloads of call have the same count, the one that
        // getMethods returns last is kept.
        Map<Integer,Method> paramCount = new HashMap<Integer,Method>();
        Class xpathClass = Xpath.class;

        try {
            for (Method m : xpathClass.getMethods())
            {
                if (m.getName().equals("call"))
                {
                    paramCount.put(m.getParameterTypes().length,m);
                }
            }
        } catch (SecurityException e) {

            e.printStackTrace();
        }

        // Read before the replacement below, so other prefixes are delegated to the
        // configuration's original binder rather than to the custom one.
        final JavaExtensionLibrary javaLibrary = (JavaExtensionLibrary)config.getExtensionBinder("java");
        JavaExtensionLibrary customLibrary = new JavaExtensionLibrary(config) {

            XPathEvaluatorI customXPathEvaluator = null;

            private XPathEvaluatorI getXPathEvaluator() {
                if (customXPathEvaluator == null) {
                    // Built on the first tech or ref binding from the config captured from the
                    // enclosing method, then reused.
                    customXPathEvaluator = new XPathEvaluatorI(config);
                    customXPathEvaluator.initNamespaces();
                }
                return customXPathEvaluator;
            }

            @Override
            public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env) throws XPathException {

                String prefix = functionName.getPrefix();
                // Example: tech:fmt(x) is bound as Xpath.call with ".", 'fmt' and x, and the
                // four-parameter call method is chosen.
                if(prefix != null && (prefix.equals("tech") || prefix.equals("ref"))){ //$NON-NLS-1$ //$NON-NLS-2$
                    String local = functionName.getLocalName();
                    String text = ""; //$NON-NLS-1$
                    XPathEvaluatorI evaluator = getXPathEvaluator();
                    try {
                        String code = local;
                        if (prefix.equals("ref")) { //$NON-NLS-1$
                            code = code + "_REF"; //$NON-NLS-1$
                        }
                        XPathExpressionImplI exp;
                        exp = evaluator.compile2(".", true); //$NON-NLS-1$
                        Expression e0 = exp.getInternalExpression();
                        exp = evaluator.compile2("'"+code+"'", true); //$NON-NLS-1$ //$NON-NLS-2$
                        Expression e1 = exp.getInternalExpression();
                        // Does not use text and exp...
                        if (staticArgs.length > 0) {
                            exp = evaluator.compile2("'"+code+"'", true); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Context item and function code come before the caller's arguments
                        Expression[] staticArgs2 = new Expression [staticArgs.length + 2];
                        for (int cpt = 0 ; cpt < staticArgs2.length; cpt++) {
                            if (cpt == 0) {
                                staticArgs2[cpt] = e0;
                            }
                            else if (cpt == 1) {
                                staticArgs2[cpt] = e1;
                            }
                            else {
                                staticArgs2[cpt] = staticArgs[cpt-2];
                            }
                        }

                        // The arity looked up is staticArgs.length + 3, so a call with no
                        // arguments uses the three-parameter call method.
                        Method m = paramCount.get(staticArgs.length + 3);
                        JavaExtensionFunctionFactory factory = (JavaExtensionFunctionFactory)config.getExtensionFunctionFactory("java");

                        return factory.makeExtensionFunctionCall(functionName, xpathClass, m, staticArgs2);

                    } catch (XPathExpressionException ex) {
                        ex.printStackTrace();
                    }
                    // Reached only when compiling "." or the code literal throws
                    // XPathExpressionException; the inherited bind then handles the call.
                    return super.bind(functionName, staticArgs, env);
                }

                // Any other prefix, including none, is bound by Saxon's original java binder.
                return javaLibrary.bind(functionName, staticArgs, env);
            }
        };


        // From here on, binding through the "java" binder of config reaches customLibrary first.
        config.setExtensionBinder("java", customLibrary);

        return config;
    }
}
