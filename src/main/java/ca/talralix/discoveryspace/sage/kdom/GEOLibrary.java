/*
 * Models a SAGE library taken from the GEO database, adding seven descriptive text fields (target,
 * keywords, status, submission date, submitter name, series, platform) on top of Library. Each
 * persistence path runs the superclass step first and then handles the seven fields in one fixed
 * order, which the legacy reader and the equality check repeat. The property format treats every
 * GEO field as optional, while the legacy format expects exactly eight lines after the
 * superclass's, with the last one discarded.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class GEOLibrary extends Library {
	/**
	 * The URL template in the static block is set on this clone, not on the DatabaseLibrary field
	 * object it was copied from.
	 */
	public static final BiologicalField FIELD_IDENTIFIER = (BiologicalField) DatabaseLibrary.FIELD_IDENTIFIER.clone();
	static {
		FIELD_IDENTIFIER.setURL("http://www.ncbi.nih.gov/geo/query/acc.cgi?acc=@FIELD_IDENTIFIER@");
	}
	
	/** The target of the library. */
	public static final BiologicalField TARGET = BiologicalField.createField("Target", String.class, "The target of the library.", false);
	/** Keywords of the library. */
	public static final BiologicalField KEYWORDS = BiologicalField.createField("Keywords", String.class, "Keywords of the library.", false);
	/** Status of the library. */
	public static final BiologicalField STATUS = BiologicalField.createField("Status", String.class, "Status of the library.", false);
	/** Submission date of the library. */
	public static final BiologicalField SUBMISSION_DATE = BiologicalField.createField("Submission Date", String.class, "The submission date of the library.", false);
	/** Submitter's name. */
	public static final BiologicalField SUBMITTER_NAME = BiologicalField.createField("Submitter name", String.class, "The name of the library's submitter.", false);
	/** Series information. */
	public static final BiologicalField SERIES = BiologicalField.createField("Series", String.class, "Series information.", false);
	/** Platform information. */
	public static final BiologicalField PLATFORM = BiologicalField.createField("Platform", String.class, "Platform information.", false);
	
	public GEOLibrary() {
		super();
		init();
	}
	
	public GEOLibrary(Object identifier) throws BiologicalDuplicateException {
		super(identifier);
		init();
	}
	
	protected void init() {
		// Unlike the file and GSC library types, no initialization values are set here for the
		// seven GEO fields.
		super.init();
	}
	
	public String identity() {
		return "GEO SAGE Database Library";
	}
	
	public void serializeFields(PrintWriter out) throws IOException {
		// Each GEO field becomes one fieldID=value line after the superclass's lines, using the
		// stored value's toString.
		super.serializeFields(out);
		out.println(TARGET.getFieldID() + "=" + this.getProperty(TARGET).toString());
		out.println(KEYWORDS.getFieldID() + "=" + this.getProperty(KEYWORDS).toString());
		out.println(STATUS.getFieldID() + "=" + this.getProperty(STATUS).toString());
		out.println(SUBMISSION_DATE.getFieldID() + "=" + this.getProperty(SUBMISSION_DATE).toString());
		out.println(SUBMITTER_NAME.getFieldID() + "=" + this.getProperty(SUBMITTER_NAME).toString());
		out.println(SERIES.getFieldID() + "=" + this.getProperty(SERIES).toString());
		out.println(PLATFORM.getFieldID() + "=" + this.getProperty(PLATFORM).toString());
	}
	
	public void deserializeFields(Properties fields) throws IOException {
		super.deserializeFields(fields);
		// Every GEO field is optional: a key that is absent or has an empty value stores
		// BLANK_ENTRY rather than failing, so a properties set holding only the target key leaves
		// the other six fields blank.
		BiologicalField field = null;
		String value = null;
		field = TARGET;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
		field = KEYWORDS;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
		field = STATUS;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
		field = SUBMISSION_DATE;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
		field = SUBMITTER_NAME;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
		field = SERIES;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
		field = PLATFORM;
		value = fields.getProperty(field.getFieldID());
		if ( (null == value) || (0 == value.length()) ) {
			this.setProperty(field, BiologicalData.BLANK_ENTRY);
		} else {
			this.setProperty(field, value);
		}
	}
	
	public void legacyDeserializeFields(BufferedReader reader) throws IOException {
		super.legacyDeserializeFields(reader);
		// Lines are consumed strictly in the order target, keywords, status, submission date,
		// submitter name, series, platform; an empty line leaves that field at its current value
		// instead of blanking it as deserializeFields does. If a line is missing, readLine returns
		// null and the equals call throws NullPointerException.
		String next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(TARGET, next);
		}
		next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(KEYWORDS, next);
		}
		next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(STATUS, next);
		}
		next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(SUBMISSION_DATE, next);
		}
		next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(SUBMITTER_NAME, next);
		}
		next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(SERIES, next);
		}
		next = reader.readLine();
		if (!next.equals("")) {
			this.setProperty(PLATFORM, next);
		}
		// The legacy format carries one more line, which is read and ignored
		next = reader.readLine();
		if (!next.equals("")) {
		}
	}
	
	public boolean isEqualTo(Object other) {
		// Equality needs the superclass comparison, the GEO type and all seven fields to match by
		// equals; the first difference returns false.
		if (!super.isEqualTo(other)) { 
			return false;
		}
		if (!(other instanceof GEOLibrary)) { 
			return false;
		}
		GEOLibrary library = (GEOLibrary) other;
		if (!this.getProperty(TARGET).equals(library.getProperty(TARGET))) {
			return false;
		}
		if (!this.getProperty(KEYWORDS).equals(library.getProperty(KEYWORDS))) {
			return false;
		}
		if (!this.getProperty(STATUS).equals(library.getProperty(STATUS))) {
			return false;
		}
		if (!this.getProperty(SUBMISSION_DATE).equals(library.getProperty(SUBMISSION_DATE))) {
			return false;
		}
		if (!this.getProperty(SUBMITTER_NAME).equals(library.getProperty(SUBMITTER_NAME))) {
			return false;
		}
		if (!this.getProperty(SERIES).equals(library.getProperty(SERIES))) {
			return false;
		}
		if (!this.getProperty(PLATFORM).equals(library.getProperty(PLATFORM))) {
			return false;
		}
		return true;
	}
}
