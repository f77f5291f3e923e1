/*
 * Holds a notice record parsed from a tab-separated row: name, body text, per-slot enable flags
 * and flag bits. Only the seen counter changes during play, and reset, load and save treat it as a
 * single int.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Notice extends Entity {

    public String name;
    public String body;
    public boolean[] enabledSlots;

    public int seen;

    public static Game game;

    public Notice() {
    }

    public Notice(int id, String line) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = id;
        String[] parts = StringUtil.split(line, "\t", true);
        this.name = parts[0];
        this.body = parts[1];
        // The third column is an int list, and only entries equal to 1 enable their slot; for
        // example 1,0,2 gives true, false, false.
        int[] raw = MathUtils.parseIntList(parts[2]);
        this.enabledSlots = new boolean[raw.length];
        for (int j = 0; j < this.enabledSlots.length; j++) {
            this.enabledSlots[j] = raw[j] == 1;
        }
        // Columns 0 to 3 must be present.
        this.flagBits = Integer.parseInt(parts[3]);
    }

    @Override
    public final void reset() {
        this.seen = 0;
    }

    @Override
    public final void load(InputStream in) {
        this.seen = StreamUtil.readInt(in);
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, this.seen);
    }

}
