// Stand-in for the Geneious host API: one icon in several sizes; a missing size is blank.
package com.nordedex.geneious.publicapi.plugin;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {

    private final List<Icon> icons;

    /** The icons as loaded, null for those that could not be. */
    public Icons(List<Icon> icons) {
        this.icons = icons.stream().filter(Objects::nonNull).toList();
    }

    public Icon getIcon16() {
        return icons.stream()
                .filter(icon -> icon.getIconWidth() == 16)
                .findFirst()
                .orElseGet(() -> new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
    }
}
