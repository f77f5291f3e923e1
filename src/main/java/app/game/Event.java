/*
 * Builds an event from one tab-separated record and tracks whether it is still available (state 0)
 * or finished (state 1). tryUnlock asks the shared Game instance whether the unlock conditions are
 * met. If they are, finish marks the event done, which raises isNew, and passes the completion
 * table to Game.triggerEvent. The static dataManager is filled by the first record constructor, so
 * finish and tryUnlock rely on a record having been built first. load and save persist only state
 * and isNew.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Event extends Entity {
	public int state;
	public static Game dataManager;
	public String name;
	public String category;
	public int cost;
	public int[][] effectTable;
	public int priority;
	public int weight;
	public int limit;
	public int maxCount;
	public int[][] unlockConditions;
	public int[][] completionTable;
	public int[][] extraTable;
	public String iconPath;
	public static final int[] effectIds = { 1, 2, 3, 4 };
	private static int[] effectBuffer = new int[2];

	public Event() {
	}

	private void setState(int state) {
		if (this.state == 0 && state == 1) {
			isNew = true;
		}
		this.state = state;
	}

	public Event(int recordId, String csv) {
		if (dataManager == null) {
			dataManager = Game.getInstance();
		}
		this.recordId = recordId;
		// Expects at least 13 tab-separated columns; a missing column or a non-numeric number
		// column throws.
		String[] fields = StringUtil.split(csv, "\t", true);
		this.name = fields[0];
		this.category = fields[1];
		this.cost = Integer.parseInt(fields[2]);
		this.effectTable = MathUtils.parseIntGrid(fields[3]);
		this.priority = Integer.parseInt(fields[4]);
		this.weight = Integer.parseInt(fields[5]);
		this.limit = Integer.parseInt(fields[6]);
		this.maxCount = Integer.parseInt(fields[7]);
		this.unlockConditions = Recipe.parseGroups(fields[8]);
		this.completionTable = Recipe.parseGroups(fields[9]);
		this.extraTable = Recipe.parseGroups(fields[10]);
		this.iconPath = fields[11];
		this.flagBits = Integer.parseInt(fields[12]);
	}

	@Override
	public final boolean isAvailable() {
		return state == 0;
	}

	/**
	 * Builds an effect array for a given effect ID. Positive values map to tiers 0-2, negative values to tiers 5-7.
	 * The returned array is a shared buffer.
	 *
	 * @param effectId the ID to match against effectIds
	 * @return an int[] holding 51 and the tier, or null if the ID is unknown or its value is zero
	 */
	public final int[] buildEffect(int effectId) {
		int idx = -1;
		for (int i = 0; i < effectIds.length; i++) {
			if (effectIds[i] == effectId) {
				idx = i;
				break;
			}
		}
		if (idx == -1) {
			return null;
		}
		int[] result = effectBuffer;
		// Example: effectId 3 matches index 2, and if effectTable[2][0] is -4 the negative checks
		// pick tier 6, giving {51, 6}. The two chains never both assign, since a nonzero value is
		// either positive or negative.
		int val = effectTable[idx][0];
		if (val == 0) {
			return null;
		} else {
			int tier = 0;
			if (val >= 6) {
				tier = 2;
			} else if (val >= 3) {
				tier = 1;
			} else if (val > 0) {
				tier = 0;
			}
			if (val <= -6) {
				tier = 7;
			} else if (val <= -3) {
				tier = 6;
			} else if (val < 0) {
				tier = 5;
			}
			result[0] = 51;
			result[1] = tier;
		}
		return result;
	}

	@Override
	public final void reset() {
		// Writing state directly first means setState(0) sees no 0-to-1 change, so isNew can end
		// true only through the flag-1 branch.
		this.state = 0;
		this.isNew = false;
		// Same flag-1 rule as Facility2: setting the state to 1 raises isNew.
		setState(0);
		if (hasFlag(1)) {
			setState(1);
		}
	}

	@Override
	public final void load(InputStream is) {
		// Reads in the same order save writes: one state byte, then the isNew boolean.
		this.state = StreamUtil.readFully(is, 1)[0];
		this.isNew = StreamUtil.readBoolean(is);
	}

	@Override
	public final void save(OutputStream os) throws IOException {
		os.write((byte) this.state);
		StreamUtil.writeBoolean(os, this.isNew);
	}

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
		boolean met = dataManager.checkCosts(this.unlockConditions);
		if (met) {
			finish();
		}
		return met;
	}
}
