import java.util.Random;

// FractalDepth provides random pixel access to a 2-dimensionsal image
// of integers, which correspond to depth (= number of iterations
// applied before convergence or const = dye), or negative value for
// an approximate depth copied from another image.
class FractalDepth {

    // Size of processed image.
    public int[] sizeImage;
    // Global lower-left and upper-right corner of the image.
    FloatSimple[] globalLL,globalUR;
    // Counts of unset pixels and unset columns.  Columns with unset
    // pixels come first in cols, unset rows come first in rows.
    public int unsetCount;
    /**
     * cols is a permutation of column indexes; its first unsetColCount entries are columns holding
     * unset pixels. rows[c] and unsetRowCount[c] are indexed by the column value itself, not its
     * position in cols, and the first unsetRowCount[c] entries of rows[c] are unset rows.
     */
    private int unsetColCount;
    private short[] cols, unsetRowCount;
    private short[][] rows;
    private short maxDepth;
    // Actual contents of the image.
    public short[][] depth;
    // Random number generator for choosing unset pixels.
    private Random rnd;
    
    // Make a depth object of size sizeImage,
    // copying part from unset object as static image.
    FractalDepth(int[] sizeIma, FloatSimple[] globalLeftLower
        ,FloatSimple[] globalRightUpper, FractalDepth unset)
    {
        int ii;
        // Set image size and clearly define its global boundaries.
        sizeImage = new int[FC.xCount];
        globalLL = new FloatSimple[FC.xCount];
        globalUR = new FloatSimple[FC.xCount];
        for (ii = 0; ii < FC.xCount; ii++) {
            sizeImage[ii] = sizeIma[ii];
            globalLL[ii] = globalLeftLower[ii];
            globalUR[ii] = globalRightUpper[ii];
        }
        // Make proportions of image and global area equal.
        FloatSimple[] globalSize = new FloatSimple[FC.xCount];
        for (ii = 0; ii < FC.xCount; ii++) {
            globalSize[ii] = FloatSimple.sub(globalUR[ii],globalLL[ii]);
        }
        FloatSimple imageRatio = FloatSimple.div(new FloatSimple(sizeImage[FC.xCol])
            ,new FloatSimple(sizeImage[FC.xRow]));
        FloatSimple globalRatio = FloatSimple.div(globalSize[FC.xCol]
            ,globalSize[FC.xRow]);
        int cc;
        FloatSimple r;
        FloatSimple ratioDiff = FloatSimple.sub(globalRatio,imageRatio);
        if (ratioDiff.fraction > 0) {
            // Global area is relatively wider, so extend the rows.
            cc = FC.xRow;
            // Example: corners (-2.3,-1) and (0.7,1) on a 100 by 100 image give globalRatio 1.5,
            // so rows grow by r = 1.5 from -1..1 to -1.5..1.5.
            r = FloatSimple.div(globalRatio,imageRatio);
        } else { // not interested in the == case anyway.
            // Global area is relatively taller, so extend the columns.
            cc = FC.xCol;
            r = FloatSimple.div(imageRatio,globalRatio);
        }
        // Now extend the other boundaries such that globalSize
        // will have same proportions as sizeImage.
        FloatSimple two = new FloatSimple(2);
        FloatSimple globalMean = FloatSimple.div(FloatSimple.add(globalLL[cc],globalUR[cc]),two);
        FloatSimple globalSize2 = FloatSimple.mult(r,FloatSimple.div(globalSize[cc],two));
        globalLL[cc] = FloatSimple.sub(globalMean,globalSize2);
        globalUR[cc] = FloatSimple.add(globalMean,globalSize2);
        // Loop through depth to calculate the image.
        maxDepth = 0;
        // Depth is indexed [column][row]; 0 marks a pixel with no value yet.
        depth = new short[sizeImage[FC.xCol]][sizeImage[FC.xRow]];
        int outside = 0, exact = 0, inexact = 0;
        for (short cCol = 0; cCol < sizeImage[FC.xCol]; cCol++) {
            for (short cRow = 0; cRow < sizeImage[FC.xRow]; cRow++) {
                if (unset == null) {
                    // No unset to copy from, start with all unset.
                    depth[cCol][cRow] = 0;
                    outside++;
                    // do not extend max depth.
                } else {
                    // Follow the same global coordinate at current,
                    // into fractal that we copy static image from (unset).
                    FloatSimple[] global = toGlobal(new int[] { cCol,cRow });
                    // The old indexes may fall outside the unset image, which the next loop
                    // checks.
                    int[] old = unset.toImage(global);
                    int outj = 0;
                    int iOld;
                    for (iOld = 0; iOld < FC.xCount; iOld++) {
                        if (old[iOld] < 0 || old[iOld] >= unset.sizeImage[iOld]) {
                            // Outside area.
                            outj = 1;
                        }
                    }
                    if (outj != 0) {
                        // Undefined area.
                        depth[cCol][cRow] = 0;
                        outside++;
                        // do not extend max depth.
                    } else {
                        // Come back to global coordinate,
                        FloatSimple[] oldGlobal = unset.toGlobal(old);
                        // and compare between current and old.
                        int identical = 1;
                        for (iOld = 0; iOld < FC.xCount; iOld++) {
                            // Field comparison is enough because both values are normalized, so
                            // equal numbers have equal fraction and exponent.
                            if (global[iOld].fraction != oldGlobal[iOld].fraction
                                || global[iOld].exponent != oldGlobal[iOld].exponent)
                            {
                                identical = 0;
                            }
                        }
                        if (identical != 0) {
                            depth[cCol][cRow] = unset.depth[old[FC.xCol]][old[FC.xRow]];
                            exact++;
                            // do not extend max depth.
                        } else {
                            // Approximate value, marked by having
                            // a negative depth.
                            depth[cCol][cRow] = (short)-Math.abs(unset.depth[old[FC.xCol]][old[FC.xRow]]);
                            inexact++;
                            // do not extend max depth.
                        }
                    }
                }
            }
        }
        System.out.println(new StringBuffer()
            .append("FractalDepth: ")
            .append("countOutside = ").append(outside)
            .append(" countExact = ").append(exact)
            .append(" countApproximate = ").append(inexact)
            .toString());
        rnd = new Random();
    }
    
    // set all unset pixels set (ready for new calculation of exact depths).
    public void setAllSet() {
        // No unsets left.
        unsetCount = 0;
        unsetColCount = 0;
        for (short cCol = 0; cCol < sizeImage[FC.xCol]; cCol++) {
            unsetRowCount[cCol] = 0;
        }
    }
    
    // Make table of pixels, one without any undone.
    private void initIndexes() {
        // Leaves every pixel set with unsetCount 0; pixels must be made unset, e.g. by
        // makeUnsetFilter, before setRandomPoint can run.
        setAllSet();
        // Fill tables for rows and columns in natural order.
        for (short cCol = 0; cCol < sizeImage[FC.xCol]; cCol++) {
            cols[cCol] = cCol;
            for (short cRow = 0; cRow < sizeImage[FC.xRow]; cRow++) {
                rows[cCol][cRow] = cRow;
            }
        }
    }
    
    // allocate all tables for pixels, to be initialized with initIndexes().
    private void allocateIndexes() {
        cols = new short[sizeImage[FC.xCol]];
        unsetRowCount = new short[sizeImage[FC.xCol]];
        rows = new short[sizeImage[FC.xCol]][sizeImage[FC.xRow]];
    }
    
    // deallocate the tables and the depth array, thus saving memory.
    public void releaseIndexes() {
        // depth is released as well, and prepareIndexes does not allocate it again.
        cols = null;
        unsetRowCount = null;
        depth = null;
        rows = null;
    }
    
    // Allocate some tables to keep track of set and unset pixels.
    public void prepareIndexes() {
        // rows doubles as the marker that all index tables exist.
        if (rows == null) {
            allocateIndexes();
            initIndexes();
        }
    }
    
    // debugging routine to display current pixel index table.
    public void printIndexes() {
        System.out.println(new StringBuffer()
            .append("FractalDepth.printIndexes: ")
            .append("unsetCount = ").append(unsetCount)
            .toString());
        System.out.print(new StringBuffer()
            .append("FractalDepth.printIndexes: ")
            .append("Column index = [")
            .toString());
        String comma = "";
        int ii;
        for (ii = 0; ii < unsetColCount; ii++) {
            System.out.print(new StringBuffer().append(comma)
                .append(cols[ii]).toString());
            comma = ",";
        }
        System.out.print("][");
        comma = "";
        // Continues from the first set column, so the second bracket lists the set columns.
        for (; ii < sizeImage[FC.xCol]; ii++) {
            System.out.print(new StringBuffer().append(comma)
                .append(cols[ii]).toString());
            comma = ",";
        }
        System.out.println("]");
    }
    
    // Convert fractal coordinates to global coordinates.
    public FloatSimple[] toGlobal(int[] local) {
        FloatSimple[] global = new FloatSimple[FC.xCount];
        for (int cc = 0; cc < FC.xCount; cc++) {
            int localX;
            if (cc == FC.xRow) {
                // Row index counted from top, but global Y
                // increases upwards (from globalLL to globalUR).
                localX = sizeImage[FC.xRow] - local[cc] - 1;
            } else {
                // Column always the same direction.
                localX = local[cc];
            }
            FloatSimple globalSize = FloatSimple.sub(globalUR[cc],globalLL[cc]);
            // global = localX * size / sizeImage + LL. Example: 100 rows over -1.5..1.5 maps row 0
            // to localX 99 and 1.47; UR itself is never reached.
            global[cc] = FloatSimple.add(FloatSimple.div(FloatSimple.mult(new FloatSimple(localX),globalSize)
                    ,new FloatSimple(sizeImage[cc])),globalLL[cc]);
        }
        return global;
    }
    
    // Converts global coordinates back to pixel coordinates.
    public int[] toImage(FloatSimple[] global) {
        // and yes, remember that y is turned upside down.
        int[] local = new int[FC.xCount];
        // point rounding
        FloatSimple half = new FloatSimple(5,-1);
        for (int cc = 0; cc < FC.xCount; cc++) {
            // Adding one half before intValue rounds non-negative values to the nearest pixel.
            // Example: 1.47 maps back to 99.
            local[cc] = FloatSimple.add(FloatSimple.mult(FloatSimple.div(FloatSimple.sub(global[cc],globalLL[cc])
                        ,FloatSimple.sub(globalUR[cc],globalLL[cc]))
                    ,new FloatSimple(sizeImage[cc])),half).intValue();
        }
        // Row index counted from top, but global Y
        // increases upwards (from globalLL to globalUR).
        local[FC.xRow] = sizeImage[FC.xRow] - 1 - local[FC.xRow];
        return local;
    }
    
    // Marks a pixel set (computed), thus reducing the unset counter.
    private void makeSet(short cCol, short irow) {
        // cCol is a position in cols and irow a position in rows[column]; both must lie in the
        // unset prefixes. The pixel is swapped to the end of the shrinking unset prefix.
        short column = cols[cCol];
        // Remove row pixel from unset table.
        unsetRowCount[column]--;
        short k1 = rows[column][irow];
        rows[column][irow] = rows[column][unsetRowCount[column]];
        rows[column][unsetRowCount[column]] = k1;
        // An emptied column is swapped to the end of the unset column prefix, so the column
        // formerly at position unsetColCount-1 now sits at cCol.
        if (unsetRowCount[column] <= 0) {
            // made every pixel in this column set.
            unsetColCount--;
            // make column set.
            short k2 = cols[cCol];
            cols[cCol] = cols[unsetColCount];
            cols[unsetColCount] = k2;
        }
        // we compute one more pixel, so update the counter of unsets.
        unsetCount--;
    }
    
    // Marks a pixel unset (to be updated later), thus increasing the unset counter.
    // Input cCol and irow are positions in the cols and rows tables.
    // Returns the (possibly new) position of the column in cols.
    private short makeUnset(short cCol, short irow) {
        // Precondition: irow is at or past unsetRowCount, i.e. the pixel is set. Callers must keep
        // using the returned position, as the column may move.
        short position = cCol;
        short column = cols[cCol];
        short k1 = rows[column][irow];
        // Add row pixel to unset table.
        if (unsetRowCount[column] <= 0) {
            // column had no unset pixels, so move it among the unset columns.
            short k2 = cols[cCol];
            cols[cCol] = cols[unsetColCount];
            cols[unsetColCount] = k2;
            position = (short)unsetColCount;
            unsetColCount++;
        }
        short k3 = rows[column][unsetRowCount[column]];
        rows[column][unsetRowCount[column]] = k1;
        rows[column][irow] = k3;
        unsetRowCount[column]++;
        // one more pixel to compute, so update the counter of unsets.
        unsetCount++;
        return position;
    }
    
    // choose a random pixel from non-analyzed, then set its depth
    // thru the given FractalPointComputer object.
    public void setRandomPoint(FractalPointComputer f) {
        if (unsetCount <= 0) {
            throw new RuntimeException
                ("setRandomPoint: No unset points left");
        }
        if (unsetColCount <= 0) {
            throw new RuntimeException("setRandomPoint: No unset columns left");
        }
        // nextInt() % n lies in (-n, n), so Math.abs gives a position in [0, n).
        short cCol = (short)Math.abs(rnd.nextInt() % unsetColCount);
        short column = cols[cCol];
        if (unsetRowCount[column] <= 0) {
            throw new RuntimeException(new StringBuffer()
                .append("setRandomPoint: No unset rows left in column ")
                .append(column).toString());
        }
        short irow = (short)Math.abs(rnd.nextInt() % unsetRowCount[column]);
        // The real row index is read before makeSet swaps entries.
        short row = rows[column][irow];
        // Mark this pixels set.
        makeSet(cCol,irow);
        // Compute its depth.
        depth[column][row] = f.depth(new int[] { column,row });
    }
    
    // makes set every unset pixel for which the filter condition holds.
    // Indexes cCol and irow are the column and row index from pixel tables
    // perspective (per Java array).
    public void makeSetFilter(FractalPointFilter f) {
        // pre stays 0 after a set because makeSet swaps an unchecked entry into the same position;
        // an emptied column likewise receives another column at cCol.
        int pre = 1;
        // loop through columns.
        short cCol = 0;
        while (cCol < unsetColCount) {
            // loop through rows.
            short column = cols[cCol];
            short irow = 0;
            while (irow < unsetRowCount[column]) {
                // check condition:
                boolean cond = f.condition(column,rows[column][irow]);
                if (cond) {
                    // another row was swapped into this position.
                    pre = 0;
                    makeSet(cCol,irow);
                } else {
                    pre = 1;
                }
                // next row, maybe.
                irow += pre;
            }
            // next column, unless the last row was set.
            cCol += pre;
        }
    }
    
    // makes unset every formerly set pixel, which complies with
    // given parameters.
    public void makeUnsetFilter(FractalPointFilter f) {
        // loop through all columns.
        for (short cCol = 0; cCol < sizeImage[FC.xCol]; cCol++) {
            short column = cols[cCol];
            short position = cCol;
            // loop through all set rows.
            for (short irow = unsetRowCount[column]; irow < sizeImage[FC.xRow]; irow++) {
                // check condition:
                boolean cond = f.condition(column,rows[column][irow]);
                if (cond) {
                    // make unset.
                    position = makeUnset(position,irow);
                }
            }
        }
    }
    
}
