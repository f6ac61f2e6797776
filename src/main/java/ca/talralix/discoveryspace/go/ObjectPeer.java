/*
 * Wraps a ROOT BiologicalData record as one row of a GO table. The constructor takes the type from
 * the last segment of the class name, the id from the accession, the label from the annotation and
 * the icon from the record's resource or a blank one. Identity is the "type:id" pair, which
 * GOTableModel's duplicate set relies on. The peer also carries linked TermPeers, attachments and
 * a quantity, and serves four columns: icon, type, id and label.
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
 * This is a proxy that wraps a BiologicalData object.
 */
public class ObjectPeer implements RowModel {
    
    public static final Logger logger = Logger.getLogger(ObjectPeer.class.getName());
    
    private BiologicalData biod;
    private Icon icon;
    private String type;
    private String id;
    private String label;
    
    /**
     * Filled through addTermPeer, and created empty by the data constructor.
     */
    private Vector termPeers;
    
    /**
     * Starts at 1 in the data constructor and 0 in the no-argument one.
     */
    private int quantity;
    
    private Vector attachments;
    
    /**
     * All object fields stay null here, so addTermPeer, addAttachment, hasTermPeers and equals
     * throw NullPointerException on such an instance.
     */
    public ObjectPeer() {
    }
    
    public ObjectPeer(BiologicalData bd) throws IllegalArgumentException {
        quantity = 1;
        attachments = new Vector();
        
        termPeers = new Vector();
        
        biod = bd;
        
        String cname = bd.getClass().getName();
        // Splits on a literal dot and keeps the last segment, e.g. "a.b.Foo" becomes "Foo".
        String[] splits = cname.split("\\."); //regex
        if (1 <= splits.length)
            type = splits[splits.length-1];
        else
            type = cname;
        
        // A resource that is not an Icon throws ClassCastException; a missing one falls back to
        // the blank icon.
        icon = (Icon)bd.getResource("RESOURCE_ICON16");
        if (null == icon) icon = (Icon)ApplicationResources.get("ICON_BLANK16");
        
        // Only ROOT records are accepted. Others throw IllegalArgumentException, which
        // toObjectPeers catches and logs.
        if (bd instanceof ROOT) {
            // A null accession throws NullPointerException here, which toObjectPeers does not
            // catch.
            id = bd.getProperty(ROOT.FIELD_ACCESSION).toString();
            Object o = bd.getProperty(ROOT.FIELD_ANNOTATION);
            // An array annotation is joined with "; ", e.g. {"kinase","membrane"} becomes "kinase;
            // membrane"; a null annotation throws NullPointerException in the else branch.
            if (o instanceof String[]) {
                String[] strs = (String[])o;
                StringBuffer sb = new StringBuffer();
                for (int i=0; i<strs.length; i++) {
                    sb.append(strs[i]);
                    if (i < strs.length -1)
                        sb.append("; ");
                }
                label = sb.toString();
            } else
                label = o.toString();
            
            logger.finest("ObjectPeer for object: "+type+":"+id);
            
        } else {
            logger.warning("No object found for "+bd.toString()+" of class "+bd.getClass().getName());
            throw new IllegalArgumentException("BiologicalData object not understood");
        }
    }
    
    public String getID() {
        return id;
    }
    
    public Icon getIcon() {
        return icon;
    }
    
    public String getType() {
        return type;
    }
    
    public String getLabel() {
        return label;
    }
    
    public BiologicalData toBiologicalData() {
        return biod;
    }
    
    public void addTermPeer(TermPeer tp) {
        termPeers.add(tp);
    }
    
    public Iterator getTermPeers() {
        return termPeers.iterator();
    }
    
    public boolean hasTermPeers() {
        if (termPeers.isEmpty()) return false;
        return true;
    }
    
    public void addAttachment(Object o) {
        attachments.add(o);
    }
    
    public Iterator getAttachments() {
        return attachments.iterator();
    }
    
    public int getQuantity() {
        return quantity;
    }
    
    public void setQuantity(int q) {
        quantity = q;
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof ObjectPeer)) return false;
        ObjectPeer op = (ObjectPeer)o;
        // Only type and id count; label, data, icon and quantity are ignored, matching hashCode,
        // which hashes the same "type:id" text.
        return (type.equals(op.getType()) && id.equals(op.getID()));
    }
    
    public int hashCode() {
        return (type+":"+id).hashCode();
    }
    
    public String toString() {
        return type+":"+id;
    }
    
    public Object getValueAt(int index) {
        // Index 0 gives the icon, 1 the type, 2 the id and 3 the label; any other index throws
        // RuntimeException.
        if (0 == index)
            return icon;
        else if (1 == index)
            return type;
        else if (2 == index)
            return id;
        else if (3 == index)
            return label;
        else
            throw new RuntimeException("Column index "+index+" not known");
    }
    
    public String toExportFormat() {
        // Tab-separated type, id and label; a null label is written as "null".
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(type);
        strBuf.append("\t");
        strBuf.append(id);
        strBuf.append("\t");
        strBuf.append(label);
        return strBuf.toString();
    }
    
}
