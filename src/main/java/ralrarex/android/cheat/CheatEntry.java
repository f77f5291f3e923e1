/*
 * A named counter whose text form is the name and the signed count, e.g. "cheat+3".
 */
package ralrarex.android.cheat;

public final class CheatEntry {
    public long count;
    public String name;
    
    public final String toString() {
        return name + ((count >= 0L ? "+" : "") + count);
    }
    
    public CheatEntry() {
    }

    public CheatEntry(String s) {
        name = s;
        count = 0L;
    }
}
