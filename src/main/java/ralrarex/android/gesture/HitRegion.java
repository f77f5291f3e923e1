package ralrarex.android.gesture;

import ralrarex.android.util.BitUtil;

/**
 * A pooled touch rectangle registered by a handler for one frame. Its key joins id and cellY.
 */
public class HitRegion {

	public BaseGestureHandler owner;
	public int id;
	public int x;
	public int y;
	public int width;
	public int height;
	public int cellY;
	public RegionStyle style;
	public boolean inUse;

	public long key() {
		return BitUtil.toLong(id, cellY);
	}

	/** Regions keep the order they were added in: all share z order 0. */
	public int zOrder() {
		return 0;
	}

	/** True when the region's style has the flag, so the touch stops at this region. */
	public boolean consumes(int flag) {
		return style != null && (style.flags & flag) != 0;
	}

	public void reset() {
		owner = null;
		id = 0;
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		cellY = 0;
		style = null;
		inUse = false;
	}
}
