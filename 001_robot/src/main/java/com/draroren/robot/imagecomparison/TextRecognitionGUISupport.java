package com.draroren.robot.imagecomparison;

import com.draroren.robot.util.TextSearchResult;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exposes text recognition results and the parameters of the last comparison so a GUI can display
 * them; getText returns the bounds and fills the given builder as a side result.
 */
public interface TextRecognitionGUISupport {
    /**
     * Returns a map representing the individual lines.
     */
    LinkedHashMap<String,Rectangle> getLineRects();
    
    /**
     * Returns the recognized text (if the text has been searched for) and 
     * the location bounds of the text.
     * @param text if not null then it will be filled with the
     *      recognized text.
     */
    Rectangle getText(StringBuilder text);
    
     /**
      * Returns a map containing all recent parameters passed to the compare method. 
      */
     public Map<String, Object> getComparisonParams();
     
     /**
      * Returns all matches of a {@code SEARCH_TEXT} comparison.
      */
     public List<TextSearchResult> getMatches();
}
