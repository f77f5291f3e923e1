package map;

import app.Game;
import app.MathUtils;
import app.game.Student;
import app.screen.MenuScreen;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextTable;

/**
 * Runs the planning meeting that a menu screen shows (screen 29): the feature team sits on the
 * meeting chairs (the map's group-11 objects) and talks the issue over, line by line, as the talk
 * entries from MEETING_TALK on say (talk.txt: seat, expression, end type, next entry, lines; seat
 * -1 is narration; {@code <0>} the theme, {@code <1>} the angle, {@code <2>} the area); each
 * member's ideas rise from the seat as category icons (writing, design, fun) and drop into the
 * tally; when the talk is over and every idea has landed the tally goes into the current magazine.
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
    private static final int WORKLOAD = 12000;
    /** The talk entry the meeting starts with. */
    private static final int MEETING_TALK = 4;
    /** Frames a said line stands before the next. */
    private static final int LINE_PAUSE = 15;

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
    /** Chat lines: {int[] {speaker, side, talk counter, flags}, TextBox}. */
    public Vector menuItems = new Vector();
    /** Rising idea icons: {category, x, y, 0, state (-1 not placed, 0 rising, 1 dropping), seat id}. */
    public Vector pendingRecords = new Vector();
    /** Seats: {student record id, 0, 0, 0, 0, x, y}. */
    public int[][] slotTable = new int[0][];
    /** Tally per category: {count, blink frames left}. */
    public long[][] cellStates;

    private int ideasLeft;
    private int nextSeat;
    /** Lines still to say: {int[] as in menuItems, text}. */
    private Vector script = new Vector();
    /** The line being said, and the frames it has stood. */
    private TextBox line;
    private int pause;

    /**
     * Seats the feature team (members in state 2, group 0) on the meeting chairs, a figure on
     * each, and reads the meeting's talk for the given screen.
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
        int[] members = game.selectedIds(0);
        Vector chairs = game.tileMap.objectsByGroup[11];
        this.slotTable = new int[chairs.size() == 0 ? 0 : members.length][];
        for (int k = 0; k < this.slotTable.length; k++) {
            Tile chair = ((Building) chairs.elementAt(k % chairs.size())).tile;
            int[] spot = game.cellToPixel(chair.x, chair.y);
            this.slotTable[k] = new int[] { members[k], 0, 0, 0, 0, spot[0], spot[1] };
            CommandBatch figure = new CommandBatch();
            figure.columnCount = 2;
            figure.rowCount = members[k];
            figure.cellWidth = spot[0];
            figure.cellHeight = spot[1];
            figure.extras = new Object[] { new int[] { members[k], k % 2, 0, -1 } };
            this.commands.addElement(figure);
        }
        this.ideasLeft = this.slotTable.length * IDEAS_PER_MEMBER;
        this.nextSeat = 0;
        Magazine magazine = game.magazine;
        String caption = magazine == null ? null : game.facilities2[magazine.topicIndex].name + "\t" + game.ranks[magazine.genreIndex].name
                + "\t" + game.stages[magazine.authorIndex].name;
        for (int kind = MEETING_TALK; kind != -1;) {
            String[] parts = StringUtil.split(game.format(Game.talkLines[kind], caption), "\t", true);
            int seat = this.slotTable.length == 0 ? -1 : Integer.parseInt(parts[0]) % this.slotTable.length;
            int speaker = seat == -1 ? -1 : this.slotTable[seat][0];
            for (int i = 4; i < parts.length; i++) {
                this.script.addElement(new Object[] { new int[] { speaker, seat % 2, 0, Integer.parseInt(parts[1]) }, parts[i] });
            }
            kind = Integer.parseInt(parts[3]);
        }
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
            if (this.line != null && !this.line.isComplete()) {
                this.line.update();
            } else if (this.line == null || ++this.pause >= LINE_PAUSE) {
                if (this.script.size() > 0) {
                    say();
                } else {
                    this.line = null;
                }
            }
            if (this.line == null && this.ideasLeft == 0 && this.pendingRecords.size() == 0) {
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
     * The next line of the script goes up in the chat, below the others (gaugeTarget is the
     * chat's height), and the speaker's figure talks while it is being said.
     */
    private void say() {
        Object[] next = (Object[]) this.script.elementAt(0);
        this.script.removeElementAt(0);
        int[] flags = (int[]) next[0];
        TextBox box = new TextBox();
        box.setSize(150.0F, 60.0F);
        box.setColor(Graphics.rgb(7, 7, 7));
        box.setCharsPerSecond(40);
        box.setText((String) next[1]);
        this.menuItems.addElement(new Object[] { flags, box });
        this.gaugeTarget += Math.max(box.getTextHeight(), 12) + 7;
        for (int i = 0; i < this.commands.size(); i++) {
            CommandBatch figure = (CommandBatch) this.commands.elementAt(i);
            if (figure.rowCount == flags[0]) {
                figure.extras[0] = flags;
            }
        }
        this.line = box;
        this.pause = 0;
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
