package com.draroren.robot.rap.quickstart;

import com.draroren.robot.rap.RAP3Constants;
import com.draroren.robot.rap.Tools;
import com.draroren.robot.rap.images.ImageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** 
 * This class provides the Quick Start dialog.
 */
public class QuickStartDialog extends JDialog implements ActionListener, WindowListener
{
    JButton btnNext = new JButton();
    JButton btnPrevious = new JButton();
    JLabel lblPage = new JLabel();
    JEditorPane viewer; 
    int page = 1;
    private static final int OUTER_BORDER = 20;
    private static final String[] PAGES = {
        "intro.html", 
        "rap.html",
        "raptest.html",
        "robot.html",
        "jobs.html",
        "workitems.html",
        "actions.html",
        "background.html",
        "resources.html"
    };

    /**
     * MessageFormat arguments for the HTML pages: {0} app name, {1} agent name, {2} package
     * directory, {3} to {6} help and support properties.
     */
    private static final String[] ARGUMENTS;
    
    static
    {
        String packageDir;
        try
        {
            // A URL form is preferred so the directory can be used as a link in HTML; the absolute
            // path is only the fallback when the conversion throws.
            packageDir = RAP3Constants.APP_PACKAGE_DIR.toURI().toURL().toExternalForm();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            packageDir = RAP3Constants.APP_PACKAGE_DIR.getAbsolutePath();
        }
        ARGUMENTS = new String[] {
            Tools.getInstance().getProperty("appName"),
            Tools.getInstance().getProperty("agentName"),
            packageDir,
            Tools.getInstance().getProperty("helpPage"),
            Tools.getInstance().getProperty("rapHelp"),
            Tools.getInstance().getProperty("appHelp"),
            Tools.getInstance().getProperty("agentSupportPage")
        };
        
    }
    
    /**
     * Caches extracted temp files by resource name so each image is copied out of the JAR once per
     * run.
     */
    private static final Map<String,File> images = new HashMap<>();
    
    // The background color or null, if no color should be used
    private static final Color BG = Color.WHITE;
    private static final int ANIMATION_TIMER_DELAY_MS = 10;
    private static final int ANIMATION_LENGTH_MS = 400;
    
    // The only instance of this class
    private static QuickStartDialog instance;
    
    // The original location and size of the owner before the quick start dialog 
    // moved the owner to another location.
    private Point originalParentLocation;
    private Dimension originalParentDimension;
    
    /** 
     * Indicates whether the quick start dialog is displayed.
     * @return <code>true</code> if the quick start dialog is displayed.
     */
    public static boolean isDisplayed()
    {
        // Only the latest instance is tracked; shutdown clears it.
        return instance != null && instance.isShowing();
    }
    
    /** 
     * Creates a new instance of this class with a given parent.
     * @param owner The owner of this dialog
     */
    public QuickStartDialog(Frame owner)
    {
        // Non-modal, so the owner window stays usable and can be moved beside the dialog.
        super(owner, false);
        init();
        // Set after init, so a failure during initialization leaves the previous instance in
        // place.
        instance = this;
    }
    
    /** Performs component initialization. */
    private void init()
    {
        setIconImage(Tools.getInstance().getIcon("quickstart16.png").getImage());
        setTitle(Tools.getInstance().getString("quickStart.title"));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
        
        // Init the previous button
        btnPrevious.addActionListener(this);
        btnPrevious.setIcon(Tools.getInstance().getIcon("back24.png"));
        btnPrevious.setActionCommand("back");
        btnPrevious.setBorder(null);
        btnPrevious.setRolloverEnabled(false);
        btnPrevious.setOpaque(false);
        btnPrevious.setBorderPainted(false);
        btnPrevious.setContentAreaFilled(false);
        btnPrevious.setFocusPainted(false);
        btnPrevious.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 25));
        south.add(btnPrevious);

        // Init the label
        Font f = lblPage.getFont();
        f = new Font(f.getName(), Font.BOLD, 24);
        lblPage.setFont(f);
        lblPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
        south.add(lblPage);
        
        // Init the next button
        btnNext.addActionListener(this);
        btnNext.setIcon(Tools.getInstance().getIcon("forward24.png"));
        btnNext.setActionCommand("next");
        btnNext.setBorder(null);
        btnNext.setRolloverEnabled(false);
        btnNext.setOpaque(false);
        btnNext.setBorderPainted(false);
        btnNext.setContentAreaFilled(false);
        btnNext.setFocusPainted(false);
        btnNext.setBorder(BorderFactory.createEmptyBorder(10, 25, 20, 10));
        south.add(btnNext);
        
        JPanel pnlContent = new JPanel(new BorderLayout());
        pnlContent.add(south, BorderLayout.SOUTH);

        // Init the viewer
        viewer = Tools.createHTMLMessagePane("<html><body></body></html>");
        viewer.setBorder(BorderFactory.createEmptyBorder(OUTER_BORDER, OUTER_BORDER, OUTER_BORDER, OUTER_BORDER));
        pnlContent.add(viewer, BorderLayout.CENTER);
        
        if (BG != null)
        {
            pnlContent.setBackground(BG);
            south.setOpaque(false);
            viewer.setOpaque(false);
        }
        setContentPane(pnlContent);
        
        setPage(1);
        pack();
        // Fixed size overrides the packed size; pack is still needed first so components are laid
        // out.
        setSize(800, 650);
        setLocationRelativeTo(getOwner());
        addWindowListener(this);
        String actionKey = "escapeclose";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
        getRootPane().getActionMap().put(
            actionKey, 
            new AbstractAction()
            {
                // Escape disposes the window without a windowClosing event, so shutdown must be
                // called here to restore the owner.
                public void actionPerformed(ActionEvent e) 
                {
                    dispose();
                    shutdown();
                }
            });
    }
    
    /** 
     * Changes the dialog to the given page.
     * Available values are 1 to the number of items in {@link #PAGES}.
     * @param page the page number to display
     */
    void setPage(int page)
    {
        lblPage.setText(Tools.getInstance().getString("quickStart.pageNumberIndicator", 
            Integer.toString(page), PAGES.length));
        // Pages are 1-based; the buttons are disabled at the ends so next and back never step
        // outside PAGES.
        btnPrevious.setEnabled(page > 1);
        btnNext.setEnabled(page < PAGES.length);
        this.page = page; 
        try 
        {
            String text = createContent(page);
            viewer.setText(text);
            // Deferred so revalidation runs after the new document has been installed in the
            // viewer.
            SwingUtilities.invokeLater(
                new Runnable() { 
                    public void run() {
                        viewer.revalidate();
                        viewer.repaint();
                    }
                });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }
    
    private String createContent(int page) throws IOException 
    {
        // Throws ArrayIndexOutOfBoundsException for a page outside 1 to PAGES.length.
        String name = PAGES[page - 1];
        Locale loc = Tools.getInstance().getLocale();
        if (loc != null)
        {
            String lang = loc.getLanguage();
            if (lang != null)
            {
                // Builds a localized name before the extension, for example "intro.html" with
                // German becomes "intro_de.html".
                int i = name.lastIndexOf(".");
                if (i > 0)
                {
                    String locName = name.substring(0, i) + "_" + lang + name.substring(i);
                    try 
                    {
                        // Any failure loading the localized page falls back to the default page
                        // below.
                        return extractHTML(locName);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        return extractHTML(name);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        if ("next".equals(e.getActionCommand()))
        {
            setPage(page + 1);
        }
        else if ("back".equals(e.getActionCommand()))
        {
            setPage(page - 1);
        }
    }

        
    /** 
     * Extracts a given image to a temporary file and lets the file be deleted on exit.
     * If the image cannot be loaded relative to this class, it is looked up 
     * relative to {@link ImageManager}.
     * When not run from a JAR, the resource URL is returned without extraction.
     * @param name the image name relative to this class
     * @return the URL of the extracted image, 
     *         or <code>null</code> if the image not found.
     * @throws IOException A problem during the image extraction
     */
    URL extractImageToTempFile(String name) throws IOException
    {
        File jar = Tools.getJarFile(getClass());
        URL url = getClass().getResource(name);
        if (jar == null)
        {
            // Not run from the JAR?
            try
            {
                // Outside a JAR the resource may be missing here; then the path relative to
                // ImageManager is tried.
                if (url == null || !new File(url.toURI()).exists())
                    url = ImageManager.class.getResource(name);
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
            return url;
        }
        else
        {
            // Run from JAR
            File f = images.get(name);
            if (f == null)
            {
                // Keeps the last four characters as the temp file suffix, which assumes a
                // three-letter extension such as ".png".
                String ext = name.substring(name.length() - 4);
                f = File.createTempFile("agentimg", ext);
                // Temp files live only for the JVM's lifetime, so the cache map never outlives
                // them.
                f.deleteOnExit();
                InputStream is = getClass().getResourceAsStream(name);
                if (is == null)
                    is = ImageManager.class.getResourceAsStream(name);
                if (is == null)
                    return null;
                copy(is, f);
                // Only successful extractions are cached; a missing image is looked up again on
                // every page.
                images.put(name, f);
            }
            return f.toURI().toURL();
        }
    }
    
    /** Copies the given stream to the given file and closes the stream. */
    public static void copy(InputStream in, File out) throws IOException 
    {
        FileOutputStream destination = null;
        try
        {
            destination = new FileOutputStream(out);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while((bytesRead = in.read(buffer)) != -1) 
                destination.write(buffer, 0, bytesRead); 
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (IOException e) {}
            }
            if (destination != null)
            {
                try 
                { 
                    destination.flush(); 
                    destination.close(); 
                    // On Windows a garbage collection is requested after closing, with the aim of
                    // releasing the file handle.
                    if (System.getProperty("os.name").contains("Windows"))
                    {
                        destination = null;
                        System.gc();
                    }
                } 
                catch (IOException e) {}
            }
        }
    }
    
    /** 
     * Extracts HTML content, translates image paths and replaces message arguments
     * in order to make the HTML page ready for rendering.
     * @param fileName the HTML resource name
     * @return the extracted, translated and formatted HTML content
     * @throws IOException A I/O problem during the content preparation.
     */
    String extractHTML(String fileName) throws IOException
    {
        int bufferSize = 1024;
        char[] buffer = new char[bufferSize];
        StringBuilder out = new StringBuilder();
        // Pages are read as UTF-8.
        Reader in = new InputStreamReader(getClass().getResourceAsStream(fileName), StandardCharsets.UTF_8);
        for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) 
            out.append(buffer, 0, numRead);
        
        // Replace all image paths
        String token = "<img src=\"";
        int start;
        int end;
        int off = 0;
        // A tag at index 0 is not matched because the test is greater than zero.
        while ((start = out.indexOf(token, off)) > 0)
        {
            start += token.length();
            end = out.indexOf("\"", start);
            if (end > 0)
            {
                String name = out.substring(start, end);
                // Each src value is rewritten to a URL the HTML viewer can load; if no image is
                // found the original path stays.
                URL u = extractImageToTempFile(name); 
                if (u != null)
                    out.replace(start, end, u.toExternalForm());
            }
            // Continues after the closing quote so the same tag is not processed twice.
            off = end;
        }
        
        // MessageFormat treats single quotes and braces in the page as syntax, so the HTML must
        // escape them.
        return MessageFormat.format(out.toString(), (Object[]) ARGUMENTS);
    }

    
    /**
     * Extracts an item with a given path from a given ZIP file to a given file. 
     * The path is tried first as an absolute path and if not found and searching
     * is enabled then all subfolders are searched.
     *
     * @param zipFile The ZIP file
     * @param pathInZip The path in the ZIP file to the item that should be extracted
     * @param search if <code>true</code>then the ZIP file is searched for a item 
     *        with a given name in all subfolders.
     * @param target The target file
     * @return the extracted file, or <code>null</code> if the item does not exist
     *
     * @throws FileNotFoundException The ZIP file does not exist.
     * @throws IOException A I/O problem during the extraction
     */
    public static File extract(File zipFile, String pathInZip, boolean search, File target)
        throws FileNotFoundException, IOException
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry ze;
        ZipEntry targetEntry = null;
        while ((ze = in.getNextEntry()) != null)
        {
            String name = ze.getName();
            if (name.equals(pathInZip))
            {
                targetEntry = ze;
                break;
            }
        }
        // The second pass needs a fresh stream because the first one has already consumed the
        // entries.
        if (targetEntry == null && search)
        {
            in.close();
            in = new ZipInputStream(new FileInputStream(zipFile));
            String eName = pathInZip;
            // Only the file name part is compared, so the first entry with that name in any folder
            // matches.
            int i = eName.lastIndexOf('/');
            if (i >= 0)
                eName = eName.substring(i + 1);
            while ((ze = in.getNextEntry()) != null)
            {
                String name = ze.getName();
                i = name.lastIndexOf('/');
                if (i >= 0)
                    name = name.substring(i + 1);
                if (name.equals(eName))
                {
                    targetEntry = ze;
                    break;
                }
            }
        }
        if (targetEntry != null)
        {
            try
            {
                // Assumes the target has a parent directory.
                target.getParentFile().mkdirs();
                byte[] buf = new byte[4096];
                int n;
                try (FileOutputStream out = new FileOutputStream(target))
                {
                    // Reads only the current entry's data, since the stream is positioned at the
                    // matched entry.
                    while ((n = in.read(buf, 0, buf.length)) > -1)
                        out.write(buf, 0, n);
                }
            }
            finally
            {
                in.close();
            }
            return target;
        }
        else
        {
            in.close();
            return null;
        }
    }

    // WindowListener methods
    public void windowOpened(WindowEvent e) 
    {
        final Rectangle thisBounds = getBounds();
        final Rectangle parentBounds = getOwner().getBounds();
        // Only when the dialog covers the owner are the two windows placed side by side.
        if (thisBounds.intersects(parentBounds))
        {
            final Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            // Preferred gap of 50 px; if that overflows the screen the gap shrinks to at most 20
            // px, and any remaining overflow is taken from the owner's width.
            int spaceBetween = 50;
            int totalWidth = thisBounds.width + spaceBetween + parentBounds.width;
            int diff = totalWidth - screen.width;
            if (diff > 0)
            {
                spaceBetween = Math.min(20, diff);
                totalWidth = thisBounds.width + spaceBetween + parentBounds.width;
                diff = totalWidth - screen.width;
            }
            if (diff > 0)
            {
                parentBounds.width -= diff;
                totalWidth = thisBounds.width + spaceBetween + parentBounds.width;
            }

            // Save the original parent location and size for reinstatement
            originalParentLocation = parentBounds.getLocation();
            // The owner's size is read before any animation starts, so it is the size to restore.
            originalParentDimension = getOwner().getSize();
            
            // Centers the pair; for a 1920 px screen and total width 1600, each side margin is
            // 160.
            int border = (screen.width - totalWidth) / 2;
            Point thisLoc = new Point(border, thisBounds.y);
            Point parentLoc = new Point(screen.width - border - parentBounds.width, parentBounds.y);
            new MoveAnimator(this, 
                ANIMATION_LENGTH_MS, thisLoc, thisBounds.getSize()).start(ANIMATION_TIMER_DELAY_MS);
            new MoveAnimator(getOwner(), 
                ANIMATION_LENGTH_MS, 
                parentLoc, parentBounds.getSize()).start(ANIMATION_TIMER_DELAY_MS);
        }
    }
    
    private void shutdown()
    {
        if (originalParentLocation != null)
        {
            new MoveAnimator(getOwner(), 
                ANIMATION_LENGTH_MS, 
                originalParentLocation, 
                originalParentDimension).start(ANIMATION_TIMER_DELAY_MS);
            // Cleared so Escape and windowClosing together restore the owner only once.
            originalParentLocation = null;
        }
        instance = null;
    }
    
    public void windowClosed(WindowEvent e) 
    {
    }
    
    public void windowClosing(WindowEvent e) 
    { 
        shutdown();
    }
    
    public void windowIconified(WindowEvent e) 
    {
    }
    
    public void windowDeiconified(WindowEvent e) 
    {
    }
    
    public void windowActivated(WindowEvent e) 
    {
    }
    
    public void windowDeactivated(WindowEvent e) 
    {
    }    
    
    /** 
     * Changes the locale of the dialog.
     */
    public void resetLocale()
    {
        setTitle(Tools.getInstance().getString("quickStart.title"));
        setPage(page);
    }
    
    /** 
     * Returns the quick start dialog or <code>null</code> if the dialog is not displayed.
     * @return the quick start dialog or <code>null</code> if the dialog is not displayed.
     */
    public static QuickStartDialog getInstance()
    {
        return instance;
    }
    
}
