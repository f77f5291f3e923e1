package app.input;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import app.viewer.InputHandler;
import ralrarex.android.ui.IApplication;

/**
 * A modal text entry over the game (a name for the magazine, the company, ...). show blocks the
 * game thread until the player confirms or cancels, and returns the text, or null when cancelled.
 */
public final class TextInput {

    private final String title;
    private final String text;
    private String result;
    private boolean done;

    public TextInput(String title, String text) {
        this.title = title;
        this.text = text == null ? "" : text;
    }

    /**
     * Shows the entry and waits for it; the key presses made meanwhile are dropped from the input.
     */
    public final String show(InputHandler input) {
        final IApplication app = IApplication.getInstance();
        synchronized (this) {
            this.done = false;
            app.runOnUiThread(new Runnable() {
                public void run() {
                    build(app).show();
                }
            });
            // On the UI thread itself nothing can be waited for; the entry stays open and counts
            // as cancelled.
            while (!this.done && Looper.myLooper() != Looper.getMainLooper() && !app.isTerminating()) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (input != null) {
            InputHandler.consume();
        }
        return this.result;
    }

    private synchronized void answer(String value) {
        this.result = value;
        this.done = true;
        notifyAll();
    }

    private AlertDialog build(IApplication app) {
        final EditText field = new EditText(app);
        field.setSingleLine(true);
        field.setText(this.text);
        AlertDialog.Builder b = new AlertDialog.Builder(app);
        b.setTitle(this.title);
        b.setView(field);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                answer(field.getText().toString());
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                answer(null);
            }
        });
        return b.create();
    }
}
