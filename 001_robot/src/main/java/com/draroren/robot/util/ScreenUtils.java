package com.draroren.robot.util;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides utility methods for screen operations.
 * 
 */
public class ScreenUtils implements ImageObserver {
	/**
	 * Fully transparent magenta. In the ARGB captures the gaps between displays stay see-through,
	 * while the RGB channels still read as magenta.
	 */
	private static final Color EMPTY_SPACE_COLOR = new Color(Color.MAGENTA.getRed(), Color.MAGENTA.getGreen(), Color.MAGENTA.getBlue(), 0);
			
	/** Singleton instance. */
	private static ScreenUtils instance = new ScreenUtils();
	
	/** Stores information about screen devices. */
	private static final List<ScreenEntry> screens = Collections.synchronizedList(new ArrayList<ScreenUtils.ScreenEntry>(4));
	
	/** The bounds of the primary display. */
	private static final Rectangle primaryDisplayBounds = new Rectangle();
	
	/** The bounds of the whole virtual screen (union of all displays). */
	private static final Rectangle screenBounds = new Rectangle();
	
	/** Default Robot class. */
	private static SoftReference<Robot> robot;
	
	/** Debugs the code. */
	public static final boolean debug = false;
			
	/**
	 * Private constructor.
	 */
	private ScreenUtils() {
	}

	/**
	 * Detects the screen devices on first use and stores the results.
	 */
	private static void checkDevices() {
		// The list is filled only once, and only an empty list triggers detection. Display changes
		// after the first call are not picked up.
		synchronized(screens) {
			if (screens.isEmpty()) {
				GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
				Rectangle screen = null;
				int i = 0;
				for (GraphicsDevice device : devices) {
					ScreenEntry e = new ScreenEntry(device, i++);
					Rectangle bounds = e.getScreenRectangle();
					if (e.isPrimary()) {
						primaryDisplayBounds.setBounds(bounds);
						// The primary display goes to position 0, so screen number 1 and
						// getDefaultRobot() refer to it. Other devices keep their enumeration
						// order.
						screens.add(0, e); // first position
					} else {
						screens.add(e); // last position
					}
					// Example: displays (0,0,1920,1080) and (-1280,0,1280,1024) give a virtual
					// screen of (-1280,0,3200,1080). The origin can be negative.
					screen = screen == null ? bounds : screen.union(bounds);
				}
				screenBounds.setBounds(screen);
			}
		}
	}

	/**
	 * Stores information about a single screen.
	 *
	 */
	private static class ScreenEntry {
		final GraphicsDevice device;
		final java.awt.Rectangle screenRect;
		final boolean primary;
		/**
		 * Enumeration order as reported by the environment. It differs from the list position
		 * whenever the primary is not the first device.
		 */
		final int index;
		
		ScreenEntry(GraphicsDevice device, int index) {
			this.device = device;
			java.awt.Rectangle bounds = null;
			for (java.awt.GraphicsConfiguration cfg : device.getConfigurations()) {
				// A device's rectangle is the union of the bounds of all its configurations.
				bounds = (bounds == null ? new java.awt.Rectangle(cfg.getBounds()) : bounds.union(cfg.getBounds()));
			}
			this.screenRect = bounds;
			this.primary = device.equals(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice());
			this.index = index;
		}

		/**
		 * Every entry returns the same shared robot from ScreenUtils.getRobot().
		 */
		synchronized Robot getRobot() {
			return ScreenUtils.getRobot();
		}

		Rectangle getScreenRectangle() {
			return new Rectangle(screenRect);
		}

		boolean isPrimary() {
			return primary;
		}
		
		@Override
		public String toString() {
			if (device != null) {
				return "Device #" + index + ": id=\"" + device.getIDstring() + "\", primary=" + isPrimary() + ", mode=" + device.getDisplayMode().getWidth() + "x" + device.getDisplayMode().getHeight()
						+ " " + device.getDisplayMode().getBitDepth() + "-bit colors, rect=[" + screenRect.x + "," + screenRect.y + "," + screenRect.width + "," + screenRect.height + "]"
						+ ", configs=" + device.getConfigurations().length;
			}
			return super.toString();
		}
	}
		
	/**
	 * Returns the shared robot, creating it if necessary.
	 * @return a java.awt.Robot object.
	 */
	private static synchronized Robot getRobot() {
		// The robot is held softly, so the garbage collector may drop it under memory pressure. It
		// is then recreated on the next call.
		SoftReference<Robot> ref = robot;
		Robot r = null;
		if (ref != null) {
			r = ref.get();
		}
		if (r == null) {
			try {
				r = new Robot();
				robot = new SoftReference<Robot>(r);
			}
			catch (AWTException ex) {
				// On AWTException the trace is printed and null is returned.
				ex.printStackTrace();
			}
		}
		return r;
	}
	
	/**
	 * Returns the color that will be used to fill empty space outside the physical screens.
	 * @return the empty space color.
	 */
	public static Color getEmptySpaceColor() {
		return EMPTY_SPACE_COLOR;
	}
	
	/**
	 * Returns the default screen robot.
	 * @return a java.awt.Robot object.
	 */
	public static Robot getDefaultRobot() {
		synchronized(screens) {
			checkDevices();
			return screens.get(0).getRobot();
		}
	}
	
	/**
	 * Returns a robot responsible for the specified point. The point must be in AWT 
	 * screen coordinates in a multi-monitor emvironment.
	 * @param awtScreenCoords the point in AWT coordinate system - as it is returned for example from MouseInfo.getPointerInfo().getLocation() or java.awt.Component.getLocationOnScreen().
	 * @param converted if not null, then the method sets coordinates of this point into java.awt.Robot coordinate system.
	 * @return a java.awt.Robot object or null if no robot was found.
	 */
	public static Robot getRobot(Point awtScreenCoords, Point converted) {
		synchronized(screens) {
			checkDevices();
			if (awtScreenCoords == null) {
				return getDefaultRobot();
			}
			// Check individual devices
			int x = awtScreenCoords.x;
			int y = awtScreenCoords.y;
			for (ScreenEntry se : screens) {
				Rectangle r = se.getScreenRectangle();
				if (r.contains(x, y)) {
					if (converted != null) {
						converted.x = toRobotX(x);
						converted.y = toRobotY(y);
					}
					return se.getRobot();
				}
			}
			// Reached when the point lies on no display, for example in a gap beside a
			// shorter display.
			return null;
		}
	}
	
	/**
	 * Returns the number of physical displays.
	 * @return the number of physical displays.
	 */
	public static int getScreenCount() {
		synchronized(screens) {
			checkDevices();
			return screens.size();
		}
	}
	
	/**
	 * Returns the number of display rows in the virtual screens.
	 * @return the number of display rows in the virtual screens.
	 */
	public static int getScreenRows() {
		// There is at least one row, even with no displays.
		int rows = 1;
		synchronized(screens) {
			checkDevices();
			List<Rectangle> l = new ArrayList<Rectangle>();
			for (ScreenEntry se : screens) {
				l.add(se.getScreenRectangle());
			}
			// Sort by rows first
			Collections.sort(l, new RectangleComparator(1));
			Rectangle top = null;
			for (Rectangle r : l) {
				if (top == null) {
					top = r;
					continue;
				}
				// A new row starts only when a display begins at or below the bottom of the
				// current row's reference display. Two 1080-high displays at y=0 and y=1080 count
				// as 2 rows. Displays at y=0 and y=200 count as 1.
				if (r.y >= (top.y + top.height)) {
					top = r;
					rows++;
				}
			}
		}
		return rows;
	}
	
	/**
	 * Returns a java.awt.GraphicsDevice for the specified screen. 
	 * @param screen the screen number. Note that the numbers start with 1, i.e. the primary screen number is 1.
	 * @return a java.awt.GraphicsDevice object.
	 * @throws IllegalArgumentException if the specified screen number is outside the range of available screens.
	 */
	public static GraphicsDevice getScreenDevice(int screen) {
		synchronized(screens) {
			checkDevices();
			ScreenEntry se = getScreenEntry(screen);
			if (se != null) {
				return se.device;
			}
			return null;
		}
	}
	
	/**
	 * Returns bounds for the specified screen. 
	 * @param screen the screen number. Note that the numbers start with 1, i.e. the primary screen number is 1.
	 * @return a java.awt.Rectangle object.
	 * @throws IllegalArgumentException if the specified screen number is outside the range of available screens.
	 */
	public static Rectangle getScreenRect(int screen) {
		// Throws IllegalArgumentException for numbers outside 1..getScreenCount().
		return getScreenEntry(screen).getScreenRectangle();
	}
	
	/**
	 * Returns the geometry of the virtual screen.
	 */
	public static Rectangle getScreenRect() {
		Rectangle bounds = null;
		synchronized(screens) {
			checkDevices();
			bounds = new Rectangle(screenBounds);
		}
		return bounds;
	}
	
	/**
	 * Returns a screen entry for the specified screen.
	 * @param screen the screen number starting with 1.
	 * @return the screen entry.
	 * @throws IllegalArgumentException if the screen number is out of range.
	 */
	private static ScreenEntry getScreenEntry(int screen) {
		synchronized(screens) {
			checkDevices();
			// Screen numbers are 1-based positions in the list, where number 1 is the primary.
			// This is not the enumeration index.
			if (screen < 1 || screen > screens.size()) {
				throw new IllegalArgumentException("Illegal screen number of " + screen + ": there " + (screens.size() == 1 ? "is one screen only" : "are " + screens.size() + " screens only"));
			}
			return screens.get(screen-1);
		}
	}
	
	/**
	 * Captures the contents of the current screen in its current configuration.
	 * This method works only for a single screen.
	 * @param screen the screen number. Note that the numbers start with 1, i.e. the primary screen number is 1.
	 * @return a java.awt.Image object containing the captured image.
	 */
	public static BufferedImage getScreenImage(int screen) {
		// A single robot captures every display, using that display's rectangle in virtual screen
		// coordinates.
		return getRobot().createScreenCapture(getScreenEntry(screen).getScreenRectangle());
	}
	
	/**
	 * Captures the contents of the screen as a java.awt.Image object. This method creates an image with the bounds 
	 * of the entire screen area, i.e. the size of the resulting image will be larger than a single screen is
	 * a multi-screen environment.<br>
	 * An empty space between screens is filled with the empty space color (see {@link #getEmptySpaceColor()}).
	 * @return a java.awt.Image object containing the captured image.
	 */
	public static BufferedImage getScreenImage() {
		List<ScreenEntry> copy;
		synchronized(screens) {
			checkDevices();
			copy = new ArrayList<ScreenUtils.ScreenEntry>(screens);
		}
		
		Rectangle bounds = screenBounds;
		// The image covers the whole virtual screen. Areas that no display covers keep the
		// transparent fill.
		BufferedImage bi = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(EMPTY_SPACE_COLOR);
		g.fillRect(0, 0, bounds.width, bounds.height);
		Robot robot = getRobot();
		for (ScreenEntry se : copy) {
			Rectangle r = se.getScreenRectangle();
			BufferedImage screen = robot.createScreenCapture(r);
			// Subtracting the virtual origin gives image coordinates. With origin -1280, a display
			// at x=-1280 is drawn at 0 and one at x=0 is drawn at 1280.
			g.drawImage(screen, null, toRobotX(r.x), toRobotY(r.y));
		}
		g.dispose();
		return bi;
	}

	/**
	 * Captures image from the specified screen and area. Note that creating a screen capture is a blocking operation on 
	 * some platforms (e.g. on MacOS X). Therefore it is recommended to capture the whole screen into an image and reuse the 
	 * image if multiple portions have to be captured from the same screen.
	 * @param screen the screen number or 0 indicating the entire virtual screen. 
	 * @param rect the area to capture. If null, the whole screen is captured.
	 * @param rectIsRobotRect true if the area is in the java.awt.Robot coordinate system (relative to the selected screen
	 * if a single screen is specified), false if it is in the screen coordinates.
	 */
	public static BufferedImage getScreenImage(Integer screen, Rectangle rect, boolean rectIsRobotRect) {
		// A null screen or a value of 0 or less selects the whole virtual screen.
		boolean singleScreen = screen != null && screen > 0;  
		if (rect == null) {
			return singleScreen ? getScreenImage(screen) : getScreenImage();
		}
		else {
			List<ScreenEntry> copy;
			synchronized(screens) {
				checkDevices();
				if (singleScreen) {
					copy = new ArrayList<ScreenUtils.ScreenEntry>();
					ScreenEntry se = getScreenEntry(screen);
					copy.add(se);
				}
				else {
					copy = new ArrayList<ScreenUtils.ScreenEntry>(screens);
				}
			}
			
			if (rectIsRobotRect) {
				if (singleScreen) {
					Rectangle r = copy.get(0).getScreenRectangle();
					// A robot rectangle for a single screen is relative to that display. Example:
					// (10,20) on a display at (1920,0) becomes (1930,20).
					rect = new Rectangle(rect.x + r.x, rect.y + r.y, rect.width, rect.height);
				}
				else {
					rect = new Rectangle(ScreenUtils.toScreenX(rect.x), ScreenUtils.toScreenY(rect.y), rect.width, rect.height);
				}
			}

			// Width and height must be positive, otherwise the BufferedImage constructor throws
			// IllegalArgumentException.
			BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(EMPTY_SPACE_COLOR);
			g.fill(new Rectangle(rect.width, rect.height));
			Robot robot = getRobot();
			for (ScreenEntry se : copy) {
				Rectangle r = se.getScreenRectangle();
				// Each display contributes only its overlap with the requested area. Parts outside
				// every display keep the empty space color, and drawing is offset by the area's
				// own origin.
				Rectangle intersection = r.intersection(rect);
				if (!intersection.isEmpty()) {
					BufferedImage screenImage = robot.createScreenCapture(intersection);
					g.drawImage(screenImage, null, intersection.x - rect.x, intersection.y - rect.y);
				}
			}
			g.dispose();
			return bi;
		}
	}
	
	/**
	 * Transforms a screen X coordinate to a java.awt.Robot X coordinate.
	 * @param screenX the screen x coordinate.
	 * @return the X coordinate in the java.awt.Robot coordinate system.
	 */
	public static int toRobotX(int screenX) {
		synchronized(screens) {
			checkDevices();
			// Robot coordinates start at the top-left of the virtual screen. With origin -1280,
			// screen x -1280 maps to 0 and screen x 0 maps to 1280. toScreenX reverses this.
			return screenX - screenBounds.x;
		}
	}

	/**
	 * Transforms a screen Y coordinate to a java.awt.Robot Y coordinate.
	 * @param screenY the screen y coordinate.
	 * @return the Y coordinate in the java.awt.Robot coordinate system.
	 */
	public static int toRobotY(int screenY) {
		synchronized(screens) {
			checkDevices();
			return screenY - screenBounds.y;
		}
	}
	
	/**
	 * Transforms a java.awt.Robot X coordinate to a screen x coordinate.
	 * @param robotX the X coordinate in the java.awt.Robot coordinate system.
	 * @return the screen x coordinate.
	 */
	public static int toScreenX(int robotX) {
		synchronized(screens) {
			checkDevices();
			return robotX + screenBounds.x;
		}
	}
	
	/**
	 * Transforms a java.awt.Robot Y coordinate to a screen y coordinate.
	 * @param robotY the Y coordinate in the java.awt.Robot coordinate system.
	 * @return the screen y coordinate.
	 */
	public static int toScreenY(int robotY) {
		synchronized(screens) {
			checkDevices();
			return robotY + screenBounds.y;
		}
	}
		
	/**
	 * Returns the display rectangle within the current screen configuration that 
	 * encloses the specified AWT screen coordinates.
	 * @param x x coord
	 * @param y y coord
	 * @return the display rectangle containing the point or null if no such display exists
	 * or x,y coordinates are not within the range of any display
	 */
	public static Rectangle getDisplayRectForPoint(int x, int y) {
		synchronized(screens) {
			checkDevices();
			for (ScreenEntry se : screens) {
				Rectangle r = se.getScreenRectangle();
				// The first display containing the point wins, and a copy of its rectangle is
				// returned.
				if (r.contains(x, y)) {
					return r;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns a display rectangle that intersects the specified rect in the most extensive way.
	 * @param rect the rectangle in the AWT coordinates.
	 * @return the display rectangle in the AWT coordinates with the largest intersection with the rect,
	 * or null if the rect intersects no display.
	 */
	public static Rectangle getDisplayRectForRect(Rectangle rect) {
		synchronized(screens) {
			checkDevices();
			Rectangle match = null;
			Rectangle matchIntersection = null;
			for (ScreenEntry se : screens) {
				Rectangle r = se.getScreenRectangle();
				Rectangle intersection = r.intersection(rect);
				if (intersection != null && !intersection.isEmpty()) {
					// A display wins only with a strictly larger overlap area. On a tie the
					// earlier display stays, so the primary is preferred.
					if (match == null || (matchIntersection.width * matchIntersection.height < intersection.width * intersection.height)) {
						matchIntersection = intersection;
						match = r;
					}
				}
			}
			if (match != null) {
				return new Rectangle(match);
			}
			return null;
		}
	}
	
	/**
	 * Returns a list of screens that intersect the specified rectangle.
	 * @param rect the rectangle
	 * @return a list of screens that intersect the specified rectangle. If empty, then the rectangle is completely outside
	 * of the physical screens.
	 */
	public static List<Integer> getScreensForRect(Rectangle rect) {
		List<Integer> l = new ArrayList<Integer>();
		synchronized(screens) {
			checkDevices();
			for (ScreenEntry se : screens) {
				Rectangle r = se.getScreenRectangle();
				if (r.intersects(rect)) {
					// These numbers come from the list positions that getScreenEntry uses, not
					// from the enumeration index.
					l.add(screens.indexOf(se) + 1);
				}
			}
		}
		return l;
	}
	
	/**
	 * Returns a compatible copy of the given image.
	 * @param image the image to copy
	 * @param copyPixels if true, then pixels from the source are copied to the new image, else empty image is returned
	 * @return the newly created image
	 */
	public static BufferedImage createCompatibleCopy(Image image, boolean copyPixels) {
		// Alpha is detected only for BufferedImage. Any other Image gets an RGB copy.
		int type = BufferedImage.TYPE_INT_RGB;
		if (image instanceof BufferedImage && ((BufferedImage) image).getColorModel().hasAlpha()) {
			type = BufferedImage.TYPE_INT_ARGB;
		}
		// If the size is not known yet, getWidth/getHeight return -1 and the constructor throws.
		BufferedImage imgCopy = new BufferedImage(image.getWidth(instance), image.getHeight(instance), type);
		if (copyPixels) {
			Graphics2D g = imgCopy.createGraphics();
			g.drawImage(image, 0, 0, instance);
			g.dispose();
		}
		return imgCopy;
	}
	
	/**
	 * The image observer does nothing in this case. It is only used to avoid nullpointer exceptions when rendering images.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Returning true asks for further updates, which are then ignored.
		return true;
	}
	
	/**
	 * Tests if full screen capture is supported on the system.
	 * @return true if full screen capture is available, false otherwise
	 */
	public static boolean isFullScreenCaptureSupported() {
		synchronized(screens) {
			checkDevices();
			// macOS never reports support. Other non-Windows systems report it only with a single
			// display. Windows asks the primary device.
			if (Utils.isMac()) {
				return false;
			}
			else if (!Utils.isWindows()) {
				return screens.size() <= 1;
			}
			
			return (!screens.isEmpty() && screens.get(0).device.isFullScreenSupported());
		}
	}
	
	/**
	 * Returns the top-left display.
	 * @param rect java.awt.Rectangle to store the display's bounds in or null if only the device is to be returned. The bounds 
	 * will be copied into the provided rectangle.
	 * @return the top-left screen device.
	 */
	public static GraphicsDevice getTopLeftScreen(Rectangle rect) {
		synchronized(screens) {
			checkDevices();
			ScreenEntry top = null;
			for (ScreenEntry se : screens) {
				if (top == null) {
					top = se;
				}
				else if (top.getScreenRectangle().x >= se.getScreenRectangle().x && top.getScreenRectangle().y >= se.getScreenRectangle().y) {
					top = se;
				}
			}
			if (rect != null) {
				rect.setBounds(top.getScreenRectangle());
			}
			return top.device;
		}
	}
	
	/**
	 * Shows the given window over the whole screen.
	 * @param w the window
	 * @return true if the window was successfully set fullscreen
	 */
	public static boolean setFullScreenWindow(Window w) {
		// On macOS, failures of the reflective calls are ignored and the standard full-screen path
		// below still runs.
		GraphicsDevice gd = getTopLeftScreen(null);
		if (Utils.isMac()) {
			try {
				// Enable full screen mode in the window on MacOS
				Class<?> util = Class.forName("com.apple.eawt.FullScreenUtilities");
				Method method = util.getMethod("setWindowCanFullScreen", new Class<?>[]{Window.class, boolean.class});
				method.invoke(util, w, true);
				
				// Full screen window if the arg w is not null
				if (w != null) {
					Class<?> application = Class.forName("com.apple.eawt.Application");
					method = application.getMethod("requestToggleFullScreen", new Class<?>[]{Window.class});
					Object applicationObject = application.newInstance();
					method.invoke(applicationObject, w);
				}
			} catch (Throwable e) {
			}
		}
		if (gd.isFullScreenSupported()) {
			// Passing null leaves full-screen mode on that device.
			gd.setFullScreenWindow(w);
			return true;
		}
		return false;
	}
}
