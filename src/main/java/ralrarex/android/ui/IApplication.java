package ralrarex.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import ralrarex.android.scene.TaskRunner;

/**
 * The game's Activity. It shows the ScreenManager view, runs the subclass's mainLoop on its own
 * game thread (started when the activity first resumes), turns Android keys into the game's key
 * bit masks, and reports the screen's size and the lifecycle state the game loop checks.
 *
 * Key masks are 1 << key number: digits 0-9 are keys 0-9, '*' 10, '#' 11, left 16, up 17,
 * right 18, down 19, select (centre, enter) 20, soft keys 21 and 22 (menu is soft key 1), and
 * F1 (debug overlay) 23. Back asks the task runner to exit.
 */
public abstract class IApplication extends Activity {

	private static IApplication instance;

	private Handler handler;
	private Thread gameThread;
	private volatile boolean terminating;
	private volatile boolean foreground;
	private volatile boolean inputEnabled = true;

	public static IApplication getInstance() {
		return instance;
	}

	public final void attach(IApplication app) {
		instance = app;
	}

	/** The game: runs on the game thread until it returns. */
	protected abstract void mainLoop();

	public abstract void stopLoop();

	public abstract TaskRunner getTaskRunner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenManager previous = ScreenManager.instance;
		ScreenManager.instance = new ScreenManager(this);
		// The scene (ViewerScreen) registers itself once a process: a later activity's screen keeps it.
		if (previous != null) {
			ScreenManager.instance.addScreen(previous.getSceneHelper());
		}
		setContentView(ScreenManager.instance.view);
		ScreenManager.instance.view.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
		if (gameThread == null && !terminating) {
			gameThread = new Thread(new Runnable() {
				public void run() {
					try {
						mainLoop();
					}
					finally {
						terminate();
					}
				}
			}, "game");
			gameThread.start();
		}
	}

	@Override
	protected void onPause() {
		foreground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		terminating = true;
		super.onDestroy();
	}

	/** Ends the game: the loop stops at its next check and the activity closes. */
	public void terminate() {
		terminating = true;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}

	public boolean isTerminating() {
		return terminating;
	}

	public boolean isInForeground() {
		return foreground;
	}

	/** True while the game is shown and running. */
	public boolean isActive() {
		return foreground && !terminating;
	}

	/** While false (a task is being set up) keys and touches are ignored. */
	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	boolean isInputEnabled() {
		return inputEnabled;
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	/** A handler on the UI thread. */
	public Handler getHandler() {
		return handler;
	}

	// ---- screen metrics

	/** Width of the game view in pixels. */
	public int getWidth() {
		View view = ScreenManager.instance == null ? null : ScreenManager.instance.view;
		return view != null && view.getWidth() > 0 ? view.getWidth() : getScreenWidth();
	}

	/** Height of the game view in pixels. */
	public int getHeight() {
		View view = ScreenManager.instance == null ? null : ScreenManager.instance.view;
		return view != null && view.getHeight() > 0 ? view.getHeight() : getScreenHeight();
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/** Zoom in percent from game pixels to screen pixels: the display's density (100 at mdpi). */
	public int getScale() {
		return Math.round(getResources().getDisplayMetrics().density * 100);
	}

	/** Height in pixels of the game's 240 by 240 area at the current scale. */
	public int getGameHeight() {
		return getScale() * 240 / 100;
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// ---- keys

	/** The game's key mask for an Android key code, or 0 for keys the game does not use. */
	static int keyMask(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return 1 << (keyCode - KeyEvent.KEYCODE_0);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
			return 1 << 10;
		case KeyEvent.KEYCODE_POUND:
			return 1 << 11;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 1 << 16;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1 << 17;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 1 << 18;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 1 << 19;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 1 << 20;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return 1 << 21;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return 1 << 22;
		case KeyEvent.KEYCODE_F1:
			return 1 << 23;
		default:
			return 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TaskRunner runner = getTaskRunner();
			if (runner != null) {
				runner.requestExit();
			}
			return true;
		}
		int mask = keyMask(keyCode);
		if (mask == 0) {
			return super.onKeyDown(keyCode, event);
		}
		if (inputEnabled && ScreenManager.instance != null) {
			ScreenManager.instance.keyChanged(mask, true);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int mask = keyMask(keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (mask == 0) {
			return super.onKeyUp(keyCode, event);
		}
		if (ScreenManager.instance != null) {
			ScreenManager.instance.keyChanged(mask, false);
		}
		return true;
	}
}
