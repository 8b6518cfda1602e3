/*
 * Shows a list of template files beside an image preview, and selecting a file shows it in the
 * preview. populate fills the list, then selects the first entry, which fires valueChanged so the
 * first template is previewed at once. The preview is view-only, with click points and drag
 * rectangles turned off.
 */
package com.draroren.robot.gui.imgrecords;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.FileListPanel;
import com.draroren.robot.gui.components.TemplatePreviewComponent;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TemplatePanel extends JPanel implements ListSelectionListener {

    final FileListPanel flist = new FileListPanel(null);
    final TemplatePreviewComponent preview;

    public TemplatePanel(JDialog owner) {
        super(new BorderLayout());

        preview = new TemplatePreviewComponent(null,
                MainFrame.getInstance(), owner);
        // Both turned off so the preview can only be looked at, not used to pick points or areas.
        preview.getImageDialog().setClickPointEnabled(false);
        preview.getImageDialog().getDrawPanel().setEnableDragRect(false);
        flist.getList().addListSelectionListener(this);
        // Without buttons the list can only be browsed, not edited.
        flist.setShowButtons(false);

        flist.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Template List"));
        add(flist, BorderLayout.CENTER);

        JPanel pnlPreview = new JPanel(new BorderLayout());
        pnlPreview.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
                ApplicationSupport.getString("comparisonPnl.previewBorderTitle")));
        pnlPreview.add(preview, BorderLayout.CENTER);
        add(pnlPreview, BorderLayout.EAST);
    }

    /*
     * VALUE CHANGE LISTENER
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        File f = flist.getSelectedItem();
            // Only readable regular files are shown; a folder, a missing file or no selection
            // clears the preview.
            if (f != null && f.isFile() && f.canRead()) {
                preview.setImageFile(f);
            } else {
                preview.setImage(null);
            }
    }

    public void populate(List<File> l, Map<File, Object> files, String templatePath) {
        // The template path is set before the values, so it is already in place when the list is
        // filled.
        flist.setTemplatePath(templatePath);
        flist.setValues(l, files);
        // Selecting the first row fires valueChanged, so the first template appears in the preview
        // without a click.
        flist.getList().setSelectedIndex(0);
    }
}
