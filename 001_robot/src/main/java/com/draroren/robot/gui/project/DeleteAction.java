package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ProgressDialog;
import com.draroren.robot.scripting.interpret.RefactoringCapable;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.rap.components.DescriptionProvider;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * A generic delete file action that can delete files or folders managed by the Project tree feature.
 */
public class DeleteAction extends AbstractAction implements Runnable, Measurable, Stoppable, DescriptionProvider, FileOwner {
    /** The listener for whom to fire a <em>stateChanged()</em> event if the action succeeded. The event
     * source is this instance of {@link DeleteAction}. */
    ChangeListener listener;
    
    /** The files to be deleted. */
    File[] files;
    
    /** True of files' content will be deleted rather than the files itself. */
    boolean contentOnly;
    
    /** Flag indicating whether the deletion was performed. */
    boolean performed = false;
    
    /** Flag indicating whether the user will be asked for confirmation before the delete is performed and in case
     * of a failure. Setting this flag to false is used when the deletion is performed as a part of a recursive
     * copy or move operation on the project tree nodes. */
    private boolean interactive = true;
    
    /** Delete icon. */
    static Icon icon = ApplicationSupport.getImageIcon("delete16.gif");
    
    /** A stop flag set through {@link #stop()}. */
    private boolean stop = false;
    
    /** Total number of all files as determined once the analysis is done. */
    private int total = 0;
    
    /** Counter of deleted files. This must be an array of one item to be
     * able to use it just as a by-reference param of
     * {@link com.draroren.robot.util.FileUtils#delete}. */
    private int[] cnt = new int[1];
    
    /** Timeout before progress dialog pops up. */
    private long timeout = 100;
    
    /** Whether to show progress dialog. */
    private boolean showProgress = true;
    
    /** The owner of the possible delete failure message window. Null to use the main frame. */
    private Window messageWindowOwner = MainFrame.getInstance();
    
    /** Creates a new instance of DeleteAction for one file. 
     *
     * @param label The label of the delete item.
     * @param file The file to be deleted.
     * @param listener The listener to notify in case of successful delete.
     */
    DeleteAction(String label, File file, ChangeListener listener) {
    	// Wraps the single file in a one-item array and always deletes the file itself, never only
    	// its content.
    	this(label, new File[] { file }, false, listener);
    }
    
    /** Creates a new instance of DeleteAction for multiple files. 
     *
     * @param label The label of the delete item.
     * @param files The files to be deleted.
     * @param listener The listener to notify in case of successful delete.
     */
    DeleteAction(String label, File[] files, ChangeListener listener) {
    	this(label, files, false, listener);
    }
    
    /** Creates a new instance of DeleteAction for multiple files. 
     *
     * @param label The label of the delete item.
     * @param files The files to be deleted.
     * @param listener The listener to notify in case of successful delete.
     * @param lookForScriptMetadata Determines whether script metadata like temporary files should be looked for to also delete.
     */
    public DeleteAction(String label, File[] files, ChangeListener listener, boolean lookForScriptMetadata) {
    	// Delegates with contentOnly off; the metadata lookup below may then replace the files
    	// array set there.
    	this(label, files, false, listener);
    	
    	// With no lookup requested, or a null or empty array, the array is kept exactly as passed
    	// in.
    	if (lookForScriptMetadata && files != null && files.length > 0) {
	    	// Get any metadata associated with scripts and add them to files to delete,
    		// so that temporary script files are also deleted
	    	List<File> result = new ArrayList<File>();
	    	TestScriptInterpret ti;
	    	for (File f : files) {
	    		// Each original file is added before its temporary files, so the original order is
	    		// kept and each script's temporaries directly follow it.
	    		result.add(f);
	    		if (TestScriptInterpretFactory.isTestScript(f)
	    				&& (ti = TestScriptInterpretFactory.getInstance().createByExtension(f.toURI())) instanceof RefactoringCapable) {
					List<File> temp = ((RefactoringCapable)ti).getTemporaryFiles(f);
					if (temp != null && !temp.isEmpty())
						result.addAll(temp);
	    		}
	    	}
	    	// Replaces the array stored by the delegated constructor; it is never shorter than the
	    	// original.
	    	this.files = result.toArray(new File[result.size()]);
    	}
    }
    
    /** Creates a new instance of DeleteAction for multiple files. 
     *
     * @param label The label of the delete item.
     * @param files The files to be deleted.
     * @param contentOnly Whether only a content of a directory should be deleted rather than the file itself.
     * @param listener The listener to notify in case of successful delete.
     */
    public DeleteAction(String label, File[] files, boolean contentOnly, ChangeListener listener) {
    	this.contentOnly = contentOnly;
        this.files = files;
        this.listener = listener;
        putValue(Action.NAME, label);
        putValue(Action.SMALL_ICON, icon);
    }

    /** Deletes the files if the user confirms the operation. Option 1 stands for the "Yes" button. */
	@Override
	@SuppressWarnings("CallToThreadDumpStack")
	public void actionPerformed(ActionEvent e) {
		// A null owner set through setMessageWindowOwner() falls back to the main frame here, when
		// the action runs.
		Window owner = messageWindowOwner == null ? MainFrame.getInstance() : messageWindowOwner;
		// Option 1 is "Yes" (index in the button array); it stays 1 whenever no dialog is shown,
		// so non-interactive calls proceed.
		int option = 1;
		if (contentOnly) {
			String sd = "", sf = "";
			List<File> ds = new ArrayList<File>(), fs = new ArrayList<File>();
			for (File f : files) {
				// Add as a directory
				if (f.isDirectory()) {
					ds.add(f);
					sd += "<br>" + f.getAbsolutePath();
				}
				
				// Add as a file
				else {
					fs.add(f);
					sf += "<br>" + f.getAbsolutePath();
				}
			}
			
			// One or more directories to delete the content of
			if (!ds.isEmpty()) {
				// The directories are confirmed in content-only mode; with no directories no
				// dialog is shown and option stays 1.
				if (interactive)
					option = Utils.showMessageDialog(owner, "Confirm Delete", "<html><body><b>Are you sure to delete contents of " + (ds.size() == 1 ? "this directory" : "these directories") + "?</b>" + sd + "</body></html>", 
						null, new String[] { "No", "Yes" }, new Icon[] { ApplicationSupport.getImageIcon("cancel16.png"), 
						ApplicationSupport.getImageIcon("ok15.gif") }, "No");
				else
					option = 1;
				// Each directory is replaced by its children, so they are deleted and the directory
				// itself stays.
				if (option == 1) {
					List<File> l = new ArrayList<File>(fs);
					for (File d : ds) {
						File[] c = d.listFiles();
						if (c != null)
							l.addAll(Arrays.asList(c));
					}
					files = l.toArray(new File[l.size()]);
				}
			}
		}
		else if (files.length == 1) {
			if (interactive) {
				String s = files[0].isDirectory() ? "directory" : "file";
				option = Utils.showMessageDialog(owner, "Confirm Delete", "<html><body><b>Are you sure to delete this " + s + "?</b><br>" + 
					files[0].getAbsolutePath() + "</body></html>", null, new String[] { "No", "Yes" }, new Icon[] { ApplicationSupport.getImageIcon("cancel16.png"), 
					ApplicationSupport.getImageIcon("ok15.gif") }, "No");
			}
			else 
				option = 1;
		}
		else {
			// Several files: the user confirms the whole list, then confirms again if any of them
			// are directories.
			String s = "";
			List<File> dirs = new ArrayList<File>();
			for (File f : files) {
				if (f.isDirectory())
					dirs.add(f);
				s += "<br>" + f.getAbsolutePath();
			}
			if (interactive) {
				option = Utils.showMessageDialog(owner, "Confirm Delete", "<html><body><b>Are you sure to delete these files?</b><br>" + s + "</body></html>", null, new String[] { "No", "Yes" }, new Icon[] { ApplicationSupport.getImageIcon("cancel16.png"), ApplicationSupport.getImageIcon("ok15.gif") }, "No");
			}
			else 
				option = 1;
			// Answering No to the first dialog returns before the directory dialog is shown.
			if (option != 1)
				return;
			else if (interactive && dirs.size() > 0) {
				s = "";
				for (File f : dirs) {
					s += "<br>" + f.getAbsolutePath();
				}
				// This second confirmation is asked only in interactive mode and only when the
				// list contains directories.
				option = Utils.showMessageDialog(owner, "Confirm Delete", "<html><body><b>The files listed below are directories.<br>Are you sure to delete all the files they contain?</b><br>" + 
						s + "</body></html>", null, new String[] { "No", "Yes" }, new Icon[] { ApplicationSupport.getImageIcon("cancel16.png"), 
						ApplicationSupport.getImageIcon("ok15.gif") }, "No");
				if (option != 1)
					return;
			}
		}
			
		// Counters are reset on every run so the same instance can be used again; total -1 makes
		// the progress text read "Preparing to delete...".
		if (option == 1) {
			stop = false;
			total = -1;
			cnt[0] = 0;
			performed = false;
			// Delete the files
			SwingUtilities.invokeLater(this);
			// Waits for the timeout (100 by default) and opens the progress dialog only if the
			// delete has not finished by then.
			if (showProgress) {
				Utils.sleep(timeout);
				if (!performed) {
					ProgressDialog dlg = new ProgressDialog(owner, "Delete progress", null);
					dlg.setDescription("                                                                ");
					// The dialog reads progress and text back from this instance through
					// Measurable.
					dlg.setMeasurable(this);
					dlg.setVisible(true);
				}
			} 
		}
	}

	/** 
	 * Check weather the delete was already performed.
	 * @return Weather the deletion was performed.
	 */
	public boolean wasDeleted() {
		return performed;
	}

	/**
	 * Check weather the user will be asked for confirmation before the delete is performed and in case
     * of a failure.
	 * @return <em>True</em> if the user will be asked, false if not.
	 */
	public boolean isInteractive() {
		return interactive;
	}

	/** 
	 * Sets whether the user will be asked for confirmation before the delete is performed and in case
     * of a failure. Setting this flag to false is used when the deletion is performed as a part of a recursive
     * copy or move operation on the project tree nodes. 
	 * @param interactive <em>True</em> if the user should be asked, false if not.
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	@Override
	public void run() {
		// One-item array so FileUtils.delete can update the count through the reference.
		int[] sum = new int[1];
		
		// Sum the total items to delete
		for (File file : files) {
			// This pass only counts entries into sum; an exception merely leaves the count lower
			// and is ignored.
			try { FileUtils.delete(file, sum, true); } catch (IOException ex) {}
		}
		// Example: if the counting pass finds 10 entries, total is 11 and progress reads cnt/11.
		total = sum[0] + 1; // +1 for the root
		
		// Perform real delete
		boolean skipAll = false;
		try {
			// A resizable copy, since Arrays.asList gives a fixed-size list; failed files are
			// removed from it.
			List<File> l = new ArrayList<File>(Arrays.asList(files));
			for (File file : files) {
				try {
					FileUtils.delete(file, cnt, false);
				} catch (IOException ex) {
					// The index is taken before removal, so after removing the failed file it
					// points at the next, unprocessed one.
					int currentIndex = l.indexOf(file);
					l.remove(file);
					// Once Skip All is chosen, later failures are neither asked about nor printed.
					if (!skipAll) {
						if (interactive) {
							String o = file.isDirectory() ? "directory" : "file";
							String[] opts = new String[] { "Skip", "Skip All", "Cancel" };
							Icon[] icons = new Icon[] { ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("cancel16.png") };
							String message = null;
							try {
								// The path is shown as a link to the file URL; if the URL cannot
								// be formed, plain text is used instead.
								message = "<html><body>Failed to delete " + o + "<br><a href=\"" + file.toURI().toURL() + "\">" + file.getAbsolutePath() + "</a></body></html>";
							} catch (MalformedURLException me) {
								message = "<html><body>Failed to delete " + o + "<br>" + file.getAbsolutePath() + "</body></html>";
							}
							// The returned option is the button index: 0 Skip, 1 Skip All, 2
							// Cancel. This dialog always uses the main frame as owner.
							int option = Utils.showMessageDialog(MainFrame.getInstance(), "Delete Failure", message, ex, opts, icons, "Skip", true);
		                	if (option == 1)
		                		skipAll = true;
		                	else if (option == 2) {
		                		// Drop the files that were not processed yet
		                		for (int i = l.size()-1; i >= currentIndex; i--) {
		                			l.remove(i);
		                		}
		                		// Cancel stops deleting the remaining files.
		                		break;
		                	}
						}
						else
							System.out.println("Failed to delete " + file.getAbsolutePath() + " for " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
					}
				}
			}
			
			// Remove items that we failed to delete
			files = l.toArray(new File[l.size()]);
			
			// Notify listeners
			if (listener != null)
				listener.stateChanged(new ChangeEvent(this)); 
		}
		finally {
			// Runs even if an exception escapes, so progress reaches 100% and the progress dialog
			// sees the delete as finished.
			cnt[0] = total;
			performed = true;
		}
	}

	public float getProgress() {
		// Returns 0 while total is -1 (before counting) or 0, so nothing is divided by zero.
		return total > 0 ? (float)cnt[0]/total : 0;
	}
	
	/** 
	 * Signals to all interested components that they should stop their operation
	 * as soon as possible. Different components may react differently on this
	 * method being called. For example if a search is being performed, some components
	 * may return immediately, while others may return what they could find so far.
	 */
	public void stop() {
		stop = true;
	}

	/** 
	 * Checks weather any component calling this method should stop its operation,
	 * or if it is allowed to continue. A call of this method should be placed in
	 * a suitable place in long lasting loops so that it can stop immediately,
	 * or return a reasonable result, as soon as possible.
	 * @return <em>True</em> if any activity should stop, 
	 * 	<em>false</em> if not.
	 */
	public boolean isStopped() {
		return stop;
	}

	public String getProgressDescription() {
		// total is negative until the counting pass in run() completes.
		if (total >= 0)
			return "Deleted " + cnt[0] + " files out of " + total + "...";
		else
			return "Preparing to delete...";
	}

	/**
	 * Return the file managed by this instance. 
	 * @return the first file to delete or null if there is none.
	 */
	public File getFile() {
		// After run() this is the first entry kept in the list, not necessarily the first one
		// passed in.
		return files != null && files.length > 0 ? files[0] : null;
	}

	public File[] getFilesToDelete() {
		return files;
	}

	public String getPropertyEventNameToFireOnDelete() {
		// Null means no property event is fired on delete.
		return null;
	}

	@Override
	public String getMultipleDeleteLabel() {
		// Null means the default label is used.
		return null;
	}

	/**
	 * This method determines whether the specified file is being deleted by this delete action.
	 * The file will be considered to be deleted if it is contained in files to be deleted or
	 * if it is inside a directory to be deleted.
	 * @param f the file to determine whether it will be deleted by this delete action.
	 * @return true if the file will be deleted.
	 */
	public boolean isDeleted(File f) {
		if (files != null) {
			for (File del : files) {
				// Matches an entry itself or any file under an entry that is a directory; after
				// run() only the kept entries are checked.
				if (del.equals(f))
					return true;
				else if (del.isDirectory() && FileUtils.isParent(f, del))
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean move(File targetPath, boolean copy) {
		// This action cannot move or copy its files; the call always reports failure.
		return false;
	}

	@Override
	public boolean isFixed() {
		return false;
	}

	/** 
	 * Sets whether to display progress if the file list to delete is large.
	 * @param show true if a progress should be shown if the deletion takes long, false if not.
	 * @param timeout The timeout after which the progress is shown.
	 */
	public void setShowProgress(boolean show, long timeout) {
		// The timeout is passed unchanged to Utils.sleep in actionPerformed().
		showProgress = show;
		this.timeout = timeout;
	}

	public void setMessageWindowOwner(Window messageWindowOwner) {
		this.messageWindowOwner = messageWindowOwner;
	}

}
