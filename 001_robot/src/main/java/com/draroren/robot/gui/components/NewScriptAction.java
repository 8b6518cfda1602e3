package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.connectors.IntegrationConstants;
import com.draroren.robot.connectors.SOAClient;
import com.draroren.robot.connectors.StructureConverter;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.gui.toolspanel.PathPanel;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.interpret.AbstractTestScriptInterpret;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.ScriptTypeProvider;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Document;

/**
 * This action provides a way to create a new test script.
 */
public class NewScriptAction implements Configurable, ScriptTypeProvider, IntegrationConstants {
    
    UserConfiguration cfg;
    List<TestScriptInterpret> interprets;
    private int type = -1;
    PreferenceContainer preferences = new PreferenceContainer();
    List<Preference> prefList = null;
    private int offset;
    private File folder;
    private static TestScriptInterpret lastInterpret;
    private PreferencePanelDialog dlg;
    private Map<String, Object> overridePrefs;

    /**
     * Initializes the action
     * @param folder  the folder to save the script to (may be null)
     */
    public NewScriptAction(File folder) {
        // Delegates with no override values, so the import preference section is offered and no
        // preset values are pushed into the dialog.
        this(folder, null);
    }
    
    public NewScriptAction(File folder, Map<String,Object> overridePrefs) {
        this.folder = folder;
        this.overridePrefs = overridePrefs;
    }
    
    public static TestScriptInterpret getLastCreatedScript() {
        return lastInterpret;
    }
    
    public int getSelectedScriptType() {
        return type;
    }
    
    public PreferenceContainer getScriptPreferences() {
        return preferences;
    }
    
    public void setConfiguration(UserConfiguration cfg) {
        this.cfg = cfg;
    }
    
    /**
     * Built once and cached; later calls return the same list even if the interpret list or folder
     * has changed since. Requires createTestScript or rewriteTestScript to have filled the
     * interpret list first, otherwise this throws on a null list.
     */
    public List<Preference> getPreferences() {
        if (prefList != null) {
            return prefList;
        }
        
        prefList = new ArrayList<>();
        
        // A null folder leaves any earlier "ac.saveDir" value in the shared container untouched.
        if (folder != null) {
            preferences.setString("ac.saveDir", folder.getAbsolutePath());
        }
        
        // If more than one suitable interprets found, create a preference line to select interpret
        // and register all the interprets' preference panels with dynamic preference
        if (interprets.size() == 1) {
            // With a single interpret no type selector is offered; its own options are added flat
            // into the list instead.
            TestScriptInterpret ti = interprets.get(0);
            if (ti instanceof EditorFriendlyInterpret) {
                Configurable cfg = ((EditorFriendlyInterpret)ti).getNewScriptPreferences(preferences);
                if (cfg != null) {
                    List<Preference> subPrefs = cfg.getPreferences();
                    if (subPrefs != null && subPrefs.size() > 0) {
                        prefList.addAll(subPrefs);
                    }
                }
            }
        } else {
            String containerName = "Test Script Type And Preferences";
            Preference p = new Preference("type", 0, "Test script type", "Select the test script type (format):");
            p.setSelectOnly(true);
            Map<Object, com.draroren.robot.preferences.Configurable> map = new HashMap<>();
            
            // Create display values and return values for the combo-box.
            List<String> displayValues = new ArrayList<>();
            List<Integer> returnValues = new ArrayList<>();
            for (TestScriptInterpret ti : interprets) {
                // The type read from configuration is placed first so the combo-box opens on the
                // last used script type; every other interpret keeps its order after it.
                if (ti.getType() == type) { // Move last used to the top
                    displayValues.add(0, ti.getTypeDescription());
                    returnValues.add(0, ti.getType());
                } else {
                    displayValues.add(ti.getTypeDescription());
                    returnValues.add(ti.getType());
                }
                if (ti instanceof EditorFriendlyInterpret) {
                    Configurable cfg = ((EditorFriendlyInterpret)ti).getNewScriptPreferences(preferences);
                    if (cfg != null) {
                        // Panels are keyed by the integer type, matching the values of the "type"
                        // preference so the dynamic container can switch panels when the selection
                        // changes.
                        map.put(ti.getType(), cfg);
                    }
                }
            }
            p.setDisplayValues(displayValues);
            p.setValues(returnValues);
            p.setPreferredContainerName(containerName);
            prefList.add(p);
            // Create parameters container for the interpret panels
            p = new Preference(14, "parameters", "Script Options", null);
            p.setPreferredContainerName(containerName);
            p.setDynamicPanels(map, "type");
            prefList.add(p);
        }
        
        // Add preferences to adjust paths (script, report)
        Preference p = new Preference(new PathPanel(MainFrame.getInstance(), false, this));
        p.setPreferredContainerName("Script Paths");
        prefList.add(p);
        
        // The structure import section is left out when a server URL is already supplied by the
        // caller.
        if (overridePrefs == null || !overridePrefs.containsKey("tplan.url")) {
            p  = new Preference(new TPPImportComponent());
            p.setPreferredContainerName("Import Script Structure");
            prefList.add(p);
        }
        return prefList;
    }
    
    /**
     * Creates a new test script. A dialog to select the script type and options is shown
     * when multiple interprets are supported or the single interpret exposes any options.
     * 
     * @return  the test script or null if the test script selection dialog has been canceled
     */
    public TestScriptInterpret createTestScript() {
        // Cleared up front so a cancelled dialog leaves getLastCreatedScript returning null rather
        // than an earlier script.
        lastInterpret = null;
        offset = -1;
        
        // Get interprets supporting current project extension
        List<TestScriptInterpret> interprets = TestScriptInterpretFactory.getInstance().getSupportedInterprets();
        MainFrame frame = MainFrame.getInstance();
        this.interprets = new ArrayList<TestScriptInterpret>(interprets);
        
        // Get the default scripting language type
        try {
            // The configured default type is only a fallback; the last used type read next
            // overrides it whenever it is present.
            type = UserConfiguration.getInstance().getInteger("scripting.defaultTestScriptType");
        } catch (Exception ex) {
            type = -1;
        }
        
        // Get type of the last created or opened script language
        try {
            type = UserConfiguration.getInstance().getInteger("scripting.lastTestScriptType");
        } catch (Exception e ) {}
        
        boolean show = false;
        
        // If a single interpret has been supported, analyze its preference panel
        if (interprets.size() == 1) {
            TestScriptInterpret ti = interprets.get(0);
            // A single interpret fixes the type regardless of the configured defaults.
            type = ti.getType();
            if (ti instanceof EditorFriendlyInterpret) {
                Configurable scriptCfg = ((EditorFriendlyInterpret)ti).getNewScriptPreferences(preferences);
                if (scriptCfg != null) {
                    List panelPrefs = scriptCfg.getPreferences();
                    show = panelPrefs != null && panelPrefs.size() > 0;
                }
            }
        }
        
        // Show the dialog when multiple interprets found or at least one of the panels provides user options
        show = show || interprets.size() > 1;
        
        if (show) {
            // Show the preference dialog
            try {
                boolean isImport = overridePrefs != null && overridePrefs.containsKey("tplan.importScriptNumber");
                String title = "New Test Script";
                if (isImport) title = "Import T-Plan Professional Script No. " + overridePrefs.get("tplan.importScriptNumber");
                if (isImport && overridePrefs.containsKey("tplan.scriptName")) 
                    title = title + " (\"" + overridePrefs.get("tplan.scriptName") + "\")";
                dlg = new PreferencePanelDialog(null, frame, title, true);
                // Seeds the dialog with the chosen type; override values are applied afterwards so
                // they win over these defaults, including "type".
                preferences.setInteger("type", type);
                preferences.setBoolean("reportFileFlag", true);
                if (overridePrefs != null) {
                    preferences.putRawValues(overridePrefs);
                }
                dlg.setParameterContainer(preferences);
                dlg.setConfigurable(this);
                dlg.pack();
                Utils.centerOnScreen(dlg);
                dlg.setVisible(true);
                if (dlg.isCanceled()) {
                    return null;
                }
                // The dialog writes the user's choice back into the shared container, so the type
                // is re-read only after a confirmed close.
                type = preferences.getInteger("type");
            } finally {
                // Cleared in all cases so getType falls back to 0 once the dialog is gone.
                dlg = null;
            }
        }
        
        // Create the new test script
        TestScriptInterpret testScript = TestScriptInterpretFactory.getInstance().createByType(type);
        if (testScript != null) {
            testScript.setScriptManager(frame.getScriptHandler());
            populate(testScript);
        }
        lastInterpret = testScript;
        return testScript;
    }
    
    public TestScriptInterpret rewriteTestScript(TestScriptInterpret ti) {
        lastInterpret = null;
        offset = -1;
        
        // Rewriting works on the given script only, so the interpret list is reset to just that
        // one.
        this.interprets = new ArrayList<TestScriptInterpret>();
        interprets.add(ti);
        this.type = ti.getType();
        File scriptFile = new File(ti.getURI());
        preferences.setString("tplan.overwriteScriptFile", scriptFile.getAbsolutePath());
        ProjectBean pb = ScriptingContextImpl.getProject(scriptFile);
        if (pb != null) {
            // Inside a project the paths are set to placeholder tokens rather than absolute paths,
            // and a report command is enabled by default.
            preferences.setString("reportPath", "{_PROJECT_REPORT_UNIQUE_DIR}");
            preferences.setString("templatePath", "{_PROJECT_TEMPLATE_DIR}");
            preferences.setBoolean("reportFileFlag", true);
            preferences.setString("reportFile", "results.xml");
        }
        if (overridePrefs != null) {
            preferences.putRawValues(overridePrefs);
        }   
        populate(ti);
        return ti;
    }
    
    private void populate(TestScriptInterpret ti) {
        // Remove code from the new script (it can be left from the previously deleted script)
        int len = ti.getDocument().getLength();
        if (len > 0) {
            try {
                ti.getDocument().remove(0, len);
            } catch (BadLocationException e) {}
        }
        // Create skeleton code of the new script
        if (ti instanceof EditorFriendlyInterpret) {
            this.offset = ((EditorFriendlyInterpret)ti).createNewScript(preferences);
        } else {
            // Non editor-friendly interprets fall back to a resource template keyed by type, e.g.
            // type 2 reads "scriptTemplate.type2".
            this.offset = createScriptFromTemplate("scriptTemplate.type"+ti.getType(), ti);
        }
        // Remembered so the next new script preselects this type.
        UserConfiguration.getInstance().setInteger("scripting.lastTestScriptType", type);
        if (ti instanceof EditorFriendlyInterpret) {
            EditorFriendlyInterpret efi = (EditorFriendlyInterpret)ti;
            String rpath = preferences.getString("reportPath");
            String tpath = preferences.getString("templatePath");
            // Empty strings are normalised to null so the interpret treats them as unset.
            tpath = tpath == null? null:(tpath.isEmpty()? null:tpath);
            rpath = rpath == null? null:(rpath.isEmpty()? null:rpath);
            // Shadows the field; this local tracks the furthest insertion point among the
            // generated commands and is not what getOffset returns.
            int offset = 0;
            // Paths are written into the code only when a project is open; each failure is
            // reported without stopping the rest.
            if (ProjectBean.getCurrentProject() != null) {
                try {
                    offset = Math.max(offset, efi.setOutputPath(Utils.removeEnclosingDoubleQuotesIfNeeded(rpath), -1));
                } catch (Exception e ) {
                    e.printStackTrace();
                    Utils.showErrorDialog(MainFrame.getInstance(), "Report Path Error", "Failed to set path of the report folder in the script code.\nThe script will be initialized with an absolute path instead.\nYou may change it later in the Script Paths panel or in the script code.", e, true);
                }
                try {
                    offset = Math.max(offset, efi.setTemplatePath(Utils.removeEnclosingDoubleQuotesIfNeeded(tpath), -1));
                } catch (Exception e ) {
                    e.printStackTrace();
                    Utils.showErrorDialog(MainFrame.getInstance(), "Template Path Error", "Failed to set path of the template image folder in the script code.\nThe script will be initialized with an absolute path instead.\nYou may change it later in the Script Paths panel or in the script code.", e, true);
                }
            }
            Boolean b = preferences.getBoolean("reportFileFlag");
            if (b != null && b) {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("argument", preferences.getString("reportFile"));
                params.put("desc", preferences.getString("reportDesc"));
                try {
                    offset = Math.max(offset, efi.setReport(-1, params));
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showErrorDialog(MainFrame.getInstance(), "Report File Error", "Failed to create the report command in the script code.\nYou may change it later in the Script Paths panel or in the script code.", e, true);
                }
            }
            String sno = preferences.getString("tplan.importScriptNumber");
            if (sno != null) {
                String snm = preferences.getString("tplan.scriptName");
                SOAClient cl = new SOAClient();
                Boolean debug = UserConfiguration.getInstance().getBoolean("tplan.debug");
                if (debug != null) cl.setDebug(debug);
                cl.setCredentials(preferences);
                Document doc = null;
                try {
                    doc = cl.getScriptInstructions(sno);
                    int codeOffset = efi.getLastCodeLineOffset();
                    // Imported structure goes after the last code line when the interpret knows
                    // it, otherwise after the furthest generated command.
                    if (codeOffset >= 0) offset = codeOffset;
                    if (ti.getType() == com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret.TYPE) {
                        // A .tpr script gets the skeleton in its own syntax ('#' comments)
                        java.io.StringWriter w = new java.io.StringWriter();
                        StructureConverter.createSkeleton(sno, snm, doc, w);
                        ti.getDocument().insertString(offset, w + "\n", null);
                    } else StructureConverter.createSkeleton2(sno, snm, doc, efi, offset);
                } catch (Exception ex) {
                    Utils.showErrorDialog(MainFrame.getInstance(), "Failed to import script from T-Plan", "<html><body>Failed to import script number "+sno+" from T-Plan:<br><b>"+ex.getMessage()+"</b></body></html>", ex, true);
                }
            }
        }
        // A script that has its file is saved immediately and marked unmodified, with the file
        // timestamp recorded; save failures are only printed.
        if (ti instanceof AbstractTestScriptInterpret && ti.getURI() != null) {
            try {
                ((AbstractTestScriptInterpret)ti).save();
                ((AbstractTestScriptInterpret)ti).setModified(false);
                ((AbstractTestScriptInterpret)ti).setFileLastModified((new File(ti.getURI())).lastModified());
            } catch (Exception fnfe) {
                fnfe.printStackTrace();
            }
        }
        lastInterpret = ti;
    }
    
    /**
     * Creates a new script using the template stored under the given key in the application resources.
     * @param templateKey  the key under which the template is stored
     * @param testScript   the test script
     * @return the offset at which the cursor should be located after the template has been inserted
     *         or -1 if there was any error locating the template
     */
    public static int createScriptFromTemplate(String templateKey, TestScriptInterpret testScript) {
        String template = ApplicationSupport.getString(templateKey);
        if (template != null) {
            // Placeholders are substituted in order, for example "@date" becomes the current date
            // text and "@classname" becomes MyTestScript.
            template = Utils.convertStringToMultiline(template);
            template = template.replace("@date", new Date().toString());
            template = template.replace("@version", Utils.getProductNameAndVersion());
            template = template.replace("@classname", "MyTestScript");
            // The position of "@cp" is taken before removing it, so the returned offset is where
            // the marker stood; -1 when the template has no marker.
            int index = template.indexOf("@cp");
            if (index >= 0) {
                template = template.replace("@cp", "");
            }
            try {
                testScript.getDocument().insertString(0, template, null);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
            return index;
        }
        return -1;
    }
    
    /**
     * Get the offset at which the cursor should be located after the template has been inserted.
     * @return the offset at which the cursor should be located after the template has been inserted
     *         or -1 if there was any error locating the template
     */
    public int getOffset() {
        return offset;
    }
    
    public int getType() {
        try {
            // Only meaningful while the dialog is open; outside it, and on any failure, the method
            // returns 0.
            DefaultPreferencePanel pnl = (DefaultPreferencePanel)(dlg == null? null:dlg.getComponent());
            if (pnl != null) {
                JComboBox c = (JComboBox)pnl.getComponent("type");
                Preference pref = null;
                for (Preference p : prefList) {
                    if ("type".equals(p.getConfigurationKey())) {
                        pref = p;
                        break;
                    }
                }
                if (pref != null) {
                    // Maps the combo-box index back to the type through the preference values,
                    // which were built in the same order as the display values.
                    return (Integer)pref.getValues().get(c.getSelectedIndex());
                }
                return 0;
            }
            return 0; 
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

}
