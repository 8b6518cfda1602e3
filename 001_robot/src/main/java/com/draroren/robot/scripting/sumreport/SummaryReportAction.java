package com.draroren.robot.scripting.sumreport;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes a summary report of several script reports through {@link SummaryReportGenerator}:
 * the summary XML, the stylesheet and resources it needs next to it, and, when a stylesheet is
 * set, the HTML page the stylesheet makes of the XML (the XML file name with ".html" in place
 * of ".xml"). Without a target the action asks for one.
 */
public class SummaryReportAction extends AbstractAction {

    /** The icon of summary reports. */
    public static final Icon SUMMARY_ICON = ApplicationSupport.getImageIcon("results16.png");

    private final JPanel owner;
    private List<?> sources;
    private SummaryReportListener listener;
    private URL[] resources;
    private File target;
    private Map<String, String> parameters, properties;
    private String source;
    private URL xsl;
    /**
     * The browser opens by default, and only when the action is invoked with an event.
     */
    private boolean copyXsl, relativeXsl, openInBrowser = true;

    /**
     * Creates the action.
     * @param sources the script reports: report files, XML strings or documents.
     * @param owner the owner of the dialogs, may be null.
     */
    public SummaryReportAction(List<?> sources, JPanel owner) {
        super("Create summary report", SUMMARY_ICON);
        this.sources = sources;
        this.owner = owner;
    }

    /** Sets the listener told when the summary document has been built. */
    public void setSummaryReportListener(SummaryReportListener listener) {
        this.listener = listener;
    }

    /** Sets the resources (e.g. images of the stylesheet) copied next to the report. */
    public void setResourcesToCopy(URL[] resources) {
        this.resources = resources;
    }

    /** Sets the script reports: report files, XML strings or documents. */
    public void setSources(List<?> sources) {
        this.sources = sources;
    }

    /** Sets the summary XML file. */
    public void setTarget(File target) {
        this.target = target;
    }

    /** Returns the summary XML file, or null before it is set or chosen. */
    public File getTarget() {
        return target;
    }

    /** Sets the parameters written to the <code>params</code> element. */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** Sets the properties written to the <code>properties</code> element. */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /** Sets the source attribute of the summary, e.g. the schedule file path; may be null. */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Sets the stylesheet referenced from the summary.
     * @param xsl the stylesheet, or null for the default name.
     * @param copy true to copy it next to the report and reference the copy.
     * @param relative true to reference it by a path relative to the report (when not copied).
     */
    public void setXsl(URL xsl, boolean copy, boolean relative) {
        this.xsl = xsl;
        this.copyXsl = copy;
        this.relativeXsl = relative;
    }

    /** Sets whether the report opens in the web browser once written (the default). */
    public void setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
    }

    /**
     * Writes the report. Errors are shown in a dialog when the action was invoked with an event
     * and printed otherwise.
     * @param e the event, or null when called from code.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (target == null) {
                // The chooser opens in the current report folder and proposes summary.xml there.
                JFileChooser fc = new MultiScreenSupportingFileChooser(ProjectBean.getCurrentReportPath().getAbsolutePath());
                fc.setSelectedFile(new File(ProjectBean.getCurrentReportPath(), "summary.xml"));
                // A cancelled dialog or an empty selection writes nothing and leaves the target
                // unset.
                if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
                    return;
                }
                // The chosen file is kept, so later invocations write to it without asking again.
                target = fc.getSelectedFile();
            }
            // Made absolute so that getParentFile gives a folder even for a bare file name.
            File out = target.getAbsoluteFile();
            File dir = out.getParentFile();
            // The folder must exist before the stylesheet and resources are copied into it and the
            // XML is written.
            dir.mkdirs();
            String xslRef = null;
            if (xsl != null) {
                if (copyXsl) {
                    // The copy lies next to the report, so its bare file name is enough as the
                    // reference.
                    xslRef = new File(xsl.getPath()).getName();
                    copy(xsl, new File(dir, xslRef));
                } else if (relativeXsl && "file".equals(xsl.getProtocol())) {
                    // A relative path can only be made for file URLs.
                    xslRef = Utils.getRelativePath(new File(xsl.toURI()), dir);
                }
                // Falls back to the full URL when neither a copy nor a relative path gave a
                // reference.
                if (xslRef == null) {
                    xslRef = xsl.toString();
                }
            }
            if (resources != null) {
                for (URL r : resources) {
                    if (r != null) {
                        copy(r, new File(dir, new File(r.getPath()).getName()));
                    }
                }
            }
            // Without sources the summary holds no script reports.
            SummaryReportGenerator.createSummaryXML(source, listener, out, xslRef, dir, parameters, properties,
                    sources == null ? new Object[0] : sources.toArray());
            if (xsl != null) {
                // ".xml" is cut case-insensitively: "Summary.XML" gives "Summary.html", while
                // "summary" gives "summary.html".
                String name = out.getName().toLowerCase().endsWith(".xml") ? out.getName().substring(0, out.getName().length() - 4) : out.getName();
                // The HTML is made with the stylesheet at its own URL, not with the copy.
                Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.toString()));
                t.transform(new StreamSource(out), new StreamResult(new File(dir, name + ".html")));
            }
            if (openInBrowser && e != null) {
                // It opens the XML file, not the HTML page.
                Utils.execOpenURL(out.toURI().toString());
            }
        } catch (Exception ex) {
            // Errors appear in a dialog only for event invocations; calls from code get a stack
            // trace.
            if (e != null) {
                Utils.showErrorDialog(owner, "Summary Report", "Failed to write the summary report:\n" + ex.getMessage(), ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    private static void copy(URL url, File f) throws Exception {
        Utils.copy(url.openStream(), f);
    }
}
