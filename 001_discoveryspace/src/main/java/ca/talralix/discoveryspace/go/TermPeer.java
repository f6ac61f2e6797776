/*
 * Gathers, for one Term, the objects directly associated with it and a wider set of related
 * objects. Every association is also recorded as a relation, so the association count never
 * exceeds the relation count. Both lists use equals to skip duplicates.
 */
package ca.talralix.discoveryspace.go;

import java.util.Iterator;
import java.util.Vector;

public class TermPeer {

    private Term term;
    private Vector associated;
    // all related objects, including the associated ones
    private Vector related;
 
    public TermPeer(Term t) {
        term = t;
        associated = new Vector();
        related = new Vector();
    }

    public Term getTerm() {
        return term;
    }

    public int getAssociationCount() {
        return associated.size();
    }

    public Iterator getAssociated() {
        return associated.iterator();
    }

    public void addAssociation(Object o) {
        if(!associated.contains(o)) {
            associated.add(o);
        }

        // Calling this keeps related a superset of associated, even when the object was already
        // associated.
        addRelation(o);
    }

    public int getRelationCount() {
        return related.size();
    }

    public Iterator getRelated() {
        return related.iterator();
    }

    public void addRelation(Object o) {
        if(!related.contains(o)) {
            related.add(o);
        }
    }

    public String toString() {
        return term.getAccession();
    }
}
