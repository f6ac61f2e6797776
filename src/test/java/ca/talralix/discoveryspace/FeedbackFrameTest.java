package ca.talralix.discoveryspace;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FeedbackFrameTest {
    /** The report reaches the mail program intact: spaces, separators and line breaks are escaped. */
    @Test
    public void mailtoEscapesSubjectAndBody() {
        assertEquals("mailto:support@example.org?subject=bug%20report%3A%20a%26b&body=line%201%0Aline%3D2",
                     FeedbackFrame.mailto("support@example.org", "bug report: a&b", "line 1\nline=2").toString());
    }
}
