package ralrarex.android.ui;

import android.graphics.Bitmap;

/**
 * An offscreen bitmap the game draws into or draws from. Images made by create are RGB_565
 * buffers (the map buffers check this); decoded images keep their own config. An animated image
 * holds several frames of one size and shows one of them, advanced by tick.
 */
public class Image {

	private Bitmap[] frames;
	private int frame;

	public Image(Bitmap bitmap) {
		this.frames = new Bitmap[] { bitmap };
	}

	public Image(Bitmap[] frames) {
		this.frames = frames;
	}

	public static Image create(int width, int height) {
		return new Image(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.RGB_565));
	}

	public Graphics getGraphics() {
		return new Graphics(this);
	}

	/** The bitmap of the frame shown now (an android.graphics.Bitmap), or null once disposed. */
	public Object getBitmap() {
		return frames == null ? null : frames[frame];
	}

	final Bitmap bitmap() {
		return frames == null ? null : frames[frame];
	}

	public int getWidth() {
		return frames == null ? 0 : frames[frame].getWidth();
	}

	public int getHeight() {
		return frames == null ? 0 : frames[frame].getHeight();
	}

	/** Shows the next frame of an animated image; a still image has one frame. */
	public void tick() {
		if (frames != null) {
			frame = (frame + 1) % frames.length;
		}
	}

	public void dispose() {
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				frames[i].recycle();
			}
		}
		frames = null;
	}
}
