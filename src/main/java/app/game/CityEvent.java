package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class CityEvent extends Entity {


	/** 状態 */
	public int state;
	/** 状態 0 から 1 へ移ったか */
	

	public static Game game;
	/** 名前 */
	public String name;
	/** Fee of the advertising method (screen 55). */
	public int cost;
	public int[] levels;
	/** Per readership group (game.stats): {gain, soft cap} (screen 55). */
	public int[][] effects;
	public int[][] rewardTable;
	public int duration;
	/** 解放に必要な条件 */
	public int[][] bonusTable;
	/** 実施時に実行されるファンクション */
	public int[][] dialogTable;
	public int[][] endTable;
	public String message;
	
	public CityEvent() {}

	public CityEvent(int i, String s) {
		if (game == null) {
			game = Game.getInstance();
		}
		recordId = i;
		String[] data = StringUtil.split(s, "\t", true);

		int cnt = 0;
		this.name = data[cnt++];
		this.cost = Integer.parseInt(data[cnt++]);
		this.levels = MathUtils.parseIntList(data[cnt++]);
		this.effects = MathUtils.parseIntGrid(data[cnt++]);
		this.rewardTable = MathUtils.parseIntGrid(data[cnt++]);
		this.duration = Integer.parseInt(data[cnt++]);
		this.bonusTable = Recipe.parseGroups(data[cnt++]);
		this.dialogTable = Recipe.parseGroups(data[cnt++]);
		this.endTable = Recipe.parseGroups(data[cnt++]);
		this.message = data[cnt++];
		this.flagBits = Integer.parseInt(data[cnt++]);
	}
	
	// =========================================================================
	// 状態遷移
	// =========================================================================
	private void setState(int state) {
		// isNew marks the first 0 to 1 transition, not an end state.
		if (this.state == 0 && state == 1) {
			this.isNew = true;
		}
		this.state = state;
	}

	@Override
	public void reset() {
		this.state = 0;
		this.isNew = false;
		// reset() clears the state first so that setState(1) below counts as a fresh 0 to 1
		// transition and sets isNew.
		setState(0);

		if (hasFlag(1)) {
			setState(1);
		}
	}

	@Override
	public void load(InputStream in) {
		// One byte of state followed by a boolean. This order must match save().
		state = StreamUtil.readFully(in, 1)[0];
		isNew = StreamUtil.readBoolean(in);
	}

	@Override
	public void save(OutputStream out) throws IOException {
		out.write((byte) state);
		StreamUtil.writeBoolean(out, isNew);
	}
	
	public void activate() {
		setState(1);
		// The dialog table is triggered after the state change, so state already reads 1 during
		// it.
		game.triggerEvent(dialogTable, true, name, null, 0);
	}
	
	// =========================================================================
	// 判定
	// =========================================================================
	@Override
	public int getRequiredLevel() {
		return duration;
	}
	
	@Override
	public boolean tryUnlock() {
		// Unlocking depends on bonusTable, not on effects.
		final boolean may = game.checkCosts(bonusTable);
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
