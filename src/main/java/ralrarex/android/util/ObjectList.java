/*
 * A growable array list whose fields are public. items holds size live elements in its first
 * slots, and capacity tracks items.length. add and insert enlarge the array by growth slots (2 by
 * default) when it is full. Lookups match by identity first and then by equals. SoundPlayer reads
 * items and size directly.
 */
package ralrarex.android.util;

public final class ObjectList {
    public Object[] items;
    public int size;
    public int capacity;
    public int growth = 2;

    /**
     * Fails when the list is empty: before the first add items is null, and otherwise index -1 is
     * read.
     */
    public final Object peekLast() {
        return this.items[this.size - 1];
    }

    /**
     * Later elements shift left by one, so the old last slot still holds a duplicate reference
     * beyond size. position must be below size.
     */
    public final void removeAt(int position) {
        this.items[position] = null;
        for (int i = position + 1; i < this.size; i++) {
            this.items[i - 1] = this.items[i];
        }
        this.size--;
    }

    public final void add(Object obj) {
        if (this.size + 1 > this.capacity) {
            // Growth is linear: with growth 2, adding 5 elements reallocates at capacities 0 to 2,
            // 4 and 6. growth must be positive, or the store below runs past the array.
            int newLength = this.capacity + this.growth;
            Object[] newItems = new Object[newLength];
            if (this.capacity > 0) {
                System.arraycopy(this.items, 0, newItems, 0, this.capacity);
            }
            this.items = newItems;
            this.capacity = this.items.length;
        }
        this.items[this.size] = obj;
        this.size++;
    }

    public final void insert(Object obj, int position) {
        if (this.size + 1 > this.capacity) {
            int newLength = this.capacity + this.growth;
            Object[] newItems = new Object[newLength];
            if (this.capacity > 0) {
                System.arraycopy(this.items, 0, newItems, 0, this.capacity);
            }
            this.items = newItems;
            this.capacity = this.items.length;
        }
        // Copying from the end down to position means no element is overwritten before it moves.
        // position must be between 0 and size.
        for (int i = this.size - 1; i >= position; i--) {
            this.items[i + 1] = this.items[i];
        }
        this.items[position] = obj;
        this.size++;
    }

    /**
     * Drops the array entirely, so the next add allocates a fresh one of capacity growth.
     */
    public final void clear() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = null;
            }
            this.items = null;
        }
        this.size = 0;
        this.capacity = 0;
    }

    public final boolean contains(Object obj) {
        boolean found = false;

        for (int i = 0; i < this.size; i++) {
            // The identity test lets a null obj match a null slot; otherwise obj.equals decides.
            if (this.items[i] == obj || (obj != null && obj.equals(this.items[i]))) {
                found = true;
                break;
            }
        }

        return found;
    }

    public final int indexOf(Object obj) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] == obj || (obj != null && obj.equals(this.items[i]))) {
                return i;
            }
        }

        return -1;
    }
    
    public final boolean remove(Object obj) {
        int position = this.indexOf(obj);
        if (position == -1) {
            return false;
        } else {
            this.removeAt(position);
            return true;
        }
    }

    public final String toString() {
        return super.toString() + ":size=" + this.capacity;
    }
}
