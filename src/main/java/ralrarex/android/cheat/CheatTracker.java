/*
 * Keeps two lists of named counters. Once the clock reports a positive time, start stamps
 * startTime and adds one to the "cheat" counter in both lists. While startTime stays nonzero,
 * later calls to start do nothing.
 */
package ralrarex.android.cheat;

import java.util.Vector;

import ralrarex.android.util.ClockTime;

public abstract class CheatTracker {
    protected static CheatTracker instance;
    protected long startTime;
    
    public int counter;

    protected Vector primaryEntries;
    protected Vector secondaryEntries;

    public boolean enabled;
    protected boolean active;
    
    public static CheatTracker getInstance() {
        return instance;
    }

    /**
     * An i of 0 picks the primary list and any other value picks the secondary list. The first
     * entry whose name equals s is bumped; if there is none, a new entry is appended first. s must
     * not be null and the chosen list must already exist.
     */
    private void record(int i, String s) {
        Vector v;

        if (i == 0) {
            v = primaryEntries;
        } else {
            v = secondaryEntries;
        }

        CheatEntry record = null;
        for (int j = 0; j < v.size() && record == null; j++) {
            CheatEntry k = (CheatEntry)(v.elementAt(j));
            if (s.equals(k.name)) {
                record = k;
            }
        }

        if (record == null) {
            record = new CheatEntry(s);
            v.addElement(record);
        }

        record.count++;
    }

    public final void stop() {
        active = false;
    }

    public final void start() {
        if (startTime != 0L) {
            return;
        }
        // ClockTime reports -1 before it has counted time. A non-positive time leaves startTime at
        // 0, so a later call can try again.
        if (ClockTime.getTime() <= 0L) {
            return;
        }
        startTime = ClockTime.getTime();

        record(0, "cheat");
        record(1, "cheat");
    }
}
