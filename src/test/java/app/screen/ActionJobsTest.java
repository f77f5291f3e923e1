package app.screen;

import static android.graphics.Color.blue;
import static android.graphics.Color.green;
import static android.graphics.Color.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import app.Game;
import app.game.Facility;
import app.game.Quest;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import net.pelratra.android.magazine_enL.StartRunner;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.TextTable;

/**
 * Jobs 28-32 of notes/jobs.md §2 (the action jobs), each played by keys from the field of a new
 * game: SOFT2 opens the command menu (screen 2) [Magazine, Reporters, Explore, Action, Info,
 * System]; Action opens screen 6 [Advertising, Use item, Lab, Visit the bank]; Explore opens 71.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {

    /** From the field: the command menu, its fourth entry (Action). */
    private static final String ACTION = "key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:6 5; ";

    private final StartRunner device = new StartRunner();

    @Before
    public void field() throws Exception {
        device.start();
        device.newGame();
    }

    @After
    public void finish() throws Exception {
        device.finish();
    }

    /**
     * Lets the field run until the condition holds, as a player who reads what the field shows by
     * itself: CONFIRM closes a conversation (screen 0) or a message (1), SOFT2 leaves the item shop
     * (80).
     */
    private void runField(BooleanSupplier done, int seconds) throws Exception {
        for (int i = 0; i < seconds * 2 && !done.getAsBoolean(); i++) {
            String top = device.topTask();
            device.play(top.equals("SubForm:0") || top.equals("SubForm:1") ? "key CONFIRM" : top.equals("SubForm:80") ? "key SOFT2" : "wait 500");
        }
        assertTrue(device.topTask(), done.getAsBoolean());
    }

    // job 28
    @Test
    public void job28TheBankLendsAndIsRepaid() throws Exception {
        Game game = Game.getInstance();
        Facility bank = game.banks[0];
        long money = game.record.longs[0];
        // Visit the bank (the last entry), the first bank: borrow, yes
        device.play(ACTION + "key UP; key CONFIRM; read; until SubForm:69 5; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:69 5");
        assertEquals(money + bank.capacity, game.record.longs[0], 50);
        assertEquals(1, bank.level);
        assertEquals((game.record.ints[0] + bank.startHour) * 100 + game.record.ints[1] + 1, bank.activeSlot);
        // the same bank again: repay, yes
        money = game.record.longs[0];
        device.play("key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:69 5");
        assertEquals(money - bank.stored, game.record.longs[0], 50);
        assertEquals(-1, bank.activeSlot);
    }

    // job 29
    @Test
    public void job29ResearchIsPaidRunsAndEnds() throws Exception {
        Game game = Game.getInstance();
        long money = game.record.longs[0];
        // Lab, the first research (paid in money): yes
        device.play(ACTION + "key DOWN; key DOWN; key CONFIRM; read; until SubForm:82 5; key CONFIRM; until SubForm:1 5; key CONFIRM; "
                + "read; until SubForm:82 5");
        Research research = game.items[5];
        assertEquals(2, research.state);
        assertEquals(200, research.countB);
        assertEquals(1, game.record.ints[44]);
        assertEquals(money - research.getTimer(), game.record.longs[0], 50);
        // back to the field, which runs the research to its end and applies its result
        int knowledge = game.record.ints[15];
        device.play("key SOFT2; until SubForm:6 5; key SOFT2; until SubForm:2 5; key SOFT2");
        runField(() -> research.state == 3, 60);
        assertEquals(knowledge + 30, game.record.ints[15]);
    }

    // job 30
    @Test
    public void job30AnItemChangesAReportersJobAndIsUsedUp() throws Exception {
        Game game = Game.getInstance();
        Research book = game.items[1];
        Student reporter = null;
        for (int i = 0; reporter == null; i++) {
            reporter = game.students[i].state == 2 ? game.students[i] : null;
        }
        // screen 84 lists the jobs open to him other than his own
        int job = 0;
        while (!reporter.done[job] || job == reporter.selectedIndex) {
            job++;
        }
        assertEquals(1, book.getRemaining());
        // Use item, the first item (Career Book), the first reporter, the first other job
        device.play(ACTION + "key DOWN; key CONFIRM; until SubForm:81 5; key CONFIRM; until SubForm:83 5; key CONFIRM; until SubForm:84 5; "
                + "key CONFIRM; read; until SubForm:6 5");
        assertEquals(0, book.getRemaining());
        assertEquals(job, reporter.selectedIndex);
        assertEquals(1, reporter.counts[job]);
    }

    // job 31
    @Test
    public void job31TheItemShopOfWeekTwoSells() throws Exception {
        Game game = Game.getInstance();
        // the last tick of month 0, week 1: the next day is the shop's (AwardScreen.advanceTime)
        game.record.ints[2] = 1;
        game.record.ints[3] = 86400 - 540;
        runField(() -> device.topTask().startsWith("SubForm:80"), 10);
        device.play("until SubForm:80 5");
        MenuScreen shop = (MenuScreen) ralrarex.android.ui.IApplication.getInstance().getTaskRunner().getTopTask();
        Research item = game.items[shop.itemIds[0]];
        long money = game.record.longs[0];
        device.play("key CONFIRM; wait 300");
        assertEquals(1, item.getRemaining());
        assertEquals(money - item.getCostWithBonus(), game.record.longs[0], 50);
        device.play("key SOFT2");
        runField(() -> device.topTask().startsWith("GameForm"), 10);
    }

    /** Job 31 a year on: with every item of the shop owned, the visit has nothing to sell and the game goes on. */
    @Test
    public void aYearlyVisitWithEveryItemOwnedLetsTheGameGoOn() throws Exception {
        Game game = Game.getInstance();
        game.record.ints[2] = 1;
        game.record.ints[3] = 86400 - 540;
        runField(() -> device.topTask().startsWith("SubForm:80"), 10);
        // the shop's three items, one a buy: the third buy ends the visit
        device.play("until SubForm:80 5; key CONFIRM; until SubForm:80 5; key CONFIRM; until SubForm:80 5; key CONFIRM; until GameForm 5");
        // the last tick of week 1 of the next year
        game.record.ints[0] = 1;
        game.record.ints[1] = 0;
        game.record.ints[2] = 1;
        game.record.ints[3] = 86400 - 540;
        runField(() -> game.record.ints[2] == 2 && device.topTask().startsWith("GameForm"), 10);
        device.play("key SOFT2; until SubForm:2 5");
        assertTrue(StartRunner.dialogText(), StartRunner.dialog() == null);
    }

    /** Job 31 a year on, with one item left to sell: buying it ends the visit. */
    @Test
    public void buyingTheLastItemLeftEndsTheVisit() throws Exception {
        Game game = Game.getInstance();
        game.record.ints[2] = 1;
        game.record.ints[3] = 86400 - 540;
        runField(() -> device.topTask().startsWith("SubForm:80"), 10);
        // two of the shop's three items
        device.play("until SubForm:80 5; key CONFIRM; until SubForm:80 5; key CONFIRM; until SubForm:80 5; key SOFT2; until GameForm 5");
        game.record.ints[0] = 1;
        game.record.ints[1] = 0;
        game.record.ints[2] = 1;
        game.record.ints[3] = 86400 - 540;
        runField(() -> device.topTask().startsWith("SubForm:80"), 10);
        device.play("until SubForm:80 5");
        MenuScreen shop = (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
        assertEquals(1, shop.itemIds.length);
        Research item = game.items[shop.itemIds[0]];
        device.play("key CONFIRM; until GameForm 5");
        assertEquals(1, item.getRemaining());
        device.play("key SOFT2; until SubForm:2 5");
        assertTrue(StartRunner.dialogText(), StartRunner.dialog() == null);
    }

    // job 32
    @Test
    public void job32AnExplorationIsPaidPlayedAndCleared() throws Exception {
        Game game = Game.getInstance();
        Stage area = game.stages[0];
        long money = game.record.longs[0];
        int data = game.record.ints[15];
        // Explore, the first course, start, yes; back to the field
        device.play("key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key CONFIRM; read; until SubForm:71 5; key CONFIRM; read; until SubForm:73 5; "
                + "key DOWN; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:2 5");
        // charged: the course and each member's cost as screen 72 lists it
        long cost = area.getScaledValue(0);
        for (int i = 0; i < game.members.length; i++) {
            cost += game.students[game.members[i][0]].getLimit();
        }
        assertEquals(money - cost, game.record.longs[0], 50);
        assertEquals(1, game.mode);
        device.play("key SOFT2");
        // saved on the way (the field's save soft key), with the course in the game
        runField(() -> device.topTask().startsWith("GameForm"), 10);
        device.play("key SOFT1; until SubForm:13 5; wait 300");
        assertEquals(TextTable.get("\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86"), ((MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask()).title3);
        device.play("key CONFIRM");
        // the members leave and walk the course to its investigation (explore_events.txt), which
        // brings 74 over the field's exploration strip: its sky (fieldSprites) with the members
        // (the reporters' sheet) on it; 74's right soft key passes it by
        Quest investigation = area.tasks[0][1];
        runField(() -> device.topTask().startsWith("SubForm:74"), 60);
        device.play("until SubForm:74 5");
        assertTrue(peopleOnTheCourse(device.screen()) > 0);
        assertEquals(investigation, game.currentQuest);
        device.play("wait 500; key SOFT2");
        // the course goes on through its other event to the goal
        runField(() -> device.topTask().startsWith("SubForm:75"), 60);
        device.play("until SubForm:75 5");
        assertEquals(1, investigation.state);
        assertEquals(1, area.counts[0]);
        assertEquals(2, area.tasks[0][0].state);
        // 75 lists the data picked up on the way: the knowledge it added
        int[] gained = ((MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask()).itemIds;
        assertTrue(gained[1] > 0);
        assertEquals(data + gained[1], game.record.ints[15]);
        // the results, then the next course
        device.play("wait 1000; key CONFIRM; wait 300; key CONFIRM; read; until SubForm:90 5; key CONFIRM");
        runField(() -> device.topTask().startsWith("GameForm"), 10);
        assertEquals(0, game.mode);
        assertEquals(1, area.progress);
        assertEquals(1, area.rank);
    }

    /** Job 32's investigation (74) played: the run button rolls the contest once, on the stake paid. */
    @Test
    public void anInvestigationsContestIsRolledOnce() throws Exception {
        Game game = Game.getInstance();
        device.play("key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key CONFIRM; read; until SubForm:71 5; key CONFIRM; read; until SubForm:73 5; "
                + "key DOWN; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:2 5; key SOFT2");
        runField(() -> device.topTask().startsWith("SubForm:74"), 60);
        device.play("until SubForm:74 5");
        int contests = game.record.ints[36];
        int data = game.record.ints[15];
        // up from the stake to the buttons' row, on the run button; confirm
        device.play("key UP; key CONFIRM; wait 300");
        assertEquals(contests + 1, game.record.ints[36]);
        assertTrue(data > 0 && game.record.ints[15] < data);
    }

    /** Job 32 left for the title: a new game started there is out of the exploration that was going on. */
    @Test
    public void aNewGameStartsOutOfAnExplorationLeftAtTheTitle() throws Exception {
        Game game = Game.getInstance();
        device.play("key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key CONFIRM; read; until SubForm:71 5; key CONFIRM; read; until SubForm:73 5; "
                + "key DOWN; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:2 5");
        assertEquals(1, game.mode);
        // System, To title, yes; a new game
        device.play("key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:7 5; key UP; key CONFIRM; until SubForm:1 5; key CONFIRM; until TitleForm 10");
        device.newGame();
        assertEquals(0, game.mode);
        device.run(5000);
        assertEquals(0, game.mode);
        assertTrue(device.topTask(), !device.topTask().startsWith("SubForm:7"));
    }

    /**
     * The pixels of people (the purples of the reporters' sheet, pack52) in the field's
     * exploration strip: the 42 rows from the top of the lowest band of rows whose middle shows
     * the course's sky (the light blue of pack27), below whatever window is open.
     */
    private static int peopleOnTheCourse(Bitmap screen) {
        int top = screen.getHeight() - 1;
        while (top > 0 && !sky(screen.getPixel(screen.getWidth() / 2, top))) {
            top--;
        }
        while (top > 0 && sky(screen.getPixel(screen.getWidth() / 2, top - 1))) {
            top--;
        }
        int people = 0;
        for (int y = top; y < Math.min(top + 42, screen.getHeight()); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int pixel = screen.getPixel(x, y);
                if (red(pixel) > 2 * green(pixel) && blue(pixel) > 2 * green(pixel)) {
                    people++;
                }
            }
        }
        return people;
    }

    private static boolean sky(int pixel) {
        return red(pixel) > 120 && blue(pixel) > red(pixel) + 40;
    }
}
