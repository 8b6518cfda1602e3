package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.HintMap;
import com.draroren.robot.gui.components.LocalDesktop;
import com.draroren.robot.gui.components.MultiPanelWizard;
import com.draroren.robot.gui.components.ScreenImageEditor;
import com.draroren.robot.gui.components.SimplePreferenceContainer;
import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ConstantSupportingModule;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.preferences.ColorChooserImageProvider;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.ImageFreezeCapable;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptDocument;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.ScreenUtils;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * A wizard that helps to create component capture/search code.
 * <p/>
 * The wizard is divided into multiple pages:
 * <ol>
 * <li>Action type
 * <li>Component image(s) (only for actions that need a not yet known image)
 * <li>Parameters (depends on the action choice)
 * <li>Actions
 * </ol>
 * 
 * See {@link CaptureConstants} for the configuration values.
 * 
 * @see ActionTypePanel
 * @see TemplateImagePanel
 * @see FinalPanel
 */
class CaptureWizard extends MultiPanelWizard
    implements DocumentListener, CaptureConstants, PropertyChangeListener, ChangeListener,
    ColorChooserImageProvider {
    
    /** Panel to choose the action type. */
    private ActionTypePanel pnlType;
    /** Template image of a component. */
    private TemplateImagePanel pnlTemplate;
    /** Comparison method options. */
    private DefaultPreferencePanel pnlParams;
    /** Allows to select actions that should be taken upon failure and success. */
    private FinalPanel pnlErrHandling;
    /** Whether the wizard has been initialized. */
    private boolean initialized = false;
    /** Property change name requesting an update of the button state. */
    static String PROPERTY_CHANGE_BUTTON_STATE = "updateButtons";
    /** Used to remember the freeze state of the client before the desktop image was taken. */
    private Boolean wasFrozen = null;
    /** The image that is being used to create a search template image. */
    private Image image;
    /** Dialog parameters. */
    private Map<String, Object> params;
    /** Template path. */
    private File templatePath;
    /** Button to click again once the window is activated after a local desktop capture. */
    private Object disposalCause = null;
    /** Action code of the cached parameter panel. */
    private String lastAction;
    /** Error message. */
    String err;
    /** Panel count. */
    int pnlCount = 4;
    
    
    
    /**
     * Creates a new wizard.
     */
    public CaptureWizard(java.awt.Window owner, String title, java.awt.Dialog.ModalityType modal, String welcomeText) {
        // The trailing false is passed straight to the superclass; its meaning is defined there.
        super(owner, title, modal, welcomeText, false);
    }

    /**
     * Shows or hides the wizard dialog.
     * <p/>
     * Initializes the wizard on the first invocation.
     */
    public void setVisible(boolean visible) {
        // Initialization runs once, on the first call, so init(), pack() and the size adjustment
        // are not repeated on later show/hide cycles.
        if (!initialized) {
            init();
            initialized = true;
            pack();
            
            // Keep the width at 800 and the height at least at 600.
            Dimension d = getPreferredSize();
            if (d != null) {
                // The min/max pair pins the width at exactly 800 whatever the packed size, while
                // the height only gets a floor of 600.
                d.width = Math.min(Math.max(800, d.width), 800);
                d.height = Math.max(600, d.height);
                setPreferredSize(d);
            }
        }
        super.setVisible(visible);
    }
    
    /**
     * This implementation allows to continue after the screen has been taken.
     */
    protected void visibilityUpdate(boolean visible) {
        if (visible) {
            if (!packed) {
                pack();
                packed = true;
            }
            // A stored "screenIndex" means the wizard is being reshown after a local desktop
            // capture hid it, so it resumes on the same panel instead of restarting.
            Integer screen = cfg.getInteger("screenIndex");
            if (screen != null) {
                index = screen.intValue();
                setCurrentPanel(createPanel(index));
                // The button that started the capture is clicked again once the window is
                // activated, so the user's action continues with the new image; the field is
                // cleared so the click happens only once.
                if (disposalCause != null) {
                    addWindowListener(new ButtonClick(disposalCause));
                    disposalCause = null;
                }
            } else {
                restart();
            }
            Utils.adjustSizeAndLocation(this);
        } else {
            // Hiding the window marks the wizard as canceled.
            canceled = true;
        }
    }
    
    public void init() {
        addHelpButton("Help", "gui.componentCapture", true);
        super.init();
        JButton btn = new JButton( "Switch to Component Capture v3" );
        btn.addActionListener( this );
        btn.setActionCommand( "legacy" );
        btn.setIcon( ApplicationSupport.getImageIcon("capture_old16.png"));
        btn.setToolTipText( "Switch to Component Capture v3" );
        RemoteDesktopClient cl = MainFrame.getInstance()==null? null: MainFrame.getInstance().getClient();
        btn.setEnabled( cl!=null && cl.isConnected() );
        addBottomButton( btn, new int[] { 0 });
    }
    
    /**
     * Unfreezes the client if it was frozen by this wizard and releases the image.
     */
    public void dispose() {
        // The freeze is undone only when this wizard turned it on, that is when the client was not
        // already frozen; a client that was frozen beforehand stays frozen.
        if (wasFrozen != null && !wasFrozen) {
            MainFrame mf = MainFrame.getInstance();
            if (mf != null) {
                RemoteDesktopClient client = mf.getClient();
                ((ImageFreezeCapable)client).setFreeze(false);
            }
        }
        // Dropping the reference lets the desktop image be collected and makes a later getImage()
        // call fetch a fresh one.
        image = null;
        super.dispose();
    }
    
    /**
     * The wizard consists of 3 or 4 panels.
     */
    protected int getPanelCount() {
        // If the action does not need an image, there is only 3 panels (action type, settings, and the final one).
        if (isComponentImageNeeded()) {
            // In image-known mode the capture panel is skipped, so an image-needing action still
            // has only 3 panels.
            if (isImageKnownMode())
                return 3;
            else
                return 4;
        } else
            return 3;
    }
    
    /**
     * Detects whether the action that is to be generated even needs an image.
     * 
     * @return <code>true</code> if the action has been configured to be needing an image.
     */
    private boolean isComponentImageNeeded() {
        Boolean needsImage = cfg.getBoolean("actionNeedsImage");
        // A missing value counts as needing an image, so the default flow includes the capture
        // panel.
        return needsImage == null || needsImage;
    }
    
    /**
     * Detects whether the component image is already known and doesn't
     * have to be captured.
     * 
     * @return <code>true</code> if the "imageKnownMode" option is on.
     */
    private boolean isImageKnownMode() {
        Boolean b = cfg.getBoolean("imageKnownMode");
        // A missing value counts as off.
        return b != null && b;
    }
    
    /**
     * Creates and returns the panel for the specification required by the parameter.
     * @see ActionTypePanel
     * @see TemplateImagePanel
     * @see DefaultPreferencePanel
     */
    protected Component createPanel(int index) {
        // Remember the current panel index.
        cfg.setInteger("screenIndex", index);

        // Panel indexes shift with the mode: with the capture panel, 1 is images, 2 parameters and
        // 3 final; without it, 1 is parameters and 2 final.
        switch (index) {
            // Action choice
            case 0:
                if (pnlType == null) {
                    pnlType = new ActionTypePanel();
                    pnlType.addPropertyChangeListener(this);
                    pnlType.loadPreferences(cfg);
                }
                return pnlType;
                
                // Choice of images to compare.
            case 1:
                // If the action needs an image and if the image does not
                // have to be known, display the screen img configuration panel.
                if (isComponentImageNeeded() && !isImageKnownMode()) {
                    if (pnlTemplate == null) {
                        pnlTemplate = new TemplateImagePanel(this);
                        pnlTemplate.addPropertyChangeListener(this);
                    }
                    
                    // Preferences are reloaded each time the panel is shown, not only when it is
                    // first created.
                    pnlTemplate.loadPreferences(cfg);
                    return pnlTemplate;
                    
                    // Otherwise display the parameters panel and move ahead.
                } else {
                    pnlParams = createMethodParamPanel();
                    return pnlParams;
                }
                
                // Action parameters or final panel
            case 2:
                // If the action needs an image
                if (isComponentImageNeeded() && !isImageKnownMode()) {
                    pnlParams = createMethodParamPanel();
                    return pnlParams;
                    // Otherwise display the final panel.
                } else {
                    if (pnlErrHandling == null) {
                        pnlErrHandling = new FinalPanel(this);
                    }
                    pnlErrHandling.loadPreferences(cfg);
                    return pnlErrHandling;
                }
                
                // Final panel
            case 3:
                if (pnlErrHandling == null) {
                    pnlErrHandling = new FinalPanel(this);
                }
                pnlErrHandling.loadPreferences(cfg);
                return pnlErrHandling;
        }
        return null;
    }
    
    /**
     * Creates the parameters panel for the selected action.
     * The panel is cached and reused as long as the action code doesn't change.
     *
     * @return the parameters panel.
     */
    private DefaultPreferencePanel createMethodParamPanel() {
        String action = cfg.getString("actionCode");
        // The cached panel is reused only while the action code is unchanged; any other code,
        // including a change from or to null, builds a new panel.
        if (lastAction != null && pnlParams != null && lastAction.equals(action)) {
            return pnlParams;
        }

        lastAction = action;
        DefaultPreferencePanel component = new DefaultPreferencePanel();
        component.setOpaque(false);
        component.setCreateBorders(false);
        component.setCustomInputEnabled(false, 1);

        // --- Merge the parameters provided by the method and the selected action. ---
        String code = cfg.getString("actionCode");
        ImageComparisonModule method =  ImageComparisonModuleFactory.getInstance().getModule(code);

        List<Preference> l = new ArrayList<Preference>();
        
        if ("search".equalsIgnoreCase(code)
            || (method instanceof AdvancedImageComparisonModule && ((AdvancedImageComparisonModule) method).usesPassRate())) {
            String desc = "<html><body>The pass rate specifies the required minimum similarity between the " +
                "template image and the matching location on the screen. The default value of 50% provides a good " +
                "performance/accuracy ratio for most cases. If you experience too many matches, for example on low " +
                "contrast environments, set the pass rate to a higher level. For details see the " +
                "<a href=\"http://localdoc/scripting/commref.html#compareto_" + code + "\">Image Search v2</a> " + 
                "documentation.</body></html>";
            Preference rate = new Preference( "passrate", 2, "Pass rate (%)", desc ); 
            rate.setMinValue( 0 );
            rate.setMaxValue( 100 );
            if (method instanceof ConstantSupportingModule) {
                try {
                    ConstantSupportingModule cm = (ConstantSupportingModule) method;
                    Map<String,Number> m1 = cm.getPredefinedPassRateConstants();
                    Map<String,String> m2 = cm.getPredefinedPassRateConstantDescriptions();
                    Map<String,Number> merged = new HashMap<String, Number>();
                    for (String name: m1.keySet()) {
                        // Keys of the merged table are the descriptions, so two constants with the
                        // same description collapse into one entry, and a constant without a
                        // description is stored under a null key.
                        merged.put(m2.get(name), m1.get(name));
                    }
                    rate.setDisplayValuesTable(merged);
                } catch (Throwable e) {
                    // Avoid errors caused by this option.
                }
            }

            if (method instanceof AdvancedImageComparisonModule) {
                // The module reports the default as a fraction; e.g. 0.5 becomes 50.0 on the 0-100
                // percent scale.
                rate.setDefaultValue(Float.valueOf(100f * ((AdvancedImageComparisonModule)method).getDefaultPassRate()));
            }
            
            l.add(rate);
        }

        if (pnlType != null) {
            // The action can offer a set of parameters
            List<Preference> pl = pnlType.getSelectedOption().getSelectedAction().getVisualParameters();
            if (pl!=null && !pl.isEmpty()) {
                l.addAll(pl);
            }
        }

        // Method parameters replace same-key entries in the list, so the module's own definition
        // wins over the one from the action.
        if (!l.isEmpty() && method instanceof ExtendedParamsObject) {
            List<Preference> methodParams = ((ExtendedParamsObject)method).getVisualParameters();
            for (int i = 0; i < l.size(); i++) {
                Preference lp = l.get(i);
                for (Preference mp: methodParams) {
                    if (mp.getConfigurationKey().equals(lp.getConfigurationKey())) {
                        lp = mp;
                        l.set(i, mp);
                        break;
                    }
                }
                // lp is the replacing method parameter at this point, so the timeout check sees
                // the final preference.
                if ("timeout".equals(lp.getConfigurationKey())) {
                    // Add the "enable timeout" option.
                    Boolean match = cfg.getBoolean("match");
                    String s;
                    if ("tocr".equals(code))
                        s = "specified text";
                    else if ("object".equals(code))
                        s = "object";
                    else
                        s = "component";
                    // Only an explicit false for "match" selects the disappear wording; null falls
                    // back to the display wording.
                    if (match != null && !match)
                        s += " to disappear from the screen";
                    else
                        s += " to display on the screen";
                    String desc = "<html><body>The timeout specifies how long to wait for the " + 
                        s + " at a maximum. For no time limit leave the option off.</body></html>";
                    
                    Preference p = new Preference("dummy.timeout", 3, null, desc);
                    p.setJoinWith(lp.getConfigurationKey());
                    // The checkbox goes in front of the timeout field, which moves it to i+1; the
                    // extra i++ skips it so the timeout is not processed twice.
                    l.add(i, p);
                    
                    // Link the two.
                    lp.setDependentOption("dummy.timeout");
                    i++;
                }
            }
        }

        if (l.size() > 0) {
            // Hints are looked up under keys such as "method.search.passrate".
            String prefix = "method." + code + ".";
            HintMap dm = HintMap.getInstance();
            for (Preference p: l) {
                component.addPreference(p);
                if (p.getDescription() != null) {
                    // Line breaks in descriptions are flattened to spaces before display.
                    p.setDescription(p.getDescription().replace("<br>", " ").replace("<br/>", " "));
                }
                String s = dm.getHelp(prefix + p.getConfigurationKey());
                if (s != null) {
                    p.setHint(null, s);
                }
                
                // Types 13 and 19 get this wizard as the image provider; a weak reference so the
                // preference does not keep the wizard alive.
                if (p.getType() == 13 || p.getType() == 19) {
                    p.setImageProvider(new WeakReference<ColorChooserImageProvider>(this));
                }
            }
        }

        // --- Comparison area ---
        Preference pr = new Preference( "dummy.cmparea", 3, "", null );
        pr.setJoinWith( "cmparea" );
        component.addPreference( pr );
        pr = new Preference( "cmparea", 19, "Comparison area", null );
        pr.setDependentOption( "dummy.cmparea" );
        HintMap dm = HintMap.getInstance();
        String s = dm.getHelp( "compareto.cmparea");
        if (s != null) {
            pr.setHint(null, s);
        }
        s = "<html><body>The comparison area allows to limit the ";
        if ("tocr".equals(code))
            s += "OCR";
        else if ("object".equals(code))
            s += "object search";
        else
            s += "component search";
        s += " to part of the screen only. For a full screen action leave the option off.</body></html>";
        pr.setDescription(s);
        pr.setImageProvider(new WeakReference<ColorChooserImageProvider>(this));
        component.addPreference( pr );
        
        component.addPropertyChangeListener( this );
        component.init();
        component.loadPreferences( cfg );

        return component;
    }
    
    /**
     * Returns the overall layout:
     * <ol>
     * <li>"Action Type"
     * <li>"Component Image(s)" or "Parameters" (if no component image is needed)
     * <li>"Parameters" (if the component image is needed)
     * <li>"Actions"
     * </ol>
     */
    protected String getPanelTitle(int index) {
        String prefix = "Step " + (index+1) + " Of " + getPanelCount() + ": ";
        
        switch (index) {
            // Action choice
            case 0:
                return prefix + "Action Type";

            case 1:
                if (isComponentImageNeeded() && !isImageKnownMode()) {
                    return prefix + "Component Image(s)";
                } else {
                    return prefix + "Parameters";
                }

            case 2:
                if (isComponentImageNeeded() && !isImageKnownMode()) {
                    return prefix + "Parameters";
                } else {
                    return prefix + "Actions";
                }

            case 3:
                // Index 3 has a title only in the 4-panel flow; otherwise null is returned.
                if (isComponentImageNeeded()) {
                    return prefix + "Actions";
                }
        }
        return null;
    }
    
    /**
     * Saves the values and accepts any panel index from 0 to 4.
     */
    protected boolean checkValues(int index) {
        // Values are saved on every check, before any index-specific test.
        saveValues();
        try {
            switch (index) {
                // Action choice
                case 0:
                    return true;
                case 1:
                    return true;
                case 2:
                    return true;
                case 3:
                    return true;
                case 4:
                    return true;
            }
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable e) {
            Utils.showErrorDialog(this, "Internal Error", "Internal error:\n"+e.getMessage(), e, false);
        }
        // Reached only for an index outside 0-4 or after an exception, which is reported to the
        // user.
        return false;
    }
    
    /**
     * Saves template images, converts the image paths to relative ones and
     * inserts the generated code into the active editor.
     * It returns false only if at least one of the images couldn't have been
     * saved.
     */
    protected boolean doOk() {
        if (pnlTemplate != null) {
            try {
                // Images are written first; an I/O failure keeps the wizard open and no code is
                // generated.
                pnlTemplate.saveImages();
            } catch (java.io.IOException ioe) {
                Utils.showErrorDialog(this, "I/O Error", "Failed to save one or more image(s) or collection(s):\n" + ioe.getMessage(), ioe, true);
                return false;
            }
        }
        List<String> l = cfg.getListOfStrings("images");
        // Paths inside the template directory become relative so the generated code does not
        // depend on its absolute location.
        convertImagesToRelative(l, templatePath);
        cfg.setListOfObjects("images", l);
        
        if (pnlErrHandling != null) {
            // Generate the code and insert into the editor.
            EditorPnl ed = MainFrame.getInstance().getActiveEditor();
            TestScriptInterpret in = ed == null? null: ed.getTestScript();
            if (in instanceof EditorFriendlyInterpret) {
                EditorFriendlyInterpret efi = (EditorFriendlyInterpret) in;
                SimplePreferenceContainer params = new SimplePreferenceContainer();
                // pnlParams is used without a null check, so code generation relies on the
                // parameters panel having been created.
                pnlParams.savePreferences(params);
                List code = pnlErrHandling.createCode(cfg, params.getMap());
                insert(code, efi, ed.getEditor());
            }
        }
        return true;
    }
    
    /**
     * Returns {@link PreferencePanel#isContentValid()}
     * if the current panel is implementing the {@link PreferencePanel} interface, or
     * <code>true</code> in any other case.
     */
    protected boolean canGoFurther(int index) {
        if (currentPanel instanceof PreferencePanel)
            return ((PreferencePanel) currentPanel).isContentValid();
        return true;
    }

    
    /** Not used. */
    public void changedUpdate(DocumentEvent e) {
        
    }

    /** Not used. */
    public void insertUpdate(DocumentEvent e) {
        
    }

    /** Not used */
    public void removeUpdate(DocumentEvent e) {
        
    }

    /**
     * Updates the button state on request and, when the action type changes,
     * stores whether the action needs an image and refreshes the panel title.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (PROPERTY_CHANGE_BUTTON_STATE.equals(evt.getPropertyName())) {
            updateButtonState();
        } else if ("actionChanged".equals(evt.getPropertyName())) {
            // Storing the flag here changes getPanelCount() and the panel order for the following
            // steps.
            cfg.setBoolean("actionNeedsImage", ((Option)evt.getNewValue()).needsImage);
            lblTitle.setText( getPanelTitle(index) );
        }
    }

    /**
     * Returns the desktop image. For a local display it starts a desktop
     * capture and returns null.
     */
    Image getImage(JButton source) {
        // The first image taken is cached and returned until dispose().
        if (image != null)
            return image;
        RemoteDesktopClient client = MainFrame.getInstance().getClient();
        if (client != null && client.isConnected() ) {
            if (client.isLocalDisplay()) {
                disposalCause = source;
                // The panel index is stored so visibilityUpdate() resumes here after the local
                // capture.
                cfg.setInteger("screenIndex", index);
                LocalDesktop desktop = LocalDesktop.getLocalDesktop(this, client);
                desktop.setPurpose("template");
                desktop.capture(client, true, this);
                // Null signals that a local capture is in progress; the image arrives later
                // through stateChanged().
                return null;
            } else {
                Image img = client.getImage();
                // A freezable client keeps its image static, so the live image is used directly;
                // otherwise a copy is made so later screen updates do not change it.
                if (client instanceof ImageFreezeCapable && ((ImageFreezeCapable)client).canFreeze() && img instanceof BufferedImage) {
                    wasFrozen = ((ImageFreezeCapable)client).isFreeze();
                    if (!wasFrozen)
                        ((ImageFreezeCapable)client).setFreeze(true);
                    image = img;
                    return img;
                } else {
                    // Work on a copy of the client image.
                    BufferedImage bi = ScreenUtils.createCompatibleCopy(img, true);
                    image = bi;
                    return bi;
                }
            }
        }
        return null;
    }

    /**
     * Picks up the image captured by the local desktop.
     *
     */
    public void stateChanged(ChangeEvent e) {
        Object src = e.getSource();
        if (src instanceof ScreenImageEditor) {
            ScreenImageEditor ed = (ScreenImageEditor) src;
            if (src instanceof LocalDesktop) {
                // The captured local image becomes the cached image used by the next getImage()
                // call.
                image = ed.getScreenImage();
                ((LocalDesktop)src).cleanUp();
            }
        }
    }

    /**
     * Returns the same image as {@link #getImage(JButton)}.
     * Throws an {@link IllegalStateException} if the image isn't available.
     */
    public BufferedImage[] getImages( JButton source, List<String> descriptions ) {
        cfg.setInteger("screenIndex", index);
        BufferedImage img = (BufferedImage) getImage(source);
        if (img == null)
            // Desktop capturing
            throw new IllegalStateException();
        if (descriptions != null)
            descriptions.add("Choose a color from the desktop image");
        return new BufferedImage[] { img };
    }

    /**
     * The color chooser is not supported.
     * 
     * @return always <code>false</code>.
     */
    public boolean supportColorChooser() {
        return false;
    }
    
    /**
     * Converts absolute paths contained in a list into paths relative
     * to the template path provided.
     * 
     * @param l the path list to convert.
     * @param templatePath the template path used to create relative paths.
     */
    static void convertImagesToRelative(List<String> l, File templatePath) {
        if (l != null && !l.isEmpty()) {
            for (int i=0; i<l.size(); i++) {
                File f = new File( l.get(i));
                // Only paths under the template path are converted; if the conversion fails the
                // absolute path is kept.
                if (FileUtils.contains(templatePath, f)) {
                    try {
                        l.set(i, Utils.getRelativePath(f, templatePath));
                    } catch (IOException e) {
                        // Leave the path as is.
                    }
                }
            }
        }
    }

    /**
     * Inserts the code.
     */
    static void insert(java.util.List source, EditorFriendlyInterpret efi, Editor ed) {
        insert(source, efi, ed, true);
    }

    /**
     * Inserts the code.
     * 
     * @param source a list of objects where String is the comment, and map is the command
     * @param efi the interpreter to create the actual code
     * @param ed the editor to insert the code into
     * @param highlight whether the inserted text should be highlighted (selected)
     */
    static void insert(java.util.List source, EditorFriendlyInterpret efi, Editor ed, boolean highlight) {
        StringBuilder sb = new StringBuilder();
        
        StyledDocument doc = (StyledDocument) ed.getDocument();
        TestScriptDocument tdoc = doc instanceof TestScriptDocument? (TestScriptDocument) doc: null;
        // Without a test script document there is no indent unit, so nesting adds no extra indent.
        int indentSize = tdoc != null ? tdoc.getIndentUnit().length(): 0;
        
        try {
            String indent = tdoc!=null? tdoc.getSuggestedIndent(ed.getCaretPosition()): "";
            int level = 0;
            String line = "";
            for (Object o: source) {
                if (o instanceof String) {
                    line = (String) o;
                } else {
                    LinkedHashMap cmdMap = (LinkedHashMap) o;
                    // The first key of each command map is the command name; it is removed so the
                    // rest holds only its parameters, which mutates the caller's map.
                    String cmd = (String) cmdMap.keySet().iterator().next();
                    cmdMap.remove(cmd);
                    line = (String) efi.create(ed.getCaretPosition(), cmd, cmdMap);
                }
                if (line.endsWith("\n")) {
                    line = line.substring(0, line.length()-"\n".length());
                }
                // A line starting with "}" is dedented before it is written, and one ending with
                // "{" indents the lines after it.
                if (line.trim().startsWith("}"))
                    level--;
                if (indent != null) {
                    sb.append( indent );
                }
                if (level > 0) {
                    sb.append( DocumentUtils.createIndent(level * indentSize, " "));
                }
                sb.append( line ).append('\n');

                if (line.trim().endsWith("{")) {
                    level++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String code = sb.toString();
            int pos = ed.getCaretPosition();

            // Insert at the start of an empty line, otherwise after the current line.
            Element e = doc.getParagraphElement(pos);
            String text = doc.getText(e.getStartOffset(), e.getEndOffset()-e.getStartOffset());
            // A blank current line is replaced at its start; otherwise the code goes after the
            // line, or at the document end on the last line.
            if( text.trim().isEmpty() ) {
                pos = e.getStartOffset();
            } else {
                pos = e.getEndOffset();
                if (pos > doc.getLength()) {
                    // The last line has no newline of its own, so one is added before the code
                    pos = doc.getLength();
                    code = "\n" + code;
                }
            }
            
            boolean enabled = true;
            if (tdoc != null) {
                enabled = tdoc.isAutoIndentEnabled();
                // Auto-indent is turned off during the insert so the document does not indent
                // again the already indented text; the previous state is restored afterwards.
                tdoc.setAutoIndentEnabled(false);
            }
            ed.getDocument().insertString( pos, code, null );
            if (tdoc != null) {
                tdoc.setAutoIndentEnabled(enabled);
            }
            if( highlight ) {
                ed.setSelectionStart(pos);
                ed.setSelectionEnd(pos + code.length());
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Sets the wizard parameters and copies the recognized ones into the configuration.
     *
     * @param params the parameters.
     */
    public void setParams(Map<String,Object> params) {
        this.params = params;
        if (params != null) {
            // Resolve the template path.
            Object o = params.get("path");
            String path = null;
            if (o instanceof File) {
                templatePath = (File) o;
                path = Utils.getFullPath(templatePath);
            } else if (o != null) {
                path = o.toString();
                templatePath = new File(path);
            } else {
                templatePath = ProjectBean.getCurrentTemplatePath();
                path = Utils.getFullPath(templatePath);
            }

            if (params.containsKey("actionCode"))
                cfg.setString("actionCode", (String) params.get("actionCode"));
            if (params.containsKey("componentActionCode"))
                cfg.setString("componentActionCode", (String) params.get("componentActionCode"));
            if (params.containsKey("componentMultiMatchActionCode"))
                cfg.setString("componentMultiMatchActionCode", (String) params.get("componentMultiMatchActionCode"));
            if (params.containsKey("componentMultiMatchNumber"))
                cfg.setInteger("componentMultiMatchNumber", ((Number) params.get("componentMultiMatchNumber")));
            if (params.containsKey("actionNeedsImage"))
                cfg.setBoolean("actionNeedsImage", (Boolean) params.get("actionNeedsImage"));
            if (params.containsKey("waitfor"))
                cfg.setBoolean("waitfor", (Boolean) params.get("waitfor"));
            if (params.containsKey("match"))
                cfg.setBoolean("match", (Boolean) params.get("match"));
            o = params.get("imageKnownMode");
            if( o != null ) {
                cfg.setBoolean("imageKnownMode", (Boolean)o);
                // Image-known mode implies an image-needing action.
                if ((Boolean) o)
                    cfg.setBoolean("actionNeedsImage", true);
                // The images value is read as a single String even though elsewhere it is read as
                // a list.
                cfg.setString("images", (String) params.get("images"));
            }
            o = params.get( "precedingWait" );
            if( o != null )
                cfg.setString("precedingWait", o.toString() );
        }
    }
    
    /**
     * Handles the "preferences" and "legacy" commands and passes
     * any other command to the superclass.
     */
    public void actionPerformed(ActionEvent e) {
        if ("preferences".equals(e.getActionCommand())) {
            MainFrame.getInstance().showOptionsDialog(ApplicationSupport.getString("options.menuToolbarNode.name"), null);
        } else if ("legacy".equals(e.getActionCommand())) {
            // The wizard is canceled first; the legacy dialog opens later on the event thread.
            doCancel();
            List<String> l = cfg.getListOfStrings("images");
            List<File> lf = null;
            if (l != null && !l.isEmpty()) {
                lf = new ArrayList<File> (l.size());
                for (String s: l)
                    lf.add(new File(s));
            }
            final File[] images = lf == null? null: (File[]) lf.toArray(new File[lf.size()]);
            javax.swing.SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    UserConfiguration.getInstance().setBoolean("ComponentCapture.useLegacyDialog", true);
                    // With no images the legacy capture action starts in its own mode; with
                    // images, code generation starts straight from those files.
                    if (images == null) {
                        ComponentCaptureAction ca = ComponentCaptureAction.getInstance();
                        ca.setMode(true, templatePath, params == null ? null : (String) params.get("collection"));
                        ca.getOwner().doClick();
                    } else {
                        ComponentCaptureCodeAction ca = new ComponentCaptureCodeAction(images, "");
                        ca.actionPerformed(new ActionEvent(CaptureWizard.this, ActionEvent.ACTION_PERFORMED, ""));
                    }
                }
            });
        } else {
            super.actionPerformed(e);
        }
    }
    
    /**
     * Clicks the target button once the window gets activated.
     *
     */
    private class ButtonClick implements WindowListener {
        private final Object target;
        public ButtonClick(Object target) {
            this.target = target;
        }
        
        public void windowOpened(WindowEvent e) {
        }

        public void windowClosing(WindowEvent e) {
        }

        public void windowClosed(WindowEvent e) {
        }

        public void windowIconified(WindowEvent e) {
        }

        public void windowDeiconified(WindowEvent e) {
        }

        public void windowActivated(WindowEvent e) {
            // The listener removes itself so the button is clicked only on the first activation.
            e.getWindow().removeWindowListener(this);
            final Object o = target;
            if (o != null) {
                // The click is deferred so it runs after the activation event has been handled.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        if (o instanceof JButton)
                        ((JButton)o).doClick();
                    }
                });
            }
        }

        public void windowDeactivated(WindowEvent e) {
        }
        
    }
}
