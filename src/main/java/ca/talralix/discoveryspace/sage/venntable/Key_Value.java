package ca.talralix.discoveryspace.sage.venntable;

/**
 * Each instanaces of <code>Key_Value</code> has a <i>value</i> and a <i>key</i>.
 * The <i>key</i> can be reversly compared to the other <i>key<i>'s by construting
 * the instance of <code>Key_Value</code> with <code>revserseSort</code> set to true.
 */
class Key_Value implements Comparable {
	
    public final Object value;
    public final Comparable key;
    
    private static final Double NEGATIVE_INFINITY = new Double(Double.NEGATIVE_INFINITY);
    private final int reverseFactor;
    
    public Key_Value(final Comparable key, final Object value) {
        this(key, value, false);
    }
	
    public Key_Value(final Comparable key, final Object value, final boolean reverseSort) {
        this.reverseFactor = reverseSort ? -1 : +1;
        this.value = value;
        // NaN keys are replaced by negative infinity, so NaN values sort below every number
        // instead of above positive infinity as Double.compareTo orders them.
        this.key =  (key instanceof Double && ((Double)key).isNaN()) ? 
                     NEGATIVE_INFINITY : key;
    }
    
    public int compareTo(final Object o) {
        // The reverse factor of -1 flips the sign of every comparison, so sorting with it gives
        // descending order.
        return reverseFactor * key.compareTo(((Key_Value)o).key);
    }
    
}//end of class Key_Value
