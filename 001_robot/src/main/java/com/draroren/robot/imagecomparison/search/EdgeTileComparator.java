package com.draroren.robot.imagecomparison.search;

import java.awt.image.BufferedImage;

/**
 * Compares a template edge map to a screen edge map by counting edge pixels in overlapping 4x4
 * tiles spaced two pixels apart.
 */
class EdgeTileComparator extends EdgeMap implements EdgeComparator {

    /**
     * The size of one side of the tile.
     */
    static final int TILE_SIZE = 4;
    
    /**
     * The array for tile pixel sums.
     */
    private byte[] sums;
    
    
    public EdgeTileComparator(BufferedImage img, int type, int edgeType, int threshold, int direction) {
        super(img, type, edgeType, threshold, direction);
    }

    protected EdgeTileComparator(byte[][] edgeMap, int type, int edgeType, int threshold, int direction) {
        super(edgeMap, type, edgeType, threshold, direction);
    }

    @Override
    public float matches(EdgeMap screen, int x0, int y0, float passRate) {
        
        byte map[][] = screen.getEdgeMap();
        
        int tileSize = TILE_SIZE;
        int tileStep = tileSize / 2;
        
        final boolean debug = false;
        
        // Template sums are computed once and cached; they depend only on this template, so the
        // cached array must be visited in the same tile order as here.
        if (sums == null) {
            sums = createTemplateSums(edgeMap, TILE_SIZE, tileStep);
        }
        
        int w = getWidth();
        int h = getHeight();
        
        /** 
         * The maximum X coordinate. It is set as is, no matter whether pixels at
         * the end of row and column will be processed. This will be done by 
         * a special tile for it that ends exactly on the corner
         */
        int maxX = x0 + w - tileSize - 1, maxY = y0 + h - tileSize - 1;

        byte sum, tileSum;
        
        
        /** The index of the current tile (if progressing from left to right, top to bottom, the index is incremented */
        int tileIdx = 0; 
        
        /** The constant representing the percentage of one pixel. */
        float onePixel = 1f / (tileSize * tileSize);
        
        /** The pass rate calculated for one specific tile. */
        float calculatedRate;
        
        /** The lowest calculated rate. */
        float lowestRate = 1f;
        
        int x, y, xMax, yMax, screenX, screenY;
        
        // The loops always end for x = maxX, for y = maxY
        for (y = y0 + 1; y <= maxY; y = Math.min(y + tileStep, maxY)) {
            for (x = x0 + 1; x <= maxX; x = Math.min(x + tileStep, maxX)) {
                
                sum = 0;
                
                for (yMax = y + tileSize, screenY = y; screenY < yMax; screenY++) {
                    for (xMax = x + tileSize, screenX = x; screenX < xMax; screenX++) {

                        if (map[screenY][screenX] > 0) {
                            sum++;
                        }
                    }
                }
                
                tileSum = sums[tileIdx++];
                // Each differing pixel costs 1/16; a sum difference of 2 gives 1 - 2/16 = 0.875.
                calculatedRate = 1 - (onePixel * Math.abs(sum - tileSum));
                // Any single tile below the pass rate rejects the whole position with 0; otherwise
                // the worst tile rate is returned.
                if (calculatedRate < passRate) {
                    
                    return 0;
                } else {
                    if (calculatedRate < lowestRate) {
                        lowestRate = calculatedRate;
                    }                    
                }
                
                if (x == maxX) {
                    break;
                }
            }
            
            if (y == maxY) {
                break;
            }
        }
        return lowestRate;
    }


    /**
     * Creates the sums of edge pixels within the tiles of the template.
     */
    private byte[] createTemplateSums(byte[][] map, int tileSize, int tileStep) {

        // The return value that contains a map of sums within tiles
        byte[] sumMap;

        // The current sum
        byte sum;

        int tileIdx = 0;

        int x, y, xMax, yMax, pixX, pixY;
        
        // The maximum X coordinate. It is set as is, no matter whether pixels at
        // the end of row and column will be processed. This will be done by
        // a special tile for it that ends exactly on the corner
        int w = map[0].length, h = map.length, maxX = w - TILE_SIZE - 1, maxY = h - TILE_SIZE - 1;
        
        // Sizes the sum array to hold at least as many tiles as the loops below visit.
        int xloops = 1 + maxX / tileStep + w % tileStep, yloops = 1 + maxY / tileStep + h % tileStep;
        
        sumMap = new byte[xloops * yloops];
        
        // Same clamped tile walk as in matches, so each tile index corresponds to the same tile
        // offset in both methods.
        for (y = 1; y <= maxY; y = Math.min(y + tileStep, maxY)) {
            for (x = 1; x <= maxX; x = Math.min(x + tileStep, maxX)) {
                sum = 0;

                for (yMax = y + tileSize, pixY = y; pixY < yMax; pixY++) {
                    for (xMax = x + tileSize, pixX = x; pixX < xMax; pixX++) {

                        if (map[pixY][pixX] > 0) {
                            sum++;
                        }
                    }
                }

                sumMap[tileIdx++] = sum;
                if (x == maxX) {
                    break;
                }
            }
            if (y == maxY) {
                break;
            }
        }
        return sumMap;
    }

}
