/*
 * Gathers the agent's shared constants: file locations, setting and runtime property keys, server
 * endpoint paths, report file names and the status, mode, event and result enums. As interface
 * fields they are implicitly public, static and final, and classes such as RAPConfig implement the
 * interface to use them unqualified. The File fields call Tools.getInstance() and read system
 * properties when the interface is first initialised, so Tools must be usable by then. Several
 * enums are parsed elsewhere by name or by index, so their constant names and order are part of
 * the data format.
 */
package com.draroren.robot.rap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface RAP3Constants {
    
    String VERSION = "3.1.3-20230224.1";
    
    String LOG_PREFIX = "RAP3 Agent";
    
    File SYSTEM_TEMP_DIR = new File(System.getProperty("java.io.tmpdir")); // The system temp dir
    /**
     * Each of these directories is only a path; creating a File object does not create anything on
     * disk.
     */
    File APP_TEMP_DIR = new File(SYSTEM_TEMP_DIR, Tools.getInstance().getProperty("tempDir")); // The application temp dir
    /**
     * Built by string concatenation with File.separator, where the others use the File(parent,
     * child) constructor; either way the result is a child of the user's home directory.
     */
    File APP_CONFIG_DIR = new File(System.getProperty("user.home") + File.separator + Tools.getInstance().getProperty("configDir")); // Config dir name
    File APP_CONFIG_FILE = new File(APP_CONFIG_DIR, Tools.getInstance().getProperty("configFileName")); // Config file name
    File APP_DATA_DIR = new File(APP_CONFIG_DIR, "rapagentdata"); // App data storage
    File APP_PACKAGE_DIR = new File(APP_DATA_DIR, "packages"); // Package storage
    File APP_LOG_DIR = new File(APP_DATA_DIR, "log"); // Log storage
    /**
     * The legacy locations lie directly under the system temp directory, whereas the current ones
     * lie under APP_DATA_DIR inside the config directory.
     */
    File APP_LEGACY_LOG_DIR = new File(SYSTEM_TEMP_DIR, "rapagentlogs"); // Legacy log storage
    File APP_WORKITEM_DIR = new File(APP_DATA_DIR, "workitem"); // Work item data storage
    File APP_LEGACY_WORKITEM_DIR = new File(SYSTEM_TEMP_DIR, "rapagentdata"); // Legacy work item data storage
    
    String PROVIDER_AGENT_GUID = "00000000-0000-0000-0000-000000000000";
    
    String LICENSE_TYPE = "agent";
    
    /**
     * Keys that RAPConfig.getLogLevel and getResultMode look up; their values are index strings
     * into the matching enums.
     */
    String RAP_CONFIG_LOG_LEVEL = "execloglevel";
    String RAP_CONFIG_UPLOAD_MODE = "uploadreport";
    
    /** Configuration file name. The configuration file stores common preferences. */
    String CONFIG_FILE_NAME = "rapagent.cfg";
    
    /**
     * Expressed in seconds, while the PROPERTY_POLL_TIME key names milliseconds.
     */
    int DEFAULT_POLL_TIME_SECONDS = 10;
    int DEFAULT_MAX_THREADS = 1;
    boolean ENABLE_MULTITHREADING = false;
    
    /**
     * All of these keys except PROPERTY_MAX_THREADS, PROPERTY_ROBOT_VERSION and
     * PROPERTY_ROBOT_NAME are also listed in STORED_PARAMS.
     */
    String PROPERTY_USER = "rap.agent.user";
    String PROPERTY_PASSWORD = "rap.agent.password";
    String PROPERTY_URL = "rap.agent.url";
    String PROPERTY_GUID = "rap.agent.guid";
    String PROPERTY_POLL_TIME = "rap.agent.pollTimeMillis";
    String PROPERTY_MAX_THREADS = "rap.agent.maxThreads";
    String PROPERTY_ROBOT_HOME = "rap.agent.robotHome";
    String PROPERTY_ROBOT_VERSION = "rap.agent.robotVersion";
    String PROPERTY_ROBOT_NAME = "rap.agent.robotName";
    String PROPERTY_ROBOT_CLI_ARGS = "rap.agent.robotCliArgs";
    String PROPERTY_ROBOT_CLI_MODE = "rap.agent.robotCliMode";
    String PROPERTY_MINIMIZE = "rap.agent.minimizeOnAutomation";
    String PROPERTY_LANGUAGE = "rap.agent.language";
    String PROPERTY_DEBUG = "rap.agent.debug";
    String PROPERTY_PROXY_ENABLED = "rap.agent.proxy.enable";
    String PROPERTY_PROXY_ADDRESS = "rap.agent.proxy.address";
    String PROPERTY_PROXY_TYPE = "rap.agent.proxy.type";
    String PROPERTY_PROXY_AUTHENTICATE = "rap.agent.proxy.authenticate";
    String PROPERTY_PROXY_USER = "rap.agent.proxy.user";
    String PROPERTY_PROXY_PASSWORD = "rap.agent.proxy.password";
    
    // Dynamic access properties
    String PROPERTY_TOKEN = "token";
    String PROPERTY_TOKEN_BEAN = "tokenBean";
    /**
     * QueueRequest reads this key from its properties and casts the value to Integer to filter
     * queue items by resource.
     */
    String PROPERTY_RESOURCE_ID = "resid";
    String PROPERTY_RESOURCE_NAME = "resname";
    String PROPERTY_CONFIG = "rapconfig";
    String PROPERTY_EVENT_MAP = "eventmap";
    String PROPERTY_UPLOAD_LIMIT_BYTES = "maxupload";
    /**
     * Unlike the dynamic keys above, these four are also listed in STORED_PARAMS.
     */
    String PROPERTY_MAX_LOG_AGE = "rap.maxAge.log";
    String PROPERTY_MAX_RESULT_AGE = "rap.maxAge.result";
    String PROPERTY_SKIPPED_VERSIONS = "rap.skippedVersions";
    String PROPERTY_FIRST_START = "rap.firstStart";
    
    String PROPERTY_ROBOT_LS_ADDRESS = "rap.robotLicenseServer";
    
    String CFG_ENABLE_LS = "lc.enableServer";
    String CFG_LS_ADDRESS = "ls.address";

    String[] STORED_PARAMS = {
        PROPERTY_URL, 
        PROPERTY_USER, 
        PROPERTY_PASSWORD, 
        PROPERTY_GUID, 
        PROPERTY_POLL_TIME, 
        PROPERTY_MINIMIZE,
        PROPERTY_ROBOT_HOME,
        PROPERTY_ROBOT_CLI_ARGS,
        PROPERTY_ROBOT_CLI_MODE,
        PROPERTY_LANGUAGE,
        PROPERTY_PROXY_ENABLED,
        PROPERTY_PROXY_ADDRESS,
        PROPERTY_PROXY_TYPE,
        PROPERTY_PROXY_AUTHENTICATE,
        PROPERTY_PROXY_USER,
        PROPERTY_PROXY_PASSWORD,
        PROPERTY_DEBUG,
        PROPERTY_MAX_LOG_AGE,
        PROPERTY_MAX_RESULT_AGE,
        PROPERTY_SKIPPED_VERSIONS,
        PROPERTY_FIRST_START
    };
    
    /**
     * Arrays.asList gives a fixed-size list backed by STORED_PARAMS: add and remove throw, and set
     * writes through to the array, which stays mutable even though the field is final.
     */
    List<String> STORED_PARAMS_LIST = Arrays.asList(STORED_PARAMS);
    
    // RAP endpoints
    String ENDPOINT_TOKENS = "/Tokens";
    String ENDPOINT_TOKENS_LEGACY = "/api/v3/rap/Tokens";
    /**
     * Paths ending in {0} carry a positional placeholder for an ID that has to be filled in before
     * the request is made.
     */
    String ENDPOINT_RESOURCE = "/api/v3/rap/Resources/{0}";
    String ENDPOINT_RESOURCES = "/api/v3/rap/Resources";
    String ENDPOINT_PROVIDERS = "/api/v3/rap/Providers";
    /**
     * QueueRequest sends a GET to this path and parses the reply as a QueueResponse.
     */
    String ENDPOINT_QUEUE = "/api/v3/rap/JobQueue";
    String ENDPOINT_QUEUE_ITEM = "/api/v3/rap/JobQueue/{0}";
    String ENDPOINT_QUEUE_OLD = "/api/v3/rap/Queue";
    String ENDPOINT_QUEUE_ITEM_OLD = "/api/v3/rap/Queue/{0}";
    String ENDPOINT_WORK_ITEMS = "/api/v3/rap/Workitems";
    String ENDPOINT_WORK_ITEM = "/api/v3/rap/Workitems/{0}";
    String ENDPOINT_WORK_ITEM_PAYLOAD = "/api/v3/rap/WorkitemPayloads/{0}";
    String ENDPOINT_WORK_ITEM_IMPORTS = "/api/v3/rap/WorkitemImports";
    String ENDPOINT_WORK_ITEM_RESOURCES = "/api/v3/rap/WorkitemResources";
    String ENDPOINT_RESULTS = "/api/v3/rap/JobResults";
    String ENDPOINT_RESULT = "/api/v3/rap/JobResults/{0}";
    String ENDPOINT_REPORTS = "/api/v3/rap/JobReports/{0}";
    String ENDPOINT_AGENTS = "/api/v3/rap/agents/{0}";
    String ENDPOINT_CONFIG = "/api/v3/rap/Config";
    String ENDPOINT_EVENTS = "/api/v3/rap/Events";
    String ENDPOINT_LOG = "/api/v3/rap/ExecutionLog";
    
    String ENDPOINT_RUN_QUEUE = "/api/v3/rap/RunQueue";
    String ENDPOINT_RUN_QUEUE_ITEM = "/api/v3/rap/RunQueue/{0}";
    
    String PROJECT_FILE_NAME = "tprproject.xml";
    String SCHEDULE_DIR_NAME = "schedules";
    String SCHEDULER_REPORT_DIR_SUFFIX = ".AAAAAA";
    String SCHEDULER_REPORT_FILE_NAME = "summary.xml";
    String PROJECT_REPORT_DIR_NAME = "reports";

    // Agent parameters (use fixed syntax to distinguish from robot params)
    String RAP_OUTPUT_PARAM_EXITCODE = "_RAP_EXITCODE";
    String RAP_OUTPUT_PARAM_EXITREASON = "_RAP_EXITREASON";
    String RAP_OUTPUT_PARAM_EXITSTATUS = "_RAP_EXITSTATUS";

    /** A fallback XSL transformer for a crash report. */
    String CRASH_XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<xsl:stylesheet\n"+
        "    version=\"1.0\"\n"+
        "    xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n"+
        "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >\n"+
        "    <xsl:output method=\"html\" encoding=\"UTF-8\"/>\n"+
        "    <xsl:template match=\"/content\">\n"+
        "       <html>"+
        "          <head>\n"+
        "             <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>\n"+
        "             <title>\n"+
        "                <xsl:value-of select=\"title/text()\"/>\n"+
        "             </title>\n"+
        "          </head>\n"+
        "          <body style=\"font-family:Arial, Helvetica, sans-serif; font-size:12px; color:#000000\">\n"+
        "\t         <h1><xsl:value-of select=\"title/text()\"/></h1>\n"+
        "          <p><xsl:value-of select=\"message/text()\"/></p>\n"+
        "          </body>"+
        "       </html>\n"+
        "    </xsl:template>\n"+
        "</xsl:stylesheet>";

    String EVENT_PROPERTY_ENABLE_CONNECTION = "enableConnection";
    String EVENT_PROPERTY_DISABLE_CONNECTION = "disableConnection";
    
    /**
     * QueueItemTable and QueueRequest match server status strings against these names with valueOf
     * or name(), so renaming a constant changes which status strings are recognised.
     */
    enum QueueItemStatus {
        /**
         * Executing and Pending are the statuses QueueRequest keeps for processing; together with
         * Paused and Stopping they make QueueItemTable show the phase name instead of the status.
         */
        Executing,
        Pending, // This just means a queue item is in status pending, nothing else
        Paused,
        Stopped,
        Stopping,
        Stalled,
        Cancelled,
        Complete,
        TimedOut,
        Failed, 
        ExecutionFailed
    };
    
    enum AgentStatus {
        Idle,
        Executing,
        Pending,
        Paused,
        Offline,
        Online,
        Cancelling
    }
    
    /**
     * RAPConfig picks a constant by parsing the stored string as an index into values(), so the
     * order matters: "0" is Always, "1" OnFail, "2" Never; a non-number or "3" throws, and the
     * default Always is kept.
     */
    enum RAPConfigUploadResults {
        Always,
        OnFail,
        Never;
    }
    
    /**
     * Also chosen by index in RAPConfig: "3" gives Full, the same value returned when the key is
     * absent or the index is invalid.
     */
    enum RAPConfigLogLevel {
        Off,
        WorkitemsOnly,
        WorkitemsAndScripts,
        Full;
    }
    
    enum RAPEventType {
        RAP_STARTWI, // Start of a job
        RAP_PAUSEWI, // Pause of a job
        RAP_RESUMEWI, // Resume of a job
        RAP_FINISHWI, // Completion or error of a job
        RAP_STARTSC, // Start of a scenario
        RAP_FINISHSC, // Finish of a scenario
        RAP_STARTST, // Start of a step
        RAP_FINISHST, // Finish of a step
        RAP_CONNECT, // Connection event
        RAP_DISCONNECT; // Disconnection event
    }
    
    /**
     * The trailing comments give each constant's ordinal, so inserting or reordering constants
     * changes those numbers.
     */
    enum RAPResultType {
        Cancelled,    // 0
        Fail,         // 1
        Success,      // 2
        Skipped,      // 3
        ExecutionFailed  // 4
    }
}
