/*
 * Static numeric and array helpers: rounding, bounded random picks, a two-phase tween offset,
 * segment intersection, and copying, resizing, searching and parsing of int arrays. One shared
 * Random feeds randomInt, and weightedIndex draws through randomInt. The parsers nest:
 * parseIntCube splits on '@' and passes each part to parseIntGrid, which splits on '&' and passes
 * each part to parseIntList, which splits on ',' and parses integers. fill, swap, swapElements,
 * prepend and zeroGrid change what they are given in place, while copy, resize and removeAt return
 * a new array.
 */
package app;

import java.util.Random;
import java.util.Vector;

import ralrarex.android.anim.Tween;
import ralrarex.android.util.StringUtil;

public final class MathUtils
{
    /**
     * Created unseeded in the static block, so the numbers differ from run to run.
     */
    private static Random random;
    private static float[][] gridA;
    private static float[][] gridB;
    private static float[][] gridC;
    private static float[] floatBufferA;
    private static float[] floatBufferB;
    private static int[] intBuffer;
    
    // Static initializer
    static
    {
        random = new Random();
        gridA = new float[2][2];
        gridB = new float[0][0];
        gridC = new float[0][0];
        floatBufferA = new float[2];
        floatBufferB = new float[2];
        intBuffer = new int[2];
    }
    
    public static int round(float value)
    {
        // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, while 0 takes the second
        // branch and gives (int)-0.5 = 0 because the cast truncates toward zero.
        return value > 0.0F ? (int)(value + 0.5F) : (int)(value - 0.5F);
    }
    
    public static int randomInt(int bound)
    {
        // The remainder keeps the sign of nextInt(), so abs maps it into 0 to |bound| - 1; a bound
        // of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }
    
    public static int edgeOffset(int start, int end, int duration, int time)
    {
        // Splits duration in two: the first half goes from start to end over duration / 2 with 80
        // passed to Tween.interpolate, and the second goes back from end to start over the rest
        // with -80 and time restarted at the midpoint. With duration 11 the halves are 5 and 6
        // long, and time 8 becomes time 3 of the return half.
        return time <= duration / 2
            ? Tween.interpolate(start, end, duration / 2, time, 80)
            : Tween.interpolate(end, start, duration - duration / 2, time - duration / 2, -80);
    }
    
    public static int digitCount(long value)
    {
        // Starting at 1 makes 0 count as one digit, and the sign is dropped first, so -345 counts
        // like 345.
        int digits = 1;
        if (value < 0L)
            value *= -1L;
        
        // Divides by ten until one digit is left, counting each step: 345 becomes 34 and then 3,
        // giving 3.
        while (value / 10L > 0L)
        {
            value /= 10L;
            ++digits;
        }
        
        return digits;
    }
    
    /**
     * Compares by reference (==), not equals, and returns -1 for a null array or when no slot
     * holds that exact object.
     */
    public static int indexOf(Object[] array, Object item)
    {
        int index;
        if (array != null)
        for (index = 0; index < array.length; ++index)
        if (array[index] == item) return index;
        
        return -1;
    }
    
    public static void swapElements(Vector vector, int first, int second)
    {
        Object held = vector.elementAt(first);
        vector.setElementAt(vector.elementAt(second), first);
        vector.setElementAt(held, second);
    }
    
    public static void fill(int[] array, int value)
    {
        for (int index = 0; index < array.length; ++index)
            array[index] = value;
    }
    
    public static void swap(int[] array, int first, int second)
    {
        int held = array[first];
        array[first] = array[second];
        array[second] = held;
    }
    
    public static void swap(Object[] array, int first, int second)
    {
        Object held = array[first];
        array[first] = array[second];
        array[second] = held;
    }
    
    /**
     * Each row is filled to its own length, so ragged grids are handled.
     */
    public static void fill(int[][] grid, int value)
    {
        for (int row = 0; row < grid.length; ++row)
            for (int column = 0; column < grid[row].length; ++column)
                grid[row][column] = value;
    }
    
    public static void zeroGrid(long[][] grid)
    {
        for (int row = 0; row < grid.length; ++row)
            for (int column = 0; column < grid[row].length; ++column)
                grid[row][column] = 0L;
    }
    
    /**
     * First rejects segment pairs whose x ranges or y ranges do not overlap, ordering each range
     * by the first segment's endpoints, then applies a cross-product side test.
     */
    public static final boolean segmentsIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
    {
        if (x1 >= x2)
        {
            if ((x1 < x3 && x1 < x4) || (x2 > x3 && x2 > x4))
                return false;
        }
        else if ((x2 < x3 && x2 < x4) || (x1 > x3 && x1 > x4))
        {
            return false;
        }
        
        if (y1 >= y2)
        {
            if ((y1 < y3 && y1 < y4) || (y2 > y3 && y2 > y4))
                return false;
        }
        else if ((y2 < y3 && y2 < y4) || (y1 > y3 && y1 > y4))
        {
            return false;
        }
        
        // Each factor is the side of one endpoint relative to the other segment's line, and a
        // positive product means both endpoints lie strictly on one side, so there is no crossing;
        // a zero product, from touching or collinear points, counts as an intersection. For
        // (0,0)-(2,2) against (0,2)-(2,0) both products are -16, so the result is true.
        return !(((x1 - x2) * (y3 - y1) + (y1 - y2) * (x1 - x3)) * ((x1 - x2) * (y4 - y1) + (y1 - y2) * (x1 - x4)) > 0.0F)
            && !(((x3 - x4) * (y1 - y3) + (y3 - y4) * (x3 - x1)) * ((x3 - x4) * (y2 - y3) + (y3 - y4) * (x3 - x2)) > 0.0F);
    }
    
    /**
     * Any part that is not a valid int makes Integer.parseInt throw NumberFormatException.
     */
    public static int[] parseIntList(String text)
    {
        String[] parts = StringUtil.split(text, ",", true);
        int[] values = new int[parts.length];
        
        for (int index = 0; index < values.length; ++index)
            values[index] = Integer.parseInt(parts[index]);
        
        return values;
    }
    
    /**
     * Every element must be an Integer or the cast throws ClassCastException; the result keeps the
     * vector's order.
     */
    public static int[] toIntArray(Vector vector)
    {
        int[] values = new int[vector.size()];
        
        for (int index = 0; index < values.length; ++index)
            values[index] = ((Integer)vector.elementAt(index)).intValue();
        
        return values;
    }
    
    public static int[] copy(int[] source)
    {
        int[] result;
        // A null source yields null, not an empty array.
        if (source == null)
        {
            result = null;
        }
        else
        {
            result = new int[source.length];
            System.arraycopy(source, 0, result, 0, source.length);
        }
        
        return result;
    }
    
    public static int[][] copy(int[][] source)
    {
        int[][] result;
        if (source == null)
        {
            result = null;
        }
        else
        {
            // Each row is allocated anew, so the copy shares no row with the source; a null row
            // throws NullPointerException.
            result = new int[source.length][];
            
            for (int row = 0; row < source.length; ++row)
            {
                result[row] = new int[source[row].length];
                System.arraycopy(source[row], 0, result[row], 0, source[row].length);
            }
        }
        
        return result;
    }
    
    /**
     * Picks index i with chance weights[i] / total: for {2, 0, 3} the total is 5, rolls 0 and 1
     * return 0 and rolls 2 to 4 return 2, so a zero weight is never picked. Null or empty input
     * and a zero total give -1.
     */
    public static int weightedIndex(int[] weights)
    {
        if (weights == null || weights.length == 0)
            return -1;
        
        int total = 0;
        
        for (int index = 0; index < weights.length; ++index)
            total += weights[index];
        
        if (weights == null || weights.length == 0 || total == 0)
            return -1;
        
        int roll = randomInt(total);
        int running = 0;
        
        for (int index = 0; index < weights.length; ++index)
        {
            running += weights[index];
            if (roll < running)
                return index;
        }
        
        return -1;
    }
    
    /**
     * Returns a new array one shorter, without the element at index; the input must be non-empty
     * and index inside it. {5, 6, 7} with index 1 copies {5} and then {7}, giving {5, 7}.
     */
    public static int[] removeAt(int[] array, int index)
    {
        int[] result = new int[array.length - 1];
        // The guards skip zero-length copies when the first or last element is removed.
        if (index > 0)
            System.arraycopy(array, 0, result, 0, index);
        
        if (result.length - index > 0)
            System.arraycopy(array, index + 1, result, index, result.length - index);
        
        return result;
    }
    
    public static int[][] parseIntGrid(String text)
    {
        // Each '&' part becomes one row, so rows may differ in length.
        String[] parts = StringUtil.split(text, "&", true);
        int[][] rows = new int[parts.length][];
        
        for (int index = 0; index < rows.length; ++index)
            rows[index] = parseIntList(parts[index]);
        
        return rows;
    }
    
    public static int sum(int[] values)
    {
        int total = 0;
        // A null array sums to 0.
        if (values != null)
        for (int index = 0; index < values.length; ++index)
            total += values[index];
        
        return total;
    }
    
    /**
     * Returns a new array of the given length holding the leading values: {1, 2, 3} resized to 5
     * gives {1, 2, 3, 0, 0}, and resized to 2 gives {1, 2}.
     */
    public static int[] resize(int[] array, int length)
    {
        int[] result = new int[length];
        if (length > array.length)
            System.arraycopy(array, 0, result, 0, array.length);
        else
            System.arraycopy(array, 0, result, 0, length);
        
        return result;
    }
    
    public static int[][][] parseIntCube(String text)
    {
        String[] parts = StringUtil.split(text, "@", true);
        int[][][] grids = new int[parts.length][][];
        
        for (int index = 0; index < grids.length; ++index)
            grids[index] = parseIntGrid(parts[index]);
        
        return grids;
    }
    
    /**
     * Works in place and keeps the length: each element moves one slot right, the last is dropped,
     * and value goes to slot 0, so {1, 2, 3} with 9 becomes {9, 1, 2}; an empty array throws.
     */
    public static int[] prepend(int[] array, int value)
    {
        int index = array.length - 1;
        
        while (index > 0)
        {
            array[index] = array[index - 1];
            --index;
        }
        
        array[0] = value;
        return array;
    }
    
    /**
     * Linear search for the first equal value; a null array or no match gives -1.
     */
    public static int indexOf(int[] array, int value)
    {
        int index;
        if (array != null)
        for (index = 0; index < array.length; ++index)
        if (array[index] == value) return index;
        
        return -1;
    }
}
