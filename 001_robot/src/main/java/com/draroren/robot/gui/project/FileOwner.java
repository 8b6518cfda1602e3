package com.draroren.robot.gui.project;

import java.io.File;

/**
 * This interface encapsulates APIs for project tree file manipulations. It is used by
 * {@link DragAndDropHandler}.
 */
public interface FileOwner {

	/** Returns the file that the instance manages. */
	File getFile();
	
	/** Returns an array of files involved in the management. In some cases it is needed to also
	 * delete other files involved, e.g. temporary files.
	 */
	File[] getFilesToDelete();
	
	/** Gets a property event name to fire on deletion of this instance,
	 * or null to do not fire any event, if there is no such property or it should not be
	 * fired. */
	String getPropertyEventNameToFireOnDelete();
	
	/**
	 * Provides a component specific label to display in the delete confirmation dialog when multiple files should be deleted.
	 * If this method returns null, the default label will be used.
	 * @return a component specific label or null to use the default (General) label.
	 */
	String getMultipleDeleteLabel();
	
	/** Whether the definition/application of the instance can be changed by the user interactively. */
	boolean isFixed();
	
	/**
	 * Move the managed file or folder to the target path.
	 * @param targetPath the destination folder.
	 * @param copy copy mode if true, move if false.
	 * @return Whether the operation succeeded.
	 */
	public boolean move(File targetPath, boolean copy);
}
