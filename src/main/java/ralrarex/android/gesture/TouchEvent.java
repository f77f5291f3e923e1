package ralrarex.android.gesture;

import android.view.MotionEvent;

/**
 * A copy of the parts of a MotionEvent that the gesture handlers use. Action -1 means empty.
 */
public class TouchEvent {

	public int action = -1;
	public float x;
	public float y;
	public int pointerCount;
	public int[] pointerIndices = new int[0];
	/** x,y pairs, one per pointer. */
	public float[] pointerCoords = new float[0];

	/**
	 * Fills this event from a MotionEvent; positions are taken relative to the handler's
	 * translation.
	 */
	public void fromMotionEvent(BaseGestureHandler handler, MotionEvent event) {
		float dx = handler.getTranslationX();
		float dy = handler.getTranslationY();
		action = event.getAction();
		x = event.getX() - dx;
		y = event.getY() - dy;
		pointerCount = event.getPointerCount();
		if (pointerIndices.length < pointerCount) {
			pointerIndices = new int[pointerCount];
			pointerCoords = new float[pointerCount * 2];
		}
		for (int i = 0; i < pointerCount; i++) {
			pointerIndices[i] = event.getPointerId(i);
			pointerCoords[i * 2] = event.getX(i) - dx;
			pointerCoords[i * 2 + 1] = event.getY(i) - dy;
		}
	}

	public void copyFrom(TouchEvent other) {
		action = other.action;
		x = other.x;
		y = other.y;
		pointerCount = other.pointerCount;
		pointerIndices = other.pointerIndices.clone();
		pointerCoords = other.pointerCoords.clone();
	}

	public boolean isEmpty() {
		return action == -1;
	}
}
