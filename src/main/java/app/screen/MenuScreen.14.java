package app.screen;

import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Event;
import app.game.Expedition;
import app.game.Facility;
import app.game.Facility2;
import game.Ledger;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import map.Building2;
import map.DialogManager;
import map.Magazine;
import map.Panel;
import map.Party;
import map.Town;
import app.Game;
import app.MathUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.res.PaletteFactory;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ResourcePack;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextConverter;

public final class MenuScreen extends BaseScene {

    /**
     * A ping-pong index sequence that runs up and back down, repeating each end value once.
     */
    private static int[] cycleOrder = {0, 1, 2, 3, 3, 2, 1, 0};
    /**
     * One weight per score slot, applied to the raw value in the same slot. Slots 5 and 11 are
     * overwritten later by subtotals, so their weights only produce a value that is then replaced.
     */
    private static final double[] scoreWeights = new double[]{0.03d, -0.05d, 30.0d, 8.0d, 10000.0d, 1.0d, 0.003d, 550.0d, 2000.0d, 0.15d, 3500.0d, 1.0d};
    /**
     * Loop bounds for the two subtotals. 6 makes slot 5 sum slots 0 to 4, and 12 makes slot 11 sum
     * slots 0 to 10 except slot 5.
     */
    private static final int[] columnCounts = {6, 12};
    protected static final String[] categoryLabels = {TextConverter.convert("画面"),
            TextConverter.convert("ｽﾋﾟｰﾄﾞ"), TextConverter.convert("BGM"),
            TextConverter.convert("効果音")};
    /**
     * Parallel to categoryLabels; only the first two categories start enabled.
     */
    protected static final boolean[] categoryEnabled = {true, true, false, false};
    public Ledger record;
    public Quest owner;
    public int selected;
    public int[] itemIds;
    public int[] levels;
    public int[] levels2;
    public int[][] rows;
    public int[][][] adSlots;
    public int[] bonusValues;
    public int[] modes;
    public int secondaryIndex;
    public Vector bonuses;
    public Vector extraList;
    public boolean[] flags;
    public Panel panel;
    public int publishMode;
    public int cursorX;
    public int faceIndex;
    private TextBox textBox;
    private int[][] entries;
    private String[] labels;
    private int count;
    private boolean confirmed;
    private int[] resultBuffer;
    private int lineIndex;
    private boolean[][] dirtyCells;
    private boolean[] changedFlags;
    public DialogManager dialogManager;
    public boolean active;
    private int scrollOffset;
    private int actionState;
    private int[] cursorPos;
    private int ageGroup;
    private int[] assignments;
    private int[] amounts;
    private String[] labels2;
    private int pageIndex;
    private Sprite[] widgets;
    private String[] bonusLabels;
    private long[] limits;
    private long[] bonusValues2;
    private boolean confirmPending;
    private int heldDirection;
    public int selectedIndex;
    public int actionCode;
    public int amount;
    public int mode;
    public String title3;
    public String[] choiceLabels;
    public int selectedRow;
    public int subMode;
    public Party party;
    public Student currentEntry;
    public Research item;
    public Magazine calendar;
    public CityFacility selectedFacility;
    public Event event;
    public Stage area;
    public Facility2 district;
    public Rank agency;
    public Plot inspector;
    public Building2 building;
    public CityUpgrade effectSet;
    public int frameCount = 0;
    public int lastColumn = -1;
    public int screenId;
    private int cursor2;
    private int anchor;
    private int countB;

    @Override
    public final boolean update() throws IOException {
        super.update();
        // Reset on every update; only the branches that need a page index set it again below.
        this.pageIndex = -1;
        ageGroup = 0;
        new Vector();
        if (screenId == 2) {
            int[] values = gameData.progress.values;
            entries = null;
            gameData.collectPendingCounts();
            // The second argument of addRoute is an enabled flag, 1 or 0, so a route can be listed
            // but unavailable.
            addRoute(18, 1);
            addRoute(10, 1);
            // This route is enabled only when there is no special state and progress slot 66 is
            // zero or below.
            addRoute(25, (gameData.specialState == 0 && gameData.progress.values[66] <= 0) ? 1 : 0);
            addRoute(21, 1);
            if (gameData.isUnlocked(4)) {
                addRoute(31, 1);
            }
            addRoute(14, 1);
            addRoute(0, 1);
            this.selectedIndex = 0;
        } else if (screenId == 5) {
            int plotCount = 0;
            for (int i = 0; i < gameData.plots.length; i = i + 1) {
                if (gameData.plots[i].stage != 0) {
                    plotCount = plotCount + 1;
                }
            }
            addRoute(29, 1);
            addRoute(30, 1);
            if (plotCount > 0) {
                addRoute(36, 1);
            }
            if (gameData.isUnlocked(8)) {
                addRoute(33, 1);
            }
            int specialCount = 0;
            for (int i2 = 0; i2 < gameData.magazines.size(); i2 = i2 + 1) {
                if (((Magazine) gameData.magazines.elementAt(i2)).isSpecialKind()) {
                    specialCount = specialCount + 1;
                }
            }
            addRoute(13, specialCount > 0 ? 1 : 0);
        } else if (screenId == 7) {
            addRoute(1, 1);
            addRoute(2, 1);
            addRoute(3, 1);
            addRoute(4, 1);
            addRoute(9, 1);
        } else if (screenId == 4) {
            int anyStudent = 0;
            int anyUser = 0;
            int anyActive = 0;
            // Every flag is set by the same condition, so these three routes are always enabled or
            // disabled together.
            for (int i3 = 0; i3 < gameData.students.length; i3 = i3 + 1) {
                if (gameData.students[i3].state == 2) {
                    anyStudent = 1;
                    anyUser = 1;
                    anyActive = 1;
                }
            }
            addRoute(16, anyActive != 0 ? 1 : 0);
            addRoute(17, anyUser != 0 ? 1 : 0);
            addRoute(11, gameData.progress.values[41] == -1 ? 1 : 0);
            addRoute(12, anyStudent != 0 ? 1 : 0);
        } else if (screenId == 3) {
            if (gameData.hasActiveProject()) {
                addRoute(32, 1);
            } else {
                // While a project is active, route 32 replaces route 15 and route 24 is disabled.
                addRoute(15, hasIdleUnit() ? 1 : 0);
            }
            addRoute(24, (gameData.hasActiveProject()) ? 0 : 1);
            addRoute(26, 1);
        } else if (screenId == 8) {
            addRoute(6, 1);
            addRoute(7, 1);
            addRoute(8, 1);
        } else if (screenId == 9) {
            addRoute(19, 1);
            addRoute(20, 1);
        } else if (screenId == 6) {
            int researchIndex = 0;
            boolean hasResearch = false;
            while (researchIndex < gameData.researches.length) {
                Research research = gameData.researches[researchIndex];
                if (research.hasFlag(2) && research.getRemaining() > 0) {
                    hasResearch = true;
                    break;
                }
                researchIndex = researchIndex + 1;
            }
            int[] pendingCounts = gameData.collectPendingCounts();
            addRoute(23, 1);
            addRoute(27, hasResearch ? 1 : 0);
            addRoute(28, pendingCounts[0] > 0 || pendingCounts[1] > 0 ? 1 : 0);
            addRoute(22, 1);
        } else if (screenId == 12) {
            textBox = new TextBox();
            // Landscape gets a wider box with two more lines and extra spacing; portrait keeps the
            // default spacing.
            if (!isPortrait()) {
                textBox.setSize(186.0f, 124.0f);
                textBox.setLineCount(8);
                textBox.setLineSpacing(10);
            } else {
                textBox.setSize(146.0f, 124.0f);
                textBox.setLineCount(6);
            }
            textBox.setColor(Graphics.rgb(30, 30, 30));
            textBox.setText(gameData.helpTexts[selectedRow]);
            textBox.layout();
            widgets = new Sprite[8];
            assignments = new int[]{7};
            loadImage(0);
        } else if (screenId == 11) {
            this.selectedIndex = gameData.progress.values[8];
        } else if (screenId == 13) {
            setContent(getLabel("ゲームセーブ中"), "");
        } else if (screenId == 16) {
            long[] allValues = new long[12];
            bonusLabels = new String[12];
            limits = new long[12];
            bonusValues2 = new long[12];
            long sum = 0L;
            for (int i9 = 0; i9 < gameData.facilities.length; i9 = i9 + 1) {
                Facility facility = gameData.facilities[i9];
                // Only ready facilities count. Timed ones (flag 2) add their remaining time, the
                // rest add their stored amount.
                if (facility.isReady()) {
                    if (facility.hasFlag(2)) {
                        sum = sum + facility.remainingTime;
                    } else {
                        sum = sum + ((long) facility.stored);
                    }
                }
            }
            allValues[0] = gameData.progress.totals[0];
            allValues[1] = sum;
            allValues[2] = gameData.progress.values[15];
            allValues[3] = MathUtils.sum(gameData.stats);
            for (int i11 = 0; i11 < gameData.items.length; i11 = i11 + 1) {
                if (gameData.items[i11].owned > 0) {
                    allValues[4] = allValues[4] + 1L;
                }
            }
            allValues[6] = gameData.progress.values[60];
            for (int i13 = 0; i13 < gameData.districts.length; i13 = i13 + 1) {
                if (gameData.districts[i13].state == 1) {
                    allValues[7] = allValues[7] + 1L;
                }
            }
            for (int i15 = 0; i15 < gameData.stages.length; i15 = i15 + 1) {
                if (gameData.stages[i15].state == 1) {
                    allValues[8] = allValues[8] + 1L;
                }
            }
            for (int i17 = 0; i17 < gameData.cityFacilities.length; i17 = i17 + 1) {
                if (gameData.cityFacilities[i17].state == 1) {
                    allValues[10] = allValues[10] + ((long) gameData.cityFacilities[i17].level);
                }
            }
            allValues[9] = gameData.town.rating;
            for (int i19 = 0; i19 < allValues.length; i19 = i19 + 1) {
                // The cast truncates toward zero. For example, 1000 in slot 1 times -0.05 gives
                // -50, a penalty, and 12345 times 0.03 gives 370.
                limits[i19] = (int) (allValues[i19] * scoreWeights[i19]);
            }
            // slots 5 and 11 hold the subtotals of the weighted values before them
            for (int i21 = 0; i21 < columnCounts[0] - 1; i21 = i21 + 1) {
                if (i21 != 5 && i21 != 11) {
                    allValues[5] = allValues[5] + limits[i21];
                }
            }
            // The subtotal lives in both arrays, so the grand total loop can read it from limits.
            limits[5] = allValues[5];
            // This runs to slot 10 and skips slot 5, so the grand total adds the weighted slots
            // directly and does not count the first subtotal twice.
            for (int i23 = 0; i23 < columnCounts[1] - 1; i23 = i23 + 1) {
                if (i23 != 5 && i23 != 11) {
                    allValues[11] = allValues[11] + limits[i23];
                }
            }
            limits[11] = allValues[11];
            // The first two slots are formatted in units of ten thousand; all others use comma
            // grouping.
            for (int i25 = 0; i25 < limits.length; i25 = i25 + 1) {
                if (i25 == 0) {
                    bonusLabels[i25] = StringUtil.replaceAll(scoreTemplates[i25], "<0>", formatTenThousandDefault(allValues[i25]));
                } else if (i25 == 1) {
                    bonusLabels[i25] = StringUtil.replaceAll(scoreTemplates[i25], "<0>", formatTenThousandDefault(allValues[i25]));
                } else {
                    bonusLabels[i25] = StringUtil.replaceAll(scoreTemplates[i25], "<0>", formatWithCommas(allValues[i25]));
                }
            }
        } else if (screenId == 10) {
            widgets = new Sprite[8];
            loadImage(0);
        } else if (screenId == 23) {
            // The list is built only once. If the caller already supplied itemIds, it is kept.
            if (itemIds == null) {
                Vector selectedStudents = new Vector();
                for (int i31 = 0; i31 < gameData.students.length; i31 = i31 + 1) {
                    if (gameData.students[i31].state == 2) {
                        selectedStudents.addElement(new Integer(i31));
                    }
                }
                itemIds = MathUtils.toIntArray(selectedStudents);
            }
            // This places the cursor on the current student when that student is in the list.
            // Otherwise the cursor keeps its earlier value.
            if (currentEntry != null) {
                for (int i29 = 0; i29 < itemIds.length; i29 = i29 + 1) {
                    if (currentEntry.id == itemIds[i29]) {
                        cursor2 = i29;
                    }
                }
            }
            updateRange(itemIds.length, 7);
            modes = new int[]{0, 1};
        } else if (screenId == 29) {
            dialogManager = new DialogManager();
            dialogManager.attach(this);
            confirmed = true;
        } else if (screenId == 30 || screenId == 31) {
            if (screenId == 30) {
                gameData.showMessage(118);
            } else if (screenId == 31) {
                gameData.showMessage(119);
            }
            Vector candidates = new Vector();
            for (int i34 = 0; i34 < gameData.students.length; i34 = i34 + 1) {
                Student student = gameData.students[i34];
                // Candidates are students in state 1 with flag 8, or students in state 2 with no
                // bonus link.
                if ((student.state == 1 && student.hasFlag(8)) || (student.state == 2 && !student.hasBonusLink())) {
                    candidates.addElement(new Integer(i34));
                }
            }
            itemIds = MathUtils.toIntArray(candidates);
            levels = new int[gameData.students.length];
            // Screen 30 ranks by bonus kind 1 and screen 31 by kind 0.
            int sortKey = screenId == 30 ? 1 : 0;
            // Bubble sort, highest bonus first. The strict comparison leaves equal bonuses in
            // their original order.
            for (int pass = 0; pass < itemIds.length - 1; pass = pass + 1) {
                for (int j = itemIds.length - 1; j > pass; j = j - 1) {
                    if (gameData.students[itemIds[j - 1]].calcBonus(sortKey) < gameData.students[itemIds[j]].calcBonus(sortKey)) {
                        MathUtils.swap(itemIds, j - 1, j);
                    }
                }
            }
            modes = new int[]{0};
        } else if (screenId == 32 || screenId == 33) {
            int[] bonusTarget;
            int publishQuality;
            if (screenId == 32) {
                bonusTarget = gameData.firstHistory;
            } else {
                bonusTarget = gameData.secondHistory;
            }
            // The entry is pushed to the front of the history, so index 1 and index 2 hold the
            // previous two choices.
            MathUtils.prepend(bonusTarget, currentEntry.id);
            itemIds = new int[20];
            levels = new int[3];
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 2});
            bonuses = new Vector();
            extraList = new Vector();
            itemIds[0] = 0;
            itemIds[1] = 0;
            itemIds[2] = 0;
            itemIds[3] = 0;
            itemIds[4] = 0;
            itemIds[5] = 0;
            itemIds[6] = 0;
            itemIds[7] = 0;
            // 0 is a new choice. 1 means the same as last time only, 2 means the same for the last
            // two, and 3 means the same as the time before last but not last time.
            int bonusType = bonusTarget[1] == currentEntry.id ? 1 : 0;
            if (bonusTarget[1] == currentEntry.id && bonusTarget[2] == currentEntry.id) {
                bonusType = 2;
            }
            if (bonusTarget[1] != currentEntry.id && bonusTarget[2] == currentEntry.id) {
                bonusType = 3;
            }
            if (screenId == 32) {
                // This is 80% of one value plus 20% of another, each part rounded down on its own.
                // For example, 50 and 31 give 40 + 6 = 46.
                publishQuality = (currentEntry.calcValue(2) * 80) / 100;
                publishQuality += (currentEntry.calcValue(4) * 20) / 100;
            } else if (screenId == 33) {
                publishQuality = (currentEntry.calcValue(1) * 80) / 100;
                publishQuality += (currentEntry.calcValue(3) * 20) / 100;
            } else {
                publishQuality = 0;
            }
            // The first roll decides between two branches. The second roll is made only when the
            // first misses, so the middle outcome is rarer than the last.
            if (bonusType == 1) {
                if (MathUtils.randomInt(2) == 0) {
                    publishQuality = (publishQuality * 120) / 100;
                } else if (MathUtils.randomInt(6) == 0) {
                    publishQuality = (publishQuality * 50) / 100;
                } else {
                    publishQuality = (publishQuality * 80) / 100;
                }
            } else if (bonusType == 2) {
                if (MathUtils.randomInt(2) == 0) {
                    publishQuality = (publishQuality * 70) / 100;
                } else if (MathUtils.randomInt(6) == 0) {
                    publishQuality = (publishQuality * 100) / 100;
                } else {
                    publishQuality = (publishQuality * 50) / 100;
                }
            } else if (bonusType == 3) {
                if (MathUtils.randomInt(2) == 0) {
                    publishQuality = (publishQuality * 120) / 100;
                } else if (MathUtils.randomInt(6) == 0) {
                    publishQuality = (publishQuality * 150) / 100;
                } else {
                    publishQuality = (publishQuality * 130) / 100;
                }
            }
            itemIds[2] = publishQuality;
            // Message offset 3 for a double repeat, 4 for a return after a gap, otherwise a random
            // variant. It is added to base 205 or 210 depending on the screen.
            int messageVariant = 3;
            if (bonusType != 2) {
                if (bonusType == 3) {
                    messageVariant = 4;
                } else {
                    messageVariant = MathUtils.randomInt(3);
                }
            }
            // Progress slot 6 records who was just published.
            gameData.progress.values[6] = currentEntry.id;
            if (screenId == 32) {
                gameData.showMessageWith(messageVariant + 205, gameData.stages[calendar.stageIndex].name + "\t" + gameData.districts[calendar.districtIndex].name + "\t" + gameData.agencies[calendar.agencyIndex].name);
            } else if (screenId == 33) {
                gameData.showMessageWith(messageVariant + 210, gameData.stages[calendar.stageIndex].name + "\t" + gameData.districts[calendar.districtIndex].name + "\t" + gameData.agencies[calendar.agencyIndex].name);
            }
            // publishMode 1 adds one extra message with the student's name.
            if (publishMode == 1) {
                gameData.showMessageWith(352, currentEntry.name);
            }
            ageGroup = -4;
        } else if (screenId == 35) {
            if (itemIds == null) {
                itemIds = new int[10];
                for (int i58 = 0; i58 < itemIds.length; i58 = i58 + 1) {
                    if (MathUtils.randomInt(2) == 0) {
                        itemIds[i58] = MathUtils.randomInt(15) + 2;
                    }
                }
            }
            for (int i60 = 0; i60 < itemIds.length; i60 = i60 + 1) {
                // Each stat change is clamped so the stat stays between 0 and 999 after it is
                // applied.
                itemIds[i60] = Game.clamp(itemIds[i60], -gameData.stats[i60], 999 - gameData.stats[i60]);
            }
        } else if (screenId == 25) {
            Vector activeMembers = new Vector();
            for (int i38 = 0; i38 < gameData.members.length; i38 = i38 + 1) {
                if (gameData.members[i38].state == 1) {
                    activeMembers.addElement(new Integer(i38));
                }
            }
            // Grid sizing here and below uses ceiling division. For example, 7 members in rows of
            // 5 give (7 + 4) / 5 = 2 rows, with 3 cells left at -1.
            int[] sorted = new int[2];
            // rows of five, empty cells hold -1
            int[] activeIds = MathUtils.toIntArray(activeMembers);
            sorted[0] = (activeIds.length + 5 - 1) / 5;
            sorted[1] = 5;
            rows = (int[][]) Array.newInstance(Integer.TYPE, sorted);
            MathUtils.fill(rows, -1);
            for (int idx = 0; idx < activeIds.length; idx = idx + 1) {
                int col = idx % 5;
                int row = idx / 5;
                rows[row][col] = activeIds[idx];
            }
            changedFlags = new boolean[gameData.members.length];
        } else if (screenId == 26 || screenId == 28) {
            ageGroup = 0;
            if (screenId == 26) {
                int forceSuccess;
                // A guaranteed success needs a positive weight and a rank above 0. Then it comes
                // from progress slot 29 reaching 2 or from a roll under successRate.
                if (event.weight > 0 && currentEntry.rank > 0) {
                    forceSuccess = gameData.progress.values[29] == 2 ? 1 : 0;
                    int successRate = event.successRate;
                    if (MathUtils.randomInt(100) < successRate) {
                        forceSuccess = 1;
                    }
                } else {
                    forceSuccess = 0;
                }
                rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 5});
                boolean bigJump = false;
                for (int i47 = 0; i47 < event.effectTable.length; i47 = i47 + 1) {
                    int attrIndex = Event.effectIds[i47];
                    int[] effectEntry = event.effectTable[i47];
                    int effectScaled = effectEntry[1];
                    int capacity = currentEntry.extras[attrIndex];
                    if (forceSuccess != 0) {
                        // On a guaranteed success the capacity check below compares against 999,
                        // so a large gain is rarely damped.
                        effectScaled = 999;
                    }
                    // spread the base change randomly, more for larger magnitudes
                    int intensity0 = effectEntry[0];
                    if (intensity0 > 0) {
                        if (intensity0 <= 3) {
                            intensity0 = intensity0 + MathUtils.randomInt(2);
                        } else if (intensity0 <= 8) {
                            intensity0 = intensity0 + MathUtils.randomInt(intensity0 / 2);
                        } else {
                            intensity0 = intensity0 + MathUtils.randomInt(intensity0 / 4);
                        }
                    } else if (intensity0 < 0) {
                        int mag = Math.abs(intensity0);
                        if (mag <= 3) {
                            intensity0 = intensity0 - MathUtils.randomInt(2);
                        } else if (mag <= 8) {
                            intensity0 = intensity0 - MathUtils.randomInt(mag / 2);
                        } else {
                            intensity0 = intensity0 - MathUtils.randomInt(mag / 4);
                        }
                    }
                    int modified;
                    if (intensity0 > 0) {
                        // Fill is the capacity as a percentage of the limit. At 100 or more a gain
                        // is cancelled, from 75 it is halved, and from 50 it is halved half the
                        // time. For example, capacity 60 with limit 80 gives fill 75, so the gain
                        // is halved.
                        int fill = (capacity * 100) / effectScaled;
                        if (fill >= 100) {
                            modified = 0;
                        } else {
                            modified = intensity0;
                        }
                        if (fill >= 75) {
                            modified = modified / 2;
                        } else if (fill >= 50 && MathUtils.randomInt(2) == 0) {
                            modified = modified / 2;
                        }
                        // A big jump needs a guaranteed success whose gain of at least 2 survived
                        // undamped.
                        if (intensity0 == modified && modified >= 2 && forceSuccess != 0) {
                            bigJump = true;
                        }
                    } else {
                        modified = intensity0;
                    }
                    int baseline = currentEntry.scores[attrIndex];
                    // Column 3 holds the change, clamped so the score stays between 0 and 999.
                    rows[i47][3] = Game.clamp(modified, -baseline, 999 - baseline);
                }
                // A big jump doubles every gain, resets the miss counter in slot 30, sets active,
                // and lowers rank by one but not below 0.
                if (bigJump) {
                    for (int i49 = 0; i49 < rows.length; i49 = i49 + 1) {
                        if (rows[i49][3] > 0) {
                            rows[i49][3] = rows[i49][3] * 2;
                        }
                    }
                    gameData.progress.values[30] = 0;
                    active = true;
                    currentEntry.rank = Game.max(currentEntry.rank - 1, 0);
                } else {
                    gameData.progress.values[30] = gameData.progress.values[30] + 1;
                }
                // apply the changes temporarily to read the resulting values, then restore
                int[] undoSnapshot = MathUtils.copy(currentEntry.scores);
                for (int i50 = 0; i50 < event.effectTable.length; i50 = i50 + 1) {
                    int attr = Event.effectIds[i50];
                    rows[i50][4] = currentEntry.calcValue(attr);
                    rows[i50][0] = rows[i50][4];
                    currentEntry.scores[attr] = currentEntry.scores[attr] + rows[i50][3];
                    rows[i50][2] = currentEntry.calcValue(attr);
                    rows[i50][1] = rows[i50][2] - rows[i50][0];
                }
                // This restores the scores; the screen only previews the change.
                System.arraycopy(undoSnapshot, 0, currentEntry.scores, 0, undoSnapshot.length);
                amount = 0;
                // A negative weight is shown as a positive cost.
                if (event.weight < 0) {
                    amount = -event.weight;
                }
                if (event.weight > 0) {
                    // Saturates one below Integer.MAX_VALUE so the counter cannot overflow.
                    gameData.progress.values[29] = Game.min(gameData.progress.values[29] + 1, 2147483646);
                }
                gameData.queueMessage(301);
            } else if (screenId == 28) {
                Expedition expedition = currentEntry.getSelected();
                int duration = currentEntry.getSelectedCount();
                rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{Student.levels.length, 4});
                for (int i53 = 0; i53 < Student.levels.length; i53 = i53 + 1) {
                    int attr = Student.levels[i53];
                    // The rule row is chosen by duration, so duration must be at least 1.
                    rows[i53][3] = expedition.rules[duration - 1][attr];
                }
                int[] undoSnapshot2 = MathUtils.copy(currentEntry.scores);
                for (int i54 = 0; i54 < Student.levels.length; i54 = i54 + 1) {
                    int attr = Student.levels[i54];
                    rows[i54][0] = currentEntry.calcValue(attr);
                    currentEntry.scores[attr] = currentEntry.scores[attr] + rows[i54][3];
                    rows[i54][2] = currentEntry.calcValue(attr);
                    rows[i54][1] = rows[i54][2] - rows[i54][0];
                }
                System.arraycopy(undoSnapshot2, 0, currentEntry.scores, 0, undoSnapshot2.length);
                // The discounted amount is rounded down to tens. For example, 1234 at 90 gives
                // 1110.
                amount = (((currentEntry.amount * currentEntry.calcDiscount()) / 100) / 10) * 10;
            }
            actionCode = 0;
            // actionCode counts only the rows whose shown value actually changes.
            for (int i56 = 0; i56 < rows.length; i56 = i56 + 1) {
                if (rows[i56][1] != 0) {
                    actionCode = actionCode + 1;
                }
            }
        } else if (screenId == 36) {
            rows = new int[2][];
            rows[0] = MathUtils.copy(gameData.primaryEntries);
            rows[1] = MathUtils.copy(gameData.secondaryEntries);
            Vector stageOpen = new Vector();
            for (int stage = 0; stage < rows.length; stage = stage + 1) {
                for (int i63 = 0; i63 < rows[stage].length; i63 = i63 + 1) {
                    // The key is list * 100 + index, which requires fewer than 100 entries per
                    // list to stay unambiguous.
                    stageOpen.addElement(new Integer((stage * 100) + i63));
                }
            }
            itemIds = MathUtils.toIntArray(stageOpen);
            cursor2 = 0;
            if (!gameData.isMessageShown(334)) {
                gameData.showMessage(334);
            }
        } else if (screenId == 38 || screenId == 40 || screenId == 39 || screenId == 41 || screenId == 42 || screenId == 47 || screenId == 45 || screenId == 43 || screenId == 46) {
            widgets = new Sprite[8];
            assignments = new int[]{2};
            loadImage(0);
            this.pageIndex = 8;
        } else if (screenId == 44) {
            widgets = new Sprite[8];
            assignments = new int[]{6};
            loadImage(0);
            this.pageIndex = 8;
        } else if (screenId == 48) {
            Town town = gameData.town;
            selectedRow = 0;
            mode = 0;
            Vector graphEntries = new Vector();
            town.recordRank();
            graphEntries.addElement(new Object[]{new Integer(0), null});
            // show at most the last ten history records, starting on an even index
            this.selectedIndex = Game.max((town.history.size() - 10 + 1) / 2 * 2, 0);
            actionCode = 0;
            for (int i66 = this.selectedIndex; i66 < town.history.size(); i66 = i66 + 1) {
                int[] rec = (int[]) town.history.elementAt(i66);
                if (actionCode < rec[1]) {
                    actionCode = rec[1];
                }
            }
            for (int i68 = 0; i68 < gameData.plots.length; i68 = i68 + 1) {
                Plot plot = gameData.plots[i68];
                if (plot.harvestCount > 0) {
                    int[][] parsed = (int[][]) Array.newInstance(Integer.TYPE, new int[]{gameData.rivals.length + 1, 3});
                    parsed[0][0] = plot.id;
                    // Both columns start at the plot's next index; the rival rows start at zero.
                    parsed[0][1] = parsed[0][2] = plot.getNextIndex();
                    for (int i43 = 0; i43 < gameData.rivals.length; i43 = i43 + 1) {
                        parsed[i43 + 1][0] = i43;
                        parsed[i43 + 1][2] = 0;
                        parsed[i43 + 1][1] = 0;
                    }
                    graphEntries.addElement(new Object[]{new Integer(1), parsed});
                }
            }
            modes = new int[graphEntries.size()];
            adSlots = new int[graphEntries.size()][][];
            for (int i70 = 0; i70 < graphEntries.size(); i70 = i70 + 1) {
                Object[] wrapped = (Object[]) graphEntries.elementAt(i70);
                // Entry 0 is always a mode-0 header with no data; each harvested plot adds a
                // mode-1 graph.
                modes[i70] = (Integer) wrapped[0];
                adSlots[i70] = (int[][]) wrapped[1];
            }
        } else if (screenId == 49) {
            area = gameData.getCurrentStage();
            int districtIndex = gameData.progress.values[33];
            // -1 in progress slot 33 or 34 means no choice was stored, so the first entry with
            // flag 2 is used.
            if (districtIndex == -1) {
                for (int i = 0; i < gameData.districts.length; i = i + 1) {
                    if (gameData.districts[i].hasFlag(2)) {
                        districtIndex = i;
                        break;
                    }
                }
            }
            district = gameData.districts[districtIndex];
            int agencyIndex = gameData.progress.values[34];
            if (agencyIndex == -1) {
                for (int i = 0; i < gameData.agencies.length; i = i + 1) {
                    if (gameData.agencies[i].hasFlag(2)) {
                        agencyIndex = i;
                        break;
                    }
                }
            }
            agency = gameData.agencies[agencyIndex];
            if (gameData.progress.values[81] == 1) {
                gameData.progress.values[81] = 0;
                // The flag in slot 81 is one-shot. Message 336 is then shown once, or on every
                // visit while slot 24 is zero.
                if (gameData.progress.values[24] != 0 && !gameData.isMessageShown(336)) {
                    gameData.showMessage(336);
                }
            }
            if (gameData.progress.values[24] == 0) {
                gameData.showMessage(336);
            }
        } else if (screenId == 50 || screenId == 51) {
            if (calendar == null) {
                calendar = gameData.currentMagazine;
            }
            // Five rows in total (four page stats plus the header) shift the vertical offset up by
            // 13.
            if (calendar.pageStats.length + 1 == 5) {
                countB -= 13;
            }
            Vector layoutRows = new Vector();
            // The first row is a header. Slot rows (type 2) come next, then page rows (type 1),
            // each with its own running position in column 2.
            layoutRows.addElement(new int[]{0, 0, 0});
            int slotCount = 0;
            for (int i = 0; i < calendar.slots.length; i = i + 1) {
                if (calendar.slots[i] != -1) {
                    int[] row = new int[3];
                    row[0] = 2;
                    row[1] = i;
                    row[2] = slotCount;
                    layoutRows.addElement(row);
                    slotCount = slotCount + 1;
                }
            }
            int pageCount = 0;
            for (int i = 0; i < calendar.pageStats.length; i = i + 1) {
                if (calendar.pageStats[i][0] != -1) {
                    int[] row = new int[3];
                    row[0] = 1;
                    row[1] = i;
                    row[2] = pageCount;
                    layoutRows.addElement(row);
                    pageCount = pageCount + 1;
                }
            }
            rows = new int[layoutRows.size()][];
            for (int i = 0; i < layoutRows.size(); i = i + 1) {
                rows[i] = (int[]) layoutRows.elementAt(i);
            }
        } else if (screenId == 52) {
            Vector history2 = new Vector();
            for (int i79 = 0; i79 < gameData.stages.length; i79 = i79 + 1) {
                if (gameData.stages[i79].state == 1) {
                    history2.addElement(new Integer(i79));
                }
            }
            int[] layout2 = new int[2];
            // rows of five, empty cells hold -1
            int[] history2Ids = MathUtils.toIntArray(history2);
            layout2[0] = (history2Ids.length + 5 - 1) / 5;
            layout2[1] = 5;
            rows = (int[][]) Array.newInstance(Integer.TYPE, layout2);
            MathUtils.fill(rows, -1);
            for (int pass2 = 0; pass2 < history2Ids.length; pass2 = pass2 + 1) {
                int row2 = pass2 / 5;
                int col2 = pass2 % 5;
                rows[row2][col2] = history2Ids[pass2];
                if (area != null && area.id == history2Ids[pass2]) {
                    selectedRow = row2;
                    cursor2 = col2;
                }
            }
            changedFlags = new boolean[gameData.stages.length];
        } else if (screenId == 53) {
            Vector unlocked = new Vector();
            for (int i81 = 0; i81 < gameData.districts.length; i81 = i81 + 1) {
                if (gameData.districts[i81].state == 1) {
                    unlocked.addElement(new Integer(i81));
                }
            }
            int[] layout3 = new int[2];
            // rows of six, empty cells hold -1
            int[] unlockedIds = MathUtils.toIntArray(unlocked);
            layout3[0] = (unlockedIds.length + 6 - 1) / 6;
            layout3[1] = 6;
            rows = (int[][]) Array.newInstance(Integer.TYPE, layout3);
            MathUtils.fill(rows, -1);
            for (int pass3 = 0; pass3 < unlockedIds.length; pass3 = pass3 + 1) {
                int valid = unlockedIds[pass3];
                int row3 = pass3 / 6;
                int col3 = pass3 % 6;
                rows[row3][col3] = valid;
                if (district != null && valid == district.id) {
                    selectedRow = row3;
                    cursor2 = col3;
                }
            }
            changedFlags = new boolean[gameData.districts.length];
        } else if (screenId == 54) {
            Vector shopOpen = new Vector();
            for (int i84 = 0; i84 < gameData.agencies.length; i84 = i84 + 1) {
                if (gameData.agencies[i84].state == 1) {
                    shopOpen.addElement(new Integer(i84));
                }
            }
            int[] layout4 = new int[2];
            // rows of six, empty cells hold -1
            int[] shopIds = MathUtils.toIntArray(shopOpen);
            layout4[0] = (shopIds.length + 6 - 1) / 6;
            layout4[1] = 6;
            rows = (int[][]) Array.newInstance(Integer.TYPE, layout4);
            MathUtils.fill(rows, -1);
            for (int pass4 = 0; pass4 < shopIds.length; pass4 = pass4 + 1) {
                int valid2 = shopIds[pass4];
                int row4 = pass4 / 6;
                int col4 = pass4 % 6;
                rows[row4][col4] = valid2;
                if (agency != null && valid2 == agency.id) {
                    selectedRow = row4;
                    cursor2 = col4;
                }
            }
            changedFlags = new boolean[gameData.agencies.length];
        } else if (screenId == 55) {
            Vector handling = new Vector();
            for (int i83 = 0; i83 < gameData.equipment.length; i83 = i83 + 1) {
                if (gameData.equipment[i83].state == 1) {
                    handling.addElement(new Integer(i83));
                }
            }
            itemIds = MathUtils.toIntArray(handling);
            changedFlags = new boolean[gameData.equipment.length];
        } else if (screenId == 59) {
            Vector bldgs = new Vector();
            for (int i89 = 0; i89 < gameData.town.facilities.size(); i89 = i89 + 1) {
                bldgs.addElement(new Integer(i89));
            }
            int[] bldgIds = MathUtils.toIntArray(bldgs);
            int[] bldgPriorities = new int[bldgIds.length];
            for (int i90 = 0; i90 < bldgPriorities.length; i90 = i90 + 1) {
                Building2 entry = (Building2) gameData.town.facilities.elementAt(i90);
                bldgPriorities[i90] = entry.id;
                if (entry.status != 0) {
                    // Buildings with a nonzero status get a large negative key so the ascending
                    // sort puts them first, ordered by id.
                    bldgPriorities[i90] = bldgPriorities[i90] - 10000000;
                }
            }
            for (int pass5 = 0; pass5 < bldgPriorities.length - 1; pass5 = pass5 + 1) {
                for (int pos = bldgPriorities.length - 1; pos > pass5; pos = pos - 1) {
                    if (bldgPriorities[pos - 1] > bldgPriorities[pos]) {
                        MathUtils.swap(bldgIds, pos - 1, pos);
                        MathUtils.swap(bldgPriorities, pos - 1, pos);
                    }
                }
            }
            int[] layout6 = new int[]{(bldgIds.length + 6 - 1) / 6, 6};
            rows = (int[][]) Array.newInstance(Integer.TYPE, layout6);
            MathUtils.fill(rows, -1);
            for (int i91 = 0; i91 < bldgIds.length; i91 = i91 + 1) {
                rows[i91 / 6][i91 % 6] = bldgIds[i91];
            }
            modes = new int[]{2, 1, 3};
            changedFlags = new boolean[gameData.cityFacilities.length];
        } else if (screenId == 57) {
            Vector ungrouped = new Vector();
            for (int i86 = 0; i86 < gameData.cityFacilities.length; i86 = i86 + 1) {
                if (gameData.cityFacilities[i86].state == 1 && gameData.cityFacilities[i86].hasFlag(8)) {
                    ungrouped.addElement(new Integer(i86));
                }
            }
            int[] layout5 = new int[2];
            // rows of six, empty cells hold -1
            int[] ungroupedIds = MathUtils.toIntArray(ungrouped);
            layout5[0] = (ungroupedIds.length + 6 - 1) / 6;
            layout5[1] = 6;
            rows = (int[][]) Array.newInstance(Integer.TYPE, layout5);
            MathUtils.fill(rows, -1);
            for (int i87 = 0; i87 < ungroupedIds.length; i87 = i87 + 1) {
                rows[i87 / 6][i87 % 6] = ungroupedIds[i87];
            }
            modes = new int[]{0, 3};
            if (!gameData.isMessageShown(224)) {
                gameData.showMessage(224);
            }
            changedFlags = new boolean[gameData.cityFacilities.length];
        } else if (screenId == 61) {
            gameData.requestScreen(18);
        } else if (screenId == 62) {
            buildSortedList();
            if (!gameData.isMessageShown(223)) {
                gameData.showMessage(223);
            }
            changedFlags = new boolean[gameData.cityZones.length];
        } else if (screenId == 63) {
            levels2 = new int[itemIds.length];
            for (int i93 = 0; i93 < itemIds.length; i93 = i93 + 1) {
                CityZone zoneType = gameData.cityZones[itemIds[i93]];
                if (zoneType.state == 1) {
                    levels2[i93] = 1;
                } else {
                    levels2[i93] = zoneType.currentPeriod;
                }
            }
        } else if (screenId == 65) {
            Vector growing = new Vector();
            for (int i95 = 0; i95 < gameData.plots.length; i95 = i95 + 1) {
                if (gameData.plots[i95].isGrowing()) {
                    growing.addElement(new Integer(i95));
                }
            }
            itemIds = MathUtils.toIntArray(growing);
            gameData.showMessage(159);
            changedFlags = new boolean[gameData.plots.length];
        } else if (screenId == 66) {
            Vector harvestable = new Vector();
            for (int i96 = 0; i96 < gameData.plots.length; i96 = i96 + 1) {
                if (gameData.plots[i96].isRipe()) {
                    harvestable.addElement(new Integer(i96));
                }
            }
            itemIds = MathUtils.toIntArray(harvestable);
            gameData.showMessage(156);
            changedFlags = new boolean[gameData.plots.length];
        } else if (screenId == 67) {
            if (selectedFacility != null) {
                cursor2 = MathUtils.indexOf(itemIds, selectedFacility.id);
                if (cursor2 < 0) {
                    cursor2 = 0;
                }
                updateRange(itemIds.length, 6);
            }
            modes = new int[]{0, 1, 2};
            if (!gameData.isMessageShown(266)) {
                gameData.showMessage(266);
            }
            changedFlags = new boolean[gameData.cityFacilities.length];
        } else if (screenId == 68) {
            if (effectSet != null) {
                cursor2 = MathUtils.indexOf(itemIds, effectSet.id);
                if (cursor2 < 0) {
                    cursor2 = 0;
                }
                updateRange(itemIds.length, 5);
            }
            modes = new int[]{0, 1};
            if (!gameData.isMessageShown(267)) {
                gameData.showMessage(267);
            }
            changedFlags = new boolean[gameData.upgrades.length];
        } else if (screenId == 69) {
            if (!gameData.isMessageShown(137)) {
                gameData.showMessage(137);
            }
            Vector availableFacilities = new Vector();
            for (int i97 = 0; i97 < gameData.facilities.length; i97 = i97 + 1) {
                Facility facility2 = gameData.facilities[i97];
                if (facility2.state == 1 && (!facility2.hasFlag(2) || facility2.remainingTime > 0L || facility2.startTime > 0L)) {
                    availableFacilities.addElement(new Integer(i97));
                }
            }
            itemIds = MathUtils.toIntArray(availableFacilities);
            gameData.counters[215] = 1;
            changedFlags = new boolean[gameData.facilities.length];
        } else if (screenId == 70) {
            Vector effects = new Vector();
            Vector dynamicEffects = new Vector();
            this.selectedIndex = 0;
            for (int i100 = 0; i100 < calendar.pageStats.length; i100 = i100 + 1) {
                int zoneIndex = calendar.pageStats[i100][0];
                int screening = calendar.pageStats[i100][1];
                if (zoneIndex != -1) {
                    CityFacility zone = gameData.cityFacilities[zoneIndex];
                    int[] effect = new int[10];
                    effect[0] = zoneIndex;
                    effect[1] = 0;
                    effect[2] = screening;
                    effect[3] = zone.popLimit();
                    effect[4] = zone.scaledValue(screening);
                    effects.addElement(effect);
                    this.selectedIndex += zone.popLimit();
                    if (!zone.isMaxLevel()) {
                        int[] dynamicEffect = new int[10];
                        dynamicEffect[0] = zoneIndex;
                        dynamicEffect[1] = zone.progress;
                        dynamicEffect[2] = zone.gaugeFor(screening);
                        dynamicEffects.addElement(dynamicEffect);
                    }
                }
            }
            adSlots = new int[2][][];
            adSlots[0] = new int[effects.size()][];
            for (int i101 = 0; i101 < effects.size(); i101 = i101 + 1) {
                adSlots[0][i101] = (int[]) effects.elementAt(i101);
            }
            adSlots[1] = new int[dynamicEffects.size()][];
            for (int i102 = 0; i102 < dynamicEffects.size(); i102 = i102 + 1) {
                adSlots[1][i102] = (int[]) dynamicEffects.elementAt(i102);
            }
        } else if (screenId == 71) {
            Vector stages = new Vector();
            for (int i104 = 0; i104 < gameData.stages.length; i104 = i104 + 1) {
                Stage stageAuthor = gameData.stages[i104];
                if (stageAuthor.state == 1 && stageAuthor.getStageCount() != 0) {
                    // Each stage lists its levels up to the current rank, bounded by the stage
                    // count.
                    for (int i106 = 0; i106 <= stageAuthor.rank && i106 < stageAuthor.getStageCount(); i106 = i106 + 1) {
                        stages.addElement(new int[]{i104, i106});
                    }
                }
            }
            int[] stageKeys = new int[stages.size()];
            for (int i107 = 0; i107 < stages.size(); i107 = i107 + 1) {
                int[] stageRef = (int[]) stages.elementAt(i107);
                // The key starts at the list position, so the sort keeps the original order within
                // each group.
                stageKeys[i107] = i107;
                if (gameData.stages[stageRef[0]].getBestScore(stageRef[1]) >= 100) {
                    // stages scored 100 or more sort after the rest
                    stageKeys[i107] = stageKeys[i107] + 1000;
                }
            }
            for (int pass6 = 0; pass6 < stageKeys.length - 1; pass6 = pass6 + 1) {
                for (int pos2 = stageKeys.length - 1; pos2 > pass6; pos2 = pos2 - 1) {
                    if (stageKeys[pos2 - 1] > stageKeys[pos2]) {
                        MathUtils.swap(stageKeys, pos2 - 1, pos2);
                        MathUtils.swapElements(stages, pos2 - 1, pos2);
                    }
                }
            }
            rows = new int[stages.size()][];
            for (int i108 = 0; i108 < rows.length; i108 = i108 + 1) {
                rows[i108] = (int[]) stages.elementAt(i108);
            }
            modes = new int[2];
            if (!gameData.isMessageShown(263)) {
                gameData.showMessage(263);
            }
        } else if (screenId == 72) {
            Vector cmpStudents = new Vector();
            for (int i110 = 0; i110 < gameData.students.length; i110 = i110 + 1) {
                if (gameData.students[i110].state == 2) {
                    cmpStudents.addElement(new Integer(i110));
                }
            }
            itemIds = MathUtils.toIntArray(cmpStudents);
            int[] keys2 = new int[itemIds.length];
            for (int i111 = 0; i111 < itemIds.length; i111 = i111 + 1) {
                keys2[i111] = gameData.students[itemIds[i111]].calcValue(4);
            }
            for (int pass7 = 0; pass7 < keys2.length - 1; pass7 = pass7 + 1) {
                for (int pos3 = keys2.length - 1; pos3 > pass7; pos3 = pos3 - 1) {
                    // Sorts students by value 4, highest first.
                    if (keys2[pos3 - 1] < keys2[pos3]) {
                        MathUtils.swap(keys2, pos3 - 1, pos3);
                        MathUtils.swap(itemIds, pos3 - 1, pos3);
                    }
                }
            }
            flags = new boolean[itemIds.length];
            // levels holds previously chosen student ids; their positions in the new order are
            // flagged.
            for (int i113 = 0; i113 < levels.length; i113 = i113 + 1) {
                int position = MathUtils.indexOf(itemIds, levels[i113]);
                if (position != -1) {
                    flags[position] = true;
                }
            }
            bonusValues = new int[gameData.students.length];
            modes = new int[]{2, 1};
        } else if (screenId == 73) {
            Vector scored = new Vector();
            for (int i115 = 0; i115 < gameData.students.length; i115 = i115 + 1) {
                Student student2 = gameData.students[i115];
                if (student2.state == 2) {
                    int order = student2.calcValue(4);
                    if (gameData.favoriteIds != null && MathUtils.indexOf(gameData.favoriteIds, student2.id) != -1) {
                        // Favourites get +10000 so they sort ahead of everyone else when the team
                        // is picked.
                        order = order + 10000;
                    }
                    scored.addElement(new int[]{i115, order});
                }
            }
            for (int pass8 = 0; pass8 < scored.size() - 1; pass8 = pass8 + 1) {
                for (int pos4 = scored.size() - 1; pos4 > pass8; pos4 = pos4 - 1) {
                    int[] left = (int[]) scored.elementAt(pos4 - 1);
                    int[] right = (int[]) scored.elementAt(pos4);
                    if (left[1] < right[1]) {
                        MathUtils.swapElements(scored, pos4 - 1, pos4);
                    }
                }
            }
            Vector chosen = new Vector();
            // Takes the top entries, at most the team limit.
            for (int pass9 = 0; pass9 < scored.size() && pass9 < gameData.getTeamLimit(); pass9 = pass9 + 1) {
                int[] picked = (int[]) scored.elementAt(pass9);
                chosen.addElement(new Integer(picked[0]));
            }
            levels = MathUtils.toIntArray(chosen);
            cursor2 = 0;
        } else if (screenId == 74) {
            heldDirection = 0;
            confirmPending = true;
            amount = Game.min(5, gameData.progress.values[15]);
        } else if (screenId == 75) {
            Stage bonusTarget2 = gameData.stages[gameData.currentStage];
            int stageIndex = gameData.currentStageLevel;
            itemIds = new int[2];
            for (int i119 = 0; i119 < gameData.rewards.size(); i119 = i119 + 1) {
                int[] reward = (int[]) gameData.rewards.elementAt(i119);
                int rewardType = reward[0];
                if (rewardType == 0) {
                    Quest quest = gameData.quests[reward[1]];
                    for (int i120 = 0; i120 < quest.dropTable.length; i120 = i120 + 1) {
                        int[] drop = quest.dropTable[i120];
                        // Only drops of type 0 or 32 count toward the first total.
                        if (drop[0] == 0 || drop[0] == 32) {
                            itemIds[0] = itemIds[0] + drop[1];
                        }
                    }
                } else if (rewardType == 5) {
                    itemIds[0] = itemIds[0] + reward[9];
                } else if (rewardType == 6) {
                    itemIds[1] = itemIds[1] + reward[9];
                }
            }
            // A best time is raised to the clear time, but never above the stage's reward-gold
            // cap.
            if (bonusTarget2.bestTimes[stageIndex] < gameData.clearTime) {
                bonusTarget2.bestTimes[stageIndex] = Game.min(gameData.clearTime, bonusTarget2.getRewardGold(stageIndex));
            }
        } else if (screenId == 76) {
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, gameData.getGroupCount()});
            MathUtils.fill(rows, -1);
            int[] groupCounts = new int[2];
            for (int i122 = 0; i122 < gameData.students.length; i122 = i122 + 1) {
                Student student3 = gameData.students[i122];
                if (student3.state == 2 && student3.group != -1) {
                    // Groups fill their rows left to right; the group index must be 0 or 1.
                    rows[student3.group][groupCounts[student3.group]] = i122;
                    groupCounts[student3.group]++;
                }
            }
            cursorPos = new int[4];
            if (!gameData.isMessageShown(305)) {
                gameData.showMessage(305);
            }
        } else if (screenId == 77) {
            itemIds = new int[2];
            // Grid coordinates are scaled by 100 to give positions.
            itemIds[0] = rows[0][0] * 100;
            itemIds[1] = rows[0][1] * 100;
            levels = new int[]{Magazine.gridCell(rows[0][0], rows[0][1]), Magazine.gridCell(rows[1][0], rows[1][1])};
        } else if (screenId == 78) {
            actionCode = currentEntry.calcPrice();
            this.resultBuffer = new int[]{-1, 0, 0, 0};
            bonuses = new Vector();
            int[] extraEntry = {currentEntry.id, -1};
            // This appends an entry for the current student with -1 as its second value and resets
            // the counter.
            calendar.extras.addElement(extraEntry);
            calendar.counter = 0;
        } else if (screenId == 80) {
            Vector researchIds = new Vector();
            for (int i124 = 0; i124 < gameData.researches.length; i124 = i124 + 1) {
                Research research2 = gameData.researches[i124];
                if (research2.kind == 0 && research2.hasFlag(4) && research2.state == 1 && (research2.isAvailable() || research2.getRemaining() <= 0)) {
                    researchIds.addElement(new Integer(research2.id));
                }
            }
            itemIds = MathUtils.toIntArray(researchIds);
            for (int pass10 = 0; pass10 < itemIds.length - 1; pass10 = pass10 + 1) {
                for (int pos5 = itemIds.length - 1; pos5 > pass10; pos5 = pos5 - 1) {
                    Research leftResearch = gameData.researches[itemIds[pos5 - 1]];
                    Research rightResearch = gameData.researches[itemIds[pos5]];
                    // Unlocked items get +1000. Swapping when the left key is smaller gives
                    // descending order: unlocked first, then higher id first.
                    int leftSort = leftResearch.id + (leftResearch.unlocked ? 1000 : 0);
                    int rightSort = rightResearch.id;
                    if (leftSort < (rightResearch.unlocked ? 1000 : 0) + rightSort) {
                        MathUtils.swap(itemIds, pos5 - 1, pos5);
                    }
                }
            }
            if (!gameData.isMessageShown(182)) {
                gameData.showMessage(182);
            } else {
                gameData.showMessage(183);
            }
            this.selectedIndex = 0;
            changedFlags = new boolean[gameData.researches.length];
        } else if (screenId == 81) {
            Vector activeResearchIds = new Vector();
            for (int i125 = 0; i125 < gameData.researches.length; i125 = i125 + 1) {
                Research research3 = gameData.researches[i125];
                if (research3.kind == 0 && research3.hasFlag(2) && research3.getRemaining() > 0) {
                    activeResearchIds.addElement(new Integer(research3.id));
                }
            }
            itemIds = MathUtils.toIntArray(activeResearchIds);
            changedFlags = new boolean[gameData.researches.length];
        } else if (screenId == 82) {
            Vector equipmentResearch = new Vector();
            for (int i127 = 0; i127 < gameData.researches.length; i127 = i127 + 1) {
                Research research4 = gameData.researches[i127];
                if (research4.kind == 1 && (research4.state == 1 || research4.state == 2)) {
                    equipmentResearch.addElement(new Integer(research4.id));
                }
            }
            itemIds = MathUtils.toIntArray(equipmentResearch);
            int pass11 = 0;
            while (pass11 < itemIds.length - 1) {
                int pos6 = itemIds.length - 1;
                while (pos6 > pass11) {
                    Research leftResearch2 = gameData.researches[itemIds[pos6 - 1]];
                    int order2 = leftResearch2.id;
                    // Ascending order. State 1 adds 100000 and locked adds 10000, so state 2
                    // unlocked items come first and state 1 locked items come last.
                    if (leftResearch2.state == 1) {
                        order2 = order2 + 100000;
                    }
                    if (!leftResearch2.unlocked) {
                        order2 = order2 + 10000;
                    }
                    Research rightResearch2 = gameData.researches[itemIds[pos6]];
                    int order3 = rightResearch2.id;
                    if (rightResearch2.state == 1) {
                        order3 = order3 + 100000;
                    }
                    if (!rightResearch2.unlocked) {
                        order3 = order3 + 10000;
                    }
                    if (order2 > order3) {
                        MathUtils.swap(itemIds, pos6 - 1, pos6);
                    }
                    pos6 = pos6 - 1;
                }
                pass11 = pass11 + 1;
            }
            levels = new int[gameData.researches.length];
            gameData.queueMessage(351);
        } else if (screenId == 79) {
            Vector availableQuests = new Vector();
            for (int i130 = 0; i130 < gameData.cityQuests.length; i130 = i130 + 1) {
                CityQuest cityQuest = gameData.cityQuests[i130];
                if (cityQuest.state == 1) {
                    availableQuests.addElement(new Integer(cityQuest.id));
                }
            }
            itemIds = MathUtils.toIntArray(availableQuests);
            levels = new int[gameData.cityQuests.length];
            changedFlags = new boolean[gameData.cityQuests.length];
        } else if (screenId == 83) {
            Vector availableStudents = new Vector();
            for (int i133 = 0; i133 < gameData.students.length; i133 = i133 + 1) {
                Student student4 = gameData.students[i133];
                if (student4.state == 2 && (!item.hasFlag(64) || student4.group == 0)
                        && (!item.hasFlag(256) || !student4.hasBonusLink())) {
                    availableStudents.addElement(new Integer(i133));
                }
            }
            itemIds = MathUtils.toIntArray(availableStudents);
            levels = new int[gameData.students.length];
        } else if (screenId == 84) {
            Vector notInParty = new Vector();
            for (int i139 = 0; i139 < gameData.expeditions.length; i139 = i139 + 1) {
                Expedition expedition3 = gameData.expeditions[i139];
                // Lists expeditions the student has visited, other than the one currently
                // assigned.
                if (currentEntry.visited[i139] && expedition3.id != currentEntry.assignedId) {
                    notInParty.addElement(new Integer(i139));
                }
            }
            // pad to at least six entries
            while (notInParty.size() < 6) {
                notInParty.addElement(new Integer(-1));
            }
            itemIds = MathUtils.toIntArray(notInParty);
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, 5});
            for (int i141 = 0; i141 < 5; i141 = i141 + 1) {
                rows[0][i141] = currentEntry.calcValue(i141);
            }
            dirtyCells = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{gameData.students.length, gameData.expeditions.length});
        } else if (screenId == 85) {
            this.resultBuffer = new int[]{-1, 0, 0, 0};
            bonuses = new Vector();
            mode = 2;
            ageGroup = 0;
            this.selectedIndex = -1;
            // This maps item category to the initial selection: 0 to 2, 1 to 0, 2 to 1, 3 to 3.
            // Other categories keep -1.
            if (item.category == 0) {
                this.selectedIndex = 2;
            } else if (item.category == 1) {
                this.selectedIndex = 0;
            } else if (item.category == 2) {
                this.selectedIndex = 1;
            } else if (item.category == 3) {
                this.selectedIndex = 3;
            }
        } else if (screenId == 89) {
            Vector ownedItems = new Vector();
            for (int i = 0; i < gameData.items.length; i = i + 1) {
                if (gameData.items[i].state == 1) {
                    ownedItems.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(ownedItems);
            changedFlags = new boolean[gameData.items.length];
        } else if (screenId == 90) {
            gameData.setSelection(-1);
        } else if (screenId == 91) {
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{itemIds.length, 5});
            for (int idx2 = 0; idx2 < itemIds.length; idx2 = idx2 + 1) {
                Student student8 = gameData.students[itemIds[idx2]];
                int bonusValue = student8.bonus;
                for (int i144 = 0; i144 < rows[idx2].length; i144 = i144 + 1) {
                    int value;
                    if (i144 == 0) {
                        // The first column's cap falls as the bonus rises (3, 2, 1, then 0). Flag
                        // 128 fixes the cap at 2, and the result also keeps value 0 at or below
                        // 30.
                        int cap = bonusValue == 0 ? 3 : bonusValue == 1 ? 2 : bonusValue == 2 ? 1 : 0;
                        if (student8.hasFlag(128)) {
                            cap = 2;
                        }
                        value = Game.min(cap, 30 - student8.calcValue(0));
                    } else {
                        // The other columns step down with the bonus: under 2 gives 5, under 4
                        // gives 4, under 7 gives 3, under 11 gives 2, and otherwise 1.
                        value = bonusValue < 2 ? 5
                                : bonusValue < 4 ? 4 : bonusValue < 7 ? 3 : bonusValue < 11 ? 2 : 1;
                    }
                    rows[idx2][i144] = value;
                }
            }
            this.pageIndex = 8;
        } else if (screenId == 92) {
            Vector magazineIds = new Vector();
            for (int i145 = 0; i145 < gameData.magazines.size(); i145 = i145 + 1) {
                if (((Magazine) gameData.magazines.elementAt(i145)).isSpecialKind()) {
                    magazineIds.addElement(new Integer(i145));
                }
            }
            itemIds = MathUtils.toIntArray(magazineIds);
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{(itemIds.length + 6 - 1) / 6, 6});
            MathUtils.fill(rows, -1);
            for (int i146 = 0; i146 < itemIds.length; i146 = i146 + 1) {
                int row = i146 / 6;
                int col = i146 % 6;
                rows[row][col] = itemIds[i146];
            }
        } else if (screenId == 93) {
            addRoute(34, 1);
            addRoute(35, 1);
            anchor = 0;
            // countB depends on entries, which the two routes above add to; each row is 25 pixels
            // high.
            countB = display.getHeight() - (entries.length * 25 + 3) - 14;
            levels = new int[2];
        } else if (screenId == 37) {
            ResourcePack pack = null;
            try {
                pack = new ResourcePack(PaletteFactory.create(1, 2));
                widgets = new Sprite[2];
                widgets[0] = new Sprite("img0.inf", "seb0.inf");
                widgets[0].load(pack);
                widgets[1] = new Sprite("img7.inf", "seb7.inf");
                widgets[1].load(pack);
            } finally {
                if (pack != null) {
                    pack.release();
                }
            }
        } else if (screenId == 95) {
            if (itemIds == null) {
                Vector plotIds = new Vector();
                for (int i148 = 0; i148 < gameData.plots.length; i148 = i148 + 1) {
                    Plot plot = gameData.plots[i148];
                    if (plot.stage != 0) {
                        plotIds.addElement(new Integer(plot.id));
                    }
                }
                itemIds = MathUtils.toIntArray(plotIds);
            }
            changedFlags = new boolean[gameData.plots.length];
        } else if (screenId == 86) {
            Vector popup = new Vector();
            for (int i149 = 0; i149 < gameData.students.length; i149 = i149 + 1) {
                Student student9 = gameData.students[i149];
                if (student9.state == 2) {
                    popup.addElement(new Integer(student9.id));
                }
            }
            itemIds = MathUtils.toIntArray(popup);
        } else if (screenId == 20 || screenId == 21 || screenId == 22 || screenId == 24 || screenId == 27) {
            if (party != null && currentEntry == null) {
                currentEntry = party.getLeader();
            }
            if (screenId == 21) {
                // pinned students sort after the others
                for (int pass = 0; pass < itemIds.length - 1; pass = pass + 1) {
                    for (int pos = itemIds.length - 1; pos > pass; pos = pos - 1) {
                        int leftOrder = gameData.students[itemIds[pos - 1]].sortOrder();
                        // The sort is ascending by sortOrder.
                        if (gameData.students[itemIds[pos - 1]].pinned) {
                            leftOrder += 100000000;
                        }
                        int rightOrder = gameData.students[itemIds[pos]].sortOrder();
                        if (gameData.students[itemIds[pos]].pinned) {
                            rightOrder += 100000000;
                        }
                        if (leftOrder > rightOrder) {
                            MathUtils.swap(itemIds, pos - 1, pos);
                        }
                    }
                }
            } else {
                Vector enrolled = new Vector();
                for (int i = 0; i < gameData.students.length; i = i + 1) {
                    Student student = gameData.students[i];
                    if (student.state == 2) {
                        enrolled.addElement(new Integer(i));
                        // This keeps the row cursor on the current student's position in the new
                        // list.
                        if (currentEntry == student) {
                            selectedRow = enrolled.size() - 1;
                        }
                    }
                }
                itemIds = MathUtils.toIntArray(enrolled);
            }
            levels = new int[gameData.students.length];
            dirtyCells = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{gameData.students.length, gameData.expeditions.length});
            modes = new int[]{0, 1};
        }
        applyMenuFrame();
        return true;
    }

    @Override
    public final boolean isAllowed(GestureEvent gesture) {
        // A type-5 gesture on target 24 clears the result; every gesture is still allowed.
        if (gesture.target.id == 24 && gesture.type == 5) {
            emptyResult();
        }
        return true;
    }

    @Override
    public final void applySetting(int kind, int value) {
        boolean enabled = true;
        // the upper 16 bits select which setting is changed
        int effect = ~0xffff & kind;
        switch (effect) {
            case 131072:
                this.cursor2 = value;
                break;
            case 262144:
                scrollOffset = value;
                break;
            case 851968:
                actionState = value;
                break;
            case 917504:
                // Only a value of exactly 1 enables the option; anything else disables it.
                if (value != 1) {
                    enabled = false;
                }
                gameData.options.enabled = enabled;
                break;
            case 1048576:
                // The value is treated as a short, and its two bytes become the two cursor
                // coordinates.
                cursorPos[0] = BitUtil.toByteArray((short) value)[0];
                cursorPos[1] = BitUtil.toByteArray((short) value)[1];
                break;
            default:
                // The masked kind is passed on, so the superclass never sees the low 16 bits.
                super.applySetting(effect, value);
                break;
        }
    }
}
