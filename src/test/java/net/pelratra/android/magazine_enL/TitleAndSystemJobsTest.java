package net.pelratra.android.magazine_enL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import app.Game;
import app.screen.MenuScreen;
import ralrarex.android.scene.TaskRunner;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.TextTable;
import ralrarex.urls.UrlConfig;
import savetransfer.SaveServer;

/**
 * Jobs 2-5 and 11-13 of notes/jobs.md §2 (the title screen), each played from Main as a player
 * does: keys on the program's own screens, the program's own game thread. Main is started anew for
 * each test; after quitting (job 11) no new game thread starts in this process, so that test runs
 * last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleAndSystemJobsTest {

    private StartRunner device;

    /** Starts Main (a fresh files dir: first run) and runs until the title menu takes keys. */
    private Game startAtTitle() throws Exception {
        device = new StartRunner();
        device.start();
        assertTrue(state(), device.runUntil("TitleForm", 60));
        device.run(3000);
        return Game.getInstance();
    }

    @After
    public void finish() throws Exception {
        if (device != null) {
            device.finish();
        }
    }

    private void keys(String... steps) throws Exception {
        for (String step : steps) {
            device.step(step);
        }
    }

    private String state() {
        return " (top " + device.topTask() + StartRunner.dialogText() + ", log "
                + Game.getInstance().saveData.strings[10] + ")";
    }

    private static boolean hasTask(String name) {
        TaskRunner runner = IApplication.getInstance().getTaskRunner();
        for (int i = 0; i < runner.getTaskCount(); i++) {
            if (String.valueOf(runner.getTask(i)).startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /** Writes a game with this magazine name in save slot 1 through the program's own calls, as screen 13 does. */
    private static Game saveInSlot1(String name) throws Exception {
        Game game = Game.getInstance();
        game.startGame(0, "Town", name);
        game.saveGame();
        return game;
    }

    // job 2
    @Test
    public void job02NewGameInAnEmptySlotStartsTheFieldWithTheGivenNames() throws Exception {
        Game game = startAtTitle();
        // Start; the empty save slot 1; in screen 37 up to "start the game", confirm
        keys("key CONFIRM", "key CONFIRM", "until SubForm:37 5", "key UP 30", "key CONFIRM");
        device.run(1000);
        assertTrue(state(), hasTask("GameForm"));
        assertEquals(TextTable.get("\u307b\u304c\u3089\u304b\u30bf\u30a6\u30f3"), game.record.strings[1]);
        assertEquals(5000L, game.record.longs[0]);
    }

    // job 2: the rows off the cursor are drawn too, and a touch on a name row edits that name
    @Test
    public void job02NewGameScreenDrawsEveryRowAndATouchEditsAName() throws Exception {
        startAtTitle();
        keys("key CONFIRM", "key CONFIRM", "until SubForm:37 5", "wait 500");
        // the cursor is on the town's name; the "start the game" button below it has its text
        Bitmap screen = device.screen();
        int dark = 0;
        for (int y = 228; y < 241; y++) {
            for (int x = 120; x < 200; x++) {
                int p = screen.getPixel(x, y);
                if (Color.red(p) < 96 && Color.green(p) < 96 && Color.blue(p) < 96) {
                    dark++;
                }
            }
        }
        assertTrue("text pixels of the start button: " + dark, dark > 20);
        // the magazine name's row: the first touch moves the cursor there, the second edits it
        keys("tap 198 212", "wait 300", "tap 198 212", "wait 500");
        assertTrue(state(), StartRunner.dialogText().contains(TextTable.get("\u96d1\u8a8c\u306e\u540d\u524d")));
        keys("button OK");
    }

    // job 4
    @Test
    public void job04ContinueOnAFilledSaveSlotLoadsItsRecord() throws Exception {
        Game game = startAtTitle();
        saveInSlot1("Saved Town");
        game.record.strings[0] = "changed";
        // Start; save slot 1 (column 1) opens screen 8; "continue"
        keys("key CONFIRM", "key CONFIRM", "until SubForm:8 5", "key CONFIRM");
        device.run(1000);
        assertTrue(state(), hasTask("GameForm"));
        assertEquals("Saved Town", game.record.strings[0]);
    }

    // job 3
    @Test
    public void job03LeavingTheAppDuringAGameWritesTheSuspendSlotThatTheTitleResumes() throws Exception {
        Game game = startAtTitle();
        keys("key CONFIRM", "key CONFIRM", "until SubForm:37 5", "key UP 30", "key CONFIRM");
        // play until the first week has passed, closing what the field opens by itself, and leave;
        // then play on to the next week and leave again: each leave writes the slot
        int date = 0;
        for (int leave = 0; leave < 2; leave++) {
            for (int i = 0; i < 120 && (date(game) <= date || !device.topTask().startsWith("GameForm")); i++) {
                String top = device.topTask();
                keys(top.equals("SubForm:80") ? "key SOFT2" : top.startsWith("SubForm") ? "key CONFIRM" : "wait 500");
            }
            keys("home 1000");
            assertTrue(state(), game.saveData.ints[8] > date && game.saveData.ints[8] <= date(game));
            date = game.saveData.ints[8];
        }
        long money = Long.parseLong(game.saveData.strings[8]);
        // System, To title, yes: the suspend slot stays; Start, down to slot 1's suspend row, resume
        keys("key SOFT2", "until SubForm:2 5", "key UP", "key CONFIRM", "until SubForm:7 5", "key UP", "key CONFIRM",
                "until SubForm:1 5", "key CONFIRM", "until TitleForm 10", "wait 1000", "key CONFIRM", "key DOWN");
        assertEquals(date, game.saveData.ints[8]);
        // a change after the suspend, which resuming replaces
        game.record.ints[2] = 40;
        keys("key CONFIRM", "until GameForm 10");
        // the resumed game runs on at once: it may have reached the next week and paid a few ticks
        assertTrue(date(game) + " after " + date, date(game) == date || date(game) == date + 1);
        assertTrue(game.record.longs[0] + " after " + money, game.record.longs[0] <= money && game.record.longs[0] > money - 200);
    }

    /** The date of the game record as the SYSTEM record keeps a slot's date. */
    private static int date(Game game) {
        return game.record.ints[0] * 10000 + game.record.ints[1] * 100 + game.record.ints[2];
    }

    // job 5
    @Test
    public void job05DeleteEmptiesTheSaveSlot() throws Exception {
        Game game = startAtTitle();
        saveInSlot1("Doomed Town");
        assertTrue(PaletteFactory.loadBytes(0, 1).length > 0);
        // Start; save slot 1; screen 8, down to "delete" (third entry); confirm the question
        keys("key CONFIRM", "key CONFIRM", "until SubForm:8 5", "key DOWN", "key DOWN", "key CONFIRM",
                "until SubForm:1 5", "key CONFIRM");
        device.run(1000);
        assertEquals(state(), -1, game.saveData.ints[6]);
        byte[] record = PaletteFactory.loadBytes(0, 1);
        assertTrue(state(), record == null || record.length == 0);
    }

    // job 11; named to run last (see the class comment)
    @Test
    public void quitJob11BackOnTheTitleAndYesQuitsTheGame() throws Exception {
        startAtTitle();
        keys("key BACK");
        assertNotNull("no quit question" + state(), StartRunner.dialog());
        keys("button YES");
        Thread game = StartRunner.gameThread();
        for (int i = 0; i < 100 && game != null && game.isAlive(); i++) {
            device.run(50);
        }
        assertFalse("the game thread still runs" + state(), game != null && game.isAlive());
    }

    // job 12
    @Test
    public void job12SoftKeyOnTheTitleOpensTheOfficialSite() throws Exception {
        startAtTitle();
        // the left soft key of the title menu: the official site
        keys("key SOFT1");
        Intent intent = shadowOf(IApplication.getInstance()).getNextStartedActivity();
        assertNotNull("nothing started" + state(), intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UrlConfig.homeUrl, intent.getDataString());
        assertTrue(UrlConfig.homeUrl, UrlConfig.homeUrl.startsWith("http"));
    }

    /** Job 13's question box reads in English: it goes through the text table, as the program's other boxes do. */
    @Test
    public void job13TheSendBoxAsksThroughTheTextTable() throws Exception {
        startAtTitle();
        keys("key POUND 5000");
        assertTrue(state(), device.runUntil("SpForm", 5));
        // up from the first entry to the last, entry 4: send all data
        keys("key UP", "key CONFIRM", "until SubForm:1 5");
        MenuScreen box = (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
        assertEquals(TextTable.get("\u5168\u3066\u306e\u30c7\u30fc\u30bf\u3092\u9001\u4fe1\u3057\u307e\u3059"), box.title3);
    }

    // job 13
    @Test
    public void job13HoldingPoundSendsAllDataToTheServerAndClearsTheErrorLog() throws Exception {
        SaveServer server = SaveServer.start(0);
        String before = System.getProperty("magazine.saveServer");
        System.setProperty("magazine.saveServer", server.baseUrl());
        try {
            Game game = startAtTitle();
            game.saveData.strings[10] = "java.lang.RuntimeException: test";
            keys("key POUND 5000");
            assertTrue(state(), device.runUntil("SpForm", 5));
            // up from the first entry to the last, entry 4: send all data; confirm; yes
            keys("key UP", "key CONFIRM", "until SubForm:1 5", "key CONFIRM");
            for (int i = 0; i < 100 && server.info() == null; i++) {
                device.run(50);
            }
            device.run(1000);
            if (StartRunner.dialog() != null) {
                keys("button OK");
            }
            assertNotNull("nothing uploaded" + state(), server.info());
            assertTrue(new String(server.info(), StandardCharsets.ISO_8859_1), server.saveBin() != null);
            assertEquals(state(), "", game.saveData.strings[10]);
        } finally {
            if (before == null) {
                System.clearProperty("magazine.saveServer");
            } else {
                System.setProperty("magazine.saveServer", before);
            }
            server.stop();
        }
    }
}
