package ca.talralix.util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The main attributes of a jar's manifest: version, build date, vendor, copyright and title.
 * Each getter gives null when the jar has no such attribute.
 */
public class JarInfo {

    /** Manifest attribute holding the build date, written as yyyy-MM-dd. */
    private static final String BUILT_DATE = "Built-Date";
    /** Manifest attribute holding the copyright notice. */
    private static final String COPYRIGHT = "Copyright";

    private final Attributes _attributes;

    /**
     * @param jarPath path of the jar file
     * @throws IOException if the jar cannot be read
     */
    public JarInfo(String jarPath) throws IOException {
        JarFile jar = new JarFile(jarPath);
        try {
            Manifest m = jar.getManifest();
            _attributes = (m == null ? new Attributes() : m.getMainAttributes());
        } finally {
            jar.close();
        }
    }

    public String getVersion() {
        return _attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    }

    public String getVendor() {
        return _attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
    }

    public String getTitle() {
        return _attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    }

    public String getCopyright() {
        return _attributes.getValue(COPYRIGHT);
    }

    /**
     * The build date formatted with the given SimpleDateFormat pattern; null if the manifest
     * has no build date or it is not a yyyy-MM-dd date.
     */
    public String getDate(String pattern) {
        String built = _attributes.getValue(BUILT_DATE);
        if (built == null)
            return null;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
            in.setLenient(false);
            Date date = in.parse(built.trim());
            return new SimpleDateFormat(pattern).format(date);
        } catch (ParseException x) {
            return null;
        }
    }
}
