package com.draroren.robot.connectors;

/**
 * This interface defines common constants used for robot integration with other
 * applications.
 */
public interface IntegrationConstants {
    /** 
     * The common prefix of all the following TPLAN parameters introduced to
     * the connector by using its key=value pairs.
     */
    String TPLAN_PREFIX = "tplan.";

    /**
     * The name of the startup parameter specifying the host name of the
     * SOA server.
     */
    String TPLAN_PARAM_SOA = TPLAN_PREFIX + "url";

    /**
     * The name of the startup parameter specifying the user used
     * to connect to the SOA server.
     */
    String TPLAN_PARAM_USER = TPLAN_PREFIX + "user";

    /**
     * The name of the startup parameter specifying the password
     * to be used to connect to the SOA server.
     */
    String TPLAN_PARAM_PASSWORD = TPLAN_PREFIX + "password";

    /**
     * The name of the startup parameter specifying the database
     * to be used on the SOA server.
     */
    String TPLAN_PARAM_DATABASE = TPLAN_PREFIX + "database";

    /**
     * The name of the startup parameter specifying the group
     * to be used when importing the test into Design.
     */
    String TPLAN_PARAM_GROUP = TPLAN_PREFIX + "group";

    /**
     * The parameter specifying the suite to store the test into. Use this
     * parameter to target an existing suite. For a new suite specify
     * the parameter {@link #TPLAN_PARAM_NEW_SUITE_NAME}.
     */
    String TPLAN_PARAM_SUITE_NUMBER = TPLAN_PREFIX + "suiteNumber";

    /**
     * The parameter specifying the name of the new suite to store the test into.
     * Use this parameter for a new suite or use the parameter
     * {@link #TPLAN_PARAM_SUITE_NUMBER} to target an existing suite.
     */
    String TPLAN_PARAM_NEW_SUITE_NAME = TPLAN_PREFIX + "newSuiteName";

    /**
     * The name of the startup parameter specifying the script number
     * Use this parameter to target a specific existing test. For a new test
     * specify the parameter {@link #TPLAN_PARAM_SCRIPT_NAME}.
     */
    String TPLAN_PARAM_SCRIPT_NUMBER = TPLAN_PREFIX + "scriptNumber";

    /**
     * The name of the startup parameter specifying the name
     * of the automation script to be used when importing
     * the test into Design.
     */
    String TPLAN_PARAM_SCRIPT_NAME = TPLAN_PREFIX + "scriptName";

    /**
     * The parameter specifying the script number of an existing script
     * to be imported.
     */
    String TPLAN_PARAM_IMPORT_SCRIPT_NUMBER = TPLAN_PREFIX + "importScriptNumber";

    /**
     * The parameter specifying the name of the existing script to be imported.
     */
    String TPLAN_PARAM_IMPORT_SCRIPT_NAME = TPLAN_PREFIX + "importScriptName";

    /**
     * The name of the startup parameter specifying the mode
     * to advice the server what is to be done with the test.
     * <p>
     * The TestPlan server will create a test using the specified
     * automation script using one of the following modes:
     * <ul>
     * <li>"create": The test is always created based on the specified name
     *               and suite.
     * <li>"rewrite": If a test with the same name already exists
     *                within the suite, the existing test is rewritten.
     *                Else the test is created like in the "create" mode.
     * <li>"append": The test is appended to the specified suite.
     *               If an test with the same name already exists
     *               within the suite the script is appended to this test;
     *               otherwise a new test is created.
     * </ul>
     */
    String TPLAN_PARAM_MODE = TPLAN_PREFIX + "mode";

    /**
     * The "create" mode can be specified by the parameter
     * {@link #TPLAN_PARAM_MODE}.
     */
    String TPLAN_MODE_CREATE = "create";

    /**
     * The "rewrite" mode can be specified by the parameter
     * {@link #TPLAN_PARAM_MODE}.
     */
    String TPLAN_MODE_REWRITE = "rewrite";

    /**
     * The "append" mode can be specified by the parameter
     * {@link #TPLAN_PARAM_MODE}.
     */
    String TPLAN_MODE_APPEND = "append";

    /**
     * The name of the startup parameter specifying whether the automation
     * script should be automatically stored if it was generated from
     * the recorded script.
     */
    String TPLAN_PARAM_AUTO_EXPORT = TPLAN_PREFIX + "autoExport";

    /**
     * The name of the startup parameter specifying whether the
     * debug information should be written to the log.
     */
    String TPLAN_PARAM_DEBUG = TPLAN_PREFIX + "debug";

    /**
     * Use this parameter to specify whether the dummy test step should be
     * added to the test to ensure that the test is not empty prior its creation.
     */
    String TPLAN_PARAM_ADD_DEFAULT_STEP = TPLAN_PREFIX + "addDefaultStep";

    /**
     * Use this parameter to specify the name of the test step to be added.
     */
    String TPLAN_PARAM_DEFAULT_STEP_NAME = TPLAN_PREFIX + "defaultStepName";

    /**
     * The name of the module "Analyze".
     */
    String TPLAN_MODULE_ANALYZE = "Analyze";

    /**
     * The name of the module "Design".
     */
    String TPLAN_MODULE_DESIGN = "Design";

    /**
     * The name of the module "Manage".
     */
    String TPLAN_MODULE_MANAGE = "Manage";

    /**
     * The name of the class "TestSuite".
     */
    String TPLAN_CLASSNAME_TESTSUITE = "TestSuite";

    /**
     * The name of the class "Function".
     */
    String TPLAN_CLASSNAME_FUNCTION = "Function";

    /**
     * The name of the class "Script".
     */
    String TPLAN_CLASSNAME_SCRIPT = "Script";

    /**
     * The name of the class "Specification".
     */
    String TPLAN_CLASSNAME_SPECIFICATION = "Specification";

    String TPLAN_RESULT_TSNotT = "EE95D6325B7511D1978D0000C0D9D069";

    String TPLAN_RESULT_TSTandF = "EE95D6335B7511D1978D0000C0D9D069";

    String TPLAN_RESULT_TSTandP = "EE95D6345B7511D1978D0000C0D9D069";

    String TPLAN_RESULT_TSNA = "EE95D6355B7511D1978D0000C0D9D069";

    String TPLAN_IMPORT_OVERWRITE_SCRIPT = TPLAN_PREFIX + "overwriteScriptFile";
}
