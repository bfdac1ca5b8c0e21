package com.zenriza.ant.xsl.gene;

import com.zenriza.engine.common.delivery.DeliveryBuilderUtil;
import com.zenriza.xsl.gene.checksum.DeliveryChecksumNode;
import com.zenriza.xsl.gene.checksum.DeliveryParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Compute a checksum value for the specified delivery file.
 * 
 */
public class ChecksumCallback extends Task {
	
	//------------------------------------ Private Fields ---------------------------------------//

	/** Parameter : the delivery file pathname. */
	private String delivery;

	/** Property Out : the computed checksum value for the delivery. */
	private String checksumValue;
	
	/** Property Out name : the name of the checksum property. */
	private String checksumName;
	
	/** Parameter : pathname of the delivery parser configuration file. */
	private String parserConfigurationFilePath;
	
	/** Message digest algorithm name used to compute the checksum. */
	private String algorithm;
	
	/** name of the project property that receives the delivery version */
	private String versionName;
	
	/** Debug flag : defaults to false. */
	private boolean debug = false;

	
	//--------------------------------------- Accessors -----------------------------------------//
	
	/**
	 * Set the delivery file pathname.
	 * 
	 * @param delivery
	 */
	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}
	
	/**
	 * Set the checksum property value.
	 * 
	 * @param checksumValue
	 */
	public void setChecksumValue(String checksumValue) {
		// execute overwrites this field with the computed value, so a value given here never
		// reaches the published property.
		this.checksumValue = checksumValue;
	}
	
	/**
	 * Set the name of the checksum project property.
	 * 
	 * @param checksumName
	 */
	public void setChecksumName(String checksumName) {
		this.checksumName = checksumName;
	}
	
	/**
	 * @param parserConfigurationFilePath the parserConfigurationFilePath to set
	 */
	public void setParserConfigurationFilePath(String parserConfigurationFilePath) {
		this.parserConfigurationFilePath = parserConfigurationFilePath;
	}
	
	/**
	 * set a property name that denotes a project property that defines the version of the delivery related to this build
	 * @param versionName
	 */
	public void setchecksumVersionName(String versionName) {
		// Ant maps this setter to the checksumVersionName attribute. Its value names the project
		// property that execute always sets to "1".
		this.versionName = versionName;
	}
	
	/**
	 * Set the debug flag.
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	//---------------------------------- Execution Entry Point ----------------------------------//
	
	/**
	 * Executes the callback : will compute a message digest on the object representation of the specified
	 * delivery file related XML elements.
	 * 
	 * @throws BuildException if the message digest could not be computed. 
	 */
	@Deprecated
	public void executebak() throws BuildException {
		
		// parse the delivery file
		DeliveryParser parser = new DeliveryParser();
		com.zenriza.xsl.gene.checksum.DeliveryParser.ParserConfiguration conf = null;
		// Without an external configuration file, the parser uses its built-in configuration. A
		// failure on either path aborts the build.
		if(this.parserConfigurationFilePath!=null) {
			// external parser configuration
			InputStream is=null;
			try {
				this.log(String.format(Messages.ChecksumCallback_0, this.parserConfigurationFilePath));
				is = new BufferedInputStream(new FileInputStream(this.parserConfigurationFilePath));
				conf = new DeliveryParser.ParserConfiguration(is);
				
			} catch (Exception e) {
				this.log(Messages.ChecksumCallback_1, e, Project.MSG_ERR);
				throw new BuildException(e);
				
			} finally {
				if(is!=null) {
					try {
						is.close();
					} catch (IOException e) {
						// Nothing to do this close could have issues, just ignore them
					}
				}
			}
		}
		else {
			// internal parser configuration
			try {
				conf = new DeliveryParser.ParserConfiguration();
				
			} catch (Exception e) {
				this.log(Messages.ChecksumCallback_1, e, Project.MSG_ERR);
				throw new BuildException(e);
			}
		}
		
		DeliveryChecksumNode cheksumNode = null;
		InputStream is=null;
		try {
			
			// The stream is assigned inside the call so the finally block can close it even when
			// parsing fails.
			cheksumNode = parser.parse(is = new BufferedInputStream(new FileInputStream(this.delivery)),conf );
			if(debug) {
				this.log(String.format(Messages.ChecksumCallback_3, cheksumNode.dump()), Project.MSG_INFO);
			}
		} catch (Exception e) {
			this.log(Messages.ChecksumCallback_4, e, Project.MSG_ERR);
			throw new BuildException(e);
			
		} finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					// Nothing to do this close could have issues, just ignore them
				}
			}
		}

		// now compute a digest on the serialized input stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos=null;
		try {
			// An unknown algorithm name makes getInstance throw, and that is reported as a
			// BuildException.
			MessageDigest messageDigest = MessageDigest.getInstance(this.algorithm);
			oos = new ObjectOutputStream(baos);
			// The digest covers the Java serialization of the node tree, not the file bytes.
			// Changing the serialized fields of the node classes therefore changes every checksum.
			oos.writeObject(cheksumNode);
			byte[] thedigest = messageDigest.digest(baos.toByteArray());
			// Converts message digest value with hexadecimal number string representation
			this.checksumValue = DatatypeConverter.printHexBinary(thedigest);
			  
		} catch (Exception e) {
			this.log(Messages.ChecksumCallback_5, e, Project.MSG_ERR);
			throw new BuildException(e);
			
		} finally {
			if(oos!=null) {
				try {
					oos.close();
				} catch (IOException e) {
					// Nothing to do this close could have issues, just ignore them
				}
			}
		}
		
		// fix the property
		this.getProject().setProperty(this.checksumName, this.checksumValue);
		this.log(String.format(Messages.ChecksumCallback_6, this.checksumValue));
	}
	
	/**
	 * Executes the callback : will compute a checksum value on the specified
	 * delivery file.
	 * 
	 * @throws BuildException if the checksum could not be computed. 
	 */
	public void execute() throws BuildException {
		
		// read the delivery file
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(this.delivery));
			// This path digests the raw delivery file contents through DeliveryBuilderUtil; the
			// parser and serialization steps are not used.
			this.checksumValue = DeliveryBuilderUtil.computeChecksum(is);
			// fix the property
			this.getProject().setProperty(this.checksumName, this.checksumValue);
			// The value is published under both the configured name and the fixed name "checksum",
			// so later targets can read either one.
			this.getProject().setProperty("checksum", this.checksumValue);
			this.getProject().setProperty(this.versionName, "1");
			this.log(String.format(Messages.ChecksumCallback_6, this.checksumValue));
		}
		catch (Throwable t) {
			this.log(Messages.ChecksumCallback_4, t, Project.MSG_ERR);
			throw new BuildException(t);
		} finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					// Nothing to do this close could have issues, just ignore them
				}
			}	
		}	
	}
}
