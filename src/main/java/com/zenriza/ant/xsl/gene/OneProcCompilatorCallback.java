/*
 * Compiles one process model into XSL output through the shared process compiler, and also serves
 * as the XSLT error listener for that compilation. The listener turns transformation errors into
 * DiagnosticException messages naming the model element at fault. setModelURI normalizes the URI
 * using the in.name property. execute resolves the output folder, conf and default scripting
 * engine, passes itself to generateXSL, and publishes the returned process id. Warnings are
 * dropped, errors are only logged, and fatal errors are always rethrown, preferring a diagnostic
 * built from the current Graph.
 */
package com.zenriza.ant.xsl.gene;

import com.zenriza.xsl.DiagnosticException;
import com.zenriza.xsl.gene.process.Graph;
import com.zenriza.xsl.gene.process.Graph.Node;
import com.zenriza.xsl.gene.process.internal.OneProcCompilation;

import java.io.File;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.Template;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLStylesheet;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant build process task that generates the XSL templates for the specified process/activity.
 * 
 */
public class OneProcCompilatorCallback extends Task implements ErrorListener {


	//------------------------------------ Private Fields ---------------------------------------//

	/** Prepared model URI. */
	private String modelURI;

	/** Output folder path. */
	private String fileOutputFolder;

	public String mode;

	//-------------------------- Task parameter accessors ---------------------------------------//

	/**
	 * @param modelURI the modelURI to set
	 */
	public void setModelURI(String modelURI) {
		this.modelURI = modelURI;
		// Reads a project property, so the project must already be attached when this setter runs.
		String lastSegment = this.getProject().getProperty("in.name");
		if(lastSegment != null) {
			if(lastSegment.contains("\\")) {
				//try to retrieve Path
				int index = this.modelURI.lastIndexOf(lastSegment);
				if(index >= 0) {
					String suffix = this.modelURI.substring(index + lastSegment.length());
					// Removes backslashes from the last occurrence of in.name in the URI; e.g.
					// in.name "my\ proc" and URI "file:/a/my\ proc.xml" give index of that name,
					// suffix ".xml" and result "file:/a/my proc.xml".
					this.modelURI = new StringBuilder(this.modelURI.substring(0, index)).append(lastSegment.replace("\\", "")).append(suffix).toString();
				}
			}
		}
	}

	/**
	 * @param fileOutputFolder the fileOutputFolder to set
	 */
	public void setOutputFolder(String fileOutputFolder) {
		this.fileOutputFolder = fileOutputFolder;
	}

	/**
	 * Actual callback task execution.
	 */
	public void execute() throws BuildException {

		// compiler
		OneProcCompilation generator = Helper.getHelper(this.getProject().getBaseDir().getPath(), null).getProcCompoiler();

		// output folder
		File outputDir = new File(this.fileOutputFolder != null ? this.fileOutputFolder : this.getProject().getBaseDir().getPath() +"/build/tmp/wrk3");
		String defaultScriptingEngine = this.getProject().getProperty("default.scripting");
		try {
			String conf = getProject().getProperty("conf");
			this.log(String.format(Messages.OneProcCompilatorCallback_0, this.modelURI,outputDir.getAbsolutePath(),conf));
			// This task is given as the ErrorListener, so XSLT warnings and errors come back to
			// the methods below.
			String processAltId = generator.generateXSL(outputDir, this.modelURI, conf,defaultScriptingEngine, this);
			// expose the generated process id to the build
			project.setProperty("compileOneProcJava.processId", processAltId);
		}
		catch(Throwable t) {
			// Unwraps a DiagnosticException so the logged and rethrown message names the model
			// element, not the XPath failure.
			t = this.extractDiagnosticError(t);
			this.log(Messages.OneProcCompilatorCallback_1 + t.getMessage(), Project.MSG_ERR);
			throw new BuildException(t.getMessage(), t); //propagate the error
		}
	}

	/**
	 * @param t the Throwable to check if it is an {@linkplain XPathException} wrapping a
	 * 			{@linkplain DiagnosticException}
	 * @return the wrapped diagnostic exception, or t itself if none
	 */
	private Throwable extractDiagnosticError(Throwable t) {
		// Only one level of wrapping is inspected.
		if(t instanceof XPathException && ((XPathException)t).getException() instanceof DiagnosticException) {
			return ((XPathException)t).getException();
		}

		return t;
	}

	@Override
	public void warning(TransformerException exception) throws TransformerException {
		// ignore
	}

	@Override
	public void error(TransformerException exception) throws TransformerException {
		// Only logged, never thrown, so this call does not stop the transformation itself.
		Throwable t = this.extractDiagnosticError(exception.getException()); // retrieve nested causal chain for diagnostic errors
		if(!(t instanceof DiagnosticException)){
			t = exception;
		}
		this.log(t.getMessage(),Project.MSG_ERR);
	}

	@Override
	public void fatalError(TransformerException exception) throws TransformerException {

		Throwable t = this.extractDiagnosticError(exception.getException()); // retrieve nested causal chain for diagnostic errors
		if(!(t instanceof DiagnosticException)){
			// Without a nested diagnostic, the original exception is kept unless a location lookup
			// below produces a better one.
			t = exception;

			// otherwise, try to resolve the scripted step from the template where the error occurred
			SourceLocator locator = exception.getLocator();
			// When the locator is a stylesheet node, walk up its parents until an enclosing
			// template or function is found.
			if(locator instanceof NodeInfo) {
				NodeInfo node = (NodeInfo)locator;
				XSLTemplate template = null;
				while(template == null && node != null) {
					if(node instanceof XSLTemplate) {
						template = (XSLTemplate)node;
					}
					else if(node instanceof XSLFunction){
						// For this function, restart at the locator and find the enclosing
						// xsl:when; a test like "$queryHash='abc'" yields "abc", whose matching
						// graph nodes are listed one per line as "- path". With no match, t stays
						// the original exception.
						if(((XSLFunction)node).getObjectName().toString().equals("func:repetitionValues")) {
							for(node = (NodeInfo) locator; node != null && !(node instanceof XSLWhen); node = node.getParent());
							if(node != null) {
								String hash = ((XSLWhen)node).getAttributeValue("test");
								hash = hash.replace("$queryHash=","").replace("'","");
								StringBuffer paths = new StringBuffer();
								for(Node n : Graph.getCurrentGraph().findByRepetitionQueryHash(hash)) {
									if(paths.length() > 0) {
										paths.append("\n");
									}
									paths.append("- ").append(n.getDiagnosticPath());
								}
								if(paths.length() > 0) {
									t = new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_2, paths.toString()), exception);
								}
								break;
							}
						}
						else {
							NodeInfo n = node.getParent();
							// Any other function is reported by name together with its
							// stylesheet's base URI, when the parent is a stylesheet.
							t = new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_3, ((XSLFunction)node).getObjectName(),n instanceof XSLStylesheet ? ((XSLStylesheet)n).getBaseURI() : ""), exception);
							break;
						}
					}
					else {
						node = node.getParent();
					}
				}

				// A named template is mapped through diagnostic; the exception it returns is
				// thrown instead of any function diagnostic.
				if(template != null && template.getTemplateName() != null) {
					String templateName = template.getTemplateName().getLocalName();
					DiagnosticException d = diagnostic(templateName, exception);
					// An unnamed template, or a name that diagnostic cannot map, falls through to
					// rethrowing the original exception.
					if(d != null) throw d;
				}
				else {
					// Throws the diagnostic built in the function branches; otherwise execution
					// falls through to rethrowing the original.
					if(t instanceof DiagnosticException) throw (DiagnosticException)t;
				}
			}
			else if(locator instanceof Expression) {
				Expression expr = (Expression)locator;
				// For a compiled expression inside a template, the diagnostic message is combined
				// with the original message and the expression text; any exception while resolving
				// the name is swallowed so the original is rethrown.
				if(expr.getContainer() instanceof Template) {
					DiagnosticException found = null;
					try {
						String tplName = ((Template)expr.getContainer()).getTemplateName().getLocalName();
						if(tplName != null) {
							DiagnosticException d = diagnostic(tplName, exception);
							if(d != null) {
								found = new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_5, d.getMessage(), exception.getMessage(), expr.toString()), exception);
							}
						}
					}catch(Exception e) {}
					if(found != null) throw found;
				}
			}
		}

		// Every path not handled above ends here, so fatalError never returns normally.
		throw exception;
	}

	private DiagnosticException diagnostic(String templateName, Exception ex) {
		// Splits the name at the first underscore: "initVar_v12" gives type "initVar" and id
		// "v12"; "initAction_a_b" gives id "a_b".
		if(templateName.contains("_")) {
			int i = templateName.indexOf("_");
			String teplType = templateName.substring(0, i);
			String objectId = templateName.substring(i + 1);

			if(teplType.equals("initParameter")) {
				return new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_6, Graph.getCurrentGraph().getParameterDiagnosticPath(objectId)), ex);
			}
			else if(teplType.equals("initVar")) {
				return new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_7, Graph.getCurrentGraph().getXslVariableDiagnosticPath(objectId)), ex);
			}
			else {
				// Other prefixes need a graph node with that source id; an unlisted prefix still
				// formats a message, with a null type.
				Node n = Graph.getCurrentGraph().getNodeBySrcId(objectId);
				if(n != null) {
					String type = null;
					if(teplType.equals("initAction")) type = "code";
					else if(teplType.equals("initExecutionConditionLink")) type = "executionCondition";
					else if(teplType.equals("initStepDynamicName")) type = "dynamicName";
					else if(teplType.equals("initStepSemaphoreName")) type = "semaphoreName";

					return new DiagnosticException(String.format(Messages.OneProcCompilatorCallback_8, type, n.getDiagnosticPath()), ex);
				}
			}
		}
		// Names without an underscore, or ids with no node, return null so callers keep the
		// original exception.
		return null;
	}
}
