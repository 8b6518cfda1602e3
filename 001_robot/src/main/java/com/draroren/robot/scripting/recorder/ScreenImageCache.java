/*
 * Keeps a rolling, time-stamped cache of screen captures taken while a script is recorded, so that
 * later code can recover what the remote desktop looked like at a given moment. Full-screen
 * captures are added when recording is enabled, on timer ticks and on reset, while small regions
 * around mouse positions are added as mouse events arrive through process(). Both lists are pruned
 * by age when add() and addFullScreen() insert. getScreen() rebuilds a screen by painting later
 * region captures over a full-screen base, and getTemplates() cuts sub-images for a rectangle out
 * of the cached captures.
 */
package com.draroren.robot.scripting.recorder;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.util.SimpleTimer;
import com.draroren.robot.util.Timer;
import com.draroren.robot.util.Utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as its own ImageObserver, as the listener given to its polling timer, and as the
 * Comparator that orders ScreenRect objects by capture time, oldest first.
 */
class ScreenImageCache implements ImageObserver,ActionListener,Comparator<ScreenRect> {

    /**
     * Side, in pixels, of the square templates; the update region around a point spans four times
     * this, 96 pixels.
     */
    static final int TEMPLATE_SIZE = 24;
    /**
     * A new region is skipped when its origin lies closer than this to a cached one in both axes,
     * and regions not both wider and taller than this are dropped.
     */
    private static final int MIN_STEP = TEMPLATE_SIZE;
    /**
     * Captures older than this are pruned whenever add() or addFullScreen() inserts a new one.
     */
    private static final int MAX_IMAGE_AGE_MS = 4000;
    private static final int FULL_SCREEN_FREQUENCY_MS = 2000;
    private static final int LOCAL_DISPOSE_DELAY_MS = 250;
    /**
     * Region captures, newest first because add() inserts at index 0; iterating a synchronized
     * list needs the list's own lock, which is why the methods below synchronize on it.
     */
    private final List<ScreenRect> images = Collections.<ScreenRect>synchronizedList(new LinkedList<ScreenRect>());
    /**
     * Full-screen captures, pruned separately from the region captures.
     */
    private final List<ScreenRect> fullScreenImages = Collections.<ScreenRect>synchronizedList(new LinkedList<ScreenRect>());
    private final Timer timer;
    private final ScriptRecorderV4 owner;
    /**
     * True only for instances made by createCopy(); reported by dump().
     */
    private final boolean copy;
    private static final boolean showDebugFrames = false;
    private static final boolean debug = false;

    public ScreenImageCache(ScriptRecorderV4 owner) {
        super();
        timer = new SimpleTimer(this, "Screen Image Cache Poll", FULL_SCREEN_FREQUENCY_MS, true, true);
        this.owner = owner;
        this.copy = false;
    }

    /**
     * Snapshot constructor: the lists are new but hold the same ScreenRect objects as the source,
     * and no timer is created.
     */
    private ScreenImageCache(ScreenImageCache c) {
        this.owner = c.owner;
        this.timer = null;
        this.copy = true;
        synchronized (c.images) {
            images.addAll(c.images);
        }
        synchronized (c.fullScreenImages) {
            fullScreenImages.addAll(c.fullScreenImages);
        }
    }

    ScreenImageCache createCopy() {
        ScreenImageCache copy = new ScreenImageCache(this);
        if (ScriptRecorderFactory.isDebugMode()) {
            System.out.println(getClass().getSimpleName()+".createCopy(): Creating a cache copy, there are "+copy.images.size()+" update images and "+copy.fullScreenImages.size()+" full screen ones");
        }
        return copy;
    }

    /**
     * Builds a 96x96 square starting two template sizes up and left of the point, clamped at zero.
     * For a point at (100, 30) it yields x=52, y=0 (from -18), width and height 96; clamping
     * shifts the square instead of shrinking it, and the right and bottom edges are trimmed later
     * against the desktop size.
     */
    private Rectangle calculateUpdateRect(int clickX, int clickY) {
        Rectangle r = new Rectangle();
        r.x = Math.max(0, clickX - TEMPLATE_SIZE * 2);
        r.y = Math.max(0, clickY - TEMPLATE_SIZE * 2);
        r.width = TEMPLATE_SIZE * 4;
        r.height = r.width;
        return r;
    }

    /**
     * Records a region around the mouse position when a connected client exists, unless a cached
     * region already contains it or starts within MIN_STEP pixels in both x and y. With a cached
     * region at (52, 0), a new one at (70, 10) differs by 18 and 10 and is skipped.
     */
    void process(MouseEvent e) {
        RemoteDesktopClient cl = owner.getSource().getClient();
        if (cl != null && cl.isConnected()) {
            Rectangle r = calculateUpdateRect(e.getX(), e.getY());
            Rectangle screen = new Rectangle(cl.getDesktopWidth(), cl.getDesktopHeight());
            // Trims the square to the desktop; near the right or bottom edge this can shrink it to
            // 24 pixels or less, which the next check rejects.
            r = screen.intersection(r);
            if (!r.isEmpty() && r.width > MIN_STEP && r.height > MIN_STEP) {
                synchronized (images) {
                    if (!images.isEmpty()) {
                        for (ScreenRect sr: images) {
                            // Full-screen entries are ignored here so they never suppress a region
                            // capture.
                            if (sr.isFullScreen()) {
                                continue;
                            }
                            if (sr.contains(r) || (Math.abs(sr.x-r.x)<MIN_STEP && Math.abs(sr.y-r.y)<MIN_STEP)) {
                                return;
                            }
                        }
                        add(r, e.getPoint(), "mouse move beyond limits");
                    } else {
                        add(r, e.getPoint(), "mouse move beyond limits");
                    }
                }
            }
        }
    }
    
    /**
     * Removes every entry stamped before now minus maxAgeMs; with now=10000 and maxAgeMs=4000,
     * entries before 6000 go. It walks a copy so that removing from the list does not disturb the
     * iteration, and does no locking of its own.
     */
    private void removeObsoleteImages(List<ScreenRect> rects, long maxAgeMs) {
        long time = System.currentTimeMillis()-maxAgeMs;
        List<ScreenRect> l = new ArrayList<ScreenRect>(rects);
        for (ScreenRect r: l) {
            if (r.time < time) {
                rects.remove(r);
            }
        }
    }

    /**
     * Prunes old full screens, then inserts a new entry at the front holding the current pointer
     * location, under the full-screen list's lock.
     */
    private void addFullScreen(String comment) {
        synchronized (fullScreenImages) {
            removeObsoleteImages(fullScreenImages, MAX_IMAGE_AGE_MS);
            fullScreenImages.add(0, new ScreenRect(0,0,0,0,new Point(MouseInfo.getPointerInfo().getLocation()), owner.getSource().getClient()));
        }
    }

    /**
     * Appends at the end rather than at the front as add() and addFullScreen() do, and skips age
     * pruning.
     */
    void addRawRect(ScreenRect rect) {
        if (rect.isFullScreen()) {
            fullScreenImages.add(rect);
        } else {
            images.add(rect);
        }
    }

    /**
     * Prunes old regions, then inserts the new one at the front while holding the region lock.
     */
    private void add(Rectangle r, Point p, String comment) {
        synchronized (images) {
            removeObsoleteImages(images, MAX_IMAGE_AGE_MS);
            images.add(0, new ScreenRect(r.x,r.y,r.width,r.height,p, owner.getSource().getClient()));
        }
    }

    /**
     * Drops region captures stamped before deadline and full-screen ones stamped before deadline
     * plus 100 ms, then stores a region around p if given and a fresh full screen. With now=10000
     * and deadline=9000, age is 1000, so regions before 9000 and full screens before 9100 are
     * removed.
     */
    void reset(long deadline, Point p) {
        if (ScriptRecorderFactory.isDebugMode()) {
            System.out.println(getClass().getSimpleName()+".reset(): Resetting the cache");
        }
        synchronized (images) {
            // Needs the timer, which instances made by createCopy() do not have.
            timer.stop();
            long age = System.currentTimeMillis()-deadline;
            removeObsoleteImages(images, age);
            removeObsoleteImages(fullScreenImages, age-100);
            if (p != null) {
                add(calculateUpdateRect(p.x, p.y), p, "reset(), deadline="+deadline+" ms");
            }
            addFullScreen("reset(), deadline="+deadline+" ms");
            timer.start();
        }
    }

    private void clear() {
        images.clear();
        fullScreenImages.clear();
    }

    /**
     * Seeds the cache with a full-screen capture and starts the periodic captures; like reset(),
     * it needs the timer.
     */
    void recorderEnabled() {
        if (ScriptRecorderFactory.isDebugMode()) {
            System.out.println(getClass().getSimpleName()+".recorderEnabled(): Starting screen image caching");
        }
        synchronized (images) {
            addInitialFullScreen();
            timer.start();
        }
    }

    private void addInitialFullScreen() {
        RemoteDesktopClient client = owner.getSource().getClient();
        if (client.isLocalDisplay()) {
            // On a local display, delay the full screen capture so that
            // the viewer window is disposed before the screen shot is taken.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the sleeping thread is interrupted, the capture is skipped without
                        // any message.
                        Thread.sleep(LOCAL_DISPOSE_DELAY_MS);
                        addFullScreen("addInitialFullScreen() - recorder enabled");
                    } catch (InterruptedException iex) {}
                }
            }).start();
        } else {
            addFullScreen("addInitialFullScreen() - recorder enabled");
        }
    }

    /**
     * Stops periodic captures and empties both lists.
     */
    void recorderDisabled() {
        synchronized (images) {
            timer.stop();
            clear();
        }
    }
    
    /**
     * Always returns true, which under the ImageObserver contract means further updates are
     * wanted.
     */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        addFullScreen("actionPerformed() - scheduled capture after "+FULL_SCREEN_FREQUENCY_MS+" ms");
    }
    
    private void saveCache(File targetDir) {
        for (int i=0; i<images.size(); i++) {
            ScreenRect r = images.get(i);
            r.save(targetDir.getAbsolutePath()+File.separator+"cacheImage"+Integer.toString(i)+".png");
        }
    }

    /**
     * Walks all cached captures oldest first and keeps those that have an image, contain r and
     * predate deadline, cropping r from each and keeping only crops whose pixels differ from all
     * kept ones. When screens is given, each kept crop also gets a copy of the screen as rebuilt
     * up to that capture. With more than one result, oneOnly keeps just the youngest pair;
     * otherwise both lists are reversed so the youngest comes first.
     */
    List<BufferedImage> getTemplates(Rectangle r, long deadline, List<BufferedImage> screens, boolean oneOnly) {
        List<ScreenRect> images;
        synchronized (this.images) {
            images = new ArrayList<ScreenRect>(this.images);
        }
        synchronized (fullScreenImages) {
            images.addAll(fullScreenImages);
        }
        // Sort the images in the cache by age (oldest first)
        Collections.sort(images, this);
        List<BufferedImage> templates = new ArrayList<BufferedImage>();
        BufferedImage actualScreen = null;
        for (ScreenRect sr: images) {
            if (sr.img != null && sr.contains(r) && sr.time<deadline) {

                if (screens != null) {
                    // A full-screen capture replaces the running reconstruction with a fresh copy.
                    if (sr.isFullScreen()) {
                        actualScreen = sr.getImageCopy();
                    } else {
                        if (actualScreen == null) {
                            // If the actual screen has not been reconstructed yet,
                            // take a full screen image captured no earlier than
                            // this image and reconstruct the screen image
                            synchronized (fullScreenImages) {
                                // Only a full screen stamped at or after the region's time can
                                // serve as base; the loop does not stop early, so the last such
                                // entry in list order is used.
                                for (ScreenRect ssr: fullScreenImages) {
                                    if (ssr.time>=sr.time) {
                                        actualScreen = ssr.getImageCopy();
                                    }
                                }
                            }
                        } 
                        if (actualScreen != null) {
                            Graphics2D g = actualScreen.createGraphics();
                            // The region is painted at its own position over the reconstruction,
                            // so later regions overwrite earlier ones.
                            g.drawImage(sr.img, null, sr.x, sr.y);
                        }
                    }
                }

                // Use the image and its content to build the template
                BufferedImage bi = sr.crop(r);
                if (templates.isEmpty()) {
                    templates.add(bi);
                    if (screens != null) {
                        // Without a base screen only a stack trace is printed and no screen is
                        // added, so screens can end up shorter than templates.
                        if (actualScreen == null) {
                            Utils.printStack("ScreenImageCache: No prior full screen available!", 5);
                        } else {
                            screens.add(Utils.getBufferedImage(actualScreen, null, true, null));
                        }
                    }
                } else {
                    // Check if the template has already been added
                    Rectangle tr = new Rectangle(r.width,r.height);
                    int px1[] = Utils.getPixels(bi, tr);
                    boolean same;
                    boolean add = true;
                    for (BufferedImage bi2: templates) {
                        int px2[] = Utils.getPixels(bi2, tr);
                        same = true;
                        for (int i=0; i<px1.length; i++) {
                            if (px1[i] != px2[i]) {
                                same = false;
                                break;
                            }
                        }
                        if (same) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        templates.add(bi);
                        if (screens != null) {
                            if (actualScreen == null) {
                                Utils.printStack("ScreenImageCache: No prior full screen available!", 5);
                            } else {
                                screens.add(Utils.getBufferedImage(actualScreen, null, true, null));
                            }
                        }
                    }
                }
            }
        }

        // The list was built oldest first, so its last entries are the youngest.
        if (templates.size()>1) {
            if (oneOnly) {
                // Keep only the youngest image-template pair
                int last = templates.size() - 1;
                actualScreen = templates.get(last);
                templates.clear();
                templates.add(actualScreen);
                // When screens is empty, only the template list is trimmed.
                if (screens != null && !screens.isEmpty()) {
                    last = screens.size() - 1;
                    actualScreen = screens.get(last);
                    screens.clear();
                    screens.add(actualScreen);
                }
            } else {
                // Reverse the array (work with the youngest first)
                Collections.reverse(templates);
                if (screens != null) {
                    Collections.reverse(screens);
                }
            }
        }

        return templates;
    }

    /**
     * Lists both caches with bounds and time stamps, for debug output.
     */
    String dump() {
        StringBuilder b = new StringBuilder("IMAGE CACHE:\n Copy: ").append(copy);
        synchronized (fullScreenImages) {
            b.append("\n Full screen images:");
            if (fullScreenImages.isEmpty()) {
                b.append(" Empty\n");
            } else {
                int i = 0;
                for (ScreenRect r: fullScreenImages) {
                    b.append("  Image #").append(i++).append(": ");
                    if (r.isFullScreen()) {
                        b.append("full screen");
                    } else {

                        b.append("x=").append(r.x).append(", y=").append(r.y);
                        b.append(", w=").append(r.width).append(", h=").append(r.height);
                    }
                    b.append(", time=").append(r.time).append("\n");
                }
            }
        }
        synchronized (images) {
            b.append("\n Update images:");
            if (images.isEmpty()) {
                b.append(" Empty\n");
            } else {
                int i = 0;
                for (ScreenRect r: images) {
                    b.append("  Image #").append(i++).append(": ");
                    if (r.isFullScreen()) {
                        b.append("full screen");
                    } else {
                        b.append("x=").append(r.x).append(", y=").append(r.y);
                        b.append(", w=").append(r.width).append(", h=").append(r.height);
                    }
                    b.append(", time=").append(r.time).append("\n");
                }
            }
        }
        return b.toString();
    }
    
    /**
     * Returns the first full-screen entry in list order whose time precedes deadline, or the first
     * one at all when deadline is null; in the time-sorted list from getScreen() that is the
     * earliest qualifying entry.
     */
    private ScreenRect findLatestFullScreen(List<ScreenRect> list, Long deadline) {
        for (int i=0; i<list.size(); i++) {
            ScreenRect sr = list.get(i);
            if (sr.isFullScreen() && (deadline == null || sr.time<deadline)) {
                return sr;
            }
        }
        return null;
    }

    /**
     * Obtains the original screen image with millisecond accuracy, if possible.
     * If the actual screen is not available, an approximation is returned: the
     * full screen image reconstructed with the following update images,
     * in case they were all captured before the deadline time.
     * @param deadline time limit for the images to be used
     * @return the reconstructed screen image
     */
    BufferedImage getScreen(long deadline) {
        List<ScreenRect> images;
        synchronized (fullScreenImages) {
            images = new ArrayList<ScreenRect>(fullScreenImages);
        }
        synchronized (this.images) {
            images.addAll(this.images);
        }
        // Oldest first, so entries after the base index are newer than the base.
        Collections.sort(images, this);
        if (ScriptRecorderFactory.isDebugMode()) {
            System.out.println(getClass().getSimpleName()+".getScreen(): reconstructing screen image for deadline="+deadline+", images="+images.size());
        }
        ScreenRect latest = null;
        ScreenRect latestInProgress = null;
        int srIndex = 0;
        ScreenRect sr = findLatestFullScreen(images, deadline);
        if (sr == null) {
            // No frames before the deadline, let's see if a frame has already been captured
            if (ScriptRecorderFactory.isDebugMode()) {
                System.out.println(getClass().getSimpleName()+".getScreen(): deadline failure");
            }
            // Falls back to the first full screen regardless of time, so the result can include
            // content captured after the deadline.
            sr = findLatestFullScreen(images, null);
        }
        if (sr != null) {
            srIndex = images.indexOf(sr);
            if (sr.isLoaded()) {
                latest = sr;
            } else {
                latestInProgress = sr;
            }
        }
        if (latest == null) {
            if (latestInProgress == null) {
                if (ScriptRecorderFactory.isDebugMode()) {
                    System.out.println(dump());
                }
                // Thrown when no full-screen entry is cached, for instance after
                // recorderDisabled() cleared both lists.
                throw new IllegalStateException("No full screen image found!");
            }
            // An entry not reported as loaded goes through joinLoadingThread(0) before its image
            // is drawn.
            latestInProgress.joinLoadingThread(0);
            latest = latestInProgress;
        }
        
        // The canvas takes the base entry's width and height.
        BufferedImage b = new BufferedImage(latest.width, latest.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(latest.img, null, 0, 0);

        // Append those update images which do not represent a full screen image
        for (int i=srIndex+1; i<images.size(); i++) {
            // Only entries after the base in time order are painted, each only if it has an image
            // and predates deadline, so newer content overwrites older.
            sr = images.get(i);
            if (sr.img != null && sr.time<deadline) {
                g.drawImage(sr.img, null, sr.x, sr.y);
            }
        }
        
        g.dispose(); // Does not cause the image to release its resources

        return b;
    }

    /**
     * Orders by time stamp, oldest first; equal stamps compare as equal, and since
     * Collections.sort is stable they keep their list order.
     */
    @Override
    public int compare(ScreenRect o1, ScreenRect o2) {
        if (o1.time == o2.time) {
            return 0;
        } else if (o1.time > o2.time) {
            return 1;
        } else {
            return -1;
        }
    }

}
