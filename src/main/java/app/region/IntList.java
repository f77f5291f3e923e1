/*
 * Growable int list tagged with a key, which PieceCache uses to collect entry indices under one
 * key entry.
 */
package app.region;

public final class IntList
{
    protected int key;
    protected int size;
    protected int[] items;
    
    public IntList()
    {
        this.items = new int[0];
    }
    
    public final void reset()
    {
        this.key = -1;
        this.size = 0;
    }
    
    public final void add(int value)
    {
        // Grows by exactly one slot when full; reset leaves the array alone, so capacity carries
        // over after a reset.
        if (this.items.length <= this.size)
        {
            int[] grown = new int[this.items.length + 1];
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
            this.items = grown;
        }
        
        this.items[this.size] = value;
        ++this.size;
    }
}
