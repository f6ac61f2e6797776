/*
 * Makes JSpinner's state-change firing public and returns its model cast to ColumnSpinnerModel.
 */
package ca.talralix.discoveryspace.gui;

import javax.swing.JSpinner;

class Spinner extends JSpinner {
    public void fireStateChanged() {
        super.fireStateChanged();
    }

    public ColumnSpinnerModel getColumnSpinnerModel() {
        return (ColumnSpinnerModel)getModel();
    }
}
