/*
 * Defines the ten-base SAGE tag type and a fixed catalogue of link definitions. The links connect
 * such a tag to cluster records of many organism-specific types, to SAGE Genie best-gene and
 * best-tag lookups, and to its own single-base variants. Each cluster type gets three definitions
 * built through BiologicalLinkDefinition.createDefinition from a link class name, a target class
 * name and a label: one covering both strands, one for sense only and one for antisense only. All
 * definitions are created as static fields when the class initializes. The static block that
 * follows then attaches one of two shared restrictions on TagMappingLink.FIELD_ANTISENSE to each
 * sense-only and each antisense-only definition.
 */
package ca.talralix.discoveryspace.sage.kdom;

/**
 * Adds only the ten-base length rule and the identity label to Tag. Storing and handling the
 * sequence is left to the superclass.
 */
public class ShortTag extends Tag {

    /**
     * The no-argument constructor does no length check. The ten-base rule applies only to the
     * sequence-taking constructor below, so an instance built this way holds whatever state Tag's
     * own no-argument constructor leaves.
     */
    public ShortTag() {
        super();
    }

    /**
     * Accepts the sequence as Object to match Tag's constructor but then treats it as a String. A
     * non-String argument fails with ClassCastException at the length check, after super has
     * already run. BiologicalDuplicateException is declared because it can come out of super(seq);
     * this constructor itself adds only the IllegalArgumentException.
     */
    public ShortTag(Object seq)

            throws ca.talralix.kdom.BiologicalDuplicateException {

        // Java requires the superclass call to come first, so Tag processes seq before its length
        // is checked. Any work Tag does, or any duplicate exception it raises, therefore happens
        // for a wrong-length sequence as well.
        super(seq);

        // Exactly ten characters pass. For example, a 14-character string that still carries the
        // AE bases fails, as does an empty string. Only the length is tested, not which characters
        // appear. A null seq that gets past super reaches length() and throws
        // NullPointerException.
        if (((String)seq).length() != 10) {
            throw new IllegalArgumentException("ShortTag must be instantiated with a 10bp sequence (don't include AE sequence).");
        }

    }

    /**
     * The label counts 14 bases although the sequence given to the constructor holds 10. Going by
     * the constructor's error message, the other four are the AE sequence, which callers leave out
     * of the string they pass in. The same string is returned for every instance.
     */
    public String identity() {
        return "14-mer SAGE Tag";
    }

    // define link definitions ...

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_HSUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.HSUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    /**
     * Pattern for every cluster type below: the definition without a suffix has no restriction and
     * covers both strands. The _SENSE and _ANTISENSE twins share its link class and target and are
     * narrowed only in the static block. Classes are named by fully qualified strings, so the
     * compiler does not check these names against the actual classes.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_HSUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.HSUNIGENE", "Clusters with matching tags at first position - SENSE only");
    /**
     * The antisense-only twin gets the shared restriction with value 1 on FIELD_ANTISENSE in the
     * static block. That restriction is the only thing beyond the label that separates it from
     * LINK_HSUNIGENE, since its link class and target string are identical.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_HSUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.HSUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * Same three-definition pattern with the MMUNIGENE target. The labels repeat word for word
     * across all cluster types, so only the field name and the target class string tell one triple
     * from another.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_MMUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.MMUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_MMUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.MMUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_MMUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.MMUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * Each field is created once, when ShortTag initializes. Being public, static and final, the
     * same definition object is shared by every user of the class. Final fixes only the reference:
     * the static block below still changes these objects by adding restrictions to the twins.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_AGAUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.AGAUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_AGAUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.AGAUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_AGAUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.AGAUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * The _SENSE twin here is set apart by the value 2 on FIELD_ANTISENSE, attached in the static
     * block. Without that call it would have the same link class and target as LINK_ATUNIGENE and
     * differ from it only in label text.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_ATUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.ATUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_ATUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.ATUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_ATUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.ATUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * The restriction list below names SSCUNIGENE after SBIUNIGENE, unlike the order here. Twins
     * are matched to restrictions by field name, so the order of the triples has no effect within
     * this class.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_SSCUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.SSCUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_SSCUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.SSCUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_SSCUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.SSCUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_GMAUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.GMAUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_GMAUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.GMAUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_GMAUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.GMAUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * Like every triple here, the link class argument is the same TagESTMappingLink name for the
     * combined, sense and antisense definitions. Strand selection comes entirely from the
     * restriction, not from a different link class.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_HVUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.HVUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_HVUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.HVUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_HVUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.HVUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_LESUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.LESUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_LESUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.LESUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_LESUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.LESUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_OLAUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.OLAUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_OLAUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.OLAUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_OLAUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.OLAUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * The target classes named by these triples all live in ca.talralix.discoveryspace.kdom, a
     * different package from this tag class. The link class TagESTMappingLink is named in this
     * class's own package.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_OSUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.OSUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_OSUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.OSUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_OSUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.OSUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_SBIUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.SBIUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_SBIUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.SBIUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_SBIUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.SBIUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_STUUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.STUUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_STUUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.STUUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_STUUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.STUUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_TAUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.TAUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_TAUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.TAUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_TAUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.TAUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_ZMUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.ZMUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_ZMUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.ZMUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_ZMUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.ZMUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * The triples continue the same pattern from here to the last one. The target string is the
     * only argument that changes per triple; the link class and the three labels are repeated
     * verbatim.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_BTUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.BTUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_BTUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.BTUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_BTUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.BTUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CINUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CINUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CINUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CINUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CINUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CINUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CREUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CREUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CREUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CREUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CREUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CREUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DDIUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DDIUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DDIUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DDIUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DDIUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DDIUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * The target string alone does not show whether a definition is the combined, sense or
     * antisense one. Code that needs a specific strand must refer to the field by name.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DMUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DMUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DMUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DMUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DMUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DMUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DRUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DRUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DRUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DRUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_DRUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.DRUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_GGAUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.GGAUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_GGAUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.GGAUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_GGAUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.GGAUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_MTRUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.MTRUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_MTRUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.MTRUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_MTRUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.MTRUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * As with the others, nothing in the declaration itself marks the twins as strand-specific.
     * Their meaning depends on the matching lines in the static block running before the
     * definitions are used.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_RNUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.RNUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_RNUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.RNUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_RNUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.RNUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_STRUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.STRUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_STRUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.STRUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_STRUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.STRUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_XLUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.XLUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_XLUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.XLUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_XLUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.XLUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * This is the last triple. It brings the total to 26 cluster types and 78 TagESTMappingLink
     * definitions, and every one of the 52 sense and antisense twins has exactly one line in the
     * static block.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CELUNIGENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CELUNIGENE", "Clusters with matching tags at first position - SENSE & ANTISENSE (-)");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CELUNIGENE_SENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CELUNIGENE", "Clusters with matching tags at first position - SENSE only");
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_CELUNIGENE_ANTISENSE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.TagESTMappingLink", "ca.talralix.discoveryspace.kdom.CELUNIGENE", "Clusters with matching tags at first position - ANTISENSE (-) only");

    /**
     * The two SAGE Genie definitions use a different link class, SAGEGenieLink, and target
     * HSUNIGENE only. They receive no restriction in the static block, so the only thing that
     * tells them apart is their label.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition SAGE_GENIE_BEST_GENE = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.SAGEGenieLink", "ca.talralix.discoveryspace.kdom.HSUNIGENE", "SAGE Genie - Best Genes");
    /**
     * Has the same link class and target string as SAGE_GENIE_BEST_GENE. Whatever separates best
     * tags from best genes must come from how the label is used, since no other argument differs.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition SAGE_GENIE_BEST_TAG = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.SAGEGenieLink", "ca.talralix.discoveryspace.kdom.HSUNIGENE", "SAGE Genie - Best Tags");

    /**
     * Targets ShortTag itself, so this link leads from one tag to other tags. The link class is
     * written with $ between Tag and TagPertubationLink, which is the JVM's binary name for a
     * nested class; the dotted source-style name would not name the same class.
     */
    public static final ca.talralix.kdom.BiologicalLinkDefinition LINK_TAG = ca.talralix.kdom.BiologicalLinkDefinition.createDefinition("ca.talralix.discoveryspace.sage.kdom.Tag$TagPertubationLink", "ca.talralix.discoveryspace.sage.kdom.ShortTag", "Single base permutations of this SAGE tag.");

    static {
        // define link restrictions ...
        ca.talralix.kdom.BiologicalLinkRestriction antisense = ca.talralix.kdom.BiologicalLinkRestriction.createSetRestriction(TagMappingLink.FIELD_ANTISENSE, new Object[] { new Integer(1) });
        // Both restrictions are set restrictions on the same field,
        // TagMappingLink.FIELD_ANTISENSE: the value 1 stands for antisense and 2 for sense. The
        // Integer values are wrapped in Object arrays because createSetRestriction takes a set of
        // objects.
        ca.talralix.kdom.BiologicalLinkRestriction sense = ca.talralix.kdom.BiologicalLinkRestriction.createSetRestriction(TagMappingLink.FIELD_ANTISENSE, new Object[] { new Integer(2) });

        // close the association between the link definitions and restrictions ...
        LINK_HSUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        // This runs after every field initializer above, because Java executes static initializers
        // in textual order. The block must stay below the declarations, since naming these fields
        // before them would not compile. The same two restriction objects are attached to all 52
        // twins, so a change to how either one is built affects every cluster type at once.
        LINK_HSUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_MMUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_MMUNIGENE_SENSE.addLinkRestriction(sense);
        // From here the sense line sometimes comes before the antisense line. Each call targets a
        // different definition, so checking coverage means matching field names, not following a
        // fixed order.
        LINK_AGAUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_AGAUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_ATUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_ATUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_GMAUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_GMAUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_HVUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_HVUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_LESUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_LESUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_OLAUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_OLAUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_OSUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_OSUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_SBIUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_SBIUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        // SSCUNIGENE appears here after SBIUNIGENE even though it is declared earlier. Only the
        // field name decides which definition is narrowed.
        LINK_SSCUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_SSCUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_STUUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_STUUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_TAUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_TAUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_ZMUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_ZMUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        // DMUNIGENE is handled before BTUNIGENE here, the reverse of the declaration order above.
        // Again, each twin needs exactly one line, wherever it sits in the list.
        LINK_DMUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_DMUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_BTUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_BTUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_CINUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_CINUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_CREUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_CREUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_DDIUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_DDIUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_DRUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_DRUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_GGAUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_GGAUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_MTRUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_MTRUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_RNUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_RNUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_STRUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_STRUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        LINK_XLUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_XLUNIGENE_ANTISENSE.addLinkRestriction(antisense);
        // The unrestricted definitions, such as LINK_CELUNIGENE, never appear in this block, which
        // keeps them covering both strands. A new cluster type needs its triple above and both
        // twin lines here; a twin left out would differ from the unrestricted definition only by
        // its label.
        LINK_CELUNIGENE_SENSE.addLinkRestriction(sense);
        LINK_CELUNIGENE_ANTISENSE.addLinkRestriction(antisense);
    }
}
