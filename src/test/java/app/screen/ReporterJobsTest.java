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
import app.game.CityQuest;
import app.game.Event;
import app.game.Student;
import net.pelratra.android.magazine_enL.Main;
import ralrarex.android.scene.TaskRunner;

/**
 * Jobs 14-20 of notes/jobs.md §2 (the reporter jobs): Main is started as a device starts it, a new
 * game is begun as TitleForm begins it, and the screen the program opens for the job is put on
 * top and played with key presses on the program's own game thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ReporterJobsTest {

    private ActivityController<Main> controller;
    private Main activity;
    private TaskRunner runner;
    private Thread game;
    private Game g;

    @Before
    public void startNewGame() throws Exception {
        controller = Robolectric.buildActivity(Main.class).create();
        activity = controller.get();
        runner = activity.getTaskRunner();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("game".equals(t.getName()) && t.isAlive() && (game == null || t.getId() > game.getId())) {
                game = t;
            }
        }
        // (the task runner is a singleton: a title left by an earlier test counts only after the
        // new start's BootForm has loaded the data again)
        assertTrue(runUntil("BootForm") && runUntil("TitleForm"));
        run(3000);
        // as TitleForm does when the new-game dialog closes with result 1
        g = Game.getInstance();
        for (int i = 0; i < g.studentDefs.length; i++) {
            if (g.studentDefs[i] != null) {
                g.students[i].parse(g.studentDefs[i]);
            }
        }
        g.startGame(0, "Town", "Mag");
        g.awardScreen = new AwardScreen();
        // (the test thread puts it on top with insert: push from a thread other than the game
        // thread locks the task list twice, TaskRunner.push -> insert, and never returns)
        runner.insert(null, g.awardScreen);
        assertTrue(runUntil("GameForm"));
        run(1000);
    }

    @After
    public void finish() throws Exception {
        controller.pause().stop().destroy();
        for (int i = 0; game.isAlive() && i < 500; i++) {
            run(10);
        }
    }

    @Test
    public void recruitingPaysTheMethodAndStartsTheSearch() throws Exception {
        MenuScreen screen = show(new MenuScreen(79));
        CityQuest method = g.recruits[screen.itemIds[0]];
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(5000L - method.interval, g.record.longs[0]);
        assertEquals(method.recordId, g.record.ints[41]);
        assertEquals(method.period * 160, g.record.ints[43]);
    }

    @Test
    public void hiringACandidateMakesHimStaffAndPaysHisSalary() throws Exception {
        Student candidate = g.students[1];
        MenuScreen screen = new MenuScreen(21);
        screen.itemIds = new int[] { 1 };
        show(screen);
        long money = g.record.longs[0];
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, candidate.state);
        // (the game clock runs on: a hired reporter's upkeep may take a little more meanwhile)
        assertEquals(money - candidate.amount, g.record.longs[0], 5);
    }

    @Test
    public void firingAReporterEndsHisContract() throws Exception {
        g.students[2].setState(2);
        show(new MenuScreen(22));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, g.students[2].state);
    }

    @Test
    public void trainingAReporterTakesHisStaminaAndTheFee() throws Exception {
        Student reporter = g.students[0];
        reporter.setState(2);
        show(new MenuScreen(24));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        MenuScreen choice = (MenuScreen) runner.getTopTask();
        assertEquals("SubForm:25", choice.toString());
        Event lesson = g.events[choice.rows[0][0]];
        int stamina = reporter.total;
        long money = g.record.longs[0];
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(stamina - lesson.limit, reporter.total);
        assertEquals(money - lesson.cost, g.record.longs[0], 5);
    }

    @Test
    public void levellingUpAReporterCostsKnowledgeData() throws Exception {
        Student reporter = g.students[0];
        reporter.setState(2);
        int cost = reporter.getNextValue();
        g.record.ints[15] = cost + 10;
        show(new MenuScreen(27));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(10, g.record.ints[15]);
        assertEquals("SubForm:28", String.valueOf(runner.getTopTask()));
    }

    // ---- the device (as StartRunner plays it)

    private MenuScreen show(MenuScreen screen) throws Exception {
        assertTrue("the game thread has ended under " + runner.getTopTask() + ": " + g.saveData.strings[10], game.isAlive());
        runner.insert(null, screen);
        run(500);
        return screen;
    }

    private void key(int keyCode) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        run(100);
        activity.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        run(300);
    }

    private void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean runUntil(String text) throws InterruptedException {
        for (int waited = 0; waited < 120000 && game.isAlive(); waited += 50) {
            if (String.valueOf(runner.getTopTask()).startsWith(text)) {
                return true;
            }
            run(50);
        }
        return false;
    }
}
