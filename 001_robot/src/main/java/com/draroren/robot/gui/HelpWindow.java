package com.draroren.robot.gui;

import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The window of the local help. The help pages are HTML resources under
 * <code>com/draroren/robot/help/</code>; a help ID such as "gui.execlog" names the page
 * <code>gui/execlog.html</code>, a path such as "gui/project.html#migrate" a page and its anchor.
 */
class HelpWindow extends JFrame implements HyperlinkListener {

    /** The folder of the help pages. */
    static final String HELP_ROOT = "/com/draroren/robot/help/";

    private final JEditorPane pane = new JEditorPane();
    private final MainFrame mf;

    /**
     * Creates the window.
     * @param mf the main window, for the links that open the options.
     */
    HelpWindow(MainFrame mf) {
        super("Help");
        this.mf = mf;
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.addHyperlinkListener(this);
        getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
        // Hiding keeps the window, so the main window reuses the same instance for every help
        // request.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        try {
            // A window without icons still works, so any failure here is ignored.
            setIconImages(Utils.getRobotIcons());
        } catch (Exception ex) {
            // No icons
        }
        setSize(new Dimension(700, 600));
    }

    /** Returns the help index page, or null when the help is not installed. */
    static URL getIndex() {
        return HelpWindow.class.getResource(HELP_ROOT + "index.html");
    }

    /**
     * Returns the page of a help ID or path.
     * @param idOrPath a help ID ("gui.execlog") or a path relative to the help folder, with an
     * optional anchor ("gui/project.html#migrate").
     * @return the page URL with its anchor, or the index when there is no such page.
     */
    static URL resolve(String idOrPath) {
        String path = idOrPath == null ? "index.html" : idOrPath;
        String anchor = null;
        int i = path.indexOf('#');
        if (i >= 0) {
            anchor = path.substring(i + 1);
            path = path.substring(0, i);
        }
        if (path.startsWith("/")) {
            // HELP_ROOT already ends with a slash, so "/gui/x.html" would otherwise give a double
            // slash in the resource path.
            path = path.substring(1);
        }
        if (!path.contains("/") && !path.endsWith(".html")) {
            int dot = path.indexOf('.');
            // Only the first dot becomes a folder: "gui.execlog" gives "gui/execlog.html" and
            // "a.b.c" gives "a/b.c.html". An ID without a dot, such as "index", gives
            // "index.html".
            path = dot > 0 ? path.substring(0, dot) + "/" + path.substring(dot + 1) + ".html" : path + ".html";
        }
        URL url = HelpWindow.class.getResource(HELP_ROOT + path);
        if (url == null) {
            // An unknown page falls back to the index and its anchor is dropped.
            return getIndex();
        }
        try {
            // The fragment-only reference resolves to the same page with the anchor,
            // "gui/project.html#migrate". A malformed result is a MalformedURLException, caught
            // here as an IOException, and gives the page without the anchor.
            return anchor == null ? url : new URL(url, "#" + anchor);
        } catch (IOException ex) {
            return url;
        }
    }

    /**
     * Shows a help page.
     * @param url the page.
     */
    void showPage(URL url) {
        try {
            pane.setPage(url);
        } catch (IOException ex) {
            // A page that can't be read shows the error in the pane, and the window still opens.
            pane.setText("<html><body>The help page " + url + " can not be read: " + ex.getMessage() + "</body></html>");
        }
        setVisible(true);
        toFront();
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks open pages; entering or leaving a link is ignored.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        URL url = e.getURL();
        URL index = getIndex();
        // The index URL without its trailing "index.html" is the help folder, so a link to any
        // page under the folder opens in this window, while other links go on to the cases below.
        if (url != null && index != null && url.toString().startsWith(index.toString().substring(0, index.toString().length() - "index.html".length()))) {
            showPage(url);
        } else if (url != null && "localdoc".equals(url.getHost())) {
            // getFile() keeps the leading slash, for example "/gui/project.html", which resolve
            // strips; the anchor is put back so the page scrolls to it.
            showPage(resolve(url.getFile() + (url.getRef() == null ? "" : "#" + url.getRef())));
        } else {
            new CustomHyperlinkListener(mf).hyperlinkUpdate(e);
        }
    }
}
