package com.draroren.robot.util;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.rap.Tools;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Static helpers for files: reading, writing, copying, moving, renaming and deleting them, and
 * working with their paths. Where the agent's {@link Tools} has the same logic, the call is
 * passed on to it.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the application JAR file, or null if the application does not run from a JAR file.
     */
    public static File getJarFile() {
        return Tools.getJarFile();
    }

    /**
     * Extracts a file from a JAR or ZIP file. The entry is looked up by its path and, if there is
     * no such path, by its file name anywhere in the archive.
     * @param jar the archive.
     * @param entry the path or name of the entry.
     * @param overwrite false to keep an existing target file and not extract.
     * @param target the file to extract to.
     * @return the target file, or null if the archive has no such entry.
     * @throws IOException if reading or writing fails.
     */
    public static Object extract(File jar, String entry, boolean overwrite, File target) throws IOException {
        if (!overwrite && target.exists()) {
            return target;
        }
        return Tools.extract(jar, entry, true, target);
    }

    /**
     * Reads a text file.
     * @param f the file.
     * @param encoding the character set, or null for the platform default.
     * @return the content.
     * @throws IOException if the file cannot be read.
     */
    public static CharSequence read(File f, Charset encoding) throws IOException {
        return Tools.read(f, encoding);
    }

    /**
     * Writes a text file, replacing its content.
     * @param f the file.
     * @param content the text.
     * @param encoding the character set name, or null for the platform default.
     * @throws IOException if the file cannot be written.
     */
    public static void write(File f, String content, String encoding) throws IOException {
        Tools.write(f, content, encoding);
    }

    /**
     * Deletes a file, or a folder with all its content.
     * @param f the file or folder.
     * @param counter if not null, the number of deleted files and folders is added to counter[0].
     * @param dryRun true to only count what would be deleted.
     * @throws IOException if something cannot be deleted.
     */
    public static void delete(File f, int[] counter, boolean dryRun) throws IOException {
        Tools.delete(f, counter, dryRun);
    }

    /**
     * Copies a file.
     * @param in the source file.
     * @param out the target file, overwritten if it exists.
     * @throws IOException if the copy fails.
     */
    public static void copyFile(File in, File out) throws IOException {
        Tools.copyFile(in, out);
    }

    /**
     * Returns true if the folder contains the file anywhere in its tree.
     */
    public static boolean contains(File dir, File f) {
        return Tools.contains(dir, f);
    }

    /**
     * Returns the path of a file relative to another file or folder.
     * @param f the file.
     * @param base the file or folder the path starts from.
     * @return the relative path, or null if the two have no common parent.
     * @throws IOException if a canonical path cannot be found.
     */
    public static String getRelativePath(File f, File base) throws IOException {
        return Tools.getRelativePath(f, base);
    }

    /**
     * Returns true if parent is a folder above f (f itself does not count).
     */
    public static boolean isParent(File f, File parent) {
        return Tools.isParent(f, parent);
    }

    /**
     * Returns the canonical path of a file, or its absolute path if the canonical one cannot be
     * found.
     */
    public static String getFullPath(File f) {
        return Tools.getFullPath(f);
    }

    /**
     * Returns the extension of a file name without the dot, or null if it has none.
     */
    public static String getExtension(String name) {
        return Utils.getExtension(name);
    }

    /**
     * Searches a folder and all its subfolders for files of the given name, see
     * {@link Utils#findFile(File, String, List, boolean, boolean, FileFilter, Stoppable)}.
     */
    public static List<File> findFile(File dir, String name, List<File> out, boolean regex, boolean includeDirectories,
            FileFilter filter, Stoppable stopper) {
        return Utils.findFile(dir, name, out, regex, includeDirectories, filter, stopper);
    }

    /**
     * Moves or copies files and folders into a folder.
     * @param owner the owner of the dialogs, may be null.
     * @param files the files and folders.
     * @param targetDir the folder to move or copy them into.
     * @param copy true to copy, false to move.
     * @param askOverwrite true to ask the user what to do with a file that exists in the target
     * folder; false to leave such a file out.
     * @param showErrors true to tell the user about a failure.
     * @param changes if not null, receives every moved or copied file mapped to its new file; for
     * a folder, every file in it.
     * @return true if all files were moved or copied, or left out on the user's request; false if
     * an operation failed or the user cancelled.
     */
    public static boolean moveOrCopy(Window owner, File[] files, File targetDir, boolean copy, boolean askOverwrite,
            boolean showErrors, Map<File, File> changes) {
        for (File f : files) {
            File target = new File(targetDir, f.getName());
            if (target.equals(f)) {
                continue;
            }
            int result = transfer(owner, f, target, copy, askOverwrite, showErrors, changes);
            if (result < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renames (moves) or copies a file or folder to the given target.
     * @param owner the owner of the dialogs, may be null.
     * @param source the file or folder.
     * @param target the new file.
     * @param copy true to copy, false to rename.
     * @param interactive true to ask the user before replacing an existing target and to tell
     * the user about a failure; false to fail silently when the target exists.
     * @param changes if not null, receives every renamed or copied file mapped to its new file;
     * for a folder, every file in it.
     * @return true if the file was renamed or copied.
     */
    public static boolean rename(Component owner, File source, File target, boolean copy, boolean interactive,
            Map<File, File> changes) {
        return transfer(owner, source, target, copy, interactive, interactive, changes) > 0;
    }

    /**
     * Moves or copies one file or folder.
     * @return 1 when done, 0 when left out, -1 on failure or cancel.
     */
    private static int transfer(Component owner, File source, File target, boolean copy, boolean ask,
            boolean showErrors, Map<File, File> changes) {
        String op = copy ? "copy" : "move";
        try {
            if (source.isDirectory() && (target.equals(source) || Tools.isParent(target, source))) {
                throw new IOException("Cannot " + op + " a folder into itself.");
            }
            if (target.exists()) {
                if (!ask) {
                    return 0;
                }
                String[] opts = {"Overwrite", "Skip", "Cancel"};
                Icon[] icons = {ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("ok15.gif"),
                    ApplicationSupport.getImageIcon("cancel16.png")};
                int option = Utils.showMessageDialog(owner, "File Exists", "<html><body>"
                        + (target.isDirectory() ? "Folder " : "File ") + "<b>" + target.getAbsolutePath()
                        + "</b> already exists.<br>Would you like to overwrite it?</body></html>",
                        null, opts, icons, opts[1]);
                if (option == 1) {
                    return 0;
                } else if (option != 0) {
                    return -1;
                }
                if (Tools.isParent(source, target)) {
                    throw new IOException("Cannot overwrite a folder that contains " + source.getAbsolutePath() + ".");
                }
                delete(target, null, false);
            }
            if (!copy && source.renameTo(target)) {
                record(source, target, changes, true);
                return 1;
            }
            if (source.isDirectory()) {
                Utils.copyDirectoryContent(source, target, null, null);
            } else {
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                copyFile(source, target);
            }
            if (!copy) {
                delete(source, null, false);
            }
            record(source, target, changes, !copy);
            return 1;
        } catch (IOException ex) {
            if (showErrors) {
                Utils.showErrorDialog(owner, "Failed to " + op + " " + source.getName(), "Failed to " + op + " "
                        + source.getAbsolutePath() + "\nto " + target.getAbsolutePath() + ":\n" + ex.getMessage(), ex, true);
            }
            return -1;
        }
    }

    /**
     * Maps the source file to the target file, or each file of a source folder to the file of
     * the same relative path in the target folder. A moved script open in an editor takes its
     * new file, so saving it writes there.
     */
    private static void record(File source, File target, Map<File, File> changes, boolean moved) {
        if (changes == null && !moved) {
            return;
        }
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files != null) {
                for (File f : files) {
                    record(new File(source, f.getName()), f, changes, moved);
                }
            }
        } else {
            if (changes != null) {
                changes.put(source, target);
            }
            MainFrame mf = MainFrame.getInstance();
            try {
                EditorPnl ed = moved && mf != null ? mf.getDocumentTabbedPane().getEditorForFile(source, false, false) : null;
                if (ed != null) {
                    ed.getTestScript().setURI(target.toURI(), false);
                    mf.getDocumentTabbedPane().propertyChange(new PropertyChangeEvent(ed, "file", source, target));
                }
            } catch (IOException ex) {
                // Neither call reads a file
            }
        }
    }
}
