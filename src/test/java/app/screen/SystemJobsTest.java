package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Game;
import net.pelratra.android.magazine_enL.StartRunner;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.TextTable;

/**
 * Jobs 6-10 of notes/jobs.md §2 (the System menu), each played by keys from the field of a new
 * game: SOFT2 opens the command menu (screen 2), whose last entry, System, opens screen 7 [Save,
 * Settings, How to play, High score, To title].
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /** From the field: the command menu, up to its last entry (System), confirm. */
    private static final String SYSTEM = "key SOFT2; until SubForm:2 5; key UP; key CONFIRM; until SubForm:7 5; ";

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

    private MenuScreen top() {
        return (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
    }

    /** The date of the game record as the SYSTEM record keeps a slot's date. */
    private static int date(Game game) {
        return game.record.ints[0] * 10000 + game.record.ints[1] * 100 + game.record.ints[2];
    }

    // job 6
    @Test
    public void job06SaveWritesTheGameThatTheTitleLoadsBack() throws Exception {
        Game game = Game.getInstance();
        device.play(SYSTEM + "key CONFIRM; until SubForm:13 5; wait 300");
        assertEquals(TextTable.get("\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86"), top().title3);
        int savedDate = game.saveData.ints[6];
        long savedMoney = Long.parseLong(game.saveData.strings[4]);
        device.play("key CONFIRM; until SubForm:7 5");
        game.record.longs[0] += 1234;
        // To title, yes; Start, save slot 1, continue
        device.play("key UP; key CONFIRM; until SubForm:1 5; key CONFIRM; until TitleForm 10; wait 1000; "
                + "key CONFIRM; key CONFIRM; until SubForm:8 5; key CONFIRM; until GameForm 10");
        // the loaded game runs on at once: by now it may have paid a few ticks of salaries and
        // reached the next week, but not the change made after saving
        assertTrue(date(game) + " after " + savedDate, date(game) == savedDate || date(game) == savedDate + 1);
        assertTrue(game.record.longs[0] + " after " + savedMoney, game.record.longs[0] <= savedMoney && game.record.longs[0] > savedMoney - 200);
    }

    /** A walker's desk (target) and the building he stands in come back with a loaded game. */
    @Test
    public void loadingAGameGivesTheWalkersTheirBuildingsBack() throws Exception {
        Game game = Game.getInstance();
        // the walkers take their desks in the first seconds of a new game
        device.play("wait 6000; key SOFT1; until SubForm:13 5; wait 300");
        java.util.Map<Integer, String> saved = new java.util.HashMap<Integer, String>();
        for (Object o : game.soldiers) {
            map.Soldier s = (map.Soldier) o;
            saved.put(s.id, game.tileMap.objects.indexOf(s.targetTile) + "," + game.tileMap.objects.indexOf(s.currentTile));
        }
        assertTrue(saved.toString(), saved.values().stream().anyMatch(v -> !v.startsWith("-1")));
        device.play("key CONFIRM; until GameForm 5; " + SYSTEM + "key UP; key CONFIRM; until SubForm:1 5; key CONFIRM; until TitleForm 10; wait 1000; "
                + "key CONFIRM; key CONFIRM; until SubForm:8 5; key CONFIRM; until GameForm 10");
        for (Object o : game.soldiers) {
            map.Soldier s = (map.Soldier) o;
            assertEquals(saved.get(s.id), game.tileMap.objects.indexOf(s.targetTile) + "," + game.tileMap.objects.indexOf(s.currentTile));
        }
        // and they walk on in the loaded game
        device.play("wait 5000");
        assertTrue(device.topTask(), StartRunner.gameThread() != null);
    }

    // job 7
    @Test
    public void job07SettingsAreSavedWhenTheScreenIsLeftAndReadOnANewStart() throws Exception {
        Game game = Game.getInstance();
        int bgm = game.saveData.ints[3];
        int se = game.saveData.ints[4];
        // Settings; screen: right; speed (locked until a game is cleared): right; BGM: left; sound
        // effects: right; back
        device.play(SYSTEM + "key DOWN; key CONFIRM; until SubForm:11 5; key RIGHT; key DOWN; key RIGHT; "
                + "key DOWN; key LEFT; key DOWN; key RIGHT; key SOFT2; until SubForm:7 5");
        assertEquals(1, game.record.ints[8]);
        assertEquals(0, game.record.ints[9]);
        assertEquals(bgm - 1, game.saveData.ints[3]);
        assertEquals(se + 1, game.saveData.ints[4]);
        // a new start reads the SYSTEM record back
        device.finish();
        game.saveData.ints[3] = bgm;
        game.saveData.ints[4] = se;
        device.start();
        assertTrue(device.runUntil("TitleForm", 60));
        assertEquals(bgm - 1, game.saveData.ints[3]);
        assertEquals(se + 1, game.saveData.ints[4]);
    }

    // job 8
    @Test
    public void job08HowToPlayPagesTheManualWithLeftAndRight() throws Exception {
        Game game = Game.getInstance();
        device.play(SYSTEM + "key DOWN; key DOWN; key CONFIRM; until SubForm:12 5; key RIGHT");
        assertEquals(1, top().selectedRow);
        device.play("key LEFT; key LEFT");
        assertEquals(game.helpLines.length - 1, top().selectedRow);
        device.play("key SOFT2; until SubForm:7 5");
    }

    // job 9
    @Test
    public void job09HighScoreShowsTheFullVersionMessage() throws Exception {
        device.play(SYSTEM + "key UP; key UP; key CONFIRM; until SubForm:1 5");
        assertEquals(TextTable.get("\u30cf\u30a4\u30b9\u30b3\u30a2\u306f\u6b63\u5f0f\u7248\u3067\u3054\u5229\u7528\u9802\u3051\u307e\u3059!!"),
                top().title3);
        device.play("key CONFIRM; until SubForm:7 5");
    }

    // job 10
    @Test
    public void job10ToTitleLeavesTheSavedSlotAsItWas() throws Exception {
        Game game = Game.getInstance();
        // the field's own save soft key
        device.play("key SOFT1; until SubForm:13 5; wait 300; key CONFIRM; until GameForm 5");
        byte[] saved = PaletteFactory.loadBytes(0, 1);
        int savedDate = game.saveData.ints[6];
        String savedMoney = game.saveData.strings[4];
        game.record.longs[0] += 1234;
        device.play(SYSTEM + "key UP; key CONFIRM; until SubForm:1 5; key CONFIRM; until TitleForm 10");
        assertArrayEquals(saved, PaletteFactory.loadBytes(0, 1));
        assertEquals(savedDate, game.saveData.ints[6]);
        assertEquals(savedMoney, game.saveData.strings[4]);
        assertEquals(-1, game.saveData.ints[8]);
    }
}
