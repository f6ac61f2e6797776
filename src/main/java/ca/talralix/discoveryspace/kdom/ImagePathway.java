package ca.talralix.discoveryspace.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.HierarchyLink;

/**
 * A pathway drawn as an image; each gene of the pathway is linked through a region link that
 * carries the outline(s) of the gene on the image.
 */
public class ImagePathway extends ROOT {
    /**
     * The image file's bytes (GIF, JPEG or PNG).
     */
    public static final BiologicalField FIELD_IMAGE = BiologicalField.createField("Image", byte[].class, "The pathway image.", false);
    public static final BiologicalLinkDefinition LINK_GENE = BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.kdom.ImagePathway$ImagePathwayRegionLink", "ca.talralix.discoveryspace.kdom.Gene", "Genes in this pathway");

    public ImagePathway() {
    }

    public ImagePathway(Object accession) throws BiologicalDuplicateException {
        super(accession);
    }

    public String identity() {
        return "Pathway";
    }

    /**
     * Links a pathway to one of its members; FIELD_SHAPE holds the member's outline on the image
     * as one java.awt.Shape or an array of them.
     */
    public static class ImagePathwayRegionLink extends HierarchyLink {
        public static final BiologicalField FIELD_SHAPE = BiologicalField.createField("Shape", Object.class, "The outline(s) of the linked record on the pathway image.", false);

        public ImagePathwayRegionLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target) throws BiologicalDuplicateException {
            super(def, requestor, target);
        }

        public ImagePathwayRegionLink(BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target, BiologicalPropertyValue[] required) throws BiologicalDuplicateException {
            super(def, requestor, target, required);
        }
    }
}
