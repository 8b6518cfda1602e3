package com.draroren.robot.rap;

import java.io.File;

/**
 * This interface defines methods to be notified when a schedule, script or step is started, paused, resumed
 * or finished.
 */
interface ScheduleEventConsumer extends RAP3Constants {

    /**
     * Notifies this consumer that a workitem was started.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param schedule      The full path to the workitem.
     * @param scheduleHtmlView The full path to the workitem's HTML view.
     */
    void scheduleStarted(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView);    

    /**
     * Notifies this consumer that a workitem was paused.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param schedule      The full path to the workitem.
     * @param scheduleHtmlView The full path to the workitem's HTML view.
     */
    void schedulePaused(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView);    

    /**
     * Notifies this consumer that a workitem was resumed or continued.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param schedule      The full path to the workitem.
     * @param scheduleHtmlView The full path to the workitem's HTML view.
     */
    void scheduleResumed(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView);

    /**
     * Notifies this consumer that a workitem was finished.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param schedule      The full path to the workitem.
     * @param scheduleHtmlView The full path to the workitem's HTML view.
     * @param result        The workitem's result.
     */
    void scheduleFinished(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView, RAPResultType result);

    /**
     * Notifies this consumer that a script was started.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param scriptFile    The full path to the script.
     * @param scheduleHtmlView The full path to the HTML view of the schedule.
     * @param script        The script name.
     */
    void scriptStarted(QueueItemBean q, ParameterMap params, File scriptFile, String scheduleHtmlView, String script);

    /**
     * Notifies this consumer that a script was finished.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param scriptFile    The full path to the script.
     * @param scheduleHtmlView The full path to the HTML view of the schedule.
     * @param script        The script name.
     * @param result        The script's result.
     * @param exitDesc      The script exit description.
     */
    void scriptFinished(QueueItemBean q, ParameterMap params, File scriptFile, String scheduleHtmlView, String script, RAPResultType result, String exitDesc);

    /**
     * Notifies this consumer that the specified step was completed.
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param schedule      The full path to the workitem that contains this step.
     * @param scheduleHtmlView The full path to the HTML view of the schedule.
     * @param script        The name of the script that contains this step.
     * @param result        A value from the RAP3Constants.RAPResultType for the "finish" events, or null for other events.
     * @param step          The full name of the step.
     * @param desc          The step's description.
     */
    void stepCompleted(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView, String script, RAPResultType result, String step, String desc);
    
}
