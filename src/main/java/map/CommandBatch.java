package map;

import java.util.Vector;

public final class CommandBatch 
{
	public Building handler;
	/**
	 * Each single command becomes its own one-element row.
	 */
	public final void addCommand(Command cmd)
	{
		Vector row = new Vector();
		row.addElement(cmd);
		addRow(row);
	}
	public final void addRow(Vector row){
		rows.addElement(row);
	}
	public int columnCount, rowCount;
	public int cellWidth, cellHeight;
	public int marginLeft, marginTop, spacing;
	public int flags;
	/** The piece's type: its row of Game.pieceInfo and the animation drawn for it. */
	public int pieceType;
	/**
	 * Holds Vectors of Commands, one per row, in insertion order.
	 */
	public Vector rows = new Vector();
	public Object[] extras;
	public int cursor;
}
