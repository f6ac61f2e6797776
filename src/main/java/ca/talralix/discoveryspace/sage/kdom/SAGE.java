/*
 * Base data type for the SAGE classes here, placing them under the "SAGE" concept and domain with
 * no actions. The static block runs once at class load and registers the class as a branch and as
 * hidden in containers. compareTo orders objects by their toString text. Both summary-component
 * methods throw UnsupportedOperationException unless a subclass, such as LibraryComparison,
 * overrides them.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalConcept;
import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDomain;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;

import java.awt.Component;

public class SAGE extends BiologicalData {

  static {
    BiologicalData.registerDataAsBranch( SAGE.class );
    BiologicalContainer.registerHidden( SAGE.class );
  }

  public SAGE() {
    super();
  }

  public SAGE( Object o ) throws BiologicalDuplicateException {
    super( o );
  }

  public String identity(){
    return "SAGE";
  }

  public BiologicalConcept[] getConcepts(){
    return new BiologicalConcept[] { BiologicalConcept.getConcept("SAGE") };
  }

  public BiologicalDomain[] getDomains(){
    return new BiologicalDomain[] { BiologicalDomain.createDomain("SAGE") };
  }

  public BiologicalAction[] getActions(){
    return new BiologicalAction[] {};
  }

  /**
   * Case-sensitive lexicographic order of the two strings; a null obj throws NullPointerException.
   */
  public int compareTo(Object obj){
    return this.toString().compareTo(obj.toString());
  }

  public Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ){
    throw new UnsupportedOperationException("getDataSummaryRenderingComponent( String ) not defined for "
					    + this.getClass().getName() + " and component '" + name + "'");
  }

  public Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ){
    throw new UnsupportedOperationException("getDataSummaryComponent( String ) not defined for "
					    + this.getClass().getName() + " class and component '" + name + "'");
  }
}//end of SAGE Class
