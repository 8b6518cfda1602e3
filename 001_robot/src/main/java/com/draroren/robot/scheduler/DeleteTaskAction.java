/*
 * Swing action that removes a task from its test suite in the scheduler diagram. The task comes
 * from the constructor or from the selected table cell. After a successful removal the action
 * unregisters the suite as a listener, resets the table model and reports the deletion to an
 * optional listener.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

class DeleteTaskAction extends AbstractAction {
    private Task task;
    private WeakReference<SchedulerDiagram> diagram; 
    private PropertyChangeListener listener;
    /**
     * Property name of the notification sent after a removal; the event's old value is null and
     * its new value is this action.
     */
    public static final String PROPERTY_ELEMENT_DELETED = "elementDeleted";
    
    private DeleteTaskAction() {
        putValue(NAME, "Delete");
        putValue(SMALL_ICON, ApplicationSupport.getImageIcon("script_remove16.png"));
    }
    
    DeleteTaskAction(SchedulerDiagram component, Task task, PropertyChangeListener listener) {
        this();
        this.task = task;
        this.listener = listener;
        if (component != null)
            this.diagram = new WeakReference<SchedulerDiagram>(component);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SchedulerDiagram table = this.diagram == null ? null : this.diagram.get();
        Task t = this.task;
        // Without a fixed task, only a Task in the selected cell qualifies; a suite or an empty
        // cell makes the action do nothing.
        if (t == null && table != null) {
            Object o = table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
            if (o instanceof Task) {
                t = (Task)o;
            }
        }
        TestSuite ts = t == null ? null : t.getOwner();
        // Nothing further happens unless the suite reports that it actually removed the task.
        if (ts != null && ts.removeTask(t)) {
            t.removePropertyChangeListener(ts);
            if (table != null) {
                Schedule s = (Schedule)table.getModel();
                s.resetModel();
            }
            if (this.listener != null) {
                this.listener.propertyChange(new PropertyChangeEvent(this, PROPERTY_ELEMENT_DELETED, null, this));
            }
        }
    }
}
