package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * A text style parsed from a spec "size,width,spacing", for example "10,,+1" or "9,+10,+2":
 * size in pixels (default 12), width change in percent (+10 draws 110% wide) and extra pixels
 * between characters. Empty fields keep their defaults. Fonts are shared per spec.
 */
public class Font {

	private static final Hashtable cache = new Hashtable();

	final int size;
	final int widthPercent;
	final int spacing;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Font() {
		this(12, 0, 0);
	}

	private Font(int size, int widthPercent, int spacing) {
		this.size = size;
		this.widthPercent = widthPercent;
		this.spacing = spacing;
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(size);
		paint.setTextScaleX((100 + widthPercent) / 100.0F);
	}

	public static Font of(String spec) {
		Font font = (Font) cache.get(spec);
		if (font == null) {
			String[] f = (spec + ",,,").split(",", -1);
			font = new Font(field(f[0], 12), field(f[1], 0), field(f[2], 0));
			cache.put(spec, font);
		}
		return font;
	}

	private static int field(String s, int def) {
		s = s.trim();
		if (s.startsWith("+")) {
			s = s.substring(1);
		}
		return s.length() == 0 ? def : Integer.parseInt(s);
	}

	public int stringWidth(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		int widest = 0;
		int start = 0;
		while (true) {
			int end = s.indexOf('\n', start);
			String line = end < 0 ? s.substring(start) : s.substring(start, end);
			int w = (int) Math.ceil(paint.measureText(line)) + spacing * line.length();
			widest = Math.max(widest, w);
			if (end < 0) {
				return widest;
			}
			start = end + 1;
		}
	}

	/** Line height in pixels. */
	public int getHeight() {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.descent - fm.ascent;
	}

	/** Distance from the top of a line to its baseline. */
	int getAscent() {
		return -paint.getFontMetricsInt().ascent;
	}
}
