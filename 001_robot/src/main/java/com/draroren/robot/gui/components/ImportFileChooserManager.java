/*
 * Sets up a Swing JFileChooser for choosing an import target: a script file, a jar or zip archive,
 * or a directory used as a class path. setParameters must run first: it resolves the argument
 * against the script's folder or a default script directory, builds the three filters and picks
 * the starting filter, file and directory. setFileChooser then pushes that state into the chooser
 * and registers the manager as its property listener. propertyChange keeps the selection mode in
 * step with the filter: the class-path filter switches the chooser to directories only, and the
 * other filters switch it to files only.
 */
package com.draroren.robot.gui.components;

import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * An extension of the FileChooserManager to offer an intelligent file chooser
 * for imports in T-Plan Robot.
 *
 */
public class ImportFileChooserManager implements FileChooserManager, PropertyChangeListener {

    /**
     * Static soft reference, so every manager shares one view and the garbage collector may
     * reclaim it; getFileView builds a new one when it has been cleared.
     */
    private static SoftReference<TPlanFileView> fileView;
    /**
     * Width hint read through getColumns; it stays 30 unless setParameters receives an argument.
     */
    private int columns = 30;
    private List<FileFilter> filters = new ArrayList<FileFilter>();
    private File currentDir;
    private File selectedFile;
    private FileFilter selectedFilter;
    private FileFilter defaultFilter;
    private FileFilter scriptFilter;
    private FileFilter archiveFilter;
    private JavaClassPathFilter classPathFilter;
    private JFileChooser owner;

    private TPlanFileView getFileView() {

        // Try to get the file view from the singleton
        TPlanFileView fileView = ImportFileChooserManager.fileView == null ? null : ImportFileChooserManager.fileView.get();
        if (fileView == null) {
            fileView = new TPlanFileView();
            ImportFileChooserManager.fileView = new SoftReference<TPlanFileView>(fileView);
        }
        return fileView;
    }

    /**
     * Changes the caller's map: a relative "argument" is replaced by its full path, and
     * "dummy.relative" records whether it was relative.
     */
    public void setParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        
        // Set parameters of the method
        boolean isProp = interpret.getType() == TprTestScriptInterpret.TYPE;
        boolean hasUri = interpret.getURI() != null;
        String path = null;
        if (hasUri) {
            path = new File(interpret.getURI()).getParentFile().getAbsolutePath();
        } else {
            path = ProjectBean.getDefaultScriptDir(interpret.getType());
        }

        // Get filters for the import file chooser
        scriptFilter = new FileNameExtensionFilter("T-Plan Robot test scripts (*.tpr)", "tpr");
        archiveFilter = new FileNameExtensionFilter("Java Archives (*.jar, *.zip)", "jar", "zip");
        classPathFilter = new JavaClassPathFilter();
        filters.add(scriptFilter);
        filters.add(archiveFilter);
        filters.add(classPathFilter);
        defaultFilter = isProp ? scriptFilter : archiveFilter;
        selectedFilter = defaultFilter;

        // Get the selected file / folder
        if (parameters.containsKey("argument")) {
            String arg = parameters.get("argument").toString();
            File file = new File(arg);

            // Recorded before the argument is resolved below, so it reflects the value the caller
            // passed in.
            parameters.put("dummy.relative", !file.isAbsolute());

            if (!file.isAbsolute()) {
                file = new File(path, file.toString());
                arg = Utils.getFullPath(file);
                parameters.put("argument", arg);
            }
            selectedFile = file;
            currentDir = file.getParentFile();
            // For example, a 40-character path gives 0.75 × 40 = 30 columns and a 20-character
            // path gives 15.
            columns = (int)(0.75f * arg.length()); // Width derived from the path length

            // Get the last suitable file filter
            selectedFilter = getFileFilter(selectedFile, selectedFilter);
            
        } else {
            currentDir = new File(path);
        }
    }

    /**
     * A directory maps straight to the class-path filter; otherwise the first filter in list order
     * that accepts the file wins (scripts, then archives). A name such as "notes.txt" matches none
     * and yields null, and callers then use the accept-all filter.
     */
    private FileFilter getFileFilter(File selectedFile, FileFilter defaultFilter) {
        if (selectedFile == null) {
            return defaultFilter;
        } else if (selectedFile.isDirectory()) {
            return classPathFilter;
        }
        for (FileFilter filter : filters) {
            if (selectedFile != null && filter.accept(selectedFile)) {
                return filter;
            }
        }
        return null;
    }

    @Override
    public void setFileChooser(JFileChooser chooser) {
        // Detaches from the previous chooser so its events stop reaching a manager whose owner now
        // points elsewhere.
        if (owner != null) {
            owner.removePropertyChangeListener(this);
        }
        owner = chooser;
        if (chooser != null) {
            getFileView().setChooser(chooser);
            for (FileFilter f: filters) {
                chooser.addChoosableFileFilter(f);
            }
            // A null filter means the argument matched no filter, so the chooser shows all files.
            chooser.setFileFilter(selectedFilter == null ? chooser.getAcceptAllFileFilter() : selectedFilter);
            if (currentDir != null) {
                chooser.setCurrentDirectory(currentDir);
            }
            if (selectedFile != null) {
                chooser.setSelectedFile(selectedFile);
            }
            // Added last, so the filter and selection changes made above reach this listener only
            // if the chooser reports them later.
            chooser.addPropertyChangeListener(this);
        }
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Switch the file chooser directory/file selection mode as needed.
     *
     * @param evt
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // JComponent fires "ancestor" when it is added to or removed from a parent; a non-null new
        // value means the chooser was just placed in a hierarchy.
        if ("ancestor".equals(evt.getPropertyName()) && evt.getNewValue() != null) {
            File selected = owner.getSelectedFile();
            FileFilter filter = getFileFilter(selected, defaultFilter);
            if (filter == null) {
                filter = owner.getAcceptAllFileFilter();
            }
            // Nothing changes when the matching filter is already active. Otherwise, in directory
            // mode a selected directory becomes the current directory, and in any other case the
            // file is selected again.
            if (!filter.equals(owner.getFileFilter())) {
                owner.setFileFilter(filter);
                if (owner.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY && selected.isDirectory()) {
                    owner.setCurrentDirectory(selected);
                } else {
                    owner.setSelectedFile(selected);
                }
            }
        } else if ("fileFilterChanged".equals(evt.getPropertyName())) {
            FileFilter filter = owner.getFileFilter();
            // For example, picking the archive filter sets FILES_ONLY, and picking the class-path
            // filter sets DIRECTORIES_ONLY.
            int mode = filter.equals(classPathFilter) ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY;
            if (mode != owner.getFileSelectionMode()) {
                owner.setFileSelectionMode(mode);
            }
        }
    }

    /**
     * A FileFilter accepting directories as Java class paths.
     */
    private class JavaClassPathFilter extends FileFilter {

        @Override
        public boolean accept(File f) {
            // Any directory passes; its contents are not checked for class files.
            return f.isDirectory();
        }

        @Override
        public String getDescription() {
            return "Class paths with compiled Java test scripts (*.class)";
        }
    }
}
