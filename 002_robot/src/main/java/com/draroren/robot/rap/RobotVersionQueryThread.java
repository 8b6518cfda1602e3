package com.draroren.robot.rap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

class RobotVersionQueryThread extends Thread {
    private final String robotPath;
    private final ActionListener listener;
    /**
     * version and build are static, so every query overwrites them. Concurrent queries for
     * different paths share one result.
     */
    private static String version, build;
    private String robotName;
    private Throwable err;
    private static boolean running = false;

    public RobotVersionQueryThread(String robotPath, ActionListener listener) {
        this.robotPath = robotPath;
        this.listener = listener;
        setDaemon(true);
    }

    @Override
    public void run() {
        // Both fields are cleared first, so a failed query never leaves values from an earlier
        // run.
        version = null;
        running = true;
        build = null;
        robotName = null;
        try {
            if (robotPath == null || robotPath.trim().isEmpty()) {
                IOException e = new IOException(Tools.getInstance().getString("agent.err.homeNotSet", Tools.getInstance().getProperty("appNameShort")));
                // err is set before throwing, so callers see it even though the catch below sets
                // it again.
                err = e;
                throw e;
            }
            File startScript = Tools.getInstance().getRobotStartExecutable(robotPath);
            if (!startScript.exists()) {
                IOException e = new IOException(Tools.getInstance().getString("agent.err.robotNotFound", Tools.getInstance().getProperty("appNameShort") + ": " + startScript.getAbsolutePath()));
                err = e;
                throw e;
            }
            List<String> cmd = Tools.getInstance().getJavaStartCommand(startScript);
            if (cmd == null || cmd.isEmpty()) {
                IOException e = new IOException(Tools.getInstance().getString("agent.err.scriptFormatError", startScript.getAbsolutePath()));
                err = e;
                throw e;
            }
            // The robot is started with -h. Its help output includes the version line parsed
            // below.
            cmd.add("-h");
            String args[] = cmd.toArray(new String[cmd.size()]);


            String line, result;
            Process p = new ProcessBuilder(args).directory(startScript.getParentFile()).redirectErrorStream(true).start();
            // The \A delimiter makes the whole stream one token. An empty stream yields "".
            Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
            // The merged output is read fully before waiting for the process to exit.
            p.waitFor();
            if (result != null && !result.trim().isEmpty()) {
                String[] lines = result.split("\\r?\\n");
                // The pattern matches a build such as "7.0.1-20180115.1": a major version from 1
                // up, dotted parts, a dash, eight digits, a dot and one digit from 1 to 9.
                String regexp = "[1-9][0-9]*[.][0-9][0-9.Beta]*-\\d{8}[.][1-9]";
                Pattern pattern = Pattern.compile(regexp);
                for (int i=0, len=lines.length; i<len; i++) {
                    line = lines[i];
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        int end = matcher.end();
                        build = line.substring(matcher.start(), end);
                        // A ')' right after the build is included in version but not in build.
                        if (line.length()>end && line.charAt(end)==')') {
                            end++;
                        }
                        // version is the whole line from its start through the build, so it
                        // includes any product name before it.
                        version = line.substring(0, end);
                        // robotName is the text before the first " v" followed by a digit 1-9 and
                        // a dot. It stays null if that is absent.
                        pattern = Pattern.compile(" v[1-9][.][0-9]+");
                        matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            robotName = line.substring(0, matcher.start());
                        }
                        // Only the first matching line is used.
                        break;
                    }
                }

            } 
        } catch (Exception ex) {
            err = ex;
        } finally {
            running = false;
        }


        // The listener is called on the Swing event thread, with the version, possibly null, as
        // the action command.
        if (listener != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    listener.actionPerformed(new ActionEvent(RobotVersionQueryThread.this, ActionEvent.ACTION_PERFORMED, version)); 

                }
            });
        }
    }

    
    /**
     * Determines whether a version query thread is running.
     * @return true if it is and false if not.
     */
    public static boolean isRunning() {
        return running;
    }
    
    /**
     * Returns the retrieved version of Robot in the robotPath specified upon the construction or null if the query
     * was not successful.
     * @return See the description.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Returns the retrieved build of Robot in the robotPath specified upon the construction or null if the query
     * was not successful.
     * @return See the description.
     */    
    public static String getBuild() {
        return build;
    }
    
    /**
     * Determines whether the retrieved version is 7.0 or higher.
     * @return true if the version is 7.0 and higher, false otherwise (including when the version is undetermined yet).
     */
    public static boolean isRobot7() {
        // The major version is parsed from build, not from version, which may start with the
        // product name.
        String v = build;
        if (v == null) return false;
        if (v==null) return false;
        try {
            int[] ver = Tools.parseVersion(v);
            return ver != null && ver.length>0 && ver[0] >= 7;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }    
    
    public String getRobotName() {
        return robotName;
    }
    
    public Throwable getErr() {
        return err;
    }

    public String getRobotPath() {
        return robotPath;
    }
}
