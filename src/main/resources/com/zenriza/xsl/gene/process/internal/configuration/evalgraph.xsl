<?xml version="1.0" encoding="UTF-8"?>
<!--
  Metadata configuration: copies the pre-compiled x.md.tmp into x.md. The registered expressions are
  evaluated first through $generationEvaluator; the copy reads every value holding an expression
  through the Saxon configuration (Configuration4Generation), which evaluates it.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:gen="java:com.zenriza.xsl.gene.GenerationEvaluator" exclude-result-prefixes="gen">

	<xsl:output method="xml" encoding="UTF-8" indent="no"/>

	<xsl:param name="generationEvaluator"/>

	<xsl:template match="/">
		<xsl:value-of select="gen:evaluate($generationEvaluator, .)"/>
		<xsl:copy-of select="node()"/>
	</xsl:template>

</xsl:stylesheet>
