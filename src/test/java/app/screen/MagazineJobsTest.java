package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Game;
import app.MathUtils;
import app.game.CityEvent;
import app.game.CityFacility;
import app.game.CityUpgrade;
import app.game.Student;
import map.DialogManager;
import map.Magazine;
import map.Soldier;
import net.pelratra.android.magazine_enL.StartRunner;
import ralrarex.android.ui.IApplication;

/**
 * Jobs 21-27 of notes/jobs.md §2 (the magazine), each played by keys from the field of a new
 * game: SOFT2 opens the command menu (screen 2), whose first entry, Magazine, opens screen 3
 * [Produce or Progress, Page layout, Teams]; Actions (screen 6) holds
 * Advertising. The screens that the field opens by itself (30-33 as the issue's work passes 40 %
 * and 80 %, 50 when it is done, 78 from a walker) are let open by the running game.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineJobsTest {

    /** From the field: Magazine, Produce (49), up to "create with these settings", yes. */
    private static final String PRODUCE = "key SOFT2; until SubForm:2 5; key CONFIRM; until SubForm:3 5; key CONFIRM; read; until SubForm:49 5; "
            + "key UP; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:29 5";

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

    private static MenuScreen top() {
        return (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
    }

    /**
     * Lets the field run until it opens the screen and no talk is about to cover it (seen so on two
     * polls in a row, as StartRunner.runUntil does), closing on the way the ones it opens by itself
     * for other jobs, whenever they come: the item shop of week 2 (80) by its Back key, messages
     * (0, 1) and the subscriber change (35) by confirm.
     */
    private void await(String screen, int seconds) throws Exception {
        int seen = 0;
        for (long waited = 0; seen < 2 && waited < seconds * 1000L; waited += 50) {
            String top = device.topTask();
            seen = top.startsWith(screen) && device.settled() ? seen + 1 : 0;
            if (top.equals("SubForm:80") || top.equals("SubForm:0") || top.equals("SubForm:1") || top.equals("SubForm:35")) {
                device.play(top.equals("SubForm:80") ? "key SOFT2" : "key CONFIRM");
                device.run(450);
                waited += 450;
            } else if (seen < 2) {
                device.run(50);
            }
        }
        assertEquals("waiting for " + screen + ": " + device.topTask(), 2, seen);
    }

    /**
     * The planning meeting (29) ends by itself, and the talks that show over the magazine menu are
     * read through; back from the menu to the field.
     */
    private void toField() throws Exception {
        for (int i = 0; i < 40 && !device.topTask().equals("SubForm:3"); i++) {
            device.play(device.topTask().equals("SubForm:0") ? "key CONFIRM; wait 300" : "wait 500");
        }
        device.play("read; until SubForm:3 5; key SOFT2; until SubForm:2 5; key SOFT2; read; until GameForm 5");
    }

    /** Confirms on the mini-game (32, 33) now on top until it hands its points over and closes. */
    private void playMiniGame(String screen) throws Exception {
        device.play("read; until " + screen + " 5");
        for (int i = 0; i < 60 && device.topTask().startsWith(screen); i++) {
            device.play("key CONFIRM; wait 300");
        }
        device.play("read; until GameForm 5");
    }

    /** Pixels of the dark purple of the reporters' sheet's pose 0 (pack52), the meeting's figures. */
    private static int seatedFigures(Bitmap screen) {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int figures = 0;
        for (int pixel : pixels) {
            if (Math.abs(Color.red(pixel) - 110) < 8 && Math.abs(Color.green(pixel) - 49) < 8 && Math.abs(Color.blue(pixel) - 121) < 8) {
                figures++;
            }
        }
        return figures;
    }

    // job 21
    @Test
    public void job21ProducingPaysTheIssueAndStartsItsWork() throws Exception {
        Game game = Game.getInstance();
        // (read under the menu: the field, which pays the salaries tick by tick, stands still)
        device.play("key SOFT2; until SubForm:2 5");
        long money = game.record.longs[0];
        device.play("key CONFIRM; until SubForm:3 5; key CONFIRM; read; until SubForm:49 5");
        MenuScreen plan = top();
        int cost = plan.area.group + plan.theme.cost + plan.rank.level;
        device.play("key UP; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:29 5");
        Magazine issue = game.magazine;
        assertEquals(money - cost, game.record.longs[0]);
        assertEquals(1, issue.issueNumber);
        assertEquals(cost, issue.extraCounter);
        assertEquals(plan.theme.recordId, game.record.ints[33]);
        assertEquals(1, game.facilities2[issue.topicIndex].counter);
        assertEquals(1, game.ranks[issue.genreIndex].points);
        assertEquals(1, game.stages[issue.authorIndex].progress);
        assertEquals(issue.topicIndex, game.recentThemes[0]);
        // the planning meeting seats the feature team, a figure each, and talks the issue over
        device.play("wait 1000; read; until SubForm:29 5");
        DialogManager meeting = top().dialogManager;
        assertEquals(game.selectedIds(0).length, meeting.commands.size());
        assertTrue(meeting.menuItems.size() > 0);
        // and its map view shows them there, a figure (the reporters' sheet's pose 0) on the chairs
        assertTrue("pixels of seated figures", seatedFigures(device.screen()) > 100);
        // the planning meeting sets the issue's work going
        toField();
        assertEquals(1, issue.phase);
        assertTrue(issue.bonusB > 0);
    }

    // job 22
    @Test
    public void job22TheInterviewerAndTheWriterPlayTheirPointsIntoTheIssue() throws Exception {
        Game game = Game.getInstance();
        device.play(PRODUCE);
        toField();
        await("SubForm:30", 60);
        int interviewer = top().itemIds[0];
        device.play("key CONFIRM");
        playMiniGame("SubForm:32");
        Magazine issue = game.magazine;
        int afterInterview = MathUtils.sum(issue.scores);
        await("SubForm:31", 60);
        int writer = top().itemIds[0];
        device.play("key CONFIRM");
        playMiniGame("SubForm:33");
        assertEquals(interviewer, game.record.ints[70]);
        assertEquals(writer, game.record.ints[71]);
        assertTrue(afterInterview > 0);
        assertTrue(MathUtils.sum(issue.scores) > afterInterview);
    }

    /** Jobs 21-22 with an exploration (job 32) between: the issue's work goes on once its members are back. */
    @Test
    public void anIssueInProductionGoesOnOnceTheExplorersComeBack() throws Exception {
        Game game = Game.getInstance();
        device.play(PRODUCE);
        toField();
        // Explore, the first course with its party (the reporters), start, yes
        device.play("key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key CONFIRM; until SubForm:71 5; key CONFIRM; until SubForm:73 5; "
                + "key DOWN; key CONFIRM; until SubForm:1 5; key CONFIRM; until SubForm:2 5; key SOFT2; until GameForm 5");
        // the investigation passed by; the goal's results, then the next course
        await("SubForm:74", 90);
        device.play("wait 500; key SOFT2");
        await("SubForm:75", 90);
        device.play("wait 1000; key CONFIRM; wait 300; key CONFIRM; until SubForm:90 5; key CONFIRM; until GameForm 5");
        assertEquals(0, game.mode);
        // the members go back to the issue's work, which comes to its interview
        await("SubForm:30", 120);
    }

    // job 23
    @Test
    public void job23AReportersScoreUpChallengePaysAndRaisesAScore() throws Exception {
        Game game = Game.getInstance();
        device.play(PRODUCE);
        toField();
        Magazine issue = game.magazine;
        // a feature-team walker goes for a score-up, as its planning (decideNextOrder) sends it
        // while the issue's work runs: its next order is 23, and the walker opens screen 78 itself
        // (set while the command menu holds the field still)
        Student member = game.students[game.selectedIds(0)[0]];
        Soldier walker = game.findSoldier(member.recordId);
        device.play("key SOFT2; until SubForm:2 5");
        walker.clearOrders();
        walker.orders.addElement(new int[] { 23, 0 });
        // (its talk opens over it as it opens, and is read through)
        device.play("key SOFT2; until SubForm:78 20");
        MenuScreen challenge = top();
        long money = game.record.longs[0];
        int[] scores = issue.scores.clone();
        // try it; stake the knowledge offered: it is paid
        device.play("key CONFIRM; key CONFIRM; wait 300");
        assertEquals(money - challenge.actionCode, game.record.longs[0]);
        // the roll; the points
        device.play("wait 6000; key CONFIRM; wait 5000; key CONFIRM; read; until GameForm 5");
        assertEquals(1, game.record.ints[39]);
        int[] entry = (int[]) issue.history.lastElement();
        assertEquals(member.recordId, entry[0]);
        int raised = entry[1] == 1 ? challenge.selectedIndex : 3;
        assertTrue(issue.scores[raised] > scores[raised]);
    }

    // job 24
    @Test
    public void job24ThePublishedIssueIsListedInBackNumbers() throws Exception {
        Game game = Game.getInstance();
        device.play(PRODUCE);
        toField();
        await("SubForm:30", 60);
        device.play("key CONFIRM");
        playMiniGame("SubForm:32");
        await("SubForm:31", 60);
        device.play("key CONFIRM");
        playMiniGame("SubForm:33");
        Magazine issue = game.magazine;
        await("SubForm:50", 60);
        device.play("wait 500; key CONFIRM; read; until GameForm 5");
        assertEquals(2, issue.type);
        assertSame(issue, game.magazines.firstElement());
        assertEquals(1, game.record.ints[24]);
        assertEquals(issue.scores[0], game.record.ints[64]);
        assertEquals(0, issue.bonus);
        // the keeper sets the issue out at the entrance; on its date it goes on sale (type 5), and
        // the first sales soon show the subscriber change (35, flag 285)
        for (int i = 0; i < 120 && !(issue.type == 5 && game.hasFlag(285)); i++) {
            await("GameForm", 30);
            device.run(500);
        }
        device.run(1000);
        await("GameForm", 30);
        assertEquals(5, issue.type);
        // Info, Back numbers
        device.play("key SOFT2; until SubForm:2 5; key UP; key UP; key CONFIRM; until SubForm:5 5; key UP; key CONFIRM; until SubForm:92 5");
        assertEquals(0, top().itemIds[0]);
    }

    // job 25
    @Test
    public void job25StoppingTheProjectDropsTheIssue() throws Exception {
        Game game = Game.getInstance();
        device.play(PRODUCE);
        toField();
        assertNotNull(game.magazine);
        // Magazine, Progress (51), Stop, yes
        device.play("key SOFT2; until SubForm:2 5; key CONFIRM; until SubForm:3 5; key CONFIRM; until SubForm:51 5; "
                + "key SOFT1; until SubForm:1 5; key LEFT; key CONFIRM; until SubForm:3 5");
        assertNull(game.magazine);
        assertTrue(!game.isMagazineActive());
    }

    // job 26
    @Test
    public void job26PageLayoutPaysItsSlotsSetsTheReadershipAndRenames() throws Exception {
        Game game = Game.getInstance();
        device.play("key SOFT2; until SubForm:2 5");
        long money = game.record.longs[0];
        // Magazine, Page layout (36); first ad slot: the first sponsor, take it
        device.play("key CONFIRM; until SubForm:3 5; key DOWN; key CONFIRM; read; until SubForm:36 5; "
                + "key CONFIRM; read; until SubForm:67 5; key CONFIRM; read; until SubForm:88 5");
        CityFacility sponsor = game.cityFacilities[top().itemIds[0]];
        device.play("key CONFIRM; read; until SubForm:36 5");
        // 36's Ad fee total is the placed ad's fee
        assertEquals(sponsor.income, Magazine.computeBonus(top().rows[0], top().rows[1]));
        // the contract costs what 67 and 88 show
        assertEquals(money - sponsor.upkeep, game.record.longs[0]);
        // first serial slot: the first serial, start it
        device.play("key DOWN; key DOWN; key CONFIRM; read; until SubForm:68 5");
        CityUpgrade serial = game.cityUpgrades[top().itemIds[0]];
        device.play("key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:36 5");
        assertEquals(money - sponsor.upkeep - serial.cost, game.record.longs[0]);
        // the magazine's name: a new one typed in
        device.play("key DOWN; key DOWN; key CONFIRM; wait 500");
        ((EditText) shadowOf(StartRunner.dialog()).getView()).setText("Town Times");
        device.play("button OK; wait 500");
        // Confirm: the slots are stored and the readership changes (77)
        device.play("key SOFT2; read; until SubForm:77 5");
        assertEquals(sponsor.recordId, game.adSlots[0]);
        assertEquals(serial.recordId, game.serialSlots[0]);
        assertEquals(3 + sponsor.genderRates[0] + serial.sizes[0], game.rank[0]);
        assertEquals(3 + sponsor.genderRates[1] + serial.sizes[1], game.rank[1]);
        assertEquals("Town Times", game.record.strings[0]);
        // while an issue is in production, the greyed Page layout says why in a talk over the menu, which stays
        device.play("key CONFIRM; wait 300; key CONFIRM");
        toField();
        device.play(PRODUCE);
        toField();
        device.play("key SOFT2; until SubForm:2 5; key CONFIRM; until SubForm:3 5; key DOWN; key CONFIRM; until SubForm:0 5");
        assertTrue(top().labels2[0].contains(game.magazine.getLabel()));
        device.play("read; until SubForm:3 5");
    }

    // job 27
    @Test
    public void job27AdvertisingPaysAndChangesTheReadership() throws Exception {
        Game game = Game.getInstance();
        device.play("key SOFT2; until SubForm:2 5");
        long money = game.record.longs[0];
        // Actions (6), Advertising (55), the first method
        device.play("key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:6 5; key CONFIRM; until SubForm:55 5");
        CityEvent method = game.cityEvents[top().itemIds[0]];
        device.play("key CONFIRM; read; until SubForm:35 5");
        assertEquals(money - method.cost, game.record.longs[0]);
        int[] gains = top().itemIds.clone();
        // the change is shown, then taken on
        device.play("key CONFIRM; key CONFIRM; until SubForm:55 5");
        assertNotEquals(0, MathUtils.sum(gains));
        for (int i = 0; i < gains.length; i++) {
            assertEquals(gains[i], game.stats[i]);
        }
    }
}
