package com.draroren.robot.rap.quickstart;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A simple animator which moves a window to a given end location in a given time
 * and optionally resizes it to a given size.
 */
class MoveAnimator implements ActionListener
{
        
    private final long runTime;
    private long startTime = -1;
    private Point start;
    private final Point end;
    private final Window window;
    private final Dimension size;
    private Dimension originalSize;
    
    /** 
     * Creates an instance for moving 
     * from the current position to an end position in a given time.
     * @param w The window to move
     * @param runTime The run time in milliseconds
     * @param end The end location
     */
    MoveAnimator(Window w, long runTime, Point end)
    {
        this(w, runTime, end, null);
    }

    MoveAnimator(Window w, long runTime, Point end, Dimension size)
    {
        this.window = w;
        this.runTime = runTime;
        this.end = end;
        this.size = size;
    }    
    
    /** 
     * Starts moving the window.
     * @param timerDelay cycle interval of the movement timer
     */
    public javax.swing.Timer start(int timerDelay)
    {
        javax.swing.Timer timer = new javax.swing.Timer(timerDelay, this);
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();
        return timer;
    }
    
    public void actionPerformed(ActionEvent e) 
    {
        // Start time, start location and original size are captured on the first tick, not at
        // construction, so the movement begins from where the window is when the timer first
        // fires.
        if (startTime < 0)
            startTime = System.currentTimeMillis();
        if (start == null)
            start = window.getLocation();
        if (size != null && originalSize == null)
            originalSize = window.getSize();
        
        // Calculate the duration progress
        long now = System.currentTimeMillis();
        long dif = now - startTime;
        // Clamping to runTime makes the last tick land exactly on the end values, and stopping the
        // timer here ends the repeating cycle.
        if (dif > runTime)
        {
            dif = runTime;
            ((javax.swing.Timer) e.getSource()).stop();
        }
        // Fraction from 0.0 to 1.0; with runTime 400 and 100 ms elapsed, progress is 0.25. A
        // runTime of zero divides zero by zero on the first tick and yields NaN.
        double progress = (double) dif / (double) runTime;

        // Move component
        Point location = window.getLocation();
        Point to = new Point(location);
        // Linear interpolation from the captured start; moving x from 100 to 300 at progress 0.25
        // gives 150.
        to.x = start.x + (int) Math.round(progress * (end.x - start.x));
        to.y = start.y + (int) Math.round(progress * (end.y - start.y));
        if (size != null)
        {
            int w = originalSize.width + (int) Math.round(progress * (size.width - originalSize.width));
            int h = originalSize.height + (int) Math.round(progress * (size.height - originalSize.height));
            window.setBounds(to.x, to.y, w, h);
        }
        else
            window.setLocation(to);
    }
}
