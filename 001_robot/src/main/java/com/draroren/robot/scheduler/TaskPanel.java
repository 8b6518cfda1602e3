/*
 * Provides a Swing form for editing one Task: its script file, optional name, CLI options, and
 * whether it starts immediately or after another task finishes, passes or fails. setTask copies
 * the task into the fields while the updating flag is set, so the listeners don't write those
 * programmatic changes back. Afterwards, document, action and item listeners push each user edit
 * straight into the task, which is held only weakly. Name and dependency edits are also announced
 * to this panel's listeners through property-change events. run() opens the script file chooser,
 * so the panel can be handed over as a Runnable.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.gui.components.FileExtensionFilter;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.gui.project.CreateCLICallAction;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * @hidden
 * @exclude
 */
class TaskPanel extends JPanel implements DocumentListener, ActionListener, ItemListener, Runnable {
    WeakReference<Task> task;

    JTextField txtName = new JTextField();
    FileComponent txtFile;
    StringComponent txtOptions;
    JRadioButton rbImmediately;
    JRadioButton rbAfter;
    JComboBox cmbDependsOn;
    JComboBox cmbDepType;

    /**
     * True while setTask fills the fields. The listeners check it and ignore events the filling
     * itself causes.
     */
    private boolean updating = false;

    public static final String PROPERTY_TASK_NAME = "taskName";
    public static final String PROPERTY_DEPENDENCY_CHANGED = "dependency";
    public static final String PROPERTY_DEPENDENCY_TYPE_CHANGED = "dependencyType";

    /**
     * Restricts the chooser to .tpr and .java files.
     */
    static final FileExtensionFilter SCRIPT_FILTER = new FileExtensionFilter(new String[] {"tpr", "java"}, "Test scripts (*.tpr, *.java)");
    /**
     * Shared by all panels, so every chooser opens where the last script was picked.
     */
    static File lastScript = null;

    /**
     * Combo indexes map to these by position, so the labels in cmbDepType must follow the enum's
     * declaration order.
     */
    static final List<Dependency.DependencyType> DEPENDENCY_TYPES = Arrays.asList(Dependency.DependencyType.values());

    TaskPanel() {
        init();
    }

    private void init() {

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Script Details"));

        txtName.getDocument().addDocumentListener(this);

        txtFile = new FileComponent(false);
        configureFileChooser(txtFile.getFileChooser());
        txtFile.getTextField().getDocument().addDocumentListener(this);

        txtOptions = new StringComponent();
        ((JTextField)txtOptions.getField()).getDocument().addDocumentListener(this);
        txtOptions.getButton().addActionListener(this);

        cmbDependsOn = new JComboBox<>();
        cmbDependsOn.addActionListener(this);
        cmbDepType = new JComboBox<>();
        // Index 0, 1 and 2 correspond to DEPENDENCY_TYPES.get(0), get(1) and get(2).
        String[] types = new String[] {"finishes", "passes", "fails"};
        cmbDepType.setModel(new DefaultComboBoxModel<>(types));
        cmbDepType.addActionListener(this);

        rbImmediately = new JRadioButton("Start immediately");
        rbImmediately.addItemListener(this);
        rbAfter = new JRadioButton("Start after the ");
        rbAfter.addItemListener(this);
        ButtonGroup group = new ButtonGroup();
        group.add(rbAfter);
        group.add(rbImmediately);
        // The initial selection fires itemStateChanged. With no task set, this only disables the
        // two combos.
        rbImmediately.setSelected(true);

        // Uses a two-column grid: labels in column 0 and fields in column 1, with the radio rows
        // spanning both columns.
        int row = 0;
        int columns = 2;
        add(new JLabel("Script"), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
        add(txtFile, new GridBagConstraints(1, row, columns-1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        row++;
        add(new JLabel("Name (optional)"), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
        add(txtName, new GridBagConstraints(1, row, columns-1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        row++;
        add(new JLabel("CLI options"), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
        add(txtOptions, new GridBagConstraints(1, row, columns-1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        row++;


        add(rbImmediately, new GridBagConstraints(0, row, columns, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        row++;
        JPanel pnlRadio = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlRadio.add(rbAfter);
        pnlRadio.add(cmbDependsOn);
        JLabel label = new JLabel(" test script ");
        label.setFont(rbAfter.getFont());
        pnlRadio.add(label);
        pnlRadio.add(cmbDepType);
        add(pnlRadio, new GridBagConstraints(0, row, columns, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        row++;
        // An empty filler panel with vertical weight 1 takes up the spare height, which keeps the
        // rows at the top.
        add(new JPanel(), new GridBagConstraints(1, row, columns, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    }

    /**
     * Opens the chooser at the last chosen script's folder, or else at the current project's
     * script path. It then records every later selection in lastScript.
     */
    static void configureFileChooser(final JFileChooser c) {
        c.setAcceptAllFileFilterUsed(false);
        c.setFileSelectionMode(JFileChooser.FILES_ONLY);
        c.setMultiSelectionEnabled(false);
        c.addChoosableFileFilter(SCRIPT_FILTER);
        c.setFileFilter(SCRIPT_FILTER);
        if (lastScript != null)
            c.setCurrentDirectory(lastScript.isDirectory() ? lastScript : lastScript.getParentFile());
        else {
            ProjectBean p = ProjectBean.getCurrentProject();
            if (p != null)
                c.setCurrentDirectory(p.getScriptPath(1));
        }
        c.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                lastScript = (File)evt.getNewValue();
            }
        });
    }

    /**
     * The whole fill runs with updating set, and the finally block resets it even if reading the
     * task throws.
     */
    void setTask(Task task) {
        updating = true;
        try {
            if (task != null) {
                txtName.setText(task.getName());
                String script = task.getScript();
                if (script != null && !script.trim().isEmpty()) {
                    File f = new File(script);
                    // A relative script is displayed as absolute: resolved against the schedule
                    // file's folder, or against the default schedule folder when the schedule
                    // hasn't been saved.
                    if (!f.isAbsolute()) {
                        File home = task.getOwner().getSchedule().getFile();
                        if (home == null) {
                            task.getOwner().getSchedule();
                            home = Schedule.getDefaultScheduleDir();
                        } else
                            home = home.getParentFile();
                        f = new File(home, script);
                    }
                    txtFile.setText(Utils.getFullPath(f));
                } else
                    txtFile.setText(null);
                List<String> args = task.getArguments();
                if (args != null && !args.isEmpty())
                    txtOptions.setText(CreateCLICallAction.createCommand(args));
                else
                    txtOptions.setText(null);

                // The task itself is left out, so it can't be offered as its own predecessor.
                List<Task> candidates = new ArrayList<>();
                for (Task t : task.getOwner().getTasks()) {
                    if (!t.equals(task))
                        candidates.add(t);
                }
                cmbDependsOn.setModel(new DefaultComboBoxModel<>(candidates.toArray(new Task[candidates.size()])));
                Task toSelect = null;
                Dependency.DependencyType type = Dependency.DependencyType.FINISH;

                // Selects the first dependency whose UID resolves to one of the candidates,
                // together with its type. Otherwise the task is shown as starting immediately.
                if (!task.getDependencies().isEmpty()) {
                    for (Dependency d : task.getDependencies()) {
                        AbstractScheduleElement element = task.getOwner().getElementByUID(d.getDependencyUID());
                        if (candidates.contains(element)) {
                            toSelect = (Task)element;
                            type = d.getType();
                            break;
                        }
                    }
                }
                if (toSelect != null) {
                    rbAfter.setSelected(true);
                    cmbDependsOn.setSelectedItem(toSelect);
                    cmbDepType.setSelectedIndex(DEPENDENCY_TYPES.indexOf(type));
                } else
                    rbImmediately.setSelected(true);
                // With no other tasks in the suite there is nothing to wait for, so "Start after"
                // is disabled.
                rbAfter.setEnabled(!candidates.isEmpty());
                this.task = new WeakReference<Task>(task);
            } else {
                txtName.setText(null);
                txtFile.setText(null);
                txtOptions.setText(null);
                // With no task set, later edits are dropped because the listeners find no task.
                this.task = null;
                rbImmediately.setSelected(true);
            }
        } finally {
            updating = false;
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        if (updating)
            return;
        // Identifies the edited field by its Document, then writes the full text of that field
        // into the task.
        Task t = task == null ? null : task.get();
        if (t != null) {
            if (txtName.getDocument().equals(e.getDocument())) {
                t.setName(txtName.getText());
                firePropertyChange(PROPERTY_TASK_NAME, null, txtName.getText());
            } else if (txtFile.getTextField().getDocument().equals(e.getDocument())) {
                String file = txtFile.getText();
                t.setScript(file);
                String name = t.getName();
                // When the task has no name, its display label follows the script, so the new file
                // is announced as the name.
                if (name == null || name.trim().isEmpty())
                    firePropertyChange(PROPERTY_TASK_NAME, null, file);
            }  else if (((JTextField)txtOptions.getField()).getDocument().equals(e.getDocument())) {
                String opts = txtOptions.getText();
                // The argument list is rebuilt from the whole text on every edit. For example, an
                // input of "-v  -x" becomes the two arguments "-v" and "-x" (as split by
                // Utils.splitCli), and empty text leaves no arguments.
                if (opts != null) {
                    t.getArguments().clear();
                    if (!opts.trim().isEmpty()) {
                        String[] args = Utils.splitCli(opts);
                        for (String arg : args)
                            t.addArgument(arg);
                    }
                }
                task.get().setChanged();
            }
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        // Deletions and attribute changes take the same path, so any edit keeps the task in sync.
        insertUpdate(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The options button opens the CLI builder seeded with the current text. Putting its
        // result into the field fires the document listener, which then updates the task's
        // arguments.
        if (txtOptions.getButton().equals(e.getSource())) {
            CreateCLICallAction action = new CreateCLICallAction(txtOptions.getText());
            action.actionPerformed(e);
            if (!action.isCanceled()) {
                String opts = action.getOptions();
                if (opts != null)
                    opts = opts.trim();
                txtOptions.setText(opts);
            }
        } else if (isShowing() && !updating && task != null && task.get() != null) {
            if (cmbDepType.equals(e.getSource())) {
                List<Dependency> l = task.get().getDependencies();
                if (!l.isEmpty()) {
                    // getSelectedIndex returns -1 when nothing is selected, so the index is
                    // clamped to 0 (the first type).
                    int ti = Math.max(cmbDepType.getSelectedIndex(), 0);
                    l.get(0).setType(DEPENDENCY_TYPES.get(ti));
                    firePropertyChange(PROPERTY_DEPENDENCY_TYPE_CHANGED, null, task);
                }
            } else if (cmbDependsOn.equals(e.getSource()))
                itemStateChanged(null);
            task.get().setChanged();
        }
    }

    @Override
    public void run() {
        // Opens the script file chooser by clicking its browse button.
        txtFile.getButton().doClick();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // The two combos are enabled only while "Start after" is selected, and this runs even
        // during setTask.
        boolean enabled = rbAfter.isSelected();
        cmbDependsOn.setEnabled(enabled);
        cmbDepType.setEnabled(enabled);
        Task t = task == null ? null : task.get();
        if (isShowing() && !updating && t != null) {
            List<Dependency> deps = t.getDependencies();
            if (enabled) {
                // With nothing selected the first candidate is used. This is only reached when
                // rbAfter is selected, and setTask disables rbAfter when there are no candidates.
                int i = Math.max(cmbDependsOn.getSelectedIndex(), 0);
                int ti = Math.max(cmbDepType.getSelectedIndex(), 0);
                int uid = ((Task)cmbDependsOn.getItemAt(i)).getUID(true);
                Dependency d = new Dependency(uid, DEPENDENCY_TYPES.get(ti));
                // Only the first dependency is replaced, which keeps at most one entry, as
                // Task.addDependency does.
                if (deps.size() > 0)
                    deps.set(0, d);
                else
                    deps.add(d);
            } else
                deps.clear();
            t.setChanged();
            firePropertyChange(PROPERTY_DEPENDENCY_CHANGED, null, task);
        }
    }

}
