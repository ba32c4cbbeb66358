/*
 * Extends the Swing file chooser so that saving onto a file that already exists first asks the
 * user to confirm the overwrite. Open dialogs and new files are approved at once.
 */
package com.nordedex.bip.utils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CollisionFileChooser extends JFileChooser {

    @Override
    public void approveSelection() {
        File f = getSelectedFile();
        if (f.exists() && getDialogType() == SAVE_DIALOG) {
            int result = JOptionPane.showConfirmDialog(this,
                    "The sequence file exists, overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    super.approveSelection();
                    return;
                // Answering No or closing the prompt returns without approving, so the chooser
                // stays open for another choice.
                case JOptionPane.NO_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    return;
                case JOptionPane.CANCEL_OPTION:
                    cancelSelection();
                    return;
            }
        }
        super.approveSelection();
    }
}
