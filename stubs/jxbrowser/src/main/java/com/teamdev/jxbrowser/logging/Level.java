// Stand-in for JxBrowser: log levels of the browser's logger.
package com.teamdev.jxbrowser.logging;

public enum Level {
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
