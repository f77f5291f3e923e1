/*
 * Tests, under Robolectric, how the model turns table rows into entities, writes and reads back
 * its save data, keeps money and runs events. Every test first calls newGame, which loads the
 * tables into the shared Game singleton only once and then starts slot 0 over. The save tests
 * write an object to a byte stream and read it back into a reset or new object, so each value
 * checked has passed through the stream. The event test swaps the game's recipe and message tables
 * for small ones and puts the loaded ones back in a finally block, so later tests still see the
 * real tables.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.game.Recipe;
import app.game.Student;
import app.screen.BootForm;
import app.screen.MenuScreen;
import map.Magazine;
import map.Town;
import ralrarex.android.ui.TestApp;

/**
 * Rules of the model that the jobs rest on: table rows parsed into entities, the save code of the
 * town, the magazine, the students and the whole game, the money rules and the event runner.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * The game with every table loaded as the program loads them (BootForm's loading run on pack0)
     * and a new game started in slot 0, in a fresh record store.
     */
    private static Game newGame() throws Exception {
        Robolectric.buildActivity(TestApp.class).create();
        Game game = Game.getInstance();
        // Loading runs only while students is still null, so once one test has loaded the tables,
        // later tests in the same process reuse them.
        if (game.students == null) {
            BootForm boot = new BootForm();
            boot.update();
            // Polls BootForm's state text every 50 ms, up to 600 times (about 30 s): "BootForm:5"
            // ends the wait, and "BootForm:4" fails the test at once.
            for (int i = 0; i < 600 && !boot.toString().equals("BootForm:5"); i++) {
                assertFalse("loading failed", boot.toString().equals("BootForm:4"));
                Thread.sleep(50);
            }
        }
        // Runs on every call, loaded or not, and gives slot 0 the town name and magazine title
        // that the save tests later expect back.
        game.startGame(0, "Oakton", "Oak Weekly");
        return game;
    }

    @Test
    public void tableRowsParseIntoTheirEntities() throws Exception {
        Game game = newGame();

        // events.txt row: id, name, level, price, conditions, results ("&" between rows, "," in a row)
        Recipe event = new Recipe("7\tFair\t1\t50\t0,100&1,3\t0,-20&1,9");
        assertEquals(7, event.recordId);
        assertEquals("Fair", event.name);
        assertArrayEquals(new int[][] { { 0, 100 }, { 1, 3 } }, event.requirements);
        assertArrayEquals(new int[][] { { 0, -20 }, { 1, 9 } }, event.results);
        // Empty trailing fields give a zero-length results array, not null, since reading length
        // here does not throw.
        assertEquals(0, new Recipe("2\tTown Festival\t2\t0\t\t").results.length);

        // charas.txt's first row (pack0), as BootForm parsed it
        Student alex = game.students[0];
        assertEquals("Alex Reed", alex.name);
        assertEquals(1000, alex.maxValue);
        assertArrayEquals(new int[] { 40, 30, 20, 30, 20 }, alex.targets);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, alex.caps);
        assertEquals("Let's make the best magazine in town!", alex.comment);
        assertEquals(161, alex.flagBits);
    }

    @Test
    public void studentSavedAndLoadedKeepsItsProgress() throws Exception {
        Game game = newGame();
        // (a reporter: students 0 and 1, flag 32, keep only their state)
        Student s = game.students[2];
        s.state = 2;
        s.amount = 1234;
        s.scores[2] = 77;
        s.counts[0] = 3;
        s.motivation = 41;
        s.energy = 250;
        s.group = 1;
        s.selectedIndex = 2;

        // reset runs between save and load, so the asserts check the values that load read from
        // the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.save(out);
        s.reset();
        s.load(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(2, s.state);
        assertEquals(1234, s.amount);
        assertEquals(77, s.scores[2]);
        assertEquals(3, s.counts[0]);
        assertEquals(41, s.motivation);
        assertEquals(250, s.energy);
        assertEquals(1, s.group);
        assertEquals(2, s.selectedIndex);
    }

    @Test
    public void townAndMagazineWrittenAndReadBack() throws Exception {
        Game game = newGame();
        Town town = game.town;
        town.funds = 98765L;
        town.rating = 321;
        town.ratio = 1.5F;
        town.ledger[1][0] = 4444L;
        town.history.addElement(new int[] { 3, 900 });
        // Fills slot 2 with a facility, which gives the check on read.slots[2] below a reference
        // to follow.
        town.placeBuilding(0, 2, 0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        town.save(out);
        Town read = new Town().initialize();
        read.load(new ByteArrayInputStream(out.toByteArray()));
        // The name was never set in this test; it came from startGame, so this shows the town's
        // name travels in its save.
        assertEquals("Oakton", read.name);
        assertEquals(98765L, read.funds);
        assertEquals(321, read.rating);
        assertEquals(1.5F, read.ratio, 0F);
        assertEquals(4444L, read.ledger[1][0]);
        assertArrayEquals(new int[] { 3, 900 }, (int[]) read.history.lastElement());
        assertEquals(town.facilities.size(), read.facilities.size());
        assertEquals(town.slots.length, read.slots.length);
        // Slots must point into facilities: read.slots[2] has to be the same instance found in
        // read.facilities at the index town.slots[2] had, not a separate copy.
        assertSame(read.facilities.elementAt(town.facilities.indexOf(town.slots[2])), read.slots[2]);

        // a published issue (type 2)
        Magazine m = new Magazine().reset();
        m.title = "Oak Weekly";
        m.issueNumber = 4;
        m.slotIds = new int[] { 1, 2 };
        m.progress = new int[] { 50, 60 };
        m.timeLimits = new int[] { 7, 8 };
        m.status = new int[] { 1, 2 };
        m.revenue = 120000L;
        m.type = 2;
        m.scores[1] = 88;
        m.basePoints = 300;
        m.genreIndex = 2;
        m.authorIndex = 5;
        out = new ByteArrayOutputStream();
        m.write(out);
        Magazine back = new Magazine().reset();
        back.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Oak Weekly", back.title);
        assertEquals(4, back.issueNumber);
        assertArrayEquals(new int[] { 1, 2 }, back.slotIds);
        assertArrayEquals(new int[] { 50, 60 }, back.progress);
        assertArrayEquals(new int[] { 1, 2 }, back.status);
        assertEquals(120000L, back.revenue);
        assertEquals(2, back.type);
        assertEquals(88, back.scores[1]);
        assertEquals(300, back.basePoints);
        assertEquals(2, back.genreIndex);
        assertEquals(5, back.authorIndex);
    }

    @Test
    public void savedGameStartsAgainFromItsSlot() throws Exception {
        Game game = newGame();
        game.record.ints[0] = 1;
        game.record.ints[1] = 5;
        game.record.ints[2] = 2;
        game.record.longs[0] = 7777L;
        game.setFlag(300);
        game.students[1].setState(1);
        game.town.funds = 55555L;
        Magazine issue = new Magazine().reset();
        // All four per-slot arrays share one empty array, giving an issue with no slots that
        // saveGame still has to write.
        issue.slotIds = issue.progress = issue.timeLimits = issue.status = new int[0];
        issue.issueNumber = 3;
        game.magazines.addElement(issue);
        game.magazine = issue;
        game.saveGame();

        // the title's slot summary: date, name, money
        assertEquals(1 * 10000 + 5 * 100 + 2, game.saveData.ints[6]);
        assertEquals("Oak Weekly", game.saveData.strings[2]);
        assertEquals("7777", game.saveData.strings[4]);

        // Starting slot 1 in between loads other state, so the checks after reopening slot 0
        // cannot pass on values left in memory.
        game.startGame(1, "Elm", "Elm Daily");
        game.startGame(0, false);
        assertEquals(5, game.record.ints[1]);
        assertEquals(7777L, game.record.longs[0]);
        assertTrue(game.hasFlag(300));
        assertEquals(1, game.students[1].state);
        assertEquals(55555L, game.town.funds);
        assertEquals(1, game.magazines.size());
        assertEquals(3, game.magazine.issueNumber);
    }

    @Test
    public void moneyIsCheckedSpentAndEarnedIntoTheLedger() throws Exception {
        Game game = newGame();
        game.record.longs[0] = 1000L;
        // The check is inclusive: 1000 of 1000 passes and 1001 fails.
        assertTrue(game.canAfford(1000));
        assertFalse(game.canAfford(1001L));

        game.spend(300L, 4);
        game.addFunds(50L, 3);
        // 1000 − 300 + 50 = 750; the spend lands in ledger[0][1][4] and the income in
        // ledger[1][0][3], each indexed by its category argument.
        assertEquals(750L, game.record.longs[0]);
        assertEquals(300L, game.ledger[0][1][4]);
        assertEquals(50L, game.ledger[1][0][3]);

        // a cost row: money >= a
        assertTrue(game.checkCosts(new int[][] { { 0, 750 } }));
        // With 750 in hand, the row {0, 750} passes and {0, 751} fails, so the money condition is
        // "at least".
        assertFalse(game.checkCosts(new int[][] { { 0, 751 } }));
    }

    @Test
    public void aTickPaysTheHiredStaffsYearlySalaryOverTheYear() throws Exception {
        Game game = newGame();
        // Every student is cleared to state 0 first, so only student 0, set to state 2, draws a
        // salary.
        for (Student s : game.students) {
            s.state = 0;
        }
        game.students[0].state = 2;
        game.students[0].amount = 1600;
        game.record.longs[0] = 10000L;

        // 48 days of 86400 s at 540 s a tick = 7680 ticks a year
        for (int i = 0; i < 7680; i++) {
            game.beginTick();
            game.updateTick();
            game.endTick();
        }
        // After a full year of ticks, the total paid is exactly the yearly amount of 1600.
        assertEquals(10000L - 1600L, game.record.longs[0]);
    }

    @Test
    public void anEventIdRunsItsResultsOnceAndQueuesItsMessage() throws Exception {
        Game game = newGame();
        game.record.longs[0] = 1000L;
        Recipe[] tables = game.recipes;
        String[] messages = Game.messageTable;
        try {
            // event 6 waits for flag 77, which event 5 sets
            Recipe gated = new Recipe("6\tGated\t0\t0\t1,77\t3,5");
            // Event 5 costs 200 (row 0,-200) and sets flag 77 (row 1,77).
            game.recipes = new Recipe[] { new Recipe("5\tVisit\t0\t0\t\t0,-200&1,77"), gated };
            // The message for event 5 sits at index 5; <0> and <1> are filled from the tab-split
            // parts of the argument given to showMessage.
            Game.messageTable = new String[] { "", "", "", "", "", "0\t0\t0\t-1\t<0> came by with <1>." };
            game.eventQueue.removeAllElements();
            assertFalse(gated.tryUnlock());

            game.showMessage(5, "Dana\tflowers");
            // The second call checks that the results run only once, while each call still queues
            // its message.
            game.showMessage(5, "Dana\tflowers");

            assertTrue(game.hasFlag(5));
            assertTrue(game.hasFlag(77));
            // 1000 − 200 = 800: the cost was taken once, not twice.
            assertEquals(800L, game.record.longs[0]);
            assertEquals(2, game.eventQueue.size());
            assertEquals("Dana came by with flowers.", MenuScreen.fromTable(5, (String) ((Object[]) game.eventQueue.elementAt(0))[1]).labels2[0]);

            // Flag 77 now holds, so the gated event unlocks; its result puts ints[15] at 5 and
            // leaves it no longer available.
            assertTrue(gated.tryUnlock());
            assertFalse(gated.isAvailable());
            assertEquals(5, game.record.ints[15]);
        } finally {
            // Restores the loaded tables so that tests run after this one see them.
            game.recipes = tables;
            Game.messageTable = messages;
        }
    }
}
