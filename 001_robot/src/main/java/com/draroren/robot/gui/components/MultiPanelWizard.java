package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A wizard dialog showing a sequence of pages (panels) with Back, Next (Finish on the last page)
 * and Cancel buttons. Subclasses create the pages and check and use the values; the values of the pages
 * that are {@link PreferencePanel}s are kept in {@link #cfg}, a configuration of this wizard only.
 * After setVisible(true) returns, {@link #isCanceled()} tells whether the user finished it.
 */
public abstract class MultiPanelWizard extends JDialog implements ActionListener {

    /** The values of the wizard. */
    protected UserConfiguration cfg = new UserConfiguration();
    /** The index of the current page. */
    protected int index;
    /** False once the user has finished the wizard. */
    protected boolean canceled = true;
    /** True once the dialog has been packed. */
    protected boolean packed;
    /** The title of the current page. */
    protected JLabel lblTitle = new JLabel();
    /** The current page. */
    protected Component currentPanel;

    private final String welcomeText;
    private final JPanel content = new JPanel(new BorderLayout());
    private final JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /** The Back button. */
    protected final JButton btnPrev = new JButton("< Back");
    /** The Next button; on the last page it finishes the wizard. */
    protected final JButton btnNext = new JButton("Next >");
    /** The Cancel button. */
    protected final JButton btnCancel = new JButton(ApplicationSupport.getString("btnCancel"));
    private final Map<JButton, int[]> bottomButtons = new LinkedHashMap<JButton, int[]>();
    private boolean initialized;

    /**
     * Creates a resizable wizard.
     * @param owner the owner window.
     * @param title the title.
     * @param modality the modality.
     * @param welcomeText an HTML text shown above the pages, or null.
     */
    public MultiPanelWizard(Window owner, String title, ModalityType modality, String welcomeText) {
        this(owner, title, modality, welcomeText, true);
    }

    /**
     * Creates a wizard.
     * @param owner the owner window.
     * @param title the title.
     * @param modality the modality.
     * @param welcomeText an HTML text shown above the pages, or null.
     * @param resizable true if the user may resize the dialog.
     */
    public MultiPanelWizard(Window owner, String title, ModalityType modality, String welcomeText, boolean resizable) {
        super(owner, title, modality);
        this.welcomeText = welcomeText;
        setResizable(resizable);
        // Closing by the title bar just disposes, so canceled stays true.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        btnPrev.setActionCommand("back");
        btnNext.setActionCommand("next");
        btnCancel.setActionCommand("cancel");
        for (JButton b : new JButton[] {btnPrev, btnNext, btnCancel}) {
            b.addActionListener(this);
        }
    }

    /** @return the number of pages. */
    protected abstract int getPanelCount();

    /**
     * Creates (or returns the cached) page.
     * @param index the page index.
     * @return the page.
     */
    protected abstract Component createPanel(int index);

    /** Lays out the dialog; called once before it is first shown. */
    public void init() {
        // init runs only once. It may be reached from setVisible, restart or a subclass.
        if (initialized) {
            return;
        }
        initialized = true;
        JPanel north = new JPanel(new BorderLayout());
        north.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The page title is bold and 2 points larger than the label font.
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, lblTitle.getFont().getSize2D() + 2));
        north.add(lblTitle, BorderLayout.NORTH);
        if (welcomeText != null) {
            north.add(Utils.createHTMLMessagePane(welcomeText), BorderLayout.CENTER);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.add(btnPrev);
        right.add(btnNext);
        right.add(btnCancel);
        JPanel south = new JPanel(new BorderLayout());
        south.add(leftButtons, BorderLayout.WEST);
        south.add(right, BorderLayout.EAST);
        content.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(north, BorderLayout.NORTH);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Enter presses Next, which goes through actionPerformed and its enabled check.
        getRootPane().setDefaultButton(btnNext);
        // Escape presses Cancel.
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /**
     * Adds a button to the left end of the button bar that opens a help page.
     * @param text the button text.
     * @param help the help topic (e.g. "gui.componentCapture") or page address.
     * @param local true for a page of the local help, false for an address opened in the web browser.
     */
    protected void addHelpButton(String text, final String help, final boolean local) {
        JButton btn = new JButton(text, ApplicationSupport.getImageIcon("help16.gif"));
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainFrame mf = MainFrame.getInstance();
                // A local topic with no main frame does nothing.
                if (local && mf != null) {
                    // The local doc prefix is stripped, so a full local address and a bare topic
                    // both work.
                    mf.showHelpDialog(help.replaceFirst("^http://localdoc/", ""), MultiPanelWizard.this);
                } else if (!local) {
                    try {
                        Utils.execOpenURL(help);
                    } catch (IOException ex) {
                        Utils.showErrorDialog(MultiPanelWizard.this, "Help", ex.getMessage(), ex);
                    }
                }
            }
        });
        leftButtons.add(btn);
    }

    /**
     * Adds a button to the button bar.
     * @param btn the button; the caller handles its action.
     * @param panels the page indexes where it is shown, or null for all pages.
     */
    protected void addBottomButton(JButton btn, int[] panels) {
        bottomButtons.put(btn, panels);
        leftButtons.add(btn);
        // Applied at once, so the button is hidden on pages not in its list.
        updateButtonState();
    }

    /**
     * Returns the title of a page.
     * @param index the page index.
     * @return the title.
     */
    protected String getPanelTitle(int index) {
        // For example, index 0 of 3 pages gives "Step 1 Of 3".
        return "Step " + (index + 1) + " Of " + getPanelCount();
    }

    /**
     * Checks the values of a page before the wizard moves on; this implementation saves them.
     * @param index the page index.
     * @return true to move on.
     */
    protected boolean checkValues(int index) {
        // A subclass that overrides this without calling super or saveValues must save the page
        // values itself, or they never reach cfg.
        saveValues();
        return true;
    }

    /**
     * Does the work when the user finishes the wizard.
     * @return true to close the wizard, false to keep it open.
     */
    protected boolean doOk() {
        return true;
    }

    /**
     * Tells whether the user may go on from a page.
     * @param index the page index.
     * @return true if Next (or Finish on the last page) is enabled.
     */
    protected boolean canGoFurther(int index) {
        return true;
    }

    /** Saves the values of the current page if it is a {@link PreferencePanel}. */
    protected void saveValues() {
        if (currentPanel instanceof PreferencePanel) {
            ((PreferencePanel) currentPanel).savePreferences(cfg);
        }
    }

    /**
     * Shows a page.
     * @param c the page.
     */
    protected void setCurrentPanel(Component c) {
        // The content is cleared first, so only one page is ever shown.
        content.removeAll();
        currentPanel = c;
        if (c != null) {
            content.add(c, BorderLayout.CENTER);
        }
        lblTitle.setText(getPanelTitle(index));
        // Only the last page turns Next into Finish.
        btnNext.setText(index < getPanelCount() - 1 ? "Next >" : "Finish");
        updateButtonState();
        content.revalidate();
        content.repaint();
    }

    /** Enables the navigation buttons and shows the bottom buttons of the current page. */
    protected void updateButtonState() {
        int count = getPanelCount();
        // The Next state reflects canGoFurther only at the time of this call.
        boolean further = canGoFurther(index);
        btnPrev.setEnabled(index > 0);
        btnNext.setEnabled(further);
        for (Map.Entry<JButton, int[]> e : bottomButtons.entrySet()) {
            boolean show = e.getValue() == null;
            // A null list means every page. Otherwise the loop stops at the first index that
            // matches the current page.
            for (int i = 0; !show && i < e.getValue().length; i++) {
                show = e.getValue()[i] == index;
            }
            e.getKey().setVisible(show);
        }
    }

    /** Goes back to the first page. */
    public void restart() {
        if (!initialized) {
            init();
        }
        index = 0;
        setCurrentPanel(createPanel(0));
    }

    /** Goes back one page. */
    protected void goBack() {
        if (index > 0) {
            // Going back saves the page values without checking them.
            saveValues();
            index--;
            setCurrentPanel(createPanel(index));
        }
    }

    /** Closes the wizard as canceled. */
    protected void doCancel() {
        // canceled is set even if the wizard was finished earlier, so a cancel after a finish
        // reads as canceled.
        canceled = true;
        dispose();
    }

    /** @return true unless the user finished the wizard. */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Called when the wizard is shown or hidden; this implementation shows the first page the
     * first time, sized to its content and centred on the owner.
     * @param visible true when shown.
     */
    protected void visibilityUpdate(boolean visible) {
        // currentPanel is null only before the first page has been shown.
        if (visible && currentPanel == null) {
            restart();
            if (!packed) {
                // The dialog is packed once only, so later showings keep the size the user chose.
                pack();
                packed = true;
                setLocationRelativeTo(getOwner());
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (!initialized) {
            init();
        }
        // This runs before super.setVisible, because showing a modal dialog blocks until it
        // closes; the first page must be in place by then.
        visibilityUpdate(visible);
        super.setVisible(visible);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("next".equals(cmd)) {
            // Next does nothing while disabled, or while checkValues refuses the current page.
            if (!btnNext.isEnabled() || !checkValues(index)) {
                return;
            }
            if (index < getPanelCount() - 1) {
                index++;
                setCurrentPanel(createPanel(index));
            } else if (doOk()) {
                // Set before dispose, because callers read isCanceled once setVisible returns.
                canceled = false;
                dispose();
            }
        } else if ("back".equals(cmd)) {
            goBack();
        } else if ("cancel".equals(cmd)) {
            doCancel();
        }
    }
}
