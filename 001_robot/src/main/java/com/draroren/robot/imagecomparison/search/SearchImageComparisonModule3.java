/*
 * Searches a screen image for a template image using edge maps. setBaseImage turns the template
 * into an EdgeTileComparator. compareToBaseImage builds an EdgeMap of the screen with the same
 * settings, then asks the comparator for a rate at each template position inside the search area.
 * Positive rates become hits, and overlapping hits are merged into the one with the best rate. The
 * results are stored in fields that getHits and getHitSimilarities read back, so setBaseImage
 * (directly or through compare) must run before compareToBaseImage. The remaining methods return
 * plugin metadata and pass-rate constants.
 */
package com.draroren.robot.imagecomparison.search;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ConstantSupportingModule;
import com.draroren.robot.imagecomparison.ExtendedSearchCapabilities;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.SimilarityDrivenModule;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.util.Utils;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SearchImageComparisonModule3 implements ImageComparisonModule, Plugin, 
        ExtendedSearchCapabilities, SimilarityDrivenModule, AdvancedImageComparisonModule, ConstantSupportingModule {

    
    /**
     * Three channels are used.
     */
    private static final int MAP_TYPE = EdgeMap.TYPE_RGB;
    
    /**
     * A channel difference must exceed this value to count as an edge, so a change of 6 or more
     * out of 255 marks one.
     */
    private static final int MAP_THRESHOLD = 5;
    
    private static final int MAP_DIRECTION = EdgeMap.DIRECTION_BOTH;
    
    private static final int MAP_EDGE_TYPE = EdgeMap.EDGE_TYPE_FULL;
    
    /**
     * The default pass rate.
     */
    public static final float DEFAULT_PASS_RATE = 0.90f;

    /**
     * Null until setBaseImage runs; until then getRectangle returns null and compareToBaseImage
     * cannot read the template size.
     */
    private EdgeComparator template;
    
    /**
     * The last hits.
     */
    private List<Rectangle> hits;

    /**
     * Parallel to hits: index i holds the percentage (rate times 100) of the rectangle at index i
     * in hits.
     */
    private List<Float> hitSims;
    
    /**
     * Links to {@link #getCode}.
     */
    @Override
    public String getMethodName() {
        return getCode();
    }
    
    /**
     * Links to {@link #getDisplayName}.
     */
    @Override
    public String getMethodDescription() {
        return getDisplayName();
    }
    
    @Override
    public void setBaseImage(Image templateImage) {
        // Each call builds a new comparator, so the tile sums it caches on first use always belong
        // to the current template.
        template = new EdgeTileComparator(Utils.getBufferedImage(templateImage), MAP_TYPE, MAP_EDGE_TYPE, MAP_THRESHOLD, MAP_DIRECTION);
    }
    
    @Override
    public float  compare(Image img1, Rectangle searchArea, Image img2, String methodParams, ScriptingContext repository, float passRate) {
        // Here img2 is the template and img1 is the screen being searched.
        setBaseImage(img2);
        return compareToBaseImage(img1, searchArea, methodParams, repository, passRate);
    }
    
    @Override
    public float compareToBaseImage(Image screen, Rectangle searchArea, String methodParams, ScriptingContext repository, float passRate) {
        
        // Built with the same type, edge type, threshold and direction as the template, so the
        // cells of both maps compare like for like.
        EdgeMap screenMap = new EdgeMap(Utils.getBufferedImage(screen), MAP_TYPE, MAP_EDGE_TYPE, MAP_THRESHOLD, MAP_DIRECTION);

        System.out.println(template);
        System.out.println(EdgeMap.toString(screenMap.getEdgeMap(), true, new Rectangle(119, 55, 25, 25)));
        
        int screenWidth = screenMap.getWidth(),                 screenHeight = screenMap.getHeight(),
            templateWidth = template.getWidth(),                templateHeight = template.getHeight(),
            maxX,                                               maxY,
            x, y, startX, startY;
        
        // A null area means the whole screen.
        if (searchArea == null) {
            searchArea = new Rectangle(screenWidth, screenHeight);
        }
        // Exclusive bounds for the template's top-left corner, so the template fits inside both
        // the area and the screen. Example: screen width 100, template width 20 and a full-screen
        // area give min(80, 80) + 1 = 81, so x runs from 0 to 80. If the template is larger than
        // the area, the loops never run and the result is 0.
        maxX = Math.min(searchArea.x+searchArea.width-templateWidth, screenWidth-templateWidth)+ 1;
        maxY = Math.min(searchArea.y + searchArea.height - templateHeight, screenHeight-templateHeight) + 1;
        startX = searchArea.x;
        startY = searchArea.y;
        float rate;
        
        List<Rectangle> hits = null;
        List<Float> similarities = null;
        
        try {
            for (y=startY; y<maxY; y++) {
                for (x=startX; x<maxX; x++) {
                   // The comparator returns 0 when any tile falls below passRate; otherwise it
                   // returns its lowest tile rate.
                   rate = template.matches(screenMap, x, y, passRate);
                   if (rate > 0) {
                       rate *= 100f;

                        Rectangle hit = new Rectangle(x, y, template.getWidth(), template.getHeight());
                        boolean add = true;
                        if (hits == null) {
                             hits = new ArrayList<Rectangle>(20);
                             similarities = new ArrayList<Float>(20);
                        } else {

                            Rectangle hr;
                            // Every earlier hit that intersects the new one is checked, not only
                            // the first. Each such entry takes the new rectangle when the new rate
                            // is higher, and the new hit is then not appended. Example: a stored
                            // hit at (10,10) rated 92 followed by one at (11,10) rated 95 leaves a
                            // single entry at (11,10) rated 95.
                            for (int i=0; i<hits.size(); i++) {
                                hr = hits.get(i);
                                if (hr.intersects(hit)) {
                                    if (similarities.get(i) < rate) {
                                        similarities.set(i, rate);
                                        hits.set(i, hit);
                                    }
                                    add = false;
                                }
                            }
                        }
                        if (add) {
                            hits.add(hit);
                            similarities.add(rate);
                        }
                    }
                }
            }
        } finally {
            // Runs even if matching throws, so the fields always reflect the latest search; both
            // stay null when nothing matched.
            this.hits = hits;
            this.hitSims = similarities;
        }
        // Returns 1 when at least one hit was found and 0 otherwise, like a similarity
        // rate.
        return hits != null ? 1 : 0;
    }

    
    @Override
    public boolean isSecondImageRequired() {
        return true;
    }
    
    @Override
    public boolean isMethodParamsSupported() {
        return false;
    }

    @Override
    public String getCode() {
        return "search3";
    }

    @Override
    public String getDisplayName() {
        return "Enterprise Image Search version 3";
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
        return ImageComparisonModule.class;
    }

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
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
        // NOP
    }

    @Override
    public Map<Rectangle,int[]> getAllFailedPixels() {
        return null;
    }

    @Override
    public void setTrackingOfFailedPixelsEnabled(boolean enabled) {
        // NOP
    }

    @Override
    public boolean isTrackingOfFailedPixelsSupported() {
        return false;
    }

    @Override
    public Rectangle getRectangle() {
        // Only the template size; the origin is always 0,0.
        return template == null ? null : new Rectangle(template.getWidth(), template.getHeight());
    }
    
    @Override
    public List<Rectangle> getHits() {
        return hits;
    }
    
    @Override
    public List<Float> getHitSimilarities() {
        return hitSims;
    }

    @Override
    public Map<String, Number> getPredefinedPassRateConstants() {
        Map<String, Number> m = new LinkedHashMap<String, Number>();
        // These values are percentages, while getPassRateForConstant returns the same levels as
        // fractions.
        m.put("exact", 100.0);
        m.put("tolerant", 90f);
        m.put("fuzzy", 70.0);
        return m;
    }
    
    @Override
    public Map<String, String>       getPredefinedPassRateConstantDescriptions() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("exact", "Exact (100%)"); 
        m.put("tolerant", "Tolerant (90%)");
        m.put("fuzzy", "Fuzzy (70%)");
        return m;
    }
    
    @Override
    public float getPassRateForConstant(String name) {
        // Unknown names give -1; a null name throws NullPointerException from equals.
        if (name.equals("exact")) {
            return 1;
        }
        if (name.equals("tolerant")) {
            return 0.9f;
        }
        if (name.equals("fuzzy")) {
            return 0.7f;
        }
        return -1;
    }
    
    @Override
    public float getDefaultPassRate() {
        // A fraction, equal to the "tolerant" level.
        return DEFAULT_PASS_RATE;
    }

    @Override
    public boolean usesPassRate() {
        return true;
    }
    
    @Override
    public String getPassRateName() {
        return null;
    }
}
