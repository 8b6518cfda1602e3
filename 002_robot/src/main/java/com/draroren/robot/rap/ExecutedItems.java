/*
 * Keeps one shared list of executed queue items, newest first, made of items read from the
 * work-item directories (marked stored) and items created in memory as jobs arrive. Items are
 * found by queue item id with a linear search, and each update method changes only the first
 * match. Every method that reads or writes the list or the listeners is synchronized on the single
 * instance, and each successful change calls fireChange for all registered ChangeListeners. When
 * maximumSize is positive, trim cuts the list to that length and deletes the dropped items.
 */
package com.draroren.robot.rap;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This is a singleton class holding information about executed queue items. The agent can
 * either store them to the disk ({@link RAP3Constants#APP_WORKITEM_DIR}) or keep them in memory. */
class ExecutedItems implements Comparator<ExecutedItem>{
    

    /**
     * Created eagerly, so the constructor's disk reload runs when the class is first initialized.
     */
    private final static ExecutedItems INSTANCE = new ExecutedItems();
    
    static ExecutedItems getInstance(){
        return INSTANCE;
    }
    
    private final java.util.List<ExecutedItem> items = new ArrayList<ExecutedItem>();
    private final java.util.List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /**
     * A value of zero or less, including this default of -1, means no limit, because trim then
     * does nothing.
     */
    private int maximumSize = -1;
    
    private ExecutedItems(){
        reloadStoredItems();
    }
    
    /**
     * Replaces only the stored items and keeps the ones created in memory. The loop runs backwards
     * so that a removal does not shift items it has yet to visit.
     */
    synchronized void reloadStoredItems(){
        // Delete all stored items from memory
        for (int i = items.size()-1; i >= 0; i--){
            if (items.get(i).isStored()){
                items.remove(i);
            }
        }
        
        // Load stored items from disk
        load(new File[]{
            RAP3Constants.APP_WORKITEM_DIR, 
            RAP3Constants.APP_LEGACY_WORKITEM_DIR});
        fireChange();
    }
    
    /**
     * Returns the smallest id below zero, or 0 when none exists; for ids 5, -2 and -7 it returns
     * -7.
     */
    synchronized int getLowestNegativeId(){
        int lowest = 0;
        for (ExecutedItem i: items){
            if (i.getQueueItemId() < lowest){
                lowest = i.getQueueItemId();
            }
        }
        return lowest;
    }
    
    /**
     * Reads each subdirectory of each existing directory with ExecutedItem.read, counting
     * unreadable ones as skipped. An item whose report file matches one already in the list is
     * skipped, so the first directory in the array wins over the legacy one. Items without a
     * report file are never treated as duplicates.
     */
    private final void load(File[] dirs){
        if (RAP3Client.isDebug()){
            Tools.log("Reloading stored executed items from: " + Arrays.toString(dirs));
        }
        int skipped = 0;
        for (File dir: dirs){
            if (dir.exists() && dir.isDirectory()){
                FileFilter filter = new FileFilter(){
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                };
                File[] subdirs = dir.listFiles(filter);
                for (File subdir: subdirs){
                    ExecutedItem e = ExecutedItem.read(subdir);
                    if (e != null){
                        boolean add = true;
                        for (ExecutedItem other: items){
                            if (other.getReportFile() != null 
                                    && other.getReportFile().equals(e.getReportFile())){
                                add = false;
                                skipped++;
                                break;
                            }
                        }
                        if (add){
                            e.setStored(true);
                            items.add(e);
                        }
                    }else{
                        skipped++;
                    }
                }
            }
        }
        if (RAP3Client.isDebug()){
            // The count is the whole list, so it includes items kept in memory.
            Tools.log("Discovered " + items.size() + " stored executed items, skipped " + skipped + " dirs");
        }
        // Sorts newest first before trimming, so the oldest items are the ones cut.
        if (!items.isEmpty()){
            Collections.sort(items, this);
            trim();
        }
    }
    
    /**
     * Adding a listener twice has no effect.
     */
    synchronized void addListener(ChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    synchronized void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Does nothing if the id already exists. Otherwise the item is inserted at index 0 to keep
     * newest first, and trim may drop the oldest.
     */
    synchronized void createItem(int jobId){
        if (get(jobId) == null){
            ExecutedItem e = new ExecutedItem();
            e.setQueueItemId(jobId);
            e.setTime(System.currentTimeMillis());
            items.add(0, e);
            trim();
            fireChange();
        }
    }

    /**
     * An existing item is not updated from the bean; only its input parameters are replaced, and
     * only when the bean has a non-empty input list. Listeners are notified only when a new item
     * was created.
     */
    synchronized void createItem(QueueItemBean bean) {
        int jobId = bean.id;
        ExecutedItem e = get(jobId);
        boolean change = false;
        if (e == null){
            e = new ExecutedItem();
            e.setQueueItemId(jobId);
            e.update(bean);
            e.setTime(System.currentTimeMillis());
            items.add(0, e);
            trim();
            change = true;
        }
        
        ParamsBean params = bean.getParameters();
        if(params != null && params.input != null && !params.input.isEmpty()){
            e.setInputParams(params.input);
        }

        if (change){
            fireChange();
        }
        
    }
    
    /**
     * Listeners are notified only when an item with this id was found.
     */
    synchronized void update(int jobId, ExecutionTask t){
        for (ExecutedItem item: items){
            if (item.getQueueItemId() == jobId){
                item.update(t);
                fireChange();
                break;
            }
        }
    }
    
    synchronized void update(QueueItemBean q) {
        for (ExecutedItem item : items) {
            if (item.getQueueItemId() == q.id) {
                item.update(q);
                fireChange();
                break;
            }
        }
    }
    
    synchronized void update(int jobId, WorkItemBean wb){
        for (ExecutedItem item: items){
            if (item.getQueueItemId() == jobId){
                item.update(wb);
                fireChange();
                break;
            }
        }
    }
    
    /**
     * Marks the item Cancelled and clears any pending restart; with a null result, the properties
     * panel then shows it as cancelled.
     */
    synchronized void cancel(int jobId){
        for (ExecutedItem item: items){
            if (item.getQueueItemId() == jobId){
                item.setRapResult(RAP3Constants.RAPResultType.Cancelled);
                item.setPendingRestart(false);
                fireChange();
                break;
            }
        }
    }
    
    synchronized ExecutedItem get(int jobId){
        for (ExecutedItem item: items){
            if (item.getQueueItemId() == jobId){
                return item;
            }
        }
        return null;
    }

    synchronized void update(int jobId, JobReportRequest t) {
        for (ExecutedItem item : items) {
            if (item.getQueueItemId() == jobId) {
                item.update(t);
                fireChange();
                break;
            }
        }
    }

    synchronized void crash(int jobId, JobReportRequest t) {
        for (ExecutedItem item : items) {
            if (item.getQueueItemId() == jobId) {
                item.crash(t);
                fireChange();
                break;
            }
        }
    }
    
    synchronized void setPendingRestart(int jobId, boolean pending){
        for (ExecutedItem item: items){
            if (item.getQueueItemId() == jobId){
                item.setPendingRestart(pending);
                fireChange();
                break;
            }
        }
    }
    
    /**
     * subList is a view of the list, so clearing it removes the entries from items. For example,
     * with maximumSize 3 and 5 items, indices 3 and 4 are deleted and removed. Returns whether
     * anything was removed.
     */
    private boolean trim(){
        if (maximumSize > 0 && items.size() > maximumSize){
            List<ExecutedItem> removed = items.subList(maximumSize, items.size());
            for (ExecutedItem e: removed){
                e.delete();
            }
            removed.clear();
            return true;
        }
        return false;
    }

    /**
     * Creates a new event for each listener. Listeners run on the calling thread, which holds the
     * lock when called from the synchronized methods.
     */
    void fireChange() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }
    
    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    synchronized List<ExecutedItem> getItems(){
        return new ArrayList<ExecutedItem>(items);
    }

    /** @return The maximum number of past items to be stored in the agent's queue.*/
    public int getMaximumSize() {
        return maximumSize;
    }

    /** @param maximumSize The maximum number of past items to be stored in the agent's queue.*/
    public synchronized void setMaximumSize(int maximumSize) {
        // Only a new value takes effect, and it is applied at once: listeners are notified only if
        // the new limit removed items.
        if (this.maximumSize != maximumSize){
            this.maximumSize = maximumSize;
            if (trim()) fireChange();
        }
    }
    
    /** Newer items on the top. */
    @Override
    public int compare(ExecutedItem o1, ExecutedItem o2) {
        // Positive when o2 is newer, so newer items sort first. The long difference is clamped
        // before the int cast, so a gap of three billion ms becomes Integer.MAX_VALUE instead of
        // overflowing to a wrong sign.
        long diff = o2.getTime() - o1.getTime();
        return (int)(diff > 0 ? Math.min(diff, Integer.MAX_VALUE) : Math.max(diff, Integer.MIN_VALUE));
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("Executed Items (" + items.size() + "):\n");
        int i = 0;
        for (ExecutedItem e: items){
            sb.append(" #").append(i++).append(": ");
            sb.append("Id=").append(e.getQueueItemId());
            sb.append(" runId=").append(e.getRunId());
            sb.append("\n");
        }
        return sb.toString();
    }
    
    
}
