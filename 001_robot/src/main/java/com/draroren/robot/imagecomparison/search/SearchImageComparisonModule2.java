/*
 * Finds every placement of a template image inside a desktop image, either by exact pixel matching
 * at pass rate 1 or, below 1, by checking that the average colours of small pixel blocks agree
 * within a tolerance. setBaseImage may rescale the template from the scale parameter and desktop
 * sizes, then loads its pixels and block size. compareToBaseImage then builds an anchor (a colour
 * or a block picked from the template histogram), calls indexOf repeatedly to collect matches in
 * scan order, and filters overlaps, sorts the matches and publishes coordinates into the scripting
 * context. Fuzzy matches record a total colour difference in matchParams, which drives both
 * overlap filtering and best-first sorting; exact matches record nothing, so those two steps leave
 * exact results as found. The class also supplies plugin metadata, parameter parsing, UI
 * preferences, pass-rate constants and widening of screen-update rectangles by the template size.
 */
package com.draroren.robot.imagecomparison.search;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.ImageScalingUtility;
import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ConstantSupportingModule;
import com.draroren.robot.imagecomparison.DesktopSizeConsumer;
import com.draroren.robot.imagecomparison.ExtendedSearchCapabilities;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageUpdateObserver;
import com.draroren.robot.imagecomparison.MultiPassModule;
import com.draroren.robot.imagecomparison.SimilarityDrivenModule;
import com.draroren.robot.imagecomparison.histogram.ImageHistogram;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationKeys;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Template pixels, the template rectangle r, the heuristic anchor fields, pxcnt, stop and
 * failedPixels are inherited and shared by every search method here. The Comparator<Rectangle>
 * side ranks fuzzy matches by their stored colour difference.
 */
public class SearchImageComparisonModule2 extends ExactSearchModule
       implements ImageComparisonModule, 
                  ExtendedSearchCapabilities,
                  ConfigurationKeys, Stoppable, 
                  Measurable,
                  Plugin, ExtendedParamsObject, 
                  Configurable, ImageUpdateObserver,
                  AdvancedImageComparisonModule,
                  ConstantSupportingModule,
                  Comparator<Rectangle>,
                  SimilarityDrivenModule,
                  DesktopSizeConsumer,
                  MultiPassModule {

    /**
     * Maximum number of loaded pixel rows.
     */
    protected int MAX_LOADED_PIXEL_ROWS = 200;
    
    /**
     * Upper bound on matches collected per search; the default leaves the count effectively
     * unlimited. The search loop stops calling indexOf once this many points are gathered, and
     * hasMaxCountBeenReached then reports true.
     */
    protected int maxHits = Integer.MAX_VALUE;
    
    /**
     * Denominator for getProgress: the number of template positions in the searched area plus the
     * initial pxcnt head start, set at the start of every compareToBaseImage.
     */
    float offsetCount;
    /**
     * Seeds pxcnt scaled by the square of the pass rate, e.g. 2000 at pass rate 1 and 500 at 0.5,
     * so progress starts above zero; the same amount is added to offsetCount to keep the ratio
     * below 1.
     */
    final int histogramDelayInSearchCycles = 2000;
    
    /**
     * When false, compareToBaseImage resets the heuristics instead of building them.
     */
    private boolean enableHeuristics = true;
    /**
     * Parsed parameters keyed by lowercase name: sort maps to a String and scale to a
     * List<Number>. Stays null until setParameters is first called, in which case no scaling
     * happens and sorting defaults to best.
     */
    private Map<String,Object> params;
    /**
     * Template-size rectangles of the final matches of the last search, in their final order.
     */
    private List<Rectangle> hits;
    /**
     * Width and height of the blocks whose colour sums the fuzzy search compares; set in
     * setBaseImage from AREA_SIZE and the template size.
     */
    private int stepX, stepY;

    /**
     * Total colour difference per fuzzy match. indexOf stores it under the Integer pixel index,
     * and compareToBaseImage moves it under the match Point, which is the key compare() looks up
     * through Rectangle.getLocation(). Cleared at the start of every search.
     */
    protected Map<Object, double[]> matchParams = new HashMap<>();
    /**
     * Share of the smaller rectangle two matches must overlap before removeDuplicates treats them
     * as one hit; at 1 or above any overlap counts.
     */
    protected float overlapTolerance = 0.1f;
    protected boolean filter = true;
    protected boolean sort = true;
    protected boolean createVariables = true;
    /**
     * Largest allowed difference between template and desktop block averages per colour channel,
     * recomputed from the pass rate on every search.
     */
    protected int tolerance;

    /**
     * Nominal block edge in pixels for the fuzzy search; smaller templates shrink the block in
     * setBaseImage.
     */
    private int AREA_SIZE = 4;

    /**
     * Appended to the errors raised when the STRETCH or PROPORTIONAL modes lack desktop sizes.
     */
    private static final String FIX_HINT = "Right click the image in the Project View and select the \"Fix image properties...\" item to fix it.";

    @Override
    public String getMethodName() {
        return "search2";
    }
    
    /**
     * Divides pxcnt by offsetCount and caps the result at 0.99 while the search runs; once
     * postProcessingFinished is set it reports 0. Before the first search offsetCount is 0, so the
     * result is 0 as well.
     */
    @Override
    public float getProgress() {
        if (offsetCount > 0) {
            float p = super.pxcnt / offsetCount;
            return postProcessingFinished ? 0 : Math.min(p, .99f);
        }
        return 0;
        
    }

    @Override
    public String getMethodDescription() {
        return "Search for a template in an image using pixel comparison.";
    }

    public int getMatchCountLimit() {
        return maxHits;
    }

    public void setMatchCountLimit(int maxMatches) {
        this.maxHits = maxMatches;
    }
    
    /**
     * Loads the template and searches in one call, storing nanosecond timestamps around the
     * phases.
     */
    @Override
    public float compare(Image desktopImage, Rectangle area, 
                         Image image, String methodParams, 
                         ScriptingContext repository, 
                         float passRate) {

        startTime = System.nanoTime();
        
        setBaseImage(image);
        
        heurTime = System.nanoTime();
        float result = compareToBaseImage(desktopImage, area, methodParams, repository, passRate);

        // The template pixel array is released once the result is known; indexOf and the
        // heuristics read pixels, so a later search needs setBaseImage again.
        this.pixels = null;
        endTime = System.nanoTime();
        return result;
        
    }

    /**
     * indexOf reads the tolerance through this method rather than the field, so a subclass can
     * supply its own value.
     */
    protected int getTolerance() {
        return tolerance;
    }

    /**
     * Analyzes the base image and prepares it for image comparison.
     * @param img 
     */
    @Override
    public void setBaseImage(Image img) { 

        // Scaling applies only after setParameters has supplied a scale list.
        if (params != null) {
            List<Number> l = (List<Number>)params.get(PARAM_SCALE);
            if (l != null && !l.isEmpty()) {
                // A multi-scale list is meant to be split by getConfigurations into single-scale
                // parameter sets; this method accepts only one factor.
                if (l.size() > 1) {
                    throw new IllegalArgumentException("Can't execute comparison for a list of scales! Use a single scale instead.");
                }
                // Must have one scale - it can be negative or positive
                double scaleW = l.get(0).doubleValue();
                double scaleH = scaleW;
                // Negative values are mode codes from SCALES rather than factors: -1 stretches
                // each axis on its own, -2 keeps the aspect ratio.
                if (scaleW < 0) {

                    // The scale is actually the mode
                    if (scaleW == SCALES.get(SCALE_VALUE_STRETCH)) {
                        // Both desktop sizes come from setDesktopSize; needsDesktopSize tells the
                        // caller they are needed for these modes.
                        if (desktopCurrent == null) {
                            throw new IncompleteImageMetadataException("Can't perform the STRETCH operation: the current desktop size is not properly set.\n"
                                                                     + "The image was either created outside of Robot or with v3 or lower.\n\n"
                                                                     + FIX_HINT, 0, null); 
                        }
                        if (desktopOrig == null) {
                            throw new IncompleteImageMetadataException("Can't perform the STRETCH operation: the original desktop size is not properly set.\n"
                                                                     + "The image was either created outside of Robot or with v3 or lower.\n\n"
                                                                     + FIX_HINT, 0, null); 
                        }
                        // Dimension.getWidth returns double, so these are real ratios: an original
                        // desktop of 1280x1024 and a current one of 1920x1080 give 1.5 and
                        // 1.0546875.
                        scaleW = (desktopCurrent.getWidth() / desktopOrig.getWidth());
                        scaleH = (desktopCurrent.getHeight() / desktopOrig.getHeight()); 
                        
                    } else if (scaleW == SCALES.get(SCALE_VALUE_PROPORTIONAL)) {
                        if (desktopCurrent == null) {
                            throw new IncompleteImageMetadataException("Can't perform the PROPORTIONAL operation: the current desktop size is not properly set.\n"
                                                                     + "The image was either created outside of Robot or with v3 or lower.\n\n"
                                                                     + FIX_HINT, 0, null); 
                        }
                        if (desktopOrig == null) {
                            throw new IncompleteImageMetadataException("Can't perform the PROPORTIONAL operation: the original desktop size is not properly set.\n"
                                                                     + "The image was either created outside of Robot or with v3 or lower.\n\n"
                                                                     + FIX_HINT, 0, null); 
                        }
                        scaleW = (desktopCurrent.getWidth() / desktopOrig.getWidth());
                        scaleH = (desktopCurrent.getHeight() / desktopOrig.getHeight()); 
                        // The smaller ratio is used for both axes so the template keeps its
                        // proportions; for the example above both become 1.0546875.
                        scaleW = scaleH = Math.min(scaleW, scaleH); 
                    } else {
                        throw new IllegalArgumentException("Illegal scale value: " + scaleW);
                    }
                }
                
                // Positive factors and resolved modes both arrive here; a factor of exactly 1 on
                // both axes leaves the image untouched.
                if (scaleW != 1.0 || scaleH != 1.0) {
                    BufferedImage bi = Utils.getBufferedImage(img);                    
                    // Target size is rounded to whole pixels, e.g. a 100x40 template stretched by
                    // 1.5 and 1.0546875 becomes 150x42.
                    int w = (int)Math.round((bi.getWidth()*scaleW));
                    int h = (int)Math.round(bi.getHeight()*scaleH);
                    img = ImageScalingUtility.scale(Utils.getBufferedImage(img), 8, w, h);
                }
            }
        }
        
        // The rectangle covers the whole, possibly rescaled, template; setPixelsFromImage loads
        // its pixels and returns whether the template has transparency.
        Rectangle r = new Rectangle(0, 0, img.getWidth(SearchImageComparisonModule.imgConsumer), img.getHeight(SearchImageComparisonModule.imgConsumer));
        hasTransparency = setPixelsFromImage(img, r);
        
        // Blocks are AREA_SIZE square unless the template is narrower, in which case the missing
        // width is added to the height: a 2-pixel-wide template gives stepX 2 and a stepY of up to
        // 6. Both values are still capped by the template size.
        stepX = Math.min(AREA_SIZE, r.width);
        stepY = Math.min(AREA_SIZE + (AREA_SIZE - stepX), r.height);
        // Heuristics are reset for every new template; compareToBaseImage rebuilds them when
        // isHeuristicsDefined reports none.
        resetHeuristics();
    }
    
    /**
     * Per-block colour sums of the template, indexed by the template pixel index of each block's
     * top-left corner. Only those entries are filled, by prepareAreaAverages, and only the fuzzy
     * branch of indexOf reads them.
     */
    protected int ar[], ag[], ab[];
    
    /**
     * @param desktopImage
     * @param area Image area.
     * @param methodParams
     * @param repository Script repository.
     * @param passRate Pass rate <0;1> which determines how much deviation from the original colors is permitted to classify the match as "matching".
     * @return Percentage of match.
     */
    @Override
    public float compareToBaseImage(Image desktopImage, Rectangle area, 
                                    String methodParams, 
                                    ScriptingContext repository, 
                                    float passRate) {
        
        // The shared image consumer is needed to read the desktop size below.
        if (SearchImageComparisonModule.imgConsumer == null) {
            throw new IllegalStateException("Search image comparison module is not properly initialized!");
        }
          
        // Per-channel tolerance on block averages: pass rate 1 gives 0, and 0.5 gives round(127.5
        // / 3) = round(42.5) = 43.
        tolerance = Math.round(255f * (1f - passRate)/3f);
      
        String sortMode = PARAM_SORT_BEST;
        
        if (params != null && params.containsKey(PARAM_SORT)) {
            sortMode = (String)params.get(PARAM_SORT);
        }

        // Heuristics are built lazily: on the first search after a template change, or when a
        // fuzzy search needs the block sums that an earlier exact build did not create.
        if (isEnableHeuristics()) {
            if (!isHeuristicsDefined() || (passRate < 1f && ar == null)) {
                rebuildHeuristics(passRate); 
            }
        } else {
            resetHeuristics();
        }

        // Per-search result flags are cleared so that values from a previous run do not leak into
        // this one.
        stop = false;
        overlaps = false;
        maxHitsReached = false;
        postProcessingFinished = false;
        matchParams.clear();

        pxcnt = (int)(histogramDelayInSearchCycles * passRate * passRate);
        
        Rectangle fullRect = new Rectangle(0, 0, 
                desktopImage.getWidth(SearchImageComparisonModule.imgConsumer), 
                desktopImage.getHeight(SearchImageComparisonModule.imgConsumer));
        
        // Clipping the area to the desktop keeps every later index inside the pixel array fetched
        // below.
        if (area == null) {
            area = fullRect;
        } else {
            area = area.intersection(fullRect);
        }
        
        // Example: a 1024x768 area with a 100x50 template gives 924 * 718 = 663432 positions, plus
        // a 500 head start at pass rate 0.5.
        offsetCount = (area.width - r.width) * (area.height - r.height) + pxcnt;
       
        // Only the location of this rectangle is used below, as the origin added to match
        // coordinates.
        Rectangle rect = new Rectangle(area.x, area.y, area.width, 
                                       Math.min(area.height, r.height + MAX_LOADED_PIXEL_ROWS));
        
        List<Point> pts = new ArrayList<>();        
        // Optimization: Pass the array image pixels to avoid getting them in every indexOf() call
        int source[] = null;
        if (source == null) {
            // Pixels of the clipped area only, row-major with area.width pixels per row; indexOf
            // returns indexes into this array.
            source = Utils.getPixels(desktopImage, area);
        }
        // Each call resumes one pixel after the previous hit, so matches arrive in scan order, top
        // row first and then left to right. The loop ends when indexOf returns -1 or maxHits
        // points are collected.
        for (int pos=indexOf(source, 0, area, passRate); 
             pos >= 0 && pts.size() < maxHits; 
             pos=indexOf(source, pos + 1, area, passRate)) {
            // Converts the area-relative index back to desktop coordinates using the area width
            // and origin.
            Point pt = getPointFromPixelIndex(pos, area.width, rect.getLocation());
            pts.add(pt);
            // Only fuzzy matches have an entry; it is moved from the Integer index key to the
            // Point key that compare() expects.
            double mp[] = matchParams.get(pos);
            if (mp != null) {
                matchParams.remove(pos);
                matchParams.put(pt, mp);
            }

            // With on-the-fly filtering, overlapping duplicates are pruned after every new hit;
            // the overlaps flag is then never set.
            if (isFilterOverlapsOnTheFly()) {
                pts = filterResults(pts, r);
            }
        }
        
        // Equal to maxHits means the loop may have stopped early, not that the area held exactly
        // that many matches.
        maxHitsReached = pts.size() == maxHits;
        
        // Filtering after the search runs once over all hits; overlaps becomes true when it
        // dropped at least one.
        if (filter && !stop && !isFilterOverlapsOnTheFly()) {
            int size = pts.size();
            pts = filterResults(pts, r);
            overlaps = size != pts.size();
        }

        // best ranks by stored colour difference, none keeps scan order, and the other modes are
        // handled by PointComparator. Exact matches have no stored difference, so best leaves them
        // in scan order.
        if (sort && !stop) {
            if (PARAM_SORT_BEST.equalsIgnoreCase(sortMode)) {
                pts = sortResultsByBestMatch(pts, r); 
            } else if (!PARAM_SORT_NONE.equals(sortMode)){
                Collections.sort(pts, new PointComparator(sortMode));
            }
        }
        
        // hits is rebuilt on every search and stays empty when variables are not created or the
        // search was stopped.
        hits = new ArrayList<>();
        if (repository != null) {
            // The context receives a synchronized view of the final point list even when variables
            // are not created.
            repository.put("SEARCH_COORD_LIST", Collections.synchronizedList(pts));
        }
        if (createVariables && !stop) { 
        
            // Without a context the variables go into a throwaway map, so hits is still filled.
            Map variables = repository == null ? new HashMap<>() : repository.getVariables();
            if (pts.size() > 0) {
                
                for (int i=0; i < pts.size(); i++) {
                    Point p = pts.get(i);
                    // Numbering starts at 1: the first match becomes _SEARCH_X_1 and _SEARCH_Y_1,
                    // the second _SEARCH_X_2 and _SEARCH_Y_2, and so on.
                    String suffix = "_" + (i + 1);
                    variables.put("_SEARCH_X" + suffix, p.x);
                    variables.put("_SEARCH_Y" + suffix, p.y);
                    hits.add(new Rectangle(p.x, p.y, r.width, r.height));
                }
                // The unsuffixed variables copy the first match in the final order, which is the
                // best one when sorting by best.
                variables.put("_SEARCH_X", variables.get("_SEARCH_X_1"));
                variables.put("_SEARCH_Y", variables.get("_SEARCH_Y_1"));
            } else {
                // Coordinates of -1 signal that nothing matched.
                variables.put("_SEARCH_X", -1);
                variables.put("_SEARCH_Y", -1);
            }
            variables.put("_SEARCH_MATCH_COUNT", pts.size());
        }
        // The failed-pixel map is kept only when the inherited map exists; it is rebuilt against
        // the final hits using pixels of the whole desktop, not just the area.
        if (failedPixels != null && !stop) {
            failedPixels.clear();
            failedPixels.putAll(createFailedPixelMap(hits, Utils.getPixels(desktopImage, fullRect), fullRect, pixels));
        }
        
        // From here on getProgress reports 0.
        postProcessingFinished = true;
        // A stop overrides the result; otherwise 1 means at least one hit and 0 means none.
        return stop ? 0 : pts.size() > 0 ? 1f : 0f;
        
    }
    
    /**
     * Chooses the anchor from which every comparison in indexOf starts. At pass rate 1 it takes
     * the first colour of the histogram's sorted list and the first template pixel with that
     * colour; otherwise prepareAreaAverages fills the block sums and returns the start index of
     * the block whose colours are least frequent in the histogram.
     */
    @Override
    public void rebuildHeuristics(float passRate) {
        ImageHistogram h = super.createHistogram();
        histTime = System.nanoTime();

        if (passRate == 1) {
            int l[] = h.getSortedListOfColors(1);
            heurPixelColor = l[0];
            // The scan stops at the first occurrence, so the anchor is the topmost, then leftmost,
            // template pixel of that colour.
            int le = pixels.length;
            for (int i=0; i < le; i++) {
                if (pixels[i] == heurPixelColor) {
                    heurPixelIndex = i;
                    break;
                }
            }
            setHeurIndex(heurPixelIndex);
        } else {
            setHeurIndex( prepareAreaAverages(h));
        }
        // Marks the heuristics as built, so compareToBaseImage skips this rebuild on later
        // searches unless the block sums are missing.
        heuristicsDefined = true;
    }

    @Override
    public boolean isSecondImageRequired() {
        return true;
    }

    @Override
    public boolean isMethodParamsSupported() {
        return false;
    }

    public boolean isEnableHeuristics() {
        return enableHeuristics;
    }

    public void setEnableHeuristics(boolean enableHeuristics) {
        this.enableHeuristics = enableHeuristics;
    }

    /** Plugin methods **/
    
    @Override
    public String getCode() {
        // The name of the search method as used in the compareto_<CODE> command
        return "search2";
    }

    @Override
    public String getDisplayName() {
        return "Enterprise Image Search version 2";
    }

    @Override
    public String getDescription() {
        return "Search image comparison algorithm optimized for typical remote desktop appearance.";
    }

    @Override
    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    @Override
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    @Override
    public int[] getVersion() {
        return Utils.getVersion();
    }

    @Override
    public Class getImplementedInterface() {
        // Return the type of interface implemented by this plugin.
        return ImageComparisonModule.class;
    }
    
    /*
     * Returns true if the application must restart itself to finalize the 
     * plugin installation.
     */
    @Override
    public boolean requiresRestart() {
        return true;
    }
    
    @Override
    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }
    
    @Override
    public Date getDate() {
        return Utils.getReleaseDate();
    }
    
    @Override
    public String getUniqueId() {
        return "T-Plan_Robot_Enterprise_native_Search_image_comparison_module_enterprise_v2"; 
    }

    @Override
    public int[] getLowestSupportedVersion() {
        return Utils.getVersion();
    }

    @Override
    public String getMessageBeforeInstall() {
        return null;
    }

    @Override
    public String getMessageAfterInstall() {
        return null;
    }

    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException { }

    @Override
    public void setConfiguration(UserConfiguration cfg) {}

    /**
     * No preferences are contributed; a new empty list is returned on every call.
     */
    @Override
    public List<Preference> getPreferences() {
        List<Preference> l = new ArrayList<>();
        
        return l;
    }

    public static final String PARAM_SORT = "sort";
    public static final String PARAM_SORT_NONE = "none";
    public static final String PARAM_SORT_BEST = "best";
    public static final String PARAM_SORT_TOPMOST = "top";
    public static final String PARAM_SORT_RIGHTMOST = "right";
    public static final String PARAM_SORT_LEFTMOST = "left";
    public static final String PARAM_SORT_BOTTOMMOST = "bottom";
    /**
     * SORT_DESCS is matched to SORT_MODES by position, so both lists must keep the same order;
     * getVisualParameters pairs them as display values and values.
     */
    final static List<String> SORT_MODES = Arrays.asList(PARAM_SORT_BEST, PARAM_SORT_NONE,PARAM_SORT_LEFTMOST, PARAM_SORT_RIGHTMOST, PARAM_SORT_TOPMOST, PARAM_SORT_BOTTOMMOST);
    final static List<String> SORT_DESCS = Arrays.asList("\"best\" - Best match first", "\"none\" - No sorting (natural order)", "\"left\" - Leftmost match first", "\"right\" - Rightmost match first", "\"top\" - Topmost match first", "\"bottom\" - Bottommost match first");
    public static final String PARAM_SCALE = "scale";
    
    /**
     * Insertion-ordered table of named scale values shown by the scale preference. Its negative
     * entries are also the only negative values setParameters accepts and the mode codes
     * setBaseImage resolves.
     */
    final static Map<String,Float> SCALES = new LinkedHashMap<>();
    
    static {
        // Negative values indicate that the image should be resized to match the current desktop size
        SCALES.put("No scaling", 1f);
        SCALES.put("Stretch", -1f);
        SCALES.put("Proportional", -2f);
    }
    /**
     * Keys into SCALES; they must equal the names used in the static block above.
     */
    final static String SCALE_VALUE_NO_SCALE = "No scaling";
    final static String SCALE_VALUE_STRETCH = "Stretch";
    final static String SCALE_VALUE_PROPORTIONAL = "Proportional";
    
    @Override
    public List<String> getParameters() {
        return Arrays.asList(PARAM_SORT, PARAM_SCALE);
    }

    @Override
    public List<String> getParameterValues(String parameterName) {
        // Only sort has a closed set of values; scale takes any number or semicolon-separated
        // list, so null is returned for it and for unknown names.
        if (parameterName.equalsIgnoreCase(PARAM_SORT)) {            
            return SORT_MODES;
        }
        // Scale is "free parameter"
        return null;
    }

    /**
     * Replaces the whole parameter map on every call, so a parameter left out now loses its
     * earlier value. Names match case-insensitively and unknown names are ignored.
     */
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
        params = new HashMap<>();
        if (paramsAndValues != null) {
            for (String key : paramsAndValues.keySet()) {
                String value = paramsAndValues.get(key);
                if (key.equalsIgnoreCase(PARAM_SORT)) {
                    
                    // Values are checked and stored in lowercase, e.g. "Top" is accepted and
                    // stored as "top".
                    if (value == null || !SORT_MODES.contains(value.toLowerCase())) {
                        throw new IllegalArgumentException(getDisplayName() + ": Illegal sort parameter value: " + value);
                    }
                    params.put(key.toLowerCase(), value.toLowerCase());
                } else if (key.equalsIgnoreCase(PARAM_SCALE)) {
                    try {
                        List<Number> l = new ArrayList<>();
                        // Several factors may be separated by semicolons, e.g. "1;1.5" becomes [1,
                        // 1.5]; setBaseImage rejects more than one, while getConfigurations
                        // expands them.
                        String ss[] = value.split(";");
                        for (String s : ss) {
                            Number n = TokenParserImpl.getParser().parseNumber(s, PARAM_SCALE);
                            // Negative numbers are mode codes and must equal a value in SCALES, so
                            // only -1 and -2 pass; non-negative factors are not range-checked
                            // here.
                            if (n.doubleValue() < 0) {
                                boolean ok = false;
                                for (Float f : SCALES.values()) {
                                    // f is unboxed, so this is a numeric float comparison.
                                    if (f == n.floatValue()) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (ok == false) {
                                    throw new IllegalArgumentException("Illegal scale value of '" + n + "'!");
                                }
                            } 
                            l.add(n);
                        }
                        params.put(key.toLowerCase(), l);
                    } catch (IllegalArgumentException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("Invalid scale value: " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * Describes the two parameters for the UI, grouped under one container. Sort is a select-only
     * choice showing SORT_DESCS for the SORT_MODES values with best as default; scale offers the
     * named SCALES entries, a range of 0 to 10 and a default of 1.
     */
    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<>();
        Preference p;
        String container="Image Search Parameters";
        
        p = new Preference(PARAM_SORT, 0, "Result Sort Mode", "<html><body>Image Search v2 locates components on the screen by template image(s).<br/>See the <a href=\"http://localdoc/scripting/commref.html#compareto_search2\">Image Search v2</a> specification for details.</body></html>");
        p.setPreferredContainerName(container);
        p.setSelectOnly(true);
        p.setDisplayValues(SORT_DESCS);
        p.setValues(SORT_MODES);
        p.setDefaultValue(PARAM_SORT_BEST);
        l.add(p);
        p = new Preference(PARAM_SCALE, 28, "Scale factor(s)", null);
        p.setPreferredContainerName(container);
        p.setDisplayValuesTable(SCALES);
        p.setMaxValue(10);
        p.setMinValue(0);
        p.setDefaultValue(1);
        l.add(p);
        
        return l;
    }
    
    @Override
    public String getShortDescription() {
        return getMethodDescription();
    }
    
    @Override
    public String getLongDescription() {
        return getDescription();
    }

    /**
     * Turns changed screen rectangles into regions worth searching again: every template position
     * that overlaps an update lies inside the update grown by the template size on each side.
     * Grown rectangles are clipped to comparisonRect when one is given. Rectangles contained in
     * another are dropped, and then intersecting pairs are merged until a full pass merges
     * nothing.
     */
    @Override
    public List<Rectangle> processUpdate(List<Rectangle> updatedRects, Rectangle comparisonRect, Dimension templateSize) {
        // 1) Expand each rectangle by template size in both directions
        // 2) Remove duplicates and merge overlaps
        List<Rectangle> l = new ArrayList<>();
        int tw = templateSize.width;
        int th = templateSize.height;
        for (Rectangle update : updatedRects) {
            // Growth is clamped at 0 on the left and top only, e.g. update (50,60,10,10) with a
            // 30x20 template becomes (20,40,70,50).
            int nx = Math.max(0, update.x-tw);
            int ny = Math.max(0, update.y-th);
            Rectangle nr = new Rectangle(nx, 
                                         ny, 
                                         update.x+update.width+tw-nx, 
                                         update.y+update.height+th-ny);
            if (comparisonRect != null) {
                nr = comparisonRect.intersection(nr);
            }
            l.add(nr);
        }
        
        // 0 Eliminate rectangles completely included in any other
        ArrayList<Rectangle> nl = new ArrayList<>(l);
        boolean change = false;
        for (int i=0; i < l.size()-1; i++) {
            Rectangle r1 = l.get(i);
            for (int j=i+1; j < l.size(); j++) {
                Rectangle r2 = l.get(j);

                if (nl.contains(r2) && nl.contains(r1)) {
                    if (r2.contains(r1)) {
                        nl.remove(r1);
                    } else if (r1.contains(r2)) {
                        nl.remove(r2);
                    }
                }
            }
        }
        l.clear();
        l.addAll(nl);
        
        // 1 Merge overlaps        
        do {
            change = false;
            for (int i=0; i < l.size()-1; i++) {
                Rectangle r1 = l.get(i);
                for (int j=i+1; j < l.size(); j++) {
                    Rectangle r2 = l.get(j);
                    // only when both still exist - not previously eliminated
                    if (nl.contains(r2) && nl.contains(r1) && r1.intersects(r2)) {
                        Rectangle union = r2.union(r1); 
                        // A pair merges only when the union wastes little space: two 10x10
                        // rectangles overlapping by half give a 15x10 union of 150, below 1.1 *
                        // 200 = 220, so they merge.
                        if (union.width*union.height < 1.1f*(r1.width*r1.height + r2.width*r2.height)) {
                            nl.remove(r2);
                            nl.remove(r1);
                            nl.add(union);
                            change = true;
                        } 
                    }
                }
            }
            // l is refreshed from nl so the next pass sees the merged rectangles; the do-while
            // ends after a pass without merges.
            l.clear();
            l.addAll(nl);
        } while (change);
        
        return l;
    }

    /**
     * Null before any search; otherwise the list built by the last compareToBaseImage.
     */
    @Override
    public List<Rectangle> getHits() {
        return hits;
    }

    @Override
    public boolean isTrackingOfFailedPixelsSupported() {
        return true;
    }

    
    /**
     * Returns the index, in the area's row-major pixel array, of the top-left corner of the next
     * matching template position at or after fromIndex, or -1 when there is none. Pass rate 1 uses
     * exact comparison anchored on the heuristic colour; any other pass rate compares block
     * averages and records the total difference in matchParams.
     */
    @Override
    protected int indexOf(int source[], int fromIndex, Rectangle sourceRect, float passRate) {
        
        // Checks if the pixel at the source position equals to the target[0].
        // If it does then checks if the successive/previous pixel horizontal
        // line equals to the target line.
        // If so, repeats for another line below or above.
        int th = r.height;
        int tw = r.width;
        boolean fail = false;
        
        if (passRate == 1f) {
            // This is the image comparison method which has been optimized
            // for speed. It remains rather fast and very strict.
            // Don't modify it unless you know what you are doing.
            
            int sourceCount = source.length;
            int targetCount = pixels.length;

            // An empty template matches at fromIndex; a start past the end finds nothing unless
            // the template is empty.
            if (fromIndex >= sourceCount) {
               return (targetCount == 0 ? sourceCount : -1);
            }
            if (fromIndex < 0) {
                fromIndex = 0;
            }
            if (targetCount == 0) {
                return fromIndex;
            }

            int w = sourceRect.width;

            // dp turns a position's top-left index into the index of its anchor pixel in the
            // source, dp = heurY * w + heurX; the code treats heurX and heurY as the column and
            // row of heurPixelIndex in the template. by is the jump from the end of one template
            // row to the start of the next in the source.
            int dy = heurY * w;
            int dp = dy + heurX;
            int by = w - tw;

            // the highest point (and most right if on the same level) at which 
            // a match can be expected to be found.            
            int maxOffset = getIndex((sourceRect.width - tw)+ heurX, (sourceRect.height - th) + heurY, sourceRect);
            
            // Each row scans span + 1 = w - tw + 1 positions, one per horizontal placement; w = 10
            // and tw = 3 give 8 placements, x from 0 to 7.
            int span = w-tw;
            // The scan walks anchor-pixel positions, not top-left corners; endIndex is the anchor
            // position of the rightmost placement in the row that getDy reports for startIndex.
            int startIndex = fromIndex + dy + heurX;
            int endIndex = (getDy(startIndex, sourceRect) + 1) * w - tw + heurX;
            
            // When fromIndex is already past the last placement in its row, the scan moves on to
            // the whole next row.
            if (startIndex > endIndex) {
                endIndex += w;
                startIndex = endIndex - span;
            }

            // Search one line after another
            while (endIndex <= maxOffset && !stop) {
                // Search one line from one index to another
                for (int i=startIndex; i <= endIndex;i++) {
                    int spx, ti;
                    // Only desktop pixels that equal the anchor colour and are not fully
                    // transparent start a full comparison; all others cost a single check.
                    if (i < sourceCount && ((spx=source[i]) == heurPixelColor && (spx >> 24 & 0xFF) != 0)) {
                        // If the pixel coincides with the heuristics then check if this is an area match.
                        // Return if match but continue if no match.
                        fail = false;
                        int di = i;
                        ti = heurPixelIndex;
                        // Counts full comparisons for getProgress.
                        pxcnt++;
                        
                        // Check pixels from the heuristics pixel downward inclusive
                        // Start scanning from the heurX;
                        int ty, tx;
                        // First pass: template pixels from heurPixelIndex to the end, starting at
                        // the anchor's column in its row and at column 0 in every later row.
                        for (tx=heurX, ty=heurY; ty < th && !fail; ty++) {
                            for (; tx < tw; tx++) {
                                
                                // Retrieve the next pixel color to compare
                                int px = pixels[ti++]; 
                                // Template pixels with alpha below 255 are never compared against
                                // colour, so they match any desktop pixel that is not fully
                                // transparent.
                                if (((spx = source[di]) >> 24 & 0xFF) == 0) {
                                    // A transparent pixel in the desktop: not a match                                        
                                    fail = true;
                                    break;
                                } else if ((px >> 24 & 0xFF) == 255 && spx != px) {  
                                    // A different opaque color in the desktop: not a match
                                    fail = true;
                                    break;
                                }

                                di++;
                            }
                            
                            // by skips the desktop columns outside the template so that di lands
                            // on the next template row.
                            di+=by;
                            tx = 0;
                        }
                        
                        if (!fail) {
                            // Start scanning from the heurPixelIndex upward exclusive
                            ti = 0;
                            // i - dp is the position's top-left corner; pixels before the anchor
                            // are checked from there up to heurPixelIndex, exclusive.
                            di = i-dp;
                            ty = 0;
                            while (ti < heurPixelIndex && !fail) {
                                
                                for (tx=0; tx < tw && ti < heurPixelIndex; tx++) {
                                    // Retrieve the next pixel color to compare
                                    int px = pixels[ti++];
                                    if (((spx = source[di]) >> 24 & 0xFF) == 0) {
                                        // A transparent pixel in the desktop: not a match                                        
                                        fail = true;
                                        break;
                                    } else if ((px >> 24 & 0xFF) == 255 && spx != px) {  
                                        // A different opaque color in the desktop: not a match
                                        fail = true;
                                        break;
                                    }

                                    di++;
                                }

                                di+=by;
                                ty++;
                            }
                        }
                        if (!fail) {
                            // The caller receives the top-left corner, not the anchor position.
                            return i - dp;
                        }
                    }
                }
                // Move to the next line
                endIndex += w; startIndex = endIndex - span;
            }            
            
        } else {
            
            // This fuzzy search works as follows:
            // For every iteration it compares one pixel. 
            // Search will be successful when the average color in an NxM area 
            // equals the average color in the target image
            // +/- the desired tolerance.
            
            int dw = sourceRect.width;

            // Row of fromIndex; the scan resumes inside that row.
            int dy = fromIndex / dw;

            // If the image is scaled to a size smaller than the set AREA_SIZE,
            // limit the N and M.
            int limitX = Math.max(tw - stepX - 1, 0);
            int limitY = Math.max(th - stepY - 1, 0);

            int areaSize = stepX*stepY;
            
            int tolerance = getTolerance();
            int color2, temp, di, ti, sx, sy, avgR1, avgG1, avgB1, avgR2, avgG2, avgB2;
            // Jump from the end of one block row to the start of the next in the source.
            int dsdw = dw-stepX;

            double sum = 0d;
            int standardRowSearchWidth = dw - tw;            
            // dmax is the top-left index of the rightmost placement in row dy; row 2 of a 10-wide
            // area with a 3-wide template gives 2 * 10 + 7 = 27.
            int dmax = dw * dy + standardRowSearchWidth;
            // Last row in which a template placement still fits.
            int rows = sourceRect.height - th;
            int i = fromIndex;
            
            // For every pixel/image offset
            for (int my=dy; my <= rows && !stop; my++) {
                // Each i is a candidate top-left corner in the current row.
                while (i <= dmax && !stop) {
                    fail = false;
                    pxcnt++;
                    sum = 0d;
                    
                    // For every AREA_SIZE x AREA_SIZE == N x M pixel area
                    for (int tx=heurX,ty=heurY; ty < th && !stop && !fail; ty+=stepY) {
                        
                        if (ty > limitY) {
                            ty = limitY;
                        }
                        for (; tx < tw && !fail; tx+=stepX) {
                            
                            if (tx > limitX) {
                                tx = limitX;
                            }
                            // di is the block's top-left pixel in the desktop and ti the same
                            // block in the template, which is where prepareAreaAverages stored its
                            // sums.
                            di = i + (ty * dw) + tx;
                            ti = (ty * tw) + tx;
                            avgR1 = ar[ti];
                            avgG1 = ag[ti];
                            avgB1 = ab[ti];
                            
                            // For every row in N x M
                            avgR2 = avgG2 = avgB2 = 0;
                            for (sy = 0; sy < stepY && !fail; sy++) {
                                // For every column in N x M
                                for (sx = 0; sx < stepX; sx++) {
                                    // Calculate average for N x M
                                    color2 = source[di++];
                                    // Fail if transparent
                                    if ((color2 >> 24 & 0xFF) == 0) {
                                        fail = true;
                                        break;
                                    } 
                                    
                                    avgB2 += (color2         & 0xFF);
                                    avgG2 += (color2 >> 8  & 0xFF);
                                    avgR2 += (color2 >> 16 & 0xFF);
                                }
                                di += dsdw;
                            }

                            // Compare N x M averages
                            temp = (avgR1 > avgR2 ? avgR1-avgR2 : avgR2-avgR1)/areaSize;
                            if (temp > tolerance) {
                                fail = true;
                                break;
                            } else {
                                // temp is always >=0 and <=255
                                sum += temp;
                            }

                            temp = (avgG1 > avgG2 ? avgG1-avgG2 : avgG2-avgG1)/areaSize;
                            if (temp > tolerance) {
                                fail = true;
                                break;
                            } else {
                                sum += temp;
                            }

                            temp = (avgB1 > avgB2 ? avgB1-avgB2 : avgB2-avgB1)/areaSize;
                            if (temp > tolerance) {
                                fail = true;
                                break;
                            } else {
                                sum += temp;
                            }

                            // After the clamped last column the row of blocks is done; without
                            // this break the clamp would reset tx to limitX on every step and
                            // never end.
                            if (tx == limitX) {
                                break;
                            }
                        }
                        tx = 0;
                        
                        // Same reason as the column break: the clamped last row must end the loop.
                        if (ty == limitY) {
                            break;
                        }
                    }
                    
                    // Check the areas preceding the heuristics index
                    if (!fail) {
                        ti = 0;
                        // The second pass walks blocks from the template's top-left in the same
                        // grid order and compares only blocks whose start index lies before
                        // heurPixelIndex, since the first pass covered the rest.
                        for (int tx=0, ty=0; ti < heurPixelIndex-stepX+1 && !stop && !fail;) {
                            if (ty > limitY) {
                                ty = limitY;
                            }
                            
                            for (; tx < tw && !fail; tx+=stepX) {
                            
                                if (tx > limitX) {
                                    tx = limitX;
                                }
                                ti = (ty * tw) + tx;
                                if (ti < heurPixelIndex) {
                                    di = i + (ty * dw) + tx;
                                    avgR1 = ar[ti];
                                    avgG1 = ag[ti];
                                    avgB1 = ab[ti];

                                    // For every row in N x M
                                    avgR2 = avgG2 = avgB2 = 0;
                                    for (sy = 0; sy < stepY && !fail; sy++) {
                                        // For every column in N x M
                                        for (sx = 0; sx < stepX; sx++) {
                                            // Calculate average for N x M
                                            color2 = source[di++];
                                            // Fail if transparent
                                            if ((color2 >> 24 & 0xFF) == 0) {
                                                fail = true;
                                                break;
                                            } 

                                            avgB2 += (color2         & 0xFF);
                                            avgG2 += (color2 >> 8  & 0xFF);
                                            avgR2 += (color2 >> 16 & 0xFF);
                                        }
                                        di += dsdw;
                                    }

                                    // Compare N x M averages
                                    temp = (avgR1 > avgR2 ? avgR1-avgR2 : avgR2-avgR1)/areaSize;
                                    if (temp > tolerance) {
                                        fail = true;
                                        break;
                                    } else {
                                        sum += temp;
                                    }

                                    temp = (avgG1 > avgG2 ? avgG1-avgG2 : avgG2-avgG1)/areaSize;
                                    if (temp > tolerance) {
                                        fail = true;
                                        break;
                                    } else {
                                        sum += temp;
                                    }

                                    temp = (avgB1 > avgB2 ? avgB1-avgB2 : avgB2-avgB1)/areaSize;
                                    if (temp > tolerance) {
                                        fail = true;
                                        break;
                                    } else {
                                        sum += temp;
                                    }
                                }

                                if (tx == limitX) {
                                    break;
                                }

                            }

                            tx = 0;
                            if (ty == limitY) {
                                break;
                            }
                            // The loop header has no update step, so ty advances here, after the
                            // last-row check.
                            ty += stepY;
                        }
                    }
                    if (!fail) {
                        // Store the total color difference of the match
                        matchParams.put(i, new double[]{(sum)});
                        return i;
                    }
                    i++;
                }
                // Skip to the start of the next row
                i+=tw-1;
                // The while loop exits with i = dmax + 1, so the preceding i += tw - 1 lands on
                // dmax + tw, the first index of the next row; dmax then moves down one row width.
                dmax += dw;
            }
        }
        return -1;
    }
    
    /**
     * Loads per-area color sums into the memory.
     * @return Index of the area whose colors are the least frequent in the histogram.
     */
    private int prepareAreaAverages(ImageHistogram h) {
        // Arrays match the template's pixel count so block starts can be indexed directly by
        // template pixel index.
        ar = new int[pixels.length];
        ag = new int[pixels.length];
        ab = new int[pixels.length];
        
        int rgb, temp, temp2, r, g, b, ty, tx, sx, sy,
            tw = this.r.width, th = this.r.height;
        
        int limitX = Math.max(tw - stepX - 1, 0);
        int limitY = Math.max(th - stepY - 1, 0);            

        int heurFactor, bestHeurFactor = Integer.MAX_VALUE;  
        int bestIndex = 0;

        for (ty=0; ty < th; ty += stepY) { 
            if (ty > limitY) {
                ty = limitY;
            }
            for (tx = 0; tx < tw; tx += stepX) {
                if (tx > limitX) {
                    tx = limitX;
                }
                r = g = b = 0;
                heurFactor = 0;

                for (sy = 0; sy < stepY; sy++) {
                    temp = ty+sy;
                    temp2 = tw*temp;
                    for (sx = 0; sx < stepX; sx++) {
                        temp = tx+sx;
                        
                        rgb = pixels[temp+temp2];
                        
                        int cnt = ((int[])h.getPointers().get(rgb))[0];
                        heurFactor += cnt*cnt;
                                
                        b += (rgb         & 0xFF);
                        g += (rgb >> 8  & 0xFF);
                        r += (rgb >> 16 & 0xFF);
                    }
                }
                int i = ty*tw+tx;
                ar[i] = r;
                ag[i] = g;
                ab[i] = b;
                if (heurFactor < bestHeurFactor) {
                    bestHeurFactor = heurFactor; 
                    bestIndex = i;
                }
                // Ends the row after the clamped last column, for the same reason as in indexOf.
                if (tx == limitX) {
                    break;
                }
            }
            tx = 0;
            // Ends the scan after the clamped last row.
            if (ty == limitY) {
                break;
            }
        }
        
        return bestIndex;
    }
    
    /**
     * Keeps one rectangle per group of overlapping hits, taking hits in order. A hit that overlaps
     * kept rectangles by more than tolerance of the smaller area is compared with each of them
     * through decisionMaker; with this class's compare it replaces a kept one when its stored
     * difference is lower, with ties settled by position, and a hit that wins nothing is
     * discarded. Example at 0.1: two 100x50 hits 5 pixels apart share 4750 / 5000 = 0.95 and count
     * as duplicates.
     */
    private List<Rectangle> removeDuplicates(List<Rectangle> hits, float tolerance, Comparator<Rectangle> decisionMaker) {

        List<Rectangle> out = new ArrayList<>();
        if (hits.size() > 0) {
            Rectangle isec = new Rectangle();
            List<Rectangle> duplicates = new ArrayList<>();
            for (Rectangle r : hits) {
                // A stop returns only the rectangles kept so far.
                if (stop) {
                    return out;
                }
                // duplicates are intersecting rects that will be 
                // checked against the current rectangle
                duplicates.clear();
                int size1 = r.width*r.height;
                for (int i=0; i < out.size() && !stop; i++) {
                    Rectangle r2 = out.get(i);
                    if (r2.intersects(r)) {
                        isec = r2.intersection(r);
                        if (isec == null || isec.isEmpty()) {
                            continue;
                        }
                        
                        // A tolerance of 1 or more makes any real intersection a duplicate.
                        if (tolerance < 1) {
                            // overlap tolerance is used to decide whether two overlapping rectangles
                            // contain almost identical image.                        
                            int size2 = r2.width * r2.height;
                            double ratio = isec.getWidth()*isec.height/Math.min(size1, size2);
                            if (ratio > 1f) {
                                ratio = 1 / ratio;
                            }
                            if (ratio > tolerance) {
                                duplicates.add(r2);
                            }
                        } else {
                            duplicates.add(r2);
                        }
                    }
                }

                if (stop) {
                    break;
                }
                
                if (duplicates.isEmpty()) {
                    out.add(r);
                } else {
                    for (Rectangle cr : duplicates) {
                        if (decisionMaker.compare(cr, r) <= 0) {
                            // Once the hit has taken one kept place, any further rectangle it
                            // beats is removed rather than replaced a second time.
                            if (out.contains(r)) {
                                out.remove(cr);
                            } else {
                                out.set(out.indexOf(cr), r);
                            }
                        }
                    }
                }
            }
        }        
        return out;
    }
    
    /**
     * Checks the intersection. 
     * @param r
     * @param r2
     * @param result
     * @return true if the rectangles intersect; the intersection is then stored in result.
     */
    private boolean intersection(Rectangle r, Rectangle r2, Rectangle result) {
        int tx1 = r2.x;
        int ty1 = r2.y;
        int rx1 = r.x;
        int ry1 = r.y;
        int tx2 = tx1;
        tx2 += r2.width;
        int ty2 = ty1;
        ty2 += r2.height;
        int rx2 = rx1;
        rx2 += r.width;
        int ry2 = ry1;
        ry2 += r.height;
        if (tx1 < rx1) tx1 = rx1;
        if (ty1 < ry1) ty1 = ry1;
        if (tx2 > rx2) tx2 = rx2;
        if (ty2 > ry2) ty2 = ry2;

        tx2 -= tx1;
        ty2 -= ty1;

        // tx2,ty2 will never overflow (they will never be
        // larger than the smallest of the two source w,h)
        // they might underflow, though...
        if (tx2 < Integer.MIN_VALUE) {
            tx2 = Integer.MIN_VALUE;
        }
        if (tx2 <= 0) {
            return false;
        }
        if (ty2 < Integer.MIN_VALUE) {
            ty2 = Integer.MIN_VALUE;
        }
        if (ty2 <= 0) {
            return false;
        }
        
        result.setBounds(tx1, ty1, tx2, ty2);
        return true;
    }
    
    @Override
    /**
     * Used for sorting of matches
     */
    public int compare(Rectangle o1, Rectangle o2) {
        double d1[] = matchParams.get(o1.getLocation());
        double d2[] = matchParams.get(o2.getLocation());
        
        if (d1 == null || d2 == null)            
            throw new IllegalStateException("Tolerance parameters not found for the match rectangle of " + (d1 == null ? o1 : o2));
        else {
            double diff1 = d1[0];
            double diff2 = d2[0];
            if (diff2 > diff1) {
                return 1;
            } else if (diff1 > diff2) {
                return -1;
            } else {
                if (diff1 == diff2) {
                    // same level Y => right to left
                    if (o1.y == o2.y) {
                        return o2.x - o1.x;
                    // top down
                    } else {
                        return o2.y - o1.y;
                    }
                } else {
                    return 0;
                }
            }
        } 
    }
    
    /**
     * Wraps each point in a template-size rectangle, removes duplicates with overlapTolerance and
     * this class's compare, and converts the survivors back to points. The input is returned
     * untouched when no differences are stored, as after an exact search; a stop during the first
     * conversion yields an empty list.
     */
    protected List<Point> filterResults(List<Point> hits, Rectangle templateRect) {
        if (hits == null || hits.isEmpty() || matchParams.size() == 0) {
            return hits;
        }
        List<Rectangle> lr = new ArrayList<>(hits.size());
        for (Point p : hits) {
            lr.add(new Rectangle(p.x, p.y, templateRect.width, templateRect.height));
            
            if (stop) {
                return new ArrayList<Point>();
            }
        }
        
        // Sequential approach - start matching from the top left.
        lr = removeDuplicates(lr, overlapTolerance, this);
        
        List<Point> lp = new ArrayList<>(lr.size());
        for (Rectangle nr : lr) {    
            lp.add(new Point(nr.x, nr.y));
            
            if (this.stop) {
                return lp;
            }
        }
        return lp;
    }
    
    /**
     * Sorts the hits by the best match. The hits may not be sorted in the 
     * full order if the image is being filtered on-the-fly.
     * @param hits
     * @param templateRect
     * @return 
     */
    protected List<Point> sortResultsByBestMatch(List<Point> hits, Rectangle templateRect) {
        if (hits == null || hits.isEmpty() || matchParams.size() == 0) {
            return hits;
        }
        List<Rectangle> lr = new ArrayList<>(hits.size());
        List<Point> lp = new ArrayList<>(lr.size());
        for (Point p : hits) {
            lr.add(new Rectangle(p.x, p.y, templateRect.width, templateRect.height));
            if (stop) {
                break;
            }
        }     
        // A stop during conversion returns an empty list rather than a partial ranking.
        if (!stop) {
            // Ascending order under compare puts the worst match first, so the reversal puts the
            // best first.
            Collections.sort(lr, this);
            Collections.reverse(lr);
            for (Rectangle nr : lr) {    
                lp.add(new Point(nr.x, nr.y));
            }
        }
        return lp;
    }

    @Override
    public boolean usesPassRate() {
        return true;
    }

    @Override
    public String getPassRateName() {
        return null;
    }

    /**
     * Values are percentages; getPassRateForConstant gives the matching fractions 1, 0.5 and 0.1.
     */
    @Override
    public Map<String, Number> getPredefinedPassRateConstants() {
        Map<String,Number> m = new LinkedHashMap<>();
        m.put("exact",100.0);
        m.put("tolerant",50.0);
        m.put("fuzzy", 10.0);
        return m;
    }

    @Override
    public Map<String, String> getPredefinedPassRateConstantDescriptions() {
        Map<String,String> m = new LinkedHashMap<>();
        m.put("exact","Exact (100%)");
        m.put("tolerant","Tolerant (50%)");
        m.put("fuzzy", "Fuzzy (10%)");
        return m;
    }

    @Override
    public float getPassRateForConstant(String constantName) {
        if (constantName.equals("exact")) {
            return 1f;
        } else if (constantName.equals("tolerant")) {
            return .5f;
        } else if (constantName.equals("fuzzy")) {
            return 0.1f;
        } else {
            // -1 marks a name that is not one of the three constants.
            return -1;
        }
    }

    @Override
    public float getDefaultPassRate() {
        return .5f;
    }

    @Override
    public List<Float> getHitSimilarities() {
        return null; // Comparison did not yield anything more than just positions        
    }

    /**
     * True when any listed scale is a mode code, because setBaseImage then needs both sizes from
     * setDesktopSize.
     */
    @Override
    public boolean needsDesktopSize() {
        List<Number> l = params == null ? null : (List<Number>)params.get(PARAM_SCALE);
        if (l != null) {
            for (Number n : l) {
                if (n.doubleValue() == SCALES.get(SCALE_VALUE_PROPORTIONAL) ||
                    n.doubleValue() == SCALES.get(SCALE_VALUE_STRETCH)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Original and current desktop sizes used only to resolve the STRETCH and PROPORTIONAL modes
     * in setBaseImage.
     */
    private Dimension desktopOrig;
    private Dimension desktopCurrent;
    
    @Override
    public void setDesktopSize(Dimension original, Dimension current) {
        this.desktopOrig = original;
        this.desktopCurrent = current;
    }

    /**
     * Expands a multi-scale parameter into one parameter map per scale, each copying every
     * parameter's string form and replacing scale with that single factor; "1;1.5" yields maps
     * with scale "1.0" and "1.5". Returns null when there is at most one scale or no parameters.
     */
    @Override
    public List<Map<String,String>> getConfigurations() {
        if (params != null) {
            List<Number> l = (List<Number>)params.get(PARAM_SCALE);
            if (l != null && l.size() > 1) {
                List<Map<String,String>> ls = new ArrayList<>(l.size());

                for (Number n : l) {
                    Map<String,String> m = new HashMap<>();
                    for (String key : params.keySet()) {
                        m.put(key, params.get(key).toString());
                    }
                    m.put(PARAM_SCALE, Double.toString(n.doubleValue()));
                    ls.add(m);

                }
                return ls;
            }
        }
        return null;
    }

    /**
     * Index of the configuration from getConfigurations that produced the match, set by the caller
     * and only stored here.
     */
    private int groupNo;
    
    @Override
    public int getMatchingConfigurationIndex() {
        return groupNo;
    }

    @Override
    public void setMatchingConfigurationIndex(int id) {
        this.groupNo = id;
    }
    
    /**
     * Both flags are cleared at the start of every compareToBaseImage and describe only the last
     * search.
     */
    private boolean overlaps = false;
    private boolean maxHitsReached = false;
    
    /**
     * Off by default, so overlaps are filtered once after the search unless a caller enables this.
     */
    private boolean filterOverlapsOnTheFly = false;
    /**
     * Set once results are published; getProgress returns 0 while it is true.
     */
    private boolean postProcessingFinished = false;
    
    /**
     * True if the last performed search contained filtered out overlapping matches.
     * @return 
     */
    public boolean hasOverlaps() {
        return overlaps;
    }

    public boolean hasMaxCountBeenReached() {
        return maxHitsReached;
    }

    public boolean isFilterOverlapsOnTheFly() {
        return filterOverlapsOnTheFly;
    }

    public void setFilterOverlapsOnTheFly(boolean filterOverlapsOnTheFly) {
        this.filterOverlapsOnTheFly = filterOverlapsOnTheFly;
    }
}
