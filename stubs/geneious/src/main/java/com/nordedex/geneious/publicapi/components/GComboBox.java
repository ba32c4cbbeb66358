// Stand-in for the Geneious host API: the host's combo box, a plain Swing combo box.
package com.nordedex.geneious.publicapi.components;

import javax.swing.JComboBox;

public class GComboBox<E> extends JComboBox<E> {
}
