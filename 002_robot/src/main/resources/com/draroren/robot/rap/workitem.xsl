<?xml version="1.0" encoding="UTF-8"?>
<!--
    Turns a finished schedule into the reportML JSON of the report upload (JobReportRequest).
    Input: the schedule (<tprschedule uid><testsuite name><task uid name><script/></task>...)
    whose tasks JobReportRequest has marked with the "result" and "execTime" attributes.
    Output: {"process":..,"type":"workitem","id":..,"tasks":[{"uid","name","script","result","execTime"}]}
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/">
        <xsl:variable name="suite" select="//testsuite[1]"/>
        <xsl:text>{"process":</xsl:text>
        <xsl:call-template name="str"><xsl:with-param name="s" select="$suite/@name"/></xsl:call-template>
        <xsl:text>,"type":"workitem","id":</xsl:text>
        <xsl:call-template name="str"><xsl:with-param name="s" select="/*/@uid"/></xsl:call-template>
        <xsl:text>,"tasks":[</xsl:text>
        <xsl:for-each select="$suite//task">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{"uid":</xsl:text>
            <xsl:call-template name="str"><xsl:with-param name="s" select="@uid"/></xsl:call-template>
            <xsl:text>,"name":</xsl:text>
            <xsl:call-template name="str"><xsl:with-param name="s" select="@name"/></xsl:call-template>
            <xsl:text>,"script":</xsl:text>
            <xsl:call-template name="str"><xsl:with-param name="s" select="script"/></xsl:call-template>
            <xsl:text>,"result":"</xsl:text>
            <xsl:value-of select="@result"/>
            <xsl:if test="not(@result)">NotExecuted</xsl:if>
            <xsl:text>","execTime":</xsl:text>
            <xsl:call-template name="str"><xsl:with-param name="s" select="@execTime"/></xsl:call-template>
            <xsl:text>}</xsl:text>
        </xsl:for-each>
        <xsl:text>]}</xsl:text>
    </xsl:template>

    <!-- A JSON string: quoted, with backslashes and quotes escaped. -->
    <xsl:template name="str">
        <xsl:param name="s"/>
        <xsl:text>"</xsl:text>
        <xsl:call-template name="esc"><xsl:with-param name="s" select="string($s)"/></xsl:call-template>
        <xsl:text>"</xsl:text>
    </xsl:template>

    <xsl:template name="esc">
        <xsl:param name="s"/>
        <xsl:variable name="c" select="substring(translate($s, translate($s, '\&quot;', ''), ''), 1, 1)"/>
        <xsl:choose>
            <xsl:when test="$c = ''"><xsl:value-of select="$s"/></xsl:when>
            <xsl:otherwise>
                <xsl:value-of select="concat(substring-before($s, $c), '\', $c)"/>
                <xsl:call-template name="esc">
                    <xsl:with-param name="s" select="substring-after($s, $c)"/>
                </xsl:call-template>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
