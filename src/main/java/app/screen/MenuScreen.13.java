package app.screen;

import app.Game;
import app.MathUtils;
import app.game.CityFacility;
import app.game.Course;
import app.game.Event;
import app.game.Expedition;
import app.game.Quest;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import app.viewer.ViewController;
import java.util.Vector;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Feedback;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Text;
import ralrarex.res.sound.SoundIds;
import map.Placement;
import map.Town;

/**
 * Menu screen shared by the in-game menus.
 */
public final class MenuScreen extends BaseScene {
    public static final String YES_NO_LABELS = Text.localize("\u306f\u3044\t\u3044\u3044\u3048");
    public Quest activeQuest;
    public int columnIndex;
    public int[] itemIds;
    public int[][] rows;
    public int[][][] adSlots;
    public int[] bonusValues;
    public int[] modes;
    public Vector altList;
    public Vector extraList;
    public Vector bonuses;
    public boolean[] flags;
    public int variant;
    private int[][] entries;
    private boolean[][] flagA;
    public long lastTapTime;
    private int subCursor;
    private int scrollOffset;
    private int[] cursorPos;
    private int blinkCount;
    private MenuScreen parent;
    private int parentSlot;
    public int selectedIndex;
    public int mode2;
    public int subMode;
    public String title3;
    public String[] labels2;
    public int selected;
    public int selectedRow;
    public Student currentEntry;
    public Research item;
    public Town town;
    public Stage area;
    public CityFacility activeFacility;
    private int layoutMode = 26;
    public int screenId;
    private int cursor2;
    private int anchor;
    private int countB;

    private boolean updateSecondaryScreens() {
        if (screenId == 82) {
            if (subMenu != null) {
                // Result 0 is the first choice of the yes/no confirm; any other result drops the
                // sub menu without spending.
                if (subMenu.result == 0) {
                    Research research = this.gameData.researches[itemIds[cursor2]];
                    // Cost type 0 is paid in money and any other type in knowledge, matching the
                    // checks made before the confirm was shown.
                    if (research.costType() == 0) {
                        this.gameData.spendMoney((long) research.cost(), 3);
                    } else {
                        this.gameData.spendKnowledge(research.cost());
                    }
                    int[] counts = this.gameData.researchCounts();
                    // Progress restarts at zero; the in-progress popup shows progress * 100 /
                    // duration as a percentage.
                    research.progress = 0;
                    // Duration grows with the number already running: with 2 running it is 2 * 97
                    // + 200 = 394.
                    research.duration = counts[1] * 97 + 200;
                    research.setState(2);
                    this.gameData.record.values[44]++;
                    this.gameData.showMessage(238, research.name);
                }
                subMenu = null;
            }
            moveCursor(itemIds.length, 5);
            if (input.isPressed(1048576)) {
                Research research = this.gameData.researches[itemIds[cursor2]];
                int[] counts = this.gameData.researchCounts();
                if (research.state == 2) {
                    return showPopup(formatNumber("\u7814\u7a76\u3092 <0>% \u9032\u884c\u4e2d\u3067\u3059", research.progress * 100 / research.duration));
                }
                // counts[1] is the number of researches already running; a new one may start only
                // while it is below Game.researchLimit().
                int running = counts[1];
                if (running >= Game.researchLimit()) {
                    return showPopup(Text.localize("\u4eca\u306e\u7814\u7a76\u304c\u7d42\u308f\u308b\u307e\u3067\n\u66ab\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"));
                }
                int cost = research.cost();
                // Money research checks canAfford, knowledge research checks record value 15
                // against knowledgeCost; either passes to a yes/no confirm whose answer is handled
                // when the sub menu returns.
                return research.costType() == 0
                        ? !this.gameData.canAfford((long) cost)
                        ? showPopup(Text.localize("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"))
                        : showConfirm(formatText("<0>\u3092\u6d88\u8cbb\u3057\u3066\u3001\n\u7814\u7a76\u3092\u958b\u59cb\u3057\u307e\u3059",
                        formatMoney((long) cost)), Text.localize("\u306f\u3044\t\u3044\u3044\u3048"))
                        : this.gameData.record.values[15] < research.knowledgeCost
                        ? showPopup(formatText("<0>\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059",
                        "\u77e5\u8b58\uff83\uff9e\uff70\uff80"))
                        : showConfirm(formatText("<0>\u3092\u6d88\u8cbb\u3057\u3066\u3001\n\u7814\u7a76\u3092\u958b\u59cb\u3057\u307e\u3059",
                        "\u77e5\u8b58\uff83\uff9e\uff70\uff80"),
                        Text.localize("\u306f\u3044\t\u3044\u3044\u3048"));
            }
            if (Game.isKeyTriggered(3)) {
                return close();
            }
        } else if (screenId == 79) {
            moveCursor(itemIds.length, 6);
            if (input.isPressed(1048576)) {
                Expedition expedition = this.gameData.expeditions[itemIds[cursor2]];
                if (!this.gameData.canAfford((long) expedition.cost)) {
                    return showPopup(Text.localize("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                }
                // Money is spent before the scene starts, and a failure in startScene is
                // swallowed, so the cost stays spent and the notice still shows.
                this.gameData.spendMoney((long) expedition.cost, 4);
                this.gameData.record.values[41] = expedition.id;
                this.gameData.record.values[42] = 0;
                // The expedition runs for 160 units per day, so a 3 day expedition stores 480;
                // value 42 is its elapsed count, reset to 0.
                this.gameData.record.values[43] = expedition.days * 160;
                try {
                    this.gameData.startScene(expedition.scene, true, expedition.place, null, 0);
                } catch (Exception ignored) {}
                this.gameData.showNotice(358);
                return close();
            }
            if (Game.isKeyTriggered(3)) {
                return close();
            }
        } else if (screenId == 83) {
            if (subMenu != null) {
                // Any result other than -1 from the child closes this screen with result 1 as
                // well; -1 means the child was backed out of, so this screen stays open.
                if (subMenu.result != -1) {
                    return closeWith(1);
                }
                subMenu = null;
            }
            if (modes != null) {
                if (input.isRepeated(131072)) {
                    subCursor = Game.clampMin(subCursor - 1, 0);
                } else if (input.isRepeated(524288)) {
                    subCursor = Game.clampMax(subCursor + 1, modes.length - 1);
                }
            }
            if (input.isRepeated(65536)) {
                // Adding itemIds.length before the modulo keeps the index from going negative, so
                // the selection wraps from 0 to the last entry.
                selected = (selected - 1 + itemIds.length) % itemIds.length;
            } else if (input.isRepeated(262144)) {
                selected = (selected + 1 + itemIds.length) % itemIds.length;
            }
            if (input.isPressed(1048576)) {
                // Kind 6 goes on to a course choice, kind 10 is used here directly, and every
                // other kind charges its knowledge cost now and opens screen 85.
                if (item.kind == 6) {
                    subMenu = new MenuScreen(84);
                    subMenu.currentEntry = this.gameData.students[itemIds[selected]];
                    subMenu.item = item;
                    return openChild(subMenu);
                }
                if (item.kind != 10) {
                    if (item.knowledgeCost > 0) {
                        if (this.gameData.record.values[15] < item.knowledgeCost) {
                            return showPopup(formatText("<0>\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059",
                                    "\u77e5\u8b58\uff83\uff9e\uff70\uff80"));
                        }
                        // Knowledge is taken before the child opens, so backing out of screen 85
                        // does not return it.
                        this.gameData.spendKnowledge(item.knowledgeCost);
                    }
                    subMenu = new MenuScreen(85);
                    subMenu.town = this.gameData.town;
                    subMenu.currentEntry = this.gameData.students[itemIds[selected]];
                    subMenu.item = item;
                    return openChild(subMenu);
                }
                Student student = this.gameData.students[itemIds[selected]];
                // Kind 10 is used up only when the student's value 0 is below 30; otherwise the
                // press does nothing and the screen stays open.
                if (student.calcValue(0) < 30) {
                    item.addStock(-1);
                    this.gameData.record.values[6] = student.id;
                    student.itemUses[0]++;
                    this.gameData.showMessage(332, student.name);
                    return close();
                }
            } else {
                if (Game.isKeyTriggered(3)) {
                    return close();
                }
            }
        } else if (screenId == 84) {
            moveCursor(itemIds.length, 6);
            if (input.isPressed(1048576)) {
                // An id of -1 marks an empty cell; confirming it is ignored.
                if (itemIds[cursor2] == -1) {
                    return true;
                }
                Course course = this.gameData.courses[itemIds[cursor2]];
                currentEntry.courseId = course.id;
                // A course flag is only raised from 0 to 1, so a higher existing flag is kept.
                if (currentEntry.courseFlags[course.id] == 0) {
                    currentEntry.courseFlags[course.id] = 1;
                }
                this.gameData.record.values[6] = currentEntry.id;
                this.gameData.showMessage(196, course.name);
                item.addStock(-1);
                return closeWith(1);
            }
            if (Game.isKeyTriggered(3)) {
                return close();
            }
        } else if (screenId == 86) {
            int previous = selected;
            if (input.isRepeated(65536)) {
                selected = (selected - 1 + 3) % 3;
            } else if (input.isRepeated(262144)) {
                selected = (selected + 1 + 3) % 3;
            }
            // Moving back onto tab 0 clears the chosen facility.
            if (previous != selected && selected == 0) {
                activeFacility = null;
            }
            if (selected == 2) {
                if (input.isRepeated(131072)) {
                    subCursor = (subCursor - 1 + 2) % 2;
                } else if (input.isRepeated(524288)) {
                    subCursor = (subCursor + 1 + 2) % 2;
                }
            }
            if (input.isPressed(1048576)) {
                return close();
            }
            if (Game.isKeyTriggered(3)) {
                return close();
            }
        } else if (screenId == 88) {
            if (input.isRepeated(65536)) {
                selected = (selected - 1 + itemIds.length) % itemIds.length;
            }
            if (input.isRepeated(262144)) {
                selected = (selected + 1 + itemIds.length) % itemIds.length;
            }
            if (input.isPressed(1048576)) {
                Stage stage = this.gameData.stages[itemIds[selected]];
                // Choosing the current stage closes with -99 so the caller can tell it apart from
                // a real stage id.
                return stage == area ? closeWith(-99)
                        : !this.gameData.canAfford((long) stage.price)
                        ? showPopup(Text.localize("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093")) : closeWith(stage.id);
            }
            if (Game.isKeyTriggered(3)) {
                return close();
            }
        } else if (screenId == 89) {
            if (input.isRepeated(65536)) {
                selected = (selected - 1 + itemIds.length) % itemIds.length;
            }
            if (input.isRepeated(262144)) {
                selected = (selected + 1 + itemIds.length) % itemIds.length;
            }
            if (!input.isPressed(1048576)) {
                if (Game.isKeyTriggered(3)) {
                    return close();
                }
            }
        } else if (screenId == 90) {
            if (input.isPressed(1048576)) {
                return close();
            }
        } else if (screenId == 91) {
            if (input.isPressed(1048576)) {
                // Each row of rows is added stat by stat to the student at the same index of
                // itemIds, so rows must be at least as long as itemIds.
                for (int i = 0; i < itemIds.length; i++) {
                    Student student = this.gameData.students[itemIds[i]];
                    for (int j = 0; j < rows[i].length; j++) {
                        student.statBonuses[j] += rows[i][j];
                    }
                    student.bonusCount++;
                }
                return close();
            }
        } else if (screenId == 92) {
            if (subMenu != null) {
                // Put the cursor on the cell that holds the entry chosen in the sub menu
                int chosenId = subMenu.itemIds[subMenu.selected];
                int row = 0;
                // The first cell holding the chosen id wins; if none holds it, the cursor is left
                // where it was.
                search: while (row < rows.length) {
                    int column = 0;
                    while (true) {
                        if (column >= rows[row].length) {
                            row++;
                            continue search;
                        }
                        if (rows[row][column] == chosenId) {
                            selected = row;
                            cursor2 = column;
                            break;
                        }
                        column++;
                    }
                    break;
                }
                subMenu = null;
            }
            if (input.isRepeated(65536)) {
                selected = (selected - 1 + rows.length) % rows.length;
            }
            if (input.isRepeated(262144)) {
                selected = (selected + 1 + rows.length) % rows.length;
            }
            int[] row = rows[selected];
            if (input.isRepeated(131072)) {
                cursor2 = (cursor2 - 1 + row.length) % row.length;
            } else if (input.isRepeated(524288)) {
                cursor2 = (cursor2 + 1 + row.length) % row.length;
            }
            if (input.isPressed(1048576)) {
                if (row[cursor2] != -1) {
                    subMenu = new MenuScreen(94);
                    subMenu.itemIds = itemIds;
                    subMenu.selected = MathUtils.indexOf(itemIds, row[cursor2]);
                    // The entry may be missing from itemIds, in which case the child starts on its
                    // first entry.
                    if (subMenu.selected == -1) {
                        subMenu.selected = 0;
                    }
                    return openChild(subMenu);
                }
            } else {
                if (Game.isKeyTriggered(3)) {
                    return close();
                }
            }
        } else if (screenId == 93) {
            int[] choice = updateChoice();
            if (choice != null) {
                int action = choice[0];
                // Each action opens its next screen before this one closes, so the new screen is
                // placed while this one is still on the stack.
                if (action == 34) {
                    this.gameData.queueMessage(292);
                    MenuScreen next = new MenuScreen(20);
                    next.variant = 1;
                    openChild(next);
                    return close();
                }
                if (action == 35) {
                    openChild(new MenuScreen(69));
                    return close();
                }
            }
        } else if (screenId == 94) {
            if (input.isRepeated(65536)) {
                selected = (selected - 1 + itemIds.length) % itemIds.length;
            }
            if (input.isRepeated(262144)) {
                selected = (selected + 1 + itemIds.length) % itemIds.length;
            }
            if (input.isPressed(1048576)) {
                return close();
            }
            if (Game.isKeyTriggered(3)) {
                return close();
            }
        }
        updateSoftKeys();
        return true;
    }

    /** Moves the cursor over the entries; returns the confirmed entry, or null. */
    private int[] updateChoice() {
        // The count stops at 3 and is forced to 3 on confirm.
        blinkCount++;
        if (blinkCount > 3) {
            blinkCount = 3;
        }
        this.scenes.refresh();
        if (input.isRepeated(131072)) {
            cursor2 = (cursor2 + entries.length - 1) % entries.length;
        }
        if (input.isRepeated(524288)) {
            cursor2 = (cursor2 + 1) % entries.length;
        }
        // True for screen 2, or when opened directly above a screen 2
        boolean chained;
        if (screenId == 2) {
            chained = true;
        } else {
            int index = this.scenes.indexOf(this);
            if (index > 0) {
                SceneStack scenes = this.scenes;
                index--;
                Task below = scenes.get(index);
                // A screen 2 directly below also lets the right and left keys confirm and cancel,
                // so nested menus act like one.
                if (below.getType() == 4 && ((MenuScreen) below).screenId == 2) {
                    chained = true;
                } else {
                    chained = false;
                }
            } else {
                chained = false;
            }
        }
        int[] choice;
        // Confirm, or right in a chained menu, returns the entry under the cursor; cancel, or left
        // in a chained menu, closes with result -1.
        if (!input.isPressed(1048576) && !(input.isPressed(262144) & chained)) {
            if (!Game.isKeyTriggered(3) && (!chained || !input.isPressed(65536))) {
                if (Game.isKeyTriggered(11)) {
                    Feedback.play(SoundIds.ALERT);
                }
            } else {
                result = -1;
                close();
            }
            choice = null;
        } else {
            blinkCount = 3;
            this.scenes.refresh();
            choice = entries[cursor2];
        }
        return choice;
    }

    /** Picks the soft key labels for the current screen. */
    private void updateSoftKeys() {
        int rightKey = 0;
        int leftKey = actionTable[screenId][0];
        int defaultRightKey = actionTable[screenId][1];
        if (isPopup()) {
            leftKey = 11;
        }
        if (screenId == 36 && cursor2 >= 0 && cursor2 < itemIds.length) {
            // Screen 36 ids pack a group in the hundreds and a slot below 100: id 105 is group 1,
            // slot 5 of rows.
            int group = itemIds[cursor2] / 100;
            int slot = itemIds[cursor2] % 100;
            int value = rows[group][slot];
            if (group == 0 && value != -1) {
                leftKey = 15;
            }
            if (group == 1 && value != -1) {
                leftKey = 15;
            }
        }
        // Screen 74 shows its right key only in sub mode 0.
        if (screenId != 74 || subMode == 0) {
            rightKey = defaultRightKey;
        }
        if (screenId == 78 && subMode == 1) {
            rightKey = 3;
        }
        if (screenId == 25 && modes.length > 1) {
            leftKey = 36;
        }
        if (screenId == 86 && variant == 1) {
            leftKey = 3;
        }
        if (screenId == 81 && gameData.researches[itemIds[selected]].kind == 11) {
            if (Placement.current() != null) {
                leftKey = 38;
            }
        }
        setSoftKeys(Game.softKeyLabels[leftKey], Game.softKeyLabels[rightKey]);
    }

    /** Builds the two rows of available events, sorted by id. */
    private void buildEventRows() {
        Vector candidates = new Vector<>();
        for (int i = 0; i < gameData.events.length; i++) {
            Event event = gameData.events[i];
            int available;
            // Status 1, 2 and 3 can be listed; flag 4 also needs an active member and flag 8 a
            // special member.
            if (event.status != 1 && event.status != 3 && event.status != 2) {
                available = 0;
            } else {
                available = 1;
            }
            if (available != 0) {
                if (event.hasFlag(4)) {
                    int count = 0;
                    for (int j = 0; j < gameData.members.length; j++) {
                        if (gameData.members[j].isActive()) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        available = 0;
                    }
                }
                if (event.hasFlag(8)) {
                    int count = 0;
                    for (int j = 0; j < gameData.members.length; j++) {
                        if (gameData.members[j].isSpecial()) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        available = 0;
                    }
                }
                if (available != 0) {
                    candidates.addElement(new Integer(i));
                }
            }
        }
        int[] indices = MathUtils.toIntArray(candidates);
        int[] sortKeys = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            Event event = gameData.events[indices[i]];
            sortKeys[i] = event.id;
            if (event.status == 2) {
                // Taking 10000 from the id puts status 2 events ahead of all others, with ids
                // still in order inside each group.
                sortKeys[i] -= 10000;
            }
        }
        // A bubble sort that swaps indices together with their keys, so both arrays stay aligned.
        for (int i = 0; i < indices.length - 1; i++) {
            for (int j = indices.length - 1; j > i; j--) {
                if (sortKeys[j - 1] > sortKeys[j]) {
                    MathUtils.swap(indices, j - 1, j);
                    MathUtils.swap(sortKeys, j - 1, j);
                }
            }
        }
        rows = new int[2][];
        for (int row = 0; row < rows.length; row++) {
            Vector rowIds = new Vector<>();
            for (int j = 0; j < indices.length; j++) {
                Event event = gameData.events[indices[j]];
                int open;
                if (event.status != 1 && event.status != 2) {
                    open = 0;
                } else {
                    open = 1;
                }
                // Row 0 holds status 1 and 2 events, row 1 the remaining status 3 events.
                if (row == 0 && open != 0 || row == 1 && open == 0) {
                    rowIds.addElement(new Integer(event.id));
                }
            }
            rows[row] = MathUtils.toIntArray(rowIds);
        }
    }

    private int computeSuccessChance() {
        int bonusValues = 0;
        final Student student = this.currentEntry;
        final int selectedIndex = this.selectedIndex;
        if (selectedIndex == 2) {
            // Each choice blends two values 80 to 20 with integer division: 50 and 30 give 40 + 6
            // = 46.
            bonusValues = student.calcValue(3) * 80 / 100 + student.calcValue(4) * 20 / 100;
        } else if (selectedIndex == 0) {
            bonusValues = student.calcValue(1) * 80 / 100 + student.calcValue(3) * 20 / 100;
        } else if (selectedIndex == 1) {
            bonusValues = student.calcValue(2) * 80 / 100 + student.calcValue(4) * 20 / 100;
        }
        return bonusValues;
    }

    private boolean hasIdleUnit() {
        boolean allDead = false;
        for (int i = 0; i < this.gameData.students.length; i++) {
            final Student student = this.gameData.students[i];
            // True if any student has state 2 and is not maxed.
            if (student.state == 2 && !student.isMaxed()) {
                allDead = true;
                break;
            }
        }
        return allDead;
    }

    @Override
    public final int getValue(int key, int arg) {
        int value = 1;
        // The upper bits of the key pick the value kind; the low 16 bits are dropped.
        int type = ~0xffff & key;
        switch (type) {
            case 131072:
                value = cursor2;
                break;
            case 262144:
                value = subCursor;
                break;
            case 851968:
                value = scrollOffset;
                break;
            case 917504:
                if (!gameData.topScene.visible) {
                    value = 0;
                }
                break;
            case 1048576:
                // Both cursor coordinates are cast to byte, so each must fit in a byte to survive
                // packing.
                value = BitUtil.pack((byte) cursorPos[0], (byte) cursorPos[1]);
                break;
            default:
                value = super.getValue(type, arg);
                break;
        }
        return value;
    }

    @Override
    public final void draw(Graphics g) {
        super.draw(g);
        if (screenId == 2 || parent != null) {
            // Use tighter rows when the menu would not fit on the screen
            int height = canvas.getHeight();
            int available = softKeys.getOrientation() == 2 ? height - (softKeys.getPixelHeight() * 44 / canvas.getPixelHeight() + 10) : height;
            int needed = this.countB + entries.length * 26;
            // A child measures against its parent's full height at 25 pixels a row; otherwise rows
            // of 26 must fit, else the tighter 24 layout is used.
            if (available < (parent != null ? parent.countB + parent.entries.length * 25 : needed)) {
                layoutMode = 24;
            } else {
                layoutMode = 26;
            }
            if (parent != null) {
                // A child sits beside its parent's entry, one row height less one per slot down.
                this.countB = parent.countB + parentSlot * (layoutMode - 1);
            }
        }
        int x = this.anchor;
        int y = this.countB;
        if (scenes.get(0) == gameData.topScene) {
            y += actionTable[screenId][2];
        }
        // Center the 240x240 layout on larger screens
        if (canvas.getWidth() > 240 || canvas.getHeight() > 240) {
            int baseType = scenes.get(0).getType();
            if (baseType != 2 || !isPopup()) {
                if (baseType == 1 && screenId == 8) {
                    x += (canvas.getWidth() - 240) / 2;
                    if (canvas.getHeight() > 240) {
                        y += 35 - Game.clamp(310 - canvas.getHeight(), 0, 10);
                    }
                } else if (baseType == 1 && canvas.getHeight() > 240) {
                    y += 40;
                } else if (screenId == 11) {
                    x += (canvas.getWidth() - 240) / 2;
                    y += (canvas.getHeight() - 240) / 2;
                    // If the centered menu would run off the bottom, it is placed by a 216 pixel
                    // height instead.
                    if (y + 213 >= canvas.getHeight()) {
                        y = (canvas.getHeight() - 216) / 2;
                    }
                } else {
                    x += (canvas.getWidth() - 240) / 2;
                    y += (canvas.getHeight() - 240) / 2;
                }
            }
        }
        g.configure(true, 48, 48);
        g.translate(x, y);
        try {
            drawContents(g);
        } finally {
            // The translation is undone in finally so a failed draw does not shift later drawing.
            g.translate(0, 0);
            g.restore();
            // Redraws keep being requested for 500 ms after a tap so its feedback can animate.
            if (lastTapTime != 0L && System.currentTimeMillis() - lastTapTime < 500L) {
                ViewController.getInstance().invalidate();
            }
        }
    }
}
