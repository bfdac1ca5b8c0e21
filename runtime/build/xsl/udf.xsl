<?xml version="1.0" encoding="UTF-8"?>
<!-- User defined functions of the evaluation stylesheet when the project has none of its own
     (build/tmp/wrk1/__udf__/udf.xsl, written by the udf target). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
</xsl:stylesheet>
