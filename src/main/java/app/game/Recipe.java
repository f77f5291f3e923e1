/*
 * Recipe records parse a tab-separated line whose first column is the record ID. tryUnlock checks
 * their requirement groups through the shared Game and then shows the message keyed by that ID.
 * parseGroups is the group parser that the other entity types also call for their group columns.
 */
package app.game;

import app.Game;
import ralrarex.android.util.StringUtil;

public final class Recipe extends Entity {
    private static Game db;
    public static String[] names;

    public String name;
    public int level;
    public int price;
    public int[][] requirements;
    public int[][] results;

    public Recipe() {
        // intentionally empty
    }

    public Recipe(String raw) {
        if (db == null) {
            db = Game.getInstance();
        }
        String[] f = StringUtil.split(raw, "\t", true);
        // Unlike the other entity types, the ID comes from the data line itself rather than from a
        // constructor argument.
        this.recordId = Integer.parseInt(f[0]);
        this.name = f[1];
        this.level = Integer.parseInt(f[2]);
        this.price = Integer.parseInt(f[3]);
        this.requirements = parseGroups(f[4]);
        this.results = parseGroups(f[5]);
    }

    // =========================
    // UTILITY
    // =========================

    /**
     * Parse a field string into two-dimensional integer arrays.
     *
     * @param s the string to parse, or null/empty for an empty array.
     * @return parsed data as int[group][element].
     */
    public static int[][] parseGroups(String s) {
        // Null or empty input gives a zero-length array, never null, so callers can loop over the
        // result without a null check.
        if (s == null || s.length() == 0) {
            return new int[0][];
        }
        // Groups split on "&" and values on ",": "1,2&3" gives {{1,2},{3}}. A non-numeric value
        // throws NumberFormatException.
        String[] groups = StringUtil.split(s, "&", true);
        int[][] result = new int[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            String[] vals = StringUtil.split(groups[i], ",", true);
            result[i] = new int[vals.length];
            for (int j = 0; j < vals.length; j++) {
                result[i][j] = Integer.parseInt(vals[j]);
            }
        }
        return result;
    }

    // =========================
    // GAMEPLAY
    // =========================

    @Override
    public final int getRequiredLevel() {
        return this.price;
    }

    @Override
    public final boolean tryUnlock() {
        boolean unlocked = db.checkCosts(this.requirements);
        if (unlocked) {
            db.showMessage(this.recordId, (String) null, (int[]) null);
        }
        return unlocked;
    }

    /**
     * @return true if this entity's flag is not set yet.
     */
    @Override
    public final boolean isAvailable() {
        // Availability is kept in Game's flags under this record's ID, not in a state field.
        boolean set = db.hasFlag(this.recordId);
        return !set;
    }
}
