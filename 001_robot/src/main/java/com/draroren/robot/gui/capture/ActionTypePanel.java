package com.draroren.robot.gui.capture;

import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

/**
 * The first page of the capture wizard: what the script should do (find the component, wait for
 * it, recognize text, find an object by its colour...) and with which comparison method. It fires
 * "actionChanged" (new value the {@link Option}) and "updateButtons" when the choice changes.
 */
class ActionTypePanel extends JPanel implements PreferencePanel, ActionListener {

    /**
     * Pairs of method code and display label. Codes sit at even indexes and their labels at the
     * next odd index.
     */
    private static final String[] METHOD_NAMES = {"search2", "Image Search v2", "search", "Image Search",
        "tocr", "Tesseract OCR", "object", "Object Search"};

    /**
     * The index in options is also the index in buttons and methods, so all three lists must keep
     * the same order.
     */
    private final List<Option> options = new ArrayList<Option>();
    private final List<JRadioButton> buttons = new ArrayList<JRadioButton>();
    private final List<JComboBox<String>> methods = new ArrayList<JComboBox<String>>();
    private boolean imageKnownMode;

    ActionTypePanel() {
        setOpaque(false);
        // The order of these calls sets the order of the buttons. Option 0 is the fallback in
        // getSelectedOption and loadPreferences, and it needs an image, so it stays visible in
        // image-known mode.
        add("Find the component", false, true, true, "compareto", "search2", "search");
        add("Wait until the component displays", true, true, true, "match", "search2", "search");
        add("Wait until the component disappears", true, false, true, "mismatch", "search2", "search");
        add("Recognize text", false, true, false, "ctocr", "tocr");
        add("Wait until the text displays", true, true, false, "wtocr", "tocr");
        add("Wait until the text disappears", true, false, false, "wmtocr", "tocr");
        add("Find an object by the color", false, true, false, "cobj", "object");
        add("Wait until the color displays", true, true, false, "wobj", "object");
        add("Wait until the color disappears", true, false, false, "wmobj", "object");
    }

    /**
     * Builds one action per method code, all sharing the option's name and description. A waitfor
     * option waits for the "match" or "mismatch" event.
     */
    private void add(String desc, boolean waitfor, boolean match, boolean needsImage, String name, String... codes) {
        List<GenericAction> l = new ArrayList<GenericAction>();
        for (String code : codes) {
            String event = match ? "match" : "mismatch";
            l.add(waitfor ? new WaitforAction(name, desc, code, event, needsImage)
                    : new GenericAction(name, desc, code, needsImage));
        }
        options.add(new Option(desc, waitfor, match, needsImage, l));
    }

    private static String methodName(String code) {
        int i = Arrays.asList(METHOD_NAMES).indexOf(code);
        // The even-index check keeps a label from being mapped to the next code. An unknown code
        // is shown as it is, e.g. "tocr" gives "Tesseract OCR" and "xyz" gives "xyz".
        return i >= 0 && i % 2 == 0 ? METHOD_NAMES[i + 1] : code;
    }

    /** Builds the page: only the options needing an image if the images are already known. */
    private void build() {
        removeAll();
        buttons.clear();
        methods.clear();
        setLayout(new GridBagLayout());
        add(Utils.createHTMLMessagePane("<html><body>Select what the script should do:</body></html>"),
                new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 2, 6, 2), 0, 0));
        ButtonGroup bg = new ButtonGroup();
        int y = 1;
        for (Option o : options) {
            JRadioButton rb = new JRadioButton(o.description);
            rb.setOpaque(false);
            rb.addActionListener(this);
            bg.add(rb);
            buttons.add(rb);
            JComboBox<String> cb = new JComboBox<String>();
            for (GenericAction a : o.actions) {
                cb.addItem(methodName(a.method));
            }
            // A single-method option shows its method but the user cannot change it.
            cb.setEnabled(o.actions.size() > 1);
            cb.addActionListener(this);
            methods.add(cb);
            // Hidden rows are still created, so the list indexes stay aligned with options.
            boolean show = !imageKnownMode || o.needsImage;
            rb.setVisible(show);
            cb.setVisible(show);
            add(rb, new GridBagConstraints(0, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(1, 10, 1, 2), 0, 0));
            add(cb, new GridBagConstraints(1, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(1, 2, 1, 2), 0, 0));
        }
        add(new JLabel(), new GridBagConstraints(0, y, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /** @return the chosen option. */
    Option getSelectedOption() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isSelected()) {
                Option o = options.get(i);
                // An empty combo returns -1, so the index is clamped to 0. This also stores the
                // method choice on the shared Option.
                o.selected = Math.max(0, methods.get(i).getSelectedIndex());
                return o;
            }
        }
        // With no button selected the first option is returned and its selected index is left
        // unchanged.
        return options.get(0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The old value is null, so the event is always fired.
        firePropertyChange("actionChanged", null, getSelectedOption());
        firePropertyChange(CaptureWizard.PROPERTY_CHANGE_BUTTON_STATE, false, true);
    }

    /** Selects the option of the configuration keys "waitfor", "match" and "actionCode". */
    @Override
    public void loadPreferences(Object configuration) {
        if (!(configuration instanceof UserConfiguration)) {
            return;
        }
        UserConfiguration cfg = (UserConfiguration) configuration;
        Boolean b = cfg.getBoolean("imageKnownMode");
        // A missing key counts as false.
        imageKnownMode = b != null && b;
        build();
        // A missing "waitfor" means false, and a missing "match" means true.
        boolean waitfor = Boolean.TRUE.equals(cfg.getBoolean("waitfor"));
        boolean match = !Boolean.FALSE.equals(cfg.getBoolean("match"));
        String code = cfg.getString("actionCode");
        int sel = -1;
        // The first matching option wins. Outside waitfor mode "match" is ignored, and a missing
        // "actionCode" looks for "search2".
        for (int i = 0; i < options.size() && sel < 0; i++) {
            Option o = options.get(i);
            // isVisible reads the visible flag set in build, so this works before the panel is
            // shown. Options hidden in image-known mode are never selected.
            if (o.waitfor == waitfor && (!waitfor || o.match == match) && buttons.get(i).isVisible()) {
                for (int j = 0; j < o.actions.size(); j++) {
                    if (o.actions.get(j).method.equals(code == null ? "search2" : code)) {
                        sel = i;
                        methods.get(i).setSelectedIndex(j);
                    }
                }
            }
        }
        // With no match the first option is selected.
        buttons.get(Math.max(sel, 0)).setSelected(true);
        // Fired so listeners learn the loaded choice without a user click.
        firePropertyChange("actionChanged", null, getSelectedOption());
    }

    /** Stores the choice under "actionCode", "waitfor", "match" and "actionNeedsImage". */
    @Override
    public void savePreferences(Object configuration) {
        if (configuration instanceof UserConfiguration) {
            UserConfiguration cfg = (UserConfiguration) configuration;
            Option o = getSelectedOption();
            cfg.setString("actionCode", o.getMethod());
            cfg.setBoolean("waitfor", o.waitfor);
            cfg.setBoolean("match", o.match);
            cfg.setBoolean("actionNeedsImage", o.needsImage);
        }
    }

    @Override
    public boolean isContentValid() {
        return true;
    }

    @Override
    public boolean isChanged() {
        return true;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void resetToDefaults(Object configuration) {
    }

    @Override
    public void destroy() {
    }
}
