package com.draroren.robot.scripting.sumreport;

import org.w3c.dom.Document;

/**
 * Listener told by {@link SummaryReportGenerator} when the summary document has been built and
 * before it is saved, so that it can add to the document.
 */
public interface SummaryReportListener {

    /**
     * Called when the summary document has been built.
     * @param doc the summary document (root element <code>testcollection</code>).
     */
    void summaryDocumentCreated(Document doc);
}
