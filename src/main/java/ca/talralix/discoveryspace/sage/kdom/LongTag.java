package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalLinkDefinition;

public class LongTag extends Tag {
    /**
     * Truncates this tag to the first 10 bp
     */
    public static final BiologicalLinkDefinition LINK_SHORT_TAG = 
        BiologicalLinkDefinition.createDefinition(
            "ca.talralix.discoveryspace.sage.kdom.LongTagTruncatorLink",
            "ca.talralix.discoveryspace.sage.kdom.ShortTag",
            "Truncate LongSAGE Tags to 14-mer variants"
        );
    
    /**
     * Set of tag permutations that differ from this tag at only one bp.
     */
    public static final BiologicalLinkDefinition LINK_TAG = 
        BiologicalLinkDefinition.createDefinition(
            "ca.talralix.discoveryspace.sage.kdom.Tag$TagPertubationLink",
            "ca.talralix.discoveryspace.sage.kdom.LongTag",
            "Single base permutations of this SAGE tag."
        );
    
    public LongTag() { super(); }
    public LongTag( Object sequence ) throws BiologicalDuplicateException {
        super( sequence );
        // The length check runs after super(sequence) has already completed. A sequence that is
        // not a String throws ClassCastException here instead.
        if ( ((String)sequence).length() != 17 )
            throw new IllegalArgumentException( "ShortTag must be instantiated with a 17bp sequence (don't include AE sequence)." );
    }
    
	/**
	 * Returns the identity of the object, in other words, it's type and its relation to the
     * other KDOM objects.
	 */
	public String identity() {
		return "21-mer LongSAGE Tag";
	}
}
