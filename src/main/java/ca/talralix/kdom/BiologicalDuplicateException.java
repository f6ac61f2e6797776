package ca.talralix.kdom;

/**
 * Thrown when a datum or link is engaged while an equal one is already known to the brain.
 */
public class BiologicalDuplicateException extends Exception {

    public BiologicalDuplicateException(String message) {
        super(message);
    }
}
