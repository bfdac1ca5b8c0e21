package com.zenriza.xsl.saxon.test;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.semarchy.xdi.engine.common.exceptions.OtherExceptionI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * A static cache and a singleton instance that the decoding methods use to create XslFile entries.
 */
public class Test {
	
	/**
	 * Pairs a stylesheet's decoded bytes with the modification time of its file. It is a
	 * non-static inner class, so instances are created through INSTANCE.
	 */
	class XslFile{
		long fileDate;
		byte[] bytes;
	}
	
	/**
	 * Keyed by system id and shared by every call. Each decode replaces the entry stored for that
	 * id.
	 */
	private static Map<String,XslFile> map = new HashMap<String, Test.XslFile>();
	
	
	/**
	 * Reads the source as text, line by line. If the first line does not start with the marker, it
	 * resets the stream and returns it unchanged. Otherwise it decodes the text after the marker,
	 * caches the bytes, writes them beside the source and returns them.
	 */
	public static InputStream bBak(InputSource inputSource) {
		SemaphoreManagerI smi = null;
		try {
			smi = new SemaphoreManagerI();
		} catch (OtherExceptionI e1) {
			e1.printStackTrace();
		}
		smi.getIsSemaphore("Incorrect Semaphore");
		String sd = inputSource.getSystemId();
		File f = new File(sd.substring(6));
		long ld = f.lastModified();
		
		InputStream is = inputSource.getByteStream();
		// The large limit lets reset return to the start after whole lines have been read. The
		// stream must support mark, which openByteStream ensures by wrapping it.
		is.mark(1999999999);
		String ret = "";
		
		BufferedReader br = null;
		br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		
		try {
			int i = 0;
			while ((line = br.readLine()) != null) {
				// Only the first line is tested for the marker. Later lines are collected whatever
				// they hold.
				if(i++==0){
					if(!line.startsWith(smi.getStringAsciiInfo("ACD8D67EE2F7C20DFD3013AA7B887D9E"))){
						is.reset();
						return is;
					}
				}
				// Lines are rejoined with "\n", so any original line endings become "\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OtherExceptionI e) {
			e.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ret = sb.toString();
		
		try {
			if(ret.startsWith(smi.getStringAsciiInfo("ACD8D67EE2F7C20DFD3013AA7B887D9E"))){
				// substring(9) drops the nine-character marker. The rest is turned into bytes with
				// the platform charset before decoding.
				byte[] b = smi.unsetByteSemaphore(ret.substring(9).getBytes());
				XslFile xslFile = INSTANCE.new XslFile();
				xslFile.fileDate=ld;
				xslFile.bytes=b;
				
				// The int 2 is concatenated as text, so a system id of "file:/tmp/a.xsl" gives the
				// path "/tmp/a.xsl2.xsl".
				File f2 = new File(sd.substring(5) + 2+".xsl");
				
				map.put(sd, xslFile);
				
				try (FileOutputStream out = new FileOutputStream(f2)) {
				    out.write(b);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return new ByteArrayInputStream(b);    
			}
		} catch (OtherExceptionI e) {
			e.printStackTrace();
		}
		
		// Reached when marker matching or decoding throws, or when the text does not start with
		// the marker. It returns the collected text as bytes.
		return new BufferedInputStream(new ByteArrayInputStream(ret.getBytes()));
		   
	}
	/**
	 * Used only as the outer instance for creating XslFile objects from the static methods.
	 */
	static Test INSTANCE = new Test();

	/**
	 * Stylesheet bytes for IndyInputSource: the source's byte stream, or the document of its system
	 * id when it has none, handed through a(). A source that holds characters, or that cannot be
	 * opened, gives null so the parser reads it the usual way.
	 */
	public static InputStream openByteStream(InputSource inputSource) {
		InputStream is = inputSource.getByteStream();
		if (is == null) {
			if (inputSource.getCharacterStream() != null || inputSource.getSystemId() == null) {
				return null;
			}
			try {
				is = new URL(inputSource.getSystemId()).openStream();
			} catch (IOException e) {
				return null;
			}
		}
		InputSource marked = new InputSource(is.markSupported() ? is : new BufferedInputStream(is));
		marked.setSystemId(inputSource.getSystemId());
		return a(marked);
	}

	/**
	 * Stylesheet bytes for TransformerFactoryImpl.newTemplates, read as openByteStream reads them.
	 */
	public static InputStream toByteStream(InputSource inputSource) {
		return openByteStream(inputSource);
	}
	
	/**
	 * Reads the first nine bytes and compares them, as a string, with the marker. On a mismatch it
	 * resets the original stream and returns it. On a match it reads all remaining bytes, decodes
	 * them, caches them under the system id and returns them in memory.
	 */
	public static InputStream a(InputSource inputSource) {
		SemaphoreManagerI smi = null;
		try {
			smi = new SemaphoreManagerI();
		} catch (OtherExceptionI e1) {
			e1.printStackTrace();
		}
		smi.getIsSemaphore("Incorrect Semaphore");
		String sd = inputSource.getSystemId();
		File f = new File(sd == null ? "" : sd.replaceFirst("^file:(//)?", ""));
		long ld = f.lastModified();
		
		InputStream is = inputSource.getByteStream();
		is.mark(1999999999);
		byte[] ret = new byte[9];
		
		// The wrapper may read ahead from the original stream, but reset on that stream still goes
		// back to the mark set above.
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			bis.read(ret, 0, 9);
		// new String uses the platform charset, and the nine bytes must equal the marker exactly.
		if(!(new String(ret)).equals(smi.getStringAsciiInfo("ACD8D67EE2F7C20DFD3013AA7B887D9E"))){
			is.reset();
			return is;
		}
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int read;
			byte[] data = new byte[1024];

			// The header bytes are already consumed, so the buffer gets only the body. The loop
			// stops when read returns -1 at end of stream.
			do {
			read = bis.read(data);
			if (read > 0) {
			    
			    buffer.write(data,0,read);
			}
			} while (read > 0);
			ret = buffer.toByteArray();	
			is.close();
		} catch (OtherExceptionI e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		XslFile xslFile = INSTANCE.new XslFile();
		xslFile.fileDate=ld;
		try {
			xslFile.bytes=smi.unsetByteSemaphore(ret);
		} catch (OtherExceptionI e) {
			e.printStackTrace();
		}		
		// A null system id is stored under the null key, which HashMap accepts.
		map.put(sd, xslFile);
		return new ByteArrayInputStream(xslFile.bytes);
	}

}
