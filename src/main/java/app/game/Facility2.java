/*
 * Builds a facility from one tab-separated record and keeps its run-time progress: availability
 * state, a level capped at 5, a counter, a cooldown and one flag per G and H rating. levelUp
 * raises the level and reports it through the shared Game instance, and getBonus reads the level.
 * calcScore blends four values using brackets derived from Game.statValues, and getRate applies it
 * to the rate table. reset or load must run before save, because the flag arrays are created only
 * there, sized from the rating arrays the constructor parsed. Unlocking and finishing follow the
 * same path as Event.
 */
package app.game;

import app.Game;
import app.MathUtils;
import map.Magazine;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Facility2 extends Entity {
	private static String[] ratingLabels = { "\u60aa\u3044", "\u666e\u901a", "\u826f\u3044" }; // 悪い=bad, 普通=normal, 良い=good
	private static final int[] levelBonuses = { 100, 200, 300, 400 };
	public static final String[] lowMidHighLabels = { "\u4f4e", "\u4e2d", "\u9ad8" }; // 低=low, 中=mid, 高=high
	public static Game dataManager;
	public static final int[] lowMidHighColors = { Graphics.rgb(30, 30, 30), Graphics.rgb(30, 30, 30), Graphics.rgb(0, 128, 255) };
	public int state;
	public int level;
	public int counter;
	public int cooldown;
	public boolean[] gFlags;
	public boolean[] hFlags;
	public String name;
	public int cost;
	public int initialLevel;
	private int[] rateTable;
	public int duration;
	public int[] valueTable;
	public int[] ratingsG;
	public int[] ratingsH;
	public boolean[] unlocked;
	public int[] steps;
	public int[][] rewardTable;
	public int maxCount;
	public int[][] unlockCondition;
	public int[][] completionTable;
	public int[][] extraTable;
	public String iconPath;

	/**
	 * A change from 0 to 1 raises isNew; any other change, including 1 to 1, leaves it as it
	 * was.
	 */
	private void setState(int state) {
		if (this.state == 0 && state == 1) {
			isNew = true;
		}
		this.state = state;
	}

	public static int getLimit() {
		return 100;
	}

	@Override
	public final boolean isAvailable() {
		return state == 0;
	}

	public final int getRate() {
		return calcScore(rateTable);
	}

	public final boolean isAtMax() {
		return level >= 5;
	}

	public final void levelUp() {
		cooldown = 0;
		// Clears the cooldown and raises the level by one, never past 5; a failure while showing
		// the level-up message is swallowed, so the new level still stands.
		level = Game.min(level + 1, 5);
		try {
			dataManager.showMessage(235, name + "\t" + level);
		} catch (Exception e) {
		}
	}

	public final int getBonus() {
		// Level 1 gives 100 and level 4 gives 400, while level 5 falls past the table and gives
		// -1; expects level to be at least 1.
		return level - 1 < levelBonuses.length ? levelBonuses[level - 1] : -1;
	}

	public Facility2() {
	}

	public final String getRatingLabelG(int i) {
		int v = ratingsG[i];
		// Negative maps to the first label, zero to the second and positive to the third; a rating
		// of -2 picks index 0.
		int idx = v < 0 ? 0 : (v == 0 ? 1 : 2);
		return ratingLabels[idx];
	}

	public final String getRatingLabelH(int i) {
		int v = ratingsH[i];
		int idx = v < 0 ? 0 : (v == 0 ? 1 : 2);
		return ratingLabels[idx];
	}

	public Facility2(int recordId, String csv) {
		if (dataManager == null) {
			dataManager = Game.getInstance();
		}
		this.recordId = recordId;
		// Expects at least 17 tab-separated columns; a missing column or a non-numeric number
		// column throws.
		String[] fields = StringUtil.split(csv, "\t", true);
		this.name = fields[0];
		this.cost = Integer.parseInt(fields[1]);
		this.initialLevel = Integer.parseInt(fields[2]);
		this.rateTable = MathUtils.parseIntList(fields[3]);
		this.duration = Integer.parseInt(fields[4]);
		this.valueTable = MathUtils.parseIntList(fields[5]);
		this.ratingsG = MathUtils.parseIntList(fields[6]);
		this.ratingsH = MathUtils.parseIntList(fields[7]);
		int[] unlockFlags = MathUtils.parseIntList(fields[8]);
		this.unlocked = new boolean[unlockFlags.length];
		for (int j = 0; j < this.unlocked.length; j++) {
			this.unlocked[j] = unlockFlags[j] == 1;
		}
		this.steps = MathUtils.parseIntList(fields[9]);
		this.rewardTable = MathUtils.parseIntGrid(fields[10]);
		this.maxCount = Integer.parseInt(fields[11]);
		this.unlockCondition = Recipe.parseGroups(fields[12]);
		this.completionTable = Recipe.parseGroups(fields[13]);
		this.extraTable = Recipe.parseGroups(fields[14]);
		this.iconPath = fields[15];
		this.flagBits = Integer.parseInt(fields[16]);
	}

	/**
	 * Blends four score components bilinearly, weighted by two brackets taken from the game's stat values, and clamps
	 * the result to 0..2.
	 *
	 * @param scores array of four score components to weight
	 * @return the combined weighted score
	 */
	public static int calcScore(int[] scores) {
		int w = dataManager.statValues[0];
		int h = dataManager.statValues[1];
		int age = Magazine.ageBracket(w);
		int b = Magazine.levelBracket(h);
		// Example: with both brackets at 1, t and t2 are 0.5 and each score weighs 0.25, so scores
		// {0, 2, 2, 2} sum to 1.5, plus 0.1 gives 1.6, truncated to 1. With both brackets at 0 the
		// result is scores[0] alone.
		float t = age / 2.0F;
		float t2 = b / 2.0F;
		float w0 = 0.0F + (scores[0] * (1.0F - t) * (1.0F - t2) + scores[1] * t * (1.0F - t2));
		float w1 = scores[2] * (1.0F - t) * t2;
		float w2 = scores[3] * t * t2;
		// The added 0.1 lifts sums that fall just short of a whole number, such as 0.9999, before
		// the cast truncates them.
		return Game.clamp((int) (w2 + w1 + w0 + 0.1F), 0, 2);
	}

	@Override
	public final void reset() {
		this.state = 0;
		this.isNew = false;
		// Level restarts at the record's initial level, and both flag arrays are rebuilt all
		// false, sized to the rating arrays.
		this.level = this.initialLevel;
		this.counter = 0;
		this.gFlags = new boolean[this.ratingsG.length];
		this.hFlags = new boolean[this.ratingsH.length];
		this.cooldown = 0;
		// setState(0) first keeps isNew false; setState(1) then raises it when flag 1 is
		// set.
		setState(0);
		if (hasFlag(1)) {
			setState(1);
		}
	}

	@Override
	public final void load(InputStream is) {
		this.state = StreamUtil.readFully(is, 1)[0];
		this.isNew = StreamUtil.readBoolean(is);
		this.level = StreamUtil.readFully(is, 1)[0];
		this.counter = StreamUtil.readFully(is, 1)[0];
		this.cooldown = StreamUtil.readShort(is);
		this.gFlags = new boolean[this.ratingsG.length];
		// Each flag array is length-prefixed; saved entries beyond the current array are still
		// read so the stream stays aligned, and entries the save lacks stay false.
		int len = StreamUtil.readFully(is, 1)[0];
		for (int j = 0; j < len; j++) {
			boolean val = StreamUtil.readBoolean(is);
			if (j < this.gFlags.length) {
				this.gFlags[j] = val;
			}
		}
		this.hFlags = new boolean[this.ratingsH.length];
		len = StreamUtil.readFully(is, 1)[0];
		for (int j = 0; j < len; j++) {
			boolean val = StreamUtil.readBoolean(is);
			if (j < this.hFlags.length) {
				this.hFlags[j] = val;
			}
		}
	}

	@Override
	public final void save(OutputStream os) throws IOException {
		// Write order must match load: state, isNew, level and counter as single bytes, cooldown
		// as a short, then each flag array as a length byte followed by its booleans.
		os.write((byte) this.state);
		StreamUtil.writeBoolean(os, this.isNew);
		os.write((byte) this.level);
		os.write((byte) this.counter);
		StreamUtil.writeShort(os, (short) this.cooldown);
		os.write((byte) this.gFlags.length);
		for (int j = 0; j < this.gFlags.length; j++) {
			StreamUtil.writeBoolean(os, this.gFlags[j]);
		}
		os.write((byte) this.hFlags.length);
		for (int j = 0; j < this.hFlags.length; j++) {
			StreamUtil.writeBoolean(os, this.hFlags[j]);
		}
	}

	/**
	 * The state change comes before the effects so that isNew is already raised when they
	 * apply.
	 */
	public final void finish() {
		setState(1);
		dataManager.triggerEvent(this.completionTable, true, this.name, null, 0);
	}

	@Override
	public final int getRequiredLevel() {
		return this.maxCount;
	}

	@Override
	public final boolean tryUnlock() {
		boolean met = dataManager.checkCosts(this.unlockCondition);
		if (met) {
			finish();
		}
		return met;
	}
}
