package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalLinkDefinition;

/**
 * A link definition edge of the PathCreationWidget graph between the nodes of its two classes.
 */
class Edge {
    CNode n1;
    CNode n2;
    BiologicalLinkDefinition def;
    double len;
}
