/*
 * Gives the draw entries of one of four groups a depth, written back into slot 2 of each entry.
 * addPiece collects regions from point lists that have real area and single center points from
 * flat shapes; solve compares every pair of regions, fixes a weight for each from its neighbours,
 * sorts and ranks the regions, and scores each entry from its own region or from the first ranked
 * region covering its position. The scores are scaled into the int range before they are stored.
 * resetGroup clears only the per-group counts, and PieceCache with them, so region and shape
 * arrays are reused.
 */
package app.region;

import app.Game;
import app.MathUtils;

public final class LayoutSolver
{
    private static int generation = 0;
    private static int[] pieceCounts = new int[4];
    /**
     * Only the first pieceCounts[group] slots are live; slots past that keep older PolygonRegion
     * objects, which setSegments refills.
     */
    private static PolygonRegion[][] pieceGroups = new PolygonRegion[4][0];
    private static int[] segmentCounts = new int[4];
    /**
     * Each flat shape is an int[3] of tag, center x and center y.
     */
    private static int[][][] segmentGroups = new int[4][0][];
    /**
     * When false, addPiece records nothing and solve returns right after clearing generation;
     * enable sets it back to true.
     */
    private static boolean enabled = true;
    private static int[] rankBuffer = new int[8];
    /**
     * In solve, sortedIndex maps an entry to its region's sorted position and reverseIndex maps an
     * entry to its flat shape.
     */
    private static int[] sortedIndex = new int[0];
    private static int[] reverseIndex = new int[0];
    
    /**
     * Scratch space for the pending region list and the per-entry scores; it grows on demand and
     * never shrinks.
     */
    private static int[] orderBuffer = new int[0];
    private static float[] scoreBuffer = new float[0];
    
    public static void resetAll()
    {
        for (int group = 0; group < 4; ++group)
            resetGroup(group);
    }
    
    /**
     * Zeroes the counts only; arrays and their objects stay allocated for the next fill.
     */
    public static void resetGroup(int group)
    {
        pieceCounts[group] = 0;
        segmentCounts[group] = 0;
        PieceCache.resetGroup(group);
    }
    
    /**
     * The offset goes into every entry y and every region segment value before division by 100,
     * and into the raw y in the final score. Segments are rescaled in place, so solving the same
     * regions twice scales them twice.
     */
    public static void solve(int group, int offset)
    {
        generation = 0;
        if (!enabled) return;
        Game game = Game.getInstance();
        int entryCount = game.drawCounts[group];
        int[][] entries = game.drawEntries[group];
        int pieceCount = pieceCounts[group];
        PolygonRegion[] pieces = pieceGroups[group];
        int segmentCount = segmentCounts[group];
        int[][] segments = segmentGroups[group];
        
        // All three grow together with five spare slots, so reverseIndex and scoreBuffer are
        // always at least as long as sortedIndex.
        if (sortedIndex.length < entryCount)
        {
            sortedIndex = new int[entryCount + 5];
            reverseIndex = new int[entryCount + 5];
            scoreBuffer = new float[entryCount + 5];
        }
        
        if (orderBuffer.length < pieceCount)
            orderBuffer = new int[pieceCount + 5];
        
        int pieceIndex;
        
        // The second and fourth int of each four-int segment get the transform used for entry y:
        // 250 with offset 50 becomes (250 + 50) / 100 = 3, with integer division dropping the
        // remainder; computeBounds then runs on the new values.
        for (pieceIndex = 0; pieceIndex < pieceCount; ++pieceIndex)
        {
            PolygonRegion piece = pieces[pieceIndex];
            
            for (int segment = 0; segment < piece.segmentCount; ++segment)
            {
                piece.segments[segment * 4 + 1] = (piece.segments[segment * 4 + 1] + offset) / 100;
                piece.segments[segment * 4 + 3] = (piece.segments[segment * 4 + 3] + offset) / 100;
            }
            
            piece.computeBounds();
        }
        
        // Record the pairwise front/back relation of every two regions
        for (pieceIndex = 0; pieceIndex < pieceCount; ++pieceIndex)
            for (int other = pieceIndex + 1; other < pieceCount; ++other)
            {
                // A result of 1 credits this region and 2 credits the other; on any other result
                // neither is credited. index counts credited pairs and pos counts credited pairs
                // plus pairs with no credited side, so a region whose index equals pos has no open
                // pair.
                int order = PolygonRegion.compareRegions(pieces[pieceIndex], pieces[other]);
                if (order == 1)
                {
                    pieces[pieceIndex].index++;
                    pieces[pieceIndex].pos++;
                }
                else if (order == 2)
                {
                    pieces[other].index++;
                    pieces[other].pos++;
                }
                else
                {
                    pieces[pieceIndex].pos++;
                    pieces[other].pos++;
                }
                
                // Every result except -1 becomes a link on both regions: spanCache holds the other
                // region's array position and pairCache holds 0 on the credited side and 1
                // otherwise, so a result other than 1 or 2 stores 1 on both.
                if (order != -1)
                {
                    // When full, link arrays grow to five slots past the current link count.
                    if (pieces[pieceIndex].scanX >= pieces[pieceIndex].spanCache.length)
                    {
                        pieces[pieceIndex].spanCache = MathUtils.resize(pieces[pieceIndex].spanCache, pieces[pieceIndex].scanX + 5);
                        pieces[pieceIndex].pairCache = MathUtils.resize(pieces[pieceIndex].pairCache, pieces[pieceIndex].scanX + 5);
                    }
                    
                    pieces[pieceIndex].spanCache[pieces[pieceIndex].scanX] = other;
                    pieces[pieceIndex].pairCache[pieces[pieceIndex].scanX] = order == 1 ? 0 : 1;
                    ++pieces[pieceIndex].scanX;
                    if (pieces[other].scanX >= pieces[other].spanCache.length)
                    {
                        pieces[other].spanCache = MathUtils.resize(pieces[other].spanCache, pieces[other].scanX + 5);
                        pieces[other].pairCache = MathUtils.resize(pieces[other].pairCache, pieces[other].scanX + 5);
                    }
                    
                    pieces[other].spanCache[pieces[other].scanX] = pieceIndex;
                    pieces[other].pairCache[pieces[other].scanX] = order == 2 ? 0 : 1;
                    ++pieces[other].scanX;
                }
            }
        
        int[] pending = orderBuffer;
        int pendingCount = 0;
        int index;
        
        // A region with no open pair is fixed at once with its credited count as weight; every
        // other region waits in pending.
        for (index = 0; index < pieceCount; ++index)
            if (pieces[index].index == pieces[index].pos)
            {
                pieces[index].weight = pieces[index].index;
                pieces[index].done = true;
            }
            else
            {
                pending[pendingCount] = index;
                ++pendingCount;
            }
        
        // Priority is the link count plus the share of links to fixed regions times 10000, so 4
        // links with 1 fixed give 4 + 2500 = 2504; a region with no links keeps priority 0.
        for (index = 0; index < pendingCount; ++index)
        {
            PolygonRegion piece = pieces[pending[index]];
            
            for (int link = 0; link < piece.scanX; ++link)
                if (pieces[piece.spanCache[link]].done)
                    ++piece.scanY;
            
            piece.scanCount = piece.scanX;
            if (piece.scanX > 0)
                piece.scanCount += piece.scanY * 10000 / piece.scanX;
        }
        
        // Resolve the remaining regions, most constrained first
        while (pendingCount > 0)
        {
            // The first pending region with the highest priority wins, since a later tie fails the
            // strict comparison.
            int bestScore = pieces[pending[0]].scanCount;
            int bestSlot = 0;
            
            for (int slot = 1; slot < pendingCount; ++slot)
                if (bestScore < pieces[pending[slot]].scanCount)
                {
                    bestScore = pieces[pending[slot]].scanCount;
                    bestSlot = slot;
                }
            
            int chosen = pending[bestSlot];
            
            // Removes the chosen slot by shifting later entries left, which keeps the pending
            // order.
            for (bestSlot++; bestSlot < pendingCount; ++bestSlot)
                pending[bestSlot - 1] = pending[bestSlot];
            
            --pendingCount;
            PolygonRegion piece = pieces[chosen];
            // The window starts at the region's own index and pos; each link where this region was
            // credited (pairCache 0) raises the lower end to the neighbour's index, or its weight
            // once fixed, and each other link lowers the upper end to the neighbour's pos or
            // weight.
            float lower = piece.index;
            float upper = piece.pos;
            int link;
            
            for (link = 0; link < piece.scanX; ++link)
            {
                PolygonRegion neighbor = pieces[piece.spanCache[link]];
                if (!neighbor.done)
                {
                    if (piece.pairCache[link] == 0 && lower <= neighbor.index)
                        lower = neighbor.index;
                    
                    if (piece.pairCache[link] == 1 && neighbor.pos < upper)
                        upper = neighbor.pos;
                }
                else
                {
                    if (piece.pairCache[link] == 0 && lower <= neighbor.weight)
                        lower = neighbor.weight;
                    
                    if (piece.pairCache[link] == 1 && neighbor.weight < upper)
                        upper = neighbor.weight;
                }
            }
            
            // Weight is the middle of the window: lower 2 and upper 5 give 3.5.
            piece.weight = (upper - lower) / 2.0F + lower;
            piece.done = true;
            
            // Fixing this region adds one fixed link to each unfixed neighbour and recomputes its
            // priority, which pulls the neighbours of resolved regions forward.
            for (link = 0; link < piece.scanX; ++link)
            {
                PolygonRegion neighbor = pieces[piece.spanCache[link]];
                if (!neighbor.done)
                {
                    ++neighbor.scanY;
                    neighbor.scanCount = neighbor.scanX;
                    if (neighbor.scanX > 0)
                        neighbor.scanCount += neighbor.scanY * 10000 / neighbor.scanX;
                }
            }
        }
        
        // Sorts by ascending weight; afterwards a region's array position no longer matches the
        // positions stored in spanCache.
        sortByScore(pieces, 0, pieceCount - 1);
        float lastWeight = -1.0F;
        float rankWeight = 0.0F;
        
        // Turns weights into steps of one million: a region within 0.001 of the first weight of
        // the current run takes that run's value, otherwise it gets its sorted position times 1e6.
        // Weights 1.0, 1.0005 and 3.0 become 0, 0 and 2e6.
        for (index = 0; index < pieceCount; ++index)
        {
            PolygonRegion piece = pieces[index];
            if (Math.abs(piece.weight - lastWeight) < 0.001F)
            {
                piece.weight = rankWeight;
            }
            else
            {
                lastWeight = piece.weight;
                rankWeight = index * 1.0E6F;
                piece.weight = rankWeight;
            }
        }
        
        // Tags are entry indices, so each tag must be below the scratch length; a later shape or
        // region with the same tag overwrites an earlier one.
        int[] segmentOf = reverseIndex;
        MathUtils.fill(segmentOf, -1);
        
        for (index = 0; index < segmentCount; ++index)
            segmentOf[segments[index][0]] = index;
        
        int[] pieceOf = sortedIndex;
        MathUtils.fill(pieceOf, -1);
        
        for (index = 0; index < pieceCount; ++index)
        {
            PolygonRegion piece = pieces[index];
            pieceOf[piece.tag] = index;
        }
        
        float[] scores = scoreBuffer;
        
        // An entry that owns a region takes that region's rank; any other entry is placed by the
        // regions that cover its position.
        for (index = 0; index < entryCount; ++index)
        {
            int[] entry = entries[index];
            if (pieceOf[index] == -1)
            {
                // Position comes from slots 5 and 2, or from the flat shape's center when the
                // entry has one; entries with 6 or 7 in slot 0 and no shape move 8 in x.
                int x = entry[5];
                int y = entry[2];
                if (segmentOf[index] != -1)
                {
                    x = segments[segmentOf[index]][1];
                    y = segments[segmentOf[index]][2];
                }
                else if (entry[0] == 6 || entry[0] == 7)
                {
                    x += 8;
                }
                
                // Only y gets the offset and the division by 100; testX and testY are skewed
                // coordinates for the simple test, so x 10 and y 4 give 18 and -1.
                y = (y + offset) / 100;
                int testX = x + y * 2;
                int testY = y - x / 2;
                // This default lies past every rank, since the highest rank is (pieceCount - 1) *
                // 1e6; regions are tried in ascending weight.
                scores[index] = pieceCount * 1000000.0F;
                
                // Take the weight of the first region that covers this entry
                for (int candidate = 0; candidate < pieceCount; ++candidate)
                {
                    PolygonRegion piece = pieces[candidate];
                    boolean covered = false;
                    int edge;
                    
                    // Only regions whose maxY is at least y are tested; a simple region covers the
                    // point when some vertex is at or above it in both skewed coordinates.
                    if (piece.maxY >= y)
                    if (piece.simple)
                    {
                        for (edge = 0; edge < piece.edgeCount; ++edge)
                        if (testX <= piece.vertices[edge * 2 + 0] && testY <= piece.vertices[edge * 2 + 1])
                        {
                            covered = true;
                            break;
                        }
                    }
                    else
                    {
                        for (edge = 0; edge < piece.edgeCount; ++edge)
                        {
                            // Each side value is the 2D cross product of (x, y) against the line
                            // from (edges[base], edges[base + 1]) through (edges[base + 2],
                            // edges[base + 3]), then through (edges[base + 4], edges[base + 5]);
                            // the point is covered when the first is non-negative and the second
                            // non-positive, a wedge at the shared start. x is used as is here.
                            int base = edge * 6;
                            int startY = piece.edges[base + 1];
                            int endY = piece.edges[base + 3];
                            int deltaY = endY - y;
                            int spanY = startY - endY;
                            int side = deltaY * piece.edges[base + 0] + spanY * x;
                            side += (y - startY) * piece.edges[base + 2];
                            if (side >= 0)
                            {
                                int originY = piece.edges[base + 1];
                                endY = piece.edges[base + 5];
                                deltaY = endY - y;
                                spanY = originY - endY;
                                side = deltaY * piece.edges[base + 0] + spanY * x;
                                side += (y - originY) * piece.edges[base + 4];
                                if (side <= 0)
                                {
                                    covered = true;
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (covered)
                    {
                        scores[index] = piece.weight;
                        break;
                    }
                }
                
                // Taking off half a step places the entry just below the covering region's rank,
                // and its raw slot 2 plus offset orders such entries among themselves: rank 2e6,
                // slot 2 of 300 and offset 50 give 2e6 - 500000 + 350 = 1500350.
                scores[index] -= 500000.0F;
                scores[index] += entry[2] + offset;
            }
            else
            {
                scores[index] = pieces[pieceOf[index]].weight;
            }
        }
        
        // Tracks the largest magnitude; a zero maximum becomes 1 so the scale below never divides
        // by zero.
        float maxScore = 0.0F;
        
        for (index = 0; index < entryCount; ++index)
        {
            float magnitude = scores[index];
            if (magnitude < 0.0F)
                magnitude = -scores[index];
            
            if (magnitude > maxScore)
                maxScore = magnitude;
        }
        
        if (maxScore == 0.0F)
            maxScore = 1.0F;
        
        // Scale the scores into the int range
        float scale = 2.1474835E9F / maxScore;
        
        // The largest magnitude maps to about 2.147e9: with a maximum of 3e6 the scale is about
        // 716, so a score of 1.5e6 becomes about 1.07e9; the clamp bounds the product before the
        // int cast.
        for (index = 0; index < entryCount; ++index)
            entries[index][2] = (int)Game.clamp(scores[index] * scale, -2.1474835E9F, 2.1474835E9F);
    }
    
    /**
     * points holds x, y pairs relative to offsetX and offsetY. A shape with zero x or y extent
     * takes the else branch: points {0, 0, 10, 0} at offset (100, 40) store tag, 105, 40. An empty
     * array leaves the bounds at their differing start values, so it is stored as a region.
     */
    public static void addPiece(int group, int offsetX, int offsetY, int[] points, int tag)
    {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int length = points.length;
        if (enabled)
        {
            int maxX = Integer.MIN_VALUE;
            int minX = Integer.MAX_VALUE;
            
            int index;
            for (index = 0; index < length; index += 2)
            {
                if (points[index + 0] < minX)
                    minX = points[index + 0];
                
                if (points[index + 0] > maxX)
                    maxX = points[index + 0];
                
                if (points[index + 1] < minY)
                    minY = points[index + 1];
                
                if (points[index + 1] > maxY)
                    maxY = points[index + 1];
            }
            
            if (minY != maxY && minX != maxX)
            {
                // The array grows by one with a fresh PolygonRegion in the new slot; existing
                // objects are kept and setSegments loads the new data into them.
                if (pieceGroups[group].length <= pieceCounts[group])
                {
                    PolygonRegion[] grown = new PolygonRegion[pieceGroups[group].length + 1];
                    System.arraycopy(pieceGroups[group], 0, grown, 0, pieceGroups[group].length);
                    
                    for (index = grown.length - pieceGroups[group].length; index > 0; --index)
                        grown[grown.length - index] = new PolygonRegion();
                    
                    pieceGroups[group] = grown;
                }
                
                pieceGroups[group][pieceCounts[group]].setSegments(offsetX, offsetY, points, length, tag);
                ++pieceCounts[group];
            }
            else
            {
                // Flat shapes are kept as a single center point
                if (segmentCounts[group] >= segmentGroups[group].length)
                {
                    // The array grows to count + 5, and every new slot gets a fresh int[3].
                    int[][] grown = new int[segmentCounts[group] + 5][];
                    System.arraycopy(segmentGroups[group], 0, grown, 0, segmentGroups[group].length);
                    
                    for (index = grown.length - segmentGroups[group].length; index > 0; --index)
                        grown[grown.length - index] = new int[3];
                    
                    segmentGroups[group] = grown;
                }
                
                segmentGroups[group][segmentCounts[group]][0] = tag;
                segmentGroups[group][segmentCounts[group]][1] = offsetX + minX + (maxX - minX) / 2;
                segmentGroups[group][segmentCounts[group]][2] = offsetY + minY + (maxY - minY) / 2;
                ++segmentCounts[group];
            }
        }
    }
    
    /**
     * Sorts regions[low..high] in place by ascending weight. Because the pivot lies strictly above
     * at least one weight, both parts are non-empty; the lower part recurses and the loop goes on
     * with the part at or above the pivot. A range of equal weights, a single element, or an empty
     * range such as high = low - 1 when pieceCount is 0 stops at once.
     */
    private static void sortByScore(PolygonRegion[] regions, int low, int high)
    {
        int left;
        for (; low != high; low = left)
        {
            // Pivot on the larger of the first two distinct weights
            int pivotIndex;
            for (pivotIndex = low + 1; pivotIndex <= high && regions[low].weight == regions[pivotIndex].weight; ++pivotIndex)
            {
            }
            
            if (pivotIndex > high)
                pivotIndex = -1;
            else if (regions[low].weight >= regions[pivotIndex].weight)
                pivotIndex = low;
            
            if (pivotIndex == -1)
                break;
            
            float pivot = regions[pivotIndex].weight;
            int right = high;
            
            for (left = low; left <= right; ++left, --right)
            {
                while (left <= high && regions[left].weight < pivot)
                    ++left;
                
                while (right >= low && regions[right].weight >= pivot)
                    --right;
                
                if (left > right)
                    break;
                
                PolygonRegion held = regions[left];
                regions[left] = regions[right];
                regions[right] = held;
            }
            
            sortByScore(regions, low, left - 1);
        }
    }
    
    public static void enable()
    {
        enabled = true;
    }
}
