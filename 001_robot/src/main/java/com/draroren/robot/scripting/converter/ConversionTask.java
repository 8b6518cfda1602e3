package com.draroren.robot.scripting.converter;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.rap.components.DescriptionProvider;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.scripting.SyntaxErrorException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

/**
 * The conversion that the {@link JavaConverterDialog} runs with the values of its
 * configuration ({@link #cfg}, keys <code>ac.*</code>): the source script (the editor content or
 * a file) goes to the Java file, and each referenced script that is converted to a library to
 * its class under the target path. Nothing is written when a script fails to convert. The
 * written files are opened in editors as the options <code>ac.openFile</code> and
 * <code>ac.openLibs</code> say.
 */
public class ConversionTask implements Runnable, Measurable, DescriptionProvider {

    /** The values of the wizard. */
    UserConfiguration cfg;
    private JavaConverterDialog owner;
    private final AdvancedConverter converter = new AdvancedConverter();
    private volatile String description;
    private volatile float progress;
    /** The files written, after a successful run. */
    final List<File> files = new ArrayList<>();
    /** The failure of the run, or null. */
    volatile Exception error;

    /**
     * Sets the wizard whose source editor the task converts.
     * @param owner the wizard.
     */
    public void setOwner(JavaConverterDialog owner) {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            // A missing option counts as false.
            boolean editor = Boolean.TRUE.equals(cfg.getBoolean(JavaConverterDialog.CFG_USE_EDITOR));
            File source = editor ? owner.getSourceFile() : new File(cfg.getString(JavaConverterDialog.CFG_SOURCE_FILE));
            StyledDocument doc = editor ? owner.getSourceDocument() : null;
            Map<File, Object> references = (Map<File, Object>) cfg.getMap().get(JavaConverterDialog.CFG_REFERENCE_MAP);
            references = references == null ? new LinkedHashMap<>() : references;
            File javaFile = new File(cfg.getString(JavaConverterDialog.CFG_JAVA_FILE));
            List<Object[]> scripts = new ArrayList<>();
            // The main script comes first; an empty package gives ".Name", which convert writes
            // without a package line.
            scripts.add(new Object[]{source, cfg.getString(JavaConverterDialog.CFG_PACKAGE) + "." + cfg.getString(JavaConverterDialog.CFG_CLASS_NAME), javaFile});
            for (Map.Entry<File, Object> e : references.entrySet()) {
                if (e.getValue() instanceof String) {
                    String cls = (String) e.getValue();
                    // A library class "lib.Util" goes to lib/Util.java under the save directory.
                    scripts.add(new Object[]{e.getKey(), cls, new File(cfg.getString(JavaConverterDialog.CFG_SAVE_DIR), cls.replace('.', File.separatorChar) + ".java")});
                }
            }
            Map<File, String> sources = new LinkedHashMap<>();
            // All scripts are converted before anything is written, so a failed conversion leaves
            // no file.
            for (Object[] s : scripts) {
                File f = (File) s[0];
                description = "Converting " + (f == null ? "the editor content" : f.getName()) + " to " + s[1] + "...";
                // Only the main script uses the editor document; library scripts are read from
                // their files.
                sources.put((File) s[2], converter.convert(converter.preParse(f, s == scripts.get(0) ? doc : null), (String) s[1], (File) s[2], references));
                // The +1 leaves the last share of progress for writing; with 3 scripts progress
                // goes 0.25, 0.5 and 0.75, and then 1.
                progress = (float) sources.size() / (scripts.size() + 1);
            }
            for (Map.Entry<File, String> e : sources.entrySet()) {
                description = "Writing " + e.getKey().getPath() + "...";
                // The result of mkdirs is not checked; the write below fails when the directory is
                // missing.
                e.getKey().getParentFile().mkdirs();
                Files.write(e.getKey().toPath(), e.getValue().getBytes(StandardCharsets.UTF_8));
                files.add(e.getKey());
            }
            description = "Converted " + (files.size() == 1 ? "the script" : files.size() + " scripts") + " to "
                    + files.toString().replaceAll("^\\[|\\]$", "") + ".";
            open();
        } catch (Exception ex) {
            // The failure is kept for the dialog; progress still reaches 1 below.
            error = ex;
            description = getErrorMessage(ex);
        }
        progress = 1;
    }

    /** Opens the written files in editors, as the options say. */
    private void open() {
        MainFrame mf = MainFrame.getInstance();
        // The first file written is the main Java file, under openFile; the others are libraries,
        // under openLibs. Without a main frame nothing is opened.
        for (int i = 0; mf != null && i < files.size(); i++) {
            if (Boolean.TRUE.equals(cfg.getBoolean(i == 0 ? JavaConverterDialog.CFG_OPEN_FILE : JavaConverterDialog.CFG_OPEN_LIBS))) {
                File f = files.get(i);
                // Editors are opened on the Swing event thread, not on the task's thread.
                SwingUtilities.invokeLater(() -> {
                    try {
                        mf.getDocumentTabbedPane().getEditorForFile(f, true, true);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
    }

    private static String getErrorMessage(Exception ex) {
        if (ex instanceof SyntaxErrorException) {
            SyntaxErrorException e = (SyntaxErrorException) ex;
            return "The test script " + (e.getScriptFile() == null ? "" : e.getScriptFile().getName() + " ")
                    + "has an error at line " + (e.getLineIndex() + 1) + ": " + e.getMessage() + "\nNo file was written.";
        }
        return "The conversion failed: " + ex.getMessage();
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public String getProgressDescription() {
        return description;
    }
}
