package app.screen;

import app.Game;
import app.core.Utils;
import app.game.Angle;
import app.game.Area;
import app.game.Bank;
import app.game.Contest;
import app.game.Course;
import app.game.Item;
import app.game.Ledger;
import app.game.Partner;
import app.game.Policy;
import app.game.Serial;
import app.game.Sponsor;
import app.game.Staff;
import app.game.Theme;
import app.game.Training;
import app.input.TextInput;
import app.touch.TouchPanel;

import java.io.IOException;
import java.util.Vector;
import ralrarex.android.math.MathUtil;
import ralrarex.android.ui.Browser;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Lang;
import ralrarex.android.util.StringUtil;
import ralrarex.app.data.AppConfig;
import map.Destination;
import map.Magazine;
import map.Project;
import map.Script;
import map.Soldier;
import map.Town;

/**
 * A single scene class whose behaviour is chosen by screenId. The constructor argument sets
 * screenId, and execute() runs one frame for whichever screen this instance is. Child screens are
 * kept in this.child and read back through their result, focus, row, values and checked fields on
 * the frame after they close. A return value of true keeps the scene running.
 */
public final class MenuScreen extends BaseScene {
    public static final String caption2 = Lang.get("\u306f\u3044\t\u3044\u3044\u3048");
    /**
     * Blink sequence for a scored column in screens 32 and 33. Its length (8) is the upper limit
     * of the per-column blink counter in grid[i][1], so changing the length changes how long a
     * column blinks.
     */
    private static int[] blinkSteps = {0, 1, 2, 3, 3, 2, 1, 0};
    /**
     * Per-frame increment for each tally in screen 16, indexed by tally. The 1000000 entries at
     * indexes 5 and 11 are large enough that those tallies reach their target in one frame.
     */
    private static final int[] dayLengths = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 400, 1000000};
    /**
     * Number of tallies shown on each row of screen 16. The cursor is not reset between rows, so
     * row 1 continues from index 6 up to index 11.
     */
    private static final int[] columnCounts = {6, 12};
    private static final int[] rowSpans = {2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1};
    protected static final String[] categoryLabels = {Lang.get("\u753b\u9762"),
            Lang.get("\uff7d\uff8b\uff9f\uff70\uff84\uff9e"), Lang.get("BGM"),
            Lang.get("\u52b9\u679c\u97f3")};
    /**
     * Setting keys for the settings screen (11). This array, categoryLabels, categoryEnabled and
     * keyOptionCounts are parallel arrays indexed by the cursor, so all four must keep the same
     * length.
     */
    protected static final int[] keyMasks = {393216, 458752, 524288, 589824};
    /**
     * For the categories marked true, the value is stored inverted: it is flipped with (v + 1) % 2
     * when read and again when written.
     */
    protected static final boolean[] categoryEnabled = {true, true, false, false};
    /**
     * Number of selectable values per settings category. Left and right wrap within this count.
     */
    protected static final int[] keyOptionCounts = {2, 2, 6, 6};
    public Bank bank;
    public Ledger ledger;
    public Contest contest;
    public int spent;
    public int[] values;
    public int[] subValues;
    public int[] levels;
    public int[] extraValues;
    public int[][] grid;
    public int[][] grid2;
    public int[][][] pages;
    public int[] marks;
    public int[] tabs;
    public int tabIndex;
    public Vector particles;
    public Vector effects;
    public boolean[] checked;
    public int mode;
    public int param;
    public int waitFrames;
    public int counter;
    private TextBox textBox;
    private int[][] entries;
    private String[] choiceLabels;
    private int faceIndex;
    private boolean holdBlocked;
    private int[] resultBuffer;
    private int lineIndex;
    private int lineCount;
    private String caption;
    private int kind;
    private boolean[][] dirtyCells;
    public int endType;
    public Script script;
    public long lastTapTime;
    public boolean waitRelease;
    private int pageColumn;
    private int section;
    private int[] swapCursor;
    private int frameCount;
    private int timer;
    private int timer2;
    private int[] pageKinds;
    private String[] pageTexts;
    private int pendingJingle;
    private int saveStep;
    private long[] tallyTargets;
    private long[] tallyValues;
    private boolean amountFocused;
    private int digit;
    private int repeatCount;
    public int number;
    public int amount;
    public int inputValue;
    public int phase;
    public boolean done;
    public String message;
    public String[] lines;
    public int row;
    public int speaker;
    public Soldier soldier;
    public Staff staff;
    public Item item;
    public Magazine magazine;
    public Sponsor sponsor;
    public Training training;
    public Area area;
    public Theme theme;
    public Angle angle;
    public Partner partner;
    public Policy policy;
    public Project project;
    public Serial serial;
    /**
     * -1 means no focus. A confirm child that is given focus 100 marks a particular question so
     * the parent can tell it apart when the answer comes back.
     */
    public int focus = -1;
    public int lastColumn = -1;
    public boolean alive;
    public int screenId;
    private int cursor;
    private int baseX;
    private int baseY;

    @Override
    public final boolean execute() throws IOException, InterruptedException {
        // Shared scratch value. It starts at 0 on every frame, and several branches use it as a
        // loop start ("for (; n < ...)") or as a finish flag. Only one branch runs per call, so
        // the branches never see each other's value, but any new branch that uses n must not
        // expect it to hold anything other than 0 on entry.
        int n = 0;
        super.execute();
        SceneManager manager = SceneManager.getInstance();
        alive = false;
        // While a frame delay is pending, the scene only waits. It returns early until the count
        // runs out, and it also skips all input handling on that last waiting frame only if more
        // frames remain.
        if (waitFrames > 0) {
            host.waitFrame();
            waitFrames--;
            if (waitFrames > 0) {
                return true;
            }
        }
        // several direction keys held at once reset the input
        int heldKeys;
        // Counts how many direction keys are held. The count starts at 1 or 0 depending on the
        // first key and is then incremented for each further held key.
        if (!input.isHeld(131072)) {
            heldKeys = 0;
        } else {
            heldKeys = 1;
        }
        if (input.isHeld(524288)) {
            heldKeys++;
        }
        if (input.isHeld(65536)) {
            heldKeys++;
        }
        // More than one direction held at once clears all input for this frame, so a diagonal
        // never moves two cursors together.
        if ((input.isHeld(262144) ? heldKeys + 1 : heldKeys) > 1) {
            input.reset();
        }
        beginFrame();
        // Taking the counter modulo Integer.MAX_VALUE keeps it non-negative instead of letting it
        // wrap to negative values.
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        // A pending jingle plays exactly once. The field is cleared right after, whether or not
        // one was set.
        if (this.pendingJingle != -1) {
            this.game.playJingle(this.pendingJingle);
        }
        this.pendingJingle = -1;
        this.game.layout.items[3].stop();
        this.game.layout.items[4].stop();
        // Touch input is discarded for 500 ms after the last tap, so one tap cannot also trigger
        // the next screen opened by that tap.
        if (lastTapTime != 0L && System.currentTimeMillis() - lastTapTime < 500L) {
            TouchPanel.getInstance().reset();
        }
        // Screens 1, 18 and 87 are simple choice dialogs. They are handled by the up/down and
        // confirm branch at the end of this method.
        if (screenId != 1 && screenId != 18 && screenId != 87) {
            if (screenId == 2) {
                if (this.child != null) {
                    int childResult = this.child.result;
                    this.child = null;
                    if (childResult == -1) {
                        return Game.proceed();
                    }
                }
                // pollSelection returns {command, option} for a chosen menu entry, or null if
                // nothing was chosen this frame. Option 0 is used throughout as "the entry is not
                // available yet".
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 18) {
                        // Sub-menus open beside the selected entry: 81 px to the right and 25 px
                        // down for each cursor row.
                        return open(new MenuScreen(3, this.baseX + 81, this.baseY + cursor * 25));
                    }
                    if (command == 10) {
                        return open(new MenuScreen(4, this.baseX + 81, this.baseY + cursor * 25));
                    }
                    if (command == 21) {
                        return open(new MenuScreen(6, this.baseX + 81, this.baseY + cursor * 25));
                    }
                    if (command == 25) {
                        if (option == 0) {
                            // With option 0 the entry is locked. Progress flag 66 decides which of
                            // two explanatory events is shown instead.
                            if (this.game.progress.flags[66] > 0) {
                                this.game.showEvent(264);
                                return true;
                            }
                            this.game.showEvent(265);
                            return true;
                        }
                        // Unlike the other commands, this one continues to Game.proceed() after
                        // opening the screen instead of returning the open() result.
                        open(new MenuScreen(71));
                    } else {
                        if (command == 31) {
                            this.game.help.show(3);
                            return close();
                        }
                        if (command == 14) {
                            // Built menus sit 1 px lower than plain sub-menus at the same row.
                            return open(createSubMenu(5, this.baseX + 81, this.baseY + cursor * 25 + 1, cursor));
                        }
                        if (command == 0) {
                            return open(createSubMenu(7, this.baseX + 81, this.baseY + cursor * 25 + 1, cursor));
                        }
                    }
                    return Game.proceed();
                }
                if (Game.isCommand(7)) {
                    open(new MenuScreen(13));
                    return Game.proceed();
                }
            } else if (screenId == 5) {
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 29) {
                        open(new MenuScreen(23));
                    } else if (command == 30) {
                        open(new MenuScreen(86));
                    } else if (command == 36) {
                        open(new MenuScreen(95));
                    } else if (command == 33) {
                        open(new MenuScreen(89));
                    } else if (command == 13) {
                        if (option == 0) {
                            return showMessage(text("\u904e\u53bb\u306b\u767a\u884c\u6e08\u307f\u306e\n\u96d1\u8a8c\u306f\u3042\u308a\u307e\u305b\u3093"));
                        }
                        open(new MenuScreen(92));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 7) {
                // Child results for this screen: focus 99 opens the site, focus 100 returns to the
                // title, and any other confirm with result 0 exits the application. Focus 99 is
                // never set in this method, so it must be set wherever such a child is created.
                if (this.child != null) {
                    if (this.child.result == 0) {
                        if (this.child.focus != 99) {
                            if (this.child.focus == 100) {
                                this.child = null;
                                return host.returnToTitle(this.game.titleView);
                            }
                            return host.exit();
                        }
                        this.child = null;
                        // After opening the site, falls through and clears the child again, so the
                        // menu stays open.
                        Browser.open(AppConfig.siteUrl);
                    }
                    this.child = null;
                }
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    if (command == 1) {
                        open(new MenuScreen(13));
                    } else if (command == 2) {
                        open(new MenuScreen(11));
                    } else if (command == 3) {
                        open(new MenuScreen(12));
                    } else {
                        if (command == 4) {
                            return open(createMessage(text("\u30cf\u30a4\u30b9\u30b3\u30a2\u306f\u6b63\u5f0f\u7248\u3067\u3054\u5229\u7528\u9802\u3051\u307e\u3059!!")));
                        }
                        if (command == 5) {
                            this.child = createConfirm(text("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059"), caption2);
                            return open(this.child);
                        }
                        if (command == 9) {
                            this.child = createConfirm(isEnglish() ? "Return to the title screen without saving?"
                                    : "\u30b2\u30fc\u30e0\u3092\u4fdd\u5b58\u305b\u305a\n\u30bf\u30a4\u30c8\u30eb\u3078\u623b\u308a\u307e\u3059\u304b\uff1f",
                                    caption2);
                            // Focus 100 tells the result handler above to go to the title instead
                            // of exiting.
                            this.child.focus = 100;
                            return open(this.child);
                        }
                    }
                    return Game.proceed();
                }
                if (Game.isCommand(11)) {
                    Browser.open(AppConfig.siteUrl);
                    return true;
                }
            } else if (screenId == 4) {
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    // Option 0 means the entry is locked. Command 11 explains itself with an
                    // event, and the other commands show a fixed message.
                    if (selection[1] == 0) {
                        if (command == 11) {
                            this.game.showEvent(189);
                            return true;
                        }
                        return showMessage(text("\u8a18\u8005\u3092\u96c7\u3063\u3066\u3044\u307e\u305b\u3093"));
                    }
                    if (command == 16) {
                        // Progress flag 88 makes this introductory message appear only the first
                        // time; the screen opens either way.
                        if (this.game.progress.flags[88] == 0) {
                            open(createMessage(text("\u826f\u3044\u96d1\u8a8c\u3092\u5236\u4f5c\u3059\u308b\u305f\u3081\u306b\u8a18\u8005\u3092\u6559\u80b2\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u3059\u3002\n\u30b9\u30af\u30ed\u30fc\u30eb\u3059\u308b\u3068\u8077\u52d9\u7d4c\u6b74\u66f8\u3082\u78ba\u8a8d\u3067\u304d\u307e\u3059\u3088\u3002")));
                            this.game.progress.flags[88] = 1;
                        }
                        open(new MenuScreen(24));
                    } else if (command == 17) {
                        open(new MenuScreen(27));
                    } else if (command == 11) {
                        open(new MenuScreen(79));
                    } else if (command == 12) {
                        open(new MenuScreen(22));
                    } else if (command == 26) {
                        open(new MenuScreen(76));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 3) {
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 15) {
                        if (option == 0) {
                            if (this.game.staffCount() == 0) {
                                this.game.showEvent(241);
                                return true;
                            }
                            this.game.showEvent(242);
                            return true;
                        }
                        open(new MenuScreen(49));
                    } else if (command == 26) {
                        open(new MenuScreen(76));
                    } else if (command == 32) {
                        open(new MenuScreen(51));
                    } else if (command == 24) {
                        if (option == 0) {
                            this.game.showEventWith(304, this.game.magazine.summary());
                            return true;
                        }
                        open(new MenuScreen(36));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 6) {
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 22) {
                        open(new MenuScreen(69));
                    } else if (command == 23) {
                        open(new MenuScreen(55));
                    } else if (command == 28) {
                        if (option == 0) {
                            if (this.game.progress.flags[44] == 0) {
                                this.game.showEvent(239);
                                return true;
                            }
                            this.game.showEvent(240);
                            return true;
                        }
                        open(new MenuScreen(82));
                    } else if (command == 27) {
                        if (option == 0) {
                            return showMessage(text("\u30a2\u30a4\u30c6\u30e0\u3092\u6240\u6709\u3057\u3066\u3044\u307e\u305b\u3093"));
                        }
                        open(new MenuScreen(81));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 8) {
                // Save-slot menu. A confirmed overwrite or delete closes the menu with the result
                // already set by the command that opened the confirm.
                if (this.child != null) {
                    if (this.child.result == 0) {
                        return close();
                    }
                    this.child = null;
                }
                int[] selection = pollSelection();
                if (selection != null) {
                    int command = selection[0];
                    if (command == 6) {
                        // result 0 closes at once. Results 1 and 2 are set before the confirm
                        // opens, so they are already in place when the confirm returns 0.
                        this.result = 0;
                        return close();
                    }
                    if (command == 7) {
                        this.result = 1;
                        this.child = createConfirm(text("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306b\n\u4e0a\u66f8\u304d\u3055\u308c\u307e\u3059"),
                                caption2);
                        return open(this.child);
                    }
                    if (command == 8) {
                        this.result = 2;
                        this.child = createConfirm(text("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306f\n\u6d88\u3048\u3066\u3057\u307e\u3044\u307e\u3059"),
                                caption2);
                        return open(this.child);
                    }
                }
            } else if (screenId == 0) {
                // conversation: advances line by line and loads follow-up scripts
                textBox.update();
                this.game.layout.items[40].stop();
                timer++;
                // Phase 1 is a short tail of more than 10 frames before closing. It is only
                // entered when endType is 8.
                if (phase == 1) {
                    timer2++;
                    if (timer2 > 10) {
                        return close();
                    }
                    return true;
                }
                if (input.isPressed(1048576)) {
                    if (textBox.isComplete()) {
                        lineIndex++;
                        if (lineIndex < lines.length) {
                            textBox.setText(lines[lineIndex]);
                        } else if (kind == -1) {
                            if (this.endType != 8) {
                                return close();
                            }
                            phase = 1;
                        } else {
                            // A script entry is tab-separated: speaker, expression, end type, next
                            // kind, then one or more text lines. Fewer than five fields leaves
                            // lines empty, and lines[0] below would then throw.
                            String entry = Game.scripts[kind];
                            // When a caption is set, its arguments are substituted into the entry
                            // before it is split.
                            String[] parts = StringUtil.split(caption != null ? this.game.formatArgs(entry, caption) : entry, "\t");
                            int speakerId = Integer.parseInt(parts[0]);
                            int expression = Integer.parseInt(parts[1]);
                            // A speaker or expression of -1 means "use the current one" from
                            // progress flags 6 and 7. If that is also -1, index 0 is used.
                            if (speakerId == -1) {
                                speakerId = this.game.progress.flags[6];
                            }
                            if (speakerId == -1) {
                                speakerId = 0;
                            }
                            if (expression == -1) {
                                expression = this.game.progress.flags[7];
                            }
                            int face = expression == -1 ? 0 : expression;
                            speaker = speakerId;
                            lastColumn = face;
                            this.endType = Integer.parseInt(parts[2]);
                            kind = Integer.parseInt(parts[3]);
                            lines = new String[parts.length - 4];
                            System.arraycopy(parts, 4, lines, 0, parts.length - 4);
                            lineIndex = 0;
                            textBox.setText(lines[lineIndex]);
                        }
                    } else {
                        textBox.showAll();
                    }
                }
            } else if (screenId == 10) {
                // Page kind 5 is a falling-particle page. The particles are created once, at timer
                // 20.
                if (pageKinds[row] == 5) {
                    if (timer == 20) {
                        particles = new Vector<>();
                        // Builds 28 rows, from y = -14 up to y = -176 in steps of 6. Horizontal
                        // spacing starts at 4 and grows by 3 per row, so upper rows are sparser:
                        // the first row has about 58 particles, the third about 23.
                        int y = -14;
                        int offset = 0;
                        int spacing = 4;
                        while (y >= -180) {
                            for (int x = 10; x < 240; x += spacing) {
                                int px = x + offset + Utils.random(6) - 3;
                                int py = Utils.random(6) + y - 3;
                                // A particle is {x, y, sprite frame, phase}, with x and y jittered
                                // by ±3.
                                particles.addElement(new int[]{px, py, Utils.random(9), Utils.random(20)});
                            }
                            // Every row is offset by another 8 px, modulo 20, so the columns do
                            // not line up.
                            offset = (offset + 8) % 20;
                            y -= 6;
                            spacing += 3;
                        }
                    }
                    if (particles != null) {
                        // Iterates backwards because particles are removed during the loop.
                        for (int i = particles.size() - 1; i >= 0; i--) {
                            int[] particle = (int[]) particles.elementAt(i);
                            particle[1] += Utils.random(2) + 1;
                            // Near the turn of each half-cycle (phase mod 30 below 4 or above 26)
                            // the particle falls 1 px less, which makes it hang briefly.
                            if (particle[3] % 30 < 4 || 26 < particle[3] % 30) {
                                particle[1]--;
                            }
                            // The phase runs over 0..59. The low bit of the sprite frame follows
                            // which half of that cycle the particle is in, and x sways right in
                            // phases 11..19 and left in 31..49.
                            particle[3] = (particle[3] + 1 + Utils.random(5)) % 60;
                            if (particle[3] < 30) {
                                particle[2] = particle[2] / 2 * 2;
                            }
                            if (particle[3] >= 30) {
                                particle[2] = particle[2] / 2 * 2 + 1;
                            }
                            if (10 < particle[3] && particle[3] < 20) {
                                particle[0]++;
                            }
                            if (30 < particle[3] && particle[3] < 50) {
                                particle[0]--;
                            }
                            // A particle is dropped once it falls below y 152.
                            if (particle[1] > 152) {
                                particles.removeElementAt(i);
                            }
                        }
                    }
                }
                // Input is ignored for the first 17 frames of a page, so a held press from the
                // previous page does not skip this one.
                if (timer >= 17) {
                    this.game.layout.items[40].stop();
                    if (input.isPressed(1048576)) {
                        row++;
                        if (row >= pageKinds.length) {
                            return close();
                        }
                        // If a page image fails to load, the viewer closes instead of showing a
                        // blank page.
                        try {
                            loadImage(row);
                        } catch (Exception e) {
                            return close();
                        }
                    }
                }
            } else if (screenId == 11) {
                timer = (timer + 1) % 20;
                if (input.isRepeat(131072)) {
                    cursor = (cursor - 1 + categoryLabels.length) % categoryLabels.length;
                }
                if (input.isRepeat(524288)) {
                    cursor = (cursor + 1) % categoryLabels.length;
                }
                // The setting is read through keyMasks; the second argument is the value used when
                // the setting is missing.
                int setting = readSetting(keyMasks[cursor], 0);
                if (categoryEnabled[cursor]) {
                    setting++;
                    setting %= 2;
                }
                // There are only four categories (indexes 0..3), so the cursor is always below 4
                // here.
                if (cursor != 4) {
                    n = setting;
                } else if (setting != -1) {
                    n = 1;
                }
                int value;
                // While settings flag 11 is 0, category 1 cannot be changed.
                if (cursor == 1 && this.game.settings.flags[11] == 0) {
                    value = n;
                } else {
                    if (!input.isRepeat(65536)) {
                        value = n;
                    } else {
                        // Adding the option count before taking the modulo keeps the result
                        // non-negative when stepping down from 0.
                        value = (n - 1 + keyOptionCounts[cursor]) % keyOptionCounts[cursor];
                    }
                    if (input.isRepeat(262144)) {
                        value++;
                        value %= keyOptionCounts[cursor];
                    }
                }
                // Only writes the setting when it actually changed, re-inverting it for the
                // inverted categories first.
                if (n != value) {
                    if (categoryEnabled[cursor]) {
                        value++;
                        value %= 2;
                    }
                    if (cursor == 4) {
                        if (value == 0) {
                            value = -1;
                        } else {
                            value = audio.defaultVolume();
                        }
                    }
                    applySetting(keyMasks[cursor], value);
                }
                if (Game.isCommand(3)) {
                    // A failure while saving settings is ignored, and the screen closes anyway.
                    try {
                        this.game.saveSettings();
                    } catch (Exception e) {}
                    return close();
                }
            } else if (screenId == 12) {
                timer = (timer + 1) % 20;
                timer2 = (timer2 + 1) % Integer.MAX_VALUE;
                int previous = row;
                if (input.isPressed(1048576) || input.isRepeat(262144)) {
                    row = (row + 1) % this.game.sampleTexts.length;
                }
                if (input.isRepeat(65536)) {
                    row = (row - 1 + this.game.sampleTexts.length) % this.game.sampleTexts.length;
                }
                if (previous != row) {
                    textBox.setText(this.game.sampleTexts[row]);
                    textBox.showAll();
                }
                if (Game.isCommandOrKey(3, 1048576)) {
                    return close();
                }
            } else if (screenId == 13) {
                // The save is delayed by one frame (step 0 to 1), so the screen is drawn before
                // the blocking save starts.
                if (saveStep == 0) {
                    saveStep = 1;
                } else if (saveStep == 1) {
                    try {
                        this.game.saveGame();
                        message = text("\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86");
                    } catch (Exception e) {
                        // The failure message includes the save name and the exception text.
                        message = "\u30bb\u30fc\u30d6\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3010" + this.game.saveName + "\u3011"
                                + e;
                    }
                    saveStep = 2;
                } else if (saveStep == 2) {
                    if (Game.isCommandOrKey(3, 1048576)) {
                        return close();
                    }
                }
            } else if (screenId == 14) {
                timer = (timer + 1) % 20;
                if (input.isRepeat(65536)) {
                    // Up and down wrap. Adding lineCount first keeps the value non-negative. A
                    // lineCount of 0 would throw here.
                    row = (row - 1 + lineCount) % lineCount;
                }
                if (input.isRepeat(262144)) {
                    row = (row + 1 + lineCount) % lineCount;
                }
                // Confirm moves to the next page and closes after the last one.
                if (input.isPressed(1048576)) {
                    row++;
                    if (row >= lineCount) {
                        return close();
                    }
                }
                if (Game.isCommand(3)) {
                    return close();
                }
            } else if (screenId == 15) {
                // Auto-closing screen: number is the number of frames it stays open.
                this.number--;
                if (this.number <= 0) {
                    return close();
                }
            } else if (screenId == 16) {
                // counts each tally up to its target, then records the result
                if (cursor < columnCounts[row]) {
                    tallyValues[cursor] = Game.minLong(tallyValues[cursor] + dayLengths[cursor], tallyTargets[cursor]);
                    if (tallyValues[cursor] >= tallyTargets[cursor] || input.isPressed(1048576)) {
                        tallyValues[cursor] = tallyTargets[cursor];
                        cursor++;
                    }
                } else if (input.isPressed(1048576)) {
                    row++;
                    if (row >= 2) {
                        int eventId = 103;
                        if (this.game.bestScore() < tallyTargets[11]) {
                            this.game.setBestScore(tallyTargets[11]);
                            this.game.settings.names[0] = this.game.progress.names[0];
                            eventId = 102;
                        }
                        // Event 102 is used for a new best and 103 otherwise. Event 106 follows,
                        // then the game is marked over.
                        this.game.showEventArgs(eventId, this.game.progress.names[0] + "\t" + Game.toMoneyString(tallyTargets[11]), (int[]) null);
                        this.game.showEventArgs(106, (String) null, (int[]) null);
                        this.game.setGameOver(true);
                        return close();
                    }
                }
            } else if (screenId == 20) {
                if (tabs != null) {
                    if (input.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (input.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, tabs.length - 1);
                    }
                }
                if (input.isRepeat(65536)) {
                    // Row movement wraps. The "+ values.length" in the down case does not change
                    // the result but keeps the same pattern as the up case.
                    row = (row - 1 + values.length) % values.length;
                } else if (input.isRepeat(262144)) {
                    row = (row + 1 + values.length) % values.length;
                }
                // Mode 1 means this list was opened because staff space was full; backing out then
                // shows event 108.
                if (!input.isPressed(1048576)) {
                    if (Game.isCommand(3)) {
                        if (mode == 1) {
                            this.game.showEvent(108);
                        }
                        return close();
                    }
                }
            } else if (screenId == 21) {
                // Two kinds of child come back here. Focus 100 is the "end hiring" confirm and
                // closes the screen. Any other child is the fire screen (22) opened in mode 1: its
                // closeWith(0) after a dismissal means space was freed, so the pending hire goes
                // ahead.
                if (this.child != null) {
                    if (this.child.focus == 100) {
                        if (this.child.result == 0) {
                            return close();
                        }
                    } else if (this.child.result == 0) {
                        Staff member = this.game.staff[values[row]];
                        this.game.progress.flags[6] = member.id;
                        // A member without a hire script falls back to event 400 + id % 10.
                        if (member.hireScript.length > 0) {
                            this.game.runScript(member.hireScript, true, null, null, 0);
                        } else {
                            this.game.showEvent(member.id % 10 + 400);
                        }
                        // Status 2 marks a hired member. Their walker is reset so it starts again
                        // from action 0.
                        member.setStatus(2);
                        Soldier walker = this.game.soldierOf(member.id);
                        if (walker != null) {
                            walker.setAction(0);
                            walker.reset();
                        }
                        this.game.pay((long) member.salary(), 4);
                        // Removes the hired member from the candidate list and closes when no
                        // candidates remain, otherwise keeps the row inside the shorter list.
                        Vector remaining = new Vector<>();
                        for (int i = 0; i < values.length; i++) {
                            if (row != i) {
                                remaining.addElement(new Integer(values[i]));
                            }
                        }
                        values = Utils.toIntArray(remaining);
                        if (values.length == 0) {
                            return close();
                        }
                        row = Game.min(row, values.length - 1);
                    }
                    this.child = null;
                }
                if (input.isRepeat(65536)) {
                    row = (row - 1 + values.length) % values.length;
                } else if (input.isRepeat(262144)) {
                    row = (row + 1 + values.length) % values.length;
                }
                if (tabs != null) {
                    if (input.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (input.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, tabs.length - 1);
                    }
                }
                if (input.isPressed(1048576)) {
                    Staff member = this.game.staff[values[row]];
                    int salary = member.salary();
                    // Cost is checked before capacity, so a player who cannot afford the member is
                    // never sent to the fire screen.
                    if (!this.game.canAfford((long) salary)) {
                        return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                    }
                    // When staff is at capacity, opens the fire screen in mode 1 instead of
                    // hiring.
                    if (this.game.maxStaff() <= this.game.staffCount()) {
                        this.game.showEventWith(107, member.name);
                        this.child = new MenuScreen(22);
                        this.child.mode = 1;
                        return open(this.child);
                    }
                    this.game.progress.flags[6] = member.id;
                    if (member.hireScript.length > 0) {
                        this.game.runScript(member.hireScript, true, null, null, 0);
                    } else {
                        this.game.showEvent(member.id % 10 + 400);
                    }
                    member.setStatus(2);
                    Soldier walker = this.game.soldierOf(member.id);
                    if (walker != null) {
                        walker.setAction(0);
                        walker.reset();
                    }
                    this.game.pay((long) member.salary(), 4);
                    Vector remaining = new Vector<>();
                    // n is 0 here, so this rebuilds the list without the hired row.
                    for (; n < values.length; n++) {
                        if (row != n) {
                            remaining.addElement(new Integer(values[n]));
                        }
                    }
                    values = Utils.toIntArray(remaining);
                    if (values.length == 0) {
                        return close();
                    }
                    row = Game.min(row, values.length - 1);
                } else {
                    if (Game.isCommand(25)) {
                        this.child = createChoice(text("\u96c7\u7528\u3092\u7d42\u4e86\u3057\u307e\u3059"),
                                text("\u306f\u3044\t\u3044\u3044\u3048"));
                        this.child.focus = 100;
                        return open(this.child);
                    }
                    if (Game.isCommand(8)) {
                        return open(new MenuScreen(93));
                    }
                }
            } else if (screenId == 22) {
                if (this.child != null) {
                    if (this.child.result == 0) {
                        Staff member = this.game.staff[values[row]];
                        this.game.progress.flags[6] = member.id;
                        // A member without a fire script falls back to event 410 + id % 10.
                        if (member.fireScript.length > 0) {
                            this.game.runScript(member.fireScript, true, null, null, 0);
                        } else {
                            this.game.showEvent(member.id % 10 + 410);
                        }
                        // Status 1 marks a member who is no longer hired. Their walker loses its
                        // destination.
                        member.setStatus(1);
                        Soldier walker = this.game.soldierOf(member.id);
                        if (walker != null) {
                            walker.setTarget((Destination) null);
                            walker.reset();
                        }
                        // In mode 1 (opened from hiring) one dismissal is enough: closeWith(0)
                        // tells the hiring screen to continue.
                        if (mode == 1) {
                            return closeWith(0);
                        }
                        Vector remaining = new Vector<>();
                        for (int i = 0; i < values.length; i++) {
                            if (row != i) {
                                remaining.addElement(new Integer(values[i]));
                            }
                        }
                        values = Utils.toIntArray(remaining);
                        if (values.length == 0) {
                            return close();
                        }
                        row = Game.min(row, values.length - 1);
                    }
                    this.child = null;
                }
                if (input.isRepeat(65536)) {
                    row = (row - 1 + values.length) % values.length;
                } else if (input.isRepeat(262144)) {
                    row = (row + 1 + values.length) % values.length;
                }
                if (tabs != null) {
                    if (input.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (input.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, tabs.length - 1);
                    }
                }
                if (input.isPressed(1048576)) {
                    Staff member = this.game.staff[values[row]];
                    // A busy member cannot be dismissed; confirm does nothing for them.
                    if (!member.isBusy()) {
                        return confirm(formatText("<0>\u3055\u3093\u3092\u89e3\u96c7\u3057\u307e\u3059", member.name),
                                text("\u306f\u3044\t\u3044\u3044\u3048"));
                    }
                } else {
                    if (Game.isCommand(3)) {
                        if (mode == 1) {
                            this.game.showEvent(108);
                        }
                        return close();
                    }
                }
            } else if (screenId == 23) {
                if (input.isRepeat(65536)) {
                    tabIndex = (tabIndex - 1 + tabs.length) % tabs.length;
                } else if (input.isRepeat(262144)) {
                    tabIndex = (tabIndex + 1 + tabs.length) % tabs.length;
                }
                // The grid shows 7 entries per page.
                moveCursor(values.length, 7);
                if (input.isPressed(1048576)) {
                    // Opens screen 27 with the same list and closes itself, so closing 27 returns
                    // to the menu beneath this one, not here.
                    if (cursor < values.length) {
                        MenuScreen next = new MenuScreen(27);
                        next.values = values;
                        next.row = cursor;
                        open(next);
                        return close();
                    }
                } else {
                    if (Game.isCommand(3)) {
                        return close();
                    }
                }
            } else if (screenId == 29) {
                if (this.child != null) {
                    // A child returned from a script step; the script's temporary state is cleared
                    // before continuing.
                    Script.clear();
                    this.child = null;
                }
                int steps;
                // Holding confirm runs up to three script steps per frame. holdBlocked keeps it at
                // one step until the button has been released.
                if (input.isHeld(1048576)) {
                    steps = 3;
                } else {
                    holdBlocked = false;
                    steps = 1;
                }
                if (holdBlocked) {
                    steps = 1;
                }
                // Stops at the first step that produces a child screen, which is opened at once.
                for (; n < steps; n++) {
                    this.child = this.script.next();
                    if (this.child != null) {
                        break;
                    }
                }
                if (this.child != null) {
                    return open(this.child);
                }
                if (this.script.finished) {
                    return close();
                }
            } else if (screenId != 30 && screenId != 31) {
                if (screenId == 32 || screenId == 33) {
                    // 32: interview, 33: editing; both collect points into the magazine
                    int interviewing;
                    if (screenId == 32) {
                        interviewing = 1;
                    } else {
                        interviewing = 0;
                    }
                    // Holding confirm runs three logic steps per frame.
                    int loops = input.isHeld(1048576) ? 3 : 1;
                    for (int loop = 0; loop < loops; loop++) {
                        int music = done ? 6 : 19;
                        this.game.playMusic(music);
                        // A negative timer is a start delay. It counts up to 0 one step at a time
                        // before anything else runs.
                        if (timer < 0) {
                            timer++;
                            return true;
                        }
                        if (screenId == 32) {
                            for (int i = effects.size() - 1; i >= 0; i--) {
                                int[] effect = (int[]) effects.elementAt(i);
                                effect[2]++;
                                if (effect[2] > 2) {
                                    effects.removeElementAt(i);
                                }
                            }
                            // Animation states: 0 is an intro of 10 frames, 1 is idle, 2 is a
                            // reaction. In screen 32 the reaction starts at -5 (set when the last
                            // drop falls), so it lasts 5 increments of 2 per step. In screen 33 it
                            // lasts values[6] / 2 frames.
                            subValues[1]++;
                            if (subValues[0] == 0) {
                                if (subValues[1] >= 10) {
                                    subValues[0] = 1;
                                    subValues[1] = 0;
                                }
                            } else if (subValues[0] == 2 && ++subValues[1] >= 0) {
                                subValues[0] = 1;
                                subValues[1] = 0;
                            }
                            if (values[3] == 10 && values[1] == 0) {
                                subValues[0] = 0;
                                subValues[1] = 0;
                            }
                        } else {
                            subValues[1]++;
                            if (subValues[0] == 0) {
                                if (subValues[1] >= 10) {
                                    subValues[0] = 1;
                                    subValues[1] = 0;
                                }
                            } else if (subValues[0] == 2 && subValues[1] >= values[6] / 2) {
                                subValues[0] = 1;
                                subValues[1] = 0;
                            }
                        }
                        // The stage message is cleared 10 frames before the countdown ends, unless
                        // the finish flag is set.
                        if (values[3] == 10 && values[1] == 0) {
                            message = "";
                        }
                        // A new stage starts only when the countdown is over and the animation is
                        // idle. A set finish flag stops new stages.
                        if (values[3] == 0 && subValues[0] == 1) {
                            int power = values[2];
                            String themeName = this.game.themes[magazine.theme].name;
                            String angleName = this.game.angles[magazine.angle].name;
                            String areaName = this.game.areas[magazine.area].name;
                            // values[1] = 1 marks this as the last stage. Each stage picks a tier
                            // in values[4], and the tier sets the drop count and interval below.
                            if (values[1] != 1) {
                                int rating = magazine.rating;
                                values[0]++;
                                if (values[0] == 1) {
                                    if (interviewing != 0) {
                                        message = formatText("\u3055\u3066\u3001<0>\u306e\u53d6\u6750\u306b\u51fa\u304b\u3051\u3088\u3046",
                                                themeName);
                                    } else {
                                        message = formatText("\u4eca\u56de\u306e\u30c6\u30fc\u30de\u306f<0>\u304b\u2026", themeName);
                                    }
                                    values[4] = 1;
                                }
                                if (values[0] == 2) {
                                    // In stage 2, low power (16 or less) has a 50% chance of
                                    // ending early at tier 1 or 2.
                                    if (power <= 16 && Utils.random(2) <= 0) {
                                        if (Utils.random(2) == 0) {
                                            if (interviewing != 0) {
                                                message = text("\u3044\u3044\u30cd\u30bf\u304c\u3042\u308b\u304b\u306a\u3041");
                                            } else {
                                                message = text("\u3046\u30fc\u3093\u3001\u306a\u304b\u306a\u304b\u96e3\u3057\u3044\u2026");
                                            }
                                            values[4] = 1;
                                        } else {
                                            if (interviewing != 0) {
                                                message = text("\u3053\u3044\u3064\u3041\u697d\u3057\u305d\u3046\u3060");
                                            } else {
                                                message = text("\u3088\u3057\u3001\u3053\u306e\u66f8\u304d\u51fa\u3057\u3067\u3044\u3053\u3046");
                                            }
                                            values[4] = 2;
                                        }
                                        values[1] = 1;
                                    } else if (Utils.random(2) == 0) {
                                        if (interviewing != 0) {
                                            message = formatText("<0>\u3068\u8a00\u308f\u308c\u3066\u3082\u2026", areaName);
                                        } else {
                                            message = formatText("\u5207\u308a\u53e3\u304c<0>\u2026\u3063\u3066", angleName);
                                        }
                                        values[4] = 1;
                                    } else if (rating != 3 && rating != 4) {
                                        if (rating != 1 && rating != 0) {
                                            if (interviewing != 0) {
                                                message = formatText("<0>\u3060\u3068\u3053\u306e\u3042\u305f\u308a\u304b\u306a", areaName);
                                            } else {
                                                message = formatText("<0>\u304c\u8208\u5473\u3092\u6301\u3064\u3082\u306e\u306f\u2026",
                                                        angleName);
                                            }
                                            values[4] = 2;
                                        } else {
                                            if (interviewing != 0) {
                                                message = formatText("\u3048\u30fc\u3068<0>\u3060\u3068\u2026", areaName);
                                            } else {
                                                message = formatText("\u5207\u308a\u53e3\u304c<0>\u3068\u306f\u2026", angleName);
                                            }
                                            values[4] = 2;
                                            values[1] = 1;
                                        }
                                    } else {
                                        if (interviewing != 0) {
                                            message = formatText("<0>\u306f\u826f\u3044\u30cd\u30bf\u304c\u3042\u308a\u305d\u3046\u3060",
                                                    areaName);
                                        } else {
                                            message = formatText("<0>\u304c\u559c\u3076\u306e\u306f\u30b3\u30ec!!", angleName);
                                        }
                                        values[4] = 3;
                                    }
                                }
                                // Stage 3 ends the run unless a roll continues it. Stage 4 usually
                                // continues only when power is above 120. Stage 5 always ends.
                                if (values[0] >= 3) {
                                    if (values[0] == 3) {
                                        if (power <= 50 && Utils.random(3) <= 1 || Utils.random(9) == 0) {
                                            if (Utils.random(2) == 0) {
                                                if (interviewing != 0) {
                                                    message = text("\u304a\u8179\u304c\u6e1b\u3063\u3066\u304d\u305f\u306a\u2026");
                                                } else {
                                                    message = text("\u3088\u3057\u3001\u6700\u5f8c\u306b\u5199\u771f\u3092\u8ffd\u52a0\u3057\u3066\u2026");
                                                }
                                                values[1] = 1;
                                                values[4] = 1;
                                            } else {
                                                if (interviewing != 0) {
                                                    message = text("\u3080\u3080\u3001\u307e\u3055\u304b\u3053\u308c\u306f\u2026");
                                                } else {
                                                    message = text("\u3058\u3083\u3042\u3053\u3053\u3067\u5199\u771f\u3092\u63b2\u8f09\u3059\u308b\u3068");
                                                }
                                                values[1] = 1;
                                                values[4] = 2;
                                            }
                                        } else if (Utils.random(2) == 0) {
                                            if (interviewing != 0) {
                                                message = text("\u3044\u3044\u306d\u3001\u4e57\u3063\u3066\u304d\u307e\u3057\u305f\u3088!!");
                                            } else {
                                                message = text("\u3088\u3057\u3001\u6700\u5f8c\u306b\u5199\u771f\u3092\u8ffd\u52a0\u3057\u3066\u2026");
                                            }
                                            values[4] = 2;
                                        } else {
                                            if (interviewing != 0) {
                                                message = text("\u307b\u307b\u30fc!!\u5927\u767a\u898b\u3060");
                                            } else {
                                                message = text("\u306a\u3089\u3070\u8aad\u307f\u3084\u3059\u304f\u3001\u308f\u304b\u308a\u3084\u3059\u304f");
                                            }
                                            values[4] = 3;
                                        }
                                    } else if (values[0] == 4) {
                                        if (power > 120 && Utils.random(12) != 0) {
                                            if (Utils.random(2) == 0) {
                                                if (interviewing != 0) {
                                                    message = text("\u3060\u3044\u3076\u3044\u3044\u30cd\u30bf\u304c\u8caf\u307e\u3063\u305f\u306a");
                                                } else {
                                                    message = text("\u3044\u3044\u611f\u3058\u306b\u307e\u3068\u307e\u3063\u3066\u304d\u305f\u305e");
                                                }
                                                values[4] = 2;
                                            } else {
                                                if (interviewing != 0) {
                                                    message = text("\u66f4\u306b\u826f\u3044\u30cd\u30bf\u3092\u6c42\u3081\u3066\u2026");
                                                } else {
                                                    message = text("\u3042\u3001\u3082\u3057\u304b\u3057\u3066\u2026\u3053\u3093\u306a\u8a18\u4e8b\u306b!?");
                                                }
                                                values[4] = 3;
                                            }
                                        } else {
                                            if (interviewing != 0) {
                                                message = text("\u3060\u3044\u3076\u3044\u3044\u30cd\u30bf\u304c\u8caf\u307e\u3063\u305f\u306a");
                                            } else {
                                                message = text("\u3044\u3044\u611f\u3058\u306b\u307e\u3068\u307e\u3063\u3066\u304d\u305f\u305e");
                                            }
                                            values[1] = 1;
                                            values[4] = 2;
                                        }
                                    } else if (values[0] == 5) {
                                        if (Utils.random(2) == 0) {
                                            if (interviewing != 0) {
                                                message = text("\u304a\u304a\u3001\u307e\u3055\u306b\u30b9\u30af\u30fc\u30d7\u3060!!");
                                            } else {
                                                message = text("\u3075\u3080\u3075\u3080\u3001\u7b46\u304c\u8d70\u308a\u307e\u3059\u306a");
                                            }
                                            values[4] = 2;
                                            values[1] = 1;
                                        } else {
                                            if (interviewing != 0) {
                                                message = text("\u9023\u5199\u30e2\u30fc\u30c9\u3001\u30d1\u30b7\u30e3\u30b7\u30e3\u30b7\u30e3!!");
                                            } else {
                                                message = text("\u3059\u3089\u308a\u3059\u3089\u3059\u3089\u30b9\u30e9\u30ea\u30f3\u30b3\u266a");
                                            }
                                            values[4] = 3;
                                            values[1] = 1;
                                        }
                                    }
                                }
                                // Tier 1: 3..4 drops every 6 frames, or 4..5 every 5 frames when
                                // power is above 30 and the roll succeeds.
                                if (values[4] == 1) {
                                    if (power > 30 && Utils.random(3) > 1) {
                                        values[6] = 5;
                                        values[5] = Utils.random(2) + 4;
                                    } else {
                                        values[6] = 6;
                                        values[5] = Utils.random(2) + 3;
                                    }
                                }
                                // Tier 2: 5..7 drops every 4 frames. With power above 60 and a
                                // successful roll it becomes 8..15 every 3 frames, or 6..9 every 4
                                // frames when power is above 100.
                                if (values[4] == 2) {
                                    if (power > 60 && Utils.random(3) > 1) {
                                        if (power > 100) {
                                            values[6] = 4;
                                            values[5] = Utils.random(4) + 6;
                                        } else {
                                            values[6] = 3;
                                            values[5] = Utils.random(8) + 8;
                                        }
                                    } else {
                                        values[6] = 4;
                                        values[5] = Utils.random(3) + 5;
                                    }
                                }
                                // Tier 3 always drops every 3 frames. Below power 100: 9..14
                                // drops. Below 230: power / 25 + 10..15, so power 150 gives
                                // 16..21. From 230 up: (power - 230) * 25 / 600 + 22..27, so power
                                // 470 gives 32..37.
                                if (values[4] == 3) {
                                    if (power < 100) {
                                        values[6] = 3;
                                        values[5] = Utils.random(6) + 9;
                                    } else {
                                        values[6] = 3;
                                        if (power < 230) {
                                            int bonus = Utils.random(6) + 10;
                                            values[5] = power / 25 + bonus;
                                        } else {
                                            int bonus = Utils.random(6) + 22;
                                            // This lowers the local copy only; values[2] keeps the
                                            // full power.
                                            power -= 230;
                                            values[5] = power * 25 / 600 + bonus;
                                        }
                                    }
                                }
                                // Stage length covers all drops plus a pause that grows with the
                                // stage. For example, 6 drops every 4 frames in stage 2 gives 6 *
                                // 4 + 20 + 2 * 5 = 54 frames.
                                values[3] = values[5] * values[6] + 20 + values[0] * 5;
                            }
                        } else if (values[3] > 0) {
                            values[3]--;
                        }
                        if (values[5] > 0) {
                            // One drop every values[6] frames. The interval is only re-armed while
                            // drops remain.
                            if (values[7] == 0) {
                                int roll = Utils.random(7);
                                int column;
                                // Picks the column a drop scores into: screen 32 mostly column 1,
                                // screen 33 mostly column 0, and column 2 on a roll of 6 for both.
                                if (screenId == 32) {
                                    if (roll <= 5) {
                                        column = 1;
                                    } else if (roll == 6) {
                                        column = 2;
                                    } else {
                                        column = 0;
                                    }
                                } else if (screenId == 33) {
                                    if (roll <= 5) {
                                        column = 0;
                                    } else if (roll == 6) {
                                        column = 2;
                                    } else {
                                        column = 0;
                                    }
                                } else {
                                    column = 0;
                                }
                                values[5]--;
                                if (values[5] > 0) {
                                    values[7] = values[6];
                                }
                                // A flying page is {column, y, frame, direction}. Direction 1
                                // rises 3 px per frame, and direction 2 falls.
                                int[] page = {column, 0, 0, 1};
                                particles.addElement(page);
                                if (screenId == 32) {
                                    effects.addElement(new int[]{Utils.random(3) - 1, Utils.random(3) - 1, 0});
                                    // In screen 32 the last drop starts the 5-step reaction. In
                                    // screen 33 every drop starts a reaction if the animation is
                                    // idle.
                                    if (values[5] == 0) {
                                        subValues[0] = 2;
                                        subValues[1] = -5;
                                    }
                                } else if (subValues[0] == 1) {
                                    subValues[0] = 2;
                                    subValues[1] = 0;
                                }
                            } else {
                                values[7]--;
                            }
                        }
                        for (int i = particles.size() - 1; i >= 0; i--) {
                            int[] page = (int[]) particles.elementAt(i);
                            if (page[3] == 1) {
                                page[2]++;
                                page[1] -= 3;
                            } else {
                                page[2]--;
                                page[1] += 3;
                            }
                            // A page turns round once it rises past y -55, and it lands when it
                            // falls back below 0.
                            if (page[3] == 1 && page[1] < -55) {
                                page[3] = 2;
                            }
                            if (page[3] == 2 && page[1] > 0) {
                                particles.removeElementAt(i);
                                int column = page[0];
                                // A landing while the column is still in blink steps 1..3 scores
                                // one point at once. The blink then restarts at 1 and scores
                                // another point at step 4, so pages that land quickly one after
                                // another are worth more.
                                if (grid[column][1] > 0 && grid[column][1] <= 3) {
                                    grid[column][0]++;
                                }
                                grid[column][1] = 1;
                            }
                        }
                        if (values[1] == 1) {
                            // The work is finished only when the last stage has run, no page is in
                            // flight, and no column is still blinking.
                            int finished = particles.size() > 0 ? 0 : 1;
                            for (int i = 0; i < grid.length; i++) {
                                if (grid[i][1] > 0) {
                                    finished = 0;
                                }
                            }
                            if (finished != 0 && !done) {
                                done = true;
                                if (values[0] <= 2) {
                                    if (interviewing != 0) {
                                        if (Utils.random(2) == 0) {
                                            message = text("\u307e\u3042\u3053\u3093\u306a\u3068\u3053\u308d\u3067\u3057\u3087\u3046\u306a");
                                        } else {
                                            message = text("\u3055\u3066\u3001\u305d\u308d\u305d\u308d\u5e30\u308d\u3046");
                                        }
                                    } else if (Utils.random(2) == 0) {
                                        message = text("\u3075\u30fc\u7d42\u308f\u3063\u305f\u3002\u75b2\u308c\u305f\u306a\u3041");
                                    } else {
                                        message = text("\u3060\u3044\u305f\u3044\u3053\u3093\u306a\u611f\u3058\u3067\u3057\u3087\u3046\u306d");
                                    }
                                } else if (values[0] == 3) {
                                    if (interviewing != 0) {
                                        if (Utils.random(2) == 0) {
                                            message = text("\u3044\u3044\u624b\u3054\u305f\u3048\u3092\u611f\u3058\u307e\u3059");
                                        } else {
                                            message = text("\u697d\u3057\u3044\u8a18\u4e8b\u306b\u306a\u308a\u305d\u3046\u3067\u3059");
                                        }
                                    } else if (Utils.random(2) == 0) {
                                        message = text("\u3046\u3093\u3001\u9762\u767d\u305d\u3046\u306b\u4ed5\u4e0a\u304c\u3063\u305f\u305e");
                                    } else {
                                        message = text("\u4e88\u60f3\u4ee5\u4e0a\u306b\u30b9\u30c6\u30ad\u306a\u611f\u3058\u3067\u3059");
                                    }
                                } else if (values[0] >= 4) {
                                    if (interviewing != 0) {
                                        message = text("\u3053\u308c\u306f\u5b8c\u6210\u304c\u697d\u3057\u307f\u3067\u3059\u306a");
                                    } else {
                                        message = text("\u6211\u306a\u304c\u3089\u611f\u52d5\u3057\u307e\u3057\u305f");
                                    }
                                }
                                // State 99 is the final pose. subValues[2] picks its effect by how
                                // many stages ran (32, 16 or 64); stage 5 leaves it at 0.
                                subValues[0] = 99;
                                subValues[1] = 0;
                                subValues[2] = 0;
                                if (values[0] <= 2) {
                                    subValues[2] = 32;
                                }
                                if (values[0] == 3) {
                                    subValues[2] = 16;
                                }
                                if (values[0] == 4) {
                                    subValues[2] = 64;
                                }
                            }
                        }
                        for (int i = 0; i < grid.length; i++) {
                            if (grid[i][1] != 0) {
                                grid[i][1]++;
                                // A blinking column scores its point at step 4 and stops blinking
                                // after step 8 (blinkSteps.length).
                                if (grid[i][1] == 4) {
                                    grid[i][0]++;
                                }
                                if (grid[i][1] > blinkSteps.length) {
                                    grid[i][1] = 0;
                                }
                            }
                        }
                        if (done && input.isPressed(1048576)) {
                            // Points are only added to the magazine when the player confirms at
                            // the end; closing any other way adds nothing.
                            for (int i = 0; i < grid.length; i++) {
                                magazine.scores[i] += grid[i][0];
                            }
                            return close();
                        }
                    }
                } else if (screenId == 35) {
                    timer++;
                    if (phase == 0) {
                        // Sound at frame 8, reveal after 50 frames, done 13 frames later.
                        if (timer == 8) {
                            this.game.playSe(10);
                        }
                        if (timer > 50) {
                            phase = 1;
                            timer = 0;
                        }
                    } else if (phase == 1 && timer >= 13) {
                        phase = 2;
                        timer = 0;
                        done = true;
                    }
                    if (input.isPressed(1048576)) {
                        if (done) {
                            // Each value is added to the matching entry of game.stats; n is 0
                            // here.
                            for (; n < values.length; n++) {
                                this.game.stats[n] += values[n];
                            }
                            return close();
                        }
                        // Skipping before frame 8 still plays the sound that would have been
                        // missed.
                        if (phase == 0 && timer < 8) {
                            this.game.playSe(10);
                        }
                        phase = 2;
                        timer = 0;
                        done = true;
                    }
                } else if (screenId == 64) {
                    timer++;
                    if (phase == 0) {
                        if (timer > 50) {
                            phase = 1;
                            timer = 0;
                        }
                    } else if (phase == 1 && timer >= 13) {
                        phase = 2;
                        timer = 0;
                        done = true;
                    }
                    if (input.isPressed(1048576)) {
                        if (done) {
                            return close();
                        }
                        phase = 2;
                        timer = 0;
                        done = true;
                    }
                } else if (screenId == 24) {
                    if (this.child != null) {
                        // Returning from training restores the row to the member the child ended
                        // on, which can differ from the starting one.
                        row = this.child.tabIndex;
                        this.child = null;
                    }
                    if (input.isRepeat(65536)) {
                        row = (row - 1 + values.length) % values.length;
                    } else if (input.isRepeat(262144)) {
                        row = (row + 1 + values.length) % values.length;
                    }
                    if (tabs != null) {
                        if (input.isRepeat(131072)) {
                            pageColumn = Game.max(pageColumn - 1, 0);
                        } else if (input.isRepeat(524288)) {
                            pageColumn = Game.min(pageColumn + 1, tabs.length - 1);
                        }
                    }
                    if (input.isPressed(1048576)) {
                        this.child = new MenuScreen(25);
                        this.child.staff = this.game.staff[values[row]];
                        // The child gets the whole staff list as tabs, so it can cycle members
                        // with command 36.
                        this.child.tabs = values;
                        this.child.tabIndex = row;
                        return open(this.child);
                    }
                    if (Game.isCommand(3)) {
                        return close();
                    }
                } else if (screenId == 25) {
                    if (input.isRepeat(65536)) {
                        row = (row - 1 + grid.length) % grid.length;
                    } else if (input.isRepeat(262144)) {
                        row = (row + 1 + grid.length) % grid.length;
                    }
                    // Each row of the grid holds training ids; -1 marks an empty cell that cannot
                    // be chosen.
                    int[] choices = grid[row];
                    if (input.isRepeat(131072)) {
                        cursor = (cursor - 1 + choices.length) % choices.length;
                    } else if (input.isRepeat(524288)) {
                        cursor = (cursor + 1 + choices.length) % choices.length;
                    }
                    if (input.isPressed(1048576)) {
                        if (choices[cursor] != -1) {
                            Training lesson = this.game.trainings[choices[cursor]];
                            // Stamina is checked before money. Both are charged only after both
                            // checks pass.
                            if (staff.stamina < lesson.staminaCost) {
                                this.game.progress.flags[6] = staff.id;
                                this.game.showEvent(130);
                                return true;
                            }
                            if (!this.game.canAfford((long) lesson.fee)) {
                                return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                            }
                            staff.stamina -= lesson.staminaCost;
                            this.game.pay((long) lesson.fee, 4);
                            MenuScreen next = new MenuScreen(26);
                            next.staff = staff;
                            next.training = lesson;
                            return open(next);
                        }
                    } else {
                        if (Game.isCommand(3)) {
                            return close();
                        }
                        if (Game.isCommand(36)) {
                            tabIndex = (tabIndex + 1) % tabs.length;
                            staff = this.game.staff[tabs[tabIndex]];
                        }
                    }
                } else if (screenId == 27) {
                    if (input.isRepeat(65536)) {
                        row = (row - 1 + values.length) % values.length;
                    } else if (input.isRepeat(262144)) {
                        row = (row + 1 + values.length) % values.length;
                    }
                    if (tabs != null) {
                        if (input.isRepeat(131072)) {
                            pageColumn = Game.max(pageColumn - 1, 0);
                        } else if (input.isRepeat(524288)) {
                            pageColumn = Game.min(pageColumn + 1, tabs.length - 1);
                        }
                    }
                    if (input.isPressed(1048576)) {
                        Staff member = this.game.staff[values[row]];
                        // Study is only on page column 0. studyCost() returning -1 means the
                        // member cannot study.
                        if (pageColumn == 0) {
                            int cost = member.studyCost();
                            if (cost != -1) {
                                // Progress flag 15 holds the knowledge points that study is paid
                                // with.
                                if (this.game.progress.flags[15] < cost) {
                                    return showMessage(formatText("<0>\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059",
                                            "\u77e5\u8b58\uff83\uff9e\uff70\uff80"));
                                }
                                this.game.spendKnowledge(cost);
                                MenuScreen next = new MenuScreen(28);
                                next.staff = this.game.staff[values[row]];
                                return open(next);
                            }
                        }
                    } else {
                        if (Game.isCommand(3)) {
                            return close();
                        }
                    }
                } else if (screenId == 26) {
                    int loops = input.isHeld(1048576) ? 3 : 1;
                    for (int loop = 0; loop < loops; loop++) {
                        timer2++;
                        timer++;
                        if (phase == 0) {
                            if (timer >= 28) {
                                phase = 1;
                                timer = 0;
                            }
                        } else if (phase == 1) {
                            if (timer >= 18) {
                                phase = 2;
                                timer = 0;
                            }
                        } else if (phase == 2) {
                            if (timer == 7 && (amount > 0 || training.fee < 0)) {
                                this.game.playSe(10);
                            }
                            // Each grid row is {shown value, remaining change, -, total change}.
                            // After frame 40, each remaining change moves a fifth of itself per
                            // step, and at least 1 toward zero. For example, 23 moves as 4, 3, 3,
                            // 2, 2, 2, 1, 1, ...
                            int settled = 1;
                            for (int i = 0; i < grid.length; i++) {
                                if (grid[i][1] != 0) {
                                    int delta = grid[i][1] / 5;
                                    if (delta == 0) {
                                        if (grid[i][1] > 0) {
                                            delta = 1;
                                        } else {
                                            delta = -1;
                                        }
                                    }
                                    if (timer >= 40) {
                                        grid[i][1] -= delta;
                                        int[] cell = grid[i];
                                        cell[0] = delta + cell[0];
                                    }
                                    settled = 0;
                                }
                            }
                            if (settled != 0) {
                                phase = 3;
                                timer = 0;
                                // A negative fee is money earned rather than paid. It is added
                                // once every row has finished moving.
                                if (training != null && training.fee < 0) {
                                    this.game.earn((long) -training.fee, 4);
                                }
                            }
                        } else if (phase == 3) {
                            if (timer >= 12) {
                                done = true;
                            }
                            if (done && input.isPressed(1048576)) {
                                // Skill changes are written to both the current and the base skill
                                // only when the player confirms here.
                                for (; n < grid.length; n++) {
                                    staff.skills[Training.statMap[n]] += grid[n][3];
                                    staff.baseSkills[Training.statMap[n]] += grid[n][3];
                                }
                                return close();
                            }
                        }
                    }
                } else if (screenId == 28) {
                    int loops = input.isHeld(1048576) ? 3 : 1;
                    for (int loop = 0; loop < loops; loop++) {
                        timer2++;
                        timer++;
                        if (phase == 0) {
                            if (timer > 24) {
                                phase = 1;
                                timer = 0;
                            }
                        } else if (phase == 1) {
                            // Reveals one stat every 20 frames, adding its gain at frame 4. The
                            // cursor runs one past the last stat, which gives a closing pause
                            // before growth is applied.
                            if (cursor < Staff.statOrder.length && timer == 4) {
                                grid[cursor][0] += grid[cursor][1];
                                this.game.playSe(10);
                            }
                            if (timer >= 20) {
                                timer = 0;
                                cursor++;
                                if (cursor >= Staff.statOrder.length + 1) {
                                    timer = 0;
                                    phase = 2;
                                    // Growth and the study count are applied once, at the move to
                                    // phase 2. newAbilities() then lists abilities to show; an
                                    // empty list skips phase 3.
                                    for (int i = 0; i < Staff.statOrder.length; i++) {
                                        int stat = Staff.statOrder[i];
                                        staff.growth[stat] += grid[i][3];
                                    }
                                    staff.studyCount[staff.type]++;
                                    extraValues = staff.newAbilities();
                                }
                            }
                        } else if (phase == 2) {
                            if (input.isPressed(1048576)) {
                                staff.study = inputValue;
                                if (extraValues.length == 0) {
                                    return close();
                                }
                                phase = 3;
                                timer = 0;
                            }
                        } else if (phase == 3) {
                            if (timer > 7) {
                                done = true;
                            }
                            if (input.isPressed(1048576) && done) {
                                return close();
                            }
                        }
                    }
                } else if (screenId == 36) {
                    // magazine contents: ad slots (group 0) and serial slots (group 1)
                    if (this.child != null) {
                        // A values entry encodes group * 100 + slot. For example, 103 is serial
                        // group 1, slot 3. Group 0 holds ad slots and group 1 holds serial slots.
                        int group = values[cursor] / 100;
                        int slot = values[cursor] % 100;
                        // A child other than 67 or 68 is the cancel confirm, and result 0 empties
                        // the slot. From 67 or 68, -1 means backed out and -99 means the current
                        // serial was stopped, which also empties the slot.
                        if (this.child.screenId != 67 && this.child.screenId != 68) {
                            if (this.child.result == 0) {
                                grid[group][slot] = -1;
                            }
                        } else if (this.child.result != -1) {
                            int chosen;
                            if (this.child.result == -99) {
                                chosen = -1;
                            } else {
                                chosen = this.child.result;
                            }
                            if (chosen != -1) {
                                if (this.child.screenId == 67) {
                                    Sponsor client = this.game.sponsors[chosen];
                                    // A newly chosen sponsor or serial is paid for at once, before
                                    // the slot is set.
                                    this.game.pay((long) client.fee, 6);
                                    this.game.progress.flags[6] = client.ownerId;
                                    this.game.runScript(client.script, true, client.name + "\t" + this.game.staff[client.ownerId].name, null, 0);
                                } else if (this.child.screenId == 68) {
                                    Serial series = this.game.serials[chosen];
                                    this.game.pay((long) series.fee, 6);
                                    this.game.progress.flags[6] = series.authorId;
                                    this.game.runScript(series.script, true, series.title, null, 0);
                                }
                            }
                            grid[group][slot] = chosen;
                        }
                        this.child = null;
                    }
                    if (input.isRepeat(131072)) {
                        cursor--;
                    }
                    if (input.isRepeat(524288)) {
                        cursor++;
                    }
                    // Left from -1 and right past the last entry both jump to 5, the name entry.
                    if (cursor < -1) {
                        cursor = 5;
                    }
                    if (cursor >= values.length) {
                        cursor = 5;
                    }
                    if (input.isPressed(1048576)) {
                        if (cursor == 5) {
                            setTexts("", "");
                            input.clear();
                            try {
                                // The text prompt runs here and blocks until it returns.
                                // updateView runs in finally, so the screen is redrawn even if the
                                // prompt throws. null means cancelled and keeps the old name.
                                String name = new TextInput(text("\u96d1\u8a8c\u306e\u540d\u524d"), this.game.progress.names[0]).show(input);
                                if (name != null) {
                                    this.game.progress.names[0] = name;
                                }
                            } finally {
                                updateView();
                            }
                            host.waitFrame();
                        } else {
                            int group = values[cursor] / 100;
                            int slot = values[cursor] % 100;
                            int current = grid[group][slot];
                            Vector candidates = new Vector<>();
                            if (group == 0) {
                                for (; n < this.game.sponsors.length; n++) {
                                    Sponsor client = this.game.sponsors[n];
                                    // A sponsor can appear only once per group. The one already in
                                    // this slot stays selectable.
                                    if (client.state == 1 && client.isAvailable() && (current == n || Utils.indexOf(grid[group], n) == -1)) {
                                        candidates.addElement(new Integer(n));
                                    }
                                }
                                if (candidates.size() == 0) {
                                    return showMessage(text("\u63b2\u8f09\u51fa\u6765\u308b\u5e83\u544a\u304c\u3042\u308a\u307e\u305b\u3093"));
                                }
                                this.child = new MenuScreen(67);
                                if (current != -1) {
                                    this.child.sponsor = this.game.sponsors[current];
                                }
                                this.child.values = Utils.toIntArray(candidates);
                                return open(this.child);
                            }
                            if (group == 1) {
                                for (; n < this.game.serials.length; n++) {
                                    if (this.game.serials[n].state == 1 && (current == n || Utils.indexOf(grid[group], n) == -1)) {
                                        candidates.addElement(new Integer(n));
                                    }
                                }
                                if (candidates.size() == 0) {
                                    this.game.showEvent(298);
                                    return true;
                                }
                                this.child = new MenuScreen(68);
                                if (current != -1) {
                                    this.child.serial = this.game.serials[current];
                                }
                                this.child.values = Utils.toIntArray(candidates);
                                return open(this.child);
                            }
                        }
                    } else {
                        if (Game.isCommand(15)) {
                            // Cancelling only applies to a filled slot.
                            if (cursor != -1) {
                                int group = values[cursor] / 100;
                                int slot = values[cursor] % 100;
                                int current = grid[group][slot];
                                if (group == 0 && current != -1) {
                                    return confirmCaution(formatText("<co=60,100,200><0></co>\u3068\u306e\n\u5951\u7d04\u3092\u89e3\u9664\u3057\u307e\u3059",
                                            this.game.sponsors[current].name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                                if (group == 1 && current != -1) {
                                    return confirmCaution(formatText("<co=60,100,200><0></co>\u306e\n\u9023\u8f09\u3092\u4e2d\u6b62\u3057\u307e\u3059",
                                            this.game.serials[current].title), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            }
                        } else {
                            if (Game.isCommand(29)) {
                                // The edited slots are copied into the game only on this command;
                                // backing out keeps the previous contents.
                                System.arraycopy(grid[0], 0, this.game.adSlots, 0, grid[0].length);
                                System.arraycopy(grid[1], 0, this.game.serialSlots, 0, grid[1].length);
                                close();
                                // The rank is recomputed after the new contents take effect. A
                                // change opens screen 77 with {new rank, old rank}, and progress
                                // flag 81 records that it was shown.
                                int[] newRank = this.game.calcRank();
                                if (newRank[0] == this.game.rank[0] && newRank[1] == this.game.rank[1]) {
                                    return true;
                                }
                                if (!this.game.isShown(178)) {
                                    this.game.showEvent(178);
                                }
                                MenuScreen next = new MenuScreen(77);
                                next.grid = new int[][]{newRank, this.game.rank};
                                open(next);
                                this.game.progress.flags[81] = 1;
                                return true;
                            }
                        }
                    }
                } else if (screenId == 9) {
                    int[] selection = pollSelection();
                    if (selection != null) {
                        int command = selection[0];
                        if (command == 19) {
                            return closeWith(0);
                        }
                        if (command == 20) {
                            return closeWith(1);
                        }
                        return Game.proceed();
                    }
                } else if (screenId == 37) {
                    if (input.isRepeat(131072)) {
                        cursor = (cursor - 1 + 3) % 3;
                    } else if (input.isRepeat(524288)) {
                        cursor = (cursor + 1 + 3) % 3;
                    }
                    if (input.isPressed(1048576)) {
                        if (cursor != 0 && cursor != 1) {
                            if (cursor == 2) {
                                return closeWith(1);
                            }
                        } else {
                            setTexts("", "");
                            input.clear();
                            String title = text("\u3042\u306a\u305f\u306e\u753a");
                            // n picks the edited line: 0 for the first field, 1 for the second.
                            if (cursor == 1) {
                                title = text("\u96d1\u8a8c\u306e\u540d\u524d");
                                n = 1;
                            }
                            try {
                                String name = new TextInput(title, lines[n]).show(input);
                                if (name != null) {
                                    lines[n] = name;
                                }
                            } finally {
                                updateView();
                            }
                            host.waitFrame();
                        }
                    }
                    // This screen keeps the title view animating and waits one frame itself.
                    this.game.titleView.update();
                    host.waitFrame();
                    if (Game.isCommand(3)) {
                        return close();
                    }
                } else if (screenId != 38 && screenId != 40 && screenId != 39 && screenId != 41 && screenId != 42 && screenId != 47 && screenId != 44
                        && screenId != 45 && screenId != 43 && screenId != 46) {
                    if (screenId == 48) {
                        Town town = this.game.town;
                        // tabs[row] is the kind of each page and pages[row] is its data.
                        int kindOfPage = tabs[row];
                        int[][] data = pages[row];
                        int previous = row;
                        timer++;
                        if (kindOfPage == 0) {
                            if (phase == 0) {
                                if (timer > 5) {
                                    phase = 1;
                                    timer = 0;
                                }
                            } else if (phase == 1) {
                                // Page kind 0 reveals one town event every 5 frames.
                                if (timer == 5) {
                                    cursor++;
                                    timer = 0;
                                    if (cursor >= town.events.size()) {
                                        phase = 2;
                                    }
                                }
                            } else if (phase == 2) {
                                // The timer also advances at the top of the branch, so this phase
                                // counts twice per frame and ends after about 10 frames.
                                timer++;
                                if (timer >= 20) {
                                    done = true;
                                }
                                if (done && input.isPressed(1048576)) {
                                    row++;
                                }
                            }
                            // Skipping reveals everything at once and shows event 354 the first
                            // time.
                            if (!done && input.isPressed(1048576)) {
                                cursor = town.events.size();
                                phase = 2;
                                timer = 20;
                                done = true;
                                if (!this.game.isShown(354)) {
                                    this.game.showEvent(354);
                                }
                            }
                        } else if (kindOfPage == 1) {
                            if (phase == 0) {
                                if (timer < 30 && input.isPressed(1048576)) {
                                    timer = 30;
                                }
                                if (timer >= 30) {
                                    phase = 1;
                                    timer = 0;
                                }
                            } else if (phase == 1) {
                                // data[0] is {partner index, friendship change left}. Rows 1..
                                // hold per-stat gains.
                                boolean skipping = input.isPressed(1048576);
                                // Without skipping, friendship moves by 3, 2 or 1 per frame
                                // depending on how much is left. Skipping applies the whole rest
                                // in one frame.
                                int step = Math.abs(data[0][1]);
                                if (!skipping) {
                                    if (step > 30) {
                                        step = 3;
                                    } else if (step > 20) {
                                        step = 2;
                                    } else {
                                        step = 1;
                                    }
                                }
                                if (data[0][1] <= 0) {
                                    step = -step;
                                }
                                Partner neighbor = this.game.partners[data[0][0]];
                                int oldFriendship = neighbor.friendship;
                                // Friendship stays within 0..100. The change left still drops by
                                // the full step even if the clamp absorbs part of it, so the
                                // animation always ends.
                                neighbor.friendship = Game.clamp(neighbor.friendship + step, 0, 100);
                                // The 100 event fires only on the frame friendship first reaches
                                // 100.
                                if (oldFriendship != neighbor.friendship && neighbor.friendship >= 100) {
                                    this.game.progress.flags[6] = neighbor.leaderId;
                                    if (!this.game.isShown(161)) {
                                        this.game.showEventWith(161, neighbor.name + "\t" + this.game.staff[neighbor.leaderId].name);
                                    } else {
                                        this.game.showEventWith(249, neighbor.name + "\t" + this.game.staff[neighbor.leaderId].name);
                                    }
                                    if (!this.game.isShown(248)) {
                                        this.game.showEvent(248);
                                    }
                                }
                                if (neighbor.friendship != oldFriendship) {
                                    for (int i = 0; i < this.game.statTypes.length; i++) {
                                        // Each gain is the difference of two rounded shares, so
                                        // the parts always add up to the rounded total. For
                                        // example, stat 37 going from 40 to 42 friendship gives 37
                                        // * 42 / 100 - 37 * 40 / 100 = 15 - 14 = 1.
                                        int before = neighbor.stats[i][1] * oldFriendship / 100;
                                        int gain = neighbor.stats[i][1] * neighbor.friendship / 100 - before;
                                        data[i + 1][1] += gain;
                                        int[] gains = town.gains;
                                        gains[i] = gain + gains[i];
                                    }
                                }
                                data[0][1] -= step;
                                if (data[0][1] == 0) {
                                    phase = 2;
                                    timer = 0;
                                }
                            } else if (phase == 2) {
                                timer++;
                                if (timer >= 20) {
                                    done = true;
                                }
                                if (done && input.isPressed(1048576)) {
                                    // On leaving a partner page, that partner's visit count and
                                    // history are cleared.
                                    Partner neighbor = this.game.partners[data[0][0]];
                                    neighbor.visits = 0;
                                    Utils.fill(neighbor.history, 0);
                                    row++;
                                }
                            }
                        }
                        // After the last page, a running policy (state 3) whose partner reached
                        // 100 friendship is finished and returns to state 1. The next policy
                        // starts if it has not started yet.
                        if (tabs.length <= row) {
                            Policy active = this.game.activePolicy;
                            if (active.state == 3 && this.game.partners[active.partnerId].friendship >= 100) {
                                active.partnerId = -1;
                                active.setState(1);
                                if (this.game.nextPolicy.state == 0) {
                                    this.game.nextPolicy.begin();
                                }
                            }
                            if (!this.game.isShown(247) && active.partnerId != -1) {
                                Partner neighbor = this.game.partners[active.partnerId];
                                int best = 0;
                                for (int k = 1; k < neighbor.stats.length; k++) {
                                    if (neighbor.stats[k][0] > neighbor.stats[best][0]) {
                                        best = k;
                                    }
                                }
                                this.game.showEventWith(247, neighbor.name + "\t" + this.game.statTypes[best].name);
                            }
                            return close();
                        }
                        // A page change resets the per-page animation state.
                        if (previous != row) {
                            timer = 0;
                            cursor = 0;
                            phase = 0;
                            done = false;
                        }
                    } else if (screenId == 69) {
                        // bank: repay when a loan is open, otherwise borrow
                        if (this.child != null) {
                            if (this.child.result == 0) {
                                Bank lender = this.game.banks[values[cursor]];
                                // For a lender with flag 2 that holds a positive deposit, the
                                // condition uses n (0), so that lender always takes the borrow
                                // path. Every other lender repays exactly when it has a loan.
                                int hasLoan = lender.hasLoan() ? 1 : 0;
                                if ((!lender.hasFlag(2) || lender.deposit <= 0L ? hasLoan : n) != 0) {
                                    // A flag-2 lender repays its whole balance; the others repay
                                    // their fixed repayment.
                                    long repay = lender.hasFlag(2) ? lender.balance : lender.repayment;
                                    this.game.playSe(17);
                                    this.game.pay(repay, 6);
                                    if (lender.hasFlag(2)) {
                                        lender.balance = 0L;
                                        this.game.progress.flags[6] = lender.ownerId;
                                        this.game.showEvent(231);
                                        // Paying back a flag-2 lender removes it from the list.
                                        // The cursor steps back so it stays on a valid entry or
                                        // wraps on the next move.
                                        values = Utils.removeAt(values, cursor);
                                        cursor--;
                                    } else {
                                        lender.due = -1;
                                        this.game.progress.flags[6] = lender.ownerId;
                                        this.game.showEvent(141);
                                    }
                                    this.child = null;
                                    return true;
                                }
                                this.game.playSe(16);
                                lender.loanCount++;
                                if (lender.hasFlag(2)) {
                                    // Interest is a percentage of the deposit, added to the
                                    // balance. For example, a deposit of 5000 at rate 3 adds 150.
                                    long interest = lender.deposit * lender.rate() / 100L;
                                    int eventId = lender.balance > 0L ? 232 : 230;
                                    this.game.earn(lender.deposit, 6);
                                    lender.balance = interest + lender.balance;
                                    lender.deposit = 0L;
                                    this.game.progress.flags[6] = lender.ownerId;
                                    // due is stored as month * 100 + day, both starting at 0, and
                                    // is shown 1-based. For example, 412 is shown as 5 and 13.
                                    this.game.showEventWith(eventId, lender.due / 100 + 1 + "\t" + (lender.due % 100 + 1) + "\t" + formatMoney(lender.balance));
                                } else {
                                    this.game.earn((long) lender.loanAmount, 6);
                                    lender.due = lender.nextDue();
                                    this.game.progress.flags[6] = lender.ownerId;
                                    this.game.showEventWith(140, lender.due / 100 + 1 + "\t" + (lender.due % 100 + 1) + "\t" + formatMoney((long) lender.repayment));
                                }
                                this.child = null;
                                return true;
                            }
                            this.child = null;
                        }
                        if (input.isRepeat(131072)) {
                            cursor = (cursor - 1 + values.length) % values.length;
                        }
                        if (input.isRepeat(524288)) {
                            cursor = (cursor + 1 + values.length) % values.length;
                        }
                        if (input.isPressed(1048576)) {
                            Bank lender = this.game.banks[values[cursor]];
                            int hasLoan = lender.hasLoan() ? 1 : 0;
                            if ((!lender.hasFlag(2) || lender.deposit <= 0L ? hasLoan : n) != 0) {
                                long repay = lender.hasFlag(2) ? lender.balance : lender.repayment;
                                if (!this.game.canAfford(repay)) {
                                    return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                }
                                return confirm(formatText("<0>\u306e\n\u501f\u91d1\u3092\u8fd4\u6e08\u3057\u307e\u3059", lender.name),
                                        text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            return confirm(formatText("<0>\u304b\u3089\n\u878d\u8cc7\u3092\u53d7\u3051\u307e\u3059", lender.name),
                                    text("\u306f\u3044\t\u3044\u3044\u3048"));
                        }
                        if (Game.isCommand(3)) {
                            return close();
                        }
                    } else if (screenId == 49) {
                        // magazine planning: pick area, theme and angle, then publish
                        if (this.child != null) {
                            // Child results: 52, 53 and 54 pick the area, theme and angle (-1
                            // keeps the old one). A confirm with result 0 creates the issue.
                            if (this.child.screenId == 52 && this.child.result != -1) {
                                area = this.game.areas[this.child.result];
                            } else if (this.child.screenId == 53 && this.child.result != -1) {
                                theme = this.game.themes[this.child.result];
                            } else if (this.child.screenId == 54 && this.child.result != -1) {
                                angle = this.game.angles[this.child.result];
                            } else if (this.child.screenId == 1 && this.child.result == 0) {
                                // The issue costs area + theme + angle plus every serial currently
                                // in a slot (-1 is an empty slot).
                                int cost = area.cost + theme.cost + angle.cost;
                                for (int i = 0; i < this.game.serialSlots.length; i++) {
                                    if (this.game.serialSlots[i] != -1) {
                                        cost += this.game.serials[this.game.serialSlots[i]].cost();
                                    }
                                }
                                this.game.pay((long) cost, 1);
                                this.game.showEvent(113);
                                this.game.magazine = new Magazine().init();
                                this.game.magazine.issue = this.game.progress.flags[24] + 1;
                                this.game.magazine.setTopic(area.id, theme.id, angle.id);
                                this.game.magazine.cost = cost;
                                this.game.progress.flags[33] = this.game.magazine.theme;
                                this.game.progress.flags[34] = this.game.magazine.angle;
                                this.game.progress.flags[32] = this.game.magazine.area;
                                // Use and visit counts stop at 100.
                                this.game.themes[this.game.magazine.theme].uses = Game.min(this.game.themes[this.game.magazine.theme].uses + 1, 100);
                                this.game.angles[this.game.magazine.angle].uses = Game.min(this.game.angles[this.game.magazine.angle].uses + 1, 100);
                                this.game.areas[this.game.magazine.area].visits = Game.min(this.game.areas[this.game.magazine.area].visits + 1, 100);
                                Utils.push(this.game.recentThemes, theme.id);
                                Utils.push(this.game.recentAngles, angle.id);
                                Utils.push(this.game.recentAreas, area.id);
                                MenuScreen next = new MenuScreen(29);
                                next.magazine = this.game.magazine;
                                open(next);
                                // From the second issue on, event 301 is shown once, for a random
                                // hired member. Members whose walker is in state 1 are preferred,
                                // and any hired member is used only if none is in that state.
                                if (!this.game.isShown(301) && this.game.magazine.issue >= 2) {
                                    Vector idle = new Vector<>();
                                    Vector hired = new Vector<>();
                                    for (; n < this.game.staff.length; n++) {
                                        if (this.game.staff[n].status == 2) {
                                            Soldier walker = this.game.soldierOf(n);
                                            if (walker != null && walker.state == 1) {
                                                idle.addElement(new Integer(n));
                                            }
                                            hired.addElement(new Integer(n));
                                        }
                                    }
                                    if (idle.size() != 0) {
                                        hired = idle;
                                    }
                                    if (hired.size() > 0) {
                                        int staffId = (Integer) hired.elementAt(Utils.random(hired.size()));
                                        this.game.progress.flags[6] = staffId;
                                        this.game.showEventWith(301, this.game.staff[staffId].name);
                                    }
                                }
                                if (this.game.progress.flags[24] >= 2 && !this.game.isShown(358)) {
                                    this.game.showEvent(358);
                                }
                                return close();
                            }
                            this.child = null;
                        }
                        // Five entries: area, theme, angle, team, create.
                        if (input.isRepeat(131072)) {
                            cursor = (cursor - 1 + 5) % 5;
                        } else if (input.isRepeat(524288)) {
                            cursor = (cursor + 1 + 5) % 5;
                        }
                        if (input.isPressed(1048576)) {
                            if (cursor == 0) {
                                this.child = new MenuScreen(52);
                                this.child.area = area;
                                this.child.theme = theme;
                                this.child.angle = angle;
                                return open(this.child);
                            }
                            if (cursor == 1) {
                                this.child = new MenuScreen(53);
                                this.child.area = area;
                                this.child.theme = theme;
                                this.child.angle = angle;
                                return open(this.child);
                            }
                            if (cursor == 2) {
                                this.child = new MenuScreen(54);
                                this.child.area = area;
                                this.child.theme = theme;
                                this.child.angle = angle;
                                return open(this.child);
                            }
                            if (cursor == 3) {
                                return open(new MenuScreen(76));
                            }
                            if (cursor == 4) {
                                return confirm(text("\u3053\u306e\u5185\u5bb9\u3067\u4f5c\u6210\u3057\u307e\u3059"),
                                        text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return close();
                            }
                            if (Game.isCommand(33)) {
                                return open(new MenuScreen(36));
                            }
                        }
                    } else if (screenId == 50) {
                        if (this.child != null) {
                            if (this.child.result == 0) {
                                Magazine.discard();
                                return close();
                            }
                            this.child = null;
                        }
                        // With more than 4 rows, left or right flips between the first page and
                        // the last 4 rows. The non-short-circuit "|" reads both keys.
                        if (4 < grid.length && input.isRepeat(131072) | input.isRepeat(524288)) {
                            if (pageColumn == 0) {
                                pageColumn = grid.length - 4;
                            } else {
                                pageColumn = 0;
                            }
                        }
                        if (input.isPressed(1048576)) {
                            magazine.publish();
                            return close();
                        }
                        if (Game.isCommand(25)) {
                            return confirmCaution(text("\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u3092\u4e2d\u6b62\u3057\u307e\u3059"),
                                    text("\u306f\u3044\t\u3044\u3044\u3048"));
                        }
                    } else if (screenId == 51) {
                        if (this.child != null) {
                            if (this.child.result == 0) {
                                if (this.child.focus == 100) {
                                    magazine.publish();
                                } else {
                                    Magazine.discard();
                                }
                                return close();
                            }
                            this.child = null;
                        }
                        if (4 < grid.length && input.isRepeat(131072) | input.isRepeat(524288)) {
                            if (pageColumn == 0) {
                                pageColumn = grid.length - 4;
                            } else {
                                pageColumn = 0;
                            }
                        }
                        if (input.isPressed(1048576)) {
                            // Publishing requires stage 2. Remaining score 3 asks for
                            // confirmation, with focus 100 meaning "publish"; a child without
                            // focus 100 is the cancel confirm, which discards the issue.
                            if (magazine.stage == 2) {
                                if (magazine.scores[3] == 0) {
                                    magazine.publish();
                                    return close();
                                }
                                this.child = createConfirm(text("\u307e\u3060\u8aa4\u690d\u304c\u3042\u308a\u307e\u3059\u304c\n\u767a\u884c\u3057\u307e\u3059\u304b\uff1f"),
                                        text("\u306f\u3044\t\u3044\u3044\u3048"));
                                this.child.focus = 100;
                                return open(this.child);
                            }
                            this.game.showEvent(163);
                        } else {
                            if (Game.isCommand(25)) {
                                return confirmCaution(text("\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u3092\u4e2d\u6b62\u3057\u307e\u3059"),
                                        text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        }
                    } else if (screenId == 52) {
                        if (input.isRepeat(65536)) {
                            row = (row - 1 + grid.length) % grid.length;
                        } else if (input.isRepeat(262144)) {
                            row = (row + 1 + grid.length) % grid.length;
                        }
                        int length = grid[row].length;
                        if (input.isRepeat(131072)) {
                            cursor = (cursor - 1 + length) % length;
                        } else if (input.isRepeat(524288)) {
                            cursor = (cursor + 1 + length) % length;
                        }
                        if (input.isPressed(1048576)) {
                            // -1 cells are empty and cannot be chosen. The chosen id is returned
                            // as this screen's result.
                            int chosen = grid[row][cursor];
                            if (chosen != -1) {
                                return closeWith(chosen);
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        }
                    } else if (screenId == 53) {
                        if (input.isRepeat(65536)) {
                            row = (row - 1 + grid.length) % grid.length;
                        } else if (input.isRepeat(262144)) {
                            row = (row + 1 + grid.length) % grid.length;
                        }
                        int[] choices = grid[row];
                        if (input.isRepeat(131072)) {
                            cursor = (cursor - 1 + choices.length) % choices.length;
                        } else if (input.isRepeat(524288)) {
                            cursor = (cursor + 1 + choices.length) % choices.length;
                        }
                        if (input.isPressed(1048576)) {
                            if (choices[cursor] != -1) {
                                return closeWith(choices[cursor]);
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        }
                    } else if (screenId == 54) {
                        if (input.isRepeat(65536)) {
                            row = (row - 1 + grid.length) % grid.length;
                        } else if (input.isRepeat(262144)) {
                            row = (row + 1 + grid.length) % grid.length;
                        }
                        int[] choices = grid[row];
                        if (input.isRepeat(131072)) {
                            cursor = (cursor - 1 + choices.length) % choices.length;
                        } else if (input.isRepeat(524288)) {
                            cursor = (cursor + 1 + choices.length) % choices.length;
                        }
                        if (input.isPressed(1048576)) {
                            if (choices[cursor] != -1) {
                                return closeWith(choices[cursor]);
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        }
                    } else if (screenId == 55) {
                        // Six entries per page.
                        moveCursor(values.length, 6);
                        if (input.isPressed(1048576)) {
                            Course course = this.game.courses[values[cursor]];
                            if (!this.game.canAfford((long) course.fee)) {
                                return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                            }
                            this.game.pay((long) course.fee, 5);
                            // Only the newest three issues, in a state from 2 to 5, get the boost,
                            // capped at 20.
                            for (int i = 0; i < this.game.magazines.size() && i < 3; i++) {
                                Magazine issue = (Magazine) this.game.magazines.elementAt(i);
                                if (issue != null && (issue.state == 2 || issue.state == 3 || issue.state == 4 || issue.state == 5)) {
                                    issue.boost = Game.min(issue.boost + course.boosts[0], 20);
                                    issue.boostTimer = 0;
                                }
                            }
                            int[] gains = new int[10];
                            int changed = 0;
                            // Each base effect is randomized by size. Gains of 1..3 add 0..1,
                            // gains of 4..8 add up to half, and larger ones add up to a quarter.
                            // Losses are widened the same way.
                            for (int i = 0; i < course.effects.length; i++) {
                                int gain = course.effects[i][0];
                                if (gain > 0) {
                                    if (gain <= 3) {
                                        gain += Utils.random(2);
                                    } else if (gain <= 8) {
                                        gain += Utils.random(gain / 2);
                                    } else {
                                        gain += Utils.random(gain / 4);
                                    }
                                } else if (gain < 0) {
                                    int abs = Math.abs(gain);
                                    if (abs <= 3) {
                                        gain -= Utils.random(2);
                                    } else if (abs <= 8) {
                                        gain -= Utils.random(abs / 2);
                                    } else {
                                        gain -= Utils.random(abs / 4);
                                    }
                                }
                                if (gain > 0) {
                                    // effects[i][1] is a soft cap. At 100% or more the gain is 0;
                                    // at 75% it is halved; from 50% it is halved on a coin flip.
                                    // For example, stat 60 with cap 80 is 75%, so the gain is
                                    // halved.
                                    int percent = this.game.stats[i] * 100 / course.effects[i][1];
                                    if (percent >= 100) {
                                        gain = 0;
                                    }
                                    if (percent >= 75) {
                                        gain /= 2;
                                    } else if (percent >= 50 && Utils.random(2) == 0) {
                                        gain /= 2;
                                    }
                                }
                                // The final change keeps the stat within 0..999.
                                gains[i] = Game.clamp(gain, -this.game.stats[i], 999 - this.game.stats[i]);
                                if (gains[i] != 0) {
                                    changed = 1;
                                }
                            }
                            // With no change at all, only event 355 is shown and no result screen
                            // opens.
                            if (changed != 0) {
                                this.game.showEventWith(151, course.name);
                                MenuScreen next = new MenuScreen(35);
                                next.values = gains;
                                return open(next);
                            }
                            this.game.showEventWith(355, course.name);
                        } else {
                            if (Game.isCommand(3)) {
                                return close();
                            }
                            if (Game.isCommand(35)) {
                                MenuScreen next = new MenuScreen(86);
                                next.mode = 1;
                                next.row = 1;
                                return open(next);
                            }
                        }
                    } else if (screenId != 56) {
                        if (screenId == 57) {
                            if (this.child != null) {
                                // Moves the cursor back onto the sponsor the child ended on. The
                                // labelled loop stops at the first match; with no match, row and
                                // cursor are left unchanged.
                                Sponsor target = this.game.sponsors[this.child.values[this.child.row]];
                                int group = 0;
                                search: while (group < grid.length) {
                                    int slot = 0;
                                    while (true) {
                                        if (slot >= grid[group].length) {
                                            group++;
                                            continue search;
                                        }
                                        if (target.id == grid[group][slot]) {
                                            row = group;
                                            cursor = slot;
                                            break;
                                        }
                                        slot++;
                                    }
                                    break;
                                }
                                // In mode 1, a child result of 1 (something was built) closes this
                                // screen too.
                                if (this.child.result == 1 && mode == 1) {
                                    return close();
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + grid.length) % grid.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + grid.length) % grid.length;
                            }
                            int[] choices = grid[row];
                            if (input.isRepeat(131072)) {
                                cursor = (cursor - 1 + choices.length) % choices.length;
                            } else if (input.isRepeat(524288)) {
                                cursor = (cursor + 1 + choices.length) % choices.length;
                            }
                            if (input.isPressed(1048576)) {
                                if (choices[cursor] != -1) {
                                    // Flattens the grid without empty cells, so the child can page
                                    // through real entries. selectedIndex is the flattened
                                    // position of the selected cell.
                                    Vector ids = new Vector<>();
                                    int selectedIndex = 0;
                                    for (int group = 0; group < grid.length; group++) {
                                        int slot = 0;
                                        while (slot < grid[group].length) {
                                            int next;
                                            if (grid[group][slot] != -1) {
                                                ids.addElement(new Integer(grid[group][slot]));
                                                if (row == group && cursor == slot) {
                                                    next = ids.size() - 1;
                                                } else {
                                                    next = selectedIndex;
                                                }
                                            } else {
                                                next = selectedIndex;
                                            }
                                            slot++;
                                            selectedIndex = next;
                                        }
                                    }
                                    this.child = new MenuScreen(58);
                                    this.child.values = Utils.toIntArray(ids);
                                    this.child.row = selectedIndex;
                                    // mode and param are passed on. In mode 1, param is the fixed
                                    // build slot used by screen 58.
                                    this.child.mode = mode;
                                    this.child.param = param;
                                    return open(this.child);
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                                if (Game.isCommand(22)) {
                                    tabIndex = (tabIndex + 1) % tabs.length;
                                }
                            }
                        } else if (screenId == 59) {
                            if (this.child != null) {
                                int targetId = this.child.values[this.child.row];
                                int group = 0;
                                search: while (group < grid.length) {
                                    int slot = 0;
                                    while (true) {
                                        if (slot >= grid[group].length) {
                                            group++;
                                            continue search;
                                        }
                                        if (targetId == grid[group][slot]) {
                                            row = group;
                                            cursor = slot;
                                            break;
                                        }
                                        slot++;
                                    }
                                    break;
                                }
                                if (this.child.result == 1 && mode == 1) {
                                    return close();
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + grid.length) % grid.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + grid.length) % grid.length;
                            }
                            int[] choices = grid[row];
                            if (input.isRepeat(131072)) {
                                cursor = (cursor - 1 + choices.length) % choices.length;
                            } else if (input.isRepeat(524288)) {
                                cursor = (cursor + 1 + choices.length) % choices.length;
                            }
                            if (input.isPressed(1048576)) {
                                if (choices[cursor] != -1) {
                                    Vector ids = new Vector<>();
                                    int selectedIndex = 0;
                                    for (int group = 0; group < grid.length; group++) {
                                        int slot = 0;
                                        while (slot < grid[group].length) {
                                            int next;
                                            if (grid[group][slot] != -1) {
                                                ids.addElement(new Integer(grid[group][slot]));
                                                if (row == group && cursor == slot) {
                                                    next = ids.size() - 1;
                                                } else {
                                                    next = selectedIndex;
                                                }
                                            } else {
                                                next = selectedIndex;
                                            }
                                            slot++;
                                            selectedIndex = next;
                                        }
                                    }
                                    this.child = new MenuScreen(60);
                                    this.child.values = Utils.toIntArray(ids);
                                    this.child.row = selectedIndex;
                                    return open(this.child);
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                                if (Game.isCommand(22)) {
                                    tabIndex = (tabIndex + 1) % tabs.length;
                                }
                            }
                        } else if (screenId == 58) {
                            if (this.child != null) {
                                if (this.child.result == 0) {
                                    Sponsor client = this.game.sponsors[values[row]];
                                    int buildCost = client.buildCost;
                                    int slot = -1;
                                    // Outside mode 1, slot -1 leaves the slot choice to
                                    // town.build.
                                    if (mode == 1) {
                                        slot = param;
                                    }
                                    if (!this.game.isShown(316)) {
                                        this.game.showEventWith(316, client.name);
                                    }
                                    this.game.spendBudget((long) buildCost);
                                    // Build time is buildDays * 86400 / 540 plus 80 for every work
                                    // already running. For example, 3 days with 2 works running
                                    // gives 480 + 160 = 640.
                                    Project site = this.game.town.build(client.id, slot, client.buildDays * 24 * 60 * 60 / 540 + this.game.town.workCount() * 80);
                                    MenuScreen next = new MenuScreen(61);
                                    next.project = site;
                                    open(next);
                                    // Opens the progress screen, then closes with 1 so the list
                                    // screens above can close as well.
                                    return closeWith(1);
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            if (input.isPressed(1048576)) {
                                Sponsor client = this.game.sponsors[values[row]];
                                int buildCost = client.buildCost;
                                // Land is checked before budget and before the limit on works
                                // running at once.
                                if (this.game.town.usedLand + client.landSize > this.game.town.landLimit) {
                                    return showMessage(text("\u571f\u5730\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                if (!this.game.hasBudget((long) buildCost)) {
                                    return showMessage(text("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                if (Town.maxWorks() <= this.game.town.workCount()) {
                                    return showMessage(formatNumber("\u540c\u6642\u306b\u5de5\u4e8b\u51fa\u6765\u308b\u306e\u306f\n\u6700\u5927<0>\u4ef6\u307e\u3067\u3067\u3059",
                                            Town.maxWorks()));
                                }
                                return confirm(formatText("<0>\u306e\n\u8a98\u81f4\u3092\u63d0\u6848\u3057\u307e\u3059", client.name),
                                        text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 60) {
                            if (this.child != null) {
                                if (this.child.result == 0) {
                                    Project site = (Project) this.game.town.projects.elementAt(values[row]);
                                    Sponsor client = site.sponsor();
                                    int moveCost = client.moveCost();
                                    if (!this.game.isShown(317)) {
                                        this.game.showEventWith(317, site.name());
                                    }
                                    this.game.spendBudget((long) moveCost);
                                    this.game.town.evict(site, client.evictDays() * 24 * 60 * 60 / 540 + this.game.town.workCount() * 80);
                                    MenuScreen next = new MenuScreen(61);
                                    next.project = site;
                                    open(next);
                                    return closeWith(1);
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            if (input.isPressed(1048576)) {
                                Project site = (Project) this.game.town.projects.elementAt(values[row]);
                                Sponsor client = site.sponsor();
                                // Only sponsors with flag 16 whose project is in state 0 can be
                                // moved out; other rows ignore confirm.
                                if (client.hasFlag(16) && site.state == 0) {
                                    int moveCost = client.moveCost();
                                    if (!this.game.hasBudget((long) moveCost)) {
                                        return showMessage(text("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                    }
                                    int works = this.game.town.workCount();
                                    if (works >= Town.maxWorks()) {
                                        return showMessage(formatNumber("\u540c\u6642\u306b\u5de5\u4e8b\u51fa\u6765\u308b\u306e\u306f\n\u6700\u5927<0>\u4ef6\u307e\u3067\u3067\u3059",
                                                Town.maxWorks()));
                                    }
                                    return confirm(formatText("<0>\u306e\n\u7acb\u9000\u304d\u3092\u63d0\u6848\u3057\u307e\u3059",
                                            site.name()), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                            }
                        } else if (screenId == 61) {
                            if (input.isPressed(1048576)) {
                                return close();
                            }
                        } else if (screenId == 62) {
                            if (this.child != null) {
                                int chosen = this.child.values[this.child.row];
                                rebuildList();
                                // After the list is rebuilt, the cursor goes back to the entry the
                                // child ended on, or to the first entry if it is gone.
                                cursor = Utils.indexOf(grid[row], chosen);
                                if (cursor == -1) {
                                    cursor = 0;
                                }
                                scrollToCursor(grid[row].length, 6);
                                this.child = null;
                            }
                            int previous = row;
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + grid.length) % grid.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + grid.length) % grid.length;
                            }
                            // Changing the row resets the cursor and page.
                            if (previous != row) {
                                cursor = 0;
                                pageColumn = 0;
                            }
                            moveCursor(grid[row].length, 6);
                            if (input.isPressed(1048576)) {
                                if (cursor < grid[row].length) {
                                    this.child = new MenuScreen(63);
                                    this.child.values = grid[row];
                                    this.child.row = cursor;
                                    return open(this.child);
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                            }
                        } else if (screenId == 63) {
                            // town policies: start, resize or stop a policy at the chosen level
                            if (this.child != null) {
                                Policy plan = this.game.policies[values[row]];
                                int level = levels[row];
                                // Children 65 and 66 handle their own start and return 1 when
                                // done. A plain confirm (screen 1) with result 0 applies the
                                // action chosen at press time.
                                if (this.child.screenId != 66 && this.child.screenId != 65) {
                                    if (this.child.screenId == 1 && this.child.result == 0) {
                                        int cost = plan.cost(level);
                                        // State 1 is idle and is started at the selected level.
                                        // State 3 is running: the same level stops it, and another
                                        // level resizes it.
                                        if (plan.state == 1) {
                                            int works = Town.activeWorks();
                                            // Progress flag 72 is reset to -1 when a policy
                                            // starts.
                                            this.game.progress.flags[72] = -1;
                                            if (!this.game.isShown(315)) {
                                                this.game.showEventWith(315, plan.name);
                                            }
                                            this.game.spendBudget((long) cost);
                                            plan.level = level;
                                            plan.start(2, plan.duration * 24 * 60 * 60 / 540 + works * 80);
                                            this.game.showEventWith(152, plan.name);
                                            return closeWith(1);
                                        }
                                        if (plan.state == 3) {
                                            if (plan.level == level) {
                                                this.game.cancelPolicyWork();
                                                plan.setState(1);
                                                this.game.showEventWith(153, plan.name);
                                                this.game.town.refresh();
                                                MenuScreen notice = this.game.reviewPolicies(formatText("<0>\u306e\u4e2d\u6b62", plan.name));
                                                if (notice != null) {
                                                    open(notice);
                                                }
                                            } else {
                                                if (plan.level < level) {
                                                    this.game.showEventWith(157, plan.name);
                                                } else {
                                                    this.game.showEventWith(158, plan.name);
                                                }
                                                this.game.cancelPolicyWork();
                                                // Resizing charges only a positive cost.
                                                if (cost > 0) {
                                                    this.game.spendBudget((long) cost);
                                                }
                                                plan.level = level;
                                                this.game.town.refresh();
                                                MenuScreen notice = this.game.reviewPolicies(formatText("<0>\u306e\u5909\u66f4", plan.name));
                                                if (notice != null) {
                                                    open(notice);
                                                }
                                            }
                                            return closeWith(1);
                                        }
                                    }
                                } else if (this.child.result == 1) {
                                    return closeWith(1);
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            Policy plan = this.game.policies[values[row]];
                            if (plan.isAdjustable() && (plan.state == 1 || plan.state == 3)) {
                                // Right lowers and left raises the level, within 1..maxLevel. Only
                                // adjustable policies in state 1 or 3 can change level.
                                if (input.isRepeat(524288)) {
                                    levels[row] = Game.max(levels[row] - 1, 1);
                                } else if (input.isRepeat(131072)) {
                                    levels[row] = Game.min(levels[row] + 1, plan.maxLevel);
                                }
                            }
                            int level = levels[row];
                            if (input.isPressed(1048576)) {
                                Policy selected = this.game.policies[values[row]];
                                if (selected.state == 1) {
                                    // No new policy can start while the town is full, whatever
                                    // kind it is.
                                    if (Town.isFull()) {
                                        return showMessage(text("\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\n\u958b\u59cb\u51fa\u6765\u307e\u305b\u3093"));
                                    }
                                }
                                if (selected.state == 1) {
                                    // Flags 4 and 8 mark policies that need a partner; they open a
                                    // partner list instead of a confirm.
                                    if (selected.hasFlag(4)) {
                                        this.child = new MenuScreen(66);
                                        this.child.policy = selected;
                                        return open(this.child);
                                    }
                                    if (selected.hasFlag(8)) {
                                        this.child = new MenuScreen(65);
                                        this.child.policy = selected;
                                        return open(this.child);
                                    }
                                    if (!this.game.hasBudget((long) selected.cost(level))) {
                                        return showMessage(text("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                    }
                                    return confirm(formatText("<co=60,100,200><0></co>\u306e\n\u5b9f\u65bd\u3092\u63d0\u6848\u3057\u307e\u3059",
                                            selected.name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                                if (selected.state == 3) {
                                    int cost = selected.cost(level);
                                    if (!this.game.hasBudget((long) cost)) {
                                        return showMessage(text("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                    }
                                    if (selected.level == level) {
                                        return confirmCaution(formatText("<co=60,100,200><0></co>\u306e\n\u4e2d\u6b62\u3092\u63d0\u6848\u3057\u307e\u3059",
                                                selected.name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                    }
                                    return confirm(formatText("<co=60,100,200><0></co>\u306e\n\u5b9f\u65bd\u898f\u6a21\u3092\u5909\u66f4\u3057\u307e\u3059",
                                            selected.name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                            }
                        } else if (screenId == 65) {
                            if (this.child != null) {
                                if (this.child.result == 0) {
                                    Partner neighbor = this.game.partners[values[row]];
                                    this.game.spendBudget((long) neighbor.exchangeCost());
                                    Policy target = this.policy;
                                    // Duration is converted the same way as build time: days *
                                    // 86400 / 540, plus 80 for every active work.
                                    int duration = this.policy.duration * 24 * 60 * 60 / 540;
                                    target.start(2, duration + Town.activeWorks() * 80);
                                    this.policy.partnerId = neighbor.id;
                                    this.game.showEventWith(152, this.policy.name);
                                    return closeWith(1);
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            if (input.isPressed(1048576)) {
                                Partner neighbor = this.game.partners[values[row]];
                                if (Town.isFull()) {
                                    return showMessage(text("\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\n\u958b\u59cb\u51fa\u6765\u307e\u305b\u3093"));
                                }
                                if (!this.game.hasBudget((long) neighbor.exchangeCost())) {
                                    return showMessage(text("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                return confirm(formatText("<co=60,100,200><0></co>\u3068\n\u4ea4\u6d41\u3092\u59cb\u3081\u307e\u3059",
                                        neighbor.name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 66) {
                            if (this.child != null) {
                                if (this.child.result == 0) {
                                    Partner neighbor = this.game.partners[values[row]];
                                    this.game.spendBudget((long) neighbor.mergeCost);
                                    Policy target = this.policy;
                                    int duration = this.policy.duration * 24 * 60 * 60 / 540;
                                    target.start(2, duration + Town.activeWorks() * 80);
                                    this.policy.partnerId = neighbor.id;
                                    this.game.showEventWith(152, this.policy.name);
                                    return closeWith(1);
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            if (input.isPressed(1048576)) {
                                Partner neighbor = this.game.partners[values[row]];
                                if (Town.isFull()) {
                                    return showMessage(text("\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\n\u958b\u59cb\u51fa\u6765\u307e\u305b\u3093"));
                                }
                                if (!this.game.hasBudget((long) neighbor.mergeCost)) {
                                    return showMessage(text("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                return confirm(formatText("<co=60,100,200><0></co>\u3068\n\u5408\u4f75\u3092\u884c\u3044\u307e\u3059",
                                        neighbor.name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 95) {
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            if (input.isPressed(1048576)) {
                                return close();
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 67) {
                            if (this.child != null) {
                                // From the detail screen (88), a real result is passed straight
                                // up. Otherwise the cursor follows the entry that was shown last.
                                if (this.child.screenId == 88) {
                                    if (this.child.result != -1) {
                                        return closeWith(this.child.result);
                                    }
                                    int shown = this.child.values[this.child.row];
                                    cursor = Utils.indexOf(values, shown);
                                    scrollToCursor(values.length, 6);
                                } else if (this.child.result == 0) {
                                    return closeWith(values[cursor]);
                                }
                                this.child = null;
                            }
                            moveCursor(values.length, 6);
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + tabs.length) % tabs.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + tabs.length) % tabs.length;
                            }
                            if (input.isPressed(1048576)) {
                                Vector ids = new Vector<>();
                                int selectedIndex = 0;
                                for (; n < values.length; n++) {
                                    ids.addElement(new Integer(values[n]));
                                    if (cursor == n) {
                                        selectedIndex = ids.size() - 1;
                                    }
                                }
                                this.child = new MenuScreen(88);
                                this.child.sponsor = sponsor;
                                this.child.values = Utils.toIntArray(ids);
                                this.child.row = selectedIndex;
                                return open(this.child);
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 68) {
                            if (this.child != null) {
                                if (this.child.result == 0) {
                                    // Picking the serial that is already in the slot returns -99,
                                    // which the contents screen treats as stopping it.
                                    if (serial != null && serial.id == values[cursor]) {
                                        return closeWith(-99);
                                    }
                                    return closeWith(values[cursor]);
                                }
                                this.child = null;
                            }
                            moveCursor(values.length, 5);
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + tabs.length) % tabs.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + tabs.length) % tabs.length;
                            }
                            if (input.isPressed(1048576)) {
                                int serialId = values[cursor];
                                if (serial != null && serial.id == serialId) {
                                    return confirmCaution(formatText("<co=60,100,200><0></co>\u306e\n\u9023\u8f09\u3092\u4e2d\u6b62\u3057\u307e\u3059",
                                            serial.title), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                                // The fee is only checked here; it is paid by the contents screen
                                // when the choice comes back.
                                if (!this.game.canAfford((long) this.game.serials[serialId].fee)) {
                                    return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                }
                                return confirm(formatText("<co=60,100,200><0></co>\u306e\n\u9023\u8f09\u3092\u958b\u59cb\u3057\u307e\u3059",
                                        this.game.serials[serialId].title), text("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 70) {
                            // sponsor income: page 0 counts income, page 1 counts experience
                            timer++;
                            // pages[0] is income and pages[1] is experience. Each entry is
                            // {sponsor, current, remaining, income, -, -, -, level-up timer,
                            // level-ups, blink}.
                            int[][] data = pages[row];
                            int skip;
                            // A confirm press before the page is done skips the whole animation.
                            if (!done && input.isPressed(1048576)) {
                                skip = 1;
                            } else {
                                skip = 0;
                            }
                            if (row == 0) {
                                if (skip != 0 && timer < 21) {
                                    timer = 21;
                                }
                                if (timer > 20) {
                                    for (int i = 0; i < data.length; i++) {
                                        int[] entry = data[i];
                                        if (entry[2] == 0) {
                                            entry[9]++;
                                        } else {
                                            Sponsor client = this.game.sponsors[entry[0]];
                                            int remaining = entry[2];
                                            // Remaining amounts move in fifths (5..100 per frame)
                                            // once at capacity, or in twentieths (1..5) before
                                            // that. Current is capped at capacity.
                                            int step = entry[1] >= client.capacity() ? Game.clamp(remaining / 5, 5, 100) : Game.clamp(remaining / 20, 1, 5);
                                            if (skip != 0) {
                                                step = remaining;
                                            }
                                            int taken = Game.min(step, remaining);
                                            entry[1] = Game.min(entry[1] + taken, client.capacity());
                                            entry[2] -= taken;
                                            entry[3] = client.baseIncome() + client.bonusFor(entry[1]);
                                        }
                                    }
                                }
                                if (phase == 0) {
                                    int settled = 1;
                                    for (int i = 0; i < data.length; i++) {
                                        if (data[i][2] != 0) {
                                            settled = 0;
                                        }
                                    }
                                    // When every entry has finished, number becomes the total
                                    // income.
                                    if (settled != 0) {
                                        phase = 1;
                                        timer2 = 0;
                                        this.number = 0;
                                        for (int i = 0; i < data.length; i++) {
                                            this.number += data[i][3];
                                        }
                                        if (skip != 0) {
                                            timer2 = 12;
                                        }
                                        this.game.playSe(16);
                                    }
                                } else if (phase == 1) {
                                    timer2++;
                                    if (skip != 0 && timer2 < 12) {
                                        timer2 = 12;
                                    }
                                    if (timer2 >= 12) {
                                        done = true;
                                    }
                                    if (done && input.isPressed(1048576)) {
                                        this.game.earn((long) this.number, 1);
                                        // Sales are recorded at 10000 times the income.
                                        magazine.sales += (long) (this.number * 10000);
                                        // An empty experience page is skipped, and the screen ends
                                        // after income.
                                        if (pages[1].length == 0) {
                                            n = 1;
                                        } else {
                                            row = 1;
                                            phase = 0;
                                            timer = 0;
                                            timer2 = 0;
                                            done = false;
                                        }
                                    }
                                }
                            } else if (row == 1) {
                                if (skip != 0 && timer < 21) {
                                    timer = 21;
                                }
                                for (int i = 0; i < data.length; i++) {
                                    int[] entry = data[i];
                                    if (entry[9] != 0) {
                                        // The blink timer cycles 1..19 and stops at 0.
                                        entry[9] = (entry[9] + 1) % 20;
                                    }
                                    if (entry[8] > 0) {
                                        entry[7]++;
                                    }
                                }
                                if (timer > 20) {
                                    for (int i = 0; i < data.length; i++) {
                                        int[] entry = data[i];
                                        if (entry[2] != 0) {
                                            Sponsor client = this.game.sponsors[entry[0]];
                                            int remaining = entry[2];
                                            int step = client.isMaxLevel() ? Game.clamp(remaining / 5, 5, 100) : Game.clamp(remaining / 20, 1, 5);
                                            if (skip != 0) {
                                                step = remaining;
                                            }
                                            int taken = Game.min(step, remaining);
                                            if (!client.isMaxLevel()) {
                                                entry[1] += taken;
                                            }
                                            entry[2] -= taken;
                                            amount = taken + amount;
                                            // A large gain can cross several levels in one step.
                                            // The loop carries the remainder and stops at max
                                            // level. values[0] records a rank change and values[1]
                                            // any stat change, for display.
                                            while (!client.isMaxLevel() && entry[1] >= client.expPerLevel()) {
                                                entry[1] %= client.expPerLevel();
                                                int oldRank = client.rank();
                                                int[] oldStats = new int[this.game.statTypes.length];
                                                for (int k = 0; k < oldStats.length; k++) {
                                                    oldStats[k] = client.stat(k);
                                                }
                                                client.levelUp();
                                                entry[8]++;
                                                entry[9] = 1;
                                                if (values == null) {
                                                    values = new int[2];
                                                }
                                                if (oldRank != client.rank()) {
                                                    values[0] = 1;
                                                }
                                                for (int k = 0; k < oldStats.length; k++) {
                                                    if (oldStats[k] != client.stat(k)) {
                                                        values[1] = 1;
                                                    }
                                                }
                                                if (client.isMaxLevel()) {
                                                    entry[1] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (phase == 0) {
                                    int settled = 1;
                                    for (int i = 0; i < data.length; i++) {
                                        if (data[i][2] != 0) {
                                            settled = 0;
                                        }
                                    }
                                    if (settled != 0) {
                                        phase = 1;
                                        timer2 = 0;
                                        if (skip != 0) {
                                            timer2 = 12;
                                        }
                                        this.game.playSe(10);
                                    }
                                } else if (phase == 1) {
                                    timer2++;
                                    if (timer2 >= 12) {
                                        done = true;
                                    }
                                    if (done && input.isPressed(1048576)) {
                                        for (int i = 0; i < data.length; i++) {
                                            int[] entry = data[i];
                                            Sponsor client = this.game.sponsors[entry[0]];
                                            // Experience is written back to the sponsors only when
                                            // the player confirms.
                                            client.exp = entry[1];
                                            if (client.isMaxLevel() && !this.game.isShown(338)) {
                                                this.game.showEventWith(338, client.name);
                                            }
                                        }
                                        this.game.town.refresh();
                                        n = 1;
                                    }
                                }
                            }
                            // n = 1 ends the screen. Event 291 is shown once, with the income
                            // total.
                            if (n != 0) {
                                if (!this.game.isShown(291)) {
                                    this.game.showEventWith(291, formatMoney((long) this.number));
                                }
                                return close();
                            }
                        } else if (screenId == 71) {
                            if (this.child != null) {
                                // Any real result from the child ends the whole screen; -1 only
                                // moves the cursor to where the child was.
                                if (this.child.result != -1) {
                                    return close();
                                }
                                cursor = this.child.row;
                                scrollToCursor(grid.length, 6);
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + tabs.length) % tabs.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + tabs.length) % tabs.length;
                            }
                            moveCursor(grid.length, 6);
                            if (input.isPressed(1048576)) {
                                this.child = new MenuScreen(73);
                                this.child.grid = grid;
                                this.child.row = cursor;
                                return open(this.child);
                            }
                            if (Game.isCommand(3)) {
                                return close();
                            }
                        } else if (screenId == 72) {
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + tabs.length) % tabs.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + tabs.length) % tabs.length;
                            }
                            moveCursor(values.length, 6);
                            if (input.isPressed(1048576)) {
                                // Confirm toggles the entry: unchecked becomes true, and checked
                                // becomes n != 0, which is false.
                                checked[cursor] = !checked[cursor] ? true : n != 0;
                            } else {
                                if (Game.isCommand(3)) {
                                    // The member limit is only checked when leaving, so more can
                                    // be marked while browsing.
                                    int maxMembers = this.game.maxMembers();
                                    int selectedCount = 0;
                                    for (; n < checked.length; n++) {
                                        if (checked[n]) {
                                            selectedCount++;
                                        }
                                    }
                                    if (selectedCount > maxMembers) {
                                        return showMessage(text("\u53c2\u52a0\u51fa\u6765\u308b\u6700\u5927\u4eba\u6570\u3092\n\u8d85\u3048\u3066\u3044\u307e\u3059"));
                                    }
                                    return close();
                                }
                            }
                        } else if (screenId == 73) {
                            if (this.child != null) {
                                // The member list from 72 becomes the party; the cursor then moves
                                // to the start button.
                                if (this.child.screenId == 72) {
                                    Vector members = new Vector<>();
                                    for (int i = 0; i < this.child.values.length; i++) {
                                        if (this.child.checked[i]) {
                                            members.addElement(new Integer(this.child.values[i]));
                                        }
                                    }
                                    subValues = Utils.toIntArray(members);
                                    cursor = 1;
                                } else if (this.child.result == 0) {
                                    Area destination = this.game.areas[grid[row][0]];
                                    int level = grid[row][1];
                                    // The cost depends on the destination, level and party, and is
                                    // recomputed at confirm time.
                                    int cost = this.game.exploreCost(destination, level, subValues);
                                    this.game.pay((long) cost, 2);
                                    this.game.startExplore(destination.id, level, subValues);
                                    this.game.showEventWith(171, destination.name);
                                    return closeWith(0);
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + grid.length) % grid.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + grid.length) % grid.length;
                            }
                            if (input.isRepeat(131072)) {
                                cursor = (cursor - 1 + 2) % 2;
                            } else if (input.isRepeat(524288)) {
                                cursor = (cursor + 1 + 2) % 2;
                            }
                            Area destination = this.game.areas[grid[row][0]];
                            int level = grid[row][1];
                            if (input.isPressed(1048576)) {
                                if (cursor == 0) {
                                    this.child = new MenuScreen(72);
                                    this.child.area = destination;
                                    this.child.subValues = subValues;
                                    this.child.number = level;
                                    return open(this.child);
                                }
                                if (cursor == 1) {
                                    int cost = this.game.exploreCost(destination, level, subValues);
                                    // An empty party is rejected before money is checked.
                                    if (subValues.length == 0) {
                                        return showMessage(text("\u53c2\u52a0\u8005\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093"));
                                    }
                                    if (!this.game.canAfford((long) cost)) {
                                        return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                    }
                                    return confirm(formatText("<0>\u3092\u652f\u6255\u3044\n<1>\u3092\u63a2\u691c\u3057\u307e\u3059",
                                            formatMoney((long) cost) + "\t" + destination.name), text("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                            }
                        } else if (screenId == 74) {
                            // contest: choose a stake of knowledge, then animate the outcome
                            int loops = phase != 0 && input.isHeld(1048576) ? 2 : 1;
                            for (int loop = 0; loop < loops; loop++) {
                                timer++;
                                if (phase == 0) {
                                    if (Game.isCommand(34)) {
                                        return close();
                                    }
                                    if (section == 0) {
                                        amountFocused = true;
                                        cursor = 2;
                                        int delta;
                                        if (input.isRepeat(262144)) {
                                            delta = 1;
                                        } else if (input.isRepeat(65536)) {
                                            delta = -1;
                                        } else {
                                            delta = 0;
                                        }
                                        if (input.isRepeat(131072)) {
                                            // Left or right from the stake leaves the amount and
                                            // lands on button 0 or 1.
                                            cursor = (cursor - 1 + 1) % 2;
                                            amountFocused = false;
                                        } else if (input.isRepeat(524288)) {
                                            cursor = (cursor + 1 + 1) % 2;
                                            amountFocused = false;
                                        }
                                        // Holding up or down speeds up: double step after 10
                                        // repeats and five times after 60.
                                        if (delta == 0) {
                                            repeatCount = 0;
                                        } else {
                                            repeatCount++;
                                            if (repeatCount > 60) {
                                                delta *= 5;
                                            } else if (repeatCount > 10) {
                                                delta *= 2;
                                            }
                                        }
                                        if (delta != 0) {
                                            // The stake stays within 0..knowledge held (progress
                                            // flag 15).
                                            inputValue = Game.clamp(delta + inputValue, 0, this.game.progress.flags[15]);
                                        }
                                    } else if (section == 1) {
                                        amountFocused = false;
                                        if (input.isRepeat(262144)) {
                                            cursor = (cursor - 1 + 2) % 2;
                                        } else if (input.isRepeat(65536)) {
                                            cursor = (cursor + 1 + 2) % 2;
                                        }
                                        if (input.isRepeat(262144)) {
                                            cursor = (cursor - 1 + 2) % 2;
                                        } else if (input.isRepeat(65536)) {
                                            cursor = (cursor + 1 + 2) % 2;
                                        }
                                        if (input.isPressed(1048576)) {
                                            if (cursor == 0) {
                                                timer = 0;
                                                int[] odds = computeOdds(contest, inputValue);
                                                phase = 1;
                                                timer = 0;
                                                this.number = 0;
                                                // The win roll uses odds[1] as a percentage. Flag 36
                                                // counts contests and flag 37 counts losses in a
                                                // row.
                                                if (Utils.random(100) < odds[1]) {
                                                    this.number = 1;
                                                }
                                                spent = inputValue;
                                                // The stake is spent whether the contest is won or
                                                // lost.
                                                this.game.spendKnowledge(spent);
                                                inputValue = 0;
                                                this.game.progress.flags[36]++;
                                                if (this.number == 0) {
                                                    this.game.progress.flags[37]++;
                                                } else {
                                                    this.game.progress.flags[37] = 0;
                                                }
                                            } else {
                                                if (cursor == 1) {
                                                    return close();
                                                }
                                                if (Game.isCommand(34)) {
                                                    return close();
                                                }
                                            }
                                        }
                                    }
                                    if (input.isRepeat(131072)) {
                                        section = (section - 1 + 2) % 2;
                                        if (section != 0 && cursor != 2) {
                                            amountFocused = false;
                                        } else {
                                            amountFocused = true;
                                        }
                                    } else if (input.isRepeat(524288)) {
                                        section = (section + 1 + 2) % 2;
                                        if (section != 0 && cursor != 2) {
                                            amountFocused = false;
                                        } else {
                                            amountFocused = true;
                                        }
                                    }
                                    if (!amountFocused) {
                                        if (input.isRepeat(262144)) {
                                            cursor = (cursor - 1 + 2) % 2;
                                        } else if (input.isRepeat(65536)) {
                                            cursor = (cursor + 1 + 2) % 2;
                                        }
                                        if (input.isPressed(1048576)) {
                                            if (cursor == 0) {
                                                timer = 0;
                                                int[] odds = computeOdds(contest, inputValue);
                                                phase = 1;
                                                timer = 0;
                                                this.number = 0;
                                                if (Utils.random(100) < odds[1]) {
                                                    this.number = 1;
                                                }
                                                spent = inputValue;
                                                this.game.spendKnowledge(spent);
                                                inputValue = 0;
                                                this.game.progress.flags[36]++;
                                                if (this.number == 0) {
                                                    this.game.progress.flags[37]++;
                                                } else {
                                                    this.game.progress.flags[37] = 0;
                                                }
                                            } else {
                                                if (Game.isCommand(34)) {
                                                    return close();
                                                }
                                            }
                                        }
                                    }
                                } else if (phase == 1) {
                                    // The marker appears at frame 56 of the roll. The result shows
                                    // 80 frames after the roll, as phase 3 for a win or phase 4
                                    // for a loss.
                                    if (timer == 56) {
                                        extraValues = new int[]{10, 16, 0, 0};
                                    }
                                    if (timer >= 58) {
                                        phase = 2;
                                        timer = 0;
                                    }
                                } else if (phase == 2) {
                                    if (timer >= 80) {
                                        timer = 0;
                                        if (this.number == 1) {
                                            phase = 3;
                                        } else {
                                            phase = 4;
                                        }
                                    }
                                } else if (phase == 3) {
                                    if (timer == 1) {
                                        this.game.playJingle(22);
                                    }
                                    if (timer == 25) {
                                        this.game.playJingle(8);
                                        done = true;
                                    }
                                    if (done && input.isPressed(1048576)) {
                                        return closeWith(1);
                                    }
                                } else if (phase == 4) {
                                    if (timer == 1) {
                                        this.game.playJingle(14);
                                    }
                                    if (timer == 1) {
                                        done = true;
                                    }
                                    if (done && input.isPressed(1048576)) {
                                        return closeWith(0);
                                    }
                                }
                                // bouncing marker: position, speed, frame, bounce count
                                if (extraValues != null) {
                                    // extraValues is {height, speed, frame, bounces}. Speed drops
                                    // by 2 per step. Hitting the ground reflects height and speed
                                    // at a fifth, and motion stops after two bounces. Starting at
                                    // {10, 16}, the height peaks near 74 before falling.
                                    extraValues[0] += extraValues[1];
                                    if (extraValues[0] < 0) {
                                        extraValues[0] = -extraValues[0] / 5;
                                        extraValues[1] = -extraValues[1] / 5;
                                        extraValues[3]++;
                                    }
                                    extraValues[1] -= 2;
                                    if (extraValues[3] >= 2) {
                                        extraValues[0] = 0;
                                        extraValues[1] = 0;
                                    }
                                    extraValues[2]++;
                                }
                            }
                        } else if (screenId == 75) {
                            Area explored = this.game.areas[this.game.exploreArea];
                            int level = this.game.exploreLevel;
                            timer++;
                            // After 5 frames, one of three results is revealed every 20 frames.
                            // Confirm shows them all at once.
                            if (timer > 5 && ++timer2 > 20 && cursor < 3) {
                                cursor++;
                                timer2 = 0;
                            }
                            if (input.isPressed(1048576)) {
                                if (done) {
                                    // Clearing the deepest level with result 0 counts a clear and
                                    // offers the next level, or screen 91 when no deeper level is
                                    // left.
                                    if (level == explored.explored && this.game.exploreResults[0] == 0) {
                                        explored.clearCount++;
                                        this.game.showEventWith(176, explored.name + "\t" + explored.clearCount);
                                        MenuScreen next;
                                        if (explored.explored + 1 < explored.depth()) {
                                            next = new MenuScreen(90);
                                        } else {
                                            next = new MenuScreen(91);
                                        }
                                        next.area = explored;
                                        level++;
                                        next.number = level;
                                        next.values = new int[this.game.exploreMembers.length];
                                        for (int i = 0; i < next.values.length; i++) {
                                            next.values[i] = this.game.exploreMembers[i][0];
                                        }
                                        open(next);
                                    }
                                    if (this.game.exploreResults[0] == 1 && !this.game.isShown(337)) {
                                        this.game.showEventWith(337, explored.name);
                                    }
                                    this.game.endExplore();
                                    return close();
                                }
                                cursor = 3;
                                timer2 = 20;
                                done = true;
                            }
                        } else if (screenId == 76) {
                            // team arrangement: pick one slot, then another to swap with
                            if (input.isRepeat(131072)) {
                                swapCursor[1] = (swapCursor[1] - 1 + 2) % 2;
                            } else if (input.isRepeat(524288)) {
                                swapCursor[1] = (swapCursor[1] + 1 + 2) % 2;
                            }
                            if (input.isRepeat(65536)) {
                                swapCursor[0] = (swapCursor[0] - 1 + grid[swapCursor[1]].length) % grid[swapCursor[1]].length;
                            } else if (input.isRepeat(262144)) {
                                swapCursor[0] = (swapCursor[0] + 1 + grid[swapCursor[1]].length) % grid[swapCursor[1]].length;
                            }
                            if (input.isPressed(1048576)) {
                                if (phase == 0) {
                                    if (grid[swapCursor[1]][swapCursor[0]] != -1) {
                                        swapCursor[2] = swapCursor[0];
                                        swapCursor[3] = swapCursor[1];
                                        phase = 1;
                                    }
                                } else {
                                    int held = grid[swapCursor[3]][swapCursor[2]];
                                    grid[swapCursor[3]][swapCursor[2]] = grid[swapCursor[1]][swapCursor[0]];
                                    grid[swapCursor[1]][swapCursor[0]] = held;
                                    phase = 0;
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    // Teams are saved only when nothing is being held. Backing out
                                    // while holding drops the held slot instead of closing.
                                    if (phase == 0) {
                                        for (int group = 0; group < grid.length; group++) {
                                            for (int slot = 0; slot < grid[group].length; slot++) {
                                                if (grid[group][slot] != -1) {
                                                    this.game.staff[grid[group][slot]].team = group;
                                                }
                                            }
                                        }
                                        return close();
                                    }
                                    phase = 0;
                                }
                            }
                        } else if (screenId == 77) {
                            // rank change: moves the marker from the old rank to the new one
                            timer++;
                            if (phase == 0) {
                                if (timer >= 40) {
                                    // values hold the marker position in hundredths of a rank, and
                                    // grid[1] is the target rank. Each axis moves at most 10 per
                                    // frame.
                                    int dx = grid[1][0] * 100 - values[0];
                                    int dy = grid[1][1] * 100 - values[1];
                                    int stepX;
                                    if (dx > 0) {
                                        stepX = Game.min(10, dx);
                                    } else {
                                        stepX = 0;
                                    }
                                    if (dx < 0) {
                                        stepX = Game.max(-10, dx);
                                    }
                                    int stepY;
                                    if (dy > 0) {
                                        stepY = Game.min(10, dy);
                                    } else {
                                        stepY = 0;
                                    }
                                    if (dy < 0) {
                                        stepY = Game.max(-10, dy);
                                    }
                                    // The shorter axis is slowed so both axes arrive close
                                    // together. For example, dx 300 and dy 100 give 30 and 10
                                    // steps, so stepY becomes 10 * 10 / 30 = 3.
                                    if (stepX != 0 && stepY != 0) {
                                        int stepsX = Math.abs(dx / stepX);
                                        int stepsY = Math.abs(dy / stepY);
                                        if (stepsX > stepsY) {
                                            stepY = stepY * stepsY / stepsX;
                                        } else if (stepsX < stepsY) {
                                            stepX = stepX * stepsX / stepsY;
                                        }
                                    }
                                    values[0] += stepX;
                                    values[1] += stepY;
                                    if (stepX == 0 && stepY == 0) {
                                        phase = 1;
                                        timer = 0;
                                        // With equal old and new subValues, the 20-frame pause is
                                        // skipped.
                                        if (subValues[0] == subValues[1]) {
                                            phase = 2;
                                        }
                                    }
                                }
                            } else if (phase == 1) {
                                if (timer >= 20) {
                                    phase = 2;
                                    timer = 0;
                                }
                            } else if (phase == 2) {
                                done = true;
                            }
                            if (input.isPressed(1048576)) {
                                if (done) {
                                    if (!this.game.isShown(179)) {
                                        this.game.showEvent(179);
                                    }
                                    return close();
                                }
                                // Skipping snaps the marker to the target.
                                values[0] = grid[1][0] * 100;
                                values[1] = grid[1][1] * 100;
                                phase = 2;
                                done = true;
                            }
                        } else if (screenId == 78 || screenId == 85) {
                            // 78: article work with a chance roll, 85: item use on the magazine
                            int loops;
                            // In phase 2 and later, holding confirm triples speed, but only after
                            // the button is released once since the last confirm.
                            if (phase >= 2) {
                                if (waitRelease && !input.isHeld(1048576)) {
                                    waitRelease = false;
                                }
                                if (!waitRelease && input.isHeld(1048576)) {
                                    loops = 3;
                                } else {
                                    loops = 1;
                                }
                            } else {
                                loops = 1;
                            }
                            for (int loop = 0; loop < loops; loop++) {
                                // resultBuffer is {outcome, frames since outcome, points shown,
                                // points gained}. Outcome -1 is pending, 0 is fail and 1 is
                                // success.
                                if (resultBuffer[0] != -1) {
                                    resultBuffer[1]++;
                                }
                                if (phase == 0) {
                                    if (input.isRepeat(65536)) {
                                        cursor = (cursor - 1 + 2) % 2;
                                    } else if (input.isRepeat(262144)) {
                                        cursor = (cursor + 1 + 2) % 2;
                                    }
                                    if (input.isPressed(1048576)) {
                                        if (cursor == 0) {
                                            if (!this.game.canAfford((long) amount)) {
                                                return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                            }
                                            // The knowledge stake starts at 5, or at the amount
                                            // held if less.
                                            inputValue = Game.min(5, this.game.progress.flags[15]);
                                            phase = 1;
                                        } else if (cursor == 1) {
                                            this.game.soldierOf(staff.id).react(7);
                                            return close();
                                        }
                                    }
                                } else if (phase == 1) {
                                    int delta;
                                    if (input.isRepeat(262144)) {
                                        // Up or down changes the stake by 10 to the power of
                                        // digit.
                                        delta = MathUtil.pow(10, digit);
                                    } else if (input.isRepeat(65536)) {
                                        delta = -MathUtil.pow(10, digit);
                                    } else {
                                        delta = 0;
                                    }
                                    if (delta != 0) {
                                        inputValue = Game.clamp(delta + inputValue, 0, this.game.progress.flags[15]);
                                    }
                                    if (input.isPressed(1048576)) {
                                        // Money and knowledge are both taken when the stake is
                                        // confirmed, before the roll.
                                        this.game.pay((long) amount, 1);
                                        this.game.spendKnowledge(inputValue);
                                        phase = 2;
                                        timer = 0;
                                        waitRelease = true;
                                    } else {
                                        if (Game.isCommand(3)) {
                                            phase = 0;
                                        }
                                    }
                                } else if (phase == 2) {
                                    timer++;
                                    if (timer == 80) {
                                        int category = this.number;
                                        int gain;
                                        if (screenId == 78) {
                                            int[] chance = computeChance(inputValue);
                                            if (Utils.random(100) < chance[1]) {
                                                resultBuffer[0] = 1;
                                            } else {
                                                resultBuffer[0] = 0;
                                            }
                                            // a high-chance failure is turned into a success on the next try
                                            if (resultBuffer[0] == 0 && chance[1] >= 80) {
                                                // Progress flag 83 remembers one failure at 80%
                                                // chance or higher. A second such failure in a row
                                                // becomes a success, and every other outcome clears
                                                // the flag.
                                                if (this.game.progress.flags[83] != 1) {
                                                    this.game.progress.flags[83] = 1;
                                                } else {
                                                    resultBuffer[0] = 1;
                                                    this.game.progress.flags[83] = 0;
                                                }
                                            } else {
                                                this.game.progress.flags[83] = 0;
                                            }
                                            // Gain comes from team power / 5 (at most 20), a tenth
                                            // of the category score, and half the stake (at most
                                            // 20), with ±5 of noise. Results below 12 become
                                            // 11..16, and a failure is capped to 18..22.
                                            gain = Game.min(teamPower() / 5, 20) + magazine.scores[category] / 10 + Game.min(inputValue / 2, 20)
                                                    + (Utils.random(11) - 5);
                                            if (gain < 12) {
                                                gain = Utils.random(6) + 11;
                                            }
                                            if (resultBuffer[0] == 0 && gain >= 18) {
                                                gain = Utils.random(5) + 18;
                                            }
                                        } else if (screenId == 85) {
                                            int uses = magazine.itemUses[item.id];
                                            if (item.type == 4) {
                                                // Item type 4 sends 2 members on leave the first
                                                // time it is used, 1..2 the second time and 0..1
                                                // after that.
                                                int wanted = uses == 0 ? 2 : uses == 1 ? Utils.random(2) + 1 : Utils.random(2);
                                                Vector[] groups = new Vector[4];
                                                for (int i = 0; i < groups.length; i++) {
                                                    groups[i] = new Vector<>();
                                                }
                                                for (int i = 0; i < this.game.staff.length; i++) {
                                                    Staff member = this.game.staff[i];
                                                    if (member.status == 2) {
                                                        // Priority 3 is the acting member, 2 an idle member,
                                                        // 1 any other, and 0 a member on leave or busy.
                                                        // Picks are taken from the highest priority first.
                                                        int priority;
                                                        if (staff == member) {
                                                            priority = 3;
                                                        } else if (member.onLeave) {
                                                            priority = 0;
                                                        } else {
                                                            Soldier walker = this.game.soldierOf(member.id);
                                                            priority = walker != null && walker.state == 1 ? 2 : 1;
                                                            if (member.isBusy()) {
                                                                priority = 0;
                                                            }
                                                        }
                                                        groups[priority].addElement(new Integer(member.id));
                                                    }
                                                }
                                                Vector picked = new Vector<>();
                                                for (int i = groups.length - 1; i >= 0; i--) {
                                                    Vector group = groups[i];
                                                    while (group.size() > 0 && picked.size() < wanted) {
                                                        int pick = Utils.random(group.size());
                                                        picked.addElement(group.elementAt(pick));
                                                        group.removeElementAt(pick);
                                                    }
                                                }
                                                for (int i = 0; i < picked.size(); i++) {
                                                    int staffId = (Integer) picked.elementAt(i);
                                                    Staff member = this.game.staff[staffId];
                                                    member.onLeave = true;
                                                    member.leaveDays = 10;
                                                    if (this.game.hasMagazine() && this.game.magazine.stage == 1) {
                                                        Soldier walker = this.game.soldierOf(member.id);
                                                        if (walker != null && walker.isVisible()) {
                                                            walker.reset();
                                                        }
                                                    }
                                                }
                                                gain = picked.size();
                                            } else if (this.number == 3) {
                                                // Score 3 shrinks with each use: a third of it plus
                                                // 0..4, then a sixth plus 0..2, then 2..4. Types 3
                                                // and 7 raise this by 50% or 80%, and the gain is
                                                // negative.
                                                int base = uses == 0 ? magazine.scores[3] / 3 + Utils.random(5)
                                                        : uses == 1 ? magazine.scores[3] / 6 + Utils.random(3) : Utils.random(3) + 2;
                                                int percent = 100;
                                                if (this.number == 3) {
                                                    if (staff.type == 3) {
                                                        percent = 150;
                                                    }
                                                    if (staff.type == 7) {
                                                        percent = 180;
                                                    }
                                                }
                                                gain = -(base * percent / 100);
                                            } else {
                                                // Other categories gain 12..15, 6..8, 3..5, then
                                                // 0..2 for each further use. The staff type that
                                                // matches the category adds 50% or 80%.
                                                int base = uses == 0 ? Utils.random(4) + 12
                                                        : uses == 1 ? Utils.random(3) + 6
                                                        : uses == 2 ? Utils.random(3) + 3 : Utils.random(3);
                                                int percent = 100;
                                                if (this.number == 2) {
                                                    if (staff.type == 0) {
                                                        percent = 150;
                                                    }
                                                    if (staff.type == 4) {
                                                        percent = 180;
                                                    }
                                                }
                                                if (this.number == 0) {
                                                    if (staff.type == 1) {
                                                        percent = 150;
                                                    }
                                                    if (staff.type == 5) {
                                                        percent = 180;
                                                    }
                                                }
                                                if (this.number == 1) {
                                                    if (staff.type == 2) {
                                                        percent = 150;
                                                    }
                                                    if (staff.type == 6) {
                                                        percent = 180;
                                                    }
                                                }
                                                gain = base * percent / 100;
                                            }
                                            resultBuffer[0] = 1;
                                            magazine.itemUses[item.id]++;
                                        } else {
                                            gain = 0;
                                        }
                                        int target;
                                        // A failure goes into score 3 instead of the chosen
                                        // category.
                                        if (resultBuffer[0] == 0) {
                                            target = 3;
                                        } else {
                                            target = category;
                                        }
                                        if (target != -1) {
                                            // adjustScore may reduce the gain; the returned value
                                            // is the one shown and later added.
                                            gain = magazine.adjustScore(target, gain);
                                        }
                                        resultBuffer[2] = 0;
                                        resultBuffer[3] = gain;
                                    }
                                    if (timer == 90) {
                                        done = true;
                                    }
                                    if (input.isPressed(1048576) && done) {
                                        phase = 3;
                                        timer = 0;
                                        particles = new Vector<>();
                                        done = false;
                                        values = new int[2];
                                        waitRelease = true;
                                        if (screenId == 78) {
                                            this.game.progress.flags[39]++;
                                            if (resultBuffer[0] == 1) {
                                                this.game.progress.flags[40] = 0;
                                            } else {
                                                this.game.progress.flags[40]++;
                                            }
                                            ((int[]) magazine.history.lastElement())[1] = resultBuffer[0];
                                        }
                                        if (screenId == 85 && item.type == 4) {
                                            if (resultBuffer[3] > 0) {
                                                this.game.showEventWith(199, String.valueOf(resultBuffer[3]));
                                            } else {
                                                this.game.showEvent(200);
                                            }
                                            return closeWith(1);
                                        }
                                        // Nothing gained ends with a notice instead of the
                                        // counting animation.
                                        if (resultBuffer[3] == 0) {
                                            String scoreName = Magazine.scoreNames[this.number];
                                            String label = this.number == 3 ? scoreName + text("\u6570") : scoreName;
                                            this.game.showEventWith(197, label);
                                            return closeWith(1);
                                        }
                                        if (screenId == 85 && this.number == 3) {
                                            // For score 3 the gain is negative and is applied
                                            // immediately.
                                            magazine.scores[3] += resultBuffer[3];
                                            this.game.showEventWith(198, String.valueOf(-resultBuffer[3]));
                                            return closeWith(1);
                                        }
                                    }
                                } else if (phase == 3) {
                                    if (values[1] != 0) {
                                        values[1] = (values[1] + 1) % 5;
                                    }
                                    for (int i = particles.size() - 1; i >= 0; i--) {
                                        int[] point = (int[]) particles.elementAt(i);
                                        // Each point flies in from x -55 at 3 px per frame, about
                                        // 19 frames, and is counted when it arrives. A new one is
                                        // launched every 6 frames until all are out.
                                        point[0] += 3;
                                        if (point[0] >= 0) {
                                            particles.removeElementAt(i);
                                            values[0]++;
                                            values[1] = 1;
                                        }
                                    }
                                    timer = (timer + 1) % 6;
                                    if (timer == 1 && resultBuffer[2] < resultBuffer[3]) {
                                        resultBuffer[2]++;
                                        particles.addElement(new int[]{-55});
                                    }
                                    if (resultBuffer[2] >= resultBuffer[3] && particles.size() == 0 && values[1] == 0) {
                                        done = true;
                                    }
                                    if (input.isPressed(1048576) && done) {
                                        if (screenId == 78) {
                                            this.game.progress.flags[6] = staff.id;
                                            if (resultBuffer[0] == 1) {
                                                // The points are added only on the final confirm. A
                                                // success goes into the category and a failure into
                                                // score 3.
                                                magazine.scores[this.number] += resultBuffer[3];
                                                this.game.showEvent(Utils.random(5) + 380);
                                            } else {
                                                magazine.scores[3] += resultBuffer[3];
                                                this.game.showEvent(Utils.random(5) + 390);
                                            }
                                            Soldier walker = this.game.soldierOf(staff.id);
                                            if (resultBuffer[0] == 1) {
                                                walker.react(0);
                                            } else {
                                                walker.sulk(10);
                                            }
                                        } else if (screenId == 85) {
                                            magazine.scores[this.number] += resultBuffer[3];
                                        }
                                        return closeWith(1);
                                    }
                                }
                            }
                        } else if (screenId == 80) {
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            Item goods = this.game.items[values[row]];
                            if (input.isPressed(1048576)) {
                                int price = goods.price();
                                if (!this.game.canAfford((long) price)) {
                                    return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                }
                                this.game.pay((long) price, 6);
                                goods.addCount(1);
                                // A sold-out item is removed from the list.
                                if (!goods.isAvailable()) {
                                    values = Utils.removeAt(values, row);
                                    row = Game.min(row, values.length - 1);
                                }
                                this.game.showEventWith(186, goods.name);
                                try {
                                    this.game.runScript(goods.buyScript, true, null, null, 0);
                                } catch (Exception e) {}
                                // Three purchases in one visit end the shop.
                                this.number++;
                                if (this.number >= 3) {
                                    this.game.showEvent(185);
                                    return close();
                                }
                                this.game.showEvent(187);
                            } else {
                                if (Game.isCommand(3)) {
                                    this.game.showEvent(184);
                                    return close();
                                }
                                if (Game.isCommand(31)) {
                                    return open(new MenuScreen(69));
                                }
                            }
                        } else {
                            if (screenId != 81) {
                                return executeExtra();
                            }
                            if (this.child != null) {
                                if (this.child.result != -1) {
                                    return closeWith(1);
                                }
                                // An item used up by the child is removed from the list, and an
                                // empty list closes the screen.
                                if (this.game.items[values[row]].count() <= 0) {
                                    values = Utils.removeAt(values, row);
                                    row = Game.min(row, values.length - 1);
                                    if (values.length == 0) {
                                        return closeWith(1);
                                    }
                                }
                                this.child = null;
                            }
                            if (input.isRepeat(65536)) {
                                row = (row - 1 + values.length) % values.length;
                            } else if (input.isRepeat(262144)) {
                                row = (row + 1 + values.length) % values.length;
                            }
                            Item goods = this.game.items[values[row]];
                            if (input.isPressed(1048576)) {
                                // Flag 32 items need a current magazine. Flag 16 items need hired
                                // staff and, with flag 256, at least one of them free; they then
                                // pick a member in screen 83.
                                if (goods.hasFlag(32) && !this.game.hasMagazine()) {
                                    this.game.showEvent(245);
                                    return true;
                                }
                                if (goods.hasFlag(16)) {
                                    if (this.game.staffCount() == 0) {
                                        this.game.showEvent(243);
                                        return true;
                                    }
                                    if (goods.hasFlag(256)) {
                                        int available = 0;
                                        for (; n < this.game.staff.length; n++) {
                                            Staff member = this.game.staff[n];
                                            if (member.status == 2 && !member.isBusy()) {
                                                available++;
                                            }
                                        }
                                        if (available == 0) {
                                            this.game.showEvent(244);
                                            return true;
                                        }
                                    }
                                    this.child = new MenuScreen(83);
                                    this.child.item = goods;
                                    return open(this.child);
                                }
                                if (goods.type == 9) {
                                    this.game.playSe(26);
                                    // Type 9 sets progress flag 75 to 60.
                                    this.game.progress.flags[75] = 60;
                                    return closeWith(1);
                                }
                                if (goods.type == 11) {
                                    Partner visitor = Town.visitor();
                                    if (visitor != null) {
                                        Vector candidates = new Vector<>();
                                        for (; n < this.game.staff.length; n++) {
                                            if (this.game.staff[n].hasFlag(16)) {
                                                candidates.addElement(new Integer(n));
                                            }
                                        }
                                        // Needs at least one staff member with flag 16 while a
                                        // visitor is present.
                                        int pick = Utils.random(candidates.size());
                                        this.game.progress.flags[6] = (Integer) candidates.elementAt(pick);
                                        this.game.showEventWith(341, visitor.name);
                                        goods.addCount(-1);
                                        visitor.mood += 70;
                                        return closeWith(1);
                                    }
                                } else {
                                    this.game.runScript(goods.useScript, true, null, null, 0);
                                    if (goods.type == 5) {
                                        for (int i = 0; i < this.game.staff.length; i++) {
                                            Staff member = this.game.staff[i];
                                            if (member.status == 2) {
                                                // Type 5 fully restores every hired member.
                                                member.stamina = member.maxStamina(0);
                                                member.motivation = 99;
                                                member.energy = 600;
                                            }
                                        }
                                        goods.addCount(-1);
                                        this.game.showEvent(194);
                                        return closeWith(1);
                                    }
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return close();
                                }
                                if (Game.isCommand(38)) {
                                    Partner visitor = Town.visitor();
                                    if (visitor != null) {
                                        MenuScreen next = new MenuScreen(95);
                                        next.values = new int[]{visitor.id};
                                        return open(next);
                                    }
                                }
                            }
                        }
                    }
                } else if (timer >= 17) {
                    this.game.layout.items[40].stop();
                    if (input.isPressed(1048576)) {
                        return close();
                    }
                }
            } else {
                // 30 and 31: assign a staff member to the magazine work
                if (this.child != null) {
                    if (this.child.result == 0) {
                        Magazine.discard();
                        return close();
                    }
                    this.child = null;
                }
                if (tabs != null) {
                    if (input.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (input.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, tabs.length - 1);
                    }
                }
                if (input.isRepeat(65536)) {
                    row = (row - 1 + values.length) % values.length;
                }
                if (input.isRepeat(262144)) {
                    row = (row + 1 + values.length) % values.length;
                }
                if (input.isPressed(1048576)) {
                    Staff member = this.game.staff[values[row]];
                    // Flag 8 members charge a fee before they start. mode is charged as well, on
                    // top of that.
                    if (member.hasFlag(8)) {
                        int fee = member.fee();
                        if (!this.game.canAfford((long) fee)) {
                            return showMessage(text("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                        }
                        this.game.pay((long) fee, 1);
                    }
                    MenuScreen next = null;
                    if (screenId == 30) {
                        next = new MenuScreen(32);
                    } else if (screenId == 31) {
                        next = new MenuScreen(33);
                    }
                    next.magazine = magazine;
                    next.staff = member;
                    open(next);
                    this.game.pay((long) mode, 1);
                    if (screenId == 30) {
                        this.game.progress.flags[70] = member.id;
                    } else if (screenId == 31) {
                        this.game.progress.flags[71] = member.id;
                    }
                    return closeWith(1);
                }
                if (Game.isCommand(25)) {
                    return confirmCaution(text("\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u3092\u4e2d\u6b62\u3057\u307e\u3059"),
                            text("\u306f\u3044\t\u3044\u3044\u3048"));
                }
                if (Game.isCommand(3)) {
                    return close();
                }
            }
        } else if (input.isRepeat(262144)) {
            // Choice dialogs: up and down wrap over the labels, and confirm stores the index as
            // the result.
            cursor = (cursor + 1) % choiceLabels.length;
        } else if (input.isRepeat(65536)) {
            cursor = (cursor - 1 + choiceLabels.length) % choiceLabels.length;
        } else if (input.isPressed(1048576)) {
            if (screenId == 87) {
                // In screen 87 the first choice ends at once. Repeating the second one steps
                // through events at counts 2, 4, 7, 8 and 9, relabels the choice at 9, and ends at
                // 10.
                if (cursor == 0) {
                    manager.close();
                    this.game.showEvent(220);
                    return true;
                }
                if (cursor == 1) {
                    this.number++;
                    if (this.number == 2) {
                        this.game.showEvent(306);
                        return true;
                    }
                    if (this.number == 4) {
                        this.game.showEvent(307);
                        return true;
                    }
                    if (this.number == 7) {
                        this.game.showEvent(308);
                        return true;
                    }
                    if (this.number == 8) {
                        this.game.showEventArgs(309, formatMoney(1000L), new int[]{1000});
                        return true;
                    }
                    if (this.number == 9) {
                        this.game.showEvent(310);
                        choiceLabels[1] = text("\u559c\u3093\u3067");
                        return true;
                    }
                    if (this.number == 10) {
                        manager.close();
                        this.game.showEvent(220);
                        return true;
                    }
                    this.game.showEvent(219);
                    return true;
                }
            }
            this.result = cursor;
            manager.close();
            // Choice 0 of screen 18 opens the licence page in the matching language.
            if (screenId == 18 && this.result == 0) {
                if (isJapanese()) {
                    Browser.open("http://games.example/android/faq.html#licence");
                } else {
                    Browser.open("http://games.example/android/en/faq.html#licence");
                }
            }
        } else {
            if (Game.isCommand(3)) {
                manager.close();
            }
        }
        updateView();
        return true;
    }
}
