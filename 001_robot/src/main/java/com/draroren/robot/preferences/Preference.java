package com.draroren.robot.preferences;

import com.draroren.robot.ApplicationSupport;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Description of one user preference (option): its configuration key, type, label and
 * description, and the settings of the component that edits it in a preference panel. The value
 * itself is kept in a {@link UserConfiguration}.
 * <p>
 * The type is a numeric code of the value kind and its editor, e.g. 0 text, 1 integer,
 * 3 boolean, 8 file, 9 directory, 10 password, 12 multi-line text, 14 dynamic panels, 16 time,
 * 99 message.
 */
public class Preference {

    /**
     * The key, type and label are fixed at construction, and each constructor assigns all three.
     */
    private final String configurationKey;
    private final int type;
    private final String label;
    /**
     * Not final, unlike the other basic fields, because setDescription can replace it later.
     */
    private String description;
    private final Component component;

    /**
     * All settings below are optional. Until a setter is called they keep the Java defaults, so
     * their getters return null, false or 0 for a setting that was never made.
     */
    private String preferredContainerName;
    private Object defaultValue;
    /**
     * Written only by the two-argument setDefaultValue. The one-argument form leaves it as it was.
     */
    private boolean defaultValueFlag;
    private boolean acceptEmptyValue;
    /**
     * Replaced together with acceptedFileDescription by one setter, so the two always change as a
     * pair.
     */
    private String[] acceptedFileExtensions;
    private String acceptedFileDescription;
    private String buttonGroup;
    private PreferenceComponentManager componentManager;
    private Object fileChooserManager;
    private boolean customInputEnabled;
    private Integer customInputScriptType;
    private String dependentOption;
    /**
     * Matched to values by position, so both lists need the same order and length.
     */
    private List<?> displayValues;
    private Map<String, ? extends Number> displayValuesTable;
    /**
     * Set together with dynamicPanelsKey. The map keys are values of the controlling preference
     * named by that key.
     */
    private Map<?, ? extends Configurable> dynamicPanels;
    private String dynamicPanelsKey;
    private boolean hideBorder;
    private String hintTitle;
    private String hint;
    /**
     * Held weakly so the preference doesn't keep the provider alive. Once the provider is
     * collected, get() returns null, so every reader has to check for that.
     */
    private WeakReference<ColorChooserImageProvider> imageProvider;
    private String joinWith;
    private String labelAfter;
    private String[] labels;
    private boolean mandatory;
    private Number minValue;
    private Number maxValue;
    private boolean opaque;
    private boolean removeProtocol;
    private boolean screenSelectionEnabled;
    private boolean selectOnly;
    /**
     * 0 means the default number of rows.
     */
    private int textRowsToDisplay;
    private List<?> values;

    /**
     * Creates a preference.
     * @param configurationKey the key of the value in the configuration.
     * @param type the type code.
     * @param label the label.
     * @param description the description (HTML allowed), or null.
     */
    public Preference(String configurationKey, int type, String label, String description) {
        // Texts are used as given; only the other constructor looks them up in the resource
        // bundle. The two constructors differ only in the order of the key and the type, so
        // swapping those two arguments decides whether the label gets translated.
        this.configurationKey = configurationKey;
        this.type = type;
        this.label = label;
        this.description = description;
        this.component = null;
    }

    /**
     * Creates a preference whose label and description are keys of the application resource
     * bundle. A text that is not a bundle key is used as it is.
     * @param type the type code.
     * @param configurationKey the key of the value in the configuration.
     * @param labelKey the bundle key of the label, or the label.
     * @param descriptionKey the bundle key of the description, or the description, or null.
     */
    public Preference(int type, String configurationKey, String labelKey, String descriptionKey) {
        this.configurationKey = configurationKey;
        this.type = type;
        // Falls back to labelKey itself when the bundle has no such key.
        this.label = getText(labelKey);
        // A null description stays null.
        this.description = getText(descriptionKey);
        this.component = null;
    }

    /**
     * Creates a preference shown as a custom component. The component edits and stores its
     * values itself.
     * @param component the component.
     */
    public Preference(Component component) {
        // There is no configuration key or label, because the component stores its own values.
        // Type 0 is the same code as a text preference, so a non-null getComponent() is what tells
        // the two apart. The description is not assigned and stays null.
        this.configurationKey = null;
        this.type = 0;
        this.label = null;
        this.component = component;
    }

    /**
     * Resolves a bundle key: null gives null, and a text that is not a key comes back unchanged.
     * Only MissingResourceException triggers the fallback. Any other exception from the lookup
     * reaches the caller of the constructor.
     */
    private static String getText(String key) {
        if (key == null) {
            return null;
        }
        try {
            return ApplicationSupport.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    /**
     * Returns the key of the value in the configuration.
     * @return the configuration key.
     */
    public String getConfigurationKey() {
        return configurationKey;
    }

    /**
     * Returns the type code.
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the label.
     * @return the label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the description.
     * @return the description, or null.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     * @param description the description (HTML allowed).
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the values to choose from.
     * @return the values, or null when the value is not chosen from a list.
     */
    public List<?> getValues() {
        return values;
    }

    /**
     * Sets the values to choose from.
     * @param values the values.
     */
    public void setValues(List<?> values) {
        // The list itself is kept, not a copy, so later changes to it show through getValues().
        this.values = values;
    }

    /**
     * Sets the texts displayed for the values to choose from, in the order of the values.
     * @param displayValues the display texts.
     */
    public void setDisplayValues(List<?> displayValues) {
        // Kept as given. Item i is the text shown for item i of values.
        this.displayValues = displayValues;
    }

    /**
     * Sets a table of display texts and the numeric values they stand for.
     * @param displayValuesTable the table of display texts and values.
     */
    public void setDisplayValuesTable(Map<String, ? extends Number> displayValuesTable) {
        this.displayValuesTable = displayValuesTable;
    }

    /**
     * Sets whether the value can only be selected from the values (no free input).
     * @param selectOnly true for selection only.
     */
    public void setSelectOnly(boolean selectOnly) {
        this.selectOnly = selectOnly;
    }

    /**
     * Sets the name of the container (panel or section) the preference is shown in.
     * @param preferredContainerName the container name.
     */
    public void setPreferredContainerName(String preferredContainerName) {
        this.preferredContainerName = preferredContainerName;
    }

    /**
     * Sets the default value.
     * @param defaultValue the default value.
     */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Sets the default value together with a flag for the preference panel.
     * @param defaultValue the default value.
     * @param flag the flag kept with the default value.
     */
    public void setDefaultValue(Object defaultValue, boolean flag) {
        // Sets both at once. Use the one-argument form to change only the value and keep the flag.
        this.defaultValue = defaultValue;
        this.defaultValueFlag = flag;
    }

    /**
     * Sets whether an empty value is accepted.
     * @param acceptEmptyValue true to accept an empty value.
     */
    public void setAcceptEmptyValue(boolean acceptEmptyValue) {
        this.acceptEmptyValue = acceptEmptyValue;
    }

    /**
     * Sets whether a value is required.
     * @param mandatory true if a value is required.
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Sets the minimum of a numeric value.
     * @param minValue the minimum.
     */
    public void setMinValue(Number minValue) {
        this.minValue = minValue;
    }

    /**
     * Sets the maximum of a numeric value.
     * @param maxValue the maximum.
     */
    public void setMaxValue(Number maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Sets the key of the (boolean) preference that enables this one.
     * @param dependentOption the configuration key of the controlling preference.
     */
    public void setDependentOption(String dependentOption) {
        this.dependentOption = dependentOption;
    }

    /**
     * Sets the key of the preference whose component this one is shown with on one line.
     * @param joinWith the configuration key of the other preference.
     */
    public void setJoinWith(String joinWith) {
        this.joinWith = joinWith;
    }

    /**
     * Sets the name of the button group of a boolean preference (radio buttons).
     * @param buttonGroup the group name.
     */
    public void setButtonGroup(String buttonGroup) {
        this.buttonGroup = buttonGroup;
    }

    /**
     * Sets the hint (help bubble) of the preference.
     * @param title the hint title, or null.
     * @param hint the hint text (HTML allowed).
     */
    public void setHint(String title, String hint) {
        // The title may be null. The title and the text are always replaced together.
        this.hintTitle = title;
        this.hint = hint;
    }

    /**
     * Sets the text shown after the component.
     * @param labelAfter the text.
     */
    public void setLabelAfter(String labelAfter) {
        this.labelAfter = labelAfter;
    }

    /**
     * Sets the labels of the parts of a compound value (e.g. the four sides of a rectangle).
     * @param labels the labels.
     */
    public void setLabels(String[] labels) {
        // The array itself is kept, not a copy.
        this.labels = labels;
    }

    /**
     * Sets the number of text rows of a multi-line text component.
     * @param textRowsToDisplay the number of rows.
     */
    public void setTextRowsToDisplay(int textRowsToDisplay) {
        this.textRowsToDisplay = textRowsToDisplay;
    }

    /**
     * Sets the file extensions accepted by a file component.
     * @param extensions the extensions.
     * @param description the description of the files.
     */
    public void setAcceptedFileExtensions(String[] extensions, String description) {
        // The array is kept, not copied. Passing null for the extensions clears them along with
        // the description.
        this.acceptedFileExtensions = extensions;
        this.acceptedFileDescription = description;
    }

    /**
     * Sets the manager of the file chooser of a file component.
     * @param fileChooserManager the manager (a <code>gui.components.FileChooserManager</code>).
     */
    public void setFileChooserManager(Object fileChooserManager) {
        // Typed as Object, so no type is checked here and any object is accepted.
        this.fileChooserManager = fileChooserManager;
    }

    /**
     * Sets the manager notified about the component of the preference.
     * @param componentManager the manager.
     */
    public void setComponentManager(PreferenceComponentManager componentManager) {
        this.componentManager = componentManager;
    }

    /**
     * Sets whether the user may type a custom value (e.g. a variable call) instead of a typed
     * value.
     * @param enabled true to allow custom input.
     * @param scriptType the script type it applies to, or null.
     */
    public void setCustomInputEnabled(boolean enabled, Integer scriptType) {
        this.customInputEnabled = enabled;
        this.customInputScriptType = scriptType;
    }

    /**
     * Sets the panels shown by a dynamic-panels preference, one for each value of the controlling
     * preference.
     * @param dynamicPanels the table of values and the configurables whose preferences are shown.
     * @param controllingKey the configuration key of the controlling preference.
     */
    public void setDynamicPanels(Map<?, ? extends Configurable> dynamicPanels, String controllingKey) {
        // Replaces the table and the controlling key at once. The map itself is kept, not copied.
        this.dynamicPanels = dynamicPanels;
        this.dynamicPanelsKey = controllingKey;
    }

    /**
     * Sets whether the component is opaque.
     * @param opaque true for opaque.
     */
    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    /**
     * Sets whether the border of the component is hidden.
     * @param hideBorder true to hide the border.
     */
    public void setHideBorder(boolean hideBorder) {
        this.hideBorder = hideBorder;
    }

    /**
     * Sets whether the protocol part of a URI value is removed.
     * @param removeProtocol true to remove the protocol.
     */
    public void setRemoveProtocol(boolean removeProtocol) {
        this.removeProtocol = removeProtocol;
    }

    /**
     * Sets whether a rectangle value can be selected on the screen.
     * @param screenSelectionEnabled true to enable screen selection.
     */
    public void setScreenSelectionEnabled(boolean screenSelectionEnabled) {
        this.screenSelectionEnabled = screenSelectionEnabled;
    }

    /**
     * Sets the provider of images to pick a color from.
     * @param imageProvider the provider, held weakly.
     */
    public void setImageProvider(WeakReference<ColorChooserImageProvider> imageProvider) {
        // The reference is taken as given, and null clears the provider. A provider that nothing
        // else holds strongly can disappear at any time.
        this.imageProvider = imageProvider;
    }

    // ------------------------------------------------------------------------------------------
    // Getters read by the preference panel (gui.preferences.DefaultPreferencePanel)
    // ------------------------------------------------------------------------------------------

    /** Returns the custom component of a preference created with one, or null. */
    public Component getComponent() {
        // Non-null only for a preference made with the component constructor.
        return component;
    }

    /** Returns the texts displayed for the values, or null. */
    public List<?> getDisplayValues() {
        return displayValues;
    }

    /** Returns the table of display texts and numeric values, or null. */
    public Map<String, ? extends Number> getDisplayValuesTable() {
        return displayValuesTable;
    }

    /** Returns whether the value can only be selected from the values. */
    public boolean isSelectOnly() {
        return selectOnly;
    }

    /** Returns the name of the container the preference is shown in, or null. */
    public String getPreferredContainerName() {
        return preferredContainerName;
    }

    /** Returns the default value, or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Returns whether an empty value is accepted. */
    public boolean isAcceptEmptyValue() {
        return acceptEmptyValue;
    }

    /** Returns whether a value is required. */
    public boolean isMandatory() {
        return mandatory;
    }

    /** Returns the minimum of a numeric value, or null. */
    public Number getMinValue() {
        return minValue;
    }

    /** Returns the maximum of a numeric value, or null. */
    public Number getMaxValue() {
        return maxValue;
    }

    /** Returns the key of the (boolean) preference that enables this one, or null. */
    public String getDependentOption() {
        return dependentOption;
    }

    /** Returns the key of the preference shown on the same line, or null. */
    public String getJoinWith() {
        return joinWith;
    }

    /** Returns the hint text, or null. */
    public String getHint() {
        return hint;
    }

    /** Returns the number of rows of a multi-line text, 0 for the default. */
    public int getTextRowsToDisplay() {
        return textRowsToDisplay;
    }

    /** Returns the file extensions accepted by a file component, or null. */
    public String[] getAcceptedFileExtensions() {
        return acceptedFileExtensions;
    }

    /** Returns the description of the accepted files, or null. */
    public String getAcceptedFileDescription() {
        return acceptedFileDescription;
    }

    /** Returns the manager of the file chooser of a file component, or null. */
    public Object getFileChooserManager() {
        return fileChooserManager;
    }

    /** Returns the manager notified about the component of the preference, or null. */
    public PreferenceComponentManager getComponentManager() {
        return componentManager;
    }
}
