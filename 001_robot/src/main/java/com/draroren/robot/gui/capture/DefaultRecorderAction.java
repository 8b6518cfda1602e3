package com.draroren.robot.gui.capture;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Client-side and script-language independent recorder.
 * 
 */
public class DefaultRecorderAction extends AbstractAction {
 
    
    private File[] templates;
    /**
     * Null means the generated code contains no mouse action.
     */
    private String mouseEvent;
    
    /**
     * Sets how the mouse event will be executed after the target is found. You can
     * prevent the action from performance specifying insertMouse parameter to 
     * {@code false}.
     * 
     * @param templates the template image files to compare
     * @param insertMouse {@code true} if the generated code should include the mouse action,
     *        {@code false } means no action. 
     * @param mouseEvent mouse event identifier - only
     *        {@link java.awt.event.MouseEvent#MOUSE_CLICKED} is supported
     * @param button mouse button to use. Any button constant defined in {@code MouseEvent} 
     *        class is acceptable here; buttons other than
     *        {@link java.awt.event.MouseEvent#BUTTON1} will be specified
     *        in the code.
     * @param clickCount the number of times to click if {@code mouseEvent} is 
     *        {@link java.awt.event.MouseEvent#MOUSE_CLICKED}
     * 
     * @throws IllegalArgumentException if {@code mouseEvent} is unsupported.
     */
    public void set(File[] templates, boolean insertMouse, int mouseEvent, int button, int clickCount) {
        // Reset first, so a call with insertMouse false clears a previous mouse action.
        this.mouseEvent = null;
        
        if (insertMouse) {
            switch (mouseEvent) {
                case MouseEvent.MOUSE_CLICKED :
                    this.mouseEvent = "click";
                    // BUTTON1 is the default and is left out. For example, button 3 with
                    // clickCount 2 gives "click btn=<button name> count=2", while button 1 with
                    // clickCount 1 gives just "click".
                    switch (button) {
                        case MouseEvent.BUTTON1 : break; // default                                
                        default: this.mouseEvent += " btn=" + TokenParserImpl.getParser().buttonToString(button);
                    }
                    if (clickCount > 1) {
                        this.mouseEvent += " count=" + Integer.toString(clickCount);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported mouse event number: " + mouseEvent);
            }
        }
        this.templates = templates;
    }
    
    /**
     * The handler just determines parameters and then triggers code generation.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        EditorPnl ed = MainFrame.getInstance().getActiveEditor();
        TestScriptInterpret in = ed == null ? null : ed.getTestScript();
        if (in instanceof EditorFriendlyInterpret) {
            EditorFriendlyInterpret efi = (EditorFriendlyInterpret)in;
            
            ParamMap params = new ParamMap();
            
            List<String> l = new ArrayList<String>(templates.length);
            for (File template : templates) {
                l.add(template.getAbsolutePath());
            }
            // Absolute template paths are converted relative to the current template path before
            // they are put into the command.
            CaptureWizard.convertImagesToRelative(l, ProjectBean.getCurrentTemplatePath());
            params.setListOfObjects("template", l);
            
            params.put("timeout", "10s");
            
            // Prepare the 'fail' code
            CaptureAction failAction = new ExitAction();
            ParamMap failParams = new ParamMap();
            failParams.put("exitcode", 1);
            List onFailMap = new ArrayList();
            failAction.generateCode(failParams, onFailMap, efi);
            // Empty generated code is not attached, so the command gets no onfail part.
            if (!onFailMap.isEmpty()) {
                params.put("onfail", onFailMap);
            }
            
            if (mouseEvent != null) {
                CaptureAction passAction = new MouseAction(mouseEvent, "", "");
                ParamMap actionParams = new ParamMap();
                // Clicks at the coordinates that the comparison stores in these variables once a
                // match is found.
                actionParams.put ("to", "x:{_COMPARETO_CLICK_X}," + "y:{_COMPARETO_CLICK_Y}");
                actionParams.put("varNames", GenericAction.getVariableNames(in.getType(), "search2"));
                List actionMap = new ArrayList();
                passAction.generateCode(actionParams, actionMap, efi);
                if (!actionMap.isEmpty()){
                    params.put("componentAction", actionMap);
                }
            }
            // The waitfor command wraps the templates, timeout, failure code and optional mouse
            // action into the final code inserted into the editor.
            CaptureAction masterAction = new WaitforAction("", "", "search2", "match", true);
            List finalCode = new ArrayList();
            masterAction.generateCode(params, finalCode, efi);
            CaptureWizard.insert(finalCode, efi, ed.getEditor(), false);
        }

    }
    
}
