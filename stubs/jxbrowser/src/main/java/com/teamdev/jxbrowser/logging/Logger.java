// Stand-in for JxBrowser: sets the level of the browser's java.util.logging logger "com.teamdev.jxbrowser".
package com.teamdev.jxbrowser.logging;

public final class Logger {

    /** Held here so that LogManager keeps the logger (it holds loggers weakly). */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    private Logger() {
    }

    public static void level(Level level) {
        LOGGER.setLevel(level.julLevel);
    }
}
