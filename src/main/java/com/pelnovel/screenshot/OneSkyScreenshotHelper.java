package com.pelnovel.screenshot;

/**
 * Shared settings of the screenshot library; debug turns on the utilities' debug log.
 */
public class OneSkyScreenshotHelper {
    /**
     * One eager instance shared by every caller, so setDebug affects all later utility calls.
     */
    private static final OneSkyScreenshotHelper helper = new OneSkyScreenshotHelper();

    private boolean debug = false;

    public static OneSkyScreenshotHelper getHelper() {
        return helper;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
