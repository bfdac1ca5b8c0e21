/*
 * XMLCatalog built as a copy of another catalog's path, description, location, project and refid,
 * whose resolve() post-processes the Source the inherited resolution returns.
 */
package com.zenriza.xsl.saxon;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.apache.tools.ant.types.XMLCatalog;

/**
 * Indy XMLCatalog override. Wraps resolved XSL sources in an {@link IndyInputSource}.
 */
public class IndyResolver extends XMLCatalog {
	
	public IndyResolver(XMLCatalog xmlCatalog) {
		this.createCatalogPath().append(xmlCatalog.getCatalogPath());
		this.setDescription(xmlCatalog.getDescription());
		this.setLocation(xmlCatalog.getLocation());
		this.setProject(xmlCatalog.getProject());
		this.setRefid(xmlCatalog.getRefid());
		
		
	}
	
	public Source resolve(String href, String base) throws TransformerException {
		Source s = super.resolve(href, base);
		
		// Only SAX sources whose system id ends in "xsl" are changed; other source kinds, and ids
		// such as "a.xml", are returned untouched.
		if (s instanceof SAXSource && s.getSystemId().endsWith("xsl")) {
			((SAXSource) s).setInputSource(new IndyInputSource(((SAXSource) s).getInputSource()));
		}
		return s;
		
	}

	
	
	
}
