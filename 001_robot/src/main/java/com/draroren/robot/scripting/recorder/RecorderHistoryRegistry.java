package com.draroren.robot.scripting.recorder;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Manages the recorder history session of the GUI recorder and saves
 * the recorded screen images.
 */
class RecorderHistoryRegistry implements Runnable, ChangeListener {
    
    /**
     * The image saving thread checks this variable regularly. When set to 
     * true, the image saving thread stops data saving processing.
     */
    private volatile boolean stop = false;
    
    /** The image saving thread. */
    private Thread worker;
    
    /**
     * A map of not-yet-dispatched recorder commands. The command ID is the key
     * and there can be more than one image record for one command.
     */
    private Map<Integer,List<RecorderHistoryImageBean>> pendingCommands =
            Collections.synchronizedMap(new HashMap());

    /** The history session of this registry (the only one). */
    private RecorderHistorySession session;

    /** The shutdown hook reference. */
    private static RecorderHistoryShutdownHook hook;
    
    /** A synchronization object not to create multiple hook instances. */
    private static final Object hookLock = new Object();
    
    /** The singleton instance. */
    private static RecorderHistoryRegistry registry;
    
    /**
     * Returns the auto-recorder history registry singleton instance.
     * @return The registry singleton instance.
     */
    static synchronized RecorderHistoryRegistry getInstance() {
        if (registry == null) {
            registry = new RecorderHistoryRegistry();
        }
        return registry;
    }
    
    /**
     * Creates a new instance of RecorderHistoryRegistry.
     */
    private RecorderHistoryRegistry() {
    }
    
    /**
     * Starts the worker thread that is responsible for saving image records to 
     * the filesystem.
     */
    void start() {
        stop = false;
        // Each start begins a new session, so beans from an earlier session are no longer returned
        // by getBeans().
        session = new RecorderHistorySession();
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Returns the image garbage cleaner and JVM shutdown hook object singleton.
     * @return The image garbage cleaner and JVM shutdown hook.
     */
    RecorderHistoryShutdownHook getHook() {
        synchronized (hookLock) {
            // The hook is static and registered with the JVM only once, however many times this is
            // called.
            if (hook == null) {
                hook = new RecorderHistoryShutdownHook();
                Runtime.getRuntime().addShutdownHook(new Thread(hook));
            }
            return hook;
        }
    }
    
    /**
     * Stops the worker thread and waits for it to die.
     */
    void stop() {
        stop = true;
        try {
            // Waits for the worker to finish writing queued screenshots. An interrupt ends the
            // wait early.
            worker.join();
        } catch (InterruptedException ex) { }
    }
    
    /**
     * Returns a copy of the list of image record beans of the current session.
     * @return A list of the session image record beans.
     */
    List<RecorderHistoryImageBean> getBeans() {
        return new ArrayList(session.getBeans());
    }

    /**
     * Returns the session of this registry. 
     * The capture session keeps information about the test start time and 
     * allows to retrieve beans belonging to that session only.
     */
    RecorderHistorySession getSession() {
        return session;
    }
    
    /**
     * Records the screenshot from which the template image is created.
     * This method must run quickly to avoid blocking the main thread or the
     * event dispatch thread. It creates the image record bean and schedules
     * it for saving.
     * 
     * @param screenImage The screenshot to be recorded.
     * @param cmd The related recorder command.
     * @param templateFile The template image file.
     * @param cropRectangle The rectangle to be cropped from the screen image.
     * @param clickPoint The click point that the template image represents.
     * @param collectionWasCreated <code>true</code> if the collection the image
     *            belongs to was just created by the template image recording process.
     */
    void record(BufferedImage screenImage, 
            PendingCommand cmd, File templateFile,
            Rectangle cropRectangle, Point clickPoint, boolean collectionWasCreated) {
        // Determine the filename
        File screenImageFile = new File(System.getProperty("java.io.tmpdir"), 
                templateFile.getParentFile().getName() 
                + '.' + System.currentTimeMillis() + ".png"); // NOI18N
        try {
            // Add image to the images to be deleted after test
            getHook().addImageToDelete(screenImageFile);

            // Create the image record bean
            RecorderHistoryImageBean bean = RecorderHistoryImageBean.create(
                cmd, screenImageFile, screenImage, templateFile, 
                    cropRectangle, clickPoint, collectionWasCreated);
            
            // Add bean to session
            session.add(bean);

            // Remember the bean until the command gets dispatched
            if (cmd != null && !cmd.isDispatched()) {
                // Locks the synchronized map's own mutex, so the get-then-put of a new list is
                // atomic with other map calls.
                synchronized (pendingCommands) {
                    List<RecorderHistoryImageBean> l = pendingCommands.get(cmd.getID());
                    if (l == null) {
                        l = new ArrayList(2);
                        pendingCommands.put(cmd.getID(), l);
                    }
                    l.add(bean);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns <code>true</code> if this registry was not stopped and 
     * <code>start()</code> method has already been called.
     * @return <code>true</code> if this registry is running.
     */
    boolean isRunning() {
        // ImageLoader polls this to stop waiting for a screenshot file once recording has ended.
        return !stop && worker != null && worker.isAlive();
    }
    
    /**
     * Saves images to the filesystem.
     */
    public void run() {
        RecorderHistoryImageBean bean = null;
        // Every bean with unsaved data is written before stop is checked. The continue skips the
        // sleep, so a backlog drains without pauses and stop() returns only after queued
        // screenshots are written.
        while (true) {

            bean = getUnsavedBean();
            if (bean != null) {
                BufferedImage bi = bean.getScreenImageData();
                if (bi != null) {
                    // Save the image to the filesystem
                    try {
                        ImageIO.write(bi, "png", bean.getImageFile());  // NOI18N
                        // Release image memory
                        bean.setScreenImageData(null);
                    } catch (IOException ex) {
                        // This is the image temporary data - just ignore the problem
                        bean.setScreenImageData(null);
                    }
                    // Ask the GC to free the released image data
                    System.gc();
                    continue;
                }
            }
            
            // Check if the registry was stopped and stop this data saver thread
            if (stop) {
                return;
            } else {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                    return;
                }
                if (stop) {
                    return;
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Gets one of the unsaved beans or <code>null</code> in case there are all 
     * already saved.
     * @return An unsaved bean or <code>null</code> in case there are all 
     * already saved.
     */
    private RecorderHistoryImageBean getUnsavedBean() {
        // A synchronized list must be locked by hand while it is iterated. Beans are checked in
        // recording order.
        synchronized (session.getBeans()) {
            for (RecorderHistoryImageBean b : session.getBeans()) {
                if (b.getScreenImageData() != null) {
                    return b;
                }
            }
        }
        return null;
    }
    
    /**
     * This method is called when a change of a recorder command occurs.
     * The image recording registry listens to these change events to find out 
     * when the command is dispatched and the template image is linked to it.
     * @param e The object containing the new state. The event source is the command record.
     */
    public void stateChanged(ChangeEvent e) {
        // Locks the session list, the same lock getUnsavedBean() holds.
        synchronized(session.getBeans()) {
            AbstractScriptRecorder.LastRecord rec = (AbstractScriptRecorder.LastRecord)e.getSource();
            List<RecorderHistoryImageBean> l = pendingCommands.get(rec.getID());
            if (l != null && !l.isEmpty()) {
                // Link each image record to the dispatched command
                for (RecorderHistoryImageBean b : l) {
                    try {
                        b.initLocation(rec.command,
                                rec.getElement(), rec.params, rec.getInterpret());
                    } catch (IOException ex) {
                        // Couldn't save the property file
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
