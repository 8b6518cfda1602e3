/*
 * Modal Swing dialog that turns a captured screen area into a saved template image and generated
 * test script code. The caller passes a parameter map to setParameters (mode, path, collection,
 * tempfile, bufferedimage, rect, point), shows the dialog, and after it closes reads isOk and
 * isGoBack. Changing a combo box rebuilds that step's preference panel and, for the main action,
 * shows or hides the file and move sections and renumbers the step labels. OK runs saveValues to
 * validate input and fill four parameter maps. It then saves the image unless in code-only mode,
 * has each selected action generate code, nests the secondary results in the main map and inserts
 * the formatted code at the editor caret.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.preferences.ColorChooserImageProvider;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptDocument;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * A dialog to save a captured component image and to generate the test script code working with it.
 *
 */
public class CaptureDialog 
		extends JDialog 
		implements ActionListener,
			DocumentListener,
			WindowListener,
			ColorChooserImageProvider {
	
	/**
	 * OK button; init makes it the root pane's default button, and actionPerformed disposes the
	 * dialog only when doOk succeeds.
	 */
	JButton btnOK         = new JButton (ApplicationSupport.getString ("btnOk"), 
										 ApplicationSupport.getImageIcon ("ok15.gif"));
	
	JButton btnCancel		 = new JButton (ApplicationSupport.getString ("btnCancel"), 
										 ApplicationSupport.getImageIcon ("cancel16.png"));
	
	/**
	 * Back closes the dialog with goBack set and ok cleared, so the caller can return to the
	 * previous capture step; init also passes it to Utils.registerDialogForEscape.
	 */
	JButton btnBack       = new JButton ("Back", 
											ApplicationSupport.getImageIcon ("back16.gif"));
	
	JButton btnHelp       = new JButton (ApplicationSupport.getString ("btnHelp"), 
										 ApplicationSupport.getImageIcon ("help16.gif"));
	
	/**
	 * Holds the target folder, file name and collection; document changes in it reach
	 * insertUpdate, removeUpdate and changedUpdate, which re-run enableButtons.
	 */
	TemplatePathComponent templateComp = new TemplatePathComponent ();
	/**
	 * Match-count spinner shown inside the multiple-match heading row; init gives it a minimum of
	 * 1, step 1 and no maximum, and saveValues stores its value as "multicnt".
	 */
	JSpinner spnMatches		= new JSpinner ();
	
	JLabel lblFileDetails     = new JLabel ();
	JLabel lblAction		      = new JLabel ();
	JLabel lblComponentAction = new JLabel ();
	JLabel lblNotFound        = new JLabel ();
	JLabel lblMultipleMatch   = new JLabel ();
	JLabel lblDifferentLocation = new JLabel ();
	
	JLabel spacer1             = new JLabel ();
	JLabel spacer2             = new JLabel ();
	
	/**
	 * Patterns matched by index to the labels array; setLabels fills {0} with a running step
	 * number and {1} with the selected action's object name. The fifth text ends in "than "
	 * because the spinner and a " times:" label follow it in the same row.
	 */
	String[] labelTexts    = {
								"{0}. I want my test script to:",
								"{0}. Save the {1} image as:",
								"{0}. When the {1} is found I want to:",
								"{0}. When the {1} is not found I want to:",
								"{0}. When the {1} is found more than ",
								"{0}. When the {1} location is different from the original one:"
							 };
	/**
	 * Same order as labelTexts; setLabels numbers only the entries whose own visibility flag is
	 * set, so hidden sections do not leave gaps in the numbering.
	 */
	JLabel[] labels	       = {
								lblAction,
								lblFileDetails,
								lblComponentAction,
								lblNotFound,
								lblMultipleMatch,
								lblDifferentLocation
							 };
	/**
	 * Action lists are created lazily by the get...ActionList methods, and code throughout uses a
	 * combo box's selected index directly as an index into the matching list.
	 */
	List<GenericAction> actions;
	List<CaptureAction> componentActions;
	List<CaptureAction> failActions;
	List<CaptureAction> multiActions, moveActions;
	JComboBox      cmbActions			 = new JComboBox          ();
	JComboBox      cmbComponentActions = new JComboBox          ();
	JComboBox      cmbFailActions      = new JComboBox          ();
	JComboBox      cmbMultiActions     = new JComboBox          ();
	JComboBox 	   cmbMoveActions      = new JComboBox          ();
	
	
    /**
     * Outcome flags read by the caller through isGoBack and isOk once the modal dialog has closed.
     */
    private boolean goBack = false;
    private boolean ok     = false;
    /**
     * Main parameter map returned by getParams; it is null until setParameters runs, and doOk
     * clears and nulls it after inserting code.
     */
    private ParamMap params;

    /**
     * Separate maps for the component click, multiple-match and moved-location actions, each built
     * from the same input map. Each secondary action saves its preferences and generates code from
     * its own map, and doOk then places the resulting code lists into the main map.
     */
    ParamMap     multiParams, moveParams, actionParams;
    /**
     * Base folder used by saveValues to turn template files into relative paths.
     */
    File templatePath;
    
    /**
     * Each parameter panel holds either nothing or a single DefaultPreferencePanel at index 0;
     * refreshActionParameters replaces it and saveValues reads it back from index 0.
     */
    JPanel pnlActionParams = new JPanel ( new BorderLayout () );
    JPanel pnlComponentParams = new JPanel ( new BorderLayout () );
    JPanel pnlFailParams = new JPanel ( new BorderLayout () );
    JPanel pnlMultiParams = new JPanel ( new BorderLayout () );
    JPanel pnlMoveParams = new JPanel ( new BorderLayout () );
    
    /**
     * Current display mode; setMode changes it and it decides which sections show, whether OK
     * needs a file name and whether the image is saved or code is inserted.
     */
    int    mode = MODE_FULL;
    
    /** Full Component Capture mode. */
	public static final int MODE_FULL = 0;
	/** Reduced Component Capture mode which doesn't allow to define the photo details and 
	 * the component details. */
	public static final int MODE_FILE = 1;
	/** Reduced Component Capture mode which doesn't allow to define the photo file and 
	 * saves the code only. */
	public static final int MODE_CODE = 2;
    
	/**
	 * Components that belong to code generation; setMode hides them all in MODE_FILE and shows
	 * them in the other two modes.
	 */
	List<Component> codeComponents = new ArrayList<Component>();

    /**
     * Grid form that holds every step row; init wraps it in a scroll pane and setMode changes its
     * titled border.
     */
    JPanel pnl = new JPanel (new GridBagLayout ());

    /**
     * Creates a capture dialog.
     * @param owner the owner window.
     * @param mode one of {@link #MODE_FULL}, {@link #MODE_FILE} or {@link #MODE_CODE}.
     */
    public CaptureDialog (Window owner, int mode) {
        // The dialog is modal, so setVisible blocks the caller until one of the buttons disposes
        // it.
        super (owner);
        setTitle ("Component Capture");
        setModal (true);
        this.mode = mode;
        // init must run before setParameters, since it creates the action lists and combo models
        // that setParameters and enableButtons index into.
        init ();
        addWindowListener (this);
    }

    /**
     * Creates a capture dialog including all operations. In other words, it is equivalent to
     * the constructor with the <tt>mode</tt> parameter set to {@link #MODE_FULL}.
     * @param owner the owner window.
     */
    public CaptureDialog (Window owner) {
        this (owner, MODE_FULL);
    }

    /**
     * Prints a line when the object is finalized, but only when the robot.memoryProfilingMode
     * system property is set.
     */
    public void finalize () throws Throwable {
    	super.finalize();
    	if (System.getProperty ("robot.memoryProfilingMode") != null)
    		System.out.println ("Finalized " + getClass ().getName ());
    }

    /**
     * Creates the nine main actions once, in a fixed order that becomes the combo order; init
     * selects index 0, "Find the component", by default.
     */
    public List<GenericAction> getActionList () {
    	if (actions == null) {
    		actions = new ArrayList<GenericAction> (10);
    		actions.add (new GenericAction (null, "compareto", "Find the component"));
    		actions.add (new WaitforAction (null, "match", "Wait until the component displays", "match"));
    		actions.add (new WaitforAction (null, "mismatch", "Wait until the component disappears", "mismatch"));
    		actions.add (new GenericAction ("ctocr", "Recognize text", "tocr", false));
    		actions.add (new WaitforAction ("wtocr", "Wait until the text displays", "tocr", "match", false));
    		actions.add (new WaitforAction ("wmtocr", "Wait until the text disappears", "tocr", "mismatch", false));
    		actions.add (new GenericAction ("cobj", "Find an object by the color", "object", false));
    		actions.add (new WaitforAction ("wobj", "Wait until the color displays", "object", "match", false));
    		actions.add (new WaitforAction ("wmobj", "Wait until the color disappears", "object", "mismatch", false));
    	}
    	return actions;
    }

    /**
     * ExitAction comes first, so init's selection of index 0 makes exiting the default response
     * when the component is not found.
     */
    public List<CaptureAction> getFailActionList () {
    	if (failActions == null) {
    		failActions = new ArrayList<CaptureAction> (10);
    		failActions.add (new ExitAction ());
    		failActions.add (new PauseAction ());
    		failActions.add (new PrivateAction ());
    		failActions.add (new CustomCommandAction ());
    		failActions.add (new NoAction ());
    	}
    	return failActions;
    }
    
    /**
     * NoAction comes first and is the default. The click variants carry the command text ("click",
     * "click count=2", "click btn=right") for one numbered match, and the loop variants apply the
     * same commands to every match.
     */
    public List<CaptureAction> getMultiActionList () {
    	if (multiActions == null) {
    		multiActions = new ArrayList<CaptureAction> (10);
    		multiActions.add (new NoAction ());
    		multiActions.add (new GenericMultiMatchAction ("click", "click", "Click the one of the specified number"));
    		multiActions.add (new GenericMultiMatchAction ("click count=2", "doubleclick", "Double click the one of the specified number"));
    		multiActions.add (new GenericMultiMatchAction ("click btn=right", "rightclick", "Right click the one of the specified number"));
    		multiActions.add (new GenericMultiMatchLoopAction ("click", "loopclick", "Click all"));
    		multiActions.add (new GenericMultiMatchLoopAction ("click count=2", "loopdoubleclick", "Double click all"));
    		multiActions.add (new GenericMultiMatchLoopAction ("click btn=right", "looprightclick", "Right click all"));
    		multiActions.add (new ExitAction ());
    		multiActions.add (new PauseAction ());
    		multiActions.add (new PrivateAction ("Just make the script ready for my own code"));
    		multiActions.add (new CustomCommandAction ("capture.customMultiCommand", "customMultiCommand"));
    	}
    	return multiActions;
    }

    /**
     * NoAction comes first, so ignoring a changed location is the default.
     */
    public List<CaptureAction> getMoveActionList () {
    	if (moveActions == null) {
    		moveActions = new ArrayList<CaptureAction> (10);
    		moveActions.add (new NoAction ());
    		moveActions.add (new ExitAction ());
    		moveActions.add (new PauseAction ());
    		moveActions.add (new PrivateAction ("Just make the script ready for my own code"));
    		moveActions.add (new CustomCommandAction ("capture.customMoveCommand", "customMoveCommand"));
    	}
    	return moveActions;
    }
    
    /**
     * init selects index Math.min(1, size), which with these four entries is 1, "Click it", rather
     * than NoAction.
     */
    public List<CaptureAction> getClickActionList () {
    	if (componentActions == null) {
    		componentActions = new ArrayList<CaptureAction> (10);
    		componentActions.add (new NoAction ());
    		componentActions.add (new MouseAction ("click", "mclick", "Click it"));
    		componentActions.add (new MouseAction ("click count=2", "mdoubleclick", "Double click it"));
    		componentActions.add (new MouseAction ("click btn=right", "mrightclick", "Right click it"));
    	}
    	return componentActions;
    }
    
    /**
     * OK is enabled in MODE_CODE, when the selected action needs no template, or when the template
     * component has a file name. A selection outside the list, such as -1, leaves fileOK true. The
     * method also refreshes the new-wizard button: shown in full and code modes, and enabled only
     * while a project is open.
     */
    private void enableButtons () {
        boolean fileOK = true;
    	int     i = cmbActions.getSelectedIndex ();
        if (i >= 0 && i < actions.size ()) {
    		fileOK = actions.get (i).isTemplateRequired ();
            if (fileOK) { 
            	fileOK = templateComp.hasFileName ();
            } else 
            	fileOK = true;
        }
        btnOK.setEnabled (mode == MODE_CODE || fileOK);
        
        // Allow to switch between the legacy and new Component Capture wizards whenever
        // we are not in the file-only mode.
        boolean visible = mode == MODE_FULL || mode == MODE_CODE;
        btnNewWizard.setVisible (visible);
        boolean enabled = ProjectBean.getCurrentProject () != null;
        btnNewWizard.setEnabled (enabled);
        btnNewWizard.setToolTipText (enabled ? NEWWIZ_TT_ENABLED : NEWWIZ_TT_DISABLED);
    }

    /**
     * Builds the form top to bottom, with y counting grid rows. Heading labels span all six
     * columns, and the controls under them start at column 1 so they sit indented past the
     * column-0 spacers.
     */
    private void init () {
        addWindowListener (this);
        JPanel  p;
        JLabel  l;
        JButton btn;
        btn = btnOK;
        
        JPanel contentPane 	= new JPanel (new BorderLayout ());
        setContentPane (contentPane);
        int y = 0;

        // Headings use the dialog background, and a default orange-red foreground unless the
        // titleColor property parses; a parse failure prints the stack trace and keeps the
        // default.
        Color bg = getBackground ();
        Color col = new Color (248, 78, 16);

        // Title colors
        String sc = ApplicationSupport.getProperty ("titleColor");
        if (sc != null) {
        	try {
        		col = TokenParserImpl.getParser ().parseColor (sc);
       		} catch (Exception ex) {
       			ex.printStackTrace ();
       		}
        }

        final Color fg = col;

        // The 10-pixel top inset separates each heading from the step above it.
        Insets li = new Insets (10, 3, 2, 3);
        
        templateComp.addDocumentListener (this);
        GridBagConstraints c = new GridBagConstraints (0, y, 6, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, li, 1, 1);

        l = lblAction;
		l.setBackground (bg);
        l.setForeground (fg);
		l.setOpaque (true);
    	pnl.add (l, c);
    	codeComponents.add (l);
    	y++;

    	
    	// spacer2 reserves a 15-pixel indent in the actions row; setMode shows it only in
    	// MODE_CODE, where the file row with spacer1 is hidden.
    	c = new GridBagConstraints (0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (1, 0, 0, 1), 1, 0);
    	spacer2.setSize (15, 1);
    	spacer2.setPreferredSize (new java.awt.Dimension (15, 1));
    	pnl.add (spacer2, c);
    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 0, 0, 1), 1, 0);
    	pnl.add (cmbActions, c);
    	codeComponents.add (cmbActions);
    	y++;
    	
    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 1), 1, 0);
    	pnl.add (pnlActionParams, c);
    	codeComponents.add (pnlActionParams);
    	y++;

    	
        c = new GridBagConstraints (0, y, 6, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, li, 1, 1);
        lblFileDetails.setBackground (bg);
		lblFileDetails.setForeground (fg);
		lblFileDetails.setOpaque (true);
		pnl.add (lblFileDetails, c);
		y++;

		c = new GridBagConstraints (0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (1, 0, 0, 1), 1, 0);
		spacer1.setSize (15, 1);
		spacer1.setPreferredSize (new java.awt.Dimension (15, 1));
		pnl.add (spacer1, c);
		c = new GridBagConstraints (1, y, 5, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (1, 0, 0, 1), 1, 1);
        pnl.add (templateComp, c);
        y++;

        c = new GridBagConstraints (0, y, 6, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, li, 1, 1);
        l = lblComponentAction;
		l.setBackground (bg);
        l.setForeground (fg);
		l.setOpaque (true);
        pnl.add (l, c);
        codeComponents.add (l);
        y++;

        c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 0, 0, 1), 1, 0);
        pnl.add (cmbComponentActions, c);
        codeComponents.add (cmbComponentActions);
        y++;

        c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 1), 1, 0);
    	pnl.add (pnlComponentParams, c);
    	codeComponents.add (pnlComponentParams);
    	y++;

    	c = new GridBagConstraints (0, y, 6, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, li, 1, 1);
    	l = lblNotFound;
    	l.setBackground (bg);
    	l.setForeground (fg);
    	l.setOpaque (true);
    	pnl.add (l, c);
    	codeComponents.add (l);
    	y++;

    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 0, 0, 1), 1, 0);
    	pnl.add (cmbFailActions, c);
    	codeComponents.add (cmbFailActions);
    	y++;

    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 1), 1, 0);
    	pnl.add (pnlFailParams, c);
    	codeComponents.add (pnlFailParams);
    	y++;

    	// The multiple-match heading is a flow panel, not a single label, so the spinner sits
    	// inside the sentence, e.g. "5. When the component is found more than [2] times:".
    	p = new JPanel (new FlowLayout (FlowLayout.LEFT, 0, 2));
    	l = lblMultipleMatch;
    	l.setForeground (fg);
    	p.add (l);
    	p.add (spnMatches);
    	l = new JLabel (" times:");
    	l.setForeground (fg);
    	p.add (l);
		p.setBackground (bg);
		p.setOpaque (true);
    	c = new GridBagConstraints (0, y, 6, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, li, 1, 1);
    	pnl.add (p, c);
    	codeComponents.add (p);

    	y++;

    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 0, 0, 1), 1, 0);
    	pnl.add (cmbMultiActions, c);
    	codeComponents.add (cmbMultiActions);
    	y++;
    	
    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 1), 1, 0);
    	pnl.add (pnlMultiParams, c);
    	codeComponents.add (pnlMultiParams);
    	y++;
    	
    	c = new GridBagConstraints (0, y, 6, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, li, 1, 0);
    	l = lblDifferentLocation;
		l.setBackground (bg);
        l.setForeground (fg);
		l.setOpaque (true);
    	pnl.add (l, c);
    	codeComponents.add (l);
    	y++;
    	
    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 0, 0, 1), 1, 0);
    	pnl.add (cmbMoveActions, c);
    	codeComponents.add (cmbMoveActions);
    	y++;
    	
    	c = new GridBagConstraints (1, y, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 1), 1, 0);
    	pnl.add (pnlMoveParams, c);
    	codeComponents.add (pnlMoveParams);
    	
        contentPane.add (new JScrollPane (pnl), BorderLayout.CENTER);

        // Minimum 1, no upper bound (null), step 1, starting at 1.
        spnMatches.setModel (new SpinnerNumberModel (Integer.valueOf (1), Integer.valueOf (1), null, Integer.valueOf (1)));
        
        // Assign actions
        List<GenericAction> acts = getActionList ();
        Vector<GenericAction> v = new Vector<GenericAction> ();
        for (GenericAction a : acts) {
        	v.add (a);
        }
        cmbActions.setModel (new DefaultComboBoxModel<GenericAction> (v));
        // The listener is registered before the selection is set, so selecting index 0 can reach
        // actionPerformed and build the default action's parameter panel and section visibility.
        cmbActions.addActionListener (this);
        cmbActions.setSelectedIndex (0);
        
        // Click actions
        List<CaptureAction> clickacts = getClickActionList ();
        Vector<String> vs = new Vector<String> ();
        for (CaptureAction a : clickacts) {
        	vs.add (a.getDescription());
        }
        cmbComponentActions.setModel (new DefaultComboBoxModel<String> (vs));
        cmbComponentActions.addActionListener (this);
        // Selects "Click it" as the default component action.
        cmbComponentActions.setSelectedIndex (Math.min (1, vs.size ()));
        
        // Fail actions
        List<CaptureAction> facts = getFailActionList ();
        vs = new Vector<String> ();
        for (CaptureAction a : facts) {
        	vs.add (a.getDescription());
        }
        cmbFailActions.setModel (new DefaultComboBoxModel<String> (vs));
        cmbFailActions.addActionListener (this);
        cmbFailActions.setSelectedIndex (0);
        
        // Multi-match actions
        List<CaptureAction> macts = getMultiActionList ();
        vs = new Vector<String> ();
        for (CaptureAction a : macts) {
        	vs.add (a.getDescription());
        }
        cmbMultiActions.setModel (new DefaultComboBoxModel<String> (vs));
        cmbMultiActions.addActionListener (this);
        cmbMultiActions.setSelectedIndex (0);

        // On-move actions
        List<CaptureAction> mvacts = getMoveActionList ();
        vs = new Vector<String> ();
        for (CaptureAction a : mvacts) {
        	vs.add (a.getDescription());
        }
        cmbMoveActions.setModel (new DefaultComboBoxModel<String> (vs));
        cmbMoveActions.addActionListener (this);
        cmbMoveActions.setSelectedIndex (0);

        // Buttons run right-aligned in the order OK, Back, Cancel, Help; Help is enabled only when
        // the main frame reports help as available.
        JPanel south = new JPanel (new FlowLayout (FlowLayout.RIGHT));
        
        
        btn.setIcon (ApplicationSupport.getImageIcon ("ok15.gif"));
        btn.addActionListener (this);
        south.add (btn);
        
        btnCancel.addActionListener (this);
        btnCancel.setIcon (ApplicationSupport.getImageIcon ("cancel16.png"));
        
        btnBack.setIcon (ApplicationSupport.getImageIcon ("back16.gif"));
        btnBack.addActionListener (this);
        south.add (btnBack);
        south.add (btnCancel);
        
        btnHelp.setIcon (ApplicationSupport.getImageIcon ("help16.gif"));
        btnHelp.addActionListener (this);
        btnHelp.setEnabled (MainFrame.getInstance ().isHelpAvailable ());
        south.add (btnHelp);
        
        // Enter in the dialog triggers OK.
        getRootPane ().setDefaultButton (btn);
        
        // Add the 'Use the new wizard' button
        JPanel pnlSouthWest = new JPanel (new FlowLayout (FlowLayout.LEFT));
        btnNewWizard.addActionListener (this);
        btnNewWizard.setActionCommand ("newwizard");
        btnNewWizard.setText ("Switch to Component Capture v4");
        btnNewWizard.setIcon (ApplicationSupport.getImageIcon ("capture16.png"));
        btnNewWizard.setToolTipText (NEWWIZ_TT_ENABLED);
        pnlSouthWest.add (btnNewWizard);
        
        // Spacer behind the wizard switch button
        JLabel spacer = new JLabel();
        spacer.setSize(30, 1);
        pnlSouthWest.add(spacer);
        
        // Put the wizard switch button to the left of the south part
        JPanel pnlBottom = new JPanel (new BorderLayout ());
        pnlBottom.add (pnlSouthWest, BorderLayout.WEST);
        pnlBottom.add (south, BorderLayout.CENTER);
        
        contentPane.add (pnlBottom, BorderLayout.SOUTH);
        
        Utils.registerDialogForEscape (this, btnBack);
    }

    /**
     * Prepares the dialog for one capture. It resets ok, applies the mode from "captureDialogMode"
     * (full mode when the entry is missing or not a Number), reloads the main action combo,
     * resolves the template folder and collection, and creates the four parameter maps. It must
     * run before the dialog is shown, since saveValues, doOk and getImages all read getParams.
     */
    public void setParameters (Map<String, Object> params) {
        ok = false;
        
        Object flag = params.get ("captureDialogMode");
        // The mode may be passed among the parameters, the full mode is the default
        if (flag instanceof Number) {
        	setMode (((Number) flag).intValue ());
        } else {
        	setMode (MODE_FULL);
        }
        
        // Outside full mode only actions that report isTemplateRequired are offered. The previous
        // selection index is restored, and -1 (no selection) becomes 0.
        int selected = cmbActions.getSelectedIndex ();
        DefaultComboBoxModel model = (DefaultComboBoxModel) cmbActions.getModel ();
        model.removeAllElements ();
        for (CaptureAction a : getActionList ()) {
        	if (mode == MODE_FULL)
        		model.addElement (a);
        	else
        	if (a instanceof GenericAction && ((GenericAction) a).isTemplateRequired ())
        		model.addElement (a);
        }
        cmbActions.setSelectedIndex (Math.max (0, selected));
        
        // The template folder comes from "path": a File is used as is, any other non-null value
        // through toString, and a missing entry falls back to the current project's template path.
        Object o = params.get("path");
        String path = null;

        if (o instanceof File) {
            templatePath = (File) o;
            path = Utils.getFullPath(templatePath);
            
        } else 
            if (o != null) {
                path = o.toString();
                templatePath = new File(path);
        } else {
            templatePath = ProjectBean.getCurrentTemplatePath();
            path = Utils.getFullPath(templatePath);
        }
        o = params.get("collection");
        
        templateComp.setParameters (templatePath, path, o == null ? null : o.toString ());
        
        // All four maps start from the same input, so each one carries entries such as tempfile
        // and bufferedimage for its action.
        this.params = new ParamMap (params);
        multiParams = new ParamMap (params);
        moveParams =  new ParamMap (params);
        actionParams =  new ParamMap (params);
        
        // Packs and centres before enableButtons, so the OK state reflects the new mode and file
        // name when the dialog appears.
        pack ();
    	MainFrame.centerDlg(MainFrame.getInstance (), this);
        Utils.adjustSizeAndLocation(this);

    	enableButtons ();
    }

    /**
     * Rebuilds a step's parameter area from the action selected in source. The old panel is
     * removed, and a new DefaultPreferencePanel is added only when the action has visual
     * parameters. Preferences of type 13 get this dialog as a WeakReference image provider, which
     * does not keep the dialog reachable. The dialog is repacked only when something was removed
     * or added.
     */
    private void refreshActionParameters (JPanel container, List<? extends CaptureAction> actions, JComboBox source) {
    	boolean needRepack = false;
    	if (container.getComponentCount () > 0) {
    		container.removeAll ();
    		needRepack = true;
    	}

        int actionIndex = source.getSelectedIndex ();
        if (actionIndex >= 0) {
            CaptureAction action = actions.get (actionIndex);
            List<Preference> l = action.getVisualParameters ();
            if (l != null && l.size () > 0) {
                DefaultPreferencePanel component = new DefaultPreferencePanel ();
                for (Preference p : l) {
                	component.addPreference (p);
                	if (p.getType () == 13) 
                		p.setImageProvider (new WeakReference<ColorChooserImageProvider> (this));
                }
                component.init ();
                container.add (component, BorderLayout.CENTER);
                needRepack = true;
            }
            if (needRepack)
            	pack ();
        }
    }
    
    /**
     * Validates input and fills the parameter maps, returning false after showing an error or when
     * the user declines a prompt. Template entries are removed when the file section is hidden
     * outside code mode. Otherwise a file is built in full and file modes, or read from "tempfile"
     * in code mode. Either way a relative "template" list is stored, then multicnt, each panel's
     * preferences and varNames.
     */
    private boolean saveValues () {
    	boolean isCollection = false;
        List<File> files = new ArrayList<File>();
        if (!templateComp.isVisible () && mode != MODE_CODE) {
        	// The file panel is hidden because the selected action needs no template.
        	getParams ().remove ("tempfile");
        	getParams ().remove ("template");
        } else {

        	String path;
        	Object collection;
        	if (mode == MODE_FULL || mode == MODE_FILE) {
	            path = templateComp.getPath ();
	            getParams().put("path", new File (path));
	
	            String t = templateComp.getFileName ();
	            String ext = Utils.getExtension (new File (t));
	            // jpg, jpeg and wbmp are rejected, gif needs confirmation, and an extension with
	            // no ImageIO writer gets templateComp.getExtension() appended. For example
	            // "button.xyz" becomes "button.xyz" plus that extension.
	            if (ext != null) {
	            	String err = null;
	            	boolean letGo = false;
	            	if ("jpg".equalsIgnoreCase (ext) || "jpeg".equalsIgnoreCase (ext)) {
	            		err = "JPEG format is not suitable for template images \nbecause it is lossy. Select another format.";
	            	} else
		        	if ("wbmp".equalsIgnoreCase (ext)) {
		        		err = "WBMP format is black & white and it is not suitable\nfor template images. Select another format.";
		        	} else
		        	if ("gif".equalsIgnoreCase (ext)) {
		        		err = "GIF images are limited to 256 colors. If the selected desktop area\n" +
		        				"contains more colors, the image will be flattened and \n" +
		        				"and it will fail to compare.\n\nAre you sure to save the image as GIF?";
		        		letGo = true;
		        	} else if (!Arrays.asList (ImageIO.getWriterFileSuffixes ()).contains (ext.toLowerCase ())) {
		        		// The extension is not a writable image format, set the extension
		        		// according the available properties.
		        		t += templateComp.getExtension();
		        	}
		        	if (err != null) {
		        		if (!letGo) {
		        			JOptionPane.showMessageDialog (this, err, "Image format error", JOptionPane.ERROR_MESSAGE);
		        			return false;
		        		} else {
		        			// OK_OPTION is 0, so a value above 0, such as CANCEL_OPTION, stops the
		        			// save.
		        			int opt = JOptionPane.showConfirmDialog (this, err, "Confirm image format", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		        			if (opt > 0) 
		        				return false;
		        		}
		        	}
	            } else {
	            	// The path does not contain the extension, set the extension
	        		// according the available properties.
	            	t += templateComp.getExtension ();
	            }
	            // The collection, when not empty, becomes a subfolder: folder "tpl", collection
	            // "login" and name "ok.png" give tpl, login, ok.png joined by File.separator.
	            collection = templateComp.getCollection ();
	            
	            String absolutePath = path;
	            isCollection = collection != null && !collection.toString ().isEmpty ();
	            if (isCollection) {
	            	getParams ().put ("collection", collection);
	            	absolutePath += File.separator + collection;
	            }
	            absolutePath += File.separator + t;
	            File absoluteFile = new File(absolutePath);
	            // tempfile is stored before the overwrite prompt, so it stays in the map when the
	            // user declines.
	            getParams ().put ("tempfile", absoluteFile);
	            
	            if (absoluteFile.exists()) {
	                int opt = JOptionPane.showConfirmDialog (this, 
	                    "File " + absoluteFile.getAbsolutePath() + 
	                    "\nalready exists. Overwrite?", "Template image exists", 
	                    JOptionPane.OK_CANCEL_OPTION, 
	                    JOptionPane.WARNING_MESSAGE);
	                // Only OK overwrites the existing file; cancelling or closing the prompt
	                // keeps it.
	                if (opt != JOptionPane.OK_OPTION) 
	                    return false;
	            }
	            files.add (absoluteFile);
        	} else {
        		
        		// MODE_CODE. We don't know the ultimate tempfile and template path yet. We just
        		// need to maintain the template info.
        		path = getParams ().getString ("path");
                readTemplates (files);
                collection = null;
                isCollection = false;
        	}

            // Joins one entry per file with ';'. A file under templatePath is listed relative to
            // it; otherwise, or when getRelativePath fails or returns null, its absolute path is
            // used. With a collection, the collection folder is listed instead of the file. For
            // example, templatePath p and files p/img/a.png and p/img/b.png give
            // "img/a.png;img/b.png".
            String relativePath = null;
            // Now relative paths
        	StringBuilder fileList = new StringBuilder ();
            for (File f : files) {
                relativePath = null;
                if (fileList.length () > 0) {
                	fileList.append (';');
                }
                try {
                    relativePath = Utils.getRelativePath (f, templatePath);
                } catch (IOException e) {
                    // we will let getRelativePath to return null here
                }
                if (relativePath != null && !relativePath.startsWith ("..")) {
                    // The file is inside the template path
                	if (isCollection) {
                		Object s = collection;
            			// Evaluate the collection absolute path relative to templatePath
                		try {
                			s = Utils.getRelativePath (new File (path + File.separator + collection), templatePath);
                			fileList.append (s);
                		} catch (IOException e1) {
                		}
                	} else {
                		fileList.append (relativePath);
                	}
                } else {
                    // Relative path not available, use the absolute one
                	if (isCollection) {
                		fileList.append (path).append (File.separator).append (collection);
                	} else {
                		fileList.append (f.getAbsolutePath ());
                	}
                }
            }
            getParams ().put("template", fileList.toString ());
        
        }
        
        
        // The spinner value is stored even when the multiple-match section is hidden.
        getParams ().put ("multicnt", spnMatches.getModel ().getValue ());
        
        // The script type passed to getVariableNames comes from the active editor's interpret, or
        // is 1 when no editor or interpret exists.
        EditorPnl ed = MainFrame.getInstance ().getActiveEditor ();
		TestScriptInterpret in = ed == null ? null : ed.getTestScript ();
		
		int scriptType = in == null ? 1 : in.getType ();
		CharSequence[] vars = actions.get (cmbActions.getSelectedIndex ()).getVariableNames (scriptType);
        
        // Save fail action parameters
        if (pnlFailParams.getComponentCount () > 0) {
            DefaultPreferencePanel pnl = (DefaultPreferencePanel) pnlFailParams.getComponent (0);
            try {
            	pnl.savePreferences (getParams ());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, ex.getMessage (), "Fail action parameter error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // Save main action parameters
        if (pnlActionParams.getComponentCount () > 0) {
            DefaultPreferencePanel pnl = (DefaultPreferencePanel) pnlActionParams.getComponent (0);
            try {
            	pnl.savePreferences (getParams ());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, ex.getMessage (), "Action parameter error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Save component click action parameters
        if (pnlComponentParams.getComponentCount () > 0) {
            DefaultPreferencePanel pnl = (DefaultPreferencePanel) pnlComponentParams.getComponent (0);
            try {
                pnl.savePreferences (actionParams);
                actionParams.put ("varNames", vars);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, ex.getMessage (), "Action parameter error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Save multi-match action parameters
        if (pnlMultiParams.getComponentCount () > 0) {
            DefaultPreferencePanel pnl = (DefaultPreferencePanel) pnlMultiParams.getComponent (0);
            try {
                pnl.savePreferences (multiParams);
                multiParams.put ("varNames", vars);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, ex.getMessage (), "Action parameter error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // Save repositioning action parameters
        if (cmbMoveActions.isVisible () && pnlMoveParams.getComponentCount () > 0) {
            DefaultPreferencePanel pnl = (DefaultPreferencePanel) pnlMoveParams.getComponent (0);
            try {
                pnl.savePreferences (moveParams);
                moveParams.put ("varNames", vars);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this, ex.getMessage (), "Action parameter error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // varNames goes into all four maps whether or not their panels exist, so every action's
        // generateCode finds it.
        getParams ().put("varNames", vars);
        actionParams.put ("varNames", vars);
        moveParams.put ("varNames", vars);
        multiParams.put ("varNames", vars);
        
        return true;
    }

	/**
	 * Adds the files named by the "tempfile" entry to files, accepting a File array, a single File
	 * or any other value through toString; a missing entry adds nothing.
	 */
	private void readTemplates(List<File> files) {
		Object o = getParams().get("tempfile");
        if (o instanceof File[]) {
            for (File f : (File[]) o) {
                files.add(f);
            }
        } else if (o instanceof File) {
            files.add((File) o);
        } else if (o != null) {
            files.add (new File (o.toString()));
        }
	}

	/**
	 * Dispatches on the event source. A failed doOk leaves the dialog open with ok false so the
	 * user can correct the input.
	 */
	public void actionPerformed (ActionEvent e) {
        if (e.getSource ().equals (btnOK)) {
            goBack = false;
            ok = doOk ();
            if (ok) {
                dispose ();
            }
        } else if (e.getSource().equals (btnCancel)) {
        	cancel ();
        } else if (e.getSource ().equals (btnBack)) {
            ok = false;
            goBack = true;
            dispose ();
		} else if (e.getSource ().equals (btnHelp)) {
			MainFrame.getInstance ().showHelpDialog ("gui.componentCapture", this);
        } else if (e.getSource ().equals (cmbActions)) {
            refreshActionParameters (pnlActionParams, actions, cmbActions);
            
            int i = cmbActions.getSelectedIndex ();
            if (i >= 0 && i < actions.size ()) {
            	boolean change = false;
	    		GenericAction a = (GenericAction) actions.get (i);
	    		
	    		boolean showFile = a.isTemplateRequired () && mode != MODE_CODE;
	            if (templateComp.isVisible () != showFile) {
	            	templateComp.setVisible (showFile);
	            	lblFileDetails.setVisible (showFile);
	            	// The component click parameters follow the file section's visibility.
	            	pnlComponentParams.setVisible (showFile);
	            	change = true;
	            }
	            boolean showMove = a.isOnPositionChangeSupported() && mode != MODE_FILE;

	            if (cmbMoveActions.isVisible () != showMove) {
	            	cmbMoveActions.setVisible (showMove);
	            	lblDifferentLocation.setVisible (showMove);
	            	pnlMoveParams.setVisible (showMove);
	            	change = true;
	            }

	            if (change) {
	            	setLabels(mode);
	            	
	            	pack ();
	            }
            }
            // Runs even without a valid selection, so the OK state always tracks the current
            // choice.
            enableButtons ();
        } else if (e.getSource ().equals (cmbComponentActions)) {
            refreshActionParameters (pnlComponentParams, componentActions, cmbComponentActions);
        } else if (e.getSource ().equals (cmbFailActions)) {
            refreshActionParameters (pnlFailParams, failActions, cmbFailActions);
        } else if (e.getSource ().equals (cmbMultiActions)) {
            refreshActionParameters (pnlMultiParams, multiActions, cmbMultiActions);
        } else if (e.getSource ().equals (cmbMoveActions)) {
            refreshActionParameters (pnlMoveParams, moveActions, cmbMoveActions);
        } else if ("newwizard".equals (e.getActionCommand ())) {
        	// Close this wizard and let open the newer wizard
        	cancel ();
        	
    		// Create an image list from the captured images in tempfile
    		List<File> lf = new ArrayList<File>();
    		// Reads tempfile from params, which is still set here because only a successful doOk
    		// clears it.
    		readTemplates(lf);
    		
    		final File[] images =  lf == null ? null : lf.toArray(new File[lf.size()]);
    		final String prompt = "";
    		// Deferred with invokeLater so the new wizard opens after this event has finished and
    		// the dialog is disposed. The runnable also records that the legacy dialog should no
    		// longer be used.
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				UserConfiguration.getInstance().setBoolean("ComponentCapture.useLegacyDialog", false);
    				if (images == null) {
    					// Open the Component Capture view
    					ComponentCaptureAction ca = ComponentCaptureAction.getInstance();
    					ca.getOwner().doClick();
    				} else {
    					// Open the code wizard with the captured images
    					ComponentCaptureCodeAction ca = new ComponentCaptureCodeAction(images, prompt);
    					ca.actionPerformed(new ActionEvent(CaptureDialog.this,
    							ActionEvent.ACTION_PERFORMED, ""));
    				}
    			}	
    		});
        }
    }

	/**
	 * Shared by the Cancel button and the new-wizard switch: clears both outcome flags and
	 * disposes.
	 */
	private void cancel() {
		goBack = false;
		ok = false;
		dispose ();
	}
	
	/**
	 * Runs saveValues, then in full and file modes writes the image when a tempfile exists and the
	 * file section is visible, using the bufferedimage, rect and point entries and the remote
	 * desktop size. An image-created event follows. An I/O error shows a dialog and returns false,
	 * keeping the dialog open. Code is generated in every mode except MODE_FILE.
	 */
	private boolean doOk () {
		if (saveValues ()) {
			if (mode == MODE_FULL || mode == MODE_FILE) {
				// Save the file
				File imgFile = (File) getParams ().get ("tempfile");
				if (imgFile != null && templateComp.isVisible ()) {
					try {
						BufferedImage img = (BufferedImage) getParams ().get ("bufferedimage");
						Rectangle r = (Rectangle) getParams ().get ("rect");
						Point p = (Point) getParams ().get ("point");

						RemoteDesktopClient cl = MainFrame.getInstance ().getClient ();
						java.awt.Dimension ds = new java.awt.Dimension (cl.getDesktopWidth (), cl.getDesktopHeight ());
						TemplateImageBean.saveImage (imgFile, ds, img, r, p);
						ProjectBean.firePropertyChangeEvent (ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED, null, imgFile);
					} catch (IOException ex) {
						Utils.showErrorDialog (this, "I/O Error", "Failed to save image " + imgFile.getAbsolutePath (), ex);
						return false;
					}
				}
			}
			if (mode != MODE_FILE) {
				// Insert the code
				EditorPnl ed = MainFrame.getInstance ().getActiveEditor ();
				// in is non-null only when ed is, so ed cannot be null when ed.getEditor() is
				// called below.
				TestScriptInterpret in = ed == null ? null : ed.getTestScript ();
				if (in instanceof EditorFriendlyInterpret) {
					EditorFriendlyInterpret efi = (EditorFriendlyInterpret) in;
					List result, actionMap;
					
					// 1. Fail action
					int actionIndex = cmbFailActions.getSelectedIndex ();
					CaptureAction action = failActions.get (actionIndex);
					actionMap = new ArrayList ();
					action.generateCode (getParams (), actionMap, efi);
					if (!actionMap.isEmpty ()) {
						// Propagate the list
						getParams ().put ("onfail", actionMap);
					}
					
					// 2. onMulti action
					actionIndex = cmbMultiActions.getSelectedIndex ();
					action = multiActions.get (actionIndex);
					actionMap = new ArrayList ();
					action.generateCode (multiParams, actionMap, efi);
					if (!actionMap.isEmpty ()) {
						// Propagate the list
						getParams ().put ("onmulti", actionMap);
					}

					// 3. onMove action
					actionIndex = cmbMoveActions.getSelectedIndex ();
					action = moveActions.get (actionIndex);
					actionMap = new ArrayList ();
					action.generateCode (moveParams, actionMap, efi);
					if (!actionMap.isEmpty ()) {
						// Propagate the list
						getParams ().put ("onmove", actionMap);
					}

					
					// 4. Main component action
					actionIndex = cmbComponentActions.getSelectedIndex ();
					action = componentActions.get (actionIndex);
					actionMap = new ArrayList ();
					action.generateCode (actionParams, actionMap, efi);
					if (!actionMap.isEmpty ()) {
						// Propagate the list
						getParams ().put ("componentAction", actionMap);
					}


					// 5. Main action
					List newList = new ArrayList ();
					actionIndex = cmbActions.getSelectedIndex ();
					action = actions.get (actionIndex);
					action.generateCode (getParams (), newList, efi);
					result = newList;

					// 6. produce the output and insert
					insert (result, efi, ed.getEditor ());
					
					// The map is cleared and dropped only after code was inserted through an
					// EditorFriendlyInterpret, so getParams returns null afterwards.
					params.clear ();
					params = null;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Inserts the given list of code lines into the document at the caret line if it is empty,
	 * otherwise below it. The inserted code block is selected on success.
	 * @param source the list containing code lines.
	 * @param efi the interpret to be used for creating the actions.
	 * @param ed the editor to define the document.
	 */
	protected void insert (List source, EditorFriendlyInterpret efi, Editor ed) {
		// Use a StringBuilder to assemble the output
		StringBuilder sb = new StringBuilder ();
		// Indentation and auto-indent handling apply only when the document is a
		// TestScriptDocument; otherwise the indent unit length is 0 and no base indent is added.
		StyledDocument doc = (StyledDocument) ed.getDocument ();

		TestScriptDocument tdoc = doc instanceof TestScriptDocument ? (TestScriptDocument) doc : null;
		int indentSize = tdoc == null ? 0 : tdoc.getIndentUnit ().length ();

		LinkedHashMap cmdMap;
		String cmd;
		try {
			// Get the inherited indent
			String indent = tdoc == null ? "" : tdoc.getSuggestedIndent (ed.getCaretPosition ());
			int level = 0;
			String line = "";

			// Proceed each output line
			for (Object o : source) {
				if (o instanceof String) {
					line = (String) o;
				} else {
					cmdMap = (LinkedHashMap) o;
					cmd = (String) cmdMap.keySet ().iterator ().next ();
					cmdMap.remove (cmd);
					line = (String) efi.create (ed.getCaretPosition (), cmd, cmdMap);
				}
				if (line.endsWith ("\n")) {
					line = line.substring (0, line.length () - "\n".length ());
				}
				// Block nesting is tracked from braces. A line starting with "}" lowers the level
				// before it is written, and one ending with "{" raises it after. With indent unit
				// 2, "if (x) {", "click", "}" become "if (x) {", "  click", "}", each after the
				// caret's suggested indent.
				if (line.trim ().startsWith ("}")) {
					level--;
	    		}

				if (indent != null) {
					sb.append (indent);
				}

				if (level > 0) {

					// Indent the line
					sb.append (DocumentUtils.createIndent (level * indentSize, " "));
					
				}
				sb.append (line);
				sb.append ('\n');
				if (line.trim ().endsWith ("{")) {
					level++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		try {
			// Append the code
			String code = sb.toString ();
			int pos = ed.getCaretPosition ();
			Element e = (Element) doc.getParagraphElement (pos); 
			String text = doc.getText (e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
			// A blank caret line is replaced in place; otherwise the code goes after the caret
			// line's end offset, which includes its newline, or at the document end on the last
			// line.
			if (text.trim ().isEmpty ()) {
				// Empty line
				pos = e.getStartOffset ();
			} else {
				// No empty line
				pos = e.getEndOffset ();
				// A paragraph's end offset can exceed the document length by one on the last line.
				// With length 10 and end offset 11, pos becomes 10 and the code gets a leading
				// newline.
				if (pos > doc.getLength ()) {
					// The last line has no newline of its own, so one is added before the code
					pos = doc.getLength ();
					code = "\n" + code;
				}
			}
			// Auto-indent is turned off during the insert so the document does not re-indent lines
			// that already carry their indent, and it is then restored to its previous state.
			boolean enabled = true;
			if (tdoc != null) {
				// Disable the autoindent
				enabled = tdoc.isAutoIndentEnabled ();
				tdoc.setAutoIndentEnabled (false);
			}
			ed.getDocument ().insertString (pos, code, null);
			if (tdoc != null) {
				// Enable the autoindent as it was
				tdoc.setAutoIndentEnabled (enabled);
			}
			
			// Highlight the inserted text
			ed.setSelectionStart (pos);
			ed.setSelectionEnd (pos + code.length ());
		} catch (Exception ex) {
			ex.printStackTrace ();
		}
	}

    public boolean isGoBack () {
        return goBack;
    }
    
    public boolean isOk () {
        return ok;
    }
    
    /**
     * Editing the template file name re-evaluates whether OK can be enabled.
     */
    public void insertUpdate (DocumentEvent e) {
        enableButtons ();
    }

    public void removeUpdate (DocumentEvent e) {
        insertUpdate (e);
    }

    public void changedUpdate (DocumentEvent e) {
        enableButtons ();
    }

	public ParamMap getParams () {
		return params;
	}

	private void setLabels(int mode) {
		int start = 1;
		String obj = "component";
		int i = cmbActions.getSelectedIndex ();
		if (i >= 0 && i < actions.size ()) {
			obj = actions.get (i).getObjectName ();
		}
		for (i = 0; i < labels.length; i++) {
			if (labels[i].isVisible ()) {
				labels[i].setText (MessageFormat.format (labelTexts[i], Integer.toString (start), obj));
				start++;
			}
		}
	}
	
	/**
	 * Shows and hides sections for the mode: full shows everything, file mode only the template
	 * component with a file-oriented border, and code mode everything except the file section and
	 * Back. Labels are renumbered and the dialog packed afterwards; the main action handler in
	 * actionPerformed can later hide the file or move sections again.
	 */
	public void setMode(int mode) {
		this.mode = mode;
        switch (mode) {
        case MODE_FULL: 
            pnl.setBorder (BorderFactory.createTitledBorder (BorderFactory.createEtchedBorder (), "Component Capture Details"));
            for (Component c : codeComponents) {
            	c.setVisible (true);
            }
            templateComp.setVisible (true);
            lblFileDetails.setVisible (true);
            btnBack.setVisible (true);
            spacer1.setVisible (true);
            spacer2.setVisible (false);
        	break;
        case MODE_FILE:
            pnl.setBorder (BorderFactory.createTitledBorder (BorderFactory.createEtchedBorder (), "Target Image File"));
            for (Component c : codeComponents) {
            	c.setVisible (false);
            }
            templateComp.setVisible (true);
            lblFileDetails.setVisible (false);
            btnBack.setVisible (true);
            spacer1.setVisible (false);
            spacer2.setVisible (false);
        	break;
        case MODE_CODE:
            pnl.setBorder (BorderFactory.createTitledBorder (BorderFactory.createEtchedBorder (), "Create Component Action"));
            for (Component c : codeComponents) {
            	c.setVisible (true);
            }
        	templateComp.setVisible (false);
            lblFileDetails.setVisible (false);
            btnBack.setVisible (false);
            spacer2.setVisible (true);
            spacer1.setVisible (false);
        default:
        	break;
        }
		setLabels(mode);
        pack ();
	}

	/**
	 * Puts keyboard focus in the template component's text field once the dialog is first shown.
	 */
	public void windowOpened (WindowEvent e) {
		templateComp.focusTextField ();
	}
	
	public void windowClosing (WindowEvent e) {
	}

	public void windowClosed (WindowEvent e) {
	}

	public void windowIconified (WindowEvent e) {
	}

	public void windowDeiconified (WindowEvent e) {
	}

	public void windowActivated (WindowEvent e) {
	}

	public void windowDeactivated (WindowEvent e) {
	}

	/**
	 * Supplies the captured image to type-13 preferences for colour picking, adding one
	 * description per image returned; it returns null when no bufferedimage was passed.
	 */
	public BufferedImage[] getImages(JButton source, List<String> descriptions) {
		BufferedImage img = (BufferedImage) getParams ().get ("bufferedimage");
		if (img != null) {
			descriptions.add ("Choose a color from the selected area");
			return new BufferedImage[] {img};
		}
		return null;
	}

	public boolean supportColorChooser() {
		return true;
	}
	
	/**
	 * Declared last, but field initializers run before the constructor body, so the button exists
	 * by the time init and enableButtons use it.
	 */
	private JButton btnNewWizard = new JButton ();
	
	/**
	 * Tooltips that enableButtons switches between depending on whether a project is open.
	 */
	private static final String NEWWIZ_TT_ENABLED = "Switch to the Component Capture v4 wizard";
	private static final String NEWWIZ_TT_DISABLED = "Switch to the Component Capture v4 wizard (requires an open project)";
}
