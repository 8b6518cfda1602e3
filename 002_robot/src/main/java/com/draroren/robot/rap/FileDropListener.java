package com.draroren.robot.rap;

import java.io.File;
import java.util.List;

/**
 * A listener listening for files dropped on a component.
 */
interface FileDropListener {
    
    /**
     * This method is invoked by the UI when files are dropped on the component implementing the listener.
     * @param files the files dropped on the component. 
     */
    void filesDropped(List<File> files);
}
