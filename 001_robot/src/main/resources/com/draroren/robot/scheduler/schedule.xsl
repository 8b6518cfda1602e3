<?xml version="1.0" encoding="UTF-8"?>
<!--
    The internal stylesheet of the schedule report (ReportGenerator, summary.xml): turns the
    <testcollection> of a schedule run into an HTML page. It reads the schedule state from the
    properties (XSL_PARAM_STATUS 0 running, 1 paused, 2 stopped, 3 failed, 4 passed; _SOURCE_NAME,
    _PROJECT_NAME, _START_TIME, _END_TIME, _DURATION, _FAILURE_DESC; a finished schedule with a
    failed or stopped task shows as failed, as the agent reads it), the colours and the refresh
    period from the params, the tasks from the <testsuite> elements (status, filename, relpath)
    and the diagram from the <table> element: its background picture with a link over each task
    that has a report.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:variable name="statusNames" select="'Running  Paused   Stopped  Failed   Passed   '"/>

    <xsl:template name="prop">
        <xsl:param name="name"/>
        <xsl:value-of select="/testcollection/properties/property[@name = $name]/@value"/>
    </xsl:template>

    <xsl:template name="param">
        <xsl:param name="name"/>
        <xsl:value-of select="/testcollection/params/param[@name = $name]/@value"/>
    </xsl:template>

    <xsl:template name="statusName">
        <xsl:param name="code"/>
        <xsl:choose>
            <xsl:when test="number($code) &gt;= 0 and number($code) &lt;= 4">
                <xsl:value-of select="normalize-space(substring($statusNames, 9 * number($code) + 1, 9))"/>
            </xsl:when>
            <xsl:otherwise>Not executed</xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template name="statusColor">
        <xsl:param name="code"/>
        <xsl:choose>
            <xsl:when test="$code = '0'"><xsl:call-template name="param"><xsl:with-param name="name" select="'runningColor'"/></xsl:call-template></xsl:when>
            <xsl:when test="$code = '1'"><xsl:call-template name="param"><xsl:with-param name="name" select="'pauseColor'"/></xsl:call-template></xsl:when>
            <xsl:when test="$code = '2' or $code = '3'"><xsl:call-template name="param"><xsl:with-param name="name" select="'failColor'"/></xsl:call-template></xsl:when>
            <xsl:when test="$code = '4'"><xsl:call-template name="param"><xsl:with-param name="name" select="'passColor'"/></xsl:call-template></xsl:when>
            <xsl:otherwise><xsl:call-template name="param"><xsl:with-param name="name" select="'pendingColor'"/></xsl:call-template></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="/testcollection">
        <xsl:variable name="status">
            <xsl:call-template name="prop"><xsl:with-param name="name" select="'XSL_PARAM_STATUS'"/></xsl:call-template>
        </xsl:variable>
        <xsl:variable name="overall">
            <xsl:choose>
                <xsl:when test="$status = '4' and //testsuite[@status = '2' or @status = '3']">3</xsl:when>
                <xsl:otherwise><xsl:value-of select="$status"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:variable name="name">
            <xsl:call-template name="prop"><xsl:with-param name="name" select="'_SOURCE_NAME'"/></xsl:call-template>
        </xsl:variable>
        <xsl:variable name="refresh">
            <xsl:call-template name="param"><xsl:with-param name="name" select="'refresh'"/></xsl:call-template>
        </xsl:variable>
        <html>
            <head>
                <xsl:if test="string($refresh) != ''">
                    <meta http-equiv="refresh" content="{$refresh}"/>
                </xsl:if>
                <title>Schedule report of <xsl:value-of select="$name"/></title>
                <style>
                    body { font-family: sans-serif; font-size: 10pt; }
                    table.info, table.tasks { border-collapse: collapse; margin: 6px 0; }
                    table.info th, table.info td, table.tasks th, table.tasks td { border: 1px solid #999; padding: 3px 6px; text-align: left; vertical-align: top; }
                    table.info th, table.tasks th { background: #ddd; }
                    .header { width: 100%; height: 40px; background: url(header_pad.png) repeat-x; }
                    table.diagram { border-collapse: collapse; border: none; table-layout: fixed; }
                    table.diagram td { border: none; padding: 0; }
                    table.diagram a { display: block; width: 100%; height: 100%; }
                </style>
            </head>
            <body>
                <table class="header" style="border: none"><tr>
                    <td style="border: none; padding: 0"><img src="header_left.png" alt=""/></td>
                    <td style="border: none; width: 100%"/>
                    <td style="border: none; padding: 0"><img src="header_right.png" alt=""/></td>
                </tr></table>
                <h2>Schedule report of <xsl:value-of select="$name"/></h2>
                <table class="info">
                    <xsl:if test="@source">
                        <tr><th>Schedule</th><td><xsl:value-of select="@source"/></td></tr>
                    </xsl:if>
                    <xsl:if test="properties/property[@name = '_PROJECT_NAME']">
                        <tr><th>Project</th><td><xsl:call-template name="prop"><xsl:with-param name="name" select="'_PROJECT_NAME'"/></xsl:call-template></td></tr>
                    </xsl:if>
                    <tr><th>Status</th>
                        <td>
                            <xsl:attribute name="style">background: <xsl:call-template name="statusColor"><xsl:with-param name="code" select="$overall"/></xsl:call-template></xsl:attribute>
                            <b><xsl:call-template name="statusName"><xsl:with-param name="code" select="$overall"/></xsl:call-template></b>
                            <xsl:if test="properties/property[@name = '_FAILURE_DESC']">:
                                <xsl:call-template name="prop"><xsl:with-param name="name" select="'_FAILURE_DESC'"/></xsl:call-template>
                            </xsl:if>
                        </td></tr>
                    <tr><th>Started</th><td><xsl:call-template name="prop"><xsl:with-param name="name" select="'_START_TIME'"/></xsl:call-template></td></tr>
                    <xsl:if test="$status &gt; 1">
                        <tr><th>Finished</th><td><xsl:call-template name="prop"><xsl:with-param name="name" select="'_END_TIME'"/></xsl:call-template></td></tr>
                    </xsl:if>
                    <tr><th>Duration</th><td><xsl:call-template name="prop"><xsl:with-param name="name" select="'_DURATION'"/></xsl:call-template></td></tr>
                    <tr><th>Tasks</th><td><xsl:value-of select="count(//testsuite)"/> (<xsl:value-of
                        select="count(//testsuite[@status = '4'])"/> passed, <xsl:value-of
                        select="count(//testsuite[@status = '3' or @status = '2'])"/> failed or stopped)</td></tr>
                </table>

                <xsl:for-each select="table">
                    <h3>Diagram</h3>
                    <div style="position: relative; width: {@width}px; height: {@height}px; background: url({@background}) no-repeat;">
                        <table class="diagram" style="width: {@width}px">
                            <xsl:variable name="rowHeight" select="@rowHeight"/>
                            <xsl:for-each select="tr">
                                <tr style="height: {$rowHeight}px">
                                    <xsl:for-each select="td">
                                        <td style="width: {@width}px">
                                            <xsl:if test="@colspan"><xsl:attribute name="colspan"><xsl:value-of select="@colspan"/></xsl:attribute></xsl:if>
                                            <xsl:if test="@href"><a href="{@href}" title="{@href}">&#160;</a></xsl:if>
                                        </td>
                                    </xsl:for-each>
                                </tr>
                            </xsl:for-each>
                        </table>
                    </div>
                </xsl:for-each>

                <h3>Tasks</h3>
                <table class="tasks">
                    <tr><th>#</th><th>Script</th><th>Status</th><th>Report</th></tr>
                    <xsl:for-each select="//testsuite">
                        <tr>
                            <td><xsl:value-of select="position()"/></td>
                            <td><xsl:value-of select="@filename"/></td>
                            <td>
                                <xsl:attribute name="style">background: <xsl:call-template name="statusColor"><xsl:with-param name="code" select="@status"/></xsl:call-template></xsl:attribute>
                                <xsl:call-template name="statusName"><xsl:with-param name="code" select="@status"/></xsl:call-template>
                            </td>
                            <td><xsl:if test="string(@relpath) != ''"><a href="{@relpath}"><xsl:value-of select="@relpath"/></a></xsl:if></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
