/*
 * Holds a stage record parsed from a tab-separated row and its per-save progress, with one entry
 * per levelTable row in the counts, best-score, best-time, unlocked, cleared and quest-group
 * arrays. reset builds each level's quest group from game.quests, filling missing base values and
 * items, and must run before load because load writes into arrays that reset sizes. tryUnlock asks
 * the game to check the unlock groups, then complete sets state 1, fires the clear groups and
 * takes a serial from a counter in the game record. The static roll methods derive random drop,
 * gold and treasure results from the game's total score.
 */
package app.game;

import app.Game;
import app.MathUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Stage extends Entity {

    public String name;
    public int group;
    public int kind;
    public int unitSize;
    public int maxLevel;
    private int baseValue;
    public int costIndex;
    public int rewardId;
    public int tier;
    public int[][] levelTable;
    public int[][] itemTable;
    public int duration;
    public int[][] unlockRule;
    public int[][] onClearRule;
    public int[][] starRules;
    public String iconName;
    public boolean[] unlocked;
    public boolean[] cleared;
    public Quest[][] tasks;
    public int[] bestTimes;
    public int[] bestScores;
    public int power;
    public int serial;
    public int rank;
    public int state;
    public int progress;

    public int[] counts;

    public static Game game;
    /**
     * Each buffer is reused by every call of rollDrop, rollGold and rollTreasure respectively, so
     * a caller must read the returned array before the next roll of the same kind.
     */
    private static int[] resultBuffer = new int[2];
    private static int[] bonusBuffer = new int[2];
    private static int[] pickBuffer = new int[3];

    public Stage() {
    }

    public Stage(int id, String line) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.recordId = id;
        String[] parts = StringUtil.split(line, "\t", true);
        this.name = parts[0];
        this.group = Integer.parseInt(parts[1]);
        this.kind = Integer.parseInt(parts[2]);
        this.unitSize = Integer.parseInt(parts[3]);
        this.maxLevel = Integer.parseInt(parts[4]);
        this.baseValue = Integer.parseInt(parts[5]);
        this.costIndex = Integer.parseInt(parts[6]);
        this.rewardId = Integer.parseInt(parts[7]);
        this.tier = Integer.parseInt(parts[8]);
        this.levelTable = MathUtils.parseIntGrid(parts[9]);
        this.itemTable = MathUtils.parseIntGrid(parts[10]);
        this.duration = Integer.parseInt(parts[11]);
        this.unlockRule = Recipe.parseGroups(parts[12]);
        this.onClearRule = Recipe.parseGroups(parts[13]);
        this.starRules = Recipe.parseGroups(parts[14]);
        this.iconName = parts[15];
        this.flagBits = Integer.parseInt(parts[16]);
    }

    public static int[] rollDrop(int type) {
        int totalScore = game.getTotalScore();

        // The base amount is twice the score plus 50, and the random extra runs up to the score
        // itself.
        int threshold = totalScore * 200 / 100 + 50;
        int spread = totalScore * 100 / 100;
        // type 1 doubles the amount; the result is rounded down to a multiple of 10
        int amount = (type == 1 ? (threshold + MathUtils.randomInt(spread + 1)) * 2 : threshold + MathUtils.randomInt(spread + 1)) / 10 * 10;

        resultBuffer[0] = amount;
        resultBuffer[1] = type;
        return resultBuffer;
    }

    public static int[] rollBasicDrop() {
        int totalScore = game.getTotalScore();
        int roll = MathUtils.randomInt(100);

        // Every branch that tests the score also yields 1, so the type is 1 exactly when the roll
        // is under 50 and 0 otherwise.
        int type = ((totalScore >= 50 || roll >= 20) ? ((totalScore >= 100 || roll >= 30) ? ((totalScore >= 150 || roll >= 40) ? (roll >= 50 ? 0 : 1) : 1) : 1) : 1);
        return rollDrop(type);
    }

    private static final int[] levelThresholds = {
            -1, 0, 1, 2, 4, 6, 9, 12, 15, 18, 22
    };

    /**
     * Returns the highest index whose threshold is at most the score: score 0 gives 1, score 5
     * gives 4 (threshold 4), any score of 22 or more gives 10, and scores below -1 fall through to
     * 0.
     */
    public static int levelIndexFor(int score) {
        for (int i = levelThresholds.length - 1; i >= 0; i--) {
            if (levelThresholds[i] <= score) {
                return i;
            }
        }
        return 0;
    }

    public static int[] rollGold() {
        int totalScore = game.getTotalScore();
        int roll = MathUtils.randomInt(100);

        // Same type rule as rollBasicDrop: 1 exactly when the roll is under 50.
        int type = ((totalScore >= 50 || roll >= 20) ? ((totalScore >= 100 || roll >= 30) ? ((totalScore >= 150 || roll >= 40) ? (roll >= 50 ? 0 : 1) : 1) : 1) : 1);

        int totalScore2 = game.getTotalScore();
        // The gold is 4 percent of the score plus 1, with a random extra up to 2 percent, doubled
        // for type 1 and not rounded; for example score 250 gives threshold 11 and spread 5.
        int threshold = totalScore2 * 4 / 100 + 1;
        int spread = totalScore2 * 2 / 100;
        int amount = (type == 1 ? (threshold + MathUtils.randomInt(spread + 1)) * 2 : threshold + MathUtils.randomInt(spread + 1));

        bonusBuffer[0] = amount;
        bonusBuffer[1] = type;
        return bonusBuffer;
    }

    public static int[] rollTreasure() {
        int totalScore = game.getTotalScore();
        int roll = MathUtils.randomInt(100);
        int type;
        type = ((totalScore >= 50 || roll >= 20) ? ((totalScore >= 100 || roll >= 30) ? ((totalScore >= 150 || roll >= 40) ? (roll >= 50 ? 0 : 1) : 1) : 1) : 1);

        // result points at the shared pickBuffer, but becomes null when no facility qualifies, so
        // callers must check for null.
        int[] result = pickBuffer;
        // candidates are active facilities below level 5
        Vector candidates = new Vector();
        for (int i = 0; i < game.facilities2.length; i++) {
            if (game.facilities2[i].state == 1 && game.facilities2[i].level < 5) {
                candidates.addElement(game.facilities2[i]);
            }
        }
        if (candidates.size() == 0) {
            result = null;
        } else {
            // Slot 0 holds the recordId of one candidate picked at random.
            result[0] = (((Facility2) candidates.elementAt(MathUtils.randomInt(candidates.size()))).recordId);
            int value;
            int level = game.getLevel();
            int unitSize = Facility2.getLimit();
            // Levels up to 1 give 5, level 2 gives 10, level 3 gives 15, and 4 or more give 20.
            if (level <= 1) {
                value = 5;
            } else if (level == 2) {
                value = 10;
            } else if (level == 3) {
                value = 15;
            } else {
                if (level < 4) {
                    value = unitSize;
                } else {
                    value = 20;
                }
            }
            // Slot 1 is the value scaled by Game.scaleAmount and doubled for type 1; slot 2
            // carries the type.
            result[1] = (type == 1 ? Game.scaleAmount(value, 1) * 2 : Game.scaleAmount(value, 1));
            result[2] = (type);
        }
        return result;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.isNew = false;
        this.progress = 0;
        // Every per-level array is sized by the rows of levelTable, so a stage with no table rows
        // gets empty arrays and no quest groups.
        this.counts = new int[this.levelTable.length];
        this.serial = 0;
        this.rank = 0;
        this.bestScores = new int[this.levelTable.length];
        this.bestTimes = new int[this.levelTable.length];
        this.power = this.maxLevel;
        this.unlocked = new boolean[this.levelTable.length];
        this.cleared = new boolean[this.unlocked.length];
        // Every level starts unlocked, and cleared stays all false.
        for (int j = 0; j < this.unlocked.length; j++) {
            this.unlocked[j] = true;
        }
        this.tasks = new Quest[this.levelTable.length][];
        for (int j = 0; j < this.tasks.length; j++) {
            Vector filtered = new Vector();
            int i = 0;
            while (true) {
                if (i < game.quests.length) {
                    Quest q = game.quests[i];
                    // Takes the quests of this stage at slot j, skipping any whose baseValue and
                    // kind are both -1.
                    if ((q.baseValue != -1 || q.kind != -1) && q.zoneId == this.recordId && q.slot == j) {
                        filtered.addElement(q);
                    }
                    i++;
                } else {
                    boolean needRandom = false;
                    this.tasks[j] = new Quest[filtered.size()];
                    Quest[] group = this.tasks[j];
                    for (int ji = 0; ji < group.length; ji++) {
                        group[ji] = (Quest) filtered.elementAt(ji);
                    }

                    for (int ji = 0; ji < group.length; ji++) {
                        if (group[ji].baseValue == -1) {
                            needRandom = true;
                        }
                    }

                    // spread the base values of the whole group between 15 and 80
                    if (needRandom) {
                        for (int ji = 0; ji < group.length; ji++) {
                            // This overwrites every value in the group, not only the -1 ones, and
                            // the Quest objects are the ones held in game.quests, so the change is
                            // visible there.
                            group[ji].baseValue = Tween.interpolate(15, 80, group.length - 1, ji, 0);
                        }
                    }

                    // A bubble sort, ascending by getAdjustedValue; it swaps only on a strict
                    // greater-than, so equal values keep their order.
                    for (int k = 0; k < group.length - 1; k++) {
                        for (int m = group.length - 1; m > k; m--) {
                            if (group[m - 1].getAdjustedValue() > group[m].getAdjustedValue()) {
                                MathUtils.swap(group, m - 1, m);
                            }
                        }
                    }

                    // quests without an item get a distinct random item flagged 16
                    if (group.length != 0) {
                        Vector itemPool = new Vector();
                        for (int k = 0; k < game.items.length; k++) {
                            if (game.items[k].hasFlag(16)) {
                                itemPool.addElement(new Integer(k));
                            }
                        }

                        for (int ki = 0; ki < group.length; ki++) {
                            Quest q = group[ki];
                            // Only quests of kind 0 or 1 whose power is -1 take an item index into
                            // power, and each pick leaves the pool, so no two quests in one group
                            // share an item.
                            if ((q.kind == 1 || q.kind == 0) && q.power == -1) {
                                int idx = MathUtils.randomInt(itemPool.size());
                                q.power = (((Integer) itemPool.elementAt(idx)).intValue());
                                itemPool.removeElementAt(idx);
                            }
                        }
                    }
                    // Ends the while loop once the group for level j is built.
                    break;
                }
            }
        }
        // Run through setState so that flag 1 marks the record as started and sets isNew.
        this.setState(0);
        if (this.hasFlag(1)) {
            this.setState(1);
        }
    }

    /**
     * isNew is only raised by the 0 to 1 transition and is never cleared here.
     */
    public final void setState(int newState) {
        if (this.state == 0 && newState == 1) {
            this.isNew = true;
        }
        this.state = newState;
    }

    @Override
    public final void load(InputStream in) {
        // Must match save's order: state byte, isNew, progress short, power byte, one short per
        // count, serial short, rank byte, pair count byte, score and time pairs, then one boolean
        // per level.
        this.state = StreamUtil.readFully(in, 1)[0];
        this.isNew = StreamUtil.readBoolean(in);
        this.progress = (StreamUtil.readShort(in));
        this.power = StreamUtil.readFully(in, 1)[0];
        for (int j = 0; j < this.counts.length; j++) {
            this.counts[j] = (StreamUtil.readShort(in));
        }
        this.serial = (StreamUtil.readShort(in));
        this.rank = StreamUtil.readFully(in, 1)[0];
        // Pairs beyond bestScores.length are still read, to keep the stream aligned, and are then
        // dropped. The count is a signed byte, so save and load agree only for up to 127 pairs.
        int i = StreamUtil.readFully(in, 1)[0];
        for (int j = 0; j < i; j++) {
            int score = StreamUtil.readShort(in);
            int time = StreamUtil.readInt(in);
            if (j < this.bestScores.length) {
                this.bestScores[j] = score;
                this.bestTimes[j] = time;
            }
        }
        // cleared is recreated all false because it is not part of the saved form.
        this.unlocked = new boolean[this.levelTable.length];
        this.cleared = new boolean[this.unlocked.length];
        for (int j = 0; j < this.unlocked.length; j++) {
            this.unlocked[j] = (StreamUtil.readBoolean(in));
        }
    }

    @Override
    public final void save(OutputStream out) throws IOException {
        out.write((byte) this.state);
        StreamUtil.writeBoolean(out, this.isNew);
        // progress, counts, serial and the scores are stored as shorts, so they are cut to 16
        // bits.
        StreamUtil.writeShort(out, (short) this.progress);
        out.write((byte) this.power);
        for (int j = 0; j < this.counts.length; j++) {
            StreamUtil.writeShort(out, (short) this.counts[j]);
        }
        StreamUtil.writeShort(out, (short) this.serial);
        out.write((byte) this.rank);
        out.write((byte) this.bestScores.length);
        for (int j = 0; j < this.bestScores.length; j++) {
            StreamUtil.writeShort(out, (short) this.bestScores[j]);
            StreamUtil.writeInt(out, this.bestTimes[j]);
        }
        for (int j = 0; j < this.unlocked.length; j++) {
            StreamUtil.writeBoolean(out, this.unlocked[j]);
        }
    }

    /**
     * Slot 1 adds 3 to serial; slot 0 and any other slot return serial unchanged.
     */
    public final int getSlotOffset(int slot) {
        int offset = this.serial;
        if (slot == 0) {
            offset += 0;
        } else if (slot == 1) {
            offset += 3;
        }
        return offset;
    }

    public final void assignSerial() {
        if (this.levelTable.length > 0) {
            // Stages with levels take tier plus the shared counter in record int 38, and the
            // counter then advances, so each later completion gets a higher serial; stages without
            // levels keep 0.
            this.serial = this.tier + game.record.ints[38];
            game.record.ints[38]++;
        }
    }

    @Override
    public final int getRequiredLevel() {
        // The required level is the value parsed from column 11.
        return this.duration;
    }

    public final int getScaledValue(int level) {
        // Adds half of baseValue per level and rounds down to a multiple of 50; for example
        // baseValue 130 at level 1 gives 195, which becomes 150.
        int raw = this.baseValue * (level * 50 + 100) / 100;
        return raw / 50 * 50;
    }

    public final int getRewardGold(int level) {
        // Column 0 of the level's row; a level past the table gives 0.
        return this.levelTable.length > level ? this.levelTable[level][0] : 0;
    }

    @Override
    public final boolean tryUnlock() {
        boolean ok = game.checkCosts(this.unlockRule);
        if (ok) {
            complete();
        }
        return ok;
    }

    public final int getRewardExp(int level) {
        // Column 1 of the level's row; a level past the table gives 0.
        return this.levelTable.length <= level ? 0 : this.levelTable[level][1];
    }

    @Override
    public final boolean isAvailable() {
        return state == 0;
    }

    public final void complete() {
        this.setState(1);
        game.triggerEvent(this.onClearRule, true, this.name, null, 0);
        // The serial is taken after the clear event fires.
        this.assignSerial();
    }

    public final int getStageCount() {
        return this.levelTable.length;
    }

    public final int getStarRating(int level) {
        Quest[] qs = this.tasks[level];
        int succeeded = 0;
        int total = 0;
        for (int i = 0; i < qs.length; i++) {
            Quest q = qs[i];
            // Quests of kind 2 count neither as done nor toward the total; the rest count as done
            // when in state 2.
            if (q.kind != 2) {
                total++;
                if (q.state == 2) {
                    succeeded++;
                }
            }
        }
        int sc = this.bestTimes[level];
        int target = this.getRewardGold(level);
        // Time part: bestTimes over the level's column-0 value as a percent, capped at 50 when
        // quests count and at 100 otherwise. Example: time 80, target 100, 3 of 4 quests done
        // gives 50 plus 150/4=37, so 87. A target of 0 throws ArithmeticException.
        int timeScore = Game.clamp(sc * 100 / target, 0, total > 0 ? 50 : 100);
        return total > 0 ? timeScore + Game.clamp(succeeded * 50 / total, 0, 50) : timeScore;
    }

    public final int getBestScore(int level) {
        // An empty array gives 0; otherwise the level must be in range.
        return this.bestScores.length == 0 ? 0 : this.bestScores[level];
    }

    public final String getStageName(int level) {
        // Level 0 uses the bare name and level 1 appends "-2", so the suffix is one-based.
        return level == 0 ? this.name : this.name + "-" + (level + 1);
    }

    public final int getAverageScore() {
        // Integer average of the best scores, or 0 when the stage has no levels.
        return this.bestScores.length == 0 ? 0 : MathUtils.sum(this.bestScores) / this.bestScores.length;
    }

}
