/*
 * Supplies the parameter action named "private", which ignores its parameters and emits a single
 * comment line where the user adds their own failure code. Its description is a fixed sentence
 * unless one is passed to the constructor.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.util.List;

/** Generates a placeholder comment where the user inserts own failure handling code.
 */
class PrivateAction extends AbstractParamAction {

    String desc = "Just make the script ready for my own failure code";

    @Override
    public String getName() {
        return "private";
    }

    PrivateAction() {
    }

    PrivateAction(String desc) {
        this.desc = desc;
    }
    
    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public void generateCode(ParamMap paramsAndValues, List<Object> target, EditorFriendlyInterpret efi) {
        target.add("// Insert the failure handling code here");
    }
}
