/*
 * A delay dialog that shows either a card with a percentage label and progress bar or a card with
 * an animated throbber, both with a title label. Card switches requested before centrePanel exists
 * are remembered rather than applied. Visibility is counted, so nested show and hide calls balance
 * out, and a shared static counter tracks how many dialogs without a cancel button are actually on
 * screen.
 */
package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import org.virion.jam.framework.JeblDialog;

public class DelayDialogWindow extends JeblDialog {
    /**
     * cardLastShown is compared with each requested card so that only real changes reach the
     * CardLayout, and progressListenerDemandsCard holds a request made while centrePanel is still
     * null.
     */
    private String cardLastShown, progressListenerDemandsCard;
    private JPanel centrePanel;
    private JLabel animation;
    private JProgressBar progressBar;
    private GLabel percentageLabel;
    /**
     * Whether this dialog shows a cancel button.
     */
    private boolean showCancelButton;
    /**
     * Net count of setVisible calls, true adding one and false subtracting one; the dialog is
     * shown only while it is above zero.
     */
    private int visibleState;

    /**
     * Shared by all instances and changed only when a dialog without a cancel button actually
     * appears or disappears.
     */
    private static final AtomicInteger numberOfNonCancellableDelayDialogsShowing;

    private JPanel getCardWithProgressBar(String title) {
        JPanel result = new JPanel(new BorderLayout(8, 8));
        JPanel textPanel = new JPanel(new BorderLayout(8, 8));

        textPanel.add(getTitleLabel(title), BorderLayout.CENTER);

        JPanel progressPanel = new JPanel(new BorderLayout(8, 8));

        this.percentageLabel = new GLabel("0% ");

        this.progressBar = new JProgressBar(0, 10000);

        progressPanel.add(this.percentageLabel, BorderLayout.WEST);
        progressPanel.add(this.progressBar, BorderLayout.CENTER);

        result.add(textPanel, BorderLayout.CENTER);
        result.add(progressPanel, BorderLayout.SOUTH);

        return result;
    }

    private JPanel getCardWithIndeterminateAnimation(String title) {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        JPanel leftPanel = new JPanel(new BorderLayout(8, 8));
        this.animation = GuiUtilities.getAnimatedLoadingThrobber(16);
        leftPanel.add(this.animation, BorderLayout.WEST);
        leftPanel.add(getTitleLabel(title), BorderLayout.CENTER);
        panel.add(leftPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Widens the label's preferred size by 20 pixels, so a 100x16 label becomes 120x16, and gives
     * it a wait cursor.
     */
    private JComponent getTitleLabel(String title) {
        JLabel result = new JLabel(title);
        result.setText(title);
        result.setOpaque(false);
        Dimension size = result.getPreferredSize();
        Dimension paddedSize = new Dimension((int) size.getWidth() + 20, (int) size.getHeight());
        result.setPreferredSize(paddedSize);
        result.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        return result;
    }

    private void showProgressOrIndeterminateAnimation(final String cardToShow) {
        if (centrePanel == null) {
            progressListenerDemandsCard = cardToShow;
        } else if (!cardLastShown.equals(cardToShow)) {
            // The card switch and the update of cardLastShown run together through
            // ThreadUtilities.invokeNowOrLater.
            ThreadUtilities.invokeNowOrLater(() -> {
                CardLayout cardLayout = (CardLayout) centrePanel.getLayout();
                cardLayout.show(centrePanel, cardToShow);
                cardLastShown = cardToShow;
            });
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // For example, the calls true, true, false leave the count at 1, so the dialog stays up
        // until one more false.
        visibleState += visible ? 1 : -1;
        if (animation != null) {
            animation.setVisible(visibleState > 0);
        }

        boolean reallyVisible = visibleState > 0;
        // Acts only on an actual change of on-screen state, so repeated calls that keep the count
        // above zero do not change the shared counter.
        if (reallyVisible != isVisible() && !showCancelButton) {
            // Count the non-cancellable dialogs currently showing
            if (reallyVisible) {
                numberOfNonCancellableDelayDialogsShowing.incrementAndGet();
            }
            else if (numberOfNonCancellableDelayDialogsShowing.decrementAndGet() < 0) {
                throw new IllegalStateException("numberOfNonCancellableDelayDialogsShowing=" + numberOfNonCancellableDelayDialogsShowing.get());
            }
        }

        super.setVisible(reallyVisible);
    }
}
