package ca.talralix.discoveryspace.gui;

import javax.swing.DefaultComboBoxModel;

/**
 * The comment line indicators offered by the importer: a line starting with the selected text is
 * not imported. An indicator that is not offered is added when it is set.
 */
class CommentIndicatorsModel extends DefaultComboBoxModel {

    public CommentIndicatorsModel() {
        super(new Object[] {"#", "//", "%", ";", "!", ">"});
        setIndicator(getDefaultIndicator());
    }

    public static String getDefaultIndicator() {
        return "#";
    }

    public String getIndicator() {
        return (String) getSelectedItem();
    }

    public void setIndicator(String indicator) {
        if (getIndexOf(indicator) < 0) addElement(indicator);
        setSelectedItem(indicator);
    }
}
