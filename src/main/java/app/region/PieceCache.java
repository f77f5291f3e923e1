/*
 * Collects draw entries under a key entry for each group, then renumbers the members so they sit
 * right after their key in depth. addEntry finds or creates the IntList for a key by linear search
 * and appends the entry index; applyRanking reads slot 2 of the draw entries, which
 * LayoutSolver.solve writes, and rewrites it for members. resetGroup clears only the count, so
 * IntList objects are reused.
 */
package app.region;

import app.Game;

public final class PieceCache
{
    /**
     * Number of live lists per group; lists at or past it are stale and wait to be reused.
     */
    protected static int[] groupSizes = new int[4];
    protected static IntList[][] groups = new IntList[4][0];
    private static int[][] tempBuffer = new int[0][];
    
    public static void resetGroup(int group)
    {
        groupSizes[group] = 0;
    }
    
    public static void addEntry(int group, int key, int value)
    {
        // A -1 key or value is ignored.
        if (key == -1 || value == -1)
            return;
        
        int slot = 0;
        
        while (true)
        {
            if (slot >= groupSizes[group])
            {
                slot = -1;
                break;
            }
            
            if (groups[group][slot].key == key)
                break;
            
            ++slot;
        }
        
        if (slot == -1)
        {
            // Grows by one slot holding a new IntList; reset then clears the reused or new list
            // before its key is set.
            if (groupSizes[group] >= groups[group].length)
            {
                IntList[] grown = new IntList[groups[group].length + 1];
                System.arraycopy(groups[group], 0, grown, 0, groups[group].length);
                grown[grown.length - 1] = new IntList();
                groups[group] = grown;
            }
            
            slot = groupSizes[group];
            ++groupSizes[group];
            groups[group][slot].reset();
            groups[group][slot].key = key;
        }
        
        groups[group][slot].add(value);
    }
    
    public static void applyRanking(int group)
    {
        Game game = Game.getInstance();
        int count = groupSizes[group];
        IntList[] lists = groups[group];
        int[][] entries = game.drawEntries[group];
        
        for (int listIndex = 0; listIndex < count; ++listIndex)
        {
            IntList list = lists[listIndex];
            if (list.key != -1)
            {
                // Scratch pairs of entry index and current depth, reallocated to the list size
                // when too short.
                if (tempBuffer.length <= list.size)
                    tempBuffer = new int[list.size][2];
                
                int[][] pairs = tempBuffer;
                
                int slot;
                for (slot = 0; slot < list.size; ++slot)
                {
                    int entryIndex = list.items[slot];
                    pairs[slot][0] = entryIndex;
                    pairs[slot][1] = entries[entryIndex][2];
                }
                
                // Bubble sort by depth; since it swaps only on strictly greater, equal depths keep
                // insertion order.
                for (slot = 0; slot < list.size - 1; ++slot)
                    for (int inner = list.size - 1; inner > slot; --inner)
                        if (pairs[inner - 1][1] > pairs[inner][1])
                        {
                            int[] held = pairs[inner];
                            pairs[inner] = pairs[inner - 1];
                            pairs[inner - 1] = held;
                        }
                
                // Place the sorted entries right after the key entry
                int depth = entries[list.key][2] + 1;
                
                // Members get consecutive depths from the key's depth plus one: key 100 with
                // members at 40 and 7 gives the 7 entry 101 and the 40 entry 102. No other entry's
                // depth changes.
                for (int position = 0; position < list.size; ++depth)
                {
                    entries[pairs[position][0]][2] = depth;
                    ++position;
                }
            }
        }
    }
}
