package app.game;

import app.Game;
import app.MathUtils;
import app.screen.MenuScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import map.Town;

public final class Plot extends Entity {
    public static Game game;
    private static final int[] stageThresholds;

    static {
        stageThresholds = new int[]{0, 30, 60, 100};
    }

    public int stage;
    public int typeId;
    public int tier;
    public int slots;
    public int rate;
    public int duration;
    public int capacity;
    public int cost;
    public int size;
    public int[] inputs;
    public int[] linkedIds;
    public int[][] yieldTable;
    public String description;
    public int value;
    public int[][] costs;
    public int[][] actions;
    public int[][] rewards;
    public String name;
    public int growth;
    public int bonus;
    public int age;
    public int[] progress;
    public boolean[] active;

    // =========================
    // CONSTRUCTORS
    // =========================

    public Plot() {
        // intentionally empty
    }

    public Plot(int recordId, String raw) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = recordId;
        String[] fields = StringUtil.split(raw, "\t", true);
        this.name = fields[0];
        this.typeId = Integer.parseInt(fields[1]);
        this.tier = Integer.parseInt(fields[2]);
        this.slots = Integer.parseInt(fields[3]);
        this.rate = Integer.parseInt(fields[4]);
        this.duration = Integer.parseInt(fields[5]);
        this.capacity = Integer.parseInt(fields[6]);
        this.cost = Integer.parseInt(fields[7]);
        this.size = Integer.parseInt(fields[8]);
        this.inputs = MathUtils.parseIntList(fields[9]);
        this.linkedIds = MathUtils.parseIntList(fields[10]);
        this.yieldTable = MathUtils.parseIntGrid(fields[11]);
        this.description = fields[12];
        this.value = Integer.parseInt(fields[13]);
        this.costs = Recipe.parseGroups(fields[14]);
        this.actions = Recipe.parseGroups(fields[15]);
        this.rewards = Recipe.parseGroups(fields[16]);
        this.flagBits = Integer.parseInt(fields[17]);
    }

    // =========================
    // LIFECYCLE
    // =========================

    @Override
    public final void reset() {
        // Active flags are indexed by plot position in game.plots, so every linked id must be a
        // valid index into that array.
        this.active = new boolean[game.plots.length];
        for (int j = 0; j < this.linkedIds.length; j++) {
            this.active[this.linkedIds[j]] = true;
        }
        // Links count in both directions: a plot is also active here when any other plot lists
        // this one's recordId.
        for (int k = 0; k < game.plots.length; k++) {
            Plot other = game.plots[k];
            if (other == this) {
                continue;
            }
            boolean found = false;
            for (int m = 0; m < other.linkedIds.length; m++) {
                if (other.linkedIds[m] == this.recordId) {
                    found = true;
                }
            }
            if (found) {
                this.active[k] = true;
            }
        }
        this.stage = 0;
        this.isNew = false;
        this.growth = 0;
        this.bonus = 0;
        this.age = 0;
        this.progress = new int[game.badges.length];
        // Calling setStage(0) with stage already 0 leaves isNew false; only the following step to
        // stage 1 under flag 1 sets isNew.
        setStage(0);
        if (hasFlag(1)) {
            setStage(1);
        }
    }

    public final void setStage(int newStage) {
        // isNew is set only on the move from stage 0 to stage 1; the screens that list the town
        // clear it once it has been shown.
        if (this.stage == 0 && newStage == 1) {
            this.isNew = true;
        }
        this.stage = newStage;
    }

    @Override
    public final void load(InputStream in) {
        this.stage = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
        this.growth = StreamUtil.readInt(in);
        this.bonus = StreamUtil.readInt(in);
        this.age = StreamUtil.readInt(in);
        // The progress array is not allocated here, so reset must have run first to give it the
        // current category count.
        for (int j = 0; j < this.progress.length; j++) {
            this.progress[j] = StreamUtil.readInt(in);
        }
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.stage);
        // Each save record is one stage byte, one boolean, three ints, then one int per progress
        // entry; load reads them back in this exact order.
        StreamUtil.writeBoolean(out, this.isNew);
        StreamUtil.writeInt(out, this.growth);
        StreamUtil.writeInt(out, this.bonus);
        StreamUtil.writeInt(out, this.age);
        for (int j = 0; j < this.progress.length; j++) {
            StreamUtil.writeInt(out, this.progress[j]);
        }
    }

    // =========================
    // GAMEPLAY
    // =========================

    /**
     * Set this plot to growing stage, link it to the chosen region, and run its actions.
     */
    public final void plant() {
        setStage(1);
        // The region index is stored into the shared resource slot before the event runs, so those
        // actions can read it.
        game.record.ints[6] = this.typeId;
        game.triggerEvent(this.actions, true, this.name + "\t" + game.students[this.typeId].name, null, 0);
        MenuScreen menu = new MenuScreen(44);
        menu.partnerTown = this;
        menu.currentEntry = game.students[this.typeId];
        Game.openScreen(menu);
        if (!game.hasFlag(246)) {
            game.showMessage(246, this.name);
        }
    }

    @Override
    public final int getRequiredLevel() {
        return this.value;
    }

    @Override
    public final boolean tryUnlock() {
        // The funds check runs before the cost check, so a shortfall returns false before
        // checkCosts is reached.
        if (!game.canAfford(4)) {
            return false;
        }
        boolean unlocked = game.checkCosts(this.costs);
        if (unlocked) {
            plant();
        }
        return unlocked;
    }

    @Override
    public final boolean isAvailable() {
        return this.stage == 0;
    }

    /**
     * @return true if the plot is fully grown and ready to harvest.
     */
    public final boolean isRipe() {
        return this.stage == 1 && this.growth >= 100;
    }

    /**
     * @return true if the plot is planted but not yet fully grown.
     */
    public final boolean isGrowing() {
        return this.stage == 1 && this.growth < 100;
    }

    public final int getMaxYield() {
        // Integer division truncates to whole hundreds, for example a size of 40 gives 240, which
        // becomes 200.
        int capacityMax = (this.size * 6) / 100 * 100;
        return capacityMax;
    }

    /**
     * Advance one turn: bumps the age counter and adds the town's income of each
     * category to this plot's progress.
     */
    public final void advance() {
        Town town = game.town;
        int age_sum = this.age + 1;
        this.age = age_sum;
        for (int j = 0; j < this.progress.length; j++) {
            this.progress[j] += town.incomes[j];
        }
    }

    /**
     * Computes the growth gained from the accumulated progress.
     * For each category: the cap is capacity × 24 scaled by the category's stage threshold,
     * and the take is the progress scaled by the same threshold; a take above the cap
     * counts only half of the excess.
     * The takes are then weighted by each category's share of the total cap, scaled
     * by 30%, the bonus is added and reset, and the result is clamped.
     *
     * @return harvest result clamped into [1, 100 - growth].
     */
    public final int computeHarvest() {
        int n = game.badges.length;
        int[] maxTake = new int[n];
        int[] raw = new int[n];
        for (int j = 0; j < n; j++) {
            int stage = this.yieldTable[j][0];
            // The first yieldTable entry must lie in 0..3, because it indexes the four stage
            // thresholds.
            int adjustedCap = stageThresholds[stage];
            maxTake[j] = ((this.capacity * 24) * adjustedCap) / 100;
            raw[j] = (adjustedCap * this.progress[j]) / 100;
            if (maxTake[j] < raw[j]) {
                // Only half of the excess above the cap counts, for example a cap of 100 with a
                // take of 160 gives 130.
                raw[j] = maxTake[j] + (raw[j] - maxTake[j]) / 2;
            }
        }
        int totalCap = MathUtils.sum(maxTake);
        int totalWeighted = 0;
        for (int j = 0; j < maxTake.length; j++) {
            // A category with a zero cap has no share of the total cap, so it adds nothing and is
            // skipped; when every cap is zero, totalCap is zero and all are skipped.
            if (maxTake[j] == 0) {
                continue;
            }
            int fraction = (maxTake[j] * 100) / totalCap;
            totalWeighted += (raw[j] * fraction) / maxTake[j];
        }
        int withBonus = (totalWeighted * 30) / 100 + this.bonus;
        // The bonus is used once: it is cleared on every harvest computation, even when the clamp
        // cuts the result.
        this.bonus = 0;
        // When growth is already 100 or more, the upper bound drops below 1.
        return Game.clamp(withBonus, 1, 100 - this.growth);
    }
}
