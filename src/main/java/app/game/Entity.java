package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for data records; the defaults do nothing, refuse unlocking and report unavailable.
 */
public class Entity {

    public int recordId;
    public int flagBits;
    /** Raised when the record first goes from state 0 to 1; the lists show a "new" mark for it. */
    public boolean isNew;

    public void reset() {
    }

    public void load(InputStream in) {
    }

    public void save(OutputStream out) throws IOException {
    }

    public int getRequiredLevel() {
        return 0;
    }

    public boolean tryUnlock() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }

    /**
     * True if any bit of flag is set in flagBits.
     */
    public final boolean hasFlag(int flag) {
        return (this.flagBits & flag) != 0;
    }

}
