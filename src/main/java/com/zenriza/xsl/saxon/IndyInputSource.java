/*
 * Wraps a SAX InputSource, copying its character stream, system id, encoding and public id, while
 * each getByteStream() call is answered by Test.openByteStream on the wrapped source.
 */
package com.zenriza.xsl.saxon;

import com.zenriza.xsl.saxon.test.Test;

import java.io.InputStream;

import org.xml.sax.InputSource;

public class IndyInputSource extends InputSource {
	private InputSource inputSource;
	
	public IndyInputSource(InputSource inputSource) {
		super();
		this.inputSource = inputSource;
		this.setCharacterStream(inputSource.getCharacterStream());
		this.setSystemId(inputSource.getSystemId());
		this.setEncoding(inputSource.getEncoding());
		this.setPublicId(inputSource.getPublicId());
	}

	@Override
	public InputStream getByteStream() {
		return Test.openByteStream(inputSource);
	}

	
}
