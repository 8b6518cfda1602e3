package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog that edits a set of preferences: the parameters of a command (see
 * {@link #setEditorFriendlyCommandHandler}) or the preferences of a {@link Configurable}. The
 * values are loaded from and, on OK, saved to the parameter container (the user configuration
 * when none is set); then the tasks added through {@link #addTask} run.
 */
public class PreferencePanelDialog extends JDialog implements ActionListener {

    private final Component relativeTo;
    private final boolean customInput;
    private final int scriptType;
    private final JPanel content = new JPanel(new BorderLayout());
    private final JButton btnOk = new JButton(ApplicationSupport.getString("btnOk"), ApplicationSupport.getImageIcon("ok15.gif"));
    private final JButton btnCancel = new JButton(ApplicationSupport.getString("btnCancel"), ApplicationSupport.getImageIcon("cancel16.png"));
    private final List<PreferencePanelDialogTask> tasks = new ArrayList<>();
    private PreferencePanel panel;
    private Object container;
    private EditorFriendlyCommandHandler handler;
    private TestScriptInterpret interpret;
    private boolean checkOnExit;
    /**
     * Only a valid OK clears this. Every showing sets it again, so closing by Escape or the window
     * counts as a cancel.
     */
    private boolean canceled = true;
    private Map<String, CharSequence> parameterMap;

    /**
     * Creates a dialog.
     * @param relativeTo the component the dialog is centered on, or null for the main window.
     * @param mf the main window (the owner), may be null.
     * @param title the title.
     * @param modal true for a modal dialog.
     */
    public PreferencePanelDialog(Object relativeTo, MainFrame mf, String title, boolean modal) {
        this(relativeTo, mf, title, modal, false, 1);
    }

    /**
     * Creates a dialog whose values may be typed as free text, e.g. variable calls in command
     * parameters.
     * @param relativeTo the component the dialog is centered on, or null for the main window.
     * @param mf the main window (the owner), may be null.
     * @param title the title.
     * @param modal true for a modal dialog.
     * @param customInput true to allow free text in typed values.
     * @param scriptType the type of the script the values are for.
     */
    public PreferencePanelDialog(Object relativeTo, MainFrame mf, String title, boolean modal, boolean customInput, int scriptType) {
        super(mf, title, modal);
        // A relativeTo that is not a Component falls back to the main window.
        this.relativeTo = relativeTo instanceof Component ? (Component) relativeTo : mf;
        this.customInput = customInput;
        this.scriptType = scriptType;
        content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnOk);
        south.add(btnCancel);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        getRootPane().setDefaultButton(btnOk);
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /**
     * Sets the container the values are loaded from and saved to.
     * @param container the container.
     */
    public void setParameterContainer(PreferenceContainer container) {
        this.container = container;
        if (panel != null) {
            // A panel that is already shown reloads from the new container.
            panel.loadPreferences(container);
        }
    }

    /**
     * Shows the preferences of a configurable object.
     * @param c the object.
     */
    public void setConfigurable(Configurable c) {
        DefaultPreferencePanel pnl = new DefaultPreferencePanel();
        List<Preference> prefs = c.getPreferences();
        if (prefs != null) {
            for (Preference p : prefs) {
                pnl.addPreference(p);
            }
        }
        pnl.setCustomInputEnabled(customInput, scriptType);
        pnl.init();
        setPanel(pnl);
    }

    /**
     * Shows the parameters of a command: the handler's own panel, or a panel of its visual
     * parameters. The values are loaded from the container at once.
     * @param h the command handler.
     * @param params the command's current parameters.
     * @param ti the interpret of the edited script.
     * @param cfg the container holding the current parameters, where OK saves the new ones.
     */
    public void setEditorFriendlyCommandHandler(EditorFriendlyCommandHandler h, LinkedHashMap<String, Object> params,
            TestScriptInterpret ti, SimplePreferenceContainer cfg) {
        this.handler = h;
        this.interpret = ti;
        this.container = cfg;
        PreferencePanel[] custom = new PreferencePanel[1];
        // The handler fills the one-element array as an out parameter. Its panel is used only if
        // it is a Component, because setPanel casts it.
        if (h.hasCustomParameterComponent(params, ti, custom) && custom[0] instanceof Component) {
            setPanel(custom[0]);
        } else {
            DefaultPreferencePanel pnl = new DefaultPreferencePanel();
            List<Preference> prefs = h.getVisualParameters(params, ti);
            if (prefs != null) {
                for (Preference p : prefs) {
                    pnl.addPreference(p);
                }
            }
            pnl.setCustomInputEnabled(customInput, scriptType);
            pnl.init();
            setPanel(pnl);
        }
    }

    private void setPanel(PreferencePanel p) {
        if (panel instanceof Component) {
            // The old panel sits in a viewport inside the scroll pane added below, so its parent's
            // parent is the scroll pane to remove.
            content.remove(((Component) panel).getParent().getParent());
        }
        panel = p;
        content.add(new JScrollPane((Component) p), BorderLayout.CENTER);
        // Values load from the container. Without one, they load from the user configuration, but
        // only when there is no command handler. With a handler and no container, nothing is
        // loaded.
        if (container != null) {
            p.loadPreferences(container);
        } else if (handler == null) {
            p.loadPreferences(UserConfiguration.getInstance());
        }
    }

    /**
     * Sets whether OK has the command handler check the parameters first; invalid parameters
     * keep the dialog open with the error shown.
     * @param check true to check.
     */
    public void setCallSetParamsOnExit(boolean check) {
        this.checkOnExit = check;
    }

    /**
     * Adds a task performed when the dialog is closed with OK.
     * @param task the task.
     */
    public void addTask(PreferencePanelDialogTask task) {
        tasks.add(task);
    }

    /**
     * Returns the values saved on OK, keyed by the preference keys.
     * @return the values, empty before OK.
     */
    public Map<String, ? extends CharSequence> getParameterMap() {
        return parameterMap == null ? new LinkedHashMap<String, CharSequence>() : parameterMap;
    }

    /**
     * Returns whether the dialog was closed other than with OK.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns the panel showing the preferences.
     */
    public Component getComponent() {
        return (Component) panel;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            canceled = true;
            setLocationRelativeTo(relativeTo);
        }
        super.setVisible(b);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnCancel) {
            dispose();
            return;
        }
        // Invalid content leaves the dialog open without saving anything.
        if (panel == null || !panel.isContentValid()) {
            return;
        }
        // The save target mirrors the load source; a handler without a container saves into a
        // fresh SimplePreferenceContainer.
        Object target = container != null ? container : (handler == null ? UserConfiguration.getInstance() : new SimplePreferenceContainer());
        Map<String, CharSequence> values = new LinkedHashMap<>();
        panel.savePreferences(target);
        // The map is filled only from a SimplePreferenceContainer, so for any other target the
        // parameter map stays empty after OK. Keys and values are turned into strings, and null
        // values stay null.
        if (target instanceof SimplePreferenceContainer) {
            for (Map.Entry<Object, Object> en : ((SimplePreferenceContainer) target).getMap().entrySet()) {
                values.put(en.getKey().toString(), en.getValue() == null ? null : en.getValue().toString());
            }
        }
        // The panel has already written into the target when this check runs. A failed check
        // returns with those values saved but parameterMap unchanged.
        if (checkOnExit && handler != null) {
            try {
                handler.checkVisualParameters(values, interpret);
            } catch (IllegalArgumentException ex) {
                // Only IllegalArgumentException keeps the dialog open with its message; any other
                // exception propagates.
                Utils.showErrorDialog(this, "Invalid Parameters", ex.getMessage(), null);
                return;
            }
        }
        parameterMap = values;
        // The configuration is written out only when it was the target.
        if (target == UserConfiguration.getInstance()) {
            UserConfiguration.saveConfiguration();
        }
        canceled = false;
        dispose();
        // Tasks run after the dialog is disposed and see canceled false. Iterating over a copy
        // lets a task add tasks without a ConcurrentModificationException.
        for (PreferencePanelDialogTask t : new ArrayList<>(tasks)) {
            t.dialogClosedWithOK(this);
        }
    }
}
