package com.draroren.robot.gui.editor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.PreferencePanelDialog;
import com.draroren.robot.gui.components.SimplePreferenceContainer;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.TokenParser;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.CommandFactory;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.commands.impl.CommandEditAction;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.CaseTolerantLinkedHashMap;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An action that is used to display a pop-up window to change parameters of
 * a command at a specific position and which can then apply the changes in
 * the editor.
 */
class PropertiesAction extends AbstractAction {
    /**
     * A weak reference to the command handler whose properties the action shall display.
     */
    WeakReference<EditorFriendlyCommandHandler> commandHandler;

    /**
     * A weak reference to the interpret the action shall modify the properties for.
     */
    WeakReference<EditorFriendlyInterpret> interpret;

    /**
     * The text offset used to detect the target command.
     */
    int offset;

    /** The command used to obtain properties or null if the properties are retrieved
     * based on the current CARET position. E.g. when displaying the details of an
     * undeclared variable, the system retrieves CARET position offset but the name
     * of the variable is not defined when the caret is just before (outside) the
     * variable. For such cases, the command (like "{a}") is passed, CARET position
     * is just an indicaton where the properties should be stored to if the
     * dialog is confirmed. */
    String command = null;

    /**
     * The icon used by the menu item.
     */
    final static Icon propertiesIcon = ApplicationSupport.getImageIcon("properties16.gif");
    
    /**
     * Extra parameters that shall be reported back to the action.
     */
    private LinkedHashMap<String,Object> extraParams;

    /**
     * Creates a new action to display properties for the specified command
     * and store the element properties to the passed interpret.
     * @param configurable The command whose properties the action should display.
     * @param interpret The interpret the action should modify the properties for.
     * @param offset The text offset the action should obtain the properties for.
     */
    public PropertiesAction(EditorFriendlyCommandHandler configurable, EditorFriendlyInterpret interpret, int offset) {
        this(configurable, interpret, offset, null);
    }

    /**
     * Creates a new action to display properties for the specified command
     * and store the element properties to the passed interpret.
     * @param configurable The command whose properties the action should display.
     * @param interpret The interpret the action should modify the properties for.
     * @param offset The text offset the action should obtain the properties for.
     * @param command Override the details of the command with this command. If
     * null, then details of command at caret position are taken.
     */
    public PropertiesAction(EditorFriendlyCommandHandler configurable, EditorFriendlyInterpret interpret, int offset, String command) {
        this.command = command;
        this.commandHandler= new WeakReference<>(configurable);
        this.interpret = new WeakReference<>(interpret);
        this.offset = offset;
        putValue(Action.SHORT_DESCRIPTION, "Edit parameters");
        putValue(Action.NAME, "Properties...");
        putValue(Action.SMALL_ICON, propertiesIcon);
        // Shares the shortcut the user configured for the editor context menu.
        KeyStroke ks = Utils.getKeyStroke(UserConfiguration.getInstance().getString("ui.editor.contextMenuShortCut"));
        putValue(Action.ACCELERATOR_KEY, ks);
    }

    /**
     * Creates a dialog with command properties and, if they are confirmed and
     * a change occurred, uses the EditorFriendlyInterpret to reflect the changes.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    public void actionPerformed(ActionEvent e) {
        // Case-tolerant map, so parameter names match regardless of case.
        LinkedHashMap<String,Object> props = new CaseTolerantLinkedHashMap();
        TestScriptInterpret ti;
        CommandHandler h = null;
        // Stays true for the command at the offset. For an explicit command it is recomputed
        // below.
        boolean replace = true;
        
        // Either weak reference may have been cleared. When command is null, the handler is taken
        // from the element at the offset anyway.
        EditorFriendlyCommandHandler commandHandler = this.commandHandler == null ? null : this.commandHandler.get();
        EditorFriendlyInterpret interpret = this.interpret == null ? null : this.interpret.get();

        if (command == null) {
            // If no command is passed, take details of the command at offset position
            h = interpret.getCommandHandlerForElement(offset, props);
            // A handler that is not editor friendly leaves the constructor's handler in place.
            if (h instanceof EditorFriendlyCommandHandler) {
                commandHandler = (EditorFriendlyCommandHandler)h;
            }
        } else {
            // Take properties of the command that are passed explicitly, e.g.
            // show properties for the PROCEDURE command even if processing is
            // requested at ENDPROCEDURE row.
            TokenParser parser = TokenParserImpl.getParser();
            List<String> args = new ArrayList<>();
            Map<String,String> parsed = parser.parse(command, args);
            // If parsing yields no tokens, props stay empty and the constructor's handler is used.
            if (args.size() > 0) {
                // Get the command handler
                String cmdName = args.remove(0).toUpperCase();
                // The first token is the command name; an unknown name ends the action without a
                // dialog.
                h = (CommandHandler)CommandFactory.getInstance().getCommandHandlerMap(true).get(cmdName);
                if (h == null) {
                    return;
                }
                commandHandler = (EditorFriendlyCommandHandler)h;
                boolean customFormat = h instanceof AbstractCommandHandler &&
                        ((AbstractCommandHandler)h).requiresOriginalValues();
                // Handlers that need original values are parsed again with parseParameters(...,
                // true), which replaces both args and parsed.
                if (customFormat) {
                    args.clear();
                    parsed = parser.parseParameters(command, args, true);
                }
                // Copy all parsed parameters (resolve arguments as posted ones) to props
                for (String param : args) {
                    String value = parsed.get(param);
                    // A token with no parsed value is positional. It goes under "argument2" when
                    // the parser reported an "argument" key, otherwise under "argument".
                    if (value == null) {
                        // Put all the arguments together as a sequence of {argument} and {argument2}
                        if (parsed.containsKey("argument")) {
                            props.put("argument2", param);
                        } else {
                            props.put("argument", param);
                        }
                    } else {
                        props.put(param, value);
                    }
                }
            }
            // Get details of the command in the map to see if it has a fixed argument
            // or an unknown one that can be over-written
            replace = false;
            LinkedHashMap<String,Object> existing = new CaseTolerantLinkedHashMap();
            try {
                CommandHandler h2 = interpret.getCommandHandlerForElement(offset, existing);
                // Replace only when the element at the offset parsed to no parameters and its
                // handler reports a fixed argument; otherwise replace stays false.
                if (h2 instanceof EditorFriendlyCommandHandler && existing.isEmpty()) {
                    if (((EditorFriendlyCommandHandler)h2).hasFixedArgument(null)) {
                        replace = true;
                    }
                }
            } catch (Exception ex) {
                // Fine, command of different type detected.
            }
        }
        ti = interpret.getInterpret();
        // Negative offsets and offsets past the document end are ignored; an offset equal to the
        // length, the end of the document, is accepted.
        if (offset >= 0 && offset <= ti.getDocument().getLength()) {
            Action[] actions = new Action[1];
            // A handler with its own dialog returns that dialog's action in actions[0].
            if (commandHandler.hasCustomPropertyDialog(props, ti, offset, actions)) {
                // Override the action with additional params
                if (actions[0] instanceof CommandEditAction && getExtraParams() != null) {
                    ((CommandEditAction)actions[0]).setParameters(getExtraParams());
                }
                // The custom action runs directly, with this action as the event source.
                actions[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            } else {
                List<Preference> prefs = commandHandler.getVisualParameters(props, interpret.getInterpret());
                if (prefs != null && prefs.size() > 0) {
                    // Show a pre-filled properties dialog for a new command, use all the available
                    // parameters (the command may be yet to be selected).
                    SimplePreferenceContainer cfg = new SimplePreferenceContainer();
                    cfg.putRawValues(props);

                    PreferencePanelDialog dlg = new PreferencePanelDialog(null,
                            MainFrame.getInstance(), "Properties", true, true, ti.getType());
                    dlg.setEditorFriendlyCommandHandler(commandHandler, props, ti, cfg);
                    dlg.setCallSetParamsOnExit(true);
                    cfg.getMap().clear();
                    dlg.pack();
                    Utils.centerOnScreen(dlg);
                    // The update task gets the replace flag and is added before the dialog is
                    // shown, so it is in place when the dialog is confirmed.
                    dlg.addTask(new CommandUpdateTask(interpret, offset, commandHandler, props, replace));
                    dlg.setVisible(true);
                } else {
                    // Modify the command, even though no parameters have changed
                    Object src = e == null ? null : e.getSource();
                    // With no visual parameters, the command is rewritten only when the event came
                    // from an editor, directly or through a Reference to one; other sources change
                    // nothing.
                    if (src instanceof Editor || (src instanceof Reference && ((Reference)src).get() instanceof Editor)) {
                        interpret.modifyOrInsert(offset, replace, h.getCommandNames()[0], props, null);
                    }
                }
            }
        }
    }

    /**
     * With "windowParameters" set on the action, extraParams are merged into that stored map,
     * overriding same keys, and the stored map is returned. Otherwise extraParams is returned,
     * possibly null.
     */
    public LinkedHashMap<String, Object> getExtraParams() {
        // Find the dialog window params, merge the extra params into them and return them
        LinkedHashMap<String,Object> map = (LinkedHashMap<String,Object>)getValue("windowParameters");
        if (map != null) {
            if (extraParams != null) {
                map.putAll(extraParams);
            }
            return map;
        }
        return extraParams;
    }

    public void setExtraParams(LinkedHashMap<String, Object> extraParams) {
        this.extraParams = extraParams;
    }
}
