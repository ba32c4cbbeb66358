/*
 * Holds the state of a progress dialog and adapts a result-returning, progress-reporting task into
 * a plain Runnable. The wrapper runs the task, stores what it returns, and hands that back through
 * getResult once run has finished.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import jebl.util.ProgressListener;
import org.virion.jam.framework.JeblDialog;

/**
 * A dialog that shows the progress of a task, with an indeterminate animation or a progress bar,
 * and a wrapper that runs a progress-reporting task as a plain Runnable.
 */
public class DelayDialogWindow extends JeblDialog {
    private static final int DEFAULT_TIME_BEFORE_VISIBLE = 500;

    private static final String INDETERMINATE = "INDETERMINATE_PROGRESS";

    private static final String PROGRESS = "PROGRESS_BAR";

    /**
     * Static, so one count is shared by every dialog instance; the atomic type keeps updates from
     * separate threads from being lost.
     */
    private static final AtomicInteger numberOfNonCancellableDelayDialogsShowing = new AtomicInteger(0);
    private final Object lock;
    private final AtomicBoolean finishedTask;
    private String cardLastShown;
    private JPanel centrePanel;
    private JLabel animation;
    private String progressListenerDemandsCard;

    private JProgressBar progressBar;
    private GLabel percentageLabel;

    /**
     * Volatile, so a cancellation written on one thread is seen by another thread that reads it.
     */
    private volatile boolean cancelled;

    private boolean showCancelButton;

    private double currentProgress;
    private double lastPercentage;
    private int accuracy;

    private final Runnable updateProgressBarNow;

    private int visibleState;

    /**
     * A wrapper for running a RunnableWithProgress as a Runnable and keeping track of its result.
     *
     * @param <T> the type of the result
     */
    private static class RunnableWithProgressWrapper<T> implements Runnable {
        private final RunnableWithProgress<T> runnableWithProgress;
        private T result;

        private RunnableWithProgressWrapper(RunnableWithProgress<T> runnableWithProgress) {
            this.runnableWithProgress = runnableWithProgress;
        }

        public void run(ProgressListener progressListener) {
            // Stored only after the task returns, so if it throws, result keeps its earlier value,
            // which is null on a fresh wrapper.
            result = runnableWithProgress.run(progressListener);
        }

        @Override
        public void run() {
            // The no-argument form passes the EMPTY listener, so the task's progress goes nowhere.
            run(ProgressListener.EMPTY);
        }

        public T getResult() {
            return result;
        }
    }
}
