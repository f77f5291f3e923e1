package map;

import app.Game;
import app.MathUtils;
import app.game.Student;
import app.screen.MenuScreen;
import java.util.Vector;
import ralrarex.android.util.TextTable;

/**
 * Runs the planning meeting that a menu screen shows (screen 29): the feature team sits at the
 * meeting table, each member's ideas rise from the seat as category icons (writing, design, fun)
 * and drop into the tally; when every idea has landed the tally goes into the current magazine.
 * state: 0 the view fades in (10 frames), 1 the meeting runs, 2 the view fades out (11 frames),
 * then finished. next() advances one frame; it returns a screen to open, or null.
 */
public final class DialogManager {

    private static DialogManager current;

    /** Ideas each member brings to the meeting. */
    private static final int IDEAS_PER_MEMBER = 3;
    /** Frames between two ideas. */
    private static final int IDEA_INTERVAL = 8;
    /** Work an issue takes once planned (Magazine.bonusB). */
    private static final int WORKLOAD = 1000;

    public int state;
    public int animPhase;
    public boolean finished;
    public String title;
    public String subtitle;
    public String footer;
    public int scrollPos;
    public int tickerPos;
    public int gaugeFill;
    public int gaugeTarget;
    /** Figures to draw in the meeting room (CommandBatch). */
    public Vector commands = new Vector();
    /** Chat lines: {int[] {kind, side}, TextBox}. */
    public Vector menuItems = new Vector();
    /** Rising idea icons: {category, x, y, 0, state (-1 not placed, 0 rising, 1 dropping), seat id}. */
    public Vector pendingRecords = new Vector();
    /** Seats: {student record id, 0, 0, 0, 0, x, y}. */
    public int[][] slotTable = new int[0][];
    /** Tally per category: {count, blink frames left}. */
    public long[][] cellStates;

    private int ideasLeft;
    private int nextSeat;

    /**
     * Seats the feature team (members in state 2, group 0) at their places on the map and starts
     * the meeting for the given screen.
     */
    public final void attach(MenuScreen screen) {
        current = this;
        Game game = Game.getInstance();
        this.state = 0;
        this.animPhase = 0;
        this.finished = false;
        this.title = game.magazine != null ? game.magazine.title : "";
        this.subtitle = null;
        this.footer = TextTable.get("企画会議中");
        this.cellStates = new long[Magazine.categoryValues.length][2];
        Vector seats = new Vector();
        for (int i = 0; i < game.students.length; i++) {
            Student s = game.students[i];
            Soldier soldier = s.state == 2 && s.group == 0 ? game.findSoldier(s.recordId) : null;
            if (soldier != null) {
                seats.addElement(new int[] { s.recordId, 0, 0, 0, 0, (int) soldier.posX, (int) soldier.posY });
            }
        }
        this.slotTable = new int[seats.size()][];
        seats.copyInto(this.slotTable);
        this.ideasLeft = this.slotTable.length * IDEAS_PER_MEMBER;
        this.nextSeat = 0;
    }

    /**
     * Drops the ideas still in the air, as after a child screen came back.
     */
    public static void clear() {
        if (current != null) {
            current.pendingRecords.removeAllElements();
        }
    }

    public final MenuScreen next() {
        this.animPhase++;
        if (this.state == 0) {
            if (this.animPhase >= 10) {
                this.state = 1;
                this.animPhase = 0;
            }
        } else if (this.state == 1) {
            if (this.ideasLeft > 0 && this.animPhase % IDEA_INTERVAL == 0) {
                int[] seat = this.slotTable[this.nextSeat];
                this.nextSeat = (this.nextSeat + 1) % this.slotTable.length;
                this.ideasLeft--;
                this.pendingRecords.addElement(new int[] { pickCategory(seat[0]), 0, 0, 0, -1, seat[0] });
            }
            moveIdeas();
            if (this.ideasLeft == 0 && this.pendingRecords.size() == 0) {
                closeMeeting();
                this.state = 2;
                this.animPhase = 0;
            }
        } else if (this.state == 2 && this.animPhase >= 11) {
            this.finished = true;
        }
        this.tickerPos++;
        return null;
    }

    /**
     * A member brings ideas in the categories of their stats: writing (stat 1), illustration
     * (stat 2, design) and planning (stat 3, fun), drawn with those stats as weights.
     */
    private static int pickCategory(int studentId) {
        Student s = Game.getInstance().students[studentId];
        int[] weights = new int[Magazine.weightIndices.length];
        for (int k = 0; k < weights.length; k++) {
            weights[k] = Math.max(1, s.calcValue(k + 1));
        }
        return Magazine.weightIndices[MathUtils.weightedIndex(weights)];
    }

    /**
     * Icons rise 3 pixels a frame until the screen moves them to the tally (state 1); there they
     * drop 5 pixels a frame, and on landing they count and make the category blink.
     */
    private void moveIdeas() {
        for (int i = this.pendingRecords.size() - 1; i >= 0; i--) {
            int[] rec = (int[]) this.pendingRecords.elementAt(i);
            if (rec[4] == 0) {
                rec[2] -= 3;
            } else if (rec[4] == 1) {
                rec[2] += 5;
                if (rec[2] >= 0) {
                    this.cellStates[rec[0]][0]++;
                    this.cellStates[rec[0]][1] = 8;
                    this.pendingRecords.removeElementAt(i);
                }
            }
        }
        for (int k = 0; k < this.cellStates.length; k++) {
            if (this.cellStates[k][1] > 0) {
                this.cellStates[k][1]--;
            }
        }
    }

    /**
     * The tally goes into the magazine's scores, one point per idea, and the work starts
     * (phase 1, with WORKLOAD to do; the field counts the work done towards it).
     */
    private void closeMeeting() {
        Magazine magazine = Game.getInstance().magazine;
        if (magazine != null) {
            for (int k = 0; k < this.cellStates.length; k++) {
                if (this.cellStates[k][0] > 0) {
                    magazine.adjustScore(k, (int) this.cellStates[k][0]);
                }
            }
            magazine.applyPhase(1, WORKLOAD);
        }
        this.footer = TextTable.get("会議終了");
    }
}
