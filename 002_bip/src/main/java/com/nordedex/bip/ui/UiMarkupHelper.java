/*
 * Positions Swing components in GridBagLayout forms by rewriting one GridBagConstraints object
 * that the caller passes in, before each component is added. No method returns a value or creates
 * its own constraints. Each method sets only some fields, so any field it leaves alone, often
 * gridy, weightx or gridwidth, keeps the value from the previous call, and the order of calls
 * shapes the layout. Some calls add one to gridy to advance the caller's current row, while others
 * fix an absolute row from 0 to 9 so fixed forms line up. Methods that leave gridy alone place
 * their component on the row chosen by the call before.
 */
package com.nordedex.bip.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.apache.commons.lang3.StringUtils;

/**
 * Manage the movements of grid bag constraints.
 *
 */
public final class UiMarkupHelper {

    /**
     * Starts a new form row by adding one to gridy, then puts the label in column 0, aligned
     * toward the input column. Later calls that don't set weightx keep its weightx of 1.
     */
    public static void newBoxLineForLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(6, 10, 4, 0);
        layoutConstraints.weightx = 1;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.LINE_END;

    }

    /**
     * Places the label like newBoxLineForLabel but fixes it to row 6 with no left inset, which
     * matches newBoxFroMetadataRadiobutton, also on row 6.
     */
    public static void newBoxLineForProjectLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 6;
        layoutConstraints.insets = new Insets(6, 0, 4, 0);
        layoutConstraints.weightx = 1;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.LINE_END;

    }

    /**
     * Leaves gridy unchanged, so it must follow a label call such as newBoxLineForLabel to land on
     * that label's row. It spans columns 1 and 2, and its weightx of 5 asks for a larger share of
     * spare width than the label's 1.
     */
    public static void newBoxInputLine(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(6, 5, 4, 24);
        layoutConstraints.weightx = 5;
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Uses row 6 and spans columns 1 and 2 with horizontal fill, so the radio button widens across
     * both columns beside newBoxLineForProjectLabel.
     */
    public static void newBoxFroMetadataRadiobutton(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(6, 5, 4, 24);
        layoutConstraints.weightx = 5;
        layoutConstraints.gridy = 6;
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Moves to the next row and spans three columns from column 1. Insets run top, left, bottom,
     * right, so the 24-pixel top inset sets this row apart from the one above. weightx is not set
     * here and keeps its earlier value.
     */
    public static void newBoxForUsername(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(24, 0, 0, 48);
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 3;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;

    }

    /**
     * Moves down one row below the username, spanning columns 1 and 2 with no top gap.
     */
    public static void newBoxForKeepMeLoggedInLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(0, 0, 0, 48);
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Leaves gridy unchanged, so a call after newBoxForUsername shares that row. Its top inset of
     * 24 matches the username's, which keeps both at the same height.
     */
    public static void newBoxForLogoutButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(24, 0, 0, 24);
        layoutConstraints.gridx = 2;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Leaves gridy unchanged, so it shares the row of a preceding newBoxForKeepMeLoggedInLabel
     * call.
     */
    public static void newBoxForKeepMeLoggedInCheckbox(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(0, 0, 0, 24);
        layoutConstraints.gridx = 2;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Fixes the radio button to row 7, below the metadata radio button on row 6. Anchoring WEST
     * places it at the left of columns 1 and 2 rather than the right.
     */
    public static void newBoxForRadioButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 7;
        layoutConstraints.insets = new Insets(0, 5, 4, 24);
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Row 8 follows the row-7 radio button, and horizontal fill widens the dropdown across columns
     * 1 and 2.
     */
    public static void newBoxForProjectDropdown(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 8;
        layoutConstraints.insets = new Insets(0, 5, 4, 24);
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Create and Cancel both use row 9, column 2, so they share one cell and differ only in their
     * right inset. With anchor EAST, a 102-pixel inset moves a button left, while a 24-pixel inset
     * keeps it near the edge.
     */
    public static void newBoxForCreateButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 9;
        // When os.name contains Windows in any letter case, Create gets the 102 inset and sits
        // left of Cancel; on other systems the values swap. StringUtils.containsIgnoreCase returns
        // false for a null property, so a missing os.name takes the else branch.
        if (StringUtils.containsIgnoreCase(System.getProperty("os.name"), "Windows")) {
            layoutConstraints.insets = new Insets(6, 0, 24, 102);
        } else {
            layoutConstraints.insets = new Insets(6, 0, 24, 24);
        }
        layoutConstraints.gridx = 2;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    public static void newBoxForCancelButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 9;
        // Mirrors newBoxForCreateButton with the insets exchanged, so the two buttons always get
        // different right insets. For example, on Windows Cancel gets 24 and Create gets 102,
        // which puts Cancel at the right edge.
        if (StringUtils.containsIgnoreCase(System.getProperty("os.name"), "Windows")) {
            layoutConstraints.insets = new Insets(6, 0, 24, 24);
        } else {
            layoutConstraints.insets = new Insets(6, 0, 24, 102);
        }
        layoutConstraints.gridx = 2;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Resets to row 0, column 0, so in the message layout it comes before the calls that build on
     * that row.
     */
    public static void newSuccessMessageXLSTemplate(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 0;
        layoutConstraints.insets = new Insets(10, 10, 10, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Keeps the row set by newSuccessMessageXLSTemplate and moves to column 1, placing the details
     * control beside the message.
     */
    public static void newShowDetailsXLSTemplate(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(10, 10, 10, 10);
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Adds one to gridy and spans both columns, so the button lands directly below the last row
     * used.
     */
    public static void newCloseButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = layoutConstraints.gridy + 1;
        layoutConstraints.insets = new Insets(10, 10, 2, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Resets to row 0 and spans both columns, so the message fills the whole top row.
     */
    public static void newTextAreaMessage(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 0;
        layoutConstraints.insets = new Insets(10, 10, 2, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Changes neither gridy nor weightx, so the caller must set the row. The button spans columns
     * 0 and 1 from the left.
     */
    public static void newShowMoreButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(10, 8, 10, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * newDownloadPanel, newDownloadLabel and newDownloadButton each move down one row, so calling
     * them in that order stacks them. The button's 10-pixel bottom inset closes the group.
     */
    public static void newDownloadPanel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(10, 15, 0, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    public static void newDownloadLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(5, 15, 0, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    public static void newDownloadButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(5, 15, 10, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Starts the export group on the next row with the same 15-pixel left indent as the download
     * group.
     */
    public static void newExportPanel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(5, 15, 0, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    public static void newUploadLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(5, 15, 0, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    public static void newSelectFileButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(5, 15, 0, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Leaves gridy unchanged, so the label shares the row of the preceding call. Its 120-pixel
     * left inset moves it right, for example past a button placed on that row by
     * newSelectFileButton with a left inset of 15.
     */
    public static void newSelectFileLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(10, 120, 5, 5);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    public static void newExportButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(5, 15, 10, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Works like newSelectFileLabel: it stays on the previous call's row, but its left inset is
     * 200 pixels.
     */
    public static void newExportLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(5, 200, 10, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Sets only position and padding and leaves gridy to the caller.
     */
    public static void newFewerOptionsButton(GridBagConstraints layoutConstraints) {
        layoutConstraints.insets = new Insets(10, 10, 2, 10);
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * Centers the bar on a new row in a single column, and the 50-pixel side insets keep it away
     * from both edges.
     */
    public static void newBoxProgressBar(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(10, 50, 10, 50);
        layoutConstraints.weightx = 1;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.CENTER;

    }

    /**
     * Uses the row after the progress bar, centered, with only a bottom gap.
     */
    public static void newBoxCancelUpload(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy++;
        layoutConstraints.insets = new Insets(0, 0, 10, 0);
        layoutConstraints.weightx = 1;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.CENTER;

    }

    /**
     * The caller's location value becomes the left inset in pixels, so location 40 moves the
     * component 40 pixels right within row 4, column 2. gridwidth and weightx are not set here and
     * keep their earlier values.
     */
    public static void newBoxForSelectAllowedTypes(GridBagConstraints layoutConstraints, int location) {
        layoutConstraints.gridy = 4;
        layoutConstraints.gridx = 2;
        layoutConstraints.insets = new Insets(0, location, 0, 0);
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.WEST;
    }

    /**
     * A weightx of 0 stops this label column from taking spare width. Row 4 matches
     * newCodingSequenceSubtypeComponent.
     */
    public static void newCodingSequenceSubtypeLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 4;
        layoutConstraints.gridx = 0;
        layoutConstraints.weightx = 0;
        layoutConstraints.insets = new Insets(0, 10, 0, 0);
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Places this label on row 5, under the coding-sequence label, and unlike that label it has no
     * left inset.
     */
    public static void newVectorSequenceSubtypeLabel(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 5;
        layoutConstraints.gridx = 0;
        layoutConstraints.weightx = 0;
        layoutConstraints.insets = new Insets(0, 0, 0, 0);
        layoutConstraints.fill = GridBagConstraints.NONE;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Rows 4 and 5 line up with newCodingSequenceSubtypeLabel and newVectorSequenceSubtypeLabel in column 0.
     */
    public static void newCodingSequenceSubtypeComponent(GridBagConstraints layoutConstraints) {
        // Horizontal fill stretches the component across columns 1 and 2, unlike newBoxInputLine,
        // which uses NONE.
        layoutConstraints.gridy = 4;
        layoutConstraints.insets = new Insets(6, 5, 4, 24);
        layoutConstraints.weightx = 5;
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    /**
     * Matches newCodingSequenceSubtypeComponent except that it sits one row lower, pairing with
     * newVectorSequenceSubtypeLabel.
     */
    public static void newVectorSequenceSubtypeComponent(GridBagConstraints layoutConstraints) {
        layoutConstraints.gridy = 5;
        layoutConstraints.insets = new Insets(6, 5, 4, 24);
        layoutConstraints.weightx = 5;
        layoutConstraints.gridx = 1;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        layoutConstraints.anchor = GridBagConstraints.EAST;
    }

    private UiMarkupHelper() {
        // Throwing here also blocks creating an instance through reflection; every method is
        // static, so no instance is needed.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
