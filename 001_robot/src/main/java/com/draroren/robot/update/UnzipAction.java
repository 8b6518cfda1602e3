package com.draroren.robot.update;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a downloaded release ZIP file into the install folder. Installed files which
 * the user has modified are handled by the file policy chosen in the Update Manager.
 * Every installed file that gets overwritten is first backed up to a folder whose path is
 * saved in the configuration as <code>update.backupDir</code>.
 */
public class UnzipAction extends AbstractUpdateAction {

    /** Policy: keep the installed file. */
    private static final int KEEP = 0;
    /** Policy: keep the installed file and save the new one beside it. */
    private static final int KEEP_AND_COPY_NEW = 1;
    /** Policy: overwrite the installed file. */
    private static final int OVERWRITE = 2;
    /** Policy: overwrite the installed file and keep a copy of the old one beside it. */
    private static final int OVERWRITE_AND_COPY_OLD = 3;

    /** The ZIP file. */
    private File sourceFile;
    /** The build being installed. */
    private String targetBuild;
    /** Whether installed files without a policy are overwritten. */
    private boolean overwrite;
    /** The policies of modified files, keyed by the path relative to the install folder. */
    private Map<Object, Integer> filePolicy;

    /**
     * Sets the ZIP file to unpack.
     *
     * @param sourceFile The ZIP file.
     */
    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Sets the build being installed. It is the suffix of the copies of new files.
     *
     * @param targetBuild The build, for example <code>4.1.5-20160901.1</code>.
     */
    public void setTargetBuild(String targetBuild) {
        this.targetBuild = targetBuild;
    }

    /**
     * Returns the build being installed.
     *
     * @return The build or <code>null</code> if it is not known.
     */
    public String getTargetBuild() {
        return targetBuild;
    }

    /**
     * Sets whether installed files which have no policy are overwritten.
     *
     * @param overwrite true to overwrite them, false to keep them.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Sets the policies of modified files.
     *
     * @param filePolicy A map of paths relative to the install folder to the policy index:
     * 0 keep, 1 keep and copy the new file, 2 overwrite, 3 overwrite and copy the old file.
     */
    public void setFilePolicy(Map<Object, Integer> filePolicy) {
        this.filePolicy = filePolicy;
    }

    /**
     * Unpacks the ZIP file into the target folder.
     *
     * @param log The update log or <code>null</code>.
     * @throws IOException If the file cannot be read or a file cannot be written.
     */
    public void execute(PrintStream log) throws IOException {
        log(log, "Unpacking " + sourceFile + " to " + targetFile);
        String oldBuild = ApplicationSupport.APPLICATION_VERSION;
        // Copies of new files get the suffix "new" when the build is not known.
        String newBuild = targetBuild == null ? "new" : targetBuild;
        Map<String, Integer> policies = new HashMap<String, Integer>();
        if (filePolicy != null) {
            for (Map.Entry<Object, Integer> e : filePolicy.entrySet()) {
                // Keys use '/' like ZIP entry names, so the lookup by entry name finds them on
                // Windows too.
                policies.put(e.getKey().toString().replace(File.separatorChar, '/'), e.getValue());
            }
        }
        // The trailing separator keeps a sibling such as "app2" from passing the prefix test for
        // "app".
        String target = targetFile.getCanonicalPath() + File.separator;
        File backupDir = null;
        try (ZipFile zip = new ZipFile(sourceFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                String name = ze.getName();
                File f = new File(targetFile, name);
                // Canonical paths resolve "..", so such entries stop the whole unpack; the entries
                // written before stay.
                if (!f.getCanonicalPath().startsWith(target)) {
                    throw new IOException("Entry is outside of the install folder: " + name);
                }
                if (ze.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Files that are not installed yet are always written; policies only apply to
                // existing files.
                int policy = OVERWRITE;
                if (f.exists()) {
                    Integer p = policies.get(name);
                    // Without a policy, the overwrite flag decides between overwriting and
                    // keeping.
                    policy = p != null ? p : overwrite ? OVERWRITE : KEEP;
                }
                switch (policy) {
                    case KEEP:
                        log(log, "Kept " + name);
                        break;
                    case KEEP_AND_COPY_NEW:
                        // The new file goes beside the old one, e.g. "robot.cfg.4.1.5-20160901.1".
                        File copy = new File(f.getPath() + "." + newBuild);
                        Utils.copy(zip.getInputStream(ze), copy);
                        log(log, "Kept " + name + ", the new file is " + copy.getName());
                        break;
                    // Covers OVERWRITE, OVERWRITE_AND_COPY_OLD and any unknown policy index.
                    default:
                        if (f.exists()) {
                            // The backup folder is created only once, when the first existing file
                            // is overwritten; its path is saved in the configuration.
                            if (backupDir == null) {
                                String prefix = "robot_backup_" + oldBuild + "_";
                                File tmp = getTempDirectory();
                                backupDir = (tmp == null ? Files.createTempDirectory(prefix)
                                        : Files.createTempDirectory(tmp.toPath(), prefix)).toFile();
                                UserConfiguration.getInstance().setString("update.backupDir", backupDir.getAbsolutePath());
                                log(log, "Backup folder is " + backupDir);
                            }
                            // The backup keeps the entry's path relative to the install folder.
                            File b = new File(backupDir, name);
                            b.getParentFile().mkdirs();
                            Utils.copyFile(f, b);
                            if (policy == OVERWRITE_AND_COPY_OLD) {
                                // The old copy is named after the running version, e.g.
                                // "robot.cfg." plus APPLICATION_VERSION.
                                Utils.copyFile(f, new File(f.getPath() + "." + oldBuild));
                                log(log, "Copied the old " + name + " to " + f.getName() + "." + oldBuild);
                            }
                        } else {
                            // Parent folders are made because the ZIP need not list directory
                            // entries before their files.
                            f.getParentFile().mkdirs();
                        }
                        Utils.copy(zip.getInputStream(ze), f);
                        log(log, "Wrote " + name);
                }
            }
        }
    }

    /** Writes a line to the log if there is one. */
    private static void log(PrintStream log, String msg) {
        if (log != null) {
            log.println(msg);
        }
    }
}
