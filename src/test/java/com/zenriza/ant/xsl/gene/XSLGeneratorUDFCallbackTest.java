/*
 * Builds UDF stylesheets with the udf target of runtime/build.xml and calls the generated
 * functions from a small stylesheet that includes them. runUdf writes the library model and a
 * properties file pointing at it, then runs the target. call applies the including stylesheet to a
 * product element whose code attribute picks among each function's implementations. The tests
 * cover product-specific implementations, a UDF calling another, appending to an existing
 * stylesheet, and characters that only look like syntax.
 */
package com.zenriza.ant.xsl.gene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XSLGeneratorUDFCallbackTest {

	/** Model of library "my-lib": a default with a product-specific implementation, and a UDF calling another. */
	private static final String STRING_MODEL = "<udf prefix=\"str\">"
			+ "<function name=\"pad\"><parameter name=\"s\"/><parameter name=\"n\"/>"
			+ "<implementation expression=\"LPAD($s, $n)\"/>"
			+ "<implementation expression=\"PAD($s,$n)\"><productCode>ORACLE</productCode><productCode>DB2</productCode></implementation>"
			+ "</function>"
			+ "<function name=\"wrap\"><parameter name=\"s\"/><implementation expression=\"'[' || str::pad($s, 3)\"/></function>"
			+ "</udf>";

	@Test
	void udfTargetWritesWorkingFunctions(@TempDir Path dir) throws Exception {
		File udfXsl = dir.resolve("out/udf.xsl").toFile();
		runUdf(dir, "my-lib", STRING_MODEL, udfXsl, false);

		// A function name joins the library id, with - turned into _, and the function name, and
		// the first argument is the product node.
		String calls = "udf:my_lib_pad(/product, 'a', 'b'), udf:my_lib_wrap(/product, 'c')";
		// DB2 selects PAD, and the pad call inside wrap follows the same product, giving PAD(c,3),
		// while OTHER matches no productCode and falls back to LPAD.
		assertEquals("PAD(a,b)|'[' || PAD(c,3)", call(udfXsl, "DB2", calls));
		assertEquals("LPAD(a, b)|'[' || LPAD(c, 3)", call(udfXsl, "OTHER", calls));
	}

	@Test
	void appendKeepsExistingFunctionsAndAddsNewOnes(@TempDir Path dir) throws Exception {
		File udfXsl = Files.write(dir.resolve("udf.xsl"), ("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:udf=\"http://www.vendor.example/udf\">"
				+ "<xsl:function name=\"udf:lib_now\"><xsl:param name=\"context\"/><xsl:value-of select=\"'mine'\"/></xsl:function>"
				+ "</xsl:stylesheet>").getBytes("UTF-8")).toFile();
		String model = "<udf prefix=\"d\">"
				+ "<function name=\"now\"><implementation expression=\"NOW()\"/></function>"
				+ "<function name=\"stamp\"><implementation expression=\"SYSDATE\"><productCode>ORACLE</productCode></implementation>"
				+ "<implementation expression=\"CURRENT_TIMESTAMP\"/></function>"
				+ "</udf>";
		runUdf(dir, "lib", model, udfXsl, true);

		String calls = "udf:lib_now(/product), udf:lib_stamp(/product)";
		// lib_now already exists in the file, so the existing body still returns mine, and stamp
		// is added beside it.
		assertEquals("mine|SYSDATE", call(udfXsl, "ORACLE", calls));
		assertEquals("mine|CURRENT_TIMESTAMP", call(udfXsl, "OTHER", calls));
	}

	@Test
	void closingParenthesisWithoutFunctionAndFinalDollarStayText(@TempDir Path dir) throws Exception {
		File udfXsl = dir.resolve("udf.xsl").toFile();
		runUdf(dir, "lib", "<udf prefix=\"m\"><function name=\"price\"><parameter name=\"n\"/>"
				+ "<implementation expression=\"1) $n in $\"/></function></udf>", udfXsl, false);

		assertEquals("1) 5 in $", call(udfXsl, "OTHER", "udf:lib_price(/product, '5')"));
	}

	private static void runUdf(Path dir, String libId, String model, File output, boolean append) throws Exception {
		Path modelFile = Files.write(dir.resolve(libId + ".udf"), model.getBytes("UTF-8"));
		// Backslashes become slashes because java.util.Properties reads a backslash as an escape.
		Path props = Files.write(dir.resolve("udf.properties"), ("udfModelId." + libId + "=" + modelFile.toString().replace("\\", "/")).getBytes("UTF-8"));
		new RuntimeBuild("inputPropertiesFile", props.toString(), "outputFile", output.getPath(), "append", String.valueOf(append))
				.project.executeTarget("udf");
	}

	/** Runs the given calls, joined by "|", from a stylesheet that includes the UDF stylesheet, on a product of the given code. */
	private static String call(File udfXsl, String productCode, String calls) throws Exception {
		String xsl = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:udf=\"http://www.vendor.example/udf\">"
				+ "<xsl:include href=\"" + udfXsl.toURI() + "\"/><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"string-join((" + calls + "), '|')\"/></xsl:template></xsl:stylesheet>";
		StringWriter out = new StringWriter();
		new net.sf.saxon.TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(xsl)))
				.transform(new StreamSource(new StringReader("<product code=\"" + productCode + "\"/>")), new StreamResult(out));
		return out.toString();
	}
}
