package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.gui.components.ImageDialog;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * The last page of the Character Image Capture wizard: the character images cut out of the text
 * image. A character that could not be found is shown as N/A; Edit lets the user select its
 * image in the text image, Remove leaves a character out.
 */
class CharImagePanel extends JPanel implements PreferencePanel {

    /** The character images, CharRectangle elements. */
    final DefaultListModel<CharRectangle> model = new DefaultListModel<CharRectangle>();
    /**
     * The list shows the model, which holds one entry per character in text order.
     */
    private final JList<CharRectangle> list = new JList<CharRectangle>(model);
    private final BufferedImage textImage;

    CharImagePanel(List<CharRectangle> chars, BufferedImage textImage, String text) {
        super(new BorderLayout(4, 4));
        this.textImage = textImage;
        // A null list gives an empty page.
        if (chars != null) {
            for (CharRectangle c : chars) {
                model.addElement(c);
            }
        }
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setCellRenderer(new ListCellRenderer<CharRectangle>() {
            private final JLabel l = new JLabel();

            @Override
            public Component getListCellRendererComponent(JList<? extends CharRectangle> lst, CharRectangle c, int i,
                    boolean sel, boolean focus) {
                // getImage() is called only for valid rectangles. An invalid one gets no icon and
                // shows its character with N/A in red.
                boolean valid = c.isValidRectangle();
                l.setIcon(valid ? new ImageIcon(c.getImage()) : null);
                l.setText("'" + c.getCharacter() + "'" + (valid ? "" : " N/A"));
                l.setForeground(valid ? Color.BLACK : Color.RED);
                l.setOpaque(sel);
                l.setBackground(lst.getSelectionBackground());
                return l;
            }
        });
        JButton edit = new JButton("Edit");
        edit.addActionListener(e -> edit());
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            // getSelectedIndex() is the lowest selected index, so Remove takes out one entry per
            // click. It does nothing when no entry is selected.
            if (list.getSelectedIndex() >= 0) {
                model.remove(list.getSelectedIndex());
            }
        });
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(edit);
        south.add(remove);
        // "&" is escaped before "<", so the "&" of "&lt;" is not escaped again. For example, "a<b"
        // becomes "a&lt;b".
        add(Utils.createHTMLMessagePane("<html><body>These character images of the text <b>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</b> will be saved. Select one and click "
                + "<b>Edit</b> to select its image in the text, or <b>Remove</b> to leave it out.</body></html>"),
                BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /** Lets the user select the image of the selected character in the text image. */
    private void edit() {
        int i = list.getSelectedIndex();
        // Edit needs a selected entry and a text image to select in.
        if (i < 0 || textImage == null) {
            return;
        }
        CharRectangle c = model.get(i);
        ImageDialog dlg = new ImageDialog(SwingUtilities.getWindowAncestor(this), "Character '" + c.getCharacter() + "'", true);
        dlg.setImage(textImage);
        dlg.setClickPointEnabled(false);
        // The current rectangle is offered as a starting selection only when it is valid.
        dlg.setRectangle(c.isValidRectangle() ? c : null);
        dlg.setVisible(true);
        Rectangle r = dlg.getRectangle();
        // If the dialog is cancelled, or no rectangle or an empty one is selected, the old entry
        // is kept.
        if (!dlg.isCanceled() && r != null && !r.isEmpty()) {
            // The entry is replaced rather than changed, so the list repaints it. The character is
            // kept, and the collection and difference are dropped.
            model.set(i, new CharRectangle(textImage, r.getLocation(), r.width, r.height, c.getCharacter(), null, null));
        }
    }

    @Override
    public void loadPreferences(Object configuration) {
    }

    @Override
    public void savePreferences(Object configuration) {
    }

    @Override
    public boolean isContentValid() {
        // The page keeps no preferences of its own. It always counts as valid and changed, and the
        // preference methods do nothing.
        return true;
    }

    @Override
    public boolean isChanged() {
        return true;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void resetToDefaults(Object configuration) {
    }

    @Override
    public void destroy() {
    }
}
