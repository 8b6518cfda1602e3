package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.ComparisonModuleGuiSupport;
import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.imagecomparison.AdvancedImageComparisonModule;
import com.draroren.robot.imagecomparison.ExtendedSearchCapabilities;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.MultiFileBasedImageModule;
import com.draroren.robot.imagecomparison.search.SearchImageComparisonModule;
import com.draroren.robot.imagecomparison.tesseractocr.TesseractOCR;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.util.FuzzyStringComparator;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;

/**
 * Image comparison module recognizing text on the screen based on
 * a collection of presaved character images. The recognized text may be
 * tested against a string (optionally with a tolerated distance) or
 * a regular expression.
 */
public class TextRecognitionComparisonModule implements ImageComparisonModule, 
       MultiFileBasedImageModule, ExtendedParamsObject, Plugin,
       ExtendedSearchCapabilities, Stoppable, Measurable, ComparisonModuleGuiSupport,
       Comparator<Rectangle>, AdvancedImageComparisonModule {

	/** The name of the tolerance parameter */
	private static final String PARAM_TOLERANCE = "tolerance";
	/** The name of the text parameter */
    public static final String PARAM_TEXT = "text";
	/** The name of the distance parameter */
    public static final String PARAM_DISTANCE = "distance";
	/** The name of the pattern parameter */
    public static final String PARAM_PATTERN = "pattern";
    
    /** The _TEXT variable - holds the whole text read on the screen */
    public final static String VAR_TEXT = "_TEXT";

    /** The _TEXT_X variable - the x-coordinate of the enclosing rectangle of the text read on the screen */
    public final static String VAR_TEXT_X = "_TEXT_X";

    /** The _TEXT_Y variable - the y-coordinate of the enclosing rectangle of the text read on the screen */
    public final static String VAR_TEXT_Y = "_TEXT_Y";

    /** The _TEXT_WIDTH variable - the width of the enclosing rectangle of the text read on the screen */
    public final static String VAR_TEXT_WIDTH = "_TEXT_WIDTH";

    /** The _TEXT_HEIGHT variable - the height of the enclosing rectangle of the text read on the screen */
    public final static String VAR_TEXT_HEIGHT = "_TEXT_HEIGHT";

    /** The _TEXT_LINE variable - holds the individual lines of text read on the screen. The actual name of the attribute holding  _TEXT_LINE_1, _TEXT_LINE_2, etc */
    public final static String VAR_LINE = "_TEXT_LINE";
    
    /** The _TEXT_LINE_COUNT variable - holds the number of lines read on the screen */
    public final static String VAR_LINE_COUNT = "_TEXT_LINE_COUNT";

    /** The _TEXT_LINE_X_ variable - the x-coordinate of the individual text line read on the screen. The actual name of the attribute holding  _TEXT_LINE_X_1, _TEXT_LINE_X_2, etc */
    public final static String VAR_LINE_X = "_TEXT_LINE_X_";

    /** The _TEXT_LINE_Y_ variable - the y-coordinate of the individual text line read on the screen. The actual name of the attribute holding  _TEXT_LINE_Y_1, _TEXT_LINE_Y_2, etc */
    public final static String VAR_LINE_Y = "_TEXT_LINE_Y_";

    /** The _TEXT_LINE_WIDTH_ variable - the width of the individual text line read on the screen. The actual name of the attribute holding  _TEXT_LINE_WIDTH_1, _TEXT_LINE_WIDTH_2, etc */
    public final static String VAR_LINE_WIDTH = "_TEXT_LINE_WIDTH_";

    /** The _TEXT_LINE_HEIGHT_ variable - the height of the individual text line read on the screen. The actual name of the attribute holding  _TEXT_LINE_HEIGHT_1, _TEXT_LINE_HEIGHT_2, etc */
    public final static String VAR_LINE_HEIGHT = "_TEXT_LINE_HEIGHT_";
    
    /** The _TEXT_MATCH variable - holds if 'text' or 'distance' parameter is used and the matched text was recognized */
    public final static String VAR_MATCH = "_TEXT_MATCH";
    
    /** The _TEXT_MATCH_X variable - holds if 'text' or 'distance' parameter is used and the matched text was recognized - x-coordinate of the enclosing rectangle */
    public final static String VAR_MATCH_X = "_TEXT_MATCH_X";
    
    /** The _TEXT_MATCH_Y variable - holds if 'text' or 'distance' parameter is used and the matched text was recognized - y-coordinate of the enclosing rectangle */
    public final static String VAR_MATCH_Y = "_TEXT_MATCH_Y";
    
    /** The _TEXT_MATCH_WIDTH variable - holds if 'text' or 'distance' parameter is used and the matched text was recognized - width of the enclosing rectangle */
    public final static String VAR_MATCH_WIDTH = "_TEXT_MATCH_WIDTH";
    
    /** The _TEXT_MATCH_HEIGHT variable - holds if 'text' or 'distance' parameter is used and the matched text was recognized - height of the enclosing rectangle */
    public final static String VAR_MATCH_HEIGHT = "_TEXT_MATCH_HEIGHT";
    
    /** The _TEXT_MATCH_INDEX variable - holds if 'text' or 'distance' parameter is used and the matched text was recognized - index of of the found text in the whole found string retrieved with VAR_TEXT */
    public final static String VAR_MATCH_INDEX = "_TEXT_MATCH_INDEX";
    
    /** The _TEXT_ERROR variable. Holds the error message */
    public final static String VAR_ERROR = "_TEXT_ERROR";
    
    private List<File> charCollections;
    
    // A map of images correpsonding to a character/image collection
	private static final Map<File,List<CustomSearchModule>> imageMap = new ConcurrentHashMap<File,List<CustomSearchModule>>();
	// A map to prevent having two or more instances of a search module for a file
	private static final Map<File, CustomSearchModule> moduleMap = new ConcurrentHashMap<File, CustomSearchModule>();
	// A map to hold twice the width of the widest character
	private static final Map<File,Integer> maxWidthMap = new ConcurrentHashMap<File,Integer>();
	// A map to hold the average character width
	private static final Map<File,Integer> minWidthMap = new ConcurrentHashMap<File,Integer>();

	private Map<String,Object> params = new ConcurrentHashMap();

	private List<Rectangle> hits = null;

    private boolean stop = false;

    private float progress = 0f;

	private Dimension lastTextDimensions = null;

    private Rectangle matchLocation;

    private Map<Rectangle,String> textMap;

	private int matchIndex;

	private String matchString;
	
	private boolean debug = System.getProperty("debug.textRecognizer") != null;
	
	private void addDir(File dir, ScriptingContext ctx) throws SyntaxErrorException {

        if (dir.exists()) {
        	
        	// List folders inside the directory
        	File[] colls = dir.listFiles(new CharacterRecognition());
        	
        	List<CustomSearchModule> li = imageMap.get(dir);
        	if (li == null) {
        		li = new ArrayList<CustomSearchModule>();
        		imageMap.put(dir, li);
        	} else {
        		// The list is refilled on every call so removed or changed images do not stay in
        		// the cache.
        		li.clear();
        	}
        	int maxW=0;
        	int minW=0;
        	
        	// Reused one-element list so a plain file entry goes through the same loop as a folder
        	// of images.
        	List<File> singleFile = new ArrayList<File>();
        	for (File f : colls) {
        		
        		List<File> l;
        		if (f.isDirectory()) {
        			l = CompareToCommand.retrieveImagesFromFolder(f);
        		} else {
        			singleFile.clear();
        			singleFile.add(f);
        			l = singleFile;
        		}

        		// Entry names are expected as a prefix letter followed by the hexadecimal code of
        		// the character, e.g. "u0041" gives code 0x41.
        		Character c = new Character((char)Integer.parseInt(f.getName().substring(1), 16));
        		
        		for (File imgFile : l) {

        			
        			// Assemble path
                	if (!imgFile.isAbsolute()) {
                		imgFile = new File(ctx.getScriptManager().assembleFileName(f.getPath(), ctx, "_TEMPLATE_DIR"));
                	}

                	// Create image
                	CustomSearchModule sm = moduleMap.get(imgFile);
                	
                	if (sm == null) {
                		sm = new CustomSearchModule(c);
                		sm.file = imgFile;
                	}
                	
                	try {
    					sm.setBaseImageFile(imgFile);
					

                	int w = sm.getImgSize().width;
                    maxW = Math.max(maxW, w);
                    minW += w;
                    
            		li.add(sm);
            		moduleMap.put(imgFile, sm);

                	} catch (IOException e) {
						e.printStackTrace();
					};
            	}
        	}
        	
        	
        	// Stored as twice the widest character width.
        	maxWidthMap.put(dir, (maxW*2));
        	// Average character width over all loaded images; it is integer division, so ceil has
        	// no effect, and an empty collection divides by zero.
        	minW = (int)Math.ceil(minW/li.size());
        	minWidthMap.put(dir, minW);

    		if (debug) {
    			System.out.println("\nCharacter cache status\n=====================\n");
        		for (File coll : imageMap.keySet()) {
        			List<CustomSearchModule> lcs = imageMap.get(coll);
        			System.out.println(" Collection " + coll.getName() + " (" + lcs.size() + " images)");
        		}
    		}

        }
    }
	
	private List<CharRectangle> find(File collection, BufferedImage desktopImage, Rectangle area, ScriptingContext ctx, int tolerance, float passRate) {
		List<CharRectangle> lc = new ArrayList<CharRectangle>();
		List<CustomSearchModule> l = imageMap.get(collection);
		
		// Each character image advances the progress by one share; the extra share keeps rounding
		// from pushing it past 1 early.
		float step = 1f / (l.size()+1); // +1 to prevent erasing the rest of the passRate due to possible rounding issues
		for (CustomSearchModule cm : l) {
			
	        // A stop request abandons the search and returns no characters.
	        if (stop) {
	       		return new ArrayList<CharRectangle>();
	       	}
	        
	    	// Prepare the parameter level
	    	Map<String,String> m = new HashMap<String,String>();
	    		    		
	    	// Every module gets the same colour tolerance both as a parameter and directly in
	    	// rgbTolerance, which matches() uses.
	    	m.put(PARAM_TOLERANCE, Integer.toString(tolerance));
			cm.setParameters(m);
			cm.rgbTolerance = tolerance;
	    	
	    	// Only a full pass counts as a find; its hit points are read from the context
	    	// afterwards.
	    	if (cm.compareToBaseImage(desktopImage, area, null, ctx, passRate) >= 1f) {
        		List<Point> lp = ctx.getSearchHits();
        		if (lp != null && lp.size() > 0) {
            		Dimension imgRect = cm.getImgSize();
        			for (Point p : lp) {
        				double diff[] = cm.getDiffMap().get(p);
        				if (debug) {
            				System.out.println("Char '" + cm.c + "' found at " + p + " with diff=" + Arrays.toString(diff));
        				}
        				lc.add(new CharRectangle(desktopImage, p, imgRect.width, imgRect.height, cm.c, collection, diff));
        			}
	        	}
	    	}
	    	

	    	progress = Math.min(progress + step, 1f);
		}
		return lc;
	}
		
	/**
	 * Keeps at most one character per overlapping group, ranking conflicts with decisionMaker; the
	 * input order decides which rectangle is met first.
	 */
	private List<CharRectangle> removeDuplicates(List<CharRectangle> hits, float tolerance, Comparator<Rectangle> decisionMaker) {
		List<CharRectangle> out = new ArrayList<CharRectangle>();
		
		if (hits.size() > 0) {
			
			List<CharRectangle> conflictingRects = new ArrayList<CharRectangle>();			
			for (CharRectangle r : hits) {
				
				conflictingRects.clear();
				
				int size1 = r.width * r.height;

				for (int i = 0; i < out.size(); i++) {
					CharRectangle r2 = out.get(i);

					if (r2.intersects(r)) {

						Rectangle isec = r2.intersection(r);
						if (isec != null) {
							
							// Below 1 the tolerance is a minimum overlap ratio; at 1 or above any
							// intersection is a conflict.
							if (tolerance < 1) {
								// Measure the overlapping
								int size2 = r2.width * r2.height;
								// Overlap relative to the smaller rectangle, e.g. a 10x10 and a
								// 6x10 sharing 3x10 give 30/60 = 0.5.
								double ratio = (isec.getWidth() * isec.getHeight()) / Math.min(size1, size2);
								if (ratio > 1) {
									ratio = 1d / ratio;
								}
								if (ratio > tolerance) {
									conflictingRects.add(r2);
								}
								
							} else {
								// collides with existing
								conflictingRects.add(r2);
							}
						}
					} 	
				}
				
				if (conflictingRects.isEmpty()) {
					out.add(r);
				} else {
					for (CharRectangle cr : conflictingRects) {
						if (decisionMaker.compare(cr, r) > 0) {
							// Conflicting r has lower rank than cr so remove r
							if (debug) {
								System.out.println("  Dumping '" + r.getCharacter() + "' (" + Arrays.toString(r.getDifference()) + ") for '" + cr.getCharacter() + "' (" + Arrays.toString(cr.getDifference()) + ")");
								debug(out);
							}
						} else {
							
							// Once r has replaced one rectangle it is already in the list, so
							// further beaten rectangles are just removed to avoid a duplicate.
							if (out.contains(r)) {
								// It won over more rectangles. Get rid of the rest...
								out.remove(cr);
							} else {
								// It won over one rectangle - just replace it
								out.set(out.indexOf(cr), r);
							}
							if (debug) {
								System.out.println("  Dumping '" + cr.getCharacter() + "' (" + Arrays.toString(cr.getDifference()) + ") for '" + r.getCharacter() + "' (" + Arrays.toString(r.getDifference()) + ")");
								debug(out);
							}
						}
					}
				}
			}
		}
		return out;
	}
	
	private void debug(List<CharRectangle> l) {
		System.out.print("   ");
		for (CharRectangle r : l) {
			System.out.print("'" + r.getCharacter() + "'@[" + r.x + "," + r.y + "],");
		}
		System.out.println();
	}

	@Override
	public int compare(Rectangle o1, Rectangle o2) {
	    int size1 = o1.width*o1.height;
	    int size2 = o2.width*o2.height;
	    if (o1 instanceof CharRectangle && o2 instanceof CharRectangle) {
		    // Prefer the rectangle with the lower difference relative to its size
		    double diff1[] = ((CharRectangle)o1).getDifference();
		    double diff2[] = ((CharRectangle)o2).getDifference();
		    
		    if (diff1 != null && diff2 != null) {
			    // Difference divided by the squared area, so larger glyphs with the same raw
			    // difference rank better.
			    double d1 = diff1[0] / (size1*size1);
			    double d2 = diff2[0] / (size2*size2);
			    
			    
			    // Returns a positive value when o1 has the lower normalized difference, making o1
			    // the winner in removeDuplicates.
			    if (d2 > d1) {
			    	return 1;
			    }
			    if (d1 > d2) {
			    	return -1;
			    }
		    }
	    }
		// Without differences the larger rectangle ranks higher.
		return size1 - size2;
	}

	@Override
	public String getMethodName() {
		return "text";
	}

	@Override
	public String getMethodDescription() {
		return "Text recognition based on presaved character images.";
	}

	@Override
	public void setBaseImage(Image img) {
	}

	@Override
	public float compare(Image desktopImage, Rectangle area,
			Image image, String methodParams, ScriptingContext ctx,
			float passRate) {
		
		String text = null;
		Pattern pattern = null;
		int distance = 0;
		// Converts the pass rate to a colour tolerance, e.g. pass rate 0.7 gives round(255*0.3/3)
		// = 26.
		int tolerance = Math.round(255f*(1f-passRate)/3f);
		
		if (params != null) {
			if (params.containsKey(PARAM_TEXT)) {
				text = params.get(PARAM_TEXT).toString();
			}
			if (params.containsKey(PARAM_PATTERN)) {
				pattern = (Pattern)params.get(PARAM_PATTERN);
			}
			if (params.containsKey(PARAM_DISTANCE)) {
				distance = ((Number)params.get(PARAM_DISTANCE)).intValue();
			}
		}
		
		// Clear variables left over from a previous run
		Map vars = ctx.getVariables();
		vars.remove(VAR_TEXT);
		vars.remove(VAR_LINE);
		vars.remove(VAR_LINE_COUNT);
		vars.remove(VAR_MATCH);
		vars.remove(VAR_MATCH_INDEX);
		vars.remove(VAR_ERROR);
		
		// Clean the context in case no info (such as variables) is extracted
		ctx.remove("CONTEXT_OCR_LAST_TEXT");
		ctx.remove("CONTEXT_OCR_LAST_TEXT_RECT");
		ctx.remove("CONTEXT_OCR_LAST_TEXT_MAP");
		
		hits = null;
		stop = false;
		progress = 0f;		
		lastTextDimensions = null;
		matchLocation = null;
		textMap = null;
		matchIndex = -1;
		matchString = null;
        int i=0;
        while (vars.remove(VAR_LINE + ++i) != null); // yes, a loop with empty body
		
        if (charCollections != null && !charCollections.isEmpty()) {
		    try {
		    	
		    	List<CharRectangle> l = new ArrayList<CharRectangle>();
		    	for (File f : charCollections) {
		    		// If it is not absolute, it is relative to the template dir
		    		if (!f.isAbsolute()) {
			    		// Relative collection paths are resolved against the template directory.
			    		f = new File(ctx.getTemplateDir(), f.toString());
		    		}
		    		if (f.exists() && f.isDirectory()) {
		    			// The collection cache is rebuilt before each search so changed character
		    			// images are picked up.
		    			addDir(f, ctx);
		    			l.addAll(find(f, (BufferedImage)desktopImage, area, ctx, tolerance, passRate));
		    		} else {
		    			ctx.setVariable(VAR_ERROR, "Character image collection not found: " + Utils.getFullPath(f));
		    			return 0f;
		    		}
		    	}

		        List<CharRectangle> coords = null;
		        if (text != null) {
		        	// Character coordinates are collected only when a text must be located on the
		        	// screen.
		        	coords = new ArrayList<CharRectangle>();
		        }
		        // Hits overlapping by more than 20% of the smaller rectangle are treated as the
		        // same glyph.
		        l = removeDuplicates(l, .2f, this);

		        // Get the resulting text
		        textMap = CharacterRecognition.getText(desktopImage, 
		        		l, minWidthMap, maxWidthMap, coords);

		        String parsedText = "";
		        LinkedHashMap<String,Rectangle> map = new LinkedHashMap<String,Rectangle>();
        		ctx.put("CONTEXT_OCR_LAST_TEXT_MAP", map);
		        
		        if (textMap != null) {
			        i=0;
			        hits = new ArrayList<Rectangle>(textMap.keySet());
			        ReadingOrderComparator c = new ReadingOrderComparator();
			        // Lines are sorted top to bottom, then left to right, so the numbered
			        // variables follow reading order.
			        Collections.sort(hits, c);
			        Rectangle sum = null;
			        for (Rectangle r : hits) {
			        	sum = (sum == null ? r : sum.union(r));
			        	String s = textMap.get(r);
				        // Every line, including the last one, ends with a newline in the joined
				        // text.
				        parsedText += s + "\n";
				        vars.put(VAR_LINE + ++i, s);
				        vars.put(VAR_LINE_X + i, r.x);
				        vars.put(VAR_LINE_Y + i, r.y);
				        vars.put(VAR_LINE_WIDTH + i, r.width);
				        vars.put(VAR_LINE_HEIGHT + i, r.height);
				        map.put(s, new Rectangle(r));
			        }
			        vars.put(VAR_TEXT, parsedText);
			        ctx.put("CONTEXT_OCR_LAST_TEXT", parsedText);
			        if (sum != null) {
				        vars.put(VAR_TEXT_X, sum.x);
				        vars.put(VAR_TEXT_Y, sum.y);
				        vars.put(VAR_TEXT_WIDTH, sum.width);
				        vars.put(VAR_TEXT_HEIGHT, sum.height);
				        lastTextDimensions = sum.getSize();
				        ctx.put("CONTEXT_OCR_LAST_TEXT_RECT", sum);
			        }
			        vars.put(VAR_LINE_COUNT, Integer.toString(i));
		        }
		        
		        progress = 1f;
		        if (text != null) {
		        	
		        	// Test if the text contains the specified string
		        	if (distance == 0) {
			        	int pos = parsedText.indexOf(text);
			        	if (pos >= 0) {
			        		matchIndex = pos;
			        		matchString = text;
			        		ctx.setVariable(VAR_MATCH, text);
			        		ctx.setVariable(VAR_MATCH_INDEX, String.valueOf(pos));
			        		// The match rectangle covers the characters from the first to the last
			        		// index of the found text.
			        		matchLocation = CharacterRecognition.getStringRect(coords, pos, pos+text.length()-1);
			        		ctx.setVariable(VAR_MATCH_X, matchLocation.x);
			        		ctx.setVariable(VAR_MATCH_Y, matchLocation.y);
			        		ctx.setVariable(VAR_MATCH_WIDTH, matchLocation.width);
			        		ctx.setVariable(VAR_MATCH_HEIGHT, matchLocation.height);
			        		return 1f;
			        	} else {
			        		return 0f;
			        	}

		        	// Test string distance
		        	} else {
		        		StringBuffer sb = new StringBuffer();
		        		int pos = FuzzyStringComparator.indexOf(text, parsedText, distance, sb);
			        	if (pos >= 0) {
			        		matchIndex = pos;
			        		matchString = sb.toString();
			        		ctx.setVariable(VAR_MATCH, matchString);
			        		ctx.setVariable(VAR_MATCH_INDEX, String.valueOf(pos));
			        		matchLocation = CharacterRecognition.getStringRect(coords, pos, pos+sb.length()-1);
			        		ctx.setVariable(VAR_MATCH_X, matchLocation.x);
			        		ctx.setVariable(VAR_MATCH_Y, matchLocation.y);
			        		ctx.setVariable(VAR_MATCH_WIDTH, matchLocation.width);
			        		ctx.setVariable(VAR_MATCH_HEIGHT, matchLocation.height);
			        		return 1f;
			        	} else {
			        		return 0f;
			        	}
		        	}

		        	// Test the pattern
		        } else if (pattern != null) {
		        	// The pattern must match the whole recognized text, newlines included, not
		        	// just a part of it.
		        	if (pattern.matcher(parsedText).matches()) {
		        		if (hits != null) {
		        			for (Rectangle r : hits) {
		        				matchLocation = (matchLocation == null ? new Rectangle(r) : matchLocation.union(r));
		        			}
		        		}
		        		return 1f;
		        	}
		        	return 0f;
		        } else {
		        	// With neither text nor pattern given, any recognition run passes.
		        	return 1f;
		        }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		    return 0f;
        } else {
        	ctx.setVariable(VAR_ERROR, "No character image collection is specified!");
        	return 0f;
        }
	}

	@Override
	public float compareToBaseImage(Image desktopImage, Rectangle area, String methodParams, ScriptingContext repository, float passRate) {
		// Delegates to the compare method without a second image
		return compare(desktopImage, area, null, methodParams, repository, passRate);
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
	public List<String> getParameters() {
		return Arrays.asList(new String[] {
				PARAM_PATTERN, PARAM_TEXT, PARAM_DISTANCE
		});
	}

	@Override
	public List getParameterValues(String parameterName) {
		return null;
	}

	@Override
	public void setParameters(Map<String, String> paramsAndValues) {
		// The parameter map is replaced on each call, so missing parameters are not kept from an
		// earlier call.
		params = new HashMap<String,Object>();
		if (paramsAndValues != null) {
			
			// Text and pattern are mutually exclusive; passing both is rejected before any value
			// is stored.
			if (paramsAndValues.containsKey(PARAM_PATTERN) && paramsAndValues.containsKey(PARAM_TEXT)) {
				throw new IllegalArgumentException("Only one of the '" + PARAM_PATTERN + "' and '" + 
						PARAM_TEXT + "' parameters may be used at a time.");
			}
			
			for (String key : paramsAndValues.keySet()) {
				String value = paramsAndValues.get(key);
				if (key.equalsIgnoreCase(PARAM_TEXT)) {
					params.put(key, value);
				} else if (key.equalsIgnoreCase(PARAM_PATTERN)) {
					try {
						Pattern p;
						Boolean dotall = UserConfiguration.getInstance().getBoolean("tocr.dotallMode");
						// DOTALL is the default unless the configuration turns it off, so '.' also
						// matches the line breaks between recognized lines.
						if (dotall == null || dotall) {
							// Use DOTALL unless it is switched off in the configuration
							p = Pattern.compile(value, Pattern.DOTALL);
						} else {
							p = Pattern.compile(value);
						}
						// Replace the pattern with the compiled Pattern object
						params.put(key, p);
					} catch (PatternSyntaxException ex) {
						throw new IllegalArgumentException("Illegal '" + PARAM_PATTERN + "' parameter value: \n  " +  ex.getMessage(), ex);
					}
					
				} else if (key.equalsIgnoreCase(PARAM_DISTANCE)) {
					try {
						params.put(PARAM_DISTANCE, Integer.parseInt(value));
					} catch (Exception ex) {
						throw new IllegalArgumentException("Value of '" + PARAM_DISTANCE + "' must be a valid integer number!", ex);
					}
				} else {
					throw new IllegalArgumentException("Unknown parameter '" + key + "'!");
				}
			}
		}
	}

	@Override
	public List<com.draroren.robot.preferences.Preference> getVisualParameters() {
		List<com.draroren.robot.preferences.Preference> l = new ArrayList<com.draroren.robot.preferences.Preference>(2);
		String container = "Image Based Text Recognition Params";
		
		String path = TesseractOCR.class.getPackage().getName().replace(".", "/") + "/" + TesseractOCR.class.getSimpleName();
		String desc = "<html><body>The <a href=\"http://localdoc/scripting/commref.html#compareto_text\">Image Based Text Recognition</a> method recognizes text on the screen<br>" +
				"based on a presaved character image collection. For details on how to<br>" +
				"create such a collection see the <a href=\"http://localdoc/gui/charcapture.html\">Character Capture Wizard</a> page.<br></body></html>";
		// Text
		Preference p = new Preference(PARAM_TEXT, 0, "Text to test", desc);
		p.setPreferredContainerName(container);
		p.setAcceptEmptyValue(false);
		p.setDefaultValue("");
		l.add(p);
		//
		// Distance
		//
		p = new Preference(PARAM_DISTANCE, 1, "Tolerated text distance", null);
		p.setPreferredContainerName(container);
		p.setDefaultValue(0);
		p.setMinValue(0);
		l.add(p);
		//
		// Pattern
		//
		p = new Preference(PARAM_PATTERN, 0, "Regular expression to test", null);
		p.setPreferredContainerName(container);
		p.setAcceptEmptyValue(false);
		p.setDefaultValue("");
		l.add(p);

		return l;
	}
	
	@Override
	public String getShortDescription() {
		return getMethodDescription();
	}

	@Override
	public String getLongDescription() {
		return getMethodDescription();
	}

	@Override
	public String getCode() {
		return getMethodName();
	}
   
    @Override
    public String getDisplayName() {
    	return "Image based text recognition";
    }
	
    @Override
	public String getDescription() {
		return getMethodDescription();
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
		return new int[] {3,0};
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
    	// Months are counted from 0
    	return new GregorianCalendar(2011, 8, 7).getTime(); // 7 SEP 2011
    }

	@Override
	public String getUniqueId() {
		return "T-Plan_image_based_text_recognition_module";
	}

	@Override
	public int[] getLowestSupportedVersion() {
		return new int[] {2,3,3};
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
		// The plugin requires the setDisplayValues method of FileComponent
		try {
			Class cl = FileComponent.class;
			// getMethod throws if the method is absent, and that exception is ignored here.
			Method m = cl.getMethod("setDisplayValues", List.class);
			if (m == null) {
				throw new DependencyMissingException("This plugin requires Robot 2.3.3Beta from 30 August 2011 or later!", this, null);
			}
		} catch (DependencyMissingException de) {
			throw de;
		} catch (Throwable t) {
			// ignored
		}
	}

	public List<Point> getFailedPixels() {
		return new ArrayList<Point>();
	}

	@Override
	public void setTrackingOfFailedPixelsEnabled(boolean enabled) {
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
		return hits;
	}

	@Override
	public void stop() {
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

	@Override
	public void setBaseImageFile(File templateImage) {
		List<File> l = new ArrayList<File>(2);
		l.add(templateImage);
		setBaseImageFiles(l);
	}
	

	@Override
	public Dimension getImageSize() {
		return lastTextDimensions;
	}

	@Override
	public boolean isBaseImageAsImageSupported() {
		return false;
	}

	@Override
	public void setBaseImageFiles(List<File> imgFiles) {
		charCollections = imgFiles;
	}

	@Override
	public Component getPreviewComponent(Window owner, File selectedFile, StringBuilder title) {
		if (selectedFile != null && selectedFile.isDirectory()) {
			Map<Character,List<File>> chars = CharacterRecognition.getCoverage(selectedFile);
			if (chars != null && !chars.isEmpty()) {
				title.append("Collection Details");
				return CollectionPreview.getInstance(owner, selectedFile, chars.size());
			}
		}
		return null;
	}

	@Override
	public String getResultMessage(boolean useHtml, StringBuilder title) {
		if (useHtml) {
			throw new UnsupportedOperationException("HTML not supported yet.");
		} else {
			String s = "";
			if (textMap != null && textMap.size() > 0) {
				s += textMap.size() + " text line(s) were recognized at:\n";
				int i=1;
				for (Rectangle r : textMap.keySet()) {
					s += "\n  #" + i++ + ": [" + r.x + "," + r.y + ", " + r.width + ", " + r.height + "]";
					s += "\n    Text: " + textMap.get(r);
				}
				if (params.containsKey(PARAM_PATTERN)) {
					Object pattern  = params.get(PARAM_PATTERN);
			    	if (matchLocation != null) {
			    		s += "\n\nThe recognized text matches the regular expression of\n'" + pattern + "' ";
			    		s += "at [" + matchLocation.x + "," + matchLocation.y + ", " + 
			    				matchLocation.width + ", " + matchLocation.height + "]";
			    		title.append("Matching Text Recognized");
			    	} else {
			    		s += "\n\nThe recognized text does NOT match the regular expression of\n'" + pattern + "'";
			    		title.append("Text Recognized But Not Matching");
			    	}
				} else if (params.containsKey(PARAM_TEXT)) {
					Object txt  = params.get(PARAM_TEXT);
					Integer distance  = (Integer)params.get(PARAM_DISTANCE);
					if (distance != null) {
			    		if (matchLocation != null) {
				    		s += "\n\nThe recognized text contains a sequence matching to the specified text of:\n'" + txt + "'";
				    		s += "\n\nThe matching string of '" + matchString + "'";
				    		s += "\nwas found at index " + matchIndex + " of the recognized text and differs in " + FuzzyStringComparator.distance(txt.toString(), matchString) + " ";
				    		s += "character(s)\nwhich is within the specified distance of " + distance + ".";
				    		title.append("Matching Text Recognized");
			    		} else {
				    		s += "\n\nThe recognized text differs beyond the distance of " + distance + "\nfrom the specified text of:\n'" + txt + "'";
				    		title.append("Text Recognized But Not Matching");
			    		}
					} else {
						s += "\n\nThe recognized text " + (matchLocation != null ? "contains" : "does not contain") + " the specified string of:\n'" + txt + "'";
						if (matchLocation != null) {
		        			title.append("Matching Text Recognized");
						} else {
		        			title.append("Text Recognized But Not Matching");
						}
					}
				}
			} else {
    			title.append("No Text Recognized");
				s += "No text was found on the screen.";
			}
			
			return s;
		}
	}
	
	@Override
	public String getHitDescription(Rectangle r, StringBuilder label) {
		if (r == null) {
			if (label != null) {
				label.append("Recognized Text");
			}
			StringBuilder txt = new StringBuilder();
			for (Rectangle key : textMap.keySet()) {
				
				if (txt.length() > 0) {
                    txt.append(",");
				}
                txt.append("[").append(textMap.get(key)).append("]");
			}
            
			return txt.toString();
		}
		String s = textMap.get(r);
		if (s != null) {
			int i=0;
			// Finds the one-based position of the rectangle in the text map for its label.
			for (Rectangle key : textMap.keySet()) {
				i++;
				if (key.equals(r)) {
					break;
				}
			}
			if (label != null) {
				label.append("Recognized Text #").append(i);
			}
		} 
		return s;
	}

	@Override
	public boolean usesPassRate() {
		return true;
	}

	@Override
	public String getPassRateName() {
		return null;
	}

	@Override
	public float getDefaultPassRate() {
		return 1f;
	}
	
	/**
	 * Determines whether the specified directory is a collection of character
	 * images.
	 * 
	 * @param file A directory.
	 * @return True if the specified directory is a collection of character images.
	 */
	public static boolean isCharacterCollection(File file) {
		if (file.isDirectory()) {
			File[] ff = file.listFiles();
			if (ff != null && ff.length > 0) {
				for (File f : ff) {
					if (!f.isDirectory()) {
						return false;
					} else {
						Character c = null;
						String s = f.getName();
						// A character folder name is 'u' followed by four hexadecimal digits
						// naming a defined character; any plain file or other name fails the
						// check.
						if (s.length() == 5 && s.charAt(0) == 'u') {
							try {
								c = new Character((char)Integer.parseInt(s.substring(1), 16));
							} catch (Exception ex) {}
						}
						if (c == null || !Character.isDefined(c.charValue())) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<Rectangle, int[]> getAllFailedPixels() {
		return null;
	}

	private class ReadingOrderComparator implements Comparator<Rectangle> {

		@Override
		public int compare(Rectangle o1, Rectangle o2) {
			// Rectangles with the same top edge are ordered from left to right; no tolerance is
			// applied to slightly differing tops.
			if (o2.y == o1.y) {
				return o1.x - o2.x;
			}
			return o1.y - o2.y;
		}
		
	}

	private class CustomSearchModule extends SearchImageComparisonModule  {
		
		Dimension size;
		Character c;
		long lastModified;
		File file;
		private Map<Object,double[]> tolerances = new HashMap<Object,double[]>();
		long sum;
		long exactHits;
		Rectangle area;
		final int AREA_X = 4;
		final int AREA_Y = 4;
		int stepX = 1;
		int stepY = 1;
		int lastOffset;
		int rgbTolerance = 0;
		int algorithm = 0;
		
		CustomSearchModule(Character c) {
			this.c = c;
			// A character may occur many times on the screen, so the hit count is not limited.
			this.MAX_HITS = Integer.MAX_VALUE;
		}
		
        @Override
		public float compareToBaseImage(Image desktopImage, Rectangle area,
				String methodParams, ScriptingContext repository,
				float passRate) {
			// Per-hit differences are cleared on every search so getDiffMap() holds only the hits
			// of the current call.
			tolerances.clear();
			this.area = area;
			if (TextRecognitionComparisonModule.this.debug) {
				System.out.println("Seaching for '" + c + "' with tolerance=" + rgbTolerance);
			}
			return super.compareToBaseImage(desktopImage, area, methodParams,
					repository, passRate);
		}

		/**
         * Prepares the image by reading it and storing its dimensions.
         * The image is reloaded only if the file changed since the last load.
         * @throws IOException 
         */
        public void setBaseImageFile(File imgFile) throws IOException {
            // Reloads only when the file, its timestamp or the loaded pixels differ, so cached
            // modules shared through moduleMap are not read again.
            if (file == null || !file.equals(imgFile) || file.lastModified() != lastModified || pixels == null || pixels.length == 0) {                

                setBaseImage(ImageIO.read(imgFile));
                file = imgFile;
                lastModified = file.lastModified();

            }
        }
        
        /**
         * Prepares the base image. This method has to be called before any
         * comparison is made.
         */
        @Override
        public void setBaseImage(Image img) {

        	size = new Dimension(img.getWidth(imgConsumer), img.getHeight(imgConsumer));
        	// Width of the comparison block, capped by the image width so narrow glyphs still fit
        	// at least one block.
        	stepX = Math.min(AREA_X, size.width);
        	// Height of the comparison block; when the image is narrower than AREA_X the block
        	// grows taller so it keeps about AREA_X*AREA_Y pixels, e.g. width 2 gives a 2x6 block.
        	stepY = Math.min(AREA_Y+(AREA_X-stepX), size.height);
            super.setBaseImage(img);
        }

		@Override
		public boolean matches(final int[] source, int offset, Rectangle sourceRect, float passRate) {
            final int desktopWidth = sourceRect.width;
					// Offsets past lastOffset would make the block reads run beyond the source
					// array.
					if (offset > lastOffset) {
						return false;
					}
					final int areaSize = stepX * stepY;
					final int divideFactor = 3*stepX*stepY;
					final int w = r.width;
					final int h = r.height;
					final int limitX =  Math.max(w - stepX - 1, 0);
					final int limitY =  Math.max(h - stepY - 1, 0);
					int tolerance = rgbTolerance;
					sum = 0;
					exactHits = 0;
					switch (algorithm) {
					case 0:
					// Compare averaged colour components of stepX x stepY blocks
					tolerance = Math.round(tolerance / 3f);
		            for (int y = 0; y < h && !stop; y+=stepY) { 
		            	// The last row of blocks is pulled back to limitY so it stays inside the
		            	// image; after it is evaluated y is set to h to end the loop.
		            	if (y > limitY) {
		            		y=limitY;
		            	}
			            final int tempI1 = w * y;
			            final int tempI2 = offset + desktopWidth * y;
			            for (int x = 0; x < w; x+=stepX) {
			            	// Same clamping as for rows: the last block column starts at limitX
			            	// and x is then set to w to finish the row.
			            	if (x>limitX) {
			            		x=limitX; 
			            	}
			            	// Dimension areas
			            	int avgR2 = 0;
			            	int avgR1 = 0;
			            	int avgG2 = 0;
			            	int avgG1 = 0;
			            	int avgB2 = 0;
			            	int avgB1 = 0;
			            	
			            	for (int sy = 0; sy< stepY; sy++) {
				            	for (int sx = 0; sx< stepX; sx++) {
				            		// Source
				            		final int targetIndex = tempI1+x+sx+w*sy;
				            		final int targetRgb = pixels[targetIndex];
				            		final int sourceIndex = tempI2+x+sx+desktopWidth*sy;
						            int rgb2 = source[sourceIndex];
						            if (targetRgb == rgb2) {
						            	exactHits++;
						            }
						            avgB1 += (targetRgb & 0x0000ff);
						            avgG1 += ((targetRgb>>8) & 0x0000ff);
						            avgR1 += ((targetRgb>>16) & 0x0000ff);
						            avgB2 += (rgb2 & 0x0000ff);
						            avgG2 += ((rgb2>>8) & 0x0000ff);
						            avgR2 += ((rgb2>>16) & 0x0000ff);
				            	}
			            	}
			            	// Evaluate the diff
			            	int temp=0;
				            // RGB 1
				            temp = (avgR1 > avgR2 ? avgR1 - avgR2 : avgR2 - avgR1) / areaSize;
				            if (temp > tolerance) {
			            		return false;
			            	}
				            sum += temp;
				            // RGB 2
				            temp = (avgG1 > avgG2 ? avgG1 - avgG2 : avgG2 - avgG1) / areaSize;
				            if (temp > tolerance) {
			            		return false;
			            	}
				            sum += temp; 
				            // RGB 3
				            temp = (avgB1 > avgB2 ? avgB1 - avgB2 : avgB2 - avgB1) / areaSize;
				            if (temp > tolerance) {
			            		return false;
			            	}
				            sum += temp;
				            x = (x == limitX ? w : x);
			            }
			            y = (y == limitY ? h : y);
		            }
						return true;
					case 1:
						// Sum of absolute per-pixel colour differences within each block
						{
							// Cap on the accumulated raw difference, scaled by the whole source
							// size; exceeding it also rejects the offset.
							int maxSum = source.length*tolerance;
							for (int y = 0; y < h && !stop; y+=stepY) {
				            	if (y > limitY) {
				            		y=limitY;
				            	}
					            for (int x = 0; x < w; x+=stepX) {
					            	if (x>limitX) {
					            		x=limitX; 
					            	}
					            	
					            	int areaDiff = 0;
					            	for (int sy = 0; sy< stepY; sy++) {
						            	for (int sx = 0; sx< stepX; sx++) {
						            		// Source
						            		final int targetIndex = x+sx+w*(y+sy);
						            		final int targetRgb = pixels[targetIndex];
						            		final int sourceIndex = offset+x+sx+desktopWidth*(y+sy);
								            final int sourceRgb = source[sourceIndex];
								            if (targetRgb == sourceRgb) {
								            	exactHits++;
								            }
								            int temp = (targetRgb & 0x0000ff) - ((sourceRgb & 0x0000ff));
								            areaDiff += (temp > 0 ? temp : -temp);
								            
								            temp = ((targetRgb>>8) & 0x0000ff) - ((sourceRgb>>8 & 0x0000ff));
								            areaDiff += (temp > 0 ? temp : -temp);
								            
								            temp = ((targetRgb>>16) & 0x0000ff) - ((sourceRgb>>16) & 0x0000ff);
								            areaDiff += (temp > 0 ? temp : -temp);
						            	}
					            	}
					            	// Evaluate the diff
					            	int temp = areaDiff/divideFactor;
					            	sum += areaDiff;
					            	if (temp > tolerance || sum >= maxSum) {
					            		return false;
					            	}
	
					            	x = (x == limitX ? w : x);
					            }
					            y = (y == limitY ? h : y);
				            }
						}

						break;
					}
		            
					return true;
            }
        
		/**
		 * Searches the source array from the specified array index for a
		 * location matching the base image within the RGB tolerance.
		 * <p>
		 * Once an offset index is found which matches the search pattern, the index is
		 * returned immediately (does NOT continue to next occurance).
		 *
		 * @return Returns the first suitable hit offset or -1 if there is none
		 */
        @Override
        protected int indexOf(int[] source, int fromIndex, Rectangle sourceRect, float passRate) {
        	
        	// With zero tolerance the plain exact search of the superclass is used.
        	if (getRgbTolerance() == 0) {
        		// We don't slow down the search without any need when nothing is done.
        		return super.indexOf(source, fromIndex, sourceRect, passRate);
        	}
        	
            int sourceCount = source.length;
            int targetCount = pixels.length;
            final int srcWidth = sourceRect.width;
            
            // Past the end of the source: an empty template matches at the end, otherwise there is
            // no hit.
            if (fromIndex >= sourceCount) {
                return (targetCount == 0 ? sourceCount : -1);
            }
            
            if (fromIndex < 0) {
                fromIndex = 0;
            }
            
            if (targetCount == 0) {
                return fromIndex;
            }
            
            // Maximum image offset
            int maxX = srcWidth - r.width;
            int maxY = sourceRect.height - r.height;
            int maxOffset = getIndex(maxX, maxY, sourceRect);
            // Highest offset matches() will evaluate; any later offset is rejected there before
            // the pixel blocks are read.
            lastOffset = ((sourceRect.height-stepY) *  sourceRect.width) - stepX;
            
            for (int i = fromIndex; i <= maxOffset && !stop; i++) {
            	// shortcut
                if (((i % srcWidth) <= maxX) && matches(source, i, sourceRect, passRate)) {
                	// Converts the array offset to screen coordinates by adding the search area
                	// origin.
                	int x = getDx(i, sourceRect) + (area == null ? 0 : area.x);
                	int y = getDy(i, sourceRect) + sourceRect.y;
                	// Records the accumulated difference and exact pixel hits for this hit point;
                	// find() reads them back through getDiffMap() and compare() uses the first
                	// value to rank overlapping hits.
                	tolerances.put(new Point(x,y), new double[] {sum, exactHits});
                    return i;
                }
            }
            
            return -1;
        }

        Dimension getImgSize() {
            return size;
        }

		Map<Object, double[]> getDiffMap() {
			return tolerances;
		}
    
	}
}
