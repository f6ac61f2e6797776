/*
 * Data object for forestry EST rows in the kdom model, exposing accession, description, e-value
 * and score as field definitions, plus a link definition to SWISSPROT. It reports itself as a
 * protein concept under a ROOT domain with no actions. Both of its display components are labels
 * showing the accession property, and instances sort by their string forms.
 */
package ca.talralix.discoveryspace.forestry_plugin.kdom;

import ca.talralix.discoveryspace.kdom.DataConstants;
import ca.talralix.discoveryspace.kdom.Disease;
import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * BiologicalData representing forestry EST rows.
 */
public class ForestryData extends BiologicalData {
  /**
   * Built by cloning Disease.FIELD_ACCESSION; both rendering methods read the property stored
   * under this field.
   */
  public static final BiologicalField FIELD_ACCESSION = (BiologicalField)Disease.FIELD_ACCESSION.clone();
  public static final BiologicalField FIELD_DESCRIPTION = BiologicalField.createField("Description", String.class, "Description", true);
  /**
   * The e-value and score fields are typed as Double, while the description field is typed as
   * String.
   */
  public static final BiologicalField FIELD_EVALUE = BiologicalField.createField("e-value", Double.class, "e-value", true);
  public static final BiologicalField FIELD_SCORE = BiologicalField.createField("score", Double.class, "score", true);
  public static final BiologicalLinkDefinition LINK_SWISSPROT = BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.EquivalentLink", "ca.talralix.discoveryspace.kdom.SWISSPROT", "");

  public ForestryData() {
  }

  public ForestryData(Object sequence) throws BiologicalDuplicateException {
    super(sequence);
  }

  public String identity() {
    return "Forestry ESTs";
  }
  public BiologicalConcept[] getConcepts() {
    return new BiologicalConcept[] { DataConstants.CONCEPT_PROTEIN };
  }
  public BiologicalDomain[] getDomains() {
    // A new ROOT domain object is created on each call.
    return new BiologicalDomain[] { BiologicalDomain.createDomain("ROOT") };
  }
  public BiologicalAction[] getActions() {
    // An empty array, so this data type offers no actions.
    return new BiologicalAction[0];
  }
  public int compareTo(Object o) {
    // Ordering compares the string forms of both objects, so any object can be passed, but a null
    // o throws NullPointerException.
    return toString().compareTo(o.toString());
  }

  /**
   * Return a rendering component for this object for use in a caption object.
   * @return The rendering component.
   */
  public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
    // Each call builds a new label from the string form of the accession property.
    return new JLabel(getProperty(FIELD_ACCESSION).toString());
  }

  /**
   * A component that describes this object for the BiologicalData node for
   * use in the data viewer.
   * @return the description panel.
   */
  public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
    // The data viewer gets the same kind of accession label as the caption, again built fresh on
    // each call.
    return new JLabel(getProperty(FIELD_ACCESSION).toString());
  }

}
