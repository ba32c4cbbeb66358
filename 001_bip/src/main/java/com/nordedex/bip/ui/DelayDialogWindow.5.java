/*
 * A modal dialog that runs a background task and reports its progress. A shared Runnable turns the
 * fraction held in currentProgress into a bar value out of 10000 and a percentage label whose
 * decimal places adapt to how fast progress moves between updates. The constructor passes the
 * task, label and both flags straight to executeBackgroundTask, and a static helper swaps the
 * cursor on a frame's or dialog's root pane.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import org.virion.jam.framework.JeblDialog;

public class DelayDialogWindow extends JeblDialog {

    private final Object lock = new Object();
    private final AtomicBoolean finishedTask = new AtomicBoolean(false);

    private String cardLastShown = "";
    private JProgressBar progressBar;
    private GLabel percentageLabel;
    private double currentProgress = 0;
    private double lastPercentage = 0;
    private int accuracy = 0;
    /**
     * Reads currentProgress as a fraction from 0 to 1, so 0.5 gives bar value 5000 and 50 percent.
     * Does nothing until progressBar exists, and percentageLabel must be set by then too.
     */
    private final Runnable updateProgressBarNow = new Runnable() {
        public void run() {
            if(progressBar != null) {
                progressBar.setValue((int)(currentProgress * 10000.0));
                double percentage = currentProgress*100;
                double percentageChange = percentage - lastPercentage;
                // Show more decimal places when progress moves slowly, fewer when it moves quickly
                if (percentageChange > 0) {
                    // Accuracy climbs at most one step per call: a change of 0.01 percent at
                    // accuracy 0 sets 1 on this call and 2 on the next.
                    if(accuracy <= 0 && percentageChange < .2) {
                        accuracy = 1;
                    } else if(accuracy <= 1 && percentageChange < .02) {
                        accuracy = 2;
                    } else if(accuracy <= 2 && percentageChange < .002) {
                        accuracy = 3;
                    } else if(accuracy <= 3 && percentageChange < .0002) {
                        accuracy = 4;
                    } else if(accuracy <= 4 && percentageChange < .00002) {
                        accuracy = 5;
                    }

                    // Dropping needs a larger change than climbing (0.5 versus 0.2), so changes
                    // between the two keep the current accuracy. A change of 0.6 at accuracy 3
                    // drops straight to 0.
                    if(accuracy > 0 && percentageChange > .5) {
                        accuracy = 0;
                    }
                    if(accuracy > 1 && percentageChange > .05) {
                        accuracy = 1;
                    }
                    if(accuracy > 2 && percentageChange > .005) {
                        accuracy = 2;
                    }
                    if(accuracy > 3 && percentageChange > .0005) {
                        accuracy = 3;
                    }
                    if(accuracy > 4 && percentageChange > .00005) {
                        accuracy = 4;
                    }
                }

                // A zero or negative change leaves accuracy alone but still becomes the new
                // baseline.
                lastPercentage = percentage;

                // With accuracy 2, 12.345 percent shows as "12.35% ", trailing space included.
                String percentageString = String.format("%1." + accuracy + "f%% ", percentage);
                percentageLabel.setText(percentageString);
            }
        }
    };

    private int visibleState = 0;

    private DelayDialogWindow(Frame owner, final Runnable task, boolean showCancelButton, final String label, boolean blockUntilTaskCompletes) throws HeadlessException {
        super(owner, true);
        assert owner != null : "Java 1.5 will crash if owner is null";
        executeBackgroundTask(task, label, blockUntilTaskCompletes, showCancelButton);
    }

    /**
     * Returns the previous cursor so a caller can restore it, or null with nothing changed when
     * the window is neither a JFrame nor a JDialog.
     */
    private static Cursor setCursor(Container window, Cursor cursor) {
        JRootPane rootPane = null;
        if (window instanceof JFrame) {
            rootPane = ((JFrame)window).getRootPane();
        }
        else if (window instanceof JDialog) {
            rootPane = ((JDialog)window).getRootPane();
        }

        if (rootPane != null) {
            Cursor oldCursor = rootPane.getCursor();
            rootPane.setCursor(cursor);
            return oldCursor;
        }
        else {
            return null;
        }
    }

}
