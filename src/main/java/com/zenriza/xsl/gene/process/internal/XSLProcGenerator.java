/*
 * Serializes an instantiated process tree into XML through a StAX writer. generate starts the
 * document and hands the root NodeInfo to a GraphVisitor, which recursively writes one element per
 * process or action node with its links, parameters, altIds and result code, then ends and closes
 * the writer. Attribute values that can hold generated text go through wrappers that toggle
 * escaping on the shared EscapingAttributeBufferedOutputStream, so generate must store that stream
 * before visiting. For the root node, XML held by the helper's mdStuffToInject stream is parsed
 * with SAX and copied in by InjectionContentHandler: metaDataLink parts before the links,
 * connection parts after the children.
 */
package com.zenriza.xsl.gene.process.internal;

import com.zenriza.a.PasswordManagerI;
import com.zenriza.xsl.gene.process.GenerationEventHandler.NodeInfo;
import com.zenriza.xsl.gene.process.Graph;
import com.zenriza.xsl.gene.process.Graph.Action;
import com.zenriza.xsl.gene.process.Graph.AltId;
import com.zenriza.xsl.gene.process.Graph.ModelInfo;
import com.zenriza.xsl.gene.process.Graph.Node;
import com.zenriza.xsl.gene.process.Graph.Type;
import com.zenriza.xsl.gene.process.internal.OneProcCompilation.EscapingAttributeBufferedOutputStream;
import com.zenriza.xsl.gene.process.internal.OneProcCompilation.GenerationHelper;
import com.semarchy.xdi.engine.common.DeliveryChecksumCertifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Génère le procédé.
 */
public class XSLProcGenerator {

	/**
	 * Writer du contenu XML.
	 */
	private XMLStreamWriter writer;

	/**
	 * Défini à la génération de l'AltId ayant comme origin compilation
	 */
	private String processCompilationAltId;
	
	/**
	 * Stocke la référence sur le EscapingAttributeBufferedOutputStream support du writer
	 */
	private EscapingAttributeBufferedOutputStream escapedBufferOutputStream;
	/**
	 * Moteur de script par défaut utilisé pour encapsuler les ExecutionCondition
	 */
	private String defaultScriptingEngine;
	
	/**
	 * The writer is closed at the end of generate, so one instance produces a single document.
	 */
	public XSLProcGenerator (XMLStreamWriter writer, String defaultScriptingEngine) {
		this.writer = writer;
		this.defaultScriptingEngine = defaultScriptingEngine;
	}
	
	/**
	 * Selects which top-level fragment of the injected XML gets copied into the output.
	 */
	private enum InjectionMode {
		CONNECTION,
		METADATALINK
	}
	/**
	 * Parser XML Content Handler utilisé pour injecter les parties resources de connexion
	 * et les parties du MDL (metaDatalink) dans le processus généré
	 *
	 */
	class InjectionContentHandler implements ContentHandler, LexicalHandler {
		/**
		 * True while the parser is inside a matching subtree, so the matching element and
		 * everything nested in it are copied and nothing outside it.
		 */
		boolean shouldWrite = false;
		InjectionMode mode;
		/**
		 * Non-null only between startCDATA and endCDATA of a copied subtree; characters arriving
		 * then are collected so the section is written back as one CDATA block instead of escaped
		 * text.
		 */
		StringBuffer cDataBuffer = null;
		
		public InjectionContentHandler (InjectionMode mode) {
			this.mode = mode;
		}
		
		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException {
			// Matching uses localName, which the namespace-aware parser fills in; once copying has
			// started, a nested element of the same name does not restart it.
			if (!shouldWrite) {
				
				if ((mode == InjectionMode.CONNECTION && localName.equals("connection")) ||
					(mode == InjectionMode.METADATALINK && localName.equals("metaDataLink"))) {
					shouldWrite = true;
				}
			}
			
			if (shouldWrite) {
				try {
					// The qualified name is written as plain text, and startPrefixMapping does
					// nothing, so no namespace declarations are copied with it.
					writer.writeStartElement(qName);
					for (int i = 0; i < atts.getLength(); i++) {
						// Escaping is switched on only around each attribute write, so the
						// underlying stream escapes attribute content and nothing else; attributes
						// are written under their local name.
						escapedBufferOutputStream.setAttribute(true);
						writer.writeAttribute(atts.getLocalName(i), atts.getValue(i));
						escapedBufferOutputStream.setAttribute(false);
					}
				} catch (Exception ex) {
					// Wrapping in SAXException stops the parse; writeXmlStuff then rewraps the
					// failure as an XMLStreamException.
					throw new SAXException(ex);
				}
			}
		}

		@Override
		public void startDocument() throws SAXException {
			
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
			
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The end tag is written before shouldWrite is cleared, so the closing tag of the
			// matching element itself is still copied.
			if (shouldWrite) {
				try {
					writer.writeEndElement();
				} catch (Exception ex) {
					throw new SAXException(ex);
				}
				
				// Copying ends at the first closing tag with the matching name; a later matching
				// element starts a new copied subtree.
				if (mode == InjectionMode.CONNECTION && localName.equals("connection")) {
					shouldWrite = false;
				} else if (mode == InjectionMode.METADATALINK && localName.equals("metaDataLink")) {
					shouldWrite = false;
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (shouldWrite) {
				// Text outside a CDATA section is written as text.
				if (cDataBuffer != null) {
					cDataBuffer.append(ch, start, length);
				} else {
					try {
						writer.writeCharacters(ch, start, length);
					} catch (XMLStreamException ex) {
						throw new SAXException(ex);
					}
				}
			}
		}

		// LexicalHandler - pour récupérer les CDATA
		
		@Override
		public void startDTD(String name, String publicId, String systemId) throws SAXException {
			
		}

		@Override
		public void endDTD() throws SAXException {
			
		}

		@Override
		public void startEntity(String name) throws SAXException {
			
		}

		@Override
		public void endEntity(String name) throws SAXException {
			
		}

		@Override
		public void startCDATA() throws SAXException {
			// CDATA outside a copied subtree is not buffered, so characters() drops its content
			// like any other text there.
			if (shouldWrite) {
				cDataBuffer = new StringBuffer();
			}
		}

		@Override
		public void endCDATA() throws SAXException {
			if (shouldWrite) {
				try {
					writer.writeCData(cDataBuffer.toString());
				} catch (XMLStreamException ex) {
					throw new SAXException(ex);
				}
				
				// Clearing the buffer sends later characters straight to the writer again.
				cDataBuffer = null;
			}
		}

		@Override
		public void comment(char[] ch, int start, int length) throws SAXException {
			
		}
		
	}
	
	/**
	 * Visiteur récursif du processus généré.
	 */
	class GraphVisitor {
		/**
		 * Supplies generated code strings looked up by keys of the form "<nodeId>.<suffix>", plus
		 * the stream of XML to inject.
		 */
		GenerationHelper mapCode;

		/**
		 * Records every normalized id already written; a second node with the same id aborts
		 * generation.
		 */
		HashMap<String, NodeInfo> writtenNodeInfoMap = new HashMap<String, NodeInfo>();
		
		/**
		 * Constructeur.
		 * @param mapCode
		 */
		GraphVisitor (GenerationHelper mapCode) {
			this.mapCode = mapCode;
		}
		
		/**
		 * Démarre la visite de l'arbre.
		 * @param root
		 * @throws XMLStreamException
		 */
		public void accept(NodeInfo root) throws XMLStreamException {
			// A visitor is created per generate call, so the duplicate-id map covers exactly one
			// document.
			visit (root);
		}

		/**
		 * Used for values that can contain generated or user text (conditions, parameter values,
		 * dynamic and semaphore names, metaInf); ids, names and fixed values go straight to the
		 * writer.
		 */
		void writeAttribute (String name, String value) throws XMLStreamException {
			escapedBufferOutputStream.setAttribute(true);
			writer.writeAttribute(name, value);
			escapedBufferOutputStream.setAttribute(false);
		}
		
		/**
		 * Perform the write in the generation stream.
		 * @param n
		 * @throws XMLStreamException
		 */
		public void visit(NodeInfo n) throws XMLStreamException {

			// PROCESS and ACTION nodes get a tag name; LINK nodes are skipped because links are
			// written as link elements of their source node.
			String tagName = getTagName(n.getNode());
			
			// tagName will be null if & only if node is a LINK ; those nodes
			// should not be written here.
			if (tagName == null && n.getNode().getType() == Graph.Type.LINK) {
				return;
			}
			
			// Tag name
			writer.writeStartElement(tagName);
			
			// Set once, for the node without a parent, to trigger the namespace declaration and
			// both injections.
			boolean isRoot = false;

			// Namespace name
			if (n.getNode().getParent() == null) {
				// The namespace is declared only on the root element, which getTagName names
				// proc:process when it is a process.
				writer.writeNamespace("proc", "http://www.example.org/proc");
				isRoot = true;
			}
			
			// ID
			writer.writeAttribute("id", n.getNormalizedId());

			// put returns the earlier mapping, so a non-null result means the normalized id was
			// already emitted.
			NodeInfo existingNode = this.writtenNodeInfoMap.put(n.getNormalizedId(), n);
			if (null != existingNode) {
				// We had twice the same node !
				StringBuffer buf = new StringBuffer(n.getNode().getDiagnosticPath());
				// When the same Node object is reached twice its path is listed once; two distinct
				// nodes sharing an id list both paths.
				if (n.getNode() != existingNode.getNode()) {
					buf.append("\n" + existingNode.getNode().getDiagnosticPath());
				}
				throw new XMLStreamException(String.format(Messages.XSLProcGenerator_0, existingNode.getName(), buf.toString()));
			}
			
			// Name
			writer.writeAttribute("name", n.getName());
			
			// Flag isBeginAction du nœud
			writer.writeAttribute("isBeginAction", n.isBegin());
			
			// Si n est une action, on va générer la module correspondant (module=)
			if (n.getNode().getType() == Type.ACTION) {
				// Un module généré vide n'est pas écrit ; on utilise alors
				// le nom de module de l'action s'il est défini.
				
				String module = mapCode.generatedCode.getCode(n.getId() + ".module");
				// A generated module that is null or blank, such as "  ", falls back to the
				// action's module name; with neither, no module attribute is written.
				if (module != null && !module.trim().isEmpty()) {
					writer.writeAttribute("module", module);
				} else if (((Action) n.getNode()).getModuleName() != null) {
					writer.writeAttribute("module", ((Action) n.getNode()).getModuleName());
				}
			}
			
			// Other attributes
			this.writeAttributes(n, n.getNode().getModelInfo());
			
			if (isRoot) {
				// Injected metaDataLink content must follow the root's attributes, because StAX
				// accepts attributes only before any child content.
				this.writeXmlStuff (InjectionMode.METADATALINK);
			}
			
			// Ajout de lien entre actions : les outputs de n
			// Pour chaque output de n
			for (NodeInfo o : n.getOutputSteps()) {
				// Each ModelInfo on an output yields its own link; a null or empty collection
				// yields a single link carrying no condition or mandatory attribute.
				Collection<Graph.ModelInfo> infos = n.getOutputInfo(o);
				if (infos != null && !infos.isEmpty()) {
					for (Graph.ModelInfo i : infos) {
						// Il y a autant de lien qu'il y a de ModelInfo
						boolean isBind = false;
						// Bind links get bindType DirectBind, and their execution condition is not
						// wrapped in the scripting engine.
						if (n.isOutputBind(o, i)) {
							writer.writeStartElement("bindLink");
							writer.writeAttribute("bindType", "DirectBind");
							isBind = true;
						} else {
							writer.writeStartElement("link");
						}
						// The final condition is fed into the link id, so two links between the
						// same nodes that differ only by condition get different ids.
						String cond = null;
						writer.writeAttribute("targetId", o.getNormalizedId());
						
						if (i != null)
						{
							if (i.executionCondition != null) {
								// A generated condition is looked up under
								// "<linkNodeId>|--<firstInputId>.executionCondition"; if none
								// exists, the raw condition from the model is used.
								String linkNodeId = n.getLinkNodeIdFromOutputId(o.getId(), i.srcId);
								NodeInfo linkNode = Graph.getNodeInfo(linkNodeId);
								String linkNodeInput = (linkNode == null || linkNode.getInputs().isEmpty()) ? null : linkNode.getInputs().iterator().next().getId();
								String s = mapCode.generatedCode.getCode(linkNodeId+"|--"+linkNodeInput+".executionCondition");
								if (s == null) {
									s = i.executionCondition;
								}
								// Encapsule la condition dans le moteur de script par défaut si elle ne l'est pas déjà
								if (!isBind && !s.trim().matches("(?s)%e\\([^\\)]+\\)\\{.*")) {
									// With default engine E, condition "x > 1" becomes "%e(E){x >
									// 1}e(E)%"; a value already starting "%e(X){" after trimming
									// is kept, and (?s) lets the body span lines.
									s = "%e(" + defaultScriptingEngine + "){" + s + "}e(" + defaultScriptingEngine + ")%";
								}
								cond = s;
								writeAttribute("executionCondition", s);
							}
							// Whenever a ModelInfo exists, mandatory is always written, defaulting
							// to "1" without a trigger.
							if (i.executionTrigger != null)
								writer.writeAttribute("mandatory", i.executionTrigger);
							else
								writer.writeAttribute("mandatory", "1");
							// The type "OK" is omitted from the element, though
							// generateLinkNormalizedId still includes it in the id.
							if (i.executionType != null && !i.executionType.equals("OK"))
								writer.writeAttribute("executionType", i.executionType);
						}
						// Génération de l'id des link
						writer.writeAttribute("id", generateLinkNormalizedId(n, o, i, cond));	
						writer.writeEndElement();
					}
					
				} else {
					if (n.isOutputBind(o, null)) {
						writer.writeStartElement("bindLink");
						writer.writeAttribute("bindType", "DirectBind");
					} else {
						writer.writeStartElement("link");
					}
					// Génération de l'id des link
					writer.writeAttribute("id", generateLinkNormalizedId(n, o, null, null));
					writer.writeAttribute("targetId", o.getNormalizedId());
					writer.writeEndElement();
				}
			}

			// Ajout des parameter
			HashSet<String> handledParamKeys = new HashSet<String>();
			// Generated parameter values are stored under "<nodeId>.parameter.<name>".
			String baseKey = n.getId() + ".parameter.";
			for (Graph.Parameter p : n.getNode().getContext().getParameters()) {
				String key = null;
				// key is assigned only for parameters needing generation; literal ones leave it
				// null, and null is what gets added to handledParamKeys.
				String val = p.needGeneration() ? mapCode.generatedCode.getCode(key = baseKey + p.name) : p.value;
				// A parameter whose value resolves to null is not written at all.
				if (val != null) {
					handledParamKeys.add(key);
					writer.writeStartElement("parameter");
					writer.writeAttribute("name", p.name);
					writer.writeAttribute("type", p.type);
					// génération du checksum
					if (p.name.equals("CERTIFICATION_CHECKSUM") && n.getNode().getType() == Type.ACTION) {
						// The checksum replaces the resolved value and is computed over the action
						// code with CR and LF removed, so code differing only in line endings gets
						// the same checksum.
						String code = ((Action) n.getNode()).needParse() ? mapCode.generatedCode.getCode(n.getId() + ".code") : ((Action) n.getNode()).getActionCode();
						code = code.replace("\r", "").replace("\n", "");
						val = DeliveryChecksumCertifier.getChecksumHelper(PasswordManagerI.b)
								.generateCertifiedCheckSum(code, true);
					}
					writeAttribute("value", val);
					if (p.input != null)
						writer.writeAttribute("input", p.input);
					if (p.output != null)
						writer.writeAttribute("output", p.output);
					if (p.fault != null)
						writer.writeAttribute("fault", p.fault);
					writer.writeEndElement();					
				}				
			}
			
			// On ajoute uniquement les "parameter" internes qui n'ont pas d'id dans les parameters "métier" (via leur nom)
			if (n.getNode().getType() == Type.ACTION) {
				// Writes stored parameters of this action not already handled above; for key
				// "A1.parameter.TIMEOUT" the name is "TIMEOUT" and the type is always String.
				for (String s : mapCode.generatedCode.getStoredParameterKeys(n.getId(), handledParamKeys)) {

					String val = mapCode.generatedCode.getCode(s);
					String name = s.substring(s.lastIndexOf(".") + 1);
					String type =  "String";
					
					if (val != null) {
						writer.writeStartElement("parameter");
						writer.writeAttribute("name", name);
						writer.writeAttribute("type", type);
						writeAttribute("value", val);
						writer.writeEndElement();					
					}				
				}
			}
			
			// Add AltId
			for (AltId a : n.getNode().getAltId()) {
				// Only the first compilation altId met in depth-first order is kept and returned
				// by generate; the field is never reset.
				if (processCompilationAltId == null && a.origin.equals("compilation")) {
					processCompilationAltId = a.value;
				}
				writer.writeStartElement("altId");
				writer.writeAttribute("value", a.value);
				writer.writeAttribute("origin", a.origin);
				writer.writeEndElement();
			}
			
			// A node inside an iteration gets two more altIds; the mode is Parallelize for any
			// repetition type other than null or "Sequential".
			if (n.isInIteration()) {
				writer.writeStartElement("altId");
				writer.writeAttribute("value", n.getIterationGroup());
				writer.writeAttribute("origin", "iterationGroup");
				writer.writeEndElement();
				if (n.getNode().getRepetitionType() != null && !n.getNode().getRepetitionType().equals("Sequential")) {					
					writer.writeStartElement("altId");
					writer.writeAttribute("value", "Parallelize");
					writer.writeAttribute("origin", "iterationMode");
					writer.writeEndElement();
					
				} else {
					writer.writeStartElement("altId");
					writer.writeAttribute("value", "Sequential");
					writer.writeAttribute("origin", "iterationMode");
					writer.writeEndElement();
					
				}
			}

			// Si n est une action, on va générer le code de la sortie
			if (n.getNode().getType() == Type.ACTION) {
				// Uses generated code when the action needs parsing, otherwise its literal code;
				// null or blank code leaves out resultCode, and non-blank code goes in a CDATA
				// section.
				String code = ((Action) n.getNode()).needParse() ? mapCode.generatedCode.getCode(n.getId() + ".code") : ((Action) n.getNode()).getActionCode();
				if (code != null && !code.trim().isEmpty()) {				
					writer.writeStartElement("resultCode");
					writer.writeCData(code);
					writer.writeEndElement();
				}
			}
			
			// Récursivité ensuite
			for (NodeInfo c : n.getChildren()) {
				// Children are written inside the parent element, depth-first, after all of the
				// parent's own content.
				visit(c);
			}
			
			if (isRoot) {
				// Connection content is injected after every child, just before the root element
				// closes.
				this.writeXmlStuff(InjectionMode.CONNECTION);
			}
			
			writer.writeEndElement();
		}
	
		/**
		 * Example: source "A", target "B", not bound, trigger "1", type "OK", no condition gives
		 * "A|B|1|OK|", which is then hashed by Graph.MD5.
		 */
		private String generateLinkNormalizedId (NodeInfo src, NodeInfo trg, ModelInfo i, String cond) {
			StringBuffer b = new StringBuffer ();
			b.append(src.getNormalizedId());
			b.append("|");
			b.append(trg.getNormalizedId());
			b.append("|");
			// The bind check here calls isOutputBind again with the same arguments as visit, so
			// the id and the element kind agree.
			if (src.isOutputBind(trg, i)) {
				b.append("bind");
				b.append("|");
			}
			
			if (i != null) {
				if (i.executionTrigger != null)
				{
					b.append(i.executionTrigger);
					b.append("|");
				}
				if(i.executionType != null) {
					b.append(i.executionType);
					b.append("|");
				}
			}
			
			// The condition is appended last and unescaped, after any wrapping done in visit.
			if (cond != null) {
				b.append(cond);
			}
			
			return Graph.MD5 (b.toString());
		}
		
		/**
		 * Ecrit les parties xml issues de la compilation
		 * @param mode
		 * @throws XMLStreamException
		 */
		private void writeXmlStuff (InjectionMode mode) throws XMLStreamException {
			SAXParserFactory parserFactory;
			try {
				parserFactory = SAXParserFactory.newInstance();
				// External general and parameter entities are turned off for the injected XML.
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				// Namespace awareness is needed because the handler matches on localName.
				parserFactory.setNamespaceAware(true);
	    		SAXParser parser = parserFactory.newSAXParser();
	            XMLReader saxReader = parser.getXMLReader();
	            InjectionContentHandler handler = new InjectionContentHandler(mode);
	            // Registering the handler as lexical handler is what delivers the startCDATA and
	            // endCDATA events.
	            saxReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
	            saxReader.setContentHandler(handler);	            
	            
	            // The same stream is parsed twice for the root, once per mode, so it is reset
	            // before each parse; it is closed after each parse as well.
	            mapCode.mdStuffToInject.reset();
	            Reader reader = new BufferedReader(new InputStreamReader(mapCode.mdStuffToInject, "UTF-8"));
	            InputSource source = new InputSource(reader);
	            try {
	            	saxReader.parse(source);
	            } finally {
	            	reader.close();
	            	mapCode.mdStuffToInject.close();
	            }

	        } catch (Throwable t) {
	        	// Any failure, including parser setup and wrapped writer errors, surfaces as one
	        	// XMLStreamException with the original as cause.
	        	throw new XMLStreamException(Messages.XSLProcGenerator_1, t);
	        }
		}
		
		/**
		 * Write the attributes of the node info data (mainly as action metadata).
		 * @param n
		 * @param modelInfo
		 * @throws XMLStreamException
		 */
		private void writeAttributes (NodeInfo n, ModelInfo modelInfo) throws XMLStreamException {
			
			// The dynamic name is generated when needed, otherwise taken from the model; only null
			// or empty values are skipped, so a blank value is still written.
			String dynName = modelInfo.needParse4DynamicName() ? mapCode.generatedCode.getCode(n.getId() + ".dynamicName") : modelInfo.dynamicName;
			if (dynName != null && ! dynName.isEmpty())
				writeAttribute("dynamicName", dynName);
			
			String semaphoreName = modelInfo.needParse4SemaphoreName() ? mapCode.generatedCode.getCode(n.getId()+".semaphoreName") : modelInfo.semaphoreName;
			// Unlike dynamicName, a semaphore name made only of spaces is skipped because it is
			// trimmed first.
			if (semaphoreName != null && ! semaphoreName.trim().isEmpty()) {
				writeAttribute("semaphoreName", semaphoreName);
			}
			
			// The remaining attributes are copied as is from the model info and written only when
			// non-empty.
			if (modelInfo.encrypted != null && ! modelInfo.encrypted.isEmpty())
				writer.writeAttribute("encrypted", modelInfo.encrypted);
					
			if (modelInfo.metaInf != null && ! modelInfo.metaInf.isEmpty())
				writeAttribute("metaInf", modelInfo.metaInf);
			
			if (modelInfo.nbCycles != null && ! modelInfo.nbCycles.isEmpty())
				writer.writeAttribute("nbCycles", modelInfo.nbCycles);

			if (modelInfo.restartPoint != null && ! modelInfo.restartPoint.isEmpty())
				writer.writeAttribute("restartPoint", modelInfo.restartPoint);
			
			if (modelInfo.stopBindOnError != null && ! modelInfo.stopBindOnError.isEmpty())
				writer.writeAttribute("stopBindOnError", modelInfo.stopBindOnError);
			
			if (modelInfo.toleratedErrors != null && ! modelInfo.toleratedErrors.isEmpty())
				writer.writeAttribute("toleratedError", modelInfo.toleratedErrors);
			
			if (modelInfo.technologie != null && ! modelInfo.technologie.isEmpty())
				writer.writeAttribute("technology", modelInfo.technologie);
			
			if (modelInfo.repetitionPublishParameters != null && ! modelInfo.repetitionPublishParameters.isEmpty())
				writer.writeAttribute("repetitionPublishParameters", modelInfo.repetitionPublishParameters);
		}
		
		/**
		 * Récupère le nom de balise du nœud.
		 * @param node
		 * @return
		 */
		private String getTagName(Node node) {
			// Only PROCESS and ACTION have tag names: root process gives proc:process, nested
			// process gives subProcess, action gives actionCode; other types give null.
			switch(node.getType()) {
			case PROCESS:
				if (node.getParent() == null)
					return "proc:process";
				else
					return "subProcess";
			case ACTION:
				return "actionCode";
			default:
				return null;
			}
		}
	}
	
	/**
	 * Génère le code du procédé dans la cible indiquée.
	 * @param graph Le modèle du procédé
	 * @param instanceGraph Le modèle du processus instancié
	 * @param mapCode Les informations de l'instance du processus
	 * @throws XMLStreamException
	 */
	public String generate(Graph graph, NodeInfo instanceGraph, GenerationHelper mapCode, 
			EscapingAttributeBufferedOutputStream escapedOutputStream) throws XMLStreamException {

		// Must be set before the visit, since every escaped attribute write toggles this stream.
		this.escapedBufferOutputStream = escapedOutputStream;
		
		writer.writeStartDocument("1.0");
		
		GraphVisitor visitor = new GraphVisitor(mapCode);
		visitor.accept(instanceGraph);
		
		writer.writeEndDocument();
		// Closing here makes the writer unusable for a second document.
		writer.close();

		// Null when no node carried an altId whose origin is compilation.
		return this.processCompilationAltId;
	}

}
