/*
 * Swing action that adds a script task to a test suite in the scheduler diagram. actionPerformed
 * resolves the target element and takes the script from the constructor or from a file chooser. It
 * chains the new task to a parent task when there is one, adds it to the suite and resets the
 * table model. It then queues itself so that run selects the new task once the current event has
 * been handled, with createdTask carrying the task between those two steps.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

class AddTaskAction extends AbstractAction implements Runnable {
    private AbstractScheduleElement owner;
    /**
     * Weak, so the action does not keep the diagram reachable; null when no component was given.
     */
    private WeakReference<SchedulerDiagram> diagram; 
    private Task createdTask;
    private File script;
    
    private AddTaskAction() {
        putValue(NAME, "Add script");
        putValue(SMALL_ICON, ApplicationSupport.getImageIcon("new16.gif"));
    }
    
    AddTaskAction(SchedulerDiagram component, AbstractScheduleElement owner) {
        this(component, owner, null);
    }
    
    AddTaskAction(SchedulerDiagram component, AbstractScheduleElement owner, File script) {
        this();
        this.owner = owner;
        this.script = script;
        if (component != null)
            this.diagram = new WeakReference<SchedulerDiagram>(component);
    }

    public @Override 
    void actionPerformed(ActionEvent e) {
        SchedulerDiagram table = this.diagram == null ? null : this.diagram.get();
        AbstractScheduleElement t = this.owner;
        // With no fixed owner, the element in the selected table cell becomes the target; anything
        // that is not a schedule element leaves the action doing nothing.
        if (t == null && table != null) {
            Object o = table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
            if (o instanceof AbstractScheduleElement)
                t = (AbstractScheduleElement) o;
        }
        if (t != null) {
            TestSuite ts = null;
            // A suite receives the task directly, while a selected task sends it to that task's
            // own suite.
            if (t instanceof TestSuite)
                ts = (TestSuite) t;
            else if (t instanceof Task)
                ts = ((Task)t).getOwner();
            if (ts != null) {
                Task task = new Task(ts);
                if (this.script != null)
                    task.setScript(this.script.getAbsolutePath());
                else {
                    JFileChooser c = new MultiScreenSupportingFileChooser();
                    TaskPanel.configureFileChooser(c);
                    // Cancelling or closing the chooser returns before anything is added to the
                    // suite.
                    switch (c.showOpenDialog(MainFrame.getInstance())) {
                        case JFileChooser.APPROVE_OPTION:
                            task.setScript(c.getSelectedFile().getAbsolutePath());
                            break;
                        default: return;
                    }
                }
                // A task created from another task gets a FINISH dependency on that task's UID, so
                // it is chained after it.
                if (t instanceof Task) {
                    Dependency d = new Dependency(((Task)t).getUID(true), Dependency.DependencyType.FINISH);
                    task.getDependencies().add(d);
                }

                ts.addTask(task);
                // The suite is registered through a weak reference, so the task's listener list
                // does not keep the suite reachable.
                task.addPropertyChangeListener(new WeakReference<PropertyChangeListener>(ts));
                if (table != null) {
                    Schedule s = (Schedule)table.getModel();
                    s.resetModel();
                    this.createdTask = task;
                    // Selection is deferred to run on a later event-dispatch turn, after
                    // resetModel has rebuilt the model.
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }

    public @Override void run() {
        SchedulerDiagram table = this.diagram == null ? null : this.diagram.get();
        if (table != null) {
            // Null when the new task has no cell in the rebuilt model; the selection is then left
            // unchanged, but the table is still repainted.
            int [] c = ((Schedule)table.getModel()).getElementRowAndColumn(this.createdTask);
            if (c != null) {
                table.changeSelection(c[0], c[1], false, false);
            }
            table.repaint();
            SchedulePopupMessages.testLicenseCompliance((Schedule)table.getModel(), true, MainFrame.getInstance());
        }
    }

}
