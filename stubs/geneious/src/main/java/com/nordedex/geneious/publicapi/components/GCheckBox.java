// Stand-in for the Geneious host API: the host's check box, a plain Swing check box.
package com.nordedex.geneious.publicapi.components;

import javax.swing.JCheckBox;

public class GCheckBox extends JCheckBox {
}
