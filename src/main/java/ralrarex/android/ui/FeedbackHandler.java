package ralrarex.android.ui;

import android.util.Log;

/**
 * Receives the runner's lifecycle events (1 focus lost, 2 screen locked, 8 exit) and logs them,
 * with the time the game stayed interrupted once it resumes and completes a frame.
 */
public class FeedbackHandler {

	private static FeedbackHandler instance;

	private long interruptedAt;
	private boolean resumed;

	public static FeedbackHandler getInstance() {
		if (instance == null) {
			instance = new FeedbackHandler();
		}
		return instance;
	}

	public void notifyEvent(int event) {
		Log.i("FeedbackHandler", "event " + event);
		if ((event == 1 || event == 2) && interruptedAt == 0) {
			interruptedAt = System.currentTimeMillis();
		}
	}

	/** Called each tick the game runs again; the interruption ends with its next completed frame. */
	public void resume() {
		resumed = interruptedAt != 0;
	}

	public void setFrameComplete(boolean complete) {
		if (complete && resumed) {
			resumed = false;
			Log.i("FeedbackHandler", "resumed after " + (System.currentTimeMillis() - interruptedAt) + " ms");
			interruptedAt = 0;
		}
	}
}
