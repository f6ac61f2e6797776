/*
 * Links a long tag to the ShortTag named by its first ten characters. connect reads the source
 * tag's sequence. When the sequence has at least ten characters, connect finds or creates the
 * ShortTag for that prefix and links the source to it. The three constructors only pass their
 * arguments through to RelatedLink.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.RelatedLink;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;

public class LongTagTruncatorLink extends RelatedLink {

  public LongTagTruncatorLink( BiologicalLinkDefinition definition,
			       BiologicalData requestor, BiologicalData target )
    throws BiologicalDuplicateException{

    super( definition, requestor, target );
  }

  public LongTagTruncatorLink( BiologicalLinkDefinition definition,
			       BiologicalData requestor, BiologicalData target,
			       BiologicalPropertyValue[] required )
    throws BiologicalDuplicateException{
      
    super( definition, requestor, target, required );
  }

  public LongTagTruncatorLink( BiologicalLinkDefinition definition,
			       BiologicalData requestor, BiologicalData target,
			       BiologicalPropertyValue[] required, boolean fromQuery )
    throws BiologicalDuplicateException{

    super( definition, requestor, target, required, fromQuery );
  }

  public static BiologicalLink connect( BiologicalLinkDefinition definition,
           				BiologicalData source
	                                      )
                                       throws UnsupportedNervousSystemOperationException,
                                              Exception{
    // A null sequence throws NullPointerException at length(), and a sequence shorter than ten
    // returns null with no link. A 10-character sequence links to a ShortTag with the same text,
    // and a 14-character one links to its first 10.
    String tagSeq = (String) source.getProperty(Tag.FIELD_SEQUENCE);
    
    //handle long tag linkages
    if( 10 <= tagSeq.length() ){
      //truncate tag seq for shortTag and create Tag if need be
      tagSeq = tagSeq.substring(0,10);
      BiologicalData target =
	BiologicalData.instance( ShortTag.class, tagSeq );

      return new LongTagTruncatorLink( definition, source, target);
    }
    return null;
  }
}//end of LongTagTruncatorLink Class
