package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * A neighbouring town: cultural exchange raises friendship (0..100), at 100 the town can be
 * merged (state 2). state: 0 none, 1 in exchange, 2 merged.
 * Format: name \t image \t description \t population \t land \t upkeep \t industries (grid)
 * \t stats (grid: weight, value) \t leader (staff index) \t merge cost \t flags
 */
public final class Partner extends Entity {

    public String name;
    public String imageName;
    public String description;
    public long population;
    public int land;
    public long upkeep;
    /** One row per industry; [0] is its level (0..3 stars). */
    public int[][] industries;
    /** One row per stat; [0] its weight, [1] the value gained at full friendship. */
    public int[][] stats;
    public int leaderId;
    public long mergeCost;

    public int state;
    public int friendship;
    public int mood;
    public int visits;
    /** Scroll position of the town image, 0..2. */
    public int scroll;
    public int[] history;

    public Partner() {
    }

    public Partner(int recordId, String line) {
        this.recordId = recordId;
        String[] cols = StringUtil.split(line, "\t", true);
        this.name = cols[0];
        this.imageName = cols[1];
        this.description = cols[2];
        this.population = Long.parseLong(cols[3]);
        this.land = Integer.parseInt(cols[4]);
        this.upkeep = Long.parseLong(cols[5]);
        this.industries = app.MathUtils.parseIntGrid(cols[6]);
        this.stats = app.MathUtils.parseIntGrid(cols[7]);
        this.leaderId = Integer.parseInt(cols[8]);
        this.mergeCost = Long.parseLong(cols[9]);
        this.flagBits = Integer.parseInt(cols[10]);
        this.history = new int[this.stats.length];
    }

    public final void setState(int state) {
        if (this.state == 0 && state == 1) {
            this.isNew = true;
        }
        this.state = state;
    }

    /**
     * The cost of one exchange: the town's upkeep, down to half of it at full friendship.
     */
    public final long exchangeCost() {
        return this.upkeep * (200 - this.friendship) / 200;
    }

    /**
     * A town can be merged once friendship is full, unless it is merged already.
     */
    public final boolean canMerge() {
        return this.state != 2 && this.friendship >= 100;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.isNew = false;
        this.friendship = 0;
        this.mood = 0;
        this.visits = 0;
        this.scroll = 0;
        this.history = new int[this.stats.length];
    }

    @Override
    public final void load(InputStream in) {
        this.state = StreamUtil.readByte(in);
        this.isNew = StreamUtil.readBoolean(in);
        this.friendship = StreamUtil.readInt(in);
        this.mood = StreamUtil.readInt(in);
        this.visits = StreamUtil.readInt(in);
        this.scroll = StreamUtil.readInt(in);
        for (int i = 0; i < this.history.length; i++) {
            this.history[i] = StreamUtil.readInt(in);
        }
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
        StreamUtil.writeInt(out, this.friendship);
        StreamUtil.writeInt(out, this.mood);
        StreamUtil.writeInt(out, this.visits);
        StreamUtil.writeInt(out, this.scroll);
        for (int i = 0; i < this.history.length; i++) {
            StreamUtil.writeInt(out, this.history[i]);
        }
    }
}
