package ralrarex.android.gesture;

/**
 * One gesture on a region, handed to BaseGestureHandler.onGesture. The type constants are
 * BaseGestureHandler's (DOWN 0 ... IDLE 13). Pinch events carry the anchors of both pointers.
 */
public class GestureEvent {

	public int type;
	public HitRegion region;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int zoomDelta;
	public int[][] startAnchors;
	public int[][] endAnchors;

	public void reset() {
		type = -1;
		region = null;
		x = -1;
		y = -1;
		dx = 0;
		dy = 0;
		zoomDelta = 0;
	}

	/**
	 * True for gestures after which the pointer still rests on the region (ENTER, DOWN, HOVER,
	 * DRAG, DRAG_STEP, CELL_SELECT, PINCH_START, PINCH_DRAG, IDLE); false for UP, EXIT, CLICK,
	 * TOUCH_END and OOR.
	 */
	public boolean isFinished() {
		switch (type) {
		case 1: // UP
		case 3: // EXIT
		case 5: // CLICK
		case 6: // TOUCH_END
		case 10: // OOR
			return false;
		default:
			return true;
		}
	}
}
