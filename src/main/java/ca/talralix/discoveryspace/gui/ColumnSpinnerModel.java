package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalField;

import javax.swing.AbstractSpinnerModel;

/**
 * Chooses the number (1 = first) of the input table column that holds the primary key of the
 * class selected in the list. The chosen column carries the primary key's name.
 */
class ColumnSpinnerModel extends AbstractSpinnerModel {

    private final BioDataList _list;
    private final InputTable _table;
    private int _column = 1;

    public ColumnSpinnerModel(BioDataList list, InputTable table) {
        _list = list;
        _table = table;
    }

    public int getSelectedColumn() {
        return _column;
    }

    /**
     * Numbers below 1 are ignored. The previous column gets its number back as its name.
     */
    public void setSelectedColumn(int column) {
        if (column < 1 || column == _column) return;
        InputTableModel model = _table.getInputTableModel();
        model.setColumnName(_column, null);
        _column = column;
        BiologicalField key = _list.getSelectedClass() == null ? null : _list.getSelectedPrimaryKey();
        if (key != null) model.setColumnName(_column, key.getFieldName());
        fireStateChanged();
    }

    public Object getValue() {
        return new Integer(_column);
    }

    public void setValue(Object value) {
        if (!(value instanceof Integer)) throw new IllegalArgumentException();
        setSelectedColumn(((Integer) value).intValue());
    }

    /**
     * Null past the last column of the loaded file.
     */
    public Object getNextValue() {
        int count = _table.getInputTableModel().getColumnCount();
        return _column >= count ? null : new Integer(_column + 1);
    }

    public Object getPreviousValue() {
        return _column <= 1 ? null : new Integer(_column - 1);
    }
}
