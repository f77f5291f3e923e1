package app.viewer;

import map.Soldier;
import ralrarex.android.gesture.BaseGestureHandler;
import ralrarex.android.gesture.HitRegion;

/**
 * One touch-feedback effect drawn by ViewerScreen above the panels: type 0 flashes an image
 * region (data is {Image, float[] rect}), type 2 flashes a unit (data is the Soldier), type 1 is
 * the plain ring shown for any other tap. Every type fades out within 9 steps of 50 ms.
 */
public final class Effect {

    public BaseGestureHandler source;
    public float offsetX;
    public float offsetY;
    public long startTime;
    public int type;
    public Object data;

    public final void init(BaseGestureHandler source, float x, float y, HitRegion region, Object data) {
        this.source = source;
        this.offsetX = x;
        this.offsetY = y;
        this.data = data;
        this.type = data instanceof Object[] ? 0 : data instanceof Soldier ? 2 : 1;
        this.startTime = System.currentTimeMillis();
    }

    public final boolean isFinished() {
        return (System.currentTimeMillis() - this.startTime) / 50 >= 9;
    }
}
