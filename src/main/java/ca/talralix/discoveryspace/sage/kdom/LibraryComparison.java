/*
 * Models a comparison of SAGE libraries grouped on axes, and exports it. The one-argument
 * constructor takes a Library[][] primary key and engages the object under a unique default name.
 * init then links each library with a LibraryLink whose Axis property records the library's outer
 * index. setProperty keeps names distinct among LibraryComparison instances by bumping a trailing
 * number. Two nested export formats read the linked libraries: GeneLinkerGoldFormat builds a
 * tag-by-library count table, and XMLFormat serializes the object graph as indented XML; both need
 * extractInformation before any export call.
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
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LibraryComparison extends SAGE {

  /**
   * init casts this field's value to Library[][], so any other value type fails there with
   * ClassCastException.
   */
  public static final BiologicalField FIELD_PRIMARY =
    BiologicalField.createField( "Primary Key", String.class,
                                 "A unique identifier for this library object.", false );

  public static final BiologicalField FIELD_NAME =
    BiologicalField.createField( true, "Name", String.class,
                                 "A name for the comparison.", true );

  public static final BiologicalField FIELD_DESCRIPTION =
    BiologicalField.createField( "Description", String.class,
                                 "A description of the comparison.", true );

  public static final BiologicalField FIELD_NAME_X =
    BiologicalField.createField( "X-axis Label", String.class,
                                 "A name for the profile's x axis.", false );

  public static final BiologicalField FIELD_NAME_Y =
    BiologicalField.createField( "Y-axis Label", String.class,
                                 "A name for the profile's y axis.", false );

  /**
   * Hidden and made mutable in the static block; init fills it with BLANK_ENTRY.
   */
  public static final BiologicalField FIELD_FILENAME =
    BiologicalField.createField( "Filename", String.class,
                                 "If the comparison has been imported, this will be the filename.", false );

  /**
   * Links a comparison to its Library objects through LibraryLink; both export formats read the
   * libraries back through this definition.
   */
  public static final BiologicalLinkDefinition LINK_LIBRARY = 
    BiologicalLinkDefinition.createDefinition(LibraryLink.class.getName(),
                                              Library.class.getName()); 

  static {
    FIELD_PRIMARY.hide();

    FIELD_FILENAME.hide();
    FIELD_FILENAME.setMutable( true );

    LINK_LIBRARY.setTargetToParentRule ( 2 );

    // These registrations run once at class load, before any instance exists, and make both nested
    // formats available for this class.
    BiologicalData.addExportFormat( LibraryComparison.class, GeneLinkerGoldFormat.class );
    BiologicalData.addExportFormat( LibraryComparison.class, XMLFormat.class );
  }

  /**
   * Link from a comparison to one library, carrying the required Axis property that init sets to
   * "x", "y" or "AXIS_n"; the constructors only delegate to HierarchyLink.
   */
  public static class LibraryLink extends HierarchyLink {

    public static final String AXIS_X = "x";
    public static final String AXIS_Y = "y";

    public static final BiologicalField FIELD_AXIS =
      BiologicalField.createField( "Axis",
                                   String.class, true );

    public LibraryLink( BiologicalLinkDefinition definition,
			BiologicalData requestor, BiologicalData target )
      throws BiologicalDuplicateException{

      super( definition, requestor, target );
    }

    public LibraryLink( BiologicalLinkDefinition definition,
			BiologicalData requestor, BiologicalData target,
			BiologicalPropertyValue[] required )
      throws BiologicalDuplicateException{
      
      super( definition, requestor, target, required );
    }

    public LibraryLink( BiologicalLinkDefinition definition,
			BiologicalData requestor, BiologicalData target,
			BiologicalPropertyValue[] required, boolean fromQuery )
      throws BiologicalDuplicateException{
      
      super( definition, requestor, target, required, fromQuery );
    }
  }

  public LibraryComparison() {
    super();
  }

  /**
   * Sets the primary key and default name, then calls engage until it stops reporting a duplicate,
   * renaming to "Unnamed 1", "Unnamed 2" and so on. For example, if "Unnamed" and "Unnamed 1"
   * exist, the third try with "Unnamed 2" succeeds. init runs only after a successful engage.
   */
  public LibraryComparison( Object o ) throws BiologicalDuplicateException {
    super();

    setInitializationProperty(FIELD_PRIMARY, o);
    setInitializationProperty(FIELD_NAME, "Unnamed");

    int n = 1;
    //continue to generate unique names for the profile
    while( true ){
      try{
        this.engage();
      }catch ( BiologicalDuplicateException e ){
        setInitializationProperty( FIELD_NAME, "Unnamed " + String.valueOf(n++) );
        continue;
      }
      break;
    }

    this.init();
  }

  /**
   * Fills the axis-label and filename defaults, then walks the Library[][] primary key: the outer
   * index picks the axis and the inner index the library. An empty outer array creates no links.
   */
  private void init(){
    
    setInitializationProperty( FIELD_NAME_X, "Group 1" );
    setInitializationProperty( FIELD_NAME_Y, "Group 2" );
    if( getProperty( FIELD_NAME ) == null )
      setInitializationProperty( FIELD_NAME, "Unnamed" );
    setInitializationProperty( FIELD_FILENAME, BiologicalData.BLANK_ENTRY );

    Library[][] inputLibraries = (Library[][] )getProperty( this.FIELD_PRIMARY );

    for(int x=0;x<inputLibraries.length;x++){

      // Outer indexes past 1 get "AXIS_" plus the index minus one, e.g. x = 2 gives "AXIS_1" and x
      // = 3 gives "AXIS_2"; indexes 0 and 1 are overwritten with "x" and "y" below.
      String axis = "AXIS_" + String.valueOf(x-1);
      if( x == 0 ) axis = LibraryLink.AXIS_X;
      if( x == 1 ) axis = LibraryLink.AXIS_Y;

      for(int y=0;y<inputLibraries[x].length;y++){

	Library lib = inputLibraries[x][y];

	// A library already linked, for instance listed twice or on two axes, raises
	// BiologicalDuplicateException and is skipped.
	try{
	  //add each library to the comparison as a LibraryLink
	  new LibraryLink(LINK_LIBRARY,this,lib,
      new BiologicalPropertyValue[]{
        BiologicalPropertyValue.instance( LibraryLink.FIELD_AXIS, axis )
      });
	}catch(BiologicalDuplicateException e){
	  //duplicate links are ignored
        }

        // Called after every library rather than once per comparison; an axis with an empty inner
        // array never reaches it.
        markLinkAsComplete( LINK_LIBRARY );
      }
    }
  }

  /**
   * Throws NullPointerException if the name property is null.
   */
  public String toString() {
     return getProperty( FIELD_NAME ).toString();
  }

  //******************* BiologicalData Overwrite ************************

  public String identity() {
    return "SAGE Library Comparison";
  }

  /**
   * When FIELD_NAME is set to a value another comparison already has, the value is changed before
   * storing: a trailing number in that name is incremented, otherwise " 2" is appended. With "Run
   * 2" taken, setting "Run 2" passes "Run 3" to the two-argument setProperty. With "Run" taken,
   * this method recurses with "Run 2" and the same overwrite flag, which checks again and may bump
   * further.
   */
  public Object setProperty( BiologicalField property, Object value, boolean overwrite ){
    //check for duplicates if attempting to set the name
    if( property.equals(FIELD_NAME) ){

      for( Iterator iter = this.getAll( LibraryComparison.class ).iterator();
	   iter.hasNext(); ){

	LibraryComparison b = ( LibraryComparison )iter.next();
	// Every other comparison must have a non-null name here, or getProperty(...).equals throws
	// NullPointerException.
	if( b != this && b.getProperty(FIELD_NAME).equals(value) ){
	  String s = b.getProperty(FIELD_NAME).toString();
	  Matcher m = PATTERN_NAME.matcher(s);
	  if( m.find() ){
	    return setProperty( property,
				m.replaceFirst( String.valueOf( Integer.valueOf( m.group(1) ).intValue()+1 ) ) );
	  }else{
	    return setProperty( property, value.toString() + " 2", overwrite );
	  }
        }
      }
    }
    return super.setProperty( property, value, overwrite );
  }

  /**
   * One label is shared by every instance; each call to getDataSummaryRenderingComponent
   * overwrites its text, so a returned label shows only the latest call.
   */
  private static final JLabel jLabel__summary = new JLabel();

  /**
   * Captures the trailing run of digits in a name, which setProperty increments.
   */
  private static final Pattern PATTERN_NAME = Pattern.compile("(\\d+)$"); 
  
  /**
   * Copies the text of the name field's default component onto the given label; that component
   * must be a JLabel or the cast fails.
   */
  private JLabel _markupSummaryComponent( JLabel label ){

    label.setText( ( ( JLabel )getPropertyDefaultComponent( FIELD_NAME ) ).getText() );

    return label;
  }

  /**
   * Returns the shared label for DEFAULT_SUMMARY, which suits renderers that paint it and let it
   * go; any other definition throws.
   */
  public Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ){

    if( name.equals( BiologicalGUIComponentDefinition.DEFAULT_SUMMARY ) )
      return _markupSummaryComponent( jLabel__summary );

    else
      throw new UnsupportedOperationException("getDataSummaryRenderingComponent( String ) not defined for "
					      + this.getClass().getName() + " class and component '" + name + "'");
  }

  /**
   * Unlike the rendering variant, this builds a new label per call, so the caller may keep it.
   */
  public Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ){

    if( name.equals( BiologicalGUIComponentDefinition.DEFAULT_SUMMARY ) ){

      JLabel label = new JLabel();

      return _markupSummaryComponent( label );
    }
    else 
      throw new UnsupportedOperationException("getDataSummaryComponent( String ) not defined for "
					      + this.getClass().getName() + " class and component '" + name + "'");
  }

  /**
   * Every pair compares equal, so a stable sort leaves comparisons in their input order.
   */
  public int compareTo(Object obj) {
    return 0;//can't order profiles
  }
  
  /*****************************************************************
   *
   *  Class representing the GeneLinkerGoldFormat
   *
   *****************************************************************/
  public static class GeneLinkerGoldFormat extends BiologicalData.ExportFormat {

    private static final String NEWLINE = System.getProperty("line.separator");

    public static final String FORMAT_NAME = "GeneLinker Gold Format";
    public static final String FILE_EXTENSION = "glg"; //GeneLinker Gold format

    /**
     * Modes for exportTable: the raw count, count divided by the library total, or the natural log
     * of that fraction.
     */
    public static final int LOG_OF_FREQ_MODE = 0;
    public static final int FREQ_MODE = 1;
    public static final int COUNT_MODE = 2;

    private static final int DEFAULT_MODE = LOG_OF_FREQ_MODE;

    /**
     * Selects how exportTable turns a count into a value; see setMode.
     */
    private int __mode           = DEFAULT_MODE; //default is log(frequency)

    /**
     * Set by extractInformation; its column order matches __tagCountsSums and each row array.
     */
    private String[] __headers      = null;
 
    /**
     * Hashtable iteration order is unspecified, so exported rows are not sorted by tag.
     */
    private Hashtable __tagCountsTable = null; //rows of per-library tag counts keyed by tag sequence
    /**
     * Total count per library column, the denominator of both frequency modes.
     */
    private int[] __tagCountsSums      = null;

    /**
     * Any value other than the three mode constants falls back to LOG_OF_FREQ_MODE.
     */
    public void setMode(int mode){
      if( mode == COUNT_MODE ||
	  mode == FREQ_MODE ||
	  mode == LOG_OF_FREQ_MODE )
	__mode = mode;
      else
	__mode = DEFAULT_MODE;
    }

    /**
     * LibraryComparison columns == Libraries,  so not row based.
     */
    public boolean isRowBased(){ return false; }

    /**
     * LibraryComparison columns == Libraries,  so not row based.
     */
    public void exportRow(OutputStream os, BiologicalData libComp)
      throws IOException{
      // Since isRowBased is false, export goes through exportTable, and this always throws.
      throw new RuntimeException("Null implementation!   PLEASE USE  exportTable() INSTEAD.");
    }

    /**
     * Requires extractInformation first. Writes each row as the tag sequence followed by
     * delimiter-prefixed values, encoded in the platform default charset. The stream is wrapped in
     * a buffer and flushed but not closed, so the caller still owns os.
     */
    public void exportTable(OutputStream os) throws IOException {
      if( __tagCountsTable == null ){
	throw new RuntimeException("First use extractInformation() to create headers for export.");
      }
	
      BufferedOutputStream bos = new BufferedOutputStream(os, 2048);
      Iterator tagCountsRows   = __tagCountsTable.entrySet().iterator();

      while( tagCountsRows.hasNext() ){
	Map.Entry tagCountsRow = (Map.Entry) tagCountsRows.next();
	String tagSeq          = (String) tagCountsRow.getKey();
	int[]  tagCounts       = (int[]) tagCountsRow.getValue();
	StringBuffer line = new StringBuffer(512);

	line.append(tagSeq);

	for( int i=0; i < tagCounts.length; i++ ){
	  line.append( getDeliminator() );
	  switch(__mode){
	  case COUNT_MODE:
	    line.append( tagCounts[i] );
	    break;
	  case FREQ_MODE:
	    // Example: 5 out of a library total of 200 writes 0.025; a library whose total is 0 gives
	    // 0.0/0, which is NaN.
	    line.append( ((double)tagCounts[i])/__tagCountsSums[i] );
	    break;
	  case LOG_OF_FREQ_MODE:
	    //a zero count is treated as 1 so the log stays finite
	    int tagCount = ( tagCounts[i] == 0 ? 1 : tagCounts[i] );
	    line.append( Math.log(
			 ((double)tagCount)/__tagCountsSums[i]) );
	    break;
	  } 
	}

	line.append( GeneLinkerGoldFormat.NEWLINE );
	bos.write( line.toString().getBytes() );
      }

      bos.flush();
    }

    /**
     * Each header is preceded by the delimiter, so the row starts with an empty cell above the
     * tag-sequence column. Writes straight to os without buffering or flushing.
     */
    public void exportHeaders(OutputStream os) throws IOException {
      if( __headers == null ){
	throw new RuntimeException("No headers are set! First use extractInformation() to create headers for export.");
      }

      StringBuffer headsBuffer = new StringBuffer(1024);
      for( int i=0; i < __headers.length; i++ ){
	headsBuffer.append( getDeliminator() ).append( __headers[i] );
      }
      headsBuffer.append( GeneLinkerGoldFormat.NEWLINE );
      os.write(headsBuffer.toString().getBytes());
    }

    /**
     * Rebuilds all three fields from scratch, so a second call for another comparison discards the
     * earlier table. Columns follow the order of the LINK_LIBRARY interaction list. Rows are keyed
     * by tag sequence, so a tag found in several libraries shares one row, and several links to
     * one tag within a library add their counts together.
     */
    public void extractInformation(BiologicalData libComp){
      LibraryComparison libComparison = (LibraryComparison) libComp;

      Vector libraries    = new Vector(libComparison.getInteractionDataList(LINK_LIBRARY));
      int NUM_COLUMNS     = libraries.size();

      //create the headers and tag-counts sums
      this.__headers      = new String[NUM_COLUMNS];
      this.__tagCountsSums = new int[NUM_COLUMNS];

      //create the tagCountsTable with tag sequences as keys to tagCountsRows
      this.__tagCountsTable = new Hashtable();

      int column=0;
      for( Iterator iter=libraries.iterator(); iter.hasNext(); column++ ){
        Library lib = (Library)iter.next();

	//use the library name as header, or empty if missing
	String libName = (String) lib.getProperty(Library.FIELD_IDENTIFIER);
	this.__headers[column] = ((libName == null) ? "" : libName);

	//collect the tag counts and their sum for this library
	for( Iterator tagLinks = lib.getInteractions(Library.LINK_TAG);
	     tagLinks.hasNext(); ){
	  BiologicalLink link = (BiologicalLink) tagLinks.next();
	  Tag tag = (Tag) link.getData(lib);

	  //get tag-count
	  String tagSeq      = (String) tag.getProperty(Tag.FIELD_SEQUENCE);
	  Integer countObj   = (Integer) link.getProperty(Library.TagLink.FIELD_COUNT);
	  // A link without a count contributes 0 but still creates a row for its tag.
	  int tagCount       = ( countObj == null ? 0 : countObj.intValue() );
	  int[] tagCountsRow = null;

	  //if tagCountsTable already has the tagSeq,  retrieve its row
	  if( (tagCountsRow=(int[])this.__tagCountsTable.get(tagSeq)) == null ){
	    tagCountsRow = new int[NUM_COLUMNS];
	  }

	  //increment the column
	  tagCountsRow[column] += tagCount; //fill in the tag count
	  this.__tagCountsSums[column] += tagCount;  //running total of tags in this library

          //place the tagCountsRow into the table of tag counts
	  this.__tagCountsTable.put(tagSeq,tagCountsRow);
	}
      }
    }

  }
  
  /*****************************************************************
   *
   *  Class representing the eXtendedMakupLanguage
   *
   *****************************************************************/
  public static class XMLFormat extends BiologicalData.ExportFormat {
      
    public static final String FORMAT_NAME    = "eXtended Markup Language";
    public static final String FILE_EXTENSION = "xml"; //eXtended Markup Language File

    /**
     * Only a reference is kept, so exportTable serializes the comparison's state at export time,
     * not its state at extraction.
     */
    private LibraryComparison __libraryComparison = null;

    public void extractInformation(BiologicalData libraryComparison){
      __libraryComparison = (LibraryComparison) libraryComparison;
    }

    public boolean isRowBased(){ return false; }

    /**
     * Use the DOM factory to build the information into an XML
     * document.
     */
    public void exportTable(OutputStream os) throws IOException {
      // Builds an empty DOM document and has the comparison export itself, following the three
      // given link definitions. It then writes the result through an XSLT stylesheet. Parser and
      // transformer errors are rethrown as IOException carrying only the message.
      if( __libraryComparison == null ){
	throw new RuntimeException("Please first call extractInformation()");
      }

      //initialize a DOM document, and extract
      Document doc = null;
      try{
	doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      }catch(Exception e){
	throw new IOException(e.getMessage());
      }
      Element setXML = __libraryComparison.exportXML(doc, new BiologicalLinkDefinition[] 
	                                                 { ExpressionComparison.LINK_TAG,
                                                           LibraryComparison.LINK_LIBRARY,
							   Library.LINK_TAG
	                                                 });
      doc.appendChild(setXML);

      //create a DOMSource containing the setXML element
      DOMSource domSource = new DOMSource(setXML);
      StreamResult streamResult = new StreamResult(os);
      // The copy-of of "." reproduces the tree unchanged; only the output settings matter: XML
      // method, indentation on, and two spaces per level through the Xalan indent-amount
      // attribute.
      String styleString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	                 + "<xsl:stylesheet version=\"1.0\" xmlns:xalan=\"http://xml.apache.org/xslt\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
	                 + "<xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"2\" /><xsl:template match=\"/\">"
	                 + "<xsl:copy-of select=\".\"/></xsl:template></xsl:stylesheet>";
      
      try {
	Templates templates = TransformerFactory.newInstance().newTemplates( new StreamSource(new StringReader(styleString)) );
	Transformer transformer = templates.newTransformer();
	transformer.transform(domSource, streamResult);
      }catch(TransformerConfigurationException e){
	throw new IOException(e.getMessage());
      }catch(TransformerException e){
	throw new IOException(e.getMessage());
      }
    }

    /**
     * Headers are part of the XML document, so nothing is written here.
     */
    public void exportHeaders(OutputStream os) throws IOException{}

    /**
     * The format is not row based, so this always throws.
     */
    public void exportRow(OutputStream os, BiologicalData libComp) throws IOException{
      throw new RuntimeException("Null implementation!   PLEASE USE  exportTable() INSTEAD.");
    }
  }
 
}// end of LibraryComparison Class
