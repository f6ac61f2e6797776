/*
 * Models a SAGE tag library as a data object, reads and writes it as text, and links it to its
 * tags and an optional taxonomy. loadLibrary reads a file header, builds one of three concrete
 * library subclasses through instantiateLibrary, and fills its fields with deserializeFields or
 * legacyDeserializeFields. loadTagData then reads the tag lines that follow, and deserializeTags
 * turns each line into a TagLink that carries a count. serialize writes the same layout back out:
 * fields, a blank line, then one tab-separated tag line per link. The total tag count is either
 * stored or derived on demand from the summed link counts, and TagLink orders and draws tags by
 * their count.
 */
package ca.talralix.discoveryspace.sage.kdom;

import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.DISCOVERYspace;
import ca.talralix.discoveryspace.kdom.TAXONOMY;
import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalPropertyValue;
import ca.talralix.kdom.HierarchyLink;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Library extends SAGE{

  /**
   * First line of a version 2 file; loadLibrary and loadTagData compare the first line read
   * against it exactly, choosing between the properties-style header and the line-by-line legacy
   * layout.
   */
  public static final String VERSION_TAG_2 = "<?sagelib version='2.0'?>";

  protected static final Logger logger = Logger.getLogger( Library.class.getName() );


  /////////////////////////
  // user deserializable String constants

  public static final String FIELD_CLASS_NAME = "FIELD_CLASS_NAME";

    /**
     * Lazily filled cache of the Library Class object, set through classOf the first time the
     * static initializer runs.
     */
    static Class libraryClass;


  /////////////////////////
  // kdom internal BiologicalField definitions

  public static final BiologicalField FIELD_IDENTIFIER =
    BiologicalField.createField( true, "Identifier", String.class, "An identifier for the library.", true );
  public static final BiologicalField FIELD_DESCRIPTION =
    BiologicalField.createField( "Description", String.class, true );
  /**
   * This may stay blank after init; getProperty then derives the total from the counts on the tag
   * links instead of returning the blank entry.
   */
  public static final BiologicalField FIELD_TOTAL_TAGS =
    BiologicalField.createField( "Total Tags", Integer.class, "The number of SAGE tags in this library.", false );
  public static final BiologicalField FIELD_PROTOCOL =
    BiologicalField.createField( true, "Protocol", String.class, "The protocol used to create the SAGE library.", false );
  /**
   * link and deserializeTags compare FIELD_PROTOCOL against these two strings to pick ShortTag or
   * LongTag, with ShortTag used whenever the protocol is not "LongSAGE" in link.
   */
  public static final String PROTOCOL_SAGE = "SAGE";
  public static final String PROTOCOL_LONGSAGE = "LongSAGE";
  public static final BiologicalField FIELD_SINGLETONS_MASKED =
    BiologicalField.createField( true, "Singletons Masked", Boolean.class, "Flag to specify if singletons are masked.", false );
  /**
   * Holds either the blank entry or a String array made by splitting on single spaces;
   * serializeFields joins an array back with spaces.
   */
  public static final BiologicalField FIELD_TAGS_TO_IGNORE =
    BiologicalField.createField( "Tags To Ignore", String.class, "Tag sequences to ignore (typically linker).", false);

  /////////////////////////
  // method-series for Library-specific instructions on transforming property inputs

  public static interface TagCountFactory{
    public int getTagCount(Library l,Tag t)throws Exception;
    public int getTotalTagCount(Library l)throws Exception;
  }

  /********************
   * Captures the relationship between a SAGE library and a Tag.
   */
  public static class TagLink extends HierarchyLink{


    /////////////////////////
    // kdom default BiologicalField defintions

    public static final BiologicalField FIELD_COUNT =
      BiologicalField.createField( "Count", Integer.class, true );


    /////////////////////////
    // method-specific reusable BiologicalGUIComponentDefinitions

    public static final BiologicalGUIComponentDefinition GUI_SUMMARY_BARGRAPH =
      BiologicalGUIComponentDefinition.createSummaryDefinition( "Bar Graph", "Depict the total number of tags as a bar." );

      static{
        // Marks the count as required on every TagLink; deserializeTags supplies it in the
        // required property array when it creates each link.
        FIELD_COUNT.setRequired( true );
      }

    public TagLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target )throws BiologicalDuplicateException{
      super( def, initiator, target );
    }
    public TagLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] required )throws BiologicalDuplicateException{
      super( def, initiator, target, required );
    }
    public TagLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] required, boolean suppress_checks)throws BiologicalDuplicateException{
      super( def, initiator, target, required, suppress_checks );
    }


    /**
     * Sorts tags by descending count, then by sequence ignoring case on ties; counts 7 and 3 give
     * -1, so the 7 comes first, and equal counts for "AAA" and "ccc" give a negative result from
     * the sequences.
     */
    public int compareTo( Object o ){
      if( o instanceof TagLink ){
        double cnt1 = ((Number)getProperty( FIELD_COUNT )).doubleValue();
        double cnt2 = ((Number)((TagLink)o).getProperty( FIELD_COUNT )).doubleValue();

        if( cnt1 == cnt2 ){
          Tag tag1 = (Tag)getTarget();
          Tag tag2 = (Tag)((BiologicalLink)o).getTarget();

          return tag1.getProperty( Tag.FIELD_SEQUENCE ).toString().compareToIgnoreCase( tag2.getProperty( Tag.FIELD_SEQUENCE ).toString() );
        }else{
          // The sign is inverted on purpose so that larger counts sort first.
          return (cnt1 > cnt2 ? -1 : 1);
        }
      }
      // Objects that are not TagLinks fall back to the parent ordering.
      return super.compareTo( o );
    }

    /**
     * Returns whichever end of the link is the Tag, so callers get the tag whether the library or
     * the tag was the initiator.
     */
    public BiologicalData getTarget(){
      if( super.getTarget() instanceof Tag )
        return super.getTarget();
      else
        return super.getInitiator();
    }
    public BiologicalData getInitiator(){
      if( super.getInitiator() instanceof Tag )
        return super.getTarget();
      else
        return super.getInitiator();
    }

    /////////////////////////
    // default kdom component framework implementation

    private static final JLabel jLabel__render = new JLabel();

    /**
     * Builds an HTML label whose only cell holds the link count, then applies the shared standard
     * styling to it.
     */
    private JLabel _markupLinkComponent( JLabel jLabel ){
      StringBuffer label = new StringBuffer();

      label.append( "<html><table>" );
      label.append( "<tr>" );
      label.append( "<td>" ); label.append( getProperty( FIELD_COUNT ).toString() ); label.append( "</td>" );
      jLabel.setText( label.toString() );

      BiologicalData.transformComponentToStandard( jLabel );
      return jLabel;
    }

    /**
     * One static bar label is shared by every rendering call, so its text is overwritten each time
     * and it stays valid only until the next render.
     */
    private static JLabel jLabel__ratio_bar = new BarLabel();
    private static class BarLabel extends JLabel{
      public BarLabel(){ super(); }

      /**
       * The label text is not shown as text; it carries the count-to-total ratio written by
       * _markupBarComponent and parsed back here.
       */
      public void paintComponent( Graphics g ){
        g.setColor( Color.PINK );

        Dimension d = getSize();
        float ratio = Float.parseFloat( getText() );

        // Scales the ratio so that 0.1% of all tags maps to 1.0, which is the full bar width.
        ratio *= 1000f;

        // tag counts above 0.1% of the total tags are drawn as a full, broken bar
        if( ratio > 1 ){
          // Above that threshold the bar fills the whole label, and a slanted background band
          // edged by two black lines is drawn through its middle to show it is cut off.
          g.fillRect( 2, 2, (int)d.getWidth() - 4, (int)d.getHeight() - 4 );
          g.setColor( getBackground() );
          int width = (int)d.getWidth();
          int height = (int)d.getHeight();
          g.fillPolygon( new int[]{ width / 2 - 3, width / 2, width / 2 + 3, width / 2 }, new int[]{ height-2, 2, 2, height - 2 }, 4 );
          g.setColor( Color.BLACK );
          g.drawLine( width / 2 - 3, height-2, width / 2, 2 );
          g.drawLine( width / 2, height-2, width / 2 + 3, 2 );
        }else{
          // Example: a 104-pixel label with 5 of 10000 tags gives 0.0005 × 1000 = 0.5, so the bar
          // is (104 − 4) × 0.5 = 50 pixels wide.
          int width = (int)((((int)d.getWidth()-4)*ratio));
          // Keeps any nonzero-width label showing at least a one-pixel bar, even for a count too
          // small to scale to a whole pixel.
          if( width == 0 ) width = 1;
          g.fillRect( 2, 2, width, (int)d.getHeight() - 4 );
        }
      }
    }

    /**
     * Computes count divided by the library's total and stores it as label text for BarLabel to
     * parse. With a total of zero the float division gives Infinity, which draws the full bar, or
     * NaN for a zero count, which falls to the one-pixel minimum.
     */
    private JLabel _markupBarComponent( JLabel jLabel ){
      float total_tags = 0;

      // The library's total is read from whichever end of the link is the Library.
      if( getTarget() instanceof Library ){
        total_tags = ((Number)getTarget().getProperty( Library.FIELD_TOTAL_TAGS )).floatValue();
      }else{
        total_tags = ((Number)getInitiator().getProperty( Library.FIELD_TOTAL_TAGS )).floatValue();
      }
      float ratio = ((Number)getProperty( FIELD_COUNT )).floatValue() / total_tags;

      jLabel.setText( String.valueOf( ratio ) );

      return jLabel;
    }

    /**
     * Rendering calls reuse the shared static labels, while getDataSummaryComponent below builds
     * fresh ones that callers may keep; any definition other than the bar graph gets the count
     * label.
     */
    public java.awt.Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ){
      if( name.equals( TagLink.GUI_SUMMARY_BARGRAPH )) return _markupBarComponent( TagLink.jLabel__ratio_bar );
      return _markupLinkComponent( TagLink.jLabel__render );
    }
    public java.awt.Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ){
      if( name.equals( TagLink.GUI_SUMMARY_BARGRAPH )) return _markupBarComponent( new BarLabel() );
      return _markupLinkComponent( new JLabel() );
    }


  }

  /////////////////////////
  // default BiologicalLinkDefinitions templates (internal)

  public static final BiologicalLinkDefinition LINK_TAXONOMY = BiologicalLinkDefinition.createDefinition( "ca.talralix.kdom.RelatedLink", "ca.talralix.discoveryspace.kdom.TAXONOMY" );
  /**
   * Tag link template whose link class is TagLink and whose target data is Tag; link and
   * deserializeTags both create links from it.
   */
  public static final BiologicalLinkDefinition LINK_TAG = BiologicalLinkDefinition.createDefinition( "ca.talralix.discoveryspace.sage.kdom.Library$TagLink","ca.talralix.discoveryspace.sage.kdom.Tag" );


  /////////////////////////
  // default component definitions

  private static final JLabel jLabel__summary = new JLabel();

  static{
    LINK_TAG.setTargetToParentRule( 2 );
    LINK_TAXONOMY.setTargetToParentRule( 2 );

    // Registers the class as branch data, filling the lazy libraryClass cache on first use.
    BiologicalData.registerDataAsBranch( (libraryClass == null ? (libraryClass = classOf("ca.talralix.discoveryspace.sage.kdom.Library")) : libraryClass) );

    FIELD_IDENTIFIER.setURL( "http://library-reports.example/intranet/content/lab/sage/library_summary.mhtml?library=@FIELD_IDENTIFIER@" );
  }


  /**
   * Unlike the identifier constructor, this one does not run init; instantiateLibrary uses it and
   * sets the identifier itself.
   */
  public Library(){
  }

  public Library( Object identifier )throws BiologicalDuplicateException{
    super( identifier );

    init();
  }

  /**
   * Default values: singletons are not masked, and description, total tags, tags to ignore and
   * protocol start as the blank entry until they are loaded or set.
   */
  protected void init(){
    setInitializationProperty( FIELD_SINGLETONS_MASKED, Boolean.FALSE );

    // by default the non-required fields will be empty
    setInitializationProperty( FIELD_DESCRIPTION, BiologicalData.BLANK_ENTRY );
    setInitializationProperty( FIELD_TOTAL_TAGS, BiologicalData.BLANK_ENTRY );
    setInitializationProperty( FIELD_TAGS_TO_IGNORE, BiologicalData.BLANK_ENTRY );
    setInitializationProperty( FIELD_PROTOCOL, BiologicalData.BLANK_ENTRY );
  }

  ////////////////////////////
  // Abstract Implementations

  public static Library loadLibrary( BufferedReader reader )throws IOException{
    // The first line chooses the format: the version 2 tag, or otherwise the class name of a
    // legacy file.
    String line = reader.readLine();

    // if this is using the version2 format
    if( VERSION_TAG_2.equals( line ) ){
      // load all of the data in to a Properties
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter( new OutputStreamWriter( baos ) );
      // The header ends at the first empty line or at end of stream; the blank line serialize
      // writes after the fields stops it here, leaving the reader at the tag data.
      while( (line = reader.readLine()) != null && 0 != line.length() ){
        writer.println( line );
      }
      writer.flush();
      Properties properties = new Properties();
      // Parses the buffered header lines as key=value pairs, the form serializeFields writes.
      properties.load( new ByteArrayInputStream( baos.toByteArray() ) );

      String classname = properties.getProperty( FIELD_CLASS_NAME );
      String libname = properties.getProperty( FIELD_IDENTIFIER.getFieldID() );

      // instantiate the Library
      Library l = instantiateLibrary( classname, libname );

      // deserialize the Library
      l.deserializeFields( properties );

      return l;
    // if this is using the original format
    }else{
      // The legacy layout puts the class name on the first line and the identifier on the second,
      // followed by the fields that legacyDeserializeFields reads.
      String classname = line;

      String identity = reader.readLine();

      if( null == classname || null == identity ) throw new IOException( " Incorrect format for a version 1 SAGE library file. Classname & version required." );

      Library l = instantiateLibrary( classname, identity );

      l.legacyDeserializeFields( reader );

      return l;
    }
  }

    static Class gscLibraryClass;
    static Class fileLibraryClass;
    static Class geoLibraryClass;

  /**
   * Matches the class name exactly against three known subclasses, builds that subclass with its
   * no-argument constructor and sets its identifier; any other name, null included, throws an
   * IOException.
   */
  private static Library instantiateLibrary( String classname, String id )throws IOException{
    try{
      if( (gscLibraryClass == null ? (gscLibraryClass = classOf("ca.talralix.discoveryspace.sage.kdom.GSCLibrary")) : gscLibraryClass).getName().equals( classname ) ){
        GSCLibrary gl = new GSCLibrary();
        gl.setProperty( GSCLibrary.FIELD_IDENTIFIER, id );

        return gl;
      }else if( (fileLibraryClass == null ? (fileLibraryClass = classOf("ca.talralix.discoveryspace.sage.kdom.FileLibrary")) : fileLibraryClass).getName().equals( classname ) ){
        FileLibrary fl = new FileLibrary();
        fl.setProperty( FileLibrary.FIELD_IDENTIFIER, id );

        return fl;
      }else if( (geoLibraryClass == null ? (geoLibraryClass = classOf("ca.talralix.discoveryspace.sage.kdom.GEOLibrary")) : geoLibraryClass).getName().equals( classname ) ){
        GEOLibrary fl = new GEOLibrary();
        fl.setProperty( GEOLibrary.FIELD_IDENTIFIER, id );

        return fl;
      }else{
        throw new IOException( "Incorrect format for a SAGE library file. Could not identify " + classname + " as a SAGE library classname." );
      }
    }catch( IOException ioe ){
      // IOExceptions are rethrown unchanged, so only runtime failures reach the log line below.
      throw ioe;
    }catch( RuntimeException re ){
      // Runtime failures, such as a class that cannot be found through classOf, are logged at fine
      // level and then rethrown.
      logger.fine( "Error when instantiating a Library of class '" + classname + "' with id " + id + ":" + re.getMessage() );
      throw re;
    }
  }

  /**
   * Every library subclass reports this same identity string.
   */
  public String identity(){
    // all SAGE library objects will be using this generic identity
    return "SAGE Library";
  }

  /**
   * For tag links, a link definition bound to ShortTag or LongTag is built from the protocol, then
   * the tag link is marked complete; every other definition is passed up unchanged.
   */
  public void link( BiologicalLinkDefinition def, boolean specific ){
    // tag links are built with the tag class matching the library protocol and then marked as complete
    if( def.equivalentTo( LINK_TAG ) ){
      Class tagc = shortTagClass == null ? (shortTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.ShortTag")) : shortTagClass;
      // The protocol starts as the blank entry from init, so ShortTag is used unless it has been
      // set to exactly "LongSAGE".
      if( getProperty( FIELD_PROTOCOL ).equals( "LongSAGE" ) ){
        tagc = longTagClass == null ? (longTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.LongTag")) : longTagClass;
      }

      // make the link using the correct class
      super.link( def.instance( tagc ), specific );

      markLinkAsComplete( LINK_TAG );
    }else{
      super.link( def, specific );
    }
  }

  // validate TOTAL_TAGS against the current count of LINK_TAG interactions
  //   return the number of tags
  public int recalculateTotalTags(){
    // Sums the count of every tag link and stores the sum as TOTAL_TAGS, replacing any loaded
    // value; links counting 5, 3 and 2 give 10.
    int total_tags = 0;
    for( Iterator iter = getInteractions( LINK_TAG, false ); iter.hasNext(); ){
      BiologicalLink link = (BiologicalLink)iter.next();
      total_tags += ((Number)link.getProperty( TagLink.FIELD_COUNT )).intValue();
    }

    setProperty( FIELD_TOTAL_TAGS, new Integer( total_tags ), true );

    return total_tags;
  }

  /**
   * Only TOTAL_TAGS is intercepted; a blank stored value is replaced on read by the summed tag
   * counts, and every other field goes straight to the parent.
   */
  public Object getProperty( BiologicalField field ){
    if( field.getFieldID().equals( FIELD_TOTAL_TAGS.getFieldID() ) ){
      Object temp = super.getProperty( FIELD_TOTAL_TAGS );
      // if the entry is empty then recalculate the TotalTags from the LINK_TAG links
      if( temp.equals( BiologicalData.BLANK_ENTRY ) ){
        // check if the LINK_TAG has been initialized
        //   if not then return 0
        if( !isInteractionInitialized( Library.LINK_TAG ) ) return new Integer( 0 );

        // recalculate the TotalTags value
        logger.fine( getIdentifier() + "=TOTAL_TAGS=" + recalculateTotalTags() );
        return new Integer( recalculateTotalTags() );
      }else{
        return temp;
      }
    }else{
      return super.getProperty( field );
    }
  }

  /** Called to serialize the specific <code>K Data Object</code> attributes in the version 2 format: a version tag followed by the library fields as properties.*/
  public void serializeFields( PrintWriter writer )throws IOException{
    // Writes the version tag, class name, identifier, description, total tags, singleton flag,
    // tags to ignore and taxonomy, one key=value line each; deserializeFields reads these same
    // keys.
    writer.println( VERSION_TAG_2 );
    writer.println( FIELD_CLASS_NAME + "=" + getClass().getName() );
    writer.println( FIELD_IDENTIFIER.getFieldID() + "=" + getProperty( FIELD_IDENTIFIER ).toString() );
    writer.println( FIELD_DESCRIPTION.getFieldID() + "=" + getProperty( FIELD_DESCRIPTION ).toString() );
    // Going through getProperty means a blank total is written as the sum of the link counts.
    writer.println( FIELD_TOTAL_TAGS.getFieldID() + "=" + getProperty( FIELD_TOTAL_TAGS ).toString() );
    writer.println( FIELD_SINGLETONS_MASKED.getFieldID() +"=" + getProperty( FIELD_SINGLETONS_MASKED ).toString() );
    writer.print( FIELD_TAGS_TO_IGNORE.getFieldID() + "=" );

    Object tags_to_ignore = getProperty( FIELD_TAGS_TO_IGNORE );
    // Compared by reference, so a blank entry leaves the value empty after the "=".
    if( BiologicalData.BLANK_ENTRY != tags_to_ignore ){
      if( tags_to_ignore.getClass().isArray() ){
        int n = ((Object[])tags_to_ignore).length;

        // Joins array entries with single spaces: {"AAA","CCC"} is written as "AAA CCC", which
        // deserializeFields splits back into the same two entries.
        for( int i=0;i<n;i++ ){
          writer.write( ((Object[])tags_to_ignore)[i].toString() );
          if( i< n-1 ) writer.write( " " );
        }
      }else{
        writer.write( tags_to_ignore.toString() );
      }
    }

    writer.println();

    // Writes the accession of the first linked taxonomy, or nothing when there is no taxonomy
    // link; an empty value reads back as no taxonomy.
    writer.write( LINK_TAXONOMY.getFieldName() + "=");
      if (getInteractionCount( LINK_TAXONOMY ) != 0) {
        BiologicalData taxonomy = (BiologicalData) getInteractionData( LINK_TAXONOMY ).next();
         writer.write(taxonomy.getProperty( TAXONOMY.FIELD_ACCESSION ).toString());
      }

    writer.println();
  }

  /** Called to deserialize the specific <code>K Data Object</code> attributes from the version 1 format.  This is necessary for resource persistance and shared meta-data.  These object are assumed to be variable so no guarantees are made to the existance of a particular param beyond what is documented are made.*/
  public void legacyDeserializeFields( BufferedReader reader )throws IOException{
    // Legacy fields come one per line in this order: description, total tags, singleton flag, tags
    // to ignore, taxonomy ID.
    setProperty( FIELD_DESCRIPTION, reader.readLine() );

    setProperty( FIELD_TOTAL_TAGS, Integer.valueOf( reader.readLine() ));

    String line = reader.readLine();
    setProperty( FIELD_SINGLETONS_MASKED, Boolean.valueOf( line ));

    line = readLegacyLine( reader );
    // An empty line means no tags to ignore; otherwise the line splits on single spaces, so "AAA
    // CCC" becomes {"AAA","CCC"}.
    if( "".equals( line ) ){
      setProperty( FIELD_TAGS_TO_IGNORE, BiologicalData.BLANK_ENTRY );
    }else{
      String[] ignore_tags = line.split(" ");
      setProperty( FIELD_TAGS_TO_IGNORE, ignore_tags );
    }

    // Taxonomy reference
    line = readLegacyLine( reader );

    // link to Taxonomy
    // if empty string then there never was a TaxonomyID loaded
    // if number then build the link between this file and the supplied Taxonomy ID
    if( line.equals( "" ) ){
      // With no taxonomy ID, the taxonomy link is marked complete without making a link.
      markLinkAsComplete( LINK_TAXONOMY );
    }else{
      try{
        // The taxonomy ID must parse as an Integer; its class is loaded through the brain class
        // loader without being initialized.
        BiologicalData taxonomy = BiologicalData.instance( Class.forName( "ca.talralix.discoveryspace.kdom.TAXONOMY", false, BiologicalBrain.getBrainClassLoader() ), Integer.valueOf(line) );

        // link with Taxonomy
        BiologicalLink.instance( LINK_TAXONOMY.getLinkClass(), LINK_TAXONOMY, this, taxonomy );
      }catch( ClassNotFoundException ex ){
        ApplicationResources.reportWarning( ex );
      }finally{
        // Runs even when the taxonomy class cannot be found, so the taxonomy link is marked
        // complete either way.
        markLinkAsComplete( LINK_TAXONOMY );
      }
    }
  }

  /**
   * Unlike a bare readLine, turns end of stream into an IOException, so a truncated legacy file
   * fails with a clear message.
   */
  protected static String readLegacyLine( BufferedReader reader )throws IOException{
    String line = reader.readLine();
    if( null == line )
      throw new IOException( "Unexpected end of stream while deserializing legacy library fields" );
    return line;
  }

  /** Called to deserialize the specific <code>K Data Object</code> attributes.  This is necessary for resource persistance and shared meta-data.  These object are assumed to be variable so no guarantees are made to the existance of a particular param beyond what is documented are made.*/
  public void deserializeFields( Properties properties )throws IOException{
    // Description, total tags and singleton flag must be present and non-empty or an IOException
    // names the missing key; tags to ignore and the taxonomy are optional.
    String str = null;

    BiologicalField bf = null;

    bf = FIELD_DESCRIPTION;
    str = properties.getProperty( bf.getFieldID() );
    if( null == str || 0 ==  str.length() ) throw new IOException( "While deserializing did not find field " + bf.getFieldID() );
    setProperty( bf, str );

    bf = FIELD_TOTAL_TAGS;
    str = properties.getProperty( bf.getFieldID() );
    if( null == str || 0 == str.length() ) throw new IOException( "While deserializing did not find field " + bf.getFieldID() );
    // A non-numeric total raises NumberFormatException rather than IOException.
    setProperty( bf, Integer.valueOf( str ) );

    bf = FIELD_SINGLETONS_MASKED;
    str = properties.getProperty( bf.getFieldID() );
    if( null == str || 0 == str.length() ) throw new IOException( "While deserializing did not find field " + bf.getFieldID() );
    setProperty( bf, Boolean.valueOf( str ));

    bf = FIELD_TAGS_TO_IGNORE;
    str = properties.getProperty( bf.getFieldID() );
    // When this key is absent or empty, the value from init stays; otherwise the value is trimmed
    // and then split on single spaces.
    if( null != str && 0 != str.length() ){
      String[] ignore_tags = str.trim().split(" ");
      setProperty( FIELD_TAGS_TO_IGNORE, ignore_tags );
    }

    // Taxonomy reference
    str = properties.getProperty( LINK_TAXONOMY.getFieldName() );
    // An absent taxonomy key leaves the taxonomy link untouched, an empty value marks it complete
    // with no link, and a number links the taxonomy with that ID.
    if( null != str ){
      // link to Taxonomy
      // if empty string then there never was a TaxonomyID loaded
      // if number then build the link between this file and the supplied Taxonomy ID
      if( str.equals( "" ) ){
        markLinkAsComplete( LINK_TAXONOMY );
      }else{
        try{
          BiologicalData taxonomy = BiologicalData.instance( Class.forName( "ca.talralix.discoveryspace.kdom.TAXONOMY", false, BiologicalBrain.getBrainClassLoader() ), Integer.valueOf( str ));

          // link with Taxonomy
          BiologicalLink.instance( LINK_TAXONOMY.getLinkClass(), LINK_TAXONOMY, this, taxonomy );
        }catch( ClassNotFoundException ex ){
          ApplicationResources.reportWarning( ex );
        }finally{
          markLinkAsComplete( LINK_TAXONOMY );
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // These methods deal with deserialization

  public void loadTagData( BufferedReader reader )throws IOException{
    // Library Datafields
    String line = reader.readLine();

    // if this is using the version2 format
    if( VERSION_TAG_2.equals( line ) ){
      // skip the header block up to the first empty line
      while( (line = reader.readLine()) != null && 0 != line.length() ){
      }
    // if this is using the original format
    }else{
      // version tag
      reader.readLine();

      // Together with the readLine above, this consumes the class-name and identifier lines that
      // loadLibrary reads, then reads the legacy fields so that tag data comes next.
      legacyDeserializeFields( reader );
    }

    // deserialize the tags as the rest of the file
    deserializeTags( reader );
  }

  /**
   * Reads "sequence<TAB>count" lines until end of stream and links each tag to this library with
   * its count; sequence length fixes the tag class, and mixing lengths is an error.
   */
  public void deserializeTags( BufferedReader reader )throws IOException{
    logger.finest( "Deserializing Tags" );

    Class tagClass = null;
    // A known protocol fixes the tag class up front; otherwise the first tag line decides it, and
    // every later line must agree.
    if( "SAGE".equals( getProperty( FIELD_PROTOCOL ) ) ) tagClass = shortTagClass == null ? (shortTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.ShortTag")) : shortTagClass;
    else if( "LongSAGE".equals( getProperty( FIELD_PROTOCOL ) ) ) tagClass = longTagClass == null ? (longTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.LongTag")) : longTagClass;

    String[] chunks = null;
    int count = 0;
    int tt = 0;

    ArrayList errorTags = new ArrayList();

    //  Tags
    String line = null;
    while( null != (line = reader.readLine()) ){
      // "ACGTACGTAC\t12" splits into a ten-letter sequence, read as a ShortTag, and a count of 12.
      chunks = line.split("\t");

      Tag tag = null;
      Integer tagCount = null;

      if( chunks[0].length() == 10 ){
        if( null != tagClass ){
          if( tagClass != (shortTagClass == null ? (shortTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.ShortTag")) : shortTagClass) ) throw new IOException( "There was an error when parsing Tag data. The Library was determined to be of type '" + tagClass + " but a ShortTag was found. Line=" + line );
        }else{
          tagClass = shortTagClass == null ? (shortTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.ShortTag")) : shortTagClass;
        }
      }else if( chunks[0].length() == 17 ){
        if( null != tagClass ){
          if( tagClass != (longTagClass == null ? (longTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.LongTag")) : longTagClass) ) throw new IOException( "There was an error when parsing Tag data. The Library was determined to be of type '" + tagClass + " but a LongTag was found. Line=" + line );
        }else{
          tagClass = longTagClass == null ? (longTagClass = classOf("ca.talralix.discoveryspace.sage.kdom.LongTag")) : longTagClass;
        }
      }else{
        // Only sequences of length 10 or 17 are accepted; any other length, including an empty
        // line, stops the load with an IOException.
        throw new IOException( "Tag data must be of length 10 (ShortTag)  or length 17 (LongTag). Line=" + line );
      }

      tag = (Tag)BiologicalData.instance( tagClass, chunks[0] );
      tagCount = Integer.valueOf( chunks[1] );

      // Running sum of the file's counts, used only to compare with the recalculated total in the
      // log.
      tt += tagCount.intValue();

      // add a TagLink between this library and the specified Tag
      try{
        // A second line for the same tag raises BiologicalDuplicateException, so that tag is
        // recorded and its repeated count is not stored.
        new TagLink( LINK_TAG, this, tag, new BiologicalPropertyValue[]{ BiologicalPropertyValue.instance( TagLink.FIELD_COUNT, tagCount ) } );
      }catch( BiologicalDuplicateException ex ){
        errorTags.add( tag );
      }

      ++count;
    }

    // Marked complete after the whole stream is read, so the tag links count as initialized from
    // here on.
    markLinkAsComplete( LINK_TAG );

    // Duplicates do not abort the load; they are reported once in a dialog and listed on standard
    // output.
    if( false == errorTags.isEmpty() ){
      JOptionPane.showMessageDialog( DISCOVERYspace.getCurrentDesktop(), "Duplicate tags entries were detected whilst importing tag file. View log for further details.", "Error importing tags", JOptionPane.ERROR_MESSAGE );
      System.out.println( "DUPLICATE TAGS WERE DETECTED WHILST IMPORTING FILE AND TAG DATA HAS BEEN LOST. REFORMAT FILE TO REMOVE DUPLICATE TAG LISTINGS. DUPLICATE TAGS FOUND: " + errorTags.toString() );
    }

    // validate the TOTAL_TAGS value
    int rtt = recalculateTotalTags();
    logger.fine( "Loaded tags from file. Total_lines=" + count + ", Total_tags=" + tt + ", Recalculated Total_Tags=" + rtt );
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // These methods deal with serialization

  public void serialize( PrintWriter writer )throws IOException{
    // The empty line after the fields ends the version 2 header that loadLibrary and loadTagData
    // read, and the tag lines follow it.
    serializeFields( writer );

    writer.println();

    Iterator iter = getInteractions( LINK_TAG );
    for( ;iter.hasNext(); ){
      TagLink link = (TagLink)iter.next();
      // Takes the end of the link that is not this library, which is the tag.
      Tag tag = (Tag)link.getData(this);

      writer.write( tag.getProperty( Tag.FIELD_SEQUENCE ).toString() );
      writer.write( "\t" );
      writer.write( link.getProperty(TagLink.FIELD_COUNT).toString() );

      writer.println();
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // equality methods

  public boolean isEqualTo( Object o ){
    // Compares identifier, description, total tags, singleton flag, and tags to ignore regardless
    // of order; tag links and taxonomy are not compared.
    if( null == o ) return false;
    if( !(o instanceof Library) ) return false;

    Library l = (Library)o;

    // check Identifier
    if( !getProperty( FIELD_IDENTIFIER ).equals( l.getProperty( FIELD_IDENTIFIER ) ) ) return false;

    // check description
    if( !getProperty( FIELD_DESCRIPTION ).equals( l.getProperty( FIELD_DESCRIPTION ) ) ) return false;

    // check Total Tags
    if( !getProperty( FIELD_TOTAL_TAGS ).equals( l.getProperty( FIELD_TOTAL_TAGS ) ) ) return false;

    // check Singletons Mask
    if( !getProperty( FIELD_SINGLETONS_MASKED ).equals( l.getProperty( FIELD_SINGLETONS_MASKED ) ) ) return false;

    // check the TAGS_TO_IGNORE
    if( getProperty( FIELD_TAGS_TO_IGNORE ) == BiologicalData.BLANK_ENTRY ){
      // When this library has no tags to ignore, equality is decided here by whether the other
      // also has none.
      if( l.getProperty( FIELD_TAGS_TO_IGNORE ) == BiologicalData.BLANK_ENTRY )return true;
      return false;
    }else{
      if( l.getProperty( FIELD_TAGS_TO_IGNORE ) == BiologicalData.BLANK_ENTRY )return false;
      // sort both lists and compare them
      String[] array1 = (String[])getProperty( FIELD_TAGS_TO_IGNORE );
      // Sorting both arrays makes order irrelevant, so {"B","A"} equals {"A","B"}.
      Arrays.sort( array1 );

      String[] array2 = (String[])l.getProperty( FIELD_TAGS_TO_IGNORE );
      Arrays.sort( array2 );

      return Arrays.equals( array1, array2 );
    }
  }

    /**
     * Lazily filled caches of the ShortTag and LongTag classes, set through classOf the first time
     * link or deserializeTags needs them.
     */
    static Class shortTagClass;
    static Class longTagClass;

  /////////////////////////
  // Begin JComponent construction section
  /////////////////////////

  /////////////////////////
  // JComponent rendering methods

  private JLabel _markupSummaryComponent( JLabel jLabel ){
    // The summary shows only the identifier text.
    jLabel.setText( getProperty( FIELD_IDENTIFIER ).toString() );

    return jLabel;
  }

  /////////////////////////
  // kdom overwritten inOBject interfaces

  /**
   * Supplies the shared <code>JLabel</code> used to render the default summary of this library.
   *
   * @param	name				definition of the component to be rendered
   */
  public Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ){
    // Only the default summary is supported; the shared static label is reused on every call, and
    // any other definition throws UnsupportedOperationException.
    if( name.equals( BiologicalGUIComponentDefinition.DEFAULT_SUMMARY ) ) return _markupSummaryComponent( Library.jLabel__summary );

    throw new UnsupportedOperationException( "getDataSummaryRenderingComponent( String ) not defined for "+getClass().getName()+" class and component '"+name+"'");
  }

  public Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ){
    // Builds a new label each call, so callers may keep it, unlike the shared rendering label.
    if( name.equals( BiologicalGUIComponentDefinition.DEFAULT_SUMMARY ) ) return _markupSummaryComponent( new JLabel() );

    throw new UnsupportedOperationException( "getDataSummaryComponent( String ) not defined for "+getClass().getName()+" class and component '"+name+"'");
  }

  /////////////////////////
  // End JComponent construction section
  /////////////////////////

   static Class classOf(String className) {
      try {
         // Turns a checked ClassNotFoundException into NoClassDefFoundError, so the lazy class
         // caches can be filled inside expressions without try blocks.
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
