/*
 * Tile is one cell of the shared map: its own ground type and variant, terrain and elevation from
 * Game, the building covering it if any, cached lists of adjacent tiles, and shadow values for
 * each direction. When a building covers the cell, its type, variant and flags come from the
 * building instead of the ground. refreshNeighbors and updateNeighbors rebuild the neighbour lists
 * through shared static candidate buffers and a visited mark, which the rebuild clears again.
 * updateShadows derives shadowState from bit masks in this tile's and its neighbours' type tables.
 */
package map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.Game;
import app.game.Item;
import ralrarex.android.util.StreamUtil;

public final class Tile {

	private static Game game;
	/**
	 * Stored as bytes, so coordinates must stay within 0 to 127 to read back unchanged.
	 */
	public byte x;
	public byte y;
	/**
	 * Index 0 holds tiles found to the left or above, index 1 those to the right or below. A
	 * building tile is replaced by its anchor, so each building appears once; secondary tiles keep
	 * empty lists.
	 */
	public Tile[][] neighbors;
	private Item groundType;
	private int groundVariant;
	public int terrain;
	public int elevation;
	/**
	 * Two rows per direction of Game.neighborDeltas, filled by updateShadows; -2 marks a neighbour
	 * cell that is off the map or null.
	 */
	public short[][] shadowState;
	/**
	 * Set only while a neighbour list is being collected, and cleared again before updateNeighbors
	 * returns.
	 */
	public boolean visited;
	public int fogLevel;
	public Building building;
	private int[] scratch;

	/**
	 * Shared by all tiles and not reentrant; each direction holds at most 32 candidates.
	 */
	private static Tile[][] candidates;
	private static int[] candidateCount;

	private static final int[][][] NEIGHBOR_OFFSETS;

	static {
		Tile.candidates = new Tile[2][32];
		Tile.candidateCount = new int[2];
		NEIGHBOR_OFFSETS = new int[][][] {
				{ { -1, 0 }, { 0, -1 } },
				{ { 1, 0 }, { 0, 1 } } };
	}

	public Tile() {
		this.scratch = new int[2];
		this.init(0, 0);
	}

	public Tile(final int x, final int y) {
		this.scratch = new int[2];
		this.init(x, y);
	}

	private void init(final int x, final int y) {
		if (Tile.game == null) {
			Tile.game = Game.getInstance();
		}
		this.x = (byte) x;
		this.y = (byte) y;
		this.terrain = Game.terrainAt(x, y);
		this.elevation = Game.elevationAt(x, y);
		this.fogLevel = 255;
		this.neighbors = new Tile[2][0];
		this.shadowState = new short[2][4];
		for (int i = 0; i < this.shadowState.length; ++i) {
			for (int j = 0; j < this.shadowState.length; ++j) {
				this.shadowState[i][j] = -1;
			}
		}
	}

	public static void reset() {
	}

	public static int[][] getSpriteTable() {
		return null;
	}

	/**
	 * The table row comes from the effective type's variant; for a building it is indexed by the
	 * cell's offset inside the footprint.
	 */
	private int[][] getShadowTable() {
		return this.getEffectiveType(true).tiles[this.getVariant()];
	}

	public final Item getType() {
		return this.getEffectiveType(true);
	}

	/**
	 * Reads a short ground id and a variant byte; an id of -1 becomes type 0 through setGround.
	 */
	public final void load(final InputStream in) {
		final short typeId = StreamUtil.readShort(in);
		this.groundVariant = StreamUtil.readFully(in, 1)[0];
		this.setGround(typeId, this.groundVariant);
	}

	/**
	 * Writes only the ground; a covering building is written by Building.save.
	 */
	public final void save(final OutputStream out) throws IOException {
		StreamUtil.writeShort(out, (this.groundType != null) ? ((short) this.groundType.id) : -1);
		out.write((byte) this.groundVariant);
	}

	/**
	 * Attaching a building resets the ground to type 0 and refreshes the HUD even while loading;
	 * passing null leaves the ground unchanged.
	 */
	public final void setBuilding(final Building building) {
		this.building = building;
		if (this.building != null) {
			this.setGround(-1, 0);
			Tile.game.hud.refresh();
		}
	}

	public final Item getEffectiveType(final boolean includeBuilding) {
		return (includeBuilding && this.building != null) ? this.building.type : this.groundType;
	}

	public final boolean hasFlag(final int flag) {
		Item t = this.getEffectiveType(true);
		if (this.building != null) {
			t = this.building.type;
		}
		return t != null && (t.flagBits & flag) != 0x0;
	}

	/**
	 * Id -1 maps to chip 0. The HUD refreshes only on a real change, outside loading, and when the
	 * map is visible.
	 */
	public final void setGround(int typeId, final int variant) {
		if (typeId == -1) {
			typeId = 0;
		}
		final Item newType = Tile.game.chips[typeId];
		if (this.groundType != newType || variant != this.groundVariant) {
			this.groundType = newType;
			this.groundVariant = variant;
			if (!Tile.game.tileMap.loading && Tile.game.tileMap.visible) {
				Tile.game.hud.refresh();
			}
		}
	}

	public final int getTypeId() {
		final Item t = this.getEffectiveType(true);
		return (t == null) ? -1 : t.id;
	}

	/**
	 * For example, elevation 3 with yOff 1 gives 390.
	 */
	public final int getDepthOf(final int yOff) {
		return (this.elevation + yOff) * 100 - 10;
	}

	public final int getTypeClass() {
		final Item t = this.getEffectiveType(true);
		return (t == null) ? -1 : t.type;
	}

	public final Building getBuilding() {
		return this.building;
	}

	public final int getVariant() {
		return (this.building != null) ? this.building.variant : this.groundVariant;
	}

	/**
	 * Does nothing on a typeless tile or during loading. Otherwise the map refreshes the nearby
	 * cells, every building within a 5x5 window is queued once, and neighbour lists are rebuilt in
	 * three passes.
	 */
	public final void refreshNeighbors() {
		if (this.getEffectiveType(true) != null) {
			if (!Tile.game.tileMap.loading) {
				Tile.game.tileMap.refreshNeighborhood(this.x, this.y);
				final Tile[][] grid = Tile.game.tileMap.tiles;
				for (int yy = -2; yy <= 2; ++yy) {
					for (int xx = -2; xx <= 2; ++xx) {
						final int tx = this.x + xx;
						final int ty = this.y + yy;
						if (ty >= 0 && grid.length > ty && tx >= 0 && grid[ty].length > tx && grid[ty][tx] != null && grid[ty][tx].building != null) {
							final Building b = grid[ty][tx].building;
							if (!b.queued) {
								Tile.game.tileMap.changedObjects.addElement(b);
							}
							b.queued = true;
						}
					}
				}
			}
			if (!Tile.game.tileMap.loading) {
				for (int dir = 0; dir < this.neighbors.length; ++dir) {
					for (int n = 0; n < this.neighbors[dir].length; ++n) {
						if (this.neighbors[dir][n] != null) {
							this.neighbors[dir][n].updateNeighbors();
						}
					}
				}
				// Old neighbours are rebuilt first, then this tile, then its new neighbours, so
				// tiles that stopped touching it and tiles that started touching it both see the
				// change.
				this.updateNeighbors();
				for (int dir = 0; dir < this.neighbors.length; ++dir) {
					for (int n = 0; n < this.neighbors[dir].length; ++n) {
						if (this.neighbors[dir][n] != null) {
							this.neighbors[dir][n].updateNeighbors();
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the ground directly to type 0, variant 0, after dropping the building, then rebuilds
	 * the neighbourhood.
	 */
	public final void resetTile() {
		this.getEffectiveType(true);
		this.building = null;
		this.setGround(0, 0);
		this.refreshNeighbors();
	}

	public final int[] getLayers() {
		final int[] layers = Tile.game.cellToPixel(this.x, this.y);
		final Item groundType = this.groundType;
		if (this.building != null) {
			final Item type = this.building.type;
		}
		return layers;
	}

	public final boolean isSecondaryTile() {
		return this.building != null && this.building.tile != this;
	}

	/**
	 * Candidate counts are not reset here; updateNeighbors resets them once before gathering from
	 * every footprint cell.
	 */
	private void collectNeighbors(final int x, final int y, final Tile[][] grid) {
		for (int dir = 0; dir < Tile.NEIGHBOR_OFFSETS.length; ++dir) {
			for (int n = 0; n < Tile.NEIGHBOR_OFFSETS[dir].length; ++n) {
				final int nx = Tile.NEIGHBOR_OFFSETS[dir][n][0] + x;
				final int ny = Tile.NEIGHBOR_OFFSETS[dir][n][1] + y;
				if (ny >= 0 && grid.length > ny && nx >= 0 && grid[ny].length > nx && grid[ny][nx] != null) {
					Tile candidate = grid[ny][nx];
					if (candidate.building != null) {
						candidate = candidate.building.tile;
					}
					if (this != candidate && !candidate.visited) {
						Tile.candidates[dir][Tile.candidateCount[dir]] = candidate;
						++Tile.candidateCount[dir];
						candidate.visited = true;
					}
				}
			}
		}
	}

	/**
	 * Only anchors and bare ground keep neighbour lists. For an anchor, the neighbours of every
	 * footprint cell are gathered, so the list covers all tiles touching the building.
	 */
	public final void updateNeighbors() {
		if (this.isSecondaryTile()) {
			for (int dir = 0; dir < this.neighbors.length; ++dir) {
				if (this.neighbors[dir].length > 0) {
					this.neighbors[dir] = new Tile[0];
				}
			}
			return;
		}
		final Tile[][] grid = Tile.game.tileMap.tiles;
		for (int dir = 0; dir < Tile.candidateCount.length; ++dir) {
			Tile.candidateCount[dir] = 0;
		}
		final Building b = this.building;
		if (b != null) {
			for (int i = 0; i < b.tiles.length; ++i) {
				for (int n = 0; n < b.tiles[i].length; ++n) {
					final Tile t = b.tiles[i][n];
					if (t != null && t != this) {
						this.collectNeighbors(t.x, t.y, grid);
					}
				}
			}
		}
		this.collectNeighbors(this.x, this.y, grid);
		for (int dir = 0; dir < this.neighbors.length; ++dir) {
			// The array is reallocated only when the count changes.
			if (Tile.candidateCount[dir] != this.neighbors[dir].length) {
				this.neighbors[dir] = new Tile[Tile.candidateCount[dir]];
			}
			for (int n = 0; n < this.neighbors[dir].length; ++n) {
				this.neighbors[dir][n] = Tile.candidates[dir][n];
				// Clearing the mark here lets the next collection find this tile again.
				this.neighbors[dir][n].visited = false;
			}
		}
	}

	/**
	 * When the neighbour's mask has bit ((i+2)%4)+4 set (bit 7 for i=1), row 0 becomes 10 and row
	 * 1 ten times the neighbour's minAge, or -10 if minAge is negative. Otherwise row 0 stays -1
	 * and row 1 becomes ten times maxAge. Any exception leaves the values written so far.
	 */
	public final void updateShadows() {
		if (this.shadowState.length == 0) {
			return;
		}
		try {
			final Tile[][] grid = Tile.game.tileMap.tiles;
			final Building b = this.building;
			final Item myType = this.getEffectiveType(true);
			final int[][] myTable = this.getShadowTable();
			int myBlocks = myTable[0][0];
			if (b != null) {
				// For a building cell, the mask is the table entry at the cell's offset from the
				// footprint's top-left corner.
				myBlocks = myTable[this.y - b.tiles[0][0].y][this.x - b.tiles[0][0].x];
			}
			for (int i = 0; i < Game.neighborDeltas.length; ++i) {
				this.shadowState[1][i] = -2;
				this.shadowState[0][i] = -2;
				final int nx = this.x + Game.neighborDeltas[i][0];
				final int ny = this.y + Game.neighborDeltas[i][1];
				if (ny < 0 || grid.length <= ny || nx < 0 || grid[ny].length <= nx) {
					continue;
				}
				if (grid[ny][nx] == null) {
					continue;
				}
				final Item theirType = grid[ny][nx].getEffectiveType(true);
				this.shadowState[1][i] = -1;
				this.shadowState[0][i] = -1;
				int ageLimit = myType.maxAge;
				// low four bits: directions this tile looks to
				final boolean listening = (1 << i & myBlocks) != 0x0;
				if (listening) {
					final Building tb = grid[ny][nx].building;
					ageLimit = theirType.maxAge;
					final int[][] tt = grid[ny][nx].getShadowTable();
					int theirBlocks = tt[0][0];
					if (tb != null) {
						theirBlocks = tt[grid[ny][nx].y - tb.tiles[0][0].y][grid[ny][nx].x - tb.tiles[0][0].x];
					}
					// high four bits: directions the neighbour faces, checked for the opposite side
					final boolean canShoot = (theirBlocks & 1 << (i + 2) % 4 + 4) != 0x0;
					if (canShoot) {
						int attackRange = -1;
						if (theirType.minAge >= 0) {
							attackRange = theirType.minAge;
						}
						this.shadowState[0][i] = 10;
						this.shadowState[1][i] = (short) (attackRange * 10);
						continue;
					}
				}
				// Uses this tile's maxAge, or the neighbour's when bit i was set; a maxAge of 3
				// gives 30.
				this.shadowState[1][i] = (short) (ageLimit * 10);
			}
		} catch (Exception ex) {
		}
	}

	public final Tile getAnchor() {
		final Building b = this.building;
		return (b != null) ? b.tile : this;
	}

	/**
	 * Uses the same findIndex lookup that Building.getRotation uses, applied to the effective type
	 * and variant.
	 */
	public final int getShadowIndex() {
		return this.getEffectiveType(true).findIndex(this.getVariant());
	}
}
