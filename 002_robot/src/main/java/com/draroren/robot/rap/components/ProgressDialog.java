package com.draroren.robot.rap.components;

import com.draroren.robot.rap.Tools;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The default progress dialog showed during a lengthy operation. The dialog
 * is application modal and disposes itself when the measured process finishes
 * or when the stop button is pressed.
 */
public class ProgressDialog
        extends JDialog
        implements ActionListener, PropertyChangeListener
{

    private Measurable measurable;
    private ProgressPanel pnlProgress;
    private JButton btnStop = new JButton();
    boolean stopped = false;

    /**
     * Creates a new instance with the specifies progress description.
     * @param owner see {@link #getOwner()}
     * @param title see {@link #getTitle()}
     * @param description see {@link #pnlProgress}{@link ProgressPanel#getDescription()}
     * (<code>null</code> is acceptable)
     */
    public ProgressDialog(Window owner, String title, String description)
    {
        super(owner,
                title,
                Dialog.ModalityType.APPLICATION_MODAL);
                
        // Closing from the window frame is ignored, so the dialog only goes away on finish or
        // through the stop button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        init(description);

        pack();
        setLocationRelativeTo(owner);
    }

    public void setStopButtonText(String text) {
        btnStop.setText(text);
    }
    
    public void setStopButtonIcon(Icon icon) {
        btnStop.setIcon(icon);
    }
    
    /**
     * Initializes the GUI.
     */
    private void init(String description)
    {
        // Create the UI
        JPanel content = new JPanel(new BorderLayout());
        setContentPane(content);

        pnlProgress = new ProgressPanel();
        pnlProgress.setDescription(description);
        // The dialog listens to the panel so it can dispose itself on the "processFinished"
        // property change.
        pnlProgress.addPropertyChangeListener(this);
        content.add(pnlProgress, BorderLayout.CENTER);

        // Default stop button text and icon; the setters may replace them after construction.
        btnStop.setText(Tools.getInstance().getString("toolbar.StopText"));
        btnStop.setIcon(Tools.getInstance().getIcon("stop16.png"));
        btnStop.addActionListener(this);
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
        content.add(pnlSouth, BorderLayout.SOUTH);
        pnlSouth.add(btnStop);
    }

    /**
     * Returns an instance of the object that needs to be measured during the
     * process represented by the progress dialog.
     */
    public Measurable getMeasurable() {
        return measurable;
    }

    /**
     * Sets the progress description, i.e. {@link ProgressPanel#getDescription()}
     * and packs the UI, centers on owner.
     * @param desc the progress description (<code>null</code> is acceptable)
     */
    public void setDescription(String desc)
    {
        pnlProgress.setDescription(desc);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * If the dialog is being shown and a measurable is set then it activates
     * the measuring process in the progress panel.
     */
    public void setVisible(boolean visible)
    {
        if (visible) {
            // Reset on every show so a reused dialog does not report a stop from an earlier run.
            stopped = false;
            if (measurable != null) {
               pnlProgress.startMeasuring();
            }
        }
        // For this application modal dialog, showing blocks until dispose, so measuring must start
        // before this call.
        super.setVisible(visible);
    }

    /**
     * A measurable that will be asked by the progress bar for measuring data.
     */
    public void setMeasurable(Measurable measurable) {
        stopped = false;
        this.measurable = measurable;
        pnlProgress.setMeasurable(measurable);
        // The stop button is visible only when the measurable can be stopped; a plain Measurable,
        // such as the inner AWTRunnable, gets no button.
        btnStop.setVisible(measurable instanceof Stoppable);
        // Packed again and recentred because hiding or showing the button changes the preferred
        // size.
        pack();
        setLocationRelativeTo(getOwner());
    }
    
    public void actionPerformed(ActionEvent e) {
        // Only events from the stop button are handled, although the dialog is also registered as
        // a listener on the panel.
        if (e.getSource().equals(btnStop)) {
            if (measurable instanceof Stoppable) {
                ((Stoppable)measurable).setStop();
            }
            // The stop flag is set before dispose, so a caller reading isStopped after the modal
            // show returns sees true.
            pnlProgress.stopMeasuring();
            stopped = true;
            dispose();
        }
    }

    /**
     * Returns whether the {@link #btnStop stop button} has been actioned. If <code>true</code>
     * then it is up to the calling process to react to the stop. When this value is <code>true</code>
     * this indicates the dialog was closed through the stop button.
     */
    public boolean isStopped() {
        return stopped;
    }
    
    /**
     * Listens to the "processFinished" property of the progress panel
     * and disposes self when received.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // The isVisible check avoids disposing a dialog that was never shown or is already closed.
        if ("processFinished".equals(evt.getPropertyName()) && isVisible()) {
            dispose();
        }
    }

    public void setTimeEstimateEnabled(boolean enabled) {
        pnlProgress.setTimeEstimateEnabled(enabled);
    }

    public void setUpdateInterval(int updateInterval) {
        pnlProgress.setUpdateInterval(updateInterval);
    }
    
    /**
     * Runs the specified ActionListener in a second thread and if no result has
     * been obtained within the specified period of time then it shows a progress
     * dialog.
     * @see #runAWTTask(java.awt.event.ActionListener, java.lang.String, java.lang.String)
     */
    public static void runAWTTask(ActionListener l, String command, String description, int popUpTimeout, boolean forceTop) {
        runAWTTask(l, command, description, popUpTimeout, forceTop, null, null);
    }
        
    /**
     * Runs the specified ActionListener in a second thread and if no result has
     * been obtained within the specified period of time then it shows a progress
     * dialog.
     * @see #runAWTTask(java.awt.event.ActionListener, java.lang.String, java.lang.String)
     */
    public static void runAWTTask(ActionListener l, String command, String description, int popUpTimeout, boolean forceTop, String stopButtonText, Icon stopButtonIcon) {
        AWTRunnable r = new AWTRunnable(l, command, description, stopButtonText, stopButtonIcon);
        // A negative timeout leaves the default delay of 50 ms; zero or a positive value replaces
        // it.
        if (popUpTimeout >= 0)
            r.setMaxAWTDelayMs(popUpTimeout);
        // Only this overload passes forceTop; the four-argument one keeps the runnable's default
        // of true.
        r.setStayOnTop(forceTop);
        // When called on the event thread this may block inside the modal dialog until the task
        // ends; called from another thread, it runs the listener synchronously.
        r.run();
    }
        
    /**
     * Runs the specified ActionListener in a second thread and if no result has
     * been obtained within the specified period of time then it shows a progress
     * dialog.
     * @see #runAWTTask(java.awt.event.ActionListener, java.lang.String, java.lang.String)
     */
    public static void runAWTTask(ActionListener l, String command, String description, int popUpTimeout) {
        AWTRunnable r = new AWTRunnable(l, command, description, null, null);
        if (popUpTimeout >= 0)
            r.setMaxAWTDelayMs(popUpTimeout);
        r.run();
    }
    
    /**
     * Runs the specified ActionListener in a second thread and if no result has
     * been obtained within the specified period of time then it shows a progress
     * dialog.
     */
    public static void runAWTTask(ActionListener l, String command, String description) {
        // -1 keeps the default delay of 50 ms.
        runAWTTask(l, command, description, -1);
    }

}
