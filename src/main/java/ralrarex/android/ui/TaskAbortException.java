package ralrarex.android.ui;

/**
 * Thrown to abort the current tick of the task runner; the main loop catches it and goes on.
 */
public class TaskAbortException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskAbortException() {
    }
}
