/*
 * Models one upgradeable record: parsed columns stay fixed, while state, currentLevel and
 * remaining are reset, saved and loaded. After unlockTable passes and activate sets state 1,
 * upgrade raises currentLevel one step at a time up to 5, stores index in record.ints[6] and shows
 * message 237 comparing rangeValue before and after. Level-dependent numbers interpolate over
 * levels 1 to 5 in four steps. levelRange returns one static buffer shared by every instance, so a
 * caller must copy it before the next call.
 */
package app.game;

import app.Game;
import app.MathUtils;
import app.screen.BaseScene;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import map.Magazine;

public final class CityUpgrade extends Entity {

	/**
	 * Indexed by currentLevel-1, so levels 1 to 4 have a threshold and level 5 gets -1.
	 */
	private static final int[] 閾値_TABLE = new int[] { 300, 500, 700, 900 };

	/** 表示名 */
	public static final String[] labels = new String[] {
			"売上げ", "広告料", Magazine.categoryNames[0], Magazine.categoryNames[1], Magazine.categoryNames[2] };

	public int state;

	/** 現在レベル */
	public int currentLevel;
	public int remaining;
	
	
	// 静的変数
	public static Game game;
	/** 名前 */
	public String name;
	/** 地域のインデックス */
	public int index;
	public int group;
	public int kind;
	public int[] range;
	/** 初期レベル */
	public int initLevel;
	public int maxLevel;
	public int[][] scaleTable;
	public int[] sizes;
	
	public int[][] bonusTable;
	/** The fee of starting the serial (68 shows it, the page layout 36 pays it); costValue is its writing fee an issue. */
	public int cost;
	/** 解放条件 */
	public int[][] unlockTable;
	/** 実施時に実行されるファンクション */
	public int[][] rewardTable;	
	public int[][] effectTable;	
	public int[][] limitTable;	
	public String[] nameTable;
	public String[] descTable;
	public String[] iconTable;
	public String message;
	
	/**
	 * Shared by all instances; levelRange overwrites it on every call and returns it directly.
	 */
	private static int[] rangeBuffer = new int[2];

	public CityUpgrade() {}

	public CityUpgrade(int idx, String line) {
		if (game == null) {
			game = Game.getInstance();
		}
		recordId = idx;
		String[] data = StringUtil.split(line, "\t", true);

		int cnt = 0;
		this.name = data[cnt++];
		this.index = Integer.parseInt(data[cnt++]);
		this.group = Integer.parseInt(data[cnt++]);
		this.kind = Integer.parseInt(data[cnt++]);
		this.range = MathUtils.parseIntList(data[cnt++]);
		this.initLevel = Integer.parseInt(data[cnt++]);
		this.maxLevel = Integer.parseInt(data[cnt++]);
		this.scaleTable = MathUtils.parseIntGrid(data[cnt++]);
		this.sizes = MathUtils.parseIntList(data[cnt++]);
		this.bonusTable = MathUtils.parseIntGrid(data[cnt++]);
		this.cost = Integer.parseInt(data[cnt++]);
		this.unlockTable = Recipe.parseGroups(data[cnt++]);
		this.rewardTable = Recipe.parseGroups(data[cnt++]);
		this.effectTable = Recipe.parseGroups(data[cnt++]);
		this.limitTable = Recipe.parseGroups(data[cnt++]);
		this.nameTable = StringUtil.split(data[cnt++], "|", true);
		this.descTable = StringUtil.split(data[cnt++], "|", true);
		this.iconTable = StringUtil.split(data[cnt++], "|", true);
		this.message = data[cnt++];
		this.flagBits = Integer.parseInt(data[cnt++]);
		
		// Each table is paired with its string list by ensureRule; afterwards rewardTable,
		// descTable and limitTable are either null or non-empty, and activate passes rewardTable
		// even when null.
		this.rewardTable = Research.ensureRule(this.rewardTable, nameTable);
		this.effectTable = Research.ensureRule(this.effectTable, descTable);
		this.limitTable = Research.ensureRule(this.limitTable, iconTable);
		
		if (rewardTable.length == 0) {
			rewardTable = null;
		}
		if (descTable.length == 0) {
			descTable = null;
		}
		if (limitTable.length == 0) {
			limitTable = null;
		}
	}

	// =========================================================================
	// 状態遷移
	// =========================================================================
	@Override
	public void reset() {
		this.state = 0;
		this.isNew = false;
		// The level restarts at the initLevel column, not at 1.
		this.currentLevel = initLevel;
		this.remaining = 0;
		setState(0);
		if (hasFlag(1)) {
			setState(1);
		}
	}

	private void setState(int value) {
		if (state == 0 && value == 1) {
			isNew = true;
		}
		state = value;
	}

	@Override
	public void load(InputStream in) {
		// Reads in the order save writes: state byte, isNew, then currentLevel and remaining as
		// shorts.
		this.state = StreamUtil.readFully(in, 1)[0];
		this.isNew = StreamUtil.readBoolean(in);
		this.currentLevel = StreamUtil.readShort(in);
		this.remaining = StreamUtil.readShort(in);
	}

	@Override
	public void save(OutputStream out) throws IOException {
		out.write((byte) this.state);
		StreamUtil.writeBoolean(out, this.isNew);
		StreamUtil.writeShort(out, (short) this.currentLevel);
		StreamUtil.writeShort(out, (short) this.remaining);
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
		return cost;
	}
	
	@Override
	public boolean tryUnlock() {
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
	
	/** 現在レベルの強さ（10 単位） */
	public int rangeValue() {
		// Interpolates range[0] to range[1] over levels 1 to 5 and rounds down to a multiple of
		// 10. Example: range {1000, 3000} at level 2 gives 2000/4 + 1000 = 1500.
		return ((range[1] - range[0]) * (currentLevel - 1) / 4 + range[0]) / 10 * 10;
	}
	
	/** 現在レベルの種別と数値 */
	public int[] levelRange() {
		final int i = currentLevel;
		final int[] ret = rangeBuffer;
		// Copies scaleTable[0]'s first two entries, the kind and the level-1 value, so that row
		// needs at least two entries; only the value is then replaced.
		System.arraycopy(scaleTable[0], 0, ret, 0, ret.length);
		final int v = scaleTable[0][1];
		// Example: scaleTable {{0, 10}, {0, 30}} at level 3 gives 10 + 2*20/4 = 20, returned as
		// {0, 20}.
		ret[1] = v + (i - 1) * (scaleTable[1][1] - v) / 4;
		return ret;
	}
	
	/** 符号付きの表示文字列（種別 0, 1 は % 付き） */
	public String describeRange() {
		final int[] a = levelRange();
		// Zero and positive values get a plus sign: {0, 20} gives "+20%", {2, -5} gives "-5".
		String s = (a[1] >= 0 ? "+" : "") + a[1];
		if (a[0] == 0 || a[0] == 1) {
			s += "%";
		}
		return s;
	}
	
	public int thresholdForLevel() {
		// Level 1 gives 300 and level 4 gives 900.
		final int l = currentLevel - 1;
		if (l >= CityUpgrade.閾値_TABLE.length) {
			return -1;
		}
		return CityUpgrade.閾値_TABLE[l];
	}
	
	public boolean isMaxLevel() {
		return currentLevel >= 5;
	}
	
	public int costValue() {
		// Multiplying then dividing by 100 yields maxLevel itself.
		return maxLevel * 100 / 100;
	}
	
	/** 強化の実施と記録 */
	public void upgrade() {
		// The old value is captured before the level changes, so the message can show before and
		// after.
		final int la = rangeValue();
		remaining = 0;
		currentLevel = Game.min(currentLevel + 1, 5);
		// Any exception while recording the index or building and showing the message is
		// swallowed; the level change above already stands.
		try {
			game.record.ints[6] = index;
			game.showMessage(237, name
					+ '\t' + currentLevel + '\t' + game.zones[index].name
					+ '\t' + BaseScene.formatTenThousand(la, true)
					+ '\t' + BaseScene.formatTenThousand(rangeValue(), true));
		} catch (Exception e) {
			
		}
	}
}
