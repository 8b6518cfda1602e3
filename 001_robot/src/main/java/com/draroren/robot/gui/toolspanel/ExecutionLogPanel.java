package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DocumentTabbedPane;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.components.FileExtensionFilter;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class is a HTML viewer implementation of the execution logger UI panel.
 * When an execution starts the script's execution log gets this panel
 * attached as an HTML log listener and the received logs are appended to the viewer.
 */
public class ExecutionLogPanel extends JPanel implements PropertyChangeListener, ScriptListener, ChangeListener, MouseListener, ActionListener, ConfigurationChangeListener {
    /** The editor pane. */
    private JEditorPane jta;
    
    /** Whether to paint a start-of-log separator in the next log that's received. */
    private boolean needsSeparator = false;
    
    /** Whether the editor pane is empty. */
    private boolean empty = true;
    
    /** The popup menu to be shown by this component. */
    private JPopupMenu menu = null;
    
    /** The popup menu item invoking clear. */
    private JMenuItem miClear;
    
    /** The popup menu item invoking save. */
    private JMenuItem miSave;
    
    /** The popup menu item showing Help content. */
    private JMenuItem miHelp;

    /** The last file used to save the contents. */
    private File lastSaveFile;
    
    /** The number of logs currently displayed by the editor. */
    private int logs = 0;
    
    /** The maximum number of log messages shown by the editor. Older messages are removed to keep the list short. */
    private int maxLogs = 250;
    
    /**
     * Creates a new instance of the GUI logger and initializes the user interface.
     * @param editorPane the tabbed pane this component registers to as a change listener.
     * @param sm the script manager that receives notifications on the scripts' state.
     */
    public ExecutionLogPanel(final DocumentTabbedPane editorPane, ScriptManager sm) {
        setLayout(new BorderLayout());
        jta = new JEditorPane();
        jta.setContentType("text/html");
        jta.addHyperlinkListener(new CustomHyperlinkListener(MainFrame.getInstance()));
        jta.setEditable(false);
        jta.setOpaque(true);
        jta.addMouseListener(this);
        // Nimbus paints the pane background itself; a fully transparent colour lets the enclosing
        // panel show through instead.
        if (UIManager.getLookAndFeel().getName().equals("Nimbus")) {
            jta.setBackground(new Color(0, 0, 0, 0));
        }
        clear();
        add(new JScrollPane(jta), BorderLayout.CENTER);
        editorPane.addChangeListener(this);
        stateChanged(new ChangeEvent(editorPane));
        // A weak reference lets the panel be collected without removing itself from the global
        // configuration.
        UserConfiguration.getInstance().addConfigurationListener(new WeakReference<ConfigurationChangeListener>(this));
        // Passing null applies the configured limit at start, since configurationChanged treats
        // null as covering every property.
        configurationChanged(null);
        sm.addScriptListener(this);
    }
    
    /**
     * Clears the logger HTML content and sets the font to match the
     * standard label text.
     */
    private void clear() {
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                     "font-size: " + font.getSize() + "pt; text-align: left }";
        ((HTMLDocument)jta.getDocument()).getStyleSheet().addRule(bodyRule);
        // Replacing the text drops all logs; the counter is recomputed from the document on the
        // next append, so it need not be reset here.
        jta.setText("<html><body></body></html>");
        empty = true;
    }
    
    /**
     * Returns the body of the HTML log viewer or null if not resolved.
     * @return the body element or null.
     */
    private Element getBody() {
        Element[] roots = jta.getDocument().getRootElements();
        Element body = null;
        // Only the first root is scanned, and only its direct children, for the body element.
        for (int i = 0; i < roots[0].getElementCount(); i++) {
          Element element = roots[0].getElement(i);
          if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
            body = element;
            break;
          }
        }
        return body;
    }
    
    /**
     * Removes the oldest part of the HTML content if it holds more
     * than a predefined maximum number of elements.
     */
    private void adjustContentSize(Element body) {
        // The counter is reset because getCutElement recounts the log divs from scratch on each
        // call.
        logs = 0;
        Element startElement = getCutElement(body);
        if (startElement != null) {
	    // The cut element and everything before it are removed, leaving maxLogs-1 logs, so after
	    // one append the count is back at maxLogs.
	    int index = body.getElementIndex(startElement.getStartOffset());
            HTMLDocument doc = (HTMLDocument) body.getDocument();
	    // Removing from the highest index down keeps the lower indices valid while elements are
	    // deleted.
	    for (int i = index; i >= 0; i--) {
                    Element e = body.getElement(i);
                    try {
                        doc.remove(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
            }
        }
    }
    
    /**
     * Returns the element of the <code>maxLogs</code>-th log, counting
     * from the end, or null if there are fewer logs.
     */
    private Element getCutElement(Element body) {
        int i = body.getElementCount() - 1;
        while (i >= 0) {
            Element e = body.getElement(i);
            AttributeSet set = e.getAttributes();
            Object tag = set.getAttribute(StyleConstants.NameAttribute);
            // Only divs of class "log" are counted; separators and other elements go along with a
            // cut without counting toward the limit.
            if (tag != null && "div".equalsIgnoreCase(tag.toString())) {
                Object clazz = set.getAttribute(HTML.Attribute.CLASS);
                if (clazz != null && "log".equals(clazz.toString())) {
                    logs++;
                    if (logs >= maxLogs) {
                        return e;
                    }
                }
            }
            i--;
        }
        return null;
    }
    
    /**
     * Locates the end of the document and inserts there the specified message
     * Also shows a separator if the previous log was closed and new one was open.
     * @param logger a reference to the logger that initiated this call.
     * @param message the message to be appended. The produced div element 
     * will be given a "log" class attribute. 
     */
    private void partialRefresh(ScriptLogger logger, String message) {
        // A null source is ignored, so only events raised by a logger add content.
        if (logger != null) {
            HTMLDocument doc = (HTMLDocument)jta.getDocument();
            StringBuilder b = new StringBuilder();
            if (needsSeparator) {
                // The separator goes before the first message of the next log, not when the
                // previous log closes, so no trailing rule appears after the last log.
                b.append("<hr class=\"logEnd\"/>");
                needsSeparator = false;
            }
            try {
                message = message.trim();
                b.append("<div style=\"text-align: left\" class=\"log\">").append(message).append("</div>");
                Element body = getBody();
                // Trimming runs before the insert so that the new message fits under the limit.
                adjustContentSize(body);
                // The body is looked up again because the removal above may have changed the
                // element structure.
                doc.insertBeforeEnd(getBody(), b.toString());
                // Use max() on length-1 to deal with empty strings.
                int offset = Math.max(doc.getLength()-1, 0);
                // Moving the caret to the end scrolls the view to the newest message.
                jta.setCaretPosition(offset);
                empty = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Creates the popup menu with items to clear, save and configure
     * the log and to show help.
     * @return the popup menu.
     */
    private JPopupMenu createMenu() {
        if (menu == null) {
            menu = new TPlanPopUpMenu();
            miClear = new JMenuItem("Clear the log viewer", ApplicationSupport.getImageIcon("delete16.gif"));
            miClear.setActionCommand("clear");
            miClear.addActionListener(this);
            menu.add(miClear);
            miSave = new JMenuItem("Save to file", ApplicationSupport.getImageIcon("save16.gif"));
            miSave.setActionCommand("save");
            miSave.addActionListener(this);
            menu.add(miSave);
            JMenuItem mi = new JMenuItem("Configure the log level", ApplicationSupport.getImageIcon("preferences16.gif"));
            mi.setActionCommand("configure");
            mi.addActionListener(this);
            menu.add(mi);
            menu.addSeparator();
            miHelp = new JMenuItem("Help on execution logs", ApplicationSupport.getImageIcon("help16.gif"));
            miHelp.setActionCommand("help");
            miHelp.addActionListener(this);
            miHelp.setEnabled(MainFrame.getHelpBroker() != null);
            menu.add(miHelp);
        }
        // Clear and save are refreshed on every show because content changes between popups.
        miClear.setEnabled(!empty);
        miSave.setEnabled(!empty);
        return menu;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ScriptLogger.PROPERTY_CHANGE_NEW_LOG.equals(evt.getPropertyName())) {
            partialRefresh((ScriptLogger)evt.getSource(), (String)evt.getNewValue());
        } else if (ScriptLogger.PROPERTY_CHANGE_LOG_CLOSED.equals(evt.getPropertyName())) {
            needsSeparator = true;
        }
    }
    
    @Override
    public void scriptEvent(ScriptEvent event) {
        // Type 2 re-registers after removing first so that the panel never receives the same log
        // twice; type 10 detaches it.
        if (event.getType() == ScriptEvent.SCRIPT_EXECUTION_STARTED) {
            event.getContext().getExecutionLog().removeHtmlLogListener(this);
            event.getContext().getExecutionLog().addHtmlLogListener(this);
        } else if (event.getType() == ScriptEvent.SCRIPT_EXECUTION_FINISHED) {
            event.getContext().getExecutionLog().removeHtmlLogListener(this);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            JPopupMenu m = createMenu();
            if (m != null) {
                m.show(jta, e.getX(), e.getY());
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        
    }

    @Override
    public void mouseExited(MouseEvent e) {
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("clear".equals(e.getActionCommand())) {
            clear();
        } else if ("save".equals(e.getActionCommand())) {
            int start = jta.getSelectionStart();
            int end = jta.getSelectionEnd();
            // A selection asks whether to save only it; without one the whole document is saved.
            if (start != end) {
                String[] options = { "Selection Only", "All", "Cancel" };
                int option = JOptionPane.showOptionDialog(
                        MainFrame.getInstance(), 
                        "Would you like to save just the selected text\nor all logs displayed by the viewer?",
                            "Save Options", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                // Closing the dialog returns -1, which is neither 1 nor 2 and so saves just the
                // selection.
                if (option == 2) {
                    // Cancel
                    return;
                } else if (option == 1) {
                    // All
                    start = 0;
                    end = jta.getDocument().getLength();
                }
            } else {
                start = 0;
                end = jta.getDocument().getLength();
            }
            JFileChooser chooser = new MultiScreenSupportingFileChooser();
            chooser.setApproveButtonText("Save");
            if (lastSaveFile != null) {
                chooser.setCurrentDirectory(lastSaveFile.getParentFile());
            } else if (ProjectBean.getCurrentProject() != null) {
                chooser.setCurrentDirectory(ProjectBean.getCurrentProject().getReportPath());
            }
            chooser.setSelectedFile(lastSaveFile == null ? new File("logs.html") : lastSaveFile);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.addChoosableFileFilter(new FileExtensionFilter(new String[] { "html", "htm" }, "HTML files (*.html, *.htm)"));
            int result = JFileChooser.CANCEL_OPTION;
            // Repeat the dialog until the log is saved or the user cancels.
            do {
                result = chooser.showSaveDialog(MainFrame.getInstance());
                switch (result) {
                    case JFileChooser.APPROVE_OPTION:
                        File f = chooser.getSelectedFile();
                        String ext = Utils.getExtension(f);
                        if (ext == null || (!ext.equalsIgnoreCase("html") && !ext.equalsIgnoreCase("htm"))) {
                            // Any other or missing extension gets ".html" appended, e.g.
                            // "logs.txt" becomes "logs.txt.html".
                            f = new File(f.getParentFile(), f.getName() + ".html");
                        }
                        try {
                            BufferedWriter wr = new BufferedWriter(
                                    new OutputStreamWriter(
                                            new FileOutputStream(f), Charset.forName("UTF-8")));
                            ((HTMLEditorKit)jta.getEditorKit()).write(wr, jta.getDocument(), start, end);
                            wr.flush();
                            wr.close();
                            lastSaveFile = f;
                            // Success ends the loop; a failure leaves result as approve so the
                            // chooser opens again for another file.
                            result = JFileChooser.CANCEL_OPTION;
                        } catch (Exception ex) {
                            Utils.showErrorDialog(MainFrame.getInstance(), "Save Error", "Failed to save the log to\n" + f.getAbsolutePath() + ":\n" + ex.getMessage(), ex, true);
                        }
                        break;
                    default:
                        result = JFileChooser.CANCEL_OPTION;
                        break;
                }
            } while (result != JFileChooser.CANCEL_OPTION);
        } else if ("help".equals(e.getActionCommand())) {
            MainFrame.getInstance().showHelpDialog("gui.execlog", this); 
        } else if ("configure".equals(e.getActionCommand())) {
            MainFrame.getInstance().showOptionsDialog("Log Command", null);
        }
    }

    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        if (evt == null || "LogCommand.maxGuiEntries".equals(evt.getPropertyName())) {
            Integer i = UserConfiguration.getInstance().getInteger("LogCommand.maxGuiEntries");
            // Any change of the limit is applied.
            if (i != null && i != maxLogs) {
                maxLogs = i;
                // The current content is trimmed to the new limit right away.
                adjustContentSize(getBody());
            }
        }
    }
}
