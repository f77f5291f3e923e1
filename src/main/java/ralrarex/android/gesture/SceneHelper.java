package ralrarex.android.gesture;

import android.view.MotionEvent;

import java.util.Vector;

import ralrarex.android.scene.TaskRunner;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ScreenManager;

/**
 * Hosts the gesture handlers of the screen. The first child is the main panel: the tasks draw
 * into the game buffer (in game pixels, kept between frames, since the runner repaints only the
 * top task unless asked for all), and the buffer is shown at the panel's origin and zoom, the
 * same mapping the panel applies to touches. The other children are bars drawn beside the panel,
 * or over it while the screen's overlay is visible. Touches arrive on the UI thread and are handed
 * to the handlers on the game thread by processEvents.
 */
public abstract class SceneHelper {

	protected Vector children = new Vector();

	private final Vector touches = new Vector();
	private Image gameBuffer;
	private Graphics gameGraphics;
	private boolean laidOut;

	protected SceneHelper() {
	}

	/** Sizes and places the handlers for the current screen. */
	public abstract void updateLayout();

	public Vector getHandlers() {
		return children;
	}

	private BaseGestureHandler child(int i) {
		return (BaseGestureHandler) children.elementAt(i);
	}

	/** Keeps a copy of a touch for the game thread (called on the UI thread). */
	public final void queueTouch(MotionEvent event) {
		synchronized (touches) {
			touches.addElement(MotionEvent.obtain(event));
		}
	}

	/** Hands the touches received since the last call to every handler that takes input. */
	public void processEvents() {
		while (true) {
			MotionEvent event;
			synchronized (touches) {
				if (touches.isEmpty()) {
					return;
				}
				event = (MotionEvent) touches.elementAt(0);
				touches.removeElementAt(0);
			}
			for (int i = 0; i < children.size(); i++) {
				BaseGestureHandler h = child(i);
				if (h.shouldHandle()) {
					h.onTouchEvent(event);
				}
			}
			event.recycle();
		}
	}

	/** Lays the handlers out, once for each painted frame. */
	public void update() {
		if (!laidOut) {
			laidOut = true;
			updateLayout();
		}
	}

	/** Called before each painted frame and when the runner stops: the layout is done again. */
	public void reset() {
		laidOut = false;
	}

	/**
	 * Sizes the game buffer to the screen in game pixels; a new buffer makes the runner draw every
	 * task again.
	 */
	public void prepareFrame() {
		ScreenManager screen = ScreenManager.getInstance();
		int w = screen.getWidth();
		int h = screen.getHeight();
		if (gameBuffer == null || gameBuffer.getWidth() != Math.max(1, w) || gameBuffer.getHeight() != Math.max(1, h)) {
			if (gameBuffer != null) {
				gameBuffer.dispose();
			}
			gameBuffer = Image.create(w, h);
			gameGraphics = gameBuffer.getGraphics();
			IApplication.getInstance().getTaskRunner().requestRedraw();
		}
	}

	/** Polled while the runner waits for the next frame: hands over the touches that came in. */
	public void poll() {
		processEvents();
	}

	/**
	 * Paints the game (the tasks) through the main panel over the whole view, then the handlers
	 * that lie beside it.
	 */
	public void render(Graphics g) {
		if (gameBuffer == null) {
			prepareFrame();
		}
		for (int i = 0; i < children.size(); i++) {
			child(i).onAttach(g);
		}
		TaskRunner runner = IApplication.getInstance().getTaskRunner();
		gameGraphics.translate(0, 0);
		gameGraphics.resetClip();
		runner.renderAll(gameGraphics);
		float x = 0;
		float y = 0;
		float zoom = 1;
		if (!children.isEmpty()) {
			x = child(0).getOriginX();
			y = child(0).getOriginY();
			zoom = child(0).getZoom() / 100.0F;
		}
		g.translate(0, 0);
		g.resetClip();
		g.drawImage(gameBuffer, x, y, gameBuffer.getWidth() * zoom, gameBuffer.getHeight() * zoom, 0, 0,
				gameBuffer.getWidth(), gameBuffer.getHeight());
		boolean overlay = ScreenManager.getInstance().isOverlayVisible();
		for (int i = 0; i < children.size(); i++) {
			if (i == 0 || !overlay) {
				paint(child(i), g);
			}
		}
	}

	/** Paints the bars that lie over the main panel while the overlay is visible. */
	public void renderOverlay(Graphics g) {
		if (!ScreenManager.getInstance().isOverlayVisible()) {
			return;
		}
		for (int i = 1; i < children.size(); i++) {
			paint(child(i), g);
		}
	}

	private static void paint(BaseGestureHandler h, Graphics g) {
		if (!h.shouldHandle()) {
			return;
		}
		g.translate(0, 0);
		g.resetClip();
		h.onRender(g);
	}

	/** Starts the frame's drawing from the screen's top left with no clip. */
	public void paintBackground(Graphics g) {
		g.translate(0, 0);
		g.resetClip();
	}

	public void paintBelowOverlay(Graphics g) {
		render(g);
	}

	public void paintAboveOverlay(Graphics g) {
		renderOverlay(g);
	}

	/** Ends the frame's drawing: origin and clip go back to the screen for what follows. */
	public void paintForeground(Graphics g) {
		g.translate(0, 0);
		g.resetClip();
	}
}
