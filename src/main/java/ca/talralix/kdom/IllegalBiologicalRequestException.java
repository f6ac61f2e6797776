package ca.talralix.kdom;

/**
 * Unchecked failure of a request to the KDOM (e.g. a link that could not be built). The code tells
 * the kind of failure (5 = link construction failure).
 */
public class IllegalBiologicalRequestException extends RuntimeException {

    public IllegalBiologicalRequestException(int code, Throwable cause) {
        super("KDOM request failed (code " + code + ")" + (cause == null ? "" : ": " + cause), cause);
    }
}
