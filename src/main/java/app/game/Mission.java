/*
 * Holds a mission record parsed from a tab-separated row, plus its per-save progress: state,
 * isNew, progress, finished, repeatable and ten count and label pairs. reset must run before load,
 * because load fills the counts and labels arrays that reset allocates. tryUnlock asks the game to
 * check the condition groups and, when they pass, claimReward moves the mission to state 1, stores
 * its reward item in the game record and fires the reward groups. Once state 2 is reached,
 * setState ignores every further change.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Mission extends Entity {

    public int state;
    public int progress;
    public boolean finished;

    public String name;
    public int targetCount;
    public int category;
    public int[] limits;
    public int rewardGold;
    public int rewardItem;
    public int requiredLevel;
    public int[][] conditions;
    public int[][] rewards;
    public int[][] penalties;
    public String description;
    /** Index in Game.partners of the company that holds the award. */
    public int organizer;

    public int[] counts;
    public String[] labels;
    public boolean repeatable;

    public Vector pending;

    /**
     * Shared by every Mission and set only by the row constructor, so claimReward and tryUnlock
     * need a row-built instance to exist first.
     */
    public static Game game;

    public Mission() {
    }

    public Mission(String line) {
        if (game == null) {
            game = Game.getInstance();
        }
        // Unlike the other records, the id comes from column 0; columns 0 to 12 must be present
        // and column 13 is optional.
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.targetCount = Integer.parseInt(parts[2]);
        this.category = Integer.parseInt(parts[3]);
        this.limits = MathUtils.parseIntList(parts[4]);
        this.rewardGold = Integer.parseInt(parts[5]);
        this.rewardItem = Integer.parseInt(parts[6]);
        this.requiredLevel = Integer.parseInt(parts[7]);
        this.conditions = Recipe.parseGroups(parts[8]);
        this.rewards = Recipe.parseGroups(parts[9]);
        this.penalties = Recipe.parseGroups(parts[10]);
        this.description = parts[11];
        this.flagBits = Integer.parseInt(parts[12]);
        // Rows with only thirteen columns leave organizer at 0.
        this.organizer = parts.length > 13 ? Integer.parseInt(parts[13]) : 0;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.isNew = false;
        this.progress = 0;
        this.finished = false;
        // Ten slots, each starting with a count of -1 and an empty label; load and save walk the
        // same ten slots.
        this.counts = new int[10];
        this.labels = new String[10];
        this.repeatable = false;
        for (int j = 0; j < this.counts.length; j++) {
            this.counts[j] = -1;
            this.labels[j] = "";
        }
        // state was just set to 0 directly, so for flag 1 the call below goes through the 0 to 1
        // transition and raises isNew.
        this.setState(0);
        if (this.hasFlag(1)) {
            this.setState(1);
        }
    }

    /**
     * isNew is raised only by the 0 to 1 transition.
     */
    public final void setState(int newState) {
        // state 2 is final and never changes again
        if (this.state != 2) {
            if (this.state == 0 && newState == 1) {
                this.isNew = true;
            }
            this.state = newState;
        }
    }

    @Override
    public final void load(InputStream in) {
        // Reads in the order save writes: state as one signed byte, isNew, progress, finished,
        // repeatable, then for each slot its int count followed by its label bytes.
        this.state = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
        this.progress = StreamUtil.readInt(in);
        this.finished = StreamUtil.readBoolean(in);
        this.repeatable = StreamUtil.readBoolean(in);
        for (int j = 0; j < this.counts.length; j++) {
            this.counts[j] = StreamUtil.readInt(in);
            this.labels[j] = StringUtil.decodeBytes(StreamUtil.readAllBytesWithLength(in));
        }
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
        StreamUtil.writeInt(out, this.progress);
        StreamUtil.writeBoolean(out, this.finished);
        StreamUtil.writeBoolean(out, this.repeatable);
        for (int j = 0; j < this.counts.length; j++) {
            StreamUtil.writeInt(out, this.counts[j]);
            StreamUtil.writeString(out, this.labels[j]);
        }
    }

    public final void claimReward() {
        this.setState(1);
        // Record int 6 takes the reward item index before the event fires, and the event text
        // joins the name and that chip's label with a tab, so rewardItem must be a valid index
        // into game.chips.
        game.record.ints[6] = (this.rewardItem);
        game.triggerEvent(this.rewards, true, this.name + "\t" + game.chips[this.rewardItem].label, null, 0);
    }

    @Override
    public final int getRequiredLevel() {
        // The required level is the value parsed from column 7.
        return this.requiredLevel;
    }

    @Override
    public final boolean tryUnlock() {
        boolean ok = game.checkCosts(this.conditions);
        if (ok) {
            claimReward();
        }
        return ok;
    }

    @Override
    public final boolean isAvailable() {
        return this.state == 0;
    }

}
