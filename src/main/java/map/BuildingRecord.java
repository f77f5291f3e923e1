/*
 * BuildingRecord holds a building to be placed: a registered footprint pattern id, or with id -1
 * the footprint itself, plus origin, rotation, level, label and extra int parameters. read and
 * write share one binary layout in which the footprint is stored inline only when the id is -1.
 * Otherwise read looks the footprint up from the game by its id.
 */
package map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.Game;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class BuildingRecord {

	/**
	 * A value of -1 means the footprint travels inline in the saved data.
	 */
	public int typeId;
	public int[][] footprint;
	public int originX;
	public int originY;
	public int rotation;
	public int level;
	public String label;
	public int[] params;

	public BuildingRecord() {
		this.typeId = -1;
		this.footprint = null;
		this.originX = 0;
		this.originY = 0;
		this.rotation = -1;
		this.level = -1;
		this.label = "";
	}

	/**
	 * The footprint is registered with the game to obtain its id and is kept by reference, while
	 * extraArgs is copied, so later changes to the caller's array do not reach params.
	 */
	public BuildingRecord(final int[][] footprint, final int x, final int y, final int level, final String label, final int[] extraArgs) {
		this.typeId = Game.getInstance().registerPattern(footprint);
		this.footprint = footprint;
		this.originX = x;
		this.originY = y;
		this.rotation = -1;
		this.level = level;
		this.label = label;
		this.params = null;
		if (extraArgs != null) {
			this.params = new int[extraArgs.length];
			System.arraycopy(extraArgs, 0, this.params, 0, this.params.length);
		}
	}

	/**
	 * Reads ints for id, origin x and y, rotation and level, a length-prefixed label, and an int
	 * count followed by that many params; after this call params is never null.
	 */
	public final void read(final InputStream in) {
		this.typeId = StreamUtil.readInt(in);
		this.originX = StreamUtil.readInt(in);
		this.originY = StreamUtil.readInt(in);
		this.rotation = StreamUtil.readInt(in);
		this.level = StreamUtil.readInt(in);
		this.label = StringUtil.decodeBytes(StreamUtil.readAllBytesWithLength(in));
		this.params = new int[StreamUtil.readInt(in)];
		for (int i = 0; i < this.params.length; ++i) {
			this.params[i] = StreamUtil.readInt(in);
		}
		if (this.typeId == -1) {
			// Row count and each row length are single bytes, followed by the cells as ints.
			this.footprint = new int[StreamUtil.readFully(in, 1)[0]][];
			for (int i = 0; i < this.footprint.length; ++i) {
				this.footprint[i] = new int[StreamUtil.readFully(in, 1)[0]];
				for (int j = 0; j < this.footprint[i].length; ++j) {
					this.footprint[i][j] = StreamUtil.readInt(in);
				}
			}
		}
		final Game localGame = Game.getInstance();
		// A registered pattern is fetched again from the game rather than read from the stream.
		if (this.typeId != -1) {
			this.footprint = localGame.getPatterns(this.typeId);
		}
	}

	public final void write(final OutputStream out) throws IOException {
		StreamUtil.writeInt(out, this.typeId);
		StreamUtil.writeInt(out, this.originX);
		StreamUtil.writeInt(out, this.originY);
		StreamUtil.writeInt(out, this.rotation);
		StreamUtil.writeInt(out, this.level);
		// A null label is written as empty, so it reads back as an empty string rather than null.
		StreamUtil.writeString(out, (this.label == null) ? "" : this.label);
		if (this.params == null) {
			StreamUtil.writeInt(out, 0);
		} else {
			StreamUtil.writeInt(out, this.params.length);
			for (int i = 0; i < this.params.length; ++i) {
				StreamUtil.writeInt(out, this.params[i]);
			}
		}
		// Row and column counts must stay within 0 to 127, because each is written as one byte and
		// read back as signed.
		if (this.typeId == -1) {
			if (this.footprint == null) {
				out.write(0);
			} else {
				out.write((byte) this.footprint.length);
				for (int i = 0; i < this.footprint.length; ++i) {
					out.write((byte) this.footprint[i].length);
					for (int j = 0; j < this.footprint[i].length; ++j) {
						StreamUtil.writeInt(out, this.footprint[i][j]);
					}
				}
			}
		}
	}
}
