package app.game;

import app.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.anim.Tween;
import ralrarex.android.util.DebugLog;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Quest extends Entity {
    public static Game game;

    public int zoneId;
    public int slot;
    private String iconKey;
    public int kind;
    public int baseValue;
    public int power;
    public int modifier;
    public int affinity;
    public int[][] costTable;
    public int[][] dropTable;
    public int limit;
    public String[] requiredFlags;
    public int period;
    public String[] tags;
    public String title;
    public int state;

    public Quest() {
        // intentionally empty
    }

    public Quest(int entityIndex, String line) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = entityIndex;
        String[] cols = StringUtil.split(line, "\t", true);
        this.zoneId = Integer.parseInt(cols[0]);
        this.slot = Integer.parseInt(cols[1]);
        this.iconKey = cols[2];
        this.kind = Integer.parseInt(cols[3]);
        this.baseValue = Integer.parseInt(cols[4]);
        this.power = Integer.parseInt(cols[5]);
        this.modifier = Integer.parseInt(cols[6]);
        this.affinity = Integer.parseInt(cols[7]);
        this.costTable = Recipe.parseGroups(cols[8]);
        this.dropTable = Recipe.parseGroups(cols[9]);
        this.limit = Integer.parseInt(cols[10]);
        this.requiredFlags = StringUtil.split(cols[11], "|", true);
        this.period = Integer.parseInt(cols[12]);
        this.tags = StringUtil.split(cols[13], "|", true);
        this.title = cols[14];
        this.flagBits = Integer.parseInt(cols[15]);
        // Rule 39 is added before the empty tables are turned into null, because ensureRule needs
        // a non-null array.
        this.costTable = Research.ensureRule(this.costTable, this.requiredFlags);
        this.dropTable = Research.ensureRule(this.dropTable, this.tags);
        if (this.costTable.length == 0) {
            this.costTable = null;
        }
        if (this.requiredFlags.length == 0) {
            this.requiredFlags = null;
        }
        if (this.dropTable.length == 0) {
            this.dropTable = null;
        }
        if (this.tags.length == 0) {
            this.tags = null;
        }
        // A modifier of -1 on kind 2 is filled from affinity bands: up to 99, exactly 100, 101 to
        // 115, and above 115.
        if (this.modifier == -1 && this.kind == 2) {
            if (this.affinity <= 99) {
                this.modifier = 30;
            } else if (this.affinity <= 100) {
                this.modifier = 31;
            } else if (this.affinity <= 115) {
                this.modifier = 32;
            } else {
                this.modifier = 33;
            }
        }
        // Kind -1 becomes 0 only when a drop table is left after nulling, and that can include the
        // added rule-39 row.
        if (this.kind == -1 && this.dropTable != null) {
            this.kind = 0;
        }
    }

    @Override
    public final void reset() {
        this.state = 0;
        setState(0);
    }

    public final void setState(int state) {
        DebugLog.print("state : " + state);
        this.state = state;
    }

    /** A quest that was entered (state 1) and not yet cleared draws greyed out on the field. */
    public final boolean isInactive() {
        return this.state == 1;
    }

    @Override
    public final void load(InputStream in) {
        this.state = StreamUtil.readFully(in, 1)[0];
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.state);
    }

    /**
     * Returns the base reward for this quest in the current zone.
     * The zone rate at this quest's slot scales the base value linearly;
     * at 100% the result equals baseValue.
     *
     * @return the computed quest value.
     */
    public final int getValue() {
        // With a zone rate of 150 and a baseValue of 40, this returns 60.
        int raw = (this.baseValue * game.stages[this.zoneId].getScaledValue(this.slot)) / 100;
        return raw;
    }

    public final int getAdjustedValue() {
        int base = getValue();
        if (this.kind == 2) {
            base -= 40;
        }
        return base;
    }

    /**
     * Calculates the reward for this quest from the zone rate at its slot.
     * For kind 2 the affinity-scaled value is weighted by a curve over the rate;
     * otherwise a tiered bonus from the rate is scaled by the affinity.
     *
     * @return the reward amount (rounded down to nearest 5).
     */
    public final int computeReward() {
        int raw;
        int rate = game.stages[this.zoneId].getSlotOffset(this.slot);
        if (this.kind == 2) {
            // For rate 10 and affinity 100, base2 is 110 before the curve weighting and the
            // rounding down to a multiple of 5.
            int base2 = (rate * 9 + 20) * this.affinity / 100;
            int clearBonus = ((Tween.interpolate(50, 180, 20, rate, 0) * base2) / 100) / 5 * 5;
            raw = clearBonus;
        } else {
            int base3 = this.affinity;
            // For example an affinity of 140 gives a factor of 120, and an affinity of 60 gives
            // 80.
            int priceFactor = ((base3 - 100) / 2) + 100;
            // The first three rate points give 15 each and every point beyond gives 30, with a
            // base of 30 on top.
            int lo = Game.min(rate, 3);
            int hi = rate - 3;
            int clearBonus2 = Game.max(hi, 0);
            int bonusValue = (clearBonus2 * 30) + (lo * 15) + 30;
            // Two soft caps apply in turn: above 300 only 75% of the excess counts, then above 500
            // only 75% again.
            if (bonusValue > 300) {
                bonusValue = 300 + ((bonusValue - 300) * 75) / 100;
            }
            if (bonusValue > 500) {
                bonusValue = 500 + ((bonusValue - 500) * 75) / 100;
            }
            raw = (bonusValue * priceFactor) / 100 / 5 * 5;
        }
        return raw;
    }

    /**
     * Checks whether this quest's drop table contains an entry of type 20 or 30.
     *
     * @return true if such an entry exists.
     */
    public final boolean hasSpecialDrop() {
        if (this.dropTable == null) {
            return false;
        }
        for (int i = 0; i < this.dropTable.length; i++) {
            // Every drop row is expected to have at least one element, since element 0 is read
            // without a length check.
            if (this.dropTable[i][0] == 20 || this.dropTable[i][0] == 30) {
                return true;
            }
        }
        return false;
    }
}
