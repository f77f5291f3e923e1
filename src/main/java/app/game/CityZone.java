/*
 * Tracks one undertaking whose value grows over stepCount steps from baseValue to maxValue and
 * whose rate table is interpolated from levelTable toward targetTable. state, elapsed, subState,
 * moveCount, cooldown and the two period counters are reset, saved and loaded. changeState is the
 * single transition point: it counts entries into state 1, restarts currentPeriod on state 1, arms
 * cooldown on state 4 and zeroes elapsed on every call. Flags 4 and 8 register the instance with
 * Game as scheduler or currentZone and switch rangeFor and altRangeFor from per-step values to
 * minima and maxima over game.plots. Several methods return buffers that later calls overwrite.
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

public final class CityZone extends Entity {


	
	// 状態
	/** 状態 */
	public int state;
	/** 状態 0 から 1 へ移ったか */
	/** ステート経過 */
	public int elapsed;
	
	/** サブ状態*/
	public int subState;
	
	public int moveCount;
	public int cooldown;
	
	public int currentPeriod;
	public int lastPeriod;
	
	
	// 静的変数
	public static Game game;
	
	/** 名前 */
	public String name;
	public int tier;
	/** 解説文 */
	public String description;
	/** ステップ数 */
	public int stepCount;
	/** 最小値 */
	public int minValue;
	/** 基準値 */
	public int baseValue;
	/** 最大値 */
	public int maxValue;
	
	public int[][] levelTable;
	public int[][] targetTable;
	public int minLevel;
	public int maxLevel;
	/** 期間（日） */
	public int durationDays;
	public int rate;
	public int reward;
	
	/** 解放に必要な条件 */
	public int[][] unlockTable;
	/** 実施時に実行されるファンクション */
	public int[][] rewardTable;
	public int[][] costTable;
	
	/**
	 * Lazily copied from levelTable on the first scaledRates call and rewritten on every call, so
	 * a returned table changes on the next call.
	 */
	private int[][] baseRates;
	/**
	 * Sized once on the first ratesAt call; the kept-row count stays fixed because column 0 is
	 * recopied from levelTable each time.
	 */
	private int[][] filteredRates;
	
	public static final String[] labels = new String[] { "人口", "目標人口", "引越し" };
	
	/**
	 * Both buffers are static, so every instance writes into the same two arrays.
	 */
	private static int[] rangeBuffer = new int[2];
	private static int[] altRangeBuffer = new int[2];
	
	public CityZone() {}

	public CityZone(int idx, String line) {
		if (game == null) {
			game = Game.getInstance();
		}
		recordId = idx;
		String[] data = StringUtil.split(line, "\t", true);



		int cnt = 0;
		this.name = data[cnt++];
		this.tier = Integer.parseInt(data[cnt++]);
		this.description = data[cnt++];
		this.stepCount = Integer.parseInt(data[cnt++]);
		this.minValue = Integer.parseInt(data[cnt++]);
		this.baseValue = Integer.parseInt(data[cnt++]);
		this.maxValue = Integer.parseInt(data[cnt++]);
		this.levelTable = MathUtils.parseIntGrid(data[cnt++]);
		this.targetTable = MathUtils.parseIntGrid(data[cnt++]);
		this.minLevel = Integer.parseInt(data[cnt++]);
		this.maxLevel = Integer.parseInt(data[cnt++]);
		this.durationDays = Integer.parseInt(data[cnt++]);
		this.rate = Integer.parseInt(data[cnt++]);
		this.reward = Integer.parseInt(data[cnt++]);
		this.unlockTable = Recipe.parseGroups(data[cnt++]);
		this.rewardTable = Recipe.parseGroups(data[cnt++]);
		this.costTable = Recipe.parseGroups(data[cnt++]);
		this.flagBits = Integer.parseInt(data[ cnt++ ]);
		// Registration happens while parsing, so a later record with the same flag replaces an
		// earlier one.
		if (hasFlag(4)) {
			game.scheduler = this;
		}
		if (hasFlag(8)) {
			game.currentZone = this;
		}
	}
	
	
	/** ステップ i の値（50 単位） */
	private int valueAt(int i) {
		// With one step or fewer the value is fixed at baseValue; otherwise step 1 gives baseValue
		// and step stepCount gives maxValue, rounded down to 50. Example: base 1000, max 1900,
		// stepCount 4, step 3 gives 1000 + 2*900/3 = 1600.
		if (stepCount <= 1) {
			return baseValue;
		}
		return (baseValue + (i - 1) * (maxValue - baseValue) / (stepCount - 1)) / 50 * 50;
	}
	
	/** levelTable から targetTable へステップ i に応じて補間した表 */
	private int[][] scaledRates(int i) {
		if (baseRates == null) {
			baseRates = MathUtils.copy(levelTable);
		}
		int[][] m = baseRates;
		for (int k = 0; k < m.length; k++) {
			final int[] s = levelTable[k];
			int[] t = null;
			// Rows pair by the id in column 0; with stepCount above 1 each levelTable id needs a
			// targetTable row, since t is dereferenced below.
			for (int j = 0; j < targetTable.length; j++) {
				if (s[0] == targetTable[j][0]) {
					t = targetTable[j];
					break;
				}
			}
			m[k][0] = s[0];
			for (int j = 1; j < s.length; j++) {
				m[k][j] = s[j];
				if (stepCount > 1) {
					// Example: s = {1001, 10}, t = {1001, 40}, stepCount 4, step 3 gives 10 +
					// 2*30/3 = 30.
					m[k][j] += (i - 1) * (t[j] - s[j]) / (stepCount - 1);
				}
			}
		}
		return m;
	}
	
	// =========================================================================
	// 状態遷移
	// =========================================================================
	@Override
	public void reset() {
		this.state = 0;
		this.isNew = false;
		this.elapsed = 0;
		this.subState = 0;
		this.moveCount = 0;
		this.cooldown = 0;
		// Periods restart at 1 with lastPeriod -1; with flag 1 the following changeState(1, 0)
		// raises moveCount to 1 and sets isNew.
		this.currentPeriod = 1;
		this.lastPeriod = -1;
		changeState(0, 0);
		
		if (hasFlag(1)) {
			changeState(1, 0);
		}
	}
	
	public void setState(int state) {
		changeState(state, 0);
	}
	
	public void changeState(int state, int sub) {
		// Counts every entry into state 1 from any other state, including the first activation.
		if (this.state != 1 && state == 1) {
			this.moveCount++;
		}
		if (state == 4) {
			// Days scaled by 86400 seconds then divided by 540: 3 days gives 259200/540 = 480.
			cooldown = durationDays*24*60*60/540;
		}
		if (state == 1) {
			currentPeriod = 1;
		}
		// isNew is set only on the direct 0 to 1 transition and is never cleared here.
		if (this.state == 0 && state == 1) {
			isNew = true;
		}
		this.state = state;
		// elapsed and subState are reset even when the state does not change.
		this.elapsed = 0;
		this.subState = sub;
	}
	
	@Override
	public void load(InputStream in) {
		// Reads in the order save writes: state byte, isNew, then six ints.
		this.state = StreamUtil.readFully(in, 1)[0];
		this.isNew = StreamUtil.readBoolean(in);
		this.elapsed = StreamUtil.readInt(in);
		this.subState = StreamUtil.readInt(in);
		this.moveCount = StreamUtil.readInt(in);
		this.cooldown = StreamUtil.readInt(in);
		this.currentPeriod = StreamUtil.readInt(in);
		this.lastPeriod = StreamUtil.readInt(in);
	}
	
	@Override
	public void save(OutputStream out) throws IOException {
		out.write((byte) this.state);
		StreamUtil.writeBoolean(out, this.isNew);
		StreamUtil.writeInt(out, this.elapsed);
		StreamUtil.writeInt(out, this.subState);
		StreamUtil.writeInt(out, this.moveCount);
		StreamUtil.writeInt(out, this.cooldown);
		StreamUtil.writeInt(out, this.currentPeriod);
		StreamUtil.writeInt(out, this.lastPeriod);
	}
	
	/** 事業を実施可能にする */
	public void activate() {
		// State changes first, then rewardTable runs, then the message is shown with the name
		// inserted.
		changeState(1, 0);
		game.triggerEvent(rewardTable, true, name, null, 0);
		game.showMessage(0, BaseScene.formatLabelPadded("事業『<co=0,0,200><0></co>』が実施可能", name));
	}
	
	// =========================================================================
	// テーブルアクセス
	// =========================================================================
	/**
	 * ステップ i のランク設定テーブルのうち ID が 0 か 1000 番台のものを取得
	 * @return ランク設定テーブル
	 */
	public int[][] ratesAt(int i) {
		// Keeps rows whose id is 0 or in 1000..1999 (id 1500 gives 1, id 2000 gives 2 and is
		// dropped); kept rows are the same arrays scaledRates rewrites.
		final int[][] src = scaledRates(i);
		if (filteredRates == null) {
			int cnt = 0;
			for (int k = 0; k < src.length; k++) {
				final int id = src[k][0];
				final int t = id / 1000;
				if (id == 0 || t == 1) {
					cnt++;
				}
			}
			filteredRates = new int[cnt][];
		}
		
		int idx = 0;
		for (int k = 0; k < src.length; k++) {
			final int id = src[k][0];
			final int t = id / 1000;
			if (id == 0 || t == 1) {
				filteredRates[idx++] = src[k];
			}
		}
		return filteredRates;
	}
	
	@Override
	public int getRequiredLevel() {
		return reward;
	}
	
	
	// =========================================================================
	// 判定
	// =========================================================================
	
	/**
	 * 収入の計算
	 * @param i ステップ
	 * @return 収入
	 */
	public int incomeAt(int i) {
		// In state 1 step 1 pays minValue outright.
		if (state == 1 && i == 1) {
			return minValue;
		}
		final int gap;
		if (state == 3) {
			// In state 3 only steps past currentPeriod pay, and flag 12 suppresses them too; the
			// pay is three times the value gain over the current period.
			if (i <= currentPeriod) {
				return 0;
			}
			if (hasFlag(12)) {
				return 0;
			}
			gap = (valueAt(i) - valueAt(currentPeriod)) * 3;
		} else {
			// Other states pay three times the gain over baseValue plus minValue, rounded down to
			// 100: valueAt 1650, base 1000, minValue 500 gives 2450, then 2400.
			gap = (valueAt(i) - baseValue) * 3 + minValue;
		}
		return gap / 100 * 100;
	}
	
	@Override
	public boolean tryUnlock() {
		final boolean may = game.checkCosts(unlockTable);
		if (may) {
			activate();
		}
		return may;
	}
	
	/** 収入の範囲を返す */
	public int[] rangeFor(int i) {
		int[] range = rangeBuffer;
		MathUtils.fill(range, 0);
		// Flag 4 spans plot.cost over ripe plots, flag 8 spans getMaxYield over growing plots, and
		// otherwise both ends are incomeAt(i).
		if (hasFlag(4)) {
			// Sentinels are seeded so that the first matching neighbour town sets both ends.
			range[0] = Integer.MAX_VALUE;
			range[1] = Integer.MIN_VALUE;
			for (int k = 0; k < game.plots.length; k++) {
				final Plot plot = game.plots[k];
				if (plot.isRipe()) {
					if (plot.cost < range[0]) {
						range[0] = plot.cost;
					}
					if (plot.cost > range[1]) {
						range[1] = plot.cost;
					}
				}
			}
		} else if (hasFlag(8)) {
			range[0] = Integer.MAX_VALUE;
			range[1] = Integer.MIN_VALUE;
			for (int k = 0; k < game.plots.length; k++) {
				final Plot plot = game.plots[k];
				if (plot.isGrowing()) {
					final int c = plot.getMaxYield();
					if (c < range[0]) {
						range[0] = c;
					}
					if (c > range[1]) {
						range[1] = c;
					}
				}
			}
		} else {
			range[0] = incomeAt(i);
			range[1] = range[0];
		}
		// If no neighbour town matched, the MAX sentinel remains, and the range is reported as 0 to 0.
		if (range[0] == Integer.MAX_VALUE) {
			range[1] = 0;
			range[0] = 0;
		}
		return range;
	}
	
	@Override
	public boolean isAvailable() {
		return state == 0;
	}
	
	/** 値の範囲を返す */
	public int[] altRangeFor(int i) {
		// Flag 4 leaves 0 to 0, flag 8 spans plot.size over growing plots, and otherwise both ends
		// are valueAt(i).
		final int range[] = altRangeBuffer;
		MathUtils.fill(range, 0);
		if (hasFlag(4)) {
			// 範囲は 0 のまま
		} else if (hasFlag(8)) {
			range[0] = Integer.MAX_VALUE;
			range[1] = Integer.MIN_VALUE;
			for (int k = 0; k < game.plots.length; k++) {
				final Plot plot = game.plots[k];
				if (plot.isGrowing()) {
					final int c = plot.size;
					if (c < range[0]) {
						range[0] = c;
					}
					if (c > range[1]) {
						range[1] = c;
					}
				}
			}
		} else {
			range[0] = valueAt(i);
			range[1] = range[0];
		}
		// An unmatched sentinel from the flag 8 loop is reported as 0 to 0.
		if (range[0] == Integer.MAX_VALUE) {
			range[1] = 0;
			range[0] = 0;
		}
		return range;
	}
	
	public int currentValue() {
		// Both current accessors use currentPeriod as the step, which changeState resets to 1 on
		// entering state 1.
		return valueAt(currentPeriod);
	}
	
	public int[][] currentRates() {
		return scaledRates(currentPeriod);
	}
	
	public boolean hasSteps() {
		// When false, valueAt always returns baseValue and scaledRates returns levelTable's values
		// unchanged.
		return stepCount > 1;
	}
}
