/*
 * Provides a Swing panel for typing one SAGE tag sequence, made of a masked text field, a toggle
 * between 10- and 17-letter masks, and an add button. The mode is held only in the toggle's
 * selected state. setLongTagMode swaps the formatter factory and column count and can notify
 * LongTagModeListeners. Pressing Enter in the field, or the button once every position is filled,
 * commits the edit and passes the field text to each TagEnteredListener. getTag turns the current
 * text into a ShortTag or LongTag loaded by class name, and the preferred size is cached rather
 * than measured on each layout.
 */
package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.kdom.BiologicalData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class TagInputField extends JPanel {

    public interface TagEnteredListener {
	void tagEntered(String tagSequence);
    }

    public interface LongTagModeListener {
	void longTagModeChanged(boolean longTagMode);
    }

    
    /**
     * The masks below are written out by hand, so changing a count also needs the matching mask
     * string.
     */
    private final int SHORT_COUNT = 10;
    private final int LONG_COUNT = 17;

    private final DefaultFormatterFactory _shortFormatterFactory;
    private final DefaultFormatterFactory _longFormatterFactory;

    private final JFormattedTextField _tagField;
    private final ToolbarToggleButton _longShortButton;

    private Dimension _preferredSize;

    /**
     * A listener must not add or remove listeners of its own kind while being notified, because
     * the Vector iterator used by the fire methods is fail-fast.
     */
    private final List _tagEnteredListeners = new Vector();
    private final List _longTagModeListeners = new Vector();

    public TagInputField() {
	this(false);
    }
    
    public TagInputField(boolean showModeOption) {
	

	MaskFormatter shortFormatter = new MaskFormatter();
	try {
	    // setMask declares ParseException, which is rethrown unchecked. A 'U' position maps each
	    // accepted letter to upper case, so "acgt" is stored as "ACGT".
	    shortFormatter.setMask("UUUUUUUUUU"); //SHORT_COUNT=10
	}
	catch (Exception x) {
	    throw new RuntimeException(x);
	}
	shortFormatter.setValidCharacters("ACGTacgt"); // lower case accepted too
	// The placeholder '-' is not a valid character, so any '-' in the text marks an unfilled
	// position, which the caret listener relies on.
	shortFormatter.setPlaceholderCharacter('-');
	_shortFormatterFactory = new DefaultFormatterFactory(shortFormatter);
	
	MaskFormatter longFormatter = new MaskFormatter();
	try {
	    longFormatter.setMask("UUUUUUUUUUUUUUUUU"); //LONG_COUNT=17
	}
	catch (Exception x) {
	    throw new RuntimeException(x);
	}
	longFormatter.setValidCharacters("ACGTacgt"); // lower case accepted too
	longFormatter.setPlaceholderCharacter('-');
	_longFormatterFactory = new DefaultFormatterFactory(longFormatter);

	final JButton tagButton = new ToolbarButton("toolbarButtonGraphics/development/BeanAdd16.gif");
	tagButton.setEnabled(false);
	tagButton.setToolTipText("Enter Tag");

	_longShortButton = new ToolbarToggleButton(new LongShortIcon(true), new LongShortIcon(false));
	_longShortButton.setHorizontalAlignment(SwingConstants.CENTER);
	_longShortButton.setVerticalAlignment(SwingConstants.CENTER);
	_longShortButton.setBorderPainted(false);
	_longShortButton.setContentAreaFilled(false);
 	// Runs on a user click and switches mode with notification. The tooltip then names the other
 	// mode, so after selecting long it reads "Switch to Short".
 	_longShortButton.addActionListener(new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
		   boolean selected = _longShortButton.isSelected();
		   setLongTagMode(selected);
		   _longShortButton.setToolTipText(new StringBuffer()
						.append("<html>Switch to <b>")
						.append(selected?"Short":"Long")
						.append("</b> tag").toString());
		}
	});

	// Minimum and maximum are pinned to the preferred size so the grid bag layout neither shrinks
	// nor stretches the field; the glue in column 3 takes the extra width instead.
	_tagField = new JFormattedTextField() {
		public Dimension getMinimumSize() {
						return getPreferredSize();
		        }
			
		public Dimension getMaximumSize() {
				return getPreferredSize();
	        }
	};
	_tagField.setToolTipText("Tag Sequence");
	_tagField.setFont(new Font("Monospaced", Font.PLAIN, 12));

	// Listen to caret (cursor) movement to determine whether the button should be active.
	_tagField.addCaretListener(new CaretListener() {
		public void caretUpdate(final CaretEvent e) {
					// For a short tag typed as "ACGTA-----" the button stays disabled; once all
					// ten letters are in, the text has no '-' and the button is enabled.
					tagButton.setEnabled(_tagField.getText().indexOf('-') < 0);
				}
	});

	// Listen to actions (buttonpress or keypress) to read the field's contents
	final ActionListener addTagAction = new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
					try {
						_tagField.commitEdit();
					}
					catch (ParseException x) {
						throw new RuntimeException(x);
					}
					// Listeners receive getText(), the displayed text, and a failed commitEdit
					// surfaces as a RuntimeException before any listener runs.
					fireTagEntered(_tagField.getText());
					_tagField.grabFocus();
				}
	};
	tagButton.addActionListener(addTagAction);

	// The field shares the button's action, so Enter in the field fires it even while the button
	// is disabled.
	_tagField.addActionListener(addTagAction);

	final Component glue = Box.createHorizontalGlue();

	setLayout(new GridBagLayout());
	add(_tagField, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
	add(_longShortButton, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

	add(tagButton, new GridBagConstraints(2,0,1,1,0,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
																					   0,
																					   0,
																					   0), 0,0));
	add(glue, new GridBagConstraints(3,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

	// With the mode option shown, the field is first put in long mode without notification, so the
	// cached preferred size fits 17 letters. It then drops to short mode, whose notification
	// reaches nobody because no listener can be registered yet.
	setShowLongTagModeOption(showModeOption);
	setLongTagMode(showModeOption, false);
	_preferredSize = super.getPreferredSize();

	setLongTagMode(false);

    }

    private void tagFieldGrabFocusAndSelect() {
	_tagField.grabFocus();
	new Thread() {
				public void run() {
					try {Thread.sleep(100);} catch (Exception x) {}
					_tagField.setCaretPosition(_tagField.getText().length());
					_tagField.moveCaretPosition(0);
				}
				}.start();
    }

    /**
     * Class objects are looked up by name on first use and cached in static fields shared by all
     * instances. The text passed to BiologicalData.instance may still contain placeholders.
     */
    public Tag getTag() {
	final Class c;
	if (isLongMode()) {
	    if (longTagClass == null) {
		c = loadClass("ca.talralix.discoveryspace.sage.kdom.LongTag");
		longTagClass = c;
	    } else {
		c = longTagClass;
	    }
	} else {
	    if (shortTagClass == null) {
		c = loadClass("ca.talralix.discoveryspace.sage.kdom.ShortTag");
		shortTagClass = c;
	    } else {
		c = shortTagClass;
	    }
	}
	return (Tag)BiologicalData.instance(c, _tagField.getText());
    }

    public boolean isLongMode() {
		return _longShortButton.isSelected();
	}

    public void setShowLongTagModeOption(final boolean showLongModeOption) {
		_longShortButton.setVisible(showLongModeOption);
		// The size is measured with the current column count, so calling this in short mode caches
		// a short-mode width.
		_preferredSize = super.getPreferredSize();
    }

    public void setLongTagMode(final boolean longMode) {

		setLongTagMode(longMode, true);
    }

    private void setLongTagMode(final boolean longMode, final boolean fireLongTagModeChanged) {
		_longShortButton.setSelected(longMode);
		if (longMode) {
			_tagField.setFormatterFactory(_longFormatterFactory);
			_tagField.setColumns(LONG_COUNT+1);
		}
		else {
			_tagField.setFormatterFactory(_shortFormatterFactory);
			_tagField.setColumns(SHORT_COUNT+1);
		}
		doLayout();

			if (fireLongTagModeChanged) fireLongTagModeChanged(longMode);
	}

    /**
     * Returns the size cached in the constructor or by setShowLongTagModeOption, so later mode
     * changes do not change the panel's preferred size.
     */
    public Dimension getPreferredSize() {
		return _preferredSize;
	}

    protected void fireTagEntered(final String tagSequence) {
	    	final Iterator iter = _tagEnteredListeners.iterator();
		while (iter.hasNext()) {
			((TagEnteredListener)iter.next()).tagEntered(tagSequence);
		}
    }

    public void addListener(final TagEnteredListener listener) {
		_tagEnteredListeners.add(listener);
	}

    public void removeListener(final TagEnteredListener listener) {
		_tagEnteredListeners.remove(listener);
	}

    /**
     * Returns a snapshot array, so later adds or removes do not change it.
     */
    public TagEnteredListener[] getTagEnteredListeners() {
		return (TagEnteredListener[])_tagEnteredListeners.toArray(new TagEnteredListener[0]);
	}

    protected void fireLongTagModeChanged(final boolean longTagMode) {
	    	final Iterator iter = _longTagModeListeners.iterator();
		while (iter.hasNext()) {
			((LongTagModeListener)iter.next()).longTagModeChanged(longTagMode);
		}
	}

    public void addListener(final LongTagModeListener listener) {
		_longTagModeListeners.add(listener);
	}

    public void removeListener(final LongTagModeListener listener) {
		_longTagModeListeners.remove(listener);
	}

    public LongTagModeListener[] getLongTagModeListeners() {
		return (LongTagModeListener[])_longTagModeListeners.toArray(new LongTagModeListener[0]);
	}


    
    /**
     * Demo that shows the field with the mode option in a frame and prints each entered sequence.
     */
    public static void main(final String[] args) {
	final TagInputField tif = new TagInputField(true);
	tif.addListener(new TagEnteredListener() {
		public void tagEntered(final String tagSequence) {
			System.out.println(tagSequence);
		}
	});
	final JFrame f = new JFrame();
	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	f.setLocation(900,500);
	f.getContentPane().setLayout(new FlowLayout());
	f.getContentPane().add(tif);
	f.pack();
	f.show();
    }

    static Class longTagClass;
    static Class shortTagClass;
    /**
     * A missing class is reported as NoClassDefFoundError, an Error, so callers of getTag need no
     * checked-exception handling.
     */
    static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
	    	throw new NoClassDefFoundError(e.getMessage());
		}
    }


}
