/*
 * Builds a Swing panel around a ContourView plot, with a menu bar and toolbar on top and a main
 * panel that holds the plot above a status bar. File menu items and the matching toolbar buttons
 * call the same handler methods, so capture, save and print behave the same from either place.
 * Every Select menu item goes through one Actions listener that dispatches on the action command
 * string. The status bar listens for the view's "_selectedTagCount" property change and rebuilds
 * its total and selected text. The constructor sets up the view, then the main panel, then the
 * printer and the outer layout, because each later step uses what the earlier ones built.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationInternalFrame;
import ca.talralix.discoveryspace.sage.kdom.LibraryComparison;
import ca.talralix.discoveryspace.sage.venntable.ToolbarButton;
import ca.talralix.discoveryspace.sage.venntable.ToolbarToggleButton;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDragAndDrop;
import ca.talralix.util.ComponentCapture;
import ca.talralix.util.ExceptionViewer;
import ca.talralix.util.FileChooser;
import ca.talralix.util.Printer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class ContourViewWidget extends JPanel {


	// ==== CONSTRUCTORS ==================================================================

	public ContourViewWidget() {
		// Passes null for both the data set and the comparison straight to ContourView.
		this(null, null);
	}

	public ContourViewWidget(
		BiologicalDataSet ecSet, LibraryComparison comparison) {

		// The view must exist first: createMainPanel adds it and registers a listener on it, and
		// createToolBar reads its colors. _mainPanel must exist before the Printer and initGUI,
		// which both use it.
		_contourView = new ContourView(ecSet, comparison);
		_mainPanel = createMainPanel();
		_printer = new Printer(_mainPanel);
		initGUI();
	}

	// ==== MENU SETUP ====================================================================

	private JMenu createSelectMenu() {
		// Each item uses its label as its action command, so the shared AL listener can tell the
		// items apart by string equality.
		JMenu jMenu = new JMenu("Select");
		jMenu.setMnemonic('S');

		// The same constant serves as the label, the action command and the key passed to
		// SAGE.getIcon.
		JMenuItem jMenuItem__up = new JMenuItem(AL.SELECT_UPREG);
		jMenuItem__up.setActionCommand(AL.SELECT_UPREG);
		jMenuItem__up.setIcon(SAGE.getIcon(AL.SELECT_UPREG));
		jMenuItem__up.addActionListener(AL);
		jMenuItem__up.setMnemonic('U');
		jMenu.add(jMenuItem__up);

		JMenuItem jMenuItem__down = new JMenuItem(AL.SELECT_DOWNREG);
		jMenuItem__down.setActionCommand(AL.SELECT_DOWNREG);
		jMenuItem__down.setIcon(SAGE.getIcon(AL.SELECT_DOWNREG));
		jMenuItem__down.addActionListener(AL);
		jMenuItem__down.setMnemonic('D');
		jMenu.add(jMenuItem__down);

		JMenuItem jMenuItem__insig = new JMenuItem(AL.SELECT_INSIG);
		jMenuItem__insig.setActionCommand(AL.SELECT_INSIG);
		jMenuItem__insig.setIcon(SAGE.getIcon(AL.SELECT_INSIG));
		jMenuItem__insig.addActionListener(AL);
		jMenuItem__insig.setMnemonic('I');
		jMenu.add(jMenuItem__insig);

		JMenuItem jMenuItem__desel = new JMenuItem(AL.DESELECT_ALL);
		jMenuItem__desel.setActionCommand(AL.DESELECT_ALL);
		jMenuItem__desel.setIcon(SAGE.getIcon(AL.DESELECT_ALL));
		jMenuItem__desel.addActionListener(AL);
		jMenuItem__desel.setMnemonic('A');
		jMenu.add(jMenuItem__desel);

		JMenuItem jMenuItem__spec = new JMenuItem(AL.SELECT_SPECIFY);
		jMenuItem__spec.setActionCommand(AL.SELECT_SPECIFY);
		jMenuItem__spec.setIcon(SAGE.getIcon(AL.SELECT_SPECIFY));
		jMenuItem__spec.addActionListener(AL);
		jMenuItem__spec.setMnemonic('S');
		jMenu.add(jMenuItem__spec);

		return jMenu;
		}

	/**
	 * A field initializer, so it is already set when the constructor runs initGUI and
	 * createSelectMenu.
	 */
	private final Actions AL = new Actions();
	/**
	 * Handles every Select menu item. Its constants are both the visible labels and the commands
	 * matched in actionPerformed, so changing a label also changes which command it matches.
	 */
	private class Actions implements ActionListener {

		public final String SELECT_UPREG = "Select Upregulated Datapoints";
		public final String SELECT_DOWNREG = "Select Downregulated Datapoints";
		public final String SELECT_INSIG = "Select Similar Datapoints";
		public final String SELECT_ALL = "Select All Datapoints";
		public final String DESELECT_ALL = "Deselect All Datapoints";
		public final String SELECT_SPECIFY = "Select Datapoints Based On Criteria...";

		/**
		 * Compares the command with each constant in turn. A command that matches none of them
		 * does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals(AL.SELECT_UPREG))
				_contourView.selectUpregulated();
			else if (e.getActionCommand().equals(AL.SELECT_DOWNREG))
				_contourView.selectDownregulated();
			else if (e.getActionCommand().equals(AL.SELECT_INSIG))
				_contourView.selectInsignificant();
			else if (e.getActionCommand().equals(AL.DESELECT_ALL))
				_contourView.deselectAll();
			else
				if (e.getActionCommand().equals(AL.SELECT_SPECIFY)) {

					// Zero rows lets the grid add rows as needed. The two columns pair each label
					// with its control.
					JPanel jPanel = new JPanel(new GridLayout(0, 2));

					// Starts at 95 and allows 0 to 100 in steps of 0.1.
					JSpinner jSpinner =
						new JSpinner(new SpinnerNumberModel(95D, 0D, 100D, 0.1D));
					JComboBox jComboBox =
						new JComboBox(new Object[] { "Upregulated", "Downregulated", "Both"});

					jPanel.add(new JLabel("Confidence Threshold"));
					jPanel.add(jSpinner);
					jPanel.add(new JLabel("Data Fraction"));
					jPanel.add(jComboBox);

					// Any result other than OK, such as cancel, returns without changing the
					// selection.
					int result =
						ApplicationDialog.instance("Select Datapoints", jPanel, ApplicationDialog.BUTTONS_OK_CANCEL);
					if (result != ApplicationDialog.OK_OPTION)
						return;

					// confidence percentage converted to a significance level
					double alpha =
						1D - ((Number) jSpinner.getValue()).doubleValue() / 100D;
					// With the default 95, alpha is 1 - 0.95 = 0.05. At 99.9 it is 0.001.
					String fraction = jComboBox.getSelectedItem().toString();
					// The strings must match the combo entries exactly. "Both" selects significant
					// points in either direction.
					if (fraction.equals("Both"))
						_contourView.selectSignificant(alpha);
					else if (fraction.equals("Downregulated"))
						_contourView.selectDownregulated(alpha);
					else if (fraction.equals("Upregulated"))
						_contourView.selectUpregulated(alpha);
				}
		}
	}

	/**
	 * Builds the File and Select menus and the toolbar into one top panel and places it above the
	 * main panel.
	 */
	private void initGUI() {
		JMenuBar jMenuBar = new JMenuBar();
		JMenu jMenuFile = new JMenu();
		JMenuItem jMenuCapture = new JMenuItem();
		JMenuItem jMenuSave = new JMenuItem();
		JMenuItem jMenuFilePrint = new JMenuItem();
		JMenuItem jMenuFilePaperSettings = new JMenuItem();

		JMenuItem jMenuHelpAbout = new JMenuItem();
		JMenu jMenuHelp = new JMenu();
		JMenuItem jMenuFileSave = new JMenuItem();

		BorderLayout borderLayout1 = new BorderLayout();
		JPanel contentPane;
		// This widget is its own content pane and uses a BorderLayout.
		contentPane = this;
		contentPane.setLayout(borderLayout1);

		//Create the menu bar.
		jMenuFile.setText("File");
		jMenuFile.setMnemonic('F');

		jMenuCapture.setText("Screen Capture ...");
		jMenuCapture.setMnemonic('e');
		jMenuCapture.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuFileCapture_actionPerformed(e);
				}
			});

		jMenuSave.setText("Save ...");
		jMenuSave.setMnemonic('S');
		jMenuSave.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuSave_actionPerformed(e);
				}
			});

		jMenuFilePrint.setText("Print ...");
		jMenuFilePrint.setMnemonic('P');
		jMenuFilePrint.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuFilePrint_actionPerformed(e);
				}
			});
		jMenuFilePaperSettings.setText("Paper Settings ...");
		jMenuFilePaperSettings.setMnemonic('S');
		jMenuFilePaperSettings.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuFilePaperSettings_actionPerformed(e);
				}
			});

		// Save comes before Screen Capture, and a separator sets the two print items apart.
		jMenuFile.add(jMenuSave);
		jMenuFile.add(jMenuCapture);
		jMenuFile.add(new JSeparator(JSeparator.HORIZONTAL));
		jMenuFile.add(jMenuFilePrint);
		jMenuFile.add(jMenuFilePaperSettings);

		jMenuBar.add(jMenuFile);
		jMenuBar.add(createSelectMenu());

		// The menu bar and toolbar are stacked in their own panel so that together they fill the
		// single NORTH slot of this widget.
		JPanel jPanel__top = new JPanel(new BorderLayout());
		jPanel__top.add(jMenuBar, BorderLayout.NORTH);
		jPanel__top.add(createToolBar(), BorderLayout.SOUTH);

		contentPane.add(jPanel__top, BorderLayout.NORTH);
		contentPane.add(_mainPanel, BorderLayout.CENTER);
	}



	// ==== GUI CREATION ==================================================================

	private JPanel createMainPanel() {
		// The view sits in row 0 with weights 1.0, 1.0, so it takes all the extra space. The
		// status bar in row 1 has weighty 0, so it keeps its preferred height while filling the
		// width. Printing and capture use this panel, so their output has no menu or toolbar.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(_contourView, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		panel.add(createStatusBar(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
		}

	private JPanel createStatusBar() {

		final Border statusBarBorder =
			BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

		final JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		statusBar.setBorder(statusBarBorder);

		// Opens the comparison summary frame through report_actionPerformed.
		JButton jButton__report = new ToolbarButton("toolbarButtonGraphics/general/Information16.gif");
		jButton__report.setToolTipText("Summary");
		jButton__report.setBorderPainted(false);
		jButton__report.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					report_actionPerformed(e);
				}
			});

		final JLabel statusBarLabel = new JLabel("");
		// Fires only when the view reports a change under exactly this property name. The label
		// stays empty until the first such event.
		_contourView.addPropertyChangeListener("_selectedTagCount", new PropertyChangeListener() {

				// The % suffix multiplies by 100, and the pattern wraps the result in parentheses.
				// For example, 0.125 formats as "(12.5%)".
				private final DecimalFormat F = new DecimalFormat("(##.##%)");

				public void propertyChange(PropertyChangeEvent e) {
					int total = _contourView.getTotalTagCount();
					int selected = _contourView.getSelectedTagCount();
					// With 25 of 200 points selected the text is " Total: 200    Selected: 25
					// (12.5%)". When nothing is selected the Selected part is left out, and the
					// division is never evaluated.
					String text = " Total: " + total
						+ (selected == 0 ? "" : "    Selected: " + selected + " "
							+ F.format((double) selected / (double) total));
					statusBarLabel.setText(text);
				}
			});

		statusBar.add(jButton__report);
		statusBar.add(statusBarLabel);

		return statusBar;
		}

	private JToolBar createToolBar() {

		// Of the three mode toggles, only this one starts pressed.
		JToggleButton jButton__select =
			new ToolbarToggleButton("toolbarButtonGraphics/general/AlignCenter16.gif");
		jButton__select.setSelected(true);
		jButton__select.setToolTipText("Select Mode");
		jButton__select.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Select and zoom suspend dragging before they change the selection mode. Drag
					// mode only resumes dragging and leaves the last selection mode set on the
					// view.
					BiologicalDragAndDrop.suspendDraggableComponent(_contourView);
					_contourView.setSelectionMode(SAGEPlot.SELECTION_SELECT);
				}
			});

		JToggleButton jButton__zoom =
			new ToolbarToggleButton("toolbarButtonGraphics/general/Zoom16.gif");
		jButton__zoom.setSelected(false);
		jButton__zoom.setToolTipText("Zoom Mode");
		jButton__zoom.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					BiologicalDragAndDrop.suspendDraggableComponent(_contourView);
					_contourView.setSelectionMode(SAGEPlot.SELECTION_ZOOM);
				}
			});

		JToggleButton jButton__drag =
			new ToolbarToggleButton("toolbarButtonGraphics/general/Export16.gif");
		jButton__drag.setSelected(false);
		jButton__drag.setToolTipText("Drag Selected Mode");
		jButton__drag.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					BiologicalDragAndDrop.resumeDraggableComponent(_contourView);
				}
			});

		// The group lets only one of the three mode toggles be pressed at a time.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(jButton__select);
		buttonGroup.add(jButton__zoom);
		buttonGroup.add(jButton__drag);

		JButton jButton__capture =
			new ToolbarButton("toolbarButtonGraphics/media/Movie16.gif");
		jButton__capture.setToolTipText("Capture Graph To Image");
		jButton__capture.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuFileCapture_actionPerformed(e);
				}
			});

		JButton jButton__save =
			new ToolbarButton("toolbarButtonGraphics/general/Save16.gif");
		jButton__save.setToolTipText("Export");
		jButton__save.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuSave_actionPerformed(e);
				}
			});

		JButton jButton__print =
			new ToolbarButton("toolbarButtonGraphics/general/Print16.gif");
		jButton__print.setToolTipText("Print");
		jButton__print.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					jMenuFilePrint_actionPerformed(e);
				}
			});

		JButton jButton__refresh =
			new ToolbarButton("toolbarButtonGraphics/general/Redo16.gif");
		jButton__refresh.setToolTipText("Default Zoom");
		jButton__refresh.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// "Default Zoom" asks the view to fill the plot area again.
					_contourView.fillPlot();
				}
			});


		// The three count toggles are independent, not grouped. Each icon takes the view's color
		// for its category, and that color is read once here.
		final JToggleButton jButton_counts4significant =
				new ToolbarToggleButton(new CircleIcon(_contourView.getColorOfSignificant()));
		jButton_counts4significant.setToolTipText(
			"<html>Show <b>Counts</b> for <b>Differentially Expressed</b> points</html>");
		jButton_counts4significant.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Passes the toggle's state after the click, so each press switches counts on
					// or off.
					_contourView.showCounts4Significant(
						jButton_counts4significant.isSelected());
				}
			});

		final JToggleButton jButton_counts4insignificant =
			new ToolbarToggleButton(new CircleIcon(_contourView.getColorOfInsignificant()));
		jButton_counts4insignificant.setToolTipText(
			"<html>Show <b>Counts</b> for <b>Similarly Expressed</b> points</html>");
		jButton_counts4insignificant.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					_contourView.showCounts4Insignificant(
						jButton_counts4insignificant.isSelected());
				}
			});

		final JToggleButton jButton_counts4selected =
			new ToolbarToggleButton(new CircleIcon(_contourView.getColorOfSelected()));
		jButton_counts4selected.setToolTipText(
			"<html>Show <b>Counts</b> for <b>Selected</b> points");
		jButton_counts4selected.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					_contourView.showCounts4Selected(
						jButton_counts4selected.isSelected());
				}
			});

		// Replaces the toolbar's default layout with a left-aligned FlowLayout. The mode buttons
		// are added as select, drag, zoom, which is not the order they were created in.
		JToolBar jToolBar = new JToolBar(JToolBar.HORIZONTAL);
		jToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
		jToolBar.setRollover(true);

		jToolBar.add(jButton__select);
		jToolBar.add(jButton__drag);
		jToolBar.add(jButton__zoom);

		jToolBar.add(new JSeparator(SwingConstants.VERTICAL));

		jToolBar.add(jButton__refresh);

		jToolBar.add(new JSeparator(SwingConstants.VERTICAL));

		jToolBar.add(jButton__capture);
		jToolBar.add(jButton__save);
		jToolBar.add(jButton__print);

		jToolBar.add(new JSeparator(SwingConstants.VERTICAL));

		jToolBar.add(jButton_counts4significant);
		jToolBar.add(jButton_counts4insignificant);
		jToolBar.add(jButton_counts4selected);

		return jToolBar;
		}


	// ==== EVENT HANDLERS ================================================================

	private void jMenuFileCapture_actionPerformed(ActionEvent e) {
		// A null file from the chooser means the user cancelled. The capture covers _mainPanel,
		// which is the plot plus the status bar.
		File f = FileChooser.getFileForSaving(this, "jpg", "JPEG Image");
		if (f == null)
			return;

		try {
			ComponentCapture.saveComponentImage(f, _mainPanel);
		} catch (IOException ex) {
			// IO errors are shown in a dialog instead of being rethrown, unlike the save and print
			// handlers.
			ExceptionViewer.showErrorDialog(ex, this);
		}
	}

	/**
	 * Builds one export format for each name the comparison reports, then offers their extensions
	 * and descriptions in a file chooser. The format is picked from the extension of the chosen
	 * file.
	 */
	public void jMenuSave_actionPerformed(ActionEvent e) {
		LibraryComparison libComp = _contourView.getLibraryComparison();
		String[] supportedFormats = libComp.getExportFormatNames();
		// A null list of names means there is nothing to export, so no chooser is shown.
		if (supportedFormats == null)
			return;

		BiologicalData.ExportFormat[] formats =
			new BiologicalData.ExportFormat[supportedFormats.length];
		String[] extensions = new String[formats.length];
		String[] descriptions = new String[formats.length];
		for (int i = 0; i < formats.length; i++) {
			formats[i] = libComp.createExportFormat(supportedFormats[i]);
			extensions[i] = formats[i].getFileExtension();
			descriptions[i] = formats[i].getFormatName();
		}
		File outFile = FileChooser.getFileForSaving(
			this, extensions, descriptions);
		if (outFile == null)
			return;

		String fileName = outFile.getName();
		// Takes the text after the last dot, so "out.csv" gives "csv". With no dot, lastIndexOf
		// returns -1 and the whole name is used.
		String chosenExtension = fileName.substring(1 + fileName.lastIndexOf('.'));
		// If no extension matches, the loop ends with chosen at the last index. For extensions
		// {"txt", "csv"} and the file "data.xls", chosen ends up as 1.
		int chosen = 0;
		for (int i = 0; i < extensions.length; i++) {
			chosen = i;
			if (extensions[i].equals(chosenExtension))
				break;
			}

		// Runs extraction, headers and table in that order on one stream, and the finally block
		// closes it even when an export step throws. Checked IO failures are rethrown unchecked.
		try {
			FileOutputStream out = new FileOutputStream(outFile);
			try {
				formats[chosen].extractInformation(libComp);
				formats[chosen].exportHeaders(out);
				formats[chosen].exportTable(out);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException x) {
			throw new RuntimeException(x.getMessage(), x);
		} catch (IOException x) {
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	/**
	 * Prints _mainPanel through the Printer built in the constructor, and rethrows a
	 * PrinterException unchecked.
	 */
	public void jMenuFilePrint_actionPerformed(ActionEvent e) {
		try {
			_printer.print();
		} catch (PrinterException x) {
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	public void jMenuFilePaperSettings_actionPerformed(ActionEvent e) {
		// Opens the Printer's page setup dialog for the same panel.
		_printer.pageDialog();
	}

	public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
	}

	/**
	 * Opens an internal frame whose two string arguments come from the data set's toString and the
	 * comparison's name property. The frame holds a ComparisonSummaryWidget built from the view's
	 * data set, comparison and contour values. Any exception on the way is rethrown unchecked.
	 */
	public void report_actionPerformed(ActionEvent e) {
		try {
			ApplicationInternalFrame frame = new ApplicationInternalFrame(
				this._contourView.getBiologicalDataSet().toString(), false,
				this._contourView.getLibraryComparison().getProperty(
					LibraryComparison.FIELD_NAME).toString(), true, true, true, true);
			frame.getContentPane().add(
				new ComparisonSummaryWidget(this._contourView.getBiologicalDataSet(),
					this._contourView.getLibraryComparison(), this._contourView.getContourValues()));
			frame.pack();
			frame.show();
			
		} catch (Exception x) {
			throw new RuntimeException(x.getMessage(), x);
		}
	}


	// ==== IMPLEMENTATION ================================================================

	private final ContourView _contourView;
	/**
	 * Holds the plot and status bar, and is the component that is captured and printed.
	 */
	private final JPanel _mainPanel;
	/**
	 * Bound to _mainPanel at construction, so it always prints that panel.
	 */
	private final Printer _printer;

	/**
	 * Paints an outlined circle with a small filled square at its center. The defaults are black
	 * and 16 by 16 pixels.
	 */
	private static class CircleIcon implements Icon {

		private final Color __color;
		private final int __width;
		private final int __height;

		public CircleIcon() {
			this(Color.BLACK);
		}

		public CircleIcon(Color color) {
			this(color, 16, 16);
		}

		public CircleIcon(Color color, int width, int height) {
			__color = color;
			__width = width;
			__height = height;
		}

		public int getIconWidth() {
			return __width;
		}

		public int getIconHeight() {
			return __height;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The center is half the width and height, measured from the icon's origin. For 16 by
			// 16 the oval spans x+2 to x+16, and the 3 by 3 square starts at (x+8, y+8) and
			// extends down and to the right.
			int xCenter = __width >> 1;
			int yCenter = __height >> 1;
			g.setColor(__color);
			g.drawOval(x + 2, y + 2, __width - 2, __height - 2);
			g.fillRect(x + xCenter, y + yCenter, 3, 3);
		}
	}

}
