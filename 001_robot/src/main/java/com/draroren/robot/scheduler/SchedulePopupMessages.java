package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * This class holds static methods that display contextual messages related to schedules.
 */
class SchedulePopupMessages {

    private static final String CFG_KEY_SCHEDULE_LICENSE_WARNING = "schedule.licenseWarning";
    /**
     * Keyed by schedule file so the warning shows at most once per file for the life of the JVM;
     * schedules without a file are never recorded and warn every time.
     */
    private static final Map<File,File> processedSchedules = new HashMap();
    
    /** Tests whether the branch count set for this schedule is compliant with the
     * product license. This method also shows a message indicating that the schedule will 
     * run but it will take longer than expected because of the limited number of
     * execution licenses. The dialog can be configured not to be shown again,
     * see CFG_KEY_SCHEDULE_LICENSE_WARNING.
     * @return True if the schedule is license compliant and it is OK to run.
     */
    static boolean testLicenseCompliance(Schedule schedule, boolean showMessage, Component parentComponent) {
        
        // A missing value reads as -1 and means the check still runs; any stored value of zero or
        // more skips it and reports the schedule as compliant.
        Integer n = UserConfiguration.getInstance().getInteger(CFG_KEY_SCHEDULE_LICENSE_WARNING);
        int configure = n == null? -1 : n.intValue();
        if (configure < 0) {
            
            int threads = schedule.getBranchCount();
            int seats = 0;
            
            // The seat count is read reflectively; if the call fails, seats stays 0, so any
            // schedule with at least one branch counts as over the limit.
            try {
                Method getSeatsMethod = ApplicationSupport.lc.getClass().getMethod("getSeats");
                seats = ((Integer) getSeatsMethod.invoke(ApplicationSupport.lc)).intValue();
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
            
            // Example: 5 branches and 3 seats gives a warning suggesting 2 more licenses, and the
            // method returns false even though the text says the schedule will run.
            if (seats < threads) {
                
                File file = schedule.getFile();
                // Recording the file before the dialog means a second call for the same file
                // returns false silently.
                if (showMessage && (file == null || !processedSchedules.containsKey(schedule.getFile()))) {

                    if (file != null) {
                        processedSchedules.put(file, file);
                    }

                    StringBuilder headline = new StringBuilder();
                    headline.append("The \"").append(schedule.getTestSuite().getDisplayName());
                    headline.append("\" schedule starts up to ").append(threads);
                    headline.append(" scripts in parallel while your license limits you to only ").append(seats);
                    headline.append(" ones. The schedule will execute OK but it will take longer time because it won't execute more than ");
                    headline.append(seats).append(" scripts at a time.");

                    StringBuilder hint = new StringBuilder();
                    hint.append("To improve the performance consider obtaining ").append(threads - seats);
                    hint.append(" additional execution license(s) from the ");
                    // With no parent component the message goes to standard output as plain text
                    // instead of a dialog.
                    if (parentComponent == null) {
                        System.out.println(headline + "\n\n" + hint + "Vendor Support.");
                    }
                    else {
                        StringBuilder body = new StringBuilder();
                        body.append("<html><body><p>");
                        body.append(headline);
                        body.append("</p><p>");
                        body.append(hint);
                        body.append("<a href=\"mailto:");
                        body.append(ApplicationSupport.APPLICATION_SUPPORT_EMAIL);
                        body.append("\">Vendor Support</a>.");
                        body.append("</p></body></html>");

                        String[] options = new String[]{"OK"};
                        Icon[] icons = new Icon[]{ApplicationSupport.getImageIcon("ok15.png")};
                        // The dialog is tied to the same key read at the top, which lets the user
                        // turn the check off.
                        Utils.showConfigurableMessageDialog(parentComponent, "Warning", body.toString(), "Don't show this message any more", CFG_KEY_SCHEDULE_LICENSE_WARNING, options, icons, 0, true);
                    }
                }
                return false;
            }
        }
        // If we are here the configuration is OK
        return true;
    }
}
