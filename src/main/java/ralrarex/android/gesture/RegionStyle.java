package ralrarex.android.gesture;

/**
 * Options of a touch region, given as the last argument when a region is registered. Built by a
 * factory and refined by the chained setters, each of which returns this style.
 *
 * flags: bit 1 makes the region consume a touch (regions below it see nothing). key: the key bit
 * mask a tap on the region stands for. margins: extra touch area left, right, top and bottom.
 * values: a scrolling list {item count, visible rows, key}. slider: {x, y, width} of a slider
 * track. cellWidth/cellHeight: a drag moves in steps of this size (DRAG_STEP); layout: a grid
 * {x, y, width, height, columns, rows[, mergeStart, mergeCount]} that drags select cells of
 * (CELL_SELECT). dirty: set when the region is registered again for a new frame.
 */
public class RegionStyle {

	public int flags;
	public int key;
	public int color;
	public int[] margins = new int[4];
	public int[] values;
	public int[] slider;
	public boolean draggable;
	public int cellWidth;
	public int cellHeight;
	public int[] layout;
	public boolean dirty;

	public static RegionStyle create() {
		return new RegionStyle();
	}

	public static RegionStyle of(int flags) {
		RegionStyle style = new RegionStyle();
		style.flags = flags;
		return style;
	}

	public static RegionStyle ofValues(int[] values) {
		RegionStyle style = new RegionStyle();
		style.values = values;
		if (values.length > 2) {
			style.key = values[2];
		}
		return style;
	}

	public static RegionStyle forSlider(int x, int y, int width) {
		RegionStyle style = new RegionStyle();
		style.slider = new int[] { x, y, width };
		return style;
	}

	public RegionStyle margins(int left, int right, int top, int bottom) {
		margins[0] = left;
		margins[1] = right;
		margins[2] = top;
		margins[3] = bottom;
		return this;
	}

	public RegionStyle withKey(int key) {
		this.key = key;
		return this;
	}

	public RegionStyle withColor(int color) {
		this.color = color;
		return this;
	}

	public RegionStyle draggable() {
		draggable = true;
		return this;
	}
}
