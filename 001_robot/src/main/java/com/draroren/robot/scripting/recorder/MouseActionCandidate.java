package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.imagecomparison.search.SearchImageComparisonModule2;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.TokenParser;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * This class contains various functionality for interactive Image Mode
 * recording, i.e.
 * <ul>
 *   <li>Searching for features and UI elements around the given mouse event
 *       coordinates in the given screen image.
 *   <li>Selecting the best candidate for an image template.
 *   <li>Saving templates for mouse actions.
 * </ul>
 */
class MouseActionCandidate implements Comparator<Rectangle>, Runnable {
	
	/**
	 * MessageFormat pattern; {0} is the day string and {1} a running number, e.g. "comp0315-3".
	 */
	private static final String COLLECTION_NAME_PATTERN = "comp{0}-{1}";
	
	/**
	 * Only argument {1} (the counter) is used, so saved files are named image1.png, image2.png and
	 * so on, whatever day string is passed.
	 */
	private static final String TEMPLATE_NAME_PATTERN = "image{1}.png";
	
	private static final String DAY_STRING;
	static {
		// Computed once at class load, so a recorder left running past midnight keeps the day it
		// started with.
		DateFormat f = new SimpleDateFormat("MMdd");
		DAY_STRING = f.format(new Date());
	}

	/** Size of the template used when no feature is found around the click point. */
	static final int DEFAULT_CROP_SIZE = 24;
	
	/** The maximum number of search matches and of feature candidates tested. */
	static final int MAX_SEARCH_MATCHES = 10;
	
	/** Minimum feature width and height in rapid and standard mode. */
	static final int MIN_SIZE_RAPID = 8;
	static final int MIN_SIZE_STANDARD = 8;
	/** In rapid search mode, the features must not be more than 11 px far from the click point. */
	static final int MAX_DISTANCE_RAPID = 11;
	static final int MAX_DISTANCE_STANDARD = 40;
	/** Maximum supported component size/width. */
	static final int MAX_SIZE = 50;
	/** The maximum side ratio for a feature. The candidates with a higher ratio
	 * are filtered out. */
	static final double MAX_SIDE_RATIO = 3.0;
	
	/**
	 * Static and shared by all instances, so collection numbers keep rising for the lifetime of
	 * the class and are never reused, even when the folder is gone.
	 */
	private static int componentNo = 1;
	
	private static int instanceCounter = 0;
	private final int instanceNo;
	private long analysisStartTime = -1;
	
	private FeatureCandidate rectangle;
	private FeatureCandidate bestRectangle;
	private File collection;
	private Point clickPoint, dropPoint;
	
	private final ScriptRecorderV4 owner;
	private MouseEvent e, drop;
	private final int type, clickCount;
	private BufferedImage screen;
	private List<BufferedImage> templates;
	private List<BufferedImage> screens;
	private List<String> reservedCollectionNames;
	private PendingCommand command;
	private ScreenImageCache imageCache;
	
	/**
	 * Set only by the presence of the "recorder.dumpData" system property; its value is ignored.
	 */
	private static boolean debugDumpMode = System.getProperty("recorder.dumpData") != null;
	private static File debugDumpFolder;
		
	/**
	 * Creates the dump folder lazily on first use. It picks the first "tprrecorder_<day>-N" in the
	 * temp directory that does not exist yet, so dumps from earlier runs are never mixed in.
	 */
	private static File getDumpFolder() {
		if (debugDumpFolder == null) {
			String tmp = System.getProperty("java.io.tmpdir");
			String prefix = "tprrecorder_" + DAY_STRING;
			int no = 1;
			do {
				debugDumpFolder = new File(tmp, prefix + "-" + no);
				no++;
			} while (debugDumpFolder.exists());
			debugDumpFolder.mkdirs();
		}
		return debugDumpFolder;
	}
			
	/**
	 * Returns the first "<prefix>-N<postfix>" file not yet present in the dump folder. It does not
	 * create the file, so two callers racing could pick the same name.
	 */
	private static File uniqueDumpFile(String prefix, String postfix) {
		File f = null;
		int no = 1;
		do {
			f = new File(getDumpFolder(), prefix + "-" + no + postfix);
			no++;
		} while (f.exists());
		return f;
	}
	
	/**
	 * Create a new instance.
     * @param source Source mouse event.
     * @param target Respective mouse event for action drag, may be {@code null}.
     * @param cache The cache of screen images for getting synchronized screen image and templates.
     * @param cmd
     *            The pending command for the entire operation. The pending
     *            command contains the data relevant for the recording of new
     *            command.
     */
	private MouseActionCandidate(int type, MouseEvent source, MouseEvent target, ScriptRecorderV4 owner,
			ScreenImageCache cache, PendingCommand cmd, int count) {
		this.owner = owner;
		e = source;
		clickPoint = source.getPoint();
		imageCache = cache;
		drop = target;
		this.type = type;
		this.clickCount = count;
		command = cmd;
		instanceNo = instanceCounter++;
		// This must come after clickPoint is set, because clamping the drop point is computed
		// relative to the click point.
		setDropLocation(target == null ? null : target.getPoint());
        // The per-instance reserved-name list is still null at this point, so only names that
        // already exist on disk are skipped.
        collection = getBestCollectionName(e);
	}
    
    /** Create a new Drag event. */
    public MouseActionCandidate(MouseEvent source, MouseEvent target, ScriptRecorderV4 owner,
                                    ScreenImageCache cache, PendingCommand cmd) {
        // A drag always records a click count of 1.
        this(MouseEvent.MOUSE_DRAGGED, source, target, owner, cache, cmd, 1);
    }
    
    /**
     * Create a new instance with the given click event and associated
     * script recorder.
     */
    public MouseActionCandidate(MouseEvent e, ScriptRecorderV4 owner,
                                    ScreenImageCache cache, PendingCommand cmd, int count) {
        this(MouseEvent.MOUSE_CLICKED, e, null, owner, cache, cmd, count);
    }
	
	/**
	 * Return the screen image associated with the mouse event, i.e. the image without
	 * any rectangle or markers representing the component used for the Click
	 * or Drag command.
	 * @return the screen image associated with the mouse event.
	 */
	BufferedImage getScreenImage() {
		// The screen is taken from the cache once, by the event timestamp, and reused afterwards,
		// so analysis and saving work on the same image.
		if (screen == null) {
			screen = imageCache.getScreen(e.getWhen());
		}
		return screen;
	}
	
	/**
	 * Return the template candidates extracted for this mouse event.
	 * @param screens If not null, the template screen will be put to this list.
	 * @return the template candidates extracted for this mouse event.
	 */
	private List<BufferedImage> getTemplates(List<BufferedImage> screens) {
		if (templates == null) {
			this.screens = new ArrayList<BufferedImage>();
			// A missing preference counts as false, so all template variants are saved.
			Boolean b = UserConfiguration.getInstance().getBoolean("recorder.interactiveSaveBestTemplateOnly");
			boolean singleImageMode = b != null && b;
			// The first call fixes both the template list and this.screens. Later calls return the
			// cached list even if the rectangle has changed since.
			templates = imageCache.getTemplates(rectangle, e.getWhen(), this.screens, singleImageMode);
			// The IllegalStateException is caught in run(), which cancels the pending command and
			// closes the recorder with this message.
			if (templates == null || templates.isEmpty())
				throw new IllegalStateException("No templates identified because the action was too quick!");
		}
		// The screens list is filled in parallel with the templates: entry i is the screen that
		// template i was cut from.
		if (screens != null)
			screens.addAll(this.screens);
		return templates;
	}  
	
	/**
     * Create the image comparison module that will be subsequently used for
     * searching the components. The number of matches is limited and overlaps
     * are filtered on the fly.
     *
     * @return The created image comparison module.
     */
    static ImageComparisonModule getSearchMethod() {
        // Tune the comparison method
        SearchImageComparisonModule2 im =
            (SearchImageComparisonModule2)ImageComparisonModuleFactory.getInstance().getModule("search2");
        // Capping the match count keeps the duplicity test quick. A candidate that reaches the cap
        // is treated as too ambiguous.
        im.setMatchCountLimit(MAX_SEARCH_MATCHES);
        im.setFilterOverlapsOnTheFly(true);
        return im;
    }
	
	/**
	 * Save all required images for this mouse event.
	 */
	void save() throws IOException {
		// Prepare recorder registry, if the registry runs
		RecorderHistoryRegistry rm = owner.getRapidModeRegistry();
		// Per-image registry records are written only while the registry is running.
		boolean recordToRegistry = rm != null && rm.isRunning();
		
		// Compute size and retrieve template images
		BufferedImage screenImage = getScreenImage();
		Dimension size = new Dimension(screenImage.getWidth(), screenImage.getHeight());
		// The screens list is collected only when the registry needs it, so
		// screens.get(imageIndex) below is reached only in that case.
		List<BufferedImage> screens = recordToRegistry  ? new ArrayList<BufferedImage>() : null;
		List<BufferedImage> images = getTemplates(screens);
		if (images == null || images.isEmpty())
			System.out.println(getLogPrefix() + ".save(): WARNING: no templates were returned by getTemplates()!");
		int cnt = 1;
		int imageIndex = 0;
		// This is read before the first save creates the folder, so the registry learns whether
		// this action created the collection.
		boolean hasToCreateCollection = !collection.exists();
		for (BufferedImage bi : images) {
			File f;
			// The loop skips existing names, so a collection that already holds image1.png
			// continues with image2.png.
			do { f = new File(collection, MessageFormat.format(MouseActionCandidate.TEMPLATE_NAME_PATTERN, DAY_STRING, cnt++)); }
			while (f.exists());
			TemplateImageBean.saveImage(f, size, bi, new Rectangle(rectangle), new Point(clickPoint));
			if (ScriptRecorderFactory.isDebugMode())
				System.out.println(getLogPrefix() + ".save(): Saved image as "+ f);
			if (recordToRegistry && imageIndex < screens.size())
				rm.record(screens.get(imageIndex), command, f, new Rectangle(rectangle), new Point(clickPoint), hasToCreateCollection);
			imageIndex++;
		}
        
        // Project listeners are notified on the event dispatch thread. save() normally runs on a
        // worker thread.
        if (EventQueue.isDispatchThread())
            ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED, null, collection);
        else
            EventQueue.invokeLater(new Runnable() {
               public void run() {
                    ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED, null, collection);
               }                   
            });
	}
	
	/**
	 * Analyze the screenshot and select the best crop area.
	 */
	void analyze() {
		analysisStartTime = System.currentTimeMillis();
		
		BufferedImage img = getScreenImage();
		Dimension d = new Dimension(img.getWidth(), img.getHeight());
		rectangle = getBestCropArea(e, img, d);
		// This is a separate copy. setRectangle() later changes only rectangle, which lets
		// testIfThereAreMultipleInstances() detect a manual adjustment.
		bestRectangle = new FeatureCandidate(rectangle);
		if (ScriptRecorderFactory.isDebugMode())
			System.out.println(getLogPrefix() + ".analyze(): Analysis finished in "+ (System.currentTimeMillis() - analysisStartTime) +"ms");
		analysisStartTime = -1;
	}
    
    /**
     * Create the rectangle with the bounds in which we will anticipate the component
     * so that the analysis is quicker.
     *
     * @param point Center point of the neighborhood.
     * @param image The image to be analyzed. The method ensures the
     *              returned rectangle is available in the image.
     * @return The rectangle with the bounds for the searched neighborhood.
     */
    Rectangle createNeighbourhoodRect(Point point, BufferedImage image) {
        int neighborhoodSize = 72;
        // For example, a click at (30,200) gives (-42,128,144,144), which is clipped against the
        // image to (0,128,102,144). Near an edge the area can shrink to nothing.
        Rectangle neighborhoodRect = new Rectangle(point.x - neighborhoodSize,
                                                   point.y - neighborhoodSize,
                                                   neighborhoodSize * 2,
                                                   neighborhoodSize * 2);
        // Ensure that the rectangle is available in the image
        return new Rectangle(image.getWidth(), image.getHeight()).intersection(neighborhoodRect);
    }
	
	/**
	 * Identify an area of the desktop screen that has the best suitability for
	 * automatic visual identification in future. The algorithm attempts to
	 * find a UI component or even other elements/features around the given 
	 * point.
	 * 
	 * @param e The event on which the identification should be done.
	 * @param image The desktop screen image.
	 * @return the rectangle that has the most suitability for automatic visual
	 * identification.
	 */
	private FeatureCandidate getBestCropArea(MouseEvent e, BufferedImage image, Dimension screenSize) {
		
		long start = System.currentTimeMillis();
		long time = 0;
		// Limits minSize and maxDistance
        RemoteDesktopClient cl = owner != null ? owner.getSource().getClient() : null;
		// Rapid limits apply only when a client is connected. Otherwise the standard, looser
		// distance is used.
		boolean rapidMode = cl != null && owner.getMode() == RecorderMode.RAPID;
		final int minSize = rapidMode ? MouseActionCandidate.MIN_SIZE_RAPID : MouseActionCandidate.MIN_SIZE_STANDARD;
		final int maxDistance = rapidMode ? MouseActionCandidate.MAX_DISTANCE_RAPID : MouseActionCandidate.MAX_DISTANCE_STANDARD;
		
		int x = e.getX(), y = e.getY();
		
		// Limit the search for UI components to the neighbourhood of the click point
        Rectangle neighborhoodRect = createNeighbourhoodRect(e.getPoint(), image);
        BufferedImage neighborhoodImage = image.getSubimage(neighborhoodRect.x,
                                                            neighborhoodRect.y,
                                                            neighborhoodRect.width,
                                                            neighborhoodRect.height);
		
		// Perform feature detection with decreasing thresholds in order to keep
		// the result quick if possible
		int[] thresholds = new int[] {25, 15, 10};
		List<FeatureCandidate> l = new ArrayList<FeatureCandidate>(6);
		FeatureCandidate r = null;
		thresh: for (int threshold : thresholds) {
			// Feature coordinates are relative to the sub-image until they are translated below.
			List<Rectangle> features = TemplateDetector.getFeatures(neighborhoodImage, threshold);
			if (ScriptRecorderFactory.isDebugMode()) {
				long t = System.currentTimeMillis();
				System.out.println(getLogPrefix() +".getBestCropArea(): Detected "+ (features == null ? 0 : features.size()) 
						+" features in the " + neighborhoodImage.getWidth() +"x"+ neighborhoodImage.getHeight() +" image for threshold= "
						+ threshold +" ("+ (t-start) +"ms)");
				time = t;
			}

			if (features != null && !features.isEmpty()) {
                // Translate the features to the global coordinates 
                for (Rectangle f : features)
                    f.translate(neighborhoodRect.x, neighborhoodRect.y);
                
				// Traverse twice - first, we only want to have the atomic 
				// elements and then only the unions
				for (int loop=0; loop<2; loop++) {
					
					for (int i=0; i<features.size(); i++) {
						boolean add = true;
						Rectangle f = features.get(i);
						
						// Filter out too small and large features
						if (f.width < minSize || f.width > MouseActionCandidate.MAX_SIZE) {
							add = false;
							if (ScriptRecorderFactory.isDebugMode()) {
							}
						} else if (f.height < minSize || f.height > MouseActionCandidate.MAX_SIZE) {
							add = false;
							if (ScriptRecorderFactory.isDebugMode()) {
							}
						}
						// Filter out areas that are thin and long, i.e. with
						// a side ratio of more than 3:1
						else {
							// A 30x9 feature gives 3.33 and is dropped, while 24x8 gives exactly
							// 3.0 and is kept. The size check above guarantees neither side is
							// zero here.
							double sideRatio =  f.width > f.height ? f.getWidth() / f.height : f.getHeight() / (f.width);
							if (sideRatio > MouseActionCandidate.MAX_SIDE_RATIO) {
								add = false;
								if (ScriptRecorderFactory.isDebugMode()) {
								}
							}
						}
						
						// Eliminate what is far from the point
						if (add) {
							// getDistance() returns a squared distance, so the root is taken here.
							// A click inside the rectangle gives 0. A click at (10,10) with the
							// rectangle starting at x=20 on the same row gives 10.
							double dist = Math.sqrt(getDistance(x, y, f));
							if (dist < maxDistance) {
								// Adjust size
								f.width--; f.height--;
								FeatureCandidate fc = new FeatureCandidate(f, dist, false);
								// Duplicates are dropped, as far as FeatureCandidate equality
								// goes.
								if (!l.contains(fc))
									l.add(fc);
							} else if (ScriptRecorderFactory.isDebugMode()) {
							}
						}						
					}
					
					// If we've arrived here without any candidate, analyze unions of 
					// intersecting features
					if (loop==0 && l.size() == 0) {
						features = TemplateDetector.getUnionsOfIntersections(features);
						if (ScriptRecorderFactory.isDebugMode())
							System.out.println("  There are " + (features == null ? 0 : features.size()) +" unions");
						if (features == null)
							break; // no unions exist
					}
					
					else {
						break; // found a feature
					}
				}
			}
			
			if (!l.isEmpty()) {
                // At least one set of features has been identified
				if (l.size() > 1)
					Collections.sort(l, this); // Sort by score
				if (ScriptRecorderFactory.isDebugMode()) {
					long t = System.currentTimeMillis();
					System.out.println(getLogPrefix() +".getBestCropArea(): Completed feature evaluation, there are "+ l.size() 
							+" applicable features (" + (t - time) +"ms)");
					time = t;
				}
				
				// Check for duplicity at the screen
				FeatureCandidate best = null;
				int bestMatchCnt = Integer.MAX_VALUE;
		        ImageComparisonModule im = getSearchMethod();
		        ScriptingContextImpl ctx = new ScriptingContextImpl();
                if (cl != null)
                    ctx.put("CONTEXT_CLIENT", cl);
                if (debugDumpMode) {
                    try {
                        File tmp = uniqueDumpFile("feature_screen", ".png");
                        ImageIO.write(image, "png", tmp);
                        System.out.println(getLogPrefix() + ": Performing feature detection on the screen at " + tmp);
                    } catch (IOException ioe) { ioe.printStackTrace(); }
                }
                
				// At most MAX_SEARCH_MATCHES candidates are searched on the full screen, in sorted
				// order.
				for (int i=0; i<MAX_SEARCH_MATCHES && i<l.size(); i++) {
					FeatureCandidate f = l.get(i);
					long ct = System.currentTimeMillis();
					if (ScriptRecorderFactory.isDebugMode()) {
						String msg = getLogPrefix() +".getBestCropArea(): Performing \"search2\" of ["+ f.x +","+ f.y +"," +f.width +","+ f.height +"]";
						if (image != null)
							msg += ", variance=" + EdgeBoundsDetector.getContrast(image, f) 
                                                 + ", contrast="+ EdgeBoundsDetector.getNormalizedContrast(image, f)
												 + ", colors="+ EdgeBoundsDetector.getColorCount(image, f);
						System.out.print(msg +"... ");
					}
					// The variables are cleared so that a match count from the previous candidate
					// cannot be read for this one.
					ctx.getVariables().clear();
                    BufferedImage template = image.getSubimage(f.x, f.y, f.width, f.height);
					// The search covers the whole screen, not only the neighbourhood, at a 50%
					// pass rate.
					im.compare(image, null, template, null, ctx, 0.5f);

					int cnt = ctx.getVariableAsInt("_SEARCH_MATCH_COUNT");
					f.count = cnt;
					if (ScriptRecorderFactory.isDebugMode()) {
						long t = System.currentTimeMillis();
						System.out.println("done, " + cnt +" matches ("+ (t-ct) +"ms)"
                                           + ", overlaps=" + ((SearchImageComparisonModule2)im).hasOverlaps()
                                           + ", maxHitsReached=" + ((SearchImageComparisonModule2)im).hasMaxCountBeenReached());
						ct = t;
					}
                    if (debugDumpMode) {
                        try {
                            File tmp = uniqueDumpFile("feature_template", ".png");
                            ImageIO.write(template, "png", tmp);
                            System.out.println(getLogPrefix() + ": Wrote feature identified template to " + tmp);
                        } catch (IOException ioe) { ioe.printStackTrace(); }
                    }
                    
					// A candidate found exactly once on the screen is unambiguous and is taken at
					// once.
					if (cnt == 1) {
						r = f;
						break;
					}
					// Select the most matching candidate
					else if (!((SearchImageComparisonModule2)im).hasMaxCountBeenReached() && cnt < bestMatchCnt) {
						// Do not select this candidate if has produced too many matches 
						// because it could be attributed to different location of a repeating element.
						best = f;
						bestMatchCnt = cnt;
					}	
				}
                
                // Outside of rapid mode fall back to the best candidate
                if (r == null && !rapidMode)
					r = best;
		
				if (r != null)
					break thresh;
			}
		}

		if (r == null) {
			// Could not find anything, use the default crop size around the click point
            r = new FeatureCandidate(new Rectangle(Math.max(0, e.getX() - DEFAULT_CROP_SIZE / 2),
                                     Math.max(0, e.getY() - DEFAULT_CROP_SIZE / 2),
                                     DEFAULT_CROP_SIZE,
                                     DEFAULT_CROP_SIZE),
                                     0.0);
			// run() detects this flag and records the command with passrate 100.
			r.setDefaultCropArea(true);
			// Make sure the image is within the screen bounds
	        if (screenSize != null)
	        	r.setBounds(new Rectangle(screenSize).intersection(r));
		}
			
		if (ScriptRecorderFactory.isDebugMode()) {
			long t = System.currentTimeMillis();
			System.out.println(getLogPrefix() +".getBestCropArea(): Completed screen analysis in "+ (t - start) +"ms");
			time = t;
		}
			
		return r;
	}

	/**
	 * This returns the squared distance from the point to the rectangle, which is 0 inside it. A
	 * point at (0,0) against a rectangle at (3,4) gives 9+16=25.
	 */
	private double getDistance(int x, int y, Rectangle r) {
		int right = (r.x + r.width);
		int bottom = (r.y + r.height);
		int distX = 0;
		if (x < r.x)
			distX = r.x - x;
		else if (x > right)
			distX = x - right;
		int distY = 0;
		if (y < r.y)
			distY = r.y - y;
		else if (y > bottom)
			distY = y - bottom;
		return Math.pow(distX, 2) + Math.pow(distY, 2);
		
	}
	
	private String getLogPrefix() {
		StringBuilder b = new StringBuilder(getClass().getSimpleName());
		b.append("#").append(instanceNo);
		if (analysisStartTime >= 0)
			b.append("[t+").append(System.currentTimeMillis() - analysisStartTime).append("ms]");
		return b.toString();
	}
	
	/**
	 * It loops until a name is neither reserved by this instance nor present on disk. Every
	 * attempt consumes a componentNo.
	 */
	private File getBestCollectionName(MouseEvent e) {
		File templatePath = ProjectBean.getCurrentTemplatePath();
		File f = null;
		do {
			f = null;
			String name = MessageFormat.format(COLLECTION_NAME_PATTERN, DAY_STRING, componentNo++);
			if (reservedCollectionNames == null || !reservedCollectionNames.contains(name))
				f = new File(templatePath, name);
		} while (f == null || f.exists());
		return f;
	}
	
	/**
	 * Prepares the runnable. The collection name is reserved and, if the
	 * recorder history registry runs, it is set as the change listener
	 * of the pending command.
	 * @return this runnable.
	 */
	Runnable prepareRunnable() {
		if (reservedCollectionNames == null)
			reservedCollectionNames = new ArrayList<String>();
        // The name stays reserved until run() finishes; the finally block releases it.
        reservedCollectionNames.add(getCollection().getName());
		
		RecorderHistoryRegistry rm = owner.getRapidModeRegistry();
		if (rm != null && rm.isRunning()) {
			command.setChangeListener(rm);
		}
		return this;
	}

	/** 
	 * Perform the template evaluation, save the templates and populate
	 * the pending command.
	 */
	public void run() {
		try {
			// Analyze the screen and select the best rectangle
			if (ScriptRecorderFactory.isDebugMode())
				System.out.println(getLogPrefix() +".run(): Starting image analysis...");
			analyze();

			Map<String,Object> params = new HashMap<String,Object>();

			// If we've fallen back to the default crop area, require an exact match
			if (rectangle.isDefaultCropArea())
				params.put("passrate", "100");

			// Test if there are multiple instances of the selected rectangle in the
			// search image
			List<Rectangle> l = new ArrayList<Rectangle>();
			if (ScriptRecorderFactory.isDebugMode())
				System.out.println(getLogPrefix() +".run(): Testing whether there are multiple instances...");
			int number = testIfThereAreMultipleInstances(l, params);
			if (number > 1)
				params.put("number", Integer.toString(number));

			// Save the template images
			if (ScriptRecorderFactory.isDebugMode())
				System.out.println(getLogPrefix() +".run(): Saving...");
			save();

			if (ScriptRecorderFactory.isDebugMode())
				System.out.println(getLogPrefix() +".run(): Inserting command...");
			populateCommand(params);
		} catch (IllegalStateException e) {
			// The message is captured in a final variable so that the EDT runnable can pass it to
			// owner.exit().
			final String err = e.getMessage(); // report the error on the EDT
			cancelCommand();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					owner.exit(err);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			cancelCommand();
			// The finally block still runs after this return, so the reservation is released and
			// recorded events are replayed.
			return;
		} finally {
			// Remove collection name from the reserved ones
			reservedCollectionNames.remove(getCollection().getName());
			// Replay is skipped once the recorder has been disabled, for example after exit()
			// above.
			if (owner.isEnabled())
				owner.replayRecordedEvents();
		}
	}

	void populateCommand(Map<String,Object> params) {
		command.setCommand(createCommand(params));
	}
	
	void cancelCommand() {
		PendingCommand cmd = command;
		// Only a command that has not been populated yet is removed from the dispatcher queue.
		if (cmd != null && !cmd.isPopulated()) {
			if (ScriptRecorderFactory.isDebugMode())
				System.out.println(getLogPrefix() +".cancelCommand(): Canceling the pending command");
			CommandDispatcher dispatcher = owner.dispatcher;
			if (dispatcher != null)
				// Remove the pending command from the queue
				owner.dispatcher.remove(cmd);
		}
	}
	
	boolean testIfCollectionContainsImage(List<Rectangle> matches, int[] number, File[] matchingFile)
	throws IOException, IllegalStateException {
		return contains(getScreenImage(), collection, matches, number, matchingFile);
	}
	
	/**
	 * This returns true when an image in the collection matches the screen near the click point.
	 * It throws when an image matches only elsewhere, and returns false when nothing matches or
	 * the folder does not exist.
	 */
	boolean contains(BufferedImage screen, File collection, List<Rectangle> outRects, int[] number, File[] matchingFile)
	throws IOException, IllegalStateException {
		if (collection.exists()) {			
			List<File> li = CompareToCommand.retrieveImagesFromFolder(collection);
			if (li != null && !li.isEmpty()) {
				ImageComparisonModule im = getSearchMethod();
				ScriptingContextImpl ctx = new ScriptingContextImpl();
				List<Rectangle> l = new ArrayList<Rectangle>();
				for (File f : li) {
					l.clear();
					BufferedImage template = ImageIO.read(f);
                    im.compare(screen, null, template, null, ctx, 0.5f);

					int cnt = ctx.getVariableAsInt("_SEARCH_MATCH_COUNT");
					if (cnt > 0) {
						List<Point> lp = ctx.getSearchHits();
						boolean exit = false;
						for (int i=0; lp != null && i<lp.size(); i++) {
							Point p = lp.get(i);
							Rectangle r = new Rectangle(p.x, p.y, template.getWidth(), template.getHeight());
							l.add(r);
							if (!exit) {
								r = new Rectangle(r);
								// A hit counts as the clicked component when the click lies within
								// 5 px of its bounds.
								r.grow(5, 5);
								if (r.contains(clickPoint)) {
									exit = true;
									if (number != null && number.length > 0)
										number[0] = i + 1;
								}
							}
						}
						// outRects and matchingFile describe the first image with any hit, even
						// when that leads to the exception below.
						if (matchingFile != null && matchingFile.length > 0)
							matchingFile[0] = f;
						if (outRects != null)
							outRects.addAll(l);
						if (exit)
							return true;
						else
							throw new IllegalStateException("The collection already contains an image called '"+ f.getName() +"' which can be found " +
									"on the current screen but seems to be different from the selected component. Adding of a new " +
									"component to the collection could make the search results ambiguous. We recommend you to go back and " +
									"change the target collection.");
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Test if there are multiple instances of the current rectangle and, if so,
	 * return the number of the instance that has been pressed.
	 * 
	 * @param matches The list to be populated with the locations of the matches.
	 * @param params The map of parameters of the command; the "passrate" value,
	 * 		if present, is used for the search.
	 * @return the index of the instance that was pressed in the image or -1
	 * 		if there are no duplicit instances.
	 */
	int testIfThereAreMultipleInstances(List<Rectangle> matches, Map<String,Object> params) {
		BufferedImage screen = getScreenImage();
		List<BufferedImage> cropImages = getTemplates(null);
		// Re-test for duplicities only if the rectangle has been adjusted or if it 
		// did not produce a single match previously.
		boolean rectMismatch = bestRectangle.equals(rectangle) ? bestRectangle.count != 1 : true;
		// The default pass rate is 50%, the same as the feature search.
		float passRate = .50f;
		Object o = params.get("passrate");
		if (o != null) {
			// "passrate" is stored as a percentage string, e.g. "100" becomes 1.0.
			passRate = Float.parseFloat(o.toString()) / 100f;
		}
		matches.clear();
		if (cropImages != null && rectMismatch) {
	        ImageComparisonModule im = getSearchMethod();
	        ScriptingContextImpl ctx = new ScriptingContextImpl();
			for (BufferedImage template : cropImages) {
                im.compare(screen, null, template, null, ctx, passRate);
	
				int cnt = ctx.getVariableAsInt("_SEARCH_MATCH_COUNT");
				if (cnt > 1) {
					// Retrieve matches locations
					List<Point> lp = ctx.getSearchHits();
					for (Point p : lp)
						matches.add(new Rectangle(p.x, p.y, template.getWidth(), template.getHeight()));
					// This returns the 1-based position of the selected rectangle among the hits,
					// or 0 when no hit has exactly its bounds.
					return matches.indexOf(rectangle) + 1;
				}
			}
		}
		// -1 means either at most one match per template or that the test was skipped.
		return -1; // no duplicities
	}
	
	Rectangle getRectangle() {
		return rectangle;
	}

	void setRectangle(Rectangle rectangle) {
		// The bounds are changed in place, so the FeatureCandidate flags, such as the default-crop
		// flag, are kept.
		this.rectangle.setBounds(rectangle);
	}

	File getCollection() {
		return collection;
	}
	
	void setCollection(File coll) {
		collection = coll;
	}
	
	Point getClickPoint() {
		return clickPoint;
	}

	void setClickPoint(Point clickPoint) {
		this.clickPoint = clickPoint;
	}

	public int compare(Rectangle o1, Rectangle o2) {
		// The score difference is scaled by 100 and truncated, so scores closer than 0.01 compare
		// as equal. It assumes both arguments are FeatureCandidate instances.
		return (int)(100d * (((FeatureCandidate)o1).score - ((FeatureCandidate)o2).score));
	}
	
	public int getClickCount() {
		return clickCount;
	}
	
	public int getButton() {
		return e.getButton();
	}

	public int getMouseEventType() {
		return type;
	}

	public Point getDropLocation() {
		return dropPoint;
	}
	
	public final void setDropLocation(Point p) {
		if (p != null) {
			// If connected, keep the drag target within the bounds of the remote desktop
			RemoteDesktopClient cl = owner.getSource().getClient();
			if (cl != null && cl.isConnected()) {
				Rectangle screen = new Rectangle(cl.getDesktopWidth(), cl.getDesktopHeight());
				// If connected, the drop point is clamped into the remote desktop along the line
				// from the click point. It is then truncated to whole pixels.
				Point2D p2 = Utils.getDragTargetWithinBounds(screen, clickPoint, p);
				p = new Point((int)p2.getX(), (int)p2.getY());
			}
		}
		dropPoint = p;
	}
	
	String createCommand(Map<String,Object> params) {
		switch (type) {
			case MouseEvent.MOUSE_CLICKED:
				return createClickCommand(params);
			case MouseEvent.MOUSE_DRAGGED:
				return createDragCommand(params);
			default:
				throw new IllegalArgumentException("Illegal mouse event type of " + type);
		}
	}
	
	private String createClickCommand(Map<String,Object> params) {
		StringBuilder s = new StringBuilder("Click ");
		s.append("image ");
		File f = getCollection();
		
		String collection = f.getName();
		// If the user has rerun the recording in a different location than in the original one,
		// change the path relative to the current editor - if possible
		try {
			// Failures while resolving the relative path are only printed, and the plain
			// collection name is used instead.
			EditorPnl ed = MainFrame.getInstance().getActiveEditor();
			if (ed != null) {
				TestScriptInterpret ti = ed.getTestScript();
				if (ti instanceof EditorFriendlyInterpret) {
					CharSequence cs = ((EditorFriendlyInterpret)ti).getTemplatePath(ed.getEditor().getCaretPosition(), false, true);
					if (cs != null && cs instanceof String) {
						File tPath = new File(cs.toString());
						String relPath = Utils.getRelativePath(f, tPath);
						if (relPath != null)
							collection = relPath;
					}
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		collection = Utils.escapeUnescapedDoubleQuotes(collection);				
		// The template value is quoted only when it contains whitespace, after any unescaped
		// double quotes have been escaped.
		if (Utils.containsWhiteSpace(collection))
			s.append("template").append("=\"").append(collection).append("\"");
		else
			s.append("template").append("=").append(collection);
		
		TokenParser parser = TokenParserImpl.getParser();
		// Button 1 is the default and is left out of the command.
		if (getButton() != 1)
			s.append(' ').append("button").append('=').append(parser.buttonToString(getButton()));
		String modifiers = parser.modifiersToString(e.getModifiersEx());
		if (modifiers.length()>0)
			s.append(' ').append("modifiers").append('=').append(modifiers);
		if (getClickCount() > 1)
			s.append(' ').append("count").append('=').append(getClickCount());
		// Extra parameters such as passrate and number are always written quoted, in map iteration
		// order.
		if (params != null && params.size() > 0) {
			for (String param : params.keySet())
				s.append(' ').append(param).append("=\"").append(params.get(param)).append('"');
		}
		
		return s.toString();	
	}
	
	private String createDragCommand(Map<String,Object> params) {
		StringBuilder s = new StringBuilder("Drag ");
		s.append("image ");
		File f = getCollection();
		
		String collection = f.getName();
		// If the user has rerun the recording in a different location than in the original one,
		// change the path relative to the current editor - if possible
		try {
			EditorPnl ed = MainFrame.getInstance().getActiveEditor();
			if (ed != null) {
				TestScriptInterpret ti = ed.getTestScript();
				if (ti instanceof EditorFriendlyInterpret) {
					CharSequence cs = ((EditorFriendlyInterpret)ti).getTemplatePath(ed.getEditor().getCaretPosition(), false, true);
					if (cs != null && cs instanceof String) {
						File tPath = new File(cs.toString());
						String relPath = Utils.getRelativePath(f, tPath);
						if (relPath != null)
							collection = relPath;
					}
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		collection = Utils.escapeUnescapedDoubleQuotes(collection);				
		if (Utils.containsWhiteSpace(collection))
			s.append("template").append("=\"").append(collection).append("\"");
		else
			s.append("template").append("=").append(collection);
		
		TokenParser parser = TokenParserImpl.getParser();
		if (getButton() != 1)
			s.append(' ').append("button").append('=').append(parser.buttonToString(getButton()));
		String modifiers = parser.modifiersToString(e.getModifiersEx());
		if (modifiers.length()>0)
			s.append(' ').append("modifiers").append('=').append(modifiers);
		if (getClickCount() > 1)
			s.append(' ').append("count").append('=').append(getClickCount());
		if (params != null && params.size() > 0) {
			for (String param : params.keySet())
				s.append(' ').append(param).append("=\"").append(params.get(param)).append('"');
		}

		// Drop point
		Point p = new Point(dropPoint.x - e.getX(), dropPoint.y - e.getY());
		s.append(' ').append("shift").append('=').append(parser.pointToString(p));

		return s.toString();	
	}

}
