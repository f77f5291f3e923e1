package app.game;

import ralrarex.android.util.StringUtil;

public final class Badge extends Entity {
    public String name;
    public int quantity;

    public Badge() {
    }

    /**
     * Parses a tab-separated line into this entity.
     * Format: name \t quantity \t flags
     *
     * @param recordId entity ID (index in database).
     * @param line     raw tab-separated line.
     */
    public Badge(int recordId, String line) {
        this.recordId = recordId;
        String[] cols = StringUtil.split(line, "\t", true);
        this.name = cols[0];
        this.quantity = Integer.parseInt(cols[1]);
        // The flags column is optional, and without it flagBits keeps its default value.
        if (2 < cols.length) {
            this.flagBits = Integer.parseInt(cols[2]);
        }
    }
}
