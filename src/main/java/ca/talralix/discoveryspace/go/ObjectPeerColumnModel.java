package ca.talralix.discoveryspace.go;

import javax.swing.Icon;

/**
 * Columns of a record table, in the order of ObjectPeer.getValueAt.
 */
public class ObjectPeerColumnModel extends GOColumnModel {

    public ObjectPeerColumnModel() {
        super(ObjectPeer.class,
              new String[] {"", "Type", "ID", "Label"},
              new Class[] {Icon.class, String.class, String.class, String.class},
              new int[] {20, 100, 100, 500});
    }
}
