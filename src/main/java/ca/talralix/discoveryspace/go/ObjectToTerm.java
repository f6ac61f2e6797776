/*
 * Pairs one object with one term so a table can read the pair column by column through getValueAt,
 * or write it as one tab-separated line. Columns 1 to 7 match the seven export fields in the same
 * order, while column 0, the icon, appears only in the table.
 */
package ca.talralix.discoveryspace.go;

/**
 * Utility class to store the relationship between a term and an object
 * associated with that term.
 */
public class ObjectToTerm implements RowModel
{
  private TermPeer tp;
  private ObjectPeer op;

  /**
   * Constructor
   */
  public ObjectToTerm( ObjectPeer object, TermPeer term )
  {
    this.tp = term;
    this.op = object;
  }

  /**
   * Only indices 0 to 7 are valid; any other index, negative included, throws a RuntimeException
   * naming it.
   */
  public Object getValueAt( int index )
  {
    if( 0 == index ) {
      return op.getIcon();
    }
    else if( 1 == index )
    {
      return op.getType();
    }
    else if( 2 == index )
    {
      return op.getID();
    }
    else if( 3 == index )
    {
      return op.getLabel();
    }
    else if( 4 == index )
    {
      // Columns 4 to 7 read the peer's Term again on each call.
      return tp.getTerm().getAccession();
    }
    else if( 5 == index )
    {
      return tp.getTerm().getName();
    }
    else if( 6 == index )
    {
      return tp.getTerm().getTermType();
    }
    else if( 7 == index )
    {
      return tp.getTerm().getDepth();
    }
    else
    {
      throw new RuntimeException( "Column index " + index + " not known" );
    }

  }

  public String toExportFormat()
  {
    // The line ends after the depth with no trailing tab or newline, so callers must add their own
    // line breaks.
    StringBuffer strBuf = new StringBuffer();

    // Object data
    strBuf.append( op.getType() );
    strBuf.append( "\t" );
    strBuf.append( op.getID() );
    strBuf.append( "\t" );
    strBuf.append( op.getLabel() );
    strBuf.append( "\t" );

    // GO term associated with the object
    strBuf.append( tp.getTerm().getAccession() );
    strBuf.append( "\t" );
    strBuf.append( tp.getTerm().getName() );
    strBuf.append( "\t" );
    strBuf.append( tp.getTerm().getTermType() );
    strBuf.append( "\t" );
    strBuf.append( tp.getTerm().getDepth() );

    return( strBuf.toString() );
  }
}
