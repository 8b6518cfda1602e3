package com.draroren.robot.imagecomparison.tesseractocr;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;

/**
 * Adds a "Browse" button to the command template field of the Tesseract preferences. The chosen
 * file replaces the executable (the first token) of the template; a path with spaces is quoted.
 */
public class TesseractFileChooser implements PreferenceComponentManager {

    @Override
    public void componentCreated(Preference p, Object component, Object container) {
        // The button is added to the field's parent, so a field without a parent is skipped.
        if (!(component instanceof JTextComponent) || ((Component) component).getParent() == null) {
            return;
        }
        final JTextComponent field = (JTextComponent) component;
        JButton b = new JButton("Browse...");
        b.addActionListener(e -> {
            JFileChooser ch = new JFileChooser();
            ch.setDialogTitle("Select the Tesseract executable");
            if (ch.showOpenDialog(field) == JFileChooser.APPROVE_OPTION) {
                field.setText(replaceExecutable(field.getText(), ch.getSelectedFile()));
            }
        });
        addBeside(field, b);
    }

    /**
     * Adds a button to the right of a component in its container.
     */
    static void addBeside(Component c, JButton b) {
        Container parent = c.getParent();
        if (parent.getLayout() instanceof GridBagLayout) {
            // The constraints are cloned so the field's own constraints stay unchanged. The button
            // takes the cell just right of the field's span and does not stretch.
            GridBagConstraints gc = (GridBagConstraints) ((GridBagLayout) parent.getLayout()).getConstraints(c).clone();
            gc.gridx += gc.gridwidth;
            gc.gridwidth = 1;
            gc.weightx = 0;
            gc.fill = GridBagConstraints.NONE;
            parent.add(b, gc);
        } else {
            // With any other layout the button is simply appended to the container.
            parent.add(b);
        }
        // Revalidate so the container lays out the new button.
        parent.revalidate();
    }

    /**
     * Replaces the executable of a command template.
     * @param template the template, e.g. "tesseract $1 $2 $3 $4".
     * @param exe the executable.
     * @return the new template.
     */
    static String replaceExecutable(String template, File exe) {
        String path = exe.getAbsolutePath();
        // The quotes keep a path with spaces as one token of the template.
        if (path.contains(" ")) {
            path = "\"" + path + "\"";
        }
        // This removes the first token, either a quoted string or a run of non-spaces; the rest
        // keeps its leading space. For example, "tesseract $1 $2 $3 $4" with C:\Program
        // Files\t.exe becomes "\"C:\Program Files\t.exe\" $1 $2 $3 $4".
        String rest = template == null ? "" : template.trim().replaceFirst("^(\"[^\"]*\"|\\S+)", "");
        // A template with no arguments gets the default " $1 $2 $3 $4".
        return path + (rest.trim().isEmpty() ? " $1 $2 $3 $4" : rest);
    }

    @Override
    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
    }

    @Override
    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
    }
}
