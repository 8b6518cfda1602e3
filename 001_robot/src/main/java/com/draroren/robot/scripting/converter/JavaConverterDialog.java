/*
 * A multi-step Swing wizard that collects the settings for converting a test script to Java source
 * and hands them to a ConversionTask. Every panel reads and writes one configuration object, cfg,
 * inherited from the wizard base, and the constructor gives that same object to the task. init()
 * stores defaults before the base class builds panels. createPanel builds panels by index, and
 * checkValues validates each step. Step 1 re-parses the script's references and switches the panel
 * count between four and five, which inserts or drops a library step. Document and property
 * listeners keep the target Java file path, class name, package and target directory in step with
 * each other.
 */
package com.draroren.robot.scripting.converter;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.gui.components.MultiPanelWizard;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.interpret.java.CompilingURLClassLoader;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledDocument;

/**
 * Acts as its own DocumentListener for the class name, package and target directory fields, and as
 * a PropertyChangeListener for file choices made in the target file chooser.
 */
public class JavaConverterDialog extends MultiPanelWizard implements DocumentListener, PropertyChangeListener {
    
    /**
     * pnlOne and pnlTwo are built once and then reused. pnlConfirm is rebuilt on every visit so
     * that its checkbox label shows the current class name and reference map.
     */
    private DefaultPreferencePanel pnlOne, pnlTwo, pnlConfirm;
    private LibraryPanel pnlLibs;
    private FinalPanel pnlFinal;
    private File sourceFile;
    private AdvancedConverter converter;
    private StyledDocument sourceDocument;
    /**
     * Guards setVisible so that init() and the size adjustment run only on the first show.
     */
    private boolean initialized = false;
    
    /**
     * Keys into the shared cfg map. They are package-private, so other classes in this package can
     * read the same entries.
     */
    static final String CFG_SOURCE_FILE = "ac.sourceFile";
    static final String CFG_SOURCE_DOCUMENT = "ac.sourceDoc";
    static final String CFG_USE_EDITOR = "ac.useEditorFlag";
    static final String CFG_USE_FILE = "ac.useFileFlag";
    static final String CFG_PACKAGE = "ac.package";
    static final String CFG_CLASS_NAME = "ac.className";
    static final String CFG_SAVE_DIR = "ac.saveDir";
    static final String CFG_CLASS_DIR = "ac.classDir";
    static final String CFG_JAVA_FILE = "ac.javaFile";
    /**
     * Holds the LinkedHashMap<File,Object> built by populateReferences, which maps each referenced
     * script file to a class name.
     */
    static final String CFG_REFERENCE_MAP = "ac.referenceMap";
    static final String CFG_OPEN_FILE = "ac.openFile";
    static final String CFG_OPEN_LIBS = "ac.openLibs";
    /**
     * Removed from cfg in checkValues whenever the target path differs from the one used in the
     * previous step 1 check.
     */
    static final String CFG_EXISTING_SCRIPT_MAP = "ac.scriptMap";
    String err;
    /**
     * Is 4 without a library step and 5 with one. It is set at the end of step 1 in checkValues,
     * and getPanelCount, createPanel, getPanelTitle, updateButtonState and canGoFurther all derive
     * their index mapping from it.
     */
    int pnlCount = 4;
    
    /** The conversion task. */
    private ConversionTask task;
    
    /** Cache of converted file content. */
    static Map<String,String> conversionCache = new HashMap();
    
    /** The project path during previous checkValues()*/
    private String targetPath;

    /**
     * Creates the converter wizard dialog.
     */
    public JavaConverterDialog(Window owner, String title, Dialog.ModalityType modal, String welcomeText, ConversionTask task) {
        super(owner, title, modal, welcomeText, false);
        this.task = task;
        // The task gets the same cfg instance the panels write into, so values saved by saveValues
        // are visible to the task without any copying.
        task.cfg = cfg;
        task.setOwner(this);
    }
    
    @Override
    public void setVisible(boolean visible) {
        // Initialization is deferred to the first show, so a source file or document set after
        // construction through the setters is reflected in the defaults.
        if (!initialized) {
            init();
            initialized = true;
            pack();
            Dimension d = getPreferredSize();
            if (d != null) {
                // The width is clamped to 640..650 and the height raised to at least 480. For
                // example, a preferred 700x400 becomes 650x480, and 500x600 becomes 640x600.
                d.width = Math.min(Math.max(640, d.width), 650);
                d.height = Math.max(480, d.height);
                setPreferredSize(d);
            }
        }
        super.setVisible(visible);
    }
    
    @Override
    public void init() {
       
        // This default save directory comes from the current project. checkValues step 0 replaces
        // it when the chosen script belongs to a project.
        String projectDir = ProjectBean.getCurrentScriptPath(2).getAbsolutePath();
        cfg.setString(CFG_SAVE_DIR, projectDir);
        if (sourceFile != null)
            cfg.setString(CFG_SOURCE_FILE, sourceFile.getAbsolutePath());
        // The last package the user confirmed (stored by doOk) is reused, trimmed. If it is blank
        // or absent, "test" is used.
        String pkg = UserConfiguration.getInstance().getString("java.packageName");
        if (pkg == null || pkg.trim().isEmpty())
            pkg = "test";
        else pkg = pkg.trim();
        cfg.setString(CFG_PACKAGE, pkg);
        // The class name is derived from the source file, which may still be null when only an
        // editor document was supplied.
        cfg.setString(CFG_CLASS_NAME, JavaUtils.createDefaultClassName(sourceFile));
        // The two source flags are exclusive. The editor option is preselected only when an editor
        // document exists.
        cfg.setBoolean(CFG_USE_FILE, sourceDocument == null);
        cfg.setBoolean(CFG_USE_EDITOR, sourceDocument != null);
        
        addHelpButton("Help", "gui.converter", true);
        
        // Runs after the defaults are in cfg, so any panel the base class creates and loads from
        // cfg starts with them.
        super.init();
    }
    
    /**
     * Builds one of two layouts. With an editor document, it shows two options in button group
     * "bg" plus a file field enabled through CFG_USE_FILE. Without one, it shows only the file
     * field.
     */
    private DefaultPreferencePanel initPanelOne() {
        
        DefaultPreferencePanel pnl = new DefaultPreferencePanel();
        pnl.setCreateBorders(false);
        pnl.setOpaque(false);
        
        String container = "Script source";
        if (sourceDocument != null) {
            String desc = "<html><body><p>This wizard will guide you through conversion of your test script(s) to Java source code.</p>"
                    + "<p>As the first step select the test script source. You may either load test script from a file or use "
                    + "contents of the active editor.</p></body></html>";
            String label = "Convert content of active editor";
            if (sourceFile != null)
                label += " (" + sourceFile.getName() + ")";
            Preference p = new Preference(CFG_USE_EDITOR, 3, label, desc);
            p.setButtonGroup("bg");
            p.setPreferredContainerName(container);
            pnl.addPreference(p);
            
            p = new Preference(CFG_USE_FILE, 3, "Convert content of a file:", null);
            p.setButtonGroup("bg");
            p.setPreferredContainerName(container);
            pnl.addPreference(p);
            
            p = new Preference(CFG_SOURCE_FILE, 8, "Test script file", null);
            p.setAcceptedFileExtensions(new String[]{"tpr"}, "T-Plan Robot test scripts (*.tpr)");
            p.setPreferredContainerName(container);
            p.setDependentOption(CFG_USE_FILE);
            pnl.addPreference(p);
        } else {
            String desc = "<html><body><p>This wizard will guide you through conversion of your test script(s) to Java source code.</p>"
                    + "<p>As the first step select the test script source file.</p></body></html>";
            Preference p = new Preference(CFG_SOURCE_FILE, 8, "Test script file", desc);
            p.setAcceptedFileExtensions(new String[]{"tpr"}, "T-Plan Robot test scripts (*.tpr)");
            p.setPreferredContainerName(container);
            pnl.addPreference(p);
        }
        
        pnl.init();
        return pnl;
    }
    
    /**
     * Listeners and component tweaks come after pnl.init(), because the components fetched by key
     * exist only once the panel has been initialized.
     */
    private DefaultPreferencePanel initPanelTwo() {
        
        DefaultPreferencePanel pnl = new DefaultPreferencePanel();
        pnl.setCreateBorders(false);
        pnl.setOpaque(false);
        
        String container = "Java params";
        
        String desc = "<html><body><p>Select the target path to save the Java file(s) to. If you are going to convert multiple scripts which link to "
                + "each other using the <a href=\"http://localdoc/scripting/commref.html#run\">Run</a> or <a href=\"http://localdoc/scripting/commref.html#run\">Include</a> "
                + "commands, use the same path for all conversions.</p></body></html>";
        Preference p = new Preference(CFG_SAVE_DIR, 9, "Target path", desc);
        p.setPreferredContainerName(container);
        pnl.addPreference(p);
        
        desc = "<html><body>The next step is to select the Java class name and package. The class name may contain only letters and digits. "
                + "The package consists of one or more dot separated names containing letters and digits. It is a common convention that "
                + "the class name starts with a capital letter and all package names are in lower case letters. If you wish to overwrite an "
                + "existing Java class, use the \"...\" button to select the class file.</body></html>";
        p = new Preference(CFG_CLASS_NAME, 0, "Class name", desc);
        p.setAcceptEmptyValue(false);
        p.setPreferredContainerName(container);
        pnl.addPreference(p);
        
        p = new Preference(CFG_PACKAGE, 0, "Package", null);
        p.setAcceptEmptyValue(true);
        p.setPreferredContainerName(container);
        pnl.addPreference(p);
        
        p = new Preference(CFG_JAVA_FILE, 8, "Target file", null);
        p.setAcceptedFileExtensions(new String[]{"java"}, "Java source files (*.java)");
        p.setPreferredContainerName(container);
        pnl.addPreference(p);
        
        // The "err" entry is used as a borderless, read-only red message line where
        // populateJavaFile writes the overwrite warning.
        p = new Preference("err", 0, " ", null);
        p.setPreferredContainerName(container);
        pnl.addPreference(p);
        
        pnl.init();
        
        FileComponent fc = (FileComponent)pnl.getComponent(CFG_JAVA_FILE);
        fc.setOpaque(false);
        // Picking a file in the chooser fires propertyChange, which fills the class name and
        // package back from the chosen path.
        fc.addPropertyChangeListener("fileSelectedInChooser", this);
        
        JTextField txtJavaFile = fc.getTextField();
        // The target file field is display-only. Its text is always produced by populateJavaFile
        // or restored by propertyChange.
        txtJavaFile.setEditable(false);
        txtJavaFile.setBorder(null);
        txtJavaFile.setOpaque(false);
        
        JTextField txt = (JTextField)pnl.getComponent("err");
        txt.setEditable(false);
        txt.setOpaque(false);
        txt.setBorder(null);
        txt.setForeground(Color.red);
        
        txt = (JTextField)pnl.getComponent(CFG_CLASS_NAME);
        // Edits to the class name, package and target directory all trigger populateJavaFile, so
        // the target file path follows every keystroke.
        txt.getDocument().addDocumentListener(this);
        
        txt = (JTextField)pnl.getComponent(CFG_PACKAGE);
        txt.getDocument().addDocumentListener(this);
        
        fc = (FileComponent)pnl.getComponent(CFG_SAVE_DIR);
        fc.getTextField().getDocument().addDocumentListener(this);
        
        return pnl;
    }
    
    /**
     * The library option is added only when at least one value in the stored reference map is a
     * String.
     */
    private DefaultPreferencePanel initConfirmationPanel() {
        DefaultPreferencePanel pnl = new DefaultPreferencePanel();
        pnl.setCreateBorders(false);
        pnl.setOpaque(false);
        String container = "Final settings";
        
        String desc = "<html><body><p>This wizard is ready to convert your file(s) to Java now. Select the <b>Next</b> button to perform the conversion.</p></body></html>";
        String clazz = cfg.getString(CFG_CLASS_NAME);
        Preference p = new Preference(CFG_OPEN_FILE, 3, "Open the resulting " + clazz + ".java file in editor", desc);
        p.setPreferredContainerName(container);
        p.setDefaultValue(true);
        pnl.addPreference(p);
        
        // The reference map is stored under a raw key in cfg's map, so it is read back through an
        // unchecked cast.
        Map m = (Map)cfg.getMap().get(CFG_REFERENCE_MAP);
        if (m != null && m.size() > 0) {
            boolean libConversion = false;
            for (Object o : m.keySet()) {
                Object option = m.get(o);
                if (option instanceof String) {
                    libConversion = true;
                    break;
                }
            }
            if (libConversion) {
                p = new Preference(CFG_OPEN_LIBS, 3, "Open the converted library/libraries in editor(s)", null);
                p.setPreferredContainerName(container);
                pnl.addPreference(p);
            }
        }

        pnl.init();
        return pnl;
    }

    @Override
    protected int getPanelCount() {
        return pnlCount;
    }

    @Override
    protected Component createPanel(int index) {
        // With four panels the order is: source, target class, confirmation, final. With five it
        // is: source, target class, libraries, confirmation, final. This mapping must stay in step
        // with getPanelTitle.
        switch (index) {
            case 0:
                if (pnlOne == null) {
                    pnlOne = initPanelOne();
                    pnlOne.loadPreferences(cfg);
                }
                return pnlOne;
            case 1:
                if (pnlTwo == null) {
                    pnlTwo = initPanelTwo();
                    pnlTwo.loadPreferences(cfg);
                    populateJavaFile(pnlTwo);
                }
                return pnlTwo;
            case 2:
                if (pnlCount == 5) {
                    if (pnlLibs == null)
                        pnlLibs = new LibraryPanel(this);
                    // Preferences are reloaded on every visit, so a reused panel reflects cfg
                    // changes made in earlier steps.
                    pnlLibs.loadPreferences(cfg);
                    return pnlLibs;
                } else {
                    pnlConfirm = initConfirmationPanel();
                    pnlConfirm.loadPreferences(cfg);
                    return pnlConfirm;
                }
            case 3:
                if (pnlCount == 5) {
                    pnlConfirm = initConfirmationPanel();
                    pnlConfirm.loadPreferences(cfg);
                    return pnlConfirm;
                } else {
                    if (pnlFinal == null)
                        pnlFinal = new FinalPanel(task, btnNext);
                    pnlFinal.loadPreferences(cfg);
                    return pnlFinal;
                }
            case 4:
                if (pnlFinal == null)
                    pnlFinal = new FinalPanel(task, btnNext);
                pnlFinal.loadPreferences(cfg);
                return pnlFinal;
        }
        
        return null;
    }

    @Override
    protected void updateButtonState() {
        // Previous is disabled on both the first and the last panel, and Cancel is hidden on the
        // last. Once the progress panel shows, the user can neither go back nor cancel.
        boolean isFirst = index == 0;
        boolean isLast = index >= pnlCount - 1;
        btnPrev.setEnabled(!isFirst && !isLast);
        btnNext.setEnabled(canGoFurther(index));
        btnCancel.setVisible(!isLast);
    }
    
    /**
     * Pre-parses the source, either the file or the editor document, and maps each referenced
     * script path to a class name with the package prefix. With package "tests", each name becomes
     * "tests." plus the derived name; with a blank package there is no prefix. On an IOException
     * the stack trace is printed, the map returned is empty, and cfg keeps its previous reference
     * map.
     */
    private Map<File,Object> populateReferences() {
        
        Map<File,Object> map = new LinkedHashMap();
        try {
            PreParseInfo pi = getConverter().preParse(sourceFile, sourceDocument);
            List<String> references = pi.getReferences();
            String pkg = cfg.getString(CFG_PACKAGE);
            if (pkg != null && !pkg.trim().isEmpty())
                pkg += ".";
            else pkg = "";
            File targetPath = new File(cfg.getString(CFG_SAVE_DIR));
            File classPath = null;
            if (cfg.getMap().containsKey(CFG_CLASS_DIR))
                classPath = new File(cfg.getString(CFG_CLASS_DIR));
            CompilingURLClassLoader cl = classPath == null ? 
                    new CompilingURLClassLoader(targetPath) : 
                    new CompilingURLClassLoader(targetPath, classPath);
            for (String ref : references) {
                File f = new File(ref);
                String cn = pkg + JavaUtils.createDefaultClassName(f);
                map.put(f, cn);
            }
            // Store the reference map in the configuration
            cfg.getMap().put(CFG_REFERENCE_MAP, map);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return map;
    }

    @Override
    protected String getPanelTitle(int index) {
        switch (index) {
            case 0: return "Step " + (index+1) + " Of " + getPanelCount() + ": Script Source";
            case 1: return "Step " + (index+1) + " Of " + getPanelCount() + ": Target Java Class";
            case 2: if (pnlCount == 5) return "Step " + (index+1) + " Of " + getPanelCount() + ": Script Dependencies";
                    else return "Step " + (index+1) + " Of " + getPanelCount() + ": Conversion Options";
            case 3: if (pnlCount == 5) return "Step " + (index+1) + " Of " + getPanelCount() + ": Conversion Options";
                    else return "Step " + (index+1) + " Of " + getPanelCount() + ": Conversion Progress";
            case 4: return "Step " + (index+1) + " Of " + getPanelCount() + ": Conversion Progress";
        }
        return null;
    }

    @Override
    protected boolean checkValues(int index) {
        
        // The current panel's values are saved first, so the checks below read the user's latest
        // input from cfg.
        saveValues();
        try {
            Boolean useFile = cfg.getBoolean(CFG_USE_FILE);
            switch (index) {
                case 0: 
                    // When the file option is chosen, the file is validated and replaces
                    // sourceFile. Otherwise the editor's file is kept, and it may be null.
                    File f = sourceFile;
                    if (useFile != null && useFile.booleanValue()) {
                        String s = cfg.getString(CFG_SOURCE_FILE);
                        if (s == null || s.isEmpty())
                            throw new IllegalArgumentException("Select a valid test script file please.");
                        f = new File(s);
                        if (!f.canRead())
                            throw new IllegalArgumentException("The script file either doesn't exist or can not be read.");
                        sourceFile = f;
                    }
                    
                    // The project is looked up through an open editor's compilation context first,
                    // then by file. When one is found, its script and binary paths override the
                    // save and class directories.
                    EditorPnl ed = MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(f, false, false);
                    ProjectBean pb = null;
                    if (ed != null && ed.getTestScript().getCompilationContext() != null)
                        pb = ed.getTestScript().getCompilationContext().getProject();
                    else pb = ScriptingContextImpl.getProject(f);
                    if (pb != null) {
                        cfg.setString(CFG_SAVE_DIR, pb.getScriptPath(2).getAbsolutePath());
                        cfg.setString(CFG_CLASS_DIR, pb.getScriptBinPath(2).getAbsolutePath());
                    }
                    return true;
                case 1:
                    String s;
                    // Validation failures from the JavaUtils checks and from the throws below are
                    // reported through the catch blocks at the end of this method.
                    String className = cfg.getString(CFG_CLASS_NAME);
                    JavaUtils.checkJavaClassName(className);
                    
                    String pkg = cfg.getString(CFG_PACKAGE);
                    // A blank package is rejected here, even though the package preference itself
                    // accepts an empty value.
                    if (pkg != null && !pkg.trim().isEmpty()) {
                        JavaUtils.checkJavaPackage(pkg);
                    } else throw new IllegalArgumentException("Please enter a valid package name.\n\n" +
                            "Though it is possible to place the Java classes into the root folder\n" +
                            "of the project path (so called \"default package\" in Java terminology),\n" +
                            "such classes may not be imported and they will not be visible to classes\n" +
                            "in other packages.");
                    
                    s = cfg.getString(CFG_SAVE_DIR);
                    if (s == null || s.isEmpty())
                        throw new IllegalArgumentException("Select a valid class path.");
                    f =  new File(s);
                    // Only an explicit No keeps the user on this step. Closing the prompt proceeds
                    // to create the directories.
                    if (!f.canRead()) {
                        int option = JOptionPane.showConfirmDialog(this,
                                "The class path " + f.getAbsolutePath() + "\n" +
                                "either doesn't exist or can not be read.\n\n" +
                                "Create?",
                                "Target path not available", JOptionPane.YES_NO_OPTION);
                        if (option == JOptionPane.NO_OPTION) 
                            return false;
                        
                        if (!f.mkdirs())
                            throw new IllegalArgumentException("Failed to create path " + f.getAbsolutePath());
                    }
                    // CFG_JAVA_FILE holds the path composed by populateJavaFile from the saved
                    // directory, package and class name.
                    f = new File(cfg.getString(CFG_JAVA_FILE));
                    if (f.exists()) {
                        if (f.isDirectory()) {
                            throw new IllegalArgumentException("The Java file " + f.getAbsolutePath() + "\n" +
                                "already exists and it is a directory.");
                        } 
                        
                        int option = JOptionPane.showConfirmDialog(this,
                                "The target Java file " + f.getAbsolutePath() + "\n" +
                                "already exists. Overwrite?",
                                "Java file exists", JOptionPane.YES_NO_OPTION);
                        // Overwriting requires an explicit Yes. Closing the prompt counts as a
                        // refusal.
                        if (option != JOptionPane.YES_OPTION) 
                            return false;
                    }
                    
                    // Reparse the references and remember if libraries need to be converted
                    Map<File,Object> map = populateReferences();
                    
                    // If the target path changed, clear the cached scripts
                    String path = cfg.getString(CFG_SAVE_DIR);
                    if (targetPath != null && !targetPath.equals(path))
                        cfg.remove(CFG_EXISTING_SCRIPT_MAP);
                    targetPath = path;
                    // A script with any references gets five panels, which inserts the library
                    // step at index 2. A script without references keeps four.
                    pnlCount = map.size() > 0 ? 5 : 4;
                    return true;
                case 2:
                    return true;
                case 3:
                    return true;
                case 4:
                    return true;
            }
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Throwable e) {
            Utils.showErrorDialog(this, "Internal Error", "Internal error:\n" + e.getMessage(), e, false);
            return false;
        }

        // Reached only for an index outside 0..4, which then blocks navigation.
        return false;
    }

    @Override
    protected boolean doOk() {
        // Save package
        UserConfiguration.getInstance().setString("java.packageName", cfg.getString(CFG_PACKAGE));
        UserConfiguration.saveConfiguration();
        return true;
    }
    
    @Override
    protected boolean canGoFurther(int index) {
        // On the last panel, Next depends on the final panel's validity. On the library panel, it
        // depends on that panel's validity. Every other panel always allows moving on.
        if (index == pnlCount - 1) {
            return pnlFinal != null && pnlFinal.isContentValid();
        } else {
            if (currentPanel.equals(pnlLibs))
                return pnlLibs.isContentValid();
            else return true;
        }
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public StyledDocument getSourceDocument() {
        return sourceDocument;
    }

    public void setSourceDocument(StyledDocument sourceDocument) {
        this.sourceDocument = sourceDocument;
    }
    
    @Override
    public void insertUpdate(DocumentEvent e) {
        // All three document events route here, so the target file path is recomputed on any text
        // change.
        populateJavaFile(pnlTwo);
    }
    
    @Override
    public void removeUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        insertUpdate(e);
    }
    
    /**
     * Joins the save directory, the package turned into directories, and the class name plus
     * ".java". On Unix, directory "/proj", package "a.b" and class "Test" give
     * "/proj/a/b/Test.java".
     */
    private void populateJavaFile(DefaultPreferencePanel pnl) {
        JTextField txt = ((FileComponent)pnl.getComponent(CFG_JAVA_FILE)).getTextField();
        String className = ((JTextField)pnl.getComponent(CFG_CLASS_NAME)).getText() + ".java";
        String pkg = ((JTextField)pnl.getComponent(CFG_PACKAGE)).getText();
        if (pkg == null)
            pkg = "";
        if (!pkg.isEmpty())
            pkg = pkg.replace(".", File.separator) + File.separator;
        String path = ((FileComponent)pnl.getComponent(CFG_SAVE_DIR)).getText();
        // The separator is appended only when missing, so "/proj" and "/proj/" produce the same
        // path.
        if (!path.endsWith(File.separator))
            path += File.separator;
        path += pkg + className;
        // Work is done only when the path actually changes, so the warning and the chooser
        // selection are not reset on every unrelated event.
        if (!path.equals(txt.getText())) {
            txt.setText(path);
            txt.setToolTipText(path);
            File f = new File(path);
            txt = (JTextField)pnl.getComponent("err");
            if (f.exists())
                txt.setText("Warning: The file exists and will be overwritten!");
            else txt.setText(null);
            // Set the selected file in the file chooser
            ((FileComponent)pnl.getComponent(CFG_JAVA_FILE)).getFileChooser().setSelectedFile(new File(path));
        }
    }

    private AdvancedConverter getConverter() {
        // The converter is created lazily unless one was supplied through setConverter.
        if (converter == null)
            converter = new AdvancedConverter();
        return converter;
    }

    public void setConverter(AdvancedConverter converter) {
        this.converter = converter;
    }
    
    /**
     * PropertyChangeListener
     * Reflect the Java class and package when the file is selected in the file chooser.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Derives the class name and package from the chosen file's path relative to the target
        // directory. For project "/proj" and file "/proj/a/b/Test.java", relPath is
        // "a/b/Test.java", giving class "Test" and package "a.b". Setting those fields fires the
        // document listeners, which rebuild the same path.
        File f = new File(evt.getNewValue().toString());
        String projectDir = ((FileComponent)pnlTwo.getComponent(CFG_SAVE_DIR)).getText();
       
        try {
            // Check that the file is a Java file in the project dir
            String relPath = Utils.getRelativePath(f, new File(projectDir));
            // The relative path must be possible and in the project path. 
            // If "..", something went wrong
            if (relPath == null || relPath.startsWith(".."))
                throw new IllegalArgumentException("The Java file you selected is not in the project path.\nSelect a file which is in the project path.");

            String fname = f.getName();
            if (!fname.endsWith(".java"))
                throw new IllegalArgumentException("The file you selected is not a Java one.\nSelect a file which is in the project path.");
            String className = fname.substring(0, fname.lastIndexOf("."));
            String pkgName = "";
            // A file directly in the project directory has no separator in its relative path and
            // gets an empty package.
            if (relPath.contains(File.separator)) {
                relPath = relPath.substring(0, relPath.lastIndexOf(File.separator));
                pkgName = relPath.replace(File.separator, ".");
            }

            ((JTextField)pnlTwo.getComponent(CFG_CLASS_NAME)).setText(className);
            ((JTextField)pnlTwo.getComponent(CFG_PACKAGE)).setText(pkgName);
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), 
                            "Java Source File Error", JOptionPane.ERROR_MESSAGE);
            // On a rejected choice, the chooser is pointed back at the project directory and the
            // field gets its previous text.
            FileComponent fc = ((FileComponent)pnlTwo.getComponent(CFG_JAVA_FILE));
            fc.getFileChooser().setSelectedFile(new File(projectDir));
            fc.getTextField().setText(evt.getOldValue().toString());
        } catch (Exception e) {
            Utils.showErrorDialog(this, "Internal Error", "Internal error:\n" + e.getMessage(), e, false);
        }
    }
}
