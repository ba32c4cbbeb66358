/*
 * Runs a task on a named background thread and waits on the dispatch thread up to 500ms for it to
 * finish; the dialog is built and shown only if the task is still running after that. The worker
 * thread and the dispatch thread share lock, finishedTask and decidedToShow, so exactly one side
 * handles the outcome: the waiter skips showing, or the worker hides the dialog it was shown in.
 * Any Throwable from the task is carried back and rethrown to the caller, or, when it comes after a
 * non-blocking call has returned, on the dispatch thread once the dialog closes.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;
import org.virion.jam.framework.JeblDialog;

/**
 * A dialog that runs a task on a background thread and only shows itself if the task
 * has not completed within half a second.
 */
public class DelayDialogWindow extends JeblDialog {

    /**
     * With blockUntilTaskCompletes true, the dialog is shown modally inside this call, so it
     * returns after the task ends; otherwise showing is queued with invokeLater and this call
     * returns after at most about 500ms.
     */
    private void executeBackgroundTask(final Runnable task, final String label, final boolean blockUntilTaskCompletes,
                         final boolean showCancelButton) {
        
        // Written only while holding lock, so the worker and the waiter agree on whether the
        // dialog will appear.
        final AtomicBoolean decidedToShow = new AtomicBoolean(false);

        if (!EventQueue.isDispatchThread()) {
            throw new RuntimeException("AWT operations should be run in the dispatch thread. \n" +
                    "To fix this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).\n\n");
        }

        // Reports progress only for RunnableWithProgressWrapper tasks; messages are ignored and
        // cancellation reads the cancelled field.
        final ProgressListener progressListener = new ProgressListener() {

            protected void _setProgress(double fractionComplete) {
                showProgressOrIndeterminateAnimation("PROGRESS_BAR");
                DelayDialogWindow.this.currentProgress = fractionComplete;
                // Stores the fraction and hands the repaint to CallSoon instead of updating the
                // bar on the worker thread.
                CallSoon.add(updateProgressBarNow, 100, false);
            }

            protected void _setIndeterminateProgress() {
                showProgressOrIndeterminateAnimation("INDETERMINATE_PROGRESS");
            }

            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return cancelled;
            }
        };
        // Holds what the worker threw so it can be rethrown on the calling thread.
        final AtomicReference<Throwable> throwableReference = new AtomicReference<Throwable>();

        Thread t = new Thread(label) {
            public void run() {
                try {
                    if (task instanceof RunnableWithProgressWrapper) {
                        ((RunnableWithProgressWrapper) task).run(progressListener);
                    } else {
                        task.run();
                    }
                } catch (Throwable e) {
                    throwableReference.set(e);
                } finally {
                    boolean needToHideDialog = false;
                    // Setting finishedTask and reading decidedToShow under the same lock as the
                    // waiter's final check means the waiter either sees the task finished or has
                    // already committed to showing.
                    synchronized (lock) {
                        finishedTask.set(true);
                        if(decidedToShow.get()) {
                            //We will only hide the dialog if we previously decided to show it
                            needToHideDialog = true;
                        }else{
                            // Wakes the waiter's lock.wait early so a fast task does not wait out
                            // the rest of its sleep interval.
                            lock.notifyAll();
                        }
                    }
                    if(needToHideDialog) {
                        final AtomicBoolean hasHiddenIt = new AtomicBoolean(false);
                        Thread.currentThread().setName("x" + Thread.currentThread().getName());
                        // The dialog may become visible only later, through invokeLater, so this
                        // retries every 50ms until a hide has actually happened.
                        while(!hasHiddenIt.get()) {
                            Runnable hideDialog = new Runnable() {
                                public void run() {
                                    if(isVisible()) {
                                        // Calls setVisible(false) while the owner is enabled, then
                                        // puts back the owner's disabled state.
                                        Window owner = getOwner();
                                        //a disabled owner is enabled for the moment the dialog is hidden
                                        boolean fixEnabledness = owner != null && !owner.isEnabled();
                                        if(fixEnabledness) {
                                            owner.setEnabled(true);
                                        }
                                        setVisible(false);
                                        if(fixEnabledness) {
                                            owner.setEnabled(false);
                                        }
                                        hasHiddenIt.set(true);
                                    }
                                }
                            };
                            ThreadUtilities.invokeNowOrWait(hideDialog);
                            ThreadUtilities.sleep(50);
                        }
                    }
                }
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        final long startTime = SystemUtilities.milliTime();
        final long startNanoTime = System.nanoTime();
        boolean sleptYet = false;
        //wait up to 500ms for the task to finish before deciding to show the dialog
        while(!finishedTask.get()) {
            long duration = SystemUtilities.milliTime() - startTime;
            if(duration < DEFAULT_TIME_BEFORE_VISIBLE) {
                //wait 1ms at first, and 10ms once the nano clock has moved on
                int sleepDuration;
                // The first wait and any wait while System.nanoTime() still reads its starting
                // value use 1ms; later waits use 10ms.
                if(!sleptYet || System.nanoTime() == startNanoTime) {
                    sleepDuration = 1;
                }else{
                    sleepDuration = 10;
                }

                try {
                    synchronized(lock) {
                        // wait releases lock, so the worker can enter its synchronized block and
                        // notify.
                        lock.wait(sleepDuration);
                    }
                }catch(InterruptedException e){
                }
                sleptYet = true;
            } else {
                break;
            }
        }
        // Final check under lock: a task that finished just after the loop ended still prevents
        // the dialog.
        synchronized (lock) {
            if(!finishedTask.get()) {
                decidedToShow.set(true);   
            }
        }
        if(decidedToShow.get()) {
            //we only want to run this if we have decided that our background task is taking long enough that we
            //want to start showing UI.
            Runnable showDialog = new Runnable() {
                public void run() {
                    boolean isProgressTask = task instanceof RunnableWithProgressWrapper;
                    initGui(label, isProgressTask, showCancelButton);

                    Container myParentComponent = getParent();

                    Cursor oldCursor = setCursor(
                            myParentComponent, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    setVisible(true);
                    // For a blocking call, setVisible(true) is expected to return only after the
                    // worker hides the dialog, so finishedTask must already be true.
                    if (blockUntilTaskCompletes && !finishedTask.get()) {
                        throw new IllegalStateException("Dialog closed but task isn't done yet. Maybe dialog got a progress frame as its owner?");
                    }

                    //restore the old cursor
                    myParentComponent = getParent();
                    setCursor(myParentComponent, oldCursor);
                    // The dialog is hidden once the task has ended, so what it threw is known now.
                    GeneralUtilities.rethrow(throwableReference.getAndSet(null));
                }
            };
            // Blocking mode runs the show inline on the dispatch thread, which this method requires.
            if(blockUntilTaskCompletes) {
                showDialog.run();
            }else{
                SwingUtilities.invokeLater(showDialog);
            }
        }
        // A throwable recorded by now is passed on here. In non-blocking mode a task still running
        // may fail later: showDialog rethrows that on the dispatch thread when the dialog closes.
        GeneralUtilities.rethrow(throwableReference.getAndSet(null));
    }

    /**
     * Guards finishedTask and decidedToShow transitions and is the monitor the waiter sleeps on.
     */
    private final Object lock;
    private final AtomicBoolean finishedTask;
    /**
     * Volatile because the worker polls it through isCanceled while another thread sets it.
     */
    private volatile boolean cancelled;

    /**
     * Last fraction from the worker, read when updateProgressBarNow runs.
     */
    private double currentProgress;
    private final Runnable updateProgressBarNow;
}
