package com.draroren.robot.gui.update;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.update.AbstractUpdateAction;
import com.draroren.robot.update.UnzipAction;
import com.draroren.robot.update.UpdateManager;

import java.util.List;
import java.util.Map;

/**
 * A release listed in the Update Manager: the attributes of a <code>release</code> element
 * of the release descriptor (build, url, size, cksum, type, platform, ...) and its
 * description under the key <code>desc</code>.
 */
public class ReleaseObject {

    /** The build recommended for update, or <code>null</code>. */
    static String bestBuild;
    /** The newest build by date, or <code>null</code>. */
    static String newestBuild;

    /** The release attributes. */
    private final Map<String, String> atts;

    /**
     * Creates a release.
     *
     * @param atts The release attributes.
     */
    public ReleaseObject(Map<String, String> atts) {
        this.atts = atts;
    }

    /**
     * Returns a release attribute.
     *
     * @param name The attribute name, for example <code>build</code> or <code>url</code>.
     * @return The value or <code>null</code>.
     */
    public String getAttribute(String name) {
        return atts.get(name);
    }

    /**
     * Returns the release description.
     *
     * @return The description (usually HTML) or <code>null</code>.
     */
    public String getDescription() {
        return atts.get("desc");
    }

    /**
     * Returns <code>true</code> if this release is planned to be installed on exit.
     *
     * @return true or false.
     */
    public boolean isScheduled() {
        // With no planned updates (null or empty), the release is not scheduled.
        List<AbstractUpdateAction> l = UpdateManager.getInstance().getPlannedUpdates();
        if (l != null) {
            for (AbstractUpdateAction a : l) {
                // Only unzip actions carry a target build, and a release without a build never
                // matches.
                if (a instanceof UnzipAction && getAttribute("build") != null
                        && getAttribute("build").equals(((UnzipAction)a).getTargetBuild())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns <code>true</code> if this release is the installed one.
     *
     * @return true or false.
     */
    public boolean isInstalled() {
        // The constant is the receiver, so a missing build gives false.
        return ApplicationSupport.APPLICATION_VERSION.equals(getAttribute("build"));
    }

    /**
     * Returns <code>true</code> if this release can be installed here: it has a URL and
     * it is for all platforms or for this operating system.
     *
     * @return true or false.
     */
    public boolean canInstall() {
        String url = getAttribute("url");
        // An empty URL counts as missing.
        return url != null && !url.isEmpty() && isForThisOS();
    }

    /**
     * Returns <code>true</code> if this release is the one recommended for update.
     *
     * @return true or false.
     */
    public boolean isBestForUpdate() {
        return bestBuild != null && bestBuild.equals(getAttribute("build"));
    }

    /**
     * Returns <code>true</code> if this release is the newest one by date.
     *
     * @return true or false.
     */
    public boolean isNewest() {
        return newestBuild != null && newestBuild.equals(getAttribute("build"));
    }

    /** Returns true if the release platform is empty, "all" or a part of the OS name. */
    boolean isForThisOS() {
        String os = getAttribute("platform");
        // Matching is a case-insensitive substring test on os.name, e.g. "win" matches "Windows
        // 10". No platform, an empty one or "all" matches any OS.
        return os == null || os.isEmpty() || "all".equalsIgnoreCase(os)
                || System.getProperty("os.name").toLowerCase().contains(os.toLowerCase());
    }

    /**
     * Returns the tree label: the build, the platform and the state of the release.
     */
    @Override
    public String toString() {
        // String.valueOf turns a missing build into "null" instead of throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(getAttribute("build")));
        String os = getAttribute("platform");
        if (os != null && !os.isEmpty() && !"all".equalsIgnoreCase(os)) {
            sb.append(" (").append(os).append(")");
        }
        // Only one state is shown, in this order of precedence: scheduled, installed, recommended,
        // newest.
        if (isScheduled()) {
            sb.append(" - scheduled");
        } else if (isInstalled()) {
            sb.append(" - installed");
        } else if (isBestForUpdate()) {
            sb.append(" - recommended");
        } else if (isNewest()) {
            sb.append(" - newest");
        }
        return sb.toString();
    }
}
