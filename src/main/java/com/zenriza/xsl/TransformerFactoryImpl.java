/*
 * A Saxon TransformerFactory that sends output URIs through OneProcCompilation.formatURI and
 * tolerates two JAXP access attributes that the parent may reject. Its newTemplates installs a
 * java extension binder that binds tech: and ref: calls to Xpath.call. Each newTemplates call
 * first resets XpathCache, Variables and Functions and selects IndyMessageEmitter, and only then
 * compiles through the parent. newTemplates2 and PreparedStylesheet2 expose Saxon's stylesheet
 * preparation in two separate steps.
 */
package com.zenriza.xsl;

import com.zenriza.xsl.gene.process.internal.OneProcCompilation;
import com.zenriza.xsl.global.Functions;
import com.zenriza.xsl.global.Variables;
import com.zenriza.xsl.global.XPathEvaluatorI;
import com.zenriza.xsl.global.XPathExpressionImplI;
import com.zenriza.xsl.global.Xpath;
import com.zenriza.xsl.global.XpathCache;
import com.zenriza.xsl.saxon.test.Test;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.StandardOutputResolver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.JavaExtensionFunctionFactory;
import net.sf.saxon.functions.JavaExtensionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.DocumentImpl;

public class TransformerFactoryImpl extends net.sf.saxon.TransformerFactoryImpl {
    /** The java binder that newTemplates installed last, and the binder it delegates to. */
    private FunctionLibrary customBinder;
    private JavaExtensionLibrary javaBinder;

    /**
     * Default constructor
     */
    public TransformerFactoryImpl() {
        super();
        // Output URIs, such as xsl:result-document hrefs, are passed through
        // OneProcCompilation.formatURI before the standard resolution against base.
        getConfiguration().setOutputURIResolver(new StandardOutputResolver() {

            @Override
            public Result resolve(String href, String base) throws XPathException {
                href = OneProcCompilation.formatURI(href);
                return super.resolve(href, base);
            }

        });
    }

    /**
     * {@inheritDoc}<br/>
     * Set the value of an attribute of the TransformerFactory<br/>
     * Can cause issue when receive {@link XMLConstants#ACCESS_EXTERNAL_DTD} or
     * {@link XMLConstants#ACCESS_EXTERNAL_STYLESHEET}
     */
    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        try {
            super.setAttribute(name, value);
        } catch (IllegalArgumentException e) {
            // Only these two attributes are ignored when the parent rejects them; any other
            // rejected attribute still throws.
            if (name.equals(XMLConstants.ACCESS_EXTERNAL_DTD) || name.equals(XMLConstants.ACCESS_EXTERNAL_STYLESHEET)) {
                // Do not raise exception
            } else {
                throw e;
            }
        }
    }

    @Override
    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        XpathCache.resetCache();
        Variables.resetMap();
        Variables.resetMetaDataLinkSet();
        Variables.resetVariableSet();
        Functions.resetMapLevel();
        Functions.resetXpathCache();
        // The source's byte stream is then replaced by Test.toByteStream. The casts require a
        // SAXSource, so any other Source fails with ClassCastException before compilation starts.
        getConfiguration().setMessageEmitterClass(IndyMessageEmitter.class.getName());

        ((SAXSource) source).getInputSource().setByteStream(
                Test.toByteStream(((SAXSource) source).getInputSource()));
        Configuration conf = getConfiguration();

        // Maps a parameter count to a public Xpath method named call. When two overloads have the
        // same count, the one that getMethods returns last wins, and that order is unspecified.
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

        // The previous binder is kept so that calls outside tech and ref still bind the usual way;
        // one that an earlier call installed is not wrapped again.
        if (conf.getExtensionBinder("java") != customBinder) {
            // Example: on the first call customBinder is null, so Saxon's binder is saved. On
            // later calls the configuration still holds customBinder, so javaBinder keeps that
            // first binder.
            javaBinder = (JavaExtensionLibrary)conf.getExtensionBinder("java");
        }
        // Copied into a final local so the anonymous class can capture this call's delegate.
        final JavaExtensionLibrary javaLibrary = javaBinder;
        JavaExtensionLibrary customLibrary = new JavaExtensionLibrary(getConfiguration()) {

            XPathEvaluatorI customXPathEvaluator = null;

            // Created on the first tech or ref binding and reused for the life of this library, so
            // its namespaces are initialised only once.
            private XPathEvaluatorI getXPathEvaluator() {
                if (customXPathEvaluator == null) {
                    customXPathEvaluator = new XPathEvaluatorI(TransformerFactoryImpl.this.getConfiguration());
                    customXPathEvaluator.initNamespaces();
                }
                return customXPathEvaluator;
            }

            @Override
            public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env) throws XPathException {

                String prefix = functionName.getPrefix();
                // tech:name(args) and ref:name(args) become a call of Xpath.call whose first two
                // arguments are the context item and the code as a string literal; ref appends
                // "_REF". Example: ref:rate(a, b) is bound with ".", 'rate_REF', a, b.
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

                        // The chosen overload has three more parameters than the caller passed,
                        // one more than staticArgs2 holds: with two caller arguments, staticArgs2
                        // has four entries and the five-parameter call is used.
                        Method m = paramCount.get(staticArgs.length + 3);
                        JavaExtensionFunctionFactory factory = (JavaExtensionFunctionFactory)TransformerFactoryImpl.this.getConfiguration().getExtensionFunctionFactory("java");

                        return factory.makeExtensionFunctionCall(functionName, xpathClass, m, staticArgs2);

                    } catch (XPathExpressionException ex) {
                        ex.printStackTrace();
                    }
                    // Reached only when compiling "." or the code literal throws
                    // XPathExpressionException; the inherited bind then handles the call, not
                    // javaLibrary.
                    return super.bind(functionName, staticArgs, env);
                }

                // Every other prefix, including none, goes to the binder that was saved before the
                // custom one was installed.
                return javaLibrary.bind(functionName, staticArgs, env);
            }
        };


        // This replaces the java binder on the factory's shared configuration, until the next call
        // replaces it in turn.
        conf.setExtensionBinder("java", customLibrary);
        customBinder = customLibrary;

        try {
            // Any Throwable becomes a TransformerConfigurationException that keeps the original as
            // its cause. An Error keeps its own message; anything else gets the formatted message
            // with the source's system id.
            return super.newTemplates(source);
        }
        catch (Throwable t) {
            // Case all errors
            if (t instanceof Error) {
                throw new TransformerConfigurationException(t.getMessage(), t);
            }
            throw new TransformerConfigurationException(String.format(Messages.TransformerFactoryImpl_0, source.getSystemId()), t);
        }
    }

    /**
     * Builds compiler settings from the configuration's URI resolver, error listener and tracing
     * flag, and wraps them with the shared configuration in a PreparedStylesheet2.
     */
    public Templates newTemplates2(Source source) throws TransformerConfigurationException {
        CompilerInfo info = new CompilerInfo();
        info.setURIResolver(getConfiguration().getURIResolver());
        info.setErrorListener(getConfiguration().getErrorListener());
        info.setCompileWithTracing(getConfiguration().isCompileWithTracing());


        return new PreparedStylesheet2(getConfiguration(), info);
    }

    /**
     * prepare1 loads a stylesheet module document, and prepare2 installs a document as the
     * stylesheet. The overrides of setStylesheetDocument and prepare only delegate to the parent.
     */
    class PreparedStylesheet2 extends PreparedStylesheet {

        @Override
        protected void setStylesheetDocument(DocumentImpl doc,
                StyleNodeFactory snFactory) throws XPathException {
            super.setStylesheetDocument(doc, snFactory);
        }

        protected PreparedStylesheet2(Configuration config, CompilerInfo info) {
            super(config, info);
        }

        @Override
        protected void prepare(Source styleSource) throws TransformerConfigurationException {
            super.prepare(styleSource);
        }

        protected void prepare2(DocumentImpl doc, StyleNodeFactory nodeFactory)
                throws TransformerConfigurationException {

            // One error is counted for an exception that the listener did not record, then the
            // recorded count is added. Example: an exception with getErrorCount() 0 gives 1 and
            // throws; no exception and getErrorCount() 2 gives 2 and throws.
            int errorCount = 0;
            try {
                setStylesheetDocument(doc, nodeFactory);
            } catch (XPathException e) {
                try {
                    this.getErrorListener().fatalError(e);
                } catch (TransformerException e1) {
                    // already reported
                }
                if (getErrorCount() == 0) {
                    errorCount++;
                }
            }
            errorCount += getErrorCount();
            if (errorCount > 0) {
                throw new TransformerConfigurationException(String.format(Messages.TransformerFactoryImpl_1, errorCount));
            }
        }

        protected DocumentImpl prepare1(Source styleSource, StyleNodeFactory nodeFactory)
                throws TransformerConfigurationException {

            int errorCount = 0;
            try {
                return loadStylesheetModule(styleSource, nodeFactory);

            } catch (XPathException e) {
                try {
                    this.getErrorListener().fatalError(e);
                } catch (TransformerException e1) {
                    // already reported
                }
                // In this catch errorCount always ends at one or more, so a failed load always
                // throws.
                if (getErrorCount() == 0) {
                    errorCount++;
                }
                errorCount += getErrorCount();
                if (errorCount > 0) {
                    throw new TransformerConfigurationException(String.format(Messages.TransformerFactoryImpl_1, errorCount));
                }
            }

            return null;
        }

    }

}
