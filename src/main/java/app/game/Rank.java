/*
 * Rank records parse a tab-separated line into condition, effect and trigger groups and keep a
 * state, a rank counter, points and ticks that are saved and restored. tryUnlock checks the
 * condition groups through the shared Game and, on success, claim sets state 1 and fires the
 * effect groups. The rank counter starts at the parsed base on reset, climbs by one per
 * advanceRank up to 5, and selects a value from a four-entry threshold table.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Rank extends Entity {
    public static Game game;
    public int level;
    public int base;
    private int[] rewards;
    public int cap;
    public int[][] conditions;
    public int[][] costs;
    public int reward;
    public int[][] effects;
    public int[][] triggers;
    public String label;
    public String name;
    public int state;
    public int rank;
    public int points;
    public int ticks;
    /**
     * Indexed by rank minus 1: rank 1 gives 200 and rank 4 gives 800.
     */
    private static final int[] thresholds = { 200, 400, 600, 800 };

    public Rank() {
        // intentionally empty
    }

    public Rank(int recordId, String raw) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = recordId;
        String[] fields = StringUtil.split(raw, "\t", true);
        this.name = fields[0];
        this.level = Integer.parseInt(fields[1]);
        this.base = Integer.parseInt(fields[2]);
        this.rewards = MathUtils.parseIntList(fields[3]);
        this.cap = Integer.parseInt(fields[4]);
        this.costs = MathUtils.parseIntGrid(fields[5]);
        this.reward = Integer.parseInt(fields[6]);
        this.conditions = Recipe.parseGroups(fields[7]);
        this.effects = Recipe.parseGroups(fields[8]);
        this.triggers = Recipe.parseGroups(fields[9]);
        this.label = fields[10];
        this.flagBits = Integer.parseInt(fields[11]);
    }

    // =========================
    // LIFECYCLE
    // =========================

    private void setState(int newState) {
        if (this.state == 0 && newState == 1) {
            this.isNew = true;
        }
        this.state = newState;
    }

    /**
     * A fixed 100 for every rank; no instance state is read.
     */
    public static int getLimit() {
        return 100;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.isNew = false;
        // The rank restarts at the base column, not at 1, so getRankBonus relies on base being at
        // least 1.
        this.rank = this.base;
        this.points = 0;
        this.ticks = 0;
        setState(0);
        // Records with flag bit 1 start claimed and marked new, because state and isNew were
        // cleared just above.
        if (hasFlag(1)) {
            setState(1);
        }
    }

    // =========================
    // PERSISTENCE
    // =========================

    @Override
    public final void load(InputStream in) {
        // Reads the same five values in the same order that save writes them.
        this.state = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
        this.rank = StreamUtil.readInt(in);
        this.points = StreamUtil.readInt(in);
        this.ticks = StreamUtil.readInt(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        // The save record is a state byte, the isNew boolean, then the rank, points and ticks ints,
        // in that order.
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
        StreamUtil.writeInt(out, this.rank);
        StreamUtil.writeInt(out, this.points);
        StreamUtil.writeInt(out, this.ticks);
    }

    // =========================
    // GAMEPLAY
    // =========================

    public final void claim() {
        // State goes to 1 before the effects run, so the effects already see this rank as claimed.
        setState(1);
        game.triggerEvent(this.effects, true, this.name, null, 0);
    }

    @Override
    public final int getRequiredLevel() {
        // The level gate comes from column 6, not from the level column.
        return this.reward;
    }

    @Override
    public final boolean tryUnlock() {
        boolean unlocked = game.checkCosts(this.conditions);
        if (unlocked) {
            claim();
        }
        return unlocked;
    }

    @Override
    public final boolean isAvailable() {
        return this.state == 0;
    }

    /**
     * @return total score of the rank's reward list.
     */
    public final int getTierValue() {
        return Facility2.calcScore(this.rewards);
    }

    /**
     * @return the threshold for the current rank, or -1 beyond the table.
     */
    public final int getRankBonus() {
        // Rank 2 returns 400 and rank 5 returns -1; a rank below 1 would index before the start of
        // the table and throw.
        return this.rank - 1 < thresholds.length ? thresholds[this.rank - 1] : -1;
    }

    /**
     * @return true if rank 5 or above has been reached.
     */
    public final boolean isVeteran() {
        return this.rank >= 5;
    }

    /**
     * Advances rank by 1 (capped at 5), resets rank ticks, and sets flag 236.
     */
    public final void advanceRank() {
        this.ticks = 0;
        // Rank 4 goes to 5 and rank 5 stays at 5; ticks restart whether or not the rank moved.
        this.rank = Game.min(this.rank + 1, 5);
        try {
            // Any exception from showMessage is caught and dropped, so the rank change above is
            // kept.
            game.showMessage(236, this.name + "\t" + this.rank);
        } catch (Exception e) {
        }
    }
}
