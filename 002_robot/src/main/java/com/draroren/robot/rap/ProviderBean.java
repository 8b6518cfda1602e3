package com.draroren.robot.rap;

/**
 * A Data Transfer Object for the provider information sent by RAP.
 */
class ProviderBean{

    /**
     * Field names match the JSON keys; id is boxed so a missing value stays null.
     */
    Integer id;
    String guid;
    String name;
    String description;
    String version;
}
