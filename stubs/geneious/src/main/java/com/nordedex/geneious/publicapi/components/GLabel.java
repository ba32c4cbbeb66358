// Stand-in for the Geneious host API: the host's label, a plain Swing label.
package com.nordedex.geneious.publicapi.components;

import javax.swing.JLabel;

public class GLabel extends JLabel {

    public GLabel(String text) {
        super(text);
    }
}
