package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.capture.CapturePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/**
 * The image editor dialog: it shows an image (a screen shot or a template), lets the user select a
 * rectangle, set the click point, zoom and preview the background transparency of the selection.
 * After setVisible(true) returns, isCanceled() tells whether the user accepted the changes.
 */
public class ImageDialog extends JDialog implements ActionListener, ItemListener {

    /** The image panel. */
    protected ImageDrawPanel pnl = new ImageDrawPanel();
    /** The tool bar with the buttons. */
    protected JToolBar toolBar = new JToolBar();
    /** Accepts the changes and closes the dialog. */
    protected AbstractButton btnClose = new JButton("OK", ApplicationSupport.getImageIcon("ok15.png"));
    /** Removes the selected rectangle. */
    protected AbstractButton btnCancelRect = new JButton(ApplicationSupport.getImageIcon("rect16.png"));
    /** Zooms in. */
    protected AbstractButton btnZoomIn = new JButton("+", ApplicationSupport.getImageIcon("zoom16.gif"));
    /** Zooms out. */
    protected AbstractButton btnZoomOut = new JButton("-", ApplicationSupport.getImageIcon("zoom16.gif"));
    /** Shows the help. */
    protected AbstractButton btnHelp = new JButton(ApplicationSupport.getImageIcon("help16.png"));
    /** True unless the user accepted the changes. */
    protected boolean canceled = true;
    /** True lets OK count as accepted even if nothing was changed. */
    protected boolean enableSaveForNoUpdates = false;

    private final AbstractButton btnCancel = new JButton("Cancel", ApplicationSupport.getImageIcon("cancel16.png"));
    private final JCheckBox chbTransparency = new JCheckBox("Transparency");
    private final JButton btnAlphaUp = new JButton("Alpha +");
    private final JButton btnAlphaDown = new JButton("Alpha -");
    private final String title;
    /**
     * Zoom in percent, 100 meaning actual size. The buttons keep it between 25 and 1600.
     */
    private int zoom = 100;
    /**
     * Taken in setVisible(true) so that OK can tell whether anything changed during this showing.
     */
    private Rectangle initialRect;
    private Point initialClickPoint;

    /**
     * Creates the dialog with the transparency preview.
     * @param owner the owner window.
     * @param title the title.
     * @param modal true for a modal dialog.
     */
    public ImageDialog(Window owner, String title, boolean modal) {
        this(owner, title, modal, true);
    }

    /**
     * Creates the dialog.
     * @param owner the owner window.
     * @param title the title.
     * @param modal true for a modal dialog.
     * @param transparency true to offer the transparency preview of the selection.
     */
    public ImageDialog(Window owner, String title, boolean modal, boolean transparency) {
        // A modal dialog blocks the whole application, and setVisible(true) returns only after the
        // dialog is closed.
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.title = title;
        // Closing the window leaves canceled true, the same as Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        btnClose.setActionCommand("ok");
        btnClose.setToolTipText("Accept the changes");
        btnCancel.setActionCommand("cancel");
        btnCancel.setToolTipText("Discard the changes");
        btnCancelRect.setToolTipText("Remove the selected rectangle");
        btnZoomIn.setToolTipText("Zoom in");
        btnZoomOut.setToolTipText("Zoom out");
        btnHelp.setToolTipText("Help");
        chbTransparency.setToolTipText("Show the background of the selection (the colour of its top left pixel) as transparent");
        btnAlphaUp.setToolTipText("Make more pixels transparent");
        btnAlphaDown.setToolTipText("Make fewer pixels transparent");
        toolBar.setFloatable(false);
        for (AbstractButton b : new AbstractButton[] {btnClose, btnCancel, btnCancelRect, btnZoomIn, btnZoomOut,
            btnAlphaUp, btnAlphaDown, btnHelp}) {
            b.addActionListener(this);
        }
        chbTransparency.addItemListener(this);
        toolBar.add(btnClose);
        toolBar.add(btnCancel);
        toolBar.addSeparator();
        toolBar.add(btnCancelRect);
        toolBar.add(btnZoomIn);
        toolBar.add(btnZoomOut);
        if (transparency) {
            toolBar.addSeparator();
            toolBar.add(chbTransparency);
            toolBar.add(btnAlphaDown);
            toolBar.add(btnAlphaUp);
        }
        toolBar.addSeparator();
        toolBar.add(btnHelp);
        // Shown only when the main window has help. The btnHelp branch of actionPerformed relies
        // on the main window being there.
        btnHelp.setVisible(MainFrame.getInstance() != null && MainFrame.getInstance().isHelpAvailable());

        // GridBagLayout centres the image panel. The chessboard shows through transparent pixels.
        ChessboardBackgroundPanel bg = new ChessboardBackgroundPanel();
        bg.setLayout(new GridBagLayout());
        bg.add(pnl);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(bg), BorderLayout.CENTER);
    }

    /**
     * Sets the image to edit and sizes the dialog to fit it on the screen.
     * @param img the image.
     */
    public void setImage(BufferedImage img) {
        pnl.setImage(img);
        // Packs to the image first, then clamps to at least 400x200 and at most the screen less
        // 40x80. For example, a packed 2000x1200 on a 1920x1080 screen gives 1880x1000, and
        // 300x100 gives 400x200.
        pack();
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension d = getSize();
        setSize(Math.min(Math.max(d.width, 400), s.width - 40), Math.min(Math.max(d.height, 200), s.height - 80));
    }

    /**
     * Sets the file the image comes from; its name is shown in the title.
     * @param file the file, or null.
     */
    public void setImageFile(File file) {
        setTitle(file == null ? title : title + " - " + file.getName());
    }

    /** @param enabled true to let a click set the click point. */
    public void setClickPointEnabled(boolean enabled) {
        pnl.setEnableClickPoint(enabled);
    }

    /** @param r the selected rectangle in image pixels, or null. */
    public void setRectangle(Rectangle r) {
        pnl.setDragRect(r);
    }

    /** @return the selected rectangle in image pixels, or null. */
    public Rectangle getRectangle() {
        return pnl.getRectangle();
    }

    /** @return the image panel. */
    public CapturePanel getDrawPanel() {
        return pnl;
    }

    /** @return true unless the user accepted the changes. */
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setVisible(boolean visible) {
        // Every showing resets the result and takes a new snapshot. This lets a dialog be reused.
        if (visible) {
            canceled = true;
            initialRect = pnl.getRectangle();
            initialClickPoint = pnl.getClickPoint();
            // Centred on the owner only when it is not already showing, so calling again does not
            // move it.
            if (!isShowing()) {
                setLocationRelativeTo(getOwner());
            }
        }
        super.setVisible(visible);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == btnClose) {
            // Objects.equals also handles a rectangle or click point that is null before or after.
            boolean changed = !Objects.equals(initialRect, pnl.getRectangle())
                    || !Objects.equals(initialClickPoint, pnl.getClickPoint());
            // OK with nothing changed counts as canceled unless enableSaveForNoUpdates is set.
            canceled = !(changed || enableSaveForNoUpdates);
            dispose();
        } else if (src == btnCancel) {
            canceled = true;
            dispose();
        } else if (src == btnCancelRect) {
            pnl.resetDragRect();
        } else if (src == btnZoomIn || src == btnZoomOut) {
            // Doubles or halves, clamped at the limits: 100, 200, …, 1600 and 100, 50, 25.
            int z = src == btnZoomIn ? Math.min(zoom * 2, 1600) : Math.max(zoom / 2, 25);
            // The stored zoom is updated only when the second element of the result is true.
            // Otherwise the next step starts from the old value.
            if (pnl.setZoomFactorSafe(z)[1]) {
                zoom = z;
            }
            // Revalidates so the scroll pane picks up the panel's new size.
            pnl.revalidate();
        } else if (src == btnAlphaUp) {
            pnl.increaseMinAlpha();
        } else if (src == btnAlphaDown) {
            pnl.decreaseMinAlpha();
        } else if (src == btnHelp) {
            MainFrame.getInstance().showHelpDialog("gui.componentCapture", this);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == chbTransparency) {
            pnl.setEnableTransparency(chbTransparency.isSelected());
        }
    }
}
