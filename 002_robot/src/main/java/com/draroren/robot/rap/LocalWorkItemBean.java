package com.draroren.robot.rap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bean representing a local work item in the agent environment, i.e. a
 * file located at the agent local disk. It is either an executable package
 * (a <code>.zip</code> file) or a schedule in a project.
 */
class LocalWorkItemBean extends WorkItemBean {

    private final File file;
    private final File project;
    private boolean manuallyAdded = false;
    
    private Properties properties;

    /**
     * Schedule constructor: only .xml files are parsed, and properties stay null, so such a bean
     * is never treated as a package.
     */
    public LocalWorkItemBean(File file, File project) throws Exception {
        this.file = file;
        this.project = project;
        if (file != null && file.getName().toLowerCase().endsWith(".xml")) {
            populate(file);
        }
        this.properties = null;
    }
    
    /**
     * Package constructor: if the file is not a readable zip with a package.properties entry,
     * properties stay null and the bean counts as RAW.
     */
    public LocalWorkItemBean(File file) {
        this.file = file;
        this.project = null;
        properties = readProperties(file);
    }

    @Override
    public TYPE getType() {
        return isPackage() ? TYPE.EXECUTABLE_PACKAGE : TYPE.RAW;
    }
    
    /**
     * Checks whether the work item is found under the package directory of the installation
     * or not. The work items outside the package directory
     * are either added manually or taken from the old location (the project
     * being edited in RobotManager or the recently opened ones).
     * 
     * @return true if the work item can be manually removed from the queue.
     */
    public boolean isDev() {
        // Packages always return false; a RAW item is removable only when it lies outside the
        // package directory.
        if (getType() == TYPE.RAW) { // Remove info for raw items only 
            try {
                if (file != null) {
                    Tools t = Tools.getInstance();
                    // A work item physically located in the package directory
                    // is not allowed to remove. It has to be removed physically
                    // from the file system instead.
                    if (!t.contains(RAP3Constants.APP_PACKAGE_DIR, file)) {
                        return true;
                    }
                }
            } catch (Exception e) {
               return false;
            }
        }
        return false;
    }
    
    @Override
    boolean isLocal() {
        return true;
    }
    
    @Override
    String getPackageUID() {
        if (properties != null)
            return properties.getProperty("puid");
        return null;
    }
    
    /**
     * Returns the package version retrieved from the <code>package.properties</code>
     * file in the executable package.
     * @return the version or null if this isn't a package.
     */
    @Override
    String getVersion() {
        if (isPackage())
            return properties.getProperty("version");
        return null;
    }
    
    @Override
    public boolean isPackage() {
        // A bean created with a project is a schedule even if properties were set, so both
        // conditions are needed.
        return project == null && properties != null;
    }
    
    @Override
    public String getLabel() {
        if (project != null) // Raw schedule
            return project.getName() + "/" +  file.getName();
        else if (properties != null) {
            String s = properties.getProperty("name");
            if (s != null && !s.trim().isEmpty())
                return s;
        }
        return file.getName();
    }
    
    @Override 
    Boolean isWindowsSupported() {
        if (isPackage()) {
            String s = properties.getProperty("windows");
            if (s != null)
                return Boolean.parseBoolean(s);
        }
        return null;
    }
    
    @Override 
    Boolean isMacSupported() {
        if (isPackage()) {
            String s = properties.getProperty("mac");
            if (s != null)
                return Boolean.parseBoolean(s);
        }
        return null;
    }
    
    @Override 
    Boolean isLinuxSupported() {
        if (isPackage()) {
            String s = properties.getProperty("linux");
            if (s != null)
                return Boolean.parseBoolean(s);
        }
        return null;
    }
    
    public File getFile() {
        return file;
    }

    public File getProject() {
        return project;
    }
    
    /**
     * Indicates whether the file was added to the list manually (from a
     * different file system location) or not.
     * 
     * @return true if the work item was put on the list manually.
     */
    public boolean isManuallyAdded() {
        return manuallyAdded;
    }

    /**
     * Sets an indicator showing that the file was added to the work item table
     * manually.
     * 
     * @param manuallyAdded true if the file was added manually.
     */
    public void setManuallyAdded(boolean manuallyAdded) {
        this.manuallyAdded = manuallyAdded;
    }

    private void populate(File file) throws Exception {
        Document doc = Tools.getInstance().toDocument(file, true);
        NodeList nl = doc.getElementsByTagName("tprschedule");
        if (nl != null && nl.getLength() == 1) {
            Element e = (Element)nl.item(0);
            // getAttribute returns an empty string, not null, for a missing attribute, so this
            // null check never catches a missing uid.
            this.uid = e.getAttribute("uid"); // XXX: deal with missing uid
            if (uid == null) {
                throw new IOException("Missing 'uid': Not a schedule!");
            }
        } else
            throw new IOException("Missing 'tprschedule': Not a schedule!");
        // Set the schedule name (mandatory)
        nl = doc.getElementsByTagName("testsuite");
        if (nl != null && nl.getLength() == 1) {
            Element e = (Element)nl.item(0);
            this.name = e.getAttribute("name");
        } else
            throw new IOException("Missing 'testsuite': Not a schedule!");
    }
    
    /**
     * Reads the package properties file from the zip file.
     * 
     * @param file the zip package.
     * @return the properties or null if not found.
     */
    private Properties readProperties(File file) {
        if (file != null && file.getName().toLowerCase().endsWith(".zip")) { // A package
            FileSystem zipFileSystem = null;
            InputStream is = null;
            try {
                // Opens the zip as a read-only file system. A null class loader limits provider
                // lookup to the installed providers, which include the zip provider.
                zipFileSystem = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null);
                final Path versionPropertiesPath = zipFileSystem.getPath("/package.properties");
                Properties props = new Properties();
                is = Files.newInputStream(versionPropertiesPath);
                props.load(is);
                // Sets the inherited name and uid as a side effect, so they are filled in before
                // getProperties() is first used.
                name = props.getProperty("name");
                uid = props.getProperty("uid");
                return props;
            } catch (IOException e) { // Invalid ZIP
            } finally {
                if (is != null)
                    try { is.close(); } catch (IOException e) {}
                if (zipFileSystem != null)
                    try { zipFileSystem.close(); } catch (IOException e) {}
            }
        }
        return null;
    }
    
    public Properties getProperties() {
        return properties;
    }

    @Override
    public boolean isEncrypted() {
        return properties != null && Boolean.parseBoolean(properties.getProperty("encrypted"));
    }
    
    @Override
    boolean hasJava() {
        return properties != null && Boolean.valueOf(properties.getProperty("java"));
    }
    
    @Override
    boolean hasInstance() {
        return properties != null && "full".equalsIgnoreCase((String)properties.get("type"));
    }
    
    /**
     * Extracts a non-encrypted executable package to a destination folder and
     * returns the inner schedule file created as a new <code>LocalWorkItemBean</code>.
     * 
     * @param targetDir the directory where the package should be extracted to.
     * @param targetDirName the name of the project directory (optional).
     * @return the inner schedule file or null if the package has no
     * <code>autorun.json</code> file.
     * @throws IOException in case of I/O errors.
     * @throws Exception the schedule can't be read.
     * @throws IllegalStateException if the method is invoked on an encrypted
     * or raw work item.
     */
    LocalWorkItemBean expand(File targetDir, String targetDirName) throws IOException, Exception {
        if (!isEncrypted() && isPackage()) {
            File project = expand(getFile(), targetDir, targetDirName);
            File json = new File(project, "autorun.json");
            File script = null;
            if (json.canRead()) {
                FileInputStream fis = new FileInputStream(json);
                // A run script is taken from the key "r" first and then from "run". If neither is
                // present, the script is null and the returned bean has a null file.
                Map<?, ?> m = (Map<?, ?>) AbstractRequest.GSON.fromJson(Tools.read(fis, Charset.forName("UTF-8")).toString(), Object.class);
                Object s = m.get("r");
                if (s == null)
                    s = m.get("run");
                if (s != null)
                    script = new File(project, s.toString());
                fis.close();
                // autorun.json is deleted after it is read, so expanding the same project a second
                // time returns null.
                json.delete();
                return new LocalWorkItemBean(script, project);
            } else
                return null;
        } else
            throw new IllegalStateException("Only unencrypted packages can be expanded");
    }
    
    /**
     * Extracts the inner <code>project.zip</code> archive of the source zip
     * file to the location defined in the <code>targetDir</code> parameter. 
     * <p/>
     * The first top-level directory found in the archive is extracted under
     * the <code>targetDirName</code> name. If the <code>targetDirName</code>
     * argument isn't specified, the name of that directory is used, with
     * a numeric suffix appended if such a directory already exists.
     * 
     * @param sourceZip the zip archive to extract.
     * @param targetDir the target directory.
     * @param targetDirName the name of the target directory (optional).
     * @return the project directory.
     * @throws IOException in case of errors.
     */
    private static File expand(File sourceZip, File targetDir, String targetDirName) throws IOException {
        File zip = null;
        try {
            // Only a unique temp file name is needed; the empty file is deleted so the extract
            // call can create the file itself.
            zip = File.createTempFile("rapagentwi", ".zip");
            zip.delete();
            Tools.extract(sourceZip, "project.zip", false, zip);
            ZipEntry ze = null;
            int BUF_SIZE = 4096;
            byte[] buf = new byte[BUF_SIZE];
            String targetPath = targetDir.getAbsolutePath();
            if (!targetPath.endsWith(File.separator))
                targetPath += File.separator;
            // The canonical target ends with a separator, so a sibling folder such as "out2"
            // cannot pass the prefix check made for "out".
            String canonicalTarget = new File(targetPath).getCanonicalPath() + File.separator;
            ZipInputStream in = null;
            in = new ZipInputStream(new FileInputStream(zip));
            boolean debug = false;
            ze = in.getNextEntry();
            String insideDirName = null;
            while (ze != null) {
                String fileName = ze.toString();
                // The first entry that has a path decides the top-level folder name; entries
                // outside that folder keep their own names.
                if (insideDirName == null && fileName.contains("/")) {
                    String[] path = fileName.split("/");
                    insideDirName = path[0];
                    if (targetDirName == null) {
                        targetDirName = insideDirName;
                        int i = 2;
                        // With no name given, an existing folder causes a numeric suffix: "proj",
                        // then "proj2", "proj3" and so on until an unused name is found.
                        while (new File(targetDir, targetDirName).exists()) {
                            targetDirName = insideDirName + i;
                            i++;
                        }
                    }
                }
                if (fileName.equals(insideDirName) || fileName.startsWith(insideDirName + "/")) {
                    // Only the leading folder segment is renamed, for example "proj/a.xml" becomes
                    // "proj2/a.xml".
                    fileName = targetDirName + fileName.substring(insideDirName.length());
                }
                File f = new File(targetPath + fileName);
                // Reject entries resolving outside of the target directory
                if (!f.getCanonicalPath().startsWith(canonicalTarget))
                    throw new IOException("Invalid zip entry " + ze.getName());
                
                if (ze.isDirectory()) {
                    if (!f.exists()) {
                        if (!f.mkdirs())
                            throw new IOException("Failed to create directory " + f);
                    }
                } else {
                    f.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(f);
                    int n;
                    // Copies until the entry's stream reports its end with -1; read returns 0 only
                    // when asked for 0 bytes, so the loop ends.
                    while ((n = in.read(buf, 0, BUF_SIZE)) > -1)
                        out.write(buf, 0, n);
                    out.close();
                }
                in.closeEntry();
                ze = in.getNextEntry();
            }
            in.close();
        } finally {
            if (zip != null)
                zip.delete();
        }
        // If the archive has no entry containing a path separator and no name was given,
        // targetDirName stays null and the result is targetDir/"null".
        return new File(targetDir, targetDirName);
    }
    
}
