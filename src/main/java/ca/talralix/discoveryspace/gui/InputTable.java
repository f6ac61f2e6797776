/*
 * JTable over an InputTableModel it creates itself, where individual rows can be marked disabled
 * so they are left out of an import. getScrollPane wraps it with a row header list whose clicks
 * toggle a row's disabled state. It also puts a corner button on the scroll pane that runs the
 * caller's load action. Both renderers draw disabled rows as selected or pressed. The status bar
 * shows the text of the current cell and the result of each toggle.
 */
package ca.talralix.discoveryspace.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Display table for importing.
 */
class InputTable extends JTable {
	private final InputTableModel _inputTableModel;
	private final JLabel _statusBar;
	public InputTable(JLabel statusBar) {
		super();
		// Without a status bar a label of its own is used, so later setText calls need no null
		// checks.
		_statusBar = statusBar == null ? new JLabel() : statusBar;
		_inputTableModel = new InputTableModel();
		setModel(_inputTableModel);
		setDefaultRenderer(Object.class, new InputTableRenderer());
		// Disabled rows are rendered as selected, so this gray marks them; with row and column
		// selection both off, JTable itself reports no cell as selected.
		setSelectionBackground(Color.LIGHT_GRAY);
		setRowSelectionAllowed(false);
		setColumnSelectionAllowed(false);
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getTableHeader().setReorderingAllowed(false);
		// Also listens to the column model so moving between columns in one row updates the status
		// bar.
		CellSelectionListener csl = new CellSelectionListener();
		getSelectionModel().addListSelectionListener(csl);
		getColumnModel().addColumnModelListener(csl);
	}
	public JScrollPane getScrollPane(final ActionListener loadActionListener) {
		final JList rowHeader = new JList(getInputTableModel().new RowHeaderModel());
		rowHeader.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		rowHeader.setFixedCellHeight(getRowHeight());
		rowHeader.setCellRenderer(new RowHeaderRenderer());
		rowHeader.setBackground(getTableHeader().getBackground());
		rowHeader.setToolTipText("Selected rows will NOT be imported");
		rowHeader.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The nearest row to the click is toggled, then its header cell and the table are
				// repainted, giving e.g. "Row 5 will NOT be imported".
				int row = rowHeader.locationToIndex(e.getPoint());
				_inputTableModel.toggleRow(row);
				rowHeader.repaint(rowHeader.getCellBounds(row, row));
				repaint();
				String not = _inputTableModel.isDisabledRow(row) ? " NOT " : " ";
				Object name = rowHeader.getModel().getElementAt(row);
				_statusBar.setText("Row " + name + " will" + not + "be imported");
			}
		});
		// redirect keyboard focus in the possibly empty table:
		rowHeader.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				grabFocus();
			}
		});
		// fix the new rows header after changes to the model:
		getInputTableModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				ListModel m = rowHeader.getModel();
				// The last row's label sets the header width, and the cell height follows the
				// table's row height so header rows line up.
				rowHeader.setPrototypeCellValue(m.getElementAt(m.getSize()-1));
				rowHeader.setFixedCellHeight(getRowHeight());
			}
		});
		JButton jButtonOpen = new JButton();
		jButtonOpen.setIcon(new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/general/Open16.gif")));
		jButtonOpen.setToolTipText("Load a file to import");
		jButtonOpen.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		jButtonOpen.setBackground(UIManager.getColor("List.selectionBackground"));
		jButtonOpen.addActionListener(loadActionListener);
		final JScrollPane jScrollPane = new JScrollPane(this);
		jScrollPane.setRowHeaderView(rowHeader);
		jScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, jButtonOpen);
		return jScrollPane;
	}

	public InputTableModel getInputTableModel() {
		return _inputTableModel;
	}

	private class InputTableRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The real selection state is ignored; only the disabled state decides the selected
			// look.
			isSelected = _inputTableModel.isDisabledRow(row);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	private class RowHeaderRenderer extends JToggleButton implements ListCellRenderer {
		private RowHeaderRenderer() {
			super();
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setForeground(UIManager.getColor("TableHeader.foreground"));
			setBackground(UIManager.getColor("TableHeader.background"));
			setHorizontalAlignment(JLabel.RIGHT);
			setOpaque(true);
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// A disabled row's header shows as a pressed toggle button.
			setSelected(_inputTableModel.isDisabledRow(index));
			setText(value + " ");
			return this;
		}
	}

	private class CellSelectionListener implements ListSelectionListener, TableColumnModelListener {
		public void valueChanged(ListSelectionEvent e) {
			// Shows the text of the cell at the selected row and column, or nothing for a null
			// value.
			Object cell = getValueAt(getSelectedRow(), getSelectedColumn());
			_statusBar.setText(cell == null ? "" : cell.toString());
		}
		public void columnSelectionChanged(ListSelectionEvent e) {
			valueChanged(null);
		}
		public void columnAdded(TableColumnModelEvent e) {}
		public void columnMoved(TableColumnModelEvent e) {}
		public void columnRemoved(TableColumnModelEvent e) {}
		public void columnMarginChanged(ChangeEvent e) {}
	}
}
