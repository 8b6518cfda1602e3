package com.draroren.robot.remotecontrol;

/**
 * This interface defines constant values used to communication with Remote Control service.
 */
public interface RemoteControlConstants {
    
    /**
     * The default port of the Remote Control service.
     */
    static final int DEFAULT_REMOTE_CONTROL_PORT = 5899;
    
    /**
     * The command execution success code. 
     */
    public static final int ERR_CODE_OK = 0;
    
    /**
     * The unknown command error code.
     */
    public static final int ERR_CODE_UNKNOWN_COMMAND = 5;
    
    /**
     * The command execution failed error code.
     */
    public static final int ERR_CODE_FAILED = 6;

    /**
     * The command to exit the remote control session.
     */
    public static final String COMMAND_BYE = "bye";

    /**
     * The command to pause the script execution.
     */
    public static final String COMMAND_PAUSE = "pause";

    /**
     * The command to resume the script execution.
     */
    public static final String COMMAND_RESUME = "resume";

    /**
     * The command to stop the script execution.
     */
    public static final String COMMAND_STOP = "stop";

    /**
     * The command to display help information.
     */
    public static final String COMMAND_HELP = "help";
    
    /**
     * The list command.
     */
    public static final String COMMAND_LIST = "list";
    
    /**
     * The start command.
     */
    public static final String COMMAND_START = "start";
    
    /**
     * The execute command.
     */
    public static final String COMMAND_EXECUTE = "execute";
    
    /**
     * The command to stop the Remote Control server.
     */
    public static final String COMMAND_KILL_SERVER = "kill-server";
    
    /**
     * The command to kill the session.
     */
    public static final String COMMAND_KILL_ROBOT = "kill-session";
    
    /**
     * Error code reported when the server cannot be started because the port is already occupied.
     */
    public static final int ERR_CODE_PORT_OCCUPIED = 33;
}
