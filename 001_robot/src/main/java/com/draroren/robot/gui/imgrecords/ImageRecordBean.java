/*
 * Keeps, as a properties map tied to one image file, where a screen image came from: the script,
 * line and command text, the connected desktop, the project, the failure type and the template
 * files used. The values live in a companion file beside the image, named from the image's base
 * name plus ".properties". The create factories fill the map at once through init. The load
 * factory reads the companion file at once when asked to; otherwise getProperty reads it on first
 * use. init and initLocation find the script location, then pass the command's parameter map to
 * initTemplates, which resolves template files through getImageFiles; save writes the map back.
 */
package com.draroren.robot.gui.imgrecords;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.scripting.interpret.ScriptLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Extended {@code Properties} class whose properties persist the automation state
 * information related to an image record, such as the script location, the command
 * and the image templates it used.
 *
 */
public class ImageRecordBean extends Properties implements Comparable<ImageRecordBean> {

    /**
     * Companion properties file, built from the image's folder and base name; save writes to it
     * and getScriptFile resolves relative script paths against its folder.
     */
    private File file;
    private File imageFile;
    private BufferedImage screenImageData;
    /**
     * Tells getProperty whether a read of the companion file is still owed; the create constructor
     * sets it so that values just put are never overwritten by an older file on disk.
     */
    private boolean loaded = false;
    /**
     * Cached image length in bytes; any value of zero or less means "measure again" in getSize.
     */
    private long size = -1;
    /**
     * Keys under which values are stored in the companion file; renaming one means values saved
     * under the old key are no longer found.
     */
    private static final String TIME = "time";
    private static final String SCRIPT = "script";
    private static final String LINE = "line";
    static final String COMMAND = "command";
    static final String COMPILED_COMMAND = "compiledCommand";
    static final String COMMAND_NAME = "commandName";
    static final String TEMPLATES = "templates";
    static final String TEMPLATE_PATH = "templatePath";
    static final String TEMPLATE_FILES = "templateFiles";
    static final String TEMPLATE_TIME_STAMPS = "templateTimestamps";
    private static final String SUT = "sut";
    private static final String PROJECT = "project";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String RESOLVED_ON = "resolvedOn";
    private static final String FAILURE_TYPE = "failureType";

    /**
     * Shared pattern giving day, short month name, year and 12-hour time with an AM/PM marker.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy h:mma");
    /**
     * Placeholders are script file name, line number and formatted time, filled by toString.
     */
    private static final String messageFormat = "{0} line {1} ({2})";

    /** Object that may be used to persist a custom object. */
    private Object customObject;

    /**
     * Public factory method that creates and initializes the image properties
     * for the specified image file.
     * @param ctx the scripting context, may be null.
     * @param imageFile the File of the image.
     * @param failureType the failure type.
     * @return ImageRecordBean
     * @throws java.io.IOException
     */
    public static ImageRecordBean create(ScriptingContext ctx, File imageFile,
            int failureType) throws IOException {
        // The context supplies the script location, client, project and parameter map; with null,
        // init falls back to the active editor and main frame.
        return new ImageRecordBean(ctx, imageFile, failureType);
    }

    public static ImageRecordBean create(File imageFile) throws IOException {
        // Failure type -1 is stored when none is known, the same value the getters return for a
        // missing entry.
        return new ImageRecordBean(null, imageFile, -1);
    }

    public static ImageRecordBean load(File imageFile, boolean load) throws IOException {
        // With load false, nothing is read until the first getProperty call.
        return new ImageRecordBean(imageFile, load);
    }

    /**
     * ImageProperties Constructor.
     * @param ctx the scripting context, may be null.
     * @param imageFile The File of the image to which the information
     * should be persisted.
     * @param failureType the failure type.
     */
    protected ImageRecordBean(ScriptingContext ctx, File imageFile, int failureType) throws IOException {
        super();
        this.imageFile = imageFile;
        // For example "shot.png" gives "shot.properties" in the same folder.
        file = new File(imageFile.getParent(), getPropertyFileName(imageFile));
        // Marked loaded before init so that getProperty never reads an existing file over the
        // freshly gathered values.
        loaded = true;
        init(ctx, failureType);
    }

    /**
     * ImageProperties Constructor.
     * @param imageFile The File of the image to which the information
     * should be persisted.
     * @param load whether to load the properties immediately.
     */
    protected ImageRecordBean(File imageFile, boolean load) throws IOException {
        super();
        this.imageFile = imageFile;
        file = new File(imageFile.getParent(), getPropertyFileName(imageFile));
        // loaded stays false here, so the first getProperty call reads the file once more and
        // merges it into the same map.
        if (load) {
            loadImageProperties(imageFile);
        }
    }

    /**
     * Initializes the location of this image. 
     * @param commandName the command name.
     * @param element the DocumentElement that represents the command.
     * @param m the command parameters.
     * @param ti the interpret of the script.
     * @throws IOException
     */
    public void initLocation(String commandName, Element element, LinkedHashMap<String, Object> m, TestScriptInterpret ti) throws IOException {

        // Records the location from an explicit element and interpreter rather than from a
        // scripting context; the command text and line are stored only when an element is given.
        String command = element != null ? DocumentUtils.getElementText(element) : null;
        if (command != null) {
            put(COMMAND, command);
            int line = DocumentUtils.getLineForOffset(element.getDocument(),
                    element.getStartOffset());
            // Stored as the document line index plus one, so an element on index 0 is saved as
            // "1".
            put(LINE, Integer.toString(line + 1));
        }

        // Script file
        try {
            // The script path is stored relative to the properties file. If that fails for any
            // reason, the script file path itself is stored instead.
            put(SCRIPT, Utils.getRelativePath(new File(ti.getURI()), file));
        } catch (Exception ex) {
            put(SCRIPT, new File(ti.getURI()).getPath());
        }

        // Templates
        LinkedHashMap<String, Object> m2 = new LinkedHashMap<String, Object>();
        // The command name goes in first so it is the first key that initTemplates reads as the
        // command name; if m holds the same key, putAll replaces its value but the LinkedHashMap
        // keeps it in first place.
        m2.put(commandName, "");
        m2.putAll(m);
        // A null context makes initTemplates build a default one from the main frame.
        initTemplates(m2, ProjectBean.getCurrentProject(), null);
        
    }
    
    /**
     * The context is accepted as Object and used only when it is a ScriptingContext; every other
     * value takes the same path as null.
     */
    private void init(Object context, int failureType) throws IOException {
        ScriptingContext ctx = null;
        Editor ed = null;

        if (context instanceof ScriptingContext) {
            ctx = (ScriptingContext) context;
        }
        // Creation time in milliseconds since the epoch, read back by getTime.
        put(TIME, Long.toString(System.currentTimeMillis()));

        // Command and line
        Element elem = null;
        boolean isInEditableCode = true;
        String command = null;
        URI uri = null;

        // Labelled block so the stack search can leave both the loop and the surrounding branches
        // once a location is found.
        outer : {

            /*
             * SCRIPTING CONTEXT IS AVAILABLE - THIS INDICATES A COMMAND
             * EVALUATION; OTHERWISE A FREE COMPARISON.
             */
            if (ctx != null) {
                TestScriptInterpret interpret = ctx.getInterpret();
                uri = interpret.getURI();

                // The current element is read straight from the context only when the interpreter
                // has a URI and is of the TPR type; otherwise the execution stack is searched for
                // a location inside a script file.
                isInEditableCode = uri != null && interpret.getType() == TprTestScriptInterpret.TYPE;
                if (!isInEditableCode) {
                    
                    ScriptLocation sl;
                    Stack<ScriptLocation> stack = ctx.getExecutionLog().getStackCopy();
                    MainFrame mf = MainFrame.getInstance();
                    
                    // Use the first stack location that belongs to a script file
                    for (Iterator i = stack.iterator(); i.hasNext(); ) {
                        sl = (ScriptLocation) i.next();

                        if (sl.scriptFile != null) {
                            ed = null;
                            if (mf != null) {
                                try {
                                    // An open editor's document is preferred so the offset maps
                                    // into the text shown to the user; an IOException leaves ed
                                    // null and the interpreter's document is used instead.
                                    EditorPnl pnl = mf.getDocumentTabbedPane().getEditorForFile(sl.scriptFile, true, true);
                                    if (pnl != null) ed = pnl.getEditor();
                                } catch (IOException ex) { }
                            }
                            if (ed != null) {
                                Document doc = ed.getDocument();
                                elem = DocumentUtils.getElementForOffset(doc, sl.getOffset(doc));
                                uri = sl.scriptFile.toURI();
                            } else {
                                Document doc = interpret.getDocument();
                                elem = DocumentUtils.getElementForOffset(doc, sl.getOffset(doc));
                                uri = sl.scriptFile.toURI();
                            }
                            break outer;
                        }
                    }

                } else {
                    elem = (Element) ctx.get("CONTEXT_CURRENT_DOCUMENT_ELEMENT");
                }
            // CONTEXT IS NOT AVAILABLE
            } else {
                 
                // TRY TO GET THE ELEMENT FROM THE ACTIVE EDITOR AT THE CURRENT CARET POSITION
                MainFrame mf = MainFrame.getInstance();
                // Without a context the element under the caret of the active editor is taken; any
                // failure leaves elem null, and then no command or line is stored.
                EditorPnl pnl = mf == null ? null : mf.getActiveEditor();
                ed = pnl == null ? null : pnl.getEditor();
                if (ed != null) {
                    try {
                        elem = DocumentUtils.getElementForOffset(ed.getDocument(), ed.getCaretPosition());
                    } catch (Exception ex) {}
                }
            }
        }
        if (elem != null) {
            command = DocumentUtils.getElementText(elem);
        }

        // Command
        if (command != null) {
            put(COMMAND, command);
        }

        // Line
        if (elem != null) {
            int line = DocumentUtils.getLineForOffset(elem.getDocument(),
                    elem.getStartOffset());
            put(LINE, Integer.toString(line + 1));
        }

        // Script file
        if (uri == null && ed != null) {
            // Falls back to the script open in the editor when neither the context nor the stack
            // gave a URI.
            uri = ed.getEditorPnl().getTestScript().getURI();
        }

        if (uri != null) {
            File f = new File(uri);
            // Stored relative to the properties file; getScriptFile(false) turns it back into a
            // full path from the properties file's folder.
            put(SCRIPT, Utils.getRelativePath(f, file));
        }

        // SUT
        RemoteDesktopClient cl = null;
        if (ctx != null) {
            cl = ctx.getClient();
        } else {
            try {
                // Any exception, for example when no main frame exists, leaves cl null, and then
                // no desktop data is stored.
                cl = MainFrame.getInstance().getClient();
            } catch (Exception ex) { }
        }
        
        // Connection string and desktop size are stored only for a connected client, so getSUT and
        // getScreenSize return null otherwise.
        if (cl != null && cl.isConnected()) {
            put(SUT, cl.getConnectString());
            put(WIDTH, Integer.toString(cl.getDesktopWidth()));
            put(HEIGHT, Integer.toString(cl.getDesktopHeight()));
        }

        // Project
        ProjectBean p = null;
        if (ctx != null) {
            p = ctx.getProject();
        } else {
            p = ProjectBean.getCurrentProject();
        }

        if (p != null) {
            put(PROJECT, p.getProjectPath().getAbsolutePath());
        }

        // Always written, so a record made by create(File) holds "-1".
        put(FAILURE_TYPE, Integer.toString(failureType));

        // Templates
        LinkedHashMap<String, Object> params = null;
        // With a context the parameter map of the running command is used; without one the stored
        // command text is parsed again, and nothing is parsed when no command was found.
        if (ctx != null) {
            // The parameter map of the current command call is stored in the context
            params = (LinkedHashMap<String, Object>) ctx.get("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP");
        } else if (command != null) {
            params = TokenParserImpl.getParser().parse2map(command);
        }

        if (params != null) {
            initTemplates(params, p, ctx);
        }
    }

    /**
     * Initializes the details related to the image files passed as arguments to the
     * {@code compareTo} command.
     * @param params the command.
     * @param p the project context.
     * @param ctx the scripting context.
     */
    private void initTemplates(LinkedHashMap<String, Object> params,
            ProjectBean p, ScriptingContext ctx) throws IOException {
        // Both the command name and the template key choice rely on the first key of params being
        // the command name.
        put(COMPILED_COMMAND, ScriptUtils.getCommand(params));
        put(COMMAND_NAME, params.keySet().iterator().next());

        if (ctx == null) {
            // Without a scripting context a default one is created, with _TEMPLATE_DIR set to the
            // project's template path when a project is known.
            ctx = MainFrame.getInstance().getScriptHandler().createDefaultContext();
            if (p != null) {
                ctx.setVariable("_TEMPLATE_DIR", p.getTemplatePath());
            }
        }

        String cmd = (String) params.keySet().iterator().next();
        Object templates = null;
        // compareTo takes its images from "argument"; other commands from "template".
        if ("compareto".equalsIgnoreCase(cmd)) {
            templates = params.get("argument");
        } else {
            templates = params.get("template");
        }

        // Template files
        if (templates != null) {

            try {
                Map<File, Object> m = new LinkedHashMap<File, Object>();
                List<File> l = getImageFiles(ctx, params, m);

                // No template files were resolved
                if (l == null || l.isEmpty()) {
                    StringBuilder b = new StringBuilder();
                    if (templates instanceof List) {
                        for (Object o : ((List) templates)) {
                            if (o != null) {
                                if (b.length() > 0) b.append(';');
                                b.append(o.toString());
                            }
                        }
                    } else {
                        b.append(templates);
                    }

                    put(TEMPLATES, b.toString());
                    // The files exist
                } else {
                    // File paths and hex timestamps are joined in the same order, so position i in
                    // TEMPLATE_FILES and TEMPLATE_TIME_STAMPS describes the same file; a
                    // lastModified of 255 is stored as "ff", and a missing file gives "0".
                    File f = l.get(0);
                    StringBuilder sb = new StringBuilder(f.toString());
                    StringBuilder db = new StringBuilder(Long.toHexString(f.lastModified()));

                    for (int i = 1; i < l.size(); i++) {
                        f = l.get(i);
                        sb.append(';').append(f);
                        db.append(';').append(Long.toHexString(f.lastModified()));
                    }
                    put(TEMPLATE_FILES, sb.toString());
                    put(TEMPLATE_TIME_STAMPS, db.toString());
                    // A string argument is kept as written; a list is turned into the parser's
                    // file list text.
                    put(TEMPLATES,templates instanceof String ? templates.toString() : 
                        TokenParserImpl.getParser().fileListToString(l.toArray(new File[l.size()])));

                    File tp = ctx.getTemplateDir();
                    // The template folder is stored relative to the project when it lies inside
                    // it, otherwise as given.
                    if (p != null && FileUtils.contains(p.getProjectPath(), tp)) {
                        String relp = FileUtils.getRelativePath(tp, p.getProjectPath());
                        if (relp != null) {
                            tp = new File(relp);
                        }
                    }
                    put(TEMPLATE_PATH, tp.toString());

                }
            } catch (Exception se) {
                // Keys put before the exception stay in the map; the remaining template keys are
                // left unset.
                se.printStackTrace();
            }
        }
    }

    /**
     * Resolves the template files of a command; a null params falls back to the context's current
     * parameter map, and dirs is passed on to validateTemplateFileList. Returns null when there
     * are no params or templates. On a SyntaxErrorException it returns the list from the first
     * step, or null if that step failed or did not run.
     */
    static List<File> getImageFiles(ScriptingContext context, LinkedHashMap<String, Object> params, Map<File, Object> dirs) {
        if (params == null) {
            params = (LinkedHashMap<String, Object>) context.get("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP");
        }

        if (params != null) {
            Object templates = null;
            // Matches only the exact lower-case key, unlike the case-insensitive check in
            // initTemplates.
            if (params.containsKey("compareto")) {
                templates = params.get("argument");
            } else {
                templates = params.get("template");
            }

            if (templates != null) {
                List<File> l = null;
                try {
                    // A non-string value is first parsed into files and turned back into text, so
                    // both kinds go through the same string validation.
                    if (!(templates instanceof String)) {
                        l = CompareToCommand.parseAndValidateTemplates(templates, context, false, false, false);
                        templates = TokenParserImpl.getParser().fileListToString(l.toArray(new File[l.size()]));
                    }
                    l = CompareToCommand.validateTemplateFileList(templates.toString(), context, false, dirs);
                } catch (SyntaxErrorException se) {
                    se.printStackTrace();
                }
                return l;
            }
        }
        return null;
    }

    private String getPropertyFileName(File imageFile) {
        String name = imageFile.getName();
        // Only the last extension is cut and only when the dot is not the first character:
        // "a.b.png" gives "a.b.properties", ".png" gives ".png.properties", "readme" gives
        // "readme.properties".
        int i = name.lastIndexOf('.');
        if (i > 0) {
            name = name.substring(0, i);
        }
        return name + ".properties";
    }

    /**
     * Reads the properties that belong to the specified image file.
     * @param imageFile the image file.
     * @return true if the properties were loaded, false if the file is null.
     * @throws IOException
     */
    public boolean loadImageProperties(File imageFile) throws IOException {
        // A missing companion file makes FileInputStream throw, leaving imageFile unchanged; read
        // values are added to the map and replace entries with the same key.
        if (imageFile != null) {
            // file is set before the read, so it points to the new companion file even when the
            // read fails.
            file = new File(imageFile.getParent(), getPropertyFileName(imageFile));
            try (FileInputStream in = new FileInputStream(file)) {
                load(in);
            }
            this.imageFile = imageFile;

            return true;
        }
        return false;
    }

    public boolean save() throws IOException {
        // Returns false only when no companion file is set; store writes the whole map without a
        // header comment.
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                store(out, null);
            }
            return true;
        }
        return false;
    }

    @Override
    public String getProperty(String name) {
        // loaded is set before reading so that a failing read is tried once only and later calls
        // return whatever the map holds.
        if (!loaded) {
            loaded = true;
            try {
                loadImageProperties(imageFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return super.getProperty(name);
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        // Same one-time read as the single-argument form, so either getter can be called first.
        if (!loaded) {
            loaded = true;
            try {
                loadImageProperties(imageFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return super.getProperty(name, defaultValue);
    }

    public long getTime() {
        try {
            // A missing or non-numeric value makes parseLong throw, which is turned into -1; the
            // other numeric getters below do the same.
            return Long.parseLong(getProperty(TIME));
        } catch (Exception ex) {
            return -1;
        }
    }

    public long getResolveTime() {
        try {
            return Long.parseLong(getProperty(RESOLVED_ON));
        } catch (Exception ex) {
            return -1;
        }
    }

    public void setResolveTime(long time) {
        // Overwrites any earlier resolve time; it is kept only after save is called.
        put(RESOLVED_ON, Long.toString(time));
    }

    public String getCommand() {
        return getProperty(COMMAND);
    }

    public String getCompiledCommand() {
        return getProperty(COMPILED_COMMAND);
    }

    public String getTemplates() {
        return getProperty(TEMPLATES);
    }

    public String getTemplatePath() {
        return getProperty(TEMPLATE_PATH);
    }

    public int getLine() {
        try {
            return Integer.parseInt(getProperty(LINE));
        } catch (Exception ex) {
            return -1;
        }
    }

    public int getFailureType() {
        try {
            return Integer.parseInt(getProperty(FAILURE_TYPE));
        } catch (Exception ex) {
            return -1;
        }
    }

    public File getScriptFile(boolean relative) {
        String s = getProperty(SCRIPT);
        if (s != null) {
            if (relative) {
                // Relative mode returns the stored text as is, which is an absolute path when
                // initLocation had to fall back.
                return new File(s);
            } else {
                // Resolved against the companion file's folder, the reverse of what init stored.
                return new File(Utils.getFullPath(new File(file.getParent(), s)));
            }
        }
        return null;
    }

    public File getFile() {
        return file;
    }

    public File getImageFile() {
        return imageFile;
    }

    @Override
    public String toString() {
        File f = getScriptFile(true);
        if (f != null) {
            return MessageFormat.format(messageFormat, new Object[]{f.getName(), getLine(), getFormattedTime()});
        } else {
            return "<uninitialized>";
        }
    }

    public String formatDate(long time) {
        return dateFormat.format(new Date(time));
    }

    public String getFormattedTime() {
        // A missing time gives -1, which is formatted as the instant one millisecond before the
        // epoch.
        return dateFormat.format(new Date(getTime()));
    }

    public long getSize() {
        // Only a positive length is cached, so a missing or empty image is measured again on each
        // call.
        if (size <= 0) {
            if (imageFile != null) {
                size = imageFile.length();
            }
        }
        return size;
    }

    public String getSUT() {
        return getProperty(SUT);
    }

    public String getCommandName() {
        return getProperty(COMMAND_NAME);
    }

    public File getProject() {
        String s = getProperty(PROJECT);
        if (s != null) {
            // Holds the absolute project path stored by init, or null when none was recorded.
            return new File(s);
        }
        return null;
    }

    public Dimension getScreenSize() {
        try {
            // Null when either width or height is missing or not a number.
            return new Dimension(Integer.parseInt(getProperty(WIDTH)), Integer.parseInt(getProperty(HEIGHT)));
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int compareTo(ImageRecordBean o) {
        // The argument is compared to this record, so sorting puts image names in descending
        // order.
        return o.getImageFile().getName().compareTo(getImageFile().getName());
    }

    public BufferedImage getScreenImageData() {
        // Held only in memory; save writes the properties map only, so this image is not
        // persisted.
        return screenImageData;
    }

    public void setScreenImageData(BufferedImage imageData) {
        this.screenImageData = imageData;
    }

    public Object getCustomObject() {
        // Also held only in memory and never written by save.
        return customObject;
    }

    public void setCustomObject(Object customObject) {
        this.customObject = customObject;
    }
}
