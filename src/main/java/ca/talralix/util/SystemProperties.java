package ca.talralix.util;

/**
 * System properties the program reads often, looked up once.
 */
public class SystemProperties {

    /** The user's home directory. */
    public static final String USER_HOME = System.getProperty("user.home");

    /** The line separator of this platform. */
    public static final String NEWLINE = System.getProperty("line.separator");

    private SystemProperties() {}
}
