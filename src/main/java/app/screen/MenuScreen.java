package app.screen;

import app.Game;
import app.MathUtils;
import app.game.Badge;
import app.game.CityEvent;
import app.game.CityFacility;
import app.game.CityQuest;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Event;
import app.game.Expedition;
import app.game.Facility2;
import app.game.Facility;
import app.game.Item;
import ralrarex.android.util.Message;
import app.game.Mission;
import app.game.Notice;
import app.game.Partner;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;
import app.input.TextInput;
import app.region.LayoutSolver;
import app.region.PieceCache;
import app.viewer.InputHandler;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import map.Building2;
import map.Building;
import map.BuildingRecord;
import map.Tile;
import map.CommandBatch;
import map.Building;
import map.DialogManager;
import map.Magazine;
import map.Party;
import map.Cursor;
import map.DialogManager;
import map.Soldier;
import map.Tile;
import map.TileMap;
import map.Town;
import ralrarex.android.util.Message;
import map.Magazine;
import ralrarex.android.anim.Tween;
import ralrarex.android.data.PaletteFactory;
import ralrarex.android.gesture.GestureEvent;
import ralrarex.android.gesture.RegionStyle;
import ralrarex.android.math.trig.Trig;
import ralrarex.android.scene.Task;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Part;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ResourcePack;
import ralrarex.android.util.StringUtil;
import ralrarex.res.sound.SoundIds;
import ralrarex.urls.UrlConfig;

/**
 * A single scene class whose behaviour is chosen by screenId. The constructor argument sets
 * screenId, and execute() runs one frame for whichever screen this instance is. Child screens are
 * kept in this.pendingRequest and read back through their lastResult, focus, selectedRow, itemIds and flags fields on
 * the frame after they close. A return value of true keeps the scene running.
 */
public final class MenuScreen extends BaseScene {


    private static final int[][] layoutTable = { { 0, 0, 19, 0, 0 }, { 0, 3, 19, 0, 0 }, { 7, 3, 3, 1, 0 },
            { 0, 3, 3, 1, 0 }, { 0, 3, 3, 1, 0 }, { 0, 3, 3, 1, 0 }, { 0, 3, 3, 1, 0 }, { 11, 3, 3, 1, 0 },
            { 0, 3, 0, 1, 0 }, { 0, 3, 0, 1, 0 }, { 0, 0, 19, 0, 0 }, { 0, 3, 19, 0, 0 }, { 0, 3, 19, 0, 0 },
            { 0, 0, 19, 0, 0 }, { 0, 3, 19, 0, 0 }, { 0, 0, 19, 0, 0 }, { 0, 0, 19, 0, 0 }, { 0, 0, 19, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 8, 25, 13, 0, 0 }, { 0, 3, 13, 0, 0 },
            { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 25, 13, 0, 0 }, { 0, 25, 13, 0, 0 }, { 0, 0, 13, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 29, 0, 0, 0 }, { 0, 3, 0, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 33, 3, 13, 0, 0 }, { 25, 0, 13, 0, 0 }, { 25, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 },
            { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 35, 3, 13, 0, 0 }, { 0, 3, 13, 0, 1 }, { 22, 3, 13, 0, 1 },
            { 0, 3, 13, 0, 1 }, { 22, 3, 13, 0, 1 }, { 0, 3, 13, 0, 1 }, { 0, 0, 0, 0, 1 }, { 0, 3, 13, 0, 1 },
            { 0, 3, 13, 0, 1 }, { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 1 }, { 0, 3, 13, 0, 1 }, { 0, 3, 13, 0, 0 },
            { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 },
            { 0, 3, 13, 0, 0 }, { 0, 34, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 13, 0, 0 },
            { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 31, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 },
            { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 19, 0, 0 },
            { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 0, 13, 0, 0 }, { 0, 3, 13, 0, 0 },
            { 3, 3, 0, 1, 0 }, { 0, 3, 13, 0, 0 }, { 0, 3, 13, 0, 0 } };

    private static final String[] menuLabels = { getLabel("\uff7c\uff7d\uff83\uff91"),
            getLabel("\u30bb\u30fc\u30d6"), getLabel("\u8a2d\u5b9a\u5909\u66f4"),
            getLabel("\u904a\u3073\u65b9"), getLabel("\u30cf\u30a4\u30b9\u30b3\u30a2"),
            getLabel("\uff79\uff9e\uff70\uff91\u7d42\u4e86"),
            getLabel("\u7d9a\u304d\u304b\u3089"), getLabel("\u6700\u521d\u304b\u3089"),
            getLabel("\u524a\u9664\u3059\u308b"),
            getLabel("\uff80\uff72\uff84\uff99\u3078"), getLabel("\u8a18\u8005"),
            getLabel("\u8a18\u8005 "), getLabel("\u89e3\u96c7\u3059\u308b"),
            getLabel("\uff8a\uff9e\uff6f\uff78\uff85\uff9d\uff8a\uff9e\uff70"),
            getLabel("\u60c5\u5831"), getLabel("\u5236\u4f5c\u3059\u308b"),
            getLabel("\u6559\u80b2\u3059\u308b"),
            getLabel("\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f"),
            getLabel("\u96d1\u8a8c"), getLabel("\u3084\u308a\u76f4\u3057"),
            getLabel("\u3084\u308a\u76f4\u3057"), getLabel("\u884c\u52d5"),
            getLabel("\u9280\u884c\u8a2a\u554f"), getLabel("\u5ba3\u4f1d\u5e83\u544a"),
            getLabel("\u7d19\u9762\u69cb\u6210"), getLabel("\u63a2\u691c"),
            getLabel("\u62c5\u5f53\u5909\u66f4"),
            getLabel("\uff71\uff72\uff83\uff91\u4f7f\u7528"),
            getLabel("\u7814\u7a76\u5ba4"), getLabel("\u8a18\u8005\u4e00\u89a7"),
            getLabel("\u51fa\u7248\u60c5\u5831"), getLabel("\u8b70\u4f1a"),
            getLabel("\u5236\u4f5c\u72b6\u6cc1"),
            getLabel("\u53d7\u8cde\uff84\uff9b\uff8c\uff68\uff70"),
            getLabel("\u81ea\u793e"), getLabel("\u9280\u884c"),
            getLabel("\u96a3\u753a\u60c5\u5831") };

    public static final String headerText = getLabel("\u306f\u3044\t\u3044\u3044\u3048");

    /**
     * Ping-pong sequence 0..3..0 over eight steps. The ends repeat, so each extreme lasts two
     * steps.
     */
    private static int[] cycleOrder = { 0, 1, 2, 3, 3, 2, 1, 0 };

    /**
     * One entry per summary row, parallel to scoreWeights, summaryLabels and rowSpans. All four
     * have 12 entries and must stay the same length.
     */
    private static final int[] dayLengths = { 400, 400, 400, 400, 400,
            1000000, 400, 400, 400, 400, 400, 1000000 };

    /**
     * Weights are applied per summary row in the same order as summaryLabels. Negative entries
     * subtract from the score.
     */
    private static final double[] scoreWeights = { 0.03D, -0.05D, 30.0D,
            8.0D, 10000.0D, 1.0D, 0.003D, 550.0D, 2000.0D, 0.15D, 3500.0D, 1.0D };

    private static final String[] summaryLabels = { getLabel("\u6700\u7d42\u8cc7\u91d1  <0>"),
            getLabel("\u501f\u91d1      <0>"),
            getLabel("\u77e5\u8b58\uff83\uff9e\uff70\uff80  <0>"),
            getLabel("\u5b9a\u671f\u8cfc\u8aad  <0>"),
            getLabel("\u53d7\u8cde\uff84\uff9b\uff8c\uff68\uff70 <0>\u7a2e"),
            getLabel("\u5c0f\u8a08 <0>P"), getLabel("\u6700\u9ad8\u58f2\u4e0a  <0>\u90e8"),
            getLabel("\u7279\u96c6\uff83\uff70\uff8f   <0>\u7a2e"),
            getLabel("\u53d6\u6750\u5148    <0>\u7a2e"),
            getLabel("\u753a\u306e\u4eba\u53e3  <0>\u4eba"),
            getLabel("\u304a\u5e97\uff9a\uff8d\uff9e\uff99  <0>"),
            getLabel("\u5408\u8a08 <0>P !!") };

    /**
     * rowSpans has 12 entries, matching the larger count here.
     */
    private static final int[] columnCounts = { 6, 12 };

    private static final int[] rowSpans = { 2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1 };

    protected static final String[] categoryLabels = { getLabel("\u753b\u9762"),
            getLabel("\uff7d\uff8b\uff9f\uff70\uff84\uff9e"), getLabel("BGM"),
            getLabel("\u52b9\u679c\u97f3") };

    protected static final String[][] optionValues = { { getLabel("\u63cf\u753b\u512a\u5148"),
            getLabel("\u901f\u5ea6\u512a\u5148") },
            { getLabel("\u9ad8\u901f"), getLabel("\u666e\u901a") }, new String[0],
            new String[0] };

    /**
     * Each mask is a category number shifted left by 16. For example, 393216 is 6<<16, rising to
     * 9<<16. The masks are parallel to categoryLabels.
     */
    protected static final int[] keyMasks = { 393216, 458752, 524288, 589824 };

    /**
     * These four arrays run parallel to categoryLabels, one entry per category. Keep them the same
     * length when adding a category.
     */
    protected static final boolean[] categoryEnabled = { true, true, false, false };

    protected static final int[] keyOptionCounts = { 2, 2, 6, 6 };

    private static final int[] keyCodes = { 82, 75, 42 };

    private static int[] emptyInts = new int[0];

    private static int[] percentBuffer = new int[3];

    /**
     * The scratch buffers are static and shared by all instances. Their contents do not survive
     * between screens.
     */
    private static int[] scratch = new int[3];

    private static Object[] cacheObjects = new Object[3];

    public Facility bank;

    public Mission mission;

    public Quest quest;

    public int selected;

    public int[] itemIds;

    public int[] levels;

    public int[] levels2;

    public int[] bonusStats;

    public int[][] rows;

    public int[][] gridFlags;

    public int[][][] adSlots;

    public int[] bonusValues;

    public int[] modes;

    public int index2;

    public Vector bonuses;

    public Vector rowList;

    public Vector altList;

    public boolean[] flags;

    public BuildingRecord itemPalette;

    public int mode;

    public int cursorIndex;

    public int cursor;

    public int cooldown;

    public int selectedIndex;

    public int actionCode;

    public int funds;

    public int mode2;

    public boolean showHelp;

    public Object cursorPos2;

    public String title3;

    public String[] labels2;

    public int selectedRow;

    public int columnIndex;

    public Soldier soldier;

    public Student currentEntry;

    public Research item;

    public Magazine magazine;

    public CityFacility facility;

    public Event training;

    public Stage area;

    public Facility2 theme;

    public Rank rank;

    public Plot partnerTown;

    public CityZone zone;

    public Building2 shop;

    public CityUpgrade serial;

    public int index;

    public int count;

    public int focus;

    private int scrollOffset;

    private int cursor2;

    private int actionState;

    public int screenId;

    private int[] cursorPos;

    private int anchor;

    private int countB;

    private int layoutMode;

    private int animTick;

    public boolean alive;

    private int stateTick;

    private int progressTicks;

    private int[] assignments;

    private int[] amounts;

    private String[] labels;

    private int pageIndex;

    private SpriteSet[] widgets;

    private int phase;

    private String[] bonusLabels;

    private long[] limits;

    private long[] bonusValues2;

    private boolean confirmPending;

    private int heldDirection;

    private SpriteSet panel;

    private int repeatCount;

    private MenuScreen parent;

    private int parentSlot;

    public DialogManager dialogManager;

    public boolean active;

    public long lastTapTime;

    public boolean enabled;

    private TextBox textBox;

    private int[][] entries;

    private String[] choiceLabels;

    private int faceIndex;

    private boolean confirmed;

    private int[] resultBuffer;

    private int lineIndex;

    private int lineCount;

    private String caption;

    private int kind;

    private boolean[][] dirtyCells;

    private boolean[] changedFlags;



    /**
     * focus and speakerType start at -1, and layoutMode starts at 26. All constructors and
     * factories share these defaults.
     */
    public MenuScreen() {
        super(4);
        this.index = 0;
        this.count = 0;
        this.focus = -1;
        this.layoutMode = 26;
        this.speakerType = -1;
        this.alive = true;
    }



    public MenuScreen(int paramInt) {
        super(4);
        this.index = 0;
        this.count = 0;
        this.focus = -1;
        this.layoutMode = 26;
        this.speakerType = -1;
        this.screenId = paramInt;
        this.cursor2 = 0;
        this.alive = true;
    }


    public MenuScreen(int id, int anchorValue, int countBValue) {
        super(4);
        this.index = 0;
        this.count = 0;
        this.focus = -1;
        this.layoutMode = 26;
        this.speakerType = -1;
        this.screenId = id;
        this.anchor = anchorValue;
        this.countB = countBValue;
        this.cursor2 = 0;
        this.alive = true;
    }


    /**
     * Screen id 15, with the given value stored as the cursor.
     */
    public static MenuScreen forYear(int value) {
        MenuScreen menuScreen = new MenuScreen(15);
        menuScreen.cursor = value;
        return menuScreen;
    }


    /**
     * The child keeps a link back to this screen and the slot it fills there.
     */
    private MenuScreen createChild(int id, int anchorValue, int countBValue, int slot) {
        MenuScreen menuScreen = new MenuScreen(id, anchorValue, countBValue);
        menuScreen.parent = this;
        menuScreen.parentSlot = slot;
        return menuScreen;
    }


    public static MenuScreen fromTable(int messageId, String arg) {
        // The message is tab-separated. Field 0 is the column, 1 is speakerType, 2 is endType, 3 is
        // kind, and the rest are text lines. At least five fields are needed, because the first
        // line is shown at once.
        String template = Game.messageTable[messageId];
        Game game = Game.getInstance();
        String[] parts = StringUtil.split(
                arg != null ? game.format(template, arg) : template, "\t", true);
        int i = Integer.parseInt(parts[0]);
        // A column of -1 falls back to config value 6. If that is also -1, the column becomes 0.
        if (i == -1)
            i = game.record.ints[6];
        if (i == -1)
            i = 0;
        int j = Integer.parseInt(parts[1]);
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.caption = arg;
        menuScreen.screenId = 0;
        menuScreen.anchor = 0;
        menuScreen.countB = 0;
        menuScreen.cursor2 = 0;
        menuScreen.columnIndex = i;
        menuScreen.endType = Integer.parseInt(parts[2]);
        menuScreen.speakerType = j;
        menuScreen.kind = Integer.parseInt(parts[3]);
        // Only the text lines after the four header fields are kept for display.
        menuScreen.labels2 = new String[parts.length - 4];
        System.arraycopy(parts, 4, menuScreen.labels2, 0,
                parts.length - 4);
        menuScreen.lineIndex = 0;
        menuScreen.textBox = new TextBox();
        menuScreen.textBox.setSize(172.0F, 60.0F);
        menuScreen.textBox.setCharsPerSecond(3000);
        menuScreen.textBox
                .setColor(Graphics.rgb(7, 7, 7));
        menuScreen.textBox
                .setLineSpacing(4);
        menuScreen.textBox.setText(menuScreen
                .labels2[menuScreen.lineIndex]);
        return menuScreen;
    }


    public static MenuScreen create(int paramInt, String heading, String choices) {
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.screenId = paramInt;
        menuScreen.setupChoices(heading, choices);
        return menuScreen;
    }


    /**
     * Takes lines up to the first empty string. When a caption is given, the caller's array
     * entries are overwritten with the formatted text.
     */
    public static MenuScreen fromLines(int column, String[] lines, String arg) {
        Game game = Game.getInstance();
        Vector vector = new Vector();
        int i;
        for (i = 0; i < lines.length && lines[i].length() != 0; i++) {
            if (arg != null)
                lines[i] = game.format(lines[i], arg);
            vector.addElement(lines[i]);
        }
        // There is always at least one line, so labels2[0] exists for the text box.
        if (vector.size() == 0)
            vector.addElement("");
        // Uses the same column fallback as fromTable: -1 becomes config value 6, then 0.
        if (column == -1)
            column = game.record.ints[6];
        if (column == -1)
            column = 0;
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.caption = arg;
        menuScreen.screenId = 0;
        menuScreen.anchor = 0;
        menuScreen.countB = 0;
        menuScreen.cursor2 = 0;
        menuScreen.columnIndex = column;
        // kind -1 marks a screen built from lines rather than from a message-table entry.
        menuScreen.kind = -1;
        menuScreen.labels2 = new String[vector.size()];
        for (i = 0; i < vector.size(); i++)
            menuScreen.labels2[i] = (String) vector.elementAt(i);
        menuScreen.lineIndex = 0;
        int j = Graphics.rgb(7, 7, 7);
        String str = menuScreen.labels2[menuScreen.lineIndex];
        TextBox textBox = new TextBox();
        textBox.setSize(172.0F, 60.0F);
        textBox.setCharsPerSecond(3000);
        textBox.setColor(j);
        textBox.setLineSpacing(4);
        if (str != null)
            textBox.setText(str);
        menuScreen.textBox = textBox;
        return menuScreen;
    }


    /**
     * Keeps the selected row (third argument) inside a window of visible rows (second argument)
     * over a list of the given total (first argument). Nothing changes when the list is empty.
     */
    private void scrollTo(int total, int windowRows, int target) {
        if (total > 0) {
            // If the selection is below the window, scroll so that it becomes the last visible
            // row. For example, window 4 and selection 7 give offset 4.
            if (target >= this.scrollOffset + windowRows)
                this.scrollOffset = target - (windowRows - 1);
            if (target < this.scrollOffset)
                this.scrollOffset = target;
            // Pull the window back so it never runs past the end of a list that has shrunk. For
            // example, total 5, window 4 and offset 3 step down to offset 1. The loop stops at 0
            // when the list is shorter than the window.
            while (this.scrollOffset > 0 && total < this.scrollOffset + windowRows)
                this.scrollOffset--;
        }
    }


    // Collects the tiles near the given rectangle once, then draws those that overlap it.
    private void drawVisible(int screenX, int screenY, int left, int top, int right, int bottom) {
        gameData.beginFrame();
        gameData.tileMap.resetObjectState();
        // These are screen offsets applied to every tile drawn. They move the region's top-left
        // corner to the drawing origin.
        int i = screenX - left;
        int j = screenY - top;
        // The candidate list is built only on the first call and then reused. Later calls with a
        // different rectangle still filter from this first set. Set altList to null to force a
        // rebuild.
        if (this.altList == null) {
            this.altList = new Vector();
            for (int tileY = 0; tileY < gameData.tileMap.tiles.length; tileY++) {
                for (int tileX = 0; tileX < gameData.tileMap.tiles[tileY].length; tileX++) {
                    Tile tile = gameData.tileMap.tiles[tileY][tileX];
                    // Skips tiles with flag 16, blank tiles, and type ids 13 and 14. These are
                    // never added as candidates.
                    if (!tile.hasFlag(16) && tile.getType() != null) {
                        int b = tile.getTypeId();
                        if (b != 13 && b != 14) {
                            Item item = tile.getType();
                            // panelIndex packs a bank number and a sprite number. For example,
                            // 2005 selects bank 2, sprite 5.
                            int[] arrayOfShort = gameData.panelSprites[item.panelIndex / 1000].animations[item.panelIndex % 1000]
                                    .bounds(tile.getVariant());
                            // The candidate test stretches the sprite rect 60 pixels upward. This
                            // keeps tiles whose art rises above the region. The second pass below
                            // uses the exact rect.
                            if (ralrarex.android.geometry.MathUtils.rectsIntersect(
                                    tile.terrain + arrayOfShort[0],
                                    tile.elevation + arrayOfShort[1] - 60, arrayOfShort[2],
                                    arrayOfShort[3] + 60, left, top, right - left,
                                    bottom - top))
                                this.altList.addElement(tile);
                        }
                    }
                }
            }
        }
        for (int b = 0; b < this.altList.size(); b++) {
            Tile tile = (Tile) this.altList.elementAt(b);
            Item item = tile.getType();
            int[] arrayOfShort = gameData.panelSprites[item.panelIndex / 1000].animations[item.panelIndex % 1000]
                    .bounds(tile.getVariant());
            // This exact overlap test decides what is actually drawn each call.
            if (ralrarex.android.geometry.MathUtils.rectsIntersect(tile.terrain + arrayOfShort[0],
                    tile.elevation + arrayOfShort[1], arrayOfShort[2],
                    arrayOfShort[3], left, top, right - left,
                    bottom - top))
                drawItem(tile, i, j);
        }
    }


    private void drawItem(Tile paramTile, int offsetX, int offsetY) {
        // A tile belonging to a building is drawn from the building's own tile. That way every
        // cell of the building shares one position and type.
        Building building = paramTile.getBuilding();
        if (building != null)
            paramTile = building.tile;
        Item item = paramTile.getType();
        int i = paramTile.getVariant();
        int j = paramTile.terrain + offsetX;
        int k = paramTile.elevation + offsetY;
        int m = paramTile.getDepthOf(offsetY);
        // Items with attribute 128 take an extra offset from their building. This path reads the
        // building without a null check, so such items must belong to one. The vertical part of
        // the offset is scaled by 100 to match the depth units used below.
        if (item.hasFlag(128)) {
            int[] arrayOfInt = building.getOffsetFor(0);
            j += arrayOfInt[0];
            k += arrayOfInt[1];
            m += arrayOfInt[1] * 100;
        }
        Part[] arrayOfPart = item.getConfig().getParts(i,
                4);
        for (int b = 0; b < arrayOfPart.length; b++) {
            Part part = arrayOfPart[b];
            int n = part.depth;
            // Parts on items with attribute 2, or with depth at or below -99900, are moved 100400
            // further in depth. For example, a part depth of -99950 becomes 450.
            int depth = !item.hasFlag(2) && n > -99900 ? n : n + 100400;
            // The sprite key is groupId*10000 + y*100 + x. For example, group 3 at x 7, y 12 gives
            // 31207. It stays unique only while x and y are below 100. The last argument packs the
            // part type into bits 16 and up and the subtype into bits 8 to 15.
            int spriteHandle = gameData.addSprite(3, 6, item.type * 10000 + paramTile.y * 100 + paramTile.x, depth + m,
                    item.panelIndex, i, j, k, 0, (part.type << 16) | (part.getSubType() << 8));
            // The attached piece uses y scaled by 100, the same units as the depth offset above.
            if (part.attachment != null)
                LayoutSolver.addPiece(3, j,
                        k * 100, part.attachment, spriteHandle);
            // With several parts, the building keeps the sprite handle of the last part added.
            if (building != null)
                building.level = spriteHandle;
        }
    }


    private void drawPanel(Graphics paramGraphics, int paramInt) {
        drawMenuList(paramGraphics, paramInt, true);
    }


    private void drawPanelAt(Graphics paramGraphics, int x, int y, int value) {
        gameData.drawNumber(paramGraphics, 32,
                value, x, y, 2, 4);
    }


	// ==================== フィールド ====================


	// 描画関連
	private int fontSize;

	private int blinkCount;


	public int selection;

	public int subSelection;


	private void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
		gameData.drawBox(g, x, y, w, h, color);
	}


	// マップの一部を指定範囲に描画
	private void drawMapView(Graphics g, int x, int y, int left, int top, int right, int bottom) {
		long time = System.currentTimeMillis();
		int viewWidth = right - left;
		int viewHeight = bottom - top;
		gameData.prepareMap();
		long time2 = System.currentTimeMillis();

		g.setColor(0, 0, 0);
		// The black fill is 1 px larger on every side than the clip, which leaves a border around
		// the view.
		g.fillRect(x - 1, y - 1, viewWidth + 2, viewHeight + 2);
		g.setClip((float) x, (float) y, (float) viewWidth, (float) viewHeight);

		int[] coords = gameData.mapLayer.animations[0].getFrame(0, 0);
		long time3 = System.currentTimeMillis();

		// Centers the map horizontally using the width of the first part's frame, and drops it by
		// a quarter of that width. Scrolling by left and top shifts the origin in the opposite
		// direction.
		int drawX = x - left - coords[4] / 2 + 8;
		int drawY = coords[4] / 4 + (y - top);
		// Filtering is turned off for the map tiles and then restored in finally, so an exception
		// while drawing cannot leave it changed.
		boolean restore = g.isFiltering();
		g.setFiltering(false);

		try {
			gameData.groundLayer.draw(g, drawX, drawY, 0);
			long time4 = System.currentTimeMillis();

			gameData.mapLayer.draw(g, drawX, drawY, 0);
			long time5 = System.currentTimeMillis();

			gameData.drawOverlay(g);
			long time6 = System.currentTimeMillis();
		} finally {
			g.setFiltering(restore);
		}
		g.resetClip();
	}


	private void drawRateIcons(Graphics g, int x, int y, CityFacility facility, CityUpgrade upgrade) {
		if (facility == null && upgrade == null) return;

		// Facility gender rates take priority when both are given. Index 0 is drawn with the
		// gender labels, index 1 with the age labels.
		int[] values = (facility != null) ? facility.genderRates : upgrade.sizes;

		for (int i = 0; i < 2; i++) {
			int[] column = gameData.columnBounds(x, 120, 10, i, 2);
			int colorIdx = 0;
			int count = 0;

			if (i == 0) {
				if (values[i] == 0) continue;
				// The sign picks the label and color: a non-negative value uses slot 1, a negative
				// one slot 0. The absolute value is the number of icons drawn, and 0 draws
				// nothing.
				colorIdx = (values[i] >= 0) ? 1 : 0;
				count = Math.abs(values[i]);
				g.setColor(CityFacility.genderColors[colorIdx]);
				g.drawString(Font.of("10,,+1"), getLabel(CityFacility.genderNames[colorIdx]), column[0], y);
			} else {
				if (values[i] == 0) continue;
				colorIdx = (values[i] >= 0) ? 1 : 0;
				count = Math.abs(values[i]);
				g.setColor(CityFacility.ageColors[colorIdx]);
				g.drawString(Font.of("10,,+1"), getLabel(CityFacility.ageNames[colorIdx]), column[0], y);
			}

			// Centers count icons spaced 9 px apart to the left of the column's right edge. For
			// example, with 3 icons the row starts 9 px further left. Languages other than the
			// default shift the icons 6 px right.
			int offset = column[1] - 8 - 9 - (count - 1) * 9 / 2;
			for (int j = 0; j < count; j++) {
				gameData.icons.draw(g, offset + (isPortrait() ? 0 : 6) + j * 9, y, 35, 11);
			}
		}
	}


	// 行リスト
	private void drawMenuList(Graphics g, int x, boolean y) {
		// Each row is 25 px, plus 3 px of border. Three entries give 78 px. The x argument picks
		// the panel width and must be 0, 1 or 2.
		int listHeight = entries.length * 25 + 3;
		int panelWidth = keyCodes[x];

		int offsetX = 0;
		// The panel is shifted left or up so it stays inside the screen, measured against the
		// current graphics offset. For type3 93 it is always pinned to the bottom edge.
		if (g.getOriginX() + panelWidth > uiManager.getWidth()) {
			offsetX = uiManager.getWidth() - panelWidth - g.getOriginX();
		}
		int offsetY = 0;
		if (g.getOriginY() + listHeight > uiManager.getHeight()) {
			offsetY = uiManager.getHeight() - listHeight - g.getOriginY();
		}
		if (screenId == 93) {
			offsetY = uiManager.getHeight() - listHeight - g.getOriginY();
		}

		// 背景
		g.setColor(43, 43, 43);
		// index1 scales the panel in thirds, so 3 is full size and smaller values draw the panel
		// partly opened. The same factor drives the row sprite scale as per-mille (3 gives 1000).
		g.fillRect(offsetX, offsetY, blinkCount * panelWidth / 3, blinkCount * listHeight / 3);

		g.setColor(59, 93, 133);
		g.fillRect(offsetX, offsetY, (panelWidth - 1) * blinkCount / 3, (listHeight - 1) * blinkCount / 3);

		g.setColor(43, 43, 43);
		g.fillRect(offsetX, offsetY, (panelWidth - 1) * blinkCount / 3, 0f);

		for (int i = 0; i < entries.length; i++) {
			int[] entry = entries[i];
			int scale = blinkCount * 1000 / 3;

			// Each panel width has two row images: even for normal, odd for the cursor row.
			int imageIndex = x * 2;
			if (i == cursor2) imageIndex += 1;

			this.gameData.drawIcon(g, offsetX + 1, offsetY + 1 + i * 25, this.gameData.icons.animations[17],
				imageIndex, this.gameData.icons.animations[17].bounds(imageIndex)[2] * scale / 1000, this.gameData.icons.animations[17].bounds(imageIndex)[3] * scale / 1000);

			int textX = offsetX + 10;
			if (x == 0) textX += 10;

			int rowY = offsetY + 5 + i * 25;
			int textY = rowY + 4;
			int labelX;

			if (screenId == 2) {
				// Maps entry kinds to icon slots 0 to 6. Any other kind falls back to slot 0.
				int iconId = 0;
				if (entry[0] == 18) iconId = 0;
				if (entry[0] == 10) iconId = 1;
				if (entry[0] == 25) iconId = 2;
				if (entry[0] == 31) iconId = 3;
				if (entry[0] == 21) iconId = 4;
				if (entry[0] == 14) iconId = 5;
				if (entry[0] == 0) iconId = 6;

				if (layoutMode == 26) {
					Game.drawIcon(g, textX - 17, rowY - 1, this.gameData.icons.animations[13], iconId, 20, 20);
				} else {
					Game.drawIcon(g, textX - 16, rowY + 0, this.gameData.icons.animations[13], iconId, 17, 17);
				}

				labelX = offsetX + panelWidth / 2 + 9;

				InputHandler.addRegion(g, 8, offsetX, offsetY + i * 25, panelWidth, 25, 0x20000 | i);
			} else {
				if (screenId == 8) labelX = textX - 4;
				else if (screenId == 93) labelX = textX - 6;
				else labelX = textX;

				InputHandler.addRegion(g, 9, offsetX, offsetY + i * 25, panelWidth, 25, 0x20000 | i);
			}

			if (i == cursor2) textY -= 1;

			// Entries whose second value is 0 are greyed out whether or not the cursor is on them.
			if (entry[1] == 0) g.setColor(Graphics.rgb(128, 128, 128));
			else if (i != cursor2) g.setColor(Graphics.rgb(0, 0, 0));
			else g.setColor(Graphics.rgb(255, 255, 255));

			if (screenId == 2) {
				g.drawString(Font.of("11,,"), menuLabels[entry[0]], labelX, textY, 2);
			} else {
				g.drawString(Font.of("11,,"), menuLabels[entry[0]], labelX, textY);
			}

			// 新着マークを出すかどうか
			boolean flag = false;

			// Each entry kind checks its own source. Kind 21 checks research, tasks, facilities
			// and more, so one badge stands for all of them. Every loop stops as soon as flag
			// becomes true.
			if (entry[0] == 28 || entry[0] == 21) {
				int[] ids = this.gameData.getResearchIndices();
				for (int j = 0; j < ids.length && !flag; j++) {
					flag = this.gameData.items[ids[j]].isNew;
				}
			}

			if (entry[0] == 23 || entry[0] == 21) {
				for (int j = 0; j < this.gameData.zones.length && !flag; j++) {
					if (this.gameData.zones[j].state == 1) flag = this.gameData.zones[j].isNew;
				}
			}

			if (entry[0] == 27 || entry[0] == 21) {
				for (int j = 0; j < this.gameData.items.length && !flag; j++) {
					Research research = this.gameData.items[j];
					if (research.state == 1 && research.kind == 0 && research.hasFlag(2) && research.getRemaining() > 0) {
						flag = this.gameData.items[j].isNew;
					}
				}
			}

			if (entry[0] == 22 || entry[0] == 21) {
				for (int j = 0; j < this.gameData.banks.length && !flag; j++) {
					Facility facility = this.gameData.banks[j];
					if (facility.state == 1 && (!facility.hasFlag(2) || facility.remainingTime <= 0L && facility.startTime <= 0L)) {
						flag = facility.isNew;
					}
				}
			}

			if (entry[0] == 10 || entry[0] == 12) {
				for (int j = 0; j < this.gameData.students.length && !flag; j++) {
					Student student = this.gameData.students[j];
					if (student.state == 2) flag = student.isNew;
				}
			}

			if (entry[0] == 10 || entry[0] == 16) {
				for (int j = 0; j < this.gameData.events.length && !flag; j++) {
					Event event = this.gameData.events[j];
					if (event.state == 1) flag = event.isNew;
				}
			}

			if (entry[0] == 10 || entry[0] == 11) {
				for (int j = 0; j < this.gameData.recruits.length && !flag; j++) {
					CityQuest cityQuest = this.gameData.recruits[j];
					if (cityQuest.state == 1) flag = cityQuest.isNew;
				}
			}

			if (entry[0] == 25) {
				for (int j = 0; j < this.gameData.stages.length && !flag; j++) {
					Stage stage = this.gameData.stages[j];
					if (stage.state == 1) {
						// Only stage slots up to the current rank are checked, and never past
						// getStageCount(). With rank 2 and 5 stages, that is slots 0, 1 and 2.
						for (int k = 0; k <= stage.rank && k < stage.getStageCount() && !flag; k++) {
							flag = stage.unlocked[k];
						}
					}
				}
			}

			if (entry[0] == 14 || entry[0] == 36) {
				for (int j = 0; j < this.gameData.zones.length && !flag; j++) {
					if (this.gameData.zones[j].state == 1) flag = this.gameData.zones[j].isNew;
				}
			}

			if (entry[0] == 14 || entry[0] == 33) {
				for (int j = 0; j < this.gameData.zones.length && !flag; j++) {
					if (this.gameData.zones[j].state == 1) flag = this.gameData.zones[j].isNew;
				}
			}

			if (entry[0] == 14 || entry[0] == 29) {
				for (int j = 0; j < this.gameData.students.length && !flag; j++) {
					if (this.gameData.students[j].state == 2) flag = this.gameData.students[j].isNew;
				}
			}

			if (entry[0] == 31) {
				for (int j = 0; j < this.gameData.zones.length && !flag; j++) {
					CityZone zone = this.gameData.zones[j];
					if (zone.state == 1 && zone.isNew) {
						// A zone needing ripe (flag 4, merge) or growing (flag 8, exchange) plots gets
						// no badge while there are none. In that case continue moves on to the
						// next zone.
						if (zone.hasFlag(4)) {
							int count = 0;
							for (int k = 0; k < this.gameData.plots.length; k++) {
								if (this.gameData.plots[k].isRipe()) count++;
							}
							if (count == 0) continue;
						}
						if (zone.hasFlag(8)) {
							int count = 0;
							for (int k = 0; k < this.gameData.plots.length; k++) {
								if (this.gameData.plots[k].isGrowing()) count++;
							}
							if (count == 0) continue;
						}
						flag = true;
						break;
					}
				}
			}

			if (flag) {
				this.gameData.icons.draw(g, textX - 18, rowY - 1, 19);
			}

			if (i == cursor2 && y) {
				if (Game.isActive(this)) {
					int pad = 0;
					if (x == 2) pad = 3;
					int arrowX = offsetX;
					if (screenId == 9) arrowX -= 8;

					// Panels placed at x 120 or more get the arrow on their left side. Others get
					// it past their right edge.
					if (offsetX >= 120) {
						Animation arrow = this.gameData.icons.animations[4];
						arrow.draw(g, arrowX - 2, rowY + 8, this.gameData.icons.images);
					} else {
						Animation arrow = this.gameData.icons.animations[3];
						arrow.draw(g, pad + (1 + arrowX + panelWidth + 1), rowY + 8, this.gameData.icons.images);
					}
				}
			}
		}
	}


	private void drawText(Graphics g, String text, int x, int y, int color, boolean shadow, boolean border) {
		gameData.drawText(g, text, x, y, color, shadow, border, this, fontSize);
	}


	// スクロール用のタッチ領域を登録
	private static void addScrollArea(Graphics g, int[] rect, int total, int visible, int kind) {
		// The bar is 3 px wide at the right edge (rect[7] + 2). Its height spans rect[6] to
		// rect[8], minus 2 px.
		InputHandler.addRegion(g, 12, rect[7] + 2, rect[6] + 1, 3, rect[8] - rect[6] - 2 + 0, 262144,
			RegionStyle.ofValues(new int[]{total, visible, kind}));
	}


	private void drawStudentList(Graphics g, int[] rect, int mode, int[] indices) {
		drawStudentListRows(g, rect, mode, indices, 7, null);
	}


	private void drawStudentListRows(Graphics g, int[] rect, int mode, int[] indices, int max, boolean[] marked) {
		int rightX = rect[9] + 10;

		// The scroll area reports the total row count and the visible row count, so the scrollbar
		// covers indices.length rows, max at a time.
		addScrollArea(g, rect, indices.length, max, 131072);

		int minY = rect[6] - 16;
		g.setColor(60, 100, 200);

		if (mode == 0) {
			g.drawString(Font.of("10,,+1"), getLabel("名前"), rightX + 20, minY);
			g.drawString(Font.of("10,,+1"), getLabel("職業"), rightX + 55, minY);
			this.gameData.icons.drawAligned(g, rect[7] - 70, minY + 4, 14, 4, 2);
			g.drawString(Font.of("10,,+1"), getLabel("年俸"), rect[7] - 10, minY, 4);
		} else if (mode == 1) {
			g.drawString(Font.of("9,-3,+2"), getLabel("名前"), rightX + 20, minY);

			for (int i = 0; i < Student.stepValues.length; i++) {
				int statIdx = Student.stepValues[i];
				if (!isPortrait() && statIdx == 1) {
					// The column spacing is 34 px in the default language. Otherwise it is 40 px
					// for stat 1 and 42 px for the other stats. The value rows below always use 34
					// px.
					g.drawString(Font.of("9,+10,+2"), getLabel(Student.statNames[statIdx]), (rect[7] - 10 + 5) + (i - Student.stepValues.length + 1) * (34 + (isPortrait() ? 0 : 6)), minY, 4);
				} else {
					g.drawString(Font.of("9,+10,+2"), getLabel(Student.statNames[statIdx]), (rect[7] - 10 + 5) + (i - Student.stepValues.length + 1) * (34 + (isPortrait() ? 0 : 8)), minY, 4);
				}
			}
		} else if (mode == 2) {
			g.drawString(Font.of("10,,+1"), getLabel(Student.statNames[4]), rect[7] - 65 + 6, minY, 4);
			g.drawString(Font.of("10,,+1"), getLabel("費用"), rect[7] - 10, minY, 4);
		}

		int rowY = rect[6] + 9;

		// Draws at most max rows starting at listOffset, and stops early when indices runs out, so
		// an empty indices draws only the headers. Each row is 16 px tall, starting 9 px below
		// rect[6].
		for (int i = scrollOffset; i < scrollOffset + max; i++) {
			if (i >= indices.length) break;

			Student student = this.gameData.students[indices[i]];

			if (cursor2 == i) {
				int right = rect[7] - 10 + 1;
				g.setColor(Game.COLOR_CURSOR);
				g.fillRectCorners(rightX + 20 - 1, rowY - 1, right, rowY + 12 + 1);
			}

			InputHandler.addRegion(g, 11, rightX - 1, rowY - 1, rect[7] - 10 - rightX + 2, 14, 0x20000 | i);

			// The clip starts 16 px above the character's baseline (rowY + 13), so the sprite
			// cannot bleed upward into the previous row. Its size is fixed at 240 regardless of
			// rect.
			g.setClip(0.0F, rowY + 13 - 16, 240.0F, 240.0F);
			// When marked is non-null, it is indexed by the list position i, not by the student
			// index, so it must be at least as long as indices.
			if (marked != null && marked[i]) {
				this.gameData.drawCharacter(g, rightX + 7, rowY + 13, 1, 0, student.recordId, 576);
				this.gameData.icons.draw(g, rightX - 12, rowY, 78, 0);
			} else {
				this.gameData.drawCharacter(g, rightX + 7, rowY + 13, 1, 0, student.recordId);
			}
			g.resetClip();

			if (cursor2 == i) {
				g.setColor(Game.COLOR_SELECTED);
			} else {
				g.setColor(Game.textColor);
			}

			if (cursor2 == i) {
				g.setColor(Game.COLOR_SELECTED);
			} else {
				g.setColor(Game.textColor);
			}

			if (mode == 0) {
				Expedition expedition = student.getSelected();
				g.drawString(Font.of("10,,+1"), student.category, rightX + 20, rowY);
				g.drawString(Font.of("10,,+1"), expedition.name, rightX + 55, rowY);
				this.gameData.drawLevel(g, rect[7] - 70, rowY, student.getSelectedCount(), 2);
				// Salaries are shown in ten-thousands, right-aligned to rect[7] - 10.
				g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) student.amount), rect[7] - 10, rowY, 4);
			} else if (mode == 1) {
				g.drawString(Font.of("10,,+1"), student.category, rightX + 20, rowY);

				for (int j = 0; j < Student.stepValues.length; j++) {
					int statIdx = Student.stepValues[j];
					g.drawNumber(Font.of("10,,+1"), student.calcValue(statIdx), rect[7] - 10 + (j - Student.stepValues.length + 1) * 34, rowY);
				}
			} else if (mode == 2) {
				g.drawString(Font.of("10,,+1"), student.name, rightX + 20, rowY);
				g.drawNumber(Font.of("10,,+1"), student.calcValue(4), rect[7] - 65, rowY);
				g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) student.getLimit()), rect[7] - 10, rowY, 4);
			}

			// カーソル行の矢印
			if (Game.isActive(this) && cursor2 == i && itemIds.length > 0 && itemIds[cursor2] > -10) {
				this.gameData.icons.animations[4].draw(g, rightX - 12, rowY + 6, this.gameData.icons.images);
			}

			rowY += 16;
		}
	}


    public int row;


    //=========================================================================
    // Static initializer
    //=========================================================================
    static
    {
        percentBuffer = new int[3];
    }


    //=========================================================================
    // Private methods
    //=========================================================================

    /**
     * Draws the counts per age group and gender with their bars, the total,
     * and the change of the total from last year.
     */
    private void drawStats(Graphics g, int[] layout, boolean drawFlag)
    {
        int x = layout[9] + 10;
        int rowY = layout[6] - 16;
        int totalH = layout[10] - 20;

        if (!isPortrait())
        {
            String title = formatLabelPadded("<0>の定期購読", gameData.record.strings[0]);
            TextBox.drawWrapped(g, title, layout[9], rowY - 2,
                totalH, 16.0F, Graphics.rgb(30, 30, 30), 4, 33);
        }
        else
        {
            g.setColor(30, 30, 30);
            g.drawString(
                formatLabelPadded("<0>の定期購読", gameData.record.strings[0]),
                layout[9] + 5, rowY);
        }

        int sum = MathUtils.sum(gameData.stats);
        if (phase == 2)
        {
            sum += MathUtils.sum(itemIds);
        }
        g.setColor(30, 30, 30);
        g.drawNumber(sum, layout[7] - 5 + (isPortrait() ? 0 : 5), rowY);

        int y = layout[6] + 8;

        for (int idx = -1; idx < 5; idx++)
        {
            if (idx >= 0)
            {
                g.setColor(60, 100, 200);
                g.drawString(getLabel(Student.ageGroupNames[idx]), x, y);
            }
            for (int j = 0; j < 2; j++)
            {
                int[] cols = gameData.columnBounds(x + 40, layout[7] - 5, 5, j, 2);
                if (idx == -1)
                {
                    // Header row
                    gameData.icons.draw(g, cols[2] - 22, y + 12, 98,
                        j);
                    g.setColor(60, 100, 200);
                    if (!isPortrait())
                    {
                        g.drawString(Font.of(",-8,"), getLabel(Student.genderNames[j]),
                            cols[2], y, 1);
                    }
                    else
                    {
                        g.drawString(Student.genderNames[j], cols[2], y, 2);
                    }
                }
                else
                {
                    int k = idx * 2 + j;
                    int valX = cols[0] + 18;
                    if (screenId == 35)
                    {
                        if (phase == 0)
                        {
                            // Changes only, shown during two spans of the animation
                            if (itemIds[k] != 0)
                            {
                                if ((8 <= timer && timer <= 18) || (28 <= timer && timer <= 48))
                                {
                                    String dstr = String.valueOf(itemIds[k]);
                                    if (itemIds[k] > 0) dstr = "+" + dstr;
                                    if (itemIds[k] > 0)
                                    {
                                        g.setColor(0, 0, 255);
                                    }
                                    else
                                    {
                                        g.setColor(255, 0, 0);
                                    }
                                    g.drawString(dstr, valX, y, 4);
                                }
                            }
                        }
                        else if (phase == 1 || phase == 2)
                        {
                            // Values with the changes applied
                            if (itemIds[k] > 0)
                            {
                                g.setColor(0, 0, 255);
                            }
                            else if (itemIds[k] < 0)
                            {
                                g.setColor(255, 0, 0);
                            }
                            else
                            {
                                g.setColor(30, 30, 30);
                            }
                            int yyy = y;
                            if (phase == 1)
                            {
                                yyy += 12 - Game.min(timer, 12);
                            }
                            g.setClip(0.0F, (float)y, 240.0F, 12.0F);
                            g.drawNumber(gameData.stats[k] + itemIds[k],
                                valX, yyy);
                            g.resetClip();
                        }
                    }
                    else
                    {
                        g.setColor(30, 30, 30);
                        g.drawNumber(gameData.stats[k], valX, y);
                    }

                    valX += 2;
                    int n = gameData.stats[k];
                    if (screenId == 35 && phase == 2)
                    {
                        n += itemIds[k];
                    }
                    if (n > 0)
                    {
                        int maxWidth = cols[1] - valX;
                        int max = 999;
                        int min = 1;
                        int barValue = n;
                        int barW = Tween.interpolate(
                            min, maxWidth, max, barValue, 0);
                        g.setColor(0, 0, 0);
                        g.fillRect(valX, y + 1, barW, 10.0F);
                        barW--;
                        if (barW > 0)
                        {
                            g.setColor(60, 100, 200);
                            g.fillRect(valX, y + 1, barW, 9.0F);
                        }
                    }
                }
            }

            y += 20;
        }

        y = layout[8] + 4;
        g.setColor(60, 100, 200);
        g.drawString(
            getLabel("昨年からの全体の伸び率"),
            layout[9] + 10, y);

        int total = sum - gameData.record.ints[28];
        g.setColor(30, 30, 30);
        if (total < 0) g.setColor(255, 0, 0);
        g.drawString(total < 0 ? "-" : "+",
            layout[7] - 14 - 32 - 6, y, 4);
        g.drawString(formatLabel("<0>人", Math.abs(total)),
            layout[7] - 14, y, 4);

        if (showHelp)
        {
            gameData.icons.draw(g, layout[7] - 5, layout[2] - 3, 40);
            gameData.icons.animations[40].advance();
        }

        if (drawFlag)
        {
            InputHandler.registerFullScreen();
        }
    }


    /**
     * Computes two rates for the quest at the given level, each kept within 5..95
     * (the second one becomes 100 at the top), and a flag for the first rate:
     * -1 at the bottom, 1 at the top, else 0.
     *
     * @return the shared buffer {first rate, second rate, flag}
     */
    private int[] computeRates(Quest quest, int level)
    {
        int adj = 150 * Game.max(level - 5, 0) / 100;
        int[] rt = percentBuffer;

        int a = gameData.baseScore() + adj;
        int reward = quest.computeReward();
        int min = Game.max(reward - (reward / 5 + 30), 0);
        int max = Game.max(reward + (reward / 10 + 20), 0);
        int n = (a - min) * 100 / (max - min);
        n = Game.clamp(level < 5 ? n * Tween.interpolate(75, 100, 5, level, 0) / 100 : n, 5, 95);
        if (min - 20 <= n)
        {
            n = Game.max(n, 5);
        }

        rt[0] = n;

        n = 0;

        if (rt[0] <= 5)
        {
            n = -1;
        }
        else if (rt[0] >= 95)
        {
            n = 1;
        }

        rt[2] = n;

        int medium = 0;
        if (gameData.record.ints[36] == 0)
        {
            medium = 30;
        }
        else
        {
            if (gameData.record.ints[37] == 1) medium += 5;
            if (gameData.record.ints[37] == 2) medium += 7;
            if (gameData.record.ints[37] == 3) medium += 10;
        }

        a = medium + (adj + gameData.baseScore());
        reward = quest.computeReward();
        min = Game.max(reward - (reward / 5 + 30), 0);
        max = Game.max(reward + (reward / 10 + 20), 0);
        n = (a - min) * 100 / (max - min);

        n = Game.clamp(level < 5 ? n * Tween.interpolate(75, 100, 5, level, 0) / 100 : n, 5, 95);
        rt[1] = n;
        if (min - 20 <= rt[1])
        {
            rt[1] = Game.max(rt[1], 5);
        }

        if (rt[1] >= 95) rt[1] = 100;

        return rt;
    }


    /**
     * Lays out a cell through Session, passing this screen and its tick.
     */
    private int[] layoutCell(Font comp, Graphics g, String str, int key, int val, int off, boolean defaultTabW, int title, boolean shift)
    {
        return gameData.layoutText(comp, g, str, key, val, off, defaultTabW, title, shift, this, animTick);
    }


    /**
     * Lays out a cell through Session, passing this screen and its tick.
     */
    private int[] layoutCellAt(Font comp, Graphics g, String str, int key, int val, int off, boolean defaultTabW, boolean shiftChar)
    {
        return gameData.layoutText(comp, g, str, key, val, off, defaultTabW, 1, shiftChar, this, animTick);
    }


    /**
     * Lays out a cell with the default offset 4 and value 1.
     */
    private int[] layoutCellSimple(Font comp, Graphics g, String str, int key, int val, boolean useMini, boolean shiftChar)
    {
        return layoutCell(comp, g, str, key, val, 4, useMini, 1, shiftChar);
    }


    /**
     * Lays out text through Session, passing this screen and its tick.
     */
    private int[] layoutText(Graphics g, String str, int key, int off, int val, boolean title, int useMini, boolean shiftChar)
    {
        return gameData.layoutText(g, str, key, off, val, title, useMini, shiftChar, this, animTick);
    }


    /**
     * Lays out text with the default value 2 and 1.
     */
    private int[] layoutTextSimple(Graphics g, String str, int key, int val, boolean title, boolean shiftChar)
    {
        return layoutText(g, str, key, val, 2, title, 1, shiftChar);
    }


    /**
     * Creates the text screen (id 14) for the given message and name.
     */
    public static MenuScreen create(int cubNum, String squadName)
    {
        Game app = Game.getInstance();

        String postfix = app.format(Game.messageTable[cubNum], squadName);
        MenuScreen obj = new MenuScreen();
        obj.screenId = 14;
        obj.anchor = 0;
        obj.countB = 0;
        obj.cursor2 = 0;
        obj.title3 = postfix;
        obj.textBox = new TextBox();
        obj.textBox.setSize(146.0f, 106.0f);
        if (!isPortrait())
        {
            obj.textBox.setMargin(8);
            obj.textBox.setIndent(10);
        }
        else
        {
            obj.textBox.setMargin(6);
        }
        obj.textBox.setColor(
            Graphics.rgb(37, 35, 54));
        obj.textBox.setText(postfix);
        obj.textBox.layout();
        obj.selectedRow = 0;
        int height = obj.textBox.getHeight();
        height += !isPortrait() ? 8 : 6;
        int rowCount = height / 18;
        rowCount += 5;
        obj.lineCount = rowCount / 6;

        return obj;
    }


    /**
     * Loads the image for the given slot, releasing any other loaded image.
     */
    private void loadImage(int tmpk)
    {
        int tmp = assignments[tmpk];
        if (widgets[tmp] == null)
        {
            for (int i = 0; i < widgets.length; i++)
            {
                if (widgets[i] != null) widgets[i].release();
                widgets[i] = null;
            }
            widgets[tmp] = new SpriteSet("img" + tmp + ".inf", "seb" + tmp + ".inf");
            widgets[tmp].load(PaletteFactory.create(1, 2));

            stateTick = 0;

            if (amounts != null)
            {
                for (int i = 0; i < amounts.length; i++)
                {
                    amounts[i] = 0;
                }
            }

            if (screenId == 10)
            {
                if (tmp == 0) pageIndex = 8;
                if (tmp == 7) pageIndex = 8;
                if (tmp == 5) pageIndex = 8;
                if (tmp == 1) pageIndex = 9;
            }
        }
    }


    private int elapsedTicks;


    public int speakerType;


    private void drawScreen(Graphics g) {
    	// Nothing is drawn while the scene is marked alive or while cursor is positive.
    	if (this.alive || this.cursor > 0) return;
    	// Draw only while this scene is on top, or only repeating menu scenes lie above it
    	if (!isRepeating() && !Game.isActive(this)) {
    		Task task = loop.getTopTask();
    		if (task.getPriority() != 4) return;
    		MenuScreen scene = (MenuScreen) task;
    		if (!scene.isRepeating() && scene.screenId != this.screenId) return;
    		// Walk down from just under the top scene to this one. Every scene in between must be
    		// a repeating MenuScreen (kind 4), otherwise this scene is hidden and drawing stops.
    		for (int i = loop.getTaskCount() - 2; i >= 0; i--) {
    			Task below = loop.getTask(i);
    			if (below == this) break;
    			if (below.getPriority() != 4 || !((MenuScreen) below).isRepeating()) return;
    		}
    	}
    	// A repeating scene draws only for screen 2 or when canProceed allows it. Non-repeating
    	// scenes always reach this point.
    	if (!isRepeating() || this.screenId == 2 || canProceed()) {
    	Font metrics = g.getFont();
    	if (this.screenId == 1 || this.screenId == 13 || this.screenId == 18 || this.screenId == 87) {
    	    this.gameData.drawTitledWindow(g, 210, 110, 0, getLabel("メッセージ"));
    	    Game.drawBox(g, 26, 90, 213, 148);
    	    TextBox.drawWrapped(g, this.title3, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(6, 6, 6), 6, 34);
    	    if (this.screenId != 13 || this.saveStep == 2) {
    	    int maxW = 0;
    	    int spacing = 65;
    	    for (int i = 0; i < this.choiceLabels.length; i++) {
    		int w = metrics.stringWidth(this.choiceLabels[i]);
    		if (maxW < w) maxW = w;
    	    }
    	    // Two pixels of padding are added to the widest label, so every highlight shares one
    	    // width.
    	    maxW += 2;
    	    for (int i = 0; i < this.choiceLabels.length; i++) {
    		// Choices are centred on x = 120 with a 65-pixel pitch. With two choices the offset is
    		// (1 * 65) / 2 = 32, so the centres are 88 and 153.
    		int cx = 120 - (this.choiceLabels.length - 1) * spacing / 2 + i * spacing;
    		if (i == this.cursor2) {
    		g.setColor(Game.selectionColor);
    		g.fillRoundRect(cx - maxW / 2 - 5 - 4, 153.0F, maxW + 10 + 8, 16.0F);
    		}
    		g.setColor(Graphics.rgb(7, 7, 7));
    		if (i == this.cursor2) g.setColor(Game.COLOR_SELECTED);
    		g.drawString(this.choiceLabels[i], cx, 155.0F, 2);
    		// A single choice gets no touch area. Pending input is flushed instead.
    		if (this.choiceLabels.length == 1) InputHandler.registerFullScreen();
    		else InputHandler.addRegion(g, 2, cx - maxW / 2 - 5, 154, maxW + 10, 14, 131072 | i);
    	    }
    	    }
    	} else if (this.screenId == 2) {
    	    if (canProceed()) {
    	    int wRank = -1;
    	    int wCal = -1;
    	    int wStage = -1;
    	    int wZone = -1;
    	    for (int i = 0; i < this.entries.length; i++) {
    		// The last entry of each kind wins. An index of -1 means that row is absent and its
    		// bar is skipped.
    		if (this.entries[i][0] == 21) wStage = i;
    		if (this.entries[i][0] == 10) wZone = i;
    		if (this.entries[i][0] == 25) wCal = i;
    		if (this.entries[i][0] == 31) wRank = i;
    	    }
    	    int boxH = 85;
    	    if (uiManager.getHeight() > 240) boxH = 90;
    	    int boxX = Game.min(161, uiManager.getHeight() - boxH - 8);
    	    // Rows are layoutMode - 1 pixels tall. With the default 26, row 2 gives boxY = 25 * 2
    	    // + 8 = 58.
    	    int rowH = this.layoutMode - 1;
    	    // A value of -1 in record slot 41 means no recruitment (screen 79) is running.
    	    if (wZone != -1 && this.gameData.record.ints[41] != -1) {
    		int boxY = rowH * wZone + 8;
    		CityQuest project = this.gameData.recruits[this.gameData.record.ints[41]];
    		Game.drawStretched(g, this.gameData.spriteSheet, boxH, boxY - 4, 2, 0, boxX);
    		g.setColor(255, 255, 255);
    		if (!isPortrait()) {
    		// The percentage uses integer division, so 3 of 8 shows 37%.
    		TextBox.drawWrapped(Font.of("10,,+1"), g, project.name + " " + this.gameData.record.ints[42] * 100 / this.gameData.record.ints[43] + "%",
    			90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    		} else {
    		g.drawString(Font.of("10,,+1"), project.name + " " + this.gameData.record.ints[42] * 100 / this.gameData.record.ints[43] + "%",
    			151.0F, boxY, 2);
    		}
    	    }
    	    if (wStage != -1) {
    		int boxY = rowH * wStage + 8;
    		int[] info = this.gameData.researchCounts();
    		// info[1] is a count. With exactly one, the name and percentage are shown. With more,
    		// the count is added through the "<0> <1>% <2>件" pattern.
    		if (info[1] > 0) {
    		Game.drawStretched(g, this.gameData.spriteSheet, boxH, boxY - 4, 2, 0, boxX);
    		g.setColor(255, 255, 255);
    		Research r = this.gameData.items[info[2]];
    		if (info[1] == 1) {
    			if (!isPortrait()) {
    			TextBox.drawWrapped(Font.of("10,,+1"), g, r.name + " " + r.countA * 100 / r.countB + "%", 90.0F, boxY,
    				140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawString(Font.of("10,,+1"), r.name + " " + r.countA * 100 / r.countB + "%", 151.0F, boxY, 2);
    			}
    		} else {
    			if (!isPortrait()) {
    			TextBox.drawWrapped(Font.of("10,,+1"), g, formatLabelPadded("<0> <1>% <2>件", r.name + "\t" + r.countA * 100 / r.countB + "\t" + info[1]),
    				90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawString(Font.of("10,,+1"), formatLabelPadded("<0> <1>% <2>件", r.name + "\t" + r.countA * 100 / r.countB + "\t" + info[1]),
    				151.0F, boxY, 2);
    			}
    		}
    		}
    	    }
    	    if (wCal != -1) {
    		// The bar is drawn only while an exploration runs (mode non-zero).
    		if (this.gameData.mode != 0) {
    		int boxY = rowH * wCal + 8;
    		Stage stage = this.gameData.stages[this.gameData.stageIndex];
    		Game.drawStretched(g, this.gameData.spriteSheet, boxH, boxY - 4, 2, 0, boxX);
    		if (!isPortrait()) {
    			TextBox.drawWrapped(Font.of("10,,+1"), g, stage.name + " " + this.gameData.progress * 100 / stage.getRewardGold(this.gameData.floor) + "%",
    				90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    		} else {
    			g.drawString(Font.of("10,,+1"), stage.name + " " + this.gameData.progress * 100 / stage.getRewardGold(this.gameData.floor) + "%",
    				151.0F, boxY, 2);
    		}
    		}
    	    }
    	    if (wRank != -1) {
    		int boxY = rowH * wRank + 8;
    		int best = -1;
    		CityZone bestZone = null;
    		int count = 0;
    		// Among zones in state 2, the one with the highest percentage is kept. The test is
    		// strictly greater, so on a tie the earlier zone stays.
    		for (int i = 0; i < this.gameData.zones.length; i++) {
    		CityZone zone = this.gameData.zones[i];
    		if (zone.state == 2) {
    			int pct = zone.elapsed * 100 / zone.durationDays;
    			if (pct > best) {
    			best = pct;
    			bestZone = zone;
    			}
    			count++;
    		}
    		}
    		// With no zone in state 2 the row stays empty. This also guarantees bestZone is set
    		// before it is used below.
    		if (count > 0) {
    		Game.drawStretched(g, this.gameData.spriteSheet, boxH, boxY - 4, 2, 0, boxX);
    		g.setColor(255, 255, 255);
    		if (count == 1) {
    			if (!isPortrait()) {
    			TextBox.drawWrapped(Font.of("10,,+1"), g, bestZone.name + " " + best + "%", 90.0F, boxY, 140.0F, 11.0F,
    				Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawString(Font.of("10,,+1"), bestZone.name + " " + best + "%", 151.0F, boxY, 2);
    			}
    		} else {
    			if (!isPortrait()) {
    			TextBox.drawWrapped(Font.of("10,,+1"), g, formatLabelPadded("<0> <1>% <2>件", bestZone.name + "\t" + best + "\t" + count),
    				90.0F, boxY, 140.0F, 11.0F, Graphics.rgb(255, 255, 255), 0, 34);
    			} else {
    			g.drawString(Font.of("10,,+1"), formatLabelPadded("<0> <1>% <2>件", bestZone.name + "\t" + best + "\t" + count),
    				151.0F, boxY, 2);
    			}
    		}
    		}
    	    }
    	    }
    	    drawMenuList(g, 0, this.mode2 == 0);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 3) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 4) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 6) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 5) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 7) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 8) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 9) {
    	    drawPanel(g, 1);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 93) {
    	    drawPanel(g, 2);
    	    InputHandler.registerFullScreen(0, 3, RegionStyle.of(2));
    	} else if (this.screenId == 0) {
    	    Student speaker = null;
    	    if (this.columnIndex != -1) speaker = this.gameData.students[this.columnIndex];
    	    this.gameData.drawTitledWindow(g, 204, 132, 0, getLabel("会話ウィンドウ"));
    	    Game.drawBox(g, 26, 81, 213, 158);
    	    int[] members = null;
    	    // speakerType chooses who appears beside the message. Types 1, 3 and 4 use group
    	    // lists. Type 2 uses every assignment slot. Type 9 uses flagged assignments. Type 5
    	    // uses both groups.
    	    if (this.speakerType == 1) members = this.gameData.selectedIds(speaker.group);
    	    else if (this.speakerType == 3) members = this.gameData.selectedIds(0);
    	    else if (this.speakerType == 4) members = this.gameData.selectedIds(1);
    	    else if (this.speakerType == 2) {
    		members = new int[this.gameData.members.length];
    		for (int i = 0; i < members.length; i++) {
    		if (this.gameData.members[i][0] != -1) {
    			members[i] = this.gameData.members[i][0];
    		}
    		}
    	    } else if (this.speakerType == 9) {
    		Vector v = new Vector();
    		for (int i = 0; i < this.gameData.members.length; i++) {
    		if (this.gameData.members[i][0] != -1) {
    			if (this.gameData.members[i][1] == 1) {
    			v.addElement(new Integer(this.gameData.members[i][0]));
    			}
    		}
    		}
    		// If no assignment carries flag 1, fall back to every assigned member so the party is
    		// never empty.
    		if (v.size() == 0) {
    		for (int i = 0; i < this.gameData.members.length; i++) {
    			if (this.gameData.members[i][0] != -1) {
    			v.addElement(new Integer(this.gameData.members[i][0]));
    			}
    		}
    		}
    		members = MathUtils.toIntArray(v);
    	    } else if (this.speakerType == 5) {
    		int[] group0Ids = this.gameData.selectedIds(0);
    		int[] group1Ids = this.gameData.selectedIds(1);
    		// Group 0 members come first, then group 1, in one array.
    		members = new int[group0Ids.length + group1Ids.length];
    		System.arraycopy(group0Ids, 0, members, 0, group0Ids.length);
    		System.arraycopy(group1Ids, 0, members, group0Ids.length, group1Ids.length);
    	    }
    	    int lx = 0;
    	    // Each extra member shifts the line 15 pixels left. Three members give lx = -30.
    	    if (members != null && members.length > 0) lx = (members.length - 1) * -15;
    	    this.gameData.tiles.animations[12].draw(g, 162 + lx, 158.0F, this.gameData.tiles.images);
    	    this.textBox.draw(g, 36.0F, 90.0F);
    	    if (this.textBox.isComplete() && this.mode2 == 0) this.gameData.tiles.animations[40].draw(g, 201.0F, 151.0F, this.gameData.tiles.images);

    	    String name = "";
    	    if (this.speakerType == 2 || this.speakerType == 9) {
    		name = formatLabelPadded("<0> 探検隊", this.gameData.stages[this.gameData.stageIndex].name);
    	    } else if (this.speakerType == 3 || (this.speakerType == 1 && speaker.group == 0)) {
    		name = getLabel("特集班");
    	    } else if (this.speakerType == 4 || (this.speakerType == 1 && speaker.group == 1)) {
    		name = getLabel("広告班");
    	    } else if ((this.speakerType == 5 && members.length < 7)) {
    		name = getLabel("編集部員一同 ");
    	    } else if ((this.speakerType == 5 && members.length > 6)) {
    		name = "";
    	    } else if (this.speakerType == 6 || this.speakerType == 7 || this.speakerType == 8) {
    		name = getLabel("ｸﾏｯｸｽ工務店");
    		// Types 6 to 8 draw one wide sprite, so the name moves another 60 pixels left.
    		lx -= 60;
    	    } else if (speaker != null) {
    		name = speaker.name;
    	    }

    	    // The name is centred at 104 + lx / 2 and then clamped. The centre stays at least 30,
    	    // and the left edge of the text stays at least 18.
    	    int x = (104) + lx / 2;
    	    if (x < 30) x = 30;
    	    int nw = g.getFont().stringWidth(name);
    	    if (x - nw / 2 < 18) x = 18 + nw / 2;
    	    g.setColor(Graphics.rgb(7, 7, 7));
    	    if (this.speakerType == 2 || this.speakerType == 9) {
    		if (this.gameData.stageIndex == 3) {
    		g.drawString(Font.of("10,-10,+1"), name, x, 166.0F, 2);
    		} else {
    		g.drawString(Font.of("10,-6,+1"), name, x, 166.0F, 2);
    		}
    	    } else {
    		g.drawString(name, x, 166.0F, 2);
    	    }
    	    int tick = this.animTick;
    	    if (this.speakerType == 0) {
    		// tick / 11 % 2 flips between two frames every 11 ticks.
    		if (speaker.tileId == -1) this.gameData.drawIcon(g, 186, 179, 4, tick / 11 % 2, speaker.recordId);
    		else this.gameData.drawTile(g, 186, 179, 0, tick / 11 % 2, speaker.tileId);
    	    } else if (this.speakerType == 2 || this.speakerType == 9) {
    		for (int i = 0; i < members.length; i++) {
    		this.gameData.drawIcon(g, i * 15 + (lx + 186), 182, 14, tick / 11 % 2 + 1, members[i]);
    		}
    	    } else if (this.speakerType == 6 || this.speakerType == 7 || this.speakerType == 8) {
    		int tx = 204;
    		// The sprite advances one frame every 3 ticks and wraps at its frame count.
    		int tf = tick / 3 % this.gameData.spriteSheet.animations[44].getFrameCount();
    		if (this.speakerType == 7) {
    		// Type 7 slides the sprite in from the left. Type 8 slides it out to the right.
    		tx = (tx) + Tween.interpolate(-220, 0, 12, this.elapsedTicks, 80);
    		} else if (this.speakerType == 8) {
    		tx = (tx) + Tween.interpolate(0, 220, 12, this.progressTicks, -80);
    		}
    		// The clip keeps the sliding sprite inside the window.
    		g.setClip(18.0F, 0.0F, 204.0F, 240.0F);
    		this.gameData.spriteSheet.draw(g, tx, 179.0F, 44, tf);
    		g.resetClip();
    	    } else if (members != null) {
    		int offset = 0;
    		int anim = 4;
    		int frame = this.gameData.spriteIndex(4, tick);
    		if (this.speakerType == 5) {
    		offset = 640;
    		// Type 5 cycles animations 2 to 5, moving every 2 ticks, and keeps frame 0.
    		anim = this.animTick / 2 % 4 + 2;
    		frame = 0;
    		}
    		for (int i = 0; i < members.length; i++) {
    		if (members[i] == -1) continue;
    		this.gameData.drawCharacter(g, i * 15 + (lx + 186), 182, anim, frame, members[i], offset);
    		}
    	    }
    	    InputHandler.registerFullScreen();
    	} else if (this.screenId == 10) {
    	    if (!Game.isActive(this)) return;
    	    this.gameData.drawTitledWindow(g, 200, 170, 0, getLabel("イベント"));
    	    Game.drawBox(g, 26, 54, 212, 199);
    	    // The event kind for the current row selects which widget set is animated.
    	    int ei = this.assignments[this.selectedRow];
    	    int tf;
    	    if (ei == 3) tf = 0;
    	    else if (ei == 7) tf = this.animTick / 10 % 2;
    	    else tf = this.progressTicks;
    	    this.widgets[ei].animations[0].draw(g, 29.0F, 58.0F, this.widgets[ei].images, tf);
    	    if (ei == 5) {
    		int[] clip = this.widgets[ei].animations[0].getBounds();
    		g.setClip((float) (clip[0] + 29 + 1), (float) (clip[1] + 58 + 1), (float) (clip[2] - 2), (float) (clip[3] - 2));
    		// Timeline: before tick 20 use frame 0, ticks 20 to 29 use frame 1, and after that a
    		// 44-tick loop starts at tick 30.
    		int f = this.stateTick >= 20 ? 1 : 0;
    		this.widgets[ei].draw(g, 121.0F, 75.0F, 3, f);
    		for (int i = 0; i < 4; i++) {
    		int j;
    		if (this.stateTick < 20) j = 0;
    		else if (this.stateTick < 30) j = 1;
    		else {
    			int bridgePhase = (this.stateTick - 30) % 44;
    			if (bridgePhase >= 10) {
    			if (bridgePhase < 20) j = 3;
    			else if (bridgePhase < 22) j = 4;
    			else if (bridgePhase < 34) j = 5;
    			else j = 2;
    			} else {
    			j = 2;
    			}
    		}
    		this.widgets[ei].draw(g, 83 + i * 25, 118.0F, 1, i * 10 + j);
    		}
    		if (this.rowList != null) {
    		for (int i = 0; i < this.rowList.size(); i++) {
    			int[] item = (int[]) this.rowList.elementAt(i);
    			this.gameData.spriteSheet.draw(g, 29 + item[0], 58 + item[1], 17, item[2]);
    		}
    		}
    		int j = 2;
    		if (this.stateTick < 20) j = 0;
    		else if (this.stateTick < 30) j = 1;
    		this.widgets[ei].draw(g, 29.0F, 58.0F, 4, j);
    		int dy = 144;
    		// Before tick 62 the left operand is negative. Java's % then gives a negative result,
    		// which falls into the first branch.
    		int bphase = (this.stateTick - 62) % 44;
    		f = 0;
    		if (bphase < 2) {
    		dy += 0;
    		f = 1;
    		} else if (bphase < 4) {
    		dy += 0;
    		f = 1;
    		} else if (bphase < 14) {
    		dy += -1;
    		f = 1;
    		}
    		this.widgets[ei].draw(g, 37.0F, dy, 2, f);
    		f = 2;
    		if (bphase < 2) {
    		f = 2;
    		} else if (bphase < 4) {
    		f = 3;
    		} else if (bphase < 14) {
    		f = 3;
    		}
    		this.widgets[ei].draw(g, 29.0F, 148.0F, 2, f);
    		g.resetClip();
    	    }
    	    // Both counters advance once per draw. progressTicks wraps at the frame count of part
    	    // 0.
    	    this.progressTicks = (this.progressTicks + 1) % this.widgets[ei].animations[0].getFrameCount();
    	    this.stateTick++;
    	    // The text is revealed 3 pixels per tick and is fully shown at 49. That happens from
    	    // tick 17, the same tick the continue marker appears.
    	    int w = this.stateTick * 3;
    	    g.setClip(28.0f, 146.0f, 182.0f, w >= 49 ? 49 : w);
    	    TextBox.drawWrapped(g, this.labels[this.selectedRow], 28.0f, 146.0f, 182.0f, 44.0f, Graphics.rgb(37, 35, 54), 4, 34);
    	    g.setClip(30.0f, 59.0f, 178.0f, 79.0f);
    	    if (ei == 0 || ei == 1) {
    		int yZ = 0;
    		int[] st = null;
    		if (ei == 0) {
    		st = new int[] {
    			10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0
    		};
    		} else {
    		st = new int[] {
    			0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3
    		};
    		}
    		// Each entry of amounts is a per-item clock. A negative value holds st[0] as a delay.
    		// Each table step lasts two ticks, so a value of 7 reads st[3]. Values past the end
    		// hold the last step.
    		for (int i = 0; i < this.amounts.length; i++) {
    		yZ = st[0];
    		if (this.amounts[i] >= 0) {
    			if (st.length > this.amounts[i] / 2) yZ = st[this.amounts[i] / 2];
    			else yZ = st[st.length - 1];
    		}
    		Animation bounce = this.widgets[ei].animations[1];
    		bounce.draw(g, 66 + i * 54, 138 + yZ, this.widgets[ei].images, i);
    		this.amounts[i]++;
    		}
    	    }
    	    g.resetClip();
    	    if (this.stateTick >= 17) this.gameData.tiles.animations[40].draw(g, 203.0F, 194.0F, this.gameData.tiles.images);
    	    InputHandler.registerFullScreen();
    	} else if (this.screenId == 11) {
    	    // rect[6] to rect[9] are the content edges, used for all positions below.
    	    int[] rect = drawPanel(g, 210, 163, getLabel("設定"), 4, 4, 39, 80);
    	    int x = rect[9] + 10;
    	    int y = rect[6] + 10;
    	    int x2 = x + 65;
    	    int x3 = rect[7] - 15;
    	    for (int i = 0; i < categoryLabels.length; i++) {
    		int ew = 36;
    		if (i == 2 || i == 3) ew = 54;
    		if (this.cursor2 == i) {
    		g.setColor(159, 189, 255);
    		if (isPortrait()) {
    			g.fillRoundRect(x - 1, y - 1, ew + 2, 14.0F);
    		} else {
    			g.fillRoundRect(x - 1, y - 1, 56.0F, 14.0F);
    		}
    		}
    		int labelRight = x + 30;
    		// The touch area starts 120 pixels left of the label, so the whole row edge selects
    		// the category.
    		InputHandler.addRegion(g, 6, -120, y - 6, labelRight + 120, 24, 131072 | i);
    		g.setColor(30, 30, 30);
    		g.drawString(categoryLabels[i], x, y);

    		int kind = readSetting(keyMasks[i], 0);
    		// For enabled categories the stored value is flipped, so 0 shows as 1 and 1 shows as
    		// 0. The tap codes at 561 flip back the same way.
    		if (categoryEnabled[i]) kind = (kind + 1) % 2;
    		// Categories 2 and 3 are volume rows. They get a number, left and right step areas,
    		// and a draggable slider, then skip the option buttons.
    		if (i == 2 || i == 3) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawNumber((long) kind, (float) (x2 - 12), (float) y);
    		InputHandler.addRegion(g, 21, labelRight, y - 6, x2 + 20 - labelRight, 24, 131072 | i,
    			RegionStyle.create().withKey(65552));
    		InputHandler.addRegion(g, 20, x3 - 20, y - 6, 240, 24, 131072 | i, RegionStyle.create().withKey(65554));
    		InputHandler.addRegion(g, 19, x2 + 25, y - 6, x3 - x2 - 50, 24, keyMasks[i],
    			RegionStyle.forSlider(g.getOriginX() + x2 + 25, g.getOriginY(), x3 - x2 - 50).draggable().withKey(131072 | i));
    		y += 24;
    		continue;
    		}
    		for (int j = 0; j < optionValues[i].length; j++) {
    		// Options are laid out in equal columns between x2 and x3, and ex holds the column's
    		// left and right edges.
    		int[] ex = this.gameData.columnBounds(x2, x3, 2, j, Game.columnSpan(optionValues[i].length, 2));
    		boolean selected = false;
    		if (i == 4) {
    			if (j == 0 && kind == -1) selected = true;
    			if (j == 1 && kind != -1) selected = true;
    		} else if (kind == j) {
    			selected = true;
    		}
    		if (selected) {
    			int bridgeW = 48;
    			if (optionValues[i].length == 3) bridgeW = 24;
    			g.setColor(159, 189, 255);
    			g.fillRoundRect(ex[0] + (ex[1] - ex[0]) / 2 - (bridgeW + 4) / 2 - 1, y - 1, bridgeW + 4 + 2, 14.0F);
    		}
    		g.setColor(30, 30, 30);
    		// The speed option's first value is greyed and gets no touch area while flag 11 is
    		// zero. The help text at 590 explains when it unlocks.
    		if (i == 1 && j == 0 && this.gameData.saveData.ints[11] == 0) g.setColor(128, 128, 128);
    		g.drawString(optionValues[i][j], ex[0] + (ex[1] - ex[0]) / 2, y, 2);
    		if (i != 1 || j != 0 || this.gameData.saveData.ints[11] != 0) {
    			int flag;
    			if (i == 4) {
    			flag = j == 0 ? -1 : SoundPlayer.getInstance().getVolume();
    			} else if (categoryEnabled[i]) flag = (j + 1) % 2;
    			else flag = j;
    			// The first option's touch area reaches back to the label. The last option's area
    			// reaches to x = 240, so the whole row edge is tappable.
    			if (j == 0) {
    			InputHandler.addRegion(g, 6, labelRight, y - 6, ex[1] + 2 - labelRight, 24, packPair(keyMasks[i], flag),
    				RegionStyle.create().withKey(131072 | i));
    			} else if (j == optionValues[i].length - 1) {
    			InputHandler.addRegion(g, 6, ex[0] - 2, y - 6, 240, 24, packPair(keyMasks[i], flag),
    				RegionStyle.create().withKey(131072 | i));
    			} else {
    			InputHandler.addRegion(g, 6, ex[0] - 2, y - 6, ex[1] - ex[0] + 4, 24, packPair(keyMasks[i], flag),
    				RegionStyle.create().withKey(131072 | i));
    			}
    		}
    		}
    		// The side arrows bob outward 0 to 3 pixels, one step every 5 ticks over a 20-tick
    		// cycle.
    		this.gameData.tiles.draw(g, x2 - 7 - this.animTick % 20 / 5, y + 4, 0, 3);
    		this.gameData.tiles.draw(g, x3 + 0 + this.animTick % 20 / 5, y + 4, 0, 1);
    		y += 24;
    	    }
    	    int ty = offsetForward(rect[8]);
    	    if (this.cursor2 == 0) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawString(getLabel("速度優先にすると一部の演出や"), rect[9] + 15, ty, 17);
    		ty += 18;
    		g.drawString(getLabel("表示が削除されます"), rect[9] + 15, ty, 17);
    	    } else if (this.cursor2 == 1) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawString(getLabel("ゲームの動作速度を変更します"), rect[9] + 15, ty, 17);
    		ty += 18;
    		g.setColor(Graphics.rgb(200, 0, 0));
    		g.drawString(getLabel("ｹﾞｰﾑをｸﾘｱすると変更できます"), rect[9] + 15, ty);
    	    } else if (this.cursor2 == 2 || this.cursor2 == 3) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawString(getLabel("ゲーム中のボリュームを"), rect[9] + 15, ty, 17);
    		ty += 18;
    		g.drawString(getLabel("設定します"), rect[9] + 15, ty, 17);
    	    }
    	} else if (this.screenId == 12) {
    	    int x;
    	    if (!isPortrait()) {
    		x = 40;
    	    } else {
    		x = 0;
    	    }
    	    // The header counts pages from 1. The last page is the about page.
    	    this.gameData.drawTitledWindow(g, 180 + x, 180, 0, formatLabelPadded("遊び方 <0>/<1>", this.selectedRow + 1 + "\t" + this.gameData.helpLines.length));
    	    // The left and right page arrows bob with elapsedTicks. In landscape they move outward
    	    // by half of x.
    	    InputHandler.addSpriteButton(g, 44 - this.elapsedTicks % 20 / 5 - x / 2, 37, this.gameData.tiles, 3, 16);
    	    InputHandler.addSpriteButton(g, x / 2 + (this.elapsedTicks % 20 / 5 + 193), 37, this.gameData.tiles, 1, 18);
    	    Game.drawBox(g, 37 - (isPortrait() ? 0 : x / 2), 55, 203 + (isPortrait() ? 0 : x / 2), 202);
    	    if (this.selectedRow == this.gameData.helpLines.length - 1) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawString(getLabel("このゲームについて"), 120.0F, 70.0F, 2);
    		g.setColor(68, 19, 21);
    		g.fillRect(46.0F, 102.0F, 148.0F, 44.0F);
    		SpriteSet logo = this.widgets[(7)];
    		g.setClip(47.0F, 103.0F, 146.0F, 42.0F);
    		logo.draw(g, 120.0F, 155.0F, 0);
    		this.gameData.drawIcon(g, 90, 136, 25, this.gameData.spriteIndex(25, this.animTick), 13);
    		this.gameData.drawIcon(g, 120, 136, 25, this.gameData.spriteIndex(25, this.animTick), 19);
    		this.gameData.drawIcon(g, 150, 136, 25, this.gameData.spriteIndex(25, this.animTick), 26);
    		this.gameData.drawCharacter(g, 104, 144, 29, this.gameData.spriteIndex(29, this.animTick), 1, 640);
    		this.gameData.drawCharacter(g, 136, 144, 26, this.animTick / 3 % 3 + 1, 0, 512);
    		g.resetClip();
    		g.drawString(getLabel("ふれあい出版局") + getLabel(" Lite版"), 120.0F, 162.0F, 2);
    		g.drawString(getLabel("(C)カイロソフト"), 120.0F, 178.0F, 2);
    	    } else {
    		this.textBox.draw(g, 48 - (isPortrait() ? 0 : x / 2), 70.0F);
    	    }
    	    InputHandler.registerFullScreen(0, 20, RegionStyle.of(2));
    	} else if (this.screenId == 14) {
    	    int[] rect = drawPanelWithIndex(g, 183, 180, getLabel("TM通信"), 8, 37, 8, 4, this.selectedRow, this.lineCount);
    	    int fy = offsetBack(rect[6]);
    	    this.gameData.tiles.draw(g, 29.0F, fy + 16, 20);
    	    g.setColor(Graphics.rgb(30, 30, 30));
    	    g.drawString(formatLabelPadded("<0>月 <1>週", this.gameData.record.ints[(1)] + 1 + "\t" + (this.gameData.record.ints[(2)] + 1)), 180.0F, fy + 3, 4);
    	    // Each page scrolls the text by 18 * 6 = 108 pixels.
    	    this.textBox.drawScrolled(g, 47.0F, rect[6] + 9, this.selectedRow * 18 * 6);
    	    InputHandler.registerFullScreen(0, 20, RegionStyle.of(2));
    	} else if (this.screenId == 16) {
    	    int[] rect = drawPanel(g, 228, 172, getLabel("クリアポイント"), 8, 24, 21, 4);
    	    int col1X = rect[9] + 10;
    	    int colRight = rect[7] - 10;

    	    int y6 = offsetBack(rect[6]);

    	    g.setColor(Graphics.rgb(30, 30, 30));
    	    // The page letter is 'A' plus selectedRow, so page 0 reads A and page 1 reads B.
    	    g.drawString(formatLabelPadded("               ", String.valueOf((char) (this.selectedRow + 65))), 120.0F, y6, 2);
    	    int topY = rect[6] + 10;
    	    int row = 0;
    	    int i = 0;
    	    // columnCounts holds the end index of each page's items. Page 0 covers 0 to 5 and page
    	    // 1 covers 6 to 11. Items appear one at a time up to cursor2.
    	    if (this.selectedRow > 0) i = columnCounts[this.selectedRow - 1];
    	    for (; i <= this.cursor2 && i < columnCounts[this.selectedRow]; i++) {
    		// The last item of a page is drawn once in the footer instead of the list, and ends
    		// the loop.
    		if (i == columnCounts[this.selectedRow] - 1) {
    		g.setColor(Graphics.rgb(30, 30, 30));
    		g.drawString(this.bonusLabels[i], 120.0F, offsetForward(rect[8]), 2);
    		break;
    		}
    		g.setColor(Graphics.rgb(60, 100, 200));
    		g.drawString(this.bonusLabels[i], col1X, row * 16 + topY);
    		// A span of 2 pushes the value one row down under its label.
    		if (rowSpans[i] == 2) row++;
    		g.setColor(Graphics.rgb(0, 0, 60));
    		String col = "0,0,60";
    		if (this.bonusValues2[i] < 0L) col = "255,0,0";
    		// The sign is written separately and the magnitude is formatted from the absolute
    		// value. Negative values are red.
    		String freq = "<co=" + col + ">" + (this.bonusValues2[i] >= 0L ? "+" : "-") + " " + formatWithCommas(Math.abs(this.bonusValues2[i])) + "P</co>";
    		g.drawRichString("= " + freq, colRight, row * 16 + topY, 4);
    		row++;
    	    }
    	    int y = offsetForward(rect[8]);
    	    // "Next" appears only after every item of the page has been revealed.
    	    if (this.cursor2 == columnCounts[this.selectedRow]) {
    		g.setColor(0, 0, 0);
    		layoutText(g, getLabel("次へ"), rect[7] - 1, y, 4, true, 1, false);
    		InputHandler.registerFullScreen();
    	    }
    	} else if (this.screenId != 15 && this.screenId != 17) {
    	    drawScreen2(g);
    	}
    	}
    }


	public CityQuest					exchangeMenu;


	// Result: [0] clamped value, [1] display value, [2] -1/0/1 at the low/high limit
	private int[] computeGauge(int tick)
	{
		// Reuses one static three-slot array, so the result is overwritten by the next call and
		// must be read before calling again. It is not safe to share across threads.
		int[] out = scratch;
		Student student = currentEntry;
		int selIdx = selectedIndex;
		// A non-positive success chance is treated as 1, so the lowest band always yields at least
		// 1 before the tick bonus is added.
		int level = computeSuccessChance();
		if (level <= 0)
		{
			level = 1;
		}

		// Ticks 0 through 5 add nothing; after that each tick adds 1 to the gauge, so tick 12 adds
		// 7.
		int baseVal = Game.max(tick - 5, 0);
		int gauge;
		// Piecewise mapping from level to gauge. The bands start at 0, 10, 20, 35 and 45 and grow
		// more slowly at higher levels. For example, level 45 is in the 30..59 band: (45-30)*15/30
		// + 20 = 27, plus the tick bonus.
		if (level < 15)
		{
			gauge = level + baseVal;
		}
		else if (level < 30)
		{
			level -= 15;
			gauge = level * 10 / 15 + 10 + baseVal;
		}
		else if (level < 60)
		{
			level -= 30;
			gauge = level * 15 / 30 + 20 + baseVal;
		}
		else if (level < 100)
		{
			level -= 60;
			gauge = level * 10 / 40 + 35 + baseVal;
		}
		else if (level < 150)
		{
			level -= 100;
			// From level 100 up, the tick bonus counts double, and at 150 and above it counts five
			// times with a fixed base of 50.
			gauge = level * 10 / 50 + 45 + baseVal * 2;
		}
		else
		{
			gauge = baseVal * 5 + 50;
		}

		// During the first five ticks the gauge is scaled from about 50% up to 100%, so it ramps
		// in rather than appearing at full value.
		if (tick < 5)
		{
			gauge = gauge * Tween.interpolate(50, 100, 5, tick, 0) / 100;
		}

		// Slot 0 and the limit flag use the value clamped to 20..80. Slot 1 starts equal to it and
		// is remapped below for low values.
		int clamped = Game.clamp(gauge, 20, 80);
		out[1] = clamped;
		out[0] = clamped;

		if (out[0] <= 20)
		{
			out[2] = -1;
		}
		else if (out[0] >= 80)
		{
			out[2] = 1;
		}
		else
		{
			out[2] = 0;
		}

		// Clamped values from 20 to 39 are spread over the display range 5..40 by interpolation
		// over 20 steps. A value of 20 maps to 5, the bottom of that range.
		if (clamped < 40)
		{
			clamped -= 20;
			out[1] = Tween.interpolate(5, 40, 20, clamped, 0);
		}
		return out;
	}


	public static MenuScreen create(String message)
	{
		// Convenience overload. It always uses type 1 and an empty second text.
		return create(1, message, "");
	}


	/**
	 * Draws the screens handled here, chosen by screenId. Any id not listed falls through to
	 * drawScreen3.
	 */
	private void drawScreen2(Graphics g)
	{
		Font font = g.getFont();
		switch (screenId) {
		case 20:
		case 21:
		case 22:
		case 30:
		case 31:
		case 24:
		case 27:
		case 83:
		{
			int x0 = 218;
			int y0 = 186;
			String title = getLabel("記者の情報");
			if (screenId == 21)
			{
				x0 = 218;
				y0 = 186;
				title = getLabel("記者を雇う");
			}
			else if (screenId == 22)
			{
				x0 = 218;
				y0 = 186;
				title = getLabel("記者の解雇");
			}
			else if (screenId == 30)
			{
				title = getLabel("取材を頼む人");
				x0 = 198;
				y0 = 168;
			}
			else if (screenId == 31)
			{
				title = getLabel("執筆を頼む人");
				x0 = 198;
				y0 = 168;
			}
			else if (screenId == 24)
			{
				y0 = 186;
				title = getLabel("記者選択");
				x0 = 198;
			}
			else if (screenId == 27)
			{
				y0 = 186;
				title = getLabel("記者選択");
				x0 = 198;
			}
			else if (screenId == 83)
			{
				y0 = 186;
				title = getLabel("誰が使いますか");
				x0 = 198;
			}
			int[] box = drawPanelWithIndex(g, x0, y0 - 21, title, 8, 24, 21, 4, selectedRow, itemIds.length);
			if (modes != null)
			{
				addScrollArea(g, box, modes.length, 1, 262144);
			}
			int modeVal;
			// With no page modes there is only the main page (mode 0). Otherwise the current page
			// comes from modes at scrollOffset.
			if (modes == null)
			{
				modeVal = 0;
			}
			else
			{
				modeVal = modes[scrollOffset];
			}
			int rowY = offsetBack(box[6]);
			Student student;
			// Without an id list the panel shows currentEntry. With one, selectedRow indexes
			// itemIds, and that id indexes GameCore.students.
			if (itemIds == null)
			{
				student = currentEntry;
			}
			else
			{
				student = gameData.students[itemIds[selectedRow]];
			}

			if (modeVal == 0)
			{
				int rightX = box[7] - 90;
				g.setColor(30, 30, 30);
				g.drawString(Font.of("11,,"), student.name, 83.0F, rowY, 2);
				if (screenId != 30 && screenId != 31)
				{
					g.setColor(60, 100, 200);
					g.drawString(Font.of("11,,"), getLabel("年俸"), box[7] - 50, rowY, 4);
					g.setColor(30, 30, 30);
					g.drawString(Font.of("11,,"), formatTenThousandDefault((long) student.amount), box[7], rowY, 4);
				}
				else if (screenId == 30 && student.recordId == gameData.record.ints[70] || screenId == 31 && student.recordId == gameData.record.ints[71])
				{
					g.setColor(60, 100, 200);
					g.drawString(Font.of("11,,"), getLabel("前回"), box[7] - 5, rowY, 4);
				}

				int rowTop = box[6] + 10;
				// Portrait column centre: the midpoint between the left content edge plus 10 and
				// rightX, shifted 10 to the left.
				int rowMid = box[9] + 10 + (rightX - (box[9] + 10)) / 2 - 10;
				int rowBottom = rowTop + 60 - 7;
				int barX = rowMid + 10;
				int spriteKind = 4;
				int spriteVal = gameData.spriteIndex(4, animTick);
				// Maxed students use sprite kind 14 and alternate between frames 1 and 2 every 10
				// ticks instead of the standard animation.
				if (student.isMaxed(student.selectedIndex))
				{
					spriteKind = 14;
					spriteVal = animTick / 10 % 2 + 1;
				}
				gameData.drawCharacter(g, barX, rowBottom, spriteKind, spriteVal, student.recordId);

				int textY = rowTop + 4;
				Expedition exped = student.getSelected();
				g.setColor(60, 100, 200);
				g.drawString(Font.of("10,-5,+1"), exped.name, box[9] + 10, textY);
				gameData.icons.drawAligned(g, rightX - 5 - 12 + (!isPortrait() ? 6 : 0), textY + 4, 14, 4, 4);
				gameData.drawNumber(g, rightX - 5 + (!isPortrait() ? 6 : 0), textY, student.getSelectedCount(), 4);

				int statY = rowTop + 36 + 18 + 7;
				gameData.icons.draw(g, box[9] + 7, statY, 88);
				gameData.drawBar(g, box[9] + 7 + 28, statY, student.total, student.calcValue(0));
				for (int statIdx = 0; statIdx < Student.stepValues.length; statIdx++)
				{
					int statKind = Student.stepValues[statIdx];
					// Highlights the stat row relevant to the task: stat 2 on the interview
					// screen, stat 1 on the writing screen.
					if (screenId == 30 && statKind == 2 || screenId == 31 && statKind == 1)
					{
						int hiX = rightX + 5;
						g.setColor(0, 255, 128);
						int hiW = box[7] - 10 - hiX + 8;
						g.drawRect(hiX - 4, rowTop - 3, hiW + (!isPortrait() ? 6 : 0), 18.0f);
					}

					int iconId = Student.iconFor(statKind);
					if (iconId != -1)
					{
						gameData.icons.draw(g, rightX + 5, rowTop - 2, 13, iconId);
					}
					g.setColor(60, 100, 200);
					g.drawString(Font.of("9,-15,"), getLabel(Student.statNames[statKind]), rightX + 5 + 20, rowTop);
					gameData.drawNumber(g, 34, (long) student.calcValue(statKind), box[7] - 10 + (!isPortrait() ? 7 : 0), rowTop + 1, 0, 4);
					rowTop += 18;
				}

				int hintX = box[8] - 20;
				g.setColor(60, 100, 200);
				if (screenId == 21 || screenId == 22)
				{
					g.drawRichString(screenId == 21 ? student.tag : student.comment, 120.0f, hintX, 2);
				}
				else if (screenId == 27)
				{
					if (student.getNextValue() == -1)
					{
						g.drawString(getLabel("最大レベルに達しています"), 120.0f, hintX, 2);
					}
					else
					{
						int nextVal = student.getNextValue();
						g.drawString(Font.of("11,-13,"), getLabel("Lvｱｯﾌﾟに"), box[9] + 20, hintX);
						g.drawString(Font.of("11,+10,"), getLabel("使用"), box[7] - 20, hintX, 4);
						gameData.icons.drawAligned(g, box[7] - 85 - (!isPortrait() ? 5 : 0), hintX - 4, 79, 0, 4);
						// The number style switches to 39 once the next-level cost is above the
						// threshold stored in rank value 15.
						int nextIcon = nextVal > gameData.record.ints[15] ? 39 : 32;
						gameData.drawNumber(g, nextIcon, (long) nextVal, box[7] - 55 - (!isPortrait() ? 5 : 0), hintX, 0, 4);
					}
				}
				else if (screenId == 24)
				{
					g.drawRichString(getLabel("教育する人を選びます"), 120.0f, hintX, 2);
				}
				else if (screenId == 83)
				{
					if (item.category == 6)
					{
						g.drawString(getLabel("転職する人を選びます"), 120.0f, hintX, 2);
					}
					else if (item.category == 10)
					{
						g.drawString(formatLabelPadded("<0>を使う人を選択", item.name), 120.0f, hintX, 2);
					}
					else if (item.hasFlag(8))
					{
						g.drawString(getLabel("ﾃｸﾆｯｸを使う人を選択"), 120.0f, hintX, 2);
					}
				}
				else if (screenId == 20 && mode == 1)
				{
					g.drawString(getLabel("自社の記者の情報です"), 120.0f, hintX, 2);
				}

				int rankY = offsetForward(box[8]);
				if (screenId == 21)
				{
					g.setColor(60, 100, 200);
					g.drawString(Font.of(",-10,"), getLabel("契約金"), box[9] + 10, rankY);
					g.setColor(30, 30, 30);
					// The contract fee and the hire button turn red when the fee cannot be
					// afforded. The button is still registered either way.
					if (!gameData.canAfford((long) student.getRanking()))
					{
						g.setColor(255, 0, 0);
					}
					g.drawString(Font.of(",+20,"), formatTenThousandDefault((long) student.getRanking()), 130.0f, rankY, 4);
					g.setColor(0, 0, 0);
					if (!gameData.canAfford((long) student.getRanking()))
					{
						g.setColor(255, 0, 0);
					}
					int[] btn = layoutText(g, getLabel("雇用する"), box[7] - 5 - 15, rankY, 4, true, 5, true);
					InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 22)
				{
					if (student.isMaxed(student.selectedIndex))
					{
						g.setColor(60, 100, 200);
						g.drawString(formatLabelPadded("<0>を探検中です", gameData.zones[gameData.selectedZone].name), 120.0f, rankY, 2);
						// A maxed reporter is shown as away exploring. Input buttons are cleared,
						// so no dismiss button is offered.
						InputHandler.clear();
					}
					else
					{
						g.setColor(60, 100, 200);
						int[] btn = layoutText(g, getLabel("解雇する"), 120, rankY, 2, true, 10, true);
						InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
					}
				}
				else if (screenId == 30)
				{
					g.setColor(0, 0, 0);
					int[] btn = layoutText(g, getLabel("取材開始"), 120, rankY, 2, true, 10, true);
					InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 31)
				{
					g.setColor(0, 0, 0);
					int[] btn = layoutText(g, getLabel("執筆開始"), 120, rankY, 2, true, 10, true);
					InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 24)
				{
					g.setColor(60, 100, 200);
					int[] btn = layoutText(g, getLabel("教育する"), 120, rankY, 2, true, 10, true);
					InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 27)
				{
					g.setColor(60, 100, 200);
					int[] btn = layoutText(g, getLabel("ﾚﾍﾞﾙｱｯﾌﾟ"), 120, rankY, 2, true, 10, true);
					InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
				}
				else if (screenId == 83)
				{
					// The item in category 10 can't be used once stat 0 has reached 30, so a
					// notice replaces the use button.
					if (item.category == 10 && student.calcValue(0) >= 30)
					{
						g.setColor(60, 100, 200);
						g.drawString(getLabel("これ以上体力アップ出来ません"), 120.0f, rankY, 2);
					}
					else
					{
						g.setColor(0, 0, 0);
						int[] btn = layoutText(g, getLabel("使う"), 120, rankY, 2, true, 10, true);
						InputHandler.addRegion(g, btn[0], btn[1], btn[2], btn[3]);
					}
				}
				else if (screenId == 20)
				{
					g.setColor(60, 100, 200);
					g.drawString(formatLabelPadded("<0>の記者", gameData.record.strings[0]), 120.0f, rankY, 2);
				}

				if (student.isNew)
				{
					gameData.icons.draw(g, box[9] + 3, box[6] + 3, 19);
				}
				// Counts how many times each record has been drawn on this page. The levels array
				// must be at least as long as the largest recordId.
				levels[student.recordId]++;
			}
			else if (modeVal == 1)
			{
				g.setColor(30, 30, 30);
				g.drawString(Font.of("11,,"), formatLabelPadded("<0> 職務履歴", student.name), 125.0f, rowY, 2);
				gameData.drawCharacter(g, box[9] + 20, rowY + 12, 1, 2, student.recordId);
				int listTop = box[6] + 11;
				for (int k = 0; k < gameData.jobs.length; k++)
				{
					// Skills are laid out two per row, 23 pixels apart. Skill k goes in column k%2
					// and row k/2.
					int rowPosY = listTop + k / 2 * 23;
					int[] cell = gameData.columnBounds(box[9] + 4, box[7] - 3, 4, k % 2, 2);
					Expedition skill = gameData.jobs[k];
					if (student.done[k])
					{
						g.setColor(240, 240, 240);
						g.fillRect(cell[0], rowPosY, cell[1] - cell[0], 16.0f);
						if (student.selectedIndex == k)
						{
							g.setColor(0, 255, 128);
							g.drawRect(cell[0] - 1, rowPosY - 1, cell[1] - cell[0] + 2, 18.0f);
						}
						int textY = rowPosY + 2;
						if (student.selectedIndex == k)
						{
							g.setColor(60, 100, 200);
						}
						else
						{
							g.setColor(128, 128, 128);
						}
						g.drawString(Font.of("10,,+1"), skill.name, cell[0] + 2, textY);
						if (student.counts[k] > 0)
						{
							gameData.icons.drawAligned(g, cell[1] - 14, textY + 4, 14, 4, 4);
							gameData.drawNumber(g, cell[1] - 2, textY, student.counts[k], 4);
						}
						if (student.marked[k])
						{
							gameData.icons.draw(g, cell[0] - 3, textY - 6, 19);
							// Drawing a marked skill also records it in dirtyCells, so the array
							// must be sized by recordId and by skill count.
							dirtyCells[student.recordId][k] = true;
						}
					}
				}
				int footerY = offsetForward(box[8]);
				g.setColor(60, 100, 200);
				g.drawString(getLabel("アイテムを使うと転職出来ます"), 120.0f, footerY, 2);
			}
		}
			break;
		case 23:
			{
				int[] box = drawPanelWithIndex(g, 218, 186, getLabel("記者の一覧"), 8, 24, 21, 4, index2, modes.length);
				int contentX = box[9] + 10;
				drawStudentList(g, box, modes[index2], itemIds);
				int rowY = offsetForward(box[8]);
				g.setColor(60, 100, 200);
				g.drawString(getLabel("タッチで詳細を確認します"), 120.0f, rowY, 2);
				// The touch area carries the current mode OR 0x20000, which lets the handler tell
				// list taps apart from other codes.
				InputHandler.addRegion(g, 10, contentX, rowY, box[7] - 25, 10, modes[index2] | 0x20000);
			}
			break;
		case 29:
			{
				System.currentTimeMillis();
				int[] box = drawPanel(g, 230, 206, getLabel("企画会議"), 4, 8, 8, 4);
				System.currentTimeMillis();
				TileMap map = gameData.tileMap;
				int left = box[9] + 10;
				int top = box[8] - 104;
				System.currentTimeMillis();
				int maxRight = Integer.MIN_VALUE;
				int maxBottom = Integer.MIN_VALUE;
				// Finds the largest right and bottom edge across all group-11 buildings, using
				// each tile's position plus 16 by 8. The view window is then anchored to that
				// corner.
				for (int idx = 0; idx < gameData.tileMap.objectsByGroup[11].size(); idx++)
				{
					Building building = (Building) gameData.tileMap.objectsByGroup[11].elementAt(idx);
					int terrainA = building.tiles[0][0].terrain;
					int elevA = building.tiles[0][0].elevation;
					int tileRight = building.tile.terrain + 16;
					int tileBottom = building.tile.elevation + 8;
					if (tileRight > maxRight)
					{
						maxRight = tileRight;
					}
					if (tileBottom > maxBottom)
					{
						maxBottom = tileBottom;
					}
				}

				System.currentTimeMillis();
				int panelBottom = maxBottom;
				if (dialogManager.state == 0)
				{
					// In dialog state 0 the window slides up by as much as 20 pixels while it
					// opens.
					panelBottom = maxBottom + Tween.interpolate(-20, 0, 10, dialogManager.animPhase, 25);
				}
				System.currentTimeMillis();

				// The view rectangle is 107 by 95 pixels ending just past the far building corner.
				// Each edge is clamped into the map bounds, so the rectangle shrinks near the
				// map's left or top edge.
				int boxRight = Game.clamp(maxRight + 15, map.offsetX, map.offsetX + map.viewWidth);
				int boxBottom = Game.clamp(panelBottom - 7, map.offsetY, map.offsetY + map.viewHeight);
				int leftEdge = Game.clamp(boxRight - 107, map.offsetX, map.offsetX + map.viewWidth);
				int topEdge = Game.clamp(boxBottom - 95, map.offsetY, map.offsetY + map.viewHeight);
				int boxW = boxRight - leftEdge;
				int boxH = boxBottom - topEdge;
				int relX = left - leftEdge;
				int relY = top - topEdge;

				drawVisible(left, top, leftEdge, topEdge, boxRight, boxBottom);
				System.currentTimeMillis();

				for (int li = 0; li < dialogManager.commands.size(); li++)
				{
					CommandBatch cmd = (CommandBatch) dialogManager.commands.elementAt(li);
					// Skips column-count-2 entries that have no row assigned.
					if (cmd.columnCount == 2 && cmd.rowCount == -1)
					{
						continue;
					}

					int cx = relX + cmd.cellWidth;
					int cy = relY + cmd.cellHeight;
					Building handler = cmd.handler;
					int cmdFlags = cmd.flags;
					int cmdExtra = cmd.marginLeft;

					if (cmd.columnCount == 2)
					{
						int flagA = cmd.marginLeft > 0 ? 1 : 0;
						int extraFlags = 0;
						if (cmd.extras != null)
						{
							int[] extraArr = (int[]) cmd.extras[0];
							Object[] extrasObj = cmd.extras;
							if (extraArr[3] != -1)
							{
								extraFlags = extraArr[3];
							}
							if (extraArr[2] % 3 > 0)
							{
								extraFlags |= 0x200;
							}
						}

						// Piece types with pieceInfo flag 5 set also spawn a base sprite one depth
						// unit behind the character, linked to the same handler.
						if (Game.pieceInfo[cmd.pieceType][5] == 1)
						{
							int spriteY = cmd.pieceType - 10;
							if (cmd.marginTop != 0)
							{
								spriteY += 4;
							}
							int spriteId = gameData.spawnPiece(3, cmd.columnCount, cmd.rowCount, cy * 100 - 1, 13, spriteY, cx, cy - cmdExtra);
							PieceCache.addEntry(3, handler.type.id, spriteId);
						}

						Student[] studentList = gameData.students;
						int rowCount = cmd.rowCount;
						int valueId = gameData.addActorSprite(cmd.columnCount, cmd.rowCount, cy * 100, cmd.pieceType, cmd.marginTop, cx, cy - cmdExtra, extraFlags);
						if (flagA != 0)
						{
							PieceCache.addEntry(3, handler.type.id, valueId);
						}
					}
					else
					{
						// Depth is the screen row times 100, so lower rows draw in front. The
						// margin term breaks ties within a row.
						int valueSeed = cy * 100 + cmd.marginLeft * 2;
						int spriteId = gameData.spawnPiece(3, cmd.columnCount, cmd.rowCount, valueSeed, cmd.pieceType, cmd.marginTop, cx, cy - cmdExtra);
						if (handler != null)
						{
							PieceCache.addEntry(3, handler.type.id, spriteId);
						}
					}
				}
				System.currentTimeMillis();

				drawMapView(g, left, top, leftEdge, topEdge, boxRight, boxBottom);
				System.currentTimeMillis();

				for (int li = 0; li < dialogManager.pendingRecords.size(); li++)
				{
					int[] rec = (int[]) dialogManager.pendingRecords.elementAt(li);
					// A record with state -1 has not been placed yet. It is positioned 20 pixels
					// above the slot-table entry whose id matches rec[5]. A matching entry must
					// exist, or found stays null and the next line dereferences it.
					if (rec[4] == -1)
					{
						int k = 0;
						int[] found;
						while (true)
						{
							if (k >= dialogManager.slotTable.length)
							{
								found = null;
								break;
							}
							if (dialogManager.slotTable[k][0] == rec[5])
							{
								found = dialogManager.slotTable[k];
								break;
							}
							k++;
						}
						rec[1] = found[5] + relX;
						rec[2] = found[6] + relY - 20;
						rec[4] = 0;
					}
				}

				if (dialogManager.state == 0)
				{
					// State 0 fades black out over 10 frames; state 2 fades it back in over 6
					// frames after a 5-frame delay.
					int shade = Tween.interpolate(255, 0, 10, dialogManager.animPhase + 1, 0);
					g.setBlend(1, shade, 255 - shade);
					g.setColor(0, 0, 0);
					g.fillRect(left, top, boxRight - leftEdge, boxBottom - topEdge);
					g.resetBlend();
				}
				if (dialogManager.state == 2)
				{
					int shade = Tween.interpolate(0, 255, 6, dialogManager.animPhase - 5, 0);
					g.setBlend(1, shade, 255 - shade);
					g.setColor(0, 0, 0);
					g.fillRect(left, top, boxRight - leftEdge, boxBottom - topEdge);
					g.resetBlend();
				}

				int titleX = left + boxW + 5;
				int titleEnd = box[7] - 5;
				g.setColor(0, 0, 0);
				g.drawRect(titleX - 1, top - 1, titleEnd - titleX + 2, boxH + 2);
				g.setColor(60, 100, 200);
				g.fillRect(titleX, top, titleEnd - titleX, 17.0f);
				g.setColor(0, 0, 0);
				g.drawRect(titleX - 1, top - 1, titleEnd - titleX + 2, 18.0f);
				int titleY = top + 2;
				g.setColor(255, 255, 255);
				g.setClip(titleX, titleY - 1, titleEnd - titleX, 14.0f);

				int lineCount = dialogManager.subtitle == null ? 1 : 2;
				for (int lineIdx = 0; lineIdx < lineCount; lineIdx++)
				{
					String lineText;
					if (lineIdx == 0)
					{
						lineText = dialogManager.title;
					}
					else
					{
						lineText = dialogManager.subtitle;
					}
					int textWidth = titleEnd - titleX;
					int measured = font.stringWidth(lineText);
					int textX = (textWidth - measured) / 2;
					int lineY = lineIdx * 13 + titleY - dialogManager.scrollPos;
					// A line wider than the title strip gets 20 pixels of gap and is drawn
					// repeatedly. Only the first line scrolls, moving left one pixel per frame
					// through tickerPos.
					if (measured > textWidth)
					{
						// Too wide: scroll the first line as a ticker
						measured += 20;
						textX = 0;
						if (lineIdx == 0)
						{
							textX = Game.distance(dialogManager.tickerPos + 5, 0) % measured;
							dialogManager.tickerPos--;
						}
					}
					if (measured < textWidth)
					{
						g.drawString(lineText, textX + titleX, lineY);
					}
					else
					{
						for (; textX < textWidth; textX += measured)
						{
							g.drawString(lineText, titleX + textX, lineY);
						}
					}
				}
				g.resetClip();

				int panelW = titleEnd - titleX;
				int rowStartY = titleY + 15;
				int rowHeight = top + boxH - rowStartY;
				for (int k = 0; k < Magazine.weightIndices.length; k++)
				{
					int slot = Magazine.weightIndices[k];
					int[] cell = gameData.columnBounds(titleX, titleEnd, 0, k, Magazine.weightIndices.length);
					int cellX = cell[2];
					int cellY = top + boxH - 42;
					// The grid is allocated lazily on first draw, one row per weight slot. Its X/Y
					// are reused later to animate incoming icons.
					if (gridFlags == null)
					{
						int[] dims =
						{ Magazine.weightIndices.length, 2 };
						gridFlags = (int[][]) Array.newInstance(int.class, dims);
					}
					gridFlags[slot][0] = cellX;
					gridFlags[slot][1] = cellY;
					int bump = 0;
					if (dialogManager.cellStates[slot][1] != 0)
					{
						// A nonzero blink state (1..8) picks a vertical offset from blinkSteps, so
						// the icon bobs as far as 3 pixels and back.
						bump = cycleOrder[(int) dialogManager.cellStates[slot][1] - 1];
					}
					gameData.drawNumber(g, 64, dialogManager.cellStates[slot][0], cell[2], cellY + 23, 2);
					System.currentTimeMillis();
					gameData.icons.drawAligned(g, cellX, bump + cellY, 13, Magazine.categoryValues[slot], 2);
					System.currentTimeMillis();
				}

				int barY = box[6] + 6;
				g.setColor(104, 151, 240);
				g.setColor(66, 125, 237);
				int barX = box[9] + 2;
				int barTop = barY - 4;
				int barWidth = box[10] - 5;
				g.setClip(barX, barTop, barWidth, 62.0f);
				int stepIdx = 0;
				// Checkerboard of 10-pixel squares inside a 62-pixel band. Each row is offset by
				// one square so the colours alternate.
				for (int yStep = 0; yStep < 62; yStep += 10)
				{
					int x = 0 - stepIdx % 2 * 10;
					int toggle = 0;
					while (x < barWidth)
					{
						if (toggle % 2 == 0)
						{
							g.setColor(83, 120, 192);
						}
						else
						{
							g.setColor(52, 100, 189);
						}
						g.fillRect(barX + x, barTop + yStep, 10.0f, 10.0f);
						x += 10;
						toggle++;
					}
					stepIdx++;
				}
				g.resetClip();
				g.setLineStyle(Game.lineStyle);
				g.drawLine(box[9] + 2, barTop + 62, box[7] - 3, barTop + 62);
				g.setClip(0.0f, barY, 240.0f, 55.0f);
				// The list scrolls once content passes 55 pixels, which keeps the newest lines
				// inside the 55-pixel clip.
				int gaugeFill = Game.max(dialogManager.gaugeTarget - 55, 0);
				dialogManager.gaugeFill = gaugeFill;
				int listY = barY - dialogManager.gaugeFill;

				for (int j = 0; j < dialogManager.menuItems.size(); j++)
				{
					Object[] entryPair = (Object[]) dialogManager.menuItems.elementAt(j);
					int[] entryFlags = (int[]) entryPair[0];
					TextBox entry = (TextBox) entryPair[1];
					int entryKind = entryFlags[0];
					int isLeft;
					if (entryFlags[1] == 0)
					{
						isLeft = 1;
					}
					else
					{
						isLeft = 0;
					}
					int entryH = entry.getTextHeight();
					// An empty text block is still given 12 pixels of height so the row keeps its
					// spacing.
					if (entryH == 0)
					{
						entryH = 12;
					}
					Game.distance(entry.getTextWidth() + 2, entry.getMaxWidth());
					int labelW = entry.getTextWidth() + 10;
					int rowH = entryH + 5;
					int offX;
					if (isLeft != 0)
					{
						offX = 0;
					}
					else
					{
						offX = -labelW;
					}

					// Kind -1 is a narration line centred at x 120 with no speaker portrait.
					if (entryKind == -1)
					{
						int baseX = 120 - labelW / 2;
						if (entry.getText().length() > 0)
						{
							drawPanel(g, baseX, listY, labelW, rowH, -1);
							entry.draw(g, baseX + 5, listY + 2);
							System.currentTimeMillis();
						}
					}
					else
					{
						int baseX;
						if (isLeft != 0)
						{
							baseX = box[9];
						}
						else
						{
							baseX = box[7];
						}
						int dir;
						if (isLeft != 0)
						{
							dir = 1;
						}
						else
						{
							dir = -1;
						}

						int extraFlags = 0;
						if (entryFlags[3] != -1)
						{
							extraFlags = entryFlags[3];
						}
						int flags;
						if (entryFlags[2] % 3 > 0)
						{
							flags = extraFlags | 0x200;
						}
						else
						{
							flags = extraFlags | 0x100;
						}

						// The talk-animation counter resets once the text has fully appeared. Its
						// mod 3 value picks flag 0x200 or 0x100 on the next frame.
						if (entry.isComplete())
						{
							entryFlags[2] = 0;
						}
						else
						{
							entryFlags[2]++;
						}

						gameData.drawCharacter(g, baseX + dir * 13, listY + rowH, 1, isLeft != 0 ? 2 : 0, entryKind, flags);
						System.currentTimeMillis();

						if (entry.getText().length() > 0)
						{
							drawPanel(g, dir * 25 + baseX + offX, listY, labelW, rowH, isLeft != 0 ? 1 : 0);
							entry.draw(g, dir * 25 + baseX + offX + 5, listY + 2);
							System.currentTimeMillis();
						}
					}
					listY += rowH + 2;
				}

				for (int j = 0; j < dialogManager.pendingRecords.size(); j++)
				{
					int[] rec = (int[]) dialogManager.pendingRecords.elementAt(j);
					int kind = rec[0];
					int rx = rec[1];
					int ry = rec[2];
					int nameId = Magazine.categoryValues[kind];
					if (rec[4] == 0)
					{
						g.setClip((float) left, (float) top, (float) boxW, (float) boxH);
						gameData.icons.drawAligned(g, rx, ry, 13, nameId, 66);
						g.resetClip();
						System.currentTimeMillis();
						// Once a flying icon reaches the top of the view, it moves to state 1 and
						// restarts 50 pixels above its grid slot.
						if (ry <= top + 1)
						{
							rec[4] = 1;
							rec[1] = gridFlags[kind][0];
							rec[2] = -50;
						}
					}
					else if (rec[4] == 1)
					{
						int slotY = gridFlags[kind][1];
						int animY = rec[2] + slotY;
						g.setClip((float) titleX, (float) rowStartY, (float) panelW, (float) rowHeight);
						gameData.icons.drawAligned(g, rx, animY, 13, nameId, 2);
						g.resetClip();
						System.currentTimeMillis();
					}
				}

				int innerX = left + boxW + 5;
				int innerEnd = box[7] - 5;
				g.setColor(60, 100, 200);
				String footer = dialogManager.footer;
				g.setColor(60, 100, 200);
				g.drawString(footer, innerX + (innerEnd - innerX) / 2, top + boxH - 64, 2);
				System.currentTimeMillis();
				InputHandler.registerFullScreen(5, 20);
			}
			break;
		case 32:
		case 33:
			{
				int[] box = drawPanel(g, 218, 162, formatLabelPadded("<0>さん", currentEntry.name), 8, 24, 21, 4);
				int rowY = offsetBack(box[6]);
				g.setColor(60, 100, 200);
				if (screenId == 32)
				{
					g.drawString(getLabel("取材中"), 120.0f, rowY, 2);
				}
				else if (screenId == 33)
				{
					g.drawString(getLabel("執筆中"), 120.0f, rowY, 2);
				}
				int contentX = box[9] + 10;
				int contentTop = box[8] - 30 + 10 - 62;
				int bodyX;
				int bodyY;
				if (screenId == 32)
				{
					gameData.cityRenderer.draw(g, contentX, contentTop, 0, gameData.zones[magazine.authorIndex].recordId);
					bodyX = contentX + 36 + 5;
					bodyY = contentTop + 62 - 1;
					int spriteA = 4;
					int spriteB = 0;
					// levels holds the pose kind, its counter, and then the extra draw flag. Kind
					// 99 uses the standard walking animation.
					int lvlKind = levels[0];
					int lvlVal = levels[1];
					if (lvlKind == 0)
					{
						spriteA = 14;
						spriteB = lvlVal < 4 ? 0 : 1;
					}
					else if (lvlKind == 1)
					{
						spriteA = 14;
						spriteB = 2;
					}
					else if (lvlKind == 2)
					{
						spriteA = 14;
						spriteB = lvlVal >= 0 ? lvlVal / 10 % 2 + 1 : 2;
					}
					else if (lvlKind == 99)
					{
						spriteA = 4;
						spriteB = gameData.spriteIndex(4, lvlVal);
					}
					gameData.drawCharacter(g, bodyX, bodyY, spriteA, spriteB, currentEntry.recordId, levels[2]);
					g.setBlend(1, 160, 255);
					for (int k = 0; k < rowList.size(); k++)
					{
						int[] ov = (int[]) rowList.elementAt(k);
						gameData.markers.draw(g, ov[0] + bodyX, ov[1] + bodyY, 33, ov[2]);
					}
					g.resetBlend();
					InputHandler.registerFullScreen(5, 20);
				}
				else
				{
					bodyX = contentX + 36 + 5;
					bodyY = contentTop + 62 - 2 - 5;
					int iconX = bodyX - 8;
					int iconY = bodyY - 4;
					// The first building in groups 8 and 7 must exist; both are read without an
					// emptiness check.
					Item itemA = ((Building) gameData.tileMap.objectsByGroup[8].firstElement()).type;
					Item itemB = ((Building) gameData.tileMap.objectsByGroup[7].firstElement()).type;
					gameData.panelSprites[itemA.panelIndex / 1000].draw(g, iconX, iconY, itemA.panelIndex % 1000, 2);
					gameData.drawCharacter(g, bodyX, bodyY - itemA.getBlockCount(), 13, 6, currentEntry.recordId);
					int iconX2 = iconX + 0;
					int iconY2 = iconY + 16;
					gameData.panelSprites[itemB.panelIndex / 1000].draw(g, iconX2, iconY2, itemB.panelIndex % 1000, 2);
					int[] offsetB = itemB.getOffset(2);
					int lvlA = levels[0];
					int lvlB = levels[1];
					int frame;
					if (lvlA == 0)
					{
						frame = lvlB < 4 ? 0 : 6;
					}
					else if (lvlA == 1)
					{
						frame = 6;
					}
					else if (lvlA == 2)
					{
						frame = lvlB == 0 ? 8 : 6;
					}
					else if (lvlA == 99)
					{
						frame = 0;
					}
					else
					{
						frame = 6;
					}
					// On the writing screen, the ring sprite is drawn in two layers, frames 1 and
					// 3, behind and in front of the portrait.
					if (screenId == 33)
					{
						gameData.rings.draw(g, offsetB[0] + iconX2, offsetB[1] + iconY2 - itemB.getBlockCount(), 4, 2, 1);
					}
					gameData.drawCharacter(g, bodyX, bodyY - itemA.getBlockCount(), 12, frame, currentEntry.recordId);
					if (screenId == 33)
					{
						gameData.rings.draw(g, offsetB[0] + iconX2, offsetB[1] + iconY2 - itemB.getBlockCount(), 4, 2, 3);
					}
					InputHandler.registerFullScreen(5, 20);
				}
				int listX = contentX + 72 + 10;
				int listY = box[8] - 30;
				for (int k = 0; k < Magazine.weightIndices.length; k++)
				{
					int slot = Magazine.weightIndices[k];
					int bump = rows[slot][1] != 0 ? cycleOrder[rows[slot][1] - 1] : 0;
					int[] cell = gameData.columnBounds(listX, box[7] - 10, 0, k, Magazine.weightIndices.length);
					gameData.drawNumber(g, 64, (long) rows[slot][0], cell[2], listY, 2);
					gameData.icons.drawAligned(g, cell[2], listY - 23 + bump, 13, Magazine.categoryValues[slot], 2);
				}
				g.setClip(0.0f, box[6] + 1, 240.0f, 240.0f);
				for (int k = 0; k < bonuses.size(); k++)
				{
					int[] bonus = (int[]) bonuses.elementAt(k);
					if (bonus[3] == 1)
					{
						int by = bodyY - 28 + bonus[1];
						gameData.icons.drawAligned(g, bodyX, by, 13, Magazine.categoryValues[bonus[0]], 66);
					}
					else
					{
						// Bonus icons that aren't on the body are placed in the column of their
						// category's position in weightIndices.
						int bx = gameData.columnBounds(listX, box[7] - 10, 0, MathUtils.indexOf(Magazine.weightIndices, bonus[0]), Magazine.weightIndices.length)[2];
						int by = bonus[1] + (listY - 23);
						gameData.icons.drawAligned(g, bx, by, 13, Magazine.categoryValues[bonus[0]], 2);
					}
				}
				g.resetClip();
				// The round counter only appears from the second round onward.
				String roundText = itemIds[0] >= 2 ? formatLabel("<0>回目", itemIds[0]) : "";
				String statusText = showHelp ? getLabel("完了") : roundText;
				g.setColor(60, 100, 200);
				g.drawString(statusText, listX + (box[7] - 10 - listX) / 2, listY - 48, 2);
				int rowYTop = offsetForward(box[8]);
				if (title3 != null)
				{
					g.setColor(30, 30, 30);
					g.drawString(title3, 120.0f, rowYTop, 2);
				}
				if (showHelp)
				{
					gameData.icons.draw(g, box[7] - 5, box[2] - 3, 40);
					gameData.icons.animations[40].advance();
					InputHandler.registerFullScreen(4, 20);
				}
			}
			break;
		case 35:
			drawStats(g, drawPanel(g, 218, 186, getLabel("定期購読者層の変化"), 8, 24, 21, 4), true);
			break;
		default:
			drawScreen3(g);
		}
	}

	public Message record;

	public Message profile;

	public int[] extraIds;

	public int[] optionIds;

	public int reporterIndex;

	public int resultValue;

	private boolean closing;

	private boolean shown;

	public int walkFrame;

	public Notice notice;

	public Magazine issue;


	/**
	 * Draws screens 25, 26, 28, 36 and 37 by screenId and hands every other id to drawScreen4.
	 * Each branch both paints and registers its tap regions, so regions exist only for what was
	 * drawn in this frame.
	 */
	private void drawScreen3(Graphics g) {
		if (this.screenId == 25) {
			int[] box = this.drawPanelWithIndex(g, 218, 154, getLabel("\u6559\u80b2\u5185\u5bb9\u306e\u9078\u629e"), 8, 24, 21, 0, this.selectedRow, this.rows.length);
			// right edge of the list, later the left edge of the stat panel
			int splitX = box[7] - 70;
			Event ev;
			// A -1 in rows marks an empty slot. It leaves ev null, so the stat panel shows no
			// effect icons and the bottom line shows no cost.
			if (this.rows[this.selectedRow][this.cursor2] != -1) {
				ev = this.gameData.events[this.rows[this.selectedRow][this.cursor2]];
			} else {
				ev = null;
			}
			int lblX = box[9] + 10;
			int titleY = this.offsetBack(box[6]);
			g.setColor(60, 100, 200);
			g.drawString(formatLabel("\u8a18\u8005<0>", this.reporterIndex + 1), box[9] + 10, titleY);
			g.setColor(30, 30, 30);
			g.drawString(this.currentEntry.name, 135.0F, titleY, 2);
			Game.drawBox(g, box[9], box[6], splitX, box[8]);
			int[] row = this.rows[this.selectedRow];
			int rowY = box[6] + 9;
			int index = 0;
			int cursorY = 0;
			int cursorX = 0;
			while (index < row.length) {
				int id = row[index];
				// The selected row always uses the selection colour, but a later gray or red
				// colour for a row that cannot be afforded replaces it.
				int color = index == this.cursor2 ? Game.COLOR_SELECTED : Graphics.rgb(30, 30, 30);
				if (index == this.cursor2) {
					g.setColor(Game.selectionColor);
					g.fillRectCorners(box[9] + 10 - 1, rowY - 1, splitX - 10 + 1, rowY + 12 + 1);
					cursorX = splitX - 15;
					cursorY = rowY;
				}
				// The region id 0x20000 | index carries the row index in the low bits. Input
				// handling can read the row back without a lookup.
				InputHandler.addRegion(g, 11, lblX, rowY - 1, splitX - 40, 13, 0x20000 | index, RegionStyle.of(16).margins(20, 20, 5, 5));
				if (id != -1) {
					Event item = this.gameData.events[id];
					// The name is grayed when the entry's points would go below zero after paying
					// the item's limit.
					if (this.currentEntry.total - item.limit < 0) {
						color = Graphics.rgb(128, 128, 128);
					}
					g.setColor(color);
					g.drawString(Font.of("10,,+1"), item.name, box[9] + 10, rowY);
					if (!this.gameData.canAfford((long) item.weight)) {
						g.setColor(255, 0, 0);
					}
					g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) item.weight), splitX - 10, rowY, 4);
					if (item.isNew) {
						this.gameData.iconSheet.draw(g, box[9] + 10 - 6, rowY - 2, 19);
						// Drawing an item that just started also marks its record as changed. This
						// screen therefore has a side effect each frame it is shown.
						this.changedFlags[item.recordId] = true;
					}
				}
				index++;
				rowY += 16;
			}
			// This leaves a 5 px gap between the list frame and the stat frame.
			splitX += 5;
			Game.drawBox(g, splitX, box[6], box[7], box[8]);
			int statY = box[6] + 9;
			int stat = 0;
			while (stat < 4) {
				int id = Event.effectIds[stat];
				int icon = Student.iconFor(id);
				if (icon != -1) {
					this.gameData.iconSheet.draw(g, splitX + 8 - 1, statY - 1, 13, icon);
				}
				this.gameData.drawNumber(g, 34, (long) this.currentEntry.calcValue(id), box[7] - 14, statY + 1, 0, 4);
				int[] effect;
				if (ev != null) {
					effect = ev.buildEffect(id);
				} else {
					effect = null;
				}
				if (effect != null) {
					this.gameData.iconSheet.draw(g, box[7] - 11, statY, effect[0], effect[1]);
				}
				stat++;
				statY += 16;
			}
			if (Game.isActive(this)) {
				this.gameData.iconSheet.animations[3].draw(g, cursorX + 20, cursorY - 2 + 6, this.gameData.iconSheet.images);
			}
			int pointsX = box[9] + 3;
			int bottomY = this.offsetForward(box[8]);
			this.gameData.iconSheet.draw(g, pointsX - 3, bottomY + 6, 88);
			this.gameData.drawNumber(g, pointsX - 3 + 28, bottomY + 6, this.currentEntry.total, this.currentEntry.calcValue(0));
			int valueX = pointsX + 100;
			g.setColor(30, 30, 30);
			// The point total turns red when the selected item's limit is more than the entry's
			// points, matching the gray rule used for the rows.
			if (ev != null && this.currentEntry.total - ev.limit < 0) {
				g.setColor(255, 0, 0);
			}
			g.drawNumber(Font.of("11,+5,+1"), this.currentEntry.total, valueX, bottomY);
			int costX = valueX + 5;
			if (ev != null) {
				int cost = -ev.limit;
				g.setColor(255, 0, 0);
				g.drawValue((long) cost, (float) costX, (float) bottomY);
			}
			// The character stands 75% of the way across the stat panel. For example, with splitX
			// 150 and box[7] 230 it stands at 150 + 80*75/100 = 210.
			this.gameData.drawCharacter(g, splitX + (box[7] - splitX) * 75 / 100, bottomY + 12, 4, this.gameData.spriteIndex(4, this.animTick), this.currentEntry.recordId);
		} else if (this.screenId == 26) {
			int[] box = this.drawPanel(g, 218, 166, getLabel("\u6559\u80b2\u4e2d"), 8, 24, 21, 4);
			int titleY = this.offsetBack(box[6]);
			g.setColor(30, 30, 30);
			g.drawString(this.currentEntry.name, 120.0F, titleY, 2);
			int faceX = box[9] + 10;
			int faceY = box[6] + 10;
			int pose = 4;
			int frame = this.gameData.spriteIndex(4, this.animTick);
			int portrait;
			if (this.training != null) {
				portrait = this.training.priority;
			} else {
				portrait = 0;
			}
			if (portrait == 0) {
				pose = 24;
			}
			if (this.mode2 == 0) {
				frame = this.gameData.spriteIndex(pose, this.stateTick);
			}
			if (this.mode2 == 1) {
				frame = 0;
			}
			if (this.mode2 >= 2) {
				frame = 0;
				if (this.active && this.stateTick >= 4) {
					pose = 25;
					frame = this.gameData.spriteIndex(25, this.stateTick - 4);
				}
				if (this.training != null && this.actionCode <= 0 && this.training.weight >= 0 && this.stateTick >= 4) {
					frame = this.gameData.spriteIndex(31, this.stateTick - 4);
					pose = 31;
				}
			}
			this.faceIndex = portrait;
			this.gameData.portraits.draw(g, faceX, faceY, 10, this.faceIndex);
			int charX = faceX + 24;
			int charY = faceY + 66 - 8;
			this.gameData.drawCharacter(g, charX, charY, pose, frame, this.currentEntry.recordId, 0);
			int effectFrame = -1;
			// Five effect frames of 3 ticks each play only during the first 45 ticks, which is
			// three full cycles. Outside that range effectFrame stays -1 and nothing is drawn.
			if (this.progressTicks >= 0 && this.progressTicks < 45) {
				effectFrame = this.progressTicks / 3 % 5;
			}
			if (effectFrame != -1) {
				this.gameData.iconSheet.draw(g, charX, charY, 90, effectFrame);
			}
			if (this.mode2 >= 2 && this.active) {
				charY -= 35;
				this.gameData.drawStars(g, charX, charY, 0, this.stateTick);
			}
			int statX = faceX + 48 + 20;
			int statY = box[6] + 10;
			int stat = 0;
			while (stat < 4) {
				int id = Event.effectIds[stat];
				int icon = Student.iconFor(id);
				if (icon != -1) {
					this.gameData.iconSheet.draw(g, statX - (!isPortrait() ? 5 : 0), statY - 1, 13, icon);
				}
				g.setColor(60, 100, 200);
				g.drawString(Font.of("11,-5,"), getLabel(Student.statNames[id]), statX + 20, statY);
				int style = 34;
				// Style 35 or 36 is picked by comparing the current value in column 0 with the
				// value kept in column 4. Equal values keep style 34.
				if (this.rows[stat][0] > this.rows[stat][4]) {
					style = 35;
				} else if (this.rows[stat][0] < this.rows[stat][4]) {
					style = 36;
				}
				this.gameData.drawNumber(g, style, (long) this.rows[stat][0], statX + 75 + (!isPortrait() ? 13 : 0), statY + 1, 0, 4);
				// The gain or loss appears only in mode 2 once stateTick reaches 12. Its x offset
				// eases in from stateTick - 12, so the numbers slide in after the result text.
				if (this.mode2 == 2 && this.rows[stat][1] != 0 && this.stateTick >= 12) {
					int deltaStyle = this.rows[stat][1] > 0 ? 35 : 36;
					long delta = Math.abs(this.rows[stat][1]);
					int deltaX = (!isPortrait() ? 13 : 0) + (statX + 75 + 5);
					this.gameData.drawNumber(g, deltaStyle, ";", delta, "", Tween.interpolate(0, 5, 3, this.stateTick - 12, 80) + deltaX, statY + 1, 0);
				}
				stat++;
				statY += 18;
			}
			int msgY = box[8] - 18;
			// The result message shows in modes 2 and 3, and in mode 1 only from stateTick 10.
			// Otherwise the activity name and progress bar are shown instead.
			if (this.mode2 != 0 && (this.mode2 != 1 || this.stateTick >= 10)) {
				if (this.mode2 == 2) {
					if (this.screenId == 26) {
						int textY = msgY + 12 - Game.stepSize(this.stateTick, 12);
						// The 12 px clip hides the text until stepSize lifts it from below the
						// line. This gives the result a scroll-in effect.
						g.setClip(0.0F, msgY, 240.0F, 12.0F);
						if (this.training.weight < 0) {
							g.setColor(Graphics.rgb(30, 30, 30));
							g.drawString(formatLabelPadded("\u5831\u916c <0>", formatTenThousandDefault((long) this.amount)), 120.0F, textY, 2);
						} else if (this.active) {
							g.setColor(Graphics.rgb(0, 0, 255));
							g.drawString(getLabel("\u5927\u6210\u529f!!"), 120.0F, textY, 2);
						} else if (this.actionCode <= 0 && this.training.weight >= 0) {
							g.setColor(Graphics.rgb(30, 30, 30));
							g.drawString(getLabel("\u5931\u6557\u2026"), 120.0F, textY, 2);
						} else {
							g.setColor(Graphics.rgb(30, 30, 30));
							g.drawString(getLabel("\u5b8c\u4e86"), 120.0F, textY, 2);
						}
						g.resetClip();
					}
				} else if (this.mode2 == 3) {
					g.setClip(0.0F, msgY - 1, 240.0F, 14.0F);
					int textY = msgY + 12 - Game.stepSize(this.stateTick, 12);
					g.setColor(60, 100, 200);
					if (this.active) {
						g.setColor(Graphics.rgb(0, 0, 255));
						g.drawString(getLabel("\u80fd\u529b\u304c\u5927\u5e45\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, textY, 2);
					} else if (this.actionCode <= 0 && this.training.weight >= 0) {
						g.setColor(Graphics.rgb(30, 30, 30));
						g.drawString(getLabel("\u5931\u6557\u2026"), 120.0F, textY, 2);
					} else {
						g.setColor(Graphics.rgb(30, 30, 30));
						g.drawString(getLabel("\u80fd\u529b\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f"), 120.0F, textY, 2);
					}
					g.resetClip();
				}
			} else {
				g.setColor(Graphics.rgb(60, 100, 200));
				String category = this.training.category;
				// An empty or null category falls back to the event name formatted into the
				// template.
				g.drawString(category == null || category.length() == 0 ? formatLabelPadded("<0>\u4e2d", this.training.name) : category, 120.0F, msgY, 2);
				// In mode 1 the bar is drawn at a fixed 40 instead of the running stateTick.
				int progress = this.mode2 == 1 ? 40 : this.stateTick;
				this.gameData.drawBar(g, faceX, faceY, 48, progress, 28, 3);
				InputHandler.registerFullScreen(5, 20);
			}
			int bottomY = this.offsetForward(box[8]);
			if (this.showHelp) {
				g.setColor(0, 0, 0);
				layoutText(g, getLabel("\u4e86\u89e3"), 120, bottomY, 2, true, 10, true);
				InputHandler.clear();
			}
		} else if (this.screenId == 28) {
			int[] box = this.drawPanel(g, 218, 166, getLabel("\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7\u4e2d"), 8, 24, 21, 4);
			int titleY = this.offsetBack(box[6]);
			g.setColor(30, 30, 30);
			g.drawString(this.currentEntry.name, 120.0F, titleY, 2);
			int faceX = box[9] + 10;
			int faceY = box[6] + 10;
			int frame = this.gameData.spriteIndex(24, this.animTick);
			int pose;
			if (this.mode2 >= 2) {
				frame = this.gameData.spriteIndex(25, this.stateTick);
				pose = 25;
			} else {
				pose = 24;
			}
			this.faceIndex = 0;
			this.gameData.portraits.draw(g, faceX, faceY, 10, this.faceIndex);
			int charX = faceX + 24;
			int charY = faceY + 66 - 8;
			this.gameData.drawCharacter(g, charX, charY, pose, frame, this.currentEntry.recordId, 4);
			int effectFrame = -1;
			// Same effect cycle as screen 26 but held for 120 ticks, which is eight cycles of 15
			// ticks.
			if (this.progressTicks >= 0 && this.progressTicks < 120) {
				effectFrame = this.progressTicks / 3 % 5;
			}
			if (effectFrame != -1) {
				this.gameData.iconSheet.draw(g, charX, charY, 90, effectFrame);
			}
			if (this.mode2 >= 2) {
				this.gameData.drawStars(g, charX, charY - 35, 0, this.stateTick);
			}
			if (this.mode2 < 2) {
				int rowY = charY - 55;
				if (this.mode2 == 0) {
					// In mode 0 the clip opens symmetrically around rowY as stateTick grows. At
					// stateTick 5 it spans rowY-10 to rowY+10.
					g.setClip(0.0F, rowY - this.stateTick * 2, 240.0F, this.stateTick * 4);
				}
				this.gameData.iconSheet.drawAligned(g, charX, rowY, 15, 0, 2);
				if (this.mode2 == 0) {
					g.resetClip();
				}
			}
			int statX = faceX + 48 + 20;
			int statY = box[6] + 10;
			int stat = 0;
			while (stat < Student.stepValues.length) {
				int id = Student.stepValues[stat];
				int icon = Student.iconFor(id);
				if (icon != -1) {
					this.gameData.iconSheet.draw(g, statX - (!isPortrait() ? 5 : 0), statY - 1, 13, icon);
				}
				g.setColor(60, 100, 200);
				g.drawString(Font.of("11,-5,"), getLabel(Student.statNames[id]), statX + 20, statY);
				this.gameData.drawNumber(g, 34, (long) this.rows[stat][0], statX + 75 + (!isPortrait() ? 13 : 0), statY + 1, 0, 4);
				// In mode 1 the gains are revealed one stat at a time up to cursor2. The row at
				// cursor2 slides in while the earlier rows stay put.
				if (this.mode2 > 1 || this.mode2 == 1 && stat <= this.cursor2) {
					int deltaY = statY + 1;
					if (this.mode2 == 1 && this.cursor2 == stat) {
						deltaY += Game.stepSize(this.stateTick * 2 - 12, 0);
					}
					g.setClip(0.0F, statY, 240.0F, 12.0F);
					this.gameData.drawNumber(g, 35, ";", this.rows[stat][1], "", statX + 75 + 5 + (!isPortrait() ? 13 : 0), deltaY, 0);
					g.resetClip();
				}
				stat++;
				statY += 18;
			}
			int msgY = box[8] - 18;
			g.setClip(0.0F, msgY, 240.0F, 12.0F);
			int lineY = msgY - 14;
			// The three values are joined with tabs because format fills <0>, <1> and <2> from
			// tab-separated fields. The first field is calcDiscount() minus 100, so 115 reads as
			// 15.
			String salaryLine = formatLabelPadded("\u5e74\u4ff8 <0>%\uff71\uff6f\uff8c\uff9f <1> \u2192 <2>",
					this.currentEntry.calcDiscount() - 100 + "\t" + formatTenThousandDefault((long) this.currentEntry.amount) + "\t" + formatTenThousandDefault((long) this.amount));
			// Adding 1 to the selected count shows the level about to be reached.
			String levelLine = formatLabelPadded("<0> Lv.<1> \u306b\u306a\u308a\u307e\u3059", this.currentEntry.getSelected().name + "\t" + (this.currentEntry.getSelectedCount() + 1));
			if (this.mode2 == 3) {
				int textY = lineY + Game.stepSize(this.stateTick * 2, 14);
				g.setColor(30, 30, 30);
				g.drawString(getLabel("\u8ee2\u8077\u53ef\u80fd\u306a\u8077\u696d\u304c\u5897\u3048\u307e\u3057\u305f!!"), 120.0F, textY, 2);
				g.setColor(60, 100, 200);
				g.drawString(salaryLine, 120.0F, textY + 14, 2);
			} else {
				// The summary lines slide into place only after cursor2 has passed the last stat
				// row.
				if (this.mode2 == 1 && this.cursor2 >= Student.stepValues.length) {
					lineY += Game.stepSize(this.stateTick * 2, 14);
				} else if (this.mode2 == 2) {
					lineY += 14;
				}
				g.setColor(30, 30, 30);
				g.drawString(salaryLine, 120.0F, lineY, 2);
				lineY += 14;
				g.setColor(60, 100, 200);
				g.drawString(levelLine, 120.0F, lineY, 2);
			}
			g.resetClip();
			int bottomY = this.offsetForward(box[8]);
			if (this.mode2 == 2) {
				g.setColor(0, 0, 0);
				// A non-empty levels2 means another level-up follows. The tap area is withheld and
				// input cleared, so the player cannot confirm this one early.
				if (this.levels2 != null && this.levels2.length != 0) {
					g.drawString(getLabel("\u3055\u3089\u306b\u2026"), 120.0F, bottomY, 2);
					this.gameData.iconSheet.draw(g, box[7] - 5, box[2] - 3, 40);
					this.gameData.iconSheet.animations[40].advance();
					InputHandler.clear();
				} else {
					int[] button = layoutText(g, getLabel("\u4e86\u89e3"), 120, bottomY, 2, true, 10, true);
					InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
				}
			}
			if (this.mode2 == 3 && this.showHelp) {
				g.setColor(0, 0, 0);
				int[] button = layoutText(g, getLabel("\u4e86\u89e3"), 120, bottomY, 2, true, 10, true);
				InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
			}
		} else if (this.screenId == 36) {
			// The panel grows 20 px for each item beyond three. For example, 5 items give a height
			// of 2*20 + 179 = 219.
			int[] box = this.drawPanel(g, 218, (this.itemIds.length - 3) * 20 + 179, formatLabelPadded("<0> \u7d19\u9762\u69cb\u6210", this.gameData.record.strings[0]), 8, 24,
					21, 4);
			int iconX = box[9] + 10;
			int titleY = this.offsetBack(box[6]);
			// 5 selects the magazine name above the rows
			if (this.cursor2 == -1) {
				this.cursor2 = 5;
			}
			if (this.cursor2 == 5) {
				g.setColor(60, 100, 200);
			} else {
				g.setColor(0, 0, 0);
			}
			int[] titleArea = layoutText(g, this.gameData.record.strings[0], 120, titleY, 2, this.cursor2 == 5, 10, this.cursor2 == 5);
			int infoY = box[6] + 10;
			int labelX = iconX + 65;
			int magazineIndex = this.gameData.record.ints[32];
			// If no magazine index is stored, the first open source (stage state 1) is used.
			if (magazineIndex == -1) {
				for (int i = 0; i < this.gameData.stages.length; i++) {
					if (this.gameData.stages[i].state == 1) {
						magazineIndex = i;
						break;
					}
				}
			}
			this.gameData.drawCover(g, iconX, infoY + 2, Magazine.gridCell(this.gameData.rank[0], this.gameData.rank[1]), this.gameData.stages[magazineIndex].kind, true);
			g.setColor(60, 100, 200);
			g.drawString(Font.of("10,,+1"), getLabel("\u8aad\u8005\u5c64"), labelX, infoY);
			String audience = Magazine.audienceLabel(this.gameData.rank[0], this.gameData.rank[1]);
			g.setColor(30, 30, 30);
			g.drawString(Font.of("10,,+1"), audience, box[7] - 10, infoY, 4);
			int adY = infoY + 17;
			g.setColor(60, 100, 200);
			g.drawString(Font.of("10,,+1"), getLabel("\u5e83\u544a\u6599"), labelX, adY);
			int bonus = Magazine.computeBonus(this.rows[0], this.rows[1]);
			g.setColor(0, 0, 255);
			g.drawString(Font.of("10,,+1"), "+" + formatTenThousandDefault((long) bonus), box[7] - 10, adY, 4);
			int feeY = adY + 17;
			g.setColor(60, 100, 200);
			g.drawString(Font.of("10,,+1"), getLabel("\u539f\u7a3f\u6599"), labelX, feeY);
			int cost = 0;
			for (int i = 0; i < this.rows[1].length; i++) {
				// Only occupied slots in group 1 add their cost to the manuscript fee. Empty slots
				// marked -1 are skipped.
				cost = this.rows[1][i] != -1 ? this.gameData.cityUpgrades[this.rows[1][i]].costValue() + cost : cost;
			}
			g.setColor(255, 0, 0);
			g.drawString(Font.of("10,,+1"), "-" + formatTenThousandDefault((long) cost), box[7] - 10, feeY, 4);
			int rowY = box[6] + 65;
			int textX = iconX + 20;
			// Integer.MAX_VALUE means no row is selected, and it suppresses the arrow drawn after
			// the loop.
			int cursorX = Integer.MAX_VALUE;
			int row = 0;
			int cursorY = Integer.MAX_VALUE;
			while (row < this.itemIds.length) {
				// item ids encode group * 100 + slot
				int group = this.itemIds[row] / 100;
				int slot = this.itemIds[row] % 100;
				int entry = this.rows[group][slot];
				g.setColor(Game.dividerColor);
				g.drawLine(box[9] + 2, rowY - 4, box[7] - 1, rowY - 4);
				if (group == 0) {
					g.setColor(40, 66, 133);
					Game.drawRoundBox(g, iconX - 2, rowY - 2, 16, 16, 2);
					g.setColor(60, 100, 200);
					Game.drawRoundBox(g, iconX - 1, rowY - 1, 14, 14, 2);
					g.setColor(255, 255, 255);
					g.drawString(Font.of("10,,+1"), getLabel("\u5e83"), iconX, rowY);
				} else if (group == 1) {
					g.setColor(133, 66, 40);
					Game.drawRoundBox(g, iconX - 2, rowY - 2, 16, 16, 2);
					g.setColor(200, 100, 60);
					Game.drawRoundBox(g, iconX - 1, rowY - 1, 14, 14, 2);
					g.setColor(255, 255, 255);
					g.drawString(Font.of("10,-2,+1"), getLabel("\u9023"), iconX, rowY);
				}
				int color = Graphics.rgb(30, 30, 30);
				if (entry == -1) {
					color = Graphics.rgb(60, 100, 200);
				}
				if (this.cursor2 == row) {
					int highlightX;
					// Filled rows start 18 px further right because an icon is drawn first. The
					// highlight and the tap region both follow that offset.
					if (entry == -1) {
						highlightX = textX;
					} else {
						highlightX = textX + 18;
					}
					g.setColor(Game.selectionColor);
					g.fillRect(highlightX - 1, rowY - 1, box[7] - 10 - highlightX + 2, 14.0F);
					cursorX = box[7] - 10;
					color = Game.COLOR_SELECTED;
					cursorY = rowY;
				}
				if (group == 0) {
					if (entry != -1) {
						this.gameData.drawFacility(g, textX + 1, rowY, this.gameData.cityFacilities[entry], false, false);
						g.setColor(color);
						g.drawString(Font.of("10,,+1"), this.gameData.cityFacilities[entry].name, textX + 18, rowY);
						g.setColor(0, 0, 255);
						g.drawString(Font.of("10,,+1"), "+" + formatTenThousandDefault((long) this.gameData.cityFacilities[entry].income), box[7] - 10, rowY, 4);
					} else {
						g.setColor(color);
						g.drawString(getLabel("\u63b2\u8f09\u5e83\u544a\u3092\u9078\u3076"), textX + 18, rowY);
					}
				} else if (group == 1) {
					if (entry != -1) {
						this.gameData.drawSlot(g, textX, rowY - 1, entry);
						g.setColor(color);
						g.drawString(Font.of("10,,+1"), this.gameData.cityUpgrades[entry].name, textX + 18, rowY);
						g.setColor(255, 0, 0);
						g.drawString(Font.of("10,,+1"), "-" + formatTenThousandDefault((long) this.gameData.cityUpgrades[entry].costValue()), box[7] - 10, rowY, 4);
					} else {
						g.setColor(color);
						g.drawString(Font.of("10,,+1"), getLabel("\u9023\u8f09\u8a18\u4e8b\u3092\u63b2\u8f09\u3059\u308b"), textX + 18, rowY);
					}
				}
				// The region id 0x20000 | row matches the cursor2 value the row represents.
				InputHandler.addRegion(g, 10, (entry == -1 ? textX : textX + 18) - 1, rowY - 1, box[7] - 10 - (entry == -1 ? textX : textX + 18) + 2, 14,
						0x20000 | row, RegionStyle.of(256));
				row++;
				rowY += 19;
			}
			// 131077 is 0x20000 | 5, the same value cursor2 uses for the magazine title.
			InputHandler.addRegion(g, 3, titleArea[0], titleArea[1], titleArea[2], titleArea[3], 131077, RegionStyle.of(256));
			if (cursorX != Integer.MAX_VALUE) {
				this.gameData.iconSheet.draw(g, cursorX + 7, cursorY + 6, 3);
			}
			int bottomY = this.offsetForward(box[8]);
			if (this.cursor2 == 5) {
				g.setColor(60, 100, 200);
				g.drawString(getLabel("\u30bf\u30c3\u30c1\u3067\u540d\u524d\u3092\u5909\u66f4\u3057\u307e\u3059"), 120.0F, bottomY, 2);
			} else {
				// This branch assumes cursor2 is a valid index into itemIds whenever it is not 5.
				int group = this.itemIds[this.cursor2] / 100;
				int slot = this.itemIds[this.cursor2] % 100;
				int entry = this.rows[group][slot];
				CityFacility advert = null;
				CityUpgrade article = null;
				if (group == 0 && entry != -1) {
					advert = this.gameData.cityFacilities[entry];
				}
				if (group == 1 && entry != -1) {
					article = this.gameData.cityUpgrades[entry];
				}
				g.setColor(60, 100, 200);
				drawRateIcons(g, box[9], bottomY, advert, article);
				if (group == 0) {
					this.gameData.iconSheet.draw(g, 135.0F, bottomY, 14, 0);
					if (advert != null) {
						this.gameData.drawRank(g, (advert.isMaxLevel() ? 15 : 0) + 165, bottomY + 1, advert.rank, 4);
					}
					// For a maxed advert the bar is not drawn, so the branch for a maxed advert
					// inside this block is never taken.
					if (advert == null || !advert.isMaxLevel()) {
						if (advert == null) {
							bottomY++;
							this.gameData.drawBar(g, 170, bottomY, box[7] - 170, 0, 100, 3);
						} else if (advert.isMaxLevel()) {
							bottomY++;
							this.gameData.drawBar(g, 170, bottomY, box[7] - 170, 100, 100, 2);
						} else {
							bottomY++;
							this.gameData.drawBar(g, 170, bottomY, box[7] - 170, advert.progress, advert.priceStep(), 3);
						}
					}
				} else if (group == 1 && article != null) {
					int[] genres = article.levelRange();
					if (genres.length > 0) {
						g.setColor(60, 100, 200);
						g.drawString(Font.of("10,,+1"), getLabel(CityUpgrade.labels[genres[0]]), box[7] - 30, bottomY, 4);
						g.setColor(30, 30, 30);
						g.drawString(Font.of("10,,+1"), article.describeRange(), box[7], bottomY, 4);
					}
				}
			}
		} else if (this.screenId == 37) {
			int[] box = this.drawPanel(g, 198, 166, getLabel("\u306f\u3058\u3081\u304b\u3089"), 8, 24, 21, 4);
			int hintY = this.offsetBack(box[6]);
			String hint = getLabel("\u2191\u2193\u3067\u79fb\u52d5 ");
			if (this.cursor2 == 0) {
				hint = hint + getLabel("\u30bf\u30c3\u30c1\u3067\u5909\u66f4");
			} else if (this.cursor2 == 1) {
				hint = hint + getLabel("\u30bf\u30c3\u30c1\u3067\u5909\u66f4");
			} else if (this.cursor2 == 2) {
				hint = hint + getLabel("\u30bf\u30c3\u30c1\u3067\uff7d\uff80\uff70\uff84");
			}
			g.setColor(Graphics.rgb(60, 100, 200));
			g.drawString(hint, 120.0F, hintY, 2);
			int sceneIndex;
			// Cursor 0 shows scene 1 and any other cursor shows scene 0.
			if (this.cursor2 == 0) {
				sceneIndex = 1;
			} else {
				sceneIndex = 0;
			}
			this.widgets[sceneIndex].animations[0].setOffset(0, 0);
			int viewX = box[9] + 5;
			int viewY = box[6] + 5;
			int viewW = box[10] - 10;
			g.setColor(68, 19, 21);
			g.drawRect(viewX - 1, viewY - 1, viewW + 2, 60.0F);
			g.setClip(viewX, viewY, viewW, 58.0F);
			Vector vector = new Vector<>();
			for (int i = 0; i < this.gameData.students.length; i++) {
				if (this.gameData.students[i] != null && this.gameData.students[i].hasFlag(2)) {
					vector.addElement(new Integer(i));
				}
			}
			int[] members = MathUtils.toIntArray(vector);
			SpriteSet scenery = this.widgets[sceneIndex];
			if (sceneIndex == 0) {
				scenery.draw(g, viewW / 2 + viewX, viewY + 58, 0);
				this.gameData.drawCharacter(g, viewX + 25, viewY + 58 + 1, 3, this.gameData.spriteIndex(3, this.animTick), 0);
				// The walker moves left 1 px per tick from 40 px past the right edge. It switches
				// to the standing pose once the clamp holds it at viewX + 50.
				int walkerX = Game.clampMin(viewX + viewW + 40 - this.animTick, viewX + 50);
				if (walkerX == viewX + 50) {
					this.gameData.drawCharacter(g, walkerX, viewY + 58 + 1, 3, this.gameData.spriteIndex(3, this.animTick + 10), 1);
				} else {
					this.gameData.drawCharacter(g, walkerX, viewY + 58 + 1, 8, this.gameData.spriteIndex(8, this.animTick + 10), 1);
				}
				// After tick 160 two members slide in over 60 steps. This uses members[2] and
				// members[0], so at least three students must carry flag 2.
				if (this.animTick > 160) {
					int slide = Game.stepSize(this.animTick - 160, 60);
					int memberX = viewX + viewW + 20 - slide;
					int pose;
					if (slide == 60) {
						pose = 4;
					} else {
						pose = 8;
					}
					this.gameData.drawCharacter(g, memberX, viewY + 58 + 1, pose, this.gameData.spriteIndex(pose, this.animTick + 30), members[2]);
					memberX += 20;
					this.gameData.drawCharacter(g, memberX, viewY + 58 + 1, pose, this.gameData.spriteIndex(pose, this.animTick + 20), members[0]);
				}
			} else {
				scenery.draw(g, viewW / 2 + viewX, viewY + 58 + 10, 0);
				scenery.draw(g, viewX + 20, viewY + 58 - 10, 1, this.animTick / 10 % 2 + 0);
				scenery.draw(g, viewX + 40, viewY + 58 - 15, 1, this.animTick / 10 % 2 + 2);
				scenery.draw(g, viewX + viewW - 40, viewY + 58 - 12, 1, this.animTick / 10 % 2 + 4);
				// This is a 400-tick loop. For the first 200 ticks the runner crosses right to
				// left at 6 px per tick, then returns left to right.
				int loop = this.animTick % 400;
				int runnerX;
				if (loop < 200) {
					runnerX = viewX + viewW + 40 - loop * 6;
				} else {
					runnerX = viewX - 40 + (loop - 200) * 6;
				}
				int centerX = viewW / 2 + viewX + 10;
				int centerFrame = loop / 11 % 2 + 1;
				// Once started, walkFrame keeps counting until it wraps back to 0, so a reaction
				// animation finishes even after the runner has passed.
				if (Math.abs(centerX - runnerX) < 65 || this.walkFrame > 0) {
					this.walkFrame = (this.walkFrame + 1) % 4;
					centerFrame = this.walkFrame + 2;
				}
				int leftX = centerX - 20;
				this.gameData.drawCharacter(g, leftX, viewY + 58 - 8, leftX < runnerX ? 3 : 4, this.gameData.spriteIndex(3, this.animTick + 20), 1);
				this.gameData.drawCharacter(g, centerX, viewY + 58 - 6, centerX < runnerX ? 15 : 14, centerFrame, members[2]);
				if (loop < 200) {
					this.gameData.drawCharacter(g, runnerX, viewY + 58 - 2, 26, loop / 3 % 3 + 1, 0);
				} else {
					this.gameData.drawCharacter(g, runnerX, viewY + 58 - 2, 27, loop / 3 % 3 + 1, 0);
				}
			}
			g.resetClip();
			int fieldY = box[8] - 35;
			for (int i = 0; i < 2; i++) {
				int lineY = fieldY + i * 17;
				if (i == 0) {
					g.setColor(60, 100, 200);
					g.drawString(Font.of("10,-1,+1"), getLabel("\u3042\u306a\u305f\u306e\u753a"), box[9] + 10 - (isPortrait() ? 0 : 5), lineY);
					g.setColor(0, 0, 0);
					int[] cell = layoutCellSimple(Font.of("10,,+1"), g, this.labels2[i], box[7] - 10, lineY, this.cursor2 == 0, this.cursor2 == 0);
					// The ids 131072, 131073 and 131074 are 0x20000 | 0, 1 and 2. They match the
					// cursor2 values for the town field, the magazine field and the start button.
					InputHandler.addRegion(g, 2, cell[0], cell[1], cell[2], cell[3], 131072, RegionStyle.of(256).margins(20, 20, 20, 20));
				} else if (i == 1) {
					g.setColor(60, 100, 200);
					g.drawString(Font.of("10,-1,+1"), getLabel("\u96d1\u8a8c\u306e\u540d\u524d"), box[9] + 10 - (isPortrait() ? 0 : 5), lineY);
					g.setColor(0, 0, 0);
					int[] cell = layoutCellSimple(Font.of("10,,+1"), g, this.labels2[i], box[7] - 10, lineY, this.cursor2 == 1, this.cursor2 == 1);
					InputHandler.addRegion(g, 2, cell[0], cell[1], cell[2], cell[3], 131073, RegionStyle.of(256).margins(20, 20, 20, 5));
				}
			}
			int bottomY = this.offsetForward(box[8]);
			if (this.cursor2 == 2) {
				g.setColor(60, 100, 200);
			} else {
				g.setColor(0, 0, 0);
			}
			int[] startArea = layoutText(g, getLabel("\uff79\uff9e\uff70\uff91\u3092\uff7d\uff80\uff70\uff84\u3059\u308b"), 120, bottomY, 2,
					this.cursor2 == 2, 1, this.cursor2 == 2);
			InputHandler.addRegion(g, 2, startArea[0], startArea[1], startArea[2], startArea[3], 131074, RegionStyle.of(256).margins(20, 20, 5, 20));
		} else {
			this.drawScreen4(g);
		}
	}


	/**
	 * This resets Game before building the screen. The same text is split on tabs into labels2 and
	 * also shown whole in a text box capped at 3000 characters.
	 */
	public static MenuScreen parse(String text) {
		Game.resetDraw();
		MenuScreen screen = new MenuScreen();
		screen.caption = null;
		screen.screenId = 0;
		screen.anchor = 0;
		screen.countB = 0;
		screen.cursor2 = 0;
		screen.columnIndex = 0;
		screen.kind = -1;
		screen.labels2 = StringUtil.split(text, "\t", true);
		screen.lineIndex = 0;
		screen.textBox = new TextBox();
		screen.textBox.setSize(172.0F, 60.0F);
		screen.textBox.setCharsPerSecond(3000);
		screen.textBox.setColor(Graphics.rgb(7, 7, 7));
		screen.textBox.setLineSpacing(4);
		screen.textBox.setText(text);
		return screen;
	}


	public static MenuScreen ofPair(String text, String targets) {
		return create(1, text, targets);
	}


	private void moveSelection(int total, int height) {
		int n = this.cursor2;
		// With no entries the cursor is pinned to 0 and no scrolling is attempted.
		if (total <= 0) {
			n = 0;
		} else {
			// 131072 moves to the previous entry, 524288 to the next, both wrapping around
			if (spriteLoader.isPressed(131072)) {
				n--;
				// Adding total before the modulo keeps the result non-negative. Moving up from 0
				// with total 5 gives (-1 + 5) % 5 = 4, whereas Java's % alone would give -1.
				n = (n + total) % total;
			} else if (spriteLoader.isPressed(524288)) {
				n++;
				n %= total;
			}
			// Scrolling runs every call, even without a key press, so the view follows the cursor
			// after the list size changes.
			this.scrollTo(total, height, n);
		}
		this.cursor2 = n;
	}

   public int targetId;

   public int subState;

   public int lastState = 0;


   private void drawScreen4(Graphics g) {
      // All ten ids share this announcement layout. Only the title, picture and message differ.
      if (this.screenId == 38 || this.screenId == 40 || this.screenId == 39 || this.screenId == 41 || this.screenId == 42 || this.screenId == 45 || this.screenId == 47 || this.screenId == 44 || this.screenId == 43 || this.screenId == 46) {
         // Announcement dialog for a newly unlocked item
         if (Game.isActive(this)) {
            String title = "";
            if (this.screenId == 38) {
               title = this.getLabel("新しい建物");
            } else if (this.screenId == 40) {
               title = this.getLabel("新しいテーマ");
            } else if (this.screenId == 39) {
               title = this.getLabel("新しい取材先");
            } else if (this.screenId == 41) {
               title = this.getLabel("新しい切り口");
            } else if (this.screenId == 42) {
               title = this.getLabel("新しい銀行");
            } else if (this.screenId == 44) {
               title = this.getLabel("新しい町");
            } else if (this.screenId == 45) {
               title = this.getLabel("新しい賞");
            } else if (this.screenId == 47) {
               title = this.getLabel("贈り物");
            } else if (this.screenId == 43) {
               title = this.getLabel("新しい連載作品");
            } else if (this.screenId == 46) {
               title = this.getLabel("新しい事業");
            }

            this.gameData.drawTitledWindow(g, 200, 170, 0, title);
            Game.drawBox(g, 26, 54, 212, 199);
            // The widget set is picked through assignments by the selected row, so assignments
            // must hold a valid widgets index for every row that can be shown.
            int widgetIndex = this.assignments[this.selectedRow];
            this.widgets[widgetIndex].animations[0].draw(g, 29.0F, 58.0F, this.widgets[widgetIndex].images, 0);
            // stateTick counts frames for this dialog and drives both the text reveal and the
            // prompt. Resetting it elsewhere restarts the animation.
            ++this.stateTick;
            // The reveal height grows by 3 pixels per frame and stops at 49. For example, stateTick
            // 10 gives 30 and stateTick 17 gives 51, which is held at 49.
            int step = this.stateTick * 3;
            int clipHeight = step >= 49 ? 49 : step;

            if (this.screenId == 38) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               // This centers the building icon on x = 120 using 13 pixels per size unit. For
               // example, size 2 gives (26 + 1) / 2 = 13, so drawing starts at 107.
               this.gameData.drawFacilityIcon(g, 120 - (this.facility.cost * 13 + 1) / 2, 85, this.facility);
               g.setColor(0, 0, 0);
               // The name is drawn first in black one pixel lower, then in white on top, which
               // gives it a drop shadow. The white pass must stay second.
               g.drawString(Font.of("10,,+1"), this.facility.name, 120.0F, 104.0F, 2);
               g.setColor(255, 255, 255);
               g.drawString(Font.of("10,,+1"), this.facility.name, 120.0F, 103.0F, 2);
            } else if (this.screenId == 40) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               this.gameData.iconSprites.drawAligned(g, 120.0F, 98.0F, 13, this.theme.recordId, 66);
               g.setColor(0, 0, 0);
               g.drawString(Font.of("10,,+1"), this.theme.name, 120.0F, 104.0F, 2);
               g.setColor(255, 255, 255);
               g.drawString(Font.of("10,,+1"), this.theme.name, 120.0F, 103.0F, 2);
            } else if (this.screenId == 41) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               this.gameData.iconSprites.drawAligned(g, 120.0F, 98.0F, 13, this.rank.recordId, 66);
               g.setColor(0, 0, 0);
               g.drawString(Font.of("10,,+1"), this.rank.name, 120.0F, 104.0F, 2);
               g.setColor(255, 255, 255);
               g.drawString(Font.of("10,,+1"), this.rank.name, 120.0F, 103.0F, 2);
            } else if (this.screenId == 39) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               int[] bounds = this.gameData.sourceSprites.animations[0].getFrame(this.area.recordId, 0);
               int imageWidth = bounds[4];
               int imageHeight = bounds[5];
               this.gameData.drawSourceImage(g, 120 - imageWidth / 2, 66, imageHeight, this.area.recordId);
            } else if (this.screenId == 42) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               this.gameData.uiSprites.drawFrame(g, 96.0F, 69.0F, 34, this.bank.recordId);
               if (!this.bank.hasFlag(2)) {
                  // The staff figure is drawn only for banks without flag 2. animTick / 10 % 2
                  // switches between two frames every 10 ticks.
                  this.gameData.drawCharacter(g, 110, 123, 2, this.animTick / 10 % 2, this.gameData.students[this.bank.staffIndex].recordId);
               }

               g.setColor(192, 209, 216);
               g.drawRect(95.0F, 68.0F, 51.0F, 60.0F);
            } else if (this.screenId == 47) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               if (this.currentEntry != null) {
                  this.gameData.drawCharacter(g, 129, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].getFrameCount(), this.currentEntry.recordId);
                  this.gameData.drawEffect(g, 129, 92, 13, 0);
               }

               this.gameData.drawItem(g, 103, 107, this.item);
            } else if (this.screenId == 44) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               if (this.currentEntry != null) {
                  // This branch is guarded by currentEntry, yet the left figure always uses
                  // students[2]. Only the right figure comes from currentEntry.
                  this.gameData.drawCharacter(g, 105, 123, 2, this.animTick / 10 % this.gameData.charSprites.animations[2].getFrameCount(), this.gameData.students[2].recordId);
                  this.gameData.drawCharacter(g, 135, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].getFrameCount(), this.currentEntry.recordId);
                  this.gameData.drawEffect(g, 120, 92, 2, 0);
               }
            } else if (this.screenId == 45) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               Student winner = this.gameData.students[this.mission.rewardItem];
               g.setTint(0, 0, 0);
               this.gameData.uiSprites.drawFrame(g, 107.0F, 121.0F, 26, this.mission.recordId);
               g.clearTint();
               this.gameData.drawCharacter(g, 129, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].getFrameCount(), winner.recordId);
               this.gameData.drawEffect(g, 126, 92, 2, 0);
            } else if (this.screenId == 43) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               Student author = this.gameData.students[this.serial.index];
               this.gameData.drawCharacter(g, 120, 122, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].getFrameCount(), author.recordId);
               this.gameData.drawEffect(g, 120, 92, 2, 0);
            } else if (this.screenId == 46) {
               this.widgets[widgetIndex].draw(g, 120.0F, 98.0F, 2);
               if (this.currentEntry != null) {
                  this.gameData.drawCharacter(g, 129, 123, 0, this.animTick / 10 % this.gameData.charSprites.animations[0].getFrameCount(), this.currentEntry.recordId);
                  this.gameData.drawEffect(g, 129, 92, 2, 0);
               }

               this.gameData.iconSprites.drawFrame(g, 103.0F, 107.0F, 13, this.zone.recordId);
            }

            // Screen 44 is the only announcement drawn without the two side animations.
            if (this.screenId != 44) {
               this.widgets[widgetIndex].drawFrame(g, 60.0F, 136.0F, 3, this.animTick % this.widgets[widgetIndex].animations[3].getFrameCount());
               this.widgets[widgetIndex].drawFrame(g, 180.0F, 136.0F, 4, this.animTick % this.widgets[widgetIndex].animations[4].getFrameCount());
            }

            // The message is clipped to the growing height, so it unrolls from the top. resetClip
            // below must follow before anything else is drawn.
            g.setClip(28.0F, 146.0F, 182.0F, clipHeight);
            // message stays null only for an id outside the announcement list, and the outer
            // condition rules that out.
            String message = null;
            if (this.screenId == 38) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>が\n誘致出来るようになりました!!", this.facility.name);
            }

            if (this.screenId == 40) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\nテーマに記事が書けます!!", this.theme.name);
            }

            if (this.screenId == 39) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\n取材可能になりました!!", this.area.name);
            }

            if (this.screenId == 41) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\n切り口に記事が書けます!!", this.rank.name);
            }

            if (this.screenId == 42) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>から\n融資を受けられます!!", this.bank.name);
            }

            if (this.screenId == 44) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>と\n交流事業を開始出来ます!!", this.partnerTown.name);
            }

            if (this.screenId == 45) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>が\n新設されました!!", this.mission.name);
            }

            if (this.screenId == 43) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>を\n連載可能になりました!!", this.serial.name);
            }

            if (this.screenId == 46) {
               message = this.formatLabelPadded("新たに<co=3c64c8><0></co>が\n実施可能になりました!!", this.zone.name);
            }

            if (this.screenId == 47) {
               if (this.currentEntry == null) {
                  message = this.formatLabelPadded("<co=3c64c8><0></co>を\n貰いました!!", this.item.name);
               } else {
                  // The two values are joined with a tab, one for each placeholder, <0> and <1>,
                  // in order.
                  message = this.formatLabelPadded("<0>さんから\n<co=3c64c8><1></co>を\n貰いました!!", this.currentEntry.name + "\t" + this.item.name);
               }
            }

            TextBox.drawWrapped(g, message, 28.0F, 146.0F, 182.0F, 44.0F, Graphics.rgb(37, 35, 54), 4, 34);
            g.resetClip();
            // At 17 frames the clip has reached its full 49 pixels, so the prompt icon appears
            // only once the whole message is visible.
            if (this.stateTick >= 17) {
               this.gameData.iconSprites.animations[40].draw(g, 203.0F, 194.0F, this.gameData.iconSprites.images);
            }

            InputHandler.registerFullScreen();
         }
      } else if (this.screenId == 48) {
         // Survey report: population chart or exchange result
         String title = this.formatLabelPadded("<0> 調査報告", this.gameData.record.strings[1]);
         Town town = this.gameData.town;
         int mode = this.modes[this.selectedRow];
         int[][] slots = this.adSlots[this.selectedRow];
         int[] panel = this.drawPanel(g, 218, 186, title, 8, 24, 21, 4);
         int barLeft = panel[9] + 10;
         int titleY = offsetBack(panel[6]);
         if (mode == 0) {
            this.gameData.drawCharacter(g, panel[9] + 15, titleY + 16, 1, 1, this.gameData.students[2].recordId);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,,"), this.formatLabelPadded("<0>の人口推移", this.gameData.town.name), panel[9] + 30, titleY);
            int baseY = panel[8] - 20;
            int chartHeight = baseY - (panel[6] + 3 + 10);
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 2, baseY, panel[7] - 3, baseY);
            int maxValue = this.count;
            // The chart's full bar height is scaled between a fifth of the chart and the whole
            // chart, depending on how the largest value compares with 1000000.
            int scaledMax = Tween.interpolate(chartHeight / 5, chartHeight, 1000000, maxValue, 80);
            int prevX = 0;
            int prevY = 0;

            for(int i = 0; i < 10; ++i) {
               int index = this.selectedIndex + i;
               if (index >= town.history.size()) {
                  break;
               }

               int[] entry = (int[])town.history.elementAt(index);
               int x = barLeft + i * 19;
               int value = 0;
               // Bars up to the cursor are shown; the bar at the cursor grows in
               if (this.cursor2 >= i && this.phase != 0) {
                  value = entry[1];
                  if (this.cursor2 == i) {
                     // The bar at the cursor grows in fifths. With entry[1] = 1000 and timer =
                     // 2, it shows 400, and it is full at timer 5.
                     value = entry[1] * this.timer / 5;
                  }
               }

               // Heights are scaled against count, so count must be nonzero and at least every
               // shown value, or bars overflow the chart.
               int barHeight = value * scaledMax / maxValue;
               boolean isLatest = false;
               if (index == town.history.size() - 1) {
                  isLatest = true;
               }

               if (isLatest) {
                  g.setColor(50, 100, 243);
               } else {
                  g.setColor(50, 243, 100);
               }

               // Each bar has three layers: the full fill, a one-pixel-inset shade, and a dark
               // right edge. The blue set marks the most recent entry.
               if (barHeight > 0) {
                  g.fillRect(x, baseY - barHeight, 10.0F, barHeight);
               }

               if (isLatest) {
                  g.setColor(33, 66, 212);
               } else {
                  g.setColor(33, 212, 66);
               }

               // The inner shade needs at least 2 pixels, because it is inset by 1 and shortened
               // by 1.
               if (barHeight >= 2) {
                  g.fillRect(x + 1, baseY - barHeight + 1, 9.0F, barHeight - 1);
               }

               if (isLatest) {
                  g.setColor(19, 36, 134);
               } else {
                  g.setColor(19, 134, 36);
               }

               if (barHeight > 0) {
                  g.fillRect(x + 10 - 1, baseY - barHeight, 1.0F, barHeight);
               }

               // Year labels go on every other bar so they do not overlap. entry[0] holds year *
               // 100 + month from zero, so 305 is labelled year 4.
               if (i % 2 == 0) {
                  g.setColor(30, 30, 30);
                  g.drawString(this.formatLabel("<0>年", entry[0] / 100 + 1), x + 14, panel[8] - 16, 2);
               }

               // The population count is printed only above the most recent bar, and only once
               // that bar has grown past zero.
               if (value > 0 && index == town.history.size() - 1) {
                  this.gameData.drawNumber(g, 27, (long)value, x + 5, baseY - barHeight - 2, 0, 66);
               }

               // Trend line joins the tops of fully grown bars
               if (value >= entry[1]) {
                  int pointX = x + 5;
                  // The point is held at or above the baseline, so a zero-height bar still gives a
                  // point on the axis.
                  int pointY = Game.min(baseY - barHeight + 1, baseY);
                  g.setColor(255, 128, 0);
                  if (i > 0) {
                     // A segment is drawn only after the first bar. prevX and prevY hold the last
                     // fully grown bar's top.
                     g.drawLine(prevX, prevY, pointX, pointY);
                  }

                  prevX = pointX;
                  prevY = pointY;
               }
            }

            int footY = offsetForward(panel[8]);
            if (this.phase == 2) {
               // The footer clip is 12 pixels tall in the default layout and 17 pixels otherwise.
               int messageHeight = !isPortrait() ? 5 : 0;
               messageHeight += 12;
               g.setClip(0.0F, (float)footY, 240.0F, messageHeight);
               // phase 2 reads the last two history entries, so history must hold at least two
               // records here.
               int[] latest = (int[])town.history.elementAt(town.history.size() - 1);
               int[] previous = (int[])town.history.elementAt(town.history.size() - 2);
               int diff = latest[1] - previous[1];
               String amount = "" + Math.abs(diff);
               String message = null;
               if (diff > 0) {
                  message = this.formatLabelPadded("前回調査から <co=0,0,255><0>人</co>増加しました", amount);
               } else if (diff < 0) {
                  message = this.formatLabelPadded("前回調査から <co=255,0,0><0>人</co>減少しました", amount);
               } else {
                  message = this.getLabel("前回調査から増減はありませんでした");
               }

               g.setColor(30, 30, 30);
               // The footer text slides in from above. At timer 15 it sits 5 pixels high, and
               // from 20 on it rests at footY.
               g.drawRichString(message, 120.0F, (float)(footY + Game.min(this.timer - 20, 0)), 2);
               g.resetClip();
            }
         } else if (mode == 1) {
            Plot plot = this.gameData.plots[slots[0][0]];
            this.gameData.drawCharacter(g, panel[9] + 15, titleY + 16, 1, 1, this.gameData.students[2].recordId);
            this.gameData.drawCharacter(g, panel[7] - 15, titleY + 16, 1, 0, this.gameData.students[plot.typeId].recordId);
            g.setColor(60, 100, 200);
            g.drawString(this.getLabel("交流事業の結果"), panel[9] + 30, titleY);
            int top = panel[6] + 5;
            int left = panel[9] + 20;
            int right = panel[7] - 20;
            // The clip keeps the banner frame inside the 16-pixel header strip of the box.
            g.setClip((float)left, (float)top, (float)(right - left), 16.0F);
            this.gameData.uiSprites.drawAligned(g, 120.0F, (float)(top + 8), 12, plot.recordId, 34);
            g.resetClip();
            g.setColor(Game.COLOR_LINE);
            g.drawRect((float)left, (float)top, (float)(right - left), 40.0F);
            g.drawLine(left, top + 16, right - 1, top + 16);
            // With settings[8] set to 1, the name is drawn white with a black outline instead of
            // plain black.
            if (this.gameData.record.ints[8] == 1) {
               g.setColor(255, 255, 255);
               g.drawString(plot.name, 120.0F, (float)(top + 3), Graphics.rgb(0, 0, 0), 2);
            } else {
               g.setColor(0, 0, 0);
               g.drawString(plot.name, 120.0F, (float)(top + 3), 2);
            }

            int rowY = top + 22;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), this.getLabel("親交"), left + 10, rowY);
            int valueX = right - 10 - 18;
            g.setColor(30, 30, 30);
            g.drawNumber(Font.of(",+20,"), plot.growth, valueX - 2, rowY);
            int gaugeX = left + 10 + 24 + 5;
            this.gameData.drawBar(g, gaugeX + (!isPortrait() ? 20 : 0), rowY, valueX - 2 - 18 - 5 - gaugeX, plot.growth, 100, 0);
            // When phase is not 0, the gain shows if it is nonzero. When phase is 0, it slides in
            // from 10 pixels left once timer passes 5.
            if (this.phase != 0 && slots[0][1] != 0 || this.phase == 0 && this.timer > 5) {
               int gainX = valueX;
               if (this.phase == 0) {
                  // Over timer 5 to 10, the gain moves from valueX - 10 to valueX.
                  gainX = Tween.interpolate(valueX - 10, valueX, 5, this.timer - 5, 80);
               }

               g.setColor(0, 0, 255);
               g.drawString(Font.of(",+20,"), "+" + slots[0][1], gainX, rowY);
            }

            int townTop = panel[8] - 5 - 60;
            g.setClip((float)left, (float)townTop, (float)(right - left), 16.0F);
            this.gameData.uiSprites.drawAligned(g, 120.0F, (float)(townTop + 8), 12, 0, 34);
            g.resetClip();
            g.setColor(Game.COLOR_LINE);
            g.drawRect((float)left, (float)townTop, (float)(right - left), 60.0F);
            g.drawLine(left, townTop + 16, right - 1, townTop + 16);
            if (this.gameData.record.ints[8] == 1) {
               g.setColor(255, 255, 255);
               g.drawString(town.name, 120.0F, (float)(townTop + 3), Graphics.rgb(0, 0, 0), 2);
            } else {
               g.setColor(0, 0, 0);
               g.drawString(town.name, 120.0F, (float)(townTop + 3), 2);
            }

            int statTop = townTop + 22;

            // Slot 0 holds the plot result: plot index, friendship gain and total gain. Slots 1
            // and later are town stats.
            for(int slot = 1; slot < slots.length; ++slot) {
               int column = slot - 1;
               // Stats fill two columns, left then right, and step down 20 pixels for every pair.
               int[] range = this.gameData.columnBounds(left + 10, right - 10, 10, column % 2, 2);
               int statY = statTop + column / 2 * 20;
               // Only the last two digits choose the badge, so 305 and 5 both show badge 5.
               int statIndex = slots[slot][0] % 100;
               int gain = slots[slot][1];
               Badge badge = this.gameData.badges[statIndex];
               this.gameData.iconSprites.drawFrame(g, range[0], statY - 2, 54, badge.recordId);
               int statX = range[1] - 18;
               this.gameData.drawNumber(g, 37, (long)town.incomes[statIndex], statX - 2, statY, 0, 4);
               if (gain != 0) {
                  g.setColor(0, 0, 255);
                  g.drawString("+" + gain, statX, statY);
               }
            }

            this.gameData.iconSprites.drawAligned(g, 120.0F, (float)(panel[6] + 5 + 40 + 3), 51, 16, 18);
            int footY = offsetForward(panel[8]);
            if (this.phase == 2) {
               int totalGain = slots[0][2];
               String message;
               // Reaching 100 friendship takes priority. Otherwise, a total gain under 10 gives
               // the mild message, under 50 the middle one, and 50 or more the strongest.
               if (plot.growth >= 100) {
                  message = this.formatLabelPadded("<0>と合併可能になりました!!", plot.name);
               } else if (totalGain < 10) {
                  message = this.formatLabelPadded("<0>と仲良くなりました", plot.name);
               } else if (totalGain < 50) {
                  message = this.getLabel("親交が深まりました!!");
               } else {
                  message = this.formatLabelPadded("<0>と親密になりました!!", plot.name);
               }

               g.setClip(0.0F, (float)footY, 240.0F, 12.0F);
               g.setColor(30, 30, 30);
               g.drawRichString(message, 120.0F, (float)(footY + Game.min(this.timer - 20, 0)), 2);
               g.resetClip();
            }
         }

         if (this.showHelp) {
            this.gameData.iconSprites.draw(g, panel[7] - 5, panel[2] - 3, 40);
            // The help icon's animation advances once per draw, so its speed follows the frame
            // rate.
            this.gameData.iconSprites.animations[40].advance();
         }

         InputHandler.registerFullScreen();
      } else if (this.screenId == 69) {
         // Bank selection list
         int panelHeight = (this.itemIds.length - 2) * 63 + 152;
         int[] panel = this.drawPanel(g, 228, this.itemIds.length == 3 ? panelHeight - 9 : panelHeight, this.getLabel("利用する銀行を選びましょう"), 8, 2, 2, 0);
         int rowY = panel[6] + 5;
         int rowStep;
         // With three banks, rows are packed at 61 pixels and start 2 pixels higher so the list
         // fits the shorter panel.
         if (this.itemIds.length == 3) {
            rowY -= 2;
            rowStep = 61;
         } else {
            rowStep = 63;
         }

         for(int i = 0; i < this.itemIds.length; ++i) {
            Facility bank = this.gameData.banks[this.itemIds[i]];
            Game.drawBox(g, panel[9], rowY, panel[7] - 1, rowY + 60 - 1);
            int infoLeft = panel[9] + 50;
            g.setClip(panel[9] + 1, rowY + 1, 50.0F, 58.0F);
            this.gameData.uiSprites.drawFrame(g, panel[9], rowY, 34, bank.recordId);
            if (!bank.hasFlag(2)) {
               this.gameData.drawCharacter(g, panel[9] + 25 - 10, rowY + 60 - 4, 2, this.animTick / 10 % 2, this.gameData.students[bank.staffIndex].recordId);
            }

            if (bank.isNew) {
               this.gameData.iconSprites.draw(g, panel[9] + 3, rowY + 2, 19);
               // This records that the new bank has been shown, indexed by bank id, so
               // changedFlags must be at least as long as the largest id plus one.
               this.changedFlags[bank.recordId] = true;
            }

            g.resetClip();
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 50, rowY + 1, panel[9] + 50, rowY + 60 - 2);
            Game.resetDraw();
            int nameLeft = infoLeft + 2;
            int nameTop = rowY + 2;
            int nameWidth = panel[7] - 2 - nameLeft;
            Game.drawStretched(g, this.gameData.uiSprites, nameLeft + 3, nameTop, 33, 2, nameWidth - 6);
            this.gameData.uiSprites.drawFrame(g, nameLeft, nameTop, 33, 1);
            this.gameData.uiSprites.drawFrame(g, nameLeft + nameWidth - 3, nameTop, 33, 3);
            g.setColor(255, 255, 255);
            g.drawString(bank.name, nameWidth / 2 + nameLeft, nameTop + 3, 2);
            int labelX = panel[9] + 50 + 10;
            int middleX = panel[7] - 70;
            boolean borrowing = bank.isReady();
            // Banks with flag 2 that are borrowing with a positive credit line get a
            // further-borrow row instead of the repayment row.
            if (bank.hasFlag(2) && borrowing && bank.getCostToFinish() > 0L) {
               int lineY = rowY + 26;
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,,+1"), this.getLabel("残り"), labelX, lineY);
               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,,+1"), this.formatTenThousandDefault(bank.remainingTime), middleX - 5, lineY, 4);
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-6,+1"), this.getLabel("金利"), middleX + 5, lineY);
               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,+6,+1"), bank.getProgressPercent() + "%", panel[7] - 10, lineY, 4);
               lineY += 17;
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,,+1"), this.getLabel("借入"), labelX, lineY);
               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,,+1"), this.formatTenThousandDefault(bank.getCostToFinish()), middleX - 5, lineY, 4);
               g.setColor(30, 30, 30);
               this.drawText(g, this.getLabel("借りる"), middleX + 5, lineY, panel[7] - 10 - (middleX + 5), this.cursor2 == i, this.cursor2 == i);
            } else if (borrowing) {
               int lineY = rowY + 26;
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-6,+1"), this.getLabel("期限"), labelX, lineY);
               int dueDate = bank.activeSlot;
               g.setColor(30, 30, 30);
               if (bank.hasFlag(2)) {
                  g.drawString(Font.of("10,,+1"), "--------", middleX - 5, lineY, 4);
               } else {
                  // dueDate is year * 100 + month, both counted from zero. For example, 305 reads
                  // as year 4, month 6.
                  g.drawString(Font.of("10,,+1"), this.formatLabelPadded("<0>年<1>月", dueDate / 100 + 1 + "\t" + (dueDate % 100 + 1)), middleX - 5, lineY, 4);
               }

               if (bank.isReady()) {
                  if (this.gameData.record.ints[8] == 1) {
                     g.setColor(255, 255, 0);
                     g.drawString(Font.of("10,,+1"), this.getLabel("融資中"), middleX + 5 + (panel[7] - 10 - (middleX + 5)) / 2, lineY, Graphics.rgb(60, 60, 0), 2);
                  } else {
                     g.setColor(60, 60, 0);
                     g.drawString(Font.of("10,,+1"), this.getLabel("融資中"), middleX + 5 + (panel[7] - 10 - (middleX + 5)) / 2, lineY, 2);
                  }
               }

               lineY += 17;
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-6,+1"), this.getLabel("返済"), labelX, lineY);
               long repayment;
               if (bank.hasFlag(2)) {
                  // For flag 2 banks the full remaining balance is due. Other banks show their
                  // fixed repayment.
                  repayment = bank.remainingTime;
               } else {
                  repayment = bank.stored;
               }

               g.setColor(30, 30, 30);
               // The repayment is drawn in red when the player cannot afford it. The color resets
               // before the button.
               if (!this.gameData.canAfford(repayment)) {
                  g.setColor(255, 0, 0);
               }

               g.drawString(Font.of("10,,+1"), this.formatTenThousandDefault(repayment), middleX - 5, lineY, 4);
               g.setColor(30, 30, 30);
               this.layoutCellAt(Font.of("11,,"), g, this.getLabel("返す"), middleX + 5, lineY, panel[7] - 10 - (middleX + 5), this.cursor2 == i, this.cursor2 == i);
            } else {
               int lineY = rowY + 26;
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-6,+1"), this.getLabel("期限"), labelX, lineY);
               g.setColor(30, 30, 30);
               if (bank.hasFlag(2)) {
                  g.drawString(Font.of("10,,+1"), "--------", middleX - 5, lineY, 4);
               } else {
                  g.drawString(Font.of("10,,+1"), this.formatLabel("<0>年間", bank.startHour), middleX - 5, lineY, 4);
               }

               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-6,+1"), this.getLabel("金利"), middleX + 5, lineY);
               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,+6,+1"), bank.getProgressPercent() + "%", panel[7] - 10, lineY, 4);
               lineY += 17;
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-6,+1"), this.getLabel("借入"), labelX, lineY);
               long amount;
               if (bank.hasFlag(2)) {
                  amount = bank.getCostToFinish();
               } else {
                  amount = bank.capacity;
               }

               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,,+1"), this.formatTenThousandDefault(amount), middleX - 5, lineY, 4);
               g.setColor(30, 30, 30);
               this.layoutCellAt(Font.of("11,,"), g, this.getLabel("借りる"), middleX + 5, lineY, panel[7] - 10 - (middleX + 5), this.cursor2 == i, this.cursor2 == i);
            }

            // rowY moves to the next row before the touch area is added, so the 2-pixel area sits
            // at the top of the following row and its margins cover the button above it.
            rowY += rowStep;
            // The low bits of the touch id carry the bank row, i, above the 131072 flag.
            InputHandler.addRegion(g, 2, middleX + 5, rowY, panel[7] - 10 - (middleX + 5), 2, 131072 | i, RegionStyle.of(256).margins(20, 10, 40, 0));
         }
      } else if (this.screenId == 49) {
         // Magazine production setup
         int[] panel = this.drawPanel(g, 218, 186, this.formatLabelPadded("<0>の作成", Magazine.issueLabel(this.gameData.record.ints[24] + 1)), 8, 8, 21, 4);
         int[] imageSize = this.gameData.drawSourceImage(g, panel[9] + 10, panel[6] + 5, 50, this.area.recordId);
         int infoLeft = panel[9] + 10 + imageSize[0];
         int lineY = panel[6] + 5 + 3;
         g.setColor(60, 100, 200);
         g.drawString(Font.of("10,-7,+1"), this.getLabel("読者層 "), infoLeft + 10, lineY);
         String readership = Magazine.audienceLabel(this.gameData.rank[0], this.gameData.rank[1]);
         int textWidth = g.getFont().stringWidth(readership);
         g.setColor(30, 30, 30);
         if (!isPortrait()) {
            g.drawString(Font.of("10,,+1"), readership, panel[7] - 3, lineY, 4);
         } else {
            g.drawString(readership, panel[7] - 10 - textWidth, lineY);
         }

         int countY = lineY + 17;

         for(int column = 0; column < 2; ++column) {
            int[] range = this.gameData.columnBounds(infoLeft + 10, panel[7] - 10, 5, column, 2);
            if (column == 0) {
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,-7,+1"), this.getLabel("広告"), range[0], countY);
               int adCount = 0;

               for(int k = 0; k < this.gameData.adSlots.length; ++k) {
                  // -1 marks an empty ad slot, and only filled slots are counted.
                  if (this.gameData.adSlots[k] != -1) {
                     ++adCount;
                  }
               }

               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,-7,+1"), this.formatLabel("<0>件", adCount), range[1], countY, 4);
            } else {
               g.setColor(60, 100, 200);
               g.drawString(Font.of("10,,+1"), this.getLabel("連載"), range[0], countY);
               int serialCount = 0;

               for(int k = 0; k < this.gameData.serialSlots.length; ++k) {
                  if (this.gameData.serialSlots[k] != -1) {
                     ++serialCount;
                  }
               }

               g.setColor(30, 30, 30);
               g.drawString(Font.of("10,+7,+1"), this.formatLabel("<0>件", serialCount), range[1], countY, 4);
            }
         }

         int costY = countY + 17;
         // The total cost is the source, theme and angle costs plus every active serial's cost.
         int baseCost = this.area.group + this.theme.cost;
         int totalCost = this.rank.level + baseCost;

         for(int k = 0; k < this.gameData.serialSlots.length; ++k) {
            if (this.gameData.serialSlots[k] != -1) {
               totalCost += this.gameData.cityUpgrades[this.gameData.serialSlots[k]].costValue();
            }
         }

         g.setColor(60, 100, 200);
         g.drawString(Font.of("10,-7,+1"), this.getLabel("費用"), infoLeft + 10, costY);
         // The total is drawn red when it cannot be afforded.
         if (this.gameData.canAfford((long)totalCost)) {
            g.setColor(30, 30, 30);
         } else {
            g.setColor(255, 0, 0);
         }

         g.drawString(Font.of("10,+7,+1"), this.formatTenThousandDefault((long)totalCost), panel[7] - 10, costY, 4);
         // Integer.MAX_VALUE means no row is under the cursor, so no pointer is drawn.
         int cursorX = Integer.MAX_VALUE;
         int cursorY = Integer.MAX_VALUE;
         int rowLeft = panel[9] + 15;
         int rowRight = panel[7] - 11;
         int rowY = panel[6] + 5 + imageSize[1] + 8;

         for(int row = 0; row < 4; ++row) {
            g.setColor(60, 100, 200);
            if (row == 0) {
               g.drawString(Font.of("10,-2,+1"), this.getLabel("取材先 "), rowLeft, rowY);
            } else if (row == 1) {
               g.drawString(Font.of("10,-2,+1"), this.getLabel("テーマ"), rowLeft, rowY);
            } else if (row == 2) {
               g.drawString(Font.of("10,-2,+1"), this.getLabel("切り口"), rowLeft, rowY);
            } else if (row == 3) {
               g.drawString(Font.of("10,-2,+1"), this.getLabel("担当班"), rowLeft, rowY);
            }

            g.setColor(200, 200, 180);
            g.drawRect(rowLeft - 5, rowY - 3, rowRight + 2 - (rowLeft - 5), 18.0F);
            g.drawRect(rowLeft - 5, rowY - 3, 46.0F, 18.0F);
            int valueX = rowLeft + 36 + 5 + 5;
            int textColor = Graphics.rgb(30, 30, 30);
            if (this.cursor2 == row) {
               g.setColor(Game.COLOR_CURSOR);
               // fillBounds takes corner coordinates, not a width, so the right edge is rowRight.
               g.fillRectCorners(rowLeft + 36 + 5 + 1, rowY - 2 + 1, rowRight + 1 - 1, rowY + 12 + 2 - 1);
               textColor = Game.COLOR_CURSOR_TEXT;
               cursorY = rowY;
               cursorX = rowRight;
            }

            InputHandler.addRegion(g, 2, valueX - 4, rowY - 2 + 1, rowRight + 2 - (rowLeft - 5) - 46 - 3, 14, 131072 | row, RegionStyle.of(256).margins(5, 20, 3, 4));
            if (row == 0) {
               this.gameData.drawSlot(g, valueX, rowY - 2, this.area.recordId);
               g.setColor(textColor);
               g.drawString(Font.of("11,,"), this.area.name, valueX + 20, rowY);
            } else if (row == 1) {
               this.gameData.iconSprites.drawFrame(g, valueX, rowY - 2, 13, this.theme.recordId);
               g.setColor(textColor);
               g.drawString(Font.of("11,,"), this.theme.name, valueX + 20, rowY);
            } else if (row == 2) {
               this.gameData.iconSprites.drawFrame(g, valueX, rowY - 2, 13, this.rank.recordId);
               g.setColor(textColor);
               g.drawString(Font.of("11,,"), this.rank.name, valueX + 20, rowY);
            } else if (row == 3) {
               int featureCount = 0;
               int adCount = 0;

               for(int k = 0; k < this.gameData.students.length; ++k) {
                  Student student = this.gameData.students[k];
                  // Only department 2 staff are counted. Role 0 counts as feature staff, role 1 as
                  // ad staff, and other roles are ignored.
                  if (student.state == 2) {
                     if (student.group == 0) {
                        ++featureCount;
                     }

                     if (student.group == 1) {
                        ++adCount;
                     }
                  }
               }

               int[] featureRange = this.gameData.columnBounds(valueX + 10, rowRight - 10, 10, 0, 2);
               g.setColor(textColor);
               g.drawString(Font.of("11,-5,"), this.getLabel("特集"), featureRange[0], rowY);
               g.drawString(Font.of("11,,"), this.formatLabel("<0>人", featureCount), featureRange[1], rowY, 4);
               int[] adRange = this.gameData.columnBounds(valueX + 10, rowRight - 10, 10, 1, 2);
               g.setColor(Game.COLOR_LINE);
               g.drawLine(adRange[0] - 6, rowY, adRange[0] - 6, rowY + 11);
               g.setColor(textColor);
               g.drawString(Font.of("11,,"), this.getLabel("広告"), adRange[0], rowY);
               g.drawString(Font.of("11,,"), this.formatLabel("<0>人", adCount), adRange[1], rowY, 4);
            }

            rowY += 20;
         }

         if (cursorX != Integer.MAX_VALUE) {
            SpriteSet icons = this.gameData.iconSprites;
            cursorX += 7;
            cursorY += 6;
            icons.draw(g, cursorX, cursorY, 3);
         }

         int footY = offsetForward(panel[8]);
         boolean selected = false;
         // Cursor 4 is the start button below the four setting rows, which use cursor 0 to 3.
         if (this.cursor2 == 4) {
            selected = true;
         }

         if (selected) {
            g.setColor(60, 100, 200);
         } else {
            g.setColor(0, 0, 0);
         }

         int[] button = this.layoutTextSimple(g, this.getLabel("制作開始"), 120, footY, selected, selected);
         // 131076 is the same 131072 flag with index 4, the button's cursor position.
         InputHandler.addRegion(g, 3, button[0], button[1], button[2], button[3], 131076, RegionStyle.of(256).margins(50, 50, 5, 20));
      } else if (this.screenId == 50 || this.screenId == 51) {
         // Finished magazine or magazine in production
         String title = this.getLabel("雑誌の完成");
         int[] panel = this.drawPanel(g, 218, 181, this.screenId == 51 ? this.getLabel("制作中の雑誌情報") : title, 8, 4, 21, 4);
         int iconX = panel[9] + 10;
         int textX = panel[9] + 70;
         // The header is given the row count and 4 visible rows, which scrollOffset below must
         // agree with.
         this.addScrollArea(g, panel, this.rows.length, 4, 131072);
         int top = panel[6] + 10;
         this.gameData.iconSprites.draw(g, iconX, top, 99);
         this.gameData.drawCover(g, iconX + 8, top + 3, this.magazine.getGridCell(), this.gameData.stages[this.magazine.authorIndex].kind, false);

         for(int i = 0; i < Magazine.weightIndices.length; ++i) {
            int category = Magazine.weightIndices[i];
            int x = textX + i * 44;
            this.gameData.iconSprites.drawFrame(g, x, top, 13, Magazine.categoryValues[category]);
            this.gameData.iconSprites.drawFrame(g, x + 1, top + 19, 102, category);
            this.gameData.drawNumber(g, 64, (long)this.magazine.scores[category], x + 36, top + 30, 4);
         }

         int rowY = top + 48;

         for(int i = 0; i < 4; ++i) {
            int index = this.scrollOffset + i;
            if (index < this.rows.length) {
               int[] row = this.rows[index];
               // A separator is drawn above the first visible row and above each group start
               // (row[2] == 0). Continuation rows have none.
               if (i == 0 || row[2] == 0) {
                  g.setColor(161, 216, 244);
                  g.drawLine(panel[9] + 1, rowY, panel[7] - 2, rowY);
               }

               int entry = row[1];
               // Continuation rows sit closer to the row above
               if (i != 0 && row[2] != 0) {
                  rowY -= 2;
               }

               int textY = rowY + 5;
               // row[0] selects the kind: 0 is the title, 1 is an ad, 2 is a serial. row[1]
               // indexes into the ads or serials of that kind.
               if (row[0] == 0) {
                  if (i == 0 || row[2] == 0) {
                     this.gameData.iconSprites.draw(g, iconX - (!isPortrait() ? 6 : 0), textY - 2, 100);
                  }

                  this.gameData.drawSlot(g, textX - 12 - (!isPortrait() ? 6 : 0), textY - 2, this.magazine.authorIndex);
                  g.setColor(30, 30, 30);
                  if (!isPortrait()) {
                     TextBox.drawWrapped(g, this.magazine.title, textX - 12 + 20 - 8, textY - 4, 130.0F, 20.0F, Graphics.rgb(30, 30, 30), 1, 34);
                  } else {
                     g.drawString(Font.of("10,-8,+1"), this.magazine.title, textX - 12 + 20, textY);
                  }
               } else if (row[0] == 1) {
                  if (i == 0 || row[2] == 0) {
                     this.gameData.iconSprites.draw(g, iconX - (!isPortrait() ? 6 : 0), textY - 2, 92);
                  }

                  int[] ad = this.magazine.pageStats[entry];
                  CityFacility advertiser = this.gameData.cityFacilities[ad[0]];
                  this.gameData.drawFacility(g, textX + 2 - (!isPortrait() ? 15 : 0), textY, advertiser, false, false);
                  g.setColor(0, 152, 230);
                  g.drawString(Font.of("10,-16,+1"), advertiser.label, textX + 20, textY);
                  this.gameData.iconSprites.drawAligned(g, panel[7] - 10 - 26, textY + 1, 102, 3, 4);
                  this.gameData.drawNumber(g, 85, (long)ad[1], panel[7] - 10, textY, 0, 4);
               } else if (row[0] == 2) {
                  if (i == 0 || row[2] == 0) {
                     this.gameData.iconSprites.draw(g, iconX - (!isPortrait() ? 6 : 0), textY - 2, 101);
                  }

                  CityUpgrade serial = this.gameData.cityUpgrades[this.magazine.slotIds[entry]];
                  this.gameData.drawSerialIcon(g, textX + 1 - (!isPortrait() ? 15 : 0), textY - 1, serial.recordId);
                  g.setColor(30, 30, 30);
                  // Serials that are not active are drawn grey.
                  if (this.magazine.status[entry] == -1 || this.magazine.status[entry] == 0) {
                     g.setColor(128, 128, 128);
                  }

                  g.drawString(Font.of("10,-16,+1"), serial.name, textX + 20, textY);
               }
            }

            rowY += 21;
         }

         int footY = offsetForward(panel[8]);
         // Category 3 is shown in the footer as the typo count, separate from the columns above.
         this.gameData.iconSprites.drawFrame(g, panel[9] + 13, footY - 3, 13, Magazine.categoryValues[3]);
         g.setColor(255, 0, 0);
         g.drawString(this.getLabel("誤植"), panel[9] + 35, footY);
         this.gameData.drawNumber(g, 64, (long)this.magazine.scores[3], panel[9] + 90, footY, 4);
         int buttonLeft = panel[9] + 90 + 10;
         g.setColor(60, 100, 200);
         int[] button = this.layoutText(g, this.getLabel("発行する"), buttonLeft + (panel[7] - buttonLeft) / 2, footY, 2, true, 10, true);
         InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
      } else {
         this.drawScreen5(g);
      }

   }


   /**
    * This builds a two-choice dialog with the second choice preselected.
    */
   public static MenuScreen createWithTexts(String first, String second) {
      MenuScreen screen = create(1, first, second);
      // The cursor starts on index 1 rather than 0.
      screen.cursor2 = 1;
      return screen;
   }


   /**
    * The scroll moves to keep the current cursor within the given range.
    */
   private void updateRange(int from, int to) {
      this.scrollTo(from, to, this.cursor2);
   }


    /**
     * Builds a menu from a text resource: one line per entry (split on tabs), each line is
     * "number&label". Every line must hold an "&" with an integer before it, or the parse throws;
     * an empty resource gives empty arrays.
     */
    public static MenuScreen loadFromFile(String resource, String lang) {
        String[] result = StringUtil.split(Game.getInstance().loadText(resource, lang), "\t", true);

        MenuScreen instance = new MenuScreen();
        instance.assignments = new int[result.length];
        instance.labels = new String[result.length];
        for (int i = 0; i < result.length; i++) {
            // Only the first two "&" fields are used; any further fields on a line are ignored.
            String[] strArray = StringUtil.split(result[i], "&", false);
            instance.assignments[i] = Integer.parseInt(strArray[0]);
            instance.labels[i] = strArray[1];
        }
        // Starts on screen 10 with all cursors at zero and four zeroed amount slots.
        instance.screenId = 10;
        instance.anchor = 0;
        instance.countB = 0;
        instance.cursor2 = 0;
        instance.amounts = new int[4];
        return instance;
    }


    // Draws the selection screens 52 to 61; any other screen is drawn by drawScreen6.
    private void drawScreen5(Graphics g) {
        if (this.screenId == 52) {
            int[] geometry = drawPanelWithIndex(g, 218, 186, getLabel("\u53d6\u6750\u5148\u3092\u9078\u3073\u307e\u3057\u3087\u3046"), 8, 40, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            int headerY = offsetBack(geometry[6]);
            Stage selectedStage;
            // A row id of -1 marks an empty slot; it maps to a null stage so the preview frame
            // falls back to group 0 and is greyed out below.
            if (ids[this.cursor2] == -1) {
                selectedStage = null;
            } else {
                selectedStage = this.gameData.stages[ids[this.cursor2]];
            }
            // Frame geometry is read by index: [1] selects the image, [2] the source x, [4] the
            // width and [5] the height. The frame is drawn as a 2-pixel top strip plus its bottom
            // 35 pixels, so it reads as a short card of fixed height whatever the source height
            // is.
            int[] frameGeometry = this.gameData.stageFrames.animations[0].getFrame(selectedStage == null ? 0 : selectedStage.group, 0);
            int frameWidth = frameGeometry[4];
            int frameY = geometry[6] - 37;
            g.drawRegion(this.gameData.stageFrames.images[frameGeometry[1]], geometry[9], frameY, frameGeometry[2], 0, frameGeometry[4], 2);
            int frameY2 = frameY + 2;
            g.drawRegion(this.gameData.stageFrames.images[frameGeometry[1]], geometry[9], frameY2, frameGeometry[2], frameGeometry[5] - 35, frameGeometry[4], 35);
            if (selectedStage == null) {
                g.setColor(230, 230, 230);
                g.fillRect(geometry[9] + 2, frameY2, frameGeometry[4] - 3, 34.0F);
            }
            // The title is centred in the space between the right edge of the frame card and the
            // panel's right edge, geometry[7].
            int titleX = geometry[9] + frameWidth + 5;
            g.setColor(30, 30, 30);
            g.drawString(Font.of("11,,"), getLabel("\u53d6\u6750\u5148\u3092\u9078\u3073\u307e\u3057\u3087\u3046"), titleX + (geometry[7] - titleX) / 2,
                    headerY - 16, 2);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,+10,"), getLabel("\uff89\uff73\uff8a\uff73"), geometry[7] - 70 - 3, headerY, 4);
            g.drawString(Font.of("11,,"), getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            int rowY = geometry[6] + 9;
            for (int i = 0; i < ids.length; i++) {
                int stageId = ids[i];
                // Filled stages start their highlight 20 pixels further right so the icon column
                // stays unhighlighted; empty rows highlight from x.
                if (this.cursor2 == i) {
                    g.setColor(Game.highlightImage);
                    if (stageId != -1) {
                        g.fillRectCorners(x + 20 - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                    } else {
                        g.fillRectCorners(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                    }
                }
                // The touch id ORs 0x20000 with the row index, so the input side can recover the
                // row from the low bits.
                InputHandler.addRegion(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.COLOR_SELECTED : Game.textColor;
                g.setColor(fontColor);
                if (stageId != -1) {
                    Stage st = this.gameData.stages[stageId];
                    this.gameData.drawSlot(g, x, rowY - 2, st.recordId);
                    g.setColor(fontColor);
                    g.drawString(Font.of("11,,"), st.name, x + 20, rowY);
                    // Never played shows a red marker; level 3 or higher shows a single max
                    // sprite; otherwise the level number is drawn beside a prefix icon shifted 12
                    // pixels left.
                    if (st.progress == 0) {
                        g.setColor(255, 0, 0);
                        g.drawString(Font.of("11,,"), getLabel("\u521d"), geometry[7] - 70, rowY, 4);
                    } else if (st.rank >= 3) {
                        this.gameData.sprites.drawAligned(g, geometry[7] - 70, rowY + 1, 16, 0, 4);
                    } else {
                        this.gameData.sprites.drawAligned(g, geometry[7] - 70 - 12, rowY + 1, 14, 2, 4);
                        this.gameData.drawNumber(g, 23, st.rank, geometry[7] - 70, rowY + 1, 0, 4);
                    }
                    g.setColor(fontColor);
                    if (!this.gameData.canAfford(st.group)) {
                        g.setColor(255, 0, 0);
                    }
                    g.drawString(Font.of("11,,"), formatTenThousandDefault(st.group), geometry[7] - 10, rowY, 4);
                    if (st.isNew) {
                        this.gameData.sprites.draw(g, x - 6, rowY - 2 - (!isPortrait() ? 2 : 0), 19);
                        // Drawing a "new" marker records the record id in changedFlags; the new
                        // state is thus noted when the row is shown, not when it is selected.
                        this.changedFlags[st.recordId] = true;
                    }
                }
                // The pointer sprite for the cursor row is drawn only when Game.isAllowed permits,
                // unlike screen 55, which always draws it.
                if (Game.isActive(this) && this.cursor2 == i) {
                    this.gameData.sprites.animations[4].draw(g, x - 12, rowY + 6, this.gameData.sprites.images);
                }
                // Every row is 19 pixels tall, and the same step is used on screens 52 to 61.
                rowY += 19;
            }
            int footerY = offsetForward(geometry[8]);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), formatLabelPadded("<0>\u3068\u7d44\u5408\u305b =", this.theme.name), geometry[9] + 5, footerY);
            Stage cursorStage;
            if (ids[this.cursor2] == -1) {
                cursorStage = null;
            } else {
                cursorStage = this.gameData.stages[ids[this.cursor2]];
            }
            if (cursorStage != null) {
                // The affinity result is shown only after the pairing has been tried; a negative
                // value turns it red, a positive one blue and zero leaves it dark grey.
                if (this.theme.gFlags[cursorStage.recordId]) {
                    g.setColor(30, 30, 30);
                    if (this.theme.ratingsG[cursorStage.recordId] < 0) {
                        g.setColor(255, 0, 0);
                    } else if (this.theme.ratingsG[cursorStage.recordId] > 0) {
                        g.setColor(0, 0, 255);
                    }
                    g.drawString(Font.of("10,,+1"), this.theme.getRatingLabelG(cursorStage.recordId), geometry[7] - 5, footerY, 4);
                } else {
                    g.setColor(128, 128, 128);
                    g.drawString(Font.of("10,,+1"), getLabel("\u521d\u6311\u6226"), geometry[7] - 5, footerY, 4);
                }
            }
        } else if (this.screenId == 53) {
            int[] geometry = drawPanelWithIndex(g, 218, 186, getLabel("\u7279\u96c6\u30c6\u30fc\u30de\u9078\u629e"), 8, 24, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            int headerY = offsetBack(geometry[6]);
            this.gameData.sprites.draw(g, geometry[9] + 10, headerY - 1, 13, this.gameData.facilities2[0].recordId);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            g.drawString(Font.of("10,+13,+1"), getLabel("\u4eba\u6c17"), geometry[7] - 58 + 6, headerY, 4);
            g.drawString(Font.of("10,,+1"), getLabel("\uff89\uff73\uff8a\uff73"), geometry[7] - 90 - 3, headerY, 4);
            int rowY = geometry[6] + 9;
            g.setColor(60, 100, 200);
            for (int i = 0; i < ids.length; i++) {
                int facilityId = ids[i];
                if (this.cursor2 == i) {
                    g.setColor(Game.highlightImage);
                    g.fillRectCorners(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                InputHandler.addRegion(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.COLOR_SELECTED : Game.textColor;
                g.setColor(fontColor);
                if (facilityId != -1) {
                    // Facility ids may carry a multiple of 1000 above the index, so % 1000
                    // recovers the array index; for example 2005 gives index 5.
                    Facility2 fa2 = this.gameData.facilities2[facilityId % 1000];
                    g.drawString(Font.of("10,-5,+1"), fa2.name, geometry[9] + 15, rowY);
                    if (fa2.counter == 0) {
                        g.setColor(255, 0, 0);
                        g.drawString(Font.of("11,,"), getLabel("\u521d"), geometry[7] - 90, rowY, 4);
                    } else if (fa2.level >= 5) {
                        this.gameData.sprites.drawAligned(g, geometry[7] - 90, rowY + 1, 16, 0, 4);
                    } else {
                        this.gameData.sprites.drawAligned(g, geometry[7] - 90 - 12, rowY + 1, 14, 2, 4);
                        this.gameData.drawNumber(g, 23, fa2.level, geometry[7] - 90, rowY + 1, 0, 4);
                    }
                    g.setColor(Facility2.lowMidHighColors[fa2.getRate()]);
                    g.drawString(Font.of("11,,"), getLabel(Facility2.lowMidHighLabels[fa2.getRate()]), geometry[7] - 58, rowY, 4);
                    g.setColor(fontColor);
                    g.drawString(Font.of("11,,"), formatTenThousandDefault(fa2.cost), geometry[7] - 10, rowY, 4);
                    if (fa2.isNew) {
                        this.gameData.sprites.draw(g, x - 6, rowY - 2 - (!isPortrait() ? 2 : 0), 19);
                        this.changedFlags[fa2.recordId] = true;
                    }
                }
                if (Game.isActive(this) && this.cursor2 == i) {
                    this.gameData.sprites.animations[4].draw(g, x - 12, rowY + 6, this.gameData.sprites.images);
                }
                rowY += 19;
            }
            int footerY = offsetForward(geometry[8]);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), formatLabelPadded("<0>\u3068\u7d44\u5408\u305b =", this.area.name), geometry[9] + 5, footerY);
            // The footer affinity is shown only for ids below 1000, that is with no thousands
            // part, since id / 1000 == 0 limits it to the plain range.
            if (ids[this.cursor2] != -1 && ids[this.cursor2] / 1000 == 0) {
                Facility2 fa3 = this.gameData.facilities2[ids[this.cursor2] % 1000];
                if (fa3.gFlags[this.area.recordId]) {
                    g.setColor(30, 30, 30);
                    if (fa3.ratingsG[this.area.recordId] < 0) {
                        g.setColor(255, 0, 0);
                    } else if (fa3.ratingsG[this.area.recordId] > 0) {
                        g.setColor(0, 0, 255);
                    }
                    g.drawString(Font.of("10,,+1"), fa3.getRatingLabelG(this.area.recordId), geometry[7] - 5, footerY, 4);
                } else {
                    g.setColor(128, 128, 128);
                    g.drawString(Font.of("10,,+1"), getLabel("\u521d\u6311\u6226"), geometry[7] - 5, footerY, 4);
                }
            }
        } else if (this.screenId == 54) {
            int[] geometry = drawPanelWithIndex(g, 218, 186, getLabel("\u7279\u96c6\u30c6\u30fc\u30de\u306e\u5207\u308a\u53e3\u3092\u9078\u629e"), 8,
                    24, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            int headerY = offsetBack(geometry[6]);
            this.gameData.sprites.draw(g, geometry[9] + 10, headerY - 1, 13, this.gameData.ranks[0].recordId);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            g.drawString(Font.of("10,+13,+1"), getLabel("\u4eba\u6c17"), geometry[7] - 58 + 6, headerY, 4);
            g.drawString(Font.of("10,,+1"), getLabel("\uff89\uff73\uff8a\uff73"), geometry[7] - 90 - 3, headerY, 4);
            int rowY = geometry[6] + 9;
            g.setColor(60, 100, 200);
            for (int i = 0; i < ids.length; i++) {
                int rankId = ids[i];
                if (this.cursor2 == i) {
                    g.setColor(Game.highlightImage);
                    g.fillRectCorners(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                InputHandler.addRegion(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.COLOR_SELECTED : Game.textColor;
                g.setColor(fontColor);
                if (rankId != -1) {
                    // Rank ids are reduced with % 1000 in the list, but the footer below indexes
                    // ranks with the raw id.
                    Rank fa4 = this.gameData.ranks[rankId % 1000];
                    g.drawString(Font.of("10,-3,+1"), fa4.name, geometry[9] + 15, rowY);
                    if (fa4.points == 0) {
                        g.setColor(255, 0, 0);
                        g.drawString(Font.of("11,,"), getLabel("\u521d"), geometry[7] - 90, rowY, 4);
                    } else if (fa4.rank >= 5) {
                        this.gameData.sprites.drawAligned(g, geometry[7] - 90, rowY + 1, 16, 0, 4);
                    } else {
                        SpriteSet sprites4 = this.gameData.sprites;
                        int iconX = geometry[7] - 90 - 12;
                        // In landscape the level prefix icon moves 2 pixels right on this screen
                        // only.
                        sprites4.drawAligned(g, (!isPortrait() ? 2 : 0) + iconX, rowY + 1, 14, 2, 4);
                        this.gameData.drawNumber(g, 23, fa4.rank, geometry[7] - 90, rowY + 1, 0, 4);
                    }
                    // Ranks reuse the popularity colour and label tables of Facility2, indexed by
                    // the tier value, so tiers must stay within those tables.
                    g.setColor(Facility2.lowMidHighColors[fa4.getTierValue()]);
                    g.drawString(Font.of("11,,"), getLabel(Facility2.lowMidHighLabels[fa4.getTierValue()]), geometry[7] - 58, rowY, 4);
                    g.setColor(fontColor);
                    g.drawString(Font.of("11,,"), formatTenThousandDefault(fa4.level), geometry[7] - 10, rowY, 4);
                    if (fa4.isNew) {
                        this.gameData.sprites.draw(g, x - 6, rowY - 2 - (!isPortrait() ? 2 : 0), 19);
                        this.changedFlags[fa4.recordId] = true;
                    }
                }
                if (Game.isActive(this) && this.cursor2 == i) {
                    this.gameData.sprites.animations[4].draw(g, x - 12, rowY + 6, this.gameData.sprites.images);
                }
                rowY += 19;
            }
            int footerY = offsetForward(geometry[8]);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), formatLabelPadded("<0>\u3068\u7d44\u5408\u305b =", this.theme.name), geometry[9] + 5, footerY);
            if (ids[this.cursor2] != -1) {
                Rank fa5 = this.gameData.ranks[ids[this.cursor2]];
                if (this.theme.hFlags[fa5.recordId]) {
                    g.setColor(30, 30, 30);
                    if (this.theme.ratingsH[fa5.recordId] < 0) {
                        g.setColor(255, 0, 0);
                    } else if (this.theme.ratingsH[fa5.recordId] > 0) {
                        g.setColor(0, 0, 255);
                    }
                    g.drawString(Font.of("10,,+1"), this.theme.getRatingLabelH(fa5.recordId), geometry[7] - 5, footerY, 4);
                } else {
                    g.setColor(128, 128, 128);
                    g.drawString(Font.of("10,,+1"), getLabel("\u521d\u6311\u6226"), geometry[7] - 5, footerY, 4);
                }
            }
        } else if (this.screenId == 55) {
            int[] geometry = drawPanel(g, 218, 186, getLabel("\u5ba3\u4f1d\u65b9\u6cd5"), 8, 24, 21, 4);
            int x = geometry[9] + 10;
            addScrollArea(g, geometry, this.itemIds.length, 6, 131072);
            int headerY = offsetBack(geometry[6]);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5ba3\u4f1d\u65b9\u6cd5"), geometry[9] + 10, headerY);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            int rowY = geometry[6] + 9;
            // Screen 55 is the only list here that scrolls: it shows at most 6 rows starting at
            // scrollOffset, and cursor2 is compared with the absolute item index, not the visible
            // row.
            int index = this.scrollOffset;
            while (index < this.scrollOffset + 6 && index < this.itemIds.length) {
                int plotId = this.itemIds[index];
                if (this.cursor2 == index) {
                    g.setColor(Game.highlightImage);
                    g.fillRectCorners(x - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                // Touch ids here carry the absolute item index, so a tap on a scrolled row
                // resolves to the right item.
                InputHandler.addRegion(g, 11, x - 1, rowY - 1, geometry[7] - 10 - x + 2, 14, 0x20000 | index, RegionStyle.of(16));
                g.setColor(this.cursor2 == index ? Game.COLOR_SELECTED : Game.textColor);
                if (plotId != -1) {
                    CityEvent st2 = this.gameData.cityEvents[plotId];
                    g.drawString(st2.name, x, rowY);
                    if (!this.gameData.canAfford(st2.cost)) {
                        g.setColor(255, 0, 0);
                    }
                    g.drawString(formatTenThousandDefault(st2.cost), geometry[7] - 10, rowY, 4);
                    if (st2.isNew) {
                        this.gameData.sprites.draw(g, x - 4, rowY - 2, 19);
                        this.changedFlags[st2.recordId] = true;
                    }
                }
                if (this.cursor2 == index) {
                    this.gameData.sprites.animations[4].draw(g, x - 12, rowY + 6, this.gameData.sprites.images);
                }
                index++;
                rowY += 19;
            }
            int footerY = offsetForward(geometry[8]);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5b9a\u671f\u8cfc\u8aad\u8005\u304c\u5909\u5316\u3057\u307e\u3059"), 120.0F, footerY, 2);
            return;
        } else if (this.screenId == 56) {
            return;
        } else if (this.screenId == 59 || this.screenId == 57) {
            int[] geometry = drawPanelWithIndex(g, 218, 186,
                    this.screenId == 59 ? getLabel("\u304a\u5e97\u306e\u4e00\u89a7")
                    : getLabel("\u8a98\u81f4\u53ef\u80fd\u306a\u304a\u5e97\u306e\u4e00\u89a7"), 8, 24, 21, 4, this.selectedRow, this.rows.length);
            int x = geometry[9] + 10;
            int[] ids = this.rows[this.selectedRow];
            // The sort mode chooses the columns: 0 is build count and cost, 1 is the eviction fee,
            // 2 is tax, 3 is a grid of badges.
            int sortMode = this.modes[this.index2];
            int headerY = offsetBack(geometry[6]);
            CityFacility selectedFacility;
            Building2 b;
            // Screen 59 lists buildings already placed in the town (indexes into town.facilities),
            // while 57 lists facility types (indexes into gameData.facilities).
            if (this.screenId == 59) {
                if (ids[this.cursor2] != -1) {
                    b = (Building2) this.gameData.town.facilities.elementAt(ids[this.cursor2]);
                } else {
                    b = null;
                }
                selectedFacility = b != null ? b.getBuildingType() : null;
            } else {
                selectedFacility = ids[this.cursor2] != -1 ? this.gameData.cityFacilities[ids[this.cursor2]] : null;
                b = null;
            }
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u7a7a\u304d\u5730"), x - 10, headerY);
            if (this.screenId == 59) {
                g.setColor(30, 30, 30);
                // Free land is landTotal minus landUsed. Screen 59 shows the selected building's
                // area as a blue gain, since removing it would free space; screen 57 shows it as a
                // red cost and turns the free count red when building would go past the total.
                g.drawNumber((long) (this.gameData.town.slotCount - this.gameData.town.usedSlots), (float) (x + 50), (float) headerY);
                if (selectedFacility != null) {
                    g.setColor(0, 0, 255);
                    g.drawString("+" + selectedFacility.cost, x + 50 + 5, headerY);
                }
            } else {
                g.setColor(30, 30, 30);
                if (selectedFacility != null && this.gameData.town.usedSlots + selectedFacility.cost > this.gameData.town.slotCount) {
                    g.setColor(255, 0, 0);
                }
                g.drawNumber(Font.of(",+10,"), (long) (this.gameData.town.slotCount - this.gameData.town.usedSlots), (float) (x + 50), (float) headerY);
                if (selectedFacility != null) {
                    g.setColor(255, 0, 0);
                    g.drawString(Font.of(",+10,"), "-" + selectedFacility.cost, x + 50 + 5, headerY);
                }
            }
            if (sortMode == 2) {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u7a0e\u53ce"), geometry[7] - 10, headerY, 4);
            } else if (sortMode == 0) {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u5efa\u8a2d"), geometry[7] - 80 + 6, headerY, 4);
                g.drawString(getLabel("\u8cbb\u7528"), geometry[7] - 10, headerY, 4);
            } else if (sortMode == 1) {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u7acb\u9000\u304d\u6599"), geometry[7] - 10, headerY, 4);
            } else if (sortMode == 3) {
                // Badge columns are drawn right to left from geometry[7] - 35 in steps of 21
                // pixels, with the badge array reversed so the last badge sits rightmost. Every
                // odd column gets a pale background band.
                for (int column = 0; column < this.gameData.badges.length; column++) {
                    Badge bg2 = this.gameData.badges[this.gameData.badges.length - 1 - column];
                    int columnX = geometry[7] - 35 - column * 21;
                    this.gameData.sprites.drawAligned(g, columnX, headerY - 2, 54, bg2.recordId, 4);
                    if (column % 2 == 1) {
                        g.setColor(230, 250, 255);
                        g.fillRectCorners(columnX - 15 - 4, geometry[6] + 1, columnX + 4, geometry[8]);
                    }
                }
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u7a0e\u53ce "), geometry[7] - 1, headerY, 4);
            }
            int rowY = geometry[6] + 9;
            for (int i = 0; i < ids.length; i++) {
                b = null;
                CityFacility facilityData2;
                if (this.screenId == 59) {
                    if (ids[i] != -1) {
                        b = (Building2) this.gameData.town.facilities.elementAt(ids[i]);
                    } else {
                        b = null;
                    }
                    facilityData2 = b != null ? b.getBuildingType() : null;
                } else {
                    facilityData2 = ids[i] != -1 ? this.gameData.cityFacilities[ids[i]] : null;
                }
                if (this.cursor2 == i) {
                    g.setColor(Game.highlightImage);
                    g.fillRectCorners(x + 20 - 1, rowY - 1, geometry[7] - 10 + 1, rowY + 12 + 1);
                }
                InputHandler.addRegion(g, 10, x + 15, rowY + 2, geometry[7] - 25, 10, 0x20000 | i);
                int fontColor = this.cursor2 == i ? Game.COLOR_SELECTED : Game.textColor;
                g.setColor(fontColor);
                // A building with a non-zero state is under way, so a progress bar is drawn under
                // its row.
                if (b != null && b.status != 0) {
                    int barX = x + 20 - 2;
                    int barWidth = geometry[7] - 10 - barX + 2;
                    Game.drawBar(g, barX, rowY + 13, barWidth, 3, b);
                }
                if (facilityData2 != null) {
                    if (sortMode == 2) {
                        this.gameData.drawFacilityIcon(g, x, rowY, facilityData2);
                        g.setColor(fontColor);
                        // In sort modes 2 and 1 b.getName() is called; these modes rely on b being
                        // non-null, which holds on screen 59, where b is filled in.
                        g.drawString(Font.of("11,,"), b.getDisplayName(), x + 20, rowY);
                        // A price of -1 means the facility yields no tax, so a dash placeholder is
                        // shown instead.
                        if (facilityData2.priceAt() == -1) {
                            g.setColor(128, 128, 128);
                            g.drawString("----", geometry[7] - 10, rowY, 4);
                        } else if (!isPortrait()) {
                            g.drawString(Font.of("11,,"), formatTenThousandDefault(b.revenue), geometry[7] - 10, rowY, 4);
                        } else {
                            g.drawString(formatTenThousand(b.revenue, false), geometry[7] - 10, rowY, 4);
                        }
                    } else if (sortMode == 0) {
                        this.gameData.drawFacilityIcon(g, x, rowY, facilityData2);
                        g.setColor(fontColor);
                        if (this.gameData.town.usedSlots + facilityData2.cost > this.gameData.town.slotCount) {
                            g.setColor(255, 0, 0);
                        }
                        g.drawString(Font.of("11,,"), facilityData2.name, x + 20, rowY);
                        int builtCount = this.gameData.town.countSlotsOfType(facilityData2.recordId);
                        if (builtCount > 0) {
                            this.gameData.drawNumber(g, 35, builtCount, geometry[7] - 80, rowY + 1, 0, 4);
                        }
                        int cost = facilityData2.baseCost;
                        if (!this.gameData.hasBudget(cost)) {
                            g.setColor(255, 0, 0);
                        }
                        // Landscape shows the full ten-thousand format; portrait uses the short
                        // money form to fit the narrower width.
                        if (!isPortrait()) {
                            g.drawString(Font.of("11,,"), formatTenThousandDefault(cost), geometry[7] - 10, rowY, 4);
                        } else {
                            g.drawString(formatTenThousand(cost, false), geometry[7] - 10, rowY, 4);
                        }
                    } else if (sortMode == 1) {
                        this.gameData.drawFacilityIcon(g, x, rowY, facilityData2);
                        // Flag 16 marks facilities that can be evicted; others are greyed out and
                        // show a dash instead of a fee.
                        if (!facilityData2.hasFlag(16)) {
                            fontColor = Graphics.rgb(128, 128, 128);
                        }
                        g.setColor(fontColor);
                        g.drawString(Font.of("11,,"), b.getDisplayName(), x + 20, rowY);
                        if (facilityData2.hasFlag(16)) {
                            int fee = facilityData2.evictionFee();
                            if (!this.gameData.hasBudget(fee)) {
                                g.setColor(255, 0, 0);
                            }
                            if (!isPortrait()) {
                                g.drawString(Font.of("11,,"), formatTenThousandDefault(fee), geometry[7] - 10, rowY, 4);
                            } else {
                                g.drawString(formatTenThousand(fee, false), geometry[7] - 10, rowY, 4);
                            }
                        } else {
                            g.drawString("----", geometry[7] - 10, rowY, 4);
                        }
                    } else if (sortMode == 3) {
                        this.gameData.drawFacility(g, x, rowY, facilityData2, true, false);
                        for (int column = 0; column < this.gameData.badges.length; column++) {
                            Badge bg2 = this.gameData.badges[this.gameData.badges.length - 1 - column];
                            if (facilityData2.levelValue(bg2.recordId) != -1) {
                                int columnX = geometry[7] - 35 - column * 21;
                                this.gameData.sprites.drawAligned(g, columnX, rowY, 72, facilityData2.levelValue(bg2.recordId), 4);
                            }
                        }
                        if (facilityData2.priceAt() != -1) {
                            this.gameData.sprites.drawAligned(g, geometry[7] - 5, rowY, 72, facilityData2.priceAt(), 4);
                        }
                    }
                    if (facilityData2.isNew) {
                        this.gameData.sprites.draw(g, x - 6, rowY - 2, 19);
                        this.changedFlags[facilityData2.recordId] = true;
                    }
                }
                if (Game.isActive(this) && this.cursor2 == i) {
                    this.gameData.sprites.animations[4].draw(g, x - 12, rowY + 6, this.gameData.sprites.images);
                }
                rowY += 19;
            }
            // In badge mode a vertical divider separates the badge grid from the tax column, 28
            // pixels from the right edge.
            if (sortMode == 3) {
                g.setColor(Game.dividerImage);
                g.drawLine(geometry[7] - 28, geometry[6] + 1, geometry[7] - 28, geometry[8] - 1);
            }
            int footerY = offsetForward(geometry[8]);
            CityFacility facilityData;
            // The cursor entry is resolved again here because b was reused by the row loop and now
            // holds the last row's value.
            if (this.screenId == 59) {
                if (ids[this.cursor2] != -1) {
                    b = (Building2) this.gameData.town.facilities.elementAt(ids[this.cursor2]);
                } else {
                    b = null;
                }
                facilityData = b != null ? b.getBuildingType() : null;
            } else {
                facilityData = ids[this.cursor2] != -1 ? this.gameData.cityFacilities[ids[this.cursor2]] : null;
            }
            if (sortMode == 2) {
                int badgeY = footerY + 1;
                if (facilityData != null) {
                    int shown = 0;
                    for (int column = 0; column < this.gameData.badges.length; column++) {
                        // In tax mode only badges with a value are drawn, packed left into 4 slots
                        // by the shown count; a facility with more than four valued badges would
                        // overflow those slots.
                        if (facilityData.levelValue(column) != -1) {
                            int[] bounds = this.gameData.columnBounds(geometry[9] + 5, geometry[7] - 5, 0, shown, 4);
                            this.gameData.sprites.draw(g, bounds[0], badgeY - 2, 54, this.gameData.badges[column].recordId);
                            int valueX = bounds[0] + 16;
                            this.gameData.sprites.drawAligned(g, (bounds[1] - valueX) / 2 + valueX, badgeY + 1, 72, facilityData.levelValue(column), 2);
                            shown++;
                        }
                    }
                }
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u7acb\u9000\u304d\u6599"), geometry[7] - 55, footerY, 4);
                g.setColor(30, 30, 30);
                // The fee is shown only when there is a placed building; b is null on screen 57
                // and for empty rows.
                if (b != null) {
                    if (!facilityData.hasFlag(16)) {
                        g.drawString("----", geometry[7], footerY, 4);
                    } else {
                        int fee = facilityData.evictionFee();
                        if (!this.gameData.hasBudget(fee)) {
                            g.setColor(255, 0, 0);
                        }
                        if (!isPortrait()) {
                            g.drawString(formatTenThousandDefault(fee), geometry[7], footerY, 4);
                        } else {
                            g.drawString(formatTenThousand(fee, false), geometry[7], footerY, 4);
                        }
                    }
                }
            } else if (sortMode != 0 && sortMode != 1) {
                if (sortMode == 3) {
                    g.setColor(30, 30, 30);
                    if (facilityData != null) {
                        if (this.gameData.town.usedSlots + facilityData.cost > this.gameData.town.slotCount) {
                            g.setColor(255, 0, 0);
                        }
                        g.drawString(facilityData.name, geometry[9] + 10, footerY);
                    }
                    if (this.screenId == 59) {
                        g.setColor(60, 100, 200);
                        g.drawString(getLabel("\u7acb\u9000\u304d\u6599"), geometry[7] - 55, footerY, 4);
                        g.setColor(30, 30, 30);
                        if (b != null) {
                            if (!facilityData.hasFlag(16)) {
                                g.drawString("----", geometry[7], footerY, 4);
                            } else {
                                int fee = facilityData.evictionFee();
                                if (!this.gameData.hasBudget(fee)) {
                                    g.setColor(255, 0, 0);
                                }
                                if (!isPortrait()) {
                                    g.drawString(formatTenThousandDefault(fee), geometry[7], footerY, 4);
                                } else {
                                    g.drawString(formatTenThousand(fee, false), geometry[7], footerY, 4);
                                }
                            }
                        }
                    } else {
                        g.setColor(60, 100, 200);
                        g.drawString(Font.of(",-10,"), getLabel("\u8cbb\u7528"), geometry[7] - 55, footerY, 4);
                        g.setColor(30, 30, 30);
                        if (facilityData != null) {
                            if (!this.gameData.hasBudget(facilityData.baseCost)) {
                                g.setColor(255, 0, 0);
                            }
                            g.drawString(formatTenThousandDefault(facilityData.baseCost), geometry[7], footerY, 4);
                        }
                    }
                }
            } else {
                int badgeY = footerY + 1;
                for (int column = 0; column < this.gameData.badges.length; column++) {
                    int[] bounds = this.gameData.columnBounds(geometry[9] + 5, geometry[7] - 5, 0, column, this.gameData.badges.length);
                    this.gameData.sprites.draw(g, bounds[0], badgeY - 2, 54, this.gameData.badges[column].recordId);
                    if (facilityData != null && facilityData.levelValue(column) != -1) {
                        int valueX = bounds[0] + 16;
                        this.gameData.sprites.drawAligned(g, (bounds[1] - valueX) / 2 + valueX, badgeY + 1, 72, facilityData.levelValue(column), 2);
                    }
                }
            }
        } else if (this.screenId == 58) {
            int[] geometry = drawPanelWithIndex(g, 192, 171, getLabel("\u304a\u5e97\u306e\u8a98\u81f4"), 8, 24, 21, 4, this.selectedRow, this.itemIds.length);
            int x = geometry[9] + 10;
            // Screens 58 and 60 page through itemIds with selectedRow, one facility per page.
            CityFacility tf3 = this.gameData.cityFacilities[this.itemIds[this.selectedRow]];
            int headerY = offsetBack(geometry[6]);
            this.gameData.drawFacilityIcon(g, geometry[9] + 3, headerY, tf3);
            g.setColor(30, 30, 30);
            g.drawString(tf3.name, 110.0F, headerY, 2);
            SpriteSet sprites7 = this.gameData.sprites;
            int gradeIconX = geometry[7] - 15;
            sprites7.drawAligned(g, (tf3.isMaxLevel() ? -15 : 0) + gradeIconX, headerY, 14, 0, 4);
            this.gameData.drawGrade(g, geometry[7], headerY + 1, tf3.rank, 4);
            int rowY = geometry[6] + 10;
            if (tf3.isNew) {
                this.gameData.sprites.draw(g, x - 8, rowY - 9, 19);
            }
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u9762\u7a4d"), x, rowY);
            g.setColor(30, 30, 30);
            this.gameData.drawNumber(g, 33, tf3.cost, (!isPortrait() ? 5 : 0) + 110, rowY, 0, 4);
            int taxY = rowY + 20;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u7a0e\u53ce"), x, taxY);
            g.setColor(30, 30, 30);
            SpriteSet taxSprites = this.gameData.sprites;
            int taxX = (!isPortrait() ? 5 : 0) + 112;
            taxSprites.drawAligned(g, taxX, taxY, 72, tf3.priceAt(), 4);
            int periodY = taxY + 20;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u671f\u9593"), x, periodY);
            String months = "";
            // Duration is stored in weeks and shown as months of 4 weeks plus leftover weeks; for
            // example 10 weeks gives 2 months and 2 weeks, 8 gives only 2 months, and 3 gives only
            // 3 weeks.
            if (tf3.capacity / 4 > 0) {
                months = formatLabel("<0>\u30f6\u6708", tf3.capacity / 4);
            }
            String period = tf3.capacity % 4 > 0
                    ? (months.length() > 0 ? months + getLabel("\u3068") : months) + formatLabel("<0>\u9031\u9593", tf3.capacity % 4) : months;
            g.setColor(30, 30, 30);
            Font periodFont = Font.of("11,,");
            g.drawString(periodFont, period, (!isPortrait() ? 5 : 0) + 110, periodY, 4);
            int buildY = periodY + 20;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u5efa\u8a2d"), x, buildY);
            int builtCount = this.gameData.town.countSlotsOfType(tf3.recordId);
            if (builtCount == 0) {
                g.setColor(0, 0, 255);
                Font font = Font.of("11,,");
                String text = getLabel("\u306a\u3057");
                g.drawString(font, text, (!isPortrait() ? 5 : 0) + 110, buildY, 4);
            } else {
                g.setColor(30, 30, 30);
                Font font = Font.of("11,,");
                String text = formatLabel("<0>\u4ef6", builtCount);
                g.drawString(font, text, (!isPortrait() ? 5 : 0) + 110, buildY, 4);
            }
            // Badge rows share their y with the attribute rows on the left, both starting at rowY
            // and stepping 20, so the two columns line up; the dividers are then drawn at the
            // final rowY.
            for (int i = 0; i < tf3.ageRates.length; i++) {
                Badge bg3 = this.gameData.badges[i];
                this.gameData.sprites.draw(g, 130 - (!isPortrait() ? 5 : 0), rowY - 2, 54, bg3.recordId);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,-5,"), bg3.name, 150.0F, rowY);
                if (tf3.levelValue(i) != -1) {
                    SpriteSet badgeSprites = this.gameData.sprites;
                    int valueX = geometry[7] - 10;
                    badgeSprites.drawAligned(g, (!isPortrait() ? 5 : 0) + valueX, rowY + 1, 72, tf3.levelValue(i), 4);
                }
                rowY += 20;
            }
            g.setColor(Game.dividerImage);
            g.drawLine(120.0F, geometry[6] + 1, 120.0F, rowY - 2);
            g.drawLine(geometry[9] + 1, rowY - 2, geometry[7] - 1, rowY - 2);
            int costY = geometry[8] - 16;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u8a98\u81f4\u8cbb\u7528"), 115.0F, costY, 4);
            int cost = tf3.baseCost;
            g.setColor(30, 30, 30);
            if (!this.gameData.hasBudget(cost)) {
                g.setColor(255, 0, 0);
            }
            if (!isPortrait()) {
                g.drawString(Font.of("11,+15,"), formatTenThousandDefault(tf3.baseCost), 175.0F, costY, 4);
            } else {
                g.drawString(formatTenThousand(tf3.baseCost, false), 175.0F, costY, 4);
            }
            int footerY = offsetForward(geometry[8]);
            // The start button is greyed when land runs out, money falls short, or the commercial
            // count has reached the Town.categoryCode() limit; it is still drawn and given a box
            // either way.
            boolean noSpace = this.screenId == 58 && this.gameData.town.usedSlots + tf3.cost > this.gameData.town.slotCount;
            g.setColor(0, 0, 0);
            if (!noSpace && this.gameData.hasBudget(cost)) {
                int shopCount = this.gameData.town.countCommercial();
                if (shopCount >= Town.countCategory()) {
                    g.setColor(128, 128, 128);
                }
            } else {
                g.setColor(128, 128, 128);
            }
            int[] button = layoutText(g, getLabel("\u8a98\u81f4\u3092\u958b\u59cb\u3059\u308b"), 120, footerY, 2, true, 10, true);
            InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
        } else if (this.screenId == 60) {
            int[] geometry = drawPanelWithIndex(g, 192, 171, getLabel("\u304a\u5e97\u306e\u9078\u629e"), 8, 24, 21, 4, this.selectedRow, this.itemIds.length);
            int x = geometry[9] + 10;
            Building2 shop = (Building2) this.gameData.town.facilities.elementAt(this.itemIds[this.selectedRow]);
            CityFacility tf4 = shop.getBuildingType();
            int headerY = offsetBack(geometry[6]);
            this.gameData.drawFacilityIcon(g, geometry[9] + 3, headerY, tf4);
            g.setColor(30, 30, 30);
            g.drawString(shop.getDisplayName(), 110.0F, headerY, 2);
            SpriteSet sprites8 = this.gameData.sprites;
            int gradeIconX = geometry[7] - 15;
            sprites8.drawAligned(g, (tf4.isMaxLevel() ? -15 : 0) + gradeIconX, headerY, 14, 0, 4);
            this.gameData.drawGrade(g, geometry[7], headerY + 1, tf4.rank, 4);
            int rowY = geometry[6] + 10;
            if (tf4.isNew) {
                this.gameData.sprites.draw(g, x - 8, rowY - 9, 19);
            }
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u9762\u7a4d"), x, rowY);
            g.setColor(30, 30, 30);
            this.gameData.drawNumber(g, 33, tf4.cost, (!isPortrait() ? 5 : 0) + 110, rowY, 0, 4);
            int taxY = rowY + 20;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u7a0e\u53ce"), x, taxY);
            if (tf4.priceAt() == -1) {
                g.setColor(128, 128, 128);
                Font font = Font.of("11,,");
                String text = getLabel("\u306a\u3057");
                g.drawString(font, text, (!isPortrait() ? 5 : 0) + 110, taxY, 4);
            } else {
                g.setColor(30, 30, 30);
                SpriteSet taxSprites = this.gameData.sprites;
                int taxX = (!isPortrait() ? 5 : 0) + 112;
                taxSprites.drawAligned(g, taxX, taxY, 72, tf4.priceAt(), 4);
            }
            int paidY = taxY + 20;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u7d0d\u7a0e"), x, paidY);
            if (tf4.priceAt() == -1) {
                g.setColor(128, 128, 128);
                g.drawString("----", (!isPortrait() ? 5 : 0) + 110, paidY, 4);
            } else {
                g.setColor(30, 30, 30);
                if (!isPortrait()) {
                    g.drawString(formatTenThousandDefault(shop.revenue), 110.0F, paidY, 4);
                } else {
                    g.drawString(formatTenThousand(shop.revenue, false), 110.0F, paidY, 4);
                }
            }
            int sameY = paidY + 20;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-5,"), getLabel("\u540c\u7a2e"), x, sameY);
            int sameCount = this.gameData.town.countSlotsOfType(tf4.recordId);
            g.setColor(30, 30, 30);
            g.drawString(Font.of("11,+5,"), formatLabel("<0>\u4ef6", sameCount), 110.0F, sameY, 4);
            for (int i = 0; i < tf4.ageRates.length; i++) {
                Badge bg5 = this.gameData.badges[i];
                this.gameData.sprites.draw(g, 130 - (!isPortrait() ? 5 : 0), rowY - 2, 54, bg5.recordId);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,-5,"), bg5.name, 150.0F, rowY);
                if (tf4.levelValue(i) != -1) {
                    SpriteSet badgeSprites = this.gameData.sprites;
                    int valueX = geometry[7] - 10;
                    badgeSprites.drawAligned(g, (!isPortrait() ? 5 : 0) + valueX, rowY + 1, 72, tf4.levelValue(i), 4);
                }
                rowY += 20;
            }
            g.setColor(Game.dividerImage);
            g.drawLine(120.0F, geometry[6] + 1, 120.0F, rowY - 2);
            g.drawLine(geometry[9] + 1, rowY - 2, geometry[7] - 1, rowY - 2);
            int costY = geometry[8] - 16;
            int fee = tf4.evictionFee();
            // The eviction fee is offered only for an idle building (state 0) that has flag 16.
            if (shop.status == 0 && tf4.hasFlag(16)) {
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,-5,"), getLabel("\u7acb\u9000\u304d\u6599"), 115.0F, costY, 4);
                g.setColor(30, 30, 30);
                if (!this.gameData.hasBudget(fee)) {
                    g.setColor(255, 0, 0);
                }
                if (!isPortrait()) {
                    g.drawString(Font.of("11,+15,"), formatTenThousandDefault(fee), 175.0F, costY, 4);
                } else {
                    g.drawString(formatTenThousand(fee, false), 175.0F, costY, 4);
                }
            }
            int footerY = offsetForward(geometry[8]);
            g.setColor(0, 0, 0);
            // State 1 is the invitation in progress and state 2 the eviction in progress; the
            // percentage is elapsed * 100 / duration in integer division, so for example 30 of 120
            // gives 25. A zero duration would throw here.
            if (shop.status == 1) {
                g.setColor(30, 30, 30);
                g.drawString(formatLabel("\u304a\u5e97\u306e\u8a98\u81f4\u4e2d...<0>%", shop.progress * 100 / shop.level), 120.0F, footerY, 2);
            } else if (shop.status == 2) {
                g.setColor(30, 30, 30);
                g.drawString(formatLabel("\u7acb\u9000\u304d\u4ea4\u6e09\u4e2d...<0>%", shop.progress * 100 / shop.level), 120.0F, footerY, 2);
            } else if (tf4.hasFlag(16)) {
                if (this.gameData.hasBudget(fee)) {
                    int shopCount = this.gameData.town.countCommercial();
                    if (shopCount >= Town.countCategory()) {
                        g.setColor(128, 128, 128);
                    }
                } else {
                    g.setColor(128, 128, 128);
                }
                // This colour call comes after the grey set above, so the button text is always
                // drawn in the accent colour.
                g.setColor(60, 100, 200);
                int[] button = layoutText(g, getLabel("\u7acb\u9000\u304d\u958b\u59cb\u3059\u308b"), 120, footerY, 2, true, 10, true);
                InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
            } else {
                g.setColor(60, 100, 200);
                g.drawRichString(tf4.note, 120.0F, footerY, 2);
            }
        } else if (this.screenId == 61) {
            // The popup title and animation depend on the building state: state 1 uses the build
            // wording and animation 39, any other state the removal wording and animation 38.
            String title = this.shop.status == 1
                    ? formatLabelPadded("<0>\u306e\u5efa\u8a2d", this.shop.getDisplayName())
                    : formatLabelPadded("<0>\u306e\u64a4\u53bb", this.shop.getDisplayName());
            int[] frame = this.gameData.popupSprites.animations[27].getFrame(0, 0);
            int width = frame[4];
            int height = frame[5];
            int left = 120 - width / 2;
            int top = 120 - height / 2;
            this.gameData.popupSprites.draw(g, left, top, 27, 0);
            int animationId;
            if (this.shop.status == 1) {
                animationId = 39;
            } else {
                animationId = 38;
            }
            // stateTick advances once per draw; dividing by 4 makes each animation frame last four
            // draws, wrapping by the frame count.
            this.gameData.popupSprites.draw(g, left + 10, top + 29, animationId, this.stateTick / 4 % this.gameData.popupSprites.animations[animationId].getFrameCount());
            g.setColor(255, 0, 51);
            g.drawString(Font.of("11,,"), title, width / 2 + left, top + 6, 2);
            this.stateTick++;
            // The bar frame goes through 0, then 1 from draw 10, then 2 from draw 15, and stays
            // there.
            int barFrame = this.stateTick < 10 ? 0 : this.stateTick < 15 ? 1 : 2;
            this.gameData.popupSprites.draw(g, left + 20, top + height - 8, 28, barFrame);
            g.setColor(60, 100, 200);
            // Duration is turned into weeks by * 540 / 86400, that is duration / 160 in integer
            // division; for example 1600 gives 10 weeks.
            g.drawString(Font.of("11,,"), formatLabel("<0>\u9031\u5f8c\u306b\u5b8c\u4e86\u3057\u307e\u3059", this.shop.level * 540 / 86400),
                    width / 2 + left + 10, top + height - 8 - 12, 2);
            // Touch areas are cleared so this popup takes all input; only the close sprite drawn
            // next stays active.
            InputHandler.clear();
            this.gameData.sprites.draw(g, left + width - 11, top + height - 10, 40);
            this.gameData.sprites.animations[40].advance();
        } else {
            this.drawScreen6(g);
        }
    }


    /**
     * Appends a (from, to) pair by copying into a new array one longer. Each call is O(n), and a
     * null list starts as empty.
     */
    private void addRoute(int from, int to) {
        if (this.entries == null) {
            this.entries = new int[0][];
        }
        int[][] routes = new int[this.entries.length + 1][];
        if (this.entries.length > 0) {
            System.arraycopy(this.entries, 0, routes, 0, this.entries.length);
        }
        routes[routes.length - 1] = new int[]{from, to};
        this.entries = routes;
    }


    /**
     * Always returns null; the check result is ignored.
     */
    public static Object[] emptyResult() {
        if (isPortrait()) {
        }
        return null;
    }


    public int[] screen07Items;


    public int screen10PopupId;

    public Message ledger;

    public CityZone plan;

    private int curTime;

    public Tile cell;

    public CityFacility selectedAd;

    public Student member;

    public Partner neighbor;

    public Cursor route;

    public CityUpgrade selectedSerial;


    /**
     * Draws the popup for the current screenId: 62 is the project list, 63 one project's detail,
     * 64 the town-change report, 67 the advert list, 68 the serial list, and 65, 66 and 95 the
     * neighbouring-town panels. Any other id goes to drawScreen7.
     */
    private void drawScreen6(Graphics g) {
        if (screenId == 62) {
            int[] rect = drawPanelWithIndex(g, 218, 186, gameData.record.strings[1] + getLabel(" \u4e8b\u696d\u8a08\u753b"), 8, 24, 21, 4, selectedRow, rows.length);
            int dx = rect[9] + 10;
            int[] ids = rows[selectedRow];
            addScrollArea(g, rect, ids.length, 6, 131072);
            int headerY = offsetBack(rect[6]);
            g.setColor(60, 100, 200);
            if (selectedRow == 0) {
                g.drawString(getLabel("\u958b\u59cb\u3059\u308b\u4e8b\u696d"), rect[9] + 5, headerY);
                g.drawString(getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);
            } else if (selectedRow == 1) {
                gameData.sprites.drawAligned(g, rect[9] + 5 + 36 - 2, headerY - 3, 60, 0, 2);
                gameData.sprites.drawAligned(g, rect[7] - 80, headerY - 1, 61, 0, 2);
                g.drawString(getLabel("\u7dad\u6301\u8cbb"), rect[7] - 10, headerY, 4);
            }
            int rowY = rect[6] + 9;
            int index = scrollOffset;
            // Six rows are visible from scrollOffset. Ids of -1 leave the row blank but still
            // clickable.
            while (index < scrollOffset + 6 && index < ids.length) {
                int id = ids[index];
                if (cursor2 == index) {
                    int cursorX;
                    if (id != -1 && gameData.zones[id].hasFlag(12)) {
                        cursorX = dx + 20;
                    } else {
                        cursorX = dx;
                    }
                    g.setColor(Game.COLOR_CURSOR);
                    cursorX--;
                    g.fillRectCorners(cursorX, rowY - 1, rect[7] - 10 + 1, rowY + 12 + 1);
                }
                // The button id packs the row index under bit 0x20000 (131072), the same tag
                // passed to drawHeader, so touch input can recover the row.
                InputHandler.addRegion(g, 11, dx + 20 - 2, rowY - 2, rect[7] - 10 - (dx + 20 - 1) + 3, 16, 0x20000 | index);
                int textColor;
                if (cursor2 == index) {
                    textColor = Game.COLOR_SELECTED;
                } else {
                    textColor = Game.textColor;
                }
                g.setColor(textColor);
                if (id != -1) {
                    CityZone zone = gameData.zones[id];
                    int nameX;
                    if (zone.hasFlag(12)) {
                        nameX = dx + 20;
                    } else {
                        nameX = dx;
                    }
                    if (selectedRow == 0) {
                        if (zone.state == 2) {
                            int barX = dx - 1;
                            int barWidth = rect[7] - 10 - barX + 2;
                            Game.drawBar(g, barX, rowY + 13, barWidth, 3, zone);
                        }
                        if (zone.hasFlag(12)) {
                            gameData.icons.draw(g, dx, rowY - 1, 13, zone.tier);
                        }
                        g.setColor(textColor);
                        g.drawString(Font.of("11,,"), zone.name, nameX, rowY);
                        if (zone.state == 2) {
                            // Progress percent is elapsed * 100 / subState in integer math, so 7
                            // of 20 shows 35%. A subState of 0 would throw, so zones in state 2
                            // must carry a positive subState.
                            g.drawString(Font.of("11,,"), zone.elapsed * 100 / zone.subState + "%", rect[7] - 10, rowY, 4);
                        } else {
                            int[] range = zone.rangeFor(1);
                            if (!gameData.hasBudget((long) range[0])) {
                                g.setColor(255, 0, 0);
                            }
                            if (range[0] == range[1]) {
                                if (!isPortrait()) {
                                    g.drawString(Font.of("11,,"), formatTenThousandDefault((long) range[0]), rect[7] - 10, rowY, 4);
                                } else {
                                    g.drawString(Font.of("11,,"), formatCompactNumber((long) range[0]), rect[7] - 10, rowY, 4);
                                }
                            } else if (!isPortrait()) {
                                g.drawString(Font.of("11,,"), formatTenThousandDefault((long) range[0]) + "\u301c", rect[7] - 10, rowY, 4);
                            } else {
                                g.drawString(Font.of("11,,"), formatCompactNumber((long) range[0]) + "\u301c", rect[7] - 10, rowY, 4);
                            }
                        }
                    } else if (selectedRow == 1) {
                        if (zone.hasFlag(12)) {
                            gameData.icons.draw(g, dx, rowY - 1, 13, zone.tier);
                        }
                        g.setColor(textColor);
                        g.drawString(Font.of("10,,+1"), zone.name, nameX, rowY);
                        gameData.icons.drawAligned(g, rect[7] - 80, rowY + 1, 23, zone.currentPeriod, 2);
                        int upkeep = zone.currentValue();
                        if (upkeep > 0) {
                            if (!isPortrait()) {
                                g.drawString(Font.of("11,,"), formatTenThousandDefault((long) upkeep), rect[7] - 10, rowY, 4);
                            } else {
                                g.drawString(Font.of("11,,"), formatCompactNumber((long) upkeep), rect[7] - 10, rowY, 4);
                            }
                        }
                    }
                    if (zone.isNew) {
                        gameData.icons.draw(g, dx - 6, rowY - 2, 19);
                        // Marks a record as seen whenever its row is actually drawn. Rows scrolled
                        // out of view are not marked.
                        changedFlags[zone.recordId] = true;
                    }
                }
                if (Game.isActive(this) && cursor2 == index) {
                    gameData.icons.animations[4].draw(g, dx - 12, rowY + 6, gameData.icons.images);
                }
                index++;
                rowY += 19;
            }
            int footerY = offsetForward(rect[8]);
            if (selectedRow == 0) {
                Town.getRequiredKind();
                int startedCount = Town.countType2();
                g.setColor(60, 100, 200);
                // At most two projects can be running. The footer counts down 2 - started until
                // the limit, then shows the no-more message.
                if (startedCount < 2) {
                    g.drawRichString(Font.of("11,,"),
                            formatLabel("\u3042\u3068 <co=0,0,0><0>\u4ef6</co> \u4e8b\u696d\u3092\u958b\u59cb\u53ef\u80fd\u3067\u3059",
                            2 - startedCount), 120.0F, footerY, 2);
                } else {
                    g.drawString(Font.of("11,,"),
                            getLabel("\u3053\u308c\u4ee5\u4e0a\u306e\u4e8b\u696d\u306f\u59cb\u3081\u3089\u308c\u307e\u305b\u3093"),
                            120.0F, footerY, 2);
                }
            } else {
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,,"), getLabel("\u4e8b\u696d\u306e\u7dad\u6301\u8cbb"), rect[9] + 10, footerY);
                g.setColor(30, 30, 30);
                g.drawString(Font.of("11,,"), formatLabel("<0>\u4ef6", ids.length), rect[9] + 5 + 120, footerY, 4);
                if (!isPortrait()) {
                    g.drawString(Font.of("11,,"), formatTenThousandDefault(Town.totalType3Value()), rect[7] - 10, footerY, 4);
                } else {
                    g.drawString(Font.of("11,,"), formatCompactNumberAlt(Town.totalType3Value()), rect[7] - 10, footerY, 4);
                }
            }
        } else if (screenId == 63) {
            CityZone zone = gameData.zones[itemIds[selectedRow]];
            String title = zone.state == 3 ? getLabel("\u5b9f\u884c\u4e2d\u306e\u4e8b\u696d")
                    : getLabel("\u958b\u59cb\u3059\u308b\u4e8b\u696d");
            int scale = levels2[selectedRow];
            int height = 194;
            int extra = 8;
            if (zone.state == 3) {
                height = 210;
                extra = 24;
            }
            int[] rect = drawPanelWithIndex(g, 200, height, title, 8, extra, 21, 4, selectedRow, itemIds.length);
            int headerY = offsetBack(rect[6]);
            if (zone.state == 3) {
                gameData.sprites.draw(g, rect[9], headerY - 3, 60);
                g.setColor(30, 30, 30);
                g.drawString(Font.of("10,-8,+1"), getLabel("\u4e0a\u4e0b\u30ad\u30fc\u3067\u898f\u6a21\u3092\u5909\u66f4"), rect[9] + 60, headerY);
            }
            int nameY = rect[6] + 7 + 6;
            if (zone.isNew) {
                gameData.icons.draw(g, rect[9] + 10 - 5, nameY + 2 - 10, 19);
            }
            g.setColor(255, 255, 255);
            g.drawString(getLabel("\u300e") + zone.name + getLabel("\u300f"), 120.0F, nameY - 3, Graphics.rgb(0, 160, 0), 2);
            int scaleY = nameY + 20;
            if (zone.hasSteps()) {
                // arrows to raise or lower the scale
                if (scale < zone.stepCount) {
                    InputHandler.addRegion(g, 4, 90, scaleY - 25, 60, 45, 17);
                    if (spriteLoader.isPressed(4, 17)) {
                        gameData.icons.drawAligned(g, 123.0F, scaleY - 1 + 3 - animTick / 10 % 2, 103, 2, 66);
                    } else {
                        gameData.icons.drawAligned(g, 123.0F, scaleY - 1 + 3 - animTick / 10 % 2, 103, 0, 66);
                    }
                }
                if (scale > 1) {
                    InputHandler.addRegion(g, 4, 90, scaleY + 20, 60, 45, 19);
                    if (spriteLoader.isPressed(4, 19)) {
                        gameData.icons.drawAligned(g, 123.0F, scaleY + 12 + 2 + 15 + animTick / 10 % 2, 103, 3, 18);
                    } else {
                        gameData.icons.drawAligned(g, 123.0F, scaleY + 12 + 2 + 15 + animTick / 10 % 2, 103, 1, 18);
                    }
                }
                g.setColor(247, 221, 177);
                g.drawRect(90.0F, scaleY - 6 + 10, 60.0F, 23.0F);
                gameData.sprites.drawFrame(g, 97.0F, scaleY - 1 + 10, 61, 0);
                gameData.icons.drawAligned(g, 139.0F, scaleY + 1 + 10, 23, scale, 2);
                if (zone.state == 3) {
                    // For a running project, arrows show whether the chosen scale is above or
                    // below the current period.
                    if (zone.currentPeriod < scale) {
                        gameData.icons.drawAligned(g, 163.0F, scaleY - 1 - 2, 73, 0, 2);
                    }
                    if (zone.currentPeriod > scale) {
                        gameData.icons.drawAligned(g, 163.0F, scaleY - 1 + 5, 73, 1, 2);
                    }
                }
            } else if (zone.hasFlag(12)) {
                gameData.icons.drawAligned(g, 120.0F, scaleY - 1, 13, zone.tier, 2);
            }
            int descY = scaleY + 25;
            int[][] rates = zone.ratesAt(scale);
            int lineGap = 12;
            // With no rate lines, the description gets a wider line gap to fill the space.
            if (rates.length == 0) {
                lineGap = 28;
            }
            String description = zone.description;
            if (zone.hasFlag(4)) {
                if (zone.state == 3) {
                    description = description + formatLabelPadded("\n<co=60,100,200><0></co>\u3068\u5408\u4f75\u4e2d", gameData.plots[zone.lastPeriod].name);
                } else {
                    int mergeable = 0;
                    for (int i = 0; i < gameData.plots.length; i++) {
                        if (gameData.plots[i].isRipe()) {
                            mergeable++;
                        }
                    }
                    description = description + formatLabel("\n<co=60,100,200><0></co>\u3064\u306e\u753a\u3068\u5408\u4f75\u53ef\u80fd", mergeable);
                }
            }
            int textY = descY + 16;
            if (!isPortrait()) {
                TextBox.drawWrapped(g, description, rect[9] + 5, textY, rect[10] - 10, lineGap, Graphics.rgb(30, 30, 30), 4, 2);
            } else {
                TextBox.drawWrapped(g, description, rect[9] + 5, textY, rect[10] - 10, lineGap, Graphics.rgb(30, 30, 30), 0, 0);
            }
            int rateY = textY + 16;
            for (int i = 0; i < rates.length; i++) {
                int[] column = gameData.columnBounds(rect[9] + 20, rect[7] - 20, 0, i, rates.length);
                int key = rates[i][0];
                int amount = rates[i][1];
                // keys from 1000 on name an industry, the rest a fixed label
                String label = key / 1000 == 1 ? gameData.badges[key % 1000].name : getLabel(CityZone.labels[key]);
                g.setColor(60, 100, 200);
                g.drawString(label, column[2] - 2, rateY, 4);
                if (amount > 0) {
                    g.setColor(30, 30, 30);
                } else {
                    g.setColor(255, 0, 0);
                }
                g.drawString((amount >= 0 ? "+" : "") + amount, column[2], rateY);
            }
            int costY = rect[8] - 32 - 2;
            int[] upkeep = zone.altRangeFor(scale);
            if (upkeep[0] > 0) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(getLabel("\u7dad\u6301\u8cbb"), rect[9] + 35, costY);
                g.setColor(30, 30, 30);
                if (!isPortrait()) {
                    g.drawString(formatTenThousandDefault((long) upkeep[0]), rect[7] - 35, costY, 4);
                } else {
                    g.drawString(formatCompactNumber((long) upkeep[0]), rect[7] - 35, costY, 4);
                }
                // When a range's two ends differ, a wave dash follows the lower bound to mark it
                // as "from" that value.
                if (upkeep[0] != upkeep[1]) {
                    g.drawString("\u301c", rect[7] - 35, costY);
                }
            }
            costY += 16;
            if (zone.state == 3 && zone.hasFlag(8)) {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u4ea4\u6d41\u5148"), rect[9] + 35, costY);
                g.setColor(30, 30, 30);
                g.drawString(gameData.plots[zone.lastPeriod].name, rect[7] - 35, costY, 4);
            } else {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u8cbb\u7528"), rect[9] + 35, costY);
                if (zone.state == 2) {
                    g.setColor(128, 128, 128);
                    g.drawString("------", rect[7] - 35, costY, 4);
                } else if (zone.state == 3) {
                    // For a running zone, the cost is incomeAt(scale). Zero means no change cost
                    // and shows dashes.
                    int cost = zone.incomeAt(scale);
                    if (cost == 0) {
                        g.setColor(128, 128, 128);
                        g.drawString("------", rect[7] - 35, costY, 4);
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        if (!gameData.hasBudget((long) cost)) {
                            g.setColor(255, 0, 0);
                        }
                        if (!isPortrait()) {
                            g.drawString(formatTenThousandDefault((long) cost), rect[7] - 35, costY, 4);
                        } else {
                            g.drawString(formatCompactNumber((long) cost), rect[7] - 35, costY, 4);
                        }
                    }
                } else {
                    int[] range = zone.rangeFor(scale);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (!gameData.hasBudget((long) range[0])) {
                        g.setColor(Graphics.rgb(255, 0, 0));
                    }
                    if (range[0] == range[1]) {
                        if (!isPortrait()) {
                            g.drawString(formatTenThousandDefault((long) range[0]), rect[7] - 35, costY, 4);
                        } else {
                            g.drawString(formatCompactNumber((long) range[0]), rect[7] - 35, costY, 4);
                        }
                    } else {
                        if (!isPortrait()) {
                            g.drawString(formatTenThousandDefault((long) range[0]), rect[7] - 35, costY, 4);
                        } else {
                            g.drawString(formatCompactNumber((long) range[0]), rect[7] - 35, costY, 4);
                        }
                        g.drawString("\u301c", rect[7] - 35, costY);
                    }
                }
            }
            int footerY = offsetForward(rect[8]);
            g.setColor(0, 0, 0);
            if (zone.state == 3) {
                // If the scale is left at the current period, the button stops the project.
                // Otherwise it changes the scale, greyed out when unaffordable.
                if (zone.currentPeriod == scale) {
                    g.setColor(Graphics.rgb(255, 0, 0));
                    int[] button = layoutText(g, getLabel("\u4e8b\u696d\u3092\u4e2d\u6b62\u3059\u308b"), 120, footerY, 2, true, 10, true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                } else {
                    g.setColor(0, 0, 0);
                    int cost = zone.incomeAt(scale);
                    if (!gameData.hasBudget((long) cost)) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = layoutText(g, getLabel("\u5b9f\u65bd\u898f\u6a21\u3092\u5909\u66f4\u3059\u308b"), 120, footerY, 2, true, 10,
                            true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                }
            } else {
                // When the project limit is reached, start, merge and exchange buttons are greyed
                // but still registered as tappable.
                boolean limitReached = Town.hasEnoughType2();
                if (zone.hasFlag(4) && zone.state == 1) {
                    if (limitReached) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = layoutText(g, getLabel("\u5408\u4f75\u5148\u3092\u9078\u3076"), 120, footerY, 2, true, 10, true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                } else if (zone.hasFlag(8) && zone.state == 1) {
                    if (limitReached) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = layoutText(g, getLabel("\u4ea4\u6d41\u5148\u3092\u9078\u3076"), 120, footerY, 2, true, 10, true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                } else if (zone.state == 1) {
                    int cost = zone.incomeAt(scale);
                    if (!gameData.hasBudget((long) cost)) {
                        g.setColor(128, 128, 128);
                    }
                    if (limitReached) {
                        g.setColor(128, 128, 128);
                    }
                    int[] button = layoutText(g, getLabel("\u4e8b\u696d\u3092\u59cb\u3081\u308b"), 120, footerY, 2, true, 10, true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                } else if (zone.state == 2) {
                    g.setColor(60, 100, 200);
                    // This gives the same integer percent as the list, padded to three characters,
                    // so 5 shows with padding to width 3 before the % sign.
                    int[] button = layoutCell(Font.of("11,-5,"), g, formatLabelPadded("\u6e96\u5099\u4e2d...<0>%", padLeft(zone.elapsed * 100 / zone.subState, 3)), rect[9], footerY,
                            1, false, 10, false);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                    int barX = rect[9] + 78 + 5;
                    Game.drawBar(g, barX, footerY + 4, rect[7] - barX, 6, zone);
                }
            }
        } else if (screenId == 64) {
            int[] rect = drawPanel(g, 188, 194, title3 != null ? title3 : getLabel("\u753a\u306b\u5909\u5316\u304c\u8a2a\u308c\u308b"), 8, 8, 21,
                    4);
            int dx = rect[9] + 10;
            int bannerY = rect[6] + 3;
            int bannerX = rect[9] + 3;
            int bannerWidth = rect[10] - 6;
            g.setClip(bannerX, bannerY, bannerWidth, 18.0F);
            // The banner is centred on a 240-pixel-wide screen and clipped to an 18-pixel strip.
            gameData.sprites.drawFrame(g, (240 - bannerWidth) / 2, bannerY - 16, 12, 0);
            g.resetClip();
            g.setColor(217, 206, 190);
            g.drawLine(rect[9] + 2, bannerY + 18, rect[10] - 3, bannerY + 18);
            int rowY = bannerY + 18 + 7;
            for (int row = 0; row < rows.length; row++) {
                int valueX = dx + 70;
                if (row == 0) {
                    valueX = rect[7] - 10;
                }
                if (row == 1) {
                    valueX = rect[7] - 10;
                }
                g.setColor(60, 100, 200);
                if (row == 0) {
                    g.drawString(Font.of("11,,"), getLabel("\u7dcf\u4eba\u53e3"), dx, rowY);
                } else if (row == 1) {
                    g.drawString(Font.of("11,,"), getLabel("\u571f\u5730"), dx, rowY);
                } else {
                    Badge badge = gameData.badges[row - 2];
                    gameData.icons.draw(g, dx - (!isPortrait() ? 5 : 0), rowY - 2, 54, badge.recordId);
                    g.drawString(Font.of("10,-6,+2"), badge.name, dx + 20, rowY);
                }
                int change = rows[row][2];
                if (mode2 == 0) {
                    // the change blinks in during two time windows
                    if (change != 0 && (8 <= curTime && curTime <= 18 || 28 <= curTime && curTime <= 48)) {
                        String text = String.valueOf(change);
                        if (change > 0) {
                            text = "+" + text;
                        }
                        if (change > 0) {
                            g.setColor(0, 0, 255);
                        } else {
                            g.setColor(255, 0, 0);
                        }
                        g.drawString(Font.of("11,,"), text, valueX, rowY, 4);
                    }
                } else if (mode2 == 1 || mode2 == 2) {
                    if (change > 0) {
                        g.setColor(0, 0, 255);
                    } else if (change < 0) {
                        g.setColor(255, 0, 0);
                    } else {
                        g.setColor(30, 30, 30);
                    }
                    // In mode2 1 the value slides up by 12 - slide(curTime, 12) pixels. The clip
                    // set just below keeps the text inside its 12-pixel row while it moves.
                    int textY = mode2 == 1 ? 12 - Game.slide(curTime, 12) + rowY : rowY;
                    String text = String.valueOf(rows[row][1]);
                    if (row == 0) {
                        text = formatLabelPadded("<0>\u4eba", formatWithCommas((long) rows[row][1]));
                    }
                    if (row == 1) {
                        text = formatLabel("<0>\uff8f\uff7d", rows[row][1]);
                    }
                    g.setClip(0.0F, rowY, 240.0F, 12.0F);
                    g.drawString(Font.of("11,,+1"), text, valueX, textY, 4);
                    g.resetClip();
                }
                if (row > 0) {
                    int barX = valueX + 2;
                    int value = rows[row][0];
                    // Mode2 2 sizes the bar from the new value in column 1, while the other modes
                    // use the old value in column 0.
                    if (mode2 == 2) {
                        value = rows[row][1];
                    }
                    if (value > 0) {
                        // The bar width maps the value from 1..999 across the space from barX to
                        // the right margin, so 999 fills the row. The value > 0 guard skips empty
                        // bars.
                        int barWidth = Tween.interpolate(1, rect[7] - 10 - barX, 999, value, 0);
                        g.setColor(0, 0, 0);
                        g.fillRect(barX, rowY + 1, barWidth, 10.0F);
                        // The black bar is one pixel wider and one taller than the blue fill,
                        // which leaves a shadow edge. A one-pixel bar gets no fill.
                        int innerWidth = barWidth - 1;
                        if (innerWidth > 0) {
                            g.setColor(60, 100, 200);
                            g.fillRect(barX, rowY + 1, innerWidth, 9.0F);
                        }
                    }
                }
                // Row pitch differs: population advances 18, land 23, and each badge row 20. Rows
                // from 2 map to badges[row - 2], so rows must hold exactly two rows more than
                // there are badges.
                rowY = row == 0 ? rowY + 18 : row == 1 ? rowY + 23 : rowY + 20;
            }
            int footerY = offsetForward(rect[8]);
            if (this.showHelp) {
                g.setColor(0, 0, 0);
                int[] button = layoutText(g, getLabel("\u4e86\u89e3"), 120, footerY, 2, true, 10, true);
                InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
            }
        } else if (screenId != 65 && screenId != 66 && screenId != 95) {
            if (screenId == 67) {
                int[] rect = drawPanelWithIndex(g, 218, 186, getLabel("\u63b2\u8f09\u5e83\u544a\u306e\u4e00\u89a7"), 8, 24, 21, 4, selectedRow, modes.length);
                int dx = rect[9] + 10;
                int mode = modes[selectedRow];
                addScrollArea(g, rect, itemIds.length, 6, 131072);
                int headerY = offsetBack(rect[6]);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u63b2\u8f09\u53ef\u80fd\u306a\u5e83\u544a"), rect[9], headerY);
                if (mode == 0) {
                    gameData.icons.drawAligned(g, rect[7] - 65, headerY, 14, 3, 4);
                    g.drawString(Font.of("10,,+1"), getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);
                } else if (mode == 1) {
                    gameData.icons.drawAligned(g, rect[7] - 65, headerY, 14, 3, 4);
                    g.drawString(Font.of("10,,+1"), getLabel("\u5e83\u544a\u6599"), rect[7] - 10, headerY, 4);
                } else if (mode == 2) {
                    for (int i = 0; i < gameData.badges.length; i++) {
                        // Badge columns run right to left, 21 pixels apart. Every second one gets
                        // a shaded background.
                        Badge badge = gameData.badges[gameData.badges.length - 1 - i];
                        int columnX = rect[7] - 35 - i * 21;
                        gameData.icons.drawAligned(g, columnX, headerY - 2, 54, badge.recordId, 4);
                        if (i % 2 == 1) {
                            g.setColor(230, 250, 255);
                            g.fillRectCorners(columnX - 15 - 4, rect[6] + 1, columnX + 4, rect[8]);
                        }
                    }
                    g.setColor(60, 100, 200);
                    g.drawString(Font.of("10,-5,+1"), getLabel("\u7a0e\u53ce "), rect[7] - 1, headerY, 4);
                }
                int rowY = rect[6] + 9;
                int index = scrollOffset;
                int cursorY = Integer.MAX_VALUE;
                int cursorX = Integer.MAX_VALUE;
                while (index < scrollOffset + 6 && index < itemIds.length) {
                    CityFacility advert;
                    // -99 marks the "remove advert" row
                    if (itemIds[index] == -99) {
                        advert = null;
                    } else {
                        advert = gameData.cityFacilities[itemIds[index]];
                    }
                    // Compares by reference, so only the exact selected advert object is boxed.
                    // The -99 row's null never matches, because selectedAd must be non-null.
                    if (selectedAd != null && selectedAd == advert) {
                        int boxX = dx + 20;
                        g.setColor(255, 178, 40);
                        g.fillRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        g.setColor(0, 255, 128);
                        g.drawRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        gameData.icons.draw(g, rect[7] - 8, rowY, 48);
                    }
                    if (cursor2 == index) {
                        int highlightX;
                        if (advert != null) {
                            highlightX = dx + 20;
                        } else {
                            highlightX = dx;
                        }
                        g.setColor(Game.COLOR_CURSOR);
                        highlightX--;
                        g.fillRectCorners(highlightX, rowY - 1, rect[7] - 10 + 1, rowY + 12 + 1);
                        cursorY = rowY;
                        cursorX = dx;
                    }
                    InputHandler.addRegion(g, 11, dx + 20 - 2, rowY - 2, rect[7] - 10 - (dx + 20 - 1) + 3, 16, 0x20000 | index);
                    int textColor;
                    if (cursor2 == index) {
                        textColor = Game.COLOR_SELECTED;
                    } else {
                        textColor = Game.textColor;
                    }
                    if (advert == null) {
                        g.setColor(textColor);
                        g.drawString(Font.of("10,,+1"), getLabel("[\u5e83\u544a\u3092\u5916\u3059]"), 120.0F, rowY, 2);
                    } else {
                        if (mode == 0) {
                            gameData.drawFacilityIcon(g, dx, rowY - 1, advert);
                            g.setColor(textColor);
                            g.drawString(Font.of("10,,+1"), advert.name, dx + 20, rowY);
                            gameData.drawRank(g, rect[7] - 75, rowY, advert.rank, 2);
                            if (selectedAd != advert) {
                                if (!gameData.canAfford((long) advert.upkeep)) {
                                    g.setColor(255, 0, 0);
                                }
                                g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) advert.upkeep), rect[7] - 10, rowY, 4);
                            } else {
                                g.drawString("----", rect[7] - 10, rowY, 4);
                            }
                        } else if (mode == 1) {
                            gameData.drawFacilityIcon(g, dx, rowY - 1, advert);
                            g.setColor(textColor);
                            g.drawString(Font.of("10,-2,+1"), advert.name, dx + 20, rowY);
                            gameData.drawRank(g, rect[7] - 128 + (advert.isMaxLevel() ? 10 : 0), rowY, advert.rank, 2);
                            // The inner isComplete check can never be true here, so only the
                            // progress gauge is drawn.
                            if (!advert.isMaxLevel()) {
                                int gaugeX = rect[7] - 128 + 8;
                                if (advert.isMaxLevel()) {
                                    gameData.drawBar(g, gaugeX, rowY, rect[7] - 65 - gaugeX, 100, 100, 2);
                                } else {
                                    gameData.drawBar(g, gaugeX, rowY, rect[7] - 65 - gaugeX, advert.progress, advert.priceStep(), 3);
                                }
                            }
                            g.setColor(0, 0, 255);
                            g.drawString(Font.of("10,,+1"), "+" + formatTenThousandDefault((long) advert.income), rect[7] - 10, rowY, 4);
                        } else if (mode == 2) {
                            gameData.drawFacility(g, dx, rowY - 1, advert, true, false);
                            for (int i = 0; i < gameData.badges.length; i++) {
                                Badge badge = gameData.badges[gameData.badges.length - 1 - i];
                                if (advert.levelValue(badge.recordId) != -1) {
                                    int columnX = rect[7] - 35 - i * 21;
                                    gameData.icons.drawAligned(g, columnX, rowY, 72, advert.levelValue(badge.recordId), 4);
                                }
                            }
                            if (advert.priceAt() != -1) {
                                gameData.icons.drawAligned(g, rect[7] - 5, rowY, 72, advert.priceAt(), 4);
                            }
                        }
                        if (advert.isNew) {
                            gameData.icons.draw(g, dx - 6, rowY - 2, 19);
                            changedFlags[advert.recordId] = true;
                        }
                    }
                    index++;
                    rowY += 19;
                }
                CityFacility current = null;
                // The cursor row is read outside the visible loop, so cursor2 must stay within
                // itemIds. The -99 remove row is negative and leaves current null.
                if (itemIds[cursor2] >= 0) {
                    current = gameData.cityFacilities[itemIds[cursor2]];
                }
                if (mode == 2) {
                    g.setColor(Game.COLOR_LINE);
                    g.drawLine(rect[7] - 28, rect[6] + 1, rect[7] - 28, rowY - 1);
                }
                if (cursorX != Integer.MAX_VALUE) {
                    gameData.icons.animations[4].draw(g, cursorX - 12, cursorY + 6, gameData.icons.images);
                }
                int footerY = offsetForward(rect[8]);
                g.setColor(60, 100, 200);
                drawRateIcons(g, rect[9], footerY, current, null);
                if (mode == 0) {
                    g.setColor(60, 100, 200);
                    g.drawString(Font.of("10,,+1"), getLabel("\u5e83\u544a\u6599"), rect[7] - 50, footerY, 4);
                    if (current != null) {
                        g.setColor(0, 0, 255);
                        g.drawString(Font.of("10,,+1"), "+" + formatTenThousandDefault((long) current.income), rect[7], footerY, 4);
                    }
                } else if (mode != 0 && selectedAd != current) {
                    g.setColor(60, 100, 200);
                    g.drawString(Font.of("10,,+1"), getLabel("\u8cbb\u7528"), rect[7] - 50, footerY, 4);
                    if (current != null) {
                        g.setColor(30, 30, 30);
                        if (!gameData.canAfford((long) current.upkeep)) {
                            g.setColor(255, 0, 0);
                        }
                        g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) current.upkeep), rect[7], footerY, 4);
                    }
                }
            } else if (screenId == 68) {
                int[] rect = drawPanelWithIndex(g, 218, 186, getLabel("\u9023\u8f09\u8a18\u4e8b\u306e\u4e00\u89a7"), 8, 24, 21, 4, selectedRow, modes.length);
                int dx = rect[9] + 10;
                int mode = modes[selectedRow];
                addScrollArea(g, rect, itemIds.length, 5, 131072);
                int headerY = offsetBack(rect[6]);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,,"), getLabel("\u63b2\u8f09\u53ef\u80fd\u306a\u9023\u8f09"), rect[9], headerY);
                if (mode == 0) {
                    gameData.icons.drawAligned(g, rect[7] - 63, headerY + 4, 14, 4, 2);
                    g.drawString(Font.of("11,,"), getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);
                } else if (mode == 1) {
                    gameData.icons.drawAligned(g, rect[7] - 63, headerY + 4, 14, 4, 2);
                    g.drawString(Font.of("10,+11,+1"), getLabel("\u539f\u7a3f\u6599"), rect[7] - 10, headerY, 4);
                }
                int rowY = rect[6] + 9;
                int index = scrollOffset;
                int cursorY = Integer.MAX_VALUE;
                int cursorX = Integer.MAX_VALUE;
                // The serial list shows five rows per page, against six for adverts.
                while (index < scrollOffset + 5 && index < itemIds.length) {
                    CityUpgrade serial;
                    // -99 marks the "remove serial" row
                    if (itemIds[index] == -99) {
                        serial = null;
                    } else {
                        serial = gameData.cityUpgrades[itemIds[index]];
                    }
                    if (selectedSerial != null && selectedSerial == serial) {
                        int boxX = dx + 20;
                        g.setColor(255, 178, 40);
                        g.fillRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        g.setColor(0, 255, 128);
                        g.drawRect(boxX - 2, rowY - 2, rect[7] - 10 - (boxX - 1) + 3, 16.0F);
                        gameData.icons.draw(g, rect[7] - 8, rowY, 48);
                    }
                    if (cursor2 == index) {
                        int highlightX;
                        // This test uses selectedSerial and not the row's own serial, so the
                        // highlight indent follows whether any serial is chosen, unlike the advert
                        // list.
                        if (selectedSerial != null) {
                            highlightX = dx + 20;
                        } else {
                            highlightX = dx;
                        }
                        g.setColor(Game.COLOR_CURSOR);
                        highlightX--;
                        g.fillRectCorners(highlightX, rowY - 1, rect[7] - 10 + 1, rowY + 12 + 1);
                        cursorY = rowY;
                        cursorX = dx;
                    }
                    InputHandler.addRegion(g, 11, dx + 20 - 2, rowY - 2, rect[7] - 10 - (dx + 20 - 1) + 3, 16, 0x20000 | index);
                    int textColor;
                    if (cursor2 == index) {
                        textColor = Game.COLOR_SELECTED;
                    } else {
                        textColor = Game.textColor;
                    }
                    if (serial == null) {
                        g.setColor(textColor);
                        g.drawString(Font.of("10,,+1"), getLabel("[\u9023\u8f09\u3092\u5916\u3059]"), 120.0F, rowY, 2);
                    } else {
                        gameData.drawSerialIcon(g, dx, rowY - 1, serial.recordId);
                        g.setColor(textColor);
                        g.drawString(Font.of("10,,+1"), serial.name, dx + 20, rowY);
                        if (mode == 0) {
                            gameData.icons.drawAligned(g, rect[7] - 63, rowY, 23, serial.currentLevel, 2);
                            if (serial != selectedSerial) {
                                if (!gameData.canAfford((long) serial.cost)) {
                                    g.setColor(255, 0, 0);
                                }
                                g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) serial.cost), rect[7] - 10, rowY, 4);
                            } else {
                                g.drawString("----", rect[7] - 10, rowY, 4);
                            }
                        } else if (mode == 1) {
                            gameData.icons.drawAligned(g, rect[7] - 63, rowY, 23, serial.currentLevel, 2);
                            g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) serial.costValue()), rect[7] - 10, rowY, 4);
                        }
                        if (serial.isNew) {
                            gameData.icons.draw(g, dx - 6, rowY - 2, 19);
                            changedFlags[serial.recordId] = true;
                        }
                    }
                    index++;
                    rowY += 19;
                }
                CityUpgrade current;
                // As in the advert list, a negative id (the -99 remove row) leaves current null,
                // and both the caption and the stats footer then skip.
                if (itemIds[cursor2] >= 0) {
                    current = gameData.cityUpgrades[itemIds[cursor2]];
                } else {
                    current = null;
                }
                int lineY = rect[8] - 20;
                g.setColor(Game.COLOR_LINE);
                g.drawLine(rect[9], lineY, rect[7] - 1, lineY);
                int captionY = lineY + 4;
                if (current != null) {
                    g.setColor(60, 100, 200);
                    g.drawRichString(Font.of("11,,"), current.message, 120.0F, captionY, 2);
                }
                if (cursorX != Integer.MAX_VALUE) {
                    gameData.icons.animations[4].draw(g, cursorX - 12, cursorY + 6, gameData.icons.images);
                }
                int footerY = offsetForward(rect[8]);
                g.setColor(60, 100, 200);
                drawRateIcons(g, rect[9], footerY, null, current);
                if (current != null) {
                    int[] stats = current.levelRange();
                    if (stats.length > 0) {
                        g.setColor(60, 100, 200);
                        g.drawString(Font.of("11,,"), getLabel(CityUpgrade.labels[stats[0]]), rect[7] - 30, footerY, 4);
                        g.setColor(30, 30, 30);
                        g.drawString(Font.of("11,,"), current.describeRange(), rect[7], footerY, 4);
                    }
                }
            } else {
                drawScreen7(g);
            }
        } else {
            String mergeTitle = getLabel("\u5408\u4f75\u5148\u306e\u9078\u629e");
            String selectTitle = screenId == 65 ? getLabel("\u4ea4\u6d41\u5148\u306e\u9078\u629e") : mergeTitle;
            int[] rect = drawPanelWithIndex(g, 218, 170, screenId == 95 ? getLabel("\u96a3\u753a\u306e\u60c5\u5831") : selectTitle, 4, 8, 21, 4, selectedRow, itemIds.length);
            // The detail shows the neighbour at itemIds[selectedRow]. selectedRow pages through
            // itemIds.
            Plot selected = gameData.plots[itemIds[selectedRow]];
            int rowY = rect[6] + 15;
            int dx = rect[9] + 10;
            int imageY = rowY - 2;
            int imageWidth = 120 - dx;
            g.setClip(dx, imageY - 3, imageWidth, 18.0F);
            int[] region = gameData.sprites.find(12, selected.name);
            // The image offset moves across its spare width as tier goes from 0 to 2.
            int srcX = Tween.interpolate(0, region[4] - imageWidth, 2, selected.tier, 0);
            g.drawRegion(gameData.sprites.images[region[1]], dx, imageY, srcX, region[3], imageWidth, region[5]);
            g.resetClip();
            if (gameData.record.ints[8] == 1) {
                g.setColor(255, 255, 255);
                g.drawString(Font.of("11,,"), selected.name, (120 - dx) / 2 + dx, imageY + 2, Graphics.rgb(30, 60, 100), 2);
            } else {
                g.setBlend(1, 128, 128);
                g.setColor(255, 255, 255);
                g.fillRect(dx, imageY, imageWidth, region[5]);
                g.resetBlend();
                g.setColor(0, 0, 0);
                g.drawString(Font.of("11,,"), selected.name, (120 - dx) / 2 + dx, imageY + 2, 2);
            }
            if (selected.isNew) {
                gameData.icons.draw(g, dx - 6, imageY - 5, 19);
                changedFlags[selected.recordId] = true;
            }
            int populationY = rowY + 18;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,-7,+1"), getLabel("\u4eba\u53e3"), dx, populationY);
            g.setColor(30, 30, 30);
            g.drawString(Font.of("10,+6,+1"), formatLabelPadded("<0>\u4eba", formatWithCommas((long) selected.rate)), 120.0F, populationY, 4);
            int friendY = populationY + 18;
            if (screenId == 95 && selected.stage == 2) {
                g.setColor(200, 100, 60);
                g.drawString(Font.of("10,,+1"), getLabel("\u5408\u4f75\u6e08\u307f"), (120 - dx) / 2 + dx, friendY, 2);
                g.drawRect((120 - dx) / 2 + dx - 24 - 3, friendY - 2, 54.0F, 16.0F);
            } else {
                g.setColor(60, 100, 200);
                g.drawString(Font.of("9,-7,+1"), getLabel("\u89aa\u4ea4"), dx, friendY);
                int gaugeX = dx + 24 + 5;
                gameData.drawBar(g, gaugeX + (!isPortrait() ? 6 : 0), friendY, 96 - gaugeX, selected.growth, 100, 0);
                g.setColor(30, 30, 30);
                // Multiplying by 100 and dividing by 100 leaves the friendship (growth) unchanged, so
                // it must already be a 0..100 value.
                g.drawString(Font.of("10,+6,+1"), selected.growth * 100 / 100 + "%", 120.0F, friendY, 4);
            }
            int costY = friendY + 18;
            if (screenId == 65) {
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,-7,+1"), getLabel("\u7dad\u6301\u8cbb"), dx, costY);
                g.setColor(30, 30, 30);
                if (!isPortrait()) {
                    g.drawString(Font.of("10,,+1"), formatTenThousandDefault((long) selected.size), 120.0F, costY, 4);
                } else {
                    g.drawString(formatCompactNumber((long) selected.size), 120.0F, costY, 4);
                }
            } else {
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,-7,+1"), getLabel("\u571f\u5730"), dx, costY);
                g.setColor(30, 30, 30);
                g.drawString(Font.of("10,+6,+1"), formatLabel("<0>\uff8f\uff7d", selected.slots), 120.0F, costY, 4);
            }
            int industry = 0;
            // Industries are drawn against badges by position, so a neighbour cannot list more
            // industries than there are badges.
            while (industry < selected.yieldTable.length) {
                Badge badge = gameData.badges[industry];
                gameData.icons.draw(g, 130.0F, rowY - 2, 54, badge.recordId);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,-3,+1"), badge.name, 150.0F, rowY);
                g.setColor(30, 30, 30);
                // three stars, filled up to the industry's level
                for (int star = 0; star < 3; star++) {
                    int starX = rect[7] - 6 - (2 - star) * 12;
                    gameData.icons.drawAligned(g, (!isPortrait() ? 3 : 0) + starX, rowY - 1, 68, 0, 4);
                    if (star < selected.yieldTable[industry][0]) {
                        gameData.icons.drawAligned(g, (!isPortrait() ? 3 : 0) + starX, rowY - 1, 68, 2, 4);
                    }
                }
                industry++;
                rowY += 18;
            }
            int descY = rect[8] - 35;
            TextBox.drawWrapped(Font.of("11,,"), g, selected.description, rect[9] + 5, descY, rect[10] - 10, 28.0F, Graphics.rgb(60, 100, 200), 4, 34);
            int footerY = offsetForward(rect[8]);
            if (screenId == 95) {
                int mergedCount = 0;
                // Counts merged towns among the listed neighbours only, not all neighbours.
                for (int i = 0; i < itemIds.length; i++) {
                    Plot other = gameData.plots[itemIds[i]];
                    if (other.stage == 2) {
                        mergedCount++;
                    }
                }
                if (selected == Town.getSelectedItem()) {
                    g.setColor(30, 30, 30);
                    g.drawString(getLabel("\u3053\u306e\u753a\u3068\u6587\u5316\u4ea4\u6d41\u3092\u3057\u3066\u3044\u307e\u3059"),
                            120.0F, footerY, 2);
                } else if (mergedCount == 0) {
                    g.setColor(60, 100, 200);
                    g.drawString(getLabel("\u4ea4\u6d41\u4e8b\u696d\u3067\u89aa\u4ea4\u3092\u6df1\u3081\u307e\u3057\u3087\u3046"),
                            120.0F, footerY, 2);
                } else {
                    g.setColor(30, 30, 30);
                    g.drawString(formatLabel("\u73fe\u5728 <0>\u3064\u306e\u753a\u3068\u5408\u4f75\u6e08\u307f\u3067\u3059", mergedCount), 120.0F,
                            footerY, 2);
                }
            } else {
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,,"), getLabel("\u5b9f\u65bd\u8cbb\u7528"), rect[9] + 5, footerY);
                long cost = selected.getMaxYield();
                // Screen 66 (merge) uses the town's fixed cost. Screen 65 uses getMaxYield().
                if (screenId == 66) {
                    cost = selected.cost;
                }
                g.setColor(30, 30, 30);
                if (!gameData.hasBudget(cost)) {
                    g.setColor(255, 0, 0);
                }
                if (!isPortrait()) {
                    g.drawString(Font.of("11,-20,"), formatTenThousandDefault(cost), 140.0F, footerY, 4);
                } else {
                    g.drawString(formatCompactNumber(cost), 140.0F, footerY, 4);
                }
                g.setColor(0, 0, 0);
                if (screenId == 65) {
                    int[] button = layoutCell(Font.of("11,,"), g, getLabel("\u4ea4\u6d41\u958b\u59cb"), rect[7] - 15, footerY, 4, true, 5, true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                } else {
                    int[] button = layoutCell(Font.of("11,,"), g, getLabel("\u5408\u4f75\u3059\u308b"), rect[7] - 15, footerY, 4, true, 5, true);
                    InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
                }
            }
        }
    }


    /**
     * Resets the three cursors before storing the new title and labels, so a reused window starts
     * at its first choice.
     */
    private void setupChoices(String title, String choices) {
        anchor = 0;
        scrollOffset = 0;
        cursor2 = 0;
        title3 = title;
        // An empty choice string falls back to a single localized label, so choiceLabels is never
        // left without an entry.
        if (choices.length() == 0) {
            choices = getLabel("\u4e86\u89e3");
        }
        if (!isPortrait()) {
            choiceLabels = StringUtil.split(getLabel("\u53d7\u3051\u308b\t\u65ad\u308b"), "\t", true);
        }
        // choices are tab separated
        choiceLabels = StringUtil.split(choices, "\t", true);
    }


    private String[] captions;

    private String[] messages;

    public int renownGain;


    private void drawScreen7(Graphics g) {
        if (this.screenId == 70)
        {
            // The row count always comes from adSlots[0], even on tab 1. A tab-1 list shorter than
            // that leaves the extra rows blank; the bounds check in the loop handles them.
            int numSlots = this.adSlots[0].length;
            // Panel height shrinks by one 44-pixel row for each slot under three. Three slots give
            // 199, one slot gives 199 - 2*44 = 111. The 44 matches the rowY step at the end of the
            // slot loop.
            int panelHeight = 199 - (3 - numSlots) * 44;
            int[] panel = drawPanel(g, 218, panelHeight, formatLabelPadded("<0> \u5e83\u544a\u52b9\u679c", this.magazine.getLabel()), 8, 24, 21, 4);
            int textLeft = panel[9] + 10;
            int headerY = offsetBack(panel[6]);
            this.gameData.sprites.draw(g, panel[9], headerY - 2, 92);
            int captionX = panel[9] + 46;
            g.setColor(60, 100, 200);
            if (this.mode2 == 0)
            {
                if (!isPortrait())
                {
                    String caption = getLabel("\u8a18\u4e8b\u306e\u54c1\u8cea\u3067\u5e83\u544a\u6599\uff71\uff6f\uff8c\uff9f");
                    textLeft += 25;
                    TextBox.drawWrapped(g, caption, captionX, headerY - 2, 218 - textLeft, 16.0F, Graphics.rgb(60, 100, 200), 0, 34);
                }
                else
                {
                    g.drawString(getLabel("\u8a18\u4e8b\u306e\u54c1\u8cea\u3067\u5e83\u544a\u6599\uff71\uff6f\uff8c\uff9f"), captionX + ((panel[7] - captionX) / 2), headerY, 2);
                }
            }
            else
            {
                g.drawString(Font.of("10,,+1"), getLabel("\u304a\u5e97\u306e\u77e5\u540d\u5ea6\u304c\uff71\uff6f\uff8c\uff9f"), captionX + ((panel[7] - captionX) / 2), headerY, 2);
            }
            int rowLeft = panel[9] + 10;
            int rowY = panel[6] + 12;
            for (int i = 0; i < numSlots; i++)
            {
                int[] adSlot = null;
                // Rows past the end of the current tab's list keep adSlot null. Only the separator
                // line is drawn for them.
                if (i < this.adSlots[this.mode2].length) adSlot = this.adSlots[this.mode2][i];
                if (adSlot != null)
                {
                    int barLeft = rowLeft + 20;
                    // The bar spans 20 + 72 + 10 = 102 pixels from barLeft. The same width feeds
                    // the fill computation below.
                    int barRight = barLeft + 20 + 72 + 10;
                    final CityFacility facility = this.gameData.cityFacilities[adSlot[0]];
                    this.gameData.drawFacility(g, barLeft + 2, rowY - 1, facility, false, false);
                    g.setColor(30, 30, 30);
                    g.drawString(facility.name, barLeft + 24, rowY);
                    if (this.mode2 == 0)
                    {
                        g.setColor(60, 100, 200);
                        g.drawString(getLabel("\u5e83\u544a\u6599"), panel[7] - 20, rowY, 4);
                        int lineY = rowY + 17;
                        g.setColor(30, 30, 30);
                        // The fee turns blue once adSlot[1] has reached the facility's capacity.
                        // That uses the same test as the full-bar cap drawn further down.
                        if (adSlot[1] >= facility.capacityAt()) g.setColor(0, 0, 255);
                        g.drawString(formatTenThousand(adSlot[3], false), panel[7] - 20, lineY, 4);
                        lineY -= 2;
                        int barWidth = barRight - barLeft;
                        this.gameData.sprites.drawFrame(g, barLeft, lineY, 93, 2);
                        Game.drawStretched(g, this.gameData.sprites, barLeft + 3, lineY, 93, 3, barWidth - 4);
                        this.gameData.sprites.drawFrame(g, barLeft + barWidth - 1, lineY, 93, 4);
                        // The fill is proportional to adSlot[1] over capacity, across the 100
                        // inner pixels. For example, 30 of capacity 60 gives 30 * 100 / 60 = 50
                        // pixels. capacityAt() must be non-zero here and at the percent line.
                        int filled = adSlot[1] * (barWidth - 2) / facility.capacityAt();
                        if (filled > 0)
                        {
                            // The filled part is drawn as a one-pixel left edge, then a head
                            // slice, then a stretched body. Each piece subtracts what it covered
                            // from filled, so the body gets only the remainder.
                            final int[] frameRect = this.gameData.sprites.animations[93].getFrame(5, 0);
                            g.drawRegion(this.gameData.sprites.images[frameRect[1]], barLeft, lineY, frameRect[2], frameRect[3], 1, frameRect[5]);
                            // The head slice covers at most the frame width minus its one-pixel
                            // edge. Any leftover width goes to the stretched fill below.
                            int headWidth = Game.fitLength(filled, frameRect[4] - 1);
                            if (headWidth > 0)
                            {
                                g.drawRegion(this.gameData.sprites.images[frameRect[1]], barLeft + 1, lineY, frameRect[2] + 1, frameRect[3], headWidth, frameRect[5]);
                            }
                            filled -= headWidth;
                        }
                        if (filled > 0)
                        {
                            Game.drawStretched(g, this.gameData.sprites, barLeft + 3, lineY, 93, 6, filled);
                        }
                        // The end cap is drawn only at or over capacity, so a full bar gets a
                        // closed right edge.
                        if (adSlot[1] >= facility.capacityAt()) this.gameData.sprites.drawFrame(g, barLeft + barWidth - 1, lineY, 93, 7);
                        this.gameData.drawNumber(g, 85, adSlot[1], barLeft + barWidth - 26, lineY + 3, 0, 4);
                        int gain = adSlot[2];
                        if (gain != 0)
                        {
                            // The "+gain" popup stays hidden for the first five stateTick frames.
                            // It then eases horizontally from -10 to 0 over the next five.
                            if (this.stateTick > 5)
                            {
                                int gainX = barLeft + barWidth - 26 + 3 + Tween.interpolate(-10, 0, 5, this.stateTick - 5, 80);
                                g.setColor(0, 0, 255);
                                g.drawString("+" + gain, gainX, lineY + 3);
                            }
                        }
                        // Integer percent truncates toward zero. 59 of 60 shows 98, and 1 of 200
                        // shows 0, which hides the label.
                        int percent = adSlot[1] * 100 / facility.capacityAt();
                        // The percent label only appears on rows with no pending gain. This keeps
                        // it from overlapping the "+gain" popup.
                        if ((percent > 0) && (adSlot[2] == 0))
                        {
                            int labelX = panel[7] - 10;
                            int labelY = rowY + 17 + 4 + Tween.interpolate(3, 0, 2, adSlot[9], 0);
                            this.gameData.drawNumber(g, 94, "", percent, ":", labelX, labelY, 0, 2);
                            this.gameData.sprites.drawAligned(g, labelX, labelY - 9, 51, 0, 2);
                        }
                        this.gameData.drawCharacter(g, rowLeft + 4, rowY + 34, 2, (this.animTick / 10) % 2, this.gameData.students[facility.index].recordId);
                        // The bounce effect plays only during the first 14 progressTicks of phase
                        // 1. Its frame cycles every two ticks across the frames of sprite 82.
                        if ((this.phase == 1) && (this.progressTicks < 14))
                            this.gameData.sprites.drawAligned(g, rowLeft + 4 - 1, rowY + 3 + MathUtils.edgeOffset(16, -6, 17, this.progressTicks), 82, (this.progressTicks / 2) % this.gameData.sprites.animations[82].getFrameCount(), 66);
                    }
                    else if (this.mode2 == 1)
                    {
                        this.gameData.sprites.drawAligned(g, panel[7] - 33, rowY, 14, 3, 4);
                        // At max level the icon shifts 2 pixels left. While adSlot[9] is counting,
                        // it rises along the solve1D curve.
                        this.gameData.drawIcon(g, panel[7] - 33 + 5 - (facility.isMaxLevel() ? 2 : 0), rowY + 1 - (adSlot[9] == 0 ? 0 : MathUtils.edgeOffset(0, 8, 8, adSlot[9] - 1)), facility.level);
                        // The overlay frame index is adSlot[9] - 1. It is skipped once that index
                        // passes the frame count of sprite 70.
                        if ((adSlot[9] != 0) && ((adSlot[9] - 1) < this.gameData.sprites.animations[70].getFrameCount()))
                            this.gameData.sprites.drawFrame(g, panel[7] - 33 + 10, rowY + 5, 70, adSlot[9] - 1);
                        int lineY = rowY + 17;
                        int valueX = panel[7] - 5 - 24 - 2;
                        g.setColor(30, 30, 30);
                        // The "current/step" text is omitted at max level, where priceStep() is
                        // not shown.
                        if (!facility.isMaxLevel()) g.drawString(adSlot[1] + "/" + facility.priceStep(), valueX, lineY, 4);
                        int gain = adSlot[2];
                        if (gain != 0)
                        {
                            if (this.stateTick > 5)
                            {
                                int gainX = valueX + 2 + Tween.interpolate(-10, 0, 5, this.stateTick - 5, 80);
                                g.setColor(0, 0, 255);
                                g.drawString("+" + gain, gainX, lineY);
                            }
                        }
                        int maxValue = facility.priceStep();
                        // A priceStep() of -1 would make a meaningless ratio, so the bar falls
                        // back to a range of 100.
                        if (maxValue == -1) maxValue = 100;
                        // A max-level facility always draws a full 100/100 bar in the other style.
                        if (facility.isMaxLevel()) this.gameData.drawBar(g, barLeft - 2, lineY, valueX - 48 - barLeft + 2, 100, 100, 2);
                        else this.gameData.drawBar(g, barLeft - 2, lineY, valueX - 48 - barLeft + 2, adSlot[1], maxValue, 3);
                        this.gameData.drawCharacter(g, rowLeft + 4, rowY + 34, 2, (this.animTick / 10) % 2, this.gameData.students[facility.index].recordId);
                        if (adSlot[7] > 0) this.gameData.iconSheet.drawFrame(g, rowLeft + 4 - 1, rowY + 34 - 28 + Tween.interpolate(3, 0, 2, adSlot[7] - 1, 0), 22, 2);
                    }
                }
                if (i < numSlots - 1)
                {
                    g.setColor(Game.COLOR_LINE);
                    g.drawLine(panel[9] + 2, rowY + 35, panel[7] - 3, rowY + 35);
                }
                rowY += 44;
            }
            int footY = offsetForward(panel[8]);
            if ((this.mode2 == 0) && (this.phase == 1))
            {
                // The total line is clipped to a 14-pixel band at the footer. The text starts 12
                // pixels lower and is raised by fitLength(progressTicks, 12), so it scrolls up
                // into view.
                g.setClip(0.0F, footY - 1, 240.0F, 14.0F);
                footY += 12;
                footY -= Game.fitLength(this.progressTicks, 12);
                g.setColor(30, 30, 30);
                g.drawRichString(formatLabelPadded("\u5408\u8a08 <co=60,100,200><0></co> \u53d7\u3051\u53d6\u308a\u307e\u3057\u305f!!", formatWithUnit(this.funds, "\u4e07\u5186")), 120.0F, footY, 2);
                g.resetClip();
                // Input is consumed while the result line shows, so taps during the reveal don't
                // reach other handlers.
                InputHandler.consume();
            }
            else if ((this.mode2 == 1) && (this.phase == 1))
            {
                g.setClip(0.0F, footY - 1, 240.0F, 14.0F);
                footY += 12;
                footY -= Game.fitLength(this.progressTicks, 12);
                g.setColor(30, 30, 30);
                // When values is set, the message depends on which of values[0] and values[1] are
                // positive. Otherwise renownGain alone decides it.
                if (this.itemIds != null)
                {
                    if ((this.itemIds[0] > 0) && (this.itemIds[1] > 0))
                        g.drawRichString(getLabel("\u7a0e\u53ce\u3068\u6587\u5316\u5ea6\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else if (this.itemIds[0] > 0)
                        g.drawRichString(getLabel("\u7a0e\u53ce\u3068\u5e83\u544a\u6599\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else if (this.itemIds[1] > 0)
                        g.drawRichString(getLabel("\u6587\u5316\u5ea6\u3068\u5e83\u544a\u6599\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else
                        g.drawRichString(getLabel("\u304a\u5e97\u306e\u5e83\u544a\u6599\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                }
                else
                {
                    if (this.renownGain > 0) g.drawRichString(getLabel("\u304a\u5e97\u306e\u77e5\u540d\u5ea6\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!"), 120.0F, footY, 2);
                    else g.drawRichString(getLabel("\u77e5\u540d\u5ea6\u306b\u5f71\u97ff\u306f\u3042\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u2026"), 120.0F, footY, 2);
                }
                g.resetClip();
                InputHandler.consume();
            }
            if (this.showHelp)
            {
                this.gameData.sprites.draw(g, panel[7], panel[2] - 3, 40);
                this.gameData.sprites.animations[40].advance();
            }
            // This screen swallows input every frame, whatever the phase.
            InputHandler.consume();
        }
        else if (this.screenId == 71)
        {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u63a2\u691c\u5730\u57df\u306e\u4e00\u89a7"), 8, 24, 21, 4, this.selectedRow, this.modes.length);
            int rowLeft = panel[9] + 10;
            int tab = this.selectedRow;
            addScrollArea(g, panel, this.rows.length, 6, 131072);
            int headerY = offsetBack(panel[6]);
            g.setColor(60, 100, 200);
            if (tab == 0)
            {
                g.drawString(Font.of(",+15,"), getLabel("\u63a2\u691c\u7387"), panel[7] - 80 + 6, headerY, 4);
                g.drawString(getLabel("\u8cbb\u7528"), panel[7] - 10, headerY, 4);
            }
            else
            {
                g.drawString(Font.of(",-5,"), getLabel("\u63a2\u691c\u56de\u6570"), panel[7] - 80 + 12, headerY, 4);
                g.drawString(getLabel("\u96e3\u6613\u5ea6"), panel[7] - 10, headerY, 4);
            }
            int rowY = panel[6] + 9;
            // At most six rows are drawn, starting at scrollOffset. The window is cut short at the
            // end of rows.
            for (int i = this.scrollOffset; (i < this.scrollOffset + 6) && (i < this.rows.length); i++)
            {
                int stageIndex = this.rows[i][0];
                int course = this.rows[i][1];
                if (this.cursor2 == i)
                {
                    g.setColor(Game.COLOR_CURSOR);
                    g.fillRectCorners(rowLeft + 20 - 1, rowY - 1, panel[7] - 10 + 1, rowY + 12 + 1);
                }
                // The low bits of the region id carry the row index, on top of 0x20000 (131072). A
                // handler can recover i by masking.
                InputHandler.addRegion(g, 11, rowLeft + 20 - 2, rowY - 2, panel[7] - 10 - (rowLeft + 20 - 1) + 3, 16, 0x20000 | i);
                // The selected row switches text colour. The red override for unaffordable cost is
                // set after this and replaces it for that value only.
                int textColor = (this.cursor2 == i) ? Game.COLOR_SELECTED : Game.textColor;
                g.setColor(textColor);
                final Stage stage = this.gameData.stages[stageIndex];
                this.gameData.drawSlot(g, rowLeft, rowY - 2, stage.recordId);
                g.drawString(Font.of("10,,+1"), stage.getStageName(course), rowLeft + 20, rowY);
                if (tab == 0)
                {
                    // A best score of 100 or more is drawn as a sprite instead of a percent.
                    if (stage.getBestScore(course) >= 100) this.gameData.sprites.drawAligned(g, panel[7] - 80, rowY - 2, 52, 0, 4);
                    else g.drawString(Font.of("11,,"), stage.getBestScore(course) + "%", panel[7] - 80 + (isPortrait() ? 0 : 15), rowY, 4);
                    int cost = stage.getScaledValue(course);
                    if (!this.gameData.canAfford(cost)) g.setColor(255, 0, 0);
                    g.drawString(Font.of("11,,"), formatTenThousandDefault(cost), panel[7] - 10, rowY, 4);
                }
                else if (tab == 1)
                {
                    if (stage.counts[course] == 0)
                    {
                        g.setColor(255, 0, 0);
                        g.drawString(Font.of("11,,"), getLabel("\u521d"), panel[7] - 80, rowY, 4);
                    }
                    else
                    {
                        g.setColor(30, 30, 30);
                        g.drawString(Font.of("11,,"), formatLabel("<0>\u56de", stage.counts[course]), panel[7] - 80, rowY, 4);
                    }
                    g.setColor(textColor);
                    // The star value is spent two at a time across five slots: 2 or more gives a
                    // full star, 1 a half star, 0 or less empty. For example, 7 gives full, full,
                    // full, half, empty.
                    int stars = Stage.levelIndexFor(stage.getSlotOffset(course));
                    for (int j = 0; j < 5; j++)
                    {
                        int starX = panel[7] - 10 - 60 + j * 12;
                        this.gameData.sprites.drawFrame(g, starX, rowY - 1, 68, 0);
                        if (stars == 1) this.gameData.sprites.drawFrame(g, starX, rowY - 1, 68, 1);
                        else if (stars >= 2) this.gameData.sprites.drawFrame(g, starX, rowY - 1, 68, 2);
                        stars -= 2;
                    }
                }
                // Drawing a row whose course is unlocked also writes cleared[course] = true. This
                // state change happens on every frame the row is visible.
                if (stage.unlocked[course])
                {
                    this.gameData.sprites.draw(g, rowLeft - 6, rowY - 2, 19);
                    stage.cleared[course] = true;
                }
                if (Game.isActive(this) && (this.cursor2 == i)) this.gameData.sprites.animations[4].draw(g, rowLeft - 12, rowY + 6, this.gameData.sprites.images);
                rowY += 12 + 7;
            }
            int footY = offsetForward(panel[8]);
            // The footer reads rows[cursor2], so rows must be non-empty and cursor2 a valid index,
            // even when it lies outside the visible window.
            final Stage selected = this.gameData.stages[this.rows[this.cursor2][0]];
            int selectedCourse = this.rows[this.cursor2][1];
            // The footer shows the figures the current tab's columns leave out: difficulty and
            // count on tab 0, rate and cost on tab 1.
            if (tab == 0)
            {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u96e3\u6613\u5ea6"), panel[9], footY);
                int stars = Stage.levelIndexFor(selected.getSlotOffset(selectedCourse));
                for (int j = 0; j < 5; j++)
                {
                    this.gameData.sprites.drawFrame(g, panel[9] + 40 + j * 13 + (isPortrait() ? 0 : 18), footY - 1, 68, 0);
                    if (stars == 1) this.gameData.sprites.drawFrame(g, panel[9] + 40 + j * 13 + (isPortrait() ? 0 : 18), footY - 1, 68, 1);
                    else if (stars >= 2) this.gameData.sprites.drawFrame(g, panel[9] + 40 + j * 13 + (isPortrait() ? 0 : 18), footY - 1, 68, 2);
                    stars -= 2;
                }
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u63a2\u691c\u56de\u6570"), panel[7] - 30, footY, 4);
                if (selected.counts[selectedCourse] == 0)
                {
                    g.setColor(255, 0, 0);
                    g.drawString(getLabel("\u521d"), panel[7], footY, 4);
                }
                else
                {
                    g.setColor(30, 30, 30);
                    g.drawString(formatLabel("<0>\u56de", selected.counts[selectedCourse]), panel[7], footY, 4);
                }
            }
            else if (tab == 1)
            {
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u63a2\u691c\u7387"), panel[9], footY);
                int rate = selected.getBestScore(selectedCourse);
                g.setColor(30, 30, 30);
                if (rate < 100) g.drawString(Font.of(",+15,"), rate + "%", panel[9] + 70, footY, 4);
                else this.gameData.sprites.drawAligned(g, panel[9] + 70, footY - 2, 52, 0, 4);
                g.setColor(60, 100, 200);
                g.drawString(getLabel("\u63a2\u691c\u8cbb\u7528"), panel[7] - 30 - 24, footY, 4);
                g.setColor(30, 30, 30);
                int cost = selected.getScaledValue(selectedCourse);
                if (!this.gameData.canAfford(cost)) g.setColor(255, 0, 0);
                g.drawString(formatTenThousandDefault(cost), panel[7], footY, 4);
            }
        }
        else if (this.screenId == 72)
        {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u53c2\u52a0\u8005\u306e\u9078\u629e"), 8, 24, 21, 4, this.selectedRow, this.modes.length);
            drawStudentListRows(g, panel, this.modes[this.selectedRow], this.itemIds, 6, this.flags);
            int teamSize = this.gameData.teamSize();
            int left = panel[9] + 5;
            int lineY = panel[8] - 19;
            int power = 0;
            int count = 0;
            int wages = 0;
            // flags and values are parallel arrays. flags[i] marks whether the student index
            // values[i] is selected.
            for (int i = 0; i < this.flags.length; i++)
            {
                if (this.flags[i])
                {
                    wages += this.gameData.students[this.itemIds[i]].getLimit();
                    power += this.gameData.students[this.itemIds[i]].calcValue(4);
                    count++;
                }
            }
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 1, lineY, panel[7] - 2, lineY);
            lineY += 3;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,+2,+1"), getLabel("\u8a08"), left + 1, lineY, 17);
            g.setColor(Game.COLOR_LINE);
            g.drawLine(left + 14 + (isPortrait() ? 0 : 20), lineY - 3, left + 14 + (isPortrait() ? 0 : 20), lineY - 4 + 19);
            g.drawLine(left + 90, lineY - 3, left + 90, lineY - 4 + 19);
            g.drawLine(panel[7] - 60, lineY - 3, panel[7] - 60, lineY - 4 + 19);
            g.setColor(30, 30, 30);
            // The member count turns red when more are selected than teamSize() allows.
            if (count > teamSize) g.setColor(200, 0, 0);
            g.drawNumber(Font.of("10,+17,+1"), count, left + 85 - 3 - 42, lineY);
            g.setColor(30, 30, 30);
            g.drawString(Font.of("10,-9,+1"), formatLabel(" / <0> \u4eba", teamSize), left + 85 - 3, lineY, 4);
            g.drawNumber(Font.of("10,,+1"), power, panel[7] - 65, lineY);
            // The total is the stage's scaled value at funds plus the summed wages of the selected
            // students.
            int cost = this.area.getScaledValue(this.number) + wages;
            g.setColor(30, 30, 30);
            if (!this.gameData.canAfford(cost)) g.setColor(200, 0, 0);
            g.drawString(Font.of("10,,+1"), formatTenThousandDefault(cost), panel[7] - 10, lineY, 4);
            int footY = offsetForward(panel[8]);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u53c2\u52a0\u3059\u308b\u4eba\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044"), 120.0F, footY, 2);
        }
        else if (this.screenId == 73)
        {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u63a2\u691c\u306e\u5b9f\u65bd"), 8, 8, 21, 4, this.selectedRow, this.rows.length);
            // selectedRow acts as the page index into rows here. drawPagedPanel is given rows.length as
            // the page count.
            final Stage stage = this.gameData.stages[this.rows[this.selectedRow][0]];
            int course = this.rows[this.selectedRow][1];
            int imageY = panel[6] + 8;
            int[] frameRect = this.gameData.zoneSprites.animations[0].getFrame(stage.group, 0);
            int imageX = panel[9] + 5;
            int imageWidth = frameRect[4];
            int imageHeight = frameRect[5];
            this.gameData.zoneSprites.drawFrame(g, imageX, imageY, 0, stage.group);
            // Clipping keeps a one-pixel border of the zone image visible around the course
            // sprite.
            g.setClip((float) (imageX + 1), (float) (imageY + 1), (float) (imageWidth - 2), (float) (imageHeight - 2));
            // Each course sprite is offset 16 pixels from the image centre. Course 1 sits centred,
            // and course 3 is 32 pixels right.
            this.gameData.fieldSprites.drawFrame(g, imageWidth / 2 + imageX - 1 + (course - 1) * 16, imageY + imageHeight, 16, course);
            g.resetClip();
            // The marker from sprite 19 appears only for a course with a count of zero.
            if (stage.counts[course] == 0) this.gameData.sprites.draw(g, imageX - 2, imageY - 2, 19);
            int infoX = panel[9] + 5 + 85;
            int infoY = imageY + 1;
            // valueX centres the value column in the space between infoX + 36 and the panel's
            // right edge.
            int valueX = infoX + 36 + (panel[7] + 0 - (infoX + 36)) / 2;
            g.setColor(30, 30, 30);
            g.drawString(stage.getStageName(course), infoX + ((panel[7] - infoX) / 2), infoY, 2);
            infoY += 18;
            g.setColor(60, 100, 200);
            g.drawString(Font.of(",-10,"), getLabel("\u63a2\u691c\u7387"), infoX, infoY);
            int rate = stage.getBestScore(course);
            g.setColor(30, 30, 30);
            if (rate < 100) g.drawString(stage.getBestScore(course) + "%", valueX, infoY, 2);
            else this.gameData.sprites.drawAligned(g, valueX, imageY - 2, 52, 0, 2);
            infoY += 16;
            g.setColor(60, 100, 200);
            g.drawString(Font.of(",-10,"), getLabel("\u96e3\u6613\u5ea6"), infoX, infoY);
            int stars = Stage.levelIndexFor(stage.getSlotOffset(course));
            for (int j = 0; j < 5; j++)
            {
                int starX = valueX - 24 + j * 12;
                this.gameData.sprites.drawAligned(g, starX, infoY - 1, 68, 0, 2);
                int starFrame = 0;
                if (stars >= 2) starFrame = 2;
                else if (stars == 1) starFrame = 1;
                if (starFrame != 0) this.gameData.sprites.drawAligned(g, starX, infoY - 1, 68, starFrame, 2);
                stars -= 2;
            }
            infoY += 16;
            g.setColor(60, 100, 200);
            g.drawString(Font.of(",-10,"), getLabel("\u63a2\u691c\u56de\u6570"), infoX, infoY);
            if (stage.counts[course] == 0)
            {
                g.setColor(255, 0, 0);
                g.drawString(getLabel("\u521d"), valueX, infoY, 2);
            }
            else
            {
                g.setColor(30, 30, 30);
                g.drawString(formatLabel("<0>\u56de", stage.counts[course]), valueX, infoY, 2);
            }
            int lineY = panel[6] + 78;
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 1, lineY, panel[7] - 1, lineY);
            lineY += 5;
            int teamSize = this.gameData.teamSize();
            for (int i = 0; i < teamSize; i++)
            {
                int unitX = panel[9] + 15 + i * 20;
                int unitY = lineY + 30;
                // Slots past the chosen members show the icon 23 placeholder. This makes the
                // remaining capacity up to teamSize() visible.
                if (i < this.levels.length)
                {
                    final Student student = this.gameData.students[this.levels[i]];
                    this.gameData.drawCharacter(g, unitX, unitY, 3, this.gameData.spriteIndex(3, this.animTick), student.recordId);
                }
                else
                {
                    this.gameData.iconSheet.draw(g, unitX, unitY, 23);
                }
            }
            int labelX = panel[9] + 100;
            int textY = lineY + 2;
            g.setColor(60, 100, 200);
            g.drawString(Font.of(",-20,"), getLabel("\u53c2\u52a0\u8005 "), labelX, textY);
            g.setColor(30, 30, 30);
            // The two format arguments are joined by a tab, filling <0> and <1>.
            int[] memberRect = layoutText(g, formatLabelPadded("<0>/<1>\u4eba", this.levels.length + "\t" + this.gameData.teamSize()), panel[7] - 10, textY, 4, this.cursor2 == 0, 2, this.cursor2 == 0);
            // Button ids 131072 and 131073 (0x20000 and 0x20001) tell the member button and the
            // start button apart.
            InputHandler.addRegion(g, 2, memberRect[0], memberRect[1], memberRect[2], memberRect[3], 131072, RegionStyle.of(256));
            int powerY = textY + 16;
            g.setColor(60, 100, 200);
            g.drawString(Font.of(",-20,"), getLabel("\u63a2\u691c\u529b"), labelX, powerY);
            int power = 0;
            for (int j = 0; j < this.levels.length; j++) power += this.gameData.students[this.levels[j]].calcValue(4);
            g.setColor(30, 30, 30);
            g.drawNumber(power, panel[7] - 10, powerY);
            int totalY = panel[8] - 21;
            g.setColor(Game.COLOR_LINE);
            g.drawLine(panel[9] + 1, totalY, panel[7] - 1, totalY);
            totalY += 5;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5408\u8a08\u8cbb\u7528"), panel[9] + 40, totalY);
            // The displayed total comes from calcCost, not from the sum shown on the selection
            // screen.
            int cost = this.gameData.calcCost(stage, course, this.levels);
            g.setColor(30, 30, 30);
            if (!this.gameData.canAfford(cost)) g.setColor(255, 0, 0);
            g.drawString(formatTenThousandDefault(cost), panel[7] - 40, totalY, 4);
            int footY = offsetForward(panel[8]);
            if (this.cursor2 == 1) g.setColor(60, 100, 200);
            else g.setColor(0, 0, 0);
            int[] startRect = layoutText(g, getLabel("\u63a2\u691c\u3092\u958b\u59cb\u3059\u308b"), 120, footY, 2, this.cursor2 == 1, 10, this.cursor2 == 1);
            InputHandler.addRegion(g, 2, startRect[0], startRect[1], startRect[2], startRect[3], 131073, RegionStyle.of(256));
        }
        else if (this.screenId == 74)
        {
            int[] panel = drawPanel(g, 218, 186, formatLabelPadded("<0>\u306e\u8abf\u67fb", this.area.getStageName(this.gameData.floor)), 8, 8, 21, 4);
            final Stage stage = this.area;
            final Quest quest = this.quest;
            int viewLeft = panel[9] + 10;
            int viewTop = panel[6] + 30;
            int viewWidth = panel[10] - 20;
            int groundY = viewTop + 42;
            // cursorPos2 must hold an int array here. Index 2 is the world x of the target and
            // index 3 its offset below ground.
            int[] anchorPos = (int[]) this.cursorPos2;
            // The camera centres the target horizontally in the view.
            int scrollX = anchorPos[2] - viewWidth / 2;
            g.setClip(viewLeft, viewTop, viewWidth, 42.0F);
            // scrolling background and ground tiles
            final int backWidth = this.gameData.fieldSprites.animations[0].getFrame(stage.costIndex, 0)[4];
            // Adding ten tile widths before the modulo keeps the offset non-negative for scrollX
            // above -10 * width. For example, width 64 and scrollX -20 give (640 - 20) % 64 = 44.
            int backOffset = (backWidth * 10 + scrollX) % backWidth;
            // Tiles are drawn across the view width plus one extra tile, so the shifted strip
            // never leaves a gap at the right edge.
            for (int x = 0; x < viewWidth + backWidth; x += backWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - backOffset, viewTop, 0, stage.costIndex);
            final int groundWidth = this.gameData.fieldSprites.animations[1].getFrame(stage.rewardId, 0)[4];
            int groundOffset = (groundWidth * 10 + scrollX) % groundWidth;
            for (int x = 0; x < viewWidth + groundWidth; x += groundWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - groundOffset, groundY, 1, stage.rewardId);
            if (this.phase <= 2)
            {
                int markX = anchorPos[2] + viewLeft - scrollX;
                int markY = anchorPos[3] + groundY;
                this.gameData.iconSheet.draw(g, markX, markY, 23);
            }
            int digFrame = 0;
            int unitCount = 0;
            // Only assignments with a non-zero second field are drawn. unitCount counts just
            // those, so gaps don't leave holes in the formation.
            for (int i = 0; i < this.gameData.members.length; i++)
            {
                if (this.gameData.members[i][1] != 0)
                {
                    final Student student = this.gameData.students[this.gameData.members[i][0]];
                    int centerX = viewLeft + viewWidth / 2;
                    int facing = 1;
                    // Units alternate sides of the centre and spread outward in pairs. Counts 0,
                    // 1, 2, 3 sit at -18, +18, -30 and +30, each pair 6 pixels lower.
                    int unitX = centerX + (unitCount % 2 * 2 - 1) * (unitCount / 2 * 12 + 18);
                    int unitY = groundY - 11 + unitCount / 2 * 6;
                    // Odd-numbered units stand right of centre and use facing 2.
                    if (unitCount % 2 == 1) facing = 2;
                    int motion = 2;
                    int frame = 0;
                    if (this.phase == 0)
                    {
                        motion = 3;
                        frame = this.gameData.spriteIndex(3, this.animTick);
                    }
                    else if (this.phase == 1)
                    {
                        // Phase 1 runs as a timeline: frame 0 up to tick 5, frame 1 up to 20, a
                        // digging loop up to 58, then frame 1 again.
                        if (this.timer < 5)
                        {
                            motion = 15;
                            frame = 0;
                        }
                        else if (this.timer < 20)
                        {
                            motion = 15;
                            frame = 1;
                        }
                        else if (this.timer < 58)
                        {
                            // The digging loop cycles frames 2, 3, 4, 5 within each ten-tick
                            // block, with the tail 2, 3. Any frame past the sprite's count falls
                            // back to 2.
                            frame = (this.timer - 20) % 10 % 4 + 2;
                            if (frame >= this.gameData.fontSheet.animations[15].getFrameCount()) frame = 2;
                            // Frame 3 is the strike frame. It sets digFrame, which shakes the
                            // target sprite one pixel below.
                            if (frame == 3) digFrame = 1;
                            motion = 15;
                        }
                        else
                        {
                            motion = 15;
                            frame = 1;
                        }
                    }
                    else if (this.phase == 2)
                    {
                        if (this.timer < 10)
                        {
                            motion = 15;
                            frame = 1;
                        }
                        else if (this.timer < 15)
                        {
                            motion = 15;
                            frame = 0;
                        }
                        else
                        {
                            motion = 3;
                            frame = 0;
                        }
                    }
                    else if (this.phase == 3)
                    {
                        if (this.timer > 10)
                        {
                            motion = 25;
                            frame = this.gameData.spriteIndex(25, this.timer - 10);
                        }
                    }
                    else if (this.phase == 4)
                    {
                        // In phase 4 units fly apart 20 pixels per tick. Vertically they follow
                        // t*t - 20t, peaking 100 pixels up at tick 10 and back to the start at
                        // tick 20.
                        unitX += (unitCount % 2 * 2 - 1) * 20 * this.timer;
                        unitY += (this.timer * -20 + this.timer * this.timer);
                    }
                    int sprite = Game.poseAnimation(motion, facing);
                    this.gameData.drawCharacter(g, unitX, unitY, sprite, frame, student.recordId);
                    unitCount++;
                }
            }
            int targetX = anchorPos[2] + viewLeft - scrollX;
            int targetY = anchorPos[3] + groundY - 10;
            // bonusStats[0], when present, replaces the default lift of 10 pixels above ground.
            if (this.bonusStats != null) targetY = anchorPos[3] + groundY - this.bonusStats[0];
            if (this.phase == 0)
            {
                this.gameData.fieldSprites.drawFrame(g, targetX, anchorPos[3] + groundY, 19, 0);
                this.gameData.fieldSprites.drawFrame(g, targetX, MathUtils.round(Trig.sin(this.animTick * 20) * 1.0F) + targetY, 12, 0);
            }
            else if (this.phase == 1)
            {
                this.gameData.fieldSprites.drawFrame(g, targetX, anchorPos[3] + groundY, 19, 0);
                this.gameData.fieldSprites.drawFrame(g, targetX, ((digFrame != 0) ? 1 : 0) + targetY, 12, (digFrame != 0) ? 1 : 0);
            }
            else if (this.phase == 2)
            {
                // Phase 2 reads bonusStats without a null check, so it must be set before the
                // phase begins. A positive bonusStats[3] selects the found frames.
                int targetFrame = (this.bonusStats[3] > 0) ? 2 : 0;
                this.gameData.fieldSprites.drawFrame(g, targetX, anchorPos[3] + groundY, 19, (targetFrame == 2) ? 1 : 0);
                this.gameData.fieldSprites.drawFrame(g, targetX, targetY, 12, targetFrame);
            }
            if (this.phase == 3)
            {
                this.gameData.drawCharacter(g, targetX, targetY, this.timer, quest);
                // The phase 3 and phase 4 overlay animations play one frame per stateTick and stop
                // after the last frame.
                if (this.timer < this.gameData.fieldSprites.animations[15].getFrameCount()) this.gameData.fieldSprites.drawFrame(g, targetX, targetY, 15, this.timer);
            }
            if (this.phase == 4)
            {
                if (this.timer < this.gameData.fieldSprites.animations[14].getFrameCount()) this.gameData.fieldSprites.drawFrame(g, targetX, targetY - 20, 14, this.timer);
            }
            g.resetClip();
            g.setColor(83, 62, 47);
            g.drawRect(viewLeft - 1, viewTop - 1, viewWidth + 2, 44.0F);
            if ((this.phase == 3) && (quest.power != -1))
            {
                // The effect shows only while stateTick is from 12 to 71, and only when a student
                // was found.
                if ((12 <= this.timer) && (this.timer < 72)) this.gameData.drawEffect(g, targetX, targetY - 30, 19, 20);
            }
            if (this.phase == 0)
            {
                int frameY = viewTop - 6;
                this.gameData.drawButtonFrame(g, frameY, ((isPortrait() ? 0 : 38) + 65));
                int rateY = frameY - 15;
                final int[] rates = computeRates(this.quest, this.inputValue);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,+15,"), getLabel("\u6210\u529f\u7387"), 125.0F, rateY, 4);
                g.setColor(30, 30, 30);
                if (rates[2] == -1) g.setColor(255, 0, 0);
                else if (rates[2] == 1) g.setColor(0, 0, 255);
                g.drawString(Font.of("11,+15,"), rates[0] + "%", 155.0F, rateY, 4);
                int buttonY = panel[8] - 18 - 24;
                // With the item slot selected, actionState is forced to 0, which keeps the
                // highlight and arrow buttons on.
                if (this.cursor2 == 2) this.actionState = 0;
                if (this.actionState == 0)
                {
                    this.confirmPending = true;
                    g.setColor(Game.COLOR_SELECTED);
                    g.fillRect(131.0F, buttonY - 6 - 15 + 1, 58.0F, 21.0F);
                    InputHandler.addSpriteButton(g, 23, 117 - this.animTick / 10 % 2, buttonY + 5 - 15, this.gameData.sprites, 3, 16, RegionStyle.create().margins(30, 30, 25, 25));
                    InputHandler.addSpriteButton(g, 23, this.animTick / 10 % 2 + 200, buttonY + 5 - 15, this.gameData.sprites, 1, 18, RegionStyle.create().margins(30, 30, 25, 25));
                }
                g.setColor(60, 100, 200);
                g.drawString(Font.of("11,,"), getLabel("\u6d88\u8cbb\u30c7\u30fc\u30bf"), 70.0F, buttonY - 15, 2);
                int choiceY = buttonY + 20;
                for (int i = 0; i < 3; i++)
                {
                    if (i == 0)
                    {
                        this.confirmPending = false;
                        g.setColor(30, 30, 30);
                        int[] runRect = layoutTextSimple(g, getLabel("\u5b9f\u884c\u3059\u308b"), (panel[7] - 125) / 2 + 125, choiceY, (this.cursor2 == 0) && (this.actionState == 1), (this.cursor2 == 0) && (this.actionState == 1));
                        InputHandler.addRegion(g, 10, runRect[0], runRect[1], runRect[2], runRect[3], 131072, RegionStyle.of(16).withColor(851969).margins(20, 20, 0, 25));
                    }
                    else if (i == 1)
                    {
                        this.confirmPending = false;
                        g.setColor(30, 30, 30);
                        int[] skipRect = layoutTextSimple(g, getLabel("\u5148\u3078\u9032\u3080"), (panel[9] - 115) / 2 + 115, choiceY, (this.cursor2 == 1) && (this.actionState == 1), (this.cursor2 == 1) && (this.actionState == 1));
                        InputHandler.addRegion(g, 10, skipRect[0], skipRect[1], skipRect[2], skipRect[3], 131073, RegionStyle.of(16).withColor(851969).margins(20, 20, 0, 25));
                    }
                    else if (i == 2)
                    {
                        int[] itemRect = layoutTextSimple(g, "     ", (panel[7] - 120) / 2 + 120, choiceY - 35, this.cursor2 == 2, false);
                        InputHandler.addRegion(g, 10, itemRect[0], itemRect[1], itemRect[2], itemRect[3], 131074, RegionStyle.create().margins(0, 0, 5, 5));
                    }
                }
                g.setColor(247, 221, 177);
                g.drawRect(130.0F, choiceY - 6 - 15 - 20, 60.0F, 23.0F);
                this.gameData.sprites.drawFrame(g, 134.0F, choiceY - 4 - 15 - 20, 79, 0);
                drawPanelAt(g, 185, choiceY - 15 - 20, this.inputValue);
                int footY = offsetForward(panel[8]);
                g.setColor(60, 100, 200);
                if (this.cursor2 == 0) g.drawString(getLabel("\u30bf\u30c3\u30c1\u3067\u8abf\u67fb\u3092\u958b\u59cb\u3057\u307e\u3059"), 120.0F, footY, 2);
                else if (this.cursor2 == 1) g.drawString(getLabel("\u4eca\u56de\u306f\u8abf\u67fb\u305b\u305a\u306b\u5148\u3078\u9032\u307f\u307e\u3059"), 120.0F, footY, 2);
                else if (this.cursor2 == 2) g.drawString(getLabel("\u305f\u304f\u3055\u3093\u4f7f\u3046\u3068\u6210\u529f\u7387\u30a2\u30c3\u30d7\uff01"), 120.0F, footY, 2);
            }
            else if (this.phase == 1)
            {
                int textY = panel[8] - 18 - 24 + 3;
                g.setColor(30, 30, 30);
                g.drawString(getLabel("\u8abf\u67fb\u4e2d"), 120.0F, textY, 2);
                textY += 18;
                // Progress counts per mille over 60 ticks. Tick 30 gives 500, and tick 60 fills
                // the bar.
                int progress = this.timer * 1000 / 60;
                this.gameData.sprites.drawFrame(g, 80.0F, textY, 81, 0);
                this.gameData.drawBar(g, 80, textY, this.gameData.sprites.animations[81], this.gameData.sprites.images, 1, progress, 1000);
            }
            else if (this.phase == 2)
            {
                int textY = panel[8] - 18 - 24 + 3;
                // The report text is visible only from tick 26 to 59 of phase 2.
                if ((25 < this.timer) && (this.timer < 60))
                {
                    g.setColor(30, 30, 30);
                    g.drawString(getLabel("\u7d50\u679c\u5831\u544a\u3067\u3059.."), 120.0F, textY, 2);
                }
            }
            else if (this.phase == 3)
            {
                int textY = panel[8] - 18 - 24 + 3;
                g.setColor(0, 0, 255);
                g.drawRichString(getLabel("\u8abf\u67fb\u6210\u529f!!"), 120.0F, textY, 2);
                // The follow-up line and its input block start only after tick 25. This gives the
                // headline time to read alone.
                if (25 < this.timer)
                {
                    g.setColor(30, 30, 30);
                    g.drawRichString(formatLabelPadded("<0>\u3055\u3093\u3092\u767a\u898b\u3057\u307e\u3057\u305f", this.gameData.students[quest.power].name), 120.0F, textY + 16, 2);
                    InputHandler.consume();
                }
            }
            else if (this.phase == 4)
            {
                int textY = panel[8] - 18 - 24 + 3;
                g.setColor(255, 0, 0);
                g.drawRichString(getLabel("\u8abf\u67fb\u5931\u6557\u2026"), 120.0F, textY, 2);
                if (25 < this.timer)
                {
                    g.setColor(30, 30, 30);
                    g.drawString(getLabel("\u4f55\u3082\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f"), 120.0F, textY + 16, 2);
                    InputHandler.consume();
                }
            }
            if (this.showHelp)
            {
                this.gameData.sprites.draw(g, panel[7] - 5, panel[2] - 3, 40);
                this.gameData.sprites.animations[40].advance();
            }
        }
        else if (this.screenId == 75)
        {
            final Stage stage = this.gameData.stages[this.gameData.stageIndex];
            int course = this.gameData.floor;
            final int[] panel = drawPanel(g, 198, 166, formatLabelPadded("<0>\u306e\u63a2\u691c\u7d50\u679c", stage.getStageName(course)), 8, 24, 8, 0);
            int headerY = offsetBack(panel[6]);
            // resultFlags[0] == 0 means the goal line. Otherwise the percent reached is collected
            // over the stage's reward gold; for example, 45 of 180 shows 25%.
            if (this.gameData.resultData[0] == 0)
            {
                g.setColor(0, 0, 255);
                g.drawString(getLabel("\u30b4\u30fc\u30eb\u306b\u5230\u7740\u3057\u307e\u3057\u305f!!"), 120.0F, headerY, 2);
            }
            else
            {
                int reached = this.gameData.progress * 100 / stage.getRewardGold(course);
                g.setColor(0, 0, 0);
                g.drawString(formatLabel("<0>%\u306e\u5730\u70b9\u3067\u64a4\u53ce\u3057\u307e\u3057\u305f", reached), 120.0F, headerY, 2);
            }
            int viewLeft = panel[9] + 0;
            int viewTop = panel[6] + 5;
            int viewWidth = panel[10] + 0;
            g.setClip(viewLeft, viewTop, viewWidth, 42.0F);
            final int backWidth = this.gameData.fieldSprites.animations[0].getFrame(stage.costIndex, 0)[4];
            // The offset is always zero here because the view does not scroll. The formula mirrors
            // the scrolling view above.
            int backOffset = (backWidth * 10 + 0) % backWidth;
            for (int x = 0; x < viewWidth + backWidth; x += backWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - backOffset, viewTop, 0, stage.costIndex);
            final int groundWidth = this.gameData.fieldSprites.animations[1].getFrame(stage.rewardId, 0)[4];
            int groundOffset = (groundWidth * 10 + 0) % groundWidth;
            for (int x = 0; x < viewWidth + groundWidth; x += groundWidth) this.gameData.fieldSprites.drawFrame(g, viewLeft + x - groundOffset, viewTop + 42, 1, stage.rewardId);
            for (int i = 0; i < this.gameData.members.length; i++)
            {
                final Student student = this.gameData.students[this.gameData.members[i][0]];
                // Units are spaced 24 pixels apart and centred on x = 120. Three units stand at
                // 96, 120 and 144.
                int unitX = i * 24 + (120 - (this.gameData.members.length - 1) * 24 / 2);
                int[] resultFlags = this.gameData.resultData;
                int motion;
                int frame;
                // The motion 31 animation is used unless resultFlags[0] is 0, or it is 1 with
                // resultFlags[2] equal to 1.
                if ((resultFlags[0] != 0) && ((resultFlags[0] != 1) || (resultFlags[2] != 1)))
                {
                    motion = 31;
                    frame = this.gameData.spriteIndex(31, this.timer);
                }
                else
                {
                    motion = 25;
                    frame = this.gameData.spriteIndex(25, this.timer);
                }
                this.gameData.drawCharacter(g, unitX, viewTop + 42 - 7, motion, frame, student.recordId);
            }
            g.resetClip();
            g.setColor(83, 62, 47);
            g.drawRect(viewLeft - 1, viewTop - 1, viewWidth + 2, 44.0F);
            for (int i = 0, rowY = viewTop + 42 + 12; i < 3; i++, rowY += 22)
            {
                int labelX = panel[9] + 10;
                int valueX = panel[7] - 10;
                int boxX = panel[9];
                int boxY = rowY - 3;
                int boxWidth = panel[10];
                g.setColor(0, 0, 0);
                g.drawRect(boxX - 1, boxY - 1, boxWidth + 2, 20.0F);
                g.setColor(251, 251, 252);
                g.fillRect(boxX, boxY, boxWidth, 18.0F);
                g.setClip(boxX, boxY, boxWidth, 18.0F);
                if (i == 0)
                {
                    this.gameData.drawSlot(g, labelX, rowY - 2, stage.recordId);
                    g.setColor(60, 100, 200);
                    g.drawString(getLabel("\u63a2\u691c\u7387"), labelX + 25, rowY);
                    int previous = stage.bestScores[course];
                    int current = stage.getStarRating(course);
                    // The rate turns blue when the new rating beats the stored best for the
                    // course.
                    if (previous < current) g.setColor(0, 0, 255);
                    else g.setColor(30, 30, 30);
                    g.drawString(current + "%", valueX, rowY, 4);
                }
                if (i == 1)
                {
                    this.gameData.sprites.drawAligned(g, labelX + 3, rowY + 11, 82, (this.animTick / 2) % this.gameData.sprites.animations[82].getFrameCount(), 64);
                    g.setColor(60, 100, 200);
                    g.drawString(getLabel("\u53d6\u5f97\u91d1\u984d"), labelX + 25, rowY);
                    g.setColor(30, 30, 30);
                    g.drawString(formatTenThousandDefault(this.itemIds[0]), valueX, rowY, 4);
                }
                if (i == 2)
                {
                    this.gameData.sprites.drawAligned(g, labelX, rowY + 11 + 4, 79, 0, 64);
                    g.setColor(60, 100, 200);
                    g.drawString(getLabel("\u53d6\u5f97\uff83\uff9e\uff70\uff80"), labelX + 25, rowY);
                    this.gameData.drawNumber(g, 32, this.itemIds[1], valueX, rowY, 0, 4);
                }
                g.setColor(64, 64, 64);
                // Result rows are revealed in order by cursor2. The current row is covered by
                // stripes every 4 pixels whose height eases from 4 down to 0 after progressTicks
                // 5. Later rows stay fully covered.
                if (this.cursor2 == i)
                {
                    int stripeHeight = Tween.interpolate(4, 0, 5, this.timer2 - 5, 0);
                    for (int offset = 0; offset < 18; offset += 4) g.fillRect(boxX, boxY + offset, boxWidth, stripeHeight);
                }
                else if (this.cursor2 < i) g.fillRect(boxX, boxY, boxWidth, 18.0F);
                g.resetClip();
            }
            // Once cursor2 passes the last row (3), the help marker is switched on and stays on.
            if (this.cursor2 == 3) this.showHelp = true;
            if (this.showHelp)
            {
                this.gameData.sprites.draw(g, panel[7] - 5, panel[2] - 3, 40);
                this.gameData.sprites.animations[40].advance();
            }
            InputHandler.consume();
        }
        else drawScreen8(g);
    }


	/**
	 * Draws the screen selected by screenId, one of 76, 77, 78/85, 80/81 and 82; any other id
	 * falls through to paintScreen.
	 */
	private void drawScreen8(Graphics g) {
		int i;

		// Screen 76: a grid of students, one row per rows[] entry and one cell per column, with
		// the student under cursorPos shown at the top.
		if (screenId == 76) {
			int[] ai = drawPanel(g, 218, 186, getLabel("\u4f5c\u696d\u73ed\u306e\u5909\u66f4"), 8, 8, 8, 0);

			Game.drawBox(g, ai[9], ai[6], ai[7], ai[6] + 60);

			int k = ai[6];
			int y;

			// The portrait is clipped to the 40-pixel box left of the divider line, so the
			// character sprite cannot spill into the stats area.
			g.setClip(ai[9] + 1, ai[6] + 1, 39F, 59F);
			y = ai[6] + 60;
			gameData.sprites.drawAligned(g, ai[9] + 20, y + 1, 10, 0, 66);

			Student student = null;
			// cursorPos[0] is the column and cursorPos[1] the row; a cell value of -1 marks an
			// empty slot, so no student is drawn.
			i = rows[cursorPos[1]][cursorPos[0]];

			if (i != -1) {
				student = gameData.students[i];

				gameData.drawCharacter(g, ai[9] + 20, y - 4, 7, gameData.spriteIndex(7, animTick), student.recordId);
			}

			g.resetClip();
			g.setColor(Game.dividerColor);
			g.drawLine(ai[9] + 40, k, ai[9] + 40, y - 1);

			int j = ai[9] + 40 + 10;

			y = ai[6] + 7;
			g.setColor(30, 30, 30);

			if (student != null) {
				g.drawString(Font.of("10,-3,+1"), student.name, j, y);

				Expedition clause = student.getSelected();

				g.setColor(60, 100, 200);
				g.drawString(Font.of("10,-10,+1"), clause.name, ai[7] - 80, y);
				gameData.ui.drawAligned(g, ai[7] - 10 - 12, y + 4, 14, 4, 4);
				gameData.drawNumber(g, ai[7] - 10, y, student.getSelectedCount(), 4);
			}

			y += 19;

			int l = cursorPos[1];

			for (int statIndex = 0; statIndex < Student.stepValues.length; statIndex++) {
				int statType = Student.stepValues[statIndex];

				// Stats are laid out two per line: statIndex % 2 picks the column and statIndex / 2 the line, 17
				// pixels apart, so four stat types fill two lines.
				int cellBounds[] = gameData.columnBounds(j - (!isPortrait() ? 4 : 0), (ai[7] - 10) + (!isPortrait() ? 6 : 0),
						9, statIndex % 2, 2);
				int statY = y + (statIndex / 2) * 17;

				// The && binds tighter than ||, so stat types 1 and 2 are highlighted on every
				// row, while type 3 is highlighted only when the cursor is on row 0.
				if (l == 0 && statType == 3 || statType == 1 || statType == 2) {
					g.setColor(0, 255, 128);
					g.fillRect(cellBounds[0] - 4, statY - 2, (cellBounds[1] - cellBounds[0]) + 8, 16F);
				}

				int iconId = Student.iconFor(statType);

				if (iconId != -1) {
					gameData.ui.draw(g, cellBounds[0] - 1, statY - 2, 13, iconId);
				}
				g.setColor(60, 100, 200);
				g.drawString(Font.of("9,-3,+1"), getLabel(Student.statNames[statType]), (cellBounds[0] + 20) - 3, statY);
				if (student != null) {
					gameData.drawNumber(g, 34, student.calcValue(statType),
							cellBounds[1] + (!isPortrait() ? 3 : 0), statY + 1, 0, 4);
				}
			}

			Game.drawBox(g, ai[9], ai[6] + 60 + 2, ai[7], ai[8]);

			y = ai[6] + 60 + 7;
			int gridX = ai[9] + 30;
			// Cell width: the space right of the row icons is split into six cells, and cellStep adds a
			// 2-pixel gap between them.
			int cellWidth = ((ai[7] - 5) - gridX - 10) / 6;
			int cellStep = cellWidth + 2;

			// 0x7fffffff means no cell is selected yet; the cursor marker at the end is drawn only
			// if a selected cell sets markerX.
			int markerX = 0x7fffffff;
			int markerY = 0x7fffffff;

			// The first building of lists 8 and 7 is the fallback type; the loops below replace it
			// with the first building whose rotation is 2. firstElement needs both lists to be
			// non-empty.
			Item definition = ((Building) gameData.tileMap.objectsByGroup[8].firstElement()).type;
			Item definition2 = ((Building) gameData.tileMap.objectsByGroup[7].firstElement()).type;

			for (int n = 0; n < gameData.tileMap.objectsByGroup[7].size(); n++) {
				Building building = (Building) gameData.tileMap.objectsByGroup[7].elementAt(n);

				if (building.getRotation() != 2) {
					continue;
				}

				definition2 = building.type;
				break;
			}

			for (int n = 0; n < gameData.tileMap.objectsByGroup[8].size(); n++) {
				Building building2 = (Building) gameData.tileMap.objectsByGroup[8].elementAt(n);

				if (building2.getRotation() != 2) {
					continue;
				}

				definition = building2.type;
				break;
			}

			for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
				String classNames[] = Student.classNames;

				int iconX = ai[9] + (gridX - ai[9]) / 2 + 2;
				gameData.sprites.draw(g, iconX - 10, (y + 2) - 2, 55, rowIndex);

				int cellX = gridX;

				for (int colIndex = 0; colIndex < rows[rowIndex].length; colIndex++) {
					int cursorHere = 0;

					if (cursorPos[1] == rowIndex && cursorPos[0] == colIndex) {
						cursorHere = 1;
					}

					gameData.sprites.draw(g, cellX, y, 56, cursorHere == 0 ? 0 : 1);
					g.setClip(cellX + 1, y + 1, cellWidth - 2, 38F);

					if (cursorHere != 0) {
						markerX = (cellX + cellWidth) + 3;
						markerY = (y + 10);
					}

					// region id: column in bits 8 and up, row in the low bits
					InputHandler.addRegion(g, 26, cellX + 1, y + 1, cellWidth - 2, 38, rowIndex << 0 | (0x100000 | colIndex << 8));

					int cellCenterX = cellX + cellWidth / 2;
					int cellBottomY = y + 38;
					Student student1;

					if (rows[rowIndex][colIndex] != -1) {
						student1 = gameData.students[rows[rowIndex][colIndex]];
					} else {
						student1 = null;
					}

					int charX = cellCenterX + 4;
					int charY = cellBottomY + 3;
					int tileX = charX - 8;
					int tileY = charY - 4;

					gameData.panelSprites[0].draw(g, tileX, tileY, definition.panelIndex, 2);

					// When mode2 is 1, the cell at cursorPos[2]/[3] shows its student lifted and
					// bobbing, drawn outside the clip. The clip is then set again for the rest of
					// the cell.
					if (mode2 == 1 && cursorPos[3] == rowIndex && cursorPos[2] == colIndex) {
						if (student1 != null) {
							gameData.sprites.draw(g, charX, charY, 23);
						}

						g.resetClip();
						int liftY = (charY - 28) + ((animTick / 2) % 2);

						gameData.ui.draw(g, charX - 1, liftY - 5, 84);

						if (student1 != null) {
							gameData.drawCharacter(g, charX - 1, ((charY - 3) + ((animTick / 2) % 2)) - 5, 30, 2, student1.recordId);
						}

						g.setClip(cellX + 1, y + 1, cellWidth - 2, 38F);
					} else if (student1 != null) {
						gameData.drawCharacter(g, charX, charY - definition.getBlockCount(), 13, 6, student1.recordId);
					}

					tileX += 0;
					tileY += 16;

					gameData.panelSprites[0].draw(g, tileX, tileY, definition2.panelIndex, 2);

					int offset[] = definition2.getOffset(2);

					if (rowIndex == 0) {
						gameData.sprites.draw(g, offset[0] + tileX, offset[1] + tileY - definition2.getBlockCount(), 4, 2, 1);
					} else {
						gameData.sprites.draw(g, offset[0] + tileX, offset[1] + tileY - definition2.getBlockCount(), 15, student1 == null ? 0 : 3);
					}

					// The lifted student has already been drawn above, so the grade-paced
					// animation is skipped for that cell.
					if (student1 != null && (mode2 != 1
							|| cursorPos[3] != rowIndex || cursorPos[2] != colIndex)) {
						if (rowIndex == 0) {
							int grade = student1.grade;
							int frameDivisor;

							// Lower grades get a larger frame divisor, so the animation runs
							// slower: grade 25 gives 6, grade 45 gives 4, and 50 or above gives 3.
							if (grade < 30) {
								frameDivisor = 6;
							} else if (grade < 40) {
								frameDivisor = 5;
							} else if (grade < 50) {
								frameDivisor = 4;
							} else {
								frameDivisor = 3;
							}

							int frame;

							// For the first half of each frameDivisor * 8 tick cycle the frames alternate
							// 6/7, and for the second half 6/8. With frameDivisor = 4 the cycle is 32
							// ticks.
							if (animTick % (frameDivisor * 8) < frameDivisor * 4) {
								frame = (animTick / frameDivisor) % 2 + 6;
							} else {
								frame = ((animTick / frameDivisor) % 2) * 2 + 6;
							}

							gameData.drawCharacter(g, charX, charY - definition.getBlockCount(), 12, frame, student1.recordId);
						} else if (rowIndex == 1) {
							int grade = student1.grade;
							int frameDivisor;

							if (grade < 30) {
								frameDivisor = 6;
							} else if (grade < 40) {
								frameDivisor = 5;
							} else if (grade < 50) {
								frameDivisor = 4;
							} else {
								frameDivisor = 3;
							}

							int frame;

							if (animTick % (frameDivisor * 2) < frameDivisor) {
								frame = 12;
							} else {
								frame = 11;
							}

							// Over a 45-tick cycle, flag 512 is set for 3 ticks and cleared for 3
							// during the first 30 ticks, and stays off for the last 15.
							int cycleTick = animTick % 45;
							int drawFlags = 0;

							if (cycleTick < 30 && (cycleTick / 3) % 2 == 0) {
								drawFlags = 512;
							}

							gameData.drawCharacter(g, charX, charY - definition.getBlockCount(), 12, frame, student1.recordId, drawFlags);
						}
					}

					// Row 0 draws frame 1 of this sprite behind the character and frame 3 after
					// it, so the character appears between the two layers.
					if (rowIndex == 0) {
						gameData.sprites.draw(g, offset[0] + tileX, offset[1] + tileY - definition2.getBlockCount(), 4, 2, 3);
					}

					if (rowIndex == 1) {
						gameData.sprites.draw(g, offset[0] + tileX + 12, offset[1] + tileY - definition2.getBlockCount() + 6, 16, 4);
					}

					g.resetClip();
					cellX += cellStep;
				}

				// Each row takes 43 pixels: the 38-pixel cell plus its spacing.
				y += 43;
			}

			if (markerX != 0x7fffffff) {
				gameData.ui.draw(g, markerX, markerY, 3, animTick % gameData.ui.animations[3].getFrameCount());
			}
		} else if (screenId == 77) {
			int[] rect = drawPanel(g, 218, 166, getLabel("\u8aad\u8005\u5c64\u306e\u5909\u66f4"), 8, 8, 21, 4);
			int x = rect[9] + (rect[10] - 64) / 2 + 40;
			int y = rect[6] + 30;
			gameData.sprites.drawAligned(g, x, y, 58, 0, 0);

			int markerX = itemIds[0] * 9 / 100 + x + 5;
			int markerY = itemIds[1] * 9 / 100 + y + 5;

			if (phase == 0) {
				// While phase is 0 the marker flashes, switching frame every 6 ticks for the first
				// 30 ticks of timer.
				if (timer < 30 && (timer / 6) % 2 == 0) {
					gameData.sprites.draw(g, markerX, markerY, 59, 1);
				} else {
					gameData.sprites.draw(g, markerX, markerY, 59, 0);
				}
			} else {
				gameData.sprites.draw(g, markerX, markerY, 59, 0);
			}

			if (!isPortrait()) {
				g.setColor(Graphics.rgb(0, 0, 255));
				g.drawString(Font.of(",+4,"), getLabel("\u7537\u6027 "), 113F, 116F, 2);
				g.drawString(Font.of("10,-2,+1"), getLabel("\u82e5\u8005"), 161F, 76F, 2);
				g.setColor(Graphics.rgb(255, 0, 0));
				g.drawString(Font.of(",-12,"), getLabel("\u5973\u6027 "), 213F, 116F, 2);
				g.drawString(Font.of("10,-3,+1"), getLabel("\u4e2d\u5e74"), 163F, 160F, 2);
			} else {
				// In portrait the axis labels are drawn one character at a time, 12 pixels apart,
				// so they stack vertically beside or above the chart.
				for (int genderIndex = 0; genderIndex < CityFacility.genderNames.length; genderIndex++) {
					String s = CityFacility.genderNames[genderIndex];

					g.setColor(CityFacility.genderColors[genderIndex]);
					int labelX = (x - 12) - 5;
					int labelY = y + (64 - s.length() * 12) / 2;

					if (genderIndex == 1) {
						labelX = x + 64 + 5;
					}

					for (int charIndex = 0; charIndex < s.length(); charIndex++) {
						g.drawString(String.valueOf(s.charAt(charIndex)), labelX, labelY);
						labelY += 12;
					}
				}

				for (int ageIndex = 0; ageIndex < CityFacility.ageColors.length; ageIndex++) {
					String ageName = CityFacility.ageNames[ageIndex];

					g.setColor(CityFacility.ageColors[ageIndex]);

					int labelX = x + (64 - g.getFont().stringWidth(ageName)) / 2;
					int labelY = y - 12 - 3;

					if (ageIndex == 1) {
						labelY = y + 64 + 3;
					}

					for (int charIndex = 0; charIndex < ageName.length(); charIndex++) {
						g.drawString(String.valueOf(ageName.charAt(charIndex)), labelX, labelY);
						labelX += 12;
					}
				}

			}
			int level = levels[0];
			int range[] = rows[0];

			// Phase 2 shows the new level and range from index 1. Otherwise index 0, the current
			// one, is used.
			if (phase == 2) {
				level = levels[1];
				range = rows[1];
			}

			x = rect[9] + ((x - 15) - rect[9]) / 2;
			gameData.drawCover(g, x, y, -1, -1, true, 2);
			int coverY = y + 3;

			// Phase 1 slides the old and new covers past each other inside a clipped box. Game.wave
			// drives the 45-pixel offset.
			if (phase == 1) {
				g.setClip((x - 27) + 1, y + 1, 53F, 40F);

				int c = Game.wave(timer * 3, 45);

				gameData.drawCover(g, x + c, coverY, level, gameData.stages[Game.max(gameData.record.ints[32], 0)].kind, false, 2);
				gameData.drawCover(g, c + x - 45, coverY, levels[1], gameData.stages[Game.max(gameData.record.ints[32], 0)].kind, false, 2);
				g.resetClip();
			} else {
				gameData.drawCover(g, x, coverY, level, gameData.stages[Game.max(gameData.record.ints[32], 0)].kind, false, 2);
			}

			y += 52;
			g.setColor(60, 100, 200);
			g.drawString(Font.of("10,+5,+1"), getLabel("\u5bfe\u8c61\u8aad\u8005"), x, y, 2);
			y += 15;
			g.setColor(30, 30, 30);

			if (phase == 1) {
				g.setClip(0.0F, y, 240F, 13F);

				int slideOffset = Game.wave(timer * 1, 13);

				g.drawString(Font.of("10,+5,+1"), Magazine.audienceLabel(range[0], range[1]), x, y - slideOffset, 2);
				g.drawString(Font.of("10,+5,+1"), Magazine.audienceLabel(rows[1][0], rows[1][1]), x, (y - slideOffset) + 13, 2);
				g.resetClip();
			} else {
				String audienceText = Magazine.audienceLabel(range[0], range[1]);

				g.drawString(Font.of("10,+5,+1"), audienceText, x, y, 2);
			}

			y = offsetForward(rect[8]);
			g.setColor(30, 30, 30);

			if (phase == 2) {
				String targetText = "";
				String resultText;

				// With the same level, the wording comes from the sign of the change in each range
				// component: the first picks female or male, the second older or younger.
				if (levels[0] != levels[1]) {
					resultText = getLabel("\u96d1\u8a8c\u306e\u5bfe\u8c61\u8aad\u8005\u304c\u5909\u5316\u3057\u307e\u3057\u305f");
				} else {
					int genderDelta = rows[1][0] - rows[0][0];
					int ageDelta = rows[1][1] - rows[0][1];

					if (genderDelta == 0) {
						if (ageDelta > 0) {
							targetText = targetText + getLabel("\u4e2d\u5e74");
						} else if (ageDelta < 0) {
							targetText = targetText + getLabel("\u82e5\u8005");
						}
					} else if (genderDelta > 0) {
						if (ageDelta > 0) {
							targetText = targetText + getLabel("\u4e2d\u5e74\u5973\u6027");
						} else if (ageDelta < 0) {
							targetText = targetText + getLabel("\u82e5\u3044\u5973\u6027");
						} else if (ageDelta == 0) {
							targetText = targetText + getLabel("\u5973\u6027");
						}
					} else if (genderDelta < 0) {
						if (ageDelta > 0) {
							targetText = targetText + getLabel("\u4e2d\u5e74\u7537\u6027");
						} else if (ageDelta < 0) {
							targetText = targetText + getLabel("\u82e5\u3044\u7537\u6027");
						} else if (ageDelta == 0) {
							targetText = targetText + getLabel("\u7537\u6027");
						}
					}
					resultText = formatLabelPadded("\u3084\u3084<co=60,100,200><0></co>\u5411\u3051\u306b\u306a\u308a\u307e\u3057\u305f", targetText);
				}
				g.drawRichString(resultText, 120F, y, 2);
			}

			if (showHelp) {
				gameData.ui.draw(g, rect[7] - 5, rect[2] - 3, 40);
				gameData.ui.animations[40].advance();
			}

			// Regions are cleared after drawing, so this screen leaves no tappable areas.
			InputHandler.clear();
		} else if (screenId == 78 || screenId == 85) {
			int[] rect = drawPanel(g, 218, 156, formatLabelPadded("<0>\u3055\u3093", currentEntry.name), 8, 26, 21, 4);
			int y = offsetBack(rect[6]);
			String headline = "";

			if (screenId == 78) {
				headline = formatLabelPadded("<0>\u30a2\u30c3\u30d7\u306b\u6311\u6226", Magazine.categoryNames[selectedIndex]);
			}

			if (screenId == 85) {
				headline = formatLabelPadded("<0>\u4f7f\u7528\u4e2d", item.name);
			}

			int headlineWidth = g.getFont().stringWidth(headline);

			g.setColor(60, 100, 200);

			g.drawString(headline, 120F, y, 2);

			// A selectedIndex of -1 means no category, so no category icon is drawn.
			if (selectedIndex != -1) {
				float iconX = 120 - headlineWidth / 2 - 5;

				gameData.ui.drawAligned(g, iconX, y - 3, 13, Magazine.categoryValues[selectedIndex], 4);
			}

			y = rect[6] + 15;

			if (mode2 == 2 || mode2 == 3) {
				gameData.prepareCharacter(currentEntry.recordId);

				Item definition1 = ((Building) gameData.tileMap.objectsByGroup[8].firstElement()).type;
				Item definition3 = ((Building) gameData.tileMap.objectsByGroup[7].firstElement()).type;

				for (int n = 0; n < gameData.tileMap.objectsByGroup[7].size(); n++) {
					Building building4 = (Building) gameData.tileMap.objectsByGroup[7].elementAt(n);

					if (building4.getRotation() != 2) {
						continue;
					}

					definition3 = building4.type;
					break;
				}

				for (int n = 0; n < gameData.tileMap.objectsByGroup[8].size(); n++) {
					Building building5 = (Building) gameData.tileMap.objectsByGroup[8].elementAt(n);

					if (building5.getRotation() != 2) {
						continue;
					}

					definition1 = building5.type;
					break;
				}

				int baseX = rect[9] + 10;
				int baseY = rect[8] - 30 + 10 - 62;
				// Category 3 uses pose 1 and every other category uses pose 6. The next pose index
				// is the alternate frame.
				int pose = selectedIndex != 3 ? 6 : 1;
				// blinks between the two poses while the challenge runs
				int blinkPose = mode2 == 2 && stateTick < 60 && stateTick % 4 < 2 ? pose + 1 : pose;

				int charX = baseX + 36 + 5;
				int charY = (baseY + 62) - 2 - 5;
				int tileX = charX - 8;
				int tileY = charY - 4;

				if (mode2 == 2) {
					if (stateTick < 60) {
						gameData.sprites.draw(g, charX, charY, 25, (stateTick / 2) % gameData.sprites.animations[25].getFrameCount());
					}
				}
				gameData.panelSprites[0].draw(g, tileX, tileY, definition1.panelIndex, 2);
				gameData.drawCharacter(g, charX, charY - definition1.getBlockCount(), 13, 6, currentEntry.recordId);
				int effectY = charY - 35;

				if (mode2 == 2) {
					if (stateTick < 40) {
						gameData.drawEffect(g, charX, effectY, 4, stateTick);
					}

					if (screenId == 78 && resultBuffer[0] == 1 && stateTick >= 90) {
						gameData.drawEffect(g, charX, effectY, 0, stateTick);
					}
				} else if (resultBuffer[0] == 0) {
					gameData.drawEffect(g, charX, charY - 35, 5, stateTick);
				} else {
					gameData.drawEffect(g, charX, charY - 35, 6, stateTick);
				}

				tileX += 0;
				tileY += 16;
				gameData.panelSprites[0].draw(g, tileX, tileY, definition3.panelIndex, 2);

				int offset[] = definition3.getOffset(2);

				if (resultBuffer[0] != 0) {
					if (selectedIndex == 3) {
						gameData.sprites.draw(g, offset[0] + tileX, offset[1] + tileY - definition3.getBlockCount(), 8, 2);
					} else {
						gameData.sprites.draw(g, offset[0] + tileX, offset[1] + tileY - definition3.getBlockCount(), 4, 2, 1);
					}
				}

				if (resultBuffer[0] == -1) {
					gameData.drawCharacter(g, charX, charY - definition1.getBlockCount(), 12, blinkPose, currentEntry.recordId);
				} else if (resultBuffer[0] == 0) {
					if (mode2 == 2) {
						gameData.drawCharacter(g, charX, charY - definition1.getBlockCount(), 12, 4, currentEntry.recordId, 640);
					} else {
						gameData.drawCharacter(g, charX, charY - definition1.getBlockCount(), 12, 0, currentEntry.recordId, 544);
					}
				} else if (resultBuffer[0] == 1) {
					if (mode2 == 2) {
						int resultPose;

						if (resultBuffer[1] % 20 < 10) {
							resultPose = pose;
						} else {
							resultPose = 5;
						}

						if (screenId == 85) {
							resultPose = pose;
						}
						gameData.drawCharacter(g, charX, charY - definition1.getBlockCount(), 12, resultPose, currentEntry.recordId, 576);
					} else {
						gameData.drawCharacter(g, charX, charY - definition1.getBlockCount(), 12, pose, currentEntry.recordId, 320);
					}
				}

				if (resultBuffer[0] != 0) {
					if (selectedIndex != 3) {
						gameData.sprites.draw(g, offset[0] + tileX, offset[1] + tileY - definition3.getBlockCount(), 4, 2, 3);
					}
				}

				if (mode2 == 2 && resultBuffer[0] == 0) {
					// The failure effect starts 80 ticks into the sequence and is drawn only while
					// its frame index is still within range.
					int effectFrame = stateTick - 80;

					if (effectFrame < gameData.effects.animations[14].getFrameCount()) {
						gameData.effects.draw(g, (offset[0] + tileX) + 10, (offset[1] + tileY) - definition3.getBlockCount() - 20, 14, effectFrame);
					}
				}

				InputHandler.registerFullScreen(5, 20);
				if (mode2 == 2) {
					gameData.drawBanner(g, rect[7] - 100, rect[6] + 30, 80, stateTick, 60, 0);

					int labelX = (rect[7] - 100) + 40;
					int labelY = (rect[6] + 30) + 18;

					if (screenId == 78) {
						if (resultBuffer[0] == 0) {
							g.setColor(255, 0, 0);
							g.drawString(getLabel("\u5931\u6557\u2026"), labelX, labelY, 2);
						} else if (resultBuffer[0] == 1) {
							g.setColor(0, 0, 255);
							g.drawString(getLabel("\u6210\u529f!!"), labelX, labelY, 2);
						}
					} else if (resultBuffer[0] == 0) {
						g.setColor(255, 0, 0);
						g.drawString(getLabel("\u5931\u6557\u2026"), labelX, labelY, 2);
					} else if (resultBuffer[0] == 1) {
						g.setColor(0, 0, 255);
						g.drawString(getLabel("\u5b8c\u4e86!!"), labelX, labelY, 2);
					}
				} else if (mode2 == 3) {
					int category = selectedIndex;

					// A failed result shows category 3's icon and number style instead of the
					// selected category's.
					if (resultBuffer[0] == 0) {
						category = 3;
					}
					int labelX = (rect[7] - 100) + 40;
					int labelY = rect[8] - 50;
					gameData.ui.drawAligned(g, labelX, MathUtils.edgeOffset(0, 2, 5, itemIds[1]) + labelY, 13, Magazine.categoryValues[category], 2);
					gameData.drawNumber(g, category == 3 ? 66 : 64, itemIds[0], labelX, labelY + 23, 2);
					g.setClip(0.0F, rect[6] + 1, 240F, 240F);

					for (int n = 0; n < bonuses.size(); n++) {
						int bonus[] = (int[]) bonuses.elementAt(n);

						gameData.ui.drawAligned(g, labelX, bonus[0] + labelY, 13, Magazine.categoryValues[category], 2);
					}
					g.resetClip();
				}

				y = offsetForward(rect[8]);
				if (mode2 == 2) {
					if (screenId == 78 && resultBuffer[0] == -1) {
						g.setColor(60, 100, 200);
						g.drawString(getLabel("\u6311\u6226\u4e2d\u2026"), 120F, y, 2);
					}
				} else if (mode2 == 3) {
					if (showHelp) {
						if (resultBuffer[0] == 0) {
							g.setColor(255, 0, 0);
							g.drawString(formatLabel("\u8aa4\u690d\u304c <0>\u5897\u3048\u307e\u3057\u305f\u2026", resultBuffer[3]), 120F, y, 2);
						} else {
							g.setColor(0, 0, 255);
							g.drawString(formatLabelPadded("<0>\u304c <1>\uff71\uff6f\uff8c\uff9f\u3057\u307e\u3057\u305f!!", Magazine.categoryNames[selectedIndex] + "\t" + resultBuffer[3]), 120F, y, 2);
						}
						InputHandler.clear();
					}
				}
			} else {
				int statsX = rect[7] - 100;

				g.setColor(60, 100, 200);
				g.drawString(Font.of("11,-5,"), getLabel("\u8cbb\u7528"), rect[9] + 10, y);
				g.setColor(30, 30, 30);

				// The cost is drawn in red when it cannot be afforded. The check is only visual
				// and does not block selection.
				if (!gameData.canAfford(actionCode)) {
					g.setColor(255, 0, 0);
				}
				g.drawString(Font.of("11,-5,"), formatTenThousandDefault(actionCode), statsX - 10, y, 4);

				int portraitX = (rect[9] + 5 + (statsX - (rect[9] + 10)) / 2) - 10;
				int portraitY = rect[8] - 20;

				gameData.drawCharacter(g, portraitX + 10, portraitY, 4, gameData.spriteIndex(4, animTick), currentEntry.recordId);

				if (mode2 == 0) {
					for (int statIndex = 0; statIndex < Student.stepValues.length; statIndex++) {
						int statType = Student.stepValues[statIndex];
						int iconId = Student.iconFor(statType);

						if (iconId != -1) {
							gameData.ui.draw(g, statsX + 5, y - 2, 13, iconId);
						}
						g.setColor(60, 100, 200);
						g.drawString(Font.of("10,,+1"), getLabel(Student.statNames[statType]), (statsX + 5) + 20, y);
						gameData.drawNumber(g, 34, currentEntry.calcValue(statType), rect[7] - 10, y + 1, 0, 4);
						y += 18;
					}
				} else if (mode2 == 1) {
					statsX += 10;
					g.setColor(60, 100, 200);
					g.drawString(Font.of("10,-22,+1"), formatLabelPadded("\u4f7f\u3046<0>", "\u77e5\u8b58\uff83\uff9e\uff70\uff80"), statsX + 5, y);
					y += 28;
					InputHandler.addSpriteButton(g, 23, (rect[7] - 95) - animTick / 10 % 2, y + 4, gameData.ui, 3, 16, RegionStyle.create().margins(30, 30, 25, 25));
					InputHandler.addSpriteButton(g, 23, (rect[7] - 10) + (animTick / 10) % 2, y + 4, gameData.ui, 1, 18, RegionStyle.create().margins(30, 30, 25, 25));
					g.setColor(247, 221, 177);
					g.fillRect(statsX + 10, y - 6, 60F, 23F);
					gameData.ui.draw(g, statsX + 13, y - 4, 79, 0);
					drawPanelAt(g, rect[7] - 25, y, funds);
					y += 26;

					int gauge[] = computeGauge(funds);

					g.setColor(60, 100, 200);
					g.drawString(Font.of("11,-18,+1"), getLabel("\u6210\u529f\u7387"), statsX, y);
					g.setColor(30, 30, 30);

					if (gauge[2] == -1) {
						g.setColor(255, 0, 0);
					} else if (gauge[2] == 1) {
						g.setColor(0, 0, 255);
					}
					g.drawString(Font.of("11,+3,"), gauge[0] + "%", rect[7] - 10, y, 4);
				}
				y = offsetForward(rect[8]);

				if (mode2 == 0) {
					g.setColor(0, 0, 0);

					int yesButton[] = layoutText(g, getLabel("\u306f\u3044"), 80, y, 2, cursor2 == 0, 5, cursor2 == 0);

					// The region ids 131072 (0x20000) and 131073 tell the yes and no buttons
					// apart, since the low bits carry the choice.
					InputHandler.addRegion(g, 10, yesButton[0], yesButton[1], yesButton[2], yesButton[3], 131072, RegionStyle.create().margins(20, 20, 20, 20));
					g.setColor(0, 0, 0);

					int noButton[] = layoutText(g, getLabel("\u3044\u3044\u3048"), 160, y, 2, cursor2 == 1, 5, cursor2 == 1);

					InputHandler.addRegion(g, 10, noButton[0], noButton[1], noButton[2], noButton[3], 131073, RegionStyle.create().margins(20, 20, 20, 20));
				} else if (mode2 == 1) {
					g.setColor(30, 30, 30);

					int button[] = layoutText(g, getLabel("\u6311\u6226\u30b9\u30bf\u30fc\u30c8"), 120, y, 2, true, 5, true);

					InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
				}

			}

			if (showHelp) {
				gameData.ui.draw(g, rect[7] - 5, rect[2] - 3, 40);
				gameData.ui.animations[40].advance();
			}
		} else if (screenId == 80 || screenId == 81) {
			// Screens 80 and 81 show item details for itemIds[selectedRow]; 80 is the purchase
			// view and 81 the use view.
			int[] arg = drawPanelWithIndex(g, 198, 132, getLabel("\u30a2\u30a4\u30c6\u30e0\u4e00\u89a7"), 8, 24, 21, 4, selectedRow, itemIds.length);
			Research skill = gameData.items[itemIds[selectedRow]];

			int j = offsetBack(arg[6]);
			g.setColor(30, 30, 30);
			g.drawString(skill.name, 120F, j, 2);

			i = arg[9] + 5 + 2;
			int l = arg[6] + 5 + 2;
			gameData.ui.draw(g, i, l, 86, skill.minLevel);

			if (skill.isNew) {
				gameData.ui.draw(g, i - 6, l - 2, 19);
				// Changing screens also records that the shown research was seen, by index in
				// changedFlags.
				changedFlags[skill.recordId] = true;
			}
			int textX = i + 46 + 10;
			TextBox.drawWrapped(Font.of("11,,"), g, skill.text, textX,
					l + 8, arg[7] - 8 - textX, 28F, Graphics.rgb(60, 100, 200), 4, 34);
			l = arg[8] - 17;
			if (screenId == 80) {
				g.setColor(60, 100, 200);
				g.drawString(Font.of("11,-2,"), getLabel("\u6240\u6709"), i - 1, l);
				g.setColor(30, 30, 30);
				g.drawString(Font.of("11,+5,"), skill.getRemaining() == 0 ? getLabel("\u306a\u3057") : formatLabel("<0>\u500b", skill.getRemaining()), i + 46 + 2, l, 4);
				g.setColor(30, 30, 30);
				g.drawString(Font.of("11,,"), getLabel("\u4ee3\u91d1"), textX + 10, l);
				int k = skill.getCostWithBonus();

				g.setColor(30, 30, 30);
				if (!gameData.canAfford(k)) {
					g.setColor(255, 0, 0);
				}
				g.drawString(Font.of("11,,"), formatWithUnit(k, "\u4e07\u5186"), arg[7] - 8 - 10, l, 4);
				l = offsetForward(arg[8]);
				g.setColor(0, 0, 0);

				int button[] = layoutText(g, getLabel("\u8cfc\u5165"), 120, l, 2, true, 10, true);

				InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
			} else {
				g.setColor(60, 100, 200);
				g.drawString(Font.of("11,-2,"), getLabel("\u6240\u6709"), i - 1, l);
				g.setColor(30, 30, 30);
				g.drawString(Font.of("11,-1,"), skill.isHidden() ? getLabel("\u6e08\u307f") : formatLabel("<0>\u500b", skill.getRemaining()), i + 46 + 2, l, 4);
				if (skill.category == 9) {
					g.setColor(255, 63, 171);
					g.drawString(Font.of("11,,"), getLabel("\u305a\u3063\u3068\u4f7f\u3048\u307e\u3059"), ((arg[7] - 8) - textX) / 2 + textX, l, 2);
				} else if (skill.mode <= 0) {
					g.setColor(255, 63, 171);
					g.drawString(Font.of("11,,"), getLabel("\u4f7f\u3046\u3068\u6570\u304c\u6e1b\u308a\u307e\u3059"), ((arg[7] - 8) - textX) / 2 + textX, l, 2);
				} else {
					gameData.ui.draw(g, textX - (!isPortrait() ? 3 : 0), l - 4, 79);
					g.setColor(30, 30, 30);
					g.drawString(Font.of("10,-7,+1"), getLabel("\u4f7f\u3046\u77e5\u8b58"), textX + 25, l);
					// Values above thresholds.values[15] switch to number style 39; values at or
					// below it use style 32.
					gameData.drawNumber(g, skill.mode <= gameData.record.ints[15] ? 32 : 39, skill.mode, arg[7] - 8, l, 0, 4);
				}
				l = offsetForward(arg[8]);
				// Category 11 can only be used while Town has a selected plot; otherwise only a
				// hint is drawn.
				if (skill.category == 11) {
					Plot plot = Town.getSelectedItem();
					if (plot != null) {
						g.setColor(0, 0, 0);
						int button[] = layoutText(g, formatLabelPadded("<0>\u6c11\u3092\u62db\u5f85", plot.name), 120, l, 2, true, 10, true);
						InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
					} else {
						g.setColor(60, 100, 200);
						g.drawString(getLabel("\u96a3\u753a\u3068\u4ea4\u6d41\u4e2d\u306b\u4f7f\u7528\u53ef\u80fd"), 120F, l, 2);
					}
				} else {
					g.setColor(60, 100, 200);
					int button[] = layoutText(g, getLabel("\u4f7f\u3046"), 120, l, 2, true, 10, true);
					InputHandler.addRegion(g, button[0], button[1], button[2], button[3]);
				}
			}
		} else if (screenId == 82) {
			// Screen 82: a research list with up to five visible rows starting at scrollOffset.
			// Each row's region id is 0x20000 plus the list index.
			int[] rect = drawPanel(g, 218, 186, getLabel("\u7814\u7a76\u5ba4"), 8, 24, 21, 4);
			int rowX = rect[9] + 10;
			addScrollArea(g, rect, itemIds.length, 5, 131072);
			int headerY = offsetBack(rect[6]);
			g.setColor(60, 100, 200);
			g.drawString(getLabel("\u5168"), rect[9] + 10, headerY);
			g.drawString(formatLabel("<0>\u7a2e", itemIds.length), rect[9] + 10 + 42, headerY, 4);
			g.setColor(60, 100, 200);
			g.drawString(getLabel("\u8cbb\u7528"), rect[7] - 10, headerY, 4);

			int rowY = rect[6] + 9;
			int itemIndex = scrollOffset;

			// at most five rows are visible from the scroll position
			while (itemIndex < scrollOffset + 5 && itemIndex < itemIds.length) {
				Research research = gameData.items[itemIds[itemIndex]];

				if (cursor2 == itemIndex) {
					g.setColor(Game.selectionColor);
					g.drawRect(rowX + 20 - 1, rowY - 1, rect[7] - 10 - (rowX + 20) + 1, 14F);
				}
				gameData.drawResearchIcon(g, rowX, rowY - 2, research);
				g.setColor(30, 30, 30);
				g.drawString(Font.of("10,,+1"), research.name, rowX + 20, rowY);

				if (research.state == 2) {
					// Progress percent uses integer division: progress 3 of duration 8 shows 37%.
					// A duration of 0 would throw.
					int percent = research.countA * 100 / research.countB;

					g.setColor(30, 30, 30);
					g.drawString(Font.of("10,,+1"), percent + "%", rect[7] - 10, rowY, 4);

					int barX = rowX - 1;
					int barWidth = rect[7] - 10 - barX + 2;

					Game.drawBar(g, barX, rowY + 13, barWidth, research);
				} else if (research.getStatus() == 0) {
					int cost = research.getTimer();

					g.setColor(30, 30, 30);
					if (!gameData.canAfford(cost)) {
						g.setColor(255, 0, 0);
					}
					g.drawString(Font.of("10,,+1"), formatTenThousandDefault(cost), rect[7] - 10, rowY, 4);
				} else {
					int cost = research.getTimer();

					gameData.ui.drawAligned(g, rect[7] - 50, rowY - 4, 79, 0, 4);

					int numberStyle = 32;

					if (cost > gameData.record.ints[15]) {
						numberStyle = 39;
					}
					gameData.drawNumber(g, numberStyle, cost, rect[7] - 10, rowY, 0, 4);
				}

				if (research.isNew) {
					gameData.ui.draw(g, rowX - 6, rowY - 2, 19);
					// This runs on every repaint while an unlocked research is visible, so
					// levels[index] grows once per frame.
					levels[research.recordId]++;
				}

				if (cursor2 == itemIndex) {
					gameData.ui.animations[4].draw(g, rowX - 10, rowY + 6, gameData.ui.images);
				}
				InputHandler.addRegion(g, 11, rowX + 20 - 2, rowY - 2, rect[7] - 10 - (rowX + 20 - 1) + 3, 16, 0x20000 | itemIndex);
				itemIndex++;
				rowY += 19;
			}

			int dividerY = rect[8] - 16 - 7;

			g.setColor(Graphics.rgb(153, 153, 153));
			g.drawLine(rect[9] + 2, dividerY, rect[7] - 3, dividerY);

			int detailY = dividerY + 5;
			Research selected;

			// cursor2 can be past the end of an empty list, and then no detail is drawn.
			if (cursor2 < itemIds.length) {
				selected = gameData.items[itemIds[cursor2]];
			} else {
				selected = null;
			}

			if (selected != null) {
				if (selected.kind == 1) {
					CityFacility facility = selected.findEffectTarget();

					g.setColor(60, 100, 200);

					// The row has one slot per resource rate plus a final slot for tax. A value of
					// -1 from either getter means no change, so no arrow is drawn.
					for (int slot = 0; slot < facility.rateTable.length + 1; slot++) {
						int[] bounds = gameData.columnBounds(rect[9] + 5, rect[7] - 5, 3, slot, facility.rateTable.length + 1);

						if (slot < facility.rateTable.length) {
							gameData.ui.draw(g, bounds[0], detailY - 2, 54, gameData.badges[slot].recordId);

							if (facility.levelValue(slot) != -1) {
								gameData.ui.drawAligned(g, bounds[1], detailY + 1, 72, facility.levelValue(slot), 4);
							}
						} else {
							g.setColor(60, 100, 200);
							g.drawString(Font.of("11,-2,"), getLabel("\u7a0e"), bounds[0], detailY);

							if (facility.priceAt() != -1) {
								gameData.ui.drawAligned(g, bounds[1], detailY + 1, 72, facility.priceAt(), 4);
							}
						}
					}
				} else {
					TextBox.drawWrapped(Font.of("11,,"), g, selected.text, rect[9] + 5, detailY,
							rect[7] - 5 - (rect[9] + 5), 12F, Graphics.rgb(30, 30, 30), 4, 2);
				}
			}

			int footerY = offsetForward(rect[8]);
			int[] counts = gameData.researchCounts();
			// Remaining concurrent research slots: the maximum minus counts[1], which is taken as
			// the count in use. Zero shows the limit message.
			int remaining = Game.researchLimit() - counts[1];

			g.setColor(Graphics.rgb(60, 100, 200));

			if (remaining == 0) {
				g.drawString(Font.of("11,,"),
						getLabel("\u3053\u308c\u4ee5\u4e0a\u306f\u540c\u6642\u306b\u7814\u7a76\u51fa\u6765\u307e\u305b\u3093"),
						120F, footerY, 2);
			} else {
				g.drawRichString(Font.of("11,,"),
						formatLabel("\u3042\u3068 <co=30,30,30><0>\u4ef6</co>\u540c\u6642\u306b\u7814\u7a76\u51fa\u6765\u307e\u3059",
						remaining), 120F, footerY, 2);
			}
		} else {
			paintScreen(g);
		}
	}

    public int tabHighlightY;


    // 画面IDごとのウィンドウ描画
    private void paintScreen(Graphics g) {
        if (screenId == 79) {
            int[] panel = drawPanel(g, 218, 186, getLabel("\u4f55\u3067\u63a2\u3057\u307e\u3059\u304b"), 8, 24, 21, 4);
            int left = panel[9] + 10;
            addScrollArea(g, panel, itemIds.length, 6, 131072);
            int headerY = offsetBack(panel[6]);
            g.setClip(0.0F, headerY - 20, 240.0F, 33.0F);
            this.gameData.drawCharacter(g, panel[9] + 15, headerY + 18, 11, animTick / 8 % 2 == 0 ? 11 : 12, 1);
            g.resetClip();
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u52df\u96c6\u65b9\u6cd5"), panel[9] + 40, headerY);
            g.drawString(getLabel("\u8cbb\u7528"), panel[7] - 10, headerY, 4);
            int y = panel[6] + 10;
            int index = this.scrollOffset;
            while (index < this.scrollOffset + 6 && index < itemIds.length) {
                CityQuest quest = this.gameData.recruits[itemIds[index]];
                int color = cursor2 == index ? Game.COLOR_SELECTED : Game.textColor;
                if (cursor2 == index) {
                    g.setColor(Game.selectionColor);
                    // The highlight ends 10 pixels before the panel's right edge, where the cost
                    // column is right-aligned, and starts one pixel left of the text.
                    g.fillRect(left - 1, y - 1, panel[7] - 10 - left + 1, 14.0F);
                }
                g.setColor(color);
                g.drawString(quest.name, left, y);
                // Only the cost turns red when it is unaffordable; the name keeps its normal
                // color, because the color is changed after the name is drawn.
                if (!this.gameData.canAfford((long) quest.interval)) {
                    g.setColor(255, 0, 0);
                }
                g.drawString(formatTenThousandDefault((long) quest.interval), panel[7] - 10, y, 4);
                if (quest.isNew) {
                    this.gameData.uiSkin.draw(g, left - 6, y - 2, 19);
                    // An item drawn with the new icon is marked in changedFlags by quest id, so
                    // the flag can be cleared only for entries that were actually visible.
                    changedFlags[quest.recordId] = true;
                }
                if (cursor2 == index) {
                    this.gameData.uiSkin.animations[4].draw(g, left - 10, y + 6, this.gameData.uiSkin.images);
                }
                // The region id ORs 0x20000 with the list index, so a tap reports which absolute
                // row was hit, scroll offset included.
                InputHandler.addRegion(g, 11, left, y - 2, panel[7] - (left + 15 - 1) + 3, 16, 0x20000 | index, RegionStyle.of(16));
                index++;
                y += 18;
            }
            int footerY = offsetForward(panel[8]);
            g.setColor(60, 100, 200);
            // cursor2 must be a valid index into itemIds, even when the visible window was cut
            // short by the list length.
            g.drawString(this.gameData.recruits[itemIds[cursor2]].message, 120.0F, footerY, 2);
        } else if (screenId == 84) {
            int[] panel = drawPanel(g, 218, 186, formatLabelPadded("<0>\u3055\u3093 \u8ee2\u8077", currentEntry.name), 8, 42, 8, 0);
            int headerY = offsetBack(panel[6]);
            Expedition currentJob = currentEntry.getSelected();
            int jobLevel = currentEntry.getSelectedCount();
            g.setColor(30, 30, 30);
            g.drawString(formatLabelPadded("<0> Lv.<1>\u304b\u3089", currentJob.name + "\t" + jobLevel), 120.0F, headerY - 16, 2);
            int listLeft = panel[9];
            int left = listLeft + 10;
            int listHeaderY = offsetBack(panel[6]);
            Game.drawBox(g, listLeft, panel[6], 117, panel[8]);
            InputHandler.addRegion(g, 12, 120, panel[6] + 1, 3, panel[8] - panel[6] - 2, 262144,
                    RegionStyle.ofValues(new int[]{itemIds.length, 6, 131072}));
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,,"), getLabel("\u8ee2\u8077\u8077\u696d"), left, listHeaderY);
            this.gameData.uiSkin.drawAligned(g, 107.0F, listHeaderY + 4, 14, 4, 4);
            int y = panel[6] + 10;
            int index = this.scrollOffset;
            while (index < this.scrollOffset + 6 && index < itemIds.length) {
                int color = cursor2 == index ? Game.COLOR_SELECTED : Game.textColor;
                if (cursor2 == index) {
                    g.setColor(Game.selectionColor);
                    g.fillRect(left - 1, y - 1, 107 - left + 7, 14.0F);
                }
                InputHandler.addRegion(g, 11, left, y - 1, 117 - left - 5, 13, 0x20000 | index, RegionStyle.of(16).margins(20, 10, 10, 8));
                // An id of -1 leaves an empty slot: it still takes a row and a tap region, but
                // draws no job.
                if (itemIds[index] != -1) {
                    Expedition job = this.gameData.jobs[itemIds[index]];
                    g.setColor(color);
                    g.drawString(Font.of("10,,"), job.name, left, y);
                    if (currentEntry.counts[job.recordId] == 0) {
                        g.setColor(255, 0, 0);
                        g.drawString(Font.of("10,,"), getLabel("\u521d"), 107.0F, y, 4);
                    } else {
                        this.gameData.drawNumber(g, 107, y, currentEntry.counts[job.recordId], 4);
                    }
                    if (currentEntry.marked[job.recordId]) {
                        this.gameData.uiSkin.draw(g, left - 5, y - 4, 19);
                        // The new-job mark is stored per entry and per list index, not per job id.
                        dirtyCells[currentEntry.recordId][index] = true;
                    }
                }
                if (cursor2 == index) {
                    this.gameData.uiSkin.animations[4].draw(g, left - 10, y + 6, this.gameData.uiSkin.images);
                }
                index++;
                y += 18;
            }
            int right = panel[7];
            int statsHeaderY = offsetBack(panel[6]);
            Game.drawBox(g, 133, panel[6], right, panel[8] - 35);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,,"), getLabel("\u80fd\u529b\u5909\u5316"), (right - 133) / 2 + 133, statsHeaderY, 2);
            Expedition selectedJob;
            if (itemIds[cursor2] != -1) {
                selectedJob = this.gameData.jobs[itemIds[cursor2]];
            } else {
                selectedJob = null;
            }
            if (selectedJob != null) {
                // 選択中の職業に一時的に切り替えて能力値を求める
                currentEntry.selectedIndex = selectedJob.recordId;
                for (int i = 0; i < 5; i++) {
                    // Row 1 holds the previewed stats and row 0 the current ones; the arrow below
                    // compares the two per stat, so row 0 must already be filled for this entry
                    // before this screen is painted.
                    rows[1][i] = currentEntry.calcValue(i);
                }
                currentEntry.selectedIndex = currentJob.recordId;
            }
            int statY = panel[6] + 10;
            int i = 0;
            while (i < Student.stepValues.length) {
                int stat = Student.stepValues[i];
                int icon = Student.iconFor(stat);
                this.gameData.uiSkin.draw(g, 140.0F, statY - 2, 13, icon);
                g.setColor(30, 30, 30);
                g.drawNumber((long) rows[0][stat], (float) (right - 39), (float) statY);
                if (selectedJob != null) {
                    g.setColor(30, 30, 30);
                    g.drawNumber((long) rows[1][stat], (float) (right - 7), (float) statY);
                    int arrow = 1;
                    // Arrow frame 2 marks a gain, 0 a loss and 1 no change, judged by comparing
                    // row 1 to row 0.
                    if (rows[0][stat] < rows[1][stat]) {
                        arrow = 2;
                    } else if (rows[0][stat] > rows[1][stat]) {
                        arrow = 0;
                    }
                    this.gameData.uiSkin.draw(g, right - 39 + 2, statY, 87, arrow);
                }
                i++;
                statY += 18;
            }
            this.gameData.drawCharacter(g, right - 5, panel[8], 4, this.gameData.spriteIndex(4, animTick), currentEntry.recordId);
            this.gameData.drawEffect(g, right - 50, panel[8] - 8, 12, animTick);
        } else if (screenId == 86) {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u51fa\u7248\u60c5\u5831"), 8, 24, 21, 4, selectedRow, 3);
            int left = panel[9] + 10;
            int headerY = offsetBack(panel[6]);
            if (selectedRow == 0) {
                if (this.area == null) {
                    Vector<Stage> candidates = new Vector<Stage>();
                    for (int i = 0; i < this.gameData.stages.length; i++) {
                        if (this.gameData.stages[i].state == 1) {
                            candidates.addElement(this.gameData.stages[i]);
                        }
                    }
                    // The area is picked at random once and kept while it stays non-null, so the
                    // scene does not jump to a new stage on every repaint. At least one stage must
                    // have state 1, or randomInt gets a size of 0.
                    this.area = candidates.elementAt(MathUtils.randomInt(candidates.size()));
                }
                g.setColor(30, 30, 30);
                g.drawString(this.gameData.record.strings[0], 120.0F, headerY, 2);
                int top = panel[6] + 10;
                int clipX = panel[9] + 1;
                int clipY = panel[6] + 1;
                int clipW = panel[10] - 2;
                g.setClip(clipX, clipY, clipW, 42.0F);
                Stage stage = this.area;
                int backWidth = this.gameData.sprites.animations[0].getFrame(stage.costIndex, 0)[4];
                // Adding backWidth * 10 keeps the left operand positive, so the offset stays in
                // 0..backWidth-1 while animTick is at least -10 * backWidth; with a width of 64
                // and animTick 70, the offset is (70 + 640) % 64 = 6.
                int backOffset = (animTick + backWidth * 10) % backWidth;
                // Tiles repeat until they cover the clip width plus one extra tile, so the strip
                // leaves no gap while it is shifted left by up to one tile width.
                for (int x = 0; x < clipW + backWidth; x += backWidth) {
                    this.gameData.sprites.drawFrame(g, x + clipX - backOffset, clipY, 0, stage.costIndex);
                }
                int frontWidth = this.gameData.sprites.animations[1].getFrame(stage.rewardId, 0)[4];
                int frontOffset = (animTick + frontWidth * 10) % frontWidth;
                for (int x = 0; x < clipW + frontWidth; x += frontWidth) {
                    this.gameData.sprites.drawFrame(g, x + clipX - frontOffset, clipY + 42, 1, stage.rewardId);
                }
                for (int i = 0; i < itemIds.length; i++) {
                    int spread = 0;
                    if (i > 0) {
                        // Characters fan out from the center, alternating left and right: i = 0
                        // sits at 0, i = 1 at +17, i = 2 at -34, i = 3 at +34, i = 4 at -51. Each
                        // pair shares one distance, with the odd index on the right.
                        spread = (i + 1) / 2 * 17 + 0;
                    }
                    int dx = i % 2 == 0 ? -spread : spread;
                    this.gameData.drawCharacter(g, dx + 113, clipY + 42 - 7, 7, this.gameData.spriteIndex(7, animTick), itemIds[i]);
                }
                g.resetClip();
                int y = top + 40;
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u63a2\u691c\u9054\u6210\u7387"), left, y);
                int total = 0;
                int achieved = 0;
                for (int i = 0; i < this.gameData.stages.length; i++) {
                    Stage each = this.gameData.stages[i];
                    // Each stage counts for 100 in the total, so achieved * 100 / total is the
                    // mean progress over all stages. Two stages at 50 and 100 give 150 * 100 / 200
                    // = 75%. An empty stage list would divide by zero.
                    total += 100;
                    achieved = each.progress + achieved;
                }
                int barX = left + 68;
                int barY = y + 4;
                int barWidth = this.gameData.sprites.animations[2].getFrame(0, 0)[4];
                this.gameData.sprites.draw(g, barX, barY, 2);
                // The bar fill spans from barX + 7 to barX + barWidth - 8 in proportion to
                // achieved over total, so it stays inside the frame drawn above.
                this.gameData.sprites.draw(g, Tween.interpolate(barX + 7, barX + barWidth - 8, total, achieved, 0), barY + 5, 3);
                g.setColor(30, 30, 30);
                g.drawString(Font.of("10,,+1"), achieved * 100 / total + "%", panel[7] - 10, y, 4);
                y += 19;
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u96d1\u8a8c\u4eba\u6c17"), left, y);
                g.setColor(30, 30, 30);
                g.drawNumber(Font.of("10,,+1"), this.gameData.record.ints[68], 110.0F, y);
                this.gameData.uiSkin.draw(g, 125.0F, y - 2, 13, this.gameData.facilities2[0].recordId);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u30c6\u30fc\u30de "), 146.0F, y);
                int themeCount = 0;
                for (int i = 0; i < this.gameData.facilities2.length; i++) {
                    if (this.gameData.facilities2[i].state == 1) {
                        themeCount++;
                    }
                }
                g.setColor(30, 30, 30);
                g.drawNumber(Font.of("10,,+1"), themeCount, panel[7] - 10, y);
                y += 19;
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u5e74\u4ff8"), panel[9] + 10, y);
                g.setColor(30, 30, 30);
                g.drawString(Font.of("10,,+1"), formatTenThousandDefault(this.gameData.totalSalary()), 110.0F, y, 4);
                this.gameData.drawSlot(g, 125, y - 2, this.area.recordId);
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u53d6\u6750\u5148"), 146.0F, y);
                int stageCount = 0;
                for (int i = 0; i < this.gameData.stages.length; i++) {
                    if (this.gameData.stages[i].state == 1) {
                        stageCount++;
                    }
                }
                g.setColor(30, 30, 30);
                g.drawNumber(Font.of("10,,+1"), stageCount, panel[7] - 10, y);
                int recordY = y + 19;
                g.setColor(60, 100, 200);
                g.drawString(Font.of("10,,+1"), getLabel("\u6700\u9ad8\u58f2\u4e0a\u90e8\u6570"), left, recordY);
                g.setColor(30, 30, 30);
                g.drawString(Font.of("10,,+1"), formatLabelPadded("<0>\u90e8", formatWithCommas((long) this.gameData.record.ints[60])), panel[7] - 10, recordY, 4);
                int footerY = offsetForward(panel[8]);
                int trophyCount = 0;
                for (int i = 0; i < this.gameData.missions.length; i++) {
                    if (this.gameData.missions[i].progress > 0) {
                        trophyCount++;
                    }
                }
                g.setColor(60, 100, 200);
                if (trophyCount == 0) {
                    g.drawString(getLabel("\u53d7\u8cde\u30c8\u30ed\u30d5\u30a3\u30fc\u306f\u3042\u308a\u307e\u305b\u3093"), 120.0F,
                            footerY, 2);
                } else {
                    g.drawString(formatLabel("\u5408\u8a08 <0>\u7a2e\u306e\u30c8\u30ed\u30d5\u30a3\u30fc\u3092\u7372\u5f97", trophyCount), 120.0F,
                            footerY, 2);
                }
            } else if (selectedRow == 1) {
                drawStats(g, panel, false);
            } else if (selectedRow == 2) {
                String[] periods = {getLabel("\u6708\u9593\u53ce\u652f"), getLabel("\u5e74\u9593\u53ce\u652f")};
                addScrollArea(g, panel, 2, 1, 131072);
                g.setColor(Graphics.rgb(60, 100, 200));
                // scrollOffset doubles as the period index here, 0 for monthly and 1 for yearly,
                // and the header above gives this tab two pages. It must stay 0 or 1, or periods
                // and ledger go out of range.
                g.drawString(Font.of("11,-10,"), periods[this.scrollOffset], left, headerY, 17);
                g.drawString(Font.of("11,+5,"), getLabel("\u53ce\u5165"), left + 83 + 6, headerY, 17);
                g.drawString(Font.of("11,-10,"), getLabel("\u652f\u51fa"), left + 156, headerY, 17);
                int rowLeft = panel[9] - 5;
                int rowTop = panel[6];
                long incomeTotal = 0L;
                long[][] ledger = this.gameData.ledger[this.scrollOffset];
                long expenseTotal = 0L;
                // The ledger shows rows 0 through 6, seven in all, and the totals add every row. A
                // row's income or expense is drawn only when costFlags sets bit 1 or 2, yet an
                // undrawn value still goes into the footer total.
                for (int i = 0; i <= 6; i++) {
                    int rowY = rowTop + 9 + i * 16;
                    String label = getLabel(Game.costLabels[i]);
                    long income = ledger[0][i];
                    long expense = ledger[1][i];
                    incomeTotal += income;
                    expenseTotal += expense;
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.of("11,+8,"), label, rowLeft + 53 + 6, rowY, 4);
                    if (BitUtil.hasFlag(Game.costFlags[i], 1)) {
                        g.setColor(Graphics.rgb(30, 30, 230));
                        g.drawString(Font.of("11,+3,"), formatTenThousandDefault(income), rowLeft + 119 + 6, rowY, 4);
                    }
                    if (BitUtil.hasFlag(Game.costFlags[i], 2)) {
                        g.setColor(Graphics.rgb(230, 30, 30));
                        g.drawString(Font.of("11,+3,"), formatTenThousandDefault(expense), rowLeft + 197, rowY, 4);
                    }
                    g.setColor(Graphics.rgb(240, 240, 255));
                    g.drawLine(rowLeft + 24, rowY + 12, panel[7] - 6, rowY + 12);
                }
                int footerY = offsetForward(panel[8]);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(getLabel("\u5408\u8a08"), rowLeft + 53, footerY, 4);
                g.setColor(Graphics.rgb(30, 30, 230));
                g.drawString(Font.of(",+3,"), formatTenThousandDefault(incomeTotal), rowLeft + 119 + 6, footerY, 4);
                g.setColor(Graphics.rgb(230, 30, 30));
                g.drawString(Font.of(",+3,"), formatTenThousandDefault(expenseTotal), rowLeft + 197, footerY, 4);
            }
        } else if (screenId == 88) {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u5e83\u544a\u306e\u9078\u629e"), 8, 8, 21, 4, selectedRow, itemIds.length);
            int left = panel[9] + 10;
            CityFacility sponsor = this.gameData.cityFacilities[itemIds[selectedRow]];
            int y = panel[6] + 10;
            int valueRight = panel[7] - 70;
            this.gameData.drawFacilityIcon(g, left + 3, y, sponsor);
            if (sponsor.isNew) {
                this.gameData.uiSkin.draw(g, left + 3 - 6, y - 2, 19);
            }
            int nameLeft = left + 20;
            g.setColor(30, 30, 30);
            g.drawString(Font.of("11,,"), sponsor.name, nameLeft + (valueRight - nameLeft) / 2, y, 2);
            int levelY = y + 18;
            this.gameData.uiSkin.draw(g, left, levelY, 14, 0);
            this.gameData.drawGrade(g, left + 40 + (sponsor.isMaxLevel() ? 2 : 0), levelY + 2, sponsor.level, 4);
            int gaugeX = left + 45;
            int gaugeWidth = valueRight - gaugeX - 45;
            if (sponsor.isMaxLevel()) {
                this.gameData.drawBar(g, gaugeX, levelY, gaugeWidth, 100, 100, 2);
            } else {
                this.gameData.drawBar(g, gaugeX, levelY, gaugeWidth, sponsor.progress, sponsor.priceStep(), 3);
            }
            g.setColor(30, 30, 30);
            if (sponsor.isMaxLevel()) {
                g.drawString(Font.of("11,,"), "---", valueRight, levelY, 4);
            } else {
                g.drawString(Font.of("11,,"), sponsor.progress + "/" + sponsor.priceStep(), valueRight, levelY, 4);
            }
            int feeY = levelY + 18;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), getLabel("\u5e83\u544a\u6599"), left, feeY);
            g.setColor(0, 0, 255);
            g.drawString(Font.of("10,,+1"), "+" + formatTenThousand(sponsor.income, false), valueRight, feeY, 4);
            int qualityY = feeY + 18;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), getLabel("\u671f\u5f85\u54c1\u8cea"), left, qualityY);
            g.setColor(30, 30, 30);
            g.drawString(Font.of("10,,+1"), sponsor.title, valueRight, qualityY);
            int trendY = qualityY + 18;
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), getLabel("\u8aad\u8005\u50be\u5411"), left, trendY);
            for (int i = 0; i < 2; i++) {
                int[] columns = this.gameData.columnBounds(left + 48, valueRight, 0, 1 - i, 2);
                if (sponsor.genderRates[i] != 0) {
                    g.setColor(30, 30, 30);
                    int side;
                    if (sponsor.genderRates[i] < 0) {
                        side = 0;
                    } else {
                        side = 1;
                    }
                    if (i == 0) {
                        g.drawString(Font.of("10,,+1"), getLabel(CityFacility.genderNames[side]), columns[1], trendY, 4);
                    } else {
                        g.drawString(Font.of("10,,+1"), getLabel(CityFacility.ageNames[side]), columns[1], trendY, 4);
                    }
                }
            }
            int effectLeft = valueRight + 20;
            int i = 0;
            // The loop runs one step past the effects so that the tax line is drawn in the row
            // after the last effect. Each value is drawn only when it is not -1.
            while (i < sponsor.effectTables.length + 1) {
                if (i < sponsor.effectTables.length) {
                    Badge badge = this.gameData.badges[i];
                    this.gameData.uiSkin.draw(g, effectLeft, y - 2, 54, badge.recordId);
                    if (sponsor.levelValue(i) != -1) {
                        this.gameData.uiSkin.drawAligned(g, panel[7] - 10, y + 1, 72, sponsor.levelValue(i), 4);
                    }
                } else {
                    g.setColor(60, 100, 200);
                    g.drawString(getLabel("\u7a0e"), effectLeft, y);
                    if (sponsor.priceAt() != -1) {
                        this.gameData.uiSkin.drawAligned(g, panel[7] - 10, y + 1, 72, sponsor.priceAt(), 4);
                    }
                }
                i++;
                y += 18;
            }
            int descriptionY = panel[8] - 35;
            TextBox.drawWrapped(Font.of("11,,"), g, sponsor.note, (float) (panel[9] + 5 - 3), (float) (descriptionY + 1), (float) (panel[7] - panel[9] - 10),
                    (float) (panel[8] - descriptionY - 1), Graphics.rgb(60, 100, 200), 0, 17);
            g.setColor(Game.dividerColor);
            g.drawLine(panel[9], descriptionY - 6, panel[7] - 1, descriptionY - 6);
            g.drawLine(effectLeft - 10, panel[6], effectLeft - 10, descriptionY - 6);
            this.gameData.drawCharacter(g, panel[7] - 2, panel[8] + 1, 0, animTick / 10 % this.gameData.rings.animations[0].getFrameCount(), this.gameData.students[sponsor.index].recordId);
            int footerY = offsetForward(panel[8]);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("10,,+1"), getLabel("\u5951\u7d04\u8cbb\u7528"), panel[9], footerY);
            int fee = sponsor.upkeep;
            g.setColor(30, 30, 30);
            // A sponsor that is already under contract shows no fee and offers the cancel button.
            // Any other sponsor shows its fee and the contract button, greyed out when the fee
            // cannot be paid.
            if (facility == sponsor) {
                g.drawString(Font.of("10,-15,+1"), "----", 130.0F, footerY, 4);
                g.setColor(Graphics.rgb(255, 0, 0));
                int[] bounds = layoutCell(Font.of("11,,"), g, getLabel("\u5951\u7d04\u89e3\u9664"), panel[7] - 10 - 5, footerY, 4, true, 5, true);
                InputHandler.addRegion(g, bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                if (!this.gameData.canAfford((long) fee)) {
                    g.setColor(255, 0, 0);
                }
                g.drawString(Font.of("10,-5,+1"), formatWithUnit((long) fee, "\u4e07\u5186"), 130.0F, footerY, 4);
                g.setColor(0, 0, 0);
                if (!this.gameData.canAfford((long) fee)) {
                    g.setColor(128, 128, 128);
                }
                int[] bounds = layoutCell(Font.of("11,,"), g, getLabel("\u5951\u7d04\u3092\u7d50\u3076"), panel[7] - 10 - 5, footerY, 4, true, 5, true);
                InputHandler.addRegion(g, bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        } else if (screenId == 89) {
            int[] panel = drawPanelWithIndex(g, 218, 162, getLabel("\u53d7\u8cde\u30c8\u30ed\u30d5\u30a3\u30fc"), 8, 24, 21, 4, selectedRow, itemIds.length);
            int left = panel[9] + 10;
            Mission trophy = this.gameData.missions[itemIds[selectedRow]];
            int headerY = offsetBack(panel[6]);
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,,"), formatLabelPadded("<0> <1>", "\u5168\u56fd\uff80\uff73\uff9d\u8a8c\uff76\uff6f\uff8c\uff9f\t" + trophy.name),
                    120.0F, headerY, 2);
            int y = panel[6] + 8;
            if (trophy.isNew) {
                this.gameData.uiSkin.draw(g, left - 4, y - 2, 19);
                changedFlags[trophy.recordId] = true;
            }
            if (trophy.progress == 0) {
                int centerY = panel[6] + (panel[8] - panel[6]) / 2;
                TextBox.drawWrapped(g, trophy.description, panel[9] + 5, centerY - 14, panel[10] - 10, 28.0F, Graphics.rgb(60, 100, 200), 4, 34);
            } else {
                int i = 0;
                while (i < 5) {
                    String winner = trophy.labels[i];
                    int year = trophy.counts[i];
                    // A year of -1 marks an empty winner slot; the row is skipped but y still
                    // moves on, so the slots stay at fixed heights.
                    if (year != -1) {
                        if (!isPortrait()) {
                            TextBox.drawWrapped(Font.of("10,,"), g, winner, left + 25, y - 1, 120.0F, 16.0F, Graphics.rgb(30, 30, 30), 0, 34);
                        } else {
                            g.setColor(30, 30, 30);
                            g.drawString(winner, left + 25, y);
                        }
                        // Years are stored from zero and shown from one.
                        g.drawString(Font.of("11,,"), formatLabel("<0>\u5e74\u76ee", year + 1), panel[7] - 5, y, 4);
                    }
                    i++;
                    y += 18;
                }
                this.gameData.drawTrophy(g, trophy, left + 8, panel[8] - 6, animTick);
            }
            int footerY = offsetForward(panel[8]);
            g.setColor(30, 30, 30);
            if (trophy.progress == 0) {
                g.drawString(getLabel("\u307e\u3060\u53d7\u8cde\u3057\u3066\u3044\u307e\u305b\u3093"), 120.0F, footerY, 2);
            } else {
                g.drawString(formatLabel("\u904e\u53bb\u306b <0>\u56de\u53d7\u8cde\u3057\u307e\u3057\u305f", trophy.progress), 120.0F, footerY, 2);
            }
        } else if (screenId == 90 || screenId == 91) {
            // 次のコース / 踏破完了
            Stage stage = this.area;
            String nextCourse = getLabel("\u6b21\u306e\u30b3\u30fc\u30b9\u3078");
            int[] panel = drawPanel(g, 198, 150, screenId == 91 ? getLabel("\u8e0f\u7834\u5b8c\u4e86") : nextCourse, 4, 8, 8, 4);

            // 背景
            int clipX = panel[9] + 5;
            int clipY = panel[6] + 5;
            int clipW = panel[10] - 10;
            int groundY = clipY + 42;
            g.setClip(clipX, clipY, clipW, 42.0F);
            int backWidth = this.gameData.sprites.animations[0].getFrame(stage.costIndex, 0)[4];
            // With no animTick term, the offset is always 0 (backWidth * 10 % backWidth), so this
            // scene's background stands still.
            int backOffset = (backWidth * 10 + 0) % backWidth;
            for (int x = 0; x < clipW + backWidth; x += backWidth) {
                this.gameData.sprites.drawFrame(g, clipX + x - backOffset, clipY, 0, stage.costIndex);
            }
            int frontWidth = this.gameData.sprites.animations[1].getFrame(stage.rewardId, 0)[4];
            int frontOffset = (frontWidth * 10 + 0) % frontWidth;
            for (int x = 0; x < clipW + frontWidth; x += frontWidth) {
                this.gameData.sprites.drawFrame(g, clipX + x - frontOffset, clipY + 42, 1, stage.rewardId);
            }
            if (screenId == 90) {
                // selectedIndex is taken to be one-based here, since frame selectedIndex - 1 is
                // drawn.
                this.gameData.sprites.drawFrame(g, 120.0F, groundY - 14, 16, selectedIndex - 1);
            } else {
                this.gameData.sprites.drawFrame(g, clipX + clipW - 30, groundY - 9, 11, animTick % this.gameData.sprites.animations[11].getFrameCount());
            }

            // 探検家
            for (int i = 0; i < itemIds.length; i++) {
                Student member = this.gameData.students[itemIds[i]];
                if (screenId == 90) {
                    int frame = animTick / 11 % 2 + 1;
                    this.gameData.drawCharacter(g, 100 - i * 20, clipY + 42 - 7, 15, frame, member.recordId);
                } else {
                    // The group is centered on x = 120 using the assignments length, not itemIds;
                    // with 3 assignments the first sits at 120 - 24 = 96, then 120, then 144.
                    int x = i * 24 + (120 - (this.gameData.members.length - 1) * 24 / 2);
                    this.gameData.drawCharacter(g, x, clipY + 42 - 7, 25, this.gameData.spriteIndex(25, animTick), member.recordId);
                    // The sparkle frame counts down from 4 to 0, changing every 3 ticks.
                    int sparkle = 4 - animTick / 3 % 5;
                    this.gameData.uiSkin.draw(g, x, clipY + 42 - 7, 90, sparkle);
                }
            }
            g.resetClip();
            g.setColor(83, 62, 47);
            g.drawRect(clipX - 1, clipY - 1, clipW + 2, 44.0F);

            // 詳細
            int textY = clipY + 42 + 12;
            if (screenId == 90) {
                g.setColor(60, 100, 200);
                g.drawString(formatLabelPadded("\u300e <0> \u300f", stage.getStageName(selectedIndex)), 120.0F, textY, 2);
                textY += 20;
                g.setColor(30, 30, 30);
                TextBox.drawWrapped(g, getLabel("\u65b0\u3057\u3044\u30b3\u30fc\u30b9\u3092\n\u767a\u898b\u3057\u307e\u3057\u305f\u3002"),
                        panel[9] + 5, textY, panel[10] - 10, 28.0F, Graphics.rgb(37, 35, 54), 4, 34);
            } else {
                g.setColor(30, 30, 30);
                String message = getLabel("\u3055\u3089\u306b\u3001\n\u53c2\u52a0\u8005\u9054\u304c\u81ea\u4fe1\u3092\u4ed8\u3051\u3001\n\u80fd\u529b\u304c\u30a2\u30c3\u30d7\u3057\u307e\u3057\u305f!!");
                float textX = panel[9] + 5;
                textY += 2;
                TextBox.drawWrapped(g, message, textX, textY, panel[10] - 10, 44.0F, Graphics.rgb(37, 35, 54), 4, 34);
            }
            this.gameData.uiSkin.draw(g, panel[7] - 5, panel[2] - 3, 40);
            // Advancing the button and syncing input here keeps the prompt animating and tappable
            // while this result screen waits.
            this.gameData.uiSkin.animations[40].advance();
            InputHandler.registerFullScreen();
        } else if (screenId == 92) {
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u30d0\u30c3\u30af\u30ca\u30f3\u30d0\u30fc"), 8, 24, 21, 4, selectedRow, rows.length);
            int left = panel[9] + 10;
            int headerY = offsetBack(panel[6]);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u30bf\u30a4\u30c8\u30eb"), panel[9] + 10, headerY);
            g.drawString(getLabel("\u8ca9\u58f2\u90e8\u6570"), panel[7] - 10, headerY, 4);
            int y = panel[6] + 9;
            int[] issues = rows[selectedRow];
            int cursorY = 0;
            int cursorX = 0;
            for (int i = 0; i < issues.length; i++) {
                int magazineIndex = issues[i];
                if (i == cursor2) {
                    g.setColor(Game.selectionColor);
                    g.fillRectCorners(panel[9] + 10 - 1, y - 1, panel[7] - 10 + 1, y + 12);
                    cursorX = panel[7] - 15;
                    cursorY = y;
                }
                InputHandler.addRegion(g, 10, left + 15, y, panel[7] - 25, 10, 0x20000 | i);
                if (magazineIndex != -1) {
                    Magazine issue = (Magazine) this.gameData.magazines.elementAt(magazineIndex);
                    this.gameData.drawSlot(g, left, y - 2, issue.authorIndex);
                    g.setColor(30, 30, 30);
                    g.drawString(issue.getLabel(), left + 20, y);
                    g.drawString(formatLabelPadded("<0>\u90e8", formatWithCommas((long) issue.printRun)), panel[7] - 10, y, 4);
                }
                y += 19;
            }
            if (Game.isActive(this)) {
                Animation cursor = this.gameData.uiSkin.animations[3];
                // The cursor is placed from the last selected row seen in the loop; if cursor2
                // matches no row, it is drawn near the origin.
                cursorX += 20;
                cursorY -= 2;
                cursor.draw(g, cursorX, cursorY + 6, this.gameData.uiSkin.images);
            }
            int footerY = offsetForward(panel[8]);
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u904e\u53bb 32\u4f5c\u54c1\u307e\u3067\u8a18\u9332\u3055\u308c\u307e\u3059"), 120.0F, footerY, 2);
        } else if (screenId == 94) {
            // 雑誌情報
            int[] panel = drawPanelWithIndex(g, 218, 186, getLabel("\u96d1\u8a8c\u60c5\u5831"), 8, 24, 21, 4, selectedRow, itemIds.length);
            int left = panel[9] + 10;
            Magazine issue = (Magazine) this.gameData.magazines.elementAt(itemIds[selectedRow]);
            int headerY = offsetBack(panel[6]);
            g.setColor(30, 30, 30);
            g.drawString(issue.getLabel(), panel[9] + 10, headerY);
            g.drawString(formatLabelPadded("<0>\u90e8", formatWithCommas((long) issue.printRun)), panel[7] - 10, headerY, 4);
            int y = panel[6] + 10;
            Stage stage = this.gameData.stages[issue.authorIndex];
            Facility2 theme = this.gameData.facilities2[issue.topicIndex];
            Rank issueRank = this.gameData.ranks[issue.genreIndex];
            if (!isPortrait()) {
                TextBox.drawWrapped(g, issue.note, panel[9] + 5, y - 2, panel[10] - 10, 16.0F, Graphics.rgb(60, 100, 200), 0, 34);
            } else {
                g.setColor(60, 100, 200);
                g.drawString(issue.note, 120.0F, y, 2);
            }
            this.gameData.drawCover(g, panel[9] + 22, panel[6] + 33, issue.getGridCell(), stage.kind, true);
            int infoX = left + 88;
            int stageY = y + 20;
            this.gameData.drawSlot(g, infoX, stageY - 2, stage.recordId);
            g.setColor(30, 30, 30);
            g.drawString(stage.name, infoX + 20, stageY);
            int themeY = stageY + 18;
            this.gameData.uiSkin.draw(g, infoX, themeY - 2, 13, theme.recordId);
            g.setColor(30, 30, 30);
            g.drawString(theme.name, infoX + 20, themeY);
            int rankY = themeY + 18;
            this.gameData.uiSkin.draw(g, infoX, rankY - 2, 13, issueRank.recordId);
            g.setColor(30, 30, 30);
            g.drawString(issueRank.name, infoX + 20, rankY);
            int costY = panel[8] - 37;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5236\u4f5c\u8cbb"), infoX, costY);
            g.setColor(30, 30, 30);
            g.drawString(formatTenThousandDefault((long) issue.extraCounter), panel[7] - 10, costY, 4);
            int salesY = costY + 19;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u58f2\u4e0a\u984d"), infoX, salesY);
            g.setColor(30, 30, 30);
            // Revenue is divided by 10000 before it is formatted, unlike extraCounter, which is
            // passed through as it is.
            g.drawString(formatTenThousandDefault(issue.revenue / 10000L), panel[7] - 10, salesY, 4);
            int adY = salesY - 19;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u5e83\u544a"), left, adY);
            Vector entries = new Vector();
            for (int i = 0; i < issue.pageStats.length; i++) {
                if (issue.pageStats[i][0] != -1) {
                    entries.addElement(this.gameData.cityFacilities[issue.pageStats[i][0]]);
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                // Icons are drawn from right to left, so iterating in reverse puts the first slot
                // leftmost.
                CityFacility sponsor = (CityFacility) entries.elementAt(entries.size() - 1 - i);
                this.gameData.drawFacility(g, infoX - 10 - 16 - i * 17, adY, sponsor, false, false);
            }
            int serialY = adY + 19;
            g.setColor(60, 100, 200);
            g.drawString(getLabel("\u9023\u8f09"), left, serialY);
            entries.removeAllElements();
            for (int i = 0; i < issue.slotIds.length; i++) {
                if (issue.slotIds[i] != -1) {
                    entries.addElement(this.gameData.cityUpgrades[issue.slotIds[i]]);
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                CityUpgrade serial = (CityUpgrade) entries.elementAt(entries.size() - 1 - i);
                this.gameData.drawSerialIcon(g, infoX - 10 - 16 - i * 17 - 1, serialY - 1, serial.recordId);
            }
            int footerY = offsetForward(panel[8]);
            // price packs year * 1000 + month * 10 + week; 2051 gives year 2, month 5 and
            // week 1, shown as year 3, month 6, week 2.
            int year = issue.price / 1000;
            int month = issue.price % 1000 / 10;
            int week = issue.price % 10;
            g.setColor(60, 100, 200);
            g.drawString(formatLabelPadded("\u767a\u58f2 <0>\u5e74 <1>\u6708 <2>\u9031",
                    padLeft(year + 1, 2) + "\t" + padLeft(month + 1, 2) + "\t" + padLeft(week + 1, 1)), panel[9] + 10, footerY);
            g.drawString(getLabel("\u6700\u9ad8"), panel[7] - 10 - 30, footerY, 4);
            g.setColor(30, 30, 30);
            // A best rank of 0 or below means there is no rank, and 100 means out of the ranking.
            // Other values are zero-based and shown plus one.
            if (issue.lastIndex <= 0) {
                g.drawString(getLabel(" --\u4f4d"), panel[7] - 10, footerY, 4);
            } else if (issue.lastIndex == 100) {
                g.drawString(getLabel("\u570f\u5916"), panel[7] - 10, footerY, 4);
            } else {
                g.drawString(formatLabel("<0>\u4f4d", issue.lastIndex + 1), panel[7] - 10, footerY, 4);
            }
        }
    }

    public int variant;

    private boolean[][] flagA;

    public int subMode;


    private boolean updateSecondaryScreens() {
        if (screenId == 82) {
            if (pendingRequest != null) {
                // Result 0 is the first choice of the yes/no confirm; any other result drops the
                // sub menu without spending.
                if (pendingRequest.lastResult == 0) {
                    Research research = this.gameData.items[itemIds[cursor2]];
                    // Cost type 0 is paid in money and any other type in knowledge, matching the
                    // checks made before the confirm was shown.
                    if (research.getStatus() == 0) {
                        this.gameData.spend((long) research.getTimer(), 3);
                    } else {
                        this.gameData.spendKnowledge(research.getTimer());
                    }
                    int[] counts = this.gameData.researchCounts();
                    // Progress restarts at zero; the in-progress popup shows progress * 100 /
                    // duration as a percentage.
                    research.countA = 0;
                    // Duration grows with the number already running: with 2 running it is 2 * 97
                    // + 200 = 394.
                    research.countB = counts[1] * 97 + 200;
                    research.setState(2);
                    this.gameData.record.ints[44]++;
                    this.gameData.showMessage(238, research.name);
                }
                pendingRequest = null;
            }
            moveSelection(itemIds.length, 5);
            if (spriteLoader.isPressed(1048576)) {
                Research research = this.gameData.items[itemIds[cursor2]];
                int[] counts = this.gameData.researchCounts();
                if (research.state == 2) {
                    return startScene(formatLabel("\u7814\u7a76\u3092 <0>% \u9032\u884c\u4e2d\u3067\u3059", research.countA * 100 / research.countB));
                }
                // counts[1] is the number of researches already running; a new one may start only
                // while it is below Game.researchLimit().
                int running = counts[1];
                if (running >= Game.researchLimit()) {
                    return startScene(getLabel("\u4eca\u306e\u7814\u7a76\u304c\u7d42\u308f\u308b\u307e\u3067\n\u66ab\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"));
                }
                int cost = research.getTimer();
                // Money research checks canAfford, knowledge research checks record value 15
                // against knowledgeCost; either passes to a yes/no confirm whose answer is handled
                // when the sub menu returns.
                return research.getStatus() == 0
                        ? !this.gameData.canAfford((long) cost)
                        ? startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"))
                        : startSceneWith(formatLabelPadded("<0>\u3092\u6d88\u8cbb\u3057\u3066\u3001\n\u7814\u7a76\u3092\u958b\u59cb\u3057\u307e\u3059",
                        formatTenThousandDefault((long) cost)), getLabel("\u306f\u3044\t\u3044\u3044\u3048"))
                        : this.gameData.record.ints[15] < research.getTimer()
                        ? startScene(formatLabelPadded("<0>\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059",
                        "\u77e5\u8b58\uff83\uff9e\uff70\uff80"))
                        : startSceneWith(formatLabelPadded("<0>\u3092\u6d88\u8cbb\u3057\u3066\u3001\n\u7814\u7a76\u3092\u958b\u59cb\u3057\u307e\u3059",
                        "\u77e5\u8b58\uff83\uff9e\uff70\uff80"),
                        getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
            }
            if (Game.isCommand(3)) {
                return cancel();
            }
        } else if (screenId == 79) {
            moveSelection(itemIds.length, 6);
            if (spriteLoader.isPressed(1048576)) {
                CityQuest expedition = this.gameData.recruits[itemIds[cursor2]];
                if (!this.gameData.canAfford((long) expedition.interval)) {
                    return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                }
                // Money is spent before the scene starts, and a failure in triggerEvent is
                // swallowed, so the cost stays spent and the notice still shows.
                this.gameData.spend((long) expedition.interval, 4);
                this.gameData.record.ints[41] = expedition.recordId;
                this.gameData.record.ints[42] = 0;
                // The expedition runs for 160 units per day, so a 3 day expedition stores 480;
                // value 42 is its elapsed count, reset to 0.
                this.gameData.record.ints[43] = expedition.period * 160;
                try {
                    this.gameData.triggerEvent(expedition.rewardTable, true, expedition.name, null, 0);
                } catch (Exception ignored) {}
                this.gameData.showMessage(358);
                return cancel();
            }
            if (Game.isCommand(3)) {
                return cancel();
            }
        } else if (screenId == 83) {
            if (pendingRequest != null) {
                // Any result other than -1 from the child closes this screen with result 1 as
                // well; -1 means the child was backed out of, so this screen stays open.
                if (pendingRequest.lastResult != -1) {
                    return finishWithResult(1);
                }
                pendingRequest = null;
            }
            if (modes != null) {
                if (spriteLoader.isRepeat(131072)) {
                    scrollOffset = Game.clampMin(scrollOffset - 1, 0);
                } else if (spriteLoader.isRepeat(524288)) {
                    scrollOffset = Game.clampMax(scrollOffset + 1, modes.length - 1);
                }
            }
            if (spriteLoader.isRepeat(65536)) {
                // Adding itemIds.length before the modulo keeps the index from going negative, so
                // the selection wraps from 0 to the last entry.
                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
            } else if (spriteLoader.isRepeat(262144)) {
                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
            }
            if (spriteLoader.isPressed(1048576)) {
                // Category 6 goes on to a job choice, category 10 is used here directly, and every
                // other kind charges its knowledge cost now and opens screen 85.
                if (item.category == 6) {
                    pendingRequest = new MenuScreen(84);
                    pendingRequest.currentEntry = this.gameData.students[itemIds[selectedRow]];
                    pendingRequest.item = item;
                    return open(pendingRequest);
                }
                if (item.category != 10) {
                    if (item.getTimer() > 0) {
                        if (this.gameData.record.ints[15] < item.getTimer()) {
                            return startScene(formatLabelPadded("<0>\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059",
                                    "\u77e5\u8b58\uff83\uff9e\uff70\uff80"));
                        }
                        // Knowledge is taken before the child opens, so backing out of screen 85
                        // does not return it.
                        this.gameData.spendKnowledge(item.getTimer());
                    }
                    pendingRequest = new MenuScreen(85);
                    pendingRequest.magazine = this.gameData.magazine;
                    pendingRequest.currentEntry = this.gameData.students[itemIds[selectedRow]];
                    pendingRequest.item = item;
                    return open(pendingRequest);
                }
                Student student = this.gameData.students[itemIds[selectedRow]];
                // Category 10 is used up only when the student's value 0 is below 30; otherwise the
                // press does nothing and the screen stays open.
                if (student.calcValue(0) < 30) {
                    item.addCount(-1);
                    this.gameData.record.ints[6] = student.recordId;
                    student.itemUses[0]++;
                    this.gameData.showMessage(332, student.name);
                    return cancel();
                }
            } else {
                if (Game.isCommand(3)) {
                    return cancel();
                }
            }
        } else if (screenId == 84) {
            moveSelection(itemIds.length, 6);
            if (spriteLoader.isPressed(1048576)) {
                // An id of -1 marks an empty cell; confirming it is ignored.
                if (itemIds[cursor2] == -1) {
                    return true;
                }
                Expedition course = this.gameData.jobs[itemIds[cursor2]];
                currentEntry.selectedIndex = course.recordId;
                // The new job's level is only raised from 0 to 1, so a higher existing level is kept.
                if (currentEntry.counts[course.recordId] == 0) {
                    currentEntry.counts[course.recordId] = 1;
                }
                this.gameData.record.ints[6] = currentEntry.recordId;
                this.gameData.showMessage(196, course.name);
                item.addCount(-1);
                return finishWithResult(1);
            }
            if (Game.isCommand(3)) {
                return cancel();
            }
        } else if (screenId == 86) {
            int previous = selectedRow;
            if (spriteLoader.isRepeat(65536)) {
                selectedRow = (selectedRow - 1 + 3) % 3;
            } else if (spriteLoader.isRepeat(262144)) {
                selectedRow = (selectedRow + 1 + 3) % 3;
            }
            // Moving back onto tab 0 clears the chosen facility.
            if (previous != selectedRow && selectedRow == 0) {
                facility = null;
            }
            if (selectedRow == 2) {
                if (spriteLoader.isRepeat(131072)) {
                    scrollOffset = (scrollOffset - 1 + 2) % 2;
                } else if (spriteLoader.isRepeat(524288)) {
                    scrollOffset = (scrollOffset + 1 + 2) % 2;
                }
            }
            if (spriteLoader.isPressed(1048576)) {
                return cancel();
            }
            if (Game.isCommand(3)) {
                return cancel();
            }
        } else if (screenId == 88) {
            if (spriteLoader.isRepeat(65536)) {
                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
            }
            if (spriteLoader.isRepeat(262144)) {
                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
            }
            if (spriteLoader.isPressed(1048576)) {
                CityFacility stage = this.gameData.cityFacilities[itemIds[selectedRow]];
                // Choosing the current sponsor closes with -99 so the caller can tell it apart from
                // a real sponsor id.
                return stage == facility ? finishWithResult(-99)
                        : !this.gameData.canAfford((long) stage.upkeep)
                        ? startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093")) : finishWithResult(stage.recordId);
            }
            if (Game.isCommand(3)) {
                return cancel();
            }
        } else if (screenId == 89) {
            if (spriteLoader.isRepeat(65536)) {
                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
            }
            if (spriteLoader.isRepeat(262144)) {
                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
            }
            if (!spriteLoader.isPressed(1048576)) {
                if (Game.isCommand(3)) {
                    return cancel();
                }
            }
        } else if (screenId == 90) {
            if (spriteLoader.isPressed(1048576)) {
                return cancel();
            }
        } else if (screenId == 91) {
            if (spriteLoader.isPressed(1048576)) {
                // Each row of rows is added stat by stat to the student at the same index of
                // itemIds, so rows must be at least as long as itemIds.
                for (int i = 0; i < itemIds.length; i++) {
                    Student student = this.gameData.students[itemIds[i]];
                    for (int j = 0; j < rows[i].length; j++) {
                        student.extras[j] += rows[i][j];
                    }
                    student.bonus++;
                }
                return cancel();
            }
        } else if (screenId == 92) {
            if (pendingRequest != null) {
                // Put the cursor on the cell that holds the entry chosen in the sub menu
                int chosenId = pendingRequest.itemIds[pendingRequest.selectedRow];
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
                            selectedRow = row;
                            cursor2 = column;
                            break;
                        }
                        column++;
                    }
                    break;
                }
                pendingRequest = null;
            }
            if (spriteLoader.isRepeat(65536)) {
                selectedRow = (selectedRow - 1 + rows.length) % rows.length;
            }
            if (spriteLoader.isRepeat(262144)) {
                selectedRow = (selectedRow + 1 + rows.length) % rows.length;
            }
            int[] row = rows[selectedRow];
            if (spriteLoader.isRepeat(131072)) {
                cursor2 = (cursor2 - 1 + row.length) % row.length;
            } else if (spriteLoader.isRepeat(524288)) {
                cursor2 = (cursor2 + 1 + row.length) % row.length;
            }
            if (spriteLoader.isPressed(1048576)) {
                if (row[cursor2] != -1) {
                    pendingRequest = new MenuScreen(94);
                    pendingRequest.itemIds = itemIds;
                    pendingRequest.selectedRow = MathUtils.indexOf(itemIds, row[cursor2]);
                    // The entry may be missing from itemIds, in which case the child starts on its
                    // first entry.
                    if (pendingRequest.selectedRow == -1) {
                        pendingRequest.selectedRow = 0;
                    }
                    return open(pendingRequest);
                }
            } else {
                if (Game.isCommand(3)) {
                    return cancel();
                }
            }
        } else if (screenId == 93) {
            int[] choice = updateChoice();
            if (choice != null) {
                int action = choice[0];
                // Each action opens its next screen before this one closes, so the new screen is
                // placed while this one is still on the stack.
                if (action == 34) {
                    this.gameData.showMessage(292);
                    MenuScreen next = new MenuScreen(20);
                    next.variant = 1;
                    open(next);
                    return cancel();
                }
                if (action == 35) {
                    open(new MenuScreen(69));
                    return cancel();
                }
            }
        } else if (screenId == 94) {
            if (spriteLoader.isRepeat(65536)) {
                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
            }
            if (spriteLoader.isRepeat(262144)) {
                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
            }
            if (spriteLoader.isPressed(1048576)) {
                return cancel();
            }
            if (Game.isCommand(3)) {
                return cancel();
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
        this.loop.requestRedraw();
        if (spriteLoader.isRepeat(131072)) {
            cursor2 = (cursor2 + entries.length - 1) % entries.length;
        }
        if (spriteLoader.isRepeat(524288)) {
            cursor2 = (cursor2 + 1) % entries.length;
        }
        // True for screen 2, or when opened directly above a screen 2
        boolean chained;
        if (screenId == 2) {
            chained = true;
        } else {
            int index = this.loop.indexOf(this);
            if (index > 0) {
                GameLoop loop = this.loop;
                index--;
                Task below = loop.getTask(index);
                // A screen 2 directly below also lets the right and left keys confirm and cancel,
                // so nested menus act like one.
                if (below.getPriority() == 4 && ((MenuScreen) below).screenId == 2) {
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
        if (!spriteLoader.isPressed(1048576) && !(spriteLoader.isPressed(262144) & chained)) {
            if (!Game.isCommand(3) && (!chained || !spriteLoader.isPressed(65536))) {
                if (Game.isCommand(11)) {
                    SoundPlayer.getInstance().playSample(SoundIds.ALERT);
                }
            } else {
                lastResult = -1;
                cancel();
            }
            choice = null;
        } else {
            blinkCount = 3;
            this.loop.requestRedraw();
            choice = entries[cursor2];
        }
        return choice;
    }


    /** Picks the soft key labels for the current screen. */
    private void updateSoftKeys() {
        int rightKey = 0;
        int leftKey = layoutTable[screenId][0];
        int defaultRightKey = layoutTable[screenId][1];
        if (isRepeating()) {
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
        if (screenId == 81 && gameData.items[itemIds[selectedRow]].category == 11) {
            if (loop.getCurrentTask() != null) {
                leftKey = 38;
            }
        }
        show(Game.labels[leftKey], Game.labels[rightKey]);
    }


    /** Builds the two rows of available business plans (zones), sorted by id. */
    private void buildEventRows() {
        Vector candidates = new Vector<>();
        for (int i = 0; i < gameData.zones.length; i++) {
            CityZone event = gameData.zones[i];
            int available;
            // Status 1, 2 and 3 can be listed; flag 4 (a merger) also needs a neighbour town that
            // can merge and flag 8 (an exchange) one whose friendship still grows.
            if (event.state != 1 && event.state != 3 && event.state != 2) {
                available = 0;
            } else {
                available = 1;
            }
            if (available != 0) {
                if (event.hasFlag(4)) {
                    int count = 0;
                    for (int j = 0; j < gameData.plots.length; j++) {
                        if (gameData.plots[j].isRipe()) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        available = 0;
                    }
                }
                if (event.hasFlag(8)) {
                    int count = 0;
                    for (int j = 0; j < gameData.plots.length; j++) {
                        if (gameData.plots[j].isGrowing()) {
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
            CityZone event = gameData.zones[indices[i]];
            sortKeys[i] = event.recordId;
            if (event.state == 2) {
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
                CityZone event = gameData.zones[indices[j]];
                int open;
                if (event.state != 1 && event.state != 2) {
                    open = 0;
                } else {
                    open = 1;
                }
                // Row 0 holds status 1 and 2 events, row 1 the remaining status 3 events.
                if (row == 0 && open != 0 || row == 1 && open == 0) {
                    rowIds.addElement(new Integer(event.recordId));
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
            if (student.state == 2 && !student.isMaxed(student.selectedIndex)) {
                allDead = true;
                break;
            }
        }
        return allDead;
    }


    @Override
    public final int readSetting(int key, int arg) {
        int value = 1;
        // The upper bits of the key pick the value kind; the low 16 bits are dropped.
        int type = ~0xffff & key;
        switch (type) {
            case 131072:
                value = cursor2;
                break;
            case 262144:
                value = scrollOffset;
                break;
            case 851968:
                value = actionState;
                break;
            case 917504:
                if (!gameData.awardScreen.visible) {
                    value = 0;
                }
                break;
            case 1048576:
                // Both cursor coordinates are cast to byte, so each must fit in a byte to survive
                // packing.
                value = BitUtil.toShort((byte) cursorPos[0], (byte) cursorPos[1]);
                break;
            default:
                value = super.readSetting(type, arg);
                break;
        }
        return value;
    }


    @Override
    public final void render(Graphics g) {
        super.render(g);
        if (screenId == 2 || parent != null) {
            // Use tighter rows when the menu would not fit on the screen
            int height = uiManager.getHeight();
            int available = spriteCache.getState() == 2 ? height - (spriteCache.getHeight() * 44 / uiManager.getPixelHeight() + 10) : height;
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
        if (loop.getTask(0) == gameData.awardScreen) {
            y += layoutTable[screenId][2];
        }
        // Center the 240x240 layout on larger screens
        if (uiManager.getWidth() > 240 || uiManager.getHeight() > 240) {
            int baseType = loop.getTask(0).getPriority();
            if (baseType != 2 || !isRepeating()) {
                if (baseType == 1 && screenId == 8) {
                    x += (uiManager.getWidth() - 240) / 2;
                    if (uiManager.getHeight() > 240) {
                        y += 35 - Game.clamp(310 - uiManager.getHeight(), 0, 10);
                    }
                } else if (baseType == 1 && uiManager.getHeight() > 240) {
                    y += 40;
                } else if (screenId == 11) {
                    x += (uiManager.getWidth() - 240) / 2;
                    y += (uiManager.getHeight() - 240) / 2;
                    // If the centered menu would run off the bottom, it is placed by a 216 pixel
                    // height instead.
                    if (y + 213 >= uiManager.getHeight()) {
                        y = (uiManager.getHeight() - 216) / 2;
                    }
                } else {
                    x += (uiManager.getWidth() - 240) / 2;
                    y += (uiManager.getHeight() - 240) / 2;
                }
            }
        }
        g.beginFrame(true, 48, 48);
        g.translate(x, y);
        try {
            drawScreen(g);
        } finally {
            // The translation is undone in finally so a failed draw does not shift later drawing.
            g.translate(0, 0);
            g.restore();
            // Redraws keep being requested for 500 ms after a tap so its feedback can animate.
            if (lastTapTime != 0L && System.currentTimeMillis() - lastTapTime < 500L) {
                loop.requestRedraw();
            }
        }
    }

    public int secondaryIndex;

    public int publishMode;

    public int cursorX;

    public int amount;

    public Party party;

    public int frameCount = 0;


    @Override
    public final boolean update() throws IOException {
        super.update();
        // Reset on every update; only the branches that need a page index set it again below.
        this.pageIndex = -1;
        stateTick = 0;
        new Vector();
        if (screenId == 2) {
            int[] values = gameData.record.ints;
            entries = null;
            gameData.researchCounts();
            // The second argument of addRoute is an enabled flag, 1 or 0, so a route can be listed
            // but unavailable.
            addRoute(18, 1);
            addRoute(10, 1);
            // This route is enabled only when no exploration runs and progress slot 66 is
            // zero or below.
            addRoute(25, (gameData.mode == 0 && gameData.record.ints[66] <= 0) ? 1 : 0);
            addRoute(21, 1);
            if (gameData.hasFlag(4)) {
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
            if (gameData.hasFlag(8)) {
                addRoute(33, 1);
            }
            int specialCount = 0;
            for (int i = 0; i < gameData.magazines.size(); i = i + 1) {
                if (((Magazine) gameData.magazines.elementAt(i)).isSpecialKind()) {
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
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                if (gameData.students[i].state == 2) {
                    anyStudent = 1;
                    anyUser = 1;
                    anyActive = 1;
                }
            }
            addRoute(16, anyActive != 0 ? 1 : 0);
            addRoute(17, anyUser != 0 ? 1 : 0);
            addRoute(11, gameData.record.ints[41] == -1 ? 1 : 0);
            addRoute(12, anyStudent != 0 ? 1 : 0);
        } else if (screenId == 3) {
            if (gameData.isMagazineActive()) {
                addRoute(32, 1);
            } else {
                // While a project is active, route 32 replaces route 15 and route 24 is disabled.
                addRoute(15, hasIdleUnit() ? 1 : 0);
            }
            addRoute(24, (gameData.isMagazineActive()) ? 0 : 1);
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
            while (researchIndex < gameData.items.length) {
                Research research = gameData.items[researchIndex];
                if (research.hasFlag(2) && research.getRemaining() > 0) {
                    hasResearch = true;
                    break;
                }
                researchIndex = researchIndex + 1;
            }
            int[] pendingCounts = gameData.researchCounts();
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
            textBox.setText(gameData.helpLines[selectedRow]);
            textBox.layout();
            widgets = new SpriteSet[8];
            assignments = new int[]{7};
            loadImage(0);
        } else if (screenId == 11) {
            this.selectedIndex = gameData.record.ints[8];
        } else if (screenId == 13) {
            setupChoices(getLabel("ゲームセーブ中"), "");
        } else if (screenId == 16) {
            long[] allValues = new long[12];
            bonusLabels = new String[12];
            limits = new long[12];
            bonusValues2 = new long[12];
            long sum = 0L;
            for (int i = 0; i < gameData.banks.length; i = i + 1) {
                Facility facility = gameData.banks[i];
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
            allValues[0] = gameData.record.longs[0];
            allValues[1] = sum;
            allValues[2] = gameData.record.ints[15];
            allValues[3] = MathUtils.sum(gameData.stats);
            for (int i = 0; i < gameData.missions.length; i = i + 1) {
                if (gameData.missions[i].progress > 0) {
                    allValues[4] = allValues[4] + 1L;
                }
            }
            allValues[6] = gameData.record.ints[60];
            for (int i = 0; i < gameData.facilities2.length; i = i + 1) {
                if (gameData.facilities2[i].state == 1) {
                    allValues[7] = allValues[7] + 1L;
                }
            }
            for (int i = 0; i < gameData.stages.length; i = i + 1) {
                if (gameData.stages[i].state == 1) {
                    allValues[8] = allValues[8] + 1L;
                }
            }
            for (int i = 0; i < gameData.cityFacilities.length; i = i + 1) {
                if (gameData.cityFacilities[i].state == 1) {
                    allValues[10] = allValues[10] + ((long) gameData.cityFacilities[i].level);
                }
            }
            allValues[9] = gameData.town.rating;
            for (int i = 0; i < allValues.length; i = i + 1) {
                // The cast truncates toward zero. For example, 1000 in slot 1 times -0.05 gives
                // -50, a penalty, and 12345 times 0.03 gives 370.
                limits[i] = (int) (allValues[i] * scoreWeights[i]);
            }
            // slots 5 and 11 hold the subtotals of the weighted values before them
            for (int i = 0; i < columnCounts[0] - 1; i = i + 1) {
                if (i != 5 && i != 11) {
                    allValues[5] = allValues[5] + limits[i];
                }
            }
            // The subtotal lives in both arrays, so the grand total loop can read it from limits.
            limits[5] = allValues[5];
            // This runs to slot 10 and skips slot 5, so the grand total adds the weighted slots
            // directly and does not count the first subtotal twice.
            for (int i = 0; i < columnCounts[1] - 1; i = i + 1) {
                if (i != 5 && i != 11) {
                    allValues[11] = allValues[11] + limits[i];
                }
            }
            limits[11] = allValues[11];
            // The first two slots are formatted in units of ten thousand; all others use comma
            // grouping.
            for (int i = 0; i < limits.length; i = i + 1) {
                if (i == 0) {
                    bonusLabels[i] = StringUtil.replaceAll(summaryLabels[i], "<0>", formatTenThousandDefault(allValues[i]));
                } else if (i == 1) {
                    bonusLabels[i] = StringUtil.replaceAll(summaryLabels[i], "<0>", formatTenThousandDefault(allValues[i]));
                } else {
                    bonusLabels[i] = StringUtil.replaceAll(summaryLabels[i], "<0>", formatWithCommas(allValues[i]));
                }
            }
        } else if (screenId == 10) {
            widgets = new SpriteSet[8];
            loadImage(0);
        } else if (screenId == 23) {
            // The list is built only once. If the caller already supplied itemIds, it is kept.
            if (itemIds == null) {
                Vector selectedStudents = new Vector();
                for (int i = 0; i < gameData.students.length; i = i + 1) {
                    if (gameData.students[i].state == 2) {
                        selectedStudents.addElement(new Integer(i));
                    }
                }
                itemIds = MathUtils.toIntArray(selectedStudents);
            }
            // This places the cursor on the current student when that student is in the list.
            // Otherwise the cursor keeps its earlier value.
            if (currentEntry != null) {
                for (int i = 0; i < itemIds.length; i = i + 1) {
                    if (currentEntry.recordId == itemIds[i]) {
                        cursor2 = i;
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
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                Student student = gameData.students[i];
                // Candidates are students in state 1 with flag 8, or students in state 2 with no
                // bonus link.
                if ((student.state == 1 && student.hasFlag(8)) || (student.state == 2 && !student.pending)) {
                    candidates.addElement(new Integer(i));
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
            MathUtils.prepend(bonusTarget, currentEntry.recordId);
            itemIds = new int[20];
            levels = new int[3];
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 2});
            bonuses = new Vector();
            rowList = new Vector();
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
            int bonusType = bonusTarget[1] == currentEntry.recordId ? 1 : 0;
            if (bonusTarget[1] == currentEntry.recordId && bonusTarget[2] == currentEntry.recordId) {
                bonusType = 2;
            }
            if (bonusTarget[1] != currentEntry.recordId && bonusTarget[2] == currentEntry.recordId) {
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
            gameData.record.ints[6] = currentEntry.recordId;
            if (screenId == 32) {
                gameData.showMessage(messageVariant + 205, gameData.stages[magazine.authorIndex].name + "\t" + gameData.facilities2[magazine.topicIndex].name + "\t" + gameData.ranks[magazine.genreIndex].name);
            } else if (screenId == 33) {
                gameData.showMessage(messageVariant + 210, gameData.stages[magazine.authorIndex].name + "\t" + gameData.facilities2[magazine.topicIndex].name + "\t" + gameData.ranks[magazine.genreIndex].name);
            }
            // publishMode 1 adds one extra message with the student's name.
            if (publishMode == 1) {
                gameData.showMessage(352, currentEntry.name);
            }
            stateTick = -4;
        } else if (screenId == 35) {
            if (itemIds == null) {
                itemIds = new int[10];
                for (int i = 0; i < itemIds.length; i = i + 1) {
                    if (MathUtils.randomInt(2) == 0) {
                        itemIds[i] = MathUtils.randomInt(15) + 2;
                    }
                }
            }
            for (int i = 0; i < itemIds.length; i = i + 1) {
                // Each stat change is clamped so the stat stays between 0 and 999 after it is
                // applied.
                itemIds[i] = Game.clamp(itemIds[i], -gameData.stats[i], 999 - gameData.stats[i]);
            }
        } else if (screenId == 25) {
            Vector activeMembers = new Vector();
            for (int i = 0; i < gameData.events.length; i = i + 1) {
                if (gameData.events[i].state == 1) {
                    activeMembers.addElement(new Integer(i));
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
            changedFlags = new boolean[gameData.events.length];
        } else if (screenId == 26 || screenId == 28) {
            stateTick = 0;
            if (screenId == 26) {
                int forceSuccess;
                // A guaranteed success needs a positive weight and a rank above 0. Then it comes
                // from progress slot 29 reaching 2 or from a roll under successRate.
                if (training.weight > 0 && currentEntry.rank > 0) {
                    forceSuccess = gameData.record.ints[29] == 2 ? 1 : 0;
                    int successRate = training.maxCount;
                    if (MathUtils.randomInt(100) < successRate) {
                        forceSuccess = 1;
                    }
                } else {
                    forceSuccess = 0;
                }
                rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{4, 5});
                boolean bigJump = false;
                for (int i = 0; i < training.effectTable.length; i = i + 1) {
                    int attrIndex = Event.effectIds[i];
                    int[] effectEntry = training.effectTable[i];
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
                    rows[i][3] = Game.clamp(modified, -baseline, 999 - baseline);
                }
                // A big jump doubles every gain, resets the miss counter in slot 30, sets active,
                // and lowers rank by one but not below 0.
                if (bigJump) {
                    for (int i = 0; i < rows.length; i = i + 1) {
                        if (rows[i][3] > 0) {
                            rows[i][3] = rows[i][3] * 2;
                        }
                    }
                    gameData.record.ints[30] = 0;
                    active = true;
                    currentEntry.rank = Game.max(currentEntry.rank - 1, 0);
                } else {
                    gameData.record.ints[30] = gameData.record.ints[30] + 1;
                }
                // apply the changes temporarily to read the resulting values, then restore
                int[] undoSnapshot = MathUtils.copy(currentEntry.scores);
                for (int i = 0; i < training.effectTable.length; i = i + 1) {
                    int attr = Event.effectIds[i];
                    rows[i][4] = currentEntry.calcValue(attr);
                    rows[i][0] = rows[i][4];
                    currentEntry.scores[attr] = currentEntry.scores[attr] + rows[i][3];
                    rows[i][2] = currentEntry.calcValue(attr);
                    rows[i][1] = rows[i][2] - rows[i][0];
                }
                // This restores the scores; the screen only previews the change.
                System.arraycopy(undoSnapshot, 0, currentEntry.scores, 0, undoSnapshot.length);
                amount = 0;
                // A negative weight is shown as a positive cost.
                if (training.weight < 0) {
                    amount = -training.weight;
                }
                if (training.weight > 0) {
                    // Saturates one below Integer.MAX_VALUE so the counter cannot overflow.
                    gameData.record.ints[29] = Game.min(gameData.record.ints[29] + 1, 2147483646);
                }
                gameData.record.ints[6] = currentEntry.recordId;
                gameData.showMessage(301);
            } else if (screenId == 28) {
                Expedition expedition = currentEntry.getSelected();
                int duration = currentEntry.getSelectedCount();
                rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{Student.stepValues.length, 4});
                for (int i = 0; i < Student.stepValues.length; i = i + 1) {
                    int attr = Student.stepValues[i];
                    // The rule row is chosen by duration, so duration must be at least 1.
                    rows[i][3] = expedition.rules[duration - 1][attr];
                }
                int[] undoSnapshot2 = MathUtils.copy(currentEntry.scores);
                for (int i = 0; i < Student.stepValues.length; i = i + 1) {
                    int attr = Student.stepValues[i];
                    rows[i][0] = currentEntry.calcValue(attr);
                    currentEntry.scores[attr] = currentEntry.scores[attr] + rows[i][3];
                    rows[i][2] = currentEntry.calcValue(attr);
                    rows[i][1] = rows[i][2] - rows[i][0];
                }
                System.arraycopy(undoSnapshot2, 0, currentEntry.scores, 0, undoSnapshot2.length);
                // The discounted amount is rounded down to tens. For example, 1234 at 90 gives
                // 1110.
                amount = (((currentEntry.amount * currentEntry.calcDiscount()) / 100) / 10) * 10;
            }
            actionCode = 0;
            // actionCode counts only the rows whose shown value actually changes.
            for (int i = 0; i < rows.length; i = i + 1) {
                if (rows[i][1] != 0) {
                    actionCode = actionCode + 1;
                }
            }
        } else if (screenId == 36) {
            rows = new int[2][];
            rows[0] = MathUtils.copy(gameData.adSlots);
            rows[1] = MathUtils.copy(gameData.serialSlots);
            Vector stageOpen = new Vector();
            for (int stage = 0; stage < rows.length; stage = stage + 1) {
                for (int i = 0; i < rows[stage].length; i = i + 1) {
                    // The key is list * 100 + index, which requires fewer than 100 entries per
                    // list to stay unambiguous.
                    stageOpen.addElement(new Integer((stage * 100) + i));
                }
            }
            itemIds = MathUtils.toIntArray(stageOpen);
            cursor2 = 0;
            if (!gameData.hasFlag(334)) {
                gameData.showMessage(334);
            }
        } else if (screenId == 38 || screenId == 40 || screenId == 39 || screenId == 41 || screenId == 42 || screenId == 47 || screenId == 45 || screenId == 43 || screenId == 46) {
            widgets = new SpriteSet[8];
            assignments = new int[]{2};
            loadImage(0);
            this.pageIndex = 8;
        } else if (screenId == 44) {
            widgets = new SpriteSet[8];
            assignments = new int[]{6};
            loadImage(0);
            this.pageIndex = 8;
        } else if (screenId == 48) {
            Town town = gameData.town;
            selectedRow = 0;
            phase = 0;
            Vector graphEntries = new Vector();
            town.recordRank();
            graphEntries.addElement(new Object[]{new Integer(0), null});
            // show at most the last ten history records, starting on an even index
            this.selectedIndex = Game.max((town.history.size() - 10 + 1) / 2 * 2, 0);
            count = 0;
            for (int i = this.selectedIndex; i < town.history.size(); i = i + 1) {
                int[] rec = (int[]) town.history.elementAt(i);
                if (count < rec[1]) {
                    count = rec[1];
                }
            }
            for (int i = 0; i < gameData.plots.length; i = i + 1) {
                Plot plot = gameData.plots[i];
                if (plot.age > 0) {
                    int[][] parsed = (int[][]) Array.newInstance(Integer.TYPE, new int[]{gameData.badges.length + 1, 3});
                    parsed[0][0] = plot.recordId;
                    // Both columns start at the friendship the town's visits earned; the stat rows
                    // start at zero.
                    parsed[0][1] = parsed[0][2] = plot.computeHarvest();
                    for (int j = 0; j < gameData.badges.length; j = j + 1) {
                        parsed[j + 1][0] = j;
                        parsed[j + 1][2] = 0;
                        parsed[j + 1][1] = 0;
                    }
                    graphEntries.addElement(new Object[]{new Integer(1), parsed});
                }
            }
            modes = new int[graphEntries.size()];
            adSlots = new int[graphEntries.size()][][];
            for (int i = 0; i < graphEntries.size(); i = i + 1) {
                Object[] wrapped = (Object[]) graphEntries.elementAt(i);
                // Entry 0 is always a mode-0 header with no data; each visiting partner adds a
                // mode-1 graph.
                modes[i] = (Integer) wrapped[0];
                adSlots[i] = (int[][]) wrapped[1];
            }
        } else if (screenId == 49) {
            area = gameData.getCurrentStage();
            int districtIndex = gameData.record.ints[33];
            // -1 in progress slot 33 or 34 means no choice was stored, so the first entry with
            // flag 2 is used.
            if (districtIndex == -1) {
                for (int i = 0; i < gameData.facilities2.length; i = i + 1) {
                    if (gameData.facilities2[i].hasFlag(2)) {
                        districtIndex = i;
                        break;
                    }
                }
            }
            theme = gameData.facilities2[districtIndex];
            int agencyIndex = gameData.record.ints[34];
            if (agencyIndex == -1) {
                for (int i = 0; i < gameData.ranks.length; i = i + 1) {
                    if (gameData.ranks[i].hasFlag(2)) {
                        agencyIndex = i;
                        break;
                    }
                }
            }
            rank = gameData.ranks[agencyIndex];
            if (gameData.record.ints[81] == 1) {
                gameData.record.ints[81] = 0;
                // The flag in slot 81 is one-shot. Message 336 is then shown once, or on every
                // visit while slot 24 is zero.
                if (gameData.record.ints[24] != 0 && !gameData.hasFlag(336)) {
                    gameData.showMessage(336);
                }
            }
            if (gameData.record.ints[24] == 0) {
                gameData.showMessage(336);
            }
        } else if (screenId == 50 || screenId == 51) {
            if (magazine == null) {
                magazine = gameData.magazine;
            }
            // Five rows in total (four page stats plus the header) shift the vertical offset up by
            // 13.
            if (magazine.pageStats.length + 1 == 5) {
                countB -= 13;
            }
            Vector layoutRows = new Vector();
            // The first row is a header. Slot rows (type 2) come next, then page rows (type 1),
            // each with its own running position in column 2.
            layoutRows.addElement(new int[]{0, 0, 0});
            int slotCount = 0;
            for (int i = 0; i < magazine.slotIds.length; i = i + 1) {
                if (magazine.slotIds[i] != -1) {
                    int[] row = new int[3];
                    row[0] = 2;
                    row[1] = i;
                    row[2] = slotCount;
                    layoutRows.addElement(row);
                    slotCount = slotCount + 1;
                }
            }
            int pageCount = 0;
            for (int i = 0; i < magazine.pageStats.length; i = i + 1) {
                if (magazine.pageStats[i][0] != -1) {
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
            for (int i = 0; i < gameData.stages.length; i = i + 1) {
                if (gameData.stages[i].state == 1) {
                    history2.addElement(new Integer(i));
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
                if (area != null && area.recordId == history2Ids[pass2]) {
                    selectedRow = row2;
                    cursor2 = col2;
                }
            }
            changedFlags = new boolean[gameData.stages.length];
        } else if (screenId == 53) {
            Vector unlocked = new Vector();
            for (int i = 0; i < gameData.facilities2.length; i = i + 1) {
                if (gameData.facilities2[i].state == 1) {
                    unlocked.addElement(new Integer(i));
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
                if (theme != null && valid == theme.recordId) {
                    selectedRow = row3;
                    cursor2 = col3;
                }
            }
            changedFlags = new boolean[gameData.facilities2.length];
        } else if (screenId == 54) {
            Vector shopOpen = new Vector();
            for (int i = 0; i < gameData.ranks.length; i = i + 1) {
                if (gameData.ranks[i].state == 1) {
                    shopOpen.addElement(new Integer(i));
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
                if (rank != null && valid2 == rank.recordId) {
                    selectedRow = row4;
                    cursor2 = col4;
                }
            }
            changedFlags = new boolean[gameData.ranks.length];
        } else if (screenId == 55) {
            Vector handling = new Vector();
            for (int i = 0; i < gameData.cityEvents.length; i = i + 1) {
                if (gameData.cityEvents[i].state == 1) {
                    handling.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(handling);
            changedFlags = new boolean[gameData.cityEvents.length];
        } else if (screenId == 59) {
            Vector bldgs = new Vector();
            for (int i = 0; i < gameData.town.facilities.size(); i = i + 1) {
                bldgs.addElement(new Integer(i));
            }
            int[] bldgIds = MathUtils.toIntArray(bldgs);
            int[] bldgPriorities = new int[bldgIds.length];
            for (int i = 0; i < bldgPriorities.length; i = i + 1) {
                Building2 entry = (Building2) gameData.town.facilities.elementAt(i);
                bldgPriorities[i] = entry.id;
                if (entry.status != 0) {
                    // Buildings with a nonzero status get a large negative key so the ascending
                    // sort puts them first, ordered by id.
                    bldgPriorities[i] = bldgPriorities[i] - 10000000;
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
            for (int i = 0; i < bldgIds.length; i = i + 1) {
                rows[i / 6][i % 6] = bldgIds[i];
            }
            modes = new int[]{2, 1, 3};
            changedFlags = new boolean[gameData.cityFacilities.length];
        } else if (screenId == 57) {
            Vector ungrouped = new Vector();
            for (int i = 0; i < gameData.cityFacilities.length; i = i + 1) {
                if (gameData.cityFacilities[i].state == 1 && gameData.cityFacilities[i].hasFlag(8)) {
                    ungrouped.addElement(new Integer(i));
                }
            }
            int[] layout5 = new int[2];
            // rows of six, empty cells hold -1
            int[] ungroupedIds = MathUtils.toIntArray(ungrouped);
            layout5[0] = (ungroupedIds.length + 6 - 1) / 6;
            layout5[1] = 6;
            rows = (int[][]) Array.newInstance(Integer.TYPE, layout5);
            MathUtils.fill(rows, -1);
            for (int i = 0; i < ungroupedIds.length; i = i + 1) {
                rows[i / 6][i % 6] = ungroupedIds[i];
            }
            modes = new int[]{0, 3};
            if (!gameData.hasFlag(224)) {
                gameData.showMessage(224);
            }
            changedFlags = new boolean[gameData.cityFacilities.length];
        } else if (screenId == 61) {
            gameData.playSound(18);
        } else if (screenId == 62) {
            buildEventRows();
            if (!gameData.hasFlag(223)) {
                gameData.showMessage(223);
            }
            changedFlags = new boolean[gameData.zones.length];
        } else if (screenId == 63) {
            levels2 = new int[itemIds.length];
            for (int i = 0; i < itemIds.length; i = i + 1) {
                CityZone zoneType = gameData.zones[itemIds[i]];
                if (zoneType.state == 1) {
                    levels2[i] = 1;
                } else {
                    levels2[i] = zoneType.currentPeriod;
                }
            }
        } else if (screenId == 65) {
            Vector growing = new Vector();
            for (int i = 0; i < gameData.plots.length; i = i + 1) {
                if (gameData.plots[i].isGrowing()) {
                    growing.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(growing);
            gameData.showMessage(159);
            changedFlags = new boolean[gameData.plots.length];
        } else if (screenId == 66) {
            Vector harvestable = new Vector();
            for (int i = 0; i < gameData.plots.length; i = i + 1) {
                if (gameData.plots[i].isRipe()) {
                    harvestable.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(harvestable);
            gameData.showMessage(156);
            changedFlags = new boolean[gameData.plots.length];
        } else if (screenId == 67) {
            if (facility != null) {
                cursor2 = MathUtils.indexOf(itemIds, facility.recordId);
                if (cursor2 < 0) {
                    cursor2 = 0;
                }
                updateRange(itemIds.length, 6);
            }
            modes = new int[]{0, 1, 2};
            if (!gameData.hasFlag(266)) {
                gameData.showMessage(266);
            }
            changedFlags = new boolean[gameData.cityFacilities.length];
        } else if (screenId == 68) {
            if (serial != null) {
                cursor2 = MathUtils.indexOf(itemIds, serial.recordId);
                if (cursor2 < 0) {
                    cursor2 = 0;
                }
                updateRange(itemIds.length, 5);
            }
            modes = new int[]{0, 1};
            if (!gameData.hasFlag(267)) {
                gameData.showMessage(267);
            }
            changedFlags = new boolean[gameData.cityUpgrades.length];
        } else if (screenId == 69) {
            if (!gameData.hasFlag(137)) {
                gameData.showMessage(137);
            }
            Vector availableFacilities = new Vector();
            for (int i = 0; i < gameData.banks.length; i = i + 1) {
                Facility facility2 = gameData.banks[i];
                if (facility2.state == 1 && (!facility2.hasFlag(2) || facility2.remainingTime > 0L || facility2.startTime > 0L)) {
                    availableFacilities.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(availableFacilities);
            gameData.record.ints[215] = 1;
            changedFlags = new boolean[gameData.banks.length];
        } else if (screenId == 70) {
            Vector effects = new Vector();
            Vector dynamicEffects = new Vector();
            this.selectedIndex = 0;
            for (int i = 0; i < magazine.pageStats.length; i = i + 1) {
                int zoneIndex = magazine.pageStats[i][0];
                int screening = magazine.pageStats[i][1];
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
            for (int i = 0; i < effects.size(); i = i + 1) {
                adSlots[0][i] = (int[]) effects.elementAt(i);
            }
            adSlots[1] = new int[dynamicEffects.size()][];
            for (int i = 0; i < dynamicEffects.size(); i = i + 1) {
                adSlots[1][i] = (int[]) dynamicEffects.elementAt(i);
            }
        } else if (screenId == 71) {
            Vector stages = new Vector();
            for (int i = 0; i < gameData.stages.length; i = i + 1) {
                Stage stageAuthor = gameData.stages[i];
                if (stageAuthor.state == 1 && stageAuthor.getStageCount() != 0) {
                    // Each stage lists its levels up to the current rank, bounded by the stage
                    // count.
                    for (int level = 0; level <= stageAuthor.rank && level < stageAuthor.getStageCount(); level = level + 1) {
                        stages.addElement(new int[]{i, level});
                    }
                }
            }
            int[] stageKeys = new int[stages.size()];
            for (int i = 0; i < stages.size(); i = i + 1) {
                int[] stageRef = (int[]) stages.elementAt(i);
                // The key starts at the list position, so the sort keeps the original order within
                // each group.
                stageKeys[i] = i;
                if (gameData.stages[stageRef[0]].getBestScore(stageRef[1]) >= 100) {
                    // stages scored 100 or more sort after the rest
                    stageKeys[i] = stageKeys[i] + 1000;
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
            for (int i = 0; i < rows.length; i = i + 1) {
                rows[i] = (int[]) stages.elementAt(i);
            }
            modes = new int[2];
            if (!gameData.hasFlag(263)) {
                gameData.showMessage(263);
            }
        } else if (screenId == 72) {
            Vector cmpStudents = new Vector();
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                if (gameData.students[i].state == 2) {
                    cmpStudents.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(cmpStudents);
            int[] keys2 = new int[itemIds.length];
            for (int i = 0; i < itemIds.length; i = i + 1) {
                keys2[i] = gameData.students[itemIds[i]].calcValue(4);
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
            for (int i = 0; i < levels.length; i = i + 1) {
                int position = MathUtils.indexOf(itemIds, levels[i]);
                if (position != -1) {
                    flags[position] = true;
                }
            }
            bonusValues = new int[gameData.students.length];
            modes = new int[]{2, 1};
        } else if (screenId == 73) {
            Vector scored = new Vector();
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                Student student2 = gameData.students[i];
                if (student2.state == 2) {
                    int order = student2.calcValue(4);
                    if (gameData.favoriteIds != null && MathUtils.indexOf(gameData.favoriteIds, student2.recordId) != -1) {
                        // Favourites get +10000 so they sort ahead of everyone else when the team
                        // is picked.
                        order = order + 10000;
                    }
                    scored.addElement(new int[]{i, order});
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
            for (int pass9 = 0; pass9 < scored.size() && pass9 < gameData.teamSize(); pass9 = pass9 + 1) {
                int[] picked = (int[]) scored.elementAt(pass9);
                chosen.addElement(new Integer(picked[0]));
            }
            levels = MathUtils.toIntArray(chosen);
            cursor2 = 0;
        } else if (screenId == 74) {
            heldDirection = 0;
            confirmPending = true;
            inputValue = Game.min(5, gameData.record.ints[15]);
        } else if (screenId == 75) {
            Stage bonusTarget2 = gameData.stages[gameData.stageIndex];
            int stageIndex = gameData.floor;
            itemIds = new int[2];
            for (int i = 0; i < gameData.rewards.size(); i = i + 1) {
                int[] reward = (int[]) gameData.rewards.elementAt(i);
                int rewardType = reward[0];
                if (rewardType == 0) {
                    Quest quest = gameData.quests[reward[1]];
                    for (int j = 0; j < quest.dropTable.length; j = j + 1) {
                        int[] drop = quest.dropTable[j];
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
            if (bonusTarget2.bestTimes[stageIndex] < gameData.progress) {
                bonusTarget2.bestTimes[stageIndex] = Game.min(gameData.progress, bonusTarget2.getRewardGold(stageIndex));
            }
        } else if (screenId == 76) {
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, gameData.getGroupCount()});
            MathUtils.fill(rows, -1);
            int[] groupCounts = new int[2];
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                Student student3 = gameData.students[i];
                if (student3.state == 2 && student3.group != -1) {
                    // Groups fill their rows left to right; the group index must be 0 or 1.
                    rows[student3.group][groupCounts[student3.group]] = i;
                    groupCounts[student3.group]++;
                }
            }
            cursorPos = new int[4];
            if (!gameData.hasFlag(305)) {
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
            int[] extraEntry = {currentEntry.recordId, -1};
            // This appends an entry for the current student with -1 as its second value and resets
            // the counter.
            magazine.history.addElement(extraEntry);
            magazine.counter = 0;
        } else if (screenId == 80) {
            Vector researchIds = new Vector();
            for (int i = 0; i < gameData.items.length; i = i + 1) {
                Research research2 = gameData.items[i];
                if (research2.kind == 0 && research2.hasFlag(4) && research2.state == 1 && (research2.isAvailable() || research2.getRemaining() <= 0)) {
                    researchIds.addElement(new Integer(research2.recordId));
                }
            }
            itemIds = MathUtils.toIntArray(researchIds);
            for (int pass10 = 0; pass10 < itemIds.length - 1; pass10 = pass10 + 1) {
                for (int pos5 = itemIds.length - 1; pos5 > pass10; pos5 = pos5 - 1) {
                    Research leftResearch = gameData.items[itemIds[pos5 - 1]];
                    Research rightResearch = gameData.items[itemIds[pos5]];
                    // Unlocked items get +1000. Swapping when the left key is smaller gives
                    // descending order: unlocked first, then higher id first.
                    int leftSort = leftResearch.recordId + (leftResearch.isNew ? 1000 : 0);
                    int rightSort = rightResearch.recordId;
                    if (leftSort < (rightResearch.isNew ? 1000 : 0) + rightSort) {
                        MathUtils.swap(itemIds, pos5 - 1, pos5);
                    }
                }
            }
            changedFlags = new boolean[gameData.items.length];
            // A visit with nothing left to sell ends at once.
            if (itemIds.length == 0) {
                return cancel();
            }
            if (!gameData.hasFlag(182)) {
                gameData.showMessage(182);
            } else {
                gameData.showMessage(183);
            }
            this.selectedIndex = 0;
        } else if (screenId == 81) {
            Vector activeResearchIds = new Vector();
            for (int i = 0; i < gameData.items.length; i = i + 1) {
                Research research3 = gameData.items[i];
                if (research3.kind == 0 && research3.hasFlag(2) && research3.getRemaining() > 0) {
                    activeResearchIds.addElement(new Integer(research3.recordId));
                }
            }
            itemIds = MathUtils.toIntArray(activeResearchIds);
            changedFlags = new boolean[gameData.items.length];
        } else if (screenId == 82) {
            Vector equipmentResearch = new Vector();
            for (int i = 0; i < gameData.items.length; i = i + 1) {
                Research research4 = gameData.items[i];
                if (research4.kind == 1 && (research4.state == 1 || research4.state == 2)) {
                    equipmentResearch.addElement(new Integer(research4.recordId));
                }
            }
            itemIds = MathUtils.toIntArray(equipmentResearch);
            int pass11 = 0;
            while (pass11 < itemIds.length - 1) {
                int pos6 = itemIds.length - 1;
                while (pos6 > pass11) {
                    Research leftResearch2 = gameData.items[itemIds[pos6 - 1]];
                    int order2 = leftResearch2.recordId;
                    // Ascending order. State 1 adds 100000 and locked adds 10000, so state 2
                    // unlocked items come first and state 1 locked items come last.
                    if (leftResearch2.state == 1) {
                        order2 = order2 + 100000;
                    }
                    if (!leftResearch2.isNew) {
                        order2 = order2 + 10000;
                    }
                    Research rightResearch2 = gameData.items[itemIds[pos6]];
                    int order3 = rightResearch2.recordId;
                    if (rightResearch2.state == 1) {
                        order3 = order3 + 100000;
                    }
                    if (!rightResearch2.isNew) {
                        order3 = order3 + 10000;
                    }
                    if (order2 > order3) {
                        MathUtils.swap(itemIds, pos6 - 1, pos6);
                    }
                    pos6 = pos6 - 1;
                }
                pass11 = pass11 + 1;
            }
            levels = new int[gameData.items.length];
            gameData.showMessage(351);
        } else if (screenId == 79) {
            Vector availableQuests = new Vector();
            for (int i = 0; i < gameData.recruits.length; i = i + 1) {
                CityQuest cityQuest = gameData.recruits[i];
                if (cityQuest.state == 1) {
                    availableQuests.addElement(new Integer(cityQuest.recordId));
                }
            }
            itemIds = MathUtils.toIntArray(availableQuests);
            levels = new int[gameData.recruits.length];
            changedFlags = new boolean[gameData.recruits.length];
        } else if (screenId == 83) {
            Vector availableStudents = new Vector();
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                Student student4 = gameData.students[i];
                if (student4.state == 2 && (!item.hasFlag(64) || student4.group == 0)
                        && (!item.hasFlag(256) || !student4.pending)) {
                    availableStudents.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(availableStudents);
            levels = new int[gameData.students.length];
        } else if (screenId == 84) {
            Vector notInParty = new Vector();
            for (int i = 0; i < gameData.jobs.length; i = i + 1) {
                Expedition expedition3 = gameData.jobs[i];
                // Lists expeditions the student has visited, other than the one currently
                // assigned.
                if (currentEntry.done[i] && expedition3.recordId != currentEntry.selectedIndex) {
                    notInParty.addElement(new Integer(i));
                }
            }
            // pad to at least six entries
            while (notInParty.size() < 6) {
                notInParty.addElement(new Integer(-1));
            }
            itemIds = MathUtils.toIntArray(notInParty);
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{2, 5});
            for (int i = 0; i < 5; i = i + 1) {
                rows[0][i] = currentEntry.calcValue(i);
            }
            dirtyCells = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{gameData.students.length, gameData.jobs.length});
        } else if (screenId == 85) {
            this.resultBuffer = new int[]{-1, 0, 0, 0};
            bonuses = new Vector();
            mode2 = 2;
            stateTick = 0;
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
            for (int i = 0; i < gameData.missions.length; i = i + 1) {
                if (gameData.missions[i].state == 1) {
                    ownedItems.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(ownedItems);
            changedFlags = new boolean[gameData.missions.length];
        } else if (screenId == 90) {
            gameData.setSelection(-1);
        } else if (screenId == 91) {
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{itemIds.length, 5});
            for (int idx2 = 0; idx2 < itemIds.length; idx2 = idx2 + 1) {
                Student student8 = gameData.students[itemIds[idx2]];
                int bonusValue = student8.bonus;
                for (int col = 0; col < rows[idx2].length; col = col + 1) {
                    int value;
                    if (col == 0) {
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
                    rows[idx2][col] = value;
                }
            }
            this.pageIndex = 8;
        } else if (screenId == 92) {
            Vector magazineIds = new Vector();
            for (int i = 0; i < gameData.magazines.size(); i = i + 1) {
                if (((Magazine) gameData.magazines.elementAt(i)).isSpecialKind()) {
                    magazineIds.addElement(new Integer(i));
                }
            }
            itemIds = MathUtils.toIntArray(magazineIds);
            rows = (int[][]) Array.newInstance(Integer.TYPE, new int[]{(itemIds.length + 6 - 1) / 6, 6});
            MathUtils.fill(rows, -1);
            for (int i = 0; i < itemIds.length; i = i + 1) {
                int row = i / 6;
                int col = i % 6;
                rows[row][col] = itemIds[i];
            }
        } else if (screenId == 93) {
            addRoute(34, 1);
            addRoute(35, 1);
            anchor = 0;
            // countB depends on entries, which the two routes above add to; each row is 25 pixels
            // high.
            countB = uiManager.getHeight() - (entries.length * 25 + 3) - 14;
            levels = new int[2];
        } else if (screenId == 37) {
            ResourcePack pack = null;
            try {
                pack = new ResourcePack(PaletteFactory.create(1, 2));
                widgets = new SpriteSet[2];
                widgets[0] = new SpriteSet("img0.inf", "seb0.inf");
                widgets[0].load(pack);
                widgets[1] = new SpriteSet("img7.inf", "seb7.inf");
                widgets[1].load(pack);
            } finally {
                if (pack != null) {
                    pack.release();
                }
            }
        } else if (screenId == 95) {
            if (itemIds == null) {
                Vector plotIds = new Vector();
                for (int i = 0; i < gameData.plots.length; i = i + 1) {
                    Plot plot = gameData.plots[i];
                    if (plot.stage != 0) {
                        plotIds.addElement(new Integer(plot.recordId));
                    }
                }
                itemIds = MathUtils.toIntArray(plotIds);
            }
            changedFlags = new boolean[gameData.plots.length];
        } else if (screenId == 86) {
            Vector popup = new Vector();
            for (int i = 0; i < gameData.students.length; i = i + 1) {
                Student student9 = gameData.students[i];
                if (student9.state == 2) {
                    popup.addElement(new Integer(student9.recordId));
                }
            }
            itemIds = MathUtils.toIntArray(popup);
        } else if (screenId == 20 || screenId == 21 || screenId == 22 || screenId == 24 || screenId == 27) {
            if (party != null && currentEntry == null) {
                currentEntry = party.getLeader();
            }
            if (screenId == 21) {
                // students hired before (ready) sort after the others
                for (int pass = 0; pass < itemIds.length - 1; pass = pass + 1) {
                    for (int pos = itemIds.length - 1; pos > pass; pos = pos - 1) {
                        int leftOrder = gameData.students[itemIds[pos - 1]].getRanking();
                        // The sort is ascending by sortOrder.
                        if (gameData.students[itemIds[pos - 1]].ready) {
                            leftOrder += 100000000;
                        }
                        int rightOrder = gameData.students[itemIds[pos]].getRanking();
                        if (gameData.students[itemIds[pos]].ready) {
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
            dirtyCells = (boolean[][]) Array.newInstance(Boolean.TYPE, new int[]{gameData.students.length, gameData.jobs.length});
            modes = new int[]{0, 1};
        }
        updateSoftKeys();
        return true;
    }


    @Override
    public final boolean isAllowed(GestureEvent gesture) {
        // A type-5 gesture on target 24 clears the result; every gesture is still allowed.
        if (gesture.region.id == 24 && gesture.type == 5) {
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
                gameData.awardScreen.visible = enabled;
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

    public int param;

    public int waitFrames;

    public int counter;

    private boolean holdBlocked;

    public int endType;

    public boolean waitRelease;

    private int pageColumn;

    private int section;


    private int timer;

    private int timer2;

    private String[] pageTexts;

    private int pendingJingle;

    private int saveStep;

    private boolean amountFocused;

    private int digit;

    public int number;

    public int inputValue;

    public boolean done;


    public Partner partner;


    @Override
    public final boolean execute() throws IOException, InterruptedException {
        // Shared scratch value. It starts at 0 on every frame, and several branches use it as a
        // loop start ("for (; n < ...)") or as a finish flag. Only one branch runs per call, so
        // the branches never see each other's value, but any new branch that uses n must not
        // expect it to hold anything other than 0 on entry.
        int n = 0;
        super.execute();
        GameLoop manager = GameLoop.acquireLock();
        alive = false;
        // While a frame delay is pending, the scene only waits. It returns early until the count
        // runs out, and it also skips all input handling on that last waiting frame only if more
        // frames remain.
        if (waitFrames > 0) {
            loop.waitFrame();
            waitFrames--;
            if (waitFrames > 0) {
                return true;
            }
        }
        // several direction keys held at once reset the input
        int heldKeys;
        // Counts how many direction keys are held. The count starts at 1 or 0 depending on the
        // first key and is then incremented for each further held key.
        if (!spriteLoader.isHeld(131072)) {
            heldKeys = 0;
        } else {
            heldKeys = 1;
        }
        if (spriteLoader.isHeld(524288)) {
            heldKeys++;
        }
        if (spriteLoader.isHeld(65536)) {
            heldKeys++;
        }
        // More than one direction held at once clears all input for this frame, so a diagonal
        // never moves two cursors together.
        if ((spriteLoader.isHeld(262144) ? heldKeys + 1 : heldKeys) > 1) {
            spriteLoader.reset();
        }
        gameData.beginFrame();
        // Taking the counter modulo Integer.MAX_VALUE keeps it non-negative instead of letting it
        // wrap to negative values.
        frameCount = (frameCount + 1) % Integer.MAX_VALUE;
        // A pending jingle plays exactly once. The field is cleared right after, whether or not
        // one was set.
        if (this.pendingJingle != -1) {
            this.gameData.playSound(this.pendingJingle);
        }
        this.pendingJingle = -1;
        this.gameData.clips[3].stop();
        this.gameData.clips[4].stop();
        // Touch input is discarded for 500 ms after the last tap, so one tap cannot also trigger
        // the next screen opened by that tap.
        if (lastTapTime != 0L && System.currentTimeMillis() - lastTapTime < 500L) {
            spriteLoader.reset();
        }
        // Screens 1, 18 and 87 are simple choice dialogs. They are handled by the up/down and
        // confirm branch at the end of this method.
        if (screenId != 1 && screenId != 18 && screenId != 87) {
            if (screenId == 2) {
                if (this.pendingRequest != null) {
                    int childResult = this.pendingRequest.lastResult;
                    this.pendingRequest = null;
                    if (childResult == -1) {
                        return Game.proceed();
                    }
                }
                // pollSelection returns {command, option} for a chosen menu entry, or null if
                // nothing was chosen this frame. Option 0 is used throughout as "the entry is not
                // available yet".
                int[] selection = updateChoice();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 18) {
                        // Sub-menus open beside the selected entry: 81 px to the right and 25 px
                        // down for each cursor row.
                        return open(new MenuScreen(3, this.anchor + 81, this.countB + cursor2 * 25));
                    }
                    if (command == 10) {
                        return open(new MenuScreen(4, this.anchor + 81, this.countB + cursor2 * 25));
                    }
                    if (command == 21) {
                        return open(new MenuScreen(6, this.anchor + 81, this.countB + cursor2 * 25));
                    }
                    if (command == 25) {
                        if (option == 0) {
                            // With option 0 the entry is locked. Progress flag 66 decides which of
                            // two explanatory events is shown instead.
                            if (this.gameData.record.ints[66] > 0) {
                                this.gameData.showMessage(264);
                                return true;
                            }
                            this.gameData.showMessage(265);
                            return true;
                        }
                        // Unlike the other commands, this one continues to Game.proceed() after
                        // opening the screen instead of returning the open() result.
                        open(new MenuScreen(71));
                    } else {
                        if (command == 31) {
                            // The council: the field shows the town's business view.
                            this.gameData.awardScreen.setState(3);
                            return cancel();
                        }
                        if (command == 14) {
                            // Built menus sit 1 px lower than plain sub-menus at the same row.
                            return open(createChild(5, this.anchor + 81, this.countB + cursor2 * 25 + 1, cursor2));
                        }
                        if (command == 0) {
                            return open(createChild(7, this.anchor + 81, this.countB + cursor2 * 25 + 1, cursor2));
                        }
                    }
                    return Game.proceed();
                }
                if (Game.isCommand(7)) {
                    open(new MenuScreen(13));
                    return Game.proceed();
                }
            } else if (screenId == 5) {
                int[] selection = updateChoice();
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
                            return startScene(getLabel("\u904e\u53bb\u306b\u767a\u884c\u6e08\u307f\u306e\n\u96d1\u8a8c\u306f\u3042\u308a\u307e\u305b\u3093"));
                        }
                        open(new MenuScreen(92));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 7) {
                // Child results for this screen: focus 99 opens the site, focus 100 returns to the
                // title, and any other confirm with result 0 exits the application. Focus 99 is
                // never set in this method, so it must be set wherever such a child is created.
                if (this.pendingRequest != null) {
                    if (this.pendingRequest.lastResult == 0) {
                        if (this.pendingRequest.focus != 99) {
                            if (this.pendingRequest.focus == 100) {
                                this.pendingRequest = null;
                                return loop.returnToTitle(this.gameData.lastMode);
                            }
                            return loop.cancelAll();
                        }
                        this.pendingRequest = null;
                        // After opening the site, falls through and clears the child again, so the
                        // menu stays open.
                        ScreenManager.open(UrlConfig.homeUrl);
                    }
                    this.pendingRequest = null;
                }
                int[] selection = updateChoice();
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
                            return open(create(getLabel("\u30cf\u30a4\u30b9\u30b3\u30a2\u306f\u6b63\u5f0f\u7248\u3067\u3054\u5229\u7528\u9802\u3051\u307e\u3059!!")));
                        }
                        if (command == 5) {
                            this.pendingRequest = ofPair(getLabel("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059"), headerText);
                            return open(this.pendingRequest);
                        }
                        if (command == 9) {
                            this.pendingRequest = ofPair(!isPortrait() ? "Return to the title screen without saving?"
                                    : "\u30b2\u30fc\u30e0\u3092\u4fdd\u5b58\u305b\u305a\n\u30bf\u30a4\u30c8\u30eb\u3078\u623b\u308a\u307e\u3059\u304b\uff1f",
                                    headerText);
                            // Focus 100 tells the result handler above to go to the title instead
                            // of exiting.
                            this.pendingRequest.focus = 100;
                            return open(this.pendingRequest);
                        }
                    }
                    return Game.proceed();
                }
                if (Game.isCommand(11)) {
                    ScreenManager.open(UrlConfig.homeUrl);
                    return true;
                }
            } else if (screenId == 4) {
                int[] selection = updateChoice();
                if (selection != null) {
                    int command = selection[0];
                    // Option 0 means the entry is locked. Command 11 explains itself with an
                    // event, and the other commands show a fixed message.
                    if (selection[1] == 0) {
                        if (command == 11) {
                            this.gameData.showMessage(189);
                            return true;
                        }
                        return startScene(getLabel("\u8a18\u8005\u3092\u96c7\u3063\u3066\u3044\u307e\u305b\u3093"));
                    }
                    if (command == 16) {
                        // Progress flag 88 makes this introductory message appear only the first
                        // time; the screen opens either way.
                        if (this.gameData.record.ints[88] == 0) {
                            open(create(getLabel("\u826f\u3044\u96d1\u8a8c\u3092\u5236\u4f5c\u3059\u308b\u305f\u3081\u306b\u8a18\u8005\u3092\u6559\u80b2\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u3059\u3002\n\u30b9\u30af\u30ed\u30fc\u30eb\u3059\u308b\u3068\u8077\u52d9\u7d4c\u6b74\u66f8\u3082\u78ba\u8a8d\u3067\u304d\u307e\u3059\u3088\u3002")));
                            this.gameData.record.ints[88] = 1;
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
                int[] selection = updateChoice();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 15) {
                        if (option == 0) {
                            if (this.gameData.staffCount() == 0) {
                                this.gameData.showMessage(241);
                                return true;
                            }
                            this.gameData.showMessage(242);
                            return true;
                        }
                        open(new MenuScreen(49));
                    } else if (command == 26) {
                        open(new MenuScreen(76));
                    } else if (command == 32) {
                        open(new MenuScreen(51));
                    } else if (command == 24) {
                        if (option == 0) {
                            this.gameData.showMessage(304, this.gameData.magazine.getLabel());
                            return true;
                        }
                        open(new MenuScreen(36));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 6) {
                int[] selection = updateChoice();
                if (selection != null) {
                    int command = selection[0];
                    int option = selection[1];
                    if (command == 22) {
                        open(new MenuScreen(69));
                    } else if (command == 23) {
                        open(new MenuScreen(55));
                    } else if (command == 28) {
                        if (option == 0) {
                            if (this.gameData.record.ints[44] == 0) {
                                this.gameData.showMessage(239);
                                return true;
                            }
                            this.gameData.showMessage(240);
                            return true;
                        }
                        open(new MenuScreen(82));
                    } else if (command == 27) {
                        if (option == 0) {
                            return startScene(getLabel("\u30a2\u30a4\u30c6\u30e0\u3092\u6240\u6709\u3057\u3066\u3044\u307e\u305b\u3093"));
                        }
                        open(new MenuScreen(81));
                    }
                    return Game.proceed();
                }
            } else if (screenId == 8) {
                // Save-slot menu. A confirmed overwrite or delete closes the menu with the result
                // already set by the command that opened the confirm.
                if (this.pendingRequest != null) {
                    if (this.pendingRequest.lastResult == 0) {
                        return cancel();
                    }
                    this.pendingRequest = null;
                }
                int[] selection = updateChoice();
                if (selection != null) {
                    int command = selection[0];
                    if (command == 6) {
                        // result 0 closes at once. Results 1 and 2 are set before the confirm
                        // opens, so they are already in place when the confirm returns 0.
                        this.lastResult = 0;
                        return cancel();
                    }
                    if (command == 7) {
                        this.lastResult = 1;
                        this.pendingRequest = ofPair(getLabel("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306b\n\u4e0a\u66f8\u304d\u3055\u308c\u307e\u3059"),
                                headerText);
                        return open(this.pendingRequest);
                    }
                    if (command == 8) {
                        this.lastResult = 2;
                        this.pendingRequest = ofPair(getLabel("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306f\n\u6d88\u3048\u3066\u3057\u307e\u3044\u307e\u3059"),
                                headerText);
                        return open(this.pendingRequest);
                    }
                }
            } else if (screenId == 0) {
                // conversation: advances line by line and loads follow-up scripts
                textBox.update();
                this.gameData.clips[40].stop();
                timer++;
                // Phase 1 is a short tail of more than 10 frames before closing. It is only
                // entered when endType is 8.
                if (phase == 1) {
                    timer2++;
                    if (timer2 > 10) {
                        return cancel();
                    }
                    return true;
                }
                if (spriteLoader.isPressed(1048576)) {
                    if (textBox.isComplete()) {
                        lineIndex++;
                        if (lineIndex < labels2.length) {
                            textBox.setText(labels2[lineIndex]);
                        } else if (kind == -1) {
                            if (this.endType != 8) {
                                return cancel();
                            }
                            phase = 1;
                        } else {
                            // A script entry is tab-separated: speaker, expression, end type, next
                            // kind, then one or more text lines. Fewer than five fields leaves
                            // lines empty, and lines[0] below would then throw.
                            String entry = Game.talkLines[kind];
                            // When a caption is set, its arguments are substituted into the entry
                            // before it is split.
                            String[] parts = StringUtil.split(caption != null ? this.gameData.format(entry, caption) : entry, "\t", true);
                            int speakerId = Integer.parseInt(parts[0]);
                            int expression = Integer.parseInt(parts[1]);
                            // A speaker or expression of -1 means "use the current one" from
                            // progress flags 6 and 7. If that is also -1, index 0 is used.
                            if (speakerId == -1) {
                                speakerId = this.gameData.record.ints[6];
                            }
                            if (speakerId == -1) {
                                speakerId = 0;
                            }
                            if (expression == -1) {
                                expression = this.gameData.record.ints[7];
                            }
                            int face = expression == -1 ? 0 : expression;
                            columnIndex = speakerId;
                            speakerType = face;
                            this.endType = Integer.parseInt(parts[2]);
                            kind = Integer.parseInt(parts[3]);
                            labels2 = new String[parts.length - 4];
                            System.arraycopy(parts, 4, labels2, 0, parts.length - 4);
                            lineIndex = 0;
                            textBox.setText(labels2[lineIndex]);
                        }
                    } else {
                        textBox.showAll();
                    }
                }
            } else if (screenId == 10 || 38 <= screenId && screenId <= 47) {
                // The notices (38-47) are one page of this viewer: confirm closes them.
                // Page kind 5 is a falling-particle page. The particles are created once, at stateTick
                // 20.
                if (assignments[selectedRow] == 5) {
                    if (stateTick == 20) {
                        bonuses = new Vector<>();
                        // Builds 28 rows, from y = -14 up to y = -176 in steps of 6. Horizontal
                        // spacing starts at 4 and grows by 3 per row, so upper rows are sparser:
                        // the first row has about 58 particles, the third about 23.
                        int y = -14;
                        int offset = 0;
                        int spacing = 4;
                        while (y >= -180) {
                            for (int x = 10; x < 240; x += spacing) {
                                int px = x + offset + MathUtils.randomInt(6) - 3;
                                int py = MathUtils.randomInt(6) + y - 3;
                                // A particle is {x, y, sprite frame, phase}, with x and y jittered
                                // by ±3.
                                bonuses.addElement(new int[]{px, py, MathUtils.randomInt(9), MathUtils.randomInt(20)});
                            }
                            // Every row is offset by another 8 px, modulo 20, so the columns do
                            // not line up.
                            offset = (offset + 8) % 20;
                            y -= 6;
                            spacing += 3;
                        }
                    }
                    if (bonuses != null) {
                        // Iterates backwards because particles are removed during the loop.
                        for (int i = bonuses.size() - 1; i >= 0; i--) {
                            int[] particle = (int[]) bonuses.elementAt(i);
                            particle[1] += MathUtils.randomInt(2) + 1;
                            // Near the turn of each half-cycle (phase mod 30 below 4 or above 26)
                            // the particle falls 1 px less, which makes it hang briefly.
                            if (particle[3] % 30 < 4 || 26 < particle[3] % 30) {
                                particle[1]--;
                            }
                            // The phase runs over 0..59. The low bit of the sprite frame follows
                            // which half of that cycle the particle is in, and x sways right in
                            // phases 11..19 and left in 31..49.
                            particle[3] = (particle[3] + 1 + MathUtils.randomInt(5)) % 60;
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
                                bonuses.removeElementAt(i);
                            }
                        }
                    }
                }
                // Input is ignored for the first 17 frames of a page, so a held press from the
                // previous page does not skip this one.
                if (stateTick >= 17) {
                    this.gameData.clips[40].stop();
                    if (spriteLoader.isPressed(1048576)) {
                        selectedRow++;
                        if (selectedRow >= assignments.length) {
                            return cancel();
                        }
                        // If a page image fails to load, the viewer closes instead of showing a
                        // blank page.
                        try {
                            loadImage(selectedRow);
                        } catch (Exception e) {
                            return cancel();
                        }
                    }
                }
            } else if (screenId == 11) {
                timer = (timer + 1) % 20;
                if (spriteLoader.isRepeat(131072)) {
                    cursor2 = (cursor2 - 1 + categoryLabels.length) % categoryLabels.length;
                }
                if (spriteLoader.isRepeat(524288)) {
                    cursor2 = (cursor2 + 1) % categoryLabels.length;
                }
                // The setting is read through keyMasks; the second argument is the value used when
                // the setting is missing.
                int setting = readSetting(keyMasks[cursor2], 0);
                if (categoryEnabled[cursor2]) {
                    setting++;
                    setting %= 2;
                }
                // There are only four categories (indexes 0..3), so the cursor is always below 4
                // here.
                if (cursor2 != 4) {
                    n = setting;
                } else if (setting != -1) {
                    n = 1;
                }
                int value;
                // While settings flag 11 is 0, category 1 cannot be changed.
                if (cursor2 == 1 && this.gameData.saveData.ints[11] == 0) {
                    value = n;
                } else {
                    if (!spriteLoader.isRepeat(65536)) {
                        value = n;
                    } else {
                        // Adding the option count before taking the modulo keeps the result
                        // non-negative when stepping down from 0.
                        value = (n - 1 + keyOptionCounts[cursor2]) % keyOptionCounts[cursor2];
                    }
                    if (spriteLoader.isRepeat(262144)) {
                        value++;
                        value %= keyOptionCounts[cursor2];
                    }
                }
                // Only writes the setting when it actually changed, re-inverting it for the
                // inverted categories first.
                if (n != value) {
                    if (categoryEnabled[cursor2]) {
                        value++;
                        value %= 2;
                    }
                    if (cursor2 == 4) {
                        if (value == 0) {
                            value = -1;
                        } else {
                            value = SoundPlayer.getInstance().getVolume();
                        }
                    }
                    applySetting(keyMasks[cursor2], value);
                }
                if (Game.isCommand(3)) {
                    // A failure while saving settings is ignored, and the screen closes anyway.
                    try {
                        this.gameData.save();
                    } catch (Exception e) {}
                    return cancel();
                }
            } else if (screenId == 12) {
                timer = (timer + 1) % 20;
                timer2 = (timer2 + 1) % Integer.MAX_VALUE;
                int previous = selectedRow;
                if (spriteLoader.isPressed(1048576) || spriteLoader.isRepeat(262144)) {
                    selectedRow = (selectedRow + 1) % this.gameData.helpLines.length;
                }
                if (spriteLoader.isRepeat(65536)) {
                    selectedRow = (selectedRow - 1 + this.gameData.helpLines.length) % this.gameData.helpLines.length;
                }
                if (previous != selectedRow) {
                    textBox.setText(this.gameData.helpLines[selectedRow]);
                    textBox.showAll();
                }
                if (Game.isCommand(3, 1048576)) {
                    return cancel();
                }
            } else if (screenId == 13) {
                // The save is delayed by one frame (step 0 to 1), so the screen is drawn before
                // the blocking save starts.
                if (saveStep == 0) {
                    saveStep = 1;
                } else if (saveStep == 1) {
                    try {
                        this.gameData.saveGame();
                        title3 = getLabel("\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86");
                    } catch (Exception e) {
                        // The failure message includes the save name and the exception text.
                        title3 = "\u30bb\u30fc\u30d6\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3010" + this.gameData.saveName + "\u3011"
                                + e;
                    }
                    saveStep = 2;
                } else if (saveStep == 2) {
                    if (Game.isCommand(3, 1048576)) {
                        return cancel();
                    }
                }
            } else if (screenId == 14) {
                timer = (timer + 1) % 20;
                if (spriteLoader.isRepeat(65536)) {
                    // Up and down wrap. Adding lineCount first keeps the value non-negative. A
                    // lineCount of 0 would throw here.
                    selectedRow = (selectedRow - 1 + lineCount) % lineCount;
                }
                if (spriteLoader.isRepeat(262144)) {
                    selectedRow = (selectedRow + 1 + lineCount) % lineCount;
                }
                // Confirm moves to the next page and closes after the last one.
                if (spriteLoader.isPressed(1048576)) {
                    selectedRow++;
                    if (selectedRow >= lineCount) {
                        return cancel();
                    }
                }
                if (Game.isCommand(3)) {
                    return cancel();
                }
            } else if (screenId == 15) {
                // Auto-closing screen: number is the number of frames it stays open.
                this.number--;
                if (this.number <= 0) {
                    return cancel();
                }
            } else if (screenId == 16) {
                // counts each tally up to its target, then records the result
                if (cursor2 < columnCounts[selectedRow]) {
                    bonusValues2[cursor2] = Game.min(bonusValues2[cursor2] + dayLengths[cursor2], limits[cursor2]);
                    if (bonusValues2[cursor2] >= limits[cursor2] || spriteLoader.isPressed(1048576)) {
                        bonusValues2[cursor2] = limits[cursor2];
                        cursor2++;
                    }
                } else if (spriteLoader.isPressed(1048576)) {
                    selectedRow++;
                    if (selectedRow >= 2) {
                        int eventId = 103;
                        if (this.gameData.getBestClearPoints() < limits[11]) {
                            this.gameData.setBestScore(limits[11]);
                            this.gameData.saveData.strings[0] = this.gameData.record.strings[0];
                            eventId = 102;
                        }
                        // Event 102 is used for a new best and 103 otherwise. Event 106 follows,
                        // then the game is marked over.
                        this.gameData.showMessage(eventId, this.gameData.record.strings[0] + "\t" + Game.toMoneyString(limits[11]), (int[]) null);
                        this.gameData.showMessage(106, (String) null, (int[]) null);
                        this.gameData.setGameOver(true);
                        return cancel();
                    }
                }
            } else if (screenId == 20) {
                if (modes != null) {
                    if (spriteLoader.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (spriteLoader.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, modes.length - 1);
                    }
                }
                if (spriteLoader.isRepeat(65536)) {
                    // Row movement wraps. The "+ values.length" in the down case does not change
                    // the result but keeps the same pattern as the up case.
                    selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                } else if (spriteLoader.isRepeat(262144)) {
                    selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                }
                // Mode 1 means this list was opened because staff space was full; backing out then
                // shows event 108.
                if (!spriteLoader.isPressed(1048576)) {
                    if (Game.isCommand(3)) {
                        if (mode == 1) {
                            this.gameData.showMessage(108);
                        }
                        return cancel();
                    }
                }
            } else if (screenId == 21) {
                // Two kinds of child come back here. Focus 100 is the "end hiring" confirm and
                // closes the screen. Any other child is the fire screen (22) opened in mode 1: its
                // closeWith(0) after a dismissal means space was freed, so the pending hire goes
                // ahead.
                if (this.pendingRequest != null) {
                    if (this.pendingRequest.focus == 100) {
                        if (this.pendingRequest.lastResult == 0) {
                            return cancel();
                        }
                    } else if (this.pendingRequest.lastResult == 0) {
                        Student member = this.gameData.students[itemIds[selectedRow]];
                        this.gameData.record.ints[6] = member.recordId;
                        // A member without a hire script falls back to event 400 + id % 10.
                        if (member.note.length > 0) {
                            this.gameData.triggerEvent(member.note, true, null, null, 0);
                        } else {
                            this.gameData.showMessage(member.recordId % 10 + 400);
                        }
                        // Status 2 marks a hired member. Their walker is reset so it starts again
                        // from action 0.
                        member.setState(2);
                        Soldier walker = this.gameData.findSoldier(member.recordId);
                        if (walker != null) {
                            walker.setMode(0);
                            walker.resetState();
                        }
                        this.gameData.spend((long) member.getRanking(), 4);
                        // Removes the hired member from the candidate list and closes when no
                        // candidates remain, otherwise keeps the row inside the shorter list.
                        Vector remaining = new Vector<>();
                        for (int i = 0; i < itemIds.length; i++) {
                            if (selectedRow != i) {
                                remaining.addElement(new Integer(itemIds[i]));
                            }
                        }
                        itemIds = MathUtils.toIntArray(remaining);
                        if (itemIds.length == 0) {
                            return cancel();
                        }
                        selectedRow = Game.min(selectedRow, itemIds.length - 1);
                    }
                    this.pendingRequest = null;
                }
                if (spriteLoader.isRepeat(65536)) {
                    selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                } else if (spriteLoader.isRepeat(262144)) {
                    selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                }
                if (modes != null) {
                    if (spriteLoader.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (spriteLoader.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, modes.length - 1);
                    }
                }
                if (spriteLoader.isPressed(1048576)) {
                    Student member = this.gameData.students[itemIds[selectedRow]];
                    // The signing fee (what the screen shows beside the hire button) is checked
                    // before capacity, so a player who cannot afford it is never sent to the fire
                    // screen.
                    if (!this.gameData.canAfford((long) member.getRanking())) {
                        return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                    }
                    // When staff is at capacity, opens the fire screen in mode 1 instead of
                    // hiring.
                    if (this.gameData.maxStaff() <= this.gameData.staffCount()) {
                        this.gameData.showMessage(107, member.name);
                        this.pendingRequest = new MenuScreen(22);
                        this.pendingRequest.mode = 1;
                        return open(this.pendingRequest);
                    }
                    this.gameData.record.ints[6] = member.recordId;
                    if (member.note.length > 0) {
                        this.gameData.triggerEvent(member.note, true, null, null, 0);
                    } else {
                        this.gameData.showMessage(member.recordId % 10 + 400);
                    }
                    member.setState(2);
                    Soldier walker = this.gameData.findSoldier(member.recordId);
                    if (walker != null) {
                        walker.setMode(0);
                        walker.resetState();
                    }
                    this.gameData.spend((long) member.getRanking(), 4);
                    Vector remaining = new Vector<>();
                    // n is 0 here, so this rebuilds the list without the hired row.
                    for (; n < itemIds.length; n++) {
                        if (selectedRow != n) {
                            remaining.addElement(new Integer(itemIds[n]));
                        }
                    }
                    itemIds = MathUtils.toIntArray(remaining);
                    if (itemIds.length == 0) {
                        return cancel();
                    }
                    selectedRow = Game.min(selectedRow, itemIds.length - 1);
                } else {
                    if (Game.isCommand(25)) {
                        this.pendingRequest = createWithTexts(getLabel("\u96c7\u7528\u3092\u7d42\u4e86\u3057\u307e\u3059"),
                                getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                        this.pendingRequest.focus = 100;
                        return open(this.pendingRequest);
                    }
                    if (Game.isCommand(8)) {
                        return open(new MenuScreen(93));
                    }
                }
            } else if (screenId == 22) {
                if (this.pendingRequest != null) {
                    if (this.pendingRequest.lastResult == 0) {
                        Student member = this.gameData.students[itemIds[selectedRow]];
                        this.gameData.record.ints[6] = member.recordId;
                        // A member without a fire script falls back to event 410 + id % 10.
                        if (member.bonusTable.length > 0) {
                            this.gameData.triggerEvent(member.bonusTable, true, null, null, 0);
                        } else {
                            this.gameData.showMessage(member.recordId % 10 + 410);
                        }
                        // Status 1 marks a member who is no longer hired. Their walker loses its
                        // destination.
                        member.setState(1);
                        Soldier walker = this.gameData.findSoldier(member.recordId);
                        if (walker != null) {
                            walker.targetTile = null;
                            walker.resetState();
                        }
                        // In mode 1 (opened from hiring) one dismissal is enough: closeWith(0)
                        // tells the hiring screen to continue.
                        if (mode == 1) {
                            return finishWithResult(0);
                        }
                        Vector remaining = new Vector<>();
                        for (int i = 0; i < itemIds.length; i++) {
                            if (selectedRow != i) {
                                remaining.addElement(new Integer(itemIds[i]));
                            }
                        }
                        itemIds = MathUtils.toIntArray(remaining);
                        if (itemIds.length == 0) {
                            return cancel();
                        }
                        selectedRow = Game.min(selectedRow, itemIds.length - 1);
                    }
                    this.pendingRequest = null;
                }
                if (spriteLoader.isRepeat(65536)) {
                    selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                } else if (spriteLoader.isRepeat(262144)) {
                    selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                }
                if (modes != null) {
                    if (spriteLoader.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (spriteLoader.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, modes.length - 1);
                    }
                }
                if (spriteLoader.isPressed(1048576)) {
                    Student member = this.gameData.students[itemIds[selectedRow]];
                    // A busy member cannot be dismissed; confirm does nothing for them.
                    if (!member.isBusy()) {
                        return startSceneWith(formatLabelPadded("<0>\u3055\u3093\u3092\u89e3\u96c7\u3057\u307e\u3059", member.name),
                                getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                    }
                } else {
                    if (Game.isCommand(3)) {
                        if (mode == 1) {
                            this.gameData.showMessage(108);
                        }
                        return cancel();
                    }
                }
            } else if (screenId == 23) {
                if (spriteLoader.isRepeat(65536)) {
                    index2 = (index2 - 1 + modes.length) % modes.length;
                } else if (spriteLoader.isRepeat(262144)) {
                    index2 = (index2 + 1 + modes.length) % modes.length;
                }
                // The grid shows 7 entries per page.
                moveSelection(itemIds.length, 7);
                if (spriteLoader.isPressed(1048576)) {
                    // Opens screen 27 with the same list and closes itself, so closing 27 returns
                    // to the menu beneath this one, not here.
                    if (cursor2 < itemIds.length) {
                        MenuScreen next = new MenuScreen(27);
                        next.itemIds = itemIds;
                        next.selectedRow = cursor2;
                        open(next);
                        return cancel();
                    }
                } else {
                    if (Game.isCommand(3)) {
                        return cancel();
                    }
                }
            } else if (screenId == 29) {
                if (this.pendingRequest != null) {
                    // A child returned from a script step; the script's temporary state is cleared
                    // before continuing.
                    DialogManager.clear();
                    this.pendingRequest = null;
                }
                int steps;
                // Holding confirm runs up to three script steps per frame. holdBlocked keeps it at
                // one step until the button has been released.
                if (spriteLoader.isHeld(1048576)) {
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
                    this.pendingRequest = this.dialogManager.next();
                    if (this.pendingRequest != null) {
                        break;
                    }
                }
                if (this.pendingRequest != null) {
                    return open(this.pendingRequest);
                }
                if (this.dialogManager.finished) {
                    return cancel();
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
                    int loops = spriteLoader.isHeld(1048576) ? 3 : 1;
                    for (int loop = 0; loop < loops; loop++) {
                        int music = done ? 6 : 19;
                        this.gameData.playSound(music);
                        // A negative timer is a start delay. It counts up to 0 one step at a time
                        // before anything else runs.
                        if (timer < 0) {
                            timer++;
                            return true;
                        }
                        if (screenId == 32) {
                            for (int i = rowList.size() - 1; i >= 0; i--) {
                                int[] effect = (int[]) rowList.elementAt(i);
                                effect[2]++;
                                if (effect[2] > 2) {
                                    rowList.removeElementAt(i);
                                }
                            }
                            // Animation states: 0 is an intro of 10 frames, 1 is idle, 2 is a
                            // reaction. In screen 32 the reaction starts at -5 (set when the last
                            // drop falls), so it lasts 5 increments of 2 per step. In screen 33 it
                            // lasts values[6] / 2 frames.
                            levels[1]++;
                            if (levels[0] == 0) {
                                if (levels[1] >= 10) {
                                    levels[0] = 1;
                                    levels[1] = 0;
                                }
                            } else if (levels[0] == 2 && ++levels[1] >= 0) {
                                levels[0] = 1;
                                levels[1] = 0;
                            }
                            if (itemIds[3] == 10 && itemIds[1] == 0) {
                                levels[0] = 0;
                                levels[1] = 0;
                            }
                        } else {
                            levels[1]++;
                            if (levels[0] == 0) {
                                if (levels[1] >= 10) {
                                    levels[0] = 1;
                                    levels[1] = 0;
                                }
                            } else if (levels[0] == 2 && levels[1] >= itemIds[6] / 2) {
                                levels[0] = 1;
                                levels[1] = 0;
                            }
                        }
                        // The stage message is cleared 10 frames before the countdown ends, unless
                        // the finish flag is set.
                        if (itemIds[3] == 10 && itemIds[1] == 0) {
                            title3 = "";
                        }
                        // A new stage starts only when the countdown is over and the animation is
                        // idle. A set finish flag stops new stages.
                        if (itemIds[3] == 0 && levels[0] == 1) {
                            int power = itemIds[2];
                            String themeName = this.gameData.facilities2[magazine.topicIndex].name;
                            String angleName = this.gameData.ranks[magazine.genreIndex].name;
                            String areaName = this.gameData.stages[magazine.authorIndex].name;
                            // values[1] = 1 marks this as the last stage. Each stage picks a tier
                            // in values[4], and the tier sets the drop count and interval below.
                            if (itemIds[1] != 1) {
                                int rating = magazine.tier;
                                itemIds[0]++;
                                if (itemIds[0] == 1) {
                                    if (interviewing != 0) {
                                        title3 = formatLabelPadded("\u3055\u3066\u3001<0>\u306e\u53d6\u6750\u306b\u51fa\u304b\u3051\u3088\u3046",
                                                themeName);
                                    } else {
                                        title3 = formatLabelPadded("\u4eca\u56de\u306e\u30c6\u30fc\u30de\u306f<0>\u304b\u2026", themeName);
                                    }
                                    itemIds[4] = 1;
                                }
                                if (itemIds[0] == 2) {
                                    // In stage 2, low power (16 or less) has a 50% chance of
                                    // ending early at tier 1 or 2.
                                    if (power <= 16 && MathUtils.randomInt(2) <= 0) {
                                        if (MathUtils.randomInt(2) == 0) {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u3044\u3044\u30cd\u30bf\u304c\u3042\u308b\u304b\u306a\u3041");
                                            } else {
                                                title3 = getLabel("\u3046\u30fc\u3093\u3001\u306a\u304b\u306a\u304b\u96e3\u3057\u3044\u2026");
                                            }
                                            itemIds[4] = 1;
                                        } else {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u3053\u3044\u3064\u3041\u697d\u3057\u305d\u3046\u3060");
                                            } else {
                                                title3 = getLabel("\u3088\u3057\u3001\u3053\u306e\u66f8\u304d\u51fa\u3057\u3067\u3044\u3053\u3046");
                                            }
                                            itemIds[4] = 2;
                                        }
                                        itemIds[1] = 1;
                                    } else if (MathUtils.randomInt(2) == 0) {
                                        if (interviewing != 0) {
                                            title3 = formatLabelPadded("<0>\u3068\u8a00\u308f\u308c\u3066\u3082\u2026", areaName);
                                        } else {
                                            title3 = formatLabelPadded("\u5207\u308a\u53e3\u304c<0>\u2026\u3063\u3066", angleName);
                                        }
                                        itemIds[4] = 1;
                                    } else if (rating != 3 && rating != 4) {
                                        if (rating != 1 && rating != 0) {
                                            if (interviewing != 0) {
                                                title3 = formatLabelPadded("<0>\u3060\u3068\u3053\u306e\u3042\u305f\u308a\u304b\u306a", areaName);
                                            } else {
                                                title3 = formatLabelPadded("<0>\u304c\u8208\u5473\u3092\u6301\u3064\u3082\u306e\u306f\u2026",
                                                        angleName);
                                            }
                                            itemIds[4] = 2;
                                        } else {
                                            if (interviewing != 0) {
                                                title3 = formatLabelPadded("\u3048\u30fc\u3068<0>\u3060\u3068\u2026", areaName);
                                            } else {
                                                title3 = formatLabelPadded("\u5207\u308a\u53e3\u304c<0>\u3068\u306f\u2026", angleName);
                                            }
                                            itemIds[4] = 2;
                                            itemIds[1] = 1;
                                        }
                                    } else {
                                        if (interviewing != 0) {
                                            title3 = formatLabelPadded("<0>\u306f\u826f\u3044\u30cd\u30bf\u304c\u3042\u308a\u305d\u3046\u3060",
                                                    areaName);
                                        } else {
                                            title3 = formatLabelPadded("<0>\u304c\u559c\u3076\u306e\u306f\u30b3\u30ec!!", angleName);
                                        }
                                        itemIds[4] = 3;
                                    }
                                }
                                // Stage 3 ends the run unless a roll continues it. Stage 4 usually
                                // continues only when power is above 120. Stage 5 always ends.
                                if (itemIds[0] >= 3) {
                                    if (itemIds[0] == 3) {
                                        if (power <= 50 && MathUtils.randomInt(3) <= 1 || MathUtils.randomInt(9) == 0) {
                                            if (MathUtils.randomInt(2) == 0) {
                                                if (interviewing != 0) {
                                                    title3 = getLabel("\u304a\u8179\u304c\u6e1b\u3063\u3066\u304d\u305f\u306a\u2026");
                                                } else {
                                                    title3 = getLabel("\u3088\u3057\u3001\u6700\u5f8c\u306b\u5199\u771f\u3092\u8ffd\u52a0\u3057\u3066\u2026");
                                                }
                                                itemIds[1] = 1;
                                                itemIds[4] = 1;
                                            } else {
                                                if (interviewing != 0) {
                                                    title3 = getLabel("\u3080\u3080\u3001\u307e\u3055\u304b\u3053\u308c\u306f\u2026");
                                                } else {
                                                    title3 = getLabel("\u3058\u3083\u3042\u3053\u3053\u3067\u5199\u771f\u3092\u63b2\u8f09\u3059\u308b\u3068");
                                                }
                                                itemIds[1] = 1;
                                                itemIds[4] = 2;
                                            }
                                        } else if (MathUtils.randomInt(2) == 0) {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u3044\u3044\u306d\u3001\u4e57\u3063\u3066\u304d\u307e\u3057\u305f\u3088!!");
                                            } else {
                                                title3 = getLabel("\u3088\u3057\u3001\u6700\u5f8c\u306b\u5199\u771f\u3092\u8ffd\u52a0\u3057\u3066\u2026");
                                            }
                                            itemIds[4] = 2;
                                        } else {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u307b\u307b\u30fc!!\u5927\u767a\u898b\u3060");
                                            } else {
                                                title3 = getLabel("\u306a\u3089\u3070\u8aad\u307f\u3084\u3059\u304f\u3001\u308f\u304b\u308a\u3084\u3059\u304f");
                                            }
                                            itemIds[4] = 3;
                                        }
                                    } else if (itemIds[0] == 4) {
                                        if (power > 120 && MathUtils.randomInt(12) != 0) {
                                            if (MathUtils.randomInt(2) == 0) {
                                                if (interviewing != 0) {
                                                    title3 = getLabel("\u3060\u3044\u3076\u3044\u3044\u30cd\u30bf\u304c\u8caf\u307e\u3063\u305f\u306a");
                                                } else {
                                                    title3 = getLabel("\u3044\u3044\u611f\u3058\u306b\u307e\u3068\u307e\u3063\u3066\u304d\u305f\u305e");
                                                }
                                                itemIds[4] = 2;
                                            } else {
                                                if (interviewing != 0) {
                                                    title3 = getLabel("\u66f4\u306b\u826f\u3044\u30cd\u30bf\u3092\u6c42\u3081\u3066\u2026");
                                                } else {
                                                    title3 = getLabel("\u3042\u3001\u3082\u3057\u304b\u3057\u3066\u2026\u3053\u3093\u306a\u8a18\u4e8b\u306b!?");
                                                }
                                                itemIds[4] = 3;
                                            }
                                        } else {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u3060\u3044\u3076\u3044\u3044\u30cd\u30bf\u304c\u8caf\u307e\u3063\u305f\u306a");
                                            } else {
                                                title3 = getLabel("\u3044\u3044\u611f\u3058\u306b\u307e\u3068\u307e\u3063\u3066\u304d\u305f\u305e");
                                            }
                                            itemIds[1] = 1;
                                            itemIds[4] = 2;
                                        }
                                    } else if (itemIds[0] == 5) {
                                        if (MathUtils.randomInt(2) == 0) {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u304a\u304a\u3001\u307e\u3055\u306b\u30b9\u30af\u30fc\u30d7\u3060!!");
                                            } else {
                                                title3 = getLabel("\u3075\u3080\u3075\u3080\u3001\u7b46\u304c\u8d70\u308a\u307e\u3059\u306a");
                                            }
                                            itemIds[4] = 2;
                                            itemIds[1] = 1;
                                        } else {
                                            if (interviewing != 0) {
                                                title3 = getLabel("\u9023\u5199\u30e2\u30fc\u30c9\u3001\u30d1\u30b7\u30e3\u30b7\u30e3\u30b7\u30e3!!");
                                            } else {
                                                title3 = getLabel("\u3059\u3089\u308a\u3059\u3089\u3059\u3089\u30b9\u30e9\u30ea\u30f3\u30b3\u266a");
                                            }
                                            itemIds[4] = 3;
                                            itemIds[1] = 1;
                                        }
                                    }
                                }
                                // Tier 1: 3..4 drops every 6 frames, or 4..5 every 5 frames when
                                // power is above 30 and the roll succeeds.
                                if (itemIds[4] == 1) {
                                    if (power > 30 && MathUtils.randomInt(3) > 1) {
                                        itemIds[6] = 5;
                                        itemIds[5] = MathUtils.randomInt(2) + 4;
                                    } else {
                                        itemIds[6] = 6;
                                        itemIds[5] = MathUtils.randomInt(2) + 3;
                                    }
                                }
                                // Tier 2: 5..7 drops every 4 frames. With power above 60 and a
                                // successful roll it becomes 8..15 every 3 frames, or 6..9 every 4
                                // frames when power is above 100.
                                if (itemIds[4] == 2) {
                                    if (power > 60 && MathUtils.randomInt(3) > 1) {
                                        if (power > 100) {
                                            itemIds[6] = 4;
                                            itemIds[5] = MathUtils.randomInt(4) + 6;
                                        } else {
                                            itemIds[6] = 3;
                                            itemIds[5] = MathUtils.randomInt(8) + 8;
                                        }
                                    } else {
                                        itemIds[6] = 4;
                                        itemIds[5] = MathUtils.randomInt(3) + 5;
                                    }
                                }
                                // Tier 3 always drops every 3 frames. Below power 100: 9..14
                                // drops. Below 230: power / 25 + 10..15, so power 150 gives
                                // 16..21. From 230 up: (power - 230) * 25 / 600 + 22..27, so power
                                // 470 gives 32..37.
                                if (itemIds[4] == 3) {
                                    if (power < 100) {
                                        itemIds[6] = 3;
                                        itemIds[5] = MathUtils.randomInt(6) + 9;
                                    } else {
                                        itemIds[6] = 3;
                                        if (power < 230) {
                                            int bonus = MathUtils.randomInt(6) + 10;
                                            itemIds[5] = power / 25 + bonus;
                                        } else {
                                            int bonus = MathUtils.randomInt(6) + 22;
                                            // This lowers the local copy only; values[2] keeps the
                                            // full power.
                                            power -= 230;
                                            itemIds[5] = power * 25 / 600 + bonus;
                                        }
                                    }
                                }
                                // Stage length covers all drops plus a pause that grows with the
                                // stage. For example, 6 drops every 4 frames in stage 2 gives 6 *
                                // 4 + 20 + 2 * 5 = 54 frames.
                                itemIds[3] = itemIds[5] * itemIds[6] + 20 + itemIds[0] * 5;
                            }
                        } else if (itemIds[3] > 0) {
                            itemIds[3]--;
                        }
                        if (itemIds[5] > 0) {
                            // One drop every values[6] frames. The interval is only re-armed while
                            // drops remain.
                            if (itemIds[7] == 0) {
                                int roll = MathUtils.randomInt(7);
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
                                itemIds[5]--;
                                if (itemIds[5] > 0) {
                                    itemIds[7] = itemIds[6];
                                }
                                // A flying page is {column, y, frame, direction}. Direction 1
                                // rises 3 px per frame, and direction 2 falls.
                                int[] page = {column, 0, 0, 1};
                                bonuses.addElement(page);
                                if (screenId == 32) {
                                    rowList.addElement(new int[]{MathUtils.randomInt(3) - 1, MathUtils.randomInt(3) - 1, 0});
                                    // In screen 32 the last drop starts the 5-step reaction. In
                                    // screen 33 every drop starts a reaction if the animation is
                                    // idle.
                                    if (itemIds[5] == 0) {
                                        levels[0] = 2;
                                        levels[1] = -5;
                                    }
                                } else if (levels[0] == 1) {
                                    levels[0] = 2;
                                    levels[1] = 0;
                                }
                            } else {
                                itemIds[7]--;
                            }
                        }
                        for (int i = bonuses.size() - 1; i >= 0; i--) {
                            int[] page = (int[]) bonuses.elementAt(i);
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
                                bonuses.removeElementAt(i);
                                int column = page[0];
                                // A landing while the column is still in blink steps 1..3 scores
                                // one point at once. The blink then restarts at 1 and scores
                                // another point at step 4, so pages that land quickly one after
                                // another are worth more.
                                if (rows[column][1] > 0 && rows[column][1] <= 3) {
                                    rows[column][0]++;
                                }
                                rows[column][1] = 1;
                            }
                        }
                        if (itemIds[1] == 1) {
                            // The work is finished only when the last stage has run, no page is in
                            // flight, and no column is still blinking.
                            int finished = bonuses.size() > 0 ? 0 : 1;
                            for (int i = 0; i < rows.length; i++) {
                                if (rows[i][1] > 0) {
                                    finished = 0;
                                }
                            }
                            if (finished != 0 && !done) {
                                done = true;
                                if (itemIds[0] <= 2) {
                                    if (interviewing != 0) {
                                        if (MathUtils.randomInt(2) == 0) {
                                            title3 = getLabel("\u307e\u3042\u3053\u3093\u306a\u3068\u3053\u308d\u3067\u3057\u3087\u3046\u306a");
                                        } else {
                                            title3 = getLabel("\u3055\u3066\u3001\u305d\u308d\u305d\u308d\u5e30\u308d\u3046");
                                        }
                                    } else if (MathUtils.randomInt(2) == 0) {
                                        title3 = getLabel("\u3075\u30fc\u7d42\u308f\u3063\u305f\u3002\u75b2\u308c\u305f\u306a\u3041");
                                    } else {
                                        title3 = getLabel("\u3060\u3044\u305f\u3044\u3053\u3093\u306a\u611f\u3058\u3067\u3057\u3087\u3046\u306d");
                                    }
                                } else if (itemIds[0] == 3) {
                                    if (interviewing != 0) {
                                        if (MathUtils.randomInt(2) == 0) {
                                            title3 = getLabel("\u3044\u3044\u624b\u3054\u305f\u3048\u3092\u611f\u3058\u307e\u3059");
                                        } else {
                                            title3 = getLabel("\u697d\u3057\u3044\u8a18\u4e8b\u306b\u306a\u308a\u305d\u3046\u3067\u3059");
                                        }
                                    } else if (MathUtils.randomInt(2) == 0) {
                                        title3 = getLabel("\u3046\u3093\u3001\u9762\u767d\u305d\u3046\u306b\u4ed5\u4e0a\u304c\u3063\u305f\u305e");
                                    } else {
                                        title3 = getLabel("\u4e88\u60f3\u4ee5\u4e0a\u306b\u30b9\u30c6\u30ad\u306a\u611f\u3058\u3067\u3059");
                                    }
                                } else if (itemIds[0] >= 4) {
                                    if (interviewing != 0) {
                                        title3 = getLabel("\u3053\u308c\u306f\u5b8c\u6210\u304c\u697d\u3057\u307f\u3067\u3059\u306a");
                                    } else {
                                        title3 = getLabel("\u6211\u306a\u304c\u3089\u611f\u52d5\u3057\u307e\u3057\u305f");
                                    }
                                }
                                // State 99 is the final pose. subValues[2] picks its effect by how
                                // many stages ran (32, 16 or 64); stage 5 leaves it at 0.
                                levels[0] = 99;
                                levels[1] = 0;
                                levels[2] = 0;
                                if (itemIds[0] <= 2) {
                                    levels[2] = 32;
                                }
                                if (itemIds[0] == 3) {
                                    levels[2] = 16;
                                }
                                if (itemIds[0] == 4) {
                                    levels[2] = 64;
                                }
                            }
                        }
                        for (int i = 0; i < rows.length; i++) {
                            if (rows[i][1] != 0) {
                                rows[i][1]++;
                                // A blinking column scores its point at step 4 and stops blinking
                                // after step 8 (blinkSteps.length).
                                if (rows[i][1] == 4) {
                                    rows[i][0]++;
                                }
                                if (rows[i][1] > cycleOrder.length) {
                                    rows[i][1] = 0;
                                }
                            }
                        }
                        if (done && spriteLoader.isPressed(1048576)) {
                            // Points are only added to the magazine when the player confirms at
                            // the end; closing any other way adds nothing.
                            for (int i = 0; i < rows.length; i++) {
                                magazine.scores[i] += rows[i][0];
                            }
                            return cancel();
                        }
                    }
                } else if (screenId == 35) {
                    timer++;
                    if (phase == 0) {
                        // Sound at frame 8, reveal after 50 frames, done 13 frames later.
                        if (timer == 8) {
                            this.gameData.playSound(10);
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
                    if (spriteLoader.isPressed(1048576)) {
                        if (done) {
                            // Each value is added to the matching entry of game.stats; n is 0
                            // here.
                            for (; n < itemIds.length; n++) {
                                this.gameData.stats[n] += itemIds[n];
                            }
                            return cancel();
                        }
                        // Skipping before frame 8 still plays the sound that would have been
                        // missed.
                        if (phase == 0 && timer < 8) {
                            this.gameData.playSound(10);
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
                    if (spriteLoader.isPressed(1048576)) {
                        if (done) {
                            return cancel();
                        }
                        phase = 2;
                        timer = 0;
                        done = true;
                    }
                } else if (screenId == 24) {
                    if (this.pendingRequest != null) {
                        // Returning from training restores the row to the member the child ended
                        // on, which can differ from the starting one.
                        selectedRow = this.pendingRequest.index2;
                        this.pendingRequest = null;
                    }
                    if (spriteLoader.isRepeat(65536)) {
                        selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                    } else if (spriteLoader.isRepeat(262144)) {
                        selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                    }
                    if (modes != null) {
                        if (spriteLoader.isRepeat(131072)) {
                            pageColumn = Game.max(pageColumn - 1, 0);
                        } else if (spriteLoader.isRepeat(524288)) {
                            pageColumn = Game.min(pageColumn + 1, modes.length - 1);
                        }
                    }
                    if (spriteLoader.isPressed(1048576)) {
                        this.pendingRequest = new MenuScreen(25);
                        this.pendingRequest.currentEntry = this.gameData.students[itemIds[selectedRow]];
                        // The child gets the whole staff list as tabs, so it can cycle members
                        // with command 36.
                        this.pendingRequest.modes = itemIds;
                        this.pendingRequest.index2 = selectedRow;
                        return open(this.pendingRequest);
                    }
                    if (Game.isCommand(3)) {
                        return cancel();
                    }
                } else if (screenId == 25) {
                    if (spriteLoader.isRepeat(65536)) {
                        selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                    } else if (spriteLoader.isRepeat(262144)) {
                        selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                    }
                    // Each row of the grid holds training ids; -1 marks an empty cell that cannot
                    // be chosen.
                    int[] choices = rows[selectedRow];
                    if (spriteLoader.isRepeat(131072)) {
                        cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                    } else if (spriteLoader.isRepeat(524288)) {
                        cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                    }
                    if (spriteLoader.isPressed(1048576)) {
                        if (choices[cursor2] != -1) {
                            Event lesson = this.gameData.events[choices[cursor2]];
                            // Stamina is checked before money. Both are charged only after both
                            // checks pass.
                            if (currentEntry.total < lesson.limit) {
                                this.gameData.record.ints[6] = currentEntry.recordId;
                                this.gameData.showMessage(130);
                                return true;
                            }
                            if (!this.gameData.canAfford((long) lesson.weight)) {
                                return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                            }
                            currentEntry.total -= lesson.limit;
                            this.gameData.spend((long) lesson.weight, 4);
                            MenuScreen next = new MenuScreen(26);
                            next.currentEntry = currentEntry;
                            next.training = lesson;
                            return open(next);
                        }
                    } else {
                        if (Game.isCommand(3)) {
                            return cancel();
                        }
                        if (Game.isCommand(36)) {
                            index2 = (index2 + 1) % modes.length;
                            currentEntry = this.gameData.students[modes[index2]];
                        }
                    }
                } else if (screenId == 27) {
                    if (spriteLoader.isRepeat(65536)) {
                        selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                    } else if (spriteLoader.isRepeat(262144)) {
                        selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                    }
                    if (modes != null) {
                        if (spriteLoader.isRepeat(131072)) {
                            pageColumn = Game.max(pageColumn - 1, 0);
                        } else if (spriteLoader.isRepeat(524288)) {
                            pageColumn = Game.min(pageColumn + 1, modes.length - 1);
                        }
                    }
                    if (spriteLoader.isPressed(1048576)) {
                        Student member = this.gameData.students[itemIds[selectedRow]];
                        // Study is only on page column 0. studyCost() returning -1 means the
                        // member cannot study.
                        if (pageColumn == 0) {
                            int cost = member.getNextValue();
                            if (cost != -1) {
                                // Progress flag 15 holds the knowledge points that study is paid
                                // with.
                                if (this.gameData.record.ints[15] < cost) {
                                    return startScene(formatLabelPadded("<0>\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059",
                                            "\u77e5\u8b58\uff83\uff9e\uff70\uff80"));
                                }
                                this.gameData.spendKnowledge(cost);
                                MenuScreen next = new MenuScreen(28);
                                next.currentEntry = this.gameData.students[itemIds[selectedRow]];
                                return open(next);
                            }
                        }
                    } else {
                        if (Game.isCommand(3)) {
                            return cancel();
                        }
                    }
                } else if (screenId == 26) {
                    int loops = spriteLoader.isHeld(1048576) ? 3 : 1;
                    for (int loop = 0; loop < loops; loop++) {
                        progressTicks++;
                        stateTick++;
                        if (mode2 == 0) {
                            if (stateTick >= 28) {
                                mode2 = 1;
                                stateTick = 0;
                            }
                        } else if (mode2 == 1) {
                            if (stateTick >= 18) {
                                mode2 = 2;
                                stateTick = 0;
                            }
                        } else if (mode2 == 2) {
                            if (stateTick == 7 && (amount > 0 || training.weight < 0)) {
                                this.gameData.playSound(10);
                            }
                            // Each grid row is {shown value, remaining change, -, total change}.
                            // After frame 40, each remaining change moves a fifth of itself per
                            // step, and at least 1 toward zero. For example, 23 moves as 4, 3, 3,
                            // 2, 2, 2, 1, 1, ...
                            int settled = 1;
                            for (int i = 0; i < rows.length; i++) {
                                if (rows[i][1] != 0) {
                                    int delta = rows[i][1] / 5;
                                    if (delta == 0) {
                                        if (rows[i][1] > 0) {
                                            delta = 1;
                                        } else {
                                            delta = -1;
                                        }
                                    }
                                    if (stateTick >= 40) {
                                        rows[i][1] -= delta;
                                        int[] cell = rows[i];
                                        cell[0] = delta + cell[0];
                                    }
                                    settled = 0;
                                }
                            }
                            if (settled != 0) {
                                mode2 = 3;
                                stateTick = 0;
                                // A negative fee is money earned rather than paid. It is added
                                // once every row has finished moving.
                                if (training != null && training.weight < 0) {
                                    this.gameData.addFunds((long) -training.weight, 4);
                                }
                            }
                        } else if (mode2 == 3) {
                            if (stateTick >= 12) {
                                showHelp = true;
                            }
                            if (showHelp && spriteLoader.isPressed(1048576)) {
                                // Skill changes are written to both the current and the base skill
                                // only when the player confirms here.
                                for (; n < rows.length; n++) {
                                    currentEntry.scores[Event.effectIds[n]] += rows[n][3];
                                    currentEntry.extras[Event.effectIds[n]] += rows[n][3];
                                }
                                return cancel();
                            }
                        }
                    }
                } else if (screenId == 28) {
                    int loops = spriteLoader.isHeld(1048576) ? 3 : 1;
                    for (int loop = 0; loop < loops; loop++) {
                        progressTicks++;
                        stateTick++;
                        if (mode2 == 0) {
                            if (stateTick > 24) {
                                mode2 = 1;
                                stateTick = 0;
                            }
                        } else if (mode2 == 1) {
                            // Reveals one stat every 20 frames, adding its gain at frame 4. The
                            // cursor runs one past the last stat, which gives a closing pause
                            // before growth is applied.
                            if (cursor2 < Student.stepValues.length && stateTick == 4) {
                                rows[cursor2][0] += rows[cursor2][1];
                                this.gameData.playSound(10);
                            }
                            if (stateTick >= 20) {
                                stateTick = 0;
                                cursor2++;
                                if (cursor2 >= Student.stepValues.length + 1) {
                                    stateTick = 0;
                                    mode2 = 2;
                                    // Growth and the study count are applied once, at the move to
                                    // phase 2. newAbilities() then lists abilities to show; an
                                    // empty list skips phase 3.
                                    for (int i = 0; i < Student.stepValues.length; i++) {
                                        int stat = Student.stepValues[i];
                                        currentEntry.subScores[stat] += rows[i][3];
                                    }
                                    currentEntry.counts[currentEntry.selectedIndex]++;
                                    bonusStats = currentEntry.collectAvailable(false);
                                }
                            }
                        } else if (mode2 == 2) {
                            if (spriteLoader.isPressed(1048576)) {
                                currentEntry.amount = amount;
                                if (bonusStats.length == 0) {
                                    return cancel();
                                }
                                mode2 = 3;
                                stateTick = 0;
                            }
                        } else if (mode2 == 3) {
                            if (stateTick > 7) {
                                showHelp = true;
                            }
                            if (spriteLoader.isPressed(1048576) && showHelp) {
                                return cancel();
                            }
                        }
                    }
                } else if (screenId == 36) {
                    // magazine contents: ad slots (group 0) and serial slots (group 1)
                    if (this.pendingRequest != null) {
                        // A values entry encodes group * 100 + slot. For example, 103 is serial
                        // group 1, slot 3. Group 0 holds ad slots and group 1 holds serial slots.
                        int group = itemIds[cursor2] / 100;
                        int slot = itemIds[cursor2] % 100;
                        // A child other than 67 or 68 is the cancel confirm, and result 0 empties
                        // the slot. From 67 or 68, -1 means backed out and -99 means the current
                        // serial was stopped, which also empties the slot.
                        if (this.pendingRequest.screenId != 67 && this.pendingRequest.screenId != 68) {
                            if (this.pendingRequest.lastResult == 0) {
                                rows[group][slot] = -1;
                            }
                        } else if (this.pendingRequest.lastResult != -1) {
                            int chosen;
                            if (this.pendingRequest.lastResult == -99) {
                                chosen = -1;
                            } else {
                                chosen = this.pendingRequest.lastResult;
                            }
                            if (chosen != -1) {
                                if (this.pendingRequest.screenId == 67) {
                                    CityFacility client = this.gameData.cityFacilities[chosen];
                                    // A newly chosen sponsor or serial is paid for at once, before
                                    // the slot is set.
                                    this.gameData.spend((long) client.upkeep, 6);
                                    this.gameData.record.ints[6] = client.index;
                                    this.gameData.triggerEvent(client.incomeTable, true, client.name + "\t" + this.gameData.students[client.index].name, null, 0);
                                } else if (this.pendingRequest.screenId == 68) {
                                    CityUpgrade series = this.gameData.cityUpgrades[chosen];
                                    this.gameData.spend((long) series.cost, 6);
                                    this.gameData.record.ints[6] = series.index;
                                    this.gameData.triggerEvent(series.rewardTable, true, series.name, null, 0);
                                }
                            }
                            rows[group][slot] = chosen;
                        }
                        this.pendingRequest = null;
                    }
                    if (spriteLoader.isRepeat(131072)) {
                        cursor2--;
                    }
                    if (spriteLoader.isRepeat(524288)) {
                        cursor2++;
                    }
                    // Left from -1 and right past the last entry both jump to 5, the name entry.
                    if (cursor2 < -1) {
                        cursor2 = 5;
                    }
                    if (cursor2 >= itemIds.length) {
                        cursor2 = 5;
                    }
                    if (spriteLoader.isPressed(1048576)) {
                        if (cursor2 == 5) {
                            show("", "");
                            spriteLoader.clear();
                            try {
                                // The text prompt runs here and blocks until it returns.
                                // updateView runs in finally, so the screen is redrawn even if the
                                // prompt throws. null means cancelled and keeps the old name.
                                String name = new TextInput(getLabel("\u96d1\u8a8c\u306e\u540d\u524d"), this.gameData.record.strings[0]).show(spriteLoader);
                                if (name != null) {
                                    this.gameData.record.strings[0] = name;
                                }
                            } finally {
                                updateSoftKeys();
                            }
                            loop.waitFrame();
                        } else {
                            int group = itemIds[cursor2] / 100;
                            int slot = itemIds[cursor2] % 100;
                            int current = rows[group][slot];
                            Vector candidates = new Vector<>();
                            if (group == 0) {
                                for (; n < this.gameData.cityFacilities.length; n++) {
                                    CityFacility client = this.gameData.cityFacilities[n];
                                    // A sponsor can appear only once per group. The one already in
                                    // this slot stays selectable. Sponsors are the shops (kind 0);
                                    // isAvailable (state 0) could never hold beside state 1.
                                    if (client.state == 1 && client.isSmall() && (current == n || MathUtils.indexOf(rows[group], n) == -1)) {
                                        candidates.addElement(new Integer(n));
                                    }
                                }
                                if (candidates.size() == 0) {
                                    return startScene(getLabel("\u63b2\u8f09\u51fa\u6765\u308b\u5e83\u544a\u304c\u3042\u308a\u307e\u305b\u3093"));
                                }
                                this.pendingRequest = new MenuScreen(67);
                                if (current != -1) {
                                    this.pendingRequest.facility = this.gameData.cityFacilities[current];
                                }
                                this.pendingRequest.itemIds = MathUtils.toIntArray(candidates);
                                return open(this.pendingRequest);
                            }
                            if (group == 1) {
                                for (; n < this.gameData.cityUpgrades.length; n++) {
                                    if (this.gameData.cityUpgrades[n].state == 1 && (current == n || MathUtils.indexOf(rows[group], n) == -1)) {
                                        candidates.addElement(new Integer(n));
                                    }
                                }
                                if (candidates.size() == 0) {
                                    this.gameData.showMessage(298);
                                    return true;
                                }
                                this.pendingRequest = new MenuScreen(68);
                                if (current != -1) {
                                    this.pendingRequest.serial = this.gameData.cityUpgrades[current];
                                }
                                this.pendingRequest.itemIds = MathUtils.toIntArray(candidates);
                                return open(this.pendingRequest);
                            }
                        }
                    } else {
                        if (Game.isCommand(15)) {
                            // Cancelling only applies to a filled slot.
                            if (cursor2 != -1) {
                                int group = itemIds[cursor2] / 100;
                                int slot = itemIds[cursor2] % 100;
                                int current = rows[group][slot];
                                if (group == 0 && current != -1) {
                                    return startSceneFor(formatLabelPadded("<co=60,100,200><0></co>\u3068\u306e\n\u5951\u7d04\u3092\u89e3\u9664\u3057\u307e\u3059",
                                            this.gameData.cityFacilities[current].name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                                if (group == 1 && current != -1) {
                                    return startSceneFor(formatLabelPadded("<co=60,100,200><0></co>\u306e\n\u9023\u8f09\u3092\u4e2d\u6b62\u3057\u307e\u3059",
                                            this.gameData.cityUpgrades[current].name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            }
                        } else {
                            if (Game.isCommand(29)) {
                                // The edited slots are copied into the game only on this command;
                                // backing out keeps the previous contents.
                                System.arraycopy(rows[0], 0, this.gameData.adSlots, 0, rows[0].length);
                                System.arraycopy(rows[1], 0, this.gameData.serialSlots, 0, rows[1].length);
                                cancel();
                                // The rank is recomputed after the new contents take effect. A
                                // change opens screen 77 with {new rank, old rank}, and progress
                                // flag 81 records that it was shown.
                                int[] newRank = this.gameData.calcRank();
                                if (newRank[0] == this.gameData.rank[0] && newRank[1] == this.gameData.rank[1]) {
                                    return true;
                                }
                                if (!this.gameData.hasFlag(178)) {
                                    this.gameData.showMessage(178);
                                }
                                MenuScreen next = new MenuScreen(77);
                                next.rows = new int[][]{newRank, this.gameData.rank};
                                open(next);
                                this.gameData.record.ints[81] = 1;
                                return true;
                            }
                        }
                    }
                } else if (screenId == 9) {
                    int[] selection = updateChoice();
                    if (selection != null) {
                        int command = selection[0];
                        if (command == 19) {
                            return finishWithResult(0);
                        }
                        if (command == 20) {
                            return finishWithResult(1);
                        }
                        return Game.proceed();
                    }
                } else if (screenId == 37) {
                    if (spriteLoader.isRepeat(131072)) {
                        cursor2 = (cursor2 - 1 + 3) % 3;
                    } else if (spriteLoader.isRepeat(524288)) {
                        cursor2 = (cursor2 + 1 + 3) % 3;
                    }
                    if (spriteLoader.isPressed(1048576)) {
                        if (cursor2 != 0 && cursor2 != 1) {
                            if (cursor2 == 2) {
                                return finishWithResult(1);
                            }
                        } else {
                            show("", "");
                            spriteLoader.clear();
                            String title = getLabel("\u3042\u306a\u305f\u306e\u753a");
                            // n picks the edited line: 0 for the first field, 1 for the second.
                            if (cursor2 == 1) {
                                title = getLabel("\u96d1\u8a8c\u306e\u540d\u524d");
                                n = 1;
                            }
                            try {
                                String name = new TextInput(title, labels2[n]).show(spriteLoader);
                                if (name != null) {
                                    labels2[n] = name;
                                }
                            } finally {
                                updateSoftKeys();
                            }
                            loop.waitFrame();
                        }
                    }
                    // This screen keeps the title view animating and waits one frame itself.
                    this.gameData.iconSheet.animations[3].advance();
                    loop.waitFrame();
                    if (Game.isCommand(3)) {
                        return cancel();
                    }
                } else if (screenId != 38 && screenId != 40 && screenId != 39 && screenId != 41 && screenId != 42 && screenId != 47 && screenId != 44
                        && screenId != 45 && screenId != 43 && screenId != 46) {
                    if (screenId == 48) {
                        Town town = this.gameData.town;
                        // tabs[row] is the kind of each page and pages[row] is its data.
                        int kindOfPage = modes[selectedRow];
                        int[][] data = adSlots[selectedRow];
                        int previous = selectedRow;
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
                                    cursor2++;
                                    timer = 0;
                                    if (cursor2 >= town.history.size()) {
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
                                if (done && spriteLoader.isPressed(1048576)) {
                                    selectedRow++;
                                }
                            }
                            // Skipping reveals everything at once and shows event 354 the first
                            // time.
                            if (!done && spriteLoader.isPressed(1048576)) {
                                cursor2 = town.history.size();
                                phase = 2;
                                timer = 20;
                                done = true;
                                if (!this.gameData.hasFlag(354)) {
                                    this.gameData.showMessage(354);
                                }
                            }
                        } else if (kindOfPage == 1) {
                            if (phase == 0) {
                                if (timer < 30 && spriteLoader.isPressed(1048576)) {
                                    timer = 30;
                                }
                                if (timer >= 30) {
                                    phase = 1;
                                    timer = 0;
                                }
                            } else if (phase == 1) {
                                // data[0] is {partner index, friendship change left}. Rows 1..
                                // hold per-stat gains.
                                boolean skipping = spriteLoader.isPressed(1048576);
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
                                Plot neighbor = this.gameData.plots[data[0][0]];
                                int oldFriendship = neighbor.growth;
                                // Friendship stays within 0..100. The change left still drops by
                                // the full step even if the clamp absorbs part of it, so the
                                // animation always ends.
                                neighbor.growth = Game.clamp(neighbor.growth + step, 0, 100);
                                // The 100 event fires only on the frame friendship first reaches
                                // 100.
                                if (oldFriendship != neighbor.growth && neighbor.growth >= 100) {
                                    this.gameData.record.ints[6] = neighbor.typeId;
                                    if (!this.gameData.hasFlag(161)) {
                                        this.gameData.showMessage(161, neighbor.name + "\t" + this.gameData.students[neighbor.typeId].name);
                                    } else {
                                        this.gameData.showMessage(249, neighbor.name + "\t" + this.gameData.students[neighbor.typeId].name);
                                    }
                                    if (!this.gameData.hasFlag(248)) {
                                        this.gameData.showMessage(248);
                                    }
                                }
                                if (neighbor.growth != oldFriendship) {
                                    for (int i = 0; i < this.gameData.badges.length; i++) {
                                        // Each gain is the difference of two rounded shares, so
                                        // the parts always add up to the rounded total. For
                                        // example, stat 37 going from 40 to 42 friendship gives 37
                                        // * 42 / 100 - 37 * 40 / 100 = 15 - 14 = 1.
                                        int before = neighbor.yieldTable[i][1] * oldFriendship / 100;
                                        int gain = neighbor.yieldTable[i][1] * neighbor.growth / 100 - before;
                                        data[i + 1][1] += gain;
                                        int[] gains = this.gameData.town.baseIncomes;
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
                                if (done && spriteLoader.isPressed(1048576)) {
                                    // On leaving a partner page, that partner's visit count and
                                    // history are cleared.
                                    Plot neighbor = this.gameData.plots[data[0][0]];
                                    neighbor.age = 0;
                                    MathUtils.fill(neighbor.progress, 0);
                                    selectedRow++;
                                }
                            }
                        }
                        // After the last page, a running policy (state 3) whose partner reached
                        // 100 friendship is finished and returns to state 1. The next policy
                        // starts if it has not started yet.
                        if (modes.length <= selectedRow) {
                            CityZone active = this.gameData.currentZone;
                            if (active.state == 3 && this.gameData.plots[active.lastPeriod].growth >= 100) {
                                active.lastPeriod = -1;
                                active.setState(1);
                                if (this.gameData.scheduler.state == 0) {
                                    this.gameData.scheduler.activate();
                                }
                            }
                            if (!this.gameData.hasFlag(247) && active.lastPeriod != -1) {
                                Plot neighbor = this.gameData.plots[active.lastPeriod];
                                int best = 0;
                                for (int k = 1; k < neighbor.yieldTable.length; k++) {
                                    if (neighbor.yieldTable[k][0] > neighbor.yieldTable[best][0]) {
                                        best = k;
                                    }
                                }
                                this.gameData.showMessage(247, neighbor.name + "\t" + this.gameData.badges[best].name);
                            }
                            return cancel();
                        }
                        // A page change resets the per-page animation state.
                        if (previous != selectedRow) {
                            timer = 0;
                            cursor2 = 0;
                            phase = 0;
                            done = false;
                        }
                    } else if (screenId == 69) {
                        // bank: repay when a loan is open, otherwise borrow
                        if (this.pendingRequest != null) {
                            if (this.pendingRequest.lastResult == 0) {
                                Facility lender = this.gameData.banks[itemIds[cursor2]];
                                // For a lender with flag 2 that holds a positive deposit, the
                                // condition uses n (0), so that lender always takes the borrow
                                // path. Every other lender repays exactly when it has a loan.
                                int hasLoan = lender.isReady() ? 1 : 0;
                                if ((!lender.hasFlag(2) || lender.startTime <= 0L ? hasLoan : n) != 0) {
                                    // A flag-2 lender repays its whole balance; the others repay
                                    // their fixed repayment.
                                    long repay = lender.hasFlag(2) ? lender.remainingTime : lender.stored;
                                    this.gameData.playSound(17);
                                    this.gameData.spend(repay, 6);
                                    if (lender.hasFlag(2)) {
                                        lender.remainingTime = 0L;
                                        this.gameData.record.ints[6] = lender.recordId;
                                        this.gameData.showMessage(231);
                                        // Paying back a flag-2 lender removes it from the list.
                                        // The cursor steps back to the entry before it, or stays
                                        // on the first.
                                        itemIds = MathUtils.removeAt(itemIds, cursor2);
                                        cursor2 = Game.max(cursor2 - 1, 0);
                                    } else {
                                        lender.activeSlot = -1;
                                        this.gameData.record.ints[6] = lender.recordId;
                                        this.gameData.showMessage(141);
                                    }
                                    this.pendingRequest = null;
                                    return true;
                                }
                                this.gameData.playSound(16);
                                lender.level++;
                                if (lender.hasFlag(2)) {
                                    // Interest is a percentage of the deposit, added to the
                                    // balance. For example, a deposit of 5000 at rate 3 adds 150.
                                    long interest = lender.startTime * lender.getProgressPercent() / 100L;
                                    int eventId = lender.remainingTime > 0L ? 232 : 230;
                                    this.gameData.addFunds(lender.startTime, 6);
                                    lender.remainingTime = interest + lender.remainingTime;
                                    lender.startTime = 0L;
                                    this.gameData.record.ints[6] = lender.recordId;
                                    // due is stored as month * 100 + day, both starting at 0, and
                                    // is shown 1-based. For example, 412 is shown as 5 and 13.
                                    this.gameData.showMessage(eventId, lender.activeSlot / 100 + 1 + "\t" + (lender.activeSlot % 100 + 1) + "\t" + formatTenThousandDefault(lender.remainingTime));
                                } else {
                                    this.gameData.addFunds((long) lender.capacity, 6);
                                    lender.activeSlot = lender.getClockTime();
                                    this.gameData.record.ints[6] = lender.recordId;
                                    this.gameData.showMessage(140, lender.activeSlot / 100 + 1 + "\t" + (lender.activeSlot % 100 + 1) + "\t" + formatTenThousandDefault((long) lender.stored));
                                }
                                this.pendingRequest = null;
                                return true;
                            }
                            this.pendingRequest = null;
                        }
                        if (spriteLoader.isRepeat(131072)) {
                            cursor2 = (cursor2 - 1 + itemIds.length) % itemIds.length;
                        }
                        if (spriteLoader.isRepeat(524288)) {
                            cursor2 = (cursor2 + 1 + itemIds.length) % itemIds.length;
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            Facility lender = this.gameData.banks[itemIds[cursor2]];
                            int hasLoan = lender.isReady() ? 1 : 0;
                            if ((!lender.hasFlag(2) || lender.startTime <= 0L ? hasLoan : n) != 0) {
                                long repay = lender.hasFlag(2) ? lender.remainingTime : lender.stored;
                                if (!this.gameData.canAfford(repay)) {
                                    return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                }
                                return startSceneWith(formatLabelPadded("<0>\u306e\n\u501f\u91d1\u3092\u8fd4\u6e08\u3057\u307e\u3059", lender.name),
                                        getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            return startSceneWith(formatLabelPadded("<0>\u304b\u3089\n\u878d\u8cc7\u3092\u53d7\u3051\u307e\u3059", lender.name),
                                    getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                        }
                        if (Game.isCommand(3)) {
                            return cancel();
                        }
                    } else if (screenId == 49) {
                        // magazine planning: pick area, theme and angle, then publish
                        if (this.pendingRequest != null) {
                            // Child results: 52, 53 and 54 pick the area, theme and angle (-1
                            // keeps the old one). A confirm with result 0 creates the issue.
                            if (this.pendingRequest.screenId == 52 && this.pendingRequest.lastResult != -1) {
                                area = this.gameData.stages[this.pendingRequest.lastResult];
                            } else if (this.pendingRequest.screenId == 53 && this.pendingRequest.lastResult != -1) {
                                theme = this.gameData.facilities2[this.pendingRequest.lastResult];
                            } else if (this.pendingRequest.screenId == 54 && this.pendingRequest.lastResult != -1) {
                                rank = this.gameData.ranks[this.pendingRequest.lastResult];
                            } else if (this.pendingRequest.screenId == 1 && this.pendingRequest.lastResult == 0) {
                                // The issue costs area + theme + angle plus every serial currently
                                // in a slot (-1 is an empty slot).
                                int cost = area.group + theme.cost + rank.level;
                                for (int i = 0; i < this.gameData.serialSlots.length; i++) {
                                    if (this.gameData.serialSlots[i] != -1) {
                                        cost += this.gameData.cityUpgrades[this.gameData.serialSlots[i]].costValue();
                                    }
                                }
                                this.gameData.spend((long) cost, 1);
                                this.gameData.showMessage(113);
                                this.gameData.magazine = new Magazine().reset();
                                this.gameData.magazine.issueNumber = this.gameData.record.ints[24] + 1;
                                this.gameData.magazine.start(area.recordId, theme.recordId, rank.recordId);
                                this.gameData.magazine.extraCounter = cost;
                                this.gameData.record.ints[33] = this.gameData.magazine.topicIndex;
                                this.gameData.record.ints[34] = this.gameData.magazine.genreIndex;
                                this.gameData.record.ints[32] = this.gameData.magazine.authorIndex;
                                // Use and visit counts stop at 100.
                                this.gameData.facilities2[this.gameData.magazine.topicIndex].counter = Game.min(this.gameData.facilities2[this.gameData.magazine.topicIndex].counter + 1, 100);
                                this.gameData.ranks[this.gameData.magazine.genreIndex].points = Game.min(this.gameData.ranks[this.gameData.magazine.genreIndex].points + 1, 100);
                                this.gameData.stages[this.gameData.magazine.authorIndex].progress = Game.min(this.gameData.stages[this.gameData.magazine.authorIndex].progress + 1, 100);
                                MathUtils.prepend(this.gameData.recentThemes, theme.recordId);
                                MathUtils.prepend(this.gameData.recentAngles, rank.recordId);
                                MathUtils.prepend(this.gameData.recentAreas, area.recordId);
                                MenuScreen next = new MenuScreen(29);
                                next.magazine = this.gameData.magazine;
                                open(next);
                                // From the second issue on, event 301 is shown once, for a random
                                // hired member. Members whose walker is in state 1 are preferred,
                                // and any hired member is used only if none is in that state.
                                if (!this.gameData.hasFlag(301) && this.gameData.magazine.issueNumber >= 2) {
                                    Vector idle = new Vector<>();
                                    Vector hired = new Vector<>();
                                    for (; n < this.gameData.students.length; n++) {
                                        if (this.gameData.students[n].state == 2) {
                                            Soldier walker = this.gameData.findSoldier(n);
                                            if (walker != null && walker.mode == 1) {
                                                idle.addElement(new Integer(n));
                                            }
                                            hired.addElement(new Integer(n));
                                        }
                                    }
                                    if (idle.size() != 0) {
                                        hired = idle;
                                    }
                                    if (hired.size() > 0) {
                                        int staffId = (Integer) hired.elementAt(MathUtils.randomInt(hired.size()));
                                        this.gameData.record.ints[6] = staffId;
                                        this.gameData.showMessage(301, this.gameData.students[staffId].name);
                                    }
                                }
                                if (this.gameData.record.ints[24] >= 2 && !this.gameData.hasFlag(358)) {
                                    this.gameData.showMessage(358);
                                }
                                return cancel();
                            }
                            this.pendingRequest = null;
                        }
                        // Five entries: area, theme, angle, team, create.
                        if (spriteLoader.isRepeat(131072)) {
                            cursor2 = (cursor2 - 1 + 5) % 5;
                        } else if (spriteLoader.isRepeat(524288)) {
                            cursor2 = (cursor2 + 1 + 5) % 5;
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            if (cursor2 == 0) {
                                this.pendingRequest = new MenuScreen(52);
                                this.pendingRequest.area = area;
                                this.pendingRequest.theme = theme;
                                this.pendingRequest.rank = rank;
                                return open(this.pendingRequest);
                            }
                            if (cursor2 == 1) {
                                this.pendingRequest = new MenuScreen(53);
                                this.pendingRequest.area = area;
                                this.pendingRequest.theme = theme;
                                this.pendingRequest.rank = rank;
                                return open(this.pendingRequest);
                            }
                            if (cursor2 == 2) {
                                this.pendingRequest = new MenuScreen(54);
                                this.pendingRequest.area = area;
                                this.pendingRequest.theme = theme;
                                this.pendingRequest.rank = rank;
                                return open(this.pendingRequest);
                            }
                            if (cursor2 == 3) {
                                return open(new MenuScreen(76));
                            }
                            if (cursor2 == 4) {
                                return startSceneWith(getLabel("\u3053\u306e\u5185\u5bb9\u3067\u4f5c\u6210\u3057\u307e\u3059"),
                                        getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                            if (Game.isCommand(33)) {
                                return open(new MenuScreen(36));
                            }
                        }
                    } else if (screenId == 50) {
                        if (this.pendingRequest != null) {
                            if (this.pendingRequest.lastResult == 0) {
                                Magazine.refreshMarket();
                                return cancel();
                            }
                            this.pendingRequest = null;
                        }
                        // With more than 4 rows, left or right flips between the first page and
                        // the last 4 rows. The non-short-circuit "|" reads both keys.
                        if (4 < rows.length && spriteLoader.isRepeat(131072) | spriteLoader.isRepeat(524288)) {
                            if (pageColumn == 0) {
                                pageColumn = rows.length - 4;
                            } else {
                                pageColumn = 0;
                            }
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            magazine.publish();
                            return cancel();
                        }
                        if (Game.isCommand(25)) {
                            return startSceneFor(getLabel("\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u3092\u4e2d\u6b62\u3057\u307e\u3059"),
                                    getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                        }
                    } else if (screenId == 51) {
                        if (this.pendingRequest != null) {
                            if (this.pendingRequest.lastResult == 0) {
                                if (this.pendingRequest.focus == 100) {
                                    magazine.publish();
                                } else {
                                    Magazine.refreshMarket();
                                }
                                return cancel();
                            }
                            this.pendingRequest = null;
                        }
                        if (4 < rows.length && spriteLoader.isRepeat(131072) | spriteLoader.isRepeat(524288)) {
                            if (pageColumn == 0) {
                                pageColumn = rows.length - 4;
                            } else {
                                pageColumn = 0;
                            }
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            // Publishing requires stage 2. Remaining score 3 asks for
                            // confirmation, with focus 100 meaning "publish"; a child without
                            // focus 100 is the cancel confirm, which discards the issue.
                            if (magazine.phase == 2) {
                                if (magazine.scores[3] == 0) {
                                    magazine.publish();
                                    return cancel();
                                }
                                this.pendingRequest = ofPair(getLabel("\u307e\u3060\u8aa4\u690d\u304c\u3042\u308a\u307e\u3059\u304c\n\u767a\u884c\u3057\u307e\u3059\u304b\uff1f"),
                                        getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                this.pendingRequest.focus = 100;
                                return open(this.pendingRequest);
                            }
                            this.gameData.showMessage(163);
                        } else {
                            if (Game.isCommand(25)) {
                                return startSceneFor(getLabel("\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u3092\u4e2d\u6b62\u3057\u307e\u3059"),
                                        getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        }
                    } else if (screenId == 52) {
                        if (spriteLoader.isRepeat(65536)) {
                            selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                        } else if (spriteLoader.isRepeat(262144)) {
                            selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                        }
                        int length = rows[selectedRow].length;
                        if (spriteLoader.isRepeat(131072)) {
                            cursor2 = (cursor2 - 1 + length) % length;
                        } else if (spriteLoader.isRepeat(524288)) {
                            cursor2 = (cursor2 + 1 + length) % length;
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            // -1 cells are empty and cannot be chosen. The chosen id is returned
                            // as this screen's result.
                            int chosen = rows[selectedRow][cursor2];
                            if (chosen != -1) {
                                return finishWithResult(chosen);
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        }
                    } else if (screenId == 53) {
                        if (spriteLoader.isRepeat(65536)) {
                            selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                        } else if (spriteLoader.isRepeat(262144)) {
                            selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                        }
                        int[] choices = rows[selectedRow];
                        if (spriteLoader.isRepeat(131072)) {
                            cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                        } else if (spriteLoader.isRepeat(524288)) {
                            cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            if (choices[cursor2] != -1) {
                                return finishWithResult(choices[cursor2]);
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        }
                    } else if (screenId == 54) {
                        if (spriteLoader.isRepeat(65536)) {
                            selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                        } else if (spriteLoader.isRepeat(262144)) {
                            selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                        }
                        int[] choices = rows[selectedRow];
                        if (spriteLoader.isRepeat(131072)) {
                            cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                        } else if (spriteLoader.isRepeat(524288)) {
                            cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                        }
                        if (spriteLoader.isPressed(1048576)) {
                            if (choices[cursor2] != -1) {
                                return finishWithResult(choices[cursor2]);
                            }
                        } else {
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        }
                    } else if (screenId == 55) {
                        // Six entries per page.
                        moveSelection(itemIds.length, 6);
                        if (spriteLoader.isPressed(1048576)) {
                            CityEvent course = this.gameData.cityEvents[itemIds[cursor2]];
                            if (!this.gameData.canAfford((long) course.cost)) {
                                return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                            }
                            this.gameData.spend((long) course.cost, 5);
                            // Only the newest three issues, in a state from 2 to 5, get the boost,
                            // capped at 20.
                            for (int i = 0; i < this.gameData.magazines.size() && i < 3; i++) {
                                Magazine issue = (Magazine) this.gameData.magazines.elementAt(i);
                                if (issue != null && (issue.type == 2 || issue.type == 3 || issue.type == 4 || issue.type == 5)) {
                                    issue.basePoints = Game.min(issue.basePoints + course.effects[0][0], 20);
                                    issue.extraPoints = 0;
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
                                        gain += MathUtils.randomInt(2);
                                    } else if (gain <= 8) {
                                        gain += MathUtils.randomInt(gain / 2);
                                    } else {
                                        gain += MathUtils.randomInt(gain / 4);
                                    }
                                } else if (gain < 0) {
                                    int abs = Math.abs(gain);
                                    if (abs <= 3) {
                                        gain -= MathUtils.randomInt(2);
                                    } else if (abs <= 8) {
                                        gain -= MathUtils.randomInt(abs / 2);
                                    } else {
                                        gain -= MathUtils.randomInt(abs / 4);
                                    }
                                }
                                if (gain > 0) {
                                    // effects[i][1] is a soft cap. At 100% or more the gain is 0;
                                    // at 75% it is halved; from 50% it is halved on a coin flip.
                                    // For example, stat 60 with cap 80 is 75%, so the gain is
                                    // halved.
                                    int percent = this.gameData.stats[i] * 100 / course.effects[i][1];
                                    if (percent >= 100) {
                                        gain = 0;
                                    }
                                    if (percent >= 75) {
                                        gain /= 2;
                                    } else if (percent >= 50 && MathUtils.randomInt(2) == 0) {
                                        gain /= 2;
                                    }
                                }
                                // The final change keeps the stat within 0..999.
                                gains[i] = Game.clamp(gain, -this.gameData.stats[i], 999 - this.gameData.stats[i]);
                                if (gains[i] != 0) {
                                    changed = 1;
                                }
                            }
                            // With no change at all, only event 355 is shown and no result screen
                            // opens.
                            if (changed != 0) {
                                this.gameData.showMessage(151, course.name);
                                MenuScreen next = new MenuScreen(35);
                                next.itemIds = gains;
                                return open(next);
                            }
                            this.gameData.showMessage(355, course.name);
                        } else {
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                            if (Game.isCommand(35)) {
                                MenuScreen next = new MenuScreen(86);
                                next.mode = 1;
                                next.selectedRow = 1;
                                return open(next);
                            }
                        }
                    } else if (screenId != 56) {
                        if (screenId == 57) {
                            if (this.pendingRequest != null) {
                                // Moves the cursor back onto the sponsor the child ended on. The
                                // labelled loop stops at the first match; with no match, row and
                                // cursor are left unchanged.
                                CityFacility target = this.gameData.cityFacilities[this.pendingRequest.itemIds[this.pendingRequest.selectedRow]];
                                int group = 0;
                                search: while (group < rows.length) {
                                    int slot = 0;
                                    while (true) {
                                        if (slot >= rows[group].length) {
                                            group++;
                                            continue search;
                                        }
                                        if (target.recordId == rows[group][slot]) {
                                            selectedRow = group;
                                            cursor2 = slot;
                                            break;
                                        }
                                        slot++;
                                    }
                                    break;
                                }
                                // In mode 1, a child result of 1 (something was built) closes this
                                // screen too.
                                if (this.pendingRequest.lastResult == 1 && mode == 1) {
                                    return cancel();
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                            }
                            int[] choices = rows[selectedRow];
                            if (spriteLoader.isRepeat(131072)) {
                                cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                            } else if (spriteLoader.isRepeat(524288)) {
                                cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                if (choices[cursor2] != -1) {
                                    // Flattens the grid without empty cells, so the child can page
                                    // through real entries. selectedIndex is the flattened
                                    // position of the selected cell.
                                    Vector ids = new Vector<>();
                                    int selectedIndex = 0;
                                    for (int group = 0; group < rows.length; group++) {
                                        int slot = 0;
                                        while (slot < rows[group].length) {
                                            int next;
                                            if (rows[group][slot] != -1) {
                                                ids.addElement(new Integer(rows[group][slot]));
                                                if (selectedRow == group && cursor2 == slot) {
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
                                    this.pendingRequest = new MenuScreen(58);
                                    this.pendingRequest.itemIds = MathUtils.toIntArray(ids);
                                    this.pendingRequest.selectedRow = selectedIndex;
                                    // mode and param are passed on. In mode 1, param is the fixed
                                    // build slot used by screen 58.
                                    this.pendingRequest.mode = mode;
                                    this.pendingRequest.param = param;
                                    return open(this.pendingRequest);
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                                if (Game.isCommand(22)) {
                                    index2 = (index2 + 1) % modes.length;
                                }
                            }
                        } else if (screenId == 59) {
                            if (this.pendingRequest != null) {
                                int targetId = this.pendingRequest.itemIds[this.pendingRequest.selectedRow];
                                int group = 0;
                                search: while (group < rows.length) {
                                    int slot = 0;
                                    while (true) {
                                        if (slot >= rows[group].length) {
                                            group++;
                                            continue search;
                                        }
                                        if (targetId == rows[group][slot]) {
                                            selectedRow = group;
                                            cursor2 = slot;
                                            break;
                                        }
                                        slot++;
                                    }
                                    break;
                                }
                                if (this.pendingRequest.lastResult == 1 && mode == 1) {
                                    return cancel();
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                            }
                            int[] choices = rows[selectedRow];
                            if (spriteLoader.isRepeat(131072)) {
                                cursor2 = (cursor2 - 1 + choices.length) % choices.length;
                            } else if (spriteLoader.isRepeat(524288)) {
                                cursor2 = (cursor2 + 1 + choices.length) % choices.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                if (choices[cursor2] != -1) {
                                    Vector ids = new Vector<>();
                                    int selectedIndex = 0;
                                    for (int group = 0; group < rows.length; group++) {
                                        int slot = 0;
                                        while (slot < rows[group].length) {
                                            int next;
                                            if (rows[group][slot] != -1) {
                                                ids.addElement(new Integer(rows[group][slot]));
                                                if (selectedRow == group && cursor2 == slot) {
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
                                    this.pendingRequest = new MenuScreen(60);
                                    this.pendingRequest.itemIds = MathUtils.toIntArray(ids);
                                    this.pendingRequest.selectedRow = selectedIndex;
                                    return open(this.pendingRequest);
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                                if (Game.isCommand(22)) {
                                    index2 = (index2 + 1) % modes.length;
                                }
                            }
                        } else if (screenId == 58) {
                            if (this.pendingRequest != null) {
                                if (this.pendingRequest.lastResult == 0) {
                                    CityFacility client = this.gameData.cityFacilities[itemIds[selectedRow]];
                                    int buildCost = client.baseCost;
                                    int slot = -1;
                                    // Outside mode 1, slot -1 leaves the slot choice to
                                    // town.placeBuilding.
                                    if (mode == 1) {
                                        slot = param;
                                    }
                                    if (!this.gameData.hasFlag(316)) {
                                        this.gameData.showMessage(316, client.name);
                                    }
                                    this.gameData.spendBudget((long) buildCost);
                                    // Build time is capacity (days) * 86400 / 540 plus 80 for every work
                                    // already running. For example, 3 days with 2 works running
                                    // gives 480 + 160 = 640.
                                    Building2 site = this.gameData.town.placeBuilding(client.recordId, slot, client.capacity * 24 * 60 * 60 / 540 + this.gameData.town.countCommercial() * 80);
                                    MenuScreen next = new MenuScreen(61);
                                    next.shop = site;
                                    open(next);
                                    // Opens the progress screen, then closes with 1 so the list
                                    // screens above can close as well.
                                    return finishWithResult(1);
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                CityFacility client = this.gameData.cityFacilities[itemIds[selectedRow]];
                                int buildCost = client.baseCost;
                                // Land is checked before budget and before the limit on works
                                // running at once.
                                if (this.gameData.town.usedSlots + client.cost > this.gameData.town.slotCount) {
                                    return startScene(getLabel("\u571f\u5730\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                if (!this.gameData.hasBudget((long) buildCost)) {
                                    return startScene(getLabel("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                if (Town.countCategory() <= this.gameData.town.countCommercial()) {
                                    return startScene(formatLabel("\u540c\u6642\u306b\u5de5\u4e8b\u51fa\u6765\u308b\u306e\u306f\n\u6700\u5927<0>\u4ef6\u307e\u3067\u3067\u3059",
                                            Town.countCategory()));
                                }
                                return startSceneWith(formatLabelPadded("<0>\u306e\n\u8a98\u81f4\u3092\u63d0\u6848\u3057\u307e\u3059", client.name),
                                        getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 60) {
                            if (this.pendingRequest != null) {
                                if (this.pendingRequest.lastResult == 0) {
                                    Building2 site = (Building2) this.gameData.town.facilities.elementAt(itemIds[selectedRow]);
                                    CityFacility client = site.getBuildingType();
                                    int moveCost = client.evictionFee();
                                    if (!this.gameData.hasFlag(317)) {
                                        this.gameData.showMessage(317, site.getDisplayName());
                                    }
                                    this.gameData.spendBudget((long) moveCost);
                                    this.gameData.town.removeBuildingWith(site, client.capacity * 24 * 60 * 60 / 540 + this.gameData.town.countCommercial() * 80);
                                    MenuScreen next = new MenuScreen(61);
                                    next.shop = site;
                                    open(next);
                                    return finishWithResult(1);
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                Building2 site = (Building2) this.gameData.town.facilities.elementAt(itemIds[selectedRow]);
                                CityFacility client = site.getBuildingType();
                                // Only sponsors with flag 16 whose project is in state 0 can be
                                // moved out; other rows ignore confirm.
                                if (client.hasFlag(16) && site.status == 0) {
                                    int moveCost = client.evictionFee();
                                    if (!this.gameData.hasBudget((long) moveCost)) {
                                        return startScene(getLabel("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                    }
                                    int works = this.gameData.town.countCommercial();
                                    if (works >= Town.countCategory()) {
                                        return startScene(formatLabel("\u540c\u6642\u306b\u5de5\u4e8b\u51fa\u6765\u308b\u306e\u306f\n\u6700\u5927<0>\u4ef6\u307e\u3067\u3067\u3059",
                                                Town.countCategory()));
                                    }
                                    return startSceneWith(formatLabelPadded("<0>\u306e\n\u7acb\u9000\u304d\u3092\u63d0\u6848\u3057\u307e\u3059",
                                            site.getDisplayName()), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                            }
                        } else if (screenId == 61) {
                            if (spriteLoader.isPressed(1048576)) {
                                return cancel();
                            }
                        } else if (screenId == 62) {
                            if (this.pendingRequest != null) {
                                int chosen = this.pendingRequest.itemIds[this.pendingRequest.selectedRow];
                                buildEventRows();
                                // After the list is rebuilt, the cursor goes back to the entry the
                                // child ended on, or to the first entry if it is gone.
                                cursor2 = MathUtils.indexOf(rows[selectedRow], chosen);
                                if (cursor2 == -1) {
                                    cursor2 = 0;
                                }
                                updateRange(rows[selectedRow].length, 6);
                                this.pendingRequest = null;
                            }
                            int previous = selectedRow;
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                            }
                            // Changing the row resets the cursor and page.
                            if (previous != selectedRow) {
                                cursor2 = 0;
                                pageColumn = 0;
                            }
                            moveSelection(rows[selectedRow].length, 6);
                            if (spriteLoader.isPressed(1048576)) {
                                if (cursor2 < rows[selectedRow].length) {
                                    this.pendingRequest = new MenuScreen(63);
                                    this.pendingRequest.itemIds = rows[selectedRow];
                                    this.pendingRequest.selectedRow = cursor2;
                                    return open(this.pendingRequest);
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                            }
                        } else if (screenId == 63) {
                            // town policies: start, resize or stop a policy at the chosen level
                            if (this.pendingRequest != null) {
                                CityZone plan = this.gameData.zones[itemIds[selectedRow]];
                                int level = levels2[selectedRow];
                                // Children 65 and 66 handle their own start and return 1 when
                                // done. A plain confirm (screen 1) with result 0 applies the
                                // action chosen at press time.
                                if (this.pendingRequest.screenId != 66 && this.pendingRequest.screenId != 65) {
                                    if (this.pendingRequest.screenId == 1 && this.pendingRequest.lastResult == 0) {
                                        int cost = plan.incomeAt(level);
                                        // State 1 is idle and is started at the selected level.
                                        // State 3 is running: the same level stops it, and another
                                        // level resizes it.
                                        if (plan.state == 1) {
                                            int works = Town.countType2();
                                            // Progress flag 72 is reset to -1 when a policy
                                            // starts.
                                            this.gameData.record.ints[72] = -1;
                                            if (!this.gameData.hasFlag(315)) {
                                                this.gameData.showMessage(315, plan.name);
                                            }
                                            this.gameData.spendBudget((long) cost);
                                            plan.currentPeriod = level;
                                            plan.changeState(2, plan.durationDays * 24 * 60 * 60 / 540 + works * 80);
                                            this.gameData.showMessage(152, plan.name);
                                            return finishWithResult(1);
                                        }
                                        if (plan.state == 3) {
                                            if (plan.currentPeriod == level) {
                                                this.gameData.flushPending();
                                                plan.setState(1);
                                                this.gameData.showMessage(153, plan.name);
                                                this.gameData.town.recalcBaseIncomes();
                                                MenuScreen notice = MenuScreen.create(formatLabelPadded("<0>\u306e\u4e2d\u6b62", plan.name));
                                                if (notice != null) {
                                                    open(notice);
                                                }
                                            } else {
                                                if (plan.currentPeriod < level) {
                                                    this.gameData.showMessage(157, plan.name);
                                                } else {
                                                    this.gameData.showMessage(158, plan.name);
                                                }
                                                this.gameData.flushPending();
                                                // Resizing charges only a positive cost.
                                                if (cost > 0) {
                                                    this.gameData.spendBudget((long) cost);
                                                }
                                                plan.currentPeriod = level;
                                                this.gameData.town.recalcBaseIncomes();
                                                MenuScreen notice = MenuScreen.create(formatLabelPadded("<0>\u306e\u5909\u66f4", plan.name));
                                                if (notice != null) {
                                                    open(notice);
                                                }
                                            }
                                            return finishWithResult(1);
                                        }
                                    }
                                } else if (this.pendingRequest.lastResult == 1) {
                                    return finishWithResult(1);
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            CityZone plan = this.gameData.zones[itemIds[selectedRow]];
                            if (plan.hasSteps() && (plan.state == 1 || plan.state == 3)) {
                                // Right lowers and left raises the level, within 1..maxLevel. Only
                                // adjustable policies in state 1 or 3 can change level.
                                if (spriteLoader.isRepeat(524288)) {
                                    levels2[selectedRow] = Game.max(levels2[selectedRow] - 1, 1);
                                } else if (spriteLoader.isRepeat(131072)) {
                                    levels2[selectedRow] = Game.min(levels2[selectedRow] + 1, plan.maxLevel);
                                }
                            }
                            int level = levels2[selectedRow];
                            if (spriteLoader.isPressed(1048576)) {
                                CityZone selected = this.gameData.zones[itemIds[selectedRow]];
                                if (selected.state == 1) {
                                    // No new policy can start while the town is full, whatever
                                    // kind it is.
                                    if (Town.hasEnoughType2()) {
                                        return startScene(getLabel("\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\n\u958b\u59cb\u51fa\u6765\u307e\u305b\u3093"));
                                    }
                                }
                                if (selected.state == 1) {
                                    // Flags 4 and 8 mark policies that need a partner; they open a
                                    // partner list instead of a confirm.
                                    if (selected.hasFlag(4)) {
                                        this.pendingRequest = new MenuScreen(66);
                                        this.pendingRequest.zone = selected;
                                        return open(this.pendingRequest);
                                    }
                                    if (selected.hasFlag(8)) {
                                        this.pendingRequest = new MenuScreen(65);
                                        this.pendingRequest.zone = selected;
                                        return open(this.pendingRequest);
                                    }
                                    if (!this.gameData.hasBudget((long) selected.incomeAt(level))) {
                                        return startScene(getLabel("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                    }
                                    return startSceneWith(formatLabelPadded("<co=60,100,200><0></co>\u306e\n\u5b9f\u65bd\u3092\u63d0\u6848\u3057\u307e\u3059",
                                            selected.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                                if (selected.state == 3) {
                                    int cost = selected.incomeAt(level);
                                    if (!this.gameData.hasBudget((long) cost)) {
                                        return startScene(getLabel("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                    }
                                    if (selected.currentPeriod == level) {
                                        return startSceneFor(formatLabelPadded("<co=60,100,200><0></co>\u306e\n\u4e2d\u6b62\u3092\u63d0\u6848\u3057\u307e\u3059",
                                                selected.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                    }
                                    return startSceneWith(formatLabelPadded("<co=60,100,200><0></co>\u306e\n\u5b9f\u65bd\u898f\u6a21\u3092\u5909\u66f4\u3057\u307e\u3059",
                                            selected.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                            }
                        } else if (screenId == 65) {
                            if (this.pendingRequest != null) {
                                if (this.pendingRequest.lastResult == 0) {
                                    Plot neighbor = this.gameData.plots[itemIds[selectedRow]];
                                    this.gameData.spendBudget((long) neighbor.getMaxYield());
                                    CityZone target = this.zone;
                                    // Duration is converted the same way as build time: days *
                                    // 86400 / 540, plus 80 for every active work.
                                    int duration = this.zone.durationDays * 24 * 60 * 60 / 540;
                                    target.changeState(2, duration + Town.countType2() * 80);
                                    this.zone.lastPeriod = neighbor.recordId;
                                    this.gameData.showMessage(152, this.zone.name);
                                    return finishWithResult(1);
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                Plot neighbor = this.gameData.plots[itemIds[selectedRow]];
                                if (Town.hasEnoughType2()) {
                                    return startScene(getLabel("\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\n\u958b\u59cb\u51fa\u6765\u307e\u305b\u3093"));
                                }
                                if (!this.gameData.hasBudget((long) neighbor.getMaxYield())) {
                                    return startScene(getLabel("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                return startSceneWith(formatLabelPadded("<co=60,100,200><0></co>\u3068\n\u4ea4\u6d41\u3092\u59cb\u3081\u307e\u3059",
                                        neighbor.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 66) {
                            if (this.pendingRequest != null) {
                                if (this.pendingRequest.lastResult == 0) {
                                    Plot neighbor = this.gameData.plots[itemIds[selectedRow]];
                                    this.gameData.spendBudget((long) neighbor.cost);
                                    CityZone target = this.zone;
                                    int duration = this.zone.durationDays * 24 * 60 * 60 / 540;
                                    target.changeState(2, duration + Town.countType2() * 80);
                                    this.zone.lastPeriod = neighbor.recordId;
                                    this.gameData.showMessage(152, this.zone.name);
                                    return finishWithResult(1);
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                Plot neighbor = this.gameData.plots[itemIds[selectedRow]];
                                if (Town.hasEnoughType2()) {
                                    return startScene(getLabel("\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\n\u958b\u59cb\u51fa\u6765\u307e\u305b\u3093"));
                                }
                                if (!this.gameData.hasBudget((long) neighbor.cost)) {
                                    return startScene(getLabel("\u4e88\u7b97\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059"));
                                }
                                return startSceneWith(formatLabelPadded("<co=60,100,200><0></co>\u3068\n\u5408\u4f75\u3092\u884c\u3044\u307e\u3059",
                                        neighbor.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 95) {
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                return cancel();
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 67) {
                            if (this.pendingRequest != null) {
                                // From the detail screen (88), a real result is passed straight
                                // up. Otherwise the cursor follows the entry that was shown last.
                                if (this.pendingRequest.screenId == 88) {
                                    if (this.pendingRequest.lastResult != -1) {
                                        return finishWithResult(this.pendingRequest.lastResult);
                                    }
                                    int shown = this.pendingRequest.itemIds[this.pendingRequest.selectedRow];
                                    cursor2 = MathUtils.indexOf(itemIds, shown);
                                    updateRange(itemIds.length, 6);
                                } else if (this.pendingRequest.lastResult == 0) {
                                    return finishWithResult(itemIds[cursor2]);
                                }
                                this.pendingRequest = null;
                            }
                            moveSelection(itemIds.length, 6);
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + modes.length) % modes.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + modes.length) % modes.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                Vector ids = new Vector<>();
                                int selectedIndex = 0;
                                for (; n < itemIds.length; n++) {
                                    ids.addElement(new Integer(itemIds[n]));
                                    if (cursor2 == n) {
                                        selectedIndex = ids.size() - 1;
                                    }
                                }
                                this.pendingRequest = new MenuScreen(88);
                                this.pendingRequest.facility = facility;
                                this.pendingRequest.itemIds = MathUtils.toIntArray(ids);
                                this.pendingRequest.selectedRow = selectedIndex;
                                return open(this.pendingRequest);
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 68) {
                            if (this.pendingRequest != null) {
                                if (this.pendingRequest.lastResult == 0) {
                                    // Picking the serial that is already in the slot returns -99,
                                    // which the contents screen treats as stopping it.
                                    if (serial != null && serial.recordId == itemIds[cursor2]) {
                                        return finishWithResult(-99);
                                    }
                                    return finishWithResult(itemIds[cursor2]);
                                }
                                this.pendingRequest = null;
                            }
                            moveSelection(itemIds.length, 5);
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + modes.length) % modes.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + modes.length) % modes.length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                int serialId = itemIds[cursor2];
                                if (serial != null && serial.recordId == serialId) {
                                    return startSceneFor(formatLabelPadded("<co=60,100,200><0></co>\u306e\n\u9023\u8f09\u3092\u4e2d\u6b62\u3057\u307e\u3059",
                                            serial.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                                // The fee is only checked here; it is paid by the contents screen
                                // when the choice comes back.
                                if (!this.gameData.canAfford((long) this.gameData.cityUpgrades[serialId].cost)) {
                                    return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                }
                                return startSceneWith(formatLabelPadded("<co=60,100,200><0></co>\u306e\n\u9023\u8f09\u3092\u958b\u59cb\u3057\u307e\u3059",
                                        this.gameData.cityUpgrades[serialId].name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 70) {
                            // sponsor income: page 0 counts income, page 1 counts experience
                            timer++;
                            // pages[0] is income and pages[1] is experience. Each entry is
                            // {sponsor, current, remaining, income, -, -, -, level-up timer,
                            // level-ups, blink}.
                            int[][] data = adSlots[selectedRow];
                            int skip;
                            // A confirm press before the page is done skips the whole animation.
                            if (!done && spriteLoader.isPressed(1048576)) {
                                skip = 1;
                            } else {
                                skip = 0;
                            }
                            if (selectedRow == 0) {
                                if (skip != 0 && timer < 21) {
                                    timer = 21;
                                }
                                if (timer > 20) {
                                    for (int i = 0; i < data.length; i++) {
                                        int[] entry = data[i];
                                        if (entry[2] == 0) {
                                            entry[9]++;
                                        } else {
                                            CityFacility client = this.gameData.cityFacilities[entry[0]];
                                            int remaining = entry[2];
                                            // Remaining amounts move in fifths (5..100 per frame)
                                            // once at capacity, or in twentieths (1..5) before
                                            // that. Current is capped at capacity.
                                            int step = entry[1] >= client.capacityAt() ? Game.clamp(remaining / 5, 5, 100) : Game.clamp(remaining / 20, 1, 5);
                                            if (skip != 0) {
                                                step = remaining;
                                            }
                                            int taken = Game.min(step, remaining);
                                            entry[1] = Game.min(entry[1] + taken, client.capacityAt());
                                            entry[2] -= taken;
                                            entry[3] = client.income + client.scaledValue(entry[1]);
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
                                        this.gameData.playSound(16);
                                    }
                                } else if (phase == 1) {
                                    timer2++;
                                    if (skip != 0 && timer2 < 12) {
                                        timer2 = 12;
                                    }
                                    if (timer2 >= 12) {
                                        done = true;
                                    }
                                    if (done && spriteLoader.isPressed(1048576)) {
                                        this.gameData.addFunds((long) this.number, 1);
                                        // Sales are recorded at 10000 times the income.
                                        magazine.revenue += (long) (this.number * 10000);
                                        // An empty experience page is skipped, and the screen ends
                                        // after income.
                                        if (adSlots[1].length == 0) {
                                            n = 1;
                                        } else {
                                            selectedRow = 1;
                                            phase = 0;
                                            timer = 0;
                                            timer2 = 0;
                                            done = false;
                                        }
                                    }
                                }
                            } else if (selectedRow == 1) {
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
                                            CityFacility client = this.gameData.cityFacilities[entry[0]];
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
                                            while (!client.isMaxLevel() && entry[1] >= client.priceStep()) {
                                                entry[1] %= client.priceStep();
                                                int oldRank = client.rank;
                                                int[] oldStats = new int[this.gameData.badges.length];
                                                for (int k = 0; k < oldStats.length; k++) {
                                                    oldStats[k] = client.levelValue(k);
                                                }
                                                client.advanceLevel();
                                                entry[8]++;
                                                entry[9] = 1;
                                                if (itemIds == null) {
                                                    itemIds = new int[2];
                                                }
                                                if (oldRank != client.rank) {
                                                    itemIds[0] = 1;
                                                }
                                                for (int k = 0; k < oldStats.length; k++) {
                                                    if (oldStats[k] != client.levelValue(k)) {
                                                        itemIds[1] = 1;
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
                                        this.gameData.playSound(10);
                                    }
                                } else if (phase == 1) {
                                    timer2++;
                                    if (timer2 >= 12) {
                                        done = true;
                                    }
                                    if (done && spriteLoader.isPressed(1048576)) {
                                        for (int i = 0; i < data.length; i++) {
                                            int[] entry = data[i];
                                            CityFacility client = this.gameData.cityFacilities[entry[0]];
                                            // Experience is written back to the sponsors only when
                                            // the player confirms.
                                            client.progress = entry[1];
                                            if (client.isMaxLevel() && !this.gameData.hasFlag(338)) {
                                                this.gameData.showMessage(338, client.name);
                                            }
                                        }
                                        this.gameData.town.recalcBaseIncomes();
                                        n = 1;
                                    }
                                }
                            }
                            // n = 1 ends the screen. Event 291 is shown once, with the income
                            // total.
                            if (n != 0) {
                                if (!this.gameData.hasFlag(291)) {
                                    this.gameData.showMessage(291, formatTenThousandDefault((long) this.number));
                                }
                                return cancel();
                            }
                        } else if (screenId == 71) {
                            if (this.pendingRequest != null) {
                                // Any real result from the child ends the whole screen; -1 only
                                // moves the cursor to where the child was.
                                if (this.pendingRequest.lastResult != -1) {
                                    return cancel();
                                }
                                cursor2 = this.pendingRequest.selectedRow;
                                updateRange(rows.length, 6);
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + modes.length) % modes.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + modes.length) % modes.length;
                            }
                            moveSelection(rows.length, 6);
                            if (spriteLoader.isPressed(1048576)) {
                                this.pendingRequest = new MenuScreen(73);
                                this.pendingRequest.rows = rows;
                                this.pendingRequest.selectedRow = cursor2;
                                return open(this.pendingRequest);
                            }
                            if (Game.isCommand(3)) {
                                return cancel();
                            }
                        } else if (screenId == 72) {
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + modes.length) % modes.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + modes.length) % modes.length;
                            }
                            moveSelection(itemIds.length, 6);
                            if (spriteLoader.isPressed(1048576)) {
                                // Confirm toggles the entry: unchecked becomes true, and checked
                                // becomes n != 0, which is false.
                                flags[cursor2] = !flags[cursor2] ? true : n != 0;
                            } else {
                                if (Game.isCommand(3)) {
                                    // The member limit is only checked when leaving, so more can
                                    // be marked while browsing.
                                    int maxMembers = this.gameData.teamSize();
                                    int selectedCount = 0;
                                    for (; n < flags.length; n++) {
                                        if (flags[n]) {
                                            selectedCount++;
                                        }
                                    }
                                    if (selectedCount > maxMembers) {
                                        return startScene(getLabel("\u53c2\u52a0\u51fa\u6765\u308b\u6700\u5927\u4eba\u6570\u3092\n\u8d85\u3048\u3066\u3044\u307e\u3059"));
                                    }
                                    return cancel();
                                }
                            }
                        } else if (screenId == 73) {
                            if (this.pendingRequest != null) {
                                // The member list from 72 becomes the party; the cursor then moves
                                // to the start button.
                                if (this.pendingRequest.screenId == 72) {
                                    Vector members = new Vector<>();
                                    for (int i = 0; i < this.pendingRequest.itemIds.length; i++) {
                                        if (this.pendingRequest.flags[i]) {
                                            members.addElement(new Integer(this.pendingRequest.itemIds[i]));
                                        }
                                    }
                                    levels = MathUtils.toIntArray(members);
                                    cursor2 = 1;
                                } else if (this.pendingRequest.lastResult == 0) {
                                    Stage destination = this.gameData.stages[rows[selectedRow][0]];
                                    int level = rows[selectedRow][1];
                                    // The cost depends on the destination, level and party, and is
                                    // recomputed at confirm time.
                                    int cost = this.gameData.calcCost(destination, level, levels);
                                    this.gameData.spend((long) cost, 2);
                                    this.gameData.startExplore(destination.recordId, level, levels);
                                    this.gameData.showMessage(171, destination.name);
                                    return finishWithResult(0);
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + rows.length) % rows.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + rows.length) % rows.length;
                            }
                            if (spriteLoader.isRepeat(131072)) {
                                cursor2 = (cursor2 - 1 + 2) % 2;
                            } else if (spriteLoader.isRepeat(524288)) {
                                cursor2 = (cursor2 + 1 + 2) % 2;
                            }
                            Stage destination = this.gameData.stages[rows[selectedRow][0]];
                            int level = rows[selectedRow][1];
                            if (spriteLoader.isPressed(1048576)) {
                                if (cursor2 == 0) {
                                    this.pendingRequest = new MenuScreen(72);
                                    this.pendingRequest.area = destination;
                                    this.pendingRequest.levels = levels;
                                    this.pendingRequest.number = level;
                                    return open(this.pendingRequest);
                                }
                                if (cursor2 == 1) {
                                    int cost = this.gameData.calcCost(destination, level, levels);
                                    // An empty party is rejected before money is checked.
                                    if (levels.length == 0) {
                                        return startScene(getLabel("\u53c2\u52a0\u8005\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093"));
                                    }
                                    if (!this.gameData.canAfford((long) cost)) {
                                        return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                    }
                                    return startSceneWith(formatLabelPadded("<0>\u3092\u652f\u6255\u3044\n<1>\u3092\u63a2\u691c\u3057\u307e\u3059",
                                            formatTenThousandDefault((long) cost) + "\t" + destination.name), getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                            }
                        } else if (screenId == 74) {
                            // contest: choose a stake of knowledge, then animate the outcome
                            int loops = phase != 0 && spriteLoader.isHeld(1048576) ? 2 : 1;
                            for (int loop = 0; loop < loops; loop++) {
                                timer++;
                                if (phase == 0) {
                                    if (Game.isCommand(34)) {
                                        return cancel();
                                    }
                                    if (section == 0) {
                                        amountFocused = true;
                                        cursor2 = 2;
                                        int delta;
                                        if (spriteLoader.isRepeat(262144)) {
                                            delta = 1;
                                        } else if (spriteLoader.isRepeat(65536)) {
                                            delta = -1;
                                        } else {
                                            delta = 0;
                                        }
                                        if (spriteLoader.isRepeat(131072)) {
                                            // Left or right from the stake leaves the amount and
                                            // lands on button 0 or 1.
                                            cursor2 = (cursor2 - 1 + 1) % 2;
                                            amountFocused = false;
                                        } else if (spriteLoader.isRepeat(524288)) {
                                            cursor2 = (cursor2 + 1 + 1) % 2;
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
                                            inputValue = Game.clamp(delta + inputValue, 0, this.gameData.record.ints[15]);
                                        }
                                    } else if (section == 1) {
                                        amountFocused = false;
                                        if (spriteLoader.isRepeat(262144)) {
                                            cursor2 = (cursor2 - 1 + 2) % 2;
                                        } else if (spriteLoader.isRepeat(65536)) {
                                            cursor2 = (cursor2 + 1 + 2) % 2;
                                        }
                                        if (spriteLoader.isRepeat(262144)) {
                                            cursor2 = (cursor2 - 1 + 2) % 2;
                                        } else if (spriteLoader.isRepeat(65536)) {
                                            cursor2 = (cursor2 + 1 + 2) % 2;
                                        }
                                        if (spriteLoader.isPressed(1048576)) {
                                            if (cursor2 == 0) {
                                                timer = 0;
                                                int[] odds = computeRates(quest, inputValue);
                                                phase = 1;
                                                timer = 0;
                                                this.number = 0;
                                                // The win roll uses odds[1] as a percentage. Flag 36
                                                // counts contests and flag 37 counts losses in a
                                                // row.
                                                if (MathUtils.randomInt(100) < odds[1]) {
                                                    this.number = 1;
                                                }
                                                selected = inputValue;
                                                // The stake is spent whether the contest is won or
                                                // lost.
                                                this.gameData.spendKnowledge(selected);
                                                inputValue = 0;
                                                this.gameData.record.ints[36]++;
                                                if (this.number == 0) {
                                                    this.gameData.record.ints[37]++;
                                                } else {
                                                    this.gameData.record.ints[37] = 0;
                                                }
                                            } else {
                                                if (cursor2 == 1) {
                                                    return cancel();
                                                }
                                                if (Game.isCommand(34)) {
                                                    return cancel();
                                                }
                                            }
                                        }
                                    }
                                    if (spriteLoader.isRepeat(131072)) {
                                        section = (section - 1 + 2) % 2;
                                        if (section != 0 && cursor2 != 2) {
                                            amountFocused = false;
                                        } else {
                                            amountFocused = true;
                                        }
                                    } else if (spriteLoader.isRepeat(524288)) {
                                        section = (section + 1 + 2) % 2;
                                        if (section != 0 && cursor2 != 2) {
                                            amountFocused = false;
                                        } else {
                                            amountFocused = true;
                                        }
                                    }
                                    if (!amountFocused) {
                                        if (spriteLoader.isRepeat(262144)) {
                                            cursor2 = (cursor2 - 1 + 2) % 2;
                                        } else if (spriteLoader.isRepeat(65536)) {
                                            cursor2 = (cursor2 + 1 + 2) % 2;
                                        }
                                        if (phase == 0 && spriteLoader.isPressed(1048576)) {
                                            if (cursor2 == 0) {
                                                timer = 0;
                                                int[] odds = computeRates(quest, inputValue);
                                                phase = 1;
                                                timer = 0;
                                                this.number = 0;
                                                if (MathUtils.randomInt(100) < odds[1]) {
                                                    this.number = 1;
                                                }
                                                selected = inputValue;
                                                this.gameData.spendKnowledge(selected);
                                                inputValue = 0;
                                                this.gameData.record.ints[36]++;
                                                if (this.number == 0) {
                                                    this.gameData.record.ints[37]++;
                                                } else {
                                                    this.gameData.record.ints[37] = 0;
                                                }
                                            } else {
                                                if (Game.isCommand(34)) {
                                                    return cancel();
                                                }
                                            }
                                        }
                                    }
                                } else if (phase == 1) {
                                    // The marker appears at frame 56 of the roll. The result shows
                                    // 80 frames after the roll, as phase 3 for a win or phase 4
                                    // for a loss.
                                    if (timer == 56) {
                                        bonusStats = new int[]{10, 16, 0, 0};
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
                                        this.gameData.playSound(22);
                                    }
                                    if (timer == 25) {
                                        this.gameData.playSound(8);
                                        done = true;
                                    }
                                    if (done && spriteLoader.isPressed(1048576)) {
                                        return finishWithResult(1);
                                    }
                                } else if (phase == 4) {
                                    if (timer == 1) {
                                        this.gameData.playSound(14);
                                    }
                                    if (timer == 1) {
                                        done = true;
                                    }
                                    if (done && spriteLoader.isPressed(1048576)) {
                                        return finishWithResult(0);
                                    }
                                }
                                // bouncing marker: position, speed, frame, bounce count
                                if (bonusStats != null) {
                                    // extraValues is {height, speed, frame, bounces}. Speed drops
                                    // by 2 per step. Hitting the ground reflects height and speed
                                    // at a fifth, and motion stops after two bounces. Starting at
                                    // {10, 16}, the height peaks near 74 before falling.
                                    bonusStats[0] += bonusStats[1];
                                    if (bonusStats[0] < 0) {
                                        bonusStats[0] = -bonusStats[0] / 5;
                                        bonusStats[1] = -bonusStats[1] / 5;
                                        bonusStats[3]++;
                                    }
                                    bonusStats[1] -= 2;
                                    if (bonusStats[3] >= 2) {
                                        bonusStats[0] = 0;
                                        bonusStats[1] = 0;
                                    }
                                    bonusStats[2]++;
                                }
                            }
                        } else if (screenId == 75) {
                            Stage explored = this.gameData.stages[this.gameData.stageIndex];
                            int level = this.gameData.floor;
                            timer++;
                            // After 5 frames, one of three results is revealed every 20 frames.
                            // Confirm shows them all at once.
                            if (timer > 5 && ++timer2 > 20 && cursor2 < 3) {
                                cursor2++;
                                timer2 = 0;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                if (done) {
                                    // Clearing the deepest level with result 0 counts a clear and
                                    // offers the next level, or screen 91 when no deeper level is
                                    // left.
                                    if (level == explored.rank && this.gameData.resultData[0] == 0) {
                                        explored.progress++;
                                        this.gameData.showMessage(176, explored.name + "\t" + explored.progress);
                                        MenuScreen next;
                                        if (explored.rank + 1 < explored.getStageCount()) {
                                            next = new MenuScreen(90);
                                        } else {
                                            next = new MenuScreen(91);
                                        }
                                        next.area = explored;
                                        level++;
                                        next.selectedIndex = level;
                                        next.itemIds = new int[this.gameData.members.length];
                                        for (int i = 0; i < next.itemIds.length; i++) {
                                            next.itemIds[i] = this.gameData.members[i][0];
                                        }
                                        open(next);
                                    }
                                    if (this.gameData.resultData[0] == 1 && !this.gameData.hasFlag(337)) {
                                        this.gameData.showMessage(337, explored.name);
                                    }
                                    this.gameData.endExplore();
                                    return cancel();
                                }
                                cursor2 = 3;
                                timer2 = 20;
                                done = true;
                            }
                        } else if (screenId == 76) {
                            // team arrangement: pick one slot, then another to swap with
                            if (spriteLoader.isRepeat(131072)) {
                                cursorPos[1] = (cursorPos[1] - 1 + 2) % 2;
                            } else if (spriteLoader.isRepeat(524288)) {
                                cursorPos[1] = (cursorPos[1] + 1 + 2) % 2;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                cursorPos[0] = (cursorPos[0] - 1 + rows[cursorPos[1]].length) % rows[cursorPos[1]].length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                cursorPos[0] = (cursorPos[0] + 1 + rows[cursorPos[1]].length) % rows[cursorPos[1]].length;
                            }
                            if (spriteLoader.isPressed(1048576)) {
                                if (mode2 == 0) {
                                    if (rows[cursorPos[1]][cursorPos[0]] != -1) {
                                        cursorPos[2] = cursorPos[0];
                                        cursorPos[3] = cursorPos[1];
                                        mode2 = 1;
                                    }
                                } else {
                                    int held = rows[cursorPos[3]][cursorPos[2]];
                                    rows[cursorPos[3]][cursorPos[2]] = rows[cursorPos[1]][cursorPos[0]];
                                    rows[cursorPos[1]][cursorPos[0]] = held;
                                    mode2 = 0;
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    // Teams are saved only when nothing is being held. Backing out
                                    // while holding drops the held slot instead of closing.
                                    if (mode2 == 0) {
                                        for (int group = 0; group < rows.length; group++) {
                                            for (int slot = 0; slot < rows[group].length; slot++) {
                                                if (rows[group][slot] != -1) {
                                                    this.gameData.students[rows[group][slot]].group = group;
                                                }
                                            }
                                        }
                                        return cancel();
                                    }
                                    mode2 = 0;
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
                                    int dx = rows[1][0] * 100 - itemIds[0];
                                    int dy = rows[1][1] * 100 - itemIds[1];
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
                                    itemIds[0] += stepX;
                                    itemIds[1] += stepY;
                                    if (stepX == 0 && stepY == 0) {
                                        phase = 1;
                                        timer = 0;
                                        // With equal old and new subValues, the 20-frame pause is
                                        // skipped.
                                        if (levels[0] == levels[1]) {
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
                            if (spriteLoader.isPressed(1048576)) {
                                if (done) {
                                    if (!this.gameData.hasFlag(179)) {
                                        this.gameData.showMessage(179);
                                    }
                                    return cancel();
                                }
                                // Skipping snaps the marker to the target.
                                itemIds[0] = rows[1][0] * 100;
                                itemIds[1] = rows[1][1] * 100;
                                phase = 2;
                                done = true;
                            }
                        } else if (screenId == 78 || screenId == 85) {
                            // 78: article work with a chance roll, 85: item use on the magazine
                            int loops;
                            // In phase 2 and later, holding confirm triples speed, but only after
                            // the button is released once since the last confirm.
                            if (mode2 >= 2) {
                                if (waitRelease && !spriteLoader.isHeld(1048576)) {
                                    waitRelease = false;
                                }
                                if (!waitRelease && spriteLoader.isHeld(1048576)) {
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
                                if (mode2 == 0) {
                                    if (spriteLoader.isRepeat(65536)) {
                                        cursor2 = (cursor2 - 1 + 2) % 2;
                                    } else if (spriteLoader.isRepeat(262144)) {
                                        cursor2 = (cursor2 + 1 + 2) % 2;
                                    }
                                    if (spriteLoader.isPressed(1048576)) {
                                        if (cursor2 == 0) {
                                            if (!this.gameData.canAfford((long) actionCode)) {
                                                return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                            }
                                            // The knowledge stake starts at 5, or at the amount
                                            // held if less.
                                            funds = Game.min(5, this.gameData.record.ints[15]);
                                            mode2 = 1;
                                        } else if (cursor2 == 1) {
                                            this.gameData.findSoldier(currentEntry.recordId).scheduleOrder(7);
                                            return cancel();
                                        }
                                    }
                                } else if (mode2 == 1) {
                                    int delta;
                                    if (spriteLoader.isRepeat(262144)) {
                                        // Up or down changes the stake by 10 to the power of
                                        // digit.
                                        delta = ralrarex.android.geometry.MathUtils.intPow(10, digit);
                                    } else if (spriteLoader.isRepeat(65536)) {
                                        delta = -ralrarex.android.geometry.MathUtils.intPow(10, digit);
                                    } else {
                                        delta = 0;
                                    }
                                    if (delta != 0) {
                                        funds = Game.clamp(delta + funds, 0, this.gameData.record.ints[15]);
                                    }
                                    if (spriteLoader.isPressed(1048576)) {
                                        // Money and knowledge are both taken when the stake is
                                        // confirmed, before the roll.
                                        this.gameData.spend((long) actionCode, 1);
                                        this.gameData.spendKnowledge(funds);
                                        mode2 = 2;
                                        stateTick = 0;
                                        waitRelease = true;
                                    } else {
                                        if (Game.isCommand(3)) {
                                            mode2 = 0;
                                        }
                                    }
                                } else if (mode2 == 2) {
                                    stateTick++;
                                    if (stateTick == 80) {
                                        int category = selectedIndex;
                                        int gain;
                                        if (screenId == 78) {
                                            int[] chance = computeGauge(funds);
                                            if (MathUtils.randomInt(100) < chance[1]) {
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
                                                if (this.gameData.record.ints[83] != 1) {
                                                    this.gameData.record.ints[83] = 1;
                                                } else {
                                                    resultBuffer[0] = 1;
                                                    this.gameData.record.ints[83] = 0;
                                                }
                                            } else {
                                                this.gameData.record.ints[83] = 0;
                                            }
                                            // Gain comes from team power / 5 (at most 20), a tenth
                                            // of the category score, and half the stake (at most
                                            // 20), with ±5 of noise. Results below 12 become
                                            // 11..16, and a failure is capped to 18..22.
                                            gain = Game.min(computeSuccessChance() / 5, 20) + magazine.scores[category] / 10 + Game.min(funds / 2, 20)
                                                    + (MathUtils.randomInt(11) - 5);
                                            if (gain < 12) {
                                                gain = MathUtils.randomInt(6) + 11;
                                            }
                                            if (resultBuffer[0] == 0 && gain >= 18) {
                                                gain = MathUtils.randomInt(5) + 18;
                                            }
                                        } else if (screenId == 85) {
                                            int uses = magazine.itemUses[item.recordId];
                                            if (item.category == 4) {
                                                // Item type 4 sends 2 members on leave the first
                                                // time it is used, 1..2 the second time and 0..1
                                                // after that.
                                                int wanted = uses == 0 ? 2 : uses == 1 ? MathUtils.randomInt(2) + 1 : MathUtils.randomInt(2);
                                                Vector[] groups = new Vector[4];
                                                for (int i = 0; i < groups.length; i++) {
                                                    groups[i] = new Vector<>();
                                                }
                                                for (int i = 0; i < this.gameData.students.length; i++) {
                                                    Student member = this.gameData.students[i];
                                                    if (member.state == 2) {
                                                        // Priority 3 is the acting member, 2 an idle member,
                                                        // 1 any other, and 0 a member on leave or busy.
                                                        // Picks are taken from the highest priority first.
                                                        int priority;
                                                        if (currentEntry == member) {
                                                            priority = 3;
                                                        } else if (member.onLeave) {
                                                            priority = 0;
                                                        } else {
                                                            Soldier walker = this.gameData.findSoldier(member.recordId);
                                                            priority = walker != null && walker.mode == 1 ? 2 : 1;
                                                            if (member.isBusy()) {
                                                                priority = 0;
                                                            }
                                                        }
                                                        groups[priority].addElement(new Integer(member.recordId));
                                                    }
                                                }
                                                Vector picked = new Vector<>();
                                                for (int i = groups.length - 1; i >= 0; i--) {
                                                    Vector group = groups[i];
                                                    while (group.size() > 0 && picked.size() < wanted) {
                                                        int pick = MathUtils.randomInt(group.size());
                                                        picked.addElement(group.elementAt(pick));
                                                        group.removeElementAt(pick);
                                                    }
                                                }
                                                for (int i = 0; i < picked.size(); i++) {
                                                    int staffId = (Integer) picked.elementAt(i);
                                                    Student member = this.gameData.students[staffId];
                                                    member.onLeave = true;
                                                    member.counter = 10;
                                                    if (this.gameData.isMagazineActive() && this.gameData.magazine.phase == 1) {
                                                        Soldier walker = this.gameData.findSoldier(member.recordId);
                                                        if (walker != null && walker.isInView()) {
                                                            walker.resetState();
                                                        }
                                                    }
                                                }
                                                gain = picked.size();
                                            } else if (selectedIndex == 3) {
                                                // Score 3 shrinks with each use: a third of it plus
                                                // 0..4, then a sixth plus 0..2, then 2..4. Types 3
                                                // and 7 raise this by 50% or 80%, and the gain is
                                                // negative.
                                                int base = uses == 0 ? magazine.scores[3] / 3 + MathUtils.randomInt(5)
                                                        : uses == 1 ? magazine.scores[3] / 6 + MathUtils.randomInt(3) : MathUtils.randomInt(3) + 2;
                                                int percent = 100;
                                                if (selectedIndex == 3) {
                                                    if (currentEntry.kind == 3) {
                                                        percent = 150;
                                                    }
                                                    if (currentEntry.kind == 7) {
                                                        percent = 180;
                                                    }
                                                }
                                                gain = -(base * percent / 100);
                                            } else {
                                                // Other categories gain 12..15, 6..8, 3..5, then
                                                // 0..2 for each further use. The staff type that
                                                // matches the category adds 50% or 80%.
                                                int base = uses == 0 ? MathUtils.randomInt(4) + 12
                                                        : uses == 1 ? MathUtils.randomInt(3) + 6
                                                        : uses == 2 ? MathUtils.randomInt(3) + 3 : MathUtils.randomInt(3);
                                                int percent = 100;
                                                if (selectedIndex == 2) {
                                                    if (currentEntry.kind == 0) {
                                                        percent = 150;
                                                    }
                                                    if (currentEntry.kind == 4) {
                                                        percent = 180;
                                                    }
                                                }
                                                if (selectedIndex == 0) {
                                                    if (currentEntry.kind == 1) {
                                                        percent = 150;
                                                    }
                                                    if (currentEntry.kind == 5) {
                                                        percent = 180;
                                                    }
                                                }
                                                if (selectedIndex == 1) {
                                                    if (currentEntry.kind == 2) {
                                                        percent = 150;
                                                    }
                                                    if (currentEntry.kind == 6) {
                                                        percent = 180;
                                                    }
                                                }
                                                gain = base * percent / 100;
                                            }
                                            resultBuffer[0] = 1;
                                            magazine.itemUses[item.recordId]++;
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
                                            gain = magazine.boostFor(target, gain);
                                        }
                                        resultBuffer[2] = 0;
                                        resultBuffer[3] = gain;
                                    }
                                    if (stateTick == 90) {
                                        showHelp = true;
                                    }
                                    if (spriteLoader.isPressed(1048576) && showHelp) {
                                        mode2 = 3;
                                        stateTick = 0;
                                        bonuses = new Vector<>();
                                        showHelp = false;
                                        itemIds = new int[2];
                                        waitRelease = true;
                                        if (screenId == 78) {
                                            this.gameData.record.ints[39]++;
                                            if (resultBuffer[0] == 1) {
                                                this.gameData.record.ints[40] = 0;
                                            } else {
                                                this.gameData.record.ints[40]++;
                                            }
                                            ((int[]) magazine.history.lastElement())[1] = resultBuffer[0];
                                        }
                                        if (screenId == 85 && item.category == 4) {
                                            if (resultBuffer[3] > 0) {
                                                this.gameData.showMessage(199, String.valueOf(resultBuffer[3]));
                                            } else {
                                                this.gameData.showMessage(200);
                                            }
                                            return finishWithResult(1);
                                        }
                                        // Nothing gained ends with a notice instead of the
                                        // counting animation.
                                        if (resultBuffer[3] == 0) {
                                            String scoreName = Magazine.categoryNames[selectedIndex];
                                            String label = selectedIndex == 3 ? scoreName + getLabel("\u6570") : scoreName;
                                            this.gameData.showMessage(197, label);
                                            return finishWithResult(1);
                                        }
                                        if (screenId == 85 && selectedIndex == 3) {
                                            // For score 3 the gain is negative and is applied
                                            // immediately.
                                            magazine.scores[3] += resultBuffer[3];
                                            this.gameData.showMessage(198, String.valueOf(-resultBuffer[3]));
                                            return finishWithResult(1);
                                        }
                                    }
                                } else if (mode2 == 3) {
                                    if (itemIds[1] != 0) {
                                        itemIds[1] = (itemIds[1] + 1) % 5;
                                    }
                                    for (int i = bonuses.size() - 1; i >= 0; i--) {
                                        int[] point = (int[]) bonuses.elementAt(i);
                                        // Each point flies in from x -55 at 3 px per frame, about
                                        // 19 frames, and is counted when it arrives. A new one is
                                        // launched every 6 frames until all are out.
                                        point[0] += 3;
                                        if (point[0] >= 0) {
                                            bonuses.removeElementAt(i);
                                            itemIds[0]++;
                                            itemIds[1] = 1;
                                        }
                                    }
                                    stateTick = (stateTick + 1) % 6;
                                    if (stateTick == 1 && resultBuffer[2] < resultBuffer[3]) {
                                        resultBuffer[2]++;
                                        bonuses.addElement(new int[]{-55});
                                    }
                                    if (resultBuffer[2] >= resultBuffer[3] && bonuses.size() == 0 && itemIds[1] == 0) {
                                        showHelp = true;
                                    }
                                    if (spriteLoader.isPressed(1048576) && showHelp) {
                                        if (screenId == 78) {
                                            this.gameData.record.ints[6] = currentEntry.recordId;
                                            if (resultBuffer[0] == 1) {
                                                // The points are added only on the final confirm. A
                                                // success goes into the category and a failure into
                                                // score 3.
                                                magazine.scores[selectedIndex] += resultBuffer[3];
                                                this.gameData.showMessage(MathUtils.randomInt(5) + 380);
                                            } else {
                                                magazine.scores[3] += resultBuffer[3];
                                                this.gameData.showMessage(MathUtils.randomInt(5) + 390);
                                            }
                                            Soldier walker = this.gameData.findSoldier(currentEntry.recordId);
                                            if (resultBuffer[0] == 1) {
                                                walker.scheduleOrder(0);
                                            } else {
                                                walker.setTargetWithTimer(7, 20, 10);
                                            }
                                        } else if (screenId == 85) {
                                            magazine.scores[selectedIndex] += resultBuffer[3];
                                        }
                                        return finishWithResult(1);
                                    }
                                }
                            }
                        } else if (screenId == 80) {
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            Research goods = this.gameData.items[itemIds[selectedRow]];
                            if (spriteLoader.isPressed(1048576)) {
                                int price = goods.getCostWithBonus();
                                if (!this.gameData.canAfford((long) price)) {
                                    return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                                }
                                this.gameData.spend((long) price, 6);
                                goods.addCount(1);
                                // A sold-out item is removed from the list.
                                if (!goods.isAvailable()) {
                                    itemIds = MathUtils.removeAt(itemIds, selectedRow);
                                    selectedRow = Game.min(selectedRow, itemIds.length - 1);
                                }
                                this.gameData.showMessage(186, goods.name);
                                try {
                                    this.gameData.triggerEvent(goods.actions, true, null, null, 0);
                                } catch (Exception e) {}
                                // Three purchases in one visit, or the last item sold out, end
                                // the shop.
                                this.number++;
                                if (this.number >= 3 || itemIds.length == 0) {
                                    this.gameData.showMessage(185);
                                    return cancel();
                                }
                                this.gameData.showMessage(187);
                            } else {
                                if (Game.isCommand(3)) {
                                    this.gameData.showMessage(184);
                                    return cancel();
                                }
                                if (Game.isCommand(31)) {
                                    return open(new MenuScreen(69));
                                }
                            }
                        } else {
                            if (screenId != 81) {
                                return updateSecondaryScreens();
                            }
                            if (this.pendingRequest != null) {
                                if (this.pendingRequest.lastResult != -1) {
                                    return finishWithResult(1);
                                }
                                // An item used up by the child is removed from the list, and an
                                // empty list closes the screen.
                                if (this.gameData.items[itemIds[selectedRow]].getRemaining() <= 0) {
                                    itemIds = MathUtils.removeAt(itemIds, selectedRow);
                                    selectedRow = Game.min(selectedRow, itemIds.length - 1);
                                    if (itemIds.length == 0) {
                                        return finishWithResult(1);
                                    }
                                }
                                this.pendingRequest = null;
                            }
                            if (spriteLoader.isRepeat(65536)) {
                                selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                            } else if (spriteLoader.isRepeat(262144)) {
                                selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                            }
                            Research goods = this.gameData.items[itemIds[selectedRow]];
                            if (spriteLoader.isPressed(1048576)) {
                                // Flag 32 items need a current magazine. Flag 16 items need hired
                                // staff and, with flag 256, at least one of them free; they then
                                // pick a member in screen 83.
                                if (goods.hasFlag(32) && !this.gameData.isMagazineActive()) {
                                    this.gameData.showMessage(245);
                                    return true;
                                }
                                if (goods.hasFlag(16)) {
                                    if (this.gameData.staffCount() == 0) {
                                        this.gameData.showMessage(243);
                                        return true;
                                    }
                                    if (goods.hasFlag(256)) {
                                        int available = 0;
                                        for (; n < this.gameData.students.length; n++) {
                                            Student member = this.gameData.students[n];
                                            if (member.state == 2 && !member.isBusy()) {
                                                available++;
                                            }
                                        }
                                        if (available == 0) {
                                            this.gameData.showMessage(244);
                                            return true;
                                        }
                                    }
                                    this.pendingRequest = new MenuScreen(83);
                                    this.pendingRequest.item = goods;
                                    return open(this.pendingRequest);
                                }
                                if (goods.category == 9) {
                                    this.gameData.playSound(26);
                                    // Type 9 sets progress flag 75 to 60.
                                    this.gameData.record.ints[75] = 60;
                                    return finishWithResult(1);
                                }
                                if (goods.category == 11) {
                                    Plot visitor = Town.getSelectedItem();
                                    if (visitor != null) {
                                        Vector candidates = new Vector<>();
                                        for (; n < this.gameData.students.length; n++) {
                                            if (this.gameData.students[n].hasFlag(16)) {
                                                candidates.addElement(new Integer(n));
                                            }
                                        }
                                        // Needs at least one staff member with flag 16 while a
                                        // visitor is present.
                                        int pick = MathUtils.randomInt(candidates.size());
                                        this.gameData.record.ints[6] = (Integer) candidates.elementAt(pick);
                                        this.gameData.showMessage(341, visitor.name);
                                        goods.addCount(-1);
                                        visitor.bonus += 70;
                                        return finishWithResult(1);
                                    }
                                } else {
                                    this.gameData.triggerEvent(goods.effects, true, null, null, 0);
                                    if (goods.category == 5) {
                                        for (int i = 0; i < this.gameData.students.length; i++) {
                                            Student member = this.gameData.students[i];
                                            if (member.state == 2) {
                                                // Type 5 fully restores every hired member.
                                                member.total = member.calcValue(0);
                                                member.motivation = 99;
                                                member.energy = 600;
                                            }
                                        }
                                        goods.addCount(-1);
                                        this.gameData.showMessage(194);
                                        return finishWithResult(1);
                                    }
                                }
                            } else {
                                if (Game.isCommand(3)) {
                                    return cancel();
                                }
                                if (Game.isCommand(38)) {
                                    Plot visitor = Town.getSelectedItem();
                                    if (visitor != null) {
                                        MenuScreen next = new MenuScreen(95);
                                        next.itemIds = new int[]{visitor.recordId};
                                        return open(next);
                                    }
                                }
                            }
                        }
                    }
                } else if (timer >= 17) {
                    this.gameData.clips[40].stop();
                    if (spriteLoader.isPressed(1048576)) {
                        return cancel();
                    }
                }
            } else {
                // 30 and 31: assign a staff member to the magazine work
                if (this.pendingRequest != null) {
                    if (this.pendingRequest.lastResult == 0) {
                        Magazine.refreshMarket();
                        return cancel();
                    }
                    this.pendingRequest = null;
                }
                if (modes != null) {
                    if (spriteLoader.isRepeat(131072)) {
                        pageColumn = Game.max(pageColumn - 1, 0);
                    } else if (spriteLoader.isRepeat(524288)) {
                        pageColumn = Game.min(pageColumn + 1, modes.length - 1);
                    }
                }
                if (spriteLoader.isRepeat(65536)) {
                    selectedRow = (selectedRow - 1 + itemIds.length) % itemIds.length;
                }
                if (spriteLoader.isRepeat(262144)) {
                    selectedRow = (selectedRow + 1 + itemIds.length) % itemIds.length;
                }
                if (spriteLoader.isPressed(1048576)) {
                    Student member = this.gameData.students[itemIds[selectedRow]];
                    // Flag 8 members charge a fee before they start. mode is charged as well, on
                    // top of that.
                    if (member.hasFlag(8)) {
                        int fee = member.calcPrice();
                        if (!this.gameData.canAfford((long) fee)) {
                            return startScene(getLabel("\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                        }
                        this.gameData.spend((long) fee, 1);
                    }
                    MenuScreen next = null;
                    if (screenId == 30) {
                        next = new MenuScreen(32);
                    } else if (screenId == 31) {
                        next = new MenuScreen(33);
                    }
                    next.magazine = magazine;
                    next.currentEntry = member;
                    open(next);
                    this.gameData.spend((long) mode, 1);
                    if (screenId == 30) {
                        this.gameData.record.ints[70] = member.recordId;
                    } else if (screenId == 31) {
                        this.gameData.record.ints[71] = member.recordId;
                    }
                    return finishWithResult(1);
                }
                if (Game.isCommand(25)) {
                    return startSceneFor(getLabel("\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u3092\u4e2d\u6b62\u3057\u307e\u3059"),
                            getLabel("\u306f\u3044\t\u3044\u3044\u3048"));
                }
                if (Game.isCommand(3)) {
                    return cancel();
                }
            }
        } else if (spriteLoader.isRepeat(262144)) {
            // Choice dialogs: up and down wrap over the labels, and confirm stores the index as
            // the result.
            cursor2 = (cursor2 + 1) % choiceLabels.length;
        } else if (spriteLoader.isRepeat(65536)) {
            cursor2 = (cursor2 - 1 + choiceLabels.length) % choiceLabels.length;
        } else if (spriteLoader.isPressed(1048576)) {
            if (screenId == 87) {
                // In screen 87 the first choice ends at once. Repeating the second one steps
                // through events at counts 2, 4, 7, 8 and 9, relabels the choice at 9, and ends at
                // 10.
                if (cursor2 == 0) {
                    manager.removeLast();
                    this.gameData.showMessage(220);
                    return true;
                }
                if (cursor2 == 1) {
                    this.number++;
                    if (this.number == 2) {
                        this.gameData.showMessage(306);
                        return true;
                    }
                    if (this.number == 4) {
                        this.gameData.showMessage(307);
                        return true;
                    }
                    if (this.number == 7) {
                        this.gameData.showMessage(308);
                        return true;
                    }
                    if (this.number == 8) {
                        this.gameData.showMessage(309, formatTenThousandDefault(1000L), new int[]{1000});
                        return true;
                    }
                    if (this.number == 9) {
                        this.gameData.showMessage(310);
                        choiceLabels[1] = getLabel("\u559c\u3093\u3067");
                        return true;
                    }
                    if (this.number == 10) {
                        manager.removeLast();
                        this.gameData.showMessage(220);
                        return true;
                    }
                    this.gameData.showMessage(219);
                    return true;
                }
            }
            this.lastResult = cursor2;
            manager.removeLast();
            // Choice 0 of screen 18 opens the licence page in the matching language.
            if (screenId == 18 && this.lastResult == 0) {
                if (isPortrait()) {
                    ScreenManager.open("http://games.example/android/faq.html#licence");
                } else {
                    ScreenManager.open("http://games.example/android/en/faq.html#licence");
                }
            }
        } else {
            if (Game.isCommand(3)) {
                manager.removeLast();
            }
        }
        updateSoftKeys();
        return true;
    }


   // Releases the form's UI and clears the notice flags that this form had marked.
   @Override
   public final boolean isReady() {
      // The base class is released first, and its result is ignored; this method always returns
      // true.
      super.isReady();
      if (this.panel != null) {
         this.panel.release();
         this.panel = null;
      }

      if (this.widgets != null) {
         // Widgets are released from last to first. Every slot is nulled, including empty ones,
         // before the array itself is dropped.
         for(int i = this.widgets.length - 1; i >= 0; --i) {
            if (this.widgets[i] != null) {
               this.widgets[i].release();
            }

            this.widgets[i] = null;
         }

         this.widgets = null;
      }

      // For these screens, levels is read in parallel with students: a positive entry at index i
      // clears the new mark of student i. levels must be non-null here and no longer than students.
      if (this.screenId == 20 || this.screenId == 21 || this.screenId == 22 || this.screenId == 24 || this.screenId == 27 || this.screenId == 83 || this.screenId == 30 || this.screenId == 31) {
         for(int i = 0; i < this.levels.length; ++i) {
            if (this.levels[i] > 0) {
               this.gameData.students[i].isNew = false;
            }
         }
      }

      // Row i of dirtyCells maps to student i, and column j to that student's marked[j]. Only true
      // cells clear a notice.
      if (this.dirtyCells != null) {
         for(int i = 0; i < this.dirtyCells.length; ++i) {
            for(int j = 0; j < this.dirtyCells[i].length; ++j) {
               if (this.dirtyCells[i][j]) {
                  this.gameData.students[i].marked[j] = false;
               }
            }
         }
      }

      if (this.screenId == 82) {
         for(int i = 0; i < this.levels.length; ++i) {
            if (this.levels[i] > 0) {
               this.gameData.items[i].isNew = false;
            }
         }
      }

      if (this.screenId == 52) {
         // changedFlags must be non-null for every screen that reads it. Entry i marks element i
         // of the matching array, so its length must not exceed that array's.
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.stages[i].isNew = false;
            }
         }
      }

      if (this.screenId == 53) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.facilities2[i].isNew = false;
            }
         }
      }

      if (this.screenId == 54) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.ranks[i].isNew = false;
            }
         }
      }

      if (this.screenId == 67) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.cityFacilities[i].isNew = false;
            }
         }
      }

      if (this.screenId == 68) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.cityUpgrades[i].isNew = false;
            }
         }
      }

      if (this.screenId == 25) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.events[i].isNew = false;
            }
         }
      }

      if (this.screenId == 79) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.recruits[i].isNew = false;
            }
         }
      }

      if (this.screenId == 55) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.cityEvents[i].isNew = false;
            }
         }
      }

      if (this.screenId == 69) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.banks[i].isNew = false;
            }
         }
      }

      // These screens clear the same item notices as screen 82, but they are driven by
      // changedFlags rather than levels.
      if (this.screenId == 80 || this.screenId == 81) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.items[i].isNew = false;
            }
         }
      }

      if (this.screenId == 62) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.zones[i].isNew = false;
            }
         }
      }

      if (this.screenId == 65 || this.screenId == 66 || this.screenId == 95) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.plots[i].isNew = false;
            }
         }
      }

      if (this.screenId == 89) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.missions[i].isNew = false;
            }
         }
      }

      // Screen 71 ignores the per-form flags. It clears the option notice of every unlocked option
      // across all shop items.
      if (this.screenId == 71) {
         for(int i = 0; i < this.gameData.stages.length; ++i) {
            for(int j = 0; j < this.gameData.stages[i].unlocked.length; ++j) {
               if (this.gameData.stages[i].unlocked[j]) {
                  this.gameData.stages[i].unlocked[j] = false;
               }
            }
         }
      }

      // These screens share the facility notices with screen 67.
      if (this.screenId == 59 || this.screenId == 57) {
         for(int i = 0; i < this.changedFlags.length; ++i) {
            if (this.changedFlags[i]) {
               this.gameData.cityFacilities[i].isNew = false;
            }
         }
      }

      // pendingBuilding is not cleared here, so every call to isReady places it again. Slots 6 and
      // 7 of status.values are written before placeBuilding so that the call sees this building's
      // level and a reset value of -1.
      if (this.itemPalette != null) {
         this.gameData.record.ints[6] = this.itemPalette.level;
         this.gameData.record.ints[7] = -1;
         this.gameData.triggerEvent(this.itemPalette.footprint, true, this.itemPalette.label, this.itemPalette.params, this.itemPalette.originX);
      }

      return true;
   }


   public final boolean isRepeating() {
      // Column 3 of the screenId row in formSpecs is a flag that counts as set only when it equals
      // 1. screenId must be a valid row index.
      return layoutTable[this.screenId][3] == 1;
   }


   public final boolean isExclusive() {
      // Column 4 is read the same way.
      return layoutTable[this.screenId][4] == 1;
   }


   @Override
   public final String toString() {
      return "SubForm:" + this.screenId;
   }

    /**
     * Opens a child screen directly above this one. A screen that reads the child's result keeps
     * it as the pending request itself before opening it.
     */
    private boolean open(MenuScreen child) {
        return chainTo(child);
    }
}
