package ca.talralix.discoveryspace.go;

public interface RowModel {

	/**
	 * Note that this returns an Object because the model for a column might have multi-typed
	 * content
	 */
	public Object getValueAt(int index);

	/**
	 * One line of text per row. GOTableModel adds the line separators.
	 */
	public String toExportFormat();
}
