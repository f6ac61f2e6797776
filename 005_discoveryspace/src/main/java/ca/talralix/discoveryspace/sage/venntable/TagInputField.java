/*
 * A Swing panel for entering a fixed-length tag made only of the letters A, C, G and T, laid out
 * in one GridBagLayout row as a masked text field, a long/short toggle, an add button and trailing
 * glue. A MaskFormatter limits typing and shows '-' in unfilled positions, and a caret listener
 * enables the add button only once no '-' is left. Pressing Enter or the add button commits the
 * edit and passes the text to each TagEnteredListener. The toggle swaps the formatter and column
 * count between 10 and 17 characters and notifies LongTagModeListeners. getTag turns the current
 * text into a long or short Tag.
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

/**
 * An input field for uppercase tag sequences that filters out invalid
 * characters while typing and enables/disables the corresponding 'add tag'
 * button as the field is modified.
 */
public class TagInputField extends JPanel {
    
    /**
     * These counts match the 10- and 17-character masks built in the constructor, and the field is
     * given one column more than each.
     */
    private final int SHORT_COUNT = 10;
    private final int LONG_COUNT = 17;
    
    /**
     * Both factories are built once, and setLongTagMode swaps between them.
     */
    private final DefaultFormatterFactory _shortFormatterFactory;
    private final DefaultFormatterFactory _longFormatterFactory;
    private final JFormattedTextField _tagField;
    private final ToolbarToggleButton _longShortButton;
    /**
     * Cached once in the constructor and again only when the toggle is shown or hidden, so a mode
     * switch does not change the panel's reported preferred size.
     */
    private Dimension _preferredSize;
    
    private final List _tagEnteredListeners = new Vector();
    private final List _longTagModeListeners = new Vector();
    
    public TagInputField() {
        this(false);
    }//end of constructor
    
    /**
     * When showModeOption is true, the preferred size is measured while in long mode with 18
     * columns, so the panel keeps room for a long tag. The constructor then drops back to short
     * mode; that last call fires to an empty listener list.
     */
    public TagInputField(boolean showModeOption) {
        MaskFormatter shortFormatter = new MaskFormatter();
        try {
            // Each 'U' takes one letter and maps lowercase to uppercase, and the valid-character
            // set below further limits input to A, C, G and T in either case.
            shortFormatter.setMask("UUUUUUUUUU");
        } catch(Exception x) {
            // setMask declares ParseException, which is wrapped here because the constructor
            // declares no checked exceptions.
            throw new RuntimeException(x);
        }
        shortFormatter.setValidCharacters("ACGTacgt");
        // The caret listener looks for this placeholder to tell whether every position is filled.
        shortFormatter.setPlaceholderCharacter('-');
        _shortFormatterFactory = new DefaultFormatterFactory(shortFormatter);
        
        MaskFormatter longFormatter = new MaskFormatter();
        try {
            longFormatter.setMask("UUUUUUUUUUUUUUUUU");
        } catch(Exception x) {
            throw new RuntimeException(x);
        }
        longFormatter.setValidCharacters("ACGTacgt");
        longFormatter.setPlaceholderCharacter('-');
        _longFormatterFactory = new DefaultFormatterFactory(longFormatter);
        // Starts disabled because the new field holds only placeholders.
        final JButton tagButton = new ToolbarButton(
                "toolbarButtonGraphics/development/BeanAdd16.gif");
        tagButton.setEnabled(false);
        tagButton.setToolTipText("Enter Tag");
        _longShortButton = new ToolbarToggleButton(
                new LongShortIcon(true), new LongShortIcon(false));
        _longShortButton.setHorizontalAlignment(SwingConstants.CENTER);
        _longShortButton.setVerticalAlignment(SwingConstants.CENTER);
        _longShortButton.setBorderPainted(false);
        _longShortButton.setContentAreaFilled(false);
        // Runs after the toggle has changed state, so selected is the new mode. The tooltip then
        // names the other mode, for example "Switch to Short tag" once long mode is on.
        _longShortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = _longShortButton.isSelected();
                setLongTagMode(selected);
                _longShortButton.setToolTipText(new StringBuffer()
                        .append("<html>Switch to <b>")
                        .append((selected ? "Short" : "Long"))
                        .append("</b> tag")
                        .toString());
            }});
        // Minimum and maximum are pinned to the preferred size, which follows the column count, so
        // the BOTH fill in the grid never stretches or squeezes the field.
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
        _tagField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                // For example, "ACGT------" disables the button and "ACGTACGTAC" enables it.
                tagButton.setEnabled(_tagField.getText().indexOf('-') < 0);
            }});
        
        // Shared by the button and by Enter in the field. If commitEdit fails on an incomplete
        // mask, the ParseException is rethrown and no listener is called. Focus then returns to
        // the field for the next tag.
        ActionListener addTagAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    _tagField.commitEdit();
                } catch(ParseException x) {
                    throw new RuntimeException(x);
                }
                fireTagEntered(_tagField.getText());
                _tagField.grabFocus();
            }};
        tagButton.addActionListener(addTagAction);
        _tagField.addActionListener(addTagAction);
        
        Component glue = Box.createHorizontalGlue();
        
        setLayout(new GridBagLayout());
        add(_tagField, new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(_longShortButton, new GridBagConstraints(
                1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(tagButton, new GridBagConstraints(
                2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // The glue is the only cell with weightx 1, so it takes all extra width and keeps the
        // other three cells at their own sizes on the left.
        add(glue, new GridBagConstraints(
                3, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        
        setShowLongTagModeOption(showModeOption);
        setLongTagMode(showModeOption, false);
        
        _preferredSize = super.getPreferredSize();
        
        setLongTagMode(false);
    }//end of TagInputField
    
    /**
     * Focuses the field, then after 100 ms on a separate thread puts the caret at the end and
     * drags it back to 0, which selects the whole text.
     */
    private void tagFieldGrabFocusAndSelect() {
        _tagField.grabFocus();
        new Thread() {
            public void run() {
                try { sleep(100); } catch(Exception x) {}
                _tagField.setCaretPosition(_tagField.getText().length());
                _tagField.moveCaretPosition(0);
            }}.start();
    }
    
    /**
     * Picks the LongTag or ShortTag class from the toggle state and loads each by name only once,
     * on first use, into the static caches. The raw field text, placeholders included, goes to
     * BiologicalData.instance.
     */
    public Tag getTag() {
        Class c;
        if(isLongMode()) {
            if(longTagClass == null) { c = loadClass("ca.talralix.discoveryspace.sage.kdom.LongTag"); longTagClass = c; }
            else { c = longTagClass; }
        } else {
            if(shortTagClass == null) { c = loadClass("ca.talralix.discoveryspace.sage.kdom.ShortTag"); shortTagClass = c; }
            else { c = shortTagClass; }
        }
        return (Tag)BiologicalData.instance(c, _tagField.getText());
    }//end of getTag
    
    /**
     * The mode has no separate field; it is the toggle's selection state.
     */
    public boolean isLongMode() {
        return _longShortButton.isSelected();
    }//end of isLongMode
    
    public void setShowLongTagModeOption(boolean showLongModeOption) {
        _longShortButton.setVisible(showLongModeOption);
        // Measured again because showing or hiding the toggle changes the row's width.
        _preferredSize = super.getPreferredSize();
    }//end of setShowLongTagModeOption
    
    public void setLongTagMode(boolean longMode) {
        setLongTagMode(longMode, true);
    }//end of setLongTagMode
    
    /**
     * The flag lets the constructor change mode without notifying listeners. doLayout lays out the
     * new field width right away.
     */
    private void setLongTagMode(boolean longMode, boolean fireLongTagModeChanged) {
        _longShortButton.setSelected(longMode);
        if(longMode) {
            _tagField.setFormatterFactory(_longFormatterFactory);
            _tagField.setColumns(LONG_COUNT + 1);
        } else {
            _tagField.setFormatterFactory(_shortFormatterFactory);
            _tagField.setColumns(SHORT_COUNT + 1);
        }
        doLayout();
        
        if(fireLongTagModeChanged) fireLongTagModeChanged(longMode);
    }//end of setLongTagMode
    
    /**
     * Returns the cached size instead of measuring the current layout.
     */
    public Dimension getPreferredSize() {
        return _preferredSize;
    }//end of getPreferredSize
    
    /**
     * Listeners are called in the order they were added, each getting the same text.
     */
    protected void fireTagEntered(String tagSequence) {
        Iterator iter = _tagEnteredListeners.iterator();
        while(iter.hasNext()) ((TagEnteredListener)iter.next()).tagEntered(tagSequence);
    }//end of fireTagEntered
    
    /**
     * Overloads choose the list by the listener's declared type; adding one listener twice makes
     * it run twice, and remove takes out one occurrence.
     */
    public void addListener(TagEnteredListener listener) {
        _tagEnteredListeners.add(listener);
    }//end of addListener
    
    public void removeListener(TagEnteredListener listener) {
        _tagEnteredListeners.remove(listener);
    }//end of removeListener
    
    /**
     * Returns a snapshot array, so later adds and removes do not affect it.
     */
    public TagEnteredListener[] getTagEnteredListeners() {
        return (TagEnteredListener[])_tagEnteredListeners.toArray(new TagEnteredListener[0]);
    }//end of getTagEnteredListeners
    
    protected void fireLongTagModeChanged(boolean longTagMode) {
        Iterator iter = _longTagModeListeners.iterator();
        while(iter.hasNext()) ((LongTagModeListener)iter.next()).longTagModeChanged(longTagMode);
    }//end of fireLongTagModeChanged
    
    public void addListener(LongTagModeListener listener) {
        _longTagModeListeners.add(listener);
    }//end of addListener
    
    public void removeListener(LongTagModeListener listener) {
        _longTagModeListeners.remove(listener);
    }//end of removeListener
    
    public LongTagModeListener[] getLongTagModeListeners() {
        return (LongTagModeListener[])_longTagModeListeners.toArray(new LongTagModeListener[0]);
    }//end of getLongTagModeListeners
    
    public interface TagEnteredListener {
        public void tagEntered(String tagSequence);
    }//end of interface TagEnteredListener
    
    public interface LongTagModeListener {
        public void longTagModeChanged(boolean longTagMode);
    }//end of interface LongTagModeListener
    
    /**
     * A demo frame that shows the field with the mode toggle and prints each entered tag.
     */
    public static void main(String[] args) {
        TagInputField tif = new TagInputField(true);
        tif.addListener(new TagEnteredListener() {
            public void tagEntered(String tagSequence) {
                System.out.println(tagSequence);
            }
        });
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setLocation(900,500);
        f.getContentPane().setLayout(new FlowLayout());
        f.getContentPane().add(tif);
        f.pack();
        f.show();
    }//end of main

    /**
     * Static caches shared by all instances and filled by getTag.
     */
    static Class longTagClass;

    static Class shortTagClass;

    /**
     * Turns a missing class into a NoClassDefFoundError, keeping the ClassNotFoundException as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}//end of class TagInputField
