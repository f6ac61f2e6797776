/*
 * Models a named comparison between groups of SAGE libraries and exports it either as a
 * tag-by-library table or as XML. The one-argument constructor stores a two-dimensional Library
 * array as the primary key. It engages the object under a name that no other engaged comparison
 * holds, then init links each library with an axis label taken from its row. setProperty renames
 * on name clashes by bumping a trailing number. Both nested exporters need extractInformation to
 * run before exportTable, which then writes from the libraries or comparison that call captured.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.HierarchyLink;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interactions between Libraries
 */
public class LibraryComparison extends SAGE {

    /**
     * A unique identifier for this library object.
     */
    public static final BiologicalField FIELD_PRIMARY;
    static {
        // Hidden from display; its value is the Library[][] that init reads back and casts, so it
        // must hold that array type.
        FIELD_PRIMARY = BiologicalField.createField("Primary Key",
                                                    String.class,
                                                    "A unique identifier for this library object.",
                                                    false);
        FIELD_PRIMARY.hide();
    }

    /**
     * A name for the comparison.
     */
    public static final BiologicalField FIELD_NAME;
    static {
        FIELD_NAME = BiologicalField.createField(true,
                                                 "Name",
                                                 String.class,
                                                 "A name for the comparison.",
                                                 true);        
    }
    
    /**
     * A description of the comparison.
     */
    public static final BiologicalField FIELD_DESCRIPTION = BiologicalField.createField("Description",
                                                                                       String.class,
                                                                                       "A description of the comparison.",
                                                                                       true);
    
    public static final BiologicalField FIELD_NAME_X;
    static {
        // Label for the first axis; init sets it to "Group 1" for new comparisons.
        FIELD_NAME_X = BiologicalField.createField("X-axis Label",
                                                   String.class,
                                                   "A name for the profile's x axis.",
                                                   false);        
    }

    public static final BiologicalField FIELD_NAME_Y;
    static {
        // Label for the second axis; init sets it to "Group 2" for new comparisons.
        FIELD_NAME_Y = BiologicalField.createField("Y-axis Label",
                                                   String.class,
                                                   "A name for the profile's y axis.",
                                                   false);        
    }

    public static final BiologicalField FIELD_FILENAME;
    static {
        FIELD_FILENAME = BiologicalField.createField("Filename",
                                                     String.class,
                                                     "If the comparison has been imported, this will be the filename.",
                                                     false);
        // Kept hidden and marked mutable; init starts it at BiologicalData.BLANK_ENTRY.
        FIELD_FILENAME.hide();
        FIELD_FILENAME.setMutable(true);
    }

    /**
     * Links this comparison to the libraries it compares.
     */
    public static final BiologicalLinkDefinition LINK_LIBRARY;
    static {
        // The link class and target type are given as fully qualified name strings, so renaming
        // LibraryLink or Library means changing these strings too.
        LINK_LIBRARY = BiologicalLinkDefinition.createDefinition(
                "ca.talralix.discoveryspace.sage.kdom.LibraryComparison$LibraryLink",
                "ca.talralix.discoveryspace.sage.kdom.Library");
        LINK_LIBRARY.setTargetToParentRule(2);
        // Registers both nested exporters for this class once, when the class is first
        // initialized, after LINK_LIBRARY exists.
        addExportFormat(LibraryComparison.class, GeneLinkerGoldFormat.class);
        addExportFormat(LibraryComparison.class, XMLFormat.class);
    }
    
    public LibraryComparison() { super(); }
    /**
     * Expects libraries to be a Library[][] whose row 0 is the x group and row 1 the y group.
     * While engage throws BiologicalDuplicateException, the name is changed to "Unnamed 1",
     * "Unnamed 2" and so on, and engage is retried. The loop ends only when a free name is found.
     * init runs afterwards, so the links belong to the engaged object.
     */
    public LibraryComparison( Object libraries ) throws BiologicalDuplicateException { 
        setInitializationProperty(FIELD_PRIMARY,libraries);
        setInitializationProperty(FIELD_NAME,"Unnamed");
        int count = 1;
        while( true ) {
            try {
                this.engage();
                break;
            } catch (BiologicalDuplicateException ex) {
                setInitializationProperty(FIELD_NAME,"Unnamed " + count);
                count++;
            }
        }
        init();
    }
    private void init() {
        setInitializationProperty( FIELD_NAME_X, "Group 1" );
        setInitializationProperty( FIELD_NAME_Y, "Group 2" );
        // Only the constructor calls init, and it has already set a name, so this check keeps that
        // name.
        if ( getProperty( FIELD_NAME ) == null )
            setInitializationProperty( FIELD_NAME, "Unnamed" );
        setInitializationProperty( FIELD_FILENAME, BiologicalData.BLANK_ENTRY );
        Library[][] libraries = (Library[][]) getProperty(FIELD_PRIMARY);
        for( int i = 0; i < libraries.length; i++ ) {
            // Rows past the first two get "AXIS_" plus the row index minus one, so row 2 gives
            // "AXIS_1" and row 3 gives "AXIS_2". Rows 0 and 1 are overwritten to "x" and "y",
            // matching LibraryLink.AXIS_X and AXIS_Y.
            String axis = "AXIS_" + (i-1);
            if ( i == 0 ) axis = "x";
            if ( i == 1) axis = "y";
            for( int j = 0; j < libraries[i].length; j++ ) {
                Library library = libraries[i][j];
                try {
                    // If the link constructor reports a duplicate, the exception is swallowed and
                    // the loop moves on to the next library without failing construction.
                    new LibraryLink( 
                        LINK_LIBRARY, this, library,
                        new BiologicalPropertyValue[] { 
                            BiologicalPropertyValue.instance( LibraryLink.FIELD_AXIS, axis ) 
                        } 
                    );
                } catch( BiologicalDuplicateException ex ) { }
                // Runs once per library, including after a swallowed duplicate.
                markLinkAsComplete( LINK_LIBRARY );
            }
        }
    }

    /**
     * 
     * @return The user's name of choice for this LibraryComparison (it's nickname).
     */
    public String toString() {
        // Throws NullPointerException when no name is set; the one-argument constructor always
        // sets one.
        return getProperty( FIELD_NAME ).toString();
    }
    
	/**
	 * Returns the identity of the object, in other words, it's type and its relation to the
     * other KDOM objects.
	 */
	public String identity() {
		return "SAGE Library Comparison";
	}
    
    /**
     * Captures the digits at the very end of a name, for example "3" in "Set 3"; a name without
     * trailing digits does not match.
     */
    private static final Pattern PATTERN_NAME = Pattern.compile( "(\\d+)$" );
    /**
     * Only names are intercepted. When another engaged comparison already holds the requested
     * name, a new candidate is built and passed through setProperty again, so it is checked once
     * more. A chain of clashes is therefore resolved step by step until a free name is reached.
     */
    public Object setProperty( BiologicalField field, Object value, boolean allowOverwrite ) { 
        if ( field.equals( FIELD_NAME ) ) {
            Iterator iter = BiologicalData.getAll( LibraryComparison.class ).iterator();
            while( iter.hasNext() ) {
                LibraryComparison c = (LibraryComparison) iter.next();
                // The c != this test keeps an object setting its own current name from being seen
                // as a clash.
                if ( c != this && c.getProperty( FIELD_NAME ).equals( value ) ) {
                    String otherDesc = c.getProperty( FIELD_NAME ).toString();
                    Matcher matcher = PATTERN_NAME.matcher( otherDesc );
                    if ( matcher.find() ) {
                        // The trailing number is incremented, so "Set 3" becomes "Set 4". A
                        // trailing number beyond int range makes Integer.valueOf throw
                        // NumberFormatException.
                        return setProperty( field, matcher.replaceFirst( String.valueOf( Integer.valueOf( matcher.group(1) )+1 ) ) );
                    } else {
                        // A name without trailing digits gets " 2" appended, so "Set" becomes "Set
                        // 2". If "Set 2" is also taken, the next pass bumps it to "Set 3".
                        return setProperty( field, value.toString() + " 2", allowOverwrite );
                    }
                } 
            }
        }
        // Reached by every field other than the name, and by names that no other comparison uses.
        return super.setProperty( field, value, allowOverwrite ); 
    }
    
    /**
     * One label is shared by all instances. Each rendering call overwrites its text, so it shows
     * only the most recently rendered comparison.
     */
    private static final JLabel jLabel__summary = new JLabel();  
    private JLabel _markupSummaryComponent( JLabel jLabel ) {
        // Copies the text from the name field's default component, which must be a JLabel or the
        // cast throws ClassCastException.
        jLabel.setText(((JLabel)getPropertyDefaultComponent(FIELD_NAME)).getText());
        return jLabel;
    }
    /**
     * Only DEFAULT_SUMMARY is supported; any other definition throws
     * UnsupportedOperationException. The label returned is the shared static one, so a caller
     * should not hold on to it.
     */
    public Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ) {
        if ( name.equals( BiologicalGUIComponentDefinition.DEFAULT_SUMMARY ) ) {
            return _markupSummaryComponent( jLabel__summary ); 
        } else {
            throw new UnsupportedOperationException(
                "getDataSummaryRenderingComponent( String ) not defined for " + 
                this.getClass().getName() + " class and component '" + name + "'"
            );
        }
    }
    
    /**
     * Unlike the rendering variant, this builds a fresh JLabel on each call, so the result can be
     * kept without later calls changing its text.
     */
    public Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ) {
        if ( name.equals( BiologicalGUIComponentDefinition.DEFAULT_SUMMARY ) ) {
            JLabel tmp = new JLabel();
            return _markupSummaryComponent( tmp ); 
        } else {
            throw new UnsupportedOperationException(
                "getDataSummaryComponent( String ) not defined for " + 
                this.getClass().getName() + " class and component '" + name + "'"
            );
        }
    }
    
    /**
     * Defines the behaviour with respect to other data objects of this type
     */
    public int compareTo( Object obj ) {
		// Reports every pair as equal, so ordering by this method never puts one comparison before
		// another.
		return 0;
    }


	/**
	 *This inner class is the link that connects a profile to its library pairs.  Data is stored
	 *in the 'AXIS' field as an should be an axis.
	 *@see FIELD_AXIS
	 */
	public static class LibraryLink 
        extends HierarchyLink 
    {
		/**
		 * Defines the  which axis the library is to be drawn on.  
		 */
		public static final String AXIS_X = "x";
		/**
		 * Defines the  which axis the library is to be drawn on.  
		 */
		public static final String AXIS_Y = "y";

        /**
		 * Defines the  which axis the library is to be drawn on.  
		 */
		public static final BiologicalField FIELD_AXIS  = BiologicalField.createField("Axis", String.class, true);
		
		/**
		 * Passes straight through to HierarchyLink; init uses the four-argument form to set
		 * FIELD_AXIS on each link.
		 */
		public LibraryLink( BiologicalLinkDefinition definition, BiologicalData initiator, BiologicalData target ) throws BiologicalDuplicateException { super( definition, initiator, target ); }
		public LibraryLink( BiologicalLinkDefinition definition, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] required ) throws BiologicalDuplicateException { super( definition, initiator, target, required ); }
		public LibraryLink( BiologicalLinkDefinition definition, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] required, boolean suppress_checks ) throws BiologicalDuplicateException { super( definition, initiator, target, required, suppress_checks ); }
    }
    
    
    /**
     * Builds a table with one row per tag sequence and one column per linked library, holding
     * counts, frequencies or log frequencies according to __mode. extractInformation fills the
     * headers, the per-tag count rows and the column sums; exportHeaders and exportTable then
     * write them.
     */
    public static class GeneLinkerGoldFormat extends ExportFormat {

        /**
         * Platform line separator, so line endings follow the host system.
         */
        private static final String NEWLINE = System.getProperty("line.separator");
        
        public static final String FORMAT_NAME     = "GeneLinker Gold Format";
        public static final String FILE_EXTENSION  = "glg";
        
        /**
         * LOG_OF_FREQ_MODE means the values will be printed in the exported table as,
         * ln( Tag_count / (sum of all tag counts in the library) ), with a
         * tag count of 0 taken as 1.
         */
        public static final int LOG_OF_FREQ_MODE = 0;
        
        /**
         * FREQ_MODE means the values will be printed in the exported table as,
         * Tag_count / (sum of all tag counts in the library)
         */
        public static final int FREQ_MODE        = 1; 
        
        /**
         * COUNT_MODE means the values will be printed in the exported table as,
         * Tag_count
         */
        public static final int COUNT_MODE       = 2; 
        
        /**
         * Default mode for this export method
         */
        private static final int DEFAULT_MODE = LOG_OF_FREQ_MODE; 
        
        /**
         * Determines which values will be printed in the exported table.
         * Defaults to DEFAULT_MODE
         */
        private int __mode = DEFAULT_MODE;

        /**
         * Sets the printing mode, only accepts:
         *      COUNT_MODE 
         *      FREQ_MODE 
         *      LOG_OF_FREQ_MODE
         * Any other value selects DEFAULT_MODE.
         * 
         * @param mode  One of COUNT_MODE, FREQ_MODE, LOG_OF_FREQ_MODE
         */
        public void setMode( int mode ) {
            if ( mode == COUNT_MODE || mode == FREQ_MODE || mode == LOG_OF_FREQ_MODE )
                __mode = mode;
            else
                __mode = DEFAULT_MODE;
        }
        
        /**
         * Headers for the table should be column names...
         */
        private String[] __headers = null;
        
        /**
         * We will need to build a table of tags vs. compared libraries
         * This hashtable will be used during the extractInformation()
         * method
         */
        private Hashtable __tagCountsTable = null;
        
        /**
         * We will need to record the sum of all counts in every library for the
         * frequencies of tags to be calculated.  Also used in the extractInformation()
         * method.
         */
        private int[] __tagCountsSums = null;
        
        /**
         * Returns false, matching exportRow, which always throws, and exportTable, which writes
         * everything at once.
         */
        public boolean isRowBased() { return false; }
        
        /**
         * Not implemented.  Use exportTable() instead.
         */
        public void exportRow( OutputStream out, BiologicalData obj ) throws IOException {
            throw new RuntimeException( "Null implementation!   PLEASE USE  exportTable() INSTEAD." );
        }
        
        /**
         * Prints the entire table to the provided OutputStream
         */
        public void exportTable( OutputStream stream ) throws IOException {
            // The table stays null until extractInformation has run.
            if ( __tagCountsTable == null )
                throw new RuntimeException( "First use extractInformation() to create headers for export." );
            
            // Buffered in 2048-byte chunks and flushed at the end but not closed, so the caller's
            // stream stays open.
            BufferedOutputStream out = new BufferedOutputStream( stream, 2048 );
            // Rows come out in Hashtable iteration order, not sorted by sequence. Each row's
            // columns follow the header order fixed in extractInformation.
            Iterator tagCountsRows = __tagCountsTable.entrySet().iterator();
            while( tagCountsRows.hasNext() ) {
                Map.Entry tagCountsRow = (Map.Entry) tagCountsRows.next();
                String tagSeq = (String) tagCountsRow.getKey();
                int[] tagCounts = (int[]) tagCountsRow.getValue();
                StringBuffer line = new StringBuffer( 512 );
                line.append( tagSeq );
                for( int i = 0; i < tagCounts.length; i++ ) {
                    line.append( getDeliminator() );
                    switch( __mode ) {
                        case LOG_OF_FREQ_MODE:
                            // A zero count is raised to 1 so the log stays finite. With a column
                            // sum of 1000, a zero count gives ln(1/1000) ≈ -6.91, and a count of 5
                            // gives ln(0.005) ≈ -5.30.
                            int tagCount = tagCounts[i]==0?1:tagCounts[i];
                            line.append(Math.log( (double)tagCount / (double)__tagCountsSums[i] ));
                            break;
                        case FREQ_MODE:
                            // For example, 5 out of 1000 tags gives 0.005, and a zero count stays
                            // 0.0.
                            line.append( (double)tagCounts[i] / (double)__tagCountsSums[i] );
                            break;
                        case COUNT_MODE:
                            line.append( tagCounts[i] );
                            break;
                    }
                }
                line.append( NEWLINE );
                // getBytes encodes with the platform default charset.
                out.write( line.toString().getBytes() );
            }
            out.flush();
        }
        
        /**
         * Each library name is preceded by a delimiter, so the first cell is empty, sitting above
         * the tag-sequence column. __headers is null until extractInformation runs.
         */
        public void exportHeaders( OutputStream out ) throws IOException {
            if ( __headers == null )
                throw new RuntimeException( "No headers are set! First use extractInformation() to create headers for export." );
            StringBuffer line = new StringBuffer( 1024 );
            for( int i = 0; i < __headers.length; i++ )
                line.append( getDeliminator() ).append( __headers[i] );
            line.append( NEWLINE );
            out.write( line.toString().getBytes() );
        }
        
        /**
         * call before exportHeaders or exportTable; sets up the headers
         * as __headers, and the library counts in __tagCountsTable and 
         * __tagCountsSums
         * PRECONDITIONS: libraryComparison is of type LibraryComparison
         */
        public void extractInformation( BiologicalData libraryComparison ) {
            // Any BiologicalData other than a LibraryComparison throws ClassCastException here.
            LibraryComparison libComp = (LibraryComparison) libraryComparison;
            // Column order follows this list, and every structure below is sized to its length.
            Vector libraries = new Vector( libComp.getInteractionDataList( LINK_LIBRARY ) );
            final int NUM_COLUMNS = libraries.size();
            
            /* init the data structure */
            __headers = new String[ NUM_COLUMNS ];                           
            __tagCountsSums = new int[ NUM_COLUMNS ];
            // All three fields are replaced on each call, so the exporter can be reused for
            // another comparison without mixing counts.
            __tagCountsTable = new Hashtable();
            int column = 0;
            for( Iterator iter = libraries.iterator(); iter.hasNext(); column++ ) {
                Library lib = (Library) iter.next();
                String libName = (String) lib.getProperty( Library.FIELD_IDENTIFIER );
                // A library without an identifier gets an empty header cell.
                __headers[column] = libName==null?"":libName;
                Iterator tagLinks = lib.getInteractions( Library.LINK_TAG );
                while( tagLinks.hasNext() ) {
                    BiologicalLink link = (BiologicalLink) tagLinks.next();
                    Tag tag = (Tag) link.getData( lib );
                    String tagSeq = (String) tag.getProperty(Tag.FIELD_SEQUENCE);
                    Integer countObj =  (Integer) link.getProperty(Library.TagLink.FIELD_COUNT);
                    // A link without a count adds 0 but still creates a row for the tag.
                    int tagCount = countObj == null?0:countObj.intValue();
                    int[] tagCountsRow = (int[])__tagCountsTable.get( tagSeq );
                    if ( tagCountsRow == null )
                        tagCountsRow = new int[ NUM_COLUMNS ];
                    // Using += lets several links to the same sequence in one library add up
                    // instead of overwriting each other.
                    tagCountsRow[column] += tagCount;
                    __tagCountsSums[column] += tagCount;
                    // The put is needed for a new row; for an existing row it stores the same
                    // array again.
                    __tagCountsTable.put( tagSeq, tagCountsRow );
                }
            }
        }
    }
    
    /**
     * Writes a captured comparison as an indented XML document. extractInformation stores the
     * comparison, and exportTable builds a DOM tree from it and serializes the tree to the stream.
     */
    public static class XMLFormat extends BiologicalData.ExportFormat {        
        public static final String FORMAT_NAME = "eXtended Markup Language";
        public static final String FILE_EXTENSION = "xml";
        
        /**
         * Stays null until extractInformation runs, and exportTable refuses to proceed without it.
         */
        private LibraryComparison __libraryComparison = null;
        
        public void extractInformation( BiologicalData libraryComparison ) {
            __libraryComparison = (LibraryComparison) libraryComparison;
        }
        
        public boolean isRowBased() { return false; }

        public void exportTable( OutputStream outstream ) throws IOException {
            if ( __libraryComparison == null )
                throw new RuntimeException("Please first call extractInformation()");

            Document doc = null;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch( Exception ex ) {
                // Parser setup failures become an IOException that carries only the original
                // message.
                throw new IOException( ex.getMessage() );
            }
            
            // The export is limited to the three listed link definitions, which cover comparison
            // to library, library to tag, and the ExpressionComparison tag links.
            Element setXML = __libraryComparison.exportXML( 
                doc, 
                new BiologicalLinkDefinition[] {
                    ExpressionComparison.LINK_TAG, LibraryComparison.LINK_LIBRARY, Library.LINK_TAG 
                }
            );
            // The returned element becomes the document root before serialization.
            doc.appendChild( setXML );
            
            StreamResult result = new StreamResult( outstream );
            DOMSource source = new DOMSource( setXML );
            
            // An identity stylesheet that copies the input unchanged; its output element asks for
            // indentation of two spaces per level through the Xalan indent-amount attribute.
            String styleString = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<xsl:stylesheet version=\"1.0\" xmlns:xalan=\"http://xml.apache.org/xslt\" " + 
                "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" + 
                "<xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"2\" />" + 
                "<xsl:template match=\"/\"><xsl:copy-of select=\".\"/></xsl:template>" +
                "</xsl:stylesheet>";

            // Both configuration and transform failures are rethrown as IOException with only the
            // message kept.
            try {   
                Transformer transformer = 
                    TransformerFactory.newInstance().newTemplates( 
                        new StreamSource( 
                            new StringReader( styleString )
                        ) 
                    ).newTransformer();
                transformer.transform( source, result );
            } catch( TransformerConfigurationException ex ) {
                throw new IOException( ex.getMessage() );
            } catch( TransformerException ex ) {
                throw new IOException( ex.getMessage() );
            }
        }

        /**
         * Does nothing, because the XML document has no separate header part.
         */
        public void exportHeaders( OutputStream tos ) throws IOException { }

        /**
         * Always throws; this format supports only whole-table export.
         */
        public void exportRow( OutputStream tos, BiologicalData obj ) throws IOException {
            throw new RuntimeException("Null implementation!   PLEASE USE  exportTable() INSTEAD.");
        }
    }
}
