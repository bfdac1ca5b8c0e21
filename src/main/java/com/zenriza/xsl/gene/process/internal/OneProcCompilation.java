/*
 * Compiles one process file into a final proc file through a chain of XSLT passes driven by
 * generateXSL. The process XML is read with StAX into a Graph, which is serialized to a compact
 * node XML. A stylesheet generated from the graph is run over that XML to collect substitutions,
 * and the graph is rewritten and reserialized when any were found. An evaluation stylesheet is
 * then written to __evaluation.xsl and run over the graph XML to fill a code map and produce
 * injected output, which the proc generator combines with the graph into __finalProc.proc. Static
 * state in StackedVariableManager, Functions, Xpath and the current Graph is cleared before and
 * after each run, and a custom URIResolver maps .md files, udf.xsl and other stylesheet references
 * to files under the runtime home.
 */
package com.zenriza.xsl.gene.process.internal;

import com.zenriza.xsl.DiagnosticException;
import com.zenriza.xsl.TransformerFactoryImpl;
import com.zenriza.xsl.gene.GenerationMap;
import com.zenriza.xsl.gene.StackWrapper;
import com.zenriza.xsl.gene.StackedVariableManager;
import com.zenriza.xsl.gene.process.Graph;
import com.zenriza.xsl.global.Functions;
import com.zenriza.xsl.global.Xpath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.TextFragmentValue;

import org.xml.sax.InputSource;

public class OneProcCompilation {
	
	/**
	 * Carries the delivery pass results to generateProcCP: generatedCode is passed to the
	 * evaluation stylesheet as the genMap parameter and filled during that transform, and
	 * mdStuffToInject holds the whole transform output.
	 */
	class GenerationHelper {
		GenerationMap	generatedCode	= new GenerationMap();
		ByteArrayInputStream	mdStuffToInject	= null;
		
	}
	
	/**
	 * StAX factory that generateXSL uses to read the process file; the constructor turns off DTD
	 * support and external entities before any read.
	 */
	XMLInputFactory	factory			= null;
	private String	stambiaRuntimeHome;
	
	/**
	 * Resolver paths are built by appending fixed /build/... suffixes to this home, so it must be
	 * the folder that holds build/xsl and build/tmp.
	 */
	public OneProcCompilation(String stambiaRuntimeHome) {
		this.stambiaRuntimeHome = stambiaRuntimeHome;
		factory = XMLInputFactory.newInstance();
		factory.setProperty( XMLInputFactory.SUPPORT_DTD, false);
	    factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
	}
	
	private String getStambiaRuntimeHome() {
	    return stambiaRuntimeHome;
    }

    /**
     * Runs the parse pass and writes the evaluation stylesheet. Returns true only if the parse
     * transform put at least one entry into the substitution map, and by then the substitutions
     * are already applied to gr. graphxml is consumed by the transform, so callers must rewind or
     * rebuild it before another pass.
     */
    private boolean generateEvaluationGraphXSL(Graph gr, XMLOutputFactory fact, TransformerFactory factory, File outFolder, File oneProc, InputStream graphxml) throws XMLStreamException, IOException, TransformerException {
		OutputStream os = null;
		XMLStreamWriter writer = null;
		boolean res = false;
		ByteArrayOutputStream xslToInject = new ByteArrayOutputStream();
		try {
			ByteArrayOutputStream bos = null;
			writer = fact.createXMLStreamWriter(new BufferedOutputStream(bos = new ByteArrayOutputStream()), "UTF-8" );
			XSLParseGenerator gen = new XSLParseGenerator( writer );
			gen.generateXSLStuff( gr );
			SAXSource source = new SAXSource( new InputSource(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())) ));
			String u = outFolder.getAbsolutePath();
			// A file URI needs a path starting with a slash after "file:"; an absolute path such
			// as C:\out becomes /C:\out, and formatURI then turns its backslashes into slashes.
			if(! u.startsWith( "/" )) {
				u = "/" + u;
			}
			// These system ids place both the generated stylesheet and the graph document inside
			// the output folder, so relative references in them resolve there.
			source.setSystemId( "file:" + formatURI(u) + "/foo" + 1);
			Transformer tr = factory.newTransformer( source );
			GenerationMap substitutionMap = new GenerationMap();
			// The stylesheet records substitutions into this map through the parameter; whether it
			// is empty after the transform decides the return value.
			tr.setParameter( "substitutionMap", substitutionMap );
			SAXSource ss = new SAXSource( new InputSource( new BufferedInputStream( graphxml )));
			ss.setSystemId( "file:" + u + "/foo");
			tr.transform( ss, new StreamResult( xslToInject ) );
			gr.applySubstitution( substitutionMap.getAll() );
			res = ! substitutionMap.getAll().isEmpty();
		} catch(XPathException ex) {
			XPathContext ctx = ex.getXPathContext();
			while(ctx != null) {
				int i = 0;
				for(Object variable: ctx.getStackFrame().getStackFrameMap().getVariableMap()) {
					if(variable.toString().equals( "__templateId" ))  {
						Object result = ctx.getStackFrame().getStackFrameValues()[i];
						if(result instanceof TextFragmentValue) {
							String tpl = ((TextFragmentValue) result).getStringValue();
							// Only the first underscore splits, so the id part may itself contain
							// underscores.
							String tplType = tpl.substring( 0 , tpl.indexOf("_"));
							String id = tpl.substring( tpl.indexOf("_") + 1);
							if(tplType.equals("initParameter")) {
								String path = gr.getParameterDiagnosticPath(id);
								if(path != null) {
									throw new DiagnosticException( String.format( Messages.OneProcCompilation_0 , "Parameter" , path, ex.getMessage()) ,ex);
								}
							} else if(tplType.equals("initVar")) {
								String path = gr.getXslVariableDiagnosticPath(id);
								if(path != null) {
									throw new DiagnosticException( String.format( Messages.OneProcCompilation_0 , "XslVariable" , path,ex.getMessage()) ,ex);
								}
							} else {
								// Any other template type refers to a graph node; the four known
								// step types get readable labels and the rest keep their raw
								// prefix.
								Graph.Node n = gr.getNodeBySrcId(id);
								if(n!=null) {
									String type = tplType;
									if(tplType.equals("initAction")) {
										type = "Step Code";
									} else if(tplType.equals("initActionModuleName")) {
										type = "Step ModuleName";
									} else if(tplType.equals("initStepSemaphoreName")) {
										type = "Step SemaphoreName";
									} else if(tplType.equals("initStepDynamicName")) {
										type = "Step DynamicName";
									}
									throw new DiagnosticException( String.format( Messages.OneProcCompilation_0 , type, n.getDiagnosticPath(), ex.getMessage()) ,ex);
								}
							}								
						}
	 				}
					i++;
				}
				ctx = ctx.getCaller();
			}
			throw ex;
		} catch(Exception ex) {
			throw ex;
		} finally {
			if (writer != null) {
				writer.close();
			}
			if(os != null) {
				os.close();
			}
		}
		//- Copie en mémoire du générateur eval - //
		InputStream is = new BufferedInputStream(getClass().getResourceAsStream( "evalgraph.xsl" ));
        // The bundled evalgraph.xsl, loaded relative to this class's package, is copied into
        // memory so XSLEvaluationGenerator can read it as a byte stream next to the parse output.
        ByteArrayOutputStream evalos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int sz = -1;
        while((sz = is.read( buf )) != -1) {
       		evalos.write( buf , 0 , sz );
        }
        evalos.flush();
        evalos.close();
        is.close();
		//- Fin - //
        try {
        	// The evaluation stylesheet goes to a file because createDeliveryGraph later compiles
        	// it from __evaluation.xsl in the same output folder.
        	writer = fact.createXMLStreamWriter(os = new BufferedOutputStream(new FileOutputStream(new File(outFolder, "__evaluation.xsl")) ), "UTF-8");
        	XSLEvaluationGenerator gene = new XSLEvaluationGenerator(writer);
        	gene.generateXSL(gr, new ByteArrayInputStream(xslToInject.toByteArray()), new ByteArrayInputStream(evalos.toByteArray()), oneProc );
        	return res;
        } finally {
        	// Resets the shared variable manager whether generation succeeded or failed, so the
        	// next pass starts empty.
        	StackedVariableManager.INSTANCE.clear();
        	if (writer != null) {
        		writer.close();
        	}
        	if(os != null) {
        		os.close();
        	}
        }
	}

	/**
	 * Compiles __evaluation.xsl, which generateEvaluationGraphXSL must already have written, and
	 * runs it over the graph XML. The transform fills the helper's code map through genMap, and
	 * its output becomes mdStuffToInject; each run gets a new StackWrapper as __jStack.
	 */
	private GenerationHelper createDeliveryGraph(TransformerFactory factory, File outputFolder, File oneProc, InputStream graphxml, Graph graph) throws TransformerException, IOException {
	    File file = new File(outputFolder, "__evaluation.xsl");
		InputStream is = null;
		InputStream is2 = null;
		OutputStream os = null;
		try {
			SAXSource source = new SAXSource( new InputSource( new BufferedInputStream(is = new FileInputStream( file ))));
			String u = file.getAbsolutePath();
			if(! u.startsWith( "/" )) {
				u = "/" + u;
			}
			source.setSystemId( "file:" + formatURI(u) );
			long deb =new Date().getTime();
			Transformer tr = factory.newTransformer( source );
			deb =new Date().getTime();
			ByteArrayOutputStream bos = null;
			StreamResult outputTarget = new StreamResult( bos = new ByteArrayOutputStream() );
			GenerationHelper res = new GenerationHelper();
			tr.setParameter( "genMap", res.generatedCode );
			tr.setParameter( "__jStack", new StackWrapper() );
			SAXSource ss = new SAXSource( new InputSource( new BufferedInputStream( graphxml )));
			try {
				// The graph document gets a system id next to the process file but in the wrk2
				// tree: file:/g/wrk1/p/a.proc becomes file:/g/wrk2/p/a.proc/../graph, normalized
				// to file:/g/wrk2/p/graph. The resolver treats a base ending in /graph as a
				// request for .md lookups in the generation tree.
				URI uri = new URI(oneProc.toURI().toString().replace("/wrk1/", "/wrk2/") + "/../graph");
				uri = uri.normalize();
				ss.setSystemId( uri.toString() );
			} catch (Exception ex) {
				// If that URI cannot be built, the base falls back to a graph entry in the process
				// file's own folder, cut at the last slash once backslashes are treated as
				// slashes.
				u = oneProc.getAbsolutePath().substring( 0 ,oneProc.getAbsolutePath().replace( "\\" ,"/" ).lastIndexOf("/")) + "/graph";
				if(! u.startsWith( "/" )) {
					u = "/" + u;
				}
				ss.setSystemId( formatURI(u));
			}
			deb =new Date().getTime();
			tr.transform( ss, outputTarget );
			deb =new Date().getTime();
			res.mdStuffToInject = new ByteArrayInputStream(bos.toByteArray());
			return res;
		} finally {
			if(os!=null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
			if (is2 != null) {
				is2.close();
			}
		}
	}

	/**
	 * Entry point, returning whatever XSLProcGenerator.generate returns for the compiled process.
	 * Calls on one instance run one at a time because the passes share static state that is
	 * cleared at the start and in the finally block. An errorListener, if given, is installed on
	 * the transformer factory.
	 */
	public synchronized String generateXSL(File outputFolder, String procResourceURI, String confName, String defaultScriptingEngine, ErrorListener errorListener) throws Exception {
		long deb = new Date().getTime();
		StackedVariableManager.INSTANCE.clear();
		Functions.clear();
		Xpath.clear();
		URI oneProcURI = initOneProcURI( procResourceURI );
		InputStream is = null;
		XMLEventReader reader = null;
		OneProceParser parser = null;
		// Uses the project's TransformerFactoryImpl explicitly, loaded through that class's
		// loader, instead of the default JAXP lookup.
		TransformerFactory f = TransformerFactory.newInstance( TransformerFactoryImpl.class.getName(), TransformerFactoryImpl.class.getClassLoader());
        // Under JAXP an empty value allows no protocol for external DTD or stylesheet access.
        f.setAttribute( "http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        f.setAttribute( "http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        if( errorListener != null) {
        	f.setErrorListener( errorListener );
        }
        try {
			EventHandler handler = new EventHandler();
			is = new BufferedInputStream( oneProcURI.toURL().openStream() );
			reader = factory.createXMLEventReader( is , "UTF-8" );
			parser = new OneProceParser( reader );
			Object event = null;
			while (parser.hasNext()) {
				event = parser.next();
				// The parser may return null before hasNext turns false; null ends the loop.
				if(event == null ) break;
				handler.handleEvent( event );
			}
			long fin = new Date().getTime();
			deb = new Date().getTime();
			Graph gr = handler.createGraph();
			deb = new Date().getTime();
			// The folder must exist before __evaluation.xsl and __finalProc.proc are written into
			// it.
			outputFolder.mkdirs();
			XMLOutputFactory outputFactory =  XMLOutputFactory.newInstance();
			final File oneProc = new File( oneProcURI );
			// Resolves references made by the stylesheets. On any failure the stack trace is
			// printed and null is returned, which under JAXP leaves resolution to the processor's
			// default behavior.
			URIResolver uriResolver = new URIResolver() {
				public Source resolve(String href, String base)
					throws TransformerException {
					try {
						// An .md referenced from the graph document or the process file is looked
						// up in the generation tree: the generation folder prefix and /wrk1 are
						// removed from the process path, its folder is kept, and the file is read
						// under wrk2. For generation folder /h/build/tmp and process
						// /h/build/tmp/wrk1/a/b.oneProc.proc, x.md is read from wrk2/a/x.md under
						// /h/build/tmp.
						if(href.endsWith( ".md" )) {
							InputStream is = null;
							URI uri = null;
							if(base.endsWith( "/graph" ) || base.endsWith( ".oneProc.proc" )) {
								String b = formatURI(oneProc.toURI().normalize().getPath());
								//on recherche dans le répertoire de génération //
								String u = formatURI(getStambiaRuntimeGeneration());
								if(! u.startsWith( "/" )) {
									u = "/" + u;
								}
								URI uri2 = new URI("file:" + formatURI(u)).normalize();
								try {
									b = b.replace(formatURI(uri2.getPath()), "");
									b = b.replace( "/wrk1", "");
									if(b.contains( "/" )) {
										b = b.substring( 0 , b.lastIndexOf( "/" ));
									}
									uri = new URI(uri2.toString() + "/wrk2/" + formatURI(b) + "/" + formatURI(href));
									uri = uri.normalize();
									is = new BufferedInputStream(uri.toURL().openStream());
								} catch(FileNotFoundException ex) {
									b = formatURI(oneProc.toURI().normalize().getPath());
									b = b.replace( "/wrk1/", "/wrk2/");
									if(b.contains( "/" )) {
										b = b.substring( 0 , b.lastIndexOf( "/" ));
									}
									uri = new URI("file:" + b + "/" + formatURI(href));
									uri = uri.normalize();
									is = new BufferedInputStream(uri.toURL().openStream());									
								}
							} else {
								// For any other base, the .md is resolved relative to the folder
								// of the referencing document.
								uri = new URI( formatURI(base.substring(0 ,base.lastIndexOf("/"))) + "/" + formatURI(href));
								uri = uri.normalize();
								is = new BufferedInputStream(uri.toURL().openStream());
							}
							SAXSource src = new SAXSource( new InputSource(is) );
							src.setSystemId( uri.toString() );
							return src;
						} else if(href.equals( "udf.xsl" )) {
							//on cherche le udf.xsl pour le projet d'abord //
							String s = getStambiaRuntimeHome() + "/build/tmp/wrk1/__udf__/udf.xsl";
							// A project copy under build/tmp/wrk1/__udf__ is preferred over
							// build/xsl/udf.xsl. The existence check uses a second URI with a
							// leading slash, since File(URI) needs an absolute hierarchical path.
							URI uri = new URI("file:" + formatURI(s));
							uri = uri.normalize();
							URI uri2 = new URI("file:" + (s.startsWith("/") ? "" : "/") + formatURI(s));
							uri2 = uri2.normalize();
							File f = new File(uri2);
							if(f.exists()) {
								SAXSource src = new SAXSource( new InputSource( new BufferedInputStream(uri.toURL().openStream())) );
								src.setSystemId( uri.toString() );
								return src;
							} else {
								s = getStambiaRuntimeHome() + "/build/xsl/udf.xsl";
								uri = new URI("file:" + formatURI(s));
								uri = uri.normalize();
								SAXSource src = new SAXSource( new InputSource( new BufferedInputStream(uri.toURL().openStream())) );
								src.setSystemId( uri.toString() );
								return src;
							}
						} else if(href.replace( "\\","/" ).equals(oneProc.toURI().toString())) {
							// A reference to the process file itself is read straight from disk,
							// with its normalized URI as system id.
							SAXSource src = new SAXSource(new InputSource(new BufferedInputStream( new FileInputStream(oneProc))));
							src.setSystemId( oneProc.toURI().normalize().toString() );
							return src;
						} else {
							// Every other href is read from build/xsl under the runtime home.
							String s= getStambiaRuntimeHome() + "/build";
							s+= ("/xsl/" + href );
							if(! s.startsWith( "/" )) {
								s = "/" + s;
							}
							URI uri = new URI("file:" + formatURI(s));
							uri = uri.normalize();
							SAXSource src = new SAXSource( new InputSource( new BufferedInputStream(uri.toURL().openStream())) );
							src.setSystemId( uri.toString() );
							return src;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
						return null;
					}
				}

				private String getStambiaRuntimeGeneration() {
	                return getStambiaRuntimeHome()+"/build/tmp";
                }
				
				
			};
			f.setURIResolver( uriResolver );
			deb = new Date().getTime();
			// The graph XML is built once here; after the first pass it is either rebuilt, because
			// substitutions changed the graph, or rewound.
			ByteArrayInputStream bais = getAsXMLStream(gr, outputFactory);
			fin = new Date().getTime();
			deb = new Date().getTime();
			boolean substitution = generateEvaluationGraphXSL(gr, outputFactory, f, outputFolder, oneProc, bais);
			fin = new Date().getTime();
			// The current graph is published before the delivery transform and cleared again in
			// the finally block.
			Graph.setCurrentGraph(gr);
			try {
				if(substitution) {
					bais = getAsXMLStream(gr, outputFactory);
				} else {
					// With no mark set, reset rewinds the ByteArrayInputStream to position zero,
					// so the same bytes are read again.
					bais.reset();
				}
				deb = new Date().getTime();
				GenerationHelper mdStuff = createDeliveryGraph(f, outputFolder, oneProc, bais , gr );
				fin = new Date().getTime();
				deb = new Date().getTime();
				String res = generateProcCP(gr, outputFactory, f, outputFolder, mdStuff, defaultScriptingEngine);
				fin = new Date().getTime();
				return res;
			} catch(Exception ex) {
				throw ex;
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if(reader != null) {
				reader.close();
			}
			if(is != null) {
				is.close();
			}
			StackedVariableManager.INSTANCE.clear();
			Graph.setCurrentGraph(null);
			Functions.clear();
			Xpath.clear();
		}
	}

	/**
	 * Serializes the graph depth first from its root into nested node elements that the
	 * stylesheets read. Each node carries its flags, then its parameter, mdLink and xslVariable
	 * elements, then its children.
	 */
	private ByteArrayInputStream getAsXMLStream(Graph gr, XMLOutputFactory outputFactory) throws XMLStreamException {
		class Visitor {
			HashSet<String> writenIds = new HashSet<String>();
			ByteArrayOutputStream bos = null;
			XMLStreamWriter writer =  null;
			/**
			 * Each accept writes a complete document into a new buffer, which getAsXMLStream reads
			 * afterwards.
			 */
			void accept(Graph.Node node) throws XMLStreamException {
				writer = outputFactory.createXMLStreamWriter( new BufferedOutputStream(bos = new ByteArrayOutputStream()), "UTF-8" );
				writer.writeStartDocument();
				visit(node);
				writer.writeEndDocument();
				writer.close();
			}
			void visit(Graph.Node node) throws XMLStreamException {
				// A base id already written is skipped, so a node reachable through several
				// parents appears once, under the first one visited, and a revisit cannot recurse
				// without end.
				if(!writenIds.add(node.getBaseId())) {
					return ;
				}
				writer.writeStartElement( "node" );
				writer.writeAttribute( "id" , node.getBaseId() );
				writer.writeAttribute( "srcId" , node.getSrcId() );
				//Parametres graphe
				if(node.getGenerationOrder()!=null) {
					writer.writeAttribute( "generationOrder" , "" + node.getGenerationOrder() );
				}
				if(node.getType() == Graph.Type.PROCESS) {
					writer.writeAttribute( "processMap" , "" + node.isMapping() );
				}
                // Set when the repetition query or the condition contains $name for any mdLink of
                // the node's context, marking the expression as one that needs those links.
                boolean evalNeedsMdLink = false;
                if(node.getRepetitionQuery() != null && ! node.getRepetitionQuery().trim().isEmpty()) {
                	writer.writeAttribute( "repetitionQuery" , node.getRepetitionQuery());
					writer.writeAttribute( "repetitionQueryHash" , node.getRepetitionQueryHash());
                	if(! evalNeedsMdLink) {
                		for(Graph.MdLink m: node.getContext().mdLink) {
                			if(! node.getRepetitionQuery().contains( "$" + m.name ) ) {
                				continue;
                			}
                			evalNeedsMdLink = true;
                			break;
                		}
                	}
                }
				if(node.getRepetitionQueryVar() != null && ! node.getRepetitionQueryVar().trim().isEmpty()) {
					writer.writeAttribute( "repetitionVar" , node.getRepetitionQueryVar());
				}
                if(node.getCondition() != null && ! node.getCondition().trim().isEmpty()) {
                	writer.writeAttribute( "condition" , node.getCondition());
                	if(! evalNeedsMdLink) {
                		for(Graph.MdLink m: node.getContext().mdLink) {
                			if(! node.getCondition().contains( "$" + m.name ) ) {
                				continue;
                			}
                			evalNeedsMdLink = true;
                			break;
                		}
                	}
                }
				if(evalNeedsMdLink) {
					writer.writeAttribute( "evalNeedsMdLink" , "true" );
				}
				// Link nodes get no context flags and no parameter elements; they are marked
				// isLink, and only their executionCondition flag may be added.
				if(node.getType() != Graph.Type.LINK) {
					writer.writeAttribute( "withContext" , "true" );
					if(! node.getContext().isEmpty()) {
						writer.writeAttribute( "contextHasContent" , "true" );
					}
					if(node.getModelInfo().needParse4DynamicName()) {
						writer.writeAttribute( "dynamicName" , "true" );
					}
					if(node.getModelInfo().needParse4SemaphoreName()) {
						writer.writeAttribute( "semaphoreName" , "true" );
					}
				}
				if(node.getType() == Graph.Type.ACTION) {
					if(((Graph.Action)node).needParse()) {
						writer.writeAttribute( "hasCode" , "true" );
					}
					if(((Graph.Action)node).needParseModuleName()) {
						writer.writeAttribute( "moduleNameNeedParse" , "true" );
					} else if(((Graph.Action)node).getModuleName() != null && !(((Graph.Action)node).getModuleName().trim().isEmpty())) {
						writer.writeAttribute( "moduleName" , ((Graph.Action)node).getModuleName().trim() );
					}
				} else if(node.getType() == Graph.Type.LINK) {
					if(node.getModelInfo().needParse()) {
						writer.writeAttribute( "executionCondition" , "true" );
					}
				}
				if(node.getType() != Graph.Type.LINK) {
					for(Graph.Parameter p: node.getContext().parameter) {
						writer.writeStartElement( "parameter" );
						writer.writeAttribute( "srcId" , p.md5Id );
						writer.writeAttribute( "name" , p.name );
						if(p.needParse()) {
							writer.writeAttribute( "needParse" , "true" );
						}
						writer.writeAttribute( "value" , p.value );
			            writer.writeEndElement();
					}
				} else {
					writer.writeAttribute( "isLink" , "true" );
				}
				for(Graph.MdLink l: node.getContext().mdLink) {
					writer.writeStartElement( "mdLink" );
					writer.writeAttribute( "name" , l.name );
					// Only the last # stays a fragment separator and earlier ones are escaped:
					// a#b#c splits into a, b and c and is written as a%23b#c, then spaces become
					// %20. A target without #, or whose only # is at the end, gets just the space
					// escaping.
					String[] p = l.target.split( "#" );
					if(p.length>=2) {
						StringBuffer b = new StringBuffer();
						for(int i=0;i<p.length;i++) {
							if(i==p.length-1) {
								b.append("#");
							} else {
								if(i>0) {
									b.append("%23");	
								}
							}
							b.append( p[i] );
						}
						writer.writeAttribute( "expression" , b.toString().replace(" ", "%20") );
					} else {
						writer.writeAttribute( "expression" , l.target.replace(" ", "%20") );
					}
					writer.writeEndElement();
				}
				// Variables follow the context's sorted order; only xpath variables carry an
				// expression, and one that needs parsing is flagged instead.
				for(Graph.XslVariable v: node.getContext().getSortedVariables()) {
					writer.writeStartElement( "xslVariable" );
					writer.writeAttribute( "name" , v.name );
					writer.writeAttribute( "srcId" , v.md5Id );
					writer.writeAttribute( "type" , v.varType );
					if(v.varType.equals( "xpath" )) {
						if(! v.needParse()) {
							writer.writeAttribute( "expression" , v.code );
						} else {
							writer.writeAttribute( "needParse" , "true" );
						}
					}
					writer.writeEndElement();					
				}
				for(Graph.Node n: node.getChildren()) {
					visit(n);
				}
				writer.writeEndElement();
			}
		}
		Visitor v = new Visitor();
		v.accept( gr.getRoot() );
		return new ByteArrayInputStream(v.bos.toByteArray());
	}

	/**
	 * Output stream for __finalProc.proc that escapes bytes while attribute mode is on;
	 * generateProcCP passes it to the proc generator together with the writer that writes through
	 * it.
	 */
	public class EscapingAttributeBufferedOutputStream extends BufferedOutputStream {
		public EscapingAttributeBufferedOutputStream(OutputStream out) {
	        super(out);
	    }

		/**
		 * Attribute mode, off until setAttribute(true).
		 */
		boolean isAttribute = false;
		/**
		 * Bytes held back while they still match a prefix of "&quot;".
		 */
		List<Integer> buffer = new ArrayList<Integer>();
		boolean buffered = false;

		/**
		 * In attribute mode CR, LF and tab become character references, and "&quot;" becomes
		 * "&#34;". Every other byte, including a lone '&', passes through unchanged, so output
		 * only differs from input once a full match is seen.
		 */
		@Override
		public synchronized void write(int b) throws IOException {
			if(! isAttribute) {
				super.write(b);
			} else {
				String str = null;
				// The buffer holds a partial match of "&quot;". Its size is the index of the next
				// expected byte, and it never grows past six because ';' clears it.
				if(buffered) {
					int c = "&quot;".charAt(buffer.size());
					// On a mismatch the held bytes are written unchanged and the current byte is
					// then handled normally: &qx comes out as &qx, and a new & can start another
					// match.
					if(b != c) {
						buffered = false;
						for(Integer i: buffer) {
							super.write( i );
						}
						buffer.clear();
					} else {
						buffer.add( b );
						if(b != ';') {
							return;
						}
						buffered = false;
						buffer.clear();
						// All four replacement strings are five characters long, matching the
						// fixed loop below.
						str = "&#34;";
					}
				}
				if(b == 13) {
					str= "&#xD;";
				} else if(b == 10) {
					str= "&#xA;";
				} else if(b == 9) {
					str= "&#x9;";
				} else if(b == '&') {
					buffer.add( b );
					buffered = true;
					return;
				}
				if(str != null) {
					// The reference goes back through write, so its leading & is buffered and then
					// released when the next byte, #, fails to match q; the bytes reach the stream
					// unchanged.
					for(int i=0; i<5; i++) {
						write( str.charAt( i ));
					}
					return;
				}
				super.write(b);
			}
		}

		public void setAttribute(boolean b) {
			isAttribute = b;
		}
	}

	/**
	 * Writes __finalProc.proc with XSLProcGenerator from the graph, its delivery graph and the
	 * delivery pass results, and returns the generator's result. The escaping stream is passed to
	 * the generator together with the writer built on it.
	 */
	private String generateProcCP(Graph graph, XMLOutputFactory fact, TransformerFactory factory, File outputFolder, GenerationHelper mapCode, String defaultScriptingEngine) throws XMLStreamException, Exception {
		XMLStreamWriter writer = null;
		EscapingAttributeBufferedOutputStream os = null;
		InputStream is = null;
		try {
			writer = fact.createXMLStreamWriter(os = new EscapingAttributeBufferedOutputStream(new FileOutputStream(new File(outputFolder, "__finalProc.proc"))), "UTF-8");
        	XSLProcGenerator gen = new XSLProcGenerator(writer, defaultScriptingEngine);
        	return gen.generate(graph, graph.getDeliveryGraph(), mapCode, os);
	   } finally {
			if (writer != null) {
				writer.close();
			}
			if(os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Turns a path into a string the URI parser accepts: backslashes become slashes and space, #,
	 * [, ], {, }, ^ and ` are percent-encoded, so C:\a b becomes C:/a%20b. A parse error at a % is
	 * handled by encoding that % as %25 and retrying, so 50%off becomes 50%25off.
	 */
	public static String formatURI( String s ) {
		String u = s.replace(" ","%20")
					.replace("#", "%23")
					.replace("\\", "/")
					.replace("[", "%5B")
					.replace("]", "%5D")
					.replace("{", "%7B")
					.replace("}", "%7D")
					.replace("^", "%5E")
					.replace("`", "%60");
		String backup = s;
		boolean handled = false;
		URI uri = null;
		do {
			try {
				uri = new URI(u); 
				handled = true;
			} catch(URISyntaxException ex) {
				int i = ex.getIndex();
				// Each retry encodes one more %, so the loop ends once every bad % is encoded; an
				// error at any other character returns the input unchanged.
				if(u.charAt( i ) == '%') {
					u = u.substring( 0 ,i) + "%25" + u.substring( i + 1);
					handled = false;
				} else {
					return backup;
				}
			}
		} while(!handled);
		return u;
	}
	
	/**
	 * Decodes the escapes formatURI adds, and also %26 to &; %25 stays encoded and slashes are not
	 * turned back into backslashes.
	 */
	public static String unformatURI(String uriStr) {
		return uriStr.replace("%20", " ")
							.replace("%23", "#")
							.replace("%5B", "[")
							.replace("%5D", "]")
							.replace("%26", "&")
							.replace("%7B", "{")
							.replace("%7D" ,"}")
							.replace("%5E", "^")
							.replace("%60", "`")
							 ;
	}



	/**
	 * File.toURI gives an absolute file URI, resolving a relative path against the working
	 * directory, which the File(URI) call in generateXSL requires.
	 */
	private URI initOneProcURI(String procResourceURI) throws URISyntaxException {
		return new File(procResourceURI).toURI();
	}


}
