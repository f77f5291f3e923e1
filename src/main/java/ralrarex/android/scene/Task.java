/*
 * Base for a unit of work that a TaskRunner stacks, executes and draws; subclasses supply render,
 * update, execute and isReady. The runner sets scheduler when the task is inserted and drives the
 * state field, where state 4 marks a cancelled task. chainTo and cancel forward to the runner and
 * do nothing when no runner is set, and show changes the caption only while the task is active.
 */
package ralrarex.android.scene;

import java.io.IOException;

import ralrarex.android.gesture.Renderable;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ScreenManager;

public abstract class Task implements Renderable {

	protected TaskRunner scheduler;

	protected int runCount;
	protected int priority;
	protected int state;
	protected String title = "";
	protected String message = "";
	/** Whether the task is on show; the game clears it to hide a task kept in the list. */
	public boolean visible = true;

	public Task(int priority) {

		this.priority = priority;
	}

	public abstract void render(Graphics g);

	public abstract boolean update() throws IOException;

	public final boolean chainTo(Task task) {

		if (scheduler != null) {
			scheduler.insertAfter(this, task);
		}
		return true;
	}

	public abstract boolean execute() throws IOException, InterruptedException;

	public abstract boolean isReady();

	public void show(String title, String message) {

		if (this.isActive()) {
			this.title = title;
			this.message = message;
			ScreenManager.getInstance().setCaption(title, message);
		}
	}

	public final boolean cancel() {

		if (scheduler != null) {
			scheduler.remove(this);
		}
		return true;
	}

	public final boolean isActive() {

		return scheduler != null && TaskRunner.isAlive(this);
	}

	public final int getPriority() {
		return priority;
	}
}
