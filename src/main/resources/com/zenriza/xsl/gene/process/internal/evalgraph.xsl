<?xml version="1.0" encoding="UTF-8"?>
<!--
	Evaluation of the process graph, copied into __evaluation.xsl by XSLEvaluationGenerator: only
	the prefixes of its header are usable here, and attributes keep their local name only.
	It walks the graph XML (node, parameter, mdLink, xslVariable) from the root, the children of
	each process in generationOrder, and drives the GenerationEventHandler of the current graph
	(graph:) so that it builds the delivery tree: START, then NO_GENERATE when the generation
	condition is false, one ITERATION per value of a repetition, GENERATE otherwise, and END;
	PUSH, BUILD_CONTENT and POP around the content of a process. In each step it binds this (its
	.proc element), its metadata links, its repetition variable and its xpath variables on the
	variable stack (jstack:), runs the templates generated for its expressions and stores their
	results in genMap under "<delivery node id>.code", ".module", ".dynamicName",
	".semaphoreName", ".parameter.<name>", and for a link
	the delivery node id, "|", two dashes, the id of its first input and ".executionCondition". Its output holds the
	metaDataLink elements of the root for the final process.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:saxon="http://saxon.sf.net/" xmlns:mdj="java:com.zenriza.xsl.global.Functions"
	xmlns:gen="java:com.zenriza.xsl.gene.GenerationMap"
	xmlns:stack="java:com.zenriza.xsl.gene.StackedVariableManager"
	xmlns:jstack="java:com.zenriza.xsl.gene.StackWrapper"
	xmlns:graph="java:com.zenriza.xsl.gene.process.Graph">

	<xsl:param name="genMap"/>

	<xsl:key name="__byId" match="*[@id]" use="@id"/>

	<xsl:template match="/">
		<xsl:element name="generation">
			<xsl:apply-templates select="node" mode="__step"/>
			<xsl:for-each select="node/mdLink">
				<xsl:element name="metaDataLink">
					<xsl:attribute name="name" select="@name"/>
					<xsl:attribute name="target" select="@expression"/>
				</xsl:element>
			</xsl:for-each>
		</xsl:element>
	</xsl:template>

	<!-- A step or a link, under the delivery node on top of the handler's stack. -->
	<xsl:template match="node" mode="__step">
		<xsl:variable name="__node" select="."/>
		<xsl:variable name="__src" select="key('__byId', @srcId, $__oneProc)[1]"/>
		<xsl:value-of select="jstack:push($__jStack, string(($__src/@name, @srcId)[1]))"/>
		<!-- a link is evaluated in the context of its source step -->
		<xsl:value-of select="jstack:bind($__jStack, 'this', if (@isLink) then $__src/.. else $__src, false())"/>
		<xsl:if test="@evalNeedsMdLink">
			<xsl:call-template name="__bindMdLinks"/>
		</xsl:if>
		<xsl:choose>
			<xsl:when test="@condition and not(mdj:evaluateCondition($this, string(@condition)))">
				<xsl:call-template name="__instance">
					<xsl:with-param name="__generated" select="false()"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:if test="not(@evalNeedsMdLink)">
					<xsl:call-template name="__bindMdLinks"/>
				</xsl:if>
				<xsl:choose>
					<xsl:when test="@repetitionQueryHash">
						<xsl:variable name="__values" select="func:repetitionValues(string(@repetitionQueryHash))"/>
						<xsl:for-each select="$__values">
							<xsl:call-template name="__instance">
								<xsl:with-param name="__node" select="$__node"/>
								<xsl:with-param name="__value" select="."/>
							</xsl:call-template>
						</xsl:for-each>
						<xsl:if test="empty($__values)">
							<xsl:call-template name="__instance">
								<xsl:with-param name="__generated" select="false()"/>
							</xsl:call-template>
						</xsl:if>
					</xsl:when>
					<xsl:otherwise>
						<xsl:call-template name="__instance"/>
					</xsl:otherwise>
				</xsl:choose>
			</xsl:otherwise>
		</xsl:choose>
		<xsl:value-of select="jstack:pop($__jStack)"/>
	</xsl:template>

	<!-- One delivery node of a step: START answers its id. -->
	<xsl:template name="__instance">
		<xsl:param name="__node" select="."/>
		<xsl:param name="__value" select="()"/>
		<xsl:param name="__generated" select="true()"/>
		<xsl:for-each select="graph:handleGenerationEvent(string($__node/@id), 'START', '')">
			<xsl:variable name="__infoId" select="string(.)"/>
			<xsl:choose>
				<xsl:when test="not($__generated)">
					<xsl:value-of select="graph:handleGenerationEvent(string($__node/@id), 'NO_GENERATE', '')"/>
					<xsl:value-of select="graph:handleGenerationEvent(string($__node/@id), 'END', '')"/>
				</xsl:when>
				<xsl:when test="$__node/@repetitionQueryHash">
					<xsl:variable name="__label" select="if ($__value instance of node()) then string(($__value/@name, $__value)[1]) else string($__value)"/>
					<xsl:for-each select="graph:handleGenerationEvent(string($__node/@id), 'ITERATION', $__label)">
						<xsl:value-of select="graph:handleGenerationEvent(string($__node/@id), 'END', '')"/>
						<xsl:value-of select="jstack:push($__jStack, $__label)"/>
						<xsl:if test="$__node/@repetitionVar">
							<xsl:value-of select="jstack:bind($__jStack, string($__node/@repetitionVar), $__value, false())"/>
						</xsl:if>
						<xsl:if test="$__value instance of node()">
							<xsl:value-of select="stack:storeValue($__infoId, $__value)"/>
						</xsl:if>
						<xsl:call-template name="__content">
							<xsl:with-param name="__node" select="$__node"/>
							<xsl:with-param name="__infoId" select="$__infoId"/>
						</xsl:call-template>
						<xsl:value-of select="jstack:pop($__jStack)"/>
					</xsl:for-each>
				</xsl:when>
				<xsl:otherwise>
					<xsl:value-of select="graph:handleGenerationEvent(string($__node/@id), 'GENERATE', '')"/>
					<xsl:value-of select="graph:handleGenerationEvent(string($__node/@id), 'END', '')"/>
					<xsl:call-template name="__content">
						<xsl:with-param name="__node" select="$__node"/>
						<xsl:with-param name="__infoId" select="$__infoId"/>
					</xsl:call-template>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:for-each>
	</xsl:template>

	<!-- The generated values of a generated step, then its children. -->
	<xsl:template name="__content">
		<xsl:param name="__node"/>
		<xsl:param name="__infoId"/>
		<xsl:for-each select="$__node[not(@isLink)]">
			<xsl:call-template name="__bindVariables"/>
			<xsl:if test="@hasCode">
				<xsl:variable name="__code"><saxon:call-template name="initAction_{@srcId}"/></xsl:variable>
				<xsl:value-of select="gen:store($genMap, concat($__infoId, '.code'), string($__code))"/>
			</xsl:if>
			<xsl:if test="@moduleNameNeedParse">
				<xsl:variable name="__module"><saxon:call-template name="initActionModuleName_{@srcId}"/></xsl:variable>
				<xsl:value-of select="gen:store($genMap, concat($__infoId, '.module'), string($__module))"/>
			</xsl:if>
			<xsl:if test="@dynamicName">
				<xsl:variable name="__dynamicName"><saxon:call-template name="initStepDynamicName_{@id}"/></xsl:variable>
				<xsl:value-of select="gen:store($genMap, concat($__infoId, '.dynamicName'), string($__dynamicName))"/>
			</xsl:if>
			<xsl:if test="@semaphoreName">
				<xsl:variable name="__semaphoreName"><saxon:call-template name="initStepSemaphoreName_{@id}"/></xsl:variable>
				<xsl:value-of select="gen:store($genMap, concat($__infoId, '.semaphoreName'), string($__semaphoreName))"/>
			</xsl:if>
			<xsl:for-each select="parameter[@needParse]">
				<xsl:variable name="__parameter"><saxon:call-template name="initParameter_{@srcId}"/></xsl:variable>
				<xsl:value-of select="gen:store($genMap, concat($__infoId, '.parameter.', @name), string($__parameter))"/>
			</xsl:for-each>
			<xsl:if test="node">
				<xsl:if test="parent::node">
					<xsl:value-of select="graph:handleGenerationEvent($__infoId, 'PUSH', '')"/>
				</xsl:if>
				<xsl:apply-templates select="node" mode="__step">
					<xsl:sort select="@generationOrder" data-type="number"/>
				</xsl:apply-templates>
				<xsl:for-each select="graph:handleGenerationEvent($__infoId, 'BUILD_CONTENT', '')">
					<xsl:for-each select="graph:getChildrenSteps(.)">
						<xsl:call-template name="__executionCondition">
							<xsl:with-param name="__link" select="key('__byId', graph:getNodeId(.), root($__node))[@executionCondition]"/>
						</xsl:call-template>
					</xsl:for-each>
				</xsl:for-each>
				<xsl:if test="parent::node">
					<xsl:value-of select="graph:handleGenerationEvent($__infoId, 'POP', '')"/>
				</xsl:if>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>

	<!-- The execution condition of a link, once its process is built: evaluated in the context of
	     the first input of the link, whose repetition value is bound again. -->
	<xsl:template name="__executionCondition">
		<xsl:param name="__link"/>
		<xsl:variable name="__linkId" select="string(.)"/>
		<xsl:for-each select="$__link">
			<xsl:variable name="__input" select="graph:getFirstInputId($__linkId)"/>
			<xsl:if test="$__input">
				<xsl:value-of select="jstack:push($__jStack, string(@srcId))"/>
				<xsl:value-of select="jstack:bind($__jStack, 'this', key('__byId', @srcId, $__oneProc)[1]/.., false())"/>
				<xsl:call-template name="__bindMdLinks"/>
				<xsl:variable name="__repetition" select="graph:getFirstNodeInfoIdWithRepetition($__input)"/>
				<xsl:variable name="__repetitionVar" select="key('__byId', graph:getNodeId($__repetition), root())/@repetitionVar"/>
				<xsl:if test="$__repetitionVar">
					<xsl:value-of select="jstack:bind($__jStack, string($__repetitionVar), stack:getStoredValue($__repetition), false())"/>
				</xsl:if>
				<xsl:call-template name="__bindVariables"/>
				<xsl:variable name="__condition"><saxon:call-template name="initExecutionConditionLink_{@srcId}"/></xsl:variable>
				<xsl:value-of select="gen:store($genMap, concat($__linkId, '|--', $__input, '.executionCondition'), string($__condition))"/>
				<xsl:value-of select="jstack:pop($__jStack)"/>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="__bindMdLinks">
		<xsl:for-each select="mdLink">
			<xsl:value-of select="jstack:bind($__jStack, string(@name), mdj:getRef(@expression), true())"/>
		</xsl:for-each>
	</xsl:template>

	<!-- The xpath variables, evaluated from this; a variable this is the .proc element itself. -->
	<xsl:template name="__bindVariables">
		<xsl:for-each select="xslVariable[@type = 'xpath'][@name != 'this']">
			<xsl:choose>
				<xsl:when test="@needParse">
					<xsl:variable name="__expression"><saxon:call-template name="initVar_{@srcId}"/></xsl:variable>
					<xsl:value-of select="jstack:bind($__jStack, string(@name), mdj:evaluate($this, string($__expression)), false())"/>
				</xsl:when>
				<xsl:otherwise>
					<xsl:value-of select="jstack:bind($__jStack, string(@name), mdj:evaluate($this, string(@expression)), false())"/>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:for-each>
	</xsl:template>

</xsl:stylesheet>
