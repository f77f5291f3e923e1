package app.screen;

import app.Game;
import app.region.LayoutSolver;
import app.game.CityFacility;
import app.game.CityUpgrade;
import app.game.CityZone;
import app.game.Event;
import app.game.Facility;
import app.game.Facility2;
import app.game.Item;
import app.game.Mission;
import app.game.Plot;
import app.game.Quest;
import app.game.Rank;
import app.game.Research;
import app.game.Stage;
import app.game.Student;

import map.Building;
import map.Building2;
import map.BuildingRecord;
import map.DialogManager;
import map.Magazine;
import map.Soldier;
import map.Tile;
import java.util.Vector;
import ralrarex.android.geometry.MathUtils;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Panel;
import ralrarex.android.ui.Widget;
import ralrarex.android.ui.Part;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextConverter;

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
    private static final String[] menuLabels = { TextConverter.convert("\uff7c\uff7d\uff83\uff91"),
            TextConverter.convert("\u30bb\u30fc\u30d6"), TextConverter.convert("\u8a2d\u5b9a\u5909\u66f4"),
            TextConverter.convert("\u904a\u3073\u65b9"), TextConverter.convert("\u30cf\u30a4\u30b9\u30b3\u30a2"),
            TextConverter.convert("\uff79\uff9e\uff70\uff91\u7d42\u4e86"),
            TextConverter.convert("\u7d9a\u304d\u304b\u3089"), TextConverter.convert("\u6700\u521d\u304b\u3089"),
            TextConverter.convert("\u524a\u9664\u3059\u308b"),
            TextConverter.convert("\uff80\uff72\uff84\uff99\u3078"), TextConverter.convert("\u8a18\u8005"),
            TextConverter.convert("\u8a18\u8005 "), TextConverter.convert("\u89e3\u96c7\u3059\u308b"),
            TextConverter.convert("\uff8a\uff9e\uff6f\uff78\uff85\uff9d\uff8a\uff9e\uff70"),
            TextConverter.convert("\u60c5\u5831"), TextConverter.convert("\u5236\u4f5c\u3059\u308b"),
            TextConverter.convert("\u6559\u80b2\u3059\u308b"),
            TextConverter.convert("\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f"),
            TextConverter.convert("\u96d1\u8a8c"), TextConverter.convert("\u3084\u308a\u76f4\u3057"),
            TextConverter.convert("\u3084\u308a\u76f4\u3057"), TextConverter.convert("\u884c\u52d5"),
            TextConverter.convert("\u9280\u884c\u8a2a\u554f"), TextConverter.convert("\u5ba3\u4f1d\u5e83\u544a"),
            TextConverter.convert("\u7d19\u9762\u69cb\u6210"), TextConverter.convert("\u63a2\u691c"),
            TextConverter.convert("\u62c5\u5f53\u5909\u66f4"),
            TextConverter.convert("\uff71\uff72\uff83\uff91\u4f7f\u7528"),
            TextConverter.convert("\u7814\u7a76\u5ba4"), TextConverter.convert("\u8a18\u8005\u4e00\u89a7"),
            TextConverter.convert("\u51fa\u7248\u60c5\u5831"), TextConverter.convert("\u8b70\u4f1a"),
            TextConverter.convert("\u5236\u4f5c\u72b6\u6cc1"),
            TextConverter.convert("\u53d7\u8cde\uff84\uff9b\uff8c\uff68\uff70"),
            TextConverter.convert("\u81ea\u793e"), TextConverter.convert("\u9280\u884c"),
            TextConverter.convert("\u96a3\u753a\u60c5\u5831") };
    public static final String headerText = TextConverter.convert("\u306f\u3044\t\u3044\u3044\u3048");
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
    private static final String[] summaryLabels = { TextConverter.convert("\u6700\u7d42\u8cc7\u91d1  <0>"),
            TextConverter.convert("\u501f\u91d1      <0>"),
            TextConverter.convert("\u77e5\u8b58\uff83\uff9e\uff70\uff80  <0>"),
            TextConverter.convert("\u5b9a\u671f\u8cfc\u8aad  <0>"),
            TextConverter.convert("\u53d7\u8cde\uff84\uff9b\uff8c\uff68\uff70 <0>\u7a2e"),
            TextConverter.convert("\u5c0f\u8a08 <0>P"), TextConverter.convert("\u6700\u9ad8\u58f2\u4e0a  <0>\u90e8"),
            TextConverter.convert("\u7279\u96c6\uff83\uff70\uff8f   <0>\u7a2e"),
            TextConverter.convert("\u53d6\u6750\u5148    <0>\u7a2e"),
            TextConverter.convert("\u753a\u306e\u4eba\u53e3  <0>\u4eba"),
            TextConverter.convert("\u304a\u5e97\uff9a\uff8d\uff9e\uff99  <0>"),
            TextConverter.convert("\u5408\u8a08 <0>P !!") };
    /**
     * rowSpans has 12 entries, matching the larger count here.
     */
    private static final int[] columnCounts = { 6, 12 };
    private static final int[] rowSpans = { 2, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1 };
    protected static final String[] categoryLabels = { TextConverter.convert("\u753b\u9762"),
            TextConverter.convert("\uff7d\uff8b\uff9f\uff70\uff84\uff9e"), TextConverter.convert("BGM"),
            TextConverter.convert("\u52b9\u679c\u97f3") };
    protected static final String[][] optionValues = { { TextConverter.convert("\u63cf\u753b\u512a\u5148"),
            TextConverter.convert("\u901f\u5ea6\u512a\u5148") },
            { TextConverter.convert("\u9ad8\u901f"), TextConverter.convert("\u666e\u901a") }, new String[0],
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
    public Facility host;
    public Mission animTable;
    public Quest owner;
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
    public Soldier detail;
    public Student currentEntry;
    public Research item;
    public Magazine calendar;
    public CityFacility activeDeal;
    public Event spriteSheet;
    public Stage area;
    public Facility2 district;
    public Rank agency;
    public Plot inspector;
    public CityZone gameView;
    public Building2 buildings;
    public CityUpgrade effectSet;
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
    private int ageGroup;
    private int progressTicks;
    private int[] assignments;
    private int[] amounts;
    private String[] labels;
    private int pageIndex;
    private Widget[] widgets;
    private int phase;
    private String[] bonusLabels;
    private long[] limits;
    private long[] bonusValues2;
    private boolean confirmPending;
    private int heldDirection;
    private Panel panel;
    private int repeatCount;
    private MenuScreen parent;
    private int parentSlot;
    public int lastColumn;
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
    public int cost;


    /**
     * focus and lastColumn start at -1, and layoutMode starts at 26. All constructors and
     * factories share these defaults.
     */
    public MenuScreen() {
        super(4);
        this.index = 0;
        this.count = 0;
        this.focus = -1;
        this.layoutMode = 26;
        this.lastColumn = -1;
        this.alive = true;
    }


    public MenuScreen(int paramInt) {
        super(4);
        this.index = 0;
        this.count = 0;
        this.focus = -1;
        this.layoutMode = 26;
        this.lastColumn = -1;
        this.screenId = paramInt;
        this.cursor2 = 0;
        this.alive = true;
    }

    public MenuScreen(int param1Int1, int param1Int2, int param1Int3) {
        super(4);
        this.index = 0;
        this.count = 0;
        this.focus = -1;
        this.layoutMode = 26;
        this.lastColumn = -1;
        this.screenId = param1Int1;
        this.anchor = param1Int2;
        this.countB = param1Int3;
        this.cursor2 = 0;
        this.alive = true;
    }

    /**
     * Screen id 15, with the given value stored as the cursor.
     */
    public static MenuScreen forYear(int param1Int) {
        MenuScreen menuScreen = new MenuScreen(15);
        menuScreen.cursor = param1Int;
        return menuScreen;
    }

    /**
     * The child keeps a link back to this screen and the slot it fills there.
     */
    private MenuScreen createChild(int param1Int1, int param1Int2, int param1Int3, int param1Int4) {
        MenuScreen menuScreen = new MenuScreen(param1Int1, param1Int2, param1Int3);
        menuScreen.parent = this;
        menuScreen.parentSlot = param1Int4;
        return menuScreen;
    }

    public static MenuScreen fromTable(int param1Int, String param1String) {
        // The message is tab-separated. Field 0 is the column, 1 is lastColumn, 2 is cost, 3 is
        // kind, and the rest are text lines. At least five fields are needed, because the first
        // line is shown at once.
        String template = Game.messageTable[param1Int];
        Game game = Game.getInstance();
        String[] arrayOfString1 = StringUtil.split(
                param1String != null ? game.format(template, param1String) : template, "\t", true);
        int i = Integer.parseInt(arrayOfString1[0]);
        // A column of -1 falls back to config value 6. If that is also -1, the column becomes 0.
        if (i == -1)
            i = game.config.values[6];
        if (i == -1)
            i = 0;
        int j = Integer.parseInt(arrayOfString1[1]);
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.caption = param1String;
        menuScreen.screenId = 0;
        menuScreen.anchor = 0;
        menuScreen.countB = 0;
        menuScreen.cursor2 = 0;
        menuScreen.columnIndex = i;
        menuScreen.cost = Integer.parseInt(arrayOfString1[2]);
        menuScreen.lastColumn = j;
        menuScreen.kind = Integer.parseInt(arrayOfString1[3]);
        // Only the text lines after the four header fields are kept for display.
        menuScreen.labels2 = new String[arrayOfString1.length - 4];
        System.arraycopy(arrayOfString1, 4, menuScreen.labels2, 0,
                arrayOfString1.length - 4);
        menuScreen.lineIndex = 0;
        menuScreen.textBox = new TextBox();
        menuScreen.textBox.setSize(172.0F, 60.0F);
        menuScreen.textBox.setInterval(3000);
        menuScreen.textBox
                .setColor(Graphics.rgb(7, 7, 7));
        menuScreen.textBox
                .setPadding(4);
        menuScreen.textBox.setText(menuScreen
                .labels2[menuScreen.lineIndex]);
        return menuScreen;
    }

    public static MenuScreen create(int paramInt, String paramString1, String paramString2) {
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.screenId = paramInt;
        menuScreen.setContent(paramString1, paramString2);
        return menuScreen;
    }

    /**
     * Takes lines up to the first empty string. When a caption is given, the caller's array
     * entries are overwritten with the formatted text.
     */
    public static MenuScreen fromLines(int param1Int, String[] param1ArrayOfString, String param1String) {
        Game game = Game.getInstance();
        Vector vector = new Vector();
        int i;
        for (i = 0; i < param1ArrayOfString.length && param1ArrayOfString[i].length() != 0; i++) {
            if (param1String != null)
                param1ArrayOfString[i] = game.format(param1ArrayOfString[i], param1String);
            vector.addElement(param1ArrayOfString[i]);
        }
        // There is always at least one line, so labels2[0] exists for the text box.
        if (vector.size() == 0)
            vector.addElement("");
        // Uses the same column fallback as fromTable: -1 becomes config value 6, then 0.
        if (param1Int == -1)
            param1Int = game.config.values[6];
        if (param1Int == -1)
            param1Int = 0;
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.caption = param1String;
        menuScreen.screenId = 0;
        menuScreen.anchor = 0;
        menuScreen.countB = 0;
        menuScreen.cursor2 = 0;
        menuScreen.columnIndex = param1Int;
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
        textBox.setInterval(3000);
        textBox.setColor(j);
        textBox.setPadding(4);
        if (str != null)
            textBox.setText(str);
        menuScreen.textBox = textBox;
        return menuScreen;
    }

    /**
     * Keeps the selected row (third argument) inside a window of visible rows (second argument)
     * over a list of the given total (first argument). Nothing changes when the list is empty.
     */
    private void scrollTo(int paramInt1, int paramInt2, int paramInt3) {
        if (paramInt1 > 0) {
            // If the selection is below the window, scroll so that it becomes the last visible
            // row. For example, window 4 and selection 7 give offset 4.
            if (paramInt3 >= this.scrollOffset + paramInt2)
                this.scrollOffset = paramInt3 - (paramInt2 - 1);
            if (paramInt3 < this.scrollOffset)
                this.scrollOffset = paramInt3;
            // Pull the window back so it never runs past the end of a list that has shrunk. For
            // example, total 5, window 4 and offset 3 step down to offset 1. The loop stops at 0
            // when the list is shorter than the window.
            while (this.scrollOffset > 0 && paramInt1 < this.scrollOffset + paramInt2)
                this.scrollOffset--;
        }
    }

    // Collects the tiles near the given rectangle once, then draws those that overlap it.
    private void drawVisible(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        mapView.prepareDraw();
        mapView.tileMap.update();
        // These are screen offsets applied to every tile drawn. They move the region's top-left
        // corner to the drawing origin.
        int i = paramInt1 - paramInt3;
        int j = paramInt2 - paramInt4;
        // The candidate list is built only on the first call and then reused. Later calls with a
        // different rectangle still filter from this first set. Set altList to null to force a
        // rebuild.
        if (this.altList == null) {
            this.altList = new Vector();
            for (int b1 = 0; b1 < mapView.tileMap.tiles.length; b1++) {
                for (int b2 = 0; b2 < mapView.tileMap.tiles[b1].length; b2++) {
                    Tile tile = mapView.tileMap.tiles[b1][b2];
                    // Skips tiles with flag 16, blank tiles, and type ids 13 and 14. These are
                    // never added as candidates.
                    if (!tile.hasFlag(16) && !tile.isBlank()) {
                        int b = tile.getTypeId();
                        if (b != 13 && b != 14) {
                            Item item = tile.getType();
                            // panelIndex packs a bank number and a sprite number. For example,
                            // 2005 selects bank 2, sprite 5.
                            short[] arrayOfShort = mapView.spriteBanks[item.panelIndex / 1000].sprites[item.panelIndex % 1000]
                                    .getRect(tile.getVariant());
                            // The candidate test stretches the sprite rect 60 pixels upward. This
                            // keeps tiles whose art rises above the region. The second pass below
                            // uses the exact rect.
                            if (MathUtils.rectsIntersect(
                                    tile.terrain + arrayOfShort[0],
                                    tile.elevation + arrayOfShort[1] - 60, arrayOfShort[2],
                                    arrayOfShort[3] + 60, paramInt3, paramInt4, paramInt5 - paramInt3,
                                    paramInt6 - paramInt4))
                                this.altList.addElement(tile);
                        }
                    }
                }
            }
        }
        for (int b = 0; b < this.altList.size(); b++) {
            Tile tile = (Tile) this.altList.elementAt(b);
            Item item = tile.getType();
            short[] arrayOfShort = mapView.spriteBanks[item.panelIndex / 1000].sprites[item.panelIndex % 1000]
                    .getRect(tile.getVariant());
            // This exact overlap test decides what is actually drawn each call.
            if (MathUtils.rectsIntersect(tile.terrain + arrayOfShort[0],
                    tile.elevation + arrayOfShort[1], arrayOfShort[2],
                    arrayOfShort[3], paramInt3, paramInt4, paramInt5 - paramInt3,
                    paramInt6 - paramInt4))
                drawItem(tile, i, j);
        }
    }

    private void drawItem(Tile paramTile, int paramInt1, int paramInt2) {
        // A tile belonging to a building is drawn from the building's own tile. That way every
        // cell of the building shares one position and type.
        Building building = paramTile.getBuilding();
        if (building != null)
            paramTile = building.tile;
        Item item = paramTile.getType();
        int i = paramTile.getVariant();
        int j = paramTile.terrain + paramInt1;
        int k = paramTile.elevation + paramInt2;
        int m = paramTile.getDepthOf(paramInt2);
        // Items with attribute 128 take an extra offset from their building. This path reads the
        // building without a null check, so such items must belong to one. The vertical part of
        // the offset is scaled by 100 to match the depth units used below.
        if (item.hasAttr(128)) {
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
            int depth = !item.hasAttr(2) && n > -99900 ? n : n + 100400;
            // The sprite key is groupId*10000 + y*100 + x. For example, group 3 at x 7, y 12 gives
            // 31207. It stays unique only while x and y are below 100. The last argument packs the
            // part type into bits 16 and up and the subtype into bits 8 to 15.
            int i1 = mapView.addSprite(3, 6, item.groupId * 10000 + paramTile.y * 100 + paramTile.x, depth + m,
                    item.panelIndex, i, j, k, 0, (part.type << 16) | (part.getSubType() << 8));
            // The attached piece uses y scaled by 100, the same units as the depth offset above.
            if (part.attachment != null)
                LayoutSolver.addPiece(3, j,
                        k * 100, part.attachment, i1);
            // With several parts, the building keeps the sprite handle of the last part added.
            if (building != null)
                building.level = i1;
        }
    }

    private void drawPanel(Graphics paramGraphics, int paramInt) {
        drawRowList(paramGraphics, paramInt, true);
    }

    private void drawPanelAt(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
        mapView.drawNumber(paramGraphics, 32,
                paramInt3, paramInt1, paramInt2, 2, 4);
    }

}
