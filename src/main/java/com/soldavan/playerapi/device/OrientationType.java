package com.soldavan.playerapi.device;

/**
 * Defines possible screen orientation types.
 */
public enum OrientationType {
    LANDSCAPE,
    PORTRAIT,
    LANDSCAPE_REVERSED,
    PORTRAIT_REVERSED;

    /**
     * Converts degrees to an enumerated value describing screen orientation.
     *
     * @param x integer value of orientation.
     * @return One of possible orientation values or null if input has an unknown value.
     */
    public static OrientationType fromInteger(int x) {
        // Only the exact values 0, 90, 180 and 270 map; 360, -90 or 45 return null, so callers
        // must handle null.
        switch(x) {
            case 0:
                return LANDSCAPE;
            case 90:
                return PORTRAIT;
            case 180:
                return LANDSCAPE_REVERSED;
            case 270:
                return PORTRAIT_REVERSED;
        }
        return null;
    }

}
