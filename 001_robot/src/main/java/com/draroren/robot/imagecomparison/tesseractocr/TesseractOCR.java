/*
 * Runs the external Tesseract OCR program on a screen image or a region of it and publishes the
 * recognized text as _TOCR_* script variables. These cover the text, each line with its box, and
 * any text or regular-expression matches. compareToBaseImage drives each run: it resets the
 * previous run's state, merges preferences with the typed values setParameters stored, then crops,
 * optionally filters, scales and gray-converts the image. It then runs executeTesseract and parses
 * the .txt and .box outputs through the read* methods or doublePassMode. Results stay in instance
 * fields that the GUI-support getters read afterwards, so an instance serves one comparison at a
 * time.
 */
package com.draroren.robot.imagecomparison.tesseractocr;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.ComparisonModuleGuiSupport;
import com.draroren.robot.gui.components.ImageScalingUtility;
import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ExtendedSearchCapabilities;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.TextRecognitionGUISupport;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.FuzzyStringComparator;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.OSProcessThread;
import com.draroren.robot.util.RectangleComparator;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.TextSearchResult;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;

/**
 * Image comparison module performing text recognition through the native Tesseract OCR engine.
 * The recognized text, its lines, coordinates and matches are published as <tt>_TOCR_*</tt>
 * context variables.
 */
public class TesseractOCR implements ImageComparisonModule, Plugin, ImageObserver,
        ExtendedParamsObject, Configurable, ExtendedSearchCapabilities,
        ComparisonModuleGuiSupport, AdvancedImageComparisonModule, TextRecognitionGUISupport, Stoppable, Measurable {

    /**
     * Default Tesseract command template. The $1 - $4 tokens get replaced with the image file,
     * the output base path, the language option and the generated configuration file.
     */
    String DEFAULT_COMMAND_TEMPLATE = "tesseract $1 $2 $3 $4";

    /**
     * This is the default approximate font size in pixels.
     */
    public static final int DEFAULT_FONT_SIZE = 15;
    /**
     * This variable gets populated on execution failure with the error message.
     */
    public static final String VAR_TOCR_ERROR = "_TOCR_ERROR";
    /**
     * This is a prefix for the variables holding the recognized text lines.
     * Indicate the line number (starting at 1) at the end of the variable name.
     */
    public static final String VAR_TOCR_LINE         = "_TOCR_LINE";
    /**
     * This variable is a prefix for the variables where the text line X position 
     * is stored. Indicate the line number at the end of the variable name.
     *
     * @see     #VAR_TOCR_MATCH_X
     */
    public static final String VAR_TOCR_LINE_X       = VAR_TOCR_LINE + "_X_";
    /**
     * This variable is a prefix for the variables where the text line Y position 
     * is stored. Indicate the line number at the end of the variable name.
     *
     * @see     #VAR_TOCR_MATCH_Y
     */
    public static final String VAR_TOCR_LINE_Y       = VAR_TOCR_LINE + "_Y_";
    /**
     * This variable is a prefix for the variables where the text line W value stores 
     * the width of one of the lines the text got segmented to. Indicate the line number 
     * at the end of the variable name.
     *
     * @see     #VAR_TOCR_LINE_X
     * @see     #VAR_TOCR_LINE_Y
     * @see     #VAR_TOCR_LINE_H
     */
    public static final String VAR_TOCR_LINE_W       = VAR_TOCR_LINE + "_W_";
    /**
     * This variable is a prefix for the variables where the text line H value stores 
     * the height of one of the lines the text got segmented to. Indicate the line number 
     * at the end of the variable name.
     *
     * @see     #VAR_TOCR_LINE_X
     * @see     #VAR_TOCR_LINE_Y
     * @see     #VAR_TOCR_LINE_W
     */
    public static final String VAR_TOCR_LINE_H       = VAR_TOCR_LINE + "_H_";
    /**
     * This variable gets populated with the number of the recognized text lines.
     */
    public static final String VAR_TOCR_LINE_COUNT   = "_TOCR_LINE_COUNT";
    /**
     * This variable gets populated with the full text of the last text
     * string recognized by the engine.
     */
    public static final String VAR_TOCR_TEXT         = "_TOCR_TEXT";
    /**
     * This variable gets populated with the X coordinate of the boundaries
     * of the last recognition result.
     */
    public static final String VAR_TOCR_TEXT_X       = "_TOCR_TEXT_X";
    /**
     * This variable gets populated with the Y coordinate of the boundaries
     * of the last recognition result.
     */
    public static final String VAR_TOCR_TEXT_Y       = "_TOCR_TEXT_Y";
    /**
     * This variable gets populated with the width of the boundaries
     * of the last recognition result.
     */
    public static final String VAR_TOCR_TEXT_W       = "_TOCR_TEXT_W";
    /**
     * This variable gets populated with the height of the boundaries
     * of the last recognition result.
     */
    public static final String VAR_TOCR_TEXT_H       = "_TOCR_TEXT_H";
    /**
     * This variable gets populated with the first recognized match of
     * all matches when the <tt>text</tt> image comparison parameter is used.
     */
    public static final String VAR_TOCR_MATCH        = "_TOCR_MATCH";
    /**
     * This variable gets populated with the X coordinate of the boundaries
     * of the match specified by the VAR_TOCR_MATCH variable.
     */
    public static final String VAR_TOCR_MATCH_X      = "_TOCR_MATCH_X";
    /**
     * This variable gets populated with the Y coordinate of the boundaries
     * of the match specified by the VAR_TOCR_MATCH variable.
     */
    public static final String VAR_TOCR_MATCH_Y      = "_TOCR_MATCH_Y";
    /**
     * This variable gets populated with the width of the boundaries
     * of the match specified by the VAR_TOCR_MATCH variable.
     */
    public static final String VAR_TOCR_MATCH_W      = "_TOCR_MATCH_W";
    /**
     * This variable gets populated with the height of the boundaries
     * of the match specified by the VAR_TOCR_MATCH variable.
     */
    public static final String VAR_TOCR_MATCH_H      = "_TOCR_MATCH_H";
    /**
     * This variable gets populated with the number of matches returned
     * by the recognition process.
     */
    public static final String VAR_TOCR_MATCH_COUNT  = "_TOCR_MATCH_COUNT";
    /**
     * This variable gets populated with the X coordinate of the center of the match.
     */
    public static final String VAR_TOCR_MATCH_CLICK_X= "_TOCR_MATCH_CLICK_X";
    /**
     * This variable gets populated with the Y coordinate of the center of the match.
     */
    public static final String VAR_TOCR_MATCH_CLICK_Y= "_TOCR_MATCH_CLICK_Y";
    /**
     * This variable gets populated with the index of the match
     * in the recognized text.
     */
    public static final String VAR_TOCR_MATCH_INDEX  = "_TOCR_MATCH_INDEX";
    /**
     * This is the command parameter for specifying the language 
     * for the Tesseract OCR detection.
     */
    public static final String PARAM_LANGUAGE = "language";
    /**
     * This is the command parameter for matching the entire
     * or a part of the recognized text.
     */
    public static final String PARAM_TEXT = "text";
    /**
     * This is the command parameter for scaling the image
     * before sending it to Tesseract OCR.
     */
    public static final String PARAM_SCALE = "scale";
    /**
     * This is the command parameter specifying the tolerated distance
     * of strings compared by the {@link #PARAM_TEXT}.
     */
    public static final String PARAM_DISTANCE = "distance";
    /**
     * This is the command parameter for matching a regular expression
     * against the recognized text.
     */
    public static final String PARAM_PATTERN = "pattern";
    /**
     * This is the command parameter for indicating the filter that 
     * gets applied to the image before performing the OCR (an index to the filter list).
     */
    public static final String PARAM_FILTER = "filter";
    /**
     * This is the command parameter for indicating the approximate font size.
     */
    public static final String PARAM_FONTSIZE = "fontsize";
    /**
     * This is the command parameter for indicating the recognition mode.
     */
    public static final String PARAM_MODE = "mode";
    /**
     * Parameter accepted by setParameters but not listed by getParameters; its value is a path
     * where compareToBaseImage writes, as PNG, the final scaled gray image exactly as it is handed
     * to the OCR process.
     */
    private static final String PARAM_IMGDUMP = "imgdump";
    /**
     * Parameter accepted by setParameters but not listed by getParameters; the parsed integer is
     * passed to TextRGBFilter on the scaled image before the gray conversion.
     */
    private static final String PARAM_BG = "bgc";
    /**
     * When this preference is unset or empty, compareToBaseImage falls back to
     * DEFAULT_COMMAND_TEMPLATE; the $1 to $4 tokens in it are expanded by executeTesseract.
     */
    static final String CFG_COMMAND_TEMPLATE        = "tocr.commandTemplate2";
    /**
     * Read as a Boolean in compareToBaseImage, where null counts as off; when on, the OCR command
     * and outputs go to the console and the execution log.
     */
    private static final String CFG_DEBUG_MODE      = "tocr.debugMode";
    /**
     * Checked in the final cleanup of compareToBaseImage; null or false means the collected temp
     * files are deleted.
     */
    private static final String CFG_LEAVE_FILES     = "tocr.leaveFiles";
    /**
     * A semicolon-separated list of floats, for example "3;2", tried in order by
     * scaleAndConvertToGray until one scaling succeeds.
     */
    private static final String CFG_SCALE_FACTOR    = "tocr.scaleFactor";
    /**
     * Read by setParameters when compiling the pattern parameter; null counts as on, so by default
     * the dot also matches line breaks.
     */
    private static final String CFG_DOTALL_MODE     = "tocr.dotallMode";
    /**
     * Null counts as on; coordinates are also forced on whenever the command template itself
     * contains "makebox".
     */
    private static final String CFG_MAKEBOX         = "tocr.recognizeCoords";
    /**
     * Only the case where this is true and coordinates are on, or a double-pass mode is chosen,
     * makes the run read text from the .box output alone.
     */
    private static final String CFG_MAKEBOX_ALONE   = "tocr.makeBoxAlone";
    /**
     * Written by createConfigFile into the configuration file that replaces the $4 token; an empty
     * value produces no file.
     */
    private static final String CFG_CHAR_BLACK_LIST =  "tocr.characterBlackList";
    
    // Ligature characters [\ufb00 - \ufb06] and their plain text replacements: ff fi fl ffi ffl ft st
    private static final char[] CHARS_TO_REPLACE = new char[] {'\ufb00', '\ufb01', '\ufb02', '\ufb03', '\ufb04', '\ufb05', '\ufb06'};
    /**
     * Parallel to CHARS_TO_REPLACE by index; entries longer than one character make
     * performReplacements insert extra copies of the glyph rectangle so text and rectangle indices
     * stay aligned.
     */
    private static final String[] CHAR_REPLACEMENTS = new String[]{"ff", "fi", "fl", "ffi", "ffl", "ft", "st"};

    // Param names, values, configuration
    static final String CFG_DEFAULT_FONT_SIZE   = "tocr.defaultFontSize";
    /**
     * Split on commas or semicolons in compareToBaseImage; when unset or empty the fallback there
     * is the single pattern "110". Patterns are applied only by filter 3.
     */
    static final String CFG_DEFAULT_VPATTERN    = "tocr.defaultVerticalPattern";
    /**
     * Same splitting as the vertical patterns; the fallback when unset or empty is "1100".
     */
    static final String CFG_DEFAULT_HPATTERN    = "tocr.defaultHorizontalPattern";
    /**
     * The filter parameter is an index into this array; 0 leaves the image untouched and
     * setParameters rejects values outside 0 to length-1.
     */
    static final String[] FILTERS              = new String[]{"None",
                                                              "Remove artefacts",
                                                              "Remove artefacts & underlines",
                                                              "Remove artefacts, underlines and dashed lines"};
    /**
     * Display names parallel to PSM_CODES by index, used as the visible choices of the mode select
     * list in getVisualParameters.
     */
    static final String[] PSM_NAMES = {"Default Tesseract mode (1)",
                                       "High accuracy (2)",
                                       "Assume a single column of text of variable sizes (4)",
                                       "Assume a single uniform block of vertically aligned text (5)",
                                       "Assume a single uniform block of text (6)",
                                       "Treat the image as a single text line (7)",
                                       "Treat the image as a single word (8)",
                                       "Treat the image as a single word in a circle (9)",
                                       "Treat the image as a single character (10)"};
    /**
     * Values offered for the mode parameter. In compareToBaseImage codes 2 and 3 select
     * double-pass recognition, codes 4 and up are sent as -psm, and 1 maps to psm 3, which
     * executeTesseract leaves off the command line.
     */
    static final List<Integer> PSM_CODES = Arrays.asList(new Integer[]{1, 2, 4, 5, 6, 7, 8, 9, 10});
    /**
     * Legacy context key kept for compatibility; see the 
     * {@link #VAR_TOCR_TEXT} variable.
     */
    public static final String CONTEXT_TOCR_TEXT = "CONTEXT_TOCR_TEXT";
    /**
     * Legacy context key kept for compatibility; see the 
     * {@link #VAR_TOCR_ERROR} variable.
     */
    public static final String CONTEXT_TOCR_ERROR = "CONTEXT_TOCR_ERROR";
    /**
     * Holds typed values (String, Pattern, Float, Integer) keyed by parameter name; setParameters
     * replaces the whole map on each call and compareToBaseImage casts the values back to those
     * types.
     */
    private Map<String,Object> params = new HashMap();
    /**
     * Match rectangles of the last run, parallel by index to hitDescs; getHitDescription looks a
     * rectangle up here and returns the description at the same index.
     */
    private List<Rectangle> hits = new ArrayList();
	/**
	 * Matches of the last run in search order; the first entry is the one shown by
	 * getResultMessage.
	 */
	private List<TextSearchResult> lastResults = new ArrayList();
	/**
	 * 1 when the last run passed and 0 when it failed; getResultMessage reads it to choose its
	 * wording.
	 */
	private int lastResult = 1;
    private String lastError;
    private String lastRecognizedText;
    /**
     * Union of every text rectangle passed to populateTextRect during the run, so in double-pass
     * mode it grows slice by slice; populateTextRect(null) resets it.
     */
    private Rectangle lastTextRect;
    /**
     * Recorded per run so getResultMessage can tell that coordinates were not recognized.
     */
    private boolean lastCoordinatesEnabled;
    private List<String> hitDescs = new ArrayList();
    /**
     * Held weakly so getLineRects can read back the line variables of the last run without keeping
     * the scripting context alive after it is discarded.
     */
    private WeakReference<ScriptingContext> lastContext;
    /**
     * Set by stop() from another caller and polled between phases, inside execute's wait loop and
     * per slice in doublePassMode; reset at the start of every comparison.
     */
    private boolean stop = false;
    /**
     * Fraction from 0 to 1 advanced at fixed points of a run and per slice in double-pass mode;
     * getProgress returns it.
     */
    private float progress;

    
    
    // Method details
    
    @Override
    public String getMethodName() {
        // Same code as getCode returns.
        return "tocr";
    }

    @Override
    public String getMethodDescription() {
        return "Tesseract OCR support (http://code.google.com/p/tesseract-ocr)";
    }

    @Override
    public void setBaseImage(Image img) {
        // this module does not use the base image
    }

    @Override
    public float compare(Image desktopImage, Rectangle area, 
                         Image image, String methodParams, ScriptingContext context, 
                         float passRate) {
        // The second image is not used; the comparison always works on the desktop image alone.
        return compareToBaseImage(desktopImage, area, methodParams, context, passRate);
    }
    
    @Override
    public float compareToBaseImage(Image desktopImage, Rectangle area, 
                                    String methodParams, ScriptingContext context, 
                                    float passRate) {
        // Every temp file executeTesseract creates is appended here, so the outer finally block
        // can remove them even when the run returns early or throws.
        List<File> toDelete = new ArrayList();
        try {
            // All per-run fields are reset first because the GUI getters read them after the call,
            // and data of the previous run must not show through.
            stop = false;
            progress = 0;
            hits.clear();
            lastRecognizedText = null;
            lastError = null;
            lastTextRect = null;
            lastResults.clear();
            hitDescs.clear();
            // Only a weak reference is kept; getLineRects returns null once the context has been
            // collected.
            lastContext = new WeakReference(context);
            // Defaults
            String language = null;
            String text = null;
            Pattern pattern = null;
            int distance=0;
            // The preference template is used as is; placeholders it omits simply do not get
            // expanded.
            String command = UserConfiguration.getInstance().getString(CFG_COMMAND_TEMPLATE);
            if (command == null || command.isEmpty()) {
                command = this.DEFAULT_COMMAND_TEMPLATE;
            }
            Boolean b = UserConfiguration.getInstance().getBoolean(CFG_MAKEBOX);
            // Coordinates are enabled if the template already asks for makebox, if the preference
            // is unset, or if it is true.
            lastCoordinatesEnabled = command.contains("makebox") || b == null || b;
            String sf = UserConfiguration.getInstance().getString(CFG_SCALE_FACTOR);
            // The default factor list is {2.0}; the preference replaces it, and a scale parameter
            // later replaces both. For example "3;1.5" becomes {3.0, 1.5}, and a malformed entry
            // throws NumberFormatException, which the outer catch turns into a failure.
            float[] scaleFactors = new float[]{2.0f};
            if (sf != null) {
                String[] ss = sf.split(";");
                scaleFactors = new float[ss.length];
                for (int i = 0; i < ss.length; i++) {
                    scaleFactors[i] = Float.parseFloat(ss[i]);
                }
            }
            int filter = 0;
            Integer fs = null;
            // The font size starts at 15 because fs is null here; only the fontsize parameter
            // changes it. It sets the margin of the filter crop and the psm choice per slice.
            int fontsize = fs == null ? 15 : fs.intValue();
            String[] vpat = null;
            String s = UserConfiguration.getInstance().getString(CFG_DEFAULT_VPATTERN);
            if (s != null && !s.isEmpty()) {
                // Example: "1100;11100" yields two horizontal or vertical patterns for filter 3.
                vpat = s.split("[;,]");
            } else {
                vpat = new String[]{"110"};
            }
            String[] hpat = null;
            s = UserConfiguration.getInstance().getString(CFG_DEFAULT_HPATTERN);
            if (s != null && !s.isEmpty()) {
                hpat = s.split("[;,]");
            } else {
                hpat = new String[]{"1100"};
            }
            Integer mode = null;
            File dumpFile = null;
            Integer bg = null;
            // The casts below depend on the types setParameters stored; a value of another type,
            // put into the map returned by getComparisonParams, would throw ClassCastException and
            // end in the outer catch.
            if (params != null) {
                // Language
                if (params.containsKey(PARAM_LANGUAGE)) {
                    language = params.get(PARAM_LANGUAGE).toString();
                }
                if (params.containsKey(PARAM_TEXT)) {
                    text = params.get(PARAM_TEXT).toString();
                }
                if (params.containsKey(PARAM_PATTERN)) {
                    pattern = (Pattern)params.get(PARAM_PATTERN);
                }
                if (params.containsKey(PARAM_SCALE)) {
                    // setParameters stores scale as a single Float, so this split normally yields
                    // one value, for example "2.5" becomes {2.5}.
                    String[] ss = params.get(PARAM_SCALE).toString().split(";");
                    scaleFactors = new float[ss.length];
                    for (int i = 0; i < ss.length; i++) {
                        scaleFactors[i] = Float.parseFloat(ss[i]);
                    }
                }
                if (params.containsKey(PARAM_DISTANCE)) {
                    distance = ((Number)params.get(PARAM_DISTANCE)).intValue();
                }
                if (params.containsKey(PARAM_FILTER)) {
                    filter = ((Number)params.get(PARAM_FILTER)).intValue();
                }
                if (params.containsKey(PARAM_FONTSIZE)) {
                    fontsize = ((Number)params.get(PARAM_FONTSIZE)).intValue();
                }
                if (params.containsKey(PARAM_MODE)) {
                    mode = ((Number)params.get(PARAM_MODE)).intValue();
                }
                if (params.containsKey(PARAM_BG)) {
                    bg = ((Number)params.get(PARAM_BG)).intValue();
                }
                if (params.containsKey(PARAM_IMGDUMP)) {
                    Object o = params.get(PARAM_IMGDUMP);
                    // Either a File or any object whose toString gives a path is accepted;
                    // setParameters stores a String.
                    if (o instanceof File) {
                        dumpFile = (File)o;
                    } else {
                        dumpFile = new File(o.toString());
                    }
                }
            }
            b = UserConfiguration.getInstance().getBoolean(CFG_DEBUG_MODE);
            // Null counts as false, so debug output appears only when the preference is explicitly
            // on.
            boolean debug = b == null ? false : b.booleanValue();
            
            // Filter
            Rectangle screenRect = new Rectangle(desktopImage.getWidth(this), desktopImage.getHeight(this));
            // The flag is handed to filter, which does not use it.
            boolean fullScreenComparison = area == null; 
            Rectangle cropArea = null;
            // Filtering works on an area grown by the font size on each side and clipped to the
            // screen, so edge effects stay outside the requested area. Example: area
            // (100,100,200,50) with fontsize 15 becomes (85,85,230,80).
            if (area != null && filter > 0) {
                // Filter a slightly larger area so that the filter does not influence the area edges...
                cropArea = new Rectangle(area);
                cropArea.grow(fontsize, fontsize);
                cropArea = cropArea.intersection(screenRect);
            }
            // With a null area the whole desktop image is used; a non-null area must lie within
            // the image because getSubimage rejects parts outside it.
            BufferedImage bi = cropImage(desktopImage, cropArea == null ? area : cropArea);
            BufferedImage img = filter(bi, filter, fontsize, hpat, vpat, fullScreenComparison, language);
            if (cropArea != null) {
                // ... and crop the entire image back to the expected size
                Rectangle area2 = new Rectangle(area);
                // Shifting by the crop origin maps the requested area into the filtered image:
                // with the crop at (85,85), area (100,100,200,50) becomes (15,15,200,50).
                area2.translate(-cropArea.x, -cropArea.y);
                img = cropImage(img, area2);
            }
            // Scale the filtered area and convert to gray
            float[] used = new float[1];
            // used[0] receives the factor that succeeded, and all box coordinates read later are
            // divided by it to map back to screen pixels.
            img = scaleAndConvertToGray(img, scaleFactors, used, bg);
            float scaleFactor = used[0];
            // A null area is replaced by the full screen so the box parsers have an origin and a
            // height for the bottom-up conversion.
            if (area == null) {
                area = screenRect;
            }       
            // Failure to write the dump image is only printed and does not affect the comparison.
            if (dumpFile != null) {
                try {
                    ImageIO.write(img, "png", dumpFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
                
            // Variables of the previous run are removed before new ones are set, so scripts never
            // see lines or matches left over from an earlier comparison.
            removeTocrContextData(context);
            int i = 0;
            Map vars = context.getVariables();
            // Modes 2 and 3 run a double pass with the default PSM in the first pass.
            // Modes 4 and higher are passed to Tesseract as the PSM.
            boolean doublePassMode = mode != null && (mode.intValue() == 2 || mode.intValue() == 3);
            // When coordinates are on, the OCR runs a second time in makebox mode to get the .box
            // file with glyph boxes.
            boolean isMakeBox = lastCoordinatesEnabled;
            b = UserConfiguration.getInstance().getBoolean(CFG_MAKEBOX_ALONE);
            // Double-pass modes force a makebox-only first pass because that pass is needed only
            // to find line boxes; otherwise box-only mode also needs coordinates on and the
            // fast-mode preference true.
            boolean isMakeBoxAlone = (doublePassMode) || (isMakeBox && b != null && b.booleanValue()); 
            // Example: mode 6 gives psm 6; modes 1, 2, 3 or no mode give psm 3, which
            // executeTesseract leaves off the command.
            int psm = mode != null && mode.intValue() >= 4 && !doublePassMode ? mode.intValue() : 3;
            File textFile;
            File boxFile;
            int exitVal = 0;
            // Fixed progress marks follow: 0.05 before the process, then a value depending on how
            // much parsing work remains.
            progress = 0.05f;
            StringBuilder stdOut = new StringBuilder();
            StringBuilder errOut = new StringBuilder();
            textFile = null;
            boxFile = null;
            // A stop requested before the process starts ends the run with a failure score and no
            // new variables.
            if (stop) {
                return 0.0F;
            }
            try {
                File[] outFiles = new File[2];
                StringBuilder log = debug ? new StringBuilder() : null;
                // outFiles[0] receives the .txt path and outFiles[1] the .box path, each only when
                // that run happened; exit codes of the two runs are added together.
                exitVal = executeTesseract(img, command, language, psm, outFiles, log, isMakeBox, isMakeBoxAlone, stdOut, errOut, toDelete);
                // Double-pass mode stops at 0.15 because doublePassMode spreads most of the
                // remaining progress over its per-slice runs.
                if (doublePassMode) {
                    progress = 0.15f;
                } else if (isMakeBoxAlone) {
                    progress = 0.9f;
                } else if (isMakeBox) {
                    progress = 0.8f;
                } else {
                    progress = 0.95f;
                }
                if (stop) {
                    return 0.0F;
                }
                textFile = outFiles[0];
                boxFile = outFiles[1];
                if (log != null && log.length() > 0) {
                    System.out.println(log);
                    context.getExecutionLog().logFine(log.toString());
                }
                
            } catch (IOException ex) {
                // An IOException here means the process or its temp files could not be created;
                // the message is published as _TOCR_ERROR and in two context keys before returning
                // 0.
                lastError = ex.getMessage();
                
                // Variables: _TOCR[_name] (current) vs CONTEXT_TOCR[_name] (old)
                context.setVariable(VAR_TOCR_ERROR, lastError);

                // This key carries the failure reason shown by the caller of the comparison.
                context.put("CONTEXT_OBJECT_IMAGE_COMPARISON_FAILURE_DESC", lastError);
                context.put(CONTEXT_TOCR_ERROR, lastError);     // keeping for now...
                context.getExecutionLog().logSevere("The Tesseract OCR engine failed to execute: " + lastError);
                if (debug) {
                    System.out.println("Failed to create process:");
                    ex.printStackTrace();
                }
                lastResult = 0;
                return 0.0F;
            }
            
            // Read the output files
            List<Rectangle> charRects = new ArrayList();
            // Both output files are read as UTF-8 regardless of the platform default encoding.
            Charset utf8 = Charset.forName("UTF-8");
            // Parsing is skipped when the file it would read cannot be read: the .box file in
            // box-only mode, the .txt file otherwise. The text then stays null and the line count
            // unset.
            if ((!isMakeBoxAlone || !boxFile.canRead()) && (isMakeBoxAlone || !textFile.canRead())) {
                // No output, do nothing
            } else {
                // A one-element array lets the reader methods return the number of lines they
                // published next to their text result.
                int[] ia = new int[1];
                InputStreamReader in1 = null;
                InputStreamReader in2 = null;
                try {
                    // A copy is passed because readBoxedText2 overwrites its area argument with
                    // the bounds of the recognized text.
                    Rectangle tr = new Rectangle(area);
                    if (mode != null && (mode.intValue() == 2 || mode.intValue() == 3)) {
                        StringBuilder log = debug ? new StringBuilder() : null;
                        // In double-pass mode doublePassMode produces the whole text and also
                        // fills charRects and the line variables itself.
                        lastRecognizedText = doublePassMode(context, img, boxFile, scaleFactor, area, fontsize, command, language, log, debug, stdOut, errOut, ia, charRects, toDelete, mode.intValue() == 3);
                        if (log != null && log.length() > 0) {
                            System.out.println(log);
                            context.getExecutionLog().logFine(log.toString());
                        }                        
                    } else if (isMakeBoxAlone) {
                        // Box-only mode rebuilds the text from glyph boxes, inferring spaces from
                        // horizontal gaps and line breaks from vertical ones.
                        in2 = new InputStreamReader(new FileInputStream(boxFile), utf8);
                        BufferedReader reader = new BufferedReader(in2);
                        lastRecognizedText = readBoxedText(context, reader, debug, ia, area, scaleFactor, charRects);
                    } else {
                        // The .txt output gives the text and line variables; the .box output is
                        // then aligned to it for coordinates.
                        in1 = new InputStreamReader(new FileInputStream(textFile), utf8);
                        BufferedReader reader = new BufferedReader(in1);
                        lastRecognizedText = readPlainText(context, reader, debug, ia);
                        // Alignment runs only for non-empty text, so an empty result publishes no
                        // coordinates.
                        if (isMakeBox && lastRecognizedText != null && !lastRecognizedText.isEmpty()) {
                            in2 = new InputStreamReader(new FileInputStream(boxFile), utf8);                
                            reader = new BufferedReader(in2);
                            try {
                                // Line variables are gathered into a separate map and copied into
                                // the context only after the alignment succeeds, so a failed
                                // alignment leaves no partial line data.
                                Map<String, Object> varMap = new HashMap();
                                readBoxedText2(context, reader, lastRecognizedText, tr, scaleFactor, charRects, varMap, new int[1]);
                                // The ligature replacement is applied to every line text before
                                // the variables become visible.
                                vars.putAll(performReplacements(varMap));
                            } catch (Exception ise) {   // IllegalStateException
                                // readBoxedText2 throws IllegalStateException when the two outputs
                                // differ too much; that case is expected and printed only in debug
                                // mode.
                                if (debug || !(ise instanceof IllegalStateException)) {
                                    ise.printStackTrace();
                                }
                                try {
                                    in2.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                if (debug) {
                                    System.out.println("Falling back to standalone box parsing...");
                                }
                                // The fallback discards partial rectangles, clears the text bounds
                                // and restarts the line counter, then rebuilds the text from the
                                // .box file alone; that text replaces the .txt result.
                                charRects.clear();
                                populateTextRect(context, null);
                                ia[0] = 0;
                                in2 = new InputStreamReader(new FileInputStream(boxFile), utf8);
                                reader = new BufferedReader(in2);
                                lastRecognizedText = readBoxedText(context, reader, debug, ia, area, scaleFactor, charRects);
                            }
                        }
                    }
                    // The line count for _TOCR_LINE_COUNT comes from whichever reader path ran
                    // last.
                    i = ia[0];
                } finally {
                    // Each reader is closed separately so a failure to close one does not prevent
                    // closing the other.
                    if (in1 != null) {
                        try {
                            in1.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (in2 != null) {
                        try {
                            in2.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                context.setVariable(VAR_TOCR_LINE_COUNT, String.valueOf(i));
                // Ligatures are expanded in the full text, and the same call inserts duplicate
                // rectangles so charRects stays indexed like the text.
                lastRecognizedText = performReplacements(lastRecognizedText, charRects);

                
                // Variables: _TOCR[_name] (current) vs CONTEXT_TOCR[_name] (old)
                context.setVariable(VAR_TOCR_TEXT, lastRecognizedText);
                // Legacy keys receive the same text as _TOCR_TEXT.
                context.put(CONTEXT_TOCR_TEXT, lastRecognizedText);     // compatiblity
                context.put("CONTEXT_OCR_LAST_TEXT", lastRecognizedText);
                // The FINE level check avoids building the HTML-formatted text when it would not
                // be logged.
                if (context.getExecutionLog().canLog(Level.FINE)) {
                    context.getExecutionLog().logFine("Tesseract OCR recognized " + i + " lines of text as follows:<br>" + 
                                                       lastRecognizedText.replace("\n", "<br>"));
                }
            }

            try { 
                // A non-zero exit code fails the run even if text was parsed; the finally block
                // below still publishes the match count.
                if (exitVal != 0) {
                    // Exit from the parent try block on error                
                    if (errOut.length() > 0) {
                        // stderr is trimmed and becomes both lastError and _TOCR_ERROR.
                        lastError = errOut.toString().trim();
                        // The marker "actual_tessdata_num_entries" in stderr is turned into a
                        // message naming the language file; without a language parameter the name
                        // used is "eng.traineddata".
                        if (lastError.contains("actual_tessdata_num_entries")) {
                            String file = language == null ? "eng" : language;
                            file += ".traineddata";
                            lastError =  "It appears that the '" + file + "' language file" + 
                                         "\nis not of the same version as the Tesseract OCR executable." + 
                                         "\nPlease make sure to get the language file of the right version." + 
                                         "\n\nError output:\n" + lastError;
                        }
                        
                        
                        // Variables: _TOCR[_name] (current) vs CONTEXT_TOCR[_name] (old)
                        context.setVariable(VAR_TOCR_ERROR, lastError);

                        if (debug) {
                            System.out.println(lastError);
                        }
                    } else {
                        // With an exit code but empty stderr, lastError is set from stdout only in
                        // debug mode, and the variable is not set.
                        if (debug) {
                            System.out.println("The process returned the exit code of " + exitVal + " but provided no error output.");
                            if (stdOut.length() > 0) {
                                lastError = stdOut.toString();
                                System.out.println("Standard output:\n" + lastError);
                            }
                        }
                    }
                    return 0.0F;
                }
                // Text search: the result stays 0 unless at least one match is found.
                if (text != null) {
                    lastResult = 0;
                    // The pass-level text has been specified
                    if (distance == 0) {
                        // Exact match needed
                        int pos = lastRecognizedText.indexOf(text);
                        // Searching again from pos + 1 counts overlapping matches; "aa" in "aaa"
                        // yields matches at indexes 0 and 1.
                        while (pos >= 0) {
                            TextSearchResult r = new TextSearchResult(pos, 0, text);
                            lastResults.add(r);
                            pos = lastRecognizedText.indexOf(text, pos + 1);
                        }
                    } else {
                        // A certain level of distance is tolerated
                        List<TextSearchResult> l = FuzzyStringComparator.findAll(text, lastRecognizedText, distance);
                        // Fuzzy matches from FuzzyStringComparator are sorted by their natural
                        // order, so the first entry is the one published as the main match.
                        if (!l.isEmpty()) {
                            Collections.sort(l);
                            lastResults.addAll(l);
                        }
                    }  
                    if (!lastResults.isEmpty()) {
                        // The first match sets _TOCR_MATCH and _TOCR_MATCH_INDEX even when no
                        // character rectangles exist; the loop then adds coordinates where they
                        // are known.
                        TextSearchResult r = lastResults.get(0);

                        // Variables: _TOCR[_name] (current) vs CONTEXT_TOCR[_name] (old)
                        context.setVariable(VAR_TOCR_MATCH, r.getMatch());
                        context.setVariable(VAR_TOCR_MATCH_INDEX, Integer.toString(r.getIndex()));
                        lastResult = 1;
                        for (int j = 0; j < lastResults.size(); j++) {
                            r = lastResults.get(j);
                            // Instances are numbered from 1; instance 1 also rewrites the
                            // unindexed variables with the location.
                            populateMatchIndex(context, charRects, r, j + 1);
                        }                   
                    } else {
                        // The failure reason names the recognized and searched text, plus the
                        // distance when one was tolerated.
                        String err = "The recognized text of \"" + lastRecognizedText + "\" does not contain the " + 
                                     "specified text of \"" + text + "\"";
                        if (distance > 0) {
                            err = err + " (distance=" + distance + ")";
                        }
                        context.put("CONTEXT_OBJECT_IMAGE_COMPARISON_FAILURE_DESC", err);
                    }
                    // The score is 1 or 0; the pass rate argument is not consulted.
                    return lastResult;
                } else {            
                    // Without a text to search for the whole recognized text is the match
                    Rectangle r = lastTextRect;
                    // Without a search text the whole recognized text counts as the match, but
                    // only when coordinates gave it bounds.
                    if (r != null) {
                        // Variables: _TOCR[_name] (current) vs CONTEXT_TOCR[_name] (old)
                        context.setVariable(VAR_TOCR_MATCH_X, r.x);
                        context.setVariable(VAR_TOCR_MATCH_Y, r.y);
                        context.setVariable(VAR_TOCR_MATCH_W, r.width);
                        context.setVariable(VAR_TOCR_MATCH_H, r.height);
                        // The click point is the center with integer division: x 10 and width 31
                        // give 10 + 15 = 25.
                        context.setVariable(VAR_TOCR_MATCH_CLICK_X, r.x + r.width / 2);
                        context.setVariable(VAR_TOCR_MATCH_CLICK_Y, r.y + r.height / 2);
                        // A single hit with its description keeps hits and hitDescs the same
                        // length.
                        hits.add(r);
                        hitDescs.add("The recognized text");
                        TextSearchResult tr = new TextSearchResult(0, 0, lastRecognizedText);
                        tr.setLocation(r);                    
                        lastResults.add(tr);
                        lastResult = 1;
                    }

                    // Handle regular expressions
                    if (pattern != null) {
                        // matches() requires the whole text to match, not a part; in DOTALL mode,
                        // set by setParameters, a '.' also crosses line breaks.
                        lastResult = pattern.matcher(lastRecognizedText).matches() ? 1 : 0;
                        // A failed match records the reason and returns 0 right away.
                        if (lastResult == 0) {
                            String err= "The recognized text of \"" + lastRecognizedText + "\" does not match the " + 
                                        "specified regular expression of \"" + pattern + "\"";
                            context.put("CONTEXT_OBJECT_IMAGE_COMPARISON_FAILURE_DESC", err);
                        }
                        return lastResult;
                    }
                }
            } catch (Exception ex) {
                // Any exception while evaluating matches, for instance a match index past the
                // rectangle list, fails the run with 0.
                ex.printStackTrace();
                return 0.0F;
            } finally {
                // Always publish the number of matches
                context.setVariable(VAR_TOCR_MATCH_COUNT, hits == null ? "0" : Integer.toString(hits.size()));
                // Progress reaches 1 on every exit through this block, success or failure.
                progress = 1.0f;
            }            
            // Reached when no search text or pattern was given, or when there were no coordinates
            // to publish; recognition alone counts as a pass.
            lastResult = 1;
            return 1.0F;
        } catch (Throwable t) {
            // Any Throwable, including an out-of-memory error rethrown by scaleAndConvertToGray,
            // ends the run with 0 and its message as _TOCR_ERROR.
            lastError = t.getMessage();
            context.setVariable(VAR_TOCR_ERROR, lastError);
            context.put("CONTEXT_OBJECT_IMAGE_COMPARISON_FAILURE_DESC", lastError);
            lastResult = 0;
            return 0.0F;
        } finally {
            if (!toDelete.isEmpty()) {
                Boolean b = UserConfiguration.getInstance().getBoolean(CFG_LEAVE_FILES);
                // Files that cannot be deleted now, for instance still held by a stopped process,
                // are scheduled for deletion at JVM exit.
                if (b == null || !b) {
                    for (File f : toDelete) {
                        if (!f.delete()) {
                            f.deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    /**
     * For a BufferedImage source the area is cut out with getSubimage, which shares pixel data
     * with the source; a null area returns the source itself. Other image types are drawn into a
     * new ARGB image.
     */
    private BufferedImage cropImage(Image desktopImage, Rectangle area) {
        BufferedImage bi;
        if (desktopImage instanceof BufferedImage) {
            bi = (BufferedImage)desktopImage;
            if (area != null) {
                bi = bi.getSubimage(area.x, area.y, area.width, area.height);
            }
        } else {
            if (area != null) {
                bi = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                // Drawing at the negative area origin puts the area's top-left corner at (0,0) of
                // the new image.
                g.drawImage(desktopImage, -area.x, -area.y, this);
                g.dispose();
            } else {
                // The size comes through this ImageObserver; imageUpdate returns true, so the
                // dimensions must already be known for the image to be drawn in full.
                bi = new BufferedImage(desktopImage.getWidth(this), desktopImage.getHeight(this), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                g.drawImage(desktopImage, 0, 0, this);
                g.dispose();
            }
        }
        return bi;
    }
    
    /**
     * Removes every unindexed _TOCR_* variable and the context objects of an earlier run so the
     * new run starts from a clean set.
     */
    private void removeTocrContextData(ScriptingContext context) {
        // Variables
        Map vars = context.getVariables();
        vars.remove(VAR_TOCR_ERROR);
        vars.remove(VAR_TOCR_LINE_COUNT);
        vars.remove(VAR_TOCR_TEXT);
        vars.remove(VAR_TOCR_MATCH);
        vars.remove(VAR_TOCR_MATCH_INDEX);
        vars.remove(VAR_TOCR_TEXT_X);
        vars.remove(VAR_TOCR_TEXT_Y);
        vars.remove(VAR_TOCR_TEXT_W);
        vars.remove(VAR_TOCR_TEXT_H);
        vars.remove(VAR_TOCR_MATCH_CLICK_X);            
        vars.remove(VAR_TOCR_MATCH_CLICK_Y);
        vars.remove(VAR_TOCR_MATCH_X);
        vars.remove(VAR_TOCR_MATCH_Y);
        vars.remove(VAR_TOCR_MATCH_W);
        vars.remove(VAR_TOCR_MATCH_H);
        
        // Context objects
        context.remove(CONTEXT_TOCR_TEXT);
        context.remove(CONTEXT_TOCR_ERROR);
        context.remove("CONTEXT_OCR_LAST_TEXT");
        context.remove("CONTEXT_OCR_LAST_TEXT_RECT");
        context.remove("CONTEXT_OCR_LAST_TEXT_MAP");

        // Line variables of the previous run
        int i = 0;
        while (vars.remove(VAR_TOCR_LINE + (++i)) != null) {
            vars.remove(VAR_TOCR_LINE_X + i);
            vars.remove(VAR_TOCR_LINE_Y + i);
            vars.remove(VAR_TOCR_LINE_W + i);
            vars.remove(VAR_TOCR_LINE_H + i);
        }
    }

    /**
     * Writes the image to a temp BMP, expands the command template into an argument list and runs
     * it once or twice; paths of the produced outputs go into results and every file created goes
     * into producedFiles.
     */
    private int executeTesseract(BufferedImage img, String command, String language, Integer mode, 
                                 File[] results, StringBuilder logs, boolean isMakeBox, boolean isMakeBoxAlone,
                                 StringBuilder stdOut, StringBuilder errOut, List<File> producedFiles) throws IOException, InterruptedException {
        int exitVal = 0;
        
        // Transform image to file
        File imgFile = null;
        File textFile = null;
        File boxFile = null;
        File argumentFile = null;
        imgFile = File.createTempFile("tprocr", ".bmp");
        
        // Write the image to the temp file
        FileOutputStream outStream = new FileOutputStream(imgFile);
        // BMP keeps the image lossless for the OCR process.
        ImageIO.write(img, "BMP", outStream);
        // The file is registered for cleanup right away, before the write has finished, so it is
        // removed even if a later step throws.
        producedFiles.add(imgFile);
        outStream.flush();
        outStream.close();

        // Create text file path for the output and .box when needed
        textFile = File.createTempFile("tprocr", ".txt");
        // The reserved file is deleted because the OCR process gets only the base path and appends
        // .txt or .box itself.
        textFile.delete();  // Only the base path without the extension is passed to Tesseract
        String baseName = textFile.getAbsolutePath();
        // Dropping the 4-character ".txt" suffix: "/tmp/tprocr12.txt" becomes "/tmp/tprocr12",
        // from which both "/tmp/tprocr12.txt" and "/tmp/tprocr12.box" are derived.
        baseName = baseName.substring(0, baseName.length() - 4);    
        argumentFile = new File(baseName);

        // Instantiate .box path
        boxFile = new File(baseName + ".box");

        List<String> tokens = new ArrayList();
        // Tokens come from the script token parser, so a quoted executable path containing spaces
        // stays a single argument.
        TokenParserImpl.getParser().parse(command, tokens);
        List<String> cmd = new ArrayList();
        int index = 0;
        // $1 and $2 become the image and base paths; $3 expands to "-l" plus the language or to
        // nothing; $4 to the config file path or to nothing. Other tokens are copied unchanged.
        for (String token: tokens) {
            if (token.equals("$1")) {
                cmd.add(imgFile.getAbsolutePath());
            } else if (token.equals("$2")) {
                cmd.add(argumentFile.getAbsolutePath());
            } else if (token.equals("$3")) {
                if (language != null) {
                    cmd.add("-l");
                    cmd.add(language);
                }
            } else if (token.equals("$4")) {
                // A new config file is created on every expansion of $4 and is scheduled for
                // deletion at exit, not through producedFiles.
                File f = createConfigFile();
                if (f != null) {
                    cmd.add(f.getAbsolutePath());
                }
            } else {
                cmd.add(token);
            }
            index++;
        }
        // The psm option is appended after the template arguments and omitted for 3, so the
        // default mode adds no option.
        if (mode != null && mode.intValue() != 3) {
            cmd.add("-psm");
            cmd.add(Integer.toString(mode.intValue()));
        }
        // "makebox" as the last argument makes the process write a .box file of glyph boxes.
        if (isMakeBoxAlone) {
            cmd.add("makebox");
        }

        // Log the command
        if (logs != null) {
            // The default charset is logged beside the command to help with encoding problems in
            // the outputs.
            logs.append("Tesseract OCR command:\n  ").append(cmd).append("\nDefault encoding:\n  ");
            logs.append(Charset.defaultCharset().displayName()).append("\n");
        }

        // Run the OCR process
        if (isMakeBoxAlone) {
            // Box-only run: only results[1] is set, and results[0] keeps whatever the caller put
            // there.
            exitVal = execute(cmd, stdOut, errOut);
            results[1] = boxFile;
            producedFiles.add(boxFile);
        } else {
            exitVal = execute(cmd, stdOut, errOut);
            // The .txt path is reported and registered even when the process failed, so the caller
            // checks readability before reading.
            results[0] = textFile;
            producedFiles.add(textFile);
            // The second makebox run happens only after a successful first run; blank lines
            // separate the outputs of the two runs and their exit codes are added.
            if (exitVal == 0 && isMakeBox) {
                // Run again with 'makebox' to get the .box file
                cmd.add("makebox");
                if (stdOut.length() > 0) {
                    stdOut.append("\n\n");
                }
                if (errOut.length() > 0) {
                    errOut.append("\n\n");
                }
                if (logs != null) {
                    logs.append("Tesseract OCR command:\n  ").append(cmd).append("\n");
                }
                exitVal += execute(cmd, stdOut, errOut);
                results[1] = boxFile;
                producedFiles.add(boxFile);
            }
        }
        return exitVal;
    }
    
    /**
     * Starts the process on an OSProcessThread that collects stdout and stderr, polls every 5 ms
     * and returns -1 when stop is requested before or during the wait, interrupting the thread.
     */
    private int execute(List<String> cmd, StringBuilder stdOut, StringBuilder errOut) throws IOException, InterruptedException {
        if (stop) {
            return -1;
        }
        OSProcessThread thread = new OSProcessThread(cmd, stdOut, errOut);
        thread.start();
        while (thread.isAlive()) {
            if (stop) {
                thread.interrupt();
                return -1;
            }
            Thread.sleep(5);
        }
        return thread.getExitValue();
    }

    /**
     * Tries each scale factor in order and returns the first result that could be scaled and
     * converted; for example an 800x600 image at factors {3, 2} first tries 2400x1800, and on
     * failure 1600x1200.
     */
    private BufferedImage scaleAndConvertToGray(BufferedImage bi, float[] scaleFactor, float[] usedScaleFactor, Integer bgcolor) {
        // Scale-up the image using the first scaling factor that does not fail
        BufferedImage img = null;
        for (int i = 0; i < scaleFactor.length; i++) {
            float factor = scaleFactor[i];
            try {
                // Target sizes are truncated to whole pixels: factor 1.5 on a 101-pixel width
                // gives 151.
                img = ImageScalingUtility.scale(bi, 8, (int)(factor * bi.getWidth()), (int)(factor * bi.getHeight()));
                if (bgcolor != null) {
                    TextRGBFilter.filter(img, bgcolor);
                
                }
                // Drawing into a TYPE_BYTE_GRAY image performs the gray conversion.
                BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                Graphics2D g = img2.createGraphics();
                g.drawImage(img, 0, 0, this);
                g.dispose();
                // The factor that worked is reported so box coordinates can be scaled back by the
                // caller.
                usedScaleFactor[0] = factor;
                return img2;
            
            } catch (Throwable t) {
                // After a failure, such as running out of memory, a garbage collection is
                // requested before the next smaller factor is tried; the last failure is rethrown
                // wrapped in a RuntimeException.
                System.gc();
                if (i == scaleFactor.length - 1) {
                    throw new RuntimeException(t.getMessage(), t);
                }
            }
        }        
        // Only reached with an empty factor array.
        return null;
    }

    /**
     * Filters 1 to 3 run ScreenAnalysis with a minimum length equal to the font size; 2 and 3 also
     * remove underlines, and 3 adds the dash line patterns. Any other value returns the input
     * image unchanged.
     */
    static BufferedImage filter(BufferedImage bi, int filter, int fontSize, 
                                String[] hpat, String[] vpat, boolean filterHierarchy,
                                String language) {
        if (filter == 1 || filter == 2 || filter == 3) {
            ScreenAnalysis sa = new ScreenAnalysis(bi);
            if (filter == 3) {
                // Dash line patterns
                sa.setHorizontalPatterns(hpat);
                sa.setVerticalPatterns(vpat);
            }
            sa.setMinLength(fontSize);
            sa.setRemoveUnderlines(filter >= 2);
            sa.setEnableHierarchy(false);
            sa.setTargetLanguage(language);
            bi = sa.filter();
        }
        return bi;
    }
    
    /**
     * Computes a match's screen box as the union of the character rectangles it spans, stores it
     * in the result, publishes indexed and possibly unindexed variables, and records a hit with
     * its description.
     */
    private void populateMatchIndex(ScriptingContext ctx, List<Rectangle> chars, 
                                    TextSearchResult tr, Integer instance) {
        // With no character rectangles, for example with coordinates disabled, nothing is
        // published and no hit is recorded.
        if (chars != null && !chars.isEmpty()) {
            String ms = tr.getMatch();
            int len = ms.length();
            int pos = tr.getIndex();
            // The span is clipped to the list: a 3-character match at index 5 unions rectangles 5
            // to 7, or fewer when the list is shorter.
            int max = Math.min(pos + len, chars.size());
            Rectangle r = chars.get(pos);
            for (int i = pos + 1; i < max; i++) {
                r = r.union(chars.get(i));
            }
            tr.setLocation(r);
            // The first match (or no instance specified) populates the unindexed variables
            if (instance == null || instance == 1) {
                // Variables: _TOCR[_name] (current) vs CONTEXT_TOCR[_name] (old)
                ctx.setVariable(VAR_TOCR_MATCH, tr.getMatch());
                ctx.setVariable(VAR_TOCR_MATCH_INDEX, Integer.toString(tr.getIndex()));
                ctx.setVariable(VAR_TOCR_MATCH_X, r.x);
                ctx.setVariable(VAR_TOCR_MATCH_Y, r.y);
                ctx.setVariable(VAR_TOCR_MATCH_W, r.width);
                ctx.setVariable(VAR_TOCR_MATCH_H, r.height);
                ctx.setVariable(VAR_TOCR_MATCH_CLICK_X, r.x + r.width / 2);
                ctx.setVariable(VAR_TOCR_MATCH_CLICK_Y, r.y + r.height / 2);
            }
            // Indexed variables for the given instance
            if (instance != null) {
                ctx.setVariable(VAR_TOCR_MATCH + "_" + instance, tr.getMatch());
                ctx.setVariable(VAR_TOCR_MATCH_INDEX + "_" + instance, Integer.toString(tr.getIndex()));
                ctx.setVariable(VAR_TOCR_MATCH_X + "_" + instance, r.x);
                ctx.setVariable(VAR_TOCR_MATCH_Y + "_" + instance, r.y);
                ctx.setVariable(VAR_TOCR_MATCH_W + "_" + instance, r.width);
                ctx.setVariable(VAR_TOCR_MATCH_H + "_" + instance, r.height);
                ctx.setVariable(VAR_TOCR_MATCH_CLICK_X + "_" + instance, r.x + r.width / 2);
                ctx.setVariable(VAR_TOCR_MATCH_CLICK_Y + "_" + instance, r.y + r.height / 2);
            }
            // Adding to hits and hitDescs together keeps both lists aligned by index.
            hits.add(r);
            String desc = "The matching text of \"" + ms + "\"";
            if (tr.getDistance() > 0) {
                desc = desc + " (distance=" + tr.getDistance() + ")";
            }
            hitDescs.add(desc);
        }
    }

    /**
     * Reads lines with one line of lookahead so a trailing empty line is dropped: "ab", "cd", ""
     * gives "ab\ncd" and adds 2 to the counter. Empty lines in the middle are kept and counted.
     */
    private String readPlainText(ScriptingContext context, BufferedReader reader,
                                 boolean debug, int[] i) throws IOException {
        // Collect the text in the input stream
        String parsedText = "";
        String line = reader.readLine();        
        while (line != null) {
            String line2 = reader.readLine();
            if (line2 == null && line.isEmpty()) {
                // Consider the last line only if non-empty
                break;
            }
            if (!parsedText.isEmpty()) {
                parsedText = parsedText + "\n";
            }
            // The counter is not reset here, so successive calls in doublePassMode keep counting
            // across slices.
            i[0]++;
            // A null context, as passed by doublePassMode, only counts lines and publishes
            // nothing.
            if (context != null) {
                context.setVariable(VAR_TOCR_LINE + i[0], line);
            }
            if (debug) {
                System.out.println("Line #" + i[0] + ": " + line);
            }
            parsedText = parsedText + line;
            line = line2;
        }
        return parsedText;
    }

    /**
     * Double-pass recognition: the first pass's .box output identifies the text lines
     * (or elements), which then get recognized one by one.
     */
    private String doublePassMode(ScriptingContext context, BufferedImage img, 
                                  File boxFile, float scaleFactor, Rectangle area, int fontsize,
                                  String commandTemplate, String language,
                                  StringBuilder log, boolean debug, StringBuilder stdOut,
                                  StringBuilder errOut, int[] lineCounter,
                                  List<Rectangle> charRects, List<File> producedFiles,
                                  boolean recognizeByElements) throws IOException, InterruptedException {
        // First pass: identify line areas from the 'makebox' output
        Charset utf8 = Charset.forName("UTF-8");
        // The area is scaled to match the gray image; getLineRects2 uses only its width and
        // height, for instance 200x50 at factor 2 becomes 400x100.
        Rectangle scaledArea = new Rectangle((int)(area.x * scaleFactor), (int)(area.y * scaleFactor), (int)(area.width * scaleFactor), (int)(area.height * scaleFactor));
        // Example: font size 15 at factor 2 gives 30, so slices at least 60 pixels high are run as
        // a text block (psm 6) and lower ones as a single line (psm 7).
        int scaledFontSize = (int)(fontsize * scaleFactor);
        File[] results = new File[2];
        // In double-pass mode the first run was makebox-only, so the .box output is the only input
        // for finding lines.
        InputStreamReader in = (new InputStreamReader(new FileInputStream(boxFile), utf8));
        BufferedReader reader = new BufferedReader(in);
        // Without splitting, each returned rectangle covers one whole text line in scaled image
        // coordinates.
        List<Rectangle> lines = getLineRects2(reader, scaledArea, false, img, fontsize);
        try {
            in.close();
        } catch (IOException cl) {}
        List<Rectangle> slices;
        // Element mode re-runs makebox on each line image and splits the line wherever a gap is at
        // least twice the widest glyph.
        if (recognizeByElements) {
            // Recognize potential elements for each line
            slices = new ArrayList();
            for (Rectangle lineRect : lines) {
                if (stop) {
                    return null;
                }
                BufferedImage lineImage = img.getSubimage(lineRect.x, lineRect.y, lineRect.width, lineRect.height);                
                int psm = lineRect.height >= 2 * scaledFontSize ? 6 : 7;
                results[0] = null;
                results[1] = null;
                // This per-line makebox run is read straight from results[1].
                executeTesseract(lineImage, commandTemplate, language, psm, results, log, true, true, stdOut, errOut, producedFiles);
                boxFile = results[1];
                in = new InputStreamReader(new FileInputStream(boxFile), utf8);
                reader = new BufferedReader(in);
                // Element boxes are relative to the line image, so they are moved by the line
                // origin into image coordinates.
                List<Rectangle> elems = getLineRects2(reader, lineRect, true, img, fontsize);
                if (elems != null) {
                    for (Rectangle element: elems) {
                        element.translate(lineRect.x, lineRect.y);
                        slices.add(element);
                    }
                }
                try {
                    in.close();
                } catch (IOException cl) {}
            }            
        } else {
            slices = lines;
        }
        // Second pass: OCR one slice at a time and collect data
        StringBuilder recText = new StringBuilder();
        Rectangle tr = new Rectangle();
        List<Rectangle> chars = new ArrayList();
        int[] lineIndex = new int[1];
        // The remaining progress minus a reserve of 0.03 is shared by the slices: from 0.15 with
        // 10 slices each slice adds 0.082.
        float progressPerLine = (1f - progress - 0.03f) / (slices.size());
        for (Rectangle lineRect : slices) {
            if (stop) {
                break;
            }
            chars.clear();
            // Each slice is cut from the scaled gray image, so its box output is in scaled pixels
            // relative to the slice.
            BufferedImage lineImage = img.getSubimage(lineRect.x, lineRect.y, lineRect.width, lineRect.height);
            
            // Slices at least twice the font size high are treated as a block, others as a single line
            int psm = lineRect.height >= 2 * scaledFontSize ? 6 : 7; 
            // Both result slots are cleared so paths from the previous slice cannot be reused by
            // mistake.
            results[0] = null;
            results[1] = null;
            // Re-execute Tesseract OCR on the sliced image
            executeTesseract(lineImage, commandTemplate, language, psm, results, log, true, false, stdOut, errOut, producedFiles);
            if (stop) {
                break;
            }
            // With both modes on, results[0] holds the slice text and results[1] its box file.
            File textFile = results[0];
            boxFile = results[1];
            in = new InputStreamReader(new FileInputStream(textFile), utf8);
            reader = new BufferedReader(in);
            // A null context makes readPlainText only count lines into lineCounter; line variables
            // come from readBoxedText2 through lineIndex.
            String lineText = readPlainText(null, reader, debug, lineCounter);
            try {
                in.close();
            } catch (IOException cl){}
            if (stop) {
                break;
            }
            // Slice bounds in screen pixels: area (100,200) with factor 2 and slice origin (40,60)
            // height 30 gives origin (120,230) and height 15; the width stays the area width.
            tr.setBounds(area);
            tr.translate((int)(lineRect.x / scaleFactor), (int)(lineRect.y / scaleFactor));
            tr.height = (int)(lineRect.height / scaleFactor);
            in = new InputStreamReader(new FileInputStream(boxFile), utf8);                
            reader = new BufferedReader(in);
            try {
                // Parse the lineText and line box to populate all context text line variables
                Map<String, Object> varMap = new HashMap();
                // lineIndex is shared by all slices, so line variables are numbered in sequence
                // across the whole text.
                readBoxedText2(context, reader, lineText, tr, scaleFactor, chars, varMap, lineIndex);
                context.getVariables().putAll(varMap);
                try {
                    in.close();
                } catch (IOException cl) {}
            } catch (Exception ise) {   // IllegalStateException
                // A stop while parsing ends the loop without running the fallback.
                if (stop) {
                    break;                                  
                }
                if (debug || !(ise instanceof IllegalStateException)) {
                    ise.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (debug) {
                    System.out.println("Falling back to standalone box parsing...");
                }
                // The fallback resets the line counter and clears the accumulated text bounds,
                // then rebuilds this slice's text from its box file alone; readBoxedText numbers
                // its lines from 1 again.
                chars.clear();
                lineCounter[0] = 0;
                populateTextRect(context, null);
                in = new InputStreamReader(new FileInputStream(boxFile), utf8);
                reader = new BufferedReader(in);
                lineText = readBoxedText(context, reader, debug, lineCounter, tr, scaleFactor, chars);
            }

            // Fill the lineText and charRects collections
            if (recText.length() > 0) {
                // Slices are joined with line breaks in slice order.
                recText.append('\n');
            }
            recText.append(lineText);            
            // Add a rectangle for the line break separating the slices
            if (!charRects.isEmpty()) {
                // The last rectangle is repeated for the line break between slices, so text
                // "ab\ncd" maps index 2 to b's box and index 3 to c's box.
                charRects.add(charRects.get(charRects.size() - 1));
            }
            charRects.addAll(chars);
            // Progress is capped at 1.
            progress = Math.min(1f, progress + progressPerLine);
        }
        return recText.toString();
    }
    
    /**
     * Parses makebox output into glyph boxes, groups them into lines by vertical overlap and
     * returns one rectangle per line, or per horizontally separated element when splitting is
     * requested; rectangles that intersect are merged.
     */
    private List<Rectangle> getLineRects2(BufferedReader reader, Rectangle area, boolean splitLinesToElements, BufferedImage img, int fontSize) {
        Scanner s = new Scanner(reader);
        // Only glyphs fully inside a rectangle of the area's size at the origin are kept; others
        // are dropped.
        Rectangle imgRect = new Rectangle(area.width, area.height);
        int cnt = 0;
        RectangleComparator vComparator = new RectangleComparator(1);
        List<List<Rectangle>> lines = new ArrayList();
        List<Rectangle> chars = new ArrayList();
        
        // First, collect all rectangles from the 'makebox'
        while (s.hasNext()) {
            // Each box line is "glyph left bottom right top page"; the glyph itself is not needed
            // for layout.
            s.next();   // Character, skip
            Rectangle r = new Rectangle();
            cnt++;
            try {
                // Left, Bottom, Right, Top
                r.x = s.nextInt();
                // Example with area height 100: bottom 10 and top 30 give height 20, and the
                // top-down y becomes 100 - 10 - 20 = 70.
                r.y = s.nextInt();
                r.width = s.nextInt() - r.x;
                r.height = s.nextInt() - r.y;
                s.nextInt();    // Page number
                
                // Convert bottom-up coordinates
                r.y = area.height - r.y - r.height;
                if (imgRect.contains(r)) {
                    chars.add(r);
                }
            } catch (Exception ex) {
                // Unparsable input ends the scan, keeping the boxes read so far.
                ex.printStackTrace();
                break;
            }
        }
        
        // Group the rectangles into lines
        Collections.sort(chars, vComparator);
        // Each line list holds a summary rectangle at index 0, followed by its glyphs.
        for (Rectangle cr: chars) {
            // Find the line the rectangle belongs to
            int i = 0;
            // A glyph joins the first line whose summary overlaps it vertically; otherwise it
            // starts a new line.
            boolean consumed = false;
            while (i < lines.size()) {
                List<Rectangle> l = lines.get(i);                
                Rectangle sr = l.get(0);
                if (vdistance(cr, sr) != 0) {
                    i++;
                } else {
                    l.add(cr);
                    // The summary grows vertically to cover the glyph: summary y 10 height 20 plus
                    // glyph y 25 height 10 gives height 25.
                    sr.y = Math.min(sr.y, cr.y);
                    if (sr.y + sr.height < cr.y + cr.height) {
                        sr.height = cr.y + cr.height - sr.y;
                    }
                    // The summary width tracks the widest glyph, used below as the gap threshold.
                    sr.width = Math.max(sr.width, cr.width);
                    consumed = true;
                    break;
                }
            }
            if (!consumed) {
                List<Rectangle> l = new ArrayList();
                // The summary is a copy so growing it never changes the glyph's own rectangle.
                l.add(new Rectangle(cr));   // line summary rectangle
                l.add(cr);
                lines.add(l);
            }
        }
        
        // Split into elements by horizontal gap
        RectangleComparator hComparator = new RectangleComparator(0);
        Rectangle sumRect;
        int maxWidth = 0;
        List<Rectangle> lineList = new ArrayList();
        for (int i = 0; i < lines.size(); i++) {
            // Get and remove the first (summary) rect; its width is the widest character
            List<Rectangle> l = lines.get(i);
            // Removing the summary leaves only glyphs; a widest glyph of 12 sets the split gap at
            // 24 pixels.
            maxWidth = l.remove(0).width;
            int maxDist = 2 * maxWidth;
            
            // Arrange the horizontal order
            Collections.sort(l, hComparator);            
            sumRect = null;
            for (int j = 0; j < l.size(); j++) {
                Rectangle r2 = l.get(j);
                if (sumRect == null) {
                    sumRect = r2;
                } else if (splitLinesToElements && hdistance(r2, sumRect) >= maxDist) {
                    // A gap of at least twice the widest glyph closes the current element and
                    // starts a new one.
                    lineList.add(sumRect);
                    sumRect = r2;
                } else {
                    // Rectangle.add grows the first glyph's rectangle object itself into the
                    // element bounds.
                    sumRect.add(r2);
                }
            }
            if (sumRect != null) {
                lineList.add(sumRect);
            }
        }

        // Merge intersecting rectangles
        List<Rectangle> results = new ArrayList(lineList.size());
        // Each rectangle is merged into the first earlier result it intersects, otherwise kept as
        // a new result.
        for (Rectangle r1: lineList) {
            boolean consumed = false;
            for (Rectangle r2: results) {
                if (r2.intersects(r1)) {
                    r2.add(r1);
                    consumed = true;
                    break;
                }
            }
            if (!consumed) {
                results.add(r1);
            }
        }
        return results;
    }
    
    // The vertical gap between 2 rectangles (0 if they overlap vertically)
    private int vdistance(Rectangle r1, Rectangle r2) {
        // Example: r1 at y 40 and r2 at y 10 with height 20 are 40 - 10 - 20 = 10 pixels apart.
        return r1.y >= r2.y ? Math.max(0, r1.y - r2.y - r2.height) : Math.max(0, r2.y - r1.y - r1.height);
    }

    // The horizontal gap between 2 rectangles (0 if they overlap horizontally)
    private int hdistance(Rectangle r1, Rectangle r2) {
        // Example: r1 at x 50 and r2 at x 10 with width 30 are 50 - 10 - 30 = 10 pixels apart.
        return r1.x >= r2.x ? Math.max(0, r1.x - r2.x - r2.width) : Math.max(0, r2.x - r1.x - r1.width);
    }
    
    /**
     * Aligns the text from the .txt output with the glyphs of the .box output so that every text
     * index gets a rectangle in rects; line variables go into vars and area is overwritten with
     * the text bounds, or width 0 if none.
     */
    private void readBoxedText2(ScriptingContext context, BufferedReader reader, 
                                String text, Rectangle area, float scale, List<Rectangle> rects, 
                                Map<String, Object> vars, int[] lineNo) throws IOException {
        Scanner s = new Scanner(reader);
        int lStart = 0;
        Rectangle tr = null;
        Rectangle lr = null;
        // Collect all text glyph coordinates
        List<Rectangle> coords = new ArrayList(128);
        List<Character> chars = new ArrayList(text.length() + 5);
        String c;
        while (s.hasNext()) {
            c = s.next();
            Rectangle r = new Rectangle();
            try {
                r.x = s.nextInt();
                r.y = s.nextInt();
                r.width = s.nextInt() - r.x;
                r.height = s.nextInt() - r.y;
                
                // Consider scale factor
                r.x = (int)(r.x / scale);
                r.y = (int)(r.y / scale);
                r.width = (int)Math.ceil(r.width / scale);      // Ceil to avoid underestimation
                r.height = (int)Math.ceil(r.height / scale);    // Ceil to avoid underestimation
                
                // Convert bottom-up coordinates
                r.y = area.height - r.y - r.height;
                // Moving by the area origin turns positions in the image into screen coordinates.
                r.translate(area.x, area.y);
                s.nextInt();    // Page number
                coords.add(r);
                // Only the first character of each glyph token is kept for the alignment.
                chars.add(c.charAt(0));
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
        
        // Align text and chars, filling the collections
        int boxIndex = 0;
        int textIndex = 0;
        char bc;
        char rc;
        Rectangle r;
        // Two cursors walk the text and the glyph list; each pass either pairs a text character
        // with a glyph or handles a character without a glyph.
        while (boxIndex < chars.size() && textIndex < text.length()) {
            // Compare the current texts
            r = coords.get(boxIndex);
            bc = chars.get(boxIndex);
            rc = text.charAt(textIndex);
            // A matching character falls through to the common tail, which stores the rectangle
            // and advances both cursors.
            if (rc == bc) {
                // Characters match
            } else if (rc == '\n') {
                // A line break has no glyph: the line closes, the current glyph's rectangle stands
                // for the break and starts the next line's bounds, and only the text cursor moves.
                if (lr == null) {
                    lr = new Rectangle(r);
                }
                // The substring starts at the previous break, and trim removes that leading
                // newline from the line text.
                populateLineVars(vars, ++lineNo[0], text.substring(lStart, textIndex).trim(), lr);
                lStart = textIndex;
                rects.add(r);
                lr = new Rectangle(r);
                textIndex++;                
                continue;
            } else if (Character.isWhitespace(rc)) {
                // Append a dummy space to maintain correct textIndex value
                Rectangle temp;
                // Whitespace has no glyph either; its rectangle spans the gap, for instance from a
                // previous box at x 10 width 8 to a glyph at x 25 gives x 18 width 7.
                if (rects.isEmpty()) {
                    temp = new Rectangle(r);
                    lr = new Rectangle(r);
                } else {
                    temp = new Rectangle(rects.get(rects.size() - 1));
                    temp.x += temp.width;
                    temp.width = r.x - temp.x;
                }
                rects.add(temp);
                textIndex++;                
                continue;
            } else if (text.length() > textIndex + 1) {
                // One character of lookahead on each side resolves single insertions before a
                // wider search is tried.
                char next = text.charAt(textIndex + 1);
                // An extra text character: the box cursor steps back, so after the common tail the
                // same glyph still waits for the next character. Example: text "axb" with boxes
                // "ab" gives 'x' the box of 'b', and 'b' then matches it.
                if (next == bc) {
                    // The text has an extra character; keep the current box for the next one
                    boxIndex--;
                } else if (chars.size() > boxIndex + 1) {
                    char next2 = chars.get(boxIndex + 1);
                    // An extra glyph in the box output is skipped without adding a rectangle.
                    if (next2 == rc) {
                        // The box output has an extra glyph, skip it
                        boxIndex++;
                        continue;
                    }
                    // When both next characters agree, the pair is treated as a substitution and
                    // paired by the common tail; otherwise a resync search starts.
                    if (next != next2) {
                        // Find the nearest point where both outputs match again
                        int sampleSize = 4; // We need matching of 4 consecutive characters
                        // The search probes up to 100 glyph positions, each with a sample of 4
                        // consecutive glyphs.
                        int maxDistance = 100;  // Maximum number of box positions to probe
                        StringBuilder sample = new StringBuilder();
                        int matchingTextIndex = Integer.MAX_VALUE;
                        int matchingBoxIndex = 0;
                        int index;
                        for (int offset = 0; offset < maxDistance; offset++) {
                            int boxOffset = boxIndex + offset;
                            if (boxOffset + sampleSize >= chars.size()) {
                                break;
                            }
                            sample.replace(0, sample.length(), "");
                            for (int i = 0; i < sampleSize; i++) {
                                sample.append(chars.get(boxOffset + i));
                            }
                            // The sample is searched in the text from the current position; the
                            // earliest text position over all probes wins.
                            index = text.indexOf(sample.toString(), textIndex);
                            if (index >= 0 && index < matchingTextIndex) {
                                matchingTextIndex = index;
                                matchingBoxIndex = boxOffset;
                            }
                        }
                        if (matchingTextIndex < Integer.MAX_VALUE) {
                            // Assign rectangles to the gap characters, using the nearest glyph for unmatched ones
                            StringBuilder b = new StringBuilder();
                            // Glyphs skipped up to the resync point form the gap string used for
                            // lookups below.
                            for (int i = boxIndex; i < matchingBoxIndex; i++) {
                                b.append(chars.get(i));
                            }
                            String boxGapText = b.toString();
                            Rectangle nextMatchingBoxRect = coords.get(matchingBoxIndex);
                            Rectangle lastMatchingBoxRect = rects.isEmpty() ? nextMatchingBoxRect : rects.get(rects.size() - 1);
                            boolean appendToRight = false;
                            Rectangle r2;
                            int lastBoxIndex = 0;
                            for (int i = textIndex; i < matchingTextIndex; i++) {
                                rc = text.charAt(i);
                                if (!appendToRight) {
                                    appendToRight = Character.isWhitespace(rc);
                                }
                                // A gap character found in the glyph gap, searching forward from
                                // the last hit, takes that glyph's box; otherwise it takes the
                                // last matched box, or the resync glyph's box once whitespace has
                                // been seen in the gap.
                                index = boxGapText.indexOf(rc, lastBoxIndex);
                                if (index >= 0) {
                                    lastBoxIndex = index;
                                    r2 = coords.get(boxIndex + index);
                                    lastMatchingBoxRect = r2;
                                } else {
                                    r2 = appendToRight ? nextMatchingBoxRect : lastMatchingBoxRect;
                                }
                                rects.add(r2);                                    
                                lr = lr == null ? r2 : lr.union(r2);
                                tr = tr == null ? r2 : tr.union(r2);
                            }
                            // Both cursors jump to the resync point, where the 4 characters match.
                            textIndex = matchingTextIndex;
                            boxIndex = matchingBoxIndex;
                            continue;

                        }
                        // No resync point within reach ends the alignment; callers catch this and
                        // rebuild the text from the .box file alone.
                        throw new IllegalStateException("The Tesseract's .txt and .box output files differ too much to be matched.");
                    }
                }
            }
            rects.add(r);
            lr = lr == null ? r : lr.union(r);
            tr = tr == null ? r : tr.union(r);
            textIndex++;
            boxIndex++;
        }
        // Populate the last line which has no trailing '\n'
        if (lr != null) {
            // The last line has no trailing break, so it is published here with its accumulated
            // bounds.
            populateLineVars(vars, ++lineNo[0], text.substring(lStart, textIndex).trim(), lr);
        }
        // A null context skips the text bounds variables; the bounds still reach the caller
        // through area.
        if (context != null) {
            populateTextRect(context, tr);
        }
        if (tr != null) {
            area.setBounds(tr);
        } else {
            // Width 0 signals to the caller that no rectangle was matched.
            area.width = 0;
        }
    }
    
    /**
     * Rebuilds text from the .box file alone: glyphs on different rows start a new line, and
     * horizontal gaps of at least a quarter of the widest glyph become spaces. Line variables go
     * straight into the context, and rects gets one rectangle per text character.
     */
    private String readBoxedText(ScriptingContext context, BufferedReader reader,
                                 boolean debug, int[] i, Rectangle area, float scale, 
                                 List<Rectangle> rects) throws IOException {
        // Collect the text in the input stream
        StringBuilder parsedText = new StringBuilder();
        Scanner s = new Scanner(reader);
        int em = 0;
        
        // Collect all text glyph coordinates
        List<String> chars = new ArrayList(128);
        // Coordinates are scaled back and converted exactly as in readBoxedText2.
        List<Rectangle> coords = new ArrayList(128);
        String c;
        while (s.hasNext()) {
            c = s.next();
            Rectangle r = new Rectangle();
            try {
                r.x = s.nextInt();
                r.y = s.nextInt();
                r.width = s.nextInt() - r.x;
                r.height = s.nextInt() - r.y;
                
                r.x = (int)(r.x / scale);
                r.y = (int)(r.y / scale);
                r.width = (int)Math.ceil(r.width / scale);
                r.height = (int)Math.ceil(r.height / scale);
                // em is the widest glyph in screen pixels after scaling back.
                if (r.width > em) {
                    em = r.width;
                }
                
                // Convert bottom-up coordinates
                r.y = area.height - r.y - r.height;
                r.translate(area.x, area.y);
                s.nextInt();    // Page number
                chars.add(c);
                coords.add(r);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
        
        // Width 0 stays as the marker when no glyph was read; the line counter restarts at 0.
        area.width = 0; // Zero width indicates that nothing was found
        i[0] = 0;
        int len = chars.size();
        if (len > 0) {
            // Example: em 20 gives a 5-pixel threshold, so a 6-pixel gap inserts a space and a
            // 4-pixel gap does not.
            float minSpace = 0.25f * em;
            int lStart = 0;
            // The first glyph seeds the text, line, word and total bounds.
            Rectangle prev = coords.get(0);     // The first one
            Rectangle tr = new Rectangle(prev);
            Rectangle wr = new Rectangle(prev);
            Rectangle lr = new Rectangle(prev);
            rects.add(prev);
            c = chars.get(0);
            parsedText.append(c);
            for (int j = 1; j < chars.size(); j++) {
                Rectangle r = coords.get(j);
                c = chars.get(j);
                tr = tr.union(r);
                rects.add(r);
                // Two glyphs are on the same line when either one's vertical extent contains the
                // other's top or bottom: previous y 10 height 20 and next y 25 overlap.
                boolean sameLine = prev.contains(prev.x, r.y) || prev.contains(prev.x, r.y + r.height) ||
                                   r.contains(r.x, prev.y) || r.contains(r.x, prev.y + prev.height);
                if (!sameLine) {
                    // Close the current line and start a new one
                    i[0]++;
                    // The context is passed as the variable map, so line variables appear
                    // immediately and are numbered from 1.
                    populateLineVars(context, i[0], parsedText.substring(lStart), lr);
                    parsedText.append('\n');

                    // The glyph's rectangle was already added above; adding it again gives the
                    // newline and the glyph one rectangle each.
                    rects.add(r);
                    lr = new Rectangle(r);
                    wr = new Rectangle(r);
                    // lStart points past the newline, so the next line's substring begins with its
                    // first glyph.
                    lStart = parsedText.length();
                    parsedText.append(c);
                    prev = r;
                } else {

                    int dist = r.x - prev.x - prev.width;
                    // A gap of at least a quarter of the widest glyph is a space
                    if (dist >= minSpace) {
                        parsedText.append(' ');
                        // By default let's assume there is only 1 whitespace char
                        Rectangle temp = new Rectangle(prev);
                        // The space rectangle spans from the previous glyph's right edge to the
                        // current glyph's left edge.
                        temp.x = prev.x + prev.width;
                        temp.width = r.x - temp.x;
                        // It is inserted before the current glyph's rectangle, which was added
                        // first, so the order matches the text: space, then glyph.
                        rects.add(rects.size() - 1, temp);
                        wr = new Rectangle(r);
                        lr = lr.union(r);
                        parsedText.append(c);
                        prev = r;
                    } else {
                        parsedText.append(c);
                        lr = lr.union(r);
                        wr = wr.union(r);
                        prev = r;
                    }
                }
            }
            // Populate the last line
            i[0]++;
            populateLineVars(context, i[0], parsedText.substring(lStart), lr);
            populateTextRect(context, tr);
            area.setBounds(tr);
        }
        return parsedText.toString();
    }

    /**
     * Publishes the given bounds as _TOCR_TEXT_* and adds them to lastTextRect; null removes the
     * variables and the context object and resets lastTextRect.
     */
    private void populateTextRect(ScriptingContext context, Rectangle tr) {
        if (tr != null) {
            context.setVariable(VAR_TOCR_TEXT_X, Integer.toString(tr.x));
            context.setVariable(VAR_TOCR_TEXT_Y, Integer.toString(tr.y));
            context.setVariable(VAR_TOCR_TEXT_W, Integer.toString(tr.width));
            context.setVariable(VAR_TOCR_TEXT_H, Integer.toString(tr.height));
            context.put("CONTEXT_OCR_LAST_TEXT_RECT", tr);
            // Successive calls, one per slice in double-pass mode, widen lastTextRect to cover all
            // of them.
            if (lastTextRect == null) {
                lastTextRect = new Rectangle(tr);
            } else {
                lastTextRect.add(tr);
            }
        } else {
            Map m = context.getVariables();
            m.remove(VAR_TOCR_TEXT_X);
            m.remove(VAR_TOCR_TEXT_Y);
            m.remove(VAR_TOCR_TEXT_W);
            m.remove(VAR_TOCR_TEXT_H);
            context.remove("CONTEXT_OCR_LAST_TEXT_RECT");
            lastTextRect = null;
        }
        
    }

    /**
     * Coordinates are stored as strings, and the line text passes through ligature replacement
     * without rectangle updates.
     */
    private void populateLineVars(Map<String, Object> vars, int index, String text, Rectangle r) {
        vars.put(VAR_TOCR_LINE + index, performReplacements(text, null));
        vars.put(VAR_TOCR_LINE_X + index, Integer.toString(r.x));
        vars.put(VAR_TOCR_LINE_Y + index, Integer.toString(r.y));
        vars.put(VAR_TOCR_LINE_W + index, Integer.toString(r.width));
        vars.put(VAR_TOCR_LINE_H + index, Integer.toString(r.height));
    }

    @Override
    public boolean isSecondImageRequired() {
        // compare ignores the second image, so none is needed.
        return false;
    }

    @Override
    public boolean isMethodParamsSupported() {
        // Parameters come through setParameters instead of a method parameter string.
        return false;
    }
    
    

    
    // Plugin-related
    
    @Override
    public String getCode() {
        return "tocr";
    }

    @Override
    public String getDisplayName() {
        // The display name is looked up from the application resources by key.
        return ApplicationSupport.getString("tocr.pluginName");
    }

    @Override
    public String getDescription() {
        return "Tesseract OCR support (<a href=http://code.google.com/p/tesseract-ocr>http://code.google.com/p/tesseract-ocr</a>)";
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
        // The plugin registers as an image comparison module.
        return ImageComparisonModule.class;
    }

    @Override
    public boolean requiresRestart() {
        return false;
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
        return "T-Plan_native_Tesseract_OCR_wrapper";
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
    public void checkDependencies(PluginManager manager) 
                    throws DependencyMissingException {
        // none
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Returning true tells the image producer that more updates are wanted, as the
        // ImageObserver contract defines.
        return true;
    }
    
    
    
    // ExtendedParamsObject-related
    
    @Override
    public List<String> getParameters() {
        // Only these names are offered; imgdump and bgc are still accepted by setParameters.
        return Arrays.asList(new String[]{PARAM_LANGUAGE, PARAM_PATTERN, 
                                          PARAM_TEXT, PARAM_DISTANCE, PARAM_SCALE,
                                          PARAM_FILTER, PARAM_FONTSIZE, PARAM_MODE});
    }

    @Override
    public List getParameterValues(String parameterName) {
        // No fixed value lists are offered for any parameter.
        return null;
    }

    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
        // Each call starts a new map, so parameters of an earlier call are dropped; keys that are
        // not recognized are ignored.
        params = new HashMap();
        if (paramsAndValues != null) {
            // The exclusion check uses exact key names.
            if (paramsAndValues.containsKey(PARAM_PATTERN) && paramsAndValues.containsKey(PARAM_TEXT)) {
                throw new IllegalArgumentException("Only one of the '" + PARAM_PATTERN + "' and '" + 
                                                                         PARAM_TEXT + "' parameters may be used at a time.");
            }
            for (String key: paramsAndValues.keySet()) {
                String value = paramsAndValues.get(key);
                if (key.equalsIgnoreCase(PARAM_LANGUAGE) || key.equalsIgnoreCase(PARAM_TEXT)) { // String
                    params.put(key, value);
                } else if (key.equalsIgnoreCase(PARAM_PATTERN)) {    // java.util.regex.Pattern
                    try {
                        // Null counts as on, compiling with DOTALL so '.' matches line breaks.
                        Boolean dotall = UserConfiguration.getInstance().getBoolean(CFG_DOTALL_MODE);
                        Pattern p;
                        if (dotall == null || dotall) {
                            p = Pattern.compile(value, Pattern.DOTALL);
                        } else {
                            p = Pattern.compile(value);
                        }
                        params.put(key, p);
                    } catch (PatternSyntaxException ex) {
                        throw new IllegalArgumentException("Illegal '" + PARAM_PATTERN + "' parameter value: \n  " +ex.getMessage(), 
                                                           ex);
                    }
                } else if (key.equalsIgnoreCase(PARAM_SCALE)) { // float
                    try {
                        // Only a single float is accepted here, while the preference allows a
                        // semicolon list.
                        params.put(PARAM_SCALE, Float.parseFloat(value));
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("Value of '" + PARAM_SCALE + "' must be a valid floating point number!", 
                                                           ex);
                    }
                } else if (key.equalsIgnoreCase(PARAM_DISTANCE)) { // int
                    try {
                        params.put(PARAM_DISTANCE, Integer.parseInt(value));
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("Value of '" + PARAM_DISTANCE + "' must be a valid integer number!", 
                                                           ex);
                    }
                } else if (key.equalsIgnoreCase(PARAM_FILTER)) { // int
                    int filter = 0;
                    try {
                        filter = Integer.parseInt(value);
                        params.put(PARAM_FILTER, filter);
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("Value of '" + key.toLowerCase() + "' must be a valid integer number!", 
                                                           ex);
                    }
                    // The range check runs after parsing: 3 is accepted and 4 is rejected with the
                    // message "between 0 and 3".
                    if (filter < 0 || filter >= FILTERS.length) {
                        throw new IllegalArgumentException("Value of '" + key.toLowerCase() +
                                                           "' must be between 0 and " + 
                                                           (FILTERS.length - 1) + "!");
                    }
                } else if (key.equalsIgnoreCase(PARAM_FONTSIZE)) { // int
                    int fontSize = DEFAULT_FONT_SIZE;
                    try {
                        fontSize = Integer.parseInt(value);
                        params.put(PARAM_FONTSIZE, fontSize);
                    } catch (Exception ex) {
                        throw new IllegalArgumentException("Value of '" + key.toLowerCase() + "' must be a valid integer number!", 
                                                           ex);
                    }
                } else if (key.equalsIgnoreCase(PARAM_MODE)) { // int
                    int mode = 1;
                    try {
                        mode = Integer.parseInt(value);
                        // A value passes if it is one of PSM_CODES or lies in 0 to 10, so 0 and 3
                        // pass while 11 and -1 fail.
                        if ((!PSM_CODES.contains(mode)) && (mode < 0 || mode > 10)) {
                            throw new IllegalArgumentException("Value of '" + key.toLowerCase() + "' must be one of " + PSM_CODES + "!");
                        }
                        params.put(PARAM_MODE, mode);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Value of '" + key.toLowerCase() + "' must be a valid integer number!", 
                                                           ex);
                    }
                } else if (key.equalsIgnoreCase(PARAM_IMGDUMP)) { // String (path)
                    // Stored as a String path and turned into a File by compareToBaseImage.
                    params.put(PARAM_IMGDUMP, value);
                } else if (key.equalsIgnoreCase(PARAM_BG)) { // int (color)
                    try {
                        params.put(PARAM_BG, Integer.parseInt(value));
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("Value of '" + key.toLowerCase() + "' must be a valid integer number!", 
                                                           ex);
                    }
                }
            }
        }
    }
    
    
    
    // Configurable

    @Override
    public List<Preference> getVisualParameters() {
        // Builds the editable parameter list in two groups, OCR parameters and text matching
        // parameters, each preference tied to a group by its container name.
        List<Preference> l = new ArrayList<Preference>();
        String container = "Tesseract OCR Parameters";
        String path = getClass().getPackage().getName().replace(".", "/") + "/" + getClass().getSimpleName();
        String desc = "<html><body>" + 
                      "Tesseract OCR performs recognition of text on the screen." + 
                      "<br>The module requires Tesseract OCR to be <a href=\"http://localdoc/api/" + path + ".html\">"+
                      "installed</a> and <a href=\"http://preferences/tocr.pluginName\">configured</a>." + 
                      "<br>For more details on parameters see the <a href=\"http://localdoc/api/" + path + ".html\">"+
                      "plugin class documentation</a>.</body></html>";
        // Component showing the detected Tesseract version
        Preference p = new Preference("dummy", 99,
                                      "", "<html><body><i>" +
                                                              "Looking for Tesseract..." + 
                                            "</i></body></html>");
        p.setPreferredContainerName(container);
        // This entry shows the detected OCR program through TesseractVersionRetriever in place of
        // a value.
        p.setComponentManager(new TesseractVersionRetriever());
        l.add(p);
        p = new Preference(PARAM_LANGUAGE, 0, "Language", desc);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setDefaultValue("");  
        l.add(p);
        // The scale parameter defaults to 2 with a minimum of 1.
        p = new Preference(PARAM_SCALE, 2, "Scale factor", null);
        p.setPreferredContainerName(container);
        p.setMinValue(1);
        p.setDefaultValue(2);
        l.add(p);
        p = new Preference(PARAM_MODE, 0, "OCR mode", null);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        // Mode defaults to "1", which maps to psm 3 and adds no -psm option.
        p.setDefaultValue("1", false);
        List la = Arrays.asList(PSM_NAMES);
        // Display names and values come from the parallel arrays, so a mode's name and code share
        // one index.
        p.setDisplayValues(la);
        la = new ArrayList();
        for (Integer i: PSM_CODES) {
            la.add(Integer.toString(i));
        }
        p.setValues(la);
        p.setSelectOnly(true);
        l.add(p);
        p = new Preference(PARAM_FILTER, 22, "Apply image filter", null);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setDefaultValue("0", false);
        la = Arrays.asList(FILTERS);
        p.setDisplayValues(la);
        la = new ArrayList();
        for (int i = 0; i < FILTERS.length; i++) {
            la.add(Integer.toString(i));
        }
        p.setValues(la);
        p.setSelectOnly(true);
        // FilterDialog provides the editing component for the filter choice.
        p.setComponentManager(new FilterDialog());
        l.add(p);
        p = new Preference(PARAM_FONTSIZE, 1, "Approx. font size", null);
        p.setMinValue(5);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setDefaultValue(DEFAULT_FONT_SIZE);
        l.add(p);
        // Parameters for testing
        container = "Text Matching Parameters";
        p = new Preference(PARAM_TEXT, 0, "Text to test", null);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setDefaultValue("");
        l.add(p);
        p = new Preference(PARAM_DISTANCE, 1, "Tolerated text distance", null);
        p.setPreferredContainerName(container);
        p.setDefaultValue(0);
        p.setMinValue(0);
        l.add(p);
        p = new Preference(PARAM_PATTERN, 20, "Regular expression to test", null);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setDefaultValue("");
        l.add(p);
        return l;
    }

    @Override
    public void setConfiguration(UserConfiguration cfg) {
        // none requested
    }

    @Override
    public List<Preference> getPreferences() {
        // Builds the global preferences: command template, black list, scale factor and flags in
        // one group, then the dash line patterns in a second group.
        List<Preference> l = new ArrayList();
        String container = "Tesseract OCR Preferences";
        String desc;
        Preference p = new Preference("dummy", 99,
                                      "", "<html><body><i>" +
                                                              "Looking for Tesseract..." + 
                                            "</i></body></html>");
        p.setPreferredContainerName(container);
        p.setComponentManager(new TesseractVersionRetriever());
        l.add(p);
        desc = "<html><body>The 'tocr' method requires the <a href=\"http://code.google.com/p/tesseract-ocr/\">Tesseract OCR</a> to be installed and its start command"+
               "<br>configured properly. If the 'tesseract' binary is not on the system path"+
               "<br>update the command with the full path to the tesseract executable. If the path"+
               "<br>contains a space enclose it with double quotes." + 
               "<br><br>When updating the command template keep the $1 - $4 parameters in place"+
               "<br>because they will get replaced with Tesseract recognized CLI arguments." + 
               "<br>The first parameter ('$1') will be populated with the image file name." +
               "<br>The second one ('$2') will be replaced with path of the output text file." +
               "<br>The third value ('$3') resolves into the Tesseract's language option ('-l [lang]')" +
               "<br>if the 'language' parameter is specified in the calling command." +
               "<br>The fourth value ('$4') was introduced in 4.1.3/4.2 and will be replaced with an internally generated configuration file. It will be populated with the character black list (the below option). This value may be optionally removed to set off the black list functionality.</body></html>";
        p =  new Preference(CFG_COMMAND_TEMPLATE, 22,
                            "Tesseract Command", desc);
        p.setPreferredContainerName(container);
        // A file chooser helps edit the command template.
        p.setComponentManager(new TesseractFileChooser());
        l.add(p);
        desc = "<html><body><p>The character black list was introduced in the 4.1.3/4.2 release. It makes Tesseract OCR not to recognize the specified characters. The list by default contains the Latin ligature characters (Unicode 0xFB00-06) which are often recognized instead of 'ff', 'fi', 'fl' etc. Do not use spaces or other separators when adding other characters.</p><p>Be aware that putting of characters onto the black list does not cause the OCR to filter them out. The engine is likely to recognize something else instead.</p><p>The black list is supported through the Tesseract configuration file. It gets created by Robot on the fly and passed to the engine through the $4 CLI parameter. To enable the black list functionality keep the parameter in the command template above.</p></body></html>";
        p = new Preference(CFG_CHAR_BLACK_LIST, 0, "Character Black List", desc);
        p.setPreferredContainerName(container);
        l.add(p);
        desc = "<html><body>For higher accuracy of OCR Robot scales up the desktop image with the factor below"+
               "<br>before passing it to Tesseract. Higher factor value usually results in more reliable OCR results" + 
               "<br>but the performance is slower. For larger images Java may eventually even run out of memory." + 
               "<br>To fix this either decrease the factor of increase the Java heap size as is described" + 
               "<br>in the <a href=\"http://localdoc/install/install.html#troubleshooting\">Release Notes</a> document.</body></html>";
        p = new Preference(CFG_SCALE_FACTOR, 2, "Scale Factor", desc);
        p.setPreferredContainerName(container);
        // The scale factor preference is bounded to 0 through 10.
        p.setMinValue(0);
        p.setMaxValue(10);
        l.add(p);
        desc = "<html><body>This flag switches on the DOTALL mode of the <a href=\"http://java.sun.com/javase/6/docs/api/java/util/regex/Pattern.html\">java.util.regex.Pattern</a> Java class."+
               "<br>In this mode the period '.' specified in the '"+PARAM_PATTERN+"' parameter matches any character including "+
               "<br>the line terminator and makes the module match regular expressions across multiline text." +
               "</body></html>";
        p = new Preference(CFG_DOTALL_MODE, 3, "Make the dot in regular expressions match line terminators", desc);
        p.setPreferredContainerName(container);
        l.add(p);
        desc = "<html><body>The debug mode prints out log messages and Tesseract output to the console."+
               "<br>The other flag makes the plugin leave the image and result files in the temp directory"+
               "<br>where they can be picked up and debugged manually.</body></html>";
        p = new Preference(CFG_DEBUG_MODE, 3, "Print debug messages to the console", desc);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference(CFG_MAKEBOX, 3, "Recognize text coordinates (since 3.3.1)", null);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference(CFG_MAKEBOX_ALONE, 3, "Fast mode (may recognize spaces inaccurately)", null);
        p.setPreferredContainerName(container);
        // Fast mode depends on the coordinate option, matching compareToBaseImage, which reads
        // box-only text only when coordinates are on.
        p.setDependentOption(CFG_MAKEBOX);
        l.add(p);
        p = new Preference(CFG_LEAVE_FILES, 3, 
                           "Leave files in " + System.getProperty("java.io.tmpdir"), null);
        p.setPreferredContainerName(container);
        l.add(p);
        container = "Image Filter Preferences";
        desc = "<html><body><p>The <b>dash line patterns</b> allow the image filter identify and remove dashed lines, for example those on graphical components that are currently in focus.</p>" + 
               "<p>The pattern preferences accept one pattern or a list of comma or semicolon separated list of patterns. "+
                                            "Each pattern must consist of ones '1' and zeros '0' only and it must start with '1'. "+
                                            "The pattern length is limited to 8 digits. "+
                                            "The number of '1' represents the dash line color while '0' indicates any other one. "+
                                            "For example, the pattern of '1100' will detect any dashed line of 2+2 pixels (color-color-space-space).</p>" + 
               "</body></html>";
        p = new Preference(CFG_DEFAULT_HPATTERN, 0, "Horizontal dash line pattern(s)", desc);
        // These defaults match the fallbacks used in compareToBaseImage.
        p.setDefaultValue("1100");
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference(CFG_DEFAULT_VPATTERN, 0, "Vertical dash line pattern(s)", desc);
        p.setDefaultValue("110");
        p.setPreferredContainerName(container);
        l.add(p);
        return l;
    }

    
    
    // Other

    @Override
    public String getShortDescription() {
        return getMethodDescription(); 
    }

    @Override
    public String getLongDescription() {
        return getMethodDescription();
    }    
        
    public List<Point> getFailedPixels() {
        return null;
    }

    @Override
    public void setTrackingOfFailedPixelsEnabled(boolean enabled) {
        // Not supported here
    }

    @Override
    public boolean isTrackingOfFailedPixelsSupported() {
        return false;
    }
    
    @Override
    public Rectangle getRectangle() {
        return null;
    }

    @Override
    public List<Rectangle> getHits() {
        // The live list is returned; the next comparison clears and refills it.
        return hits;
    }

    @Override
    public Component getPreviewComponent(Window owner, File selectedFile, StringBuilder title) {
        return null;
    }

    @Override
    public String getResultMessage(boolean useHtml, StringBuilder title) {
        // Builds a summary of the last run and appends a title when the caller's title is still
        // empty; the wording depends on whether text, a pattern or a text search was used and on
        // lastResult.
        String s = "";
        if (lastRecognizedText != null) {
            if (!lastCoordinatesEnabled) {
                s += "Recognition of text coordinates is disabled.\n\n";
            }
            TextSearchResult r = lastResults.isEmpty() ? null : lastResults.get(0);
            // Text that is only whitespace is reported as no text.
            if (lastRecognizedText.trim().isEmpty()) {
                s = s + "No text was recognized.";
                title.append("Tesseract OCR: No Text Recognized");
            } else if (lastTextRect != null) {
                s = s + "The following text was recognized at [" + TokenParserImpl.getParser().rectToString(lastTextRect) + "]:\n" + lastRecognizedText;
            } else {
                s = s + "The following text was recognized: \n" + lastRecognizedText;
            }
            // The parameter map decides the branch, so the message follows the parameters stored
            // at the time of the call.
            if (params.containsKey(PARAM_PATTERN)) {
                Object pattern = params.get(PARAM_PATTERN);
                if (lastResult > 0) {
                    s = s + "\n\nThe recognized text matches the regular expression of\n'" + pattern + "'";
                    if (title.length() == 0) {
                        title.append("Tesseract OCR: Matching Text Recognized");
                    }
                } else {
                    s = s + "\n\nThe recognized text does NOT match the regular expression of\n'" + pattern + "'";
                    if (title.length() == 0) {
                        title.append("Tesseract OCR: Text Recognized But Not Matching");
                    }
                }
            } else if (params.containsKey(PARAM_TEXT)) {
                Object txt = params.get(PARAM_TEXT);
                Object distance = params.get(PARAM_DISTANCE);
                // With a distance, the first result gives the best match, its index and how many
                // characters differ.
                if (distance != null) {
                    if (lastResult > 0 && r != null) {
                        s = s + "\n\nThe recognized text contains a match of:\n'" + txt + "'" + 
                                "\n\nThe best matching string of '" + r.getMatch() + "'" +
                                "\nwas found at index " + r.getIndex() + " and differs in " + r.getDistance() + " " +
                                "character(s)\nwhich is within the specified distance of " + distance + ".";
                        if (title.length() == 0) {
                            title.append("Tesseract OCR: Matching Text Recognized");
                        }
                    } else {
                        s = s + "\n\nThe recognized text differs beyond the distance of " + distance + 
                            "\nfrom the specified text of:\n'" + txt + "'";
                        if (title.length() == 0) {
                            title.append("Tesseract OCR: Text Recognized But Not Matching");
                        }
                    }
                } else {
                    s = s + "\n\nThe recognized text " + (lastResult > 0 ? "contains" : "does not contain") + " the specified string of:\n'" + txt + "'";
                    if (lastResult > 0) {
                        if (title.length() == 0) {
                            title.append("Tesseract OCR: Matching Text Recognized");
                        }
                    } else {
                        if (title.length() == 0) {
                            title.append("Tesseract OCR: Text Recognized But Not Matching");
                        }
                    }
                }
                if (lastResult > 0) {
                    if (r != null && r.getLocation() != null) {
                        s = s + "\n\nThe matching string is at [" + TokenParserImpl.getParser().rectToString(r.getLocation()) + "]";
                    }                        
                    // Hits beyond the first are reported as a count only.
                    if (hits.size() > 1) {
                        s = s + "\nThere are " + (hits.size() - 1) + " more matching strings at other positions.";
                    }
                }
            } else {
                if (title.length() == 0) {
                    title.append("Tesseract OCR: Text Recognized Successfully");
                }
            }
        } else if (lastError != null) {
            // Only reached when no text was recognized; the message then shows the error.
            s += "\n\nReported error:\n" + lastError;
            title.append("Tesseract OCR Failed");
        } else {
            title.append("Tesseract OCR: No Text Recognized");
        }
        return s;
    }

    @Override
    public String getHitDescription(Rectangle r, StringBuilder label) {
        // indexOf compares by equality, so any rectangle with the same bounds finds its
        // description.
        int pos = hits.indexOf(r);
        if (pos >= 0) {
            if (label != null) {
                label.append("Location Description");
            }
            return hitDescs.get(pos);
        }
        return "";
    }

    @Override
    public Map<Rectangle, int[]> getAllFailedPixels() {
        // Not supported here
        return null;
    }

    @Override
    public boolean usesPassRate() {
        return false;
    }

    @Override
    public String getPassRateName() {
        return null;
    }

    @Override
    public float getDefaultPassRate() {
        return 1f;
    }

    @Override
    public LinkedHashMap<String, Rectangle> getLineRects() {
        // Rebuilds the lines from the context variables, stopping at the first missing index;
        // identical line texts collapse into one map entry holding the later rectangle. Returns
        // null once the context is gone.
        ScriptingContext ctx = lastContext == null ? null : lastContext.get();
        if (ctx != null) {
            Map<String, Object> vars = ctx.getVariables();
            LinkedHashMap<String, Rectangle> m = new LinkedHashMap();
            int i = 1;
            String s;
            Rectangle r;
            while (vars.containsKey(s = VAR_TOCR_LINE + Integer.toString(i))) {
                try {
                    s = ctx.getVariableAsString(s);
                    r = new Rectangle(ctx.getVariableAsInt(VAR_TOCR_LINE_X + i).intValue(),
                                      ctx.getVariableAsInt(VAR_TOCR_LINE_Y + i).intValue(),
                                      ctx.getVariableAsInt(VAR_TOCR_LINE_W + i).intValue(),
                                      ctx.getVariableAsInt(VAR_TOCR_LINE_H + i).intValue());
                    m.put(s, r);
                    i++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            return m;
        } else {
            return null;
        }
    }

    @Override
    public Rectangle getText(StringBuilder out) {
        // The text is appended only when present; the returned bounds may be null.
        if (out != null && lastRecognizedText != null) {
            out.append(lastRecognizedText);
        }
        return lastTextRect;
    }

    @Override
    public Map<String, Object> getComparisonParams() {
        // The live map is returned, so changes to it affect the next run.
        return params;
    }

    @Override
    public List<TextSearchResult> getMatches() {
        return lastResults;
    }

    @Override
    public void stop() {
        // Only sets the flag; the running comparison notices it at its next check and returns 0.
        stop = true;
    }

    @Override
    public boolean isStopped() {
        return stop;
    }

    @Override
    public float getProgress() {
        return progress;
    }
    
    /**
     * Writes "tessedit_char_blacklist" followed by the black list to a new temp file, for example
     * "tessedit_char_blacklist ab" for "ab"; returns null for an empty list or on an IOException.
     */
    private File createConfigFile() {
        try {
            String blackList = UserConfiguration.getInstance().getString(CFG_CHAR_BLACK_LIST);
            if (blackList == null || blackList.isEmpty()) {
                // No content here, no file returned
                return null;
            }
            File f = File.createTempFile("tprocrcfg", "");
            StringBuilder b = new StringBuilder();
            b.append("tessedit_char_blacklist").append(' ').append(blackList);
            FileUtils.write(f, b.toString(), "UTF-8");
            // Cleanup at JVM exit is used because this file is not added to the per-run delete
            // list.
            f.deleteOnExit();
            return f;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Expands ligatures and, when a rectangle list is given, inserts copies so rectangles stay
     * indexed like the new text: "o", ligature fi, "x" with boxes [o, L, x] becomes "ofix" with
     * [o, L, L, x].
     */
    private String performReplacements(String text, List<Rectangle> chars) {
        StringBuilder b = new StringBuilder(text.length());
        String replacement;
        int rlen;
        int charIndex;
        Rectangle charRect;
        for (char c: text.toCharArray()) {
            replacement = getReplacement(c);
            if (replacement != null) {
                rlen = replacement.length();
                // The output length so far equals the rectangle index of the current character,
                // because earlier expansions already inserted their copies.
                if (rlen != 1 && chars != null && b.length() < chars.size()) {
                    // Duplicate the character rectangle for the extra replacement characters
                    charIndex = b.length();
                    charRect = chars.get(charIndex);
                    for (int i = 0; i < rlen - 1; i++) {
                        chars.add(charIndex, charRect);
                    }
                }
                b.append(replacement);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
    
    /**
     * Linear lookup over the seven ligatures; null means the character is kept as is.
     */
    private String getReplacement(char c) {
        for (int i = 0; i < CHARS_TO_REPLACE.length; i++) {
            if (c == CHARS_TO_REPLACE[i]) {
                return CHAR_REPLACEMENTS[i];
            }
        }
        return null;
    }

    /**
     * Replaces the map values in place and returns the same map; every value must be non-null
     * because toString is called on it.
     */
    private Map performReplacements(Map lines) {
        List l = new ArrayList(lines.keySet());
        for (Object key: l) {
            lines.put(key, performReplacements(lines.get(key).toString(), null));
        }
        return lines;
    }
    
}
