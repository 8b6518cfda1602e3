package com.draroren.robot.imagecomparison;

import com.draroren.robot.imagecomparison.search.ObjectSearchModule;
import com.draroren.robot.imagecomparison.search.SearchImageComparisonModule;
import com.draroren.robot.imagecomparison.search.SearchImageComparisonModule2;
import com.draroren.robot.imagecomparison.tesseractocr.TesseractOCR;

/**
 * Creates image comparison modules by method name. Modules keep the state of their last
 * comparison, so every call returns a new instance.
 */
public class ImageComparisonModuleFactory {

    private static final ImageComparisonModuleFactory INSTANCE = new ImageComparisonModuleFactory();

    private ImageComparisonModuleFactory() {
    }

    /**
     * Returns the factory.
     * @return the shared factory.
     */
    public static ImageComparisonModuleFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a module.
     * @param methodName the method name, e.g. "search2" (case does not matter).
     * @return a new module, or null when the name is null or no module has it.
     */
    public ImageComparisonModule getModule(String methodName) {
        if (methodName == null) {
            return null;
        }
        // Names are matched in lower case, so "Search2" and "SEARCH2" give the same module.
        switch (methodName.toLowerCase()) {
            // Every call builds a new module. A shared one would carry the hits and parameters of
            // one comparison into another.
            case "search":
                return new SearchImageComparisonModule();
            case "search2":
                return new SearchImageComparisonModule2();
            case "tocr":
                return new TesseractOCR();
            case "object":
                return new ObjectSearchModule();
            case "text":
                return new com.draroren.robot.imagecomparison.text.TextRecognitionComparisonModule();
            // An unknown name gives null, not an exception, so callers must check the result.
            default:
                return null;
        }
    }
}
