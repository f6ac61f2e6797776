package ca.talralix.kdom;

import javax.swing.Icon;

/**
 * A searchable source of data of one class: a class that a nervous system serves. The brain
 * lists them (BiologicalBrain.getDatasources()) for the Data menu.
 */
public class BiologicalDatasource {

    private final Class dataClass;

    BiologicalDatasource(Class dataClass) {
        this.dataClass = dataClass;
    }

    public Class getDataClass() {
        return dataClass;
    }

    public String getName() {
        return BiologicalData.identity(dataClass);
    }

    public String getDescription() {
        Object d = BiologicalData.getResource(dataClass, "DESCRIPTION");
        return d == null ? getName() : d.toString();
    }

    public Icon getSmallIcon() {
        Object icon = BiologicalData.getResource(dataClass, "RESOURCE_ICON16");
        return icon instanceof Icon ? (Icon) icon : null;
    }
}
