package com.draroren.robot.rap;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Discovers local schedules in the recently used Robot projects and in the
 * projects stored in the package directory.
 */
class LocalWorkitemDiscoveryThread extends AbstractGUIThread implements FilenameFilter, RAP3Constants {
   
    static final String PROPERTY_WORKITEM_AVAILABLE = "workitemAvailable";
    static final int MODE_ALL = 0;
    static final int MODE_RECENTS = 1;
    static final int MODE_STORAGE = 2;
    
    // If the Robot configuration file is modified, the recently opened files refresh is run
    static long lastCfgStamp = -1L;
    
    private int mode = MODE_ALL;
    
    /**
     * Returns the last modified date of the Robot configuration file or -1 if unavailable.
     * @return the last modified time stamp or -1.
     */
    static long getRobotConfigFileStamp() {
        // Returns -1 when no configuration file is set or it can't be read, so a missing file is
        // also a state that can change.
        String cfgFile = Tools.getInstance().getRobotConfigFile();
        if (cfgFile != null) {
            File cfg = new File(cfgFile);
            if (cfg != null && cfg.canRead())
                return cfg.lastModified();
        }
        return -1L;
    }

    /**
     * Queries the date of the Robot configuration file and compares it to the
     * last known one. If it was modified, it restarts the recents discovery
     * process which fires PROPERTY_WORKITEM_AVAILABLE events.
     * 
     * @param listener the listener for the recents updates and the discovery
     * progress.
     */
    static void refreshOnRobotConfigFileChange(PropertyChangeListener listener) {
        long stamp = getRobotConfigFileStamp();
        // The stamp is updated before the thread starts, so repeated calls between file changes
        // start at most one refresh.
        if (stamp != lastCfgStamp) {
            lastCfgStamp = stamp;
            LocalWorkitemDiscoveryThread t = new LocalWorkitemDiscoveryThread(listener, MODE_RECENTS);
            t.start();
        }
    }
    
    public LocalWorkitemDiscoveryThread(PropertyChangeListener listener) {
        this(listener, MODE_ALL);
    }
    
    /**
     * Creates a new discovery thread.
     * 
     * @param listener the listener registered for a PROPERTY_WORKITEM_AVAILABLE
     * events.
     * @param mode if MODE_RECENTS is supplied, then recently opened projects 
     * are read from the Robot configuration. If MODE_STORAGE is supplied, then
     * the projects are searched for in the RAP package directory. MODE_ALL
     * does both.
     */
    public LocalWorkitemDiscoveryThread(PropertyChangeListener listener, int mode) {
        this.mode = mode;
        setListener(listener);
    }
    
    @Override
    public void run() {
        progress = 0.03f;
        fireStart();
        try {
            discoverWorkitems();
        } catch (Exception e) {
            fireFailure(e);
            return;
        } finally {
            progress = 1.0f;
            fireFinish();
        }
    }
    
    /**
     * Searches for schedules in the projects returned by
     * {@link #discoverRobotProjects()}.
     * From each project, it searches for schedules under the <code>
     * {PROJECT_DIR}/schedules</code> folder. A file found in more than one
     * location is reported only once. It searches for *.xml files and checks
     * whether they contain a <code>tprschedule</code> and a
     * <code>testsuite</code> tag.
     */
    private void discoverWorkitems() {
        // 1. Get the project directories
        List<String> l = discoverRobotProjects();
        // 2. For each project, search for schedules.
        progress = 0.1f;
        // The remaining 90% of the progress bar is split evenly between projects; with no projects
        // it stays at 0.1 until finish sets 1.0.
        float loopProgress = l.isEmpty() ? 0 : 0.9f / (float)l.size();
        List<File> found = new ArrayList<File>();
        for (String p : l) {
            if (isStopped())
                return;
            File dir = new File(p, "schedules");
            File[] files = dir.listFiles(this);
            if (files != null) {
                for (File f : files) {
                    // The same schedule file can appear under more than one configured project
                    // path, so it is reported only once.
                    if (!found.contains(f)) {
                        try {
                            // The constructor parses the XML and throws for files that are not
                            // schedules; those files are skipped silently.
                            LocalWorkItemBean b = new LocalWorkItemBean(f, dir.getParentFile());
                            found.add(f);
                            fire(PROPERTY_WORKITEM_AVAILABLE, null, b);
                        } catch (Exception ignore) {}
                    }
                }
            }
            progress = Math.min(1.0f, progress + loopProgress);
        }
    }
    
    /**
     * Returns the Robot projects. These are directories containing
     * sub-directories with schedules. They include:
     * <ul>
     * <li>the project of the recently opened schedule (excluding the schedule
     * file and the schedules folder itself)</li>
     * <li>lastProject</li>
     * <li>recent projects</li>
     * <li>project folders in the package directory</li>
     * </ul>
     * The configured projects are added only once.
     * 
     * @return the list of projects.
     */
    private List<String> discoverRobotProjects() {
        List<String> projects = new ArrayList<String>();
        if (mode == MODE_ALL || mode == MODE_RECENTS) {
            Properties p = Tools.getInstance().readRobotCfg();
            // The stamp is recorded here as well, so a full discovery keeps the next refresh check
            // from repeating the same recents scan.
            lastCfgStamp = getRobotConfigFileStamp();
            if (p != null) {
                String s = p.getProperty("schedule.recentSchedule");
                if (s != null && !s.isEmpty()) { // Current file in RobotManager (dev)
                    try {
                        // The parent of the parent turns ".../project/schedules/x.xml" into
                        // ".../project"; a path with too few levels gives null, which the catch
                        // skips.
                        File f = new File(s).getParentFile().getParentFile(); // Remove the schedule file name and 'schedules' folder
                        if (f.exists())
                            projects.add(f.getAbsolutePath());
                    } catch (Exception ignore) {}
                }
                s = p.getProperty("project.lastProject");
                if (s != null && !s.isEmpty()) { // The last project
                    File f = new File(s);
                    if (f.exists()) {
                        String fp = f.getAbsolutePath();
                        if (!projects.contains(fp))
                            projects.add(fp);
                    }
                }
                s = p.getProperty("project.recent");
                if (s != null && !s.isEmpty()) { // Other recent projects
                    // The recent projects are stored as one string separated by semicolons.
                    for (String pr : s.split("[;]")) {
                        File f = new File(pr);
                        if (f.exists()) {
                            String fp = f.getAbsolutePath();
                            if (!projects.contains(fp))
                                projects.add(fp);
                        }
                    }
                }
            }
        }
        if ((mode == MODE_ALL || mode == MODE_STORAGE) && APP_PACKAGE_DIR.canRead()) { // Search for project folders
            File fs[] = APP_PACKAGE_DIR.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    // Only folders containing a readable tprproject.xml count as projects; these
                    // are added without a duplicate check.
                    if (f.isDirectory() && new File(f, "tprproject.xml").canRead()) {
                        projects.add(f.getAbsolutePath());
                    }
                }
            }
        }
        return projects;
    }
    

    /**
     * Accepts  *.xml files.
     */
    @Override
    public boolean accept(File dir, String name) {
        if (name.toLowerCase().endsWith(".xml")) {
            return true;
        }
        return false;
    }
}
