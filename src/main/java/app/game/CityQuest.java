/*
 * Represents one row of a tab-separated record table as an entity whose only saved progress is a
 * state byte and the isNew flag. The constructor parses the columns in fixed order and caches the
 * shared Game on first construction. tryUnlock tests unlockTable through Game.checkCosts and, on
 * success, activate sets state 1 and runs rewardTable with the name. isAvailable holds only while
 * state is still 0.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class CityQuest extends Entity {

	/** 状態 */
	public int state;
	/** 状態 0 から 1 へ移ったか */
	

	public static Game game;
	/** 名前 */
	public String name;
	/** ランク */
	public int rank;
	public int period;
	public int capacity;
	public int interval;
	public int[][] levels;
	public int scoreLimit;
	/** 解放に必要な条件 */
	public int[][] unlockTable;
	/** 実施時に実行されるファンクション */
	public int[][] rewardTable;
	public int[][] costTable;
	
	public String message;
	
	public CityQuest() {}

	/**
	 * Columns are consumed in order by a running index, so the record layout and this sequence
	 * must match; flagBits is the last column.
	 */
	public CityQuest(int i, String s) {
		if (game == null) {
			game = Game.getInstance();
		}
		recordId = i;
		String[] data = StringUtil.split(s, "\t", true);

		int cnt = 0;
		this.name = data[cnt++];
		this.rank = Integer.parseInt(data[cnt++]);
		this.period = Integer.parseInt(data[cnt++]);
		this.capacity = Integer.parseInt(data[cnt++]);
		this.interval = Integer.parseInt(data[cnt++]);
		this.levels = MathUtils.parseIntGrid(data[cnt++]);
		this.scoreLimit = Integer.parseInt(data[cnt++]);
		this.unlockTable = Recipe.parseGroups(data[cnt++]);
		this.rewardTable = Recipe.parseGroups(data[cnt++]);
		this.costTable = Recipe.parseGroups(data[cnt++]);
		this.message = data[cnt++];
		this.flagBits = Integer.parseInt(data[cnt++]);
	}
	
	// =========================================================================
	// 状態遷移
	// =========================================================================
	private void setState(int state) {
		// isNew is set only on the 0 to 1 transition.
		if (this.state == 0 && state == 1) {
			this.isNew = true;
		}
		this.state = state;
	}

	@Override
	public void reset() {
		this.state = 0;
		this.isNew = false;
		// The state is zeroed before setState so that flag 1 starts the quest already activated
		// with isNew set.
		setState(0);

		if (hasFlag(1)) {
			setState(1);
		}
	}

	@Override
	public void load(InputStream in) {
		// Reads in the order save writes: one state byte, then the isNew boolean.
		state = StreamUtil.readFully(in, 1)[0];
		isNew = StreamUtil.readBoolean(in);
	}

	@Override
	public void save(OutputStream out) throws IOException {
		out.write((byte) state);
		StreamUtil.writeBoolean(out, isNew);
	}
	
	/** 実施可能にする */
	public void activate() {
		setState(1);
		game.triggerEvent(rewardTable, true, name, null, 0);
	}
	
	// =========================================================================
	// 判定
	// =========================================================================
	@Override
	public int getRequiredLevel() {
		// The required level comes from the scoreLimit column, not from rank.
		return scoreLimit;
	}
	
	@Override
	public boolean tryUnlock() {
		// Unlocking is all or nothing: if checkCosts rejects unlockTable nothing changes,
		// otherwise activate runs before true is returned.
		final boolean may = game.checkCosts(unlockTable);
		if (may) {
			activate();
		}
		return may;
	}

	@Override
	public boolean isAvailable() {
		return state == 0;
	}
	
}
