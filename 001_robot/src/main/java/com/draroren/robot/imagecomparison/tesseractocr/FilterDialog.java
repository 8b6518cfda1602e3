package com.draroren.robot.imagecomparison.tesseractocr;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Adds a "Preview" button to the image filter choice of the Tesseract parameters. It opens a
 * dialog with the current desktop image cleaned by the selected filter (at the default font size
 * and the configured dash line patterns), i.e. what the OCR would read.
 */
public class FilterDialog implements PreferenceComponentManager {

    @Override
    public void componentCreated(Preference p, Object component, Object container) {
        // The button is placed inside the combo box's parent, so combo boxes that are not yet in a
        // container are left alone.
        if (!(component instanceof JComboBox) || ((Component) component).getParent() == null) {
            return;
        }
        final JComboBox<?> combo = (JComboBox<?>) component;
        JButton b = new JButton("Preview...");
        // With no selection the index is -1, so the preview falls back to filter 0.
        b.addActionListener(e -> show(combo, Math.max(0, combo.getSelectedIndex())));
        TesseractFileChooser.addBeside(combo, b);
    }

    private void show(Component owner, int filter) {
        MainFrame mf = MainFrame.getInstance();
        RemoteDesktopClient client = mf == null ? null : mf.getClient();
        // Without a connected desktop there is no image to filter, so the user gets a message
        // instead of a dialog.
        if (client == null || !client.isConnected()) {
            JOptionPane.showMessageDialog(owner, "Connect to a desktop to preview the filter.", "No Desktop", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        UserConfiguration cfg = UserConfiguration.getInstance();
        String h = cfg.getString(TesseractOCR.CFG_DEFAULT_HPATTERN), v = cfg.getString(TesseractOCR.CFG_DEFAULT_VPATTERN);
        // An unset or empty pattern falls back to "1100" for horizontal lines and "110" for
        // vertical lines. A list of patterns may be separated by ';' or ','.
        BufferedImage img = TesseractOCR.filter(Utils.getBufferedImage(client.getImage(), null, true, null), filter,
                TesseractOCR.DEFAULT_FONT_SIZE, (h == null || h.isEmpty() ? "1100" : h).split("[;,]"),
                (v == null || v.isEmpty() ? "110" : v).split("[;,]"), true, null);
        // The dialog is application modal, so this call blocks until the preview is closed.
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(owner), "Filter Preview: " + TesseractOCR.FILTERS[filter],
                Dialog.ModalityType.APPLICATION_MODAL);
        JScrollPane sp = new JScrollPane(new JLabel(new ImageIcon(img)));
        // The viewport is the image plus 20 pixels for the scroll bars, capped at 900 x 700. For
        // example, a 1920 x 1080 desktop gets 900 x 700 and scrolls.
        sp.setPreferredSize(new Dimension(Math.min(img.getWidth() + 20, 900), Math.min(img.getHeight() + 20, 700)));
        dlg.add(sp);
        dlg.pack();
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
    }

    @Override
    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
    }

    @Override
    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
    }
}
