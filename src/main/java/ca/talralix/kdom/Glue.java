package ca.talralix.kdom;

/**
 * Implemented by a link class that declares links between two data classes it does not own.
 * The brain adds its definitions (its static GlueLinkDefinition constants) to the linkable
 * definitions of the classes they join.
 */
public interface Glue {
}
