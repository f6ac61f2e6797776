/*
 * Describes a SAGE library read from a database: it extends Library with quality,
 * restriction-enzyme and masking fields and gives them defaults in init. serializeFields writes
 * these fields as one "ID=value" line each. deserializeFields reads them back from Properties, and
 * legacyDeserializeFields reads them from a reader in a fixed line order. isEqualTo compares the
 * same fields, and the summary overrides add a class icon to the default summary label. Each
 * override calls the Library version first, so the parent's work always comes before this class's
 * fields.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalConstants;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A SAGE Library that has been loaded from a database source.
 *
 */
public class DatabaseLibrary extends Library {

    //*** STATIC - BEGIN

    // Registration happens before the icon and the fields below are created.
    static {
        // The URL template holds a token named after the identifier field; only the template is
        // stored here.
        FIELD_IDENTIFIER.setURL("http://library.example/intranet/content/lab/sage/library_summary.mhtml?library=@FIELD_IDENTIFIER@");
        BiologicalData.registerDataAsBranch(DatabaseLibrary.class);
    }

    /**
     * Loaded once for the class and shared by every instance, through both summary overrides.
     */
    private final static ImageIcon
        ICON = BiologicalConstants.loadResourceIcon("icons/database_library.gif");

    /**
     * Field definition.
     * Flag to indicate if quality data is available.
     */
    public static final BiologicalField
        FIELD_QUALITY_AVAILABLE = BiologicalField.createField("Quality Availability",Boolean.class,false);

    /**
     * Field definition.
     * Restriction enzyme used to generate tags.
     */
    public static final BiologicalField
        RESTRICTION_ENZYME = BiologicalField.createField("Restriction Enzyme",String.class,
                                                     "The restriction enzyme used when compiling the SAGE library.",
                                                     false);

    /**
     * Field definition.
     * Quality cutoff below which tags are dis-counted.
     */
    public static final BiologicalField
        FIELD_QUALITY_CUTOFF = BiologicalField.createField(true,"Quality Cutoff",Number.class,
                                                           "Dis-count tags below this cutoff.",false);

    /**
     * Field definition.
     * Quality cutoff below which singleton tags are dis-counted.
     */
    public static final BiologicalField
        FIELD_QUALITY_CUTOFF_FOR_SINGLETONS = BiologicalField.createField(true,"Singleton Quality Cutoff",Number.class,
                                                                          "Dis-count singleton tags below this cutoff.",
                                                                          false);

    /**
     * Field definition.
     * Flag to indicate if low quality singletons are masked.
     *
     */
    public static final BiologicalField
        FIELD_SINGLETONS_MASKED_WITH_QUALITY = BiologicalField.createField(true,"Low Quality Singletons Masked",Boolean.class,
                                                                           "Flag to specify if low quality singletons are masked.",
                                                                           false);

    /**
     * Field definition.
     * Flag to indicate if any ditags are masked.
     *
     */
    public static final BiologicalField
        FIELD_DITAGS_MASKED = BiologicalField.createField(true,"Ditags Masked",Boolean.class,
                                                          "Flag to specify if duplicate ditags are masked.",false);
    
    /**
     * Field definition.
     * Number of tags that must have passed quality check before quality cutoffs are ignored.
     *
     */
    public static final BiologicalField
        FIELD_QUALITY_OVERRIDE = BiologicalField.createField(true,"Ignore quality override",Integer.class,
                                                             "Number of high quality tags that must have a sequence if quality data is be be ignored.",
                                                             false);

    //*** STATIC - END

    /**
     * Creates a new instance.
     */
    public DatabaseLibrary() {
        // The no-argument constructor skips the identifier registration that the other constructor
        // does, but it still applies the same defaults.
        init();
    }

    /**
     * Creates and initializes an instance of the <code>DatabaseLibrary</code> using the given identifier.
     *
     * @param identifier the identifier to initialize with
     * @throws BiologicalDuplicateException when the identifier already exists within the KDOM
     */
    public DatabaseLibrary(Object identifier) throws BiologicalDuplicateException {
        // A duplicate identifier throws here, before init runs, so no defaults are applied to a
        // rejected instance.
        super(identifier);
        init();
    }

    /**
     * Runs super.init() first so that these defaults are set after the parent's, including the
     * inherited description, total tags and singleton-masked fields.
     */
    protected void init() {
        super.init();
        setInitializationProperty(FIELD_SINGLETONS_MASKED,Boolean.FALSE);
        setInitializationProperty(FIELD_SINGLETONS_MASKED_WITH_QUALITY,Boolean.FALSE);
        setInitializationProperty(FIELD_DITAGS_MASKED,Boolean.TRUE);
        // The cutoff default is a Float 0.99, so a library with no stored cutoff still discounts
        // tags below 0.99.
        setInitializationProperty(FIELD_QUALITY_CUTOFF,new Float(0.99F));
        setInitializationProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS,BiologicalData.BLANK_ENTRY);
        setInitializationProperty(FIELD_DESCRIPTION,BiologicalData.BLANK_ENTRY);
        setInitializationProperty(FIELD_TOTAL_TAGS,BiologicalData.BLANK_ENTRY);
        setInitializationProperty(FIELD_QUALITY_AVAILABLE,BiologicalData.BLANK_ENTRY);
        setInitializationProperty(RESTRICTION_ENZYME,BiologicalData.BLANK_ENTRY);
        setInitializationProperty(FIELD_QUALITY_OVERRIDE,BiologicalData.BLANK_ENTRY);
    }

    /**
     * Returns one fixed label, whatever the instance's field values.
     */
    public String identity() { return "SAGE Database Library"; }

    /**
     * Taxonomy links are marked as complete without being linked.
     */
    public void link(BiologicalLinkDefinition def, boolean specific) {
        // Matches by field ID string, so only the definition whose ID is exactly LINK_TAXONOMY is
        // marked complete without linking; every other definition goes to Library.
        if (def.getFieldID().equals("LINK_TAXONOMY"))
            markLinkAsComplete(def);
        else
            super.link(def,specific);
    }

    /**
     *
     * Serialize the library data.
     *
     */
    public void serializeFields(PrintWriter writer) throws IOException {
        // The parent writes its fields first, then the eight lines below follow. Each property
        // must hold a non-null value, because toString is called on it directly; FIELD_PROTOCOL
        // gets no default in init.
        super.serializeFields(writer);
        //serialize all relevant data.
        writer.println(FIELD_PROTOCOL.getFieldID() + "=" + getProperty(FIELD_PROTOCOL).toString());
        writer.println(FIELD_QUALITY_AVAILABLE.getFieldID() + "=" + getProperty(FIELD_QUALITY_AVAILABLE).toString());
        writer.println(RESTRICTION_ENZYME.getFieldID() + "=" + getProperty(RESTRICTION_ENZYME).toString());
        writer.println(FIELD_QUALITY_CUTOFF.getFieldID() + "=" + getProperty(FIELD_QUALITY_CUTOFF).toString());
        writer.println(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS.getFieldID() + "=" + getProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS).toString());
        writer.println(FIELD_SINGLETONS_MASKED_WITH_QUALITY.getFieldID() + "=" + getProperty(FIELD_SINGLETONS_MASKED_WITH_QUALITY).toString());
        writer.println(FIELD_DITAGS_MASKED.getFieldID() + "=" + getProperty(FIELD_DITAGS_MASKED).toString());
        writer.println(FIELD_QUALITY_OVERRIDE.getFieldID() + "=" + getProperty(FIELD_QUALITY_OVERRIDE).toString());
    }

    public void deserializeFields(Properties properties) throws IOException {
        // These two are reused by each block below, and field is set first so that any exception
        // names the field that failed.
        String value = null;
        BiologicalField field = null;

        // Parent fields are restored before this class's fields, matching the write order in
        // serializeFields.
        super.deserializeFields(properties);

        //required fields
        field = FIELD_PROTOCOL;
        value = properties.getProperty(field.getFieldID());

        // Protocol, quality-available, singletons-masked-with-quality and ditags-masked are
        // required: a missing key or an empty value throws IOException with the field ID.
        if (null == value || 0 == value.length())
            throw new IOException("While deserializing did not find field " + field.getFieldID());

        setProperty(field,value);

        field = FIELD_QUALITY_AVAILABLE;
        value = properties.getProperty(field.getFieldID());

        if (null == value || 0 == value.length())
            throw new IOException("While deserializing did not find field " + field.getFieldID());

        // Boolean.valueOf returns true only for "true" in any case; "yes" or "1" give false.
        setProperty(field,Boolean.valueOf(value));

        field = FIELD_SINGLETONS_MASKED_WITH_QUALITY;
        value = properties.getProperty(field.getFieldID());

        if (null == value || 0 == value.length())
            throw new IOException("While deserializing did not find field " + field.getFieldID());

        setProperty(field,Boolean.valueOf(value));

        field = FIELD_DITAGS_MASKED;
        value = properties.getProperty(field.getFieldID());

        if (null == value || 0 == value.length())
            throw new IOException("While deserializing did not find field " + field.getFieldID());

        setProperty(field,Boolean.valueOf(value));

        field = RESTRICTION_ENZYME;
        value = properties.getProperty(field.getFieldID());

        // Optional fields are skipped when absent or empty, so the init default stays; a file
        // without a cutoff keeps 0.99.
        if (null == value || 0 == value.length()); //do nothing.
        else
            setProperty(field,value);

        field = FIELD_QUALITY_CUTOFF;
        value = properties.getProperty(field.getFieldID());

        // Float.valueOf throws NumberFormatException, not IOException, on text such as "high", so
        // callers catching only IOException will not catch it.
        if (null == value || 0 == value.length()); //do nothing.
        else
            setProperty(field,Float.valueOf(value));

        field = FIELD_QUALITY_CUTOFF_FOR_SINGLETONS;
        value = properties.getProperty(field.getFieldID());

        if (null == value || 0 == value.length()); //do nothing.
        else
            setProperty(field,Float.valueOf(value));

        field = FIELD_QUALITY_OVERRIDE;
        value = properties.getProperty(field.getFieldID());

        // The override is parsed as an Integer, so text like "5.0" throws NumberFormatException.
        if (null == value || 0 == value.length()); //do nothing.
        else
            setProperty(field,Integer.valueOf(value));
    }

    /**
     * Reads one line per field in a fixed order after the parent's lines: protocol, quality
     * available, enzyme, cutoff, singleton cutoff, singletons masked with quality, ditags masked.
     * Quality override is not read here and keeps its current value.
     */
    public void legacyDeserializeFields(BufferedReader reader) throws IOException {
        String line = null;

        super.legacyDeserializeFields(reader);

        //protocol
        line = readLegacyLine(reader);
        setProperty(FIELD_PROTOCOL,line);

        //quality available?
        line = readLegacyLine(reader);
        // No empty check here; an empty line gives false.
        setProperty(FIELD_QUALITY_AVAILABLE,Boolean.valueOf(line));

        //restriction enzyme
        line = readLegacyLine(reader);
        // An empty enzyme line leaves the current value in place.
        if (line.equals("")) ;
        else
            setProperty(RESTRICTION_ENZYME,line);

        //field_quality_cutoff
        line = readLegacyLine(reader);
        // Unlike the enzyme, an empty cutoff line replaces the 0.99 default with BLANK_ENTRY.
        if (line.equals("")) {
            setProperty(FIELD_QUALITY_CUTOFF,BiologicalData.BLANK_ENTRY);
        } else {
            setProperty(FIELD_QUALITY_CUTOFF,Float.valueOf(line));
        }

        //field_quality_cutoff_for_singletons
        line = readLegacyLine(reader);
        if (line.equals("")) {
            setProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS,BiologicalData.BLANK_ENTRY);
        } else {
            setProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS,Float.valueOf(line));
        }

        //field_singletons_masked_with_quality
        line = readLegacyLine(reader);
        // An empty line sets this flag to false, since Boolean.valueOf("") is false.
        setProperty(FIELD_SINGLETONS_MASKED_WITH_QUALITY, Boolean.valueOf(line));

        //field_ditags_masked
        line = readLegacyLine(reader);
        // An empty line keeps the init default of TRUE rather than setting false.
        if (line.equals("")) ;
        else {
            setProperty(FIELD_DITAGS_MASKED, Boolean.valueOf(line));
        }
    }

    public boolean isEqualTo(Object object) {
        DatabaseLibrary subject = null;

        // The parent comparison runs first and may reject the object before the type check below.
        if (!super.isEqualTo(object))
            return false;

        if (!(object instanceof DatabaseLibrary))
            return false;

        subject = (DatabaseLibrary)object;

        // The fields are compared with equals, which is type-sensitive: a Float 0.99 cutoff does
        // not equal a Double 0.99, so two libraries with the same cutoffs held in different number
        // types compare unequal.
        if (!getProperty(FIELD_PROTOCOL).equals(subject.getProperty(FIELD_PROTOCOL)))
            return false;

        if (!getProperty(FIELD_QUALITY_AVAILABLE).equals(subject.getProperty(FIELD_QUALITY_AVAILABLE)))
            return false;

        if (!getProperty(RESTRICTION_ENZYME).equals(subject.getProperty(RESTRICTION_ENZYME)))
            return false;

        if (!getProperty(FIELD_QUALITY_CUTOFF).equals(subject.getProperty(FIELD_QUALITY_CUTOFF)))
            return false;

        if (!getProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS).equals(subject.getProperty(FIELD_QUALITY_CUTOFF_FOR_SINGLETONS)))
            return false;

        if (!getProperty(FIELD_SINGLETONS_MASKED_WITH_QUALITY).equals(subject.getProperty(FIELD_SINGLETONS_MASKED_WITH_QUALITY)))
            return false;

        if (!getProperty(FIELD_DITAGS_MASKED).equals(subject.getProperty(FIELD_DITAGS_MASKED)))
            return false;

        if (!getProperty(FIELD_QUALITY_OVERRIDE).equals(subject.getProperty(FIELD_QUALITY_OVERRIDE)))
            return false;

        return true;
    }

    /**
     * Overridden to use the database library icon for this data class.
     */
    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
        JLabel label = null;

        // For the default summary, the parent's component must be a JLabel for this cast to
        // succeed; it gets this class's icon, and all other definitions are returned from the
        // parent unchanged.
        if (name.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)) {
            label = (JLabel)super.getDataSummaryRenderingComponent(name);
            label.setIcon(ICON);
            return label;
        } else
            return super.getDataSummaryRenderingComponent(name);
    }

    /**
     * Overridden to use the database library icon for this data class.
     */
    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
        JLabel label = null;
        
        // Same as the rendering override, but applied to the component returned by
        // getDataSummaryComponent; again the parent's result must be a JLabel for the default
        // summary.
        if (name.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)) {
            label = (JLabel)super.getDataSummaryComponent(name);
            label.setIcon(ICON);
            return label;
        } else
            return super.getDataSummaryComponent(name);
    }
}
