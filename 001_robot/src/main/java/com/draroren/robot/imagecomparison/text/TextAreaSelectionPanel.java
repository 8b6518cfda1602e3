/*
 * Lets the user drag out a rectangle on a captured screen image and then type the exact text
 * inside it. Clicking the button opens a modal image dialog over the screen. When the user
 * confirms, the rectangle is cut out of the screen into image and shown in a modeless window next
 * to the button. loadPreferences restores the last text and rectangle, clipped to the screen, and
 * the next paint reopens that window. savePreferences writes both back, but only when a rectangle
 * exists.
 */
package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ChessboardBackgroundPanel;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.components.ImageDialog;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.UserConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.HTMLDocument;

class TextAreaSelectionPanel extends JPanel implements PreferencePanel, ActionListener {
    // Components
    JButton btn = new JButton();
    /**
     * Created on the first button click and reused on later clicks, so the dialog keeps its window
     * state between selections.
     */
    private ImageDialog dlgImage;
    /**
     * Part of the screen inside rect. Null until an area is confirmed or restored, and cleared by
     * resetToDefaults and destroy; isContentValid depends on it.
     */
    public BufferedImage image;
    /**
     * Selected area in screen image pixel coordinates, or null when nothing is selected or the
     * saved area fell outside the screen.
     */
    public Rectangle rect;
    public ImageDlg imageView;
    JTextArea txt = new JTextArea();
    // The screen image
    BufferedImage screen;
    // The name of the recent rectangle value
    private static final String CFG_RECENT_SCREEN_AREA = "charCapture.recentScreenRect";
    // The name of the recent text value
    private static final String CFG_RECENT_TEXT = "charCapture.recentText";
    
    // Show the recent screen area also
    private boolean showWindow = false;

    TextAreaSelectionPanel(BufferedImage screen) {
        this.screen = screen;
        // The check comes before init, so no components are built for a null screen.
        if (screen == null) throw new IllegalArgumentException("Null screen!");
        init();
    }

    /**
     * Closes the floating preview window; actionPerformed calls this first so the old preview does
     * not stay on top of the area being reselected.
     */
    void dispose() {
        if (imageView != null) {
            if (imageView.isShowing()) imageView.dispose();
            imageView = null;
        }
    }

    private void init() {
        btn.setIcon(ApplicationSupport.getImageIcon("rect16.png"));
        btn.setText("Select Text Area");
        btn.addActionListener(this);

        setOpaque(false);
        setLayout(new GridBagLayout());

        JEditorPane jta = new JEditorPane();
        jta.setContentType("text/html");
        jta.addHyperlinkListener(new CustomHyperlinkListener((MainFrame) SwingUtilities.getAncestorOfClass(MainFrame.class, jta)));
        Font font = UIManager.getFont("Label.font");

        // Makes the HTML text use the same font family and size as ordinary labels.
        String bodyRule =
                "body { font-family: "+font.getFamily()+"; " +
                "font-size: "+font.getSize()+"pt; }";
        ((HTMLDocument) jta.getDocument()).getStyleSheet().addRule(bodyRule);

        jta.setText("<html><body>To add new character images click the <b>"+btn.getText()+"</b> button and drag mouse " +
                "on the screen to select an area containing text. For better accuracy of the automatic recognition see our " +
                "<a href=\""+"http://localdoc/gui/charcapture.html"+"#recommendations\">recommendations</a>." +
                "<br><br>When the text area is defined type exactly the same text it contains including all spaces and new lines into " +
                "the editor provided below.</body><html>");
        jta.setEditable(false);
        jta.setOpaque(false);
        if (UIManager.getLookAndFeel().getName().equals("Nimbus")) {
            jta.setBackground(new Color(0, 0, 0, 0));
        }
        JScrollPane scroll = new JScrollPane(txt);
        scroll.setMinimumSize(new Dimension(200, 120));
        scroll.setPreferredSize(new Dimension(200, 120));
        txt.setRows(5);
        // Column layout: instructions at the top, then the text editor, which takes the spare
        // space in both directions, then the button.
        add(jta, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        add(scroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 2, 2, 2), 0, 0));
        add(btn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 2, 2, 2), 0, 0));
    }

    @Override
    public boolean isContentValid() {
        return image != null;
    }

    @Override
    public boolean isChanged() {
        // Reports a change unconditionally, without tracking edits.
        return true;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void loadPreferences(Object configuration) {
        try {
            String text = UserConfiguration.getInstance().getString(CFG_RECENT_TEXT);
            txt.setText(text);

            // Expects x, y, width, height, the same order savePreferences writes.
            List<? extends Number> l = UserConfiguration.getInstance().getListOfNumbers(CFG_RECENT_SCREEN_AREA);
            if (l != null && l.size() == 4) {
                rect = new Rectangle(l.get(0).intValue(), l.get(1).intValue(), l.get(2).intValue(), l.get(3).intValue());
                // Clips the saved area to the current screen. For example, (1900,1000,100,100) on
                // a 1920x1080 screen becomes (1900,1000,20,80). An area wholly outside the screen
                // comes out empty and is dropped.
                rect = rect.intersection(new Rectangle(screen.getWidth(), screen.getHeight()));
                if (rect.isEmpty()) {
                    rect = null;
                } else {
                    // The preview is not opened here but on the next paint, when the panel has a
                    // window ancestor to attach it to.
                    showWindow = true;
                }
            }
        } catch (Exception e) {
            // A failure is only printed, so the text or rect values set before it remain in place.
            e.printStackTrace();
        }
    }

    @Override
    public void savePreferences(Object configuration) {
        // Without a rectangle, neither the area nor the typed text is stored.
        if (rect != null) {
            List<Integer> l = new ArrayList<Integer>(4);
            l.add(rect.x);
            l.add(rect.y);
            l.add(rect.width);
            l.add(rect.height);
            UserConfiguration.getInstance().setListOfNumbers(CFG_RECENT_SCREEN_AREA, l);
            UserConfiguration.getInstance().setString(CFG_RECENT_TEXT, txt.getText());
            UserConfiguration.saveConfiguration();
        }
    }

    @Override
    public void resetToDefaults(Object configuration) {
        // Clears only the cut-out image; rect and the typed text stay as they are.
        image = null;
    }

    public String getText() {
        return txt.getText();
    }

    @Override
    public void destroy() {
        image = null;
        dlgImage = null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dispose();
        Window win = SwingUtilities.getWindowAncestor(this);
        if (dlgImage == null) {
            dlgImage = new ImageDialog(win, "Select Text Area", true);
        }
        dlgImage.setImage(screen);
        dlgImage.setClickPointEnabled(false);
        // Preselects the previous area so the user can adjust it; null means no preselection.
        dlgImage.setRectangle(rect);
        dlgImage.setVisible(true);
        // Cancelling leaves rect, image and the closed preview as they were.
        if (!dlgImage.isCanceled()) {
            rect = dlgImage.getRectangle();
            showScreenArea();
        }
    }

    private void showScreenArea() {
        Window win = SwingUtilities.getWindowAncestor(this);
        if (rect != null) {
            // The subimage shares pixel data with screen rather than copying it.
            image = screen.getSubimage(rect.x, rect.y, rect.width, rect.height);
            if (imageView != null) {
                imageView.dispose();
            }
            // The ImageDlg constructor makes the window visible, so no further call is needed.
            imageView = new ImageDlg(win, "Text On The Screen", false, image, btn);
        }
    }

    /*
     * Also show the recently selected area if necessary
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (showWindow) {
            // The flag is reset before the window is shown, so the preview opens only on the first
            // paint after loadPreferences, not on every repaint.
            showWindow = false;
            showScreenArea();
        }
    }

    private class ImageDlg extends JDialog {

        ImageDlg(Window parent, String title, boolean modal, Image img, Component nextTo) {
            super(parent, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
            JLabel lbl = new JLabel(new ImageIcon(img));
            ChessboardBackgroundPanel pnl = new ChessboardBackgroundPanel();
            setContentPane(pnl);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(lbl, BorderLayout.CENTER);
            pack();
            FontMetrics fm = getFontMetrics(getFont());
            // The window is kept wide enough for the title. For example, a title 120 px wide gives
            // 200, so a packed width of 150 becomes 200, then 210 after the 10 px margin.
            int titleWidth = fm.stringWidth(title) + 80;
            Dimension d = getPreferredSize();
            d.width = Math.max(d.width, titleWidth);
            d.width += 10;
            d.height += 10;
            setSize(d);
            // With no anchor, the window is centred horizontally just below the parent window.
            if (nextTo == null) {
                nextTo = getParent();
                Point p = new Point(nextTo.getLocation());
                p.x += (nextTo.getWidth() - d.width) / 2;
                p.y += nextTo.getHeight();
                setLocation(p);
            } else {
                // With an anchor, the window's top edge lines up with the component and sits 2 px
                // to its right.
                Point p = new Point(nextTo.getLocationOnScreen());
                p.x += nextTo.getWidth() + 2;
                setLocation(p);
            }
            setVisible(true);
        }
    }
}
