package ralrarex.android.ui;

/**
 * One drawable part of an animation frame, read from a row of the animation table:
 * {type, image, sx, sy, w, h, ox, oy[, depth[, attachment points...]]}.
 */
public class Part {

	/** The row's type (column 0). */
	public int type;
	/** Depth for sorting: larger is nearer (column 8, 0 when absent). */
	public int depth;
	/** Points of a piece attached to the part (columns 9 on), or null. */
	public int[] attachment;
	private final int[] row;

	Part(int[] row) {
		this.row = row;
		this.type = row[0];
		this.depth = row.length > 8 ? row[8] : 0;
		if (row.length > 9) {
			attachment = new int[row.length - 9];
			System.arraycopy(row, 9, attachment, 0, attachment.length);
		}
	}

	/** The image the part is cut from (column 1). */
	public int getSubType() {
		return row[1];
	}

	/** The part's rectangle {x, y, w, h} when its animation is drawn at x, y. */
	public int[] getBounds(int x, int y) {
		return new int[] { x + row[6], y + row[7], row[4], row[5] };
	}
}
