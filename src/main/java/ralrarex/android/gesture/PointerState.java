package ralrarex.android.gesture;

/**
 * A pointer tracked over a region: its region key, press position, drag anchor and the cell
 * (region id, cellY) it points at.
 */
class PointerState {

	long id;
	float x;
	float y;
	float anchorX;
	float anchorY;
	int cellX;
	int cellY;
	HitRegion region;

	PointerState(BaseGestureHandler owner, byte unused) {
	}
}
