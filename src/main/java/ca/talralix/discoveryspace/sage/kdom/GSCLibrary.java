/*
 * Models a SAGE library from a GSC database, extending DatabaseLibrary with a required tissue
 * field. The setProperty override applies two rules before delegating. Turning quality
 * availability off blanks both quality cutoffs. Identifier changes are applied with engagement
 * handled, so a refused change can still go through or be rolled back. Persistence and equality
 * run the superclass step first, then handle the tissue field.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class GSCLibrary extends DatabaseLibrary {
	/** The tissue source of the SAGE library. */
	public static final BiologicalField FIELD_TISSUE = BiologicalField.createField("Tissue", String.class, "The tissue source of the SAGE library.", false);
	
	public GSCLibrary() {
		super();
		init();
	}
    
	public GSCLibrary(Object libraryName) throws BiologicalDuplicateException {
		super(libraryName);
		init();
	}
	
	protected void init() {
		super.init();
		this.setInitializationProperty(FIELD_TISSUE, BiologicalData.BLANK_ENTRY);
	}
    
    public Object setProperty(BiologicalField field, Object object, boolean initializing) {
        if (field.equals(DatabaseLibrary.FIELD_QUALITY_AVAILABLE)) {
            // The value must be a Boolean here; when quality is not available, both cutoff fields
            // are blanked first with initializing forced to true.
            boolean qa = ((Boolean) object).booleanValue();
            if (!qa) {
                super.setProperty(FIELD_QUALITY_CUTOFF, BiologicalData.BLANK_ENTRY, true);
                super.setProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS, BiologicalData.BLANK_ENTRY, true);
            }
        }
        // Maps the field to this class's version before it is checked and stored.
        field = field.instance(this.getClass());
        if (field.isIdentifier()) {
            // Identifier changes are retried with the library disengaged if refused
            try {
                // Identifier updates go to the superclass with initializing set to true, whatever
                // the caller passed.
                return super.setProperty(field, object, true);
            } catch (UnsupportedOperationException exception) {
                // If engaging under the new identifier raises a duplicate error, the old
                // identifier is restored and re-engaged and the original
                // UnsupportedOperationException is rethrown; otherwise the previous value is
                // returned.
                this.disengage();
                Object old = super.setProperty(field, object, true);
                try {
                    this.engage();
                } catch (BiologicalDuplicateException e2) {
                    super.setProperty(field, old, true);
                    try {
                        this.engage();
                    } catch (BiologicalDuplicateException e3) {
                        // the previous identifier was engaged before this change
                    }
                    throw exception;
                }
                return old;
            }
        } else {
            return super.setProperty(field, object, initializing);
        }
    }
	
	public String identity() {
		return "GSC SAGE Database Library";
	}
	
	public void serializeFields(PrintWriter out) throws IOException {
		super.serializeFields(out);
		out.println(FIELD_TISSUE.getFieldID() + "=" + this.getProperty(FIELD_TISSUE).toString());
	}
	
	public void deserializeFields(Properties fields) throws IOException {
		super.deserializeFields(fields);
		String value = fields.getProperty(FIELD_TISSUE.getFieldID());
		// Tissue is required, as the filename is in FileLibrary, so a missing or empty value makes
		// the whole deserialization fail.
		if ( (null == value) || (0 == value.length()) ) {
			throw new IOException("Field " + FIELD_TISSUE + " is required and was not found");
		} else {
			this.setProperty(FIELD_TISSUE, value);
		}
	}
	
	public void legacyDeserializeFields(BufferedReader b) throws IOException {
		super.legacyDeserializeFields(b);
		String next = readLegacyLine(b);
		// An empty legacy line keeps the blank tissue set by init rather than overwriting it.
		if (!next.equals("")) {
			this.setProperty(FIELD_TISSUE, next);
		}
	}
	
	public boolean isEqualTo(Object other) {
		if (!super.isEqualTo(other)) { 
			return false;
		}
		if (!(other instanceof GSCLibrary)) { 
			return false;
		}
		GSCLibrary library = (GSCLibrary) other;
		if (!this.getProperty(FIELD_TISSUE).equals(library.getProperty(FIELD_TISSUE))) {
			return false;
		}
		return true;
	}
}
