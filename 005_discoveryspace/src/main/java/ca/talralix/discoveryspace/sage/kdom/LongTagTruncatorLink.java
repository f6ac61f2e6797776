/*
 * Links a tag to the ShortTag keyed by the first 10 characters of its sequence. The three
 * constructors pass straight through to RelatedLink, and connect decides whether any link is made.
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
    public LongTagTruncatorLink( 
        BiologicalLinkDefinition definition,
        BiologicalData requestor, 
        BiologicalData target 
    ) throws BiologicalDuplicateException
    { 
        super( definition, requestor, target );
    }
    public LongTagTruncatorLink( 
        BiologicalLinkDefinition definition, 
        BiologicalData requestor, 
        BiologicalData target,
        BiologicalPropertyValue[] required 
    ) throws BiologicalDuplicateException
    { 
        super( definition, requestor, target, required );
    }
    public LongTagTruncatorLink( 
        BiologicalLinkDefinition definition, 
        BiologicalData requestor, 
        BiologicalData target,
        BiologicalPropertyValue[] required, 
        boolean suppress
    ) throws BiologicalDuplicateException
    { 
        super( definition, requestor, target, required, suppress );
    }

    
	/**
	 * Reads Tag.FIELD_SEQUENCE from requestor and returns null when it has fewer than 10
	 * characters. Otherwise it obtains the ShortTag instance for the 10-character prefix and links
	 * requestor to it. A 17-character sequence ACGTACGTACGTACGTA gives the key ACGTACGTAC, and a
	 * sequence of exactly 10 characters is used whole.
	 */
	public static BiologicalLink connect( BiologicalLinkDefinition definition, BiologicalData requestor ) throws UnsupportedNervousSystemOperationException, Exception {
		String tag = (String) requestor.getProperty( Tag.FIELD_SEQUENCE );
		if( 10 <= tag.length() ) {
			tag = tag.substring( 0, 10 );
            BiologicalData target = BiologicalData.instance( ShortTag.class, tag );
			return new LongTagTruncatorLink( definition, requestor, target );
		}
		return null;
	}
}
