package ca.talralix.discoveryspace.sage;

/** 
 * An extremely simple, fast and cheap vector of (x,y) points.
 * Stores points in two separate arrays.
 *
 */
public class PointVector {
    /**
     * Array length is the capacity; only the first size() cells hold points. resizeTo replaces
     * both arrays, so references held from before stop tracking later changes.
     */
    public double[] Xs;
    public double[] Ys;
    private int size;
    
    public PointVector() {
	this(32);
    }
    
    public PointVector(int initCapacity) {
	Xs = new double[initCapacity];
	Ys = new double[initCapacity];
	size = 0;
    }

    /**
     * Returns the index of the first unoccupied cell
     */
    public int size() {
	return size;
    }

    /* Returns the capacity of each of the component arrays
     */
    public int capacity() {
	return Xs.length;
    }
        
    /** 
     * Resizes own space if necessary.
     */
    public void addPoint(double x, double y) {
	if (size == Xs.length)
	    resizeTo(Math.max(1, size * 2));
	Xs[size] = x;
	Ys[size] = y;

	size++;
    }

    /** Sets the point at the given index to the new (x,y). Expands if necessary.
     *  Cells between the old size and the index are zeroed.
     */
    public void setPoint(int index, double x, double y)
	throws IndexOutOfBoundsException {
	
	if (index < 0)
	    throw new IndexOutOfBoundsException();
	
	// Grows ten past the index, e.g. index 40 at capacity 32 gives capacity 50.
	if (index >= Xs.length)
	    resizeTo(index + 10);
	
	// Runs only when index is beyond size; fills the gap so skipped cells read as (0,0).
	for (int i = size; i < index; i++) {
	    Xs[i] = 0;
	    Ys[i] = 0;
	}

	Xs[index] = x;
	Ys[index] = y;
	
	if (index == size)
	    size++;
	else if (index > size)
	    size = index + 1;
    }

    /**
     * Returns a copy of the X-points in this PointVector
     */
    public double[] getXs() {
	double[] copyOfXs = new double[ size ];
			
	System.arraycopy( Xs, 0, copyOfXs, 0, size );

	return copyOfXs;
    }

    /**
     * Returns a copy of the Y-points in this PointVector
     */
    public double[] getYs() {
	double[] copyOfYs = new double[ size ];

	System.arraycopy( Ys, 0, copyOfYs, 0, size );

	return copyOfYs;
    }

    /**
     * Resize the vector to a new capacity, discarding removed points.
     */
    public void resizeTo(int newSize) {
	// Copies only the points that fit. A negative newSize throws NegativeArraySizeException.
	int copyingSize = newSize > size ? size : newSize;
	
	double[] tmp = new double[newSize];
	System.arraycopy(Xs, 0, tmp, 0, copyingSize);
	Xs  = tmp;

	tmp = new double[newSize];
	System.arraycopy(Ys, 0, tmp, 0, copyingSize);
	Ys = tmp;
	size = copyingSize;
	
    }


}
