package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.UserConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.Icon;

/**
 * A DefaultPathOption represent the default location based on the current value
 * of the corresponding {@link com.draroren.robot.preferences.UserConfiguration user preference}.
 * <br><br>
 * For example if applied to the output path, the assigned user preference could be
 * the existing location for output artefacts configured in the options dialog.
 * This preference will be checked each time the {@link #getCode(int) }
 * method is executed. If the preference is not set, the value is <code>System.getProperty("user.home")</code>.
 */
class DefaultPathOption implements PathOption, ActionListener {
    
    /** The icon to be displayed by the edit button. */
    private final static Icon icon = ApplicationSupport.getImageIcon("preferences14.gif");
    
    /** The name of the backing up preference. */
    String preference;
    
    /** The tooltip text shown when this option is active and the value is fetched from some default location. */
    String toolTipOnDefault;
    
    /** The tooltip text shown when this option is active and the value is fetched from the assigned preference. */
    String toolTipOnPreference;
    
    /** The hint text to be displayed next to this option when shown in the popup. */
    String hint;
    
    /** The reference to the parent {@link PathComponent}. */
    private PathComponent component;

    /**
     * Creates a new instance of this option.
     * @param preference the name of the preference that the default path of this option corresponds with.
     * @param toolTipOnDefault the tooltip text shown when this option is active and the
     *   value is fetched from some default location.
     * @param toolTipOnPreference the tooltip text shown when this option is active and
     *   the value is fetched from the assigned preference.
     * @param hint the hint text to be displayed next to this option when shown in the popup.
     */
    DefaultPathOption(String preference, String toolTipOnDefault, String toolTipOnPreference, String hint) {
        // A null preference leaves the edit button hidden and makes the option always resolve to
        // the user home directory.
        this.preference = preference;
        this.toolTipOnDefault = toolTipOnDefault;
        this.toolTipOnPreference = toolTipOnPreference;
        this.hint = hint;
    }
    
    /**
     * Returns true if the specified preference exists and it is not empty.
     * @param preference the preference name.
     * @return true if the preference holds a non-blank value.
     */
    static boolean isCustomized(String preference) {
        // Blank means whitespace only counts as not customized, unlike the other checks in this
        // class that test only for an empty string.
        Object o = UserConfiguration.getInstance().getString(preference);
        return (o != null && !o.toString().trim().isEmpty());
    }
    
    /**
     * Returns the preference value of this component, or null if not set.
     * @return the preference value or null.
     */
    private String getPreference() {
        if (preference != null) {
            return UserConfiguration.getInstance().getString(preference);
        } else {
            return null;
        }
    }

    @Override
    public String getToolTipText() {
        String p = getPreference();
        // The preference value fills placeholder {0} of toolTipOnPreference; a value with
        // apostrophes or braces is subject to MessageFormat quoting rules.
        return p == null || p.isEmpty() ? toolTipOnDefault : MessageFormat.format(toolTipOnPreference, p);
    }

    @Override
    public String getCode(int scriptType) {
        String p = getPreference();
        // An empty preference falls back to the user home, matching the "Default (user home)"
        // label from toString.
        return p == null || p.isEmpty() ? System.getProperty("user.home") : p;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public String toString() {
        String p = getPreference();
        // The label says only which source applies, not the path itself; the path is in the
        // tooltip.
        return p == null || p.isEmpty() ? "Default (user home)" : "Default (configured)";
    }

    @Override
    public void optionSelected(PathComponent component) {
        // Without a preference the button is neither changed nor wired, so component stays null
        // and actionPerformed is never reached through this option.
        if (preference != null) {
            this.component = component;
            PathEditor ed = (PathEditor)component.getCombo().getEditor();
            ed.getButton().setIcon(icon);
            ed.getButton().setVisible(true);
            ed.getButton().removeActionListener(this);
            ed.getButton().addActionListener(this);
        }
    }

    @Override
    public void optionDeselected(PathComponent component) {
        PathEditor ed = (PathEditor)component.getCombo().getEditor();
        ed.getButton().removeActionListener(this);
    }

    @Override
    public String getCustomPath() {
        // This option has no path of its own; callers must check isCustom before using the custom
        // path methods.
        throw new UnsupportedOperationException("Not supported by this component.");
    }

    @Override
    public void setCustomPath(CharSequence path) {
        throw new UnsupportedOperationException("Not supported by this component.");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // After the options dialog returns the item is set again, so the editor shows this option
        // with the possibly changed preference.
        MainFrame.getInstance().showOptionsDialog("Language", "Scripting");
        component.getCombo().getEditor().setItem(this);
    }

    @Override
    public String getHintText() {
        return hint;
    }
}
