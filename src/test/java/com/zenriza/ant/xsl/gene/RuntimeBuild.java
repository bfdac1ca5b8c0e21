package com.zenriza.ant.xsl.gene;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Loads runtime/build.xml as Ant's launcher does, with the given -D properties, and keeps its log.
 */
class RuntimeBuild {

	final Project project = new Project();

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	RuntimeBuild(String... properties) {
		DefaultLogger logger = new DefaultLogger();
		logger.setMessageOutputLevel(Project.MSG_INFO);
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		project.addBuildListener(logger);
		project.init();
		for (int i = 0; i < properties.length; i += 2) {
			project.setUserProperty(properties[i], properties[i + 1]);
		}
		File buildFile = new File("runtime/build.xml").getAbsoluteFile();
		project.setUserProperty("ant.file", buildFile.getPath());
		// Surefire's "basedir" system property would otherwise win over the build file's basedir.
		project.setUserProperty("basedir", buildFile.getParent());
		ProjectHelper.configureProject(project, buildFile);
	}

	String log() {
		return log.toString();
	}
}
