package ca.talralix.discoveryspace.go;

import ca.talralix.kdom.BiologicalDataSet;

import java.sql.SQLException;

/**
 * Links records to the accessions of the GO terms they are annotated with.
 */
public interface GOLinker {

    /** Wraps the records of the set that can be linked; the others are left out. */
    public ObjectPeer[] toObjectPeers(BiologicalDataSet bds) throws SQLException;

    /** The accessions ("GO:nnnnnnn") of the terms directly associated with the record. */
    public String[] getReferencedAccessions(ObjectPeer op) throws SQLException;
}
