// Stand-in for the Geneious host API: the part of the sequences selected in a sequence viewer.
// This host has no sequence viewer, so the selection is always empty.
package com.nordedex.geneious.publicapi.plugin;

public class SequenceSelection {
}
