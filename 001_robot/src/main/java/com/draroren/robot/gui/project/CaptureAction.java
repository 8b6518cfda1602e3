package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.capture.ComponentCaptureAction;
import com.draroren.robot.gui.components.ScreenshotTimeoutDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * An action used in context menus of project tree items for capturing of images.
 * The class is a wrapper around the ComponentCaptureAction.
 */
public class CaptureAction extends AbstractAction implements ItemListener{

    private AbstractButton btn;
    AbstractProjectTreeNode src;
    File path;
    String collection;
    boolean fullMode = false;
    private boolean askForDelay=false;

    /**
     * A delay-free component capture action in full mode.
     * @param path desired image path
     * @param collection desired collection
     */
    public CaptureAction(File path, String collection){
        this(null,path,collection,false,true);
    }

    /**
     * A delay-free capture action.
     * @param path desired image path
     * @param collection desired collection
     */
    public CaptureAction(AbstractProjectTreeNode src, File path, String collection){
        this(src,path,collection,false);
    }

    /**
     * A capture action with an optional delay.
     * @param src source tree node
     * @param path desired image path
     * @param collection desired collection
     * @param askForDelay a true value to ask for delay
     */
    public CaptureAction(AbstractProjectTreeNode src, File path, String collection, boolean askForDelay){
        this(src,path,collection,askForDelay,false);
    }

    /**
     * The first menu item with action command "capture" is used. 'btn' stays null when there is
     * none. In full mode the action is enabled only while that item exists, is enabled and is not
     * selected. Otherwise it is enabled only while a client is connected.
     */
    private CaptureAction(AbstractProjectTreeNode src, File path, String collection, boolean askForDelay, boolean fullMode){
        this.fullMode = fullMode;
        this.path = path;
        this.collection = collection;
        this.askForDelay=askForDelay;
        this.src = src;
        JMenuBar bar = MainFrame.getInstance().getJMenuBar();
        JMenu m;
        int cnt = bar.getMenuCount();
        String cmd;
        Component c;
        btn = null;
        // Find the capture menu item
        for (int i=0;i<cnt && btn==null;i++){
            m = bar.getMenu(i);
            for (int j=0;j<m.getItemCount();j++){
                c=m.getItem(j);
                if (c instanceof AbstractButton){
                    cmd = ((AbstractButton)c).getActionCommand();
                    if ("capture".equals(cmd)){
                        btn = (AbstractButton)c;
                        break;
                    }
                }
            }
        }
        if (fullMode){ // FULL CAPTURE SUPPORT
            this.putValue(AbstractAction.NAME, "Component Capture..." );
            this.putValue(AbstractAction.SMALL_ICON, btn == null ? null : btn.getIcon() );
            this.setEnabled( btn != null && btn.isEnabled() && !btn.isSelected() );
        }else{
            this.putValue(AbstractAction.NAME, askForDelay ? "New image (delayed capture)..." : "New image...");
            this.putValue(AbstractAction.SMALL_ICON, ApplicationSupport.getImageIcon("image_new16.png"));
            boolean enabled = MainFrame.getInstance() != null && MainFrame.getInstance().getClient() != null && MainFrame.getInstance().getClient().isConnected();
            this.setEnabled(enabled);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // Zero unless a delay is asked for. Cancelling the dialog returns before the capture
        // action is changed.
        long delay=0;
        // Ask for capture delay
        if (isAskForDelay()){
            String msg="<html><body>The delay will give you time to prepare the desktop for the component capture.<br/>This allows to capture components sensitive to mouse movements such as pop up<br>menus, context pop ups, on-mouse highlights etc.</body></html>";
            ScreenshotTimeoutDialog dlg = new ScreenshotTimeoutDialog(MainFrame.getInstance(),"Capture Delay",Dialog.ModalityType.APPLICATION_MODAL,msg,"5s",false);
            dlg.setBorderTitle("Capture Delay");
            dlg.setVisible(true);
            if (dlg.isCanceled()) return;
            else delay = dlg.getTime();
        }
        ComponentCaptureAction ca = ComponentCaptureAction.getInstance();
        ca.setDelay(delay);
        ca.setMode(fullMode,path,collection);
        if (fullMode){
            // 'btn' is non-null here, since full mode is enabled only when it was found. The
            // listener resets the mode once capture is switched off.
            btn.addItemListener(this);
            // Run the action
            ca.getOwner().doClick();
        }else{
            // Non-full mode starts the capture directly, without clicking any button.
            ca.itemStateChanged(null);
        }
    }

    /**
     * Listen for deselection to switch to non-capture mode
     */
    @Override
    public void itemStateChanged(ItemEvent e){
        // One-shot: the listener removes itself and restores full mode with no path or collection.
        // A null event is not accepted.
        if (e.getStateChange()==ItemEvent.DESELECTED){
            e.getItemSelectable().removeItemListener(this);
            ComponentCaptureAction.getInstance().setMode(true, null, null);
        }
    }

    public boolean isAskForDelay(){
        return askForDelay;
    }

    public void setAskForDelay(boolean askForDelay){
        this.askForDelay=askForDelay;
    }

}
