// FC defines the General Constants (FC=Fractal Constants).
abstract class FC {

    // What index corresponds to columns in a point.
    public static final int xCol = 0;
    // What index corresponds to rows in a point.
    public static final int xRow = 1;
    // Length of a rectangular area (ie. number of dimensions).
    public static final int xCount = 2;
    
    // Default direction of increasing rows.
    public static final int[] xDOWN = new int[] { +0, +1 };
    // Default direction of increasing columns.
    public static final int[] xRIGHT = new int[] { +1, +0 };
    
}
