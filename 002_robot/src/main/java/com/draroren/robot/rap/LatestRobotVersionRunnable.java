package com.draroren.robot.rap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * This thread detects the latest Test Robot version available for download.
 * If the listener is specified, it is notified of the detected version
 */
class LatestRobotVersionRunnable implements Runnable 
{
    /**
     * Name of the file that contains the latest Test Robot version.
     */
    private final String descriptorURL;
    /**
     * Name of an update ZIP file, e.g. robottester-3.6.1.zip
     */
    private final String downloadURL;
    
    private final ActionListener listener;
    
    /**
     * An action command for the event.
     */
    private final String actionCommand;
    
    /**
     * The version detected in the last run.
     */
    private static String version = null;
    
    /**
     * The error from the last run.
     */
    private Throwable error;
    
    public LatestRobotVersionRunnable(String descriptorURL, String downloadURL, ActionListener listener, String actionCommand)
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
            String fileName = downloadURL; 
            // Only the last path segment of the download URL is matched, e.g.
            // ".../robottester.zip" gives "robottester.zip".
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1).toLowerCase();
            String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                if (inputLine.toLowerCase().startsWith(fileName)) 
                {
                    // line is e.g. "robottester.zip=robottester-3.6.zip"
                    String versionedFile = inputLine.substring(inputLine.lastIndexOf('=') + 1).trim();
                    // The prefix drops the extension; the version follows it and its separator,
                    // so "robottester-3.6.zip" yields "3.6".
                    String filePrefix = fileName.substring(0, fileName.lastIndexOf('.'));

                    if (!versionedFile.toLowerCase().startsWith(filePrefix))
                        throw new IllegalArgumentException("Wrong line in the stable release file (expected prefix of '" + filePrefix + "' not found):\n  \"" + inputLine + "\"");
                    
                    String v = versionedFile.substring(filePrefix.length() + 1);
                    if (!v.toLowerCase().endsWith(".zip"))
                        throw new IllegalArgumentException("Wrong line in the stable release file (no '.zip' suffix):\n  \"" + inputLine + "\"");
                    
                    v = v.substring(0, v.length() - ".zip".length());
                            
                    // The version is static and shared across instances; the listener fires only
                    // when the detected value changes.
                    if (version == null || !version.equals(v))
                    {
                        version = v;
                        if (listener != null) 
                            SwingUtilities.invokeLater(new Runnable() 
                            {
                                public void run() 
                                {
                                    listener.actionPerformed(new ActionEvent(
                                            LatestRobotVersionRunnable.this, 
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
            // Network failures are logged briefly and kept for isError().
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
     * Returns the version detected in the last run.
     * @return the version or null if not detected.
     */
    public static String getVersion()
    {
        return version;
    }

    public boolean isError() {
        return error != null;
    }
}
