package ca.talralix.discoveryspace.sage;

import java.awt.Color;
import java.util.Arrays;

/**
 * Builds, for library sizes nX and nY, the curves on an x/y tag-count plot where the
 * Audic-Claverie probability reaches each contour value. It also builds one fill color per band.
 */
public class AudicClaverieContours {
    
    
    //PARAMETERS
    private final boolean m_logarithmicGrid; //grid, along points in contour curves, on which probability is computed
    /**
     * When more than one value was given, these are sorted ascending, free of duplicates and
     * clamped to [0, 1]. When null was given, this is the shared default array.
     */
    private final float[] m_contourValues;
    /**
     * Holds one closed loop per contour value: the low side, a NaN point, then the high side in
     * reverse. It is empty if the probability computation threw.
     */
    private final PointVector[] m_contourCurves; 
    /**
     * Holds one more entry than there are contour values, or is null if either end color was null.
     */
    private final Color[] m_contourColors;
    private final int m_maxX;
    private final int m_maxY;
    private final int m_nX;
    private final int m_nY;
    private final int m_numPointsOnContourCurves;
    private final int m_statisticalTest;
    
    
    private final int m_maxXComputed; //computed as m_maxX times 1.1 to allow room when plotting graphs
    private final int m_maxYComputed; //computed as m_maxY times 2
    /**
     * These are the x values at which curve points are computed. The linear grid starts at 0 and
     * the logarithmic one at 1.
     */
    private final int[] m_xGridValues;
    
    private final double m_log_C1;  //log(m_nY) - log(m_nX)
    private final double m_log_C2;  //log(m_nX) - log(m_nX + m_nY)

    //log table speeds up computation
    private final double[] m_log; //index 0 -> negative infinity, index 1 -> 0

    private static final float[] DEFAULT_CONTOUR_VALUES = new float[]{.001f, .01f, .05f};

    /**
     * Every array is empty and no probability is computed.
     */
    public AudicClaverieContours() {
        m_logarithmicGrid = true; //grid, along points in contour curves, on which probability is computed
        m_contourValues = new float[0];
        m_contourCurves = new PointVector[0]; 
        m_contourColors = new Color[0];
        m_xGridValues = new int[0];
        m_log = new double[0];

        m_maxYComputed = 0;
        m_maxXComputed= 0;
        m_numPointsOnContourCurves = 0;
        m_statisticalTest = 0;
        m_nY = 0;
        m_nX = 0;
        m_maxY = 0;
        m_maxX = 0;

        m_log_C1 = m_log_C2 = 0;
    }

    public AudicClaverieContours(int maxX, int maxY, int nX, int nY, int statisticalTest) {
        this(maxX, maxY, nX, nY, statisticalTest, null);
    }

    public AudicClaverieContours(int maxX, int maxY, int nX, int nY, int statisticalTest, float[] contourValues) {
        this(maxX, maxY, nX, nY, statisticalTest, contourValues, 30, true);
    }

    public AudicClaverieContours(int maxX, int maxY, int nX, int nY, int statisticalTest, float[] contourValues, int numPointsOnContourCurves) {
        this(maxX, maxY, nX, nY, statisticalTest, contourValues, numPointsOnContourCurves, true);
    }

    public AudicClaverieContours(int maxX, int maxY, int nX, int nY, int statisticalTest, float[] contourValues, int numPointsOnContourCurves, boolean logarithmicGrid) {
        this(maxX, maxY, nX, nY, statisticalTest, contourValues, numPointsOnContourCurves, logarithmicGrid, Color.white, Color.blue);
    }

    public AudicClaverieContours(int maxX, int maxY, int nX, int nY, int statisticalTest, float[] contourValues, Color mostSignificantContourColor, Color leastSignificantContourColor) {
        this(maxX, maxY, nX, nY, statisticalTest, contourValues, 30, true, mostSignificantContourColor, leastSignificantContourColor);
    }

    /**
     * Precondition: maxX, maxY, nX, nY and numPointsOnContourCurves are all at least 1.
     * statisticalTest is stored as given.
     */
    public AudicClaverieContours(int maxX, int maxY, int nX, int nY, int statisticalTest, float[] contourValues, int numPointsOnContourCurves, boolean logarithmicGrid, Color mostSignificantContourColor, Color leastSignificantContourColor) {
        if (maxX < 1 || maxY < 1 || numPointsOnContourCurves < 1 || nX < 1 || nY < 1) {
            throw new IllegalArgumentException("Only positive integers are allowd for maxX, maxY, numPointsOnContourCurves, nX, or nY.");
        }
        // For example, maxX 100 gives 110 and maxY 50 gives 100, while maxX 1 stays 1 after
        // truncation.
        m_maxXComputed = (int) (maxX * 1.1d);
        m_maxYComputed = maxY * 2;
        
        m_maxX = maxX;
        m_maxY = maxY;
        m_nX = nX;
        m_nY = nY;
        m_statisticalTest = statisticalTest;
        m_contourValues = chechAndCorrectContourValues(contourValues);
        m_numPointsOnContourCurves = numPointsOnContourCurves;
        m_logarithmicGrid = logarithmicGrid;
        
        //log table speeds up computation
        int LOG_ARRAY_SIZE = Math.max(m_maxXComputed, numPointsOnContourCurves) + m_maxYComputed + 1;
        // Audic_Claverie reads index x + y, so the table is sized for x up to the grid's largest x
        // (m_maxXComputed, or the number of grid points when the log grid is padded beyond it) and y
        // below m_maxYComputed. With 110 and 100 that is 211 entries.
        m_log = new double[LOG_ARRAY_SIZE];
        m_log[0] = Double.NEGATIVE_INFINITY; //-infinity for 0
        for (int i = 1; i < LOG_ARRAY_SIZE; i++) {
            m_log[i] = Math.log(i);
        }

        m_log_C1 = Math.log(m_nY) - Math.log(m_nX);
        m_log_C2 = Math.log(m_nX) - Math.log(m_nX + m_nY);

        // Order matters: the grids read m_log, the curves read the grid, m_log and both constants,
        // and the colors read m_contourValues.
        if (logarithmicGrid) {
            m_xGridValues = computeXGridValues_Logarithmic();
        } else {
            m_xGridValues = computeXGridValues_Linear();
        }
        m_contourCurves = computeContourCurves();
        m_contourColors = computeContourColors(mostSignificantContourColor, leastSignificantContourColor);
    }

    /**
     * Null yields the shared default array itself, and zero or one value comes back unchanged and
     * unclamped. With two or more values, the caller's array is clamped and sorted in place and a
     * new array of distinct values is returned. For example, {.05, .01, .05, 2} becomes {.01, .05,
     * 1}.
     */
    private float[] chechAndCorrectContourValues(float[] contourValues) {
        //No contour values
        if (contourValues == null) {
            return DEFAULT_CONTOUR_VALUES;
        }
        //One contour value
        if (contourValues.length <= 1) {
            return contourValues;
        }
        //Multiple contour values
        //clamp values to the range [0, 1]
        for (int i = 0; i < contourValues.length; i++) {
            float contourValue = contourValues[i];
            
            //replace values below 0 with 0
            if (contourValue < 0) {
                System.err.println("WARNING! Contour values have to be between 0 and 1. Reseting " + contourValue + " to 0.0");
                contourValues[i] = 0;
            }
            //replace values above 1 with 1
            if (contourValue > 1) {
                System.err.println("WARNING! Contour values have to be between 0 and 1. Reseting " + contourValue + " to 1.0");
                contourValues[i] = 1;
            }
        }
        //sort values
        Arrays.sort(contourValues);
        //move unique values to the front of the array
        int unique = 0;
        // Compacts the sorted values so each appears once at the front; unique indexes the last
        // one kept.
        for (int i = 1; i < contourValues.length; i++) {
            if (contourValues[unique] != contourValues[i]) {
                //this is a unique value
                unique++;
                contourValues[unique] = contourValues[i];
            }
        }
        //unique+1 is the size but unique is the last index
        unique++;
        float[] tempArray = new float[unique];
        System.arraycopy(contourValues, 0, tempArray, 0, unique);
        contourValues = tempArray;

        return contourValues;
    }

    private PointVector[] computeContourCurves() {

        PointVector[] lowContourCurves = new PointVector[m_contourValues.length];
        PointVector[] highContourCurves = new PointVector[m_contourValues.length];

        // Summing stops once the cumulative probability passes this value, so a high-side target
        // above it finds no y.
        float nearlyOne = 0.999999f;

        float[] cumulP;
        PointVector curve;
        
        //inicialize curves
        for (int i = 0; i < m_contourValues.length; i++) {
            //compute enough points for interpolation on each curve
            lowContourCurves[i] =  new PointVector(m_numPointsOnContourCurves*2+1);
            // The low curve gets 2n + 1 slots because it later also takes the NaN marker and the n
            // high-side points.
            highContourCurves[i] =  new PointVector(m_numPointsOnContourCurves);
        }

        //compute Ys for each Xs by interpolating
        for (int i = 0; i < m_xGridValues.length; i++) { //loop through X values on the diagram
            int x = m_xGridValues[i];

            // This is the cumulative distribution over y. Every term is non-negative, so it never
            // decreases, which the binary search relies on.
            cumulP = new float[m_maxYComputed];
            int cumulPSize = 0;
            float acP;
            // Any exception discards every curve, returning an empty array rather than partial
            // curves.
            try {
                cumulP[0] = (float) this.Audic_Claverie(x, 0);
                cumulPSize = 1;
                for (int y = 1; y < m_maxYComputed; y++) { //compute cumulative probability
                    acP = (float) this.Audic_Claverie(x, y);
                    cumulP[y] = cumulP[y - 1] + acP;
                    
                    cumulPSize++;

                    // Summing also stops when a term underflows to 0 after some probability has
                    // accumulated.
                    if(cumulP[y] > nearlyOne || (acP == 0 && cumulP[y] > 0 ) ) break;  //cumulative probability above probability to be measured 
                }

            } catch (Exception ex) {ex.printStackTrace(); return new PointVector[0]; }

            //copy only the data needed to speed up comparisons
            float[] temp = new float[cumulPSize];
            System.arraycopy(cumulP, 0, temp, 0, cumulPSize);
            cumulP = temp;

            for (int c = 0; c < m_contourValues.length; c++) {
                
                //p value for low side of the contour curve, half of the contour value
                float pLow = m_contourValues[c] / 2;
                // The test is two-sided: contour value .05 gives pLow .025 and pHigh .975, one
                // crossing on each side.
                float pHigh = 1 - pLow;

                float yHigh = approximateYForThisP(cumulP, pHigh);
                // A negative y means no crossing for this x, so no point is added and the curve
                // has a gap there.
                if (yHigh >= 0) {
                    // A y at or below 1 is written to index 0 instead of appended, so only one
                    // such point is kept, at the start of the curve.
                    if (yHigh <= 1f) {
                        highContourCurves[c].setPoint(0, x, yHigh);
                    } else {
                        highContourCurves[c].addPoint(x, yHigh);
                    }
                }

                
                float yLow = approximateYForThisP(cumulP, pLow);
                if (yLow >= 0) {
                    if (yLow <= 1f) {
                        lowContourCurves[c].setPoint(0, x, yLow);
                    } else {
                        lowContourCurves[c].addPoint(x, yLow);
                    }
                }
            }
        }
        
        //LINE EXTENTION TO REDUCE LIKELYHOOD OF SEEING THE ENDS ON THE PLOT
        //extend lines to avoid seeing them end in the M[A] plot
        for (int c = 0; c < m_contourValues.length; c++) {

            //go to first point
            double x0, y0, x1, y1;

            //point
            //virtual point to extend the line on the top side and avoid seeing the line end on the plot
            x0 = highContourCurves[c].Xs[0];
            y0 = highContourCurves[c].Ys[0];
            // This reads the first two points, so only a curve with at least two is extended. A
            // start below 1 is replaced by the point where the line through them reaches y = 1.2.
            // For example, (1, 0.5) and (2, 1.5) give x = (1.2 + 1 - 0.5) / 1 = 1.7.
            if (y0 < 1 && highContourCurves[c].size() >= 2) {
                x1 = highContourCurves[c].Xs[1];
                y1 = highContourCurves[c].Ys[1];
                double m = (y1 - y0) / (x1 - x0);
                double y = 1.2; //where I would like to have the y point to end at least as high as the plot
                double x = (y + m * x0 - y0) / m;
                highContourCurves[c].setPoint(0, x, y);
            }

            //point
            //virtual point to extend the line on the top side and avoid seeing the line end on the plot
            x0 = lowContourCurves[c].Xs[0];
            y0 = lowContourCurves[c].Ys[0];

            if (y0 < 1 && lowContourCurves[c].size() >= 2) {
                x1 = lowContourCurves[c].Xs[1];
                y1 = lowContourCurves[c].Ys[1];
                double m = (y1 - y0) / (x1 - x0);
                double y = 1.2; //where I would like to have the y point to end at least as high as the plot
                double x = (y + m * x0 - y0) / m;
                lowContourCurves[c].setPoint(0, x, y);
            }

            //create one loop out of lowContourCurves and highContourCurves
            //first add impossible number to signal direction change
            lowContourCurves[c].addPoint(Double.NaN, Double.NaN);
            //second, reverse high contour points and add at the end
            curve = highContourCurves[c];
            int curveSize = curve.size();
            // The high side is appended in reverse so the loop runs out along the low side and
            // back along the high side.
            for(int i = curveSize-1; i >= 0; i--){
                lowContourCurves[c].addPoint(curve.Xs[i], curve.Ys[i]);
            }
        }

        return lowContourCurves;
    }
    
    /**
     * Returns the fractional y at which the cumulative probability reaches p. It returns -1 when p
     * is below cumulP[0] or above the last value. For {0.2, 0.6, 0.9} and p 0.75, the result is 2
     * - 0.15 / 0.3 = 1.5.
     */
    private float approximateYForThisP(float[] cumulP, float p) {
        
        //binarySearch returns either the index of the p in the array, or the negative of the insertion spot minus one
        int pIndex = Arrays.binarySearch(cumulP, p);
        
        if(pIndex >= 0) return pIndex; //Found the p index, no need for approximation
        
        pIndex = -1 * pIndex -1; 
        
        if (pIndex == 0 || pIndex == cumulP.length) { //can not approximate, this will leave a hole in the contour line
            return -1;
        }
        
        //Linear approximation along y
        float p0 = cumulP[pIndex-1];
        float p1 = cumulP[pIndex];
        
        // Here p0 < p < p1, so the denominator is never zero and the result lies in (pIndex - 1,
        // pIndex].
        return pIndex - (p1-p)/(p1-p0);
    }

    /**
     * Each channel is blended from the most significant color at index 0 to the least significant
     * at the end. For example, white to blue with three contours steps red and green 255, 170, 85,
     * 0.
     */
    private Color[] computeContourColors(final Color mostSignificantContourColor, final Color leastSignificantContourColor) {
        if(mostSignificantContourColor == null || leastSignificantContourColor == null) return null;
        
        int numColors = m_contourValues.length + 1; //one color per contour plus one for the surrounding area
        
        final int redStart = mostSignificantContourColor.getRed();
        final int greenStart = mostSignificantContourColor.getGreen();
        final int blueStart = mostSignificantContourColor.getBlue();
        final int redEnd = leastSignificantContourColor.getRed();
        final int greenEnd = leastSignificantContourColor.getGreen();
        final int blueEnd = leastSignificantContourColor.getBlue();
        // With no contour values the divisor is 0 and (int) of 0 times the step is 0, so the
        // single color is the start color.
        final float redColorStep = (float)(redEnd - redStart) / (numColors - 1); //subtract 1 so the last color is the end color
        final float greenColorStep = (float)(greenEnd - greenStart) / (numColors - 1);
        final float blueColorStep = (float)(blueEnd - blueStart) / (numColors - 1);

        Color[] contourColors = new Color[numColors];
        for(int i = 0; i < numColors; i++){
            // (int) truncates toward zero, so a channel can land one unit short of the exact
            // blend.
            int red = (int)(i * redColorStep) + redStart;
            int green = (int)(i * greenColorStep) + greenStart;
            int blue = (int)(i * blueColorStep) + blueStart;
            contourColors[i] = new Color(red, green, blue);
        }

        return contourColors;
    }

    /**
     * Points are evenly spaced from 0 and truncated. For example, 110 with 30 points steps about
     * 3.79, giving 0, 3, 7, 11, ...
     */
    private int[] computeXGridValues_Linear() {
        double deltaX = m_maxXComputed / ((double) m_numPointsOnContourCurves - 1);
        int[] xGridValues = new int[m_numPointsOnContourCurves];
        double x = 0;
        for (int i = 0; i < m_numPointsOnContourCurves; i++) {
            xGridValues[i] = (int) x;
            x += deltaX;
        }
        return xGridValues;
    }

    private int[] computeXGridValues_Logarithmic() {
        int[] xGridValues = new int[m_numPointsOnContourCurves];
        /**
         * x is multiplied by rate at each step so that it goes from 1 to
         * m_maxXComputed in m_numPointsOnContourCurves steps:
         * rate = exp(log(m_maxXComputed) / (m_numPointsOnContourCurves - 1)).
         */
        double rate = Math.exp(m_log[m_maxXComputed] / (m_numPointsOnContourCurves - 1));
        double x = 1;
        xGridValues[0] = 1;
        for (int i = 1; i < m_numPointsOnContourCurves; i++) {
            x *= rate;
            xGridValues[i] = (int) x;
        }
        //make sure that x is larger than its order in xGridValues
        for(int i = 1; i < m_numPointsOnContourCurves; i++){
            if(i < xGridValues[i]) break;
            xGridValues[i] = i+1;
        }
        
        //thin out the grid if the image is wide
        if((float) m_maxX / m_maxY > 1.2f){
            int w = 0;
            for (int r = 1; r < m_numPointsOnContourCurves; r++) {
                if(r + 4 <= xGridValues[r] || r % 3 == 0){ //keep only few if nearly the same as r
                    w++;
                    xGridValues[w] = xGridValues[r];
                }
            }
            //w is now the limit w as exclusive limit
            w++;
            int[] temp = new int[w];
            System.arraycopy(xGridValues, 0, temp, 0, w);
            xGridValues = temp;
        }

        return xGridValues;
    }

    
    /**
     * This returns the internal array, as the other array getters do, so the caller's changes are
     * seen here.
     */
    public int[] getXGridValues() {
        return m_xGridValues;
    }

    public int getNX() {
        return m_nX;
    }

    public int getNY() {
        return m_nY;
    }

    public int getMaxX() {
        return m_maxX;
    }

    public int getMaxY() {
        return m_maxY;
    }

    public boolean isLogarithmicGrid() {
        return m_logarithmicGrid;
    }

    public float[] getContourValues() {
        return m_contourValues;
    }

    public Color[] getContourColors(){
        return m_contourColors;
    }
    
    public PointVector[] getContourCurves() {
        return m_contourCurves;
    }

    /**
     * This returns a copy because the constructor uses DEFAULT_CONTOUR_VALUES itself when given
     * null.
     */
    public static float[] getDefaultContourValues(){
        float[] contourValues = new float[DEFAULT_CONTOUR_VALUES.length];
        System.arraycopy(DEFAULT_CONTOUR_VALUES, 0, contourValues, 0, contourValues.length);
        return contourValues;
    }
    
    /**
     * Audic-Claverie probability of observing y tags in the second library
     * given x tags in the first, computed in log space:
     * log p = y * m_log_C1 + (x + y + 1) * m_log_C2 + log((x + y)! / (x! y!))
     */
    private double Audic_Claverie(int x, int y) {

        int high, low;
        if (x > y) {
            high = x;
            low = y;
        } else {
            high = y;
            low = x;
        }

        //log((high + low)! / (high! low!)) as a sum of logs
        double log_factorial = 0;
        // Looping over the smaller count keeps this to low terms. For x 2 and y 3: log(4/1) +
        // log(5/2) = log 10.
        for (int j = 1; j <= low; j++) {
            log_factorial += m_log[high + j] - m_log[j];  
        }

        double log_sum = y * m_log_C1 + ( x + y + 1) * m_log_C2 + log_factorial; //see log_C1 and log_C2 comment
        // A very negative log_sum underflows to 0 here, which ends the summation in
        // computeContourCurves.
        return  Math.exp(log_sum);
    }
}
