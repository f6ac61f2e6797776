package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;

/**
 * Link of a tag to a human UniGene cluster by SAGE Genie's best-tag table (ShortTag.SAGE_GENIE_*);
 * the table gives no position, so the position is blank.
 */
public class SAGEGenieLink extends TagMappingLink {

    public SAGEGenieLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target)
        throws BiologicalDuplicateException {
        super(def, initiator, target);
    }

    public SAGEGenieLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target,
                         BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
        super(def, initiator, target, required);
    }
}
