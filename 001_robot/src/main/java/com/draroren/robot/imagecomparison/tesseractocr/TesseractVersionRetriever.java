package com.draroren.robot.imagecomparison.tesseractocr;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.util.OSProcessThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Shows in a preference component whether Tesseract can be started: it runs the executable of
 * the configured command template with <code>--version</code> in the background and shows the
 * version it reports, or the error. It runs again when the preferences are loaded or saved.
 */
public class TesseractVersionRetriever implements PreferenceComponentManager {

    @Override
    public void componentCreated(Preference p, Object component, Object container) {
        // Each event starts its own thread. Runs may overlap, and the last one to post its result
        // sets the text.
        retrieve(component);
    }

    @Override
    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
        retrieve(component);
    }

    @Override
    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
        retrieve(component);
    }

    private void retrieve(final Object component) {
        // This runs off the event thread because the wait for the process may last up to 10
        // seconds.
        Thread t = new Thread(() -> {
            String msg = getVersion();
            // Only a message starting with lowercase "tesseract" is shown as found.
            String html = "<html><body>" + (msg.startsWith("tesseract") ? "Tesseract OCR found: <b>" + msg + "</b>"
                    : "<font color=\"red\">Tesseract OCR not found: " + msg + "</font>") + "</body></html>";
            // Swing components are only changed on the event thread.
            SwingUtilities.invokeLater(() -> {
                if (component instanceof JLabel) {
                    ((JLabel) component).setText(html);
                } else if (component instanceof JTextComponent) {
                    ((JTextComponent) component).setText(html);
                } else if (component instanceof AbstractButton) {
                    ((AbstractButton) component).setText(html);
                }
            });
        }, "Tesseract version");
        // The thread is a daemon, so a run that hangs does not keep the application alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs the Tesseract executable of the command template with --version.
     * @return the first line of its output that starts with "tesseract", else the error.
     */
    static String getVersion() {
        String command = UserConfiguration.getInstance().getString(TesseractOCR.CFG_COMMAND_TEMPLATE);
        if (command == null || command.isEmpty()) {
            // Only the executable, the first token, of this template is run; its other arguments
            // are ignored.
            command = new TesseractOCR().DEFAULT_COMMAND_TEMPLATE;
        }
        List<String> tokens = new ArrayList<>();
        TokenParserImpl.getParser().parse(command, tokens);
        if (tokens.isEmpty()) {
            return "the command template is empty";
        }
        StringBuilder out = new StringBuilder(), err = new StringBuilder();
        try {
            OSProcessThread th = new OSProcessThread(Arrays.asList(tokens.get(0), "--version"), out, err);
            th.start();
            // Wait at most 10 seconds, then interrupt the thread and report the timeout.
            th.join(10000);
            if (th.isAlive()) {
                th.interrupt();
                return tokens.get(0) + " did not end within 10 seconds";
            }
        } catch (Exception ex) {
            return ex.getMessage();
        }
        // Both standard output and standard error are searched. The first line starting with
        // "tesseract", in any case, is returned.
        for (String line : (out + "\n" + err).split("\\R")) {
            if (line.trim().toLowerCase().startsWith("tesseract")) {
                return line.trim();
            }
        }
        // With no such line, the whole output is returned as the error text.
        return (out.toString() + err).trim();
    }
}
