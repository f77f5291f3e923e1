package ralrarex.android.ui;

import java.util.Vector;

/**
 * A box of wrapped text that can reveal its text character by character (typewriter) and page
 * through it. Text may hold '\n', {@code <br>} and the colour tags of Graphics.drawRichString.
 * Words are kept whole where a space allows, otherwise lines break between any two characters.
 *
 * The static drawWrapped helpers draw text wrapped into a box in one call: spacing is the gap
 * between lines, anchor places the block in the box (Graphics anchors: 1 left, 2 centre, 4 right;
 * 16 top, 32 middle, 64 bottom).
 */
public class TextBox {

	private String text = "";
	private int width = 100;
	private int height = 40;
	private int color;
	private int charsPerSecond = 20;
	private int lineSpacing = 2;
	private int margin;
	private int indent;
	private int lineCount;
	private int align;
	private int limit;
	private Font font = Font.of("12,,");

	private String[] lines = new String[0];
	private int[] lineStarts = new int[0];
	private int length;
	private int page;
	private float revealed;
	private long lastUpdate;

	public TextBox() {
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		if (limit > 0 && this.text.length() > limit) {
			this.text = this.text.substring(0, limit);
		}
		layout();
		page = 0;
		revealed = 0;
		lastUpdate = 0;
	}

	public String getText() {
		return text;
	}

	/** Number of characters the text shows (colour tags not counted). */
	public int getTextLength() {
		return length;
	}

	/** Most characters of text the box keeps (0: no limit); the text set now is cut to it. */
	public void setLimit(int limit) {
		this.limit = limit;
		if (limit > 0 && text.length() > limit) {
			setText(text.substring(0, limit));
		}
	}

	public void setSize(float width, float height) {
		this.width = (int) width;
		this.height = (int) height;
		layout();
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	/** Speed of the reveal. */
	public void setCharsPerSecond(int cps) {
		charsPerSecond = cps;
	}

	public int getCharsPerSecond() {
		return charsPerSecond;
	}

	/** Pixels between lines. */
	public void setLineSpacing(int spacing) {
		lineSpacing = spacing;
		layout();
	}

	/** Space between the box's edge and the text, on every side. */
	public void setMargin(int margin) {
		this.margin = margin;
		layout();
	}

	/** Extra space before the first line's text. */
	public void setIndent(int indent) {
		this.indent = indent;
		layout();
	}

	/** Lines shown per page; 0 fits as many as the height allows. */
	public void setLineCount(int count) {
		lineCount = count;
	}

	/** Horizontal placement of each line: 2 centre, 4 right, otherwise left. */
	public void setAlign(int align) {
		this.align = align;
	}

	/** Breaks the text into lines for the box's width and shows it whole (setText reveals it anew). */
	public void layout() {
		Vector out = new Vector();
		Vector starts = new Vector();
		wrap(font, text, getMaxWidth(), indent, out, starts);
		lines = new String[out.size()];
		out.copyInto(lines);
		lineStarts = new int[starts.size()];
		for (int i = 0; i < lineStarts.length; i++) {
			lineStarts[i] = ((Integer) starts.elementAt(i)).intValue();
		}
		length = lines.length == 0 ? 0 : lineStarts[lines.length - 1] + Graphics.plainText(lines[lines.length - 1]).length();
		revealed = length;
	}

	// ---- reveal and pages

	/** Reveals more of the text, as much as the time since the last update allows. */
	public void update() {
		long now = System.currentTimeMillis();
		if (lastUpdate != 0) {
			revealed = Math.min(length, revealed + (now - lastUpdate) * charsPerSecond / 1000.0F);
		}
		lastUpdate = now;
	}

	/** Shows the next page, or, on the last page, the whole text. */
	public void advance() {
		if (page + 1 < pageCount()) {
			page++;
		}
		else {
			showAll();
		}
	}

	public void showAll() {
		revealed = length;
		page = Math.max(0, pageCount() - 1);
	}

	/** True once all of the text is shown. */
	public boolean isComplete() {
		return revealed >= length;
	}

	private int linesPerPage() {
		if (lineCount > 0) {
			return lineCount;
		}
		int lh = font.getHeight() + lineSpacing;
		return Math.max(1, (height - 2 * margin + lineSpacing) / lh);
	}

	private int pageCount() {
		return Math.max(1, (lines.length + linesPerPage() - 1) / linesPerPage());
	}

	// ---- measures

	public int getWidth() {
		return width;
	}

	/** Height the laid-out text needs, margins included. */
	public int getHeight() {
		return getTextHeight() + 2 * margin;
	}

	public int getTextHeight() {
		return lines.length == 0 ? 0 : lines.length * font.getHeight() + (lines.length - 1) * lineSpacing;
	}

	public int getTextWidth() {
		int w = 0;
		for (int i = 0; i < lines.length; i++) {
			w = Math.max(w, font.stringWidth(Graphics.plainText(lines[i])) + (i == 0 ? indent : 0));
		}
		return w;
	}

	/** Widest line the box holds. */
	public int getMaxWidth() {
		return Math.max(1, width - 2 * margin);
	}

	public int getLineCount() {
		return lines.length;
	}

	// ---- drawing

	/** Draws the current page, as far as it is revealed. */
	public void draw(Graphics g, float x, float y) {
		int per = linesPerPage();
		int first = page * per;
		drawLines(g, x, y, first, Math.min(lines.length, first + per), (int) revealed, 0);
	}

	/** Draws the current page with at least the first shown characters of the text revealed. */
	public void draw(Graphics g, float x, float y, int shown) {
		int per = linesPerPage();
		int first = page * per;
		drawLines(g, x, y, first, Math.min(lines.length, first + per), Math.max((int) revealed, shown), 0);
	}

	/** Draws all of the text, moved up by scroll pixels and clipped to the box (a ticker). */
	public void drawScrolled(Graphics g, float x, int y, int scroll) {
		g.setClip(x, y, width, height);
		drawLines(g, x, y, 0, lines.length, length, scroll);
		g.resetClip();
	}

	private void drawLines(Graphics g, float x, float y, int from, int to, int visible, int scroll) {
		int lh = font.getHeight() + lineSpacing;
		int current = 0xFF000000 | color;
		g.setColor(color);
		for (int i = 0; i < from && i < lines.length; i++) {
			current = lastColor(lines[i], 0xFF000000 | color, current);
		}
		for (int i = from; i < to; i++) {
			String line = cut(lines[i], visible - lineStarts[i]);
			if (line == null) {
				break;
			}
			float lx = x + margin + (i == 0 ? indent : 0);
			int lw = font.stringWidth(Graphics.plainText(line));
			if ((align & 2) != 0) {
				lx = x + (width - lw) / 2;
			}
			else if ((align & 4) != 0) {
				lx = x + width - margin - lw;
			}
			current = g.drawRichLine(font, line, lx, y + margin + (i - from) * lh - scroll, 0xFF000000 | color, current);
		}
	}

	private static int lastColor(String line, int base, int current) {
		for (int i = 0; i < line.length(); i++) {
			int end = Graphics.tagEnd(line, i);
			if (end > 0) {
				current = Graphics.tagColor(line.substring(i, end), base);
				i = end - 1;
			}
		}
		return current;
	}

	/** The line with only its first n shown characters (tags kept), or null when n is below 1. */
	private static String cut(String line, int n) {
		if (n <= 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < line.length() && n > 0) {
			int end = Graphics.tagEnd(line, i);
			if (end > 0) {
				sb.append(line.substring(i, end));
				i = end;
			}
			else {
				sb.append(line.charAt(i++));
				n--;
			}
		}
		return sb.toString();
	}

	/**
	 * Breaks rich text into lines no wider than width; starts receives the index, in shown
	 * characters, where each line begins.
	 */
	private static void wrap(Font font, String text, int width, int indent, Vector out, Vector starts) {
		String[] paragraphs = Graphics.splitRich(text);
		int shown = 0;
		for (int p = 0; p < paragraphs.length; p++) {
			String para = paragraphs[p];
			int start = 0;
			do {
				int limit = width - (out.isEmpty() ? indent : 0);
				int end = start;
				int lastSpace = -1;
				int lineWidth = 0;
				while (end < para.length()) {
					int tag = Graphics.tagEnd(para, end);
					if (tag > 0) {
						end = tag;
						continue;
					}
					int cw = font.stringWidth(para.substring(end, end + 1));
					if (lineWidth + cw > limit && end > start) {
						break;
					}
					if (para.charAt(end) == ' ') {
						lastSpace = end;
					}
					lineWidth += cw;
					end++;
				}
				if (end < para.length() && lastSpace > start) {
					end = lastSpace + 1;
				}
				String line = para.substring(start, end);
				starts.addElement(new Integer(shown));
				out.addElement(line);
				shown += Graphics.plainText(line).length();
				start = end;
			} while (start < para.length());
		}
	}

	/** Draws text wrapped into the box (x, y, w, h) in the given colour. */
	public static void drawWrapped(Graphics g, String text, float x, float y, float w, float h, int color, int spacing, int anchor) {
		drawWrapped(g.getFont(), g, text, x, y, w, h, color, spacing, anchor);
	}

	public static void drawWrapped(Font font, Graphics g, String text, float x, float y, float w, float h, int color, int spacing, int anchor) {
		if (text == null) {
			return;
		}
		Vector out = new Vector();
		wrap(font, text, Math.max(1, (int) w), 0, out, new Vector());
		int lh = font.getHeight();
		int blockHeight = out.size() * lh + (out.size() - 1) * spacing;
		float top = y;
		if ((anchor & 32) != 0) {
			top = y + (h - blockHeight) / 2;
		}
		else if ((anchor & 64) != 0) {
			top = y + h - blockHeight;
		}
		int base = 0xFF000000 | color;
		int current = base;
		for (int i = 0; i < out.size(); i++) {
			String line = (String) out.elementAt(i);
			int lw = font.stringWidth(Graphics.plainText(line));
			float lx = x;
			if ((anchor & 2) != 0) {
				lx = x + (w - lw) / 2;
			}
			else if ((anchor & 4) != 0) {
				lx = x + w - lw;
			}
			current = g.drawRichLine(font, line, lx, top + i * (lh + spacing), base, current);
		}
	}
}
