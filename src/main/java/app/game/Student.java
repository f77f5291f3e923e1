/*
 * Student is one staff member, parsed from a tab-separated record of 27 or 28 columns, whose
 * runtime progress lives in the shared Game instance's jobs, students, tileMap and record. parse
 * fills the static data. reset derives the runtime values: scores copied from targets, job levels
 * in counts from caps, a cost amount compounded by calcDiscount, and unlocked jobs via
 * collectAvailable. setState moves between states 0, 1 and 2. Entering state 2 picks the less-used
 * of two groups and the first building that no other state-2 student uses. load calls reset and
 * then overlays the saved fields in the exact order that save writes them. Flag 32 skips the main
 * block, and state 2 adds a tail.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import map.Building;

public final class Student extends Entity {
	/**
	 * 能力
	 */
	public static final String[] statNames = { "気力", "作文", "ｲﾗｽﾄ", "企画", "探検" };
	public static final int[] stepValues = { 1, 2, 3, 4 };
	/**
	 * 性別名
	 */
	public static final String[] genderNames = { "男性", "女性" };
	public static final String[] genderShort = { "男", "女" };
	/**
	 * 年代
	 */
	public static final String[] ageGroupNames = { "10代", "20代", "30代", "40代",
			"50代" };
	public static final String[] ageValues = { "10", "20", "30", "40", "50" };
	public static final int[] ageNumbers = { 10, 20, 30, 40, 50 };
	/**
	 * These two tables split an index of ageGenderNames into its age row and gender column. For
	 * example, index 5 gives row 2 and column 1.
	 */
	public static final int[] ageRowIndexes = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 };
	public static final int[] genderColumnIndexes = { 0, 1, 0, 1, 0, 1, 0, 1,
			0, 1 };
	/**
	 * 性別つき年代名
	 */
	public static final String[] ageGenderNames = { "10代男", "10代女", "20代男",
			"20代女", "30代男", "30代女", "40代男", "40代女", "50代男", "50代女", };
	/**
	 * クラス名
	 */
	public static final String[] classNames = { "特集班", "広告班" };
	public String name;
	/**
	 * The group is 0 or 1 while in state 2, and -1 otherwise.
	 */
	public int group;
	public String category;
	public int kind;
	public int baseValue;
	public int[] params;
	/**
	 * Set when the student enters state 2 and kept by save.
	 */
	public boolean ready;
	public int rank;
	/**
	 * An index into tileMap.type8Objects, or -1 for none.
	 */
	public int eventIndex;
	public int state;
	public int speed;
	public int weight;
	public int level;
	public int maxValue;
	public int ranking;
	public int limit;
	public int initial;
	public int grade;
	public int[] targets;
	public int baseScore;
	public int[] caps;
	public int power;
	public int[][] requirementsList;
	public int[][] note;
	public int[] scores;
	public int[] extras;
	public int[] extraScores;
	/**
	 * 総合値への繰り越し分<br>
	 * <br>
	 * 100だと一増える<br>
	 * -100だと一減る<br>
	 * 初期値は0
	 */
	public int remainder;
	public String comment;
	public int amount;
	public int bonus;
	public int[][] bonusTable;
	public boolean pending;
	public int roundCount;
	public int[] subScores;
	public int selectedIndex;
	/**
	 * The current value, kept by addBalance between 0 and calcValue(0).
	 */
	public int total;
	/**
	 * The level reached in each job, indexed like gameData.jobs. getNextValue treats 5 as the cap.
	 */
	public int[] counts;
	public int[][] bonusGrid;
	public int counter;
	public String tag;
	public boolean[] done;
	public boolean[] marked;
	public int slotCount;
	public String[] options;
	public String hint;
	/** Sent home for a rest (counter holds the days left); set by the staff screen. */
	public boolean onLeave;
	/** Motivation 0..99 and energy 0..600 of a hired member; a full restore sets them to 99 and 600. */
	public int motivation;
	public int energy;
	/** Map sprite shown as this student's portrait when talking (Item.panelIndex form, bank*1000+sprite; column 27), -1: the icon. */
	public int tileId;
	/** Items used on this member, by item use (0: the rest item of kind 10). */
	public int[] itemUses = new int[1];

	/**
	 * Nothing is parsed here, and gameData stays null until some student runs parse.
	 */
	public Student() {
		this.recordId = 0;
	}

	public Student(int recordId, String line) {
		this.recordId = recordId;
		this.parse(line);
	}

	public static int iconFor(int type) {
		if (type == 1)
			return 0x28;
		if (type == 2)
			return 0x29;
		if (type == 3)
			return 0x2a;
		if (type == 4)
			return 0x2b;
		return -1;
	}

	/**
	 * Needs parse to have run and gameData.jobs to have at least as many entries as caps. Every
	 * array is rebuilt here, so load can call it first.
	 */
	@Override
	public final void reset() {
		this.scores = MathUtils.copy(this.targets);
		this.extras = new int[this.scores.length];

		this.selectedIndex = this.baseScore;
		this.counts = new int[this.caps.length];
		this.extraScores = new int[this.scores.length];
		remainder = 0;
		amount = this.maxValue;
		this.group = -1;
		this.eventIndex = -1;
		this.counter = 0;
		this.pending = false;
		this.roundCount = 0;

		this.rank = initial;
		this.subScores = new int[5];
		this.bonus = 0;

		this.done = new boolean[gameData.jobs.length];
		this.marked = new boolean[gameData.jobs.length];
		ready = false;
		onLeave = false;
		motivation = 99;
		energy = 600;
		itemUses = new int[1];

		int s;
		int levels;
		Expedition e;
		// 初期段階が2以上なら、その分の能力と金額を積み上げる
		for (s = 0; s < this.caps.length; ++s) {
			if (this.caps[s] <= 1)
				this.counts[s] = this.caps[s];
			else {
				levels = this.caps[s] - 1;
				this.counts[s] = 1;
				e = gameData.jobs[s];

				for (int k = 0; k < levels; ++k) {
					for (int j = 0; j < this.scores.length; j++)
						this.extraScores[j] += e.rules[k][j];

					amount = (amount * calcDiscount() / 100 / 10) * 10;
					counts[s]++;
				}
			}
		}
		// collectAvailable(false) sets done for every unlocked job without setting marked.
		total = calcValue(0);
		collectAvailable(false);
		setState(0);
		if (hasFlag(1))
			setState(1);
	}

	/**
	 * Each call recomputes total and clears remainder, even when the state stays the same.
	 */
	public final void setState(int state) {
		if (this.state == 2 && state != 2) {
			this.group = -1;
			this.pending = false;
			this.onLeave = false;
		}

		if (this.state != 2 && state == 2) {
			int[] groupCounts = new int[2];
			int index = 0;
			while (index < gameData.students.length) {
				Student s = gameData.students[index];

				if (s.state == 2 && s.group != -1)
					++groupCounts[s.group];

				index++;
			}

			// The group counts include only other students already in state 2. A tie goes to group
			// 0, so counts of 3 and 3 give 0, and 4 and 3 give 1.
			if (groupCounts[0] <= groupCounts[1])
				this.group = 0;
			else
				this.group = 1;

			boolean[] marks = new boolean[gameData.tileMap.type8Objects.length];
			for (int i = 0; i < gameData.students.length; i++) {
				Student s = gameData.students[i];

				if (s.state == 2 && s.eventIndex != -1)
					marks[s.eventIndex] = true;
			}

			// 使われていない最初の建物を割り当てる
			for (int i = 0; i < marks.length; i++) {
				if (!marks[i]) {
					this.eventIndex = i;
					break;
				}
			}

			this.ready = true;
		}

		total = calcValue(0);
		remainder = 0;

		this.state = state;
		if (state == 1)
			this.isNew = true;

		// Entering state 1 sets this student's entry in record.blobs[0] to 1. Nothing in this
		// class clears it.
		if (this.state == 1)
			gameData.record.blobs[0][this.recordId] = 1;
	}

	@Override
	public final void load(InputStream stream) {
		this.reset();
		this.state = StreamUtil.readFully(stream, 1)[0];

		if (!hasFlag(32)) {
			this.isNew = StreamUtil.readBoolean(stream);
			amount = StreamUtil.readInt(stream);

			this.selectedIndex = StreamUtil.readFully(stream, 1)[0];

			for (int i = 0; i < this.counts.length; i++) {
				this.counts[i] = StreamUtil.readFully(stream, 1)[0];
			}

			for (int i = 0; i < this.extraScores.length; i++)
				this.extraScores[i] = StreamUtil.readShort(stream);

			// extras keeps the length reset gave it, which equals targets.length, so the paired
			// reads stay in bounds.
			this.scores = new int[this.targets.length];
			for (int i = 0; i < this.scores.length; i++) {
				this.scores[i] = StreamUtil.readShort(stream);
				this.extras[i] = StreamUtil.readShort(stream);
			}

			this.done = new boolean[gameData.jobs.length];
			this.marked = new boolean[gameData.jobs.length];
			for (int i = 0; i < this.done.length; i++) {
				this.done[i] = StreamUtil.readBoolean(stream);
				this.marked[i] = StreamUtil.readBoolean(stream);
			}

			this.bonus = StreamUtil.readShort(stream);
			this.subScores = new int[5];
			for (int i = 0; i < this.subScores.length; i++) {
				this.subScores[i] = StreamUtil.readShort(stream);
			}

			this.rank = StreamUtil.readFully(stream, 1)[0];
			this.ready = StreamUtil.readBoolean(stream);
			this.itemUses[0] = StreamUtil.readShort(stream);
		}

		// Recomputed from the loaded scores. State 2 then overrides it with the saved total.
		total = calcValue(0);
		remainder = 0;

		if (this.state == 2) {
			total = StreamUtil.readShort(stream);
			remainder = StreamUtil.readShort(stream);
			this.eventIndex = StreamUtil.readShort(stream);
			this.group = StreamUtil.readShort(stream);
			this.counter = StreamUtil.readShort(stream);
			this.pending = StreamUtil.readBoolean(stream);
			this.roundCount = StreamUtil.readShort(stream);
			this.onLeave = StreamUtil.readBoolean(stream);
			this.motivation = StreamUtil.readShort(stream);
			this.energy = StreamUtil.readShort(stream);
		}
	}

	@Override
	public final void save(OutputStream stream) throws IOException {
		if (this.counts == null) {
			this.counts = new int[this.caps.length];
		}

		if (this.extraScores == null)
			this.extraScores = new int[this.scores.length];

		stream.write((byte) this.state);

		if (!hasFlag(32)) {
			StreamUtil.writeBoolean(stream, this.isNew);
			StreamUtil.writeInt(stream, amount);

			stream.write((byte) this.selectedIndex);

			for (int i = 0; i < this.counts.length; i++) {
				stream.write((byte) this.counts[i]);
			}

			for (int i = 0; i < this.extraScores.length; i++)
				StreamUtil.writeShort(stream, (short) this.extraScores[i]);

			for (int i = 0; i < this.scores.length; i++) {
				StreamUtil.writeShort(stream, (short) this.scores[i]);
				StreamUtil.writeShort(stream, (short) this.extras[i]);
			}

			for (int i = 0; i < this.done.length; i++) {
				StreamUtil.writeBoolean(stream, this.done[i]);
				StreamUtil.writeBoolean(stream, this.marked[i]);
			}

			StreamUtil.writeShort(stream, (short) this.bonus);

			for (int i = 0; i < this.subScores.length; i++) {
				StreamUtil.writeShort(stream, (short) this.subScores[i]);
			}

			stream.write((byte) this.rank);
			StreamUtil.writeBoolean(stream, this.ready);
			StreamUtil.writeShort(stream, (short) this.itemUses[0]);
		}

		if (this.state == 2) {
			StreamUtil.writeShort(stream, (short) this.total);
			StreamUtil.writeShort(stream, (short) this.remainder);
			StreamUtil.writeShort(stream, (short) this.eventIndex);
			StreamUtil.writeShort(stream, (short) this.group);
			StreamUtil.writeShort(stream, (short) this.counter);
			StreamUtil.writeBoolean(stream, this.pending);
			StreamUtil.writeShort(stream, (short) this.roundCount);
			StreamUtil.writeBoolean(stream, this.onLeave);
			StreamUtil.writeShort(stream, (short) this.motivation);
			StreamUtil.writeShort(stream, (short) this.energy);
		}
	}

	/**
	 * Columns 0 to 26 are required. A missing column 27 makes tileId -1.
	 */
	public final void parse(String line) {
		if (gameData == null) {
			gameData = Game.getInstance();
		}

		String[] token = StringUtil.split(line, "\t", true);

		name = token[0];
		category = token[1];
		kind = Integer.parseInt(token[2]);
		baseValue = Integer.parseInt(token[3]);

		params = MathUtils.parseIntList(token[4]);
		speed = Integer.parseInt(token[5]);
		weight = Integer.parseInt(token[6]);
		level = Integer.parseInt(token[7]);
		maxValue = Integer.parseInt(token[8]);
		ranking = Integer.parseInt(token[9]);
		limit = Integer.parseInt(token[10]);
		initial = Integer.parseInt(token[11]);
		grade = Integer.parseInt(token[12]);

		targets = MathUtils.parseIntList(token[13]);
		baseScore = Integer.parseInt(token[14]);
		caps = MathUtils.parseIntList(token[15]);
		power = Integer.parseInt(token[16]);

		this.requirementsList = Recipe.parseGroups(token[17]);
		this.note = Recipe.parseGroups(token[18]);
		tag = token[19];
		bonusTable = Recipe.parseGroups(token[20]);
		comment = token[21];
		bonusGrid = Recipe.parseGroups(token[22]);
		slotCount = Integer.parseInt(token[23]);
		options = StringUtil.split(token[24], "|", true);
		hint = token[25];
		flagBits = Integer.parseInt(token[26]);
		tileId = token.length > 27 ? Integer.parseInt(token[27]) : -1;

		this.scores = MathUtils.copy(this.targets);
		this.extras = new int[this.scores.length];

		// A params of {-1,-1} with baseValue 30 becomes {30,30}. An empty params column throws.
		if (this.params[0] == -1) {
			if (baseValue != -1)
				this.params[0] = baseValue;
		}

		if (1 < this.params.length) {
			if (this.params[1] == -1)
				this.params[1] = this.params[0];
		}

		// The fallback comment is picked by recordId modulo 16, so recordId 20 takes the fifth
		// entry.
		if (comment.length() == 0) {
			String[] defaultComments = { "今年いっぱいは居させて下さい…", "この出版社を愛しています…",
					"他の人の方がいいんじゃない", "とにかくやめて下さい…", "しょんぼり…", "両親になんて言えばいいのか",
					"次はどこで働こうかな!?", "いやいや、まじ堪忍して下さい", "次に良い記事が書けそうな予感",
					"え、まさか…冗談ですよね…", "そう判断されたのなら仕方ない…",
					"ステキな思い出をありがとう", "今後も必死に働きますので…",
					"明日から急速に伸びる気がします", "良い仲間に恵まれたと思ったのに",
					"ハハハ…私を解雇できるかな？" };
			this.comment = defaultComments[this.recordId % defaultComments.length];
		}

		// 選択肢がある場合、イベント39が無ければ先頭に足す
		if (this.options.length > 0) {
			boolean found = false;

			// An empty note row would throw on [0]. The added row {39} comes first in note, which
			// activate passes to triggerEvent.
			for (int i = 0; i < this.note.length; i++) {
				if (this.note[i][0] == 39)
					found = true;
			}

			if (!found) {
				int[][] expanded = new int[this.note.length + 1][];

				expanded[0] = new int[] { 39 };
				System.arraycopy(note, 0, expanded, 1, this.note.length);
				this.note = expanded;
			}
		}

		// The check above runs before options is nulled. Later readers must handle null.
		if (this.options.length == 0)
			this.options = null;

		if (category != null) {
			if (category.equals("反復")) {
				category = "走理";
			}
		}
	}

	/**
	 * Skips jobs already done. A job counts as available when this student already has a level at
	 * the job's recordId, or when every counts[j] reaches weights[j]. Available jobs are set done,
	 * and also marked if useMarks is true. Their recordIds are returned, so each job is returned
	 * at most once over all calls.
	 */
	public final int[] collectAvailable(boolean useMarks) {
		Vector marks = new Vector();

		for (int i = 0; i < this.done.length; i++) {
			if (this.done[i])
				continue;

			int expeditionId = (gameData.jobs[i]).recordId;
			boolean available;

			if (this.counts[expeditionId] <= 0) {
				available = true;

				for (int j = 0; j < (gameData.jobs[i]).weights.length; ++j) {
					if (this.counts[j] < (gameData.jobs[i]).weights[j])
						available = false;
				}
			} else
				available = true;

			if (available) {
				if (useMarks)
					this.marked[i] = true;

				this.done[i] = true;
				marks.addElement(new Integer((gameData.jobs[i]).recordId));
			}
		}

		return MathUtils.toIntArray(marks);
	}

	public final int getParam(int paramIndex) {
		return params[paramIndex];
	}

	@Override
	public final int getRequiredLevel() {
		return power;
	}

	public final int getRanking() {
		return ranking;
	}

	/**
	 * For example, amount 2350 gives 230 + 100 = 330.
	 */
	public final int getLimit() {
		return (amount / 10 / 10) * 10 + 100;
	}

	/**
	 * Needs selectedIndex to be a valid job index, not -1.
	 */
	public final int getSelectedCount() {
		return counts[selectedIndex];
	}

	public final Expedition getSelected() {
		if (selectedIndex == -1)
			return null;

		return gameData.jobs[selectedIndex];
	}

	public final Building getEvent() {
		if (eventIndex == -1) {
			return null;
		}
		return gameData.tileMap.type8Objects[eventIndex];
	}

	/**
	 * The three score arrays are summed at index. A selected job scales the sum by
	 * requiredIds[index] percent, so 50+10+0 at 150 gives 90. Indexes are limited to 0 to 4 by
	 * subScores.
	 */
	public final int calcValue(int index) {
		Expedition e = getSelected();
		int r = scores[index] + extraScores[index] + subScores[index];

		return e != null ? r * e.requiredIds[index] / 100 : r;
	}

	public final int getRankingValue() {
		return ranking;
	}

	/**
	 * The parameter hides the amount field. Each whole 100 in remainder moves total by one,
	 * bounded through Game.clampMin with 0 and Game.clampMax with calcValue(0). For example,
	 * remainder 30 plus 250 gives two steps up and leaves remainder 80.
	 */
	public final int addBalance(int amount) {
		remainder += amount;

		while (remainder <= -100) {
			remainder += 100;
			total = Game.clampMin(total - 1, 0);
		}

		while (remainder >= 100) {
			remainder -= 100;
			total = Game.clampMax(total + 1, calcValue(0));
		}

		return total;
	}

	/**
	 * Returns true only when listMode is non-zero and some listed row has this recordId in its
	 * first column.
	 */
	public final boolean isListed() {
		if (gameData.listMode != 0) {
			for (int i = 0; i < gameData.listed.length; i++) {
				if (gameData.listed[i][0] == this.recordId)
					return true;
			}
		}
		return false;
	}

	public final int[] getAvailable() {
		return collectAvailable(true);
	}

	@Override
	public final boolean tryUnlock() {
		boolean res = gameData.spend(requirementsList);

		if (res)
			activate();

		return res;
	}

	@Override
	public final boolean isAvailable() {
		return state == 0;
	}

	public final void activate() {
		setState(1);
		gameData.triggerEvent(note, true, null, null, 0);
	}

	/** True while the member is out exploring (one of Game.members while the exploration runs); a busy member can be neither dismissed nor sent on leave. */
	public final boolean isBusy() {
		for (int i = 0; gameData.mode != 0 && i < gameData.members.length; i++) {
			if (gameData.members[i].length > 0 && gameData.members[i][0] == this.recordId)
				return true;
		}
		return false;
	}

	public final boolean isMaxed(int expeditionIndex) {
		return counts[expeditionIndex] >= 5;
	}

	/**
	 * Returns -1 at level 5. Otherwise it reads costs[count-1], so the selected count must be at
	 * least 1.
	 */
	public final int getNextValue() {
		if (isMaxed(selectedIndex))
			return -1;
		Expedition e = getSelected();
		int count = getSelectedCount();
		return e.costs[count - 1];
	}

	/**
	 * For example, grade 5 gives 10, scaled to 15 for index 0, 18 for index 4, and 10 for any
	 * other index.
	 */
	public final int calcScore() {
		int val = grade * 2;

		int rem = 100;
		if (selectedIndex == 0)
			rem = 150;
		else if (selectedIndex == 4)
			rem = 180;

		return val * rem / 100;
	}

	/**
	 * With levels summing to n, the price is (n-1)*100+200, so n=0 gives 100. Above 2500 only half
	 * the excess counts, so n=29 gives 3000, which becomes 2750.
	 */
	public final int calcPrice() {
		int count = 0;

		for (int i = 0; i < counts.length; i++) {
			count += counts[i];
		}

		int result = (count - 1) * 100 + 200;

		// 2500を超えた分は半分だけ加算する
		if (result > 2500) {
			result -= 2500;
			result = result / 2 + 2500;
		}

		result = (result / 50) * 50;
		return result;
	}

	/**
	 * Indexes 0 to 2 map to calcValue(1) to calcValue(3). An index of 100 or more averages values
	 * 1 and 2, rounding down. Any other index gives 0.
	 */
	public final int calcBonus(int index) {
		if (index == 0)
			return calcValue(1);
		else if (index == 1)
			return calcValue(2);
		else if (index == 2)
			return calcValue(3);
		else if (index >= 100)
			return (calcValue(2) + calcValue(1)) / 2;
		return 0;
	}

	/**
	 * Counts levels beyond the first in each started job. For example, counts {3,2,0} give 3,
	 * which returns 120.
	 */
	public final int calcDiscount() {
		int count = 0;

		for (int i = 0; i < counts.length; i++)
			if (counts[i] > 0)
				count += counts[i] - 1;
		if (count < 10)
			return 120;
		if (count < 15)
			return 115;
		if (count < 20)
			return 110;
		return 105;
	}

	/**
	 * Shared by all students, set on the first parse, and used by reset and setState.
	 */
	private static Game gameData;
}
