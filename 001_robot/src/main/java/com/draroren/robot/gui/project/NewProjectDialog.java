/*
 * A modal dialog that gathers a project name, a parent location and an optional description, shows
 * the resulting folder path as it is typed, and creates a ProjectBean there. Edits to the name and
 * location fields, and the chooser's "fileSelectedInChooser" property, all lead to update().
 * update() recomputes the shown path and enables the create button only while the name is
 * non-empty. The create handler rejects a folder that already holds a project and saves the
 * description only when one was typed. It then disposes the dialog and, if the checkbox is ticked,
 * queues run() so the main frame starts a new script. Callers read the outcome through
 * getProject(), which is null after cancel.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Implements four listener interfaces so one instance handles its own buttons, chooser selections,
 * text edits and the deferred follow-up step.
 */
public class NewProjectDialog extends JDialog implements ActionListener, PropertyChangeListener, DocumentListener, Runnable {

    JButton btnCancel = new JButton();

    JButton btnOk = new JButton();

    JButton btnHelp = new JButton();

    JTextField txtProjectName = new JTextField();

    FileComponent fcLocation = new FileComponent(true);

    /**
     * Read-only, borderless and transparent, so it reads as a label. update() keeps it equal to
     * the absolute form of getProjectPath().
     */
    JTextField txtProjectPath = new JTextField();

    /**
     * Assigned only once a ProjectBean has been constructed for a new folder; cancel resets it to
     * null.
     */
    private ProjectBean project;

    JTextArea txaDesc = new JTextArea();

    /**
     * Ticked by default; when ticked, a successful creation schedules run() after the dialog
     * closes.
     */
    JCheckBox chbCreateTestScript = new JCheckBox();

    public NewProjectDialog(Frame owner) {
        super(owner, "Create a project", true);
        init();
    }

    private void init() {
        JPanel contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);
        // The chooser is built with openMode false, so it allows directories only and its approve
        // button reads as choosing a location.
        fcLocation.setFileChooser(new ProjectFileChooser(false));
        fcLocation.addPropertyChangeListener("fileSelectedInChooser", this);
        // The default location is the JVM working directory; the listener is attached only on the
        // next line, so this setText does not call update().
        fcLocation.getTextField().setText(System.getProperty("user.dir"));
        fcLocation.getTextField().getDocument().addDocumentListener(this);
        txtProjectPath.setOpaque(false);
        txtProjectPath.setBorder(null);
        txtProjectPath.setEditable(false);
        txtProjectPath.setColumns(37);
        txtProjectName.getDocument().addDocumentListener(this);
        // This setText comes after the listener is attached, so update() runs once here with both
        // fields filled. That sets the initial path text and enables the create button.
        txtProjectName.setText("MyAutomation");
        txaDesc.setWrapStyleWord(true);
        txaDesc.setColumns(37);
        txaDesc.setRows(3);
        txaDesc.setLineWrap(true);
        JPanel pnlDesc = new JPanel(new BorderLayout());
        JScrollPane sc = new JScrollPane(txaDesc);
        sc.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pnlDesc.add(sc, BorderLayout.CENTER);
        pnlDesc.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Project Description (optional)"));
        txaDesc.setBorder(BorderFactory.createLoweredBevelBorder());
        chbCreateTestScript.setText("Create a new test script after the project gets created");
        chbCreateTestScript.setSelected(true);

        JPanel pnlCenter = new JPanel(new GridBagLayout());
        pnlCenter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "New Project Properties"));
        int row = 0;
        // addComment places the HTML note on row 0 and returns 1, so the name row follows directly
        // beneath it.
        row = addComment(pnlCenter, row, "<html><body>T-Plan Robot project is a folder which serves as a central location<br>for test scripts, template images, test data and automation results.<br>See the <a href=\"http://localdoc/gui/project.html#migrate\">Project Help</a> for instructions on how to migrate v2.x scripts<br>to the project structure.</body></html>");
        pnlCenter.add(new JLabel("Project Name"), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(txtProjectName, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row = row + 1;
        pnlCenter.add(new JLabel("Project Location"), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(fcLocation, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row = row + 1;
        pnlCenter.add(new JLabel("Project Path"), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(txtProjectPath, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row = row + 1;
        // Spans both columns with vertical weight 1, so the description box takes any extra height
        // when the dialog is resized.
        pnlCenter.add(pnlDesc, new GridBagConstraints(0, row, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(7, 1, 1, 1), 0, 0));
        row = row + 1;
        pnlCenter.add(chbCreateTestScript, new GridBagConstraints(0, row, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row = row + 1;
        getContentPane().add(pnlCenter, BorderLayout.CENTER);
        
        btnOk.setText("Create Project");
        btnOk.addActionListener(this);
        btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        btnCancel.setText(ApplicationSupport.getString("btnCancel"));
        btnCancel.addActionListener(this);
        btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
        btnHelp.setIcon(ApplicationSupport.getImageIcon("help16.gif"));
        btnHelp.setText(ApplicationSupport.getString("btnHelp"));
        // Help is enabled when a main frame exists and has a help broker. Without a main frame,
        // help is enabled if Utils finds a help set file.
        boolean help = false;
        if (MainFrame.getInstance() != null) {
            help = MainFrame.getHelpBroker() != null;
        } else {
            File f = Utils.getHelpSetFile();
            help = f != null;
        }
        btnHelp.addActionListener(this);
        btnHelp.setEnabled(help);

        
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSouth.add(btnOk);
        pnlSouth.add(btnCancel);
        pnlSouth.add(btnHelp);
        getContentPane().add(pnlSouth, BorderLayout.SOUTH);

        // pack() sizes the dialog to its contents first, so adjustSizeAndLocation works from the
        // real preferred size; Escape is bound to the cancel button.
        pack();
        Utils.adjustSizeAndLocation(this);
        Utils.registerDialogForEscape(this, btnCancel);
    }
    
    private int addComment(JPanel pnl, int row, String comment){
        JEditorPane jta = new JEditorPane();
        jta.setContentType("text/html");
        jta.addHyperlinkListener(new CustomHyperlinkListener((MainFrame)SwingUtilities.getAncestorOfClass(MainFrame.class, jta)));
        
        // Render the HTML body in the standard label font
        Font font = UIManager.getFont("Label.font");
        // With a 12-point "Dialog" label font this builds "body { font-family: Dialog; font-size:
        // 12pt; }".
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
        "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) jta.getDocument()).getStyleSheet().addRule(bodyRule);
        
        jta.setText(comment);
        jta.setEditable(false);
        // Made read-only and transparent so the HTML note looks like part of the panel rather than
        // an input field.
        jta.setOpaque(false);
        pnl.add(jta, new GridBagConstraints(0, row, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        // Returns the next free grid row so the caller can keep stacking components.
        return row + 1;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource().equals(btnOk)) {
                File path = getProjectPath();
                // Thrown as IllegalStateException so the matching catch below shows only this
                // message, without the button label or a stack trace.
                if (ProjectBean.isProject(path)) {
                    throw new IllegalStateException("The selected path already contains a project!");
                }
                project = new ProjectBean(path, true);
                String desc = txaDesc.getText();
                // The project is saved again only when a description was entered; an empty text
                // area leaves the bean as created.
                if(desc != null && !desc.isEmpty()){
                    project.setDescription(desc);
                    project.save();
                }
                // The dialog is disposed before invokeLater, so run() executes on a later
                // event-dispatch pass, after this modal dialog has closed.
                dispose();
                if(chbCreateTestScript.isSelected()){
                    SwingUtilities.invokeLater(this);
                }
            } else if (e.getSource().equals(btnCancel)) {
                // Clearing the field makes getProject() return null, which is how callers detect
                // cancellation.
                project = null;
                dispose();
            } else if (e.getSource().equals(btnHelp)){
                // Help is shown only through the main frame's help dialog, under topic
                // "gui.project".
                if(MainFrame.getInstance() != null && MainFrame.getHelpBroker() != null){
                    (MainFrame.getInstance()).showHelpDialog("gui.project", this);
                }
            }
        } catch (IllegalStateException ex) {
            Utils.showErrorDialog(this, "Error", ex.getMessage(), null);
        } catch (Exception ex) {
            // Only the three buttons register this listener, so the source can be cast to JButton
            // to name the failed action.
            Utils.showErrorDialog(this, "Error", "Action \"" + ((JButton) e.getSource()).getText() + "\" produced an error:", ex);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The chooser can fire other property changes; only a file selection needs the path
        // recomputed.
        if ("fileSelectedInChooser".equals(evt.getPropertyName())) {
            update();
        }
    }
    
    /**
     * Joins the location text and the name. For example, location "/home/u" and name
     * "MyAutomation" give "/home/u/MyAutomation".
     */
    public File getProjectPath(){
        return new File(fcLocation.getText(), txtProjectName.getText());
    }

    public ProjectBean getProject() {
        return project;
    }

    private void update() {

        // A name of only spaces still counts as non-empty and enables the button.
        btnOk.setEnabled(!txtProjectName.getText().isEmpty());
        // getAbsolutePath resolves a relative location text against the working directory, so the
        // shown path is always absolute.
        String path = getProjectPath().getAbsolutePath();
        txtProjectPath.setText(path);
        txtProjectPath.setToolTipText(path);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    /**
     * Attribute changes also route to update(), so every document event on either field refreshes
     * the path.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void run() {
        MainFrame mf = MainFrame.getInstance();
        if(mf != null){
            mf.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "new"));
        }
    }
}
