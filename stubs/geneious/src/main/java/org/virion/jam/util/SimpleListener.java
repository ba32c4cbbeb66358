// Stand-in for the Geneious host API: told that something changed.
package org.virion.jam.util;

public interface SimpleListener {

    /** Does nothing. */
    SimpleListener EMPTY = () -> {
    };

    void objectChanged();
}
