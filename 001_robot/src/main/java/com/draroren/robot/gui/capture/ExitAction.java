/*
 * Produces the code entry for an exit command with a chosen exit code and describes that single
 * integer parameter for the capture dialog. DefaultRecorderAction uses it to build the "onfail"
 * code for a failed search.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.gui.components.HintMap;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stops test execution with a custom exit code.
 * 
 */
class ExitAction extends AbstractParamAction {

    /**
     * Holds the same key as the "exitcode" literal used in getVisualParameters.
     */
    final String PARAM_EXIT_CODE = "exitcode";

    @Override
    public String getName() {
        return "exit";
    }

    @Override
    public String getDescription() {
        return "Terminate the script with a custom exit code";
    }

    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        // 1 is the integer preference type
        Preference p = new Preference("exitcode", 1, "Exit code", null);
        // Default 1 with a minimum of 0.
        p.setDefaultValue(Integer.valueOf(1));
        p.setMinValue(0);
        p.setPreferredContainerName("Action Parameters");
        p.setHint("", HintMap.getInstance().getHelp("exit.argument"));
        l.add(p);
        return l;
    }
    
    @Override
    public void generateCode(ParamMap paramsAndValues, List<Object> target, EditorFriendlyInterpret efi) {
        // A missing exit code falls back to "1", the same as the dialog default.
        String code = paramsAndValues.getString(PARAM_EXIT_CODE);
        if (code == null) {
            code = "1";
        }
        // LinkedHashMap keeps the order: the command key "exit" with a null value first, then its
        // argument. An exit code of 3 gives {exit=null, argument=3}.
        LinkedHashMap m = new LinkedHashMap();
        m.put("exit", null);
        m.put("argument", code);
        target.add(m);
    }

    @Override
    public String[] getCommandNames() {
        // The command name matches what getName returns.
        return new String[] {"exit"};
    }

    
}
