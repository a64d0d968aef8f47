/**
 * Holds two public constant tables, each four rows of fifteen integers, as shared static data.
 * Nothing in this class reads or changes them, so callers index them directly.
 */
public final class LayoutTables {

    public static final int[][] primaryTable = {{50, 64, 64, 64, 63, 41, 34, 35, 35, 32, 74, 87, 100, 77, 76}, {54, 62, 66, 64, 65, 41, 33, 35, 34, 31, 77, 89, 98, 73, 74}, {52, 65, 65, 66, 65, 34, 34, 31, 30, 37, 86, 95, 104, 75, 78}, {48, 64, 64, 63, 64, 28, 28, 25, 25, 24, 90, 99, 107, 82, 79}};
    public static final int[][] secondaryTable = {{45, 13, 14, 13, 14, 51, 54, 54, 54, 55, 53, 52, 52, 53, 53}, {41, 8, 9, 9, 8, 51, 52, 52, 52, 52, 51, 52, 51, 52, 52}, {39, 8, 9, 9, 10, 51, 51, 51, 51, 50, 51, 50, 50, 49, 52}, {41, 9, 8, 9, 7, 51, 51, 51, 52, 51, 52, 51, 50, 50, 51}};
}
