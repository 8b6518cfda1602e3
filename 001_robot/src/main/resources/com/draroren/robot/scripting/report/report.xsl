<?xml version="1.0" encoding="UTF-8"?>
<!--
    The internal report template of XSLReportProvider: turns the results XML of a script run
    (<testsuite name tests time> with <testcase index name number>, <step>, <screenshot>, <timer>,
    <comment> elements and <properties>) into an HTML page. The provider passes the run state
    (XSL_PARAM_*), the report options (XSL_CONFIG_*) and all script variables as parameters.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="XSL_PARAM_STATUS" select="'0'"/>
    <xsl:param name="XSL_PARAM_DURATION_STRING"/>
    <xsl:param name="XSL_PARAM_PAUSE_REASON"/>
    <xsl:param name="XSL_PARAM_LOG_FILE"/>
    <xsl:param name="XSL_CONFIG_ATTACH_SCRIPTS" select="true()"/>
    <xsl:param name="XSL_CONFIG_CREATE_COMMENT_TABLE" select="false()"/>
    <xsl:param name="XSL_CONFIG_INCLUDE_STEPS_IN_BODY" select="true()"/>
    <xsl:param name="_REPORT_DESC"/>
    <xsl:param name="_EXIT_CODE" select="'0'"/>
    <xsl:param name="_FILENAME"/>

    <xsl:variable name="statusNames" select="'Running  Paused   Stopped  Failed   Passed   '"/>

    <xsl:template match="/testsuite">
        <xsl:variable name="status" select="normalize-space(substring($statusNames, 9 * number($XSL_PARAM_STATUS) + 1, 9))"/>
        <html>
            <head>
                <meta http-equiv="Content-Type" content="text/html; charset=utf-8"/>
                <xsl:if test="$XSL_PARAM_STATUS &lt; 2">
                    <meta http-equiv="refresh" content="10"/>
                </xsl:if>
                <title>Report of <xsl:value-of select="$_FILENAME"/></title>
                <style>
                    body { font-family: sans-serif; font-size: 10pt; }
                    table { border-collapse: collapse; margin: 6px 0; }
                    th, td { border: 1px solid #999; padding: 3px 6px; text-align: left; vertical-align: top; }
                    th { background: #ddd; }
                    .pass, .Passed { color: green; } .fail, .Failed { color: red; }
                    .Running, .Paused, .Stopped, .nt, .na { color: #c07000; }
                    .header { width: 100%; height: 40px; background: url(header_pad.png) repeat-x; }
                    img.shot { max-width: 320px; border: 1px solid #999; }
                </style>
            </head>
            <body>
                <table class="header" style="border: none"><tr>
                    <td style="border: none; padding: 0"><img src="header_left.png" alt=""/></td>
                    <td style="border: none; width: 100%"/>
                    <td style="border: none; padding: 0"><img src="header_right.png" alt=""/></td>
                </tr></table>
                <h2>Report of <xsl:value-of select="$_FILENAME"/></h2>
                <table>
                    <tr><th>Script</th><td>
                        <xsl:choose>
                            <xsl:when test="$XSL_CONFIG_ATTACH_SCRIPTS = 'true' or $XSL_CONFIG_ATTACH_SCRIPTS = true()">
                                <a href="{$_FILENAME}.html"><xsl:value-of select="@name"/></a>
                            </xsl:when>
                            <xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
                        </xsl:choose>
                    </td></tr>
                    <xsl:if test="string($_REPORT_DESC) != ''">
                        <tr><th>Description</th><td><xsl:value-of select="$_REPORT_DESC"/></td></tr>
                    </xsl:if>
                    <tr><th>Status</th><td class="{$status}"><b><xsl:value-of select="$status"/></b>
                        <xsl:if test="string($XSL_PARAM_PAUSE_REASON) != ''"> (<xsl:value-of select="$XSL_PARAM_PAUSE_REASON"/>)</xsl:if>
                        <xsl:if test="$XSL_PARAM_STATUS &gt; 1">, exit code <xsl:value-of select="$_EXIT_CODE"/></xsl:if>
                    </td></tr>
                    <tr><th>Time</th><td><xsl:value-of select="$XSL_PARAM_DURATION_STRING"/></td></tr>
                    <tr><th>Test cases</th><td><xsl:value-of select="@tests"/></td></tr>
                    <tr><th>Steps</th><td><xsl:value-of select="count(//step)"/> (<xsl:value-of
                        select="count(//step[not(@result) or @result = 'pass'])"/> passed, <xsl:value-of
                        select="count(//step[@result = 'fail'])"/> failed)</td></tr>
                    <xsl:if test="string($XSL_PARAM_LOG_FILE) != ''">
                        <tr><th>Execution log</th><td><a href="{$XSL_PARAM_LOG_FILE}"><xsl:value-of select="$XSL_PARAM_LOG_FILE"/></a></td></tr>
                    </xsl:if>
                </table>

                <xsl:if test="//step">
                    <h3>Step summary</h3>
                    <table>
                        <tr><th>Test case</th><th>Step</th><th>Result</th><th>Instructions</th><th>Expected</th><th>Actual</th><th>Notes</th></tr>
                        <xsl:for-each select="//step">
                            <tr>
                                <td><xsl:value-of select="ancestor::testcase/@number"/></td>
                                <td><xsl:value-of select="@name"/></td>
                                <td class="{@result}"><xsl:call-template name="result"/></td>
                                <td><xsl:value-of select="@instruct"/></td>
                                <td><xsl:value-of select="@expected"/></td>
                                <td><xsl:value-of select="@actual"/></td>
                                <td><xsl:value-of select="@notes"/></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                </xsl:if>

                <xsl:if test="//timer">
                    <h3>Timers</h3>
                    <table>
                        <tr><th>Timer</th><th>Time</th><th>Reference</th><th>Change</th><th>Group</th><th>Description</th></tr>
                        <xsl:for-each select="//timer">
                            <tr>
                                <td><xsl:value-of select="@name"/></td>
                                <td><xsl:value-of select="@displaytime"/></td>
                                <td><xsl:value-of select="@refvalue"/></td>
                                <td><xsl:if test="@percentchange"><xsl:value-of select="@percentchange"/>%</xsl:if></td>
                                <td><xsl:value-of select="@group"/></td>
                                <td><xsl:value-of select="@desc"/></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                </xsl:if>

                <xsl:if test="($XSL_CONFIG_CREATE_COMMENT_TABLE = 'true' or $XSL_CONFIG_CREATE_COMMENT_TABLE = true()) and //comment">
                    <h3>Comments</h3>
                    <table>
                        <xsl:for-each select="//comment">
                            <tr><td><xsl:value-of select="@text"/></td></tr>
                        </xsl:for-each>
                    </table>
                </xsl:if>

                <h3>Results</h3>
                <xsl:apply-templates select="*[name() != 'properties']"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="testcase">
        <h4>Test case <xsl:value-of select="@number"/>
            <xsl:if test="@name">: <xsl:value-of select="@name"/></xsl:if></h4>
        <div style="margin-left: 20px">
            <xsl:apply-templates/>
        </div>
    </xsl:template>

    <xsl:template match="step">
        <xsl:if test="$XSL_CONFIG_INCLUDE_STEPS_IN_BODY = 'true' or $XSL_CONFIG_INCLUDE_STEPS_IN_BODY = true()">
            <p>Step "<xsl:value-of select="@name"/>": <b class="{@result}"><xsl:call-template name="result"/></b></p>
        </xsl:if>
    </xsl:template>

    <xsl:template match="screenshot">
        <xsl:variable name="href">
            <xsl:choose>
                <xsl:when test="starts-with(@file, '/') or contains(@file, ':')"><xsl:value-of select="@name"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="@file"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <p>Screenshot <xsl:value-of select="@name"/><xsl:if test="@desc">: <xsl:value-of select="@desc"/></xsl:if><br/>
            <a href="{$href}"><img class="shot" src="{$href}" alt="{@name}"/></a></p>
    </xsl:template>

    <xsl:template match="timer">
        <p>Timer "<xsl:value-of select="@name"/>": <xsl:value-of select="@displaytime"/></p>
    </xsl:template>

    <xsl:template match="comment">
        <p><i># <xsl:value-of select="@text"/></i></p>
    </xsl:template>

    <xsl:template match="*"/>

    <xsl:template name="result">
        <xsl:choose>
            <xsl:when test="@result = 'fail'">FAIL</xsl:when>
            <xsl:when test="@result = 'nt'">NOT TESTED</xsl:when>
            <xsl:when test="@result = 'na'">NOT AVAILABLE</xsl:when>
            <xsl:otherwise>PASS</xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
