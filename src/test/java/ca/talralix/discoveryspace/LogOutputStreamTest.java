package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogOutputStreamTest {
    /** Printed text reaches the log one line at a time; the rest of a line waits for a flush. */
    @Test
    public void passesOnWholeLines() {
        final List lines = new ArrayList();
        PrintStream out = new PrintStream(new LogOutputStream(new LogWriter() {
            public void writeToLogNoNewLine(String text) { lines.add(text); }
        }));
        out.println("first");
        out.print("sec");
        out.print("ond\nthi");
        assertEquals("[first\n, second\n]", lines.toString());
        out.flush();
        assertEquals("[first\n, second\n, thi]", lines.toString());
    }
}
