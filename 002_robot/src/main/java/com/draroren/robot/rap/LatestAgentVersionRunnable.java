package com.draroren.robot.rap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * This thread detects the latest Test Robot agent version available for download.
 * If the listener is specified, it is notified of the detected version
 */
class LatestAgentVersionRunnable implements Runnable 
{
    /**
     * Name of the file that contains the latest agent version.
     */
    private final String descriptorURL;
    /**
     * Name of an update ZIP file, e.g. robotagent-3.6.1.zip
     */
    private final String downloadURL;
    
    private final ActionListener listener;
    
    /**
     * An action command for the event.
     */
    private final String actionCommand;
    
    /**
     * The version detected in the last run. The version is a substring of the package zip name, 
     * e.g. "3.6.1-20130618" for a download file named "robotagent-3.6.1-20130618.zip".
     */
    private static String version = null;
    
    /**
     * The error from the last run.
     */
    private Throwable error;
    
   /**
     * If we should ignore the skipped versions. Setting it to true resets the detected version.
     */
    private boolean ignoreSkippedVersions = false;
    
    private boolean initial = false;
    
    public LatestAgentVersionRunnable(String descriptorURL, String downloadURL, ActionListener listener, String actionCommand)
    {
        this.descriptorURL = descriptorURL;
        this.listener = listener;
        this.downloadURL = downloadURL;
        this.actionCommand = actionCommand;
    }
    
    @Override
    public void run()
    {
        BufferedReader in = null;
        try {
            URL url = new URL(descriptorURL);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            // Only the last path segment of the download URL is matched, e.g. ".../robotagent.zip"
            // gives "robotagent.zip".
            String fileName = downloadURL; 
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1).toLowerCase();
            String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                // The first line starting with the file name wins; later matching lines are
                // ignored because of the break.
                if (inputLine.toLowerCase().startsWith(fileName)) 
                {
                    // line is e.g. "robotagent.zip=robotagent-3.6.zip"
                    String versionedFile = inputLine.substring(inputLine.lastIndexOf('=') + 1).trim();
                    // The prefix drops the extension, e.g. "robotagent.zip" gives "robotagent",
                    // and the version is what follows it and its separator.
                    String filePrefix = fileName.substring(0, fileName.lastIndexOf('.'));

                    if (!versionedFile.toLowerCase().startsWith(filePrefix))
                        throw new IllegalArgumentException("Wrong line in the stable release file (expected prefix of '" + filePrefix + "' not found):\n  \"" + inputLine + "\"");
                    
                    String v = versionedFile.substring(filePrefix.length() + 1);
                    if (!v.toLowerCase().endsWith(".zip"))
                        throw new IllegalArgumentException("Wrong line in the stable release file (no '.zip' suffix):\n  \"" + inputLine + "\"");
                    
                    // For "robotagent-3.6.1.zip" this leaves "3.6.1".
                    v = v.substring(0, v.length() - ".zip".length());
                            
                    // The version is static, so it is shared by all instances; the listener fires
                    // only when it differs from the last detected value.
                    if (version == null || !version.equals(v))
                    {
                        version = v;
                        if (listener != null) 
                            SwingUtilities.invokeLater(new Runnable() 
                            {
                                public void run() 
                                {
                                    listener.actionPerformed(new ActionEvent(
                                            LatestAgentVersionRunnable.this, 
                                            ActionEvent.ACTION_PERFORMED, 
                                            actionCommand));
                                }
                            });
                        // else nothing to do - the version is already retrieved and the listener 
                        // already notified
                    }
                    break;
                }
            }
        } 
        catch (IOException ex) 
        {
            // Network failures are only logged briefly and recorded; isError() reports them.
            System.out.println(ex.getMessage());
            error = ex;
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = ex;
        }
        finally
        {
            if (in != null) try {in.close();} catch (IOException ex) {}
        }
    }
    
    /**
     * Returns the version detected in the last run. The version is a substring 
     * of the package zip name, e.g. "3.6.1-20130618" stripped from "robotagent-3.6.1-20130618.zip".
     * @return the version or null if not detected.
     */
    public static String getVersion()
    {
        return version;
    }

    public boolean isError() {
        return error != null;
    }

    public boolean isIgnoreSkippedVersions() {
        return ignoreSkippedVersions;
    }

    public void setIgnoreSkippedVersions(boolean ignoreSkippedVersions) 
    {
        this.ignoreSkippedVersions = ignoreSkippedVersions;
        // Clearing the shared version makes the next run notify the listener even when the version
        // has not changed.
        if (ignoreSkippedVersions) version = null;
    }

    public boolean isInitial() {
        return initial;
    }

    public void setInitial(boolean initial) {
        this.initial = initial;
    }
}
