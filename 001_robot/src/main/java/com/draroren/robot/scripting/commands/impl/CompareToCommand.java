package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ExtendedSearchCapabilities;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.imagecomparison.MultiFileBasedImageModule;
import com.draroren.robot.imagecomparison.MultiPassModule;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The CompareTo command compares the desktop with template images:
 * <code>CompareTo [&lt;template&gt;[;&lt;template&gt;...]] [passrate=&lt;0-100&gt;]
 * [method=&lt;method&gt;] [cmparea=x:&lt;n&gt;,y:&lt;n&gt;,w:&lt;n&gt;,h:&lt;n&gt;]
 * [&lt;method parameter&gt;=&lt;value&gt;...]</code>. A template is an image file or a folder of
 * images (a collection), relative ones are resolved against the <code>_TEMPLATE_DIR</code>
 * variable; the templates are tried in turn until one matches. The method is an image comparison
 * module (default "search2"), which also publishes its own variables; a method that needs no
 * template (e.g. "tocr") takes none. The command returns 0 on a match and 1 otherwise, and sets
 * <code>_COMPARETO_CLICK_X</code>, <code>_COMPARETO_CLICK_Y</code> and, numbered from 1,
 * <code>_COMPARETO_CLICK_X_n</code>, <code>_COMPARETO_CLICK_Y_n</code> to the click points of the
 * hits: the click point kept in the metadata of the matching template (see TemplateImageBean), or
 * the centre.
 */
public class CompareToCommand extends ImageCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"compareTo"};
    }

    /**
     * Returns the images of a template folder (a collection), sorted by name.
     * @param folder the folder.
     * @return the image files, empty when there is none.
     */
    public static List<File> retrieveImagesFromFolder(File folder) {
        // listFiles gives null for a non-folder or on an I/O error, which yields an empty list.
        List<File> l = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            List<String> ext = Utils.getSupportedImageExtensions();
            for (File f : files) {
                String e = Utils.getExtension(f);
                // The extension is compared in lower case, so "A.PNG" counts like "a.png".
                if (f.isFile() && e != null && ext.contains(e.toLowerCase())) {
                    l.add(f);
                }
            }
            // A null comparator sorts in the natural order of File.
            l.sort(null);
        }
        return l;
    }

    @Override
    public String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret) {
        return "Compare the desktop with template images";
    }

    @Override
    public List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        List<Preference> l = new ArrayList<>();
        add(l, "Templates", "argument", "Template image(s)", true);
        addComparisonParameters(l, parameters.get("method"), false);
        return l;
    }

    /** The comparison parameters of CompareTo and WaitFor besides the method's own ones. */
    static final List<String> PARAMS = Arrays.asList("passrate", "method", "cmparea");

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        ImageComparisonModule m = createModule(values.get("method"));
        // The first argument is a template list only when it has no value in values. In "CompareTo
        // passrate=90" the first argument is a parameter name, so there is no template.
        boolean template = !args.isEmpty() && !values.containsKey(args.get(0).toString());
        // No template is allowed only for a known module that needs no second image; an unresolved
        // method (null module) counts as needing one.
        if (!template && (m == null || m.isSecondImageRequired())) {
            throw new SyntaxErrorException("CompareTo requires the template image.");
        }
        if (template) {
            validateTemplates(args.get(0), context, m);
        }
        // The remaining names must be comparison or module parameters; with an unresolved method
        // any name passes.
        for (int i = template ? 1 : 0; i < args.size(); i++) {
            if (!isParameter(args.get(i).toString(), m)) {
                throw new SyntaxErrorException("Unknown CompareTo parameter: '" + args.get(i) + "'");
            }
        }
        validateParameters(m, values, context);
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        // Validated again at run time, when variable calls are resolved and no value is a
        // StringBuilder any more.
        validate(args, values, null, context);
        RemoteDesktopClient client = CommandSupport.getClient(context, RemoteDesktopClient.class, "CompareTo");
        boolean template = !args.isEmpty() && !values.containsKey(args.get(0).toString());
        float r = compare(template ? args.get(0) : null, values, context, client);
        // Only one retry: after a listener resolves the failure, the second result is final.
        if (r < 1f && reportFailure("compareto", args, values, context, false)) {
            r = compare(template ? args.get(0) : null, values, context, client);
        }
        return r >= 1f ? 0 : 1;
    }

    /**
     * Reports a failed comparison: it puts the command's parameters to the context
     * ("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP", the command name first, the templates of
     * CompareTo under "argument") and the line ("CONTEXT_CURRENT_DOCUMENT_ELEMENT"), fires the
     * script event 27 (mismatch) or 28 (template missing) with an int[1] response (the Image Doctor
     * listens to it). When a listener sets the response to 1 (the user chose to resolve the
     * failure), it waits until the script is resumed.
     * @param cmd the command name, "compareto" or "waitfor".
     * @param args the command arguments.
     * @param values the command parameters.
     * @param context the context.
     * @param missing true if a template image is missing.
     * @return true if the comparison should be repeated.
     */
    public static boolean reportFailure(String cmd, List args, Map values, ScriptingContext context, boolean missing) {
        LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        p.put(cmd, null);
        if (!args.isEmpty() && !values.containsKey(args.get(0).toString())) {
            p.put("argument", args.get(0));
        }
        for (Object k : values.keySet()) {
            p.put(k.toString(), values.get(k));
        }
        context.put("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP", p);
        Object e = context.get(ScriptingContext.CONTEXT_CURRENT_ELEMENT);
        if (e != null) {
            context.put("CONTEXT_CURRENT_DOCUMENT_ELEMENT", e);
        }
        // The response is read right after firing, so a listener must set it before
        // fireScriptEvent returns.
        int[] response = new int[1];
        TestScriptInterpret ti = context.getInterpret();
        ScriptEvent ev = new ScriptEvent(ti, ti, context, missing ? 28 : 27, response);
        if (context.getScriptManager() != null) {
            context.getScriptManager().fireScriptEvent(ev);
        }
        if (response[0] == 1) {
            // Polls every 250 ms while paused. A stop ends the wait and cancels the retry; with no
            // interpret there is no wait and the comparison is repeated.
            while (ti != null && ti.isPause() && !ti.isStop()) {
                Utils.sleep(250);
            }
            return ti == null || !ti.isStop();
        }
        return false;
    }

    /**
     * Parses a template list (a ';'-separated text, a list or an array of files and names) into
     * files; relative names are resolved against _TEMPLATE_DIR.
     * @param spec the templates.
     * @param context the context.
     * @param expandFolders true to list the images of folders instead of the folders.
     * @param mustExist true to fail for a file that does not exist.
     * @param mustBeImages true to fail for a file that is not a readable image.
     * @return the files.
     * @throws SyntaxErrorException for a missing or unreadable file, if asked to check.
     */
    public static List<File> parseAndValidateTemplates(Object spec, ScriptingContext context, boolean expandFolders,
            boolean mustExist, boolean mustBeImages) throws SyntaxErrorException {
        List<Object> names = new ArrayList<>();
        // Arrays and collections give their elements as they are; any other object is split at
        // ';'; null gives no templates.
        if (spec instanceof Object[]) {
            names.addAll(Arrays.asList((Object[]) spec));
        } else if (spec instanceof Collection) {
            names.addAll((Collection<?>) spec);
        } else if (spec != null) {
            names.addAll(Arrays.asList(spec.toString().split(";")));
        }
        ScriptManager sm = context.getScriptManager();
        List<File> l = new ArrayList<>();
        for (Object o : names) {
            String n = o.toString().trim();
            // File elements are taken as they are and are not resolved against _TEMPLATE_DIR.
            File f = o instanceof File || sm == null ? new File(n) : new File(sm.assembleFileName(n, context, "_TEMPLATE_DIR"));
            if (mustExist && !f.exists()) {
                throw new SyntaxErrorException("Template image " + f.getPath() + " does not exist.");
            }
            // With expandFolders a folder yields its images, possibly none; otherwise the folder
            // itself is kept.
            for (File i : expandFolders && f.isDirectory() ? retrieveImagesFromFolder(f) : Arrays.asList(f)) {
                if (mustBeImages) {
                    // Reading only checks the image; a file that cannot be read throws
                    // SyntaxErrorException.
                    read(i);
                }
                l.add(i);
            }
        }
        return l;
    }

    /**
     * Resolves a ';'-separated template list into image files: each folder is replaced by its
     * images, which are put to the map with the folder as the value.
     * @param list the templates.
     * @param context the context.
     * @param mustExist true to fail for a template that does not exist.
     * @param dirs the map to get the images listed from folders, may be null.
     * @return the image files, no folders.
     * @throws SyntaxErrorException for a missing template, if asked to check.
     */
    public static List<File> validateTemplateFileList(String list, ScriptingContext context, boolean mustExist,
            Map<File, Object> dirs) throws SyntaxErrorException {
        List<File> l = new ArrayList<>();
        // Folders are kept unexpanded here so each image can be mapped back to its folder.
        for (File f : parseAndValidateTemplates(list, context, false, mustExist, false)) {
            if (f.isDirectory()) {
                for (File i : retrieveImagesFromFolder(f)) {
                    l.add(i);
                    if (dirs != null) {
                        dirs.put(i, f);
                    }
                }
            } else {
                l.add(f);
            }
        }
        return l;
    }

    /**
     * Creates the module of a method.
     * @param method the method name, null for "search2", or a StringBuilder when not known yet.
     * @return the module, or null when the method is not known yet.
     * @throws SyntaxErrorException when no module has the name.
     */
    static ImageComparisonModule createModule(Object method) throws SyntaxErrorException {
        // A StringBuilder is an unresolved variable call, so the module check waits until run
        // time.
        if (method instanceof StringBuilder) {
            return null;
        }
        ImageComparisonModule m = ImageComparisonModuleFactory.getInstance().getModule(method == null ? "search2" : method.toString());
        if (m == null) {
            throw new SyntaxErrorException("Unknown image comparison method: '" + method + "'");
        }
        return m;
    }

    /**
     * Tests whether a name is a comparison parameter: one of {@link #PARAMS} or a parameter of the
     * module (any name when the module is not known yet).
     */
    static boolean isParameter(String p, ImageComparisonModule m) {
        return PARAMS.contains(p) || m == null
                || (m instanceof ExtendedParamsObject && ((ExtendedParamsObject) m).getParameters().contains(p));
    }

    /**
     * Checks the values of the comparison parameters and passes the module its parameters.
     */
    static void validateParameters(ImageComparisonModule m, Map values, ScriptingContext context) throws SyntaxErrorException {
        if (values.containsKey("passrate")) {
            validatePassRate(values.get("passrate"));
        }
        Object area = values.get("cmparea");
        // An unresolved area is left for the run-time check.
        if (area != null && !(area instanceof StringBuilder)) {
            context.getParser().parseRectangle(area.toString(), "cmparea");
        }
        if (m instanceof ExtendedParamsObject) {
            Map<String, String> params = new HashMap<>();
            for (String p : ((ExtendedParamsObject) m).getParameters()) {
                Object v = values.get(p);
                // A single unresolved value skips handing any parameters to the module; the
                // run-time validation hands them over.
                if (v instanceof StringBuilder) {
                    return;
                } else if (v != null) {
                    params.put(p, v.toString());
                }
            }
            try {
                ((ExtendedParamsObject) m).setParameters(params);
            } catch (IllegalArgumentException ex) {
                throw new SyntaxErrorException(ex.getMessage());
            }
        }
    }

    /**
     * Compares the desktop of a client with templates.
     * @param spec the templates, null for a method that needs none.
     * @param values the command parameters.
     * @param context the context.
     * @param client the client.
     * @return the result of the comparison: 1 (or more) when a template matched.
     * @throws SyntaxErrorException when a parameter is invalid or a template cannot be read.
     */
    static float compare(Object spec, Map values, ScriptingContext context, RemoteDesktopClient client) throws SyntaxErrorException {
        ImageComparisonModule m = createModule(values.get("method"));
        validateParameters(m, values, context);
        Object a = values.get("cmparea");
        Rectangle area = a == null ? null : context.getParser().parseRectangle(a.toString(), "cmparea");
        Object pr = values.get("passrate");
        // "90%" and "90" both give 0.9. Without passrate the module's default is used, or 1 (an
        // exact match) for a module that has none.
        float passRate = pr != null ? Float.parseFloat(pr.toString().trim().replace("%", "")) / 100f
                : m instanceof AdvancedImageComparisonModule ? ((AdvancedImageComparisonModule) m).getDefaultPassRate() : 1f;
        Image desktop = client.getImage();
        List<File> files = new ArrayList<>();
        for (File f : spec == null ? new File[0] : CommandSupport.parseTemplates(spec, context)) {
            // Folders are expanded to their images unless the module takes folders itself.
            files.addAll(f.isDirectory() && !isCollectionModule(m) ? retrieveImagesFromFolder(f) : Arrays.asList(f));
        }
        float r = 0;
        Image template = null;
        File matched = null;
        List<Map<String, String>> passes = m instanceof MultiPassModule ? ((MultiPassModule) m).getConfigurations() : null;
        try {
            if (isCollectionModule(m)) {
                ((MultiFileBasedImageModule) m).setBaseImageFiles(files);
            }
            // At least one pass runs even with no files, so a method that needs no template still
            // compares once. The loop stops at the first result of 1 or more.
            for (int i = 0; i < Math.max(files.size(), 1) && r < 1f; i++) {
                // A collection module already has its files, so template stays null and
                // setBaseImage is never called for it.
                if (!files.isEmpty() && !isCollectionModule(m)) {
                    template = read(files.get(i));
                    matched = files.get(i);
                }
                // A multi-pass module tries each configuration in turn and is told the index of
                // the one in use.
                for (int j = 0; j < (passes == null ? 1 : passes.size()) && r < 1f; j++) {
                    if (passes != null) {
                        ((ExtendedParamsObject) m).setParameters(passes.get(j));
                        ((MultiPassModule) m).setMatchingConfigurationIndex(j);
                    }
                    if (template != null) {
                        m.setBaseImage(template);
                    }
                    r = m.compareToBaseImage(desktop, area, null, context, passRate);
                }
            }
        } catch (RuntimeException ex) {
            // Runtime errors of a module reach the caller as SyntaxErrorException, with the
            // original as the cause.
            throw new SyntaxErrorException(ex.getMessage(), ex);
        }
        // Numbered click variables of an earlier call are removed from 1 upward until the first
        // missing X, so fewer hits leave no stale numbers.
        for (int i = 1; context.getVariables().remove("_COMPARETO_CLICK_X_" + i) != null; i++) {
            context.getVariables().remove("_COMPARETO_CLICK_Y_" + i);
        }
        List<Rectangle> hits = new ArrayList<>();
        // A module with its own hit list gives rectangles. Otherwise the context's hit points are
        // top-left corners sized like the template.
        if (m instanceof ExtendedSearchCapabilities) {
            if (((ExtendedSearchCapabilities) m).getHits() != null) {
                hits.addAll(((ExtendedSearchCapabilities) m).getHits());
            }
        } else if (template != null && context.getSearchHits() != null) {
            for (Point p : context.getSearchHits()) {
                hits.add(new Rectangle(p.x, p.y, template.getWidth(null), template.getHeight(null)));
            }
        }
        // Metadata of the last template read, which is the matching one when r >= 1.
        TemplateImageBean meta = getMetadata(matched);
        Point cp = meta == null ? null : meta.getClickPoint();
        Rectangle source = meta == null ? null : meta.getSourceRectangle();
        // Set only on a match; after a miss, values from an earlier call stay.
        if (source != null && r >= 1f) {
            // Where the template was cut from, to tell whether the component has moved
            context.setVariable("_COMPARETO_SOURCE_X", source.x);
            context.setVariable("_COMPARETO_SOURCE_Y", source.y);
        }
        for (int i = 0; i < hits.size() && r >= 1f; i++) {
            Rectangle h = hits.get(i);
            // The click point is an offset from the hit's top-left corner; without one the centre
            // is used. Example: hit (100, 40, 20, 10) gives (110, 45), and click point (3, 4)
            // gives (103, 44).
            int x = h.x + (cp == null ? h.width / 2 : cp.x);
            int y = h.y + (cp == null ? h.height / 2 : cp.y);
            context.setVariable("_COMPARETO_CLICK_X_" + (i + 1), x);
            context.setVariable("_COMPARETO_CLICK_Y_" + (i + 1), y);
            // The unnumbered variables always hold the first hit.
            if (i == 0) {
                context.setVariable("_COMPARETO_CLICK_X", x);
                context.setVariable("_COMPARETO_CLICK_Y", y);
            }
        }
        return r;
    }

    /** Returns the metadata of a template image (click point, source rectangle), or null. */
    private static TemplateImageBean getMetadata(File template) {
        TemplateImageBean b = new TemplateImageBean();
        try {
            // A false result and an I/O error both mean no metadata.
            return template != null && b.loadImageProperties(template) ? b : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static Image read(File f) throws SyntaxErrorException {
        try {
            // ImageIO.read returns null when no reader handles the format; that case and an I/O
            // error end in the same error.
            Image img = ImageIO.read(f);
            if (img != null) {
                return img;
            }
        } catch (IOException ex) {
            // reported below
        }
        throw new SyntaxErrorException("Cannot read the template image " + f.getPath());
    }

    /** Tests whether a module takes folders (e.g. character collections) rather than images. */
    private static boolean isCollectionModule(ImageComparisonModule m) {
        // A module that also accepts plain images is treated as an image module, so folders are
        // expanded for it.
        return m instanceof MultiFileBasedImageModule && !((MultiFileBasedImageModule) m).isBaseImageAsImageSupported();
    }

    /**
     * Checks that the templates exist and that every folder among them holds images, unless the
     * module takes folders.
     */
    static void validateTemplates(Object spec, ScriptingContext context, ImageComparisonModule m) throws SyntaxErrorException {
        if (spec instanceof StringBuilder) {
            return;
        }
        for (File f : CommandSupport.parseTemplates(spec, context)) {
            // An empty folder fails at validation rather than at run time, except for modules that
            // take folders.
            if (f.isDirectory() && !isCollectionModule(m) && retrieveImagesFromFolder(f).isEmpty()) {
                throw new SyntaxErrorException("The template folder " + f.getPath() + " holds no images.");
            }
        }
    }

    /**
     * Checks a pass rate: a number from 0 to 100, optionally followed by %.
     */
    static void validatePassRate(Object v) throws SyntaxErrorException {
        if (v instanceof StringBuilder) {
            return;
        }
        try {
            float f = Float.parseFloat(String.valueOf(v).trim().replace("%", ""));
            if (f < 0 || f > 100) {
                // An out-of-range value gets the same error message as text that is not a number.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {
            throw new SyntaxErrorException("Invalid pass rate '" + v + "', expected 0 to 100.");
        }
    }
}
