package map;

import app.Game;
import app.game.Student;

/**
 * A group of staff sent out together; the first member leads it.
 */
public final class Party {

    /** Indices into Game.students, the leader first. */
    public int[] members = new int[0];

    public final Student getLeader() {
        return this.members.length > 0 ? Game.getInstance().students[this.members[0]] : null;
    }
}
