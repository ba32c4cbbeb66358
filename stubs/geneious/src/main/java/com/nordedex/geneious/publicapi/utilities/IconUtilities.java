// Stand-in for the Geneious host API: loads icons from resources; a missing one is blank.
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconUtilities {

    private IconUtilities() {
    }

    /** The host's own icons, by file name. */
    public static Icons getIcons(String... names) {
        List<Icon> icons = new ArrayList<>();
        for (String name : names) {
            icons.add(load(IconUtilities.class, "/" + name));
        }
        return new Icons(icons);
    }

    /** Icons from the resources beside the given class, by absolute resource path. */
    public static Icons getIconsFromJar(Class<?> owner, String... paths) {
        List<Icon> icons = new ArrayList<>();
        for (String path : paths) {
            icons.add(load(owner, path));
        }
        return new Icons(icons);
    }

    private static Icon load(Class<?> owner, String path) {
        URL url = owner.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
