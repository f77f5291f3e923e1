/*
 * Cursor holds a byte cell position with entry and exit directions and a step count; minX and minY
 * start at Integer.MAX_VALUE.
 */
package map;

public final class Cursor {

	public byte cellX;
	public byte cellY;
	public byte fromDir;
	public byte toDir;
	public byte steps;
	public int minX;
	public int minY;

	public Cursor() {
	}

	public Cursor(final int x, final int y) {
		this.minX = Integer.MAX_VALUE;
		this.minY = Integer.MAX_VALUE;
		this.cellX = (byte) x;
		this.cellY = (byte) y;
		this.fromDir = -1;
		this.toDir = -1;
		this.steps = 0;
	}
}
