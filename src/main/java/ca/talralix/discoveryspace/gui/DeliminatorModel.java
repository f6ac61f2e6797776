/*
 * Offers five named column deliminators in a combo box model, with tab selected at construction,
 * and maps between the selected entry and its char. setDeliminator selects the entry holding the
 * char, or appends a new entry named by the char in quotes, so ':' adds an entry shown as ':'.
 * getDeliminator falls back to tab when nothing is selected.
 */
package ca.talralix.discoveryspace.gui;

import javax.swing.DefaultComboBoxModel;

/**
 * The column deliminators offered by the importer. A deliminator that is not offered is added
 * when it is set.
 */
class DeliminatorModel extends DefaultComboBoxModel {

    /**
     * CHARS and NAMES are parallel arrays: NAMES[i] is the label of CHARS[i].
     */
    private static final char[] CHARS = {'\t', ',', ';', ' ', '|'};
    private static final String[] NAMES = {"Tab", "Comma", "Semicolon", "Space", "Bar |"};

    public DeliminatorModel() {
        for (int i = 0; i < CHARS.length; i++)
            addElement(new Deliminator(CHARS[i], NAMES[i]));
        setDeliminator(getDefaultDeliminator());
    }

    public static char getDefaultDeliminator() {
        return '\t';
    }

    public char getDeliminator() {
        Deliminator d = (Deliminator) getSelectedItem();
        return d == null ? getDefaultDeliminator() : d.c;
    }

    public void setDeliminator(char c) {
        for (int i = 0; i < getSize(); i++) {
            Deliminator d = (Deliminator) getElementAt(i);
            if (d.c == c) {
                setSelectedItem(d);
                return;
            }
        }
        Deliminator d = new Deliminator(c, "'" + c + "'");
        addElement(d);
        setSelectedItem(d);
    }

    private static class Deliminator {
        final char c;
        final String name;
        Deliminator(char c, String name) {
            this.c = c;
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }
}
