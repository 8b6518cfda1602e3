package com.draroren.robot.imagedoctor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.project.SelectFileAction;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.interpret.ScriptLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * A runnable that will be called by {@link ImageDoctor} to show the initial
 * {@linkplain ImageDoctorWarningDialog} and possibly allows the user to handle
 * the issue immediately.
 * <p>
 * The runnable can be in one of three phases:
 * <ul>
 * <li>Phase 0 shows the warning dialog and performs the selected option,
 * <li>Phase 1 is ran if the user chose to resolve the failure right away
 * and opens the properties of the failed command,
 * <li>Phase 2 is ran after phase 1 if the client is not connected or it is
 * not a local display and asks the user whether to resume, stop or stay paused.
 * </ul>
 * After the last phase is done it won't be called again.
 */
class RuntimeMessageRunnable implements Runnable {
    /** The current phase of the runnable (0 - 2). */
    private int phase = 0;
    /** The script event that triggered this runnable. */
    private ScriptEvent event;

    /**
     * Creates new instance for the event.
     * @param event The event that triggered this runnable. 
     */
    RuntimeMessageRunnable(ScriptEvent event) {
        this.event = event;
    }
    
    @Override
    public void run() {
        // Every phase re-runs this lookup because each phase is a separate invokeLater call of the
        // same instance.
        MainFrame mf = MainFrame.getInstance();
        ScriptingContext ctx = event.getContext();
        TestScriptInterpret interpret = ctx.getInterpret();
        URI uri = interpret.getURI();
        EditorPnl ed = null;
        Element elem = null;
        // The failed command can be edited in place only when the interpret has a URI and is of
        // type 1.
        boolean isInEditableCode = uri != null && interpret.getType() == TprTestScriptInterpret.TYPE;
        if(uri == null) {
            // Without a URI, the editor comes from the first stack location whose script file
            // opens in an editor. A copy is iterated so the live stack is not touched.
            Stack<ScriptLocation> stack = ctx.getExecutionLog().getStackCopy();
            for (ScriptLocation sl : stack) {
                if(sl.scriptFile != null) {
                    try {
                        ed = mf.getDocumentTabbedPane().getEditorForFile(sl.scriptFile, true, true);
                    } catch(IOException e) {
                        // Ignored, continue with the next location
                    }
                    if(ed != null) {
                        Document doc = ed.getEditor().getDocument();
                        elem = DocumentUtils.getElementForOffset(doc, 
                                sl.getOffset(doc));
                        interpret = ed.getTestScript();
                        break;
                    }
                }
            }
        } else {
            ed = mf.getDocumentTabbedPane().getEditorForTestScript(ctx.getInterpret(), true, true);
            elem = (Element)ctx.get("CONTEXT_CURRENT_DOCUMENT_ELEMENT");
        }
        
        
        if(phase == 0) {
            // Scroll to the failed command, toggle the replay and ask the user
            if(ed != null && elem != null)
                ed.getEditor().scrollElementRectToVisible(elem);
            // The same "replay" command is sent again below to resume, so it acts as a toggle.
            // Here it pauses the script while the user decides.
            mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "replay"));
            Toolkit.getDefaultToolkit().beep();
            int option = ImageDoctorWarningDialog.show(mf, event, isInEditableCode);
            // Log the selected option if logging is enabled
            Boolean logEnabled = UserConfiguration.getInstance().getBoolean("imgDoctor.enableLog");
            // Logging is on unless the preference is explicitly false; a missing value counts as
            // enabled.
            if(logEnabled == null || logEnabled) {
                String log = null;
                switch(option) {
                    case ImageDoctor.ACTION_RESOLVE:
                        if(isInEditableCode) {
                            log = "Image Doctor: The user chose to resolve the failed image comparison.";
                        } else {
                            log = "Image Doctor: The user chose to pause the script and fix the image manually.";
                        }
                        break;
                    case ImageDoctor.ACTION_RECORD:
                        log = "Image Doctor: The user chose to record the failure for a later resolution.";
                        break;
                    case ImageDoctor.ACTION_IGNORE:
                        log = "Image Doctor: The user chose to ignore the failed image comparison and continue.";
                        break;
                    case ImageDoctor.ACTION_STOP:
                        log = "Image Doctor: The user chose to stop the script.";
                        break;
                    default:
                        break;
                }
                if(log != null) {
                    ctx.getExecutionLog().logInfo(log);
                }
            }
                    
            // For non-editable code, option 0 skips phase 1 and only selects the templates in the
            // tools panel. The script stays paused.
            if(!isInEditableCode && option == ImageDoctor.ACTION_RESOLVE) {
                // Select the template images in the tools panel
                List<File> files = ImageDoctorWarningDialog.getImageFiles(ctx, null);
                if(files != null && !files.isEmpty()) {
                    JTabbedPane tabPane = mf.getPnlTools().getTabbedPane();
                    // The files are selected only when the tools pane has more than one tab, with
                    // the first tab brought to front.
                    if(tabPane.getTabCount() > 1) {
                        tabPane.setSelectedIndex(0);
                        SelectFileAction selectFileAction = new SelectFileAction();
                        for(File f : files) {
                            selectFileAction.addFile(f);
                        }
                        selectFileAction.actionPerformed(new ActionEvent(MainFrame.getInstance(), 
                        ActionEvent.ACTION_PERFORMED, null));
                    }
                }
            } else {
                if(option == ImageDoctor.ACTION_STOP) {
                    mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "stop"));
                } else if(option == ImageDoctor.ACTION_IGNORE) {
                    mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "replay"));
                } else if(option == ImageDoctor.ACTION_RESOLVE) {
                    // Pause the script and leave the rest to phase 1
                    int[] response = (int[])event.getCustomObject();
                    response[0] = 1;
                    phase = 1;
                    // Phase 1 is queued as a new event-thread task so it runs after the pause and
                    // the dialog disposal have been processed.
                    SwingUtilities.invokeLater(this);
                } else if(option == ImageDoctor.ACTION_RECORD) {
                    // Store the record and resume the script
                    try {
                        // The script resumes only if the record was saved. On failure it stays
                        // paused and the error is shown.
                        ImageDoctor.getInstance().record(event.getContext(), event.getType());
                        mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "replay"));
                    } catch(IOException ex) {
                        Utils.showErrorDialog(MainFrame.getInstance(), "Failed to save the record", 
                                "Image Doctor: Failed to save the failure record.\n\n"+ex.getMessage(), ex);
                        int[] response = (int[])event.getCustomObject();
                        response[0] = 1;
                    }
                }
            }
        } else if(phase == 1) {
            // POST PROCESS FOR MANUAL RERECORDING
            if(ed != null && elem != null) {
                // If the command has no property action, or no editor or element was found, phase
                // stays 1 and nothing further happens.
                AbstractAction action = ed.getEditor().getPropertyActionForOffset(elem.getStartOffset(), null);
                if(action != null) {
                    action.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, null));
                    RemoteDesktopClient client = ctx.getClient();
                    // The resume/stop question is asked only for a client that is disconnected or
                    // not a local display.
                    if(client != null && (!client.isConnected() || !client.isLocalDisplay())) {
                        phase = 2;
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
        } else if(phase == 2) {
            // The question is skipped if the script is no longer executing.
            if(mf.getScriptHandler().getExecutingObject() != null) {
                String[] options = new String[] { "Resume", "Stop", "Stay Paused" };
                Icon[] icons = new Icon[] { ApplicationSupport.getImageIcon("play16.gif"), 
                    ApplicationSupport.getImageIcon("stop16.gif"),
                    ApplicationSupport.getImageIcon("pause16.gif") };
                int option = Utils.showMessageDialog(mf, "Script Status", 
                        "<html><body>Would you like to <b>Resume</b> the script, <b>Stop</b> it or <b>Stay Paused</b> to allow for further modifications?"+
                                "<br/><br/>If you leave the script paused you will be able to stop it or resume it from the tool bar later."+
                                "</body></html>", 
                        null, options, icons, options[0]);
                // Any result other than 0 or 1, including closing the dialog, leaves the script
                // paused.
                switch(option) {
                    case 0:
                        mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "replay"));
                        break;
                    case 1:
                        mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "stop"));
                        break;
                    case 2:
                        // Do nothing
                        break;
                }
                // After this the runnable must not run again, because run() starts by reading the
                // event's context.
                event = null;
            }
        }
    }
    
}// End of RuntimeMessageRunnable.java
