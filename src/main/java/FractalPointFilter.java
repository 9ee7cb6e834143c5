// Non-linear filter, ie. condition or boolean function.
abstract class FractalPointFilter {

    /**
     * Receives actual column and row indexes, not positions in the tables.
     */
    abstract boolean condition(short cCol, short cRow);
}
