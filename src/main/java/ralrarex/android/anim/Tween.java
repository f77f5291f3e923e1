package ralrarex.android.anim;

/**
 * Interpolation between two values over a number of steps, with an optional easing.
 * The easing is a percentage: positive values ease out (fast start, slow end), negative values
 * ease in (slow start, fast end), 0 is linear; 100 and -100 are the full quadratic curve.
 */
public final class Tween {

    private Tween() {
    }

    /**
     * @param from the value at step 0
     * @param to the value at step duration
     * @param duration the number of steps
     * @param t the current step, clamped to [0, duration]
     * @param easePct the easing percentage
     * @return the value at step t
     */
    public static int interpolate(int from, int to, int duration, int t, int easePct) {
        if (duration <= 0 || t >= duration) {
            return to;
        }
        if (t <= 0) {
            return from;
        }
        // progress in 1/65536 units
        long p = ((long) t << 16) / duration;
        long curve = (easePct >= 0) ? (1L << 16) - (((1L << 16) - p) * ((1L << 16) - p) >> 16) : (p * p >> 16);
        p += (curve - p) * Math.abs(easePct) / 100;
        return from + (int) (((long) (to - from) * p) >> 16);
    }

    /**
     * The same interpolation in floating point.
     */
    public static float ease(float from, float to, float duration, int t, float easePct) {
        if (duration <= 0.0F || t >= duration) {
            return to;
        }
        if (t <= 0) {
            return from;
        }
        float p = t / duration;
        float curve = (easePct >= 0.0F) ? 1.0F - (1.0F - p) * (1.0F - p) : p * p;
        p += (curve - p) * Math.abs(easePct) / 100.0F;
        return from + (to - from) * p;
    }

    /**
     * The x position of a ticker text that scrolls from the right edge out past the left edge and
     * then comes in again from the right.
     *
     * @param left the left edge of the ticker
     * @param right the right edge of the ticker
     * @param text the text shown
     * @param scroll how far the text has scrolled, in pixels
     * @param offset added to the result
     * @return the x position of the text's left end
     */
    public static int marquee(int left, int right, String text, int scroll, int offset) {
        int width = (text == null) ? 0 : (int) new android.graphics.Paint().measureText(text);
        int cycle = right - left + width;
        if (cycle <= 0) {
            return left + offset;
        }
        return right - ((scroll % cycle) + cycle) % cycle + offset;
    }
}
