package ca.talralix.kdom;

/**
 * Opens web addresses for the KDOM (URL cells of tables); the application installs one.
 */
public interface BiologicalWebSupport {

    void openURL(String url);
}
