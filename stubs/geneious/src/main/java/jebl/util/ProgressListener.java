// Stand-in for the Geneious host API: receives the progress of a long task.
package jebl.util;

public interface ProgressListener {

    /** Ignores all progress. */
    ProgressListener EMPTY = fraction -> {
    };

    /** The share of the task done so far, from 0 to 1. */
    void setProgress(double fraction);
}
