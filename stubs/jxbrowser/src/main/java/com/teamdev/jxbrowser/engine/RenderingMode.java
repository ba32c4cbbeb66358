// Stand-in for JxBrowser: the rendering mode an engine is created with.
package com.teamdev.jxbrowser.engine;

/** Pages are always drawn by Swing here; the mode is accepted and not used. */
public enum RenderingMode {
    HARDWARE_ACCELERATED
}
