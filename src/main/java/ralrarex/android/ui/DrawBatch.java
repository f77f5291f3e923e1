package ralrarex.android.ui;

/**
 * Brackets a run of drawing calls that belong together (a map's layers). Graphics draws straight
 * onto an android.graphics.Canvas, so a batch needs no buffering: begin and end only mark it,
 * and every call in between has drawn when it returns.
 */
public final class DrawBatch {

    private DrawBatch() {
    }

    public static void begin() {
    }

    public static void end() {
    }
}
