<?xml version="1.0" encoding="UTF-8"?>
<!-- Mode parse: turns the markup XslParser gives for an expression (mds:prepareToParse1) into the
     body of the template that evaluates it. Text becomes xsl:text, %x{...}x% an xsl:value-of,
     the xslo: and saxono: elements of %xsl{...}xsl% the xsl: and saxon: instructions; any other
     block is written back as text in its %name(language){...}name% form, for the runtime.
     XslParser hides '&' as §§¤§§ and, in text, '<' as ¤¤£¤¤: both are restored. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:indyParse="http://www.stambia.com/indyParse" xmlns:xslo="http://www.example.org/xslo"
	xmlns:saxono="http://www.example.org/saxono" exclude-result-prefixes="#all">

	<xsl:template match="/ | /* | indyParse:xsl" mode="parse">
		<xsl:apply-templates select="node()" mode="parse"/>
	</xsl:template>

	<xsl:template match="indyParse:text" mode="parse">
		<xslo:text><xsl:value-of select="replace(replace(., '§§¤§§', '&amp;'), '¤¤£¤¤', '&lt;')"/></xslo:text>
	</xsl:template>

	<xsl:template match="indyParse:x" mode="parse">
		<xslo:value-of>
			<xsl:attribute name="select" select="replace(., '§§¤§§', '&amp;')"/>
		</xslo:value-of>
	</xsl:template>

	<xsl:template match="indyParse:*" mode="parse">
		<xslo:text>
			<xsl:value-of select="concat('%', local-name(), if (@language) then concat('(', @language, ')') else '')"/>
			<xsl:for-each select="@* except @language">
				<xsl:value-of select="concat(' ', name(), '=&quot;', ., '&quot;')"/>
			</xsl:for-each>
			<xsl:text>{</xsl:text>
		</xslo:text>
		<xsl:apply-templates select="node()" mode="parse"/>
		<xslo:text><xsl:value-of select="concat('}', local-name(), '%')"/></xslo:text>
	</xsl:template>

	<xsl:template match="xslo:* | saxono:*" mode="parse">
		<xsl:element name="{if (self::xslo:*) then 'xsl' else 'saxon'}:{local-name()}"
			namespace="{if (self::xslo:*) then 'http://www.w3.org/1999/XSL/Transform' else 'http://saxon.sf.net/'}">
			<xsl:apply-templates select="@* | node()" mode="parse"/>
		</xsl:element>
	</xsl:template>

	<xsl:template match="*" mode="parse">
		<xsl:copy>
			<xsl:apply-templates select="@* | node()" mode="parse"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="@*" mode="parse">
		<xsl:attribute name="{name()}" namespace="{namespace-uri()}" select="replace(., '§§¤§§', '&amp;')"/>
	</xsl:template>

	<xsl:template match="text()" mode="parse">
		<xsl:value-of select="replace(., '§§¤§§', '&amp;')"/>
	</xsl:template>

</xsl:stylesheet>
