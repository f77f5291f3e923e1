/*
 * Runs a stack of Task objects frame by frame: tick is called repeatedly on one thread, handles at
 * most one cancelled task or starts at most one new task per call, and otherwise executes the top
 * task and, once its execute returns true, paints the frame through the ScreenManager and
 * SceneHelper. Tasks move through integer states: 0 after insertion, 1 once updated, 2 while
 * executing, 3 after execute returned true, 4 once cancelled. push, insert and remove may be
 * called from other threads; they then block in a busy/lockAcknowledged handshake until tick
 * reaches a point where it waits for them, so their changes land between steps of tick.
 */
package ralrarex.android.scene;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.cheat.CheatTracker;
import ralrarex.android.gesture.BaseGestureHandler;
import ralrarex.android.gesture.SceneHelper;
import ralrarex.android.ui.FeedbackHandler;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.ObjectList;
import ralrarex.urls.UrlConfig;

public class TaskRunner implements Runnable {

	/**
	 * While set, run draws it every 50 ms; tick sets it back to null, which ends that loop.
	 */
	protected Task mainTask;
	/**
	 * Task whose method tick or renderAll is calling right now; getCurrentTask prefers it over the
	 * top task.
	 */
	protected Task activeTask;
	protected boolean stopRequested = false;
	/**
	 * When true, renderAll draws every task rather than only the top one; list changes and
	 * requestRedraw set it, and each renderAll clears it.
	 */
	protected boolean dirty = true;
	protected boolean skipPaint = false;
	protected boolean needsCleanup = true;

	/**
	 * Bottom-to-top task stack; the last item is the top task that tick executes.
	 */
	protected ObjectList taskList = new ObjectList();

	protected Thread thread;
	protected Task overlayTask;
	protected long lastGcTime;
	protected int gcLevel;
	/**
	 * Thread that last ran tick; calls from any other thread go through acquireLock while it is
	 * alive.
	 */
	protected Thread ownerThread;
	protected boolean keyguardLocked;
	protected boolean focusAtLastCheck = true;

	protected int slowFrameCount;
	/**
	 * A foreign caller sets busy and waits for the tick thread to set lockAcknowledged; clearing
	 * busy when the change is done lets tick go on.
	 */
	protected volatile boolean lockAcknowledged;
	protected volatile boolean busy;
	private volatile Thread lockOwner;
	protected boolean paused;
	protected boolean inTransition;
	protected boolean exitRequested;
	protected boolean refreshRequested;
	protected boolean exited;
	protected long lastGcCheckTime;
	protected long gcDuration;

	protected TaskRunner() {
	}

	// Waits until the tick thread has stopped at its synchronization point
	private synchronized void acquireLock() {

		// First waits out any earlier handshake, which ends only when busy drops and tick resets
		// lockAcknowledged; synchronized lets just one caller run these steps at a time.
		while (busy || lockAcknowledged) {
			try {
				Thread.sleep(1L);
			}
			catch (Exception e) {
			}
		}
		lockAcknowledged = false;
		busy = true;
		// Spins until tick reaches one of its waiting loops, so the caller blocks for as long as
		// the tick thread stays away from them.
		while (!lockAcknowledged) {
			try {
				Thread.sleep(1L);
			}
			catch (Exception e) {
			}
		}
		lockOwner = Thread.currentThread();
	}

	private void drawOverlay(Graphics g) {

		g.translate(0, 0);
		g.resetClip();
		// Errors from the overlay are swallowed so the rest of the frame still draws.
		try {
			overlayTask.render(g);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Every state other than 4 counts as alive, including a new task in state 0.
	 */
	public static boolean isAlive(Task task) {
		return task.state != 4;
	}

	public final int indexOf(Task task) {
		return taskList.indexOf(task);
	}

	public final void renderAll(Graphics g) {
		try {
			for (int i = 0; i < taskList.size; i++) {
				Task task = (Task)taskList.items[i];
				// With a clean screen only the top task is redrawn; for example with three tasks
				// and dirty false, only index 2 renders.
				if (dirty || i == taskList.size - 1) {
					try {
						activeTask = task;
						// New (0) and cancelled (4) tasks are not drawn.
						if (task.state != 0 && task.state != 4) {
							task.render(g);
						}
					}
					finally {
						activeTask = null;
					}
				}
			}
		}
		catch (Exception e) {
			// One failing render ends the pass for every task above it, and dirty is still
			// cleared.
			if (UrlConfig.debug) {
				e.printStackTrace();
			}
		}
		dirty = false;
	}

	public final boolean insertAfter(Task anchor, Task newTask) {
		return insert(anchor, newTask);
	}

	public void stop() {

		// Consumed by the next tick, which then returns false without running any task.
		stopRequested = true;
		ScreenManager mgr = ScreenManager.getInstance();
		SceneHelper helper = mgr.getSceneHelper();
		if (helper != null) {
			helper.reset();
		}
		mgr.refreshScreen();
	}

	public final boolean push(Task task) {

		if (exited) {
			return true;
		}

		// Locking is needed only when the tick thread is alive and is not the caller.
		boolean showOverlay = ownerThread != null && ownerThread.isAlive() && ownerThread != Thread.currentThread();
		if (showOverlay) {
			this.acquireLock();
		}
		try {
			int index = this.taskList.indexOf(task);
			if (index != -1) {
				this.taskList.removeAt(index);
			}

			// Every task left in the list is marked cancelled; tick removes them one per call, so
			// the pushed task ends up alone.
			for (int i = 0; i < this.taskList.size; i++) {
				((Task)this.taskList.items[i]).state = 4;
			}

			// A task new to the list goes through insert, which sets state 0 and its scheduler; a
			// task already in the list is moved to the top with its state kept.
			if (index == -1) {
				this.insert(null, task);
			}
			else {
				this.taskList.add(task);
				ScreenManager.getInstance().setCaption(task.title, task.message);
			}
		}
		finally {
			if (showOverlay) {
				lockOwner = null;
				busy = false;
			}
		}
		return true;
	}

	public final boolean insert(Task anchor, Task task) {

		if (exited) {
			return true;
		}

		// push calls insert with the lock already held: taking it again would wait for ever.
		boolean showOverlay = ownerThread != null && ownerThread.isAlive() && ownerThread != Thread.currentThread() && lockOwner != Thread.currentThread();
		if (showOverlay) {
			this.acquireLock();
		}
		try {
			int taskIndex = this.taskList.indexOf(task);
			if (taskIndex != -1) {
				this.taskList.removeAt(taskIndex);
			}
			int anchorIndex = -1;
			// Only a live, already started anchor is used; otherwise the task goes on top.
			// Example: a live anchor at index 2 puts the task at index 3.
			if (anchor != null && anchor.state != 0 && anchor.state != 4) {
				anchorIndex = this.taskList.indexOf(anchor);
			}

			// A task moved within the list keeps its state; only a newly added one starts at 0.
			if (taskIndex == -1) {
				task.state = 0;
			}

			if (anchorIndex != -1) {
				this.taskList.insert(task, anchorIndex + 1);
			}
			else {
				this.taskList.add(task);
			}

			dirty = true;
			// The caption is cleared first when the list holds just this task or its bottom task
			// is cancelled, then set from whatever task is on top.
			if (this.taskList.size == 1 || ((Task)this.taskList.items[0]).state == 4) {
				ScreenManager.getInstance().setCaption("", "");
			}

			Task topTask = getTopTask();
			ScreenManager.getInstance().setCaption(topTask.title, topTask.message);
			// From here on, chainTo and cancel on the task reach this runner.
			task.scheduler = this;
		}
		finally {
			if (showOverlay) {
				lockOwner = null;
				busy = false;
			}
		}
		return true;
	}

	public final Task getTask(int taskIndex) {
		return (Task)taskList.items[taskIndex];
	}

	protected void onTaskStart() {
	}

	public final boolean append(Task task) {
		return this.insert(null, task);
	}

	protected void finishFrame() {

		ScreenManager mgr = ScreenManager.getInstance();
		if (needsCleanup) {
			mgr.cleanup();
		}
		needsCleanup = true;
		ScreenManager.advanceFrame();
		mgr.processInput();

		long now = System.currentTimeMillis();
		// gcDuration is in milliseconds, so timeSinceLastGC is a tenth of it: after a 50 ms
		// collection it is 5, and the next collection runs after more than 25 s, or after more
		// than 7 s (5/2+5) when free heap is under 2 MiB. A negative elapsed time also triggers
		// one, and with lastGcCheckTime still 0 the first call collects.
		long elapsedSeconds = (now - lastGcCheckTime) / 1000L;
		long timeSinceLastGC = gcDuration * 100L / 1000L;
		if (elapsedSeconds < 0L || elapsedSeconds > 20L + timeSinceLastGC
				|| elapsedSeconds > timeSinceLastGC / 2L + 5L
				&& Runtime.getRuntime().freeMemory() < 2097152L) {
			long startTime = System.currentTimeMillis();
			System.gc();
			gcDuration = System.currentTimeMillis() - startTime;
			lastGcCheckTime = now;
		}
	}

	public final boolean remove(Task task) {

		if (this.taskList.size == 0) {
			return true;
		}

		boolean showOverlay = ownerThread != null && ownerThread.isAlive() && ownerThread != Thread.currentThread();
		if (showOverlay) {
			this.acquireLock();
		}
		try {
			if (task == null) {
				// A null task means the top task.
				task = (Task)this.taskList.peekLast();
			}

			// The task only gets state 4 here; tick takes it out of the list on a later call.
			task.state = 4;
			dirty = true;
			if (this.taskList.size > 1) {
				ScreenManager mgr = ScreenManager.getInstance();
				// Searches from the top for the highest task still alive, restores its caption and
				// moves it from 3 back to 1 so it executes again.
				for (int i = this.taskList.size - 1; i >= 0; i--) {
					Task t = (Task)this.taskList.items[i];
					if (t.state != 4) {
						mgr.setCaption(t.title, t.message);
						if (t.state == 3) {
							t.state = 1;
						}
						break;
					}
				}
			}
		}
		finally {
			if (showOverlay) {
				lockOwner = null;
				busy = false;
			}
		}
		return true;
	}

	public final boolean removeLast() {
		return this.remove(null);
	}

	public final boolean tick() throws IOException, InterruptedException {

		CheatTracker cd = CheatTracker.getInstance();
		try {
			// Recorded on every call so other threads know which thread must acknowledge their
			// lock.
			ownerThread = Thread.currentThread();
			ScreenManager mgr = ScreenManager.getInstance();
			IApplication app = IApplication.getInstance();

			if (this.taskList.size == 0) {
				return true;
			}

			if (app.isTerminating()) {
				this.taskList.clear();
				return true;
			}

			SoundPlayer sp = SoundPlayer.getInstance();
			FeedbackHandler fh = FeedbackHandler.getInstance();

			KeyguardManager km = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
			boolean locked = km.inKeyguardRestrictedInputMode();
			boolean focused = app.isInForeground();

			if (fh != null) {
				// Events fire only on the change into the locked or background state, not on every
				// tick while it lasts.
				if (locked != keyguardLocked && locked) {
					fh.notifyEvent(2);
				}
				if (focused != focusAtLastCheck && !focused) {
					fh.notifyEvent(1);
				}
			}
			keyguardLocked = locked;
			focusAtLastCheck = focused;

			// While locked or in the background, sound is suspended and the tick only sleeps 100
			// ms.
			if (locked || !focused) {
				sp.suspend();
				IApplication.sleep(100);
				return true;
			}

			if (!app.hasWindowFocus()) {
				IApplication.sleep(100);
				return true;
			}

			sp.resume();
			SceneHelper sm = mgr.getSceneHelper();
			if (fh != null) {
				fh.resume();
			}

			if (stopRequested) {
				Task t = (Task)this.taskList.peekLast();
				try {
					activeTask = t;
					stopRequested = false;
				}
				finally {
					activeTask = null;
				}
				return false;
			}

			// The cancel scan runs from the top; the first cancelled task found gets isReady, is
			// dropped if still in state 4, and the tick ends there, so several cancelled tasks
			// take several ticks.
			int i;

			// Check for cancelled tasks
			for (i = this.taskList.size - 1; i >= 0; i--) {
				Task t = (Task)this.taskList.items[i];
				if (t.state == 4) {
					try {
						activeTask = t;
						t.isReady();
						if (t.state == 4) {
							this.taskList.removeAt(i);
						}
					}
					finally {
						activeTask = null;
					}
					// After any change to the list, still active gesture handlers are cancelled
					// and the screen is refreshed.
					if (sm != null) {
						Vector handlers = sm.getHandlers();
						for (int j = 0; j < handlers.size(); j++) {
							BaseGestureHandler h = ((BaseGestureHandler)handlers.elementAt(j));
							if (h.isActive()) {
								h.cancel();
							}
						}
					}
					mgr.refreshScreen();
					return false;
				}
			}

			// Check for new tasks
			for (i = 0; i < this.taskList.size; i++) {
				Task t = (Task)this.taskList.items[i];
				// The first new task from the bottom gets update with input disabled and moves to
				// state 1 unless update set another state; the tick then ends.
				if (t.state == 0) {
					app.setInputEnabled(false);
					try {
						activeTask = t;
						t.update();
						if (t.state == 0) {
							t.state = 1;
						}
					}
					finally {
						app.setInputEnabled(true);
						activeTask = null;
					}
					if (sm != null) {
						Vector handlers = sm.getHandlers();
						for (int j = 0; j < handlers.size(); j++) {
							BaseGestureHandler h = ((BaseGestureHandler)handlers.elementAt(j));
							if (h.isActive()) {
								h.cancel();
							}
						}
					}
					mgr.refreshScreen();
					return false;
				}
			}

			if (mainTask != null) {
				if (thread == null && mainTask != null) {
					try {
						mainTask.isReady();
					}
					catch (Exception e) {
					}
				}
				mainTask = null;
				if (mainTask != null) {
					try {
						mainTask.update();
					}
					catch (Exception e) {
					}
				}
			}

			if (app.isTerminating()) {
				taskList.clear();
				return true;
			}

			// A dialog result of 4 ends the game: exited makes later push and insert calls return
			// at once, and every task is cancelled.
			if (exitRequested) {
				exitRequested = false;
				MessageDialog dlg = new MessageDialog(3, "確認");
				dlg.setMessage("ゲームを終了します");
				boolean keepGoing = dlg.showModal() == 4;
				if (keepGoing) {
					if (fh != null) {
						fh.notifyEvent(8);
					}
					exited = true;
					cancelAll();
					return true;
				}
			}

			if (sm != null) {
				sm.processEvents();
			}
			if (sm != null) {
				sm.update();
			}
			if (sm != null) {
				sm.processEvents();
			}
			// A paused runner finishes the frame without executing the top task.
			if (paused) {
				if (fh != null) {
					fh.setFrameComplete(true);
				}
				finishFrame();
				inTransition = false;
			}

			if (!paused) {
				// cd.start runs once per round; if it changed the top task, the tick stops so the
				// new top is handled from the start.
				if (!inTransition) {
					inTransition = true;
					Task topTask1 = getTopTask();
					if (cd != null) {
						cd.start();
					}
					if (topTask1 != getTopTask()) {
						return true;
					}
				}

				// runCount counts consecutive executes of the top task; every task below it is
				// reset to 0.
				for (i = 0; i < this.taskList.size - 1; i++) {
					Task t = (Task)this.taskList.items[i];
					t.runCount = 0;
				}

				Task currentTask = (Task)this.taskList.peekLast();
				// onTaskStart runs as the task moves from 1 to 2. While execute returns false the
				// task stays in 2 and each tick returns here before painting; once it returns true
				// the task goes to 3 and the next tick paints.
				if (currentTask.state == 1) {
					onTaskStart();
					currentTask.state = 2;
				}

				if (currentTask.state == 2) {
					try {
						activeTask = currentTask;
						if (currentTask.execute() && currentTask.state == 2) {
							currentTask.state = 3;
						}
					}
					finally {
						activeTask = null;
					}

					++currentTask.runCount;
					return false;
				}

				if (fh != null) {
					fh.setFrameComplete(true);
				}
				finishFrame();
				inTransition = false;
			}

			if (sm != null) {
				sm.processEvents();
			}

			// Let a thread holding the lock finish its change to the task list
			while (busy) {
				// Setting lockAcknowledged releases the caller spinning in acquireLock; after busy
				// drops, the flag is reset and the thread yields and sleeps 10 ms so another
				// caller can take the lock before the loop rechecks.
				lockAcknowledged = true;
				while (busy) {
					try {
						Thread.sleep(1L);
					}
					catch (Exception e) {
					}
				}
				lockAcknowledged = false;
				try {
					Thread.yield();
					Thread.sleep(10L);
				}
				catch (Exception e) {
				}
			}

			// Check for new tasks one last time
			boolean foundNewTask = false;
			for (i = 0; i < this.taskList.size; i++) {
				Task t = (Task)this.taskList.items[i];
				if (t.state == 0) {
					foundNewTask = true;
					break;
				}
			}
			// A task added while the lock was held is started on the next tick, and nothing is
			// painted this tick.
			if (foundNewTask) {
				return true;
			}

			if (sm != null) {
				sm.reset();
			}

			// skipPaint drops this frame's drawing but still returns the top task to state 1, as
			// the painting path does.
			if (skipPaint) {
				Task finalTask = (Task)this.taskList.peekLast();
				if (finalTask.state != 0 && finalTask.state != 4) {
					finalTask.state = 1;
				}
				skipPaint = false;
				if (app.isTerminating()) {
					this.taskList.clear();
				}
				if (sm != null) {
					sm.processEvents();
				}
				return true;
			}

			if (sm != null) {
				sm.prepareFrame();
			}

			long paintStart = System.currentTimeMillis();
			Graphics g = mgr.beginPaint();
			if (g != null) {
				if (refreshRequested) {
					dirty = true;
					refreshRequested = false;
				}
				if (sm != null) {
					sm.paintBackground(g);
				}
				if (sm != null) {
					sm.paintBelowOverlay(g);
				}
				if (overlayTask != null) {
					this.drawOverlay(g);
				}
				if (sm != null) {
					sm.paintAboveOverlay(g);
				}
				if (sm != null) {
					sm.paintForeground(g);
				}
				mgr.endPaint();
				long paintEnd = System.currentTimeMillis();
				long paintDuration = paintEnd - paintStart;

				// A paint under 100 ms resets gcLevel; after two cleanups caused by slow paints,
				// the wait between cleanups grows from 4 s to 60 s.
				if (paintDuration < 100) {
					gcLevel = 0;
				}
				long gcInterval = gcLevel >= 2 ? 60000 : 4000;
				// Only paints after the interval count: three slow ones in a row cycle the drawing
				// cache, collect garbage, restart the interval and raise gcLevel, while a fast one
				// resets the count.
				if (paintEnd - lastGcTime > gcInterval) {
					if (paintDuration >= 100) {
						if (++slowFrameCount >= 3) {
							try {
								mgr.setDrawingCacheEnabled(false);
								mgr.setDrawingCacheEnabled(true);
								mgr.buildDrawingCache();
								mgr.destroyDrawingCache();
								mgr.setDrawingCacheEnabled(false);
								System.gc();
								Thread.sleep(50L);
								Thread.yield();
							}
							catch (Exception e) {
							}
							lastGcTime = paintEnd;
							++gcLevel;
							slowFrameCount = 0;
						}
					}
					else {
						slowFrameCount = 0;
					}
				}
			}

			// The top task goes back to state 1 so the next tick calls onTaskStart and execute
			// again.
			Task finalTask = (Task)this.taskList.peekLast();
			if (finalTask.state != 0 && finalTask.state != 4) {
				finalTask.state = 1;
			}
			skipPaint = false;
			if (app.isTerminating()) {
				this.taskList.clear();
			}
			if (sm != null) {
				sm.processEvents();
			}
			return true;
		}
		catch (Exception e) {
			// Any failure turns cd.enabled on before it leaves tick.
			if (cd != null && !cd.enabled) {
				cd.enabled = true;
			}
			throw e;
		}
		catch (Error e) {
			if (cd != null && !cd.enabled) {
				cd.enabled = true;
			}
			throw e;
		}
		finally {
			// Let a thread holding the lock finish its change, whichever way this tick ended
			while (busy) {
				lockAcknowledged = true;
				while (busy) {
					try {
						Thread.sleep(1L);
					}
					catch (Exception e) {
					}
				}
				lockAcknowledged = false;
			}
			// cd.counter is reset at the end of every tick while cd is enabled.
			if (cd != null && cd.enabled) {
				if (cd.counter != 0) {
					cd.counter = 0;
				}
			}
		}
	}

	public final void requestRedraw() {
		dirty = true;
	}

	public final int getTaskCount() {
		return this.taskList.size;
	}

	public final Task getTopTask() {
		// Null when the list is empty.
		return this.taskList.size == 0 ? null : (Task)this.taskList.peekLast();
	}

	public final boolean cancelAll() {
		// Only marks tasks cancelled; tick removes them one per call.
		for (int i = 0; i < this.taskList.size; i++) {
			Task task = (Task)this.taskList.items[i];
			task.state = 4;
		}
		FeedbackHandler fh = FeedbackHandler.getInstance();
		if (fh != null) {
			fh.notifyEvent(8);
		}
		return true;
	}

	public final Task getCurrentTask() {
		// During a task callback from tick or renderAll this is that task; otherwise the top task,
		// or null on an empty list.
		return activeTask == null ? getTopTask() : activeTask;
	}

	public final void requestExit() {
		exitRequested = true;
	}

	public final boolean isExitRequested() {
		return exitRequested;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void requestRefresh() {
		refreshRequested = true;
	}

	@Override // java.lang.Runnable
	public void run() {

		// Draws mainTask and the overlay every 50 ms until tick clears mainTask, ignoring errors
		// in a frame; then the first main task gets isReady and thread is cleared.
		Task initTask = mainTask;
		while (mainTask != null) {
			try {
				ScreenManager mgr = ScreenManager.getInstance();
				Graphics g = mgr.beginPaint();
				mainTask.render(g);
				if (overlayTask != null) {
					this.drawOverlay(g);
				}
				mgr.endPaint();
				Thread.sleep(50L);
			}
			catch (Exception e) {
			}
		}
		if (initTask != null) {
			try {
				initTask.isReady();
			}
			catch (Exception e) {
			}
		}
		thread = null;
	}
}
