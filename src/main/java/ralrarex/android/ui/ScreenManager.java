package ralrarex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.Hashtable;

import ralrarex.android.gesture.BaseGestureHandler;
import ralrarex.android.gesture.SceneHelper;
import ralrarex.android.util.TextTable;

/**
 * The game's screen. Its view shows the back buffer, which the game thread paints between
 * beginPaint and endPaint (in the view's pixels). getWidth/getHeight give the screen the game
 * draws on, in game pixels: the main panel's area at the panel's zoom. It also keeps the key state (bit masks, see
 * IApplication) that the game polls once per frame, passes touches to the SceneHelper, and keeps
 * the soft key captions.
 */
public class ScreenManager {

	static ScreenManager instance;
	private static int frameCount;

	private IApplication application;
	private SceneHelper sceneHelper;
	private Bitmap backBuffer;
	/** The last finished frame, which the view shows while the next one is painted. */
	private Bitmap frontBuffer;
	private Graphics backGraphics;
	private final Paint blitPaint = new Paint();
	private int backColor;
	private final Hashtable offscreen = new Hashtable();

	/** Soft key captions (left, right) of the top task. */
	public final String[] softKeyLabels = { "", "" };
	private String text;

	private int heldKeys;
	private int latchedKeys;
	private int keys;
	private int pressedKeys;
	private int repeatedKeys;
	private int releasedKeys;
	private int holdFrames;

	private boolean overlayVisible;
	private boolean topReady;
	private boolean bottomReady;
	private int mode = 1;

	/** The view on the activity's screen. */
	final View view;

	ScreenManager(Context context) {
		view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				synchronized (ScreenManager.this) {
					if (frontBuffer != null) {
						canvas.drawBitmap(frontBuffer, 0, 0, blitPaint);
					}
					else {
						canvas.drawColor(0xFF000000 | backColor);
					}
				}
			}

			/** Passes the touch to the scene, whose handlers get it on the game thread. */
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				SceneHelper helper = sceneHelper;
				if (helper != null && (application == null || application.isInputEnabled())) {
					helper.queueTouch(event);
				}
				return true;
			}
		};
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
	}

	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager(IApplication.getInstance());
		}
		return instance;
	}

	public void setApplication(IApplication app) {
		application = app;
	}

	public void addScreen(SceneHelper helper) {
		sceneHelper = helper;
	}

	public SceneHelper getSceneHelper() {
		return sceneHelper;
	}

	// ---- painting

	private int viewWidth() {
		int w = view.getWidth();
		return w > 0 ? w : view.getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		int h = view.getHeight();
		return h > 0 ? h : view.getResources().getDisplayMetrics().heightPixels;
	}

	/** The main panel (first handler of the scene), or null. */
	private BaseGestureHandler panel() {
		SceneHelper helper = sceneHelper;
		return helper == null || helper.getHandlers().isEmpty() ? null : (BaseGestureHandler) helper.getHandlers().elementAt(0);
	}

	private int zoom() {
		BaseGestureHandler panel = panel();
		return Math.max(1, panel == null ? 100 : panel.getZoom());
	}

	/** Width of the screen in game pixels: the main panel's width at its zoom. */
	public int getWidth() {
		BaseGestureHandler panel = panel();
		int w = panel != null && panel.getWidth() > 0 ? panel.getWidth() : viewWidth();
		return w * 100 / zoom();
	}

	/** Height of the screen in game pixels: the main panel's height at its zoom. */
	public int getHeight() {
		BaseGestureHandler panel = panel();
		int h = panel != null && panel.getHeight() > 0 ? panel.getHeight() : viewHeight();
		return h * 100 / zoom();
	}

	/** Height of the screen in the view's (device) pixels. */
	public int getPixelHeight() {
		return viewHeight();
	}

	public void setDrawingCacheEnabled(boolean enabled) {
		view.setDrawingCacheEnabled(enabled);
	}

	public void buildDrawingCache() {
		view.buildDrawingCache();
	}

	public void destroyDrawingCache() {
		view.destroyDrawingCache();
	}

	/**
	 * Returns a Graphics on the back buffer, from the screen's top left with no clip. The buffer
	 * keeps what earlier frames drew; a new buffer (first frame, new view size) starts filled with
	 * the back colour.
	 */
	public synchronized Graphics beginPaint() {
		int w = viewWidth();
		int h = viewHeight();
		if (backBuffer == null || backBuffer.getWidth() != w || backBuffer.getHeight() != h) {
			backBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			backBuffer.eraseColor(0xFF000000 | backColor);
			backGraphics = new Graphics(backBuffer);
		}
		backGraphics.translate(0, 0);
		backGraphics.resetClip();
		backGraphics.resetBlend();
		return backGraphics;
	}

	/** Ends the frame: the message text, if any, goes over it and the view shows it. */
	public synchronized void endPaint() {
		if (text != null && backGraphics != null) {
			Graphics g = backGraphics;
			g.translate(0, 0);
			g.resetClip();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
			g.setColor(0);
			g.drawString(text, 4, 4);
		}
		present();
	}

	/** The view shows the back buffer as it stands (never a frame half painted: it keeps its own copy). */
	private synchronized void present() {
		if (backBuffer != null) {
			if (frontBuffer == null || frontBuffer.getWidth() != backBuffer.getWidth() || frontBuffer.getHeight() != backBuffer.getHeight()) {
				frontBuffer = Bitmap.createBitmap(backBuffer.getWidth(), backBuffer.getHeight(), Bitmap.Config.ARGB_8888);
			}
			new Canvas(frontBuffer).drawBitmap(backBuffer, 0, 0, null);
		}
		view.postInvalidate();
	}

	public void setBackColor(int rgb) {
		backColor = rgb;
	}

	/** Makes the runner draw every task again on the next frame. */
	public void refreshScreen() {
		IApplication app = IApplication.getInstance();
		if (app != null && app.getTaskRunner() != null) {
			app.getTaskRunner().requestRedraw();
		}
		view.postInvalidate();
	}

	/** Drops the Graphics handed out for offscreen images during the frame. */
	public void cleanup() {
		offscreen.clear();
	}

	public static void advanceFrame() {
		frameCount++;
	}

	/** Shows the back buffer now, without waiting for the frame's end. */
	public static void flush() {
		if (instance != null) {
			instance.present();
		}
	}

	/** A Graphics for drawing into the image, kept for the rest of the frame. */
	public Graphics getGraphics(Image image) {
		Graphics g = (Graphics) offscreen.get(image);
		if (g == null) {
			g = image.getGraphics();
			offscreen.put(image, g);
		}
		return g;
	}

	/** Readies an offscreen Graphics for a drawing pass: origin at the top left, no clip. */
	public Graphics acquire(Graphics g) {
		g.translate(0, 0);
		g.resetClip();
		return g;
	}

	/** Ends a drawing pass started by acquire: origin, clip and blend go back to their defaults. */
	public void release(Graphics g) {
		g.translate(0, 0);
		g.resetClip();
		g.resetBlend();
	}

	// ---- input

	/** Called by IApplication on the UI thread for each key that goes down or up. */
	synchronized void keyChanged(int mask, boolean down) {
		if (down) {
			heldKeys |= mask;
			latchedKeys |= mask;
		}
		else {
			heldKeys &= ~mask;
		}
	}

	/**
	 * Takes the key state for the new frame. A key counts as pressed in the first frame it is
	 * down (even if it went up again before the frame), and as repeated then and every second
	 * frame after it has been held for 8 frames.
	 */
	public synchronized void processInput() {
		int now = heldKeys | latchedKeys;
		latchedKeys = 0;
		if (application != null && !application.isInputEnabled()) {
			now = 0;
		}
		pressedKeys = now & ~keys;
		releasedKeys = keys & ~now;
		holdFrames = pressedKeys != 0 || now == 0 ? 0 : holdFrames + 1;
		repeatedKeys = pressedKeys | (holdFrames >= 8 && holdFrames % 2 == 0 ? now : 0);
		keys = now;
	}

	/**
	 * Drops this frame's presses and repeats; keys still held count as pressed again only after
	 * they are let go.
	 */
	public synchronized void resetInput() {
		latchedKeys = 0;
		keys = heldKeys;
		pressedKeys = 0;
		repeatedKeys = 0;
		releasedKeys = 0;
		holdFrames = 0;
	}

	/** The mask of keys down in this frame. */
	public int getKeys() {
		return keys;
	}

	public boolean isKeyPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public boolean isKeyRepeated(int mask) {
		return (repeatedKeys & mask) != 0;
	}

	/** True in the first frame a key of the mask is up again. */
	public boolean isKeyReleased(int mask) {
		return (releasedKeys & mask) != 0;
	}

	public boolean isKeyHeld(int mask) {
		return (keys & mask) != 0;
	}

	// ---- layout

	/** The extent of the game view across the screen, in pixels. */
	public static int getScreenHeight() {
		return instance == null ? 0 : instance.viewWidth();
	}

	/** Height left for the main panel below the top area. */
	public int getMainHeight() {
		return viewHeight() - getTopHeight();
	}

	/** Height of the top area; the game view has none of its own. */
	public int getTopHeight() {
		topReady = true;
		return 0;
	}

	public boolean isTopReady() {
		return topReady;
	}

	public boolean isBottomReady() {
		return bottomReady;
	}

	public void initBottom() {
		bottomReady = true;
	}

	public boolean isOverlayVisible() {
		return overlayVisible;
	}

	public void setOverlayVisible(boolean visible) {
		overlayVisible = visible;
		refreshScreen();
	}

	// ---- captions and text

	/** Sets the soft key captions, as the soft key table shows them; the bars draw them. */
	public void setCaption(String left, String right) {
		softKeyLabels[0] = left == null ? "" : TextTable.get(left);
		softKeyLabels[1] = right == null ? "" : TextTable.get(right);
	}

	/** Shows a page of text over the game; null hides it again. */
	public void showText(String text) {
		this.text = text;
		view.postInvalidate();
	}

	// ---- misc

	/** Opens a web or market address in the device's browser or store. */
	public static void open(String url) {
		IApplication app = IApplication.getInstance();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			app.startActivity(intent);
		}
		catch (RuntimeException e) {
		}
	}

	/** Readies the top and bottom areas. */
	public void init() {
		getTopHeight();
		initBottom();
	}

	/** Starts showing the game: the view takes focus for keys. */
	public void start() {
		view.post(new Runnable() {
			public void run() {
				view.requestFocus();
			}
		});
	}

	/** Clears the input, the captions and any shown text. */
	public static void reset() {
		ScreenManager s = getInstance();
		s.resetInput();
		s.setCaption("", "");
		s.showText(null);
	}

	/** Display mode setting, a single bit (1 << n). */
	public void setMode(int mode) {
		this.mode = mode;
		refreshScreen();
	}

	/** true favours speed: the screen is shown without smoothing. */
	public void setOption(boolean fast) {
		blitPaint.setFilterBitmap(!fast);
		view.postInvalidate();
	}
}
