package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.report.ReportProvider;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.Element;

/**
 * The Report command writes the report of the script run:
 * <code>Report &lt;file&gt; [desc="&lt;description&gt;"] [provider parameters]</code>. The
 * file extension selects the report provider; a relative file is resolved against the
 * <code>_REPORT_DIR</code> variable. The provider keeps the report up to date until the script
 * ends.
 */
public class ReportCommand extends AbstractCommandHandler {

    /** Class names of the report provider plugins. */
    private static final String[] PROVIDERS = {"com.draroren.robot.scripting.report.XSLReportProvider"};

    /**
     * This map is built on first use by the synchronized getter and is never rebuilt afterwards.
     */
    private static Map<String, List<ReportProvider>> formatToProvider;

    @Override
    public String[] getCommandNames() {
        return new String[]{"report"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    /**
     * Returns the report providers keyed by the file extensions they write (the first provider
     * of an extension writes it). A provider whose class is missing is left out.
     */
    public static synchronized Map<String, List<ReportProvider>> getFormatToProviderMap() {
        // The map is built only once, so a provider that failed to load stays missing for the rest
        // of the session.
        if (formatToProvider == null) {
            Map<String, List<ReportProvider>> m = new LinkedHashMap<>();
            for (String name : PROVIDERS) {
                try {
                    // Catching Throwable also covers NoClassDefFoundError, so a provider whose
                    // class or dependency is missing is only reported and then skipped.
                    ReportProvider rp = (ReportProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                    for (String ext : rp.getSupportedFormats()) {
                        // Extensions are stored in lower case. Providers are added in the order of
                        // PROVIDERS, so the first one listed wins an extension.
                        m.computeIfAbsent(ext.toLowerCase(), k -> new ArrayList<>()).add(rp);
                    }
                } catch (Throwable ex) {
                    System.out.println("Report provider " + name + " is not available: " + ex);
                }
            }
            formatToProvider = Collections.unmodifiableMap(m);
        }
        return formatToProvider;
    }

    /**
     * Resolves the report file specification of a Report command.
     * @param spec a file name (relative to _REPORT_DIR) or a File.
     * @param ctx the context of the run.
     * @return the report files.
     * @throws Exception when the specification is not a file.
     */
    public static File[] parseReportFiles(Object spec, ScriptingContext ctx) throws Exception {
        // An absolute File is returned as it is. A relative File is resolved by its name like a
        // string.
        if (spec instanceof File && ((File) spec).isAbsolute()) {
            return new File[]{(File) spec};
        }
        if (spec == null || spec.toString().trim().isEmpty()) {
            throw new IllegalArgumentException("No report file given.");
        }
        ScriptManager sm = ctx.getScriptManager();
        String name = spec.toString().trim();
        // Without a script manager the name is resolved against the working directory.
        String path = sm == null ? new File(name).getAbsolutePath() : sm.assembleFileName(name, ctx, "_REPORT_DIR");
        return new File[]{new File(path)};
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // A first argument that is also a key of values is a parameter and not the report file.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Report file is mandatory.");
        }
        Object spec = args.get(0);
        if (spec instanceof StringBuilder) {
            return;
        }
        // A name without an extension finds no provider and is rejected with the list of supported
        // formats.
        String ext = Utils.getExtension(spec.toString());
        List<ReportProvider> l = ext == null ? null : getFormatToProviderMap().get(ext.toLowerCase());
        ReportProvider rp = l == null ? null : l.get(0);
        if (rp == null) {
            throw new SyntaxErrorException("No report provider writes the format of '" + spec + "'. Supported formats: "
                    + getFormatToProviderMap().keySet());
        }
        Map<String, String> params = new HashMap<>();
        List<String> known = rp instanceof ExtendedParamsObject ? ((ExtendedParamsObject) rp).getParameters() : null;
        for (int i = 1; i < args.size(); i++) {
            String p = args.get(i).toString();
            // "desc" is always accepted. Other parameters are accepted only when the provider
            // lists them as an ExtendedParamsObject.
            if (!p.equals("desc") && (known == null || !known.contains(p))) {
                throw new SyntaxErrorException("Unknown Report parameter: '" + p + "'");
            }
            Object v = values.get(p);
            if (v instanceof StringBuilder) {
                return;
            }
            // A parameter given without a value is stored as "".
            params.put(p, v == null ? "" : v.toString());
        }
        if (variableContainer != null) {
            variableContainer.put("provider", rp);
            variableContainer.put("params", params);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new HashMap<>();
        validate(args, values, m, context);
        String spec = args.get(0).toString();
        File[] files;
        try {
            files = parseReportFiles(spec, context);
        } catch (Exception ex) {
            throw new SyntaxErrorException(ex.getMessage(), ex);
        }
        Map<String, String> params = (Map<String, String>) m.get("params");
        // The description moves to _REPORT_DESC and is removed, so the provider does not receive
        // it.
        if (params.containsKey("desc")) {
            context.setVariable("_REPORT_DESC", params.remove("desc"));
        }
        context.setVariable("_REPORT_FILE", files[0].getAbsolutePath());
        context.setVariable("_REPORT_FILENAME", files[0].getName());

        LinkedHashMap<Element, Object[]> reports;
        // The context is locked while the list is fetched or created, so concurrent Report
        // commands share one map.
        synchronized (context) {
            reports = (LinkedHashMap<Element, Object[]>) context.get(ScriptingContext.CONTEXT_REPORT_ELEMENT_LIST);
            if (reports == null) {
                reports = new LinkedHashMap<>();
                context.put(ScriptingContext.CONTEXT_REPORT_ELEMENT_LIST, reports);
            }
        }
        // An instance of the same provider class registered by an earlier Report command is
        // reused. If several match, the last one wins.
        Class<?> type = m.get("provider").getClass();
        ReportProvider rp = null;
        for (Object[] o : reports.values()) {
            if (type.isInstance(o[0])) {
                rp = (ReportProvider) o[0];
            }
        }
        try {
            if (rp == null) {
                rp = (ReportProvider) type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException ex) {
            throw new SyntaxErrorException("Failed to create the report provider: " + ex, ex);
        }
        // Entries are keyed by the current script element, so running the same element again
        // replaces its entry.
        reports.put((Element) context.get(ScriptingContext.CONTEXT_CURRENT_ELEMENT), new Object[]{rp, spec});
        Map<String, Object> p = new HashMap<>(params);
        // The provider gets the spec as it was written. The resolved path is available only in
        // _REPORT_FILE.
        p.put("filename", spec);
        return rp.create(context, p);
    }
}
