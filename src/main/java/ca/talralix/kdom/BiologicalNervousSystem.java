package ca.talralix.kdom;

/**
 * The transport of a data class: the back-end (database, web site, files) that finds data,
 * supplies their properties and makes their links. Plug-ins subclass it and register one per
 * class they serve (BiologicalBrain.setNervousSystem).
 */
public abstract class BiologicalNervousSystem {

    /** True when the back-end can deliver data of class c now. */
    protected abstract boolean checkDataAvailable(Class c);

    /**
     * Fills a set (a new one when set is null) with data of dataClass found by the action (null:
     * all). With thread the set is returned at once and filled in the background; with commit the
     * data made are engaged in the brain.
     */
    public abstract BiologicalDataSet populateSet(BiologicalDataSet set, Class dataClass, InitializationAction action,
                                                  boolean thread, boolean commitResultsToBrain) throws Exception;

    /** Fetches the value of the field for the container (it may store more values on it). */
    public abstract Object requestInformation(BiologicalContainer requestor, BiologicalField field) throws Exception;

    /** Makes the links of def for data; false (or UnsupportedNervousSystemOperationException) when it cannot. */
    public abstract boolean createConnection(BiologicalData data, BiologicalLinkDefinition def)
        throws UnsupportedNervousSystemOperationException, Exception;

    /** populateSet into a new set, committing the data to the brain. */
    public BiologicalDataSet populateSet(Class dataClass, InitializationAction action, boolean thread) throws Exception {
        return populateSet(null, dataClass, action, thread);
    }

    /**
     * populateSet adding to set, committing the data to the brain. Decision: these convenience
     * forms first ask checkDataAvailable and refuse (UnsupportedNervousSystemOperationException)
     * when the back-end has no data of the class.
     */
    public BiologicalDataSet populateSet(BiologicalDataSet set, Class dataClass, InitializationAction action,
                                         boolean thread) throws Exception {
        if (!checkDataAvailable(dataClass))
            throw new UnsupportedNervousSystemOperationException("No " + BiologicalData.identity(dataClass)
                                                                 + " data available");
        return populateSet(set, dataClass, action, thread, true);
    }
}
