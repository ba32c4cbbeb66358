// Stand-in for the Geneious host API: the host's button, a plain Swing button.
package com.nordedex.geneious.publicapi.components;

import javax.swing.Icon;
import javax.swing.JButton;

public class GButton extends JButton {

    public GButton(String text) {
        super(text);
    }

    public GButton(Icon icon) {
        super(icon);
    }
}
