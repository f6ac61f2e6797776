package ca.talralix.discoveryspace;

/**
 * Sink for log text (the log window).
 */
public interface LogWriter {
    /** Appends text as it is, without adding a line break. */
    public void writeToLogNoNewLine(String text);
}
