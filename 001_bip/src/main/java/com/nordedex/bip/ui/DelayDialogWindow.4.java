/*
 * Displays a dialog with a progress bar and percentage label, handing the constructor's task,
 * label and blocking flag to executeBackgroundTask. The progress Runnable scales currentProgress
 * onto the bar and rewrites the label, keeping lastPercentage and accuracy between runs so the
 * decimal count follows the step size.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JProgressBar;
import org.virion.jam.framework.JeblDialog;

public class DelayDialogWindow extends JeblDialog {

    private final Object lock = new Object();
    private final AtomicBoolean finishedTask = new AtomicBoolean(false);
    private String cardLastShown = "";

    private JProgressBar progressBar;
    private GLabel percentageLabel;

    private double currentProgress = 0.0d;
    private double lastPercentage = 0.0d;
    private int accuracy = 0;
    // Shows the current progress and picks as many decimals as the size of the last step needs
    private final Runnable updateProgressBarNow = new Runnable() {
        public void run() {
            if (progressBar != null) {
                // The bar works in units of 1/10000, so currentProgress 0.1234 becomes value 1234.
                progressBar.setValue((int) (currentProgress * 10000));
                double percentage = currentProgress * 100;
                double percentageChange = percentage - lastPercentage;
                // Zero or negative steps leave accuracy as it is, though lastPercentage is still
                // updated below.
                if (percentageChange > 0.0d) {
                    // The else-if chain adds at most one decimal per run: a step from 12.3 to
                    // 12.34 is 0.04, so accuracy 0 becomes 1 and the label reads 12.3%.
                    if (accuracy <= 0 && percentageChange < 0.2) {
                        accuracy = 1;
                    } else if (accuracy <= 1 && percentageChange < 0.02) {
                        accuracy = 2;
                    } else if (accuracy <= 2 && percentageChange < 0.002) {
                        accuracy = 3;
                    } else if (accuracy <= 3 && percentageChange < 0.0002) {
                        accuracy = 4;
                    } else if (accuracy <= 4 && percentageChange < 0.00002) {
                        accuracy = 5;
                    }
                    // Large steps drop decimals at once: a step of 1.0 with accuracy 3 resets it
                    // to 0, and the later checks then no longer match.
                    if (accuracy > 0 && percentageChange > 0.5) {
                        accuracy = 0;
                    }
                    if (accuracy > 1 && percentageChange > 0.05) {
                        accuracy = 1;
                    }
                    if (accuracy > 2 && percentageChange > 0.005) {
                        accuracy = 2;
                    }
                    if (accuracy > 3 && percentageChange > 0.0005) {
                        accuracy = 3;
                    }
                    if (accuracy > 4 && percentageChange > 0.00005) {
                        accuracy = 4;
                    }
                }

                lastPercentage = percentage;
                String progressValue = String.format("%1." + accuracy + "f%% ", percentage);
                percentageLabel.setText(progressValue);

            }
        }
    };
    private int visibleState;

    private DelayDialogWindow(Frame owner, Runnable task, String label, boolean blockUntilTaskCompletes)
            throws HeadlessException {
        super(owner, true);
        // This check runs only when assertions are enabled, and only after the superclass has
        // already received owner.
        assert owner != null : "Java 1.5 will crash if owner is null";
        executeBackgroundTask(task, label, blockUntilTaskCompletes, false);
    }

}
