/*
 * Offers a multi-line code field whose text is copied into the generated script one line per
 * entry. The text is also saved in the user configuration under preferenceKey, so the field shows
 * it again as the default next time. The two-argument constructor lets the same class serve other
 * parameter names and preference keys.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows to specify code to be executed.
 * 
 */
class CustomCommandAction extends AbstractParamAction {
    /**
     * Defaults used by the no-argument constructor.
     */
    String customCommandParam = "customcmd";
    String preferenceKey = "capture.customCommand";
    
    CustomCommandAction() {};
    CustomCommandAction(String preferenceKey, String customCommandParamName) {
        this.preferenceKey = preferenceKey;
        this.customCommandParam = customCommandParamName;
    }

    @Override
    public String getName() {
        return "customcmd";
    }

    @Override
    public String getDescription() {
        return "Call custom command(s)";
    }

    @Override
    public List<Preference> getVisualParameters() {
        
        List<Preference> l = new ArrayList<Preference>();
        // 12 is the multi-line text preference type
        Preference p = new Preference(customCommandParam, 12, null, null);
        p.setPreferredContainerName("Code To Call");
        // The stored text goes through convertStringToMultiline before it becomes the default, the
        // same conversion generateCode applies.
        String defaultText = UserConfiguration.getInstance().getString(preferenceKey);
        if (defaultText != null && !defaultText.isEmpty()) {
            defaultText = Utils.convertStringToMultiline(defaultText);
            p.setDefaultValue(defaultText);
        }
        p.setTextRowsToDisplay(4);
        l.add(p);
        return l;
    }
    
    @Override
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        String code = paramsAndValues.getString(customCommandParam);
        // Null, empty or whitespace-only code emits nothing and leaves the stored preference
        // unchanged.
        if (code != null && !code.trim().isEmpty()) {
            // Store the code to be able to restore in next run.
            UserConfiguration.getInstance().setString(preferenceKey, code);
            
            String s = Utils.convertStringToMultiline(code);
            BufferedReader sr = new BufferedReader(new StringReader(s));
            try {
                String line;
                // Each non-blank line of the converted text becomes its own entry with its
                // indentation kept; for "a\n\n  b" the entries are "a" and "  b".
                while ((line = sr.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        linesOfCode.add(line);
                    }
                }
            } catch (IOException ex) {}
        }
    }


    @Override
    public void setParameters(ParamMap paramsAndValues) {
        // Unlike generateCode, this stores an empty or blank string too; only null is skipped.
        String code = paramsAndValues.getString(customCommandParam);
        if (code != null) UserConfiguration.getInstance().setString(preferenceKey, code);
    }
}
