// Stand-in for the Geneious host API: the host's button, a plain Swing button; an icon-only one fits its icon.
package com.nordedex.geneious.publicapi.components;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

public class GButton extends JButton {

    public GButton(String text) {
        super(text);
    }

    public GButton(Icon icon) {
        super(icon);
        setMargin(new Insets(0, 0, 0, 0));
    }
}
