/*
 * Static helpers for integer rectangles, integer powers, the turn direction of three points and 2D
 * dot products.
 */
package ralrarex.android.geometry;

import ralrarex.android.math.Vector3;

public final class MathUtils {

    private static Vector3 zeroVector = new Vector3((byte) 0);
    private static Vector3 tempVector = new Vector3();
    private static Vector3[] tempVectors = { new Vector3(), new Vector3() };
    
    private static float[] scratchFloats = new float[2];
    private static float[] scratchFloats2 = new float[2];
    private static float[] scratchFloats3 = new float[3];
    private static int scratchInts[] = new int[2];
    
    
    /**
     * Edges count as touching: r1 at x 0 with width 10 and r2 at x 10 still intersect, since 0 <=
     * 20 and 10 >= 10.
     */
    public static final boolean rectsIntersect(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h) {
        return r1x <= r2x + r2w && r1y <= r2y + r2h && r1x + r1w >= r2x && r1y + r1h >= r2y;
    }

    public static final int intPow(int base, int power) {
        // A power of zero or below yields 1. For 2^3, accum starts at 2 and the loop multiplies
        // twice to reach 8.
        int accum = power > 0 ? base : 1;
        for (int i = 1; i < power; i++) accum *= base;
        return accum;
    }
    
    public static int orientation(float x1, float y1, float x2, float y2, float x3, float y3){
    	// The sign gives the turn direction: (0,0),(1,0),(0,1) gives 1, swapping the last two
    	// points gives -1, and collinear points give 0.
    	float det = (y2-y3)*x1+(y3-y1)*x2+(y1-y2)*x3;
		return (det > 0.0f) ? 1 : (det < 0.0f) ? -1 : 0;
    }

    public static final float dot(float x, float y, float x2, float y2) {
        return x * x2 + y * y2;
    }
}
