package ca.talralix.discoveryspace;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Output stream that hands what is written to a {@link LogWriter}, one line at a time
 * (System.out and System.err are redirected through it into the log window).
 */
public class LogOutputStream extends OutputStream {
    private final LogWriter writer;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LogOutputStream(LogWriter writer) {
        this.writer = writer;
    }

    public synchronized void write(int b) {
        line.write(b);
        if (b == '\n') flush();
    }

    /** Passes on the text collected so far. */
    public synchronized void flush() {
        if (line.size() == 0) return;
        String text = line.toString();
        line.reset();
        writer.writeToLogNoNewLine(text);
    }
}
