/*
 * Builds and drives a Swing form that edits one TestSuite's schedule: its name, how and when it
 * starts, and where and how its summary report is written. init lays out two titled sub-panels and
 * registers the panel itself as the listener on every editable widget. Combo changes swap which
 * label and field groups are visible, and the report checkbox enables or disables the report
 * group. setTestSuite copies a suite into the widgets with the updating flag raised, so the
 * listener calls it triggers do not write back. After that, every edit goes through
 * updateTestSuite, which copies the widget state into the suite held through a weak reference.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.gui.components.JHintCheckBox;
import com.draroren.robot.gui.components.JHintLabel;
import com.draroren.robot.gui.components.TimeIntervalPanel;
import com.draroren.robot.gui.cron.CronTextField;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;

/**
 * Acts as its own listener for documents, combo boxes, the delay panel and checkboxes; each
 * callback decides what to do by comparing the event source with its fields.
 */
class StartPanel extends JPanel implements DocumentListener, ActionListener, ChangeListener, ItemListener {

    /**
     * Held weakly so the panel does not keep a suite alive; a cleared reference makes get() return
     * null, which updateTestSuite treats like having no suite.
     */
    WeakReference<TestSuite> testSuite;
    JTextField txtName = new JTextField();
    CronTextField txtCron = new CronTextField();
    JHintLabel lblCron = new JHintLabel();
    JHintLabel lblDate = new JHintLabel();
    JTextField txtDate = new JTextField();
    JHintLabel lblReportPath = new JHintLabel();
    JHintLabel lblReportLoc = new JHintLabel();
    FileComponent txtReportLoc = new FileComponent(false);
    JComboBox cmbReportLoc = new JComboBox();
    JHintLabel lblDelay = new JHintLabel();
    TimeIntervalPanel txtDelay = new TimeIntervalPanel();
    JComboBox cmbStartType = new JComboBox();
    JHintCheckBox chbEnableReport = new JHintCheckBox();
    JHintCheckBox chbEnableXSL = new JHintCheckBox();
    JHintCheckBox chbCopyXSL = new JHintCheckBox();
    JHintCheckBox chbAppend = new JHintCheckBox();
    FileComponent txtXSL = new FileComponent(false);
    JTextField txtFileName = new JTextField();
    
    /**
     * Raised by setTestSuite while it fills the widgets, so the listener callbacks that setText,
     * setSelected and setSelectedIndex trigger leave the suite untouched and the copy warning
     * stays hidden.
     */
    private boolean updating = false;
    /**
     * Row i holds the components shown for startTypes index i, which is also combo index i of
     * cmbStartType; setVisible relies on this alignment.
     */
    private final Component[][] optionComponents;
    /**
     * Row i holds the components for reportTypes index i; the DEFAULT and CUSTOM rows share
     * chbEnableXSL and txtXSL.
     */
    private final Component[][] reportComponents;
    /**
     * Sized from startTypes after the static block has run, because class initialisation completes
     * before any instance field initialiser, so the CRON slot is already gone when cron is
     * unavailable.
     */
    private final String[] startOptions = new String[startTypes.size()];
    private final String[] reportOptions;
    /**
     * Copied into an ArrayList because the list returned by Arrays.asList is fixed size, and the
     * static block may remove from it.
     */
    private static final List<TestSuite.StartType> startTypes = new ArrayList<TestSuite.StartType>(Arrays.asList(
            TestSuite.StartType.values()));
    private static final List<TestSuite.ReportLocType> reportTypes = Arrays.asList(TestSuite.ReportLocType.values());
    private static final int MINUTE_MS = 60000;

    
    static {
        // Dropping CRON here removes it from the combo options, the component table and every
        // index lookup, so lblCron and txtCron then belong to no group.
        if (!CronFacade.isCronAvailable())
            startTypes.remove(TestSuite.StartType.CRON);
    }
    
    /** 
     * Creates a new start panel.
     */
    StartPanel() {
        optionComponents = new Component[startTypes.size()][];
        reportOptions = new String[reportTypes.size()];
        reportComponents = new Component[reportTypes.size()][];
        
        // Runs after the three arrays are allocated, since it fills them by index.
        init(startTypes);
    }
    
    /**
     * Initialises this panel for the specified start types.
     */
    private void init(List<TestSuite.StartType> values) {
        
        // Walks values and startOptions in step; the default branch throws, so a start type
        // without a case fails at construction.
        for (int i=0; i<startOptions.length; i++) {
            TestSuite.StartType type = values.get(i);
            switch (type) {
                case IMMEDIATE : 
                    startOptions[i] = "Immediately after start up";
                    // Empty group: choosing this type hides every other start field and shows
                    // nothing in their place.
                    optionComponents[i] = new Component[0];
                    break;
                case DELAYED : 
                    startOptions[i] = "After the specified delay";
                    optionComponents[i] = new Component[] { lblDelay, txtDelay };
                    break;
                case CRON : 
                    startOptions[i] = "Regular schedule (cron)";
                    optionComponents[i] = new Component[] { lblCron, txtCron };
                    break;
                case DATE :
                    startOptions[i] = "At the specified date";
                    optionComponents[i] = new Component[] { lblDate, txtDate };
                    break;
                default : 
                    throw new IllegalStateException("Missing components for the start type of "+type.name().toUpperCase());
            }
        }
        
        for (int i=0; i<reportOptions.length; i++) {
            TestSuite.ReportLocType rtype = reportTypes.get(i);
            switch (rtype) {
                case DEFAULT : 
                    reportOptions[i] = "Unique folder in the project reports";
                    reportComponents[i] = new Component[] { chbEnableXSL, txtXSL };
                    break;
                case CUSTOM : 
                    reportOptions[i] = "Custom path";
                    // CUSTOM shows the path field, its relative-path checkbox and the append and
                    // copy options, in addition to the shared XSL pair.
                    reportComponents[i] = new Component[] { lblReportPath, 
                        txtReportLoc, chbEnableXSL, chbAppend, txtXSL, txtReportLoc.getRelativeCheckBox(), chbCopyXSL};
                    break;
                default : 
                    throw new IllegalStateException("Missing components for the report location type of "+rtype.name().toUpperCase());
            }
        }
    
        
        setLayout(new GridBagLayout());
        JPanel pnlStart = new JPanel(new GridBagLayout());
        pnlStart.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Schedule Details"));
        
        
        // The task components
        txtName.getDocument().addDocumentListener(this);
        cmbStartType.setModel(new DefaultComboBoxModel(startOptions));
        cmbStartType.addActionListener(this);
        // Fires actionPerformed through the listener just added, which runs setVisible for the
        // first start type; no suite is set yet, so nothing is written back.
        cmbStartType.setSelectedIndex(0);
        chbEnableReport.setText("Create summary report");
        chbEnableReport.addItemListener(this);
        txtDelay.addChangeListener(this);
        txtCron.getDocument().addDocumentListener(this);
        txtDate.getDocument().addDocumentListener(this);
        txtFileName.setEditable(false);
        
        
        // Row counter for the grid; each y++ starts a new row.
        int y = 0;
        pnlStart.add(new JLabel("Schedule Name"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,4), 0, 0));
        pnlStart.add(txtName, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        
        y++;
        pnlStart.add(new JLabel("Schedule File"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,4), 0, 0));
        pnlStart.add(txtFileName, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));        
        
        y++;
        pnlStart.add(new JLabel("Start Type"), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,4), 0, 0));
        pnlStart.add(cmbStartType, new GridBagConstraints(1, y, 2, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        
        y++;
        // Cron is hidden explicitly because, with CRON removed from startTypes, no setVisible call
        // would ever hide it.
        lblCron.setText("Cron Entry");
        lblCron.setVisible(false);
        txtCron.setVisible(false);
        
        lblDate.setText("Start Date");
        
        lblDelay.setText("Start Delay");
        
        // The cron, date and delay pairs all occupy the same row; setVisible keeps only the pair
        // of the selected start type shown, so they never overlap on screen.
        pnlStart.add(lblCron, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,4), 0, 0));
        pnlStart.add(txtCron, new GridBagConstraints(1, y, 2, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        
        pnlStart.add(lblDate, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,4), 0, 0));
        pnlStart.add(txtDate, new GridBagConstraints(1, y, 2, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        
        pnlStart.add(lblDelay, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,4), 0, 0));
        pnlStart.add(txtDelay, new GridBagConstraints(1, y, 2, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));

        
        // Report components
        y++;
        // The project report folder is the starting directory of both file choosers and the base
        // for their relative paths.
        File path = ProjectBean.getCurrentReportPath();
        cmbReportLoc.setModel(new DefaultComboBoxModel(reportOptions));
        cmbReportLoc.addActionListener(this);
        // Fires actionPerformed, which shows the first report type's group and recomputes the XSL
        // field state.
        cmbReportLoc.setSelectedIndex(0);
        
        lblReportPath.setText("Report file or folder");
        lblReportLoc.setText("Save report to");
        
        txtReportLoc.getTextField().getDocument().addDocumentListener(this);
        txtReportLoc.getFileChooser().setCurrentDirectory(path);
        txtReportLoc.getFileChooser().setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        txtReportLoc.setRelativePathEnabled(true, path, "Make the report path relative to the project report folder");
        txtReportLoc.setOpenMode(false);
        // Both relative-path checkboxes start hidden but ticked; the report one is revealed by the
        // CUSTOM group, and the XSL one by itemStateChanged when custom XSL is ticked.
        txtReportLoc.getRelativeCheckBox().setVisible(false);
        txtReportLoc.getRelativeCheckBox().setSelected(true);
        
        chbEnableXSL.setText("Use custom XSL");
        chbEnableXSL.addItemListener(this);
        chbCopyXSL.addItemListener(this);
        chbCopyXSL.setText("Copy the XSL file to the report folder instead of linking to it");
        chbAppend.setText("Append results to the report if it already exists");
        chbAppend.addItemListener(this);
        
        txtXSL.getTextField().getDocument().addDocumentListener(this);
        JFileChooser chooser = txtXSL.getFileChooser();
        chooser.setCurrentDirectory(path);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter removed, the chooser lists only .xsl files.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("XSL files (.xsl)", "xsl"));
        txtXSL.setRelativePathEnabled(true, path, "Make the XSL path relative to the project report folder");
        txtXSL.setOpenMode(true);
        txtXSL.getRelativeCheckBox().setVisible(false);
        txtXSL.getRelativeCheckBox().setSelected(true);
        
        // Applies the report checkbox's current state to every report group before the groups are
        // laid out, so they start disabled while it is unticked.
        enableReportComponents(chbEnableReport.isSelected());
        JPanel pnlReport = new JPanel(new GridBagLayout());
        pnlReport.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Report Details"));
        
        y = 0;
        pnlReport.add(chbEnableReport, new GridBagConstraints(0, y, 2, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        y++;
        pnlReport.add(lblReportLoc, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
        pnlReport.add(cmbReportLoc, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        y++;
        pnlReport.add(lblReportPath, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
        pnlReport.add(txtReportLoc, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        y++;
        // A left inset of 12 indents the checkbox under the field it belongs to.
        pnlReport.add(txtReportLoc.getRelativeCheckBox(), new GridBagConstraints(0, y, 2, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,12,2,2), 0, 0));
        y++;
        pnlReport.add(chbEnableXSL, new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, 
                GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
        pnlReport.add(txtXSL, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        y++;
        pnlReport.add(txtXSL.getRelativeCheckBox(), new GridBagConstraints(0, y, 2, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,12,2,2), 0, 0));
        y++;
        pnlReport.add(chbCopyXSL, new GridBagConstraints(0, y, 2, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.NONE, new Insets(2,12,2,2), 0, 0));
                
        add(pnlStart, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        add(pnlReport, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
        // An empty filler with weighty 1 absorbs spare height, keeping both sub-panels at the top.
        add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.WEST, 
                GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
        
    }

    
    /**
     * Displays the specified test suite in this panel.
     */
    void setTestSuite(TestSuite task) {
        // Raised before any widget changes and cleared in finally, so an exception from a suite
        // getter still re-enables write-back.
        updating = true;
        // The flag is static, so resetting it here lets the copy-XSL warning appear again for each
        // suite displayed, in any panel instance.
        copyWarningShown = false;
        try {
            updateFileName(task == null ? null : task.getSchedule());
            if (task != null) {
                txtName.setText(task.getName());
                testSuite = new WeakReference(task);
                TestSuite.StartType type = task.getStartType();
                // IMMEDIATE carries no start data, so no field is filled for it.
                switch (type) {
                    case DELAYED : 
                        txtDelay.setTime(task.getStartData());
                        break;
                    case CRON :
                        txtCron.setText(task.getStartData());
                        break;
                    case DATE : 
                        txtDate.setText(task.getStartData());
                        break;
                }
                // Selecting the index runs actionPerformed, which shows the matching start fields;
                // updateTestSuite returns early there because updating is set.
                cmbStartType.setSelectedIndex(startTypes.indexOf(type));
                cmbStartType.setEnabled(true);
                
                // Must come before the visibility check below: the action event it fires shows
                // txtReportLoc only for CUSTOM, so the path is loaded and validated only for that
                // type.
                cmbReportLoc.setSelectedIndex(reportTypes.indexOf(task.getReportLocationType()));
                if (txtReportLoc.isVisible()) {
                    txtReportLoc.setText(task.getReportFile());
                    updateReportLocationError();
                }
                chbEnableReport.setEnabled(true);
                // Enabled first; a change of selection fires itemStateChanged, which enables or
                // disables the whole report group.
                chbEnableReport.setSelected(task.isReportEnabled());
                String xsl = task.getXslFile();
                txtXSL.setText(xsl);
                // A null XSL file leaves the checkbox unticked; an item change here also updates
                // the XSL relative checkbox and the field's enabled state.
                chbEnableXSL.setSelected(xsl != null);
                chbEnableXSL.setEnabled(true);
                chbCopyXSL.setEnabled(true);
                chbCopyXSL.setSelected(task.isCopyXsl());
                chbAppend.setEnabled(true);
                chbAppend.setSelected(task.isAppendReport());
            } else {
                txtFileName.setText(null);
                testSuite = null;
                // With no suite, selections are reset and the controls disabled, so nothing can be
                // edited.
                cmbStartType.setSelectedIndex(0);
                cmbStartType.setEnabled(false);
                chbEnableReport.setEnabled(false);
                chbEnableReport.setSelected(false);
                chbEnableXSL.setSelected(false);
                chbCopyXSL.setEnabled(false);
                chbAppend.setEnabled(false);
            }
        } finally {
            updating = false;
        }
    }
    
    /**
     * Set the error visibility of the report location component.
     */
    private void updateReportLocationError() {
        String err = null;
        String data = txtReportLoc.getText();
        // Null, empty and whitespace-only paths get the error text; any other text passes null,
        // which clears the error.
        if (data == null || data.trim().isEmpty())
            err = "Provide valid path";
        txtReportLoc.setError(err);
    }
    
    /**
     * Displays the file name of the given schedule.
     */
    void updateFileName(Schedule s) {
        // Only the file's name, not its directory, is shown; a null schedule or a schedule without
        // a file leaves the field empty.
        File f = s == null ? null : s.getFile();
        txtFileName.setText(f == null ? null : f.getName());
    }
    
    @Override
    public void insertUpdate(DocumentEvent e) {
        // Passes the Document, which updateTestSuite matches against txtName's document or
        // otherwise treats as a full write-back.
        updateTestSuite(e.getDocument());
    }
    
    /**
     * Write back all changes to the currently selected test suite.
     */
    private void updateTestSuite(Object source) {
        // Skipped while setTestSuite fills the widgets; otherwise the suite would be rewritten
        // from half-filled fields.
        if (updating) return;
        // A suite that was never set or has been collected makes the method do nothing.
        TestSuite t = testSuite == null ? null : testSuite.get();
        if (t != null) {
            // A name edit writes only the name and notifies listeners through a taskName property
            // change.
            if (txtName.getDocument().equals(source)) {
                t.setName(txtName.getText());
                firePropertyChange("taskName", null, txtName.getText());
            } else if (source instanceof Document || cmbStartType.equals(source) ||
                chbEnableReport.equals(source) || 
                cmbReportLoc.equals(source)) {
                // Any other document (cron, date, report path, XSL path) and the listed widgets
                // rewrite every setting from the current widget state. A selected index of -1,
                // meaning no selection, falls back to the first start type.
                int i = Math.max(0, cmbStartType.getSelectedIndex());
                TestSuite.StartType type = startTypes.get(i);
                String data = null;
                // IMMEDIATE leaves data null.
                switch (type) {
                    case DELAYED : 
                        data = txtDelay.getTime();
                        break;
                    case CRON :
                        data = txtCron.getText();
                        break;
                    case DATE : 
                        data = txtDate.getText();
                        break;
                }
                // If the call with true throws, the exception is caught and the same type and data
                // are passed again with false, so bad input typed into a field does not escape the
                // listener.
                try {
                    t.setStartType(type, data, true);
                } catch (Exception ex) {
                    t.setStartType(type, data, false);
                }
                t.setReportEnabled(chbEnableReport.isSelected());
                
                i = Math.max(0, cmbReportLoc.getSelectedIndex());
                TestSuite.ReportLocType rtype = reportTypes.get(i);
                data = null;
                // Only CUSTOM carries a path, and DEFAULT passes null. The error marker is
                // refreshed on each write, so it tracks the text as it is typed.
                switch (rtype) {
                    case CUSTOM : 
                        data = txtReportLoc.getText();
                        updateReportLocationError();
                        break;
                }
                t.setReportLocationType(rtype, data);
                
                data = null;
                // The XSL file is kept while the XSL checkbox is selected, even when the report
                // toggle disables the field. An unselected checkbox stores a null XSL file.
                boolean enabled = chbEnableXSL.isSelected();
                if (enabled)
                    data = txtXSL.getText();
                t.setXslFile(data);
                t.setXslEnabled(enabled);
                t.setCopyXsl(chbCopyXSL.isSelected());
                t.setAppendReport(chbAppend.isSelected());
            }
        }
    }
    
    @Override
    public void removeUpdate(DocumentEvent e) {
        // Deletions are handled the same as insertions.
        insertUpdate(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes also trigger a full write-back.
        insertUpdate(e);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (cmbStartType.equals(e.getSource())) {
            // Visibility is swapped before the date check below, because txtDate.isVisible tells
            // whether DATE is now selected.
            setVisible(cmbStartType, optionComponents);
            if (txtDate.isVisible()) {
                String s = txtDate.getText();
                // Example: switching to DATE with an empty field at time T fills in T plus 2 ×
                // 60000 = 120000 ms, formatted with TestSuite.dateFormat; existing text is kept.
                if (s == null || s.trim().isEmpty()) {
                    // Fill the current date+2mins if it is not already filled in.
                    txtDate.setText(TestSuite.dateFormat.format(new Date(System.currentTimeMillis() + MINUTE_MS * 2)));
                }
            }
            updateTestSuite(cmbStartType);
            // With a null old value the change event always fires. The new value is the suite, or
            // an empty string when no reference is held.
            firePropertyChange("dependencyType", null, testSuite == null ? "" : testSuite.get());
        } else if (cmbReportLoc.equals(e.getSource())) {
            // setVisible may show chbCopyXSL as part of the CUSTOM group, so enableXSLComponent
            // runs after it to hide the checkbox again unless custom XSL is visible and ticked.
            setVisible(cmbReportLoc, reportComponents);
            enableXSLComponent();
            updateTestSuite(cmbReportLoc);
        }
    }

    /**
     * Hides every unselected group first and shows the selected one last, so a component shared
     * between groups, such as chbEnableXSL, ends up visible when the selected group contains it.
     * With no selection (-1), every group is hidden.
     */
    private void setVisible(JComboBox box, Component[][] components) {
        int opt = box.getSelectedIndex();
        for (int i=0; i<components.length; i++) {
            if (i != opt) { // not selected
                Component[] c = components[i];
                if (c != null)
                    for (Component comp : c)
                        comp.setVisible(false);
            }
        }
        if (opt >= 0) {
            Component[] c = components[opt];
            if (c != null) {
                for (Component comp : c) {
                    comp.setVisible(true);
                }
            }
        }
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        // Fired by the delay panel; passing cmbStartType routes it to the full write-back, so the
        // new delay is stored.
        updateTestSuite(cmbStartType);
    }
    
    private void enableReportComponents(boolean enabled) {
        // Covers every report group, not just the visible one, so a later switch of location type
        // shows components that already have the right enabled state.
        for (int i=0; i<reportComponents.length; i++) {
            Component[] c = reportComponents[i];
            if (c != null)
                for (Component comp : c) 
                    comp.setEnabled(enabled);
        }
        lblReportLoc.setEnabled(enabled);
        cmbReportLoc.setEnabled(enabled);
        // For linked components force disable as well
        enableXSLComponent();
    }
    
    /**
     * Disable or enable the XSL component based on the "enabled" state of the 
     * option checkbox.
     */
    private void enableXSLComponent() {
        // The XSL path field is editable only when its checkbox is both enabled and ticked, so
        // disabling the report group also disables the field while the tick is kept.
        boolean enable = chbEnableXSL.isEnabled() && chbEnableXSL.isSelected();
        txtXSL.setEnabled(enable);
        // The copy option follows the XSL checkbox's visibility, not its enabled state, so it
        // stays shown while the report group is disabled.
        chbCopyXSL.setVisible(chbEnableXSL.isVisible() && chbEnableXSL.isSelected());
    }
    
    /**
     * Shared by every StartPanel instance and cleared by setTestSuite.
     */
    private static boolean copyWarningShown = false;
    
    @Override
    public void itemStateChanged(ItemEvent e) {
         // Report, XSL, copy and append changes all pass chbEnableReport as the source, so each
         // lands in the full write-back branch of updateTestSuite.
         if (chbEnableReport.equals(e.getSource())) {
            enableReportComponents(chbEnableReport.isSelected());
            updateTestSuite(chbEnableReport);
        } else if (chbEnableXSL.equals(e.getSource())) {
            // The XSL relative-path checkbox follows the tick directly, whether or not the report
            // group is enabled.
            txtXSL.getRelativeCheckBox().setVisible(chbEnableXSL.isSelected());
            enableXSLComponent();
            updateTestSuite(chbEnableReport);
        } else if (chbCopyXSL.equals(e.getSource())) {
            // Shown only when the user unticks copying: not while setTestSuite fills the widgets,
            // and at most once until the next setTestSuite call.
            if (!chbCopyXSL.isSelected() && !copyWarningShown && !updating) {
                copyWarningShown = true;
                String[] options = new String[]{"OK"};
                Icon[] icons = new Icon[]{ApplicationSupport.getImageIcon("ok15.gif")};
                Utils.showMessageDialog(this, "Warning",
                      "<html><body><font color=\"red\"><b>WARNING:</b></font> If you disable copying of the XSL file to the report folder<br/>"
                        + "the file will be referenced through a direct link (absolute or relative).<br/>"
                        + "This may not work well in certain browsers due to security restrictions,<br/>"
                        + "for example in Firefox 3 and higher. Should you experience blank reports<br/>"
                        + "or any other issues please refer to the <a href=\"http://localdoc/gui/scheduler.html\">Scheduler documentation</a> for instructions."
                      + "</body></html>", null, options, icons,options[0]);
            }
            updateTestSuite(chbEnableReport);
        } else if (chbAppend.equals(e.getSource())) {
            updateTestSuite(chbEnableReport);
        }
    }

 
    
}
