/*
 * Declares an empty package-private class with no fields or methods.
 */
package ca.talralix.discoveryspace.gui;

class ProjectWidget$1 {
}
