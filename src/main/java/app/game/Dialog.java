package app.game;

/**
 * One entry of Game.dialogs, the records that the scheduler zone (flag 4) and the run-count zone
 * (flag 8) of CityZone range over: a value that is set or not (-1), and a priority and count that
 * matter while the entry is active.
 */
public final class Dialog {

    public int value = -1;
    public int priority;
    public int count;

    public final boolean isSet() {
        return this.value != -1;
    }

    public final boolean isActive() {
        return this.count > 0;
    }

    public final int getCount() {
        return this.count;
    }
}
