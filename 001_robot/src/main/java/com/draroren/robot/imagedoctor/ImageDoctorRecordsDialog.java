/*
 * Shows a modal dialog that lists recorded image comparison failures in a tree with two branches,
 * new records and records of the current project, and lets the user inspect, delete or resolve
 * them. Selecting nodes refills the shared selected list, then updateContent fills the Details,
 * Screenshot and Command & Templates tabs and updateButtons enables the actions to match. Button
 * presses reach actionPerformed and are dispatched by their action command string. Resolving
 * closes the dialog and hands one record to ResolveRunnable, a phase machine that opens the script
 * at the failed line and then opens the failed command's properties. When the screenshot is loaded
 * as a desktop connection, that machine waits for the connection event before it starts.
 */
package com.draroren.robot.imagedoctor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ImagePreviewComponent;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.imgrecords.AbstractImageRecordDialog;
import com.draroren.robot.gui.imgrecords.ImageRecordBean;
import com.draroren.robot.gui.imgrecords.ScriptUtils;
import com.draroren.robot.gui.imgrecords.TemplatePanel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerListener;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class displays information about failed comparison scripting commands.
 */

class ImageDoctorRecordsDialog extends AbstractImageRecordDialog {
    
    /**
     * Panes and panels of the bottom tab set; they are created in createBottomComponent and must
     * exist before updateContent or valueChanged touch them.
     */
    protected JEditorPane message;
    protected JEditorPane command;
    protected TemplatePanel templates;
    protected ImagePreviewComponent thumbnail;
    
        
    /**
     * Application modal with the main frame as owner, so other application windows get no input
     * until the dialog is disposed.
     */
    ImageDoctorRecordsDialog() {
        super(MainFrame.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);
        init();
    }


    /**
     * Builds the buttons, the description and the tree; the action command strings given here are
     * the ones actionPerformed and updateButtons look up.
     */
    private void init() {
        setTitle("Image Doctor Records");
        
        // Custom renderer for the record nodes.
        tree.setCellRenderer(new RecordTreeCellRenderer());

        // The Close button is both the Escape target and the default button, so Enter and Escape
        // both close the dialog.
        JButton cancel = createBottomButton("Close", ApplicationSupport.getImageIcon("cancel16.png"), "cancel");
        createBottomButton(ApplicationSupport.getString("btnHelp"), ApplicationSupport.getImageIcon("help16.gif"), "help");
        createBottomButton("Configure...", ApplicationSupport.getImageIcon("preferences16.gif"), "preferences");
        Utils.registerDialogForEscape(this, cancel);
        getRootPane().setDefaultButton(cancel);

        // Create buttons for the right window side
        createRightButton("Show Location", ApplicationSupport.getImageIcon("view16.png"), "open");
        createRightButton("Delete", ApplicationSupport.getImageIcon("delete16.gif"), "delete");
        createRightButton("Resolve", ApplicationSupport.getImageIcon("imgdoctor16.png"), "resolve");
        createRightButton("Open Project", ApplicationSupport.getImageIcon("app_icon.png"), "project");

        setHTMLDescription("<html><body>This window shows image comparison failure records captured when Robot was " +
                "started with the <a href=\"http://localdoc/cli/clioptions.html#r\">-r/--run</a> CLI option. " +
                "The data allows to debug the failure, update the comparison parameters and test it. See " +
                "<a href=\"http://localdoc/gui/imgdoctor.html\">Help</a> for details.</body></html>");
        // Builds the tree last, after all buttons exist.
        createTree();
    }


    /**
     * Builds a three-tab pane for the lower half of the split: an HTML message for details, an
     * asynchronous screenshot preview and the parsed command with its template list.
     */
    protected void createBottomComponent(JSplitPane split) {
        JPanel pnlBottom = new JPanel(new BorderLayout());
        message = Utils.createHTMLMessagePane("<html><body></body></html>");
        JScrollPane scroll = new JScrollPane(message);
        scroll.setBorder(null);
        pnlBottom.add(scroll, BorderLayout.CENTER);
        pnlBottom.setBorder(BorderFactory.createEtchedBorder());
        
        // Create the tabbed pane
        JTabbedPane details = new JTabbedPane();
        details.add("Details", pnlBottom);
        
        JPanel pnlThumb = new JPanel(new BorderLayout());
        pnlThumb.setBorder(BorderFactory.createEtchedBorder());
        // Starts with no file; updateContent later hands it the record's image.
        thumbnail = new ImagePreviewComponent((File)null, MainFrame.getInstance());
        pnlThumb.add(thumbnail, BorderLayout.CENTER);
        thumbnail.setNoImageLabel("");
        details.add("Screenshot", pnlThumb);

        // The command pane takes only horizontal space (weighty 0) while the template panel below
        // gets all extra height (weighty 1) and stays hidden until a single record is selected.
        JPanel pnlCommand = new JPanel(new GridBagLayout());
        command = Utils.createHTMLMessagePane("<html><body></body></html>");
        pnlCommand.add(command, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        templates = new TemplatePanel(this);
        pnlCommand.add(templates, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        templates.setVisible(false);
        details.add("Command & Templates", pnlCommand);
        
        split.setBottomComponent(details);
    }
        
    /**
     * Dispatches on the action command set when each button was created; an unknown command does
     * nothing.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            // Find out which button was pressed
            String cmd = e.getActionCommand();

            if ("cancel".equals(cmd)) {
                dispose();
            } else if ("help".equals(cmd)) {
                if (MainFrame.getHelpBroker()!= null) {
                    MainFrame.getInstance().showHelpDialog("gui.imgdoctor", this);
                }
            } else if ("preferences".equals(cmd)) {
                MainFrame.getInstance().showOptionsDialog(ApplicationSupport.getString("imageDoctor.name"), null);  
            } else if ("open".equals(cmd)) {
                open();
            } else if ("project".equals(cmd)) {
                openProject(true);
            } else if ("delete".equals(cmd)) {
                delete(e);
            } else if ("resolve".equals(cmd)) {
                resolve();
            }
        } catch (Exception ex) {
            // Any exception from an action is caught here and shown with the action command name,
            // so failures in open, delete or resolve never escape the handler.
            Utils.showErrorDialog(this, "Error", "An error occurred in the '" + e.getActionCommand() + "' operation:\n" + ex.getMessage(), ex);
        }
    }
    
    /**
     * Loads the screenshot and the related script in the editor and opens the
     * properties for the failed command.
     * <br>Optionally connects to the Static Image connection with the right 
     * screenshot loaded.
     */
    private void resolve() throws IOException {
        // Reads the hint setting; a missing value becomes -1, which means the hint dialog is
        // shown, while any stored value of zero or more skips it.
        Integer i = UserConfiguration.getInstance().getInteger("imgDoctor.enableResolveHint");
        int flag = i == null ? -1 : i;
        boolean connected = false;
        RemoteDesktopClient client = MainFrame.getInstance().getClient();
        if (client != null) {
            connected = client.isConnected();
        }
        // True only when a project is open and fetchProject finds one for the selection; it only
        // decides whether the reopen-project hint is added.
        boolean project = ProjectBean.getCurrentProject() != null && fetchProject() != null;
        // Default mode when the hint is skipped: the screenshot is loaded into the properties
        // window when the script handler has no executing object, otherwise a static image
        // connection is used.
        boolean loadAsRDImage = MainFrame.getInstance().getScriptHandler().getExecutingObject() == null;
        
        // Show the hint message unless the user has disabled it
        if (flag < 0) {
            Object[] options = {
                "Load In Desktop View", // 0
                "Load In Properties",   // 1
                "Go Back",              // 2
            };
            String mi = ApplicationSupport.getString("menu.ImgDoctorRecordsText");
            // Drops the last two characters when the second to last is a comma, so "Abc,x" becomes
            // "Abc" before it is quoted in the hint.
            if (mi.charAt(mi.length() - 2) == ',') {
                mi = mi.substring(0, mi.length() - 2);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>To load the screenshot in the desktop view using the <a href=\"http://localdoc/install/install.html#imgclient\">Static " +
                    "Image</a> connection select <b>");
            sb.append(options[0]).append("</b>. This way you will be able to work with the image the same way as with the live desktop.<br/><br/>To load the " +
                    "screenshot in the command property window only select <b>").append(options[1]).append("</b>. It will allow you to create templates from the " +
                    "screenshot image, modify the parameters and test the comparison within the window. The advantage of this approach is that you won't " +
                    "have to restore the original connection.<br/><br/>The script will be opened in the editor and the failed command will be highlighted. If " +
                    "the script is part of another project it will be reopened as well. The <b>Properties</b> window of the failed command will be " +
                    "displayed. You may modify the templates and/or the comparison parameters and then test the comparison through the <b>Compare</b> button." +
                    "<br/><br/>The <b>").append(mi).append("</b> window will be closed as part of the process. You may reopen it through the <b>" +
                    "Script-&gt;").append(mi).append("</b> menu item.");
            // The reconnect and reopen hints are added only when they apply, that is, when a live
            // connection or a matching project would be replaced.
            if (connected) {
                sb.append(" To restore the original desktop connection use the <b>Desktop->Reconnect</b> menu.");
            }
            if (project) {
                sb.append(" To restore the original project use the <b>File->Reopen Project</b> menu.");
            }
            sb.append("</body></html>");
            
            // The option index picks the loading mode; the setting key lets the user suppress the
            // dialog, which sets the flag read above.
            int option = Utils.showConfigurableMessageDialog(this, 
                "Resolving A Comparison Failure",
                sb.toString(), 
                "Don't show this message again", 
                "imgDoctor.enableResolveHint", 
                options, 0, false);
            
            // Options 0 and 1 override the default mode and option 2 cancels before anything is
            // disposed; any other return value keeps the mode computed earlier.
            if (option == 0) {
                loadAsRDImage = false;
            } else if (option == 1) {
                loadAsRDImage = true;
            } else if (option == 2) {
                return;
            }
        }
        
        // The Resolve button is enabled only when exactly one record is selected, so index 0 is
        // that record.
        ImageRecordBean rb = selected.get(0);
        // The dialog is disposed before the work starts, so its modality no longer blocks the
        // editor and properties windows opened later.
        dispose();
        // Handle the resolution in an external thread
        new ResolveRunnable(rb, loadAsRDImage);
        
        // Connect to the Static Image connection
        if (!loadAsRDImage) {
            // The static image connection is addressed by a file URL to the record's screenshot.
            // The listener registered in the ResolveRunnable constructor is already in place
            // before the connect action runs, so the connection event cannot be missed.
            String server = "file://" + rb.getImageFile().getAbsolutePath();
            AbstractAction a = MainFrame.getInstance().createConnectAction(server, true);
            a.actionPerformed(null);
        }
    }
    
    /**
     * A phase machine that passes itself between a short-lived worker thread and the event
     * dispatch thread. Phases 0 and 2 sleep off the event thread, phase 1 opens the script and
     * highlights the line, and phase 3 opens the command properties.
     */
    private class ResolveRunnable implements Runnable, RemoteDesktopServerListener {
        ImageRecordBean bean;
        /**
         * Current step: 0 and 2 wait, 1 opens the editor, any higher value opens the properties.
         */
        int phase = 0;
        /**
         * Start offset of the failed line in the editor document; it stays -1 until phase 1 finds
         * the line, and phase 3 does nothing while it is negative.
         */
        int offset = -1;
        boolean loadAsRDImage;
        
        /**
         * In image mode the chain starts at once; otherwise it only registers for server events
         * and starts when the connection is reported.
         */
        public ResolveRunnable(ImageRecordBean bean, boolean loadAsRDImage) {
            this.bean = bean;
            this.loadAsRDImage = loadAsRDImage;
            if (loadAsRDImage) {
                start();
            } else {
                RemoteDesktopClientFactory.getInstance().addRemoteDesktopServerListener(this);
            }
        }
        
        /**
         * Each call performs one phase and schedules the next. Example: run on a new thread with
         * phase 0 sleeps 500 ms, sets phase 1 and queues itself on the event thread. Phase 1 sets
         * phase 2 and starts a new thread, which sleeps and sets phase 3 before queueing the final
         * step.
         */
        public void run() {
            MainFrame mf = MainFrame.getInstance();
            if (phase == 0 || phase == 2) {
                // Wait for a while
                try { Thread.sleep(500); } catch (InterruptedException e) {}
                // Phase is advanced before requeueing so the queued call runs the next step
                // instead of sleeping again.
                phase++;
                SwingUtilities.invokeLater(this);
            } else if (phase == 1) {
                // Open the script and highlight the failed line
                openProject(false);
                EditorPnl ed = null;
                try {
                    ed = mf.getDocumentTabbedPane().getEditorForFile(bean.getScriptFile(false), true, true);
                } catch (IOException e) {}
                if (ed == null) {
                    return;
                }
                Document doc = ed.getEditor().getDocument();
                Element elem = DocumentUtils.getElementForLine(doc, bean.getLine() - 1, doc.getDefaultRootElement());
                if (elem != null) {
                    ed.getEditor().setCaretPosition(elem.getStartOffset());
                    ed.getEditor().highlight(elem, 2500);
                    // The offset is kept for phase 3, which needs it to find the command whose
                    // properties it opens; if the line has no element, the chain ends without a
                    // properties window.
                    offset = elem.getStartOffset();
                    phase = 2;
                    new Thread(this).start();
                }
            } else {
                // Open properties and load the image
                if (offset >= 0) {
                    EditorPnl ed = null;
                    try {
                        ed = mf.getDocumentTabbedPane().getEditorForFile(bean.getScriptFile(false), true, true);
                    } catch (IOException e) {}
                    if (ed != null) {
                        LinkedHashMap<String,Object> params = null;
                        // In properties mode the screenshot path is passed as the rdImage
                        // parameter so the properties window shows the image instead of a live
                        // desktop.
                        if (loadAsRDImage) {
                            params = new LinkedHashMap<String,Object>();
                            params.put("rdImage", bean.getImageFile().getAbsolutePath());
                        }
                        // The action is null when no command with properties sits at the offset;
                        // the record is still marked resolved in that case.
                        AbstractAction a = ed.getEditor().getPropertyActionForOffset(offset, params);
                        if (a != null) {                        
                            a.actionPerformed(
                                    new ActionEvent(mf, 
                                                    ActionEvent.ACTION_PERFORMED,
                                                    null));
                        }
                        // Mark the time of resolution
                        bean.setResolveTime(System.currentTimeMillis());
                        // A failure to save the resolution time is only logged; the tree repaint
                        // still runs.
                        try {
                            bean.save();
                        } catch (IOException ex) {
                            System.err.println("Failed to save the resolution time to the record file of " + 
                                    bean.getFile() + "!");
                            ex.printStackTrace();
                        }
                        // Repaints the tree so the renderer can show the new resolve state of the
                        // record.
                        tree.repaint();
                    }
                }
            }
        }

        /**
         * Always restarts from phase 0 on a fresh thread, so the first step never runs on the
         * event thread.
         */
        private void start() {
            phase = 0;
            new Thread(this).start();
        }
                
        /**
         * Waits for the connection event, then unregisters from both the client and the factory
         * before starting, so later server messages cannot start the chain a second time.
         */
        public void serverMessageReceived(RemoteDesktopServerEvent evt) {
            // 102 is the message type of an established server connection
            if (evt.getMessageType() == 102) {
                evt.getClient().removeServerListener(this);
                RemoteDesktopClientFactory.getInstance().removeRemoteDesktopServerListener(this);
                start();
            }
        }
        
    }
        
    /**
     * Rebuilds the whole tree model from ImageDoctor on every call. The two branch nodes hold a
     * StringBuilder for new records and a StringBuffer for project records, and updateContent
     * tells the branches apart by those types.
     */
    protected void createTree() {
        // Build the tree of new records and current project records
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Image Doctor Records");
        DefaultTreeModel model = new DefaultTreeModel(root);
        DefaultMutableTreeNode recNew = new DefaultMutableTreeNode(new StringBuilder("New Records"));
        root.add(recNew);
        // Find all new records
        List<ImageRecordBean> l = ImageDoctor.getInstance().getNewBeans(false);
        
        // A null or empty list leaves the branch without children; non-empty lists are sorted in
        // place by the records' natural order before the nodes are added.
        if (l != null && !l.isEmpty()) {
            Collections.sort(l);
            for (ImageRecordBean r : l) {
                recNew.add(new DefaultMutableTreeNode(r));
            }
        }    
        DefaultMutableTreeNode recOld = new DefaultMutableTreeNode(new StringBuffer("Current Project Records"));
        root.add(recOld);
        // Find all records of the current project
        l = ImageDoctor.getInstance().getProjectBeans(false);
        
        if (l != null && !l.isEmpty()) {
            Collections.sort(l);
            for (ImageRecordBean r : l) {
                recOld.add(new DefaultMutableTreeNode(r));
            }
        }
        tree.setModel(model);
        // Expands the new-records branch when it has children, otherwise the project branch when
        // that has children.
        if (recNew.getChildCount() > 0) {
           tree.expandPath(new TreePath(new Object[]{root, recNew}));
        } else if (recOld.getChildCount() > 0) {
           tree.expandPath(new TreePath(new Object[]{root, recOld}));
        }
    }
    
    /**
     * The selected list is cleared and refilled first, because updateButtons depends on its size.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // Check if a bean file got selected
        selected.clear();
        getSelectedRecords(selected, null, null);
        updateContent(tree.getSelectionPaths());
        updateButtons();
    }

    /**
     * Resets every tab before filling it, so nothing from the previous selection remains. Null
     * selection shows a prompt, one record node shows its details, one branch or the root shows
     * counts, and several nodes leave the details empty.
     */
    protected void updateContent(TreePath[] sel) {
        // Clean up the display
        thumbnail.setVisible(false);
        StringBuilder sb = new StringBuilder("<html><body>");
        command.setText("<html><body></body></html>");
        templates.populate(null, null, null);
        templates.setVisible(false);
        if (sel == null) {
            sb.append("Select a tree node for details.");
            command.setText("<html><body></body></html>");
        } else if (sel.length == 1) {
            // With exactly one path selected this is the same node as sel[0].
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
            Object o = n.getUserObject();
            if (o instanceof ImageRecordBean) {
                // Show the details of the selected bean
                ImageRecordBean rb = (ImageRecordBean)o;
                
                // Display the screenshot
                thumbnail.setThumbnailAsynchronnously(rb.getImageFile());
                
                sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">");
                // A negative resolve time means the record was never resolved, so the row is left
                // out.
                long resolvedOn = rb.getResolveTime();
                if (resolvedOn >= 0) {
                    sb.append("<tr><td><b>Resolved:</b>&nbsp;</td><td>").
                            append(rb.formatDate(resolvedOn)).append("</td></tr>");
                }
                int ftype = rb.getFailureType();
                // Only failure types 27 and 28 have labels; other non-negative values print as
                // unknown with their number, and negative values omit the row.
                if (ftype >= 0) {
                    String type;
                    switch (ftype) {
                        case 27:
                            type = "mismatch"; break;
                        case 28:
                            type = "missing image(s)"; break;
                        default:
                            type = "unknown (" + ftype + ")";
                    }
                    sb.append("<tr><td><b>Failure Type:</b>&nbsp;</td><td>").
                            append(type).append("</td></tr>");
                }
                sb.append("<tr><td><b>Failed On:</b>&nbsp;</td><td>").
                        append(rb.getFormattedTime()).append("</td></tr>");
                // When the script file is unknown the location shows "?" but still gives the line
                // number.
                File f = rb.getScriptFile(true);
                sb.append("<tr><td><b>Location:</b>&nbsp;</td><td>").
                    append(f == null ? "?" : f.getName()).append(" line ").append(rb.getLine()).append("</td></tr>");
                // The owning project, when found, also serves as the base for relative template
                // paths below.
                ProjectBean p = ProjectBean.getFileOwner(rb.getFile(), false);
                if (p != null) {
                    sb.append("<tr><td><b>Project:</b>&nbsp;</td><td>").
                        append(p.getProjectPath().getName()).append("</td></tr>");
                }
                String server = rb.getSUT();
                if (server != null) {
                    sb.append("<tr><td><b>SUT:</b>&nbsp;</td><td>").
                        append(server).append("</td></tr>");
                }
                sb.append("<tr><td><b>Screenshot:&nbsp;</b></td><td>").
                        append(Utils.size2string(rb.getSize()));
                Dimension d = rb.getScreenSize();
                if (d != null) {
                    sb.append(" (").append(d.width).append("x").
                            append(d.height).append(")");
                }
                sb.append("</td></tr>");
                sb.append("</table>");
                
                // Display macro-expanded templates with resolved paths
                String fls = rb.getTemplates();
                Map<File,Object> dirs = new LinkedHashMap<File,Object>();
                List<File> l = null;
                String tp = rb.getTemplatePath();
                try {
                    ScriptingContext ctx = MainFrame.getInstance().getScriptHandler().createDefaultContext(null);
                    // A relative template path is resolved against the project path, so "tpl" in a
                    // project at "/p" becomes the full path of "/p/tpl", which is set as the
                    // context's template directory.
                    if (tp != null) {
                        File ftp = new File(tp);
                        if (!ftp.isAbsolute() && p != null) {
                            ftp = new File(p.getProjectPath(), tp);
                            ftp = new File(Utils.getFullPath(ftp));
                            tp = ftp.toString();
                        }
                        ctx.setTemplateDir(ftp);
                    }
                    // Expands the stored template list and fills dirs. Any exception is printed
                    // and leaves l null, and the panel is then populated with whatever was
                    // obtained.
                    l = CompareToCommand.validateTemplateFileList(fls, ctx, false, dirs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The template panel is shown for every record, even when expansion failed.
                templates.populate(l, dirs, tp);
                templates.setVisible(true);
                
                // Display the command
                String cmd = rb.getCompiledCommand();
                if (cmd != null) {
                    List<String> args = new ArrayList<String>();
                    // Parses the compiled command into positional args and named params; the first
                    // arg is passed as the command name when they are rebuilt into a map for HTML
                    // rendering.
                    Map<String,String> params = TokenParserImpl.getParser().parse(cmd, args);
                    LinkedHashMap<String,Object> m = AbstractCommandHandler.toLinkedMap(args.get(0), args, params);
                    command.setText("<html><body><code>" + ScriptUtils.getCommandHTML(m) + "</code></body></html>");
                }
            } else {
                // For the root and the branch nodes stats[2] and stats[3] are printed as the
                // new-record count and size, stats[4] and stats[5] as the project's count and
                // size.
                long[] stats = getStats(n);
                TreeNode parent = n.getParent();
                // The root shows both summaries, separated by a blank line; a branch shows only
                // the summary matching its user object type.
                if (parent == null || o instanceof StringBuilder) {
                    if (stats[2] == 0) {
                        sb.append("There are no new records.");
                    } else if (stats[2] == 1) {
                        sb.append("There is <b>").append(stats[2]).append(" new record</b> (");
                        sb.append(Utils.size2string(stats[3])).append(").");
                    } else {
                        sb.append("There are <b>").append(stats[2]).append(" new records</b> totaling ");
                        sb.append(Utils.size2string(stats[3])).append(".");
                    }
                }
                if (parent == null || o instanceof StringBuffer) {
                    if (parent == null) {
                        sb.append("<br/><br/>");
                    }
                    // Without a current project, the summary names the default doctor folder
                    // instead of a project.
                    ProjectBean p = ProjectBean.getCurrentProject();
                    if (p != null) {
                        sb.append("The current <b>").append(p.getProjectPath().getName()).append("</b> project");
                    } else {
                        sb.append("The <b>default Image Doctor folder</b> at <code>").append(ImageDoctor.getInstance().getDoctorPath(p));
                        sb.append("</code>");
                    }
                    sb.append(" contains <b>");
                    if (stats[4] == 0) {
                        sb.append("no new records</b>");
                    } else if (stats[4] == 1){
                        sb.append("1 new record</b> (").append(Utils.size2string(stats[5])).append(")");
                    } else {
                        sb.append(stats[4]).append(" records</b> totaling ");
                        sb.append(Utils.size2string(stats[5]));
                    }
                    sb.append(".");
                }
            }
        }
        sb.append("</body></html>");
        message.setText(sb.toString());
    }

    /**
     * Delete works on any number of records, resolve and open on exactly one; the project button
     * depends on fetchProject, not on the selection size.
     */
    protected void updateButtons() {
        // Enable buttons appropriately
        getButton("delete").setEnabled(!selected.isEmpty());
        // Enable resolve and open only if exactly one entry is selected
        getButton("resolve").setEnabled(selected.size() == 1);
        getButton("open").setEnabled(selected.size() == 1);
        File f = fetchProject();
        getButton("project").setEnabled(f != null);
    }
    
    /**
     * Rebuilds the tree and buttons later on the event dispatch thread, where Swing components are
     * meant to be changed.
     */
    public void stateChanged(ChangeEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createTree();
                updateButtons();
            }
        });
    }
}
