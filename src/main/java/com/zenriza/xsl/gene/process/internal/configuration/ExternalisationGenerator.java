/*
 * Reads a wrk1 configuration XML through SAX into a tree of node records, each with its
 * externalizable attributes and their values, then writes that tree out as an ex:externalize
 * document. prepareExternalization must run before generateConf, because the SAX callbacks build
 * the root that generateConf walks. During parsing, a stack of open nodes decides where each node
 * and attribute attaches, and maps keyed by id collect attributes and inherited attribute names.
 * When writing, each value's text is replaced by its generated code from the GenerationMap, with
 * externalization tokens resolved inside it, and each new defType triggers one icon copy into a
 * folder.
 */
package com.zenriza.xsl.gene.process.internal.configuration;

import com.zenriza.xsl.gene.GenerationMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 ** Classe permettant de generer le fichier d'externalisation (ex:externalize)
 ** a partir du contenu du fichier de configuration wrk1
 **
 */
public class ExternalisationGenerator implements ContentHandler {

	/**
	 * One ex:node record. childrenNodes and attributeInfos keep document order for output, while
	 * attributesMap, keyed by xmlName, detects an attribute repeated in the same node.
	 */
	class NodeInfo {
		String id;
		String xmlName;
		String defType;
		String name;
		List<NodeInfo> childrenNodes=new ArrayList<NodeInfo>();
		List<AttInfo>  attributeInfos=new ArrayList<AttInfo>();
		Map<String,AttInfo> attributesMap=new HashMap<String, AttInfo>();
	}
	/**
	 * One ex:attribute record whose values arrays are {text} when the value has no key and {text,
	 * key} when it has one.
	 */
	class AttInfo {
		String xmlName;
		String displayName;
		String type;
		// chaque valeur : {texte, cle optionnelle}
		List<String[]> values = new ArrayList<String[]>();
	}
	/**
	 * Registry by node id, so an ex:node that repeats an id reuses the first record and its
	 * attributes merge into it.
	 */
	private HashMap<String, NodeInfo> nodeInfo=new HashMap<String, NodeInfo>();
	private AttInfo currentAtt;
	private String[] currentAttValue;
	/**
	 * Open nodes, with the synthetic root at the bottom; new nodes and attributes attach to
	 * whichever node is on top.
	 */
	private Stack<NodeInfo> nodes=new Stack<NodeInfo>();
	private NodeInfo root=null;
	private GenerationMap generationMap;
	/**
	 * Keyed "nodeId.xmlName"; it backs getExternalizedAttributesId and the fallback lookup in
	 * write.
	 */
	private HashMap<String,AttInfo> externalizedAttributesId=new HashMap<String, AttInfo>();
	
	private File levelIconsFolder;
	
	/**
	 * Set.add returns false on a repeat, so each defType gets at most one icon attempt per
	 * generator.
	 */
	private Set<String> createdIconsLevels=new HashSet<String>();
	
	private Map<String,URI> levelsIcons;
	
	
	ExternalisationGenerator(GenerationMap generationMap, String stambiaRuntimePath,Map<String,URI> levelsIcons){
		this.generationMap=generationMap;
		this.levelIconsFolder=new File(stambiaRuntimePath+"/build/tmp/wrk2/___internal___/metadata/images");
		levelIconsFolder.mkdirs();
		this.levelsIcons=levelsIcons;
	}
	
	private Pattern externalizationRegexPattern;
	/**
	 * Maps a node id to the attribute names declared for it by ex:inheritedAttribute elements.
	 */
	private HashMap<String, Collection<String>> inheritedAttributes=new HashMap<String, Collection<String>>();

	public HashMap<String, Collection<String>> getInheritedAttributes() {
		return inheritedAttributes;
	}

	public void setDocumentLocator(Locator locator) {
		
	}

	public void startDocument() throws SAXException {
		
	}

	public void endDocument() throws SAXException {
		
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		
	}

	/**
	 * The first element, whatever its name, becomes the root. Elements are matched on the literal
	 * "ex:" qualified name, except value, which is matched on its local name. Values are kept only
	 * while currentAtt is set, so values under a reference or a repeated attribute are dropped.
	 */
	public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException {
		if (nodes.isEmpty()) {
			nodes.push(root=new NodeInfo());
		} else if (qName.equals("ex:node")) {
			createNodeInfo(atts);
		} else if (qName.equals("ex:attribute")) {
			this.currentAtt=createAttInfo(atts);
		} else if (localName.equals("value")) {
			if (this.currentAtt!=null) {
				String k=atts.getValue("key");
				if (k==null) {
					this.currentAttValue=new String[] {""};
				} else {
					// Text starts as null here, so a keyed value with no text keeps null and is
					// later written without CDATA.
					this.currentAttValue=new String[] {null,k};
				}
				currentAtt.values.add(this.currentAttValue);
			}
		} else if (qName.equals("ex:inheritedAttribute")) {
			String s=atts.getValue("attributeId");
			if (s!=null) {
				// Splits at the dots: "n1.label" gives node "n1" and attribute "label". The id
				// needs at least one dot, and any parts after the second are ignored.
				String[] p=s.split("\\.");
				String nodeId=p[0];
				String attribute=p[1];
				Collection<String> c=inheritedAttributes.get(nodeId);
				if (c==null) {
					inheritedAttributes.put(nodeId, c=new HashSet<String>());
				}
				c.add(attribute);
			}
		}
	}

	/**
	 * A new node becomes a child of the current top. A reused node is not added again, so it stays
	 * only under its first parent. It is pushed in both cases so that endElement's pop stays
	 * balanced.
	 */
	private NodeInfo createNodeInfo(Attributes atts) {
		NodeInfo res=nodeInfo.get(atts.getValue("id"));
		if (res==null) {
			res=new NodeInfo();
			res.defType=atts.getValue("defType");
			res.id=atts.getValue("id");
			res.name=atts.getValue("name");
			res.xmlName=atts.getValue("xmlName");
			nodeInfo.put(res.id,res);
			nodes.peek().childrenNodes.add(res);
		}
		nodes.push(res);
		return res;
	}
	
	public Set<String> getExternalizedAttributesId() {
		return externalizedAttributesId.keySet();
	}
	
	/**
	 * Returns null, so that values are ignored, both for a repeated xmlName in the same node and
	 * for type "reference"; a reference is also never registered.
	 */
	private AttInfo createAttInfo(Attributes atts) {
		AttInfo res=nodes.peek().attributesMap.get(atts.getValue("xmlName"));
		if (res==null) {
			res=new AttInfo();
			res.displayName=atts.getValue("displayName");
			res.type=atts.getValue("type");
			res.xmlName=atts.getValue("xmlName");
			if ("reference".equals(res.type)) {
				return null;
			}
			externalizedAttributesId.put(nodes.peek().id+"."+res.xmlName,res);
			nodes.peek().attributeInfos.add(res);
			nodes.peek().attributesMap.put(res.xmlName,res);
			return res;
		}
		return null;
	}

	/**
	 * Only ex:node pops, and the root pushed for the document element is never popped.
	 */
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if (qName.equals("ex:node")) {
			nodes.pop();
		} else if (localName.equals("value")) {
			this.currentAttValue=null;
		} else if (qName.equals("ex:attribute")) {
			this.currentAtt=null;
		}
	}

	/**
	 * SAX may split text into several chunks. The first chunk replaces a null text, and later
	 * chunks are appended. Unkeyed values start as "", so every chunk is appended to them.
	 */
	public void characters(char[] ch, int start, int length)throws SAXException {
		if (this.currentAttValue!=null) {
			if (this.currentAttValue[0]==null) {
				this.currentAttValue[0]=new String(ch,start,length);
			} else {
				this.currentAttValue[0]+=new String(ch,start,length);
			}
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		
	}

	public void processingInstruction(String target, String data) throws SAXException {
		
	}

	public void skippedEntity(String name) throws SAXException {
		
	}
	
	/**
	 * Maps a token such as prefix+index+suffix to its key "ext.<nodeId>.attribute.<attribute>".
	 */
	HashMap<String, String> externalizedValuesKeyGen=new HashMap<String, String>();
	
	HashMap<String, Integer> attributesIndex ;
	
	/**
	 * With prefix "EXT_", suffix "_" and the entry "n1.label"→3, the token "EXT_3_" maps to
	 * "ext.n1.attribute.label". Each key is split at its first dot, so it must contain one. The
	 * prefix and suffix are inserted into the regex as written: group 1 is the whole token and
	 * group 2 its digits.
	 */
	public void generateConf(XMLStreamWriter writer,HashMap<String, Integer> attributesIndex,String prefix,String suffix) throws SAXException, IOException, XMLStreamException{
		this.attributesIndex=attributesIndex;
		
		externalizationRegexPattern=Pattern.compile("("+prefix+"([0-9]+)"+suffix+")");
		for (String s:attributesIndex.keySet()) {
			Integer index=attributesIndex.get(s);
			int i=s.indexOf(".");
			String externalizedKey="ext."+s.substring(0,i)+".attribute."+s.substring(i+1);
			externalizedValuesKeyGen.put(prefix+index+suffix,externalizedKey);
		}
		
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("ex:externalize");
		writer.writeNamespace("ex", "http://www.stambia.com/externalize");
		// The root itself is not written; its children become the top-level ex:node elements.
		for (NodeInfo i:root.childrenNodes) {
			write(i,writer);
		}
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	public void prepareExternalization(InputStream wrk1ConfStream) throws Exception{
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		// Namespace awareness fills localName, which startElement needs to match value.
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader saxReader = parser.getXMLReader();
		saxReader.setContentHandler(this);
		Reader reader = new BufferedReader(new InputStreamReader(wrk1ConfStream, "UTF-8"));
		InputSource source = new InputSource(reader);
		try{
			saxReader.parse(source);
		}
		finally{
			// Closing the reader also closes the caller's stream, even when parsing fails.
			reader.close();
		}
	}
	
	/**
	 * Writes depth first: a node's attributes come before its child nodes, and every child is
	 * nested inside its parent's element.
	 */
	private void write(NodeInfo node,XMLStreamWriter writer) throws XMLStreamException{
		writer.writeStartElement("ex:node");
		writer.writeAttribute("xmlName", node.xmlName);
		if (node.name!=null) {
			writer.writeAttribute("name",node.name);
		}
		writer.writeAttribute("id",node.id);
		writer.writeAttribute("defType",node.defType);
		
		// The icon is copied the first time a defType is written, before that node's attributes.
		if (createdIconsLevels.add(node.defType)) {
			generateLevelIcon(node.defType);
		}
		
		for (AttInfo i:node.attributeInfos) {
				Integer attributeIndex = attributesIndex.get(node.id+"."+i.xmlName);
				writer.writeStartElement("ex:attribute");
				writer.writeAttribute("xmlName", i.xmlName);
				writer.writeAttribute("displayName", i.displayName);
				writer.writeAttribute("type", i.type);
				// The index is written only when attributesIndex holds "nodeId.xmlName" for this
				// attribute.
				if (attributeIndex!=null) {
					writer.writeAttribute("index", ""+attributeIndex);
				}
				for (String[] s:i.values) {
					writer.writeStartElement("value");
					if (s.length>1){
						writer.writeAttribute("key",s[1]);
					}
					// A keyed value with no text yields an empty value element.
					if (s[0]!=null) {
						// The attribute code is tried first and then the text code. Only when both
						// are missing is the parsed text written unchanged.
						String genValue= generationMap.getCode(node.id+".attribute."+i.xmlName);
						if (genValue==null) {
							genValue=generationMap.getCode(node.id+".text."+i.xmlName);
						}
						if (genValue!=null) {
							
							// remplace chaque reference externalisee par sa valeur
							Matcher m=externalizationRegexPattern.matcher(genValue);
							StringBuffer b=new StringBuffer();
							int cur=0;
							// For example, "Hi EXT_3_!" whose key has the code "Bob" becomes "Hi
							// Bob!". A token that resolves to nothing is copied back unchanged.
							while (m.find()) {
								b.append(genValue.substring(cur,m.start(1)));
								String ext=m.group(1);
								String extK=externalizedValuesKeyGen.get(ext);
								String extV=null;
								if (extK!=null) {
									extV=generationMap.getCode(extK);
								} 
								if (extV==null) {
									// Fallback: the first value text of the attribute whose index
									// equals the token's number; none when this configuration gives
									// that attribute no value (or, numbered by an earlier run, does
									// not list it).
									for (String att:attributesIndex.keySet()) {
										Integer index=attributesIndex.get(att);
										if (index.intValue()==Integer.valueOf(m.group(2)).intValue()) {
											AttInfo attInfo=externalizedAttributesId.get(att);
											extV=attInfo==null || attInfo.values.isEmpty() ? null : attInfo.values.get(0)[0];
											break;
										}
									}
								}
								if (extV!=null) {
									b.append(extV);
								} else {
									b.append(ext);
								}
								
								// Moves past the token so that the next gap, and the tail after
								// the loop, are copied from the right place.
								cur=m.end(1);
							}
							if (cur<genValue.length()) {
								b.append(genValue.substring(cur));
							}
							
							genValue=b.toString(); 

							MdXmlWriter.writeCData(writer, genValue);
						} else {
							MdXmlWriter.writeCData(writer, s[0]);
						}
					}
					
					writer.writeEndElement();
				}
				writer.writeEndElement();	
			
		}
		for (NodeInfo i:node.childrenNodes) {
			write(i,writer);
		}
		writer.writeEndElement();
	}

	/**
	 * Copies the resource at the defType's URI to "<defType>.png" in the icon folder, in chunks of
	 * 2048 bytes. A null map or a missing entry does nothing. Each stream is closed in its own
	 * try, so a failure closing the input still lets the output close.
	 */
	private void generateLevelIcon(String defType) {
		if (levelsIcons==null) {
			return;
		}
		URI uri = levelsIcons.get(defType);
		if(uri!=null) {
			InputStream is=null;
			OutputStream os=null;
			try {
				is=new BufferedInputStream(uri.toURL().openStream());
				os=new BufferedOutputStream(new FileOutputStream(levelIconsFolder.getPath()+"/"+defType+".png"));
				byte[] buffer=new byte [2048];
				int count = -1;
				
				while ((count=is.read(buffer))!=-1) {
					os.write(buffer, 0, count);			
				}
			} catch (Exception e) {
				
			} finally {
				if (is!=null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (os!=null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
