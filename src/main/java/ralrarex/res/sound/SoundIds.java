package ralrarex.res.sound;

/** Ids of the sound effects that the framework's feedback plays (see app.Game.soundIds). */
public final class SoundIds {
	/** The warning tone: the sound effect that the screens play when a choice is refused. */
	public static final int ALERT = 10;

	private SoundIds() {
	}
}
