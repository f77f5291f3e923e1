/*
 * Holds one row of a tab-separated record table as a game entity. The parsed columns stay fixed,
 * while state, level, progress, visits and the per-table visited flags are reset, saved and
 * loaded. tryUnlock checks unlockTable through the shared Game; on success activate moves state
 * from 0 to 1, stores index in record.ints[6], runs incomeTable with the name and zone, and opens
 * menu screen 38 bound to this facility. Level-scaled values interpolate linearly between two
 * endpoints over levels 1 to 5 in four equal steps, with integer division truncating each step.
 */
package app.game;

import app.Game;
import app.MathUtils;
import app.screen.MenuScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class CityFacility extends Entity {

	/** カテゴリーの表示文字列 */
	public static final String[] facilityNames = new String[] {
		"お店", "施設", "名所"
	};
	
	public static final String[] genderNames = new String[] {
		 "男性", "女性"
	};
	/**
	 * Parallel to genderNames: index 0 is blue and index 1 is red; ageColors below pairs with
	 * ageNames the same way.
	 */
	public static final int[] genderColors = new int[] { Graphics.rgb(0, 0, 255), Graphics.rgb(255, 0, 0) };
	
	public static final String[] ageNames = new String[] {
		"若者", "中年"
	};
	public static final int[] ageColors = new int[] { Graphics.rgb(0, 0, 255), Graphics.rgb(255, 0, 0) };
	
	/**
	 * Indexed by levelValue in costAt, so a levelValue result must be -1 or lie in 0..11.
	 */
	public static final int[] costSteps = new int[] { 8, 12, 20, 24, 32, 40, 52, 56, 64, 68, 80, 84 };
	
	/**
	 * Read by priceStep at index level-1, so levels 1 to 4 have a price and level 5 has none.
	 */
	private static final int[] priceTable = new int[] { 40, 70, 100, 150 };

	// 状態
	/** 状態 */
	public int state;
	/** 店舗レベル */
	public int level;
	/** 店舗進捗 */
	public int progress;
	

	public int visits;
	
	/**
	 * One flag per entry of effectTables; reset and load both size it from effectTables.length, so
	 * the saved record holds exactly that many booleans.
	 */
	public boolean[] visited;
	
	// 静的変数
	public static Game game;
	/** 店舗名 */
	public String name;
	/** カテゴリー */
	public String category;
	/** 表示名 */
	public String label;
	
	/** 種類 */
	public int kind;
	/** 地域のインデックス */
	public int index;

	public int baseCost;
	
	/** 収容数の下限・上限 */
	public int[] capacityRange;
	
	
	public int capacity;
	public int[] popRange;
	/** 価格の下限・上限 */
	public int[] priceRange;
	public int cost;
	public int income;
	/** The fee of an ad contract with the shop (67 and 88 show it, the page layout 36 pays it). */
	public int upkeep;
	public int[][] ageRates;
	public int[] genderRates;
	public int[][] rateTable;
	
	/**
	 * One group table per '@'-separated segment of its column.
	 */
	public int[][][] effectTables;

	public int rank;
	/** 解放に必要な条件 */
	public int[][] unlockTable;
	/** 開業時に実行されるファンクション */
	public int[][] incomeTable;
	public int[][] upkeepTable;
	public int[][] visitTable;
	public String[] requirements;
	public String[] tags;
	public String[] traits;
	public String title;
	public String note;
	
	public CityFacility() {}
	
	/**
	 * Columns are read strictly in order with a running index, so the record layout and this
	 * sequence must change together; flagBits is the last column.
	 */
	public CityFacility(int idx, String line) {
		if (game == null) {
			game = Game.getInstance();
		}
		recordId = idx;
		String[] data = StringUtil.split(line, "\t", true);

		int cnt = 0;
		this.name = data[cnt++];
		this.category = data[cnt++];
		this.label = data[cnt++];
		this.kind = Integer.parseInt(data[cnt++]);
		this.index = Integer.parseInt(data[cnt++]);
		this.baseCost = Integer.parseInt(data[cnt++]);
		this.capacityRange = MathUtils.parseIntList(data[cnt++]);
		this.capacity = Integer.parseInt(data[cnt++]);
		this.popRange = MathUtils.parseIntList(data[cnt++]);
		this.priceRange = MathUtils.parseIntList(data[cnt++]);
		this.cost = Integer.parseInt(data[cnt++]);
		this.income = Integer.parseInt(data[cnt++]);
		this.upkeep = Integer.parseInt(data[cnt++]);
		this.ageRates = MathUtils.parseIntGrid(data[cnt++]);
		this.genderRates = MathUtils.parseIntList(data[cnt++]);
		this.rateTable = MathUtils.parseIntGrid(data[cnt++]);
		final String[] s = StringUtil.split(data[cnt++], "@", true);
		effectTables = new int[s.length][][];
		for (int i = 0; i < effectTables.length; i++) {
			effectTables[i] = Recipe.parseGroups(s[i]);
		}
		this.rank = Integer.parseInt(data[cnt++]);
		this.unlockTable = Recipe.parseGroups(data[cnt++]);
		this.incomeTable = Recipe.parseGroups(data[cnt++]);
		this.upkeepTable = Recipe.parseGroups(data[cnt++]);
		this.visitTable = Recipe.parseGroups(data[cnt++]);
		this.requirements = StringUtil.split(data[cnt++], "|", true);
		this.tags = StringUtil.split(data[cnt++], "|", true);
		this.traits = StringUtil.split(data[cnt++], "|", true);
		this.title = data[cnt++];
		this.note = data[cnt++];
		this.flagBits = Integer.parseInt(data[cnt++]);
		// Each table is passed to ensureRule with its paired string list; afterwards incomeTable
		// and visitTable are either null or non-empty, and an empty tags list becomes null.
		this.incomeTable = Research.ensureRule(this.incomeTable, requirements);
		this.upkeepTable = Research.ensureRule(this.upkeepTable, tags);
		this.visitTable = Research.ensureRule(this.visitTable, traits);
		if (incomeTable.length == 0) {
			incomeTable = null;
		}
		if (tags.length == 0) {
			tags = null;
		}
		if (visitTable.length == 0) {
			visitTable = null;
		}
	}
	
	@Override
	public void reset() {
		this.state = 0;
		this.isNew = false;
		// Level starts at 1, the value at which every level-scaled method returns its lower
		// endpoint.
		this.level = 1;
		this.progress = 0;
		this.visits = 0;
		this.visited = new boolean[effectTables.length];
		// State is zeroed first so that flag 1 produces a real 0 to 1 transition and sets isNew.
		setState(0);
		
		if (hasFlag(1)) {
			setState(1);
		}
	}
	
	public void setState(int state) {
		// isNew is set only on the 0 to 1 transition and never cleared here.
		if (this.state == 0 && state == 1) {
			isNew = true;
		}
		this.state = state;
	}
	
	@Override
	public void load(InputStream in) {
		// Reads in exactly the order save writes: one state byte, isNew, level and progress as
		// shorts, visits as an int, then one boolean per effect table.
		this.state = StreamUtil.readFully(in, 1)[0];
		this.isNew = StreamUtil.readBoolean(in);
		this.level = StreamUtil.readShort(in);
		this.progress = StreamUtil.readShort(in);
		this.visits = StreamUtil.readInt(in);
		this.visited = new boolean[effectTables.length];
		for (int i = 0; i < visited.length; i++) {
			this.visited[i] = StreamUtil.readBoolean(in);
		}
	}
	
	@Override
	public void save(OutputStream out) throws IOException {
		out.write((byte) this.state);
		StreamUtil.writeBoolean(out, this.isNew);
		// Level and progress are narrowed to short, matching the readShort calls in load.
		StreamUtil.writeShort(out, (short) this.level);
		StreamUtil.writeShort(out, (short) this.progress);
		StreamUtil.writeInt(out, this.visits);
		for (int i = 0; i < visited.length; i++) {
			StreamUtil.writeBoolean(out, this.visited[i]);
		}
	}
	
	/** 費用の計算 */
	public int costAt(int idx) {
		// A levelValue of -1 means no cost and yields 0. Example: ageRates[idx] = {2, 6} at level
		// 3 gives 2 + 2*4/4 = 4, so the cost is costSteps[4] = 32.
		final int v = levelValue(idx);
		if (v == -1) {
			return 0;
		}
		return costSteps[v];
	}
	
	/**	開業イベント */
	public void activate() {
		setState(1);
		game.record.ints[6] = index;
		// Runs only after state is 1 and the zone index is recorded; the event text joins the name
		// and zone with a tab.
		game.triggerEvent(incomeTable, true, name + '\t' + game.zones[index], null, 0);
		
		// メニュー画面を開く
		final MenuScreen s = new MenuScreen(38);
		s.facility = this;
		Game.openScreen(s);
	}
	
	// =========================================================================
	// 判定
	// =========================================================================
	@Override
	public int getRequiredLevel() {
		return rank;
	}
	
	//=============================================
	// 人気
	//=============================================
	public final int gaugeFor(int pop) {
		// Maps population to a gauge where capacity equals 40 and the part above 80 grows at half
		// speed. Example: capacity 100, pop 300 gives 120, then 80 + 40/2 = 100; a positive pop
		// that truncates to 0 still shows 1.
		int w = pop * 40 / capacityAt();
		if (w > 80) {
			w -= 80;
			w = (w / 2) + 80;
		}
		return pop > 0 && w <= 0 ? 1 : w;
	}
	
	public final int scaledValue(int pop) {
		final int max = popLimit();
		final int cap = capacityAt();
		// Population is clamped to 0..capacity and scaled proportionally to popLimit; popLimit
		// 1000, capacity 200, pop 50 gives 250.
		return max * Game.clamp(pop, 0, cap) / cap;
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
	
	// =========================================================================
	// レベルに応じた値
	// =========================================================================
	public int levelValue(int idx) {
		return ageRates[idx][0] + (level - 1) * (ageRates[idx][1] - ageRates[idx][0]) / 4;
	}
	
	public boolean isSmall() {
		return kind == 0;
	}
	
	public int incomeLimit() {
		// A fifth of income, rounded down to a multiple of 100: 2730 gives 546, then 500.
		return (income) / 5 / 100 * 100;
	}
	
	public int upkeepLevel() {
		// Half of upkeep, capped at 4: upkeep 7 gives 3, upkeep 12 gives 4.
		return Game.min(upkeep / 2, 4);
	}
	
	/** レベル毎の強化価格 */
	public int priceStep() {
		// Level 1 gives 40 and level 4 gives 150; level 5 runs past the table and returns -1.
		final int lv = level - 1;
		if (lv >= priceTable.length) {
			return -1;
		}
		return priceTable[lv];
	}
	
	/** 立ち退き料: the price of moving an open shop out again, its build cost. */
	public int evictionFee() {
		return baseCost;
	}
	
	public boolean isMaxLevel() {
		return level >= 5;
	}
	
	public void advanceLevel() {
		progress = 0;
		// Progress restarts at every level-up and the level never exceeds 5, the cap isMaxLevel
		// tests.
		level = Game.min(level + 1, 5);
	}
	
	public int capacityAt() {
		// Example: capacityRange {100, 300} at level 3 gives 100 + 2*200/4 = 200.
		return capacityRange[0] + (level - 1) * (capacityRange[1] - capacityRange[0]) / 4;
	}
	
	public int popLimit() {
		// Interpolated then rounded down to a multiple of 50: popRange {120, 500} at level 2 gives
		// 120 + 95 = 215, then 200.
		return (popRange[0] + (level - 1) * (popRange[1] - popRange[0]) / 4) / 50 * 50;
	}
	
	public int priceAt() {
		return priceRange[0] + (level - 1) * (priceRange[1] - priceRange[0]) / 4;
	}
	
}
