package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Game;
import app.game.CityQuest;
import app.game.Event;
import app.game.Research;
import app.game.Student;
import net.pelratra.android.magazine_enL.StartRunner;
import ralrarex.android.ui.IApplication;

/**
 * Jobs 14-20 of notes/jobs.md §2 (the reporters), each played by keys from the field of a new
 * game along the menus a player takes: SOFT2 opens the command menu (screen 2), whose rows are
 * Magazine, Reporters, Explore, Actions, ...
 */
@RunWith(RobolectricTestRunner.class)
public class ReporterJobsTest {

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

    /** The field's command menu, then its second row, Reporters (screen 4). */
    private static final String REPORTERS = "key SOFT2; until SubForm:2 5; key DOWN; key CONFIRM; until SubForm:4 5; ";

    /** A reporter in the company: as hire screen 21 takes one on (a new game may hire none). */
    private Student hired(int index) {
        Student reporter = game.students[index];
        if (reporter.state != 2) {
            reporter.setState(2);
        }
        return reporter;
    }

    /** The first reporter in the company: the first row of the screens that list them. */
    private Student firstHired() {
        for (Student s : game.students) {
            if (s.state == 2) {
                return s;
            }
        }
        throw new AssertionError("no reporter in the company");
    }

    /** Reads the talks on show and about to open (SubForm:0) through, keeping the first line of each page. */
    private void readTalks(java.util.Set<String> said) throws Exception {
        for (int i = 0; i < 400 && (device.topTask().equals("SubForm:0") || !device.settled()); i++) {
            if (device.topTask().equals("SubForm:0")) {
                said.add(((MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask()).labels2[0]);
                device.play("key CONFIRM; wait 300");
            } else {
                device.run(50);
            }
        }
    }

    /** Job 14: Reporters → "Reporter " (79) → the first method: it is paid and the search runs. */
    @Test
    public void job14RecruitingPaysTheMethodAndStartsTheSearch() throws Exception {
        device.play(REPORTERS + "key DOWN; key DOWN; key CONFIRM; until SubForm:79 5");
        CityQuest method = game.recruits[0];
        long money = game.record.longs[0];
        device.play("key CONFIRM; read; until SubForm:4 5");
        assertEquals(money - method.interval, game.record.longs[0], 10);
        assertEquals(method.recordId, game.record.ints[41]);
        assertEquals(method.period * 160, game.record.ints[43]);
    }

    /** Job 15: a recruitment's days run out, the field opens screen 21, and CONFIRM hires. */
    @Test
    public void job15HiringACandidateMakesHimStaffAndPaysHisFee() throws Exception {
        // (message 358, over the menu, says that the search runs)
        device.play(REPORTERS + "key DOWN; key DOWN; key CONFIRM; until SubForm:79 5; key CONFIRM; read; until SubForm:4 5; key SOFT2; key SOFT2; until GameForm 5");
        // the days of the search pass (the field counts ints[42] up to ints[43], a step a tick);
        // the field says what it found (190), then opens 21
        game.record.ints[42] = game.record.ints[43];
        assertTrue(device.topTask(), device.runUntil("SubForm:0", 10));
        device.play("read; until SubForm:21 5; wait 500");
        // the search found reporters in town, neither hired nor freelance, that its days reach;
        // the list shows the cheapest signing fee first
        Student candidate = null;
        for (Student s : game.students) {
            if (s.state == 1 && !s.hasFlag(8) && s.getRequiredLevel() <= game.recruits[0].period
                    && (candidate == null || s.getRanking() < candidate.getRanking())) {
                candidate = s;
            }
        }
        long money = game.record.longs[0];
        device.play("key CONFIRM");
        assertEquals(2, candidate.state);
        assertEquals(money - candidate.getRanking(), game.record.longs[0], 10);
    }

    /**
     * Jobs 14/15: each method finds what its row says: word of mouth (3 days, one person) finds
     * only the reporter that a short search reaches, the job advert (7 days) finds more, and the
     * one hardest to find first.
     */
    @Test
    public void recruitmentMethodsFindTheCandidatesTheirDaysReach() throws Exception {
        String recruit = REPORTERS + "key DOWN; key DOWN; key CONFIRM; until SubForm:79 5; ";
        // word of mouth, then the message that the search runs; the message of what was found before 21
        String back = "read; until SubForm:4 5; key SOFT2; key SOFT2; until GameForm 5";
        device.play(recruit + "key DOWN; key DOWN; key CONFIRM; " + back);
        game.record.ints[42] = game.record.ints[43];
        assertTrue(device.topTask(), device.runUntil("SubForm:0", 10));
        device.play("read; until SubForm:21 5");
        assertArrayEquals(new int[] { 1 }, ((MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask()).itemIds);
        // Stop ends the hiring, once confirmed (Yes, left of the default No)
        device.play("key SOFT2; until SubForm:1 5; key LEFT; key CONFIRM; until GameForm 5");
        // (the command menu keeps its cursor on Reporters); the job advert
        device.play("key SOFT2; until SubForm:2 5; key CONFIRM; until SubForm:4 5; key DOWN; key DOWN; key CONFIRM; until SubForm:79 5; key CONFIRM; " + back);
        game.record.ints[42] = game.record.ints[43];
        assertTrue(device.topTask(), device.runUntil("SubForm:0", 10));
        device.play("read; until SubForm:21 5");
        int[] found = ((MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask()).itemIds.clone();
        java.util.Arrays.sort(found);
        assertArrayEquals(new int[] { 0, 1, 7 }, found);
        // hiring all three meets the desks: each hired reporter says his line, the third is refused
        // (107) and Dismiss (22) opens in its mode 1
        java.util.Set<String> said = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            device.play("key CONFIRM");
            readTalks(said);
        }
        device.play("until SubForm:22 5");
        assertEquals(1, ((MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask()).mode);
        assertTrue(game.hasFlag(107));
        assertEquals(game.maxStaff(), game.staffCount());
        // a dismissal makes room for him, and the dismissed reporter says his line
        device.play("key CONFIRM; until SubForm:1 5; key CONFIRM");
        readTalks(said);
        for (int row : new int[] { 400, 401, 407, 411 }) {
            assertTrue(said.toString(), said.contains(Game.messageTable[row].substring(Game.messageTable[row].lastIndexOf('\t') + 1)));
        }
    }

    /** Job 16: Reporters → Dismiss (22) → the first reporter → Yes. */
    @Test
    public void job16FiringAReporterEndsHisContract() throws Exception {
        hired(1);
        Student reporter = firstHired();
        device.play(REPORTERS + "key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:22 5; key CONFIRM; until SubForm:1 5; key CONFIRM");
        assertEquals(1, reporter.state);
    }

    /** Job 16's screen closes after paging to a reporter past the fourth record, and clears his new mark. */
    @Test
    public void dismissScreenClosesAfterPagingToALaterReporter() throws Exception {
        Student evan = game.students[4];
        assertEquals(2, evan.state);
        device.play(REPORTERS + "key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:22 5; key RIGHT; wait 300; key SOFT2");
        assertTrue(device.topTask(), device.runUntil("SubForm:4", 5));
        assertFalse(evan.isNew);
    }

    /** Every eighth month the field raises a job level of the editor (Game.studentIndex), from the jobs the data holds. */
    @Test
    public void everyEighthMonthTheFieldRaisesOneOfTheEditorsJobLevels() throws Exception {
        Student editor = game.students[game.studentIndex];
        int levels = java.util.Arrays.stream(editor.counts).sum();
        int month = game.record.ints[1];
        game.record.ints[76] = 7;
        // the last tick of the month's last week
        game.record.ints[2] = 3;
        game.record.ints[3] = 86400 - 540;
        for (int i = 0; i < 100 && game.record.ints[1] == month; i++) {
            device.run(100);
        }
        assertTrue(java.util.Arrays.stream(editor.counts).sum() > levels);
        device.play("wait 1000");
        assertTrue(StartRunner.gameThread() != null);
    }

    /** Job 17: Reporters → Train (24 → 25 → 26): stamina and fee are taken, the skills grow. */
    @Test
    public void job17TrainingAReporterTakesStaminaAndFeeAndRaisesHisSkills() throws Exception {
        hired(1);
        Student reporter = firstHired();
        // (the first time, a word on training comes before the list)
        device.play(REPORTERS + "key CONFIRM; until SubForm:1 5; key CONFIRM; until SubForm:24 5; key CONFIRM; until SubForm:25 5");
        Event lesson = game.events[0];
        int stamina = reporter.total;
        int skill = reporter.scores[1];
        long money = game.record.longs[0];
        device.play("key CONFIRM; read; until SubForm:26 5");
        assertEquals(stamina - lesson.limit, reporter.total);
        assertEquals(money - lesson.weight, game.record.longs[0], 10);
        device.play("wait 8000; key CONFIRM; until SubForm:25 5");
        assertTrue(reporter.scores[1] > skill);
        assertEquals(reporter.scores[1] - skill, reporter.extras[1]);
    }

    /** Job 17, a lesson with a negative fee (the part-time job): earned once, when it is done. */
    @Test
    public void job17APartTimeJobEarnsItsFeeOnceWhenDone() throws Exception {
        hired(1);
        device.play(REPORTERS + "key CONFIRM; until SubForm:1 5; key CONFIRM; until SubForm:24 5; key CONFIRM; until SubForm:25 5");
        Event job = game.events[3];
        long money = game.record.longs[0];
        device.play("key DOWN; key DOWN; key DOWN; key CONFIRM; read; until SubForm:26 5");
        assertEquals(money, game.record.longs[0], 10);
        device.play("wait 8000; key CONFIRM; until SubForm:25 5");
        assertEquals(money - job.weight, game.record.longs[0], 10);
    }

    /** Job 17 without the stamina: nothing is taken, and the reporter says so over the training list (message 130). */
    @Test
    public void trainingWithoutStaminaShowsTheReportersMessage() throws Exception {
        hired(1);
        Student reporter = firstHired();
        reporter.total = 0;
        long money = game.record.longs[0];
        device.play(REPORTERS + "key CONFIRM; until SubForm:1 5; key CONFIRM; until SubForm:24 5; key CONFIRM; until SubForm:25 5; key CONFIRM");
        assertEquals(money, game.record.longs[0], 10);
        assertTrue(device.topTask(), device.runUntil("SubForm:0", 5));
        MenuScreen message = (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
        assertEquals(reporter.recordId, message.columnIndex);
        assertFalse(message.labels2[0].isEmpty());
    }

    /** Job 18: Reporters → Level up (27 → 28): knowledge data pays the next level. */
    @Test
    public void job18LevellingUpAReporterCostsKnowledgeAndRaisesHisLevel() throws Exception {
        hired(1);
        Student reporter = firstHired();
        int level = reporter.getSelectedCount();
        int salary = reporter.amount;
        int cost = reporter.getNextValue();
        game.record.ints[15] = cost + 10;
        device.play(REPORTERS + "key DOWN; key CONFIRM; until SubForm:27 5; key CONFIRM; until SubForm:28 5");
        assertEquals(10, game.record.ints[15]);
        // level 2 as a reporter opens the photographer's job (jobs.txt), which the screen shows next
        device.play("wait 8000; key CONFIRM; wait 1000; key CONFIRM; until SubForm:27 5");
        assertTrue(reporter.done[3]);
        assertEquals(level + 1, reporter.getSelectedCount());
        int growth = 0;
        for (int g : reporter.subScores) {
            growth += g;
        }
        assertTrue(growth > 0);
        // (the screen shows the salary going up with the level)
        assertTrue(reporter.amount > salary);
    }

    /** Job 19: Actions → Use item (81) → the job-change book → who (83) → new job (84). */
    @Test
    public void job19ChangingAReportersJobUsesUpTheItem() throws Exception {
        hired(1);
        Student reporter = firstHired();
        // a new game holds one job-change book
        Research book = game.items[1];
        int stock = book.getRemaining();
        int job = -1;
        for (int i = 0; i < game.jobs.length && job == -1; i++) {
            if (reporter.done[i] && i != reporter.selectedIndex) {
                job = i;
            }
        }
        device.play("key SOFT2; until SubForm:2 5; key DOWN; key DOWN; key DOWN; key CONFIRM; until SubForm:6 5; key DOWN; key CONFIRM; until SubForm:81 5;"
                + " key CONFIRM; until SubForm:83 5; key CONFIRM; until SubForm:84 5; key CONFIRM");
        assertEquals(job, reporter.selectedIndex);
        assertTrue(reporter.counts[job] >= 1);
        assertEquals(stock - 1, book.getRemaining());
    }

    /**
     * Job 20: Magazine → Teams (76): the new game's two reporters, one in each team, are
     * swapped; Back, and the screen opened again shows them in their new rows.
     */
    @Test
    public void job20SwappingTwoReportersChangesTheirTeams() throws Exception {
        Student first = null;
        Student second = null;
        for (Student s : game.students) {
            if (s.state == 2 && s.group == 0 && first == null) {
                first = s;
            }
            if (s.state == 2 && s.group == 1 && second == null) {
                second = s;
            }
        }
        String teams = "key SOFT2; until SubForm:2 5; key CONFIRM; until SubForm:3 5; key DOWN; key DOWN; key CONFIRM; read; until SubForm:76 5; ";
        device.play(teams + "key CONFIRM; key DOWN; key CONFIRM; key SOFT2; read; until SubForm:3 5; key CONFIRM; read; until SubForm:76 5");
        assertEquals(1, first.group);
        assertEquals(0, second.group);
        MenuScreen screen = (MenuScreen) ralrarex.android.ui.IApplication.getInstance().getTaskRunner().getTopTask();
        assertEquals(second.recordId, screen.rows[0][0]);
        assertEquals(first.recordId, screen.rows[1][0]);
    }
}
