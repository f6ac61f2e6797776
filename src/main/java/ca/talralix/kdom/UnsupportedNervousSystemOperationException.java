package ca.talralix.kdom;

/**
 * Thrown by a nervous system asked for something it cannot supply.
 */
public class UnsupportedNervousSystemOperationException extends Exception {

    public UnsupportedNervousSystemOperationException() {
        super();
    }

    public UnsupportedNervousSystemOperationException(String message) {
        super(message);
    }
}
