package com.draroren.robot.rap.resources;

/**
 * Anchor class of the agent's resources (messages, brand properties, licence text), which are
 * loaded relative to this class.
 */
public class ResourceManager {
}
