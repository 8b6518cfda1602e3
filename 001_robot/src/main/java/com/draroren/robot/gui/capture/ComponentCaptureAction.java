/*
 * Drives the component-capture toggle. When its owner button is selected, it grabs the desktop
 * image, overlays a CapturePanel with a drag rectangle and click point on the desktop viewer, and
 * on confirmation either saves the selection back into an existing template file or opens a
 * CaptureDialog with it. On a local display the capture is handed to LocalDesktop instead. When
 * the legacy-dialog preference is off, a project is open and no template file or path is set, a
 * CaptureWizard replaces the panel flow. itemStateChanged starts the flow, CaptureRunnable builds
 * and shows the panel, and propertyChange handles the okPressed and exitPressed events. Mode,
 * target path, template file, delay and the selected and frozen flags are shared mutable state
 * that setMode and cancel reset.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.LocalDesktop;
import com.draroren.robot.gui.components.ScreenImageEditor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.ImageFreezeCapable;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * One shared instance listens both to the owner button's item events and to the property changes
 * fired by the capture panel or by the LocalDesktop it passes itself to.
 */
public class ComponentCaptureAction implements ItemListener, PropertyChangeListener {

    /**
     * Main window supplying the desktop client, the desktop viewer and the editor tabs.
     */
    MainFrame frame;

    /**
     * Last handled selection state. itemStateChanged compares it to drop repeated events, and
     * CaptureRunnable uses it to decide between showing the panel and hiding it.
     */
    boolean selected = false;

    /**
     * Held softly so an unused panel or dialog can be reclaimed; the getters rebuild either one
     * whenever the reference is unset or cleared.
     */
    private SoftReference<CapturePanel> drawPanel;

    private SoftReference<CaptureDialog> dlg;

    // Whether the image freezing is on - for remote images only
    boolean frozen = false;

    // Editor mode
    private boolean fullMode = true;

    /**
     * The constructor and setMode route their path argument so that at most one of path and
     * imageFile is non-null. An existing file goes to imageFile as a template to overwrite;
     * anything else, such as a directory or a path that does not exist, goes here.
     */
    private File path = null;
    
    private File imageFile = null;

    /**
     * Created lazily by getInstance in full mode with no path.
     */
    private static ComponentCaptureAction instance = null;

    // The button that owns the action
    private AbstractButton owner;

    // Capture delay in miliseconds
    private long delay = 0;

    /**
     * Passed to the dialog or wizard as the "collection" parameter; setMode updates it only when
     * the given path is not an existing file.
     */
    String collection;

    public static ComponentCaptureAction getInstance() {
        if (instance == null) {
            instance = new ComponentCaptureAction (MainFrame.getInstance(),
                true, null);
        }
        return instance;
    }

    /**
     * Routes the path the same way setMode does, but leaves collection unset.
     */
    private ComponentCaptureAction(MainFrame frame, boolean fullMode,
            File path) {
        this.frame = frame;
        this.fullMode = fullMode;
        if (path != null && path.isFile()) {
            this.imageFile = path;
        } else {
            this.path = path;
        }
    }

    /*
    ****************************************************************************
      Drawing Components
    ****************************************************************************
    */

    private CapturePanel getCapturePanel() {
        // A new panel is built when the reference was never set or has been cleared. It registers
        // this action as a listener so that the panel's okPressed and exitPressed events reach
        // propertyChange.
        CapturePanel drawPanel = this.drawPanel == null
            ? null : this.drawPanel.get();
        if (drawPanel == null) {
            drawPanel = new CapturePanel();
            drawPanel.setEnableClickPoint(true);
            drawPanel.setEnableDragRect(true);
            drawPanel.setExitBtnVisible(true);
            drawPanel.setStickImageToLeftTopCorner(true);
            drawPanel.addPropertyChangeListener(this);
            drawPanel.setCheckClickPointMessage(ApplicationSupport.getString(
                "warning.clickPointInCapture"));
            drawPanel.setHelpKey("gui.componentCapture");
            this.drawPanel = new SoftReference(drawPanel);
        }
        return drawPanel;
    }

    /**
     * Sets up the action to operate in full mode or in template mode.
     *
     * @param fullMode the action will run in full mode if the value is
     *     <code>true</code>; in template mode otherwise
     * @param path an existing image file (used as the template image) or
     *     a target path; can be <code>null</code>
     * @param collection the collection name; used only if the path is not
     *     an existing file
     */
    public void setMode(boolean fullMode, File path, String collection) {
        this.fullMode = fullMode;
        this.path = null;
        this.imageFile = null;
        // Dropping the cached dialog makes getCaptureDialog build a new one, because the dialog's
        // mode is fixed when it is constructed.
        this.dlg = null;
        if (path != null && path.isFile()) {
            this.imageFile = path;
        } else {
            this.path = path;
            this.collection = collection;
        }
    }



    /**
     * The dialog mode is chosen once, from fullMode, at construction.
     */
    private CaptureDialog getCaptureDialog() {
        CaptureDialog dlg = this.dlg == null ? null : this.dlg.get();
        if (dlg == null) {
            dlg = new CaptureDialog(frame, fullMode
                ? CaptureDialog.MODE_FULL : CaptureDialog.MODE_FILE);
            this.dlg = new SoftReference(dlg);
        }
        return dlg;
    }

    /**
     * Direct capture used in template mode, reached through itemStateChanged with a null event. It
     * skips the wizard and the selection check, and preselects the template's stored rectangle
     * when one is usable.
     */
    private void captureImage() {
        RemoteDesktopClient client = frame.getClient();
        Rectangle r = null;
        Point p = null;
        // The stored source rectangle is reused only when a template file exists and the client is
        // connected; if the properties cannot be read, the capture starts without a preset.
        if (imageFile != null && client.isConnected()) {
            TemplateImageBean bean = new TemplateImageBean();
            try {
                if (bean.loadImageProperties(imageFile)) {
                    Rectangle sr = bean.getSourceRectangle();
                    if (sr != null) {
                        // Clips the stored rectangle to the desktop. For example, 100x50 at
                        // (1900,1000) on a 1920x1080 desktop becomes 20x50 at (1900,1000). A
                        // rectangle lying fully outside gives an empty result and is dropped.
                        sr = new Rectangle(client.getDesktopWidth(),
                            client.getDesktopHeight()).intersection(sr);
                        if (!sr.isEmpty()) {
                            r = sr;
                            p = bean.getClickPoint();
                            if (p != null) {
                                // The stored click point is shifted by the rectangle origin into
                                // desktop coordinates; for example, (10,5) with the rectangle at
                                // (200,300) becomes (210,305).
                                p.x += r.x;
                                p.y += r.y;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Cannot use the image properties
            }
        }

        // LocalDesktop reports back through propertyChange, while remote images are put into the
        // capture panel by CaptureRunnable.
        if (client.isLocalDisplay()) {
            LocalDesktop desktop = LocalDesktop.getLocalDesktop(frame,
                client);
            desktop.setPurpose("template");
            desktop.setDelay(delay);
            if (r != null) {
                desktop.setRectangle(r);
                desktop.setClickPoint(p);
            }
            desktop.capture(client, this);
        } else {
            // selected is forced to true so that CaptureRunnable shows the image; the true reset
            // flag clears it again once the panel is up.
            selected = true;
            CaptureRunnable cr = new CaptureRunnable(r, p, client, delay, true);
            // With a delay, the runnable sleeps on a new thread and then reposts itself to the
            // Swing event thread; without one, it builds the panel on the calling thread.
            if (delay > 0) {
                new Thread(cr).start();
            } else {
                cr.run();
            }
        }
    }

    /**
     * Starts the capture process.
     */
    @Override
    public void itemStateChanged (ItemEvent e) {
        // In template mode, a null event is a direct capture request rather than a toggle.
        if (e == null && fullMode == false) {
            captureImage();
            return;
        }
        boolean state = e.getStateChange() == ItemEvent.SELECTED;
        // Events matching the stored state are ignored, so each toggle is handled once.
        if (state == selected) {
            return;
        }
        // Takes the button's own state instead of the event's; setOwner must have been called
        // first.
        selected = owner.isSelected();
        RemoteDesktopClient client = frame.getClient();
        Rectangle r = null;
        Point p = null;

        if (selected && imageFile != null && client.isConnected()) {
            TemplateImageBean bean = new TemplateImageBean();
            try {
                if (bean.loadImageProperties(imageFile)) {
                    Rectangle sr = bean.getSourceRectangle();
                    if (sr != null) {
                        sr = new Rectangle(client.getDesktopWidth(),
                            client.getDesktopHeight()).intersection(sr);
                        if (!sr.isEmpty()) {
                            r = sr;
                            p = bean.getClickPoint();
                            if (p != null) {
                                p.x += r.x;
                                p.y += r.y;
                            }
                        }
                    }
                }
            } catch (IOException e1) {
                // Cannot use the image properties
            }
        }

        // This applies to the full mode only
        Boolean b = UserConfiguration.getInstance().getBoolean("ComponentCapture.useLegacyDialog");
        // The wizard is the default unless the legacy-dialog preference is set to true.
        boolean useNewWizard = (b == null || !b.booleanValue());
        // Template mode with a file or path, or no open project, falls back to the panel-based
        // capture.
        if (fullMode == false && (imageFile != null || path != null)) {
            useNewWizard = false;
        } else if (ProjectBean.getCurrentProject() == null) {
            useNewWizard = false;
        }

        if (useNewWizard) {
            // Only selection opens the wizard. Because it is application-modal, setVisible blocks
            // until it closes, and the button is then deselected.
            if (selected) {
                File tf = null;
                Map<String, Object> params = new HashMap<>();
                if (collection != null) {
                    params.put("collection", collection);
                }
                // Fall back to the configured path
                if (path != null && (tf == null || tf.getAbsolutePath().equals(System.getProperty("user.dir")))) {
                    tf = path;
                }
                if (tf != null) {
                    params.put("path", tf);
                }
                CaptureWizard wizard = new CaptureWizard(frame, "Component Capture Wizard", Dialog.ModalityType.APPLICATION_MODAL,
                    null);
                wizard.setParams(params);

                wizard.setVisible(true);
                owner.setSelected(false);
            }
        } else if (client.isLocalDisplay()) {
            if (selected) {
                LocalDesktop desktop = LocalDesktop.getLocalDesktop(frame,
                    client);
                desktop.setPurpose("template");
                desktop.setDelay(delay);
                if (r != null) {
                    desktop.setRectangle(r);
                    desktop.setClickPoint(p);
                }
                desktop.capture(client, this);
            }
        } else {
            // On deselection the runnable runs at once. Since selected is false, it hides the
            // panel, clears its image and resets to full mode. The false flag leaves selected tied
            // to the button.
            CaptureRunnable cr = new CaptureRunnable(r, p, client, delay, false);
            if (selected && delay > 0) {
                new Thread(cr).start();
            } else {
                cr.run();
            }
        }
    }

    /**
     * Viewer cursor saved when the panel is shown and restored when the panel is removed.
     */
    Cursor cursor;
    /**
     * Shows or hides the capture panel in the desktop viewer.
     * @param visible
     */
    private void setDrawPanelVisible(boolean visible) {

        // Set the panel visible
        DesktopViewer viewer = frame.getDesktopPnl();
        if (visible) {
            // Showing the panel hides the viewer cursor and adds the panel to the viewer's first
            // grid cell, stretched in both directions, before bringing the desktop view forward.
            CapturePanel pnl = getCapturePanel();
            // Hide the cursor
            cursor = viewer.getCursor();
            viewer.setCursor(null);
            pnl.setScalable(viewer);
            GridBagConstraints c = new GridBagConstraints(0,0,1,1,0,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0);
            viewer.add(pnl,c);
            viewer.revalidate();
            viewer.repaint();

            MainFrame mf = MainFrame.getInstance();
            if (mf != null) {
                mf.ensureDesktopVisible();
            }
        } else {
            CapturePanel pnl = drawPanel == null ? null : drawPanel.get();
            // The panel is removed only if it is attached to this viewer, so hiding it again, or
            // hiding a panel that was reclaimed, changes nothing.
            if (pnl != null && viewer.equals(pnl.getParent())) {
                // Restore the cursor
                if (cursor != null) {
                    viewer.setCursor(cursor);
                }
                pnl.setScalable(null);
                viewer.remove(pnl);
                viewer.revalidate();
                viewer.repaint();
            }
            RemoteDesktopClient client = MainFrame.getInstance().getClient();
            // Stop Freeze
            if (frozen == true) {
                // Freezing is undone only when CaptureRunnable turned it on, and the finally
                // clears the flag even if setFreeze throws.
                try {
                    boolean canFreeze = client instanceof ImageFreezeCapable &&
                        ((ImageFreezeCapable)client).canFreeze();
                    if (canFreeze == true) {
                        ((ImageFreezeCapable)client).setFreeze(false);
                    }
                } finally {
                    frozen = false;
                }
            }
        }
    }

    @Override
    public void propertyChange (PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name == null) {
            return;
        }
        // okPressed carries the editor panel that holds the selection as its old value.
        if (name.equals("okPressed")) { // The result image has been sent
            EditorPnl ed = frame.getDocumentTabbedPane().getActiveEditorPanel();
            ScreenImageEditor pnl = (ScreenImageEditor)evt.getOldValue();

            // Special case: Run in template mode and the file already exist
            if (fullMode == false && imageFile != null && imageFile.isFile()) {
                try {
                    RemoteDesktopClient cl = MainFrame.getInstance().getClient();
                    Dimension ds = new Dimension (cl.getDesktopWidth(), cl.getDesktopHeight());
                    TemplateImageBean.saveImage(imageFile, ds, pnl.getComponentImage(),
                        pnl.getRectangle(), pnl.getClickPoint());
                } catch (IOException ex) {
                    Utils.showErrorDialog(MainFrame.getInstance(), "I/O Error", "Failed to save image " +
                        imageFile.getAbsolutePath(), ex);
                }
                pnl.cleanUp();
                setDrawPanelVisible(false);
                owner.setSelected(false);
                imageFile = null;
                fullMode = true;
            } else {
                // Open the Capture Dialog
                // Get the path and directory from the current script
                File tf = null;
                // In full mode, the target location is taken from the template path the script
                // reports at the caret position.
                if (ed != null && fullMode) {
                    TestScriptInterpret ti = ed.getTestScript();
                    if (ti instanceof EditorFriendlyInterpret) {
                        Object pf = ((EditorFriendlyInterpret)ti).getTemplatePath(
                            ed.getEditor().getCaretPosition(), false, true);
                        if (pf instanceof String) {
                            tf = new File(pf.toString());
                        }
                    }
                }
                CaptureDialog dialog = getCaptureDialog();
                Map<String, Object> params = new HashMap<>();

                params.put("point", pnl.getClickPoint());
                params.put("rect", pnl.getRectangle());
                params.put("bufferedimage", pnl.getComponentImage());
                params.put("captureDialogMode", fullMode ? CaptureDialog.MODE_FULL : CaptureDialog.MODE_FILE);
                if (collection != null) {
                    params.put("collection", collection);
                }
                // Fall back to the configured path if the script gives none
                if (path != null && (tf == null || tf.getAbsolutePath().equals(System.getProperty("user.dir")))) {
                    tf = path;
                }
                if (tf != null) {
                    params.put("path", tf);
                }
                dialog.setParameters(params);

                // The dialog is modal. Unless the user chose to go back, the capture ends; going
                // back from a LocalDesktop restarts that capture.
                dialog.setVisible(true);
                if (dialog.isGoBack() == false) {
                    cancel (pnl);
                } else if (pnl instanceof LocalDesktop) {
                    ((LocalDesktop)pnl).capture(frame.getClient(), ComponentCaptureAction.this);
                }
            }
        } else {
            // Cancel presses from the panel need no handling here.
            if (name.equals("cancelPressed")) {
                // Nothing to do
            } else {
                // exitPressed from a LocalDesktop only deselects the button and cleans up; for the
                // capture panel, the full cancel also hides the panel and resets the mode and
                // delay.
                if (name.equals("exitPressed")) {
                    ScreenImageEditor pnl = (ScreenImageEditor)evt.getOldValue();
                    if (evt.getOldValue() instanceof LocalDesktop) {
                        owner.setSelected(false);
                        pnl.cleanUp();
                    } else {
                        cancel (pnl);
                    }
                }
            }
        }
    }

    /**
     * Ends a capture. It removes the panel and undoes freezing, deselects the owner, and keeps
     * path and collection while returning to full mode with no template file, no cached dialog and
     * zero delay.
     */
    private void cancel (ScreenImageEditor pnl) {
        setDrawPanelVisible(false);
        pnl.cleanUp();
        if (this.owner != null) {
            this.owner.setSelected(false);
        }
        // Reset to full mode
        setMode(true, path, collection);
        delay = 0;
        pnl.cleanUp();
    }

    /*
    ****************************************************************************
      Setters and Getters
    ****************************************************************************
    */

    public AbstractButton getOwner() {
        return owner;
    }

    public void setOwner(AbstractButton btn) {
        this.owner = btn;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Milliseconds to wait before the next capture; cancel resets it to 0.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /*
    ****************************************************************************
      Inner Classes
    ****************************************************************************
    */

    private class CaptureRunnable implements Runnable {
        Rectangle r;
        Point p;
        RemoteDesktopClient client;
        long delay;
        /**
         * True when the caller set selected itself (captureImage), so the run clears it again
         * afterwards.
         */
        final boolean resetSelectionFlag;

        public CaptureRunnable(Rectangle r, Point p,
                RemoteDesktopClient client, long delay, boolean resetSelectionFlag) {
            this.r = r;
            this.p = p;
            this.client = client;
            this.delay = delay;
            this.resetSelectionFlag = resetSelectionFlag;
        }

        @Override
        public void run() {
            // The first pass with a delay zeroes the delay, sleeps off the event thread and
            // reposts itself, so the second pass builds the panel on the Swing thread without
            // sleeping. If the button was deselected during the sleep, the second pass hides the
            // panel instead.
            long sleep = delay;
            if (selected && sleep > 0) {
                delay = 0;
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                }
                SwingUtilities.invokeLater(this);
            } else {
                CapturePanel pnl = getCapturePanel();
                // A missing or disconnected client yields no image, which sends the run into the
                // hide-and-reset branch.
                Image img = client == null || !client.isConnected()
                    ? null : client.getImage();

                if (selected && img != null) {
                    boolean canFreeze = client instanceof ImageFreezeCapable
                        && ((ImageFreezeCapable)client).canFreeze();

                    // A freezable client is frozen while its image is shown; frozen tells
                    // setDrawPanelVisible(false) to unfreeze it later.
                    if (canFreeze == true) {
                        ((ImageFreezeCapable)client).setFreeze(true);
                        pnl.setImage(img, false);
                        frozen = true;
                    } else {
                        pnl.setImage(img);
                    }

                    // Without a stored rectangle reuse the panel's current one
                    if (r == null) {
                        r = pnl.getRectangle();
                        p = pnl.getClickPoint();
                    }

                    // The old drag rectangle is reset before the new one is applied. When neither
                    // the template nor the panel supplies a rectangle, a default 100x100 box at
                    // (50,50) with no click point is shown.
                    pnl.resetDragRect();
                    if (r != null) {
                        pnl.setDragRect(r);
                        pnl.setClickPoint(p);
                    } else {
                        pnl.setClickPoint(null);
                        pnl.setDragRect(new Rectangle(50, 50, 100, 100));
                    }
                    setDrawPanelVisible(true);
                } else {
                    setDrawPanelVisible(false);
                    pnl.setImage(null);

                    // Reset to full mode
                    setMode(true, path, collection);
                }

                if (selected && resetSelectionFlag) {
                    selected = false;
                }
            }
        }
    }
}
