/*
 * Modal dialog that asks for a schedule file name, plus a display name or a copy/move choice
 * depending on the mode, and turns the answer into a file in the schedule directory. init builds
 * the form and wires the buttons, the document listener on the file field and the checkbox
 * listener. A caller may preset the name with setFile, shows the dialog, then reads isCanceled,
 * getFile, getScheduleName and isCopy. The getters depend on the canceled flag, which starts true
 * and is cleared only when OK passes the overwrite check, so a dialog closed any other way yields
 * null names.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog for providing the schedule file name and optionally its display name.
 * Mode 0 creates a schedule, mode 2 copies or moves it and mode 3 saves it.
 */
class NewScheduleDialog extends JDialog implements ActionListener, DocumentListener, ItemListener {
    JButton btnCancel = new JButton();
    JButton btnOk = new JButton();
    JButton btnHelp = new JButton();

    JTextField txtName = new JTextField();
    JTextField txtFile = new JTextField();
    JLabel lblName = new JLabel("Schedule display name (optional)");
    /**
     * Created only in copy mode and null otherwise, which isCopy allows for.
     */
    JCheckBox chbCopy;

    /**
     * Starts true so that a dialog closed without OK counts as cancelled.
     */
    private boolean canceled = true;
    
    /**
     * Appended to typed names by getFileName and stripped by setFile, so the text field shows
     * names without the extension.
     */
    private static final String suffix = ".xml";
    private static final String TITLE_COPY = "Copy Schedule";
    private static final String TITLE_MOVE = "Move Schedule";
    private static final String TITLE_SAVE = "Save Schedule";
    
    private final File scheduleDir;
    private final int mode;
    /**
     * The file passed to setFile; copy mode refuses a target equal to it.
     */
    private File originalFile;
    
    NewScheduleDialog(Window owner, File scheduleDir, int mode) {
        super(owner, "", Dialog.ModalityType.APPLICATION_MODAL);
        this.scheduleDir = scheduleDir;
        this.mode = mode;
        init();
    }
    
    private void init() {
        JPanel contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);
        JPanel pnlCenter=new JPanel(new GridBagLayout());
        pnlCenter.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Schedule Properties"));
        
        this.txtFile.getDocument().addDocumentListener(this);
        this.txtFile.setColumns(20);
        
        int row = 0;
        // setLabels also sets the OK text and the window title for the mode.
        JEditorPane msg = setLabels();
        pnlCenter.add(msg, new GridBagConstraints(0, row, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0));
        row++;
        pnlCenter.add(new JLabel("Schedule file name"), new GridBagConstraints(0, row, 1, 1, 0, 0,    GridBagConstraints.WEST,     GridBagConstraints.NONE,   new Insets(1,1,1,5), 0, 0));
        pnlCenter.add(txtFile, new  GridBagConstraints(1, row, 1, 1, 1, 0,    GridBagConstraints.WEST,   GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0));
        row++;
        // The display-name row appears only when creating; in other modes txtName stays empty, and
        // getScheduleName returns that empty text unless cancelled.
        if (this.mode == ScheduleAction.MODE_CREATE) {
            pnlCenter.add(this.lblName, new GridBagConstraints(0, row, 1, 1, 0, 0,    GridBagConstraints.WEST,     GridBagConstraints.NONE,   new Insets(1,1,1,5), 0, 0));
            pnlCenter.add(this.txtName, new  GridBagConstraints(1, row, 1, 1, 1, 0,    GridBagConstraints.WEST,   GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0));
            row++;
        }
        if (this.mode == ScheduleAction.MODE_COPY) {
            this.chbCopy = new JCheckBox("Copy");
            this.chbCopy.addItemListener(this);
            // The checkbox starts unselected, so selecting it after the listener is attached fires
            // itemStateChanged, which replaces the OK text set by setLabels ("Copy schedule") with
            // "Copy Schedule".
            this.chbCopy.setSelected(true);
            pnlCenter.add(this.chbCopy, new GridBagConstraints(0, row, 2, 1, 1, 0, 
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0));
        }
        getContentPane().add(pnlCenter, BorderLayout.CENTER);

        this.btnOk.addActionListener(this);
        this.btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        this.btnCancel.setText(ApplicationSupport.getString("btnCancel"));
        this.btnCancel.addActionListener(this);
        this.btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
        this.btnHelp.setIcon(ApplicationSupport.getImageIcon("help16.gif"));
        this.btnHelp.setText(ApplicationSupport.getString("btnHelp"));
        // Help is enabled when the main frame has a help broker, or, with no main frame, when a
        // help set file exists.
        boolean help=false;
        if (MainFrame.getInstance()!=null)
            help=MainFrame.getHelpBroker()!=null;
        else {
            File f = Utils.getHelpSetFile();
            help=f!=null;
        }
        this.btnHelp.addActionListener(this);
        this.btnHelp.setEnabled(help);

        JPanel pnlSouth=new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSouth.add(this.btnOk);
        pnlSouth.add(this.btnCancel);
        pnlSouth.add(this.btnHelp);
        getContentPane().add(pnlSouth, BorderLayout.SOUTH);
        
        pack();
        Utils.adjustSizeAndLocation(this);
        Utils.registerDialogForEscape(this, this.btnCancel);
        // Called once directly so that OK starts disabled while the file field is empty.
        insertUpdate(null);
    }

    /**
     * Dispatches by event source; a Help click shows the scheduler help only when a main frame
     * with help is present and does nothing otherwise.
     */
    public void actionPerformed(ActionEvent e) {
       try {
            if (e.getSource().equals(this.btnOk)) {
                // Cleared before the check because getFileName returns null while canceled, and
                // checkIfFileExists needs the typed name; it is set back to true if the user
                // declines to overwrite.
                this.canceled = false;
                if (checkIfFileExists())
                    dispose();
                else
                    this.canceled = true;
            } else
            if (e.getSource().equals(this.btnCancel)) {
                this.canceled = true;
                dispose();
            } else if (e.getSource().equals(this.btnHelp) && 
                MainFrame.getInstance() != null && MainFrame.getInstance().isHelpAvailable())
                    MainFrame.getInstance().showHelpDialog("scripting.scheduler", this);
        } catch (Exception ex) {
            // The source is cast to JButton because only the three buttons register this action
            // listener.
            Utils.showErrorDialog(this, "Error", "Action \"" + ((JButton)e.getSource()).getText() + "\" produced an error:", ex);
        }
    }
    
    private boolean checkIfFileExists() {
        // Resolved against scheduleDir, so a typed name such as plan becomes plan.xml inside that
        // directory.
        File f = new File(this.scheduleDir, getFileName());
        if (f.exists()) {
            // Copying or moving onto the source file is refused outright, with Cancel as the only
            // option.
            if (this.mode == ScheduleAction.MODE_COPY && 
                f.equals(this.originalFile)) {
                String [] options = { "Cancel" };
                Icon [] icons = { ApplicationSupport.getImageIcon("cancel16.png") };
                // The checkbox is read only here, where copy mode guarantees that it exists.
                boolean copy = this.chbCopy.isSelected();
                Utils.showMessageDialog(this, (copy ? "Copy" : "Rename") + " Error", 
                            "Please provide a different target file name.", 
                            null, options, icons, options[0]);
                return false;
            }
            String [] options = { "Overwrite", "Cancel" };
            Icon [] icons = { ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("cancel16.png") };
            // Cancel is the default option, so the prompt does not overwrite unless the user
            // chooses to.
            int option = Utils.showMessageDialog(this, "File Exists", 
                         "The " + f.getName() + " file already exists.\nOverwrite?", 
                         null, options, icons, options[1]);
            // Only index 0, "Overwrite", overwrites; "Cancel" or closing the prompt keeps the file.
            if (option != 0) {
                return false;
            }
        }
        // Also reached when the file does not exist yet.
        return true;
    }

    /**
     * Shows or hides the name text field and label.
     * @param visible true to see the name field, false to hide
     */
    void setDisplayNameVisible(boolean visible) {
        this.lblName.setVisible(visible);
        this.txtName.setVisible(visible);
    }
    
    public boolean isCanceled() {
        return this.canceled;
    }
    
    /**
     * Strips only a trailing .xml (nightly.xml is shown as nightly), and a null file clears the
     * field; setting the text fires the document listener, which updates the OK button.
     */
    public void setFile(File f) {
        String name = null;
        if (f != null) {
            name = f.getName();
            if (name.endsWith(suffix))
                name = name.substring(0, name.length() - suffix.length());
        }
        this.txtFile.setText(name);
        this.originalFile = f;
    }
    
    public String getFileName() {
        String name = null;
        // Trims the text and appends .xml only when it is missing: " nightly " becomes
        // nightly.xml, and nightly.xml stays as it is.
        if (!this.canceled) {
            name = this.txtFile.getText();
            if (name != null) {
                name = name.trim();
                if (!name.endsWith(suffix))
                    name += suffix;
            }
        }
        return name;
    }
    
    /**
     * False in every mode other than copy, because the checkbox is absent there.
     */
    public boolean isCopy() {
        return this.chbCopy != null && this.chbCopy.isSelected();
    }
    
    public File getFile() {
        String name = getFileName();
        if (name != null)
            return new File(this.scheduleDir, name);
        return null;
    }
    
    public String getScheduleName() {
        return this.canceled ? null : this.txtName.getText();
    }

    /**
     * Enables OK only for text that is not blank after trimming; the other two document callbacks
     * route here too.
     */
    public @Override void insertUpdate(DocumentEvent e) {
        String s = this.txtFile.getText();
        this.btnOk.setEnabled(s != null && !s.trim().isEmpty());
    }

    public @Override void removeUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    public @Override void changedUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    private JEditorPane setLabels() {
        String ok = null;
        String desc = null;
        String title = null;
        // A mode not listed leaves the title, OK text and description null.
        switch (this.mode) {
            case ScheduleAction.MODE_CREATE:
                ok = "Create schedule";
                desc = "<html><body>Provide the file name without extension to store the schedule to.</body></html>";
                title = "Create Schedule";
                break;
            case ScheduleAction.MODE_COPY:
                ok = "Copy schedule";
                desc = "<html><body>Provide the file name without extension to copy/move the schedule to.<br/></body></html>";
                title = TITLE_COPY;
                break;
            case ScheduleAction.MODE_SAVE_TO:
                ok = "Save schedule";
                desc = "<html><body>Provide the file name without extension to store the schedule to.</body></html>";
                title = TITLE_SAVE;
                break;
        }
        this.btnOk.setText(ok);
        setTitle(title);

        return Utils.createHTMLMessagePane(desc);
    }

    /**
     * Selected means copy and cleared means move; the title and the OK label follow the checkbox.
     */
    public @Override void itemStateChanged(ItemEvent e) {
        setTitle(this.chbCopy.isSelected() ? TITLE_COPY : TITLE_MOVE);
        this.btnOk.setText(this.chbCopy.isSelected() ? "Copy Schedule" : "Move Schedule");
    }
}
