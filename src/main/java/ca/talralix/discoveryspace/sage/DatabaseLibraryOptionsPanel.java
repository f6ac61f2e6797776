/*
 * Builds a Swing panel of options for the libraries in a BiologicalDataSet. The constructor
 * creates every control with its default state and then calls init. init scans the set once to
 * decide which optional controls to show, attaches listeners that keep dependent controls enabled
 * or disabled, and lays out a description label at the top, a read-only list of the libraries in
 * the centre and an options box at the bottom. The controls are package-private fields, so code in
 * the same package can read the chosen settings from them.
 */
package ca.talralix.discoveryspace.sage;

import ca.talralix.discoveryspace.sage.kdom.DatabaseLibrary;
import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class DatabaseLibraryOptionsPanel extends JPanel {

	/** The set with BiologicalData to be used. */
	BiologicalDataSet __set;
	
	/** The JCheckBox for the singleton option. */
	JCheckBox jCheckBox__singletons;
	
	/** The JCheckBox for the ditags masking option. */
	JCheckBox jCheckBox__ditags;
	
	/** The JSpinner to set the minimum quality. */
	JSpinner jSpinner__quality;
	
	/** A JSpinner to set quality for singles to use. */
	JSpinner jSpinner__squality;
	
	/** A JRadioButton to use all singles. */
	JRadioButton jRadioButton__all;
	
	/** A JRadioButton to use singles based on quality. */
	JRadioButton jRadioButton__quality;

        /** A JCheckBox for whether quality should be ignored if sequence quality is found. */
        JCheckBox ignoreQualityCheckBox;
        
        /** A JSpinner to set the quality to override when searching for sequence quality. */
        JSpinner ignoreQualitySpinner;

        /**
         * Added to the panel only when some library in the set reports the "LongSAGE" protocol;
         * otherwise it keeps its unselected default and is never shown.
         */
        JCheckBox long2ShortCheckBox;
        
	/** A constant to log information. */
	private final static Logger logger = 
		Logger.getLogger(DatabaseLibraryOptionsPanel.class.getName());
	
	/** Constructor with defaults. */
	public DatabaseLibraryOptionsPanel(BiologicalDataSet set) {
		jCheckBox__singletons = new JCheckBox("Mask Singletons", false);
		jCheckBox__ditags = new JCheckBox("Mask Duplicate Ditags", true);
		// Starts at 99.00 with a range of 0 to 99.999 in 0.1 steps; the singleton spinner below is
		// the same except that its minimum is 0.001.
		jSpinner__quality = new JSpinner(new SpinnerNumberModel(99.00, 0, 99.999, 0.1));
		jSpinner__squality = new JSpinner(new SpinnerNumberModel(99.00, 0.001, 99.999, 0.1));
		jRadioButton__all = new JRadioButton("All Singletons", true);
		jRadioButton__quality = new JRadioButton("Singleton Quality", false);
                ignoreQualityCheckBox = new JCheckBox("Ignore quality for sequence", false);
                // An integer count from 2 to 99999 in steps of 1, starting at 2.
                ignoreQualitySpinner = new JSpinner(new SpinnerNumberModel(2, 2, 99999, 1));
                long2ShortCheckBox = new JCheckBox("Convert 21-mer to 14-mer", false);
		// The set must be assigned before init, because init iterates it and builds the list from
		// it.
		__set = set;
		init();
	}
	
	/** This method should be used to create the layout. */
	private void init(){
		// Each flag becomes true as soon as one library matches, and later libraries never clear
		// it.
		boolean longSAGE = false;
                boolean qualityAvail = false;
		Iterator it = __set.iterator();
		while (it.hasNext()){
			BiologicalData bd = (BiologicalData) it.next();
			Object o = bd.getProperty(Library.FIELD_PROTOCOL);
			// Calling equals on the constant treats a null or non-string property as no match
			// instead of throwing.
			if ("LongSAGE".equals(o)){
				logger.finer("LongSAGE library found in newly defined libraries.");
				longSAGE = true;
			}
                        o = bd.getProperty(DatabaseLibrary.FIELD_QUALITY_AVAILABLE);
                        // Boolean.TRUE.equals is false for null and for any non-Boolean value, so
                        // only a real true enables the quality controls.
                        if (Boolean.TRUE.equals(o)){
				logger.finer("Library found with available quality.");
				qualityAvail = true;
			}
		}
		
		// The group makes the two radio buttons exclusive; because the "All Singletons" button
		// starts selected, the singleton quality spinner starts disabled.
		final ButtonGroup bg = new ButtonGroup();
		bg.add(jRadioButton__all);
		bg.add(jRadioButton__quality);
		jSpinner__squality.setEnabled(jRadioButton__quality.isSelected());
		// Both radio buttons get the same listener, so a switch in either direction recomputes
		// whether the spinner is usable.
		jRadioButton__all.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					jSpinner__squality.setEnabled(jRadioButton__quality.isSelected());
				}
			}
		);
		jRadioButton__quality.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					jSpinner__squality.setEnabled(jRadioButton__quality.isSelected());
				}
			}
		);
		
		// Applies the same rule as the singletons listener to set up the initial state: the radios
		// are usable only while singleton masking is checked, and the spinner needs that check
		// plus the quality radio. With the defaults, all three start disabled.
		jRadioButton__all.setEnabled(jCheckBox__singletons.isSelected());
		jRadioButton__quality.setEnabled(jCheckBox__singletons.isSelected());
		if (!jCheckBox__singletons.isSelected())
			jSpinner__squality.setEnabled(false);
		else
			jSpinner__squality.setEnabled(jRadioButton__quality.isSelected());
		jCheckBox__singletons.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					jRadioButton__all.setEnabled(jCheckBox__singletons.isSelected());
					jRadioButton__quality.setEnabled(jCheckBox__singletons.isSelected());
					if (!jCheckBox__singletons.isSelected())
						jSpinner__squality.setEnabled(false);
					else
						jSpinner__squality.setEnabled(jRadioButton__quality.isSelected());
				}
			}
		);
		
		setLayout(new BorderLayout());
		
		add(new JLabel("<html><table><tr><td>The following libraries require additional settings to be specified:</td></tr></table></html>"), BorderLayout.NORTH);
		
		JList jList = new JList(__set);
		jList.setCellRenderer(new BiologicalListCellRenderer());
                                jList.setVisibleRowCount(5);
                                // Disabled so the list only displays the libraries and cannot be
                                // used to select any of them.
                                jList.setEnabled(false);
		add(new JScrollPane(jList), BorderLayout.CENTER);
		
                JPanel jPanel__options = new JPanel();
                BoxLayout bl = new BoxLayout(jPanel__options, BoxLayout.PAGE_AXIS);
                jPanel__options.setLayout(bl);

		jPanel__options.setBorder(new TitledBorder("Options"));
		
		add(jPanel__options,BorderLayout.SOUTH);
		
		jPanel__options.add(jCheckBox__ditags); 
                jPanel__options.add(new JSeparator(JSeparator.HORIZONTAL));
                jPanel__options.add(jCheckBox__singletons); 
		// When no library reports available quality, the singletons checkbox appears without its
		// radios, and the quality and override spinners are never added, although their fields
		// still hold their defaults.
		if (qualityAvail){
			JPanel jPanel__singletons = new JPanel(new GridLayout(2,1));
			jPanel__singletons.add(generateFlowLine(jRadioButton__all, Box.createHorizontalGlue(), FlowLayout.LEFT));
			jPanel__singletons.add(generateFlowLine(jRadioButton__quality, jSpinner__squality, FlowLayout.LEFT));
			jPanel__singletons.setAlignmentX(Component.LEFT_ALIGNMENT);
			jPanel__options.add(jPanel__singletons);
	                jPanel__options.add(new JSeparator(JSeparator.HORIZONTAL));
			jPanel__options.add(generateFlowLine(new JLabel("Minimum Quality"), jSpinner__quality, FlowLayout.CENTER));

                        // Three rows: the checkbox, then the label and spinner row, then the
                        // closing label.
                        JPanel panel_override = new JPanel(new GridLayout(3,1));
                                panel_override.setAlignmentX(Component.LEFT_ALIGNMENT);
                                

                                JPanel middlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
                                final JLabel jl1 = new JLabel("when ");
                                final JLabel jl2 = new JLabel(" tags with");
                                final JLabel jl3 = new JLabel("sequence meet quality threshold");

                                // These start disabled to match the unselected
                                // ignoreQualityCheckBox; the listener below keeps all four in step
                                // with it.
                                jl1.setEnabled(false);
                                ignoreQualitySpinner.setEnabled(false);
                                jl2.setEnabled(false);
                                jl3.setEnabled(false);
                                middlePanel.add(jl1);
                                middlePanel.add(ignoreQualitySpinner);
                                middlePanel.add(jl2);

                                panel_override.add(ignoreQualityCheckBox);
                                panel_override.add(middlePanel);
                                panel_override.add(jl3);
                                
                                ignoreQualityCheckBox.addActionListener(
                                    new ActionListener(){
                                        public void actionPerformed(ActionEvent e){
                                                jl1.setEnabled(ignoreQualityCheckBox.isSelected());
                                                ignoreQualitySpinner.setEnabled(ignoreQualityCheckBox.isSelected());
                                                jl2.setEnabled(ignoreQualityCheckBox.isSelected());
                                                jl3.setEnabled(ignoreQualityCheckBox.isSelected());
                                        }
                                    }
                                );
                                
                                jPanel__options.add(panel_override);
		
		}
		// Added last, so the conversion option sits at the bottom of the options box after any
		// quality controls.
		if (longSAGE){
	                jPanel__options.add(new JSeparator(JSeparator.HORIZONTAL));
			jPanel__options.add(long2ShortCheckBox);
		}
		
	}

        /**
         * Puts the first component at the left edge and the second at the right, with horizontal
         * glue taking up the space between them.
         */
        private JPanel generateOptionLine(JComponent jc1, JComponent jc2){
		JPanel jPanel = new JPanel();
		BoxLayout bl = new BoxLayout(jPanel, BoxLayout.X_AXIS);
		jPanel.setLayout(bl);
		jPanel.add(jc1);
		jPanel.add(Box.createHorizontalGlue());
		jPanel.add(jc2);
		return jPanel;
	}
        
	/**
	 * Wraps two components in a FlowLayout with the given alignment; a caller that needs only one
	 * control passes horizontal glue as the second component.
	 */
	private JPanel generateFlowLine(Component jc1, Component jc2, int flow){
		JPanel jPanel = new JPanel(new FlowLayout(flow));
        jPanel.add(jc1);
		jPanel.add(jc2);
		return jPanel;
	}

}
