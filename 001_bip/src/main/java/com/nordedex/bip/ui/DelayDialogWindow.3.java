/*
 * A modal dialog that runs a task and shows its progress as a bar and a percentage label. The
 * constructor first sets up the shared state and the updateProgressBarNow runnable, then passes
 * the task to executeBackgroundTask. The runnable reads currentProgress and picks how many
 * decimals to show from the size of each step.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JProgressBar;
import org.virion.jam.framework.JeblDialog;

public class DelayDialogWindow extends JeblDialog {
    private final Object lock;
    /**
     * Starts false, and being atomic it can be read and set from different threads without the
     * lock.
     */
    private final AtomicBoolean finishedTask;

    private String cardLastShown;

    private JProgressBar progressBar;
    private GLabel percentageLabel;

    private double currentProgress;
    private double lastPercentage;
    private int accuracy; //number of decimal points
    private final Runnable updateProgressBarNow;
    private int visibleState;

    private DelayDialogWindow(final Dialog owner, final Runnable task, boolean canBeCanceled, String labelText, final boolean blockUntilTaskCompletes) throws HeadlessException {
        super(owner, true);
        lock = new Object();
        finishedTask = new AtomicBoolean(false);
        cardLastShown = "";
        currentProgress = 0;
        lastPercentage = 0;
        accuracy = 0;
        updateProgressBarNow = new Runnable() {
            public void run() {
                // progressBar is not assigned in the constructor, so a run before it exists does
                // nothing.
                if(progressBar != null) {
                    // currentProgress is scaled as a fraction: 0.25 gives bar value 2500 and a
                    // label of 25%.
                    progressBar.setValue((int) (currentProgress * 10000));
                    double percentage = currentProgress * 100;
                    double percentageChange = percentage - lastPercentage;
                    // Decimals change only on forward steps; a zero or backward step keeps
                    // accuracy but still updates lastPercentage.
                    if (percentageChange > 0) {
                        //small steps raise the number of decimal points shown, one level at a time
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
                        //large steps lower the number of decimal points shown
                        if (accuracy > 0 && percentageChange > 0.5) {
                            accuracy = 0;
                        }if (accuracy > 1 && percentageChange > 0.05) {
                            accuracy = 1;
                        }if (accuracy > 2 && percentageChange > 0.005) {
                            accuracy = 2;
                        }if (accuracy > 3 && percentageChange > 0.0005) {
                            accuracy = 3;
                        }if (accuracy > 4 && percentageChange > 0.00005) {
                            accuracy = 4;
                        }
                    }
                    lastPercentage = percentage;

                    // With accuracy 2 the format is "%1.2f%% ", so 12.3456 shows as "12.35% ".
                    String percentString = String.format("%1." + accuracy + "f%% ", percentage);
                    percentageLabel.setText(percentString);
                }
            }
        };
        visibleState = 0;
        // Called last, so the fields and the runnable are set before the task is handed over.
        executeBackgroundTask(task, labelText, blockUntilTaskCompletes, canBeCanceled);
    }

}
