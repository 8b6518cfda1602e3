/*
 * A menu action that opens the source behind a report file: a schedule in the schedule tool or a
 * script in the main frame's editor. init() asks ReportBranchNode.parseReportFolder for the
 * report's components and reads the first as the source name. It chooses the label and icon from
 * that name's extension (.xml, .tpr or .java). On activation the report is loaded through
 * OutputXMLProvider to resolve the actual source file, which is then opened according to its
 * extension.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scheduler.ScheduleAction;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.w3c.dom.Document;

class OpenReportSourceAction extends AbstractAction{

    private final File file;
    /**
     * Set only when the first parsed component ends in .xml, .tpr or .java; otherwise it stays
     * null.
     */
    private String source;

    OpenReportSourceAction(File file){
        this.file = file;
        init(file);
    }

    private void init(File file){
        String name = "Open the report source";
        Icon icon = null;
        if(file != null){
            Object[] comps = ReportBranchNode.parseReportFolder(file, ProjectBean.getCurrentProject());
            if(comps != null){
                String src = comps[0].toString();
                String s = src.toLowerCase();
                if(s.endsWith(".xml")){
                    name = "Open the schedule in editor";
                    icon = ScheduleNode.scheduleIcon;
                    source = src;
                }
                else if(s.endsWith(".tpr") || s.endsWith(".java")){
                    name = "Open the script in editor";
                    icon = ScriptNode.icon;
                    source = src;
                }
            }
        }
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name);
        if(icon != null){
            putValue(SMALL_ICON, icon);
        }
        // Enabled when a recognised source name was found, or when the report file itself ends in
        // ".xml", e.g. "results.xml".
        setEnabled(source != null || file.getName().toLowerCase().endsWith(".xml"));
    }

    @Override
    public void actionPerformed(ActionEvent e){
        File source = null;
        try{
            Document doc = OutputXMLProvider.toDocument(file, true);
            // The field this.source is passed as a hint; the local variable shadows it and
            // receives the resolved file.
            source = OutputXMLProvider.getSource(doc, this.source);
        }
        catch(Exception ex){}
        // If loading or resolving throws, source stays null and the action does nothing.
        if(source != null){
            // An .xml source is treated as a schedule; every other extension opens in the script
            // editor.
            if(source.getName().toLowerCase().endsWith(".xml")){
                try{
                    new ScheduleAction(source, null, true, 1).actionPerformed(null);
                }catch(Exception ex){
                    Utils.showErrorDialog(MainFrame.getInstance(), "Failed to open schedule", "Failed to open schedule\n" + source.getAbsolutePath(), ex, true);
                }
            }
            else{
                try{
                    MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(source, true, true);
                }catch(IOException ex){
                    Utils.showErrorDialog(MainFrame.getInstance(), "Failed to open script", "Failed to open script\n" + source.getAbsolutePath(), ex, true);
                }
            }
        }
    }
}
