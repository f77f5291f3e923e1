package app.screen;

import static org.junit.Assert.assertEquals;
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
 * Jobs 28-40 (jobs.md §2): the bank, the lab, items, the town's shops and business plans. Each test starts Main as a device does, waits for the title (the data loaded by
 * BootForm), starts a new game as TitleForm does, opens the MenuScreen the program opens for the
 * job above the field screen and presses keys on it.
 */
@RunWith(RobolectricTestRunner.class)
public class TownJobsTest {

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
        runner.push(game.awardScreen);
        assertTrue("field: " + top(), runUntil("GameForm", 60));
        run(500);
    }

    @After
    public void finish() throws Exception {
        if (!activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        run(300);
    }

    /** Job 28: 行動 → 銀行訪問 (69) → はい: a loan from the first bank. */
    @Test
    public void theBankLends() throws Exception {
        long money = game.record.longs[0];
        MenuScreen bank = open(new MenuScreen(69));
        app.game.Facility lender = game.banks[bank.itemIds[0]];
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(top(), runUntil("SubForm:1", 5));
        key(KeyEvent.KEYCODE_DPAD_CENTER); // はい
        run(300);
        assertEquals(money + lender.capacity, game.record.longs[0]);
        assertEquals(1, lender.level);
    }

    // ---- the device

    private MenuScreen open(MenuScreen screen) throws Exception {
        game.awardScreen.chainTo(screen);
        back(screen);
        return screen;
    }

    /** Lets the program run, closing the messages it shows over the screen, until the screen is on top. */
    private void back(MenuScreen screen) throws Exception {
        run(300);
        for (int i = 0; i < 12 && !top().equals(screen.toString()); i++) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertEquals(screen.toString(), top());
    }

    private void key(int code) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        run(150);
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        run(250);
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
