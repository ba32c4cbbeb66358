// Stand-in for the Geneious host API: the host's main window.
package org.virion.jam.framework;

import javax.swing.JFrame;

public abstract class AbstractFrame extends JFrame {
}
