package com.draroren.robot.gui.capture;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The last page of the capture wizard: what the script does when the component is found, not
 * found, found more than once or found at another location. It builds the code of the whole
 * wizard.
 */
class FinalPanel extends JPanel implements ActionListener {

    /** One "when ... I want to" row: a choice of actions and the options of the chosen one. */
    private class Section {
        final JLabel label = new JLabel();
        final JComboBox<CaptureAction> combo = new JComboBox<CaptureAction>();
        final JPanel params = new JPanel(new BorderLayout());
        final List<CaptureAction> actions;
        DefaultPreferencePanel pnl;
        ParamMap values = new ParamMap();

        /**
         * The combo's actions keep the order given here, and the first one is preselected. Every
         * later selection change calls the panel's actionPerformed.
         */
        Section(CaptureAction... actions) {
            this.actions = Arrays.asList(actions);
            for (CaptureAction a : actions) {
                combo.addItem(a);
            }
            // Shows each action's description in the list instead of its toString().
            combo.setRenderer(new javax.swing.DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l, Object v, int i,
                        boolean s, boolean f) {
                    return super.getListCellRendererComponent(l, v == null ? null : ((CaptureAction) v).getDescription(),
                            i, s, f);
                }
            });
            // Registered only after the items are added, so filling the combo never triggers a
            // refresh before the panel is built.
            combo.addActionListener(FinalPanel.this);
            params.setOpaque(false);
        }

        CaptureAction getAction() {
            return (CaptureAction) combo.getSelectedItem();
        }

        /**
         * A name that matches no action leaves the selection as it is. If several actions share a
         * name, the last of them wins.
         */
        void select(String name) {
            for (CaptureAction a : actions) {
                if (a.getName().equals(name)) {
                    combo.setSelectedItem(a);
                }
            }
        }

        /** Shows the options of the chosen action. */
        void refresh() {
            params.removeAll();
            // Cleared so that generate() never saves the options of a previously chosen action.
            pnl = null;
            List<Preference> l = getAction().getVisualParameters();
            if (l != null && !l.isEmpty()) {
                pnl = new DefaultPreferencePanel();
                pnl.setOpaque(false);
                pnl.setCreateBorders(false);
                for (Preference p : l) {
                    pnl.addPreference(p);
                }
                pnl.init();
                // The values come from "values". generate() saves the edited options into a copy
                // and never into "values", so changing the action again shows these values once
                // more.
                pnl.loadPreferences(values);
                params.add(pnl, BorderLayout.CENTER);
            }
            revalidate();
            repaint();
        }

        void setVisible(boolean visible) {
            label.setVisible(visible);
            combo.setVisible(visible);
            params.setVisible(visible);
        }

        /**
         * This reflects the combo's visibility, which setVisible() sets for the whole row.
         */
        boolean isShown() {
            return combo.isVisible();
        }

        /** Generates the code of the chosen action into a new list. */
        List<Object> generate(ParamMap base, EditorFriendlyInterpret efi) {
            // This is a copy, so the options of this section do not leak into the base map that
            // the other sections and the main command use.
            ParamMap p = new ParamMap(base);
            if (pnl != null) {
                pnl.savePreferences(p);
            }
            // The action receives its parameters before it generates its code.
            getAction().setParameters(p);
            List<Object> l = new ArrayList<Object>();
            getAction().generateCode(p, l, efi);
            return l;
        }
    }

    private final Section click = new Section(new NoAction(), new MouseAction("click", "mclick", "Click it"),
            new MouseAction("click count=2", "mdoubleclick", "Double click it"),
            new MouseAction("click btn=right", "mrightclick", "Right click it"));
    private final Section fail = new Section(new ExitAction(), new PauseAction(), new PrivateAction(),
            new CustomCommandAction(), new NoAction());
    private final Section multi = new Section(new NoAction(),
            new GenericMultiMatchAction("click", "click", "Click the one of the specified number"),
            new GenericMultiMatchAction("click count=2", "doubleclick", "Double click the one of the specified number"),
            new GenericMultiMatchAction("click btn=right", "rightclick", "Right click the one of the specified number"),
            new GenericMultiMatchLoopAction("click", "loopclick", "Click all"),
            new GenericMultiMatchLoopAction("click count=2", "loopdoubleclick", "Double click all"),
            new GenericMultiMatchLoopAction("click btn=right", "looprightclick", "Right click all"),
            new ExitAction(), new PauseAction(), new PrivateAction("Just make the script ready for my own code"),
            new CustomCommandAction("capture.customMultiCommand", "customMultiCommand"));
    private final Section move = new Section(new NoAction(), new ExitAction(), new PauseAction(),
            new PrivateAction("Just make the script ready for my own code"),
            new CustomCommandAction("capture.customMoveCommand", "customMoveCommand"));
    /**
     * Starts at 1 and has a minimum of 1 and no maximum.
     */
    private final JSpinner spnMatches = new JSpinner(new SpinnerNumberModel(1, 1, null, 1));
    private GenericAction main;

    /**
     * Creates the page.
     * @param wizard the wizard it belongs to.
     */
    FinalPanel(CaptureWizard wizard) {
        setOpaque(false);
        setLayout(new GridBagLayout());
        int y = 0;
        // Each section takes three grid rows: the label row, the combo and the options. This makes
        // y grow by 3 per section, in the order click, fail, multi, move.
        for (Section s : new Section[] {click, fail, multi, move}) {
            JPanel row = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
            row.setOpaque(false);
            row.add(s.label);
            if (s == multi) {
                row.add(spnMatches);
                row.add(new JLabel("time(s):"));
            }
            add(row, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(8, 2, 2, 2), 0, 0));
            add(s.combo, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(2, 20, 2, 2), 0, 0));
            add(s.params, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 20, 2, 2), 0, 0));
        }
        // This empty label takes all extra space in both directions, which keeps the rows at the
        // top-left.
        add(new JLabel(), new GridBagConstraints(0, y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /** Creates the compareto or waitfor action of the configured method and wait event. */
    private static GenericAction createMainAction(UserConfiguration cfg) {
        String method = cfg.getString("actionCode");
        // Falls back to "search2" when no method is configured.
        method = method == null ? "search2" : method;
        // Images are needed unless the setting is explicitly false; a missing value counts as
        // true. Likewise waitfor is used only when the setting is explicitly true, and "mismatch"
        // only when "match" is explicitly false.
        boolean image = !Boolean.FALSE.equals(cfg.getBoolean("actionNeedsImage"));
        if (Boolean.TRUE.equals(cfg.getBoolean("waitfor"))) {
            String event = Boolean.FALSE.equals(cfg.getBoolean("match")) ? "mismatch" : "match";
            return new WaitforAction("waitfor", event, method, event, image);
        }
        return new GenericAction("compareto", "compareto", method, image);
    }

    /**
     * Shows the rows that apply to the configured action and preselects the configured click and
     * multiple match actions ("componentActionCode", "componentMultiMatchActionCode",
     * "componentMultiMatchNumber").
     * @param configuration the wizard configuration.
     */
    void loadPreferences(Object configuration) {
        UserConfiguration cfg = (UserConfiguration) configuration;
        main = createMainAction(cfg);
        String obj = main.getObjectName();
        // This is false only for a waitfor on "mismatch". In that case only the fail row stays
        // visible, labelled "does not disappear".
        boolean found = !"mismatch".equals(main instanceof WaitforAction ? ((WaitforAction) main).waitEvent : null);
        click.label.setText("When the " + obj + " is found I want to:");
        fail.label.setText(found ? "When the " + obj + " is not found I want to:"
                : "When the " + obj + " does not disappear I want to:");
        multi.label.setText("When the " + obj + " is found more than");
        move.label.setText("When the " + obj + " location is different from the original one:");
        click.setVisible(found);
        multi.setVisible(found);
        spnMatches.setVisible(found);
        move.setVisible(found && main.isOnPositionChangeSupported());
        // Stored in the section's values so that refresh() loads it into the options panel.
        Integer n = cfg.getInteger("componentMultiMatchNumber");
        if (n != null) {
            multi.values.put(GenericMultiMatchAction.PARAM_MATCH_NUMBER, n);
        }
        if (cfg.getString("componentActionCode") != null) {
            click.select(cfg.getString("componentActionCode"));
        }
        if (cfg.getString("componentMultiMatchActionCode") != null) {
            multi.select(cfg.getString("componentMultiMatchActionCode"));
        }
        // Also refreshes hidden rows, so that every options panel matches the action its combo now
        // holds.
        for (Section s : new Section[] {click, fail, multi, move}) {
            s.refresh();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (Section s : new Section[] {click, fail, multi, move}) {
            if (s.combo == e.getSource()) {
                s.refresh();
            }
        }
    }

    /**
     * Builds the code: an optional wait ("precedingWait"), the compareto/waitfor command of the
     * templates in "images" with the method parameters, and the blocks of the chosen actions.
     * @param cfg the wizard configuration.
     * @param params the values of the method parameters page.
     * @return the lines and commands, empty if the active editor takes no code.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    List createCode(UserConfiguration cfg, Map params) {
        List<Object> code = new ArrayList<Object>();
        MainFrame mf = MainFrame.getInstance();
        EditorPnl ed = mf == null ? null : mf.getActiveEditor();
        TestScriptInterpret ti = ed == null ? null : ed.getTestScript();
        // Returns an empty list when there is no main frame or active editor, or when the script's
        // interpret is not editor friendly.
        if (!(ti instanceof EditorFriendlyInterpret)) {
            return code;
        }
        EditorFriendlyInterpret efi = (EditorFriendlyInterpret) ti;
        // Covers a call made without loadPreferences() having run first.
        if (main == null) {
            main = createMainAction(cfg);
        }
        ParamMap p = new ParamMap();
        // Keys become strings through String.valueOf, so a null key is stored as "null".
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            p.put(String.valueOf(e.getKey()), e.getValue());
        }
        List<String> images = cfg.getListOfStrings("images");
        // The template is set only if the action needs one and images exist. For example,
        // ["a.png", "b.png"] becomes "a.png;b.png".
        if (main.isTemplateRequired() && images != null && !images.isEmpty()) {
            p.setListOfObjects("template", images);
        }
        p.put("varNames", main.getVariableNames(ti.getType()));
        // Order matters. Each later section copies p, including the blocks already put into it:
        // fail, then multi, then move, then click. An empty block is left out instead of being
        // stored as an empty list.
        List<Object> l = fail.generate(p, efi);
        if (!l.isEmpty()) {
            p.put("onfail", l);
        }
        if (multi.isShown()) {
            // "multicnt" is set only while the multiple match row is shown.
            p.put("multicnt", spnMatches.getValue());
            l = multi.generate(p, efi);
            if (!l.isEmpty()) {
                p.put("onmulti", l);
            }
            // Saving the chosen name lets the next loadPreferences() preselect it.
            cfg.setString("componentMultiMatchActionCode", multi.getAction().getName());
        }
        if (move.isShown()) {
            l = move.generate(p, efi);
            if (!l.isEmpty()) {
                p.put("onmove", l);
            }
        }
        if (click.isShown()) {
            l = click.generate(p, efi);
            if (!l.isEmpty()) {
                p.put("componentAction", l);
            }
            cfg.setString("componentActionCode", click.getAction().getName());
        }
        // The wait map goes into the code first, ahead of the main command. A LinkedHashMap keeps
        // "wait" before "argument".
        String wait = cfg.getString("precedingWait");
        if (wait != null && !wait.isEmpty()) {
            LinkedHashMap m = new LinkedHashMap();
            m.put("wait", null);
            m.put("argument", wait);
            code.add(m);
        }
        main.generateCode(p, code, efi);
        return code;
    }
}
