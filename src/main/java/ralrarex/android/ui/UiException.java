package ralrarex.android.ui;

/**
 * An error raised by the UI layer. Its tag names the kind of error in reports.
 */
public class UiException extends Exception {

    private static final long serialVersionUID = 1L;

    public UiException() {
    }

    public UiException(String message) {
        super(message);
    }

    /**
     * @return the tag that prefixes this kind of error in reports
     */
    public static String getTag() {
        return "ui";
    }
}
