package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.Game;
import map.Magazine;
import net.pelratra.android.magazine_enL.StartRunner;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.TextTable;

/**
 * Jobs 38-40 of notes/jobs.md §2 (the information screens, what the game shows by itself as time
 * passes, the game speed) and the end of the Lite build, each from the field of a new game.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoAndEventJobsTest {

    /** From the field: the command menu, down to its fifth entry (Info, screen 5), confirm. */
    private static final String INFO = "key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:5 5; ";

    private final StartRunner device = new StartRunner();
    private Game game;

    @Before
    public void field() throws Exception {
        device.start();
        device.newGame();
        game = Game.getInstance();
    }

    @After
    public void finish() throws Exception {
        device.finish();
    }

    private MenuScreen top() {
        return (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
    }

    /** The game clock set to {@code ticks} ticks (540 s each) before the end of the given week. */
    private void dateBeforeWeekEnd(int year, int month, int week, int ticks) {
        game.record.ints[0] = year;
        game.record.ints[1] = month;
        game.record.ints[2] = week;
        game.record.ints[3] = 86400 - 540 * ticks;
    }

    /**
     * Job 38: Info → the reporter list (23) lists the company's reporters; publication info (86)
     * pages its three tabs; back numbers (92) list a published issue and open it (94).
     */
    @Test
    public void job38InfoScreensShowTheCompanysReportersTabsAndBackNumbers() throws Exception {
        Vector<Integer> hired = new Vector<Integer>();
        for (int i = 0; i < game.students.length; i++) {
            if (game.students[i].state == 2) {
                hired.addElement(game.students[i].recordId);
            }
        }
        device.play(INFO + "key CONFIRM; until SubForm:23 5; wait 300");
        assertArrayEquals(app.MathUtils.toIntArray(hired), top().itemIds);
        device.play("key SOFT2; until SubForm:5 5; key DOWN; key CONFIRM; until SubForm:86 5; key RIGHT; wait 200");
        assertEquals(1, top().selectedRow);
        device.play("key RIGHT; wait 200");
        assertEquals(2, top().selectedRow);
        device.play("key SOFT2; until SubForm:5 5; key SOFT2; key SOFT2; until GameForm 5");
        // an issue on sale, made as the field makes one (publishing is the magazine job's)
        Magazine issue = new Magazine().reset();
        issue.issueNumber = game.record.ints[24] + 1;
        issue.start(0, 0, 0);
        issue.circulation = 1234;
        issue.setType(0);
        game.magazines.addElement(issue);
        // the command menu keeps its cursor on Info; Info's last row is back numbers: up from the first
        device.play("key SOFT2; until SubForm:2 5; key CONFIRM; until SubForm:5 5; key UP; key CONFIRM; until SubForm:92 5; key CONFIRM; until SubForm:94 5; wait 300");
        assertEquals(issue, game.magazines.elementAt(top().itemIds[top().selectedRow]));
    }

    /**
     * Job 39: what the game opens by itself. In the second year event 4 (the town opens) unlocks a
     * building (38) and shows its pictures (10); in month 3 week 2 the survey (48) records the
     * town's population and its newsletter (14, event 134) pays knowledge; in month 4 week 2 the
     * yearly result is a conversation (0) that goes on with a script of talk.txt.
     */
    @Test
    public void job39EventsPicturesSurveyNewsletterAndConversationsShowByThemselves() throws Exception {
        // the second year: the town council's event (events.txt row 4) shows its pictures and
        // opens the town (flag 4)
        game.record.ints[0] = 1;
        game.record.ints[1] = 1;
        // its two pages (pictures.txt row 4), each taking CONFIRM once shown, over the new
        // building that the event unlocks (38)
        assertTrue(device.runUntil("SubForm:10", 30));
        assertTrue(game.hasFlag(4));
        device.play("wait 1200; key CONFIRM; wait 1200");
        assertEquals("SubForm:10", device.topTask());
        device.play("key CONFIRM; until SubForm:38 5");
        // the clock tower, now to be attracted
        assertEquals(game.cityFacilities[4], top().facility);
        assertEquals(1, game.cityFacilities[4].state);
        device.play("wait 1000; key CONFIRM; until GameForm 5");

        int surveys = game.town.history.size();
        int knowledge = game.record.ints[15];
        dateBeforeWeekEnd(1, 2, 0, 3);
        // the newsletter first, then the survey's pages
        assertTrue(device.runUntil("SubForm:14", 10));
        assertTrue(top().title3.startsWith("Survey season in the town"));
        assertEquals(surveys + 1, game.town.history.size());
        assertEquals(knowledge + 10, game.record.ints[15]);
        for (int i = 0; i < 6 && device.topTask().startsWith("SubForm:14"); i++) {
            device.play("wait 500; key CONFIRM");
        }
        device.play("until SubForm:48 5");
        // CONFIRM shows a page whole, then turns it, until the survey's pages are done
        for (int i = 0; i < 8 && device.topTask().startsWith("SubForm:48"); i++) {
            device.play("wait 800; key CONFIRM");
        }
        device.play("read; until GameForm 5");

        dateBeforeWeekEnd(1, 3, 0, 3);
        assertTrue(device.runUntil("SubForm:0", 10));
        device.play("wait 1500; key CONFIRM; wait 500");
        assertEquals("SubForm:0", device.topTask());
        assertEquals("That is how the shops and the magazine did this year.", top().labels2[0]);
        device.play("key CONFIRM; wait 300; key CONFIRM; until GameForm 5");
    }

    /** Ticks per frame of the field over a few seconds. */
    private double ticksPerFrame() throws Exception {
        int ticks = game.tickCount();
        int frames = game.awardScreen.frame;
        device.run(2000);
        return (game.tickCount() - ticks) / (double) (game.awardScreen.frame - frames);
    }

    /** Job 40: the speed setting "fast" (unlocked once a game is cleared) doubles the field's ticks. */
    @Test
    public void job40FastSpeedDoublesTheTicksOfAFrame() throws Exception {
        double normal = ticksPerFrame();
        // a cleared game unlocks the speed setting (the field's year-19 end sets this)
        game.saveData.ints[11] = 1;
        device.play("key SOFT2; until SubForm:2 5; key UP; key CONFIRM; until SubForm:7 5; key DOWN; key CONFIRM; until SubForm:11 5; "
                + "key DOWN; key RIGHT; key SOFT2; until SubForm:7 5; key SOFT2; key SOFT2; until GameForm 5");
        assertEquals(1, game.record.ints[9]);
        assertEquals(2 * normal, ticksPerFrame(), 0.1 * normal);
    }

    /**
     * The Lite end: at the end of year 3, month 3, week 4 the field shows its four messages; the
     * last opens the market page of the full version, and the date goes no further.
     */
    @Test
    public void liteEndShowsItsMessagesAndOpensTheFullVersionsMarketPage() throws Exception {
        dateBeforeWeekEnd(2, 2, 3, 4);
        String[] messages = {
                "\u304a\u3064\u304b\u308c\u3055\u307e\u3067\u3057\u305f\u3002\n\u3053\u3053\u3067Lite\u7248\u306f\u7d42\u4e86\u3068\u306a\u308a\u307e\u3059",
                "\u306a\u304a\u88fd\u54c1\u7248\u3067\u306f\u5e74\u6570\u5236\u9650\u306a\u304f\u5fc3\u3086\u304f\u307e\u3067\u30b2\u30fc\u30e0\u304c\u904a\u3079\u3001\u96a3\u753a\u3068\u306e\u5408\u4f75\u3082\u53ef\u80fd\u3067\u3059\u3002",
                "\u3053\u306e\u3042\u3068\u6b63\u5f0f\u7248\u306e\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3059\u308b\u3053\u3068\u304c\u51fa\u6765\u307e\u3059\u3002",
                "\u305d\u308c\u3067\u306f\u307e\u305f\u4f1a\u3044\u307e\u3057\u3087\u3046\u3002" };
        assertTrue(device.runUntil("SubForm:1", 20));
        for (String message : messages) {
            device.run(500);
            assertEquals(TextTable.get(message), top().title3);
            assertEquals(3, game.record.ints[2]);
            device.step("key CONFIRM");
        }
        device.run(500);
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.pelratra.android.magazine_en", market.getDataString());
        assertEquals(2, game.record.ints[0]);
        assertFalse(game.record.ints[1] > 3);
    }
}
