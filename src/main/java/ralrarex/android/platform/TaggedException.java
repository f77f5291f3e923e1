package ralrarex.android.platform;

/**
 * An error raised by the platform layer. Its tag names the kind of error in reports.
 */
public class TaggedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaggedException() {
    }

    public TaggedException(String message) {
        super(message);
    }

    /**
     * @return the tag that prefixes this kind of error in reports
     */
    public static String getTag() {
        return "platform";
    }
}
