/*
 * Builds a form that turns a typed value into InitializationAction searches, under the
 * KEYWORD_SEARCH id, over the visible fields of a datasource's data class. The fields come from
 * DataViewerWidget.getFields. The combo box lists their names in the same order, so a combo index
 * is also an index into _fields. selectedAllFields tells which result applies: one action per
 * field from getAllActions, or the single action from getPreparedAction. The text and the chosen
 * field are read only when an action is built.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalDatasource;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.InitializationAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The search form of a datasource: a value searched for in one chosen field of its data class, or
 * in all of its fields.
 */
class DataSearchWidget extends JPanel {

    /** Action id of the searches this form prepares. */
    static final String ACTION_ID = "KEYWORD_SEARCH";

    /**
     * Visible fields in getFields order; element i matches item i of jComboBox__field.
     */
    private final BiologicalField[] _fields;
    private final JComboBox jComboBox__field;
    JTextField jTextField__value = new JTextField(20);
    JCheckBox jCheckBox__allFields = new JCheckBox("all fields");

    public DataSearchWidget(BiologicalDatasource source) {
        super(new GridBagLayout());
        _fields = DataViewerWidget.getFields(source.getDataClass());
        String[] names = new String[_fields.length];
        for (int i = 0; i < names.length; i++) names[i] = _fields[i].getFieldName();
        jComboBox__field = new JComboBox(names);
        jCheckBox__allFields.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Ticking the box only disables the combo box, and its selection is kept, so
                // unticking restores the earlier field choice.
                jComboBox__field.setEnabled(!jCheckBox__allFields.isSelected());
            }
        });
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Grid layout: row 0 holds "Find " and the value field spanning columns 1 and 2. Row 1
        // holds "in ", the field combo and the all-fields box. Only the text field and the combo
        // take extra width.
        add(new JLabel("Find "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(jTextField__value, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel("in "), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        add(jComboBox__field, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(jCheckBox__allFields, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
    }

    public boolean selectedAllFields() {
        return jCheckBox__allFields.isSelected();
    }

    /**
     * One search for the value per field of the data class.
     */
    public BiologicalAction[] getAllActions() {
        // A data class with no visible fields gives an empty array. The value text is used as
        // typed, untrimmed, and may be empty.
        BiologicalAction[] actions = new BiologicalAction[_fields.length];
        for (int i = 0; i < actions.length; i++)
            actions[i] = new InitializationAction(ACTION_ID, _fields[i], jTextField__value.getText());
        return actions;
    }

    /**
     * The search for the value in the chosen field.
     */
    public BiologicalAction getPreparedAction() {
        // The combo index picks the field directly because the combo items were built from _fields
        // in the same order. Precondition: the class has at least one visible field.
        return new InitializationAction(ACTION_ID, _fields[jComboBox__field.getSelectedIndex()], jTextField__value.getText());
    }
}
