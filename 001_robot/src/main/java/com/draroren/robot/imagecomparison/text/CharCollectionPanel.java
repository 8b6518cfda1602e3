package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The first page of the Character Image Capture wizard: the folder of the character collection
 * ("dir") and the characters it holds already.
 */
class CharCollectionPanel extends JPanel implements PreferencePanel, DocumentListener {

    private final FileComponent dir = new FileComponent(true);
    private final JLabel info = new JLabel();
    private UserConfiguration cfg;

    CharCollectionPanel(CharsetCaptureWizard wizard) {
        super(new BorderLayout(4, 4));
        JPanel north = new JPanel(new BorderLayout(4, 4));
        north.add(Utils.createHTMLMessagePane("<html><body>Select the folder of the character collection. "
                + "The captured character images are saved to it, one subfolder per character.</body></html>"),
                BorderLayout.NORTH);
        north.add(new JLabel("Collection folder:"), BorderLayout.WEST);
        north.add(dir, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
        add(info, BorderLayout.CENTER);
        // The document fires on every edit; insertUpdate and removeUpdate both pass to
        // changedUpdate.
        dir.getTextField().getDocument().addDocumentListener(this);
    }

    /** Shows the characters of the collection and stores the folder in the wizard's configuration. */
    @Override
    public void changedUpdate(DocumentEvent e) {
        String path = dir.getText();
        // cfg is null until loadPreferences runs. Before that the folder is only shown, not
        // stored.
        if (cfg != null) {
            // The stored value is trimmed, and a blank folder is stored as null.
            cfg.setString("dir", path == null || path.trim().isEmpty() ? null : path.trim());
        }
        // A blank path is not scanned and counts as an empty collection.
        Map<Character, List<File>> m = path == null || path.trim().isEmpty() ? null
                : CharacterRecognition.getCoverage(new File(path.trim()));
        if (m == null || m.isEmpty()) {
            info.setText("The collection holds no characters yet.");
        } else {
            StringBuilder b = new StringBuilder();
            // The characters are listed in the key order of the returned map.
            for (Character c : m.keySet()) {
                b.append(c);
            }
            info.setText("<html>The collection holds " + m.size() + " characters: <b>"
                    + b.toString().replace("&", "&amp;").replace("<", "&lt;") + "</b></html>");
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    @Override
    public void loadPreferences(Object configuration) {
        if (configuration instanceof UserConfiguration) {
            cfg = (UserConfiguration) configuration;
            dir.setText(cfg.getString("dir"));
        }
    }

    @Override
    public void savePreferences(Object configuration) {
        if (configuration instanceof UserConfiguration) {
            ((UserConfiguration) configuration).setString("dir", dir.getText());
        }
    }

    @Override
    public boolean isContentValid() {
        // The page is always reported as valid.
        return true;
    }

    @Override
    public boolean isChanged() {
        // The page is always reported as changed.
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
