/*
 * Compiles every .md XML file under a source folder tree in two passes and can also write an
 * externalized configuration file. The first pass (doPreCompile) streams each file through
 * MdXmlParser into a .tmp file under the wrk2 tree, escaping the bytes on the way, and collects
 * the attribute expressions it finds. The second pass (doCompile and generateMdFile) runs each
 * .tmp file that has expressions through one shared XSLT transformer to produce the final wrk2
 * file. compileMd is the only entry point and must come first: it creates the shared
 * GenerationMap, the optional ExternalisationGenerator and the transformer, and its finally block
 * resets that per-call state.
 */
package com.zenriza.xsl.gene.process.internal.configuration;

import com.zenriza.xsl.TransformerFactoryImpl;
import com.zenriza.xsl.gene.GenerationEvaluator;
import com.zenriza.xsl.gene.GenerationMap;
import com.zenriza.xsl.gene.process.internal.OneProcCompilation;
import com.zenriza.xsl.global.Functions;
import com.zenriza.xsl.saxon.extension.impl.AttributeReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.NodeInfo;

import org.xml.sax.InputSource;

public class MdConfigurationCompilation  {
	/**
	 * Set up in the constructor with DTD support and external entities turned off, and used for
	 * every .md file that is read.
	 */
	XMLInputFactory factory;

	/**
	 * Rewrites the bytes that the XMLStreamWriter emits for a .tmp file before they reach the
	 * file.
	 */
	private class EscapingBufferedOutputStream extends BufferedOutputStream {
		
		public EscapingBufferedOutputStream(OutputStream out) {
			super(out);
		}
		
		/**
		 * Holds the bytes of a possible "&quot;" that starts with '&'; buffered is true while any
		 * bytes are held.
		 */
		List<Integer> buffer = new ArrayList<Integer>();
		boolean buffered = false;

		@Override
		public synchronized void write(int b) throws IOException {
			byte[] escaped = null;
			
			if (this.buffered) {
				// While an '&' is held, each later byte must match the next character of "&quot;";
				// on a mismatch the held bytes go out unchanged and the current byte is then
				// handled as a fresh byte, so it can start a new hold. Example: "&qx" comes out as
				// "&q" followed by "x".
				if (b != "&quot;".charAt(this.buffer.size())) {
					this.buffered = false;
					for (Integer i : this.buffer) {
						super.write(i);
					}
					this.buffer.clear();
				} else {
					this.buffer.add(b);
					if (b != ';') {
						return;
					}
					// A complete "&quot;" is written as "&#34;", the numeric reference for the
					// same quote character.
					this.buffered = false;
					this.buffer.clear();
					escaped = "&#34;".getBytes(StandardCharsets.UTF_8);
				}
			}
			
			// CR, LF and tab are written as character references so that an XML parser keeps them
			// as they are, for example inside attribute values where it would otherwise turn them
			// into spaces.
			if (b == 13) {
				escaped = "&#xD;".getBytes(StandardCharsets.UTF_8);

			} else if (b == 10) {
				escaped = "&#xA;".getBytes(StandardCharsets.UTF_8);

			} else if (b == 9) {
				escaped = "&#x9;".getBytes(StandardCharsets.UTF_8);
			} else 	if (b == 38) {
				// An '&' is held rather than written, so "&&" writes the first '&' when the second
				// one fails to match 'q', and then holds the second.
				this.buffer.add(b);
				this.buffered = true;
				return;
			}
			
			// After a complete "&quot;" the current byte is ';', which matches no branch above, so
			// "&#34;" set earlier is what gets written here.
			if (escaped != null) {
				for (int i = 0; i < escaped.length; i++) {
					super.write(escaped[i]);
				}
			} else {
				super.write(b);
			}
		}
	}
	
	
	/**
	 * Resolves expressions for AttributeReader, using results cached in the shared GenerationMap
	 * under storageKey and otherwise evaluating them with a GenerationEvaluator.
	 */
	class SaxonDelegateExpressionEvaluator implements AttributeReader.IDelegateExpressionEvaluator {

		SaxonDelegateExpressionEvaluator() {
			// Reads aggregatedGenMap at construction, so compileMd must replace that map before
			// createTransformer builds this object.
			this.delegate = new GenerationEvaluator(aggregatedGenMap);
		};
		
		/**
		 * Stays null until createTransformer has built the transformer and passes a context made
		 * from it.
		 */
		XPathContext ctx = null;
		GenerationEvaluator delegate;

		void setContext(XPathContext ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public CharSequence evaluateExpression(String storageKey, NodeInfo node, CharSequence expression) {

			// A null storageKey turns caching off, and a value already stored for the key is
			// returned without evaluating again.
			String res = storageKey == null ? null : aggregatedGenMap.getCode(storageKey);
			
			if (res != null) {
				return res;
			}
			try {
				res = this.delegate.evaluateX(ctx, node, expression.toString());
				if (storageKey != null) {
					// Storing the result means later lookups with the same key return it without
					// evaluating again.
					aggregatedGenMap.store(storageKey, res);
				}
				return res;
			} catch (Exception e) {
				// A failed evaluation fails the transformation instead of leaving the expression text.
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Only the XML input factory is configured here, and all other state is set by compileMd.
	 */
	public MdConfigurationCompilation(String stambiaRuntimeHome) {
		this.stambiaRuntimeHome = stambiaRuntimeHome;
		this.factory = XMLInputFactory.newInstance();
		this.factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	/**
	 * Thrown by doCompile when a file is entered again while it is still in handlingSources.
	 */
	public class LoopDepenciesException extends Exception {
		private static final long serialVersionUID = 4057731534533405918L;

		public LoopDepenciesException(File mdGeneratingFile) {
			super();
			this.mdGeneratingFile = mdGeneratingFile;
		}

		final File mdGeneratingFile;

		public File getMdGeneratingFile() {
			return mdGeneratingFile;
		}

		@Override
		public String getMessage() {
			// Keeps the part of the path from the slash that follows "wrk1". Example: in
			// "/a/wrk1/x/y.md" the match is at index 2, so substring(7) gives "/x/y.md".
			int i = this.getMdGeneratingFile().getAbsolutePath().replace("\\", "/").indexOf("/wrk1/");
			return Messages.MdConfigurationCompilation_0 + this.getMdGeneratingFile().getAbsolutePath().substring(i + 5);
		}
	};

	XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	Transformer transfomer;
	String outputFolderPath;
	String confName;

	/**
	 * Absolute paths of files being compiled, used to detect a loop, and of files already done,
	 * used to skip repeats. Both are cleared at the start and end of compileMd.
	 */
	Set<String> handlingSources = new HashSet<String>();
	Set<String> handledSources = new HashSet<String>();

	ExternalisationGenerator externalizer = null;
	File configurationFolder = null;
	File confFile = null;
	File externalizedFile = null;
	
	String externalizationSuffix;
	String externalizationPrefix;

	/**
	 * Running count of externalized attributes, passed to each parser as its starting number. With
	 * preseverExternalizationOffset true it is kept across calls.
	 */
	int externalizationNumber = 0;

	/**
	 * Keys have the form nodeId + "." + attributeName, as generateMdFile shows when it looks them
	 * up.
	 */
	HashMap<String, Integer> externalizedAttributesIndexes = new HashMap<String, Integer>();
	
	private String stambiaRuntimeHome;
	
	/**
	 * Passed to the ExternalisationGenerator, so it must be set before compileMd to take effect.
	 */
	private Map<String, URI> iconsPerLevel = null;;

	public void setIconsPerLevel(Map<String, URI> iconsPerLevel) {
		this.iconsPerLevel = iconsPerLevel;
	}

	GenerationMap aggregatedGenMap = null;
	
	public void compileMd(boolean externalize, String outputFolderPath, String sourceFilePath,String modelName, String confName,
			String externalizationPrefix, String externalizationSuffix, Properties configurationValues,
			boolean preseverExternalizationOffset) throws Exception {
		// A fresh map on each call means cached evaluations never carry over from an earlier
		// compilation.
		this.aggregatedGenMap = new GenerationMap();
		this. handlingSources.clear();
		this. handledSources.clear();
		
		this.externalizationPrefix = externalizationPrefix;
		this.externalizationSuffix = externalizationSuffix;
		this.outputFolderPath = outputFolderPath;
		this.confName = confName;

		if (!preseverExternalizationOffset) {
			externalizationNumber = 0;
			this.externalizedAttributesIndexes.clear();
		}

		try {
			if (externalize) {
				
				// The configuration files are looked up in the wrk1 folder that matches the given
				// wrk2 source path.
				this.configurationFolder = new File(sourceFilePath.replace("\\", "/").replace("/wrk2", "/wrk1"));
				this.confFile = null;
				this.externalizedFile = null;
				
				// A name ending in ".conf.xml" never ends in ".conf", so each file matches at most
				// one of the two tests, and the loop stops once both have been found.
				for (String s : this.configurationFolder.list()) {
					if (s.endsWith(modelName + ".conf.xml")) {
						this.confFile = new File(this.configurationFolder, s);
					}
					if (s.endsWith(modelName + ".conf")) {
						this.externalizedFile = new File(this.configurationFolder, s);
					}
					if (this.externalizedFile != null && this.confFile != null)
						break;
				}
				
				// Without a <model>.conf.xml nothing is externalized: the files are compiled as without
				// externalization and no configuration is written.
				if (this.confFile != null) {
					this.externalizer = new ExternalisationGenerator(aggregatedGenMap, this.getStambiaRuntimeHome(), this.iconsPerLevel);
					try (InputStream is = new BufferedInputStream( new FileInputStream(this.confFile))) {
						this.externalizer.prepareExternalization(is);
					}
				}
			}
			
			// Built after the externalization setup because createTransformer reads the prefix,
			// the suffix and the shared map.
			this.transfomer = createTransformer(outputFolderPath);
			
			// All pre-compilations finish before any transformation, so every .tmp file exists
			// when the resolver may load a sibling .md.tmp. HashMap iteration leaves the compile
			// order unspecified.
			Map<File, Map<MdXmlParser.Info, String>> toCompile = new HashMap<File, Map<MdXmlParser.Info, String>>();
			
			for (File mdResourceFile : getMdFilePaths(sourceFilePath)) {
				toCompile.put(mdResourceFile,
							doPreCompile(outputFolderPath, mdResourceFile.getAbsolutePath().replace("\\", "/"),
							confName,
							configurationValues
							));
			}
			
			for (Map.Entry<File, Map<MdXmlParser.Info, String>> entry : toCompile.entrySet()) {
				if (!entry.getValue().isEmpty()) {
					doCompile(outputFolderPath, entry.getKey().getAbsolutePath().replace("\\", "/"),
							confName,
							configurationValues, externalize ? entry.getValue() : null);
				}
			}
			
			// The configuration is written into the output folder under the same name as the
			// .conf.xml file that was read.
			if (externalize && this.confFile != null) {
				XMLStreamWriter writer = null;
				
				try  {
					try {
						try ( OutputStream os = new BufferedOutputStream(
								new FileOutputStream(new File(outputFolderPath + "/" + confFile.getName()))) ){
							
							writer = this.outputFactory.createXMLStreamWriter(os, StandardCharsets.UTF_8.name());
							this.externalizer.generateConf(writer, this.externalizedAttributesIndexes, this.externalizationPrefix, this.externalizationSuffix);
							writer.flush();
						}
					} finally {
						if (writer != null) {
							writer.close();
						}
					}
				} catch (Exception ex) {
					throw new Exception(Messages.MdConfigurationCompilation_1, ex);
				}
			}
		} finally {
			// Per-call state is cleared even when compilation fails, while externalizationNumber
			// and externalizedAttributesIndexes stay for a later call that keeps the offset.
			this.externalizer = null;
			this.externalizationPrefix = null;
			this.externalizationSuffix = null;
			this.confFile = null;
			this.configurationFolder = null;
			this.confName = null;
			this.outputFolderPath = null;
			this.externalizedFile = null;
			this.transfomer = null;
			this.handlingSources.clear();
			this.handledSources.clear();
			
			Functions.clear();
		}
	}

	/**
	 * Returns an empty map for files that are not .md and for files whose wrk2 output already
	 * exists, so those files are not transformed in the second pass.
	 */
	private Map<MdXmlParser.Info, String> doPreCompile(String outputFolderPath, String sourceFilePath,
			String confName,
			Properties configurationValues
	) throws Exception {
		File mdResourceFile = new File(sourceFilePath);

	if (!sourceFilePath.endsWith(".md")) {
		return Collections.emptyMap();
	}
		File outputFile = new File(sourceFilePath.replace("\\", "/").replace("/wrk1/", "/wrk2/"));
		
		if (outputFile.exists()) {
			return Collections.emptyMap();
		}
		
			 XMLEventReader mdXmlReader = null;
			 XMLStreamWriter mdXmlWriter = null;
			 // The intermediate file sits beside the final wrk2 target, with ".tmp" added to its
			 // name.
			 File f = new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/") + ".tmp");
			 
			 if (!f.getParentFile().exists()) {
				 f.getParentFile().mkdirs();
			 }
			
			 Map<MdXmlParser.Info, String> m = null;
			 
				// Wrapping the file stream in EscapingBufferedOutputStream makes everything the
				// writer produces pass through the byte escaping.
				try (InputStream is = new BufferedInputStream(new FileInputStream(mdResourceFile)); OutputStream os = new EscapingBufferedOutputStream(new FileOutputStream(f))) {
					mdXmlReader = this.factory.createXMLEventReader(is, StandardCharsets.UTF_8.name());
					mdXmlWriter = this.outputFactory.createXMLStreamWriter(os, StandardCharsets.UTF_8.name());

					MdXmlParser parser = null;
					// With no externalizer, the parser gets only the configuration values and no
					// externalization state.
					if (this.externalizer == null) { // no externalizing
						parser = new MdXmlParser(mdXmlReader, mdXmlWriter, confName,
								configurationValues);
					} else {
						parser = new MdXmlParser(mdXmlReader, mdXmlWriter, confName,
								configurationValues, this.externalizer.getInheritedAttributes(),
								this.externalizer.getExternalizedAttributesId(), this.externalizedAttributesIndexes,
								this.externalizationPrefix, this.externalizationSuffix, this.externalizationNumber);

					}
					m = parser.parse();

					HashMap<String, Integer> res = parser.getResult();

					if (res != null) {
						// Numbering continues across files. Example: if the count was 3 and this
						// file adds 2 entries, the next file starts at 5.
						this.externalizationNumber += res.size();
						this.externalizedAttributesIndexes.putAll(res);
					}
					
					mdXmlWriter.flush();
					
				} catch (Exception ex) {
					throw new Exception(Messages.MdConfigurationCompilation_2 + mdResourceFile.getAbsolutePath(), ex);
				} finally {
					if (mdXmlWriter != null) {
						mdXmlWriter.close();
					}

					if (mdXmlReader != null) {
						mdXmlReader.close();
					}
				}

				// An empty map means there is nothing to evaluate, so the .tmp file becomes the
				// final wrk2 file directly and no transformation runs.
				if (m.isEmpty()) {
					f.renameTo(new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/")));
					return Collections.emptyMap();
				}
		
		return m;
	}
	
	/**
	 * Transforms one pre-compiled file at most once per compileMd call, and a repeat entry during
	 * handling is reported as a loop.
	 */
	private void doCompile(String outputFolderPath, String sourceFilePath,  
				String confName, Properties configurationValues, 
				 Map<MdXmlParser.Info, String> m) throws Exception {

		File mdResourceFile = new File(sourceFilePath);
		
		if (!sourceFilePath.endsWith(".md")) {
			return;
		}
		

		if (this.handledSources.contains(mdResourceFile.getAbsolutePath())) {
			return;
		}

		if (!this.handlingSources.add(mdResourceFile.getAbsolutePath())) {
			throw new LoopDepenciesException(mdResourceFile);
		}

		// The expression map is dropped when there is no externalizer, even if one was passed in.
		generateMdFile(mdResourceFile, this.externalizer == null ? null : m, this.transfomer);
		
		this.handlingSources.remove(sourceFilePath);
		this.handledSources.add(mdResourceFile.getAbsolutePath());
	}
	

	/**
	 * Builds the custom factory's transformer for the bundled stylesheet. The factory
	 * configuration, the resolver and the evaluator context must all be in place in this order.
	 */
	private Transformer createTransformer( String outputFolderPath) throws Exception {
		
		SaxonDelegateExpressionEvaluator delegateExpressionEvaluator = new SaxonDelegateExpressionEvaluator();
		
		TransformerFactory trFactory = TransformerFactory.newInstance(
				"com.zenriza.xsl.TransformerFactoryImpl", TransformerFactoryImpl.class.getClassLoader());

		// Empty strings are the JAXP setting that allows no protocol for external DTDs or
		// stylesheets.
		trFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		trFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

		com.zenriza.xsl.saxon.extension.impl.Configuration4Generation cfg = new com.zenriza.xsl.saxon.extension.impl.Configuration4Generation();
		
		// The prefix and suffix are placed into the pattern without quoting. Example: with prefix
		// "EXT_" and suffix "_", the value "a EXT_12_ b" matches.
		cfg.setExternalizedExpressionsRegex(".*" + this.externalizationPrefix + "[0-9]+" + this.externalizationSuffix + ".*");
		
		((AttributeReader)cfg.getValueResolver()).setEvaluator(delegateExpressionEvaluator);
		cfg.setGenerationMap4ExternalizedAttributes(aggregatedGenMap.getAll());
		
		((TransformerFactoryImpl) trFactory).setConfiguration(cfg);

		// Paths ending in .md or .md.tmp resolve against the folder of the base URI. Other paths
		// are used as-is when they start with "file:", and otherwise resolve under the runtime
		// home's build/xsl folder.
		URIResolver uriResolver = new URIResolver() {

			@Override
			public Source resolve(String href, String base) throws TransformerException {
				try {
					
					if (href.endsWith(".md") || href.endsWith(".md.tmp")) {
						URI uri =new URI(OneProcCompilation.formatURI(base.substring(0, base.lastIndexOf("/")) + "/" + href));
						
						uri = uri.normalize();
						
						SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(uri.toURL().openStream())));
						src.setSystemId(uri.toString());
						return src;
					} else {
						URI uri = null;
						if(href.startsWith("file:")) {
							uri = new URI(OneProcCompilation.formatURI(href));
						}
						else {
							// xslt file case
							String s = MdConfigurationCompilation.this.getStambiaRuntimeHome() + "/build";					
							s += "/xsl/" + href;
							if(!s.startsWith("/"))
								s = "/" + s;
							uri = new URI("file:" + OneProcCompilation.formatURI(s));
						}
						uri = uri.normalize();
						
						File f = new File(uri);
						
						if (!f.exists() || !f.isFile()) {
							// Returning null hands resolution back to the processor's default
							// behaviour, which also happens after any exception.
							return null;
						}
						
						SAXSource src = new SAXSource(new InputSource(new BufferedInputStream(
								uri.toURL().openStream())));
						src.setSystemId(uri.toString());
						return src;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		};

		trFactory.setURIResolver(uriResolver);

		SAXSource xslSource = createXSL();
		
		// Gives the in-memory stylesheet a base URI inside the output folder, so relative hrefs
		// resolve from there.
		xslSource.setSystemId("file:" + outputFolderPath +"/foo1"); 
		
		Transformer tr = trFactory.newTransformer(xslSource);
		
		// The cast requires the transformer returned by the custom factory to be a Saxon
		// Controller.
		delegateExpressionEvaluator.setContext(new XPathContextMajor((Controller) tr));
		
		return tr;
	}
	
	/**
	 * Transforms the .tmp file into "<target>.out" and renames that to the final wrk2 file in the
	 * finally block, so the rename is attempted even when the transformation fails.
	 */
	private Map<String, String> generateMdFile(File mdResourceFile, Map<MdXmlParser.Info, String> m, Transformer tr) throws Exception{

	 File f = new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/") + ".tmp");
	  
	  GenerationEvaluator evaluator = new GenerationEvaluator(this.aggregatedGenMap);
	  
	  File ff = new File(mdResourceFile.getAbsolutePath().replace("\\", "/").replace("/wrk1/", "/wrk2/"));
	  
	  if (!ff.getParentFile().exists()) {
			 ff.getParentFile().mkdirs();
		 }
	  
	  
		if (tr != null) {
			try (InputStream is = new BufferedInputStream(new FileInputStream(f));
					OutputStream os =new BufferedOutputStream(new FileOutputStream(ff.getAbsolutePath() + ".out"))){
			
				SAXSource src = new SAXSource(new InputSource(is));
				src.setSystemId(f.toURI().toString());
				
				StreamResult outputTarget = new StreamResult(os);
				
				if(m != null) {
					for (MdXmlParser.Info i : m.keySet()) {
						// An externalized attribute is registered twice: once under an "ext." key,
						// such as "ext.n1.<type>.name", and once under the plain key.
						if (this.externalizedAttributesIndexes.keySet().contains(i.getNodeId() + "." + i.getAttributeName())) {
							evaluator.addEvaluationExpression(
									i.getNodeId(),
									i.getNodePath(),
									"ext." + i.getNodeId() + "." + i.getXMLEntityType() + "." + i.getAttributeName(),
									m.get(i)
									);
						}
						evaluator.addEvaluationExpression(
								i.getNodeId(),
								i.getNodePath(),
								i.getNodeId() + "." + i.getXMLEntityType() + "." + i.getAttributeName(),
								m.get(i));
					}
				}
				// The evaluator reaches the stylesheet as the "generationEvaluator" parameter and
				// is replaced for each file.
				tr.setParameter("generationEvaluator", evaluator);

				tr.transform(src, outputTarget);
			}catch (Exception ex) {
				throw new Exception(Messages.MdConfigurationCompilation_3 + f, ex);
				
			} finally {
				new File(ff.getAbsolutePath() + ".out").renameTo(ff);
			}
		}
		
		return aggregatedGenMap.getAll();
	}
	
	/**
	 * Reads the bundled evalgraph.xsl resource fully into memory and wraps the bytes as a SAX
	 * source.
	 */
	private SAXSource createXSL() throws IOException {
		ByteArrayOutputStream evalOs = new ByteArrayOutputStream();
		try (InputStream is = new BufferedInputStream(getClass().getResourceAsStream("evalgraph.xsl"))) {
			byte[] buf = new byte[2048];
			int sz = -1;

			while ((sz = is.read(buf)) != -1) {
				evalOs.write(buf, 0, sz);
			}
			evalOs.flush();
			evalOs.close();
		}
		return new SAXSource(new InputSource(new BufferedInputStream(
				new ByteArrayInputStream(evalOs.toByteArray()))));

	}

	/**
	 * Walks the folder tree depth-first and collects every file whose name ends in ".md".
	 */
	private List<File> getMdFilePaths(String folderPath) {
		File f = new File(folderPath);
		List<File> res = new ArrayList<File>();

		for (File c : f.listFiles()) {
			if (c.isDirectory()) {
				res.addAll(getMdFilePaths(c.getAbsolutePath()));
			} else if (c.getName().endsWith(".md")) {
				res.add(c);
			}

		}
		return res;
	}

	private String getStambiaRuntimeHome() {
		return this.stambiaRuntimeHome;
	}
	
}
