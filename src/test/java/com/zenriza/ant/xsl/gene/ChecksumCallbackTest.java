/*
 * Runs the checksum target of runtime/build.xml through RuntimeBuild and checks the properties it
 * leaves on the Ant project. One test writes a one-step delivery and expects the sum under both
 * the property named by checksumName and the fixed checksum property, with the version under the
 * name given by checksumVersionName. The other points delivery at an absent file and expects a
 * BuildException caused by FileNotFoundException.
 */
package com.zenriza.ant.xsl.gene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumCallbackTest {

	@Test
	void checksumTargetPublishesChecksumAndVersion(@TempDir Path dir) throws Exception {
		Path delivery = Files.write(dir.resolve("delivery.xml"), "<delivery><step id=\"1\"/></delivery>".getBytes("UTF-8"));
		// Properties come as name/value pairs, and checksumName and checksumVersionName choose the
		// names the results are published under.
		RuntimeBuild build = new RuntimeBuild("delivery", delivery.toString(), "checksumName", "my.sum", "checksumVersionName", "my.version");

		build.project.executeTarget("checksum");

		String sum = build.project.getProperty("my.sum");
		assertNotNull(sum);
		assertEquals(sum, build.project.getProperty("checksum"));
		assertEquals("1", build.project.getProperty("my.version"));
	}

	@Test
	void missingDeliveryFailsTheBuild(@TempDir Path dir) {
		RuntimeBuild build = new RuntimeBuild("delivery", dir.resolve("none.xml").toString());

		BuildException ex = assertThrows(BuildException.class, () -> build.project.executeTarget("checksum"));

		assertInstanceOf(FileNotFoundException.class, ex.getCause());
	}
}
