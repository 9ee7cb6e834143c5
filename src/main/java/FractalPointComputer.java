// Computes the depth of a pixel.
abstract class FractalPointComputer {

    /**
     * Receives the actual {column,row} index; the result is stored directly into depth.
     */
    abstract short depth(int[] index);
}
