package ca.talralix.discoveryspace.go;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A utility class to track the associations between a term and the
 * objects associated with it.
 */
public class TermPeer
{
  /**
   * The term associated with this object
   */
  private Term term;

  /**
   * Direct supporting objects
   */
  private Set associated;

  /**
   * All the objects supporting this term, directly and indirectly.
   */
  private Set related;

  /**
   * Constructor
   */
  public TermPeer( Term t )
  {
    this.term = t;
    this.associated = new HashSet();
    this.related = new HashSet();
  }

  /**
   * Get the Term associated with this peer.
   */
  public Term getTerm()
  {
    return( this.term );
  }

  /**
   * Get the number of directly supporting objects
   *
   * @return the number of objects that directly reference this term.
   */
  public int getAssociationCount()
  {
    return( associated.size() );
  }

  /**
   * Return the objects referencing this term
   *
   * @return iterator of objects associated with this term
   */
  public Iterator getAssociated()
  {
    // The iterator walks the live set, so adding an association while iterating may throw
    // ConcurrentModificationException.
    return( associated.iterator() );
  }

  /**
   * Add a new association to this term. The new association must
   * be directly related to this term, that is, there is a reference
   * from it to this term.
   */
  public void addAssociation( Object o )
  {
    // Every direct association is also recorded as a relation, so adding through here keeps the
    // associated objects a subset of the related ones.
    associated.add( o );
    addRelation( o );
  }

  /**
   * Get the number of related objects.
   */
  public int getRelationCount()
  {
    return( related.size() );
  }

  /**
   * Return the objects related to this term
   *
   * @return iterator of objects directly or indirectly related to this term
   */
  public Iterator getRelated()
  {
    return( related.iterator() );
  }

  /**
   * Add an object that is related to this term, either directly or indirectly
   */
  public void addRelation( Object o )
  {
    // An object already present by equals() is ignored, so adding it twice leaves the counts
    // unchanged.
    related.add( o );
  }

  public String toString()
  {
    // A peer prints as its term's accession alone.
    return( term.getAccession() );
  }
}
