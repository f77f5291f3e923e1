package ralrarex.android.math.trig;

/**
 * Trigonometry on whole degrees, from a table of one value per degree.
 */
public final class Trig {

    private static final float[] SIN = new float[360];

    static {
        for (int i = 0; i < 360; i++) {
            SIN[i] = (float) Math.sin(Math.toRadians(i));
        }
    }

    private Trig() {
    }

    /**
     * @param degrees any angle in degrees, negative or past 360 included
     * @return its sine
     */
    public static float sin(int degrees) {
        return SIN[((degrees % 360) + 360) % 360];
    }
}
