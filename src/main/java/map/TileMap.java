/*
 * Holds a grid of Tile cells, indexed tiles[row][col], together with the Building objects placed
 * on it, and derives lookup lists, draw lists and paths from them. setData fills the grid through
 * deserialize, places single-cell items before multi-cell ones through placeObject, and then calls
 * rebuild. rebuild recomputes bounds, tile shadows and neighbors, the per-type and per-group
 * object lists, the quad groupings and the draw list. load and save use a separate stream format
 * with a bitmask of occupied cells. The loading flag is raised during bulk loads so that index
 * upkeep is skipped, and searchPath and computeDistances share one node grid and one queue, so
 * each call overwrites the result of the previous one.
 */
package map;

import app.Game;
import app.game.Item;
import app.screen.AwardScreen;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.util.StreamUtil;

public final class TileMap {
    /**
     * sqrt(80) is about 8.944; halved that is about 4.472, and the int cast truncates it to 4.
     */
    public static final int cellHalf = (int) ((float) Math.sqrt(80.0) / 2.0);
    /**
     * Static, so it is shared by every TileMap; each successful locateInQuad call overwrites and
     * returns this same array.
     */
    private static int[] lookupResult = new int[3];
    public Tile[] drawTiles;
    public Vector extras;
    /**
     * One search record per cell, reused by searchPath and computeDistances and reallocated only
     * when the grid size changes. The returned grid is this same object, so a new search
     * invalidates earlier results.
     */
    private Cursor[][] searchNodes;
    /**
     * Head index and element count of the circular queue held in queue; positions wrap modulo
     * queue.length.
     */
    private int queueHead;
    private int queueSize;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    public int[] screenBounds;
    public Tile[][] tiles;
    public Vector[] objectsByType;
    public Vector[] objectsByGroup;
    public Vector objects;
    public Vector activeObjects;
    public Vector changedObjects;
    /**
     * minX through maxY are written only by computeBounds and keep their old values when its scans
     * find no non-empty cell.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * While nonzero, searchPath ignores the shadowState[0] check that otherwise rejects a
     * direction. findPathRelaxed sets it for one retry and clears it in a finally block.
     */
    public int relaxedPathing;
    public int clipMinY;
    public int clipMinX;
    public int clipMaxX;
    public int clipMaxY;
    /**
     * The next three fields are filled by rebuild: the members of group 8 as an array, 2x2 groups
     * of buildings found at type-class-7 tiles, and those groups flattened four corners at a time.
     */
    public Building[] type8Objects;
    public Building[][][] quadObjects;
    public Building[] quadCorners;
    /**
     * True during load, deserialize and the placement phase of setData. placeObject then skips the
     * type/group lists and HUD refreshes, and rebuildGroups does nothing.
     */
    public boolean loading;
    public boolean visible;
    /**
     * Fixed at 256 slots; the search code wraps every index modulo this length.
     */
    private Cursor[] queue;
    private int[] tmpBuffer;
    private int[] pathResult;
    private int[] cellCoords;
    private int[] scratch;
    private Game game;
    private Vector scratchObjects;

    /**
     * The tiles grid is not created here, so setData or deserialize must run before anything that
     * reads tiles.
     */
    public TileMap() {
        this.loading = false;
        this.visible = true;
        this.queue = new Cursor[256];
        this.tmpBuffer = new int[4];
        this.pathResult = new int[2];
        this.cellCoords = new int[2];
        this.scratch = new int[2];
        this.game = Game.getInstance();
        this.scratchObjects = new Vector();
    }

    /**
     * Places chip itemId so that its bottom-right cell is (col, row), creating any empty cell it
     * touches as plain ground. Chips with flag 4 become a new Building covering width x height
     * cells; any other chip only changes the ground of this one cell. Returns the tile at (col,
     * row).
     */
    private Tile placeObject(int itemId, int col, int row, int direction) {
        if (this.tiles[row][col] == null) {
            this.tiles[row][col] = new Tile(col, row);
            this.tiles[row][col].setGround(0, 0);
        }

        Item item = this.game.chips[itemId];
        Tile tile = this.tiles[row][col];

        byte anchorX = tile.getAnchor().x;
        byte anchorY = tile.getAnchor().y;

        int pathShapeIndex = tile.getType().getStart(tile.getVariant());
        int nodeId = tile.getType().getEnd(tile.getVariant());

        Building newBuilding;

        // Building path: the object joins objects and activeObjects at once, but the type and
        // group lists only when not loading, since rebuildGroups repopulates them after a bulk
        // load.
        if (item.hasFlag(4)) {
            newBuilding = new Building(tile.x, tile.y);
            newBuilding.setType(item.id, direction);
            objects.addElement(newBuilding);
            updateObjectIndex(newBuilding);

            if (!loading) {
                objectsByType[item.id].addElement(newBuilding);

                if (item.type != -1) {
                    objectsByGroup[item.type].addElement(newBuilding);
                }

                scratchObjects.removeAllElements();
            }

            int width = item.getStart(direction);
            int height = item.getEnd(direction);
            // Rows come first: the array is [height][width], built from the chip's two size values
            // for this direction.
            Tile[][] building = (Tile[][]) Array.newInstance(Tile.class, new int[]{height, width});

            for (int i = 0; i < building.length; ++i) {
                for (int h = 0; h < building[i].length; ++h) {
                    // The footprint extends left and up from (col, row). With width 2, height 3,
                    // col 5 and row 7, it covers columns 4..5 and rows 5..7.
                    int posX = col - (width - 1) + h;
                    int posY = row - (height - 1) + i;

                    if (tiles[posY][posX] == null) {
                        tiles[posY][posX] = new Tile(posX, posY);
                        tiles[posY][posX].setGround(0, 0);
                    } else if (null != tiles[posY][posX].getBuilding()) {
                        Tile oldAnchor = tiles[posY][posX];

                        if (null != oldAnchor) {
                            Building existing = oldAnchor.getBuilding();
                            Item existingType = oldAnchor.getType();

                            int variant = oldAnchor.getVariant();
                            int nodeIdExisting = existingType.getStart(variant);
                            int pathshapeIndexExisting = existingType.getEnd(variant);
                            byte oldAnchorX = oldAnchor.getAnchor().x;
                            byte oldAnchorY = oldAnchor.getAnchor().y;

                            if (existing != null) {
                                existing.remove();
                            } else {
                                oldAnchor.resetTile();
                            }

                            // HUD refreshes are suppressed during bulk loads; rebuild refreshes
                            // the HUD once at the end.
                            if (!loading) {
                                notifyChange();
                            }
                        }
                    }

                    // Each covered tile is both recorded in the building's own grid and pointed
                    // back at the building.
                    building[i][h] = tiles[posY][posX];
                    tiles[posY][posX].setBuilding(newBuilding);
                }
            }

            newBuilding.tiles = building;
            newBuilding.occupy();
        } else {
            // Non-building chips only change this tile's ground and then refresh its neighbors.
            tile.setGround(item.id, direction);
            tile.refreshNeighbors();
        }

        return tiles[row][col];
    }

    /**
     * Best-first search over cells, scored as cost so far plus 10 times the Manhattan distance to
     * the end. On each Cursor, minX holds the cost so far, minY the total score, fromDir/toDir the
     * parent's x/y, and steps bit flags: 1 expanded, 2 queued, 4 goal, 8 goal reached. outResult
     * receives the goal cell, or -1,-1 if it was not reached.
     */
    private Cursor[][] searchPath(int startX, int startY, int endX, int endY, int direction, int[] outResult) {
        int turnIdx;
        Tile[][] nodes = this.tiles;
        int w = this.getWidth();
        int h = this.tiles.length;
        if (this.searchNodes == null || this.searchNodes.length != h || this.searchNodes[0].length != w) {
            this.searchNodes = (Cursor[][]) Array.newInstance(Cursor.class, new int[]{h, w});
        }
        if (this.searchNodes[0][0] == null) {
            int i = 0;
            while (i < h) {
                int j = 0;
                while (j < w) {
                    this.searchNodes[i][j] = new Cursor(j, i);
                    ++j;
                }
                ++i;
            }
        }
        int i = 0;
        while (i < h) {
            int j = 0;
            while (j < w) {
                this.searchNodes[i][j].fromDir = -1;
                this.searchNodes[i][j].minY = Integer.MAX_VALUE;
                this.searchNodes[i][j].minX = Integer.MAX_VALUE;
                this.searchNodes[i][j].steps = 0;
                ++j;
            }
            ++i;
        }
        // With endX or endY set to -1 no goal is marked, so the search runs until the queue
        // empties and the grid holds costs from the start to every reachable cell.
        if (endX != -1 && endY != -1) {
            this.searchNodes[endY][endX].steps |= 4;
        }
        this.searchNodes[startY][startX].minX = 0;
        this.searchNodes[startY][startX].minY = 0;
        this.queueHead = 0;
        this.queue[this.queueHead] = this.searchNodes[startY][startX];
        this.queueSize = 1;


        // Search for a path
        Cursor current;
        while (true) {
            if (this.queueSize > 0) {
                // The queue is kept sorted by minY ascending, so the head is always the cheapest
                // open node.
                current = this.queue[this.queueHead];
                this.queueHead = (this.queueHead + 1) % this.queue.length;
                --this.queueSize;
                current.steps &= ~2;
                current.steps |= 1;
                if (current.minX != Integer.MAX_VALUE) {
                    if ((current.steps & 4) != 0)
                        break;
                    int dir = 0;
                    while (dir < Game.directionOffsets.length) {
                        Tile curTile = nodes[current.cellY][current.cellX];
                        if (null != curTile) {
                            // A negative shadowState[0] entry blocks that direction unless
                            // relaxedPathing is set; a negative shadowState[1] entry blocks it in
                            // every case. Otherwise shadowState[1] is the base step cost.
                            if (curTile.shadowState[0][Game.directionIds[dir]] < 0 && this.relaxedPathing == 0) {
                            } else {
                                turnIdx = curTile.shadowState[1][Game.directionIds[dir]];
                                if (turnIdx >= 0) {
                                    int curX = current.cellX + Game.directionOffsets[dir][0];
                                    int curY = current.cellY + Game.directionOffsets[dir][1];
                                    if (current.fromDir != -1) {
                                        // A step costs 1 more when it turns away from the
                                        // parent-to-current direction. With parent (3,5), current
                                        // (4,5): stepping to (5,5) repeats the vector (+1,0) and
                                        // adds nothing, while stepping to (4,6) adds 1. The first
                                        // step from the start pays 1 only when it differs from the
                                        // requested direction.
                                        if (!(curX - current.cellX == current.cellX - current.fromDir && curY - current.cellY == current.cellY - current.toDir)) {
                                            ++turnIdx;
                                        }
                                    } else if (direction != -1 && Game.directionIds[dir] != direction) {
                                        ++turnIdx;
                                    }
                                    turnIdx += current.minX;
                                    int h2 = 0;
                                    if (endX != -1) {
                                        h2 = Math.abs(curX - endX);
                                        h2 += Math.abs(curY - endY);
                                        h2 *= 10;
                                        h2 *= 1;
                                    }
                                    // Uses <= so that a route with equal score replaces the stored
                                    // parent. Because the new score is never above the old one, a
                                    // queued node can only move toward the head.
                                    if (turnIdx + h2 <= this.searchNodes[curY][curX].minY) {
                                        this.searchNodes[curY][curX].fromDir = current.cellX;
                                        this.searchNodes[curY][curX].toDir = current.cellY;
                                        this.searchNodes[curY][curX].minX = turnIdx;
                                        this.searchNodes[curY][curX].minY = turnIdx + h2;
                                        // Not queued (this includes nodes already expanded, which
                                        // are reopened): insertion sort from the tail, shifting
                                        // every entry with a larger score one slot back. Entries
                                        // with equal scores stay ahead, so ties are served
                                        // first-in first-out.
                                        if ((this.searchNodes[curY][curX].steps & 2) == 0) {
                                            int slot = this.queueSize - 1;
                                            while (slot >= 0) {
                                                Cursor senseTile = this.queue[(this.queueHead + slot) % this.queue.length];
                                                if (this.searchNodes[curY][curX].minY >= senseTile.minY) break;
                                                this.queue[(this.queueHead + slot + 1) % this.queue.length] = senseTile;
                                                --slot;
                                            }
                                            this.queue[(this.queueHead + slot + 1) % this.queue.length] = this.searchNodes[curY][curX];
                                            ++this.queueSize;
                                            this.searchNodes[curY][curX].steps |= 2;
                                        } else {
                                            // Already queued: find the first entry whose score is
                                            // >= the new score, find the node's current slot (at
                                            // or after that point, since its own score now equals
                                            // the new one), shift the entries in between back by
                                            // one over the old slot, then put the node in front.
                                            int insertAt = 0;
                                            while (insertAt < this.queueSize) {
                                                Cursor senseTile = this.queue[(this.queueHead + insertAt) % this.queue.length];
                                                if (this.searchNodes[curY][curX].minY <= senseTile.minY) break;
                                                ++insertAt;
                                            }
                                            int slot = insertAt;
                                            while (slot < this.queueSize) {
                                                if (this.searchNodes[curY][curX] == this.queue[(this.queueHead + slot) % this.queue.length]) break;
                                                ++slot;
                                            }
                                            --slot;
                                            for (; slot >= insertAt; --slot) {
                                                this.queue[(this.queueHead + slot + 1) % this.queue.length] = this.queue[(this.queueHead + slot) % this.queue.length];
                                            }
                                            this.queue[(this.queueHead + insertAt) % this.queue.length] = this.searchNodes[curY][curX];
                                        }
                                    }
                                }
                            }
                        }
                        ++dir;
                    }
                    continue;
                }
            }
            // The queue emptied without reaching a goal.
            current = null;
            break;
        }
        outResult[1] = -1;
        outResult[0] = -1;
        if (current != null) {
            // Bit 8 marks the reached goal so that callers can tell it apart when walking parents
            // back.
            current.steps |= 8;
            outResult[0] = current.cellX;
            outResult[1] = current.cellY;
        }
        return this.searchNodes;
    }

    /**
     * Tries a strict search first; only when a target was given and not reached does it repeat the
     * search with blocked directions allowed. The finally block restores strict mode even if the
     * search throws.
     */
    private Cursor[][] findPathRelaxed(int startX, int startY, int endX, int endY, int direction) {
        Cursor[][] result;
        int[] pathCoords = this.pathResult;
        try {
            result = this.searchPath(startX, startY, endX, endY, direction, pathCoords);
            if (endX != -1 && endY != -1 && pathCoords[0] == -1) {
                this.relaxedPathing = 1;
                result = this.searchPath(startX, startY, endX, endY, direction, pathCoords);
            }
        } finally {
            this.relaxedPathing = 0;
        }
        return result;
    }

    /**
     * Recomputes every derived structure after the grid or objects change. The order matters:
     * bounds, shadows, neighbors, then the groups, which are skipped while loading, so callers
     * must clear loading first. The scans below read every cell without null checks, so every cell
     * must be filled, as deserialize leaves it.
     */
    private void rebuild() {
        this.changedObjects = new Vector();
        int w = this.getWidth();
        int h = this.tiles.length;
        Tile[][] nodes = this.tiles;
        int[] metrics = this.game.tileSprites.animations[0].getFrame(0, 0);
        this.screenBounds = new int[4];
        // Built from values 4 and 5 of the first tile frame. With 64 and 32 the bounds are -24,
        // 16, 40, 48, giving viewWidth 64 and viewHeight 32.
        this.screenBounds[0] = -metrics[4] / 2 + 8;
        this.screenBounds[1] = metrics[4] / 4;
        this.screenBounds[2] = this.screenBounds[0] + metrics[4];
        this.screenBounds[3] = this.screenBounds[1] + metrics[5];
        int[] bounds = this.screenBounds;
        this.computeBounds();
        this.updateTiles();
        this.prepareTiles();
        this.rebuildGroups();
        // The extreme values are immediately replaced; the clip rectangle always ends up covering
        // the whole grid.
        this.clipMinX = Integer.MAX_VALUE;
        this.clipMinY = Integer.MAX_VALUE;
        this.clipMaxX = Integer.MIN_VALUE;
        this.clipMaxY = Integer.MIN_VALUE;
        this.clipMinX = 0;
        this.clipMinY = 0;
        this.clipMaxY = this.tiles.length - 1;
        this.clipMaxX = this.tiles[0].length - 1;
        this.offsetX = bounds[0];
        this.offsetY = bounds[1];
        this.viewWidth = bounds[2] - bounds[0];
        this.viewHeight = bounds[3] - bounds[1];
        // Clears each building's queued and tick state before activeObjects is rebuilt from
        // needsUpdate.
        int i = 0;
        while (i < this.objects.size()) {
            Building o = (Building) this.objects.elementAt(i);
            o.clearQueued();
            o.pendingTick = -1;
            o.lastTick = -1;
            ++i;
        }
        this.activeObjects = new Vector();
        i = 0;
        while (i < this.objects.size()) {
            Building o = (Building) this.objects.elementAt(i);
            if (o.needsUpdate()) {
                this.activeObjects.addElement(o);
            }
            ++i;
        }
        Vector<Building> tmpObjects = new Vector<Building>();
        i = 0;
        while (i < this.objectsByGroup[8].size()) {
            tmpObjects.addElement((Building) this.objectsByGroup[8].elementAt(i));
            ++i;
        }
        this.type8Objects = new Building[tmpObjects.size()];
        i = 0;
        while (i < this.type8Objects.length) {
            this.type8Objects[i] = tmpObjects.elementAt(i);
            ++i;
        }
        // For each row it takes only the first tile of type class 7 and collects the linked
        // buildings at that tile and at offsets of width and height from it. Insertion at index 0
        // stores the groups in reverse order of discovery.
        Vector groups = new Vector();
        i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.tiles[i].length) {
                Tile senseTile = this.tiles[i][j];
                if (senseTile.getTypeClass() != 7) {
                    ++j;
                    continue;
                }
                Item type = senseTile.getType();
                int width = type.getStart(senseTile.getVariant());
                int height = type.getEnd(senseTile.getVariant());
                Building[][] structureTiles = new Building[2][2];
                structureTiles[0][0] = this.tiles[i][j].getBuilding().findLinkedNeighbor();
                structureTiles[0][1] = this.tiles[i][j + width].getBuilding().findLinkedNeighbor();
                structureTiles[1][0] = this.tiles[i + height][j].getBuilding().findLinkedNeighbor();
                structureTiles[1][1] = this.tiles[i + height][j + width].getBuilding().findLinkedNeighbor();
                groups.insertElementAt(structureTiles, 0);
                // After the break, the outer ++i adds one more, so the scan skips 2 * height rows
                // in all; with height 2 the next row examined is i + 4.
                i += height * 2 - 1;
                break;
            }
            ++i;
        }
        this.quadObjects = new Building[groups.size()][][];
        i = 0;
        while (i < groups.size()) {
            this.quadObjects[i] = (Building[][]) groups.elementAt(i);
            ++i;
        }
        Vector<Building> tmpCorners = new Vector<Building>();
        i = 0;
        while (i < this.quadObjects.length) {
            // Each group adds four entries in the order (0,0), (1,0), (1,1), (0,1), so the first
            // index is the row and the second the column. That order walks around the square, and
            // group n's entries start at index 4n.
            tmpCorners.addElement(this.quadObjects[i][0][0]);
            tmpCorners.addElement(this.quadObjects[i][1][0]);
            tmpCorners.addElement(this.quadObjects[i][1][1]);
            tmpCorners.addElement(this.quadObjects[i][0][1]);
            ++i;
        }
        this.quadCorners = new Building[tmpCorners.size()];
        i = 0;
        while (i < this.quadCorners.length) {
            this.quadCorners[i] = tmpCorners.elementAt(i);
            ++i;
        }

        int w2 = AwardScreen.screenWidth;
        int h2 = AwardScreen.screenWidth;
        int cx = AwardScreen.cameraX;
        int cy = AwardScreen.hudHeight;
        Vector<Tile> tmpDrawTiles = new Vector<Tile>();
        i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.tiles[i].length) {
                Tile senseTile = this.tiles[i][j];
                // Only anchor tiles (whose anchor is themselves) without flag 16 are drawn,
                // collected in row-major order. panelIndex packs a sprite set and an animation:
                // 2015 selects set 2, animation 15.
                if (senseTile.getAnchor() == senseTile && !senseTile.hasFlag(16)) {
                    Item type = senseTile.getType();
                    this.game.panelSprites[type.panelIndex / 1000].animations[type.panelIndex % 1000].prepare(senseTile.getVariant());
                    int terrain = senseTile.terrain;
                    int elevation = senseTile.elevation;
                    int hudHeight = AwardScreen.hudHeight;
                    tmpDrawTiles.addElement(senseTile);
                }
                ++j;
            }
            ++i;
        }
        this.drawTiles = new Tile[tmpDrawTiles.size()];
        i = 0;
        while (i < this.drawTiles.length) {
            this.drawTiles[i] = tmpDrawTiles.elementAt(i);
            ++i;
        }
        this.game.loadResource(this.game.record.ints[23]);
        this.game.hud.refresh();
    }

    /**
     * Scans for cells whose type id is not 0, so every cell must be non-null. minX is one past the
     * first column that has any such cell, and minY one past the first such row; for example, a
     * first occupied column 3 gives minX 4. maxX is one less than the first column from minX on
     * with such a cell in rows from minY, and maxY one less than the first row from minY on with
     * such a cell in columns from minX.
     */
    private void computeBounds() {
        int w = this.getWidth();
        int h = this.tiles.length;
        int i = 0;
        while (i < w) {
            int j = 0;
            while (j < h && this.tiles[j][i].getTypeId() == 0) {
                ++j;
            }
            if (j != h) {
                this.minX = i + 1;
                break;
            }
            ++i;
        }
        i = 0;
        while (i < h) {
            int j = 0;
            while (j < w && this.tiles[i][j].getTypeId() == 0) {
                ++j;
            }
            if (j != w) {
                this.minY = i + 1;
                break;
            }
            ++i;
        }
        i = this.minX;
        while (i < w) {
            int j = this.minY;
            while (j < h && this.tiles[j][i].getTypeId() == 0) {
                ++j;
            }
            if (j != h) {
                this.maxX = i - 1;
                break;
            }
            ++i;
        }
        i = this.minY;
        while (i < h) {
            int j = this.minX;
            while (j < w) {
                Tile senseTile = this.tiles[i][j];
                if (senseTile.getTypeId() != 0) {
                    this.maxY = i - 1;
                    return;
                }
                ++j;
            }
            ++i;
        }
    }

    public final int getWidth() {
        // An empty outer array yields 0 instead of reading row 0.
        return this.tiles.length > 0 ? this.tiles[0].length : 0;
    }

    /**
     * Repopulates the 256 per-type lists and 64 per-group lists from objects, creating them on
     * first use and reusing them after that. It does nothing while loading. A type id or group of
     * -1 leaves the object out of that index.
     */
    public final void rebuildGroups() {
        int i;
        if (!this.loading) {
            if (this.objectsByType == null) {
                this.objectsByType = new Vector[256];
            }
            i = 0;
            while (i < this.objectsByType.length) {
                if (this.objectsByType[i] == null) {
                    this.objectsByType[i] = new Vector();
                } else {
                    this.objectsByType[i].removeAllElements();
                }
                ++i;
            }
            i = 0;
            while (i < this.objects.size()) {
                Building o = (Building) this.objects.elementAt(i);
                int type = o.type.id;
                if (type != -1) {
                    this.objectsByType[type].addElement(o);
                }
                ++i;
            }
            if (this.objectsByGroup == null) {
                this.objectsByGroup = new Vector[64];
            }
            i = 0;
            while (i < this.objectsByGroup.length) {
                if (this.objectsByGroup[i] == null) {
                    this.objectsByGroup[i] = new Vector();
                } else {
                    this.objectsByGroup[i].removeAllElements();
                }
                ++i;
            }
            i = 0;
            while (i < this.objects.size()) {
                Building o = (Building) this.objects.elementAt(i);
                Item type = o.type;
                if (type.type != -1) {
                    this.objectsByGroup[type.type].addElement(o);
                }
                ++i;
            }
            this.scratchObjects.removeAllElements();
        }
    }

    /**
     * Calls updateNeighbors on every non-null cell; rebuild runs this after updateTiles has
     * refreshed every shadow.
     */
    private void prepareTiles() {
        int i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.tiles[i].length) {
                if (this.tiles[i][j] != null) {
                    this.tiles[i][j].updateNeighbors();
                }
                ++j;
            }
            ++i;
        }
    }

    private void updateTiles() {
        System.currentTimeMillis();
        int i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.tiles[i].length) {
                if (this.tiles[i][j] != null) {
                    this.tiles[i][j].updateShadows();
                }
                ++j;
            }
            ++i;
        }
    }

    /**
     * Returns null both for points outside the grid and for empty cells inside it.
     */
    public final Tile getTileAt(float x, float y) {
        Tile tileUnderCursor = null;
        int[] mapCoords = this.pixelToCellIndex((int) x, (int) y);
        boolean validCell = mapCoords[1] >= 0 && mapCoords[1] < this.tiles.length && mapCoords[0] >= 0 && mapCoords[0] < this.tiles[mapCoords[1]].length;
        if (validCell) {
            Tile tile = this.tiles[mapCoords[1]][mapCoords[0]];
            if (tile != null) {
                tileUnderCursor = tile;
            }
        }
        return tileUnderCursor;
    }

    /**
     * An empty cell is filled on demand by placing chip 0 with that chip's own position as the
     * direction, so this never returns null for an in-range cell.
     */
    public final Tile getTile(int col, int row) {
        if (this.tiles[row][col] != null) {
            return this.tiles[row][col];
        }
        return this.placeObject(0, col, row, this.game.chips[0].position);
    }

    /**
     * Keeps activeObjects holding an object exactly when needsUpdate is true: it adds the object
     * at the end when missing and removes it when present but idle, so there are no duplicates.
     */
    public final void updateObjectIndex(Building obj) {
        int idx = this.activeObjects.indexOf(obj);
        if (idx == -1) {
            if (obj.needsUpdate()) {
                this.activeObjects.addElement(obj);
            }
        } else if (!obj.needsUpdate()) {
            this.activeObjects.removeElementAt(idx);
        }
    }

    /**
     * Reads into the current tiles array, so its size must already match the stream. The width and
     * height bytes are read only to advance past them. Bit k of the mask marks cell k in row-major
     * order, with k = row * width + col. Only the marked cells carry tile data; the others, empty
     * when saved, are emptied.
     */
    public final void load(InputStream stream) {
        // loading is cleared in the finally block even if reading fails, so the map never stays
        // stuck in load mode. This method does not call rebuild; reload does that work.
        try {
            this.loading = true;
            this.objects = new Vector();
            this.activeObjects = new Vector();
            this.changedObjects = new Vector();
            this.extras = new Vector();
            int width = StreamUtil.readByte(stream);
            int height = StreamUtil.readByte(stream);
            byte[] rows = StreamUtil.readAllBytesWithLength(stream);
            int rowIdx = 0;
            int i = 0;
            while (i < this.tiles.length) {
                int j = 0;
                while (j < this.getWidth()) {
                    // Cell index 10, for example, tests byte 1, bit 2.
                    if ((rows[rowIdx / 8] & 1 << rowIdx % 8) != 0) {
                        this.tiles[i][j] = new Tile(j, i);
                        this.tiles[i][j].load(stream);
                    } else {
                        this.tiles[i][j] = null;
                    }
                    ++j;
                    ++rowIdx;
                }
                ++i;
            }
            // Object count is a signed short; Building.load receives extras and may add to that
            // shared list.
            short objCount = StreamUtil.readShort(stream);
            i = 0;
            while (i < objCount) {
                Building o = new Building();
                o.load(stream, this.extras);
                this.objects.addElement(o);
                ++i;
            }
        } finally {
            this.loading = false;
        }
    }

    public final void save(OutputStream stream) throws IOException {
        int i;
        // One bit per cell, rounded up to whole bytes: a 10x9 grid has 90 cells and needs (90 + 7)
        // / 8 = 12 bytes.
        byte[] rows = new byte[(this.tiles.length * this.tiles[0].length + 7) / 8];
        int rowIdx = 0;
        i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.getWidth()) {
                if (this.tiles[i][j] != null) {
                    rows[rowIdx / 8] |= 1 << rowIdx % 8;
                }
                ++j;
                ++rowIdx;
            }
            ++i;
        }
        // Width and height are each written as a single byte, so only their low 8 bits are stored.
        stream.write((byte) this.tiles[0].length);
        stream.write((byte) this.tiles.length);
        StreamUtil.writeBytes(stream, rows, true);
        // Tile bodies follow in the same row-major order as the mask bits, which is the order load
        // uses to read them back.
        i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.getWidth()) {
                if (this.tiles[i][j] != null) {
                    this.tiles[i][j].save(stream);
                }
                ++j;
            }
            ++i;
        }
        StreamUtil.writeShort(stream, (short) this.objects.size());
        i = 0;
        while (i < this.objects.size()) {
            Building o = (Building) this.objects.elementAt(i);
            o.save(stream);
            ++i;
        }
    }

    /**
     * deserialize fills every cell with a ground tile; the two passes then turn cell contents into
     * real placements. Single-cell items go first, so multi-cell buildings placed afterwards clear
     * whatever single-cell buildings they cover, and not the reverse.
     */
    public final void setData(byte[] data) {
        this.deserialize(data);
        this.loading = true;
        try {
            // activeObjects must exist before placeObject runs, since placeObject calls
            // updateObjectIndex.
            this.objects = new Vector();
            this.activeObjects = new Vector();
            this.changedObjects = new Vector();
            int i = 0;
            while (i < this.tiles.length) {
                int j = 0;
                while (j < this.tiles[i].length) {
                    Item item;
                    Tile tile = this.tiles[i][j];
                    if (tile != null && (item = tile.getEffectiveType(false)).width == 1 && item.height == 1) {
                        // The tile's variant is passed as the placement direction.
                        this.placeObject(item.id, j, i, tile.getVariant());
                    }
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < this.tiles.length) {
                int j = 0;
                while (j < this.tiles[i].length) {
                    Item item;
                    Tile tile = this.tiles[i][j];
                    if (tile != null && null != (item = tile.getEffectiveType(false)) && (item.width > 1 || item.height > 1)) {
                        this.placeObject(item.id, j, i, tile.getVariant());
                    }
                    ++j;
                }
                ++i;
            }
            this.computeBounds();
        } finally {
            this.loading = false;
        }
        // Called after loading is cleared so that rebuildGroups inside rebuild actually runs.
        this.rebuild();
    }

    public final Cursor[][] findPath(int startX, int startY, int endX, int endY, int direction) {
        return this.findPathRelaxed(startX, startY, endX, endY, direction);
    }

    public final int getHeight() {
        return this.tiles.length;
    }

    /**
     * Format: width byte, height byte, then for each cell in row-major order a count byte followed
     * by that many entries. Each entry is a short type and a position byte, except that a type of
     * -1 is read as type 0, position 0 with no position byte. Every cell gets a tile, and a count
     * of zero or less leaves plain ground.
     */
    public final void deserialize(byte[] data) {
        try {
            this.loading = true;
            ByteArrayInputStream bs = null;
            try {
                bs = new ByteArrayInputStream(data);
                byte width = StreamUtil.readByte(bs);
                byte height = StreamUtil.readByte(bs);
                // Dimensions are read as signed bytes.
                this.tiles = (Tile[][]) Array.newInstance(Tile.class, new int[]{height, width});
                int i = 0;
                while (i < this.tiles.length) {
                    int j = 0;
                    while (j < this.tiles[i].length) {
                        byte length = StreamUtil.readByte(bs);
                        if (length == 0) {
                            this.tiles[i][j] = new Tile(j, i);
                            this.tiles[i][j].setGround(0, 0);
                        } else {
                            this.tiles[i][j] = new Tile(j, i);
                            this.tiles[i][j].setGround(0, 0);
                            int k = 0;
                            int idx = 0;
                            while (k < length) {
                                int type = StreamUtil.readShort(bs);
                                int position = 0;
                                if (type == -1) {
                                    type = 0;
                                    position = 0;
                                } else {
                                    position = StreamUtil.readByte(bs);
                                }
                                // only the first layer of each cell is kept
                                if (idx == 0) {
                                    this.tiles[i][j].setGround(type, position);
                                }
                                ++k;
                                ++idx;
                            }
                        }
                        ++j;
                    }
                    ++i;
                }
            } finally {
                if (bs != null) {
                    bs.close();
                }
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked so that this method declares no exceptions, and
            // loading is still cleared in the outer finally.
            throw sneakyThrow(e);
        } finally {
            this.loading = false;
        }
    }

    public final int[] pixelToCell(float screenX, float screenY) {
        // The float coordinates are truncated toward zero before conversion. The returned array is
        // the shared cellCoords.
        return this.pixelToCellIndex((int) screenX, (int) screenY);
    }

    /**
     * Looks up the target's linked neighbor in quadObjects by identity. It returns {group, column,
     * row} in the shared static lookupResult, or null when no group holds it.
     */
    public final int[] locateInQuad(Building target) {
        Building quadRef = target.findLinkedNeighbor();
        int i = 0;
        while (i < this.quadObjects.length) {
            int j = 0;
            while (j < this.quadObjects[i].length) {
                int k = 0;
                while (k < this.quadObjects[i][j].length) {
                    if (this.quadObjects[i][j][k] == quadRef) {
                        lookupResult[0] = i;
                        lookupResult[1] = k;
                        lookupResult[2] = j;
                        return lookupResult;
                    }
                    ++k;
                }
                ++j;
            }
            ++i;
        }
        return null;
    }

    /**
     * Breadth-first search processed one ring at a time, so each cell's minX becomes 10 times its
     * step count from the start: neighbors get 10, cells two steps away 20, and unreached cells
     * keep Integer.MAX_VALUE. It shares searchNodes and the queue with searchPath.
     */
    public final Cursor[][] computeDistances(int startX, int startY) {
        Tile[][] nodes = this.tiles;
        int w = this.getWidth();
        int h = this.tiles.length;
        if (this.searchNodes == null || this.searchNodes.length != h || this.searchNodes[0].length != w) {
            this.searchNodes = (Cursor[][]) Array.newInstance(Cursor.class, new int[]{h, w});
        }
        Cursor[][] result = this.searchNodes;
        if (result[0][0] == null) {
            int i = 0;
            while (i < h) {
                int j = 0;
                while (j < w) {
                    result[i][j] = new Cursor(j, i);
                    ++j;
                }
                ++i;
            }
        }
        int i = 0;
        while (i < h) {
            int j = 0;
            while (j < w) {
                result[i][j].fromDir = -1;
                result[i][j].minX = Integer.MAX_VALUE;
                result[i][j].steps = 0;
                ++j;
            }
            ++i;
        }
        result[startY][startX].minX = 0;
        // Bit 1 here means discovered, so each cell enters the queue at most once.
        result[startY][startX].steps |= 1;
        int distance = 1;
        this.queueHead = 0;
        this.queue[this.queueHead] = result[startY][startX];
        this.queueSize = 1;
        while (this.queueSize > 0) {
            // n freezes the current ring's size, so the cells added during this pass belong to the
            // next distance.
            int n = this.queueSize;
            int k = 0;
            while (k < n) {
                Cursor node = this.queue[this.queueHead];
                this.queueHead = (this.queueHead + 1) % this.queue.length;
                --this.queueSize;
                int dir = 0;
                while (dir < Game.neighborOffsets.length) {
                    // Unlike searchPath, the direction index is used directly in shadowState and
                    // the offsets come from neighborOffsets, not directionOffsets.
                    if (nodes[node.cellY][node.cellX] == null || nodes[node.cellY][node.cellX].shadowState[0][dir] < 0) {
                        ++dir;
                        continue;
                    }
                    int x = node.cellX + Game.neighborOffsets[dir][0];
                    int y = node.cellY + Game.neighborOffsets[dir][1];
                    Cursor temp = result[y][x];
                    if ((temp.steps & 1) == 0) {
                        if (nodes[node.cellY][node.cellX].shadowState[0][dir] != -1) {
                            temp.fromDir = node.cellX;
                            temp.toDir = node.cellY;
                            temp.minX = 10 * distance;
                            temp.steps |= 1;
                            this.queue[(this.queueHead + this.queueSize) % this.queue.length] = temp;
                            ++this.queueSize;
                        } else {
                            temp.steps |= 1;
                        }
                    }
                    ++dir;
                }
                ++k;
            }
            ++distance;
            if (distance >= Integer.MAX_VALUE) break;
        }
        return result;
    }

    /**
     * Calls Tile.reset once per non-null cell, resolves each building against extras, then runs
     * the full rebuild; rebuild reads every cell, so the grid must have no empty cells.
     */
    public final void reload() {
        int i = 0;
        while (i < this.tiles.length) {
            int j = 0;
            while (j < this.tiles[i].length) {
                if (this.tiles[i][j] != null) {
                    Tile.reset();
                }
                ++j;
            }
            ++i;
        }
        i = 0;
        while (i < this.objects.size()) {
            Building o = (Building) this.objects.elementAt(i);
            o.resolveItems(this.extras);
            ++i;
        }
        this.rebuild();
    }

    public final int[] pixelToCellIndex(int screenX, int screenY) {
        // Isometric conversion: cells step 8 pixels in x and 4 in y along each axis, with each
        // cell spanning two of those steps. The added 800 and 400 become 100 after the divisions
        // and are subtracted back, which keeps the dividends positive near the origin. For
        // example, (32, 16) gives x 856 and y 404, then cells (107 - 100) / 2 = 3 and (101 - 100)
        // / 2 = 0.
        int x = screenY * 8 / 4 + screenX - 8 + 800;
        int y = screenY - screenX * 4 / 8 + 4 + 400;
        this.cellCoords[0] = (x / 8 - 100) / 2;
        this.cellCoords[1] = (y / 4 - 100) / 2;
        // Returns the same cellCoords array on every call, so callers must copy the values before
        // the next conversion.
        return this.cellCoords;
    }

    /**
     * Creates an empty ground tile in the empty cell (col, row).
     */
    public final void createTile(int col, int row) {
        // Overwrites whatever is in the cell without removing any building linked to it.
        this.tiles[row][col] = new Tile(col, row);
        this.tiles[row][col].setGround(0, 0);
    }

    public final void clearPending() {
        this.scratchObjects.removeAllElements();
    }

    /**
     * Refreshes shadows for the cell and its four orthogonal neighbors, skipping positions outside
     * the grid and empty cells. For (5, 3) these are (5, 3), (4, 3), (6, 3), (5, 2) and (5, 4).
     */
    public final void refreshNeighborhood(int col, int row) {
        int startX = col - 1;
        int startY = row - 1;
        Tile[][] nodes = this.tiles;
        int i = startY;
        while (i < startY + 3) {
            int j = startX;
            while (j < startX + 3) {
                // inside the map and not one of the four corners
                if (i >= 0 && nodes.length > i && j >= 0 && nodes[i].length > j
                        && (i != startY && i != startY + 3 - 1 || j != startX && j != startX + 3 - 1) && nodes[i][j] != null) {
                    nodes[i][j].updateShadows();
                }
                ++j;
            }
            ++i;
        }
    }

    public final void notifyChange() {
        // Used by placeObject when it removes an overlapped building outside bulk loads.
        this.game.hud.refresh();
    }

    public final void resetObjectState() {
        int i = 0;
        while (i < this.objects.size()) {
            Building o = (Building) this.objects.elementAt(i);
            // Every building's level is set to -1.
            o.level = -1;
            ++i;
        }
    }

    /**
     * Rethrows any Throwable unchecked by casting it to the inferred type T. The RuntimeException
     * return type lets callers write throw sneakyThrow(e), so that statement ends the code path.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
