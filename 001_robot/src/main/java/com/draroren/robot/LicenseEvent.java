package com.draroren.robot;

import com.draroren.robot.remoteclient.RemoteDesktopClient;

/**
 * Instances of this class represent a single event related to the robot
 * server license such as occupying a license seat or releasing a seat occupied
 * by a client.
 */
public class LicenseEvent {
    
    /** The type of this event identifies the exact action which caused
     * this event. */
    private int type;
    
    /** The number of remaining free seats after this event. */
    private int available;
    
    /** The total number of available seats. */
    private int total;
    
    /** The seat owner of this event. */
    private RemoteDesktopClient owner;
    
    /** The timestamp of this event. */
    private long time;

    /**
     * The event type if this event describes a seat check without specifying
     * any action causing this event.
     */
    public final static int TYPE_STATUS = 0;
    
    /**
     * The event type identifying that a seat was released by its owner.
     */
    public final static int TYPE_RELEASED = 1;
    
    /**
     * The event type identifying that a seat was utilized by a client.
     */
    public final static int TYPE_UTILIZED = 2;
    
    /**
     * The event type identifying that waiting client has occupied a seat released
     * by his predecessor.
     */
    public final static int TYPE_WAITING = 3;
    
    /**
     * The event type identifying that a pool has been detected internally.
     */
    public final static int TYPE_POOLED = 4;
    
    /**
     * The event type identifying that a waiting client has re-used its pooled
     * seat.
     */
    public final static int TYPE_REUSED = 5;
    
    /**
     * Creates a new LicenseEvent having the specified event type, owner
     * and remaining number of licenses after this event.
     * @param type The event type.
     * @param total The total number of available seats.
     * @param available The number of remaining free seats after this event.
     * @param owner The seat owner responsible for this accounting event.
     */
    public LicenseEvent(int type, int total, int available, RemoteDesktopClient owner) {
        this.type = type;
        this.available = available;
        this.owner = owner;
        this.total = total;
        this.time = System.currentTimeMillis();
    }

    /**
     * Returns the type of this event.
     * @return The type of this event.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the number of remaining free seats after this event.
     * @return The number of remaining free seats after this event.
     */
    public int getFreeSeats() {
        return available;
    }

    /**
     * Returns the total number of available seats.
     * @return The total number of available seats.
     */
    public int getTotalSeats() {
        return total;
    }
    
    /**
     * Returns the seat owner responsible for this accounting event.
     * @return The seat owner responsible for this accounting event.
     */
    public RemoteDesktopClient getSeatOwner() {
        return owner;
    }

    /**
     * Returns the timestamp of this event.
     * @return The timestamp of this event.
     */
    public long getWhen() {
        return time;
    }
}
