/*
 * Models a SAGE tag identified by its nucleotide sequence and registers it, its link definitions
 * and two export formats with the BiologicalData framework when the class loads. Mapping-link
 * definitions come in groups per target class, and a static block narrows them by strand and
 * lowest position. GeneLinkerGoldFormat writes per-library tag frequencies, using headers and
 * totals it collects from the first exported tag that has library links, while TagOnlyFormat
 * writes bare sequences. link() builds perturbation links by enumerating every single-base
 * substitution of the sequence. tag2int packs a sequence of up to 17 bases into a base-4 long,
 * which getProperty caches as the hidden tag-code field.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalLinkRestriction;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.IllegalBiologicalRequestException;
import ca.talralix.kdom.RelatedLink;

import java.awt.Component;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JLabel;

public class Tag extends SAGE  {

    static {
        // Static initializers run in textual order, so this registration happens before the
        // fields, link definitions and export formats below are created.
        BiologicalData.registerDataAsBranch( Tag.class );
    }

    /**
     * Cache for the base-4 tag code: null until getProperty is first asked for FIELD_TAG_CODE,
     * then returned on every later request for this object.
     */
    private Long _tag_code = null;
    /**
     * Its value is never stored through the framework; getProperty computes it from the sequence,
     * and the static block below hides the field.
     */
    protected final static BiologicalField FIELD_TAG_CODE    = BiologicalField.createField("Tag Code Number", Number.class, "Code based on tag sequence.", false);
    /**
     * The sequence drives toString, compareTo, both export formats, the rendering components and
     * the single-base neighbours built in link().
     */
    public final static BiologicalField FIELD_SEQUENCE       = BiologicalField.createField( true, "Sequence", String.class, "The sequence of the tag.", true );

    static {
        FIELD_TAG_CODE.hide();
    }

    /**
     * Every definition uses TagMappingLink and a target class plus a label; definitions that share
     * a target differ only by the restrictions attached below, and the "All Matches" ones get
     * none.
     */
    public final static BiologicalLinkDefinition LINK_REFSEQ_ALL                  = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.REFSEQ", "All Matches" );
    public final static BiologicalLinkDefinition LINK_REFSEQ_LOW_POS_SENSE        = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.REFSEQ", "Lowest Position Match - Sense" );
    public final static BiologicalLinkDefinition LINK_REFSEQ_ALL_SENSE            = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.REFSEQ", "All Sense Matches" );
    public final static BiologicalLinkDefinition LINK_REFSEQ_LOW_POS_ANTISENSE    = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.REFSEQ", "Lowest Position Match - Antisense" );
    public final static BiologicalLinkDefinition LINK_REFSEQ_ALL_ANTISENSE        = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.REFSEQ", "All Antisense Matches" );
    public final static BiologicalLinkDefinition LINK_GADFLY_ALL                  = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.GADFLY", "All Matches" );
    public final static BiologicalLinkDefinition LINK_GADFLY_LOW_POS_SENSE        = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.GADFLY", "Lowest Position Match - Sense" );
    public final static BiologicalLinkDefinition LINK_GADFLY_ALL_SENSE            = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.GADFLY", "All Sense Matches" );
    public final static BiologicalLinkDefinition LINK_GADFLY_LOW_POS_ANTISENSE    = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.GADFLY", "Lowest Position Match - Antisense" );
    public final static BiologicalLinkDefinition LINK_GADFLY_ALL_ANTISENSE        = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.GADFLY", "All Antisense Matches" );
    public final static BiologicalLinkDefinition LINK_MGC_ALL                     = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.MGC", "All Matches" );
    public final static BiologicalLinkDefinition LINK_MGC_LOW_POS_SENSE           = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.MGC", "Lowest Position Match - Sense" );
    public final static BiologicalLinkDefinition LINK_MGC_ALL_SENSE               = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.MGC", "All Sense Matches" );
    public final static BiologicalLinkDefinition LINK_MGC_LOW_POS_ANTISENSE       = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.MGC", "Lowest Position Match - Antisense" );
    public final static BiologicalLinkDefinition LINK_MGC_ALL_ANTISENSE           = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.MGC", "All Antisense Matches" );
    public final static BiologicalLinkDefinition LINK_ENSEMBL_TRANSCRIPT_LOW_POS  = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.ENSEMBL_TRANSCRIPT", "Lowest Position Match" );
    public final static BiologicalLinkDefinition LINK_ENSEMBL_TRANSCRIPT_ALL      = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.ENSEMBL_TRANSCRIPT", "All Matches" );
    public final static BiologicalLinkDefinition LINK_ENSEMBL_ESTGENE_LOW_POS     = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.ENSEMBL_ESTGENE", "Lowest Position Match" );
    public final static BiologicalLinkDefinition LINK_ENSEMBL_ESTGENE_ALL         = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.ENSEMBL_ESTGENE", "All Matches" );
    public final static BiologicalLinkDefinition LINK_CELEGANS_ALL                = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.CELEGANSPREDTRANSEG", "All Matches" );
    public final static BiologicalLinkDefinition LINK_CELEGANS_LOW_POS_SENSE      = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.CELEGANSPREDTRANSEG", "Lowest Position Match - Sense" );
    public final static BiologicalLinkDefinition LINK_CELEGANS_ALL_SENSE          = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.CELEGANSPREDTRANSEG", "All Sense Matches" );
    public final static BiologicalLinkDefinition LINK_CELEGANS_LOW_POS_ANTISENSE  = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.CELEGANSPREDTRANSEG", "Lowest Position Match - Antisense" );
    public final static BiologicalLinkDefinition LINK_CELEGANS_ALL_ANTISENSE      = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.TagMappingLink", "ca.talralix.discoveryspace.kdom.CELEGANSPREDTRANSEG", "All Antisense Matches" );

    static {
	// The three restriction objects are shared by many definitions; sense and antisense are told
	// apart only by FIELD_ANTISENSE being 2 or 1 respectively.
	BiologicalLinkRestriction low_pos = BiologicalLinkRestriction.createLowestRestriction( TagMappingLink.FIELD_POSITION );
	BiologicalLinkRestriction antisense = BiologicalLinkRestriction.createSetRestriction(TagMappingLink.FIELD_ANTISENSE, new Object[] { new Integer( 1 ) } );
	BiologicalLinkRestriction sense = BiologicalLinkRestriction.createSetRestriction( TagMappingLink.FIELD_ANTISENSE, new Object[] { new Integer( 2 ) } );

	// Each "Lowest Position" strand definition gets both a strand restriction and low_pos, while
	// each "All" strand definition gets only the strand restriction.
	LINK_GADFLY_LOW_POS_ANTISENSE.addLinkRestriction( antisense );
	LINK_GADFLY_LOW_POS_ANTISENSE.addLinkRestriction( low_pos );
	LINK_GADFLY_ALL_ANTISENSE.addLinkRestriction( antisense );
	LINK_GADFLY_LOW_POS_SENSE.addLinkRestriction( sense );
	LINK_GADFLY_LOW_POS_SENSE.addLinkRestriction( low_pos );
	LINK_GADFLY_ALL_SENSE.addLinkRestriction( sense );
	LINK_MGC_LOW_POS_ANTISENSE.addLinkRestriction( antisense );
	LINK_MGC_LOW_POS_ANTISENSE.addLinkRestriction( low_pos );
	LINK_MGC_ALL_ANTISENSE.addLinkRestriction( antisense );
	LINK_MGC_LOW_POS_SENSE.addLinkRestriction( sense );
	LINK_MGC_LOW_POS_SENSE.addLinkRestriction( low_pos );
	LINK_MGC_ALL_SENSE.addLinkRestriction( sense );
	// The two Ensembl targets have no strand variants, so only their lowest-position definitions
	// are restricted.
	LINK_ENSEMBL_TRANSCRIPT_LOW_POS.addLinkRestriction( low_pos );
	LINK_ENSEMBL_ESTGENE_LOW_POS.addLinkRestriction( low_pos );

	LINK_REFSEQ_LOW_POS_ANTISENSE.addLinkRestriction( low_pos );
	LINK_REFSEQ_LOW_POS_ANTISENSE.addLinkRestriction( antisense );
	LINK_REFSEQ_ALL_ANTISENSE.addLinkRestriction( antisense );
	LINK_REFSEQ_LOW_POS_SENSE.addLinkRestriction( sense );
	LINK_REFSEQ_LOW_POS_SENSE.addLinkRestriction( low_pos );
	LINK_REFSEQ_ALL_SENSE.addLinkRestriction( sense );

	LINK_CELEGANS_LOW_POS_ANTISENSE.addLinkRestriction( antisense );
	LINK_CELEGANS_LOW_POS_ANTISENSE.addLinkRestriction( low_pos );
	LINK_CELEGANS_ALL_ANTISENSE.addLinkRestriction( antisense );
	LINK_CELEGANS_LOW_POS_SENSE.addLinkRestriction( sense );
	LINK_CELEGANS_LOW_POS_SENSE.addLinkRestriction( low_pos );
	LINK_CELEGANS_ALL_SENSE.addLinkRestriction( sense );
    }

    /**
     * A single shared empty array, so getActions reports no actions for any Tag.
     */
    private     static BiologicalAction[] __ACTIONS      = new BiologicalAction[] {};

    /**
     * Same order as the codes in tag2int (A=0, C=1, G=2, T=3); link() substitutes each of these at
     * every position.
     */
    private static final char[] BASES = { 'A', 'C', 'G', 'T' };

    /**
     * These labels are shared by all Tag instances; each rendering call overwrites their text, so
     * a returned label shows only the most recent tag rendered.
     */
    private static final JLabel jLabel__summary = new JLabel();
    private static transient JLabel jLabel__property = new JLabel();

    static {
        // Both nested formats become available for exporting Tag data.
        BiologicalData.addExportFormat( Tag.class, TagOnlyFormat.class );
        BiologicalData.addExportFormat( Tag.class, GeneLinkerGoldFormat.class );
    }

    /**
     * Writes one row per tag: the sequence, then one frequency column per library that was
     * catalogued in __headers.
     */
    public static class GeneLinkerGoldFormat extends ExportFormat {

	public final static String FORMAT_NAME = "GeneLinker Gold Format";
	public final static String FILE_EXTENSION = "glg";

	private final static String NEWLINE = System.getProperty( "line.separator" );
	/**
	 * Maps a library identifier string to its display name; header columns come from values() and
	 * row columns from keySet() of this same Hashtable, and both views walk the unmodified table,
	 * so the columns line up.
	 */
	private final Hashtable __headers = new Hashtable();
	/**
	 * Maps a library identifier string to the summed link counts seen in extractInformation, used
	 * as the frequency denominator.
	 */
	private final Hashtable __totalTagCounts = new Hashtable();

	public boolean isRowBased() { return true; }

	/**
	 * The format is row-based only; callers must go through exportRow.
	 */
	public void exportTable( OutputStream stream ) throws IOException {
	    throw new RuntimeException( "Null implementation!   PLEASE USE  exportRow() INSTEAD." );
	}

	public void exportRow( OutputStream stream, BiologicalData tagData ) throws IOException {
	    // Catalogues libraries only while __headers is empty, in practice from the first tag with
	    // library links; later tags' links to libraries outside that set get no column.
	    if( __headers.isEmpty() ) extractInformation( tagData );

	    // Catch each library identifier and its corresponding count for a given tag.
	    Hashtable libIdAndCount = new Hashtable();
	    for( Iterator libraryLinks = tagData.getInteractions( Library.LINK_TAG);
		 libraryLinks.hasNext(); ) {
		BiologicalLink link = (BiologicalLink ) libraryLinks.next();
		String libId = ((Library ) link.getData(tagData)).getIdentifier().toString();
		Integer tagCount = ((Integer ) link.getProperty( Library.TagLink.FIELD_COUNT));
		libIdAndCount.put( libId, tagCount );
	    }

	    // Output the tag followed by frequency.
	    StringBuffer line = new StringBuffer(1000);
	    line.append( tagData.getProperty( FIELD_SEQUENCE ) );
	    for( Iterator libIds = __headers.keySet().iterator(); libIds.hasNext(); ) {
		String libId = (String ) libIds.next();
		Integer tagCount = ((Integer ) libIdAndCount.get( libId ));
		Integer totalTagCount = ((Integer ) __totalTagCounts.get( libId ));
		// Example: a count of 5 in a library totalling 20 gives 0.25, and a library with no link
		// to this tag gives 0.0; a zero total gives NaN or Infinity under double division rather
		// than an exception.
		double tagFreq = ( ( tagCount == null ) ? 0.0 : tagCount.doubleValue() ) / totalTagCount.doubleValue();
		line.append( getDeliminator() ).append(tagFreq );
	    }
	    line.append( System.getProperty( "line.separator" ) );
	    // getBytes uses the platform default charset.
	    stream.write( line.toString().getBytes());
	}

	public void exportHeaders( OutputStream stream ) throws IOException {
	    // Writes nothing until extractInformation has filled __headers, either directly or through
	    // the first exportRow.
	    if( __headers.isEmpty()) return;
	    StringBuffer line = new StringBuffer(1000);
	    for( Iterator libNames = __headers.values().iterator(); libNames.hasNext(); )
	    {
		// The leading delimiter leaves the first header cell empty, above the sequence column.
		line.append( getDeliminator() ).append( libNames.next());
	    }
	    line.append( NEWLINE );
	    stream.write( line.toString().getBytes());
	}

	/**
	 * Adds to the existing maps without clearing them, so each call sums more counts into the
	 * totals and may overwrite names.
	 */
	public void extractInformation( BiologicalData data ) {
	    Iterator libraryLinks = data.getInteractions( Library.LINK_TAG);
	    while( libraryLinks.hasNext()) {
		BiologicalLink link = (BiologicalLink ) libraryLinks.next();
		Library lib = ((Library ) link.getData( data ));
		String libId = lib.getIdentifier().toString();
		// Cataloging header(s).
		String libName = (String ) lib.getProperty( Library.FIELD_IDENTIFIER);
		// Column key is getIdentifier() while the displayed name is the FIELD_IDENTIFIER property;
		// a null name becomes an empty header.
		__headers.put( libId, ( libName == null ) ? "" : libName );
		// Cataloging total tag counts - for calculating frequency.
		Integer count = ((Integer ) link.getProperty( Library.TagLink.FIELD_COUNT ));
		Integer sum = ((Integer ) __totalTagCounts.get( libId ));
		// Example: two links from the tag to one library with counts 3 and 4 give a total of 7; a
		// null count adds 0.
		__totalTagCounts.put( libId,
				      new Integer( ( count == null ? 0 : count.intValue()) +
						   ( sum == null ? 0 : sum.intValue())));
	    }
	}
    }

    /**
     * Writes one sequence per line with no header, so exportHeaders and extractInformation do
     * nothing.
     */
    public static class TagOnlyFormat extends ExportFormat {

	public final static String FORMAT_NAME = "Simple Tag Format";
	public final static String FILE_EXTENSION = "txt";

	private final static String NEWLINE = System.getProperty( "line.separator" );

	public boolean isRowBased() { return true; }

	public void exportTable( OutputStream stream ) throws IOException {
	    throw new RuntimeException( "Null implementation!   PLEASE USE  exportRow() INSTEAD." );
	}

	public void exportRow( OutputStream stream, BiologicalData tagData ) throws IOException {
	    // append(Object) writes "null" if the sequence property is null.
	    String line = new StringBuffer().append( tagData.getProperty( FIELD_SEQUENCE ) ).append( NEWLINE ).toString();
	    stream.write( line.getBytes());
	}

	public void exportHeaders( OutputStream stream ) throws IOException {}
	public void extractInformation( BiologicalData data ) {}
    }

    /**
     * Links of this class are not built by the superclass; Tag.link detects them by link class and
     * creates them itself.
     */
    public static class TagPertubationLink extends RelatedLink {
        public final static Byte SINGLE_BASE_CHANGE = new Byte( (byte) 1 );
        public final static BiologicalField FIELD_TYPE    = BiologicalField.createField( "Pertubation Type", true );
	public TagPertubationLink( BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target ) throws BiologicalDuplicateException { super( def, requestor, target ); }
	public TagPertubationLink( BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target, BiologicalPropertyValue[] required ) throws BiologicalDuplicateException { super( def, requestor, target, required ); }
	public TagPertubationLink( BiologicalLinkDefinition def, BiologicalData requestor, BiologicalData target, BiologicalPropertyValue[] required, boolean suppress_event ) throws BiologicalDuplicateException { super( def, requestor, target, required, suppress_event ); }
	public String getVerb() { return "perturbations of"; }
    }

    public Tag() {}
    /**
     * The sequence object is passed to the SAGE constructor, which may reject it with
     * BiologicalDuplicateException.
     */
    public Tag( Object seq_string  ) throws BiologicalDuplicateException  { super( seq_string  ); }
    /**
     * Requires a non-null sequence, as do compareTo and the property components below.
     */
    public String toString() {return ( getProperty( FIELD_SEQUENCE ) ).toString(); }
    public BiologicalAction[] getActions() { return __ACTIONS; }
    public String identity() { return "SAGE Tag"; }

    /**
     * Only definitions whose link class is TagPertubationLink or a subclass are handled here; all
     * others go to SAGE.link.
     */
    public void link( BiologicalLinkDefinition def, boolean specific ) {
        if( TagPertubationLink.class.isAssignableFrom( def.getLinkClass() )) {
            // Returns early once this definition has been marked complete, so neighbours are
            // generated at most once per definition and specificity.
            if( isInteractionInitialized( def, specific )) return;
            // The definition is replaced by its per-class instance before any link is made, and
            // that instance is the one marked complete.
            def = def.instance( getClass() );

            String sequence = getProperty( FIELD_SEQUENCE ).toString();

            // Link this tag to every tag that differs from it by a single base.
            char[] chars = sequence.toCharArray();
            // Example: "AC" yields 6 neighbours: CC, GC, TC, AA, AG and AT, so a sequence of
            // length L of only A, C, G or T yields 3L links; a position holding any other
            // character gets all four bases substituted.
            for( int i=0; i < chars.length; i ++ ) {
                for( int j=0; j < BASES.length; j++ ) {
                    if( chars[i] != BASES[j] ) {
                        // Each neighbour starts from a fresh copy so earlier substitutions do not
                        // accumulate.
                        char[] newChars = (char[]) chars.clone();
                        newChars[i] = BASES[j];
                        // BiologicalData.instance supplies the Tag for the neighbouring sequence,
                        // which is then linked from this tag under the same definition.
                        Tag t = (Tag) BiologicalData.instance( getClass(), new String( newChars ));
                        BiologicalLink.instance( def, this, t );
                    }
                }
            }
            // Marks the definition complete, so later calls hit the early return above.
            markLinkAsComplete( def );
        } else super.link( def, specific );
    }

    private JLabel _markupSummaryComponent( JLabel jLabel ) {
        // Copies the text of the default sequence component into the given label, so both summary
        // methods show the same text.
        jLabel.setText( ((JLabel ) getPropertyDefaultComponent( FIELD_SEQUENCE )).getText() );
        return jLabel;
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
        // Returns the shared static label, which is rewritten by the next call for any tag.
        if(name.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)) return _markupSummaryComponent( jLabel__summary );
        else throw new UnsupportedOperationException("getDataSummaryRenderingComponent( String ) not defined for " + getClass().getName() + " class and component '" + name + "'");
    }
    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
        // A new label each call, so the caller may keep it.
        if(name.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)) return _markupSummaryComponent( new JLabel() );
        else throw new UnsupportedOperationException("getDataSummaryComponent( String ) not defined for " + getClass().getName() + " class and component '" + name + "'");
    }
    public Component getPropertyComponent( BiologicalField field, BiologicalGUIComponentDefinition name ) {
        // A new label each call showing the sequence in monospace via HTML tt.
        if(field.equals(FIELD_SEQUENCE) && name.equals( BiologicalGUIComponentDefinition.DEFAULT_PROPERTY)) return new JLabel("<html><tt>" + getProperty( FIELD_SEQUENCE ).toString() + "</tt></html>" );
        else return super.getPropertyComponent( field, name );
    }
    public Component getPropertyRenderingComponent( BiologicalField field, BiologicalGUIComponentDefinition name ) {
        if(field.equals(FIELD_SEQUENCE) && name.equals( BiologicalGUIComponentDefinition.DEFAULT_PROPERTY)) {
            // Reuses the one static label, so the value is valid only until the next tag is
            // rendered.
            jLabel__property.setText("<html><tt>" + getProperty( FIELD_SEQUENCE ).toString() + "</tt></html>" );
            return jLabel__property;
        } else return super.getPropertyRenderingComponent( field, name );
    }

    public int compareTo (Object object) {
        // Tags sort lexicographically by sequence string; any other object is compared by
        // toString, and a null argument is not handled.
        if( object instanceof Tag ) return ( getProperty( FIELD_SEQUENCE) ).toString().compareTo( ( ((Tag) object).getProperty( FIELD_SEQUENCE ) ).toString() );
        else return this.toString().compareTo( object.toString()); }

    public int getSpecialCaseRules( BiologicalLinkDefinition def ) {
        // Delegates unchanged to SAGE.
        return super.getSpecialCaseRules( def );
    }

    public Object getProperty(BiologicalField field) {
        // Compared by reference, so only this exact field object triggers the computed code.
        if( field == FIELD_TAG_CODE ) {
            if( _tag_code != null ) return _tag_code;
            else return (_tag_code = new Long( tag2int( getProperty( FIELD_SEQUENCE ).toString()))); } else return super.getProperty(field); }

    public int getInteractionCount( BiologicalLinkDefinition def ) {
        // For the ExpressionComparison tag link, a request the superclass rejects with
        // IllegalBiologicalRequestException counts as 0 interactions; any other definition lets
        // that exception propagate.
        if( ExpressionComparison.LINK_TAG.equivalentTo( def )) {
            try  { return super.getInteractionCount( def ); }
            catch( IllegalBiologicalRequestException ex ) {
                return 0;
            }
        } else {
            return super.getInteractionCount( def );
        }
    }

    /**
     * Holds 4^(16-i) at index i: index 0 is 4294967296 and index 16 is 1, so position i of a tag
     * has the weight of place i in a 17-digit base-4 number.
     */
    private static final long[] _powersOf4;
    static {
        // Calculate powers of 4 (in reverse) for tags of up to 17 bases.
        _powersOf4 = new long[17];
        _powersOf4[_powersOf4.length-1] = 1;
        for( int i=_powersOf4.length-2; i >= 0; i-- ) _powersOf4[i] = _powersOf4[i+1] * 4;
    }

    /**
     * The first base always takes the 4^16 weight, so shorter tags are valued as if padded with
     * trailing A; "C" and "CA" both give 4294967296, and the empty string gives 0.
     */
    public static long tag2int( String tagSeq ) {
        int len = tagSeq.length();
        // More than 17 characters would run past the table; the largest value, 17 T's, is 4^17-1 =
        // 17179869183, which fits in a long.
        if( len > _powersOf4.length ) throw new RuntimeException( "Tag Sequence too large" );
        long sum = 0;
        for( int i=0; i < len; i++ ) {
            switch( tagSeq.charAt( i ) ){
              case 'C':
              case 'c':
                // Case-insensitive: lower-case letters map to the same codes as upper-case.
                sum += 1 * _powersOf4[i];
                break;
              case 'G':
              case 'g':
                sum += 2 * _powersOf4[i];
                break;
              case 'T':
              case 't':
                sum += 3 * _powersOf4[i];
		// Fall-through
              case 'A': // Adenine == 0
              // A adds nothing, so falling through from T leaves its contribution unchanged.
              case 'a':
                break;
              default:
                // Any other character, such as N or a space, aborts the conversion.
                throw new RuntimeException( "Tag Sequence contains invalid letter: " + tagSeq.charAt(i));
            }
        }
        return sum;
    }
}
