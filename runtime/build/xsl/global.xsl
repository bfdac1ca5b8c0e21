<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared declarations of the generation stylesheets, included by each of them. It declares
     nothing they declare themselves. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
</xsl:stylesheet>
