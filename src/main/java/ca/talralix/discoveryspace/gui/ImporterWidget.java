/*
 * Swing panel that loads a delimited text file into an InputTable, lets the user pick a data
 * class, its import column, the column delimiter and the comment-line marker, then builds a
 * BiologicalDataSet from that column on a background ImportThread. Changes to the delimiter and
 * comment marker reach the table model through listeners attached in guiInit, which re-split the
 * lines or rescan the disabled rows. The import thread is the only writer of _biologicalDataSet
 * and posts progress through invokeLater. When it finishes it calls importDone on every registered
 * ImportListener from its own thread. The panel's Cancel button also calls importCancelled.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.util.ExceptionViewer;
import ca.talralix.util.FileChooser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Import widget for flat files.
 */
public class ImporterWidget extends JPanel {

	/**
	 * Supplies the selected data class and its primary key field; each selection change relabels
	 * the chosen table column.
	 */
	private final BioDataList _classesList = new BioDataList();
	private final ComboBox _commentIndicators = new ComboBox(new CommentIndicatorsModel());
	private final ComboBox _deliminators = new ComboBox(new DeliminatorModel());
	private final Spinner _colSpinner = new Spinner();

	private final JLabel _statusBar = new JLabel();
	/**
	 * The table shares this status bar, so cell text, row toggles and file paths all appear in the
	 * same label.
	 */
	private final InputTable _inputTable = new InputTable(_statusBar);
	/**
	 * May be replaced by setProgressBar; the import thread touches it only through invokeLater.
	 */
	private JProgressBar _jProgressBar = new JProgressBar();

	/**
	 * Written by the import thread and read by getBiologicalDataSet; null before the first import
	 * and after a cancelled one.
	 */
	private BiologicalDataSet _biologicalDataSet = null;
	/**
	 * Raw Vector of ImportListener, so entries are cast when read.
	 */
	private final Vector _importListeners = new Vector();

	//================
	// Public Methods
	//================

	// METHODS For Initialization:

	public ImporterWidget() {
		// The shorter constructors fill in defaults in turn: no file, no class (so the list's
		// first entry stays selected), column 1, and the models' default delimiter and comment
		// indicator.
		this(null);
	}

	public ImporterWidget(File file) {
		this(file, null);
	}

	public ImporterWidget(File file, Class biologicalData) {
		this(file, biologicalData, 1);
	}

	public ImporterWidget(File file, Class biologicalData, int importColumn) {
		this(file, biologicalData, importColumn, DeliminatorModel.getDefaultDeliminator());
	}

	public ImporterWidget(File file, Class biologicalData, int importColumn, char deliminator) {
		this(file, biologicalData, importColumn, deliminator, CommentIndicatorsModel.getDefaultIndicator());
	}

	/**
	 * guiInit must run first, because the setters fire events into the listeners it attaches,
	 * which re-split the table and rescan comment rows; openFile runs last so it reads the
	 * delimiter and indicator just set.
	 */
	public ImporterWidget(File file, Class biologicalData, int importColumn, char deliminator, String commentLineIndicator) {
		guiInit();
		setDeliminator(deliminator);
		setImportColumnNumber(importColumn);
		setBiologicalDataClass(biologicalData);
		setCommentLineIndicator(commentLineIndicator);
		openFile(file);
	}

	// METHODS for Opening:

	public void openFileWithDialog() {
		// openFile returns at once on null, so a null from the chooser leaves the table as it was.
		File file = FileChooser.getFileForOpening(this);
		openFile(file);
	}

	public void openFile(File file) {
		if (file == null) return;
		char deliminator = ((DeliminatorModel) _deliminators.getModel()).getDeliminator();
		String commentIndicator = ((CommentIndicatorsModel) _commentIndicators.getModel()).getIndicator();
		_inputTable.getInputTableModel().openFile(file, deliminator, commentIndicator);
		_statusBar.setText(file.getAbsolutePath());
		// Falls back to the bare file name when the full path is wider than the label's current
		// width.
		if (_statusBar.getPreferredSize().width > _statusBar.getSize().width)
			_statusBar.setText(file.getName());
		_inputTable.grabFocus();
	}

	// METHODS for Importing:

	private ImportThread _importThread = new ImportThread();

	public void startImport(ImportListener l) {
		addImportListener(l);
		startImport();
	}

	public void startImport() {
		// cancel sets the flag and joins, so the caller waits until a running import has left its
		// loop and fired importDone; a Thread cannot be restarted, so each import gets a new one.
		_importThread.cancel(); // just in case
		_importThread = new ImportThread();
		_importThread.start();
	}

	public void cancelImport() {
		// cancel has already waited for the thread to finish, so the clear comes after its last
		// read of the model.
		_importThread.cancel();
		_inputTable.getInputTableModel().clear();
	}

	public void setProgressBar(JProgressBar jProgressBar) {
		// The new bar takes over the current model, so values a running import sets show on it,
		// and later progress dialogs display this bar.
		jProgressBar.setModel(_jProgressBar.getModel());
		_jProgressBar = jProgressBar;
	}

	public JProgressBar getProgressBar() {
		return _jProgressBar;
	}

	public BiologicalDataSet getBiologicalDataSet() {
		// An empty set is reported as null, e.g. when every row is disabled or has no value in the
		// import column.
		if (_biologicalDataSet != null && _biologicalDataSet.size() == 0)
			return null;
		return _biologicalDataSet;
	}

	// METHODS Getters & Setters:

	public Class getBiologicalDataClass() {
		return _classesList.getSelectedClass();
	}

	public void setBiologicalDataClass(Class biologicalData) {
		if (biologicalData == null) return;
		_classesList.setSelectedClass(biologicalData);
	}

	public void setCommentLineIndicator(String indicator) {
		((CommentIndicatorsModel) _commentIndicators.getModel()).setIndicator(indicator);
		_commentIndicators.fireActionEvent();
	}

	public String getCommentLineIndicator() {
		return ((CommentIndicatorsModel) _commentIndicators.getModel()).getIndicator();
	}

	public void setDeliminator(char deliminator) {
		((DeliminatorModel) _deliminators.getModel()).setDeliminator(deliminator);
		_deliminators.fireActionEvent();
	}

	public char getDeliminator() {
		return ((DeliminatorModel) _deliminators.getModel()).getDeliminator();
	}

	public void setImportColumnNumber(int columnNumber) {
		_colSpinner.getColumnSpinnerModel().setSelectedColumn(columnNumber);
		_colSpinner.fireStateChanged();
	}

	public int getImportColumnNumber() {
		return _colSpinner.getColumnSpinnerModel().getSelectedColumn();
	}

	// METHODS for Listeners:

	public void addImportListener(ImportListener l) {
		// Null is ignored; a listener added twice is called twice.
		if (l != null) _importListeners.add(l);
	}

	public ImportListener[] getImportListeners() {
		return (ImportListener[]) _importListeners.toArray(new ImportListener[_importListeners.size()]);
	}

	public void removeImportListener(ImportListener l) {
		_importListeners.remove(l);
	}

	public void fireImportDone() {
		// Loops over an array copy, so a listener may remove itself inside importDone, as the one
		// from showProgressBar does; this runs on the import thread.
		ImportListener[] listeners = getImportListeners();
		for (int i = 0; i < listeners.length; i++) {
			ImportListener listener = listeners[i];
			listener.importDone(getBiologicalDataSet());
		}
	}

	public void fireImportCancelled() {
		// Loops over the live Vector, so listeners must not add or remove listeners from inside
		// importCancelled.
		for (Iterator i = _importListeners.iterator(); i.hasNext();)
			((ImportListener) i.next()).importCancelled();
	}

	public interface ImportListener {
		public void importDone(BiologicalDataSet importedDataSet);
		public void importCancelled();
	}

	//=========================
	// Private Methods - GUIs
	//=========================

	private void guiInit() {
		// gui left side:
		final JLabel jLabelPrimaryKey = new JLabel() {
			// Longer text is cut to 13 characters plus "...", 16 in all: a 20-character field name
			// shows its first 13 characters and the ellipsis.
			final int MAX = 16; //chars
			public void setText(String text) {
				if (text.length() > MAX) {
					text = text.substring(0, MAX - 3) + "...";
				}
				super.setText(text);
			}
		};
		jLabelPrimaryKey.setFont(jLabelPrimaryKey.getFont().deriveFont(Font.BOLD));
		_colSpinner.setModel(new ColumnSpinnerModel(_classesList, _inputTable));
		_classesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Each class selection puts the primary key's name on the label, its description
				// in the status bar, and the name as header of the current import column.
				BiologicalField bf = _classesList.getSelectedPrimaryKey();
				String name = bf.getFieldName();
				int col = _colSpinner.getColumnSpinnerModel().getSelectedColumn();
				jLabelPrimaryKey.setText(name);
				_statusBar.setText(name+": "+bf.getFieldDescription());
				_inputTable.getInputTableModel().setColumnName(col, name);
			}
		});
		// Fires the listener once so the label and column header are filled before any file is
		// opened.
		_classesList.setSelectedIndex(0);

		// table and header stuff:
		final JButton jButtonImport = new JButton("Import");
		Box primaryKeyBox = Box.createHorizontalBox();
		primaryKeyBox.add(jLabelPrimaryKey);
		primaryKeyBox.add(new JLabel(" at col"));

		_deliminators.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new delimiter re-splits the loaded lines; a new comment indicator only rescans
				// which rows are disabled.
				_inputTable.getInputTableModel().tokenize(getDeliminator());
			}
		});
		_commentIndicators.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_inputTable.getInputTableModel().rescanDisabledRows(getCommentLineIndicator());
			}
		});
		// Shared by the Open button below and the table's corner button.
		ActionListener scrollPaneActionListener = new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				openFileWithDialog();
			}
		};
		JButton jButtonOpen = new JButton("Choose File ");
		jButtonOpen.setIcon(new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/general/Open16.gif")));
		jButtonOpen.setToolTipText("Load a file to import");
		jButtonOpen.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		jButtonOpen.setBackground(UIManager.getColor("List.selectionBackground"));
		jButtonOpen.addActionListener(scrollPaneActionListener);

		// gui right side:
		JScrollPane inputTableScrollPane = _inputTable.getScrollPane(scrollPaneActionListener);

		// buttons
		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.setIcon(new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/general/Stop16.gif")));
		// If an import was running, cancelImport waits for it, so its importDone with null has
		// fired before importCancelled does.
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelImport();
				fireImportCancelled();
			}
		});

		// so importer can be default button in a dialog
		jButtonImport.setDefaultCapable(true);
		jButtonImport.setIcon(new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/general/Import16.gif")));
		// The table listener below enables it only while the model has at least one line.
		jButtonImport.setEnabled(false);
		jButtonImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog comes first because it registers the listener that disposes it before
				// the thread can fire importDone.
				showProgressBar();
				startImport();
			}
		});
		_inputTable.getInputTableModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				jButtonImport.setEnabled(_inputTable.getInputTableModel().getLineCount()>0);
			}
		});

		// finally, assemble the gui:
		JPanel jPanelCenter = new JPanel(new GridBagLayout());
		jPanelCenter.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		jPanelCenter.add(new JScrollPane(_classesList),               new GridBagConstraints(0, 0, 1, 4, 1.0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		jPanelCenter.add(Box.createGlue(),                            new GridBagConstraints(1, 0, 2, 1, 0.1, 0.1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(new JLabel("Comment line indicator "),       new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(new JLabel("Column deliminator"),            new GridBagConstraints(1, 2, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(primaryKeyBox,                               new GridBagConstraints(1, 3, 2, 1, 0.1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(_commentIndicators,                          new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(_deliminators,                               new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(_colSpinner,                                 new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCenter.add(inputTableScrollPane,                        new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

		JPanel jPanelSouth = new JPanel(new GridBagLayout());
		jPanelSouth.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 3));
		jPanelSouth.add(_statusBar,                                   new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelSouth.add(jButtonOpen,                                  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelSouth.add(jButtonImport,                                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanelSouth.add(jButtonCancel,                                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		setLayout(new BorderLayout());
		add(jPanelCenter, BorderLayout.CENTER);
		add(jPanelSouth,  BorderLayout.SOUTH);
	}

	private void showProgressBar() {
		JButton jButtonCancel = new JButton("Cancel");
		// The progress bar is the message and a local Cancel button the only option.
		JOptionPane jOptionPane = new JOptionPane(_jProgressBar, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {jButtonCancel}, null);
		final JDialog dialog = jOptionPane.createDialog(null, "Import Progress");
		// Non-modal, so show returns and the Import handler goes on to startImport.
		dialog.setModal(false);
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stops the thread without calling fireImportCancelled; listeners learn of the
				// cancel only through importDone with null.
				dialog.hide();
				cancelImport();
			}
		});
		// This listener removes itself once the import is done.
		addImportListener(new ImportListener() {
			public void importDone(BiologicalDataSet importedDataSet) {
				removeImportListener(this);
				// The import thread reports here; disposed on the event thread, after the show.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog.dispose();
					}
				});
			}
			public void importCancelled() {}
		});
		dialog.show();
	}

	private class ImportThread extends Thread {
		/**
		 * Volatile so a flag set on another thread is seen by the loop condition.
		 */
		private volatile boolean __canceled = false;
		public void cancel() {
			__canceled = true;
			try {
				// Blocks until run ends; when called on the event thread, the UI waits until the
				// loop sees the flag.
				join();
			} catch (InterruptedException x) {
				x.printStackTrace();
			}
		}
		private void setProgressValue(final int value) {
			// Progress goes through invokeLater because Swing components are updated on the event
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_jProgressBar.setValue(value);
				}
			});
		}
		public void run() {
			// Class, column and model are read once, so changing them during an import has no
			// effect on it.
			Class bioClass = _classesList.getSelectedClass();
			int col = _colSpinner.getColumnSpinnerModel().getSelectedColumn();
			InputTableModel itm = _inputTable.getInputTableModel();
			int rowCount = itm.getLineCount();
			setProgressValue(0);
			// The maximum is the last row index because setProgressValue gets r: with 10 lines the
			// maximum is 9 and the bar is full when row 9 is added.
			final int maximum = rowCount-1;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_jProgressBar.setMaximum(maximum);
				}
			});
			// Each run replaces the previous result; getBiologicalDataSet can see this set while
			// it fills.
			_biologicalDataSet = new BiologicalDataSet(bioClass);
			try {
				// now this is the big time consuming part:
				for (int r=0; r<rowCount && !__canceled; r++) {
					// Rows where getEnabledValueAt gives null add nothing and don't move the bar.
					Object primaryValue = itm.getEnabledValueAt(r, col);
					if (primaryValue == null) continue;
					_biologicalDataSet.add(BiologicalData.instance(bioClass, primaryValue));
					setProgressValue(r);
				}
			} catch (RuntimeException x) {
				// An exception ends the loop; rows added before it stay in the set and importDone
				// still fires.
				ExceptionViewer.showErrorDialog(x, ImporterWidget.this, null);
			}
			// A cancelled run discards its set, resets the bar and so reports null to importDone.
			if (__canceled) {
				_biologicalDataSet.clear();
				_biologicalDataSet = null;
				setProgressValue(0);
			}
			fireImportDone();
		}
	}
}
