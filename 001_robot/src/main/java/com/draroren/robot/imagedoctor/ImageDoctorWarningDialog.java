package com.draroren.robot.imagedoctor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.FileListPanel;
import com.draroren.robot.gui.components.TemplatePreviewComponent;
import com.draroren.robot.gui.imgrecords.ScriptUtils;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog shown when there is a failed image comparison and the user needs to 
 * react. The buttons are:
 * <ul>
 * <li><b>Resolve Now</b> which will either pause the script and let the user fix 
 * the comparison if it's running from the current script code text or, when
 * running from Java code, it is labeled <b>Stay Paused &amp; Let Me Fix The
 * Images</b> and lets the caller select the involved template images in the
 * <b>Tools</b> side panel.
 * <li><b>Record &amp; Resume</b> which will create a failure record and will 
 * resume the script.
 * <li><b>Ignore &amp; Resume</b> which will resume the script even though the 
 * comparison still fails.
 * <li><b>Stop Script</b> which will stop the script.
 * </ul>
 * @see #show(java.awt.Window, com.draroren.robot.scripting.ScriptEvent, boolean) 
 */
class ImageDoctorWarningDialog extends JDialog implements ActionListener, ItemListener {
    /** The option selected by the user, 2 ("Ignore &amp; Resume") if no option has been selected. */
    private int option = ImageDoctor.ACTION_IGNORE;
    /** A scroll pane with option details. */
    private JScrollPane scrollDetails;
    /** Button text labels. */
    private final static String[] options = { 
        "Resolve Now", 
        "Record & Resume", 
        "Ignore & Resume", 
        "Stop Script" 
    };
    /** Button icons. */
    private final static Icon[] icons = { ApplicationSupport.getImageIcon("imgdoctor16.png"),
        ApplicationSupport.getImageIcon("screenshot16.png"), ApplicationSupport.getImageIcon("play16.gif"),
        ApplicationSupport.getImageIcon("stop16.gif") };
    /** The message to be shown after a failure report information. */
    private static final String WHAT_TO_DO_MSG = "<p>What would you like to do?</p>";
    /** The event that has triggered the Image Doctor. */
    private WeakReference<ScriptEvent> event;
    /** A flag indicating whether the image comparison can be fixed directly. */
    private final boolean isInEditableCode;
    
    /**
     * Shows this dialog to the user.
     * @param parent The window that the dialog will be modal to.
     * @param e The event that triggered Image Doctor.
     * @param isInEditableCode <code>true</code> if the failed image comparison
     * can be fixed by directly modifiying the code (eg. running through the
     * interpret or running through Java but with a source code), 
     * <code>false</code> otherwise (eg. it's running through precompiled Java).
     * @return The option selected by the user: 
     * 0 - "Resolve Now" when <code>isInEditableCode</code> is <code>true</code> or
     * 0 - "Stay Paused &amp; Let Me Fix The Images" when <code>isInEditableCode</code>
     *     is <code>false</code>.
     * 1 - "Record &amp; Resume",
     * 2 - "Ignore &amp; Resume" (also returned when the dialog is closed without a selection),
     * 3 - "Stop Script".
     */
    static int show(Window parent, ScriptEvent e, boolean isInEditableCode) {
        // setVisible blocks here because the dialog is application modal, so option is read only
        // after a button or the window closing has disposed it. Closing the window without a
        // button leaves the default 2.
        ImageDoctorWarningDialog window = new ImageDoctorWarningDialog(
                parent, e, isInEditableCode);
        window.setVisible(true);
        return window.option;
    }
    
    private ImageDoctorWarningDialog(Window parent, ScriptEvent e, boolean isInEditableCode) {
        super(parent, "Image Doctor Warning", Dialog.ModalityType.APPLICATION_MODAL);
        this.isInEditableCode = isInEditableCode;
        init(e);
    }
    
    private void init(ScriptEvent e) {
        // Adjust texts for direct fixing
        if (!isInEditableCode) {
            // options and icons are static arrays shared by every instance, so both branches must
            // rewrite slot 0. Otherwise a previous dialog's label would remain, and
            // actionPerformed matches button text against these entries.
            options[0] = "Stay Paused & Let Me Fix The Images";
            icons[0] = com.draroren.robot.ApplicationSupport.getImageIcon("pause16.png");
        } else {
            options[0] = "Resolve Now";
            icons[0] = com.draroren.robot.ApplicationSupport.getImageIcon("imgdoctor16.png");
        }
        // Only a weak reference is kept, so getDetails has to cope with the event having been
        // collected.
        event = new WeakReference(e);
        // GUI
        final StringBuilder sb = new StringBuilder();
        sb.append("<html><body>The <a href=\"http://localdoc/gui/imgdoctor.html\">Image Doctor</a> detected that an image comparison has failed during script execution.");
        // Event type 28 adds the missing template explanation to the first sentence.
        if (e.getType() == 28) {
            sb.append(" because <b>one or more template images could not be found</b>.");
        }
        // The command line is shown only when the context yields non-empty HTML for it.
        String cmd = ScriptUtils.getCommandHTML(e.getContext());
        if (cmd != null && !cmd.isEmpty()) {
            sb.append(" The failure occurred at the following command:<br/><ul><code>").append(cmd).append("</code></ul>");
        }
        // The error description is optional and is appended only when the context holds one.
        Object err = e.getContext().get("CONTEXT_OBJECT_IMAGE_COMPARISON_FAILURE_DESC");
        if(err != null) {
            sb.append("<b>Reported error:</b> ").append(err).append("<br/>");
        }
        JPanel pnlNorth = new JPanel(new BorderLayout());
        // This is null when no template images can be resolved from the command. In that case no
        // list is shown and the closing question is appended instead.
        JPanel pnlTemplates = prepareFileList(e.getContext());
        if (pnlTemplates != null) {
            sb.append("The involved template image(s):");
            pnlNorth.add(pnlTemplates, BorderLayout.CENTER);
        }
        if (!isInEditableCode) {
            sb.append("<p>As the comparison is being performed from Java code you can't change the command parameters without having to stop the script. ");
            // The label of option 0 was set above, so this text names whichever button is actually
            // shown.
            sb.append("You may only select the <b>\"").append(options[0]).append("\"</b> option and update the image(s) through the <a href=\"http://localdoc/gui/project.html#view\">Project View</a>.</p>");
        }
        if (pnlTemplates == null) {
            sb.append(WHAT_TO_DO_MSG);
        }
        sb.append("</body></html>");
        JEditorPane desc = Utils.createHTMLMessagePane(sb.toString());
        // A fixed width lets pack() grow the dialog vertically instead of stretching it to one
        // long HTML line.
        Utils.setFixedWidth(desc, 500);
        pnlNorth.add(desc, BorderLayout.NORTH);
         
        JPanel pnlDetails = new JPanel(new BorderLayout());
        JCheckBox chbDetails = new JCheckBox("Show option details");
        chbDetails.addItemListener(this);
        pnlDetails.add(chbDetails, BorderLayout.NORTH);
        scrollDetails = new JScrollPane();
        pnlDetails.add(scrollDetails, BorderLayout.CENTER);
        // The details stay hidden until the check box is ticked. itemStateChanged fills and shows
        // them on demand.
        scrollDetails.setVisible(false);
        scrollDetails.setOpaque(false);
        
        JPanel pnlCenter = new JPanel(new BorderLayout());
        pnlCenter.add(pnlNorth, BorderLayout.NORTH);
        pnlCenter.add(pnlDetails, BorderLayout.CENTER);
        
        // Add buttons
        JButton btnResolve = new JButton(options[0], icons[0]);
        btnResolve.addActionListener(this);
        JButton btnRecord = new JButton(options[1], icons[1]);
        btnRecord.addActionListener(this);
        JButton btnResume = new JButton(options[2], icons[2]);
        btnResume.addActionListener(this);
        JButton btnStop = new JButton(options[3], icons[3]);
        btnStop.addActionListener(this);
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pnlSouth.add(btnResolve);
        pnlSouth.add(btnRecord);
        pnlSouth.add(btnResume);
        pnlSouth.add(btnStop);
        // Content pane
        JPanel content = new JPanel(new BorderLayout());
        content.add(pnlCenter, BorderLayout.CENTER);
        content.add(pnlSouth, BorderLayout.SOUTH);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        setContentPane(content);
        // Enter picks option 0 and Escape acts as "Ignore & Resume", so both keys give an answer
        // that show() can return.
        getRootPane().setDefaultButton(btnResolve);
        Utils.registerDialogForEscape(this, btnResume);
        pack();
        Utils.centerOnScreen(this);
    }
    
    /**
     * Returns a list of images that are referenced directly in the command
     * where the failure occurred and exclude any directories listed there.
     * @param context The scripting context in which the failure occurred.
     * @param dirs A map to be filled with all directories referenced explicitely
     * in the command. Can be null.
     * @return List of images referenced directly in the command where the 
     * failure occurred. The returned list contains <b>no directories</b>.
     * @see CompareToCommand#validateTemplateFileList(java.lang.String, com.draroren.robot.scripting.ScriptingContext, boolean, java.util.Map)
     */
    static List<File> getImageFiles(final ScriptingContext context, Map<File, Object> dirs) {
        // These are the parameters of the command call that failed. A "compareto" key means the
        // templates are in the "argument" entry; otherwise they are in "template".
        LinkedHashMap<String, Object> params = (LinkedHashMap)context.get("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP");
        if(params != null) {
            Object templates = null;
             if(params.containsKey("compareto")) {
                 templates = params.get("argument");
             } else {
                 templates = params.get("template");
             }
             if(templates != null) {
                List<File> files = null;
                try {
                    // Non-string values are first parsed into files and turned back into a
                    // file-list string. This way validateTemplateFileList always receives text and
                    // can fill dirs in one pass.
                    if(!(templates instanceof String)) {
                        files = CompareToCommand.parseAndValidateTemplates(templates, context, false, false, false);
                        templates = TokenParserImpl.getParser().fileListToString(
                                files.toArray(new File[files.size()]));
                   }
                   files = CompareToCommand.validateTemplateFileList(templates.toString(), context, false, dirs);
                } catch(SyntaxErrorException se) {
                    // If the first step threw, files is still null. If only the second step threw,
                    // the files from the first step are returned unfiltered.
                    se.printStackTrace();
                }
                return files;
            }
        }
        return null;
    }
    
    /**
     * Scans the command where the image comparison failure occurred and creates
     * a preview panel if it has been successfully resolved as a panel with a
     * {@linkplain FileListPanel} component. If, however, it can't be resolved
     * the specific information is left out.
     * @param context Context in which the comparison failed.
     * @return A panel containing a {@link FileListPanel} with the preview panel
     * or <code>null</code> if the command it can't be detected due to not being
     * referenced in this scenario directly.
     */
    JPanel prepareFileList(ScriptingContext context) {
        // getImageFiles fills this map, and setValues shows the directories from it alongside the
        // files.
        Map<File, Object> dirs = new HashMap();
        List<File> files = getImageFiles(context, dirs);
        if (files != null && !files.isEmpty()) {
            JPanel pnl = new JPanel(new BorderLayout());
            final FileListPanel flist = new FileListPanel(
                    context.getTemplateDir().getAbsolutePath());
            final TemplatePreviewComponent preview = 
                    new TemplatePreviewComponent(null, MainFrame.getInstance(), this);
            preview.getImageDialog().setClickPointEnabled(false);
            preview.getImageDialog().getDrawPanel().setEnableDragRect(false);
            // The listener is added before setValues and setSelectedIndex(0), so the first
            // template is previewed as soon as the dialog opens.
            flist.getList().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    File f = flist.getSelectedItem();
                    // Directories, missing files and unreadable files clear the preview instead of
                    // loading an image.
                    if (f != null && f.isFile() && f.canRead()) {
                        preview.setImageFile(f);
                    } else {
                        preview.setImage(null);
                    }
                }
            });
            flist.setValues(files, dirs);
            flist.setShowButtons(false);
            flist.getList().setSelectedIndex(0);
            flist.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Template List"));
            pnl.add(flist, BorderLayout.CENTER);
            
            JPanel pnlPreview = new JPanel(new BorderLayout());
            pnlPreview.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(), 
                    ApplicationSupport.getString("comparisonPnl.previewBorderTitle")));
            pnlPreview.add(preview, BorderLayout.CENTER);
            pnl.add(pnlPreview, BorderLayout.EAST);
            return pnl;
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The button is found by its label. This works only while the labels equal the current
        // options entries; an unknown label gives -1.
        option = Arrays.asList(options).indexOf(((JButton)e.getSource()).getText());
        dispose();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Unticking the box hides the pane but keeps the last generated view.
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        if(selected) {
            JEditorPane msg = Utils.createHTMLMessagePane(getDetails());
            Utils.setFixedWidth(msg, 480);
            scrollDetails.getViewport().setView(msg);
        }
        scrollDetails.setVisible(selected);
        // The dialog size changes when the details are shown or hidden. It is repacked and then
        // adjusted so it stays within the screen.
        pack();
        Utils.adjustSizeAndLocation(this);
    }
    
    /**
     * Returns the detailed descriptions of the available options.
     * @return The detailed descriptions of the available options.
     */
    private String getDetails() {
        // This local shadows the field and holds a strong reference for the rest of the method.
        final ScriptEvent event = this.event.get();
        if(event == null) // The event may have been garbage collected
            return null;
        StringBuilder sb = new StringBuilder("<html><body>");
        // Event type 27 gets a different opening sentence from all other event types.
        if(event.getType() == 27) { 
            sb.append("This may be either an expected behavior or an unexpected AUT change that requires you to fix the code. This tool will allow you to deal with the latter case without having to stop the script.");
        } else {
            sb.append("This tool will allow you to fix the code without having to stop the script.");
        }
        sb.append("<br/><ul>");
        sb.append("<li>To pause the script and resolve the issue right away select <b>").append(options[0]).append("</b>. ");
        if(isInEditableCode) {
            sb.append("You will be then allowed to modify the command parameters and/or recreate, add or remove the template images if it uses any. ");
            sb.append("Once you are done resume the script from the tool bar. The command will reexecute.</li>");
        } else {
            // For non-editable code, the text depends on whether the interpret has source
            // available.
            if(event.getContext().getInterpret().hasSource()) {
                sb.append("You will be allowed then to modify the method call parameters and/or recreate, add or remove the image templates under the following rules: <ul>");
                    sb.append("<li>Images can be modified only if they are referred to by the name and/or path directly (no parametrized file/path names).</li>");
                    sb.append("<li>Recreation (rewriting) of images and adding of new images to already referred collections will work without any limitations.</li>");
                    sb.append("<li>Any other parameter changes will apply just to this particular comparison. If this method call gets called again you will have to reapply them because the compiled Java code can't be reloaded until the script finishes. The next time you start the script the changes will be applied permanently.</li>");
                sb.append("</ul>");
            } else {
                sb.append("You will be allowed to recreate the image template(s) or add new images to the collection if it uses any. This applies only if they are referred to by the name and/or path directly (no parametrized file/path names).</li>");
            }
            sb.append("Once you are done resume the script from the tool bar. The method call will reexecute.</li>");
        }
        sb.append("<li>To create a record and resume the script select <b>").append(options[1]).append("</b>. This will allow you to resolve the image comparison through the <b>Script-&gt;");
        String menuText = com.draroren.robot.ApplicationSupport.getString("menu.ImgDoctorRecordsText");
        // A two-character suffix starting with a comma is cut off the menu text, for example
        // "Records,R" becomes "Records". The text must be at least two characters long.
        if(menuText.charAt(menuText.length() - 2) == ',')
            menuText = menuText.substring(0, menuText.length() - 2);
        sb.append(menuText).append("</b> later.</li>");
        sb.append("<li>To resume the test script without any immediate action select <b>").append(options[2]).append("</b>.</li>");
        sb.append("</ul>");
        sb.append("</body></html>");
        return sb.toString();
    }
}// End of ImageDoctorWarningDialog.java
