package com.draroren.robot.rap.schedule;

import java.io.Serializable;

/**
 * Links a task to another task by its UID and the outcome it waits for.
 */
class Dependency implements Serializable {
    /**
     * The outcome of the other task that this dependency waits for.
     */
    public static enum DependencyType { FINISH, PASS, FAIL }
    
    /**
     * Stays -1 until a UID is given.
     */
    private int dependencyUID = -1;
    private DependencyType type = DependencyType.FINISH;
    
    public Dependency(int dependencyUID, DependencyType type) {
        this.dependencyUID = dependencyUID;
        // A null type keeps the FINISH default.
        if (type != null)
            this.type = type;
    }
    
    int getDependencyUID() {
        return dependencyUID;
    }
    
    void setDependencyUID(int dependencyUID) {
        this.dependencyUID = dependencyUID;
    }
    
    DependencyType getType() {
        return type;
    }
    
    public @Override String toString() {
        // For example "Dependency on #3 type PASS"; type is never null because the constructor
        // keeps the default.
        return "Dependency on #" + this.dependencyUID + " type " + this.type.name();
    }
}
