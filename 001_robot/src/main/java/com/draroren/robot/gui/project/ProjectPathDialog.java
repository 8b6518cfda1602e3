/*
 * Shows a modal dialog where the user picks a name and a parent folder for a project and sees the
 * folder path they combine into. The name field, the location text field and the location chooser
 * all call update(), which rebuilds that path and enables the save button only when it differs
 * from the project's current path. Pressing save hands control to the supplied listener with the
 * command "projectPath"; the listener then reads getProjectPath(), getProject() and
 * isOpenProjectCopy(). Cancelling clears the project so both path and project getters return null.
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

/**
 * GUI for defining project path/location to store the project to.
 * 
 */
class ProjectPathDialog extends JDialog implements ActionListener, PropertyChangeListener,
DocumentListener { 
    JButton btnCancel = new JButton();
    JButton btnOk = new JButton();
    JTextField txtProjectName = new JTextField();
    /**
     * Location picker whose text is the parent folder; the project folder is this text joined with
     * the name field.
     */
    FileComponent fcLocation = new FileComponent(true);
    /**
     * Read-only, borderless and transparent, so it reads like a label showing the derived path.
     */
    JTextField txtProjectPath = new JTextField();
    /**
     * Hidden unless setCopyMode(true) is called.
     */
    JCheckBox chbOpenCopiedProject = new JCheckBox();
    /**
     * Set once by the constructor and cleared on cancel; a null value marks the dialog as
     * cancelled.
     */
    private ProjectBean project;
    /**
     * Receives the save button press; when null the dialog just closes on save.
     */
    private ActionListener listener;

    /** Description of the panel step */
    JEditorPane desc;
    
    /** Creates a new project path dialog */
    public ProjectPathDialog(Frame owner, ProjectBean project, ActionListener listener) {
        super(owner, "Project Properties", true);
        this.listener = listener;
        init();
        // The project must be non-null here because setProject reads its path straight away.
        setProject(project);
    }

    private void init() {
        JPanel contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);
        fcLocation.setFileChooser(new ProjectFileChooser(false));
        fcLocation.addPropertyChangeListener("fileSelectedInChooser", this);
        // Starting location; setProject later replaces it with the project's parent folder.
        fcLocation.getTextField().setText(System.getProperty("user.dir"));
        fcLocation.getTextField().getDocument().addDocumentListener(this);
        txtProjectPath.setOpaque(false);
        txtProjectPath.setBorder(null);
        txtProjectPath.setEditable(false);
        txtProjectPath.setColumns(37);
        txtProjectName.getDocument().addDocumentListener(this);
        // The document listener is already attached, so this runs update(); with no project set
        // yet the save button is disabled.
        txtProjectName.setText("MyAutomation");
        
        JPanel pnlCenter = new JPanel(new GridBagLayout());

        pnlCenter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
                "Project Location"));
        int row = 0;
        chbOpenCopiedProject.setText("Open the project copy");
        chbOpenCopiedProject.setSelected(false);

        
        // Rows in order: description 0, name 1, location 2, derived path 3, checkbox 4 spanning
        // both columns.
        row = addComment(pnlCenter, row, "<html><body>T-Plan Robot project is a folder which serves as a central location" +
                "<br>for test scripts, template images, test data and automation results.</body></html>");
        pnlCenter.add(new JLabel("Project Name"), 
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(txtProjectName, 
                new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        pnlCenter.add(new JLabel("Project Location"), 
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(fcLocation, 
                new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        pnlCenter.add(new JLabel("Project Path"), 
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(txtProjectPath, 
                new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        pnlCenter.add(chbOpenCopiedProject, 
                new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        chbOpenCopiedProject.setVisible(false);
        getContentPane().add(pnlCenter, BorderLayout.CENTER);
        
         // ButtonBar panel
        btnOk.setText("Save Project");
        btnOk.addActionListener(this);
        btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        btnCancel.setText(ApplicationSupport.getString("btnCancel"));
        btnCancel.addActionListener(this);
        btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));

        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSouth.add(btnOk);
        pnlSouth.add(btnCancel);
        getContentPane().add(pnlSouth, BorderLayout.SOUTH);
        
        // Setting the dlg size
        pack();
        Utils.adjustSizeAndLocation(this);
        Utils.registerDialogForEscape(this, btnCancel);
    }

    public void setDescription(String textOrHTML) {
        desc.setText(textOrHTML);
    }

    public void setSaveButtonLabel(String label) {
        btnOk.setText(label);
    }

    /**
     * Adds a read-only HTML pane across both grid columns and returns the next free row. The body
     * rule copies the look-and-feel label font so the HTML text matches the labels. The first pane
     * added becomes desc, which setDescription writes to.
     */
    private int addComment(JPanel pnl, int row, String comment) {
        JEditorPane jta = new JEditorPane();
        jta.setContentType("text/html");
        jta.addHyperlinkListener(new CustomHyperlinkListener(
                (MainFrame) SwingUtilities.getAncestorOfClass(MainFrame.class, jta)));
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
             ((HTMLDocument)jta.getDocument()).getStyleSheet().addRule(bodyRule);
        jta.setText(comment);
        jta.setEditable(false);
        jta.setOpaque(false);
        pnl.add(jta, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        if (desc == null) {
            desc = jta;
        }
        return row+1;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Save does not close the dialog when a listener is set, so closing is left to the
            // listener.
            if (e.getSource().equals(btnOk)) {
                if (listener != null) {
                    listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "projectPath"));
                } else {
                    dispose();
                }
            } else if (e.getSource().equals(btnCancel)) {
                // Clearing the project makes getProject and getProjectPath return null, telling
                // the caller the dialog was cancelled.
                project = null;
                dispose();
            }
        } catch (Exception ex) {
            // Errors from the listener are shown in a dialog labelled with the pressed button's
            // text, and the dialog stays open.
            Utils.showErrorDialog(this, "Error", 
                    "Action \"" + ((JButton) e.getSource()).getText()+"\" produced an error:", ex);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("fileSelectedInChooser".equals(evt.getPropertyName())) {
            update();
        }
    }

    /**
     * Joins the location text and the name, e.g. location "/work" and name "Demo" give
     * "/work/Demo"; returns null once cancelled.
     */
    public File getProjectPath() {
        if (project == null) {
            return null;
        }
        return new File(fcLocation.getText(), txtProjectName.getText());
    }

    public boolean isOpenProjectCopy() {
        return chbOpenCopiedProject.isSelected();
    }

    public ProjectBean getProject() {
        return project;
    }


    
    /**
     * Called on every edit of the name or location text and on chooser selection. File equality
     * compares the path strings, so entering the project's own parent and name again keeps saving
     * disabled.
     */
    private void update() {
        // Saving needs a project and a non-empty name. The new path must also differ from the
        // project's path.
        btnOk.setEnabled(
                project != null && 
                !txtProjectName.getText().isEmpty() && 
                !project.getProjectPath().equals(getProjectPath()));
        if (project != null) {
            String path = getProjectPath().getAbsolutePath();
            txtProjectPath.setText(path);
            txtProjectPath.setToolTipText(path);
        }
    }

    public void insertUpdate(DocumentEvent e) {
        update();       
    }

    public void removeUpdate(DocumentEvent e) {
        update();
    }

    public void changedUpdate(DocumentEvent e) {
        update();        
    }

    /**
     * Setting the name fires update() while the location may still hold the starting folder, which
     * can enable the button. The final setEnabled(false) therefore leaves saving disabled until
     * the user edits a field.
     */
    private void setProject(ProjectBean project) {
        this.project = project;
        txtProjectName.setText(project.getProjectPath().getName());
        fcLocation.setText(project.getProjectPath().getParent());
        btnOk.setEnabled(false);
    }

    /**
     * The checkbox is shown and ticked together, so copy mode defaults to opening the copy.
     */
    public void setCopyMode(boolean copyMode) {
        chbOpenCopiedProject.setVisible(copyMode);
        chbOpenCopiedProject.setSelected(copyMode);
    }

}
