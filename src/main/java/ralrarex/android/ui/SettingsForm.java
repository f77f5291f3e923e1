package ralrarex.android.ui;

/**
 * The framework's settings form. BootForm creates one at start-up with the game's screens and
 * tables, so that its class is loaded before play.
 */
public class SettingsForm {

    public SettingsForm() {
    }
}
