/*
 * Research records parse nineteen tab-separated columns and track a state, a remaining count,
 * three counters and two timers. tryUnlock checks requirement groups through the shared Game and
 * calls complete, which sets state 1 and fires the action groups. For kind 1, complete also shows
 * messages and, on the first completion, runs applyUpgrade. applyUpgrade reads a per-slot counter
 * in Game.record.ints, derives the timers from it and then bumps that counter, so later upgrades
 * in slots 1, 4, 6, 7 and 8 get longer timers. The save record changes shape with state and kind,
 * so load and save must apply the same conditions.
 */
package app.game;

import app.Game;
import app.MathUtils;
import app.screen.BaseScene;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Research extends Entity {
    public static Game game;

    public int kind;
    public int category;
    public int cost;
    public int minLevel;
    public int maxLevel;
    private int baseValue;
    public int mode;
    public int slotIndex;
    public int baseTime;
    public int baseAlt;
    public int[][] rules;
    public int bonus;
    public int[][] requirements;
    public int[][] actions;
    public int[][] effects;
    public int[][] conditions;
    public String text;
    public String name;
    public int state;
    private int remaining;
    public int countA;
    public int countB;
    public int countC;
    public int timer;
    public int altTimer;

    public Research() {
        // intentionally empty
    }

    public Research(int entityIndex, String line) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = entityIndex;
        String[] cols = StringUtil.split(line, "\t", true);
        this.name = cols[0];
        this.kind = Integer.parseInt(cols[1]);
        this.category = Integer.parseInt(cols[2]);
        this.cost = Integer.parseInt(cols[3]);
        this.minLevel = Integer.parseInt(cols[4]);
        this.maxLevel = Integer.parseInt(cols[5]);
        this.baseValue = Integer.parseInt(cols[6]);
        this.mode = Integer.parseInt(cols[7]);
        this.slotIndex = Integer.parseInt(cols[8]);
        this.baseTime = Integer.parseInt(cols[9]);
        this.baseAlt = Integer.parseInt(cols[10]);
        this.rules = MathUtils.parseIntGrid(cols[11]);
        this.bonus = Integer.parseInt(cols[12]);
        this.requirements = Recipe.parseGroups(cols[13]);
        this.actions = Recipe.parseGroups(cols[14]);
        this.effects = Recipe.parseGroups(cols[15]);
        this.conditions = Recipe.parseGroups(cols[16]);
        this.text = cols[17];
        this.flagBits = Integer.parseInt(cols[18]);
    }

    /**
     * If trigger IDs are given and no row starts with 39, this returns a new table with a {39} row
     * in front; otherwise it returns the same array. For example, {{5,1}} with one trigger becomes
     * {{39},{5,1}}. Quest's constructor runs it on both its cost table and its drop table.
     */
    public static int[][] ensureRule(int[][] table, String[] triggerIds) {
        if (triggerIds == null || triggerIds.length == 0) {
            return table;
        }
        boolean exists = false;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == 39) {
                exists = true;
            }
        }
        if (!exists) {
            int[][] tmp = new int[table.length + 1][];
            tmp[0] = new int[]{39};
            System.arraycopy(table, 0, tmp, 1, table.length);
            table = tmp;
        }
        return table;
    }

    private int getSlotId() {
        // Slot indexes 0 to 8 map to counter indexes 50 to 58 in Game.record.ints. Any other index
        // gives -1, which makes applyUpgrade stop.
        return this.slotIndex == 0 ? 50
                : this.slotIndex == 1 ? 51
                : this.slotIndex == 2 ? 52 : this.slotIndex == 3 ? 53 : this.slotIndex == 4 ? 54 : this.slotIndex == 5 ? 55 : this.slotIndex == 6 ? 56 : this.slotIndex == 7 ? 57 : this.slotIndex == 8 ? 58 : -1;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.isNew = false;
        // remaining restarts at maxLevel, and both timers restart at their parsed base values.
        this.remaining = this.maxLevel;
        this.countA = 0;
        this.countB = 0;
        this.countC = 0;
        this.timer = this.baseTime;
        this.altTimer = this.baseAlt;
        setState(0);
        if (hasFlag(1)) {
            setState(1);
        }
    }

    public final void setState(int state) {
        // Only the step from 0 to 1 sets isNew, so reset clears the state first to let flag bit 1
        // mark the record new.
        if (this.state == 0 && state == 1) {
            this.isNew = true;
        }
        this.state = state;
    }

    @Override
    public final void load(InputStream in) {
        this.state = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
        this.remaining = StreamUtil.readInt(in);
        // The three counters are present only when the saved state byte is 2, and the timers only
        // for kind 1, which comes from the parsed record. Both conditions must match save exactly,
        // or every later field in the stream shifts.
        if (this.state == 2) {
            this.countA = StreamUtil.readInt(in);
            this.countB = StreamUtil.readInt(in);
            this.countC = StreamUtil.readInt(in);
        }
        if (this.kind == 1) {
            this.timer = StreamUtil.readInt(in);
            this.altTimer = StreamUtil.readFully(in, 1)[0];
        }
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
        StreamUtil.writeInt(out, this.remaining);
        if (this.state == 2) {
            StreamUtil.writeInt(out, this.countA);
            StreamUtil.writeInt(out, this.countB);
            StreamUtil.writeInt(out, this.countC);
        }
        if (this.kind == 1) {
            StreamUtil.writeInt(out, this.timer);
            // OutputStream.write keeps only the low eight bits, so altTimer is stored as a single
            // byte.
            out.write((byte) this.altTimer);
        }
    }

    // =========================
    // GAMEPLAY
    // =========================

    public final void complete(boolean flag) {
        // The old state is kept so that applyUpgrade runs only when this call moves the record out
        // of state 0.
        int oldState = this.state;
        setState(1);
        game.triggerEvent(this.actions, flag, this.name, null, 0);
        if (flag && this.kind == 1) {
            game.showMessage(0, BaseScene.formatLabelPadded("『<co=0,0,200><0></co>』が研究出来ます", this.name));
            // The flag 351 message is shown only while that flag is unset.
            if (!game.hasFlag(351)) {
                game.showMessage(351, this.name);
            }
        }
        if (oldState == 0 && this.kind == 1) {
            applyUpgrade();
        }
    }

    public final void finish() {
        complete(true);
    }

    public final void addCount(int n) {
        // The count never drops below 0: remaining 2 plus -5 gives 0. Once the count is positive,
        // the matching entry of Game.unlocked is set, and nothing here clears it.
        this.remaining = Game.max(this.remaining + n, 0);
        if (this.remaining > 0 && !game.unlocked[this.recordId]) {
            game.unlocked[this.recordId] = true;
        }
    }

    @Override
    public final int getRequiredLevel() {
        return this.bonus;
    }

    @Override
    public final boolean tryUnlock() {
        boolean unlocked = game.checkCosts(this.requirements);
        if (unlocked) {
            complete(true);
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

    public final boolean isAvailable2() {
        return this.mode == 0 && hasFlag(2);
    }

    public final boolean isHidden() {
        return this.mode > 0 || this.category == 9;
    }

    public final int getCostWithBonus() {
        int cost_total = this.baseValue;
        // Without flag bit 8, the base value is returned unchanged.
        if (!hasFlag(8)) {
            return cost_total;
        }
        int prereqCount = 0;
        for (int k = 0; k < game.items.length; k++) {
            Research r = game.items[k];
            // Counts the other flag-8 records whose remaining count is still above 0.
            if (r == this || !r.hasFlag(8)) {
                continue;
            }
            if (r.remaining <= 0) {
                continue;
            }
            prereqCount++;
        }
        // The surcharges add up: one such record adds 5000, two add 11000, three add 19000, and
        // four or more add 29000. With a base of 2000 and three such records, the cost is 21000.
        if (prereqCount > 0) {
            cost_total += 5000;
        }
        if (prereqCount >= 2) {
            cost_total += 6000;
        }
        if (prereqCount >= 3) {
            cost_total += 8000;
        }
        if (prereqCount >= 4) {
            cost_total += 10000;
        }
        return cost_total;
    }

    public final CityFacility findEffectTarget() {
        CityFacility target = null;
        for (int i = 0; i < this.conditions.length; i++) {
            // The first condition row whose first value is 12 names the facility by its second
            // value; with no such row the result is null.
            if (this.conditions[i][0] == 12) {
                target = game.cityFacilities[this.conditions[i][1]];
                break;
            }
        }
        return target;
    }

    public final void applyUpgrade() {
        if (this.kind != 1) {
            return;
        }
        if (this.slotIndex == -1) {
            return;
        }
        if (!hasFlag(512)) {
            return;
        }
        int slotId = getSlotId();
        if (slotId == -1) {
            return;
        }
        // level is the number of earlier upgrades of this slot.
        int level = game.record.ints[slotId];
        int baseTime = this.baseTime;
        int base_alt = this.baseAlt;
        // For slot 4 with base 1000 and level 5: 1000 + 600 = 1600, plus 5 × 750 gives 5350, plus
        // (5 / 4) × 350 gives 5700. Slot 7 has no step every four levels, and slots 0, 2, 3 and 5
        // keep the base time.
        if (this.slotIndex == 4) {
            baseTime += 600;
            baseTime = baseTime + level * 750 + level / 4 * 350;
        } else if (this.slotIndex == 6) {
            baseTime += 400;
            baseTime = baseTime + level * 1200 + level / 4 * 600;
        } else if (this.slotIndex == 7) {
            baseTime += 3500;
            baseTime += level * 3750;
        } else if (this.slotIndex == 8) {
            baseTime += 900;
            baseTime = baseTime + level * 1500 + level / 4 * 750;
        } else if (this.slotIndex == 1) {
            baseTime += 500;
            baseTime = baseTime + level * 400 + level / 4 * 200;
        }
        // The check uses the parsed baseTime, so a record with -1 keeps its timer; otherwise the
        // value is rounded down to a multiple of 10.
        if (this.baseTime != -1) {
            baseTime = baseTime / 10 * 10;
            this.timer = baseTime;
        }
        // altTimer is not scaled by level; it is only rounded down to a multiple of 5.
        if (base_alt != -1) {
            base_alt = base_alt / 5 * 5;
            this.altTimer = base_alt;
        }
        // The counter is bumped after the timers are set, so this upgrade used the previous level.
        game.record.ints[slotId]++;
    }

    public final int getStatus() {
        // A timer of -1 means the record uses altTimer instead, which is the value getTimer falls
        // back to.
        return timer != -1 ? 0 : 1;
    }

    public final int getTimer() {
        return timer != -1 ? timer : altTimer;
    }

    public final int getRemaining() {
        return remaining;
    }
}
