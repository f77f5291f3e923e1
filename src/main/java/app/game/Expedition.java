/*
 * Expedition records are built from one tab-separated data line, keep an unlock state with a
 * first-seen isNew mark, and save both to a stream. tryUnlock asks the shared Game whether the
 * requirement groups are met and, if so, moves the state to 1 and fires the effect groups through
 * Game.triggerEvent. reset returns a record to its start state, and records with flag bit 1 begin
 * already unlocked and marked new.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Expedition extends Entity {
    /**
     * Shared by every Expedition and filled in by the first parsing constructor that runs;
     * tryUnlock reads it, so a record must have been parsed before any unlock.
     */
    public static Game game;
    public int level;
    public int[] requiredIds;
    public int[] costs;
    public int[][] rules;
    public int[] weights;
    public int reward;
    public int[][] requirements;
    public int[][] effects;
    public String name;
    public String description;
    public int state;

    public Expedition() {
        // intentionally empty
    }

    public Expedition(int recordId, String raw) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = recordId;
        // Eleven columns, 0 through 10, are read, so a line with fewer columns throws
        // ArrayIndexOutOfBoundsException.
        String[] fields = StringUtil.split(raw, "\t", true);
        this.name = fields[0];
        this.level = Integer.parseInt(fields[1]);
        this.requiredIds = MathUtils.parseIntList(fields[2]);
        this.costs = MathUtils.parseIntList(fields[3]);
        this.rules = MathUtils.parseIntGrid(fields[4]);
        this.weights = MathUtils.parseIntList(fields[5]);
        this.reward = Integer.parseInt(fields[6]);
        this.requirements = Recipe.parseGroups(fields[7]);
        this.effects = Recipe.parseGroups(fields[8]);
        this.description = fields[9];
        this.flagBits = Integer.parseInt(fields[10]);
    }

    private void setState(int newState) {
        // Only the step from 0 to 1 marks the record new; setting 1 again or moving to any other
        // state leaves isNew as it was.
        if (this.state == 0 && newState == 1) {
            this.isNew = true;
        }
        this.state = newState;
    }

    @Override
    public final void reset() {
        // State and isNew are cleared first so that the setState(1) below sees a step from 0 to 1
        // and marks the record new.
        this.state = 0;
        this.isNew = false;
        setState(0);
        if (hasFlag(1)) {
            setState(1);
        }
    }

    // =========================
    // PERSISTENCE
    // =========================

    @Override
    public final void load(InputStream in) {
        this.state = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        // The save record is one state byte followed by the isNew boolean, and load must read
        // them in this same order.
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
    }

    // =========================
    // GAMEPLAY
    // =========================

    @Override
    public final int getRequiredLevel() {
        // The level gate comes from column 6 (reward), not from column 1 (level).
        return this.reward;
    }

    @Override
    public final boolean tryUnlock() {
        // The state moves to 1 before the effects run, so those effects already see the expedition
        // as isNew.
        boolean unlocked = game.checkCosts(this.requirements);
        if (unlocked) {
            setState(1);
            game.triggerEvent(this.effects, true, this.name, null, 0);
        }
        return unlocked;
    }

    /**
     * @return true if this entity has not been unlocked yet.
     */
    @Override
    public final boolean isAvailable() {
        return this.state == 0;
    }
}
