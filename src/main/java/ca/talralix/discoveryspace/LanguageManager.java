package ca.talralix.discoveryspace;

/**
 * Texts shown in the user interface.
 */
public class LanguageManager {
    public static final String TXT_AUTHOUR = "Author";
}
