package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * Base of the commands that search the desktop for template images (CompareTo, WaitFor and the
 * Click/Drag image forms of the mouse commands), whose parameters the editor's property dialog
 * edits. The comparison parameters come from the parameter list of the image comparison module.
 */
abstract class ImageCommandHandler extends AbstractCommandHandler implements EditorFriendlyCommandHandler {

    /** The image comparison methods offered by the property dialog. */
    private static final List<String> METHODS = Arrays.asList("search2", "search", "object", "tocr", "text");

    @Override
    public boolean hasFixedArgument(List<String> arguments) {
        return false;
    }

    @Override
    public int getCategory(StringBuilder description) {
        return 2;
    }

    @Override
    public void checkVisualParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) throws IllegalArgumentException {
        // The dummies only switch the optional parameters on and off, validate() does not know them
        PreferenceHelper.removeDummies(parameters);
        compileParameters(parameters, interpret);
    }

    @Override
    public boolean hasCustomParameterComponent(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, PreferencePanel[] panel) {
        return false;
    }

    @Override
    public boolean hasCustomPropertyDialog(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, int offset, Action[] action) {
        return false;
    }

    /**
     * Adds a text preference that the command line gets unless it is empty.
     * @param l the list of preferences.
     * @param container the container name.
     * @param key the parameter name, "argument" for the positional one.
     * @param label the label.
     * @param header true for the first preference of the dialog, which describes the command.
     * @return the preference.
     */
    Preference add(List<Preference> l, String container, String key, String label, boolean header) {
        // Only the header preference carries the HTML description of the command. The description
        // is built from the short description plus a full stop.
        Preference p = new Preference(key, 0, label,
                header ? PreferenceHelper.createHTMLHeader(this, false, getShortDescription(null, null) + ".") : null);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        l.add(p);
        return p;
    }

    /**
     * Adds a preference that the command line gets only while the check box joined with it (a
     * "dummy" one) is selected.
     * @param l the list of preferences.
     * @param container the container name.
     * @param p the preference.
     * @return the preference.
     */
    static Preference addOptional(List<Preference> l, String container, Preference p) {
        // The "dummy." prefix is what removeDummies strips from the dialog values, so the check
        // box never reaches the command line. It is joined with p so they show as one row.
        Preference d = new Preference("dummy." + p.getConfigurationKey(), 3, null, null);
        d.setPreferredContainerName(container);
        d.setJoinWith(p.getConfigurationKey());
        l.add(d);
        p.setPreferredContainerName(container);
        // p is enabled only while its check box is selected. Otherwise it is left off the command
        // line.
        p.setDependentOption(d.getConfigurationKey());
        l.add(p);
        return p;
    }

    /**
     * Adds the comparison parameters: the pass rate when the method uses one and, unless only the
     * pass rate is asked for, the method, the comparison area and the parameters of the method's
     * module.
     * @param l the list of preferences.
     * @param method the method of the command line, null for the default "search2".
     * @param passRateOnly true for a command that takes no other comparison parameter.
     */
    static void addComparisonParameters(List<Preference> l, Object method, boolean passRateOnly) {
        String container = "Image Comparison";
        // Without a method the dialog shows the parameters of the default "search2" module.
        ImageComparisonModule m = ImageComparisonModuleFactory.getInstance().getModule(method == null ? "search2" : method.toString());
        Preference p;
        if (!passRateOnly) {
            // The method is offered only to commands that take the full set of comparison
            // parameters.
            p = addOptional(l, container, new Preference("method", 0, "Comparison method", null));
            p.setValues(METHODS);
            p.setDefaultValue("search2");
        }
        // A module that is not advanced always gets a pass rate. An advanced one gets it only when
        // it says it uses one.
        if (!(m instanceof AdvancedImageComparisonModule) || ((AdvancedImageComparisonModule) m).usesPassRate()) {
            p = addOptional(l, container, new Preference("passrate", 2, "Pass rate (%)", null));
            p.setMinValue(0);
            p.setMaxValue(100);
            if (m instanceof AdvancedImageComparisonModule) {
                // The module's default is a fraction and the dialog shows percent, e.g. 0.95
                // becomes 95.0. This matches the 0..100 range set above.
                p.setDefaultValue(Float.valueOf(100f * ((AdvancedImageComparisonModule) m).getDefaultPassRate()));
            }
        }
        if (!passRateOnly) {
            addOptional(l, container, new Preference("cmparea", 0, "Comparison area (x:<n>,y:<n>,w:<n>,h:<n>)", null));
            if (m instanceof ExtendedParamsObject) {
                // Module parameters keep their own container names, so they may show under a
                // heading other than "Image Comparison".
                for (Preference mp : ((ExtendedParamsObject) m).getVisualParameters()) {
                    if (mp.getType() != 99) {
                        addOptional(l, mp.getPreferredContainerName(), mp);
                    }
                }
            }
        }
    }
}
