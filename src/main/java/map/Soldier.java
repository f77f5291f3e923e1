/*
 * Models one map character bound to a student (owner indexes game.students) and drives it through
 * a queue of int[] orders whose first slot is an opcode. Each tick update() ages the floating
 * score display, counts down the target and hop timers and raises skill cooldowns. It then calls
 * runOrders(), which executes head orders until one needs more ticks, and adds the velocity a move
 * order left to the position. When the queue is empty, decideNextOrder() calls think(), which
 * reads the student's state and the magazine phase to queue walking, working, publishing, skill,
 * confrontation or leaving orders, while planPath() turns a target point into moves and door
 * orders. setTargetTile() rebuilds the per-frame draw commands in paths, and restoreTiles() must
 * follow load() to turn stored building indices back into references.
 */
package map;

import app.Game;
import app.MathUtils;
import app.game.CityFacility;
import app.game.Student;
import app.screen.AwardScreen;
import app.screen.MenuScreen;
import ralrarex.android.anim.Tween;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Soldier entity with pathing, queued orders, behaviour modes and draw commands.
 */
public final class Soldier {
    /**
     * Shared by every soldier and reassigned by each constructor; static helpers such as
     * countAttacking and findSoldierOf read game, so at least one Soldier must have been
     * constructed before they are called.
     */
    private static Game game;
    private static ScreenManager screenManager;

    /** Skill index to cooldown slot (-1 means no cooldown). */
    public static final int[] skillIndex = { -1, 0, 1, 1, 1, 2 };
    /** Cooldown ticks required per slot. */
    public static final int[] skillCosts = { 40, 100, 200 };

    /**
     * One array shared by all soldiers: each currentTileCoords call overwrites it, so a caller
     * must copy both coordinates (as nearbyStackCost does) before another soldier's coordinates
     * are fetched.
     */
    private static int[] tmpPos = new int[2]; // Scratch for current tile coords.

    // Template copied into every freshly allocated draw command.
    private static int[] neighbourOffsets =
    {
        -1, -1, 0,
        -1,  0, 0,
         0,  0, -1,
    };

    /**
     * Drives both update and drawing: 4 skips order processing entirely, 3 suppresses all draw
     * commands, 1 means standing on targetTile and pins the position to it, and 5 refills the
     * student's total each tick; isActive reports false for 2, 4, 5 and 6.
     */
    public int mode;
    /**
     * Counts ticks of the current marker once idleTimer has run out; when it reaches targetLimit,
     * update clears targetId, and setTargetTile flashes the marker only while it is below 12.
     */
    public int targetCounter;
    public int targetLimit;
    /**
     * Index into game.meters chosen by faceTarget, or -1 when no marker is shown; orderSpendGold
     * lifts its popup higher while this is set.
     */
    public int targetId;
    /**
     * Delay before targetCounter starts counting; update decrements it only while targetId is set,
     * and a value of 0 lets counting start on the next tick.
     */
    public int idleTimer;
    /**
     * Within this class only faceTarget reads altCounter, altLimit and altTargetId, clearing
     * altTargetId once the counter reaches the limit.
     */
    public int altCounter;
    public int altLimit;
    public int altTargetId;
    /**
     * Vector of int[] orders; element 0 is the head that runOrders executes, and the head's later
     * slots serve as its own tick counters and state, so orders are mutated in place while they
     * run.
     */
    public Vector orders;
    public int pathLength; // Number of draw commands in use.
    /**
     * Offset last passed to setTargetTile; goalX and goalY are stored here but the draw commands
     * use the arguments directly.
     */
    public int goalX;
    public int goalY;
    /**
     * Anchor for the name label and point popups, stored without the draw offset so it stays in
     * map coordinates; recomputed only when setTargetTile produces at least one draw command.
     */
    public int labelX;
    public int labelY;
    /**
     * Recomputed by setTargetTile each frame: true when a character draw command uses a sprite of
     * group 2 whose frame is flagged in Game.FRAME_FLAGS; attackBonus returns 0 unless it is set.
     */
    public boolean hasAlly;
    /**
     * Cleared to -1 at the start of every update and by resetState.
     */
    private int pendingTarget;
    /**
     * -1 makes addOrder append; any other value is the position of the next insertion, which then
     * advances so several inserts keep their call order. runOrders sets it to 1 while an order
     * executes and restores -1 afterwards.
     */
    private int insertIndex;
    /**
     * Taken from the save record's counter in init; the counter is then moved to a value no
     * current soldier holds.
     */
    public int id;
    /**
     * Index into game.students; -1 means the soldier has no student and currentActor returns null,
     * which the order and think code does not check for.
     */
    public int owner;
    /**
     * Type 0 enables the workplace resync at the top of think and is the only type allowed to draw
     * frame 12 of the work pose.
     */
    public int type;
    /**
     * World pixel position; update adds the per-tick velocity to it, and opcodes 0, 13 and 14 can
     * set it directly.
     */
    public float posX;
    public float posY;
    /**
     * Subtracted from the draw y of the main command and the retreat overlay; saved as a single
     * byte.
     */
    public int frameOffset;
    /**
     * Velocity for one tick only: a move order sets it, update adds it to the position and then
     * zeroes it, so the soldier keeps moving only while a move order stays at the head.
     */
    public float velX;
    public float velY;
    /**
     * Facing 0 to 3, used as an index into Game.DIRS and for pose selection; update recomputes it
     * from fast enough movement.
     */
    public int direction;
    public int lastDirection;
    public int stepIndex;
    /**
     * Animation frame counter: advanced only while moving in mode 0, reset when standing still, in
     * other modes, on setMode, and by wait orders whose order[2] is 1; wraps at 1073741823.
     */
    public int idleFrames;
    /**
     * Bit mask that opcodes 10, 11 and 12 overwrite, set and clear.
     */
    public int energy;
    public int attackCooldown;
    /**
     * Plain truncation of the position, updated only by recordPosition; setTargetTile draws from
     * these, so the drawn position follows posX/posY only after recordPosition has run.
     */
    public int tileX;
    public int tileY;
    /**
     * Squared length of the last applied velocity, kept after the velocity itself is zeroed.
     */
    public float lastSpeedSq;
    public boolean marked;
    /** Head position on the map, set by the field screen each frame before it culls and draws. */
    public float screenX;
    /**
     * Vertical half of the head position that isInView reads together with screenX.
     */
    public float screenY;
    /**
     * Building the soldier is assigned to; change it through setCurrentTile so the building's
     * slots array keeps pointing at this soldier.
     */
    public Building currentTile;
    /**
     * Building stepped onto by opcode 13 and off by opcode 14; opcode 13 assigns it, opcode 14 and
     * drawing in mode 1 require it to be non-null.
     */
    public Building targetTile;
    /**
     * hopType chooses between a spinning and a fixed pose while hopTimer is positive; update
     * advances hopTimer as (t+1)%20, so a started hop runs until the value wraps to 0.
     */
    public int hopType;
    public int hopTimer;
    /**
     * Ticks spent in mode 1, capped at 10000; it feeds the confrontation chance in think, and
     * starting a confrontation or reacting to one resets it.
     */
    public int waitTimer;
    /**
     * Five counters raised every update outside mode 4; skillIndex maps skills onto slots 0 to 2,
     * and using a skill resets its slot to 0.
     */
    public int[] cooldowns;
    /**
     * Accumulator for work and publish orders: each tick adds the student's grade or score, and
     * reaching 2000 triggers a gain and resets it to 0.
     */
    public int workTimer;
    /**
     * Seven-slot floating score display: [0] is the slot shown or -1 for none, [1],[2] the
     * position it was opened at, [3] its age in ticks, [4] the amount, [6] 1 when later gains are
     * merged into it.
     */
    public int[] pathData;

    private int historyIndex = 0; // Ring buffer write head for motion samples.

    private int historyCount = 0; // Number of valid samples in history.

    /**
     * initHistory allocates four samples here; recordPosition fills them as a ring.
     */
    private float[][] history = null; // Recent positions for smoothing.

    /**
     * Rows are reused from frame to frame; allocOrder grows the outer array by one row when
     * pathLength reaches its length.
     */
    public int[][] paths = new int[1][9]; // Draw commands built by setTargetTile.

    /**
     * The same array is returned by every planPath call, so callers must copy it before planning
     * again.
     */
    private int[] resultBuffer = new int[2]; // Last waypoint emitted by planPath.
    /**
     * -1 means no building was referenced when saved.
     */
    private int savedTileA = -1; // Building indices read by load, resolved by restoreTiles.
    private int savedTileB = -1;

    /**
     * Used before load: only resetState runs, so orders stays null and history is unset until load
     * fills them.
     */
    public Soldier()
    {
        game = Game.getInstance();
        screenManager = ScreenManager.getInstance();
        resetState();
    }

    /**
     * Full setup for a new soldier: a fresh id, empty queue, facing 2 and mode 0.
     */
    public Soldier(int type, int owner)
    {
        game = Game.getInstance();
        screenManager = ScreenManager.getInstance();
        init(type, owner);
    }

    private int[] allocOrder()
    {
        // Grows exactly one row at a time: with pathLength 1 and one row, a new array of two rows
        // is made, row 0 copied over and row 1 freshly allocated with nine ints.
        if (this.pathLength >= this.paths.length)
        {
            int[][] old = this.paths;
            this.paths = new int[this.pathLength + 1][];
            System.arraycopy(old, 0, this.paths, 0, this.pathLength);
            this.paths[this.pathLength] = new int[9];
        }

        // Every handed-out row is first overwritten with the nine template values, so fields a
        // caller leaves alone start each frame from the same defaults instead of last frame's
        // data.
        System.arraycopy(neighbourOffsets, 0, this.paths[this.pathLength], 0, neighbourOffsets.length);
        this.pathLength++;

        return this.paths[this.pathLength - 1];
    }

    /**
     * Counts soldiers in soldierLists[0] that have a confrontation order (24) anywhere in their
     * queue; think starts a new confrontation only when this is 0.
     */
    public static int countAttacking()
    {
        int count = 0;

        for (int i = 0; i < game.soldierLists[0].size(); i++)
        {
            if (((Soldier)game.soldierLists[0].elementAt(i)).findOrder(24) != null)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns 0 unless the magazine is active and hasAlly is set; then 1 in magazine phase 2 and 6
     * otherwise. The value is used directly as a frame index and as a switch between pose
     * variants.
     */
    private int attackBonus()
    {
        Student me = currentActor();
        int bonus = 0;

        if (game.isMagazineActive() && this.hasAlly)
        {
            if (game.magazine.phase == 2)
            {
                bonus = 1;
            }
            else
            {
                int role = me.group;
                bonus = 6;
            }
        }

        return bonus;
    }

    /**
     * Finds how long this soldier should wait before entering the cell it stands on, based on
     * other soldiers in the same cell, and returns -1 when no such soldier has a relevant head
     * order.
     */
    private int nearbyStackCost()
    {
        // tx and ty are copied at once because the loop's currentTileCoords calls overwrite the
        // shared tmpPos array.
        int[] myTile = this.currentTileCoords();
        int tx = myTile[0];
        int ty = myTile[1];
        int cost = -1;

        for (int i = 0; i < game.soldiers.size(); i++)
        {
            Soldier shader = (Soldier)game.soldiers.elementAt(i);

            if (shader == this)
            {
                continue;
            }

            int[] pos = shader.currentTileCoords();

            if (tx != pos[0] || ty != pos[1])
            {
                continue;
            }

            // A waiting neighbour (opcode 6) contributes its remaining ticks; a neighbour whose
            // head is a move (0, 1 or 2) contributes 0; anything else contributes -1 and leaves
            // the cost unchanged.
            int[] o = shader.firstOrder();
            int act = -1;

            if (o != null)
            {
                act = o[0] == 6 ? o[1] : -1;

                if (o[0] == 2 || o[0] == 0 || o[0] == 1)
                {
                    act = 0;
                }
            }

            if (cost < act)
            {
                cost = act;
            }
        }

        // Adds a 20-tick margin to the largest contribution: a neighbour waiting 35 ticks gives
        // 55, and a neighbour that is only moving gives 20.
        if (cost != -1)
        {
            cost += 20;
        }

        return cost;
    }

    /**
     * Null on an empty queue, which callers must check before reading fields.
     */
    private int[] firstOrder()
    {
        return this.orders.size() == 0 ? null : (int[])this.orders.firstElement();
    }

    private Tile currentCell()
    {
        // pixelToCell returns {x, y}, while tiles is indexed [row][column], hence the swapped
        // indices.
        int[] cell = game.tileMap.pixelToCell(this.posX, this.posY);

        return game.tileMap.tiles[cell[1]][cell[0]];
    }

    private int[] currentTileCoords()
    {
        int[] cell = game.tileMap.pixelToCell(this.posX, this.posY);
        tmpPos[0] = cell[0];
        tmpPos[1] = cell[1];

        return tmpPos;
    }

    /**
     * Applies a score gain for a magazine slot and keeps the floating display in step; returns the
     * amount the magazine reports after boostFor.
     */
    private int planStep(int slot, int amount, boolean merge)
    {
        int gained = 0;
        Magazine magazine = game.magazine;

        if (magazine == null)
        {
            return 0;
        }

        gained = magazine.boostFor(slot, amount);

        // Merging continues only when the display already shows this slot in merge mode; otherwise
        // a merged gain or any non-zero gain opens a new entry at the soldier's position.
        if (merge && this.pathData[0] == slot && this.pathData[6] == 1)
        {
            // Add to the running total already shown for this slot.
            this.pathData[4] += gained;
        }
        else if (merge || gained != 0)
        {
            // Start a new display entry for the chosen slot.
            this.pathData[0] = slot;
            this.pathData[4] = gained;
            this.pathData[3] = 0;
            this.pathData[1] = (int)this.posX;
            this.pathData[2] = (int)this.posY;
            this.pathData[6] = merge ? 1 : 0;
        }
        else
        {
            // A non-merged zero gain leaves the display untouched and changes no score.
            return gained;
        }

        // The score is changed only for non-zero gains, so planStep(slot, 0, true) just opens an
        // empty merged display.
        if (gained != 0)
        {
            magazine.adjustScore(slot, gained);
        }

        return gained;
    }

    /**
     * Returns the soldier whose queued confrontation order (24) names this student's recordId in
     * slot 2, or null when nobody is after the student.
     */
    private static Soldier findSoldierOf(Student student)
    {
        for (int i = 0; i < game.soldierLists[0].size(); i++)
        {
            Soldier soldier = (Soldier)game.soldierLists[0].elementAt(i);
            int[] order = soldier.findOrder(24);

            if (order != null && order[2] == student.recordId)
            {
                return soldier;
            }
        }

        return null;
    }

    public static float defaultSpeed()
    {
        // The same value is the fallback speed that opcode 0 uses when a move asks for a speed
        // from 0 up to but not including 0.1.
        return 2.23F;
    }

    public static int baseHeight()
    {
        // isInView adds this height below the head position when testing the top edge of the view.
        return 28;
    }

    public static int maxDistance()
    {
        return 2000;
    }

    public static int maxHealth()
    {
        return 2000;
    }

    /**
     * Simplify polyline by removing collinear or backtracking nodes.
     */
    private void simplifyPath(Vector pathPoints)
    {
        // Set on the first removal and never cleared, so the outer loop stops early only when its
        // first pass removes nothing; otherwise all three passes run.
        boolean changed = false;

        for (int pass = 0; pass < 3; pass++)
        {
            int[] prev = null;
            int[] curr = null;

            for (int j = 0; j < pathPoints.size(); j++)
            {
                int[] next = (int[])pathPoints.elementAt(j);

                if (prev == null)
                {
                    prev = next;
                }
                else if (curr == null)
                {
                    curr = next;
                }
                else
                {
                    // Drops the middle point only when both steps are identical: (0,0),(4,2),(8,4)
                    // loses (4,2), but (0,0),(4,2),(12,6) keeps it even though the points lie on
                    // one line.
                    if ((curr[0] - prev[0]) == (next[0] - curr[0]) && (curr[1] - prev[1]) == (next[1] - curr[1]))
                    {
                        // After removing curr, j is decremented and curr is set back to prev, so
                        // prev stays the anchor and the point that was next becomes the new middle
                        // for the following comparison.
                        pathPoints.removeElementAt(j - 1);
                        j--;
                        changed = true;
                        curr = prev;
                    }

                    prev = curr;
                    curr = next;
                }
            }

            // Drop nodes that are almost on top of their predecessor.
            for (int j = 0; j < pathPoints.size() - 1; j++)
            {
                int[] v0 = (int[])pathPoints.elementAt(j);
                int[] v1 = (int[])pathPoints.elementAt(j + 1);

                // Squared distance of at most 1 means the same pixel or a one-pixel orthogonal
                // neighbour: (10,5)->(11,5) gives 1 and is dropped, (10,5)->(11,6) gives 2 and is
                // kept; j is decremented so the same point is compared with its new successor.
                if ((v1[0] - v0[0]) * (v1[0] - v0[0]) + (v1[1] - v0[1]) * (v1[1] - v0[1]) <= 1)
                {
                    pathPoints.removeElementAt(j + 1);
                    j--;
                    changed = true;
                }
            }

            // Drop nodes that would turn back against the previous segment.
            int px = (int)posX;
            int py = (int)posY;
            for (int j = 0; j < pathPoints.size(); j++)
            {
                int[] v2 = (int[])pathPoints.elementAt(j);
                game.tileMap.pixelToCellIndex(px, py);

                if (j + 1 < pathPoints.size())
                {
                    Tile[][] tiles = game.tileMap.tiles;
                    Tile.getSpriteTable();
                    int[] v3 = (int[])pathPoints.elementAt(j + 1);
                    // Both legs are mapped onto skewed axes before MathUtils.dot is taken: a leg
                    // of (8,0) becomes (4,-2) and a leg of (-8,0) becomes (-4,2). When the dot
                    // value is negative the middle point is removed and px,py keep the previous
                    // point, so the next test starts from the same anchor.
                    int dx0 = v2[0] - px;
                    int dy0 = v2[1] - py;
                    int dx1 = v3[0] - v2[0];
                    int dy1 = v3[1] - v2[1];
                    float u = ralrarex.android.geometry.MathUtils.dot((dy0 * 2 + dx0) / 2, (dy0 - dx0 / 2) / 2, (dy1 * 2 + dx1) / 2, (dy1 - dx1 / 2) / 2);

                    if (u < 0)
                    {
                        pathPoints.removeElementAt(j);
                        j--;
                        changed = true;
                        continue;
                    }
                }

                px = v2[0];
                py = v2[1];
            }

            if (!changed)
            {
                break;
            }
        }

        // Removes a first point that equals the current integer position, so no zero-length move
        // is queued.
        if (pathPoints.size() > 0)
        {
            int[] first = (int[])pathPoints.firstElement();
            if (first[0] == (int)this.posX && first[1] == (int)this.posY)
            {
                pathPoints.removeElementAt(0);
            }
        }
    }

    private int[] planPath(int targetX, int targetY, int p2, int p3)
    {
        // Converts a target point into queued orders through addOrder: direct moves (0), routed
        // moves (1) and door orders (19) where the path changes layer. p2 is the speed given to
        // every emitted move, p3 a final-leg adjustment, and the return value is resultBuffer
        // holding the last emitted waypoint.
        TileMap map = game.tileMap;
        Vector pathPoints = new Vector();

        // Convert current world position to clamped grid cell.
        int[] cell = map.pixelToCellIndex((int)this.posX, (int)this.posY);
        // Clamping keeps both ends on the grid: a position left of the map, which converts to
        // column -1, is planned from column 0.
        int startX = Game.clamp(cell[0], 0, map.getWidth() - 1);
        int startY = Game.clamp(cell[1], 0, map.getHeight() - 1);

        // Convert destination to clamped grid cell.
        int[] target = map.pixelToCellIndex(targetX, targetY);
        int endX = Game.clamp(target[0], 0, map.getWidth() - 1);
        int endY = Game.clamp(target[1], 0, map.getHeight() - 1);

        Cursor[][] nodes = map.findPath(startX, startY, endX, endY, this.direction);

        // Reroute if the destination cell cannot be reached directly.
        Cursor end = nodes[endY][endX];
        // The code treats an even steps value at the destination as unreached and asks
        // findOpenCell for a nearby substitute.
        boolean rerouted = (end.steps & 1) == 0;
        if (rerouted)
        {
            end = game.findOpenCell(nodes, endX, endY);
        }

        // If there is no substitute either, findAltTile supplies another cell, which may itself
        // need findOpenCell; if everything fails, end stays null and no path points are collected.
        if (end == null)
        {
            Tile alt = game.findAltTile(nodes, endX, endY);
            if (alt != null)
            {
                end = nodes[alt.y][alt.x];
                if ((end.steps & 1) == 0)
                {
                    end = game.findOpenCell(nodes, alt.x, alt.y);
                }
            }
        }

        // Reconstruct path from destination back to origin.
        Cursor cur = end;
        // Walks predecessors back to the start, reading the predecessor's row from toDir and its
        // column from fromDir; fromDir == -1 marks the start node, and inserting at index 0 leaves
        // the list in travel order.
        while (cur != null)
        {
            pathPoints.insertElementAt(cur, 0);
            if (cur.fromDir == -1)
            {
                break;
            }
            cur = nodes[cur.toDir][cur.fromDir];
        }

        // The original destination node is appended after a substitute end, so the final waypoint
        // is still converted from the commanded cell.
        if (rerouted)
        {
            pathPoints.addElement(nodes[endY][endX]);
        }

        int markIdx = -1;
        int markX = -1;
        int markY = -1;
        Vector pathPixels = new Vector();

        for (int i = 0; i < pathPoints.size(); i++)
        {
            Cursor node = (Cursor)pathPoints.elementAt(i);

            // Convert each cursor node into pixel waypoint.
            int[] pt = game.cellToPixel(node.cellX, node.cellY);
            int[] v = new int[2];
            System.arraycopy(pt, 0, v, 0, 2);

            // Keep origin/destination exact to preserve commanded endpoints.
            if (i == 0)
            {
                v[0] = (int)this.posX;
                v[1] = (int)this.posY;
            }

            if (i == pathPoints.size() - 1)
            {
                v[0] = targetX;
                v[1] = targetY;
            }

            // markIdx is the index of the waypoint before the marked tile, taken before the
            // current one is added, so a marked first node gives -1 and no shift is applied.
            if (map.tiles[node.cellY][node.cellX].getTypeId() == 12 && map.tiles[node.cellY][node.cellX].getBuilding().tiles[0][1] == map.tiles[node.cellY][node.cellX])
            {
                markIdx = pathPixels.size() - 1;
                markX = node.cellX;
                markY = node.cellY;
            }

            pathPixels.addElement(v);
        }

        // Shift the waypoints around the marked tile.
        if (markIdx != -1)
        {
            // Moves waypoints 2 px left and 1 px up, forward from markIdx and then backward from
            // markIdx-1, each run stopping at the first waypoint whose cell column is not markX.
            for (int i = markIdx; i < pathPixels.size(); i++)
            {
                int[] shifted = (int[])pathPixels.elementAt(i);
                if (map.pixelToCellIndex(shifted[0], shifted[1])[0] != markX)
                {
                    break;
                }
                shifted[0] -= 2;
                shifted[1] -= 1;
            }

            for (int i = markIdx - 1; i >= 0; i--)
            {
                int[] shifted = (int[])pathPixels.elementAt(i);
                if (map.pixelToCellIndex(shifted[0], shifted[1])[0] != markX)
                {
                    break;
                }
                shifted[0] -= 2;
                shifted[1] -= 1;
            }
        }

        // Append final destination if planner output did not explicitly include it.
        boolean appendTail = false;
        int[] tail;

        // The last waypoint already equals the target after the loop above, so this adds a point
        // only when no path points were collected at all.
        if (pathPixels.size() > 0 && (tail = (int[])pathPixels.lastElement())[0] == targetX && tail[1] == targetY)
        {
            appendTail = false;
        }
        else
        {
            appendTail = true;
        }

        if (appendTail)
        {
            pathPixels.addElement(new int[] { targetX, targetY });
        }

        // Stretch or shorten the final leg when a distance adjustment was requested.
        if (pathPixels.size() > 0 && p3 != 0)
        {
            tail = (int[])pathPixels.lastElement();
            int sx = (int)posX;
            int sy = (int)posY;

            if (pathPixels.size() > 1)
            {
                int[] prev = (int[])pathPixels.elementAt(pathPixels.size() - 2);
                sx = prev[0];
                sy = prev[1];
            }

            float dx = (float)(tail[0] - sx);
            float dy = (float)(tail[1] - sy);
            float dist = (float)Math.sqrt(dx * dx + dy * dy);
            float newDist = Game.clampStep(p3, dist);
            tail[0] = (int)(dx / dist * newDist) + tail[0];
            tail[1] = (int)(dy / dist * newDist) + tail[1];
        }

        // Split the waypoints into segments wherever the layer flag changes.
        int segStart = pathPixels.size();
        Vector segments = new Vector();
        Vector altTiles = new Vector();

        int segBegin = 0;
        Tile prevTile = map.getTileAt(this.posX, this.posY);
        for (int i = 0; i < segStart + 1; i++)
        {
            Tile nextTile;
            boolean atEnd = i == segStart;
            if (!atEnd)
            {
                int[] pt = (int[])pathPixels.elementAt(i);
                nextTile = map.getTileAt((float)pt[0], (float)pt[1]);

                // Consecutive points on the same side of flag 256 stay in one segment.
                if (prevTile.hasFlag(256) == nextTile.hasFlag(256))
                {
                    prevTile = nextTile;
                    continue;
                }

                // Crossing beside the flagged tile's edge instead of through it does not split:
                // shadow index 0 or 2 with an unchanged row, or 1 or 3 with an unchanged column,
                // continues the segment.
                Tile cand = prevTile.hasFlag(256) ? prevTile : nextTile;
                int n = cand.getShadowIndex();

                if ((n == 0 || n == 2) && prevTile.y == nextTile.y || (n == 3 || n == 1) && prevTile.x == nextTile.x)
                {
                    prevTile = nextTile;
                    continue;
                }

                // Each real split records the flagged tile, so segment s is later followed by a
                // door order for altTiles[s]; the closing segment at the end has no entry.
                altTiles.addElement(cand);
            }
            else
            {
                nextTile = null;
            }

            // A segment holds waypoints segBegin to i-1; the waypoint at i opens the next segment.
            Vector seg = new Vector();
            for (int j = segBegin; j < i; j++)
            {
                int[] v = (int[])pathPixels.elementAt(j);

                int[] cell2 = map.pixelToCellIndex(v[0], v[1]);
                // A waypoint in the cell just above the marked tile that leads into the marked
                // cell is moved 4 px right and 2 px up.
                if (cell2[0] == markX && cell2[1] == markY - 1)
                {
                    if (j + 1 < pathPixels.size())
                    {
                        int[] nxt = (int[])pathPixels.elementAt(j + 1);
                        cell2 = map.pixelToCellIndex(nxt[0], nxt[1]);
                        if (cell2[0] == markX && cell2[1] == markY)
                        {
                            v[0] += 4;
                            v[1] -= 2;
                        }
                    }
                }

                seg.addElement(v);
            }

            segments.addElement(seg);
            segBegin = i;
            prevTile = nextTile;
        }

        // Segments are simplified separately and emitted in order, each waypoint measured from the
        // previous emitted one, starting at the soldier.
        int prevX = (int)posX;
        int prevY = (int)posY;

        for (int s = 0; s < segments.size(); s++)
        {
            Vector seg = (Vector)segments.elementAt(s);
            simplifyPath(seg);
            for (int i = 0; i < seg.size(); i++)
            {
                // Straight diagonal legs move directly; others go through route planning.
                int[] pt = (int[])seg.elementAt(i);
                int dx2 = pt[0] - prevX;
                int dy2 = pt[1] - prevY;

                // Legs within 4 px of a 2:1 slope move directly: dx=20, dy=10 gives |10-10|=0 and
                // a move; dx=20, dy=0 gives 10 and a routed order whose last slot -1 lets opcode 1
                // pick its restriction from the facing when it runs.
                if (Math.abs(Math.abs(dx2 / 2) - Math.abs(dy2)) <= 4)
                {
                    pushMove(pt[0], pt[1], p2);
                }
                else
                {
                    addOrder(new int[] { 1, pt[0], pt[1], p2, -1 });
                }
                resultBuffer[0] = prevX = pt[0];
                resultBuffer[1] = prevY = pt[1];
            }

            // The door order carries the tile's column and row with its tick counter and duration
            // both 0.
            if (s < altTiles.size())
            {
                Tile t = (Tile)altTiles.elementAt(s);
                addOrder(new int[] { 19, t.x, t.y, 0, 0 });
            }
        }

        return resultBuffer;
    }

    private void init(int soldierType, int owner)
    {
        resetState();

        // Without a save record, id stays at the value resetState left untouched.
        if (game.record != null)
        {
            this.id = game.record.ints[11];
            boolean unique;

            // Advance the id counter until it is not used by any soldier.
            do
            {
                // The counter wraps with % Integer.MAX_VALUE, so from Integer.MAX_VALUE - 1 it
                // moves to 0. Only game.soldiers is searched, and the soldier's own id is the
                // counter value before the search.
                game.record.ints[11] = (game.record.ints[11] + 1) % Integer.MAX_VALUE;

                unique = true;
                for (int i = 0; i < game.soldiers.size() && unique; i++)
                {
                    if (((Soldier)game.soldiers.elementAt(i)).id == game.record.ints[11])
                    {
                        unique = false;
                    }
                }
            }
            while (!unique);
        }

        this.owner = owner;
        this.targetId = -1;
        this.altTargetId = -1;
        this.type = soldierType;
        this.pendingTarget = -1;
        // Must be set before initHistory, which copies it into lastDirection.
        this.direction = 2;
        this.orders = new Vector();
        this.insertIndex = -1;
        this.attackCooldown = 0;
        this.workTimer = 0;
        this.waitTimer = 0;

        // setMode also zeroes idleFrames and attackCooldown.
        this.setMode(0);

        // Records the current position as the first history sample, which for a new soldier is
        // whatever posX/posY hold at this point.
        this.initHistory();
    }

    /**
     * The third argument ends up in order[3], which opcode 0 reads as a speed in whole units
     * because no fifth slot is given.
     */
    private void pushMove(int x, int y, int tileType)
    {
        addOrder(new int[] { 0, x, y, tileType });
    }

    /**
     * Plans a full path with speed 0, which becomes the default 2.23, and a final-leg adjustment
     * of -3 passed to Game.clampStep.
     */
    private void pushAttack(int x, int y)
    {
        addOrder(new int[] { 2, x, y, 0, -3 });
    }

    // Insert order either at the tail or at the current insertion cursor.
    private void addOrder(int[] orderData)
    {
        // While an order runs, the cursor is 1: two addOrder calls land at positions 1 and 2,
        // ahead of older queued orders and in the order they were made.
        if (this.insertIndex == -1)
        {
            this.orders.addElement(orderData);
        }
        else
        {
            this.orders.insertElementAt(orderData, this.insertIndex);
            this.insertIndex++;
        }
    }

    /**
     * Clears expired markers, then restarts the counter when Game.isNewTarget accepts the index;
     * the chosen meter is zeroed for any index other than -1, even when the marker does not
     * change.
     */
    private void faceTarget(int counterIndex, int maxCount)
    {
        if (this.altCounter >= this.altLimit)
        {
            this.altTargetId = -1;
        }

        if (this.targetCounter >= this.targetLimit)
        {
            this.targetId = -1;
        }

        if (Game.isNewTarget(counterIndex, this.targetId))
        {
            this.targetId = counterIndex;
            this.targetLimit = maxCount;
            this.targetCounter = 0;
            this.idleTimer = 0;
        }

        if (counterIndex != -1)
        {
            game.meters[counterIndex] = 0;
        }
    }

    /**
     * A skill with no slot is always usable; otherwise the slot's counter must reach
     * cost*percent/100. Skill 4 uses slot 1 with cost 100, so percent 200 needs 200 ticks and
     * percent 100 needs 100.
     */
    private boolean canUseSkill(int skill, int percent)
    {
        int slot = skillIndex[skill];

        return slot == -1 || skillCosts[slot] * percent / 100 <= this.cooldowns[slot];
    }

    /**
     * Order layout {16, elapsed ticks, end tick}.
     */
    private void orderPublish(int duration)
    {
        addOrder(new int[] { 16, 0, duration });
    }

    /**
     * Order layout {18, elapsed ticks, skill}; a skill of -1 makes opcode 18 choose one by weight
     * when it first runs.
     */
    private void orderSkill(int skill)
    {
        addOrder(new int[] { 18, 0, skill });
    }

    private void orderSpendGold(int amount)
    {
        // Caps record.ints[15] at 999: with 997 stored and an amount of 5, only 2 points are added
        // and shown.
        int added = Game.min(amount, 999 - game.record.ints[15]);

        if (added > 0)
        {
            game.addPoints(added);
            int y = this.labelY - 6;
            // The popup sits 6 px above the label, and 18 px higher still while a marker is shown.
            int popupY = this.targetId != -1 ? y - 18 : y;
            game.showPointsPopup(this.labelX, popupY, added);
        }
    }

    /**
     * Leaves orders alone; gives fresh cooldown and display arrays, with pathData[0] = -1 meaning
     * no display.
     */
    public final void resetState()
    {
        this.pendingTarget = -1;
        this.targetId = -1;
        this.altTargetId = -1;
        this.insertIndex = -1;
        this.cooldowns = new int[5];
        this.pathData = new int[7];
        this.pathData[0] = -1;
    }

    // Execute queued orders until one needs more ticks.
    private boolean runOrders()
    {
        // Every case must either remove the head, in which case the next order runs in the same
        // tick, or return: true to continue next tick, false only for the stop order. A case that
        // does neither would spin on the same head.
        while (this.orders.size() > 0)
        {
            // Set for every order, so anything queued while it runs lands right behind the head
            // and runs next.
            this.insertIndex = 1;
            try
            {
                int[] order = this.firstOrder();
                int op = order[0];

            switch (op)
            {
                case 0: // Move directly.
                {
                    // order[4] == 1 means hundredths: 150 gives 1.5 px per tick.
                    float speed = order[3];
                    if (4 < order.length && order[4] == 1)
                    {
                        // Speed given in hundredths.
                        speed = (float)order[3] / (float)100;
                    }

                    float targetX = (float)order[1];
                    float targetY = (float)order[2];

                    boolean done = false;
                    // A speed from 0 up to but not including 0.1 falls back to 2.23, which is how
                    // moves queued with speed 0 get a usable pace.
                    if (0 <= speed && speed < 0.1F)
                    {
                        speed = 2.23F;
                    }

                    float dx = targetX - this.posX;
                    float dy = targetY - this.posY;

                    // A negative speed teleports, and the history count is zeroed so
                    // recordPosition does not mix samples from before the jump.
                    if (speed < 0)
                    {
                        // Negative speed jumps straight to the target.
                        this.posX = targetX;
                        this.posY = targetY;
                        this.historyCount = 0;
                        this.recordPosition();
                        done = true;
                    }
                    else
                    {
                        float distMag = dx * dx + dy * dy;
                        // 0.25 is half a pixel squared; inside it the move counts as finished
                        // without further velocity.
                        if (distMag < 0.25F)
                        {
                            // Considered arrived if already within tolerance.
                            done = true;
                        }
                        else
                        {
                            float dist = (float)Math.sqrt(distMag);
                            if (dist < speed)
                            {
                                if (4096.0F * distMag > 2.1474836E9F || 4096.0F * distMag < -2.1474836E9F)
                                {
                                    throw new IllegalArgumentException();
                                }
                                if (distMag == Float.NaN || distMag == Float.POSITIVE_INFINITY || distMag == Float.NEGATIVE_INFINITY)
                                {
                                    throw new IllegalArgumentException();
                                }
                                if ((int)(4096.0F * distMag) >= 0)
                                {
                                    // Once closer than one step, the step is shortened to the
                                    // remaining distance so the soldier lands on the target
                                    // instead of overshooting it; the checks above throw on a
                                    // squared distance out of range.
                                    speed = (float)Math.sqrt(distMag);
                                }
                            }

                            // The velocity has length speed along the direction to the target,
                            // e.g. dx=3, dy=4, speed 2.23 gives (1.338, 1.784); update applies it
                            // after this method returns, and the order stays at the head until
                            // within half a pixel.
                            this.velX = speed * dx / dist;
                            this.velY = speed * dy / dist;
                        }
                    }

                    if (done)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 1: // Route to destination.
                {
                    // order[4] of 1 forces the restricted route; -1 decides from the facing,
                    // restricting when facing 1 or 3.
                    boolean restricted = order[4] == 1;

                    if (order[4] == -1)
                    {
                        restricted = this.direction == 3 || this.direction == 1;
                    }

                    int curX = (int)this.posX;
                    int curY = (int)this.posY;
                    int destX = order[1];
                    int destY = order[2];
                    int speed = order[3];

                    // Game.planRoute yields an intermediate point; a move to it is queued unless
                    // it is where the soldier already stands, then a move to the destination
                    // unless the point already is the destination. Both land behind the head,
                    // which is then removed, so they run next.
                    int[] nextStep = game.planRoute(curX, curY, destX, destY, restricted);
                    if (nextStep[0] != curX || nextStep[1] != curY)
                    {
                        this.pushMove(nextStep[0], nextStep[1], speed);
                    }

                    if (nextStep[0] != destX || nextStep[1] != destY)
                    {
                        this.pushMove(destX, destY, speed);
                    }

                    this.orders.removeElementAt(0);
                }
                break;
                case 2: // Plan a full path to the target.
                {
                    // planPath inserts its orders behind this head through the cursor, so the
                    // planned path runs before any older orders.
                    this.planPath(order[1], order[2], order[3], order[4]);
                    this.orders.removeElementAt(0);
                }
                break;
                case 3: // Change facing.
                {
                    this.direction = order[1];
                    this.orders.removeElementAt(0);
                }
                break;
                case 4: // Change mode.
                {
                    // A flag of 1 goes through setMode, which also zeroes idleFrames and
                    // attackCooldown; otherwise only the mode field changes.
                    if (order[2] == 1)
                    {
                        this.setMode(order[1]);
                    }
                    else
                    {
                        this.mode = order[1];
                    }
                    if (this.orders.size() > 0)
                    {
                        this.orders.removeElementAt(0);
                    }
                }
                break;
                case 5: // Stop processing.
                    // The stop order is never removed: it stays at the head, update then applies
                    // no movement, and decideNextOrder reports false.
                    return false;
                case 6: // Wait for the given number of ticks.
                {
                    // With order[2] == 1 the walk frame counter is held at 0 while waiting; a
                    // count of 3 returns on two ticks and is removed on the third, where the next
                    // order then starts.
                    if (order[2] == 1)
                    {
                        this.idleFrames = 0;
                    }
                    if (--order[1] <= 0)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 7:
                {
                    int a0 = order[1];
                    int a1 = order[2];
                    int a2 = order[3];

                    // Slots 1 to 3 are the meter index, counter limit and delay for
                    // setTargetWithTimer.
                    this.setTargetWithTimer(a0, a1, a2);

                    this.orders.removeElementAt(0);
                }
                break;
                case 8: // Change student state.
                {
                    // Opcodes that use currentActor need owner other than -1.
                    this.currentActor().setState(order[1]);
                    this.orders.removeElementAt(0);
                }
                break;
                case 9: // Show dialogue.
                {
                    // The owner is stored in record.ints[6] before the message opens; the text
                    // joins record.strings[0] and the student's name with a tab character (char
                    // 9).
                    game.record.ints[6] = this.owner;
                    game.showMessage(order[1], game.record.strings[0] + (char)9 + currentActor().name, (int[])null);
                    this.orders.removeElementAt(0);
                }
                break;
                case 10: // Overwrite energy mask.
                {
                    this.energy = order[1];
                    this.orders.removeElementAt(0);
                }
                break;
                case 11: // OR onto energy mask.
                {
                    this.energy = BitUtil.union(this.energy, order[1]);
                    this.orders.removeElementAt(0);
                }
                break;
                case 12: // Clear bits from energy mask.
                {
                    this.energy = BitUtil.andNot(this.energy, order[1]);
                    this.orders.removeElementAt(0);
                }
                break;
                case 13: // Step onto the building under the soldier.
                {
                    // On the first tick the building under the soldier becomes targetTile;
                    // order[1] then counts ticks from 1.
                    if (order[1] == 0)
                    {
                        this.targetTile = this.currentCell().getBuilding();
                    }

                    order[1]++;
                    if (this.targetTile.hasFlag(128))
                    {
                        // Without flag 32 the soldier steps on at once: it faces the building's
                        // rotation, is pushed back 10 px in x and 5 px in y along Game.DIRS for
                        // that facing, and enters mode 1.
                        if (!this.targetTile.hasFlag(32))
                        {
                            this.direction = this.targetTile.getRotation();
                            this.posX += (float)(Game.DIRS[this.direction][0] * 2 * -5);
                            this.posY += (float)(Game.DIRS[this.direction][1] * 1 * -5);
                            this.setMode(1);

                            this.orders.removeElementAt(0);
                            break;
                        }

                        // Ticks 1 to 3 move the building's progress[1] up through
                        // Tween.interpolate and ticks 4 to 7 bring it back; at tick 5 the soldier
                        // faces the building and enters mode 1.
                        if (order[1] >= 0 && order[1] <= 3)
                        {
                            this.targetTile.progress[1] = Tween.interpolate(0, 3, 3, order[1], 80);
                        }
                        if (4 <= order[1] && order[1] <= 7)
                        {
                            this.targetTile.progress[1] = Tween.interpolate(3, 0, 3, order[1] - 4, -80);
                        }
                        if (order[1] == 5)
                        {
                            this.direction = this.targetTile.getRotation();
                            this.setMode(1);
                        }
                        // From tick 5 on, mode 1 pins the position to the building's anchor plus
                        // its offset 0 each tick.
                        if (this.mode == 1)
                        {
                            int[] anchor = this.targetTile.tile.getLayers();
                            int[] off = this.targetTile.getOffsetFor(0);
                            this.posX = (float)(anchor[0] + off[0]);
                            this.posY = (float)(anchor[1] + off[1]);
                        }
                    }

                    // The order lasts seven ticks even for buildings without flag 128, which get
                    // no animation.
                    if (order[1] >= 7)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 14: // Step off the target building.
                {
                    // Reads targetTile as left by opcode 13 or by restoreTiles, so it must be set
                    // before this order runs.
                    order[1]++;
                    if (this.targetTile.hasFlag(128))
                    {
                        if (order[1] >= 0 && order[1] <= 3)
                        {
                            this.targetTile.progress[1] = Tween.interpolate(0, 3, 3, order[1], 80);
                        }

                        // At tick 5 the soldier is placed on the building's anchor and returns to
                        // mode 0; until then it stays pinned with getOffset().
                        if (order[1] == 5)
                        {
                            int[] anchor = this.targetTile.tile.getLayers();
                            this.posX = (float)anchor[0];
                            this.posY = (float)anchor[1];
                            this.setMode(0);
                        }

                        if (this.mode == 1)
                        {
                            int[] base = this.targetTile.tile.getLayers();
                            int[] off = this.targetTile.getOffset();
                            this.posX = (float)(base[0] + off[0]);
                            this.posY = (float)(base[1] + off[1]);
                        }
                    }

                    // On tick 8 the building's progress[0] becomes 5 and the order ends.
                    if (order[1] >= 8)
                    {
                        this.targetTile.progress[0] = 5;
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;

                case 17: // Work on the magazine pages.
                case 15: // Work routine.
                {
                    // Layout shared with think's {op, 0, duration, 0, 0, 0, 0, 0}: [1] elapsed,
                    // [2] end tick, [3] 0 normal or 2 bonus, [4] bonus ticks, [5] slot, [6] delta,
                    // [7] spin level.
                    Student me = currentActor();

                    if (order[3] == 2)
                    {
                        // Bonus phase: roll for extra gains every other tick.
                        order[4]++;

                        // Bonus rolls happen on even ticks from 20 to 58; at tick 60 the state
                        // returns to normal work.
                        if (20 <= order[4])
                        {
                            if (order[4] % 2 == 0 && order[4] < 60)
                            {
                                int slot = order[5];
                                int bonusThreshold = order[6];
                                int spinLevel = order[7];

                                if (spinLevel <= 2)
                                {
                                    // Early spins get an easier threshold: +30 up to spin 2, +15
                                    // up to spin 5.
                                    bonusThreshold += 30;
                                }
                                else if (spinLevel <= 5)
                                {
                                    bonusThreshold += 15;
                                }

                                // Worked case: delta 10 at spin 0 gives a threshold of 40, in the
                                // 21 to 45 band: (40-20)*6/25+10 = 14, so a spin lands when roll
                                // is below 14.
                                int roll = MathUtils.randomInt(100) / 2;
                                boolean criticalNeeded = false;

                                if (bonusThreshold <= 20)
                                {
                                    criticalNeeded = roll < bonusThreshold / 5 + 5;
                                }
                                else if (bonusThreshold <= 45)
                                {
                                    bonusThreshold -= 20;
                                    criticalNeeded = roll < bonusThreshold * 6 / 25 + 10;
                                }
                                else if (bonusThreshold <= 100)
                                {
                                    bonusThreshold -= 45;
                                    criticalNeeded = roll < bonusThreshold * 7 / 55 + 16;
                                }
                                else if (bonusThreshold <= 150)
                                {
                                    bonusThreshold -= 100;
                                    criticalNeeded = roll < bonusThreshold * 6 / 50 + 23;
                                }
                                else if (bonusThreshold <= 230)
                                {
                                    bonusThreshold -= 150;
                                    criticalNeeded = roll < bonusThreshold * 10 / 80 + 29;
                                }
                                else
                                {
                                    criticalNeeded = roll < 40;
                                }

                                // From tick 40 a spin is forced if none has landed yet, so a bonus
                                // phase always yields something.
                                if (criticalNeeded || (40 <= order[4] && spinLevel == 0))
                                {
                                    int spinGain;

                                    // Larger gains come with higher spin levels; the gain is added
                                    // to the level and merged into the running display through
                                    // planStep.
                                    if (order[7] < 2)
                                    {
                                        spinGain = 1;
                                    }
                                    else if (order[7] < 7)
                                    {
                                        spinGain = MathUtils.randomInt(2) + 1;
                                    }
                                    else if (order[7] < 14)
                                    {
                                        spinGain = MathUtils.randomInt(2) + 2;
                                    }
                                    else
                                    {
                                        spinGain = MathUtils.randomInt(3) + 2;
                                    }

                                    order[7] += spinGain;
                                    planStep(slot, spinGain, true);
                                }
                            }
                            if (60 <= order[4])
                            {
                                order[3] = 0;
                            }
                        }

                        order[1]++;
                        order[2]++;
                        return true;
                    }
                    else
                    {
                        // While pending, each tick uses one round and pushes the end tick back by
                        // one, so pending rounds do not eat into the work duration.
                        if (me.pending)
                        {
                            me.roundCount--;
                            order[2]++;
                        }

                        // Adds the student's grade each tick, so grade 50 reaches 2000 after 40
                        // ticks; a pending student whose rounds run out triggers too.
                        this.workTimer += me.grade;

                        if (this.workTimer >= 2000 || (me.pending && me.roundCount <= 0))
                        {
                            int queueId;
                            int delta;

                            this.workTimer = 0;

                            queueId = delta = 0;
                            if (op == 15)
                            {
                                queueId = MathUtils.randomInt(3);
                                delta = me.calcBonus(queueId);
                            }
                            else if (op == 17)
                            {
                                // Weights each filled page entry: below capacity 1100 -
                                // level*100/capacity (level 2 of 4 gives 1050), full and at max
                                // level 0, full otherwise 100; empty entries stay -1.
                                int[][] entries = game.magazine.pageStats;
                                int[] weights = new int[entries.length];
                                MathUtils.fill(weights, -1);

                                int maxWeight = 0;
                                for (int i = 0; i < weights.length; i++)
                                {
                                    if (entries[i][0] == -1)
                                    {
                                        continue;
                                    }

                                    CityFacility fac = game.cityFacilities[entries[i][0]];
                                    int level = entries[i][1];

                                    if (level < fac.capacityAt())
                                    {
                                        weights[i] = 100 - level * 100 / fac.capacityAt() + 1000;
                                    }
                                    else if (fac.isMaxLevel())
                                    {
                                        weights[i] = 0;
                                    }
                                    else
                                    {
                                        weights[i] = 100;
                                    }

                                    if (maxWeight < weights[i])
                                    {
                                        maxWeight = weights[i];
                                    }
                                }

                                // Only entries with the highest weight are candidates, so the
                                // least filled page wins; the queue id is the entry index plus
                                // 100.
                                Vector eligible = new Vector();
                                for (int i = 0; i < weights.length; i++)
                                {
                                    if (weights[i] >= maxWeight)
                                    {
                                        eligible.addElement(new Integer(i));
                                    }
                                }

                                // When every entry is empty, maxWeight stays 0, no -1 weight
                                // qualifies, and the order is dropped.
                                if (eligible.size() == 0)
                                {
                                    this.orders.removeElementAt(0);
                                    break;
                                }

                                queueId = ((Integer)eligible.elementAt(MathUtils.randomInt(eligible.size()))).intValue() + 100;
                                delta = me.calcBonus(queueId);
                            }

                            // Gain grows with delta in bands: up to 15 gives 1 (2 when outcome is
                            // at most 20); up to 25 gives 1, 2 or 3, or 0 above 93. For delta 35,
                            // d is 10 and an outcome of 50 gives MathUtils.randomInt(2)+3.
                            int gain = 0;
                            int outcome = MathUtils.randomInt(100);
                            if (delta <= 15)
                            {
                                gain = 1;
                                if (outcome <= 20)
                                {
                                    gain = 2;
                                }
                            }
                            else if (delta <= 25)
                            {
                                if (outcome <= 31)
                                {
                                    gain = 1;
                                }
                                else if (outcome <= 62)
                                {
                                    gain = 2;
                                }
                                else if (outcome <= 93)
                                {
                                    gain = 3;
                                }
                            }
                            else if (delta <= 45)
                            {
                                int d = delta - 25;
                                if (outcome <= 10)
                                {
                                    gain = MathUtils.randomInt(2) + 1;
                                }
                                else if (outcome <= 30)
                                {
                                    gain = MathUtils.randomInt(2) + 2;
                                }
                                else if (outcome <= 85)
                                {
                                    gain = MathUtils.randomInt(d * 3 / 20 + 1) + 3;
                                }
                            }
                            else if (delta <= 70)
                            {
                                int d = delta - 45;
                                if (outcome <= 10)
                                {
                                    gain = MathUtils.randomInt(2) + 2;
                                }
                                else if (outcome <= 30)
                                {
                                    gain = MathUtils.randomInt(2) + 4;
                                }
                                else if (outcome <= 85)
                                {
                                    gain = MathUtils.randomInt(d * 3 / 25 + 1) + 5;
                                }
                            }
                            else
                            {
                                int d = delta - 70;
                                if (outcome <= 10)
                                {
                                    gain = MathUtils.randomInt(3) + 3;
                                }
                                else if (outcome <= 30)
                                {
                                    gain = MathUtils.randomInt(4) + 5;
                                }
                                else if (outcome <= 80)
                                {
                                    gain = MathUtils.randomInt(d / 6 + 1) + 7;
                                }
                            }

                            int state;

                            if (gain == -1)
                            {
                                gain = 0;
                                state = 2;
                            }
                            else
                            {
                                state = 0;
                            }

                            // A pending student always enters the bonus phase.
                            if (me.pending)
                            {
                                state = 2;
                            }

                            int researchMkv = me.calcValue(1);
                            int difficulty;

                            // difficulty is a percent chance of moving the gain to queue 3; a
                            // student below a total of 6 adds (6-total)*10/4, so a total of 2 adds
                            // 10.
                            if (researchMkv <= 25)
                            {
                                difficulty = 15;
                            }
                            else if (researchMkv <= 50)
                            {
                                difficulty = 13;
                            }
                            else if (researchMkv <= 100)
                            {
                                difficulty = 10;
                            }
                            else if (researchMkv <= 250)
                            {
                                difficulty = 8;
                            }
                            else
                            {
                                difficulty = 7;
                            }

                            if (me.total < 6)
                            {
                                difficulty += (6 - me.total) * 10 / 4;
                            }

                            // Queue 3 takes about half the gain, at least 1: gain 9 becomes 4,
                            // gain 7 becomes 3 and then 4 on a coin flip, and the result is capped
                            // at 6.
                            if (MathUtils.randomInt(100) < difficulty)
                            {
                                queueId = 3;
                                gain = Game.max(gain / 2, 1);
                                if (gain % 2 == 1)
                                {
                                    if (MathUtils.randomInt(2) == 0)
                                    {
                                        gain++;
                                    }
                                }

                                if (gain > 6)
                                {
                                    gain = 6;
                                }
                            }

                            // Entering state 2 resets the bonus fields, opens an empty merged
                            // display and returns; a pending student is cleared and given at least
                            // 40 more ticks.
                            order[3] = state;
                            if (state == 2)
                            {
                                order[4] = 0;
                                order[5] = queueId;
                                order[6] = delta;
                                order[7] = 0;
                                this.planStep(queueId, 0, true);

                                if (me.pending)
                                {
                                    me.pending = false;

                                    if (order[1] >= order[2] - 40)
                                    {
                                        order[2] = order[1] + 40;
                                    }
                                }
                                return true;
                            }
                            else
                            {
                                // In normal state the gain is scored and shown at once, without
                                // merging.
                                this.planStep(queueId, gain, false);
                            }
                        }

                        // Working costs 10 balance on roughly one tick in six.
                        if (MathUtils.randomInt(6) == 0)
                        {
                            me.addBalance(-10);
                        }
                        order[1]++;

                        // Continues until the end tick while the student has total left, is
                        // pending, or is in the bonus phase.
                        if (order[1] < order[2] && (me.total > 0 || me.pending || order[3] != 0))
                        {
                            return true;
                        }
                        else
                        {
                            this.orders.removeElementAt(0);
                        }
                    }
                }
                break;
                case 16: // Publish, consuming score slot 3.
                {
                    Student me = currentActor();
                    // Progress is made when score slot 3 plus 5 reaches a roll, or always once it
                    // is 15 or more; with slot 3 at 2, the roll is compared with 7.
                    if (game.magazine.scores[3] + 5 >= MathUtils.randomInt(20) || game.magazine.scores[3] >= 15)
                    {
                        this.workTimer += me.calcScore();
                    }
                    // Each 2000 points of accumulated score spawn an effect and remove one unit
                    // from slot 3 while it is positive.
                    if (this.workTimer >= 2000)
                    {
                        Magazine cal = game.magazine;
                        if (cal != null)
                        {
                            if (cal.scores[3] > 0)
                            {
                                game.spawnEffect((int)this.posX, (int)this.posY, this.currentActor().weight + 44);

                                cal.adjustScore(3, -1);
                            }
                        }

                        this.workTimer = 0;
                    }

                    // With a marker shown, nearly empty slot 3 and total of at least 2, the marker
                    // may switch to meter 15.
                    if (this.targetId != -1)
                    {
                        if (game.magazine.scores[3] <= 2 && me.total >= 2)
                        {
                            if (game.meters[15] > 400 && MathUtils.randomInt(2) == 0)
                            {
                                this.setTargetWithTimer(15, 20, 40);
                            }
                        }
                    }

                    // Publishing costs 5 balance each tick and ends at the end tick or once the
                    // student's total reaches 0.
                    me.addBalance(-5);
                    order[1]++;

                    if (order[1] < order[2] && me.total > 0)
                    {
                        return true;
                    }
                    else
                    {
                        this.orders.removeElementAt(0);
                    }
                }
                break;
                case 18: // Use a skill (-1 picks one at random).
                {
                    Student me = currentActor();

                    if (order[2] == -1)
                    {
                        // Build weighted candidate list from the remaining total.
                        Vector choices = new Vector();

                        // Total as a percent of calcValue(0): total 4 of 10 gives 40, which takes
                        // the first tier.
                        int hormony = me.total * 100 / me.calcValue(0);
                        if (choices.size() == 0)
                        {
                            if (hormony < 50)
                            {
                                int chance = 0;
                                if (me.total < 2)
                                {
                                    chance = 90;
                                }
                                else if (me.total < 3)
                                {
                                    chance = 60;
                                }
                                else if (me.total < 4)
                                {
                                    chance = 40;
                                }
                                else if (me.total < 5)
                                {
                                    chance = 20;
                                }

                                if (MathUtils.randomInt(100) < chance)
                                {
                                    if (this.canUseSkill(5, 100))
                                    {
                                        choices.addElement(new int[] { 5, 100 });
                                    }
                                }
                            }
                        }

                        if (choices.size() == 0)
                        {
                            if (hormony < 90)
                            {
                                int chance = 0;
                                if (me.total < 4)
                                {
                                    chance = 90;
                                }
                                else if (me.total < 8)
                                {
                                    chance = 75;
                                }
                                else if (me.total < 12)
                                {
                                    chance = 60;
                                }
                                else if (me.total < 16)
                                {
                                    chance = 45;
                                }
                                else if (me.total < 20)
                                {
                                    chance = 30;
                                }

                                if (MathUtils.randomInt(100) < chance)
                                {
                                    if (this.canUseSkill(2, 100))
                                    {
                                        choices.addElement(new int[] { 2, 100 });
                                    }
                                    if (this.canUseSkill(3, 100))
                                    {
                                        choices.addElement(new int[] { 3, 100 });
                                    }
                                    if (this.canUseSkill(4, 100))
                                    {
                                        // Skill 4's weight comes from Tween.interpolate over
                                        // hormony - 50; the other two enter at weight 100.
                                        choices.addElement(new int[] { 4, Tween.interpolate(400, 100, 50, hormony - 50, 0) });
                                    }
                                }
                            }
                        }

                        if (choices.size() == 0)
                        {
                            // Above both tiers the weights come from interpolating hormony - 80,
                            // halved for skills 2 and 3, while skill 0 always weighs 100.
                            hormony -= 80;
                            int amt = Tween.interpolate(100, 0, 20, hormony, 0);
                            if (this.canUseSkill(2, 100))
                            {
                                choices.addElement(new int[] { 2, amt / 2 });
                            }
                            if (this.canUseSkill(3, 100))
                            {
                                choices.addElement(new int[] { 3, amt / 2 });
                            }

                            if (this.canUseSkill(1, 100))
                            {
                                choices.addElement(new int[] { 1, amt });
                            }
                            if (this.canUseSkill(0, 100))
                            {
                                choices.addElement(new int[] { 0, 100 });
                            }
                        }

                        // Weighted selection of the next skill.
                        int sum = 0;

                        for (int i = 0; i < choices.size(); i++)
                        {
                            sum += ((int[])choices.elementAt(i))[1];
                        }
                        int roll = MathUtils.randomInt(sum);
                        int running = 0;

                        for (int i = 0; i < choices.size(); i++)
                        {
                            int[] pick = (int[])choices.elementAt(i);
                            running += pick[1];
                            if (roll < running)
                            {
                                order[2] = pick[0];
                                break;
                            }
                        }
                    }

                    // Resetting the slot means canUseSkill must see it recharge before this skill
                    // is chosen again.
                    if (skillIndex[order[2]] != -1)
                    {
                        // Restart the cooldown of the used skill.
                        this.cooldowns[skillIndex[order[2]]] = 0;
                    }
                    // The skill order lasts 40 ticks, 20 for skill 0, 70 for skill 4 and 80 for
                    // skill 5.
                    int ticks = 40;
                    if (order[2] == 0)
                    {
                        ticks = 20;
                    }
                    if (order[2] == 4)
                    {
                        ticks = 70;
                    }
                    if (order[2] == 5)
                    {
                        ticks = 80;
                    }
                    // Halfway point check: with nearly no total and no marker, meter 16 may be
                    // scheduled, always above 1000 and one time in three above 400.
                    if (order[1] == 20)
                    {
                        if (me.total <= 1 && this.targetId == -1)
                        {
                            if (game.meters[16] > 1000 || (game.meters[16] > 400 && MathUtils.randomInt(3) == 0))
                            {
                                this.scheduleOrder(16);
                            }
                        }
                    }

                    order[1]++;
                    if (order[1] < ticks)
                    {
                        return true;
                    }
                    else
                    {
                        this.orders.removeElementAt(0);
                    }
                }
                break;
                case 19: // Open the building on the given tile.
                {
                    // order[1] is the tile column and order[2] the row; order[3] counts ticks and
                    // order[4] is the duration, 0 when queued by planPath.
                    Tile f = game.tileMap.tiles[order[2]][order[1]];
                    Building building = f.getBuilding();
                    if (order[3] == 0)
                    {
                        int dir = building.getRotation();
                        int dx = building.tile.terrain + 8;
                        int dy = building.tile.elevation;
                        int[] s = Game.DIRS[(dir - 1 + 4) % 4];

                        // Face the building depending on which side of its edge we stand.
                        this.direction = ralrarex.android.geometry.MathUtils.orientation(this.posX, this.posY, dx, dy, dx + s[0] * 2, dy + s[1] * 1) == 1 ? (dir + 2) % 4 : dir;

                        // A building whose progress[1] is 0 extends the order to 6 ticks and
                        // delays the opening until tick 4; otherwise it opens at once and ends
                        // after this tick.
                        if (building.progress[1] == 0)
                        {
                            order[4] = 6;
                        }
                    }

                    if (order[4] == 0 || order[3] == 3)
                    {
                        // The sound plays only when progress[0] was still 0, so an already open
                        // building stays silent.
                        if (building.progress[0] == 0)
                        {
                            if (building.type.recordId == 12)
                            {
                                game.playSound(25);
                            }
                            else
                            {
                                game.playSound(15);
                            }
                        }

                        // Record 12 buildings keep their progress[1] but cap it at 5; all others
                        // have both progress values set to 1.
                        if (building.type.recordId == 12)
                        {
                            building.progress[0] = 1;

                            if (building.progress[1] > 5)
                            {
                                building.progress[1] = 5;
                            }
                        }
                        else
                        {
                            building.progress[0] = 1;
                            building.progress[1] = 1;
                        }
                    }

                    order[3]++;
                    if (order[3] < order[4])
                    {
                        return true;
                    }
                    else
                    {
                        // If a step-on order (13) is queued and no marker is shown, the building
                        // type, chosen by record.ints[23], may set meter 2 or 18; a ready student
                        // consumes its ready flag here.
                        if (this.indexOfOrder(13) != -1)
                        {
                            if (this.targetId == -1)
                            {
                                int type = 0;
                                if (game.record.ints[23] == 1)
                                {
                                    if (building.type.type == 10)
                                    {
                                        type = 1;
                                    }
                                }
                                else if (building.type.type == 9)
                                {
                                    type = 1;
                                }

                                if (type != 0)
                                {
                                    Student me = currentActor();

                                    if (me.ready)
                                    {
                                        if (game.meters[18] > 60)
                                        {
                                            this.setTargetWithTimer(2, 20, 10);
                                        }

                                        me.ready = false;
                                    }
                                    else if (game.meters[18] > 1000 || (game.meters[18] > 100 && MathUtils.randomInt(3) == 0))
                                    {
                                        this.setTargetWithTimer(18, 20, 10);
                                    }
                                }
                            }
                        }

                        // A queued retreat order marks meter 19 when no marker is shown.
                        if (this.indexOfOrder(27) != -1)
                        {
                            if (this.targetId == -1)
                            {
                                this.setTargetWithTimer(19, 20, 10);
                            }
                        }

                        this.orders.removeElementAt(0);
                    }
                }
                break;

                case 20: // Set up a new magazine issue.
                {
                    if (order[1] == 0)
                    {
                        Magazine magazine = game.newMagazine();
                        magazine.periodStart = 0;
                        magazine.periodEnd = 160;
                        int encode = magazine.periodEnd;

                        // periodEnd is 160 and 160*540 is 86400, so with a non-negative
                        // record.ints[3] the test below passes and the day advances by two in
                        // total.
                        int extra = game.record.ints[3] + encode * 540;
                        int year = game.record.ints[0];
                        int month = game.record.ints[1];
                        int day = game.record.ints[2] + 1;

                        if (extra >= 86400)
                        {
                            day++;
                        }

                        // Four days per month and twelve months per year: year 2, month 11, day 3
                        // becomes day 5, then month 12 day 1, then month 0 of year 3, giving price
                        // 3001.
                        if (day >= 4)
                        {
                            month += day / 4;
                            day = day % 4;

                            if (month >= 12)
                            {
                                month = month % 12;
                                year += 1;
                            }
                        }
                        magazine.price = month * 10 + year * 1000 + day;
                        magazine.setType(3);
                        magazine.records = new Vector();
                        magazine.addRecord(2, 0, 60, 26, 0);
                        magazine.addRecord(0, 0, 80, 4, 0);

                        if (magazine.issueNumber == 1)
                        {
                            game.record.ints[84] = magazine.price;
                        }

                        game.hud.showPanel(100);
                    }

                    // The order lasts 200 ticks, then returns the soldier to mode 0.
                    order[1]++;
                    if (order[1] >= 200)
                    {
                        this.setMode(0);
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 21: // Idle until timer expires.
                {
                    this.currentActor();

                    // Opcodes 21 and 22 both wait order[2] ticks; they differ only in the frames
                    // setTargetTile draws for them.
                    order[1]++;
                    if (order[1] >= order[2])
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 22: // Idle until timer expires.
                {
                    this.currentActor();

                    order[1]++;
                    if (order[1] >= order[2])
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 23: // Open the magazine category screen.
                {
                    // Without an active magazine the order is discarded at once.
                    if (!game.isMagazineActive())
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        order[1]++;
                        // On tick 1 the soldier found by game.findSoldier(1), if in mode 1, drops
                        // its orders and waits 60 ticks.
                        if (order[1] == 1)
                        {
                            Soldier teammate = game.findSoldier(1);

                            if (teammate != null)
                            {
                                if (teammate.mode == 1)
                                {
                                    teammate.clearOrders();
                                    teammate.orderSkillA(60);
                                }
                            }
                        }
                        // On tick 10 a random category is announced, the category menu opens with
                        // the magazine, this student and that category selected, and the order
                        // ends.
                        if (order[1] == 10)
                        {
                            int position = MathUtils.randomInt(3);

                            game.record.ints[6] = this.owner;
                            game.showMessage(181, Magazine.categoryNames[position]);
                            MenuScreen menu = new MenuScreen(78);
                            menu.magazine = game.magazine;
                            menu.currentEntry = this.currentActor();
                            menu.selectedIndex = position;
                            Game.openScreen(menu);

                            this.orders.removeElementAt(0);
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
                break;
                case 24: // Confront another soldier working at a building.
                {
                    // Layout {24, tick, victim, phase, column, row}; the order ends if the victim
                    // is gone, left mode 1, moved off the recorded building, or after 200 ticks.
                    Soldier victim = game.findSoldier(order[2]);
                    int distance = victim == null ? 0 : victim.currentTileCoords()[0] - this.currentTileCoords()[0];

                    if (victim == null || victim.mode != 1 || victim.currentTile != game.tileMap.tiles[order[5]][order[4]].getBuilding() || order[1] >= 200)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        // Faces the victim horizontally from the difference in tile columns; equal
                        // columns keep the current facing.
                        if (distance > 0)
                        {
                            this.direction = 1;
                        }
                        else if (distance < 0)
                        {
                            this.direction = 3;
                        }

                        order[1]++;

                        if (order[3] == 0)
                        {
                            // From tick 5, every fifth tick checks the victim; a victim waiting
                            // (21 or 26) or in a bonus phase is left alone until a later check.
                            if (order[1] >= 5)
                            {
                                if (order[1] % 5 == 0)
                                {
                                    boolean stillClimbing = true;
                                    int[] pOrder = victim.firstOrder();
                                    if (pOrder != null)
                                    {
                                        if (pOrder[0] == 21)
                                        {
                                            stillClimbing = false;
                                        }
                                        if (pOrder[0] == 26)
                                        {
                                            stillClimbing = false;
                                        }
                                    }
                                    if (victim.isRetreating())
                                    {
                                        stillClimbing = false;
                                    }

                                    if (stillClimbing)
                                    {
                                        order[3] = 1;

                                        // A busy victim gets the reaction at the very front
                                        // through insertIndex 0; a victim only waiting or working
                                        // has its queue cleared. Either way the reaction becomes
                                        // its head.
                                        if (!victim.isIdleNow() && pOrder[0] != 17 && pOrder[0] != 15 && pOrder[0] != 16)
                                        {
                                            // Insert the reaction ahead of the current orders.
                                            victim.insertIndex = 0;
                                        }
                                        else
                                        {
                                            victim.clearOrders();
                                        }

                                        // The reaction frame is 16 or 17 depending on the victim's
                                        // facing relative to this soldier's side, plus 2 when the
                                        // victim's attackBonus is non-zero; setTargetTile draws
                                        // opcode 25 with this frame.
                                        int leaveType = 0;
                                        if (this.direction == 1)
                                        {
                                            if (victim.direction != 0)
                                            {
                                                leaveType = 16;
                                            }
                                            else
                                            {
                                                leaveType = 17;
                                            }
                                        }
                                        else if (this.direction == 3)
                                        {
                                            if (victim.direction == 0)
                                            {
                                                leaveType = 16;
                                            }
                                            else
                                            {
                                                leaveType = 17;
                                            }
                                        }

                                        if (victim.attackBonus() != 0)
                                        {
                                            leaveType += 2;
                                        }

                                        victim.addOrder(new int[] { 25, 0, this.owner, leaveType });

                                        this.scheduleOrder(8);
                                    }
                                }
                            }

                            // Phase 0 never removes the order; after a successful check phase 1
                            // counts up to 60 ticks and ends.
                            return true;
                        }
                        else
                        {
                            order[3]++;
                            if (order[3] >= 60)
                            {
                                this.orders.removeElementAt(0);
                            }
                            else
                            {
                                return true;
                            }
                        }
                    }
                }
                break;
                case 25: // React to the confrontation.
                {
                    // Layout {25, tick, confronter, frame}; the reaction ends as soon as the
                    // confronter is gone or its head is no longer a confrontation.
                    Soldier thug = game.findSoldier(order[2]);

                    if (thug == null || thug.currentOrderType() != 24)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        this.waitTimer = 0;

                        order[1]++;
                        // At tick 40 the result is settled: an opponent with flag 128 sends this
                        // soldier to meter 17 and the confronter to meter 7; otherwise flag 64 on
                        // either side forces the last outcome, and a roll below 25 gives meter 9,
                        // below 75 meter 10 with randomInt(3)+1 points, else meter 11 with
                        // randomInt(3)+3 points.
                        if (order[1] == 40)
                        {
                            int a = MathUtils.randomInt(100);
                            Student me = currentActor();
                            Student opponent = thug.currentActor();
                            if (opponent.hasFlag(128))
                            {
                                this.scheduleOrder(17);
                                thug.setTargetWithTimer(7, 20, 25);
                            }
                            else
                            {
                                if (me.hasFlag(64) || opponent.hasFlag(64))
                                {
                                    a = 100;
                                }

                                if (a < 25)
                                {
                                    this.scheduleOrder(9);
                                }
                                else if (a < 75)
                                {
                                    this.scheduleOrder(10);
                                    this.orderSpendGold(MathUtils.randomInt(3) + 1);
                                }
                                else
                                {
                                    this.scheduleOrder(11);
                                    this.orderSpendGold(MathUtils.randomInt(3) + 3);
                                }
                            }

                            game.hud.shake(5);
                        }
                        if (order[1] >= 60)
                        {
                            this.orders.removeElementAt(0);
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
                break;
                case 26: // Wait order[2] * 14 ticks.
                {
                    order[1]++;
                    // orderShortWait's 2 units give 28 ticks.
                    if (order[1] >= order[2] * 14)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 27: // Retreat.
                {
                    order[1]++;
                    // Tick 1 stops the soldier from game.findSoldier(1) if it is in mode 1 and
                    // makes it wait 20 ticks; tick 10 plays a sound and opens dialog 21 for this
                    // owner, and tick 11 plays another.
                    if (order[1] == 1)
                    {
                        Soldier thug = game.findSoldier(1);

                        if (thug != null)
                        {
                            if (thug.mode == 1)
                            {
                                thug.clearOrders();
                                thug.orderSkillA(20);
                            }
                        }
                    }
                    if (order[1] == 10)
                    {
                        game.playSound(330);

                        MenuScreen dlg = new MenuScreen(21);
                        dlg.itemIds = new int[] { this.owner };
                        Game.openScreen(dlg);
                    }
                    if (order[1] == 11)
                    {
                        game.playSound(331);
                    }
                    if (order[1] >= 15)
                    {
                        // Walk to a random building of kind 3, then stop.
                        this.orderMoveRaw(((Building)game.tileMap.objectsByType[3].elementAt(MathUtils.randomInt(game.tileMap.objectsByType[3].size()))).tile.getLayers());
                        this.orderIdle();
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;
                case 28:
                {
                    order[1]++;
                    // Tick 1 stops the soldier from game.findSoldier(1) when it is in mode 1 and
                    // makes it wait 60 ticks, and tick 5 marks meter 20 on this soldier.
                    if (order[1] == 1)
                    {
                        Soldier reserve = game.findSoldier(1);

                        if (reserve != null)
                        {
                            if (reserve.mode == 1)
                            {
                                reserve.clearOrders();
                                reserve.orderSkillA(60);
                            }
                        }
                    }
                    if (order[1] == 5)
                    {
                        this.scheduleOrder(20);
                    }
                    // At tick 35 that soldier gets one of meters 18, 16, 17 or 19 at random, and
                    // meter 17 also puts meter 7 on this soldier; the order ends at tick 60.
                    if (order[1] == 35)
                    {
                        Soldier reserve = game.findSoldier(1);

                        if (reserve != null)
                        {
                            if (reserve.mode == 1)
                            {
                                int a = MathUtils.randomInt(4);
                                if (a == 0)
                                {
                                    reserve.scheduleOrder(18);
                                }
                                else if (a == 1)
                                {
                                    reserve.scheduleOrder(16);
                                }
                                else if (a == 2)
                                {
                                    reserve.scheduleOrder(17);

                                    this.setTargetWithTimer(7, 20, 25);
                                }
                                else
                                {
                                    reserve.scheduleOrder(19);
                                }
                            }
                        }
                    }
                    if (order[1] >= 60)
                    {
                        this.orders.removeElementAt(0);
                    }
                    else
                    {
                        return true;
                    }
                }
                break;

                default:
                    // Drop unknown orders so the queue does not stall.
                    this.orders.removeElementAt(0);
                    break;
            }
            }
            finally
            {
                // Runs on every exit, returns included, so addOrder outside order processing
                // appends again.
                this.insertIndex = -1;
            }
        }
        // An empty queue still returns true, so update keeps counting idle ticks and applying zero
        // velocity.
        return true;
    }

    public final int indexOfOrder(int opcode)
    {
        for (int i = 0; i < this.orders.size(); i++)
        {
            if (((int[])this.orders.elementAt(i))[0] == opcode)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * A stop order that stays at the head from then on; nothing queued after it runs.
     */
    public final void orderIdle()
    {
        addOrder(new int[] { 5 });
    }

    /**
     * Step-on order whose slot 1 counts ticks from 0.
     */
    public final void orderMarch()
    {
        addOrder(new int[] { 13, 0 });
    }

    /**
     * Step-off order for targetTile.
     */
    private void orderHalt()
    {
        addOrder(new int[] { 14, 0 });
    }

    private void initHistory()
    {
        // Four samples; recording the current position right away makes the count 1.
        this.history = new float[4][2];
        this.historyIndex = 0;
        this.historyCount = 0;
        this.recordPosition();
        this.lastDirection = this.direction;
        this.stepIndex = 0;
    }

    /**
     * Stores the current position in the history ring and updates the tile position.
     */
    public final void recordPosition()
    {
        this.history[this.historyIndex][0] = this.posX;
        this.history[this.historyIndex][1] = this.posY;

        // The count saturates at four and the write head wraps, so the ring always holds the most
        // recent samples.
        this.historyCount++;
        if (this.historyCount > this.history.length)
        {
            this.historyCount = this.history.length;
        }

        this.historyIndex = (this.historyIndex + 1) % this.history.length;

        float avgX = 0;
        float avgY = 0;

        for (int i = 0; i < this.historyCount; i++)
        {
            avgX += this.history[(this.historyIndex + this.history.length - i - 1) % this.history.length][0];
            avgY += this.history[(this.historyIndex + this.history.length - i - 1) % this.history.length][1];
        }

        if (this.historyCount > 0)
        {
            avgX /= (float)this.historyCount;
            avgY /= (float)this.historyCount;
        }

        if ((avgX = avgX - this.posX) < -6 || 6.0F < avgX)
        {
            avgX = this.posX;
        }

        if ((avgY = avgY - this.posY) < -3 || 3.0F < avgY)
        {
            avgY = this.posY;
        }
        // Casting truncates toward zero: 12.7 gives 12 and -0.5 gives 0.
        this.tileX = (int)(this.posX);
        this.tileY = (int)(this.posY);
    }

    /**
     * Clearing the history keeps samples from before the jump out of the ring.
     */
    public final void teleport(float x, float y, int direction)
    {
        this.posX = x;
        this.posY = y;
        this.direction = direction;
        this.lastDirection = this.direction;
        this.stepIndex = 0;
        this.historyIndex = 0;
        this.historyCount = 0;
        recordPosition();
    }

    /**
     * Also zeroes idleFrames and attackCooldown; orderMode with flag 1 reaches this through opcode
     * 4.
     */
    public final void setMode(int newMode)
    {
        this.idleFrames = 0;
        this.attackCooldown = 0;

        this.mode = newMode;
    }

    // Builds the draw commands for the soldier at the given screen offset.
    public final void setTargetTile(int tx, int ty)
    {
        // Command layout: [0] kind (1 character, 3 effect, 4 item per getBounds), [2] depth key,
        // [3] animation, [4] frame, [5],[6] screen x,y, [7] flag bits; [1] and [8] are -1. Every
        // call restarts from pathLength 0.
        this.pathLength = 0;
        this.goalX = tx;
        this.goalY = ty;

        int markerX = this.tileX;
        // The draw point is raised by the height of the cell's type.
        int markerY = this.tileY - this.tileCost();

        int[] order = this.allocOrder();
        order[1] = -1;
        order[5] = markerX + tx;
        order[6] = markerY + ty - this.frameOffset;
        order[0] = 1;
        // Depth key of y*100; the retreat overlay uses 10 less and the extra part 1 less than this
        // key.
        order[2] = markerY * 100;
        order[3] = 4;
        order[4] = this.direction;
        order[8] = -1;
        order[7] = 0;
        Student worker = this.currentActor();

        if (this.pendingTarget != -1)
        {
            order[3] = this.pendingTarget;
        }

        // Default is pose 2 at the walk frame; pendingTarget has just been overwritten here.
        order[3] = Game.poseAnimation(2, this.direction);
        order[4] = Game.spriteIndex(order[3], this.idleFrames);

        // Mode 3 leaves no commands, so nothing is drawn, the label is not moved and getBounds
        // returns null.
        if (this.mode == 3)
        {
            this.pathLength = 0;
        }
        else
        {
            int command = -1;
            int[] head = this.firstOrder();

            if (head != null)
            {
                command = head[0];
            }

            // A moving head uses pose 6 with the walk counter; a confrontation uses pose 2 with
            // its own tick count as frame.
            if (command == 0)
            {
                order[3] = Game.poseAnimation(6, this.direction);
                order[4] = Game.spriteIndex(order[3], this.idleFrames);
            }
            else if (command == 24)
            {
                order[3] = Game.poseAnimation(2, this.direction);
                order[4] = Game.spriteIndex(order[3], head[1]);
            }
            else if (this.mode == 1)
            {
                // In mode 1 the pose is 11 and the frame is attackBonus until a command below
                // refines it; the building's size lifts the sprite at the end.
                int size = this.targetTile.getSize();

                order[3] = Game.poseAnimation(11, this.direction);
                order[4] = this.attackBonus();

                if (command == 13)
                {
                    // Stepping on lifts the sprite 2 px at tick 5 and 1 px at tick 6.
                    if (head[1] == 5)
                    {
                        order[6] -= 2;
                    }
                    if (head[1] == 6)
                    {
                        order[6]--;
                    }
                }
                else if (command == 22)
                {
                    // Frames 6 and 7 alternate every 4 ticks in the first half of each 32-tick
                    // cycle, 6 and 8 in the second: tick 20 gives 6 + (5%2)*2 = 8.
                    order[4] = 6;
                    if (head[1] % 32 < 16)
                    {
                        order[4] += head[1] / 4 % 2;
                    }
                    else
                    {
                        order[4] += head[1] / 4 % 2 * 2;
                    }
                }
                else if (command == 15)
                {
                    order[4] = 6;
                    // The bonus phase flickers between 6 and 7 on every second tick; normal work
                    // uses a period from the student's grade.
                    if (head[3] != 0 && head[3] != 1)
                    {
                        if (head[3] == 2 && head[1] / 2 % 2 == 0)
                        {
                            order[4] = 7;
                        }
                    }
                    else
                    {
                        int grade = worker.grade;
                        int period;
                        // Grade 45 gives period 4: a 32-tick cycle alternating 6 and 7 every 4
                        // ticks for 16 ticks, then 6 and 8.
                        if (grade < 30)
                        {
                            period = 6;
                        }
                        else if (grade < 40)
                        {
                            period = 5;
                        }
                        else if (grade < 50)
                        {
                            period = 4;
                        }
                        else
                        {
                            period = 3;
                        }

                        if (head[1] % (period * 8) < period * 4)
                        {
                            int base = order[4];
                            order[4] = head[1] / period % 2 + base;
                        }
                        else
                        {
                            int base = order[4];
                            order[4] = head[1] / period % 2 * 2 + base;
                        }
                    }
                }
                else if (command == 16)
                {
                    // Publishing uses the score instead of the grade, with base frame 1, so frames
                    // alternate 1/2 and then 1/3.
                    int score = worker.calcScore();
                    int period;
                    if (score < 30)
                    {
                        period = 6;
                    }
                    else if (score < 50)
                    {
                        period = 5;
                    }
                    else if (score < 70)
                    {
                        period = 4;
                    }
                    else
                    {
                        period = 3;
                    }

                    order[4] = 1;
                    if (head[1] % (period * 8) < period * 4)
                    {
                        int base = order[4];
                        order[4] = head[1] / period % 2 + base;
                    }
                    else
                    {
                        int base = order[4];
                        order[4] = head[1] / period % 2 * 2 + base;
                    }
                }
                else if (command != 21 && command != 17)
                {
                    if (command == 18)
                    {
                        int rest = 0;
                        int poseA = 17;
                        int poseB = 16;
                        if (this.attackBonus() != 0)
                        {
                            poseA = 19;
                            poseB = 18;
                            rest = 6;
                        }

                        // Each skill shows its own frames over its duration; skills 1 and 5 also
                        // set flag bits in [7] for part of it.
                        if (head[2] == 0)
                        {
                            order[4] = 0;
                        }
                        else if (head[2] == 1)
                        {
                            order[4] = 0;
                            if (5 <= head[1] && head[1] <= 35)
                            {
                                order[7] |= 0x20;
                            }
                            if (10 <= head[1] && head[1] <= 20)
                            {
                                order[7] |= 0x200;
                            }
                        }
                        else if (head[2] == 2)
                        {
                            order[4] = rest;
                            if (10 <= head[1] && head[1] < 30)
                            {
                                order[4] = poseA;
                            }
                        }
                        else if (head[2] == 3)
                        {
                            order[4] = rest;
                            if (10 <= head[1] && head[1] < 30)
                            {
                                order[4] = poseB;
                            }
                        }
                        else if (head[2] == 4)
                        {
                            order[4] = rest;
                            if (20 <= head[1] && head[1] < 40)
                            {
                                order[4] = poseA;
                            }
                            else if (50 <= head[1] && head[1] < 70)
                            {
                                order[4] = poseB;
                            }
                        }
                        else if (head[2] == 5)
                        {
                            order[4] = 0;
                            if (10 <= head[1] && head[1] <= 70)
                            {
                                order[7] = 32;
                            }
                            if (20 <= head[1] && head[1] <= 60)
                            {
                                order[4] = 4;
                            }
                        }
                    }
                    else if (command == 25)
                    {
                        // The reaction is drawn with pose 10 and the frame chosen by the
                        // confronter.
                        order[3] = Game.poseAnimation(10, this.direction);
                        order[4] = head[3];
                    }
                    else if (command == 26)
                    {
                        // The first 7 of every 14 ticks show pose 10 frame 5.
                        if (head[1] % 14 >= 0 && head[1] % 14 < 7)
                        {
                            order[3] = Game.poseAnimation(10, this.direction);
                            order[4] = 5;
                        }
                        order[7] |= 0x40;
                    }
                }
                else
                {
                    // Frame 8 for the first 10 ticks and the last 10, 11 just inside those, and
                    // between them 12 and 11 alternating on a period from the grade, with the
                    // 0x200 flag blinking every 3 ticks over the first 30 of each 45.
                    order[4] = this.attackBonus();
                    if (head[1] < 10)
                    {
                        order[4] = 8;
                    }
                    else if (head[1] < 20)
                    {
                        order[4] = 11;
                    }
                    else if (head[1] < head[2] - 20)
                    {
                        int grade = worker.grade;
                        int period;
                        if (grade < 30)
                        {
                            period = 6;
                        }
                        else if (grade < 40)
                        {
                            period = 5;
                        }
                        else if (grade < 50)
                        {
                            period = 4;
                        }
                        else
                        {
                            period = 3;
                        }

                        if ((head[1] - 20) % (period * 2) < period)
                        {
                            order[4] = 12;
                        }
                        else
                        {
                            order[4] = 11;
                        }

                        int blink = (head[1] - 20) % 45;
                        if (blink < 30 && blink / 3 % 2 == 0)
                        {
                            order[7] |= 0x200;
                        }
                    }
                    else if (head[1] < head[2] - 10)
                    {
                        order[4] = 11;
                    }
                    else if (head[1] < head[2])
                    {
                        order[4] = 8;
                    }

                    // Soldiers with a non-zero type show 11 where type 0 would show 12.
                    if (this.type != 0 && order[4] == 12)
                    {
                        order[4] = 11;
                    }
                }

                order[6] -= size;
            }

            // While retreating, an effect overlay (animation 25) cycles its frames on half the
            // bonus tick count.
            if (this.isRetreating())
            {
                int[] overlay = this.allocOrder();
                overlay[1] = -1;
                overlay[5] = order[5];
                overlay[6] = markerY + ty - this.frameOffset;
                overlay[0] = 3;
                overlay[2] = order[2] - 10;
                overlay[3] = 25;
                overlay[4] = head[4] / 2 % game.effectSprites.animations[25].getFrameCount();
            }

            if (this.hopTimer > 0)
            {
                if (this.mode == 1)
                {
                    if (this.hopType == 0)
                    {
                        // A hop in mode 1 either spins pose 2 with the HUD tick or shows pose 10
                        // frame 5; walking poses 6 to 9 spin too for hop type 0.
                        order[3] = Game.poseAnimation(2, game.hud.tick % 4);
                        order[4] = Game.spriteIndex(order[3], 0);
                    }
                    else
                    {
                        order[3] = Game.poseAnimation(10, this.direction);
                        order[4] = 5;
                    }
                }

                if (this.hopType == 0 && 6 <= order[3] && order[3] <= 9)
                {
                    order[3] = Game.poseAnimation(6, game.hud.tick % 4);
                    order[4] = Game.spriteIndex(order[3], this.idleFrames);
                }

                // The sprite is lifted by MathUtils.edgeOffset of the hop timer.
                order[6] -= MathUtils.edgeOffset(0, 60, 20, this.hopTimer);
            }

            if (this.owner == 0)
            {
                Magazine current = game.newMagazine();
                if (current != null && current.type == 2)
                {
                    // Owner 0 during magazine type 2 shifts poses of groups 0 and 1 by 14 (-2+16
                    // and -6+20).
                    int group = Game.SPRITE_INFO[order[3]][2];
                    if (group == 0)
                    {
                        order[3] = order[3] - 2 + 16;
                    }
                    if (group == 1)
                    {
                        order[3] = order[3] - 6 + 20;
                    }
                }
            }

            // Poses flagged in column 5 get a second character command, animation 13, with a frame
            // of pose minus 10, plus 4 unless the main frame is 0, 16 or 17.
            if (Game.SPRITE_INFO[order[3]][5] == 1)
            {
                int[] extra = this.allocOrder();
                extra[1] = -1;
                extra[5] = order[5];
                extra[6] = order[6];
                extra[0] = order[0];
                extra[2] = order[2] - 1;
                extra[3] = 13;
                extra[4] = order[3] - 10;
                if (order[4] != 0 && order[4] != 16 && order[4] != 17)
                {
                    extra[4] += 4;
                }
            }

            if (this.pathLength > 0)
            {
                // Anchor the label above the first sprite part.
                int[][] parts = game.charSprites.animations[order[3]].getTable(order[4]);
                for (int i = 0; i < parts.length; i++)
                {
                    int[] part = parts[i];
                    if (part[1] == 0)
                    {
                        this.labelX = order[5] - tx + part[6] + part[4] / 2;
                        this.labelY = order[6] - ty + part[7] + part[5] / 2 - 8;
                        break;
                    }
                }
            }

            this.hasAlly = false;
            for (int i = 0; i < this.pathLength; i++)
            {
                int[] cmd = this.paths[i];
                if (cmd[0] == 1 && Game.SPRITE_INFO[cmd[3]][2] == 2)
                {
                    int frame = cmd[4];
                    if (Game.FRAME_FLAGS[frame])
                    {
                        this.hasAlly = true;
                    }
                }
            }

            // While a marker is new (counter below 12) and its delay has expired, the main
            // command's flags alternate 512 and 256 every 3 counts, replacing any bits set above.
            if (this.targetId != -1 && this.idleTimer <= 0 && this.pathLength > 0 && order[0] == 1 && this.targetCounter < 12)
            {
                if (this.targetCounter / 3 % 2 == 0)
                {
                    order[7] = 512;
                }
                else
                {
                    order[7] = 256;
                }
            }
        }
    }

    /**
     * The delay keeps the marker counter from starting; scheduleOrder is the zero-delay form with
     * a limit of 20.
     */
    public final void setTargetWithTimer(int counterIndex, int maxCount, int delay)
    {
        faceTarget(counterIndex, maxCount);
        this.idleTimer = delay;
    }

    public final void setCurrentTile(Building building)
    {
        // Clears every slot of the old building that points at this soldier, then claims slot 0 of
        // the new one, replacing whatever was there.
        if (this.currentTile != null && this.currentTile.slots != null)
        {
            for (int i = 0; i < this.currentTile.slots.length; i++)
            {
                if (this.currentTile.slots[i] == this)
                {
                    this.currentTile.slots[i] = null;
                }
            }
        }

        this.currentTile = building;

        if (this.currentTile != null && this.currentTile.slots != null && this.currentTile.slots.length > 0)
        {
            this.currentTile.slots[0] = this;
        }
    }

    /**
     * Reads fields in exactly the order save writes them; single-byte fields are read as signed
     * bytes, so only values from -128 to 127 survive the round trip.
     */
    public final void load(InputStream stream)
    {
        this.id = StreamUtil.readInt(stream);
        this.owner = StreamUtil.readShort(stream);
        this.type = StreamUtil.readFully(stream, 1)[0];
        this.posX = Float.intBitsToFloat(StreamUtil.readInt(stream));
        this.posY = Float.intBitsToFloat(StreamUtil.readInt(stream));
        this.frameOffset = StreamUtil.readFully(stream, 1)[0];
        this.velX = Float.intBitsToFloat(StreamUtil.readInt(stream));
        this.velY = Float.intBitsToFloat(StreamUtil.readInt(stream));
        this.direction = StreamUtil.readFully(stream, 1)[0];
        this.idleFrames = StreamUtil.readInt(stream);
        this.energy = StreamUtil.readInt(stream);
        this.attackCooldown = StreamUtil.readInt(stream);
        this.mode = StreamUtil.readFully(stream, 1)[0];
        this.workTimer = StreamUtil.readInt(stream);
        // These are indices into game.tileMap.objects; call restoreTiles once the map objects
        // exist to turn them back into buildings.
        this.savedTileA = StreamUtil.readInt(stream);
        this.savedTileB = StreamUtil.readInt(stream);

        for (int i = 0; i < this.pathData.length; i++)
        {
            this.pathData[i] = StreamUtil.readShort(stream);
        }

        this.waitTimer = StreamUtil.readInt(stream);

        for (int i = 0; i < this.cooldowns.length; i++)
        {
            this.cooldowns[i] = StreamUtil.readInt(stream);
        }

        // The queue is replaced by what Game.readOrders returns, so orders is non-null only if
        // that call supplies one.
        this.orders = Game.readOrders(stream);
        initHistory();
        // Rebuilds history from the loaded position and copies direction into lastDirection.
        teleport(this.posX, this.posY, this.direction);
    }

    public final void save(OutputStream stream) throws IOException
    {
        StreamUtil.writeInt(stream, this.id);
        StreamUtil.writeShort(stream, (short)this.owner);
        stream.write((byte)this.type);
        StreamUtil.writeFloat(stream, this.posX);
        StreamUtil.writeFloat(stream, this.posY);
        stream.write((byte)this.frameOffset);
        StreamUtil.writeFloat(stream, this.velX);
        StreamUtil.writeFloat(stream, this.velY);
        stream.write((byte)this.direction);
        StreamUtil.writeInt(stream, this.idleFrames);
        StreamUtil.writeInt(stream, this.energy);
        StreamUtil.writeInt(stream, this.attackCooldown);
        stream.write((byte)this.mode);
        StreamUtil.writeInt(stream, this.workTimer);
        // Vector.indexOf gives -1 for a building missing from the list, which load turns back into
        // a null reference.
        StreamUtil.writeInt(stream, game.tileMap.objects.indexOf(this.currentTile));
        StreamUtil.writeInt(stream, game.tileMap.objects.indexOf(this.targetTile));

        for (int i = 0; i < this.pathData.length; i++)
        {
            // Display values are cut to 16 bits when saved.
            StreamUtil.writeShort(stream, (short)this.pathData[i]);
        }

        StreamUtil.writeInt(stream, this.waitTimer);

        for (int i = 0; i < this.cooldowns.length; i++)
        {
            StreamUtil.writeInt(stream, this.cooldowns[i]);
        }

        Game.writeOrders(stream, this.orders);
    }

    /**
     * Full path with speed 4 and no final-leg adjustment.
     */
    public final void orderApproach(int[] pos)
    {
        addOrder(new int[] { 2, pos[0], pos[1], 4, 0 });
    }

    /**
     * The flag 1 makes opcode 4 go through setMode.
     */
    public final void orderMode(int newMode)
    {
        addOrder(new int[] { 4, newMode, 1 });
    }

    /**
     * Speed 0 falls back to 2.23 when the resulting moves run.
     */
    public final void orderMoveRaw(int[] pos)
    {
        addOrder(new int[] { 2, pos[0], pos[1], 0, 0 });
    }

    // Advances timers and runs orders; returns true when the soldier was updated.
    public final boolean update()
    {
        boolean moved = false;
        Student me = currentActor();

        // Merged displays live 70 ticks; a slot-3 display with a negative amount adds one point at
        // tick 20 while record.ints[15] is below 999 and lives 40 ticks; all others live 20.
        if (this.pathData[0] != -1)
        {
            this.pathData[3]++;

            if (this.pathData[6] == 1)
            {
                if (this.pathData[3] > 70)
                {
                    this.pathData[0] = -1;
                }
            }
            else if (this.pathData[0] == 3 && this.pathData[4] < 0)
            {
                if (this.pathData[3] == 20 && game.record.ints[15] < 999)
                {
                    game.addPoints(1);
                    game.hud.refresh();
                }

                if (this.pathData[3] > 40)
                {
                    this.pathData[0] = -1;
                }
            }
            else if (this.pathData[3] > 20)
            {
                this.pathData[0] = -1;
            }
        }

        this.pendingTarget = -1;

        if (this.hopTimer > 0)
        {
            this.hopTimer = (this.hopTimer + 1) % 20;
        }

        // The delay counts down first and is checked before decrementing: a delay of 10 lets 11
        // ticks pass before the counter starts, and the marker clears once it reaches the limit.
        if (this.targetId != -1 && this.idleTimer-- <= 0 && ++this.targetCounter >= this.targetLimit)
        {
            this.targetId = -1;
        }

        // Mode 4 freezes the soldier: no orders, cooldowns or wait timer, yet the update still
        // reports true.
        if (this.mode == 4)
        {
            moved = true;
        }
        else
        {
            if (this.mode == 1)
            {
                this.waitTimer = Game.min(this.waitTimer + 1, 10000);
            }

            for (int i = 0; i < this.cooldowns.length; i++)
            {
                this.cooldowns[i]++;
            }

            // Resting on a building outside a magazine run adds 10 balance on about half the
            // ticks, and an overflowing total is cut to calcValue(0) with remainder 90.
            if (this.mode == 1 && !game.isMagazineActive() && MathUtils.randomInt(2) == 0)
            {
                me.addBalance(10);
                if (me.total > me.calcValue(0))
                {
                    me.total = me.calcValue(0);
                    me.remainder = 90;
                }
            }

            // Velocity is applied only when runOrders returns true, so a soldier held by the stop
            // order does not move.
            if (runOrders())
            {
                if (this.mode == 0)
                {
                    if (this.velX == 0.0F && this.velY == 0.0F)
                    {
                        this.idleFrames = 0;
                    }
                    else
                    {
                        this.idleFrames = (this.idleFrames + 1) % 1073741823;
                    }
                }
                else
                {
                    this.idleFrames = 0;
                }

                if (this.mode == 5)
                {
                    // Each tick adds 30 to the remainder and every 100 turns into one point of
                    // total: after 4 ticks the remainder is 120, giving +1 and 20 left. The mode
                    // ends once the total is full and the remainder is at least 50.
                    me.remainder += 30;
                    if (me.remainder >= 100)
                    {
                        me.remainder -= 100;
                        me.total = Game.min(me.total + 1, me.calcValue(0));
                    }

                    if (me.total >= me.calcValue(0) && me.remainder >= 50)
                    {
                        setMode(0);
                    }
                }

                // Face the dominant direction of movement on the isometric grid.
                if (this.velX * this.velX + this.velY * this.velY >= 1.243225F)
                {
                    float diagA = this.velX + this.velY * 30.0F / 15.0F;
                    float diagB = this.velY - this.velX * 15.0F / 30.0F;
                    float absA;
                    if (diagA >= 0.0F)
                    {
                        absA = diagA;
                    }
                    else
                    {
                        absA = -diagA;
                    }

                    float absB;
                    if (diagB >= 0.0F)
                    {
                        absB = diagB;
                    }
                    else
                    {
                        absB = -diagB;
                    }

                    if (absA > absB)
                    {
                        if (diagA < 0.0F)
                        {
                            this.direction = 3;
                        }
                        else
                        {
                            this.direction = 1;
                        }
                    }
                    else if (absA < absB)
                    {
                        if (diagB < 0.0F)
                        {
                            this.direction = 0;
                        }
                        else
                        {
                            this.direction = 2;
                        }
                    }
                }

                float oldX = this.posX;
                float oldY = this.posY;
                this.posX += this.velX;
                this.posY += this.velY;
                // The velocity is cleared after use so the next tick moves only if a move order
                // sets it again.
                this.lastSpeedSq = this.velX * this.velX + this.velY * this.velY;
                this.velX = 0.0F;
                this.velY = 0.0F;
                moved = true;
            }
        }

        return moved;
    }

    /**
     * The soldier's turn to plan: false once its head order is the stop order (5) that ends a walk
     * off the field (to an exit, or into the office), so the caller removes it; otherwise think()
     * picks new orders and the result is true.
     */
    public final boolean decideNextOrder()
    {
        if (currentOrderType() == 5)
        {
            return false;
        }

        think();

        return true;
    }

    // Picks new orders when the queue is empty.
    public final void think()
    {
        // Becomes false whenever a branch queues work; soldiers still idle at the end get a random
        // skill or wait.
        boolean idle = true;
        Student me = currentActor();

        // A type-0 working student whose event building differs from currentTile drops its queue,
        // steps off or resets its mode, and is reassigned before anything else is planned.
        if (this.type == 0 && me.state == 2)
        {
            Building workplace = currentActor().getEvent();
            if (workplace != this.currentTile)
            {
                clearOrders();
                if (this.mode == 1)
                {
                    orderHalt();
                }
                else
                {
                    setMode(0);
                }
                setCurrentTile(workplace);
            }
        }

        // Everything below runs only when the queue is empty.
        if (this.orders.size() > 0)
        {
            return;
        }

        // Flag 4 outside state 2 sends the soldier off its building, to a random kind-3 building,
        // and into the stop order.
        if (me.hasFlag(4) && me.state != 2)
        {
            Building exit = (Building)game.tileMap.objectsByType[3].elementAt(MathUtils.randomInt(game.tileMap.objectsByType[3].size()));
            if (this.mode == 1)
            {
                orderHalt();
            }
            else
            {
                orderMode(0);
            }
            orderMoveRaw(exit.tile.getLayers());
            orderIdle();
            return;
        }

        Magazine current = game.newMagazine();
        // Student record 0 under magazine type 2 gets meter 3, drops its queue, walks to the first
        // group-2 building in mode 2 and then runs the 200-tick issue setup; under type 3 it does
        // nothing this turn.
        if (me.recordId == 0 && current != null)
        {
            int state = current.type;
            if (state == 2)
            {
                setTargetWithTimer(3, 20, 20);
                Building entrance = (Building)game.tileMap.objectsByGroup[2].firstElement();
                clearOrders();
                setMode(0);
                orderApproach(entrance.tile.getLayers());
                orderMode(2);
                addOrder(new int[] { 20, 0, 0 });
            }
            else if (state == 3)
            {
                return;
            }
        }

        boolean eventRunning = game.isMagazineActive() && game.magazine.marker != -1;

        // Flag 32 in mode 0 queues the walk onto its building, waiting first behind soldiers
        // already using that cell.
        if (me.hasFlag(32) && this.currentTile != null && this.currentTile != null && this.mode == 0)
        {
            int wait = nearbyStackCost();
            if (wait > 0)
            {
                orderSkillA(wait);
            }
            int[] entry = this.currentTile.getWorldPosition();
            pushAttack(entry[0], entry[1]);
            orderMarch();
        }

        // Students 0 and 1 idling on a building outside an event: roll below 10 uses a fully
        // charged random skill, below 20 waits with opcode 21, below 50 with opcode 22 for 100
        // plus ten times randomInt(6) ticks, otherwise waits 60.
        if (!eventRunning && this.mode == 1 && (me.recordId == 1 || me.recordId == 0))
        {
            int roll = MathUtils.randomInt(100);
            if (roll < 10)
            {
                Vector usable = new Vector();
                for (int s = 0; s < 6; s++)
                {
                    if (canUseSkill(s, 200))
                    {
                        usable.addElement(new Integer(s));
                    }
                }
                orderSkill(((Integer)usable.elementAt(MathUtils.randomInt(usable.size()))).intValue());
                orderSkillA(20);
            }
            else if (roll < 20)
            {
                addOrder(new int[] { 21, 0, MathUtils.randomInt(6) * 10 + 100 });
                orderSkillA(40);
            }
            else if (roll < 50)
            {
                addOrder(new int[] { 22, 0, MathUtils.randomInt(6) * 10 + 100 });
                orderSkillA(40);
            }
            else
            {
                orderSkillA(60);
            }
        }

        // The rest applies only to students in state 2.
        if (me.state != 2)
        {
            return;
        }

        if (this.mode == 0)
        {
            // A total of 1 goes to work only on about half the turns, a total of 2 on about five
            // turns in six, higher totals always.
            if (me.total > 0 && (me.total != 1 || MathUtils.randomInt(2) != 0) && (me.total != 2 || MathUtils.randomInt(6) != 0))
            {
                if (this.currentTile != null)
                {
                    int wait = nearbyStackCost();
                    if (wait > 0)
                    {
                        orderSkillA(wait);
                    }
                    int[] entry = this.currentTile.getWorldPosition();
                    pushAttack(entry[0], entry[1]);
                    orderMarch();
                }
            }
            else
            {
                // Otherwise the soldier walks to a random kind-3 building and enters mode 5 to
                // refill, sometimes marking meter 17.
                orderMoveRaw(((Building)game.tileMap.objectsByType[3].elementAt(MathUtils.randomInt(game.tileMap.objectsByType[3].size()))).tile.getLayers());
                orderMode(5);
                if (game.meters[17] > 1000 || game.meters[17] > 200 && MathUtils.randomInt(3) == 0)
                {
                    setTargetWithTimer(17, 20, 10);
                }
            }
            return;
        }

        if (this.mode != 1)
        {
            return;
        }

        Soldier attacker = findSoldierOf(me);
        // pendingPhase holds a pending student in magazine phase 1 back from confrontations and
        // from stepping off.
        boolean pendingPhase = me.pending && game.isMagazineActive() && game.magazine.phase == 1;

        // Sometimes pick another working soldier to confront.
        int victimId;
        // A confrontation may start only when nobody targets this student, it is not in the
        // pending phase and no confrontation runs anywhere; the chance comes from
        // Tween.interpolate over waitTimer - 100.
        if (attacker == null && !pendingPhase && countAttacking() == 0)
        {
            int chance = Tween.interpolate(0, 12, 200, this.waitTimer - 100, 0);
            if (MathUtils.randomInt(100) < chance)
            {
                Vector candidates = new Vector();
                for (int i = 0; i < game.soldierLists[0].size(); i++)
                {
                    Soldier other = (Soldier)game.soldierLists[0].elementAt(i);
                    if (other != this && other.mode == 1 && !other.isRetreating())
                    {
                        Student student = other.currentActor();
                        // Candidates are other working soldiers, not in a bonus phase, whose
                        // student has at least a fifth of calcValue(0) and is not already
                        // targeted; the list stores owners.
                        if (student.total >= student.calcValue(0) / 5 && findSoldierOf(student) == null)
                        {
                            candidates.addElement(new Integer(other.owner));
                        }
                    }
                }

                if (candidates.size() > 0)
                {
                    victimId = (Integer)candidates.elementAt(MathUtils.randomInt(candidates.size()));
                }
                else
                {
                    victimId = -1;
                }
            }
            else
            {
                victimId = -1;
            }
        }
        else
        {
            victimId = -1;
        }

        // While an event runs, nothing more is queued, even for a chosen victim.
        if (eventRunning)
        {
            return;
        }

        if (victimId != -1)
        {
            Soldier victim = game.findSoldier(victimId);
            Tile victimTile = victim.currentTile.tile;
            // Distances from this soldier's building pick the side of the victim's tile that is
            // closer, and the stand point is moved 4 px and 2 px further away on that side.
            Cursor[][] dist = game.tileMap.computeDistances(this.currentTile.tile.x, this.currentTile.tile.y);
            int[] spot;

            // Approach from whichever side of the victim is closer.
            if (dist[victimTile.y][victimTile.x - 1].minX < dist[victimTile.y][victimTile.x + 1].minX)
            {
                spot = game.tileMap.tiles[victimTile.y][victimTile.x - 1].getLayers();
                spot[0] -= 4;
                spot[1] -= 2;
            }
            else
            {
                spot = game.tileMap.tiles[victimTile.y][victimTile.x + 1].getLayers();
                spot[0] += 4;
                spot[1] += 2;
            }

            orderHalt();
            orderMoveRaw(spot);
            addOrder(new int[] { 24, 0, victimId, 0, victim.currentTile.tile.x, victim.currentTile.tile.y });
            // Every soldier's wait timer restarts, so the next confrontation needs a new build-up.
            this.waitTimer = 0;
            for (int i = 0; i < game.soldierLists[0].size(); i++)
            {
                ((Soldier)game.soldierLists[0].elementAt(i)).waitTimer = 0;
            }
            idle = false;
        }
        else if (me.total <= 0 && !pendingPhase)
        {
            // With nothing left to work on, the soldier steps off unless someone is confronting
            // it, in which case it stays put for the reaction.
            if (findSoldierOf(me) == null)
            {
                orderHalt();
                idle = false;
            }
            else
            {
                idle = false;
            }
        }
        else if (game.isMagazineActive())
        {
            Magazine magazine = game.magazine;
            int duration;
            // Work length grows with the total: a total of 6 gives 60 plus 20 times randomInt(3).
            if (me.total < 3)
            {
                duration = 50;
            }
            else if (me.total < 5)
            {
                duration = MathUtils.randomInt(2) * 20 + 50;
            }
            else if (me.total < 8)
            {
                duration = MathUtils.randomInt(3) * 20 + 60;
            }
            else if (me.total < 12)
            {
                duration = MathUtils.randomInt(4) * 20 + 70;
            }
            else
            {
                duration = MathUtils.randomInt(5) * 20 + 80;
            }

            if (me.group == 0)
            {
                if (magazine.phase == 1 && magazine.bonusA < magazine.bonusB)
                {
                    boolean startEvent;
                    // An office event is possible only below 85 percent of bonusB; record.ints[24]
                    // scales the chance to 0, 40 or 80 percent for settings 0 to 2, and an empty
                    // history doubles it.
                    if (!pendingPhase && magazine.bonusA * 100 / magazine.bonusB < 85)
                    {
                        int chance = Tween.interpolate(0, 20, 800, magazine.counter - 400, 0);
                        if (game.record.ints[24] == 0)
                        {
                            chance = 0;
                        }
                        if (game.record.ints[24] == 1)
                        {
                            chance = chance * 40 / 100;
                        }
                        if (game.record.ints[24] == 2)
                        {
                            chance = chance * 80 / 100;
                        }

                        int finalChance = magazine.history.size() == 0 ? chance * 2 : chance;
                        if (MathUtils.randomInt(100) < finalChance && game.isEventAvailable())
                        {
                            startEvent = true;
                        }
                        else
                        {
                            startEvent = false;
                        }
                    }
                    else
                    {
                        startEvent = false;
                    }

                    if (startEvent)
                    {
                        Building office = (Building)game.tileMap.objectsByGroup[3].firstElement();
                        int rotation = office.getRotation();
                        int cellX;
                        int cellY;
                        // Rotation 2 stands below the office, centred across its width (width 3
                        // gives x-1); other rotations stand to its right, centred across its
                        // height.
                        if (rotation == 2)
                        {
                            cellX = office.tile.x - (office.getWidth() - 1) / 2;
                            cellY = office.tile.y + 1;
                        }
                        else
                        {
                            cellX = office.tile.x + 1;
                            cellY = office.tile.y - (office.getHeight() - 1) / 2;
                        }

                        Tile front = game.tileMap.tiles[cellY][cellX];
                        orderHalt();
                        orderMoveRaw(front.getLayers());
                        orderFace((rotation + 2) % 4);
                        addOrder(new int[] { 23, 0 });
                        idle = false;
                    }
                    else
                    {
                        // Without an event the soldier works (opcode 15) and then uses a randomly
                        // chosen skill.
                        addOrder(new int[] { 15, 0, duration, 0, 0, 0, 0, 0 });
                        orderSkill(-1);
                        idle = false;
                    }
                }
                else if (magazine.phase == 2 && magazine.scores[3] > 0)
                {
                    orderPublish(duration);
                    orderSkill(-1);
                    idle = false;
                }
                else
                {
                    idle = false;
                }
            }
            else if (magazine.layout == 1)
            {
                int filled = 0;
                for (int i = 0; i < magazine.pageStats.length; i++)
                {
                    if (magazine.pageStats[i][0] != -1)
                    {
                        filled++;
                    }
                }

                // Other groups work on pages only when at least one page entry is filled;
                // otherwise the soldier remains idle.
                if (filled != 0)
                {
                    addOrder(new int[] { 17, 0, duration, 0, 0, 0, 0, 0 });
                    orderSkill(-1);
                    idle = false;
                }
            }
            else
            {
                // Layout 2 publishes while slot 3 has score; either way the soldier counts as
                // busy.
                if (magazine.layout == 2 && magazine.scores[3] > 0)
                {
                    orderPublish(duration);
                    orderSkill(-1);
                }
                idle = false;
            }
        }

        if (idle)
        {
            // One time in three a fully charged random skill and a 20-tick wait, otherwise a wait
            // of 20 plus 20 times randomInt(3) ticks.
            if (MathUtils.randomInt(3) == 0)
            {
                Vector usable = new Vector();
                for (int s = 0; s < 6; s++)
                {
                    if (canUseSkill(s, 200))
                    {
                        usable.addElement(new Integer(s));
                    }
                }
                orderSkill(((Integer)usable.elementAt(MathUtils.randomInt(usable.size()))).intValue());
                orderSkillA(20);
            }
            else
            {
                orderSkillA(MathUtils.randomInt(3) * 20 + 20);
            }
        }
    }

    /**
     * A wait that also holds the walk frame counter at 0.
     */
    public final void orderSkillA(int ticks)
    {
        addOrder(new int[] { 6, ticks, 1 });
    }

    /**
     * Order slot 2 is 0 and unused by opcode 3.
     */
    public final void orderFace(int newDirection)
    {
        addOrder(new int[] { 3, newDirection, 0 });
    }

    public final int[] getBounds()
    {
        int[] bounds;

        if (this.pathLength <= 0)
        {
            bounds = null;
        }
        else
        {
            // Bounds come from the first draw command only, using the sprite set for its kind;
            // null when nothing is drawn.
            int kind = this.paths[0][0];
            SpriteSet sheet = kind == 4 ? game.itemSprites : kind == 3 ? game.effectSprites : game.charSprites;
            bounds = game.boundsOf(sheet.animations[this.paths[0][3]], this.paths[0][5], this.paths[0][6], this.paths[0][4]);
        }

        return bounds;
    }

    /**
     * Each unit is 14 ticks.
     */
    public final void orderWait(int units)
    {
        addOrder(new int[] { 26, 0, units });
    }

    public final boolean isActive()
    {
        return this.mode != 2 && this.mode != 4 && this.mode != 5 && this.mode != 6;
    }

    /**
     * While an order runs, the cursor drops to 0 so later inserts start the now-empty queue;
     * outside order processing it stays -1.
     */
    public final void clearOrders()
    {
        this.orders.removeAllElements();

        if (this.insertIndex != -1)
        {
            this.insertIndex = 0;
        }
    }

    public final void orderShortWait()
    {
        orderWait(2);
    }

    /**
     * Returns the queued array itself, so changes to it change the order.
     */
    public final int[] findOrder(int opcode)
    {
        for (int i = 0; i < this.orders.size(); i++)
        {
            int[] order = (int[])this.orders.elementAt(i);
            if (order[0] == opcode)
            {
                return order;
            }
        }

        return null;
    }

    public final void orderRetreat()
    {
        addOrder(new int[] { 27, 0 });
    }

    /**
     * Zero delay, so the marker counter starts on the next update.
     */
    public final void scheduleOrder(int counterIndex)
    {
        faceTarget(counterIndex, 20);
        this.idleTimer = 0;
    }

    public final void orderRecord()
    {
        addOrder(new int[] { 28, 0 });
    }

    /**
     * -1 for a missing, empty or blank queue.
     */
    public final int currentOrderType()
    {
        int op;

        if (this.orders != null && this.orders.size() != 0)
        {
            int[] order = (int[])this.orders.firstElement();
            op = order != null && order.length != 0 ? order[0] : -1;
        }
        else
        {
            op = -1;
        }

        return op;
    }

    public final Student currentActor()
    {
        return this.owner == -1 ? null : game.students[this.owner];
    }

    /**
     * Must run after load, once game.tileMap.objects is filled, to turn the saved indices into
     * buildings.
     */
    public final void restoreTiles()
    {
        this.currentTile = null;
        this.targetTile = null;

        if (this.savedTileA != -1)
        {
            this.currentTile = (Building)game.tileMap.objects.elementAt(this.savedTileA);
        }

        if (this.savedTileB != -1)
        {
            this.targetTile = (Building)game.tileMap.objects.elementAt(this.savedTileB);
        }
    }

    /**
     * The cell's type height lifts the drawn marker in setTargetTile.
     */
    public final int tileCost()
    {
        Tile cell = currentCell();

        return cell != null ? cell.getType().height : 0;
    }

    /**
     * After this the soldier cannot run orders, record positions or draw, since those arrays are
     * gone.
     */
    public final void dispose()
    {
        if (this.orders != null)
        {
            this.orders.removeAllElements();
        }

        this.orders = null;
        this.history = null;
        this.paths = null;
    }

    /**
     * True when the head position, shifted by the field screen's scroll, falls inside its map view;
     * a body of baseHeight below the head still counts at the top edge.
     */
    public final boolean isInView()
    {
        AwardScreen view = game.awardScreen;
        float x = this.screenX + AwardScreen.cameraX - view.scrollX;
        float y = this.screenY + AwardScreen.hudHeight - view.scrollY;

        // A head up to baseHeight px above the view's top edge still counts as visible.
        return x >= AwardScreen.cameraX && x < AwardScreen.cameraX + AwardScreen.screenWidth
                && y + baseHeight() >= AwardScreen.hudHeight && y < AwardScreen.hudHeight + AwardScreen.viewHeight;
    }

    // True when in mode 1 and only waiting or skill orders are queued.
    public final boolean isIdleNow()
    {
        // Only opcodes 6, 7, 18 and 26 count as idle, and an empty queue in mode 1 is idle too;
        // confrontations clear an idle victim's queue instead of prepending to it.
        if (this.mode == 1)
        {
            for (int i = 0; i < this.orders.size(); i++)
            {
                int op = ((int[])this.orders.elementAt(i))[0];
                if (op != 6 && op != 7 && op != 18 && op != 26)
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public final boolean isRetreating()
    {
        int[] order = firstOrder();

        // True only for a head work order (15 or 17) whose slot 3 is 2, the bonus phase.
        return order != null && (order[0] == 17 || order[0] == 15) && order[3] == 2;
    }
}
