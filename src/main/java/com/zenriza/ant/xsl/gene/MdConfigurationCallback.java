package com.zenriza.ant.xsl.gene;

import com.zenriza.xsl.gene.process.internal.configuration.MdConfigurationCompilation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant callback that compiles the metadata configuration of the prepared folder
 * into the output folder.
 * 
 */
public class MdConfigurationCallback extends Task {

	//------------------------------------ Private Fields ---------------------------------------//

	/** Prepared folder path. */
	private String folderPath;

	/** Config model logical configuration name. */
	private String modelName;

	/** Externalization flag. */
	private boolean externalize;

	/** Externalization prefix. */
	private String extPrefix;

	/** Externalization suffix. */
	private String extSuffix;

	/**
	 * Keep the externalization offset.
	 */
	private boolean preserveExternalizationOffset = false;

	//-------------------------- Task parameter accessors ---------------------------------------//

	/**
	 * Setter for the prepared folder path.
	 * 
	 * @param folderPath
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * Setter for the externalization flag.
	 * 
	 * @param externalize
	 */
	public void setExternalize(boolean externalize) {
		this.externalize = externalize;
	}

	/**
	 * Setter for the externalization prefix.
	 * 
	 * @param extPrefix
	 */
	public void setExtPrefix(String extPrefix) {
		this.extPrefix = extPrefix;
	}

	/**
	 * Setter for the externalization suffix.
	 * 
	 * @param extSuffix
	 */
	public void setExtSuffix(String extSuffix) {
		this.extSuffix = extSuffix;
	}

	/**
	 * Setter for the model name.
	 * 
	 * @param modelName the value to set
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * @param preserveExternalizationOffset the preserveExternalizationOffset to set
	 */
	public void setPreserveExternalizationOffset(boolean preserveExternalizationOffset) {
		this.preserveExternalizationOffset = preserveExternalizationOffset;
	}

	/**
	 * Actual callback task execution.
	 */
	public void execute() throws BuildException {

		// compiler
		MdConfigurationCompilation mdCompiler = Helper.getHelper(this.getProject().getBaseDir().getPath(), getProject().getProperty("levelIconsPerDefType")).getMdCompiler();

		// output pathname
		String outputFile = this.folderPath.replace("\\", "/").replace("/wrk1", "/wrk2");

		// configuration name
		String configurationName = this.getProject().getProperty("conf");

		String configurationFileName = getProject().getProperty("conf.file");

		// This stays null when conf.file is unset, empty, missing or unreadable, and compileMd
		// then receives null.
		Properties properties = null;
		if(configurationFileName != null && !configurationFileName.isEmpty()) {

			try {
				// try to load the configuration file
				properties = this.loadConfigurationFile(configurationFileName);

			} catch (FileNotFoundException e1) {
				this.log(String.format(Messages.MdConfigurationCallback_0, configurationFileName), Project.MSG_INFO);
			}
		}

		this.log(String.format(Messages.MdConfigurationCallback_1, this.folderPath, outputFile, configurationName));
		try {
			// try to compile
			mdCompiler.compileMd(this.externalize, outputFile, this.folderPath, this.modelName, configurationName, this.extPrefix, this.extSuffix, properties, this.preserveExternalizationOffset);
		} catch (Exception ex) {
			ex.printStackTrace();
			log(Messages.MdConfigurationCallback_2, ex, Project.MSG_ERR);
			throw new BuildException(ex.getMessage(), ex);
		}
	}

	/**
	 * Load a specified configuration file.
	 *
	 * @param configurationFileName
	 * @return the loaded properties, or null if the file could not be read
	 * @throws FileNotFoundException 
	 */
	private Properties loadConfigurationFile(String configurationFileName) throws FileNotFoundException {

		Properties props = new Properties();

		File file = new File(configurationFileName);
		// A missing path or a directory is reported as FileNotFoundException before any reader is
		// opened; the caller logs it at info level.
		if(!file.exists() || !file.isFile()) {
			throw new FileNotFoundException(String.format(Messages.MdConfigurationCallback_3, configurationFileName));
		}

		LineNumberReader lnreader = null;
		try {
			lnreader = new LineNumberReader(new FileReader(file));
			String line;
			while((line = lnreader.readLine()) != null) {

				// ignore the line if comment is started
				if(!line.startsWith("#")) {

					// trying to resolve a given configuration line as ID/PropertyName=PropertyValue
					int curIndex = line.indexOf("/");
					// Only lines of the form id/name=value are kept. For example
					// "step1/timeout=30" gives key "step1/timeout" with value "30". The id ends at
					// the first "/" and the name at the next "=", so the value may itself contain
					// "=".
					if(curIndex != -1) {
						// if "/" exist in the line then try to resolve the Index
						String id = line.substring(0, curIndex);
						line = line.substring(curIndex + 1);
						if(line.contains("=")) {
							// resolve propertyName
							String propName = line.substring(0, curIndex = line.indexOf("="));
							// check configured value
							if(curIndex  + 1 < line.length()) {
								String value = line.substring(curIndex + 1);
								// put property as "id/propName=value"
								props.setProperty(new StringBuilder(id).append("/").append(propName).toString(), value);
							}
						}
					}
				}
			}

			return props;

		} catch (Exception e) {
			this.log(String.format(Messages.MdConfigurationCallback_4, 
					configurationFileName, lnreader != null ? lnreader.getLineNumber() : 0), e, Project.MSG_WARN);						
			// Any read or parse error discards every property read so far and returns null.
			return null;

		} finally {
			if (lnreader != null) {
				try {
					// Closing the LineNumberReader also closes the underlying FileReader.
					lnreader.close();
				} catch (IOException e) {
					// just print the error 
					e.printStackTrace();
				}
			}
		}
	}
}
