/*
 * Lazily builds one shared holder for a metadata configuration compiler and a process compiler,
 * both created from the runtime home given on the first call; later calls reuse them and ignore
 * any other home. Every call re-parses the icon list and passes the result to the metadata
 * compiler, so the last caller's value wins, null included. Tasks then take the compiler they need
 * through the getters.
 */
package com.zenriza.ant.xsl.gene;

import com.zenriza.xsl.gene.process.internal.OneProcCompilation;
import com.zenriza.xsl.gene.process.internal.configuration.MdConfigurationCompilation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * Global utility methods : compilation helpers
 *
 */
public class Helper {


	//-------------------------------------- Singleton ------------------------------------------//
	
	/** Compilers shared by the tasks. */
	private MdConfigurationCompilation mdCompiler;
	private OneProcCompilation procCompoiler;
	/**
	 * Created once inside the synchronized getHelper, so concurrent first calls cannot build two
	 * instances.
	 */
	private static Helper INSTANCE = null;
		
	/**
	 * Get the helper.
	 * 
	 * @param stambiaRuntimeHome
	 * @param iconsPerLevel semicolon separated list of level=URI pairs
	 * @return the helper.
	 */
	public static synchronized Helper getHelper(String stambiaRuntimeHome, String iconsPerLevel) {
		if(INSTANCE==null) {
			INSTANCE = new Helper();
			INSTANCE.mdCompiler = new MdConfigurationCompilation(stambiaRuntimeHome);
			INSTANCE.procCompoiler = new OneProcCompilation(stambiaRuntimeHome);
		}
		INSTANCE.mdCompiler.setIconsPerLevel(parseIconsPerLevel(iconsPerLevel));
		return INSTANCE;
	}

	private static HashMap<String, URI> parseIconsPerLevel(String iconsPerLevel) {
		// A null list yields null rather than an empty map.
		if (iconsPerLevel == null) return null;
		HashMap<String, URI> res = new HashMap<String, URI>();
		// Example: "A=icons/a.png;;B" gives only A mapped to icons/a.png; the empty segment is
		// skipped, B has no '=' and is dropped, and a value holding a second '=' splits into three
		// parts and is dropped too.
		for (String entry : iconsPerLevel.split(";")) {
			if (entry.isEmpty()) continue;
			String[] pair = entry.split("=");
			if (pair.length == 2) {
				try {
					res.put(pair[0], new URI(pair[1]));
				} catch (URISyntaxException e) {
					// An entry whose URI fails to parse is reported and left out; the rest still
					// load.
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * @return the mdCompiler
	 */
	public MdConfigurationCompilation getMdCompiler() {
		return this.mdCompiler;
	}

	/**
	 * @return the procCompoiler
	 */
	public OneProcCompilation getProcCompoiler() {
		return this.procCompoiler;
	}
	
	
}
