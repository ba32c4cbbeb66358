/*
 * A modal dialog that runs a task and shows its progress as a bar and a percentage label. Progress
 * is held as a fraction in currentProgress and drawn by updateProgressBarNow. That runnable also
 * keeps state between calls in lastPercentage and accuracy, so the number of decimals shown
 * depends on earlier updates.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import java.awt.Dialog;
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
    /**
     * A fraction where 1.0 is shown as 100%.
     */
    private double currentProgress = 0.0;
    private double lastPercentage = 0.0;
    /**
     * Number of decimal places in the label, kept between 0 and 5.
     */
    private int accuracy = 0;
    // Updates the progress bar and the percentage label, showing more decimal places the slower progress moves
    private final Runnable updateProgressBarNow = new Runnable() {

        public void run() {
            if (progressBar != null) {
                // Scaling by 10000 keeps four decimals of the fraction, so 0.1234 becomes 1234.
                progressBar.setValue((int) (currentProgress * 10000));

                double percentage = currentProgress * 100.0;
                double percentageChange = percentage - lastPercentage;
                // A zero or backward change leaves accuracy alone, though lastPercentage is still
                // updated.
                if (percentageChange > 0) {
                    // The else-if chain raises accuracy by at most one level per call. With
                    // accuracy 0 and a change of 0.01, it becomes 1 now and 2 on the next slow
                    // step.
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

                    // These checks are separate ifs, so one large jump can drop several levels.
                    // With accuracy 5 and a change of 0.6, it goes straight to 0. A change between
                    // 0.2 and 0.5 leaves level 0 or 1 unchanged.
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

                // With accuracy 2 the format is "%1.2f%% ", so 12.345 prints as "12.35% " with a
                // trailing space.
                final String formatString = "%1." + accuracy + "f%% ";
                percentageLabel.setText(String.format(formatString, percentage));
            }
        }
    };

    /**
     * The super call makes the dialog modal to owner, and the task is passed on at once.
     */
    private DelayDialogWindow(Dialog owner, Runnable task, String label, boolean blockUntilTaskCompletes) throws HeadlessException {
        super(owner, true);
        executeBackgroundTask(task, label, blockUntilTaskCompletes, false);
    }

    private int visibleState = 0;
}
