package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import ralrarex.android.util.TextTable;

/**
 * A message box over the game, shown on the UI thread for the game thread. Types: 0 information,
 * 1 warning, 2 error (one OK button), 3 yes/no, 4 yes/no/cancel. showModal blocks the calling
 * thread until a button is chosen and returns it: 1 OK, 2 cancel, 4 yes, 8 no (closing the box
 * otherwise counts as no, or OK for a box with one button). Title and text are shown through the
 * text table.
 */
public class MessageDialog {

	private final int type;
	private final String title;
	private String message = "";
	private int result;
	private boolean done;

	public MessageDialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message == null ? "" : message;
	}

	public void addText(String text) {
		message += text;
	}

	/** Shows the box and returns at once. */
	public void show() {
		final IApplication app = IApplication.getInstance();
		app.runOnUiThread(new Runnable() {
			public void run() {
				build(app).show();
			}
		});
	}

	/** Shows the box and waits until a button is chosen; called on the UI thread it does not wait. */
	public int showModal() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show();
			return type >= 3 ? 8 : 1;
		}
		synchronized (this) {
			done = false;
			show();
			while (!done) {
				if (IApplication.getInstance().isTerminating()) {
					return type >= 3 ? 8 : 1;
				}
				try {
					wait(100);
				}
				catch (InterruptedException e) {
					return type >= 3 ? 8 : 1;
				}
			}
			return result;
		}
	}

	private synchronized void answer(int button) {
		result = button;
		done = true;
		notifyAll();
	}

	private AlertDialog build(IApplication app) {
		AlertDialog.Builder b = new AlertDialog.Builder(app);
		b.setTitle(TextTable.get(title));
		b.setMessage(TextTable.get(message));
		if (type >= 3) {
			b.setPositiveButton(TextTable.get("はい"), click(4));
			b.setNegativeButton(TextTable.get("いいえ"), click(8));
			if (type == 4) {
				b.setNeutralButton(TextTable.get("キャンセル"), click(2));
			}
		}
		else {
			b.setPositiveButton("OK", click(1));
		}
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				answer(type >= 3 ? 8 : 1);
			}
		});
		return b.create();
	}

	private DialogInterface.OnClickListener click(final int button) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				answer(button);
			}
		};
	}
}
