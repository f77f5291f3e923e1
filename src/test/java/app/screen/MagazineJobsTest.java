package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.Game;
import net.pelratra.android.magazine_enL.Main;
import ralrarex.android.scene.Task;
import ralrarex.android.scene.TaskRunner;

/**
 * Jobs 21-27 (jobs.md §2), the magazine's issue: here job 21 (producing it). Each test starts Main as a device does, waits for the title (the data loaded by
 * BootForm), starts a new game as TitleForm does, opens the MenuScreen the program opens for the
 * job above the field screen and presses keys on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineJobsTest {

    private ActivityController<Main> controller;
    private Main activity;
    private TaskRunner runner;
    private Game game;

    @Before
    public void startNewGame() throws Exception {
        controller = Robolectric.buildActivity(Main.class).create();
        activity = controller.get();
        runner = activity.getTaskRunner();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        assertTrue("title: " + top(), runUntil("TitleForm", 120));
        game = Game.getInstance();
        // as TitleForm does once screen 37 closes with the names
        for (int i = 0; i < game.studentDefs.length; i++) {
            if (game.studentDefs[i] != null) {
                game.students[i].parse(game.studentDefs[i]);
            }
        }
        game.startGame(0, "Town", "Weekly");
        game.awardScreen = new AwardScreen();
        offThread(() -> runner.push(game.awardScreen));
        assertTrue("field: " + top(), runUntil("GameForm", 60));
        run(1000);
    }

    @After
    public void finish() throws Exception {
        if (!activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        for (int i = 0; i < 100 && runner.getTaskCount() > 0; i++) {
            run(50);
        }
    }

    /** Job 21: 雑誌 → 制作する (49) → この内容で作成します → はい: the issue is paid for and started. */
    @Test
    public void producingAnIssuePaysItsCostAndStartsTheMagazine() throws Exception {
        long money = game.record.longs[0];
        MenuScreen plan = open(new MenuScreen(49));
        key(KeyEvent.KEYCODE_DPAD_UP); // cursor wraps to the last entry, "create"
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(top(), runUntil("SubForm:1", 5));
        key(KeyEvent.KEYCODE_DPAD_CENTER); // はい
        run(500);
        assertNotNull("no magazine: top " + top(), game.magazine);
        assertEquals(1, game.magazine.issueNumber);
        int cost = plan.area.group + plan.district.cost + plan.agency.level;
        assertTrue(cost > 0);
        assertEquals(money - cost, game.record.longs[0]);
        assertEquals(game.magazine.topicIndex, game.record.ints[33]);
    }

    // ---- the device

    private MenuScreen open(MenuScreen screen) throws Exception {
        offThread(() -> runner.insert(null, screen)); // above the field and its opening message
        assertTrue(top(), runUntil(screen.toString(), 10));
        run(300);
        return screen;
    }

    /** Runs a change of the task list on a thread of its own: TaskRunner waits for the game thread between two frames, which needs the main looper idled meanwhile. */
    private void offThread(Runnable change) throws InterruptedException {
        Thread t = new Thread(change);
        t.start();
        for (int i = 0; t.isAlive() && i < 1000; i++) {
            run(10);
        }
        assertTrue("the task list change did not finish; crash log: " + game.saveData.strings[10], !t.isAlive());
    }

    private void key(int code) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        run(60);
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        run(300);
    }

    private void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String top() {
        for (int i = 0;; i++) {
            try {
                Task t = runner.getTopTask();
                return t == null ? "-" : t.toString();
            } catch (RuntimeException e) {
                if (i >= 10) {
                    return "?";
                }
            }
        }
    }

    private boolean runUntil(String text, int seconds) throws InterruptedException {
        for (long waited = 0; waited < seconds * 1000L; waited += 50) {
            if (top().startsWith(text)) {
                return true;
            }
            run(50);
        }
        return top().startsWith(text);
    }
}
