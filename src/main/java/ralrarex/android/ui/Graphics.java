package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws into an Image (or the screen's back buffer) through an android Canvas.
 *
 * Coordinates are relative to the origin set by translate (not added to the last one). Anchors: 1 left, 2 horizontal
 * centre, 4 right; 16 top (also the default), 32 vertical centre, 64 bottom, 8 baseline. The
 * clip set by setClip is in origin coordinates and stays in force until resetClip. Blend mode 0
 * draws opaque, 1 blends with the source weight (0-255), 2 adds.
 */
public class Graphics {

	private Canvas canvas;
	private final Paint paint = new Paint();
	private final Paint imagePaint = new Paint();
	private Font font = Font.of("12,,");
	private int color = 0xFF000000;
	private float originX;
	private float originY;
	private RectF clip;
	private boolean clipEnabled = true;
	private Matrix matrix = new Matrix();
	private int baseSave;
	private int blendMode;
	private int blendAlpha = 255;
	private boolean filtering;
	private Object[] saved;

	public Graphics(Image image) {
		this(image.bitmap());
	}

	Graphics(Bitmap target) {
		this.canvas = new Canvas(target);
		baseSave = canvas.save();
		paint.setAntiAlias(false);
		applyState();
	}

	public static int rgb(int r, int g, int b) {
		return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	// ---- state

	/** Rebuilds the canvas state from the matrix and the clip. */
	private void applyState() {
		canvas.restoreToCount(baseSave);
		baseSave = canvas.save();
		canvas.concat(matrix);
		if (clipEnabled && clip != null) {
			canvas.clipRect(clip);
		}
	}

	public void setColor(int rgb) {
		color = 0xFF000000 | rgb;
	}

	public void setColor(int r, int g, int b) {
		setColor(rgb(r, g, b));
	}

	public void setBlend(int mode, int src, int dst) {
		blendMode = mode;
		blendAlpha = mode == 0 ? 255 : Math.max(0, Math.min(255, src));
	}

	public void setBlend(int mode, int src) {
		setBlend(mode, src, 255 - src);
	}

	public void resetBlend() {
		setBlend(0, 255, 0);
	}

	public void setTint(int r, int g, int b) {
		imagePaint.setColorFilter(new PorterDuffColorFilter(0xFF000000 | rgb(r, g, b), PorterDuff.Mode.MULTIPLY));
	}

	public void clearTint() {
		imagePaint.setColorFilter(null);
	}

	public void setFiltering(boolean on) {
		filtering = on;
	}

	public boolean isFiltering() {
		return filtering;
	}

	/** 0 draws solid lines, any other value dotted lines of that dot length. */
	public void setLineStyle(int style) {
		paint.setPathEffect(style == 0 ? null : new DashPathEffect(new float[] { style, style }, 0));
	}

	public void setClip(float x, float y, float w, float h) {
		clip = new RectF(x + originX, y + originY, x + originX + w, y + originY + h);
		applyState();
	}

	public void resetClip() {
		clip = null;
		applyState();
	}

	/** Turns the clip rectangle on or off without forgetting it. */
	public void setClip(boolean enabled) {
		clipEnabled = enabled;
		applyState();
	}

	public boolean isClipEnabled() {
		return clipEnabled;
	}

	/** Sets the origin: later coordinates count from (x, y); translate(0, 0) goes back. */
	public void translate(float x, float y) {
		originX = x;
		originY = y;
	}

	public int getOriginX() {
		return (int) originX;
	}

	public int getOriginY() {
		return (int) originY;
	}

	public Font getFont() {
		return font;
	}

	public Matrix getMatrix() {
		return new Matrix(matrix);
	}

	public void setMatrix(Matrix m) {
		matrix = m == null ? new Matrix() : new Matrix(m);
		applyState();
	}

	/**
	 * Starts a stretch of drawing that restore ends: the current origin, clip, colour, font and
	 * blend are kept for restore, and with reset they go back to their defaults. The two sizes
	 * are the smallest area (in pixels) worth drawing through a cache; this Graphics draws
	 * straight to its bitmap and needs none.
	 */
	public void beginFrame(boolean reset, int cacheWidth, int cacheHeight) {
		saved = new Object[] { new float[] { originX, originY }, clip, new int[] { color, blendMode, blendAlpha }, font };
		if (reset) {
			originX = 0;
			originY = 0;
			clip = null;
			resetBlend();
			applyState();
		}
	}

	/** Puts back the origin, clip, colour, font and blend kept by beginFrame. */
	public void restore() {
		if (saved == null) {
			return;
		}
		float[] o = (float[]) saved[0];
		originX = o[0];
		originY = o[1];
		clip = (RectF) saved[1];
		int[] c = (int[]) saved[2];
		color = c[0];
		blendMode = c[1];
		blendAlpha = c[2];
		font = (Font) saved[3];
		saved = null;
		applyState();
	}

	/** Drawing goes straight to the bitmap, so there is nothing to hold back. */
	public void flush() {
	}

	public void dispose() {
		canvas.restoreToCount(baseSave);
		canvas = null;
	}

	private Paint fill() {
		paint.setStyle(Paint.Style.FILL);
		return colored(paint);
	}

	private Paint stroke() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		return colored(paint);
	}

	private Paint colored(Paint p) {
		p.setColor(color);
		p.setAlpha(blendAlpha);
		p.setXfermode(blendMode == 2 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
		return p;
	}

	// ---- shapes

	public void clear(int r, int g, int b) {
		canvas.drawColor(0xFF000000 | rgb(r, g, b));
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		canvas.drawLine(x1 + originX + 0.5F, y1 + originY + 0.5F, x2 + originX + 0.5F, y2 + originY + 0.5F, stroke());
	}

	/** Outline covering w+1 by h+1 pixels, as phone APIs draw it. */
	public void drawRect(float x, float y, float w, float h) {
		canvas.drawRect(x + originX + 0.5F, y + originY + 0.5F, x + originX + w + 0.5F, y + originY + h + 0.5F, stroke());
	}

	public void fillRect(float x, float y, float w, float h) {
		canvas.drawRect(x + originX, y + originY, x + originX + w, y + originY + h, fill());
	}

	/** Fills the rectangle between two corners (x2, y2 exclusive). */
	public void fillRectCorners(int x1, int y1, int x2, int y2) {
		fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		float r = Math.min(4, Math.min(w, h) / 2);
		canvas.drawRoundRect(new RectF(x + originX, y + originY, x + originX + w, y + originY + h), r, r, fill());
	}

	// ---- text

	public void drawString(String s, float x, float y) {
		drawString(font, s, x, y, 0);
	}

	public void drawString(String s, float x, float y, int anchor) {
		drawString(font, s, x, y, anchor);
	}

	public void drawString(String s, float x, float y, int color, int anchor) {
		setColor(color);
		drawString(font, s, x, y, anchor);
	}

	/** Draws text in the current colour over a one-pixel outline in the colour outline. */
	public void drawOutlinedString(String s, float x, float y, int outline, int anchor) {
		int fill = color;
		color = 0xFF000000 | outline;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx != 0 || dy != 0) {
					drawString(font, s, x + dx, y + dy, anchor);
				}
			}
		}
		color = fill;
		drawString(font, s, x, y, anchor);
	}

	public void drawString(Font font, String s, float x, float y) {
		drawString(font, s, x, y, 0);
	}

	public void drawString(Font font, String s, float x, float y, int color, int anchor) {
		setColor(color);
		drawString(font, s, x, y, anchor);
	}

	/** Lines split at '\n' are stacked downward, each aligned by the anchor. */
	public void drawString(Font font, String s, float x, float y, int anchor) {
		if (s == null) {
			return;
		}
		// the font given is for this text only; the next text without one is in the screen's font
		Font f = font != null ? font : this.font;
		String[] lines = s.split("\n", -1);
		int lh = f.getHeight();
		float top = alignY(y, lh * lines.length, f, anchor);
		for (int i = 0; i < lines.length; i++) {
			drawLine(f, lines[i], alignX(x, f.stringWidth(lines[i]), anchor), top + i * lh, color);
		}
	}

	/** A number whose right end is at x, as the screens line numbers up under a column's edge. */
	public void drawNumber(long value, float x, float y) {
		drawString(font, String.valueOf(value), x, y, 4);
	}

	public void drawNumber(Font font, long value, float x, float y) {
		drawString(font, String.valueOf(value), x, y, 4);
	}

	/** A number from x on (as a change drawn after a total). */
	public void drawValue(long value, float x, float y) {
		drawString(font, String.valueOf(value), x, y, 0);
	}

	public void drawRichString(String s, float x, float y, int anchor) {
		drawRichString(font, s, x, y, anchor);
	}

	/**
	 * Draws text with inline colour tags: {@code <co=r,g,b>} or {@code <co=rrggbb>} starts a
	 * colour, {@code </co>} returns to the current colour, {@code <br>} or '\n' breaks the line.
	 */
	public void drawRichString(Font font, String s, float x, float y, int anchor) {
		if (s == null) {
			return;
		}
		// the font given is for this text only; the next text without one is in the screen's font
		Font f = font != null ? font : this.font;
		String[] lines = splitRich(s);
		int lh = f.getHeight();
		float top = alignY(y, lh * lines.length, f, anchor);
		int base = color;
		int current = base;
		for (int i = 0; i < lines.length; i++) {
			float lx = alignX(x, f.stringWidth(plainText(lines[i])), anchor);
			current = drawRichLine(f, lines[i], lx, top + i * lh, base, current);
		}
	}

	/** Splits rich text into lines at '\n' and {@code <br>}. */
	static String[] splitRich(String s) {
		return s.replace("<br>", "\n").split("\n", -1);
	}

	/** The text of a rich string without its tags. */
	static String plainText(String s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			int end = tagEnd(s, i);
			if (end > 0) {
				i = end;
			}
			else {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}

	/** Index after a colour tag starting at i, or -1. */
	static int tagEnd(String s, int i) {
		if (s.startsWith("<co=", i) || s.startsWith("</co>", i)) {
			int end = s.indexOf('>', i);
			return end < 0 ? -1 : end + 1;
		}
		return -1;
	}

	/** Colour of a tag {@code <co=...>}, or base for {@code </co>}. */
	static int tagColor(String tag, int base) {
		if (tag.startsWith("</")) {
			return base;
		}
		String v = tag.substring(4, tag.length() - 1);
		try {
			if (v.indexOf(',') >= 0) {
				String[] c = v.split(",");
				return 0xFF000000 | rgb(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
			}
			return 0xFF000000 | Integer.parseInt(v, 16);
		}
		catch (RuntimeException e) {
			return base;
		}
	}

	/** Draws one line of rich text from its top left and returns the colour in force at its end. */
	int drawRichLine(Font f, String line, float x, float top, int base, int current) {
		StringBuffer run = new StringBuffer();
		int i = 0;
		while (i <= line.length()) {
			int end = i < line.length() ? tagEnd(line, i) : -1;
			if (end > 0 || i == line.length()) {
				if (run.length() > 0) {
					drawLine(f, run.toString(), x, top, current);
					x += f.stringWidth(run.toString());
					run.setLength(0);
				}
				if (i == line.length()) {
					break;
				}
				current = tagColor(line.substring(i, end), base);
				i = end;
			}
			else {
				run.append(line.charAt(i++));
			}
		}
		return current;
	}

	private static float alignX(float x, int width, int anchor) {
		if ((anchor & 2) != 0) {
			return x - width / 2;
		}
		if ((anchor & 4) != 0) {
			return x - width;
		}
		return x;
	}

	private static float alignY(float y, int height, Font f, int anchor) {
		if ((anchor & 32) != 0) {
			return y - height / 2;
		}
		if ((anchor & 64) != 0) {
			return y - height;
		}
		if ((anchor & 8) != 0) {
			return y - f.getAscent();
		}
		return y;
	}

	/** Draws one line of plain text from its top left corner. */
	private void drawLine(Font f, String s, float x, float top, int argb) {
		Paint p = f.paint;
		p.setColor(argb);
		p.setAlpha(blendAlpha);
		p.setXfermode(blendMode == 2 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
		float bx = x + originX;
		float by = top + originY + f.getAscent();
		if (f.spacing == 0) {
			canvas.drawText(s, bx, by, p);
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			String c = s.substring(i, i + 1);
			canvas.drawText(c, bx, by, p);
			bx += p.measureText(c) + f.spacing;
		}
	}

	// ---- images

	/** Draws the w by h region at (sx, sy) of the image with its top left at (dx, dy). */
	public void drawRegion(Image img, float dx, float dy, int sx, int sy, int w, int h) {
		drawImage(img, dx, dy, w, h, sx, sy, w, h);
	}

	/** Draws the region (sx, sy, sw, sh) of the image scaled into (dx, dy, dw, dh). */
	public void drawImage(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
		if (img == null || img.bitmap() == null) {
			return;
		}
		imagePaint.setFilterBitmap(filtering);
		imagePaint.setAlpha(blendAlpha);
		imagePaint.setXfermode(blendMode == 2 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
		canvas.drawBitmap(img.bitmap(), new Rect(sx, sy, sx + sw, sy + sh),
				new RectF(dx + originX, dy + originY, dx + originX + dw, dy + originY + dh), imagePaint);
	}

}
