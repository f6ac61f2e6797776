package ca.talralix.discoveryspace.go;

/**
 * A function of a GOContext, offered in the browser's combo box by its label.
 */
public interface Function {

    /** The text shown for this function. */
    public String getLabel();

    /** Queues the function on its context's executor. */
    public void fire();
}
