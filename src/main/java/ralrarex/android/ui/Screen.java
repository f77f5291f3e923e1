package ralrarex.android.ui;

/**
 * A full screen shown over the game (Main mutes music while one is set). Its mode tells how far
 * it has got: 1 showing, 2 busy, and 0 or 3 once it is done and may be cleared.
 */
public class Screen {

	protected int mode = 1;

	public int getMode() {
		return mode;
	}
}
