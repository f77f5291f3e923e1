package ralrarex.android.ui;

/**
 * One animation of a SpriteSet: a list of frames, each a table of parts. A part row is
 * {type, image, sx, sy, w, h, ox, oy, ...}: the w by h region at (sx, sy) of image number
 * image, drawn at (ox, oy) from the animation's position. The animation also keeps a current
 * frame, stepped by advance, for draws that give no frame.
 */
public class Animation {

	private int[][][] frames;
	private int[] scale = { 100, 100 };
	private int current;
	private int offsetX;
	private int offsetY;

	Animation(int[][][] frames) {
		this.frames = frames;
	}

	void setScale(int sx, int sy) {
		scale = new int[] { sx, sy };
	}

	public int getFrameCount() {
		return frames.length;
	}

	/** The part rows of a frame. */
	public int[][] getTable(int frame) {
		return frames[frame];
	}

	/** Row part of frame frame: {type, image, sx, sy, w, h, ox, oy, ...}. */
	public int[] getFrame(int frame, int part) {
		return frames[frame][part];
	}

	/** The rectangle {x, y, w, h} covering every part of the current frame, from the position. */
	public int[] getBounds() {
		return bounds(current);
	}

	public int[] bounds(int frame) {
		if (frames.length == 0 || frames[frame].length == 0) {
			return new int[4];
		}
		int x0 = Integer.MAX_VALUE;
		int y0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE;
		int y1 = Integer.MIN_VALUE;
		int[][] rows = frames[frame];
		for (int i = 0; i < rows.length; i++) {
			x0 = Math.min(x0, rows[i][6]);
			y0 = Math.min(y0, rows[i][7]);
			x1 = Math.max(x1, rows[i][6] + rows[i][4]);
			y1 = Math.max(y1, rows[i][7] + rows[i][5]);
		}
		return new int[] { x0, y0, x1 - x0, y1 - y0 };
	}

	/** The parts of a frame, at most max of them. */
	public Part[] getParts(int frame, int max) {
		int[][] rows = frames[frame];
		Part[] parts = new Part[Math.min(max, rows.length)];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = new Part(rows[i]);
		}
		return parts;
	}

	/** Scale in percent {x, y}; a negative value means the animation is mirrored on that axis. */
	public int[] getScale() {
		return scale;
	}

	/** Moves every later draw of the animation by (x, y). */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/** Makes frame the current frame (one outside the animation is ignored). */
	public void prepare(int frame) {
		if (frame >= 0 && frame < frames.length) {
			current = frame;
		}
	}

	/** Steps the current frame, wrapping at the end. */
	public void advance() {
		if (frames.length > 0) {
			current = (current + 1) % frames.length;
		}
	}

	/** Draws the current frame. */
	public void draw(Graphics g, float x, float y, Image[] images) {
		draw(g, x, y, images, current);
	}

	public void draw(Graphics g, float x, float y, Image[] images, int frame) {
		if (frame < 0 || frame >= frames.length) {
			return;
		}
		int[][] rows = frames[frame];
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			if (r[1] >= 0 && r[1] < images.length) {
				g.drawRegion(images[r[1]], x + offsetX + r[6], y + offsetY + r[7], r[2], r[3], r[4], r[5]);
			}
		}
	}

	/** Draws a frame with every part cut from the one image. */
	public void draw(Graphics g, float x, float y, Image image, int frame) {
		if (frame < 0 || frame >= frames.length) {
			return;
		}
		int[][] rows = frames[frame];
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			g.drawRegion(image, x + offsetX + r[6], y + offsetY + r[7], r[2], r[3], r[4], r[5]);
		}
	}

	/** Draws one part row of a frame. */
	void drawPart(Graphics g, float x, float y, Image[] images, int frame, int part) {
		if (frame < 0 || frame >= frames.length || part < 0 || part >= frames[frame].length) {
			return;
		}
		int[] r = frames[frame][part];
		if (r[1] >= 0 && r[1] < images.length) {
			g.drawRegion(images[r[1]], x + offsetX + r[6], y + offsetY + r[7], r[2], r[3], r[4], r[5]);
		}
	}
}
