/*
 * Item builds one game item from a tab-separated record line and derives the per-frame tables that
 * drawing and placement read. The constructor parses 24 columns into fields and normalises label,
 * position, bit 0x4 and note. reset() looks up the sprite animation chosen by panelIndex and
 * rebuilds filled, tiles, altTiles, altColors, mirrored and offsets from the parsed shape data.
 * When rotations exist, getStart and getEnd read offsets, so reset must run before them. load and
 * save persist only state.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Animation;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Item extends Entity {

	public Item() {
	}

	/**
	 * Every column from 0 to 23 must be present. Too few tokens throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric numeric column throws
	 * NumberFormatException.
	 */
	public Item(int id, String line) {
		gameData = Game.getInstance();
		this.id = id;
		String[] token = StringUtil.split(line, "\t", true);

		this.recordId = Integer.parseInt(token[0]);
		this.name = token[1];
		this.label = token[2];
		this.description = token[3];
		this.type = Integer.parseInt(token[4]);
		this.panelIndex = Integer.parseInt(token[5]);
		this.position = MathUtils.parseIntList(token[6])[0];
		this.rotations = MathUtils.parseIntGrid(token[7]);
		this.width = Integer.parseInt(token[8]);
		this.height = Integer.parseInt(token[9]);
		this.groups = MathUtils.parseIntGrid(token[10]);
		this.shapes = MathUtils.parseIntCube(token[11]);
		this.altShapes = MathUtils.parseIntCube(token[12]);
		this.altGroups = MathUtils.parseIntGrid(token[13]);
		this.colors = MathUtils.parseIntCube(token[14]);
		this.cost = Integer.parseInt(token[15]);
		this.sell = Integer.parseInt(token[16]);
		this.reward = Integer.parseInt(token[17]);
		this.note = token[18];
		// Both ages are stored one higher than the column, so a column of 0 becomes 1.
		this.minAge = Integer.parseInt(token[19]) + 1;
		this.maxAge = Integer.parseInt(token[20]) + 1;
		this.flags = MathUtils.parseIntList(token[21]);
		this.fixedSlots = MathUtils.parseIntList(token[22]);
		this.flagBits = Integer.parseInt(token[23]);

		if (label.length() == 0)
			label = name;

		if (this.position < 0)
			this.position = 0;

		// The last rotation row whose third column is 1 wins, and position takes that row's index,
		// not its first column. For example, rows {0,0,0},{1,1,1},{3,2,1} give position 2.
		int i = 0;
		while (i < this.rotations.length) {
			if (this.rotations[i][2] == 1)
				this.position = i;
			++i;
		}

		// Any footprint of two or more cells, such as 1x2, adds bit 0x4 on top of the parsed
		// flagBits.
		if (this.width * this.height >= 2)
			this.flagBits |= 0x4;

		// An empty note becomes null, so readers must check for null.
		if (this.note.length() == 0)
			this.note = null;
	}

	/**
	 * With rotations this returns the first entry of offsets for that facing, which is width or
	 * height depending on the turn. It needs reset to have filled offsets.
	 */
	public final int getStart(int facing) {
		if (hasRotations())
			return offsets[facing][0];

		return width;
	}

	public final int getEnd(int facing) {
		if (hasRotations())
			return offsets[facing][1];

		return height;
	}

	@Override
	public final void reset() {
		this.locked = false;
		this.state = 0;

		if (this.hasFlag(1))
			this.state = 1;

		Animation sprite = getConfig();
		if (sprite == null)
			return;

		this.filled = new boolean[sprite.getFrameCount()];

		// A first fixed slot of -1 marks every frame. Otherwise each listed frame is marked, and
		// an index at or past the frame count throws.
		if (this.fixedSlots.length > 0) {
			if (this.fixedSlots[0] == -1) {
				for (int i = 0; i < this.filled.length; i++)
					this.filled[i] = true;
			} else {
				for (int i = 0; i < this.fixedSlots.length; i++) {
					this.filled[this.fixedSlots[i]] = true;
				}
			}
		}

		// Every frame first gets the last shape. Each frame listed in groups[i] then gets
		// shapes[i]. The arrays are shared, not copied.
		this.tiles = new int[sprite.getFrameCount()][][];
		int index;
		for (index = 0; index < this.tiles.length; index++)
			this.tiles[index] = this.shapes[this.shapes.length - 1];

		for (index = 0; index < this.groups.length; index++) {
			for (int j = 0; j < this.groups[index].length; ++j) {
				this.tiles[this.groups[index][j]] = this.shapes[index];
			}
		}

		int base;
		// When rotations exist, the four direction shapes below replace the per-frame tiles
		// entirely.
		if (this.rotations.length > 0) {
			base = 0;

			for (index = 0; index < this.rotations.length; index++) {
				if (this.rotations[index][2] == 1) {
					base = this.rotations[index][0];
					break;
				}
			}

			int[][][] rotated = new int[4][][];

			// 基準の向きの形状を90度ずつ回転させて4方向分を作る
			rotated[base] = this.shapes[this.shapes.length - 1];
			int[][] source = rotated[base];
			int rows = rotated[base].length;
			int cols = rotated[base][0].length;

			// Each step turns the previous result a quarter turn by sending cell (row, col) to
			// (col, rows-1-row). For example, a 2x3 shape becomes 3x2. The row and column counts
			// are then swapped for the next step.
			for (int step = 1; step < rotated.length; step++) {
				int dir = (base + step) % 4;

				rotated[dir] = new int[cols][rows];

				for (int row = 0; row < source.length; row++) {
					for (int col = 0; col < source[row].length; col++) {
						rotated[dir][col][rows - 1 - row] = source[row][col];
					}
				}

				source = rotated[dir];
				int swap = rows;
				rows = cols;
				cols = swap;
			}

			this.tiles = new int[rotated.length][][];

			// Each direction takes the rotated copy named by the first column of the first row
			// whose second column equals that direction. With no such row it uses copy 0, not the
			// reference direction.
			for (int dir = 0; dir < this.tiles.length; dir++) {
				base = 0;

				for (int j = 0; j < this.rotations.length; j++) {
					if (this.rotations[j][1] == dir) {
						base = this.rotations[j][0];
						break;
					}
				}

				this.tiles[dir] = rotated[base];
			}
		}

		this.altTiles = new int[sprite.getFrameCount()][][];

		// Alt shapes that are empty never override, so those frames keep null. Every groups row
		// needs a matching altShapes row, or the lookup throws.
		if (this.altShapes.length > 0) {
			for (index = 0; index < this.altTiles.length; index++) {
				if (this.altShapes[this.altShapes.length - 1].length > 0)
					this.altTiles[index] = this.altShapes[this.altShapes.length - 1];
			}

			for (index = 0; index < this.groups.length; index++) {
				for (int j = 0; j < this.groups[index].length; ++j) {
					if (this.altShapes[index].length > 0) {
						this.altTiles[this.groups[index][j]] = this.altShapes[index];
					}
				}
			}
		}

		// Colours default to the last colors row. Each frame listed in altGroups[i] takes
		// colors[i].
		this.altColors = new int[sprite.getFrameCount()][][];
		for (index = 0; index < this.altColors.length; index++)
			this.altColors[index] = this.colors[this.colors.length - 1];

		for (index = 0; index < this.altGroups.length; index++) {
			for (int j = 0; j < this.altGroups[index].length; ++j) {
				this.altColors[this.altGroups[index][j]] = this.colors[index];
			}
		}

		// The item counts as mirrored when the second scale component of the sprite is negative.
		this.mirrored = sprite.getScale()[1] < 0;
		this.offsets = new int[0][];

		if (this.hasRotations()) {
			int[] size = { this.width, this.height };
			int[] turnedSize = { this.height, this.width };
			this.offsets = new int[sprite.getFrameCount()][];
			// If no row has 1 in its third column, base keeps the third column of the first row.
			base = this.rotations[0][2];

			for (index = 0; index < this.rotations.length; index++) {
				if (this.rotations[index][2] == 1) {
					base = this.rotations[index][0];
					break;
				}
			}

			// 基準と90度ずれた向きでは幅と高さを入れ替える
			int k;
			// offsets has one entry per sprite frame. A facing whose parity differs from base gets
			// the swapped size. For example, with base 0, width 3 and height 1, facing 1 gives
			// {1,3}.
			for (int dir = 0; dir < this.offsets.length; ++dir) {
				k = 0;
				int facing = base;

				while (k < this.rotations.length) {
					if (this.rotations[k][1] == dir) {
						facing = this.rotations[k][0];
						break;
					}
					++k;
				}

				this.offsets[dir] = size;

				if (facing % 2 != base % 2) {
					this.offsets[dir] = turnedSize;
				}
			}
		}
	}

	private boolean hasRotations() {
		return this.rotations.length > 0;
	}

	@Override
	public final void load(InputStream stream) {
		this.state = StreamUtil.readFully(stream, 1)[0];
	}

	@Override
	public final void save(OutputStream stream) throws IOException {
		stream.write((byte) this.state);
	}

	/**
	 * panelIndex packs bank*1000+sprite, so 2015 selects animation 15 of bank 2.
	 */
	public final Animation getConfig() {
		return Game.getInstance().panelSprites[this.panelIndex / 1000].animations[this.panelIndex % 1000];
	}

	/**
	 * Returns the first column of the first rotation row whose second column equals dir, or 0 when
	 * no row matches.
	 */
	public final int findIndex(int dir) {
		for (int i = 0; i < this.rotations.length; i++) {
			if (this.rotations[i][1] == dir)
				return this.rotations[i][0];
		}

		return 0;
	}

	/**
	 * The table swaps 3 and 4, 5 and 6, 7 and 8, and 11 and 12, and gives -1 for other types up to
	 * 12. A type above 12 throws.
	 */
	public final int getKind() {
		return rotationMap[this.type];
	}

	/**
	 * Flag 64 is checked first and gives 8 for type 12, otherwise 16. Flag 128 gives 9 for types 4
	 * and 6, otherwise 8.
	 */
	public final int getBlockCount() {
		if (this.hasFlag(64))
			return this.type != 0xc ? 16 : 8;

		if (this.hasFlag(128))
			return this.type != 0x6 ? this.type != 0x4 ? 8 : 9 : 9;

		return 0;
	}

	/**
	 * The result is the shared static buffer, overwritten on every call, so callers must copy it
	 * before calling again. Facing 0 gives {-6,-2}. Facing 1 gives {14,-5}. Facing 2 gives {26,-3}
	 * for type 3, {20,-4} for type 5 and {0,-4} otherwise. Any other facing returns whatever the
	 * buffer last held.
	 */
	public final int[] getOffset(int facing) {
		if (!this.hasFlag(64))
			return null;

		int[] offset = offsetBuffer;

		if (facing == 0) {
			offset[0] = 8;
			offset[1] = 8;
			offset[0] += -14;
			offset[1] += -10;
		} else if (facing == 2) {
			offset[0] = 16;
			offset[1] = 4;

			if (this.type == 3) {
				offset[0] += 10;
				offset[1] += -7;
			} else if (this.type == 5) {
				offset[0] += 4;
				offset[1] += -8;
			} else {
				offset[0] += -16;
				offset[1] += -8;
			}
		} else if (facing == 1) {
			offset[0] = -8;
			offset[1] = 0;

			offset[0] += 22;
			offset[1] += -5;
		}

		return offset;
	}

	/**
	 * Indexed by type in getKind.
	 */
	private static final int[] rotationMap = { -1, -1, -1, 4, 3, 6, 5, 8, 7, -1, -1, 12, 11 };

	/**
	 * One buffer shared by all items through getOffset.
	 */
	private static int[] offsetBuffer = new int[2];

	public int id;
	public boolean locked;
	public boolean[] filled;
	public int state;
	public int[][][] tiles;
	public int[][][] altTiles;
	public int[][][] altColors;

	public String name;
	public String label;
	public String description;

	public int type;
	public int width;
	public int height;
	public int position;
	public boolean mirrored;

	public int cost;
	public int sell;
	public int reward;
	public String note;
	public int[] flags;
	public int minAge;
	public int maxAge;
	public int panelIndex;

	/**
	 * Each row has at least three columns: [0] picks a shape direction, [1] is the direction it
	 * serves, and [2] is 1 on the reference row.
	 */
	public int[][] rotations;
	private int[] fixedSlots;

	private int[][] offsets;
	public int[][] groups;
	public int[][] altGroups;
	public int[][][] shapes;
	public int[][][] altShapes;
	public int[][][] colors;

	private static Game gameData;
}
