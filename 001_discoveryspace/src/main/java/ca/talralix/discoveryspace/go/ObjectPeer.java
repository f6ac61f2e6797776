/*
 * Wraps one BiologicalData record as a table row with four columns (icon, type, id and label) that
 * GOTableModel can hold, sort and export. The constructor works out all four values at once and
 * accepts only ROOT records, so the getters just return fields. Equality and hashing rest on type
 * plus id, which lets GOTableModel.add drop a peer that is already present. The term-peer list,
 * the attachment list and the quantity serve the GO graph, and only the BiologicalData constructor
 * creates them.
 */
package ca.talralix.discoveryspace.go;

import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.kdom.ROOT;
import ca.talralix.kdom.BiologicalData;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * RowModel for objects in the GO
 */
public class ObjectPeer implements RowModel {
    public static final Logger logger = Logger.getLogger(ObjectPeer.class.getName());

    private BiologicalData biod;

    private Icon icon;
    private String type;
    private String id;
    private String label;

    // information for the GO graph
    private Vector termPeers;
    private int quantity;
    private Vector attachments;

    /**
     * Leaves every field unset, including the term-peer and attachment lists that the add methods
     * write into.
     */
    public ObjectPeer() {
        // blank constructor
    }

    /**
	 * Create an peer object around the provided BiologicalData
	 */
	public ObjectPeer(BiologicalData bd) throws IllegalArgumentException {
        // initialize
        quantity = 1;
        attachments = new Vector();
        termPeers = new Vector();

        biod = bd;

        // The type is the simple class name: the fully qualified name is split on dots and its
        // last piece is kept, so a class named a.b.Gene gives "Gene".
        String cname = bd.getClass().getName();
        String[] splits = cname.split("\\.");
        if(1 <= splits.length) {
            type = splits[splits.length-1];
        } else {
            type = cname;
        }

        // get the icon
        icon = (Icon) bd.getResource("RESOURCE_ICON16");
        // When the record has no 16-pixel icon resource, the shared blank icon from
        // ApplicationResources is used instead.
        if(null == icon) {
            // if it was null set it to blank
            icon = (Icon) ApplicationResources.get("ICON_BLANK16");
        }

        // get the id and the label
        if(bd instanceof ROOT) {
            id = bd.getProperty(ROOT.FIELD_ACCESSION).toString();

            // Format the label to look nice.
            Object o = bd.getProperty(ROOT.FIELD_ANNOTATION);
            // An array annotation is joined with "; ", so {"kinase", "membrane"} becomes "kinase;
            // membrane"; any other value is turned into its toString text.
            if(o instanceof String[]) {
                String[] strs = (String[]) o;
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < strs.length; i++) {
                    sb.append(strs[i]);
                    if(i < strs.length-1) {
                        sb.append("; ");
                    }
                }
                label = sb.toString();
            } else {
                label = o.toString();
            }
        } else {
            // Any record that is not a ROOT is logged as a warning and then rejected, so every
            // peer built here takes its id from the accession field and its label from the
            // annotation field.
            logger.warning("No object found for " + bd.toString() + " of class " + bd.getClass().getName());
            throw new IllegalArgumentException("BiologicalData object not understood");
        }

        logger.finest("ObjectPeer for object: " + type + ":" + id);
	}

    public String getID() { return id; }
    public Icon getIcon() { return icon; }
    public String getType() { return type; }
    public String getLabel() { return label; }

    public BiologicalData toBiologicalData() { return biod; }

    /** GO methods **/
    public void addTermPeer(TermPeer tp) { termPeers.add(tp); }

    public Iterator getTermPeers() { return termPeers.iterator(); }

    public boolean hasTermPeers() {
        if(termPeers.isEmpty()) {
            return false;
        }

        return true;
    }

    public void addAttachment(Object o) { attachments.add(o); }

    public Iterator getAttachments() { return attachments.iterator(); }

    /**
     * The quantity of this object.
     */
    public int getQuantity() { return quantity; }

    public void setQuantity(int q) { quantity = q; }

    /** equals(), hashCode() and toString() methods **/
    /**
     * Peers are equal when both their type and their id match.
     */
    public boolean equals(Object o) {
        if(!(o instanceof ObjectPeer)) {
            return false;
        }
        ObjectPeer op = (ObjectPeer) o;

        // Two peers built from different record objects are equal when their type and id match, so
        // GOTableModel.add treats the second one as already present.
        return type.equals(op.getType()) && id.equals(op.getID());
    }

    public int hashCode() {
        // Hashing the joined type and id puts equal peers in the same bucket; unequal pairs such
        // as "A"+"BC" and "AB"+"C" can share a hash, and equals still tells them apart.
        return (type+id).hashCode();
    }

    public String toString() {
        return type + ":" + id;
    }

    /** Methods from RowModel **/
	public Object getValueAt(int index) {
		// Indexes 0 to 3 are the only valid columns; when GOTableModel sorts, the type, id and
		// label strings are compared ignoring case.
		if(0 == index) return icon;
		else if(1 == index) return type;
		else if(2 == index) return id;
		else if(3 == index) return label;

		// else
		throw new RuntimeException("Column index " + index + " not known");
	}

	/**
	 * Writes columns 1 to 3 separated by tabs, with no newline at the end, because GOTableModel's
	 * export adds the line separator after each row.
	 */
	public String toExportFormat() {
		StringBuffer strBuf = new StringBuffer();

		strBuf.append(type);
		strBuf.append("\t");
		strBuf.append(id);
		strBuf.append("\t");
		strBuf.append(label);

		return strBuf.toString();
	}
}
