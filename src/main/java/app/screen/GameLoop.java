package app.screen;

import app.Game;
import ralrarex.android.gesture.SceneHelper;
import ralrarex.android.scene.Task;
import ralrarex.android.scene.TaskRunner;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ScreenManager;

/**
 * Task runner that paces frames, counts the frame rate and tracks menu state between tasks.
 */
public final class GameLoop extends TaskRunner {
	private int pauseTimer;
	private int pauseState;
	private int lastState = -1;
	private int lastSubState = -1;
	private int lastMode;
	/**
	 * Holds the target plus 1; 21 means 20 fps.
	 */
	private int targetFps = 21;
	private int fps = 1;
	private int framesThisSecond;
	private long fpsWindowStart;
	private boolean unlimited;
	private static GameLoop instance = null;
	protected long lastFrameTime;

	protected GameLoop() {
	}

	/**
	 * Lazily created singleton with no synchronization, so the first call must come from a single
	 * thread.
	 */
	public static GameLoop acquireLock() {
		if (instance == null) {
			instance = new GameLoop();
		}

		return instance;
	}

	/**
	 * Sets the target frame rate (offset by +1 internally).
	 *
	 * @param fps frames per second target
	 */
	public final void setFrameRate(int fps) {
		this.targetFps = fps + 1;
	}

	@Override
	public final void stop() {
		super.stop();
	}

	/** Ends every running task and starts the given title task again. */
	public final boolean returnToTitle(Task title) {
		cancelAll();
		return push(title);
	}

	/**
	 * Records the top task's state and puts the menu cursor back when the same menu screen is shown again.
	 */
	@Override
	protected final void onTaskStart() {
		super.onTaskStart();
		Task top = this.getTopTask();
		if (top.getPriority() == 4) {
			MenuScreen ms = (MenuScreen) top;
			// The cursor is reset only when the same menu screen 0 is shown again with a different
			// column.
			if (top.getPriority() == lastState) {
				if (ms.screenId == 0) {
					if (ms.screenId == lastSubState && ms.columnIndex != lastMode) {
						ms.cursor = 5;
					}
				}
			}
			// Coming back from a task of priority 2 restamps the tap time, so an earlier tap does
			// not count as fresh.
			if (lastState == 2) {
				if (ms.screenId == 0) {
					ms.lastTapTime = System.currentTimeMillis();
				}
			}
			lastSubState = ms.screenId;
			lastMode = ms.columnIndex;
		}
		lastState = top.getPriority();
		this.lastFrameTime = System.currentTimeMillis();
	}

	private long startTime = System.currentTimeMillis();

	@Override
	protected final void finishFrame() {
		Game manager = Game.getInstance();
		long frameSleepMs;
		int frameRate = this.targetFps;
		PerfOverlay.updateCount2 = System.currentTimeMillis() - this.lastFrameTime;
		manager.tick();
		this.getTopTask();
		// Any target other than 20 is forced back to 21 each frame, but only after this frame's
		// frameRate has been read.
		if (20 != this.targetFps - 1) {
			this.targetFps = 21;
		}
		int frameTimeMs = 1000 / frameRate;
		if (!this.unlimited) {
			try {
				SceneHelper hardware = ScreenManager.getInstance().getSceneHelper();
				// Busy-waits and polls input until the frame time has passed; with 21 that time is
				// 1000/21 = 47 ms.
				while (System.currentTimeMillis() - this.startTime < frameTimeMs) {
					Thread.sleep(0L);
					hardware.poll();
				}
			} catch (Exception ignored) {
			}
		}
		this.startTime = System.currentTimeMillis();
		// Read right after startTime is reset, so this is about 0 and the pause timer barely
		// falls.
		frameSleepMs = System.currentTimeMillis() - this.startTime;
		if (frameSleepMs < 0L) {
			frameSleepMs = frameTimeMs;
		}
		// Counts the frames in each one-second window; fps is kept at least 1 so code that divides
		// by it stays valid.
		if (System.currentTimeMillis() - this.fpsWindowStart < (long) 1000) {
			++this.framesThisSecond;
		} else {
			this.fps = this.framesThisSecond;
			if (this.fps <= 0) {
				this.fps = 1;
			}

			this.framesThisSecond = 0;
			this.fpsWindowStart = System.currentTimeMillis();
		}

		// Pause state 1 flushes once and moves to 2; state 2 counts down pauseTimer and then
		// flushes again and clears.
		if (this.pauseState == 1) {
			ScreenManager.flush();
			this.pauseState = 2;
		} else {
			if (this.pauseState == 2) {
				this.pauseTimer = (int) ((long) this.pauseTimer - frameSleepMs);
				if (this.pauseTimer <= 0) {
					ScreenManager.flush();
					this.pauseState = 0;
					this.pauseTimer = 0;
				}
			}
		}
		this.frameCount++;
		// Keeps the counter non-negative instead of wrapping to negative.
		this.frameCount %= Integer.MAX_VALUE;
		super.finishFrame();
	}

	public int frameCount;

	/**
	 * Gets the current FPS (frames per second).
	 *
	 * @return FPS value
	 */
	public final int getFps() {
		return this.fps;
	}

	/**
	 * Gets the target FPS (without internal counter offset).
	 *
	 * @return target FPS value
	 */
	public final int getTargetFps() {
		return this.targetFps - 1;
	}

	/**
	 * Waits one frame at the target rate (for a task that blocks inside its own execute).
	 */
	public final void waitFrame() {
		IApplication.sleep(1000 / getTargetFps());
	}
}
