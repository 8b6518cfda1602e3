/*
 * Adds two toggle pairs to the main window: a capture menu check-box and toolbar toggle, both
 * driving ComponentCaptureAction, and a pinch/zoom pair driving PinchAction. setMainFrame creates
 * the pairs and places them right after the item whose action command is "record". If no such item
 * exists, they are appended instead. itemStateChanged keeps each menu item and its toolbar twin in
 * the same selected state. menuStateChanged enables or disables both pairs from a preference, the
 * client connection, the active editor's interpreter and the client's zoom support. The four
 * component fields are created only in setMainFrame, and itemStateChanged dereferences them
 * without null checks, so setMainFrame must run first.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.ActionManager;
import com.draroren.robot.gui.GuiComponent;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.MenuStateListener;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.MultiPointerTransferCapable;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * {@code Plugin} implementation that adds the {@link ComponentCaptureAction} into the main
 * menu and the main toolbar of the Robot GUI. 
 * It also configures the accessories.
 * 
 */
public class ComponentCaptureInstaller implements Plugin, GuiComponent, ItemListener, MenuStateListener {
    /**
     * mi and btn form the capture pair and miPinch and btnPinch the pinch pair; itemStateChanged
     * mirrors the selection within each pair.
     */
    JCheckBoxMenuItem mi;
    JCheckBoxMenuItem miPinch;
    JToggleButton btn;
    JToggleButton btnPinch;
    /**
     * Tooltip that btnPinch shows while enabled; while it is disabled, menuStateChanged swaps in
     * the reason reported by the client.
     */
    private static final String BTN_PINCH_TT = "Perform a pinch or zoom (some devices only)";
    /**
     * Looks for the menu whose text equals the "menu.ScriptText" resource and uses the first menu
     * bar menu if none matches. Within the chosen menu, the insertion point is the position just
     * after the "record" item.
     */
    @Override
    public void setMainFrame(MainFrame frame) {
        int i;
        
        JMenu toolsMenu = null;
        JMenuBar mb = frame.getJMenuBar();
        String name = ApplicationSupport.getString("menu.ScriptText");
        // Only the part before the first hot key separator is compared with the menu text.
        if (name.contains(ActionManager.HOT_KEY_SEPARATOR)) {
            name = name.substring(0, name.indexOf(ActionManager.HOT_KEY_SEPARATOR));
        }
        
        // Find the wanted menu, determine the index where all involved items
        // should be inserted.
        for (i = 0; i < mb.getMenuCount(); i++) {
            JMenu m = mb.getMenu(i);
            if (m.getText().equals(name)) {
                toolsMenu = m;
                break;
            }
        }
        // index stays -1 when the menu has no "record" item or when the fallback menu is used; the
        // items are then appended at the end.
        int index = -1;
        if (toolsMenu != null) {
            for (i = 0; i < toolsMenu.getItemCount(); i++) {
                Object btn = toolsMenu.getItem(i);
                if (btn instanceof AbstractButton && "record".equals(((AbstractButton)btn).getActionCommand())) {
                    index = i + 1;
                    break;
                }
            }
        } else {
            toolsMenu = mb.getMenu(0);
        }
        
        // Create the action with menu items
        ComponentCaptureAction action = ComponentCaptureAction.getInstance();
        Icon icon = ApplicationSupport.getImageIcon("capture16.png");
        mi = new JCheckBoxMenuItem("Component Capture");
        // Both the shared action and this installer listen, so toggling the item drives the
        // capture and also mirrors the state onto btn.
        mi.addItemListener(action);
        mi.addItemListener(this);
        mi.setActionCommand("capture");
        mi.setIcon(icon);


        // Create the toolbar button
        JToolBar toolBar = frame.getToolBar();
        Icon ico = ApplicationSupport.getImageIcon("capture24.png");
        btn = new JToggleButton(ico);
        btn.setText("Capture");
        ActionManager.configureButtonForToolbar(btn);
        btn.setToolTipText("Component Capture");
        btn.addItemListener(action);
        btn.addItemListener(this);
        btn.setActionCommand("capture");
        action.setOwner(btn);

        // Add Pinch
        icon = ApplicationSupport.getImageIcon("pinchzoom16.png");
        PinchAction pa = PinchAction.getInstance();
        miPinch = new JCheckBoxMenuItem("Pinch/Zoom");
        miPinch.addItemListener(pa);
        miPinch.addItemListener(this);
        miPinch.setIcon(icon);

        // Both items are inserted at the same index, and miPinch goes in first, so it is pushed
        // down one slot. Example: "record" at position 3 gives index 4, and miPinch goes to 4. mi
        // is then inserted at 4, which moves miPinch to 5, giving the order record, Component
        // Capture, Pinch/Zoom.
        if (index >= 0) {
            toolsMenu.add(miPinch, index);
            toolsMenu.add(mi, index);
        } else {
            toolsMenu.add(mi);
            toolsMenu.add(miPinch);
        }
        
        ico = ApplicationSupport.getImageIcon("pinchzoom24.png");
        btnPinch = new JToggleButton(ico);
        btnPinch.setText("Pinch/Zoom");
        ActionManager.configureButtonForToolbar(btnPinch);
        btnPinch.setToolTipText(BTN_PINCH_TT);
        btnPinch.addItemListener(pa);
        btnPinch.addItemListener(this);
        btnPinch.setActionCommand("pinch");
        pa.setOwner(btnPinch);

        // Places the two toggles at i + 1 and i + 2, right after the toolbar's "record" button;
        // the return skips the fallback append below.
        int cnt = toolBar.getComponentCount();
        for (i = 0; i < cnt; i++) {
            Component c = toolBar.getComponent(i);
            if (c instanceof AbstractButton && "record".equals(((AbstractButton)c).getActionCommand())) {
                toolBar.add(btn, i + 1);
                toolBar.add(btnPinch, i + 2);
                return;
            }
        }
        
        // If we didn't find the record button, just add the button.
        toolBar.add(btn);
    }

    
    // Methods of the plugin interface
    @Override
    public String getCode() {
        return "component capture";
    }

    @Override
    public String getDisplayName() {
        return "Component image capture";
    }

    @Override
    public String getDescription() {
        return (getDisplayName());
    }

    @Override
    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    @Override
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    @Override
    public int[] getVersion() {
        // getLowestSupportedVersion returns the same Utils.getVersion() value, so the lowest
        // supported version equals the current one.
        return (Utils.getVersion());
    }

    @Override
    public Class getImplementedInterface() {
        // Declares GuiComponent, the interface whose setMainFrame this class provides.
        return (GuiComponent.class);
    }

    @Override
    public boolean requiresRestart() {
        return true;
    }

    @Override
    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    @Override
    public Date getDate() {
        return Utils.getReleaseDate();
    }

    @Override
    public String getUniqueId() {
        return "native_TPlan_component_capture_GUI";
    }

    @Override
    public int[] getLowestSupportedVersion() {
        return Utils.getVersion();
    }

    @Override
    public String getMessageBeforeInstall() {
        return null;
    }

    @Override
    public String getMessageAfterInstall() {
        return null;
    }

    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
        // Takes the product name from the "product.version" system property, falling back to the
        // application name. Any name not starting with the required product prefix makes
        // installation fail with DependencyMissingException.
        String product = System.getProperty("product.version");
        if (product == null) {
            product = ApplicationSupport.APPLICATION_NAME;
        }
        if (!product.startsWith("T-Plan Robot Enterprise")) {
            throw (new DependencyMissingException("Component Capture feature requires T-Plan Robot Enterprise."
                    , this, null));
        }
    }


    // ================================ ItemListener ==============================

    /**
     * Updates the state of the check-box that corresponds with the action
     * check-box that was being toggled.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // DESELECTED and any other state change count as not selected. Setting the twin to a state
        // it already has fires no further item event in Swing, so the mirroring between twins
        // stops after one round.
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        if (btn.equals(e.getSource())) {
            mi.setSelected(selected);
        } else if (mi.equals(e.getSource())) {
            btn.setSelected(selected);
        } else if (btnPinch.equals(e.getSource())) {
            miPinch.setSelected(selected);
        } else if (miPinch.equals(e.getSource())) {
            btnPinch.setSelected(selected);
        }
    }

    
    // ================================ MenuStateListener ==============================

    /**
     * Enables the capture menu item and toolbar button if the active editor
     * supports code insertion (and, with the legacy dialog, the client is connected).
     * The pinch/zoom items are enabled only if the connected client also supports
     * server side zoom.
     */
    @Override
    public void menuStateChanged(MainFrame mainFrame) {
        // enable starts true; only when the legacy dialog preference is explicitly true does it
        // also require a connected client. A missing preference (null) is treated as false.
        boolean enable = true;
        RemoteDesktopClient cl = mainFrame.getClient();
        
        Boolean b = UserConfiguration.getInstance().getBoolean("ComponentCapture.useLegacyDialog");
        if (b != null && b) {
            enable = cl != null && cl.isConnected();
        }
        
        // Check if there's an active editor and the interpreter can insert code into this editor.
        if (enable) {
            // Capture stays disabled unless an editor is active and its interpreter is an
            // EditorFriendlyInterpret that reports code insertion as supported.
            EditorPnl ed = mainFrame.getDocumentTabbedPane().getActiveEditorPanel();
            if (ed == null) {
                enable = false;
            } else {
                TestScriptInterpret ti = ed.getTestScript();
                if ( !(ti instanceof EditorFriendlyInterpret && ((EditorFriendlyInterpret)ti).isCodeInsertionSupported()) ) {
                    enable = false;
                }
            }
        }
        // The null guards let this method run before setMainFrame has created the components.
        if (mi != null) mi.setEnabled(enable);
        if (btn != null)  btn.setEnabled(enable);
        
        // Pinch/zoom
        String[] reason = new String[1];
        // Pinch needs everything capture needs, plus a connected multi-pointer client that
        // supports server-side zoom. A null client fails the instanceof test, so isConnected is
        // never called on null. reason is an out-parameter that isServerSideZoomSupported may
        // fill.
        enable = enable
                && cl instanceof MultiPointerTransferCapable 
                && cl.isConnected()
                && ((MultiPointerTransferCapable)cl).isServerSideZoomSupported(reason);
        if (miPinch != null) miPinch.setEnabled(enable);
        if (btnPinch != null) {
            btnPinch.setEnabled(enable);
            // If an earlier condition short-circuited, reason[0] is still null, so the disabled
            // button gets a null tooltip.
            btnPinch.setToolTipText(enable ? BTN_PINCH_TT : reason[0]);
        }
    }

}
