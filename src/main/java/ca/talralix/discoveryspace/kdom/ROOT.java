package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.InitializationAction;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Common base of the general data classes of the "ROOT" domain: every record has an accession
 * (its key) and an annotation. The Gene Ontology browser accepts only ROOT records.
 */
public class ROOT extends BiologicalData {
    public static final BiologicalField FIELD_ACCESSION = BiologicalField.createField(true, "Accession", String.class, "The accession of the record in its database.", true);
    public static final BiologicalField FIELD_ANNOTATION = BiologicalField.createField("Annotation", String.class, "A description of the record.", true);

    static {
        BiologicalData.registerDataAsBranch(ROOT.class);
        BiologicalContainer.registerHidden(ROOT.class);
    }

    /**
     * The annotation starts explicitly empty: no transport serves these classes, and the GO
     * browser labels each record with its annotation's text.
     */
    public ROOT() {
        setInitializationProperty(FIELD_ANNOTATION, BLANK_ENTRY);
    }

    public ROOT(Object accession) throws BiologicalDuplicateException {
        super(accession);
        setInitializationProperty(FIELD_ANNOTATION, BLANK_ENTRY);
    }

    public String identity() {
        return "ROOT";
    }

    public BiologicalConcept[] getConcepts() {
        return new BiologicalConcept[0];
    }

    public BiologicalDomain[] getDomains() {
        return new BiologicalDomain[] { BiologicalDomain.createDomain("ROOT") };
    }

    /**
     * Three searches: all fields (keyword), the accession, and the annotation. A new array is
     * built on each call.
     */
    public BiologicalAction[] getActions() {
        return new BiologicalAction[] {
            new InitializationAction("KEYWORD_SEARCH", null, null),
            new InitializationAction("FIELD_SEARCH", FIELD_ACCESSION, null),
            new InitializationAction("FIELD_SEARCH", FIELD_ANNOTATION, null)
        };
    }

    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
        return getDataSummaryComponent(name);
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
        return new JLabel(String.valueOf(getProperty(FIELD_ACCESSION)));
    }
}
