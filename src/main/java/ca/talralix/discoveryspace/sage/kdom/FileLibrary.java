/*
 * Describes a SAGE library whose tags come from a data file, adding a required filename field to
 * what Library already handles. Both constructors call init after the superclass constructor to
 * set blank defaults. The serialize, deserialize and legacy methods each run the superclass step
 * first and then handle the filename, so the field order in a stream follows the class hierarchy.
 * The static verifyLibraryFile checks a file line by line before it is treated as a tag file.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalConstants;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class FileLibrary extends Library {
	public final static BiologicalField FIELD_FILENAME = BiologicalField.createField(true, "Filename", String.class, "Name of data file if source if a file.", false);
	
	private static final ImageIcon ICON = BiologicalConstants.loadResourceIcon("icons/file_library.gif");
	
	/**
	 * Matches a whole line of one or more A, C, G or T letters, then optional whitespace, then
	 * optional digits; "CATGAAGCTC 14", "CATGAAGCTC" and "ACGT7" all match, while "CATGN 3" fails
	 * because N is outside the letter class and the end anchor is not reached.
	 */
	private static final Pattern TAG_FILE_LINE = Pattern.compile("^([ACGT])+[\\s\\t]*(\\d*)$");
	
	public FileLibrary() {
		super();
		init();
	}
	
	public FileLibrary(Object identifier) throws BiologicalDuplicateException {
		super(identifier);
		init();
	}
	
	protected void init() {
		super.init();
		// Singletons start unmasked, and the filename, tags-to-ignore and total-tags fields start
		// blank until deserialization fills them.
		this.setInitializationProperty(FIELD_SINGLETONS_MASKED, Boolean.FALSE);
		this.setInitializationProperty(FIELD_FILENAME, BiologicalData.BLANK_ENTRY);
		this.setInitializationProperty(Library.FIELD_TAGS_TO_IGNORE, BiologicalData.BLANK_ENTRY);
		this.setInitializationProperty(Library.FIELD_TOTAL_TAGS, BiologicalData.BLANK_ENTRY);
	}
	
	public String identity() {
		return "SAGE File Library";
	}

	public boolean isEqualTo(Object other) {
		if (!super.isEqualTo(other)) { 
			return false;
		}
		if (!(other instanceof FileLibrary)) { 
			return false;
		}
		FileLibrary library = (FileLibrary) other;
		if (!this.getProperty(FIELD_FILENAME).equals(library.getProperty(FIELD_FILENAME))) {
			return false;
		}
		return true;
	}
	
	public void serializeFields(PrintWriter writer) throws IOException {
		super.serializeFields(writer);
		writer.println(FIELD_FILENAME.getFieldID() + "=" + this.getProperty(FIELD_FILENAME).toString());
	}
	
	public void deserializeFields(Properties fields) throws IOException {
		super.deserializeFields(fields);
		String value = fields.getProperty(FIELD_FILENAME.getFieldID());
		// A missing or empty filename is an error, so a property stream without it cannot rebuild
		// a FileLibrary.
		if ( (null == value) || (0 == value.length()) ) {
			throw new IOException("Field " + FIELD_FILENAME + " is required and was not found");
		} else {
			this.setProperty(FIELD_FILENAME, value);
		}
	}
	
	public void legacyDeserializeFields(BufferedReader reader) throws IOException {
		super.legacyDeserializeFields(reader);
		// The filename is the single line that follows the superclass's legacy lines, and it is
		// stored exactly as read, even when empty.
		this.setProperty(FIELD_FILENAME, reader.readLine());
	}
	
	public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition definition) {
		// Only the default summary gets the file icon; this relies on the superclass returning a
		// JLabel for that definition, since the cast fails otherwise.
		if (definition.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)) {
			JLabel label = (JLabel) super.getDataSummaryRenderingComponent(definition);
			label.setIcon(ICON);
			return label;
		} else {
			return super.getDataSummaryRenderingComponent(definition);
		}
	}
	
	public Component getDataSummaryComponent(BiologicalGUIComponentDefinition definition) {
		if (definition.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)) {
			JLabel label = (JLabel) super.getDataSummaryComponent(definition);
			label.setIcon(ICON);
			return label;
		} else {
			return super.getDataSummaryComponent(definition);
		}
	}
	
	public static final boolean verifyLibraryFile (File f) {
		// Returns false for a missing file, for any line that is not a # or // comment, blank, or
		// a tag line, and on an IOException; an empty file passes.
		if ( (!f.exists()) ) {
			return false;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = null;
			boolean allValid = false;
			// Comments, blank lines and tag lines are accepted; anything else fails verification
			while ((line = reader.readLine()) != null) {
				if ( (line.startsWith("#")) || (line.startsWith("//")) || (line.equals("")) || (TAG_FILE_LINE.matcher(line).find())) {
					continue;
				} else {
					reader.close();
					return false;
				}
			}
			reader.close();
			return true;
		} catch (IOException exception) {
			return false;
		}
	}
}
