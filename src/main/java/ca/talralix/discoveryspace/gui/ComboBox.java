package ca.talralix.discoveryspace.gui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

class ComboBox extends JComboBox {
    public ComboBox(ComboBoxModel model) {
        super(model);
    }

    /**
     * Widens the protected JComboBox method to public so callers can notify listeners.
     */
    public void fireActionEvent() {
        super.fireActionEvent();
    }
}
