/*
 * Declares the eight columns of a record-to-term table through GOColumnModel. The header, cell
 * class and width arrays are index-aligned, so index 7 pairs "Depth" with Integer and width 50.
 */
package ca.talralix.discoveryspace.go;

import javax.swing.Icon;

/**
 * Columns of a record-to-term projection, in the order of ObjectToTerm.getValueAt.
 */
public class ObjectToTermColumnModel extends GOColumnModel {

    public ObjectToTermColumnModel() {
        super(ObjectToTerm.class,
              new String[] {"", "Type", "ID", "Label", "GO accession", "Term name", "Term type", "Depth"},
              new Class[] {Icon.class, String.class, String.class, String.class, String.class,
                           String.class, String.class, Integer.class},
              new int[] {20, 100, 100, 250, 90, 250, 130, 50});
    }
}
