// Stand-in for the Geneious host API: the host's main window and its look.
package com.nordedex.geneious.publicapi.utilities;

import java.awt.Color;
import java.awt.GraphicsEnvironment;

import javax.swing.UIManager;

import org.virion.jam.framework.AbstractFrame;

public final class GuiUtilities {

    private static AbstractFrame mainFrame;

    private GuiUtilities() {
    }

    /** The one main window, made on first use; null when there is no display. */
    public static synchronized AbstractFrame getMainFrame() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        if (mainFrame == null) {
            mainFrame = new AbstractFrame() {
            };
        }
        return mainFrame;
    }

    /** True when the look and feel paints its panels dark. */
    public static boolean isDarkThemedUI() {
        Color background = UIManager.getColor("Panel.background");
        if (background == null) {
            return false;
        }
        float[] hsb = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);
        return hsb[2] < 0.5f;
    }
}
