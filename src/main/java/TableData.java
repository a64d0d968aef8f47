/**
 * Static lookup tables.
 */
public final class TableData {
    /**
     * Four rows of fifteen ints. secondaryTable has the same shape, so one row and column index
     * addresses both.
     */
    public static final int[][] primaryTable = {
        { 71, 89, 89, 87, 88, 60, 51, 52, 52, 48,
         102, 121, 136, 102, 105 },
        { 76, 85, 90, 87, 88, 57, 45, 49, 48, 44,
         102, 120, 133, 100, 101 },
        { 72, 91, 91, 90, 90, 50, 49, 45, 46, 54,
         116, 129, 141, 106, 109 },
        { 69, 90, 90, 90, 90, 41, 40, 37, 36, 41,
         128, 137, 148, 118, 113 }
    };

    /**
     * final fixes only the array references; any class can still write their elements.
     */
    public static final int[][] secondaryTable = {
        { 84, 41, 43, 43, 43, 94, 94, 94, 94, 94,
         93, 92, 92, 93, 93 },
        { 80, 34, 35, 35, 35, 91, 92, 92, 92, 91,
         91, 92, 92, 92, 92 },
        { 79, 34, 36, 36, 37, 89, 89, 90, 89, 90,
         88, 88, 88, 90, 90 },
        { 80, 34, 34, 34, 34, 90, 90, 90, 90, 90,
         91, 91, 91, 91, 91 }
    };
}
