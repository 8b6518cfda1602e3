package com.draroren.robot.gui.cron;

import com.draroren.robot.scheduler.CronFacade;

import javax.swing.JTextField;

/**
 * The field of a cron entry: five fields separated by spaces (minute, hour, day of month,
 * month, day of week), e.g. "0 22 * * 1-5" for 10 pm on work days. It starts with
 * {@link CronFacade#DEFAULT_TIME_ENTRY}, every minute.
 */
public class CronTextField extends JTextField {

    /** Creates the field with the default entry. */
    public CronTextField() {
        // The 20 columns only set the preferred width. Longer entries still fit and scroll inside
        // the field.
        super(CronFacade.DEFAULT_TIME_ENTRY, 20);
        setToolTipText("<html>Cron entry: <i>minute hour day-of-month month day-of-week</i>,<br>"
                + "e.g. <b>0 22 * * 1-5</b> runs at 10 pm from Monday to Friday,<br>"
                + "<b>*/15 * * * *</b> every 15 minutes.</html>");
    }
}
