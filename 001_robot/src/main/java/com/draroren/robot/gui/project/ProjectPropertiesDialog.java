/*
 * Modal dialog that edits an existing project's name, parent folder and description, and then
 * saves, renames or moves the project. Edits to the name, location and description fields reach
 * update() through document and chooser listeners. update() keeps the read-only path field, the OK
 * button label and its enabled state in step with the combined path. Pressing OK runs save(),
 * which moves the project when the path field differs from the project's path and then stores the
 * description. Cancel nulls the project, so getProject() returns null. The constructor wires the
 * widgets in init() before setProject() fills them, so the listeners already fire while the fields
 * load.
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
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

import org.xml.sax.SAXException;

class ProjectPropertiesDialog extends JDialog 
implements ActionListener, PropertyChangeListener, DocumentListener 
{
    JButton btnCancel = new JButton();
    JButton btnOk = new JButton();
    JButton btnHelp = new JButton();
    JTextField txtProjectName = new JTextField();
    FileComponent fcLocation = new FileComponent(true);
    /**
     * Read-only display of the combined target path. save() reads its target from this field, so
     * update() must keep it current.
     */
    JTextField txtProjectPath = new JTextField();
    /**
     * Project being edited. It is replaced by the current project after a move, and set to null on
     * Cancel so callers can tell a cancelled dialog from a saved one.
     */
    private ProjectBean project;
    JTextArea txaDesc = new JTextArea();

    public ProjectPropertiesDialog(Frame owner, ProjectBean project) 
    {
        super(owner, "Project Properties", true);
        // init() must run first, because setProject() writes into fields that init() has already
        // wired to listeners.
        init();
        setProject(project);
    }

    private void init() 
    {
        JPanel contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);
        fcLocation.setFileChooser(new ProjectFileChooser(false));
        fcLocation.addPropertyChangeListener("fileSelectedInChooser", this);
        // Default location, set before the document listener below is attached, so it does not
        // trigger update(); setProject() later overwrites it.
        fcLocation.getTextField().setText(System.getProperty("user.dir"));
        fcLocation.getTextField().getDocument().addDocumentListener(this);
        txtProjectPath.setOpaque(false);
        txtProjectPath.setBorder(null);
        txtProjectPath.setEditable(false);
        txtProjectPath.setColumns(37);
        txtProjectName.getDocument().addDocumentListener(this);
        // Set after the listener is attached, so update() runs once with no project yet and the
        // button reads Save Project.
        txtProjectName.setText("MyAutomation");
        txaDesc.setWrapStyleWord(true);
        txaDesc.setColumns(37);
        txaDesc.setRows(3);
        txaDesc.setLineWrap(true);
        JPanel pnlDesc = new JPanel(new BorderLayout());
        JScrollPane sc = new JScrollPane(txaDesc);
        sc.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pnlDesc.add(sc, BorderLayout.CENTER);
        pnlDesc.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Project Description (optional)"));
        txaDesc.setBorder(BorderFactory.createLoweredBevelBorder());
        txaDesc.getDocument().addDocumentListener(this);
        JPanel pnlCenter = new JPanel(new GridBagLayout());
        pnlCenter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Project Properties"));
        int row = 0;
        // addComment() returns the next free row, so the name row goes directly below the
        // explanatory text.
        row = addComment(pnlCenter, row, "<html><body>T-Plan Robot project is a folder which serves as a central location<br>for test scripts, template images, test data and automation results.</body></html>");
        pnlCenter.add(new JLabel("Project Name"), 
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(txtProjectName, 
                new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        pnlCenter.add(new JLabel("Project Location"), 
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(fcLocation, 
                new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        pnlCenter.add(new JLabel("Project Path"), 
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
        pnlCenter.add(txtProjectPath, 
                new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        row++;
        // The description panel spans both columns and takes all the vertical weight, so extra
        // dialog height goes to the text area.
        pnlCenter.add(pnlDesc, 
                new GridBagConstraints(0, row, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(7, 1, 1, 1), 0, 0));
        row++;
        getContentPane().add(pnlCenter, BorderLayout.CENTER);
        btnOk.setText("Save Project");
        btnOk.addActionListener(this);
        btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        btnCancel.setText(ApplicationSupport.getString("btnCancel"));
        btnCancel.addActionListener(this);
        btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
        btnHelp.setIcon(ApplicationSupport.getImageIcon("help16.gif"));
        btnHelp.setText(ApplicationSupport.getString("btnHelp"));
        // Help is enabled when the main window exists and has a help broker, or, when there is no
        // main window, when a help set file is found.
        boolean help = false;
        if (MainFrame.getInstance() != null) 
        {
            help = MainFrame.getHelpBroker() != null;
        } else 
        {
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
        pack();
        Utils.adjustSizeAndLocation(this);
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /** Adds a comment */
    private int addComment(JPanel pnl, int row, String comment) 
    {
        // A read-only, transparent HTML pane serves as a multi-line label across both grid
        // columns.
        JEditorPane jta = new JEditorPane();
        jta.setContentType("text/html");
        jta.addHyperlinkListener(new CustomHyperlinkListener(
                (MainFrame)SwingUtilities.getAncestorOfClass(MainFrame.class, jta)));
        // The style rule copies the look-and-feel label font into the HTML body, so this text
        // matches the plain labels around it.
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { " + 
                "font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; " +
        "}";
        ((HTMLDocument)jta.getDocument()).getStyleSheet().addRule(bodyRule);
        jta.setText(comment);
        jta.setEditable(false);
        jta.setOpaque(false);
        pnl.add(jta, 
                new GridBagConstraints(0, row, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        return row + 1;
    }    

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        try
        {
            if (e.getSource().equals(btnOk)) 
            {
                // The dialog closes only when save() reports success; a declined or failed move
                // leaves it open for further edits.
                if (save()) dispose();
            } else if (e.getSource().equals(btnCancel)) 
            {
                // Nulling the project is how getProject() tells the caller that the user
                // cancelled.
                project = null;
                dispose();
            } else if (e.getSource().equals(btnHelp)) 
            {
                if (MainFrame.getInstance() != null && MainFrame.getHelpBroker() != null) 
                {
                    MainFrame.getInstance().showHelpDialog("gui.project", this);
                }
            }
        } catch (Exception ex) 
        {
            // Any exception from saving or help is shown in an error dialog that names the pressed
            // button's text, and the dialog stays open.
            Utils.showErrorDialog(this, "Error", "Action \"" + ((JButton)e.getSource()).getText() + "\" produced an error:", ex);
        }
    }    

    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        if ("fileSelectedInChooser".equals(evt.getPropertyName())) // NOI18N
        {
            // A pick in the location chooser refreshes the path field and the button just as
            // typing does.
            update();
        }
    }    

    /**
     * Returns the path of the chooser + new project root dir (concats the chooser path and
     * project name fields).
     */
    public File getProjectPath() 
    {
        // Joins location and name. For example, location /home/u and name MyAutomation give
        // /home/u/MyAutomation. The name is not validated here.
        return new File(fcLocation.getText(), txtProjectName.getText());
    }    


    public ProjectBean getProject() 
    {
        return project;
    }

    // Sets the txtProjectPath to reflect both chooser and project name field.
    private void update() 
    {
        // OK stays disabled while the name is empty. Any other edit, including one to the
        // description, re-enables it.
        btnOk.setEnabled(txtProjectName.getText().isEmpty() == false);
        File f = getProjectPath();
        File forig = project == null ? null : project.getProjectPath();
        // Both flags are false while no project is set. Take an original path of /home/u/Proj.
        // Location /tmp with name Proj sets pathChanged, giving Move Project. Location /home/u
        // with name Proj2 sets only nameChanged, giving Rename Project. If both change, Move wins.
        boolean pathChanged = forig != null && !f.getParent().equals(forig.getParent());
        boolean nameChanged = forig != null && !f.getName().equals(forig.getName());
        if (pathChanged) btnOk.setText("Move Project");
        else if (nameChanged) btnOk.setText("Rename Project");
        else btnOk.setText("Save Project");
        // The absolute form is shown, so a relative location resolves against the working
        // directory.
        String path = f.getAbsolutePath();
        txtProjectPath.setText(path);
        txtProjectPath.setToolTipText(path);
    }

    @Override
    public void insertUpdate(DocumentEvent e) 
    {
        // Every edit to the name, location or description comes through these three callbacks into
        // update().
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) 
    {
        update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) 
    {
        update();
    }

    private void setProject(ProjectBean project) 
    {
        // Requires a non-null project, because its description and path are read at once.
        this.project = project;
        txaDesc.setText(project.getDescription());
        // Each setText fires update(), which enables OK. The setEnabled(false) call therefore has
        // to come last, so the dialog opens with OK disabled until the user edits something.
        txtProjectName.setText(project.getProjectPath().getName());
        fcLocation.setText(project.getProjectPath().getParent());
        btnOk.setEnabled(false);
    }

    /** Saves the project. Asks whether to move the project to the new path
     * (if the path has changed).
     */
    private boolean save() throws IOException, SAXException 
    {
        // The target comes from the absolute path that update() wrote into the path field.
        File ppath = new File(txtProjectPath.getText());
        if (!project.getProjectPath().equals(ppath)) {
            int option = JOptionPane.showConfirmDialog(this, 
                    "Are you sure to move the project to the path below?\n" + ppath, 
                    "Confirm Project Move", 
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // No skips the move and saves the description at the old location. Closing the
            // confirmation returns CLOSED_OPTION, which matches no case and so behaves like No.
            // Cancel returns false and keeps the dialog open.
            switch (option) 
            {
                case JOptionPane.YES_OPTION :
                    // If the move fails or is declined, false is returned and the dialog stays
                    // open.
                    if (!project.moveOrCopy(ppath, false, true, this)) return false;
                    // After a move, the current project becomes the one updated, so the
                    // description is saved to the moved project.
                    project = ProjectBean.getCurrentProject();
                    break;
                case JOptionPane.CANCEL_OPTION : return false;
            }
        }
        project.setDescription(txaDesc.getText());
        project.save();
        return true;
    } 

}
