/*
 * Building places a typed, sized object on the shared tile map, links it to the tiles it covers,
 * and keeps state that depends on its type: soldier slots for flag 8, a progress array for flags
 * 32 and 256, and a state/stage pair for flag 64. setType resets that state when the type or
 * variant changes. load and save share one binary layout, and load only collects slot indices,
 * which resolveItems turns into soldiers later. occupy and remove keep the map's indexes and
 * change queue in step, and update advances timers each tick. Several helpers return shared static
 * arrays, so callers must copy a result before the next call.
 */
package map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.Game;
import app.game.Item;
import ralrarex.android.util.StreamUtil;

public final class Building {

	/**
	 * Shared by all buildings; update adds one each time a pending timer runs out.
	 */
	public static int counter;

	/**
	 * Fetched once by the first constructor call; every other method assumes it is already set.
	 */
	private static Game game;
	private static Item[] unitTypes;
	public Item type;
	public int variant;
	/**
	 * Anchor tile: load sets it to the bottom-right cell of the footprint, and occupy and
	 * findNeighbor measure from it.
	 */
	public Tile tile;
	/**
	 * Footprint as rows by columns; tiles[0][0] is the top-left cell, whose coordinates save
	 * writes as the origin.
	 */
	public Tile[][] tiles;
	/**
	 * Sized from type.sell when the type has flag 8, otherwise null.
	 */
	public Soldier[] slots;
	public boolean changed;
	/**
	 * Guards against adding this building twice to the map's changedObjects list; clearQueued
	 * resets it.
	 */
	public boolean queued;
	/**
	 * For flag 32, [0] counts down to 1 and then [1] counts down; for flag 256, [0] is the
	 * direction (1 up, -1 down, 0 idle) and [1] the position from 0 to 10.
	 */
	public int[] progress;
	/**
	 * pendingTick of -1 means no timer is running; elapsed is compared against duration while one
	 * runs.
	 */
	public int elapsed,duration,lastTick,pendingTick;
	public static final boolean[] solidFlags;
	/**
	 * state and stage are saved only for flag-64 types; setType sets state to 1 for item types 3
	 * and 5.
	 */
	public int state,stage,level;

	static {
		Building.counter = 0;
		solidFlags = new boolean[] { false, false, false, true, true, true, true };
		// Allocated once and reused on every call, so an array returned by getOffsetFor or
		// getWorldPosition is overwritten by the next call on any building.
		Building.scratch = new int[4];
		Building.offsetBuffer = new int[2];
		Building.positionBuffer = new int[2];
	}

	public Building() {
		this.bind(0, 0);
	}

	public Building(final int x, final int y) {
		this.bind(x, y);
	}

	/**
	 * With no map yet, or either coordinate -1, tile and tiles stay null; otherwise the building
	 * covers a single cell until load builds the full footprint.
	 */
	private void bind(final int x, final int y) {
		if (Building.game == null) {
			Building.game = Game.getInstance();
			Building.unitTypes = Building.game.chips;
		}
		if (Building.game.tileMap != null && x != -1 && y != -1) {
			this.tile = Building.game.tileMap.tiles[y][x];
			this.tiles = new Tile[][] { { this.tile } };
		}
	}

	/**
	 * typeId -1 clears the type. A call that changes nothing returns early, so running timers and
	 * progress survive a repeated call.
	 */
	public final void setType(final int typeId, final int variant) {
		Item type;
		if (typeId == -1) {
			type = null;
		} else {
			type = Building.game.chips[typeId];
		}
		if (type == this.type && variant == this.variant) {
			return;
		}
		// Slots are reallocated only when the type itself changes, so a variant-only change keeps
		// the assigned soldiers.
		if (type != this.type) {
			if (type != null && type.hasFlag(8)) {
				this.slots = new Soldier[type.sell];
			} else {
				this.slots = null;
			}
		}
		this.type = type;
		this.variant = variant;
		// Both timers return to idle and progress is dropped, so stale animation state never
		// carries over to the new type.
		this.lastTick = (this.pendingTick = -1);
		this.progress = null;
		if (this.type != null) {
			if (this.type.hasFlag(32)) {
				this.progress = new int[2];
			}
			// A type with both flags 32 and 256 still ends up with one fresh two-int array.
			if (this.type.hasFlag(256)) {
				this.progress = new int[2];
			}
			if (this.type.type == 5 || this.type.type == 3) {
				this.state = 1;
			}
		}
		Building.game.tileMap.updateObjectIndex(this);
		// The HUD is refreshed only when the map is visible and not loading, so bulk loads avoid a
		// redraw per building.
		if (!Building.game.tileMap.loading && Building.game.tileMap.visible) {
			Building.game.hud.refresh();
		}
	}

	/**
	 * Reads a short type id, a variant byte, the short origin x and y, one short soldier index per
	 * slot for flag-8 types, a count byte followed by that many int progress values, and two ints
	 * for flag-64 types; the order must match save. The type id must not be -1, since the
	 * footprint size comes from the type.
	 */
	public final void load(final InputStream in, final Vector slotIds) {
		final short typeId = StreamUtil.readShort(in);
		this.variant = StreamUtil.readFully(in, 1)[0];
		this.setType(typeId, this.variant);
		final short gridX = StreamUtil.readShort(in);
		final short gridY = StreamUtil.readShort(in);
		// Width and height are in cells for this variant; for example a 2x3 footprint at origin
		// (5,7) covers columns 5 to 6 and rows 7 to 9.
		final int width = this.type.getStart(this.variant);
		final int height = this.type.getEnd(this.variant);
		this.tiles = new Tile[height][width];
		for (int row = 0; row < height; ++row) {
			for (int col = 0; col < width; ++col) {
				this.tiles[row][col] = Building.game.tileMap.tiles[gridY + row][gridX + col];
				this.tiles[row][col].building = this;
			}
		}
		// In that example the anchor becomes the tile at (6,9).
		this.tile = this.tiles[this.tiles.length - 1][this.tiles[0].length - 1];
		if (this.type.hasFlag(8)) {
			this.slots = new Soldier[this.type.sell];
			for (int i = 0; i < this.slots.length; ++i) {
				// Indices are appended in building order as one-element arrays; resolveItems takes
				// them from the front in the same order once all soldiers exist.
				final int[] temp = { StreamUtil.readShort(in) };
				slotIds.addElement(temp);
			}
		}
		// With a count of zero, or a byte read back as negative, progress stays as setType left
		// it.
		final int progressLen = StreamUtil.readFully(in, 1)[0];
		if (progressLen > 0) {
			this.progress = new int[progressLen];
			for (int j = 0; j < this.progress.length; ++j) {
				this.progress[j] = StreamUtil.readInt(in);
			}
		}
		if (this.type.hasFlag(64)) {
			this.state = StreamUtil.readInt(in);
			this.stage = StreamUtil.readInt(in);
		}
	}

	/**
	 * Writes the layout load reads; it expects a non-null type and footprint.
	 */
	public final void save(final OutputStream out) throws IOException {
		StreamUtil.writeShort(out, (this.type != null) ? ((short) this.type.id) : -1);
		out.write((byte) this.variant);
		StreamUtil.writeShort(out, (short) this.tiles[0][0].x);
		StreamUtil.writeShort(out, (short) this.tiles[0][0].y);
		if (this.type.hasFlag(8)) {
			for (int i = 0; i < this.slots.length; ++i) {
				// A soldier missing from the game's soldier list is written as -1, which
				// resolveItems reads back as an empty slot.
				StreamUtil.writeShort(out, (short) Building.game.soldiers.indexOf(this.slots[i]));
			}
		}
		out.write((byte) ((this.progress == null) ? 0 : this.progress.length));
		if (this.progress != null) {
			for (int len = 0; len < this.progress.length; ++len) {
				StreamUtil.writeInt(out, this.progress[len]);
			}
		}
		if (this.type.hasFlag(64)) {
			StreamUtil.writeInt(out, this.state);
			StreamUtil.writeInt(out, this.stage);
		}
	}

	/**
	 * Must run after every building is loaded, and in the same order, because each call removes
	 * exactly this building's slot entries from the front of the shared vector. Buildings without
	 * slots consume nothing, which matches load, since they added nothing.
	 */
	public final void resolveItems(final Vector slotIds) {
		if (this.slots == null) {
			return;
		}
		for (int i = 0; i < this.slots.length; ++i) {
			final int[] temp = (int[]) slotIds.firstElement();
			this.slots[i] = null;
			if (temp[0] != -1) {
				this.slots[i] = (Soldier) Building.game.soldiers.elementAt(temp[0]);
			}
			slotIds.removeElementAt(0);
		}
	}

	/**
	 * Advances one tick and always returns false.
	 */
	public final boolean update() {
		// elapsed only increments while a timer is pending; starting from 0 with duration 3, the
		// timer fires on the fourth call.
		if (this.pendingTick != -1 && this.elapsed++ >= this.duration) {
			this.pendingTick = -1;
			++Building.counter;
			Building.game.tileMap.updateObjectIndex(this);
		}
		// Two-phase countdown: {3,2} becomes {2,2}, then {1,2}, then {1,1}, then {0,0}, where both
		// entries are cleared.
		if (this.type.hasFlag(32) && this.progress[0] > 0) {
			if (this.progress[0] > 1) {
				final int[] progress = this.progress;
				final int n = 0;
				--progress[n];
			} else {
				final int[] progress = this.progress;
				final int n = 1;
				--progress[n];
				if (this.progress[1] <= 0) {
					this.progress[1] = 0;
					this.progress[0] = 0;
				}
			}
		}
		// The position climbs while the direction is 1, flips the direction to -1 on reaching 10,
		// then falls back to 0 and stops: {1,9} becomes {-1,10}, then {-1,9} and so on down to
		// {0,0}.
		if (this.type.hasFlag(256) && this.progress[0] != 0) {
			final int dir = (this.progress[0] == 1) ? 1 : -1;
			final int[] progress = this.progress;
			final int n = 1;
			progress[n] += dir;
			if (dir > 0 && this.progress[1] >= 10) {
				this.progress[0] = -1;
			}
			if (dir < 0 && this.progress[1] <= 0) {
				this.progress[1] = 0;
				this.progress[0] = 0;
			}
		}
		return false;
	}

	public final boolean hasFlag(final int flag) {
		return (this.type.flagBits & flag) != 0x0;
	}

	/**
	 * Walks the footprint backwards from the anchor, so tile must already be the bottom-right
	 * cell; missing cells are created and existing ones rebuild their neighbour lists.
	 */
	public final void occupy() {
		final Tile[][] grid = Building.game.tileMap.tiles;
		final Item type = this.type;
		if (type != null) {
			final int w = type.getStart(this.variant);
			final int h = type.getEnd(this.variant);
			for (int y = 0; y < h; ++y) {
				for (int x = 0; x < w; ++x) {
					if (grid[this.tile.y - y][this.tile.x - x] == null) {
						Building.game.tileMap.createTile(this.tile.x - x, this.tile.y - y);
					} else {
						grid[this.tile.y - y][this.tile.x - x].refreshNeighbors();
					}
				}
			}
			if (!Building.game.tileMap.loading) {
				// Outside loading, the building joins the change queue only once however often it
				// is occupied.
				if (!this.queued) {
					Building.game.tileMap.changedObjects.addElement(this);
				}
				this.queued = true;
				this.changed = true;
			}
			if (!Building.game.tileMap.loading && Building.game.tileMap.visible) {
				Building.game.tileMap.notifyChange();
			}
			Building.game.tileMap.updateObjectIndex(this);
		}
	}

	private static int[] scratch;
	private static int[] offsetBuffer;
	/**
	 * Only flag-128 types move. The offset is (step - 1) cells against the rangeTable row for the
	 * rotation, with x doubled; for example step 3 and a row of (1,1) gives (-4,-2).
	 */
	public final int[] getOffsetFor(int step) {
		final int[] offset = Building.offsetBuffer;
		// type 37 is shifted two steps further
		if (this.type.id == 37) {
			step += 2;
		}
		offset[1] = 0;
		offset[0] = 0;
		if (this.type.hasFlag(128)) {
			final int distance = step - 1;
			final int rotation = this.getRotation();
			offset[0] = Game.rangeTable[rotation][0] * 2 * -distance;
			offset[1] = -distance * Game.rangeTable[rotation][1];
		}
		return offset;
	}

	/**
	 * Detaches soldiers that point at this building, resets every footprint tile to ground type 0,
	 * then drops the building from the map's lists. The type must still be set here because the
	 * per-type and per-group lists are indexed by it; it is cleared only at the end.
	 */
	public final void remove() {
		final Tile[][] grid = Building.game.tileMap.tiles;
		final Item old = this.type;
		if (this.slots != null) {
			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null && this.slots[i].currentTile == this) {
					this.slots[i].currentTile = null;
				}
				this.slots[i] = null;
			}
			this.slots = null;
		}
		for (int r = 0; r < this.tiles.length; ++r) {
			for (int c = 0; c < this.tiles[r].length; ++c) {
				this.tiles[r][c].resetTile();
			}
		}
		for (int r = 0; r < this.tiles.length; ++r) {
			for (int c = 0; c < this.tiles[r].length; ++c) {
				this.tiles[r][c] = null;
			}
		}
		this.tiles = null;
		this.tile = null;
		Building.game.tileMap.objects.removeElement(this);
		// Each removeElement drops only the first match, so a second call removes a duplicate
		// entry if one exists.
		Building.game.tileMap.objects.removeElement(this);
		if (!Building.game.tileMap.loading) {
			// The per-type and per-group lists and the group rebuild are skipped during loading.
			Building.game.tileMap.objectsByType[this.type.id].removeElement(this);
			if (this.type.type != -1) {
				Building.game.tileMap.objectsByGroup[this.type.type].removeElement(this);
			}
			Building.game.tileMap.rebuildGroups();
		}
		if (!Building.game.tileMap.loading && Building.game.tileMap.visible) {
			Building.game.tileMap.notifyChange();
		}
		this.type = null;
		this.tile = null;
		if (this.tiles != null) {
			for (int i = 0; i < this.tiles.length; ++i) {
				for (int j = 0; j < this.tiles[i].length; ++j) {
					this.tiles[i][j] = null;
				}
				this.tiles[i] = null;
			}
			this.tiles = null;
		}
	}

	/**
	 * After this, occupy or a neighbour refresh can queue the building again.
	 */
	public final void clearQueued() {
		this.queued = false;
		if (Building.game.tileMap != null) {
			Building.game.tileMap.changedObjects.removeElement(this);
			Building.game.tileMap.objects.indexOf(this);
		}
	}

	/**
	 * True while either timer is set, or while a placed building has a flag-32 or flag-256 type
	 * that animates on every tick.
	 */
	public final boolean needsUpdate() {
		return this.pendingTick != -1 || this.lastTick != -1 || (this.tile != null && this.type != null && (this.type.hasFlag(32) || this.type.hasFlag(256)));
	}

	public final int getWidth() {
		return this.type.getStart(this.variant);
	}

	public final int getHeight() {
		return this.type.getEnd(this.variant);
	}

	/**
	 * The rotation index selects rows of Game.rangeTable and Game.neighborDeltas, and the edge
	 * that findLinkedNeighbor scans.
	 */
	public final int getRotation() {
		return this.type.findIndex(this.variant);
	}

	/**
	 * Uses progress[1] as the step when progress has at least two entries, and step 0 otherwise.
	 */
	public final int[] getOffset() {
		return this.getOffsetFor((this.progress != null && 1 < this.progress.length) ? this.progress[1] : 0);
	}

	private static int[] positionBuffer;
	/**
	 * Starts at the pixel position of the anchor tile. For flag-128 types it adds getOffsetFor(0),
	 * which is one cell along the rangeTable row, or one cell back for type 37. The result is the
	 * shared positionBuffer.
	 */
	public final int[] getWorldPosition() {
		final int[] offset = Building.positionBuffer;
		final int[] tileCoord = this.tile.getLayers();
		offset[0] = tileCoord[0];
		offset[1] = tileCoord[1];
		if (this.type.hasFlag(128)) {
			final int[] rangeOffset = this.getOffsetFor(0);
			Building.positionBuffer[0] += rangeOffset[0];
			final int[] positionBuffer = Building.positionBuffer;
			final int n = 1;
			positionBuffer[n] += rangeOffset[n];
		}
		return Building.positionBuffer;
	}

	/**
	 * Flag-128 buildings return themselves. Flag-64 buildings scan the cells just outside one
	 * edge, chosen by rotation: 0 below the bottom row, 2 above the top row, 1 left of the first
	 * column, 3 right of the last column. The first cell whose type class equals getKind wins, and
	 * those edge cells must lie inside the map.
	 */
	public final Building findLinkedNeighbor() {
		if (!this.type.hasFlag(128)) {
			if (!this.type.hasFlag(64)) {
				return null;
			}
			final int t = this.type.getKind();
			final int r = this.getRotation();
			if (r == 0) {
				final int x = this.tiles[0][0].x;
				final int y = this.tile.y + 1;
				for (int i = x; i <= this.tile.x; ++i) {
					if (Building.game.tileMap.tiles[y][i].getTypeClass() == t) {
						return Building.game.tileMap.tiles[y][i].getBuilding();
					}
				}
				return null;
			}
			if (r == 2) {
				final int x = this.tiles[0][0].x;
				final int y = this.tiles[0][0].y - 1;
				for (int i = x; i <= this.tile.x; ++i) {
					if (Building.game.tileMap.tiles[y][i].getTypeClass() == t) {
						return Building.game.tileMap.tiles[y][i].getBuilding();
					}
				}
				return null;
			}
			if (r == 1) {
				final int x = this.tiles[0][0].x - 1;
				final int y = this.tiles[0][0].y;
				for (int i = y; i <= this.tile.y; ++i) {
					if (Building.game.tileMap.tiles[i][x].getTypeClass() == t) {
						return Building.game.tileMap.tiles[i][x].getBuilding();
					}
				}
				return null;
			}
			if (r == 3) {
				final int x = this.tile.x + 1;
				final int y = this.tiles[0][0].y;
				for (int i = y; i <= this.tile.y; ++i) {
					if (Building.game.tileMap.tiles[i][x].getTypeClass() == t) {
						return Building.game.tileMap.tiles[i][x].getBuilding();
					}
				}
			}
			return null;
		}
		return this;
	}

	/**
	 * Flag-64 buildings return themselves. Flag-128 buildings check the single cell at the anchor
	 * plus neighborDeltas for their rotation and return its building when that cell's type class
	 * equals getKind.
	 */
	public final Building findNeighbor() {
		if (!this.type.hasFlag(64)) {
			if (!this.type.hasFlag(128)) {
				return null;
			}
			final int t = this.type.getKind();
			final int r = this.getRotation();
			final int bx = this.tile.x + Game.neighborDeltas[r][0];
			final int by = this.tile.y + Game.neighborDeltas[r][1];
			return (Building.game.tileMap.tiles[by][bx].getTypeClass() == t) ? Building.game.tileMap.tiles[by][bx].getBuilding() : null;
		}
		return this;
	}

	/**
	 * Null when the type has no offset for this rotation; otherwise the anchor tile's terrain and
	 * elevation are added to it.
	 */
	public final int[] getDrawOffset() {
		final int[] offset = this.type.getOffset(this.getRotation());
		if (offset == null) {
			return null;
		}
		offset[0] += this.tile.terrain;
		offset[1] += this.tile.elevation;
		return offset;
	}

	public final int getSize() {
		final Item type = this.type;
		this.getRotation();
		return type.getBlockCount();
	}
}
