package com.draroren.robot.scheduler;

import com.draroren.robot.gui.project.ProjectGUIFacade;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * This handler enables to add tasks by dropping test scripts to the
 * diagram component of the GUI and to set task dependencies by dragging tasks.
 */
class SchedulerDragAndDropHandler extends TransferHandler {

	/**
	 * Created lazily; one handler instance is shared by all diagrams.
	 */
	private static SchedulerDragAndDropHandler instance;

	/**
	 * Marks an internal task drag; the payload is the task's Integer UID, not a string.
	 */
	private static final DataFlavor scriptFlavor = new DataFlavor(String.class, "Task");
	
	public static SchedulerDragAndDropHandler getInstance() {
		if (instance == null)
			instance = new SchedulerDragAndDropHandler();
		return instance;
	}
	
	@Override
    public boolean canImport(TransferSupport support) {
        if(support.isDrop()){
        	try {
        		// File drops are checked first; any failure here falls through to the task-drag
        		// check.
        		File[] scripts = ProjectGUIFacade.getScripts(support);
        		if (scripts != null && scripts.length > 0)
        			return true;
        	} catch (Exception ex) {}		
        	
        	// Not a file drop. Check the element a task is dropped upon
    		try {
	            SchedulerDiagram c = (SchedulerDiagram)support.getComponent();
	            Integer uid = (Integer)support.getTransferable().getTransferData(scriptFlavor);
	            // The dragged task is looked up by UID in the schedule's test suite.
	            Task t = (Task)c.getSchedule().getTestSuite().getElementByUID(uid);
	            
	            JTable.DropLocation dl = (JTable.DropLocation)support.getDropLocation();
	            // A drop on an empty cell is treated as a drop on cell (0,0).
	            Object o = c.getValueAt(dl.getRow(), dl.getColumn());
	        	// If the task is dropped on empty space the first cell is used
	            if (o == null)
	            	o = c.getValueAt(0, 0);	            
				
	            if (o instanceof Task) {
	            	Task tt = (Task)o;
	            	// Only valid dependencies are allowed!
	            	return t.canDependOn(tt, null);
	            } else if (!(o instanceof TestSuite)) {
	            	return false;
	            }
	            // Dropping on a suite is allowed; importData then clears the task's dependencies.
	            return true;
            } catch (Exception e) {
            	// Any failure, e.g. a foreign component or foreign data, rejects the drop.
            	e.printStackTrace();
            	return false;
            }
        }
        return false;
    }

	@Override
	public boolean importData(TransferSupport support) {
		
    	try {
    		File[] scripts = ProjectGUIFacade.getScripts(support);
    		if (scripts != null && scripts.length > 0) {
    			Component c = support.getComponent();
    			if (!(c instanceof ScheduleComponent))
    				return false;
    			// Fails when the target component cannot accept scripts.
    			return ((ScheduleComponent)c).drop(support.getDropLocation().getDropPoint(), scripts);
    		}
    	} catch (Exception ex) {}		
    	
    	// Not a file drop. Check whether data are a scheduler task.
    	try {
    		SchedulerDiagram c = (SchedulerDiagram)support.getComponent();
            Integer uid = (Integer)support.getTransferable().getTransferData(scriptFlavor);
            Task t = (Task)c.getSchedule().getTestSuite().getElementByUID(uid);
            
            JTable.DropLocation dl = (JTable.DropLocation)support.getDropLocation();
            Object o = c.getValueAt(dl.getRow(), dl.getColumn());
        	// If the task is dropped on empty space the first cell is used
            if (o == null)
            	o = c.getValueAt(0, 0);
            
            if (o instanceof Task) {
            	Task tt = (Task)o;
            	// Validity was already checked by canDependOn in canImport.
            	t.addDependency(tt, null);
            } else if (o instanceof TestSuite) {
            	// Remove all dependencies
            	t.getDependencies().clear();
            } else
            	return false;
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
	}
	
	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
        SchedulerDiagram c = (SchedulerDiagram)source;
        // Runs after every drag export, even a cancelled one, so the model is rebuilt to reflect
        // changed dependencies.
        c.getSchedule().resetModel();
    }
	
	@Override
	protected Transferable createTransferable(JComponent c) {
		SchedulerDiagram diagram = (SchedulerDiagram)c;
		AbstractScheduleElement e = diagram.getCurrentElement();
		// Only tasks can be dragged; a null transferable starts no drag for suites or gaps.
		return e instanceof Task ? new ScheduleTransferable((Task)e) : null;
	}
	
	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}	
	
	private class ScheduleTransferable implements Transferable {

		/** Only the task UID is exported in the data flavor */
		private Integer taskUID;
		
		public ScheduleTransferable(Task task) {
			// The UID is captured when the drag starts, so later changes to the task do not alter
			// the payload.
			taskUID = task.getUID(true);
		}
		
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {scriptFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor fl : getTransferDataFlavors()) {
				if (fl.equals(flavor))
					return true;
			}
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// Returns the UID whatever flavor is requested.
			return taskUID;
		}
	}
}
