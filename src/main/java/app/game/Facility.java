/*
 * Holds one facility record parsed from a tab-separated data row, together with the per-save
 * progress that reset, load and save manage. The row columns are fixed at construction, while
 * state, activeSlot, level and the two time values change during play. Flag 2 decides whether the
 * time pair is part of the saved form, so load and save must test it the same way. tryUnlock asks
 * the game to check the requirement groups and, when they pass, startBuild moves the record to
 * state 1 and fires its reward groups.
 */
package app.game;

import app.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Facility extends Entity {

    public int state;
    public int activeSlot;
    public int level;
    public long startTime;
    public long remainingTime;

    public String name;
    public int buildTime;
    public int cost;
    public int capacity;
    public int stored;
    public int startHour;
    public int cooldown;
    public int[][] requirements;
    public int[][] rewards;
    public int[][] penalties;
    public String description;
    /** The student drawn as the bank's clerk (column 12 of the bank row). */
    public int staffIndex;

    /**
     * Shared by every Facility and set from Game.getInstance() only by the row constructor, so
     * methods that use it need a row-built instance to have been made first.
     */
    public static Game game;

    public Facility() {
    }

    public Facility(int id, String line) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = id;
        // Columns 0 to 11 must be present; column 12 is optional.
        String[] parts = StringUtil.split(line, "\t", true);
        this.name = parts[0];
        this.buildTime = Integer.parseInt(parts[1]);
        this.cost = Integer.parseInt(parts[2]);
        this.capacity = Integer.parseInt(parts[3]);
        this.stored = Integer.parseInt(parts[4]);
        this.startHour = Integer.parseInt(parts[5]);
        this.cooldown = Integer.parseInt(parts[6]);
        this.requirements = Recipe.parseGroups(parts[7]);
        this.rewards = Recipe.parseGroups(parts[8]);
        this.penalties = Recipe.parseGroups(parts[9]);
        this.description = parts[10];
        this.flagBits = Integer.parseInt(parts[11]);
        // Rows with only twelve columns leave staffIndex at 0.
        this.staffIndex = parts.length > 12 ? Integer.parseInt(parts[12]) : 0;
    }

    /**
     * Only the 0 to 1 transition raises isNew; no other transition touches it, so a later move
     * back to 0 does not clear it.
     */
    private void setState(int newState) {
        if (this.state == 0 && newState == 1) {
            this.isNew = true;
        }
        this.state = newState;
    }

    @Override
    public final void reset() {
        // Writing 0 directly before calling setState means a flag-1 record always sees the 0 to 1
        // transition below, so it starts in state 1 with isNew raised.
        this.state = 0;
        this.isNew = false;
        this.activeSlot = -1;
        this.level = 0;
        this.startTime = 0;
        this.remainingTime = 0;
        this.setState(0);
        if (this.hasFlag(1)) {
            this.setState(1);
        }
    }

    @Override
    public final void load(InputStream in) {
        // Reads in the exact order save writes: state as one signed byte, isNew, activeSlot,
        // level, then the two longs only when flag 2 is set.
        this.state = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
        this.activeSlot = StreamUtil.readInt(in);
        this.level = StreamUtil.readInt(in);
        if (this.hasFlag(2)) {
            this.startTime = StreamUtil.readLong(in);
            this.remainingTime = StreamUtil.readLong(in);
        }
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
        StreamUtil.writeInt(out, this.activeSlot);
        StreamUtil.writeInt(out, this.level);
        if (this.hasFlag(2)) {
            StreamUtil.writeLong(out, this.startTime);
            StreamUtil.writeLong(out, this.remainingTime);
        }
    }

    public final void startBuild() {
        this.setState(1);
        // The event text is the facility name.
        game.triggerEvent(this.rewards, true, this.name, null, 0);
    }

    @Override
    public final int getRequiredLevel() {
        // The required level is the value parsed from column 6.
        return this.cooldown;
    }

    @Override
    public final boolean tryUnlock() {
        boolean ok = game.checkCosts(this.requirements);
        if (ok) {
            startBuild();
        }
        return ok;
    }

    @Override
    public final boolean isAvailable() {
        return this.state == 0;
    }

    /**
     * Timed facilities (flag 2) count as ready while time remains; others are ready once a slot is
     * set, -1 meaning no slot.
     */
    public final boolean isReady() {
        if (this.hasFlag(2)) {
            return this.remainingTime > 0;
        }
        return this.activeSlot != -1;
    }

    public final int getClockTime() {
        // Hours come from record int 0 plus startHour, and the minute counter from record int 1
        // plus one, rolling over at 12 into the next hour. Example: ints[0]=8, startHour=2,
        // ints[1]=11 gives mins 12, so hours 11 and the result is 1100.
        int hours = game.record.ints[0] + this.startHour;
        int mins = game.record.ints[1] + 1;
        if (mins >= 12) {
            ++hours;
            mins = 0;
        }
        return hours * 100 + mins;
    }

    public final int getProgressPercent() {
        // Integer percent of capacity that is stored; a capacity of 0 throws ArithmeticException.
        return this.stored * 100 / this.capacity;
    }

    public final long getCostToFinish() {
        // Starts from record long 0; above 500 nothing is owed.
        long total = game.record.longs[0];
        if (total > 500) {
            return 0;
        }
        for (int j = 0; j < game.banks.length; j++) {
            Facility f = game.banks[j];
            // Adds the capacity of every other bank that is not ready; a sum of 3000 or more means
            // nothing is owed.
            if (f != this && !f.isReady()) {
                total += (long) f.capacity;
            }
        }
        if (total >= 3000) {
            return 0;
        }
        // shortfall to 3000, rounded up to a multiple of 100
        long diff = 3000 - total;
        // Example: total 2130 leaves 870, and (100+870-1)/100*100 = 900.
        diff = ((100 + diff) - 1) / 100 * 100;
        if (diff <= 0) {
            return 0;
        }
        // A timed facility that still has time left pays nothing when the shortfall is 1500 or
        // less.
        if (this.remainingTime > 0 && diff <= 1500) {
            return 0;
        }
        return Game.priceFor(diff);
    }

}
