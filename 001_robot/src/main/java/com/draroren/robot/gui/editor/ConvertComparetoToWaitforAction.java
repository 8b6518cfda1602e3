package com.draroren.robot.gui.editor;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.Element;

/**
 * An action to convert a CompareTo command to "WaitFor match" and vice versa.
 *
 */
class ConvertComparetoToWaitforAction extends AbstractAction {

    /**
     * Offset of the command to convert; the element start when an element is given, otherwise the
     * offset passed to the second constructor.
     */
    int offset;
    Element element;
    WeakReference<EditorFriendlyInterpret> efi;
    
    /**
     * Map keeping leftover parameters of WaitFor commands that have been
     * converted to CompareTo and which CompareTo does not support, so that
     * they can be restored when the command is converted back to WaitFor.
     */
    private static Map<Element,LinkedHashMap<String,Object>> cache;

    /**
     * Creates a new action to change command "CompareTo" to "WaitFor MATCH" and vice versa.
     * @param efi The editor friendly interpret managing the script file.
     * @param element The CompareTo or WaitFor command element to be replaced.
     * @param compareto True if a CompareTo command is to be replaced by a WaitFor command.
     */
    ConvertComparetoToWaitforAction(EditorFriendlyInterpret efi, Element element, boolean compareto) {
        this.element = element;
        // Without an element the offset is 0 here; the offset constructor overwrites it right
        // after.
        this.offset = element == null ? 0 : element.getStartOffset();
        this.efi = new WeakReference<>(efi);

        putValue(Action.NAME, "Convert to " + (compareto ? "\"WaitFor match\"" : "\"CompareTo\""));
    }
    
    /**
     * Creates a new action to change command "CompareTo" to "WaitFor MATCH" and vice versa.
     * @param efi The editor friendly interpret managing the script file.
     * @param offset The offset in the code where the command that is to be replaced is located.
     * @param compareto True if a CompareTo command is to be replaced by a WaitFor command.
     */
    ConvertComparetoToWaitforAction(EditorFriendlyInterpret efi, int offset, boolean compareto) {
        // No element is stored on this path, so leftover WaitFor parameters are never cached for
        // conversions created from an offset.
        this(efi, null, compareto);
        this.offset = offset;
    }

    public void actionPerformed(ActionEvent e) {
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        LinkedHashMap<String,Object> outMap = null;
        String targetCmd = null;
                
        // The map is filled with the parameters of the command at the offset; the positional value
        // is read under "argument".
        CommandHandler handler = efi.get().getCommandHandlerForElement(offset, map);
        if (handler != null) {
            String cmdName = handler.getCommandNames()[0];
            // The comparison module named by "method" may declare its own parameters, which pass
            // through in both directions even when the target command does not list them.
            ImageComparisonModule module = ImageComparisonModuleFactory.getInstance().getModule((String)map.get("method"));
            List<String> modParams = null;
            if (module instanceof ExtendedParamsObject) {
                modParams = ((ExtendedParamsObject)module).getParameters();
            }
            if ("compareto".equalsIgnoreCase(cmdName)) {
                targetCmd = "waitfor";
                CommandHandler targetHandler = (CommandHandler)MainFrame.getInstance().getScriptHandler().getCommandHandlers().get(targetCmd.toUpperCase());
                outMap = new LinkedHashMap<>();
                // CompareTo becomes "WaitFor match", and the CompareTo argument moves into the
                // "template" parameter.
                outMap.put("argument", "MATCH".toLowerCase());
                
                // Copy the template
                Object templates = map.remove("argument");
                // "argument" was removed from the map first, so the loop below does not copy it
                // again as an ordinary parameter.
                outMap.put("template", templates);
                
                // Copy the allowed parameters
                for (String p : map.keySet()) {
                    // Some or most of the CompareTo parameters are supported by WaitFor, too
                    p = p.toLowerCase();
                    // Keys are lowercased before they are checked against the WaitFor context
                    // attributes.
                    if (targetHandler.getContextAttributes().containsKey(p) || (modParams != null && modParams.contains(p))) {
                        outMap.put(p, map.get(p));
                    }
                }
                
                // Restore the parameters left over from a previous conversion, if any
                if (cache != null) {
                    // Parameters saved by an earlier WaitFor-to-CompareTo conversion of the same
                    // element are restored and override same-named values.
                    LinkedHashMap<String,Object> extras = cache.get(element);
                    if (extras != null) {
                        outMap.putAll(extras);
                    }
                }
                
                
            } else if ("waitfor".equalsIgnoreCase(cmdName)) {
                Object arg = map.remove("argument");
                // Only "WaitFor match" is converted; any other WaitFor argument leaves outMap null
                // and the script unchanged.
                if (arg != null && "MATCH".equalsIgnoreCase(arg.toString())) {
                    targetCmd = "compareto";
                    CommandHandler targetHandler = (CommandHandler)MainFrame.getInstance().getScriptHandler().getCommandHandlers().get(targetCmd.toUpperCase());
                    outMap = new LinkedHashMap<>();
                    
                    // Copy the templates
                    Object templates = map.remove("template");
                    // A WaitFor without a template yields a CompareTo without an argument.
                    if (templates != null) {
                        outMap.put("argument", templates);
                    }
                    
                    // Copy the allowed parameters
                    LinkedHashMap<String,Object> remainingParams = null;
                    for (String p : map.keySet()) {
                        if (targetHandler.getContextAttributes().containsKey(p.toLowerCase()) 
                                || (modParams != null && modParams.contains(p))) {
                                outMap.put(p, map.get(p));
                        } else if (element != null) {
                            if (remainingParams == null) {
                                remainingParams = new LinkedHashMap<>();
                            }
                            remainingParams.put(p, map.get(p));
                        }
                    }
                    
                    // Store the parameters not supported by CompareTo, if any
                    if (remainingParams != null) {
                        if (cache == null) {
                            // Weak keys let an entry disappear once its element is no longer
                            // referenced.
                            cache = new WeakHashMap<>();
                        }
                        // Replaces any earlier leftovers for this element; when nothing is left
                        // over, an older entry stays in place.
                        cache.put(element, remainingParams);
                    }
                }
            }
        }
        if (outMap != null) {
            // The command at the offset is rewritten in place with the target name and parameters.
            efi.get().modifyOrInsert(offset, true, targetCmd, outMap, null);
        }
    }
}
