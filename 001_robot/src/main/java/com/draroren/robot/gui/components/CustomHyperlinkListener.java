package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.net.URL;
import java.net.URLDecoder;
import java.util.MissingResourceException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens the hyperlinks of the application's HTML texts. Two pseudo-hosts are handled inside
 * the application: <code>http://localdoc/&lt;page&gt;</code> shows a page of the local help and
 * <code>http://preferences/&lt;node&gt;</code> opens the options dialog at a node (a bundle key
 * or a node name). Other links open in the web browser or mail client.
 */
public class CustomHyperlinkListener implements HyperlinkListener {

    private final MainFrame mf;

    /**
     * Creates the listener.
     * @param mf the main window, or null to use the current one.
     */
    public CustomHyperlinkListener(MainFrame mf) {
        this.mf = mf;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are handled, not the mouse entering or leaving a link.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        MainFrame frame = mf != null ? mf : MainFrame.getInstance();
        // The clicked component becomes the parent of the help and error dialogs.
        Component src = e.getSource() instanceof Component ? (Component) e.getSource() : frame;
        URL url = e.getURL();
        // A link that is not a valid URL has no URL and is opened by its description text below.
        String host = url == null ? null : url.getHost();
        if ("localdoc".equalsIgnoreCase(host)) {
            // Without a main window the link is ignored.
            if (frame != null) {
                // The path excludes the #fragment, so the fragment is added back for the help
                // page.
                frame.showHelpDialog(decode(url.getPath()) + (url.getRef() == null ? "" : "#" + url.getRef()), src);
            }
        } else if ("preferences".equalsIgnoreCase(host)) {
            if (frame != null) {
                String node = decode(url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath());
                try {
                    // The node is tried as a bundle key first and, when the key is missing, used
                    // as it stands.
                    node = ApplicationSupport.getString(node);
                } catch (MissingResourceException ex) {
                    // The node is named directly
                }
                frame.showOptionsDialog(node, null);
            }
        } else {
            String link = url != null ? url.toString() : e.getDescription();
            try {
                Utils.execOpenURL(link);
            } catch (Exception ex) {
                Utils.showErrorDialog(src, "Failed to Open Link", "The link " + link + " could not be opened:\n" + ex.getMessage(), ex, true);
            }
        }
    }

    /** Decodes the %-escapes of a URL path, e.g. "Log%20Command". */
    private static String decode(String s) {
        try {
            // "+" is escaped first so it stays a literal plus instead of becoming a space: "C++"
            // and "C%2B%2B" both give "C++".
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception ex) {
            // Malformed %-escapes make the decoder throw; the raw text is used then.
            return s;
        }
    }
}
