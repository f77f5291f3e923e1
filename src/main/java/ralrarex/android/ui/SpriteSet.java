package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.util.ResourcePack;

/**
 * Images plus animations, loaded from a pack through two entries:
 * <ul>
 * <li>the image list (default "img0.inf"): one line per image, naming the pack entry (a PNG)
 * that holds it; image i is line i;</li>
 * <li>the animation table (default "seb0.inf"): one line per part,
 * "anim frame type image sx sy w h ox oy [depth [attachment points...]]", and optionally
 * "scale anim x y" (percent; negative mirrors). Lines starting with '#' are comments. When the
 * pack has no table, animation i shows the whole of image i as its one frame.</li>
 * </ul>
 * init(n) picks the entries "img&lt;n&gt;.inf", "seb&lt;n&gt;.inf" (and the label list
 * "lbl&lt;n&gt;.inf"). A sheet built with setIndices
 * has cells instead: cell i shows animation indices[i] and keeps a state and a value.
 * drawFrame and drawAligned place a frame by its bounds (drawAligned with an anchor, as Graphics
 * anchors text; drawFrame from the top left); draw puts the frame's own origin at (x, y).
 */
public class SpriteSet {

	/** One cell of a sheet built by setIndices. */
	public static class Cell {
		int animation;
		int state;
		int value;

		public void setState(int state) {
			this.state = state;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	public Image[] images = new Image[0];
	public Animation[] animations = new Animation[0];
	public Cell[] cells;
	/** Lists of labels; readLabels fills list 0. */
	public String[][] labelLists = { new String[0] };
	public ListItem[] items = new ListItem[0];

	private String imageList = "img0.inf";
	private String animationTable = "seb0.inf";
	private String labelList = "lbl0.inf";

	public SpriteSet() {
	}

	/** A set read from the named image list and animation table (null: images only). */
	public SpriteSet(String imageList, String animationTable) {
		this.imageList = imageList;
		this.animationTable = animationTable;
	}

	/** Reads from the entries "img&lt;n&gt;.inf" and "seb&lt;n&gt;.inf". */
	public SpriteSet init(int n) {
		imageList = "img" + n + ".inf";
		animationTable = "seb" + n + ".inf";
		labelList = "lbl" + n + ".inf";
		return this;
	}

	/** Reads the pack's label list ("lbl&lt;n&gt;.inf", one label a line) into labelLists[0]. */
	public void readLabels(ResourcePack pack) {
		labelLists[0] = lines(pack.readBytes(labelList));
	}

	/**
	 * Completes the set once items has been sized: every empty slot gets an item, and the
	 * images and animations are loaded from the pack.
	 */
	public void commit(ResourcePack pack) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				items[i] = new ListItem();
			}
		}
		load(pack);
	}

	/** Loads from a pack held in memory. */
	public void load(byte[] packData) {
		if (packData == null) {
			return;
		}
		ResourcePack pack = new ResourcePack(packData);
		try {
			load(pack);
		}
		finally {
			pack.release();
		}
	}

	/** Loads from the pack at a base path (see ResourcePack(String)); a missing pack loads nothing. */
	public void load(String path) {
		ResourcePack pack = null;
		try {
			pack = new ResourcePack(path);
			load(pack);
		}
		catch (IOException e) {
		}
		finally {
			if (pack != null) {
				pack.release();
			}
		}
	}

	public void load(ResourcePack pack) {
		String[] names = lines(pack.readBytes(imageList));
		imageNames = names;
		images = new Image[names.length];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		for (int i = 0; i < names.length; i++) {
			byte[] png = names[i].length() == 0 ? null : pack.readBytes(names[i]);
			if (png != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length, options);
				if (bitmap != null) {
					images[i] = new Image(bitmap);
				}
			}
		}
		if (animationTable == null) {
			return;
		}
		byte[] table = pack.readBytes(animationTable);
		animations = table != null ? parseTable(lines(table)) : wholeImages();
	}

	private static String[] lines(byte[] data) {
		if (data == null) {
			return new String[0];
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e) {
			text = new String(data);
		}
		String[] lines = text.split("\r?\n");
		int n = lines.length;
		while (n > 0 && lines[n - 1].trim().length() == 0) {
			n--;
		}
		String[] out = new String[n];
		for (int i = 0; i < n; i++) {
			out[i] = lines[i].trim();
		}
		return out;
	}

	private Animation[] wholeImages() {
		Animation[] anims = new Animation[images.length];
		for (int i = 0; i < images.length; i++) {
			int w = images[i] == null ? 0 : images[i].getWidth();
			int h = images[i] == null ? 0 : images[i].getHeight();
			anims[i] = new Animation(new int[][][] { { { 0, i, 0, 0, w, h, 0, 0 } } });
		}
		return anims;
	}

	private static Animation[] parseTable(String[] lines) {
		Vector rows = new Vector();
		Vector scales = new Vector();
		int animCount = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			boolean scale = line.startsWith("scale");
			String[] f = (scale ? line.substring(5).trim() : line).split("[\\s,]+");
			int[] v = new int[f.length];
			for (int j = 0; j < f.length; j++) {
				v[j] = Integer.parseInt(f[j]);
			}
			(scale ? scales : rows).addElement(v);
			animCount = Math.max(animCount, v[0] + 1);
		}
		int[] frameCounts = new int[animCount];
		for (int i = 0; i < rows.size(); i++) {
			int[] v = (int[]) rows.elementAt(i);
			frameCounts[v[0]] = Math.max(frameCounts[v[0]], v[1] + 1);
		}
		Vector[][] parts = new Vector[animCount][];
		for (int a = 0; a < animCount; a++) {
			parts[a] = new Vector[frameCounts[a]];
			for (int f = 0; f < frameCounts[a]; f++) {
				parts[a][f] = new Vector();
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			int[] v = (int[]) rows.elementAt(i);
			int[] row = new int[v.length - 2];
			System.arraycopy(v, 2, row, 0, row.length);
			parts[v[0]][v[1]].addElement(row);
		}
		Animation[] anims = new Animation[animCount];
		for (int a = 0; a < animCount; a++) {
			int[][][] frames = new int[frameCounts[a]][][];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = new int[parts[a][f].size()][];
				parts[a][f].copyInto(frames[f]);
			}
			anims[a] = new Animation(frames);
		}
		for (int i = 0; i < scales.size(); i++) {
			int[] v = (int[]) scales.elementAt(i);
			anims[v[0]].setScale(v[1], v[2]);
		}
		return anims;
	}

	/** Makes one cell per entry: cell i shows animation indices[i]. */
	public void setIndices(int[] indices) {
		cells = new Cell[indices.length];
		for (int i = 0; i < indices.length; i++) {
			cells[i] = new Cell();
			cells[i].animation = indices[i];
		}
	}

	/** Frees the images; the set is empty afterwards. */
	public void release() {
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				images[i].dispose();
			}
		}
		images = new Image[0];
		animations = new Animation[0];
	}

	// ---- drawing

	/** Draws the current frame of an animation (frame 0 until it is advanced). */
	public void draw(Graphics g, float x, float y, int anim) {
		if (anim >= 0 && anim < animations.length) {
			animations[anim].draw(g, x, y, images);
		}
	}

	public void draw(Graphics g, float x, float y, int anim, int frame) {
		if (anim >= 0 && anim < animations.length) {
			animations[anim].draw(g, x, y, images, frame);
		}
	}

	/** Draws a frame from its top left corner at (x, y). */
	public void drawFrame(Graphics g, float x, float y, int anim, int frame) {
		drawAligned(g, x, y, anim, frame, 0);
	}

	/** Draws a frame placed by the anchor around (x, y), as Graphics anchors text. */
	public void drawAligned(Graphics g, float x, float y, int anim, int frame, int anchor) {
		if (anim < 0 || anim >= animations.length || frame < 0 || frame >= animations[anim].getFrameCount()) {
			return;
		}
		int[] b = animations[anim].bounds(frame);
		float left = x;
		float top = y;
		if ((anchor & 2) != 0) {
			left -= b[2] / 2;
		}
		else if ((anchor & 4) != 0) {
			left -= b[2];
		}
		if ((anchor & 32) != 0) {
			top -= b[3] / 2;
		}
		else if ((anchor & 64) != 0) {
			top -= b[3];
		}
		animations[anim].draw(g, left - b[0], top - b[1], images, frame);
	}

	/** Draws only part number part of a frame of an animation (layers drawn apart, e.g. behind and in front). */
	public void draw(Graphics g, float x, float y, int anim, int frame, int part) {
		if (anim >= 0 && anim < animations.length) {
			animations[anim].drawPart(g, x, y, images, frame, part);
		}
	}

	/** Draws a cell: cell i of a sheet built by setIndices, else animation i, at its current frame. */
	public void drawCell(Graphics g, int x, int y, int cell) {
		int anim = cells != null ? (cell >= 0 && cell < cells.length ? cells[cell].animation : -1) : cell;
		draw(g, x, y, anim);
	}

	/** Entry names of the images, in the order of {@link #images}. */
	private String[] imageNames = new String[0];

	/**
	 * The first part row of animation {@code anim} that draws the image named {@code name} (its
	 * entry name without the extension), or null: {type, image, sx, sy, w, h, ox, oy, ...}.
	 */
	public int[] find(int anim, String name) {
		for (int f = 0; f < animations[anim].getFrameCount(); f++) {
			int[][] rows = animations[anim].getTable(f);
			for (int i = 0; i < rows.length; i++) {
				String entry = imageNames[rows[i][1]];
				if (entry.substring(0, entry.lastIndexOf('.') < 0 ? entry.length() : entry.lastIndexOf('.')).equals(name)) {
					return rows[i];
				}
			}
		}
		return null;
	}
}
